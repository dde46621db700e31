import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Vertical list of buttons of state 43: icon, label and, under the selected one, its text.
// Up/down move; 5/fire or Select presses. A button whose text is a link opens it and ends the screen;
// the last button or Back ends it. GameScreen goes back (-3) once update() is non-zero.
public final class ButtonSet {

    private static final int GAP = 4;
    // greyish, so that the blue and green icons stand out on it
    private static final int BUTTON = 0x506080;

    private static String[] labels = new String[0];
    private static String[] texts;
    private static Image[] icons;
    private static int selected;
    private static int result;
    private static String[] lines;
    private static int linesOf = -1;

    // images: unused (GameScreen passes null); icons[i] may be null
    public static void setup(String[] labelTexts, Image[] images, String[] buttonTexts, Image[] buttonIcons) {
        labels = labelTexts;
        texts = buttonTexts;
        icons = buttonIcons;
        selected = 0;
        result = 0;
        lines = null;
        // Display2.clearSoftKeys() hid the soft keys when the state changed, before this call
        Display2.showSoftKey(2, 0);
        Display2.showSoftKey(5, 0);
    }

    public static void keyEvent(int key, int type) {
        // Once a result is set, keys are ignored. With no buttons there is nothing to select, and
        // the modulo below would divide by zero.
        if (result != 0 || labels.length == 0) {
            return;
        }
        if (type == 0) {
            switch (Display2.getKeyAction(key)) {
                case Canvas.KEY_NUM2:
                    // Adding labels.length - 1 before the modulo keeps the index non-negative:
                    // with 4 buttons, up from 0 gives (0 + 3) % 4 = 3, the last one.
                    selected = (selected + labels.length - 1) % labels.length;
                    break;
                case Canvas.KEY_NUM8:
                    selected = (selected + 1) % labels.length;
                    break;
                case Canvas.KEY_NUM5:
                    press();
                    break;
            }
        } else if (type == 3) {
            // Position 0 (the left soft key) presses the selected button; any other soft key is
            // Back.
            if (Display2.getSoftKeyPos(key) == 0) {
                press();
            } else {
                result = 2;
            }
        }
    }

    private static void press() {
        String text = textOf(selected);
        // The last button ends the screen whatever its text says. This is checked before the link
        // test.
        if (selected == labels.length - 1) {
            result = 2;
        } else if (text.startsWith("http") && GameMidlet.openUrl(text)) {
            // the phone's browser takes the screen: 1 tells GameScreen not to restart the music
            result = 1;
        }
    }

    // 0 while open; 1 after opening a link, 2 after going back
    public static int update(int dt) {
        return result;
    }

    // Labels and texts in the menus' style; the text wrapped as Menu wraps its pages
    public static void paint(Graphics g) {
        Label label = DCTotem.defaultStyle;
        int w = Display2.getWidth();
        int h = Display2.getHeight() - Display2.getSoftKeyHeight();
        int lineHeight = label.getHeight();
        int buttonWidth = w - 2 * Dialog.MARGIN;
        // The wrap is cached per selected index. setup() nulls it, so new texts are wrapped again.
        if (lines == null || linesOf != selected) {
            lines = Menu.wrapText(textOf(selected), label, buttonWidth - 4);
            linesOf = selected;
        }

        // scrolled up just enough to show the selected button and its text
        int y = Dialog.MARGIN;
        // Sums the rows up to and including the selected one, then its text lines, to find the
        // bottom of that text unscrolled.
        for (int i = 0; i <= selected; i++) {
            y += rowHeight(i, lineHeight) + GAP;
        }
        y += lines.length * lineHeight;
        // Shifts everything up by the overflow past h - MARGIN. For example, h = 200 and a bottom
        // at 250 gives y = 6 - (250 - 194) = -50. When the bottom fits, max(0, ...) keeps the top
        // at MARGIN.
        y = Dialog.MARGIN - Math.max(0, y - (h - Dialog.MARGIN));

        g.setColor(Dialog.BACKGROUND);
        g.fillRect(0, 0, w, Display2.getHeight());
        for (int i = 0; i < labels.length; i++) {
            int rh = rowHeight(i, lineHeight);
            g.setColor(i == selected ? 0xffff00 : BUTTON);
            g.fillRect(Dialog.MARGIN, y, buttonWidth, rh);
            int x = Dialog.MARGIN + 4;
            if (icons != null && icons[i] != null) {
                g.drawImage(icons[i], x, y + rh / 2, Graphics.LEFT | Graphics.VCENTER);
                x += icons[i].getWidth() + 4;
            }
            label.drawString(g, labels[i] != null ? labels[i] : "", x, y + (rh - lineHeight) / 2, Graphics.TOP | Graphics.LEFT);
            y += rh + GAP;
            if (i == selected) {
                for (int j = 0; j < lines.length; j++) {
                    label.drawString(g, lines[j], Dialog.MARGIN + 2, y, Graphics.TOP | Graphics.LEFT);
                    y += lineHeight;
                }
            }
        }
    }

    private static int rowHeight(int i, int lineHeight) {
        // The taller of the label and the icon, plus 6 px. For example, a 12 px font and a 20 px
        // icon give 26.
        int iconHeight = icons != null && icons[i] != null ? icons[i].getHeight() : 0;
        return Math.max(lineHeight, iconHeight) + 6;
    }

    private static String textOf(int i) {
        // A missing array or entry reads as "". A press then matches no link and does nothing
        // unless it is the last button.
        return texts != null && texts[i] != null ? texts[i] : "";
    }
}
