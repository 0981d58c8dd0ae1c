/*
 * Runs a full-screen rhythm game on a 176x220 canvas, where a background thread paces frames to 50
 * ms, handles gameplay keys, repaints synchronously and plays queued sounds, while paint works as
 * a state machine keyed on screenState. States from 101 up are the splash, main menu, options and
 * text screens, drawn by drawScreen with keys consumed by handleInput. States 22, 27 and 107 close
 * a black square over the screen, state 21 reopens it onto nextScreen, states 10 and 13 run
 * prepareStage one step per frame, and state 1 is gameplay with its own subState. prepareStage
 * fills beatTimes with lane/time pairs drawn from stageTable, paint scrolls those notes left and
 * counts those that pass the hit zone as misses, and triggerHit scores a key press against the
 * first note inside the zone. Difficulty and the two sound flags are kept as decimal text in
 * records 1 to 3 of a record store, read in the constructor and written when main-menu row 4 is
 * chosen.
 */
package game.screens;

import com.samsung.util.AudioClip;

import game.GameMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game thread and the UI callbacks (paint, keyPressed, keyReleased, showNotify, hideNotify)
 * all read and write the same fields, such as screenState, keyPending and pressedAction, so the
 * order in which run calls handleGameInput, repaint and the sound steps decides what each frame
 * sees.
 */
public class DancePadScreen extends Canvas implements Runnable {

    /** Offsets for menu rows */
    private static final int[] menuOffsets = { 4, 17, 30, 43, 56 };

    /** Owner of this screen, notified when the game thread ends */
    public GameMidlet game = null;

    /** Recordstore used to save options */
    private RecordStore recordStore = null;

    /** Frame counter since the thread was started */
    private int frameCounter;

    private byte animFrame;

    /** true - application is active */
    private boolean running;

    /** Thread variables */
    private Thread thread;

    /** Current screen state */
    private byte screenState;

    /** Next screen state - used for screen transitions */
    private byte nextScreen;

    /** Random number generator */
    private Random random;

    /** true when the menu screens need to be redrawn */
    private boolean needsDraw;

    /** true when the game was paused because the screen was hidden */
    private boolean pausedFlag;

    /** Main menu variables */
    private byte menuIndex;

    /** Text shown on the text screen and its last page */
    private byte textIndex, maxScroll;

    /** Dancer pose shown on the stage */
    private byte poseIndex;

    /** Action of the last pressed key */
    private int pressedAction;
    private int previousAction;

    /** Time of the last key press */
    private long lastKeyTime;
    /** A key press is waiting to be handled */
    private boolean keyPending;

    /** Frame counter, the hearts animate every second frame */
    private byte beatCounter;

    private String[] cachedStrings;
    private byte[] byteCache;

    /** Sound currently playing, -1 if none */
    private byte playingSound;

    /** Stage graphics currently loaded and preparation step of the level */
    private byte stageId;
    /**
     * Step counter for prepareStage: 0 frees the alert image, 1 generates the level and jumps to
     * 10, 10 waits for the delay before gameplay; reset to 0 whenever a new level must be
     * prepared.
     */
    private int stageStep;

    /**
     * Per level: number of notes, scroll speed, then pairs of (gap before the
     * note in ms, cumulative chance in percent)
     */
    private static final int[][] stageTable = { { 30, 44, 500, 20, 800, 55, 1000, 100 }, { 30, 44, 300, 10, 500, 50, 1000, 100 },
            { 30, 44, 300, 20, 500, 60, 1000, 100 }, { 30, 58, 500, 30, 700, 65, 1000, 100 },
            { 30, 58, 300, 5, 500, 30, 700, 70, 1000, 100 }, { 30, 58, 300, 5, 400, 20, 500, 40, 700, 65, 1000, 100 },
            { 30, 88, 500, 30, 600, 50, 700, 75, 1000, 100 }, { 30, 88, 400, 25, 500, 50, 600, 75, 700, 100 },
            { 30, 88, 400, 40, 500, 60, 600, 90, 700, 100 } };

    /** Notes graphical data */
    private int noteWidth, noteHeight;

    /** Notes of the level: lane and time in ms, two entries per note */
    private int[] beatTimes;
    /**
     * Second column of the level's stageTable row; paint and triggerHit divide 1000 by it to get
     * milliseconds per pixel, so 44 gives 22 ms per pixel and 88 gives 11.
     */
    private int beatSpeed;

    /** Hit animation frame for each heart, -1 if none */
    private int[] heartFrames;

    /** State of each note: 0 pending, 1 missed, 2 hit */
    private int[] noteState;

    /** Timestamp when the state started */
    private long stateStartTime;
    /**
     * Time of the last successful hit; paint returns the dancer to the neutral pose once 2000 ms
     * have passed since it.
     */
    private long lastHitTime;
    /** Timestamp when the splash logo was loaded */
    private long splashStart;
    /**
     * When true, paint redraws the whole stage (background, dancer, hearts); when false it only
     * repaints the note strip from y=167 down, leaving the rest of the previous frame on screen.
     */
    private boolean redrawNeeded;
    /** Hit arrows flying away from the note line */
    private int[] hitArrowX, hitArrowY, hitArrowLane, hitArrowTargetX;
    /**
     * hitsCount counts notes that have been resolved, by a hit or by a miss, so reaching the note
     * count ends the level and it also sets the width of the progress bar.
     */
    private int hitsCount, pendingHits;
    /**
     * Hit zone in x, centred on 88 and set from the difficulty by applyMenuChoice; a pending note
     * left of lowerBoundX is missed in paint and one strictly between the bounds can be hit in
     * triggerHit.
     */
    int lowerBoundX, upperBoundX;
    int innerLowerX, innerUpperX;
    /**
     * Kept within 0..2 by the options screen; stored in record 1 and used to colour the options
     * box and size the hit zone.
     */
    private byte difficulty;
    /**
     * Number of remaining hearts, 0..5; each miss decrements it and starts the hit animation in
     * heartFrames at the new value, so the slot of the lost heart animates.
     */
    private int lives;
    private int initialDelay;
    /**
     * Milliseconds after the level-clear start at which the dancer next changes pose; grows by 500
     * per change and is reset to 0 by prepareStage.
     */
    int nextPulse;
    /**
     * Index into stageTable, 0..8; the stage graphics change every three levels (level / 3 + 1)
     * and the intro shows level / 3 + 1 and level % 3 + 1.
     */
    private int level;

    /**
     * Phase of gameplay while screenState is 1; the constants below give its four values, and
     * paint switches on it after drawing the stage.
     */
    private byte subState;
    static private final byte kLevelIntro = 0;
    static private final byte kPlaying = 1;
    static private final byte kLevelClear = 3;
    static private final byte kGameOver = 2;

    /** Alert message during games */
    private Image messageImage;
    /**
     * Loaded by loadTitle from the first stage's neutral pose and drawn inside the 160x160 window
     * behind the options and text screens.
     */
    private Image stageImage;
    /** Main menu */
    private Image menuImage, menuHighlightImage;
    /**
     * Dancer poses for the current stageId, drawn by paint according to poseIndex: 0 neutral, 1
     * left, 2 right, 3 up, 4 down; prepareStage reloads all five when the stage changes.
     */
    private Image stageLeftImage;
    private Image stageRightImage;
    private Image stageUpImage;
    private Image stageDownImage;
    private Image stageNeutralImage;
    /** Arrows images */
    private Image arrowBlueImage, arrowGreenImage, arrowRedImage, arrowYellowImage;
    /**
     * Up and down images are used by drawArrowButton; left and right images frame the selection
     * boxes on the options screen.
     */
    private Image arrowUpImage;
    private Image arrowDownImage;
    private Image arrowLeftImage;
    private Image arrowRightImage;
    /** Background image */
    private Image backgroundImage;
    /** dynamic GFX */
    private Image heartImage, heartHitImage;
    /** Logos and title */
    private Image titleImage;

    /**
     * Shared by several screens: size in pixels of the black transition square, grey level of the
     * splash box (setScreen sets 255), and current page index on the text screen.
     */
    private int transitionStep;

    /** Binary options */
    boolean introSoundPending;
    /**
     * Read from record 3 and saved back to it; playRequestedSound uses it to gate sound ids above
     * 8.
     */
    private boolean musicEnabled;
    /**
     * Read from record 2, toggled by LEFT or RIGHT on options row 1, and used by
     * playRequestedSound to gate sound ids up to 8.
     */
    private boolean sfxEnabled;

    /** A key was pressed since the level was cleared */
    boolean actionArmed;
    /**
     * requestSound fills soundRequest and soundVolume, and run plays or stops the sound after the
     * frame is painted, then sets the request back to -1, which means nothing is queued.
     */
    private byte soundRequest, stopRequest, soundVolume;

    /**
     * Indexed by sound id; slots 5 to 7 stay null, and an exception while loading leaves every
     * later slot null as well.
     */
    AudioClip[] soundClips;

