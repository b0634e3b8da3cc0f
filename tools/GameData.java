import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files in the formats that ResourceLoader reads: graph.dat (palette,
 * placeholder images, fonts and text tables), levels.dat (99 levels) and the three blank splash
 * images. It is not part of the game's jar; it takes the themes' image numbers from the compiled
 * ResourceLoader. Run from the project root after mvn compile:
 * java -cp target/classes tools/GameData.java src/main/resources
 */
public class GameData {

    // ------------------------------------------------------------------ fonts

    /** Glyphs '!' to 'Z' then 'a' to 'z', rows split by '/', '1' a pixel. */
    static final String[] GLYPHS = {
        "1/1/1/0/1", "101/101", "01010/11111/01010/11111/01010", "011/110/010/011/110",
        "101/001/010/100/101", "010/101/010/101/011", "1/1", "01/10/10/10/01", "10/01/01/01/10",
        "000/101/010/101", "000/010/111/010", "00/00/00/01/10", "000/000/111", "0/0/0/0/1",
        "001/001/010/100/100",
        "111/101/101/101/111", "010/110/010/010/111", "111/001/111/100/111", "111/001/011/001/111",
        "101/101/111/001/001", "111/100/111/001/111", "111/100/111/101/111", "111/001/001/010/010",
        "111/101/111/101/111", "111/101/111/001/111",
        "0/1/0/1", "00/01/00/01/10", "001/010/100/010/001", "000/111/000/111", "100/010/001/010/100",
        "111/001/010/000/010", "111/101/111/100/011",
        "010/101/111/101/101", "110/101/110/101/110", "011/100/100/100/011", "110/101/101/101/110",
        "111/100/110/100/111", "111/100/110/100/100", "011/100/101/101/011", "101/101/111/101/101",
        "111/010/010/010/111", "001/001/001/101/010", "101/101/110/101/101", "100/100/100/100/111",
        "10001/11011/10101/10001/10001", "1001/1101/1011/1001/1001", "010/101/101/101/010",
        "110/101/110/100/100", "010/101/101/110/011", "110/101/110/101/101", "011/100/010/001/110",
        "111/010/010/010/010", "101/101/101/101/111", "101/101/101/101/010",
        "10001/10001/10101/11011/10001", "101/101/010/101/101", "101/101/010/010/010",
        "111/001/010/100/111",
        "000/110/011/101/111", "100/110/101/101/110", "000/011/100/100/011", "001/011/101/101/011",
        "000/010/111/100/011", "011/010/111/010/010", "000/011/101/011/001/110", "100/110/101/101/101",
        "1/0/1/1/1", "01/00/01/01/01/10", "100/101/110/110/101", "1/1/1/1/1",
        "00000/11110/10101/10101/10101", "000/110/101/101/101", "000/010/101/101/010",
        "000/110/101/101/110/100", "000/011/101/101/011/001", "000/101/110/100/100",
        "000/011/100/001/110", "010/111/010/010/011", "000/101/101/101/011", "000/101/101/101/010",
        "00000/10001/10101/10101/01010", "000/101/010/010/101", "000/101/101/011/001/110",
        "000/111/011/110/111"
    };

    static String[] rows(int glyph) {
        return GLYPHS[glyph].split("/");
    }

    static int glyphWidth(int glyph) {
        // Taken from the first row, so every row of a glyph must be as wide: 'A', "010/101/...",
        // is 3.
        return rows(glyph)[0].length();
    }

    /** The advance of a glyph, as its font entry holds it: the glyph and one pixel of space. */
    static int advance(int glyph) {
        // 'A' is 3 px wide, so its advance is 4.
        return glyphWidth(glyph) + 1;
    }

    /** Encodes text as ResourceLoader.textWidth does: '!'-'Z' 0-57, 'a'-'z' 58-83, 0xFF space. */
    static byte[] encode(String text) {
        byte[] codes = new byte[text.length()];
        for (int i = 0; i < codes.length; i++) {
            char c = text.charAt(i);
            // 'a' becomes 97 - 39 = 58 and 'A' 65 - 33 = 32; any character outside these ranges
            // and the space stops the build.
            if (c == ' ') codes[i] = (byte) 0xFF;
            else if (c >= 'a' && c <= 'z') codes[i] = (byte) (c - 39);
            else if (c >= '!' && c <= 'Z') codes[i] = (byte) (c - 33);
            else throw new IllegalArgumentException("no glyph for '" + c + "' in " + text);
        }
        return codes;
    }

