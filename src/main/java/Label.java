import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A text style: the system font drawn in `color`, with a one-pixel outline in `outline` unless it is -1. The callers
 * hand in a bitmap font's glyph image and metrics too; no font art ships, so the system font is always used.
 */
public final class Label {
    private final Font font;
    private final int color;
    private final int outline;

    public Label(Image image, byte[] metrics, Font font, int color, int outline) throws IOException {
        this.font = font;
        this.color = color;
        this.outline = outline;
    }

    public final int getHeight() {
        return font.getHeight();
    }

    public final int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public final int charWidth(char c) {
        return font.charWidth(c);
    }

    /** Extra width the outline takes beyond stringWidth */
    public final int getPadding() {
        return outline != -1 ? 2 : 0;
    }

    /** Draws s; anchor TOP | LEFT, and TOP taken as TOP | LEFT, put its top-left at (x, y) */
    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        // Centring moves x left by half the width, so a 41-pixel string at x = 100 starts at 80.
        // The vertical anchor bits are never read.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        g.setFont(font);
        // The outline copies go down first, at the four one-pixel offsets, so the fill drawn last
        // covers their middle. Drawing them after would hide the fill's colour.
        if (outline != -1) {
            g.setColor(outline);
            g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(color);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
