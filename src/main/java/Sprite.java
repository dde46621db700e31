import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated picture made of rectangles cut from images. A definition (/res/<sprite id>, big-endian shorts) is
 * animCount, then per animation: frameCount, then per frame: duration_ms, partCount, then per part: module, x, y, w, h.
 * A part draws the image /res/<module>.png clipped to w x h, its top-left at (x, y) from the sprite's origin;
 * module -1 is a box that draws nothing but counts in the frame's bounding box (Menu reads the boxes).
 */
public final class Sprite {
    /** The current animation (read by Menu) */
    public int animation;
    /** Index in getFrameData() of the current frame's partCount: the frame record Menu reads */
    public int dataOffset;

    /** Module images of the sprites made with shared = true; kept for the whole run */
    private static final Hashtable<Integer, Image> sharedImages = new Hashtable<>();
    /** Where this sprite keeps its module images: the shared cache, or its own table that dispose() empties */
    private final Hashtable<Integer, Image> images;
    private final boolean shared;
    /** Per animation: the definition that holds it, and the index in it of each frame's duration */
    private final short[][] sources;
    private final int[][] frames;
    private int frame;
    private int elapsed;
    /** -1 forever, 0 held on the current frame, n: loops still to play */
    private int loops;
    private boolean finished;
    private int minX, minY, maxX, maxY;

    /** All the animations of one definition */
    public Sprite(short[] def, boolean shared) {
        int count = def[0];
        sources = new short[count][];
        frames = new int[count][];
        int pos = 1;
        for (int a = 0; a < count; a++) {
            sources[a] = def;
            pos = readAnimation(def, pos, a);
        }
        this.shared = shared;
        images = shared ? sharedImages : new Hashtable<>();
        setAnimation(0, 0, true);
    }

    /** Animation 0 of each definition, in order */
    public Sprite(short[][] defs, boolean shared) {
        sources = defs;
        frames = new int[defs.length][];
        for (int a = 0; a < defs.length; a++) {
            readAnimation(defs[a], 1, a);
        }
        this.shared = shared;
        images = shared ? sharedImages : new Hashtable<>();
        setAnimation(0, 0, true);
    }

    // notes where each frame of the animation at pos starts; returns the position after it
    private int readAnimation(short[] def, int pos, int a) {
        int count = def[pos++];
        frames[a] = new int[count];
        for (int f = 0; f < count; f++) {
            frames[a][f] = pos;
            pos += 2 + 5 * def[pos + 1];
        }
        return pos;
    }

    /** Prepares the shared image cache (load step 0) */
    public static void initialize() {
        sharedImages.clear();
    }

    /** The definition of sprite id, or null when it is absent */
    public static short[] load(int id) {
        byte[] data = Display2.loadData(id);
        if (data == null) {
            return null;
        }
        short[] def = new short[data.length / 2];
        for (int i = 0; i < def.length; i++) {
            def[i] = (short) ((data[2 * i] << 8) | (data[2 * i + 1] & 255));
        }
        return def;
    }

    /** One definition per id, for new Sprite(short[][], boolean) */
    public static short[][] fromIds(int[] ids) {
        short[][] defs = new short[ids.length][];
        for (int i = 0; i < ids.length; i++) {
            defs[i] = load(ids[i]);
        }
        return defs;
    }

