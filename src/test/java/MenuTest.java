import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The menu tree and its screens, walked by keys from the start as a new player walks them
public class MenuTest {
    @Test
    public void aFirstStartGoesFromTheQuestionsThroughSplashAndIntroToTheMainMenu() throws Exception {
        Phone.wipe();
        Phone phone = Phone.start();
        String seen = "";
        // The loop ends once state 0 has been recorded. A state of -1 (loading or changing) is
        // never recorded, so last only ever holds shown states. The cap of 500 frames fails the
        // test with the states seen so far.
        for (int i = 0, last = -1, state; last != 0; i++) {
            assertTrue("no main menu: " + seen, i < 500);
            // Each state is recorded and painted once, when it first appears, so the string lists
            // the screens in order without repeats, and every screen's paint code runs at least
            // once.
            if ((state = phone.state()) != -1 && state != last) {
                seen += state + " ";
                phone.draw();
                last = state;
            }
            // The first-start questions (8, 7), the splash (39) and the intro (40) wait for Fire.
            // Every other state, and -1, only needs frames.
            if (state == 8 || state == 7 || state == 39 || state == 40) {
                phone.press(Phone.FIRE);
            } else {
                phone.frames(1);
            }
        }
        assertEquals("8 7 39 40 0 ", seen);
        // The main menu shows only a left soft key.
        assertEquals("Select|", keys(phone));
        phone.close();
    }

    @Test
    public void playTellsTheStoryOnceThenOpensTheMapItsWorldsStagesAndGame() throws Exception {
        Phone.wipe();
        Phone phone = Phone.start().toMainMenu();
        phone.choose(1);
        // The first Play opens the story (31) rather than the map.
        open(phone, 31);
        assertEquals("OK|Back", keys(phone));
        open(phone, 0, Phone.SOFT_RIGHT);
        // the story is told once: Play now opens the map
        phone.choose(1);
        open(phone, 15);
        assertEquals("Select|Back", keys(phone));
        // world 2 is locked: its pop-up closes back to the map
        phone.press(Phone.RIGHT);
        // The map is pressed again only after its slide has ended.
        slide(phone);
        open(phone, 28, Phone.FIRE);
        assertEquals("|Close", keys(phone));
        open(phone, 15, Phone.SOFT_RIGHT);
        phone.press(Phone.LEFT);
        slide(phone);
        open(phone, 16, Phone.FIRE);
        assertEquals("Select|Back", keys(phone));
        // stage 2 is locked, stage 1 plays
        open(phone, 26, Phone.DOWN, Phone.FIRE);
        open(phone, 16, Phone.FIRE);
        open(phone, 47, Phone.UP, Phone.FIRE);
        // the pause menu's sound item sets the sound mode (event 62)
        open(phone, 10, Phone.SOFT_RIGHT);
        assertEquals("Select|Back", keys(phone));
        // After the first start the mode is 3 (Fire on the sound question), so one Left gives 2.
        phone.moveTo(2);
        phone.press(Phone.LEFT);
        assertEquals(2, phone.call("Display2", "getSoundMode"));
        // Item 5 asks before leaving (11). Soft right cancels back to the pause menu, and Fire
        // confirms and leaves to the map.
        phone.choose(5);
        open(phone, 11);
        assertEquals("Back to the menus?", title(phone));
        open(phone, 10, Phone.SOFT_RIGHT);
        phone.choose(5);
        open(phone, 11);
        open(phone, 15, Phone.FIRE);
        open(phone, 0, Phone.SOFT_RIGHT);
        phone.close();
    }

