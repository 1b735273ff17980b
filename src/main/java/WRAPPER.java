/*
 * Extends the game midlet so that start and exit pass through an AppContext. The static running
 * flag marks that an AppContext flow is in control. The first startApp sets the flag and calls
 * runStart, while later startApp calls reach the game only when the flag is false. reload clears
 * the flag, loads the settings and starts the game. quit clears the flag and ends the midlet, and
 * launch sets it and calls runExit.
 */
import javax.microedition.midlet.MIDlet;

public class WRAPPER extends AlienPatrolMidlet {
    private static boolean running;

    /**
     * Hands a wrapper midlet over to the exit flow; any other midlet is destroyed.
     * @param midlet MIDlet
     */
    public static void launch(MIDlet midlet) {
        if (midlet instanceof WRAPPER) {
            running = true;
            
            final AppContext context = new AppContext(midlet);
            context.setAppId("YOUR_APP_ID");
            context.setMidlet((WRAPPER) midlet);
            context.runExit();
            
            return;
        }

        midlet.notifyDestroyed();        
    }

    /**
     * quit
     */
    public final void quit() {
        running = false;
        notifyDestroyed();
    }

    private boolean started;
    
    public void startApp() {
        if (started) {
            if (!running) {
                try {
                    super.startApp();
                } catch (Exception ee) {}
            }
        } else {
            running = true;

            started = true;
        
            final AppContext context = new AppContext(this);
            context.setAppId("YOUR_APP_ID");
            context.setMidlet(this);
            context.runStart();
        }
    }

    /** Reloads the settings and starts the game. */
    public final void reload() {
        running = false;
        try {
            loadSettings();
        } catch (Exception e) {
            throw new Error(e.toString());
        }
        try {
            startApp();
        } catch (Exception e) {
            throw new Error(e.getMessage());
        }
    }
}
