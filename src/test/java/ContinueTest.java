/*
 * Starts with stored options and ten saved games, each at level 3 with 4 lives, then works through
 * the START page. It checks the three rows, the list of saved games, one game's continue page and
 * the way back, and the page NEW opens when every slot is used. Last, it continues slot 2 into
 * play. Each key waits for page 9 to take input again before the next one is sent.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: the CONTINUE row, a game picked from the saved games, the full-slots page. */
public class ContinueTest {
    @Test
    public void continueRowSavedGamesAndFullSlots() throws Exception {
        // Phone.saves(10, 3, 4) fills all ten slots, and slot n gets the first name byte 32 + n.
        Phone phone = Phone.atMenu("KOpt", new byte[] { 0, 1, 2 }, "KSav", Phone.saves(10, 3, 4));
        phone.pick("START");
        phone.waitForPage(9);
        assertSame(phone.text(17, 15), phone.row(1));
        assertSame(phone.text(17, 14), phone.row(2));
        assertSame(phone.text(15, 0), phone.row(3));

        // Row 3 opens the list of saved games.
        phone.choose(3);
        phone.waitForPage(9);
        // Ten games plus the unused row 0 make 11 rows.
        assertEquals("all ten games listed", 11, ((byte[][]) phone.get("GameCanvas", "menuItems")).length);
        while (phone.num("GameCanvas", "cursor") != 4) phone.tapAction(javax.microedition.lcdui.Canvas.DOWN);
        phone.tap(Phone.LEFT_SOFT);
        phone.waitForPage(9);
        assertEquals("the continue page", 1, phone.num("GameCanvas", "subScreen"));
        // 36 is 32 + 4, the first name byte saves wrote for slot 4, read at offset 9 of row 1.
        assertEquals("slot 4's name", 36, phone.row(1)[9]);
        phone.tap(Phone.RIGHT_SOFT);
        phone.waitForPage(9);
        assertEquals("back to the list", 3, phone.num("GameCanvas", "subScreen"));
        phone.tap(Phone.RIGHT_SOFT);
        phone.waitForPage(9);

        // Row 2 is NEW; with all ten slots used it opens page 4 instead of name entry.
        phone.choose(2);
        phone.waitForPage(9);
        assertEquals("NEW with every slot used", 4, phone.num("GameCanvas", "subScreen"));
        assertSame(phone.at("ResourceLoader", "tileRows", 18), phone.get("GameCanvas", "menuItems"));
        phone.tap(Phone.RIGHT_SOFT);
        phone.waitForPage(9);

        // Row 1 leads to slot 2's continue page, whose name byte is 32 + 2 = 34.
        phone.choose(1);
        phone.waitForPage(9);
        assertEquals("slot 2's name", 34, phone.row(1)[9]);
        phone.tap(Phone.LEFT_SOFT);
        Phone.waitFor("the saved level", 20000, () -> phone.num("GameCanvas", "screen") == 11);
        // These values come from slot 2's record: level 3 and 4 lives.
        assertEquals(3, phone.num("ResourceLoader", "currentLevel"));
        assertEquals(4, phone.num("ResourceLoader", "lives"));
        assertEquals(2, phone.num("ResourceLoader", "saveSlot"));
    }
}
