// Stand-in for Nokia's device API (com.nokia.mid.ui), which no registry serves: the vibra is handed
// to the emulated device through MIDP's Display.vibrate.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

public final class DeviceControl {
    private DeviceControl() {
    }

    public static void startVibra(final int frequency, final long duration) {
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).vibrate((int) duration);
    }
}
