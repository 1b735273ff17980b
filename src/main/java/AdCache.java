/*
 * Caches downloaded ads and their settings in MIDP record stores and picks which cached ads to
 * show. Ads arrive through receiveAd between beginCache and commitCache. Options responses are
 * held in memory until commitCache writes them, with the ad id list, into the "AdCacheTOC" store.
 * Ads placed "mx" or "st" wait in loadedAds until runLoaders runs them. Every other ad gets its
 * own AdLoader thread, and only one such thread runs at a time. Later, loadCachedAds chooses valid
 * ids from the TOC, and loadAd hands over one ad's bytes and consumes one of its remaining
 * showings.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class AdCache implements AdSource, Listener {

  /**
   * Used to get the app id for loaders, to hand over selected ads, to report errors and to reload
   * the midlet.
   */
  private final AppContext owner;

  /** True if the ads should be shown prior to displaying the start screen */
  private boolean showImmediately;

  /** A temporarily stored set of data headers until commitCache completes */
  private Hashtable pendingHeaders;

  /** The current index of downloaded ads */
  private byte cacheIndex;

  /** The vector of ad ids representing the current ad cache */
  private Vector cacheIds;

  /** The hashtable of ads which have been loaded but are not in the cache yet */
  private Hashtable loadedAds = new Hashtable();

  /** The loader for the last ad to be loaded */
  private AdLoader loader;

  /** Temporarily holds the ads options data until commitCache() completes */
  private byte[] optionsData;

  public AdCache(final AppContext owner) {
    this.owner = owner;
  }

  /*
   * Internal serialization helper methods
   */

  public static boolean saveToc(final String language, final String revision, final String menuSize) throws RecordStoreException {
    // Returns false without opening storage if any argument is null. Otherwise it creates the TOC
    // if needed and stores language in record 1, menuSize in record 2 and revision in record 3,
    // which is not the parameter order.
    boolean result = false;
    if (language == null
        || revision == null
        || menuSize == null) {
      result = false;
    } else {
      RecordStore store = null;
      try {
        store = RecordStore.openRecordStore("AdCacheTOC", true);
        writeString(store, 1, language);
        writeString(store, 2, menuSize);
        writeString(store, 3, revision);
        result = true;
      } finally {
        AppContext.closeStore(store);
      }
    }
    return result;
  }

  /**
   * Returns records 1 to 3 as language, menuSize, revision. The whole result is null only when the
   * TOC can't be opened; an unreadable record becomes a null element instead.
   */
  public static String[] readTocInfo() {
    String[] info = null;
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("AdCacheTOC", false);
      info = new String[] {
        readString(store, 1, null),
        readString(store, 2, null),
        readString(store, 3, null)
      };
    } catch (RecordStoreException e) {
      info = null;
    } finally {
      AppContext.closeStore(store);
    }
    return info;
  }

  /**
   * True only when all three records written by saveToc can be read back. A missing TOC store
   * yields false rather than an exception.
   */
  public static boolean isCacheComplete() {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("AdCacheTOC", false);
      return readString(store, 1, null) != null
      && readString(store, 2, null) != null
      && readString(store, 3, null) != null;
    } catch (RecordStoreException e) {
      return false;
    } finally {
      AppContext.closeStore(store);
    }
  }

  /**
   * Appends a space-separated "type=line@millis" entry to TOC record 5. For example, history
   * "a=0@1000" with ('b', "3") becomes "a=0@1000 b=3@<now>". commitCache resets this history to
   * empty.
   */
  public static void saveAdEntry(final char type, final String line) {
    if (line == null) {
      return;
    }
    RecordStore store = null;
    try {
      // Opened without create, so nothing is recorded before a TOC exists, and any storage error
      // drops the entry silently.
      store = RecordStore.openRecordStore("AdCacheTOC", false);
      final StringBuffer history = new StringBuffer(readString(store, 5, ""));
      if (history.length() > 0) {
        history.append(' ');
      }
      history.append(type).append('=').append(line).append('@').append(new Date().getTime());
      writeString(store, 5, history.toString());
    } catch (RecordStoreException e) {
      // ignore the error
    } finally {
      AppContext.closeStore(store);
    }
  }

  /**
   * Wraps TOC record 11, the options bytes saved by commitCache. Returns null when the store or
   * record is missing or any error occurs.
   */
  public static DataInputStream openOptionsStream() {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("AdCacheTOC", false);
      final byte[] options = readBytes(store, 11, null);
      return options == null ? null : new DataInputStream(new ByteArrayInputStream(options));
    } catch (final Exception e) {
      return null;
    } finally {
      AppContext.closeStore(store);
    }
  }

  /**
   * Keeps the ids that still have showings left, have not expired and suit the requested screen,
   * then returns all of them or a random subset of size count. A null list gives an empty array.
   */
  private byte[] selectAdIds(final byte[] cachedIdList, int count, final boolean useStartAds) {
    if (cachedIdList == null) {
      return new byte[0];
    }
    final long now = new Date().getTime();
    RecordStore store = null;
    final Vector fcAdIds = new Vector();
    for (int i = 0; i < cachedIdList.length; i++) {
      final byte adId = cachedIdList[i];
      final String adIdStr = "AdCache" + adId;
      int remaining = 0;
      long expiry = 0;
      String placement = null;
      // An ad received this session but not yet written to its own store is read from its loader,
      // keyed like the store name.
      final AdLoader unsavedAd = (AdLoader) loadedAds.get(adIdStr);
      if (unsavedAd == null) {
        try {
          // If this open fails, remaining stays 0, so the ad is treated as used up and skipped.
          store = RecordStore.openRecordStore("AdCache" + adId, false);
          remaining = readInt(store, 4, 1);
          placement = readString(store, 3, null);
          expiry = readLong(store, 5, Long.MAX_VALUE);
        } catch (RecordStoreException e) {
          // proceed
        } finally {
          AppContext.closeStore(store);
        }
      } else {
        remaining = toInt(unsavedAd.remaining, 1);
        expiry = toLong(unsavedAd.expiry, Long.MAX_VALUE);
        placement = unsavedAd.placement;
      }
      // Four cases exclude an ad: no showings left, expiry already passed, an "st" ad when end ads
      // are wanted, or an "en" ad when start ads are wanted. Other placements suit both cases.
      if (remaining <= 0 ||
          expiry < now ||
          ("st".equals(placement) && !useStartAds) ||
          ("en".equals(placement) && useStartAds)) {
        continue;
      } else {
        fcAdIds.addElement(new Byte(adId));
      }
    }
    // When count covers every eligible ad, they are returned in cache order with no shuffling.
    if (count >= fcAdIds.size()) {
      return toBytes(fcAdIds);
    } else {
      final Vector selectedAdIds = new Vector();
      final Random random = new Random();
      for (int i = 0; i < count; i++) {
        Byte selectedAd = null;
        // Draws again until an id not yet chosen comes up. For example, with 5 eligible ads and
        // count 2, the second draw repeats only while it hits the first pick.
        do {
          selectedAd = (Byte) fcAdIds.elementAt(AppContext.randomIndex(random, fcAdIds.size()));
        } while (selectedAdIds.contains(selectedAd));
        selectedAdIds.addElement(selectedAd);
      }
      return toBytes(selectedAdIds);
    }
  }

  /**
   * Selects up to the configured number of valid cached ads at random and
   * passes them to the owner. Deletes the cached ads if none is valid.
   * @return true if any ads were selected
   */
  public final boolean loadCachedAds(final AppContext owner, final boolean startAds) {
    // The owner parameter hides the field. maxAds comes from TOC record 8, which commitCache fills
    // from the ConcurrentAds header, and defaults to 1 when unreadable.
    boolean adsOpened = false;
    int maxAds = -1;
    byte[] cachedIdList = null;
    RecordStore store = null;
    byte[] fcAdIds = null;
    try {
      store = RecordStore.openRecordStore("AdCacheTOC", false);
      maxAds = readInt(store, 8, 1);
      cachedIdList = readBytes(store, 4, null);
      fcAdIds = selectAdIds(cachedIdList, maxAds, startAds);

      // if no ads remain valid, then delete them all
      if (fcAdIds.length == 0) {
        if (cachedIdList != null) {
          for (int i = 0; i < cachedIdList.length; i++) {
            RecordStore.deleteRecordStore("AdCache" + cachedIdList[i]);
          }
        }
        return false;
      }
      owner.setCachedAds(fcAdIds, startAds);
      adsOpened = true;
    } catch (final RecordStoreFullException e) {
      owner.reportError(e);
      adsOpened = false;
    } catch (final RecordStoreNotFoundException e) {
      adsOpened = false;
    } catch (final RecordStoreException e) {
      owner.reportError(e);
      adsOpened = false;
    } finally {
      AppContext.closeStore(store);
    }
    return adsOpened;
  }

  public final Object[] loadAd(final AppContext owner, final String cacheKey) {
    byte[] adData = null;
    String metadata = null;
    String idString = null;
    int adsLeft = 0;
    // Reads one ad, preferring an unsaved loader over the ad's record store, and consumes one
    // showing. Returns {metadata, data}, or null if the store can't be read.
    final AdLoader unsavedAd = (AdLoader) loadedAds.get(cacheKey);
    if (unsavedAd == null) {
      RecordStore store = null;
      try {
        store = RecordStore.openRecordStore(cacheKey, false);
        adsLeft = readInt(store, 4, 1);
        // The decremented count is written back before the payload is read, so every call uses up
        // a showing even if a later read fails.
        adsLeft -= 1;
        writeInt(store, 4, adsLeft);
        idString = readString(store, 2, null);
        metadata = readString(store, 6, null);
        adData = readBytes(store, 7, null);
      } catch (final RecordStoreException e) {
        owner.reportError(e);
        return null;
      } finally {
        AppContext.closeStore(store);
      }
    } else {
      adsLeft = toInt(unsavedAd.remaining, 1);
      adsLeft -= 1;
      unsavedAd.remaining = Integer.toString(adsLeft);
      idString = unsavedAd.idList;
      metadata = unsavedAd.mimeType;
      adData = unsavedAd.data;
    }
    if (idString != null) {
      // publish the corresponding transaction id
      final Vector idList = new Vector();
      final StringBuffer id = new StringBuffer();
      for (int i = 0; i < idString.length(); i++) {
        final char ch = idString.charAt(i);
        if (ch == ',') {
          idList.addElement(id.toString());
          id.setLength(0);
        } else {
          id.append(ch);
        }
      }
      idList.addElement(id.toString());
      // Maps the remaining count to a position in the comma list, so ids are used in order. For
      // example, "a,b,c" starting at 3: after the first call adsLeft is 2 and the index is 0
      // ("a"), then "b", then "c".
      final int currentIndex = idList.size() - adsLeft - 1;
      if (currentIndex < idList.size() && currentIndex >= 0) {
        owner.setID(((String) idList.elementAt(currentIndex)).trim());
      } else {
        // Counts outside the list, such as a stored count larger than the number of ids, fall back
        // to the first id.
        owner.setID(((String) idList.elementAt(0)).trim());
      }
    }
    return new Object[] { metadata, adData };
  }

  private static int readInt(final RecordStore store, final int index, final int defaultValue) {
    int returnValue = defaultValue;
    try {
      // A missing record makes readString return null, and parseInt(null) throws, so the default
      // is used.
      returnValue = Integer.parseInt(readString(store, index, null));
    } catch (final Exception e) {
      // parsing error, so return default value
    }
    return returnValue;
  }

  private static int toInt(final String value, final int defaultValue) {
    int returnValue = defaultValue;
    try {
      returnValue = Integer.parseInt(value);
    } catch (final Exception e) {
      // parsing error, so return default value
    }
    return returnValue;
  }

  public static long readLong(final RecordStore store, final int index, final long defaultValue) {
    long returnValue = defaultValue;
    try {
      returnValue = Long.parseLong(readString(store, index, null));
    } catch (final Exception e) {
      // parsing error, so return default value
    }
    return returnValue;
  }

  private static long toLong(final String value, final long defaultValue) {
    long returnValue = defaultValue;
    try {
      returnValue = Long.parseLong(value);
    } catch (final Exception e) {
      // parsing error, so return default value
    }
    return returnValue;
  }

  /**
   * Every reader here returns its default on any exception, including a null store or a record id
   * that doesn't exist.
   */
  public static String readString(final RecordStore store, final int index, final String defaultValue) {
    String returnValue = defaultValue;
    try {
      returnValue = new String(store.getRecord(index));
    } catch (final Exception e) {
      // parsing error, so return default value
    }
    return returnValue;
  }

  private static byte[] readBytes(final RecordStore store, final int index, final byte[] defaultValue) {
    byte[] returnValue = defaultValue;
    try {
      returnValue = store.getRecord(index);
    } catch (final Exception e) {
      // parsing error, so return default value
    }
    return returnValue;
  }

  private static void writeInt(final RecordStore store, final int index, final int value) throws RecordStoreException {
    writeString(store, index, Integer.toString(value));
  }

  /**
   * A null value is stored as an empty record, because writeRecord replaces null data with a
   * zero-length array.
   */
  public static void writeString(final RecordStore store, final int index, final String value) throws RecordStoreException {
    byte[] data = null;
    if (value != null) {
      data = value.getBytes();
    }
    writeRecord(store, index, data);
  }

  /**
   * Keeps each value at a fixed record id. RMS assigns ids in increasing order, so slots that
   * already exist are overwritten in place.
   */
  public static void writeRecord(final RecordStore store, final int constantIndex, final byte[] data) throws RecordStoreException {
    final byte[] validData = data == null ? new byte[0] : data;
    // if a normal record slot, then overwrite without reordering other
    // records
    if (store.getNextRecordID() > constantIndex) {
      store.setRecord(constantIndex, validData, 0, validData.length);
      return;
    }

    // if a new record, then add any necessary empty records to reach to
    // constantIndex
    while (store.getNextRecordID() < constantIndex) {
      try {
        store.addRecord(new byte[0], 0, 0);
      } catch (RecordStoreException e) {
        throw new RecordStoreException("Failed at addRecord part 1.\n\n" + e);
      }
    }

    try {
      // at this point, the correct empty slot exists so add it
      store.addRecord(validData, 0, validData.length);
      return;
    } catch (RecordStoreException e) {
      throw new RecordStoreException("Failed at addRecord part 2.\n\n" + e);
    }
  }

  /**
   * Every element must be a Byte, as the ids collected in this class are.
   */
  private static byte[] toBytes(final Vector list) {
    final byte[] ids = new byte[list.size()];
    for (int index = 0; index < ids.length; index++) {
      ids[index] = ((Byte) list.elementAt(index)).byteValue();
    }
    return ids;
  }

  /*
   * Implementation of AdSource interface
   */

  public final void receiveAd(final Hashtable headers, final String mimeType, final long length, final InputStream in) throws IOException {
    // Options responses are only buffered here. Their headers and bytes wait for commitCache, and
    // a later options response replaces both.
    if (mimeType.equals("application/vnd.hovr.menu+options")) {
      if (length < 0 || length > Integer.MAX_VALUE) {
        throw new IOException("Invalid content length: " + length);
      }
      // Throws before allocating when the declared length is negative or too large for an array.
      pendingHeaders = headers;
      optionsData = new byte[(int) length];
      AppContext.readFully(in, 0, optionsData);
    } else if (mimeType.equals("application/vnd.hovr.binary+xhtml") || mimeType.startsWith("image")) {
      final String count = (String) headers.get("Count");
      final String transactionIds = (String) headers.get("TransactionIDs");
      final String placement = (String) headers.get("GamePlacement");
      final String expiryDate = (String) headers.get("ExpiryDate");
      // The initial capacity of 30 bytes per header is only an estimate, since the stream grows as
      // needed.
      final ExposedByteArrayStream metadataStream = new ExposedByteArrayStream(
          headers.size() * 30);
      final DataOutputStream metadataOut = new DataOutputStream(metadataStream);

      // The stored ad layout is: the AppContext.header bytes, then name/value UTF pairs, an
      // empty-name terminator, the MIME type, the content length as a long, then the raw content
      // and 64 spare bytes.
      for (int index = 0; index < AppContext.header.length; index++) {
        metadataOut.writeByte(AppContext.header[index]);
      }

      for (final Enumeration names = headers.keys(); names.hasMoreElements(); ) {
        String name = (String) names.nextElement();
        String value = (String) headers.get(name);
        metadataOut.writeUTF(name);
        metadataOut.writeUTF(value);
      }
      metadataOut.writeUTF("");
      metadataOut.writeUTF(mimeType);
      metadataOut.writeLong(length);
      final int bufferLength = 64;
      // The length must fit beside the metadata and the 64 spare bytes without the int sum below
      // overflowing.
      if (length < 0 || length > (long) Integer.MAX_VALUE - metadataStream.getCount() - bufferLength) {
        throw new IOException("Invalid content length: " + length);
      }
      final byte[] adBuffer = new byte[metadataStream.getCount()
          + (int) length + bufferLength];
      System.arraycopy(metadataStream.getBuffer(), 0, adBuffer, 0,
          metadataStream.getCount());

      // read the ad data
      AppContext.readFully(in, metadataStream.getCount(), adBuffer);

      // Ids count from 1 within this AdCache instance and are never reset by beginCache. Being a
      // byte, the counter goes from 127 to -128.
      cacheIndex = (byte) (cacheIndex + 1);
      // cacheIds exists only after beginCache; commitCache clears it again.
      cacheIds.addElement(new Byte(cacheIndex));
      final AdLoader loader = new AdLoader("AdCache" + cacheIndex,
          owner.getAppId(), transactionIds, placement, count,
          expiryDate, mimeType, adBuffer);
      // "mx" and "st" ads stay in memory until runLoaders. Any other placement is loaded right
      // away in the background.
      if ("mx".equals(placement) || "st".equals(placement)) {
        loadedAds.put("AdCache" + cacheIndex, loader);
      } else {
        // Any earlier background load must finish first, and its error is rethrown here, so at
        // most one loader thread runs.
        waitForLoader();

        // otherwise load this ad immediately
        this.loader = loader;
        this.loader.start();
      }
    }
  }

  /** Commits the received ads and options to the cache */
  public final void commitCache() {
    // Waits for the last background loader, so its failure surfaces before the TOC is rewritten.
    waitForLoader();
    RecordStore store = null;
    try {
      // save all of the new ids
      store = RecordStore.openRecordStore("AdCacheTOC", true);
      writeRecord(store, 4, toBytes(cacheIds));

      // A new cache starts with an empty showing history and a zero in record 10.
      writeString(store, 5, "");

      // write the other info
      final long now = new Date().getTime();
      writeString(store, 6, Long.toString(now));
      // pendingHeaders is set only by an options response. Without one this throws, and the error
      // is rethrown as a RuntimeException below.
      writeString(store, 7, (String) pendingHeaders.get("Interval"));
      writeString(store, 8, (String) pendingHeaders.get("ConcurrentAds"));
      writeString(store, 9, (String) pendingHeaders.get("MaxReports"));
      writeInt(store, 10, 0);
      writeRecord(store, 11, optionsData);
      // true is passed to parseFlag as the fallback for a missing ShowAdsImmediately header.
      showImmediately = AppContext.parseFlag((String) pendingHeaders.get("ShowAdsImmediately"), true);
    } catch (RecordStoreException e) {
      throw new RuntimeException("Failed to create record store.\n\n" + e.toString());
    } catch (Exception e) {
      throw new RuntimeException("Error encountered caching ads.\n\n" + e.toString());
    } finally {
      // Pending state is cleared even on failure, so beginCache must run again before more ads
      // arrive.
      optionsData = null;
      pendingHeaders = null;
      cacheIds = null;
      AppContext.closeStore(store);
    }
  }

  public final void beginCache() {
    cacheIds = new Vector();
  }

  /**
   * When immediate ads are turned off or none can be selected, it records an "a=0" entry and
   * reloads the midlet instead of showing ads.
   */
  public final void onResume() {
    // unless ads are shown immediately and could be loaded, go to the start screen
    if (!showImmediately || !loadCachedAds(owner, true)) {
      saveAdEntry('a', "0");
      owner.getMidlet().reload();
    }
  }

  /**
   * A SecurityException ends the app. Any other error replaces the screen contents with an error
   * message and a retry command.
   */
  public final void onError(Exception error) {
    if (error instanceof SecurityException) {
      owner.exit();
    } else {
      saveAdEntry('a', "0");
      owner.reportError(error);
      owner.deleteAll();
      owner.setTitle(Labels.errorTitle);
      owner.append(Labels.errorText);
      owner.addCommand(owner.retryCommand);
    }
  }

  public final void onPause() {
  }

  /** Waits for the current loader to finish and rethrows any error it reported */
  private void waitForLoader() {
    // Rethrows both an interrupted join and a loader's own error as a RuntimeException, and
    // forgets the loader only after a clean finish.
    if (loader != null) {
      if (loader.isAlive()) {
        try {
          loader.join();
        } catch (InterruptedException e) {
          throw new RuntimeException(e.toString());
        }
      }
      final Throwable loadError = loader.getError();
      if (loadError != null) {
        throw new RuntimeException(loadError.toString());
      }
      loader = null;
    }
  }

  public final void runLoaders() {
    // Calls run() directly, so each held "mx"/"st" loader runs in turn on the caller's thread
    // rather than on its own thread.
    for (final Enumeration loaders = loadedAds.elements(); loaders.hasMoreElements(); ) {
      final AdLoader loader = (AdLoader) loaders.nextElement();
      loader.run();
    }
  }
}
