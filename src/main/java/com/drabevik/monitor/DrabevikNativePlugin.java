/*
 * Bridges the web layer to native Android features through Capacitor plugin methods. It covers
 * speech output and capture, an embedded voice conversation, a timed voice-test session, alert,
 * widget and accessory settings, mail, phone actions and APK updates. Most methods read options
 * from the PluginCall, touch shared preferences or system services, and then resolve or reject
 * that same call. Network and disk work runs on new threads, while recognizer and view work runs
 * on the UI thread. Speaking, listening, the conversation and the voice test share instance
 * fields, and each one stops the others before it takes the audio. Ongoing progress reaches the
 * web through named listener events rather than through call results.
 */
package com.drabevik.monitor;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.service.voice.VoiceInteractionService;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.webkit.WebSettings;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

// Lo que usa red o disco corre en hilos aparte para no bloquear el hilo de UI.
@CapacitorPlugin(name = "DrabevikNative", permissions = {
    @Permission(alias = "notif", strings = { Manifest.permission.POST_NOTIFICATIONS }),
    @Permission(alias = "mic", strings = { Manifest.permission.RECORD_AUDIO }),
    @Permission(alias = "contactos", strings = { Manifest.permission.READ_CONTACTS })
})
public class DrabevikNativePlugin extends Plugin {
    // The on-device recognizer for the current startListen turn. fin destroys it and sets it back
    // to null, so a non-null value means a recognizer turn may still be live.
    private SpeechRecognizer sr;
    // Created lazily by speak or respaldoVoz and then reused.
    private TextToSpeech tts;
    // Records whether the engine's init callback reported SUCCESS. While it is false, speak
    // resolves "error" and hablarRespaldo runs its completion at once.
    private boolean ttsReady = false;
    // ── Probar voz en el ajuste ──
    private volatile String retellDeseada = "";
    // retellDeseada is the session the web currently wants tested, and an empty value means none.
    // It is volatile because retellAudio writes it on the plugin call thread while the UI-thread
    // steps in retellPreparar read it to spot a cancel. retellOwner is the session that actually
    // holds the audio. It is set only in retellPreparar and cleared only by retellLiberar, so a
    // release with any other id does nothing.
    private String retellOwner = "";
    // Holds the WebView's media-gesture setting from before the test, so it can be written back on
    // release.
    private boolean retellGestoAnterior;
    // A main-looper handler that runs both the 305 s cutoff and the microphone polling loop.
    private final Handler retellUi = new Handler(Looper.getMainLooper());
    // The pending cutoff task, kept so retellLiberar can cancel it. It is null whenever no test
    // holds the audio.
    private Runnable retellLimite;

    /** Salir de la app no debe dejar un TTS/IA/oído colgado atrás. */
    @Override
    protected void handleOnDestroy() {
        // Releasing the test first restores the WebView setting and undoes its WakeService.tomar
        // before the rest of the teardown.
        if (!retellOwner.isEmpty()) retellLiberar(retellOwner);
        retellDeseada = "";
        // Same pattern used throughout: detach the field first, then close the detached core, so
        // the field never points at a closed conversation.
        if (conversacion != null) { final AsistenteCore r = conversacion; conversacion = null; r.cerrar(); }
        try { if (sr != null) { sr.destroy(); sr = null; } } catch (Exception ignore) {}
        try { if (tts != null) { tts.stop(); tts.shutdown(); tts = null; ttsReady = false; } } catch (Exception ignore) {}
        // Pending listen and speak calls are dropped here without being resolved.
        listenCall = null;
        speakCall = null;
        // soltarMic does nothing unless this plugin still holds the microphone, while
        // reanudarAhora runs either way.
        soltarMic();
        WakeService.reanudarAhora();
        super.handleOnDestroy();
    }

    @PluginMethod
    public void retellAudio(PluginCall call) {
        // The session must be 1 to 120 characters long. The same string later identifies the test
        // in retellDeseada, retellOwner and the cutoff closure.
        String sesion = call.getString("sesion", "");
        if (sesion.isEmpty() || sesion.length() > 120) {
            call.reject("Sesión de audio no válida");
            return;
        }
        boolean activo = Boolean.TRUE.equals(call.getBoolean("activo", false));
        // activo=false, which is also the default, is a stop request. The wish is cleared at once
        // on this thread so that a retellPreparar still queued sees the cancel. The release then
        // runs on the UI thread, and the call resolves even when this session owned nothing.
        if (!activo) {
            if (sesion.equals(retellDeseada)) retellDeseada = "";
            getActivity().runOnUiThread(() -> {
                retellLiberar(sesion);
                call.resolve();
            });
            return;
        }
        // The wish is recorded before the permission prompt, so a stop that arrives while the
        // dialog is open cancels the start.
        retellDeseada = sesion;
        if (getPermissionState("mic") != PermissionState.GRANTED) {
            requestPermissionForAlias("mic", call, "permisoRetell");
            return;
        }
        retellPreparar(call, sesion);
    }

    @PermissionCallback
    private void permisoRetell(PluginCall call) {
        if (getPermissionState("mic") != PermissionState.GRANTED) {
            call.reject("Permite el micrófono para probar esta voz");
            return;
        }
        // Reads the session again from the saved call. If a stop arrived during the prompt, the id
        // no longer matches retellDeseada and retellPreparar rejects with "Prueba cancelada".
        retellPreparar(call, call.getString("sesion", ""));
    }

    // Runs entirely on the UI thread, so ownership changes are ordered with retellLiberar and the
    // lifecycle hooks. It takes the audio in a fixed order: release another test, close the
    // floating view and the conversation, end listening and stop both voices, then call
    // WakeService.tomar and relax the WebView gesture rule. It resolves only once
    // WakeService.microLibre reports true.
    private void retellPreparar(final PluginCall call, final String sid) {
        getActivity().runOnUiThread(() -> {
            if (!sid.equals(retellDeseada)) { call.reject("Prueba cancelada"); return; }
            // Repeating a start for the session that already owns the test resolves without
            // redoing setup, so tomar is never called twice for one test.
            if (sid.equals(retellOwner)) {
                call.resolve(); return;
            }
            if (!retellOwner.isEmpty()) retellLiberar(retellOwner);
            // Prioridad explícita: cerrar el globo y detener cualquier clip antes de redirigir el audio.
            WakeService.cerrarFlotanteParaPrueba();
            if (conversacion != null) { final AsistenteCore r = conversacion; conversacion = null; r.cerrar(); }
            // fin with its default flag gives back the listening microphone before the test claims
            // its own.
            if (listenCall != null) fin("", "silencio");
            try { if (neural != null) neural.parar(); if (tts != null) tts.stop(); } catch (Exception ignore) {}
            // Ownership is set before tomar, so every later release path finds an owner and
            // balances that tomar with one soltar.
            retellOwner = sid;
            WakeService.tomar();
            WebSettings ws = getBridge().getWebView().getSettings();
            // The old value is saved before it is changed, so release restores whatever the
            // WebView had rather than a fixed value.
            retellGestoAnterior = ws.getMediaPlaybackRequiresUserGesture();
            ws.setMediaPlaybackRequiresUserGesture(false);
            retellLimite = () -> {
                if (sid.equals(retellOwner)) {
                    notifyListeners("retellInterrumpida", new JSObject());
                    retellLiberar(sid);
                }
            };
            // The cutoff fires 305000 ms (305 s) after setup. Its body checks ownership first,
            // because a newer test may own the audio by then, and it sends "retellInterrumpida"
            // before releasing.
            retellUi.postDelayed(retellLimite, 305000);
            // Se espera a que el micrófono quede libre (máx. ~1,5 s) antes de confirmar.
            final long deadline = System.currentTimeMillis() + 1500;
            // Each poll checks both owner and wish again, so a stop or a newer test during the
            // wait rejects this call. With a 1500 ms budget and 30 ms steps, the loop runs about
            // 50 times. On timeout it releases the test it just took, so a rejected start leaves
            // nothing claimed.
            retellUi.post(new Runnable() { @Override public void run() {
                if (!sid.equals(retellOwner) || !sid.equals(retellDeseada)) { call.reject("Prueba cancelada"); return; }
                if (WakeService.microLibre()) call.resolve();
                else if (System.currentTimeMillis() > deadline) {
                    retellLiberar(sid);
                    call.reject("El micrófono sigue ocupado. Cierra la conversación anterior y vuelve a probar.");
                } else retellUi.postDelayed(this, 30);
            } });
        });
    }

