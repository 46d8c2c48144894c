package app.media;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most a given number of bytes of an upload, checking the server's limit before and
 * after each read.
 */
public final class LimitedInputStream extends InputStream {
    public final BufferedInputStream source;
    public long remaining;
    public final long limit;

    public LimitedInputStream(BufferedInputStream in, long len, long limit) {
        this.source = in;
        this.remaining = len;
        this.limit = limit;
    }

    @Override
    public final int read() throws IOException {
        byte[] byteRead = new byte[1];
        int n = read(byteRead, 0, 1);
        if (n == -1) {
            return -1;
        }
        // Masking keeps byte 0xFF as 255, so it is not mistaken for end of stream.
        return byteRead[0] & 0xFF;
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        // Once the announced length is used up, the stream reports end even if the source holds
        // more bytes.
        if (remaining == 0) {
            return -1;
        }
        long lim = this.limit;
        LocalServer.checkLimit(lim);
        // Capping at remaining keeps the source from being read past the announced length; the
        // cast cannot overflow, as the result is at most the int len.
        len = (int) Math.min(remaining, len);
        int n = source.read(b, off, len);
        LocalServer.checkLimit(lim);
        if (n == -1) {
            // Fewer bytes arrived than were announced.
            throw new EOFException("Upload ended before the whole ZIP arrived");
        }
        remaining -= n;
        return n;
    }
}
