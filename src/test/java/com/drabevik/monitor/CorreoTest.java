/*
 * Robolectric tests of the mail feature against a local GreenMail server created by Buzon. They
 * cover saving and checking the account through correoGuardar, sending a draft through
 * correoEnviar, reading mail with the leer_correo action, and extracting message text with
 * Correo.texto. Before each test a new server, user ANA, the page and the application are set up,
 * and cierra stops the server afterwards. mensaje and parte build MIME messages and parts, nesting
 * them whenever the content given is a MimeMultipart.
 */
package com.drabevik.monitor;

import static org.junit.Assert.*;

import android.app.Application;

import com.icegreen.greenmail.user.GreenMailUser;

import java.util.Map;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CorreoTest {
  /**
   * CLAVE has 16 letters. The first test shows the same letters with spaces accepted, while
   * "corta" and a user without a domain are refused.
   */
  static final String ANA = "ana@drabevik.cu", CLAVE = "abcdefghijklmnop";
  Buzon buzon;
  Pagina p;
  Application app;
  GreenMailUser ana;

  @Before public void abre() {
    buzon = new Buzon();
    ana = buzon.servidor.setUser(ANA, ANA, CLAVE);
    p = Pagina.abrir();
    app = RuntimeEnvironment.getApplication();
  }

  @After public void cierra() { buzon.para(); }

  /**
   * Returns the bridge reply. "rechazada" marks input refused before any connection, while ok and
   * texto report the result of connecting.
   */
  JSONObject guardar(String usuario, String clave) throws Exception {
    return p.datos("correoGuardar", new JSONObject().put("usuario", usuario).put("clave", clave).toString());
  }

  static MimeMessage mensaje(String de, String asunto, Object cuerpo, String tipo) throws Exception {
    MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
    m.setFrom(new InternetAddress(de)); m.setRecipients(Message.RecipientType.TO, ANA); m.setSubject(asunto);
    // A MimeMultipart goes through setContent(Multipart), which uses its own content type and
    // boundary; any other content needs the explicit tipo.
    if (cuerpo instanceof MimeMultipart) m.setContent((MimeMultipart) cuerpo); else m.setContent(cuerpo, tipo);
    // saveChanges fills headers such as Content-Type and Message-ID before the message is
    // delivered.
    m.setSentDate(new java.util.Date()); m.saveChanges();
    return m;
  }

  static MimeBodyPart parte(Object contenido, String tipo) throws Exception {
    MimeBodyPart b = new MimeBodyPart();
    if (contenido instanceof MimeMultipart) b.setContent((MimeMultipart) contenido); else b.setContent(contenido, tipo);
    return b;
  }

  @Test public void guardarProbarConsultarYBorrarLaCuenta() throws Exception {
    assertTrue(guardar("ana", CLAVE).has("rechazada"));
    assertTrue(guardar(ANA, "corta").has("rechazada"));
    JSONObject r = guardar(ANA, "abcd efgh ijkl mnop");
    assertTrue(r.getBoolean("ok"));
    assertEquals("Conexión correcta con " + ANA + ".", r.getString("texto"));
    // cifrado: ni el usuario ni la clave están a la vista
    Map<String, ?> crudo = new java.util.HashMap<>(app.getSharedPreferences("drabevik_correo", 0).getAll());
    // androidx security-crypto keeps its keysets in the same preferences file under keys with this
    // prefix. After removing them, exactly two entries must remain. Neither name may be plain "u"
    // or "k", and neither value may contain the password or the address.
    crudo.keySet().removeIf(k -> k.startsWith("__androidx_security_crypto")); // sus juegos de llaves
    assertEquals(2, crudo.size());
    for (Map.Entry<String, ?> e : crudo.entrySet()) {
      assertFalse(e.getKey().equals("k") || e.getKey().equals("u"));
      assertFalse(String.valueOf(e.getValue()).contains(CLAVE) || String.valueOf(e.getValue()).contains("ana@"));
    }
    JSONObject estado = p.datos("correoEstado", "{}");
    assertTrue(estado.getBoolean("configurado"));
    assertEquals(ANA, estado.getString("usuario"));
    p.datos("correoBorrar", "{}");
    assertFalse(p.datos("correoEstado", "{}").getBoolean("configurado"));
    // A wrong password fails the login, and the account stays unconfigured afterwards, so a failed
    // check saves nothing.
    JSONObject mala = guardar(ANA, "zzzzzzzzzzzzzzzz");
    assertFalse(mala.getBoolean("ok"));
    assertEquals("Gmail rechazó el usuario o la contraseña de aplicación.", mala.getString("texto"));
    assertFalse(p.datos("correoEstado", "{}").getBoolean("configurado"));
  }

  @Test public void correoEnviarSaleDelUsuarioGuardado() throws Exception {
    guardar(ANA, CLAVE);
    buzon.servidor.setUser("luis@drabevik.cu", "luis@drabevik.cu", "x");
    JSONObject r = p.datos("correoEnviar", new JSONObject().put("borrador",
        "{\"para\":\"luis@drabevik.cu\",\"asunto\":\"Reunión\",\"texto\":\"Nos vemos a las tres.\",\"de\":\"jefe@x.cu\"}").toString());
    assertEquals("Correo enviado a luis@drabevik.cu.", r.getString("texto"));
    MimeMessage m = buzon.servidor.getReceivedMessages()[0];
    assertEquals(ANA, ((InternetAddress) m.getFrom()[0]).getAddress());
    assertEquals("Reunión", m.getSubject());
    assertTrue(String.valueOf(m.getContent()).contains("Nos vemos a las tres."));
    assertFalse(p.datos("correoEnviar", "{\"borrador\":\"{\\\"para\\\":\\\"luis, pepe@x.cu\\\"}\"}").getBoolean("ok"));
    assertEquals(1, buzon.servidor.getReceivedMessages().length);
  }

  @Test public void leerCorreoFiltraYNoMarcaComoLeido() throws Exception {
    Store.p(app).edit().putBoolean("acc_activo", true).putBoolean("acc_correo", true).commit();
    String leer = "{\"tipo\":\"leer_correo\",\"carpeta\":\"%s\",\"filtro\":\"%s\",\"de\":\"%s\",\"asunto\":\"%s\"}";
    // Before any account is saved, the action answers that configuration is missing.
    assertTrue(p.datos("ejecutarAccion", new JSONObject().put("accion", String.format(leer, "", "", "", "")).toString())
        .getString("texto").startsWith("Falta configurar"));
    guardar(ANA, CLAVE);
    ana.deliver(mensaje("Banco <banco@x.cu>", "Estado de cuenta", "Saldo: 100 CUP", "text/plain; charset=UTF-8"));
    ana.deliver(mensaje("luis@drabevik.cu", "Boletín", "<html><style>p{color:red}</style><p>Oferta <b>nueva</b></p></html>", "text/html; charset=UTF-8"));
    MimeMultipart alt = new MimeMultipart("alternative");
    alt.addBodyPart(parte("<p>versión html</p>", "text/html; charset=UTF-8"));
    alt.addBodyPart(parte("versión en texto", "text/plain; charset=UTF-8"));
    MimeMultipart mixto = new MimeMultipart();
    mixto.addBodyPart(parte(alt, null));
    // The third message is a mixed multipart wrapping an alternative with an HTML part and a plain
    // part.
    ana.deliver(mensaje("luis@drabevik.cu", "Fotos", mixto, null));
    try (javax.mail.Store st = Correo.conecta(app)) {
      Folder f = st.getFolder("INBOX"); f.open(Folder.READ_WRITE);
      // Message 1, the bank one delivered first, is marked seen through the same Correo.conecta.
      // close(false) closes the folder without expunging. The empty "Trabajo" folder checks the
      // no-match reply.
      f.getMessage(1).setFlag(Flags.Flag.SEEN, true); f.close(false);
      st.getFolder("Trabajo").create(Folder.HOLDS_MESSAGES);
    }
    String todos = p.datos("ejecutarAccion", new JSONObject().put("accion", String.format(leer, "inbox", "todos", "", "")).toString()).getString("datos");
    // "inbox" in lowercase must resolve to INBOX. The header reports 3 messages, 2 of them unread
    // because only the bank one was marked seen.
    assertTrue(todos, todos.startsWith("Carpeta: INBOX. Total 3, sin leer 2."));
    // el más nuevo primero; HTML sin etiquetas ni estilos; multiparte anidado por su texto plano
    assertTrue(todos.indexOf("Fotos") < todos.indexOf("Boletín") && todos.indexOf("Boletín") < todos.indexOf("Estado de cuenta"));
    assertTrue(todos.contains("Oferta nueva") && !todos.contains("color") && todos.contains("versión en texto"));
    assertTrue(todos.contains("leído · De: Banco"));
    // (GreenMail busca FROM por la dirección entera; Gmail también por trozos)
    String noLeidos = p.datos("ejecutarAccion", new JSONObject().put("accion", String.format(leer, "entrada", "no_leidos", "luis@drabevik.cu", "")).toString()).getString("datos");
    assertTrue(noLeidos.contains("Fotos") && noLeidos.contains("Boletín") && !noLeidos.contains("Estado"));
    String asunto = p.datos("ejecutarAccion", new JSONObject().put("accion", String.format(leer, "", "todos", "", "Fotos")).toString()).getString("datos");
    assertTrue(asunto.contains("Fotos") && !asunto.contains("Boletín"));
    assertTrue(p.datos("ejecutarAccion", new JSONObject().put("accion", String.format(leer, "Trabajo", "todos", "", "")).toString())
        .getString("datos").contains("No hay correos que coincidan."));
    // leer no marca nada como leído
    try (javax.mail.Store st = Correo.conecta(app)) { assertEquals(2, st.getFolder("INBOX").getUnreadMessageCount()); }
    // Changing the server password after saving makes the next read report that the password was
    // rejected.
    ana.setPassword("otra-clave-nueva");
    assertTrue(p.datos("ejecutarAccion", new JSONObject().put("accion", String.format(leer, "", "", "", "")).toString())
        .getString("texto").startsWith("Gmail rechazó la contraseña"));
  }

  @Test public void textoDeCadaFormaDeMensaje() throws Exception {
    assertEquals("hola", Correo.texto(mensaje("a@b.cu", "x", "hola", "text/plain; charset=UTF-8")));
    MimeMultipart html = new MimeMultipart();
    html.addBodyPart(parte("<script>x()</script><p>uno</p>", "text/html; charset=UTF-8"));
    html.addBodyPart(parte("<p>dos</p>", "text/html; charset=UTF-8"));
    // Of two HTML parts, only the first is used, with the script removed.
    assertEquals("uno", Correo.texto(mensaje("a@b.cu", "x", html, null)).trim());
    MimeMultipart anidado = new MimeMultipart();
    anidado.addBodyPart(parte(html, null));
    assertEquals("uno", Correo.texto(mensaje("a@b.cu", "x", anidado, null)).trim()); // busca dentro del anidado
    // A bare HTML body loses its style block and tags, leaving "a".
    assertEquals("a", Correo.texto(mensaje("a@b.cu", "x", "<style>b{}</style><i>a</i>", "text/html; charset=UTF-8")).trim());
  }
}
