/*
 * Models one interactive map object whose behaviour is chosen by kind. setUp builds the sprites
 * for that kind, advance animates it and applies its effects on game state, render draws it, and
 * interact reacts to input and returns a byte result. Every method reads or writes the shared
 * static game, which must be assigned before any cell is set up. setUp must run before advance,
 * render or interact, because they use the sprites it creates. Kind 3 cells follow the state of
 * another cell through source.
 */
import javax.microedition.lcdui.Graphics;

public final class Cell {

    public Sprite glow;
    public Sprite beam;
    public Sprite arrow;
    public Sprite[] sprites;
    public Sprite sprite;
    public Sprite effect;
    /**
     * Shared by all cells; no method checks it for null.
     */
    public static GameState game;
    /**
     * Set by interact on kind 4 and 5 cells to their source when dir is 0 and the cell is
     * selected.
     */
    public static Cell lastCell;
    /**
     * Used only by kind 4: setUp seeds it from the tile position and advance moves it toward the
     * game's target.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Selects the branch in every method; kinds outside 1 to 7 get no sprites, draw nothing and
     * make interact return team.
     */
    public int kind;
    /**
     * Row-major tile index: the column is position % mapWidth and the row is position / mapWidth.
     */
    public int position;
    /**
     * For kind 6, picks the four decoration entries starting at 4 * index; for kind 4, it is
     * compared with game.activeIndex.
     */
    public int index;
    public int pathIndex;
    /**
     * Kind 1 writes it into game.tiles when done, kind 3 compares it with neighbouring tiles, and
     * interact returns it for kinds without their own result.
     */
    public byte team;
    public boolean done;
    public boolean pending;
    public boolean triggered;
    public boolean selected;
    public boolean started;
    public boolean flagged;
    /**
     * Kind 3 reads this cell's done and linked and sets its finished, so it must be non-null for
     * that kind.
     */
    public Cell source;
    public boolean finished;
    public boolean linked;

    public Cell(int type) {
        kind = type;
        // One slot per decoration read by kind 6; null slots are skipped when updating and
        // drawing.
        sprites = new Sprite[4];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
    }

