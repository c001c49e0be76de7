/*
 * Drives the game end to end through Phone. Each test starts the MIDlet headless and presses keys,
 * then checks screen state by reflection and single painted pixels against the placeholder
 * colours. playGame and spin chain the common steps, and reels(...) fixes the Random so that wins
 * are known in advance. fundRecord reads back what the game saved to the record store, and the
 * @After hook ends any MIDlet still running so that the next test's start begins fresh.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

import org.junit.After;
import org.junit.Test;

/** One test a job of the game, through the MIDlet as MicroEmulator runs it. */
public class JobsTest {

    // colours of the placeholder art and fonts
    static final int BUTTON = 0x4060A0, HELP = 0xC0C0E0, HEADER = 0x5A2A1A, LIGHT_FONT = 0xFFFFFF, DIALOG = 0x2B0D07;

    @After
    public void stopMidlet() throws Exception {
        stop();
    }

    /** Opens PLAY GAME with the given reels and returns the game screen. */
    static Object playGame(Random reels) throws Exception {
        Object menu = startToMenu();
        set(get(menu, "gameScreen"), "random", reels);
        // The stub Random goes on the menu's game screen before it opens, so even the first spin
        // draws from it.
        press(OK);
        assertTrue(sceneIs("SlotMachineScreen"));
        return scene();
    }

    static void spin(Object game) throws Exception {
        // The wait needs state 0, no win left to count and input allowed again, so the balance
        // already holds the whole win.
        press(RIGHT, RIGHT, OK);
        waitFor("the spin to end", () -> getInt(game, "state") == 0 && getInt(game, "pendingWin") == 0 && (Boolean) get(game, "inputAllowed"));
    }

