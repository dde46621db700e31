/*
 * Runs the screens that have no menu of their own (splash, intro, message, dialog, button set,
 * extra screen and the game) and supplies the hooks the menu screens call, all picked by numeric
 * screen id. The host calls keyEvent, update and paintScreen or paintMenu for the current screen,
 * and switchScreen on each move; switchScreen records screenId, currentMenu and previousMenu,
 * which the later calls read. Language and sound mode are stored as two ints in the "settings"
 * record by loadSettings and saveSettings. Menu art is loaded in five group-0 steps into Menu's
 * static fields and freed again by unloadResources.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    /**
     * Set by the first select key or any type-3 key event; updateMusic plays nothing until it is
     * true.
     */
    private boolean started = false;
    /**
     * Comes from the saved sound mode, the sound menu events or setSoundOn; together with started
     * it decides whether any track plays.
     */
    private boolean soundOn = false;

    // Background track currently requested
    public static int currentMusic = -1;

    /**
     * Its state field doubles as a pending request that switchScreen applies once and then resets
     * to STATE_NONE.
     */
    public GameState gameState;
    /**
     * Set in load step 4 and cleared by unloadResources; while true, group 0 reports no load
     * steps, so its art is loaded only once.
     */
    private boolean loaded = false;

    // Current menu
    private Menu currentMenu;
    /**
     * Menu of the screen that was left, painted under screens 12, 6, 26 and 28 by paintMenu.
     */
    private Menu previousMenu;
    /**
     * The screen last entered; switchScreen overwrites it only near its end, so its earlier checks
     * still see the screen being left.
     */
    private int screenId;
    /**
     * Selection of the menu that was being left, captured in switchScreen; canProceed(54) compares
     * it with the level progress.
     */
    private int selectedIndex;

    // Extra-version
    public static boolean extendedMode = false;
    /**
     * True when the extra screen has a title; with extendedMode it shows item 0 of screen 0 and
     * puts that title on it.
     */
    private boolean hasExtraTitle = false;
    private boolean hasHighScore = false;
    private boolean hasMoreGames = false;
    public static boolean hasBonus = false;
    /**
     * Set by requestReplay; the next update consumes it before any screen logic runs and returns
     * 65.
     */
    private boolean replayRequested = false;
    /**
     * Set when the host suspends during screen 47; the next update on 47 consumes it and returns
     * 11.
     */
    private boolean pauseQueued = false;
    /**
     * Set when the dialog finishes; the next getStateLoadSteps(0) consumes it and reports 5 steps.
     */
    private boolean exitRequested = false;
    /**
     * Set when the button set returns 1; the next switchScreen consumes it and leaves the music as
     * it is.
     */
    private boolean skipNextSwitch = false;

    /**
     * The six masked key values that must be the last six keys pressed, oldest first.
     */
    private static final int[] keySequence = {8, 6, 8, 3, 6, 0};
    /**
     * Count of keys recorded; modulo six it is the slot in keyHistory that the next key
     * overwrites.
     */
    private int keyIndex = 0;
    /**
     * Ring buffer holding the last six masked keys.
     */
    private int[] keyHistory = new int[keySequence.length];

    /**
     * Built in load step 0 and dropped by unloadResources; shown on screen 0 only while
     * overlayTimer is positive.
     */
    private Menu overlayMenu;
    /**
     * Remaining display time of the overlay, in the units of update's dt; set to 6000 when the key
     * sequence matches.
     */
    private int overlayTimer;

    // Timing
    private int timeLeft;
    /**
     * Countdown for screen 40 that only runs once the intro sprite has finished; keyEvent sets it
     * to -1 to leave at once.
     */
    private int introTimer;

    /**
     * Loaded by enterState for screens 39 and 49; paintScreen draws screen 39 only while it is
     * non-null.
     */
    private Image splashImage;

    /**
     * Small monospace label attached to menus 7 and 8 when they are set up.
     */
    private Label textLabel;
    /**
     * -1 means no language chosen yet, which canProceed(50) tests; a saved settings record
     * overrides any default.
     */
    private int language = -1;

    // Reference to main
    private DCTotem totemHost;

    // Extra screen
    private ExtraScreen extraScreen;

    // The intro's pictures
    public Sprite introSprite;
    /**
     * Drawn under introSprite; its height decides the black bars on screen 40.
     */
    public Sprite introBackground;

    /**
     * Captured when menu 8 is set up; keyEvent on screen 8 and onEvent 54 read its selection, and
     * onEvent 54 drops it.
     */
    private Menu firstLanguageMenu;
    /**
     * Captured when menu 9 is set up; onEvent 36 reads its selection and drops it.
     */
    private Menu languageMenu;
    private boolean showOverlay;

    /**
     * Static, so the button icons are loaded on the first initButtons call and reused afterwards.
     */
    private static Image[] icons;

    /**
     * Counts update calls on screen 40; keyEvent accepts the skip keys there only after more than
     * two frames.
     */
    private static int introFrames = 0;
    /**
     * Top edge of DCTotem.backdrop on the intro screen, computed when screen 40 is entered.
     */
    public int backdropY;
    /**
     * Text of screen 48, loaded by enterState and cleared by leaveState.
     */
    private String message;

    public GameScreen(DCTotem main) {
        totemHost = main;
        gameState = new GameState();
        // Each flag is set when the matching option exists (non-null); isActionAllowed uses them
        // to hide menu items.
        hasHighScore = Display2.getOption(6) != null;
        hasMoreGames = Display2.getOption(5) != null;
        extendedMode = Display2.getOption(10) != null;
        if (extendedMode) {
            // The extra screen exists only in extended mode.
            extraScreen = Display2.createExtraScreen();
            hasExtraTitle = extraScreen.getTitle() != null;
        }

        try {
            // If construction throws IOException the catch leaves textLabel null.
            textLabel = new Label(null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, 0xffffffff);
        } catch (IOException e) {
        }
        // The game state is initialised before loadSettings, which may switch the language and
        // sound mode through the host.
        gameState.init();
        currentMusic = -1;
        loadSettings();
    }

    // The stage lists of the 10 worlds
    private static boolean isStageList(int id) {
        // True for exactly the ten ids 16 to 25; switchScreen uses it to refresh the rating texts
        // of a stage list being entered.
        switch (id) {
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                return true;
            default:
                return false;
        }
    }

    // The branches of the worlds chosen on the map
    private static boolean isWorldBranch(int id) {
        // True for the ten ids 55 to 64; switchScreen tests it on screenId, the screen being left.
        switch (id) {
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
                return true;
            default:
                return false;
        }
    }

    // World index of a world branch (55-64 -> 0-9)
    private static int worldIndex(int id) {
        // Gives id − 55, for example 58 → 3; any other id yields 0, and switchScreen calls it only
        // after isWorldBranch holds.
        switch (id) {
            case 55:
                return 0;
            case 56:
                return 1;
            case 57:
                return 2;
            case 58:
                return 3;
            case 59:
                return 4;
            case 60:
                return 5;
            case 61:
                return 6;
            case 62:
                return 7;
            case 63:
                return 8;
            case 64:
                return 9;
            default:
                return 0;
        }
    }

    // Build a small centered overlay menu
    private void buildOverlay() {
        // Width and height are three quarters of the screen; the height also loses the soft key
        // bar. Example: 240×320 with a 20-pixel bar gives w = 240 − 60 = 180, h = 320 − 80 − 20 =
        // 220, x = 30, y = 50, centred on the full screen.
        int w = Display2.getWidth() - (Display2.getWidth() >> 2);
        int h = Display2.getHeight() - (Display2.getHeight() >> 2) - Display2.getSoftKeyHeight();
        int x = (Display2.getWidth() - w) >> 1;
        int y = (Display2.getHeight() - h) >> 1;
        overlayMenu = new Menu();
        overlayMenu.init(1, 1, 3);
        overlayMenu.setItem(0, 1, Display2.getString(49), (Image[]) null, -1);
        overlayMenu.setKeyCode(1, 0);
        overlayMenu.setStyle(0, 4);
        overlayMenu.setBounds(x, y, w, h);
    }

    // Load the stored settings record
    private void loadSettings() {
        // With option 7 the default choice becomes the language, unless a saved record replaces it
        // below.
        if (Display2.getOption(7) != null) {
            language = Display2.getDefaultChoice();
        }

        // Record layout is language then sound mode, each an int, in the order saveSettings writes
        // them; with no record (first start) language stays as set above and soundOn stays false.
        byte[] data = Display2.loadRecord("settings");
        if (data != null) {
            try {
                ByteArrayInputStream baIn = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(baIn);
                language = in.readInt();
                // The language is applied before the mode is read, so a record that fails after
                // the first int still switches the language.
                totemHost.switchLanguage(language);
                int mode = in.readInt();
                // the sound question is skipped once settings exist: the saved mode decides the music
                soundOn = mode != 0;
                // The saved mode is both stored and applied, so music starts in that mode without
                // asking again.
                Display2.setSoundMode(mode);
                Display2.applySoundMode(mode);
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Writes the language and current sound mode into the "settings" record. In extended mode a
     * call with apply false returns without saving, and a call with true is wrapped in
     * setSaving(true) and setSaving(false); outside extended mode apply is ignored.
     */
    private void saveSettings(boolean apply) {
        if (extendedMode) {
            if (!apply) return;
            Display2.setSaving(true);
        }
        ByteArrayOutputStream baOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baOut);
        try {
            out.writeInt(language);
            out.writeInt(Display2.getSoundMode());
            // Closing flushes the data stream so toByteArray returns both ints, eight bytes.
            out.close();
            Display2.saveRecord("settings", baOut.toByteArray());
        } catch (IOException e) {
        }
        // Also runs after an IOException, since the catch above swallows it.
        if (extendedMode) {
            Display2.setSaving(false);
        }
    }

    // Turn sound on or off and refresh the track for the current screen
    private void setSoundOn(boolean on) {
        // Turning sound on replaces only mode 0 with 3 and keeps any other non-zero mode; turning
        // it off forces 0. The track is then refreshed for the current screen.
        soundOn = on;
        if (on) {
            if (Display2.getSoundMode() == 0) {
                Display2.applySoundMode(3);
                Display2.setSoundMode(3);
            }
        } else {
            Display2.applySoundMode(0);
            Display2.setSoundMode(0);
        }
        updateMusic(screenId);
    }

    // Start or stop the background track for the given screen
    private void updateMusic(int screen) {
        // -1 means silence. With sound on and the game started, every listed screen maps to track
        // 65562; any other screen is silent.
        int music = -1;

        if (soundOn && started) {
            switch (screen) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 5:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 27:
                case 29:
                case 31:
                case 35:
                case 38:
                case 53:
                case 55:
                case 65:
                case 65536:
                    music = 65562;
                    break;
                case 40:
                    music = 65562;
                    break;
                default:
                    break;
            }
        }

        // Acts only on a change, so moving between two screens with the same track does not
        // restart it. Example: playing on screen 0, a switch to 15 does nothing and a switch to 47
        // stops the music; setting currentMusic to -1 elsewhere forces the next call to start the
        // track.
        if (music != currentMusic) {
            if (music == -1) {
                Display2.stopMusic();
            } else {
                Display2.playMusic(music, -1);
            }
            currentMusic = music;
        }
    }

    // Handle screen suspension
    public final void onSuspend() {
        // A pause is queued only on screen 47 and outside the intro, ending and result states.
        if (gameState.state != GameState.STATE_INTRO && gameState.state != GameState.STATE_ENDING && gameState.state != GameState.STATE_RESULT) {
            if (screenId == 47) {
                pauseQueued = true;
            }
        }
        // Every screen but 11 stops the music and clears currentMusic, so the next updateMusic
        // call starts the track again.
        if (screenId != 11) {
            currentMusic = -1;
            Display2.stopMusic();
        }
    }

    // Handle keyboard input for screens without menus
    public final void keyEvent(int screen, int key, int type) {
        // selectPressed groups as (type 0 and key action 5) or (type 3 and soft key position 0),
        // because && binds tighter than ||.
        int keyCode = Display2.getKeyAction(key);
        boolean selectPressed = type == 0 && keyCode == Canvas.KEY_NUM5 || type == 3 && Display2.getSoftKeyPos(key) == 0;

        // This only sets the flag; music starts at the next screen switch or sound change that
        // calls updateMusic.
        if (!started && (selectPressed || type == 3)) {
            started = true;
        }

        switch (screen) {
            case 0:
                // Keys reach the overlay only while it is on screen.
                if (overlayMenu != null && overlayTimer > 0) {
                    overlayMenu.keyEvent(key, type);
                }
                // Secret key sequence
                if (type == 0 && Display2.getOption(16) != null) {
                    // Only the low four bits of the key are kept. The key goes into slot keyIndex
                    // % 6, then the six slots after it, wrapping round, are compared oldest to
                    // newest with keySequence. Example: on the sixth key keyIndex is 5, the key
                    // lands in slot 5 and the check reads slots 0 to 5, which must hold 8, 6, 8,
                    // 3, 6, 0.
                    int maskedKey = key & 15;
                    int index = keyIndex % keySequence.length;
                    keyHistory[index] = maskedKey;
                    boolean mismatch = false;
                    for (int i = 0; i < keySequence.length && !mismatch; i++) {
                        int histIndex = (keyIndex + i + 1) % keySequence.length;
                        if (keyHistory[histIndex] != keySequence[i]) {
                            mismatch = true;
                        }
                    }
                    if (!mismatch) {
                        // A match unlocks everything and shows the overlay, scrolled back to its
                        // start, for 6000 time units.
                        gameState.unlockAll();
                        overlayMenu.scrollOffset = 0;
                        overlayTimer = 6000;
                    }
                    // Incremented after the check, so the next key overwrites the oldest slot.
                    keyIndex++;
                }
                break;

            case 8:
                if (type == 0 && (keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM8)) {
                    // Up and down on screen 8 apply a choice at once: menu items were made from
                    // the rows of getChoices in order (see initMenu), so the selected item indexes
                    // the row whose column 1 is applied.
                    int slot = firstLanguageMenu.selectedItem;
                    Display2.applyChoice(0, Display2.getChoices()[slot][1]);
                    return;
                }
                break;

            case 39:
                if (selectPressed) {
                    timeLeft = 0;
                    return;
                }
                break;

            case 40:
                // On screen 40 a type-0 key-5 press or a positive soft key at position 0 sets
                // introTimer to -1, so the next update returns -2; other type-0 keys do nothing.
                if (introFrames > 2) {
                    if (type == 0) {
                        if (Display2.getKeyAction(key) == Canvas.KEY_NUM5) {
                            introTimer = -1;
                            return;
                        }
                        break;
                    }
                    if (type == 3 && key > 0 && Display2.getSoftKeyPos(key) == 0) {
                        introTimer = -1;
                        return;
                    }
                }
                break;

            case 41:
                // Screen 41 ignores all keys.
                return;

            case 42:
                // Screens 42 to 47 hand keys to the component that owns them and return.
                Dialog.keyEvent(key, type);
                return;

            case 43:
                ButtonSet.keyEvent(key, type);
                return;

            case 44:
            case 45:
                extraScreen.keyEvent(key, type);
                return;

            case 46:
                extraScreen.keyEvent(key, type);
                return;

            case 47:
                gameState.keyEvent(key, type);
                return;

            case 48:
                if (selectPressed) {
                    timeLeft = 0;
                    return;
                }
                break;

            case 49:
                if (selectPressed) {
                    timeLeft = 0;
                    return;
                }
                break;

            default:
                break;
        }
    }

    // Main game update loop
    public final int update(int screen, int dt) {
        // Checked before any screen logic and only in extended mode; music stops and 65 is
        // returned instead of this screen's result.
        if (extendedMode && replayRequested) {
            Display2.stopMusic();
            replayRequested = false;
            return 65;
        }

        switch (screen) {
            case 39:
                // Countdown shared by screens 39, 48 and 49, started at 3000. Example: with dt 50
                // it reaches 0 after 60 frames and goes negative on the 61st, which returns -2; a
                // select key sets it to 0 so the next frame leaves.
                timeLeft -= dt;
                if (timeLeft < 0) {
                    return -2;
                }
                break;
            case 40:
                // introTimer starts running only once introSprite has finished, so the intro lasts
                // its animation plus 3000.
                introFrames++;
                introSprite.update(dt);
                introBackground.update(dt);
                if (introSprite.isFinished()) {
                    introTimer -= dt;
                }
                if (introTimer < 0) {
                    return -2;
                }
                break;
            case 48:
                timeLeft -= dt;
                if (timeLeft < 0) {
                    return -2;
                }
                break;
            case 49:
                timeLeft -= dt;
                if (timeLeft < 0) {
                    return -2;
                }
                break;
            case 42:
                // A non-zero dialog result marks the exit so the next getStateLoadSteps(0) reports
                // 5 steps, then returns -3.
                if (Dialog.update(dt) != 0) {
                    exitRequested = true;
                    return -3;
                }
                break;
            case 43: {
                // Any non-zero result returns -3; result 1 also keeps the current music through
                // the next switch.
                int result = ButtonSet.update(dt);
                if (result != 0) {
                    if (result == 1) {
                        skipNextSwitch = true;
                    }
                    return -3;
                }
                break;
            }
            case 44:
            case 45:
                // Only in extended mode; music is stopped on every frame, and any non-zero result
                // from the extra screen returns -2.
                if (extendedMode) {
                    Display2.stopMusic();
                    if (extraScreen.update(dt) != 0) {
                        return -2;
                    }
                }
                break;
            case 46:
                // Only result 4 ends screen 46; switchScreen issues request(4) when entering it.
                if (extraScreen.update(dt) == 4) {
                    return -2;
                }
                break;
            case 47: {
                // Checked before gameState.update, so no game step runs between the suspension and
                // returning 11.
                if (pauseQueued) {
                    pauseQueued = false;
                    return 11;
                }
                // Game results map as 1 → 11, 3 → 55, 4 → 56, 2 → -2; any other result keeps the
                // game running.
                int result = gameState.update(dt);
                if (result == 1) {
                    return 11;
                }
                if (result == 3) {
                    return 55;
                }
                if (result == 4) {
                    return 56;
                }
                if (result == 2) {
                    return -2;
                }
                break;
            }
            default:
                break;
        }

        // Runs only for screens that did not return above. The overlay animates only on screen 0,
        // but its timer runs down on any screen that reaches here; example: 6000 with dt 50 lasts
        // 120 frames.
        if (overlayTimer > 0) {
            if (overlayMenu != null && screen == 0) {
                overlayMenu.update(dt);
            }
            overlayTimer -= dt;
        }
        // -1 tells the caller to stay on this screen.
        return -1;
    }

    // Paint game screens without menus
    public final void paintScreen(int screen, Graphics g) {
        switch (screen) {
            case 0:
                // Screen 0 draws the overlay here; paintMenu does the same when screen 0 is
                // painted through its menu.
                if (overlayMenu != null && overlayTimer > 0) {
                    overlayMenu.paint(g);
                }
                break;
            case 39:
                if (splashImage != null) {
                    // White fill, then the splash centred on the screen midpoint with the HCENTER
                    // | VCENTER anchor.
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, Display2.getWidth(), Display2.getHeight());
                    g.drawImage(splashImage, Display2.getWidth() >> 1, Display2.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            case 40:
                // Drawing order is black fill, background, intro sprite, backdrop after the sprite
                // has finished, then the bars last so they cover anything outside the background.
                g.setColor(0);
                g.fillRect(0, 0, Display2.getWidth(), Display2.getHeight());
                introBackground.draw(g, Display2.getWidth() >> 1, Display2.getHeight() >> 1);
                introSprite.draw(g, Display2.getWidth() >> 1, Display2.getHeight() >> 1);

                if (DCTotem.backdrop != null && introSprite.isFinished()) {
                    // Centred on gameState.displayWidth and placed at backdropY, which
                    // switchScreen computed on entry.
                    g.drawImage(DCTotem.backdrop, gameState.displayWidth >> 1, backdropY, Graphics.TOP | Graphics.HCENTER);
                }

                // Each bar is half the height the background leaves free. Example: screen 320,
                // background 240 gives 40-pixel bars at top and bottom; a background as tall as
                // the screen gives no bars.
                int barHeight = (Display2.getHeight() - introBackground.getHeight()) / 2;
                if (barHeight > 0) {
                    g.setColor(0);
                    g.fillRect(0, 0, Display2.getWidth(), barHeight);
                    g.fillRect(0, Display2.getHeight() - barHeight, Display2.getWidth(), barHeight);
                }
                break;
            case 42:
                Dialog.paint(g);
                break;
            case 43:
                ButtonSet.paint(g);
                break;
            case 44:
            case 45:
                g.setColor(0xffffff);
                g.fillRect(0, 0, Display2.getWidth(), Display2.getHeight());
                extraScreen.paint(g);
                break;
            case 46:
                extraScreen.paint(g);
                break;
            case 47:
                gameState.paint(g);
                break;
            case 48:
                g.setColor(0xffffff);
                g.fillRect(0, 0, Display2.getWidth(), Display2.getHeight());
                g.setColor(0);
                // Centred by hand with a TOP | LEFT anchor: x = width/2 − textWidth/2, y =
                // height/2 − fontHeight/2. Example: width 240 and a 100-pixel text give x = 70.
                g.drawString(message,
                        Display2.getWidth() / 2 - g.getFont().stringWidth(message) / 2,
                        Display2.getHeight() / 2 - g.getFont().getHeight() / 2,
                        Graphics.TOP | Graphics.LEFT);
                break;
            case 49:
                if (DCTotem.backdrop != null) {
                    // The clip is reset to the full screen so the fill and the image are not cut
                    // by an earlier clip; the backdrop is centred using half its own size.
                    g.setClip(0, 0, Display2.getWidth(), Display2.getHeight());
                    g.setColor(0x64ff);
                    g.fillRect(0, 0, Display2.getWidth(), Display2.getHeight());
                    g.drawImage(DCTotem.backdrop,
                            (Display2.getWidth() >> 1) - (DCTotem.backdrop.getWidth() >> 1),
                            (Display2.getHeight() >> 1) - (DCTotem.backdrop.getHeight() >> 1),
                            Graphics.TOP | Graphics.LEFT);
                }
                break;
            default:
                break;
        }

        // Drawn after the screen so the host's loading display sits on top of it.
        if (showOverlay) {
            totemHost.paintLoading(g, 50);
        }
    }

    // Screen transitions
    public final void switchScreen(int fromScreen, int toScreen, Menu toMenu) {
        // Menus in layout mode 1 are scrolled back to the top each time they are entered.
        if (toMenu != null && toMenu.layoutMode == 1) {
            toMenu.scrollOffset = 0;
        }
        switch (toScreen) {
            case 13:
                // The game is reset before it is started.
                gameState.reset();
                gameState.startGame();
                break;
            case 0:
                // Entering screen 0 turns menu sounds off, sets the scroll delay and clears the
                // game's selected item; coming from screen 4 it saves settings with apply false,
                // which in extended mode saves nothing.
                Menu.sfxEnabled = false;
                Menu.scrollDelay = 500;
                gameState.selectedItem = -1;
                if (fromScreen == 4) {
                    saveSettings(false);
                }
                break;
            case 39:
                // Screens 39, 48 and 49 each get a 3000 countdown and a fresh frame count.
                timeLeft = 3000;
                introFrames = 0;
                break;
            case 40:
                // New intro sprites are loaded on every entry, and a single soft key is shown.
                Display2.clearSoftKeys();
                Display2.showSoftKey(14, 0);
                introSprite = new Sprite(Sprite.load(851968), false);
                introSprite.setAnimation(0, 1, false);
                introBackground = new Sprite(Sprite.load(720899), false);
                introBackground.setAnimation(0, 1, false);
                if (DCTotem.backdrop != null) {
                    // Space left above the backdrop: display height minus soft keys, three menu
                    // sprite heights, the backdrop and 16. backdropY is two fifths of it, divided
                    // before multiplying. Example: 320 − 20 − 120 − 100 − 16 = 64, 64 / 5 = 12,
                    // times 2 = 24.
                    int topMargin = gameState.displayHeight - Display2.getSoftKeyHeight() - DCTotem.menuSprites.getHeight() * 3 - DCTotem.backdrop.getHeight() - 16;
                    backdropY = topMargin / 5 * 2;
                }
                introTimer = 3000;
                break;
            case 42:
                // the high score: none is kept
                Dialog.show(Display2.format(Display2.getString(36), new String[]{"0"}));
                break;
            case 43:
                Menu.sfxEnabled = true;
                break;
            case 46:
                // Entering screen 46 asks the extra screen for mode 4, which its update reports
                // back to end the screen.
                extraScreen.request(4);
                break;
            case 48:
                timeLeft = 3000;
                introFrames = 0;
                break;
            case 49:
                timeLeft = 3000;
                introFrames = 0;
                break;
            case 51:
                // Bonus
                if (extendedMode) {
                    // hasBonus records the request's result; canProceed(51) and canProceed(65)
                    // read it.
                    hasBonus = extraScreen.request(2);
                }
                break;
            default:
                break;
        }
        // The skip is used once, leaving the music of this transition unchanged.
        if (skipNextSwitch) {
            skipNextSwitch = false;
        } else {
            updateMusic(toScreen);
        }

        // Taken from the menu being left, before currentMenu is replaced below.
        if (currentMenu != null) {
            selectedIndex = currentMenu.selectedItem;
        } else {
            selectedIndex = 0;
        }

        // screenId still names the old screen here, so the level select is built only when coming
        // from screen 0.
        if (toScreen == 15 && screenId == 0) {
            // Build level select
            toMenu.setupScreen();
        }

        if (toScreen == 29) {
            // Starts at the first page; pageIndex 0 gives the label "1/30".
            Menu.pageIndex = 0;
            toMenu.pageLabel = new StringBuffer().append(Menu.pageIndex + 1).append("/30").toString();
            toMenu.updatePageName();
            toMenu.layoutItems(false);
        }

        // Going from a world branch (55–64) into a stage list names the level after that world.
        // Each of the ten stage names then shows rating currentLevel × 10 + i out of 6; example:
        // level 2, stage 3 reads stageRatings[23], so a rating of 4 shows "4/6".
        if (isWorldBranch(screenId) && isStageList(toScreen)) {
            toMenu.setLevelName(worldIndex(screenId), true);
            for (int i = 0; i < Menu.stageNames.length; i++) {
                Menu.stageNames[i] = new StringBuffer()
                        .append(gameState.stageRatings[gameState.currentLevel * 10 + i])
                        .append("/6")
                        .toString();
            }
        }

        // Runs for every stage list entered, whatever the previous screen.
        if (isStageList(toScreen)) {
            for (int i = 0; i < Menu.stageNames.length; i++) {
                Menu.stageNames[i] = new StringBuffer()
                        .append(gameState.stageRatings[gameState.currentLevel * 10 + i])
                        .append("/6")
                        .toString();
            }
        }

        if (toScreen == 15 && fromScreen == 53) {
            // Coming to screen 15 from screen 53 asks the menu code to restore its state.
            Menu.restoreRequested = true;
        }

        if (toScreen == 31) {
            // Entering screen 31 marks the credits as shown, which canProceed(53) needs.
            gameState.creditsShown = true;
        }

        // previousMenu is cleared unless the target is one of the listed screens; the next test
        // then saves the current menu when leaving screen 0, 4, 15 or 16–25, so leaving those
        // always records their menu, whatever the target.
        if (toScreen != 54 && toScreen != 56 && toScreen != 57 && toScreen != 58 && toScreen != 59 && toScreen != 60 && toScreen != 61 && toScreen != 62 && toScreen != 63 && toScreen != 64 && toScreen != 26 && toScreen != 28) {
            previousMenu = null;
        }

        if (screenId == 4 || screenId == 0 || screenId == 15 || screenId == 16 || screenId == 25 || screenId == 24 || screenId == 23 || screenId == 22 || screenId == 21 || screenId == 20 || screenId == 19 || screenId == 18 || screenId == 17) {
            previousMenu = currentMenu;
        }

        // Replaced only after all the checks above that need the old screen and menu.
        currentMenu = toMenu;
        screenId = toScreen;

        // A pending game state is acted on once: 0 selects stage currentStage % 10 in the new menu
        // (stage 23 selects item 3), 1 only clears, 2 and 3 request a continue from the start or
        // not. Each case then resets the state to STATE_NONE.
        if (getGameState() != GameState.STATE_NONE) {
            switch (getGameState()) {
                case 0:
                    currentMenu.select(gameState.currentStage % 10);
                    setGameState(GameState.STATE_NONE);
                    break;
                case 1:
                    setGameState(GameState.STATE_NONE);
                    break;
                case 2:
                    gameState.continueRequested = true;
                    gameState.continueFromStart = true;
                    setGameState(GameState.STATE_NONE);
                    break;
                case 3:
                    gameState.continueRequested = true;
                    gameState.continueFromStart = false;
                    setGameState(GameState.STATE_NONE);
                    break;
                default:
                    break;
            }
        }

        // Leaving screen 10 while the game is in phase 10 makes it inactive.
        if (fromScreen == 10 && gameState.phase == 10) {
            gameState.active = false;
        }
    }

    // Load steps on entering the group
    public final int getGroupLoadSteps(int group) {
        // Group 0 needs five steps, one per loadMenuArt step, until its art is loaded; group 2
        // needs one; other groups none.
        switch (group) {
            case 0:
                return loaded ? 0 : 5;
            case 2:
                return 1;
            default:
                return 0;
        }
    }

    // Load steps on entering the state, each an enterState call
    public final int getStateLoadSteps(int screen) {
        switch (screen) {
            case 0:
                // Screen 0 reports five steps once after a dialog exit and consumes the flag;
                // otherwise none. Screens 39, 40, 43, 48 and 49 need one enterState step each.
                if (exitRequested) {
                    exitRequested = false;
                    return 5;
                }
                return 0;
            case 39:
                return 1;
            case 40:
                return 1;
            case 43:
                return 1;
            case 48:
                return 1;
            case 49:
                return 1;
            default:
                return 0;
        }
    }

    // Enter screen state
    public final void enterState(int screen) {
        switch (screen) {
            // Screens 39 and 49 load the same splash image; 40 and 48 load string 46 as the
            // message.
            case 39:
                splashImage = Sprite.createImage(1179728, 0, 1);
                break;
            case 40:
                message = Display2.getString(46);
                break;
            case 43:
                initButtons();
                break;
            case 48:
                message = Display2.getString(46);
                break;
            case 49:
                splashImage = Sprite.createImage(1179728, 0, 1);
                break;
        }
    }

    // Leave screen state
    public final void leaveState(int screen) {
        switch (screen) {
            // Releases what enterState loaded for screens 39, 40 and 48.
            case 39:
                splashImage = null;
                break;
            case 40:
                message = null;
                break;
            case 48:
                message = null;
                break;
            case 49:
                break;
        }
    }

    // One load step of the group
    public final void loadGroupStep(int group, int step) {
        switch (group) {
            // Only group 0 loads anything, and only while its art is not yet loaded.
            case 0:
                if (!loaded) {
                    loadMenuArt(step);
                }
                break;
            case 3:
                break;
        }
    }

    // Free the group's resources on leaving it for the group `to`
    public final void unloadGroup(int group, int to) {
        switch (group) {
            // Group 0 keeps its art when moving to group 1, the same pair sharesMenuArt reports.
            case 0:
                if (to != 1) {
                    unloadResources();
                }
                break;
        }
    }

    // Load one step of the menu resources
    private void loadMenuArt(int step) {
        // Step 0 builds the overlay and resets the page state for 30 pages: page names come from
        // strings 117 to 146, one per page, and pageSprites gets one slot more than pageCount, the
        // extra sprite at index 30.
        if (step == 0) {
            buildOverlay();
            Menu.pendingLevel = -1;
            Menu.pageSliding = false;
            Menu.scrollDelay = 500;
            Menu.pageSlide = 0;
            Menu.pageIndex = 0;
            Menu.pageCount = 30;
            Menu.pageNames = new String[Menu.pageCount];
            int[] strIds = new int[]{
                    117, 118, 119, 120, 121, 122, 123, 124, 125, 126,
                    127, 128, 129, 130, 131, 132, 133, 134, 135, 136,
                    137, 138, 139, 140, 141, 142, 143, 144, 145, 146};
            for (int i = 0; i < strIds.length; i++) {
                Menu.pageNames[i] = Display2.getString(strIds[i]);
            }
            Menu.pageSprites = new Sprite[Menu.pageCount + 1];
            int[] sprIds = new int[]{
                    393239, 393262, 393252, 393238, 393237, 393269, 393244, 393253, 393246, 393263,
                    393258, 393264, 393247, 393277, 393248, 393260, 393265, 393282, 393241, 393256,
                    393250, 393245, 393255, 393251, 393249, 393266, 393257, 393254, 393273, 393240
            };
            for (int i = 0; i < Menu.pageCount; i++) {
                Menu.pageSprites[i] = new Sprite(Sprite.load(sprIds[i]), true);
            }
            Menu.pageSprites[Menu.pageCount] = new Sprite(Sprite.load(393243), true);
        }

        // Step 1 loads the tile and selection sprites and the ten icon sprites.
        if (step == 1) {
            Menu.tileSprite = null;
            Menu.selectBackdrop = null;
            Menu.tileSprite = new Sprite(Sprite.load(393236), false);
            Menu.tileSprite.setAnimation(0, 0, false);
            Menu.selectBackdrop = new Sprite(Sprite.load(393235), false);
            Menu.selectBackdrop.setAnimation(0, 0, false);
            Menu.iconSprites = new Sprite[10];
            int[] sprIds = new int[]{524304, 524300, 524294, 524292, 524296, 524302, 524298, 524306, 524308, 524311};
            for (int i = 0; i < Menu.iconSprites.length; i++) {
                Menu.iconSprites[i] = new Sprite(Sprite.load(sprIds[i]), true);
            }
        }

        // Step 2 allocates the ten stage names that switchScreen fills, plus the dot, lock, cursor
        // and arrow sprites.
        if (step == 2) {
            Menu.extraText = Display2.getString(207);
            Menu.stageNames = new String[10];
            Menu.dotEmpty = null;
            Menu.dotFilled = null;
            Menu.dotEmpty = new Sprite(Sprite.load(393233), false);
            Menu.dotEmpty.setAnimation(0, 0, false);
            Menu.dotFilled = new Sprite(Sprite.load(393232), false);
            Menu.dotFilled.setAnimation(0, 0, false);
            Menu.lockSprite = null;
            Menu.lockSprite = new Sprite(Sprite.load(851998), false);
            Menu.lockSprite.setAnimation(0, -1, false);
            Menu.rightArrowSprite = null;
            Menu.leftArrowSprite = null;
            Menu.cursorSprite = null;
            Menu.cursorSprite = new Sprite(Sprite.load(393295), false);
            Menu.cursorSprite.setAnimation(0, -1, false);
            Menu.rightArrowSprite = new Sprite(Sprite.load(393314), true);
            Menu.rightArrowSprite.setAnimation(0, -1, false);
            Menu.leftArrowSprite = new Sprite(Sprite.load(393303), true);
            Menu.leftArrowSprite.setAnimation(0, -1, false);
        }

        // Step 3 loads eight frame sprites; titleSprites has eleven slots but ten ids, so its last
        // slot stays null.
        if (step == 3) {
            Menu.emptySprite = null;
            Menu.emptySprite = new Sprite(Sprite.load(393317), false);
            Menu.emptySprite.setAnimation(0, 0, false);
            Menu.frameSprites = null;
            Menu.frameSprites = new Sprite[8];
            int[] sprIds = new int[]{393225, 393224, 393229, 393223, 393227, 393222, 393228, 393231};
            for (int i = 0; i < sprIds.length; i++) {
                Menu.frameSprites[i] = new Sprite(Sprite.load(sprIds[i]), true);
                Menu.frameSprites[i].setAnimation(0, 0, false);
            }
            Menu.titleSprites = null;
            Menu.titleSprites = new Sprite[11];
            int[] sprIds2 = new int[]{524290, 458766, 458764, 458762, 458761, 458759, 458757, 458755, 458753, 393319};
            for (int i = 0; i < sprIds2.length; i++) {
                Menu.titleSprites[i] = new Sprite(Sprite.load(sprIds2[i]), true);
                Menu.titleSprites[i].setAnimation(0, 0, false);
            }
        }

        if (step == 4) {
            // loaded is set at the start of the last step; the slide offset, timer and count are
            // reset before the slide sprites load.
            loaded = true;
            Menu.cloudSprite = new Sprite(Sprite.load(851989), false);
            Menu.cloudSprite.setAnimation(0, -1, false);
            Menu.hillSprite = new Sprite(Sprite.load(851988), false);
            Menu.hillSprite.setAnimation(0, -1, false);
            Menu.cursorShadow = null;
            Menu.timerIcon = null;
            Menu.checkSprite = null;
            Menu.emptyIcon = null;
            Menu.centerSprite = null;

            Menu.cursorShadow = new Sprite(Sprite.load(851992), false);
            Menu.cursorShadow.setAnimation(0, -1, false);
            Menu.timerIcon = new Sprite(Sprite.load(851990), false);
            Menu.timerIcon.setAnimation(0, -1, false);
            Menu.overlaySprite = new Sprite(Sprite.load(524322), false);
            Menu.overlaySprite.setAnimation(0, -1, false);
            Menu.checkSprite = new Sprite(Sprite.load(851996), false);
            Menu.checkSprite.setAnimation(0, 0, false);
            Menu.emptyIcon = new Sprite(Sprite.load(851994), false);
            Menu.emptyIcon.setAnimation(0, 0, false);
            Menu.centerSprite = new Sprite(Sprite.load(1179718), false);
            Menu.centerSprite.setAnimation(0, 0, false);
            Menu.slideOne = null;
            Menu.slideTwo = null;

            Menu.slideOffset = 0;
            Menu.slideTimer = 0;
            Menu.slideCount = 10;

            Menu.slideOne = new Sprite(Sprite.load(262156), true);
            Menu.slideOne.setAnimation(0, 0, false);
            Menu.slideTwo = new Sprite(Sprite.load(720897), true);
            Menu.slideTwo.setAnimation(0, 1, false);
            Menu.slideThree = new Sprite(Sprite.load(589825), true);
            Menu.slideThree.setAnimation(0, 0, false);
            Menu.markSprite = new Sprite(Sprite.load(524337), true);
            Menu.markSprite.setAnimation(0, 0, false);
        }
    }

    // Free resources
    private void unloadResources() {
        // Dropping the overlay makes the overlay checks skip it, and clearing loaded makes the
        // next entry to group 0 load all five steps again. titleSprites must already exist, which
        // load step 3 ensures.
        overlayMenu = null;
        loaded = false;
        Menu.stageNames = null;
        for (int i = 0; i < Menu.titleSprites.length; i++) {
            Menu.titleSprites[i] = null;
        }
        Menu.titleSprites = null;

        if (Menu.cloudSprite != null) {
            Menu.cloudSprite.dispose();
            Menu.cloudSprite = null;
        }
        if (Menu.hillSprite != null) {
            Menu.hillSprite.dispose();
            Menu.hillSprite = null;
        }
        if (Menu.cursorShadow != null) {
            Menu.cursorShadow.dispose();
        }
        if (Menu.timerIcon != null) {
            Menu.timerIcon.dispose();
        }
        if (Menu.overlaySprite != null) {
            Menu.overlaySprite.dispose();
        }
        if (Menu.checkSprite != null) {
            Menu.checkSprite.dispose();
        }
        if (Menu.emptyIcon != null) {
            Menu.emptyIcon.dispose();
        }
        if (Menu.centerSprite != null) {
            Menu.centerSprite.dispose();
        }

        Menu.cursorShadow = null;
        Menu.timerIcon = null;
        Menu.overlaySprite = null;
        Menu.checkSprite = null;
        Menu.emptyIcon = null;
        Menu.centerSprite = null;

        if (introSprite != null) {
            introSprite.dispose();
            introSprite = null;
        }
        if (introBackground != null) {
            introBackground.dispose();
            introBackground = null;
        }
        if (Menu.slideTwo != null) {
            Menu.slideTwo.dispose();
            Menu.slideTwo = null;
        }

        // Asks for a garbage collection once the references are dropped.
        System.gc();
    }

    // Paint a menu screen
    public final void paintMenu(int screen, Graphics g, Menu menu) {
        // Uses screenId, not the screen argument: on screens 12, 6, 26 and 28 the saved previous
        // menu is drawn first so the new menu appears over it.
        if ((screenId == 12 || screenId == 6 || screenId == 26 || screenId == 28) && previousMenu != null) {
            previousMenu.paint(g);
        }

        // Pop-ups dim the screen with one-pixel black lines on every even row and every even
        // column, so only pixels with both coordinates odd stay visible, one in four; example: of
        // (0,0), (1,0), (0,1) and (1,1) only (1,1) remains.
        if (isPopup(menu)) {
            g.setColor(0);
            g.setClip(0, 0, Display2.getWidth(), Display2.getHeight());
            for (int i = 0; i < Display2.getHeight(); i += 2) {
                g.fillRect(0, i, Display2.getWidth(), 1);
            }
            for (int i = 0; i < Display2.getWidth(); i += 2) {
                g.fillRect(i, 0, 1, Display2.getHeight());
            }
        }

        menu.paint(g);

        // The overlay is painted over the menu on screen 0.
        if (screen == 0 && overlayMenu != null && overlayTimer > 0) {
            overlayMenu.paint(g);
        }
    }

    // Menus of these types are drawn as pop-ups over a dimmed background
    private static boolean isPopup(Menu menu) {
        // layoutMenu also uses this test to centre these menu types.
        return menu.menuType == 4 || menu.menuType == 5 || menu.menuType == 2;
    }

    // Handle menu selection
    public final void applyMenuAction(int menuId, Menu menu, int event) {
        // Event 1 attaches the label to menus 7 and 8 and remembers menus 8 and 9 for the language
        // events; event 2 writes the sound mode into value slot 1 of menu 4 or slot 2 of menu 10.
        if (event == 1) {
            switch (menuId) {
                case 7:
                    menu.setLabels(null, textLabel, textLabel);
                    break;
                case 8:
                    firstLanguageMenu = menu;
                    menu.setLabels(null, textLabel, textLabel);
                    break;
                case 9:
                    languageMenu = menu;
                    break;
                default:
                    break;
            }
        }
        if (event == 2) {
            switch (menuId) {
                case 4:
                    menu.setValue(1, Display2.getSoundMode());
                    break;
                case 10:
                    menu.setValue(2, Display2.getSoundMode());
                    return;
                default:
                    break;
            }
        }
    }

    // Acts on an event of the state tree
    public final void onEvent(int event) {
        switch (event) {
            case 4:
            case 61:
                return;
            case 5:
            case 62: {
                // Event 5 reads slot 1 and event 62 slot 2, the slots applyMenuAction fills. Music
                // is stopped and currentMusic cleared, so the next switch starts the track in the
                // new mode; the effect plays only with sound on.
                int mode = event == 5 ? 1 : 2;
                int setting = currentMenu.getValue(mode);
                soundOn = setting != 0;
                currentMusic = -1;
                Display2.stopMusic();
                Display2.setSoundMode(setting);
                Display2.applySoundMode(setting);
                saveSettings(true);
                if (soundOn) {
                    Display2.playEffect(65561, 1);
                    return;
                }
                break;
            }
            case 6:
            case 63:
                return;
            case 7:
                return;
            case 10:
                // Event 10 deactivates and restarts the game and zeroes its tick count.
                gameState.setActive(false);
                gameState.restart();
                gameState.ticks = 0;
                break;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
                // Events 12 to 21 pick the level from the selected item, then start it.
                gameState.selectLevel(currentMenu.selectedItem);
                gameState.startLevel();
                return;
            case 24:
                // the first start's sound answer: the language was saved before it was asked
                setSoundOn(true);
                // After the first-start answer the label is dropped, so later setups of menus 7
                // and 8 get null.
                textLabel = null;
                saveSettings(true);
                return;
            case 25:
                setSoundOn(false);
                textLabel = null;
                saveSettings(true);
                return;
            case 30:
                // Event 30 marks the midlet as destroyed.
                GameMidlet.getInstance().destroyed = true;
                return;
            case 31:
            case 57:
                // Events 31 and 57 start a level with the backdrop and put the game in phase 6.
                gameState.startLevel(true, DCTotem.backdrop);
                gameState.phase = 6;
                return;
            case 36:
                // The selected item is also the index of the language row, since initMenu built
                // menu 9 from getChoices in order.
                language = languageMenu.selectedItem;
                totemHost.switchLanguage(language);
                saveSettings(true);
                languageMenu = null;
                return;
            case 37:
                gameState.setActive(true);
                return;
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
                // Events 40 to 49 set the current level that the stage lists and canProceed read.
                gameState.currentLevel = currentMenu.selectedItem;
                return;
            case 54:
                // Same as event 36, for the menu shown on the first start.
                language = firstLanguageMenu.selectedItem;
                totemHost.switchLanguage(language);
                saveSettings(true);
                firstLanguageMenu = null;
                return;
            case 60:
                gameState.resetProgress();
                return;
            default:
                break;
        }
    }

    // Whether the given menu item is shown in this build
    private boolean isActionAllowed(int screen, int id) {
        // Hidden items: screen 4 items 0 and 2, and 4 when at most one choice exists; screen 10
        // items 1 and 3; screen 0 item 4 always, 6 without the high-score option, 5 without the
        // more-games option, and 0 unless extended mode has a title. Every other item is allowed.
        return !(screen == 4 && id == 2 || screen == 10 && id == 3 || Display2.getChoices().length <= 1 && screen == 4 && id == 4
                || !hasHighScore && screen == 0 && id == 6 || !hasMoreGames && screen == 0 && id == 5 || screen == 0 && id == 4
                || screen == 4 && id == 0 || screen == 10 && id == 1 || (!extendedMode || !hasExtraTitle) && screen == 0 && id == 0);
    }

    // Group 1 (the game and its menus) keeps the menu art of group 0 loaded
    public static boolean sharesMenuArt(int group, int other) {
        // True only for the pair (0, 1).
        return group == 0 && other == 1;
    }

    // Add sprite item
    public final void addSpriteEntry(int id, Menu menu, int index, int type, String label, Sprite sprite, int code) {
        // Each add method skips setItem for hidden items; item 0 of screen 0 also takes the extra
        // screen's title as its label.
        if (isActionAllowed(id, index)) {
            if (id == 0 && index == 0 && extendedMode && hasExtraTitle) {
                label = extraScreen.getTitle();
            }
            menu.setItem(index, type, label, sprite, code);
        }
    }

    // Add image item
    public final void addImageEntry(int id, Menu menu, int index, int type, String label, Image[] images, int code) {
        if (isActionAllowed(id, index)) {
            menu.setItem(index, type, label, images, code);
        }
    }

    // Add sprite list item
    public final void addSpriteList(int id, Menu menu, int index, String label, Sprite sprite, String[] labels, Sprite values, int code) {
        if (isActionAllowed(id, index)) {
            menu.setChoiceItem(index, label, sprite, labels, values, code);
        }
    }

    // Add image list item
    public final void addImageList(int id, Menu menu, int index, String label, Image[] images, String[] labels, Image[] values, int code) {
        if (isActionAllowed(id, index)) {
            menu.setChoiceItem(index, label, images, labels, values, code);
        }
    }

    // Add sprite range item
    public final void addSpriteRange(int id, Menu menu, int index, String label, Sprite sprite, int value, int max, int code) {
        if (isActionAllowed(id, index)) {
            menu.setGaugeItem(index, label, sprite, value, max, code);
        }
    }

    // Add image range item
    public final void addImageRange(int id, Menu menu, int index, String label, Image[] images, int value, int max, int code) {
        if (isActionAllowed(id, index)) {
            menu.setGaugeItem(index, label, images, value, max, code);
        }
    }

    // Set up a menu; menus 8 and 9 list the available choices
    public static void initMenu(int id, Menu menu, int layout, int count, int flags) {
        // Menus 8 and 9 ignore count: one item per choice row, labelled from column 0, with code
        // 54 for menu 8 or 36 for menu 9, the onEvent codes that read the selection. Example:
        // three choices give three items.
        if (id == 8 || id == 9) {
            String[][] values = Display2.getChoices();
            menu.init(layout, values.length, flags);
            int subId = id == 8 ? 54 : 36;
            for (int j = 0; j < values.length; j++) {
                menu.setItem(j, 0, values[j][0], (Image[]) null, subId);
            }
        } else {
            menu.init(layout, count, flags);
        }
    }

    // Set menu title from a sprite or text
    public static void setSpriteTitle(Menu menu, String label, Sprite sprite, int flags) {
        // The text is passed only when there is no sprite, so at most one of the two is set.
        menu.setTitle(sprite == null ? label : null, sprite, flags);
    }

    // Set menu title from an image or text
    public static void setImageTitle(Menu menu, String label, Image image, int flags) {
        menu.setTitle(image == null ? label : null, image, flags);
    }

    public static void setKeyCode(Menu menu, int code, int slot) {
        menu.setKeyCode(code, slot);
    }

    public static void setStyle(int menuId, Menu menu, int style) {
        menu.setStyle(menuId, style);
    }

    // Get display coordinates for a menu
    public static void layoutMenu(Menu menu) {
        int menuWidth;
        int menuHeight;
        int dy;
        int dx;
        // Pop-ups are measured against the screen minus the soft key bar and centred; w −
        // menuWidth >> 1 parses as (w − menuWidth) >> 1. Example: 240 wide, menu 180 gives dx =
        // 30. Other menus fill the screen from 0, 0.
        if (isPopup(menu)) {
            int w = Display2.getWidth();
            int h = Display2.getHeight() - Display2.getSoftKeyHeight();
            menuWidth = menu.measureWidth(w);
            menuHeight = menu.measureHeight(menuWidth, h);
            dx = w - menuWidth >> 1;
            dy = h - menuHeight >> 1;
        } else {
            menuWidth = Display2.getWidth();
            menuHeight = Display2.getHeight();
            dx = 0;
            dy = 0;
        }

        menu.setBounds(dx, dy, menuWidth, menuHeight);
    }

    // Whether a menu item condition holds
    public final boolean canProceed(int screen) {
        switch (screen) {
            case 50:
                // True only while no language has been chosen.
                return language == -1;
            case 51:
                return extendedMode && hasBonus;
            case 52:
                return true;
            case 53:
                return gameState.creditsShown;
            case 54:
                // Not a plain query: when the progress of the current level is at least the
                // selected index, it advances the game by one step and flags the level change
                // before returning true.
                if (gameState.levelProgress[gameState.currentLevel] < selectedIndex) {
                    return false;
                }
                gameState.advance(1);
                gameState.levelChanged = true;
                return true;
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
                // A world is open when its progress is above -1.
                return gameState.levelProgress[gameState.currentLevel] > -1;
            case 65:
                return extendedMode && hasBonus;
            case 66:
                return DCTotem.backdrop == null;
            default:
                return false;
        }
    }

    // Whether the state goes on the history when left (and its menu is built with its group)
    public static boolean keepsHistory(int state) {
        // Screens 7, 8, 39, 40, 48 and 49 are not recorded; all others are.
        return state != 8 && state != 7 && state != 39 && state != 48 && state != 49 && state != 40;
    }

    // Initialize buttons
    private static void initButtons() {
        // Four entries each; the fourth has no icon.
        String[] labels = new String[]{Display2.getString(209), Display2.getString(210), Display2.getString(211), Display2.getString(38)};
        String[] texts = new String[]{Display2.getString(212), Display2.getString(213), Display2.getString(214), Display2.getString(45)};
        if (icons == null) {
            icons = new Image[]{Display2.loadImage(65546), Display2.loadImage(65547), Display2.loadImage(65548), null};
        }
        ButtonSet.setup(labels, (Image[]) null, texts, icons);
    }

    /**
     * switchScreen reads this to find a pending request.
     */
    public final int getGameState() {
        // Game state accessor
        return gameState.state;
    }

    /**
     * switchScreen writes STATE_NONE through this once a request is handled.
     */
    private void setGameState(int state) {
        // Game state mutator
        gameState.state = state;
    }

    public final int getCurrentLevel() {
        // World index accessor
        return gameState.currentLevel;
    }

    // Request replay of current level
    public final void requestReplay() {
        // Only in extended mode; the next update consumes the request.
        if (extendedMode) {
            replayRequested = true;
        }
    }

}
