/*
 * Speaks text by posting it to a server's text-to-speech endpoint and playing the MP3 while it is
 * still arriving. If that voice fails before making sound, it hands the phrase to a supplied
 * Respaldo instead. hablar cleans the phrase, starts its download on a two-thread pool and queues
 * it. One background thread takes items in order, has the main thread build an ExoPlayer over the
 * growing buffer, then waits on a latch. A generation counter marks which items are still current,
 * and parar bumps it to stop all older work. After three counted failures in a row the network
 * voice is paused for a minute.
 */
package com.drabevik.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.mp3.Mp3Extractor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

final class VozNeural {
    /**
     * Fallback speaker: it must speak the phrase and run alFin when done, because bucle waits up
     * to 30 seconds for that call.
     */
    interface Respaldo { void di(String frase, Runnable alFin); }
    /**
     * Per-phrase state shared by the caller, the download task, the queue thread and the main
     * thread.
     */
    private static final class Item {
        String frase; Runnable fin; Runnable empieza;
        final AudioEnCurso audio = new AudioEnCurso();
        Future<?> futuro; ExoPlayer player;
        VigilanciaAudio vigilancia; volatile boolean sono;
        /**
         * gen is the generation when the item was created; the item is stale once this differs
         * from the outer gen.
         */
        int gen; long creado; volatile boolean error; boolean liberado;
    }
    private final Context contexto;
    private final Respaldo respaldo;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService baja = Executors.newFixedThreadPool(2);
    private final LinkedBlockingQueue<Item> cola = new LinkedBlockingQueue<>();
    /**
     * Each open connection maps to its item's generation, so parar can disconnect the ones from
     * cancelled generations.
     */
    private final ConcurrentHashMap<HttpURLConnection, Integer> conexiones =
            new ConcurrentHashMap<>();
    /**
     * The queue thread; it is cleared under the object lock when the thread exits after idling.
     */
    private Thread hilo;
    private volatile Item actual;
    /**
     * Latch bucle is currently blocked on; parar counts it down to wake it early.
     */
    private volatile CountDownLatch espera;
    /**
     * respaldoGen is the generation already sent to the fallback. nubeGen is the generation in
     * which network audio has sounded. Both start at -1, so at first they match no generation.
     */
    private volatile int respaldoGen = -1, nubeGen = -1, gen;
    /**
     * Wall-clock time in ms until which disponible is false; fallos counts counted download
     * failures since the last success.
     */
    private volatile long sinServicioHasta; private final AtomicInteger fallos = new AtomicInteger();
    private AudioFocusRequest foco;

