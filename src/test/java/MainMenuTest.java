import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 2: the main menu's five entries, each opening its page. */
public class MainMenuTest {
    @Test
    public void eachEntryOpensItsPage() throws Exception {
        Phone phone = Phone.atMenu();
        // Up from the first entry wraps to the last one.
        phone.tapAction(Canvas.UP);
        assertEquals(4, phone.num("GameCanvas", "selected"));
        phone.tapAction(Canvas.DOWN);
        assertEquals(0, phone.num("GameCanvas", "selected"));

        String[] labels = { "START", "SCORES", "SETTINGS", "HELP", "EXIT" };
        // Each page number pairs with the label at the same index.
        int[] pages = { 9, 8, 7, 2, 3 };
        for (int i = 0; i < labels.length; i++) {
            phone.pick(labels[i]);
            phone.waitForPage(pages[i]);
            phone.tap(Phone.RIGHT_SOFT);
            Phone.waitFor("back at the menu from " + labels[i], 5000, () -> phone.num("GameCanvas", "screen") == 1);
        }
    }
}
