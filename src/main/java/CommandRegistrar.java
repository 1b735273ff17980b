/*
 * Listener that adds its one command to the owner on each resume, ignores pauses and passes errors
 * to the owner's error reporting.
 */
import javax.microedition.lcdui.Command;

final class CommandRegistrar implements Listener {

  private final AppContext owner;
  private final Command command;

  public CommandRegistrar(AppContext owner, Command command) {
    this.owner = owner;
    this.command = command;
  }

  public final void onResume() {
    owner.addCommand(command);
  }

  public final void onPause() {
    // do nothing.
  }

  public final void onError(Exception error) {
    owner.reportError(error);
  }

}
