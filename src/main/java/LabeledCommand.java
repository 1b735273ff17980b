/*
 * A lcdui Command that also carries a key, a label and a URL for its handlers to read back. The
 * four-argument constructor uses its label argument as the command's visible text and leaves key
 * and label null.
 */
import javax.microedition.lcdui.Command;

final class LabeledCommand extends Command {

  private final String key;
  private final String label;
  private final String url;
  private final Runnable action;

  private LabeledCommand(final String key, final int type, final int priority, final String url, final String label, final String text, final Runnable action) {
    super(text, type, priority);
    this.key = key;
    this.url = url;
    this.label = label;
    this.action = null;
  }

  public LabeledCommand(final String url, final String label, final int type, final int priority) {
    this(null, type, priority, url, null, label, null);
  }

  public LabeledCommand(final String key, final int type, final int priority, final String url, final String label, final String text) {
    this(key, type, priority, url, label, text, null);
  }

  public final String getKey() {
    return key;
  }

  public final String getLabel() {
    return label;
  }

  public final String getUrl() {
    return url;
  }

  public final Runnable getAction() {
    return action;
  }

}
