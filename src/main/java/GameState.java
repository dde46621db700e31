import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.util.Random;

/**
 * The game (screen 47), its stage-complete dialog and the player's progress. One object: GameState.instance,
 * Cell.game and Menu.game all point at it (set in init()).
 *
 * Stage maps: 100 plain text files, stage s (0..99, world s / 10, stage s % 10) in /res/(MAP_PACK | s), pack 2,
 * i.e. /res/131072 .. /res/131171. First line: the par (fewest moves that solve the stage). Then one line per
 * map row y (top to bottom), one character per tile x; short rows are padded with gaps. Legend:
 *   .  gap (tile 0)          o  floor (tile 1)          x  cracked floor (tile 2)
 *   @  player start, floor   *  item on floor           %  item on cracked floor
 *   #  target, floor         E  exit, floor             1..9  warp, floor: the two warps with one digit are a pair
 *   a..l  scenery on a gap: decoration code 25, 26, 27, 28, 29, 30, 31, 32, 37, 38, 39, 44
 * Tile (x, y) is at position y * mapWidth + x; its top corner is drawn at (29x - 16y, 10x + 16y) - (viewX, viewY).
 *
 * Rules:
 * - Moving: 2 up (y - 1), 6 right (x + 1), 8 down (y + 1), 4 left (x - 1); 5 acts on the tile the player stands on.
 *   The player may step onto a tile whose class is 1 (floor), 2 (cracked floor) or 3 (open target or exit); 0 and
 *   anything off the map block. The class is the tile value, or, where a cell stands, what its interact(dir, false)
 *   returns: its team (the tile value under it), 3 for an open target or exit, 0 for a closed one. Each step is a
 *   move. Bumping into a closed target or exit (onTarget) tells the player to collect the items first.
 * - Cracked floor gives way behind the player: leaving a tile 2 turns it into a gap (0).
 * - Items (Cell kind 1, team = the tile under it) are taken by stepping on them: `remaining` counts down,
 *   visited[item] records where, and the HUD shows it. With none left `targetsOpen` is set and the exit's light
 *   glides from the player to the exit (phase 3, the camera follows); then the exit is `done` and `selected`: the
 *   exit and every target (kind 3, its source is the exit) open, and the targets' arrows play.
 * - Warps (kind 2, source = its partner) carry the player to the partner when stepped on (startWarp); a pair works
 *   once: both ends are then used up and plain floor.
 * - Standing on the open exit (kind 4), 5 enters it (enterCell): the stage is finished. A beacon (kind 7) shines on
 *   the exit until the player stands there (cursor = the player's tile, goal = the exit's tile).
 * - The stage-complete dialog (phase 20) shows the rating as "r/6": Next (or 5) plays the next stage (after the
 *   last one: the ending, state 3), Menu goes back to the stage list with the stage just played selected (state 0).
 * - Rating of a finished stage, 1..6 (0 = not finished): 6 at par or better, then one less for every started
 *   (1 + par / 5) moves over par, at least 1. stageRatings keeps the best.
 * - Unlocking: finishing stage k < 9 of a world unlocks its stage k + 1 (levelProgress = the highest playable stage,
 *   -1 = locked world); finishing stage 9 unlocks stage 0 of the next world.
 * - Gallery: page p (0..29) unlocks once the ratings of all stages add up to 20 * (p + 1) (600 = all pages).
 * - Progress (levelProgress, stageRatings, pageUnlocked, creditsShown) is kept in the record "progress", saved when
 *   a stage is finished, by unlockAll, resetProgress and prepare, and loaded in init().
 * Phases: 0 no stage, 2 play (playState), 3 the exit's light glides, 6 stage intro (`advance`), 8 the dialog's Menu
 * key (back to the stage list), 10 paused in the pause menu, 20 the stage-complete dialog. `state` is the exit code
 * DCTotem reads (0 stage list, 3 ending), STATE_INTRO/ENDING/RESULT during phases 6/3/20 (no auto-pause then).
 */
public final class GameState {
    public static final int STATE_NONE = -1;
    public static final int STATE_INTRO = 4;
    public static final int STATE_ENDING = 5;
    public static final int STATE_RESULT = 6;
    public static int playState = 2;
    public static GameState instance;

