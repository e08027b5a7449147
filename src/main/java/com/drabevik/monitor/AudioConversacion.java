/*
 * Shared, counted audio route for voice conversations. The first tomar saves the current mode and
 * speakerphone state, then switches to communication mode. It turns on the built-in speaker only
 * when no headset, USB or Bluetooth output is connected. The matching last soltar puts the saved
 * state back. Both methods synchronize on the class, so each tomar must be paired with exactly one
 * soltar.
 */
package com.drabevik.monitor;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

/**
 * Ruta de audio para la conversación: modo de comunicación y, si no hay salida externa, el
 * altavoz. Cuenta los usuarios y restaura la ruta anterior al soltar el último.
 */
final class AudioConversacion {
  private static int usuarios;
  private static int modoAnterior;
  private static boolean altavozAnterior;

  static synchronized void tomar(Context ctx) {
    // Only the first holder, taking the counter from 0 to 1, changes the route; for example, a
    // second tomar just leaves usuarios at 2.
    if (usuarios++ > 0) return;
    AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    // Saved before any change so that soltar can restore it.
    modoAnterior = audio.getMode();
    altavozAnterior = audio.isSpeakerphoneOn();
    try {
      audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
      // Bluetooth (también LE), cable o USB se respetan. Si no hay ninguno, se usa el altavoz
      // interno.
      boolean salidaExterna = false;
      for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
        int tipo = device.getType();
        // Accumulated with OR across every output device, so one matching device is enough.
        salidaExterna |= tipo == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
          || tipo == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
          || tipo == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
          || tipo == AudioDeviceInfo.TYPE_WIRED_HEADSET
          || tipo == AudioDeviceInfo.TYPE_USB_HEADSET
          || tipo == AudioDeviceInfo.TYPE_BLE_HEADSET;
      }
      if (!salidaExterna) {
        // From Android 12 the speaker is chosen with setCommunicationDevice; older versions use
        // the speakerphone flag instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
            if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
              audio.setCommunicationDevice(device);
              break;
            }
          }
        } else {
          audio.setSpeakerphoneOn(true);
        }
      }
    } catch (RuntimeException error) {
      // The counter stays incremented after a failure, so the paired soltar still runs the
      // restore.
      Log.w("LestardAudio", "No se pudo ajustar la ruta de comunicación", error);
    }
  }

  static synchronized void soltar(Context ctx) {
    // An unmatched soltar is ignored, which keeps the counter from going negative.
    if (usuarios <= 0) return;
    if (--usuarios > 0) return;
    AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    try {
      // On Android 12+ clearing the communication device undoes the change, and altavozAnterior
      // goes unused.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio.clearCommunicationDevice();
      else audio.setSpeakerphoneOn(altavozAnterior);
      audio.setMode(modoAnterior);
    } catch (RuntimeException error) {
      Log.w("LestardAudio", "No se pudo restaurar la ruta", error);
    }
  }

  /**
   * Playback attributes that match the communication mode set in tomar.
   */
  static AudioAttributes atributos() {
    return new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
      .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
      .build();
  }
}
