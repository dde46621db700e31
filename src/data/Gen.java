import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the binary resources in src/main/resources/res from the readable sources src/data/*.txt.
 * Run from the project's root: java src/data/Gen.java [source.txt ...] (all of src/data/*.txt when none is named)
 *
 * Source syntax, one token after another ('#' starts a comment to the end of the line):
 *   > ID                 starts the data file res/ID; the width goes back to b
 *   b  h  i              the numbers that follow take 1, 2 or 4 bytes, big-endian
 *   123  -1  0x7f        a number at the current width
 *   name:                a label: the offset of the next byte in the current file
 *   @name                that offset, at the current width (a label may be used before it is set)
 *   png ID W H RRGGBB    writes res/ID.png, a flat W x H picture of one colour
 *   wav ID MS            writes res/ID.wav, MS milliseconds of silence (8 kHz, 8 bit, mono)
 */
public class Gen {
    static final File OUT = new File("src/main/resources/res");

    public static void main(String[] args) throws IOException {
        File[] sources = new File("src/data").listFiles((dir, name) -> name.endsWith(".txt"));
        if (args.length > 0) {
            sources = new File[args.length];
            for (int i = 0; i < args.length; i++) {
                sources[i] = new File(args[i]);
            }
        }
        for (File source : sources) {
            List<String> tokens = new ArrayList<>();
            for (String line : Files.readAllLines(source.toPath())) {
                int hash = line.indexOf('#');
                for (String t : (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+")) {
                    if (!t.isEmpty()) {
                        tokens.add(t);
                    }
                }
            }
            run(tokens);
        }
    }

    // one data file at a time: the tokens from its '>' to the next
    static void run(List<String> tokens) throws IOException {
        String name = null;
        List<String> body = new ArrayList<>();
        for (int i = 0; i < tokens.size(); i++) {
            String t = tokens.get(i);
            if (t.equals(">") || t.equals("png") || t.equals("wav")) {
                write(name, body);
                name = null;
                body.clear();
            }
            if (t.equals(">")) {
                name = tokens.get(++i);
            } else if (t.equals("png")) {
                BufferedImage image = new BufferedImage(Integer.parseInt(tokens.get(i + 2)), Integer.parseInt(tokens.get(i + 3)), BufferedImage.TYPE_INT_RGB);
                int color = Integer.parseInt(tokens.get(i + 4), 16);
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        image.setRGB(x, y, color);
                    }
                }
                ImageIO.write(image, "png", new File(OUT, tokens.get(i + 1) + ".png"));
                i += 4;
            } else if (t.equals("wav")) {
                int samples = 8 * Integer.parseInt(tokens.get(i + 2));
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bytes.write("RIFF".getBytes());
                littleEndian(bytes, 36 + samples, 4);
                bytes.write("WAVEfmt ".getBytes());
                littleEndian(bytes, 16, 4);
                littleEndian(bytes, 1, 2);
                littleEndian(bytes, 1, 2);
                littleEndian(bytes, 8000, 4);
                littleEndian(bytes, 8000, 4);
                littleEndian(bytes, 1, 2);
                littleEndian(bytes, 8, 2);
                bytes.write("data".getBytes());
                littleEndian(bytes, samples, 4);
                for (int s = 0; s < samples; s++) {
                    bytes.write(0x80);
                }
                Files.write(new File(OUT, tokens.get(i + 1) + ".wav").toPath(), bytes.toByteArray());
                i += 2;
            } else if (name != null) {
                body.add(t);
            } else {
                throw new IOException("token outside a file: " + t);
            }
        }
        write(name, body);
    }

    static void littleEndian(ByteArrayOutputStream out, int value, int size) {
        for (int k = 0; k < size; k++) {
            out.write(value >> (8 * k));
        }
    }

    // two passes: the first sets the labels, the second writes the bytes
    static void write(String name, List<String> body) throws IOException {
        if (name == null) {
            return;
        }
        Map<String, Integer> labels = new HashMap<>();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int pass = 0; pass < 2; pass++) {
            bytes.reset();
            DataOutputStream out = new DataOutputStream(bytes);
            int width = 1;
            for (String t : body) {
                if (t.equals("b") || t.equals("h") || t.equals("i")) {
                    width = t.equals("b") ? 1 : t.equals("h") ? 2 : 4;
                } else if (t.endsWith(":")) {
                    labels.put(t.substring(0, t.length() - 1), out.size());
                } else {
                    int value;
                    if (t.startsWith("@")) {
                        Integer offset = labels.get(t.substring(1));
                        if (offset == null && pass == 1) {
                            throw new IOException(name + ": no label " + t);
                        }
                        value = offset == null ? 0 : offset;
                    } else {
                        value = Integer.decode(t);
                    }
                    if (width == 1) {
                        out.writeByte(value);
                    } else if (width == 2) {
                        out.writeShort(value);
                    } else {
                        out.writeInt(value);
                    }
                }
            }
        }
        Files.write(new File(OUT, name).toPath(), bytes.toByteArray());
    }
}