    @Test
    public void theStoryLeadsToTheMapWhoseWorldsOpenTheirStageLists() throws Exception {
        Phone.wipe();
        // Option 16 is set in every test that types the cheat.
        Phone phone = Phone.start("16: 1").toMainMenu();
        phone.press('8', '6', '8', '3', '6', '0'); // the cheat unlocks every world
        phone.choose(1);
        open(phone, 31);
        // Soft right on the second story page goes back to the first.
        open(phone, 32, Phone.FIRE);
        open(phone, 31, Phone.SOFT_RIGHT);
        open(phone, 32, Phone.FIRE);
        open(phone, 33, Phone.FIRE);
        open(phone, 15, Phone.FIRE);
        // after the story the map shows the first world; right moves to the next
        for (int world = 0; world < 10; world++) {
            // World 0 opens stage list 16, and world w from 1 on opens 26 - w: world 1 opens 25
            // and world 9 opens 17.
            open(phone, world == 0 ? 16 : 26 - world, Phone.FIRE);
            assertEquals(world, phone.get("GameState.instance.currentLevel"));
            open(phone, 15, Phone.SOFT_RIGHT);
            phone.press(Phone.RIGHT);
            slide(phone);
        }
        phone.close();
    }

    @Test
    public void theLastStageLeadsThroughTheEndingAndItsSlidesToTheMainMenu() throws Exception {
        Phone.wipe();
        Phone phone = Phone.start().toMainMenu();
        ((int[]) phone.get("GameState.instance.levelProgress"))[9] = 9; // the last world played up to its last stage
        phone.choose(1);
        open(phone, 31);
        open(phone, 0, Phone.SOFT_RIGHT);
        // the story seen, the map comes up at the furthest world
        phone.choose(1);
        open(phone, 15);
        open(phone, 17, Phone.FIRE);
        phone.choose(9);
        open(phone, 47);
        // the known solution of the last stage, 5 on the exit, then 5 (Next) in the stage-complete dialog;
        // each key waits for the play (phase 2, no warp under way) or the dialog (phase 20)
        for (char key : ("68888844222266288488886222" + "55").toCharArray()) {
            // The wait is at most 100 frames per key. phase % 18 == 2 accepts both 2 and 20 (20 %
            // 18 = 2).
            for (int i = 0; i < 100 && (Boolean.TRUE.equals(phone.get("GameState.instance.warping"))
                    || ((Integer) phone.get("GameState.instance.phase")).intValue() % 18 != 2); i++) {
                phone.frames(1);
            }
            phone.press(key);
        }
        open(phone, 30);
        assertEquals("The End", title(phone));
        assertEquals("OK|", keys(phone));
        open(phone, 35, Phone.FIRE);
        assertEquals("OK|Back", keys(phone));
        open(phone, 36, Phone.FIRE);
        // Soft right on the second ending slide goes back to the first.
        open(phone, 35, Phone.SOFT_RIGHT);
        open(phone, 36, Phone.FIRE);
        open(phone, 37, Phone.FIRE);
        open(phone, 49, Phone.FIRE);
        open(phone, 0, Phone.FIRE);
        phone.close();
    }

    @Test
    public void helpAndAboutScrollAndTheGalleryFlipsItsPagesInTheChosenLanguage() throws Exception {
        Phone.wipe();
        Phone phone = Phone.start("7: de", "16: 1").toMainMenu();
        phone.choose(7);
        open(phone, 1);
        assertEquals("Hilfe", title(phone));
        assertEquals("|Zurück", keys(phone));
        phone.press(Phone.DOWN);
        // One Down scrolls the help text, and one Up brings it back to the top.
        assertTrue(((Integer) phone.get("midlet.activeNode.scrollOffset")).intValue() > 0);
        phone.press(Phone.UP);
        assertEquals(0, phone.get("midlet.activeNode.scrollOffset"));
        open(phone, 0, Phone.SOFT_RIGHT);
        phone.choose(8);
        open(phone, 3);
        assertEquals("Info", title(phone));
        open(phone, 0, Phone.SOFT_RIGHT);
        phone.choose(3);
        open(phone, 29);
        assertEquals("Galerie", title(phone));
        assertEquals("|Zurück", keys(phone));
        assertEquals("Adler-Totem", phone.get("midlet.activeNode.pageName"));
        // no stage played: every page is locked and shows the locked item (pageBase 30)
        assertEquals(30, phone.get("Menu.pageBase"));
        phone.press(Phone.RIGHT);
        assertEquals("Bären-Totem", phone.get("midlet.activeNode.pageName"));
        // From page 1, two Lefts wrap past page 0 to page 29, labelled 30/30 (index + 1 of 30
        // pages).
        phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals(29, phone.get("Menu.pageIndex"));
        assertEquals("30/30", phone.get("midlet.activeNode.pageLabel"));
        phone.draw();
        open(phone, 0, Phone.SOFT_RIGHT);
        // the cheat unlocks every page: the gallery shows the pages' own items
        phone.press('8', '6', '8', '3', '6', '0');
        phone.choose(3);
        open(phone, 29);
        assertEquals(0, phone.get("Menu.pageBase"));
        phone.close();
    }

