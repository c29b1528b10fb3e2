import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus, run in the emulator from the first start on, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    /**
     * FIRE and ARROW_DOWN are further codes the menus accept for select and down, next to the '2',
     * '8', select and back keys.
     */
    static final int UP = 50, DOWN = 56, SELECT = -4, FIRE = -26, BACK = -1, ARROW_DOWN = -60;

    @BeforeClass
    public static void startEmulator() throws Exception {
        Emu.start();
    }

    /**
     * Forces the main menu with the cursor on the first item, then moves down item times and
     * selects. Items 1 to 5 lead to screens 8 to 12, and item 6 exits.
     */
    static void mainMenuItem(int item) throws Exception {
        Emu.set("screenState", 6);
        Emu.set("choice", (byte) 0);
        for (int i = 0; i < item; i++) {
            Emu.press(DOWN);
        }
        Emu.press(SELECT);
    }

    @Test
    public void a1_introShowsThreeScreensThenLanguageMenuOnFirstRun() throws Exception {
        StringBuilder seen = new StringBuilder();
        // Each intro screen is recorded once, and zeroing lastTick ends each one on the next
        // frame. The memory record store starts empty, so this is a first run, and it ends on the
        // language menu (4).
        for (int i = 0; i < 10 && Emu.num("screenState") < 3; i++) {
            if (seen.indexOf("" + Emu.num("screenState")) < 0) {
                seen.append(Emu.num("screenState"));
            }
            Emu.set("lastTick", 0L);
            Emu.frame();
        }
        assertEquals("012", seen.toString());
        assertEquals(4, Emu.num("screenState"));
        assertTrue((Boolean) Emu.get("firstRun"));
    }

    @Test
    public void a2_languageChoiceLeadsToSoundMenuAndLoadsDefaultScores() throws Exception {
        Emu.press(DOWN);
        assertEquals(0, Emu.num("language"));
        // Choosing a language goes on to the sound menu and loads the five default high scores.
        Emu.press(SELECT);
        assertEquals(5, Emu.num("screenState"));
        assertEquals(5, Emu.num("entryCount"));
    }

    @Test
    public void a3_soundChoiceIsSavedAndReadBackAtTheNextStart() throws Exception {
        // The sound menu opens on choice 1; ARROW_DOWN moves to 0, and the second press brings it
        // back before FIRE, which leaves sound off.
        assertEquals(1, Emu.num("soundChoice"));
        Emu.press(ARROW_DOWN);
        assertEquals(0, Emu.num("soundChoice"));
        Emu.press(ARROW_DOWN);
        Emu.press(FIRE);
        assertFalse((Boolean) Emu.get("soundEnabled"));
        assertEquals(6, Emu.num("screenState"));

        // Acts out the next start: sound on in memory, an empty score table, not a first run,
        // intro screen 0 and an emptied image cache. The intro then reads sound and scores back
        // from the record store and stops at the sound menu, not the language menu.
        Emu.set("soundEnabled", true);
        Emu.set("entryCount", (byte) 0);
        Emu.set("firstRun", false);
        Emu.set("screenState", 0);
        Emu.field("images").set(null, new javax.microedition.lcdui.Image[50]);
        Emu.intro();
        assertEquals(5, Emu.num("screenState"));
        assertFalse((Boolean) Emu.get("soundEnabled"));
        assertEquals(1, Emu.num("soundChoice"));
        assertEquals(5, Emu.num("entryCount"));
        assertEquals("Ivy", ((String[]) Emu.get("names"))[0]);
        assertEquals("80400", ((String[]) Emu.get("entryScores"))[0]);

        // UP then SELECT turns sound on.
        Emu.press(UP);
        Emu.press(SELECT);
        assertTrue((Boolean) Emu.get("soundEnabled"));
        // the music starts, or, where the machine has no sound line, the code turns audio off
        assertTrue(Emu.num("trackIndex") == 0 || !(Boolean) Emu.get("audioSupported"));
    }

    @Test
    public void a4_mainMenuMovesAndWraps() throws Exception {
        Emu.set("screenState", 6);
        // The menu has seven items: UP from the first wraps to index 6, and ARROW_DOWN from there
        // wraps to 0.
        Emu.press(DOWN);
        assertEquals(1, Emu.num("choice"));
        Emu.press(UP);
        Emu.press(UP);
        assertEquals(6, Emu.num("choice"));
        Emu.press(ARROW_DOWN);
        assertEquals(0, Emu.num("choice"));
    }

    @Test
    public void a5_multiplayerScreenChoosesPlayersAndGoesBack() throws Exception {
        mainMenuItem(1);
        assertEquals(8, Emu.num("screenState"));
        // Two steps down give playerChoice 2; startGame stores players − 2, so 2 stands for four
        // players.
        Emu.press(DOWN);
        Emu.press(DOWN);
        assertEquals(2, Emu.num("playerChoice"));
        Emu.press(BACK);
        assertEquals(6, Emu.num("screenState"));
    }

    @Test
    public void a6_highScoreTableScrollsPastFourRows() throws Exception {
        mainMenuItem(2);
        assertEquals(9, Emu.num("screenState"));
        // Two DOWN presses scroll the table by one row, and one UP scrolls it back.
        Emu.press(DOWN);
        Emu.press(DOWN);
        assertEquals(1, Emu.num("scrollOffset"));
        Emu.press(UP);
        assertEquals(0, Emu.num("scrollOffset"));
        Emu.press(BACK);
        assertEquals(6, Emu.num("screenState"));
    }

    @Test
    public void a7_optionsOpenLanguageAndSoundAndGoBack() throws Exception {
        mainMenuItem(3);
        assertEquals(10, Emu.num("screenState"));
        // On options, item 0 opens the language menu and item 1 the sound menu. Each returns to
        // options (10), not to the main menu as on the first run.
        Emu.press(SELECT);
        assertEquals(4, Emu.num("screenState"));
        Emu.press(SELECT);
        assertEquals(10, Emu.num("screenState"));
        Emu.press(DOWN);
        Emu.press(SELECT);
        assertEquals(5, Emu.num("screenState"));
        Emu.press(BACK);
        assertEquals(10, Emu.num("screenState"));
        Emu.press(BACK);
        assertEquals(6, Emu.num("screenState"));
    }

    @Test
    public void a8_helpIsWrappedAndPaged() throws Exception {
        mainMenuItem(4);
        assertEquals(11, Emu.num("screenState"));
        // The help text wraps to more lines than fit on the screen, so it pages, and each DOWN
        // moves 9 lines.
        assertTrue(Emu.num("lineCount") > Emu.num("visibleRows"));
        Emu.press(DOWN);
        assertEquals(9, Emu.num("scrollLine"));
        Emu.press(UP);
        assertEquals(0, Emu.num("scrollLine"));
        Emu.press(BACK);
        assertEquals(6, Emu.num("screenState"));
    }

    @Test
    public void a9_creditsEndWithTheManifestVersion() throws Exception {
        mainMenuItem(5);
        assertEquals(12, Emu.num("screenState"));
        String[] lines = (String[]) Emu.get("textLines");
        // The last credits line carries the version from the application properties loaded at
        // start.
        assertEquals("VERSION 1.0.0", lines[Emu.num("lineCount") - 1]);
        Emu.press(DOWN);
        assertEquals(9, Emu.num("scrollLine"));
        Emu.press(BACK);
        assertEquals(6, Emu.num("screenState"));
        // Leaving the credits empties the wrapped lines, so the next text screen wraps from the
        // start.
        assertEquals(0, Emu.num("lineCount"));
    }

    @Test
    public void b1_wrapTextKeepsEveryLineInsideTheWidth() throws Exception {
        // Zeroed before and after, so the wrapped lines start at index 0 and none are left for
        // later tests.
        Emu.set("lineCount", 0);
        String text = "THREE QUICK NUDGES TILT THE TABLE AND THE FLIPPERS GO DEAD";
        Emu.call("wrapText", text, 60);
        int n = Emu.num("lineCount");
        String[] lines = (String[]) Emu.get("textLines");
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // Each trimmed line must measure at most 60 px in the width measure used with argument
            // 5.
            assertTrue(lines[i], (Integer) Emu.call("textWidth", lines[i].trim(), (byte) 5) <= 60);
            joined.append(lines[i]);
        }
        assertTrue(n > 1);
        // Joining the lines with the spaces removed must give back the text without spaces, so no
        // word is lost, split out of order or repeated.
        assertEquals(text.replace(" ", ""), joined.toString().replace(" ", ""));
        Emu.set("lineCount", 0);
    }

    @Test
    public void b2_recordStoreKeepsScoresInOrder() throws Exception {
        String[] names = (String[]) Emu.get("names");
        // Adds a sixth entry with the lowest score, saves with true, clears the count and that
        // name in memory, then loads with false.
        names[5] = "NEWB";
        ((String[]) Emu.get("entryScores"))[5] = "100";
        Emu.set("entryCount", (byte) 6);
        Emu.call("saveLoadRecords", true);
        Emu.set("entryCount", (byte) 0);
        names[5] = null;
        Emu.call("saveLoadRecords", false);
        assertEquals(6, Emu.num("entryCount"));
        assertEquals("NEWB", names[5]);
        // After loading, the new entry is back last, and the entry above it is unchanged.
        assertEquals("Zack", names[4]);
    }

    @Test
    public void c1_exitFromMainMenuEndsTheMidlet() throws Exception {
        // Unpauses the game, since ending the MIDlet needs the game thread running; after exit,
        // the static game field is cleared within two seconds.
        Emu.set("paused", false);
        mainMenuItem(6);
        assertTrue((Boolean) Emu.get("quit"));
        for (int i = 0; i < 40 && Emu.midlet.getClass().getField("game").get(null) != null; i++) {
            Thread.sleep(50);
        }
        assertNull(Emu.midlet.getClass().getField("game").get(null));
    }

    @Test
    public void c2_backOnTheFirstLanguageMenuQuits() throws Exception {
        // Acts out the first-run language menu: with returnScreen 0, BACK quits instead of going
        // back to a screen.
        Emu.set("quit", false);
        Emu.set("screenState", 4);
        Emu.set("returnScreen", (byte) 0);
        Emu.press(BACK);
        assertTrue((Boolean) Emu.get("quit"));
    }
}
