import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Full-screen text box of state 42. GameScreen opens it with show() and goes back (-3) once update() is non-zero.
// 5/fire or a soft key (OK, Back) closes it.
public final class Dialog {

    static final int BACKGROUND = 0x002060;
    static final int FRAME = 0x0064ff;
    static final int MARGIN = 6;

    private static String text = "";
    private static String[] lines;
    private static int result;

    public static void show(String message) {
        text = message != null ? message : "";
        lines = null;
        result = 0;
        // Display2.clearSoftKeys() hid the soft keys when the state changed, before this call
        Display2.showSoftKey(3, 0);
    }

    public static void keyEvent(int key, int type) {
        // OK on the left or Back on the right close it, as 5 does
        if (type == 0 && Display2.getKeyAction(key) == Canvas.KEY_NUM5 || type == 3) {
            result = 1;
        }
    }

    // 0 while open, 1 once closed
    public static int update(int dt) {
        return result;
    }

    // The text in the menus' style, wrapped as Menu wraps its pages, in the middle of a framed box
    public static void paint(Graphics g) {
        Label label = DCTotem.defaultStyle;
        int w = Display2.getWidth();
        int h = Display2.getHeight() - Display2.getSoftKeyHeight();
        // Wrapped once per show(); show() nulls lines so a new message is wrapped again.
        if (lines == null) {
            lines = Menu.wrapText(text, label, w - 2 * MARGIN);
        }
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, w, Display2.getHeight());
        g.setColor(FRAME);
        g.drawRect(1, 1, w - 3, h - 3);
        // Centred in the area above the bar. With more lines than fit, y goes negative and the top
        // lines are cut off.
        int y = (h - lines.length * label.getHeight()) / 2;
        for (int i = 0; i < lines.length; i++) {
            label.drawString(g, lines[i], (w - label.stringWidth(lines[i])) / 2, y, Graphics.TOP | Graphics.LEFT);
            y += label.getHeight();
        }
    }
}