    /**
     * Loads the options, texts, images and sounds and starts the thread that
     * runs the game.
     */
    public DancePadScreen(GameMidlet mother) {

        game = mother;

        initialDelay = 49;
        // -1 marks the sound requests as empty and no sound as playing, which run and stopSound
        // test before doing anything.
        stopRequest = -1;
        soundRequest = -1;
        playingSound = -1;

        // -1 never equals level / 3 + 1, so the first prepareStage call always loads the stage
        // images.
        stageId = -1;
        textProgress = null;
        comboCount = 0;
        pendingHits = 0;
        gameDurationSec = 10;
        elapsedLoops = 0;

        // Forty slots, but only indices 0..4 are drawn and lives only indexes 0..4; the default
        // zeros would read as running animations, and prepareStage resets every slot to -1 before
        // play.
        heartFrames = new int[5 * 8];

        missWindow = 20;
        hitWindow = 20;
        actionArmed = false;

        // openRecords creates three default records on a new store, so records 1, 2 and 3 exist
        // before they are read here; closeRecords must follow because it nulls recordStore.
        openRecords();
        sfxEnabled = readFlagSetting((byte) 2);
        musicEnabled = readFlagSetting((byte) 3);
        difficulty = readByteSetting((byte) 1);
        closeRecords();

        random = new Random();

        introFrames = 11;
        outroFrames = 13;

        loadTexts();

        level = 0;
        lives = 5;

        hitArrowX = new int[10];
        hitArrowY = new int[10];
        hitArrowTargetX = new int[10];
        hitArrowLane = new int[10];

        // loadImages sets noteWidth and noteHeight, which prepareStage and paint need before any
        // level is prepared.
        loadImages();

        // Queues the menu sound for the first time drawScreen draws the main menu; applyMenuChoice
        // sets it again after every choice.
        introSoundPending = true;

        soundClips = new AudioClip[8];
        // Any exception aborts the remaining assignments, leaving later slots null;
        // playRequestedSound swallows the error that playing a null slot raises.
        try {

            soundClips[0] = new AudioClip(0, "/0.mmf");
            soundClips[1] = new AudioClip(0, "/1.mmf");
            soundClips[2] = new AudioClip(0, "/2.mmf");
            soundClips[3] = new AudioClip(0, "/1.mmf");
            soundClips[4] = new AudioClip(0, "/4.mmf");
            soundClips[5] = null;
            soundClips[6] = null;
            soundClips[7] = null;
        } catch (Exception e) {
            System.out.println("error loading mmf");
        }

        needsDraw = true;
        pausedFlag = false;
        // The game opens on splash state 114; setScreen's transitionStep of 255 makes the splash
        // box behind the logo white.
        setScreen((byte) 114);
        setFullScreenMode(true);
        startThread();

    }

    /**
     * Prepare the level to be played: generates the notes and loads the stage
     * images.
     */
    private void prepareStage() {

        // For example levels 0-2 use stage 1, levels 3-5 stage 2 and levels 6-8 stage 3.
        byte newStageId = (byte) (level / 3 + 1); //every 3 levels, the stage changes

        // One preparation step is executed per call
        switch (stageStep) {
        // The alert image is released and collected before the note arrays and stage images are
        // allocated on the next call, keeping both out of memory at once.
        case 0:

            messageImage = null;
            System.gc();
            stageStep = 1;
            break;

        case 1:

            // Restarts triggerHit's scan at the first note; noteOriginX matches the 88 - noteWidth
            // / 2 that paint uses, so both place a note at the same x.
            scanStart = 0;
            noteOriginX = 88 - noteWidth / 2;
            nextPulse = 0;
            // A y of -1 marks a flying-arrow slot as free; paint skips it and triggerHit may claim
            // it.
            for (int i = 0; i < hitArrowX.length; i++)
                hitArrowY[i] = -1;
            noteState = null;
            beatTimes = null;
            System.gc();

            // Every row of stageTable starts with 30 notes; the speed is the row's second entry.
            int noteCount = stageTable[level][0];
            beatSpeed = stageTable[level][1];
            // Number of gap/chance pairs in the level's row
            int gapCount = (stageTable[level].length - 2) / 2;

            beatTimes = new int[noteCount * 2];

            // The first note falls 3000 ms after play starts, which at 44 pixels per second puts
            // it 136 pixels right of the hit line when the level begins.
            int timeSinceStart = 3000;

            // Generate notes list for the level selected
            for (int i = 0; i < noteCount; i++) {
                // Choose the gap before the note
                int gapRoll = Math.abs(random.nextInt() % 100);
                // Picks the first pair whose cumulative chance exceeds the roll (0..99, as abs of
                // a remainder of 100); for row 0, rolls 0-19 give 500 ms, 20-54 give 800 ms and
                // 55-99 give 1000 ms.
                int gapIndex = 0;
                while (gapIndex < gapCount && gapRoll >= stageTable[level][3 + 2 * gapIndex])
                    gapIndex++;
                // Falls back to the last pair if the roll is not below any chance.
                if (gapIndex == gapCount)
                    gapIndex--;

                // Pick a lane and the time of the note
                int colorNumber = Math.abs(random.nextInt() % 4);
                beatTimes[i * 2 + 0] = colorNumber;
                // The first note keeps 3000 ms and its rolled gap is ignored; each later note adds
                // its gap, so gaps of 500 then 800 give times 3000, 3800.
                if (i != 0)
                    timeSinceStart += stageTable[level][2 + 2 * gapIndex];
                beatTimes[i * 2 + 1] = timeSinceStart;
            }
            // Set empty pending hits
            for (int i = 0; i < heartFrames.length; i++) {
                heartFrames[i] = -1;

            }

            // One state per note, all 0 (pending); paint and triggerHit index it with i / 2, where
            // i is the note's lane entry in beatTimes.
            noteState = new int[beatTimes.length / 2];
            for (int i = 0; i < noteState.length; i++) {
                noteState[i] = 0;

            }

            // Stage images are reloaded only when the stage changes, for example from level 2 to
            // level 3, and the old ones are released first to free memory.
            if (newStageId != stageId) {

                stageUpImage = null;
                stageRightImage = null;
                stageNeutralImage = null;
                stageLeftImage = null;
                stageDownImage = null;

                System.gc();
                stageId = newStageId;

                try {
                    stageDownImage = Image.createImage("/stage" + newStageId + "_down.png");
                    stageLeftImage = Image.createImage("/stage" + newStageId + "_left.png");
                    stageNeutralImage = Image.createImage("/stage" + newStageId + "_neutral.png");
                    stageRightImage = Image.createImage("/stage" + newStageId + "_right.png");
                    stageUpImage = Image.createImage("/stage" + newStageId + "_up.png");

                } catch (Exception e) {
                    System.out.println("load girl extends " + e.toString());
                }
            }

            // Sets up the intro phase and jumps to step 10, where prepareStage waits instead of
            // regenerating the level.
            transitionStep = 0;
            subState = kLevelIntro;

            hitsCount = 0;
            redrawNeeded = true;
            poseIndex = 0;
            stageStep = 10;
            break;

        // stateStartTime was set when the level was chosen or cleared, so the 5-second wait
        // includes the closing transition; it is reset here so the intro's own 5 seconds start
        // from the switch to gameplay.
        case 10:

            if (System.currentTimeMillis() - stateStartTime > 5000) {
                stateStartTime = System.currentTimeMillis();
                transitionStep = 0;
                screenState = 22; //menuPress
                nextScreen = 1;
            }
            break;
        }
    }

    /** Load constant resources for the game */
    private void loadImages() {
        // Load permanent files
        try {

            menuImage = Image.createImage("/menu.png");
            menuHighlightImage = Image.createImage("/menu2.png");
            arrowBlueImage = Image.createImage("/arrow_blue.png");
            arrowGreenImage = Image.createImage("/arrow_green.png");

            arrowRedImage = Image.createImage("/arrow_red.png");
            arrowYellowImage = Image.createImage("/arrow_yellow.png");
            // The arrow images hold four lanes stacked vertically, so one note is a quarter of the
            // height; a lane is shown by shifting the image up by lane * noteHeight inside a
            // one-note clip.
            noteWidth = arrowBlueImage.getWidth();
            noteHeight = arrowBlueImage.getHeight() / 4;
            backgroundImage = Image.createImage("/back.png");
            heartImage = Image.createImage("/heart.png");
            heartHitImage = Image.createImage("/heart2.png");
            arrowUpImage = Image.createImage("/arrowup.png");
            arrowDownImage = Image.createImage("/arrowdown.png");
            arrowLeftImage = Image.createImage("/arrowleft.png");
            arrowRightImage = Image.createImage("/arrowright.png");
        } catch (Exception e) {
            System.out.println("load permanentgfx error " + e.toString());

        }
    }

