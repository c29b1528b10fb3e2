/*
 * Runs a pinball game on a MIDP Canvas. The constructor starts a thread that repaints about every
 * 66 ms. Each paint turns the held-key mask into newly pressed keys, and render then dispatches on
 * screenState to the intro, menus, loader, the table, pause and name entry. During play,
 * updateGame splits each frame's velocity into sub-steps; moveBall walks the ball between pixel
 * cells, testing the flippers with collideFlippers and the walls with collideBall, whose wall
 * codes drive applyForce for bounces, scoring and table events. Almost all state is static and
 * shared between the frame thread and the platform's key and visibility callbacks, and a record
 * store keeps sound, language and high scores.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The run loop is the only game thread; the key, show and hide callbacks only set masks and flags
 * that paint and run read on the next frame.
 */
public final class PinballGame extends Canvas implements Runnable {

    /**
     * Cleared for the rest of the session when creating, starting or closing a player throws;
     * every audio path checks it first.
     */
    public static boolean audioSupported = true;
    public static boolean soundEnabled = false;
    /**
     * One slot, so startTrack accepts only track 0; startTrack and stopTrack index it by
     * trackIndex.
     */
    public static Player[] players = new Player[1];
    private static long trackStart;
    /**
     * Play length in milliseconds of each track; updateMusic restarts a track once this much time
     * has passed since trackStart, which loops it without listening for player events.
     */
    private static long[] trackLengths;
    /**
     * Keeps the last started track after stopTrack sets trackIndex to -1, so run can restart it
     * when the canvas is shown again; -1 after a failed start.
     */
    public static int currentTrack;
    /**
     * Index of the open track, or -1 when none is open; it guards updateMusic and stopTrack.
     */
    public static int trackIndex;

    public static long lastTick;
    private static String[] menuStrings;
    private static String[] gameStrings;
    private static byte languageCount;
    private static int fontHeight;
    private static int secondFontHeight;
    private static boolean firstRun;
    private static byte language;
    private static byte savedLanguage;
    private static byte soundChoice;
    private static byte choice;
    private static byte playerChoice;
    private static byte returnState;
    private static byte optionChoice;
    private static byte scrollOffset;
    private static byte pauseChoice;
    private static byte playerCount;
    private static byte returnScreen;

    /**
     * Key bit masks from keyMask: keyState holds the bits of the latest press or repeat, prevKeys
     * its value at the previous paint, newKeys the bits that turned on since then, and
     * releasedKeys the bits of releases that arrived while the key was not held.
     */
    public static int prevKeys;
    public static int newKeys;
    public static int keyState;
    public static int releasedKeys;
    public static int screenWidth;
    public static int screenHeight;

    /**
     * titleWidth is the width of the table images and titleX their left edge; mapHeight is the
     * height of the stacked table images. The spacing values below are replaced by the
     * constructor.
     */
    public static int titleWidth;
    public static int mapHeight;
    public static int smallGap;
    public static int padding;
    public static int itemSpacing;
    public static int rowSpacing;
    public static int optionSpacing;
    public static int visibleRows;

    public static InputStream resourceStream;

    /**
     * Whole contents of /a.bin, read at loader step 1, with fileOffsets parsed from its header.
     */
    public static byte[] fileData;

    private static byte nameLength;
    public static int offsetCount;
    public static int[] fileOffsets;

    public static boolean quit;
    /**
     * Selects what render does: 0-2 intro splashes, 3 loading, 4 language, 5 sound, 6 main menu, 8
     * player count, 9 high scores, 10 options, 11 help, 12 credits, 13 play, 14 pause, 15 name
     * entry, 16 closing wipe, 17 warm-up before play.
     */
    public static int screenState;
    /**
     * Current loader step (0-13) in state 3; one step runs per frame.
     */
    public static byte loadStep;
    /**
     * Set once game objects and tables exist, so a resume through the loader skips rebuilding
     * them.
     */
    public static boolean loaded;
    /**
     * True when the loader is entered from the pause menu; scores, level and the ball state are
     * then kept.
     */
    public static boolean resumed;
    /**
     * While roundOver is set, updateGame first hands each frame to stepMatch; matchPhase counts
     * its phases 0-3.
     */
    public static boolean roundOver;
    public static byte matchPhase;
    /**
     * targetRoll is the drawn number of the match round; matchFound records whether any player's
     * roll equals it.
     */
    public static int targetRoll;
    public static boolean matchFound;
    public static boolean paused;

    /**
     * Image cache indexed by image number. loadImage fills a slot from /i<index+1> only while the
     * slot is null, so setting a slot to null frees the image and forces a reload.
     */
    public static Image[] images;

    /**
     * charWidths and fontWidths give the pixel width of each glyph of font 5 (image 5) and of the
     * other font (image 18); charOffsets and fontOffsets are their running sums, the x of each
     * glyph in its strip; charIndex maps a character code to a glyph number, -1 when unmapped.
     */
    public static byte[] charWidths;
    public static byte[] fontWidths;
    public static byte[] charIndex;

    public static short[] charOffsets;
    public static short[] fontOffsets;

    private static byte cursorIndex;

    /**
     * Pairs of x, y for sprite 38 at each of the four levels: level L uses entries 2L and 2L+1.
     */
    public static int[] levelDisplayPositions;
    public static int spriteCount;
    public static byte bonusCount;
    /**
     * Objects by role number; the update and draw loops only walk the first spriteCount (42) of
     * the 46 slots and skip nulls.
     */
    public static GameObject[] sprites;
    /**
     * Set by applyForce, pushBall and collideFlippers when a contact changed the ball; moveBall
     * stops its walk on it and updateGame then re-splits the velocity.
     */
    public static boolean hitFlag;
    /**
     * scrollY is the table row shown at the top of the play area, in pixels; drawTable eases it
     * toward cameraTop.
     */
    public static int scrollY;
    public static int titleX;
    /**
     * 2 for the left flipper and 3 for the right, matching sprites[2] and sprites[3]; 0 when
     * collideFlippers returned at the bounding box.
     */
    public int activeSide = 0;
    /**
     * Distances from the flipper pivot to segment end 0 and end 1, in ball units of 1/128 pixel,
     * used by initTables.
     */
    public static final int[] sinScales;
    /**
     * Applied as velocity * slopeFactor >> 7 to damp the ball after a flipper contact that used
     * the approach speed.
     */
    public static final int slopeFactor;
    /**
     * Indexed [side][end][step]: side 0 left and 1 right, end 0 near the pivot and end 1 at the
     * tip, step 0-4 the flipper positions built by initTables. segAngle holds each step's normal
     * direction in degrees.
     */
    public static int[][][] segStartX;
    public static int[][][] segStartY;
    public static short[][][] segAngle;
    /**
     * Per side: [0] the flipper step of the previous frame, [1] of this frame, [2] the step
     * interpolated for the current sub-step, which collideFlippers reads.
     */
    public static byte[][] flipperSteps;
    /**
     * Box around both flippers' swept positions with a margin of 768 units (6 pixels); outside it
     * collideFlippers does nothing.
     */
    public static int minX;
    public static int maxX;
    public static int minY;
    public static int maxY;
    /**
     * Ascending bounds for sqrtGuess; the index of the first bound not below the input is the
     * rough root.
     */
    private static final byte[] sqrtBounds;

    /**
     * Ball position and velocity in 1/128 pixel; the velocity is added once per frame, split into
     * the sub-steps stepX and stepY.
     */
    public static int ballX;
    public static int ballY;
    public static int velocityX;
    public static int velocityY;
    public static int stepX;
    public static int stepY;
    /**
     * Target for scrollY in pixels; drawTable moves it with the ball, and the hole cases of
     * applyForce set it directly.
     */
    public static int cameraTop;
    /**
     * frameStart is when the current run frame began; lastTilt is when the last nudge happened,
     * used for the 2 second reset of the nudge count.
     */
    public static long frameStart;
    public static long lastTilt;
    /**
     * gravity is copied into ballGravity on launch; ballGravity is added to velocityY each moving
     * frame and is 0 while the ball rests in the plunger lane.
     */
    private static final int gravity;
    public static int ballGravity;
    /**
     * Launch strength: a positive value at the plunger check launches the ball, and the value is
     * cleared every play frame.
     */
    public static int plungerCharge;

    /**
     * Per player: the score, the score at which the next step award fires, and the step size
     * (40000, set at loader step 0).
     */
    public static int[] scores;
    public static int[] thresholds;
    public static int[] steps;
    /**
     * While set, addScore adds no points and bumpers and slingshots only bounce.
     */
    public static boolean tilted;
    /**
     * Banner text; messageEmpty marks an empty banner, messageTime when it was set and
     * messageDuration how long it shows.
     */
    public static String message;
    /**
     * Counts frames of the current banner; drawFade skips every fourth one so the banner blinks.
     */
    public static int frameCount;
    /**
     * Height of the play area below the 12-pixel status bar.
     */
    public static int viewHeight;
    public static long messageTime;
    public static long messageDuration;
    public static boolean messageEmpty;

    public static int messageWidth;
    public static int messageX;
    /**
     * Off-screen image holding the rendered banner, rebuilt by showMessage.
     */
    public Image messageImage = null;
    public Graphics messageGraphics = null;
    /**
     * When set, drawTable paints the border strips at both sides; a nudge sets it because the
     * table shifts sideways.
     */
    public static boolean redrawBorders;

    /**
     * Capacity of the high score table; names and entryScores are sized from it when the instance
     * is built, after the static block has set it to 10.
     */
    public static byte maxEntries;
    public static byte entryCount;
    public String[] names = new String[maxEntries];
    public String[] entryScores = new String[maxEntries];
    /**
     * needsRedraw asks drawMessage to repaint the status bar; menuReady marks that the closing
     * wipe has covered the screen; wipeStep counts wipe frames.
     */
    public static boolean needsRedraw;
    public static boolean menuReady;
    public static byte wipeStep;

    /**
     * Ball stage: 0-2 the regular balls, 3 an extra ball, 4 and 5 the match round; selected is the
     * current player.
     */
    public static byte stage;
    public static byte selected;
    /**
     * extraBallWon limits each player to one extra ball; rolls holds each player's match draw.
     */
    public static boolean[] extraBallWon;
    public static int[] rolls;
    public static Random rng;

    /**
     * Table level 0-3; it picks images 34+2L and 35+2L and sprite 38's position.
     */
    public static byte level;
    public static int[] imageWidths;
    public static int[] imageHeights;
    /**
     * Lines of the help or credits page, filled by wrapText and addLine; lineCount 0 means the
     * page must be built again.
     */
    private static String[] textLines;
    private static int lineCount;
    private static int scrollLine;
    /**
     * Set by a probe call of collideFlippers: true when the ball lies on the side of the flipper
     * line that the segment normal points to.
     */
    public boolean onFront;
    /**
     * Background color of the intro and menus.
     */
    public static short bgRed;
    public static short bgGreen;
    public static short bgBlue;
    public static int topMargin;
    /**
     * needsPaint is false only while render runs; skipWarmup makes state 17 keep the ball where it
     * was; hidden and visible carry hideNotify and showNotify over to run.
     */
    public static boolean needsPaint;
    public static boolean skipWarmup;
    public static boolean hidden;
    public static boolean visible;

    /**
     * For image i, where in its resource data a block of imageLengths[i] * 3 + 4 bytes starts;
     * loadImage copies that block to bufferOffset before decoding, and an offset of 0 means no
     * copy.
     */
    public static short[] imageOffsets;
    public static short[] imageLengths;
    public static int bufferOffset;

    /**
     * nameBuffer holds the name being entered, nameLength characters long; alphabet is A-Z plus a
     * space, the characters that name entry cycles through.
     */
    private static StringBuffer nameBuffer;
    private static String alphabet;

    /**
     * Next y for a menu row, returned by drawTitle and advanced after each option.
     */
    private int textY;

    /**
     * True only when audio works, sound is on and a track is open.
     */
    public static final boolean musicPlaying() {
        if (audioSupported && soundEnabled && trackIndex != -1) {
            return true;
        }
        return false;
    }

    /**
     * Called once per render; restarts the open track once its trackLengths time has passed,
     * except while paused.
     */
    public static final void updateMusic() {
        if (!paused && soundEnabled && audioSupported && trackIndex != -1) {
            if (System.currentTimeMillis() - trackStart > trackLengths[trackIndex]) {
                startTrack(trackIndex, true, -1, true);
            }
        }
    }

    /**
     * Delegates to startTrack with restart enabled.
     */
    public static final void playTrack(int track, boolean flag, int j) {
        startTrack(track, flag, j, true);
    }

    /**
     * Does nothing unless sound is on, audio works and track is 0, the only slot in players.
     * Closes the open track first, then opens /m<track>.mid as MIDI, starts it and records the
     * start time for updateMusic. Any exception turns audio off for the session and clears
     * currentTrack.
     */
    public static final void startTrack(int track, boolean flag, int i1, boolean flag2) {
        if (soundEnabled && audioSupported && track >= 0 && track < players.length) {
            stopTrack();
            try {
                trackIndex = track;
                currentTrack = trackIndex;
                players[trackIndex] = Manager.createPlayer(PinballGame.class.getResourceAsStream("/m" + trackIndex + ".mid"), "audio/midi");
                players[trackIndex].start();
                trackStart = System.currentTimeMillis();
            } catch (Exception e) {
                currentTrack = -1;
                audioSupported = false;
            }
        }
    }

    /**
     * Closes and drops the open player and sets trackIndex to -1; returns early when the slot is
     * already null. If close throws, audio is disabled and trackIndex stays set.
     */
    public static final void stopTrack() {
        if (audioSupported && trackIndex != -1) {
            if (players[trackIndex] == null) {
                return;
            }
            try {
                players[trackIndex].close();
                players[trackIndex] = null;
                trackIndex = -1;
            } catch (Exception e) {
                audioSupported = false;
            }
        }
    }

    static {
        // Starting values; screen size and spacing are overwritten by the constructor.
        prevKeys = 0;
        newKeys = 0;
        keyState = 0;
        releasedKeys = 0;
        screenWidth = 128;
        screenHeight = 128;
        smallGap = 2;
        padding = 4;
        itemSpacing = 2;
        rowSpacing = 2;
        optionSpacing = 2;
        visibleRows = 5;
        resourceStream = null;
        fileData = null;
        offsetCount = 0;
        fileOffsets = null;
        screenState = 0;
        loadStep = 0;
        loaded = false;
        resumed = false;
        roundOver = false;
        paused = false;
        tilted = false;
        // Fixed capacities: 50 image slots, with sizes and copy offsets sized alike, and 150 text
        // lines.
        images = new Image[50];
        charWidths = null;
        fontWidths = null;
        charIndex = null;
        charOffsets = null;
        fontOffsets = null;
        levelDisplayPositions = new int[] {
            63, 149, 63, 149, 60, 162, 55, 160
        };
        spriteCount = 42;
        bonusCount = 0;
        sprites = new GameObject[spriteCount + 4];
        hitFlag = false;
        sinScales = new int[] {
            384, 1792
        };
        slopeFactor = GameObject.parseFixed("0.96", 7);
        segStartX = new int[2][2][5];
        segStartY = new int[2][2][5];
        segAngle = new short[2][2][5];
        flipperSteps = new byte[2][3];
        cameraTop = 0;
        lastTilt = 0L;
        gravity = GameObject.parseFixed("0.23", 7);
        plungerCharge = 0;
        maxEntries = 10;
        entryCount = 0;
        message = "";
        frameCount = 0;
        messageTime = 0L;
        messageDuration = 2000L;
        messageEmpty = true;
        messageX = 0;
        redrawBorders = false;
        bufferOffset = 41;
        imageOffsets = new short[50];
        imageLengths = new short[50];
        level = 0;
        imageWidths = new int[50];
        imageHeights = new int[50];
        textLines = new String[150];
        lineCount = 0;
        bgRed = 245;
        bgGreen = 245;
        bgBlue = 245;
        topMargin = 2;
        sqrtBounds = new byte[] {
            0, 1, 3, 12, 20, 30, 42, 56, 72, 90
        };
        needsPaint = true;
        skipWarmup = false;
        hidden = false;
        visible = false;
        currentTrack = -1;
        // One entry, for track 0, the only track players can hold.
        trackLengths = new long[] {47500L};
        secondFontHeight = 8;
        fontHeight = 7;
        firstRun = false;
        language = 0;
        savedLanguage = 0;
        soundChoice = 0;
        choice = 0;
        playerChoice = 0;
        optionChoice = 0;
        scrollOffset = 0;
        pauseChoice = 0;
        playerCount = 0;
        nameLength = 4;
        // No track open at start.
        trackIndex = -1;
    }

