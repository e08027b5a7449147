/*
 * Keeps a rolling log of captured notifications as a JSON array string under the notifs setting
 * and answers text queries over it. add rewrites the whole array on each call: it drops entries
 * older than two days and exact repeats, then trims the array to the newest 120. consulta walks
 * the array newest-first, filters by app through coincide, and formats lines with a relative age
 * from hace. The methods that touch the stored array are synchronized on the class, so add's
 * read-modify-write does not interleave with them.
 */
package com.drabevik.monitor;

import android.content.Context;

import java.text.Normalizer;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotifStore {
  /**
   * Entry cap; the oldest entries are cut from the front of the array.
   */
  static final int MAX = 120;
  /**
   * Two days in milliseconds (172,800,000).
   */
  static final long VIDA = 2L * 24 * 3600 * 1000;

  /**
   * Lowercases, then splits accented letters under NFD and strips the combining marks, so
   * "Mensajes Té" becomes "mensajes te"; null gives "".
   */
  static String norm(String s) {
    return Normalizer.normalize(s == null ? "" : s.toLowerCase(Locale.ROOT),
      Normalizer.Form.NFD).replaceAll("\\p{M}", "");
  }

  static synchronized JSONArray load(Context ctx) {
    // A missing or unparsable value yields an empty list instead of an error.
    try { return new JSONArray(Store.p(ctx).getString("notifs", "[]")); }
    catch (Exception e) { return new JSONArray(); }
  }

  public static synchronized void add(Context ctx, String paquete, String app,
                                      String titulo, String texto, long t) {
    try {
      JSONArray a = load(ctx);
      JSONArray out = new JSONArray();
      long ahora = System.currentTimeMillis();
      // Quita las caducadas y las repetidas.
      for (int i = 0; i < a.length(); i++) {
        JSONObject n = a.getJSONObject(i);
        // Entries with no t read as 0 and therefore always count as expired.
        if (ahora - n.optLong("t") > VIDA) continue;
        // A repeat (same package, title and text) is dropped here and appended below with its new
        // time, which moves it to the newest position.
        if (n.optString("p").equals(paquete) && n.optString("ti").equals(titulo)
            && n.optString("tx").equals(texto)) continue;
        out.put(n);
      }
      JSONObject nuevo = new JSONObject();
      nuevo.put("p", paquete);
      nuevo.put("a", app);
      nuevo.put("ti", titulo);
      nuevo.put("tx", texto);
      nuevo.put("t", t);
      out.put(nuevo);
      // Conserva solo las ultimas MAX.
      JSONArray fin = new JSONArray();
      // With 121 entries, desde is 1, so only the oldest entry is dropped.
      int desde = Math.max(0, out.length() - MAX);
      for (int i = desde; i < out.length(); i++) fin.put(out.get(i));
      Store.p(ctx).edit().putString("notifs", fin.toString()).apply();
    } catch (Exception ignored) {}
  }

  public static synchronized void clear(Context ctx) {
    Store.p(ctx).edit().remove("notifs").apply();
  }

  static boolean coincide(String f, String pkg, String app) {
    f = norm(f);
    pkg = pkg == null ? "" : pkg.toLowerCase(Locale.ROOT);
    String n = norm(app);
    if (f.isEmpty() || f.equals("todas") || f.equals("todo")) return true;
    // WhatsApp se reconoce por el paquete, no por el nombre visible.
    if (f.contains("whatsapp") || f.equals("wasap") || f.equals("wa"))
      return pkg.contains("whatsapp");
    if (f.contains("gmail") || f.contains("correo") || f.contains("mail") || f.contains("email"))
      return pkg.equals("com.google.android.gm") || pkg.contains("outlook") || pkg.contains("mail") || pkg.contains("proton");
    if (f.contains("sms") || f.contains("mensaje"))
      return pkg.contains("messaging") || pkg.contains("mms") || pkg.contains("sms") || pkg.contains("messages");
    if (f.contains("telegram")) return pkg.contains("telegram");
    if (f.contains("facebook") || f.contains("messenger"))
      return pkg.contains("facebook") || pkg.contains("orca");
    return n.contains(f) || pkg.contains(f);
  }

  static String hace(long t) {
    // Future timestamps clamp to 0 seconds. For example, 7,200 s gives 120 min, which is at least
    // 90, so the result is "hace 2 h".
    long s = Math.max(0, (System.currentTimeMillis() - t) / 1000);
    if (s < 90) return "hace un momento";
    long m = s / 60;
    if (m < 90) return "hace " + m + " min";
    long h = m / 60;
    if (h < 48) return "hace " + h + " h";
    return "hace " + (h / 24) + " días";
  }

  public static synchronized String consulta(Context ctx, String filtro, int limite) {
    JSONArray a = load(ctx);
    StringBuilder sb = new StringBuilder();
    int cont = 0;
    // Walks from the end, where add appends, so the newest entries come first. limite counts only
    // matching entries, and a limite of 0 or less gives an empty string.
    for (int i = a.length() - 1; i >= 0 && cont < limite; i--) {
      try {
        JSONObject n = a.getJSONObject(i);
        if (!coincide(filtro, n.optString("p"), n.optString("a"))) continue;
        sb.append("- ").append(hace(n.optLong("t"))).append(" · ").append(n.optString("a")).append(": ");
        String ti = n.optString("ti"), tx = n.optString("tx");
        if (!ti.isEmpty()) sb.append(ti).append(" — ");
        // Text over 300 characters is cut to 300 plus an ellipsis.
        if (tx.length() > 300) tx = tx.substring(0, 300) + "…";
        sb.append(tx).append("\n");
        cont++;
      } catch (Exception ignored) {}
    }
    return sb.toString();
  }
}
