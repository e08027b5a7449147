/*
 * Reads and sends email over IMAP and SMTP, using a user name and app password kept in encrypted
 * shared preferences. guardar, borrar, usuario and configurado manage those two stored values
 * under the keys "u" and "k". conecta pairs them with the properties built by sesion. leer
 * resolves a folder with carpeta, builds an optional search, and formats the newest matches into a
 * text summary, using texto for each body. probar, leer and enviar catch their own failures and
 * return a JSONObject built by Telefono.r instead of throwing.
 */
package com.drabevik.monitor;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.sun.mail.imap.IMAPFolder;

import java.util.Properties;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.search.AndTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.FromStringTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SubjectTerm;

import org.json.JSONObject;

/**
 * Herramienta de correo electrónico del asistente, sobre Gmail con su
 * contraseña de aplicación. Lee sin marcar como leído (PEEK).
 */
public class Correo {

    /** Preferencias cifradas con el usuario y la contraseña de Gmail. */
    static SharedPreferences sec(Context ctx) throws Exception {
        // Every accessor reopens the same encrypted file through here, so a keystore or file
        // failure comes out as an exception; usuario, configurado and borrar swallow it, while
        // guardar passes it on.
        return EncryptedSharedPreferences.create("drabevik_correo",
                MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), ctx,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }

    static String usuario(Context ctx) {
        // Returns an empty string both when nothing is saved and when the encrypted store cannot
        // be opened, so callers cannot tell the two apart.
        try { return sec(ctx).getString("u", ""); } catch (Exception e) { return ""; }
    }

    static boolean configurado(Context ctx) {
        try {
            SharedPreferences sp = sec(ctx);
            // Both the user and the key must be non-empty; any failure opening the store counts as
            // not configured, which leer checks before it touches the network.
            return !sp.getString("u", "").isEmpty() && !sp.getString("k", "").isEmpty();
        } catch (Exception e) { return false; }
    }

    static void guardar(Context ctx, String usuario, String clave) throws Exception {
        // La contraseña de aplicación se guarda sin espacios.
        String k = clave.replaceAll("\\s", "");
        // Removing whitespace turns a pasted "abcd efgh ijkl mnop" into "abcdefghijklmnop"; apply
        // writes asynchronously.
        sec(ctx).edit().putString("u", usuario.trim()).putString("k", k).apply();
    }

    static void borrar(Context ctx) {
        // Clearing removes both entries, after which configurado returns false.
        try { sec(ctx).edit().clear().apply(); } catch (Exception ignored) {}
    }

    /**
     * A new Session is built on each call with no authenticator, so credentials are supplied at
     * connect and send time instead.
     */
    static Session sesion() {
        Properties p = new Properties();
        // Servidor: Gmail, salvo el ajuste drabevik.correo=hostIMAP:puerto:hostSMTP:puerto (otro servidor)
        String[] sv = System.getProperty("drabevik.correo", "imap.gmail.com:993:smtp.gmail.com:465").split(":");
        // The setting is used by index after splitting on colons: 0 and 1 are the IMAP host and
        // port, 2 and 3 the SMTP host and port. The defaults are ports 993 and 465, where TLS
        // starts at once, matching the ssl.enable flags.
        p.put("mail.store.protocol", "imaps");
        p.put("mail.imaps.host", sv[0]);
        p.put("mail.imaps.port", sv[1]);
        p.put("mail.imaps.ssl.enable", "true");
        p.put("mail.imaps.peek", "true"); // nada pasa a leído por leer
        // Timeouts are in milliseconds: 15 s to open a connection, 25 s for each socket read.
        p.put("mail.imaps.connectiontimeout", "15000");
        p.put("mail.imaps.timeout", "25000");
        p.put("mail.smtp.host", sv[2]);
        p.put("mail.smtp.port", sv[3]);
        p.put("mail.smtp.ssl.enable", "true");
        p.put("mail.smtp.auth", "true");
        p.put("mail.smtp.connectiontimeout", "15000");
        p.put("mail.smtp.timeout", "25000");
        return Session.getInstance(p);
    }

    /**
     * The caller owns the returned Store and must close it; probar closes it at once, and leer
     * closes it in its finally block.
     */
    static Store conecta(Context ctx) throws Exception {
        SharedPreferences sp = sec(ctx);
        Session s = sesion();
        Store st = s.getStore("imaps");
        st.connect(s.getProperty("mail.imaps.host"), sp.getString("u", ""), sp.getString("k", ""));
        return st;
    }

    /** ¿Funcionan usuario y contraseña? */
    static JSONObject probar(Context ctx) {
        try {
            Store st = conecta(ctx);
            st.close();
            return Telefono.r(true, "Conexión correcta con " + usuario(ctx) + ".");
        } catch (AuthenticationFailedException e) {
            return Telefono.r(false, "Gmail rechazó el usuario o la contraseña de aplicación.");
        } catch (Exception e) {
            return Telefono.r(false, "No pude conectar con Gmail: " + e.getMessage());
        }
    }

