/*
 * Downloads a zipped Spanish Vosk speech model from the configured monitor address on a background
 * thread and unpacks it into a temporary folder. That folder replaces the model folder in app
 * storage only when it holds am/final.mdl. Static volatile fields publish progress and the last
 * error to other threads. listo reports readiness from the model file plus a .ok marker that is
 * written last, and a successful run starts the wake service.
 */
package com.drabevik.monitor;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// Modelo de voz Vosk en español. Se descarga del monitor
// configurado y se descomprime en los archivos de la app.
public class ModeloVoz {
  /**
   * True while a download thread runs; descargar refuses to start another, and the thread's
   * finally block clears it.
   */
  static volatile boolean bajando;
  /**
   * Progress 0–100: the download fills 0–90 in proportion to bytes received (5 MB of 50 MB gives
   * 9), and 100 is set only after the folder is in place; it stays at 0 when the server sends no
   * length.
   */
  static volatile int pct;
  /**
   * Last failure message, reset to empty at each new download; it holds the text "null" when the
   * exception had no message.
   */
  static volatile String error = "";

  static File dir(Context ctx) {
    return new File(ctx.getFilesDir(), "vosk-es");
  }

  /**
   * Both files must exist, and .ok is created only after extraction succeeds, so a half-written
   * folder is not reported ready.
   */
  static boolean listo(Context ctx) {
    return new File(dir(ctx), "am/final.mdl").exists()
      && new File(dir(ctx), ".ok").exists();
  }

  static void descargar(Context ctx) {
    if (bajando || listo(ctx)) return;
    bajando = true;
    pct = 0;
    error = "";
    final Context app = ctx.getApplicationContext();
    new Thread(() -> {
      File zip = new File(app.getCacheDir(), "vosk-es.zip");
      try {
        android.content.SharedPreferences sp = Store.p(app);
        // A trailing slash is stripped so joining the path does not double it; an empty address
        // aborts before any connection.
        String base = sp.getString("base", "").replaceAll("/$", "");
        if (base.isEmpty()) throw new IOException("Sin dirección del monitor");
        URL u = new URL(base + "/drabevik-app/vosk-es.zip");
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        int codigo = conn.getResponseCode();
        if (codigo != 200) { conn.disconnect(); throw new IOException("El monitor respondió " + codigo); }
        long total = conn.getContentLengthLong();
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(zip)) {
          byte[] buf = new byte[65536];
          long acum = 0; int n;
          while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            acum += n;
            if (total > 0) pct = (int) (acum * 90 / total);
          }
        }
        // Descomprime a un temporal y publica solo si quedó entero.
        File tmp = new File(app.getFilesDir(), "vosk-es.tmp");
        borra(tmp);
        tmp.mkdirs();
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
          ZipEntry ze;
          while ((ze = zin.getNextEntry()) != null) {
            // Quita la carpeta de nivel superior de cada entrada.
            String nombre = ze.getName();
            int slash = nombre.indexOf('/');
            if (slash >= 0) nombre = nombre.substring(slash + 1);
            // Entries with nothing after the top folder, directory entries and names containing
            // ".." are skipped; folders are created from each file's parent instead.
            if (nombre.isEmpty() || ze.isDirectory() || nombre.contains("..")) continue;
            File f = new File(tmp, nombre);
            f.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(f)) {
              byte[] buf = new byte[65536]; int n;
              while ((n = zin.read(buf)) > 0) out.write(buf, 0, n);
            }
          }
        }
        if (!new File(tmp, "am/final.mdl").exists()) throw new IOException("El modelo descargado está incompleto");
        new FileOutputStream(new File(tmp, ".ok")).close();
        File destino = dir(app);
        borra(destino);
        if (!tmp.renameTo(destino)) throw new IOException("No pude guardar el modelo");
        pct = 100;
        // Con el modelo listo, arranca WakeService.
        WakeService.arrancar(app);
      } catch (Exception e) {
        error = String.valueOf(e.getMessage());
      } finally {
        // The zip in the cache is removed whether the run succeeded or failed.
        zip.delete();
        bajando = false;
      }
    }).start();
  }

  /**
   * Deletes recursively, children first, because File.delete removes only empty directories; it
   * does nothing for null or missing paths.
   */
  static void borra(File f) {
    if (f == null || !f.exists()) return;
    File[] hijos = f.listFiles();
    if (hijos != null) for (File h : hijos) borra(h);
    f.delete();
  }
}
