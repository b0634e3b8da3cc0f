/*
 * Starts a new game, plays level 1, and checks the free camera on key 0. It then checks each of
 * the five rows of the in-game menu that the left soft key opens. Row 1 returns to play, row 2
 * restarts after a question, row 3 opens the sound settings, row 4 opens help, and row 5 leaves
 * through a question to the main menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 9: the free camera, and the in-game menu's five rows. */
public class DuringPlayTest {
    /**
     * The left soft key opens the in-game menu, page 10, and the row is picked once that page
     * takes input.
     */
    void menu(Phone phone, int row) {
        phone.tap(Phone.LEFT_SOFT);
        phone.waitForPage(10);
        phone.choose(row);
    }

    @Test
    public void freeCameraAndInGameMenu() throws Exception {
        Phone phone = Phone.atMenu();
        PlayLevelTest.newGame(phone);
        PlayLevelTest.play(phone);

        // Key 0 toggles freeCamera; while it is on, the right key moves cameraX and leaves the
        // player in place.
        phone.tap(Canvas.KEY_NUM0);
        assertEquals("free camera", 1, phone.num("GameCanvas", "freeCamera"));
        int x = phone.num("GameCanvas", "cameraX");
        phone.tapAction(Canvas.RIGHT);
        assertTrue("the camera moves right", phone.num("GameCanvas", "cameraX") > x);
        assertEquals("the player stays", PlayLevelTest.cell(1, 1), Phone.num(phone.player(), "cell"));
        phone.tap(Canvas.KEY_NUM0);
        assertEquals(0, phone.num("GameCanvas", "freeCamera"));

        menu(phone, 1);
        Phone.waitFor("play again", 2000, () -> phone.num("GameCanvas", "screen") == 11);

        // The player walks right to (1, 9) first, so the restart can be seen to put it back on (1,
        // 1).
        PlayLevelTest.walk(phone, Canvas.RIGHT, PlayLevelTest.cell(1, 9));
        menu(phone, 2);
        phone.waitForPage(12);
        // The question is text table 19, and the left soft key confirms it.
        assertSame("the restart question", phone.at("ResourceLoader", "tileRows", 19), phone.get("GameCanvas", "menuItems"));
        phone.tap(Phone.LEFT_SOFT);
        Phone.waitFor("the level again", 20000, () -> phone.num("GameCanvas", "screen") == 11);
        assertEquals("back at the start", PlayLevelTest.cell(1, 1), Phone.num(phone.player(), "cell"));
        assertEquals("every pellet back", 9, phone.num("GameCanvas", "remainingPellets"));
        PlayLevelTest.play(phone);

        menu(phone, 3);
        phone.waitForPage(7);
        // Opened from play, the settings list has two rows after the unused row 0.
        assertEquals("music and effects only", 3, ((byte[][]) phone.get("GameCanvas", "menuItems")).length);
        phone.tap(Phone.RIGHT_SOFT);
        phone.waitForPage(10);
        // Row 4 opens page 2 and row 5 opens page 3; the right soft key on page 2 returns to the
        // menu, page 10.
        phone.choose(4);
        phone.waitForPage(2);
        phone.tap(Phone.RIGHT_SOFT);
        phone.waitForPage(10);
        phone.choose(5);
        phone.waitForPage(3);
        phone.tap(Phone.LEFT_SOFT);
        // The left soft key answers page 3's question, and the main menu comes back through
        // loading in menuMode 1.
        Phone.waitFor("the main menu through loading", 20000, () -> phone.num("GameCanvas", "screen") == 1);
        assertEquals(1, phone.num("GameCanvas", "menuMode"));
    }
}
