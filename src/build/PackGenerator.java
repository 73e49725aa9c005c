// Writes the resource packs s0-s9 from the text sources in src/packs.
// Pictures are solid-coloured placeholders (each frame of a strip a shade
// darker), fonts are drawn from the JDK's SansSerif, sounds are short sine tones.
// Run by the build: java PackGenerator.java <source folder> <output folder>...
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Each reader encodes its entries through add into the per-pack lists, and main then writes every
 * list out as one file. The unchecked warning comes from assigning the raw array new List[PACKS]
 * to a List<byte[]>[] field.
 */
@SuppressWarnings("unchecked")
public class PackGenerator {
    /**
     * Pack numbers 0 to PACKS - 1 name the files s0 to s9. add indexes entries by pack, so any
     * other pack number throws ArrayIndexOutOfBoundsException.
     */
    static final int PACKS = 10;
    static List<byte[]>[] entries = new List[PACKS];

    /**
     * args[0] is the source folder and every later argument is an output folder. All packs are
     * built once in memory and the same bytes go to each output, so with a single argument nothing
     * is written.
     */
    public static void main(String[] args) throws IOException {
        for (int l = 0; l < PACKS; l++)
            entries[l] = new ArrayList<>();
        File src = new File(args[0]);
        // Because the readers run in this order, entries from packs.txt come before those from
        // levels.txt within a pack. German strings fill pack 8 and English strings fill pack 9.
        readPacks(lines(new File(src, "packs.txt")));
        readLevels(lines(new File(src, "levels.txt")));
        readStrings(new File(src, "strings-de.txt"), 8);
        readStrings(new File(src, "strings-en.txt"), 9);
        for (int a = 1; a < args.length; a++) {
            File out = new File(args[a]);
            out.mkdirs();
            for (int l = 0; l < PACKS; l++) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(bytes);
                // The header is this fixed four-byte big-endian value followed by the entry count
                // as a short, of which only the low 16 bits are kept.
                data.writeInt(0x12345678);
                data.writeShort(entries[l].size());
                // Entries follow back to back without separators. Each one ends by its 3-byte
                // length or, for fonts and strings, by the length its body starts with.
                for (byte[] entry : entries[l])
                    data.write(entry);
                Files.write(new File(out, "s" + l).toPath(), bytes.toByteArray());
            }
        }
    }

    /** The lines of a source file without comments (#) and blank lines, split at white space. */
    static List<String[]> lines(File file) throws IOException {
        // The line "font 0 12 # big" becomes ["font", "0", "12"]. Trimming before the split keeps
        // it from yielding an empty leading word.
        List<String[]> result = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            line = (hash >= 0 ? line.substring(0, hash) : line).trim();
            if (!line.isEmpty())
                result.add(line.split("\\s+"));
        }
        return result;
    }

    /**
     * Integer.decode reads 0x1F as hex and a leading 0 as octal, so "010" is 8 and "08" throws
     * NumberFormatException. When from equals words.length the result is an empty array.
     */
    static int[] ints(String[] words, int from) {
        int[] values = new int[words.length - from];
        for (int i = 0; i < values.length; i++)
            values[i] = Integer.decode(words[from + i]);
        return values;
    }

    /**
     * An entry is pack and index as shorts, then the type byte, then (when withLength is set) a
     * 3-byte big-endian body length, then the body. A 70000-byte body gives 70000 >> 16 = 1 and
     * 70000 & 0xFFFF = 4464, which are the bytes 01 11 70. Lengths must stay below 2^24. Bodies
     * that already carry their own length are passed with false.
     */
    static void add(int pack, int index, int type, byte[] body, boolean withLength) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(pack);
        data.writeShort(index);
        data.writeByte(type);
        if (withLength) {
            data.writeByte(body.length >> 16);
            data.writeShort(body.length & 0xFFFF);
        }
        data.write(body);
        entries[pack].add(bytes.toByteArray());
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** A strip of frames, each one solid colour, every frame a shade darker than the one above. */
    static byte[] picture(int width, int height, int frames, int rgb) throws IOException {
        // The frames are stacked top to bottom in one image that is frames * height tall. A frames
        // value of 0 gives a zero height, which BufferedImage rejects.
        BufferedImage image = new BufferedImage(width, height * frames, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color color = new Color(rgb);
        for (int f = 0; f < frames; f++) {
            g.setColor(color);
            g.fillRect(0, f * height, width, height);
            // Integer division by 5 after multiplying by 4 takes a red of 200 to 160, then 128,
            // then 102.
            color = new Color(color.getRed() * 4 / 5, color.getGreen() * 4 / 5, color.getBlue() * 4 / 5);
        }
        return png(image);
    }

    /** packs.txt: picture PACK INDEX W H RGB, sound INDEX HZ MS, font INDEX HEIGHT SPACING POINTS RGB0 RGB1 */
    static void readPacks(List<String[]> lines) throws IOException {
        // Every word after the keyword is parsed before the keyword is checked, so a bad number
        // throws even on an unknown line. Pictures name their own pack. Sounds always go to pack 5
        // as type 2. Fonts go to pack 7 as type 3 without an outer length, since font writes its
        // own.
        for (String[] w : lines) {
            int[] v = ints(w, 1);
            if (w[0].equals("picture"))
                add(v[0], v[1], 0, picture(v[2], v[3], 1, v[4]), true);
            else if (w[0].equals("sound"))
                add(5, v[0], 2, tone(v[1], v[2]), true);
            else if (w[0].equals("font"))
                add(7, v[0], 3, font(v[1], v[2], v[3], v[4], v[5]), false);
            else
                throw new IOException("packs.txt: " + w[0]);
        }
    }

    /** An 8-bit mono 8 kHz WAV file holding a sine tone. */
    static byte[] tone(int hertz, int millis) throws IOException {
        int samples = 8 * millis;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeBytes("RIFF");
        // WAV fields are little-endian while DataOutputStream writes big-endian, hence
        // reverseBytes. 36 + samples counts everything after this 8-byte RIFF header.
        data.writeInt(Integer.reverseBytes(36 + samples));
        data.writeBytes("WAVEfmt ");
        data.writeInt(Integer.reverseBytes(16));
        data.writeShort(Short.reverseBytes((short) 1));
        data.writeShort(Short.reverseBytes((short) 1));
        data.writeInt(Integer.reverseBytes(8000));
        data.writeInt(Integer.reverseBytes(8000));
        data.writeShort(Short.reverseBytes((short) 1));
        data.writeShort(Short.reverseBytes((short) 8));
        data.writeBytes("data");
        data.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++)
            data.writeByte(128 + (int) (90 * Math.sin(2 * Math.PI * hertz * i / 8000.0)));
        return bytes.toByteArray();
    }

    /**
     * Type-3 font: 3-byte length (PNG length + 772), PNG, 256 glyph widths, 256 glyph positions
     * (x, y) in colour 0's block, config [height, spacing, 0, rows]; colour j's block starts at
     * y = j * height * rows.
     */
    static byte[] font(int height, int spacing, int points, int rgb0, int rgb1) throws IOException {
        // The first pass lays out glyph cells into widths, xs and ys. The second pass draws each
        // placed glyph once per colour from the same arrays. Those arrays are then written after
        // the PNG as the font's table.
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, points);
        BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics metrics = scratch.createGraphics().getFontMetrics(font);
        byte[] widths = new byte[256];
        int[] xs = new int[256], ys = new int[256];
        int x = 0, row = 0;
        // Codes below 32 and from 127 to 159 keep width 0 and position 0, and the drawing pass
        // skips width 0. The extra column added to each width holds the shadow.
        for (int c = 32; c < 256; c++) {
            if (c >= 127 && c < 160)
                continue;
            int width = metrics.charWidth((char) c) + 1;
            // Rows are 240 px wide, and a glyph that would cross the edge starts the next row at x
            // = 0.
            if (x + width > 240) {
                x = 0;
                row++;
            }
            widths[c] = (byte) width;
            xs[c] = x;
            // ys is written as a single byte, so it fits only while row * height stays at most
            // 255.
            ys[c] = row * height;
            x += width;
        }
        int rows = row + 1;
        BufferedImage image = new BufferedImage(256, 2 * rows * height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setFont(font);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        int baseline = (height + metrics.getAscent() - metrics.getDescent()) / 2;
        for (int j = 0; j < 2; j++) {
            for (int c = 32; c < 256; c++) {
                if (widths[c] == 0)
                    continue;
                String s = String.valueOf((char) c);
                int top = j * rows * height + ys[c] + baseline;
                g.setColor(Color.BLACK);
                g.drawString(s, xs[c] + 1, top + 1);
                g.setColor(new Color(j == 0 ? rgb0 : rgb1));
                g.drawString(s, xs[c], top);
            }
        }
        byte[] picture = png(image);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // The length counts the PNG plus 772 table bytes: 256 widths, 512 position bytes and 4
        // config bytes.
        data.writeByte((picture.length + 772) >> 16);
        data.writeShort((picture.length + 772) & 0xFFFF);
        data.write(picture);
        data.write(widths);
        for (int c = 0; c < 256; c++) {
            data.writeByte(xs[c]);
            data.writeByte(ys[c]);
        }
        data.write(new byte[] { (byte) height, (byte) spacing, 0, (byte) rows });
        return bytes.toByteArray();
    }

    /**
     * levels.txt: image INDEX W H RGB FRAMES (pack 3 for 0-1, pack 4 else, and the size table),
     * row with eight values, object (starts the next object), anim with 11 + n values.
     */
    static void readLevels(List<String[]> lines) throws IOException {
        // Images become entries of their own, while sizes, rows and anims are gathered into three
        // byte tables. After all lines are read, these tables become entries 0 to 2 of pack 6.
        ByteArrayOutputStream sizes = new ByteArrayOutputStream();
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        List<List<int[]>> objects = new ArrayList<>();
        DataOutputStream sizeData = new DataOutputStream(sizes), rowData = new DataOutputStream(rows);
        for (String[] w : lines) {
            int[] v = ints(w, 1);
            if (w[0].equals("image")) {
                // Each image adds 4 bytes to sizes, so indices must run 0, 1, 2 without gaps; for
                // example, the third image line must say 2.
                if (v[0] != sizes.size() / 4)
                    throw new IOException("levels.txt: image " + v[0] + " out of order");
                // Source order is W H RGB FRAMES, while picture takes width, height, frames, rgb.
                add(v[0] < 2 ? 3 : 4, v[0], 0, picture(v[1], v[2], v[4], v[3]), true);
                sizeData.writeShort(v[1]);
                sizeData.writeShort(v[2]);
            } else if (w[0].equals("row")) {
                if (v.length != 8)
                    throw new IOException("levels.txt: a row has eight values");
                for (int value : v)
                    rowData.writeShort(value);
            } else if (w[0].equals("object")) {
                objects.add(new ArrayList<>());
            } else if (w[0].equals("anim")) {
                if (v.length != 11 + v[0])
                    throw new IOException("levels.txt: anim of " + v[0] + " frames has " + v.length + " values");
                // An anim before any object line makes get(-1) throw IndexOutOfBoundsException.
                objects.get(objects.size() - 1).add(v);
            } else {
                throw new IOException("levels.txt: " + w[0]);
            }
        }
        if (objects.size() != 43)
            throw new IOException("levels.txt: 43 objects wanted, " + objects.size() + " found");
        for (List<int[]> object : objects) {
            // Each object gets a count byte followed by every anim value as one byte.
            // ByteArrayOutputStream.write keeps only the low 8 bits, so -1 becomes 255.
            frames.write(object.size());
            for (int[] anim : object)
                for (int value : anim)
                    frames.write(value);
        }
        add(6, 0, 2, sizes.toByteArray(), true);
        add(6, 1, 2, rows.toByteArray(), true);
        add(6, 2, 2, frames.toByteArray(), true);
    }

    /** strings-*.txt: INDEX TEXT, with \n for a line break; lines that start with no digit are comments. */
    static void readStrings(File file, int pack) throws IOException {
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || !Character.isDigit(line.charAt(0)))
                continue;
            // Only the first space splits the line, so the text keeps any later spaces. A line
            // without a space makes substring(0, -1) throw.
            int space = line.indexOf(' ');
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The literal two characters \n become a line break. writeUTF prefixes a 2-byte
            // length, which is why add gets no outer length.
            new DataOutputStream(bytes).writeUTF(line.substring(space + 1).replace("\\n", "\n"));
            add(pack, Integer.parseInt(line.substring(0, space)), 1, bytes.toByteArray(), false);
        }
    }
}
