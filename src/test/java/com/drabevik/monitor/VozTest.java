/*
 * Exercises the plugin's voice methods (speak, stopSpeaking, listenOnce, stopListening, listen and
 * retellAudio) by sending them through Pagina as the web page would, against a MonitorFalso. Each
 * test opens its own Pagina, and sesion saves the monitor's base and token so that calls reach it.
 * The tests then check the replies, the page events, the bodies the monitor received and the phone
 * effects Pagina recorded. The teardown runs after every test so that the microphone source and
 * the monitor do not carry over into the next one.
 */
package com.drabevik.monitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import monitor.MonitorFalso;

@RunWith(RobolectricTestRunner.class)
public class VozTest {
  final MonitorFalso monitor = new MonitorFalso("tk");
  Pagina p;

  /**
   * Pagina.microfono installs its microphone with ShadowAudioRecord.setSource, so the source is
   * cleared here; a later test would otherwise read this test's audio.
   */
  @After public void cierra() { if (p != null) p.cierra(); monitor.para(); ShadowAudioRecord.clearSource(); }

  /** La app con sesión real en el monitor falso (o en una base dada). */
  Pagina sesion(String base) throws Exception {
    if (base == null) base = monitor.arranca(0);
    p = Pagina.abrir();
    // Uses commit rather than a deferred write, so the session values are already stored when the
    // next plugin call reads them.
    Store.p(p.actividad).edit().putString("base", base).putString("token", "tk").putBoolean("demo", false).commit();
    return p;
  }

  List<String> pedidos(String ruta) {
    List<String> l = new ArrayList<>();
    // Entries look like "POST /ruta body". The cut skips "POST " (5 chars), the route and the
    // following space (1), which leaves only the body. Because of the trailing space,
    // "/api/app/tts" does not match "POST /api/app/tts/stream ...".
    for (String r : monitor.peticiones) if (r.startsWith("POST " + ruta + " ")) l.add(r.substring(ruta.length() + 6));
    return l;
  }

  static String texto(String t) throws Exception { return new JSONObject().put("text", t).toString(); }

  @Test public void speakConSesionHablaConLaVozNeuralFrasePorFrase() throws Exception {
    sesion(null).escucha("tts");
    // The text holds two sentences. They are requested in parallel, so the request bodies are
    // compared as a set and arrival order does not matter.
    assertEquals("done", p.datos("speak", texto("Hola, soy Lestard y vigilo tu red. Todo bien. "
        + "La sala de Gamarra tiene doce clientes.")).getString("estado"));
    // las frases se piden a la vez (dos descargas en paralelo)
    assertEquals(java.util.Set.of("{\"texto\":\"Hola, soy Lestard y vigilo tu red. Todo bien.\"}",
        "{\"texto\":\"La sala de Gamarra tiene doce clientes.\"}"), new java.util.HashSet<>(pedidos("/api/app/tts/stream")));
    // The start and done tts events can arrive after speak has resolved, so the test polls for up
    // to 3 s.
    assertTrue(p.espera(() -> p.eventos("tts").size() == 2, 3000));
    assertEquals("start", p.eventos("tts").get(0).getString("estado"));
    assertEquals("done", p.eventos("tts").get(1).getString("estado"));
    assertTrue(p.efectos("voz del sistema").isEmpty());
  }

  @Test public void sinRutaDeFlujoUsaLaNormal() throws Exception {
    monitor.sinFlujo = true;
    sesion(null);
    assertEquals("done", p.datos("speak", texto("Prueba de la ruta normal de voz.")).getString("estado"));
    // Only the plain route counts here, since the trailing space in pedidos keeps the stream route
    // out.
    assertEquals(1, pedidos("/api/app/tts").size());
    assertTrue(p.efectos("voz del sistema").isEmpty());
  }

  @Test public void sinSesionOSinMonitorHablaLaVozDelSistema() throws Exception {
    p = Pagina.abrir();
    assertEquals("done", p.datos("speak", texto("Sin sesión.")).getString("estado"));
    assertEquals(List.of("voz del sistema: Sin sesión."), p.efectos("voz del sistema"));
    // Port 9 on loopback stands for a monitor that does not answer. The system voice takes over,
    // and its line is the second one because the first came from the call without a session.
    Store.p(p.actividad).edit().putString("base", "http://127.0.0.1:9").putString("token", "tk").putBoolean("demo", false).commit();
    assertEquals("done", p.datos("speak", texto("El monitor no contesta.")).getString("estado"));
    assertEquals("voz del sistema: El monitor no contesta.", p.efectos("voz del sistema").get(1));
  }

  @Test public void stopSpeakingResuelveLaVozPendienteConStop() throws Exception {
    sesion(null);
    String id = p.envia("speak", texto("Una respuesta larga que no llega a sonar entera."));
    // datos waits only for the stopSpeaking reply; the speak call sent earlier must already have
    // been resolved with "stop" by then.
    p.datos("stopSpeaking", "{}");
    assertEquals("stop", p.respuesta(id).getJSONObject("data").getString("estado"));
  }

