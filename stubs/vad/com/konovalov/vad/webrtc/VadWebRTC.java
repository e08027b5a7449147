// Stand-in for the WebRTC voice-activity detector, whose native code can't load on this JVM.
// Real detection in plain Java: a frame is speech when its energy stands far enough above an
// adaptive noise floor (the mode sets how far) and it has the zero-crossing rate of a voice;
// speech and silence durations smooth the decision over whole frames.
package com.konovalov.vad.webrtc;

public final class VadWebRTC implements AutoCloseable {
    private static final double MINIMO = 150; // RMS below this (int16 scale) is never speech
    private static final double QUIETO = 100; // the floor a quiet room starts from
    private final Vad.Builder cfg;
    private double suelo = QUIETO;
    private int voz, silencio;
    private boolean hablando;

    VadWebRTC(Vad.Builder cfg) { this.cfg = cfg; }

    public boolean isSpeech(short[] trama) {
        if (trama.length != cfg.frame.value) throw new IllegalArgumentException("frame size " + trama.length);
        double s = 0; int cruces = 0;
        for (int i = 0; i < trama.length; i++) {
            s += (double) trama[i] * trama[i];
            if (i > 0 && (trama[i] >= 0) != (trama[i - 1] >= 0)) cruces++;
        }
        double rms = Math.sqrt(s / trama.length);
        double tasa = (double) cruces / trama.length;
        boolean v = rms > Math.max(MINIMO, suelo * cfg.mode.factor) && tasa > 0.01 && tasa < 0.5;
        // The floor follows quiet frames quickly and loud ones slowly.
        suelo = v ? suelo * 1.002 : 0.9 * suelo + 0.1 * Math.max(rms, 30);
        int ms = 1000 * trama.length / cfg.rate.value;
        if (v) { voz += ms; silencio = 0; } else { silencio += ms; voz = 0; }
        if (!hablando && v && voz >= cfg.speechMs) hablando = true;
        else if (hablando && !v && silencio >= cfg.silenceMs) hablando = false;
        return hablando;
    }

    public void close() { suelo = QUIETO; voz = silencio = 0; hablando = false; }
}
