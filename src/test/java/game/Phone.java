package game;

import game.screens.DancePadScreen;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator without a window, in this JVM, and plays it
 * with key presses as the emulator sends them.
 */
public class Phone {

    /**
     * Negative codes set the arrows and soft keys apart from the digit keys, which arrive as their
     * characters.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    static {
        final PrintStream console = System.out;
        // Copies everything printed into printed for clips() and still echoes it; the lock is
        // needed because game threads write while tests read.
        System.setOut(new PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                synchronized (printed) {
                    printed.write(b);
                }
                console.write(b);
            }
        }, true));
    }

    public GameMidlet midlet;
    public DancePadScreen screen;

    /** Starts a new emulator, with a new record store, running the game */
    public static Phone start() throws Exception {
        // A memory record store makes each start begin with no saved options.
        return launch(() -> Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "game.GameMidlet" }));
    }

    /** Starts the game again in the same emulator, as the next start on the same phone */
    public Phone restart() throws Exception {
        // Common keeps its running instance in a private static field, which restart reuses to
        // start the MIDlet in the same emulator.
        final Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        return launch(() -> {
            try {
                ((Common) instance.get(null)).initMIDlet(true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    private static Phone launch(Runnable host) throws Exception {
        Object before = MIDletBridge.getCurrentMIDlet();
        synchronized (printed) {
            // Cleared so that clips() counts only what this launch prints.
            printed.reset();
        }
        new Thread(host).start();
        waitFor("the MIDlet to start", 10000, () -> {
            Object now = MIDletBridge.getCurrentMIDlet();
            // A restart must bring a different MIDlet whose screen is already built, or fields
            // would be read from the old one.
            return now != before && now instanceof GameMidlet && ((GameMidlet) now).screen != null;
        });
        Phone phone = new Phone();
        phone.midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        phone.screen = phone.midlet.screen;
        return phone;
    }

    /** Ends the game loop, which exits the MIDlet, and waits for it */
    public void stop() throws Exception {
        // After exit the MIDlet's screen is null and its loop has ended, so only a running game is
        // told to stop.
        if (midlet.screen != null) {
            set("running", false);
        }
        waitFor("the MIDlet to exit", 5000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /** Presses a key, waits for the game to take it, and releases it */
    public void press(int keyCode) throws Exception {
        screen.keyPressed(keyCode);
        // The game loop needs time to read the press before it is released.
        Thread.sleep(120);
        screen.keyReleased(keyCode);
        Thread.sleep(60);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public void waitForState(final int state, long millis) throws Exception {
        waitFor("screen state " + state, millis, () -> number("screenState") == state);
    }

    /** From the main menu: selects row 0 and waits until the notes scroll in, shortening the waits */
    public void startGame() throws Exception {
        selectMenuRow(0);
        // The alert and the level title each wait five seconds from stateStartTime
        waitFor("the stage", 15000, () -> number("stageStep") == 10);
        set("stateStartTime", System.currentTimeMillis() - 5000);
        waitForState(1, 10000);
        set("stateStartTime", System.currentTimeMillis() - 5000);
        waitFor("the notes", 5000, () -> number("subState") == 1);
    }

    /** Waits for the main menu to be drawn: a key taken before that leaves the title unloaded */
    public void waitForMenu(long millis) throws Exception {
        waitFor("the main menu", millis, () -> number("screenState") == 105 && get("titleImage") != null);
    }

    public void selectMenuRow(int row) throws Exception {
        waitForMenu(5000);
        while (number("menuIndex") != row) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Moves the level's clock so that note k is now at x, in px from the left */
    public void placeNote(int k, int x) throws Exception {
        int[] beatTimes = (int[]) get("beatTimes");
        // Milliseconds a note takes to move one px; beatSpeed 10 gives 100 ms.
        int pxTime = 1000 / number("beatSpeed");
        int origin = number("noteOriginX");
        // the note has just reached x, so that it stays there for most of pxTime
        int ahead = (x - origin) * pxTime + (x < origin ? 0 : pxTime - 1);
        set("stateStartTime", System.currentTimeMillis() - beatTimes[k * 2 + 1] + ahead);
    }

    /** Hits note k with the key of its lane: lane 0 right, 1 down, 2 left, 3 up */
    public void hitNote(int k) throws Exception {
        int key = new int[] { RIGHT, DOWN, LEFT, UP }[((int[]) get("beatTimes"))[k * 2]];
        // 88 px, mid screen, lies inside the hit zone on every difficulty.
        placeNote(k, 88);
        screen.keyPressed(key);
        waitFor("the press to be handled", 2000, () -> !((Boolean) get("keyPending")).booleanValue());
        screen.keyReleased(key);
    }

    /** Lines that the audio stand-in printed since the start, "play /0.mmf" and so on */
    public String clips() {
        String out;
        synchronized (printed) {
            out = printed.toString();
        }
        StringBuffer clips = new StringBuffer();
        String[] lines = out.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("AudioClip ")) {
                // Drops the "AudioClip " prefix, 10 chars, keeping "play /0.mmf".
                clips.append(lines[i].substring(10).trim()).append(';');
            }
        }
        return clips.toString();
    }

    /** Colour of an image's top left pixel, telling the placeholders apart */
    public static int colour(Image image) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xffffff;
    }

    public int number(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public Object get(String name) throws Exception {
        return field(name).get(screen);
    }

    public void set(String name, Object value) throws Exception {
        field(name).set(screen, value);
    }

    private static Field field(String name) throws Exception {
        // Only fields declared in DancePadScreen itself are found, not inherited ones.
        Field field = DancePadScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
