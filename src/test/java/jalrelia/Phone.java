package jalrelia;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import unnamed.RecordStorage;

/**
 * Runs the MIDlet in MicroEmulator without a window, as org.microemu.app.Headless does, with
 * in-memory record stores and the JAD of src/main/jad; presses commands and keys on its screens.
 */
public final class Phone {
    /**
     * URLs the MIDlet hands to platformRequest. Returning false there tells it that it need not
     * exit for the request.
     */
    public final List<String> platformRequests = new ArrayList<String>();
    public JalreLiaMidlet midlet;
    private final Common emulator;
    /**
     * Only one MIDlet runs at a time: a new Phone destroys the last one's MIDlet before it builds
     * its own emulator.
     */
    private static Phone last;

    /** Sets up a new phone; stores are name, value pairs kept before the MIDlet starts. */
    public Phone(String... stores) throws Exception {
        standIn();
        if (last != null && last.midlet != null) {
            last.midlet.destroyApp(true);
            Thread.sleep(300); // the last one's threads see it
        }
        last = this;
        final NoUiDisplayComponent component = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        emulator = new Common(new EmulatorContext() {
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                // Resources are looked up through the current MIDlet's class, so this works only
                // once start() has run.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                platformRequests.add(url);
                return false;
            }
        });
        // Record stores are kept in memory. The stores below are saved after initParams, which
        // sets that storage up.
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "jalrelia.JalreLiaMidlet", "--propertiesjad", "src/main/jad/jalrelia.jad")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // Taken in name, value pairs, e.g. ("registered", "1") saves one store. A trailing name
        // without a value is ignored.
        for (int i = 0; i + 1 < stores.length; i += 2) {
            RecordStorage.saveString(stores[i], stores[i + 1]);
        }
    }

    /** Starts stubs/StandIn.java on the JAD's port (8765) unless it answers there already. */
    public static synchronized void standIn() throws Exception {
        // A server that already answers is reused. standInProcess then stays null, and stopStandIn
        // skips the test.
        if (answers()) {
            return;
        }
        // Launched as a single source file by the same JVM that runs the tests.
        final Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StandIn.java")
                .inheritIO().start();
        standInProcess = p;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            p.destroy();
            try {
                p.waitFor();
            } catch (InterruptedException e) {
                // leaving anyway
            }
        }));
        // Waits at most 600 × 50 ms = 30 s. If it never answers, this still returns, and later
        // requests fail to connect.
        for (int i = 0; i < 600 && !answers(); i++) {
            Thread.sleep(50);
        }
    }

    private static Process standInProcess;

    /** Stops the stand-in that standIn() started, so that its servers are unreachable. */
    public static synchronized void stopStandIn() throws Exception {
        // Assume skips the test instead of failing it: a server started elsewhere cannot be
        // stopped from here.
        org.junit.Assume.assumeTrue("the stand-in was started outside the tests", standInProcess != null);
        standInProcess.destroy();
        standInProcess.waitFor();
        // Cleared so that a second stop skips the test instead of waiting on a dead process.
        standInProcess = null;
    }

    private static boolean answers() {
        // A connection that opens is the whole check; nothing is sent on it.
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", 8765)) {
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** Starts the MIDlet as the phone does. */
    public Phone start() {
        emulator.initMIDlet(true);
        midlet = (JalreLiaMidlet) MIDletBridge.getCurrentMIDlet();
        return this;
    }

    /** Starts the camera viewer as an accepted update check does, behind the licence check. */
    public unnamed.CameraCanvas fetcher() throws Exception {
        // Calls startFetcher directly, as an accepted update check would, without going through
        // the update screen.
        midlet.startFetcher();
        return await(unnamed.CameraCanvas.class);
    }

    /** A private field of the object, read as a test of its behaviour needs it. */
    public static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only the object's own class, not fields declared in its
        // superclasses.
        final java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    public Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits up to ten seconds for a screen of the given class. */
    public <T> T await(Class<T> type) throws InterruptedException {
        // 200 × 50 ms = 10 s. After that the cast returns null if nothing is shown, and throws if
        // another kind of screen is shown.
        for (int i = 0; i < 200 && !type.isInstance(current()); i++) {
            Thread.sleep(50);
        }
        return type.cast(current());
    }

    /** Waits up to ten seconds for the condition. */
    public static boolean until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Returns false on timeout instead of throwing, so callers wrap it in assertTrue.
        for (int i = 0; i < 200; i++) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** The labels of the commands on the current screen. */
    public List<String> commands() throws Exception {
        final List<String> labels = new ArrayList<String>();
        for (Object c : commandsOf(current())) {
            labels.add(((Command) c).getLabel());
        }
        return labels;
    }

    private static Vector<?> commandsOf(Displayable d) throws Exception {
        // Displayable offers no public way to list its commands, so its getCommands is called by
        // reflection.
        final Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector<?>) m.invoke(d);
    }

    /** Presses the command with this label on the current screen, as its soft key does, once the screen has it. */
    public void press(String label) throws Exception {
        // The result is not checked: if the command never appears, the loop finds nothing and the
        // error below lists what the screen has.
        until(() -> commands().contains(label)); // a canvas takes its new state before it adds that state's commands
        final Displayable d = current();
        for (Object c : commandsOf(d)) {
            if (((Command) c).getLabel().equals(label)) {
                // Sent through DisplayAccess to the screen read above, the same path a soft key
                // takes.
                access().commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d + ": " + commands());
    }

    /** Presses and releases a key on the current screen, holding it for the given time once the screen has it. */
    public void key(int keyCode, long holdMillis) throws InterruptedException {
        access().keyPressed(keyCode);
        // The press must be handled before the hold time starts. Otherwise a 900 ms hold could be
        // measured as shorter and taken for a tap.
        dispatched();
        Thread.sleep(holdMillis);
        access().keyReleased(keyCode);
        dispatched();
    }

    /** Waits until the display's event thread has handed on all that was put in its queue before. */
    private void dispatched() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the latch opens only once they
        // have been handed on.
        Display.getDisplay(midlet).callSerially(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("the display's event thread has handed on nothing for ten seconds");
        }
    }

    /** Whether the thread waits, with nothing else to do, to be notified on this lock. */
    public static boolean waitsOn(Thread thread, Object lock) {
        // BLOCKED means the thread is trying to enter a monitor. Any other state with this lock's
        // identity means it waits to be notified on it.
        final ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId());
        return info.getThreadState() != Thread.State.BLOCKED && info.getLockInfo() != null
                && info.getLockInfo().getIdentityHashCode() == System.identityHashCode(lock);
    }
}