    VozNeural(Context contexto, Respaldo respaldo) {
        this.contexto = contexto.getApplicationContext();
        this.respaldo = respaldo;
    }
    /**
     * The field starts at 0, so the voice is available until a pause is set.
     */
    boolean disponible() { return System.currentTimeMillis() >= sinServicioHasta; }
    void hablar(String frase, Runnable fin) { hablar(frase, fin, null); }
    /**
     * Synchronized with parar, so the gen snapshot and the queueing cannot interleave with a
     * generation bump. The download starts at once, so the next phrase buffers while the current
     * one plays.
     */
    synchronized void hablar(String frase, Runnable fin, Runnable empieza) {
        Item item = new Item();
        item.frase = limpia(frase); item.fin = fin; item.empieza = empieza;
        item.gen = gen; item.creado = System.nanoTime();
        // A phrase that cleans to nothing is never queued; fin runs right away on the caller's
        // thread.
        if (item.frase.isEmpty()) { if (fin != null) fin.run(); return; }
        item.futuro = baja.submit(() -> descarga(item));
        cola.add(item);
        // The queue thread may have exited after idling, so it is recreated on demand.
        if (hilo == null || !hilo.isAlive()) {
            hilo = new Thread(this::bucle, "voz-neural"); hilo.start();
        }
    }
    /**
     * Bumps gen so every existing item becomes stale, and cancels the buffers and downloads of
     * queued items. The current player is released on the main thread. Counting down espera wakes
     * bucle from whichever wait it is in.
     */
    synchronized void parar() {
        int generacion = gen++;
        Item pendiente;
        while ((pendiente = cola.poll()) != null) {
            pendiente.audio.cancelar(); pendiente.futuro.cancel(true);
        }
        Item actual = this.actual;
        if (actual != null) {
            actual.audio.cancelar();
            if (actual.futuro != null) actual.futuro.cancel(true);
            ui.post(() -> liberar(actual));
        }
        CountDownLatch espera = this.espera;
        if (espera != null) espera.countDown();
        // Corta las descargas de turnos ya cancelados fuera del hilo que llama
        new Thread(() -> {
            for (Map.Entry<HttpURLConnection, Integer> e :
                    conexiones.entrySet()) {
                // generacion is the value before the increment, so every connection opened before
                // this call qualifies.
                if (e.getValue() <= generacion) {
                    try { e.getKey().disconnect(); } catch (Exception ignorar) {}
                }
            }
        }, "cancelar-audio").start();
    }
    /**
     * hablar should not be used afterwards, because submit on a shut-down pool throws
     * RejectedExecutionException.
     */
    void cerrar() { parar(); baja.shutdownNow(); soltarFoco(); }
    /**
     * Example: "**Hola**  `mundo`" becomes " Hola    mundo " after the replacements, then "Hola
     * mundo" after collapsing and trimming. Null gives "".
     */
    static String limpia(String texto) {
        return texto == null ? "" : texto.replace('`', ' ')
                .replaceAll("[*_#>~|]+", " ").replaceAll("\\s+", " ").trim();
    }
    /**
     * Runs on the pool. It fails the buffer without a request if the voice is paused, the item is
     * stale, or its generation has already fallen back. Chunks go into item.audio as they arrive,
     * so playback can start early; terminar marks the end.
     */
    private void descarga(Item item) {
        if (!disponible() || item.gen != gen || item.gen == respaldoGen) {
            item.audio.fallar(new IOException("voz no disponible")); return;
        }
        boolean completo = false; HttpURLConnection con = null;
        try {
            SharedPreferences p = Store.p(contexto);
            byte[] cuerpo = new JSONObject().put("texto", item.frase).toString()
                    .getBytes("UTF-8");
            String base = p.getString("base", "").replaceAll("/$", "");
            // Primero el endpoint en streaming; si el servidor no lo tiene, el normal
            for (String ruta : new String[]{"/api/app/tts/stream", "/api/app/tts"}) {
                if (item.gen != gen || Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("turno cancelado");
                }
                con = (HttpURLConnection)new URL(base + ruta).openConnection();
                // Registered before the request is sent, so parar can disconnect it in the middle
                // of a read.
                conexiones.put(con, item.gen);
                con.setConnectTimeout(4000); con.setReadTimeout(7000);
                con.setRequestMethod("POST"); con.setDoOutput(true);
                con.setFixedLengthStreamingMode(cuerpo.length);
                con.setRequestProperty("Authorization",
                        "Bearer "+p.getString("token",""));
                con.setRequestProperty("Content-Type","application/json");
                con.setRequestProperty("Accept","audio/mpeg");
                try (OutputStream s = con.getOutputStream()) { s.write(cuerpo); }
                int code = con.getResponseCode();
                // Only a 404 or 405 on the streaming route moves on to the plain route. Any other
                // non-200 code, or a non-audio type, fails the phrase.
                if ((code == 404 || code == 405) && ruta.endsWith("/stream")) {
                    conexiones.remove(con); con.disconnect(); con = null; continue;
                }
                if (code != 200 ||
                        !String.valueOf(con.getContentType()).startsWith("audio/")) {
                    throw new IOException("respuesta de audio no válida");
                }
                try (InputStream in = con.getInputStream()) {
                    byte[] buf = new byte[4096]; int n; boolean primero = true;
                    while ((n = in.read(buf)) != -1) {
                        // The check runs on each chunk; a disconnect from parar makes read throw
                        // instead.
                        if (item.gen != gen || Thread.currentThread().isInterrupted()) {
                            throw new InterruptedIOException("turno cancelado");
                        }
                        if (n > 0) {
                            item.audio.agregar(buf, n);
                            if (primero) {
                                primero = false;
                                Log.i("LestardVoz","primer bloque_ms=" +
                                        TimeUnit.NANOSECONDS.toMillis(
                                                System.nanoTime()-item.creado));
                            }
                        }
                    }
                }
                // A body of less than 800 bytes counts as a failure and adds to fallos.
                if (item.audio.tamano() < 800) throw new IOException("audio vacío");
                // Success resets the failure count, and break skips the plain route.
                item.audio.terminar(); completo = true; fallos.set(0); break;
            }
        } catch (Exception error) {
            item.audio.fallar(error instanceof IOException
                    ? (IOException)error
                    : new IOException("falló la voz", error));
            // Tras tres fallos seguidos se deja de usar la voz neural un minuto
            if (item.gen == gen && (!(error instanceof InterruptedIOException)
                    || error instanceof SocketTimeoutException) && fallos.incrementAndGet() >= 3) {
                sinServicioHasta = System.currentTimeMillis()+60_000; fallos.set(0);
            }
        } finally {
            if (con != null) {
                // A completed connection is only deregistered; a failed or cancelled one is also
                // disconnected.
                conexiones.remove(con); if (!completo) try { con.disconnect(); }
                    catch (Exception ignorar) {}
            }
        }
    }
    /**
     * The single consumer of the queue. After 4 idle seconds it rechecks the queue under the lock,
     * so an item hablar adds meanwhile is not stranded. It then clears hilo and releases audio
     * focus.
     */
    private void bucle() {
        while (true) {
            Item item;
            try { item = cola.poll(4, TimeUnit.SECONDS);
            } catch (InterruptedException e) { return; }
            if (item == null) synchronized (this) {
                if (!cola.isEmpty()) continue; hilo = null; soltarFoco(); return;
            }
            // actual and espera are published so parar can release the player and wake this
            // thread.
            actual = item; CountDownLatch latch = new CountDownLatch(1);
            espera = latch;
            try {
                // continue still runs the finally block, so a stale item is released and its fin
                // is skipped.
                if (item.gen != gen) continue;
                // Once a generation has fallen back, its later items skip the network and go
                // straight to the fallback.
                if (item.gen != respaldoGen) {
                    item.vigilancia = new VigilanciaAudio(SystemClock.elapsedRealtime());
                    ui.post(() -> reproducir(item, latch));
                    // Wakes every 300 ms to check staleness and the stall watchdog. The latch
                    // opens on end, error or parar.
                    while (!latch.await(300, TimeUnit.MILLISECONDS)) {
                        if (item.gen != gen) break;
                        if (item.vigilancia.atascado(SystemClock.elapsedRealtime())) {
                            item.error = true; latch.countDown();
                            Log.w("LestardVoz","audio_sin_avance; inicio=" +
                                    !item.sono); break;
                        }
                    }
                } else item.error = true;
                // Si la voz neural falló antes de sonar, la frase pasa al respaldo
                if (item.error && item.gen == gen && nubeGen != item.gen) {
                    // The player is released on the main thread first, with up to 2 seconds
                    // allowed, so the two voices do not overlap. Setting respaldoGen sends the
                    // rest of this generation to the fallback.
                    item.audio.cancelar(); item.futuro.cancel(true);
                    respaldoGen = item.gen;
                    CountDownLatch cerrada = new CountDownLatch(1);
                    ui.post(() -> { liberar(item); cerrada.countDown(); });
                    cerrada.await(2, TimeUnit.SECONDS);
                    // espera is replaced so parar can interrupt the wait for the fallback.
                    CountDownLatch dictado = new CountDownLatch(1); espera = dictado;
                    if (item.gen == gen) {
                        if (item.empieza != null) item.empieza.run();
                        respaldo.di(item.frase, dictado::countDown);
                        dictado.await(30, TimeUnit.SECONDS);
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt(); return;
            } finally {
                // Runs on every exit path, including continue, so buffers, downloads and players
                // never outlive their turn.
                item.audio.cancelar();
                if (item.futuro != null && !item.futuro.isDone()) {
                    item.futuro.cancel(true);
                }
                CountDownLatch cerrada = new CountDownLatch(1);
                ui.post(() -> { liberar(item); cerrada.countDown(); });
                try { cerrada.await(2, TimeUnit.SECONDS); }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                espera = null; actual = null;
            }
            // fin runs on this thread, and only if parar was not called meanwhile.
            if (item.gen == gen && item.fin != null) item.fin.run();
        }
    }
    /**
     * Runs on the main thread, and rechecks because parar may have run since the post. The buffer
     * settings are 1 s minimum, 6 s maximum, 150 ms before starting and 600 ms after a rebuffer.
     */
    private void reproducir(Item turno, CountDownLatch latch) {
        if (turno.gen != gen || actual != turno) { latch.countDown(); return; }
        try {
            pideFoco();
            ExoPlayer reproductor = new ExoPlayer.Builder(contexto).setLoadControl(
                    new DefaultLoadControl.Builder()
                            .setBufferDurationsMs(1000,6000,150,600)
                            .setPrioritizeTimeOverSizeThresholds(true).build()).build();
            turno.player = reproductor;
            reproductor.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(androidx.media3.common.C.USAGE_VOICE_COMMUNICATION)
                    .setContentType(androidx.media3.common.C.AUDIO_CONTENT_TYPE_SPEECH)
                    .build(), false);
            // The first position advance marks sono and sets nubeGen, so later errors in this
            // generation never trigger the fallback. It runs empieza once.
            reproductor.addAnalyticsListener(new AnalyticsListener() {
                @Override public void onAudioPositionAdvancing(EventTime tiempo,
                                                              long posicion) {
                    if (turno.gen != gen || actual != turno || turno.sono) return;
                    turno.sono = true; nubeGen = turno.gen;
                    Log.i("LestardVoz","audio progresivo; espera_ms=" +
                            TimeUnit.NANOSECONDS.toMillis(System.nanoTime()-turno.creado) +
                            "; descarga_completa=" + turno.audio.terminado());
                    if (turno.empieza != null) turno.empieza.run();
                }
            });
            reproductor.addListener(new Player.Listener() {
                @Override public void onPlaybackStateChanged(int estado) {
                    // Both ending and an error open the latch; the error flag makes bucle consider
                    // the fallback.
                    if (estado == Player.STATE_ENDED) latch.countDown();
                }
                @Override public void onPlayerError(PlaybackException error) {
                    turno.error = true; latch.countDown();
                }
            });
            // Reads from the in-memory buffer through one MP3 extractor with seeking disabled. A
            // retry count of 0 makes load errors surface at once. The URI only labels the
            // generation.
            reproductor.setMediaSource(new ProgressiveMediaSource.Factory(
                    () -> new FuenteAudioEnCurso(turno.audio),
                    () -> { Mp3Extractor extractor = new Mp3Extractor();
                        extractor.disableSeeking(); return new Extractor[]{extractor}; })
                    .setContinueLoadingCheckIntervalBytes(1024)
                    .setLoadErrorHandlingPolicy(
                            new DefaultLoadErrorHandlingPolicy(0))
                    .createMediaSource(MediaItem.fromUri(
                            "lestard://audio/" + turno.gen)));
            reproductor.prepare(); reproductor.play();
            // Sondea la posición para detectar audio atascado
            ui.post(new Runnable() {
                @Override public void run() {
                    // Stops once the turn is stale, released or finished; otherwise it feeds the
                    // watchdog and reposts itself every 250 ms.
                    if (turno.gen != gen || actual != turno || turno.liberado ||
                            latch.getCount() == 0) return;
                    try {
                        turno.vigilancia.posicion(reproductor.getCurrentPosition(),
                                SystemClock.elapsedRealtime());
                    } catch (Exception ignorar) {}
                    ui.postDelayed(this, 250);
                }
            });
        } catch (Exception error) { turno.error = true; latch.countDown(); }
    }
    /**
     * Only called on the main thread; liberado makes repeat calls harmless.
     */
    private void liberar(Item item) {
        if (item.player == null || item.liberado) return;
        item.liberado = true; try { item.player.release(); }
        catch (Exception ignorar) {}
    }
    /**
     * Focus is requested once and held until soltarFoco. Devices older than API level O skip it.
     */
    private void pideFoco() {
        try {
            if (foco != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
            AudioManager audio = (AudioManager)contexto.getSystemService(
                    Context.AUDIO_SERVICE);
            foco = new AudioFocusRequest.Builder(
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(AudioConversacion.atributos()).build();
            audio.requestAudioFocus(foco);
        } catch (Exception ignorar) { foco = null; }
    }
    /**
     * Called when bucle idles out and from cerrar; foco is cleared even if abandoning fails.
     */
    private void soltarFoco() {
        try {
            if (foco != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((AudioManager)contexto.getSystemService(Context.AUDIO_SERVICE))
                        .abandonAudioFocusRequest(foco);
            }
        } catch (Exception ignorar) {}
        foco = null;
    }
}
