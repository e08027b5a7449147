/*
 * Robolectric tests for the accessory settings and voice listening. They cover saving the config
 * through the page bridge, downloading the voice model from the fake monitor, and starting and
 * stopping WakeService. They also cover the rules for model zips, the wake phrase, the listening
 * pause and the start-up log. Most tests first call sesion, which points the app at the fake
 * monitor serving a temporary model folder. Teardown closes the page, stops the monitor and waits
 * for any model download to end.
 */
package com.drabevik.monitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import monitor.MonitorFalso;

@RunWith(RobolectricTestRunner.class)
public class AccesorioTest {
  final MonitorFalso monitor = new MonitorFalso("tk");
  Pagina p;

  @After public void cierra() throws Exception {
    if (p != null) p.cierra();
    monitor.para();
    // Waits at most 200 × 25 ms = 5 s for the download flag to clear before the next test starts.
    for (int i = 0; i < 200 && ModeloVoz.bajando; i++) Thread.sleep(25); // la descarga es estática
  }

  /** La app con sesión real y el monitor falso sirviendo un modelo (sin el modelo de verdad, que aquí no se puede tener). */
  void sesion(boolean completo) throws Exception {
    Path m = Files.createTempDirectory("modelo");
    Files.createDirectories(m.resolve("am"));
    Files.createDirectories(m.resolve("conf"));
    // With completo false, am/final.mdl is missing, which the incomplete-model test needs to get
    // its rejection.
    if (completo) Files.writeString(m.resolve("am/final.mdl"), "modelo de prueba");
    Files.writeString(m.resolve("conf/mfcc.conf"), "--sample-frequency=16000");
    monitor.modelo = m;
    // Port 0 lets the fake monitor take a free port; its base URL and the token tk go into
    // startAlerts so the app has a real session.
    String base = monitor.arranca(0);
    p = Pagina.abrir();
    p.datos("startAlerts", new JSONObject().put("base", base).put("token", "tk").put("demo", false).put("quiet", false).toString());
  }

  @Test public void accesorioConfigGuardaBajaElModeloYArrancaLaEscucha() throws Exception {
    sesion(true);
    // A stored notification is added first so the test can check that turning notifications off
    // empties the store.
    NotifStore.add(p.actividad, "com.whatsapp", "WhatsApp", "Ana", "hola", System.currentTimeMillis());
    p.datos("accesorioConfig", "{\"activo\":true,\"voz\":true,\"alarma\":true,\"apps\":false,\"llamadas\":true,"
        + "\"notificaciones\":false,\"boton\":true,\"correo\":true}");
    SharedPreferences s = Store.p(p.actividad);
    String[] claves = {"acc_activo", "acc_voz", "acc_alarma", "acc_apps", "acc_llamadas", "acc_notif", "acc_boton", "acc_correo"};
    boolean[] valores = {true, true, true, false, true, false, true, true};
    // The default passed is the opposite of each expected value, so a missing key fails instead of
    // passing by chance.
    for (int i = 0; i < claves.length; i++) assertEquals(claves[i], valores[i], s.getBoolean(claves[i], !valores[i]));
    assertEquals("[]", NotifStore.load(p.actividad).toString()); // notificaciones apagadas: se borran
    // Exactly two AlertService start effects must have been recorded after startAlerts and the
    // config save.
    assertEquals(2, p.efectos("servicio iniciado: #Intent;component=com.drabevik.monitor/.AlertService").size());
    // el modelo llega sin su carpeta de arriba y queda marcado como listo
    assertTrue(p.espera(() -> !p.efectos("WakeService;end").isEmpty(), 10_000));
    File dir = ModeloVoz.dir(p.actividad);
    assertTrue(new File(dir, "am/final.mdl").isFile() && new File(dir, "conf/mfcc.conf").isFile() && new File(dir, ".ok").isFile());
    assertTrue(p.efectos("aviso [voz_activa_v2] Lestard te escucha").size() == 1);
    // Vosk no puede cargar un modelo falso (ni ninguno en Arm): lo anota y la escucha se detiene
    assertTrue(p.espera(() -> !p.efectos("servicio parado: WakeService").isEmpty(), 20_000));
    JSONObject e = p.datos("accesorioEstado", "{}");
    assertTrue(e.getBoolean("vozModelo"));
    // With the download over, the state must show 100 percent, no download running and the
    // listener stopped.
    assertEquals(100, e.getInt("vozPct"));
    assertFalse(e.getBoolean("vozBajando"));
    assertEquals("detenida", e.getString("vozEstado"));
    assertFalse(e.getBoolean("vozEscuchando"));
    // vozLog is a JSON array kept as a string; its first entry must hold the load failure, and the
    // whole log is the failure message.
    assertTrue(e.getString("vozLog"), new JSONArray(e.getString("vozLog")).getString(0).contains("No cargó el modelo"));
    assertTrue(e.getBoolean("vozNotificacion") && e.getBoolean("superposicion") && e.getBoolean("micro") && e.getBoolean("contactosPermiso"));
    assertFalse(e.getBoolean("notifAcceso"));
    // con la voz apagada se para la escucha
    p.datos("accesorioConfig", "{\"activo\":true,\"voz\":false}");
    // The stop may be recorded in either component form, so both spellings are counted together
    // and must total two.
    assertEquals(2, p.efectos("servicio parado: .WakeService").size() + p.efectos("servicio parado: WakeService").size());
  }