    private static final int MAP_PACK = 2 << 16;
    private static final String RECORD = "progress";
    // Strings of GameState (ids 215 and up)
    private static final int S_STAGE = 215, S_MOVES = 216, S_COMPLETE = 217, S_RATING = 218, S_RESULT = 219,
            S_FIND = 220;
    private static final int[] DX = {0, 0, 1, 0, -1}, DY = {0, -1, 0, 1, 0};
    private static final int[] DECORATION = {25, 26, 27, 28, 29, 30, 31, 32, 37, 38, 39, 44};

    public int[] decorations;
    public byte[] tiles;
    public int mapWidth;
    public int phase;
    public int state = STATE_NONE;
    public int activeIndex = -1;
    public int followSpeed;
    public int targetX, targetY, focusX, focusY;
    public boolean targetsOpen;
    public int viewX, viewY, cursorX, cursorY, goalX, goalY;
    public int remaining;
    public int[] visited;
    public boolean visitedChanged;
    public int currentStage;
    public int currentLevel;
    public Cell activeCell;
    public boolean warping, onTarget, targetLinked;
    public int progressValue, progressMax;
    public int displayWidth, displayHeight;
    public int[] levelProgress;
    public int[] stageRatings;
    public boolean[] pageUnlocked;
    public boolean creditsShown, continueRequested, continueFromStart, active, levelChanged;
    public boolean levelMenuDirty, levelMenuShown, stageMenuDirty;
    // selectedItem is only cleared by GameScreen; recordIndex stays -1 (no rule of the game needs Menu's prompt)
    public int ticks, selectedItem = -1, nextState = playState, recordIndex = -1;
    public Menu dialog;

    private int mapHeight, par, moves, items, px, py;
    private Cell[] cells, cellAt;
    private Cell exitCell;
    private int introTime, introLength, resumePhase, warpTime, mode, modeTime, hint, hintTime;
    private int keyPhase = -1;
    private boolean pauseRequested;
    private Image overlayImage;
    private Random random = new Random();
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public static int scale(int part, int whole, int value) { return part * value / whole; }

    // The part of the distance `delta` to cover now, t ms into `duration`: all of it once t >= duration
    public static int ease(int t, int duration, int delta) {
        // For example, t 16, duration 300 and delta 100 give 5; a share below 1 rounds to 0.
        return t >= duration ? delta : delta * t / duration;
    }

    public void init() {
        instance = this;
        Cell.game = this;
        Menu.game = this;
        displayWidth = Display2.getWidth();
        displayHeight = Display2.getHeight();
        levelProgress = new int[10];
        stageRatings = new int[100];
        pageUnlocked = new boolean[30];
        clearProgress();
        byte[] d = Display2.loadRecord(RECORD);
        if (d != null) {
            // The bytes are signed, so a saved -1 (locked world) reads back as -1.
            for (int i = 0; i < 10; i++) {
                levelProgress[i] = d[i];
            }
            for (int i = 0; i < 100; i++) {
                stageRatings[i] = d[10 + i];
            }
            for (int i = 0; i < 30; i++) {
                pageUnlocked[i] = d[110 + i] != 0;
            }
            creditsShown = d[140] != 0;
        }
    }

    private void clearProgress() {
        for (int i = 0; i < 10; i++) {
            // World 0 starts playable at stage 0; every other world starts locked.
            levelProgress[i] = i == 0 ? 0 : -1;
        }
        for (int i = 0; i < 100; i++) {
            stageRatings[i] = 0;
        }
        for (int i = 0; i < 30; i++) {
            pageUnlocked[i] = false;
        }
        creditsShown = false;
    }

    // Record "progress": levelProgress[10], stageRatings[100], pageUnlocked[30], creditsShown
    private void saveProgress() {
        // 141 = 10 + 100 + 30 + 1, at the offsets read in init().
        byte[] d = new byte[141];
        for (int i = 0; i < 10; i++) {
            d[i] = (byte) levelProgress[i];
        }
        for (int i = 0; i < 100; i++) {
            d[10 + i] = (byte) stageRatings[i];
        }
        for (int i = 0; i < 30; i++) {
            d[110 + i] = (byte) (pageUnlocked[i] ? 1 : 0);
        }
        d[140] = (byte) (creditsShown ? 1 : 0);
        try {
            Display2.saveRecord(RECORD, d);
        } catch (java.io.IOException e) {
        }
    }

    public void unlockAll() {
        for (int i = 0; i < 10; i++) {
            levelProgress[i] = 9;
        }
        for (int i = 0; i < 30; i++) {
            pageUnlocked[i] = true;
        }
        saveProgress();
    }