    static int width(byte[] codes) {
        int sum = 0;
        // The space has no glyph and takes 4 px: "Keys" is 4 + 4 + 4 + 4 = 16.
        for (byte code : codes) sum += code == (byte) 0xFF ? 4 : advance(code & 0xFF);
        return sum;
    }

    // ------------------------------------------------------------------ graph.dat tables

    static final List<Integer> palette = new ArrayList<>();
    /**
     * Indices follow the order of first use, so every record must be built before these tables are
     * written.
     */
    static final List<int[]> colourSets = new ArrayList<>();
    static final List<byte[]> pixelBlocks = new ArrayList<>();

    static int colour(int rgb) {
        // A colour already present keeps its first index.
        if (!palette.contains(rgb)) palette.add(rgb);
        return palette.indexOf(rgb);
    }

    static int colourSet(int... rgbs) {
        int[] set = new int[rgbs.length];
        for (int i = 0; i < set.length; i++) set[i] = colour(rgbs[i]);
        // Sets are compared after their colours become palette indices; equal sets share one
        // index.
        for (int i = 0; i < colourSets.size(); i++) if (Arrays.equals(colourSets.get(i), set)) return i;
        colourSets.add(set);
        return colourSets.size() - 1;
    }

    /** An image: pixel value n is colour n of its set, counted from 1; 0 is transparent, or colour 1 in an opaque image. */
    static class Picture {
        final int width, height;
        final int[][] pixels;

        Picture(int width, int height) {
            this.width = width;
            this.height = height;
            pixels = new int[height][width];
        }

        Picture fill(int x, int y, int w, int h, int value) {
            // Clipped to the picture, so a rectangle may reach past its edges.
            for (int row = Math.max(0, y); row < Math.min(height, y + h); row++)
                for (int col = Math.max(0, x); col < Math.min(width, x + w); col++) pixels[row][col] = value;
            return this;
        }

        Picture disc(int cx2, int cy2, int r2, int value) {
            // Centre and radius in half pixels, so that a disc can sit between pixels.
            for (int row = 0; row < height; row++)
                for (int col = 0; col < width; col++) {
                    // Pixel centres sit at odd half-pixel coordinates: disc(12, 12, 10, ...) is
                    // centred between pixels 5 and 6 with a 5 px radius.
                    int dx = 2 * col + 1 - cx2, dy = 2 * row + 1 - cy2;
                    if (dx * dx + dy * dy <= r2 * r2) pixels[row][col] = value;
                }
            return this;
        }

        Picture glyph(int glyph, int x, int y, int[] colWidths, int[] rowHeights, int value) {
            String[] lines = rows(glyph);
            int py = y;
            for (int r = 0; r < lines.length; r++) {
                // Without sizes each glyph pixel is 1 px; rowHeights needs an entry for every row
                // of the glyph.
                int h = rowHeights == null ? 1 : rowHeights[r];
                int px = x;
                for (int c = 0; c < lines[r].length(); c++) {
                    int w = colWidths == null ? 1 : colWidths[c];
                    if (lines[r].charAt(c) == '1') fill(px, py, w, h, value);
                    px += w;
                }
                py += h;
            }
            return this;
        }

        int maxValue() {
            int max = 0;
            for (int[] row : pixels) for (int v : row) max = Math.max(max, v);
            return max;
        }
    }

