import java.io.InputStream;

/** Receives an HTTP response: its code, message, content type and body. */
interface StreamListener {
  void onResponse(int code, String message, String content, InputStream in);
}