    public void resetProgress() {
        clearProgress();
        currentLevel = 0;
        currentStage = 0;
        levelMenuDirty = true;
        saveProgress();
    }

    // Before the world map or a stage list is built: keep the progress, free the stage
    public void prepare() {
        saveProgress();
        freeStage();
    }

    private void freeStage() {
        tiles = null;
        cells = null;
        cellAt = null;
        exitCell = null;
    }

    // A new session (state 13): clear it; startGame then points the menus at the furthest playable stage
    public void reset() {
        freeStage();
        dialog = null;
        phase = 0;
        state = STATE_NONE;
        active = false;
        continueRequested = false;
    }

    public void startGame() {
        for (int i = 9; i >= 0; i--) {
            if (levelProgress[i] > -1) {
                currentLevel = i;
                // The highest world that is not locked, at its highest playable stage. For
                // example, world 3 with progress 4 gives stage 34.
                currentStage = i * 10 + levelProgress[i];
                break;
            }
        }
        levelMenuDirty = true;
        stageMenuDirty = true;
    }

    public void selectLevel(int stage) {
        currentStage = currentLevel * 10 + stage;
    }

    // From a stage list: the load into the game shows the plain overlay (branch 54 then calls advance)
    public void startLevel() {
        setOverlay(false, null);
    }

    // Play currentStage: its map is loaded by the next update(), after an intro showing `image` if on
    public void startLevel(boolean overlay, Image image) {
        setOverlay(overlay, image);
        if (currentStage < 100) {
            currentLevel = currentStage / 10;
        }
        // The map is loaded by the next update(), not here.
        levelChanged = true;
        advance(1);
    }

    // Start the stage intro (phase 6) for `seconds`, then play
    public void advance(int seconds) {
        // Seconds are turned into ms; introLength is kept for the intro's progress bar.
        introTime = introLength = seconds * 1000;
        phase = 6;
        nextState = playState;
        state = STATE_INTRO;
        active = true;
        continueRequested = false;
    }

    public void restart() {
        loadStage();
        overlayImage = null;
        advance(1);
    }

    public void setActive(boolean on) {
        active = on;
        if (on && phase == 10) {
            phase = resumePhase;
        }
    }

    public void setOverlay(boolean on, Image image) {
        overlayImage = on ? image : null;
    }

    public void closeDialog() {
        dialog = null;
    }

    public int randomInt(int n) {
        // >>> 1 clears the sign bit, so the result is in 0..n-1; n must be at least 1.
        return (random.nextInt() >>> 1) % n;
    }

    // Tile value at (x, y), -1 off the map (no wrap to the next row)
    public int tileAt(int x, int y) {
        // Bounds are checked on each axis, so x == mapWidth does not wrap to the first tile of the
        // next row.
        return tiles == null || x < 0 || y < 0 || x >= mapWidth || y >= mapHeight ? -1 : tiles[y * mapWidth + x];
    }

    // An item was taken: the HUD flashes for a moment
    public void setMode(int m) {
        mode = m;
        modeTime = 600;
    }

    // Warp `key` (stage << 16 | position) fired: its pair is used up; update() moves the player when the beam has shone
    public void startWarp(int key) {
        // The low 16 bits of the key are the tile position.
        Cell w = cellAt[key & 0xffff];
        if (w.source != null) {
            w.source.done = true;
        }
        // The player is moved once 400 ms have passed, in update().
        warpTime = 400;
    }

