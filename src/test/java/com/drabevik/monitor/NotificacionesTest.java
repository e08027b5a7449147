/*
 * Follows a notification from the listener to the plugin's leer_notificaciones action. A
 * StatusBarNotification is handed straight to DrabevikNotifListener. The stored text is then read
 * back through Pagina, which drives MainActivity the way the page's JavaScript does. The acc_notif
 * switch is turned on between two posts, so the text of the first post must be missing from the
 * result and the text of the second must be present.
 */
package com.drabevik.monitor;

import static org.junit.Assert.*;

import android.app.Notification;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificacionesTest {
  /**
   * Builds the notification exactly as the listener would receive it. Only the package, title and
   * text vary between calls, and the channel and id stay fixed.
   */
  static StatusBarNotification llega(String pkg, String titulo, String texto) {
    Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "x")
        .setContentTitle(titulo).setContentText(texto).build();
    return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, System.currentTimeMillis());
  }

  @Test public void elOyenteGuardaYLeerNotificacionesLasLee() throws Exception {
    Pagina p = Pagina.abrir();
    // Undoes the empty listener list that Pagina.abrir writes. Without this, the read action
    // answers that notification access is missing instead of returning data.
    Settings.Secure.putString(p.actividad.getContentResolver(), "enabled_notification_listeners",
        "com.drabevik.monitor/com.drabevik.monitor.DrabevikNotifListener");
    DrabevikNotifListener oyente = Robolectric.setupService(DrabevikNotifListener.class);
    // The first post arrives with acc_notif off, and the later assertFalse proves that its text
    // never reached the store.
    Store.p(p.actividad).edit().putBoolean("acc_activo", true).putBoolean("acc_notif", false).commit();
    oyente.onNotificationPosted(llega("com.whatsapp", "Ana", "no se guarda"));
    Store.p(p.actividad).edit().putBoolean("acc_notif", true).commit();
    oyente.onNotificationPosted(llega("com.whatsapp", "Ana", "¿Vienes a las ocho?"));
    // The action travels as a JSON string inside the accion option, nested twice, in the same
    // shape that TelefonoTest.accion builds.
    JSONObject r = p.llama("ejecutarAccion", new JSONObject().put("accion",
        new JSONObject().put("tipo", "leer_notificaciones").put("app", "whatsapp").toString()).toString(), 5000);
    JSONObject d = r.getJSONObject("data");
    assertTrue(d.getBoolean("ok"));
    assertTrue(d.getString("datos"), d.getString("datos").contains("Ana — ¿Vienes a las ocho?"));
    assertFalse(d.getString("datos").contains("no se guarda"));
  }
}
