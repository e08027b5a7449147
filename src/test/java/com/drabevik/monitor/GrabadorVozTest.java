/*
 * Tests of GrabadorVoz voice detection against a synthetic microphone. microfono puts voice
 * between two sample indexes on top of a small k % 7 - 3 ripple. Resultado records the Fin
 * callbacks in order and opens its latch on listo or error, so each test waits until the recording
 * ends. The tests check the callback order, the WAV header and length, silence-only input, and the
 * higher threshold in interrupt mode.
 */
package com.drabevik.monitor;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class GrabadorVozTest {
  /** Micrófono simulado: ms de silencio, ms de voz (tono con armónicos) y silencio después. */
  static void microfono(int silencioMs, int vozMs) { microfono(silencioMs, vozMs, false); }

  /** Igual, y en tiempo real si se pide. */
  static void microfono(int silencioMs, int vozMs, boolean tiempoReal) {
    // Sample indexes count 16 per millisecond. For microfono(400, 1500), voice runs from sample
    // 6400 up to, but not including, sample 30400.
    int antes = silencioMs * 16, fin = antes + vozMs * 16;
    Pagina.microfono(k -> (k >= antes && k < fin ? Pagina.voz(k) : 0) + k % 7 - 3, tiempoReal);
  }

  static class Resultado implements GrabadorVoz.Fin {
    final CountDownLatch hecho = new CountDownLatch(1);
    final List<String> pasos = new ArrayList<>();
    /**
     * These fields are written on the recording thread and read after await. The latch's countDown
     * and await make the writes visible to the test thread.
     */
    byte[] wav; boolean vozReal;
    public void preparado() { pasos.add("preparado"); }
    public void empezo() { pasos.add("empezo"); }
    public void finDetectado(long ms) { pasos.add("fin"); }
    public void listo(byte[] w, boolean v) { wav = w; vozReal = v; pasos.add("listo"); hecho.countDown(); }
    public void error(String m) { pasos.add("error " + m); hecho.countDown(); }
  }

  @After public void limpia() { ShadowAudioRecord.clearSource(); }

  @Test public void vozSeguidaDeSilencioDaUnWavConVoz() throws Exception {
    microfono(400, 1500);
    Resultado r = new Resultado(); float[] max = {-9};
    // The level callback keeps the highest value seen, starting from -9. The test requires the
    // voice to push it above 5.
    new GrabadorVoz().iniciar(r, db -> max[0] = Math.max(max[0], db), 10_000);
    assertTrue(r.hecho.await(20, TimeUnit.SECONDS));
    assertEquals(List.of("preparado", "empezo", "fin", "listo"), r.pasos);
    assertTrue(r.vozReal);
    assertEquals("RIFF", new String(r.wav, 0, 4));
    assertEquals("WAVE", new String(r.wav, 8, 4));
    // la voz entera (1,5 s = 48 000 bytes) más el silencio final y lo previo
    assertTrue(r.wav.length > 44 + 48_000);
    assertTrue(max[0] > 5);
  }

  @Test public void soloSilencioTerminaSinVoz() throws Exception {
    microfono(60_000, 0);
    Resultado r = new Resultado();
    new GrabadorVoz().iniciar(r, db -> {}, 1000);
    assertTrue(r.hecho.await(20, TimeUnit.SECONDS));
    // Silence alone gives only preparado and listo, with no empezo or fin, and vozReal is false.
    assertEquals(List.of("preparado", "listo"), r.pasos);
    assertFalse(r.vozReal);
  }

  @Test public void laInterrupcionPideMasVozQueUnTurno() throws Exception {
    microfono(200, 100); // 100 ms de voz: basta para un turno, no para cortar a Lestard
    Resultado turno = new Resultado();
    new GrabadorVoz().iniciar(turno, db -> {}, 1500);
    assertTrue(turno.hecho.await(20, TimeUnit.SECONDS));
    assertTrue(turno.pasos.contains("empezo"));
    microfono(200, 100);
    Resultado corte = new Resultado();
    // The constructor taking true creates the interrupt-mode recorder. Fed the same 100 ms of
    // voice, it must never report empezo.
    new GrabadorVoz(true).iniciar(corte, db -> {}, 1500);
    assertTrue(corte.hecho.await(20, TimeUnit.SECONDS));
    assertFalse(corte.pasos.contains("empezo"));
  }
}