    /**
     * Paint of all graphical features of the gameplay. Starting and level step are
     * painted here.
     */
    public void paint(Graphics g) {

        // Set the entire screen to be used
        g.setClip(0, 0, 176, 220);

        // ------------------------
        // ----------MENUS---------
        // ------------------------
        try {
            // Menu states are handled first; handleInput is called from paint for them because run
            // only calls handleGameInput below state 20.
            if (screenState >= 101) {
                // State 108 is entered after options are saved and the loop is ending, so nothing
                // is drawn.
                if (screenState == 108) {
                    return;
                }

                handleInput();

                beatCounter = 0;
                animFrame = 0;

                // If the screen is not up to date, do not update anything
                if (!needsDraw) {
                    return;
                }

                // While paused by hideNotify the menu is not drawn here; paint carries on and the
                // final drawScreen call at the end paints it, after the stage layer (nextScreen is
                // 1).
                if (!pausedFlag) {
                    drawScreen(g);
                    // Menu states other than 107 are finished once drawn; 107 continues into the
                    // closing transition below.
                    if (screenState != 107) {
                        return;
                    }

                }
                dirty = true;
            }
        } catch (Exception e) {
        }

        Font bigBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

        // Switch from a screen to another using a square transition effect
        try {
            // Each frame grows black bands from all four edges by 5 pixels; after 25 frames
            // transitionStep passes 120, which covers the 220-pixel height, and the state moves to
            // 21 to reopen.
            switch (screenState) {
            case 22:
            case 27:
            case 107:

                g.setColor(0, 0, 0);

                int maxOuterSquare = 120;

                g.setClip(0, 0, 176, 220);
                g.fillRect(0, 0, 176, transitionStep);
                g.fillRect(0, 220 - transitionStep, 176, transitionStep);
                g.fillRect(0, transitionStep, transitionStep, 220 - 2 * transitionStep);
                g.fillRect(176 - transitionStep, transitionStep, transitionStep, 220 - 2 * transitionStep);

                transitionStep += 5;

                // Once the screen is covered, open the destination screen
                if (transitionStep > maxOuterSquare) {
                    if (screenState >= 12 && screenState <= 10) {
                        if (messageImage != null) {
                            screenState = 21;
                        }
                    } else {
                        screenState = 21;
                    }
                }
                // Nothing else is drawn while the square closes, so the content under it is
                // whatever the earlier frames left.
                return;
            }
        } catch (Exception e) {
        }

        // Open next screen after the transition
        byte currentState = screenState;

        // During the reopening the destination screen is drawn under the shrinking square, so
        // nextScreen decides what to draw.
        if (screenState == 21) {
            currentState = nextScreen;
        }

        switch (currentState) {
        // End screens: 11 after a game over and 12 after the last level, both showing messageImage
        // and returning to the main menu 5 seconds after stateStartTime.
        case 12:
        case 11:

            // Print the end game image if there is one
            if (messageImage != null) {
                g.drawImage(messageImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            // After 5 sec, go back to the main menu
            if (System.currentTimeMillis() - stateStartTime > 5000) {
                transitionStep = 0;
                screenState = 22; //menuPress
                nextScreen = 105;
                return;
            }

            // This is filled while the screen is opening
            if (screenState != 21) {
                // Once fully open, each frame only redraws the image; while opening, control goes
                // on so the square is drawn over it.
                return;
            }
            break;

        // First-level alert, entered from applyMenuChoice; prepareStage runs one step per frame
        // only after the square has fully opened.
        case 10:

            // Print the alert screen
            if (messageImage != null) {
                g.drawImage(messageImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            // Prepare the level once the screen is open
            if (screenState != 21) {
                prepareStage();
                return;
            }
            break;

        // Alert between levels, entered after a level is cleared; it prepares the next level the
        // same way as state 10.
        case 13:

            // Print the alert screen
            if (messageImage != null) {
                g.drawImage(messageImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            // Prepare the level once the screen is open
            if (screenState != 21) {
                prepareStage();
                return;
            }
            break;
        }

        //-------------------------------------
        //-----------STAGE LAYER-------------
        //-------------------------------------
        if (screenState == 1 || nextScreen == 1) {
            // Every two frames
            beatCounter++;

            // Full redraw: the dancer is clipped to the 160x160 stage window at (7,7), then one
            // heart per remaining life, at most five, is stacked on the left.
            if (redrawNeeded) {
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setClip(7, 7, 160, 160);

                switch (poseIndex) {
                case 0:

                    g.drawImage(stageNeutralImage, 88, 7, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 1:

                    g.drawImage(stageLeftImage, 88, 7, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 2:

                    g.drawImage(stageRightImage, 88, 7, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 3:

                    g.drawImage(stageUpImage, 88, 7, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 4:

                    g.drawImage(stageDownImage, 88, 7, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                g.setClip(0, 0, 176, 220);
                for (int i = 0; i < lives && i < 5; i++) {
                    g.drawImage(heartImage, 10, 10 + (heartImage.getHeight() + 2) * i, Graphics.TOP | Graphics.LEFT);
                }
                redrawNeeded = false;
                // Hit animations keep redrawNeeded true, so the stage is redrawn in full until
                // every animation has finished.
                for (int i = 0; i < heartFrames.length; i++) {
                    if (heartFrames[i] >= 0) {
                        if (i < 5) {
                            g.setClip(5, 10 + i * (heartImage.getHeight() + 2) - 5, 20, 20);

                            // heartHitImage is a strip of 20-pixel frames; shifting it left by 20
                            // * frame inside a 20x20 clip shows that frame.
                            g.drawImage(heartHitImage, 5 - (20 * heartFrames[i]), 10 + i * (heartImage.getHeight() + 2) - 5, Graphics.TOP
                                    | Graphics.LEFT);
                        }
                        // beatCounter reaches 2 every second frame, so each of the five animation
                        // frames lasts two frames before the slot returns to -1.
                        if (beatCounter >= 2) {
                            heartFrames[i]++;
                            if (heartFrames[i] == 5)
                                heartFrames[i] = -1;
                        }
                        redrawNeeded = true;
                    }
                }
            } else if (subState != kGameOver) {
                // Only the note strip below y=167 is cleared between full redraws; during game
                // over it is left as it is.
                g.setClip(0, 167, 176, 220);
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, 176, 220);
            g.setColor(0, 0, 0);
            g.fillRect(134, 10, 30, 10);
            g.setColor(0, 255, 0);
            // For example 15 of 30 notes resolved gives a 15-pixel bar; noteState must already
            // exist, which prepareStage guarantees before state 1.
            g.fillRect(134, 10, (30 * hitsCount) / (noteState.length), 10);
            g.setColor(255, 255, 255);
            g.drawRect(134, 10, 30, 10);

            // The dancer holds a hit pose for 2 seconds after the last hit; during level clear the
            // poses are driven by nextPulse instead.
            if (poseIndex != 0 && subState != kLevelClear) {
                if (System.currentTimeMillis() - lastHitTime > 2000) {
                    poseIndex = 0;
                    redrawNeeded = true;
                }

            }
            // Hit notes fly away as green arrows
            for (int i = 0; i < hitArrowX.length; i++) {
                // Each flying arrow moves 3 pixels left per frame, rising while it is within one
                // note width left of its target and then falling faster, and frees its slot once
                // it drops below y=220.
                if (hitArrowY[i] != -1) {
                    g.setClip(hitArrowX[i], hitArrowY[i], noteWidth, noteHeight);
                    // The y offset by hitArrowLane * noteHeight selects that lane's quarter of the
                    // green arrow image inside the one-note clip.
                    g.drawImage(arrowGreenImage, hitArrowX[i], hitArrowY[i] - (hitArrowLane[i] * (noteHeight)),
                            Graphics.TOP | Graphics.LEFT);

                    if (hitArrowX[i] > hitArrowTargetX[i] - 1 * noteWidth / 2) {
                        hitArrowX[i] -= 3;
                        hitArrowY[i] -= 5;
                    } else if (hitArrowX[i] > hitArrowTargetX[i] - 1 * (noteWidth)) {
                        hitArrowX[i] -= 3;
                        hitArrowY[i] -= 4;
                    } else if (hitArrowX[i] > hitArrowTargetX[i] - 3 * noteWidth / 2) {
                        hitArrowX[i] -= 3;
                        hitArrowY[i] += 3;
                    } else if (hitArrowX[i] > hitArrowTargetX[i] - 2 * (noteWidth)) {
                        hitArrowX[i] -= 3;
                        hitArrowY[i] += 5;
                    } else {
                        hitArrowX[i] -= 3;
                        hitArrowY[i] += 5;
                    }

                    if (hitArrowY[i] > 220)
                        hitArrowY[i] = -1;
                }
            }

            switch (subState) {
            case kLevelIntro:

                // The intro text blinks, shown for 5 frames out of every 10.
                if (frameCounter % 10 < 5) {
                    drawOutlinedText(g, bigBoldFont, texts[16] + " " + ((level / 3) + 1), 88, 73, Graphics.TOP
                            | Graphics.HCENTER);
                    drawOutlinedText(g, bigBoldFont, texts[17] + " " + (1 + (level % 3)), 88, 73 + (2 * lineHeight), Graphics.TOP
                            | Graphics.HCENTER);
                }
                redrawNeeded = true;
                if (System.currentTimeMillis() - stateStartTime > 5000) {
                    // After the 5-second intro the stage's sound starts (ids 1 to 3, so gated by
                    // sfxEnabled) and stateStartTime is reset, since note times count from this
                    // moment.
                    requestSound(stageId, (byte) 10);

                    redrawNeeded = true;
                    subState = kPlaying;
                    stateStartTime = System.currentTimeMillis();
                }
                break;

            case kPlaying:

                // With no lives left, the game-over image is loaded only after the last heart
                // animation has finished.
                if (lives == 0) {
                    boolean pending = false;

                    for (int i = 0; i < heartFrames.length; i++) {
                        if (heartFrames[i] >= 0)
                            pending = true;
                    }
                    if (!pending) {

                        try {
                            messageImage = null;
                            System.gc();
                            messageImage = Image.createImage("/worst.png");

                        } catch (Exception e) {
                            System.out.println("load worst error");
                        }
                        subState = kGameOver;
                        redrawNeeded = false;
                    }
                }

                // Holds the x of the last note processed this frame; if no note is processed it
                // stays 100, which lets the clear check below pass.
                int noteX = 100;
                if (subState != kGameOver) {
                    // Notes already hit are neither moved nor drawn; pending and missed notes are
                    // placed by their remaining time.
                    long timeSinceStateStart = System.currentTimeMillis() - stateStartTime;
                    for (int i = 0; i < beatTimes.length; i += 2) {
                        if (noteState[i / 2] != 2) {
                            int relativeNoteTiming = (int) (beatTimes[i + 1] - (timeSinceStateStart));
                            // Remaining milliseconds become pixels right of the hit line: at speed
                            // 44 (22 ms per pixel), a note 440 ms away sits 20 pixels right of 88
                            // - noteWidth / 2.
                            noteX = 88 - (noteWidth / 2) + relativeNoteTiming / (1000 / beatSpeed);

                            // A note that passed the hit zone is missed and costs a life
                            if (noteState[i / 2] == 0 && noteX < lowerBoundX) {
                                // A missed note counts as resolved, costs a life and starts the
                                // animation in the slot of the heart just lost.
                                hitsCount++;
                                noteState[i / 2] = 1;
                                lives--;
                                heartFrames[lives] = 0;
                                redrawNeeded = true;
                                // At zero lives every remaining pending note is marked missed
                                // without adding to hitsCount, so no further life is lost and the
                                // level cannot be cleared; sound 4 is queued.
                                if (lives == 0) {
                                    for (int filler = 0; filler < noteState.length; filler++) {
                                        if (noteState[filler] == 0) {
                                            noteState[filler] = 1;
                                        }
                                    }
                                    requestSound((byte) 4, (byte) 1);

                                }
                                // hitType records whether the last resolved note was a miss (1) or
                                // a hit (2) for the clear check below.
                                hitType = 1;
                            }
                            // Draw an arrow if still on screen

                            if (noteX > -noteHeight && noteX < 176) {
                                // The arrow is drawn centred on noteX, so its clip starts half a
                                // note to the left and is kept between x=5 and x=169.
                                int clipX = noteX - (noteWidth / 2);
                                int clipW = noteWidth;
                                if (clipX < 5)
                                    clipX = 5;
                                if (clipX + clipW > 169) {
                                    clipW = 169 - clipX;
                                }
                                g.setClip(clipX, 197 - noteHeight / 2, clipW, noteHeight);

                                // Pending notes are drawn blue and missed notes red, each with its
                                // lane's quarter of the image.
                                switch (noteState[i / 2]) {
                                case 0:
                                    g.drawImage(arrowBlueImage, noteX, 197 - noteHeight / 2 - beatTimes[i] * noteHeight,
                                            Graphics.TOP | Graphics.HCENTER);
                                    break;
                                case 1:
                                    g.drawImage(arrowRedImage, noteX, 197 - noteHeight / 2 - beatTimes[i] * noteHeight,
                                            Graphics.TOP | Graphics.HCENTER);
                                    break;
                                }
                            }
                        }
                    }
                }
                // The level clears when every note has been hit or missed. hitType and
                // noteX (the last computed note position) are also checked, so a level that
                // ends on a miss needs one more frame.
                if (hitsCount == beatTimes.length / 2 && (hitType != 1 || noteX <= 0)) {
                    redrawNeeded = true;
                    subState = kLevelClear;
                    actionArmed = false;
                    stateStartTime = System.currentTimeMillis();
                }

                // True only in the frame where game over begins, so the 3-second count in
                // kGameOver starts now.
                if (lives == 0 && subState == kGameOver) {
                    stateStartTime = System.currentTimeMillis();
                }
                break;

            case kGameOver:

                drawOutlinedText(g, bigBoldFont, texts[28], 88, 73, Graphics.TOP | Graphics.HCENTER);

                // After 3 seconds a new game's level and lives are set and the square closes onto
                // end screen 11, which shows the image loaded on game over.
                if (System.currentTimeMillis() - stateStartTime > 3000) {
                    transitionStep = 0;
                    level = 0;
                    lives = 5;
                    screenState = 22; //menuPress
                    nextScreen = 11;
                    stateStartTime = System.currentTimeMillis();
                }
                break;

            case kLevelClear:

                drawOutlinedText(g, bigBoldFont, texts[27], 88, 73, Graphics.TOP | Graphics.HCENTER);

                // Go to the next level once a key is pressed
                if (System.currentTimeMillis() - stateStartTime > 1000 && actionArmed) {

                    // actionArmed is set by any key press; the else branch below clears it on
                    // every frame before the first second has passed, so only a key pressed after
                    // that second moves on.
                    actionArmed = false;
                    level++;

                    try {
                        messageImage = null;
                        System.gc();
                        // Past the ninth level the final image is shown and the level wraps to 0;
                        // otherwise the next-level alert is shown and state 13 prepares the next
                        // level from step 0.
                        if (level >= stageTable.length) {
                            messageImage = Image.createImage("/best.png");
                        } else {
                            messageImage = Image.createImage("/next.png");
                        }
                    } catch (Exception e) {
                    }

                    stageStep = 0;
                    transitionStep = 0;
                    screenState = 22; //menuPress;

                    if (level >= stageTable.length) {
                        nextScreen = 12;
                        level = 0;
                    } else {
                        nextScreen = 13;
                    }

                    stateStartTime = System.currentTimeMillis();
                    try {
                        stopSound();
                    } catch (Exception e) {
                    }
                } else {
                    actionArmed = false;
                }
                // Every 500 ms during level clear the dancer takes a random pose 0..4, measured
                // from the clear's stateStartTime.
                if (System.currentTimeMillis() - stateStartTime > nextPulse) {
                    nextPulse += 500;
                    byte previousPose = poseIndex;
                    poseIndex = (byte) Math.abs(random.nextInt() % 5);
                    // A repeated pose is replaced by pose 3.
                    if (previousPose == poseIndex) {
                        poseIndex = 3;
                    }
                    redrawNeeded = true;
                }
                break;
            }
        }

        try {
            g.setClip(0, 0, 176, 220);
            switch (screenState) {
            // Reopening: the square shrinks by 5 pixels per frame from the size the closing left
            // it at, with the main menu's title image drawn under it when that is the target.
            case 21:
                redrawNeeded = true;

                // redrawNeeded is set above so a gameplay target is drawn in full each frame while
                // it is uncovered.
                switch (nextScreen) {

                case 105:
                    g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                g.setColor(0, 0, 0);

                int maxOuterSquare = 120;

                g.setClip(0, 0, 176, 220);
                g.fillRect(0, 0, 176, transitionStep);
                g.fillRect(0, 220 - transitionStep, 176, transitionStep);
                g.fillRect(0, transitionStep, transitionStep, 220 - 2 * transitionStep);
                g.fillRect(176 - transitionStep, transitionStep, transitionStep, 220 - 2 * transitionStep);

                transitionStep -= 5;

                // Once the square is gone, the next screen is shown
                if (transitionStep <= -10) {
                    // From 125 down to -10 takes 27 frames; then the destination becomes the
                    // active state.
                    transitionStep = 16;
                    screenState = nextScreen;
                }
                dirty = true;
                break;
            }
        } catch (Exception e) {
        }

        // Keeps beatCounter in 0..1 so heart animations step every second frame.
        if (beatCounter >= 2) {
            beatCounter = 0;
        }

        try {
            // Menu screens are drawn again after the transition and stage layers, and needsDraw is
            // cleared until the next key or state change asks for a redraw.
            if (screenState >= 101) {
                g.setClip(0, 0, 176, 220);
                drawScreen(g);

                needsDraw = false;
            }
        } catch (Exception e) {
        }

        // During gameplay a down-arrow image is drawn at the bottom-right corner on top of
        // everything else.
        if (screenState == 1) {
            drawArrowButton(g, 170, 213, true);
        }
    }

    /**
     * Called from run only for states below 20; a key is consumed only while playing, so a key
     * pressed during the intro or level clear stays pending until keyReleased clears it.
     */
    private void handleGameInput() {
        switch (screenState) {
        default:

            if (keyPending) {
                if (screenState == 1) {
                    if (subState == kPlaying) {
                        int keyCenterX = 300;
                        int keyCenterY = 100;

                        // Handle gameplay keys
                        switch (pressedAction) {

                        // Each direction passes its lane and the dancer pose to show on a hit:
                        // LEFT lane 2 pose 1, RIGHT lane 0 pose 2, UP lane 3 pose 3, DOWN lane 1
                        // pose 4.
                        case Canvas.LEFT:

                            triggerHit(2, 1, keyCenterY, keyCenterX);
                            break;

                        case Canvas.RIGHT:

                            triggerHit(0, 2, keyCenterY, keyCenterX);
                            break;

                        case Canvas.UP:

                            triggerHit(3, 3, keyCenterY, keyCenterX);
                            break;

                        case Canvas.DOWN:

                            triggerHit(1, 4, keyCenterY, keyCenterX);
                            break;
                        }

                        keyPending = false;
                    }
                }
            }
            break;
        }
    }

    int hitType;
    private int noteOriginX;
    private int scanStart;

    /**
     * Judges one key press against the pending notes, starting at scanStart, using the same
     * position formula as paint. Notes left of lowerBoundX are skipped because paint counts them
     * as misses; the scan stops at the first pending note at or beyond upperBoundX, since later
     * notes have later times and lie further right. The first note strictly inside the zone
     * decides the press: same lane is a hit, another lane ends the scan with no penalty. For
     * example at difficulty 1 the zone is 78..98, so a lane-2 note at x=90 is hit by LEFT.
     */
    public void triggerHit(int col, int pose, int keyCenterY, int keyCenterX) {

        long timeSinceStateStart = System.currentTimeMillis() - stateStartTime;

        // Starts where the last judged note was found, so notes before it are not rescanned.
        for (int i = scanStart; i < beatTimes.length; i += 2) {

            if (noteState[i / 2] == 0) {
                int relativeNoteTiming = (int) (beatTimes[i + 1] - (timeSinceStateStart));
                // Integer division truncates toward zero, so a note less than one pixel-step from
                // the line gets the line's x.
                int noteX = noteOriginX + (relativeNoteTiming) / (1000 / beatSpeed);

                // notes before the hit zone are skipped
                if (noteX >= lowerBoundX) {
                    // the note is still too far away
                    if (noteX >= upperBoundX) {
                        // The nearest pending note has not reached the zone yet, so the press is
                        // ignored.
                        break;
                    }

                    // Only the first note inside the zone is considered; the break below ends the
                    // scan whether or not the lane matched.
                    if (noteX > lowerBoundX) {
                        // if the note has the same color
                        if (beatTimes[i + 0] == col) {

                            // A hit resolves the note, sets the dancer pose, restarts the 2-second
                            // pose timer and forces a full stage redraw.
                            hitsCount++;
                            scanStart = i;
                            poseIndex = (byte) pose;
                            lastHitTime = System.currentTimeMillis();
                            redrawNeeded = true;

                            noteState[i / 2] = 2;

                            hitType = 2;

                            // The hit note is launched as a green arrow from the first free slot,
                            // starting half a note left of its x; with all ten slots in use none
                            // is launched.
                            for (int j = 0; j < hitArrowX.length; j++)
                                if (hitArrowY[j] == -1) {
                                    hitArrowX[j] = noteX - (noteWidth / 2);
                                    hitArrowTargetX[j] = noteX;
                                    hitArrowY[j] = 197 - noteHeight / 2;
                                    hitArrowLane[j] = col;
                                    break;
                                }
                        }
                        break;
                    }

                    // the note is exactly at the edge of the hit zone: counted as missed
                    hitsCount++;
                    // A pending note at exactly lowerBoundX is resolved as a miss by the press,
                    // without losing a life, and the scan continues to the following notes.
                    noteState[i / 2] = 1;
                    hitType = 1;
                    scanStart = i;
                }
            }
        }
    }

    /**
     * Draws a 1-pixel black outline by painting the string at four offsets, then the white string
     * on top.
     */
    public static void drawOutlinedText(Graphics g, Font font, String text, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(0, 0, 0);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(255, 255, 255);
        g.drawString(text, x, y, anchor);
    }

    private boolean dirty;

    /**
     * Same outline as drawOutlinedText, with the centre string in the given 0xRRGGBB colour.
     */
    public static void drawColoredText(Graphics g, Font font, String text, int col, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(0, 0, 0);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(col);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Called when the game loop ends; also drops the flying-arrow arrays, so paint cannot draw
     * gameplay after it.
     */
    private void releaseImages() {

        titleImage = null;
        stageImage = null;

        arrowYellowImage = null;
        arrowRedImage = null;
        arrowGreenImage = null;
        arrowBlueImage = null;
        backgroundImage = null;
        heartImage = null;
        heartHitImage = null;
        arrowRightImage = null;
        arrowLeftImage = null;
        arrowDownImage = null;
        arrowUpImage = null;
        hitArrowY = null;
        hitArrowX = null;
        hitArrowLane = null;
        hitArrowTargetX = null;
        System.gc();
    }

    /**
     * Depending of the screen state, each command key has a different output.
     */
    public void keyPressed(int keyCode) {
        // Arms the level-clear advance for every key, even one ignored below.
        actionArmed = true;
        int realGameCode = getGameAction(keyCode);

        // Only one action can be pending: further presses are dropped until an input handler
        // consumes it or the key is released.
        if (keyPending) {
            return;
        }

        previousAction = pressedAction;

        pressedAction = 0;
        lastKeyTime = System.currentTimeMillis();

        // Key -7 during gameplay opens the main menu, remembering gameplay as nextScreen, without
        // marking a key as pending.
        if (keyCode == -7 && screenState == 1) {
            nextScreen = screenState;
            pausedFlag = false;
            setScreen((byte) 105);
            return;
        }

        // Any key not mapped below keeps its raw key code as the pending action.
        keyPending = true;
        pressedAction = keyCode;

        switch (keyCode) {
        case -7:
            pressedAction = -7;
            keyPending = true;
            break;
        case -6:
            pressedAction = -6;
            keyPending = true;
            break;

        case Canvas.KEY_NUM4:
            pressedAction = Canvas.LEFT;
            keyPending = true;
            break;
        case Canvas.KEY_NUM8:
            pressedAction = Canvas.DOWN;
            keyPending = true;
            break;
        // Keys 7 and 9 are ignored: nothing is left pending.
        case Canvas.KEY_NUM7:
        case Canvas.KEY_NUM9:
            keyPending = false;
            break;
        case Canvas.KEY_NUM5:
            pressedAction = Canvas.FIRE;
            keyPending = true;
            break;
        case Canvas.KEY_NUM6:
            pressedAction = Canvas.RIGHT;
            keyPending = true;
            break;
        // Keys 1 and 0 keep their own codes, which none of the shown handlers match.
        case Canvas.KEY_NUM1:
            pressedAction = Canvas.KEY_NUM1;
            keyPending = true;
            break;
        case Canvas.KEY_NUM2:
            pressedAction = Canvas.UP;
            keyPending = true;
            break;
        case Canvas.KEY_NUM0:
            pressedAction = Canvas.KEY_NUM0;
            keyPending = true;
            break;
        // Other keys go through the platform's game-action mapping, with GAME_A acting as UP.
        default:
            switch (realGameCode) {
            case Canvas.UP:
                pressedAction = Canvas.UP;
                keyPending = true;
                break;
            case Canvas.GAME_A:
                pressedAction = Canvas.UP;
                keyPending = true;
                break;
            case Canvas.DOWN:
                pressedAction = Canvas.DOWN;
                keyPending = true;
                break;
            case Canvas.LEFT:
                pressedAction = Canvas.LEFT;
                keyPending = true;
                break;
            case Canvas.RIGHT:
                pressedAction = Canvas.RIGHT;
                keyPending = true;
                break;
            case Canvas.FIRE:
                pressedAction = Canvas.FIRE;
                keyPending = true;
                break;
            }
            return;
        }
    }

    /**
     * Releasing any key clears the pending flag, which unblocks keyPressed when the held key was
     * not consumed.
     */
    public void keyReleased(int keyCode) {
        keyPending = false;
        if (screenState != 1) {
            return;
        }

        switch (pressedAction) {
        default:

            return;
        }
    }

    /**
     * Only records the request; run plays it after the frame is painted, and a second request in
     * the same frame replaces the first.
     */
    public void requestSound(byte id, byte volume) {
        soundRequest = id;
        soundVolume = volume;
    }

    /**
     * Runs on the game thread from run. Ids up to 8 need sfxEnabled and higher ids need
     * musicEnabled; otherwise any playing sound is stopped, soundVolume and 2 are passed to
     * AudioClip.play, and playingSound records the id even if playing threw.
     */
    public void playRequestedSound() {
        byte id = soundRequest;
        byte volume = soundVolume;
        if (soundClips == null) {
            return;
        }

        if (id <= 8) {
            if (!sfxEnabled) {
                return;
            }
        } else {
            if (!musicEnabled) {
                return;
            }
        }

        stopSound();

        try {

            soundClips[id].play(volume, 2);

        } catch (Exception e) {
        }

        playingSound = id;
    }

    /**
     * Stops the clip recorded in playingSound, ignoring any error from it, and marks that nothing
     * is playing, so repeated calls do nothing.
     */
    public void stopSound() {
        // Do not attempt to stop sound if none has been created.
        if (playingSound == -1) {
            return;
        }

        if (soundClips == null) {
            return;
        }

        try {
            soundClips[playingSound].stop();
        } catch (Exception er) {
        }
        playingSound = -1;
    }

    /**
     * Height of one text line, read from the text resource or, when that gives 0, taken from the
     * small bold system font; drawWrappedText and the options screen add 5 to it.
     */
    public byte lineHeight;
    private String[] texts;

    /**
     * Reads the text resource: the first line is skipped, the second gives the number of texts,
     * the third the line height, and each following line is one text indexed from 0.
     */
    public void loadTexts() {
        try {
            // Any failure, such as a missing resource or a non-numeric header, is printed and
            // leaves texts as far as it was filled.
            InputStream stream = getClass().getResourceAsStream("/tx");
            readLine(stream); // skip the first line
            int textNumber = Integer.parseInt(readLine(stream));
            lineHeight = Byte.parseByte(readLine(stream));
            if (lineHeight == 0)
                lineHeight = (byte) Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();
            texts = new String[textNumber];

            for (int i = 0; i < textNumber; i++) {
                texts[i] = readLine(stream);
            }

            stream.close();
        } catch (Exception e) {
            System.out.println("load texts error " + e.toString());
        }
    }

    /**
     * Read the next available line of text of the InputStream
     * 
     * @param istream
     *            InputStream reference
     * @return the line, "" for an empty line, null at the end of the stream
     */
    public String readLine(InputStream istream) throws IOException {
        // Returns null when the stream is already at its end, "" for an empty line, and "x" if
        // reading throws.
        String result = null;

        try {

            // Create a new object to append individual bytes to the output stream
            ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
            int nextByte;

            // Read bytes until the end of the stream or a line feed
            while (((nextByte = istream.read()) != -1 && nextByte != 10)) {
                // carriage returns are skipped
                if (nextByte != 13)
                    tempStream.write(nextByte);
            }
            tempStream.close();

            // For example "ab\r\n" gives the bytes of "ab"; an empty line followed by a line feed
            // gives "", and nothing before the end gives null.
            byte[] bytes = tempStream.toByteArray();

            // If the buffer contains at least one character, return its string
            if (bytes.length > 0) {
                //convert the byte array to String with encoding
                result = decodeUtf(bytes);
            } else if (nextByte != -1)
                result = "";
        } catch (Exception e) {
            return "x";
        }

        return result;
    }

    /*
     * decode UTF-8 from a byte array
     */
    public static String decodeUtf(byte data[]) {

        // Prepends a two-byte big-endian length so DataInputStream.readUTF can decode the bytes as
        // modified UTF-8; for 5 bytes the header is 0x00 0x05, and the length must fit in 16 bits.
        if (data == null)
            return null;

        try {
            int len = data.length;
            //create a byte array with 2 extra length
            byte ndata[] = new byte[len + 2];

            // the first two bytes hold the length, as readUTF expects
            ndata[0] = (byte) (len >>> 8);
            ndata[1] = (byte) len;

            System.arraycopy(data, 0, ndata, 2, len);

            ByteArrayInputStream bis = new ByteArrayInputStream(ndata);
            // A malformed byte sequence makes readUTF throw, and the method then returns null.
            DataInputStream dis = new DataInputStream(bis);

            // return decoded data as a string
            return dis.readUTF();

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Coming back into view clears the pause flag and forces the menu to be redrawn.
     */
    protected void showNotify() {
        pausedFlag = false;
        needsDraw = true;
    }

    protected void hideNotify() {
        // Hiding the screen during gameplay opens the pause menu with pausedFlag set, so the title
        // image is not reloaded while hidden. showNotify clears it.
        if (screenState == 1) {
            // nextScreen keeps gameplay so the stage keeps being drawn behind the menu while
            // paused.
            nextScreen = screenState;
            pausedFlag = true;
            setScreen((byte) 105);
        }

    }

    // THREAD
    /**
     * Launch the gameplay thread
     */
    public void startThread() {

        // The thread runs run until running is cleared, then releases resources and exits the
        // application.
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Game loop, each frame takes at least 50 ms.
     */
    public void run() {
        int frameTime;
        running = true;
        int frameMillis = 50; // minimum duration of a frame in milliseconds
        frameCounter = 0;
        int currentTime;

        while (running) {
            // Only the difference of two readings is used, so truncating to int still gives the
            // frame duration.
            currentTime = (int) System.currentTimeMillis();
            try {
                // Gameplay keys are handled on this thread before the repaint, so a hit is shown
                // in the same frame.
                if (screenState < 20) {
                    handleGameInput();
                }

            } catch (Exception e) {
            }
            try {
                // serviceRepaints blocks until paint has finished, keeping paint and the sound
                // handling below in order.
                repaint();
                serviceRepaints();

            } catch (Exception e) {

            }

            // Sounds requested by paint in this frame are played or stopped here, after painting.
            if (soundRequest != -1) {
                playRequestedSound();
                soundRequest = -1;
            }
            if (stopRequest != -1) {
                stopSound();
                stopRequest = -1;
            }

            // calculate the time it took to paint a frame
            frameTime = (int) System.currentTimeMillis();
            // For example a 30 ms frame sleeps 20 ms; a 70 ms frame does not sleep.
            frameTime = frameTime - currentTime;

            frameCounter++;

            // wait for the rest of the frame time
            if (frameTime < frameMillis && running) {
                try {
                    Thread.sleep(frameMillis - frameTime);
                } catch (Exception e) {
                }
            }

        }
        System.out.println("end");
        // Runs once the loop ends after main-menu row 4 cleared running, releasing images and
        // caches before the application exits.
        thread = null;
        releaseImages();
        clearCaches();
        System.gc();
        game.exit();
    }

    private int gameDurationSec;

    private int comboCount;

    private int elapsedLoops;

    private short missWindow, hitWindow;

    private byte introFrames;
    private byte outroFrames;

    /** Do frame-by-frame user input verification */
    public void handleInput() {

        // Consumes the pending key once, then acts according to the current menu screen.
        if (keyPending) {
            keyPending = false;
            switch (screenState) {

            //-------------------------------------
            //-----------MAIN MENU-------------
            //-------------------------------------
            case 105:

                needsDraw = true;

                // Soft keys -7 and -6 and FIRE select the highlighted row; UP and DOWN wrap
                // through rows 0..4.
                switch (pressedAction) {

                case -7:
                case -6:
                case Canvas.FIRE:
                    needsDraw = true;
                    applyMenuChoice();
                    break;

                case Canvas.UP:

                    if (menuIndex == 0) {
                        menuIndex = 4;
                    } else {
                        menuIndex--;
                    }
                    needsDraw = true;
                    break;
                case Canvas.DOWN:

                    if (menuIndex == 4) {
                        menuIndex = 0;
                    } else {
                        menuIndex++;
                    }
                    needsDraw = true;
                    break;
                }
                break;

            //////----------BACK TO MAIN MENU----------
            case 109:

                System.gc();
                needsDraw = true;
                screenState = 105;
                break;

            //////---------- OPTIONS ----------
            case 110:

                needsDraw = true;
                // The options screen has two rows, difficulty (0) and sound (1); UP and DOWN both
                // switch to the other row.
                switch (pressedAction) {

                // Leaves to the screen stored in nextScreen; options are only written to the
                // record store by main-menu row 4.
                case -7:
                case -6:
                    menuIndex = 0;
                    needsDraw = true;
                    screenState = nextScreen;
                    break;
                case Canvas.UP:

                    if (menuIndex == 0) {
                        menuIndex = 1;
                    } else {
                        menuIndex = 0;
                    }
                    needsDraw = true;
                    break;
                case Canvas.LEFT:

                    // Difficulty stops at 0 and 2; on row 1 both LEFT and RIGHT toggle sfxEnabled.
                    if (menuIndex == 0) {
                        if (difficulty != 0)
                            difficulty--;
                    } else {
                        sfxEnabled = !sfxEnabled;
                    }

                    needsDraw = true;
                    break;
                case Canvas.RIGHT:

                    if (menuIndex == 0) {
                        if (difficulty != 2)
                            difficulty++;
                    } else {
                        sfxEnabled = !sfxEnabled;
                    }
                    needsDraw = true;
                    break;
                case Canvas.DOWN:

                    if (menuIndex == 1) {
                        menuIndex = 0;
                    } else {
                        menuIndex = 1;
                    }
                    needsDraw = true;
                    break;
                }
                break;

            //----------TEXT SCREEN----------
            case 117:

                // transitionStep is the page index; drawWrappedText sets maxScroll to the next
                // page index, or 0 on the last page, which stops DOWN.
                switch (pressedAction) {

                // Exit text screen
                case -7:

                    // Dropping textProgress discards the page offsets so the next text starts
                    // afresh.
                    textProgress = null;
                    System.gc();
                    screenState = nextScreen;
                    break;

                // Previous page
                case Canvas.UP:

                    if (transitionStep > 0) {
                        transitionStep--;
                    }
                    break;

                // Next page
                case Canvas.DOWN:

                    if (transitionStep < maxScroll) {
                        transitionStep++;
                    }
                    break;
                }
                // Any key on the text screen causes a redraw.
                needsDraw = true;
                break;

            }
        }
        // Update the screen if needed
        if (screenState == 107)
            needsDraw = true;
    }

    /** Start offset of each page of the text screen, negative when drawn in grey */
    private int[] textProgress;

    /**
     * Draw the splash, main menu, options and text screens.
     */
    public void drawScreen(Graphics g) {

        // The font is set before the needsDraw check, so callers see it selected even when nothing
        // is drawn.
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(font);
        if (!needsDraw) {
            return;
        }

        int screenWidth = 176;
        int screenHeight = 220;

        g.setClip(0, 0, screenWidth, screenHeight);

        // Background and logo loading
        switch (screenState) {
        case 105:
            // The title image is not reloaded while the screen is hidden.
            if (titleImage == null && !pausedFlag) {
                loadTitle();
            }
            if (titleImage != null) {
                g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            break;

        case 107:
            if (titleImage != null) {
                g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            break;

        case 113:
            // A failed splash image falls back to state 114.
            if (titleImage == null) {
                try {
                    titleImage = Image.createImage("/inphiny.png");
                    splashStart = System.currentTimeMillis();
                } catch (Exception ex) {

                    screenState = 114;
                }
            }
            break;

        // The first splash loads its logo once and stamps splashStart for the one-second display.
        case 114:

            screenState = 114;

            if (titleImage == null) {
                try {
                    titleImage = Image.createImage("/logo.png");
                    splashStart = System.currentTimeMillis();
                } catch (Exception ex) {

                    screenState = 105;
                }
            }

            // If the logo failed to load, the state is already 105 and the title is loaded in its
            // place.
            if (titleImage == null && !pausedFlag) {
                loadTitle();
            }
            if (titleImage != null) {
                g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            break;
        }
        switch (screenState) {

        // Splash logos, each shown for one second
        case 113:
            // State 113 falls through into 114: 113 keeps a black background, 114 sets white.
            g.setColor(0, 0, 0);
        case 114:

            if (screenState == 114) {
                g.setColor(255, 255, 255);
            }
            g.fillRect(0, 0, screenWidth, screenHeight);

            // transitionStep is the grey level of the box behind the logo; setScreen sets it to
            // 255.
            g.setColor(transitionStep, transitionStep, transitionStep);
            g.fillRect(48, 104, 80, 13);

            g.drawImage(titleImage, screenWidth / 2, 110, Graphics.VCENTER | Graphics.HCENTER);

            // After one second the logo is released and 113 moves to 114, 114 to the main menu.
            if (System.currentTimeMillis() - splashStart > 1000) {
                titleImage = null;
                System.gc();
                if (screenState == 113) {
                    screenState = 114;
                } else {
                    screenState = 105;
                }
            }
            return;

        case 105:
        case 107:
            // The menu image is right-aligned at y=44; the highlight image is drawn over it
            // clipped to the selected 12-pixel row, so for menuIndex 2 the clip starts at y=74.
            g.drawImage(menuImage, screenWidth - menuImage.getWidth(), 44, Graphics.TOP | Graphics.LEFT);
            g.setClip(screenWidth - menuImage.getWidth(), 44 + menuOffsets[menuIndex], screenWidth, 12);
            g.drawImage(menuHighlightImage, screenWidth - menuImage.getWidth(), 44, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
            break;

        case 110:

            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            g.setClip(7, 7, 160, 160);

            g.drawImage(stageImage, 88, 7, Graphics.TOP | Graphics.HCENTER);
            g.setClip(0, 0, screenWidth, screenHeight);
            // The box width is the widest of texts 23, 21 and 22, plus 10 pixels of margin.
            int menuWidth = font.stringWidth(texts[23]);
            int diffWidth = font.stringWidth(texts[21]);
            if (diffWidth > menuWidth) {
                menuWidth = diffWidth;
            }
            diffWidth = font.stringWidth(texts[22]);
            if (diffWidth > menuWidth) {
                menuWidth = diffWidth;
            }
            diffWidth = font.stringWidth(texts[22]);
            if (diffWidth > menuWidth) {
                menuWidth = diffWidth;
            }
            diffWidth = font.stringWidth(texts[22]);
            if (diffWidth > menuWidth) {
                menuWidth = diffWidth;
            }
            diffWidth = font.stringWidth(texts[22]);
            if (diffWidth > menuWidth) {
                menuWidth = diffWidth;
            }

            menuWidth += 10;
            int menuY = 55;
            int arrowOffset;

            // The difficulty box is green, yellow or red for difficulty 0, 1 or 2.
            switch (difficulty) {
            case 0:
                g.setColor(85, 255, 85);
                break;
            case 1:
                g.setColor(255, 238, 34);
                break;
            case 2:
                g.setColor(255, 0, 0);
                break;

            }

            g.fillRect(88 - menuWidth / 2, menuY, menuWidth, lineHeight + 5);
            g.setColor(255, 255, 255);
            g.drawRect(88 - menuWidth / 2, menuY, menuWidth, lineHeight + 5);
            // The selected row gets a red frame and arrows that move out and back: the offset goes
            // 0 to -9 over frames 0..9 and -10 to -1 over frames 10..19.
            if (menuIndex == 0) {
                g.setColor(255, 0, 0);
                g.drawRect(88 - menuWidth / 2 - 1, menuY - 1, menuWidth + 2, lineHeight + 5 + 2);
                if (frameCounter % 20 < 10) {
                    arrowOffset = -(frameCounter % 20);
                } else {
                    arrowOffset = -(20 - (frameCounter % 20));
                }
            } else {
                arrowOffset = 0;
            }

            g.drawImage(arrowLeftImage, 88 - menuWidth / 2 - 3 + arrowOffset, menuY + (lineHeight + 5) / 2,
                    Graphics.VCENTER | Graphics.RIGHT);

            // The right arrow uses the same offset subtracted, so both arrows move apart by the
            // same amount.
            g.drawImage(arrowRightImage, 88 - menuWidth / 2 + menuWidth + 3 - arrowOffset + 1, menuY + (lineHeight + 5) / 2,
                    Graphics.VCENTER | Graphics.LEFT);
            drawOutlinedText(g, font, texts[19], 88, menuY - 3, Graphics.BOTTOM | Graphics.HCENTER);
            drawOutlinedText(g, font, (texts[21 + difficulty]), 88, menuY + 3, Graphics.TOP | Graphics.HCENTER);

            // The second row sits five line heights below the first.
            menuY += lineHeight * 5;

            g.setColor(221, 153, 0);

            g.fillRect(88 - menuWidth / 2, menuY, menuWidth, lineHeight + 5);

            g.setColor(255, 255, 255);
            g.drawRect(88 - menuWidth / 2, menuY, menuWidth, lineHeight + 5);
            if (menuIndex == 1) {
                g.setColor(255, 0, 0);
                g.drawRect(88 - menuWidth / 2 - 1, menuY - 1, menuWidth + 2, lineHeight + 5 + 2);
                if (frameCounter % 20 < 10) {
                    arrowOffset = -(frameCounter % 20);
                } else {
                    arrowOffset = -(20 - (frameCounter % 20));
                }
            } else {
                arrowOffset = 0;
            }

            g.drawImage(arrowLeftImage, 88 - menuWidth / 2 - 3 + arrowOffset, menuY + (lineHeight + 5) / 2,
                    Graphics.VCENTER | Graphics.RIGHT);

            g.drawImage(arrowRightImage, 88 - menuWidth / 2 + menuWidth + 3 - arrowOffset + 1, menuY + (lineHeight + 5) / 2,
                    Graphics.VCENTER | Graphics.LEFT);
            drawOutlinedText(g, font, texts[18], 88, menuY - 3, Graphics.BOTTOM | Graphics.HCENTER);
            // Texts 25 and 26 are the labels for sfxEnabled true and false.
            if (sfxEnabled) {
                drawOutlinedText(g, font, texts[25], 88, menuY + 3, Graphics.TOP | Graphics.HCENTER);
            } else {
                drawOutlinedText(g, font, texts[26], 88, menuY + 3, Graphics.TOP | Graphics.HCENTER);
            }
            /////////// Back
            drawOutlinedText(g, font, texts[6], screenWidth - 3, -3 + screenHeight, Graphics.BOTTOM | Graphics.RIGHT);

            break;
        case 117:

            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            g.setClip(7, 7, 160, 160);
            g.drawImage(stageImage, 88, 7, Graphics.TOP | Graphics.HCENTER);
            g.setClip(0, 0, screenWidth, screenHeight);
            // Thirty page slots, all -1 at first; drawWrappedText fills the next slot with where
            // the following page starts.
            if (textProgress == null) {
                textProgress = new int[30];
                for (int i = 0; i < 30; i++) {
                    textProgress[i] = -1;
                }
            }

            // Keeps the page index inside the 30 slots of textProgress.
            if (transitionStep > 29) {
                transitionStep = 0;
            }

            // Draws the current page and records the next page index, or 0 if this page is the
            // last.
            maxScroll = (byte) drawWrappedText(g, texts[textIndex], 10, 15, screenWidth - 20, 145, transitionStep,
                    Graphics.TOP | Graphics.HCENTER);

            g.setColor(0xffffff);

            // The up arrow appears on any page after the first, the down arrow while a later page
            // exists.
            if (transitionStep != 0) {
                drawArrowButton(g, 88, 8, false);
            }

            if (transitionStep < maxScroll)
                drawArrowButton(g, 88, 166, true);

            drawOutlinedText(g, font, texts[6], screenWidth - 3, -3 + screenHeight, Graphics.BOTTOM | Graphics.RIGHT);

            needsDraw = false;
            return;
        }

        if (screenState == 105) {

            // The menu sound is queued only on the first draw after introSoundPending was set.
            if (introSoundPending) {
                requestSound((byte) 0, (byte) 1);
                introSoundPending = false;
            }
        }

    }

    /**
     * Loads the title image, and the first stage's neutral pose for the options and text
     * backgrounds if it is not loaded yet; a failure is only printed.
     */
    public void loadTitle() {

        try {
            titleImage = Image.createImage("/title.png");
            if (stageImage == null) {
                stageImage = Image.createImage("/stage1_neutral.png");

            }
        } catch (Exception ex) {

            System.out.println("Cannot load examplesoft logo " + ex.toString());
        }
    }

    /**
     * Depending of the current selection index of the menu, do various option
     * setting or enter a new screen depending on user choice.
     * 
     */
    private void applyMenuChoice() {

        // Every choice resets the transition, forces a redraw and re-arms the menu sound.
        System.gc();

        needsDraw = true;
        transitionStep = 0;
        introSoundPending = true;

        switch (menuIndex) {

        // Start game
        case 0:
            // A new game starts only when no lives are left; otherwise the current level is
            // prepared again with the remaining lives.
            if (lives < 1) {
                lives = 5;
                level = 0;
                stageId = -1;
            }

            // Hit zone around the center, narrower on higher difficulty
            lowerBoundX = 88;
            upperBoundX = 88;
            innerLowerX = 88;
            innerUpperX = 88;
            // Difficulty 0 gives a zone of 74..102, 1 gives 78..98 and 2 gives 80..96.
            switch (difficulty) {
            case 0:
                lowerBoundX -= 14;
                upperBoundX += 14;
                innerLowerX -= 8;
                innerUpperX += 8;
                break;
            case 1:
                lowerBoundX -= 10;
                upperBoundX += 10;
                innerLowerX -= 6;
                innerUpperX += 6;
                break;
            case 2:
                lowerBoundX -= 8;
                upperBoundX += 8;
                innerLowerX -= 5;
                innerUpperX += 5;
                break;
            }
            stageStep = 0;
            transitionStep = 0;
            System.gc();
            try {
                // This image is the alert shown while state 10 prepares the first level.
                messageImage = Image.createImage("/comp.png");
                System.out.println("2");
            } catch (Exception ex1) {
                System.out.println("cant load " + ex1.toString());
            }
            stopSound();
            screenState = 22; //menuPress
            nextScreen = 10;
            // Starts the 5-second wait that prepareStage step 10 measures, so it includes the
            // closing transition.
            stateStartTime = System.currentTimeMillis();
            break;

        // Text screen
        case 1:

            // Rows 1 and 3 open the text screen on texts 14 and 9, returning to the main menu.
            screenState = 117;
            nextScreen = 105;
            textIndex = 14;
            break;

        // Options
        case 2:

            screenState = 110;
            nextScreen = 105;
            menuIndex = 0;
            break;

        // Text screen
        case 3:

            screenState = 117;
            nextScreen = 105;
            textIndex = 9;
            break;

        // Quit the current game
        case 8:

            clearCaches();

            lives = 0;
            transitionStep = 0;
            screenState = 107;
            break;

        // Save options and exit
        case 4:

            // Records 2, 3 and 1 match the order openRecords creates them in: difficulty first,
            // then the two flags.
            openRecords();

            saveFlagSetting((byte) 2, sfxEnabled);
            saveFlagSetting((byte) 3, musicEnabled);
            saveByteSetting((byte) 1, difficulty);

            closeRecords();
            // State 108 stops paint from drawing, and clearing running ends the game loop after
            // the current frame.
            screenState = 108;
            running = false;
            break;

        // Resume the game
        case 7:

            clearCaches();
            dirty = true;
            screenState = 1;
            break;
        }
    }

    /**
     * Open a new screen and restart its menu selection
     * 
     * @param nextScreen
     */
    private void setScreen(byte nextScreen) {
        // Switching screens always puts the selection on row 0 and sets transitionStep to 255,
        // which the splash uses as a white box.
        screenState = nextScreen;
        menuIndex = 0;
        transitionStep = 255;
        needsDraw = true;
    }

    private void drawArrowButton(Graphics g, int x, int y, boolean down) {
        g.setColor(255, 255, 255);

        if (down) {

            g.drawImage(arrowDownImage, x, y, Graphics.TOP | Graphics.HCENTER);

        } else {

            // The up arrow is anchored by its bottom so it sits above y, the down arrow below it.
            g.drawImage(arrowUpImage, x, y, Graphics.BOTTOM | Graphics.HCENTER);

        }

    }

    private void clearCaches() {
        cachedStrings = null;
        byteCache = null;
        System.gc();
    }

    /**
     * Draw one page of a text with word-wrap. "#C" changes the color, "#h", "#n"
     * and "#p" break the line.
     * 
     * @return the index of the next page, or 0 if the text ends on this page
     */
    public int drawWrappedText(Graphics g, String text, int x, int y, int maxWidth, int maxHeight, int panelIndex, int anchor) {
        // Draws one page of text word-wrapped to maxWidth - 10 pixels, starting from the offset
        // textProgress holds for panelIndex. A line ends at the last space when it gets too wide,
        // or at a "#h", "#n" or "#p" marker; when a line would reach maxHeight, the start of the
        // next page is stored in textProgress[panelIndex + 1] (negated if grey is in effect) and
        // panelIndex + 1 is returned. Otherwise the rest of the text is drawn and 0 is returned.
        // Exceptions are caught and printed, and the remaining text is still drawn from the
        // current line start.
        int textLength;
        int start = 0;

        int lineEnd = 0;
        int lineY = 5;
        int lineTop = -1;
        Font normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Each line advances the height of the text plus 5 pixels.
        int lineHeight = this.lineHeight + 5;
        boolean toPrint = true;
        boolean endLine = false;
        boolean isHyphen = false;
        int firstLine = 0;
        int charIndex = 0;
        int cX = x;
        int userColor = 0xAAAAAA;

        // With HCENTER the text is centred on the screen's middle, x=88, whatever x is passed.
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)

            cX = 176 / 2;

        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
            cX += maxWidth;

        g.setFont(normalFont);

        try {

            // Page starts: -1 means never reached and starts at 0 in grey; a stored negative
            // offset means grey, a positive one white.
            charIndex = textProgress[panelIndex];

            if (charIndex == -1) {
                charIndex = 0;
                userColor = 0xAAAAAA;
            } else {
                firstLine = panelIndex;
                if (charIndex < 0) {
                    charIndex = -charIndex;
                    userColor = 0xAAAAAA;
                } else {
                    userColor = 0xFFFFFF;
                }

            }

            g.setColor(userColor);

            lineEnd = charIndex;
            start = charIndex;

            textLength = text.length();

            for (; charIndex < textLength; charIndex++) {

                // A '#' marker consumes the following character, and "#C" one more.
                if (text.charAt(charIndex) == '#') {
                    switch (text.charAt(++charIndex)) {
                    case 'C':
                        // "#C2" switches to grey and "#C" followed by any other character to
                        // white; the line start moves by 3 to skip the code.
                        if (text.charAt(++charIndex) == '2') {
                            userColor = 0xAAAAAA;
                        } else {
                            userColor = 0xFFFFFF;
                        }
                        g.setColor(userColor);
                        charIndex++;
                        start += 3;
                        continue;

                    // "#h" breaks the line with a 4-pixel shorter advance; "#n" breaks with the
                    // full advance.
                    case 'h':
                        lineEnd = charIndex - 1;
                        isHyphen = endLine = true;
                        toPrint = false;
                        break;

                    case 'n':
                        // The line ends just before the '#', and isHyphen moves the next start
                        // past the letter: in "ab#ncd" the line "ab" is drawn and the next starts
                        // at "cd".
                        lineEnd = charIndex - 1;
                        isHyphen = endLine = true;
                        toPrint = true;
                        break;

                    case 'p':
                        lineEnd = charIndex - 1;
                        isHyphen = endLine = true;
                        toPrint = true;
                        // "#p" fills the page at once, so the next line check stores the following
                        // page.
                        lineY = maxHeight;
                        start += 2;
                        break;

                    }
                } else {

                    // Spaces are the wrap points: an overlong line ends at the last space seen.
                    if (text.charAt(charIndex) == ' ') {
                        lineEnd = charIndex;
                    }

                    // the line is full
                    if (normalFont.substringWidth(text, start, charIndex - start) > maxWidth - 10) {

                        // The current line is ended at its last wrap point.
                        toPrint = false;
                        endLine = true;

                    } else if (charIndex == textLength - 1 && lineY + lineHeight - 5 >= maxHeight) // last character on the last line
                    {
                        // The last character would fall on a line that does not fit, so the page
                        // is ended here.
                        toPrint = false;
                        endLine = true;
                        lineEnd--;
                    }

                }

                if (endLine) {
                    lineTop = lineY;
                    if (toPrint) {
                        lineY += lineHeight;
                    } else {
                        // A break without toPrint advances 4 pixels less than a normal line.
                        lineY += lineHeight - 4;
                    }

                    // The page is full: remember where the next page starts
                    if (lineTop + (lineHeight - 5) >= maxHeight) {
                        // A negative start tells the next page to begin in grey.
                        if (userColor == 0xAAAAAA) {
                            start = -start;
                        }
                        textProgress[panelIndex + 1] = start;
                        return panelIndex + 1;
                    }

                    // Draws from the line start up to the break; the next line starts after the
                    // space or after the marker.
                    drawColoredText(g, normalFont, text.substring(start, lineEnd), userColor, cX, y + lineTop, anchor);

                    start = lineEnd + 1;

                    if (isHyphen) {
                        start++;
                    }

                    // Until a later space is found, the wrap point is just after the current
                    // character.
                    lineEnd = charIndex + 1;

                    isHyphen = endLine = false;
                    continue;
                }

            }

        } catch (Exception e) {

            System.out.println("prout text " + e.toString());
        }
        // Whatever is left after the last break is drawn as the final line.
        if (start != text.length()) {
            drawColoredText(
                    g,
                    normalFont,
                    text.substring(
                            start,
                            text.length()),
                    userColor,
                    cX,
                    y + lineY,
                    anchor);
        }

        return 0;

    }

    // Options State

    /**
     * Opens the record store, creating it with default options if it is empty.
     */
    public void openRecords() {

        try {
            // The second argument creates the store if it does not exist.
            recordStore = RecordStore.openRecordStore("DirtyDancer", true);
            int numRecords = recordStore.getNumRecords();

            // A new store gets records 1, 2 and 3 in this order, holding difficulty 0 and both
            // sound flags on.
            if (numRecords == 0) {
                addRecord("0");
                addRecord("1");
                addRecord("1");
            }

        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Appends a record with the string's bytes in the platform encoding; errors are only printed.
     */
    private void addRecord(String data) {
        byte[] saveData = data.getBytes();
        try {
            recordStore.addRecord(saveData, 0, saveData.length);
        } catch (Exception e) {
            System.err.println(e.toString());
        }
        saveData = null;
        System.gc();
    }

    /**
     * Updates the record store file at index using data
     * 
     * @param index
     *            Indexed-table position
     * @param data
     *            Content to be saved
     */
    public void setRecord(final int index, final String data) {
        // Overwrites the record with the given id; errors are only printed.
        byte[] saveData = data.getBytes();

        try {
            recordStore.setRecord(index, saveData, 0, saveData.length);
        } catch (Exception e) {
            System.err.println(e.toString());
        }
        saveData = null;
        System.gc();
    }

    /**
     * Gets all bytes within the record store at index as a string.
     * 
     * @param index
     *            Indexed-table position
     * @return Byte data as a string
     */
    public String getRecord(final int index) {
        // Reads into a 30-byte buffer; on any failure numBytes stays 0 and an empty string is
        // returned.
        final byte[] recordData = new byte[30];
        int numBytes = 0;
        try {
            numBytes = recordStore.getRecord(index, recordData, 0);
        } catch (Exception e) {
            System.err.println("read record " + index + " " + e.toString());
        }

        return new String(recordData, 0, numBytes);
    }

    /**
     * Closes the record store.
     */
    public void closeRecords() {
        try {
            // Errors are only printed; recordStore is nulled either way, so openRecords must run
            // before the next access.
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.err.println(e.toString());
        }
        recordStore = null;
        System.gc();
    }

    /**
     * Reads a byte option
     * 
     * @param index
     *            Indexed-table byte position
     * @return the stored value
     */
    public byte readByteSetting(byte index) {
        // Parses the record's decimal text, for example "2" gives 2.
        return Integer.valueOf(getRecord(index)).byteValue();
    }

    /**
     * Byte option saver
     * 
     * @param index
     *            Indexed-table byte position
     * @param value
     *            Value to be written
     */
    public void saveByteSetting(byte index, byte value) {
        // Stores the value as decimal text, for example 2 becomes "2".
        setRecord(index, String.valueOf(value));
    }

    /**
     * Reads the flag at index
     * 
     * @param index
     *            Indexed-table byte position
     * @return true if the stored value is 1
     */

    public boolean readFlagSetting(byte index) {
        // Only a stored value of 1 reads as true.
        if (Integer.valueOf(getRecord(index)).intValue() == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Save flag at the given index
     * 
     * @param index
     *            Indexed-table position
     * @param flag
     *            Flag value
     */
    public void saveFlagSetting(byte index, boolean flag) {
        // Stores true as "1" and false as "0", the form readFlagSetting expects.
        if (flag) {
            setRecord(index, "1");
        } else {
            setRecord(index, "0");
        }
    }

}
