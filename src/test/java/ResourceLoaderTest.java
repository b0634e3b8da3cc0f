/*
 * Checks the loader's score table, save slots, text encoding and PNG checksum through one phone
 * started at the main menu. Each test sets fields directly and runs a numbered task or calls a
 * method, then reads back fields and the record stores. The phone is static and shared, so each
 * test sets every field it relies on.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.BeforeClass;
import org.junit.Test;

/** The score table, the save slots, the text encoding and the PNG checksums of the loader. */
public class ResourceLoaderTest {
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.atMenu();
    }

    /**
     * Fills ten 13-byte rows: name bytes 0 to 7 are set to 32 plus the row, and bytes 8 and 9 stay
     * zero. Bytes 10 and 11 hold the score's low 16 bits big-endian, and byte 12 holds level 1.
     * For 1000 (0x03E8) that gives bytes 3 and 0xE8.
     */
    static byte[] table(int... scores) {
        byte[] table = new byte[130];
        for (int i = 0; i < scores.length; i++) {
            Arrays.fill(table, i * 13, i * 13 + 8, (byte) (32 + i));
            table[i * 13 + 10] = (byte) (scores[i] >> 8);
            table[i * 13 + 11] = (byte) scores[i];
            table[i * 13 + 12] = 1;
        }
        return table;
    }

    /**
     * The masks keep 0xE8 from reading as negative, so 1000 comes back as 3 * 256 + 232.
     */
    static int score(byte[] table, int row) {
        return ((table[row * 13 + 10] & 0xFF) << 8) + (table[row * 13 + 11] & 0xFF);
    }

    /**
     * Sets up a finished game with all name bytes 50 at level 5 and runs task 7, which the test
     * below shows placing it in slotSave and storing KSco.
     */
    void insert(int score) {
        phone.set("ResourceLoader", "playerName", new byte[] { 50, 50, 50, 50, 50, 50, 50, 50 });
        phone.set("ResourceLoader", "score", score);
        phone.set("ResourceLoader", "currentLevel", 5);
        phone.task(7);
    }

    @Test
    public void aScoreGoesIntoTheFullTableInOrder() {
        phone.set("ResourceLoader", "slotSave", table(1000, 900, 800, 700, 600, 500, 400, 300, 200, 100));
        // 550 falls between 600 and 500, so it takes row 5, the rows below shift down one and 100
        // drops off.
        insert(550);
        byte[] table = (byte[]) phone.get("ResourceLoader", "slotSave");
        assertEquals(5, phone.num("ResourceLoader", "slotIndex"));
        int[] expected = { 1000, 900, 800, 700, 600, 550, 500, 400, 300, 200 };
        for (int row = 0; row < 10; row++) assertEquals(expected[row], score(table, row));
        assertEquals("name", 50, table[5 * 13]);
        assertEquals("level", 5, table[5 * 13 + 12]);
        assertArrayEquals("and stored", table, Phone.read("KSco"));

        // The table is now 1000, 900, 800, 700, 600, 550, 500, 400, 300, 200, and an equal 1000
        // lands before the old one.
        insert(1000);
        assertEquals("a tie goes above", 0, phone.num("ResourceLoader", "slotIndex"));
        // The table is still full and 10 is lower than every row, so it only replaces row 9.
        insert(10);
        assertEquals("below every row: the last row", 10, score((byte[]) phone.get("ResourceLoader", "slotSave"), 9));
    }

    @Test
    public void aSaveSlotIsWrittenThenFreed() {
        phone.set("ResourceLoader", "progressSave", null);
        phone.set("ResourceLoader", "saveSlot", 3);
        phone.set("ResourceLoader", "playerName", new byte[] { 40, 41, 42, 43, 44, 45, 46, 47 });
        phone.set("ResourceLoader", "score", 70000);
        phone.set("ResourceLoader", "currentLevel", 42);
        phone.set("ResourceLoader", "themeIndex", 4);
        phone.set("ResourceLoader", "lives", 2);
        phone.task(8);
        byte[] saves = Phone.read("KSav");
        // Slot 3's 16-byte record starts at byte 32, so slots count from 1. It holds the slot
        // number, eight name bytes, the score in four big-endian bytes (70000 = 0x00011170 gives
        // 0, 1, 17, 112), then level, theme and lives.
        assertArrayEquals(new byte[] { 3, 40, 41, 42, 43, 44, 45, 46, 47, 0, 1, 17, 112, 42, 4, 2 }, Arrays.copyOfRange(saves, 32, 48));
        assertEquals("a saved game", 0, ((byte[]) phone.get("GameCanvas", "settings"))[3]);

        // With no lives left, task 8 frees the slot by zeroing its first byte, and the no-saves
        // flag turns 1.
        phone.set("ResourceLoader", "lives", 0);
        phone.task(8);
        assertEquals("freed", 0, Phone.read("KSav")[32]);
        assertEquals("no saved game left", 1, ((byte[]) phone.get("GameCanvas", "settings"))[3]);
    }

    @Test
    public void textIsEncodedAsGlyphCodes() {
        phone.set("ResourceLoader", "fontMode", 0);
        int width = (Integer) phone.call("ResourceLoader", "textWidth", "Az 9!", 0, 0);
        // 'A' becomes 32, 'z' 83, a space -1 (0xFF), '9' 24 and '!' 0.
        assertArrayEquals(new byte[] { 32, 83, -1, 24, 0 }, (byte[]) phone.get("ResourceLoader", "encodedText"));
        byte[] widths = (byte[]) phone.get("ResourceLoader", "charWidths");
        assertEquals("a space is 4 px", widths[32] + widths[83] + 4 + widths[24] + widths[0], width);
        byte[] codes = { 7, 32, 83, -1 };
        // Offset 1 and count 3 measure only 32, 83 and the space, so this is the whole text's
        // width less its last two glyphs.
        assertEquals("a row from its second byte", width - widths[24] - widths[0], phone.call("ResourceLoader", "textWidth", codes, 1, 3));

        phone.set("ResourceLoader", "fontMode", 1);
        assertEquals("the wide font: 8 px a letter", 16, phone.call("ResourceLoader", "textWidth", "AZ", 0, 0));
        // The wide font counts from 'A', so 'A' is 0 and 'Z' is 25.
        assertArrayEquals(new byte[] { 0, 25 }, (byte[]) phone.get("ResourceLoader", "encodedText"));
        phone.set("ResourceLoader", "fontMode", 0);
    }

    @Test
    public void appendCrcMatchesCrc32() {
        // The chunk holds length 13, the type, and 13 data bytes (width 12, height 24, depth 2,
        // colour type 3), with zeros at 21 to 24 for the CRC. The CRC covers the type and data, 17
        // bytes from index 4.
        byte[] chunk = { 0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, 12, 0, 0, 0, 24, 2, 3, 0, 0, 0, 0, 0, 0, 0 };
        phone.call("ResourceLoader", "appendCrc", (Object) chunk);
        CRC32 crc = new CRC32();
        crc.update(chunk, 4, 17);
        long value = crc.getValue();
        assertArrayEquals(new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value },
            Arrays.copyOfRange(chunk, 21, 25));
    }
}
