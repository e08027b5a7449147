/*
 * Runs the bubble if available and unblocked, otherwise or on failure the window; returns the
 * route used, or "no_permitida" when the window throws.
 */
package com.drabevik.monitor;

/** Decide la ruta visible sin depender de Android. */
final class RutaApertura {
    static String abrir(boolean burbujaDisponible, boolean burbujaBloqueada, Runnable burbuja, Runnable ventana) {
        if (burbujaDisponible && !burbujaBloqueada) {
            try { burbuja.run(); return "burbuja"; } catch (RuntimeException ignorada) {}
        }
        try { ventana.run(); return "ventana"; } catch (RuntimeException ignorada) { return "no_permitida"; }
    }
}
