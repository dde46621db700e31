import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// The platform facade: one full-screen Canvas, input, the soft-key bar, resources in the jar
// (/res/...), strings per language, record stores, options and sound. Everything is static;
// the nested Screen is the Canvas and also the timer that GameMidlet ticks every frame.
public final class Display2 {
    private static GameMidlet midlet;
    private static Screen screen;
    private static boolean active;
    private static int state = -1; // GameMidlet's codes: 0 paused, 1 resumed, 2 running; -1 before the first frame

    // The soft-key bar: small system font, 2 px above and below the labels
    private static final Font BAR_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static final int SAVING_SHOWN_MS = 600;

    // Soft keys registered from 1179733, by soft-key id (a byte in the table)
    private static final int MAX_SOFTKEYS = 128;
    /**
     * Indexed by soft-key id, so ids run 0..127.
     */
    private static final int[] softLabels = new int[MAX_SOFTKEYS];
    private static final int[] softPos = new int[MAX_SOFTKEYS];
    private static final int[] shown = {-1, -1}; // the id shown at pos 0 (left) and pos 1 (right)

    private static boolean saving;
    private static int savingMs;

    // Strings of the current language, line n at index n - 1
    private static final String[][] CHOICES = {{"English", "en"}, {"Deutsch", "de"}};
    private static String[] strings = new String[0];
    private static String language;

    // loadData cache: the tree 65566 is re-read for every node that is built
    private static final Hashtable cache = new Hashtable();

    // Sound: the mode, the music requested (kept even when the device can't play it)
    private static int soundMode;
    private static int musicId = -1;
    private static int musicLoops;
    private static Player music;
    private static Player effect;

    static {
        for (int i = 0; i < MAX_SOFTKEYS; i++) {
            // -1 marks an id that was never registered.
            softPos[i] = -1;
        }
    }

    // The Canvas: draws the game then the bar, forwards keys, times the saving mark
    public static final class Screen extends Canvas {
        Screen() {
            setFullScreenMode(true);
        }

        protected void paint(Graphics g) {
            midlet.paint(g);
            paintBar(g, getWidth(), getHeight());
        }

        protected void keyPressed(int key) {
            // Keys are dropped while inactive or while state is 0 (paused).
            if (!active || state == 0) {
                return;
            }
            // -6 is shown at pos 0 (left) and -7 at pos 1 (right). The shown id, not the key code,
            // is forwarded, as type 3. An empty position swallows the key.
            if (key == -6 || key == -7) {
                int id = shown[key == -6 ? 0 : 1];
                if (id != -1) {
                    midlet.handleKey(id, 3);
                }
                return;
            }
            midlet.handleKey(key, 0);
        }

        protected void keyReleased(int key) {
            // Soft-key releases are not forwarded; a soft key only ever produces the one type-3
            // event on press.
            if (active && state != 0 && key != -6 && key != -7) {
                midlet.handleKey(key, 1);
            }
        }

        // Advanced by the last frame's ms: keeps the saving mark up for a moment after a write
        public void tick(int ms) {
            if (savingMs > 0) {
                // This may go below zero; paintBar treats anything at or below zero as off.
                savingMs -= ms;
            }
        }
    }

    public static void init(GameMidlet m) {
        midlet = m;
        screen = new Screen();
        Display.getDisplay(m).setCurrent(screen);
    }

    public static void setActive(boolean on) {
        active = on;
    }

    // One-time load: the strings of the default (or preset) language
    public static void load() {
        switchResources(getDefaultChoice());
    }

    public static void setState(int s) {
        state = s;
    }

    public static void refresh() {
        screen.repaint();
        screen.serviceRepaints();
    }

    public static Screen getTimer() {
        return screen;
    }

