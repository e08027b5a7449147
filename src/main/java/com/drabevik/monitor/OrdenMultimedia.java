/*
 * Turns a spoken or typed phrase into a media order for YouTube or YouTube Music, or null. The
 * phrase is lowercased, stripped of punctuation and accents, and cleared of leading wake words and
 * a trailing "por favor". Fixed patterns are then tried in order: transport controls first, then
 * the open, search and "la canción" forms, then a bare "pon música". For search forms, the query
 * is cut from the accentless copy and then taken from the same span of the accented text.
 */
package com.drabevik.monitor;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detector determinista de instrucciones explícitas para reproducir o
 * controlar medios en YouTube o YouTube Music.
 */
final class OrdenMultimedia {

    /**
     * Returned orders carry either a control with empty query and app, or a query with an app and
     * an empty control.
     */
    static final class Orden {
        final String consulta, app, control;
        Orden(String consulta, String app, String control) {
            this.consulta = consulta; this.app = app; this.control = control;
        }
    }

    private static final String APP =
            "(youtube(?: music)?|you tube(?: music)?)";
    private static final String BUSCAR =
            "(?:busca(?:me)?|buscar|reproduce(?:me)?|reproducir|pon(?:me)?|pon(?:er)?|encuentra(?:me)?)";

    /**
     * Dropping combining marks after NFD keeps one char per precomposed letter, so "canción"
     * becomes "cancion" with the same length and indices.
     */
    private static String norm(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
    }
    private static String limpiaConsulta(String c) {
        return c.trim().replaceFirst("^(?:y\\s+)?(?:que\\s+)?" + BUSCAR + "\\s+", "")
                .replaceFirst("^(?:algo de |un poco de |una? )(?=musica\\b)", "").trim();
    }

    static Orden analizar(String entrada) {
        if (entrada == null) return null;
        String s = Normalizer.normalize(entrada, Normalizer.Form.NFC).toLowerCase(Locale.ROOT)
                .replaceAll("[¿?¡!.,;:]", " ").replaceAll("\\s+", " ").trim();
        if (s.length() > 240) return null;
        String n = norm(s);
        Matcher aviso = Pattern.compile("^(?:(?:oye|hey|lestard|lestar|lester|por favor)\\s+)+").matcher(n);
        if (aviso.find()) { s = s.substring(aviso.end()); n = n.substring(aviso.end()); }
        n = n.replaceFirst("\\s+por favor$", "");
        // Cuts the accented copy to the new length of the plain one after a trailing "por favor"
        // is removed, so both strings keep the same indices.
        s = s.substring(0, n.length());

        String kind = null;
        if (n.matches("(?:pausa|pausar|deten|para) (?:la |el )?(?:musica|video|reproduccion)")) kind = "pausar";
        if (n.matches("(?:continua|reanuda|sigue|reproduce) (?:la |el )?(?:musica|video|reproduccion)")) kind = "reproducir";
        if (n.matches("(?:pon (?:la |el )?)?(?:siguiente|otra) (?:cancion|video)")) kind = "siguiente";
        if (n.matches("(?:pon (?:la |el )?)?anterior (?:cancion|video)")) kind = "anterior";
        if (kind != null) return new Orden("", "", kind);

        Matcher ma = Pattern.compile("^(?:abre(?:me)?|abrir|inicia|lanza) "
                + "(?:la (?:app|aplicacion) de )?" + APP + "(?:\\s+y)?\\s+(.{1,180})$").matcher(n);
        // Group indices found in n are used on s, which holds only while the two strings stay
        // aligned.
        if (ma.matches()) return buscar(s, ma.start(2), ma.end(2), ma.group(1));

        Matcher mb = Pattern.compile("^" + BUSCAR + " (.{1,180}?) (?:en|por) " + APP + "$").matcher(n);
        if (mb.matches()) return buscar(s, mb.start(1), mb.end(1), mb.group(2));

        Matcher mc = Pattern.compile("^" + BUSCAR + " (?:en )?" + APP + " (.{1,180})$").matcher(n);
        if (mc.matches()) return buscar(s, mc.start(2), mc.end(2), mc.group(1));

        Matcher md = Pattern.compile("^" + BUSCAR + " (?:la cancion |musica de |un video de )(.{1,160})$").matcher(n);
        if (md.matches()) return buscar(s, md.start(1), md.end(1), "youtube music");

        if (n.matches("pon(?:me)? (?:algo de |un poco de )?musica"))
            return new Orden("música", "youtube_music", "");
        return null;
    }

    private static Orden buscar(String s, int ini, int fin, String app) {
        String original = s.substring(ini, fin), plano = norm(original);
        String q = limpiaConsulta(plano);
        // A query that is only a verb or "y" is rejected, as in "abre youtube y pon".
        if (q.isEmpty() || q.matches("(?:" + BUSCAR + "|y)")) return null;
        int i = plano.indexOf(q);
        // Takes the same span from the accented text, so "cancion triste" becomes "canción triste"
        // again.
        q = (i >= 0 ? original.substring(i, i + q.length()) : original).trim();
        return q.isEmpty() ? null : new Orden(q,
                app.contains("music") ? "youtube_music" : "youtube", "");
    }
}
