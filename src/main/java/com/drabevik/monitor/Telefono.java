package com.drabevik.monitor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.AlarmClock;
import android.provider.ContactsContract;

import androidx.core.app.NotificationManagerCompat;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Control del TELÉFONO: alarma, temporizador, abrir apps, multimedia, linterna,
 *  llamadas, WhatsApp, correo y notificaciones. Llamadas/mensajes: JAMÁS se pulsa el
 *  «enviar» solo — se prepara el borrador y TÚ tocas el botón. Cada función exige el
 *  «Accesorio del teléfono» con esa función encendida. */
public class Telefono {

    /** Devuelve {ok, texto, datos?}. Toda acción respeta el candado «acc_activo» y el
     *  conmutador propio de su función. */
    public static JSONObject ejecutar(Context ct, JSONObject args) {
        String tipo = args.optString("tipo", "");
        try {
            // Every case checks its own switch before reading any other argument, so with a switch
            // off nothing is launched and no contact is looked up.
            switch (tipo) {
                // ── llamadas / WhatsApp / redactar correo (conmutador acc_llamadas) ──
                // se marca o redacta a la vista, sin pulsar «enviar».
                case "marcar":
                    if (!on(ct, "acc_llamadas")) return r(false, OFF_MSG);
                    { String[] rz = numeroDe(ct, args);
                      if (rz[1] != null) return r(false, rz[1]);
                      return marcar(ct, rz[0]); } // abre el marcador, el usuario toca el verde
                case "whatsapp_redactar":
                    if (!on(ct, "acc_llamadas")) return r(false, OFF_MSG);
                    { String[] rz = numeroDe(ct, args);
                      if (rz[1] != null) return r(false, rz[1]);
                      return whatsapp(ct, rz[0], args.optString("texto", "")); }
                case "correo_redactar":
                    if (!on(ct, "acc_llamadas")) return r(false, OFF_MSG);
                    return correo(ct, args.optString("para", ""), args.optString("asunto", ""), args.optString("texto", ""));
                // ── lectura del correo (acc_correo) ──
                case "leer_correo":
                    if (!on(ct, "acc_correo")) return r(false, OFF_MSG);
                    return Correo.leer(ct, args.optString("carpeta", "inbox"),
                            args.optString("filtro", "no_leidos"), args.optString("de", ""),
                            args.optString("asunto", ""), args.optInt("limite", 6));
                // ENVÍO TRAS CONFIRMACIÓN: aquí no se envía — se devuelve el borrador,
                // que queda pendiente de la confirmación del usuario.
                case "correo_enviar":
                    if (!on(ct, "acc_correo")) return r(false, OFF_MSG);
                    if (!Correo.configurado(ct)) return r(false, "Falta configurar el correo en Más > Accesorio del teléfono.");
                    JSONObject borr = new JSONObject()
                            .put("para", args.optString("para", "")).put("asunto", args.optString("asunto", ""))
                            .put("texto", args.optString("texto", ""));
                    return r(true, "Borrador listo; falta tu confirmación para enviarlo.").put("borrador", borr);
                // ── alarma/temporizador (acc_alarma, en silencio con SKIP_UI) y abrir apps (acc_apps) ──
                case "poner_alarma":
                    if (!on(ct, "acc_alarma")) return r(false, OFF_MSG);
                    return alarma(ct, args);
                case "poner_temporizador":
                    if (!on(ct, "acc_alarma")) return r(false, OFF_MSG);
                    return temporizador(ct, args);
                case "abrir_app":
                    if (!on(ct, "acc_apps")) return r(false, OFF_MSG);
                    return abrirApp(ct, args.optString("nombre", ""));
                // ── música/YouTube + linterna (conmutador acc_apps) ──
                case "buscar_multimedia":
                    if (!on(ct, "acc_apps")) return r(false, OFF_MSG);
                    return Multimedia.buscar(ct, args.optString("consulta", ""), args.optString("app", "youtube"));
                case "control_multimedia":
                    if (!on(ct, "acc_apps")) return r(false, OFF_MSG);
                    return Multimedia.controlar(ct, args.optString("control", ""));
                case "linterna":
                    if (!on(ct, "acc_apps")) return r(false, OFF_MSG);
                    return linterna(ct, args.optBoolean("encender", true));
                // ── lectura de tus notificaciones reales (acc_notif) ──
                case "leer_notificaciones":
                    if (!on(ct, "acc_notif")) return r(false, OFF_MSG);
                    return leer(ct, args.optString("app", "todas"), args.optInt("limite", 6));
                default:
                    return r(false, "No sé hacer esa acción en el teléfono.");
            }
        } catch (Exception e) {
            // Any exception from a helper ends up here, so helpers may throw and the caller still
            // gets {ok:false, texto}.
            return r(false, "No pude hacerlo: " + e.getMessage());
        }
    }

