import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the game in MicroEmulator as the host does, and steps it frame by frame. */
final class Emu {
    static MIDlet midlet;
    static Class<?> game;
    static Object canvas;
    static Graphics g;

    /** Starts CMIDlet in the headless emulator (memory record store) and pauses its thread. */
    static void start() throws Exception {
        Headless.main(new String[] {"--propertiesjad", "target/pinball.jad", "--appclasspath", "target/classes", "CMIDlet"});
        // Waits up to 200 × 50 ms = 10 s for the MIDlet to come up. If it never does, midlet stays
        // null and the next line fails.
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(50);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        // The class has to come from the MIDlet's own class loader so that its fields are those of
        // the running game, which a class of the same name on the test classpath would not share.
        game = midlet.getClass().getClassLoader().loadClass("PinballGame");
        canvas = midlet.getClass().getField("game").get(null);
        Thread.sleep(500); // startApp has run (it unpauses the game)
        set("paused", true);
        Thread.sleep(200);
        // paint needs a Graphics, and an off-screen image gives one without the display.
        g = Image.createImage(132, 176).getGraphics();
    }

    /** The intro's screens, with the clock moved on past each one's two seconds. */
    static void intro() throws Exception {
        // Zeroing lastTick makes each screen's two seconds look long past, so one frame ends it.
        // Ten frames bound the loop if screen 3 is never reached.
        for (int i = 0; i < 10 && num("screenState") < 3; i++) {
            set("lastTick", 0L);
            frame();
        }
    }

    static Field field(String name) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    /**
     * Matches on name and argument count only, taking the first such method. Method.invoke will
     * not narrow an Integer to a short or byte parameter, so callers cast those arguments.
     */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A table object's (or its animation's: "animation.name") field. */
    static Object of(int sprite, String name) throws Exception {
        Object o = ((Object[]) get("sprites"))[sprite];
        if (name.startsWith("animation.")) {
            o = of(o, "animation");
            // "animation.".length() is 10.
            name = name.substring(10);
        }
        return of(o, name);
    }

    static Object of(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void setOf(int sprite, String name, Object value) throws Exception {
        Object o = ((Object[]) get("sprites"))[sprite];
        if (name.startsWith("animation.")) {
            o = of(o, "animation");
            name = name.substring(10);
        }
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** From the main menu: 1 player picks Play, more pick Multiplayer; then the loading steps. */
    static void startGame(int players) throws Exception {
        // A game on screen 13 is first left through the pause menu, with item 3 chosen.
        if (num("screenState") == 13) {
            press(-1);
            set("pauseChoice", (byte) 3);
            press(-4);
        }
        set("screenState", 6);
        set("choice", (byte) (players == 1 ? 0 : 1));
        set("paused", true);
        press(-4);
        if (players > 1) {
            set("playerChoice", (byte) (players - 2));
            press(-4);
        }
        // Up to 30 frames for the loading steps to reach screen 13.
        for (int i = 0; i < 30 && num("screenState") != 13; i++) {
            frame();
        }
    }

    /** Puts the ball in play at map pixel (x, y) with a speed in 1/128 px a frame. */
    static void ball(int x, int y, int vx, int vy) throws Exception {
        set("ballX", x << 7);
        set("ballY", y << 7);
        set("velocityX", vx);
        set("velocityY", vy);
        set("ballGravity", get("gravity"));
        // Sprite 0 is the ball. ballX and ballY above hold pixels shifted left by 7, so x 56 is
        // stored as 7168.
        setOf(0, "moving", true);
        setOf(0, "type", 1);
    }

    /** One frame of the game loop, as the thread's repaint would run it. */
    static void frame() throws Exception {
        set("needsPaint", true);
        // needsPaint is set because paint only runs a full step when it is set.
        call("paint", g);
    }

    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** A key pressed for one frame, then released for one frame. */
    static void press(int key) throws Exception {
        // The key stays down for a whole frame, so the game's step sees it before it is released.
        call("keyPressed", key);
        frame();
        call("keyReleased", key);
        frame();
    }
}
