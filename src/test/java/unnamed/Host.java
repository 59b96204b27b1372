package unnamed;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.jar.Manifest;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import phone.MahJong;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, in this JVM, and drives it through
 * its own key handling. Each test class runs in a JVM of its own (see the surefire settings).
 */
final class Host {
    static final int SOFT1 = -6, SOFT2 = -7, FIRE = -5, CLEAR = -8;
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static MahJong midlet;
    static GameThread game;
    static MahjongScreen screen;

    private Host() {
    }

    /** Starts phone.MahJong with the given app properties and waits for the player selection. */
    static void start(String... properties) throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "phone.MahJong"});
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof MahJong
                && ((MahJong) MIDletBridge.getCurrentMIDlet()).game != null);
        midlet = (MahJong) MIDletBridge.getCurrentMIDlet();
        game = midlet.game;
        // The host reads the app properties from a JAD or the jar's manifest; started by class
        // name it has none, so they are put where it looks for them.
        Field jad = Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        Manifest props = (Manifest) jad.get(MIDletBridge.getMicroEmulator());
        props.getMainAttributes().putValue("MIDlet-Version", "1.0.0");
        for (int i = 0; i < properties.length; i += 2) {
            props.getMainAttributes().putValue(properties[i], properties[i + 1]);
        }
        // A seeded deal, so each run of a test plays the same boards.
        Field random = GameThread.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(null, new Random(7));
        waitFor("the splash", () -> game.controller != null && game.controller.screenState == 21);
        screen = game.controller;
        key(FIRE);
        waitFor("the player selection", () -> screen.screenState == 3);
    }

    /** Ends the MIDlet as its own loop does when running is cleared; the host goes back to its launcher. */
    static void stop() {
        game.running = false;
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /** A tap: the key is released once the game has taken it, as a held key would be. */
    static void key(int code) {
        game.gameCanvas.keyPressed(code);
        waitFor("key " + code + " to be handled", () -> GameThread.keyLatched || !game.keyPending);
        game.gameCanvas.keyReleased(code);
        frames(1);
    }

    /** Guest, New Game: the level picker. */
    static void toLevelPicker() {
        keys(FIRE, FIRE);
        waitFor("the level picker", () -> screen.screenState == 22);
    }

    /** From the level picker: the chosen level in mode 0 (classic) or 1 (timed), dealt. */
    static void play(int mode) {
        key(FIRE);
        if (screen.screenState == 8) {
            key(SOFT2);
        }
        if (mode == 1) {
            key(DOWN);
        }
        key(FIRE);
        waitFor("the deal", () -> game.phase == -2);
    }

    /** Tiles on the board: the height of every stack. */
    static int tilesOnBoard() {
        int n = 0;
        for (int c = 0; c < 8; c++) {
            for (int r = 0; r < 5; r++) {
                n += Math.max(0, GameThread.tiles[c][r][0]);
            }
        }
        return n;
    }

    /** Puts the cursor on a cell and presses select. */
    static void selectAt(int col, int row) {
        game.cursorX = col;
        game.cursorY = row;
        key(FIRE);
    }

    /** Plays on, a free pair of one kind at a time, until the level ends. */
    static void playOut() {
        while (game.phase == -2) {
            int[] pair = freeTiles(true);
            selectAt(pair[0], pair[1]);
            selectAt(pair[2], pair[3]);
        }
    }

    /** Two free tiles, of one kind or of two kinds, as {col, row, col, row}. */
    static int[] freeTiles(boolean sameKind) {
        for (int a = 0; a < 40; a++) {
            for (int b = a + 1; b < 40; b++) {
                int c1 = a % 8, r1 = a / 8, c2 = b % 8, r2 = b / 8;
                if (game.tileAt(c1, r1) >= 0 && game.tileAt(c2, r2) >= 0 && game.isFree(c1, r1)
                        && game.isFree(c2, r2)
                        && (game.tileAt(c1, r1) == game.tileAt(c2, r2)) == sameKind) {
                    return new int[] {c1, r1, c2, r2};
                }
            }
        }
        throw new AssertionError("no such tiles");
    }

    static void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    /** Waits for the game loop to finish n more frames. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            long start = GameThread.lastFrameTime;
            waitFor("a frame", () -> GameThread.lastFrameTime != start);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
