import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The ad wrapper's form. runStart fetches the ads from the URL in the MIDlet attribute
 * Ad-Server-URL, caches them and shows the start ads before the game starts; runExit shows the
 * cached exit ads before the MIDlet quits. A response, like a cached ad, is the header bytes
 * followed by parts: UTF name/value pairs ended by an empty name, the UTF mime type, the long
 * length and the content.
 */
public final class AppContext extends Form implements CommandListener {

  static final byte[] header = { 'A', 'D', 'S', 1 };

  final Command retryCommand = new Command("Retry", Command.SCREEN, 1);
  private final Command nextCommand = new Command("OK", Command.OK, 1);
  private final Gauge progress = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
  private final Display display;
  private final AdCache cache = new AdCache(this);
  private WRAPPER midlet;
  private String appId;
  /** The transaction id of the ad shown last. */
  String transactionId;
  private byte[] adIds;
  private int adIndex;
  private boolean startAds;

  public AppContext(final MIDlet midlet) {
    super("");
    display = Display.getDisplay(midlet);
    setCommandListener(this);
  }

  public final void setAppId(final String appId) {
    this.appId = appId;
  }

  public final String getAppId() {
    return appId;
  }

  public final void setMidlet(final WRAPPER midlet) {
    this.midlet = midlet;
  }

  public final WRAPPER getMidlet() {
    return midlet;
  }

  public final void setID(final String id) {
    transactionId = id;
  }

  public final void runStart() {
    display.setCurrent(this);
    requestAds();
  }

  public final void runExit() {
    if (!cache.loadCachedAds(this, false)) {
      exit();
    }
  }

  public final void exit() {
    midlet.quit();
  }

  private void requestAds() {
    new RequestTask(this, midlet.getAppProperty("Ad-Server-URL"), "Loading").start(new ChainedCallback(this, cache));
  }

  public final void commandAction(final Command command, final Displayable displayable) {
    if (command == retryCommand) {
      removeCommand(retryCommand);
      deleteAll();
      requestAds();
    } else if (command == nextCommand) {
      showNextAd();
    } else if (command instanceof LabeledCommand) {
      new RequestTask(this, ((LabeledCommand) command).getUrl(), command.getLabel()).start(new ChainedCallback(this, null));
    }
  }

  public final void showProgress() {
    hideProgress();
    insert(0, progress);
  }

  public final void hideProgress() {
    if (size() > 0 && get(0) == progress) {
      delete(0);
    }
  }

  public final void showError(final Exception error) {
    display.setCurrent(new Alert(Labels.errorTitle, error.toString(), null, AlertType.ERROR), this);
  }

  public final void reportError(final Exception error) {
    System.out.println("AppContext: " + error);
  }

  /** Shows the given cached ads one by one, with the menu's commands, then goes on. */
  public final void setCachedAds(final byte[] ids, final boolean startAds) {
    adIds = ids;
    adIndex = 0;
    this.startAds = startAds;
    addMenuCommands();
    showNextAd();
  }

  /** After the last ad the in-memory ads are saved, then the game starts or the MIDlet quits. */
  private void showNextAd() {
    if (adIndex == adIds.length) {
      cache.runLoaders();
      if (startAds) {
        getMidlet().reload();
      } else {
        exit();
      }
      return;
    }
    final Object[] ad = cache.loadAd(this, "AdCache" + adIds[adIndex++]);
    deleteAll();
    setTitle(null);
    try {
      if (ad != null) {
        append(adItem((String) ad[0], (byte[]) ad[1]));
      }
    } catch (final IOException e) {
      reportError(e);
    }
    addCommand(nextCommand);
    display.setCurrent(this);
  }

  /** An image ad shows as its image; a binary XHTML ad, which has no renderer here, as its text. */
  private static Item adItem(final String mimeType, final byte[] data) throws IOException {
    final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    readHeader(in);
    readPart(in, new Hashtable());
    final int length = (int) in.readLong();
    final int offset = data.length - in.available();
    if (mimeType.startsWith("image")) {
      return new ImageItem(null, Image.createImage(data, offset, length), Item.LAYOUT_CENTER, null);
    }
    return new StringItem(null, new String(data, offset, length));
  }

