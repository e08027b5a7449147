/*
 * End-to-end Robolectric tests of the conversation mode. Each test opens the app page through
 * Pagina against a MonitorFalso server whose guion queue holds the scripted recognized texts. The
 * microphone gives voice only while the clock is before vozHasta. The conversation is driven
 * through bridge calls such as iniciarConversacion, escribirConversacion and
 * controlesConversacion. Assertions read the "conversacion" events the page received, filtered by
 * tipo, and the POST requests the server logged. cierra stops the conversation, closes the page,
 * stops both servers and clears the audio source after each test.
 */
package com.drabevik.monitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.hardware.camera2.CameraManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.InternetAddress;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSettings;

import monitor.MonitorFalso;

@RunWith(RobolectricTestRunner.class)
public class ConversacionTest {
  /**
   * The fake server expects token "tk"; abre stores the same token in the app preferences.
   */
  final MonitorFalso monitor = new MonitorFalso("tk");
  Pagina p;
  Buzon buzon;
  /**
   * habla writes this deadline on the test thread while the microphone lambda reads it on the
   * recording thread; volatile makes the new deadline visible there.
   */
  static volatile long vozHasta;

  @After public void cierra() throws Exception {
    // p and buzon stay null when a test never opened them, so the guards skip their cleanup.
    if (p != null) { p.datos("detenerConversacion", "{}"); p.cierra(); }
    monitor.para(); if (buzon != null) buzon.para();
    ShadowAudioRecord.clearSource();
  }

  /** La persona habla ms milisegundos desde ahora (el micrófono da voz; si no, silencio). */
  static void habla(int ms) { vozHasta = System.currentTimeMillis() + ms; }

  /** Abre la app con sesión y el accesorio encendido, y empieza la conversación. */
  void conversa(String... guion) throws Exception {
    abre(guion);
    p.escucha("conversacion");
    assertEquals("s1", p.datos("iniciarConversacion", "{\"sesion\":\"s1\"}").getString("sesion"));
    // Returns only once some estado event reports ESCUCHA, so every test starts with the assistant
    // already listening.
    assertTrue(p.espera(() -> eventos("estado").stream().anyMatch(e -> e.optInt("estado") == AsistenteCore.ESCUCHA), 5000));
  }

  /** La app con sesión, el accesorio encendido y el micrófono de la persona. */
  void abre(String... guion) throws Exception {
    // Guion lines are queued before the server starts and are consumed in order, one per spoken
    // turn (the echo test checks the queue shrinking to 1).
    monitor.guion.addAll(List.of(guion));
    String base = monitor.arranca(0);
    vozHasta = 0;
    // Outside a voice window, sample k gives k % 7 - 3, a ripple between -3 and 3, which the
    // recorder treats as silence. Inside the window, Pagina.voz supplies the speech signal. The
    // true argument asks for real-time delivery, so habla(1200) means 1.2 s of wall-clock voice.
    Pagina.microfono(k -> System.currentTimeMillis() < vozHasta ? Pagina.voz(k) : k % 7 - 3, true);
    p = Pagina.abrir();
    // commit writes synchronously, so base, token and the accessory switches are stored before the
    // first bridge call reads them.
    Store.p(p.actividad).edit().putString("base", base).putString("token", "tk").putBoolean("demo", false)
        .putBoolean("acc_activo", true).putBoolean("acc_apps", true).commit();
  }

  List<JSONObject> eventos(String tipo) {
    List<JSONObject> l = new ArrayList<>();
    for (JSONObject e : p.eventos("conversacion")) if (tipo.equals(e.optString("tipo"))) l.add(e);
    return l;
  }

  /** Espera a que el último estado anunciado sea ese. */
  boolean esperaEstado(int estado, long ms) throws Exception {
    // Checks only the latest estado event, so an older ESCUCHA cannot satisfy a wait for a later
    // return to listening.
    return p.espera(() -> { List<JSONObject> l = eventos("estado"); return !l.isEmpty() && l.get(l.size() - 1).optInt("estado") == estado; }, ms);
  }

  /** Espera una respuesta que contenga el texto. */
  boolean esperaRespuesta(String texto, long ms) throws Exception {
    // Matches a substring in any respuesta event received so far, so a streamed fragment or the
    // final reply both count.
    return p.espera(() -> eventos("respuesta").stream().anyMatch(e -> e.optString("texto").contains(texto)), ms);
  }

