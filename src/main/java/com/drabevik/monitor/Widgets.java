package com.drabevik.monitor;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/** Widgets de la pantalla de inicio. */
public class Widgets {
    /**
     * setPackage keeps the view intent inside this app. Each widget passes its own request code
     * (1, 2, 3), so the three PendingIntents stay distinct. FLAG_IMMUTABLE is required for apps
     * targeting Android 12 and later.
     */
    static PendingIntent open(Context c, String screen, int rc) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("drabevik://" + screen));
        i.setPackage(c.getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(c, rc, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static JSONObject data(Context c) {
        // A missing key parses "{}", and malformed JSON is caught. Either way the widgets show
        // their default texts.
        try { return new JSONObject(Store.p(c).getString("widget", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    /**
     * Digits are copied from the right, and a non-breaking space goes in after every third digit
     * that still has digits to its left. For example, 1234567 becomes "1 234 567" and 123 stays
     * "123".
     */
    static String money(long v) {
        String s = String.valueOf(v);
        String r = "";
        int k = 0;
        for (int i = s.length() - 1; i >= 0; i--) { r = s.charAt(i) + r; k++;
            if (k % 3 == 0 && i > 0 && s.charAt(i - 1) != '-') r = "\u00A0" + r; }
        return r;
    }

    /**
     * Only providers that have placed instances get an ACTION_APPWIDGET_UPDATE broadcast carrying
     * their ids, which makes that provider's onUpdate run.
     */
    public static void updateAll(Context ctx) {
        AppWidgetManager wm = AppWidgetManager.getInstance(ctx);
        for (Class<?> cls : new Class<?>[]{StatusWidget.class, LestardWidget.class, SalesWidget.class}) {
            int[] ids = wm.getAppWidgetIds(new ComponentName(ctx, cls));
            if (ids.length > 0) {
                Intent i = new Intent(ctx, cls);
                i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                ctx.sendBroadcast(i);
            }
        }
    }

    /** Ventas de hoy + estado del problema actual. */
    public static class StatusWidget extends AppWidgetProvider {
        @Override public void onUpdate(Context ctx, AppWidgetManager wm, int[] ids) {
            JSONObject d = data(ctx);
            for (int id : ids) {
                RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_status);
                v.setTextViewText(R.id.w_vendido, money(d.optLong("vendido", 0)));
                v.setTextViewText(R.id.w_ganancia, "Ganancia " + money(d.optLong("ganancia", 0)));
                v.setTextViewText(R.id.w_equipos, d.optString("equipos", "—") + " equipos");
                String prob = d.optString("problema", "Abre la app para cargar datos");
                v.setTextViewText(R.id.w_problema, prob);
                // The color depends only on whether the text contains "caído". The default prompt
                // never does, so it always takes the second color.
                v.setTextColor(R.id.w_problema, prob.contains("caído") ? 0xFFB91C1C : 0xFF047857);
                v.setTextViewText(R.id.w_hora, d.optString("hora", ""));
                v.setOnClickPendingIntent(R.id.w_root, open(ctx, "inicio", 1));
                wm.updateAppWidget(id, v);
            }
        }
    }

    /** Abre la pantalla de llamada (no necesita datos). */
    public static class LestardWidget extends AppWidgetProvider {
        @Override public void onUpdate(Context ctx, AppWidgetManager wm, int[] ids) {
            for (int id : ids) {
                RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_lestard);
                v.setOnClickPendingIntent(R.id.w_root, open(ctx, "llamada", 2));
                wm.updateAppWidget(id, v);
            }
        }
    }

    /** Gráfico de ventas de la semana. */
    public static class SalesWidget extends AppWidgetProvider {
        @Override public void onUpdate(Context ctx, AppWidgetManager wm, int[] ids) {
            JSONObject d = data(ctx);
            // One bitmap is drawn per call and shared by every widget id. If "semana" is missing
            // or empty, it stays blank.
            int w = 560, h = 220;
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(bmp);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(0xFF7C3AED);
            JSONArray sem = d.optJSONArray("semana");
            if (sem != null && sem.length() > 0) {
                // Starting max at 1 avoids dividing by zero when every value is 0 or below 1.
                double max = 1;
                for (int i = 0; i < sem.length(); i++) max = Math.max(max, sem.optDouble(i));
                int n = sem.length();
                float bw = (float) w / n;
                for (int i = 0; i < n; i++) {
                    // Bars scale to h-20 and get a 14 px minimum. With [50, 100], max is 100, bw
                    // is 280, and the heights come out as 114 and 214 px.
                    float bh = (float) (sem.optDouble(i) / max * (h - 20)) + 14;
                    // Only the last entry is drawn at full opacity.
                    p.setAlpha(i == n - 1 ? 255 : 170);
                    // Each bar is inset 8 px on both sides within its slot and rests on the bottom
                    // edge.
                    cv.drawRoundRect(new RectF(i * bw + 8, h - bh, (i + 1) * bw - 8, h),
                            14, 14, p);
                }
            }
            for (int id : ids) {
                RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_sales);
                v.setImageViewBitmap(R.id.w_chart, bmp);
                v.setTextViewText(R.id.w_total, money(d.optLong("vendido", 0)) + " CUP hoy");
                v.setOnClickPendingIntent(R.id.w_root, open(ctx, "ventas", 3));
                wm.updateAppWidget(id, v);
            }
        }
    }
}
