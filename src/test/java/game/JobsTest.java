/*
 * Drives the game through its jobs end to end. Each test starts a fresh emulated phone with
 * Phone.start and reads or sets private fields of the running screen by name. Tests press keys,
 * wait for screen states and compare the top left pixel of loaded images with the colour constants
 * to tell which image is showing. Level tests move the level clock with placeNote, so notes reach
 * the hit zone at once, and the @After method stops the game before the next test starts its own
 * MIDlet.
 */
package game;

import static game.Phone.DOWN;
import static game.Phone.FIRE;
import static game.Phone.LEFT;
import static game.Phone.RIGHT;
import static game.Phone.SOFT_LEFT;
import static game.Phone.SOFT_RIGHT;
import static game.Phone.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;

/** One test a job of ../shared/jobs.md, each through the MIDlet running in MicroEmulator */
public class JobsTest {

    /** Top left colours of the placeholder images */
    static final int LOGO = 0xe66414, TITLE = 0x781e78, COMP = 0x1e6e3c, NEXT = 0x1e5a8c, BEST = 0xc8aa28, WORST = 0x6e1414;

    /** Dancer pose for a note's lane: lane 0 right, 1 down, 2 left, 3 up */
    static final int[] POSE_OF_LANE = { 2, 4, 1, 3 };

    Phone phone;

    /**
     * Runs after every test, failed or not; phone stays null when Phone.start itself failed, so
     * there is nothing to stop.
     */
    @After
    public void stopGame() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void startShowsSplashThenMenuAndPlaysIntro() throws Exception {
        phone = Phone.start();
        // The first screen state is 114, and the logo image loads within a second.
        assertEquals(114, phone.number("screenState"));
        Phone.waitFor("the logo", 1000, () -> phone.get("titleImage") != null);
        assertEquals(LOGO, Phone.colour((Image) phone.get("titleImage")));
        long splash = System.currentTimeMillis();
        phone.waitForMenu(3000);
        // Over 800 ms must pass between the logo and the menu, so the splash holds for a while
        // before the menu replaces it.
        assertTrue(System.currentTimeMillis() - splash > 800);
        // clips() joins the printed AudioClip lines with ';', so equality means /0.mmf is the only
        // clip played so far.
        Phone.waitFor("the intro clip", 2000, () -> phone.clips().equals("play /0.mmf;"));
        assertEquals(TITLE, Phone.colour((Image) phone.get("titleImage")));
        assertNotNull(phone.get("menuImage"));

        // Pausing and resuming through the emulator's host access must keep the same screen object
        // and land on 105, the state waitForMenu treats as the menu.
        MIDletAccess host = MIDletBridge.getMIDletAccess(phone.midlet);
        host.pauseApp();
        host.startApp();
        assertSame(phone.screen, phone.midlet.screen);
        assertEquals(105, phone.number("screenState"));
    }

    @Test
    public void mainMenuWrapsAndSelects() throws Exception {
        phone = Phone.start();
        phone.waitForMenu(3000);
        // From row 0, UP wraps to row 4 and DOWN from row 4 wraps back to 0, so the menu has rows
        // 0 to 4.
        phone.press(UP);
        assertEquals(4, phone.number("menuIndex"));
        phone.press(DOWN);
        assertEquals(0, phone.number("menuIndex"));
        phone.press(DOWN);
        phone.press(DOWN);
        assertEquals(2, phone.number("menuIndex"));
        // SOFT_LEFT selects the row as FIRE does: row 2 opens state 110, the same state that
        // selectMenuRow(2) reaches in the options test.
        phone.press(SOFT_LEFT);
        assertEquals(110, phone.number("screenState"));
    }

