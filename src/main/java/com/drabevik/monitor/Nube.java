/*
 * Makes authenticated POST calls to the monitor server, using the stored base address and bearer
 * token. sesionReal tells whether such calls apply: demo must be off (it defaults to on) and the
 * token must be non-empty. calentar sends an empty JSON body to /api/app/calentar and ignores the
 * answer. transcribir uploads WAV audio to /api/app/voz and returns the trimmed texto field.
 */
package com.drabevik.monitor;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class Nube {
  static boolean sesionReal(Context ctx) {
    SharedPreferences sp = Store.p(ctx);
    return !sp.getBoolean("demo", true) && !sp.getString("token", "").isEmpty();
  }

  static void calentar(Context ctx) throws Exception {
    SharedPreferences sp = Store.p(ctx);
    HttpURLConnection c = (HttpURLConnection) new URL(sp.getString("base", "")
      .replaceAll("/$", "") + "/api/app/calentar").openConnection();
    // Short timeouts; failures reach the caller as exceptions, while finally still disconnects.
    c.setConnectTimeout(4000);
    c.setReadTimeout(4000);
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Authorization", "Bearer " + sp.getString("token", ""));
    c.setRequestProperty("Content-Type", "application/json");
    try {
      try (OutputStream out = c.getOutputStream()) {
        out.write("{}".getBytes());
      }
      // Reading the code sends the request and waits for the reply; its value is unused.
      c.getResponseCode();
    } finally { c.disconnect(); }
  }

  static String transcribir(Context ctx, byte[] wav) {
    HttpURLConnection c = null;
    try {
      SharedPreferences sp = Store.p(ctx);
      c = (HttpURLConnection) new URL(sp.getString("base", "").replaceAll("/$", "") + "/api/app/voz").openConnection();
      c.setConnectTimeout(8000);
      c.setReadTimeout(25000);
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      // Fixed-length streaming sends the body without first buffering all of it.
      c.setFixedLengthStreamingMode(wav.length);
      c.setRequestProperty("Authorization", "Bearer " + sp.getString("token", ""));
      c.setRequestProperty("Content-Type", "audio/wav");
      try (OutputStream out = c.getOutputStream()) {
        out.write(wav);
      }
      // null signals failure (a non-200 status, or a network or parse error), which is distinct
      // from "" when the reply lacks texto.
      if (c.getResponseCode() != 200) return null;
      BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
      StringBuilder raw = new StringBuilder();
      String linea;
      while ((linea = reader.readLine()) != null) raw.append(linea);
      reader.close();
      return new JSONObject(raw.toString()).optString("texto", "").trim();
    } catch (Exception e) {
      return null;
    } finally {
      if (c != null) {
        try {
          c.disconnect();
        } catch (Exception ignored) {
        }
      }
    }
  }

}
