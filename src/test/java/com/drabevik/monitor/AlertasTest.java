/*
 * Robolectric tests for the alert service and its page calls. They cover startAlerts polling the
 * fake monitor and posting alerts on their channels, type preferences and quiet hours, and demo
 * mode with stopAlerts. They also cover the boot receiver, the foreground notification's button,
 * the test alert, home-screen widgets, APK updates and the settings shortcuts. Teardown closes the
 * page, stops the fake monitor and restores the time zone that horaLocal changes.
 */
package com.drabevik.monitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import monitor.MonitorFalso;

@RunWith(RobolectricTestRunner.class)
public class AlertasTest {
  /**
   * Three alerts with ids 3 to 5 and different levels and types; after a full batch lastAlert must
   * equal the highest id, 5.
   */
  static final String AVISOS = "[{\"id\":3,\"nivel\":\"cr\",\"tipo\":\"caida\",\"t\":\"Router caído\",\"d\":\"Sin respuesta\"},"
      + "{\"id\":4,\"nivel\":\"cy\",\"tipo\":\"venta\",\"t\":\"Venta\",\"d\":\"50 CUP\"},"
      + "{\"id\":5,\"nivel\":\"ac\",\"tipo\":\"digest\",\"t\":\"Resumen\",\"d\":\"Todo bien\"}]";
  final MonitorFalso monitor = new MonitorFalso("tk");
  Pagina p;
  /**
   * Saved so teardown can undo horaLocal.
   */
  final TimeZone zona = TimeZone.getDefault();

  @After public void cierra() { if (p != null) p.cierra(); monitor.para(); TimeZone.setDefault(zona); }

  /** Zona horaria en la que ahora son las h (para las horas de silencio). */
  static void horaLocal(int h) {
    // Picks the whole-hour UTC offset that makes the local hour h, kept in −12..+11. For example,
    // with h = 2 at UTC hour 15 the offset is ((−13 % 24) + 36) % 24 − 12 = 11, and 15 + 11 = 26
    // gives 02:00.
    int utc = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
    TimeZone.setDefault(TimeZone.getTimeZone(java.time.ZoneOffset.ofHours(((h - utc) % 24 + 36) % 24 - 12)));
  }

  List<Notification> avisos() {
    List<Notification> l = new ArrayList<>();
    // Skips notifications on the AlertService channels CH_SVC and CH_ASIS, so only alerts are
    // counted.
    for (Notification n : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications())
      if (!n.getChannelId().equals(AlertService.CH_SVC) && !n.getChannelId().equals(AlertService.CH_ASIS)) l.add(n);
    return l;
  }

  String alertas(String prefs, boolean silencio) throws Exception {
    monitor.avisos = AVISOS;
    // The base URL comes from the fake monitor on a free port; prefs is passed as a JSON string
    // and silencio becomes quiet.
    return new JSONObject().put("base", monitor.arranca(0) + "/").put("token", "tk").put("demo", false)
        .put("prefs", prefs).put("quiet", silencio).toString();
  }