    // The exit of stage key >>> 16 was entered: rate, unlock, save, and open the stage-complete dialog
    public void enterCell(int key) {
        int s = key >>> 16;
        int level = s / 10;
        int over = moves - par;
        int step = 1 + par / 5;
        // (over + step - 1) / step rounds up. For example, par 12 gives step 3; 17 moves are 5
        // over, which is ceil(5/3) = 2 steps, so the rating is 4. With par 4 and 10 moves the
        // rating is 6 - 6 = 0, raised to 1.
        int rating = over <= 0 ? 6 : Math.max(1, 6 - (over + step - 1) / step);
        if (rating > stageRatings[s]) {
            stageRatings[s] = rating;
        }
        // Progress is only raised. Stage 9 opens the next world at stage 0 only while that world
        // is locked, so progress already made there is kept.
        if (s % 10 < 9) {
            levelProgress[level] = Math.max(levelProgress[level], s % 10 + 1);
        } else if (level < 9 && levelProgress[level + 1] < 0) {
            levelProgress[level + 1] = 0;
        }
        int total = 0;
        for (int i = 0; i < 100; i++) {
            total += stageRatings[i];
        }
        for (int i = 0; i < 30; i++) {
            // Pages are unlocked here and never locked again. A total of 600 (6 for all 100
            // stages) unlocks all 30.
            if (total >= 20 * (i + 1)) {
                pageUnlocked[i] = true;
            }
        }
        // Saved before the dialog opens, so the result is kept even if the app is left from the
        // dialog.
        saveProgress();
        // The dialog's Next plays currentStage; its Menu key steps it back to the stage just played
        currentStage = s + 1;
        if (currentStage < 100) {
            currentLevel = currentStage / 10;
        }
        String[] lines = {text(S_COMPLETE, stageName(s), null), text(S_RATING, String.valueOf(rating), null),
                text(S_RESULT, String.valueOf(moves), String.valueOf(par))};
        dialog = new Menu();
        dialog.init(1, lines.length, 3);
        for (int i = 0; i < lines.length; i++) {
            dialog.setItem(i, 1, lines[i], (Image[]) null, -1);
        }
        dialog.setKeyCode(7, 0);
        dialog.setKeyCode(8, 1);
        dialog.setStyle(0, 5);
        GameScreen.layoutMenu(dialog);
        phase = 20;
        state = STATE_RESULT;
        // -1 makes the next update() clear the soft keys and show the dialog's pair.
        keyPhase = -1;
        dialog.reset();
    }

    // String id with {0}, {1}
    private static String text(int id, String a, String b) {
        return Display2.format(Display2.getString(id), new String[]{a, b});
    }

    private static String stageName(int s) {
        // Shown counted from 1: stage 34 is "4-5".
        return (s / 10 + 1) + "-" + (s % 10 + 1);
    }

    private void showHint(int id) {
        hint = id;
        hintTime = 2500;
    }