  void escribe(String texto) throws Exception { p.datos("escribirConversacion", new JSONObject().put("texto", texto).toString()); }

  List<String> pedidos(String ruta) {
    List<String> l = new ArrayList<>();
    // Log entries have the form "POST <ruta> <body>". substring(ruta.length() + 6) skips "POST "
    // (5 characters), the route and one space. For "/api/app/lestard" (16 characters) the body
    // starts at index 22. Keeping the trailing space in the prefix stops "/api/app/lestard" from
    // also matching "/api/app/lestard/stream".
    for (String r : monitor.peticiones) if (r.startsWith("POST " + ruta + " ")) l.add(r.substring(ruta.length() + 6));
    return l;
  }

  @Test public void turnoHabladoConRespuestaEnFragmentosYTurnoEscrito() throws Exception {
    // A spoken turn of 1.2 s becomes the scripted text. Its reply arrives as several respuesta
    // events while the state passes through HABLA, and its audio is requested from tts/stream. A
    // written turn then needs no microphone, and detenerConversacion ends with a fin event.
    conversa("qué tal la red");
    habla(1200);
    assertTrue(esperaRespuesta("Me preguntaste: qué tal la red.", 15_000));
    assertTrue(eventos("usuario").stream().anyMatch(e -> e.optString("texto").equals("“qué tal la red”")));
    assertTrue(esperaEstado(AsistenteCore.ESCUCHA, 10_000)); // tras hablar, vuelve a escuchar
    assertTrue(eventos("estado").stream().anyMatch(e -> e.optInt("estado") == AsistenteCore.HABLA));
    assertTrue(eventos("respuesta").size() > 2); // fragmentos y respuesta final
    assertFalse(eventos("nivel").isEmpty());
    assertFalse(pedidos("/api/app/tts/stream").isEmpty());
    escribe("cuántos clientes hay");
    assertTrue(esperaRespuesta("Me preguntaste: cuántos clientes hay.", 10_000));
    p.datos("detenerConversacion", "{}");
    assertTrue(p.espera(() -> !eventos("fin").isEmpty(), 3000));
  }

  @Test public void sinFlujoUsaLaConsultaNormal() throws Exception {
    // With sinFlujo on the fake server, a written question must be answered through exactly one
    // POST to the non-streaming /api/app/lestard route.
    monitor.sinFlujo = true;
    conversa();
    escribe("hola");
    assertTrue(esperaRespuesta("Me preguntaste: hola.", 10_000));
    assertEquals(1, pedidos("/api/app/lestard").size());
  }

  @Test public void ordenRapidaEnElTelefonoYUnaDudosaNoActua() throws Exception {
    // The written torch order is carried out on the phone, shown by the camera shadow's torch
    // mode. The spoken turn yields the scripted text starting with "~". The app must answer that
    // it did not understand and leave the torch as it was. No request to lestard/stream may appear
    // for either turn.
    conversa("~apaga la linterna");
    escribe("enciende la linterna");
    assertTrue(esperaRespuesta("Linterna encendida.", 5000));
    CameraManager cm = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
    assertTrue(shadowOf(cm).getTorchMode("0"));
    assertTrue(esperaEstado(AsistenteCore.ESCUCHA, 10_000));
    habla(1000);
    assertTrue(esperaRespuesta("No te entendí con seguridad", 15_000));
    assertTrue(shadowOf(cm).getTorchMode("0"));
    assertTrue(pedidos("/api/app/lestard/stream").isEmpty());
  }

