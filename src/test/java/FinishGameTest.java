/*
 * Continues a saved game at level 99 with 3 lives and holds right until the level ends. It then
 * checks the completed game: endState 5, the level's results followed by the summary, and the
 * score written to KSco at 300 a life. It also checks that the save slot is cleared and that the
 * score table shows level 99 as finished.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 12: finishing level 99: the completed-game summary, the score saved, the score table. */
public class FinishGameTest {
    @Test
    public void levelNinetyNineCompletesTheGame() throws Exception {
        Phone phone = Phone.atMenu("KOpt", new byte[] { 0, 1, 1 }, "KSav", Phone.saves(1, 99, 3));
        PlayLevelTest.continueGame(phone);
        PlayLevelTest.play(phone);
        // Holding right walks the player to the exit, and endState changes once the level is over.
        phone.hold(phone.action(Canvas.RIGHT), "the exit", () -> phone.num("GameCanvas", "endState") != 0);
        phone.waitForPage(12);
        assertEquals("completed", 5, phone.num("GameCanvas", "endState"));
        assertSame("the level's results first", phone.text(17, 29), phone.row(1));
        // 620, plus 250 for each full five levels (99 / 5 = 19, giving 4750), plus 900 for 3
        // lives, makes 6270.
        int total = 100 + 20 + 500 + 250 * (99 / 5) + 3 * 300;
        byte[] scores = Phone.read("KSco");
        // The first score row keeps its score in bytes 10 and 11, high byte first: 6270 = 24 * 256
        // + 126.
        assertEquals("the score with 300 a life", total, ((scores[10] & 0xFF) << 8) + (scores[11] & 0xFF));
        assertEquals(99, scores[12]);
        assertEquals("the slot is freed", 0, Phone.read("KSav")[0]);

        phone.tap(Phone.LEFT_SOFT);
        phone.waitForPage(12);
        assertSame("the summary", phone.text(17, 32), phone.row(1));
        // On the summary, the title image is text table 21, row 0.
        assertSame(phone.text(21, 0), phone.get("GameCanvas", "titleImage"));
        phone.tap(Phone.LEFT_SOFT);
        phone.waitForPage(8);
        assertSame("level 99 reads as finished", phone.text(17, 6), phone.row(3));
    }
}