    // Only the owner can release. The steps are: clear ownership, clear the wish if it is this
    // session, cancel the cutoff, restore the gesture setting, then call soltar and reanudarAhora
    // on WakeService. This matches the single tomar in retellPreparar.
    private void retellLiberar(String sesion) {
        if (!sesion.equals(retellOwner)) return;
        retellOwner = "";
        if (sesion.equals(retellDeseada)) retellDeseada = "";
        if (retellLimite != null) retellUi.removeCallbacks(retellLimite);
        retellLimite = null;
        getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(retellGestoAnterior);
        WakeService.soltar();
        WakeService.reanudarAhora();
    }

    @Override
    protected void handleOnPause() {
        // Leaving the foreground ends a running test. The web gets the same "retellInterrumpida"
        // event the cutoff sends, before the release.
        if (!retellOwner.isEmpty()) {
            notifyListeners("retellInterrumpida", new JSObject());
            retellLiberar(retellOwner);
        }
        super.handleOnPause();
    }

    // ══════════════ Conversación por voz (AsistenteCore embebido) ══════════════
    private AsistenteCore conversacion;
    // The id of the latest conversation. A Host callback compares it with its own captured id, so
    // a closing older core cannot clear a newer one.
    private String sesionVoz = "";

    // Every conversation event goes out on the single "conversacion" channel. Each one is tagged
    // with its session and a kind such as estado, usuario, respuesta, borrador, capturar, nivel or
    // fin. The data object passed in is filled in place.
    private void eventoVoz(String sid, String tipo, JSObject data) {
        data.put("sesion", sid);
        data.put("tipo", tipo);
        notifyListeners("conversacion", data);
    }

    @PluginMethod
    public void iniciarConversacion(PluginCall call) {
        if (getPermissionState("mic") != PermissionState.GRANTED) {
            requestPermissionForAlias("mic", call, "permisoConversacion");
            return;
        }
        // Setup runs on the UI thread and first stops everything else using the audio: an earlier
        // conversation, a pending listen (resolved as "silencio"), and both voices.
        getActivity().runOnUiThread(() -> {
            if (conversacion != null) { final AsistenteCore r = conversacion; conversacion = null; r.cerrar(); }
            if (listenCall != null) fin("", "silencio");
            try { if (neural != null) neural.parar(); if (tts != null) tts.stop(); } catch (Exception ignore) {}
            // Without a "sesion" option, the id is "voz-" followed by the current time in
            // milliseconds.
            final String sid = call.getString("sesion", "voz-" + System.currentTimeMillis());
            sesionVoz = sid;
            // The Host adapter turns each core callback into a conversacion event stamped with the
            // sid captured at creation. Events from an older core therefore still carry their old
            // id.
            conversacion = new AsistenteCore(getContext(), new AsistenteCore.Host() {
                @Override public void estado(int estado, String texto) { JSObject d = new JSObject(); d.put("estado", estado); d.put("texto", texto); eventoVoz(sid, "estado", d); }
                @Override public void dicho(String texto) { JSObject d = new JSObject(); d.put("texto", texto); eventoVoz(sid, "usuario", d); }
                @Override public void respuesta(String texto) { JSObject d = new JSObject(); d.put("texto", texto); eventoVoz(sid, "respuesta", d); }
                @Override public void borrador(org.json.JSONObject p) { JSObject d = new JSObject(); d.put("borrador", p); eventoVoz(sid, "borrador", d); }
                @Override public void solicitarImagen(String solicitud, String pregunta) { JSObject d = new JSObject(); d.put("solicitud", solicitud); d.put("pregunta", pregunta); eventoVoz(sid, "capturar", d); }
                // The level is mapped to 0..1 as (db − 1) / 9 and clamped. For example, db 5.5
                // gives 0.5, db 1 or less gives 0, and db 10 or more gives 1.
                @Override public void nivel(float db) { JSObject d = new JSObject(); d.put("nivel", Math.max(0f, Math.min(1f, (db - 1f) / 9f))); eventoVoz(sid, "nivel", d); }
                // Clears the field only while this sid is still the current session, and always
                // reports "fin".
                @Override public void cerrar() { if (sesionVoz.equals(sid)) conversacion = null; eventoVoz(sid, "fin", new JSObject()); }
            });
            JSObject aceptada = new JSObject(); aceptada.put("sesion", sid);
            // The call is resolved with the session id before iniciar runs on the core.
            call.resolve(aceptada);
            conversacion.iniciar();
        });
    }

    @PermissionCallback
    private void permisoConversacion(PluginCall call) {
        // Re-enters iniciarConversacion with the same call, which now passes the permission check.
        if (getPermissionState("mic") == PermissionState.GRANTED) iniciarConversacion(call);
        else call.reject("Permite el micrófono para conversar con Lestard.");
    }

    @PluginMethod
    public void detenerConversacion(PluginCall call) {
        // Detach then close, so the field is already null when cerrar and the Host.cerrar callback
        // run. The call resolves even when no conversation was open.
        getActivity().runOnUiThread(() -> {
            final AsistenteCore r = conversacion;
            conversacion = null;
            if (r != null) r.cerrar();
            call.resolve();
        });
    }