  @Test public void listenOnceGrabaYTranscribeEnLaNube() throws Exception {
    GrabadorVozTest.microfono(300, 1200);
    monitor.guion.add("hola lestard");
    sesion(null).escucha("voiceLevel");
    JSONObject r = p.datos("listenOnce", "{}");
    assertEquals("hola lestard", r.getString("text"));
    assertEquals(1, r.getInt("turn"));
    assertFalse(r.has("error"));
    // The voiceLevel events come from the level callback fed while recording.
    assertFalse(p.eventos("voiceLevel").isEmpty());
    GrabadorVozTest.microfono(60_000, 0);
    assertEquals("silencio", p.datos("listenOnce", "{}").getString("error"));
  }

  @Test public void dosFallosDeLaNubePasanAlReconocedorDelTelefono() throws Exception {
    GrabadorVozTest.microfono(300, 1200);
    sesion(null);
    // After this token change, the next two listenOnce calls fail in the cloud and report "otro".
    // The third call then goes to the phone's SpeechRecognizer, which the test drives by hand.
    Store.p(p.actividad).edit().putString("token", "otro").commit(); // el monitor lo rechaza
    assertEquals("otro", p.datos("listenOnce", "{}").getString("error"));
    GrabadorVozTest.microfono(300, 1200);
    assertEquals("otro", p.datos("listenOnce", "{}").getString("error"));
    p.escucha("partial");
    String id = p.envia("listenOnce", "{}");
    // The recognizer is created asynchronously on the main looper, so the test must wait for it
    // before it can trigger results.
    p.espera(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null, 3000);
    ShadowSpeechRecognizer sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    Bundle b = new Bundle();
    b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("hola")));
    sr.triggerOnPartialResults(b);
    // The same Bundle is reused; this put replaces the partial list with the final one.
    b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("hola lestard")));
    sr.triggerOnResults(b);
    p.espera(() -> p.respuesta(id) != null, 3000);
    assertEquals("hola lestard", p.respuesta(id).getJSONObject("data").getString("text"));
    assertEquals("hola", p.eventos("partial").get(0).getString("text"));
  }

  @Test public void stopListeningTerminaLaEscucha() throws Exception {
    GrabadorVozTest.microfono(0, 600_000, true);
    sesion(null);
    String id = p.envia("listenOnce", "{}");
    // Lets the recording run for 300 ms before stopping it. A listen stopped this way answers with
    // the error "silencio".
    p.espera(() -> false, 300);
    p.datos("stopListening", "{}");
    p.espera(() -> p.respuesta(id) != null, 3000);
    assertEquals("silencio", p.respuesta(id).getJSONObject("data").getString("error"));
  }

  @Test public void listenDevuelveElTextoDelDialogoDelSistema() throws Exception {
    p = Pagina.abrir();
    String id = p.envia("listen", "{}");
    // Without a session, listen opens the system dialog for a result. The test answers it with
    // receiveResult as that activity would.
    p.espera(() -> shadowOf(p.actividad).peekNextStartedActivityForResult() != null, 3000);
    Intent pedido = shadowOf(p.actividad).getNextStartedActivityForResult().intent;
    assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, pedido.getAction());
    shadowOf(p.actividad).receiveResult(pedido, Activity.RESULT_OK,
        new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("qué tal"))));
    p.espera(() -> p.respuesta(id) != null, 3000);
    assertEquals("qué tal", p.respuesta(id).getJSONObject("data").getString("text"));
  }

  @Test public void retellAudioTomaElMicrofonoYLoSuelta() throws Exception {
    p = Pagina.abrir();
    p.escucha("retellInterrumpida");
    android.webkit.WebSettings ws = p.web.getSettings();
    ws.setMediaPlaybackRequiresUserGesture(true); // lo que la prueba de voz desactiva y luego devuelve
    // An empty session and one of 121 characters are both rejected.
    assertTrue(p.datos("retellAudio", "{\"sesion\":\"\",\"activo\":true}").has("rechazada"));
    assertTrue(p.datos("retellAudio", new JSONObject().put("sesion", "x".repeat(121)).put("activo", true).toString()).has("rechazada"));
    p.datos("retellAudio", "{\"sesion\":\"s1\",\"activo\":true}");
    assertFalse(ws.getMediaPlaybackRequiresUserGesture());
    // While retell is active, WakeService.pausaHasta lies in the future.
    assertTrue(WakeService.pausaHasta > System.currentTimeMillis()); // la escucha le deja el micrófono
    p.datos("retellAudio", "{\"sesion\":\"s1\",\"activo\":false}");
    assertTrue(ws.getMediaPlaybackRequiresUserGesture());
    assertEquals(0, WakeService.pausaHasta);
    // el límite de 305 s: la prueba adelanta el reloj de Android
    p.datos("retellAudio", "{\"sesion\":\"s2\",\"activo\":true}");
    // Moves Android's clock past the 305 s limit. espera then runs the pending work and collects
    // the retellInterrumpida event.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(305));
    p.espera(() -> !p.eventos("retellInterrumpida").isEmpty(), 5000);
    assertEquals(0, WakeService.pausaHasta);
    // salir de la app
    p.datos("retellAudio", "{\"sesion\":\"s3\",\"activo\":true}");
    // Pausing the activity also ends retell; it raises a second event and restores the media
    // gesture setting.
    p.control.pause();
    p.espera(() -> p.eventos("retellInterrumpida").size() == 2, 3000);
    assertTrue(ws.getMediaPlaybackRequiresUserGesture());
  }
}
