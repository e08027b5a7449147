package com.drabevik.monitor;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LESTARD — núcleo del asistente del accesorio.
 *
 * Arquitectura:
 *   OÍDO    → grabador propio con transcripción en el servidor (/api/app/voz);
 *             SpeechRecognizer nativo (es-CU) como respaldo.
 *   CEREBRO → esta máquina de estados. Decide, encadena turnos, confirma.
 *   SERVIDOR→ POST a /api/app/lestard (o /api/app/lestard/stream por fragmentos).
 *   BOCA    → VozNeural, con TextToSpeech nativo como respaldo.
 *
 * Estados (lo que muestra la bocina):
 *   IDLE → ESCUCHA → PIENSA → HABLA → (vuelta a ESCUCHA)   |   ERROR
 *
 * Confirmación de correo: si el servidor devuelve un borrador, se envía con
 * "sí"/"dale", o se cancela con "no"/"cancela"; ventana de 30 s.
 *
 * Inactividad: 45 s sin voz, cámara ni tareas pendientes cierran la conversación.
 */
public class AsistenteCore {

    public interface Host {
        void estado(int estado, String texto); // 0 idle · 1 escucha · 2 piensa · 3 habla · 4 error
        void nivel(float db);                  // RMS para las barras
        void borrador(JSONObject b);           // {para,asunto,texto} o null (correo pendiente)
        void respuesta(String texto);          // texto de la respuesta en pantalla
        void dicho(String texto);              // lo que se oye
        void cerrar();                         // el core terminó: cerrar la bocina

        /** Pide una captura de la cámara para la pregunta indicada. */
        default void solicitarImagen(String solicitud, String pregunta) {}
    }

    // estados de la máquina
    static final int IDLE = 0, ESCUCHA = 1, PIENSA = 2, HABLA = 3, ERROR = 4;
    static final long CONFIRMA_MS = 30000;           // ventana para confirmar un correo
    static final long INACTIVO_MS = 45000;           // cierre por inactividad
    static final Pattern ADIOS = Pattern.compile(
        "(?iu)^\\s*(?:oye\\s+)?(?:lestard[,\\s]+)?(?:gracias[,\\s]+)?" +
        "(adios|adiós|chao|chau|hasta luego|hasta mañana|nos vemos|cuelga|" +
        "ciérrate|cierrate|eso es todo|nada más|nada mas|" +
        "termina la conversación|termina la conversacion)" +
        "(?:[,\\s]+(?:lestard|gracias))?[.!¡\\s]*$");
    /**
     * This is anchored at the start. "Sí, envíalo" confirms, but a yes word later in the sentence
     * does not.
     */
    static final Pattern SI  = Pattern.compile("(?i)^\\s*(si|sí|envialo|envíalo|enviar|mandalo|mándalo|dale|confirmo|confirmado|ok|claro)\\b");
    /**
     * This is unanchored, so any whole-word "no" or cancel word anywhere in the reply cancels.
     */
    static final Pattern NO  = Pattern.compile("(?i)\\b(no|cancela|cancelar|descarta|olvidalo|olvídalo)\\b");

    private final Context contexto;
    private final Host h;
    private final Handler ui = new Handler(Looper.getMainLooper());

    private TextToSpeech tts;
    private boolean ttsListo = false;
    private boolean cerrado = false;
    private boolean ocupado = false;          // un turno a la vez
    private String escuchado = "";            // lo que ya sonó de la respuesta de este turno
    private int respuestaId = 0;              // id de la respuesta del servidor en este turno
    private volatile String peticionId = UUID.randomUUID().toString();
    private volatile int turnoId = 0;          // crece con cada turno; los callbacks viejos se descartan
    private volatile HttpURLConnection conexion = null; // la consulta viva al servidor
    private int vacios = 0;
    private int turnos = 0, reintentos = 0;
    private JSONObject pendiente = null; // borrador de correo esperando confirmación
    private long pendienteTs = 0;

    // Transcripción dudosa: procesar() no ejecuta acciones, pide repetir.
    private volatile boolean dudosaLeida = false;   // la calcula el hilo de transcripción
    private boolean dudosaSig   = false;   // la fija el reconocedor para el siguiente procesar()
    private boolean dudosaTurno = false;
    // ── INACTIVIDAD: 45 s sin voz, cámara ni tarea en curso ──
    private boolean vigilando = false;
    private long ultimaActividad = System.currentTimeMillis();
    private int hablando = 0;   // salidas de voz en curso
    private final Runnable vigila = new Runnable() {
        public void run() {
            if (cerrado) return;
            long ahora = System.currentTimeMillis();
            boolean atencion = camaraActiva || ocupado || enPausa
                    || hablando > 0 || enCola.get() > 0;
            // Nothing counts down while the camera, a turn, a pause or any speech is active. The
            // 45 s only run in true silence.
            if (atencion) ultimaActividad = ahora;
            else if (ahora - ultimaActividad > INACTIVO_MS) { expirar(); return; }
            // The check runs every 5 s, so closing happens between 45 and 50 s after the last
            // activity.
            ui.postDelayed(this, 5000);
        }
    };
    private void vigilar() {
        // One watcher per core. It keeps reposting itself until the core closes or expires.
        if (vigilando) return;
        vigilando = true;
        ultimaActividad = System.currentTimeMillis();
        ui.postDelayed(vigila, 5000);
    }
    private void expirar() {
        if (cerrado) return;
        pendiente = null; h.borrador(null);
        // The turn bump comes before decir(), so decir() captures the new id and its close
        // callback still runs.
        turnoId++; abortarRed(); paraGrabador();
        // ocupado stays true so escuchar() and pending retries do nothing while the farewell
        // plays. cerrar() ends everything after it.
        ocupado = true;
        h.respuesta("Me quedo atento. Llámame con «Oye Lestard».");
        decir("Me quedo atento. Llámame con Oye Lestard.", this::cerrar);
    }

    private VozNeural neural;                 // la voz neural (nube)
    private static final String[] RELLENO = {"Un momento.", "Déjame ver.", "Voy a revisar."};

    private volatile long finVozMs = 0; // cuándo terminó de hablar la usuaria
    // true desde que se detecta voz de la usuaria hasta que llega su texto
    private volatile boolean usuarioHablando = false;
    private volatile boolean inicioMicroAnotado = false;

