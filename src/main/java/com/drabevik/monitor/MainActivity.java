/*
 * Capacitor host activity that registers the native plugin and restarts the wake service on every
 * resume.
 */
package com.drabevik.monitor;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate builds the bridge.
    registerPlugin(DrabevikNativePlugin.class);
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
    WakeService.arrancar(this);
  }
}
