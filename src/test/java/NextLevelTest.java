/*
 * Clears level 1 of a new game and checks the way to the next level. It looks at the end page's
 * cleared-level line, then the continue page with its theme marked used, level 2 and one extra
 * life. Last, it checks that level 2 loads with its level, theme and score saved.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: after a cleared level, the continue page, a new theme, the progress saved, level 2. */
public class NextLevelTest {
    @Test
    public void continuePageNewThemeProgressSaved() throws Exception {
        Phone phone = Phone.atMenu();
        PlayLevelTest.newGame(phone);
        PlayLevelTest.play(phone);
        PlayLevelTest.playLevelOne(phone);
        phone.waitForPage(12);
        assertSame("the line after a cleared level", phone.text(17, 36), phone.row(14));

        phone.tap(Phone.LEFT_SOFT);
        phone.waitForPage(9);
        assertEquals("the continue page", 1, phone.num("GameCanvas", "subScreen"));
        int theme = phone.num("ResourceLoader", "themeIndex");
        // usedThemes marks the chosen theme with 1.
        assertEquals("a theme not used since the last reset", 1, ((byte[]) phone.get("GameCanvas", "usedThemes"))[theme]);
        assertEquals(2, phone.num("ResourceLoader", "currentLevel"));
        assertEquals("one more life for the level", 6, phone.num("ResourceLoader", "lives"));

        phone.tap(Phone.LEFT_SOFT);
        Phone.waitFor("level 2", 20000, () -> phone.num("GameCanvas", "screen") == 11);
        byte[] saved = Phone.read("KSav");
        assertEquals("level", 2, saved[13]);
        assertEquals("theme", theme, saved[14]);
        // 9 pellets at 20, plus 50 and 500, make 730, stored high byte first at bytes 11 and 12: 2
        // * 256 + 218.
        assertEquals("score", 9 * 20 + 50 + 500, ((saved[11] & 0xFF) << 8) + (saved[12] & 0xFF));
        // Slot 0 is the player and slot 1 its shot, so slot 2 is level 2's first block, of kind 1.
        assertEquals("level 2's first block, after the player and its shot", 1, Phone.num(phone.tile(2), "kind"));
    }
}
