/*
 * Tests the audio and speech helpers. AudioEnCurso is a capped byte buffer that one thread fills
 * while another reads, with terminar, fallar and cancelar ending it. FuenteAudioEnCurso reads from
 * that buffer as a media3 DataSource. VigilanciaAudio, FinVoz and RutaTranscripcion hold the
 * timing and threshold rules, and VozNeural cleans text for speech. Helper threads sleep 100 ms
 * before writing, cancelling or closing, so the reads under test really block first.
 */
package com.drabevik.monitor;

import static org.junit.Assert.*;

import android.net.Uri;

import androidx.media3.datasource.DataSpec;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReglasVozTest {
  /**
   * A 1 MiB block plus the remainder fills the buffer exactly to MAX_BYTES. One more byte throws
   * IOException, and so does a length of 5 from a 4-byte array.
   */
  @Test public void audioEnCursoCreceHastaElTopeYRechazaLoQueSobra() throws Exception {
    AudioEnCurso a = new AudioEnCurso();
    byte[] bloque = new byte[1 << 20];
    a.agregar(bloque, bloque.length);
    a.agregar(bloque, AudioEnCurso.MAX_BYTES - bloque.length);
    assertEquals(AudioEnCurso.MAX_BYTES, a.tamano());
    assertThrows(IOException.class, () -> a.agregar(bloque, 1));
    assertThrows(IOException.class, () -> a.agregar(new byte[4], 5));
    // Length stays -1 until terminar fixes it at the bytes written. After that, writes fail with
    // InterruptedIOException instead.
    assertEquals(-1, a.longitud());
    a.terminar();
    assertEquals(AudioEnCurso.MAX_BYTES, a.longitud());
    assertThrows(InterruptedIOException.class, () -> a.agregar(bloque, 1));
  }

  @Test public void laLecturaEsperaDatosYEntregaLoGuardadoAntesDelFinODelFallo() throws Exception {
    AudioEnCurso a = new AudioEnCurso();
    byte[] sal = new byte[10];
    new Thread(() -> { try { Thread.sleep(100); a.agregar(new byte[]{1, 2, 3}, 3); } catch (Exception e) {} }).start();
    // The read blocks until the helper thread adds 3 bytes, then returns those 3 rather than
    // waiting for all 10 requested.
    assertEquals(3, a.leer(0, sal, 0, 10, () -> true));
    // After fallar, stored bytes are still served: reading from position 1 returns 2. Only reading
    // at position 3, past them, rethrows the stored exception with its message "red".
    a.fallar(new IOException("red"));
    assertEquals(-1, a.longitud());
    assertEquals(2, a.leer(1, sal, 0, 10, () -> true));
    assertEquals("red", assertThrows(IOException.class, () -> a.leer(3, sal, 0, 10, () -> true)).getMessage());
    AudioEnCurso b = new AudioEnCurso();
    b.agregar(new byte[]{7}, 1); b.terminar();
    // At the end of finished data, read returns -1, and a negative position throws IOException.
    assertEquals(-1, b.leer(1, sal, 0, 10, () -> true));
    assertThrows(IOException.class, () -> b.leer(-1, sal, 0, 1, () -> true));
    AudioEnCurso c = new AudioEnCurso();
    new Thread(() -> { try { Thread.sleep(100); c.cancelar(); } catch (Exception e) {} }).start();
    // cancelar wakes a blocked reader with InterruptedIOException.
    assertThrows(InterruptedIOException.class, () -> c.leer(0, sal, 0, 10, () -> true));
  }

  @Test public void laFuenteLeeMientrasLlegaYSeCierraDespertandoAlLector() throws Exception {
    AudioEnCurso a = new AudioEnCurso();
    a.agregar(new byte[]{1, 2, 3, 4}, 4);
    FuenteAudioEnCurso f = new FuenteAudioEnCurso(a);
    // While the buffer is unfinished, open reports -1 as the length. After terminar it reports the
    // remaining bytes, so position 2 of 4 gives 2. Position 5, past the end, throws.
    assertEquals(-1, f.open(new DataSpec(Uri.parse("lestard://audio/1"))));
    byte[] sal = new byte[8];
    assertEquals(4, f.read(sal, 0, 8));
    // Closing the source from another thread wakes the blocked read with InterruptedIOException.
    new Thread(() -> { try { Thread.sleep(100); f.close(); } catch (Exception e) {} }).start();
    assertThrows(InterruptedIOException.class, () -> f.read(sal, 0, 8));
    a.terminar();
    FuenteAudioEnCurso g = new FuenteAudioEnCurso(a);
    assertEquals(2, g.open(new DataSpec.Builder().setUri("lestard://audio/1").setPosition(2).build()));
    assertThrows(IOException.class, () -> new FuenteAudioEnCurso(a).open(new DataSpec.Builder().setUri("x").setPosition(5).build()));
  }

  @Test public void vigilanciaFinDeVozYRutaDeTranscripcion() {
    // Created at 1000, the monitor reports stuck from 13000, 12 s later. The two position updates
    // here leave that deadline unchanged.
    VigilanciaAudio v = new VigilanciaAudio(1000);
    assertFalse(v.atascado(12_999));
    assertTrue(v.atascado(13_000));
    v.posicion(500, 5000);
    v.posicion(400, 9000); // retroceder no cuenta como avance
    assertFalse(v.atascado(12_999));
    assertTrue(v.atascado(13_000));
    // At these two points the required silence is 55 for 49 and 40 for 50. terminar with 10 and 54
    // keeps going, and with 55 it ends. It also ends with no silence in the 100/0/960000 case, and
    // whenever the last flag is true.
    assertEquals(55, FinVoz.silencioNecesario(49));
    assertEquals(40, FinVoz.silencioNecesario(50));
    assertFalse(FinVoz.terminar(10, 54, 1000, false));
    assertTrue(FinVoz.terminar(10, 55, 1000, false));
    assertTrue(FinVoz.terminar(100, 0, 960_000, false));
    assertTrue(FinVoz.terminar(0, 0, 0, true));
    // pausar(1000) blocks retries until 31000, 30 s later, and reiniciar lifts the pause at once.
    // dudosa treats 0.44 as doubtful but not 0.45, and a negative score or null is never doubtful.
    RutaTranscripcion r = new RutaTranscripcion();
    assertTrue(r.puedeReintentar(0));
    r.pausar(1000);
    assertFalse(r.puedeReintentar(30_999));
    assertTrue(r.puedeReintentar(31_000));
    r.pausar(1000); r.reiniciar();
    assertTrue(r.puedeReintentar(1000));
    assertTrue(RutaTranscripcion.dudosa(new float[]{0.44f}));
    assertFalse(RutaTranscripcion.dudosa(new float[]{0.45f}));
    assertFalse(RutaTranscripcion.dudosa(new float[]{-1f}));
    assertFalse(RutaTranscripcion.dudosa(null));
    // limpia removes asterisks, backticks, underscores and '#', collapses runs of spaces and trims
    // the ends. A null input gives "".
    assertEquals("Hola mundo y fin", VozNeural.limpia(" **Hola**  `mundo` _y_ # fin "));
    assertEquals("", VozNeural.limpia(null));
  }
}
