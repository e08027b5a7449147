/*
 * Serves assistant media requests: buscar opens a search in YouTube or YouTube Music, and
 * controlar sends play, pause, next or previous to another app's media session. buscar first tries
 * a play-from-search intent aimed at the chosen app, then a web search URL aimed at it, and then
 * falls back to YouTube or to any handler. controlar reads sessions through
 * DrabevikNotifListener's component, so it needs notification access. It then picks a single
 * target session and checks that the session advertises the requested action before sending it.
 */
package com.drabevik.monitor;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class Multimedia {
  static JSONObject buscar(Context ctx, String query, String app) {
    String q = query.trim();
    // Queries that are empty after trimming, or longer than 180 characters, are rejected before
    // any intent is built.
    if (q.isEmpty() || q.length() > 180) return Telefono.r(false, "Dime qué canción, artista o vídeo quieres.");
    // Any app value other than youtube_music, including null, targets YouTube.
    boolean music = "youtube_music".equals(app);
    String paquete = music ? "com.google.android.apps.youtube.music" : "com.google.android.youtube";
    Intent play = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
      .setPackage(paquete)
      .putExtra(SearchManager.QUERY, q)
      .putExtra(MediaStore.EXTRA_MEDIA_FOCUS, "vnd.android.cursor.item/audio");
    // A null result means no activity in that package handles play-from-search, so the code falls
    // through to the URL route.
    if (play.resolveActivity(ctx.getPackageManager()) != null) {
      Telefono.lanza(ctx, play);
      return Telefono.r(true, "Abriendo «" + q + "» para reproducirlo en " + (music ? "YouTube Music." : "YouTube."));
    }
    // Sin reproducción directa, abre la búsqueda; si la aplicación no la
    // atiende, YouTube Music cae a YouTube y YouTube a cualquier navegador.
    Uri fallback = Uri.parse((music
      ? "https://music.youtube.com/search?q="
      : "https://www.youtube.com/results?search_query=") + Uri.encode(q));
    Intent abrir = new Intent(Intent.ACTION_VIEW, fallback).setPackage(paquete);
    if (abrir.resolveActivity(ctx.getPackageManager()) == null) {
      // Recursing with "youtube" reruns the whole sequence for YouTube; the call cannot recurse
      // again because music is then false.
      if (music) return buscar(ctx, q, "youtube");
      // Clearing the package lets any app that handles the https URL, such as a browser, open it.
      abrir.setPackage(null);
    }
    Telefono.lanza(ctx, abrir);
    return Telefono.r(true, "Te muestro «" + q + "» en " + (music ? "YouTube Music" : "YouTube") + ". Elige el resultado para reproducirlo.");
  }

  static JSONObject controlar(Context ctx, String accion) {
    // getActiveSessions only works for a notification listener component that is enabled, so both
    // the stored acc_notif toggle and the live listener are checked first.
    if (!Telefono.on(ctx, "acc_notif") || !Telefono.listenerActivo(ctx)) {
      return Telefono.r(false, "Para controlar la reproducción, activa el acceso a notificaciones en Más > Accesorio del teléfono.");
    }
    try {
      MediaSessionManager manager = (MediaSessionManager) ctx.getSystemService(Context.MEDIA_SESSION_SERVICE);
      List<MediaController> sesiones = manager.getActiveSessions(new ComponentName(ctx, DrabevikNotifListener.class));
      List<MediaController> activas = new ArrayList<>();
      List<MediaController> reproduciendo = new ArrayList<>();
      for (MediaController sesion : sesiones) {
        // The app's own session is ignored, as are sessions that report no playback state.
        if (sesion.getPackageName().equals(ctx.getPackageName())) continue;
        PlaybackState estado = sesion.getPlaybackState();
        if (estado == null) continue;
        activas.add(sesion);
        if (estado.getState() == PlaybackState.STATE_PLAYING) reproduciendo.add(sesion);
      }
      // Playing sessions win: with one playing and two paused, only the playing one is kept. With
      // none playing, all paused candidates remain, and more than one is refused as ambiguous.
      if (reproduciendo.size() > 0) activas = reproduciendo;
      if (activas.isEmpty()) return Telefono.r(false, "No hay una reproducción disponible para controlar.");
      if (activas.size() > 1) return Telefono.r(false, "Hay varias aplicaciones reproduciendo. Deja activa la que quieres controlar.");
      MediaController sesion = activas.get(0);
      PlaybackState estado = sesion.getPlaybackState();
      long requerida;
      switch (accion) {
        case "reproducir": requerida = PlaybackState.ACTION_PLAY; break;
        case "pausar": requerida = PlaybackState.ACTION_PAUSE; break;
        case "siguiente": requerida = PlaybackState.ACTION_SKIP_TO_NEXT; break;
        case "anterior": requerida = PlaybackState.ACTION_SKIP_TO_PREVIOUS; break;
        default: return Telefono.r(false, "No reconozco ese control multimedia.");
      }
      // The session's advertised action bitmask must contain the requested flag; otherwise the
      // command is refused rather than sent.
      if ((estado.getActions() & requerida) == 0) {
        return Telefono.r(false, "Esta aplicación no permite ese control desde el asistente.");
      }
      MediaController.TransportControls controles = sesion.getTransportControls();
      // accion is already known to be one of the four values here, so this switch needs no
      // default.
      switch (accion) {
        case "reproducir": controles.play(); break;
        case "pausar": controles.pause(); break;
        case "siguiente": controles.skipToNext(); break;
        case "anterior": controles.skipToPrevious(); break;
      }
      // The final branch covers only "anterior", because the other values returned earlier.
      String respuesta = "pausar".equals(accion) ? "Pausando la reproducción."
        : "reproducir".equals(accion) ? "Reanudando la reproducción."
        : "siguiente".equals(accion) ? "Pasando a la siguiente." : "Volviendo a la anterior.";
      return Telefono.r(true, respuesta);
    } catch (SecurityException error) {
      return Telefono.r(false, "Falta renovar el acceso a notificaciones para controlar la reproducción.");
    }
  }
}
