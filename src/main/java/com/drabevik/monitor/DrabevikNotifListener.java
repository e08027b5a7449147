/*
 * Copies each notification the phone posts into NotifStore: its package, readable app name, title,
 * text and post time. It does this only while the acc_notif setting is on.
 */
package com.drabevik.monitor;

import android.app.Notification;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/** Guarda en NotifStore las notificaciones que llegan al teléfono, si el accesorio lo permite. */
public class DrabevikNotifListener extends NotificationListenerService {
  @Override public void onNotificationPosted(StatusBarNotification sbn) {
    if (!Telefono.on(this, "acc_notif")) return;
    String pkg = sbn.getPackageName(), app = pkg;
    // If the label lookup fails for any reason, app keeps the package name.
    try { PackageManager pm = getPackageManager(); app = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString(); }
    catch (Exception ignorada) {}
    Bundle e = sbn.getNotification().extras;
    CharSequence ti = e.getCharSequence(Notification.EXTRA_TITLE), tx = e.getCharSequence(Notification.EXTRA_BIG_TEXT);
    // Expanded text is preferred and plain text is the fallback; a missing title or text is stored
    // as an empty string.
    if (tx == null) tx = e.getCharSequence(Notification.EXTRA_TEXT);
    NotifStore.add(this, pkg, app, ti == null ? "" : ti.toString(), tx == null ? "" : tx.toString(), sbn.getPostTime());
  }
}
