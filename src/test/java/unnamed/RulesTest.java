/*
 * Checks one by one the rules that the jobs rest on: payouts, bet limits, high-score ranking, font
 * measuring and wrapping, multi-tap entry and config parsing. Most tests start the MIDlet first,
 * since images need the phone running, then reach the code by reflection or direct calls. payout
 * forces reel positions and one timer tick instead of a real spin.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static unnamed.Phone.*;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import engine.BitmapFont;
import engine.GameCanvas;
import engine.MultiTapInput;

/** The rules that the jobs rest on. */
public class RulesTest {

    @After
    public void stopMidlet() throws Exception {
        stop();
    }

    /** A font of 6 pixel wide glyphs from '!' to '\', with 'A' 5 wide and a space 4 wide; needs the phone started. */
    static BitmapFont font() {
        // '\\' − 32 = 60 widths are indexed by character − 33, covering '!' (0) to '\\' (59).
        int[] widths = new int['\\' - 32];
        Arrays.fill(widths, 6);
        widths['A' - 33] = 5;
        return new BitmapFont(Image.createImage(1, 8), widths, 4, 10);
    }

    /** Stops the three reels of the game screen on the given symbols with a bet of 2 and returns the win. */
    static int payout(Object game, int left, int middle, int right) throws Exception {
        set(game, "leftReel", left);
        set(game, "middleReel", middle);
        set(game, "rightReel", right);
        set(game, "pendingWin", 0);
        set(game, "state", 1);
        // With all three stopped flags set, one tick of 10 in state 1 settles the spin into
        // pendingWin, zeroed first so that only this stop is read.
        game.getClass().getMethod("onTimer", int.class).invoke(game, 10);
        return getInt(game, "pendingWin");
    }

    @Test
    public void payoutTablePaysTheBetTimesTheWinOfTheStoppedReels() throws Exception {
        Object game = get(startToMenu(), "gameScreen");
        set(game, "currentBet", 2);
        set(game, "balance", 50);
        for (String stopped : new String[] {"leftStopped", "middleStopped", "rightStopped"}) {
            set(game, stopped, true);
        }
        // For a bet of 2 each result is twice a multiple: 1200 × 2 here and 15 × 2 for 0, 0, 0, as
        // reels(1) pays.
        assertEquals(2400, payout(game, 5, 5, 5));
        assertEquals(30, payout(game, 0, 0, 0));
        assertEquals(200, payout(game, 4, 4, 5));
        assertEquals(30, payout(game, 0, 5, 5));
        assertEquals(10, payout(game, 1, 2, 3));
        assertEquals(4, payout(game, 0, 2, 4));
        // A win leaves state 2, where it is counted; a loss returns straight to 0.
        assertEquals(2, getInt(game, "state"));
        assertEquals(0, payout(game, 4, 2, 1));
        assertEquals(0, getInt(game, "state"));
    }

    @Test
    public void betOneStopsAtThreeAndMaxBetsThree() throws Exception {
        Object game = JobsTest.playGame(reels(0));
        // Each OK adds one up to 3; a fourth OK resets the bet to 0 and refunds 3.
        press(OK, OK, OK);
        assertEquals(3, getInt(game, "currentBet"));
        assertEquals(97, getInt(game, "balance"));
        press(OK);
        assertEquals(0, getInt(game, "currentBet"));
        assertEquals(100, getInt(game, "balance"));
        // RIGHT, OK spins at the maximum of 3, and reels(0) loses, so 97 remains; afterwards LEFT,
        // OK bets one, leaving 96.
        press(RIGHT, OK);
        waitFor("the spin", () -> getInt(game, "state") == 1);
        assertEquals(3, getInt(game, "currentBet"));
        assertEquals(97, getInt(game, "balance"));
        waitFor("the spin to end", () -> getInt(game, "state") == 0 && (Boolean) get(game, "inputAllowed"));
        press(LEFT, OK);
        assertEquals(1, getInt(game, "currentBet"));
        assertEquals(96, getInt(game, "balance"));
    }