    /**
     * Makes this canvas current, starts the frame thread and sets the layout for a 132 x 176 full
     * screen; the thread reads these static fields on each frame.
     */
    public PinballGame() {
        Display.getDisplay(CMIDlet.instance).setCurrent(this);
        new Thread(this).start();
        setFullScreenMode(true);
        PinballGame.screenWidth = 132;
        PinballGame.screenHeight = 176;
        PinballGame.smallGap = 4;
        PinballGame.padding = 8;
        PinballGame.itemSpacing = 4;
        PinballGame.rowSpacing = 6;
        PinballGame.optionSpacing = 4;
        PinballGame.visibleRows = 9;
    }

    /**
     * Draws the banner image in the status bar on three frames out of four, skipping each frame
     * where frameCount is a multiple of 4, and clears the banner through showMessage("") once
     * messageDuration has passed since messageTime. The y is (12 - fontHeight) >> 1, so with
     * fontHeight 7 the text sits 2 pixels down in the 12-pixel bar.
     */
    public final void drawFade(Graphics graphics) {
        if ((frameCount & 3) != 0) {
            graphics.setClip(0, 0, PinballGame.screenWidth, PinballGame.screenHeight);
            graphics.drawImage(messageImage, messageX, 12 - fontHeight >> 1, 20);
        }
        frameCount++;
        if (System.currentTimeMillis() - messageTime > messageDuration) {
            messageImage = null;
            messageGraphics = null;
            showMessage("");
        }
    }

    /**
     * Renders msg once into an image as wide as the text and one font line high, centred in
     * screenWidth - 8: a 40-pixel message gets messageX = (132 - 8 - 40) >> 1 = 42. For an empty
     * message the width is 0 and no image is made. The test against "" compares references, which
     * matches the literal callers pass.
     */
    public final void showMessage(String msg) {
        frameCount = 0;
        messageEmpty = msg == "";
        needsRedraw = true;
        message = msg;
        messageWidth = textWidth(message, (byte) 5);
        messageX = screenWidth - 8 - messageWidth >> 1;
        if (messageWidth > 0) {
            messageImage = Image.createImage(messageWidth, fontHeight);
            messageGraphics = messageImage.getGraphics();
            // A new image's graphics start with black under MIDP, so the banner background is
            // black before the text is drawn.
            messageGraphics.fillRect(0, 0, messageWidth, fontHeight);
            drawString(messageGraphics, message, 0, 0, 0, (byte) 5, 20, screenWidth - 26);
        }
        messageTime = System.currentTimeMillis();
    }

