package com.drabevik.monitor;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;

/**
 * La escucha permanente de "Oye Lestard": escucha local offline con Vosk. Corre
 * como servicio en primer plano — esa notificación es obligatoria: Android exige
 * un aviso visible de que se está usando el micrófono.
 *
 * Sigue vivo mientras esté el modo activo aunque el usuario abra otra app.
 */
public class WakeService extends Service {

    static final int ID = 4107;
    static final int ID_LLAMA = 4108;
    static final String CH_LLAMA = "voz_llamada";

    static final String CH = "voz_activa_v2";

    static final String ACT_CONVERSAR = "conversar";

    /** Gramática reducida al hotword + [unk]: cerrado a la frase, rechaza casi todo lo demás. */
    static final String GRAM = "["
            + "\"oye lester\",\"hey lester\",\"ey lester\","
            + "\"oye les tar\",\"hey les tar\","
            + "\"[unk]\""
            + "]";

    static volatile boolean corriendo = false;

    /** Cuántos dueños tienen tomado el micrófono ahora mismo. */
    private static final AtomicInteger duenos = new AtomicInteger();
    /** Hasta cuándo la escucha deja libre el micrófono. */
    static volatile long pausaHasta = 0;

    /** El micrófono en uso para la frase de activación; null si no hay captura abierta. */
    private static volatile AudioRecord microWake;

    /** Cuándo llegó la última trama al bucle: detecta el micrófono colgado. */
    private static volatile long ultimaTrama = 0;

    static long lecturaHace() {
        // Returns -1 before any frame has arrived; otherwise milliseconds since the last frame,
        // never negative.
        return ultimaTrama == 0 ? -1 : Math.max(0, SystemClock.elapsedRealtime() - ultimaTrama);
    }

