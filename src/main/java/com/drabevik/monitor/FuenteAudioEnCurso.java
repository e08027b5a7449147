/*
 * Lets a media3 player read audio from an AudioEnCurso buffer that may still be growing. open
 * records the start position and reports the remaining length, or -1 while the buffer's length is
 * negative. read passes buffer.leer a callback reporting whether this source is still open, and
 * advances pos by the bytes returned. close clears that flag and calls despertar on the buffer.
 */
package com.drabevik.monitor;

import android.net.Uri;

import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;

/**
 * DataSource que lee de un AudioEnCurso mientras se va llenando; al cerrarlo
 * se despierta al lector que espera datos.
 */
final class FuenteAudioEnCurso extends BaseDataSource {

    private final AudioEnCurso buffer;
    private long pos;
    private Uri uri;
    private volatile boolean abierto;

    FuenteAudioEnCurso(AudioEnCurso buffer) {
        // false marks the source as non-network for transfer listeners.
        super(false);
        this.buffer = buffer;
    }

    @Override
    public long open(DataSpec spec) throws IOException {
        transferInitializing(spec);
        pos = spec.position;
        uri = spec.uri;
        long longitud = buffer.longitud();
        if (longitud >= 0) {
            // The range check only applies once the total length is known.
            if (pos > longitud) throw new IOException("posición fuera del audio");
        }
        abierto = true;
        transferStarted(spec);
        // With a length of 1000 and a start of 200, this reports 800 bytes left.
        return longitud < 0 ? -1L : longitud - pos;
    }

    @Override
    public int read(byte[] destino, int desplazamiento, int cantidad) throws IOException {
        int leidos = buffer.leer(pos, destino, desplazamiento, cantidad,
                () -> abierto);
        // A zero or negative result, such as end of input, leaves pos and the transfer count
        // unchanged.
        if (leidos > 0) {
            pos += leidos;
            bytesTransferred(leidos);
        }
        return leidos;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() {
        // The flag makes repeated closes harmless, so transferEnded is reported once per open.
        if (abierto) {
            abierto = false;
            buffer.despertar();
            transferEnded();
        }
    }
}