    public final void setUp() {
        switch (kind) {
            case 1:
                // Starts on animation 0; interact switches it to animation 1, and advance waits
                // for that one to finish.
                sprite = new Sprite(Sprite.fromIds(new int[]{
                            917543,
                            917534}), true);
                sprite.setAnimation(0, -1, true);
                break;

            case 2:
                // Not updated until the cell is done; advance then switches it to animation 1
                // once.
                beam = new Sprite(Sprite.fromIds(new int[]{
                            852091}), true);
                beam.setAnimation(0, -1, true);
                break;

            case 7:
                effect = new Sprite(Sprite.load(393221), true);
                if (effect != null) {
                    effect.setAnimation(0, -1, true);
                }
                break;

            case 6:
                for (int i = 0; i < sprites.length; i++) {
                    // Decoration codes without a case leave the slot null, so a cell shows zero to
                    // four layers.
                    switch (game.decorations[4 * index + i]) {
                        case 25:
                            sprites[i] = new Sprite(Sprite.fromIds(new int[]{852051}), true);
                            break;
                        case 26:
                            sprites[i] = new Sprite(Sprite.fromIds(new int[]{852049}), true);
                            break;
                        case 27:
                            sprites[i] = new Sprite(Sprite.fromIds(new int[]{852032}), true);
                            break;
                        case 28:
                            sprites[i] = new Sprite(Sprite.fromIds(new int[]{852047}), true);
                            break;
                        case 29:
                            sprites[i] = new Sprite(Sprite.fromIds(new int[]{852044}), true);
                            break;
                        case 30:
                            sprites[i] = new Sprite(Sprite.fromIds(new int[]{852046}), true);
                            break;
                        case 31:
                            sprites[i] = new Sprite(Sprite.fromIds(new int[]{852031}), true);
                            break;
                        case 32:
                            sprites[i] = new Sprite(Sprite.fromIds(new int[]{852039}), true);
                            break;
                        case 37:
                            sprites[i] = new Sprite(Sprite.fromIds(new int[]{852086}), true);
                            break;
                        case 38:
                            sprites[i] = new Sprite(Sprite.fromIds(new int[]{852071}), true);
                            break;
                        case 39:
                            sprites[i] = new Sprite(Sprite.fromIds(new int[]{852064}), true);
                            break;
                        case 44:
                            sprites[i] = new Sprite(Sprite.fromIds(new int[]{852052}), true);
                            break;
                    }
                }
                
                for (int i = 0; i < sprites.length; i++) {
                    if (sprites[i] != null) {
                        sprites[i].setAnimation(0, -1, true);
                    }
                }
                break;

            case 5:
                // With selected false, interact returns 0 for this kind and does nothing.
                selected = false;
                break;

            case 4:
                selected = true;
                {
                    // Same projection as render: with mapWidth 10 and position 23, column 3 and
                    // row 2 give offsetX 87 - 32 = 55 and offsetY 30 + 32 = 62.
                    int tileX = position % game.mapWidth;
                    int tileY = position / game.mapWidth;
                    offsetX = -16 * tileY + 29 * tileX;
                    offsetY = 16 * tileY + 10 * tileX;
                }
                glow = new Sprite(Sprite.fromIds(new int[]{917525, 917518}), true);
                glow.setAnimation(0, -1, true);
                break;

            case 3:
                flagged = false;
                {
                    // pick the arrow frame from the side on which the neighbouring tile matches this cell's team
                    int arrowId;
                    int tileX = position % game.mapWidth;
                    int tileY = position / game.mapWidth;
                    // The x-axis pair is tested before the y-axis pair, so a cell that matches on
                    // both axes gets an x-axis arrow and leaves source.linked unchanged.
                    if ((game.tileAt(tileX - 1, tileY) != team) && game.tileAt(tileX + 1, tileY) == team) {
                        arrowId = 917517;
                    } else if ((game.tileAt(tileX + 1, tileY) != team) && game.tileAt(tileX - 1, tileY) == team) {
                        arrowId = 917515;
                    } else if ((game.tileAt(tileX, tileY - 1) != team) && game.tileAt(tileX, tileY + 1) == team) {
                        arrowId = 917511;
                        // Only the y-axis cases mark the source as linked, which interact then
                        // reports through game.targetLinked.
                        source.linked = true;
                    } else if ((game.tileAt(tileX, tileY + 1) != team) && game.tileAt(tileX, tileY - 1) == team) {
                        arrowId = 917513;
                        source.linked = true;
                    } else {
                        arrowId = 917509;
                    }
                    arrow = new Sprite(Sprite.fromIds(new int[]{arrowId}), true);
                    // The arrow is not updated until advance sees source.done with
                    // game.targetsOpen, so it stays still until then.
                    arrow.setAnimation(0, 0, false);
                }
                break;
        }
    }

    public final void advance(int delta) {
        switch (kind) {
            case 1:
                sprite.update(delta);
                // pending limits this to the animation that interact started; clearing it means
                // team is written into game.tiles only once.
                if (pending && sprite.isFinished()) {
                    done = true;
                    pending = false;
                    game.tiles[position] = team;
                    return;
                }
                break;
            case 2:
                // started makes the switch to animation 1 happen only on the first frame after
                // interact sets done.
                if (!started && done) {
                    started = true;
                    beam.setAnimation(0, 1, true);
                }
                if (done) {
                    beam.update(delta);
                }
                break;
            case 7:
                if (effect != null) {
                    effect.update(delta);
                }
                break;

            case 6:
                for (int i = 0; i < sprites.length; i++) {
                    if (sprites[i] != null) {
                        sprites[i].update(delta);
                    }
                }
                break;

            case 4:
                // Only while phase is 3 and this cell is the active one does the glow move toward
                // targetX/targetY, by a step from GameState.scale, with the view focus following
                // it.
                if (game.phase == 3 && game.activeIndex == index) {
                    offsetX += GameState.scale(game.followSpeed, 100, game.targetX - offsetX);
                    offsetY += GameState.scale(game.followSpeed, 100, game.targetY - offsetY);
                    game.focusX = offsetX;
                    game.focusY = offsetY;
                }
                glow.update(delta);
                break;


            case 3:
                // flagged restarts the arrow animation only once, and the block below already
                // updates it on that same frame.
                if (!flagged && source.done && game.targetsOpen) {
                    flagged = true;
                    arrow.setAnimation(0, 1, true);
                }
                if (source.done && game.targetsOpen) {
                    // When the arrow animation ends, source.finished is set, and it is set again
                    // on each later frame while the condition holds.
                    if (arrow.isFinished()) {
                        source.finished = true;
                    } else {
                        arrow.update(delta);
                    }
                }
                break;

            default:
                break;
        }
    }