    /** The record of a picture: u8 colour set, u8 pixel block, width, height, depth << 4 | transparent. */
    static byte[] record(Picture picture, boolean transparent, int... rgbs) throws IOException {
        // Index 0 is kept for transparency when the picture has it: two colours plus transparency
        // make 3 values.
        int values = rgbs.length + (transparent ? 1 : 0);
        // The smallest PNG palette depth of 1, 2, 4 or 8 bits that holds every value; 3 values
        // need depth 2.
        int depth = values <= 2 ? 1 : values <= 4 ? 2 : values <= 16 ? 4 : 8;
        if (picture.maxValue() > rgbs.length) throw new IllegalStateException("pixel without a colour");
        ByteArrayOutputStream scanlines = new ByteArrayOutputStream();
        for (int[] row : picture.pixels) {
            // Every scanline starts with PNG filter type 0, none.
            scanlines.write(0);
            int acc = 0, bits = 0;
            for (int v : row) {
                // An opaque picture has no transparent index: value n becomes index n - 1, and 0
                // shares index 0 with colour 1.
                acc = acc << depth | (transparent || v == 0 ? v : v - 1);
                bits += depth;
                if (bits == 8) {
                    scanlines.write(acc);
                    acc = bits = 0;
                }
            }
            // The last bits of a row are left-aligned in a byte: 12 px at depth 1 take 2 bytes
            // after the filter byte.
            if (bits > 0) scanlines.write(acc << (8 - bits));
        }
        // Deflater's default output carries the zlib header and checksum that PNG image data
        // needs.
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(scanlines.toByteArray());
        deflater.finish();
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) block.write(buffer, 0, deflater.deflate(buffer));
        CRC32 crc = new CRC32();
        // An IDAT chunk's CRC covers its type and data, so the block carries the CRC the chunk
        // needs.
        crc.update("IDAT".getBytes("US-ASCII"));
        crc.update(block.toByteArray());
        long value = crc.getValue();
        for (int shift = 24; shift >= 0; shift -= 8) block.write((int) (value >> shift));
        byte[] data = block.toByteArray();
        int blockIndex = -1;
        // Pictures with the same pixels and depth share one block.
        for (int i = 0; i < pixelBlocks.size(); i++) if (Arrays.equals(pixelBlocks.get(i), data)) blockIndex = i;
        if (blockIndex < 0) {
            pixelBlocks.add(data);
            blockIndex = pixelBlocks.size() - 1;
        }
        // Colour set, block, width and height are one byte each, so each stays within 255.
        return new byte[] { (byte) colourSet(rgbs), (byte) blockIndex, (byte) picture.width, (byte) picture.height,
            (byte) (depth << 4 | (transparent ? 1 : 0)) };
    }

    // ------------------------------------------------------------------ placeholder art

    /** Per theme: floor, floor grid, other floors, wall top, wall front, other wall, water, foam. */
    static final int[][] THEMES = {
        { 0x404850, 0x363C44, 0x4C5058, 0x585048, 0xA0A8B0, 0x687078, 0x788088, 0x2058C0, 0x70A0E8 },
        { 0x2C4C20, 0x24401A, 0x3A5A24, 0x4A4020, 0x60A040, 0x306820, 0x507838, 0x1E5A90, 0x68A8C8 },
        { 0x907040, 0x806238, 0xA07C48, 0x806040, 0xE8D098, 0xB09050, 0xC8A868, 0x2870B0, 0x88C0E0 },
        { 0x7090B0, 0x6484A4, 0x80A0C0, 0x6890A8, 0xF0F8FF, 0xA8C8E0, 0xC8E0F0, 0x1838A0, 0x5878D0 },
        { 0x401818, 0x361414, 0x502020, 0x482818, 0xB04830, 0x702818, 0x883828, 0xD06010, 0xF0B040 }
    };

    static Picture sprite() {
        return new Picture(12, 12);
    }

    /** A ring of pixels cut from a disc, facing one direction (0 right, 1 down, 2 left, 3 up). */
    static Picture facing(Picture p, int direction, int value) {
        // A 2x2 hole 3 px from pixel 5: direction 0 cuts columns 8 and 9 of rows 5 and 6.
        int[] dx = { 3, 0, -3, 0 }, dy = { 0, 3, 0, -3 };
        return p.fill(5 + dx[direction], 5 + dy[direction], 2, 2, value);
    }

    static Picture arrow(int direction) {
        // A 7x7 arrow pointing right, turned to the direction.
        String[] right = { "0001000", "0001100", "1111110", "1111111", "1111110", "0001100", "0001000" };
        Picture p = new Picture(7, 7);
        for (int y = 0; y < 7; y++)
            for (int x = 0; x < 7; x++) {
                int sx = x, sy = y;
                // Each pixel reads the right-pointing arrow: for down, (x, y) takes (y, 6 - x), so
                // the tip at (6, 3) lands at (3, 6).
                if (direction == 1) { sx = y; sy = 6 - x; }
                else if (direction == 2) { sx = 6 - x; }
                else if (direction == 3) { sx = 6 - y; sy = x; }
                if (right[sy].charAt(sx) == '1') p.pixels[y][x] = 1;
            }
        return p;
    }

    /** The placeholder record of image role j (0 to 69) in a theme. */
    static byte[] role(int j, int theme) throws IOException {
        int[] t = THEMES[theme];
        if (j <= 9) {
            // Player: a disc with an eye toward the direction the frame shows.
            int[] direction = { 0, 1, 2, 3, 0, 3, 2, 3, 1, 1 };
            return record(facing(sprite().disc(12, 12, 10, 1), direction[j], 0), true, 0xFFE020);
        }
        if (j == 10) return record(sprite().disc(12, 12, 7, 1).fill(5, 5, 2, 2, 0), true, 0xFFFFFF);
        if (j == 11) return record(sprite().fill(1, 1, 10, 10, 1).fill(3, 3, 6, 6, 0), true, 0x9090A0);
        if (j >= 12 && j <= 15) {
            Picture p = sprite().fill(2, 2, 8, 8, 1);
            int d = j - 12;
            int[] bx = { 10, 5, 0, 5 }, by = { 5, 10, 5, 0 };
            return record(p.fill(bx[d], by[d], 2, 2, 1).fill(4, 4, 4, 4, 0), true, 0xC040FF);
        }
        if (j == 16 || j == 17) return record(sprite().disc(12, 12, j == 16 ? 4 : 6, 1), true, 0xFF80FF);
        if (j >= 18 && j <= 24) {
            // Sleeping (18) and walking enemy: a ghost shape, flat while asleep.
            Picture p = j == 18 ? sprite().fill(1, 6, 10, 5, 1) : sprite().disc(12, 10, 10, 1).fill(1, 5, 10, 6, 1);
            return record(p.fill(3, j == 18 ? 7 : 4, 2, 1, 0).fill(7, j == 18 ? 7 : 4, 2, 1, 0), true, 0xFF3030);
        }
        if (j >= 25 && j <= 30) {
            Picture p = sprite().fill(1, 1, 10, 10, 1).fill(3, 3, 2, 2, 0).fill(7, 3, 2, 2, 0).fill(3, 7, 6, 1, 0);
            return record(p, true, 0xFF9020);
        }
        if (j >= 31 && j <= 41) {
            // Kinds 8 to 11: the frames of each direction, then that direction's shot.
            boolean shot = j == 33 || j == 36 || j == 39 || j == 41;
            if (shot) return record(sprite().disc(12, 12, 5, 1), true, 0xFF80C0);
            int d = j >= 40 ? 3 : (j - 31) / 3;
            int[] bx = { 9, 4, 0, 4 }, by = { 4, 9, 4, 0 };
            Picture p = sprite().fill(2, 2, 8, 8, 1).fill(bx[d], by[d], d % 2 == 0 ? 3 : 4, d % 2 == 0 ? 4 : 3, 1);
            return record(p.fill(5, 5, 2, 2, 0), true, 0xE04080);
        }
        if (j == 42) return record(sprite().fill(5, 0, 2, 12, 1).fill(0, 5, 12, 2, 1).fill(5, 5, 2, 2, 0), true, 0xFFFFFF);
        if (j >= 43 && j <= 46) {
            // Hit and sinking: a star, then ever smaller discs.
            if (j == 43) return record(sprite().fill(5, 1, 2, 10, 1).fill(1, 5, 10, 2, 1).disc(12, 12, 5, 1), true, 0xF0F0F0);
            return record(sprite().disc(12, 12, 10 - 3 * (j - 44), 1), true, 0xA0A0B0);
        }
        if (j == 47) return record(sprite().fill(0, 0, 12, 12, 1).fill(2, 2, 8, 8, 2), false, 0x603818, 0xA06830);
        if (j == 48) return record(sprite().fill(0, 0, 12, 12, 1).fill(0, 0, 12, 1, 2).fill(0, 0, 1, 12, 2), false, t[0], t[1]);
        if (j >= 49 && j <= 52) return record(arrow(j - 49), true, t[5]);
        if (j == 53) return record(new Picture(4, 4).fill(0, 0, 4, 4, 1).fill(0, 0, 1, 1, 0).fill(3, 0, 1, 1, 0).fill(0, 3, 1, 1, 0).fill(3, 3, 1, 1, 0), true, 0xFFF0A0);
        if (j == 54) return record(new Picture(6, 6).disc(6, 6, 6, 1), true, 0x60FF60);
        if (j == 55) return record(new Picture(10, 10).fill(0, 0, 10, 10, 1).fill(2, 2, 6, 6, 0), true, 0x802020);
        if (j == 56) return record(new Picture(10, 10).fill(0, 0, 10, 10, 1).fill(2, 2, 6, 6, 2), true, 0x20C040, 0xA0FFA0);
        if (j == 57 || j == 58) return record(sprite().fill(0, 0, 12, 12, 1).fill(j == 57 ? 2 : 0, 2, 8, 8, 2), false, t[6], t[7]);
        if (j == 59) return record(sprite().fill(0, 0, 12, 12, 1).fill(2, 4, 4, 1, 2).fill(7, 8, 4, 1, 2), false, t[7], t[8]);
        if (j == 60 || j == 61) return record(sprite().fill(0, 0, 12, 12, j == 60 ? 1 : 2), false, t[2], t[3]);
        if (j == 62 || j == 64) return record(new Picture(12, 1).fill(0, 0, 12, 1, 1), false, t[8]);
        if (j == 63 || j == 65) return record(new Picture(1, 12).fill(0, 0, 1, 12, 1), false, t[8]);
        // 66 to 69: a wall reaching up into the cell above: its top face, then its front face.
        Picture p = new Picture(12, 24).fill(0, 6, 12, 6, 1).fill(0, 12, 12, 12, 2).fill(0, 23, 12, 1, 3);
        // Odd roles add a second line across the front.
        if (j % 2 == 1) p.fill(0, 17, 12, 1, 3);
        // Three colours and transparency: depth 2.
        return record(p, true, t[4], t[5], t[1]);
    }

    static byte[] smallFont() throws IOException {
        int sheetWidth = 0;
        // 84 glyphs in 7 rows of 12; the sheet is as wide as the widest row's sum of advances.
        for (int row = 0; row < 7; row++) {
            int w = 0;
            for (int i = 0; i < 12; i++) w += advance(row * 12 + i);
            sheetWidth = Math.max(sheetWidth, w);
        }
        Picture p = new Picture(sheetWidth, 49);
        for (int row = 0; row < 7; row++) {
            int x = 0;
            for (int i = 0; i < 12; i++) {
                // Rows are 7 px apart, room for the glyphs of 6 rows.
                p.glyph(row * 12 + i, x, row * 7, null, null, 1);
                x += advance(row * 12 + i);
            }
        }
        return record(p, true, 0xFFFFFF);
    }

    static byte[] wideFont() throws IOException {
        // A to Z, 7 to a 9x9 row: each glyph column and row of the small font grows to 2 px,
        // the middle row and the inner columns of wide glyphs stay 1 px.
        Picture p = new Picture(63, 36);
        for (int k = 0; k < 26; k++) {
            int glyph = 32 + k, w = glyphWidth(glyph);
            int[] cols = new int[w];
            Arrays.fill(cols, 1);
            // Outer columns are 2 px and a 3-wide glyph has all three at 2, giving 6 px; a 5-wide
            // one is 2 + 1 + 1 + 1 + 2 = 7.
            cols[0] = cols[w - 1] = 2;
            if (w == 3) cols[1] = 2;
            // Rows 2, 2, 1, 2, 2 make 9 px and fit only glyphs of 5 rows; glyph 32 is 'A'.
            p.glyph(glyph, 9 * (k % 7), 9 * (k / 7), cols, new int[] { 2, 2, 1, 2, 2 }, 1);
        }
        return record(p, true, 0xFFE860);
    }

    static byte[] digits() throws IOException {
        Picture p = new Picture(50, 7);
        // Glyphs 15 to 24 are '0' to '9' ('0' - 33 = 15), 5 px apart from x 1.
        for (int d = 0; d < 10; d++) p.glyph(15 + d, 5 * d + 1, 1, null, null, 1);
        return record(p, true, 0xFFFFFF);
    }

    // ------------------------------------------------------------------ text tables

    /** Text tables; a row starting with '|' is left as it is written (x 0), '-' is an empty row. */
    static final String[][] TEXTS = {
        { "Keys", "Arrows or 2 4 6 8", "move you. 5 or", "fire shoots a", "bonus item. 0 is", "the free camera.", "Soft keys, * or #", "open the menu." },
        { "Goal", "Eat every pellet", "in the maze. Then", "the exit opens:", "step onto it to", "clear the level.", "There are 99", "levels to clear." },
        { "Pellets", "A pellet is worth", "20 points. A big", "pellet also gives", "two bonus items.", "The exit stays", "shut until the", "last pellet." },
        { "Bonus items", "Fire throws a", "bonus item ahead.", "It stuns an enemy,", "a second hit", "knocks it out for", "a while. Items", "left score 50." },
        { "Blocks", "Walk into a block", "to push it along.", "It moves only if", "the way is free.", "A block may stand", "on the exit.", "Arrows on the", "floor let you", "pass one way." },
        { "Water", "Water stops you", "and enemies, but", "not shots. Push a", "stunned enemy in:", "it floats away", "and you can ride", "on it. It sinks", "at the end." },
        { "Enemies", "Enemies hunt you;", "some sleep until", "the last pellet.", "Turrets fire when", "you are in line.", "A hit costs a", "life. Stunned", "enemies are safe." },
        { "Camera & menus", "0 frees the camera", "to look around", "with the arrows;", "0 again goes on.", "A soft key opens", "the game menu:", "go on, restart,", "settings, help", "or exit." },
        { "Exit", "Do you really", "want to quit?" },
        { "Credits", "Design and code", "the maze team", "Art and sound", "the maze team" },
        { "Music", "Music is", "-", "Switch it?" },
        { "Sound effects", "Sound effects are", "-", "Switch them?" },
        { "Clear scores", "Clear the score", "table?" },
        { "Clear saves", "Delete every", "saved game?" },
        { "Scores", "No scores yet.", "Finish a game to", "be on the table." },
        { "Saved games", "No saved games." },
        { "Your name", "-", "3 9 pick letter", "1 upper/lower", "7 delete letter", "4 6 move cursor" },
        { "Game menu", "|NAME:   ", "|SCORE: ", "|LEVEL:", "|THEME: ", "|LIVES: ", "|LEVEL: ALL",
          "Select", "Yes", "Ok", "Back", "No", "ON", "OFF", "New game", "Continue",
          "Stone", "Forest", "Desert", "Ice", "Lava", "Settings", "Help", "Exit",
          "Camera view", "Press any key", "Please wait", "Starting level", "Back to menu",
          "Pellets", "Bonus items", "Enemies", "Lives bonus", "Level bonus", "Level score", "Total",
          "Well done!" },
        { "Slots full", "All ten slots", "are used. Clear", "the saved games", "in the settings." },
        { "Restart", "Start this level", "again?" },
        { "Ouch!", "You lost a life.", "Lives:  5", "Try again?" },
        { "The end", "No lives left.", "Play again?" },
        { "Results", "You cleared all", "99 levels!", "Well played." },
        { "Level", "Eat every pellet,", "then step onto", "the open exit. Big", "pellets give bonus", "items to fire." },
        { "Level", "Push the blocks", "out of your way.", "Mind the arrows." },
        { "Level", "Enemies hunt you:", "fire bonus items", "to stun them." },
        { "Level", "Turrets fire when", "you are in line;", "blocks stop shots." },
        { "-", "Good luck!" },
        { "Thanks", "Thanks for", "playing!" }
    };

    static byte[] textRow(String text) {
        // '-' gives a row of only its x byte, an empty line.
        if (text.equals("-")) return new byte[] { 0 };
        boolean asWritten = text.startsWith("|");
        byte[] codes = encode(asWritten ? text.substring(1) : text);
        byte[] row = new byte[codes.length + 1];
        System.arraycopy(codes, 0, row, 1, codes.length);
        // Centred on 96 px: "Keys" is 16 px wide, so x = (96 - 16) >> 1 = 40; text wider than 96
        // px gives a negative x.
        row[0] = (byte) (asWritten ? 0 : (96 - width(codes)) >> 1);
        return row;
    }

    // ------------------------------------------------------------------ levels

    /**
     * Map codes by character: . floor, &gt; v &lt; ^ one-way floor (1 to 4: no entry moving left,
     * up, right, down), e r d l u water (5 end, 6 to 9 flowing right, down, left, up), , ; other
     * floors (10, 11), _ hidden wall (12), # % walls (13, 14), X exit (15), P player, B block,
     * o pellet, O big pellet, T turret, S sleeping enemy, H obstacle, E hunting enemy, 1 to 4
     * turrets facing right, down, left, up, Z block on the exit.
     */
    static final String CODES = ".>v<^erdlu,;_#%X";
    /**
     * Objects are coded from 30: P is 30, Z is 42.
     */
    static final String OBJECTS = "PBoOTSHE1234Z";

    /**
     * Indexed by design, not level: the last entry is level 99's.
     */
    static final String[][] LEVELS = {
        { // 1: pellets, a big pellet and the exit, along one winding corridor
          "###########", "#P..o...o.#", "#########.#", "#.o...O...#", "#.#########", "#...o...o.#",
          "#########.#", "#.o...o...#", "#.#########", "#...o...X.#", "###########", "###########" },
        { // 2: blocks and one-way floor
          "###########", "#P..#.....#", "#.B.#.o.o.#", "#...#.....#", "#.o.>..B..#", "#...#.....#",
          "##.##o###.#", "#.....#o..#", "#.B.o.#.B.#", "#.....>...#", "#o..#...X.#", "###########" },
        { // 3: big pellets and an enemy hunting from the start
          "###########", "#O...o...O#", "#.##.#.##.#", "#.#..o..#.#", "#...#P#...#", "#o#.....#o#",
          "#...###...#", "#.#..E..#.#", "#.##...##.#", "#o...X...o#", "#.#######.#", "#....o....#" },
        { // 4: blocks and one-way floor in every direction
          "###########", "#P.>..o...#", "#..#.##B#.#", "#B.#o.#..o#", "#..v..#...#", "#o.#..B.#.#",
          "##.#.###.##", "#o..<..o..#", "#.B.#.#.B.#", "#..^#X#...#", "#o..#.#..o#", "###########" },
        { // 5: a block standing on the exit
          "###########", "#o..#...o.#", "#.B.#.B...#", "#...>..#.o#", "#.#.#..#..#", "#o#P...#B.#",
          "#.#....#..#", "#.##B###..#", "#..<..B...#", "#o..#..Z..#", "#...#..o..#", "###########" },
        { // 6: a turret, and blocks to shelter behind
          "###########", "#P..o...o.#", "#.#####.#.#", "#.#o.B..#o#", "#...#.#...#", "##o.#T#.o##",
          "#...#.#...#", "#.#.B.B.#.#", "#o#..X..#o#", "#.#######.#", "#o.......o#", "###########" },
        { // 7: turrets facing one way and an enemy, all asleep until the last pellet
          "###########", "#1...o...S#", "#.##.#.##.#", "#o#..P..#o#", "#.#.###.#.#", "#...#X#...#",
          "#.#.#.#.#.#", "#o#.....#o#", "#.##...##.#", "#o...o...3#", "##2#####4##", "###########" },
        { // 8: other floors and walls, hidden walls and still obstacles
          "%%%%%%%%%%%", "%P,,,,,,,o%", "%,%%H%%%,,%", "%,%o;;;%,o%", "%,_;;;;_,,%", "%o_;X;;_,o%",
          "%,_;;;;_,,%", "%,%o;;;%,o%", "%,%%,%%%,,%", "%o,,,,,,,o%", "%,,H,o,,,,%", "%%%%%%%%%%%" },
        { // 9: a stream to float a stunned enemy down
          "###########", "#P.O....o.#", "#.........#", "#.rrrrrrd.#", "#o.....Ed.#", "#.#####.d.#",
          "#.#X..#.d.#", "#.#.o.#.e.#", "#.##.##...#", "#o.......o#", "#....O....#", "###########" },
        { // 10: a stream flowing up and left, enemies, a turret and one-way floor
          "###########", "#P..o...O.#", "#.#####.#.#", "#.#o..S.#o#", "#.#.###.#.#", "#o..ellll.#",
          "#.#.#.#.u.#", "#...E...u.#", "#.#.#.#.#.#", "#o.<.o.>.o#", "#.##.X.##4#", "#o...o...O#" },
        { // 99: one pellet on the way to the exit
          "###########", "#.........#", "#.........#", "#.........#", "#.........#", "#P..o...X.#",
          "#.........#", "#.........#", "#.........#", "#.........#", "#.........#", "###########" }
    };

    static byte[] level(String[] rows) {
        if (rows.length != 12) throw new IllegalStateException("a level has 12 rows");
        byte[] map = new byte[132];
        for (int r = 0; r < 12; r++) {
            if (rows[r].length() != 11) throw new IllegalStateException("row " + r + " is not 11 wide: " + rows[r]);
            for (int c = 0; c < 11; c++) {
                char ch = rows[r].charAt(c);
                int code = CODES.indexOf(ch);
                // Not a ground code: an object is 30 plus its index, and an unknown character's -1
                // gives 29.
                if (code < 0) code = 30 + OBJECTS.indexOf(ch);
                if (code == 29) throw new IllegalStateException("unknown map code " + ch);
                // Row-major, 11 bytes a row: row 1 column 9 is byte 20.
                map[r * 11 + c] = (byte) code;
            }
        }
        return map;
    }

    // ------------------------------------------------------------------ files

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();

        // Records: 0 to 250 the images of the five themes, then the two fonts and the digits.
        byte[][] maps = ResourceLoader.paletteMaps;
        // 254 records, so their count fits the one byte written for it.
        byte[][] records = new byte[254][];
        for (int theme = 0; theme < 5; theme++)
            for (int j = 0; j < 70; j++) {
                // Theme 0's roles are records 0 to 69; other themes look theirs up, and a record
                // shared by themes is drawn for the first one to reach it. & 0xFF reads map bytes
                // above 127 as up to 255.
                int r = theme == 0 ? j : maps[theme - 1][j] & 0xFF;
                if (records[r] == null) records[r] = role(j, theme);
            }
        // Record numbers no theme reaches get a 1x1 transparent picture, so every slot holds 5
        // bytes.
        for (int r = 0; r < 251; r++) if (records[r] == null) records[r] = record(new Picture(1, 1), true, 0);
        records[251] = wideFont();
        records[252] = digits();
        records[253] = smallFont();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Palette, colour sets and pixel blocks are filled by the records above.
        out.write(palette.size());
        for (int rgb : palette) {
            // write keeps the low 8 bits: 0x404850 goes out as 0x40, 0x48, 0x50.
            out.write(rgb >> 16);
            out.write(rgb >> 8);
            out.write(rgb);
        }
        out.write(colourSets.size());
        for (int[] set : colourSets) {
            out.write(set.length);
            for (int index : set) out.write(index);
        }
        out.write(pixelBlocks.size());
        for (byte[] block : pixelBlocks) {
            // Two bytes, high first, so a block is at most 65535 bytes.
            out.write(block.length >> 8);
            out.write(block.length);
            out.write(block);
        }
        out.write(records.length);
        for (byte[] record : records) out.write(record);
        // Advance in the high nibble: 'A', advance 4, writes 0x40.
        for (int glyph = 0; glyph < 84; glyph++) out.write(advance(glyph) << 4);
        // Tables and rows are found by position (the tests read table 17 row 13 as "OFF"), so
        // inserting one shifts every later index.
        out.write(TEXTS.length);
        for (String[] table : TEXTS) {
            out.write(table.length);
            for (String text : table) {
                byte[] row = textRow(text);
                out.write(row.length);
                out.write(row);
            }
        }
        // Each count went out as one byte; this stops the build before any file is written.
        if (palette.size() > 255 || colourSets.size() > 255 || pixelBlocks.size() > 255) throw new IllegalStateException("table over 255");
        write(new File(dir, "graph.dat"), out.toByteArray());

        ByteArrayOutputStream levels = new ByteArrayOutputStream();
        for (int n = 1; n <= 99; n++) {
            // Levels 1 to 10 in order, then the designs again from level 2, and a short level 99.
            int design = n == 99 ? LEVELS.length - 1 : n <= 10 ? n - 1 : 1 + (n - 11) % 9;
            // 132 bytes a level and no header: levels.dat is 99 * 132 = 13068 bytes.
            levels.write(level(LEVELS[design]));
        }
        write(new File(dir, "levels.dat"), levels.toByteArray());

        for (String name : new String[] { "mobgames.png", "nmc.png", "splash.png" })
            ImageIO.write(new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB), "png", new File(dir, name));
    }

    static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(data);
        }
    }
}
