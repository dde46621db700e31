import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu {

    /**
     * Arrow shown above the view while the content is scrolled down. keyEvent plays its animation
     * 1 when a step moves the view, and update selects animation 2 while text scrolls up.
     */
    private static Sprite upArrow;

    private static Sprite downArrow;

    /**
     * Tallest up-arrow animation plus 2 pixels, measured by setArrows; layoutItems reserves this
     * much above the view when arrows are needed.
     */
    private static int maxTopHeight;

    /**
     * Tallest down-arrow animation plus 2 pixels; it is reserved below the view and also sets the
     * footer gap in the arrowed height.
     */
    private static int maxBottomHeight;

    /**
     * Free-scroll direction for text layout: 0 is still, 2 moves scrollOffset down toward 0 and 1
     * moves it up. keyEvent sets it and update applies it.
     */
    private int scrollDirection;

    /**
     * Pixels the item view is scrolled. update clamps it to 0..contentSize-viewHeight, and select
     * snaps it to a multiple of rowHeight.
     */
    public int scrollOffset;

    /**
     * Milliseconds of held scroll not yet turned into whole pixels. The rate is one text line
     * (subLabelHeight + 5) per 300 ms.
     */
    private int scrollAccum;

    /**
     * Height of all laid-out items, taken from the last item's y plus its height, or from the
     * current page's entry on the gallery.
     */
    private int contentSize;

    /**
     * Horizontal centre of both scroll arrows, relative to the menu origin, set in the arrowed
     * pass of layoutItems.
     */
    private int arrowX;

    /**
     * Vertical centre of the up arrow: the middle of the band reserved above contentTop.
     */
    private int arrowTopY;

    /**
     * Vertical centre of the down arrow: the middle of the band reserved below the view.
     */
    private int arrowBottomY;

    /**
     * Press/release handshake for free scrolling. 0 means just pressed, 1 means update has
     * scrolled at least once, 2 means released before any scroll. In phase 2 update still scrolls
     * one step and then stops, so a quick tap moves the text.
     */
    private int scrollPhase;

    /**
     * Scratch marquee position. updateTitle and updateItem copy their own state in here, call
     * advanceMarquee, and copy the result back.
     */
    private int scrollPos;

    /**
     * Scratch marquee direction: 1 moves the text left (position growing), 0 moves it back.
     */
    private int scrollDir;

    /**
     * Scratch marquee countdown in milliseconds; advanceMarquee adds 40 for each one-pixel step it
     * takes.
     */
    private int scrollTimer;

    /**
     * Default labels stored by setDefaultLabels and applied by init through setLabels; if they are
     * null, the instance keeps its previous labels.
     */
    private static Label normalLabel;

    private static Label selectLabel;

    private static Label headerLabel;

    /**
     * Label for titles, level and page names, the page counter, the stage hint and the prompt
     * line; mainLabelHeight caches its height.
     */
    private Label mainLabel;

    private int mainLabelHeight;

    /**
     * Label for wrapped text in layoutMode 1 and for gallery text; dimLabel is set from it as
     * well.
     */
    private Label subLabel;

    private int subLabelHeight;

    /**
     * Label for one-line rows and choice captions in layoutMode 0; its height sets rowHeight and
     * the gauge bar heights.
     */
    private Label itemLabel;

    private int itemLabelHeight;

    /**
     * Font that wrapText measures with when useLabel is false; it is set to null after each such
     * wrap.
     */
    private static Font font;

    /**
     * Label that wrapText measures with. Callers set it just before the call and wrapText resets
     * it to null, so each wrap needs it set again.
     */
    private static Label measureLabel;

    /**
     * Style number last given to setStyle.
     */
    public int menuType;

    /**
     * When set, drawBackground paints the panel and, on stage screens, the banner sprite.
     */
    private boolean hasFrame;

    /**
     * Draws a 4-pixel border frame around the menu: layout shrinks the size by 8, paint shifts the
     * origin by 4, and the measure methods add 8 back. It also picks the smaller padding.
     */
    private boolean shadowed;

    /**
     * Places the title at sideX/sideY with the screen's width instead of at the menu's top-left
     * with the menu's width.
     */
    private boolean isSideLayout;

    /**
     * Puts the title above the body: paint moves the body down by the title height, and
     * drawBackground may fill a highlight bar behind the title.
     */
    private boolean headerOnTop;

    /**
     * First colour of the panel gradient. When it differs from 16777215, list mode draws tiles
     * instead of the gradient and uses the bare label height as row height.
     */
    private int gradientStart;

    private int gradientEnd;

    /**
     * Top colour of the title and gallery highlight gradients; highlightEnd is the bottom colour.
     */
    private int highlightStart;

    private int highlightEnd;

    /**
     * Fill behind the selected row in list mode when no selectBackdrop sprite is loaded.
     */
    private int selectColor;

    /**
     * When set, layoutItems reserves arrow space even for content that fits, provided at least
     * three rows or lines fit in the arrowed height.
     */
    private boolean autoScroll;

    private int textColor;

    /**
     * Horizontal inset of the item column, taken off both sides of itemWidth: 5 when shadowed, 9
     * otherwise.
     */
    private int padX;

    /**
     * Vertical inset above and below the items: 1 when shadowed, 11 otherwise.
     */
    private int padY;

    /**
     * Title origin used in side layout; layoutItems also adds sideY to the screen's bottom limit.
     */
    private int sideX;

    private int sideY;

    /**
     * Screen size captured in init; screenWidth is the title width in side layout.
     */
    private int screenWidth;

    private int screenHeight;

    /**
     * Soft-key bar height captured in init and subtracted from the bottom limit in layoutItems.
     */
    private int bottomMargin;

    /**
     * 0 lays out one-line selectable rows of equal height; 1 lays out wrapped text that scrolls
     * freely by pixel.
     */
    public int layoutMode;

    /**
     * Origin used by paint(Graphics); layoutItems also reads posY to find the menu's bottom edge.
     */
    public int posX;

    private int posY;

    /**
     * Outer width after the shadow shrink; the width of title, clip and arrows is computed from
     * it.
     */
    private int menuWidth;

    /**
     * Outer height after the shadow shrink; measureHeight subtracts the unused view height from
     * it.
     */
    public int menuHeight;

    /**
     * Length of every per-item array, fixed by init; item indices must stay below it.
     */
    private int itemCount;

    /**
     * Marks a pending result. keyEvent ignores keys while it is set; update returns result once
     * and clears it, and reset clears it too.
     */
    private boolean hasResult;

    /**
     * Slot 0 holds the action (0 for a key or back, 1 for an item chosen or a value changed); slot
     * 1 holds the item code or the key code. The same array is returned each time.
     */
    private final int[] result = new int[2];

    /**
     * Soft-key codes. Slot 0 confirms the selected item, slot 1 yields action 0, and -1 marks an
     * unused slot.
     */
    private final int[] keyCodes = new int[2];

    /**
     * True when any title text, image or sprite is set; when false the title takes no height.
     */
    private boolean hasTitle;

    /**
     * Bit 1 centres the title inside its available width.
     */
    private int titleFlags;

    /**
     * Title marquee position, direction and timer, kept between frames and swapped through the
     * scratch fields.
     */
    private int titleScrollPos;

    private int titleScrollDir;

    private int titleScrollTimer;

    /**
     * Raw title text. A real layout turns it into titleLines and then sets it to null, so later
     * layouts reuse titleLines.
     */
    private String titleText;

    private String[] titleLines;

    private Image titleImage;

    private Sprite titleSprite;

    /**
     * Left shift that centres the title when titleFlags bit 1 is set.
     */
    private int titleOffsetX;

    /**
     * Larger of mainLabelHeight and the icon height, plus 10; 0 without a title. It is also the
     * body's top inset.
     */
    private int titleHeight;

    /**
     * Title text width including 10 pixels of padding; the marquee box is this minus 10.
     */
    private int titleTextWidth;

    /**
     * Title icon width plus 10 pixels of gap, or 0 without an icon.
     */
    private int titleIconWidth;

    /**
     * Left edge of the item column relative to the menu's x.
     */
    private int contentX;

    /**
     * Top of the item view relative to the menu's y; item y values in itemBounds are measured from
     * here.
     */
    private int contentTop;

    /**
     * Width available for item content; on stage screens it is the display width less room for the
     * dots.
     */
    private int itemWidth;

    /**
     * Visible height of the item view; in text mode a real layout snaps it to whole lines.
     */
    private int viewHeight;

    /**
     * Bit 1 centres rows and wrapped lines horizontally; bit 2 lets paint centre short content
     * vertically.
     */
    private int menuFlags;

    /**
     * Item kinds: -1 is an empty slot, 4 a gauge and 5 a choice. isSelectable accepts 0, 3, 4, 5
     * and 7.
     */
    private int[] itemTypes;

    // per item: x, y, width, height
    private int[] itemBounds;

    /**
     * In text mode, the number of wrapped lines beside the item's icon; those lines are indented
     * by the icon width.
     */
    private int[] iconLines;

    /**
     * Text column width per item, including 10 pixels of padding; the selected item's marquee box
     * is this minus 10.
     */
    private int[] textWidths;

    /**
     * Icon column width per item, including a 10-pixel gap; in list mode it is the widest icon of
     * all items.
     */
    private int[] iconWidths;

    /**
     * Image frames per item, indexed by the frame that drawItemIcon picks: 0 normal, 1 selected, 2
     * another state, 3 a value item at value 0.
     */
    private Image[][] itemImages;

    /**
     * Sprite per item; drawItemIcon switches its animation using the same frame numbers as the
     * images.
     */
    private Sprite[] itemSprites;

    /**
     * Raw item text. measureItems turns it into itemLines and, on a real layout, sets it to null.
     */
    private String[] itemTexts;

    /**
     * Text split into display lines: one line in list mode, wrapped lines in text mode.
     */
    private String[][] itemLines;

    /**
     * Selected item index, or -1 when nothing is selectable; it is the index drawn highlighted and
     * returned with action 1.
     */
    public int selectedItem;

    /**
     * Per-item state. State 1 blocks value changes and confirmation, hides soft key 0, and greys
     * the text; state 0 draws normally.
     */
    private int[] itemStates;

    /**
     * Caller's code for each item, copied into result[1] when action 1 fires.
     */
    private int[] itemCodes;

    /**
     * Number of whole rows that fit in the view in list mode; select uses it to place the
     * selection.
     */
    private int pageSize;

    /**
     * Height given to every visible row in list mode.
     */
    private int rowHeight;

    /**
     * Marquee position, direction and timer for the selected item's text; select resets them.
     */
    private int itemScrollPos;

    private int itemScrollDir;

    private int itemScrollTimer;

    /**
     * Width of the choice caption column (0 for gauges); allocated by layoutItems when any value
     * item exists.
     */
    private int[] labelWidths;

    /**
     * Width of the value picture or gauge column, right-aligned at the item's right edge.
     */
    private int[] valueWidths;

    /**
     * Current value per gauge or choice item; arrays are created on the first such item.
     */
    private int[] values;

    /**
     * Number of positions: max + 1 for a gauge, and for a choice the largest of its label count,
     * image count and sprite animation count.
     */
    private int[] maxValues;

    /**
     * Caption per choice value, drawn to the right of the value picture.
     */
    private String[][] valueLabels;

    private Image[][] valueImages;

    private Sprite[] valueSprites;

    /**
     * Gallery pictures indexed by page; entry 30 is drawn for any locked page.
     */
    public static Sprite[] pageSprites;

    /**
     * Sprite drawn behind the selected row instead of a flat fill.
     */
    public static Sprite selectBackdrop;

    /**
     * Mark drawn for a stage rated 6 and for a level whose ten stages are all rated 6.
     */
    public static Sprite markSprite;

    public static Sprite emptySprite;

    /**
     * Empty and filled rating dots for stage rows. Their widths also decide how much room layout
     * leaves beside the rows.
     */
    public static Sprite dotEmpty;

    public static Sprite dotFilled;

    /**
     * Banner per stage screen, indexed as in drawBackground's mapping.
     */
    public static Sprite[] titleSprites;

    /**
     * Tile repeated across the top of the screen by drawTiles.
     */
    public static Sprite tileSprite;

    /**
     * Border pieces used by drawFrame: 0 bottom edge, 1 bottom-left, 2 bottom-right, 3 left edge,
     * 4 right edge, 5 top edge, 6 top-left, 7 top-right.
     */
    public static Sprite[] frameSprites;

    /**
     * Hill and cloud layers drawn by drawPanel at hillX and cloudX, which follow the map camera at
     * half and a quarter of its speed.
     */
    public static Sprite hillSprite;

    public static Sprite cloudSprite;

    /**
     * Animated by update; drawPanel draws hills and clouds when this, hillSprite and cloudSprite
     * are all loaded.
     */
    public static Sprite timerIcon;

    /**
     * Per-level icons copied from iconSprites on each level-map draw.
     */
    public static Sprite[] currentIcons;

    /**
     * Level-map picture loaded by setupScreen; its frame data also holds each level's box on the
     * map.
     */
    public static Sprite backgroundSprite;

    /**
     * Per-level icons used beside level names and above stage lists.
     */
    public static Sprite[] iconSprites;

    public static Sprite leftArrowSprite;

    public static Sprite rightArrowSprite;

    public static Sprite overlaySprite;

    /**
     * Cursor and its shadow, drawn at the screen centre on the map while no transition runs.
     */
    public static Sprite cursorSprite;

    public static Sprite cursorShadow;

    /**
     * Drawn on map spots of locked levels; checkSprite marks finished levels while the blink is
     * on.
     */
    public static Sprite lockSprite;

    public static Sprite checkSprite;

    /**
     * Stage cell drawn on the map for stages beyond the selected level's progress.
     */
    public static Sprite emptyIcon;

    /**
     * Frame for screens 31 to 33; the size of its first frame becomes the content box.
     */
    public static Sprite centerSprite;

    /**
     * Pictures for screens 35, 36 and 37, drawn with the shake offset.
     */
    public static Sprite slideOne;

    public static Sprite slideTwo;

    public static Sprite slideThree;

    public static String[] stageNames;

    /**
     * When true, refreshSoftKeys puts text-mode scrolling back to the top; init sets it and
     * keepScrollPosition clears it.
     */
    public static boolean resetScroll;

    /**
     * Shake offset, its timer and the number of shakes left. update picks a new random signed
     * offset every 100 ms while slideCount is positive.
     */
    public static int slideOffset;

    public static int slideTimer;

    public static int slideCount;

    /**
     * Blink state toggled every 500 ms by update; it gates the level check marks.
     */
    public static boolean cursorVisible;

    public static int blinkTimer;

    /**
     * Asks update to select and name the highest level whose progress is above -1.
     */
    public static boolean restoreRequested;

    /**
     * Level whose progress value update selects as an item, then resets to -1; -1 means nothing
     * pending.
     */
    public static int pendingLevel;

    /**
     * Screen x of the hills and clouds, recomputed each update from currentX.
     */
    public static int hillX;

    public static int cloudX;

    /**
     * Current gallery page, 0 to 29.
     */
    public static int pageIndex;

    public static int pageCount;

    /**
     * Text for the prompt line, loaded in init from string 207.
     */
    public static String promptText;

    /**
     * Horizontal offset of the gallery strip. It is set to half the screen width on a page change
     * and eased back to 0.
     */
    public static int pageSlide;

    /**
     * Easing duration and elapsed time in milliseconds, shared by the gallery slide and the name
     * setters.
     */
    public static int slideDuration;

    public static int slideElapsed;

    public static boolean pageSliding;

    /**
     * Down-arrow height plus 5; the gallery keeps this gap below its picture band.
     */
    public static int pageFooterHeight;

    /**
     * 0 for an unlocked page, 30 for a locked one. The gallery reads item pageBase + pageIndex, so
     * its menu needs entries 0 to 59.
     */
    public static int pageBase;

    public static String[] pageNames;

    /**
     * Name of the current gallery page, scrolled by scrollPageName when wider than textAreaWidth.
     */
    public String pageName;

    /**
     * Its width is used to centre the prompt line below an item sprite.
     */
    public static String extraText;

    /**
     * Room for the page name between the two arrows, with 10 pixels of gap on each side.
     */
    public int textAreaWidth;

    public int pageNameWidth;

    /**
     * Current x shift of the page name and its step per update (0 when it fits, otherwise -1 or
     * 1).
     */
    public int pageNameOffset;

    public int pageNameDir;

    /**
     * Milliseconds left in the pause at either end of a level- or page-name bounce; reset to 1000.
     */
    public static int scrollDelay;

    /**
     * Map camera state: 0 is still, -1 moves to the previous level, 1 to the next. While nonzero,
     * update eases the camera and returns null.
     */
    public static int transitionMode;

    /**
     * Level-name marquee: x shift, step, the space right of the icon, and the name's width.
     */
    public int levelNameOffset;

    public int levelNameDir;

    public int levelNameSpace;

    public int levelNameWidth;

    /**
     * Map camera target; currentX and currentY ease toward it over transitionTime.
     */
    public static int targetX;

    /**
     * Camera position: the map is drawn so this point sits at the screen's horizontal centre.
     */
    public static int currentX;

    public static int targetY;

    public static int currentY;

    public static int transitionTime;

    /**
     * Lock and done flags computed by setupScreen; the was* arrays are refreshed from game on each
     * map draw.
     */
    public static boolean[] isLocked;

    public static boolean[] isDone;

    public static boolean[] wasLocked;

    public static boolean[] wasDone;

    /**
     * Level names formatted as "n. name"; drawLevelMap reads them through levelLabelCopy.
     */
    public static String[] levelLabels;

    public static String[] levelLabelCopy;

    /**
     * Centre of each level's box on the map, taken from the background sprite's frame data.
     */
    public static int[] levelX;

    public static int[] levelY;

    /**
     * Selects the special screen behaviour in layout, update, paint and keyEvent.
     */
    public int screenState;

    /**
     * Label for locked levels and unreached stages; setLabels ties it to subLabel.
     */
    private Label dimLabel;

    private int dimLabelHeight;

    /**
     * When true, drawPanel tiles the background, the title highlight is skipped, and text items
     * after the first move down 2 pixels.
     */
    public static boolean sfxEnabled;

    /**
     * Shared game state read for progress, ratings, phase and display size; it must be set before
     * special screens lay out or draw.
     */
    public static GameState game;

    /**
     * "n/30" page counter, built lazily and rebuilt on each page change.
     */
    public String pageLabel;

    public String[] worldNameLines;

    /**
     * Builds the level-map data for screen 15 and does nothing for other screens. It loads the map
     * sprite and walks its frame data: one leading value, then five values per level, the last
     * four being x, y, width and height. Each level's centre is x + width/2 and y + height/2; a
     * box at 40 with width 20 gives a centre of 50. It then fills the labels and lock flags and
     * points the camera at level 0.
     */
    public final void setupScreen() {
        switch (screenState) {
            case 15:
                {
                    backgroundSprite = new Sprite(Sprite.load(524335), false);
                    backgroundSprite.setAnimation(0, 0, false);
                    short[] data = backgroundSprite.getFrameData();
                    int offset = backgroundSprite.dataOffset;
                    // Fixed at ten levels; the loop below reads exactly ten records.
                    levelLabels = new String[10];
                    currentIcons = new Sprite[10];
                    isLocked = new boolean[10];
                    wasLocked = new boolean[10];
                    isDone = new boolean[10];
                    wasDone = new boolean[10];
                    levelLabelCopy = new String[10];
                    levelX = new int[10];
                    levelY = new int[10];
                    // Text ids of the ten levels. buildWorldName uses the same ids: screen 16
                    // shows level 0 and screens 17 to 25 show levels 9 down to 1.
                    int[] textIds = {65, 66, 67, 68, 69, 70, 71, 72, 73, 74};
                    // Skips the value before the first record.
                    offset++;
                    for (int i = 0; i < textIds.length; i++) {
                        levelLabels[i] = new StringBuffer().append(i + 1).append(". ").append(Display2.getString(textIds[i])).toString();
                        // A progress of -1 or below marks the level locked.
                        isLocked[i] = game.levelProgress[i] <= -1;
                        isDone[i] = game.levelProgress[i] == 0;
                        // Skips the first value of each five-value record.
                        offset++;
                        levelX[i] = data[offset++];
                        levelY[i] = data[offset++];
                        short frameWidth = data[offset++];
                        short frameHeight = data[offset++];
                        levelX[i] += frameWidth / 2;
                        levelY[i] += frameHeight / 2;
                    }
                    // the third and fourth map positions are stored swapped
                    int swapX = levelX[2];
                    int swapY = levelY[2];
                    levelX[2] = levelX[3];
                    levelY[2] = levelY[3];
                    levelX[3] = swapX;
                    levelY[3] = swapY;
                    // The first level's lock flag is recomputed after the swap, and it is never
                    // marked done.
                    isLocked[0] = game.levelProgress[0] <= -1;
                    isDone[0] = false;
                    // Centres the camera and the name on level 0 at entry; no transition runs.
                    setLevelName(0, false);
                    transitionMode = 0;
                    break;
                }
            default:
                break;
        }
    }

    private static boolean isSfxEnabled() {
        return sfxEnabled;
    }

    /**
     * Points the camera at a level and lays out its name in the space right of the level icon. The
     * left edge matches drawLevelMap: half a stage cell, plus the arrow and a 10-pixel gap, plus
     * half the icon and 2. With width 176, an arrow of 8 and an icon of 16, left is 7+18+10 = 35
     * and right is 176-8-10 = 158, giving a space of 123. An 80-pixel name is centred at
     * (123-80)/2 = 21. A wider name starts a marquee moving left.
     */
    public final void setLevelName(int index, boolean fullWidth) {
        scrollDelay = 1000;
        slideElapsed = 0;
        slideDuration = 1000;
        currentX = levelX[index];
        currentY = levelY[index];
        String name;
        int left;
        int right;
        if (fullWidth) {
            name = levelLabels[index];
            // Full-width variant: no arrow margin on the left, and the name may run to the screen
            // edge.
            left = (Display2.getWidth() - 2 * (leftArrowSprite.getWidth() + 10)) / 10 / 2 + iconSprites[index].getWidth() / 2 + 2;
            right = Display2.getWidth();
        } else {
            name = levelLabels[index];
            left = (Display2.getWidth() - 2 * (leftArrowSprite.getWidth() + 10)) / 10 / 2 + leftArrowSprite.getWidth() + 10 + iconSprites[index].getWidth() / 2 + 2;
            right = Display2.getWidth() - rightArrowSprite.getWidth() - 10;
        }
        levelNameWidth = mainLabel.stringWidth(name);
        levelNameSpace = right - left;
        levelNameOffset = 0;
        levelNameDir = 0;
        // Overflowing names start at offset 0 with direction -1; scrollLevelName pauses there
        // first.
        if (levelNameWidth > levelNameSpace) {
            levelNameDir = -1;
            return;
        }
        levelNameOffset = (levelNameSpace - levelNameWidth) / 2;
    }

    /**
     * Recomputes the gallery page name, its centring or marquee, and pageBase. It resets the pause
     * timer so a new name waits before it scrolls. It needs mainLabel, pageNames,
     * rightArrowSprite, downArrow and game to be set; setStyle calls it when entering screen 29.
     */
    public final void updatePageName() {
        scrollDelay = 1000;
        slideElapsed = 0;
        slideDuration = 1000;
        pageName = pageNames[pageIndex];
        pageNameWidth = mainLabel.stringWidth(pageName);
        textAreaWidth = Display2.getWidth() - 2 * rightArrowSprite.getWidth() - 20;
        pageNameOffset = 0;
        pageNameDir = 0;
        if (pageNameWidth > textAreaWidth) {
            pageNameDir = -1;
        } else {
            pageNameOffset = (textAreaWidth - pageNameWidth) / 2;
        }
        // A locked page reads items 30 onward for its text and height.
        if (game.pageUnlocked[pageIndex]) {
            pageBase = 0;
        } else {
            pageBase = 30;
        }
        pageFooterHeight = downArrow.getHeight() + 5;
    }

    /**
     * Bounces the page name one pixel per update while it overflows. At either end (offset 0, or
     * |offset| at least the overflow) it first waits scrollDelay milliseconds. With a 30-pixel
     * overflow the offset runs 0, -1, …, -30, pauses about a second, then comes back.
     */
    private void scrollPageName(int dt) {
        if (pageNameDir != 0) {
            if (scrollDelay > 0 && (Math.abs(pageNameOffset) == 0 || Math.abs(pageNameOffset) >= pageNameWidth - textAreaWidth)) {
                scrollDelay -= dt;
                return;
            }
            scrollDelay = 1000;
            pageNameOffset += pageNameDir;
            // After stepping onto an end, the direction flips so the next move goes back after the
            // pause.
            if (Math.abs(pageNameOffset) == 0 || Math.abs(pageNameOffset) >= pageNameWidth - textAreaWidth) {
                pageNameDir *= -1;
            }
        }
    }

    /**
     * Same bounce as scrollPageName for the level name, measured against levelNameSpace.
     */
    private void scrollLevelName(int dt) {
        if (levelNameDir != 0) {
            if (scrollDelay > 0 && (Math.abs(levelNameOffset) == 0 || Math.abs(levelNameOffset) >= levelNameWidth - levelNameSpace)) {
                scrollDelay -= dt;
                return;
            }
            scrollDelay = 1000;
            levelNameOffset += levelNameDir;
            if (Math.abs(levelNameOffset) == 0 || Math.abs(levelNameOffset) >= levelNameWidth - levelNameSpace) {
                levelNameDir *= -1;
            }
        }
    }

    /**
     * Paints the gallery. It draws the title panel and body, then a strip of five pictures spaced
     * half a screen apart, then arrows, the "n/30" counter and the page name. The centre picture
     * is at displayWidth/2 + pageSlide, so as pageSlide eases to 0 the strip slides into place. It
     * leaves layoutMode at 1.
     */
    private void drawGallery(Graphics graphics, int x, int y, int width, int height, int titleX, int titleY, int titleH) {
        // Vertical middle of the band between the title and the footer, where the pictures are
        // centred.
        int imageY = titleY + titleH + (contentTop - pageFooterHeight - titleH - 10) / 2;
        graphics.setClip(0, 0, Display2.getWidth(), Display2.getHeight());
        // drawPanel tests layoutMode, so the title is drawn under list-mode rules and the body
        // under text-mode rules.
        layoutMode = 0;
        drawPanel(graphics, x, titleY, width, titleH);
        layoutMode = 1;
        drawPanel(graphics, x, y, width, height);
        if (hasTitle) {
            int left = titleX + titleOffsetX;
            drawTitleBackground(graphics, 0, titleY + titleH, game.displayWidth, contentTop - pageFooterHeight - titleH - 10);
            drawTitle(graphics, left, titleY, titleH);
        }
        drawFrame(graphics, -20, titleY + titleH, game.displayWidth + 40, contentTop - pageFooterHeight - titleH - 10);
        // five pages around the current one; locked pages use the last sprite
        if (game.pageUnlocked[(pageIndex + 30 - 2) % 30]) {
            // Adding 30 keeps the index non-negative: on page 0 the leftmost picture is (0+28)%30
            // = 28.
            pageSprites[(pageIndex + 30 - 2) % 30].draw(graphics, -(game.displayWidth / 2) + pageSlide, imageY);
        } else {
            pageSprites[30].draw(graphics, -(game.displayWidth / 2) + pageSlide, imageY);
        }
        if (game.pageUnlocked[(pageIndex + 30 - 1) % 30]) {
            pageSprites[(pageIndex + 30 - 1) % 30].draw(graphics, pageSlide, imageY);
        } else {
            pageSprites[30].draw(graphics, pageSlide, imageY);
        }
        if (game.pageUnlocked[pageIndex]) {
            pageSprites[pageIndex].draw(graphics, game.displayWidth / 2 + pageSlide, imageY);
        } else {
            pageSprites[30].draw(graphics, game.displayWidth / 2 + pageSlide, imageY);
        }
        if (game.pageUnlocked[(pageIndex + 1) % 30]) {
            pageSprites[(pageIndex + 1) % 30].draw(graphics, game.displayWidth + pageSlide, imageY);
        } else {
            pageSprites[30].draw(graphics, game.displayWidth + pageSlide, imageY);
        }
        if (game.pageUnlocked[(pageIndex + 2) % 30]) {
            pageSprites[(pageIndex + 2) % 30].draw(graphics, game.displayWidth + game.displayWidth / 2 + pageSlide, imageY);
        } else {
            pageSprites[30].draw(graphics, game.displayWidth + game.displayWidth / 2 + pageSlide, imageY);
        }
        // Both arrows sit at the same height, just above the counter and name area.
        leftArrowSprite.draw(graphics, leftArrowSprite.getWidth() / 2 + 10, contentTop - pageFooterHeight - titleH - 10);
        rightArrowSprite.draw(graphics, Display2.getWidth() - rightArrowSprite.getWidth() / 2 - 10, contentTop - pageFooterHeight - titleH - 10);
        if (pageLabel == null) {
            pageLabel = new StringBuffer().append(pageIndex + 1).append("/").append(30).toString();
        }
        // Clips to the space between the arrows so a scrolling name cannot draw over them.
        graphics.setClip(leftArrowSprite.getWidth() + 10, 0, textAreaWidth, Display2.getHeight());
        int labelWidth = mainLabel.stringWidth(pageLabel);
        // Portrait screens keep the whole footer gap; landscape keeps only half of it.
        if (game.displayHeight > game.displayWidth) {
            mainLabel.drawString(graphics, pageLabel, Display2.getWidth() / 2 - labelWidth / 2, contentTop - pageFooterHeight - titleH - 5 - mainLabelHeight, Graphics.TOP | Graphics.LEFT);
        } else {
            mainLabel.drawString(graphics, pageLabel, Display2.getWidth() / 2 - labelWidth / 2, contentTop - pageFooterHeight / 2 - titleH - 5 - mainLabelHeight, Graphics.TOP | Graphics.LEFT);
        }
        if (game.displayHeight > game.displayWidth) {
            mainLabel.drawString(graphics, pageName, leftArrowSprite.getWidth() + 10 + pageNameOffset, contentTop - pageFooterHeight - titleH - 10, Graphics.TOP | Graphics.LEFT);
            return;
        }
        mainLabel.drawString(graphics, pageName, leftArrowSprite.getWidth() + 10 + pageNameOffset, contentTop - pageFooterHeight / 2 - titleH - 10, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Paints the level map for screen 15. The background is shifted left by currentX so the camera
     * point is centred. It then draws the cursor and shadow at the centre, locks, full-completion
     * marks and blinking checks on each level, a row of ten stage cells for the selected level,
     * its icon and clipped name, and end-stop arrows. The stage row and arrows are hidden while
     * the camera moves.
     */
    private void drawLevelMap(Graphics graphics, int titleX, int titleY, int titleW, int titleH) {
        // Called with an empty rectangle, so the gradient branch paints nothing and only the tiled
        // background shows.
        drawPanel(graphics, 0, 0, 0, 0);
        int cursorShift = 0;
        if (transitionMode == 0) {
            // On the last level the cursor and shadow are raised by half the cursor height.
            if (selectedItem == 9) {
                cursorShift = -cursorSprite.getHeight() / 2;
            }
            cursorShadow.draw(graphics, game.displayWidth / 2, game.displayHeight / 2 + backgroundSprite.getHeight() / 3 + currentY + cursorShift);
        }
        // The map's vertical position does not follow the camera; levels are placed relative to
        // levelY[0].
        backgroundSprite.draw(graphics, game.displayWidth / 2 - currentX, game.displayHeight / 2 + backgroundSprite.getHeight() / 3 - levelY[0]);
        for (int i = 0; i < levelLabels.length; i++) {
            levelLabelCopy[i] = levelLabels[i];
            currentIcons[i] = iconSprites[i];
            // read live: progress changes (play, the cheat, a reset) while the map stays built
            wasLocked[i] = game.levelProgress[i] <= -1;
            // Level 0 never gets a check mark.
            wasDone[i] = i > 0 && game.levelProgress[i] == 0;
        }
        if (transitionMode == 0) {
            cursorSprite.draw(graphics, game.displayWidth / 2, game.displayHeight / 2 + backgroundSprite.getHeight() / 3 + currentY + cursorShift);
        }
        for (int i = 0; i < levelLabels.length; i++) {
            if (wasLocked[i]) {
                lockSprite.draw(graphics, game.displayWidth / 2 + levelX[i] - currentX, game.displayHeight / 2 + backgroundSprite.getHeight() / 3 + levelY[i] - levelY[0]);
            }
            // A level counts as fully done when all ten of its stage ratings are 6.
            boolean allDone = true;
            for (int stage = 0; stage < 10; stage++) {
                if (game.stageRatings[i * 10 + stage] != 6) {
                    allDone = false;
                }
            }
            if (allDone) {
                markSprite.draw(graphics, game.displayWidth / 2 + levelX[i] - currentX + markSprite.getWidth(),
                        game.displayHeight / 2 + backgroundSprite.getHeight() / 3 + levelY[i] - levelY[0] + markSprite.getHeight() / 2);
            }
            if (wasDone[i] && cursorVisible) {
                checkSprite.draw(graphics, game.displayWidth / 2 + levelX[i] - currentX, game.displayHeight / 2 + backgroundSprite.getHeight() / 3 + levelY[i] - levelY[0]);
            }
        }
        // Splits the width between the arrows into ten stage cells; left is the centre of the
        // first cell. With width 176 and an arrow of 8, cells are 14 wide and stage k is centred
        // at 25 + 14k.
        int cellWidth = (Display2.getWidth() - 2 * (leftArrowSprite.getWidth() + 10)) / 10;
        int left = cellWidth / 2 + leftArrowSprite.getWidth() + 10;
        if (transitionMode == 0) {
            for (int stage = 0; stage < 10; stage++) {
                // Stages beyond the level's progress get the empty icon, stages rated 6 the mark,
                // and the rest emptySprite.
                if (game.levelProgress[selectedItem] < stage) {
                    emptyIcon.draw(graphics, cellWidth * stage + left, game.displayHeight / 3 + emptyIcon.getHeight() / 2);
                } else if (game.stageRatings[selectedItem * 10 + stage] == 6) {
                    markSprite.draw(graphics, cellWidth * stage + left, game.displayHeight / 3 + markSprite.getHeight() / 2);
                } else {
                    emptySprite.draw(graphics, cellWidth * stage + left, game.displayHeight / 3 + markSprite.getHeight() / 2);
                }
            }
        }
        String name = levelLabelCopy[selectedItem];
        currentIcons[selectedItem].draw(graphics, left, game.displayHeight / 3 - mainLabelHeight + currentIcons[selectedItem].getHeight() / 2);
        int textX = left + (currentIcons[selectedItem].getWidth() / 2 + 2);
        // Clips the name to the space computed by setLevelName, plus 2 pixels.
        graphics.setClip(textX, 0, levelNameSpace + 2, game.displayHeight);
        mainLabel.drawString(graphics, name, textX + levelNameOffset, game.displayHeight / 3 - mainLabelHeight, Graphics.TOP);
        if (transitionMode == 0) {
            graphics.setClip(0, 0, game.displayWidth, game.displayHeight);
            // The left arrow is hidden on the first level and the right arrow on the last.
            if (selectedItem != 0) {
                leftArrowSprite.draw(graphics, leftArrowSprite.getWidth() / 2 + 10, game.displayHeight / 3);
            }
            if (selectedItem != 9) {
                rightArrowSprite.draw(graphics, Display2.getWidth() - rightArrowSprite.getWidth() / 2 - 10, game.displayHeight / 3);
            }
        }
        if (hasTitle) {
            if (headerOnTop) {
                graphics.setClip(titleX, titleY, titleW, titleH);
            }
            // The title is drawn clipped to its own height.
            int titleLeft = titleX + titleOffsetX;
            graphics.setClip(titleLeft, titleY, titleW, titleHeight);
            drawTitle(graphics, titleLeft, titleY, titleH);
        }
    }

    /**
     * Stores the default labels for all later init calls; call it before init.
     */
    public static void setDefaultLabels(Label normal, Label select, Label header) {
        normalLabel = normal;
        selectLabel = select;
        headerLabel = header;
    }

    /**
     * Stores the scroll arrows and measures the tallest animation of each plus 2 pixels. The loops
     * leave each sprite on its last animation; reset and init-time layouts restore animation 0
     * where needed.
     */
    public static void setArrows(Sprite up, Sprite down) {
        upArrow = up;
        downArrow = down;
        maxTopHeight = 0;
        for (int i = 0; i < up.getAnimationCount(); i++) {
            up.setAnimation(i, -1, true);
            maxTopHeight = Math.max(maxTopHeight, up.getHeight() + 2);
        }
        maxBottomHeight = 0;
        for (int i = 0; i < down.getAnimationCount(); i++) {
            down.setAnimation(i, -1, true);
            maxBottomHeight = Math.max(maxBottomHeight, down.getHeight() + 2);
        }
    }

    /**
     * Starts a fresh menu with itemCount empty slots, no selection, no title and no soft keys. It
     * applies the default labels and style 3 on screen 0, then captures the screen size and
     * soft-key height. setDefaultLabels must run first. setStyle can be called again afterwards to
     * change the screen.
     */
    public final void init(int layoutMode, int itemCount, int menuFlags) {
        this.layoutMode = layoutMode;
        selectedItem = -1;
        scrollOffset = 0;
        scrollDirection = 0;
        this.menuFlags = menuFlags;
        scrollAccum = 0;
        resetScroll = true;
        promptText = Display2.getString(207);
        titleFlags = menuFlags;
        itemTypes = new int[itemCount];
        // -1 marks each slot empty, so isSelectable skips it and setItem knows there is nothing to
        // remove.
        for (int i = 0; i < itemCount; i++) {
            itemTypes[i] = -1;
        }
        itemTexts = new String[itemCount];
        itemLines = new String[itemCount][];
        itemCodes = new int[itemCount];
        itemStates = new int[itemCount];
        itemImages = new Image[itemCount][];
        itemSprites = new Sprite[itemCount];
        this.itemCount = itemCount;
        // Marquees start moving text left.
        titleScrollDir = 1;
        hasTitle = false;
        itemScrollDir = 1;
        keyCodes[0] = -1;
        keyCodes[1] = -1;
        setLabels(normalLabel, selectLabel, headerLabel);
        setStyle(0, 3);
        screenWidth = Display2.getWidth();
        screenHeight = Display2.getHeight();
        bottomMargin = Display2.getSoftKeyHeight();
    }

    /**
     * Slot 0 is the confirm key and slot 1 the back key; refreshSoftKeys shows whichever are set.
     */
    public final void setKeyCode(int code, int slot) {
        keyCodes[slot] = code;
    }

    /**
     * Sets the screen and the visual style. Styles 1 to 5 set frame, colours, title placement,
     * shadow and autoScroll. Style 8 runs setupScreen. Other numbers keep the previous flags.
     * Padding is then derived from the shadow flag. Entering screen 29 refreshes the page name at
     * once.
     */
    public final void setStyle(int screen, int menuType) {
        screenState = screen;
        if (screen == 29) {
            updatePageName();
        }
        switch (menuType) {
            case 1:
                hasFrame = true;
                gradientStart = 16777215;
                gradientEnd = 16777215;
                isSideLayout = false;
                headerOnTop = false;
                textColor = 0;
                selectColor = 9486550;
                shadowed = false;
                autoScroll = true;
                break;
            case 2:
                hasFrame = true;
                gradientStart = 16773276;
                gradientEnd = 16776957;
                isSideLayout = false;
                headerOnTop = true;
                highlightStart = 16556288;
                highlightEnd = 14640896;
                textColor = 0;
                selectColor = 16776960;
                shadowed = true;
                autoScroll = true;
                break;
            case 3:
                hasFrame = true;
                gradientStart = 16773276;
                gradientEnd = 16776957;
                isSideLayout = false;
                headerOnTop = true;
                highlightStart = 16556288;
                highlightEnd = 14640896;
                textColor = 0;
                // Framed screens 31 to 33 draw the selection with the normal label as well.
                if (screenState == 31 || screenState == 32 || screenState == 33) {
                    textColor = 16777215;
                    setLabels(normalLabel, normalLabel, headerLabel);
                }
                selectColor = 16776960;
                shadowed = false;
                autoScroll = true;
                break;
            case 4:
                hasFrame = true;
                gradientStart = 16773276;
                gradientEnd = 16776957;
                isSideLayout = true;
                headerOnTop = true;
                highlightStart = 16556288;
                highlightEnd = 14640896;
                textColor = 0;
                selectColor = 16776960;
                shadowed = true;
                autoScroll = false;
                break;
            case 5:
                hasFrame = true;
                gradientStart = 16773276;
                gradientEnd = 16776957;
                isSideLayout = false;
                headerOnTop = true;
                textColor = 0;
                selectColor = 16776960;
                shadowed = true;
                autoScroll = false;
                break;
            case 8:
                setupScreen();
                break;
            default:
                break;
        }
        // A shadowed menu already loses 4 pixels per side to the frame, so it uses tighter
        // padding.
        if (shadowed) {
            padX = 5;
            padY = 1;
        } else {
            padX = 9;
            padY = 11;
        }
        this.menuType = menuType;
    }

    /**
     * Sets the title from text and/or an image. It clears the cached title lines and the stage
     * hint so the next layout rebuilds them.
     */
    public final void setTitle(String titleText, Image titleImage, int titleFlags) {
        hasTitle = titleText != null || titleImage != null;
        this.titleText = titleText;
        this.titleImage = titleImage;
        this.titleFlags = titleFlags;
        titleLines = null;
        worldNameLines = null;
    }

    private void buildWorldName() {
        worldNameLines = new String[2];
        worldNameLines[0] = "";
        worldNameLines[1] = "";
        switch (screenState) {
            case 16:
                worldNameLines[0] = Display2.getString(65);
                return;
            case 17:
                worldNameLines[0] = Display2.getString(74);
                return;
            case 18:
                worldNameLines[0] = Display2.getString(73);
                return;
            case 19:
                worldNameLines[0] = Display2.getString(72);
                return;
            case 20:
                worldNameLines[0] = Display2.getString(71);
                return;
            case 21:
                worldNameLines[0] = Display2.getString(70);
                return;
            case 22:
                worldNameLines[0] = Display2.getString(69);
                return;
            case 23:
                worldNameLines[0] = Display2.getString(68);
                return;
            case 24:
                worldNameLines[0] = Display2.getString(67);
                return;
            case 25:
                worldNameLines[0] = Display2.getString(66);
                return;
            default:
                worldNameLines[0] = "";
                return;
        }
    }

    /**
     * Sprite variant: a sprite alone is enough to make a title.
     */
    public final void setTitle(String text, Sprite titleSprite, int flags) {
        setTitle(text, (Image) null, flags);
        hasTitle |= titleSprite != null;
        this.titleSprite = titleSprite;
    }

    /**
     * Puts an item into a slot, first removing any item already there so its selection and value
     * data are cleared. The index must be below itemCount.
     */
    public final void setItem(int index, int type, String text, Image[] images, int code) {
        if (itemTypes[index] != -1) {
            removeItem(index);
        }
        itemTypes[index] = type;
        itemCodes[index] = code;
        itemImages[index] = images;
        itemTexts[index] = text;
    }

    public final void setItem(int index, int type, String text, Sprite sprite, int code) {
        setItem(index, type, text, (Image[]) null, code);
        itemSprites[index] = sprite;
    }

    /**
     * Creates a choice item (type 5) starting at value 0. The values, maxValues, valueLabels,
     * valueImages and valueSprites arrays are created on the first value item. Its position count
     * is the larger of the label and image counts: 3 labels and 2 images give 3.
     */
    public final void setChoiceItem(int index, String text, Image[] images, String[] labels, Image[] choiceImages, int code) {
        setItem(index, 5, text, images, code);
        if (values == null) {
            values = new int[itemCount];
            maxValues = new int[itemCount];
        }
        values[index] = 0;
        maxValues[index] = labels != null ? labels.length : 0;
        if (valueLabels == null) {
            valueLabels = new String[itemCount][];
        }
        valueLabels[index] = labels;
        // maxValues was set from the labels just above; images can only raise it.
        maxValues[index] = Math.max(maxValues[index], choiceImages != null ? choiceImages.length : 0);
        if (valueImages == null) {
            valueImages = new Image[itemCount][];
        }
        valueImages[index] = choiceImages;
        if (valueSprites == null) {
            valueSprites = new Sprite[itemCount];
        }
    }

    /**
     * Sprite variant: each animation of the choice sprite is also a possible value.
     */
    public final void setChoiceItem(int index, String text, Sprite sprite, String[] labels, Sprite choiceSprite, int code) {
        setChoiceItem(index, text, (Image[]) null, labels, (Image[]) null, code);
        maxValues[index] = Math.max(maxValues[index], choiceSprite != null ? choiceSprite.getAnimationCount() : 0);
        itemSprites[index] = sprite;
        valueSprites[index] = choiceSprite;
    }

    /**
     * Creates a gauge item (type 4) with positions 0..max; max 5 stores 6, and keyEvent clamps the
     * value to 0..5.
     */
    public final void setGaugeItem(int index, String text, Image[] images, int value, int max, int code) {
        setItem(index, 4, text, images, code);
        if (values == null) {
            values = new int[itemCount];
            maxValues = new int[itemCount];
        }
        values[index] = value;
        maxValues[index] = max + 1;
    }

    public final void setGaugeItem(int index, String text, Sprite sprite, int value, int max, int code) {
        setGaugeItem(index, text, (Image[]) null, value, max, code);
        itemSprites[index] = sprite;
    }

    /**
     * Empties a slot. If it held the selection, the selection moves to the next selectable item.
     * If that search wrapped to a lower index, it takes the previous selectable item instead: with
     * items 0 to 4, removing 4 first finds 0, then falls back to 3.
     */
    public final void removeItem(int index) {
        if (itemTypes[index] != -1 && selectedItem == index) {
            selectedItem = nextSelectable(index);
            if (selectedItem < index) {
                selectedItem = prevSelectable(index);
            }
        }
        // The value arrays exist only after a value item was added, hence the null checks.
        if (itemImages != null) {
            itemImages[index] = null;
        }
        if (valueImages != null) {
            valueImages[index] = null;
        }
        if (itemSprites != null) {
            itemSprites[index] = null;
        }
        if (valueSprites != null) {
            valueSprites[index] = null;
        }
        itemTexts[index] = null;
        itemLines[index] = null;
        itemTypes[index] = -1;
        if (valueLabels != null) {
            valueLabels[index] = null;
        }
    }

    /**
     * Sets up to three labels and caches their heights; a null argument keeps the current label.
     * dimLabel tracks subLabel.
     */
    public final void setLabels(Label mainLabel, Label subLabel, Label itemLabel) {
        if (mainLabel != null) {
            this.mainLabel = mainLabel;
            mainLabelHeight = mainLabel.getHeight();
        }
        if (subLabel != null) {
            this.subLabel = subLabel;
            subLabelHeight = subLabel.getHeight();
        }
        if (itemLabel != null) {
            this.itemLabel = itemLabel;
            itemLabelHeight = itemLabel.getHeight();
        }
        if (subLabel != null) {
            dimLabel = this.subLabel;
            dimLabelHeight = subLabel.getHeight();
        }
    }

    /**
     * Returns the narrowest outer width the content needs, from a measure-only layout with
     * unlimited height. It takes the widest item plus the side padding, or the title width when
     * the title is not in side layout, plus 8 when shadowed. With width 176 and padX 9, itemWidth
     * is 158; a widest item of 100 needs 176-(158-100) = 118.
     */
    public final int measureWidth(int width) {
        layout(width, Integer.MAX_VALUE, true);
        int titleWidth = 0;
        if (!isSideLayout) {
            titleWidth = Math.max(0, titleTextWidth + titleIconWidth);
        }
        int widest = 0;
        for (int i = 0; i < itemCount; i++) {
            widest = Math.max(widest, itemBounds[i * 4 + 2]);
        }
        int needed = Math.max(titleWidth, menuWidth - (itemWidth - widest));
        if (shadowed) {
            needed += 8;
        }
        return needed;
    }

    /**
     * Returns the outer height needed, from a measure-only layout. The visible content is rounded
     * down to whole lines or rows, and the unused part of the view is removed. With viewHeight
     * 120, contentSize 200 and rowHeight 18, 108 stays visible and the result is menuHeight - 12,
     * plus 8 when shadowed.
     */
    public final int measureHeight(int width, int height) {
        layout(width, height, true);
        int visible = Math.min(viewHeight, contentSize);
        if (layoutMode == 1) {
            int lineHeight = subLabelHeight + 5;
            visible = visible / lineHeight * lineHeight;
        } else if (layoutMode == 0) {
            visible = visible / rowHeight * rowHeight;
        }
        int needed = menuHeight - (viewHeight - visible);
        if (shadowed) {
            needed += 8;
        }
        return needed;
    }

    /**
     * Real layout at the given outer size; it consumes raw texts into lines and fixes the
     * selection.
     */
    public final void setSize(int width, int height) {
        layout(width, height, false);
    }

    /**
     * Sizes the menu: it derives itemWidth and contentX for the screen, lays out the title and
     * items, and for a real layout sets pageSize and the selection. measureOnly stops before any
     * selection or scroll change and keeps raw texts for later.
     */
    private void layout(int menuWidth, int menuHeight, boolean measureOnly) {
        if (shadowed) {
            menuWidth -= 8;
            menuHeight -= 8;
        }
        this.menuWidth = menuWidth;
        this.menuHeight = menuHeight;
        contentX = padX;
        if (screenState != 16 && screenState != 25 && screenState != 24 && screenState != 23 && screenState != 22
                && screenState != 21 && screenState != 20 && screenState != 19 && screenState != 18 && screenState != 17) {
            // The item column loses padX on both sides.
            itemWidth = menuWidth - (padX << 1);
        } else if (dotEmpty.getWidth() == dotFilled.getWidth()) {
            itemWidth = game.displayWidth - 7 * dotEmpty.getWidth();
        } else {
            itemWidth = game.displayWidth - 6 * dotEmpty.getWidth();
        }
        if (screenState == 31 || screenState == 32 || screenState == 33) {
            // the width of the frame's first part
            short frameWidth = centerSprite.getFrameData()[centerSprite.dataOffset + 4];
            // The content box is the frame's width, centred on the screen.
            contentX = (Display2.getWidth() - frameWidth) / 2;
            itemWidth = frameWidth;
        }
        layoutTitle(measureOnly);
        layoutItems(measureOnly);
        if (measureOnly) {
            return;
        }
        if (layoutMode == 0) {
            pageSize = viewHeight / rowHeight;
        }
        // A selectable index stays put. A non-selectable one is resolved by stepping forward, then
        // back: with 0 and 2 selectable and 1 not, 1 becomes 2 and then 0.
        if (selectedItem == -1) {
            selectedItem = 0;
        }
        selectedItem = nextSelectable(selectedItem);
        if (selectedItem != -1) {
            selectedItem = prevSelectable(selectedItem);
        }
        // Zero first, so select computes the window from the top.
        scrollOffset = 0;
        if (selectedItem != -1) {
            select(selectedItem);
        }
    }

    /**
     * layoutItems reads posY, so the bottom edge computed by this layout uses the posY held before
     * the new value is stored.
     */
    public final void setBounds(int posX, int posY, int width, int height) {
        setSize(width, height);
        this.posX = posX;
        this.posY = posY;
    }

    /**
     * Prepares the menu to be shown again: it drops any pending result, redraws the soft keys,
     * stops free scrolling, restarts the title marquee and puts both arrows on animation 0.
     */
    public final void reset() {
        hasResult = false;
        refreshSoftKeys();
        scrollDirection = 0;
        titleScrollTimer = 0;
        upArrow.setAnimation(0, -1, true);
        downArrow.setAnimation(0, -1, true);
    }

    /**
     * Advances one frame of dt milliseconds and returns the result array if a key action is
     * pending, otherwise null. In order it eases the gallery slide, shakes the slides, and syncs
     * the selection from game flags. It then advances sprites, parallax and blink, and eases the
     * map camera; while the camera moves it returns null early, so marquees, scrolling and results
     * wait. Last come the name marquees, free scrolling, title and item marquees, and the arrow
     * animations.
     */
    public final int[] update(int dt) {
        if (pageSliding) {
            // The gallery's content height depends on the page, so items are laid out again on the
            // first frame of a slide.
            if (slideElapsed == 0) {
                layoutItems(false);
            }
            pageSlide -= GameState.ease(slideElapsed, slideDuration, pageSlide);
            slideElapsed += dt;
            // The slide ends when the eased offset reaches exactly 0.
            if (pageSlide == 0) {
                pageSliding = false;
            }
        }
        if (screenState == 35) {
            slideOne.update(dt);
        }
        if (screenState == 36) {
            slideTwo.update(dt);
        }
        if (screenState == 37) {
            slideThree.update(dt);
        }
        if (screenState == 35 || screenState == 36 || screenState == 37) {
            slideTimer += dt;
            // While shakes remain, a new offset is picked every 100 ms; between picks the offset
            // is 0.
            if (slideTimer > 100 && slideCount > 0) {
                slideCount--;
                slideTimer = 0;
                int sign = 1;
                if (game.randomInt(8) > 4) {
                    sign = -1;
                }
                slideOffset = sign * game.randomInt(8);
            } else {
                slideOffset = 0;
            }
        }
        // Reselects the current level when the game marks the level menu dirty. The name is
        // refreshed only after the menu has been shown once, because setupScreen already did it
        // the first time.
        if (game.levelMenuDirty && screenState == 15) {
            if (game.levelMenuShown) {
                setLevelName(game.currentLevel, false);
            }
            select(game.currentLevel);
            game.levelMenuDirty = false;
            game.levelMenuShown = true;
        }
        if (game.stageMenuDirty && (screenState == 16 || screenState == 25 || screenState == 24 || screenState == 23
                || screenState == 22 || screenState == 21 || screenState == 20 || screenState == 19 || screenState == 18
                || screenState == 17)) {
            // The remainder by 10 gives the stage's position within its level's ten.
            select(game.currentStage % 10);
            game.stageMenuDirty = false;
        }
        if (restoreRequested) {
            // Searches from the last level down for the first one not locked.
            for (int i = game.levelProgress.length - 1; i >= 0; i--) {
                if (game.levelProgress[i] > -1) {
                    setLevelName(i, false);
                    select(i);
                    break;
                }
            }
            game.levelMenuShown = true;
            restoreRequested = false;
        }
        if (pendingLevel != -1) {
            // Selects the item whose index equals that level's progress value.
            select(game.levelProgress[pendingLevel]);
            pendingLevel = -1;
        }
        if (selectBackdrop != null) {
            selectBackdrop.update(dt);
        }
        // Hills move at half the camera speed and clouds at a quarter, which gives depth.
        hillX = game.displayWidth - currentX / 2;
        cloudX = game.displayWidth - currentX / 4;
        if (timerIcon != null) {
            timerIcon.update(dt);
        }
        if (hillSprite != null) {
            hillSprite.update(dt);
        }
        if (cloudSprite != null) {
            cloudSprite.update(dt);
        }
        blinkTimer -= dt;
        // Flips the blink every 500 ms; the timer restarts at 500 even when dt overshoots.
        if (blinkTimer < 0) {
            blinkTimer = 500;
            cursorVisible = !cursorVisible;
        }
        if (leftArrowSprite != null) {
            leftArrowSprite.update(dt);
        }
        if (rightArrowSprite != null) {
            rightArrowSprite.update(dt);
        }
        if (overlaySprite != null) {
            overlaySprite.update(dt);
        }
        if (cursorSprite != null) {
            cursorSprite.update(dt);
            cursorShadow.update(dt);
        }
        if (transitionMode != 0) {
            // Both axes ease toward the target over 1000 ms; the move ends when both match
            // exactly.
            currentX += GameState.ease(transitionTime, 1000, targetX - currentX);
            currentY += GameState.ease(transitionTime, 1000, targetY - currentY);
            transitionTime += dt;
            if (targetX == currentX && targetY == currentY) {
                transitionMode = 0;
            }
            return null;
        }
        if (screenState == 29) {
            scrollPageName(dt);
        }
        if (screenState == 15 || screenState == 16 || screenState == 25 || screenState == 24 || screenState == 23
                || screenState == 22 || screenState == 21 || screenState == 20 || screenState == 19 || screenState == 18
                || screenState == 17) {
            scrollLevelName(dt);
        }
        // Free scroll converts elapsed time to pixels at one line per 300 ms and keeps the
        // remainder. With a 15-pixel line and dt 50: the step is 50*15/300 = 2 pixels, 40 ms are
        // used up and 10 carry over.
        if (scrollDirection != 0 && contentSize > viewHeight) {
            scrollAccum += dt;
            int step = scrollAccum * (subLabelHeight + 5) / 300;
            scrollAccum -= step * 300 / (subLabelHeight + 5);
            if (scrollDirection == 2) {
                scrollOffset -= step;
            } else if (scrollDirection == 1) {
                scrollOffset += step;
            }
            // A release that came before this step (phase 2) stops scrolling after it; otherwise
            // phase 1 lets the next release stop at once.
            if (scrollPhase == 2) {
                scrollDirection = 0;
            } else {
                scrollPhase = 1;
            }
            // Keeps the offset between the top and the last full view.
            scrollOffset = Math.max(scrollOffset, 0);
            scrollOffset = Math.min(scrollOffset, contentSize - viewHeight);
        }
        if (hasTitle) {
            updateTitle(dt);
        }
        for (int i = 0; i < itemCount; i++) {
            updateItem(i, dt);
        }
        upArrow.update(dt);
        downArrow.update(dt);
        // Screens 26 and 28 leave the arrow animations as they are.
        if (screenState != 26 && screenState != 28) {
            if (layoutMode == 1) {
                // In text mode an arrow shows animation 2 while scrolling its way and 0 otherwise.
                int upAnimation = scrollDirection == 2 ? 2 : 0;
                if (upAnimation != upArrow.animation) {
                    upArrow.setAnimation(upAnimation, -1, true);
                }
                int downAnimation = scrollDirection == 1 ? 2 : 0;
                if (downAnimation != downArrow.animation) {
                    downArrow.setAnimation(downAnimation, -1, true);
                }
            } else {
                // In list mode the one-shot animation 1 set by a scroll step falls back to 0 when
                // it ends.
                if (upArrow.isFinished()) {
                    upArrow.setAnimation(0, -1, true);
                }
                if (downArrow.isFinished()) {
                    downArrow.setAnimation(0, -1, true);
                }
            }
        }
        // The result is handed back once; keyEvent accepts keys again after this.
        if (hasResult) {
            hasResult = false;
            return result;
        }
        return null;
    }

    /**
     * Repeats the tile sprite along the top of the screen until it passes the right edge. On the
     * map screen the row starts at levelX[0] shifted by the camera, so it scrolls with the map.
     */
    private void drawTiles(Graphics graphics) {
        graphics.setClip(0, 0, game.displayWidth, game.displayHeight);
        int tileX = 0;
        int shift = 0;
        if (screenState == 15) {
            shift = currentX;
            tileX = levelX[0];
        }
        for (; tileX - shift < game.displayWidth; tileX += tileSprite.getWidth()) {
            tileSprite.draw(graphics, tileX - shift, 0);
        }
    }

    /**
     * Paints the framed background. Text mode fills the panel over the body; list mode fills from
     * the top of the screen down to the body's bottom. Stage screens add a banner centred at half
     * the body height. When the title sits on top in text mode and sfxEnabled is false, the title
     * bar gets a highlight gradient.
     */
    private void drawBackground(Graphics graphics, int x, int y, int width, int height, int titleX, int titleY, int titleW, int titleH) {
        if (hasFrame) {
            if (layoutMode == 1) {
                graphics.setClip(0, 0, Display2.getWidth(), Display2.getHeight());
                drawPanel(graphics, x, y, width, height);
            } else {
                graphics.setClip(x, 0, width, height + y);
                drawPanel(graphics, x, 0, width, height + y);
            }
            // Screen 16 shows banner 0 and screens 17 to 25 show banners 9 down to 1, the same
            // pairing buildWorldName uses.
            int banner = -1;
            switch (screenState) {
                case 16:
                    banner = 0;
                    break;
                case 17:
                    banner = 9;
                    break;
                case 18:
                    banner = 8;
                    break;
                case 19:
                    banner = 7;
                    break;
                case 20:
                    banner = 6;
                    break;
                case 21:
                    banner = 5;
                    break;
                case 22:
                    banner = 4;
                    break;
                case 23:
                    banner = 3;
                    break;
                case 24:
                    banner = 2;
                    break;
                case 25:
                    banner = 1;
                    break;
                default:
                    break;
            }
            if (titleSprites != null && banner != -1) {
                titleSprites[banner].draw(graphics, Display2.getWidth() / 2, height / 2);
            }
        }
        if (hasTitle && headerOnTop && layoutMode == 1 && !isSfxEnabled()) {
            graphics.setClip(0, 0, Display2.getWidth(), Display2.getHeight());
            fillVerticalGradient(graphics, titleX, titleY, titleW, titleH, highlightStart, highlightEnd, 2);
        }
    }

    /**
     * Paints the menu with its outer top-left corner at x, y. It works out the title and body
     * rectangles, then hands the whole screen to drawLevelMap on screen 15, or draws the gallery
     * or background. It adds the shadow frame and title, then draws rows (list mode) or text
     * blocks and screen pictures (text mode). It finishes with the scroll arrows and restores the
     * caller's clip.
     */
    public final void paint(Graphics graphics, int x, int y) {
        // Matches layout's 8-pixel shrink: the content starts 4 pixels inside the frame.
        if (shadowed) {
            x += 4;
            y += 4;
        }
        // The caller's clip is saved and restored at the end and before each arrow.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int titleX = 0;
        int titleY = 0;
        int titleW = 0;
        int titleH = 0;
        int bodyX = x;
        int bodyY = y;
        int width = this.menuWidth;
        int height = this.menuHeight;
        if (hasTitle) {
            if (isSideLayout) {
                titleX = sideX;
                titleY = sideY;
                titleW = screenWidth;
            } else {
                titleX = x;
                titleY = y;
                titleW = this.menuWidth;
            }
            titleH = titleHeight;
        }
        // With the title on top, the body starts below it and loses its height.
        if (hasTitle && headerOnTop) {
            bodyY += titleH;
            height -= titleH;
        }
        if (screenState == 15) {
            drawLevelMap(graphics, titleX, titleY, titleW, titleH);
            return;
        }
        if (screenState == 29) {
            drawGallery(graphics, bodyX, bodyY, width, height, titleX, titleY, titleH);
        }
        if (screenState != 29) {
            drawBackground(graphics, bodyX, bodyY, width, height, titleX, titleY, titleW, titleH);
        }
        if (shadowed) {
            // The frame encloses the title too when the title is on top and not in side layout.
            if (!isSideLayout && headerOnTop) {
                bodyY -= titleH;
                height += titleH;
            }
            drawFrame(graphics, bodyX - 4, bodyY - 4, width + 8, height + 8);
        }
        int top = y;
        if (hasTitle) {
            int left = titleX + titleOffsetX;
            graphics.setClip(left, titleY, titleW, titleHeight);
            drawTitle(graphics, left, titleY, titleH);
            top += titleHeight;
        }
        graphics.setClip(x, top, this.menuWidth, this.menuHeight - titleHeight);
        // Short content is centred vertically when menuFlags bit 2 is set, or on screen 0 of a
        // 128-pixel-high display. A 100-pixel view holding 60 pixels moves down 20.
        if ((menuFlags & 2) != 0 && contentSize < viewHeight || screenState == 0 && Display2.getHeight() == 128 && contentSize < viewHeight) {
            y += viewHeight - contentSize >> 1;
        }
        if (layoutMode == 0) {
            int arrowHeight = 0;
            int iconWidth = 0;
            if (upArrow != null) {
                arrowHeight = upArrow.getHeight();
            }
            if (iconSprites != null) {
                iconWidth = iconSprites[game.currentLevel].getWidth();
            }
            // Stage screens draw the world-name hint and the level icon in a row above the first
            // item, raised by the arrow height.
            if (screenState == 16 || screenState == 25 || screenState == 24 || screenState == 23 || screenState == 22
                    || screenState == 21 || screenState == 20 || screenState == 19 || screenState == 18 || screenState == 17) {
                drawItemText(graphics, -1, x + contentX + itemBounds[0] + iconWidth, y + contentTop - itemBounds[3] - arrowHeight, Display2.getWidth(), itemBounds[3]);
                if (iconSprites != null) {
                    iconSprites[game.currentLevel]
                            .draw(graphics, x + contentX + itemBounds[0] + iconSprites[game.currentLevel].getWidth() / 2,
                            y + contentTop - itemBounds[3] - arrowHeight + iconSprites[game.currentLevel].getHeight() / 2);
                }
            }
            for (int i = 0; i < itemCount; i++) {
                int itemX = x + contentX + itemBounds[i * 4 + 0];
                int itemY = itemBounds[i * 4 + 1] - scrollOffset;
                int itemW = itemBounds[i * 4 + 2];
                int itemH = itemBounds[i * 4 + 3];
                // Only rows wholly inside the view are drawn; a partly hidden row is skipped.
                if (itemY >= 0 && itemY + itemH <= viewHeight) {
                    int drawY = itemY + (y + contentTop);
                    graphics.setClip(0, y + contentTop, Display2.getWidth(), viewHeight);
                    drawItem(graphics, i, itemX, drawY, itemW, itemH);
                }
            }
        } else if (layoutMode == 1) {
            if (screenState == 31 || screenState == 32 || screenState == 33) {
                drawTiles(graphics);
                centerSprite.draw(graphics, Display2.getWidth() / 2, Display2.getHeight() / 2);
            }
            if (screenState == 35) {
                drawTiles(graphics);
                slideOne.draw(graphics, slideOffset + Display2.getWidth() / 2, Display2.getHeight() / 2);
            }
            if (screenState == 36) {
                drawTiles(graphics);
                slideTwo.draw(graphics, slideOffset + Display2.getWidth() / 2, Display2.getHeight() / 2);
            }
            if (screenState == 37) {
                drawTiles(graphics);
                slideThree.draw(graphics, slideOffset + Display2.getWidth() / 2, Display2.getHeight() / 2);
            }
            // The gallery draws one block at item 0's position, using the height of the current
            // page's entry.
            if (screenState == 29) {
                int itemX = contentX + itemBounds[0];
                int itemY = contentTop + itemBounds[1] - scrollOffset;
                int itemW = itemBounds[2];
                int itemH = itemBounds[(pageBase + pageIndex) * 4 + 3];
                if (itemY + itemH >= contentTop && itemY < contentTop + viewHeight) {
                    graphics.setClip(x + contentX, y + contentTop, itemWidth, viewHeight);
                    drawItem(graphics, 0, x + itemX, y + itemY, itemW, itemH);
                }
            } else {
                int extra = 0;
                for (int i = 0; i < itemCount; i++) {
                    // With sfxEnabled, items after the first are drawn 2 pixels lower and the clip
                    // grows to match.
                    if (isSfxEnabled() && i > 0) {
                        extra = 2;
                    }
                    int itemX = contentX + itemBounds[i * 4 + 0];
                    int itemY = contentTop + itemBounds[i * 4 + 1] - scrollOffset;
                    int itemW = itemBounds[i * 4 + 2];
                    int itemH = itemBounds[i * 4 + 3];
                    // In text mode partly visible blocks are drawn, and the clip trims them.
                    if (itemY + itemH >= contentTop && itemY < contentTop + viewHeight) {
                        graphics.setClip(x + contentX, y + contentTop, itemWidth, viewHeight + extra);
                        drawItem(graphics, i, x + itemX, y + itemY + extra, itemW, itemH);
                    }
                }
            }
        }
        // An arrow shows while there is more content its way, or while its step animation 1 plays.
        boolean canScrollUp = scrollOffset > 0;
        boolean canScrollDown = scrollOffset + viewHeight < contentSize;
        boolean showUp = canScrollUp || upArrow.animation == 1;
        boolean showDown = canScrollDown || downArrow.animation == 1;
        if (showUp) {
            int centerX = x + arrowX;
            int centerY = y + arrowTopY;
            int left = centerX - (upArrow.getWidth() >> 1);
            int arrowTop = centerY - (upArrow.getHeight() >> 1);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            upArrow.draw(graphics, left + upArrow.getOffsetX(), arrowTop + upArrow.getOffsetY());
        }
        if (showDown) {
            int centerX = x + arrowX;
            int centerY = y + arrowBottomY;
            int left = centerX - (downArrow.getWidth() >> 1);
            int arrowTop = centerY - (downArrow.getHeight() >> 1);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            downArrow.draw(graphics, left + downArrow.getOffsetX(), arrowTop + downArrow.getOffsetY());
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void paint(Graphics graphics) {
        paint(graphics, posX, posY);
    }

    /**
     * Turns a key event into a pending result. Type 0 is a press (the key is mapped to an action),
     * type 1 a release, and type 3 a soft key matched by code. Nothing is accepted while a result
     * is pending. On the map and in the gallery, left and right move between levels or pages and
     * start their animations.
     */
    public final void keyEvent(int keyCode, int type) {
        int action = -1;
        if (!hasResult) {
            switch (type) {
                case 0:
                    {
                        // In game phase 20 presses are ignored except on screen 10.
                        if (game.phase == 20 && screenState != 10) {
                            return;
                        }
                        int key = Display2.getKeyAction(keyCode);
                        // Left and right change the selected gauge or choice. A gauge clamps, a
                        // choice wraps: with 3 positions at 0, left gives (−1+3)%3 = 2. A gauge at
                        // its top that is pushed further stays put and reports nothing.
                        if (this.layoutMode == 0 && selectedItem != -1 && (itemTypes[selectedItem] == 4 || itemTypes[selectedItem] == 5) && itemStates[selectedItem] != 1) {
                            int previous = values[selectedItem];
                            if (key == Canvas.KEY_NUM4) {
                                values[selectedItem]--;
                            } else if (key == Canvas.KEY_NUM6) {
                                values[selectedItem]++;
                            }
                            if (itemTypes[selectedItem] == 4) {
                                values[selectedItem] = Math.max(Math.min(values[selectedItem], maxValues[selectedItem] - 1), 0);
                            } else {
                                values[selectedItem] = (values[selectedItem] + maxValues[selectedItem]) % maxValues[selectedItem];
                            }
                            if (values[selectedItem] != previous) {
                                action = 1;
                            }
                        }
                        // Fire chooses a type-0 item, or steps a value item forward and wraps it
                        // (a 6-position gauge at 5 goes to 0). In text mode fire acts as soft key
                        // 0.
                        if (key == Canvas.KEY_NUM5) {
                            if (this.layoutMode == 0) {
                                if (selectedItem != -1 && itemStates[selectedItem] != 1) {
                                    if (itemTypes[selectedItem] == 0) {
                                        action = 1;
                                    } else if (itemTypes[selectedItem] == 5 || itemTypes[selectedItem] == 4) {
                                        values[selectedItem] = (values[selectedItem] + 1) % maxValues[selectedItem];
                                        action = 1;
                                    }
                                }
                            } else {
                                action = 0;
                                keyCode = keyCodes[0];
                            }
                        } else if (key == Canvas.KEY_NUM2 && screenState != 15 || screenState == 15 && key == Canvas.KEY_NUM4 && selectedItem != 0) {
                            if (this.layoutMode == 0) {
                                int previousIndex = prevSelectable(selectedItem);
                                if (previousIndex != -1) {
                                    int oldOffset = this.scrollOffset;
                                    select(previousIndex);
                                    if (oldOffset != this.scrollOffset) {
                                        upArrow.setAnimation(1, 1, true);
                                    }
                                    // Starts the camera at the level it came from (or where it is
                                    // now, if already moving) and eases it to the new level.
                                    // selectedItem + 1 must exist, hence the check against 9.
                                    if (screenState == 15 && selectedItem < 9) {
                                        if (transitionMode == 0) {
                                            setLevelName(selectedItem, false);
                                            targetX = levelX[selectedItem];
                                            currentX = levelX[selectedItem + 1];
                                            targetY = levelY[selectedItem];
                                            currentY = levelY[selectedItem + 1];
                                            transitionTime = 0;
                                            transitionMode = -1;
                                        } else {
                                            int fromX = currentX;
                                            int fromY = currentY;
                                            setLevelName(selectedItem, false);
                                            currentX = fromX;
                                            currentY = fromY;
                                            targetX = levelX[selectedItem];
                                            targetY = levelY[selectedItem];
                                            transitionTime = 0;
                                            transitionMode = -1;
                                        }
                                    }
                                    refreshSoftKeys();
                                }
                            } else if (this.layoutMode == 1) {
                                // Text mode scrolls instead of moving a selection.
                                scrollDirection = 2;
                                scrollPhase = 0;
                            }
                        } else if (key == Canvas.KEY_NUM8 && screenState != 15 || screenState == 15 && key == Canvas.KEY_NUM6 && selectedItem != 9) {
                            if (this.layoutMode == 0) {
                                int nextIndex = nextSelectable(selectedItem);
                                if (nextIndex != -1) {
                                    int oldOffset = this.scrollOffset;
                                    select(nextIndex);
                                    if (oldOffset != this.scrollOffset) {
                                        downArrow.setAnimation(1, 1, true);
                                    }
                                    // Mirror of the backward case: the camera moves from the
                                    // previous level to the new one.
                                    if (screenState == 15 && selectedItem > 0) {
                                        if (transitionMode == 0) {
                                            setLevelName(selectedItem, false);
                                            targetX = levelX[selectedItem];
                                            currentX = levelX[selectedItem - 1];
                                            targetY = levelY[selectedItem];
                                            currentY = levelY[selectedItem - 1];
                                            transitionTime = 0;
                                            transitionMode = 1;
                                        } else {
                                            int fromX = currentX;
                                            int fromY = currentY;
                                            setLevelName(selectedItem, false);
                                            currentX = fromX;
                                            currentY = fromY;
                                            targetX = levelX[selectedItem];
                                            targetY = levelY[selectedItem];
                                            transitionTime = 0;
                                            transitionMode = 1;
                                        }
                                    }
                                    refreshSoftKeys();
                                }
                            } else if (this.layoutMode == 1) {
                                scrollDirection = 1;
                                scrollPhase = 0;
                            }
                        }
                        // Gallery paging wraps over 30 pages. The strip starts half a screen to
                        // the side it came from and eases back to centre.
                        if (key == Canvas.KEY_NUM4 && screenState == 29) {
                            pageIndex--;
                            this.scrollOffset = 0;
                            scrollDirection = 0;
                            if (pageIndex < 0) {
                                pageIndex = 29;
                            }
                            pageLabel = new StringBuffer().append(pageIndex + 1).append("/").append(30).toString();
                            updatePageName();
                            pageSlide = -(game.displayWidth / 2);
                            pageSliding = true;
                        }
                        if (key == Canvas.KEY_NUM6 && screenState == 29) {
                            pageIndex++;
                            pageIndex %= 30;
                            pageLabel = new StringBuffer().append(pageIndex + 1).append("/").append(30).toString();
                            scrollDirection = 0;
                            this.scrollOffset = 0;
                            updatePageName();
                            pageSlide = game.displayWidth / 2;
                            pageSliding = true;
                        }
                        break;
                    }
                // A release stops scrolling if a step has already happened; otherwise it lets
                // update take one step first.
                case 1:
                    if (scrollPhase == 1) {
                        scrollDirection = 0;
                        break;
                    }
                    scrollPhase = 2;
                    break;
                case 3:
                    // In list mode soft key 1 reports action 0. Soft key 0 on an item not in state
                    // 1 reports action 1 and steps a value item forward; if both codes match,
                    // action 1 wins.
                    if (this.layoutMode == 0) {
                        if (keyCode == keyCodes[1]) {
                            action = 0;
                        }
                        if (selectedItem != -1 && itemStates[selectedItem] != 1 && keyCode == keyCodes[0]) {
                            if (itemTypes[selectedItem] == 4 || itemTypes[selectedItem] == 5) {
                                values[selectedItem] = (values[selectedItem] + 1) % maxValues[selectedItem];
                            }
                            action = 1;
                        }
                        break;
                    }
                    // In text mode any soft key reports action 0 with its code. Phase 20 also
                    // reacts here: on screen 0 the back key starts the level; the confirm key
                    // changes the phase and, on screen 0, steps currentStage back.
                    action = 0;
                    if (game.phase == 20 && type == 3) {
                        if (keyCode == keyCodes[1] && screenState == 0) {
                            game.startLevel(true, DCTotem.backdrop);
                            game.phase = 6;
                            game.nextState = GameState.playState;
                            game.levelMenuDirty = true;
                        }
                        if (keyCode == keyCodes[0]) {
                            game.phase = 8;
                            if (screenState == 0) {
                                game.currentStage--;
                            }
                        }
                    }
                    // Any open dialog is closed when a soft key ends a text screen.
                    if (game.dialog != null) {
                        game.closeDialog();
                    }
                    break;
                default:
                    break;
            }
        }
        // Action 1 returns the selected item's code; any other action returns the key code, which
        // fire in text mode replaced with soft key 0.
        if (action != -1) {
            hasResult = true;
            result[0] = action;
            if (action == 1) {
                result[1] = itemCodes[selectedItem];
                return;
            }
            result[1] = keyCode;
        }
    }

    /**
     * Selects the first selectable item at or after index and scrolls by whole rows to keep it in
     * the middle of the window. With an odd pageSize the item row is centred: pageSize 5, item row
     * 7 and 12 rows put the window at row 5. With an even pageSize the current window is kept when
     * the item already sits in one of the two middle rows. The window is clamped to the content.
     */
    public final void select(int index) {
        selectedItem = nextSelectable(index - 1);
        // No selectable item: the scroll position is left as it is.
        if (selectedItem == -1) {
            return;
        }
        itemScrollTimer = 0;
        itemScrollPos = 0;
        itemScrollDir = 0;
        if (contentSize > viewHeight) {
            int currentRow = scrollOffset / rowHeight;
            int lastRow = contentSize / rowHeight;
            int itemRow = itemBounds[index * 4 + 1] / rowHeight;
            scrollOffset = Math.min(Math.max(Math.min(Math.max(currentRow, itemRow - (pageSize >> 1)), itemRow - (pageSize - 1 >> 1)), 0), lastRow - pageSize) * rowHeight;
        } else {
            scrollOffset = 0;
        }
        itemScrollDir = 0;
        itemScrollPos = 0;
    }

    public final void setValue(int index, int value) {
        values[index] = value;
    }

    public final int getValue(int index) {
        return values[index];
    }

    /**
     * Fills a vertical gradient in bands of step pixels, interpolating each channel from fromColor
     * at the top to toColor at row height-1. Red 0 to 200 over 11 rows gives 100 at row 5. The
     * last band is shortened to fit: height 5 with step 2 draws bands at 0, 2 and 4, the last 1
     * pixel tall.
     */
    public static void fillVerticalGradient(Graphics graphics, int x, int y, int width, int height, int fromColor, int toColor, int step) {
        if (fromColor != toColor) {
            int red = (fromColor & 0xff0000) >> 16;
            int green = (fromColor & 0xff00) >> 8;
            int blue = fromColor & 0xff;
            int redDelta = ((toColor & 0xff0000) >> 16) - red;
            int greenDelta = ((toColor & 0xff00) >> 8) - green;
            int blueDelta = (toColor & 0xff) - blue;
            for (int offset = 0; offset < height; offset += step) {
                if (offset + step > height) {
                    step = height - offset;
                }
                graphics.setColor(red + offset * redDelta / (height - 1), green + offset * greenDelta / (height - 1), blue + offset * blueDelta / (height - 1));
                graphics.fillRect(x, y + offset, width, step);
            }
        } else {
            // Equal colours need one flat rectangle.
            graphics.setColor(fromColor);
            graphics.fillRect(x, y, width, height);
        }
    }

    /**
     * Horizontal version of fillVerticalGradient, with columns of step pixels.
     */
    public static void fillHorizontalGradient(Graphics graphics, int x, int y, int width, int height, int fromColor, int toColor, int step) {
        if (fromColor != toColor) {
            int red = (fromColor & 0xff0000) >> 16;
            int green = (fromColor & 0xff00) >> 8;
            int blue = fromColor & 0xff;
            int redDelta = ((toColor & 0xff0000) >> 16) - red;
            int greenDelta = ((toColor & 0xff00) >> 8) - green;
            int blueDelta = (toColor & 0xff) - blue;
            for (int offset = 0; offset < width; offset += step) {
                if (offset + step > width) {
                    step = width - offset;
                }
                // Keeps the divisor width - 1 above zero for a one-pixel-wide fill.
                if (width <= 1) {
                    width = 2;
                }
                graphics.setColor(red + offset * redDelta / (width - 1), green + offset * greenDelta / (width - 1), blue + offset * blueDelta / (width - 1));
                graphics.fillRect(x + offset, y, step, height);
            }
        } else {
            graphics.setColor(fromColor);
            graphics.fillRect(x, y, width, height);
        }
    }

    /**
     * Wraps text to width using the given label, with no icon indent.
     */
    public static String[] wrapText(String text, Label label, int width) {
        measureLabel = label;
        return wrapText(text, width, 0, 0, true);
    }

    /**
     * Sizes the title. The icon width is the image or sprite width plus 10 (the sprite wins if
     * both are set). The height is the taller of text and icon plus 10. The text width is capped
     * to the space left, plus 10 of padding. With 176 available, a 26-pixel icon and 200 pixels of
     * text, the text gets min(200, 140)+10 = 150. Bit 1 of titleFlags centres what remains: 60
     * pixels of text leave 176-96 = 80, so the offset is 40.
     */
    private void layoutTitle(boolean measureOnly) {
        if (hasTitle) {
            int iconWidth = 0;
            int iconHeight = 0;
            if (titleImage != null) {
                iconWidth = titleImage.getWidth() + 10;
                iconHeight = titleImage.getHeight();
            }
            if (titleSprite != null) {
                iconWidth = titleSprite.getWidth() + 10;
                iconHeight = titleSprite.getHeight();
            }
            titleIconWidth = iconWidth;
            titleHeight = Math.max(mainLabelHeight, iconHeight) + 10;
            int used = iconWidth;
            int available = isSideLayout ? screenWidth : menuWidth;
            if (titleText != null) {
                titleLines = new String[]{titleText};
            }
            int widest = 0;
            boolean hasLines = false;
            if (titleLines != null) {
                for (int i = 0; i < titleLines.length; i++) {
                    String line = titleLines[i];
                    widest = Math.max(widest, mainLabel.stringWidth(line));
                }
                hasLines = true;
                // A real layout consumes the raw text so later layouts reuse titleLines; measuring
                // keeps it.
                if (!measureOnly) {
                    titleText = null;
                }
            }
            if (hasLines) {
                titleTextWidth = Math.min(widest, available - used - 10) + 10;
                used += titleTextWidth;
            } else {
                titleTextWidth = 0;
            }
            titleOffsetX = 0;
            if ((titleFlags & 1) != 0) {
                titleOffsetX = available - used >> 1;
            }
        } else {
            titleHeight = 0;
        }
    }

    /**
     * Positions every item vertically and sizes the view. It first tries the full height. If the
     * content overflows, or autoScroll applies and three rows or lines fit, it runs a second pass
     * that reserves arrow bands and applies screen-specific view boxes. The loop always ends after
     * the arrowed pass. Item widths and heights come from measureItems before the loop.
     */
    public final void layoutItems(boolean measureOnly) {
        int top;
        if (hasTitle) {
            top = this.titleHeight;
            if (isSideLayout) {
                top += padY;
            }
        } else {
            top = padY;
        }
        contentTop = top;
        // The bottom limit is the screen bottom above the soft keys, shifted by sideY.
        int limit = sideY + screenHeight - bottomMargin;
        int bottom = posY + menuHeight;
        // Example: posY 0, menuHeight 200, padY 11, contentTop 30, a 208-pixel screen and 20-pixel
        // soft keys give a limit of 188 and a full height of min(159, 158) = 158.
        int fullHeight = Math.min(bottom - contentTop - padY, limit - contentTop);
        // With both arrow bands taken out (say 10 pixels each), the same example gives min(179,
        // 188) - 30 - 10 = 139.
        int arrowedHeight = Math.min(bottom - padY - maxBottomHeight, limit) - contentTop - maxTopHeight;
        int maxIconWidth = 0;
        int maxIconHeight = 0;
        boolean hasValues = false;
        if (layoutMode == 0 && (screenState == 16 || screenState == 25 || screenState == 24 || screenState == 23
                || screenState == 22 || screenState == 21 || screenState == 20 || screenState == 19 || screenState == 18
                || screenState == 17)) {
            buildWorldName();
        }
        // List rows share one icon column sized to the largest image or sprite animation of all
        // items, plus 10, so all rows line up.
        if (layoutMode == 0) {
            for (int i = 0; i < itemCount; i++) {
                Image[] images = itemImages[i];
                if (images != null) {
                    for (int j = 0; j < images.length; j++) {
                        if (images[j] != null) {
                            maxIconWidth = Math.max(maxIconWidth, images[j].getWidth() + 10);
                            maxIconHeight = Math.max(maxIconHeight, images[j].getHeight() + 10);
                        }
                    }
                }
                Sprite sprite = itemSprites[i];
                if (sprite != null) {
                    for (int j = 0; j < sprite.getAnimationCount(); j++) {
                        sprite.setAnimation(j, -1, true);
                        maxIconWidth = Math.max(maxIconWidth, sprite.getWidth() + 10);
                        maxIconHeight = Math.max(maxIconHeight, sprite.getHeight() + 10);
                    }
                }
                hasValues |= itemTypes[i] == 4 || itemTypes[i] == 5;
                if (itemTypes[i] == 5) {
                    Image[] choiceImages = valueImages[i];
                    if (choiceImages != null) {
                        for (int j = 0; j < choiceImages.length; j++) {
                            if (choiceImages[j] != null) {
                                maxIconHeight = Math.max(maxIconHeight, choiceImages[j].getHeight() + 10);
                            }
                        }
                    }
                    Sprite choiceSprite = valueSprites[i];
                    if (choiceSprite != null) {
                        for (int j = 0; j < choiceSprite.getAnimationCount(); j++) {
                            choiceSprite.setAnimation(j, -1, true);
                            maxIconHeight = Math.max(maxIconHeight, choiceSprite.getHeight() + 10);
                        }
                    }
                }
            }
        }
        // Fresh arrays on each layout, sized to itemCount.
        itemBounds = new int[itemCount * 4];
        iconWidths = new int[itemCount];
        textWidths = new int[itemCount];
        if (layoutMode == 1) {
            iconLines = new int[itemCount];
        }
        if (hasValues) {
            valueWidths = new int[itemCount];
            labelWidths = new int[itemCount];
        }
        if (layoutMode == 0) {
            // A row fits the tallest icon or the label plus 10; with a panel gradient other than
            // 16777215 it is just the label height.
            rowHeight = Math.max(maxIconHeight, itemLabelHeight + 10);
            if (gradientStart != 16777215) {
                rowHeight = itemLabelHeight;
            }
        }
        measureItems(maxIconWidth, maxIconHeight, measureOnly);
        for (int i = 0; i < itemCount; i++) {
            // Bit 1 centres each item in the column.
            if ((menuFlags & 1) != 0) {
                itemBounds[i * 4 + 0] = itemWidth - itemBounds[i * 4 + 2] >> 1;
            }
        }
        // a second pass reserves room for the scroll arrows when the items do not fit
        boolean withArrows = false;
        do {
            if (withArrows) {
                // The second pass pushes the view below the up-arrow band.
                contentTop = top + maxTopHeight;
                this.viewHeight = arrowedHeight;
                if (screenState == 16 || screenState == 25 || screenState == 24 || screenState == 23 || screenState == 22
                        || screenState == 21 || screenState == 20 || screenState == 19 || screenState == 18 || screenState == 17) {
                    contentTop += this.titleHeight;
                    this.viewHeight -= this.titleHeight;
                }
                if (screenState == 29) {
                    // The gallery text area starts three title heights down in portrait, or at
                    // half the screen in landscape.
                    if (game.displayHeight > game.displayWidth) {
                        contentTop += 3 * this.titleHeight;
                        this.viewHeight -= 3 * this.titleHeight;
                    } else {
                        contentTop = game.displayHeight / 2;
                        this.viewHeight = game.displayHeight / 2 - (subLabelHeight + 5);
                    }
                }
                if (screenState == 31 || screenState == 32 || screenState == 33) {
                    // the height of the frame's first part
                    short frameHeight = centerSprite.getFrameData()[centerSprite.dataOffset + 5];
                    contentTop = Display2.getHeight() / 2 - frameHeight / 2;
                    this.viewHeight = frameHeight;
                }
                // Arrows are centred horizontally and placed in the middle of their reserved
                // bands.
                arrowX = menuWidth >> 1;
                arrowTopY = contentTop - maxTopHeight + (maxTopHeight >> 1);
                arrowBottomY = contentTop + this.viewHeight + (maxBottomHeight >> 1);
            } else {
                this.viewHeight = fullHeight;
            }
            // Text mode keeps 5 pixels above and below the text. A real layout snaps the view to
            // whole lines and centres the leftover: a 143-pixel view with 15-pixel lines becomes
            // 135, starting 4 lower.
            if (layoutMode == 1) {
                contentTop += 5;
                this.viewHeight -= 10;
                if (!measureOnly) {
                    int lineHeight = subLabelHeight + 5;
                    contentTop += this.viewHeight % lineHeight >> 1;
                    this.viewHeight = this.viewHeight / lineHeight * lineHeight;
                }
            }
            int offsetY = 0;
            for (int i = 0; i < itemCount; i++) {
                itemBounds[i * 4 + 1] = offsetY;
                offsetY += itemBounds[i * 4 + 3];
                // In text mode each next item starts on a line boundary: y 31 with 15-pixel lines
                // rounds up to 45.
                if (layoutMode == 1 && offsetY != 0) {
                    offsetY = ((offsetY - 1) / (subLabelHeight + 5) + 1) * (subLabelHeight + 5);
                }
            }
            if (itemCount > 0) {
                if (screenState == 29) {
                    contentSize = itemBounds[1] + itemBounds[(pageBase + pageIndex) * 4 + 3];
                } else {
                    contentSize = itemBounds[(itemCount - 1) * 4 + 1] + itemBounds[(itemCount - 1) * 4 + 3];
                }
            }
            // After the arrowed pass the loop ends; otherwise overflow, or autoScroll with three
            // or more rows fitting, triggers that pass.
            if (withArrows) {
                withArrows = false;
            } else if (contentSize > this.viewHeight) {
                withArrows = true;
            } else if (!measureOnly && autoScroll) {
                if (layoutMode == 0 && rowHeight != 0 && arrowedHeight / rowHeight >= 3) {
                    withArrows = true;
                } else if (layoutMode == 1 && arrowedHeight / (subLabelHeight + 5) >= 3) {
                    withArrows = true;
                }
            }
        } while (withArrows);
    }

    /**
     * Computes each item's width and height and prepares its lines. List mode uses the shared icon
     * size and one text line. Text mode wraps to the space left beside the value column and
     * indents the first lines by the item's own icon. Choice items add a picture column and a
     * caption column; gauges add bars sized by their positions.
     */
    private void measureItems(int maxIconWidth, int maxIconHeight, boolean measureOnly) {
        for (int i = 0; i < itemCount; i++) {
            int iconWidth = 0;
            int iconHeight = 0;
            if (layoutMode != 0) {
                if (itemImages[i] != null) {
                    iconWidth = itemImages[i][0].getWidth() + 10;
                    iconHeight = itemImages[i][0].getHeight();
                }
                if (itemSprites[i] != null) {
                    iconWidth = itemSprites[i].getWidth() + 10;
                    iconHeight = itemSprites[i].getHeight();
                }
            } else {
                iconWidth = maxIconWidth;
                iconHeight = maxIconHeight;
            }
            iconWidths[i] = iconWidth;
            int width = 0;
            int height = iconHeight;
            if (itemTypes[i] == 5) {
                int valueWidth = 0;
                Image[] choiceImages = valueImages[i];
                if (choiceImages != null) {
                    for (int j = 0; j < choiceImages.length; j++) {
                        if (choiceImages[j] != null) {
                            valueWidth = Math.max(valueWidth, choiceImages[j].getWidth() + 10);
                        }
                    }
                }
                Sprite choiceSprite = valueSprites[i];
                if (choiceSprite != null) {
                    for (int j = 0; j < choiceSprite.getAnimationCount(); j++) {
                        choiceSprite.setAnimation(j, -1, true);
                        valueWidth = Math.max(valueWidth, choiceSprite.getWidth() + 10);
                    }
                }
                valueWidths[i] = valueWidth;
                int labelWidth = 0;
                if (valueLabels[i] != null) {
                    for (int j = 0; j < valueLabels[i].length; j++) {
                        String label = valueLabels[i][j];
                        if (label != null) {
                            labelWidth = Math.max(labelWidth, this.itemLabel.stringWidth(label));
                        }
                    }
                    labelWidth += 10;
                }
                labelWidths[i] = labelWidth;
                width = valueWidth + labelWidth;
            }
            if (itemTypes[i] == 4) {
                // Gauge column: one 9-pixel bar per step at a 10-pixel pitch, plus margin. A max
                // of 5 (6 positions) gives 9 + 40 + 10 = 59.
                int gaugeWidth = 9 + (maxValues[i] - 2) * 10 + 10;
                valueWidths[i] = gaugeWidth;
                labelWidths[i] = 0;
                width += gaugeWidth;
            }
            int wrapIndent = 0;
            int wrapLines = 0;
            if (layoutMode == 1) {
                if (itemImages[i] != null) {
                    wrapIndent = itemImages[i][0].getWidth() + 10;
                    int imageHeight = itemImages[i][0].getHeight();
                    // Lines beside the icon, rounded up: a 32-pixel icon with 15-pixel lines spans
                    // (31)/15+1 = 3 lines.
                    wrapLines = (imageHeight - 1) / (subLabelHeight + 5) + 1;
                }
                if (itemSprites[i] != null) {
                    wrapIndent = itemSprites[i].getWidth() + 10;
                    int spriteHeight = itemSprites[i].getHeight();
                    wrapLines = (spriteHeight - 1) / (subLabelHeight + 5) + 1;
                }
                iconLines[i] = wrapLines;
            }
            if (layoutMode == 0) {
                width += iconWidth;
            }
            String[] lines = itemLines[i];
            String text = itemTexts[i];
            if (text != null) {
                if (layoutMode != 0) {
                    // The wrap width is what remains of the column after padding and any value
                    // columns.
                    int wrapWidth = itemWidth - 10 - width;
                    measureLabel = layoutMode == 0 ? this.itemLabel : subLabel;
                    lines = wrapText(text, wrapWidth, wrapIndent, wrapLines, true);
                } else {
                    lines = new String[]{text};
                }
            }
            if (lines != null) {
                int widest = 0;
                for (int j = 0; j < lines.length; j++) {
                    String line = lines[j];
                    int lineWidth;
                    if (layoutMode != 0) {
                        lineWidth = subLabel.stringWidth(line);
                    } else {
                        lineWidth = this.itemLabel.stringWidth(line);
                    }
                    // Lines beside the icon count as wider by the indent.
                    if (j < wrapLines) {
                        lineWidth += wrapIndent;
                    }
                    widest = Math.max(widest, lineWidth);
                }
                // Text is capped to the remaining column; 10 pixels of padding are added to the
                // stored width.
                int textWidth = Math.min(widest, itemWidth - width - 10);
                textWidths[i] = textWidth + 10;
                width += textWidths[i];
                int textHeight;
                if (layoutMode != 0) {
                    // Each wrapped line takes its label height plus 5.
                    textHeight = subLabelHeight * lines.length + 5 * lines.length;
                } else {
                    textHeight = itemLabelHeight + 10;
                }
                height = Math.max(height, textHeight);
                // A real layout drops the raw text; later layouts reuse itemLines.
                if (!measureOnly) {
                    itemTexts[i] = null;
                }
                itemLines[i] = lines;
            } else if (itemImages[i] == null && itemSprites[i] == null) {
                height = 0;
            }
            if (layoutMode == 1 && lines == null) {
                width += iconWidth;
            }
            // A real layout widens value items to the full column so their controls sit at the
            // right edge.
            if (!measureOnly && (itemTypes[i] == 5 || itemTypes[i] == 4)) {
                width = itemWidth;
            }
            // List mode gives every non-empty row the same height.
            if (layoutMode == 0 && height > 0) {
                height = rowHeight;
            }
            itemBounds[i * 4 + 2] = width;
            itemBounds[i * 4 + 3] = height;
        }
    }

    /**
     * Animates the title sprite and moves the first title line's marquee within the title text
     * box, swapping its state through the shared scratch fields.
     */
    private void updateTitle(int dt) {
        if (titleSprite != null) {
            titleSprite.update(dt);
        }
        if (titleLines != null) {
            scrollTimer = titleScrollTimer;
            scrollPos = titleScrollPos;
            scrollDir = titleScrollDir;
            advanceMarquee(dt, mainLabel.stringWidth(titleLines[0]), titleTextWidth - 10);
            titleScrollPos = scrollPos;
            titleScrollDir = scrollDir;
            titleScrollTimer = scrollTimer;
        }
    }

    /**
     * Animates an item's sprites. For the selected item it also moves its first line's marquee
     * within its text box, using the shared scratch fields.
     */
    private void updateItem(int index, int dt) {
        if (itemSprites[index] != null) {
            itemSprites[index].update(dt);
        }
        if (valueSprites != null && valueSprites[index] != null) {
            valueSprites[index].update(dt);
        }
        if (index == selectedItem && itemLines[index] != null) {
            scrollTimer = itemScrollTimer;
            scrollPos = itemScrollPos;
            scrollDir = itemScrollDir;
            advanceMarquee(dt, itemLabel.stringWidth(itemLines[index][0]), textWidths[index] - 10);
            itemScrollPos = scrollPos;
            itemScrollDir = scrollDir;
            itemScrollTimer = scrollTimer;
        }
    }

    // moves the shared marquee state back and forth across text wider than its box
    private void advanceMarquee(int dt, int textWidth, int boxWidth) {
        // Steps one pixel every 40 ms, looping so a long frame takes several steps.
        int overflow = textWidth - boxWidth;
        if (overflow <= 0) {
            scrollPos = 0;
            return;
        }
        // The position runs from -25 to overflow+25. drawItemText ignores negatives and caps the
        // shift at the overflow, so the text rests for 25 steps (about a second) at each end. With
        // a 30-pixel overflow the position travels 0 to 55 and back to -25.
        int limit = overflow + 25;
        scrollTimer -= dt;
        while (scrollTimer < 0) {
            if (scrollDir == 1) {
                scrollPos++;
            } else {
                scrollPos--;
            }
            if (scrollPos > limit) {
                scrollPos = limit;
                scrollDir = 0;
            } else if (scrollPos < -25) {
                scrollPos = -25;
                scrollDir = 1;
            }
            scrollTimer += 40;
        }
    }

    /**
     * Title and gallery band background: the highlight gradient in 2-pixel bands.
     */
    private void drawTitleBackground(Graphics graphics, int x, int y, int width, int height) {
        fillVerticalGradient(graphics, x, y, width, height, highlightStart, highlightEnd, 2);
    }

    /**
     * Fills a panel area. In list mode with a panel gradient other than 16777215, or whenever
     * sfxEnabled is set, it draws the top tile row, and clouds and hills when their sprites are
     * loaded. Otherwise it draws the panel gradient in 4-pixel bands.
     */
    private void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        if (layoutMode == 0 && gradientStart != 16777215 || isSfxEnabled()) {
            drawTiles(graphics);
            if (timerIcon != null && hillSprite != null && cloudSprite != null) {
                cloudSprite.draw(graphics, cloudX, game.displayHeight / 3);
                cloudSprite.draw(graphics, cloudX + 2 * cloudSprite.getWidth(), game.displayHeight / 3);
                hillSprite.draw(graphics, hillX, game.displayHeight / 3);
                hillSprite.draw(graphics, hillX + hillSprite.getWidth(), game.displayHeight / 3);
                return;
            }
        } else {
            fillVerticalGradient(graphics, x, y, width, height, gradientStart, gradientEnd, 4);
        }
    }

    /**
     * Draws the eight-piece border around a rectangle. It tiles the top and bottom edges, then the
     * left and right edges, each under a clip between the corners, then draws the corners and
     * restores the clip. The tile loops can pass the end of an edge; the clip hides the excess.
     */
    private static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int remainingWidth = width - frameSprites[6].getWidth() - frameSprites[7].getWidth();
        int tileX = x + frameSprites[6].getWidth();
        graphics.setClip(tileX, y, remainingWidth, height);
        while (remainingWidth > 0) {
            frameSprites[5].draw(graphics, tileX, y);
            frameSprites[0].draw(graphics, tileX, y + height - frameSprites[7].getHeight());
            remainingWidth -= frameSprites[5].getWidth();
            tileX += frameSprites[5].getWidth();
        }
        int remainingHeight = height - frameSprites[6].getHeight() - frameSprites[1].getHeight();
        int tileY = y + frameSprites[6].getHeight();
        graphics.setClip(x, tileY, width, remainingHeight);
        while (remainingHeight > 0) {
            frameSprites[3].draw(graphics, x, tileY);
            frameSprites[4].draw(graphics, x + width - frameSprites[7].getWidth(), tileY);
            remainingHeight -= frameSprites[3].getHeight();
            tileY += frameSprites[3].getHeight();
        }
        graphics.setClip(x, y, width, height);
        frameSprites[6].draw(graphics, x, y);
        frameSprites[7].draw(graphics, x + width - frameSprites[7].getWidth(), y);
        frameSprites[1].draw(graphics, x, y + height - frameSprites[7].getHeight());
        frameSprites[2].draw(graphics, x + width - frameSprites[7].getWidth(), y + height - frameSprites[7].getHeight());
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws the title as icon then text, using index -2 to pick the title's data.
     */
    private void drawTitle(Graphics graphics, int x, int y, int height) {
        drawItemIcon(graphics, -2, x, y, titleIconWidth, height);
        drawItemText(graphics, -2, x + titleIconWidth, y, titleTextWidth, height);
    }

    /**
     * Draws one item: the selection highlight in list mode, screen-specific extras, then the icon,
     * the text and any value control.
     */
    private void drawItem(Graphics graphics, int index, int x, int y, int width, int height) {
        int textWidth = textWidths[index];
        int iconWidth = iconWidths[index];
        // In text mode the lines themselves indent past the icon, so the text box starts at x.
        if (layoutMode == 1 && textWidth > 0) {
            iconWidth = 0;
        }
        if (index == selectedItem && layoutMode == 0) {
            if (selectBackdrop != null) {
                selectBackdrop.draw(graphics, 0, y);
            } else {
                graphics.setColor(selectColor);
                graphics.fillRect(0, y, game.displayWidth, height);
            }
        }
        switch (screenState) {
            case 15:
                // Level-list rows for levels not locked get the mark at the right.
                if (markSprite != null && game.levelProgress[index] != -1) {
                    markSprite.draw(graphics, itemWidth + markSprite.getWidth(), y + height / 2);
                }
                break;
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
                // Reached stages show six rating dots, right to left from itemWidth. Dot d is
                // filled when the rating is at most 5-d, so a rating of 2 fills four dots and 6
                // fills none.
                if (game.levelProgress[game.currentLevel] >= index) {
                    for (int dot = 0; dot < 6; dot++) {
                        if (game.stageRatings[game.currentLevel * 10 + index] <= 5 - dot) {
                            dotFilled.draw(graphics, itemWidth + (6 - dot) * dotFilled.getWidth(), y + height / 2 + 4);
                        } else {
                            dotEmpty.draw(graphics, itemWidth + (6 - dot) * dotFilled.getWidth(), y + height / 2 + 4);
                        }
                    }
                }
                break;
            default:
                break;
        }
        drawItemIcon(graphics, index, x, y, iconWidths[index], height);
        if (screenState == 29) {
            drawItemText(graphics, -3, x + iconWidth, y, textWidth, height);
        } else {
            drawItemText(graphics, index, x + iconWidth, y, textWidth, height);
        }
        if (itemTypes[index] == 5) {
            drawChoice(graphics, index, x, y, width, height);
        }
        if (itemTypes[index] == 4) {
            drawGauge(graphics, index, x, y, width, height);
        }
    }

    /**
     * Draws an item's or the title's icon. In list mode the frame is 1 when selected, 0 otherwise,
     * 2 for a non-zero state, and 3 for a value item at 0; titles and text mode use frame 0. It
     * centres the icon horizontally. In text mode it centres it on the lines beside it (3 lines of
     * 15 give a 40-pixel block, so a 32-pixel icon moves down 4). In list mode and titles it
     * centres it on the row.
     */
    private void drawItemIcon(Graphics graphics, int index, int x, int y, int width, int height) {
        boolean isTitle = index == -2;
        int frame;
        if (!isTitle && layoutMode != 1) {
            if (itemStates[index] == 0) {
                frame = selectedItem == index ? 1 : 0;
            } else {
                frame = 2;
            }
            if ((itemTypes[index] == 5 || itemTypes[index] == 4) && values[index] == 0) {
                frame = 3;
            }
        } else {
            frame = 0;
        }
        Image image = null;
        if (isTitle) {
            image = titleImage;
        } else if (itemImages[index] != null) {
            image = itemImages[index][frame];
        }
        if (image != null) {
            int drawX = x + (width - image.getWidth() >> 1);
            int drawY = y;
            if (!isTitle && layoutMode != 0) {
                if (itemLines[index] != null && itemLines[index].length > iconLines[index]) {
                    int blockHeight = iconLines[index] * (subLabelHeight + 5) - 5;
                    // An icon taller than the block gets the last line's 5-pixel gap back into the
                    // block.
                    if (image.getHeight() > blockHeight) {
                        blockHeight += 5;
                    }
                    drawY += blockHeight - image.getHeight() >> 1;
                }
            } else {
                drawY += height - image.getHeight() >> 1;
            }
            graphics.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
        Sprite sprite;
        if (isTitle) {
            sprite = this.titleSprite;
        } else {
            sprite = itemSprites[index];
        }
        if (sprite != null) {
            if (frame != sprite.animation) {
                sprite.setAnimation(frame, -1, true);
            }
            int drawX = x + (width - sprite.getWidth() >> 1);
            int drawY = y;
            if (!isTitle && layoutMode != 0) {
                if (itemLines[index] != null && itemLines[index].length > iconLines[index]) {
                    int blockHeight = iconLines[index] * (subLabelHeight + 5) - 5;
                    if (sprite.getHeight() > blockHeight) {
                        blockHeight += 5;
                    }
                    drawY += blockHeight - sprite.getHeight() >> 1;
                }
            } else {
                drawY += height - sprite.getHeight() >> 1;
            }
            // Outside stage screens the sprite is drawn as is. When game.recordIndex is set and
            // the screen is not 10, the prompt line is drawn under it.
            if (screenState != 16 && screenState != 25 && screenState != 24 && screenState != 23 && screenState != 22
                    && screenState != 21 && screenState != 20 && screenState != 19 && screenState != 18 && screenState != 17) {
                sprite.draw(graphics, drawX + sprite.getOffsetX(), drawY + sprite.getOffsetY());
                if (screenState != 10 && game.recordIndex > -1) {
                    int promptWidth = mainLabel.stringWidth(extraText);
                    int promptX = (Display2.getWidth() >> 1) - (promptWidth >> 1);
                    graphics.setClip(promptX, graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
                    drawItemText(graphics, -4, promptX, drawY + sprite.getHeight(), promptWidth, sprite.getHeight());
                }
            } else {
                // Stage screens replace the sprite: the mark for stages rated 6, emptySprite for
                // reached stages, and the item's own sprite for stages not yet reached.
                if (game.stageRatings[game.currentLevel * 10 + index] == 6 && markSprite != null) {
                    markSprite.draw(graphics, drawX + markSprite.getOffsetX(), drawY + markSprite.getOffsetY());
                    return;
                }
                if (game.levelProgress[game.currentLevel] >= index && emptySprite != null) {
                    emptySprite.draw(graphics, drawX + emptySprite.getOffsetX(), drawY + emptySprite.getOffsetY());
                    return;
                }
                if (game.levelProgress[game.currentLevel] < index) {
                    sprite.draw(graphics, drawX + sprite.getOffsetX(), drawY + sprite.getOffsetY());
                    return;
                }
            }
        }
    }

    // index -2 is the title, -1 the stage hint, -3 the gallery page and -4 the prompt line
    private void drawItemText(Graphics graphics, int index, int x, int y, int width, int height) {
        // Picks the lines for the index, chooses a label and colour, then draws either a block of
        // wrapped lines limited to the clip, or one line that is centred, clipped and
        // marquee-shifted when too wide. Dimmed rows, the hint and the prompt may use the whole
        // clip width.
        String[] lines;
        if (index == -2) {
            lines = this.titleLines;
        } else if (index == -1) {
            lines = worldNameLines;
        } else if (index == -4) {
            lines = new String[]{promptText, ""};
        } else if (index == -3) {
            lines = new String[]{"", ""};
            index = pageBase + pageIndex;
        } else {
            lines = itemLines[index];
        }
        if (lines != null) {
            int textX = x + 5;
            int lineHeight;
            Label label;
            // Item rows use the text-mode or list label. On the level list, locked levels are
            // dimmed and others show "completed/10" at the right; on stage lists, stages beyond
            // progress are dimmed.
            if (index != -2 && index != -1 && index != -4) {
                if (layoutMode != 0) {
                    lineHeight = subLabelHeight;
                    label = this.subLabel;
                } else {
                    lineHeight = itemLabelHeight;
                    label = itemLabel;
                    switch (screenState) {
                        case 15:
                            {
                                if (game.levelProgress[index] == -1) {
                                    label = dimLabel;
                                    lineHeight = dimLabelHeight;
                                    break;
                                }
                                int completed = 0;
                                for (int stage = index * 10; stage < index * 10 + 10; stage++) {
                                    if (game.stageRatings[stage] == 6) {
                                        completed++;
                                    }
                                }
                                String count = new StringBuffer().append(completed).append("/").append(10).toString();
                                int countX = 2 * markSprite.getWidth();
                                // Displays narrower than 102 pixels pull the count left of
                                // itemWidth by one narrow character.
                                if (Display2.getWidth() < 102) {
                                    countX = -label.charWidth('i');
                                }
                                label.drawString(graphics, count, itemWidth + countX, y, Graphics.TOP | Graphics.LEFT);
                                break;
                            }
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
                            if (game.levelProgress[game.currentLevel] < index) {
                                label = dimLabel;
                                lineHeight = dimLabelHeight;
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else {
                lineHeight = mainLabelHeight;
                label = mainLabel;
            }
            // The selected item gets colour 0, state-1 items a grey, and the title, hint and
            // prompt a separate fixed colour.
            if (index == selectedItem) {
                graphics.setColor(0);
            } else if (index != -2 && index != -1 && index != -4) {
                if (index == -3) {
                    graphics.setColor(textColor);
                } else if (itemStates[index] == 0) {
                    graphics.setColor(textColor);
                } else if (itemStates[index] == 1) {
                    graphics.setColor(8355711);
                }
            } else {
                graphics.setColor(16776960);
            }
            if (index != -4 && index != -2 && layoutMode == 1) {
                int lineStep = lineHeight + 5;
                int top = y;
                int clipY = graphics.getClipY();
                int clipHeight = graphics.getClipHeight();
                int first = 0;
                if (top < clipY) {
                    first = (clipY - top) / lineStep;
                }
                int remaining = clipY + clipHeight - (top + first * lineStep);
                int last = Math.min(first + (remaining == 0 ? 0 : (remaining - 1) / lineStep + 1),
                        itemLines[index].length);
                int indent = 0;
                int indentLines = 0;
                if (layoutMode == 1) {
                    indent = iconWidths[index];
                    indentLines = iconLines[index];
                }
                for (int line = first; line < last; line++) {
                    String text = itemLines[index][line];
                    int lineX = textX;
                    int lineY = top + lineStep * line;
                    // Lines beside the icon are indented; the others are centred when menuFlags
                    // bit 1 is set.
                    if (line < indentLines) {
                        lineX += indent;
                    } else if ((menuFlags & 1) != 0) {
                        lineX += (width - label.stringWidth(text) >> 1) - 5;
                    }
                    label.drawString(graphics, text, lineX, lineY, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                // The single line is centred vertically in the given height.
                int textY = y + (height - lineHeight >> 1);
                int textWidth = label.stringWidth(lines[0]);
                if (game.levelProgress[game.currentLevel] < index && (screenState == 16 || screenState == 25
                        || screenState == 24 || screenState == 23 || screenState == 22 || screenState == 21 || screenState == 20
                        || screenState == 19 || screenState == 18 || screenState == 17)) {
                    width = graphics.getClipWidth() - 5;
                }
                if (index > -1 && game.levelProgress[index] == -1 && screenState == 15) {
                    width = graphics.getClipWidth() - 5;
                }
                if (index == -1 || index == -4) {
                    width = graphics.getClipWidth() - 5;
                }
                boolean fits = textWidth <= width - 10;
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                // Text wider than the box minus padding is clipped to the box, intersected with
                // the current clip.
                if (!fits) {
                    int clipRight = clipX + clipWidth;
                    int clipBottom = clipY + clipHeight;
                    int left = Math.max(clipX, textX);
                    int top = Math.max(clipY, y);
                    graphics.setClip(left, top, Math.max(left, Math.min(clipRight, textX + (width - 10))) - left,
                            Math.max(top, Math.min(clipBottom, y + height)) - top);
                    // The title and the selected item shift by their marquee; the stage hint
                    // shifts by the level-name offset.
                    if (index == -2) {
                        if (titleScrollPos >= 0) {
                            textX -= Math.min(textWidth - (titleTextWidth - 10), titleScrollPos);
                        }
                    } else if (index == selectedItem) {
                        if (itemScrollPos >= 0) {
                            textX -= Math.min(textWidth - (textWidths[index] - 10), itemScrollPos);
                        }
                    } else if (index == -1) {
                        textX += levelNameOffset;
                    }
                }
                // The prompt line is drawn one line above y, starting at x.
                if (index == -4) {
                    textY = y - lineHeight;
                    textX = x;
                }
                label.drawString(graphics, lines[0], textX, textY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }

    /**
     * Draws a gauge as positions-1 bars of rising height on a common baseline. Bars up to the
     * value are filled with one colour and the rest with another. With 5 steps and a 15-pixel
     * label, bar 1 is 3 pixels tall and bar 5 is 15.
     */
    private void drawGauge(Graphics graphics, int index, int x, int y, int width, int height) {
        int left = x + width - labelWidths[index] - valueWidths[index];
        int steps = maxValues[index] - 1;
        int value = values[index];
        for (int step = 1; step <= steps; step++) {
            int barX = left + (step - 1) * 10 + 5;
            int baseY = y + (height + itemLabelHeight >> 1);
            int barHeight = itemLabelHeight * step / steps;
            if (value >= step) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(0);
            }
            graphics.fillRect(barX, baseY - barHeight, 9, barHeight);
        }
    }

    /**
     * Draws a choice's value picture centred in its column, switches the choice sprite to the
     * animation equal to the value, and draws the caption to its right.
     */
    private void drawChoice(Graphics graphics, int index, int x, int y, int width, int height) {
        int labelWidth = labelWidths[index];
        int valueWidth = valueWidths[index];
        int left = x + width - labelWidth - valueWidth;
        int value = values[index];
        Image image;
        if (valueImages[index] != null && (image = valueImages[index][value]) != null) {
            graphics.drawImage(image, left + (valueWidth >> 1), y + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }
        if (valueSprites[index] != null) {
            Sprite sprite = valueSprites[index];
            if (value != sprite.animation) {
                sprite.setAnimation(value, -1, true);
            }
            sprite.draw(graphics, left + sprite.getOffsetX() + (valueWidth - sprite.getWidth() >> 1), y + sprite.getOffsetY() + (height - sprite.getHeight() >> 1));
        }
        String label;
        if (valueLabels[index] != null && (label = valueLabels[index][value]) != null) {
            int labelX = left + valueWidth + 5;
            int labelY = y + (height - itemLabelHeight >> 1);
            itemLabel.drawString(graphics, label, labelX, labelY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Redraws the soft keys for the current selection: soft key 0 is hidden when the selected item
     * is in state 1. In text mode it also returns to the top when resetScroll is set, and it
     * restarts the item marquee timer.
     */
    private void refreshSoftKeys() {
        Display2.clearSoftKeys();
        int state = 0;
        if (itemStates != null && selectedItem < itemStates.length && selectedItem != -1) {
            state = itemStates[selectedItem];
        }
        if (keyCodes[0] != -1 && state != 1) {
            Display2.showSoftKey(keyCodes[0], 0);
        }
        if (keyCodes[1] != -1) {
            Display2.showSoftKey(keyCodes[1], 0);
        }
        if (layoutMode == 1 && resetScroll) {
            scrollOffset = 0;
            resetScroll = true;
        }
        itemScrollTimer = 0;
    }

    /**
     * Makes the next soft-key refresh keep the text-mode scroll position; init sets resetScroll
     * back.
     */
    public final void keepScrollPosition() {
        if (layoutMode == 1) {
            resetScroll = false;
        }
    }

    /**
     * Returns the first selectable index after index, wrapping around, or -1. It checks itemCount
     * candidates, ending with index itself: with 4 items from 2 it tries 3, 0, 1, 2. From -1 it
     * starts at 0.
     */
    private int nextSelectable(int index) {
        if (this.itemCount == 0) {
            return -1;
        }
        int remaining = this.itemCount;
        do {
            index = (index + 1) % this.itemCount;
            if (remaining-- <= 0) {
                return -1;
            }
        } while (!isSelectable(index));
        return index;
    }

    /**
     * Returns the first selectable index before index, wrapping around, or -1. It treats -1 as 0,
     * so the search then begins at the last item: with 4 items it tries 3, 2, 1, 0.
     */
    private int prevSelectable(int index) {
        if (this.itemCount == 0) {
            return -1;
        }
        if (index == -1) {
            index = 0;
        }
        int remaining = this.itemCount;
        do {
            index = (index + this.itemCount - 1) % this.itemCount;
            if (remaining-- <= 0) {
                return -1;
            }
        } while (!isSelectable(index));
        return index;
    }

    /**
     * Types 0, 3, 4, 5 and 7 can take the selection; empty slots (-1) and other types are skipped.
     */
    private boolean isSelectable(int index) {
        if (itemTypes[index] != 0 && itemTypes[index] != 3 && itemTypes[index] != 4 && itemTypes[index] != 5 && itemTypes[index] != 7) {
            return false;
        }
        return true;
    }

    // splits on spaces, on "\n" markers and, as a last resort, after '.' or '/'
    private static String[] wrapText(String text, int width, int indent, int indentLines, boolean useLabel) {
        // Fallback break points, tried only when a line has no space to break at.
        char[] breakChars = {'.', '/'};
        if (useLabel) {
            // The label's padding is taken off the usable width.
            width -= measureLabel.getPadding();
        }
        int start = 0;
        int end = 0;
        int length = text.length();
        Vector lines = new Vector();
        int lineCount = 0;
        // Empty text yields one empty line.
        if (text.length() == 0) {
            lines.addElement(text);
        }
        while (end < length) {
            // A paragraph ends at the two-character sequence backslash and n, or at the end of the
            // text.
            if ((end = text.indexOf("\\n", start)) == -1) {
                end = length;
            }
            boolean paragraphDone = false;
            while (!paragraphDone) {
                int pos = start;
                int lineWidth = 0;
                int lastSpace = -1;
                int maxWidth = width;
                // The first indentLines lines are narrower by the icon indent.
                if (lineCount < indentLines) {
                    maxWidth -= indent;
                }
                // Adds character widths until the line is over width or the paragraph ends, and
                // remembers the position just after the last space.
                while (lineWidth <= maxWidth && pos < end) {
                    char ch = text.charAt(pos);
                    if (useLabel) {
                        lineWidth += measureLabel.charWidth(ch);
                    } else {
                        lineWidth += font.charWidth(ch);
                    }
                    pos++;
                    if (ch == ' ') {
                        lastSpace = pos;
                    }
                }
                if (pos == end && lineWidth <= maxWidth) {
                    paragraphDone = true;
                } else if (lastSpace != -1) {
                    // Breaks before the last space. With 6-pixel characters and width 30, "hello
                    // world" fills "hello " to 36 pixels and breaks into "hello" and "world".
                    pos = lastSpace - 1;
                } else {
                    // No space: drops the character that overflowed, then looks back for '.' or
                    // '/' to break after; if none is found the line is cut there.
                    pos--;
                    boolean found = false;
                    for (int k = pos; k > start && !found; k--) {
                        char ch = text.charAt(k);
                        int breakIndex = breakChars.length;
                        while (--breakIndex >= 0 && !found) {
                            if (ch == breakChars[breakIndex]) {
                                pos = k + 1;
                                found = true;
                            }
                        }
                    }
                }
                lines.addElement(text.substring(start, pos));
                lineCount++;
                // After a paragraph the two-character marker is skipped; after a space break the
                // space is skipped.
                if (paragraphDone && pos < length) {
                    pos += 2;
                } else if (lastSpace != -1) {
                    pos++;
                }
                start = pos;
            }
        }
        String[] wrapped = new String[lines.size()];
        for (int i = 0; i < wrapped.length; i++) {
            wrapped[i] = (String) lines.elementAt(i);
        }
        // Clears the measuring source, so the next call must set it again.
        if (useLabel) {
            measureLabel = null;
        } else {
            font = null;
        }
        return wrapped;
    }
}
