/*
 * Request that loads one URL with a label through AppContext and hands every response straight to
 * the owner's handleResponse.
 */
import java.io.InputStream;

final class RequestTask extends Request implements StreamListener {

  private final String url;
  private final String label;

  public RequestTask(final AppContext owner, final String url, final String label) {
    super(owner);
    this.url = url;
    this.label = label;
  }

  /**
   * Called by the Request base class to start the fetch; this object receives the response as its
   * stream listener.
   */
  protected final void startLoad() {
    AppContext.load(owner, this, url, label);
  }

  public final void onResponse(int code, String message, String content, InputStream in) {
    owner.handleResponse(code, message, content, in);
  }

}
