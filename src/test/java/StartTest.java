import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: splash pages, loading with the options, saved games and scores read back, main menu. */
public class StartTest {
    @Test
    public void splashThenLoadingReadsTheStoresThenMainMenu() throws Exception {
        // Music on, sound effects off, slot 2 in use; two saved games; one score.
        Phone phone = new Phone("KOpt", new byte[] { 1, 0, 2 }, "KSav", Phone.saves(2, 7, 3), "KSco", new byte[130]);
        assertEquals(0, phone.num("GameCanvas", "screen"));
        // A negative state marks the splash pages, shown before loading.
        assertTrue("splash pages first", phone.num("GameCanvas", "state") < 0);
        Phone.waitFor("the main menu", 30000, () -> phone.num("GameCanvas", "screen") == 1);

        assertEquals(1, ((byte[]) phone.get("GameCanvas", "settings"))[0]);
        assertEquals(0, ((byte[]) phone.get("GameCanvas", "settings"))[1]);
        assertEquals("scores are there", 0, ((byte[]) phone.get("GameCanvas", "settings"))[2]);
        assertEquals("saved games are there", 0, ((byte[]) phone.get("GameCanvas", "settings"))[3]);
        // The options' third byte picks which saved game is loaded.
        assertEquals(2, phone.num("ResourceLoader", "saveSlot"));
        assertEquals("slot 2's game", 7, phone.num("ResourceLoader", "currentLevel"));
        assertEquals(3, phone.num("ResourceLoader", "lives"));
        assertEquals(200, phone.num("ResourceLoader", "score"));
        // The menu's background level and the menu's images are loaded.
        assertNotNull(phone.get("ResourceLoader", "levelMap"));
        // The menu's images are loaded along with its level.
        assertNotNull(phone.at("ResourceLoader", "images", 71));
    }
}