  @Test public void accionPedidaPorElServidorYSegundaConsultaConLosDatos() throws Exception {
    conversa();
    Application app = RuntimeEnvironment.getApplication();
    // Granting notification-listener access and acc_notif, then storing one notification, gives
    // the server-requested reading action something to return.
    Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
        new ComponentName(app, DrabevikNotifListener.class).flattenToString());
    Store.p(app).edit().putBoolean("acc_notif", true).commit();
    NotifStore.add(app, "com.whatsapp", "WhatsApp", "Ana", "¿Vienes hoy?", System.currentTimeMillis());
    escribe("lee mis notificaciones");
    assertTrue(esperaRespuesta("Esto es lo que encontré: - hace un momento · WhatsApp: Ana — ¿Vienes hoy?", 10_000));
    // The first question went to the stream route and listed the phone's capabilities under
    // "telefono". The follow-up carrying the gathered data is the first non-streaming query,
    // marked continuacion and pointing back with a positive id_previo.
    JSONObject segunda = new JSONObject(pedidos("/api/app/lestard").get(0));
    assertTrue(segunda.getBoolean("continuacion"));
    assertEquals(new JSONObject(pedidos("/api/app/lestard/stream").get(0)).getJSONArray("telefono").toString(), "[\"apps\",\"multimedia\",\"notificaciones\"]");
    assertTrue(segunda.getInt("id_previo") > 0);
  }

  @Test public void borradorDeCorreoConfirmadoPorVozOBotonOCancelado() throws Exception {
    // Buzon starts before conversa so the drabevik.correo property already points at the local
    // server. Credentials are then saved directly with Correo.guardar.
    buzon = new Buzon();
    buzon.servidor.setUser("ana@drabevik.cu", "ana@drabevik.cu", "abcdefghijklmnop");
    conversa();
    Application app = RuntimeEnvironment.getApplication();
    Correo.guardar(app, "ana@drabevik.cu", "abcdefghijklmnop");
    Store.p(app).edit().putBoolean("acc_correo", true).commit();
    String pide = "envía un correo a luis@drabevik.cu diciendo nos vemos mañana";
    escribe(pide);
    // Three drafts are prepared. The first is confirmed by a spoken-style reply and the second is
    // cancelled with "no". The third is confirmed through confirmarConversacion, so exactly two
    // messages reach the server.
    assertTrue(esperaRespuesta("Preparé este correo para luis@drabevik.cu, asunto «Mensaje de Lestard»: nos vemos mañana. ¿Lo envío?", 10_000));
    assertEquals("luis@drabevik.cu", eventos("borrador").get(eventos("borrador").size() - 1).getJSONObject("borrador").getString("para"));
    escribe("sí, envíalo");
    assertTrue(esperaRespuesta("Correo enviado a luis@drabevik.cu.", 10_000));
    assertEquals("ana@drabevik.cu", ((InternetAddress) buzon.servidor.getReceivedMessages()[0].getFrom()[0]).getAddress());
    escribe(pide);
    // Counting respuesta events that start with "Preparé" tells the new draft apart from the
    // earlier one still in the event list.
    assertTrue(p.espera(() -> eventos("respuesta").stream().filter(e -> e.optString("texto").startsWith("Preparé")).count() == 2, 10_000));
    escribe("no");
    assertTrue(esperaRespuesta("Cancelado, no envié nada.", 5000));
    escribe(pide);
    assertTrue(p.espera(() -> eventos("respuesta").stream().filter(e -> e.optString("texto").startsWith("Preparé")).count() == 3, 10_000));
    p.datos("confirmarConversacion", "{\"enviar\":true}");
    assertTrue(p.espera(() -> buzon.servidor.getReceivedMessages().length == 2, 10_000));
  }

  @Test public void despedidaEInactividadCierran() throws Exception {
    conversa();
    // A farewell closes the first session. A second session, s2, is then left idle until the app
    // gives up, so fin must appear once per session.
    escribe("adiós, gracias");
    assertTrue(esperaRespuesta("Cuando quieras me llamas.", 5000));
    assertTrue(p.espera(() -> !eventos("fin").isEmpty(), 10_000));
    p.datos("iniciarConversacion", "{\"sesion\":\"s2\"}");
    assertTrue(esperaEstado(AsistenteCore.ESCUCHA, 5000));
    // 45 s sin voz, cámara ni tarea (el reloj de la app es el real)
    assertTrue(esperaRespuesta("Me quedo atento", 60_000));
    assertTrue(p.espera(() -> eventos("fin").size() == 2, 10_000));
  }

  @Test public void interrumpirCortaYAvisaYElEcoSeDescarta() throws Exception {
    String q = "cuéntame cómo sigue todo esta tarde"; // la misma respuesta antes y después del corte
    conversa("me preguntaste " + q, "y mañana");
    escribe(q);
    // The borrador event comes at the end of the reply, so it signals that the whole answer has
    // arrived before the interrupt.
    assertTrue(p.espera(() -> !eventos("borrador").isEmpty(), 10_000)); // la respuesta entera llegó
    p.datos("interrumpirConversacion", "{}");
    assertTrue(p.espera(() -> !pedidos("/api/app/lestard/interrumpir").isEmpty(), 5000));
    // The interrupt request must carry the positive id of the turn being cut.
    assertTrue(new JSONObject(pedidos("/api/app/lestard/interrumpir").get(0)).getInt("id") > 0);
    // hablar mientras Lestard piensa corta su turno; si solo repite lo que dijo Lestard, es su eco
    habla(1500);
    escribe(q);
    // The spoken text consumed the first guion line, "me preguntaste " + q. It repeats the app's
    // own earlier reply, so no stream request may contain it.
    assertTrue(p.espera(() -> monitor.guion.size() == 1, 15_000));
    // A predicate that never holds turns espera into a 1 s pause.
    p.espera(() -> false, 1000); // el eco se descarta y vuelve a escuchar
    assertFalse(pedidos("/api/app/lestard/stream").stream().anyMatch(r -> r.contains("me preguntaste")));
    habla(1500);
    escribe(q);
    // The next spoken turn consumes "y mañana" and is answered normally.
    assertTrue(esperaRespuesta("Me preguntaste: y mañana.", 20_000));
  }

  @Test public void controlesDeVozMicrofonoYCamara() throws Exception {
    conversa();
    // With voz off, the reply still arrives as text, but no tts/stream request is made. Turning
    // the microphone off drops the state to IDLE, and turning it back on returns it to ESCUCHA.
    p.datos("controlesConversacion", "{\"voz\":false}");
    escribe("hola callado");
    assertTrue(esperaRespuesta("Me preguntaste: hola callado.", 10_000));
    assertTrue(pedidos("/api/app/tts/stream").isEmpty());
    p.datos("controlesConversacion", "{\"voz\":true,\"microfono\":false}");
    assertTrue(esperaEstado(AsistenteCore.IDLE, 3000));
    p.datos("controlesConversacion", "{\"microfono\":true}");
    assertTrue(esperaEstado(AsistenteCore.ESCUCHA, 3000));
    p.datos("controlesConversacion", "{\"camara_activa\":true,\"camara_estado\":\"lista\"}");
    escribe("¿qué ves?");
    // With the camera marked active and ready, a question sends a capturar event whose solicitud
    // id must be echoed back with the image id.
    assertTrue(p.espera(() -> !eventos("capturar").isEmpty(), 5000));
    String solicitud = eventos("capturar").get(0).getString("solicitud");
    p.datos("controlesConversacion", new JSONObject().put("camara_resultado", new JSONObject().put("solicitud", solicitud)
        .put("ok", true).put("imagen_id", "0123456789ab")).toString());
    assertTrue(esperaRespuesta("Me preguntaste: ¿qué ves?.", 10_000));
    // Index 1 is the stream request for "¿qué ves?", since "hola callado" made the first one. It
    // must carry the image id and camara_activa.
    JSONObject q = new JSONObject(pedidos("/api/app/lestard/stream").get(1));
    assertEquals("[\"0123456789ab\"]", q.getJSONArray("imagen_ids").toString());
    assertTrue(q.getBoolean("camara_activa"));
    assertTrue(esperaEstado(AsistenteCore.ESCUCHA, 10_000));
    // A video observation with ok, clave, texto and capturada_ms is spoken back as a respuesta
    // without any question.
    p.datos("controlesConversacion", new JSONObject().put("video_observacion", new JSONObject().put("ok", true)
        .put("clave", "k1").put("texto", "Veo un router con la luz roja.").put("capturada_ms", System.currentTimeMillis())).toString());
    assertTrue(esperaRespuesta("Veo un router con la luz roja.", 5000));
  }

  /** Busca en el árbol la vista cuyo texto es ese. */
  static View vista(View v, String texto) {
    // Depth-first search in child order that returns the first TextView whose text equals the
    // given string. contentEquals compares the CharSequence contents, so styled text still
    // matches.
    if (v instanceof TextView && texto.contentEquals(((TextView) v).getText())) return v;
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
      View h = vista(((ViewGroup) v).getChildAt(i), texto);
      if (h != null) return h;
    }
    return null;
  }

  @Test public void sinSuperposicionConversarAbreLaVentana() throws Exception {
    // Without overlay permission, conversar opens AsistenteActivity instead of a bubble. Both the
    // close button and a tap on the root view behind the card finish it. With acc_activo off,
    // conversar reports ok false.
    abre();
    ShadowSettings.setCanDrawOverlays(false);
    assertTrue(p.datos("conversar", "{}").getBoolean("ok"));
    assertTrue(p.espera(() -> p.ventana != null, 3000));
    AsistenteActivity v = p.ventana.get();
    View raiz = ((ViewGroup) v.findViewById(android.R.id.content)).getChildAt(0);
    assertTrue(p.espera(() -> vista(raiz, "Te escucho…") != null, 5000)); // la esfera ya escucha
    // No draft exists, so the row holding "Enviar correo" stays GONE.
    assertEquals(View.GONE, ((View) vista(raiz, "Enviar correo").getParent()).getVisibility());
    vista(raiz, "✕  Cerrar").performClick();
    assertTrue(v.isFinishing());
    p.datos("conversar", "{}");
    // Waits until p.ventana refers to a new activity, not the finished v.
    assertTrue(p.espera(() -> p.ventana.get() != v, 3000));
    // tocar el velo, fuera de la tarjeta, también cierra
    ((ViewGroup) p.ventana.get().findViewById(android.R.id.content)).getChildAt(0).performClick();
    assertTrue(p.ventana.get().isFinishing());
    Store.p(p.actividad).edit().putBoolean("acc_activo", false).commit();
    assertFalse(p.datos("conversar", "{}").getBoolean("ok"));
  }

  /** La ventana flotante de Lestard, si está puesta. */
  static ViewGroup burbuja() {
    // The bubble is not an activity, so it is found among every root view registered with
    // WindowManagerGlobal, identified by its "−  Minimizar" control.
    android.view.WindowManagerGlobal g = android.view.WindowManagerGlobal.getInstance();
    for (String n : g.getViewRootNames())
      if (vista(g.getRootView(n), "−  Minimizar") != null) return (ViewGroup) g.getRootView(n);
    return null;
  }

  static void toca(View v, int accion, float x, float y) {
    // downTime, eventTime and metaState are 0; only the action and coordinates matter to the orb's
    // touch handling.
    MotionEvent e = MotionEvent.obtain(0, 0, accion, x, y, 0);
    v.dispatchTouchEvent(e);
    e.recycle();
  }

  @Test public void conSuperposicionLaBurbujaSeMinimizaRestauraArrastraYCierra() throws Exception {
    abre();
    p.datos("conversar", "{}");
    // The page's side-effect log must show exactly one service started with action conversar.
    assertTrue(p.espera(() -> p.efectos("servicio iniciado: #Intent;action=conversar").size() == 1, 3000));
    // la burbuja es una ventana propia que pone WakeService
    assertTrue(p.espera(() -> burbuja() != null, 3000));
    ViewGroup raiz = burbuja();
    View orbe = raiz.getChildAt(0);
    assertTrue(p.espera(() -> vista(raiz, "TE ESCUCHO…") != null, 5000));
    // arrastrar en grande mueve en vertical
    toca(orbe, MotionEvent.ACTION_DOWN, 100, 100);
    toca(orbe, MotionEvent.ACTION_MOVE, 100, 160);
    toca(orbe, MotionEvent.ACTION_UP, 100, 160);
    assertNotEquals(0, ((WindowManager.LayoutParams) raiz.getLayoutParams()).y);
    vista(raiz, "−  Minimizar").performClick();
    // Minimizing shrinks the width to WRAP_CONTENT, and a short tap on the orb restores the wider
    // layout.
    assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, ((WindowManager.LayoutParams) raiz.getLayoutParams()).width);
    // tocar el icono restaura
    toca(orbe, MotionEvent.ACTION_DOWN, 10, 10);
    toca(orbe, MotionEvent.ACTION_UP, 10, 10);
    assertNotEquals(WindowManager.LayoutParams.WRAP_CONTENT, ((WindowManager.LayoutParams) raiz.getLayoutParams()).width);
    // en mini, mantener pulsado cierra
    vista(raiz, "−  Minimizar").performClick();
    toca(orbe, MotionEvent.ACTION_DOWN, 10, 10);
    // On the minimized orb, a 750 ms hold before lifting counts as a long press, and the bubble
    // window must disappear.
    Thread.sleep(750);
    toca(orbe, MotionEvent.ACTION_UP, 10, 10);
    assertTrue(p.espera(() -> burbuja() == null, 3000));
  }
}
