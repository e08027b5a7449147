package com.drabevik.monitor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

/**
 * La página web de la app bajo Robolectric: arranca MainActivity como Android, llama a
 * DrabevikNative por el manejador «androidBridge» igual que el JavaScript de Capacitor y recoge
 * cada respuesta y cada evento que la página recibiría.
 */
class Pagina {
  final ActivityController<MainActivity> control;
  final MainActivity actividad;
  final WebView web;
  final MessageHandler puente;
  /** Mensajes recibidos por la página, en orden (los de window.Capacitor.fromNative). */
  final List<JSONObject> recibidos = new ArrayList<>();
  /** Lo que hizo el teléfono: actividades y servicios iniciados, avisos, linterna, voz del sistema. */
  final List<String> efectos = new ArrayList<>();
  /** Las actividades que se abrieron, en orden. */
  final List<Intent> actividades = new ArrayList<>();
  /** La última ventana de Lestard que se abrió. */
  ActivityController<AsistenteActivity> ventana;
  /** Servicios de la app que Android tiene en marcha, por clase. */
  final java.util.Map<String, Service> servicios = new java.util.HashMap<>();
  final java.util.Map<String, String> oyentes = new java.util.HashMap<>();
  private final java.util.Set<String> avisos = new java.util.HashSet<>();
  private TextToSpeech voz; private int dichas, arranques;
  private final java.util.Set<View> dibujadas = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
  private boolean linterna;
  private int leidos = Web.scripts.size();
  private int siguiente = 1;

