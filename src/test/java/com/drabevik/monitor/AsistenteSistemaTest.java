package com.drabevik.monitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.service.voice.VoiceInteractionSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsistenteSistemaTest {
  @Test public void mostrarLaSesionAbreALestard() throws Exception {
    Pagina p = Pagina.abrir();
    VoiceInteractionSession s = Robolectric.setupService(LestardInteractionService.Sesiones.class).onNewSession(new Bundle());
    s.onShow(new Bundle(), 0);
    Intent i = shadowOf(p.actividad.getApplication()).getNextStartedService();
    assertEquals(WakeService.class.getName(), i.getComponent().getClassName());
    assertEquals(WakeService.ACT_CONVERSAR, i.getAction());
  }

  @Test public void accesorioEstadoDiceSiEsElAsistentePredeterminado() throws Exception {
    Pagina p = Pagina.abrir();
    assertFalse(p.llama("accesorioEstado", "{}", 3000).getJSONObject("data").getBoolean("asistentePredeterminado"));
    Settings.Secure.putString(p.actividad.getContentResolver(), "voice_interaction_service",
        "com.drabevik.monitor/com.drabevik.monitor.LestardInteractionService");
    assertTrue(p.llama("accesorioEstado", "{}", 3000).getJSONObject("data").getBoolean("asistentePredeterminado"));
  }
}
