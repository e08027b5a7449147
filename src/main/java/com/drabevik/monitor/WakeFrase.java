/*
 * Accepts a recognized phrase as the wake phrase only if it is "oye", "hey" or "ey" plus one or
 * two words joining to lestard, lester or lestar. It also needs confidence ≥ 0.55 and a duration
 * from 0.18 to 3.2.
 */
package com.drabevik.monitor;

import java.util.Arrays;
import java.util.Locale;

final class WakeFrase {
    static boolean acepta(String frase, double confianza, double duracion) {
        return textoValido(frase) && confianza >= 0.55 && duracion >= 0.18
                && duracion <= 3.2;
    }

    static boolean textoValido(String frase) {
        if (frase == null || frase.contains("[unk]")) return false;
        String[] parts = frase.trim().toLowerCase(Locale.ROOT).split("\\s+");
        if (parts.length < 2 || parts.length > 3) return false;
        String prefijo = parts[0];
        if (!(prefijo.equals("oye") || prefijo.equals("hey")
                || prefijo.equals("ey"))) return false;
        // Joining the words lets a split name match, for example "hey les tard" gives "lestard".
        String nombre = String.join("", Arrays.copyOfRange(parts, 1, parts.length));
        return nombre.equals("lestard") || nombre.equals("lester")
                || nombre.equals("lestar");
    }
}
