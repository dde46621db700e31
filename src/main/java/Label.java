import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A text style: a bitmap font (a glyph image and its metrics) or, when either is absent, the system font drawn in
 * `color`, with a one-pixel outline in `outline` unless it is -1. No font art ships, so the system font is used.
 * Metrics of a bitmap font: byte 0 line height, byte 1 the first character's code, then one width per character
 * from there on; the glyphs stand side by side in one row of the image, in that order.
 */
public final class Label {
    private final Image image;
    private final byte[] metrics;
    private final Font font;
    private final int color;
    private final int outline;

    public Label(Image image, byte[] metrics, Font font, int color, int outline) throws IOException {
        if (image != null && metrics != null && metrics.length < 2) {
            throw new IOException("font metrics");
        }
        this.image = metrics == null ? null : image;
        this.metrics = metrics;
        this.font = font;
        this.color = color;
        this.outline = outline;
    }

    public final int getHeight() {
        return image != null ? metrics[0] & 255 : font.getHeight();
    }

    public final int stringWidth(String s) {
        if (image == null) {
            return font.stringWidth(s);
        }
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            width += charWidth(s.charAt(i));
        }
        return width;
    }

    /** Width of c; a character the bitmap font lacks has none */
    public final int charWidth(char c) {
        if (image == null) {
            return font.charWidth(c);
        }
        int index = c - (metrics[1] & 255) + 2;
        return index >= 2 && index < metrics.length ? metrics[index] & 255 : 0;
    }

    /** Extra width the outline takes beyond stringWidth */
    public final int getPadding() {
        return image == null && outline != -1 ? 2 : 0;
    }

    /** Draws s; anchor 20 (TOP|LEFT) and 16 (TOP, taken as LEFT) put its top-left at (x, y) */
    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        if (image == null) {
            g.setFont(font);
            if (outline != -1) {
                g.setColor(outline);
                g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
                g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
                g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(color);
            g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int height = getHeight();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int width = charWidth(c);
            if (width > 0) {
                // the glyph's left edge in the strip: the widths of the characters before it
                int glyphX = 0;
                for (int k = 2; k < c - (metrics[1] & 255) + 2; k++) {
                    glyphX += metrics[k] & 255;
                }
                g.clipRect(x, y, width, height);
                g.drawImage(image, x - glyphX, y, Graphics.TOP | Graphics.LEFT);
                g.setClip(clipX, clipY, clipW, clipH);
            }
            x += width;
        }
    }
}