    /**
     * Folders with a special role are found by their IMAP special-use attribute, scanning every
     * folder from list("*"), so they match whatever the server calls them. For example, "spam"
     * maps to \Junk. If no folder carries that attribute, the name falls through to the INBOX
     * checks and then to the literal name.
     */
    static Folder carpeta(Store st, String nombre) throws Exception {
        String n = NotifStore.norm(nombre == null ? "" : nombre).trim();
        String attr = null;
        // The first keyword that matches wins, so a name containing both "enviad" and "borrador"
        // resolves to \Sent.
        if (n.contains("spam") || n.contains("no deseado")) attr = "\\Junk";
        else if (n.contains("enviad")) attr = "\\Sent";
        else if (n.contains("borrador")) attr = "\\Drafts";
        else if (n.contains("destacad")) attr = "\\Flagged";
        else if (n.contains("papelera")) attr = "\\Trash";
        else if (n.contains("importante")) attr = "\\Important";
        if (attr != null)
            for (Folder f : st.getDefaultFolder().list("*")) {
                // Only IMAPFolder exposes getAttributes; any other folder type is skipped.
                if (!(f instanceof IMAPFolder)) continue;
                for (String a : ((IMAPFolder) f).getAttributes())
                    if (a.equalsIgnoreCase(attr)) return f;
            }
        // A null or empty name, "inbox", "todas", or anything containing "entrada" or "principal"
        // opens INBOX.
        if (n.isEmpty() || n.equals("inbox") || n.contains("entrada")
                || n.contains("principal") || n.equals("todas"))
            return st.getFolder("INBOX");
        // getFolder does not check that the folder exists, so an unknown name only fails when leer
        // opens it.
        return st.getFolder(nombre); // nombre literal, por si Gmail lo tiene
    }

    /** Cuerpo en texto plano, deshaciendo el MIME multiparte; si solo hay
     * HTML, se le quitan las etiquetas. */
    static String texto(Part p) {
        try {
            if (p.isMimeType("text/plain")) return String.valueOf(p.getContent());
            if (p.isMimeType("multipart/*")) {
                Multipart mp = (Multipart) p.getContent();
                String html = "";
                for (int i = 0; i < mp.getCount(); i++) {
                    Part bp = mp.getBodyPart(i);
                    // At each level the first text/plain part is returned at once, and only the
                    // first text/html part is kept as a fallback.
                    if (bp.isMimeType("text/plain")) return String.valueOf(bp.getContent());
                    if (bp.isMimeType("text/html") && html.isEmpty())
                        html = String.valueOf(bp.getContent());
                    // A nested multipart, such as an alternative inside a mixed message, is
                    // searched first; a non-empty result from it is returned before later sibling
                    // parts are examined.
                    if (bp.isMimeType("multipart/*")) {
                        String t = texto(bp);
                        if (!t.isEmpty()) return t;
                    }
                }
                // This is reached only when no plain text turned up; with no HTML either, the
                // result is empty.
                return sinEtiquetas(html);
            }
            if (p.isMimeType("text/html")) return sinEtiquetas(String.valueOf(p.getContent()));
        } catch (Exception ignored) {}
        // Any exception, or any other top-level type such as an image, yields an empty string.
        return "";
    }

    /** El HTML, el de una parte o el de todo el mensaje, como texto. */
    private static String sinEtiquetas(String html) {
        // The leading (?s) applies to both alternatives, so style and script blocks are removed
        // with their content even across lines. Every remaining tag then becomes a space, and
        // entities are left as they are. For example, "<p>Hola<br>mundo</p>" gives " Hola mundo ".
        return html.replaceAll("(?s)<style.*?</style>|<script.*?</script>", " ")
                .replaceAll("<[^>]+>", " ");
    }