    /**
     * The first frame of animation anim of sprite id in an image of its bounding-box size; transparent != 0 leaves
     * the pixels that no part covers transparent (callers pass (id, 0, 1)). null when the sprite is absent.
     */
    public static Image createImage(int id, int anim, int transparent) {
        short[] def = load(id);
        if (def == null) {
            return null;
        }
        Sprite sprite = new Sprite(def, false);
        sprite.setAnimation(anim, 0, true);
        int w = sprite.getWidth();
        int h = sprite.getHeight();
        if (w <= 0 || h <= 0) {
            return null;
        }
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        // for a transparent image, a colour that no placeholder uses marks the pixels that no part covers
        g.setColor(transparent != 0 ? 0xff00ff : 0xffffff);
        g.fillRect(0, 0, w, h);
        sprite.draw(g, sprite.getOffsetX(), sprite.getOffsetY());
        sprite.dispose();
        if (transparent == 0) {
            return image;
        }
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) == 0xff00ff) {
                rgb[i] = 0;
            }
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    /**
     * Makes anim current. loops: -1 forever, 0 held on the current frame, n played n times (then held on the last
     * frame and finished). restart false keeps the current frame when anim is already the current animation.
     */
    public final void setAnimation(int anim, int loops, boolean restart) {
        if (restart || anim != animation) {
            frame = 0;
            elapsed = 0;
        }
        animation = anim;
        this.loops = loops;
        finished = false;
        measure();
    }

    /** Advances the animation by dt ms */
    public final void update(int dt) {
        int[] list = frameList();
        if (loops == 0 || list.length == 0) {
            return;
        }
        short[] def = sources[animation];
        elapsed += dt;
        int duration;
        while (elapsed >= (duration = def[list[frame]])) {
            elapsed -= duration;
            if (++frame == list.length) {
                if (loops > 0 && --loops == 0) {
                    frame = list.length - 1;
                    elapsed = 0;
                    finished = true;
                    break;
                }
                frame = 0;
            }
        }
        measure();
    }

    /** True once an animation played a finite number of times has ended */
    public final boolean isFinished() {
        return finished;
    }

    /** Draws the current frame with the sprite's origin at (x, y) */
    public final void draw(Graphics g, int x, int y) {
        short[] def = getFrameData();
        if (frameList().length == 0) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int p = dataOffset + 1;
        for (int n = def[dataOffset]; n > 0; n--, p += 5) {
            Image image = def[p] < 0 ? null : image(def[p]);
            if (image != null) {
                int left = x + def[p + 1];
                int top = y + def[p + 2];
                g.clipRect(left, top, def[p + 3], def[p + 4]);
                g.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
                g.setClip(clipX, clipY, clipW, clipH);
            }
        }
    }

    // the module's image, loaded on first use
    private Image image(int module) {
        Integer key = new Integer(module);
        Image image = images.get(key);
        if (image == null && (image = Display2.loadImage(module)) != null) {
            images.put(key, image);
        }
        return image;
    }

    /** Bounding box of the current frame's parts */
    public final int getWidth() {
        return maxX - minX;
    }

    public final int getHeight() {
        return maxY - minY;
    }

    /** Origin minus the bounding box's top-left: draw at (left + getOffsetX(), top + getOffsetY()) to put the box at (left, top) */
    public final int getOffsetX() {
        return -minX;
    }

    public final int getOffsetY() {
        return -minY;
    }

    public final int getAnimationCount() {
        return frames.length;
    }

    /** The definition that holds the current frame record (at dataOffset) */
    public final short[] getFrameData() {
        return animation >= 0 && animation < sources.length ? sources[animation] : null;
    }

    /** Frees this sprite's own images; the shared cache stays for the other sprites */
    public final void dispose() {
        if (!shared) {
            images.clear();
        }
    }

    // the frames of the current animation (none for an unknown one)
    private int[] frameList() {
        return animation >= 0 && animation < frames.length ? frames[animation] : new int[0];
    }

    // sets dataOffset and the bounding box for the current frame
    private void measure() {
        int[] list = frameList();
        minX = minY = maxX = maxY = 0;
        if (list.length == 0) {
            dataOffset = 0;
            return;
        }
        short[] def = sources[animation];
        dataOffset = list[frame] + 1;
        int count = def[dataOffset];
        if (count > 0) {
            minX = minY = Integer.MAX_VALUE;
            maxX = maxY = Integer.MIN_VALUE;
        }
        for (int p = dataOffset + 1; count > 0; count--, p += 5) {
            minX = Math.min(minX, def[p + 1]);
            minY = Math.min(minY, def[p + 2]);
            maxX = Math.max(maxX, def[p + 1] + def[p + 3]);
            maxY = Math.max(maxY, def[p + 2] + def[p + 4]);
        }
    }
}