    /**
     * Draws one frame into a 176 x 220 off-screen image and reads the pixel at (88, 56),
     * horizontally centred; masking with 0xffffff drops the alpha byte, so the result compares
     * with plain RGB constants.
     */
    int optionBoxColour() throws Exception {
        Image image = Image.createImage(176, 220);
        phone.screen.drawScreen(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 88, 56, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void optionsChangeDifficultyAndSound() throws Exception {
        phone = Phone.start();
        phone.selectMenuRow(2);
        assertEquals(110, phone.number("screenState"));
        // Difficulty starts at 0 and LEFT cannot take it lower; each RIGHT raises it by one up to
        // 2, so three RIGHTs give 1, 2, 2, and the box colour follows each step.
        phone.press(LEFT);
        assertEquals(0, phone.number("difficulty"));
        assertEquals(0x55ff55, optionBoxColour());
        phone.press(RIGHT);
        assertEquals(0xffee22, optionBoxColour());
        phone.press(RIGHT);
        phone.press(RIGHT);
        assertEquals(2, phone.number("difficulty"));
        assertEquals(0xff0000, optionBoxColour());

        // Row 1 holds sound effects: LEFT turns them off and RIGHT turns them on. Back on row 0,
        // LEFT lowers the difficulty from 2 to 1.
        phone.press(DOWN);
        assertEquals(1, phone.number("menuIndex"));
        phone.press(LEFT);
        assertEquals(Boolean.FALSE, phone.get("sfxEnabled"));
        phone.press(RIGHT);
        assertEquals(Boolean.TRUE, phone.get("sfxEnabled"));
        phone.press(UP);
        phone.press(LEFT);
        assertEquals(1, phone.number("difficulty"));

        phone.press(SOFT_RIGHT);
        assertEquals(105, phone.number("screenState"));
    }

    @Test
    public void textScreensPageAndGoBack() throws Exception {
        phone = Phone.start();
        // Row 1 shows text 14, which has one more page (maxScroll 1). DOWN moves to page 1, after
        // which maxScroll is 0. A second DOWN on the last page changes nothing, and UP returns to
        // page 0.
        phone.selectMenuRow(1);
        assertEquals(117, phone.number("screenState"));
        assertEquals(14, phone.number("textIndex"));
        assertEquals(1, phone.number("maxScroll"));
        phone.press(DOWN);
        assertEquals(1, phone.number("transitionStep"));
        assertEquals(0, phone.number("maxScroll"));
        phone.press(DOWN);
        assertEquals(1, phone.number("transitionStep"));
        phone.press(UP);
        assertEquals(0, phone.number("transitionStep"));
        phone.press(SOFT_RIGHT);
        assertEquals(105, phone.number("screenState"));

        // Row 3 shows text 9, which fits on a single page.
        phone.selectMenuRow(3);
        assertEquals(117, phone.number("screenState"));
        assertEquals(9, phone.number("textIndex"));
        assertEquals(0, phone.number("maxScroll"));
    }

    @Test
    public void startingAGamePreparesTheLevelThenPlaysItsMusic() throws Exception {
        phone = Phone.start();
        phone.selectMenuRow(0);
        // Timed from the choice rather than from the level's start, so the full waits before play
        // are measured below.
        long chosen = System.currentTimeMillis();
        assertEquals(COMP, Phone.colour((Image) phone.get("messageImage")));
        phone.waitForState(10, 3000);
        // At stageStep 10 the level is built: 60 ints read as 30 pairs of a lane from 0 to 3 and a
        // time in ms, with the first note at 3000 ms. Times differ by 500, 800 or 1000 ms, e.g.
        // 3000, 3500, 4300 give gaps of 500 and 800.
        Phone.waitFor("the level", 3000, () -> phone.number("stageStep") == 10);
        int[] beatTimes = (int[]) phone.get("beatTimes");
        assertEquals(60, beatTimes.length);
        assertEquals(3000, beatTimes[1]);
        for (int i = 0; i < 30; i++) {
            assertTrue(beatTimes[i * 2] >= 0 && beatTimes[i * 2] <= 3);
            if (i > 0) {
                int gap = beatTimes[i * 2 + 1] - beatTimes[i * 2 - 1];
                // the three gaps of stageTable row 0
                assertTrue("gap " + gap, gap == 500 || gap == 800 || gap == 1000);
            }
        }
        assertEquals(1, phone.number("stageId"));
        assertNotNull(phone.get("stageNeutralImage"));
        assertNotNull(phone.get("stageUpImage"));

        // Without startGame's clock shortcut, state 1 comes more than five seconds after the
        // choice, and the stage clip starts only once subState turns 1.
        phone.waitForState(1, 10000);
        assertTrue(System.currentTimeMillis() - chosen > 5000);
        assertEquals(0, phone.number("subState"));
        assertFalse(phone.clips().contains("play /1.mmf"));
        Phone.waitFor("the notes", 6000, () -> phone.number("subState") == 1);
        Phone.waitFor("the stage clip", 1000, () -> phone.clips().endsWith("play /1.mmf;"));
    }

    @Test
    public void keysHitNotesOnTheirLanesAndAMissCostsAHeart() throws Exception {
        phone = Phone.start();
        phone.startGame();
        int[] beatTimes = (int[]) phone.get("beatTimes");
        for (int k = 0; k < 4; k++) {
            // hitNote places note k at x 88 and presses its lane's key. State 2 marks the note
            // hit, and the dancer takes that lane's pose, e.g. lane 0 gives pose 2.
            phone.hitNote(k);
            assertEquals(2, ((int[]) phone.get("noteState"))[k]);
            assertEquals(POSE_OF_LANE[beatTimes[k * 2]], phone.number("poseIndex"));
        }
        // the hit notes fly off as green arrows
        assertTrue(Arrays.stream((int[]) phone.get("hitArrowY")).anyMatch(y -> y != -1));
        assertEquals(4, phone.number("hitsCount"));

        // Two pixels past lowerBoundX, note 4 can no longer be hit. It turns to state 1, lives
        // drop from 5 to 4, heart 4 starts its frames, and hitsCount counts the miss as it counts
        // hits.
        phone.placeNote(4, phone.number("lowerBoundX") - 2);
        Phone.waitFor("the miss", 1000, () -> ((int[]) phone.get("noteState"))[4] == 1);
        assertEquals(4, phone.number("lives"));
        assertTrue(((int[]) phone.get("heartFrames"))[4] >= 0);
        assertEquals(5, phone.number("hitsCount"));
    }

    /** Hits every note of the level and waits for the level-clear message */
    static void clearLevel(final Phone phone) throws Exception {
        // Each note is placed in the zone and hit in order, so none is missed. After the
        // level-clear message (subState 3) appears, more than a second passes before FIRE moves
        // on.
        for (int k = 0; k < 30; k++) {
            phone.hitNote(k);
            assertEquals("note " + k, 2, ((int[]) phone.get("noteState"))[k]);
        }
        Phone.waitFor("the level clear", 1000, () -> phone.number("subState") == 3);
        Thread.sleep(1100);
        phone.press(FIRE);
    }

    @Test
    public void clearingALevelPreparesTheNextOnANewStage() throws Exception {
        phone = Phone.start();
        phone.waitForMenu(3000);
        // Setting level before startGame makes the game begin on level 2, which still uses stage
        // 1.
        phone.set("level", 2);
        phone.startGame();
        assertEquals(1, phone.number("stageId"));
        clearLevel(phone);
        assertEquals(3, phone.number("level"));
        assertEquals(NEXT, Phone.colour((Image) phone.get("messageImage")));
        // After the clear, level is 3 and the NEXT message shows; the following level is built on
        // stage 2 with its notes reset to state 0.
        phone.waitForState(13, 5000);
        Phone.waitFor("the next level", 2000, () -> phone.number("stageStep") == 10);
        assertEquals(2, phone.number("stageId"));
        assertEquals(0, ((int[]) phone.get("noteState"))[0]);
    }

    @Test
    public void losingTheLastHeartEndsTheGame() throws Exception {
        phone = Phone.start();
        phone.startGame();
        // Note times only grow, so placing note 4 past the zone puts notes 0 to 3 past it too.
        // Lives reach 0 at once, every note is then marked missed, and /4.mmf plays.
        phone.placeNote(4, phone.number("lowerBoundX") - 2);
        Phone.waitFor("the game over", 3000, () -> phone.number("subState") == 2);
        assertEquals(0, phone.number("lives"));
        int[] noteState = (int[]) phone.get("noteState");
        for (int i = 0; i < noteState.length; i++) {
            assertEquals(1, noteState[i]);
        }
        assertTrue(phone.clips().endsWith("play /4.mmf;"));
        assertEquals(WORST, Phone.colour((Image) phone.get("messageImage")));

        // By state 22 the game is already reset to five lives and level 0, with nextScreen 11.
        // From the menu, FIRE on row 0 sets nextScreen 10 and keeps those values.
        phone.waitForState(22, 5000);
        assertEquals(11, phone.number("nextScreen"));
        assertEquals(5, phone.number("lives"));
        assertEquals(0, phone.number("level"));
        phone.waitForMenu(10000);
        phone.press(FIRE);
        assertEquals(10, phone.number("nextScreen"));
        assertEquals(5, phone.number("lives"));
        assertEquals(0, phone.number("level"));
    }

    @Test
    public void pauseOpensTheMenuAndStartReplaysTheLevel() throws Exception {
        phone = Phone.start();
        phone.startGame();
        // A miss leaves four lives. SOFT_RIGHT goes to the menu with nextScreen 1, and starting
        // again replays level 0 with its notes reset but lives kept at 4.
        phone.placeNote(0, phone.number("lowerBoundX") - 2);
        Phone.waitFor("the miss", 1000, () -> phone.number("lives") == 4);
        phone.press(SOFT_RIGHT);
        assertEquals(105, phone.number("screenState"));
        assertEquals(1, phone.number("nextScreen"));

        phone.startGame();
        assertEquals(0, phone.number("level"));
        assertEquals(4, phone.number("lives"));
        assertEquals(0, ((int[]) phone.get("noteState"))[0]);

        // Showing another Displayable hides the screen. The game then goes to the menu state with
        // pausedFlag set and nextScreen 1.
        Display display = Display.getDisplay(phone.midlet);
        display.setCurrent(new Form("call"));
        phone.waitForState(105, 2000);
        assertEquals(Boolean.TRUE, phone.get("pausedFlag"));
        assertEquals(1, phone.number("nextScreen"));
        display.setCurrent(phone.screen);
        // shown again, moving in the pause menu runs no frame of the level: a note past the zone costs no heart
        Phone.waitFor("the screen to be shown", 2000, () -> phone.screen.isShown());
        phone.placeNote(1, phone.number("lowerBoundX") - 2);
        phone.press(DOWN);
        assertEquals(4, phone.number("lives"));
        assertEquals(105, phone.number("screenState"));
    }

    /** Records 1-3 of the game's record store: difficulty, sound effects, music */
    String records() throws Exception {
        // Opens the existing store without creating it and reads each record's bytes as text in
        // the default charset.
        RecordStore store = RecordStore.openRecordStore("DirtyDancer", false);
        String records = new String(store.getRecord(1)) + " " + new String(store.getRecord(2)) + " " + new String(store.getRecord(3));
        store.closeRecordStore();
        return records;
    }

    @Test
    public void exitSavesTheOptionsThatTheNextStartReads() throws Exception {
        phone = Phone.start();
        phone.waitForMenu(3000);
        // A fresh start has already written difficulty 0, sound effects 1 and music 1.
        assertEquals("0 1 1", records());

        // Two RIGHTs take difficulty to 2, DOWN and LEFT turn sound effects off, and row 4 exits.
        phone.selectMenuRow(2);
        phone.press(RIGHT);
        phone.press(RIGHT);
        phone.press(DOWN);
        phone.press(LEFT);
        phone.press(SOFT_RIGHT);
        phone.selectMenuRow(4);
        Phone.waitFor("the exit", 3000, () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        // Exiting clears the MIDlet's screen and the background image, and the records now hold "2
        // 0 1".
        assertNull(phone.midlet.screen);
        assertNull(phone.get("backgroundImage"));
        assertEquals("2 0 1", records());

        // restart keeps the same emulator and its in-memory store, so the new start reads
        // difficulty 2 and sound effects off.
        phone = phone.restart();
        assertEquals(2, phone.number("difficulty"));
        assertEquals(Boolean.FALSE, phone.get("sfxEnabled"));
    }

    @Test
    public void soundEffectsOffPlayNoClip() throws Exception {
        phone = Phone.start();
        phone.selectMenuRow(2);
        phone.press(DOWN);
        phone.press(LEFT);
        // With sound effects off, leaving the options prints no clip line within 300 ms.
        String before = phone.clips();
        phone.press(SOFT_RIGHT);
        Thread.sleep(300);
        assertEquals(before, phone.clips());

        phone.selectMenuRow(2);
        phone.press(DOWN);
        phone.press(LEFT);
        // Only lines printed after this point are searched, so the earlier intro clip cannot
        // satisfy the wait.
        final String muted = phone.clips();
        phone.press(SOFT_RIGHT);
        Phone.waitFor("the intro clip", 1000, () -> phone.clips().substring(muted.length()).contains("play /0.mmf;"));
    }
}
