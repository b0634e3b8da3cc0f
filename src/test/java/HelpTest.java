/*
 * Opens HELP and checks its eight topic rows. It then pages one topic's text down and up. Last, it
 * uses the right soft key to go back to the topic list with the cursor kept, then to the main
 * menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 3: the help topics, a topic's pages, and back. */
public class HelpTest {
    @Test
    public void topicListTopicPagesAndBack() throws Exception {
        Phone phone = Phone.atMenu();
        phone.pick("HELP");
        phone.waitForPage(2);
        // Topic t's title is text table t, row 0, shown at list row t + 1.
        for (int topic = 0; topic < 8; topic++) assertSame(phone.text(topic, 0), phone.row(topic + 1));

        phone.choose(2);
        phone.waitForPage(2);
        assertSame("topic 2 is text 1", phone.at("ResourceLoader", "tileRows", 1), phone.get("GameCanvas", "menuItems"));
        int rows = phone.num("GameCanvas", "rowsVisible");
        int length = ((byte[][]) phone.get("GameCanvas", "menuItems")).length;
        phone.tapAction(Canvas.DOWN);
        // A page down adds rowsVisible unless that would leave a short last page; with 4 visible
        // and length 11, min(5, 7) = 5.
        assertEquals("a page down, to the last full page", Math.min(1 + rows, length - rows), phone.num("GameCanvas", "firstVisible"));
        phone.tapAction(Canvas.UP);
        assertEquals(1, phone.num("GameCanvas", "firstVisible"));

        phone.tap(Phone.RIGHT_SOFT);
        phone.waitForPage(2);
        assertEquals("the topic stays picked", 2, phone.num("GameCanvas", "cursor"));
        phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", 5000, () -> phone.num("GameCanvas", "screen") == 1);
    }
}
