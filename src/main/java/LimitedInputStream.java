/*
 * Wraps a stream so that at most length bytes can be read or skipped. consumed counts the bytes
 * delivered so far, and once it reaches length every read returns -1.
 */
import java.io.IOException;
import java.io.InputStream;

final class LimitedInputStream extends InputStream {
    private final InputStream source;
    private final int length;
    private int consumed;

    public LimitedInputStream(InputStream source, long length) {
        this.source = source;
        this.length = (int) length;
    }

    public final int read() throws IOException {
        if (consumed >= length) {
            return -1;
        } else {
            int v = source.read();
            // An end-of-stream result of -1 from the source does not advance the count.
            if (v >= 0) consumed++;
            return v;
        }
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        if (consumed >= length) {
            return -1;
        } else {
            // The request is clamped to what remains. Example: length 10, consumed 7, len 5 gives
            // len 3.
            if (consumed + len >= length) {
                len = length - consumed;
            }
            int v = source.read(b, off, len);
            if (v > 0) consumed += v;
            return v;
        }
    }

    public final long skip(long n) throws IOException {
        // Skips are clamped the same way. With 4 bytes left, skip(9) asks the source for 4, and
        // consumed grows by what it actually skipped.
        if (n + consumed > length) {
            n = length - consumed;
        }
        long v = source.skip(n);
        consumed = (int) (consumed + v);
        return v;
    }

    public final int getConsumed() {
        return consumed;
    }
}
