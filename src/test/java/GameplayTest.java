import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Playing stages (GameState) and the progress through 10 worlds of 10 stages, by keys as a player would
public class GameplayTest {
    // A first start at the stage list of the furthest unlocked world (the map selects it); progress[w] = the
    // highest playable stage of world w, set before the map is built
    private static Phone atStageList(int... progress) throws Exception {
        // The saved store is cleared so every start in a test begins without progress, ratings or
        // options.
        Phone.wipe();
        Phone phone = Phone.start().toMainMenu();
        phone.set("GameState.instance.creditsShown", true); // no story pages
        for (int w = 0; w < progress.length; w++) {
            ((int[]) phone.get("GameState.instance.levelProgress"))[w] = progress[w];
        }
        return openList(phone);
    }

    // Main menu -> Play -> the map -> 5 on the world it selects -> its stage list
    private static Phone openList(Phone phone) throws Exception {
        phone.choose(1);
        phone.waitFor(15);
        phone.press('5');
        int world = ((Integer) phone.get("GameState.instance.currentLevel")).intValue();
        phone.waitFor(world == 0 ? 16 : 26 - world);
        return phone;
    }

    // Chooses a stage in the list and waits until it plays
    private static void enter(Phone phone, int stage) throws Exception {
        phone.choose(stage);
        phone.waitFor(47);
        waitToPlay(phone);
    }

    // Play (phase 2) with no warp under way: the light's glide (phase 3) and a warp ignore keys
    private static void waitToPlay(Phone phone) throws Exception {
        for (int i = 0; phase(phone) != 2 || (Boolean) phone.get("GameState.instance.warping"); i++) {
            // Fails after 300 frames rather than looping forever when play never resumes.
            assertTrue("no play, phase " + phase(phone), i < 300);
            phone.frames(1);
        }
    }

