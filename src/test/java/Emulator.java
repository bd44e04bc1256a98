import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's jar in MicroEmulator's Headless host, as the README does, and reaches the
 * game's classes through the class loader MicroEmulator loaded them with.
 */
final class Emulator {

    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static Class<?> game;
    static Object canvas;

    static void start(String... extra) throws Exception {
        String[] args = new String[extra.length + 1];
        System.arraycopy(extra, 0, args, 0, extra.length);
        args[extra.length] = System.getProperty("midlet.jar");
        Headless.main(args);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null, "the MIDlet");
        Class<?> midlet = MIDletBridge.getCurrentMIDlet().getClass();
        game = Class.forName("GameCanvasScreen", true, midlet.getClassLoader());
        waitFor(() -> field(midlet, "game") != null, "the canvas");
        canvas = field(midlet, "game");
    }

    /** Starts the game and answers the sound question, which leads to the main menu. */
    static void startToMenu(boolean sound) throws Exception {
        start("--rms", "memory");
        answerSound(sound);
    }

    /** Answers the sound question of a game just started, which leads to the main menu. */
    static void answerSound(boolean sound) throws Exception {
        waitFor(() -> get("screenState").equals(30), "the sound question");
        if (sound) {
            press(LEFT);
        }
        press(FIRE);
        waitFor(() -> get("screenState").equals(29), "the main menu");
    }

    static Object get(String name) {
        return field(game, name);
    }

    static int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) {
        try {
            Field f = game.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(String name, Object... args) {
        try {
            for (Method m : game.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(m.getDeclaringClass() == game && java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : canvas, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no method " + name);
    }

    static Object field2(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object field(Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Moves the focus of the current menu to the item with this action, with the keys the menu
     * reads, and chooses it.
     */
    static void choose(int action) throws Exception {
        int[] menu = (int[]) get("currentMenu");
        int index = 1;
        while ((menu[index] & 0xFFFF) != action) {
            ++index;
        }
        boolean list = menu == get("mainMenu") || menu == get("optionsMenu");
        while (getInt("menuFocus") != index) {
            press(getInt("menuFocus") < index ? (list ? DOWN : RIGHT) : (list ? UP : LEFT));
        }
        press(FIRE);
    }

    /**
     * Continues from the main menu at this level, as the saved level, through the stage intro and
     * the level screen into play.
     */
    static void playLevel(int level) throws Exception {
        set("currentLevel", level);
        choose(21);
        waitFor(() -> getInt("screenState") == 15 || getInt("screenState") == 16, "the level screen");
        while (getInt("screenState") != 14) {
            press(FIRE);
        }
    }

    /** Leaves play for the main menu through the in-game menu. */
    static void quitToMenu() throws Exception {
        press(SOFT_LEFT);
        waitFor(() -> getInt("screenState") == 24, "the in-game menu");
        choose(35);
        choose(6);
        waitFor(() -> getInt("screenState") == 29, "the main menu");
    }

    /** Leaves play, if the game is in play, and waits for the main menu. */
    static void backToMenu() throws Exception {
        if (getInt("screenState") == 14) {
            quitToMenu();
        }
        waitFor(() -> getInt("screenState") == 29, "the main menu");
    }

    /**
     * Runs body with the game loop held, so that fields change between two frames. Returns once
     * the loop has painted again, so that a key sent next is not taken between the key latch and
     * the paint of the first frame, which would drop it.
     */
    static void between(Runnable body) throws InterruptedException {
        set("paused", true);
        Thread.sleep(150);
        int ticks = getInt("frameTicks");
        try {
            body.run();
        } finally {
            set("paused", false);
        }
        waitFor(() -> getInt("frameTicks") != ticks, "a frame");
        Thread.sleep(20);
    }

    static Object ball(int i) {
        return ((Object[]) get("projectiles"))[i];
    }

    static void setField(Object o, String name, Object value) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sends the key to the canvas through MicroEmulator's event queue, as a person's key is. */
    static void keyDown(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    static void keyUp(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /**
     * Holds the key for two frames, as a person's press does, then lets it go. The key goes down
     * while a frame paints, not between the frame's key latch and its paint, which drops it.
     */
    static void press(int keyCode) throws Exception {
        int ticks = getInt("frameTicks");
        waitFor(() -> getInt("frameTicks") != ticks, "a frame");
        keyDown(keyCode);
        Thread.sleep(150);
        keyUp(keyCode);
        Thread.sleep(100);
    }

    static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