    /** Permiso de contactos concedido (para resolver nombres a número). */
    public static boolean contactosPermiso(Context ct) {
        return ct.checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /** Resuelve el número de llamadas/WhatsApp: «numero» si trae al menos 7 dígitos; si no,
     *  «contacto» (NOMBRE) contra los contactos del teléfono. Devuelve
     *  {numero, error_o_null}. */
    static String[] numeroDe(Context ct, JSONObject args) {
        String num = args.optString("numero", "");
        String contacto = args.optString("contacto", "").trim();
        // A number with 7 or more digits wins over the contact name, so "+53 5 123 4567" (10
        // digits) is used as typed. With no contact, even a short or empty number is passed on;
        // marcar then rejects it, and whatsapp falls back to sharing.
        if (num.replaceAll("[^0-9]", "").length() >= 7 || contacto.isEmpty()) return new String[]{num, null};
        if (!contactosPermiso(ct))
            return new String[]{num, "Falta el permiso de contactos. Actívalo en Más > Accesorio del teléfono > Llamadas y WhatsApp."};
        return buscaContacto(ct, contacto);
    }

    // ── utilidades de contactos ─────────────────────────────────────────────────
    static String normaliza(String s) {
        return NotifStore.norm(s == null ? "" : s).trim();
    }
    /** Solo dígitos; admite «00» internacional; normaliza celular cubano (8 dígitos que
     *  empieza por 5 → anteponer 53). */
    static String limpiaNumero(String raw) {
        String d = raw.replaceAll("[^0-9]", "");
        // The "00" check is on the raw text but the cut is on the digits, so "0053 5123 4567"
        // becomes "5351234567".
        if (raw.trim().startsWith("00")) d = d.substring(2);
        // For example, "5123 4567" (8 digits starting with 5) becomes "5351234567". Other lengths
        // are left untouched.
        if (d.length() == 8 && d.charAt(0) == '5') d = "53" + d;
        return d;
    }
    /** Busca contactos por nombre con PUNTAJE de parecido (exacto, prefijo, palabra) y se
     *  queda con los de mejor puntaje. Si son varios contactos o un contacto con varios
     *  números, devuelve ERROR pidiendo aclararlo.
     *  @return {numero, null} si es único; {"", msg_error} si no lo hay o es ambiguo. */
    static String[] buscaContacto(Context ct, String nombre) {
        String buscado = normaliza(nombre);
        LinkedHashMap<String, String> hallados = new LinkedHashMap<>(); // "nombre|numero" → número
        LinkedHashMap<String, Integer> fuerza = new LinkedHashMap<>();  // "nombre|numero" → puntaje
        try (Cursor cur = ct.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                             ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
            while (cur != null && cur.moveToNext()) {
                String nom = cur.getString(0), numRaw = cur.getString(1);
                if (nom == null || numRaw == null) continue;
                String n = normaliza(nom);
                int nivel = 0;
                if (n.equals(buscado)) nivel = 3;                          // exacto
                else if (n.startsWith(buscado)) nivel = 2;                 // prefijo
                else if ((" " + n).contains(" " + buscado)) nivel = 1;     // palabra
                if (nivel == 0) continue;
                String num = limpiaNumero(numRaw);
                if (num.length() >= 7) {
                    // The key is name plus cleaned number, so the same person saved twice with
                    // differently formatted numbers counts once.
                    String clave = nom + "|" + num;
                    Integer prev = fuerza.get(clave);
                    if (prev == null) { fuerza.put(clave, nivel); hallados.put(clave, num); }
                }
            }
        } catch (Exception e) { return new String[]{"", "No pude leer tus contactos: " + e.getMessage()}; }
        if (hallados.isEmpty()) return new String[]{"", "No encontré a «" + nombre + "» en tus contactos."};
        int mejor = 0; // mejor puntaje presente
        for (int p : fuerza.values()) mejor = Math.max(mejor, p);
        Set<String> nombres = new LinkedHashSet<>();
        Set<String> nums = new LinkedHashSet<>();
        int i = 0;
        for (java.util.Map.Entry<String, Integer> en : fuerza.entrySet()) {
            // Weaker matches are ignored, so an exact name hides prefix and word hits. Ambiguity
            // is judged only among the best.
            if (en.getValue() != mejor) continue;          // solo las coincidencias más fuertes
            String[] partes = en.getKey().split("\\|");
            nombres.add(partes[0]); nums.add(partes[1]);
        }
        if (nombres.size() > 1) {
            StringBuilder opc = new StringBuilder();
            // This lists at most 5 names; from the sixth it appends ", …" and stops.
            for (String n : nombres) { if (i++ > 0) opc.append(", "); if (i > 5) { opc.append("…"); break; } opc.append(n); }
            return new String[]{"", "Encontré varios contactos: " + opc + ". Dime cuál (nombre completo)."};
        }
        // Here there is a single name, so this error means several distinct numbers for that one
        // contact.
        if (nums.size() > 1)
            return new String[]{"", nombres.iterator().next() + " tiene varios números (" + String.join(", ", nums) + "). Dime cuál usar."};
        return new String[]{nums.iterator().next(), null};
    }

    /**
     * NEW_TASK is required because ct may not be an Activity; starting without it from a plain
     * Context throws.
     */
    static void lanza(Context ct, Intent it) { it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ct.startActivity(it); }

    // Leer las NOTIFICACIONES reales guardadas en NotifStore. Requiere el acceso de
    // «notificaciones» en Ajustes.
    public static boolean listenerActivo(Context ct) {
        try {
            return NotificationManagerCompat.getEnabledListenerPackages(ct).contains(ct.getPackageName());
        } catch (Exception e) { return false; }
    }
    static JSONObject leer(Context ct, String app, int limite) {
        if (!listenerActivo(ct))
            return r(false, "Falta dar acceso a las notificaciones en Ajustes del teléfono (Más > Accesorio del teléfono).");
        // The limit is clamped to 1..12, so 0 becomes 1 and 50 becomes 12.
        int lim = Math.max(1, Math.min(limite, 12));
        String datos = NotifStore.consulta(ct, app, lim);
        try {
            // cero resultados también se devuelve con ok=true y un «datos» explicativo.
            JSONObject up = new JSONObject().put("ok", true);
            // An empty result still reports ok=true; only a missing listener permission is an
            // error.
            if (datos.isEmpty()) return up
                    .put("texto", "No hay notificaciones guardadas de " + app + ".")
                    .put("datos", "No hay notificaciones guardadas de esa aplicación desde que se activó el permiso.");
            return up.put("texto", "Leí tus notificaciones.").put("datos", datos);
        } catch (Exception e) { return r(false, "No pude leer las notificaciones."); }
    }

    private static final String OFF_MSG = "Esa función del accesorio está apagada. Actívala en Más > Accesorio del teléfono.";

    static JSONObject r(boolean ok, String texto) {
        // The empty fallback has no "ok" key, so callers must treat a missing "ok" as failure.
        try { return new JSONObject().put("ok", ok).put("texto", texto); }
        catch (Exception e) { return new JSONObject(); }
    }

    /** La función del accesorio está encendida (interruptor general + conmutador propio). */
    static boolean on(Context ct, String conmutador) {
        // Both keys default to false, so every function stays off until the general switch and its
        // own switch are set.
        return Store.p(ct).getBoolean("acc_activo", false) && Store.p(ct).getBoolean(conmutador, false);
    }

    // alarma → Intent DIRECTO (SKIP_UI: se pone EN SILENCIO, sin abrir la app reloj).
    static JSONObject alarma(Context ct, JSONObject a) {
        // The hour defaults to -1 so that a missing hour is rejected, while a missing minute means
        // :00.
        int h = a.optInt("hora", -1), mi = a.optInt("minuto", 0);
        if (h < 0 || h > 23 || mi < 0 || mi > 59) return r(false, "No entendí la hora de la alarma.");
        Intent it = new Intent(AlarmClock.ACTION_SET_ALARM)
                .putExtra(AlarmClock.EXTRA_HOUR, h).putExtra(AlarmClock.EXTRA_MINUTES, mi)
                .putExtra(AlarmClock.EXTRA_MESSAGE, a.optString("etiqueta", "Zorvan"))
                .putExtra(AlarmClock.EXTRA_SKIP_UI, true); // en silencio
        JSONArray dias = a.optJSONArray("dias");
        if (dias != null && dias.length() > 0) {
            java.util.ArrayList<Integer> dl = new java.util.ArrayList<>();
            for (int i = 0; i < dias.length(); i++) {
                // Values outside 1..7 are dropped silently. If none are valid, EXTRA_DAYS is not
                // set and the alarm does not repeat.
                int d = dias.optInt(i); if (d >= 1 && d <= 7) dl.add(d); // 1=Dom..7=Sáb
            }
            if (!dl.isEmpty()) it.putExtra(AlarmClock.EXTRA_DAYS, dl);
        }
        lanza(ct, it);
        return r(true, String.format("Alarma puesta a las %02d:%02d.", h, mi));
    }
    static JSONObject temporizador(Context ct, JSONObject a) {
        int sg = a.optInt("segundos", 0);
        // The range is 1 s to 86400 s (one day); 0, negative or missing values are rejected.
        if (sg < 1 || sg > 86400) return r(false, "No entendí el tiempo del temporizador.");
        lanza(ct, new Intent(AlarmClock.ACTION_SET_TIMER)
                .putExtra(AlarmClock.EXTRA_LENGTH, sg).putExtra(AlarmClock.EXTRA_MESSAGE, a.optString("etiqueta", "Zorvan"))
                .putExtra(AlarmClock.EXTRA_SKIP_UI, true)); // en silencio
        return r(true, "Temporizador puesto.");
    }

    static JSONObject abrirApp(Context ct, String nombre) {
        String buscado = NotifStore.norm(nombre).trim();
        if (buscado.isEmpty()) return r(false, "No dijiste qué aplicación abrir.");
        android.content.pm.PackageManager pm = ct.getPackageManager();
        java.util.List<android.content.pm.ResolveInfo> apps = pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        String mejorPkg = null, mejorNom = ""; int mejor = 0;
        java.util.Collection<String> alias = java.util.Arrays.asList(alias(buscado));
        // Aliases form the outer loop and only a strictly higher score replaces the best. On a
        // tie, the earlier alias and then the earlier app in the list win, so alias order matters.
        for (String q : alias) for (android.content.pm.ResolveInfo ap : apps) {
            String lab = NotifStore.norm(String.valueOf(ap.loadLabel(pm)));
            // Scoring is 3 for an exact label, 2 for a prefix and 1 for a substring. The label is
            // normalized the same way as the query.
            int p = lab.equals(q) ? 3 : lab.startsWith(q) ? 2 : lab.contains(q) ? 1 : 0;
            if (p > mejor) { mejor = p; mejorPkg = ap.activityInfo.packageName; mejorNom = String.valueOf(ap.loadLabel(pm)); }
        }
        if (mejorPkg == null) return r(false, "No encontré la aplicación «" + nombre + "» en el teléfono.");
        Intent li = pm.getLaunchIntentForPackage(mejorPkg);
        // An activity found as a launcher can still lack a launch intent for its package, so that
        // null is reported instead of launching.
        if (li == null) return r(false, "No pude abrir " + mejorNom + ".");
        lanza(ct, li);
        return r(true, "Abriendo " + mejorNom + ".");
    }

    /** Alias en español que el celular no conoce por nombre. CONJUNTO: una app puede
     *  etiquetarse en español, en inglés o cubanizada («fotos», «galeria», «photos»). */
    static String[] alias(String q) {
        switch (q) {
            case "ajustes": case "configuracion": return new String[]{"ajustes", "configuracion", "settings"};
            case "correo": case "email": case "mail": return new String[]{"gmail"};
            case "telefono": case "llamadas": return new String[]{"telefono", "phone"};
            case "camara": return new String[]{"camara", "camera"};
            case "guasap": case "whats": case "wasap": return new String[]{"whatsapp"};
            case "mapas": return new String[]{"maps", "mapas"};
            case "galeria": case "fotos": return new String[]{"galeria", "fotos", "gallery", "photos"};
            // Names with no alias are searched as given. The "correo" aliases search only "gmail".
            default: return new String[]{q};
        }
    }

    /** Siempre DEJA EL BORRADOR: abre el correo con destinatario, asunto y texto puestos;
     *  el usuario lo revisa y toca enviar. */
    static JSONObject correo(Context ct, String para, String asunto, String texto) {
        Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (para == null ? "" : para.trim())))
                .putExtra(Intent.EXTRA_SUBJECT, asunto).putExtra(Intent.EXTRA_TEXT, texto);
        // Gmail si está instalado; si no, cualquier cliente que atienda `mailto:`.
        try { it.setPackage("com.google.android.gm");
              // If Gmail cannot handle mailto, the package is cleared so any mail client can open
              // the draft.
              if (it.resolveActivity(ct.getPackageManager()) == null) it.setPackage(null); }
        catch (Exception e) { it.setPackage(null); }
        lanza(ct, it);
        return r(true, "Correo preparado en tu aplicación de correo; revísalo y toca enviar.");
    }

    /** Linterna por el torch del sistema: usa la primera cámara con flash. */
    static JSONObject linterna(Context ct, boolean encender) {
        try {
            android.hardware.camera2.CameraManager cm =
                    (android.hardware.camera2.CameraManager) ct.getSystemService(Context.CAMERA_SERVICE);
            // Only the first camera reporting a flash is used; the loop returns right after
            // toggling it.
            for (String id : cm.getCameraIdList()) {
                Boolean flash = cm.getCameraCharacteristics(id)
                        .get(android.hardware.camera2.CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (flash != null && flash) {
                    cm.setTorchMode(id, encender);
                    return r(true, encender ? "Linterna encendida." : "Linterna apagada.");
                }
            }
        } catch (Exception e) {
            return r(false, "No pude usar la linterna.");
        }
        // This is reached only when no camera reports FLASH_INFO_AVAILABLE.
        return r(false, "Este teléfono no tiene linterna.");
    }

    /** CANDADO: marcar NO pulsa el botón verde — abre el marcador con el número
     *  listo y la respuesta PIDE al usuario que lo toque. */
    static JSONObject marcar(Context ct, String numero) {
        // Digits and '+' are kept, so "+53 5-123" becomes "+535123"; fewer than 3 characters is
        // treated as no number.
        String n = numero.replaceAll("[^0-9+]", "");
        if (n.length() < 3) return r(false, "No tengo un número para marcar.");
        lanza(ct, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + n)));
        return r(true, "Te dejé el número " + n + " listo para llamar. Tú tocas el botón verde.");
    }

    /** CANDADO: WhatsApp abre el chat CON el mensaje escrito (borrador) y el
     *  usuario toca «Enviar». Con número → wa.me; sin número → compartir para elegir el chat. */
    static JSONObject whatsapp(Context ct, String numero, String texto) {
        String n = numero.replaceAll("[^0-9]", "");
        Intent it;
        // The threshold of 7 digits matches numeroDe. A shorter number is discarded and the share
        // sheet is used instead.
        if (n.length() >= 7) { // wa.me abre el chat de ese número con el mensaje
            String u = "https://wa.me/" + n + (texto.isEmpty() ? "" : "?text=" + Uri.encode(texto));
            it = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
        } else { // sin número: compartir texto → el usuario elige el chat
            it = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, texto);
        }
        // startActivity throws if WhatsApp is not installed; the same intent is then retried with
        // the Business package.
        try { it.setPackage("com.whatsapp"); lanza(ct, it); }
        catch (Exception e) {
            it.setPackage("com.whatsapp.w4b"); // WhatsApp Business como respaldo
            try { lanza(ct, it); } catch (Exception e2) {
                return r(false, "No encuentro WhatsApp en el teléfono.");
            }
        }
        return r(true, n.length() >= 7
                ? "Dejé el mensaje listo en WhatsApp. Tú tocas Enviar."
                : "Abrí WhatsApp con el mensaje; elige el chat y toca Enviar.");
    }
}
