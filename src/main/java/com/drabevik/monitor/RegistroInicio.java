/*
 * Measures the time from the wake phrase through later stages of an instruction, logging each
 * stage and keeping the newest 12 entries in the shared preferences under "voz_log". comenzar must
 * run first; until then etapa records nothing.
 */
package com.drabevik.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

/** Guarda el tiempo desde la frase de activación hasta las etapas reales de la instrucción. */
final class RegistroInicio {
    private static volatile long inicio;

    static void comenzar(Context ctx) {
        inicio = SystemClock.elapsedRealtime();
        etapa(ctx, "Frase de activación detectada");
    }

    static void etapa(Context ctx, String nombre) {
        long i = inicio;
        // Zero means comenzar has not run.
        if (i == 0) return;
        long ms = Math.max(0, SystemClock.elapsedRealtime() - i);
        android.util.Log.i("LestardInicio", nombre + " " + ms + " ms");
        // The lock keeps concurrent stages from overwriting each other's read-modify-write of the
        // log.
        synchronized (RegistroInicio.class) {
            try {
                SharedPreferences preferencias = Store.p(ctx);
                org.json.JSONArray antiguo = new org.json.JSONArray(preferencias.getString("voz_log", "[]"));
                org.json.JSONArray log = new org.json.JSONArray();
                String hora = new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.ROOT).format(new java.util.Date());
                log.put(hora + " " + nombre + " · " + ms + " ms");
                // The new entry goes first, then older ones until the list holds 12, so the oldest
                // fall off.
                for (int j = 0; j < antiguo.length() && log.length() < 12; j++)
                    log.put(antiguo.getString(j));
                preferencias.edit().putString("voz_log", log.toString()).apply();
            } catch (Exception ignorado) {}
        }
    }
}
