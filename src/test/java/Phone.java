import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs DCTotem in MicroEmulator's Headless phone inside the test's JVM, steps its frames and presses its keys
 * as a player would. Each start loads the game's classes afresh (MicroEmulator's MIDlet class loader), as a new
 * start of the MIDlet on a phone does, so the tests reach the game's members by name.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final MIDlet midlet;
    private final MIDletAccess access;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
        access = MIDletBridge.getMIDletAccess(midlet);
    }

    /** Forgets everything the game saved, as on a first start. */
    static void wipe() {
        // The file record store (--rms file in start) is kept under this folder. Deleting it
        // removes everything MicroEmulator keeps there, not only this game's records.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file or a missing folder, which ends the recursion. A
        // failed delete is ignored, so wiping when nothing is saved is not an error.
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    /** Starts the MIDlet; each option is an application property line, such as "10: 1". */
    static Phone start(String... options) throws Exception {
        File jad = File.createTempFile("options", ".jad");
        // The file is deleted only when the JVM exits, not once the MIDlet has started.
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: DCTotem\n");
        for (int i = 0; i < options.length; i++) {
            out.write(options[i] + "\n");
        }
        out.close();
        Headless.main(new String[]{"--rms", "file", "DCTotem", "--propertiesjad", jad.getPath()});
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
        // There is no cap here. frames fails on its own if the game stops running frames.
        while (!((Boolean) phone.get("midlet.ready")).booleanValue()) {
            phone.frames(1);
        }
        return phone;
    }

    /** Waits until the game has run n more frames. */
    void frames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            // A new latch is made for each frame. The runnable runs in the display's serial queue
            // after what the game queued before it, so its run marks one frame.
            final CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
            // Polls every 100 ms. A null context means the MIDlet ended, which returns quietly.
            // More than 10 s (101 polls) without a run fails.
            for (int waited = 0; !done.await(100, TimeUnit.MILLISECONDS); waited += 100) {
                if (MIDletBridge.getMIDletContext(midlet) == null) {
                    return; // the MIDlet has ended
                }
                if (waited > 10000) {
                    throw new AssertionError("the game stopped running frames");
                }
            }
        }
    }

    /** Presses and releases each key in turn, a frame apart. */
    void press(int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            access.getDisplayAccess().keyPressed(keys[i]);
            access.getDisplayAccess().keyReleased(keys[i]);
            // Two frames after each key let the game act on it before the next key arrives.
            frames(2);
        }
    }

    /** Presses a key twice within a frame: again once the game has acted on the first press, before its next frame. */
    void doubleTap(int key) throws Exception {
        access.getDisplayAccess().keyPressed(key);
        access.getDisplayAccess().keyReleased(key);
        // Waits up to 2 s for a state change to be requested (targetState other than -1), then
        // presses again before that change is carried out.
        for (long end = System.currentTimeMillis() + 2000; ((Integer) get("midlet.targetState")).intValue() == -1
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(1);
        }
        access.getDisplayAccess().keyPressed(key);
        access.getDisplayAccess().keyReleased(key);
        frames(2);
    }

    /** From the start to the main menu: English and sound on if asked, the splash and the intro skipped. */
    Phone toMainMenu() throws Exception {
        int state;
        for (int i = 0; (state = state()) != 0; i++) {
            if (i > 300) {
                throw new AssertionError("no main menu, showing " + state);
            }
            if (state == 8 || state == 7 || state == 39 || state == 40) {
                press(FIRE);
            } else {
                frames(1);
            }
        }
        return this;
    }

    /** Moves the active menu's selection down to the item. */
    void moveTo(int item) throws Exception {
        // The selection gets at most 20 Downs. If the item is never reached, this returns without
        // error, and choose then selects whatever item is current.
        for (int i = 0; i < 20 && ((Integer) get("midlet.activeNode.selectedItem")).intValue() != item; i++) {
            press(DOWN);
        }
    }

    /** Moves the active menu's selection down to the item and selects it. */
    void choose(int item) throws Exception {
        moveTo(item);
        press(FIRE);
    }

    /** The state the game shows, or -1 while it loads or changes state (a branch, from 50 on, only passes). */
    int state() throws Exception {
        int state = ((Integer) get("midlet.currentState")).intValue();
        if (((Boolean) get("midlet.busy")).booleanValue() || ((Integer) get("midlet.targetState")).intValue() != -1
                || state >= 50) {
            return -1;
        }
        return state;
    }

    /** Waits, up to 30 seconds, until the game shows the given state. */
    void waitFor(int state) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state + " not reached, showing " + get("midlet.currentState"));
            }
            frames(1);
        }
        // One more frame, so the new screen has run a frame before the test looks at it.
        frames(1);
    }

    /** Reads a path of fields: "midlet.board.gameState", or a static one such as "GameState.instance.phase". */
    Object get(String path) throws Exception {
        String[] names = path.split("\\.");
        // A path that starts with "midlet" reads from the instance. Any other first name is a
        // class, whose fields are read as statics (null owner).
        Object value = names[0].equals("midlet") ? midlet : null;
        Class type = value != null ? value.getClass() : classOf(names[0]);
        for (int i = 1; i < names.length; i++) {
            Field field = fieldOf(type, names[i]);
            value = field.get(value);
            // Each step looks the next field up on the runtime class of the value. A null part in
            // the middle leaves type null, and fieldOf then throws NoSuchFieldException.
            type = value == null ? null : value.getClass();
        }
        return value;
    }

    /** Sets a field at the end of a path, as get reads it. */
    void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        // With a single dot ("Menu.pageBase") the field is static on that class. With more
        // ("GameState.instance.phase") the owner is read with get("GameState.instance").
        Object owner = dot > path.indexOf('.') ? get(path.substring(0, dot)) : null;
        Class type = owner != null ? owner.getClass() : classOf(path.substring(0, dot));
        fieldOf(type, path.substring(dot + 1)).set(owner, value);
    }

    /** Calls a method of one of the game's objects, or a static one when the target is a class name. */
    Object call(Object target, String method, Object... args) throws Exception {
        boolean statics = target instanceof String;
        // Methods are matched by name and argument count only, and the first match wins. Only
        // methods declared on that class itself are searched, not inherited ones.
        Method[] methods = (statics ? classOf((String) target) : target.getClass()).getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(method) && methods[i].getParameterTypes().length == args.length) {
                methods[i].setAccessible(true);
                try {
                    return methods[i].invoke(statics ? null : target, args);
                } catch (InvocationTargetException e) {
                    // The game's own exception is thrown rather than the reflection wrapper.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(target + "." + method);
    }

    /** Makes an object of one of the game's classes with the constructor that takes these arguments. */
    Object make(String className, Object... args) throws Exception {
        // Only public constructors are tried. An argument mismatch throws IllegalArgumentException
        // and moves on to the next one. An exception thrown inside a constructor is not caught
        // here.
        Constructor[] constructors = classOf(className).getConstructors();
        for (int i = 0; i < constructors.length; i++) {
            try {
                return constructors[i].newInstance(args);
            } catch (IllegalArgumentException e) {
                // another constructor's parameters
            }
        }
        throw new NoSuchMethodException(className);
    }

    /** Paints the screen the game shows, on its own thread as DCTotem.paint does, but lets an exception out. */
    void draw() throws Exception {
        final Exception[] thrown = new Exception[1];
        final Image image = Image.createImage(((Integer) call("Display2", "getWidth")).intValue(),
                ((Integer) call("Display2", "getHeight")).intValue());
        // Painting on the serial queue keeps it on the game's event thread. The error is kept and
        // thrown here, because frames(1) queues behind this runnable and so returns only after it
        // has run.
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    Object board = get("midlet.board");
                    Object state = get("midlet.currentState");
                    Object node = get("midlet.activeNode");
                    call(board, "paintScreen", state, image.getGraphics());
                    // The menu is painted over the screen only while a menu node is active.
                    if (node != null) {
                        call(board, "paintMenu", state, image.getGraphics(), node);
                    }
                } catch (Exception e) {
                    thrown[0] = e;
                }
            }
        });
        frames(1);
        if (thrown[0] != null) {
            throw thrown[0];
        }
    }

    private Class classOf(String name) throws ClassNotFoundException {
        // The MIDlet's loader gives this start's classes and statics (such as GameState.instance),
        // not ones loaded for an earlier start.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    private static Field fieldOf(Class type, String name) throws NoSuchFieldException {
        // Searches the superclasses too, so inherited private fields are found.
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The host pauses the MIDlet, as on an incoming call. */
    void pause() throws Exception {
        access.pauseApp();
    }

    /** The host resumes the MIDlet. */
    void resume() throws Exception {
        access.startApp();
    }

    /** The phone closes the MIDlet. */
    void close() throws Exception {
        access.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
