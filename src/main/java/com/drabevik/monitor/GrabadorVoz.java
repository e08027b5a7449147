package com.drabevik.monitor;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;

/**
 * Graba un enunciado del micrófono (16 kHz mono PCM 16 bits) en su propio hilo y lo entrega como
 * WAV. DetectorHabla decide qué tramas de 20 ms son voz y FinVoz cuándo terminó el enunciado.
 */
final class GrabadorVoz {

    interface Fin {
        default void preparado() {}
        default void empezo() {}
        default void finDetectado(long ms) {}
        void listo(byte[] wav, boolean vozReal);
        void error(String msg);
    }

    /** Nivel de voz en dB (de 1 a 10, aproximadamente). */
    interface Nivel { void nivel(float db); }

    static final int SR = 16000, TRAMA = 320, MS_TRAMA = 20;
    // Tramas previas a la voz que se conservan para no cortar la primera sílaba (300 ms).
    private static final int PREVIAS = 15;

    // El de interrupción escucha mientras Lestard habla: pide más voz seguida antes de empezar.
    private final boolean interrupcion;
    private volatile boolean parar = false;
    private volatile AudioRecord rec;

    GrabadorVoz() { this(false); }
    GrabadorVoz(boolean interrupcion) { this.interrupcion = interrupcion; }

    /** Arranca la grabación; sin voz en {@code ms} termina con listo(..., false). */
    void iniciar(Fin fin, Nivel nivel, long ms) {
        new Thread(() -> graba(fin, nivel, ms), "grabador-voz").start();
    }

    /** Para la grabación y suelta el micrófono. */
    void detener() {
        parar = true;
        AudioRecord r = rec;
        try { if (r != null) r.stop(); } catch (Exception ignorada) {}
    }

    private void graba(Fin fin, Nivel nivel, long ms) {
        AudioRecord r;
        try {
            int min = AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            r = new AudioRecord(interrupcion ? MediaRecorder.AudioSource.VOICE_COMMUNICATION
                    : MediaRecorder.AudioSource.VOICE_RECOGNITION, SR, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, TRAMA * 2 * 10));
            if (r.getState() != AudioRecord.STATE_INITIALIZED) { r.release(); fin.error("Micrófono no disponible"); return; }
            r.startRecording();
        } catch (Exception e) { fin.error("Micrófono no disponible: " + e.getMessage()); return; }
        rec = r;
        if (parar) { r.release(); return; }
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        ArrayDeque<byte[]> previas = new ArrayDeque<>();
        short[] t = new short[TRAMA];
        int necesarias = interrupcion ? 8 : 3, seguidas = 0, tramas = 0, voz = 0, quietas = 0, desde = 0;
        boolean empezo = false, fallo = false;
        try (DetectorHabla vad = new DetectorHabla()) {
            fin.preparado();
            while (!parar) {
                int n = 0;
                while (n < TRAMA && !parar) {
                    int k = r.read(t, n, TRAMA - n);
                    if (k < 0) { fallo = true; break; }
                    n += k;
                }
                if (fallo || parar) break;
                tramas++;
                boolean v = vad.voz(t);
                if (nivel != null) nivel.nivel(db(t));
                byte[] b = bytes(t);
                if (!empezo) {
                    previas.addLast(b); if (previas.size() > PREVIAS) previas.removeFirst();
                    seguidas = v ? seguidas + 1 : 0;
                    if (seguidas >= necesarias) {
                        empezo = true; desde = tramas; voz = seguidas;
                        for (byte[] p : previas) pcm.write(p, 0, p.length);
                        fin.empezo();
                    } else if ((long) tramas * MS_TRAMA >= ms) break;
                    continue;
                }
                pcm.write(b, 0, b.length);
                if (v) { voz++; quietas = 0; } else quietas++;
                // El tiempo se cuenta en audio grabado: 20 ms por trama.
                if (FinVoz.terminar(voz, quietas, (tramas - desde) * MS_TRAMA, false)) {
                    fin.finDetectado(SystemClock.elapsedRealtime());
                    break;
                }
            }
        } finally {
            rec = null;
            try { r.stop(); } catch (Exception ignorada) {}
            r.release();
        }
        if (parar) return;
        if (fallo) { fin.error("Fallo al leer el micrófono"); return; }
        fin.listo(wav(pcm.toByteArray()), empezo);
    }

    private static float db(short[] t) {
        double s = 0;
        for (short x : t) s += (double) x * x;
        double rms = Math.sqrt(s / t.length);
        return (float) Math.max(-2, Math.min(10, 10 * Math.log10(Math.max(1, rms)) - 20));
    }

    private static byte[] bytes(short[] t) {
        byte[] b = new byte[t.length * 2];
        for (int i = 0; i < t.length; i++) { b[2 * i] = (byte) t[i]; b[2 * i + 1] = (byte) (t[i] >> 8); }
        return b;
    }

    /** Cabecera RIFF WAV de 44 bytes delante del PCM. */
    static byte[] wav(byte[] pcm) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + pcm.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
         .putShort((short) 1).putShort((short) 1).putInt(SR).putInt(SR * 2).putShort((short) 2).putShort((short) 16)
         .put("data".getBytes()).putInt(pcm.length).put(pcm);
        return b.array();
    }
}