    @Test
    public void pushScorePutsTheScoreAtItsRankAndDropsTheLastRow() throws Exception {
        Object assets = get(startToMenu(), "assets");
        Method pushScore = assets.getClass().getDeclaredMethod("pushScore", int.class, String.class);
        pushScore.setAccessible(true);
        pushScore.invoke(assets, 600, "Top");
        pushScore.invoke(assets, 300, "Mid");
        pushScore.invoke(assets, 10, "Low");
        // 600 tops the table and pushes the last row off; 300 goes below Richard's equal 300,
        // pushing off another; 10 ranks below every row and is dropped.
        assertArrayEquals(new int[] {600, 500, 475, 445, 400, 339, 300, 300, 220, 150}, (int[]) get(assets, "scores"));
        assertArrayEquals(new String[] {"Top", "Tom", "Chris", "Jane", "Alice", "Susan", "Richard", "Mid", "Christopher", "Mary"},
                (String[]) get(assets, "playerNames"));
    }

    @Test
    public void fontMeasuresAlignsAndWrapsText() throws Exception {
        startToMenu();
        BitmapFont font = font();
        // 5 + 6 + 4 + 6 = 21; 'z' lies past the table, so "Bz" counts only B's 6.
        assertEquals(21, font.measureWidth("AB C"));
        assertEquals(6, font.measureWidth("Bz"));
        Graphics g = Image.createImage(176, 20).getGraphics();
        // The return is the x where the text ends: "AB" is 11 wide, so style 0 starts 11 / 2 = 5
        // left of 100, ending at 106; style 1 ends at 100; drawText from 100 ends at 111.
        assertEquals(106, font.drawAligned(g, "AB", 100, 0, 0, false));
        assertEquals(100, font.drawAligned(g, "AB", 100, 0, 1, false));
        assertEquals(111, font.drawText(g, "AB", 100, 0, true));
        // "BBB CCC" is 18 + 4 + 18 = 40 and fits, keeping its trailing space; "BBB CCCC" needs 46,
        // so it breaks.
        assertEquals(Arrays.asList("BBB CCC ", "DDD"), GameCanvas.wrapText("BBB CCC DDD", font, 40));
        assertEquals(Arrays.asList("BBB ", "CCCC"), GameCanvas.wrapText("BBB CCCC", font, 40));
        assertEquals(Arrays.asList("B", "C"), GameCanvas.wrapText("B\nC", font, 40));
    }

    @Test
    public void multiTapCyclesAKeyAndEditsTheLine() throws Exception {
        startToMenu();
        MultiTapInput input = new MultiTapInput(font(), 180, 8, false);
        assertEquals("", input.getText());
        input.pressKey('2');
        input.pressKey('2');
        // Repeating a key cycles its letter; another key starts a new one, lower case except at
        // the line's start or after a space.
        assertEquals("B", input.getText());
        input.pressKey('3');
        assertEquals("Bd", input.getText());
        // -80 removes the last character, doing nothing on an empty line; -83 adds a space.
        input.pressKey(-80);
        assertEquals("B", input.getText());
        input.pressKey(-80);
        assertEquals("", input.getText());
        input.pressKey(-83);
        assertEquals(" ", input.getText());
        for (int i = 0; i < 5; ++i) {
            input.pressKey('2');
            input.pressKey('3');
        }
        // Ten presses add only seven letters: the line stops at eight characters.
        assertEquals(" Adadada", input.getText());
    }

    @Test
    public void configListsSplitAndTheLastLineOfAKeyWins() {
        // An empty item between two marks is kept; a missing key throws with its name and = in the
        // message.
        assertArrayEquals(new String[] {"a", "b", "", "c"}, AssetStore.splitList("a¬b¬¬c"));
        Vector config = new Vector(Arrays.asList("k=1", "x=2", "k=3"));
        assertEquals("3", AssetStore.findConfigValue("k", config));
        try {
            AssetStore.findConfigValue("y", config);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Unable to find y=", e.getMessage());
        }
    }
}
