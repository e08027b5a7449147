package com.drabevik.monitor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import monitor.MonitorFalso;

/**
 * Arranca la app bajo Robolectric y le pasa las llamadas de la página de un archivo (una línea
 * JSON cada una: {"method", "options", "despues"?}); imprime respuestas, eventos y lo que hizo el
 * teléfono. Sin -Dbase levanta el monitor falso de stubs/ en un puerto libre; el correo va a
 * un servidor local. "$BASE" y "$TOKEN" del archivo se cambian por los de la sesión, y
 * "$SOLICITUD" por la del último evento «capturar». Ver el README.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {
  @Test public void arranca() throws Exception {
    String token = System.getProperty("token", "prueba"), base = System.getProperty("base");
    MonitorFalso monitor = null;
    if (base == null) {
      monitor = new MonitorFalso(token);
      if (System.getProperty("avisos") != null) monitor.avisos = Files.readString(Path.of(System.getProperty("avisos")));
      if (System.getProperty("guion") != null) monitor.guion.addAll(Files.readAllLines(Path.of(System.getProperty("guion"))));
      if (System.getProperty("modelo") != null) monitor.modelo = Path.of(System.getProperty("modelo"));
      monitor.sinFlujo = Boolean.getBoolean("sinFlujo");
      base = monitor.arranca(0);
      System.out.println("monitor falso en " + base);
    }
    // el correo va a un servidor local (GreenMail), nunca a Gmail; -Dcorreo=usuario:clave crea esa cuenta
    Buzon buzon = new Buzon();
    String[] cuenta = System.getProperty("correo", "lestard@drabevik.cu:abcdefghijklmnop").split(":", 2);
    buzon.servidor.setUser(cuenta[0], cuenta[0], cuenta[1]);
    System.out.println("servidor de correo: " + System.getProperty("drabevik.correo") + " con la cuenta " + cuenta[0]);
    microfono(System.getProperty("micro") != null ? Files.readAllBytes(Path.of(System.getProperty("micro"))) : new byte[0]);
    Pagina p = Pagina.abrir();
    int vistos = 0, efectos = 0, pedidos = 0;
    for (String linea : Files.readAllLines(Path.of(System.getProperty("llamadas")))) {
      if (linea.isBlank()) continue;
      String solicitud = ""; // la del último «capturar» que recibió la página
      for (JSONObject d : p.eventos("conversacion")) if ("capturar".equals(d.optString("tipo"))) solicitud = d.optString("solicitud");
      JSONObject l = new JSONObject(linea.replace("$BASE", base).replace("$TOKEN", token).replace("$SOLICITUD", solicitud));
      String metodo = l.getString("method"), opciones = l.has("options") ? l.getJSONObject("options").toString() : "{}";
      System.out.println("→ " + metodo + " " + opciones);
      if (metodo.equals("addListener")) p.escucha(new JSONObject(opciones).getString("eventName"));
      else {
        String id = p.envia(metodo, opciones);
        p.espera(() -> p.respuesta(id) != null, Long.getLong("espera", 10_000));
        p.espera(() -> false, l.optLong("despues", 500));
      }
      for (List<JSONObject> r = p.recibidos; vistos < r.size(); vistos++) {
        JSONObject m = r.get(vistos);
        String ev = p.oyentes.get(m.optString("callbackId"));
        Object datos = m.optBoolean("success") ? m.opt("data") : m.opt("error");
        System.out.println(ev != null ? "  evento " + ev + " " + datos : "  ← #" + m.optString("callbackId") + " " + m.optString("methodName") + (m.optBoolean("success") ? " " : " ERROR ") + datos);
      }
      for (; efectos < p.efectos.size(); efectos++) System.out.println("  · " + p.efectos.get(efectos));
      for (; monitor != null && pedidos < monitor.peticiones.size(); pedidos++) // lo que recibió el monitor falso
        System.out.println("  ⇢ " + monitor.peticiones.get(pedidos).substring(0, Math.min(400, monitor.peticiones.get(pedidos).length())));
    }
  }

  /** El micrófono da el PCM del WAV (16 kHz mono, 16 bits), si lo hay, y luego silencio, en tiempo real. */
  static void microfono(byte[] wav) {
    Pagina.microfono(k -> 45 + 2 * k < wav.length ? (short) ((wav[44 + 2 * k] & 0xff) | (wav[45 + 2 * k] << 8)) : 0, true);
  }
}
