/*
 * Full-screen canvas that passes painting, key events and visibility changes to the GameThread it
 * was built with.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {

    public GameCanvas(GameThread thread) {
        game = thread;
        setFullScreenMode(true);
    }

    // Digits, soft keys, '*' and '#' pass through; everything else becomes a game action.
    private final int mapKey(int keyCode) {
        if (keyCode < '0' || keyCode > '9') {
            if (keyCode != GameConstants.softKey1 && keyCode != GameConstants.softKey2
                    && keyCode != GameConstants.softKey11 && keyCode != GameConstants.softKey22
                    && keyCode != GameConstants.deleteKey && keyCode != 42
                    && keyCode != 35) {
                // Game action 8 is Canvas.FIRE, which is reported as the first soft key.
                keyCode = getGameAction(keyCode);
                if (keyCode == 8) {
                    keyCode = GameConstants.softKey1;
                }
            }
        }
        return keyCode;
    }

    public final void keyPressed(int key) {
        game.handleKey(mapKey(key));
    }

    public final void keyReleased(int key) {
        // On release, a latched key state is cleared at once; otherwise keyQueued is set for the
        // thread to act on.
        if (GameThread.keyLatched) {
            game.clearKeyState(0);
        } else {
            GameThread.keyQueued = true;
        }
    }

    public final void paint(Graphics g) {
        game.paintFrame(g);
    }

    public final void hideNotify() {
        // The suspended checks stop pause and resume from running twice for the same visibility
        // change.
        if (!game.suspended) {
            game.pause();
        }
    }

    public final void showNotify() {
        if (game.suspended) {
            game.resume();
        }
    }
    private GameThread game;
}