    // el grabador del turno actual (para abortar)
    private GrabadorVoz grab;
    // Grabador que escucha mientras Lestard piensa o habla: si la usuaria
    // interviene, corta la respuesta y se convierte en el grabador del turno.
    private GrabadorVoz grabInt;
    private void arrancaInterrupcion() {
        // Interruption needs the cloud recorder, and at most one may run at a time.
        if (cerrado || enPausa || !vozNube || grabInt != null) return;
        WakeService.pausar(60_000);
        final GrabadorVoz g = new GrabadorVoz(true);
        grabInt = g;
        g.iniciar(new GrabadorVoz.Fin() {
            public void empezo() {
                ui.post(() -> {
                    if (cerrado || enPausa || grabInt != g) return;
                    esperaImagen = null;
                    // This must run before turnoId changes and before the next procesar() clears
                    // escuchado. It reports the interrupted answer's id and whatever of it already
                    // sounded.
                    avisarInterrupcion();
                    porInterrupcion = true;
                    usuarioHablando = true;
                    hablandoVideo = false;
                    turnoId++;
                    abortarRed();
                    ocupado = false;
                    pendiente = null;
                    enCola.set(0);
                    alTerminar = null;
                    finFlujo = false;
                    paraVoz();
                    grabInt = null;
                    // listo() below accepts audio only while grab is this recorder. Without this
                    // handover, the interruption's recording would be dropped.
                    grab = g; // el grabador de interrupción pasa a ser el del turno
                    vacios = 0;
                    h.estado(ESCUCHA, "Te escucho…"); h.dicho("");
                });
            }
            public void finDetectado(long ms) { finVozMs = ms; }
            public void listo(byte[] wav, boolean vozReal) {
                ui.post(() -> {
                    // porInterrupcion goes false once escucharNube() starts a normal recorder. A
                    // late result from this one is then ignored.
                    if (cerrado || enPausa || grab != g || !porInterrupcion) return;
                    if (vozReal && wav != null) {
                        reintentos = 0;
                        // This reads turnoId now, not at creation. The turnoId++ in empezo()
                        // already made the interruption its own turn.
                        transcribir(wav, turnoId);
                    } else sinVoz();
                });
            }
            // A failed interruption recorder is simply dropped. The next speak or think step
            // starts a new one. Once it is the turn's recorder, its failure goes back to listening.
            public void error(String m) { ui.post(() -> { if (grabInt==g) grabInt=null; else if (grab==g) escuchar(); }); }
        }, r -> ui.post(() -> h.nivel(r)), 86_400_000L);
    }
    // true mientras el turno vigente salió del grabador de interrupción
    private volatile boolean porInterrupcion = false;
    private int ecos = 0; // ecos detectados seguidos
    private String ultimaRespuesta = ""; // lo último que dijo Lestard
    // imágenes que viajan con la consulta
    private volatile JSONArray imagenIds = new JSONArray();

    // Centro de Lestard: cámara y observaciones de video
    private final ObservacionVideo observacionesVideo = new ObservacionVideo();
    private boolean camaraActiva = false;
    private boolean entregaVisual = false;
    private boolean hablandoVideo = false;
    private String camaraEstado = "apagada";

    // una lectura visual por pregunta
    private String imagenSolicitud = "";
    private String esperaImagen = null;
    private int esperaImagenTurno = 0;

    private final CapturaPorPregunta capturaTurno = new CapturaPorPregunta();

    public AsistenteCore(Context c, Host host) {
        contexto = c.getApplicationContext();
        h = host;
    }

    // ═════════════════════════════════════════════════════════════
    //   CONTROL EXTERNO (lo llama el Activity)
    // ═════════════════════════════════════════════════════════════

    /** PAUSAR: corta voz, micrófono, red y el borrador pendiente, y suelta el
     *  micrófono de conversación. La marca enPausa impide que los callbacks
     *  vuelvan a abrir la escucha. reanudar() la retoma. */
    public void pausar() {
        if (cerrado) return;
        // The pause flag is set first, so every callback's enPausa check rejects reopening the
        // microphone.
        enPausa = true;
        turnoId++;
        abortarRed(); paraGrabador();
        ocupado = false;
        pendiente = null;
        try { if (sr != null) sr.destroy(); } catch (Exception e) {} sr = null;
        paraVoz();
        h.borrador(null);
        h.estado(IDLE, ""); h.dicho("");
        h.respuesta("");
        // Same pairing as cerrar(). reanudar() goes through iniciar(), which takes them again.
        if (tengoMic) { tengoMic = false; AudioConversacion.soltar(contexto); WakeService.soltar(); }
        WakeService.reanudarAhora();
    }

    /** REANUDAR: volver a escuchar. */
    public void reanudar() {
        if (cerrado) return;
        enPausa = false;
        rutaTranscripcion.reiniciar();
        vozNube = true; fallosNube = 0;
        vacios = 0; reintentos = 0;
        iniciar();
    }

    /** Botón Hablar: atiende ya, cortando la respuesta o la consulta en curso. */
    public void hablarAhora() {
        if (cerrado) return;
        hablandoVideo=false;
        esperaImagen=null;
        // The interrupted answer must be reported before the turn changes and speech stops.
        avisarInterrupcion();
        turnoId++;
        abortarRed(); paraGrabador();
        paraVoz();
        enPausa = false; // oprimir el botón reanuda si estaba en pausa
        ocupado = false; vacios = 0;
        escuchar();
    }

    private void fallo(String estado, String texto) {
        h.estado(ERROR, estado);
        h.respuesta(texto);
        // The 5 s delay leaves the error text on screen before closing.
        ui.postDelayed(this::cerrar, 5000);
    }

    public void iniciar() {
        SharedPreferences p = Store.p(contexto);
        if (!p.getBoolean("acc_activo", false)) {
            fallo("El accesorio está apagado", "Actívalo en DRABEVIK > Más > Accesorio del teléfono.");
            return;
        }
        // A missing "demo" key counts as demo mode and refuses to start.
        if (p.getBoolean("demo", true) || p.getString("token", "").isEmpty()) {
            fallo("Sin sesión", "Abre DRABEVIK e inicia sesión con datos reales para hablar con Lestard.");
            return;
        }
        if (contexto.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            fallo("Sin permiso de micrófono",
                "Abre DRABEVIK, ve a Lestard y toca el micrófono una vez para darle permiso.");
            return;
        }
        // el micrófono se toma una vez por conversación, no por pregunta
        if (!tengoMic) {
            tengoMic = true;
            WakeService.tomar();
            AudioConversacion.tomar(contexto);
        }
        if (neural == null) neural = new VozNeural(contexto, this::respaldoVoz);
        RegistroInicio.etapa(contexto, "Ruta de audio preparada");
        calienta();
        escuchar();
        // el TTS nativo es solo respaldo: se prepara después de abrir la escucha
        ui.post(() -> { if (!cerrado && !enPausa) prepararVozLocal(); });
    }

