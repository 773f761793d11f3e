/*
 * Builds the game's binary resource files from texts.txt and missions.txt: main writes fragment,
 * sound, splash, IGP.bin and new.png, and writeMissions then writes maps, actors, map.bin, image
 * and anim. Every picture except new.png goes through image, which packs one block layout (header
 * word, palettes, pixel rows with a filter byte each, checksums); flat and cells build on it for
 * single-colour pictures and sheets of cells. All output goes through write, which resolves names
 * against the static out field, so main must set out before any writer runs. Each mission becomes
 * one section of an id byte, a length and a body in both maps and actors.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

// Build step: writes the game's resources into the class output from the plain text sources
// beside it (texts.txt, missions.txt). Pictures are flat-colour placeholders; the font's glyphs
// are rendered from a font the JDK has.
// Usage: java ResourceGenerator.java <source dir> <output dir>
public class ResourceGenerator {

    static final String EXTRA_CHARS = "¡¿ÀÁÄÇÈÉÊÍÓÜßàáâäçèéêíñóôöùúûü\uffffÃãÔ";
    /**
     * Number of sheets written to both image and anim; the sheet at HUD_SPRITE gets 22 frames and
     * every other sheet 3.
     */
    static final int SPRITES = 14;
    static final int HUD_SPRITE = 13;

    /**
     * Output directory, set first by main and used by write for every file name.
     */
    static File out;

    /**
     * Both arguments are required; a missing one fails with ArrayIndexOutOfBoundsException before
     * anything is written.
     */
    public static void main(String[] args) throws Exception {
        File src = new File(args[0]);
        out = new File(args[1]);
        // The result of mkdirs is not checked, so an unusable directory only shows up as the first
        // FileOutputStream failure.
        out.mkdirs();
        List<List<String>> tables = readTexts(new File(src, "texts.txt"));
        writeFragment(tables);
        writeSounds();
        write("splash", flat(128, 100, 0x203040));
        writeIgp();
        // new.png alone is a real PNG, written by ImageIO, unlike every other picture here, which
        // uses the image block layout.
        BufferedImage badge = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = badge.createGraphics();
        g.setColor(Color.YELLOW);
        g.fillRect(0, 0, 16, 8);
        ImageIO.write(badge, "png", new File(out, "new.png"));
        writeMissions(Files.readAllLines(new File(src, "missions.txt").toPath(), StandardCharsets.UTF_8));
    }

    /**
     * Overwrites any existing file of that name inside out.
     */
    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(new File(out, name))) {
            stream.write(data);
        }
    }

    // An image block as GameScreen reads it: packed header, palette, filtered rows, Adler-32, the
    // IDAT CRC, then 8 bytes and the palettes of the extra frames.
    static byte[] image(int width, int height, int bits, int[][] palettes, byte[] pixels, boolean transparent) {
        // Bytes per packed row, rounded up: width 160 at 1 bit gives 20, width 11 at 8 bits gives
        // 11.
        int rowBytes = (width * bits + 7) / 8;
        // Each row has one extra leading byte, left 0, as its filter type; a 160x96 1-bit image
        // gives 21 * 96 = 2016 bytes.
        byte[] rows = new byte[(rowBytes + 1) * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixels are packed from the high bit down, so bits must divide 8 (1 and 8 are
                // used) for a pixel never to straddle a byte; with 1 bit, x = 10 lands in byte 1
                // at shift 5.
                int bit = x * bits;
                int shift = 8 - bits - bit % 8;
                rows[y * (rowBytes + 1) + 1 + bit / 8] |= (pixels[y * width + x] & ((1 << bits) - 1)) << shift;
            }
        }
        Adler32 adler = new Adler32();
        adler.update(rows);
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        // A zlib header, a final stored deflate block and its 16-bit length and complement,
        // little-endian; the length field holds only 16 bits, so rows must stay under 65536 bytes.
        idat.writeBytes(new byte[] {'I', 'D', 'A', 'T', 0x78, (byte) 0x9c, 1, (byte) rows.length,
            (byte) (rows.length >> 8), (byte) ~rows.length, (byte) (~rows.length >> 8)});
        idat.writeBytes(rows);
        writeInt(idat, (int) adler.getValue());
        CRC32 crc = new CRC32();
        // The CRC covers the chunk type as well as its data, as a PNG chunk CRC does, which is why
        // 'IDAT' is written into idat first.
        crc.update(idat.toByteArray());
        int entries = palettes[0].length;
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        // Header word: bit 30 transparency, bits from 26 the depth, 9 bits of width from 17, 9
        // bits of height from 8, and the palette size minus one in the low byte; flat(128, 100, c)
        // gives 1 << 26 | 128 << 17 | 100 << 8 | 1.
        writeInt(block, (transparent ? 1 << 30 : 0) | bits << 26 | width << 17 | height << 8 | entries - 1);
        writePalette(block, palettes[0]);
        block.writeBytes(rows);
        writeInt(block, (int) adler.getValue());
        writeInt(block, (int) crc.getValue());
        block.writeBytes(new byte[8]);
        // Only palettes after the first are appended here, since the first already follows the
        // header.
        for (int i = 1; i < palettes.length; i++) {
            writePalette(block, palettes[i]);
        }
        return block.toByteArray();
    }

    /**
     * Big-endian; ByteArrayOutputStream.write keeps only the low 8 bits, so the shifted values
     * need no masking.
     */
    static void writeInt(ByteArrayOutputStream stream, int value) {
        stream.write(value >> 24);
        stream.write(value >> 16);
        stream.write(value >> 8);
        stream.write(value);
    }

    /**
     * Three bytes per entry, red, green, blue; any alpha byte in rgb is dropped.
     */
    static void writePalette(ByteArrayOutputStream stream, int[] palette) {
        for (int rgb : palette) {
            stream.write(rgb >> 16);
            stream.write(rgb >> 8);
            stream.write(rgb);
        }
    }

    /**
     * All pixels are 0 and both palette entries are the same colour, so the picture is rgb
     * whichever entry is drawn; 128x100 gives 17 * 100 = 1700 row bytes.
     */
    static byte[] flat(int width, int height, int rgb) {
        return image(width, height, 1, new int[][] {{rgb, rgb}}, new byte[width * height], false);
    }

    // A sheet of cells laid side by side, each a flat colour of its own.
    static byte[] cells(int[] widths, int[] heights, int[] colours) {
        // The sheet is as wide as all cells together and as tall as the tallest; pixels below a
        // shorter cell stay index 0, which with transparent set is left clear.
        int width = 0;
        int height = 0;
        for (int i = 0; i < widths.length; i++) {
            width += widths[i];
            height = Math.max(height, heights[i]);
        }
        byte[] pixels = new byte[width * height];
        // Entry 0 stays 0 for the background and cell i takes entry i + 1, so at most 255 cells
        // fit in the byte-sized pixels.
        int[] palette = new int[widths.length + 1];
        // x0 advances by each cell's width in the loop update, so cell i starts where cell i - 1
        // ended.
        for (int i = 0, x0 = 0; i < widths.length; x0 += widths[i++]) {
            palette[i + 1] = colours[i];
            for (int y = 0; y < heights[i]; y++) {
                for (int x = 0; x < widths[i]; x++) {
                    pixels[y * width + x0 + x] = (byte) (i + 1);
                }
            }
        }
        return image(width, height, 8, new int[][] {palette}, pixels, true);
    }

    /**
     * Lines starting with # and empty lines are skipped, a line starting with "table " opens a new
     * table, and any other line is "id text"; ids wrap at 128 (130 lands on 2), gaps are filled
     * with "" and a repeated id keeps its last text.
     */
    static List<List<String>> readTexts(File file) throws IOException {
        List<List<String>> tables = new ArrayList<>();
        List<String> table = null;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.isEmpty()) {
                continue;
            }
            if (line.startsWith("table ")) {
                tables.add(table = new ArrayList<>());
                continue;
            }
            // A text line before any table line fails with NullPointerException, and one with no
            // space fails in substring since indexOf returns -1.
            int space = line.indexOf(' ');
            int id = Integer.parseInt(line.substring(0, space)) % 128;
            while (table.size() <= id) {
                table.add("");
            }
            table.set(id, line.substring(space + 1));
        }
        return tables;
    }

    /**
     * fragment holds a short 2, the font block's length, the end of the glyph table measured from
     * the font block, the font block, the glyph table, sine and tangent tables, the text tables
     * and two fixed-size pictures, in that order.
     */
    static void writeFragment(List<List<String>> tables) throws IOException {
        // Glyphs: ASCII 33-126 then the extra characters, 16 to a row in cells of 10 x 12.
        BufferedImage canvas = new BufferedImage(160, 96, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = canvas.createGraphics();
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 8));
        g.setColor(Color.WHITE);
        FontMetrics metrics = g.getFontMetrics();
        ByteArrayOutputStream glyphs = new ByteArrayOutputStream();
        // Glyph table header: two zero bytes and the glyph count 128, followed by 4 bytes per
        // glyph.
        glyphs.write(0);
        glyphs.write(0);
        glyphs.write(128);
        for (int i = 0; i < 128; i++) {
            // Index i below 94 is ASCII 33 + i, '!' through '~'; the rest come from EXTRA_CHARS in
            // order.
            char ch = i < 94 ? (char) (33 + i) : EXTRA_CHARS.charAt(i - 94);
            // Cells run 16 to a row: i = 17 sits at x 10, y 12.
            int x = i % 16 * 10;
            int y = i / 16 * 12;
            int w = metrics.charWidth(ch) - 1;
            if (ch != '\uffff') {
                // The baseline sits at y + 10, two pixels above the cell's bottom edge.
                g.drawString(String.valueOf(ch), x, y + 10);
            }
            // A glyph keeps its last lit column, also where that ends on its advance or past it.
            for (int col = 9; col >= w; col--) {
                for (int row = y; row < y + 12; row++) {
                    // A pixel counts as lit above grey level 100, the same test the bitmap below
                    // uses, so the measured width matches the stored pixels; an advance of 6
                    // starts w at 5, and a lit column 6 raises it to 7.
                    if ((canvas.getRGB(x + col, row) & 0xff) > 100) {
                        w = col + 1;
                    }
                }
            }
            // The width stays between 1 and 9, so even an undrawn or empty glyph has one column.
            w = Math.max(1, Math.min(9, w));
            // The extra characters are drawn 2 pixels higher, so their cells start 2 higher.
            int top = i < 94 ? y + 3 : y + 1;
            // Four bytes per glyph: x, top, width, height; the height works out to 9 for ASCII
            // glyphs and 11 for the extra ones, and every y up to 84 fits in a byte.
            glyphs.write(x);
            glyphs.write(top);
            glyphs.write(w);
            glyphs.write(y + 12 - top);
        }
        byte[] pixels = new byte[160 * 96];
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 160; x++) {
                pixels[y * 160 + x] = (byte) ((canvas.getRGB(x, y) & 0xff) > 100 ? 1 : 0);
            }
        }
        // One bitmap with four two-entry palettes, black plus white, yellow, light blue and red,
        // so the same glyphs can be drawn in four colours.
        byte[] font = image(160, 96, 1, new int[][] {
            {0, 0xffffff}, {0, 0xffdc00}, {0, 0x78c8ff}, {0, 0xff5050}}, pixels, true);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(data);
        stream.writeShort(2);
        stream.writeInt(font.length);
        stream.writeInt(font.length + glyphs.size());
        stream.write(font);
        stream.write(glyphs.toByteArray());
        // 91 sines for 0 to 90 degrees in 16.16 fixed point: sin 30 gives 32768 and sin 90 gives
        // 65536.
        for (int i = 0; i <= 90; i++) {
            stream.writeInt((int) Math.round(Math.sin(Math.toRadians(i)) * 65536));
        }
        // Tangents at half degrees, 0.5 to 89.5, which never reach 90; the largest, about 114.59 *
        // 65536, still fits in an int.
        for (int i = 0; i < 90; i++) {
            stream.writeInt((int) Math.round(Math.tan(Math.toRadians(i + 0.5)) * 65536));
        }
        // Each table is its index byte and its texts joined with "~" as modified UTF-8; writeUTF
        // throws UTFDataFormatException above 65535 encoded bytes.
        for (int i = 0; i < tables.size(); i++) {
            stream.writeByte(i);
            stream.writeUTF(String.join("~", tables.get(i)));
        }
        // padded keeps the pictures at fixed sizes; these blocks are 442 and 386 bytes, within 558
        // and 1343.
        stream.write(padded(flat(96, 32, 0x304060), 558));
        stream.write(padded(flat(64, 40, 0x406030), 1343));
        write("fragment", data.toByteArray());
    }

    /**
     * Zero-fills the tail up to size and throws when the block is already larger.
     */
    static byte[] padded(byte[] block, int size) {
        if (block.length > size) {
            throw new IllegalStateException("image block of " + block.length + " bytes over " + size);
        }
        byte[] bytes = new byte[size];
        System.arraycopy(block, 0, bytes, 0, block.length);
        return bytes;
    }

    /**
     * A count byte of 21, then per sound a short length of 4 and four bytes, the last one the
     * sound's own index.
     */
    static void writeSounds() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(data);
        stream.writeByte(21);
        for (int i = 0; i < 21; i++) {
            stream.writeShort(4);
            stream.write(new byte[] {2, 74, 58, (byte) i});
        }
        write("sound", data.toByteArray());
    }

    /**
     * Five flat pictures after a short count and their cumulative end offsets: each 96x48 block is
     * 650 bytes and each 8x16 one 58, giving 650, 1300, 1950, 2008 and 2066.
     */
    static void writeIgp() throws IOException {
        byte[][] images = {flat(96, 48, 0x804020), flat(96, 48, 0x208040), flat(96, 48, 0x204080),
            flat(8, 16, 0xffffff), flat(8, 16, 0xffffff)};
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(data);
        stream.writeShort(5);
        int end = 0;
        for (byte[] image : images) {
            stream.writeInt(end += image.length);
        }
        for (byte[] image : images) {
            stream.write(image);
        }
        write("IGP.bin", data.toByteArray());
    }

    /**
     * Section framing: id byte, body length, body; writeShort keeps only the low 16 bits, so a
     * body must stay under 65536 bytes.
     */
    static byte[] section(int id, byte[] body) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(data);
        stream.writeByte(id);
        stream.writeShort(body.length);
        stream.write(body);
        return data.toByteArray();
    }

    /**
     * Lines are trimmed; only "# " with a space marks a comment, so map rows starting with # are
     * kept, and any line that is not a keyword is taken as a map row.
     */
    static void writeMissions(List<String> lines) throws IOException {
        List<String> map = new ArrayList<>();
        ByteArrayOutputStream maps = new ByteArrayOutputStream();
        ByteArrayOutputStream actors = new ByteArrayOutputStream();
        List<int[]> actorList = new ArrayList<>();
        List<List<int[]>> scripts = new ArrayList<>();
        int mission = -1;
        // One pass past the end feeds a made-up "mission end" line, so the last mission is flushed
        // like every other.
        for (int n = 0; n <= lines.size(); n++) {
            String line = n < lines.size() ? lines.get(n).trim() : "mission end";
            if (line.startsWith("# ") || line.isEmpty() || line.equals("map")) {
                continue;
            }
            String[] words = line.split(" +");
            if (words[0].equals("mission")) {
                // A mission's sections are written when the next mission line arrives, using the
                // actors and scripts gathered since the previous one.
                if (mission >= 0) {
                    maps.write(section(mission, mapBody(map, actorList)));
                    actors.write(section(mission, actorBody(mission, actorList, scripts)));
                }
                if (words[1].equals("end")) {
                    break;
                }
                mission = Integer.parseInt(words[1]);
                actorList.clear();
                scripts.clear();
            } else if (words[0].equals("actor") || words[0].equals("entry")) {
                // An "entry" goes into the most recent script, so one before any "script" line
                // fails in scripts.get(-1); a non-number fails with NumberFormatException.
                int[] values = new int[words.length - 1];
                for (int i = 0; i < values.length; i++) {
                    values[i] = Integer.parseInt(words[i + 1]);
                }
                (words[0].equals("actor") ? actorList : scripts.get(scripts.size() - 1)).add(values);
            } else if (words[0].equals("script")) {
                scripts.add(new ArrayList<>());
            } else {
                map.add(line);
            }
        }
        write("maps", maps.toByteArray());
        write("actors", actors.toByteArray());
        writeTileSheets();
        writeSprites();
    }

    /**
     * The width is the first row's length and the height the row count.
     */
    static byte[] mapBody(List<String> map, List<int[]> actorList) throws IOException {
        int width = map.get(0).length();
        int height = map.size();
        long mask = 0;
        for (int[] actor : actorList) {
            // Bit n marks sprite sheet n as used by some actor, so only sprite numbers 0 to 63 can
            // be marked.
            mask |= 1L << actor[1];
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(data);
        stream.writeLong(0);
        stream.writeLong(mask);
        stream.writeShort(width);
        stream.writeShort(height);
        stream.writeInt(0);
        // Layer 1 is the backdrop (tile 0 everywhere), layer 0 the ground: tile 0 for #, 1 for =,
        // and 127 (no tile) where it is open.
        stream.write(new byte[width * height]);
        for (String row : map) {
            for (char c : row.toCharArray()) {
                stream.writeByte(c == '#' ? 0 : c == '=' ? 1 : 127);
            }
        }
        for (String row : map) {
            for (char c : row.toCharArray()) {
                // A third grid: 0 for '.', 0x81 for every other character.
                stream.writeByte(c == '.' ? 0 : 0x81);
            }
        }
        // One record per layer, layer 1 before layer 0, the same order as the grids above.
        for (int layer = 1; layer >= 0; layer--) {
            stream.writeByte(0);
            stream.writeShort(4);
            stream.writeShort(0);
            stream.writeShort(1);
        }
        return data.toByteArray();
    }

    /**
     * The actor records match what Actor.loadActors reads: type, sprite, x, y, then a count and
     * the remaining values as shorts, so an actor line needs at least four numbers.
     */
    static byte[] actorBody(int mission, List<int[]> actorList, List<List<int[]>> scripts) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(data);
        stream.writeByte(actorList.size());
        for (int[] actor : actorList) {
            stream.writeByte(actor[0]);
            stream.writeByte(actor[1]);
            stream.writeShort(actor[2]);
            stream.writeShort(actor[3]);
            stream.writeByte(actor.length - 4);
            for (int i = 4; i < actor.length; i++) {
                stream.writeShort(actor[i]);
            }
        }
        stream.writeShort(0);
        stream.writeByte(scripts.size());
        for (List<int[]> script : scripts) {
            stream.writeByte(script.size());
            for (int[] entry : script) {
                // Entry lengths are given in bytes, two per value.
                stream.writeShort(entry.length * 2);
                for (int value : entry) {
                    stream.writeShort(value);
                }
            }
        }
        stream.writeByte(2 + mission);
        return data.toByteArray();
    }

    // Six sheets of two 8x8 cells: even sets the ground layer, odd sets the backdrop.
    static void writeTileSheets() throws IOException {
        int[][] colours = {{0x8a6a3a, 0xb08850}, {0x101828, 0x182030}, {0x606070, 0x808090},
            {0x081020, 0x102030}, {0x5a4a6a, 0x7a6a8a}, {0x181018, 0x201828}};
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(data);
        stream.writeShort(6);
        for (int[] set : colours) {
            blocks.writeBytes(cells(new int[] {8, 8}, new int[] {8, 8}, set));
            stream.writeInt(blocks.size());
        }
        stream.write(blocks.toByteArray());
        write("map.bin", data.toByteArray());
    }

    // Sprites 0-12 are figures of three frames (stand, step, jump) standing on their drawing
    // point; sprite 8, the message point, is a small box. Sprite 13 holds the HUD and dialogue
    // icons, one frame an animation: 16-18 and 20 are 14x14 portraits.
    static void writeSprites() throws IOException {
        // image holds a sheet count then each sheet's length and block; anim holds per sheet a
        // length and a record of frame count, 6 bytes per frame, sequence count and sequences,
        // which is what Actor.loadAnimations reads.
        ByteArrayOutputStream images = new ByteArrayOutputStream();
        DataOutputStream imageStream = new DataOutputStream(images);
        ByteArrayOutputStream anims = new ByteArrayOutputStream();
        DataOutputStream animStream = new DataOutputStream(anims);
        imageStream.writeShort(SPRITES);
        for (int s = 0; s < SPRITES; s++) {
            int count = s == HUD_SPRITE ? 22 : 3;
            int[] widths = new int[count];
            int[] heights = new int[count];
            int[] colours = new int[count];
            ByteArrayOutputStream anim = new ByteArrayOutputStream();
            anim.write(count);
            for (int i = 0, x = 0; i < count; x += widths[i++]) {
                boolean portrait = s == HUD_SPRITE && (i >= 16 && i <= 18 || i == 20);
                // HUD frames are square, 14 for portraits and 6 otherwise; sprite 8 is 8x12 and
                // every other figure 11x22.
                widths[i] = s == HUD_SPRITE ? portrait ? 14 : 6 : s == 8 ? 8 : 11;
                heights[i] = s == HUD_SPRITE ? widths[i] : s == 8 ? 12 : 22;
                // Hue moves 1/17 per frame and 3/17 per sprite, so s = 2, i = 1 gives 7/17; the
                // mask strips the alpha byte HSBtoRGB sets.
                colours[i] = Color.HSBtoRGB((s * 3 + i) / 17f, 0.6f, 0.9f) & 0xffffff;
                // Offsets of -w/2 and -h put the drawing point at the bottom centre, -5 and -22
                // for an 11x22 figure, matching Actor's default bounds; the HUD sheet is 164 wide,
                // so every x fits an unsigned byte.
                anim.writeBytes(new byte[] {(byte) x, 0, (byte) widths[i], (byte) heights[i],
                    (byte) (s == HUD_SPRITE ? 0 : -widths[i] / 2), (byte) (s == HUD_SPRITE ? 0 : -heights[i])});
            }
            // HUD sequence i shows frame i alone; figures get stand {0}, walk {0, 1} and jump {2},
            // the anim values Actor.updatePlayer picks.
            byte[][] sequences = s == HUD_SPRITE ? new byte[22][] : new byte[][] {{0}, {0, 1}, {2}};
            anim.write(sequences.length);
            for (int i = 0; i < sequences.length; i++) {
                byte[] sequence = sequences[i] != null ? sequences[i] : new byte[] {(byte) i};
                anim.write(sequence.length);
                anim.writeBytes(sequence);
            }
            byte[] sheet = cells(widths, heights, colours);
            imageStream.writeShort(sheet.length);
            imageStream.write(sheet);
            animStream.writeShort(anim.size());
            animStream.write(anim.toByteArray());
        }
        write("image", images.toByteArray());
        write("anim", anims.toByteArray());
    }
}
