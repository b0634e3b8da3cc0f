import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 8: the intro, the pan, moving, pellets, a bonus item fired, the open exit, the results. */
public class PlayLevelTest {
    /** The map cell of row r and column c of a level as levels.dat holds it. */
    static int cell(int r, int c) {
        // Row and column are each shifted by one in a grid 13 wide: cell(1, 9) = 2 * 13 + 10 = 36.
        return (r + 1) * 13 + c + 1;
    }

    /** A new game from the main menu, up to level 1's intro. */
    static void newGame(Phone phone) {
        phone.pick("START");
        newGameFromPlayMenu(phone);
    }

    static void newGameFromPlayMenu(Phone phone) {
        phone.waitForPage(9);
        phone.choose(1);
        phone.waitForPage(9);
        phone.tap(Canvas.KEY_NUM3);
        phone.tap(Phone.LEFT_SOFT);
        phone.waitForPage(9);
        phone.tap(Phone.LEFT_SOFT);
        Phone.waitFor("the level", 20000, () -> phone.num("GameCanvas", "screen") == 11);
    }

    /** Continues the saved game of the options' slot from the main menu, up to its level. */
    static void continueGame(Phone phone) {
        phone.pick("START");
        phone.waitForPage(9);
        phone.choose(1);
        phone.waitForPage(9);
        phone.tap(Phone.LEFT_SOFT);
        Phone.waitFor("the saved level", 20000, () -> phone.num("GameCanvas", "screen") == 11);
    }

    /** Ends the pan around the maze with a key, then closes the level's intro when it has one. */
    static void play(Phone phone) {
        // Waits for the pan to start, so that the FIRE tap falls within it.
        Phone.waitFor("the pan", 5000, () -> phone.num("GameCanvas", "panning") == 1);
        phone.tapAction(Canvas.FIRE);
        Phone.waitFor("the pan's end", 5000, () -> phone.num("GameCanvas", "panning") == 0);
        // A level without an intro is already playing once the pan ends.
        if (phone.num("GameCanvas", "cutscene") == 0) return;
        phone.waitForPage(11);
        phone.tap(Phone.LEFT_SOFT);
        Phone.waitFor("the intro's end", 5000, () -> phone.num("GameCanvas", "cutscene") == 0);
    }

    /** Walks until the player stands on the cell. */
    static void walk(Phone phone, int gameAction, int cell) {
        Object player = phone.player();
        // Zero offsets as well as the cell mean the step into the cell is finished before the next
        // direction is held.
        phone.hold(phone.action(gameAction), "cell " + cell, () -> Phone.num(player, "cell") == cell
            && Phone.num(player, "offsetX") == 0 && Phone.num(player, "offsetY") == 0);
    }

    /** Level 1's one corridor, from the player's start to the exit; fires a bonus item at the end of row 3. */
    static void playLevelOne(Phone phone) {
        walk(phone, Canvas.RIGHT, cell(1, 9));
        walk(phone, Canvas.DOWN, cell(3, 9));
        walk(phone, Canvas.LEFT, cell(3, 1));
        // The big pellet at column 6 of row 3 is passed on the way left.
        assertEquals("the big pellet's two bonus items", 2, phone.num("GameCanvas", "bonus"));
        phone.tapAction(Canvas.FIRE);
        assertEquals("one fired", 1, phone.num("GameCanvas", "bonus"));
        walk(phone, Canvas.DOWN, cell(5, 1));
        walk(phone, Canvas.RIGHT, cell(5, 9));
        walk(phone, Canvas.DOWN, cell(7, 9));
        walk(phone, Canvas.LEFT, cell(7, 1));
        walk(phone, Canvas.DOWN, cell(9, 1));
        // Stepping onto the exit ends the level, so this waits for endState, not for a cell.
        phone.hold(phone.action(Canvas.RIGHT), "the exit", () -> phone.num("GameCanvas", "endState") != 0);
    }

    @Test
    public void levelOneFromIntroToResults() throws Exception {
        Phone phone = Phone.atMenu();
        newGame(phone);
        assertEquals("the intro", 1, phone.num("GameCanvas", "cutscene"));
        // assertSame: the page must show the text table's own row array.
        assertSame(phone.text(23, 1), phone.row(1));
        // The row after the intro table's last row is the first line of table 27.
        assertSame("then the common line", phone.text(27, 1), phone.row(((byte[][]) phone.at("ResourceLoader", "tileRows", 23)).length));
        play(phone);

        // Level 1 holds 9 pellets, the big one included.
        assertEquals(9, phone.num("GameCanvas", "remainingPellets"));
        walk(phone, Canvas.RIGHT, cell(1, 9));
        assertEquals("two pellets on the first row", 7, phone.num("GameCanvas", "remainingPellets"));
        assertEquals("the exit is shut", 0, phone.num("GameCanvas", "levelCleared"));
        playLevelOne(phone);
        assertEquals("cleared", 1, phone.num("GameCanvas", "endState"));
        assertEquals(0, phone.num("GameCanvas", "remainingPellets"));

        phone.waitForPage(12);
        assertSame("the results", phone.text(17, 29), phone.row(1));
        // 20 a pellet, 50 for the item left and 500 for the level: 180 + 50 + 500 = 730.
        assertEquals("9 pellets, 1 item, level bonus", 9 * 20 + 50 + 500, phone.num("GameCanvas", "score"));
    }
}
