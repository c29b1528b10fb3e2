/*
 * Plays whole games in the emulator by reading and writing the running game's fields through Emu
 * and stepping frames by hand. The class setup runs the intro and two SELECT presses. From there
 * each test starts its own game with Emu.startGame, then drains balls until the round ends. Tests
 * run in name order and share the one game object, so each one leaves the game where the next can
 * begin, often by stepping through the match and game-over screens. The b tests call the
 * score-table and level helpers directly.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A game from ball to ball and player to player, to the match, game over and the high scores. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest {
    /**
     * Key codes as the game receives them: the negative ones are soft and navigation keys, the
     * positive ones keypad characters (50 is '2', 56 '8', 52 '4', 54 '6', 53 '5', 42 '*').
     */
    static final int SELECT = -4, BACK = -1, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIVE = 53, STAR = 42;

    /**
     * Runs once for the class, so the emulator, the game object and its static state carry over
     * from test to test.
     */
    @BeforeClass
    public static void startEmulator() throws Exception {
        Emu.start();
        Emu.intro();
        Emu.press(SELECT);
        Emu.press(SELECT);
    }

    /**
     * The array itself is returned, so writing to an element changes the game's score directly;
     * the tests rely on this to set up scores.
     */
    static int[] scores() throws Exception {
        return (int[]) Emu.get("scores");
    }

    static void drain() throws Exception {
        // Puts the ball at (56, 214), falling 256/128 = 2 px a frame, where it drains. Then up to
        // 10 frames are stepped until the ball's type is 14, the state of a new ball waiting in
        // the lane.
        Emu.ball(56, 214, 0, 256);
        for (int i = 0; i < 10 && ((Integer) Emu.of(0, "type")) != 14; i++) {
            Emu.frame();
        }
    }

    /** Steps the match screens (3 s each) with the clock moved on; match says which players' digits hit. */
    static void matchScreens(boolean... match) throws Exception {
        // Runs at most 8 frames and stops once roundOver turns false. match needs an entry for
        // each player, or the index fails.
        for (int i = 0; i < 8 && (Boolean) Emu.get("roundOver"); i++) {
            if (Emu.num("matchPhase") == 2) {
                int[] rolls = (int[]) Emu.get("rolls");
                for (int p = 0; p < rolls.length; p++) {
                    // A player who should match gets targetRoll itself, and any other player gets
                    // the next digit mod 10; for example, a target of 9 gives 0 for a miss.
                    rolls[p] = (Emu.num("targetRoll") + (match[p] ? 0 : 1)) % 10;
                }
            }
            // A zero lastTick makes the elapsed time look huge, so the current timed screen ends
            // on the next frame.
            Emu.set("lastTick", 0L);
            Emu.frame();
        }
    }

    static void gameOverScreens() throws Exception {
        // Up to 40 frames while on screen 16, the game-over screens; it returns on whatever screen
        // comes next, which a6 checks is 15 when a score goes in the table.
        for (int i = 0; i < 40 && Emu.num("screenState") == 16; i++) {
            Emu.set("lastTick", 0L);
            Emu.frame();
        }
    }

    @Test
    public void a1_threeBallsEachAndTheTurnsGoRound() throws Exception {
        Emu.startGame(3);
        assertEquals(3, Emu.num("playerCount"));
        StringBuilder turns = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            // Each turn adds 1000 × (player number), so three turns give player 1 3000 and player
            // 2 6000.
            scores()[Emu.num("selected")] += 1000 * (Emu.num("selected") + 1);
            // Records the player number followed by the ball number (stage + 1).
            turns.append(Emu.num("selected") + 1).append(Emu.num("stage") + 1).append(' ');
            drain();
        }
        // Every drain passes play to the next player, and the ball number goes up only after
        // player 3.
        assertEquals("11 21 31 12 22 32 13 23 ", turns.toString());
        assertEquals(3, scores()[0] / 1000);
        assertEquals(6, scores()[1] / 1000);
        // The ninth drain is player 3's third ball, which ends the round.
        drain();
        assertTrue((Boolean) Emu.get("roundOver"));
        matchScreens(false, false, false);
        gameOverScreens();
    }

    @Test
    public void a2_extraBallOnceForBeatingTheBestScore() throws Exception {
        Emu.startGame(1);
        // Stage 2 is the third and last ball.
        Emu.set("stage", (byte) 2);
        scores()[0] = 90000;
        // Draining the last ball with a score above the best gives an extra ball instead of ending
        // the round; extraBallWon marks it, so the next drain does end the round.
        drain();
        assertEquals("EXTRA BALL", Emu.get("message"));
        assertEquals(3, Emu.num("stage"));
        assertTrue(((boolean[]) Emu.get("extraBallWon"))[0]);
        drain();
        assertTrue((Boolean) Emu.get("roundOver"));
        matchScreens(false);
        gameOverScreens();
        // BACK is pressed on the screen the game-over steps ended on, before the next test starts
        // a game.
        Emu.press(BACK);
    }

    @Test
    public void a3_every40000PointsStepTheLevelDisplayThenTheLevel() throws Exception {
        Emu.startGame(1);
        // Two frames let the freshly loaded table run before score is added.
        Emu.frames(2);
        // Each addScore(40000, 0) crosses one more step. The first starts sprite 18's animation
        // and moves sprite 38 to sequence 1, the second to 2, and the third ends its animation.
        Emu.call("addScore", 40000, 0);
        assertFalse((Boolean) Emu.of(18, "animation.finished"));
        assertEquals(1, Emu.of(38, "animation.sequence"));
        Emu.call("addScore", 40000, 0);
        assertEquals(2, Emu.of(38, "animation.sequence"));
        Emu.call("addScore", 40000, 0);
        assertTrue((Boolean) Emu.of(38, "animation.finished"));
        // The fourth step, at 160000, raises level to 1 and redraws sprite 38 as sprite 36 at the
        // third level-display position. After two frames, image 37 is loaded.
        Emu.call("addScore", 40000, 0);
        assertEquals(1, Emu.num("level"));
        assertEquals(36, Emu.of(38, "animation.spriteId"));
        assertEquals(((int[]) Emu.get("levelDisplayPositions"))[2], Emu.of(38, "posX"));
        Emu.frames(2);
        assertNotNull(((Object[]) Emu.get("images"))[37]);
    }

    static void nudge() throws Exception {
        // Waits up to 10 frames while sprite 1's type is 200, then presses and releases '*' over
        // two frames; that press is the nudge.
        for (int i = 0; i < 10 && ((Integer) Emu.of(1, "type")) == 200; i++) {
            Emu.frame();
        }
        Emu.press(STAR);
    }

    @Test
    public void a4_nudgesWarnAndTheThirdWithinTwoSecondsTilts() throws Exception {
        Emu.startGame(1);
        // Holds '#' (the plunger) for two frames to launch, then places the ball by hand with no
        // speed and no gravity, so only the nudges change its speed.
        Emu.call("keyPressed", 35);
        Emu.frames(2);
        Emu.call("keyReleased", 35);
        Emu.frames(3);
        Emu.ball(60, 120, 0, 0);
        Emu.set("ballGravity", 0);
        nudge();
        // One nudge pushes the ball sideways at 256, 2 px a frame, and shows a warning.
        assertEquals(256, Emu.num("velocityX"));
        assertEquals("CAREFUL!", Emu.get("message"));
        // Setting lastTilt three seconds back puts the first nudge outside the two-second window,
        // so the count starts again with the next nudges.
        Emu.set("lastTilt", System.currentTimeMillis() - 3000);
        nudge();
        nudge();
        assertFalse((Boolean) Emu.get("tilted"));
        nudge();
        assertTrue((Boolean) Emu.get("tilted"));
        assertEquals("TILT", Emu.get("message"));

        int score = scores()[0];
        // While tilted, a ball sent into the bumper that scores 100 in TableTest scores nothing,
        // and a held left flipper key leaves sprite 2's animation at frame 0.
        Emu.ball(46, 45, 0, 384);
        Emu.frames(8);
        assertEquals(score, scores()[0]);
        Emu.call("keyPressed", LEFT);
        Emu.frames(4);
        Emu.call("keyReleased", LEFT);
        assertEquals(0, Emu.of(2, "animation.frame"));
        // Losing the ball clears the tilt.
        drain();
        assertFalse((Boolean) Emu.get("tilted"));

        // A nudge with the ball at (114, 150) gives no sideways push, unlike the one at (60, 120)
        // above.
        Emu.ball(114, 150, 0, 0);
        nudge();
        assertEquals(0, Emu.num("velocityX"));
    }

    @Test
    public void a5_aMatchGivesABallMoreThenTheGameEnds() throws Exception {
        Emu.startGame(2);
        // Player 2 (selected 1) is on the last ball, so this drain ends the round.
        Emu.set("stage", (byte) 2);
        Emu.set("selected", (byte) 1);
        drain();
        assertTrue((Boolean) Emu.get("roundOver"));
        // Only player 2 matches, so play returns to the table (screen 13) with that player on a
        // fifth ball (stage 4) and the ball waiting in the lane (type 14).
        matchScreens(false, true);
        assertEquals(13, Emu.num("screenState"));
        assertEquals(4, Emu.num("stage"));
        assertEquals(1, Emu.num("selected"));
        assertEquals(14, Emu.of(0, "type"));
        // With no extra ball or match left, this drain goes straight to the game-over screen.
        drain();
        assertEquals(16, Emu.num("screenState"));
        gameOverScreens();
    }

    @Test
    public void a6_gameOverNameEntryIsSavedAndShown() throws Exception {
        Emu.startGame(2);
        Emu.set("stage", (byte) 2);
        Emu.set("selected", (byte) 1);
        scores()[0] = 95000;
        scores()[1] = 90000;
        ((boolean[]) Emu.get("extraBallWon"))[0] = true;
        ((boolean[]) Emu.get("extraBallWon"))[1] = true;
        drain();
        matchScreens(false, false);
        assertEquals(16, Emu.num("screenState"));
        gameOverScreens();
        // Name entry (screen 15) opens for player 1 (selected 0). BACK moves it on to player 2
        // without saving player 1's name.
        assertEquals(15, Emu.num("screenState"));
        assertEquals(0, Emu.num("selected"));
        Emu.press(BACK);
        assertEquals(15, Emu.num("screenState"));
        assertEquals(1, Emu.num("selected"));
        Emu.press(UP);
        Emu.press(RIGHT);
        Emu.press(UP);
        Emu.press(UP);
        Emu.press(RIGHT);
        Emu.press(RIGHT);
        Emu.press(DOWN);
        Emu.press(LEFT);
        // FIVE ends the entry and returns to the main menu. The saved entry reads "BCA ", with
        // player 2's 90000 at the top.
        Emu.press(FIVE);
        assertEquals(6, Emu.num("screenState"));

        ((String[]) Emu.get("names"))[0] = null;
        Emu.set("entryCount", (byte) 0);
        Emu.call("saveLoadRecords", false);
        assertEquals("BCA ", ((String[]) Emu.get("names"))[0]);
        assertEquals("90000", ((String[]) Emu.get("entryScores"))[0]);
        // The table's former top entry has moved down to second.
        assertEquals("Ivy", ((String[]) Emu.get("names"))[1]);

        // Main menu item 2 is the high-score table (screen 9).
        Emu.set("choice", (byte) 2);
        Emu.press(SELECT);
        assertEquals(9, Emu.num("screenState"));
        Emu.press(BACK);
    }

    @Test
    public void a7_pauseMenuContinuesWhereItWasAndLeadsToOptionsHelpAndMenu() throws Exception {
        Emu.startGame(1);
        // With no gravity the ball stays at x 60, so the checks below show that continuing from
        // the pause menu keeps the ball where it was.
        Emu.ball(60, 120, 0, 0);
        Emu.set("ballGravity", 0);
        Emu.frame();
        // SELECT during play opens the pause menu (screen 14); SELECT there continues, and the
        // table comes back within 20 frames.
        Emu.press(SELECT);
        assertEquals(14, Emu.num("screenState"));
        Emu.press(SELECT);
        for (int i = 0; i < 20 && Emu.num("screenState") != 13; i++) {
            Emu.frame();
        }
        assertEquals(13, Emu.num("screenState"));
        assertEquals(60, Emu.num("ballX") >> 7);
        // Pausing and then pressing BACK also resumes the game.
        Emu.press(SELECT);
        Emu.press(BACK);
        for (int i = 0; i < 20 && Emu.num("screenState") != 13; i++) {
            Emu.frame();
        }
        assertEquals(13, Emu.num("screenState"));
        assertEquals(60, Emu.num("ballX") >> 7);

        // hideNotify, called by the platform when the canvas leaves the screen, brings up the
        // pause menu; the loop waits up to a second of real time for it.
        Emu.call("hideNotify");
        for (int i = 0; i < 20 && Emu.num("screenState") != 14; i++) {
            Thread.sleep(50);
        }
        assertEquals(14, Emu.num("screenState"));
        Emu.press(DOWN);
        Emu.press(SELECT);
        // From the pause menu, the options (10) and help (11) screens each return to it on BACK,
        // and the last selection below leads to the main menu (6).
        assertEquals(10, Emu.num("screenState"));
        Emu.press(BACK);
        assertEquals(14, Emu.num("screenState"));
        Emu.press(DOWN);
        Emu.press(DOWN);
        Emu.press(SELECT);
        assertEquals(11, Emu.num("screenState"));
        Emu.press(BACK);
        assertEquals(14, Emu.num("screenState"));
        Emu.press(UP);
        Emu.press(SELECT);
        assertEquals(6, Emu.num("screenState"));
    }

    @Test
    public void b1_highScoresKeepTheirOrderAndTenEntries() throws Exception {
        // loadDefaultScores resets the table, and the static scores array is replaced with one
        // that holds a single player.
        Emu.call("loadDefaultScores");
        Emu.set("selected", (byte) 0);
        Emu.field("scores").set(null, new int[] {50000});
        // 50000 ranks below three default entries, so rankIndex is 3.
        assertEquals(3, Emu.call("rankIndex"));
        for (int i = 0; i < 7; i++) {
            scores()[0] = 1000 * (i + 1);
            // Seven new entries of 1000 to 7000 on top of the defaults would make more than ten.
            // The table keeps ten, in descending order, and drops 1000 and 2000, so 3000 is last.
            Emu.call("addHighScore", "P" + i);
        }
        assertEquals(10, Emu.num("entryCount"));
        String[] scores = (String[]) Emu.get("entryScores");
        for (int i = 1; i < 10; i++) {
            assertTrue(Integer.parseInt(scores[i - 1]) >= Integer.parseInt(scores[i]));
        }
        assertEquals("3000", scores[9]);
        scores()[0] = 500;
        // 500 is below every entry, so its rank is 10: one past the last row, off the table.
        assertEquals(10, Emu.call("rankIndex"));
    }

    @Test
    public void b2_scoreLevelsGiveLevelAndStep() throws Exception {
        // 250000 is 6 whole steps of 40000, giving level 1, step 2, and a3's 4 steps gave level 1;
        // a very large score stays at level 3, step 3.
        assertArrayEquals(new int[] {0, 0}, (int[]) Emu.call("scoreLevels", 39999));
        assertArrayEquals(new int[] {1, 2}, (int[]) Emu.call("scoreLevels", 250000));
        assertArrayEquals(new int[] {3, 3}, (int[]) Emu.call("scoreLevels", 9000000));
    }
}
