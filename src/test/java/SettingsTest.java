/*
 * Starts with music off, effects on and slot 1, then toggles the two sound switches. It checks
 * that leaving the page writes KOpt, and that clearing scores and saves deletes their stores and
 * sets settings bytes 2 and 3 to 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: music and sound effects, clearing the score table and the saved games. */
public class SettingsTest {
    byte[] settings(Phone phone) {
        return (byte[]) phone.get("GameCanvas", "settings");
    }

    /**
     * Picks a settings row and confirms it with the left soft key, waiting for the page before and
     * after.
     */
    void toggle(Phone phone, int row) {
        phone.choose(row);
        phone.waitForPage(7);
        phone.tap(Phone.LEFT_SOFT);
        phone.waitForPage(7);
    }

    @Test
    public void switchesAreSavedAndStoresCleared() throws Exception {
        Phone phone = Phone.atMenu("KOpt", new byte[] { 0, 1, 1 }, "KSav", Phone.saves(1, 2, 5), "KSco", new byte[130]);
        phone.pick("SETTINGS");
        phone.waitForPage(7);

        phone.choose(1);
        phone.waitForPage(7);
        assertSame("music is off", phone.text(17, 13), phone.row(2));
        phone.tap(Phone.LEFT_SOFT);
        phone.waitForPage(7);
        assertArrayEquals("music on turns effects off", new byte[] { 1, 0 }, new byte[] { settings(phone)[0], settings(phone)[1] });
        toggle(phone, 2);
        assertArrayEquals("effects on turn music off", new byte[] { 0, 1 }, new byte[] { settings(phone)[0], settings(phone)[1] });
        // Music is back on and effects are off again, so KOpt should end up as 1, 0 with slot 1.
        toggle(phone, 1);

        phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", 5000, () -> phone.num("GameCanvas", "screen") == 1);
        // The test polls until KOpt's byte 0 turns 1 instead of reading the store once right after
        // the menu returns.
        Phone.waitFor("the options saved", 5000, () -> Phone.read("KOpt") != null && Phone.read("KOpt")[0] == 1);
        assertArrayEquals(new byte[] { 1, 0, 1 }, Phone.read("KOpt"));

        phone.pick("SETTINGS");
        phone.waitForPage(7);
        toggle(phone, 3);
        assertNull("score table cleared", Phone.read("KSco"));
        assertEquals(1, settings(phone)[2]);
        toggle(phone, 4);
        assertNull("saved games cleared", Phone.read("KSav"));
        assertEquals(1, settings(phone)[3]);
        // Clearing the saves also frees the slot to 0, and KOpt's third byte follows it.
        assertEquals(0, phone.num("ResourceLoader", "saveSlot"));
        assertArrayEquals("the freed slot is saved", new byte[] { 1, 0, 0 }, Phone.read("KOpt"));
    }
}
