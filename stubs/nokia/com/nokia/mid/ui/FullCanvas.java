// Stand-in for Nokia's device API (com.nokia.mid.ui), which no registry serves: a FullCanvas is a
// Canvas that takes the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
