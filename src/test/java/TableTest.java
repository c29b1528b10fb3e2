/*
 * Checks the table's physics and scoring by placing the ball at chosen map pixels and speeds with
 * Emu.ball, then stepping frames until the ball takes the type a target gives it. A one-player
 * game is started once for the class; before each test the ball count and score are zeroed and
 * resetGame puts a new ball in the lane. Targets are checked through their sprites' animation
 * state, their fields and the score. The c tests call the collision routines directly with speeds
 * set by hand.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The table: a one-player game started from the menu, the ball placed and the game stepped. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TableTest {
    /**
     * Keypad codes '#', '4', '6' and '5'; a3 shows '5' raising the flippers like the other two.
     */
    static final int PLUNGER = 35, LEFT = 52, RIGHT = 54, BOTH = 53;

    @BeforeClass
    public static void startGame() throws Exception {
        Emu.start();
        Emu.intro();
        Emu.startGame(1);
    }

    @Before
    public void freshBall() throws Exception {
        // Stage 0 puts play back on the first ball, so a drain during a test does not end the
        // game; two frames let the new ball settle in the lane.
        Emu.set("stage", (byte) 0);
        ((int[]) Emu.get("scores"))[0] = 0;
        Emu.call("resetGame");
        Emu.frames(2);
    }

    static int score() throws Exception {
        return ((int[]) Emu.get("scores"))[0];
    }

    static boolean lit(int sprite) throws Exception {
        // A target counts as lit while its animation has not finished.
        return !(Boolean) Emu.of(sprite, "animation.finished");
    }

    /** Steps until the ball's type is t; false after n frames. */
    static boolean until(int t, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // The frame comes before the check, so a type already set before the call counts only
            // once a frame has run.
            Emu.frame();
            if (((Integer) Emu.of(0, "type")) == t) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a1_playLoadsTheTable() throws Exception {
        // After loading, the game is on the table screen with a 250-pixel-high map, the ball
        // waiting in the lane (type 14), no score and no message.
        assertEquals(13, Emu.num("screenState"));
        assertEquals(250, Emu.num("mapHeight"));
        assertEquals(124, Emu.num("titleWidth"));
        assertEquals(14, Emu.of(0, "type"));
        assertEquals(0, score());
        assertEquals("", Emu.get("message"));
    }

    static int launch(int heldFrames) throws Exception {
        // Starts a new ball, holds the plunger for heldFrames frames and releases it. It waits up
        // to 5 frames for type 13, the launched ball, and returns the vertical speed, which is
        // negative when moving up.
        Emu.call("resetGame");
        Emu.frame();
        Emu.call("keyPressed", PLUNGER);
        Emu.frames(heldFrames);
        Emu.call("keyReleased", PLUNGER);
        for (int i = 0; i < 5 && ((Integer) Emu.of(0, "type")) != 13; i++) {
            Emu.frame();
        }
        return Emu.num("velocityY");
    }

    @Test
    public void a2_plungerLaunchesHarderTheLongerHeldAndTheViewFollows() throws Exception {
        int weak = launch(1);
        int strong = launch(16);
        assertTrue(weak < 0);
        // Holding for 16 frames instead of 1 launches more than 256 (2 px a frame) faster upward.
        assertTrue(strong < weak - 256);
        int bottom = Emu.num("scrollY");
        Emu.frames(15);
        // After 15 frames the ball has left the lane's top right, and the view has scrolled up
        // (scrollY smaller than at launch).
        assertTrue(Emu.num("ballX") >> 7 < 112 || Emu.num("ballY") >> 7 < 40);
        assertTrue(Emu.num("scrollY") < bottom);
    }

    @Test
    public void a3_raisedFlipperSendsTheBallUp() throws Exception {
        for (int key : new int[] {LEFT, RIGHT, BOTH}) {
            Emu.call("resetGame");
            // For each key, the ball falls 1 px a frame onto the left flipper at x 44, or the
            // right one at x 66 for RIGHT. The key stays held until the upward speed passes 256,
            // within 20 frames.
            Emu.ball(key == RIGHT ? 66 : 44, 186, 0, 128);
            Emu.call("keyPressed", key);
            boolean up = false;
            for (int i = 0; i < 20 && !up; i++) {
                Emu.frame();
                up = Emu.num("velocityY") < -256;
            }
            Emu.call("keyReleased", key);
            assertTrue("key " + key, up);
        }
    }

    @Test
    public void a4_bumperAndSlingshotBounceFlashAndScore() throws Exception {
        Emu.ball(46, 45, 0, 384);
        // A ball falling 3 px a frame onto the bumper reaches type 5, comes back up faster than it
        // fell, lights sprite 5 and scores 100.
        assertTrue(until(5, 10));
        assertTrue(Emu.num("velocityY") < -384);
        assertTrue(lit(5));
        assertEquals(100, score());

        // A ball moving left 3 px a frame hits the slingshot and is turned right faster within 6
        // frames, lighting sprite 17 and adding 1000 for 1100.
        Emu.ball(42, 168, -384, 0);
        for (int i = 0; i < 6 && Emu.num("velocityX") < 0; i++) {
            Emu.frame();
        }
        assertTrue(Emu.num("velocityX") > 384);
        assertTrue(lit(17));
        assertEquals(1100, score());
    }

    @Test
    public void a5_rolloversLightFlippersMoveThemAndAllThreeGive5000() throws Exception {
        Emu.ball(50, 28, 0, 256);
        assertTrue(until(10, 10));
        for (int i = 0; i < 2; i++) {
            // Two LEFT presses move the lit rollover: sprite 10's light goes out and one of the
            // other two lights.
            Emu.press(LEFT);
            Emu.frames(6);
        }
        assertFalse(lit(10));
        assertTrue(lit(11) || lit(12));

        Emu.call("resetGame");
        ((int[]) Emu.get("scores"))[0] = 0;
        int[] lanes = {50, 62, 74};
        // Each lane (types 10 to 12) scores 500, and passing all three adds 5000: 3 × 500 + 5000 =
        // 6500.
        for (int i = 0; i < 3; i++) {
            Emu.ball(lanes[i], 28, 0, 256);
            assertTrue(until(10 + i, 10));
            Emu.frame();
        }
        assertEquals(3 * 500 + 5000, score());
        assertEquals("SEX", Emu.get("message"));
    }

    @Test
    public void a6_larryHoleHoldsLightsLettersAndFiveLightTheKickers() throws Exception {
        // Sprite 19 is turned off first so the kicker check below starts dark.
        Emu.setOf(19, "animation.finished", true);
        Emu.ball(100, 116, 0, -384);
        // The hole (type 4) stops the ball, lights sprite 22 and scores 500; after 32 frames it
        // kicks the ball out down and to the left.
        assertTrue(until(4, 10));
        assertFalse((Boolean) Emu.of(0, "moving"));
        assertTrue(lit(22));
        assertEquals(500, score());
        Emu.frames(32);
        assertTrue((Boolean) Emu.of(0, "moving"));
        assertTrue(Emu.num("velocityX") < 0 && Emu.num("velocityY") > 0);

        // With four letters already counted, the next visit scores 500 and adds 2000, and lights
        // the three kickers (sprites 19 to 21).
        Emu.set("bonusCount", (byte) 4);
        Emu.ball(100, 116, 0, -384);
        assertTrue(until(4, 10));
        assertEquals(500 + 2000, score());
        assertTrue(lit(19) && lit(20) && lit(21));

        Emu.ball(8, 176, 0, 384);
        assertTrue(until(19, 10));
        // The lit kicker sends the ball up at −1280, 10 px a frame, and its light goes out within
        // 20 frames.
        assertEquals(-1280, Emu.num("velocityY"));
        Emu.frames(20);
        assertFalse(lit(19));
    }

    @Test
    public void a7_centreHoleHoldsScoresAndKicksOut() throws Exception {
        Emu.ball(62, 110, 0, -512);
        // The centre hole (type 39) scores 1000 and holds the ball exactly at x 62 (62 × 128 =
        // 7936), then kicks it downward after 32 frames.
        assertTrue(until(39, 10));
        assertEquals(1000, score());
        assertEquals(62 << 7, Emu.num("ballX"));
        Emu.frames(32);
        assertTrue((Boolean) Emu.of(0, "moving"));
        assertTrue(Emu.num("velocityY") > 0);
    }

    @Test
    public void a8_rampsLeadOverTheTableAndBack() throws Exception {
        Emu.ball(92, 75, 0, -1100);
        // On the ramp (type 8) sprite 1 is hidden and the ball's animation flags are 2. Type 61
        // scores 2000, and the ball comes back at type 60 with sprite 1 shown again.
        assertTrue(until(8, 10));
        assertFalse((Boolean) Emu.of(1, "visible"));
        assertEquals(2, ((Byte) Emu.of(0, "animation.flags")).intValue());
        assertTrue(until(61, 20));
        assertEquals(2000, score());
        assertEquals("TOP RAMP!", Emu.get("message"));
        assertTrue(until(60, 300));
        assertTrue((Boolean) Emu.of(1, "visible"));

        // Sprite 9's param counts passes of the other ramp; one pass from (27, 75) adds 1.
        int passes = (Integer) Emu.of(9, "param");
        Emu.ball(27, 75, 0, -1000);
        for (int i = 0; i < 10 && (Boolean) Emu.of(1, "visible"); i++) {
            Emu.frame();
        }
        assertFalse((Boolean) Emu.of(1, "visible"));
        assertTrue(until(62, 100));
        assertEquals(passes + 1, Emu.of(9, "param"));
    }

    @Test
    public void a9_loopEndsOneThenTheOtherGiveACombo() throws Exception {
        Emu.ball(10, 112, 0, -512);
        // Type 41 stands in for having just passed the first loop end, so reaching the other end
        // (type 40) scores 4000 and a combo message.
        Emu.setOf(0, "type", 41);
        assertTrue(until(40, 5));
        assertEquals(4000, score());
        assertTrue(Emu.get("message").equals("COMBO!") || Emu.get("message").equals("GREAT COMBO!"));
    }

    @Test
    public void b1_drainLosesTheBallAndTheNextWaitsInTheLane() throws Exception {
        Emu.ball(56, 214, 0, 256);
        // The drain counts a ball lost (stage 1) and puts the next ball in the lane at 14592/128 =
        // 114 and 26240/128 = 205 px.
        assertTrue(until(14, 10));
        assertEquals(1, Emu.num("stage"));
        assertEquals(14592, Emu.num("ballX"));
        assertEquals(26240, Emu.num("ballY"));
    }

    @Test
    public void c1_wallReflectsAndMarkerLeavesTheSpeed() throws Exception {
        Emu.set("velocityX", 0);
        Emu.set("velocityY", 1000);
        // The short carries 270 in its low bits. Against a ball falling at 1000, it sets hitFlag
        // and sends the ball back up at between 250 and 350.
        Emu.call("applyForce", (short) 270, 0, false);
        assertTrue((Boolean) Emu.get("hitFlag"));
        int vy = Emu.num("velocityY");
        assertTrue(vy < -250 && vy > -350);

        Emu.set("velocityY", 1000);
        // The same 270 with 40 in the bits above the lowest ten leaves the speed as it was and
        // sets no hit.
        Emu.call("applyForce", (short) (40 << 10 | 270), 0, false);
        assertEquals(1000, Emu.num("velocityY"));
        assertFalse((Boolean) Emu.get("hitFlag"));

        // With 90 in place of 270, the falling ball keeps its speed.
        Emu.call("applyForce", (short) 90, 0, false);
        assertEquals(1000, Emu.num("velocityY"));
    }

    @Test
    public void c2_flipperSegmentPushesTheBallOut() throws Exception {
        Emu.set("velocityX", 0);
        Emu.set("velocityY", 512);
        ((byte[][]) Emu.get("flipperSteps"))[0][2] = 0;
        Emu.set("hitFlag", false);
        Emu.call("collideFlippers", 44 << 7, 198 << 7, true);
        Emu.call("collideFlippers", 44 << 7, 198 << 7, false);
        assertTrue((Boolean) Emu.get("hitFlag"));
        assertTrue(Emu.num("velocityY") < 0);
        assertTrue(Emu.num("ballY") < 198 << 7);

        Emu.set("hitFlag", false);
        Emu.call("collideFlippers", 60 << 7, 150 << 7, false);
        assertFalse((Boolean) Emu.get("hitFlag"));
    }

    @Test
    public void c3_speedIsCapped() throws Exception {
        Emu.set("velocityX", 0);
        Emu.set("velocityY", 3000);
        // 3000 in the call comes out at 1536 or less on each axis, 12 px a frame.
        Emu.call("applyForce", (short) (5 << 10 | 270), 0, false);
        assertTrue(Math.abs(Emu.num("velocityY")) <= 1536);
        assertTrue(Math.abs(Emu.num("velocityX")) <= 1536);
    }
}