  @Test public void unModeloIncompletoSeRechazaYVozReintentarVuelveAProbar() throws Exception {
    // Serving a model without am/final.mdl makes the download end with an error instead of a ready
    // model.
    sesion(false);
    p.datos("accesorioConfig", "{\"activo\":true,\"voz\":true}");
    assertTrue(p.espera(() -> !ModeloVoz.bajando && !ModeloVoz.error.isEmpty(), 10_000));
    assertEquals("El modelo descargado está incompleto", p.datos("accesorioEstado", "{}").getString("vozError"));
    assertFalse(ModeloVoz.listo(p.actividad));
    // Writing the missing file into the served folder lets vozReintentar fetch a complete model
    // this time.
    Files.writeString(monitor.modelo.resolve("am/final.mdl"), "ya está");
    p.datos("vozReintentar", "{}");
    assertTrue(p.espera(() -> ModeloVoz.listo(p.actividad), 10_000));
    assertTrue(p.espera(() -> !p.efectos("WakeService;end").isEmpty(), 5000));
  }

  @Test public void alVolverALaAppArrancaLaEscuchaSiEstaEncendida() throws Exception {
    p = Pagina.abrir();
    android.app.Application app = RuntimeEnvironment.getApplication();
    assertNull(shadowOf(app).getNextStartedService());
    Store.p(app).edit().putBoolean("acc_activo", true).putBoolean("acc_voz", true).commit();
    // Builds a ready model folder by hand: am/final.mdl plus the .ok marker.
    new File(ModeloVoz.dir(app), "am").mkdirs();
    Files.writeString(new File(ModeloVoz.dir(app), "am/final.mdl").toPath(), "x");
    new File(ModeloVoz.dir(app), ".ok").createNewFile();
    // Pausing and resuming the activity must start WakeService once voice is on and the model is
    // ready.
    p.control.pause().resume();
    assertEquals(WakeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  /** Sirve un zip hecho a mano como el modelo. */
  static String sirve(String... entradas) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(b)) {
      // Entries ending in / are directories with no data; every other entry gets its own name as
      // its content.
      for (String e : entradas) { z.putNextEntry(new ZipEntry(e)); if (!e.endsWith("/")) z.write(e.getBytes()); z.closeEntry(); }
    }
    // The server listens on loopback only, on a free port, and answers every request with the
    // whole zip and status 200.
    HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    h.createContext("/", x -> { x.sendResponseHeaders(200, b.size()); x.getResponseBody().write(b.toByteArray()); x.close(); });
    h.start();
    return "http://127.0.0.1:" + h.getAddress().getPort();
  }

  @Test public void reglasDelZipDelModeloDeLaFraseYDelRegistro() throws Exception {
    android.app.Application app = RuntimeEnvironment.getApplication();
    // The entries cover a top folder, a path that climbs out with .., a file with no folder, and a
    // path with .. in the middle. The asserts below check where each of them ends up.
    Store.p(app).edit().putString("base", sirve("modelo/", "modelo/am/final.mdl", "modelo/../fuera", "raiz.txt", "x/y/../z")).commit();
    ModeloVoz.descargar(app);
    for (int i = 0; i < 200 && ModeloVoz.bajando; i++) Thread.sleep(25);
    File dir = ModeloVoz.dir(app);
    assertTrue(ModeloVoz.listo(app));
    assertTrue(new File(dir, "raiz.txt").isFile()); // sin barra se queda como está
    assertFalse(new File(dir, "fuera").exists() || new File(app.getFilesDir(), "fuera").exists());
    assertFalse(new File(dir, "y").exists() || new File(dir, "z").exists());
    // Wake phrase rules, as the asserts show. A split spelling is accepted with 0.55 and 0.18, but
    // the phrase is refused with 0.54 and 1 or with 0.9 and 3.21. Text containing [unk], only the
    // first word, another greeting or the name broken into too many words is rejected.
    assertTrue(WakeFrase.acepta("oye les tard", 0.55, 0.18));
    assertTrue(WakeFrase.textoValido("Hey Lester"));
    assertFalse(WakeFrase.acepta("oye lestard", 0.54, 1));
    assertFalse(WakeFrase.acepta("oye lestard", 0.9, 3.21));
    assertFalse(WakeFrase.textoValido("oye lestard [unk]"));
    assertFalse(WakeFrase.textoValido("oye"));
    assertFalse(WakeFrase.textoValido("hola lestard"));
    assertFalse(WakeFrase.textoValido("oye les ta rd"));
    // estado: sin el bucle vivo manda «detenida», aunque haya dueños o pausa
    WakeService.tomar();
    assertEquals("detenida", WakeService.estado());
    assertTrue(WakeService.pausaHasta > System.currentTimeMillis());
    WakeService.tomar(); WakeService.soltar();
    // reanudarAhora only clears the pause once no owner is left, and one is still held here.
    WakeService.reanudarAhora(); // aún queda un dueño: la pausa sigue
    assertTrue(WakeService.pausaHasta > 0);
    // The second soltar goes past the two tomar calls, and the pause still ends at 0.
    WakeService.soltar(); WakeService.soltar();
    assertEquals(0, WakeService.pausaHasta);
    WakeService.pausar(60_000); WakeService.reanudarAhora();
    assertEquals(0, WakeService.pausaHasta);
    assertTrue(WakeService.microLibre());
    // A stage logged before comenzar is not recorded, so the log stays empty.
    RegistroInicio.etapa(app, "antes de empezar");
    assertEquals("[]", Store.p(app).getString("voz_log", "[]"));
    RegistroInicio.comenzar(app);
    // Thirteen stages are logged but only 12 are kept, with the newest (etapa 12) first.
    for (int i = 0; i < 13; i++) RegistroInicio.etapa(app, "etapa " + i);
    JSONArray log = new JSONArray(Store.p(app).getString("voz_log", "[]"));
    assertEquals(12, log.length());
    assertTrue(log.getString(0).contains("etapa 12 · "));
  }
}
