package com.drabevik.monitor;

/** Detecta un audio ATASCADO: sin ninguna posición a los 12 s del inicio, o sin
 *  avance de posición durante 8 s. Lógica pura (sin Android). */
final class VigilanciaAudio {
    private final long inicio;
    private long pos = -1, avance;

    VigilanciaAudio(long ahora) { inicio = avance = ahora; }

    /** Registra la posición si avanzó (sincronizada), con el instante del avance. */
    synchronized void posicion(long posicion, long ahora) {
        // Only a strictly larger, positive position counts as progress. Zero or a backward jump
        // leaves the last progress time unchanged.
        if (posicion > pos && posicion > 0) { pos = posicion; avance = ahora; }
    }

    /** ¿Atascado? Sin posición aún: 12 s desde el inicio; si no: 8 s sin avance. */
    synchronized boolean atascado(long now) {
        // With no position yet, the limit is 12 s from creation; after the first position, it is 8
        // s since the last progress.
        return pos < 0 ? (now - inicio) >= 12_000L : (now - avance) >= 8_000L;
    }
}
