package com.drabevik.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Relanza la vigilancia de fondo al encender el móvil, si hay sesión iniciada y no es la demo. */
public class BootReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context ctx, Intent intent) {
    // Same conditions as the polling loop: "demo" defaults to true, and there must be a token.
    if (Store.p(ctx).getBoolean("demo", true) || Store.p(ctx).getString("token", "").isEmpty()) return;
    Intent svc = new Intent(ctx, AlertService.class);
    try {
      // From API 26 a background start must use startForegroundService. AlertService then calls
      // startForeground in onStartCommand.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(svc);
      else ctx.startService(svc);
    } catch (Exception e) { /* si el sistema no deja iniciarlo, se ignora */ }
  }
}
