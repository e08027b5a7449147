/*
 * Starts MainActivity under Robolectric and checks that the bridge it builds has the
 * DrabevikNative plugin registered. The shadow WebView is first given a provider package and
 * version, so the activity finds an installed WebView.
 */
package com.drabevik.monitor;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void arrancaConElPluginEnElPuente() {
    android.content.pm.PackageInfo w = new android.content.pm.PackageInfo();
    w.packageName = "com.google.android.webview"; w.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(w);
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertNotNull(a.getBridge().getPlugin("DrabevikNative"));
  }
}
