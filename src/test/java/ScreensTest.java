/*
 * Opens each optional main-menu screen through the Phone harness, waits for that screen's state,
 * draws it once and leaves it, then checks the game is back at state 0. Each test passes a setting
 * string to Phone.start before choosing the item it checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

// The main menu's optional screens: each opens from its item, draws and goes back to the main menu
public class ScreensTest {
    @Test
    public void highScoreShowsTheScoreAndClosesOnFireOrOk() throws Exception {
        Phone.wipe(); // English
        Phone phone = Phone.start("6: 1").toMainMenu();
        phone.choose(6);
        phone.waitFor(42);
        // After the wipe no score is stored, so the text shows 0. Here '5' closes the dialog, and
        // on the second visit SOFT_LEFT does.
        assertEquals("High score: 0", phone.get("Dialog.text"));
        phone.draw();
        phone.press('5');
        phone.waitFor(0);
        phone.choose(6);
        phone.waitFor(42);
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor(0);
        phone.close();
    }

    @Test
    public void moreGamesOpensALinkThroughThePhoneAndItsLastButtonGoesBack() throws Exception {
        // MicroEmulator answers platformRequest with false and reports the link on a thread of its own
        final Vector<String> shown = new Vector<String>();
        // The listener collects every MicroEmulator message, and because Vector's methods are
        // synchronized the test can safely read what the other thread adds.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                shown.add(text);
            }
        });
        Phone phone = Phone.start("5: 1").toMainMenu();
        phone.choose(5);
        phone.waitFor(43);
        // DOWN, DOWN, UP leaves the second button selected, and pressing '5' on it requests the
        // link.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.UP);
        phone.draw();
        phone.press('5');
        phone.waitFor(0);
        String url = "MIDlet requests that the device handle the following URL: http://www.example.com/puzzle-isles";
        // Up to 50 frames give the reporting thread time to post the message.
        for (int i = 0; i < 50 && !shown.contains(url); i++) {
            phone.frames(1);
        }
        assertTrue(shown.toString(), shown.contains(url));
        // The platformRequest answer of false must not end the midlet.
        assertFalse("the game goes on", (Boolean) phone.get("midlet.destroyed"));
        phone.choose(5);
        phone.waitFor(43);
        // Three DOWN presses reach the last button, and '5' on it returns to state 0.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, '5');
        phone.waitFor(0);
        phone.close();
    }

    @Test
    public void theExtrasItemOpensTheExtrasScreenAndReturns() throws Exception {
        // Item 0 opens the extras screen in state 44.
        Phone phone = Phone.start("10: 1").toMainMenu();
        phone.choose(0);
        phone.waitFor(44);
        phone.draw();
        phone.press('5');
        phone.waitFor(0);
        phone.close();
    }
}
