package com.drabevik.monitor;

import android.content.Intent;
import android.os.Bundle;
import android.service.voice.VoiceInteractionService;
import android.service.voice.VoiceInteractionSession;
import android.service.voice.VoiceInteractionSessionService;
import android.speech.RecognitionService;

/** Lestard como asistente del sistema: al invocarlo se abre como con «Oye Lestard». */
public class LestardInteractionService extends VoiceInteractionService {

  /** Sesión que Android crea al invocar el asistente. */
  public static class Sesiones extends VoiceInteractionSessionService {
    @Override public VoiceInteractionSession onNewSession(Bundle args) {
      return new VoiceInteractionSession(this) {
        @Override public void onShow(Bundle a, int flags) {
          super.onShow(a, flags);
          WakeService.conversar(getContext());
        }
      };
    }
  }

  /** Android exige un reconocedor en la configuración; Lestard reconoce con el suyo. */
  public static class Reconocedor extends RecognitionService {
    @Override protected void onStartListening(Intent intent, Callback cb) {
      try { cb.error(android.speech.SpeechRecognizer.ERROR_CLIENT); } catch (Exception ignorada) {}
    }
    @Override protected void onCancel(Callback cb) {}
    @Override protected void onStopListening(Callback cb) {}
  }
}
