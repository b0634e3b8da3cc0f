/*
 * Starts with no stored data, picks START and then NEW, and types a name on the keypad. After
 * passing the continue page, it checks that level 1 starts, that the game is saved in slot 1 of
 * KSav, and that KOpt records that slot.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 6: name entry, the continue page, the game saved to a free slot, level 1 loads. */
public class NewGameTest {
    @Test
    public void nameEntryContinuePageSaveAndLevelOne() throws Exception {
        Phone phone = Phone.atMenu();
        phone.pick("START");
        phone.waitForPage(9);
        // With no saved game, the list holds only row 0 and NEW.
        assertEquals("no saved game: NEW alone", 2, ((byte[][]) phone.get("GameCanvas", "menuItems")).length);
        phone.choose(1);
        phone.waitForPage(9);
        assertEquals(2, phone.num("GameCanvas", "subScreen"));

        phone.tap(Phone.LEFT_SOFT);
        // The left soft key does nothing while the name is empty.
        assertEquals("an empty name keeps the page", 2, phone.num("GameCanvas", "subScreen"));
        for (int key : new int[] { Canvas.KEY_NUM3, Canvas.KEY_NUM3, Canvas.KEY_NUM1, Canvas.KEY_NUM6, Canvas.KEY_NUM3,
            Canvas.KEY_NUM6, Canvas.KEY_NUM9, Canvas.KEY_NUM4, Canvas.KEY_NUM7 }) phone.tap(key);
        // A, B, lower case b; a; z, still lower case, after the blank; back, and the a deleted.
        byte[] name = (byte[]) phone.get("GameCanvas", "nameBuffer");
        // Two name bytes remain, and -1 fills the six unused places.
        assertArrayEquals(new byte[] { 59, 83, -1, -1, -1, -1, -1, -1 }, name);

        phone.tap(Phone.LEFT_SOFT);
        phone.waitForPage(9);
        assertEquals("the continue page", 1, phone.num("GameCanvas", "subScreen"));
        // The continue page shows the name at bytes 9 to 16 of row 1.
        assertArrayEquals(name, Arrays.copyOfRange(phone.row(1), 9, 17));

        phone.tap(Phone.LEFT_SOFT);
        Phone.waitFor("level 1", 20000, () -> phone.num("GameCanvas", "screen") == 11);
        assertEquals(1, phone.num("ResourceLoader", "currentLevel"));
        assertEquals(1, phone.num("ResourceLoader", "saveSlot"));
        // Slot 1's record holds the slot at byte 0, the name at bytes 1 to 8, the level at byte 13
        // and the lives at byte 15; a new game starts with 5 lives.
        byte[] saved = Phone.read("KSav");
        assertEquals("slot 1 in use", 1, saved[0]);
        assertArrayEquals(name, Arrays.copyOfRange(saved, 1, 9));
        assertEquals("level", 1, saved[13]);
        assertEquals("lives", 5, saved[15]);
        assertEquals("the slot is kept in the options", 1, Phone.read("KOpt")[2]);
    }
}
