/*
 * Holds at most one pending video observation and hands it out once, skipping repeats of the last
 * delivered key. ofrecer replaces the pending one, tomar releases it outside conversations, and
 * reiniciar forgets everything.
 */
package com.drabevik.monitor;

final class ObservacionVideo {
  private String ultima = "";
  private String clave = "";
  private String texto = null;
  private long capturada = 0;

  void ofrecer(String claveObservacion, String textoObservacion, long cuando) {
    if (claveObservacion == null || textoObservacion == null || textoObservacion.isEmpty() || claveObservacion.equals(ultima)) return;
    clave = claveObservacion;
    texto = textoObservacion;
    capturada = cuando;
  }

  String tomar(long ahora, boolean conversacionActiva) {
    // Durante una conversación la observación pendiente se conserva.
    if (conversacionActiva) return null;
    // An observation older than 60 s, or stamped more than 2 s in the future, is discarded.
    if (texto == null || ahora - capturada > 60000 || capturada > ahora + 2000) {
      texto = null;
      return null;
    }
    ultima = clave;
    String resultado = texto;
    texto = null;
    return resultado;
  }

  void reiniciar() {
    ultima = "";
    clave = "";
    texto = null;
  }
}
