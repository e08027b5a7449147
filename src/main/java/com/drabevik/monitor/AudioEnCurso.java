/*
 * In-memory audio buffer written by a producer and read by a consumer at the same time. agregar
 * appends chunks and wakes waiting readers. terminar or fallar marks the end, and cancelar aborts.
 * leer blocks until bytes exist at the requested position or the stream ends, is cancelled, or the
 * supplier reports the read is no longer wanted. Every method synchronizes on the instance and
 * signals through wait/notifyAll.
 */
package com.drabevik.monitor;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Búfer de audio en memoria, con tope de MAX_BYTES. Acepta escrituras mientras se lee; las
 * lecturas esperan a que lleguen datos, con plazo.
 */
final class AudioEnCurso {
  static final int MAX_BYTES = 2_000_000;

  private byte[] datos = new byte[8192];
  private int size;
  private boolean fin;
  private boolean cancelado;
  private IOException error;

  synchronized void agregar(byte[] bloque, int leidos) throws IOException {
    // Once ended or cancelled, further writes throw so the producer stops.
    if (cancelado || fin) throw new InterruptedIOException("audio cerrado");
    // A chunk that would pass 2,000,000 bytes is rejected whole; nothing is partly appended.
    if (leidos < 0 || leidos > bloque.length || size + leidos > MAX_BYTES) {
      throw new IOException("audio demasiado grande");
    }
    if (size + leidos > datos.length) {
      // Growth doubles up to the cap: with size 8000, adding 500 to an 8192 array gives max(8500,
      // 16384) = 16384.
      datos = Arrays.copyOf(datos, Math.min(MAX_BYTES, Math.max(size + leidos, datos.length * 2)));
    }
    System.arraycopy(bloque, 0, datos, size, leidos);
    size += leidos;
    notifyAll();
  }

  synchronized void terminar() {
    fin = true;
    notifyAll();
  }

  synchronized void fallar(IOException e) {
    error = e;
    fin = true;
    notifyAll();
  }

  synchronized void cancelar() {
    cancelado = true;
    notifyAll();
  }

  /**
   * Only wakes readers so they re-check vigente.
   */
  synchronized void despertar() {
    notifyAll();
  }

  synchronized boolean terminado() {
    return fin;
  }

  synchronized int tamano() {
    return size;
  }

  synchronized long longitud() {
    // Length is known only after a clean end; it is -1 while growing or after a failure.
    return fin && error == null ? size : -1;
  }

  synchronized int leer(long posicion, byte[] salida, int desplazamiento, int cantidad,
                        BooleanSupplier vigente) throws IOException {
    // The offset check is written as a subtraction so it cannot overflow int.
    if (posicion < 0 || posicion > MAX_BYTES || desplazamiento < 0 || cantidad < 0
      || desplazamiento > salida.length - cantidad) throw new IOException("lectura no válida");
    if (cantidad == 0) return 0;
    // The deadline is 12 s when nothing has arrived yet and 7 s otherwise. It is fixed when the
    // call starts.
    long limite = System.nanoTime() + (size == 0 ? 12_000_000_000L : 7_000_000_000L);
    while (posicion >= size && !fin && !cancelado && vigente.getAsBoolean()) {
      long restante = limite - System.nanoTime();
      if (restante <= 0) throw new SocketTimeoutException("audio sin datos");
      try {
        // Waits in slices of at most 250 ms, so vigente is polled even without notifications.
        wait(Math.min(250L, Math.max(1L, restante / 1_000_000L)));
      } catch (InterruptedException e) {
        // Restores the interrupt flag before turning it into an IOException.
        Thread.currentThread().interrupt();
        throw new InterruptedIOException("audio interrumpido");
      }
    }
    // Cancellation wins even when unread bytes remain.
    if (cancelado || !vigente.getAsBoolean()) throw new InterruptedIOException("audio cancelado");
    if (posicion < size) {
      // May return fewer bytes than requested, only what is buffered now.
      int restante = (int) Math.min(cantidad, size - posicion);
      System.arraycopy(datos, (int) posicion, salida, desplazamiento, restante);
      return restante;
    }
    // A stored failure surfaces only after all buffered bytes are read. Otherwise -1 marks a clean
    // end.
    if (error != null) throw error;
    return -1;
  }
}