  @Test public void startAlertsSondeaYMuestraCadaAvisoEnSuCanal() throws Exception {
    // Quiet is on, but with the local hour set to noon all three alerts must still appear.
    horaLocal(12);
    p = Pagina.abrir();
    p.datos("startAlerts", alertas("{}", true));
    assertTrue(p.espera(() -> avisos().size() == 3, 5000));
    AlertService s = (AlertService) p.servicios.get(AlertService.class.getName());
    assertEquals("DRABEVIK vigila tu red", shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    List<String> canales = new ArrayList<>();
    for (Notification n : avisos()) canales.add(n.getChannelId());
    assertTrue(canales.containsAll(List.of("urgente", "ventas", "resumen")));
    for (Notification n : avisos())
      assertEquals(n.getChannelId().equals("urgente") ? 1 : 0, n.actions == null ? 0 : n.actions.length);
    assertTrue(p.espera(() -> Store.p(p.actividad).getLong("lastAlert", 0) == 5, 5000)); // tras toda la tanda
    // al volver a arrancar pide solo lo nuevo
    p.cierra();
    p.datos("startAlerts", alertas("{}", true));
    assertTrue(p.espera(() -> monitor.peticiones.stream().anyMatch(r -> r.contains("desde=5")), 5000));
    assertEquals(3, avisos().size());
  }

  @Test public void preferenciasYHorasDeSilencio() throws Exception {
    // Sets local time to 02:00 so the quiet-hours rule applies.
    horaLocal(2);
    p = Pagina.abrir();
    p.datos("startAlerts", alertas("{\"caida\":true,\"venta\":false}", true));
    assertTrue(p.espera(() -> Store.p(p.actividad).getLong("lastAlert", 0) == 5, 5000));
    // A fixed 200 ms wait, a condition that never holds, gives late notifications time to appear
    // before counting.
    p.espera(() -> false, 200);
    // de noche solo suena el urgente; la venta no la quiere ver
    assertEquals(1, avisos().size());
    assertEquals("urgente", avisos().get(0).getChannelId());
  }

  @Test public void demoNoArrancaYStopAlertsLoPara() throws Exception {
    p = Pagina.abrir();
    // With demo true, no service start may be recorded.
    p.datos("startAlerts", "{\"base\":\"http://127.0.0.1:9\",\"token\":\"tk\",\"demo\":true}");
    assertTrue(p.efectos("servicio iniciado").isEmpty());
    p.datos("startAlerts", alertas("{}", false));
    assertEquals(1, p.efectos("servicio iniciado: #Intent;component=com.drabevik.monitor/.AlertService").size());
    p.datos("stopAlerts", "{}");
    assertFalse(p.servicios.containsKey(AlertService.class.getName()));
    // Stopping also clears the stored token.
    assertEquals("", Store.p(p.actividad).getString("token", ""));
  }

  @Test public void bootReceiverArrancaSoloConSesion() {
    android.app.Application app = RuntimeEnvironment.getApplication();
    // With no stored session the boot broadcast starts nothing; once demo is false and a token
    // exists, it starts AlertService.
    new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertNull(shadowOf(app).getNextStartedService());
    Store.p(app).edit().putBoolean("demo", false).putString("token", "tk").commit();
    new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertEquals(AlertService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  @Test public void conElBotonLaNotificacionFijaAbreALestard() throws Exception {
    p = Pagina.abrir();
    // Both acc_activo and acc_boton are set so the fixed notification gets the talk button and
    // opens AsistenteActivity.
    Store.p(p.actividad).edit().putBoolean("acc_activo", true).putBoolean("acc_boton", true).commit();
    p.datos("startAlerts", alertas("{}", false));
    Notification n = shadowOf((AlertService) p.servicios.get(AlertService.class.getName())).getLastForegroundNotification();
    assertEquals("Hablar con Lestard", n.actions[0].title.toString());
    Intent i = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(AsistenteActivity.class.getName(), i.getComponent().getClassName());
  }

  @Test public void notifyTestPublicaElAvisoUrgenteDePrueba() throws Exception {
    p = Pagina.abrir();
    p.datos("notifyTest", "{}");
    Notification n = avisos().get(0);
    assertEquals("urgente", n.getChannelId());
    assertEquals("Preguntar a Lestard", n.actions[0].title.toString());
    assertEquals("drabevik://lestard", shadowOf(n.contentIntent).getSavedIntent().getDataString());
  }

  @Test public void setWidgetDataRefrescaLosWidgetsYSuToqueAbreLaApp() throws Exception {
    p = Pagina.abrir();
    // Robolectric da un broadcast explícito a todo receptor con esa acción: aquí, como Android,
    // cada uno llega solo a su proveedor.
    android.app.Application app = RuntimeEnvironment.getApplication();
    // Each broadcast is later delivered by hand to a new instance of the class in its component,
    // so each update reaches only its own provider.
    for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
      if (w.broadcastReceiver instanceof android.appwidget.AppWidgetProvider) app.unregisterReceiver(w.broadcastReceiver);
    AppWidgetManager wm = AppWidgetManager.getInstance(p.actividad);
    int estado = shadowOf(wm).createWidgets(Widgets.StatusWidget.class, R.layout.widget_status, 1)[0];
    int ventas = shadowOf(wm).createWidgets(Widgets.SalesWidget.class, R.layout.widget_sales, 1)[0];
    int lestard = shadowOf(wm).createWidgets(Widgets.LestardWidget.class, R.layout.widget_lestard, 1)[0];
    // setWidgetData takes the widget data as a JSON string under the json key.
    p.datos("setWidgetData", new JSONObject().put("json", "{\"vendido\":1234567,\"ganancia\":900,\"equipos\":\"12/14\","
        + "\"problema\":\"AP Gamarra caído\",\"hora\":\"10:05\",\"semana\":[50,100]}").toString());
    for (Intent i : shadowOf(app).getBroadcastIntents())
      ((android.content.BroadcastReceiver) Class.forName(i.getComponent().getClassName()).getDeclaredConstructor().newInstance()).onReceive(app, i);
    android.view.View v = shadowOf(wm).getViewFor(estado);
    assertEquals("1\u00A0234\u00A0567", ((TextView) v.findViewById(R.id.w_vendido)).getText().toString());
    assertEquals("12/14 equipos", ((TextView) v.findViewById(R.id.w_equipos)).getText().toString());
    // A non-empty problem must be shown in the color 0xFFB91C1C.
    assertEquals(0xFFB91C1C, ((TextView) v.findViewById(R.id.w_problema)).getCurrentTextColor());
    assertEquals("1\u00A0234\u00A0567 CUP hoy", ((TextView) shadowOf(wm).getViewFor(ventas).findViewById(R.id.w_total)).getText().toString());
    String[] destinos = {"inicio", "ventas", "llamada"};
    int[] ids = {estado, ventas, lestard};
    for (int k = 0; k < 3; k++) {
      shadowOf(wm).getViewFor(ids[k]).findViewById(R.id.w_root).performClick();
      Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      assertEquals("drabevik://" + destinos[k], i.getDataString());
      assertEquals(MainActivity.class.getName(), p.actividad.getPackageManager().resolveActivity(i, 0).activityInfo.name);
    }
  }

  @Test public void installApkDescargaCompruebaEInstala() throws Exception {
    Path dir = Files.createTempDirectory("apk");
    // A fixed seed gives the same 70 000 bytes on every run, so the SHA-256 is stable.
    byte[] apk = new byte[70_000];
    new java.util.Random(1).nextBytes(apk);
    Files.write(dir.resolve("DRABEVIK-2.apk"), apk);
    // modelo points at the APK's folder so the fake monitor can serve the file at the URL below.
    monitor.modelo = dir;
    String url = monitor.arranca(0) + "/drabevik-app/DRABEVIK-2.apk";
    StringBuilder sha = new StringBuilder();
    // Lowercase hex of the digest, two characters per byte.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format("%02x", b));
    p = Pagina.abrir();
    assertEquals("1.0", p.datos("currentVersion", "{}").getString("versionName"));
    p.escucha("updateProgress");
    // sin permiso para instalar, primero el ajuste
    assertEquals("permiso", p.datos("installApk", new JSONObject().put("url", url).toString()).getString("estado"));
    assertEquals(1, p.efectos("android.settings.MANAGE_UNKNOWN_APP_SOURCES").size());
    shadowOf(p.actividad.getPackageManager()).setCanRequestPackageInstalls(true);
    // Replacing the first byte of the hash must get the download rejected.
    assertTrue(p.datos("installApk", new JSONObject().put("url", url).put("sha256", "00" + sha.substring(2)).toString()).has("rechazada"));
    // With the right hash the state is instalando; the last progress event must report 100, a
    // FileProvider URI must be handed out once, and the cached APK must have full size.
    assertEquals("instalando", p.datos("installApk", new JSONObject().put("url", url).put("sha256", sha).toString()).getString("estado"));
    List<JSONObject> prog = p.eventos("updateProgress");
    assertEquals(100, prog.get(prog.size() - 1).getInt("pct"));
    assertEquals(1, p.efectos("content://com.drabevik.monitor.fileprovider/").size());
    assertEquals(apk.length, new java.io.File(p.actividad.getCacheDir(), "updates/DRABEVIK.apk").length());
  }

  @Test public void losAtajosAbrenSusAjustes() throws Exception {
    p = Pagina.abrir();
    assertTrue(p.datos("contactosPermiso", "{}").getBoolean("concedido"));
    p.datos("keepAwake", "{\"on\":true}");
    // Gives keepAwake 100 ms to set the window flag.
    p.espera(() -> false, 100);
    assertNotEquals(0, p.actividad.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    String[][] atajos = {{"batteryHelp", "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS"},
        {"abrirAjustesNotificaciones", "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"},
        {"abrirAjustesApp", "android.settings.APPLICATION_DETAILS_SETTINGS"},
        {"abrirAjustesAvisoVoz", "android.settings.CHANNEL_NOTIFICATION_SETTINGS"},
        {"abrirAjustesSuperposicion", "android.settings.action.MANAGE_OVERLAY_PERMISSION"},
        {"elegirAsistente", "android.settings.VOICE_INPUT_SETTINGS"}};
    // Each shortcut must fire exactly one intent with its settings action; the method name is the
    // failure message.
    for (String[] a : atajos) {
      p.datos(a[0], "{}");
      assertEquals(a[0], 1, p.efectos("action=" + a[1]).size());
    }
  }
}
