/*
 * Drives the game through the Phone harness to check what a player sees of the platform layer: the
 * first-start questions and their stored answers, the sound setting and its music, quitting, host
 * pause and resume, and key mapping. Tests that depend on stored choices begin with Phone.wipe()
 * so nothing left from earlier runs leaks in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The jobs of the platform layer (Display2) as a player meets them
public class PlatformTest {
    @Test
    public void aRestartSkipsTheFirstQuestionsAndKeepsTheChoices() throws Exception {
        Phone.wipe();
        Phone phone = Phone.start();
        phone.waitFor(8);
        // On the first start, state 8 takes DOWN then FIRE, and state 7 shows its question as the
        // first title line before FIRE answers it, so both answers are stored before close.
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitFor(7);
        assertEquals("Ton einschalten?", ((String[]) phone.get("midlet.activeNode.titleLines"))[0]);
        phone.press(Phone.FIRE);
        phone.toMainMenu().close();

        phone = Phone.start();
        // The second start must reach state 0 without passing through states 8 or 7, and i caps
        // the wait at 600 frames so a hang fails the assertion instead of looping forever.
        for (int i = 0, state; (state = phone.state()) != 0; i++, phone.frames(1)) {
            assertTrue("asked again: " + state, state != 8 && state != 7 && i < 600);
        }
        // The stored choices survive the restart: string 12 comes back in German and the sound
        // mode is still 3.
        assertEquals("Spielen", phone.call("Display2", "getString", 12));
        assertEquals(3, phone.call("Display2", "getSoundMode"));
        phone.choose(3);
        phone.waitFor(29);
        assertEquals(65562, phone.get("Display2.musicId"));
        phone.close();
    }

    @Test
    public void theSoundItemTurnsTheMusicOffAndOn() throws Exception {
        Phone.wipe();
        Phone phone = Phone.start().toMainMenu();
        assertEquals(65562, phone.get("Display2.musicId"));
        phone.choose(2);
        phone.waitFor(4);
        phone.moveTo(1);
        // In the sound screen (state 4), row 1 is selected, three LEFT presses leave the mode at 0
        // and SOFT_RIGHT confirms.
        phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.SOFT_RIGHT);
        phone.waitFor(0);
        assertEquals(0, phone.call("Display2", "getSoundMode"));
        // With the sound off no music plays, so the id reads -1; the single RIGHT press below
        // gives mode 1 and the same music id as before.
        assertEquals(-1, phone.get("Display2.musicId"));
        phone.choose(2);
        phone.waitFor(4);
        phone.press(Phone.RIGHT, Phone.SOFT_RIGHT);
        phone.waitFor(0);
        assertEquals(1, phone.call("Display2", "getSoundMode"));
        assertEquals(65562, phone.get("Display2.musicId"));
        phone.close();
    }

    @Test
    public void quitEndsTheMidlet() throws Exception {
        Phone phone = Phone.start().toMainMenu();
        // Item 9 opens state 6, and SOFT_LEFT there ends the midlet; close() is not called because
        // the MicroEmulator context is already gone.
        phone.choose(9);
        phone.waitFor(6);
        phone.press(Phone.SOFT_LEFT);
        assertTrue(((Boolean) phone.get("midlet.destroyed")).booleanValue());
        assertNull(org.microemu.MIDletBridge.getMIDletContext(phone.midlet));
    }

    @Test
    public void theHostsPauseStopsTheLoopAndResumeRestartsIt() throws Exception {
        Phone phone = Phone.start().toMainMenu();
        phone.pause();
        phone.frames(3);
        Object frame = phone.get("midlet.lastTimestamp");
        phone.frames(5);
        assertEquals(frame, phone.get("midlet.lastTimestamp"));
        phone.resume(); // sets lastTimestamp itself: only frames that run change it after that
        // Five frames pass before sampling, so the value compared is not the one resume() set.
        phone.frames(5);
        frame = phone.get("midlet.lastTimestamp");
        phone.frames(5);
        assertFalse(frame.equals(phone.get("midlet.lastTimestamp")));
        phone.close();
    }

    @Test
    public void keysMapToTheKeypadActions() throws Exception {
        Phone phone = Phone.start();
        // Each pair is a key code and the action getKeyAction must return: the arrows and FIRE
        // give the character codes of 2, 4, 5, 6 and 8, while '1' and a plain 5 come back
        // unchanged.
        int[][] keys = {{'2', 50}, {Phone.UP, 50}, {Phone.LEFT, 52}, {'5', 53}, {Phone.FIRE, 53}, {Phone.RIGHT, 54},
                {Phone.DOWN, 56}, {'8', 56}, {'1', '1'}, {5, 5}};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i][1], phone.call("Display2", "getKeyAction", keys[i][0]));
        }
        phone.close();
    }
}
