/*
 * Exposes the stream's internal buffer and count. Only the first getCount() bytes of getBuffer()
 * hold written data.
 */
import java.io.ByteArrayOutputStream;

public final class ExposedByteArrayStream extends ByteArrayOutputStream {
    public ExposedByteArrayStream(int length) {
        super(length);
    }

    public final byte[] getBuffer() {
        return buf;
    }

    public final int getCount() {
        return count;
    }
}
