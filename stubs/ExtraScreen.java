import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// STAND-IN: an operator's extras portal that the game links to in the extended build (option 10); outside code,
// not rebuilt with the game. This plain screen only says so. Made by Display2.createExtraScreen; it shows main-menu
// item 0 (getTitle), runs states 44 to 46, leaves on 5/fire or a soft key, and never reports a bonus.
public final class ExtraScreen {

    private static final String[] TEXT = {"Extras", "", "Stand-in for the", "operator's extras", "portal.", "", "5: back"};

    private boolean shown;
    private int result;

    public String getTitle() {
        return "Extras";
    }

    // 4 opens the screen (state 46); 2 asks for a bonus, which there never is
    public boolean request(int what) {
        if (what != 2) {
            shown = false;
            result = 0;
        }
        return false;
    }

    // 0 while shown; 4 once left, which both 44/45 (any non-zero) and 46 (== 4) take as leaving
    public int update(int dt) {
        if (result != 0) {
            int left = result;
            result = 0;
            shown = false;
            return left;
        }
        if (!shown) {
            // states 44/45 have no request(): the first update shows the soft key Display2.clearSoftKeys() hid
            shown = true;
            Display2.showSoftKey(5, 0);
        }
        return 0;
    }

    public void keyEvent(int key, int type) {
        if (type == 0 && Display2.getKeyAction(key) == Canvas.KEY_NUM5 || type == 3) {
            result = 4;
        }
    }

    public void paint(Graphics g) {
        int w = Display2.getWidth();
        g.setColor(0xe0e0e0);
        g.fillRect(0, 0, w, Display2.getHeight());
        g.setColor(0);
        int lineHeight = g.getFont().getHeight();
        int y = (Display2.getHeight() - Display2.getSoftKeyHeight() - TEXT.length * lineHeight) / 2;
        for (int i = 0; i < TEXT.length; i++) {
            g.drawString(TEXT[i], w / 2, y + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
