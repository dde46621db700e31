import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Full-screen text box of state 42. GameScreen opens it with show() and goes back (-3) once update() is non-zero.
// 5/fire or a soft key (OK, Back) closes it; up/down scroll a text longer than the screen.
public final class Dialog {

    static final int BACKGROUND = 0x002060;
    static final int FRAME = 0x0064ff;
    static final int MARGIN = 6;

    private static String text = "";
    private static String[] lines;
    private static Font linesFont;
    private static int firstLine;
    private static int result;

    public static void show(String message) {
        text = message != null ? message : "";
        lines = null;
        firstLine = 0;
        result = 0;
        // Display2.reset() hid the soft keys when the state changed, before this call
        Display2.configure(3, 0);
    }

    public static void keyEvent(int key, int type) {
        if (type == 0) {
            switch (Display2.getKeyAction(key)) {
                case 53:
                    result = 1;
                    break;
                case 50:
                    if (firstLine > 0) {
                        firstLine--;
                    }
                    break;
                case 56:
                    if (lines != null && firstLine < lines.length - 1) {
                        firstLine++;
                    }
                    break;
            }
        } else if (type == 3) {
            // OK on the left or Back on the right: both only close
            result = 1;
        }
    }

    // 0 while open, 1 once closed
    public static int update(int dt) {
        return result;
    }

    public static void paint(Graphics g) {
        int w = Display2.getWidth();
        int h = Display2.getHeight() - Display2.getSoftkeyHeight();
        Font font = g.getFont();
        // wrapped here because only paint knows the font
        if (lines == null || font != linesFont) {
            lines = wrap(text, font, w - 2 * MARGIN - 2);
            linesFont = font;
        }
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, w, Display2.getHeight());
        g.setColor(FRAME);
        g.drawRect(1, 1, w - 3, h - 3);

        int lineHeight = font.getHeight();
        int fit = (h - 2 * MARGIN) / lineHeight;
        if (firstLine > lines.length - fit) {
            firstLine = Math.max(0, lines.length - fit);
        }
        // a short text sits in the middle, a long one starts at the top and scrolls
        int y = MARGIN;
        if (lines.length < fit) {
            y = (h - lines.length * lineHeight) / 2;
        }
        g.setColor(0xffffff);
        for (int i = firstLine; i < lines.length && i < firstLine + fit; i++) {
            g.drawString(lines[i], w / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
        }
        if (firstLine > 0) {
            drawArrow(g, w / 2, MARGIN - 1, -1);
        }
        if (firstLine + fit < lines.length) {
            drawArrow(g, w / 2, h - MARGIN, 1);
        }
    }

    // Small triangle telling that the text goes on above (dir -1) or below (dir 1)
    static void drawArrow(Graphics g, int x, int y, int dir) {
        g.setColor(0xffff00);
        g.fillTriangle(x - 4, y, x + 4, y, x, y + 4 * dir);
    }

    // Lines no wider than width: breaks at the two characters \n, at spaces, or inside a word too long for a line
    // (after '/', '.' or '-' in links, else anywhere)
    static String[] wrap(String text, Font font, int width) {
        Vector found = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf("\\n", start);
            if (end < 0) {
                end = text.length();
            }
            int pos = start;
            do {
                int cut = end;
                if (font.substringWidth(text, pos, end - pos) > width) {
                    cut = pos + 1;
                    while (cut < end && font.substringWidth(text, pos, cut + 1 - pos) <= width) {
                        cut++;
                    }
                    int space = text.lastIndexOf(' ', cut);
                    if (space > pos) {
                        cut = space;
                    } else {
                        // a link: break after its last '/', '.' or '-' that fits
                        for (int i = cut; i > pos + 1; i--) {
                            if ("/.-".indexOf(text.charAt(i - 1)) >= 0) {
                                cut = i;
                                break;
                            }
                        }
                    }
                }
                found.addElement(text.substring(pos, cut));
                pos = cut;
                while (pos < end && text.charAt(pos) == ' ') {
                    pos++;
                }
            } while (pos < end);
            start = end + 2;
        }
        String[] result = new String[found.size()];
        found.copyInto(result);
        return result;
    }
}