    /**
     * Repaints the 12-pixel status bar only during play and only while needsRedraw is set. With no
     * banner it shows the first letter of string 79 with the player number and a ball, extra ball
     * or match label on the left, and the score right-aligned at screenWidth - 2. needsRedraw
     * stays set while a banner shows, so the blinking keeps being drawn.
     */
    public final void drawMessage(Graphics g) {
        if (!needsRedraw || screenState != 13) {
            return;
        }
        g.setClip(0, 0, screenWidth, 12);
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, 12);
        if (message == "") {
            // Stages below 3 print the ball number stage + 1; stage 4 uses string 98, stages 3 and
            // 5 string 95.
            drawString(g, text(79).substring(0, 1) + (selected + 1) + " " + (stage < 3 ? text(80) + (stage + 1) : stage == 4 ? text(98) : text(95)), 2, 12 - fontHeight >> 1, 0, (byte) 5, 20, screenWidth);
            drawString(g, String.valueOf(scores[selected]), 0, 12 - fontHeight >> 1, screenWidth - 2, (byte) 5, 24, screenWidth);
        }
        // Restores the play-area clip; drawFade widens it again for the banner.
        g.setClip(0, 12, screenWidth, screenHeight - 12);
        if (messageEmpty) {
            needsRedraw = false;
        }
        if (message != "") {
            drawFade(g);
        }
    }

    /**
     * Builds an image lazily from resource /i<index+1>. When imageOffsets is set, the block at
     * that offset is copied over bufferOffset first, so the same file decodes differently; image 5
     * gets offset 62 and length 3, a 13-byte block, during play. Exceptions are swallowed and
     * leave the slot null.
     */
    public static final void loadImage(int index) {
        try {
            if (images[index] == null) {
                byte data[] = readResource("/i" + (index + 1));
                if (imageOffsets[index] != 0) {
                    System.arraycopy(data, imageOffsets[index], data, bufferOffset, imageLengths[index] * 3 + 4);
                }
                images[index] = Image.createImage(data, 0, data.length);
                imageWidths[index] = images[index].getWidth();
                imageHeights[index] = images[index].getHeight();
            }
        } catch (Exception e) {
        }
    }

    public static final void clearKeys() {
        prevKeys = 0;
        newKeys = 0;
        keyState = 0;
        releasedKeys = 0;
    }

    /**
     * Adds points for player idx unless tilted, then checks the step award even while tilted. At
     * most one step fires per call: from threshold 0 and score 39000, adding 2000 gives 41000, at
     * least 40000 above it, so the threshold moves to 40000. Each award plays sprite 18 five times
     * and moves sprite 38 through sequences 0, 1, 2; at sequence 2 the next award marks it
     * finished and the one after raises the level, up to 3.
     */
    public final void addScore(int points, int idx) {
        if (!tilted) {
            scores[idx] += points;
            needsRedraw = true;
        }
        if (scores[idx] - thresholds[idx] < steps[idx]) {
            return;
        }
        thresholds[idx] += steps[idx];
        sprites[18].animation.finished = false;
        sprites[18].repeats = 5;
        if (sprites[38].animation.sequence == 2) {
            if (!sprites[38].animation.finished) {
                sprites[38].animation.finished = true;
                return;
            }
            if (level < 3) {
                setLevel((byte) (level + 1));
                sprites[38].animation.finished = false;
                return;
            }
        } else {
            sprites[38].animation.setSequence(sprites[38].animation.sequence + 1);
        }
    }

    /**
     * Frees the previous level's two images, loads only the 35 + 2L table piece and rebuilds
     * sprite 38 with image 34 + 2L at that level's position; for level 1 that is images 36 and 37
     * at (63, 149). Passing the current level does nothing.
     */
    private static final void setLevel(byte lvl) {
        if (lvl != level) {
            images[35 + (level << 1)] = null;
            images[34 + (level << 1)] = null;
            level = lvl;
            loadImage(35 + (level << 1));
            sprites[38] = new GameObject(38, 26 + level, (byte) (34 + (level << 1)), levelDisplayPositions[level << 1], levelDisplayPositions[(level << 1) + 1], 0, 0);
        }
    }

    /**
     * Inclusive range; hiding also re-modes each sprite, showing only clears finished.
     */
    public final void setSpritesHidden(int startIdx, int endIdx, boolean hide) {
        for (int i = startIdx; i < endIdx + 1; i++) {
            sprites[i].animation.finished = hide;
            if (hide) {
                sprites[i].setMode(false, 0, 1, 1);
            }
        }
    }

    /**
     * Frees play assets and starts the closing wipe in state 16, which leads to name entry.
     */
    private final void gameOver() {
        unloadAssets(true);
        wipeStep = 0;
        screenState = 16;
        menuReady = false;
    }

    /**
     * Sets up a ball for the current player: at (14592, 26240), pixel (114, 205) in the plunger
     * lane, at rest, with lamps and counters cleared. Level and sprite 38 are rebuilt from the
     * score through scoreLevels: 200000 gives high 1 and low (200000 - 160000) / 40000 = 1, so
     * level 1 and sequence 1; a low of 3 shows sequence 2 marked finished.
     */
    public final void resetGame() {
        needsRedraw = true;
        sprites[1].visible = true;
        sprites[1].param = 0;
        tilted = false;
        roundOver = false;
        velocityX = 0;
        velocityY = 0;
        ballX = 14592;
        ballY = 26240;
        // Type 14 equals the drain wall code, so the drain case of applyForce cannot fire again
        // until the launch sets type 13.
        sprites[0].type = 14;
        plungerCharge = 0;
        sprites[13].animation.setSequence(0);
        ballGravity = 0;
        setSpritesHidden(19, 21, false);
        setSpritesHidden(34, 37, true);
        sprites[34].setMode(true, 0, 1, 99);
        sprites[8].param = 0;
        for (int i = 10; i <= 12; i++) {
            sprites[i].animation.finished = true;
        }

        // animation.flags picks the draw pass (0, 1 or 2) in updateGame; these objects go back to
        // pass 1, as case 60 of applyForce also does.
        sprites[8].animation.flags = 1;
        sprites[35].animation.flags = 1;
        sprites[36].animation.flags = 1;
        sprites[37].animation.flags = 1;
        sprites[0].animation.flags = 1;
        sprites[0].animation.finished = false;
        bonusCount = 0;
        for (int i = 22; i <= 26; i++) {
            sprites[i].animation.finished = true;
        }

        // Lamps 31-33 are set up as in the warm-up; the plunger launch turns them off.
        for (int i = 31; i < 34; i++) {
            sprites[i].setMode(true, 33 - i, 1, 99);
            sprites[i].animation.finished = true;
        }

        setSpritesHidden(27, 29, true);
        sprites[27].setMode(true, 0, 1, 99);
        sprites[9].param = 0;
        int counts[];
        setLevel((byte) (counts = scoreLevels(scores[selected]))[0]);
        if (counts[1] == 3) {
            sprites[38].animation.finished = true;
            sprites[38].animation.setSequence(2);
        } else {
            sprites[38].animation.finished = false;
            sprites[38].animation.setSequence(counts[1]);
        }
        sprites[18].animation.finished = true;
    }

    /**
     * Applies one wall contact. code packs an angle in its low 10 bits and a wall type in the
     * upper 6: for 0x1C5A the type is 7 and the angle 90. dot is the velocity projected on the
     * wall normal; unless directRedirect is set, a contact with dot >= 0 is ignored because the
     * ball already moves away. Most types add a multiple of dot along the normal with a chosen
     * sprite's velocity factor, and many also score, light lamps or move the ball.
     */
    public final void applyForce(short code, int force, boolean directRedirect) {
        long cosA = GameObject.cos(code & 1023);
        long sinA = GameObject.sin(code & 1023);
        int type = (code & 64512) >> 10;
        // Code 15 is shared by both slingshot walls; on the left half (ballX below 7296, pixel 57)
        // it becomes type 17, the slingshot object at the left.
        if (type == 15 && ballX < 7296) {
            type += 2;
        }
        long dot;
        if ((dot = velocityX * cosA + velocityY * sinA >> 24) >= 0L && !directRedirect) {
            hitFlag = false;
            return;
        }
        hitFlag = false;
        switch (type) {
            // Flipper contact from pushBall, whose codes carry type 0. A non-zero force is the
            // strike boost from collideFlippers; otherwise dot is used and the result is damped by
            // slopeFactor.
            case 0:
                hitFlag = true;
                long newForce = force == 0 ? dot : force;
                velocityX += (int)(sprites[2].velocity * newForce * cosA >> 31);
                velocityY += (int)(sprites[2].velocity * newForce * sinA >> 31);
                if (force == 0 && newForce < 0L) {
                    velocityX = velocityX * slopeFactor >> 7;
                    velocityY = velocityY * slopeFactor >> 7;
                }
                break;

            // Plain wall: reflect with sprite 1's factor.
            case 1:
                hitFlag = true;
                velocityX += (int)(sprites[type].velocity * dot * cosA >> 31);
                velocityY += (int)(sprites[type].velocity * dot * sinA >> 31);
                break;

            // First entry into this hole parks the ball at (12800, 13056), pixel (100, 102), for
            // 30 frames of phase and lights the next of the five lamps 22-26 with a banner. The
            // fifth lamp scores four times sprite 16's points, resets the lamps and re-arms
            // kickers 19-21. The camera jumps so sprite 39 sits a quarter screen below the top.
            // Later contacts while the ball is type 4 just bounce.
            case 4:
                if (sprites[0].type != 4) {
                    sprites[0].animation.finished = true;
                    sprites[0].moving = false;
                    sprites[0].phase = 30;
                    ballX = 12800;
                    ballY = 13056;
                    sprites[0].type = 4;
                    velocityX = 0;
                    velocityY = 0;
                    sprites[30].setMode(false, 0, 1, 2);
                    sprites[30].animation.finished = false;
                    sprites[22 + bonusCount].animation.finished = false;
                    sprites[22 + bonusCount].setMode(true, 0, 1, 16);
                    sprites[16].animation.finished = false;
                    sprites[16].setMode(true, 0, 1, 30);
                    showMessage("LARRY");
                    bonusCount++;
                    if (bonusCount >= 5) {
                        addScore(sprites[16].points << 2, selected);
                        setSpritesRange(22, 26, true, 15);
                        sprites[19].animation.finished = false;
                        sprites[20].animation.finished = false;
                        sprites[21].animation.finished = false;
                        bonusCount = 0;
                    } else {
                        addScore(sprites[16].points, selected);
                    }
                    cameraTop = sprites[39].posY - (screenHeight >> 2);
                    break;
                }
                velocityX += (int)(sprites[1].velocity * dot * cosA >> 31);
                velocityY += (int)(sprites[1].velocity * dot * sinA >> 31);
                break;

            // Bumpers kick with sprite 5's factor, restart their animation and score; while tilted
            // they act as plain walls.
            case 5:
            case 6:
            case 7:
                hitFlag = true;
                if (tilted) {
                    velocityX += (int)(sprites[1].velocity * dot * cosA >> 31);
                    velocityY += (int)(sprites[1].velocity * dot * sinA >> 31);
                    break;
                }
                sprites[0].type = type;
                velocityX += (int)(sprites[5].velocity * dot * cosA >> 31);
                velocityY += (int)(sprites[5].velocity * dot * sinA >> 31);
                sprites[type].animation.finished = false;
                sprites[type].animation.frame = 0;
                addScore(sprites[type].points, selected);
                break;

            // Ramp entry moves the ball to draw pass 2 and falls through to 9, which clears
            // sprites[1].visible so collideBall switches to the ramp map.
            case 8:
                sprites[type].animation.flags = 0;
                sprites[0].type = type;
                sprites[0].animation.flags = 2;

            case 9:
                sprites[1].visible = false;
                break;

            // Three targets: each scores once per pass, because collideBall turns a type of 10-12
            // back into 1 after a free step. When none of the three animations is finished, all
            // three are reset and a 5000 bonus is given with a banner.
            case 10:
            case 11:
            case 12:
                if (sprites[0].type == type) {
                    break;
                }
                sprites[0].type = type;
                sprites[type].animation.finished = false;
                addScore(sprites[type].points, selected);
                if (!sprites[10].animation.finished && !sprites[11].animation.finished && !sprites[12].animation.finished) {
                    setSpritesRange(10, 12, true, 5);
                    showMessage("SEX");
                    addScore(5000, selected);
                }
                break;

            // Drain: stops the ball, shows one of three strings for a single player on balls 1 and
            // 2, and hands over to advanceStage.
            case 14:
                hitFlag = true;
                if (sprites[0].type != type) {
                    sprites[0].type = type;
                    velocityX = 0;
                    velocityY = 0;
                    ballGravity = 0;
                    if (playerCount == 1 && stage < 2) {
                        showMessage(text(81 + randomInt(3)));
                    }
                    advanceStage();
                }
                break;

            // Slingshots, handled alike for sprite 15 on the right and sprite 17 on the left.
            case 15:
                hitFlag = true;
                if (tilted) {
                    velocityX += (int)(sprites[1].velocity * dot * cosA >> 31);
                    velocityY += (int)(sprites[1].velocity * dot * sinA >> 31);
                    break;
                }
                sprites[type].animation.finished = false;
                sprites[type].animation.frame = 0;
                velocityX += (int)(sprites[type].velocity * dot * cosA >> 31);
                velocityY += (int)(sprites[type].velocity * dot * sinA >> 31);
                addScore(sprites[type].points, selected);
                break;

            case 17:
                hitFlag = true;
                if (tilted) {
                    velocityX += (int)(sprites[1].velocity * dot * cosA >> 31);
                    velocityY += (int)(sprites[1].velocity * dot * sinA >> 31);
                    break;
                }
                sprites[type].animation.finished = false;
                sprites[type].animation.frame = 0;
                velocityX += (int)(sprites[type].velocity * dot * cosA >> 31);
                velocityY += (int)(sprites[type].velocity * dot * sinA >> 31);
                addScore(sprites[type].points, selected);
                break;

            // Lit outlane kickers (animation not finished) send the ball straight up at 1280 units
            // (10 pixels) per frame and re-mode all three; an unlit kicker, or the one the ball
            // just used, does nothing.
            case 19:
            case 20:
            case 21:
                if (sprites[0].type == type || sprites[type].animation.finished) {
                    break;
                }
                hitFlag = true;
                sprites[0].type = type;
                velocityX = 0;
                velocityY = -1280;
                setSpritesRange(19, 21, true, 5);
                break;

            // Second hole at sprite 39: the ball is parked on it for 30 frames and double points
            // are scored; updateGame later throws it out with a random velocity.
            case 39:
                if (sprites[0].type != 39) {
                    sprites[0].animation.finished = true;
                    sprites[0].moving = false;
                    sprites[0].phase = 30;
                    ballX = sprites[39].posX << 7;
                    ballY = sprites[39].posY << 7;
                    sprites[0].type = 39;
                    sprites[39].animation.finished = false;
                    sprites[39].animation.frame = 0;
                    velocityX = 0;
                    velocityY = 0;
                    addScore(sprites[type].points << 1, selected);
                    cameraTop = sprites[39].posY - (screenHeight >> 2);
                    break;
                }
                velocityX += (int)(sprites[1].velocity * dot * cosA >> 31);
                velocityY += (int)(sprites[1].velocity * dot * sinA >> 31);
                break;

            // Gates 40 and 41: passing one right after the other, in either order, scores 4000
            // with one of two banners; the ball type remembers the last gate.
            case 40:
                if (sprites[0].type == 41) {
                    addScore(4000, selected);
                    showMessage(text(92 + Math.abs(rng.nextInt() % 2)));
                }
                sprites[0].type = 40;
                break;

            case 41:
                if (sprites[0].type == 40) {
                    addScore(4000, selected);
                    showMessage(text(92 + Math.abs(rng.nextInt() % 2)));
                }
                sprites[0].type = 41;
                break;

            // Ramp exit: restores the draw passes and, through sprites[1].visible, the table map.
            case 60:
                velocityX = 0;
                sprites[8].animation.flags = 1;
                sprites[35].animation.flags = 1;
                sprites[36].animation.flags = 1;
                sprites[37].animation.flags = 1;
                sprites[1].visible = true;
                sprites[0].type = type;
                sprites[0].animation.flags = 1;
                break;

            // Lane counters: type - 53 gives sprite 8 for 61 (lamps 34-37) and sprite 9 for 62
            // (lamps 27-29). Type 61 scores sprite 8's points shifted left by the count, so 2, 4,
            // 8 and 16 times, and resets after the fourth. Type 62 scores sprite 9's points times
            // the count for counts 1 and 2, then 5000 each time; its counter is reset only by
            // resetGame.
            case 61:
            case 62:
                if (sprites[0].type == type) {
                    break;
                }
                sprites[0].type = type;
                sprites[type - 53].param++;
                int base = 34;
                int count = 4;
                if (type == 62) {
                    base = 27;
                    count = 3;
                    if (sprites[type - 53].param < 3) {
                        addScore(sprites[9].points * sprites[type - 53].param, selected);
                    } else {
                        addScore(5000, selected);
                        if (sprites[type - 53].param == 3) {
                            sprites[27 + sprites[type - 53].param - 1].setMode(false, 0, 1, 1);
                            sprites[27 + sprites[type - 53].param - 1].animation.finished = false;
                        }
                    }
                    showMessage(text(84 + Math.min(sprites[type - 53].param - 1, 3)));
                } else {
                    addScore(sprites[8].points << sprites[type - 53].param, selected);
                    showMessage(text(88 + sprites[type - 53].param - 1));
                }
                if (sprites[type - 53].param < count) {
                    sprites[base + sprites[type - 53].param].setMode(true, 0, 1, 99);
                    sprites[base + sprites[type - 53].param - 1].setMode(false, 0, 1, 1);
                    sprites[base + sprites[type - 53].param - 1].animation.finished = false;
                }
                if (sprites[type - 53].param >= count && type == 61) {
                    sprites[base + sprites[type - 53].param - 1].setMode(false, 0, 1, 1);
                    sprites[base + sprites[type - 53].param - 1].animation.finished = false;
                    sprites[type - 53].param = 0;
                    setSpritesRange(base, base + count - 1, true, 5);
                    sprites[base].setMode(true, 0, 1, 99);
                }
                break;

            default:
                break;
        }
        // Speed cap: when the two speeds sum past 2048 and either passes 1536, both shrink by an
        // eighth until each is at most 1536, keeping the direction. With velocityX 2400 and
        // velocityY 0: 2400, 2100, 1838, 1609, then 1408.
        if (Math.abs(velocityX) + Math.abs(velocityY) > 2048 && (Math.abs(velocityX) > 1536 || Math.abs(velocityY) > 1536)) {
            while (Math.abs(velocityX) > 1536) {
                velocityX -= velocityX >> 3;
                velocityY -= velocityY >> 3;
            }
            while (Math.abs(velocityY) > 1536) {
                velocityX -= velocityX >> 3;
                velocityY -= velocityY >> 3;
            }
        }
    }

    /**
     * Inclusive range; each sprite gets the same mode.
     */
    public final void setSpritesRange(int startIdx, int endIdx, boolean enabled, int count) {
        for (int i = startIdx; i < endIdx + 1; i++) {
            sprites[i].setMode(enabled, 0, 1, count);
        }
    }

    /**
     * Tests the ball's outline points (sprite 0's offset vectors) against the wall map and applies
     * the first wall found. The map has a 2-byte header, then a big-endian row offset per pixel
     * row; a row is a list of triples, a run length in pixels and a big-endian wall code. Runs are
     * summed until they pass the tested x, and that run's code applies. sprites[1].visible picks
     * the table map, otherwise the ramp map is used.
     */
    public final void collideBall(int ballTileX, int ballTileY) {
        if (screenState != 13) {
            return;
        }
        for (int vertexIdx = 0; vertexIdx < sprites[0].partCount; vertexIdx++) {
            int checkX = ballTileX + sprites[0].vectors[0][vertexIdx];
            int checkY = ballTileY + sprites[0].vectors[1][vertexIdx];
            int px = 0;
            int runPos = 0;
            short offset;
            if (sprites[1].visible) {
                offset = (short) ((sprites[1].tableMap[2 + (checkY * 2) + 1] & 0xff) + ((sprites[1].tableMap[2 + (checkY * 2)] & 0xff) << 8));
            } else {
                offset = (short) ((sprites[1].rampMap[2 + (checkY * 2) + 1] & 0xff) + ((sprites[1].rampMap[2 + (checkY * 2)] & 0xff) << 8));
            }
            // The loop ends only once the summed runs pass checkX.
            while (true) {
                byte runLength;
                if (sprites[1].visible) {
                    runLength = sprites[1].tableMap[offset + runPos];
                } else {
                    runLength = sprites[1].rampMap[offset + runPos];
                }
                px += runLength & 0xff;
                if (px > checkX) {
                    short wallInfo;
                    if (sprites[1].visible) {
                        wallInfo = (short) ((sprites[1].tableMap[offset + runPos + 2] & 0xff) + ((sprites[1].tableMap[offset + runPos + 1] & 0xff) << 8));
                    } else {
                        wallInfo = (short) ((sprites[1].rampMap[offset + runPos + 2] & 0xff) + ((sprites[1].rampMap[offset + runPos + 1] & 0xff) << 8));
                    }
                    // 1023 marks a run without a wall
                    if ((wallInfo & 0xffff) != 1023) {
                        applyForce(wallInfo, 0, false);
                        return;
                    }
                    break;
                }
                runPos += 3;
            }
        }
        // With no wall hit, a ball still typed as a target (10-12) goes back to type 1, so the
        // same target can score on the next pass.
        if (sprites[0].type >= 10 && sprites[0].type <= 12) {
            sprites[0].type = 1;
        }
        hitFlag = false;
    }

    /**
     * Returns the index of the first bound not below val, or 10 when val is above 90.
     */
    public static final int sqrtGuess(int val) {
        for (int i = 0; i < sqrtBounds.length; i++) {
            if (val <= sqrtBounds[i]) {
                return i;
            }
        }
        return sqrtBounds.length;
    }

    /**
     * Square root for ball-unit distances: a table guess from val >> 14, times 128, refined by one
     * Newton step. For 409600 (640 squared) 409600 >> 14 = 25 gives index 5, guess 640, and (640 +
     * 640) >> 1 = 640. For 102400, 6 gives index 3, guess 384, and (384 + 266) >> 1 = 325 against
     * a true 320. A zero guess returns 0 without dividing.
     */
    public static final int approxSqrt(int val) {
        int result;
        if ((result = sqrtGuess(val >> 14) << 7) != 0) {
            result = result + val / result >> 1;
        }
        return result;
    }

    /**
     * Flipper collision in two modes. With probeOnly it records in onFront which side of the
     * current flipper line the ball is on, and damps a nearly still ball resting near a fully
     * raised flipper. Otherwise it returns outside the flipper box, takes the left flipper for x
     * below 7296, and measures dist, the signed distance from the ball to the flipper line at the
     * interpolated step. Within 640 units (5 pixels) the ball is pushed out from the segment body
     * or, failing that, from end 0 or end 1.
     */
    public final void collideFlippers(int x, int y, boolean probeOnly) {
        activeSide = 0;
        if (!probeOnly && (y <= minY || y >= maxY || x <= minX || x >= maxX)) {
            return;
        }
        if (x < 7296) {
            activeSide = 2;
        } else {
            activeSide = 3;
        }
        int wallSet = (activeSide == 2) ? 0 : 1;
        byte apex = flipperSteps[wallSet][2];
        long cosA = GameObject.cos(segAngle[wallSet][0][apex]);
        long sinA = GameObject.sin(segAngle[wallSet][0][apex]);
        // Dot product of (segment start - ball) with the normal; the >> 24 brings the product back
        // to ball units.
        int dist = (int)((segStartX[wallSet][0][apex] - x) * cosA + (segStartY[wallSet][0][apex] - y) * sinA >> 24);
        if (probeOnly) {
            onFront = dist <= 0;
            // Step 4 is one end of the swing; a ball within 640 units of its start on the flipper
            // side, moving with less than 64 in total, keeps 102/128 of its velocity and sub-step.
            if (onFront && apex == 4 && segStartY[wallSet][0][apex] - y <= 640) {
                int wx = segStartX[wallSet][0][apex];
                if ((wallSet == 0 ? wx - 384 - 256 : wx) < x && x < (wallSet == 0 ? wx : wx + 384 + 256)) {
                    if (Math.abs(velocityX) + Math.abs(velocityY) < 64) {
                        velocityX = velocityX * 102 >> 7;
                        velocityY = velocityY * 102 >> 7;
                        stepX = stepX * 102 >> 7;
                        stepY = stepY * 102 >> 7;
                    }
                }
            }
            return;
        }
        if (Math.abs(dist) <= 640) {
            // contactX is the foot of the perpendicular from the ball onto the flipper line.
            int contactX = x + (int)(dist * cosA >> 24);
            int edgeBonus = 0;
            // Sequence 0 means the flipper is rising. At either end of the swing (step 0 or 4) the
            // flipper counts as moving only during the first two animation ticks, so a flipper
            // that has stopped does not strike.
            boolean rising = sprites[activeSide].animation.sequence == 0;
            boolean swingingUp = rising && apex > 0 && (apex < 4 || sprites[activeSide].animation.tick < 2);
            boolean swingingDown = !rising && apex < 4 && (apex > 0 || sprites[activeSide].animation.tick < 2);
            // A ball on the normal's side is struck by an upward swing, one on the other side by a
            // downward swing.
            boolean striking = onFront ? swingingUp : swingingDown;
            int x2;
            int x1;
            // x1 and x2 are the segment's horizontal extent, whichever end lies further right.
            if (segStartX[wallSet][0][apex] > segStartX[wallSet][1][apex]) {
                x2 = segStartX[wallSet][0][apex];
                x1 = segStartX[wallSet][1][apex];
            } else {
                x2 = segStartX[wallSet][1][apex];
                x1 = segStartX[wallSet][0][apex];
            }
            if (x1 <= contactX && contactX <= x2) {
                int depth;
                // Overlap with the 640 contact radius, never below 0.
                if ((depth = 640 - Math.abs(dist)) < 0) {
                    depth = 0;
                }
                int flipperTipDist = 0;
                int contactAngle = segAngle[wallSet][0][apex];
                // While striking, the push angle leans 3/8 toward the end step's angle and tilts
                // with how far out along the flipper the contact is, and edgeBonus kicks harder
                // further out. With the contact within 256 of end 0 and x2 - x1 = 1408:
                // flipperTipDist = (384 << 7) / 1792 = 27 and edgeBonus = 27 * -3584 >> 7 = -756.
                if (striking) {
                    int lCenter;
                    if ((lCenter = Math.abs(contactX - segStartX[wallSet][0][apex])) < 256) {
                        lCenter = 0;
                    }
                    flipperTipDist = (lCenter + 384 << 7) / (x2 - x1 + 384);
                    edgeBonus = flipperTipDist * -3584 >> 7;
                    int target;
                    if (swingingUp) {
                        if (apex == 4) {
                            contactAngle = segAngle[wallSet][0][apex - 1];
                        }
                        target = 0;
                    } else {
                        target = 4;
                    }
                    contactAngle = (5 * contactAngle + 3 * segAngle[wallSet][0][target] >> 3) + ((segAngle[wallSet][0][0] - segAngle[wallSet][0][1]) * flipperTipDist * 64 >> 14);
                }
                pushBall(x, y, contactAngle, !onFront, depth, edgeBonus);
                return;
            }
            // Not over the body: try the circle of radius 640 around end 0, pushing along the
            // angle halfway between this step and step 0.
            int dx = x - segStartX[wallSet][0][apex];
            int dy = y - segStartY[wallSet][0][apex];
            int distSq;
            if ((distSq = dx * dx + dy * dy) <= 640 * 640) {
                pushBall(x, y, segAngle[wallSet][0][apex] + segAngle[wallSet][0][0] >> 1, !onFront, 640 - approxSqrt(distSq), 0);
                return;
            }
            // Then the circle around end 1: the angle bends by up to 30 degrees with the distance
            // along the line from end 1, mirrored for the right flipper, by different amounts for
            // striking and resting contacts, and is wrapped into 0-359. A tipOffset of 320 on the
            // left gives bigBounce 30 * 320 / 640 = 15.
            dx = x - segStartX[wallSet][1][apex];
            dy = y - segStartY[wallSet][1][apex];
            if ((distSq = dx * dx + dy * dy) <= 640 * 640) {
                int tipOffset = Math.abs(contactX - segStartX[wallSet][1][apex]);
                int contactAngle = segAngle[wallSet][0][apex];
                if (striking) {
                    int target;
                    if (swingingUp) {
                        if (apex == 4) {
                            contactAngle = segAngle[wallSet][0][apex - 1];
                        }
                        target = 0;
                    } else {
                        target = 4;
                    }
                    contactAngle = 5 * contactAngle + 3 * segAngle[wallSet][0][target] >> 3;
                }
                int bigBounce = (wallSet != 0 ? -30 : 30) * tipOffset / 640;
                if (striking) {
                    if (onFront) {
                        contactAngle += bigBounce;
                    } else {
                        contactAngle += -2 * bigBounce;
                    }
                } else {
                    if (onFront) {
                        contactAngle += (11 * bigBounce) >> 2;
                    } else {
                        contactAngle += -2 * bigBounce;
                    }
                }
                if (contactAngle >= 360) {
                    contactAngle -= 360;
                }
                if (contactAngle < 0) {
                    contactAngle += 360;
                }
                // A striking tip contact gets the full -3584 boost; otherwise applyForce uses dot.
                int boost = striking ? -3584 : 0;
                pushBall(x, y, contactAngle, !onFront, 640 - approxSqrt(distSq), boost);
            }
        }
    }

    /**
     * Moves the ball out of a flipper to depth + 16 units from (x, y) along directionAngle, turned
     * by 180 degrees when flag is set (270 becomes 90), then applies a type-0 force in that
     * direction with directRedirect so it acts even if the ball already moves away. The ball type
     * becomes 2 unless it is 21, and hitFlag ends the caller's walk.
     */
    public final void pushBall(int x, int y, int directionAngle, boolean flag, int depth, int velocityRef) {
        if (flag) {
            if ((directionAngle += 180) >= 360) {
                directionAngle -= 360;
            }
        }
        depth += 16;
        int dx = (int)(depth * GameObject.cos(directionAngle) >> 24);
        int dy = (int)(depth * GameObject.sin(directionAngle) >> 24);
        ballX = x + dx;
        ballY = y + dy;
        applyForce((short) directionAngle, velocityRef, true);
        if (sprites[0].type != 21) {
            sprites[0].type = 2;
        }
        hitFlag = true;
    }

    /**
     * Walks the ball from (x1, y1) to (x2, y2) across pixel cells with a Bresenham line along the
     * longer axis, after testing the start point against the flippers. At each cell it tests the
     * flippers at a sub-position advanced by an equal share of the move, then the wall map,
     * stopping at the first contact. From x 1000 to 1500 the cells run from 1064 >> 7 = 8 to 1564
     * >> 7 = 12: four steps of 125 units.
     */
    public final void moveBall(int x1, int y1, int x2, int y2) {
        hitFlag = false;
        collideFlippers(x1, y1, false);
        if (hitFlag) {
            return;
        }
        int subX = x1;
        int subY = y1;
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Adding 64 rounds to the nearest pixel.
        int tileX = x1 + 64 >> 7;
        int tileY = y1 + 64 >> 7;
        int tileX2 = x2 + 64 >> 7;
        int tileY2 = y2 + 64 >> 7;
        int dyTile = tileY2 - tileY;
        int dxTile = tileX2 - tileX;
        int tileStepY;
        if (dyTile < 0) {
            dyTile = -dyTile;
            tileStepY = -1;
        } else {
            tileStepY = 1;
        }
        int tileStepX;
        if (dxTile < 0) {
            dxTile = -dxTile;
            tileStepX = -1;
        } else {
            tileStepX = 1;
        }
        // A move that stays inside one pixel is only tested against the flippers at its start.
        if (dxTile == 0 && dyTile == 0) {
            return;
        }
        int stepCount = dxTile > dyTile ? dxTile : dyTile;
        int subStepX = dx / stepCount;
        int subStepY = dy / stepCount;
        int twiceDy = dyTile << 1;
        int twiceDx;
        // X-major case: error decides when y takes a step; the other branch is the same with the
        // axes swapped.
        if ((twiceDx = dxTile << 1) > twiceDy) {
            int error = twiceDy - (twiceDx >> 1);
            while (tileX != tileX2) {
                if (error >= 0) {
                    tileY += tileStepY;
                    error -= twiceDx;
                }
                tileX += tileStepX;
                error += twiceDy;
                collideFlippers(subX += subStepX, subY += subStepY, false);
                if (hitFlag) {
                    return;
                }
                collideBall(tileX, tileY);
                if (hitFlag) {
                    return;
                }
            }
        } else {
            int error = twiceDx - (twiceDy >> 1);
            while (tileY != tileY2) {
                if (error >= 0) {
                    tileX += tileStepX;
                    error -= twiceDy;
                }
                tileY += tileStepY;
                error += twiceDx;
                collideFlippers(subX += subStepX, subY += subStepY, false);
                if (hitFlag) {
                    return;
                }
                collideBall(tileX, tileY);
                if (hitFlag) {
                    return;
                }
            }
        }
        hitFlag = false;
    }

    /**
     * One play frame, in this order: match round (which may leave state 13), pause keys, nudge
     * animation, nudge input, camera and table drawing, plunger launch, flipper animation, ball
     * physics in sub-steps, the hold timer of the holes, object updates, three draw passes, image
     * 30 and the status bar. The physics reads this frame's flipper steps, so the flipper updates
     * must come first.
     */
    public final void updateGame(Graphics g) {
        if (roundOver) {
            stepMatch();
            if (screenState != 13) {
                return;
            }
        }
        // Bits 1, 32 and 64 open the pause menu; play assets are freed now and reloaded through
        // the loader on resume.
        if ((newKeys & 97) != 0) {
            clearKeys();
            pauseChoice = 0;
            unloadAssets(true);
            screenState = 14;
            return;
        }
        // Type 200 is a running nudge: as phase counts down, titleX moves to 2 pixels right of
        // centre and then to centre, which ends the nudge.
        if (sprites[1].type == 200) {
            if (sprites[1].phase >= 0) {
                sprites[1].phase--;
                redrawBorders = true;
                if (sprites[1].phase - 2 <= 0) {
                    if (sprites[1].phase - 1 <= 0) {
                        titleX = screenWidth - titleWidth >> 1;
                        sprites[1].type = 0;
                        redrawBorders = true;
                    } else {
                        titleX = screenWidth - titleWidth + 4 >> 1;
                    }
                }
            } else {
                sprites[1].type = 0;
            }
        }
        // The '*' key nudges only while the ball moves on the open table: no nudge running, not
        // tilted, lamp 31 inactive, and the ball out of the plunger lane (ballX below 13824 and
        // either ballX at most 12416 or ballY at least 4736). Each nudge shifts the table 4 pixels
        // left and adds 256 to velocityX. sprites[1].param counts nudges and restarts when more
        // than 2 seconds passed since the last one; the third in a row tilts the ball.
        if ((newKeys & 0x80000) != 0 && sprites[1].type != 200 && !sprites[31].active && !roundOver && !tilted && ballX < 13824 && (ballX <= 12416 || ballY >= 4736) && sprites[0].moving) {
            long now = System.currentTimeMillis();
            redrawBorders = true;
            if (sprites[1].param == 0) {
                sprites[1].setState(200, 4, sprites[1].param);
                lastTilt = now;
            } else {
                if (now - lastTilt > 2000L) {
                    sprites[1].param = 0;
                    lastTilt = now;
                    sprites[1].setState(200, 4, sprites[1].param);
                } else {
                    lastTilt = now;
                    sprites[1].setState(200, 4, sprites[1].param);
                }
            }
            titleX = (screenWidth - titleWidth >> 1) - 4;
            velocityX += 256;
            if (sprites[1].param++ >= 2) {
                if (!sprites[19].animation.finished) {
                    setSpritesRange(19, 21, true, 1);
                }
                showMessage("TILT");
                tilted = true;
            } else {
                showMessage(text(94));
            }
        }
        drawTable(g);
        // Launches when there is a charge and the ball rests or sits at the lane start: velocityY
        // = ((-plungerCharge) << 7) - 64, so a charge of 9 gives -1216. The ball becomes type 13
        // and moving, with gravity on.
        if (plungerCharge > 0 && (!sprites[0].moving || ballX >= 14592 && ballY >= 26239)) {
            velocityX = 0;
            velocityY = -plungerCharge << 7;
            velocityY -= 64;
            ballX = 14592;
            ballY = 26240;
            for (int i = 31; i < 34; i++) {
                sprites[i].setMode(false, 0, 1, 1);
                sprites[i].animation.finished = true;
            }

            plungerCharge = 0;
            sprites[0].type = 13;
            sprites[0].moving = true;
            ballGravity = gravity;
        } else {
            plungerCharge = 0;
        }
        // Flipper frames are read right after their update; in sequence 1 the frame is mirrored to
        // period - 1 - frame so both sequences count positions the same way.
        sprites[2].update();
        sprites[3].update();
        int period = sprites[2].animation.frameCounts[0];
        int rawPos = sprites[2].animation.frame;
        if (sprites[2].animation.sequence == 1) {
            rawPos = period - 1 - rawPos;
        }
        flipperSteps[0][1] = (byte) rawPos;
        rawPos = sprites[3].animation.frame;
        if (sprites[3].animation.sequence == 1) {
            rawPos = period - 1 - rawPos;
        }
        flipperSteps[1][1] = (byte) rawPos;
        // Moving ball: gravity first, then the frame's velocity is split into sub-steps with the
        // flipper step interpolated from last frame to this one. A 2-frame flipper animation uses
        // 5 sub-steps over prev * 4 + diff * i, so 0 to 1 gives 0, 1, 2, 3, 4; a longer one uses 2
        // sub-steps over prev * 2 + diff * (i + 1), so 0 to 1 gives 1 and 2.
        if (sprites[0].moving) {
            velocityY += ballGravity;
            int posDiff1 = flipperSteps[0][1] - flipperSteps[0][0];
            int posDiff2 = flipperSteps[1][1] - flipperSteps[1][0];
            int stepNum = 0;
            int prevMul = 0;
            int prevOff = 0;
            if (period == 2) {
                stepNum = 5;
                prevMul = 4;
                prevOff = 0;
            } else {
                stepNum = 2;
                prevMul = 2;
                prevOff = 1;
            }
            // Taking half of ballGravity off uses the mid-frame vertical speed for the move.
            stepY = (velocityY - (ballGravity >> 1)) / stepNum;
            stepX = velocityX / stepNum;
            // The probe sets onFront from the position before this frame's move, which the
            // sub-step contact tests rely on.
            collideFlippers(ballX, ballY, true);
            for (int i = 0; i < stepNum; i++) {
                flipperSteps[0][2] = (byte) (posDiff1 * (i + prevOff) + flipperSteps[0][0] * prevMul);
                flipperSteps[1][2] = (byte) (posDiff2 * (i + prevOff) + flipperSteps[1][0] * prevMul);
                moveBall(ballX, ballY, ballX + stepX, ballY + stepY);
                // After a contact the remaining sub-steps use the new velocity; the step is still
                // added after the contact moved the ball.
                if (hitFlag) {
                    stepY = velocityY / stepNum;
                    stepX = velocityX / stepNum;
                }
                ballX += stepX;
                ballY += stepY;
            }
        } else if (sprites[0].phase > 0) {
            sprites[0].phase--;
        } else {
            switch (sprites[0].type) {
                // Hole 4 releases at pixel (100, 102) with velocity (-640, 768), relights lamp 30
                // and hides sprite 16.
                case 4:
                    ballX = 12800;
                    ballY = 13056;
                    velocityX = -640;
                    velocityY = 768;
                    sprites[0].moving = true;
                    sprites[0].animation.finished = false;
                    sprites[30].setMode(true, 0, 1, 99);
                    sprites[16].animation.finished = true;
                    sprites[16].setMode(false, 0, 1, 1);
                    ballX += velocityX;
                    ballY += velocityY;
                    break;

                // Hole 39 releases with velocityX -640 + (2 to 9) * 128, so -384 to 512, and
                // velocityY 768 or 896.
                case 39:
                    sprites[39].animation.finished = true;
                    ballX = sprites[39].posX << 7;
                    ballY = sprites[39].posY << 7;
                    velocityX = -640 + (2 + Math.abs(rng.nextInt() % 8) << 7);
                    velocityY = 768 + (Math.abs(rng.nextInt() % 2) << 7);
                    sprites[0].moving = true;
                    sprites[0].animation.finished = false;
                    ballX += velocityX;
                    ballY += velocityY;
                    break;

                default:
                    break;
            }
        }
        // Kept as the previous step for the next frame's interpolation.
        flipperSteps[1][0] = flipperSteps[1][1];
        flipperSteps[0][0] = flipperSteps[0][1];
        // Ball sprite position in pixels, rounded, 3 pixels (384 units) below the physics point.
        sprites[0].setPosition(ballX + 64 >> 7, ballY + 384 + 64 >> 7);
        // Flippers 2 and 3 were already updated above.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] != null && i != 2 && i != 3) {
                sprites[i].update();
            }
        }

        // Draw passes follow animation.flags 0, 1, 2, so objects set to pass 2, such as the ball
        // on the ramp, draw on top.
        for (int layer = 0; layer < 3; layer++) {
            for (int i = 0; i < spriteCount; i++) {
                if (sprites[i] != null && sprites[i].animation != null && sprites[i].animation.flags == layer) {
                    sprites[i].draw(g);
                }
            }
        }
        drawSprite(g, (byte) 30, 0, 0, imageWidths[30], imageWidths[30], 48 + titleX, mapHeight - 13 - scrollY, 0);
        drawMessage(g);
    }

    /**
     * Precomputes the five flipper steps for both sides: spread runs -21, -11, 0, 10, 21 degrees
     * (i * 42 / 4 rounded down). Segment ends lie 384 and 1792 units from a pivot at (4480,
     * 25216), pixel (35, 197), on the left and mirrored around (9600, 25216), pixel (75, 197), on
     * the right. The flipper box comes from the step 0 and step 4 tips with a 768-unit margin.
     */
    public final void initTables() {
        for (int i = 0; i < 5; i++) {
            int spread = -21 + (i * 2 * 21) / 4;
            segAngle[0][0][i] = (short) (270 - spread);  // left wall angle = 270 - spread
            segAngle[1][0][i] = (short) (270 + spread);  // right wall angle = 270 + spread
            int angle;
            // A negative spread wraps to 339-359 degrees for cos and sin.
            if ((angle = spread + 0) < 0) {
                angle += 360;
            }
            for (int end = 0; end < 2; end++) {
                int offX = (int) (GameObject.cos(angle) * sinScales[end] >> 24);
                int offY = (int) (GameObject.sin(angle) * sinScales[end] >> 24);
                segStartX[0][end][i] = 4480 + offX;
                segStartY[0][end][i] = 25216 - offY;
                segStartX[1][end][i] = 9600 - offX;
                segStartY[1][end][i] = 25216 - offY;
            }
        }

        flipperSteps[0][0] = 0;
        flipperSteps[1][0] = 0;
        minX = segStartX[0][0][0] - 768;
        maxX = segStartX[1][0][0] + 768;
        minY = segStartY[0][1][4] - 768;
        maxY = segStartY[0][1][0] + 768;
    }

    /**
     * Leaves the color at black for the drawing that follows.
     */
    public final void fillScreen(Graphics g, int r, int g1, int b) {
        g.setColor(r, g1, b);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x000000);
    }

    /**
     * Creates a player for each track at start-up without starting it; any failure disables audio
     * and drops the array.
     */
    public final void loadMusic() {
        try {
            for (int i = 0; i < players.length; i++) {
                players[i] = Manager.createPlayer(PinballGame.class.getResourceAsStream("/m" + i + ".mid"), "audio/midi");
            }
        } catch (Exception e) {
            audioSupported = false;
            players = null;
        }
    }

    /**
     * Intro states 0-2 each show splash image 8 + state centred for 2 seconds, then free it and
     * load the next. At state 2 the timeout loads the menu images, settings and scores, both
     * fonts, the character map, menu strings and music, then goes to the language menu on a first
     * run or the sound menu otherwise. Image 10, the last splash, stays loaded because drawTitle
     * keeps drawing it.
     */
    public final void drawIntro(Graphics g) {
        int imageIndex;
        if ((imageIndex = 8 + screenState) == 8 && images[8] == null) {
            touchTimer();
            loadImage(imageIndex);
        }
        fillScreen(g, bgRed, bgGreen, bgBlue);
        drawSprite(g, (byte) imageIndex, 0, scrollY, imageWidths[imageIndex], imageHeights[imageIndex], screenWidth - imageWidths[imageIndex] >> 1, screenHeight - imageHeights[imageIndex] >> 1, 0);
        if (timeElapsed(2)) {
            if (screenState == 2) {
                loadImage(33);
                loadImage(44);
                loadImage(45);
                loadImage(4);
                saveLoadRecords(false);
                soundChoice = (byte) (soundEnabled ? 0 : 1);
                screenState = !firstRun ? 5 : 4;
                loadImage(5);
                loadImage(18);
                charWidths = readResource("/fs");
                fontWidths = readResource("/fb");
                charOffsets = new short[charWidths.length];
                // Running sum of glyph widths gives each glyph's x in its strip.
                for (int i = 1; i < charWidths.length; i++) {
                    charOffsets[i] = (short) (charOffsets[i - 1] + charWidths[i - 1]);
                }

                fontOffsets = new short[fontWidths.length];
                for (int i = 1; i < fontWidths.length; i++) {
                    fontOffsets[i] = (short) (fontOffsets[i - 1] + fontWidths[i - 1]);
                }

                // Digits map to glyphs 0-9 and A-Z to 10-35; the entries that follow map
                // punctuation and Latin-1 letters, upper and lower case sharing a glyph.
                charIndex = new byte[256];
                for (int i = 0; i < charIndex.length; i++) {
                    charIndex[i] = -1;
                }

                for (int i = 48; i < 58; i++) {
                    charIndex[i] = (byte) (i - 48);
                }

                for (int i = 65; i <= 90; i++) {
                    charIndex[i] = (byte) (10 + (i - 65));
                }

                charIndex[47] = 36;
                charIndex[33] = 37;
                charIndex[58] = 38;
                charIndex[63] = 39;
                charIndex[46] = 40;
                charIndex[45] = 41;
                charIndex[39] = 42;
                charIndex[202] = 43;
                charIndex[234] = 43;
                charIndex[201] = 44;
                charIndex[233] = 44;
                charIndex[200] = 45;
                charIndex[232] = 45;
                charIndex[199] = 46;
                charIndex[231] = 46;
                charIndex[212] = 47;
                charIndex[244] = 47;
                charIndex[42] = 48;
                charIndex[34] = 49;
                charIndex[192] = 50;
                charIndex[224] = 50;
                charIndex[44] = 51;
                charIndex[236] = 52;
                charIndex[209] = 53;
                charIndex[241] = 53;
                charIndex[218] = 54;
                charIndex[250] = 54;
                charIndex[193] = 55;
                charIndex[225] = 55;
                charIndex[211] = 56;
                charIndex[243] = 56;
                charIndex[170] = 57;
                charIndex[161] = 58;
                charIndex[237] = 59;
                charIndex[205] = 59;
                charIndex[246] = 60;
                charIndex[228] = 61;
                charIndex[252] = 62;
                charIndex[35] = 63;
                charIndex[217] = 64;
                charIndex[249] = 64;
                charIndex[140] = 65;
                charIndex[156] = 65;

                menuStrings = readStrings("/menu_strings.str");
                // Each language has 79 menu strings, so the count is the total divided by 79.
                languageCount = (byte) (menuStrings.length / 79);
                StringBuffer sb = new StringBuffer(30);
                // Name entry cycles through these 27 characters.
                for (char ch = 'A'; ch <= 'Z'; ch++) {
                    sb.append(ch);
                }

                sb.append(' ');
                alphabet = sb.toString();
                loadMusic();
            } else {
                images[imageIndex] = null;
                screenState++;
                loadImage(imageIndex + 1);
            }
            touchTimer();
        }
    }

    /**
     * Moves to the next player whose score would enter the table (rankIndex below maxEntries),
     * skipping the others. When none is left it returns to the main menu; otherwise it opens name
     * entry with every letter reset to 'A' and the cursor on the first. Callers start from
     * selected = -1 so player 0 is checked first.
     */
    private final void nextName() {
        for (selected++; selected < playerCount && rankIndex() >= maxEntries; selected++) {
            ;
        }
        if (selected == playerCount) {
            choice = 0;
            screenState = 6;
            return;
        }
        screenState = 15;
        if (nameBuffer == null) {
            nameBuffer = new StringBuffer();
            nameBuffer.setLength(nameLength);
        }
        cursorIndex = 0;
        for (int i = 0; i < nameLength; i++) {
            nameBuffer.setCharAt(i, 'A');
        }
    }

    /**
     * Closing wipe: white bands grow 10 pixels per frame from top and bottom until they meet; at
     * 176 pixels high 10 * (wipeStep + 1) first reaches 88 at wipeStep 8. It then shows string 77
     * centred, and 2 seconds later starts name entry and, with sound on, track 0.
     */
    public final void wipeScreen(Graphics g) {
        if (menuReady) {
            if (!timeElapsed(2)) {
                return;
            }
            selected = -1;
            nextName();
            if (soundEnabled) {
                playTrack(0, true, -1);
                return;
            }
        } else {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, screenWidth, 10 * (wipeStep + 1));
            g.fillRect(0, screenHeight - 10 * (wipeStep + 1), screenWidth, 10 * (wipeStep + 1));
            if (10 * (wipeStep + 1) >= screenHeight >> 1) {
                menuReady = true;
                drawString(g, text(77), 0, screenHeight - fontHeight >> 1, 0, (byte) 5, 1, screenWidth);
                touchTimer();
            }
            wipeStep++;
        }
    }

    /**
     * Match round, one phase every 3 seconds with phase 0 at once: 0 draws 0-9 for every player
     * and lists the draws, 1 draws the target, 2 lists the players whose draw matches, 3 restores
     * the banner time and either starts match balls from player 0 or ends the game.
     */
    private final void stepMatch() {
        if (matchPhase == 0 || timeElapsed(3)) {
            switch (matchPhase) {
                case 0:
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < playerCount; i++) {
                        rolls[i] = randomInt(10);
                        if (i > 0) {
                            sb.append(" - ");
                        }
                        sb.append(text(79).substring(0, 1) + (i + 1) + " " + rolls[i]);
                    }

                    messageDuration = 3000L;
                    showMessage(sb.toString());
                    break;

                case 1:
                    targetRoll = randomInt(10);
                    showMessage(text(96) + ": " + targetRoll);
                    break;

                case 2:
                    matchFound = false;
                    StringBuffer sb1 = new StringBuffer();
                    for (int i = 0; i < playerCount; i++) {
                        if (rolls[i] == targetRoll) {
                            if (matchFound) {
                                sb1.append(" - ");
                            }
                            sb1.append(text(79).substring(0, 1) + (i + 1) + " " + rolls[i]);
                            matchFound = true;
                        }
                    }

                    if (matchFound) {
                        showMessage(sb1.toString());
                    } else {
                        showMessage(text(97));
                    }
                    break;

                case 3:
                    messageDuration = 2000L;
                    roundOver = false;
                    selected = 0;
                    if (matchFound) {
                        playMatchBall();
                    } else {
                        gameOver();
                    }
                    return;

                default:
                    break;
            }
            matchPhase++;
            touchTimer();
        }
    }

    /**
     * Match ball for the current player: played only if the roll matched, otherwise stage 5 moves
     * on through advanceStage.
     */
    private final void playMatchBall() {
        stage = 4;
        if (rolls[selected] == targetRoll) {
            resetGame();
        } else {
            stage++;
            advanceStage();
        }
    }

    /**
     * Moves play on after a drained ball. Stages 0 and 1 pass to the next player and, after the
     * last, to the next stage with player 0. Stage 2 gives a one-time extra ball (stage 3) to a
     * player whose score beats every table entry, else passes on; after the last player it starts
     * the match round without resetting the ball. Stage 3 goes back to 2 and passes on. Stage 4
     * may also grant the extra ball, then leads to 5, which tries the next player's match ball or
     * ends the game.
     */
    private final void advanceStage() {
        switch (stage) {
            case 2:
                if (rankIndex() == 0 && !extraBallWon[selected]) {
                    showMessage(text(95));
                    extraBallWon[selected] = true;
                    stage++;
                    break;
                }
                if (selected == playerCount - 1) {
                    roundOver = true;
                    matchPhase = 0;
                    return;
                }
                selected++;
                break;

            case 3:
                stage--;
                if (selected == playerCount - 1) {
                    roundOver = true;
                    matchPhase = 0;
                    return;
                }
                selected++;
                break;

            case 4:
                if (rankIndex() == 0 && !extraBallWon[selected]) {
                    showMessage(text(95));
                    extraBallWon[selected] = true;
                    stage++;
                    break;
                }
                stage++;
                advanceStage();
                return;

            case 5:
                if (selected < playerCount - 1) {
                    selected++;
                    playMatchBall();
                } else {
                    gameOver();
                }
                return;

            default:
                selected++;
                if (selected == playerCount) {
                    stage++;
                    selected = 0;
                }
                break;
        }
        resetGame();
    }

    /**
     * Runs one frame of the current screen. needsPaint is cleared on entry and set again on exit,
     * so a paint arriving inside render does nothing.
     */
    public final void render(Graphics g) {
        if (!needsPaint) {
            return;
        }
        needsPaint = false;
        updateMusic();
        switch (screenState) {
            case 0:
            case 1:
            case 2:
                drawIntro(g);
                break;

            case 3:
                // Loader: one step per frame with a progress bar filling loadStep / 13 of its
                // width. Object construction is skipped once loaded is set, and a resume keeps
                // scores, level and the ball.
                switch (loadStep) {
                    default:
                        break;

                    // New game: per-player arrays sized by playerCount, step size 40000, a
                    // time-seeded generator and level 0.
                    case 0:
                        if (!resumed) {
                            selected = 0;
                            stage = 0;
                            extraBallWon = new boolean[playerCount];
                            rolls = new int[playerCount];
                            scores = new int[playerCount];
                            steps = new int[playerCount];
                            thresholds = new int[playerCount];
                            for (int i = 0; i < playerCount; i++) {
                                steps[i] = 40000;
                            }
                            rng = new Random(System.currentTimeMillis());
                            message = "";
                            level = 0;
                            bonusCount = 0;
                        }
                        g.setClip(0, 0, screenWidth, screenHeight);
                        fillScreen(g, bgRed, bgGreen, bgBlue);
                        drawSprite(g, (byte) 10, 0, 0, imageWidths[10], imageHeights[10], screenWidth - imageWidths[10] >> 1, topMargin, 0);
                        drawString(g, text(resumed ? 48 : 51), 4, (screenHeight - (smallGap << 1)) - (fontHeight << 1), 0, (byte) 5, 4, screenWidth);
                        break;

                    // /a.bin starts with a 2-byte little-endian count followed by that many 4-byte
                    // offsets.
                    case 1:
                        if (!loaded) {
                            fileData = readResource("/a.bin");
                            int pos = 0;
                            offsetCount = readShort(fileData, 0);
                            pos += 2;
                            fileOffsets = new int[offsetCount];
                            for (int i = 0; i < offsetCount; i++) {
                                fileOffsets[i] = readInt(fileData, pos);
                                pos += 4;
                            }
                        }
                        break;

                    // Frees menu-only assets and reloads image 5 with the 13-byte block from
                    // offset 62 moved into place; unloadAssets sets the offset back to 0.
                    case 2:
                        fontWidths = null;
                        images[18] = null;
                        menuStrings = null;
                        images[33] = null;
                        images[44] = null;
                        images[45] = null;
                        images[5] = null;
                        imageOffsets[5] = 62;
                        imageLengths[5] = 3;
                        loadImage(5);
                        gameStrings = readStrings("/ingame_strings.str");
                        break;

                    case 3:
                        if (!loaded) {
                            GameObject.loadFixedTable(readStrings("/sincos.str"));
                        }
                        loadImage(2);
                        loadImage(3);
                        break;

                    // On a new game the table height, the centred table x and a bottom-aligned
                    // camera (12 pixels added for the status bar) are set.
                    case 4:
                        if (!loaded) {
                            loadImage(30);
                        }
                        loadImage(0);
                        loadImage(1);
                        if (!resumed) {
                            mapHeight = imageHeights[1] + imageHeights[2] + imageHeights[0];
                            titleWidth = imageWidths[0];
                            titleX = screenWidth - titleWidth >> 1;
                            scrollY = (mapHeight - screenHeight) + 12;
                            cameraTop = (mapHeight - screenHeight) + 12;
                        }
                        break;

                    // Ball at pixel (114, 205) and the two flippers.
                    case 5:
                        if (!loaded) {
                            sprites[0] = new GameObject(0, 0, (byte) 4, 114, 205, 0, 0);
                            ballX = 14592;
                            ballY = 26240;
                            velocityX = 0;
                            velocityY = 0;
                            sprites[2] = new GameObject(2, 1, (byte) 6, 41, 206, 0, 0);
                            sprites[3] = new GameObject(3, 2, (byte) 47, 70, 206, 0, 0);
                        }
                        break;

                    case 6:
                        if (!loaded) {
                            initTables();
                            sprites[5] = new GameObject(5, 3, (byte) 7, 46, 71, 0, 0);
                            sprites[6] = new GameObject(6, 3, (byte) 7, 78, 71, 0, 0);
                            sprites[7] = new GameObject(7, 24, (byte) 43, 62, 92, 0, 0);
                            sprites[9] = new GameObject(9, -1, (byte) -1, 11, 94, 0, 0);
                            sprites[10] = new GameObject(10, 5, (byte) 12, 50, 42, 0, 0);
                            sprites[11] = new GameObject(11, 6, (byte) 13, 63, 44, 0, 0);
                            sprites[12] = new GameObject(12, 7, (byte) 14, 74, 44, 0, 0);
                            sprites[15] = new GameObject(15, 8, (byte) 15, 77, 179, 0, 0);
                        }
                        break;

                    case 7:
                        if (!loaded) {
                            sprites[17] = new GameObject(17, 8, (byte) 49, 32, 179, 0, 0);
                            sprites[19] = new GameObject(19, 9, (byte) 16, 8, 185, 0, 0);
                            sprites[20] = new GameObject(20, 9, (byte) 16, 102, 185, 0, 0);
                            sprites[21] = new GameObject(21, 9, (byte) 16, 56, 208, 0, 0);
                            sprites[22] = new GameObject(22, 11, (byte) 20, 25, 129, 0, 0);
                        }
                        break;

                    case 8:
                        if (!loaded) {
                            sprites[23] = new GameObject(23, 12, (byte) 21, 62, 105, 0, 0);
                            sprites[24] = new GameObject(24, 13, (byte) 22, 94, 130, 0, 0);
                            sprites[25] = new GameObject(25, 13, (byte) 22, 73, 167, 0, 0);
                            sprites[26] = new GameObject(26, 14, (byte) 23, 38, 167, 0, 0);
                            sprites[13] = new GameObject(13, 10, (byte) 19, 114, 240, 0, 0);
                            sprites[30] = new GameObject(30, 21, (byte) 29, 88, 124, 0, 0);
                        }
                        break;

                    case 9:
                        if (!loaded) {
                            sprites[31] = new GameObject(31, 19, (byte) 48, 113, 194, 0, 0);
                            sprites[32] = new GameObject(32, 19, (byte) 17, 114, 157, 0, 0);
                            sprites[33] = new GameObject(33, 19, (byte) 17, 113, 116, 0, 0);
                            sprites[29] = new GameObject(27, 20, (byte) 28, 30, 72, 0, 0);
                            sprites[28] = new GameObject(28, 20, (byte) 28, 39, 95, 0, 0);
                            sprites[27] = new GameObject(29, 20, (byte) 28, 49, 117, 0, 0);
                            sprites[34] = new GameObject(34, 15, (byte) 24, 94, 88, 0, 0);
                            sprites[35] = new GameObject(35, 16, (byte) 25, 110, 34, 0, 0);
                        }
                        break;

                    case 10:
                        if (!loaded) {
                            sprites[36] = new GameObject(36, 17, (byte) 26, 98, 12, 0, 0);
                            sprites[37] = new GameObject(37, 18, (byte) 27, 72, 12, 0, 0);
                            sprites[18] = new GameObject(18, 22, (byte) 31, 22, 204, 0, 0);
                            sprites[16] = new GameObject(16, 23, (byte) 32, 100, 105, 0, 0);
                            sprites[39] = new GameObject(39, 25, (byte) 46, 62, 92, 0, 0);
                        }
                        break;

                    case 11:
                        if (!loaded) {
                            sprites[8] = new GameObject(8, 4, (byte) 11, 89, 52, 0, 0);
                            sprites[1] = new GameObject(1, -1, (byte) -1, 60, 60, 0, 0);
                            loadImage(42);
                            loaded = true;
                        }
                        break;

                    // Level sprite 38 on a new game, and the two wall maps, which unloadAssets
                    // frees when pausing.
                    case 12:
                        if (!resumed) {
                            sprites[38] = new GameObject(38, 26, (byte) (34 + (level << 1)), levelDisplayPositions[0], levelDisplayPositions[1], 0, 0);
                        }
                        if (sprites[1].tableMap == null) {
                            sprites[1].tableMap = readResource("/b");
                            sprites[1].rampMap = readResource("/br");
                        }
                        break;

                    // Last step: the level's table piece, a fresh ball on a new game, the
                    // play-area height, then warm-up in state 17.
                    case 13:
                        loadImage(35 + (level << 1));
                        if (!resumed) {
                            resetGame();
                        }
                        loadStep = 0;
                        viewHeight = screenHeight - 12;
                        screenState = 17;
                        needsPaint = true;
                        return;
                }
                // Progress bar across the bottom; step 12 also stops track 0.
                g.setColor(0, 0, 180);
                g.setClip(4, screenHeight - fontHeight - smallGap, screenWidth - 8 + 1, fontHeight + 1);
                g.drawRect(4, screenHeight - fontHeight - smallGap, screenWidth - 8, fontHeight);
                g.fillRect(4, screenHeight - fontHeight - smallGap, (loadStep * (screenWidth - 8)) / 13, fontHeight);
                if (loadStep == 12) {
                    if (soundEnabled && currentTrack == 0) {
                        stopTrack();
                    }
                }
                loadStep++;
                break;

            case 4:
                drawLanguageMenu(g);
                break;

            case 5:
                drawSoundMenu(g);
                break;

            case 6:
                drawMainMenu(g);
                break;

            case 8:
                drawPlayerCount(g);
                break;

            case 9:
                drawHighScores(g);
                break;

            case 10:
                drawOptions(g);
                break;

            case 11:
                drawHelp(g);
                break;

            case 12:
                drawCredits(g);
                break;

            case 13:
                updateGame(g);
                break;

            case 14:
                drawPauseMenu(g);
                break;

            case 15:
                drawNameInput(g);
                break;

            case 16:
                wipeScreen(g);
                break;

            // Warm-up: unless resuming, runs three play frames with a charge of 9 into a 10 x 10
            // off-screen image, then puts the ball back at the plunger at rest, with type 14 and
            // lamps 31-33 as in resetGame. Then it clears keys, fills the background and enters
            // play.
            case 17:
                if (!skipWarmup) {
                    plungerCharge = 9;
                    Graphics offscreenGraphics = Image.createImage(10, 10).getGraphics();
                    for (int i = 0; i < 3; i++) {
                        clearKeys();
                        updateGame(offscreenGraphics);
                    }

                    plungerCharge = 0;
                    velocityX = 0;
                    velocityY = 0;
                    ballX = 14592;
                    ballY = 26240;
                    sprites[0].type = 14;
                    ballGravity = 0;
                    for (int i = 31; i < 34; i++) {
                        sprites[i].setMode(true, 33 - i, 1, 99);
                        sprites[i].animation.finished = true;
                    }
                }
                skipWarmup = false;
                needsRedraw = true;
                redrawBorders = true;
                clearKeys();
                fillScreen(g, bgRed, bgGreen, bgBlue);
                screenState = 13;
                break;

            default:
                break;
        }
        needsPaint = true;
    }

    /**
     * Draws one glyph by clipping to its cell and drawing the whole font strip shifted left by the
     * glyph's offset; a-z is folded to A-Z. Returns the glyph width and leaves the clip at the
     * full screen.
     */
    public final int drawChar(Graphics g, int ch, int x, int y, byte font) {
        if (ch >= 97 && ch <= 122) {
            ch -= 32;
        }
        int width = 0;
        byte glyph = charIndex[ch];
        if (font == 5) {
            width = charWidths[glyph];
            g.setClip(x, y, width, fontHeight);
            g.drawImage(images[5], x - charOffsets[glyph], y, 20);
        } else {
            width = fontWidths[glyph];
            g.setClip(x, y, width, secondFontHeight);
            g.drawImage(images[18], x - fontOffsets[glyph], y, 20);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        return width;
    }

    /**
     * Pixel width of str in a font: spaces count 3, codes below 32 count nothing, lowercase counts
     * as uppercase.
     */
    public static final int textWidth(String str, byte font) {
        int width = 0;
        for (int i = 0; i < str.length(); i++) {
            int ch;
            if ((ch = str.charAt(i)) >= 97 && ch <= 122) {
                ch -= 32;
            }
            if (ch < 32) {
                continue;
            }
            if (ch == 32) {
                width += 3;
            } else if (font == 5) {
                width += charWidths[charIndex[ch]];
            } else {
                width += fontWidths[charIndex[ch]];
            }
        }

        return width;
    }

    /**
     * Draws str and returns its start x. Flag 1 centres it in bgWidth, flag 8 right-aligns it to
     * end at rightAnchor, otherwise it starts at x; glyphs always go at x + offset, so centring
     * and right-aligning callers pass x = 0. A 40-pixel string centred in 132 starts at 46. A
     * newline moves down one line of the font and restarts at x, without re-centring.
     */
    public final int drawString(Graphics g, String str, int x, int y, int rightAnchor, byte font, int flags, int bgWidth) {
        int offset = 0;
        int drawX;
        if ((flags & 1) != 0) {
            drawX = offset = (bgWidth - textWidth(str, font)) >> 1;
        } else if ((flags & 8) != 0) {
            drawX = offset = rightAnchor - textWidth(str, font);
        } else {
            drawX = x;
        }
        for (int i = 0; i < str.length(); i++) {
            char ch;
            if ((ch = str.charAt(i)) < ' ') {
                if (ch == '\n') {
                    if (font == 5) {
                        y += fontHeight;
                    } else {
                        y += secondFontHeight;
                    }
                    offset = 0;
                }
            } else if (ch == ' ') {
                offset += 3;
            } else {
                offset += drawChar(g, ch, x + offset, y, font);
            }
        }

        return drawX;
    }

    /**
     * A press or repeat replaces the whole mask, so only the latest key counts as held.
     */
    public final void keyPressed(int key) {
        keyState = keyMask(key);
    }

    public final void keyRepeated(int key) {
        keyState = keyMask(key);
    }

    /**
     * Clears the key's bit if held; a release of a key not held is kept in releasedKeys.
     */
    public final void keyReleased(int key) {
        if ((keyState & keyMask(key)) != 0) {
            keyState &= ~keyMask(key);
        } else {
            releasedKeys |= keyMask(key);
        }
    }

    /**
     * Maps key codes to bits, several codes sharing one bit so menus treat them alike: codes 1 and
     * '2' move up, 6 and '8' down, 2 and '4' left, 5 and '6' right. Menus group the bits: 0x280a
     * moves back, 0x28014 forward, 0x4041 selects, 0x20 is back, and '*' (0x80000) nudges the
     * table.
     */
    private static final int keyMask(int key) {
        switch (key) {
            default:
                break;

            case 35: // '#'
                return 0x100000;

            case 42: // '*'
                return 0x80000;

            case 48: // '0'
                return 512;

            case 50: // '2'
                return 2048;

            case 52: // '4'
                return 8192;

            case 53: // '5'
                return 16384;

            case 54: // '6'
                return 32768;

            case 56: // '8'
                return 131072;

            case -62:
                return 16;

            case -61:
                return 8;

            case -60:
                return 4;

            case -59:
                return 2;

            case -26:
                return 16384;

            case -4:
                return 64;

            case -1:
                return 32;

            case 1:
                return 2;

            case 2:
                return 8;

            case 5:
                return 16;

            case 6:
                return 4;

            case 21:
                return 32;

            case 22:
                return 64;
        }
        return 0;
    }

    /**
     * Each paint takes newKeys as the bits set now but not at the previous paint, so a held key
     * counts once, then renders.
     */
    public final void paint(Graphics g) {
        newKeys = ~prevKeys & keyState;
        prevKeys = keyState;
        render(g);
    }

    /**
     * Leaving pause makes this canvas current again before repainting.
     */
    public final void refresh() {
        if (paused) {
            paused = false;
            needsPaint = true;
            Display.getDisplay(CMIDlet.instance).setCurrent(this);
        }
        repaint();
    }

    public final void pause() {
        paused = true;
        needsPaint = true;
    }

    /**
     * showNotify and hideNotify only set flags; on its next frame run restarts music, or stops it
     * and opens the pause menu.
     */
    public final void showNotify() {
        visible = true;
        paused = false;
    }

    public final void hideNotify() {
        hidden = true;
        visible = false;
        paused = true;
    }

    /**
     * Frame loop: handles hide and show events, repaints and waits for the paint unless paused,
     * then sleeps in 10 ms slices until 66 ms have passed since the frame began, about 15 frames
     * per second. After quit it stops music and ends the application.
     */
    public final void run() {
        quit = false;
        while (!quit) {
            frameStart = System.currentTimeMillis();
            if (hidden) {
                hidden = false;
                stopTrack();
                clearKeys();
                if (screenState == 13) {
                    pauseChoice = 0;
                    unloadAssets(true);
                    screenState = 14;
                }
            }
            if (visible) {
                visible = false;
                // Music resumes on show except on the sound menu, unless that menu was opened from
                // options.
                if (soundEnabled && (screenState != 5 || returnScreen == 10)) {
                    playTrack(currentTrack, true, -1);
                }
            }
            if (!paused) {
                repaint();
                serviceRepaints();
            }
            while (System.currentTimeMillis() - frameStart < 66L) {
                try {
                    Thread.sleep(10L);
                    Thread.yield();
                } catch (InterruptedException e) {
                }
            }
        }
        stopTrack();
        CMIDlet.instance.destroyApp(true);
    }

    /**
     * Reads data.length bytes one at a time.
     */
    public static final void readFully(InputStream is, byte data[]) throws IOException {
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) is.read();
        }
    }

    /**
     * Reads a resource whose first 4 bytes give, little-endian, the number of bytes that follow,
     * and returns those bytes. On an exception it returns null or the array as far as it was read.
     */
    public static final byte[] readResource(String path) {
        byte data[] = null;
        try {
            resourceStream = path.getClass().getResourceAsStream(path);
            data = new byte[(resourceStream.read() & 0xff) + ((resourceStream.read() & 0xff) << 8) + (((resourceStream.read() & 0xff) + ((resourceStream.read() & 0xff) << 8)) << 16)];
            readFully(resourceStream, data);
            resourceStream.close();
            resourceStream = null;
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Draws the w x h area at (srcX, srcY) of an image at (destX, destY), skipping areas wholly
     * off screen. A non-zero mirror takes the area at the same distance from the image's right
     * edge. The clip is intersected with the current one, then reset to the area below the
     * 12-pixel bar, which drawing that follows, menus included, inherits.
     */
    public static final void drawSprite(Graphics g, byte index, int srcX, int srcY, int w, int h, int destX, int destY, int mirror) {
        if (destX + w < 0 || destY + h < 0 || destX >= screenWidth || destY >= screenHeight) {
            return;
        }
        if (mirror != 0) {
            srcX = imageWidths[index] - srcX;
            srcX -= w;
        }
        g.clipRect(destX, destY, w, h);
        g.drawImage(images[index], destX - srcX, destY - srcY, 20);
        g.setClip(0, 12, screenWidth, screenHeight - 12);
    }

    /**
     * Moves the camera and draws the table. A rising ball in the top eighth of the view pulls
     * cameraTop up by 8 times its pixel speed; a falling ball past half the view drops it by half
     * a view; both are clamped to the map. scrollY then moves toward cameraTop by at most 20
     * pixels a frame. With viewHeight 164, a ball 10 pixels below cameraTop at velocityY -512
     * gives ballVelY -4 and raises cameraTop by 32.
     */
    public final void drawTable(Graphics g) {
        int ballVelY = velocityY >> 7;
        if ((ballY + 384 >> 7) - cameraTop < viewHeight >> 3 && ballVelY < 0) {
            cameraTop += ballVelY << 3;
            if (cameraTop < 0) {
                cameraTop = 0;
            }
        }
        if ((ballY + 384 >> 7) - cameraTop > viewHeight - (viewHeight >> 1) && ballVelY >= 0) {
            cameraTop += viewHeight >> 1;
            if (cameraTop > mapHeight - viewHeight) {
                cameraTop = mapHeight - viewHeight;
            }
        }
        if (scrollY < cameraTop) {
            if (scrollY + 20 >= mapHeight - viewHeight) {
                scrollY = mapHeight - viewHeight;
            } else {
                scrollY += 20;
            }
        }
        if (scrollY > cameraTop) {
            if (scrollY - 20 >= 0) {
                scrollY -= 20;
            } else {
                scrollY = 0;
            }
        }
        // Border strips of image 42 every 4 pixels down the left side of the table; the right side
        // follows after the table.
        if (redrawBorders) {
            for (int i = 3; i < (screenHeight >> 2) + 1; i++) {
                drawSprite(g, (byte) 42, 0, 0, imageWidths[42], imageHeights[42], -imageWidths[42] + titleX, i << 2, 0);
            }
        }
        g.setClip(0, 12, screenWidth, screenHeight - 12);
        // Image 1 is the top, scrolled by its source y; images 2, the level piece and 3 sit side
        // by side below it, and image 0 comes last at the bottom.
        drawSprite(g, (byte) 0, 0, 0, imageWidths[0], imageHeights[0], titleX, imageHeights[1] + imageHeights[2] + 12 - scrollY, 0);
        drawSprite(g, (byte) 1, 0, scrollY, imageWidths[1], imageHeights[1], titleX, 12, 0);
        drawSprite(g, (byte) 2, 0, 0, imageWidths[2], imageHeights[2], titleX, imageHeights[1] + 12 - scrollY, 0);
        drawSprite(g, (byte) 3, 0, 0, imageWidths[3], imageHeights[3], titleX + imageWidths[35 + (level << 1)] + imageWidths[2], imageHeights[1] + 12 - scrollY, 0);
        drawSprite(g, (byte) (35 + (level << 1)), 0, 0, imageWidths[35 + (level << 1)], imageHeights[35 + (level << 1)], imageWidths[2] + titleX, imageHeights[1] + 12 - scrollY, 0);
        if (redrawBorders) {
            for (int i = 3; i < (screenHeight >> 2) + 1; i++) {
                drawSprite(g, (byte) 42, 0, 0, imageWidths[42], imageHeights[42], titleWidth + titleX, i << 2, 0);
            }
            redrawBorders = false;
        }
    }

    /**
     * Little-endian readers; readInt puts the second short in the high half.
     */
    public static final short readUnsignedByte(byte data[], int offset) {
        return (short) (data[offset] & 0xff);
    }

    public static final short readShort(byte data[], int offset) {
        return (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
    }

    public static final int readInt(byte data[], int offset) {
        return readShort(data, offset) + (readShort(data, offset + 2) << 16);
    }

    /**
     * Saves or loads the single settings record of the game's record store. Layout: sound flag,
     * language, entry count, then per entry a length byte and the name bytes, a length byte and
     * the score digits; one entry "AB" scoring "100" takes 3 + 3 + 4 = 10 bytes. Saving overwrites
     * the first record or adds one; finding no record on load sets firstRun. Exceptions are
     * ignored and the store is closed afterwards.
     */
    private final void saveLoadRecords(boolean write) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("Pinball", true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if (write) {
                int dataSize = 0;
                for (byte i = 0; i < entryCount; i++) {
                    dataSize += names[i].length();
                    dataSize += entryScores[i].length();
                    dataSize += 2;
                }

                byte data[] = new byte[2 + dataSize + 1];
                data[0] = soundEnabled ? (byte) 1 : (byte) 0;
                data[1] = savedLanguage;
                data[2] = entryCount;
                int pos = 3;
                for (byte i = 0; i < entryCount; i++) {
                    data[pos] = (byte) names[i].length();
                    pos++;
                    System.arraycopy(names[i].getBytes(), 0, data, pos, data[pos - 1]);
                    pos += data[pos - 1];
                    data[pos] = (byte) entryScores[i].length();
                    pos++;
                    System.arraycopy(entryScores[i].getBytes(), 0, data, pos, data[pos - 1]);
                    pos += data[pos - 1];
                }

                if (re.hasNextElement()) {
                    rs.setRecord(re.nextRecordId(), data, 0, data.length);
                } else {
                    rs.addRecord(data, 0, data.length);
                }
            } else {
                if (re.hasNextElement()) {
                    byte data[] = rs.getRecord(re.nextRecordId());
                    int pos = 3;
                    soundEnabled = data[0] != 0;
                    soundChoice = (byte) (soundEnabled ? 0 : 1);
                    language = data[1];
                    savedLanguage = data[1];
                    entryCount = data[2];
                    // Entries are read until the data ends, not by the stored count.
                    for (int entry = 0; pos < data.length; entry++) {
                        names[entry] = new String(data, pos + 1, data[pos]);
                        pos += data[pos] + 1;
                        entryScores[entry] = new String(data, pos + 1, data[pos]);
                        pos += data[pos] + 1;
                    }
                } else {
                    firstRun = true;
                }
            }
            re.destroy();
        } catch (Exception e) {
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rank the current player's score would take: the first entry whose digit string parses to a
     * lower score, or entryCount when none does; ties go after existing entries. The scan expects
     * the table in descending order.
     */
    public final int rankIndex() {
        int rank = 0;
        for (rank = 0; rank < entryCount; rank++) {
            int score = 0;
            int multiplier = 1;
            for (int i = entryScores[rank].length() - 1; i >= 0; i--) {
                score += (entryScores[rank].charAt(i) - 48) * multiplier;
                multiplier *= 10;
            }

            if (scores[selected] > score) {
                return rank;
            }
        }

        return rank;
    }

    /**
     * Inserts the score at its rank and shifts lower entries down; with a full table the last
     * entry falls off, and a score ranking after a full table is dropped. Saves afterwards.
     */
    public final void addHighScore(String name) {
        int slot = rankIndex();
        if (slot == entryCount) {
            if (entryCount < maxEntries) {
                names[entryCount] = name;
                entryScores[entryCount] = String.valueOf(scores[selected]);
                entryCount++;
            }
        } else {
            if (entryCount < maxEntries) {
                entryCount++;
            }
            for (int i = entryCount - 1; i > slot; i--) {
                names[i] = names[i - 1];
                entryScores[i] = entryScores[i - 1];
            }

            names[slot] = name;
            entryScores[slot] = String.valueOf(scores[selected]);
        }
        saveLoadRecords(true);
    }

    /**
     * Five preset entries in descending order, index 0 highest, as rankIndex expects.
     */
    public final void loadDefaultScores() {
        entryCount = 5;
        names[4] = "Zack";
        names[3] = "Lena";
        names[2] = "Mira";
        names[1] = "Otto";
        names[0] = "Ivy";
        entryScores[4] = "30100";
        entryScores[3] = "41200";
        entryScores[2] = "58900";
        entryScores[1] = "65600";
        entryScores[0] = "80400";
    }

    /**
     * Reads a string table: a 2-byte little-endian count, then each string as a 2-byte length and
     * that many bytes, each byte taken as a character 0-255 so its code matches charIndex. Returns
     * null or a partial array on failure.
     */
    private static final String[] readStrings(String path) {
        String data[] = null;
        try {
            InputStream is = path.getClass().getResourceAsStream(path);
            byte buf[] = new byte[2];
            readFully(is, buf);
            short count;
            data = new String[count = readShort(buf, 0)];
            for (int i = 0; i < count; i++) {
                byte lenBuf[] = new byte[2];
                readFully(is, lenBuf);
                short len;
                byte byteArray[] = new byte[len = readShort(lenBuf, 0)];
                readFully(is, byteArray);
                StringBuffer sb = new StringBuffer();
                sb.setLength(len);
                for (int idx = 0; idx < len; idx++) {
                    sb.setCharAt(idx, (char) (byteArray[idx] & 0xFF));
                }
                data[i] = sb.toString();
            }

            is.close();
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Ids below 79 pick from the menu strings, 79 per language; ids from 79 on pick from the
     * in-game strings, 20 per language. Language 1, id 85 reads gameStrings[26].
     */
    private static final String text(int id) {
        if (id < 79) {
            return menuStrings[(language * 79) + id];
        } else {
            return gameStrings[language * 20 + (id - 79)];
        }
    }

    /**
     * Language picker. Select saves the choice, returns to options when opened there, and
     * otherwise goes to the sound menu, adding the preset scores when the table is empty. Back
     * restores the saved language and returns to options, or quits on the start-up path. Each
     * language's own name is string 3 of its block.
     */
    private final void drawLanguageMenu(Graphics g) {
        language = cycleIndex(language, languageCount);
        if (selectPressed()) {
            clearKeys();
            savedLanguage = language;
            if (returnScreen == 10) {
                screenState = 10;
            } else {
                returnScreen = 4;
                soundChoice = (byte) (soundEnabled ? 0 : 1);
                screenState = 5;
                if (entryCount == 0) {
                    loadDefaultScores();
                }
            }
            saveLoadRecords(true);
            return;
        }
        if (backPressed()) {
            clearKeys();
            language = savedLanguage;
            if (returnScreen == 10) {
                screenState = 10;
                return;
            }
            quit = true;
            return;
        }
        textY = drawTitle(g, text(2), languageCount, itemSpacing);
        for (int i = 0; i < languageCount; i++) {
            drawOption(g, menuStrings[i * 79 + 3], 0, textY, 1, language == i);
            textY += fontHeight + itemSpacing;
        }

        drawFooter(g, true, returnScreen == 10);
        if (returnScreen != 10) {
            drawString(g, text(13), 0, screenHeight - fontHeight, 0, (byte) 5, 4, screenWidth);
        }
    }

    /**
     * Sound on or off. Select stores and saves the choice; turning sound on starts track 0 unless
     * the menu was reached through options opened from pause. Back returns to options or the
     * language menu, or quits at start-up.
     */
    private final void drawSoundMenu(Graphics g) {
        soundChoice = cycleIndex(soundChoice, (byte) 2);
        if (backPressed()) {
            clearKeys();
            pauseChoice = 0;
            choice = 0;
            if (returnScreen != 4 && returnScreen != 10) {
                quit = true;
                return;
            }
            screenState = returnScreen;
            return;
        }
        if (selectPressed()) {
            soundEnabled = soundChoice == 0;
            if (!soundEnabled) {
                stopTrack();
            } else if (!musicPlaying()) {
                if (returnState != 6 && returnScreen == 10) {
                    stopTrack();
                } else {
                    playTrack(0, true, -1);
                }
            }
            clearKeys();
            pauseChoice = 0;
            choice = 0;
            if (returnScreen == 10) {
                screenState = 10;
            } else {
                screenState = 6;
            }
            saveLoadRecords(true);
            return;
        }
        textY = drawTitle(g, text(4), 2, smallGap);
        drawOption(g, text(5), 0, textY, 1, soundChoice == 0);
        textY += fontHeight + smallGap;
        drawOption(g, text(6), 0, textY, 1, soundChoice == 1);
        drawFooter(g, true, (returnScreen == 4 || returnScreen == 10));
        if (returnScreen != 10 && returnScreen != 4) {
            drawString(g, text(13), 0, screenHeight - fontHeight, 0, (byte) 5, 4, screenWidth);
        }
    }

    /**
     * Seven entries: 0 starts a one-player game, 6 quits, and 1-5 open state choice + 7 (players,
     * high scores, options, help, credits) with the main menu as their return point.
     */
    private final void drawMainMenu(Graphics g) {
        choice = cycleIndex(choice, (byte) 7);
        if (selectPressed()) {
            clearKeys();
            if (choice == 6) {
                quit = true;
                stopTrack();
            } else if (choice == 0) {
                playerCount = 1;
                resumed = false;
                screenState = 3;
            } else {
                returnScreen = 6;
                returnState = 6;
                scrollOffset = 0;
                playerChoice = 0;
                screenState = choice + 8 - 1;
            }
        } else {
            textY = drawTitle(g, "", 7, rowSpacing);
            for (int i = 0; i <= 6; i++) {
                drawOption(g, i != 4 ? text(7 + i) : text(15) + " / " + text(11), 0, textY, 1, choice == i);
                textY += fontHeight + rowSpacing;
            }

            drawFooter(g, true, false);
        }
    }

    /**
     * Offers language and sound, or only language when opened from pause (returnState 14); back
     * returns to returnState.
     */
    private final void drawOptions(Graphics g) {
        if (returnState == 14) {
            optionChoice = cycleIndex(optionChoice, (byte) 1);
        } else {
            optionChoice = cycleIndex(optionChoice, (byte) 2);
        }
        if (selectPressed()) {
            clearKeys();
            if (optionChoice == 0) {
                screenState = 4;
            } else {
                soundChoice = (byte) (soundEnabled ? 0 : 1);
                screenState = 5;
            }
            returnScreen = 10;
            return;
        }
        if (backPressed()) {
            clearKeys();
            screenState = returnState;
            pauseChoice = 0;
            choice = 0;
            return;
        }
        textY = drawTitle(g, text(10), 2, smallGap);
        drawOption(g, text(2), 0, textY, 1, optionChoice == 0);
        if (returnState != 14) {
            textY += fontHeight + smallGap;
            drawOption(g, text(4), 0, textY, 1, optionChoice == 1);
        }
        drawFooter(g, true, true);
    }

    /**
     * Choices 0-2 mean 2-4 players; the first row is a label.
     */
    private final void drawPlayerCount(Graphics g) {
        playerChoice = cycleIndex(playerChoice, (byte) 3);
        if (selectPressed()) {
            clearKeys();
            playerCount = (byte) (playerChoice + 2);
            resumed = false;
            screenState = 3;
            return;
        }
        if (backPressed()) {
            clearKeys();
            choice = 0;
            screenState = 6;
            return;
        }
        textY = drawTitle(g, text(8), 4, smallGap);
        drawOption(g, text(14), 0, textY, 1, false);
        for (int i = 2; i < 5; i++) {
            textY += fontHeight + smallGap;
            drawOption(g, String.valueOf(i), 0, textY, 1, (i - 2) == playerChoice);
        }

        drawFooter(g, true, true);
    }

    /**
     * Shows four entries from scrollOffset with rank number, name, score right-aligned at three
     * quarters of the width and a rank icon, the column high of image 33's four columns from
     * scoreLevels. Arrows 44 and 45 mark more entries above or below.
     */
    private final void drawHighScores(Graphics g) {
        if (4 < entryCount) {
            if (scrollOffset < entryCount - 4 && (newKeys & 0x28014) != 0) {
                scrollOffset++;
            }
            if (scrollOffset > 0 && (newKeys & 0x280a) != 0) {
                scrollOffset--;
            }
        }
        if (backPressed()) {
            clearKeys();
            choice = 0;
            screenState = 6;
            return;
        }
        textY = drawTitle(g, text(9), Math.min(scrollOffset + 4, entryCount) - scrollOffset, smallGap);
        for (int row = scrollOffset; row < Math.min(scrollOffset + 4, entryCount); row++) {
            drawString(g, String.valueOf(row + 1), screenWidth >> 3, textY, 0, (byte) 5, 4, screenWidth);
            drawString(g, names[row], screenWidth >> 2, textY, 0, (byte) 5, 4, screenWidth);
            drawString(g, entryScores[row], (screenWidth * 3) >> 2, textY, 0, (byte) 5, 8, screenWidth);
            int ranks[] = scoreLevels(Integer.parseInt(entryScores[row]));
            drawSprite(g, (byte) 33, ranks[0] * imageWidths[33] / 4, 0, imageWidths[33] / 4, imageHeights[33], screenWidth * 13 >> 4, textY - (imageHeights[33] - fontHeight >> 1), 0);
            textY += imageHeights[33] + smallGap;
        }

        if (scrollOffset > 0) {
            drawSprite(g, (byte) 44, 0, 0, imageWidths[44], imageHeights[44], screenWidth - imageWidths[44] >> 1, (screenHeight - imageHeights[44]) - imageHeights[45], 0);
        }
        if (scrollOffset + 4 < entryCount) {
            drawSprite(g, (byte) 45, 0, 0, imageWidths[45], imageHeights[45], screenWidth - imageWidths[45] >> 1, screenHeight - imageHeights[45], 0);
        }
        drawFooter(g, false, true);
    }

    /**
     * Splits a score into high = score / 160000 and low = remainder / 40000, each capped at 3:
     * 345000 gives 2 and 0; 650000 gives high 3 and low 170000 / 40000 = 4, capped to 3.
     */
    private final int[] scoreLevels(int value) {
        int high = Math.min(value / 160000, 3);
        int low = Math.min((value - (high * 160000)) / 40000, 3);
        return (new int[] {
                high, low
        });
    }

    /**
     * Help page built once per visit from strings 15-20, each with its key, and strings 52-76,
     * with blank lines before chosen strings. Down and up move a whole page of visibleRows lines.
     * Back clears the page so it is rebuilt next time and returns to returnScreen, the main menu
     * or the pause menu.
     */
    private final void drawHelp(Graphics g) {
        if (lineCount == 0) {
            scrollLine = 0;
            wrapText(text(15) + ":", screenWidth - 4);
            wrapText(text(16) + ": 4", screenWidth - 4);
            wrapText(text(17) + ": 6", screenWidth - 4);
            wrapText(text(18) + ": 5", screenWidth - 4);
            wrapText(text(19) + ": #", screenWidth - 4);
            wrapText(text(20) + ": *", screenWidth - 4);
            for (int i = 52; i <= 76; i++) {
                if (i == 52 || i == 69 || i == 54 || i == 56 || i == 75 || i == 60 || i == 71 || i == 65 || i == 73 || i == 67) {
                    addLine("");
                }
                wrapText(text(i), screenWidth - 4);
            }

        }
        if (lineCount > visibleRows) {
            if (scrollLine < lineCount - visibleRows && (newKeys & 0x28014) != 0) {
                scrollLine += visibleRows;
            }
            if (scrollLine >= visibleRows && (newKeys & 0x280a) != 0) {
                scrollLine -= visibleRows;
            }
        }
        if (backPressed()) {
            lineCount = 0;
            pauseChoice = 0;
            choice = 0;
            screenState = returnScreen;
            return;
        }
        textY = drawTitle(g, text(15) + " / " + text(11), visibleRows, 2);
        for (int i = 0; i < visibleRows && scrollLine + i < lineCount; i++) {
            drawString(g, textLines[scrollLine + i], 2, textY, 0, (byte) 5, 0, screenWidth);
            textY += fontHeight + 2;
        }

        if (scrollLine >= visibleRows) {
            drawSprite(g, (byte) 44, 0, 0, imageWidths[44], imageHeights[44], screenWidth - imageWidths[44] >> 1, (screenHeight - imageHeights[44]) - imageHeights[45], 0);
        }
        if (scrollLine < lineCount - visibleRows) {
            drawSprite(g, (byte) 45, 0, 0, imageWidths[45], imageHeights[45], screenWidth - imageWidths[45] >> 1, screenHeight - imageHeights[45], 0);
        }
        drawFooter(g, false, true);
    }

    /**
     * textLines has room for 150 lines.
     */
    private static final void addLine(String line) {
        textLines[lineCount++] = line;
    }

    /**
     * Word-wraps input into lines no wider than maxWidth: each word is measured with its following
     * space, and a word that does not fit starts a new line. With maxWidth 20 and words of 12 and
     * 10 pixels, the first takes 15 with its space and 15 + 10 = 25 is too wide, so the second
     * starts line two. The last line is the rest of the input.
     */
    private static final void wrapText(String input, int maxWidth) {
        int start = 0;
        int lineStart = 0;
        int width = 0;
        int end;
        for (; start <= input.length() - 1; start = end + 1) {
            if ((end = input.indexOf(' ', start)) == -1) {
                end = input.length();
            }
            if (width + textWidth(input.substring(start, end), (byte) 5) > maxWidth) {
                addLine(input.substring(lineStart, start));
                width = 0;
                lineStart = start;
            }
            width += textWidth(input.substring(start, end == input.length() ? end : end + 1), (byte) 5);
        }
        addLine(input.substring(lineStart, start - 1));
    }

    /**
     * Credits page, built once from strings 21-46 plus the application's MIDlet-Version property,
     * paged as in help; back returns to the main menu.
     */
    private final void drawCredits(Graphics g) {
        if (lineCount == 0) {
            scrollLine = 0;
            for (int i = 21; i <= 45; i++) {
                if (i == 23 || i == 25 || i == 27 || i == 29 || i == 31 || i == 33 || i == 39 || i == 45 || i == 43) {
                    addLine("");
                }
                wrapText(text(i), screenWidth - 4);
            }
            addLine("");
            wrapText(text(46) + " " + CMIDlet.instance.getAppProperty("MIDlet-Version"), screenWidth - 4);
        }
        if (lineCount > visibleRows) {
            if (scrollLine < lineCount - visibleRows && (newKeys & 0x28014) != 0) {
                scrollLine += visibleRows;
            }
            if (scrollLine >= visibleRows && (newKeys & 0x280a) != 0) {
                scrollLine -= visibleRows;
            }
        }
        if (backPressed()) {
            clearKeys();
            lineCount = 0;
            choice = 0;
            screenState = 6;
            return;
        }
        textY = drawTitle(g, text(12), visibleRows, 2);
        for (int i = 0; i < visibleRows && scrollLine + i < lineCount; i++) {
            drawString(g, textLines[scrollLine + i], 2, textY, 0, (byte) 5, 0, screenWidth);
            textY += fontHeight + 2;
        }

        if (scrollLine >= visibleRows) {
            drawSprite(g, (byte) 44, 0, 0, imageWidths[44], imageHeights[44], screenWidth - imageWidths[44] >> 1, (screenHeight - imageHeights[44]) - imageHeights[45], 0);
        }
        if (scrollLine < lineCount - visibleRows) {
            drawSprite(g, (byte) 45, 0, 0, imageWidths[45], imageHeights[45], screenWidth - imageWidths[45] >> 1, screenHeight - imageHeights[45], 0);
        }
        drawFooter(g, false, true);
    }

    /**
     * Pause: resume reloads through the loader keeping the game, with skipWarmup keeping the ball;
     * options and help record the pause menu for their back key; the last entry returns to the
     * main menu with track 0. Back also resumes.
     */
    private final void drawPauseMenu(Graphics g) {
        pauseChoice = cycleIndex(pauseChoice, (byte) 4);
        if (selectPressed()) {
            clearKeys();
            switch (pauseChoice) {
                case 0:
                    skipWarmup = true;
                    unloadAssets(false);
                    return;

                case 1:
                    returnState = 14;
                    screenState = 10;
                    return;

                case 2:
                    returnScreen = 14;
                    screenState = 11;
                    return;

                case 3:
                    choice = 0;
                    screenState = 6;
                    if (soundEnabled) {
                        playTrack(0, true, -1);
                    }
                    return;

                default:
                    break;
            }
        }
        if (backPressed()) {
            clearKeys();
            skipWarmup = true;
            unloadAssets(false);
            return;
        }
        textY = drawTitle(g, text(47), 4, optionSpacing);
        drawOption(g, text(48), 0, textY, 1, pauseChoice == 0);
        textY += fontHeight + optionSpacing;
        drawOption(g, text(10), 0, textY, 1, pauseChoice == 1);
        textY += fontHeight + optionSpacing;
        drawOption(g, text(15) + " / " + text(11), 0, textY, 1, pauseChoice == 2);
        textY += fontHeight + optionSpacing;
        drawOption(g, text(13), 0, textY, 1, pauseChoice == 3);
        drawFooter(g, true, true);
    }

    /**
     * Clears the screen, draws logo image 10 and returns the y of the first item, with the block
     * of itemCount rows plus the subtitle centred in the space below the logo. The subtitle is
     * drawn centred in font 18.
     */
    private final int drawTitle(Graphics g, String subtitle, int itemCount, int sp) {
        fillScreen(g, bgRed, bgGreen, bgBlue);
        int logoOffset = 0;
        drawSprite(g, (byte) 10, 0, 0, imageWidths[10], imageHeights[10], screenWidth - imageWidths[10] >> 1, topMargin, 0);
        int totalHeight = (itemCount * (fontHeight + sp)) + (fontHeight + padding);
        if (subtitle != null && subtitle.length() > 0) {
            totalHeight += padding + secondFontHeight + padding;
        }
        int menuBlockY = topMargin + imageHeights[10] + padding + (screenHeight - (topMargin + imageHeights[10] + totalHeight)) / 2;
        if (subtitle != null && subtitle.length() > 0) {
            drawString(g, subtitle, 0, menuBlockY, screenWidth, (byte) 18, 1, screenWidth);
            menuBlockY += secondFontHeight + padding;
        } else {
            menuBlockY += sp;
        }
        return menuBlockY;
    }

    /**
     * Name entry: down and up cycle the letter under the cursor through alphabet with wrap ('A'
     * then down gives the space), left and right move the cursor with wrap over nameLength. Select
     * stores the name as a high score; select and back both go on to the next player.
     */
    private final void drawNameInput(Graphics g) {
        boolean confirm;
        if (!(confirm = selectPressed()) && !backPressed()) {
            int letterIndex = alphabet.indexOf(nameBuffer.charAt(cursorIndex));
            if ((newKeys & 0x20004) != 0) {
                letterIndex--;
            } else if ((newKeys & 0x802) != 0) {
                letterIndex++;
            }
            nameBuffer.setCharAt(cursorIndex, alphabet.charAt((letterIndex + alphabet.length()) % alphabet.length()));
            if ((newKeys & 0x8010) != 0) {
                cursorIndex++;
            } else if ((newKeys & 0x2008) != 0) {
                cursorIndex--;
            }
            // Adding nameLength before % turns -1 into 3.
            cursorIndex = (byte) ((cursorIndex + nameLength) % nameLength);
            textY = drawTitle(g, text(49), 3, smallGap);
            drawOption(g, text(78) + " " + (selected + 1), 0, textY, 1, false);
            textY += fontHeight + smallGap;
            drawOption(g, text(50), 0, textY, 1, false);
            textY += fontHeight + smallGap;
            // Centres the letters with 2 pixels between them.
            int xPos = screenWidth - textWidth(nameBuffer.toString(), (byte) 5) - ((nameLength - 1) << 1) >> 1;
            for (int i = 0; i < nameLength; i++) {
                String character = String.valueOf(nameBuffer.charAt(i));
                drawString(g, character, xPos, textY, 0, (byte) 5, 0, screenWidth);
                int width = textWidth(character, (byte) 5);
                if (cursorIndex == i) {
                    g.drawRect(xPos - 1, textY - 1, width + 2, fontHeight + 2);
                }
                xPos += width + 2;
            }

            drawFooter(g, true, true);
            return;
        }
        if (confirm) {
            addHighScore(nameBuffer.toString());
        }
        nextName();
        clearKeys();
    }

    /**
     * Select hint at the bottom right, back label at the bottom left.
     */
    private final void drawFooter(Graphics g, boolean showHint, boolean showBack) {
        if (showHint) {
            drawString(g, text(0), 0, screenHeight - fontHeight, screenWidth, (byte) 5, 8, screenWidth);
        }
        if (showBack) {
            drawString(g, text(1), 0, screenHeight - fontHeight, 0, (byte) 5, 4, screenWidth);
        }
    }

    /**
     * Moves a menu index back or forward with wrap: index 0 moved back with count 4 gives (-1 + 4)
     * % 4 = 3.
     */
    private static final byte cycleIndex(byte current, byte count) {
        if ((newKeys & 0x280a) != 0) {
            current--;
        } else if ((newKeys & 0x28014) != 0) {
            current++;
        }
        return (byte) ((current + count) % count);
    }

    private static final boolean selectPressed() {
        if ((newKeys & 0x4041) != 0) {
            return true;
        }
        return false;
    }

    private static final boolean backPressed() {
        if ((newKeys & 0x20) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Draws label with drawString's alignment mode and, when highlighted, the left half of image 4
     * as a marker ending 2 pixels before the label's start.
     */
    private final void drawOption(Graphics g, String label, int xOffset, int yPos, int mode, boolean highlight) {
        int itemStart = drawString(g, label, xOffset, yPos, screenWidth, (byte) 5, mode, screenWidth);
        if (highlight) {
            drawSprite(g, (byte) 4, 0, 0, imageWidths[4] >> 1, imageHeights[4], itemStart - (imageWidths[4] >> 1) - 2, yPos + (imageHeights[4] - fontHeight >> 1), 0);
        }
    }

    /**
     * With fullReset it frees the table images and wall maps and reloads the menu font, strings
     * and icons, for pause and game over. Otherwise it marks a resume and returns to the loader,
     * which reloads the play assets.
     */
    public final void unloadAssets(boolean fullReset) {
        if (fullReset) {
            images[0] = null;
            images[1] = null;
            images[2] = null;
            images[3] = null;
            images[35 + (level << 1)] = null;
            sprites[1].tableMap = null;
            sprites[1].rampMap = null;
            loadImage(18);
            fontWidths = readResource("/fb");
            images[5] = null;
            imageOffsets[5] = 0;
            loadImage(5);
            gameStrings = null;
            menuStrings = readStrings("/menu_strings.str");
            loadImage(33);
            loadImage(44);
            loadImage(45);
            return;
        }
        resumed = true;
        screenState = 3;
    }

    public final void touchTimer() {
        lastTick = System.currentTimeMillis();
    }

    /**
     * True once the given seconds have passed since touchTimer.
     */
    public final boolean timeElapsed(int seconds) {
        if (System.currentTimeMillis() - lastTick >= seconds * 1000) {
            return true;
        }
        return false;
    }

    /**
     * Returns a value from 0 to bound - 1.
     */
    private static final int randomInt(int bound) {
        return Math.abs(rng.nextInt() % bound);
    }
}
