/*
 * Thread that, when run, closes an HTTP connection, then its output stream, then its input stream,
 * all set in the fields before start.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

final class ConnectionCloser extends Thread {
    HttpConnection connection;
    OutputStream outputStream;
    InputStream inputStream;

    public final void run() {
        AppContext.closeConnection(connection);
        AppContext.closeOutput(outputStream);
        AppContext.closeInput(inputStream);
    }
}
