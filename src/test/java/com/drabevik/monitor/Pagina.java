package com.drabevik.monitor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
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
  private final java.util.Map<String, String> oyentes = new java.util.HashMap<>();
  private String ultimo;
  private int siguiente = 1;

  /** Concede los permisos como quien toca «Permitir» y abre la app. */
  static Pagina abrir() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.READ_CONTACTS);
    ShadowSettings.setCanDrawOverlays(true);
    PackageInfo w = new PackageInfo();
    w.packageName = "com.google.android.webview"; w.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(w);
    return new Pagina(Robolectric.buildActivity(MainActivity.class).setup());
  }

  private Pagina(ActivityController<MainActivity> c) {
    control = c; actividad = c.get(); web = actividad.getBridge().getWebView();
    puente = (MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge");
  }

  /** Llama a un método del plugin y espera su respuesta; null si no llega en ms. */
  JSONObject llama(String metodo, String opciones, long ms) throws Exception {
    String id = envia(metodo, opciones);
    JSONObject[] r = {null};
    espera(m -> { if (id.equals(m.optString("callbackId"))) r[0] = m; return r[0] != null; }, ms);
    return r[0];
  }

  /** La página registra un oyente del evento (addListener de Capacitor). */
  void escucha(String evento) throws Exception {
    oyentes.put(envia("addListener", new JSONObject().put("eventName", evento).toString()), evento);
    espera(m -> false, 50);
  }

  String envia(String metodo, String opciones) throws Exception {
    String id = String.valueOf(siguiente++);
    puente.postMessage(new JSONObject().put("callbackId", id).put("pluginId", "DrabevikNative")
        .put("methodName", metodo).put("options", new JSONObject(opciones)).toString());
    return id;
  }

  /** Datos de cada evento recibido con ese nombre. */
  List<JSONObject> eventos(String evento) {
    List<JSONObject> l = new ArrayList<>();
    for (JSONObject m : recibidos)
      if (evento.equals(oyentes.get(m.optString("callbackId")))) l.add(m.optJSONObject("data"));
    return l;
  }

  /**
   * Ejecuta el hilo principal (y el reloj de Android cuando no queda nada que hacer) hasta que
   * un mensaje recibido cumple la condición o pasa el tiempo real dado.
   */
  boolean espera(Predicate<JSONObject> hecho, long ms) throws InterruptedException {
    long fin = System.currentTimeMillis() + ms;
    int quieto = 0;
    ShadowLooper l = shadowOf(Looper.getMainLooper());
    for (int visto = 0; System.currentTimeMillis() < fin; ) {
      while (visto < recibidos.size()) if (hecho.test(recibidos.get(visto++))) return true;
      if (!l.isIdle()) { l.runOneTask(); recoge(); quieto = 0; continue; }
      Thread.sleep(5);
      if (++quieto > 20 && l.getNextScheduledTaskTime().toMillis() > 0) { l.runToNextTask(); recoge(); quieto = 0; }
    }
    return false;
  }

  private void recoge() {
    String js = shadowOf(web).getLastEvaluatedJavascript();
    if (js == null || js == ultimo) return;
    ultimo = js;
    String p = "window.Capacitor.fromNative(";
    if (js.startsWith(p)) try { recibidos.add(new JSONObject(js.substring(p.length(), js.length() - 1))); } catch (Exception e) {}
  }
}
