/*
 * Continues a saved game at level 3 with 2 lives and lets the enemy catch the player, who stands
 * still, twice. The first time, a life is lost, saved and shown, and the level is retried. The
 * second time it is game over: the score goes into the table and the save slot is freed. Then the
 * test visits the score table and returns to the main menu with no slot held.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Job 10: a life lost and the level retried, then game over: score saved, score table, main menu. */
public class LoseLifeTest {
    /** Waits, standing still, until level 3's enemy has caught the player. */
    static void caught(Phone phone) {
        // Play starts and the test just waits; screen 12 is the end page after the catch.
        PlayLevelTest.play(phone);
        Phone.waitFor("the enemy", 30000, () -> phone.num("GameCanvas", "screen") == 12);
        phone.waitForPage(12);
    }

    @Test
    public void lifeLostRetryThenGameOver() throws Exception {
        // saves(1, 3, 2) writes slot 1 only, at level 3 with 2 lives and score byte 100.
        Phone phone = Phone.atMenu("KOpt", new byte[] { 0, 1, 1 }, "KSav", Phone.saves(1, 3, 2));
        PlayLevelTest.continueGame(phone);

        caught(phone);
        assertEquals("life lost", 2, phone.num("GameCanvas", "endState"));
        assertEquals(1, phone.num("ResourceLoader", "lives"));
        // Called for its encodedText, which then holds "  1" in the game's text bytes, to compare
        // with bytes 7 to 9 of row 2.
        phone.call("ResourceLoader", "textWidth", "  1", 0, 0);
        assertArrayEquals("lives left", (byte[]) phone.get("ResourceLoader", "encodedText"), Arrays.copyOfRange(phone.row(2), 7, 10));
        // Byte 15 of slot 1 is its lives.
        assertEquals("the life is saved", 1, Phone.read("KSav")[15]);

        phone.tap(Phone.LEFT_SOFT);
        Phone.waitFor("level 3 again", 20000, () -> phone.num("GameCanvas", "screen") == 11);
        caught(phone);
        assertEquals("game over", 4, phone.num("GameCanvas", "endState"));
        assertSame(phone.at("ResourceLoader", "tileRows", 21), phone.get("GameCanvas", "menuItems"));
        byte[] scores = Phone.read("KSco");
        // 33 is 32 + 1, slot 1's first name byte, now at the start of the score table; byte 11
        // holds the score and byte 12 the level.
        assertEquals("slot 1's name in the table", 33, scores[0]);
        assertEquals("its score", 100, scores[11]);
        assertEquals("its level", 3, scores[12]);
        assertEquals("the slot is freed", 0, Phone.read("KSav")[0]);

        // The right soft key opens the score table, page 8, with slot 1's name first; the left one
        // returns to the main menu with saveSlot back to 0.
        phone.tap(Phone.RIGHT_SOFT);
        phone.waitForPage(8);
        assertEquals(33, phone.row(1)[9]);
        phone.tap(Phone.LEFT_SOFT);
        Phone.waitFor("the main menu", 20000, () -> phone.num("GameCanvas", "screen") == 1);
        assertEquals(0, phone.num("ResourceLoader", "saveSlot"));
    }
}
