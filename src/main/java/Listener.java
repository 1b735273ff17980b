/**
 * Callback interface for pause, resume and error events. The error callback receives the
 * exception.
 */
interface Listener {
    public abstract void onPause();

    public abstract void onResume();

    public abstract void onError(Exception exception);
}
