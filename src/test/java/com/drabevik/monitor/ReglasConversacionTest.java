/*
 * Checks the pure rules behind spoken commands, with no Android runtime. Rapido turns short
 * phrases into action JSON, and OrdenMultimedia extracts a media query, app or control.
 * ContextoVisual decides when a camera image goes with a question. CapturaPorPregunta and
 * ObservacionVideo keep track of pending captures and offered observations, RutaApertura chooses
 * between bubble and window, and AsistenteCore holds the goodbye, yes and no patterns. Each case
 * is judged only by its return value or by which callbacks ran.
 */
package com.drabevik.monitor;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ReglasConversacionTest {
  /**
   * Compares the parser's result as one exact string, and passes null through when the phrase is
   * not a quick command.
   */
  static String rapido(String t) { org.json.JSONObject o = Rapido.analiza(t); return o == null ? null : o.toString(); }

  @Test public void ordenesRapidasYMultimedia() {
    assertEquals("{\"tipo\":\"linterna\",\"encender\":false}", rapido("Oye, apaga la linterna."));
    assertEquals("{\"tipo\":\"linterna\",\"encender\":true}", rapido("pon la luz"));
    assertEquals("{\"tipo\":\"_callar\"}", rapido("¡Cállate!"));
    assertTrue(rapido("¿Qué hora es?").startsWith("{\"tipo\":\"_decir\",\"texto\":\"Son las "));
    assertEquals("{\"tipo\":\"poner_temporizador\",\"segundos\":300,\"etiqueta\":\"Lestard\"}", rapido("temporizador de 5 minutos"));
    // The same timer request with extra clauses returns null. Likewise, the two-part command, the
    // 60-character padded phrase and the empty string all fall outside the quick path.
    assertNull(rapido("pon un temporizador de 5 minutos para la comida de hoy por favor"));
    assertEquals("{\"tipo\":\"abrir_app\",\"nombre\":\"whatsapp\"}", rapido("abre la app de WhatsApp"));
    assertNull(rapido("abre whatsapp y manda un mensaje"));
    assertNull(rapido("cómo está la red " + "x".repeat(60)));
    assertNull(rapido(""));
    assertEquals("{\"tipo\":\"control_multimedia\",\"control\":\"pausar\"}", rapido("pausa la música"));
    // The wake phrase and "por favor" are dropped, the query is lower-cased, and the spoken app
    // name becomes the identifier youtube_music.
    OrdenMultimedia.Orden o = OrdenMultimedia.analizar("Oye Lestard, pon Buena Vista Social Club en YouTube Music por favor");
    assertEquals("buena vista social club", o.consulta);
    assertEquals("youtube_music", o.app);
    // After "busca" the whole tail is kept as the query, "canción" included. In the "reproduce la
    // canción" form below, that wrapper is stripped but the accent in the name is kept.
    o = OrdenMultimedia.analizar("abre youtube y busca canción de Silvio");
    assertEquals("youtube", o.app);
    assertEquals("canción de silvio", o.consulta);
    assertEquals("silvio rodríguez", OrdenMultimedia.analizar("reproduce la canción Silvio Rodríguez").consulta);
    assertEquals("siguiente", OrdenMultimedia.analizar("pon la siguiente canción").control);
    assertEquals("reproducir", OrdenMultimedia.analizar("reproduce la música").control);
    assertEquals("música", OrdenMultimedia.analizar("ponme algo de música").consulta);
    assertNull(OrdenMultimedia.analizar("qué tal la red"));
    // "pon" plus 240 letters, 244 characters in all, is too long and yields null.
    assertNull(OrdenMultimedia.analizar("pon " + "a".repeat(240)));
  }

  @Test public void camaraCapturaYObservacion() {
    assertTrue(ContextoVisual.necesitaImagen("¿Qué ves?", false));
    assertTrue(ContextoVisual.necesitaImagen("lee esto", false));
    assertFalse(ContextoVisual.necesitaImagen("cuántos clientes hay", false));
    assertTrue(ContextoVisual.necesitaImagen("y ahora", true)); // en sesión de cámara la duda va con imagen
    assertFalse(ContextoVisual.necesitaImagen("gracias lestard", true));
    assertFalse(ContextoVisual.necesitaImagen("cuántos clientes conectados hay", true));
    assertFalse(ContextoVisual.necesitaImagen("abre youtube", true));
    // Each pedir returns a new token and supersedes the previous one, so token a is no longer
    // awaited. A reply for b is refused with the upper-case second argument and accepted with the
    // lower-case one. It returns the question only once, and a repeat yields null.
    CapturaPorPregunta c = new CapturaPorPregunta();
    String a = c.pedir("¿qué es esto?"), b = c.pedir("¿y esto?");
    assertFalse(c.esperando(a));
    assertNull(c.recibir(b, "0123456789AB"));
    assertEquals("¿y esto?", c.recibir(b, "0123456789ab"));
    assertNull(c.recibir(b, "0123456789ab"));
    // cancelar clears the pending request, so nothing is awaited afterwards, not even the empty
    // token.
    c.pedir("x"); c.cancelar();
    assertFalse(c.esperando(""));
    ObservacionVideo v = new ObservacionVideo();
    // An offer is held back while the second argument is true and handed out once otherwise. A
    // reused key is ignored. An offer made at 1000 and taken at 61001, 60001 ms later, is dropped.
    // One stamped at 5000 is not handed out at 2999.
    v.ofrecer("k1", "router", 1000);
    assertNull(v.tomar(2000, true)); // en plena conversación se guarda
    assertEquals("router", v.tomar(2000, false));
    v.ofrecer("k1", "router otra vez", 3000); // la misma clave no se repite
    assertNull(v.tomar(3000, false));
    v.ofrecer("k2", "vieja", 1000);
    assertNull(v.tomar(61_001, false));
    v.ofrecer("k3", "del futuro", 5000);
    assertNull(v.tomar(2999, false));
  }

  @Test public void rutaDeAperturaYPatronesDeLaConversacion() {
    List<String> hecho = new ArrayList<>();
    // With the first flag true, the bubble opens unless the second flag is set or the bubble
    // throws, and in those cases the window opens. With the first flag false, a window that throws
    // gives no_permitida. The list b, v, v shows that the bubble is never tried in the last case.
    assertEquals("burbuja", RutaApertura.abrir(true, false, () -> hecho.add("b"), () -> hecho.add("v")));
    assertEquals("ventana", RutaApertura.abrir(true, true, () -> hecho.add("b"), () -> hecho.add("v")));
    assertEquals("ventana", RutaApertura.abrir(true, false, () -> { throw new IllegalStateException(); }, () -> hecho.add("v")));
    assertEquals("no_permitida", RutaApertura.abrir(false, false, () -> hecho.add("b"), () -> { throw new SecurityException(); }));
    assertEquals(List.of("b", "v", "v"), hecho);
    // ADIOS matches thanks or goodbye phrases, but not "adiós" used inside an ordinary sentence.
    // SI refuses a "sí" that does not lead the answer. NO matches "no" as a whole word, so "nota"
    // does not count.
    assertTrue(AsistenteCore.ADIOS.matcher("Oye Lestard, gracias, hasta luego.").find());
    assertTrue(AsistenteCore.ADIOS.matcher("eso es todo lestard").find());
    assertFalse(AsistenteCore.ADIOS.matcher("adiós a la red de Gamarra").find());
    assertTrue(AsistenteCore.SI.matcher("Sí, envíalo").find());
    assertFalse(AsistenteCore.SI.matcher("creo que sí").find());
    assertTrue(AsistenteCore.NO.matcher("mejor no lo mandes").find());
    assertFalse(AsistenteCore.NO.matcher("nota importante").find());
  }
}
