import java.io.File;
import java.io.FileWriter;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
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
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import com.nokia.mid.ui.DeviceControl;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs a test class the way the program runs: a headless MicroEmulator in this JVM starts the
 * MIDlet WRAPPER from target/classes through its own MIDlet class loader, with the stand-in servers
 * of stubs/server on a free port (the ad server by the MIDlet attribute, the score server by the
 * HTTP proxy setting). The test class is loaded by the MIDlet's class loader, so it sees the running
 * program's classes. Surefire gives each test class its own JVM, so each gets a fresh program.
 * Test classes share helpers only through their superclass Program: a class they name is loaded
 * through the emulator's rewriter, which cannot read lambdas.
 */
public final class Emulator extends BlockJUnit4ClassRunner {
    /** Marks a test class whose program starts while the stand-in servers are down. */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ServerDown {
    }

    private static final File ADS = new File("stubs/server/ads");
    private static HttpServer server;
    private static int port;

    public Emulator(final Class<?> test) throws Exception {
        super(start(test));
    }

    private static Class<?> start(final Class<?> test) throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        if (!test.isAnnotationPresent(ServerDown.class)) {
            startServer();
        }
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", Integer.toString(port));
        final File jad = File.createTempFile("test", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write("MIDlet-Name: Alien Patrol\nMIDlet-Version: 1.0\nMIDlet-Vendor: test\n"
                    + "MIDlet-1: Alien Patrol,,WRAPPER\nAd-Server-URL: http://localhost:" + port + "/ads\n");
        }
        Headless.main(new String[] { "--appclassloader", "delegating", "--appclasspath", "target/classes", "WRAPPER",
                "--propertiesjad", jad.getPath() });
        final MIDlet midlet = waitFor(() -> MIDletBridge.getCurrentMIDlet());
        final MIDletClassLoader loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
        // The harness and the classes JUnit knows tests by stay the ones of this class path, as
        // does the Nokia stand-in, which the start puts on the emulator's class path.
        for (final Class<?> shared : new Class<?>[] { Emulator.class, ServerDown.class, StandInServer.class, Test.class,
                Test.None.class, Before.class, After.class, RunWith.class, DeviceControl.class }) {
            loader.disableClassPreporcessing(shared);
        }
        loader.addURL(new File("target/test-classes").toURI().toURL());
        // The test classes are not rewritten: the emulator's rewriter cannot read lambdas.
        MIDletClassLoader.instrumentMIDletClasses = false;
        try {
            return loader.loadClass(test.getName());
        } finally {
            MIDletClassLoader.instrumentMIDletClasses = true;
        }
    }

    public static void startServer() throws Exception {
        server = StandInServer.start(port, ADS);
    }

    public static void stopServer() {
        server.stop(0);
    }

    /** Holds the ad server's answers until the latch is counted down. */
    public static CountDownLatch holdAds() {
        return hold("/", StandInServer.ads(ADS));
    }

    /** Holds the score server's answers until the latch is counted down. */
    public static CountDownLatch holdScores() {
        return hold("/score.php", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
    }

    private static CountDownLatch hold(final String path, final HttpHandler answer) {
        final CountDownLatch latch = new CountDownLatch(1);
        server.removeContext(path);
        server.createContext(path, exchange -> {
            try {
                latch.await();
            } catch (final InterruptedException e) {
                throw new RuntimeException(e);
            }
            answer.handle(exchange);
        });
        return latch;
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
        final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
    }

    /** Presses and releases a key as the device's keypad does, then lets the events run. */
    public static void press(final int keyCode) throws Exception {
        final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        settle();
    }

    /** Chooses the command with this label once the current screen has it, as its soft key does. */
    public static void choose(final String label) throws Exception {
        final Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        waitFor(() -> {
            final Displayable screen = current();
            for (final Object command : screen == null ? new Vector<>() : (Vector<?>) commands.invoke(screen)) {
                if (label.equals(((Command) command).getLabel())) {
                    MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) command, screen);
                    return true;
                }
            }
            return false;
        });
        settle();
    }

    /** Runs the task on the emulator's event thread, between the program's own events. */
    public static void serially(final Runnable task) throws Exception {
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(task);
        settle();
    }

    /** Waits until the emulator's event queue has run everything posted before. */
    public static void settle() throws Exception {
        final boolean[] done = new boolean[1];
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> done[0] = true);
        waitFor(() -> done[0]);
    }

    /** Counts the vibrations the emulated device is asked for from now on. */
    public static int[] countVibrations() throws Exception {
        final int[] count = new int[1];
        final Field field = DeviceFactory.class.getDeclaredField("device");
        field.setAccessible(true);
        final Device device = (Device) field.get(null);
        field.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] { Device.class }, (proxy, method, args) -> {
            if (method.getName().equals("vibrate")) {
                count[0]++;
            }
            return method.invoke(device, args);
        }));
        return count;
    }

    /** Reads a field that the program keeps private. */
    public static Object field(final Object owner, final String name) throws Exception {
        for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
            try {
                final Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (final NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }
}
