import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/** Takes the parts of an ad response, between beginCache and commitCache. */
interface AdSource {
  void beginCache();

  void receiveAd(Hashtable headers, String mimeType, long length, InputStream in) throws IOException;

  void commitCache();
}
