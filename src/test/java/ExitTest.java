/*
 * Picks EXIT and follows it to the end. The test checks the question from text table 8, the
 * credits, and closing screen 6. It then waits for MicroEmulator to drop the MIDlet and for the
 * game's thread to end, and checks that the loader's images are cleared.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 13: the exit question, the credits, the closing screen, and the MIDlet ends. */
public class ExitTest {
    @Test
    public void questionCreditsClosingScreenEnd() throws Exception {
        Phone phone = Phone.atMenu();
        // Kept to tell when MicroEmulator no longer has this MIDlet as its current one.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        phone.pick("EXIT");
        phone.waitForPage(3);
        assertSame(phone.at("ResourceLoader", "tileRows", 8), phone.get("GameCanvas", "menuItems"));
        phone.tap(Phone.LEFT_SOFT);
        phone.waitForPage(4);
        assertSame("the credits' names", phone.text(9, 1), phone.row(1));

        phone.tap(Phone.LEFT_SOFT);
        Phone.waitFor("the closing screen", 5000, () -> phone.num("GameCanvas", "screen") == 6);
        Phone.waitFor("the MIDlet's end", 10000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
        // Main.started is back to 0 once the MIDlet has ended.
        assertEquals(0, phone.num("Main", "started"));
        // Waits until no live thread has a GameCanvas frame on its stack.
        Phone.waitFor("the game's thread to end", 3000, () -> Thread.getAllStackTraces().keySet().stream()
            .noneMatch(t -> Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().equals("GameCanvas"))));
        assertNull(phone.get("ResourceLoader", "images"));
    }
}
