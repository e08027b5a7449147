package com.drabevik.monitor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Textura del núcleo del orbe, cargada desde assets en segundo plano; al
 * terminar se redibujan las vistas que la esperaban.
 */
final class PulsoCristal {

    /**
     * Volatile so onDraw can read it without taking the lock.
     */
    private static volatile Bitmap imagen;
    /**
     * Guarded by the class lock, both here and in the loader thread.
     */
    private static boolean cargando;
    private static final ArrayList<WeakReference<View>> vistas = new ArrayList<>();

    static Bitmap imagen() { return imagen; }

    /** Registra la vista para redibujarla al cargar; la carga se lanza una sola vez a la vez. */
    static synchronized void preparar(Context ctx, View vista) {
        // A failed load leaves imagen null, so a later call starts another attempt.
        if (imagen != null) return;
        // Weak references keep waiting views from being retained by the pending list.
        vistas.add(new WeakReference<>(vista));
        if (cargando) return;
        cargando = true;
        // The application context keeps the thread from holding the caller's context.
        Context app = ctx.getApplicationContext();
        new Thread(() -> {
            Bitmap mapa = null;
            try (InputStream in = app.getAssets().open("pulso-cristal.png")) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                // Halves each side, so a 1024×1024 asset becomes 512×512, a quarter of the pixels.
                o.inSampleSize = 2;      // se decodifica a la mitad de resolución
                o.inScaled = false;
                o.inPreferredConfig = Bitmap.Config.ARGB_8888;
                mapa = BitmapFactory.decodeStream(in, null, o);
            } catch (Exception ignored) {
                // si no se puede leer, el orbe se dibuja sin textura.
            }
            synchronized (PulsoCristal.class) {
                imagen = mapa;
                cargando = false;
                for (WeakReference<View> r : vistas) {
                    View v = r.get();
                    // postInvalidate is used because this runs off the UI thread.
                    if (v != null) v.postInvalidate();
                }
                vistas.clear();
            }
        }, "PulsoCristal").start();
    }
}
