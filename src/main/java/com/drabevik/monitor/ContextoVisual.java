/*
 * Decides whether a phrase needs a fresh image. `normal` lowercases the phrase, strips accents
 * through NFD and mark removal, and trims leading and trailing spaces and punctuation; every
 * pattern is written for that form. `necesitaImagen` returns true for a visual reference. In an
 * explicit session it also returns true for any phrase that is not a whole greeting or short reply
 * and names no network or phone-action term.
 */
package com.drabevik.monitor;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/** Decide si una frase hace referencia a algo visual y necesita una imagen. */
final class ContextoVisual {
    static final Pattern VISUAL = Pattern.compile(
        "\\b(foto|imagen|video|camara|captura|pantalla|etiqueta|objeto|adjuntos?)\\b"
            + "|(?:mira|analiza|lee|revisa|explica|identifica)\\s+(?:esto|eso|esta|esa|este|ese)"
            + "|que\\s+(?:ves|estas? viendo|(?:te )?estoy mostrando|(?:tengo|hay|sostengo)|es esto|es eso|esta pasando)"
            + "|(?:esta|esa)\\s+(?:mac|ip)");
    /**
     * Used with `matches`, so it must equal the whole normalized phrase; "hola" qualifies but
     * "hola que tal" does not.
     */
    static final Pattern SALUDO = Pattern.compile(
        "(?:hola(?: lestard)?|lestard|gracias(?: lestard)?|estas ahi|me escuchas(?: lestard)?"
            + "|buenos dias|buenas tardes|buenas noches|si|no|ok|vale|confirmo|confirmado|dale"
            + "|adios|hasta luego|cuelga)");
    static final Pattern RED = Pattern.compile(
        "\\b(clientes?|hotspot|queue|colas?|torch|ventas?|vendido|fichas?|conectados?|"
            + "equipos? caidos?|estado de (?:la )?red|ancho de banda|consumo de|rb (?:loma|guines)|"
            + "servidores? hotspot)\\b");
    static final Pattern TELEFONO = Pattern.compile(
        "\\b(?:abre|abrir|busca|pon|enciende|apaga|llama|manda|envia)\\b.*\\b"
            + "(?:youtube|musica|linterna|whatsapp|telegram|correo|contacto)\\b");

    static String normal(String texto) {
        // "¿Qué ves?" becomes "que ves", which `VISUAL` then finds.
        return Normalizer.normalize(texto == null ? "" : texto.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
            .replaceAll("\\p{M}", "")
            .replaceAll("^[ ¿?¡!.,]+|[ ¿?¡!.,]+$", "");
    }

    static boolean referencia(String texto) {
        return VISUAL.matcher(normal(texto)).find();
    }

    /** En una sesión explícita toda ambigüedad se resuelve con la imagen nueva. */
    static boolean necesitaImagen(String texto, boolean sesionExplicita) {
        String limpio = normal(texto);
        if (referencia(texto)) return true;
        if (!sesionExplicita) return false;
        // In a session, "cuantos clientes hay" hits `RED` and returns false; "describe la mesa"
        // passes all three and returns true.
        return !SALUDO.matcher(limpio).matches()
            && !RED.matcher(limpio).find()
            && !TELEFONO.matcher(limpio).find();
    }
}