    // The bar is drawn only when it has something to show, so full-screen states stay whole
    private static void paintBar(Graphics g, int w, int h) {
        boolean mark = saving || savingMs > 0;
        if (shown[0] == -1 && shown[1] == -1 && !mark) {
            return;
        }
        int bh = getSoftKeyHeight();
        int y = h - bh;
        // Resets the clip, which the game's paint may have narrowed, so the whole bar is drawn.
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, y, w, bh);
        g.setFont(BAR_FONT);
        g.setColor(0xFFFFFF);
        for (int pos = 0; pos < 2; pos++) {
            int id = shown[pos];
            if (id == -1) {
                continue;
            }
            int anchor = Graphics.TOP | (pos == 0 ? Graphics.LEFT : Graphics.RIGHT);
            int x = pos == 0 ? 2 : w - 2;
            g.drawString(getString(softLabels[id]), x, y + 2, anchor);
        }
        if (mark) {
            // a plain mark in the middle of the bar: "writing the records"
            int d = bh - 6;
            g.setColor(0xCC6600);
            g.fillArc((w - d) / 2, y + 3, d, d, 0, 360);
        }
    }

    // ---- sound ----

    public static void stopSounds() {
        closeMusic();
        effect = close(effect);
    }

    // Frees the players and the cache at exit (record stores are closed after each use)
    public static void release() {
        stopSounds();
        cache.clear();
    }

    // pauseApp: the device's audio goes back to the host
    public static void pause() {
        stopSounds();
    }

    public static void setSoundMode(int mode) {
        soundMode = mode;
    }

    public static int getSoundMode() {
        return soundMode;
    }

    // Called both before and after setSoundMode, so it works from its argument
    public static void applySoundMode(int mode) {
        // Mode 0 closes the players but keeps musicId, so a later non-zero mode starts the same
        // music again.
        if (mode == 0) {
            stopSounds();
            return;
        }
        // Only when the requested music has no player, for example after mode 0 or a failed start.
        if (musicId != -1 && music == null) {
            startMusic(mode);
        }
        setVolume(music, mode);
        setVolume(effect, mode);
    }

    public static void playMusic(int id, int loops) {
        closeMusic();
        musicId = id;
        musicLoops = loops;
        // With sound off no player is made, but the id and loops are kept for applySoundMode.
        startMusic(soundMode);
    }

    public static void stopMusic() {
        closeMusic();
        // Unlike closeMusic, this forgets the request, so applySoundMode won't restart it.
        musicId = -1;
    }

    public static void playEffect(int id, int loops) {
        // Only one effect plays at a time; a new one cuts the last.
        effect = close(effect);
        if (soundMode != 0) {
            effect = play(id, loops, soundMode);
        }
    }

    private static void startMusic(int mode) {
        if (mode != 0 && musicId != -1) {
            music = play(musicId, musicLoops, mode);
        }
    }

    private static void closeMusic() {
        music = close(music);
    }

    // A new player each time: MicroEmulator's WAV player closes itself when it stops
    private static Player play(int id, int loops, int mode) {
        // The name is a String, so this uses the uncached overload: every play reads the resource
        // again.
        byte[] wav = loadData(id + ".wav");
        if (wav == null) {
            return null;
        }
        Player p = null;
        try {
            p = Manager.createPlayer(new ByteArrayInputStream(wav), "audio/x-wav");
            if (p == null) {
                return null;
            }
            p.realize();
            setVolume(p, mode);
            if (loops != 1) {
                p.setLoopCount(loops); // MIDP's default is 1; MicroEmulator starts looping here
            }
            p.start();
            return p;
        } catch (Exception e) {
            // no audio device (or none free): the game runs silently
            close(p);
            return null;
        }
    }

    private static void setVolume(Player p, int mode) {
        if (p == null) {
            return;
        }
        try {
            VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
            if (vc != null) {
                // Mode 1..3 maps to level 33, 66 or 100 (mode * 100 / 3).
                vc.setLevel(mode * 100 / 3);
            }
        } catch (Exception e) {
            // volume is optional
        }
    }

    private static Player close(Player p) {
        if (p != null) {
            // Stop and close are tried separately, so a failing stop still closes the player.
            try {
                p.stop();
            } catch (Exception e) {
            }
            try {
                p.close();
            } catch (Exception e) {
            }
        }
        // Returns null so callers clear their field in the same assignment.
        return null;
    }

    // ---- state changes and loading ----

    public static void cleanup() {
        cache.clear();
    }

    // A multi-step load: the music stops (GameScreen restarts it after the load)
    public static void beginLoading() {
        stopMusic();
    }

    // ---- resources ----

    public static byte[] loadData(int id) {
        // The cache is emptied only by cleanup() and release().
        Integer key = new Integer(id);
        byte[] data = (byte[]) cache.get(key);
        // Only the int overload caches. An absent resource is not cached and is looked up again on
        // every call.
        if (data == null && (data = loadData(String.valueOf(id))) != null) {
            cache.put(key, data);
        }
        return data;
    }

    // The bytes of /res/<name>, null when absent
    private static byte[] loadData(String name) {
        InputStream in = Display2.class.getResourceAsStream("/res/" + name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    public static Image loadImage(int id) {
        byte[] png = loadData(id + ".png");
        if (png == null) {
            return null;
        }
        try {
            // Undecodable bytes give null instead of an exception.
            return Image.createImage(png, 0, png.length);
        } catch (Exception e) {
            return null;
        }
    }

    // Font metrics: there are none, so Label falls back to the system font
    public static byte[] loadResource(int id) throws IOException {
        return loadData(id);
    }

    // ---- soft keys ----

    // The table has no icons: each soft key shows its label
    public static void registerSoftKey(int id, int label, Image icon, int pos) {
        softLabels[id] = label;
        softPos[id] = pos;
    }

    // Shows soft key id at the pos of its registration (n is not a position)
    public static void showSoftKey(int id, int n) {
        // The id must have been registered, since its pos indexes shown. It replaces whatever was
        // shown at that position.
        shown[getSoftKeyPos(id)] = id;
    }

    public static void clearSoftKeys() {
        shown[0] = -1;
        shown[1] = -1;
    }

    public static int getSoftKeyPos(int id) {
        return softPos[id];
    }

    public static int getSoftKeyHeight() {
        return BAR_FONT.getHeight() + 4;
    }

    // Saving brackets a record write: paint the mark now, the write blocks the loop
    public static void setSaving(boolean on) {
        // setSaving(true) paints at once through serviceRepaints, because the write that follows
        // blocks the loop. setSaving(false) keeps the mark up for another 600 ms, counted down by
        // tick().
        saving = on;
        if (on) {
            refresh();
        } else {
            savingMs = SAVING_SHOWN_MS;
        }
    }

    // ---- keys ----

    // Raw key code -> '2', '4', '5', '6', '8' for up, left, fire, right, down; others unchanged
    public static int getKeyAction(int key) {
        // Digit keys are returned as they are, before any game-action mapping.
        if (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM5 || key == Canvas.KEY_NUM6 || key == Canvas.KEY_NUM8) {
            return key;
        }
        try {
            // getGameAction throws IllegalArgumentException for codes that are not keys, such as
            // the soft-key ids forwarded as keys.
            switch (screen.getGameAction(key)) {
                case Canvas.UP:
                    return Canvas.KEY_NUM2;
                case Canvas.LEFT:
                    return Canvas.KEY_NUM4;
                case Canvas.FIRE:
                    return Canvas.KEY_NUM5;
                case Canvas.RIGHT:
                    return Canvas.KEY_NUM6;
                case Canvas.DOWN:
                    return Canvas.KEY_NUM8;
                default:
                    return key;
            }
        } catch (IllegalArgumentException e) {
            return key; // soft-key ids and other codes that aren't keys
        }
    }

    public static int getWidth() {
        return screen.getWidth();
    }

    public static int getHeight() {
        return screen.getHeight();
    }

    // ---- strings and languages ----

    // Line n of /res/<language>.txt, counted from 1; null for n < 1 or past the end
    public static String getString(int n) {
        return n >= 1 && n <= strings.length ? strings[n - 1] : null;
    }

    public static String[][] getChoices() {
        return CHOICES;
    }

    // kind 0 = the language, by code (menu 8 previews it while moving)
    public static void applyChoice(int kind, String value) {
        // The same code does not reload the file.
        if (kind == 0 && !value.equals(language)) {
            strings = split(loadData(value + ".txt"));
            language = value;
        }
    }

    // An index into getChoices(); anything else (-1 = none saved) keeps the current language
    public static void switchResources(int choice) {
        if (choice >= 0 && choice < CHOICES.length) {
            applyChoice(0, CHOICES[choice][1]);
        }
    }

    // The choice whose code is the preset-language option 7, else the first
    public static int getDefaultChoice() {
        String preset = getOption(7);
        for (int i = 0; preset != null && i < CHOICES.length; i++) {
            // The property is compared trimmed, so surrounding spaces in the value still match.
            if (CHOICES[i][1].equals(preset.trim())) {
                return i;
            }
        }
        return 0;
    }

    // UTF-8 lines, each ended by '\n'
    private static String[] split(byte[] text) {
        String all;
        try {
            // UnsupportedEncodingException is an IOException; the platform's default encoding is
            // used then.
            all = new String(text, "UTF-8");
        } catch (IOException e) {
            all = new String(text);
        }
        Vector lines = new Vector();
        // Text after the last '\n' is not a line: "a\nb\n" gives {"a", "b"}, and "a\nb" gives only
        // {"a"}. Empty lines are kept, and a '\r' stays in its line.
        for (int start = 0, end; (end = all.indexOf('\n', start)) != -1; start = end + 1) {
            lines.addElement(all.substring(start, end));
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    // Puts args[i] in place of {i}
    public static String format(String text, String[] args) {
        for (int i = 0; i < args.length; i++) {
            String mark = "{" + i + "}";
            int at;
            while ((at = text.indexOf(mark)) != -1) {
                // A null argument appears as the text "null" where its mark stands. Marks are
                // replaced in order, so {1} inside args[0] is replaced too.
                text = text.substring(0, at) + args[i] + text.substring(at + mark.length());
            }
        }
        return text;
    }

    // ---- options ----

    // Application property n (JAD or manifest), null when absent
    public static String getOption(int n) {
        // The property name is the number in decimal, for example "7".
        return midlet.getAppProperty(String.valueOf(n));
    }

    public static ExtraScreen createExtraScreen() {
        return new ExtraScreen();
    }

    // ---- records: one store per name, the bytes in record 1 ----

    public static byte[] loadRecord(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        } catch (Exception e) {
            return null; // absent (RecordStoreNotFoundException) or unreadable
        } finally {
            // Closed after every use, on failure too, so no store stays open between calls.
            closeStore(rs);
        }
    }

    public static void saveRecord(String name, byte[] data) throws IOException {
        RecordStore rs = null;
        try {
            // true creates the store when it does not exist.
            rs = RecordStore.openRecordStore(name, true);
            // The first write to a new store adds the record that becomes record 1. Later writes
            // overwrite record 1.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            // Any record-store failure, including a full store, reaches the caller as an
            // IOException naming the store.
            throw new IOException("record " + name + ": " + e);
        } finally {
            closeStore(rs);
        }
    }

    private static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
