/*
 * Robolectric tests of three system assistant hooks. The first is the voice interaction session
 * made by LestardInteractionService.Sesiones. The second is the accesorioEstado bridge call, which
 * reports whether the app is the default assistant. The third is the Reconocedor recognition
 * service, which forwards listening to a recognizer installed on the phone. Robolectric lacks the
 * system voice manager and the recognition listener binder, so java.lang.reflect.Proxy objects
 * take their place and record the method names called on them.
 */
package com.drabevik.monitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.AttributionSource;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.provider.Settings;
import android.service.voice.VoiceInteractionSession;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AsistenteSistemaTest {
  @Test public void mostrarLaSesionAbreALestard() throws Exception {
    Pagina p = Pagina.abrir();
    // setupService runs the service through its creation lifecycle, and onNewSession returns the
    // session whose onShow is checked below.
    VoiceInteractionSession s = Robolectric.setupService(LestardInteractionService.Sesiones.class).onNewSession(new Bundle());
    // el gestor de voz del sistema, que Robolectric no tiene, como lo da Android al crear la sesión
    List<String> pedido = new ArrayList<>();
    Class<?> gestor = Class.forName("com.android.internal.app.IVoiceInteractionManagerService");
    // The proxy answers each boolean method with true and any other method with null. Because it
    // records every method name, the assertion can prove that showing the session made exactly one
    // call, hideSessionFromSession.
    ReflectionHelpers.setField(s, "mSystemService", Proxy.newProxyInstance(gestor.getClassLoader(), new Class<?>[]{gestor},
        (o, m, a) -> { pedido.add(m.getName()); return m.getReturnType() == boolean.class ? Boolean.TRUE : null; }));
    // The session also gets a token, a new Binder, to pass along when it talks to the system
    // service.
    ReflectionHelpers.setField(s, "mToken", new Binder());
    // Showing the session should close it at once and hand the conversation to WakeService. The
    // application shadow records that hand-off as a started service with action ACT_CONVERSAR.
    s.onShow(new Bundle(), 0);
    assertEquals(List.of("hideSessionFromSession"), pedido);
    Intent i = shadowOf(p.actividad.getApplication()).getNextStartedService();
    assertEquals(WakeService.class.getName(), i.getComponent().getClassName());
    assertEquals(WakeService.ACT_CONVERSAR, i.getAction());
  }

  @Test public void accesorioEstadoDiceSiEsElAsistentePredeterminado() throws Exception {
    Pagina p = Pagina.abrir();
    // Until the secure setting voice_interaction_service holds this package's flattened component
    // name, asistentePredeterminado is false. Writing exactly that name flips it to true.
    assertFalse(p.llama("accesorioEstado", "{}", 3000).getJSONObject("data").getBoolean("asistentePredeterminado"));
    Settings.Secure.putString(p.actividad.getContentResolver(), "voice_interaction_service",
        "com.drabevik.monitor/com.drabevik.monitor.LestardInteractionService");
    assertTrue(p.llama("accesorioEstado", "{}", 3000).getJSONObject("data").getBoolean("asistentePredeterminado"));
  }

  @Test public void elReconocedorDelAsistentePasaLaEscuchaAlDelTelefono() throws Exception {
    android.app.Application app = RuntimeEnvironment.getApplication();
    ComponentName google = new ComponentName("com.google.android.tts", "com.google.Reconocedor");
    // Registers a service in another package and gives it an intent filter for
    // RecognitionService.SERVICE_INTERFACE, so a lookup by that interface finds a recognizer on
    // the phone.
    shadowOf(app.getPackageManager()).addServiceIfNotPresent(google);
    shadowOf(app.getPackageManager()).addIntentFilterForService(google, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    LestardInteractionService.Reconocedor r = Robolectric.setupService(LestardInteractionService.Reconocedor.class);
    // quien escucha del otro lado (el cliente que pidió el dictado)
    List<String> oido = new ArrayList<>();
    Class<?> oyente = Class.forName("android.speech.IRecognitionListener");
    // Keeps only the first string of each onResults bundle; every other listener method returns
    // null.
    Object cliente = Proxy.newProxyInstance(oyente.getClassLoader(), new Class<?>[]{oyente}, (o, m, a) -> {
      if (m.getName().equals("onResults")) oido.add(((Bundle) a[0]).getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).get(0));
      return null;
    });
    // RecognitionService.Callback is built by reflection around the proxy client, with an
    // AttributionSource for uid 1.
    RecognitionService.Callback cb = ReflectionHelpers.callConstructor(RecognitionService.Callback.class,
        ReflectionHelpers.ClassParameter.from(RecognitionService.class, r), ReflectionHelpers.ClassParameter.from(oyente, cliente),
        ReflectionHelpers.ClassParameter.from(AttributionSource.class, new AttributionSource.Builder(1).build()));
    ReflectionHelpers.callInstanceMethod(r, "onStartListening", ReflectionHelpers.ClassParameter.from(Intent.class, new Intent()),
        ReflectionHelpers.ClassParameter.from(RecognitionService.Callback.class, cb));
    Bundle b = new Bundle();
    b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("hola lestard")));
    // Results are injected into the latest SpeechRecognizer Robolectric has seen, the one opened
    // when the Reconocedor started listening. The client proxy must then receive the same text
    // unchanged.
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(b);
    assertEquals(List.of("hola lestard"), oido);
    r.onDestroy();
  }
}
