package com.drabevik.monitor;

/** Criterio único de fin de enunciado. */
final class FinVoz {

    static boolean terminar(int tramasVoz, int tramasQuietas,
                            int transcurridoMs, boolean cerroCliente) {
        // At 20 ms frames, 960_000 ms is a 16-minute hard cap.
        return cerroCliente
                || tramasQuietas >= silencioNecesario(tramasVoz)
                || transcurridoMs >= 960_000;
    }

    /** Tramas de silencio necesarias: tras poca voz se exigen más que tras
     * un enunciado largo. */
    static int silencioNecesario(int tramasVoz) {
        // For example, under 50 voice frames (1 s) it needs 55 quiet frames (1.1 s); otherwise it
        // needs 40 (0.8 s).
        return tramasVoz < 50 ? 55 : 40;
    }
}
