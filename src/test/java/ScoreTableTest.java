/*
 * Seeds KSco with two rows, opens the score page and checks each entry's name, score and level
 * text. It then clears the table from the settings and checks that the score page falls back to
 * text table 14 of tileRows.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Job 5: the score table, best first, and its fixed text while empty. */
public class ScoreTableTest {
    @Test
    public void finishedGamesBestFirstThenFixedTextWhenEmpty() throws Exception {
        // Two rows as task 7 keeps them: 8 name bytes, a 4-byte score and the level.
        byte[] scores = new byte[130];
        // Score bytes 0, 0, 3, 132 make 3 * 256 + 132 = 900, and the second row's 1, 44 make 300;
        // -1 pads the names.
        byte[] first = { 32, 33, -1, -1, -1, -1, -1, -1, 0, 0, 3, (byte) 132, 4 };
        byte[] second = { 34, -1, -1, -1, -1, -1, -1, -1, 0, 0, 1, 44, 99 };
        System.arraycopy(first, 0, scores, 0, 13);
        System.arraycopy(second, 0, scores, 13, 13);
        Phone phone = Phone.atMenu("KSco", scores);
        phone.pick("SCORES");
        phone.waitForPage(8);

        // A page row's text starts at byte 9. The first entry's name is on row 1 with its score on
        // row 2, and the next name is on row 5.
        assertArrayEquals("the best name", Arrays.copyOf(first, 8), Arrays.copyOfRange(phone.row(1), 9, 17));
        call(phone, "900");
        assertArrayEquals((byte[]) phone.get("ResourceLoader", "encodedText"), Arrays.copyOfRange(phone.row(2), 9, phone.row(2).length));
        assertArrayEquals("then the next", Arrays.copyOf(second, 8), Arrays.copyOfRange(phone.row(5), 9, 17));
        assertSame("level 99 reads as finished", phone.text(17, 6), phone.row(7));
        phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", 5000, () -> phone.num("GameCanvas", "screen") == 1);

        phone.pick("SETTINGS");
        phone.waitForPage(7);
        // Settings row 3, confirmed with the left soft key, clears the score table.
        phone.choose(3);
        phone.waitForPage(7);
        phone.tap(Phone.LEFT_SOFT);
        phone.waitForPage(7);
        phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", 5000, () -> phone.num("GameCanvas", "screen") == 1);
        phone.pick("SCORES");
        phone.waitForPage(8);
        assertSame(phone.at("ResourceLoader", "tileRows", 14), phone.get("GameCanvas", "menuItems"));
    }

    /**
     * Called only to fill encodedText with the codes of text; the width it returns is dropped.
     */
    static void call(Phone phone, String text) {
        phone.call("ResourceLoader", "textWidth", text, 0, 0);
    }
}
