/*
 * Turns a phrase into a JSON action for local handling, or null when nothing matches. Media orders
 * are checked first on the raw text; the other patterns then run in a fixed order on the
 * normalized text, and the first match decides the action.
 */
package com.drabevik.monitor;

import java.util.Calendar;
import java.util.regex.Pattern;

/** Reconoce intenciones locales a partir del texto; si no encaja ninguna devuelve null. */
final class Rapido {
    /**
     * Anchored at both ends, so the whole phrase must be a flashlight order, optionally led by
     * repeated wake words.
     */
    static final Pattern LINTERNA = Pattern.compile(
        "^(?:oye |lestard |por favor )*(enciende|encender|prende|prender|apaga|apagar|pon|ponme|quita)"+
        "(?: me)? (?:la |el )?(linterna|flash|luz)$");
    /**
     * Captures the app name as 2 to 24 letters, digits or spaces after optional articles and the
     * words app or de.
     */
    static final Pattern ABRIR = Pattern.compile(
        "^(?:oye |lestard |por favor )*(?:abre|abrir|abreme|ejecuta|inicia|lanza)(?:me)? "+
        "(?:la |el |las |los )?(?:app |aplicacion |aplicación )?(?:de |del )?([a-z0-9 ]{2,24})$");
    static final Pattern TEMPO = Pattern.compile(
        "(?:temporizador|cronometro|aviso)(?: de| por| en)? (\\d{1,3}) (segundo|minuto|hora)s?\\b");
    static final Pattern HORA = Pattern.compile("^(?:oye |lestard )*(?:que hora es|dime la hora|la hora)$");
    static final Pattern CALLA = Pattern.compile("^(?:oye |lestard )*(?:mutate|muteate|callate|silencio|para|detente|basta|ya)$");

    private Rapido() {}

    /**
     * Example: "¿Qué HORA es?" becomes "que hora es": lowercased, accents dropped after NFD,
     * punctuation turned into spaces, spaces collapsed; null gives an empty string.
     */
    static String norm(String s) {
        return java.text.Normalizer.normalize(s == null ? "" : s.toLowerCase(), java.text.Normalizer.Form.NFD)
            .replaceAll("\\p{M}+", "").replaceAll("[¿?¡!.,;:]", " ").replaceAll("\\s+", " ").trim();
    }

    static org.json.JSONObject analiza(String texto) {
        try {
        String s = norm(texto);
        if (s.isEmpty()) return null;
        OrdenMultimedia.Orden multimedia = OrdenMultimedia.analizar(texto);
        if (multimedia != null) {
            return multimedia.control.isEmpty()
                ? new org.json.JSONObject().put("tipo","buscar_multimedia").put("consulta",multimedia.consulta)
                    .put("app",multimedia.app)
                : new org.json.JSONObject().put("tipo","control_multimedia").put("control",multimedia.control);
        }
        // Phrases over 60 characters reach only the media check.
        if (s.length()>60) return null;

        java.util.regex.Matcher m = LINTERNA.matcher(s);
        if (m.find()) {
            // Only "apaga", "apagar" and "quita" turn the light off; every other verb turns it on.
            String v = m.group(1); boolean off = v.startsWith("apag") || v.equals("quita");
            return new org.json.JSONObject().put("tipo","linterna").put("encender", !off);
        }
        if (CALLA.matcher(s).find()) return new org.json.JSONObject().put("tipo","_callar");
        if (HORA.matcher(s).find()) {
            Calendar c = Calendar.getInstance(); int h=c.get(Calendar.HOUR_OF_DAY), mi=c.get(Calendar.MINUTE);
            // Example: at 13:05, h12 is 1 and mi is 5, giving "Son las 1 con 05 de la tarde.";
            // midnight and noon read as 12.
            int h12 = h%12==0?12:h%12;
            String cu = h<12?"de la mañana":h<19?"de la tarde":"de la noche";
            String txt = "Son las "+h12 + (mi==0? "" : (mi<10?" con 0"+mi:" con "+mi))+ " " + cu + ".";
            return new org.json.JSONObject().put("tipo","_decir").put("texto", txt);
        }
        m = TEMPO.matcher(s);
        // TEMPO is unanchored, so a cap of seven words keeps longer sentences out.
        if (m.find() && s.split(" ").length<=7) {
            int n = Integer.parseInt(m.group(1)); String u = m.group(2);
            // Example: "temporizador de 5 minutos" gives 300 seconds.
            int sg = u.equals("segundo")? n : (u.equals("minuto")? n*60 : n*3600);
            return new org.json.JSONObject().put("tipo","poner_temporizador").put("segundos", sg).put("etiqueta","Lestard");
        }
        m = ABRIR.matcher(s);
        // Rejected if it contains " y " or has more than five words.
        if (m.find() && !s.contains(" y ") && s.split(" ").length<=5) {
            return new org.json.JSONObject().put("tipo","abrir_app").put("nombre", m.group(1).trim());
        }
        } catch (Exception ignorada) {}
        // Reached on no match or on any exception inside the try.
        return null;
    }
}