  /** The options record holds the menu: entries of a UTF url and a UTF label, to its end. */
  private void addMenuCommands() {
    final DataInputStream in = AdCache.openOptionsStream();
    try {
      while (in != null && in.available() > 0) {
        final String url = in.readUTF();
        final String label = in.readUTF();
        new CommandRegistrar(this, new LabeledCommand(null, Command.SCREEN, 2, url, label, label)).onResume();
      }
    } catch (final IOException e) {
      reportError(e);
    }
  }

  /** Hands every part of an ad response to the cache; failures are thrown on to the request. */
  public final void handleResponse(final int code, final String message, final String content, final InputStream in) {
    if (code != HttpConnection.HTTP_OK) {
      throw new RuntimeException(code + " " + message);
    }
    final AdSource source = cache;
    try {
      final DataInputStream data = new DataInputStream(in);
      readHeader(data);
      source.beginCache();
      Hashtable headers = new Hashtable();
      for (String mimeType = readPart(data, headers); mimeType != null; mimeType = readPart(data, headers)) {
        final long length = data.readLong();
        final LimitedInputStream part = new LimitedInputStream(data, length);
        source.receiveAd(headers, mimeType, length, part);
        part.skip(length - part.getConsumed());
        headers = new Hashtable();
      }
      source.commitCache();
      cache.runLoaders();
    } catch (final IOException e) {
      throw new RuntimeException(e.toString());
    }
  }

  private static void readHeader(final DataInputStream in) throws IOException {
    for (int i = 0; i < header.length; i++) {
      if (in.readByte() != header[i]) {
        throw new IOException("Not an ad response");
      }
    }
  }

  /** Reads a part's headers into headers and returns its mime type, or null at the end. */
  private static String readPart(final DataInputStream in, final Hashtable headers) throws IOException {
    String name;
    try {
      name = in.readUTF();
    } catch (final EOFException e) {
      return null;
    }
    for (; name.length() > 0; name = in.readUTF()) {
      headers.put(name, in.readUTF());
    }
    return in.readUTF();
  }

  /** Loads url and hands the response to listener; ConnectionCloser closes the connection. */
  static void load(final AppContext owner, final StreamListener listener, final String url, final String label) {
    owner.setTitle(label);
    final ConnectionCloser closer = new ConnectionCloser();
    try {
      final HttpConnection connection = (HttpConnection) Connector.open(url);
      closer.connection = connection;
      final int code = connection.getResponseCode();
      closer.inputStream = connection.openInputStream();
      listener.onResponse(code, connection.getResponseMessage(), connection.getType(), closer.inputStream);
    } catch (final IOException e) {
      throw new RuntimeException(e.toString());
    } finally {
      closer.start();
    }
  }

  /** Reads into buffer from offset until it is full or the stream ends. */
  static void readFully(final InputStream in, int offset, final byte[] buffer) throws IOException {
    int count;
    while (offset < buffer.length && (count = in.read(buffer, offset, buffer.length - offset)) >= 0) {
      offset += count;
    }
  }

  static boolean parseFlag(final String value, final boolean defaultValue) {
    return value == null ? defaultValue : value.equals("true");
  }

  static int randomIndex(final Random random, final int size) {
    return random.nextInt(size);
  }

  static void closeStore(final RecordStore store) {
    try {
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (final Exception e) {
    }
  }

  static void closeConnection(final Connection connection) {
    try {
      if (connection != null) {
        connection.close();
      }
    } catch (final Exception e) {
    }
  }

  static void closeOutput(final OutputStream out) {
    try {
      if (out != null) {
        out.close();
      }
    } catch (final Exception e) {
    }
  }

  static void closeInput(final InputStream in) {
    try {
      if (in != null) {
        in.close();
      }
    } catch (final Exception e) {
    }
  }
}