    static String fundRecord() throws Exception {
        // false opens the store only if it exists; record 1 holds the fund as decimal text, such
        // as "114" after one winning spin from 100.
        RecordStore store = RecordStore.openRecordStore("brightAI.slotsFund.pref", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return new String(record);
    }

    @Test
    public void startShowsTheSplashThenTheMenuAfterItsDuration() throws Exception {
        long started = System.currentTimeMillis();
        start();
        waitFor("the canvas", () -> canvas() != null);
        assertTrue(sceneIs("SplashScreen"));
        waitFor("the main menu", () -> sceneIs("MainMenuScreen"));
        // Timing starts before start, so this is a lower bound of two seconds for the splash.
        assertTrue(System.currentTimeMillis() - started >= 2000);
        // sync lets the queued first paint finish before the pixel is read; 60 + 4 * 28 + 12 lands
        // on a button in its unselected colour.
        sync();
        assertEquals(BUTTON, pixel(88, 60 + 4 * 28 + 12));
    }

    @Test
    public void menuSelectionWrapsAndTheSelectedButtonBlinks() throws Exception {
        Object menu = startToMenu();
        press(UP);
        // UP from entry 0 wraps to 4, so there are five entries, and DOWN from 4 wraps back to 0.
        assertEquals(4, getInt(menu, "selectedIndex"));
        press(DOWN);
        assertEquals(0, getInt(menu, "selectedIndex"));
        press(DOWN);
        assertEquals(1, getInt(menu, "selectedIndex"));
        // The same sum with 1 in place of 4 reads the second, now selected, button; its first
        // colour is already a blink colour.
        int colour = pixel(88, 60 + 28 + 12);
        waitFor("the selected button to blink", () -> pixel(88, 60 + 28 + 12) != colour);
        assertNotEquals(BUTTON, colour);
    }

    @Test
    public void highScoresShowTheTableAndAKeyGoesBack() throws Exception {
        Object menu = startToMenu();
        press(DOWN, OK);
        // DOWN; DOWN, DOWN; and UP, UP (0 to 4 to 3) open high scores, about and rules as menu
        // states 1, 2 and 3, and any key returns to state 0.
        assertEquals(1, getInt(menu, "state"));
        Object assets = get(menu, "assets");
        assertEquals(10, ((String[]) get(assets, "playerNames")).length);
        assertEquals(500, ((int[]) get(assets, "scores"))[0]);
        assertEquals(0x000000, pixel(26, 63 + 9 * 12 + 4));
        press(OK);
        assertEquals(0, getInt(menu, "state"));
    }

    @Test
    public void aboutShowsTheConfiguredTextAndAKeyGoesBack() throws Exception {
        Object menu = startToMenu();
        press(DOWN, DOWN, OK);
        assertEquals(2, getInt(menu, "state"));
        assertTrue(((String) get(get(menu, "assets"), "aboutText")).startsWith("SLOTS\n"));
        assertEquals(0x000000, pixel(88, 80));
        press(OK);
        assertEquals(0, getInt(menu, "state"));
    }

    @Test
    public void rulesShowTheHelpImageAndAKeyGoesBack() throws Exception {
        Object menu = startToMenu();
        press(UP, UP, OK);
        assertEquals(3, getInt(menu, "state"));
        assertEquals(HELP, pixel(88, 100));
        press(OK);
        assertEquals(0, getInt(menu, "state"));
    }

    @Test
    public void exitAsksAndNoGoesBackWhileYesEndsTheMidlet() throws Exception {
        Object menu = startToMenu();
        // UP reaches entry 4, exit; DOWN, OK answers no. In the later OK, OK, the first OK reopens
        // the dialog, and the second takes its starting answer, yes.
        press(UP, OK);
        assertTrue((Boolean) get(menu, "showingExitDialog"));
        press(DOWN, OK);
        assertFalse((Boolean) get(menu, "showingExitDialog"));
        assertTrue(running());
        press(OK, OK);
        waitFor("the MIDlet to end", () -> !running());
    }

    @Test
    public void aSoftKeyOnTheMenuExits() throws Exception {
        startToMenu();
        press(SOFT);
        waitFor("the MIDlet to end", () -> !running());
    }

    @Test
    public void spinStopsTheReelsInTurnAndCountsTheWinIntoTheBalance() throws Exception {
        // reels(1) stops on 0, 0, 0, which pays 15 times the bet.
        Object game = playGame(reels(1));
        // The starting selection bets one, taken from the balance at once: 100 − 1 = 99.
        press(OK);
        assertEquals(1, getInt(game, "currentBet"));
        assertEquals(99, getInt(game, "balance"));
        assertEquals(HEADER, pixel(150, 8));
        press(RIGHT, RIGHT, OK);
        // The reels stop left to right, so the spin is still running, and the soft key, DOWN and
        // OK must leave it in state 1.
        waitFor("the left reel to stop first", () -> (Boolean) get(game, "leftStopped") && !(Boolean) get(game, "rightStopped"));
        press(SOFT, DOWN, OK);
        assertEquals(1, getInt(game, "state"));
        spin(game);
        // 15 × 1 = 15 is added to 99, giving 114, and the header point then shows the light font
        // colour.
        assertEquals(15, getInt(game, "winnings"));
        assertEquals(114, getInt(game, "balance"));
        assertEquals(LIGHT_FONT, pixel(150, 8));
    }

    @Test
    public void keyZeroShowsTheHelpAndAKeyGoesBack() throws Exception {
        Object game = playGame(new Random());
        press('0');
        assertEquals(4, getInt(game, "state"));
        assertEquals(HELP, pixel(88, 100));
        press(OK);
        assertEquals(0, getInt(game, "state"));
    }

    @Test
    public void leavingTheGameKeepsTheFundForTheNextGame() throws Exception {
        Object game = playGame(reels(1));
        press(OK);
        spin(game);
        // SOFT opens the in-game menu as state 5. DOWN, OK resumes, and SOFT, UP, OK leaves to the
        // main menu, saving the balance as the fund.
        press(SOFT);
        assertEquals(5, getInt(game, "state"));
        press(DOWN, OK);
        assertEquals(0, getInt(game, "state"));
        press(SOFT, UP, OK);
        assertTrue(sceneIs("MainMenuScreen"));
        assertEquals("114", fundRecord());
        press(OK);
        assertEquals(114, getInt(game, "balance"));
        set(game, "random", reels(0));
        // PLAY GAME restarted from 114, and reels(0) now loses, so leaving saves 114 − 1 = 113.
        press(OK);
        spin(game);
        press(SOFT, OK);
        assertEquals("113", fundRecord());
    }

    @Test
    public void aLosingSpinWithNoBalanceLeftEndsTheGame() throws Exception {
        Object game = playGame(reels(0));
        set(game, "balance", 1);
        // The bet empties a balance of 1, so the losing spin reaches game over, state 3; both the
        // record and the in-memory fund end at 0.
        press(OK);
        press(RIGHT, RIGHT, OK);
        waitFor("game over", () -> getInt(game, "state") == 3);
        assertEquals(DIALOG, pixel(13, 110));
        press(OK);
        assertTrue(sceneIs("MainMenuScreen"));
        assertEquals("0", fundRecord());
        assertEquals(0, getInt(get(game, "dataStore"), "fund"));
    }

    @Test
    public void aHighScoreBalanceAsksForANameThatGoesOnTheTable() throws Exception {
        Object game = playGame(new Random());
        // LEFT, OK asks for a name as state 6, since 100 ranks on the table; an empty name is
        // refused.
        press(LEFT, OK);
        assertEquals(6, getInt(game, "state"));
        press(OK);
        assertEquals(6, getInt(game, "state"));
        // '2' pressed twice cycles to B, and OK stores it as the tenth row with 100.
        press('2', '2', OK);
        assertTrue(sceneIs("MainMenuScreen"));
        Object assets = get(game, "dataStore");
        assertEquals("B", ((String[]) get(assets, "playerNames"))[9]);
        assertEquals(100, ((int[]) get(assets, "scores"))[9]);
        // a later start reads the table back from the record store
        Vector config = new Vector(Files.readAllLines(Paths.get("target/classes/config.txt")));
        // The store is built as the MIDlet builds it, from the canvas and the config lines.
        Object reloaded = assets.getClass().getConstructor(canvas().getClass(), Vector.class).newInstance(canvas(), config);
        assertEquals("B", ((String[]) get(reloaded, "playerNames"))[9]);
    }

    @Test
    public void pausingStopsTheTimersAndResumingRestartsThem() throws Exception {
        Object menu = startToMenu();
        MIDletBridge.getMIDletAccess().pauseApp();
        waitFor("the pause", () -> (Boolean) get(canvas(), "paused"));
        synchronized (canvas()) {
            // a timer event that was being handled holds the canvas until it is done
        }
        // Blinking stops while paused: the frame is unchanged after 1.2 s and changes soon after
        // startApp.
        int frame = getInt(menu, "blinkFrame");
        Thread.sleep(1200);
        assertEquals(frame, getInt(menu, "blinkFrame"));
        MIDletBridge.getMIDletAccess().startApp();
        waitFor("the menu to blink again", () -> getInt(menu, "blinkFrame") != frame);
    }

    @Test
    public void aMissingConfigEntryShowsTheErrorAndASoftKeyExits() throws Exception {
        // A temporary copy of the built config lacks its about= line and is handed to the emulator
        // by --appclasspath.
        File dir = Files.createTempDirectory("config").toFile();
        List<String> config = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("target/classes/config.txt"))) {
            if (!line.startsWith("about=")) {
                config.add(line);
            }
        }
        Files.write(new File(dir, "config.txt").toPath(), config);
        start("--appclasspath", dir.getPath());
        waitFor("the error", () -> canvas() != null && get(canvas(), "errorMessage") != null);
        // The missing entry stops asset loading, and the canvas shows this message; a soft key
        // still exits.
        assertEquals("Unable to load assets", get(canvas(), "errorMessage"));
        assertEquals(0x000000, pixel(170, 5));
        press(SOFT);
        waitFor("the MIDlet to end", () -> !running());
    }
}
