import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs a test class the way the program runs: a headless MicroEmulator in this JVM starts the
 * MIDlet WRAPPER from target/classes through its own MIDlet class loader, with the stand-in servers
 * of stubs/server on a free port (the ad server by the MIDlet attribute, the score server by the
 * HTTP proxy setting). The test class itself is loaded by the MIDlet's class loader, so it sees the
 * running program's classes. Surefire gives each test class its own JVM.
 */
public final class Emulator extends BlockJUnit4ClassRunner {
    static HttpServer server;
    public static int port;

    public Emulator(final Class<?> test) throws Exception {
        super(start(test));
    }

    private static Class<?> start(final Class<?> test) throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = StandInServer.start(port, new File("stubs/server/ads"));
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", Integer.toString(port));
        final File jad = File.createTempFile("test", ".jad");
        try (FileWriter out = new FileWriter(jad)) {
            out.write("MIDlet-Name: Alien Patrol\nMIDlet-Version: 1.0\nMIDlet-Vendor: test\n"
                    + "MIDlet-1: Alien Patrol,,WRAPPER\nAd-Server-URL: http://localhost:" + port + "/ads\n");
        }
        Headless.main(new String[] { "--appclassloader", "delegating", "--appclasspath", "target/classes", "WRAPPER",
                "--propertiesjad", jad.getPath() });
        final MIDlet midlet = waitFor(() -> MIDletBridge.getCurrentMIDlet());
        final MIDletClassLoader loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
        loader.disableClassPreporcessing(Emulator.class);
        loader.disableClassPreporcessing(StandInServer.class);
        // JUnit finds tests by these annotations, so they must be the classes it knows.
        for (final Class<?> annotation : new Class<?>[] { Test.class, Test.None.class, Before.class, After.class, RunWith.class }) {
            loader.disableClassPreporcessing(annotation);
        }
        loader.addURL(new File("target/test-classes").toURI().toURL());
        return loader.loadClass(test.getName());
    }

    /** Polls until the value is neither null nor false; fails after ten seconds. */
    public static <T> T waitFor(final Callable<T> value) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            final T result = value.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
        }
        throw new AssertionError("timed out");
    }

    public static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Presses and releases a key as the device's keypad does. */
    public static void press(final int keyCode) throws Exception {
        final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        settle();
    }

    /** Chooses the command with this label once the current screen has it, as its soft key does. */
    public static void choose(final String label) throws Exception {
        final java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        final Displayable screen = waitFor(() -> {
            for (final Object command : current() == null ? new java.util.Vector<>() : (java.util.Vector<?>) commands.invoke(current())) {
                if (label.equals(((Command) command).getLabel())) {
                    MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) command, current());
                    return current();
                }
            }
            return null;
        });
        settle();
    }

    /** Waits until the emulator's event queue has run everything posted before. */
    public static void settle() throws Exception {
        final boolean[] done = new boolean[1];
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> done[0] = true);
        waitFor(() -> done[0]);
    }

    /** Paints a canvas into an image of its size. */
    public static Image paint(final Canvas canvas) throws Exception {
        final Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        final Graphics g = image.getGraphics();
        final java.lang.reflect.Method paint = canvas.getClass().getMethod("paint", Graphics.class);
        paint.invoke(canvas, g);
        return image;
    }

    public static int pixel(final Image image, final int x, final int y) {
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    public static Object field(final Object owner, final String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        while (true) {
            try {
                final Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner instanceof Class ? null : owner);
            } catch (final NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

    public static void stopServer() throws IOException {
        server.stop(0);
    }
}
