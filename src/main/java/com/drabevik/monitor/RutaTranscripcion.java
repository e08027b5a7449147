package com.drabevik.monitor;

/** Evita reintentos durante RECUPERAR_MS después de una pausa. */
final class RutaTranscripcion {
    static final long RECUPERAR_MS = 30_000L;
    private long hasta;

    synchronized void pausar(long ahora) { hasta = ahora + RECUPERAR_MS; }
    /**
     * Allowed once RECUPERAR_MS has passed since pausar. A zero value allows retries immediately.
     */
    synchronized boolean puedeReintentar(long ahora) { return ahora >= hasta; }
    synchronized void reiniciar() { hasta = 0L; }

    /** Indica si la primera confianza es válida y menor que 0,45. */
    static boolean dudosa(float[] confianza) {
        // A negative confidence is not treated as doubtful.
        return confianza != null && confianza.length > 0 && confianza[0] >= 0f && confianza[0] < .45f;
    }
}