    // Moves by keys ("66688": right, right, right, down, down)
    private static void walk(Phone phone, String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            // A key pressed during the glide or a warp would be ignored, so each key waits for
            // play first.
            waitToPlay(phone);
            phone.press(keys.charAt(i));
        }
        waitToPlay(phone);
    }

    // Walks the path to the exit, enters it with 5 and returns the stage-complete dialog's lines
    private static String[] solve(Phone phone, String path) throws Exception {
        walk(phone, path);
        phone.press('5');
        // Entering the open exit must reach the stage-complete dialog at once, with no frame
        // stepped.
        assertEquals(20, phase(phone));
        phone.draw();
        String[][] wrapped = (String[][]) phone.get("GameState.instance.dialog.itemLines");
        String[] lines = new String[wrapped.length];
        for (int i = 0; i < lines.length; i++) {
            // Each item's wrapped rows are joined with spaces back into one line, so the asserts
            // hold however the dialog wraps.
            lines[i] = String.join(" ", wrapped[i]);
        }
        return lines;
    }

    private static int phase(Phone phone) throws Exception {
        return ((Integer) phone.get("GameState.instance.phase")).intValue();
    }

    private static int get(Phone phone, String field) throws Exception {
        return ((Integer) phone.get("GameState.instance." + field)).intValue();
    }

    private static int[] progress(Phone phone) throws Exception {
        return (int[]) phone.get("GameState.instance.levelProgress");
    }

    private static int[] ratings(Phone phone) throws Exception {
        return (int[]) phone.get("GameState.instance.stageRatings");
    }

    @Test
    public void aStageIsSolvedByKeysAndItsRatingStandsInTheStageList() throws Exception {
        Phone phone = atStageList();
        enter(phone, 0);
        String[] lines = solve(phone, "66688");
        assertEquals("Stage 1-1 complete!", lines[0]);
        assertEquals("Rating: 6/6", lines[1]);
        assertEquals("Moves: 5 (par 5)", lines[2]);
        phone.press(Phone.SOFT_LEFT); // Menu
        phone.waitFor(16);
        assertEquals(6, ratings(phone)[0]);
        assertEquals("6/6", ((String[]) phone.get("Menu.stageNames"))[0]);
        assertEquals("the stage just played is selected", 0, phone.get("midlet.activeNode.selectedItem"));
        assertEquals("stage 2 unlocked", 1, progress(phone)[0]);
        phone.draw();
        phone.close();
    }

    @Test
    public void nextPlaysTheNextStage() throws Exception {
        Phone phone = atStageList();
        enter(phone, 0);
        solve(phone, "66688");
        phone.press(Phone.SOFT_RIGHT); // Next
        waitToPlay(phone);
        assertEquals(1, get(phone, "currentStage"));
        // Stage 2's path of 3 moves matches its par of 3, which stage 1's map would not give.
        assertEquals("stage 2's own map", "Moves: 3 (par 3)", solve(phone, "426")[2]);
        phone.close();
    }

    @Test
    public void theTenthStageUnlocksTheNextWorldOnTheMap() throws Exception {
        Phone phone = atStageList(9);
        phone.press(Phone.SOFT_RIGHT); // Back to the map
        phone.waitFor(15);
        phone.draw();
        // World 2 is still locked before stage 1-10 is solved.
        assertTrue(((boolean[]) phone.get("Menu.wasLocked"))[1]);
        phone.press('5');
        phone.waitFor(16);
        enter(phone, 9);
        solve(phone, "66882224");
        // Solving stage 1-10 opens world 2 at its first stage.
        assertEquals(0, progress(phone)[1]);
        phone.press(Phone.SOFT_RIGHT); // Next: stage 2-1
        waitToPlay(phone);
        solve(phone, "6488642224");
        phone.press(Phone.SOFT_LEFT); // Menu: world 2's list
        phone.waitFor(25);
        // Backing out of a world's list leads to the map, not to the list of the world where play
        // began.
        phone.press(Phone.SOFT_RIGHT); // Back: the map, not world 1's list
        phone.waitFor(15);
        phone.draw();
        assertFalse(((boolean[]) phone.get("Menu.wasLocked"))[1]);
        assertEquals(1, phone.get("midlet.activeNode.selectedItem"));
        assertEquals("the map shows the world it selects", ((int[]) phone.get("Menu.levelX"))[1], phone.get("Menu.currentX"));
        phone.close();
    }

    @Test
    public void progressIsKeptAfterTheMidletIsClosed() throws Exception {
        Phone phone = atStageList();
        enter(phone, 0);
        solve(phone, "66688");
        phone.close();

        // No wipe here, so the progress and rating come back from what was saved when the midlet
        // closed.
        phone = openList(Phone.start().toMainMenu());
        assertEquals(1, progress(phone)[0]);
        assertEquals("6/6", ((String[]) phone.get("Menu.stageNames"))[0]);
        enter(phone, 1);
        assertEquals(1, get(phone, "currentStage"));
        phone.close();
    }

    @Test
    public void aStagePausesResumesRestartsAndQuits() throws Exception {
        Phone phone = atStageList();
        enter(phone, 0);
        walk(phone, "6");
        phone.press(Phone.SOFT_RIGHT); // Pause
        phone.waitFor(10);
        assertEquals(10, phase(phone));
        phone.choose(0); // Resume
        phone.waitFor(47);
        assertEquals(2, phase(phone));
        walk(phone, "6");
        assertEquals("play goes on where it was", 2, get(phone, "moves"));

        // After a pause by the host, play resumes into the pause menu, not into the stage.
        phone.pause(); // the host, as on a call that lasts a while
        phone.frames(1);
        phone.resume();
        phone.waitFor(10);
        phone.moveTo(2);
        phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT); // Sound: Off
        phone.moveTo(4);
        phone.doubleTap(Phone.FIRE); // Restart, 5 pressed twice within a frame
        phone.waitFor(47);
        waitToPlay(phone);
        assertEquals(0, get(phone, "moves"));
        assertEquals(0, get(phone, "px"));

        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor(10); // not restarted again by the second 5
        phone.choose(5); // Quit
        phone.waitFor(11);
        phone.choose(0); // Yes
        phone.waitFor(15);
        phone.close();
        phone = Phone.start();
        // Three LEFT presses on the sound item reach Off, mode 0, and it must survive a restart of
        // the midlet.
        assertEquals("the sound set in the pause menu is kept", 0, phone.call("Display2", "getSoundMode"));
        phone.close();
    }

    @Test
    public void theCheatUnlocksEveryWorldOnlyWithItsOption() throws Exception {
        Phone.wipe();
        Phone phone = Phone.start().toMainMenu();
        phone.press('8', '6', '8', '3', '6', '0');
        // Without the option, world 2 stays locked (-1) after the key sequence.
        assertEquals("no cheat without option 16", -1, progress(phone)[1]);
        phone.close();

        // The same key sequence now unlocks stage 10 in every world and shows a timed overlay.
        phone = Phone.start("16: 1").toMainMenu();
        phone.press('8', '6', '8', '3', '6', '0');
        assertArrayEquals(new int[]{9, 9, 9, 9, 9, 9, 9, 9, 9, 9}, progress(phone));
        assertTrue((Integer) phone.get("midlet.board.overlayTimer") > 0);
        assertEquals("All worlds unlocked!", ((String[][]) phone.get("midlet.board.overlayMenu.itemLines"))[0][0]);
        phone.draw();
        phone.close();
    }

    @Test
    public void movesAreBlockedByGapsTheEdgeAndCrackedFloorLeftBehind() throws Exception {
        Phone phone = atStageList(9, 9, 9, 0);
        enter(phone, 0); // stage 4-1: the player at (1, 4) on the row above the last, a gap left of it
        // the gap; right and back; down onto cracked floor (1, 5); off the bottom edge; left to (0, 5), where
        // (1, 5) gives way behind; off the left edge; back onto (1, 5), now a gap
        walk(phone, "46488446");
        assertEquals(0, get(phone, "px"));
        assertEquals(5, get(phone, "py"));
        // Of the 8 keys, only the 4 that moved the player count.
        assertEquals("only steps count", 4, get(phone, "moves"));
        // The grid is 6 tiles wide, so (1, 5) is index 5 * 6 + 1 = 31. A 0 there means it has
        // become a gap.
        assertEquals(0, ((byte[]) phone.get("GameState.instance.tiles"))[5 * 6 + 1]);
        phone.close();
    }

    @Test
    public void closedTargetsAndTheExitBlockUntilEveryItemIsTaken() throws Exception {
        Phone phone = atStageList(9, 0);
        enter(phone, 0); // stage 2-1: from (3, 1), a target at (1, 1), the exit at (2, 0), 4 items
        walk(phone, "44"); // to (2, 1), then the closed target
        walk(phone, "2"); // the closed exit
        assertEquals(2, get(phone, "px"));
        assertEquals(1, get(phone, "py"));
        assertEquals("Collect all items first!", phone.call("Display2", "getString", get(phone, "hint")));
        assertTrue(get(phone, "hintTime") > 0);
        walk(phone, "6648864222"); // the items; the last one at (3, 0)
        assertEquals(0, get(phone, "remaining"));
        walk(phone, "4"); // the open exit
        assertEquals(0, get(phone, "py"));
        walk(phone, "84"); // the open target
        assertEquals(1, get(phone, "px"));
        assertEquals(1, get(phone, "py"));
        phone.close();
    }

    @Test
    public void aWarpPairCarriesThePlayerOnce() throws Exception {
        Phone phone = atStageList(9, 9, 0);
        enter(phone, 0); // stage 3-1: from (5, 0), warp 1 at (3, 0) and (0, 6)
        walk(phone, "44");
        assertEquals(0, get(phone, "px"));
        assertEquals(6, get(phone, "py"));
        walk(phone, "28"); // off the warp and back on it: used up
        assertEquals(0, get(phone, "px"));
        assertEquals(6, get(phone, "py"));
        phone.close();
    }

    @Test
    public void theRatingFallsPerStartedStepOverParAndTheBestIsKept() throws Exception {
        Phone phone = atStageList(9, 5);
        // Each started step of 3 over par costs one point from 6. Two over par costs one step,
        // giving 5.
        enter(phone, 0); // stage 2-1: par 10, a step of 1 + 10 / 5 = 3 moves
        assertEquals("Rating: 5/6", solve(phone, "46" + "6488642224")[1]); // 2 over
        assertEquals(5, ratings(phone)[10]);
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor(25);
        enter(phone, 0);
        assertEquals("Rating: 6/6", solve(phone, "6488642224")[1]);
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor(25);
        enter(phone, 0);
        // Eighteen over par is 6 steps, which would give 0, but the rating does not fall below 1.
        assertEquals("Rating: 1/6", solve(phone, "464646464646464646" + "6488642224")[1]); // 18 over: at least 1
        // The worse replay leaves the best rating of 6 in place.
        assertEquals(6, ratings(phone)[10]);
        assertEquals("a replay keeps the progress", 5, progress(phone)[1]);
        phone.close();
    }

    @Test
    public void replayingTheTenthStageKeepsTheNextWorldsProgress() throws Exception {
        Phone phone = atStageList(9, 3); // world 2's list
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor(15);
        // From world 2 on the map, '4' moves the selection back to world 1.
        slide(phone, '4');
        phone.press('5');
        phone.waitFor(16);
        enter(phone, 9);
        solve(phone, "66882224");
        // Replaying stage 1-10 does not reset world 2's progress to its first stage.
        assertEquals(3, progress(phone)[1]);
        phone.close();
    }

    // Moves the map's selection to the next world and waits until the slide has ended
    private static void slide(Phone phone, char key) throws Exception {
        phone.press(key);
        // A transitionMode of 0 means the slide between worlds has ended and keys act on the map
        // again.
        while ((Integer) phone.get("Menu.transitionMode") != 0) {
            phone.frames(1);
        }
    }
}
