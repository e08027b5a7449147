package com.drabevik.monitor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Servicio en primer plano: mientras vive, sondea cada 20 s los avisos nuevos del servidor
 * (desde el último visto) y los muestra como notificaciones con notifyNow.
 */
public class AlertService extends Service {
  /**
   * These ids are the channel keys. Renaming one creates a new channel, and the user's settings
   * for the old one are not carried over.
   */
  static final String CH_URG = "urgente";
  static final String CH_VENTA = "ventas";
  static final String CH_INFO = "resumen";
  static final String CH_SVC = "conexion";
  static final String CH_ASIS = "asistente";

  /**
   * Volatile because onDestroy clears it on the main thread while the polling thread reads it.
   */
  private volatile boolean run = false;
  private Thread th;

  @Override public IBinder onBind(Intent i) { return null; }

  /** Crea los canales (solo en Android 8+). Seguro de repetir: el sistema conserva los ajustes del usuario. */
  public static void channels(Context ctx) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    // Conexión: IMPORTANCE_MIN para que el servicio persistente no haga ruido.
    NotificationChannel svc = new NotificationChannel(CH_SVC, "Conexión con el monitor", NotificationManager.IMPORTANCE_MIN);
    svc.setDescription("Mantiene la app atenta a los avisos");
    svc.setShowBadge(false);
    NotificationChannel urg = new NotificationChannel(CH_URG, "Urgentes (equipo caído)", NotificationManager.IMPORTANCE_HIGH);
    urg.enableVibration(true);
    NotificationChannel venta = new NotificationChannel(CH_VENTA, "Ventas", NotificationManager.IMPORTANCE_DEFAULT);
    NotificationChannel info = new NotificationChannel(CH_INFO, "Resumen y avisos suaves", NotificationManager.IMPORTANCE_LOW);
    NotificationChannel asis = new NotificationChannel(CH_ASIS, "Botón de Lestard", NotificationManager.IMPORTANCE_LOW);
    asis.setShowBadge(false); // el botón no marca el puntito del icono
    nm.createNotificationChannel(asis);
    nm.createNotificationChannel(svc);
    nm.createNotificationChannel(urg);
    nm.createNotificationChannel(venta);
    nm.createNotificationChannel(info);
  }

  /** Dibuja un aviso: canal según el nivel, toque vía el scheme drabevik:// y "Preguntar a Lestard" si es urgente. */
  public static void notifyNow(Context ctx, int id, String nivel, String title, String text, String lugar) {
    channels(ctx);
    // "cr" goes to urgent and "cy" goes to sales. Any other level, including null, goes to the
    // summary channel.
    String canal = "cr".equals(nivel) ? CH_URG : "cy".equals(nivel) ? CH_VENTA : CH_INFO;
    Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("drabevik://" + lugar))
      .setPackage(ctx.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // The request code is the notification id, so each alert keeps its own target. With one shared
    // code, FLAG_UPDATE_CURRENT would repoint every earlier alert to the latest place.
    PendingIntent pi = PendingIntent.getActivity(ctx, id, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, canal)
      .setSmallIcon(R.drawable.ic_notif).setContentTitle(title).setContentText(text)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
      .setContentIntent(pi).setAutoCancel(true)
      .setPriority("cr".equals(nivel) ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT);
    if ("cr".equals(nivel)) {
      b.setColor(0xFFEF4444);
      b.addAction(0, "Preguntar a Lestard", pi);
    } else {
      b.setColor(0xFF6D3DF0);
    }
    try { ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, b.build()); }
    catch (SecurityException ignored) {} // sin permiso de notificaciones, en silencio
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    channels(this);
    // Con el botón de Lestard activo, la notificación fija sirve para abrirlo; si no, discreta.
    boolean boton = Store.p(this).getBoolean("acc_activo", false)
      && Store.p(this).getBoolean("acc_boton", false);
    NotificationCompat.Builder b = new NotificationCompat.Builder(this, boton ? CH_ASIS : CH_SVC)
      .setSmallIcon(R.drawable.ic_notif)
      .setContentTitle(boton ? "Lestard" : "DRABEVIK vigila tu red")
      .setContentText(boton ? "Toca para hablar con Lestard" : "Conectado para avisarte al instante")
      .setOngoing(true) // no se puede deslizar: queda fijo
      .setPriority(boton ? NotificationCompat.PRIORITY_LOW : NotificationCompat.PRIORITY_MIN);
    if (boton) {
      PendingIntent entrar = PendingIntent.getActivity(this, 5,
        new Intent(this, AsistenteActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      b.setContentIntent(entrar)
        .addAction(0, "Hablar con Lestard", entrar)
        .setColor(0xFF6D3DF0);
    }
    Notification n = b.build();
    // From API 34 the foreground service type is passed explicitly. Id 1 belongs to this fixed
    // notification, so alert ids start at 2.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
      startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    else startForeground(1, n);
    // onStartCommand can run many times, for example on sticky restarts or repeated starts. Only
    // one polling thread is ever alive.
    if (th == null || !th.isAlive()) {
      run = true; th = new Thread(this::loop, "drabevik-avisos"); th.start();
    }
    return START_STICKY;
  }

  /** Horario silencioso: desde las 23 hasta las 6 se callan los avisos suaves; los urgentes suenan igual. */
  private boolean quietNow() {
    SharedPreferences p = Store.p(this);
    // Quiet hours are on unless turned off.
    if (!p.getBoolean("quiet", true)) return false;
    int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    // The window crosses midnight and covers 23:00 to 05:59.
    return h >= 23 || h < 6;
  }

  /** Preferencias del buzón: qué tipos quiere ver esta persona (todo encendido por defecto). */
  private boolean wants(String tipo) {
    try {
      JSONObject p = new JSONObject(Store.p(this).getString("prefs", "{}"));
      return p.optBoolean(tipo, true);
    } catch (Exception e) { return true; }
  }

  private void loop() {
    // The last seen id is persisted, so a restart does not show old alerts again.
    long last = Store.p(this).getLong("lastAlert", 0);
    while (run) {
      try {
        SharedPreferences p = Store.p(this);
        String base = p.getString("base", ""), tk = p.getString("token", "");
        // "demo" defaults to true, so polling only happens after an explicit false.
        if (!base.isEmpty() && !tk.isEmpty() && !p.getBoolean("demo", true)) {
          // A trailing "/" on the base is dropped so the path does not get a double slash.
          HttpURLConnection c = (HttpURLConnection) new URL(base.replaceAll("/$", "") + "/api/app/avisos?desde=" + last).openConnection();
          c.setConnectTimeout(8000); c.setReadTimeout(12000);
          c.setRequestProperty("Authorization", "Bearer " + tk);
          if (c.getResponseCode() == 200) {
            StringBuilder sb = new StringBuilder(); String ln;
            try (BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()))) { while ((ln = br.readLine()) != null) sb.append(ln); }
            JSONArray arr = new JSONArray(sb.toString());
            for (int i = 0; i < arr.length(); i++) {
              JSONObject a = arr.getJSONObject(i);
              long id = a.optLong("id", 0);
              // Repeated or older ids are skipped. The mark advances before the filters, so
              // filtered alerts also count as seen and never appear later.
              if (id <= last) continue;
              last = Math.max(last, id);
              String nivel = a.optString("nivel", "ac");
              String tipo = a.optString("tipo", "digest");
              // Lo que esta persona decidió no ver no se muestra.
              if (!wants(tipo)) continue;
              // De noche se callan los avisos suaves; los urgentes suenan igual.
              if (quietNow() && !"cr".equals(nivel)) continue;
              // El id de la notificación sale del id del aviso, desplazado para no usar el 0 ni el 1 del servicio.
              notifyNow(this, (int) (id % 100000 + 2), nivel, a.optString("t", "DRABEVIK"), a.optString("d", ""),
                "admin".equals(tipo) ? "actividad" : "cr".equals(nivel) ? "lestard" : "avisos");
            }
            // The mark is saved only after the whole batch. If parsing throws midway, the
            // in-memory mark has moved but the stored one has not, so a restart shows those alerts
            // again.
            p.edit().putLong("lastAlert", last).apply();
          }
          c.disconnect();
        }
      } catch (Exception e) { /* sin cobertura: se reintenta en la siguiente vuelta */ }
      // The 20 s pause also follows failed rounds. An interrupt from onDestroy ends the loop.
      try { Thread.sleep(20000); } catch (InterruptedException e) { break; }
    }
  }

  /**
   * The interrupt wakes the thread from its sleep so it stops without waiting out the 20 s.
   */
  @Override public void onDestroy() { run = false; if (th != null) th.interrupt(); super.onDestroy(); }
}
