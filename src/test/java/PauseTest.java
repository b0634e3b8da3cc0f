/*
 * Calls the canvas's hideNotify and showNotify as the phone would. It checks that a key held while
 * hidden leaves the menu selection unchanged and that keys work again once the canvas is shown.
 * Then, during play, it checks that hiding and showing turns on the free camera while the game
 * stays on screen 11.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 14: the phone hides and shows the canvas; the game stops, then goes on. */
public class PauseTest {
    @Test
    public void pauseAndResume() throws Exception {
        Phone phone = Phone.atMenu();
        // A key held for 300 ms while hidden must not move the menu selection.
        phone.call("GameCanvas", "hideNotify", phone.canvas);
        Phone.sleep(300);
        phone.display.keyPressed(phone.action(Canvas.DOWN));
        Phone.sleep(300);
        phone.display.keyReleased(phone.action(Canvas.DOWN));
        assertEquals("no frames while hidden", 0, phone.num("GameCanvas", "selected"));
        phone.call("GameCanvas", "showNotify", phone.canvas);
        phone.tapAction(Canvas.DOWN);
        assertEquals("frames again", 1, phone.num("GameCanvas", "selected"));

        phone.pick("START");
        PlayLevelTest.newGameFromPlayMenu(phone);
        PlayLevelTest.play(phone);
        phone.call("GameCanvas", "hideNotify", phone.canvas);
        Phone.sleep(300);
        // After resuming play, freeCamera must become 1 within two seconds.
        phone.call("GameCanvas", "showNotify", phone.canvas);
        Phone.waitFor("the free camera on resume", 2000, () -> phone.num("GameCanvas", "freeCamera") == 1);
        assertEquals(11, phone.num("GameCanvas", "screen"));
    }
}