    /** Si el aviso de la escucha se ve: notificaciones permitidas y canal no silenciado. */
    static boolean avisoVisible(Context c) {
        if (!NotificationManagerCompat.from(c).areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        NotificationChannel ch = c.getSystemService(NotificationManager.class).getNotificationChannel(CH);
        return ch != null && ch.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /** Estado de la escucha, en palabras. */
    static String estado() {
        // Checked in order, so a dead thread outranks conversation, which outranks pause, call and
        // silencing.
        if (!corriendo || instancia == null || instancia.th == null || !instancia.th.isAlive()) return "detenida";
        if (duenos.get() > 0) return "conversacion";
        if (System.currentTimeMillis() < pausaHasta) return "pausa";
        if (instancia.enLlamada()) return "llamada";
        if (microSilenciado) return "silenciada";
        return microWake != null ? "escuchando" : "preparando";
    }

    static boolean microLibre() { return microWake == null; }

    /** Toma el micrófono (admite varios dueños); la pausa expira sola a los 10 minutos. */
    static void tomar() {
        // Stopping the capture makes the blocking read return so the loop sees the owner. The
        // 10-minute pause is a backstop in case soltar is never called.
        duenos.incrementAndGet();
        pausaHasta = System.currentTimeMillis() + 10 * 60 * 1000L;
        if (microWake != null) try { microWake.stop(); } catch (Exception ignored) { }
    }

    static void soltar() {
        // Clamped at zero, so an extra soltar cannot go negative. The pause is cleared only when
        // the last owner leaves.
        if (duenos.updateAndGet(n -> Math.max(0, n - 1)) == 0) pausaHasta = 0;
    }

    /** Libera el micro durante {@code ms} milisegundos. */
    static void pausar(long ms) { pausaHasta = System.currentTimeMillis() + ms; }

    /**
     * Does nothing while any owner still holds the microphone, so a closing window cannot override
     * an active conversation.
     */
    static void reanudarAhora() { if (duenos.get() == 0) pausaHasta = 0; }

    /** Arranca la escucha si el usuario la tiene encendida y el modelo está listo. */
    public static void arrancar(Context c) {
        try {
            if (!Store.p(c).getBoolean("acc_activo", false)) return;
            if (!Store.p(c).getBoolean("acc_voz", false)) return;
            if (!ModeloVoz.listo(c)) return;
            if (c.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return;
            // Skips the start when a live loop thread already exists.
            if (corriendo && instancia != null && instancia.th != null && instancia.th.isAlive()) return;
            Intent in = new Intent(c, WakeService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(in);
            else c.startService(in);
        } catch (Exception e) {
            Store.p(c).edit().putString("voz_error_servicio", "Abre DRABEVIK para reactivar el micr\u00f3fono: " + e.getClass().getSimpleName()).apply();
            Log.w("LestardWake", "No se pudo iniciar la escucha", e);
        }
    }

    /** Pide al servicio que abra la conversación. */
    public static void conversar(Context c) {
        Intent i = new Intent(c, WakeService.class).setAction(ACT_CONVERSAR);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
        else c.startService(i);
    }

    /** La escucha por voz está encendida y el modelo está listo. */
    static boolean vozActiva(Context c) {
        return Store.p(c).getBoolean("acc_activo", false) && Store.p(c).getBoolean("acc_voz", false)
                && ModeloVoz.listo(c);
    }

    static void cerrarFlotanteParaPrueba() {
        WakeService s = instancia;
        if (s != null) {
            Burbuja b = s.burbuja;
            if (b != null) b.forzarCierre();
        }
    }

    public static void detener(Context c) {
        try { c.stopService(new Intent(c, WakeService.class)); } catch (Exception ignored) { }
    }

    @Override
    public int onStartCommand(Intent intent, int f, int startId) {
        instancia = this;
        canales(this);

        Intent abrir = new Intent(this, AsistenteActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(this, 0, abrir,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = new NotificationCompat.Builder(this, CH)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle("Lestard te escucha")
                .setContentText("Di «Oye Lestard» o toca aquí")
                .setContentIntent(pi).setOngoing(true).setPriority(NotificationCompat.PRIORITY_LOW)
                .addAction(0, "Hablar", pi)
                .build();

        try {
            // From API 29 the microphone foreground type must be declared for capture to continue
            // in the background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            else startForeground(ID, n);
        } catch (Exception e) {
            anota("No inició micrófono: " + e.getClass().getSimpleName());
            // The failure is kept in preferences and the service stops without asking to be
            // restarted.
            Store.p(this).edit().putString("voz_error_servicio", e.getClass().getSimpleName()).apply();
            stopSelf(); return START_NOT_STICKY;
        }
        // Arranque exitoso: se borra el error anterior
        Store.p(this).edit().remove("voz_error_servicio").apply();
        // With reference counting off, repeated acquire calls across restarts need only one
        // release in onDestroy.
        if (bloqueo == null) { bloqueo = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DRABEVIK:Lestard"); bloqueo.setReferenceCounted(false); }
        if (!bloqueo.isHeld()) bloqueo.acquire();

        // A second thread is never started while one is alive.
        if (vozActiva(this) && (th == null || !th.isAlive())) {
            corriendo = true;
            parar = false;
            th = new Thread(this::bucle, "wake");
            th.start();
        }

        if (intent != null && ACT_CONVERSAR.equals(intent.getAction())) {
            main.post(this::abrirBurbuja);
        } else if (!vozActiva(this) && burbuja == null) {
            // Sin voz encendida y sin burbuja el servicio no tiene nada que sostener
            stopSelf(); return START_NOT_STICKY;
        }
        // El vigilante se reprograma en cada arranque, sin duplicarse
        main.removeCallbacks(vigila);
        main.postDelayed(vigila, 15_000);
        return START_STICKY;
    }

    private void abrirBurbuja() {
        // An open bubble is reused, never duplicated.
        if (burbuja != null) {
            // Si ya está abierta como minicírculo, restaurar a tamaño completo solamente.
            if (burbuja.esMini()) {
                // Restoring continues the session, so the wake loop stays paused for 90 s.
                pausar(90_000L); // la sesión sigue abierta; no compitas por el micro
                burbuja.restaurar();
            }
            return;
        }
        boolean overlay = Settings.canDrawOverlays(this);
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        boolean bloqueado = (km != null && km.isKeyguardLocked()) || (pm != null && !pm.isInteractive());
        Runnable montarBurbuja = () -> {
            pausar(90_000L);
            burbuja = new Burbuja(this, () -> {
                burbuja = null;
                // When the bubble closes, the service stops if voice is off; otherwise the pause
                // is cleared so listening resumes.
                if (!vozActiva(this)) { stopSelf(); return; }
                reanudarAhora();
            });
            if (!burbuja.mostrar()) {
                // Reset before throwing so the null check in abrirBurbuja does not treat a failed
                // bubble as open.
                burbuja = null;
                throw new IllegalStateException("Sin ventana superpuesta");
            }
        };
        Runnable abrirActividad = () -> {
            pausar(90_000L);
            startActivity(new Intent(this, AsistenteActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("wake", true)
                    .putExtra("directa", true));
        };
        String cual = RutaApertura.abrir(overlay, bloqueado, montarBurbuja, abrirActividad);
        RegistroInicio.etapa(this, "Apertura solicitada: " + cual);
        // Opening was refused: listening resumes and a tappable notification is shown instead.
        if ("no_permitida".equals(cual)) {
            anota("Android no permitió abrir el asistente");
            reanudarAhora();
            avisoAbrir();
        }
    }

    /** Android no dejó abrir el asistente directamente: notificación que lo abre al tocarla. */
    private void avisoAbrir() {
        Intent i = new Intent(this, AsistenteActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("directa", true);
        // Request code 1 keeps this PendingIntent apart from the code-0 one. Both target the same
        // activity, so with FLAG_UPDATE_CURRENT a shared code would overwrite its extras.
        PendingIntent pi = PendingIntent.getActivity(this, 1, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new NotificationCompat.Builder(this, CH_LLAMA)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle("Lestard").setContentText("Toca para hablar")
                .setContentIntent(pi).setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH).build();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(ID_LLAMA, n);
    }

    /** Crea los canales de aviso. */
    static void canales(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        NotificationChannel aviso = new NotificationChannel(CH, "Escucha de «Oye Lestard»",
                NotificationManager.IMPORTANCE_LOW); // visible, no estorba (es obligatoria)
        aviso.setShowBadge(false);
        // Si el usuario silenció el canal antiguo, el nuevo nace silenciado también
        NotificationChannel viejo = nm.getNotificationChannel("voz_activa");
        // Only the importance of a channel the user turned off is carried over from the old
        // channel.
        if (viejo != null && viejo.getImportance() == NotificationManager.IMPORTANCE_NONE)
            aviso.setImportance(NotificationManager.IMPORTANCE_NONE);
        NotificationChannel llam = new NotificationChannel(CH_LLAMA, "Lestard te llama",
                NotificationManager.IMPORTANCE_HIGH);
        llam.setShowBadge(false);
        nm.createNotificationChannel(aviso);
        nm.createNotificationChannel(llam);
    }

    /** Guarda una línea en el registro de voz (las 8 más recientes). */
    private void anota(String s) {
        try {
            SharedPreferences p = Store.p(this);
            JSONArray viejo = new JSONArray(p.getString("voz_log", "[]"));
            JSONArray nuevo = new JSONArray();
            nuevo.put(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + s);
            // Newest line first, then older ones until there are 8 in total.
            for (int i = 0; i < viejo.length() && nuevo.length() < 8; i++) nuevo.put(viejo.getString(i));
            p.edit().putString("voz_log", nuevo.toString()).apply();
        } catch (Exception ignored) { }
    }

    // ── estado ──
    private static volatile WakeService instancia;
    private static volatile boolean microSilenciado;
    private volatile boolean parar = false;
    private Thread th;
    private PowerManager.WakeLock bloqueo;
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Vigilancia periódica: levanta el bucle si murió y destraba un micrófono colgado. */
    private final Runnable vigila = new Runnable() {
        @Override public void run() {
            // A runnable left over from an earlier instance stops here and is not reposted.
            if (parar || instancia != WakeService.this) return;
            if (vozActiva(WakeService.this) && (th == null || !th.isAlive())) {
                anota("Recuperando la escucha");
                corriendo = true;
                th = new Thread(WakeService.this::bucle, "wake");
                th.start();
            }
            // Si la lectura lleva más de 6 s parada sin motivo, se detiene la captura
            // para que el bucle abra otra
            AudioRecord m = microWake;
            if (m != null && duenos.get() == 0 && System.currentTimeMillis() >= pausaHasta
                    && !enLlamada() && lecturaHace() > 6000) {
                anota("Recuperando la lectura del micrófono");
                try { m.stop(); } catch (Exception ignored) { }
            }
            WakeService.this.main.postDelayed(this, 15_000);
        }
    };

    /** Momento del último disparo aceptado, para no repetirlo antes de 4 s. */
    private long ultimoDisparo = 0;

    private boolean enLlamada() {
        try {
            int m = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getMode();
            return m == AudioManager.MODE_IN_CALL || m == AudioManager.MODE_IN_COMMUNICATION || m == AudioManager.MODE_RINGTONE;
        } catch (Throwable t) { return false; }
    }

    /** Bucle de escucha con gramática cerrada. Suelta el micro mientras alguien lo
     *  tenga tomado, haya pausa o llamada, y lo vuelve a abrir después. */
    private void bucle() {
        Model model;
        // Without the model the loop cannot run, so the service stops.
        try { model = new Model(ModeloVoz.dir(this).getAbsolutePath()); }
        catch (Throwable t) { anota("No cargó el modelo: " + t.getMessage()); corriendo = false; stopSelf(); return; }
        anota("Escuchando");

        int sr = 16000;
        int buf = AudioRecord.getMinBufferSize(sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        while (!parar) {
            if (duenos.get() > 0 || System.currentTimeMillis() < pausaHasta) { dormir(150); continue; }
            if (enLlamada()) { dormir(1500); continue; }
            Recognizer rec = null;
            AudioRecord captura = null;
            boolean disparado = false;
            try {
                captura = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, sr,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(buf, sr * 2));
                // An uninitialized capture is released and retried after 3 s.
                if (captura.getState() != AudioRecord.STATE_INITIALIZED) { captura.release(); dormir(3000); continue; }
                // Published so tomar, the watchdog and onDestroy can stop it from other threads.
                microWake = captura; // visible para pausar/reanudar desde fuera
                microSilenciado = false;
                ultimaTrama = SystemClock.elapsedRealtime();
                rec = new Recognizer(model, sr, GRAM);
                rec.setWords(true); // por palabra trae la confianza
                captura.startRecording();
                // 4,000 bytes is 2,000 samples, so each read covers 125 ms.
                byte[] b = new byte[4000];
                // Los últimos segundos de audio, para la comprobación libre
                ByteArrayOutputStream ring = new ByteArrayOutputStream();
                int silencio = 0;
                int tramas = 0;
                // Any owner or an active pause ends this loop. The finally block then releases the
                // capture, and the outer loop waits until the microphone is free again.
                while (!parar && duenos.get() == 0 && System.currentTimeMillis() >= pausaHasta) {
                    tramas++;
                    // About every 3 s (25 reads × 125 ms), check for a call and for Android
                    // silencing this client.
                    if (tramas % 25 == 0) {
                        if (enLlamada()) break;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            AudioRecordingConfiguration cfg = captura.getActiveRecordingConfiguration();
                            boolean sil = cfg != null && cfg.isClientSilenced();
                            if (sil && !microSilenciado) anota("Android silenció el micrófono; revisa otras aplicaciones o el acceso al audio");
                            microSilenciado = sil;
                        }
                    }
                    int n = captura.read(b, 0, b.length, AudioRecord.READ_BLOCKING);
                    // A negative count is an AudioRecord error code, so the capture is reopened.
                    if (n < 0) break;
                    if (n == 0) {
                        // 150 empty reads with 20 ms sleeps is about 3 s before the capture is
                        // abandoned.
                        if (++silencio > 150) break; // micrófono colgado: fuera, y se levanta otro
                        dormir(20); continue;
                    }
                    silencio = 0;
                    ultimaTrama = SystemClock.elapsedRealtime();
                    ring.write(b, 0, n);
                    // When the buffer passes 128,000 bytes (4 s at 16,000 samples/s × 2 bytes),
                    // only the newest 96,000 bytes (3 s) are kept. The check sees at most about 3
                    // s plus one read.
                    if (ring.size() > 128_000) { // conserva los últimos 3 s
                        byte[] all = ring.toByteArray(); ring.reset();
                        ring.write(all, all.length - 96_000, 96_000);
                    }
                    // True at the end of an utterance. After a rejected result the buffer is
                    // cleared so the next check only sees fresh audio.
                    if (rec.acceptWaveForm(b, n)) {
                        String g = rec.getResult();
                        byte[] audio = ring.toByteArray();
                        if (coincide(g, audio, model)) { disparado = true; break; }
                        ring.reset();
                    }
                }
            } catch (Throwable t) {
                anota("Error: " + t.getMessage());
                dormir(2000);
            } finally {
                if (captura != null) {
                    try { captura.stop(); captura.release(); } catch (Throwable ignored) { }
                    // Clear the shared reference only if it still points at this capture.
                    if (microWake == captura) { microWake = null; microSilenciado = false; }
                }
                if (rec != null) try { rec.close(); } catch (Throwable ignored) { }
            }
            // Runs after the finally block, so the microphone is already released when the
            // assistant opens.
            if (disparado) llamar();
        }
        try { model.close(); } catch (Throwable ignored) { }
        // Solo el bucle de la instancia vigente apaga el estado
        if (instancia == this) corriendo = false;
    }

    /** Distancia de edición entre dos textos. */
    private static int dist(String a, String b) {
        int[] prev = new int[b.length() + 1], cur = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) prev[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++)
                cur[j] = Math.min(Math.min(cur[j-1], prev[j]) + 1, prev[j-1] + (a.charAt(i-1) == b.charAt(j-1) ? 0 : 1));
            int[] t = prev; prev = cur; cur = t;
        }
        return prev[b.length()];
    }

    /**
     * Confirma la frase oída con la gramática: la valida por texto y confianza, y
     * después pasa un reconocedor libre sobre los últimos 2,5 s de audio, que
     * debe dar entre 1 y 3 palabras.
     */
    private boolean coincide(String result, byte[] audio, Model model) {
        try {
            JSONObject root = new JSONObject(result);
            String text = root.optString("text", "").trim();
            if (text.isEmpty() || text.equals("[unk]")) return false;
            if (!WakeFrase.textoValido(text)) { anota("oyó «" + text + "»: no es la frase"); return false; }
            JSONArray words = root.optJSONArray("result");
            double conf = 1.0, durTotal = 0;
            if (words != null) for (int i = 0; i < words.length(); i++) {
                JSONObject w = words.getJSONObject(i);
                // Keeps the lowest per-word confidence; a word without "conf" counts as 1.0.
                conf = Math.min(conf, w.optDouble("conf", 1.0));
                durTotal += w.optDouble("end", 0) - w.optDouble("start", 0);
            }
            // Seconds of audio: bytes / 32,000. For example, 96,000 bytes gives 3.0 s.
            double durAudio = audio.length / (double) (16000 * 2);
            boolean gramOk = WakeFrase.acepta(text, conf, durTotal);
            if (!gramOk) {
                anota("gram «" + text + "» conf " + String.format("%.2f", conf) + " seg " + String.format("%.1f", durAudio) + ": no");
                return false;
            }
            // No se repite un disparo antes de 4 s
            if (System.currentTimeMillis() - ultimoDisparo < 4_000) return false;
            Recognizer lib = new Recognizer(model, 16000);
            // The free pass covers at most the last 80,000 bytes (2.5 s). Masking with ~1 keeps
            // the start on an even byte so 16-bit samples stay aligned. For example, a length of
            // 100,001 gives a start of 20,000, not 20,001.
            int ini = Math.max(0, audio.length - 80_000) & ~1;
            lib.acceptWaveForm(Arrays.copyOfRange(audio, ini, audio.length), audio.length - ini);
            String textoLibre = new JSONObject(lib.getFinalResult()).optString("text", "").trim();
            lib.close();
            String[] palabrasLibres = textoLibre.isEmpty() ? new String[0] : textoLibre.split("\\s+");
            // Accepts only 1 to 3 words in the last 2.5 s; no text at all also fails.
            boolean ok = palabrasLibres.length >= 1 && palabrasLibres.length <= 3;
            anota("gram «" + text + "» libre «" + textoLibre + "»: " + (ok ? "S\u00cd" : "no"));
            if (ok) ultimoDisparo = System.currentTimeMillis();
            return ok;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Se oyó la frase: cede el micrófono, abre el asistente y suena un pitido. */
    private void llamar() {
        RegistroInicio.comenzar(this);
        // La conversación arranca ahora: se cede el micrófono al asistente.
        pausar(90_000L);
        main.post(this::abrirBurbuja);
        try {
            ToneGenerator t = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 75);
            t.startTone(ToneGenerator.TONE_PROP_ACK, 120);
            // The tone lasts 120 ms; the generator is released after 180 ms so the tone is not cut
            // off.
            main.postDelayed(t::release, 180);
        } catch (RuntimeException ignored) { }
    }

    /**
     * Interruption is swallowed; the loops rely on parar and the stopped capture to exit.
     */
    private static void dormir(long ms) { try { Thread.sleep(ms); } catch (InterruptedException ignored) { } }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onTaskRemoved(Intent rootIntent) {
        anota("App retirada de recientes; escucha activa=" + corriendo);
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onDestroy() {
        main.removeCallbacks(vigila);
        // parar is set before stopping the capture, so the loop exits instead of opening a new
        // one.
        parar = true; corriendo = false; instancia = null;
        if (microWake != null) try { microWake.stop(); } catch (Exception ignored) { } // su hilo cierra al instante
        if (bloqueo != null && bloqueo.isHeld()) bloqueo.release();
        try { if (burbuja != null) burbuja.forzarCierre(); } catch (Throwable ignored) { }
        super.onDestroy();
    }

    // ── Burbuja de conversación ──────────────────────────────────────────────
    private Burbuja burbuja = null;

}