    @PluginMethod
    public void interrumpirConversacion(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // With no conversation open this does nothing but resolve. The same holds for the
            // other conversation controls below.
            if (conversacion != null) conversacion.hablarAhora();
            call.resolve();
        });
    }

    @PluginMethod
    public void escribirConversacion(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (conversacion != null) conversacion.escribir(call.getString("texto", ""));
            call.resolve();
        });
    }

    @PluginMethod
    public void controlesConversacion(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (conversacion != null) {
                // Each control applies only when its key is present, so the web can send any
                // subset. voz and microfono mean "on", so a false value mutes: {"microfono":
                // false} calls silenciarMicrofono(true).
                if (call.getData().has("voz")) conversacion.silenciarVoz(!Boolean.TRUE.equals(call.getBoolean("voz", true)));
                if (call.hasOption("microfono")) conversacion.silenciarMicrofono(!Boolean.TRUE.equals(call.getBoolean("microfono", true)));
                // When only camara_activa is sent, the state passed along defaults to
                // "preparando".
                if (call.getData().has("camara_activa")) conversacion.camara(Boolean.TRUE.equals(call.getBoolean("camara_activa", false)), call.getString("camara_estado", "preparando"));
                // An observation or camera result that is not a JSON object is skipped without any
                // error reaching the web.
                if (call.getData().has("video_observacion")) try { conversacion.observacionVideo(call.getData().getJSONObject("video_observacion")); } catch (Exception ignored) {}
                if (call.getData().has("camara_resultado")) try { conversacion.lecturaCamara(call.getData().getJSONObject("camara_resultado")); } catch (Exception ignored) {}
                // An imagen_ids value that is not an array is not skipped. It is replaced by an
                // empty array.
                if (call.getData().has("imagen_ids")) try { conversacion.imagenes(call.getData().getJSONArray("imagen_ids")); } catch (Exception e) { conversacion.imagenes(new JSONArray()); }
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void confirmarConversacion(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // enviar=true sends the pending item; any other value, including a missing flag,
            // cancels it.
            if (conversacion != null) { if (Boolean.TRUE.equals(call.getBoolean("enviar", false))) conversacion.enviarPend(); else conversacion.cancelarPend(); }
            call.resolve();
        });
    }

    // Elegir la app como asistente del sistema (rol ASSISTANT desde Android 10).
    @PluginMethod
    public void elegirAsistente(PluginCall call) {
        // On Android 10 or later, when the assistant role is available, the system role request
        // opens. Otherwise the voice input settings screen opens. Any launch error rejects.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                RoleManager rm = getContext().getSystemService(RoleManager.class);
                if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_ASSISTANT)) {
                    getActivity().startActivity(rm.createRequestRoleIntent(RoleManager.ROLE_ASSISTANT));
                    call.resolve(); return;
                }
            }
            getActivity().startActivity(new Intent("android.settings.VOICE_INPUT_SETTINGS"));
            call.resolve();
        } catch (Exception e) { call.reject("No se pudo abrir la selección de asistente."); }
    }

    // ── Widget de pantalla: la web le pasa un JSON ya hecho ──
    @PluginMethod
    public void setWidgetData(PluginCall call) {
        // The JSON string is stored as-is under "widget" (default "{}") with no parsing here, then
        // Widgets is asked to refresh.
        android.content.SharedPreferences p = Store.p(getContext());
        p.edit().putString("widget", call.getString("json", "{}")).apply();
        Widgets.updateAll(getContext());
        call.resolve();
    }

    // ── Alertas: el JS guarda Base/token/preferencias en el almacén y arranca el servicio ──
    @PluginMethod
    public void startAlerts(PluginCall call) {
        // Every option is written with a default, so an omitted key overwrites its earlier value.
        // demo and quiet default to true, base and token to empty, and prefs to "{}". apply writes
        // to disk asynchronously, but the in-memory values are already visible to applyService.
        Store.p(getContext()).edit()
            .putString("base", call.getString("base", ""))
            .putString("token", call.getString("token", ""))
            .putBoolean("demo", call.getBoolean("demo", true))
            .putString("prefs", call.getString("prefs", "{}"))
            .putBoolean("quiet", call.getBoolean("quiet", true))
            .apply();
        // Channels are created before any permission prompt.
        AlertService.channels(getContext());

        // Only Android 13 and later need the runtime notification permission; older versions go
        // straight to applyService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("notif") != PermissionState.GRANTED) {
            // No arrancar todavía: esperar a la respuesta del permiso
            requestPermissionForAlias("notif", call, "afterPerm");
            return;
        }
        applyService(call);
    }

    @PermissionCallback
    private void afterPerm(PluginCall call) {
        // Haya concedido o no, el servicio se gobierna por lo guardado.
        applyService(call);
    }

    // Starts or stops AlertService purely from the stored demo flag (default true), so the outcome
    // does not depend on the permission answer. It uses startForegroundService on Android 8 and
    // later. Launch exceptions are swallowed and the call always resolves.
    private void applyService(PluginCall call) {
        boolean demo = Store.p(getContext()).getBoolean("demo", true);
        Intent svc = new Intent(getContext(), AlertService.class);
        try {
            if (demo) {
                // En modo demo el servicio no debe correr
                getContext().stopService(svc);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getContext().startForegroundService(svc);
                else getContext().startService(svc);
            }
        } catch (Exception e) {}
        call.resolve();
    }

    @PluginMethod
    public void stopAlerts(PluginCall call) {
        android.content.SharedPreferences p = Store.p(getContext());
        // Forces demo mode and drops the token, so later applyService or accesorioConfig calls
        // will not start the service again.
        p.edit().remove("token").putBoolean("demo", true).apply();
        getContext().stopService(new Intent(getContext(), AlertService.class));
        call.resolve();
    }

    // Notificación de prueba.
    @PluginMethod
    public void notifyTest(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("notif") != PermissionState.GRANTED) {
            requestPermissionForAlias("notif", call, "testPerm");
            return;
        }
        sendTest(call);
    }

    @PermissionCallback
    private void testPerm(PluginCall call) {
        sendTest(call);
    }

    private void sendTest(PluginCall call) {
        // Posts one fixed sample alert through AlertService.notifyNow, always with id 99.
        AlertService.notifyNow(getContext(), 99, "cr",
            "Se cayó AP Gamarra 2 (prueba)",
            "Sin respuesta hace 1 min. Afecta a unos 12 clientes. Esto es solo una prueba.",
            "lestard");
        call.resolve();
    }

    // Pedir quedarse en segundo plano (si ya está concedido, abre los ajustes)
    @PluginMethod
    public void batteryHelp(PluginCall call) {
        // If the app is already exempt, the general exemption list opens; otherwise exemption is
        // requested for this package. NEW_TASK is needed because the activity is started from the
        // plugin's Context rather than from an Activity.
        try {
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            boolean ya = pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
            Intent i = ya
                ? new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS")
                : new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getContext().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) { call.reject("No se pudo abrir los ajustes de batería"); }
    }

    // ─────────────── Voz ───────────────
    private PluginCall speakCall;

    // The result body {"estado": …} used for every speak outcome: done, stop or error.
    private JSObject resp(String estado) {
        JSObject o = new JSObject();
        o.put("estado", estado);
        return o;
    }

    // Avisa a la web cuándo empezó, terminó o falló la voz
    private void ttsEvento(String estado, String id) {
        // Events on "tts" carry the utterance id, so the web can match start and done to a given
        // speak.
        JSObject e = new JSObject();
        e.put("estado", estado);
        e.put("id", id);
        notifyListeners("tts", e);
    }

    // Voz de respaldo del sistema para VozNeural, con aviso al terminar
    private final java.util.concurrent.ConcurrentHashMap<String, Runnable> alAcabarV
        = new java.util.concurrent.ConcurrentHashMap<>();
    // Completion callbacks for fallback utterances are kept in a concurrent map keyed "v0", "v1"
    // and so on. TTS progress callbacks may arrive on another thread, while puts and clears happen
    // elsewhere. The counter below gives each fallback utterance a fresh key.
    private int seqVoz = 0;

    // The fallback voice handed to VozNeural. It hops to the UI thread, and on first use it
    // creates the engine and speaks from the init callback.
    private void respaldoVoz(String texto, final Runnable alTerminar) {
        getActivity().runOnUiThread(() -> {
            if (tts == null) {
                tts = new TextToSpeech(getContext(), s -> {
                    ttsReady = (s == TextToSpeech.SUCCESS);
                    hablarRespaldo(texto, alTerminar);
                });
            } else hablarRespaldo(texto, alTerminar);
        });
    }

    // Queues with QUEUE_ADD so fallback sentences play in order. alTerminar runs at most once: at
    // once when the engine is missing, not ready, or the text is null or empty; when speak fails;
    // or from onDone or onError. It is removed from the map before it runs, so a second path finds
    // nothing to run.
    private void hablarRespaldo(String texto, Runnable alTerminar) {
        if (tts == null || !ttsReady || texto == null || texto.isEmpty()) {
            if (alTerminar != null) alTerminar.run();
            return;
        }
        String id = "v" + (seqVoz++);
        alAcabarV.put(id, alTerminar);
        tts.setLanguage(new Locale("es", "ES"));
        // The listener is replaced on every call but looks callbacks up by id, so utterances still
        // queued from earlier calls still find theirs.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String i) {}
            @Override public void onDone(String i) { terminar(i); }
            @Override public void onError(String i) { terminar(i); }
            void terminar(String i) {
                Runnable r = alAcabarV.remove(i);
                if (r != null) r.run();
            }
        });
        if (tts.speak(texto, TextToSpeech.QUEUE_ADD, null, id)
                != TextToSpeech.SUCCESS) {
            Runnable r = alAcabarV.remove(id);
            if (r != null) r.run();
        }
    }

    // Created on the first speak with a real session and then reused. stopSpeaking and the test
    // setup stop it.
    private VozNeural neural;

    // Voz neural con sesión real; si no está disponible, cae a la voz del sistema.
    // Va FRASE POR FRASE y se avisa "start" cuando empieza a sonar la primera.
    private boolean hablaNeural(final PluginCall call, final String texto) {
        // Returns false so speak falls back to the native engine when there is no real session or
        // the neural voice is unavailable. Otherwise this method owns the call and returns true.
        if (!Nube.sesionReal(getContext())) return false;
        if (neural == null) neural = new VozNeural(getContext(), this::respaldoVoz);
        if (!neural.disponible()) return false;

        // Stops the previous answer and discards pending fallback callbacks so they never fire.
        // Any earlier speak call is resolved with "stop" before this call replaces it.
        neural.parar();
        alAcabarV.clear();
        if (speakCall != null)
            try { speakCall.resolve(resp("stop")); } catch (Exception ignore) {}
        speakCall = call;
        final String id = "n" + (++hablaId);

        final List<String> frases = new ArrayList<>();
        // Splits after . ! ? or … followed by whitespace. Pieces under 2 characters are dropped,
        // and pieces under 18 join the previous phrase when one exists. For "Hola. Sí. El enlace
        // está caído otra vez." the result is "Hola. Sí." plus the 30-character sentence, so two
        // phrases.
        for (String f : texto.split("(?<=[.!?…])\\s+")) {
            f = f.trim();
            if (f.length() < 2) continue;
            // Los trozos muy cortos se unen a la frase ANTERIOR
            if (!frases.isEmpty() && f.length() < 18) {
                int ultimo = frases.size() - 1;
                frases.set(ultimo, frases.get(ultimo) + " " + f);
            } else frases.add(f);
        }
        // Text made only of dropped pieces resolves "done" at once, with no tts events.
        if (frases.isEmpty()) {
            speakCall = null;
            call.resolve(resp("done"));
            return true;
        }

        // pend counts unfinished phrases. The phrase that brings it to zero resolves the call, but
        // only while speakCall is still this call, so an answer replaced by a newer one stays
        // silent. ardio is a one-element array so the lambda can change it.
        final java.util.concurrent.atomic.AtomicInteger pend
            = new java.util.concurrent.atomic.AtomicInteger(frases.size());
        final boolean[] ardio = {false};
        for (String f : frases) neural.hablar(f,
            () -> { // esta frase terminó; si era la última → cerró la respuesta
                if (pend.decrementAndGet() <= 0 && speakCall == call) {
                    speakCall = null;
                    call.resolve(resp("done"));
                    ttsEvento("done", id);
                }
            },
            () -> { // empezó a sonar; solo se avisa la primera vez
                if (!ardio[0]) { ardio[0] = true; ttsEvento("start", id); }
            });
        return true;
    }

    // One counter serves both neural ("n") and native ("u") utterance ids, so ids never repeat
    // across the two paths.
    private int hablaId = 0;

    // TTS nativo: respaldo cuando no hay sesión real o la voz neural no está disponible.
    // El TTS se crea la primera vez que se usa; si no arranca, resuelve 'error'.
    @PluginMethod
    public void speak(PluginCall call) {
        // Empty text resolves "done" at once without stopping anything that is already speaking.
        final String texto = call.getString("text", "");
        if (texto.isEmpty()) {
            call.resolve(resp("done"));
            return;
        }
        // Neural si hay sesión real; si no, voz nativa.
        if (hablaNeural(call, texto)) return;
        final String id = "u" + (++hablaId);
        // A newer speak replaces the older one: the earlier call resolves "stop", and QUEUE_FLUSH
        // below cuts its audio.
        if (speakCall != null) {
            try { speakCall.resolve(resp("stop")); } catch (Exception ignore) {}
        }
        speakCall = call;

        final Runnable decir = () -> {
            tts.setLanguage(new Locale("es", "ES"));
            // Every callback checks the id, and done, error and stop also require speakCall ==
            // call. A late callback for a flushed utterance therefore cannot resolve the newer
            // call.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String u) {
                    if (u.equals(id)) ttsEvento("start", u);
                }
                @Override public void onDone(String u) {
                    if (speakCall == call && u.equals(id)) {
                        speakCall = null;
                        call.resolve(resp("done"));
                        ttsEvento("done", u);
                    }
                }
                @Override public void onError(String u) {
                    if (speakCall == call && u.equals(id)) {
                        speakCall = null;
                        call.resolve(resp("error"));
                        ttsEvento("error", u);
                    }
                }
                @Override public void onStop(String u, boolean interrumpido) {
                    if (speakCall == call && u.equals(id)) {
                        speakCall = null;
                        call.resolve(resp("stop"));
                        ttsEvento("stop", u);
                    }
                }
            });
            tts.speak(texto, TextToSpeech.QUEUE_FLUSH, null, id);
        };

        // There are three cases. On first use, the engine is created and speaks from its init
        // callback. An engine that is ready speaks at once. An engine whose init failed resolves
        // "error" and is not created again.
        if (tts == null) {
            tts = new TextToSpeech(getContext(), s -> {
                ttsReady = (s == TextToSpeech.SUCCESS);
                if (ttsReady) decir.run(); else {
                    speakCall = null;
                    call.resolve(resp("error"));
                }
            });
        } else if (ttsReady) {
            decir.run();
        } else {
            speakCall = null;
            call.resolve(resp("error"));
        }
    }

    // Dictado con la pantalla de reconocimiento del sistema
    @PluginMethod
    public void listen(PluginCall call) {
        // The microphone is claimed before the system dialog launches. It is released in
        // listenDone, or right away if the launch fails.
        tomarMic();
        Intent it = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        it.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-CU");
        it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "es-CU");
        it.putExtra(RecognizerIntent.EXTRA_PROMPT, "Habla con Lestard");
        // Recognition hint words passed as an extra; a recognizer is free to ignore them.
        it.putStringArrayListExtra("android.speech.extra.BIASING_STRINGS",
            new ArrayList<>(Arrays.asList(new String[]{"Lestard", "Rolando", "Eusebio", "Leandro", "DRABEVIK",
                "Gamarra", "Loma", "Güines", "Saturnino", "WhatsApp", "Mikrotik"})));
        try {
            // The result arrives in listenDone together with this same call.
            startActivityForResult(call, it, "listenDone");
        } catch (Exception e) {
            soltarMic();
            WakeService.reanudarAhora();
            call.reject("Este teléfono no tiene reconocimiento de voz");
        }
    }

    @ActivityCallback
    private void listenDone(PluginCall call, ActivityResult result) {
        soltarMic();
        WakeService.reanudarAhora();
        JSObject r = new JSObject();
        r.put("text", "");
        // Only RESULT_OK with data yields text, and the first candidate is taken. A cancel or
        // missing data resolves with text "" rather than rejecting.
        if (call != null && result.getResultCode() == android.app.Activity.RESULT_OK && result.getData() != null) {
            ArrayList<String> m = result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (m != null && !m.isEmpty()) r.put("text", m.get(0));
        }
        if (call != null) call.resolve(r);
    }

    @PluginMethod
    public void stopSpeaking(PluginCall call) {
        // Stops both engines and drops pending fallback callbacks. Then the pending speak resolves
        // "stop", and this call resolves with no data.
        try { if (neural != null) neural.parar(); alAcabarV.clear(); } catch (Exception ignore) {}
        try { if (tts != null) tts.stop(); } catch (Exception ignore) {}
        if (speakCall != null) {
            final PluginCall c = speakCall;
            speakCall = null;
            c.resolve(resp("stop"));
        }
        call.resolve();
    }

    @PluginMethod
    public void keepAwake(PluginCall call) {
        // Window flags must change on the UI thread; the call resolves without waiting for that.
        final boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        getActivity().runOnUiThread(() -> {
            if (on) getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
        call.resolve();
    }

    // The pending listen call. At most one is pending; a new listen ends the old one as "busy".
    private PluginCall listenCall;
    private boolean tengoMic = false;
    // The turn counter, bumped when each listening turn starts. Callbacks capture their turn
    // number and ignore themselves once it has moved on.
    private int escuchaId = 0;
    // Time of the last voiceLevel event, shared by the cloud and on-device paths.
    private long ultNivel = 0;

    // El micro se toma una sola vez frente a WakeService y se suelta al terminar
    private void tomarMic() {
        // The flag makes these calls idempotent: repeated tomarMic calls make a single
        // WakeService.tomar, and soltar is only called while this plugin holds it.
        if (!tengoMic) {
            tengoMic = true;
            WakeService.tomar();
        }
    }

    private void soltarMic() {
        if (tengoMic) {
            tengoMic = false;
            WakeService.soltar();
        }
    }

    // The default ending, which also releases the microphone and resumes WakeService.
    private void fin(String texto, String error) {
        fin(texto, error, true);
    }

    // soltarDelRecognizer: si es false, el micro sigue tomado para la escucha que reemplaza a esta
    private void fin(String texto, String error, boolean soltarDelRecognizer) {
        // listenCall is always detached first, then the recorder is stopped and the recognizer
        // destroyed, so late callbacks find no call. The result reports the current escuchaId as
        // turn, and includes error only when it is non-null. A null call stops after cleanup.
        PluginCall call = listenCall;
        listenCall = null;
        try { if (grabCall != null) grabCall.detener(); } catch (Exception ignore) {}
        grabCall = null;
        if (sr != null) {
            try { sr.destroy(); } catch (Exception ignore) {}
            sr = null;
        }
        if (soltarDelRecognizer) {
            soltarMic();
            WakeService.reanudarAhora();
        }
        if (call == null) return;
        JSObject r = new JSObject();
        r.put("text", texto == null ? "" : texto);
        r.put("turn", escuchaId);
        if (error != null) r.put("error", error);
        call.resolve(r);
    }

    @PluginMethod
    public void listenOnce(PluginCall call) {
        // Without microphone permission, the request continues in micPerm. With it, cloud
        // transcription is used only with a real session and fewer than two consecutive cloud
        // failures; otherwise the on-device recognizer is used.
        if (getPermissionState("mic") != PermissionState.GRANTED) {
            requestPermissionForAlias("mic", call, "micPerm");
            return;
        }
        // Con sesión real se transcribe en la nube, salvo tras dos fallos seguidos
        if (Nube.sesionReal(getContext()) && fallosNubeCall < 2) startListenNube(call);
        else startListen(call);
    }

    // Fallos de la transcripción en la nube; con dos se usa el reconocimiento del teléfono
    private int fallosNubeCall = 0;

    // Graba con GrabadorVoz y transcribe el audio en la nube
    private void startListenNube(final PluginCall call) {
        // Pauses WakeService for 60000 ms (60 s) while recording. A pending listen is ended as
        // "busy" but keeps the microphone, because this turn reuses it.
        tomarMic();
        WakeService.pausar(60000);
        if (listenCall != null) {
            fin("", "busy", false);
        }
        listenCall = call;
        // Every callback captures this turn number. A callback whose turn is no longer escuchaId,
        // or whose recorder is no longer grabCall, belongs to a superseded turn and does nothing.
        final int turno = ++escuchaId;
        try { if (grabCall != null) grabCall.detener(); } catch (Exception ignore) {}

        final GrabadorVoz g = new GrabadorVoz();
        grabCall = g;
        g.iniciar(new GrabadorVoz.Fin() {
            // No real speech or no audio ends the turn as "silencio". Otherwise the WAV is
            // uploaded on a new thread and the answer is posted back to the UI thread.
            @Override public void listo(byte[] wav, boolean vozReal) {
                if (turno != escuchaId || grabCall != g) return;
                if (!vozReal || wav == null) {
                    getActivity().runOnUiThread(() -> {
                        if (turno != escuchaId) return;
                        fin("", "silencio");
                    });
                    return;
                }
                new Thread(() -> {
                    String t = Nube.transcribir(getContext(), wav);
                    getActivity().runOnUiThread(() -> {
                        if (turno != escuchaId || grabCall != g) return;
                        // A null transcript counts as a cloud failure. After two in a row,
                        // listenOnce switches to the on-device recognizer, and the counter returns
                        // to 0 only on a cloud success.
                        if (t == null) {
                            fallosNubeCall++;
                            fin("", "otro");
                        } else {
                            fallosNubeCall = 0;
                            fin(t, null);
                        }
                    });
                }, "voz-llamada").start();
            }
            @Override public void error(String msg) {
                getActivity().runOnUiThread(() -> {
                    if (turno != escuchaId || grabCall != g) return;
                    // A recorder error sets the counter straight to 2, so the next listenOnce uses
                    // the on-device recognizer.
                    fallosNubeCall = 2;
                    fin("", "otro");
                });
            }
            // Once recording starts, a separate thread calls Nube.calentar and ignores any
            // failure.
            @Override public void empezo() {
                new Thread(() -> { try { Nube.calentar(getContext()); } catch (Exception ignore) {} }).start();
            }
        }, (db) -> {
            // Level events are throttled to one per 66 ms, about 15 per second. The level is
            // mapped as (db + 1) / 8 and clamped to 0..1: db 3 gives 0.5, db −1 or less gives 0,
            // db 7 or more gives 1.
            long ahora = System.currentTimeMillis();
            if (ahora - ultNivel < 66 || turno != escuchaId) return;
            ultNivel = ahora;
            JSObject n = new JSObject();
            n.put("level", Math.max(0f, Math.min(1f, (db + 1f) / 8f)));
            n.put("turn", turno);
            notifyListeners("voiceLevel", n);
        }, 15000);
    }

    // The recorder for the current cloud turn; fin stops it and clears the field.
    private GrabadorVoz grabCall;

    @PermissionCallback
    private void micPerm(PluginCall call) {
        // After a grant, the on-device recognizer is used, never the cloud path. A refusal
        // resolves with error "perm" rather than rejecting.
        if (getPermissionState("mic") == PermissionState.GRANTED) startListen(call);
        else {
            JSObject r = new JSObject();
            r.put("text", "");
            r.put("error", "perm");
            call.resolve(r);
        }
    }

    private void startListen(PluginCall call) {
        // The microphone is claimed before the UI hop. If recognition is unavailable, it is
        // released again and the call resolves with error "nosr".
        tomarMic();
        getActivity().runOnUiThread(() -> {
            // Passing false keeps the microphone claimed for this new turn.
            if (listenCall != null) fin("", "busy", false); // esta sigue viva
            if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
                soltarMic();
                WakeService.reanudarAhora();
                JSObject r = new JSObject();
                r.put("text", "");
                r.put("error", "nosr");
                call.resolve(r);
                return;
            }
            listenCall = call;
            final int turno = ++escuchaId;
            sr = SpeechRecognizer.createSpeechRecognizer(getContext());
            sr.setRecognitionListener(new RecognitionListener() {
                // Limita los avisos de nivel a ~15 por segundo
                @Override public void onRmsChanged(float rms) {
                    // The throttle is the same 66 ms as the cloud path and shares the same
                    // timestamp.
                    long ahora = System.currentTimeMillis();
                    if (ahora - ultNivel < 66 || turno != escuchaId) return;
                    ultNivel = ahora;
                    JSObject n = new JSObject();
                    // rms is mapped as (rms − 1) / 9 and clamped: rms 5.5 gives 0.5.
                    n.put("level", Math.max(0f, Math.min(1f, (rms - 1f) / 9f)));
                    n.put("turn", turno);
                    notifyListeners("voiceLevel", n);
                }
                @Override public void onBeginningOfSpeech() {}
                @Override public void onBufferReceived(byte[] buffer) {}
                @Override public void onEndOfSpeech() {}
                @Override public void onEvent(int eventType, Bundle params) {}
                @Override public void onReadyForSpeech(Bundle params) {}

                @Override
                public void onPartialResults(Bundle b) {
                    // Partial text only produces "partial" events. The call itself is resolved
                    // only by onResults or onError.
                    java.util.ArrayList<String> m = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    if (turno != escuchaId || m == null || m.isEmpty()) return;
                    JSObject r = new JSObject();
                    r.put("text", m.get(0));
                    r.put("turn", turno);
                    notifyListeners("partial", r);
                }

                @Override
                public void onResults(Bundle b) {
                    java.util.ArrayList<String> m = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    if (turno != escuchaId) return; // resultado tardío de un turno viejo
                    fin(m == null || m.isEmpty() ? "" : m.get(0), null);
                }

                @Override
                public void onError(int code) {
                    String e;
                    // Maps recognizer codes to short strings. No match and speech timeout become
                    // "silencio"; network, server and language problems become "red"; insufficient
                    // permission becomes "perm"; busy stays "busy"; anything else becomes "otro".
                    switch (code) {
                        case SpeechRecognizer.ERROR_NO_MATCH: // no entendió
                        case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                            e = "silencio"; break; // no oyó nada
                        case SpeechRecognizer.ERROR_NETWORK:
                        case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                        case SpeechRecognizer.ERROR_SERVER_DISCONNECTED:
                        case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
                        case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                            e = "red"; break;
                        case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                            e = "perm"; break;
                        case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                            e = "busy"; break;
                        default:
                            e = "otro"; break;
                    }
                    // The turn check comes after the mapping, so stale errors are mapped but then
                    // ignored.
                    if (turno != escuchaId) return; // error tardío de un turno viejo
                    fin("", e);
                }
            });

            Intent it = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            it.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-CU");
            it.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            // offline=true asks the recognizer to prefer on-device recognition.
            if (Boolean.TRUE.equals(call.getBoolean("offline", false)))
                it.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
            try {
                sr.startListening(it);
            } catch (Exception e) {
                // If startListening throws, the turn ends as "otro" and the microphone is
                // released.
                fin("", "otro");
            }
        });
    }

    @PluginMethod
    public void stopListening(PluginCall call) {
        // Corta también la grabación del flujo en la nube (grabCall).
        try { if (grabCall != null) grabCall.detener(); } catch (Exception ignore) {}
        // The recorder is stopped right away on the calling thread. The pending call is ended as
        // "silencio" on the UI thread, and this call resolves without waiting.
        getActivity().runOnUiThread(() -> {
            if (listenCall != null) fin("", "silencio");
        });
        call.resolve();
    }

    // ─────────────── Conversar con Lestard ───────────────
    // Abre la conversación si el acceso está activo, hay sesión real y permiso de micrófono.
    @PluginMethod
    public void conversar(PluginCall call) {
        Context ctx = getContext();
        android.content.SharedPreferences p = Store.p(ctx);
        // All four conditions must hold: accessory access on, not demo, a stored token, and
        // microphone permission. Otherwise nothing opens and ok is false.
        boolean real = p.getBoolean("acc_activo", false) && !p.getBoolean("demo", true)
            && !p.getString("token", "").isEmpty()
            && ctx.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
        boolean ok = false;
        if (real) {
            try {
                // Opens AsistenteActivity in a new task with wake=true. A launch failure leaves ok
                // false instead of rejecting.
                ctx.startActivity(new Intent(ctx, AsistenteActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("wake", true));
                ok = true;
            } catch (Exception ignored) {}
        }
        JSObject r = new JSObject();
        r.put("ok", ok);
        call.resolve(r);
    }

    // ─────────────── Auto-actualización ───────────────

    /** Versión real instalada. */
    @PluginMethod
    public void currentVersion(PluginCall call) {
        // versionCode comes from getLongVersionCode on Android 9 and later, and from the int field
        // before that.
        try {
            PackageInfo pi = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
            JSObject r = new JSObject();
            r.put("versionName", pi.versionName);
            r.put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? pi.getLongVersionCode() : pi.versionCode);
            call.resolve(r);
        } catch (Exception e) { call.reject("No se pudo leer la versión"); }
    }

    /** Descarga el APK con progreso y lanza el instalador. Si Android todavía no
     *  deja instalar apps desde fuera, abre el ajuste del permiso y avisa. */
    @PluginMethod
    public void installApk(PluginCall call) {
        // url is required. sha256 is optional, and an empty value skips the hash check.
        final String url = call.getString("url", "");
        final String esperado = call.getString("sha256", "");
        if (url.isEmpty()) { call.reject("Falta la dirección"); return; }

        // Android 8 and later need the per-app unknown-sources grant. Without it, the settings
        // page opens and the call resolves with estado "permiso" rather than rejecting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !getContext().getPackageManager().canRequestPackageInstalls()) {
            try {
                Intent p = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + getContext().getPackageName()));
                p.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(p);
            } catch (Exception ignored) {}
            JSObject r = new JSObject();
            r.put("estado", "permiso");
            call.resolve(r);
            return;
        }

        // The download runs on a new thread, and the call is resolved or rejected from that
        // thread.
        new Thread(() -> {
            try {
                java.io.File dir = new java.io.File(getContext().getCacheDir(), "updates");
                dir.mkdirs();
                // Always the same cache file. It is deleted first, so an earlier partial download
                // is neither appended to nor reused.
                java.io.File salida = new java.io.File(dir, "DRABEVIK.apk");
                if (salida.exists()) salida.delete();

                java.net.HttpURLConnection con = (java.net.HttpURLConnection)
                    new java.net.URL(url).openConnection();
                // Allows 10 s to connect and 20 s between reads.
                con.setConnectTimeout(10000);
                con.setReadTimeout(20000);
                if (con.getResponseCode() != 200) {
                    call.reject("El monitor respondió " + con.getResponseCode());
                    con.disconnect();
                    return;
                }
                // total is −1 when the server sends no length. In that case pct stays 0 and only
                // one progress event is sent.
                long total = con.getContentLengthLong();
                java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
                try (java.io.InputStream in = con.getInputStream();
                     java.io.FileOutputStream out = new java.io.FileOutputStream(salida)) {
                    byte[] buf = new byte[16384];
                    long acum = 0;
                    int n, ultimo = -1;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        md.update(buf, 0, n);
                        acum += n;
                        // Progress is sent only when the whole percentage changes. For a
                        // 1,000,000-byte file, the first 16384-byte chunk gives 1638400 / 1000000
                        // = 1, so there are at most about 101 events rather than one per chunk.
                        int pct = total > 0 ? (int) (acum * 100 / total) : 0;
                        if (pct != ultimo) {
                            ultimo = pct;
                            JSObject p = new JSObject();
                            p.put("pct", pct);
                            notifyListeners("updateProgress", p);
                        }
                    }
                }
                StringBuilder hex = new StringBuilder();
                // Builds a lowercase hex digest and compares it with the expected value, ignoring
                // case. A mismatch deletes the file and rejects.
                for (byte b : md.digest()) hex.append(String.format("%02x", b));
                if (!esperado.isEmpty() && !hex.toString().equalsIgnoreCase(esperado)) {
                    salida.delete();
                    call.reject("El archivo descargado no coincide (se descartó)");
                    return;
                }
                // The content URI uses the authority package name + ".fileprovider". The read
                // grant lets the installer open the cached file.
                Uri archivo = FileProvider.getUriForFile(getContext(),
                    getContext().getPackageName() + ".fileprovider", salida);
                Intent ins = new Intent(Intent.ACTION_VIEW);
                ins.setDataAndType(archivo, "application/vnd.android.package-archive");
                ins.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(ins);
                JSObject r = new JSObject();
                r.put("estado", "instalando");
                call.resolve(r);
            } catch (Exception e) {
                call.reject("No se pudo descargar: " + e.getMessage());
            }
        }).start();
    }

    // ─────────────── Asistente de accesorio ───────────────
    @PluginMethod
    public void accesorioConfig(PluginCall call) {
        // Stores eight flags, each defaulting to false, so an omitted option turns its feature
        // off.
        Store.p(getContext()).edit()
            .putBoolean("acc_activo", Boolean.TRUE.equals(call.getBoolean("activo", false)))
            .putBoolean("acc_alarma", Boolean.TRUE.equals(call.getBoolean("alarma", false)))
            .putBoolean("acc_apps", Boolean.TRUE.equals(call.getBoolean("apps", false)))
            .putBoolean("acc_llamadas", Boolean.TRUE.equals(call.getBoolean("llamadas", false)))
            .putBoolean("acc_notif", Boolean.TRUE.equals(call.getBoolean("notificaciones", false)))
            .putBoolean("acc_boton", Boolean.TRUE.equals(call.getBoolean("boton", false)))
            .putBoolean("acc_correo", Boolean.TRUE.equals(call.getBoolean("correo", false)))
            .putBoolean("acc_voz", Boolean.TRUE.equals(call.getBoolean("voz", false)))
            .apply();
        // Con acceso y voz activos: descargar el modelo y arrancar el servicio de escucha.
        if (Boolean.TRUE.equals(call.getBoolean("activo", false))
                && Boolean.TRUE.equals(call.getBoolean("voz", false))) {
            // The model download and the listening service start only when both activo and voz are
            // true. In every other case, WakeService is stopped.
            ModeloVoz.descargar(getContext());
            WakeService.arrancar(getContext());
        } else {
            WakeService.detener(getContext());
        }
        // Sin acceso o sin notificaciones se borran las ya guardadas.
        if (!Boolean.TRUE.equals(call.getBoolean("activo", false))
                || !Boolean.TRUE.equals(call.getBoolean("notificaciones", false))) {
            // Stored notifications are cleared when either access or notifications is off.
            NotifStore.clear(getContext());
        }
        // Con sesión real, (re)arrancar el servicio de alertas.
        try {
            // Reads the stored demo flag and token, not this call's options. The alert service
            // restarts only for a non-demo session with a token, and failures are ignored.
            if (!Store.p(getContext()).getBoolean("demo", true)
                    && !Store.p(getContext()).getString("token", "").isEmpty()) {
                Intent svc = new Intent(getContext(), AlertService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getContext().startForegroundService(svc);
                else getContext().startService(svc);
            }
        } catch (Exception ignored) {}
        call.resolve();
    }

    // READ_CONTACTS se pide en tiempo de ejecución.
    @PluginMethod
    public void contactosPermiso(PluginCall call) {
        // If permission is already granted, the call resolves concedido true at once. Otherwise
        // the answer arrives through contactosResp.
        if (getPermissionState("contactos") != PermissionState.GRANTED) {
            requestPermissionForAlias("contactos", call, "contactosResp");
            return;
        }
        JSObject r = new JSObject();
        r.put("concedido", true);
        call.resolve(r);
    }

    @PluginMethod
    public void correoEstado(PluginCall call) {
        JSObject r = new JSObject();
        // Reports whether mail is configured and which user is stored.
        r.put("configurado", Correo.configurado(getContext()));
        r.put("usuario", Correo.usuario(getContext()));
        call.resolve(r);
    }

    @PluginMethod
    public void correoGuardar(PluginCall call) {
        final String usuario = call.getString("usuario", "");
        final String clave = call.getString("clave", "");
        new Thread(() -> {
            try {
                // Validation runs inside the worker thread. The user must contain "@", and the
                // password must have at least 12 non-whitespace characters; "abcd efgh ijkl mnop"
                // counts 16.
                if (!usuario.contains("@") || clave.replaceAll("\\s", "").length() < 12) {
                    call.reject("Escribe tu correo y la contraseña de aplicación (16 letras)");
                    return;
                }
                // Credentials are stored, then tested, and a failed test deletes them again, so
                // only a working login remains. The call resolves with the test's ok and texto
                // rather than rejecting.
                Correo.guardar(getContext(), usuario, clave);
                org.json.JSONObject prueba = Correo.probar(getContext());
                if (!prueba.optBoolean("ok")) Correo.borrar(getContext());
                JSObject r = new JSObject();
                r.put("ok", prueba.optBoolean("ok"));
                r.put("texto", prueba.optString("texto"));
                call.resolve(r);
            } catch (Exception e) { call.reject("No pude guardar: " + e.getMessage()); }
        }).start();
    }

    @PluginMethod
    public void correoBorrar(PluginCall call) {
        Correo.borrar(getContext());
        call.resolve();
    }

    @PluginMethod
    public void correoEnviar(PluginCall call) {
        final String json = call.getString("borrador", "{}");
        new Thread(() -> {
            try {
                // The borrador JSON is parsed on the worker thread. Parse or send exceptions
                // reject with a generic message.
                org.json.JSONObject r = Correo.enviar(getContext(), new org.json.JSONObject(json));
                JSObject out = new JSObject();
                out.put("ok", r.optBoolean("ok"));
                out.put("texto", r.optString("texto"));
                call.resolve(out);
            } catch (Exception e) { call.reject("No se pudo enviar"); }
        }).start();
    }

    @PluginMethod
    public void borrarNotificaciones(PluginCall call) {
        NotifStore.clear(getContext());
        call.resolve();
    }

    @PluginMethod
    public void ejecutarAccion(PluginCall call) {
        final String json = call.getString("accion", "{}");
        // En un hilo aparte para no bloquear el bridge de Capacitor.
        new Thread(() -> {
            try {
                // The action result is flattened. ok, texto and datos are always present
                // (optString gives "" when a key is missing), while borrador appears only when
                // present, as a JSON string.
                org.json.JSONObject r = Telefono.ejecutar(getContext(), new org.json.JSONObject(json));
                JSObject out = new JSObject();
                out.put("ok", r.optBoolean("ok"));
                out.put("texto", r.optString("texto"));
                out.put("datos", r.optString("datos"));
                if (r.optJSONObject("borrador") != null)
                    out.put("borrador", r.optJSONObject("borrador").toString());
                call.resolve(out);
            } catch (Exception e) { call.reject("Acción no válida"); }
        }).start();
    }

    @PermissionCallback
    private void contactosResp(PluginCall call) {
        JSObject r = new JSObject();
        // Reports the state after the dialog, so a refusal resolves concedido false.
        r.put("concedido", getPermissionState("contactos") == PermissionState.GRANTED);
        call.resolve(r);
    }

    // ── Estado de los permisos especiales y de la voz para la web ──
    @PluginMethod
    public void accesorioEstado(PluginCall call) {
        // A read-only snapshot gathered on the calling thread from Telefono, ModeloVoz,
        // WakeService, preferences and system checks. Nothing is changed.
        JSObject r = new JSObject();
        r.put("notifAcceso", Telefono.listenerActivo(getContext()));
        r.put("contactosPermiso", Telefono.contactosPermiso(getContext()));
        r.put("vozModelo", ModeloVoz.listo(getContext()));
        r.put("vozBajando", ModeloVoz.bajando);
        r.put("vozPct", ModeloVoz.pct);
        r.put("vozError", ModeloVoz.error);
        // True when the app's voice interaction service is the active one on the device.
        r.put("asistentePredeterminado", VoiceInteractionService.isActiveService(getContext(),
            new ComponentName(getContext(), LestardInteractionService.class)));
        r.put("vozErrorServicio", Store.p(getContext()).getString("voz_error_servicio", ""));
        r.put("vozLecturaHaceMs", WakeService.lecturaHace());
        r.put("vozEscuchando", WakeService.corriendo);
        r.put("vozEstado", WakeService.estado());
        r.put("vozNotificacion", WakeService.avisoVisible(getContext()));
        r.put("vozLog", Store.p(getContext()).getString("voz_log", "[]"));
        r.put("superposicion", android.provider.Settings.canDrawOverlays(getContext()));
        r.put("micro", getContext().checkSelfPermission(
            android.Manifest.permission.RECORD_AUDIO)
            == android.content.pm.PackageManager.PERMISSION_GRANTED);
        call.resolve(r);
    }

    @PluginMethod
    public void abrirAjustesNotificaciones(PluginCall call) {
        try {
            Intent i = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) { call.reject("No se pudo abrir los ajustes"); }
    }

    @PluginMethod
    public void abrirAjustesApp(PluginCall call) {
        // Ajustes de la app en el sistema
        try {
            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) { call.reject("No se pudo abrir los ajustes"); }
    }

    @PluginMethod
    public void abrirAjustesAvisoVoz(PluginCall call) {
        // Abre los ajustes del canal del aviso de voz (o los de la app en versiones viejas)
        Intent i;
        // On Android 8 and later, the settings page for the WakeService.CH notification channel
        // opens directly. Older versions open the app details page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            i = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
                .putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, WakeService.CH);
        } else {
            i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName()));
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }

    // Reintenta la descarga del modelo de voz y arranca el servicio de escucha.
    @PluginMethod
    public void vozReintentar(PluginCall call) {
        // Runs the same two steps accesorioConfig runs when access and voice are on, without
        // checking the stored flags.
        ModeloVoz.descargar(getContext());
        WakeService.arrancar(getContext());
        call.resolve();
    }

    @PluginMethod
    public void abrirAjustesSuperposicion(PluginCall call) {
        try {
            // Opens the draw-over-apps permission page for this package; a launch failure rejects.
            Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getContext().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) { call.reject("No se pudo abrir los ajustes"); }
    }
}