    // Reads the map of currentStage and sets up its cells
    private void loadStage() {
        freeStage();
        // Past the last stage, or with no map, tiles stays null, and update() and paint() skip the
        // map.
        byte[] d = currentStage < 100 ? Display2.loadData(MAP_PACK | currentStage) : null;
        if (d == null) {
            return;
        }
        // line starts and ends; line 0 is the par
        int[] from = new int[d.length + 1], to = new int[d.length + 1];
        int lines = 0;
        for (int i = 0; i < d.length; lines++) {
            from[lines] = i;
            while (i < d.length && d[i] != '\n') {
                i++;
            }
            // Drops a '\r' before the '\n', so CRLF files read the same. The i > from check keeps
            // an empty line from looking back into the previous one.
            to[lines] = i > from[lines] && d[i - 1] == '\r' ? i - 1 : i;
            i++;
        }
        // The par line is trimmed; anything but a number throws NumberFormatException.
        par = Integer.parseInt(new String(d, from[0], to[0] - from[0]).trim());
        mapHeight = lines - 1;
        mapWidth = 0;
        for (int y = 1; y < lines; y++) {
            mapWidth = Math.max(mapWidth, to[y] - from[y]);
        }
        int size = mapWidth * mapHeight;
        tiles = new byte[size];
        cellAt = new Cell[size];
        // Four ints per cell index, with room for the beacon's index; only the first slot of
        // scenery cells is set here.
        decorations = new int[4 * (size + 1)];
        // At most one cell per tile, plus the beacon.
        Cell[] list = new Cell[size + 1];
        Cell[] warps = new Cell[10];
        int count = 0;
        items = 0;
        for (int p = 0; p < size; p++) {
            int x = p % mapWidth, y = p / mapWidth;
            // Positions past the end of a short row read as '.', a gap.
            char c = x < to[y + 1] - from[y + 1] ? (char) d[from[y + 1] + x] : '.';
            boolean scenery = c >= 'a' && c <= 'l';
            // Scenery stands on a gap. 'x' and '%' are cracked. Every other mark ('@', '#', 'E',
            // digits, '*', 'o') is floor.
            tiles[p] = (byte) (c == '.' || scenery ? 0 : c == 'x' || c == '%' ? 2 : 1);
            int kind = c == '*' || c == '%' ? 1 : c >= '1' && c <= '9' ? 2 : c == '#' ? 3 : c == 'E' ? 4
                    : scenery ? 6 : 0;
            if (c == '@') {
                px = x;
                py = y;
            }
            if (kind != 0) {
                Cell cell = new Cell(kind);
                cell.position = p;
                cell.index = count;
                cell.team = tiles[p];
                list[count++] = cell;
                if (kind == 1) {
                    cell.pathIndex = items++;
                } else if (kind == 2) {
                    // The first warp of a digit waits in warps; the second links the two to each
                    // other.
                    Cell other = warps[c - '0'];
                    if (other != null) {
                        other.source = cell;
                        cell.source = other;
                    }
                    warps[c - '0'] = cell;
                } else if (kind == 4) {
                    exitCell = cell;
                } else if (kind == 6) {
                    decorations[4 * cell.index] = DECORATION[c - 'a'];
                }
                // Scenery is kept out of cellAt, so it never blocks or reacts, but it is still
                // drawn from cells.
                if (kind != 6) {
                    cellAt[p] = cell;
                }
            }
        }
        if (exitCell != null) {
            // The beacon shares the exit's tile but not cellAt, so the exit keeps answering
            // probes.
            Cell beacon = new Cell(7);
            beacon.position = exitCell.position;
            beacon.index = count;
            list[count++] = beacon;
            goalX = exitCell.position % mapWidth;
            goalY = exitCell.position / mapWidth;
        }
        // cells in drawing order: back (small 10x + 16y) to front
        cells = new Cell[count];
        for (int i = 0; i < count; i++) {
            Cell c = list[i];
            int j = i;
            // An insertion sort, stable for equal depth. The beacon, added last, is drawn after
            // the exit on the same tile.
            while (j > 0 && depth(cells[j - 1].position) > depth(c.position)) {
                cells[j] = cells[j - 1];
                j--;
            }
            cells[j] = c;
            if (c.kind == 3) {
                // Without an exit, a target is its own source, so paintMap can always read
                // c.source.done.
                c.source = exitCell != null ? exitCell : c;
            }
        }
        for (int i = 0; i < count; i++) {
            // setUp() runs only once every cell is sorted and linked.
            cells[i].setUp();
        }
        if (exitCell != null) {
            exitCell.selected = false;
        }
        remaining = items;
        visited = new int[items];
        for (int i = 0; i < items; i++) {
            visited[i] = -1;
        }
        visitedChanged = targetsOpen = warping = onTarget = targetLinked = false;
        activeCell = null;
        activeIndex = -1;
        moves = ticks = hintTime = modeTime = 0;
        cursorX = px;
        cursorY = py;
        // A stage with no items opens at once, without the glide.
        if (remaining == 0) {
            openWay();
        }
        // On load the camera jumps straight to the player; (6, 13) is the middle of a tile.
        viewX = isoX(px, py) + 6 - displayWidth / 2;
        viewY = isoY(px, py) + 13 - viewMiddle();
    }

    private int depth(int p) {
        // The screen y of the tile's top corner. For example, (2, 3) gives 68; larger values are
        // nearer and drawn later.
        return 10 * (p % mapWidth) + 16 * (p / mapWidth);
    }

    private static int isoX(int x, int y) {
        return 29 * x - 16 * y;
    }

    private static int isoY(int x, int y) {
        return 10 * x + 16 * y;
    }

    private int hudHeight() {
        return font.getHeight() + 14;
    }

    // The middle of the play area between the HUD and the soft-key bar
    private int viewMiddle() {
        // Halfway between the bottom of the HUD and the top of the soft-key bar.
        return (hudHeight() + displayHeight - Display2.getSoftKeyHeight()) / 2;
    }

    // All items taken: the exit's light glides from the player to the exit, then the way opens
    private void startGlide() {
        targetsOpen = true;
        if (exitCell == null) {
            return;
        }
        exitCell.offsetX = focusX = isoX(px, py);
        exitCell.offsetY = focusY = isoY(px, py);
        targetX = isoX(goalX, goalY);
        targetY = isoY(goalX, goalY);
        activeIndex = exitCell.index;
        followSpeed = 25;
        phase = 3;
        state = STATE_ENDING;
    }

    private void openWay() {
        targetsOpen = true;
        if (exitCell != null) {
            exitCell.done = true;
            exitCell.selected = true;
        }
    }