    private void prepararVozLocal() {
        if (tts != null) return;
        tts = new TextToSpeech(contexto, estado -> {
            ttsListo = estado == TextToSpeech.SUCCESS;
            if (!ttsListo) return;
            tts.setLanguage(new Locale("es", "ES"));
            tts.setSpeechRate(1.08f);
            tts.setAudioAttributes(AudioConversacion.atributos());
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                // onDone and onError both remove the id, so each utterance's callback runs once at
                // most, on the main thread like the rest of the conversation.
                void fin(String id) {
                    Runnable al = alAcabar.remove(id);
                    if (al != null) ui.post(al);
                }
                @Override public void onDone(String id) { fin(id); }
                @Override public void onError(String id) { fin(id); }
                @Override public void onStart(String id) {}
            });
        });
    }

    // Respaldo con el TTS de Android cuando la voz neural no está disponible.
    private void respaldoVoz(String frase, Runnable al) {
        // Without a ready engine or any text, the callback runs at once so the conversation chain
        // keeps moving.
        if (tts == null || !ttsListo || frase == null || frase.isEmpty()) {
            if (al != null) al.run(); return;
        }
        String id = "v" + (seqV++);
        // registrar el callback ANTES de speak(): onDone puede llegar enseguida
        if (al != null) alAcabar.put(id, al);
        int r = tts.speak(frase, TextToSpeech.QUEUE_ADD, null, id);
        // On failure the callback is removed and run here. remove() returns null if it already
        // ran, so it runs at most once.
        if (r != TextToSpeech.SUCCESS) {
            Runnable dead = alAcabar.remove(id);
            if (dead != null) dead.run();
        }
    }

    private boolean vozSilenciada = false;
    private final ConcurrentHashMap<String, Runnable> alAcabar = new ConcurrentHashMap<>();
    private int seqV = 0;
    /**
     * This starts at -1 so turn 0 can still be measured.
     */
    private int vozMedidaTurno=-1;
    private String fuente = ""; // etiqueta que acompaña al texto mostrado
    private boolean tengoMic = false; // si la conversación sostiene el micrófono
    private boolean enPausa = false;  // pausado a propósito por la usuaria (no reenciende solo)
    // el silencio del micrófono desde el auricular retiene WakeService
    private boolean silencioRetieneWake = false;

    // Respuesta por fragmentos: enCola cuenta las frases aún por sonar; al
    // vaciarse, si el servidor ya terminó (finFlujo), corre alTerminar.
    private final AtomicInteger enCola = new AtomicInteger();
    private String hablado = "";              // fragmentos recibidos en ESTE turno
    private Runnable alTerminar = null;       // el cierre, guardado mientras la cola se vacía
    private boolean finFlujo = false;         // ¿el servidor ya terminó de mandar el texto?
    private boolean flujo = false;            // la respuesta llegó por fragmentos


    // ═════════════════════════════════════════════════════════════
    //   BOCA
    // ═════════════════════════════════════════════════════════════
    private void paraVoz() {
        try { if (neural != null) neural.parar(); } catch (Exception e) {}
        // Pending callbacks are dropped before stop(), so stopping never fires the continuation of
        // a cancelled utterance.
        try { alAcabar.clear(); if (tts != null) tts.stop();    } catch (Exception e) {}
    }

    private void habla(String texto, Runnable al) {
        if (vozSilenciada) { if (al != null) al.run(); return; }

        hablando++; // la conversación está saliendo por la bocina
        final boolean[]liberado = {false};
        // liberado makes the count drop once even if the callback fires twice. The floor of 0
        // covers camara() zeroing hablando while outputs are still in flight.
        Runnable unaSalida = () -> {
            if (!liberado[0]) { liberado[0]=true;
                hablando=Math.max(0,hablando-1); ultimaActividad=System.currentTimeMillis();}
            if (al != null) al.run();
        };

        if (neural != null) {
            final int idTurno = turnoId;
            neural.hablar(texto, unaSalida,
                // al empezar a sonar: estado HABLA y medición de la primera voz
                () -> ui.post(() -> {
                    // The start-of-audio callback from an older turn must not set the HABLA state.
                    if (!cerrado && idTurno==turnoId) {
                        h.estado(HABLA,"Lestard");
                        // tiempo desde el fin de voz de la usuaria hasta el primer audio
                        if (finVozMs>0&&vozMedidaTurno!=idTurno) {
                            vozMedidaTurno=idTurno;
                            Log.i("LestardTiempo","primera_voz_desde_fin_detectado_ms="+
                                    (SystemClock.elapsedRealtime()-finVozMs));
                        }
                    }}));
        } else {
            respaldoVoz(VozNeural.limpia(texto), unaSalida);
        }
    }

    // ═════════════════════════════════════════════════════════════
    //   OÍDO — grabador propio con transcripción en la nube; el
    //   SpeechRecognizer nativo queda como respaldo.
    // ═════════════════════════════════════════════════════════════
    private SpeechRecognizer sr;

    private boolean vozNube = true;
    private int fallosNube = 0;
    private final RutaTranscripcion rutaTranscripcion = new RutaTranscripcion();

    private void abortarRed() {
        // Clear the field first, so the request's own finally block sees a different value and
        // leaves it alone. Disconnect off the main thread so the caller never waits on it.
        final HttpURLConnection x = conexion;
        conexion = null;
        if (x != null) {
            new Thread(() -> {
                try { x.disconnect(); } catch (Exception e) {}
            }, "cancelar-respuesta").start();
        }
    }

    private void paraGrabador() {
        try { if (grab != null) grab.detener(); } catch (Exception e) {}
        grab = null;
        paraInterrupcion();
    }

    private void paraInterrupcion() {
        try { if (grabInt != null) grabInt.detener(); } catch (Exception e) {}
        grabInt = null;
    }

    // Un texto que repite casi todo lo que Lestard acaba de decir es su propio eco.
    private boolean esEco(String texto) {
        // The spoken record is the previous answer plus the fragments of the current one. An
        // interruption heard halfway through a streamed answer is compared against both.
        String dicho = (ultimaRespuesta + " " + hablado).toLowerCase()
                .replaceAll("[^a-záéíóúñ0-9 ]", " ");
        String[] palabras = texto.toLowerCase().replaceAll("[^a-záéíóúñ0-9 ]", " ").trim()
                .split("\\s+");
        // Splitting a blank string gives [""], not an empty array. Text with nothing left after
        // cleaning is treated as an echo.
        if (palabras.length == 0 || palabras[0].isEmpty()) return true;
        int coinciden = 0;
        for (String palabra : palabras) {
            // Both sides are padded with spaces, so only whole words match. "mar" does not match
            // inside "mañana".
            if (palabra.length() > 2 && (" " + dicho + " ").contains(" " + palabra + " ")) coinciden++;
        }
        // Worked example: 5 words with 4 found in what was just said gives 40 >= 35, so it counts
        // as an echo. 3 words with 2 found gives 20 < 21, so it does not. Utterances under 3 words
        // are never treated as echoes here. Words of 1–2 letters still count in the total but can
        // never match.
        return palabras.length >= 3 && coinciden * 10 >= palabras.length * 7;
    }

    private void escucharNube() {
        if (!WakeService.microLibre()) {
            // el micrófono aún está ocupado: reintentar enseguida
            ui.postDelayed(() -> { if (!cerrado && !enPausa && !ocupado) escucharNube(); }, 60);
            return;
        }
        // A turn recorded here is a normal turn, so the echo check in transcribir() does not
        // apply.
        paraInterrupcion(); porInterrupcion = false;
        WakeService.pausar(60_000);
        h.estado(ESCUCHA, "Te escucho…"); h.dicho("");
        try { if (sr != null) sr.destroy(); } catch (Exception e) {} sr = null;
        try { if (grab != null) grab.detener(); } catch (Exception e) {}
        final int T = turnoId;
        final GrabadorVoz gr = new GrabadorVoz(); grab = gr;
        gr.iniciar(new GrabadorVoz.Fin() {
            public void preparado() {
                if (inicioMicroAnotado) return;
                inicioMicroAnotado = true;
                RegistroInicio.etapa(contexto, "Micrófono grabando");
            }
            public void empezo() { usuarioHablando=true; calienta(); }
            public void finDetectado(long ms) { finVozMs = ms; }
            public void listo(byte[] wav, boolean vozReal) {
                ui.post(() -> {
                    if (cerrado || T != turnoId || enPausa || grab != gr) return;
                    if (vozReal && wav != null) {
                        reintentos = 0; transcribir(wav, T);
                    } else sinVoz();
                });
            }
            public void error(String m) {
                ui.post(() -> {
                    if (cerrado || T != turnoId || enPausa || grab != gr) return;
                    reintentos++;
                    // tres fallos seguidos: pasar al reconocedor nativo
                    if (reintentos >= 3) {
                        vozNube = false;
                        rutaTranscripcion.pausar(SystemClock.elapsedRealtime());
                        escuchar();
                        return;
                    }
                    h.estado(ESCUCHA, reintentos > 1 ? "Reconectando el micrófono…" : "Te escucho…");
                    ui.postDelayed(() -> { if (!cerrado && !ocupado && T == turnoId) escuchar(); },
                                   reintentos * 700L);
                });
            }
        }, r -> ui.post(() -> h.nivel(r)), 10_000);
    }
    private void calienta() {
        // aviso al servidor para que prepare la respuesta mientras la usuaria habla
        new Thread(() -> { try { Nube.calentar(contexto); } catch (Exception e) {} }).start();
    }

    private void transcribir(byte[] wav, int T) {
        // While transcribing, ocupado blocks escuchar() and its retries from opening a new
        // recorder.
        ocupado = true;
        h.estado(PIENSA,"Entendiendo…");
        new Thread(() -> {
            // dudosaLeida is written on this thread and read on the main thread after the post,
            // hence volatile.
            dudosaLeida = false; String voz = null; boolean ok = false;
            HttpURLConnection c = null;
            try {
                SharedPreferences p = Store.p(contexto);
                c = (HttpURLConnection) new URL(
                    p.getString("base","").replaceAll("/$","") + "/api/app/voz").openConnection();
                // Publishing the connection lets abortarRed() cut the upload. A disconnect lands
                // in the catch, and the turn check drops the result.
                conexion = c; // este turno puede abortarse
                c.setConnectTimeout(8000); c.setReadTimeout(25000);
                c.setRequestMethod("POST"); c.setDoOutput(true);
                // The WAV size is known, so the body streams with a fixed length instead of being
                // buffered.
                c.setFixedLengthStreamingMode(wav.length);
                c.setRequestProperty("Authorization", "Bearer " + p.getString("token", ""));
                c.setRequestProperty("Content-Type", "audio/wav");
                try (OutputStream o = c.getOutputStream()) { o.write(wav); }
                if (c.getResponseCode() == 200) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                    StringBuilder sb = new StringBuilder(); String ln;
                    while ((ln = r.readLine()) != null) sb.append(ln);
                    r.close();
                    JSONObject j = new JSONObject(sb.toString());
                    voz = j.optString("texto", "").trim();
                    dudosaLeida = j.optBoolean("dudosa", false);
                    ok = true;
                }
            } catch (Exception e) { voz = null; } finally {
                if (c != null) {
                    try { c.disconnect(); } catch (Exception e) {}
                    // Clear only if no newer request has replaced this connection in the meantime.
                    if (conexion == c) conexion = null;
                }
            }
            final String vozF = voz;
            final boolean okF = ok;
            ui.post(() -> {
                // A result for a turn that was replaced, paused or closed is discarded without
                // touching ocupado.
                if (cerrado || T != turnoId || enPausa) return;
                ocupado = false;
                usuarioHablando=false;
                if (!okF) {
                    // dos fallos seguidos de la nube: pasar al reconocedor nativo
                    fallosNube++;
                    // Two failed uploads in a row switch to the native recognizer.
                    // RutaTranscripcion decides when the cloud is tried again.
                    if (fallosNube >= 2) {
                        vozNube = false;
                        rutaTranscripcion.pausar(SystemClock.elapsedRealtime());
                    }
                    escuchar(); return;
                }
                fallosNube = 0;
                // An empty transcript is a silent retry, not a cloud failure. fallosNube was
                // already reset above.
                if (vozF == null || vozF.isEmpty()) { sinVoz(); return; }
                // una interrupción que solo repite lo que dijo Lestard es su eco: se descarta
                if (porInterrupcion && esEco(vozF)) {
                    ecos++;
                    porInterrupcion = false; sinVoz(); return;
                }
                if (porInterrupcion) ecos = 0;
                porInterrupcion = false;
                fuente = "";
                dudosaSig = dudosaLeida;
                procesar(vozF);
            });
        }).start();
    }

    void escuchar() {
        if (cerrado || ocupado || enPausa) return;
        // una observación de video pendiente tiene prioridad sobre la escucha
        if (intentarObservacionVideo()) return;
        usuarioHablando=false;
        vigilar();
        // la ruta en la nube se vuelve a intentar cuando RutaTranscripcion lo permite
        if (!vozNube && rutaTranscripcion.puedeReintentar(SystemClock.elapsedRealtime())) {
            vozNube = true; fallosNube = 0; reintentos = 0;
        }
        if (vozNube) { escucharNube(); return; }
        if (!SpeechRecognizer.isRecognitionAvailable(contexto)) {
            fallo("Este teléfono no tiene reconocimiento de voz", ""); return;
        }
        WakeService.pausar(60_000);
        h.estado(ESCUCHA, "Te escucho…"); h.dicho("");
        try { if (sr != null) sr.destroy(); } catch (Exception e) {} // mata el oído anterior antes de armar uno nuevo
        final int T = turnoId;
        final SpeechRecognizer reconocimiento = SpeechRecognizer.createSpeechRecognizer(contexto);
        sr = reconocimiento;
        reconocimiento.setRecognitionListener(new RecognitionListener() {
            public void onReadyForSpeech(Bundle b) { reintentos = 0; }
            public void onBeginningOfSpeech() {
                usuarioHablando=true;
            }
            public void onRmsChanged(float r) { h.nivel(r); } // barras
            public void onPartialResults(Bundle b) { // lo que se va oyendo (en vivo)
                // A recognizer replaced by a newer one may still deliver callbacks. They are
                // dropped by comparing with sr.
                if (cerrado || enPausa || T != turnoId || sr != reconocimiento) return;
                ArrayList<String> p = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (p != null && !p.isEmpty()) h.dicho("“" + p.get(0) + "”");
            }
            public void onEndOfSpeech() {}
            public void onResults(Bundle b) {
                if (cerrado || enPausa || T != turnoId || sr != reconocimiento) return;
                ArrayList<String> r = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                String txt = (r != null && !r.isEmpty()) ? r.get(0) : "";
                usuarioHablando=false;
                if (txt.trim().isEmpty()) { sinVoz(); return; }
                // The native recognizer may omit confidence scores, so RutaTranscripcion.dudosa()
                // must accept null.
                dudosaSig = RutaTranscripcion.dudosa(
                    b.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES)); // puede llegar nulo
                fuente = ""; procesar(txt.trim());
            }
            public void onError(int e) {
                if (cerrado || enPausa || T != turnoId || sr != reconocimiento) return;
                if (e == SpeechRecognizer.ERROR_NO_MATCH
                        || e == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                    sinVoz();
                } else if (e == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                    fallo("Sin permiso de micrófono",
                        "Abre DRABEVIK, ve a Lestard y toca el micrófono una vez para darle permiso.");
                } else {
                    // error transitorio: reintentar con demora creciente
                    reintentos++;
                    // Delays grow 600, 1200, 1800 ms… and reach the 8000 ms cap at the 14th
                    // consecutive error.
                    long demora = Math.min(8000, reintentos * 600L);
                    h.estado(ESCUCHA, reintentos > 2 ? "Reconectando el micrófono…" : "Te escucho…");
                    ui.postDelayed(() -> { if (!cerrado && !ocupado) escuchar(); },
                                   demora);
                }
            }
            public void onBufferReceived(byte[] b) {}
            public void onEvent(int t, Bundle b) {}
        });
        // nombres propios que el reconocedor debe favorecer
        ArrayList<String> ayuda = new ArrayList<>(Arrays.asList(
            "Lestard", "Ramiro", "Teodoro", "Anselmo", "DRABEVIK", "Gamarra",
            "Loma", "Güines", "Hermes", "WhatsApp", "Mikrotik"));
        Intent it = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        it.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-CU");
        it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "es-CU");
        it.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        it.putStringArrayListExtra("android.speech.extra.BIASING_STRINGS", ayuda);
        it.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        it.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, contexto.getPackageName());
        it.putExtra("android.speech.extra.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 1200L);
        it.putExtra("android.speech.extra.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 900L);
        try { sr.startListening(it); }
        catch (Exception e) {
            reintentos++;
            ui.postDelayed(() -> { if (!cerrado && !ocupado) escuchar(); }, Math.min(8000, reintentos*600L));
        }
    }

    // sin voz inteligible → reabre el mic en silencio (no es error).
    void sinVoz() {
        vacios++;
        // tras varios vacíos seguidos, espera un poco más
        ui.postDelayed(() -> { if (!cerrado && !ocupado) escuchar(); }, vacios > 3 ? 900 : 300);
    }

    // ═════════════════════════════════════════════════════════════
    //   CEREBRO — un turno (orden rápida local, o consulta al servidor)
    // ═════════════════════════════════════════════════════════════
    void procesar(String texto) {
        // The flag is read and cleared together, so a doubtful transcription affects exactly one
        // procesar() call.
        final boolean dudosaSig = this.dudosaSig;
        this.dudosaSig = false;
        dudosaTurno=dudosaSig;
        // con la cámara activa, una pregunta visual pide primero su propia captura
        if (!dudosaSig&&ContextoVisual.necesitaImagen(texto,camaraActiva)&&
            camaraActiva&&!"error".equals(camaraEstado)&&
            !"pendiente_permiso".equals(camaraEstado)&&!entregaVisual) {
            esperaImagen=texto;
            imagenIds=new JSONArray();
            String solicitud=capturaTurno.pedir(texto);
            imagenSolicitud=solicitud;
            // The turn is bumped here and recorded in esperaImagenTurno. lecturaCamara() only
            // accepts a capture for this exact turn.
            int turno=turnoId+1;
            turnoId=turno;
            esperaImagenTurno=turno;
            ocupado=true;
            h.dicho(texto);
            h.estado(PIENSA,"Leyendo la imagen de esta pregunta…");
            arrancaInterrupcion();
            h.solicitarImagen(solicitud,texto);
            // si la captura no llega a tiempo, se avisa y se vuelve a escuchar
            ui.postDelayed(() -> {
                if (!cerrado&&turno==turnoId&&capturaTurno.esperando(solicitud)) {
                    capturaTurno.cancelar(); esperaImagen=null; ocupado=false;
                    paraInterrupcion();
                    decir("No pude terminar la lectura de esta captura. "+
                        "No voy a usar la imagen anterior.",this::escuchar);
                }
            },65_000);
            return;
        }
        entregaVisual=false;
        esperaImagen=null;
        ultimaActividad=System.currentTimeMillis();
        if (!dudosaSig && ADIOS.matcher(texto).find()) {
            h.respuesta("Cuando quieras me llamas.");
            decir("Hasta luego.",this::cerrar);
            return;
        }

        // ¿confirmación de correo pendiente?
        if (pendiente != null) {
            // The send path needs a confident transcription within 30 s. Example: "sí" 31 s after
            // the draft falls through and discards it. The cancel path below accepts any "no" at
            // any time, even a doubtful one.
            if (System.currentTimeMillis() - pendienteTs <= CONFIRMA_MS && !dudosaSig && SI.matcher(texto).find()) { enviarPend(); return; }
            if (NO.matcher(texto).find()) { cancelarPend(); return; }
            // Anything other than yes or no discards the draft before the new question is handled.
            pendiente = null; h.borrador(null); // algo distinto ⇒ se descarta y sigue el flujo
        }

        turnoId++;                                    // cancela el anterior
        peticionId = UUID.randomUUID().toString();
        respuestaId=0;
        escuchado="";
        ocupado = true;
        h.estado(PIENSA, "Pensando…");
        h.dicho("“" + texto + "”" + fuente);
        fuente = "";
        enCola.set(0); hablado = ""; finFlujo = false; flujo = false; alTerminar = null;
        arrancaInterrupcion();  // se puede interrumpir también mientras piensa
        final int T = turnoId;
        final JSONObject cuerpo;
        // The request body is built on the main thread before the worker starts. Camera state and
        // imagenIds are captured as they are now.
        try { cuerpo = cuerpo(texto,null,0); }
        catch (Exception e) { ocupado = false; fallo("No pude preparar la consulta", ""); return; }
        new Thread(() -> {
            String respuesta; JSONObject con = null;
            try {
                // órdenes que se resuelven en el teléfono sin consultar al servidor
                JSONObject tel = Rapido.analiza(texto);
                if (tel != null) {
                    String tipo = tel.optString("tipo");
                    respuesta = "";
                    if ("_callar".equals(tipo)) {
                        paraVoz();
                    } else if ("_decir".equals(tipo)) {
                        respuesta = tel.optString("texto");
                    } else if (dudosaSig) {
                        respuesta = "No te entendí con seguridad. ¿Dijiste «" + texto
                            + "»? Si es eso, repítemelo más claro y lo hago.";
                    } else {
                        JSONObject hecho = Telefono.ejecutar(contexto, tel);
                        respuesta = hecho.optString("texto", !hecho.optBoolean("ok") ? "No pude hacerlo." : "Listo.");
                    }
                    final String tF = respuesta;
                    ui.post(() -> {
                        if (T != turnoId || cerrado) return; // una orden reemplazada no sale
                        ocupado = false;
                        h.respuesta(tF);
                        decir(tF, () -> {
                            if (cerrado) return;
                            vacios = 0;
                            escuchar();
                        });
                    });
                    return;
                }
                JSONObject rsp = preguntarFlujo(texto, T, cuerpo);
                if (T != turnoId || cerrado) return;
                final int idRespuesta=rsp.optInt("id",0);
                // respuestaId is only touched on the main thread, and only if the turn is still
                // current. avisarInterrupcion() relies on it.
                ui.post(() -> { if(T==turnoId)respuestaId=idRespuesta; });
                con = rsp.optJSONObject("accion_telefono");
                respuesta = rsp.optString("texto", "");
                // The same rule applies to server-requested phone actions: a doubtful turn only
                // gets text, never an action.
                if (con != null && dudosaSig) {
                    // con una transcripción dudosa no se ejecuta nada en el teléfono
                    if (respuesta.isEmpty())
                        respuesta = "No te entendí con seguridad. Repítemelo más claro y lo hago.";
                    con = null;
                }
                if (con != null) {
                    if (T != turnoId || cerrado) return;
                    JSONObject tr = Telefono.ejecutar(contexto, con);
                    String tipo = con.optString("tipo");
                    // Only this branch leaves con non-null. A draft becomes the pending email;
                    // every other outcome clears con at the end.
                    if (tr.optBoolean("ok") && tr.optJSONObject("borrador") != null) {
                        // hay que confirmar el envío: se guarda el borrador
                        con = tr.optJSONObject("borrador");
                        respuesta = "Preparé este correo para " + con.optString("para","(sin destinatario)")
                            + ", asunto «" + con.optString("asunto") + "»: " + con.optString("texto") + ". ¿Lo envío?";
                    } else {
                        // notificaciones o correo leídos: el servidor responde con su contenido
                        if ((("leer_notificaciones".equals(tipo)||"leer_correo".equals(tipo))
                                && tr.optBoolean("ok"))) {
                            // This is a second, non-streamed request with the phone's data, linked
                            // by the first answer's id. Its text replaces the first one.
                            JSONObject r2 = preguntar(texto, tr.optString("datos",""), rsp.optInt("id",0));
                            if (T != turnoId || cerrado) return;
                            respuesta = r2.optString("texto", respuesta);
                        } else if (!tr.optBoolean("ok")) {
                            respuesta = (respuesta.isEmpty() ? "" : respuesta + " ")
                                + tr.optString("texto","");
                        } else if (("buscar_multimedia".equals(tipo)||"control_multimedia".equals(tipo))
                                && tr.optBoolean("ok")) {
                            respuesta = tr.optString("texto","Listo.");
                        } else if (respuesta.isEmpty()) respuesta = tr.optString("texto", "Listo.");
                        con = null;
                    }
                }
            } catch (Exception e) {
                if (T != turnoId || cerrado) return;
                con = null;
                respuesta = "No pude hablar con el monitor. Revisa la conexión.";
            }
            final JSONObject conF = con; final String tF = respuesta;
            ui.post(() -> {
                if (T != turnoId || cerrado) return;
                ocupado = false;
                // pendiente is overwritten every turn. A null conF clears any earlier draft, and
                // the 30 s window starts from here.
                pendiente = conF; pendienteTs = System.currentTimeMillis(); h.borrador(conF);
                h.respuesta(tF);
                turnos++;
                ultimaRespuesta = tF;
                // Worked example: fragments "Hola. Hoy" already queued and final text "Hola. Hoy
                // llueve." leave only "llueve." to speak. If the final text does not start with
                // the fragments, the whole text is queued again.
                if (flujo) {
                    // quitar lo que ya se encoló por fragmentos (por prefijo) y hablar el resto
                    String cola = tF.replaceAll("\\s+", " ").trim();
                    String d = hablado.replaceAll("\\s+", " ").trim();
                    if (!d.isEmpty() && cola.startsWith(d)) cola = cola.substring(d.length()).trim();
                    if (!cola.isEmpty()) encola(cola, T);
                    finFlujo = true;
                    final Runnable fin = () -> { if (!cerrado) { vacios = 0; escuchar(); } };
                    alTerminar = fin;
                    // All fragments may have finished before "fin" arrived. In that case, close
                    // the turn now, because no encola callback is left to do it.
                    if (enCola.get() <= 0) { alTerminar = null; fin.run(); }
                    return;
                }
                decir(tF, () -> { if (!cerrado) { vacios = 0; escuchar(); } }); // respuesta completa de una sola vez
            });
        }).start();
    }

    // encola una frase del turno; al vaciarse la cola corre el cierre guardado
    private void encola(String fr, int T) {
        if (cerrado || T != turnoId) return;
        if (fr == null || fr.isEmpty()) return;
        if (hablando == 0) h.estado(PIENSA, "Preparando voz…");
        arrancaInterrupcion();
        // The count goes up before habla() so the completion callback can never see it below the
        // true value.
        enCola.incrementAndGet();
        habla(fr, () -> ui.post(() -> {
            if (T != turnoId || cerrado) return;
            escuchado += fr + " ";
            // silenciarVoz() can zero the count while phrases are still in flight, so the
            // decrement can go negative. It is clamped back to 0.
            if (enCola.decrementAndGet() <= 0) {
                enCola.set(0);
                Runnable f = alTerminar;
                // The closing step runs only once the server has finished. An empty queue
                // mid-stream just waits for more fragments.
                if (finFlujo && f != null) { alTerminar = null; f.run(); }
            }
        }));
    }

    JSONObject preguntarFlujo(String pregunta,int T,JSONObject cuerpo) throws Exception {
        // A cancelled turn throws instead of opening a connection. The caller's catch then drops
        // it through its turnoId check.
        if(cerrado||T!=turnoId) throw new IOException("Turno cancelado");
        SharedPreferences p=Store.p(contexto);
        String base=p.getString("base","").replaceAll("/$",""), token=p.getString("token","");
        HttpURLConnection c=(HttpURLConnection)new URL(
            base+"/api/app/lestard/stream").openConnection();
        conexion=c;
        try {
            c.setConnectTimeout(10000); c.setReadTimeout(100000);
            c.setRequestMethod("POST"); c.setDoOutput(true);
            c.setRequestProperty("Authorization","Bearer "+token);
            c.setRequestProperty("Content-Type","application/json");
            c.setRequestProperty("Accept","text/event-stream");
            try(OutputStream o=c.getOutputStream()){o.write(cuerpo.toString().getBytes("UTF-8"));}
            int code=c.getResponseCode();
            // servidor sin flujo: consulta normal
            if(code==404||code==405) return enviarCuerpo(cuerpo);
            if(code!=200) throw new IOException("HTTP "+code);
            flujo=true;
            BufferedReader r=new BufferedReader(new InputStreamReader(c.getInputStream(),"UTF-8"));
            String ln; JSONObject ev;
            while((ln=r.readLine())!=null) {
                // Only SSE "data:" lines are parsed. Comments, event names and blank separators
                // are skipped.
                if(!ln.startsWith("data:")) continue;
                ev=new JSONObject(ln.substring(5).trim());
                // The last work id is persisted as soon as the stream reports it.
                if(ev.has("trabajo")) Store.p(contexto).edit()
                    .putString("ultimoTrabajo",ev.optString("trabajo")).apply();
                if(ev.has("f")) {
                    // fragmento de la respuesta: se muestra y se encola para hablarlo
                    final String f=ev.optString("f");
                    // Fragments are posted in arrival order. The turn check drops those that land
                    // after a newer turn began.
                    ui.post(()->{
                        if(T!=turnoId||cerrado) return;
                        hablado+=f+" ";
                        h.respuesta(hablado.trim());
                        encola(f,T);
                    });
                    continue;
                }
                if(ev.has("fin")) return ev.getJSONObject("fin");
                if(ev.has("error")) throw new IOException(ev.optString("error"));
            }
            // A stream that ends without "fin" is a failure. The caller answers with the
            // connection error text.
            throw new IOException("flujo cortado");
        } finally {
            try{c.disconnect();}catch(Exception e){}
            // Same rule as transcribir(): never clear a connection that belongs to a newer
            // request.
            if(conexion==c) conexion=null;
        }
    }

    // ── CENTRO DE LESTARD ──
    void camara(boolean activa, String estado) {
        // Only edges matter. Repeated calls with the same state just update camaraEstado.
        boolean abriendo=activa&&!camaraActiva;
        boolean cerrando=!activa&&camaraActiva;
        camaraActiva=activa;
        camaraEstado=estado==null?"preparando":estado;
        if(abriendo) {
            pendiente=null; h.borrador(null);
            observacionesVideo.reiniciar();
            esperaImagen=null;
            capturaTurno.cancelar();
            enCola.set(0); alTerminar=null; finFlujo=false;
            // Speech and queue counters are forced to zero because hablarAhora() below cuts all
            // output.
            hablando=0; usuarioHablando=false;
            hablarAhora();
            // This overrides the plain listening status that hablarAhora() just set.
            h.estado(ESCUCHA,"Observando video; te escucho");
        }
        if(cerrando) {
            observacionesVideo.reiniciar();
            if(hablandoVideo){
                hablandoVideo=false;
                hablarAhora();
            }
        }
        if(!activa){imagenIds=new JSONArray();imagenSolicitud="";capturaTurno.cancelar();
            // Turning the camera off during a capture wait abandons that turn and goes back to
            // listening.
            if(esperaImagen!=null){esperaImagen=null;turnoId++;ocupado=false;
                paraInterrupcion();escuchar();}
        }
    }

    void observacionVideo(JSONObject j) {
        if(cerrado||!camaraActiva||!j.optBoolean("ok",false)) return;
        String texto=j.optString("texto","");
        // Observations are cut to 650 characters before being queued.
        if(texto.length()>650)texto=texto.substring(0,650);
        observacionesVideo.ofrecer(j.optString("clave"),texto,j.optLong("capturada_ms",0)); intentarObservacionVideo();
    }

    private boolean intentarObservacionVideo() {
        String texto=observacionesVideo.tomar(System.currentTimeMillis(),
            cerrado||!camaraActiva||enPausa||ocupado||
                (usuarioHablando||hablando>0||esperaImagen!=null));
        if(texto==null) return false;

        // The observation takes over as its own turn, stopping recorders and the native
        // recognizer.
        turnoId++;
        paraGrabador();
        try { if (sr!=null) { sr.destroy(); sr=null; } } catch (Exception ignorar) {}
        ocupado=true;
        hablandoVideo=true;
        h.respuesta(texto);
        // se guarda como última respuesta para reconocer su eco
        ultimaRespuesta=texto;
        decir(texto,()->{
            hablandoVideo=false;
            ocupado=false;
            escuchar();
        });
        return true;
    }

    void lecturaCamara(JSONObject j) {
        String solicitud=j.optString("solicitud");
        // Only the capture requested by the current waiting turn is accepted.
        if(cerrado||!camaraActiva||esperaImagenTurno!=turnoId||
            !capturaTurno.esperando(solicitud)) return;
        if(!j.optBoolean("ok",false)) {
            capturaTurno.cancelar();esperaImagen=null;imagenIds=new JSONArray();camaraEstado="error";
            ocupado=false;paraInterrupcion();
            decir("No pude leer la captura de esta pregunta. Intenta de nuevo.",this::escuchar);
            return;
        }
        String imagenId=j.optString("imagen_id");
        String transcripcion=capturaTurno.recibir(solicitud,imagenId);
        // null means the capture was not for the pending request, so nothing changes.
        if(transcripcion==null)return;
        imagenIds=new JSONArray().put(imagenId);imagenSolicitud=solicitud;
        camaraEstado="lista";esperaImagen=null;entregaVisual=true;
        // entregaVisual makes this procesar() skip the capture branch and send with this image's
        // id.
        paraGrabador();ocupado=false;procesar(transcripcion);
    }
    void imagenes(JSONArray a) {
        // con la cámara activa las imágenes las pone la propia pregunta
        if(camaraActiva) return;
        JSONArray lista=new JSONArray();
        // At most 12 ids are kept, each exactly 12 lowercase hex characters. Anything else is
        // dropped.
        if(a!=null)for(int i=0;i<a.length()&&i<12;i++){String id=a.optString(i,"");
            if(id.matches("[0-9a-f]{12}"))lista.put(id);}
        imagenIds=lista;
    }

    JSONObject cuerpo(String q, String datosTel, int idPrev) throws Exception {
        SharedPreferences p = Store.p(contexto);
        JSONObject cuerpo = new JSONObject()
            .put("q", q)
            .put("peticion_id", peticionId)
            .put("dudosa", dudosaTurno);
        // capacidades del teléfono que el servidor puede usar
        JSONArray capacidades = new JSONArray();
				if (p.getBoolean("acc_alarma", false)) { capacidades.put("alarma"); }
				if (p.getBoolean("acc_apps", false)) { capacidades.put("apps"); capacidades.put("multimedia"); }
				if (p.getBoolean("acc_llamadas", false)) { capacidades.put("llamadas"); }
				if (p.getBoolean("acc_notif", false) && Telefono.listenerActivo(contexto)) { capacidades.put("notificaciones"); }
				if (p.getBoolean("acc_correo", false) && Correo.configurado(contexto)) { capacidades.put("correo"); }
				// Contacts are offered only when calls are enabled and contacts permission is
				// granted.
				if (p.getBoolean("acc_llamadas", false) && Telefono.contactosPermiso(contexto)) { capacidades.put("contactos"); }
        cuerpo.put("telefono", capacidades);
        // continuación con los datos que devolvió el teléfono
        if (datosTel != null) {
            cuerpo.put("datos_telefono", datosTel);
            cuerpo.put("continuacion", true);
            cuerpo.put("id_previo", idPrev);
        }
        // Camera fields and image ids go only on the first request of a turn, never on a
        // continuation.
        if (camaraActiva && datosTel == null) {
            cuerpo.put("camara_activa", true)
                .put("camara_estado", camaraEstado)
                .put("camara_solicitud", imagenSolicitud);
        }
        if (imagenIds.length() > 0 && datosTel==null) cuerpo.put("imagen_ids", imagenIds);
        return cuerpo;
    }

    JSONObject preguntar(String q, String datosTel, int idPrev) throws Exception {
        return enviarCuerpo(cuerpo(q,datosTel,idPrev));
    }
    private JSONObject enviarCuerpo(JSONObject cuerpo) throws Exception {
        SharedPreferences p = Store.p(contexto);
        String base = p.getString("base", "").replaceAll("/$", "");
        String token = p.getString("token", "");
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/api/app/lestard").openConnection();
        // Publishing the connection is what lets abortarRed() cut this request from another
        // thread.
        conexion = c; // este turno puede abortarse (hablarAhora/pausar lo cortan)
        try {
        c.setConnectTimeout(10000); c.setReadTimeout(100000);
        c.setRequestMethod("POST"); c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream o = c.getOutputStream()) { o.write(cuerpo.toString().getBytes("UTF-8")); }
        if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
        BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
        StringBuilder sb = new StringBuilder(); String ln; while ((ln = r.readLine()) != null) sb.append(ln);
        r.close(); return new JSONObject(sb.toString());
        } finally { try { c.disconnect(); } catch (Exception e) {} if (conexion == c) conexion = null; }
    }

    // ═════════════════════════════════════════════════════════════
    //   VOZ / TURNOS
    // ═════════════════════════════════════════════════════════════
    void decir(String texto, Runnable al) {
        if (cerrado) return;
        // With empty text, the callback is posted rather than run inline, so callers see the same
        // ordering as after speech.
        if (texto == null || texto.isEmpty()) { h.estado(IDLE, "Lestard"); if (al != null) ui.post(al); return; }
        final int T = turnoId;
        h.estado(HABLA, "Lestard");
        paraVoz(); // no se encima con lo anterior
        arrancaInterrupcion();
        // The continuation is dropped if the turn changed while speaking. A bare callback only
        // runs for the turn that started it.
        habla(texto, () -> { if (T != turnoId || al == null) return;
            ui.post(al); });
    }

    // ═════════════════════════════════════════════════════════════
    //   CORREO — confirmación del borrador o cancelación
    // ═════════════════════════════════════════════════════════════
    public void enviarPend() {
        if (pendiente == null) return;
        // The draft is taken and cleared before sending, so a second "sí" cannot send it twice.
        JSONObject b = pendiente; pendiente = null; h.borrador(null);
        h.estado(PIENSA, "Enviando…");
        // Sending is its own turn. An interruption meanwhile discards the result message.
        ocupado = true; final int T = ++turnoId;
        new Thread(() -> {
            JSONObject rr = Correo.enviar(contexto, b);
            ui.post(() -> { if (T != turnoId || cerrado) return; ocupado = false;
                h.respuesta(rr.optString("texto"));
                decir(rr.optString("texto"), () -> { if (cerrado) return; vacios = 0; escuchar(); });
            });
        }).start();
    }
    public void cancelarPend() {
        pendiente = null; h.borrador(null); h.respuesta("Cancelado, no envié nada.");
        decir("Cancelado, no envié nada.", () -> { if (cerrado) return; vacios = 0; escuchar(); });
    }

    /** Avisa al servidor que la respuesta con este id fue interrumpida y qué
     *  parte alcanzó a sonar. Solo una vez por respuesta. */
    private void avisarInterrupcion() {
        // respuestaId is read and zeroed together, so each answer is reported at most once. 0
        // means no server answer exists to report.
        final int id = respuestaId; final String dijo = escuchado;
        respuestaId = 0;
        if (id <= 0) return;
        new Thread(() -> {
            HttpURLConnection x = null;
            try {
                SharedPreferences p = Store.p(contexto);
                String b = p.getString("base", "").replaceAll("/$", "");
                x = (HttpURLConnection) new URL(b + "/api/app/lestard/interrumpir").openConnection();
                x.setConnectTimeout(3000); x.setReadTimeout(3000);
                x.setRequestMethod("POST"); x.setDoOutput(true);
                x.setRequestProperty("Content-Type", "application/json");
                x.setRequestProperty("Authorization", "Bearer " + p.getString("token", ""));
                try (OutputStream o = x.getOutputStream()) {
                    o.write(new JSONObject().put("id", id).put("escuchado", dijo).toString().getBytes("UTF-8"));
                }
                x.getResponseCode();
            } catch (Exception e) {
            } finally {
                if (x != null) x.disconnect();
            }
        }, "interrupcion-memoria").start();
    }

    /** Texto escrito: corta lo que esté en curso y lo procesa como un turno. */
    public void escribir(String texto) {
        if (cerrado || texto == null || texto.trim().isEmpty()) return;
        hablandoVideo=false;
        esperaImagen=null;
        // A typed turn has no voice end, so no first-voice latency is logged for it.
        finVozMs=0;
        turnoId++;                 // invalida el turno que estaba pensando
        abortarRed(); paraGrabador();
        paraVoz();                 // silencia la respuesta vigente
        ocupado = false; enPausa = false;
        // el turno escrito también toma el micrófono de conversación
        if (!tengoMic) { tengoMic = true; WakeService.tomar(); AudioConversacion.tomar(contexto); }
        procesar(texto.trim());
    }

    /** Silencio del micrófono desde el auricular: pausa la escucha y retiene WakeService. */
    public void silenciarMicrofono(boolean silencio) {
        if (silencio) {
            pausar();
            // pausar() released the conversation's WakeService hold. This separate hold is taken
            // once, however many times silence is requested.
            if (!silencioRetieneWake) {
                silencioRetieneWake = true;
                WakeService.tomar();
            }
        } else {
            if (silencioRetieneWake) {
                silencioRetieneWake = false;
                WakeService.soltar();
            }
            reanudar();
        }
    }

    /** Silencia la voz de Lestard: corta lo que suena, vacía la cola y, si el
     *  servidor ya terminó, corre el cierre del turno. */
    public void silenciarVoz(boolean off) {
        vozSilenciada = off;
        if (off) {
            paraVoz();
            enCola.set(0);
            Runnable fin = alTerminar;
            // If the server is still streaming, the empty queue lets preguntarFlujo's final step
            // close the turn when "fin" arrives.
            if (finFlujo && fin != null) { alTerminar = null; ui.post(fin); }
        }
    }

    /** Cierra todo y avisa al Host. */
    public void cerrar() {
        // Closing runs once. The turn bump comes before any teardown so late callbacks see a stale
        // id.
        if (cerrado) return; cerrado = true;
        if (silencioRetieneWake) {
            silencioRetieneWake = false;
            WakeService.soltar();
        }
        turnoId++; abortarRed(); paraGrabador();
        try { if (sr != null) sr.destroy(); } catch (Exception e) {}
        paraVoz();
        try { if (neural != null) neural.cerrar(); if (tts != null) tts.shutdown(); }
        catch (Exception e) {}
        // The microphone and WakeService are released only if this conversation took them, keeping
        // take/release paired.
        if (tengoMic) { tengoMic = false; AudioConversacion.soltar(contexto); WakeService.soltar(); }
        WakeService.reanudarAhora();
        h.cerrar();
    }
}