    @Test
    public void optionsSwitchTheLanguageAndResetTheProgressAfterAsking() throws Exception {
        Phone.wipe();
        Phone phone = Phone.start("16: 1").toMainMenu();
        phone.press('8', '6', '8', '3', '6', '0'); // progress to reset
        phone.choose(2);
        open(phone, 4);
        assertEquals("Select|Back", keys(phone));
        phone.choose(4);
        open(phone, 9);
        assertEquals("Select|Back", keys(phone));
        // Down then Fire picks the second language (German) and returns to the options.
        open(phone, 4, Phone.DOWN, Phone.FIRE);
        assertEquals("Optionen", title(phone));
        assertEquals("Auswahl|Zurück", keys(phone));
        // the menu art was reloaded in the new language: the gallery's page names
        assertEquals("Adler-Totem", ((String[]) phone.get("Menu.pageNames"))[0]);
        phone.choose(3);
        open(phone, 12);
        assertEquals("Alles löschen?", title(phone));
        // Soft right on the question keeps the progress the cheat set (world 9 at 9).
        open(phone, 4, Phone.SOFT_RIGHT);
        assertEquals(9, ((int[]) phone.get("GameState.instance.levelProgress"))[9]);
        phone.choose(3);
        open(phone, 12);
        // Fire confirms and shows the message screen (48), and the progress becomes -1.
        open(phone, 48, Phone.FIRE);
        assertEquals("Fortschritt gelöscht.", phone.get("midlet.board.message"));
        assertEquals(-1, ((int[]) phone.get("GameState.instance.levelProgress"))[9]);
        open(phone, 4, Phone.FIRE);
        open(phone, 0, Phone.SOFT_RIGHT);
        assertEquals("Spielen", ((String[][]) phone.get("midlet.activeNode.itemLines"))[1][0]);
        phone.close();
    }

    // Waits until the world map's slide (1 s) to the selected world has ended
    private static void slide(Phone phone) throws Exception {
        // Transition mode 0 means no slide is under way. The wait is capped at 100 frames and does
        // not fail when the cap is reached.
        for (int i = 0; i < 100 && ((Integer) phone.get("Menu.transitionMode")).intValue() != 0; i++) {
            phone.frames(1);
        }
    }

    // Presses the keys, waits for the state and paints it: every screen draws
    private static void open(Phone phone, int state, int... keys) throws Exception {
        phone.press(keys);
        phone.waitFor(state);
        phone.draw();
    }

    private static String title(Phone phone) throws Exception {
        return ((String[]) phone.get("midlet.activeNode.titleLines"))[0];
    }

    // The soft keys shown, "left|right", by the labels the table 1179733 gives them in the current language
    private static String keys(Phone phone) throws Exception {
        // A soft key shown as -1 has no label. The labels hold 1-based string numbers, hence the -
        // 1.
        int[] shown = (int[]) phone.get("Display2.shown"), labels = (int[]) phone.get("Display2.softLabels");
        String[] strings = (String[]) phone.get("Display2.strings");
        return (shown[0] == -1 ? "" : strings[labels[shown[0]] - 1]) + "|"
                + (shown[1] == -1 ? "" : strings[labels[shown[1]] - 1]);
    }
}