  /** Concede los permisos como quien toca «Permitir» y abre la app. */
  static Pagina abrir() {
    Application app = RuntimeEnvironment.getApplication();
    // un proceso nuevo: nadie tiene el micrófono (Robolectric conserva los estáticos de la app)
    for (int i = 0; i < 20; i++) WakeService.soltar();
    // ni acceso a las notificaciones todavía (androidx guarda la última lista leída)
    android.provider.Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.READ_CONTACTS);
    ShadowSettings.setCanDrawOverlays(true);
    PackageInfo w = new PackageInfo();
    w.packageName = "com.google.android.webview"; w.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(w);
    ShadowTextToSpeech.addLanguageAvailability(new java.util.Locale("es", "ES"));
    // el decodificador MP3 del teléfono, como lo dan las utilidades de Robolectric de media3, pero
    // en muestras PCM enteras (si no, la subida de volumen de ExoPlayer lee fuera del búfer)
    android.media.MediaFormat mp3 = new android.media.MediaFormat();
    mp3.setString(android.media.MediaFormat.KEY_MIME, "audio/mpeg");
    org.robolectric.shadows.ShadowMediaCodecList.addCodec(org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder()
        .setName("anfitrion.mp3").setCapabilities(org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
            .newBuilder().setMediaFormat(mp3).build()).build());
    org.robolectric.shadows.ShadowMediaCodec.addDecoder("anfitrion.mp3",
        new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (entra, sale) -> sale.put(entra.limit(entra.position() + (entra.remaining() & ~3)))));
    // un teléfono con linterna
    CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
    shadowOf(cc).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
    shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", cc);
    return new Pagina(Robolectric.buildActivity(MainActivity.class).setup());
  }

  private Pagina(ActivityController<MainActivity> c) {
    control = c; actividad = c.get(); web = actividad.getBridge().getWebView();
    puente = (MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge");
  }

  /**
   * El micrófono del teléfono: da la muestra k de lo que suena (16 kHz); en tiempo real, cada
   * lectura tarda lo que dura su audio, como un micrófono.
   */
  static void microfono(java.util.function.IntUnaryOperator muestra, boolean tiempoReal) {
    int[] k = {0};
    org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
      @Override public int readInShortArray(short[] a, int off, int n, boolean bloquea) {
        for (int i = 0; i < n; i++) a[off + i] = (short) muestra.applyAsInt(k[0]++);
        if (tiempoReal) try { Thread.sleep(n / 16); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        return n;
      }
    });
  }

  /** Una voz sencilla: tono de 180 Hz con su armónico, muestra k. */
  static int voz(int k) {
    double t = k / 16000.0;
    return (int) (4000 * (Math.sin(2 * Math.PI * 180 * t) + 0.5 * Math.sin(2 * Math.PI * 360 * t)));
  }

  /** Llama a un método del plugin y espera su respuesta; null si no llega en ms. */
  JSONObject llama(String metodo, String opciones, long ms) throws Exception {
    String id = envia(metodo, opciones);
    espera(() -> respuesta(id) != null, ms);
    return respuesta(id);
  }

  /** La respuesta recibida a la llamada id, o null. */
  JSONObject respuesta(String id) {
    for (JSONObject m : recibidos) if (id.equals(m.optString("callbackId")) && !oyentes.containsKey(id)) return m;
    return null;
  }

  /** La página registra un oyente del evento (addListener de Capacitor). */
  void escucha(String evento) throws Exception {
    oyentes.put(envia("addListener", new JSONObject().put("eventName", evento).toString()), evento);
    espera(() -> false, 50);
  }

  String envia(String metodo, String opciones) throws Exception {
    String id = String.valueOf(siguiente++);
    puente.postMessage(new JSONObject().put("callbackId", id).put("pluginId", "DrabevikNative")
        .put("methodName", metodo).put("options", new JSONObject(opciones)).toString());
    return id;
  }

  /** Llama y devuelve los datos de la respuesta (o el error, si la rechazó). */
  JSONObject datos(String metodo, String opciones) throws Exception {
    JSONObject r = llama(metodo, opciones, 10_000);
    if (r == null) throw new AssertionError(metodo + " no respondió");
    return r.optBoolean("success") ? r.optJSONObject("data") : r.getJSONObject("error").put("rechazada", true);
  }

  /** Para los servicios que siguen en marcha, como Android al cerrar la app. */
  void cierra() { for (Service s : servicios.values()) s.onDestroy(); servicios.clear(); }

  /** Efectos anotados que contienen el texto. */
  List<String> efectos(String texto) {
    List<String> l = new ArrayList<>();
    for (String e : efectos) if (e.contains(texto)) l.add(e);
    return l;
  }

  /** Datos de cada evento recibido con ese nombre. */
  List<JSONObject> eventos(String evento) {
    List<JSONObject> l = new ArrayList<>();
    for (JSONObject m : recibidos)
      if (evento.equals(oyentes.get(m.optString("callbackId")))) l.add(m.optJSONObject("data"));
    return l;
  }

  /**
   * Ejecuta el hilo principal, con el reloj de Android al paso del real (nunca adelantado),
   * hasta que se cumple la condición o pasa el tiempo real dado.
   */
  boolean espera(BooleanSupplier hecho, long ms) throws InterruptedException {
    long fin = System.currentTimeMillis() + ms, antes = System.currentTimeMillis();
    ShadowLooper l = shadowOf(Looper.getMainLooper());
    while (System.currentTimeMillis() < fin) {
      recoge();
      boolean algo = android();
      if (hecho.getAsBoolean()) return true;
      // el reloj de Android avanza con el real, como en un teléfono, y corre lo que toque
      long ahora = System.currentTimeMillis();
      if (ahora > antes) { l.idleFor(ahora - antes, java.util.concurrent.TimeUnit.MILLISECONDS); antes = ahora; }
      if (!l.isIdle()) { l.runOneTask(); algo = true; }
      if (!algo) Thread.sleep(5);
    }
    return false;
  }

  /** La parte de Android: arranca y para los servicios pedidos, abre las actividades y anota lo que hizo el teléfono. */
  private boolean android() {
    boolean algo = false;
    Context app = RuntimeEnvironment.getApplication();
    ShadowApplication sa = shadowOf((Application) app);
    try {
      for (Intent i; (i = sa.getNextStartedService()) != null; algo = true) {
        efectos.add("servicio iniciado: " + i.toUri(0));
        String c = i.getComponent().getClassName();
        Service s = servicios.get(c);
        if (s == null) servicios.put(c, s = Robolectric.buildService(Class.forName(c).asSubclass(Service.class), i).create().get());
        s.onStartCommand(i, 0, ++arranques);
      }
      for (Intent i; (i = sa.getNextStoppedService()) != null; algo = true) {
        efectos.add("servicio parado: " + i.getComponent().getShortClassName());
        Service s = servicios.remove(i.getComponent().getClassName());
        if (s != null) s.onDestroy();
      }
      for (java.util.Iterator<Service> it = servicios.values().iterator(); it.hasNext(); ) {
        Service s = it.next();
        if (shadowOf(s).isStoppedBySelf()) { it.remove(); s.onDestroy(); efectos.add("servicio parado: " + s.getClass().getSimpleName()); algo = true; }
      }
      for (Intent i; (i = sa.getNextStartedActivity()) != null; algo = true) {
        efectos.add("actividad: " + i.toUri(0)); actividades.add(i);
        if (i.getComponent() != null && i.getComponent().getClassName().equals(AsistenteActivity.class.getName()))
          ventana = Robolectric.buildActivity(AsistenteActivity.class, i).setup();
      }
    } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
    // la pantalla dibuja las ventanas nuevas (Robolectric no compone cuadros)
    android.view.WindowManagerGlobal g = android.view.WindowManagerGlobal.getInstance();
    for (String n : g.getViewRootNames()) {
      View v = g.getRootView(n);
      if (dibujadas.add(v)) { v.getViewTreeObserver().dispatchOnDraw(); algo = true; }
    }
    for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
      String d = "aviso [" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " · " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
      if (avisos.add(d)) efectos.add(d);
    }
    boolean luz;
    try { luz = shadowOf(app.getSystemService(CameraManager.class)).getTorchMode("0"); }
    catch (RuntimeException nunca) { luz = false; } // aún no se tocó, o no hay esa cámara
    if (luz != linterna) { linterna = luz; efectos.add("linterna " + (luz ? "encendida" : "apagada")); }
    TextToSpeech t = ShadowTextToSpeech.getLastTextToSpeechInstance();
    if (t != voz && t != null) {
      // el servicio de voz del sistema contesta un poco después, como en Android
      voz = t; dichas = 0; TextToSpeech.OnInitListener l = shadowOf(t).getOnInitListener();
      new android.os.Handler(Looper.getMainLooper()).postDelayed(() -> l.onInit(TextToSpeech.SUCCESS), 50);
    }
    if (t != null) for (List<String> l = shadowOf(t).getSpokenTextList(); dichas < l.size(); ) efectos.add("voz del sistema: " + l.get(dichas++));
    return algo;
  }

  private void recoge() {
    String p = "window.Capacitor.fromNative(";
    for (; leidos < Web.scripts.size(); leidos++) {
      String js = Web.scripts.get(leidos);
      if (js.startsWith(p)) try { recibidos.add(new JSONObject(js.substring(p.length(), js.length() - 1))); } catch (Exception e) {}
    }
  }

  /** El WebView guarda cada script que la app le hace ejecutar (robolectric.properties lo instala). */
  @Implements(WebView.class)
  public static class Web extends ShadowWebView {
    static final List<String> scripts = new java.util.concurrent.CopyOnWriteArrayList<>();
    @Implementation @Override protected void evaluateJavascript(String js, android.webkit.ValueCallback<String> cb) {
      scripts.add(js); super.evaluateJavascript(js, cb);
    }
  }
}