    // The class of tile (x, y) seen by a mover going `dir`
    private int probe(int x, int y, int dir) {
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
            return 0;
        }
        Cell c = cellAt[y * mapWidth + x];
        return c != null ? c.interact(dir, false) : tiles[y * mapWidth + x];
    }

    private static boolean walkable(int c) {
        return c >= 1 && c <= 3;
    }

    private void step(int dir) {
        int x = px + DX[dir], y = py + DY[dir];
        // Cleared before the probe, because interact(dir, false) on a closed target or exit may
        // set it.
        onTarget = false;
        if (!walkable(probe(x, y, dir))) {
            if (onTarget || x == goalX && y == goalY && exitCell != null) {
                showHint(S_FIND);
            }
            return;
        }
        int from = py * mapWidth + px;
        // The cracked tile under the player collapses on leaving. A cell standing there gets team
        // 0 as well, so its interact reports a gap from then on.
        if (tiles[from] == 2) {
            tiles[from] = 0;
            if (cellAt[from] != null) {
                cellAt[from].team = 0;
            }
        }
        px = cursorX = x;
        py = cursorY = y;
        moves++;
        Cell c = cellAt[y * mapWidth + x];
        if (c != null) {
            c.interact(dir, true);
        }
        // The step that takes the last item starts the glide.
        if (remaining == 0 && !targetsOpen) {
            startGlide();
        }
    }

    public void keyEvent(int key, int type) {
        if (type == 3) {
            if (phase == 20) {
                if (dialog != null) {
                    dialog.keyEvent(key, 3);
                }
            } else if (key == 9 && (phase == playState || phase == 3 || phase == 6)) {
                pauseRequested = true;
            }
            return;
        }
        if (type != 0) {
            return;
        }
        int action = Display2.getKeyAction(key);
        if (phase == 20) {
            // 5 in the dialog: Next
            if (action == Canvas.KEY_NUM5 && dialog != null) {
                // Sends soft-key id 8 as a type-3 event, the same as pressing Next.
                dialog.keyEvent(8, 3);
            }
            return;
        }
        if (phase == 6) {
            // Any key cuts the intro short; the next update() ends it.
            introTime = 0;
            return;
        }
        // No movement while a warp is under way or before the map is loaded.
        if (phase != playState || warping || tiles == null) {
            return;
        }
        switch (action) {
            case Canvas.KEY_NUM2:
                step(1);
                break;
            case Canvas.KEY_NUM6:
                step(2);
                break;
            case Canvas.KEY_NUM8:
                step(3);
                break;
            case Canvas.KEY_NUM4:
                step(4);
                break;
            case Canvas.KEY_NUM5: {
                Cell c = cellAt[py * mapWidth + px];
                if (c != null) {
                    c.interact(0, true);
                }
                break;
            }
        }
    }

    public int update(int dt) {
        if (levelChanged) {
            levelChanged = false;
            loadStage();
        }
        // Display2.clearSoftKeys() hides the soft keys at each state change, so show ours every frame
        int keys = phase == 20 ? 20 : phase == playState || phase == 3 || phase == 6 ? 9 : 0;
        // The keys are cleared only when the set changes, so they don't flicker.
        if (keys != keyPhase) {
            Display2.clearSoftKeys();
            keyPhase = keys;
        }
        if (keys == 9) {
            Display2.showSoftKey(9, 0);
        } else if (keys == 20) {
            Display2.showSoftKey(7, 0);
            Display2.showSoftKey(8, 0);
        }
        if (pauseRequested) {
            pauseRequested = false;
            resumePhase = phase;
            phase = 10;
            state = STATE_NONE;
            // Reports the pause request once; phase 10 lasts until setActive(true) restores
            // resumePhase.
            return 1;
        }
        switch (phase) {
            case 6:
                if (currentStage >= 100) {
                    // Next after the last stage: the ending
                    currentStage = 99;
                    phase = 0;
                    state = 3;
                    return 0;
                }
                introTime -= dt;
                if (introTime <= 0) {
                    phase = nextState;
                    overlayImage = null;
                    state = STATE_NONE;
                }
                break;
            case 8:
                // The dialog's Menu key (Menu.keyEvent stepped currentStage back): the stage list, that stage selected
                currentLevel = currentStage / 10;
                stageMenuDirty = true;
                phase = 0;
                state = 0;
                return 0;
            case 20:
                if (dialog != null) {
                    dialog.update(dt);
                }
                break;
        }
        if (tiles == null || phase == 0) {
            return 0;
        }
        for (int i = 0; i < cells.length; i++) {
            cells[i].advance(dt);
        }
        if (phase == playState) {
            ticks += dt;
        }
        if (visitedChanged) {
            visitedChanged = false;
            Display2.playEffect(65561, 1);
        }
        // The partner is reached after the 400 ms set by startWarp.
        if (warping && (warpTime -= dt) <= 0) {
            warping = false;
            if (activeCell != null && activeCell.source != null) {
                px = cursorX = activeCell.source.position % mapWidth;
                py = cursorY = activeCell.source.position / mapWidth;
            }
            activeCell = null;
        }
        int fx = isoX(px, py), fy = isoY(px, py);
        if (phase == 3) {
            fx = focusX;
            fy = focusY;
            // Within 5 px on both axes the glide ends: the light snaps onto the exit, and the way
            // opens.
            if (Math.abs(targetX - focusX) < 5 && Math.abs(targetY - focusY) < 5) {
                exitCell.offsetX = targetX;
                exitCell.offsetY = targetY;
                activeIndex = -1;
                phase = playState;
                state = STATE_NONE;
                openWay();
            }
        }
        // The camera eases toward the player (or the gliding light)
        int dx = fx + 6 - displayWidth / 2 - viewX, dy = fy + 13 - viewMiddle() - viewY;
        // This frame's share of 300 ms. For example, dt 16 and dx 100 give 5. When the share
        // rounds down to 0 (dx 10 gives 0), the rest is jumped at once, so the camera always
        // arrives.
        int ex = ease(dt, 300, dx), ey = ease(dt, 300, dy);
        viewX += ex != 0 ? ex : dx;
        viewY += ey != 0 ? ey : dy;
        // May go negative; the hint shows only while this is above zero.
        hintTime -= dt;
        if (modeTime > 0 && (modeTime -= dt) <= 0) {
            mode = 0;
        }
        return 0;
    }

    public void paint(Graphics g) {
        int w = displayWidth, h = displayHeight;
        g.setClip(0, 0, w, h);
        g.setFont(font);
        if (phase == 6 && overlayImage != null) {
            progressMax = w;
            // The bar grows from 0 to w over the intro.
            progressValue = (introLength - introTime) * w / introLength;
            paintOverlay(g, true, overlayImage, false);
            return;
        }
        g.setColor(0x102040);
        g.fillRect(0, 0, w, h);
        if (tiles != null) {
            paintMap(g);
        }
        // HUD: stage and moves, then one box per item (filled when taken)
        int fh = font.getHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, hudHeight());
        g.setColor(0xffffff);
        g.drawString(text(S_STAGE, stageName(currentStage), null), 3, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString(text(S_MOVES, String.valueOf(moves), String.valueOf(par)), w - 3, 2,
                Graphics.TOP | Graphics.RIGHT);
        int bx = (w - items * 10) / 2;
        for (int i = 0; i < items && visited != null; i++) {
            g.setColor(mode == 1 && visited[i] >= 0 ? 0xffffff : 0xffd020);
            if (visited[i] >= 0) {
                g.fillRect(bx + i * 10, fh + 4, 7, 7);
            } else {
                // A 6 px outline covers the same 7 px as the filled box.
                g.drawRect(bx + i * 10, fh + 4, 6, 6);
            }
        }
        String line = phase == 6 ? text(S_STAGE, stageName(currentStage), null)
                : hintTime > 0 ? text(hint, null, null) : null;
        if (line != null) {
            int y = phase == 6 ? h / 2 - fh : h - Display2.getSoftKeyHeight() - fh - 6;
            g.setColor(0);
            g.fillRect(0, y - 3, w, fh + 6);
            g.setColor(0xffffff);
            g.drawString(line, w / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
        if (phase == 20 && dialog != null) {
            // dim the stage like GameScreen.paintMenu does under its pop-ups
            g.setColor(0);
            // Every other row is painted black, dimming without alpha.
            for (int i = 0; i < h; i += 2) {
                g.fillRect(0, i, w, 1);
            }
            dialog.paint(g);
            // Restores the full clip, which the dialog's paint may have narrowed.
            g.setClip(0, 0, w, h);
        }
    }

    // Tiles as flat diamonds with a darker edge, then cells and the player from back to front
    private void paintMap(Graphics g) {
        for (int p = 0; p < tiles.length; p++) {
            Cell c = cellAt[p];
            int t = tiles[p];
            if (t == 0) {
                continue;
            }
            int sx = isoX(p % mapWidth, p / mapWidth) - viewX, sy = isoY(p % mapWidth, p / mapWidth) - viewY;
            int color = t == 2 ? 0xb08040 : 0x5fae4a;
            if (c != null && c.kind == 3) {
                // A target takes its colour from its source, the exit, opening with it.
                color = c.source.done ? 0xd0d0d0 : 0x902828;
            } else if (c != null && c.kind == 4) {
                // An open exit blinks every 300 ms of play time.
                color = !c.selected ? 0x304070 : ticks / 300 % 2 == 0 ? 0x40e0ff : 0x2090c0;
            } else if (c != null && c.kind == 2 && !c.done) {
                color = 0x9040e0;
            }
            // A shadow 4 px lower: each RGB channel is halved, and the mask drops bits shifted in
            // from the next channel. For example, 0x5fae4a gives 0x2f5725. It is drawn first so
            // the face covers it.
            diamond(g, sx, sy + 4, 4, (color >> 1) & 0x7f7f7f);
            diamond(g, sx, sy, 4, color);
            if (c != null && c.kind == 1 && !c.triggered) {
                diamond(g, sx, sy, 2, 0xffd020);
            }
        }
        int playerDepth = 10 * px + 16 * py;
        boolean drawn = false;
        for (int i = 0; i < cells.length; i++) {
            // The player is drawn before the first cell nearer than itself, so it covers cells
            // behind and is covered by those in front.
            if (!drawn && depth(cells[i].position) > playerDepth) {
                paintPlayer(g);
                drawn = true;
            }
            cells[i].render(g);
        }
        if (!drawn) {
            paintPlayer(g);
        }
    }

    // The diamond of a tile with its top corner at (x, y), scaled by s / 4 about the tile's middle
    private static void diamond(Graphics g, int x, int y, int s, int color) {
        int cx = x + 6, cy = y + 13;
        // At s = 4 the corners are the tile's own and those of (x+1, y), (x+1, y+1) and (x, y+1):
        // offsets (0,0), (29,10), (13,26) and (-16,16) from the top corner.
        int ax = cx - 6 * s / 4, ay = cy - 13 * s / 4, bx = cx + 23 * s / 4, by = cy - 3 * s / 4;
        int qx = cx + 7 * s / 4, qy = cy + 13 * s / 4, dx = cx - 22 * s / 4, dy = cy + 3 * s / 4;
        g.setColor(color);
        g.fillTriangle(ax, ay, bx, by, qx, qy);
        g.fillTriangle(ax, ay, qx, qy, dx, dy);
    }

    // The player: a small totem standing on the middle of its tile (it flickers while warping)
    private void paintPlayer(Graphics g) {
        // The player is hidden in every other 80 ms span of the warp countdown.
        if (warping && warpTime / 80 % 2 == 0) {
            return;
        }
        int cx = isoX(px, py) + 6 - viewX, cy = isoY(px, py) + 13 - viewY;
        g.setColor(0xd02020);
        g.fillRect(cx - 4, cy - 17, 9, 16);
        g.setColor(0xf0a040);
        g.fillArc(cx - 5, cy - 27, 11, 11, 0, 360);
    }

    // The loading overlay: plain (the stage about to start) or the image with a progress bar
    public void paintOverlay(Graphics g, boolean withImage, Image image, boolean plain) {
        int w = Display2.getWidth(), h = Display2.getHeight();
        g.setClip(0, 0, w, h);
        g.setColor(plain ? 0x102040 : 0x4f52e8);
        g.fillRect(0, 0, w, h);
        if (withImage && image != null) {
            g.drawImage(image, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        g.setFont(font);
        g.setColor(0xffffff);
        // The stage name appears on the plain overlay, or during the intro of a real stage.
        if (plain || currentStage < 100 && phase == 6) {
            g.drawString(text(S_STAGE, stageName(currentStage), null), w / 2, plain ? h / 2 : h / 6,
                    Graphics.BASELINE | Graphics.HCENTER);
        }
        if (!plain && progressMax > 0) {
            g.fillRect(0, h - Display2.getSoftKeyHeight() - 6, progressValue * w / progressMax, 3);
        }
    }
}