    static JSONObject leer(Context ctx, String carpetaNombre, String estadoFiltro,
                           String quienFiltro, String asuntoFiltro, int maximo) {
        if (!configurado(ctx))
            return Telefono.r(false, "Falta configurar el correo en Más > Accesorio del teléfono.");
        // Clamps the count to 1 through 10, so 0 becomes 1 and 25 becomes 10.
        int max = Math.max(1, Math.min(maximo, 10));
        Store st = null;
        Folder f = null;
        try {
            st = conecta(ctx);
            f = carpeta(st, carpetaNombre);
            // Opening read-only, together with the peek property, keeps reading from setting
            // \Seen.
            f.open(Folder.READ_ONLY);
            SearchTerm filtro = null;
            // Only the exact value "no_leidos" adds the unread filter; null or any other value
            // means no status filter.
            if ("no_leidos".equals(estadoFiltro))
                filtro = new FlagTerm(new Flags(Flags.Flag.SEEN), false);
            if (quienFiltro != null && !quienFiltro.trim().isEmpty()) {
                SearchTerm s = new FromStringTerm(quienFiltro.trim());
                // Filters are joined with AND, so a message must match every one that was given.
                filtro = filtro == null ? s : new AndTerm(filtro, s);
            }
            if (asuntoFiltro != null && !asuntoFiltro.trim().isEmpty()) {
                SearchTerm s = new SubjectTerm(asuntoFiltro.trim());
                filtro = filtro == null ? s : new AndTerm(filtro, s);
            }
            int total = f.getMessageCount();
            Message[] msgs;
            // Without a filter, only the last 40 sequence numbers are fetched: with a total of 100
            // that is 61 to 100, and with 5 it is 1 to 5. With a filter, the search runs over the
            // whole folder.
            if (filtro == null) {
                msgs = total == 0 ? new Message[0]
                        : f.getMessages(Math.max(1, total - 39), total); // últimos 40
            } else {
                msgs = f.search(filtro);
            }
            int sinLeer = f.getUnreadMessageCount();
            StringBuilder sb = new StringBuilder("Carpeta: " + f.getName()
                    + ". Total " + total + ", sin leer " + sinLeer + ".\n");
            int mostrados = 0;
            // Walks from the end so the highest sequence numbers come first. mostrados is advanced
            // in the update clause, so it ends equal to the number of messages listed.
            for (int i = msgs.length - 1; i >= 0 && mostrados < max; i--, mostrados++) {
                Message m = msgs[i];
                String de = "";
                Address[] fr = m.getFrom();
                if (fr != null && fr.length > 0) {
                    InternetAddress ia = (InternetAddress) fr[0];
                    // Only the first From address is used, preferring the display name over the
                    // bare address.
                    de = ia.getPersonal() != null ? ia.getPersonal() : ia.getAddress();
                }
                // The received date is used, then the sent date; if both are missing, the current
                // time is used.
                java.util.Date fecha = m.getReceivedDate() != null ? m.getReceivedDate()
                        : m.getSentDate();
                // Whitespace is collapsed before cutting to 260 characters, so a 300-character
                // body keeps 260 and gains an ellipsis.
                String cuerpo = texto(m).replaceAll("\\s+", " ").trim();
                if (cuerpo.length() > 260) cuerpo = cuerpo.substring(0, 260) + "…";
                sb.append("- ").append(NotifStore.hace(fecha != null ? fecha.getTime()
                                : System.currentTimeMillis()))
                        .append(" · ").append(m.isSet(Flags.Flag.SEEN) ? "leído" : "SIN LEER")
                        .append(" · De: ").append(de)
                        .append(" · Asunto: ").append(m.getSubject())
                        .append(" · ").append(cuerpo).append("\n");
            }
            if (mostrados == 0) sb.append("No hay correos que coincidan.\n");
            JSONObject r = Telefono.r(true, "Leí " + mostrados + " correos.");
            // The short message only gives the count; the full listing goes under "datos".
            r.put("datos", sb.toString());
            return r;
        } catch (AuthenticationFailedException e) {
            return Telefono.r(false, "Gmail rechazó la contraseña de aplicación; vuelve a ponerla en Más > Accesorio del teléfono.");
        } catch (Exception e) {
            return Telefono.r(false, "No pude leer el correo: " + e.getMessage());
        } finally {
            // close(false) does not expunge. Each close has its own try, so a failing folder close
            // still lets the store close.
            try { if (f != null && f.isOpen()) f.close(false); } catch (Exception ignored) {}
            try { if (st != null) st.close(); } catch (Exception ignored) {}
        }
    }

    /** Envía siempre como el propio usuario: solo campos para, asunto y
     * cuerpo. */
    static JSONObject enviar(Context ctx, JSONObject in) {
        try {
            SharedPreferences sp = sec(ctx);
            String usuario = sp.getString("u", "");
            String clave = sp.getString("k", "");
            String para = in.optString("para", "").trim();
            if (!para.matches("[^@\\s,;]+@[^@\\s,;]+\\.[^@\\s,;]+"))
                return Telefono.r(false, "La dirección del destinatario no es válida.");
            Session sesion = sesion();
            MimeMessage m = new MimeMessage(sesion);
            // The sender is always the stored user; nothing in the input can change it.
            m.setFrom(new InternetAddress(usuario));
            m.setRecipients(Message.RecipientType.TO, InternetAddress.parse(para));
            m.setSubject(in.optString("asunto", ""), "UTF-8");
            m.setText(in.optString("texto", ""), "UTF-8");
            m.setSentDate(new java.util.Date());
            // Authenticates with the stored credentials over the SMTP host and port set in sesion.
            Transport.send(m, usuario, clave);
            return Telefono.r(true, "Correo enviado a " + para + ".");
        } catch (AuthenticationFailedException e) {
            return Telefono.r(false, "Gmail rechazó la contraseña de aplicación.");
        } catch (Exception e) {
            return Telefono.r(false, "No pude enviar el correo: " + e.getMessage());
        }
    }
}
