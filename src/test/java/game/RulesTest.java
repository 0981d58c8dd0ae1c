/*
 * Checks the rules that the jobs rely on, through the same emulated phone: the edges of the hit
 * zone for each difficulty, the end of the last level, text wrapping and paging, line reading and
 * key mapping. Several tests call screen methods directly rather than pressing keys, so one rule
 * is checked apart from the game loop's timing.
 */
package game;

import static game.Phone.DOWN;
import static game.Phone.LEFT;
import static game.Phone.RIGHT;
import static game.Phone.SOFT_RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** The rules that the jobs rest on */
public class RulesTest {

    Phone phone;

    @After
    public void stopGame() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    /** Places note 0 at x and hits it on a lane, as the game loop does for a key; returns its state */
    int hitAt(int x, int lane) throws Exception {
        // triggerHit is called directly with the lane, so the result depends only on where
        // placeNote put note 0: 0 untouched, 1 missed, 2 hit.
        phone.placeNote(0, x);
        phone.screen.triggerHit(lane, 1, 100, 300);
        return ((int[]) phone.get("noteState"))[0];
    }

    @Test
    public void hitZoneNarrowsWithDifficultyAndNeedsTheNotesLane() throws Exception {
        // The upper edge of the hit zone for difficulty 0, 1 and 2. A note exactly at the edge is
        // not yet hittable.
        int[] upper = { 102, 98, 96 };
        phone = Phone.start();
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            // Each later round goes back to the menu and raises the difficulty by one RIGHT in the
            // options, starting from the value the round before left.
            if (difficulty > 0) {
                phone.press(SOFT_RIGHT);
                phone.selectMenuRow(2);
                phone.press(RIGHT);
                phone.press(SOFT_RIGHT);
            }
            phone.startGame();
            assertEquals(difficulty, phone.number("difficulty"));
            int lane = ((int[]) phone.get("beatTimes"))[0];
            assertEquals(0, hitAt(upper[difficulty], lane));
            // One pixel inside the zone, the wrong lane leaves the note untouched while its own
            // lane hits it.
            assertEquals(0, hitAt(upper[difficulty] - 1, (lane + 1) % 4));
            assertEquals(2, hitAt(upper[difficulty] - 1, lane));
        }
        // a note exactly on the zone's lower edge (80 on the hardest) is counted as missed, and costs no heart
        int lives = phone.number("lives");
        int[] beatTimes = (int[]) phone.get("beatTimes");
        // Note 1 is triggered on its own lane, beatTimes[2].
        phone.placeNote(1, 80);
        phone.screen.triggerHit(beatTimes[2], 1, 100, 300);
        assertEquals(1, ((int[]) phone.get("noteState"))[1]);
        assertEquals(lives, phone.number("lives"));
    }

    @Test
    public void theNinthLevelEndsWithTheBestScreenThenTheMenu() throws Exception {
        // Level 8, the ninth counting from 0, uses stage 3. Clearing it sets level back to 0 and
        // shows BEST instead of NEXT, and then the menu follows.
        phone = Phone.start();
        phone.waitForMenu(3000);
        phone.set("level", 8);
        phone.startGame();
        assertEquals(3, phone.number("stageId"));
        JobsTest.clearLevel(phone);
        assertEquals(0, phone.number("level"));
        assertEquals(12, phone.number("nextScreen"));
        assertEquals(JobsTest.BEST, Phone.colour((Image) phone.get("messageImage")));
        phone.waitForMenu(12000);
    }

    @Test
    public void textIsWrappedAtWordsAndPagedAtFullPagesOrMarks() throws Exception {
        phone = Phone.start();
        phone.selectMenuRow(1);
        Graphics g = Image.createImage(176, 220).getGraphics();
        int anchor = Graphics.TOP | Graphics.HCENTER;
        // pages[1] holds where text 14's second page starts, just past its #p mark.
        int[] pages = (int[]) phone.get("textProgress");
        String[] texts = (String[]) phone.get("texts");
        assertEquals(texts[14].indexOf("#p") + 2, pages[1]);

        // Returns 0 when the text fits on one page. Sixty words overflow the page, so that call
        // returns 1 and stores where the next page starts.
        assertEquals(0, phone.screen.drawWrappedText(g, "#C1Two lines#nof text", 10, 15, 156, 145, 0, anchor));
        StringBuffer words = new StringBuffer();
        for (int i = 0; i < 60; i++) {
            words.append("word").append(i).append(' ');
        }
        String text = words.toString();
        assertEquals(1, phone.screen.drawWrappedText(g, text, 10, 15, 156, 145, 0, anchor));
        // the next page starts at a word, in grey (a negative offset)
        int start = -pages[1];
        assertTrue(start > 40 && start < text.length());
        assertEquals(' ', text.charAt(start - 1));
        // Drawn from page 1, the remaining words fit, so 0 comes back.
        assertEquals(0, phone.screen.drawWrappedText(g, text, 10, 15, 156, 145, 1, anchor));
    }

    @Test
    public void readLineSplitsOnLineFeedsAndSkipsCarriageReturns() throws Exception {
        phone = Phone.start();
        // A CR is skipped, two LFs in a row give an empty line, the last line needs no LF, and the
        // end of the stream gives null.
        ByteArrayInputStream stream = new ByteArrayInputStream("first\r\n\nlast".getBytes("UTF-8"));
        assertEquals("first", phone.screen.readLine(stream));
        assertEquals("", phone.screen.readLine(stream));
        assertEquals("last", phone.screen.readLine(stream));
        assertNull(phone.screen.readLine(stream));
    }

    @Test
    public void keysMapToActionsAndAPendingPressDropsTheNext() throws Exception {
        phone = Phone.start();
        phone.selectMenuRow(0);
        // during the transition no one takes the pending press
        assertEquals(22, phone.number("screenState"));
        // Digit keys 2, 4, 6, 8 and 5 map to actions 1, 2, 5, 6 and 8. Keys 7 and 9 map to none
        // and leave nothing pending.
        int[] digits = { '2', '4', '6', '8', '5' };
        int[] actions = { 1, 2, 5, 6, 8 };
        for (int i = 0; i < digits.length; i++) {
            phone.screen.keyPressed(digits[i]);
            assertEquals(actions[i], phone.number("pressedAction"));
            phone.screen.keyReleased(digits[i]);
        }
        phone.screen.keyPressed('7');
        assertEquals(Boolean.FALSE, phone.get("keyPending"));
        phone.screen.keyPressed('9');
        assertEquals(Boolean.FALSE, phone.get("keyPending"));

        // While LEFT (action 2) is pending, RIGHT is dropped. Releasing RIGHT clears the pending
        // flag, so DOWN is then taken as action 6.
        phone.screen.keyPressed(LEFT);
        phone.screen.keyPressed(RIGHT);
        assertEquals(2, phone.number("pressedAction"));
        phone.screen.keyReleased(RIGHT);
        assertFalse(((Boolean) phone.get("keyPending")).booleanValue());
        phone.screen.keyPressed(DOWN);
        assertEquals(6, phone.number("pressedAction"));
        assertTrue(((Boolean) phone.get("keyPending")).booleanValue());
        phone.screen.keyReleased(DOWN);
    }
}
