package com.drabevik.monitor;

import java.util.UUID;

/**
 * Empareja una captura con la pregunta que la pidió mediante un identificador de solicitud.
 * Al cancelar se descarta la solicitud pendiente.
 */
final class CapturaPorPregunta {
    private String solicitud = "";
    private String pregunta = null;

    String pedir(String texto) {
        solicitud = UUID.randomUUID().toString();
        pregunta = texto;
        return solicitud;
    }

    /**
     * Only the id from the latest pedir counts; each new request invalidates earlier ids.
     */
    boolean esperando(String id) {
        return pregunta != null && solicitud.equals(id);
    }

    String recibir(String id, String imagenId) {
        // solo se acepta un código de 12 dígitos hexadecimales en minúscula
        if (!esperando(id) || imagenId == null || !imagenId.matches("[0-9a-f]{12}")) return null;
        // One-shot: the question is returned once, then cleared so a repeated delivery gets null.
        String salida = pregunta;
        pregunta = null;
        return salida;
    }

    void cancelar() {
        pregunta = null;
        solicitud = "";
    }
}
