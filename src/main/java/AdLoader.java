import javax.microedition.rms.RecordStore;

/**
 * Saves one ad in its store "AdCache<n>": the app id at record 1, ids 2, placement 3, remaining 4,
 * expiry 5, metadata (the mime type) 6 and data 7. An error is kept for getError.
 */
final class AdLoader extends Thread {
  private final String storeName;
  private final String appId;
  String idList;
  String placement;
  String remaining;
  String expiry;
  String mimeType;
  byte[] data;
  private Throwable error;

  AdLoader(final String storeName, final String appId, final String idList, final String placement, final String remaining,
      final String expiry, final String mimeType, final byte[] data) {
    this.storeName = storeName;
    this.appId = appId;
    this.idList = idList;
    this.placement = placement;
    this.remaining = remaining;
    this.expiry = expiry;
    this.mimeType = mimeType;
    this.data = data;
  }

  public final void run() {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(storeName, true);
      AdCache.writeString(store, 1, appId);
      AdCache.writeString(store, 2, idList);
      AdCache.writeString(store, 3, placement);
      AdCache.writeString(store, 4, remaining);
      AdCache.writeString(store, 5, expiry);
      AdCache.writeString(store, 6, mimeType);
      AdCache.writeRecord(store, 7, data);
    } catch (final Throwable e) {
      error = e;
    } finally {
      AppContext.closeStore(store);
    }
  }

  final Throwable getError() {
    return error;
  }
}
