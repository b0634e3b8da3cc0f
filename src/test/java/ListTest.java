/*
 * Calls GameCanvas.openList and handleKey directly on lists of one-byte rows. It checks how many
 * rows fit, when a scroll bar narrows them, and how the cursor wraps. It also checks how pages
 * turn in a selectable list (layout 3) and a text list (layout 4), and what handleKey returns for
 * each key.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameCanvas.openList and handleKey: rows, pages, wrapping and the buttons. */
public class ListTest {
    /**
     * The game's own codes for up and down, passed to handleKey without the phone's key mapping.
     */
    static final int UP = 65290, DOWN = 65288;
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.atMenu();
    }

    /** Opens a list of n rows (row 0 unused) in a layout, with only a left button. */
    void open(int rows, int layout, int initial) {
        // Row 0 stays null, and rows 1 to n each hold one zero byte.
        byte[][] items = new byte[rows + 1][];
        for (int i = 1; i <= rows; i++) items[i] = new byte[] { 0 };
        // The arguments are the rows, the title text, the left label, null for the right label,
        // the layout, a 0, and the starting row.
        phone.call("GameCanvas", "openList", items, "LIST", new byte[] { 2 }, null, layout, 0, initial);
    }

    int key(int key) {
        return (Integer) phone.call("GameCanvas", "handleKey", key);
    }

    int num(String field) {
        return phone.num("GameCanvas", field);
    }

    @Test
    public void aSelectableListPagesAndWraps() {
        open(9, 3, 1);
        assertEquals("41 px show 4 rows", 4, num("rowsVisible"));
        assertEquals("a scroll bar", 6, num("narrow"));
        key(UP);
        assertEquals("up from the first row wraps", 9, num("cursor"));
        // With nine rows and four visible, the last full page starts at 9 - 4 + 1 = 6.
        assertEquals("to the last full page", 6, num("firstVisible"));
        key(DOWN);
        assertEquals("down from the last row wraps", 1, num("cursor"));
        assertEquals(1, num("firstVisible"));
        for (int i = 0; i < 4; i++) key(DOWN);
        // Four downs take the cursor from 1 to 5, past row 4, so the page turns to start at 5.
        assertEquals("row 5 starts the next page", 5, num("firstVisible"));
        // Going up from 5 to 4 turns back a whole page, to 1.
        key(UP);
        assertEquals("and up goes a page back", 1, num("firstVisible"));
        assertEquals(4, num("cursor"));
        assertEquals("fire picks the row", 4, key(Phone.FIRE));

        open(9, 3, 8);
        assertEquals(8, num("cursor"));
        assertEquals("a preselected row is shown in a full page", 6, num("firstVisible"));
        open(3, 3, 1);
        // All three rows fit in four, so narrow is 0.
        assertEquals("three rows need no scroll bar", 0, num("narrow"));
    }

    @Test
    public void textPagesMoveAPageAtATime() {
        // With ten rows, down goes from 1 to 5 and then to 10 - 4 + 1 = 7, not 9; up goes back 4
        // rows to 3, then to 1.
        open(10, 4, 1);
        key(DOWN);
        assertEquals(5, num("firstVisible"));
        key(DOWN);
        assertEquals("the last page stays full", 7, num("firstVisible"));
        key(UP);
        assertEquals(3, num("firstVisible"));
        key(UP);
        assertEquals(1, num("firstVisible"));
        // handleKey gives -2 for a key that picks nothing here.
        assertEquals("no row to pick", -2, key(Phone.FIRE));
    }

    @Test
    public void softKeysCountOnlyWithTheirButton() {
        open(3, 3, 1);
        // OK comes back as itself because a left button is set; BACK gives -2 because there is no
        // right one.
        assertEquals(Phone.OK, key(Phone.OK));
        assertEquals("no right button", -2, key(Phone.BACK));
        byte[] title = (byte[]) phone.get("GameCanvas", "titleImage");
        // The title's first byte is its x: for text 40 px wide, (96 - 40) >> 1 = 28.
        assertEquals("a text title is centred", (96 - (Integer) phone.call("ResourceLoader", "textWidth", "LIST", 0, 0)) >> 1, title[0]);
    }
}
