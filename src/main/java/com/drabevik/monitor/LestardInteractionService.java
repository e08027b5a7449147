/*
 * Registers the app as the system assistant. Each assistant invocation opens a session that starts
 * a conversation through WakeService and then hides at once. The nested recognition service has no
 * recognizer of its own. Each listen request is forwarded to a recognition service from another
 * package, and that recognizer's callbacks are relayed back to the caller.
 */
package com.drabevik.monitor;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.RemoteException;
import android.service.voice.VoiceInteractionService;
import android.service.voice.VoiceInteractionSession;
import android.service.voice.VoiceInteractionSessionService;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

/** Lestard como asistente del sistema: al invocarlo se abre como con «Oye Lestard». */
public class LestardInteractionService extends VoiceInteractionService {

  /** Sesión que Android crea al invocar el asistente. */
  public static class Sesiones extends VoiceInteractionSessionService {
    @Override public VoiceInteractionSession onNewSession(Bundle args) {
      return new VoiceInteractionSession(this) {
        @Override public void onShow(Bundle a, int flags) {
          super.onShow(a, flags);
          // The conversation is started before hiding, so the session only acts as a trigger and
          // never shows anything itself.
          WakeService.conversar(getContext());
          hide(); // Lestard se abre en su ventana o su burbuja
        }
      };
    }
  }

  /**
   * Android exige un reconocedor en la configuración y, al elegir a Lestard, lo pone como el del
   * sistema: cada escucha pasa al otro reconocedor del teléfono, para que el dictado siga.
   */
  public static class Reconocedor extends RecognitionService {
    private SpeechRecognizer otro;
    @Override protected void onStartListening(Intent intent, Callback cb) {
      ComponentName c = null;
      // Takes the first service answering the recognition interface whose package differs from
      // this app, so a request never loops back into this same service; which one wins depends on
      // the order the package manager returns.
      for (ResolveInfo r : getPackageManager().queryIntentServices(new Intent(SERVICE_INTERFACE), 0))
        if (!r.serviceInfo.packageName.equals(getPackageName())) { c = new ComponentName(r.serviceInfo.packageName, r.serviceInfo.name); break; }
      // With no other recognizer installed, the caller gets ERROR_CLIENT and no recognizer is
      // created.
      if (c == null) { try { cb.error(SpeechRecognizer.ERROR_CLIENT); } catch (RemoteException ignorada) {} return; }
      // A recognizer left by an earlier request is destroyed before the new one replaces it, so
      // the service holds at most one.
      if (otro != null) otro.destroy();
      otro = SpeechRecognizer.createSpeechRecognizer(this, c);
      otro.setRecognitionListener(new RecognitionListener() {
        // Each callback is passed straight through; a RemoteException means the caller's side is
        // gone, and it is dropped.
        @Override public void onReadyForSpeech(Bundle b) { try { cb.readyForSpeech(b); } catch (RemoteException ignorada) {} }
        @Override public void onBeginningOfSpeech() { try { cb.beginningOfSpeech(); } catch (RemoteException ignorada) {} }
        @Override public void onRmsChanged(float db) { try { cb.rmsChanged(db); } catch (RemoteException ignorada) {} }
        @Override public void onBufferReceived(byte[] b) { try { cb.bufferReceived(b); } catch (RemoteException ignorada) {} }
        @Override public void onEndOfSpeech() { try { cb.endOfSpeech(); } catch (RemoteException ignorada) {} }
        @Override public void onError(int e) { try { cb.error(e); } catch (RemoteException ignorada) {} }
        @Override public void onResults(Bundle b) { try { cb.results(b); } catch (RemoteException ignorada) {} }
        @Override public void onPartialResults(Bundle b) { try { cb.partialResults(b); } catch (RemoteException ignorada) {} }
        // Events are the one callback not forwarded.
        @Override public void onEvent(int tipo, Bundle b) {}
      });
      otro.startListening(intent);
    }
    /**
     * Cancel and stop do nothing until a listen request has created the forwarding recognizer.
     */
    @Override protected void onCancel(Callback cb) { if (otro != null) otro.cancel(); }
    @Override protected void onStopListening(Callback cb) { if (otro != null) otro.stopListening(); }
    @Override public void onDestroy() { if (otro != null) otro.destroy(); super.onDestroy(); }
  }
}
