package com.drabevik.monitor;

import android.view.View;
import android.view.ViewTreeObserver;

/** Ejecuta una acción tras el primer dibujo de la vista. */
final class PrimerDibujo {

    static void despues(View v, Runnable listo) {
        v.getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
            // onDraw keeps firing until the posted task removes the listener, so this ensures a
            // single run.
            private boolean enviado;
            @Override public void onDraw() {
                if (enviado) return;
                enviado = true;
                // El oyente se retira y la acción se ejecuta fuera del propio dibujo.
                v.post(() -> {
                    if (v.getViewTreeObserver().isAlive())
                        v.getViewTreeObserver().removeOnDrawListener(this);
                    // Skipped if the view was detached before the post ran.
                    if (v.isAttachedToWindow()) listo.run();
                });
            }
        });
        // Forces a draw so the listener fires even if nothing else invalidates the view.
        v.invalidate();
    }
}
