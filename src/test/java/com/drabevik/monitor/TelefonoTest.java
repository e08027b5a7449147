/*
 * Drives the plugin's phone actions end to end. Each test opens the page through Pagina, installs
 * into Robolectric's package manager the apps an action needs, and calls ejecutarAccion with a
 * JSON action. It then checks both the reply text and the Intent that was started. Setup turns on
 * acc_activo and the per-area switches, and registers a contacts provider whose rows the tests
 * fill directly. Because startActivity fails when no installed activity matches, each test decides
 * which apps exist. The last test checks the pure helpers of Telefono and NotifStore on their own.
 */
package com.drabevik.monitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.provider.AlarmClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class TelefonoTest {
  /** Los contactos del teléfono: nombre y número por fila. */
  public static class Contactos extends ContentProvider {
    /**
     * The row list is static, so tests can add rows before an action runs. Static state outlives a
     * single test, which is why abre clears it.
     */
    static final List<String[]> filas = new ArrayList<>();
    @Override public boolean onCreate() { return true; }
    /**
     * Selection, arguments and sort are ignored: every query returns all rows under the columns
     * the caller asked for. Each row here is name, then number.
     */
    @Override public Cursor query(Uri u, String[] cols, String s, String[] a, String o) {
      MatrixCursor c = new MatrixCursor(cols);
      for (String[] f : filas) c.addRow(f);
      return c;
    }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  }

  Pagina p;
  Application app;

  @Before public void abre() throws Exception {
    p = Pagina.abrir();
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).checkActivities(true); // como Android: sin app que lo atienda, startActivity falla
    Contactos.filas.clear();
    // Binds Contactos to the contacts authority, so the app's contact lookups read the rows above.
    Robolectric.setupContentProvider(Contactos.class, ContactsContract.AUTHORITY);
    Store.p(app).edit().putBoolean("acc_activo", true).putBoolean("acc_llamadas", true).putBoolean("acc_alarma", true)
        .putBoolean("acc_apps", true).putBoolean("acc_notif", true).commit();
    // A dialer and a clock app are always present. The other apps are installed only by the tests
    // that need them.
    instala("com.android.dialer", "Teléfono", filtro(Intent.ACTION_DIAL, "tel"));
    instala("com.android.deskclock", "Reloj", filtro(AlarmClock.ACTION_SET_ALARM, null), filtro(AlarmClock.ACTION_SET_TIMER, null));
  }

  /**
   * CATEGORY_DEFAULT is added because implicit activity intents only match filters that carry it.
   * The data scheme is optional.
   */
  static IntentFilter filtro(String accion, String esquema) {
    IntentFilter f = new IntentFilter(accion);
    f.addCategory(Intent.CATEGORY_DEFAULT);
    if (esquema != null) f.addDataScheme(esquema);
    return f;
  }

  /**
   * A plain-text share target. It is declared throws because addDataType can reject a malformed
   * MIME type.
   */
  static IntentFilter compartir() throws Exception {
    IntentFilter f = filtro(Intent.ACTION_SEND, null);
    f.addDataType("text/plain");
    return f;
  }

  /** Instala una app con su nombre visible, su actividad de inicio y lo que atiende. */
  void instala(String pkg, String etiqueta, IntentFilter... filtros) {
    // The single activity of each app is pkg + ".Principal". Its label is the name that abrir_app
    // repeats in its reply, as in "Abriendo Settings.".
    ComponentName c = new ComponentName(pkg, pkg + ".Principal");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(c).nonLocalizedLabel = etiqueta;
    // The MAIN/LAUNCHER filter lists the app among launchable activities, apart from the filters
    // passed in.
    IntentFilter inicio = new IntentFilter(Intent.ACTION_MAIN);
    inicio.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, inicio);
    for (IntentFilter f : filtros) shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
  }

  /**
   * Wraps the action JSON as the string value of accion. The result is the response data, or, if
   * the call was rejected, the error marked rechazada.
   */
  JSONObject accion(String json) throws Exception {
    return p.datos("ejecutarAccion", new JSONObject().put("accion", json).toString());
  }

  /** La última actividad que abrió el teléfono. */
  Intent abierta() { return p.actividades.get(p.actividades.size() - 1); }

  /**
   * marcar is refused while acc_llamadas is off. With acc_llamadas on, it is still refused when
   * acc_activo is off. Neither refusal starts an activity, and an unknown tipo is refused as well.
   */
  @Test public void cadaAccionVaDetrasDeSuConmutador() throws Exception {
    Store.p(app).edit().putBoolean("acc_llamadas", false).commit();
    JSONObject r = accion("{\"tipo\":\"marcar\",\"numero\":\"51234567\"}");
    assertFalse(r.getBoolean("ok"));
    Store.p(app).edit().putBoolean("acc_llamadas", true).putBoolean("acc_activo", false).commit();
    assertFalse(accion("{\"tipo\":\"marcar\",\"numero\":\"51234567\"}").getBoolean("ok"));
    assertTrue(p.efectos("actividad").isEmpty());
    assertFalse(accion("{\"tipo\":\"volar\"}").getBoolean("ok"));
  }

  @Test public void marcarPorNumeroYPorNombre() throws Exception {
    // Spaces and dashes are removed but the plus sign is kept, giving tel:+5351234567.
    assertTrue(accion("{\"tipo\":\"marcar\",\"numero\":\"+53 5-123 4567\"}").getBoolean("ok"));
    assertEquals("tel:+5351234567", abierta().getDataString());
    Contactos.filas.add(new String[]{"Ana López", "5123 4567"});
    Contactos.filas.add(new String[]{"Ana Pérez", "5765 4321"});
    Contactos.filas.add(new String[]{"Ana", "0053 5111 2222"});
    Contactos.filas.add(new String[]{"Rolando", "51112222"});
    Contactos.filas.add(new String[]{"Rolando", "52223333"});
    // el nombre exacto oculta a los que solo empiezan igual
    assertTrue(accion("{\"tipo\":\"marcar\",\"contacto\":\"ana\"}").getBoolean("ok"));
    // The row whose name equals the query wins over rows that only start with it. Its number "0053
    // 5111 2222" is dialed as 5351112222.
    assertEquals("tel:5351112222", abierta().getDataString());
    // A word from the surname alone finds the one contact that has it.
    assertTrue(accion("{\"tipo\":\"marcar\",\"contacto\":\"López\"}").getBoolean("ok"));
    assertEquals("tel:5351234567", abierta().getDataString());
    // With the exact match gone, "an" matches two contacts, so the reply lists them instead of
    // dialing. Two rows with the same name but different numbers get a question instead.
    Contactos.filas.remove(2);
    assertTrue(accion("{\"tipo\":\"marcar\",\"contacto\":\"an\"}").getString("texto").startsWith("Encontré varios contactos: Ana López, Ana Pérez"));
    assertEquals("Rolando tiene varios números (5351112222, 5352223333). Dime cuál usar.",
        accion("{\"tipo\":\"marcar\",\"contacto\":\"rolando\"}").getString("texto"));
    assertTrue(accion("{\"tipo\":\"marcar\",\"contacto\":\"Eusebio\"}").getString("texto").startsWith("No encontré"));
    // Without READ_CONTACTS the reply reports the missing permission rather than "not found".
    shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
    assertTrue(accion("{\"tipo\":\"marcar\",\"contacto\":\"Ana López\"}").getString("texto").startsWith("Falta el permiso de contactos"));
  }

  @Test public void whatsappYCorreoRedactan() throws Exception {
    // With no messaging app installed, the action says so. Once the w4b package is installed, it
    // opens a wa.me link with the text percent-encoded, "hola amigo" becoming hola%20amigo, and
    // pins the Intent to that package.
    assertEquals("No encuentro WhatsApp en el teléfono.", accion("{\"tipo\":\"whatsapp_redactar\",\"numero\":\"51234567\",\"texto\":\"hola\"}").getString("texto"));
    instala("com.whatsapp.w4b", "WhatsApp Business", filtro(Intent.ACTION_VIEW, "https"), compartir());
    assertTrue(accion("{\"tipo\":\"whatsapp_redactar\",\"numero\":\"51234567\",\"texto\":\"hola amigo\"}").getBoolean("ok"));
    assertEquals("https://wa.me/51234567?text=hola%20amigo", abierta().getDataString());
    assertEquals("com.whatsapp.w4b", abierta().getPackage());
    // With both packages installed and no number, the text is sent with ACTION_SEND to the
    // non-business package, and the reply asks the user to choose the chat.
    instala("com.whatsapp", "WhatsApp", filtro(Intent.ACTION_VIEW, "https"), compartir());
    assertTrue(accion("{\"tipo\":\"whatsapp_redactar\",\"texto\":\"hola\"}").getString("texto").contains("elige el chat"));
    assertEquals(Intent.ACTION_SEND, abierta().getAction());
    assertEquals("com.whatsapp", abierta().getPackage());
    // A generic mail app leaves the Intent without a package. Once the gm package is installed,
    // the Intent is pinned to it, with a mailto: URI for the recipient.
    instala("com.otro.correo", "Correo", filtro(Intent.ACTION_SENDTO, "mailto"));
    assertTrue(accion("{\"tipo\":\"correo_redactar\",\"para\":\"a@b.cu\",\"asunto\":\"Hola\"}").getBoolean("ok"));
    assertNull(abierta().getPackage());
    instala("com.google.android.gm", "Gmail", filtro(Intent.ACTION_SENDTO, "mailto"));
    accion("{\"tipo\":\"correo_redactar\",\"para\":\"a@b.cu\",\"asunto\":\"Hola\"}");
    assertEquals("com.google.android.gm", abierta().getPackage());
    assertEquals("mailto:a@b.cu", abierta().getDataString());
  }

  @Test public void alarmaYTemporizadorEnSilencio() throws Exception {
    // Day 9 is dropped from the list, leaving [2, 3]. EXTRA_SKIP_UI is set so the alarm is created
    // without the clock's screen.
    assertEquals("Alarma puesta a las 07:05.", accion("{\"tipo\":\"poner_alarma\",\"hora\":7,\"minuto\":5,\"dias\":[2,3,9]}").getString("texto"));
    Intent i = abierta();
    assertEquals(7, i.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
    assertTrue(i.getBooleanExtra(AlarmClock.EXTRA_SKIP_UI, false));
    assertEquals(List.of(2, 3), i.getIntegerArrayListExtra(AlarmClock.EXTRA_DAYS));
    // Hour 24 and a missing hour are refused. For timers, 86400 seconds passes while 0 and 86401
    // fail.
    assertFalse(accion("{\"tipo\":\"poner_alarma\",\"hora\":24}").getBoolean("ok"));
    assertFalse(accion("{\"tipo\":\"poner_alarma\",\"minuto\":5}").getBoolean("ok"));
    assertTrue(accion("{\"tipo\":\"poner_temporizador\",\"segundos\":86400}").getBoolean("ok"));
    assertEquals(86400, abierta().getIntExtra(AlarmClock.EXTRA_LENGTH, 0));
    assertFalse(accion("{\"tipo\":\"poner_temporizador\",\"segundos\":0}").getBoolean("ok"));
    assertFalse(accion("{\"tipo\":\"poner_temporizador\",\"segundos\":86401}").getBoolean("ok"));
  }

  @Test public void abrirAppPorAliasYPorParecido() throws Exception {
    instala("com.android.settings", "Settings");
    instala("com.whatsapp", "WhatsApp");
    instala("com.whatsapp.w4b", "WhatsApp Business");
    instala("com.google.android.gm", "Gmail");
    // A spoken alias resolves to an installed app, and the reply uses that app's own label.
    assertEquals("Abriendo Settings.", accion("{\"tipo\":\"abrir_app\",\"nombre\":\"Configuración\"}").getString("texto"));
    assertEquals("com.android.settings", abierta().getComponent().getPackageName());
    // exacto antes que prefijo
    assertEquals("Abriendo WhatsApp.", accion("{\"tipo\":\"abrir_app\",\"nombre\":\"wasap\"}").getString("texto"));
    assertEquals("Abriendo WhatsApp Business.", accion("{\"tipo\":\"abrir_app\",\"nombre\":\"business\"}").getString("texto"));
    assertEquals("Abriendo Gmail.", accion("{\"tipo\":\"abrir_app\",\"nombre\":\"correo\"}").getString("texto"));
    assertFalse(accion("{\"tipo\":\"abrir_app\",\"nombre\":\"Telegram\"}").getBoolean("ok"));
    assertFalse(accion("{\"tipo\":\"abrir_app\",\"nombre\":\"  \"}").getBoolean("ok"));
  }

  @Test public void buscarMultimediaReproduceOBusca() throws Exception {
    // With only a browser handling https, the search URL opens with no package. Once the youtube
    // package handles https, a youtube_music request falls back to it. When an app offers
    // PLAY_FROM_SEARCH, the query goes out as SearchManager.QUERY.
    instala("org.navegador", "Navegador", filtro(Intent.ACTION_VIEW, "https"));
    accion("{\"tipo\":\"buscar_multimedia\",\"consulta\":\"Silvio\",\"app\":\"youtube\"}");
    assertEquals("https://www.youtube.com/results?search_query=Silvio", abierta().getDataString());
    assertNull(abierta().getPackage());
    instala("com.google.android.youtube", "YouTube", filtro(Intent.ACTION_VIEW, "https"));
    accion("{\"tipo\":\"buscar_multimedia\",\"consulta\":\"Silvio\",\"app\":\"youtube_music\"}");
    assertEquals("com.google.android.youtube", abierta().getPackage());
    instala("com.google.android.apps.youtube.music", "YouTube Music", filtro(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH, null));
    assertTrue(accion("{\"tipo\":\"buscar_multimedia\",\"consulta\":\"Silvio\",\"app\":\"youtube_music\"}").getString("texto").contains("reproducirlo en YouTube Music"));
    assertEquals("Silvio", abierta().getStringExtra(android.app.SearchManager.QUERY));
    assertFalse(accion("{\"tipo\":\"buscar_multimedia\",\"consulta\":\" \"}").getBoolean("ok"));
  }

  /** Una app que reproduce, vista por la sesión multimedia que publica. */
  void reproductor(String pkg, int estado, long acciones) {
    // Creates a real session token for pkg, then sets the package, playback state and allowed
    // actions on the shadow controller. Registering it with MediaSessionManager makes it visible
    // as an active session.
    MediaController c = new MediaController(app, new MediaSession(app, pkg).getSessionToken());
    shadowOf(c).setPackageName(pkg);
    shadowOf(c).setPlaybackState(new PlaybackState.Builder().setState(estado, 0, 1).setActions(acciones).build());
    shadowOf(app.getSystemService(MediaSessionManager.class)).addController(c);
  }

  @Test public void controlMultimediaPorLasSesionesDelOyente() throws Exception {
    String pausar = "{\"tipo\":\"control_multimedia\",\"control\":\"pausar\"}";
    // Without notification-listener access the reply asks for it. With access but no sessions, it
    // says nothing is playing.
    assertTrue(accion(pausar).getString("texto").startsWith("Para controlar"));
    Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
        new ComponentName(app, DrabevikNotifListener.class).flattenToString());
    assertTrue(accion(pausar).getString("texto").startsWith("No hay una reproducción"));
    reproductor("com.spotify.music", PlaybackState.STATE_PLAYING, PlaybackState.ACTION_PAUSE);
    reproductor("org.radio", PlaybackState.STATE_PAUSED, PlaybackState.ACTION_PLAY);
    // Of one playing and one paused session, the playing one is paused. "siguiente" is refused
    // because that session only allows ACTION_PAUSE. A second playing session makes the target
    // ambiguous.
    assertEquals("Pausando la reproducción.", accion(pausar).getString("texto"));
    assertTrue(accion("{\"tipo\":\"control_multimedia\",\"control\":\"siguiente\"}").getString("texto").startsWith("Esta aplicación no permite"));
    reproductor("com.otra", PlaybackState.STATE_PLAYING, PlaybackState.ACTION_PAUSE);
    assertTrue(accion(pausar).getString("texto").startsWith("Hay varias aplicaciones"));
  }

  @Test public void linternaEncenderYApagar() throws Exception {
    // The action switches the torch of camera "0" on and off. After that camera is replaced by one
    // without FLASH_INFO_AVAILABLE, the reply says the phone has no torch.
    assertEquals("Linterna encendida.", accion("{\"tipo\":\"linterna\",\"encender\":true}").getString("texto"));
    assertTrue(shadowOf(app.getSystemService(CameraManager.class)).getTorchMode("0"));
    accion("{\"tipo\":\"linterna\",\"encender\":false}");
    assertFalse(shadowOf(app.getSystemService(CameraManager.class)).getTorchMode("0"));
    shadowOf(app.getSystemService(CameraManager.class)).removeCamera("0");
    shadowOf(app.getSystemService(CameraManager.class)).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics());
    assertEquals("Este teléfono no tiene linterna.", accion("{\"tipo\":\"linterna\"}").getString("texto"));
  }

  @Test public void leerYBorrarNotificaciones() throws Exception {
    String leer = "{\"tipo\":\"leer_notificaciones\",\"app\":\"%s\",\"limite\":%d}";
    // Until the listener is enabled, reading asks for access. The NotifStore.add calls then fill
    // the store directly, bypassing the listener.
    assertTrue(accion(String.format(leer, "todas", 5)).getString("texto").startsWith("Falta dar acceso"));
    Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
        new ComponentName(app, DrabevikNotifListener.class).flattenToString());
    long t = System.currentTimeMillis();
    NotifStore.add(app, "com.whatsapp", "WhatsApp", "Ana", "hola", t);
    NotifStore.add(app, "com.google.android.gm", "Gmail", "Banco", "Tu estado de cuenta", t);
    NotifStore.add(app, "com.google.android.apps.messaging", "Mensajes", "Cubacel", "Recarga", t);
    // The "mensajes" filter keeps only the messaging entry and "correo" the mail one. A limit of 1
    // yields a single line.
    String sms = accion(String.format(leer, "mensajes", 5)).getString("datos");
    assertTrue(sms.contains("Cubacel — Recarga") && !sms.contains("Ana"));
    assertTrue(accion(String.format(leer, "correo", 5)).getString("datos").contains("Banco"));
    assertEquals(1, accion(String.format(leer, "todas", 1)).getString("datos").split("\n").length);
    // After borrarNotificaciones, reading still succeeds, just without the earlier entries.
    p.datos("borrarNotificaciones", "{}");
    JSONObject nada = accion(String.format(leer, "todas", 5));
    assertTrue(nada.getBoolean("ok"));
    assertFalse(nada.getString("datos").contains("Ana"));
  }

  @Test public void reglasDeNumerosAliasYAlmacenDeNotificaciones() throws Exception {
    // An eight-digit number starting with 5 gains the 53 prefix, and a leading 00 is removed.
    // "7123 4567" stays at eight digits.
    assertEquals("5351234567", Telefono.limpiaNumero("0053 5123 4567"));
    assertEquals("5351234567", Telefono.limpiaNumero("5123-4567"));
    assertEquals("71234567", Telefono.limpiaNumero("7123 4567"));
    // A known word maps to an app key, and an unknown one comes back unchanged.
    assertArrayEquals(new String[]{"gmail"}, Telefono.alias("correo"));
    assertArrayEquals(new String[]{"tiktok"}, Telefono.alias("tiktok"));
    // An explicit number wins over the contact name and is returned as given, with null as the
    // second element.
    assertArrayEquals(new String[]{"+53 5 123 4567", null},
        Telefono.numeroDe(app, new JSONObject().put("numero", "+53 5 123 4567").put("contacto", "Ana")));
    long ahora = System.currentTimeMillis();
    // The entry older than VIDA is removed on the next add. The repeated entry is kept once, at
    // the end.
    NotifStore.add(app, "a", "A", "vieja", "x", ahora - NotifStore.VIDA - 1);
    NotifStore.add(app, "a", "A", "t", "x", ahora);
    NotifStore.add(app, "a", "A", "t", "x", ahora); // repetida: queda una, al final
    assertEquals(1, NotifStore.load(app).length()); // la vieja caducó al añadir
    // 1 + 125 = 126 entries with n5 first means the six oldest were dropped: the earlier entry and
    // n0 to n4. So MAX is 120.
    for (int i = 0; i < 125; i++) NotifStore.add(app, "b", "B", "n" + i, "", ahora);
    assertEquals(NotifStore.MAX, NotifStore.load(app).length());
    assertEquals("n5", NotifStore.load(app).getJSONObject(0).getString("ti"));
    // The query's app word must match the package or label. "Galería" matches "galeria" regardless
    // of the accent, and an empty query matches anything.
    assertTrue(NotifStore.coincide("mensajes de whatsapp", "com.whatsapp", "WhatsApp"));
    assertFalse(NotifStore.coincide("mensajes de whatsapp", "com.google.android.apps.messaging", "Mensajes"));
    assertTrue(NotifStore.coincide("Galería", "com.x", "galeria de fotos"));
    assertTrue(NotifStore.coincide("", "x", "y"));
    // 89 s is still "un momento", and 90 s becomes "1 min". 5,400,000 ms (1.5 h) rounds down to "1
    // h", and 48 h gives "2 días". A time in the future also counts as "un momento".
    assertEquals("hace un momento", NotifStore.hace(System.currentTimeMillis() - 89_000));
    assertEquals("hace 1 min", NotifStore.hace(ahora - 90_000));
    assertEquals("hace 1 h", NotifStore.hace(ahora - 5_400_000));
    assertEquals("hace 2 días", NotifStore.hace(ahora - 48 * 3_600_000L));
    assertEquals("hace un momento", NotifStore.hace(ahora + 60_000));
  }
}
