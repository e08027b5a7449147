package com.drabevik.monitor;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.security.Security;

import llavero.LlaveroAndroid;

/**
 * El servidor de correo de esta máquina (GreenMail en loopback, IMAPS y SMTPS) en lugar de Gmail,
 * con el ajuste drabevik.correo de Correo apuntando a él, y el almacén de llaves del anfitrión.
 */
final class Buzon {
  static { Security.setProperty("ssl.SocketFactory.provider", "com.icegreen.greenmail.util.DummySSLSocketFactory"); }

  final GreenMail servidor;

  Buzon() {
    LlaveroAndroid.instala();
    ServerSetup imaps = new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS), smtps = new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS);
    imaps.setServerStartupTimeout(10_000); smtps.setServerStartupTimeout(10_000); // una máquina cargada tarda más de 2 s
    servidor = new GreenMail(new ServerSetup[]{imaps, smtps});
    servidor.start();
    System.setProperty("drabevik.correo", "127.0.0.1:" + servidor.getImaps().getPort() + ":127.0.0.1:" + servidor.getSmtps().getPort());
  }

  void para() { servidor.stop(); System.clearProperty("drabevik.correo"); }
}