    public final void render(Graphics g) {
        // Each column adds 29 to x and 10 to y, each row adds -16 to x and 16 to y, and the result
        // is shifted by the game view.
        int tileX = position % game.mapWidth;
        int tileY = position / game.mapWidth;
        int x = -16 * tileY + 29 * tileX;
        int y = 16 * tileY + 10 * tileX;
        switch (kind) {
            case 1:
                // A done kind 1 cell is no longer drawn; its team is recorded in game.tiles
                // instead.
                if (!done) {
                    sprite.draw(g, x - game.viewX, y - game.viewY);
                }
                break;
            case 2:
                beam.draw(g, x - game.viewX, y - game.viewY);
                break;
            case 7:
                // The effect is hidden while the game cursor sits on the goal coordinates.
                if ((game.cursorX != game.goalX || game.cursorY != game.goalY) && effect != null) {
                    effect.draw(g, x - game.viewX, y - game.viewY);
                }
                break;

            case 6:
                for (int k = 0; k < sprites.length; k++) {
                    if (sprites[k] != null) {
                        sprites[k]
                                .draw(g,
                                x - game.viewX,
                                y - game.viewY);
                    }
                }
                break;

            case 4:
                // Drawn at the moving offset instead of the tile position, then falls through to
                // the kind 5 break.
                glow.draw(g, offsetX - game.viewX, offsetY - game.viewY);
            case 5:
                break;

            case 3:
                arrow.draw(g, x - game.viewX, y - game.viewY);
                break;
        }
    }

    /**
     * Returns 3 or 0 for kinds 3, 4 and 5, and team for every other kind.
     */
    public final byte interact(int dir, boolean key) {
        switch (kind) {
            case 1:
                // triggered makes this a one-time action: remaining drops by exactly one, the
                // position is logged at pathIndex, and the game switches to mode 1.
                if (key && !triggered) {
                    game.remaining--;
                    triggered = true;
                    pending = true;
                    sprite.setAnimation(1, 1, true);

                    game.visited[pathIndex] = position;
                    game.visitedChanged = true;
                    game.setMode(1);
                }
                break;

            case 2:
                if (key && !done) {
                    done = true;
                    // The key packs currentStage into the bits above 16 and position below them;
                    // stage 2 with position 5 gives 131077.
                    game.startWarp(game.currentStage << 16 | position);
                    game.activeCell = this;
                    game.warping = true;
                }
                break;

            case 4:
            case 5:
                // Both kinds record lastCell, but only kind 4 enters the cell, using the same
                // stage and position packing as the warp.
                if (dir == 0 && selected) {
                    lastCell = source;
                    if (kind == 4) {
                        game.enterCell(game.currentStage << 16 | position);
                    }
                }
                return (byte) (selected ? 3 : 0);

            case 3:
                // Reports target presence and the source's linked flag on every call, whatever dir
                // and key are.
                game.onTarget = true;
                game.targetLinked = source.linked;
                return (byte) (source.done ? 3 : 0);

            default:
                break;
        }
        return team;
    }
}
