/*
 * Builds the shared control bar: a horizontal row with a dark fill, a 1dp border and 28dp corners,
 * holding the given TextViews in equal-width slots with 1dp dividers between them. Each TextView
 * is restyled here (ripple, colour, bold 14sp, padding, 48dp minimum height), replacing the
 * caller's earlier values for those properties.
 */
package com.drabevik.monitor;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Barra común de controles. */
final class ControlesLestard {
    /**
     * Rounds to the nearest pixel by adding 0.5 before truncation.
     */
    private static int dp(Context ctx, int valor) {
        return (int) (valor * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    static LinearLayout barra(Context ctx, TextView... botones) {
        LinearLayout fila = new LinearLayout(ctx);
        fila.setOrientation(LinearLayout.HORIZONTAL);
        fila.setGravity(Gravity.CENTER);
        GradientDrawable fondo = new GradientDrawable();
        fondo.setColor(0xFF0B192B);
        fondo.setCornerRadius(dp(ctx, 28));
        fondo.setStroke(dp(ctx, 1), 0xFF73B7DB);
        fila.setBackground(fondo);
        // Clips the children to the rounded background's outline.
        fila.setClipToOutline(true);
        fila.setPadding(dp(ctx, 2), dp(ctx, 2), dp(ctx, 2), dp(ctx, 2));
        // The bar is 300dp or the screen width minus 48dp, whichever is smaller; at density 3 on
        // 1080px that is min(900, 936) = 900px.
        int ancho = Math.min(dp(ctx, 300), ctx.getResources().getDisplayMetrics().widthPixels - dp(ctx, 48));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ancho, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(ctx, 10), 0, dp(ctx, 4));
        fila.setLayoutParams(lp);
        for (int i = 0; i < botones.length; i++) {
            // Dividers go only before the second and later buttons, so n buttons get n − 1
            // dividers.
            if (i > 0) {
                View divisor = new View(ctx);
                divisor.setBackgroundColor(0xFF41627B);
                fila.addView(divisor, new LinearLayout.LayoutParams(dp(ctx, 1), dp(ctx, 26)));
            }
            TextView boton = botones[i];
            boton.setBackground(new RippleDrawable(ColorStateList.valueOf(0x5548D9ED), null, null));
            boton.setTextColor(0xFFF1FAFF);
            boton.setTextSize(14);
            boton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            boton.setShadowLayer(0, 0, 0, 0);
            boton.setGravity(Gravity.CENTER);
            boton.setMinHeight(dp(ctx, 48));
            // Clearing the minimum width lets the weights alone decide each slot's width.
            boton.setMinWidth(0);
            boton.setPadding(dp(ctx, 10), dp(ctx, 12), dp(ctx, 10), dp(ctx, 12));
            boton.setFocusable(true);
            boton.setClickable(true);
            // Zero width with weight 1 splits the space left after the dividers equally among the
            // buttons.
            fila.addView(boton, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        return fila;
    }
}
