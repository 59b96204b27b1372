package unnamed;

import java.lang.reflect.Field;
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
        waitFor("the splash", () -> game.controller != null && game.controller.screenState == 21);
        screen = game.controller;
        key(FIRE);
        waitFor("the player selection", () -> screen.screenState == 3);
    }

    /** A tap: the key is released once the game has taken it, as a held key would be. */
    static void key(int code) {
        game.gameCanvas.keyPressed(code);
        waitFor("key " + code + " to be handled", () -> GameThread.keyLatched || !game.keyPending);
        game.gameCanvas.keyReleased(code);
        frames(1);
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
