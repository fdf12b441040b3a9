package dranolio;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

/**
 * Runs the MIDlet in MicroEmulator's headless emulator, as the phone starts it, and plays it
 * through the keys the canvas reads. One game per test JVM (Surefire forks one per class).
 */
class Phone {
    static final int LEFT = 49, UP = 51, DOWN = 55, RIGHT = 57, JUMP = 53, ACT = 48, SOFT1 = -1, SOFT2 = -4;
    static GameCanvas canvas;

    static synchronized GameCanvas start() {
        if (canvas == null) {
            Thread emulator = new Thread(() -> org.microemu.app.Headless.main(new String[] {
                "--rms", "memory", "--appclassloader", "system", "dranolio.MainClass"}));
            emulator.setDaemon(true);
            emulator.start();
            until(() -> MainClass.instance != null
                && Display.getDisplay(MainClass.instance).getCurrent() instanceof GameCanvas, 20000);
            canvas = (GameCanvas) Display.getDisplay(MainClass.instance).getCurrent();
        }
        return canvas;
    }

    /** Conditions are read between frames, never while one runs. */
    static boolean holds(BooleanSupplier condition) {
        if (canvas == null) return condition.getAsBoolean();
        synchronized (canvas) {
            return condition.getAsBoolean();
        }
    }

    static void until(BooleanSupplier condition, int ms) {
        long end = System.currentTimeMillis() + ms;
        while (!holds(condition)) {
            assertTrue("timed out in state " + (canvas == null ? -1 : state()) + ", room " + GameCanvas.currentRoom
                + ", message " + GameCanvas.message + ", pause " + GameCanvas.activPause, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(int ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    /** Frames run every 80 ms. */
    static void frames(int n) { sleep(n * 80 + 40); }

    static void press(int key) {
        canvas.keyPressed(key);
        frames(2);
        canvas.keyReleased(key);
        frames(1);
    }

    /** Holds a key until the condition holds, at most the given number of frames. */
    static boolean hold(int key, BooleanSupplier condition, int maxFrames) {
        canvas.keyPressed(key);
        long end = System.currentTimeMillis() + maxFrames * 80L;
        boolean met;
        while (!(met = holds(condition)) && System.currentTimeMillis() < end) sleep(10);
        canvas.keyReleased(key);
        frames(1);
        return met;
    }

    static Object get(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(canvas);
        } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
    }

    static Object call(Object target, String name, Object... args) {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
            }
        }
        throw new IllegalArgumentException(name);
    }

    static int state() { return (Byte) get("gameState"); }

    static int option() { return (Byte) get("selectedOption"); }

    static int menu() { return (Byte) get("whichLineMenu"); }

    /** From the intro, the win screen, the controls pages or play, back to the main menu. */
    static void toMenu() {
        start();
        if (state() == 6 || state() == 7) {
            until(() -> GameCanvas.timerCount > 3, 3000);
            canvas.keyPressed(ACT);
        }
        until(() -> state() != 6 && state() != 7 && state() != 2, 10000);
        if (state() == 9) press(SOFT2);
        if (state() == 4) {
            if (GameCanvas.activPause == 0) press(SOFT1);
            press(DOWN);
            press(DOWN);
            press(SOFT1);
        }
        until(() -> state() == 1, 3000);
        if (menu() == 1) choose(3);
        until(() -> state() == 1 && menu() == 0, 3000);
    }

    /** Steps along the menu strip to an option and selects it with the left soft key. */
    static void choose(int wanted) {
        while (option() != wanted) press(RIGHT);
        press(SOFT1);
    }

    static void newGame() {
        toMenu();
        choose(4);
        until(() -> state() == 4 && GameCanvas.currentRoom == 32 && GameCanvas.roomBlack == 0, 5000);
        frames(2);
    }

    /** Goes into a room by one of its doors, as walking through the door in another room does. */
    static void enter(int room, int door) {
        synchronized (canvas) {
            GameCanvas.newRoom = (short) room;
            GameCanvas.newDoor = (short) door;
            GameCanvas.currentRoom = 32767;
            GameCanvas.roomBlack = 1;
        }
        until(() -> GameCanvas.currentRoom == room && GameCanvas.roomBlack == 0 && GameCanvas.message == 127, 4000);
        frames(2);
    }

    /** Climbs the steps of room 30 to the part on top, global 2. */
    static void fetchPartFromRoom30() {
        enter(30, 2);
        assertTrue(hold(RIGHT, () -> GameCanvas.mainCharacterBag[1] == 2, 40));
    }

    /** Puts the character at the centre of a big block, on its floor. */
    static void at(int row, int col) {
        synchronized (canvas) {
            GameCanvas.mainCharacterCoorX = col * 1792 + 896;
            GameCanvas.mainCharacterCoorY = row * 1792 + 896;
            GameCanvas.mainCharacterHeight = GameCanvas.getMaxHeight(row * 8 + col);
        }
        frames(2);
    }

    static int block() { return GameCanvas.mainCharBigBlock; }

    static int floor(int smallRow, int smallCol) { return GameCanvas.currentFloorMap[(smallRow * 16 + smallCol) * 5]; }
}
