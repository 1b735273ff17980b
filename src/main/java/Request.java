/**
 * A load for an AppContext. start runs startLoad on its own thread between the listener's onPause
 * and its onResume, or its onError when startLoad throws.
 */
abstract class Request implements Runnable {
  protected final AppContext owner;
  private Listener listener;

  protected Request(final AppContext owner) {
    this.owner = owner;
  }

  protected abstract void startLoad();

  final void start(final Listener listener) {
    this.listener = listener;
    new Thread(this).start();
  }

  public final void run() {
    listener.onPause();
    try {
      startLoad();
    } catch (final Exception e) {
      listener.onError(e);
      return;
    }
    listener.onResume();
  }
}
