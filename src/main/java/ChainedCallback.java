/**
 * Hides the owner's progress indicator on resume or error and shows it on pause, then forwards
 * each event to the next listener if there is one. An error with no next listener is shown through
 * the owner.
 */
final class ChainedCallback implements Listener {

  private final AppContext owner;
  private final Listener next;

  public ChainedCallback(AppContext owner, Listener next) {
    this.owner = owner;
    this.next = next;
  }

  public final void onResume() {
    owner.hideProgress();
    if (this.next != null) {
      next.onResume();
    }
  }

  public final void onPause() {
    owner.showProgress();
    if (this.next != null) {
      next.onPause();
    }
  }

  public final void onError(final Exception error) {
    owner.hideProgress();
    if (this.next != null) {
      next.onError(error);
    } else {
      owner.showError(error);
    }
  }

}
