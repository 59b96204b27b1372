/*
 * Plays the game in the headless host: each test starts a fresh MIDlet, goes as a guest to the
 * level picker, deals a level with Host.play and then presses keys or calls GameThread directly.
 * It checks the board in GameThread.tiles, the clock in timeLeft and the screen state. The board
 * is 8 columns by 5 rows of stacks: index 0 of a cell holds the stack height and the higher
 * indices hold tile kinds, as put and the stack-height checks use them. The seeded random that
 * Host.start installs makes each deal repeat between runs. Some tests write the board, cursor or
 * clock directly to reach a case quickly.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Host.DOWN;
import static unnamed.Host.LEFT;
import static unnamed.Host.UP;
import static unnamed.Host.FIRE;
import static unnamed.Host.RIGHT;
import static unnamed.Host.SOFT1;
import static unnamed.Host.SOFT2;
import static unnamed.Host.game;
import static unnamed.Host.key;
import static unnamed.Host.keys;
import static unnamed.Host.screen;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The play jobs, one test class a host: each test starts from the level picker of a guest. */
public class PlayTest {

    @Before
    public void toLevelPicker() throws Exception {
        Host.start();
        // No audio device here: the host's failing MIDI player would slow the clock tests.
        GameThread.soundFlags[0] = false;
        // FIRE picks the guest, a second FIRE chooses New Game.
        Host.toLevelPicker();
    }

    @After
    public void stop() {
        Host.stop();
    }

    @Test
    public void dealsTheLevelInEachMode() {
        Host.play(0);
        // The seeded deal of the first level has 38 tiles, counted from the stacks and by the game
        // alike.
        assertEquals(38, Host.tilesOnBoard());
        assertEquals(38, game.tileCount);
        int clock = game.timeLeft;
        Host.frames(5);
        assertTrue("the classic clock counts up", game.timeLeft > clock);

        // This key path leaves the board and returns to the level picker, state 22.
        keys(SOFT2, DOWN, DOWN, FIRE, DOWN, FIRE);
        assertEquals(22, screen.screenState);
        Host.play(1);
        assertEquals(38, Host.tilesOnBoard());
        // The limit is 2 s per tile: 38 × 2000 = 76000 ms.
        assertEquals(76000, game.timeLimit);
        clock = game.timeLeft;
        // The clock starts at one second per tile, 38 × 1000 = 38000 ms, less what has run since
        // the deal.
        assertTrue("one second a tile", clock <= 38000 && clock > 30000);
        Host.frames(5);
        assertTrue("the timed clock counts down", game.timeLeft < clock);
    }

    @Test
    public void matchesAFreePairOfOneKind() {
        Host.play(0);
        int[] pair = Host.freeTiles(true);
        Host.selectAt(pair[0], pair[1]);
        // The first tile is held as a selection; the second of its kind removes both, 38 down to
        // 36.
        assertEquals(1, game.selectCount);
        Host.selectAt(pair[2], pair[3]);
        assertEquals(0, game.selectCount);
        assertEquals(36, game.tileCount);
        assertEquals(36, Host.tilesOnBoard());
    }

    @Test
    public void refusesABlockedTileAndTakesAnotherKindAsTheNewSelection() {
        Host.play(0);
        // Only columns 1 to 6 are tried, and every blocked tile found there must leave the
        // selection empty.
        for (int c = 1; c < 7; c++) {
            for (int r = 0; r < 5; r++) {
                if (game.tileAt(c, r) >= 0 && !game.isFree(c, r)) {
                    Host.selectAt(c, r);
                    assertEquals("a blocked tile is refused", 0, game.selectCount);
                }
            }
        }
        int[] two = Host.freeTiles(false);
        Host.selectAt(two[0], two[1]);
        Host.selectAt(two[2], two[3]);
        // A second tile of another kind replaces the first as the selection, and nothing is
        // removed.
        assertEquals(1, game.selectCount);
        assertArrayEquals(new int[] {two[2], two[3]}, game.selection);
        assertEquals(38, game.tileCount);
    }

    @Test
    public void hintHighlightsAFreePairOfOneKind() {
        Host.play(0);
        // Key 0 asks for a hint.
        key('0');
        assertTrue(game.hinting);
        assertTrue(game.isFree(game.hintX1, game.hintY1) && game.isFree(game.hintX2, game.hintY2));
        assertEquals(game.tileAt(game.hintX1, game.hintY1), game.tileAt(game.hintX2, game.hintY2));
        // The hint names two cells, never one stack twice.
        assertFalse(game.hintX1 == game.hintX2 && game.hintY1 == game.hintY2);
        key(RIGHT);
        assertFalse("any other key ends the hint", game.hinting);
    }

    @Test
    public void cursorKeysLandOnTiles() {
        Host.play(0);
        int[] moves = {'2', '4', '6', '8', '1', '3', '7', '9', UP, DOWN, LEFT, RIGHT};
        // Each keypad and arrow direction is pressed twice over, and every move must end on a cell
        // that holds a tile.
        for (int i = 0; i < moves.length * 2; i++) {
            key(moves[i % moves.length]);
            assertTrue("key " + moves[i % moves.length], game.tileAt(game.cursorX, game.cursorY) >= 0);
        }
        // A tile of kind 0 right on the diagonal is taken before one further on.
        clearBoard();
        put(2, 1, 5);
        put(3, 2, 0);
        put(3, 3, 7);
        // From (2,1), key 9 steps one column right and one row down, to (3,2).
        game.cursorX = 2;
        game.cursorY = 1;
        key('9');
        assertArrayEquals(new int[] {3, 2}, new int[] {game.cursorX, game.cursorY});
    }

    @Test
    public void timedClockGainsFourSecondsAPairAndPaysTenForAHint() {
        Host.play(1);
        // One frame first, so the clock is running before the readings.
        Host.frames(1);
        int before = game.timeLeft;
        key('0');
        int paid = before - game.timeLeft;
        // The margin above 10 s covers the clock running between the two readings.
        assertTrue("a hint costs 10 s, " + paid, paid >= 10000 && paid < 12000);
        Host.selectAt(game.hintX1, game.hintY1);
        before = game.timeLeft;
        Host.selectAt(game.hintX2, game.hintY2);
        int gained = game.timeLeft - before;
        // A pair adds 4 s; the gain can fall short by the time the clock ran during the key press.
        assertTrue("a pair adds 4 s, " + gained, gained > 2000 && gained <= 4000);
    }

    @Test
    public void winsInClassicMode() {
        Host.play(0);
        Host.playOut();
        // State 23 follows a classic win.
        assertEquals(23, screen.screenState);
        Host.frames(2);
        // After two frames the win screen is painted onto a 176 × 208 image, to see that drawing
        // it does not fail.
        screen.paintScreen(Image.createImage(176, 208).getGraphics());
        key(FIRE);
        assertEquals(22, screen.screenState);
    }

    @Test
    public void timedWinKeepsTheBestAndUnlocksTheLevelEightOn() {
        // Eight steps right reach level 9; FIRE is refused there and the picker stays.
        keys(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        assertEquals("level 9 is locked", 22, screen.screenState);
        keys(LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT);
        Host.play(1);
        Host.playOut();
        assertEquals(24, screen.screenState);
        int best = game.timeLeft;
        assertTrue(best > 0);
        assertEquals(best, screen.localResults[0]);
        // The kept result is zeroed, and persistData(true) must bring back the saved best.
        screen.localResults[0] = 0;
        game.persistData(true);
        assertEquals("saved", best, screen.localResults[0]);

        key(FIRE);
        assertEquals(26, screen.screenState);
        // The guest's record, slot 0, gets the unlock.
        assertTrue(screen.players[0].unlocked[0]);
        key(FIRE);
        assertEquals("a guest is offered to register", 36, screen.screenState);
        keys(DOWN, FIRE);
        assertEquals(22, screen.screenState);
        keys(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        // Level 9 now opens, state 5.
        assertEquals("level 9 is open", 5, screen.screenState);
    }

    @Test
    public void losesWhenTimeIsUpAndDealsTheLevelAgain() {
        Host.play(1);
        // The condition zeroes the clock on every poll, so time runs out whenever the loop next
        // checks it.
        Host.waitFor("time up", () -> {
            game.timeLeft = 0;
            return game.phase == 1 && screen.screenState == 25;
        });
        Host.frames(2);
        screen.paintScreen(Image.createImage(176, 208).getGraphics());
        // SOFT1 deals the same level again, with a full board and a fresh clock.
        key(SOFT1);
        Host.waitFor("the new deal", () -> game.phase == -2);
        assertEquals(38, Host.tilesOnBoard());
        assertTrue(game.timeLeft > 30000);

        Host.waitFor("time up", () -> {
            game.timeLeft = 0;
            return game.phase == 1 && screen.screenState == 25;
        });
        // SOFT2 on the loss screen returns to the level picker.
        key(SOFT2);
        assertEquals(22, screen.screenState);
    }

    @Test
    public void pausesIntoThePlayerRecordAndResumesTheSameBoardAndClock() {
        Host.play(0);
        int[] pair = Host.freeTiles(true);
        Host.selectAt(pair[0], pair[1]);
        Host.selectAt(pair[2], pair[3]);
        key(SOFT2);
        assertEquals(1, screen.screenState);
        // SOFT2 pauses into state 1 and stores the game in the guest's record.
        assertTrue(screen.players[0].hasSavedGame);
        byte[][][] board = Host.board();
        int clock = game.timeLeft;
        int[] cursor = {game.cursorX, game.cursorY};
        Host.frames(2);
        screen.paintScreen(Image.createImage(176, 208).getGraphics());

        keys(DOWN, DOWN, FIRE);
        assertEquals(0, screen.screenState);
        assertEquals("Continue Game", screen.menuItems[0]);
        keys(DOWN, FIRE, SOFT2);
        // Opening the picker loads a level preview into the shared board, so the restore below
        // must come from the stored record.
        assertNotEquals("the picker loaded its preview", 36, Host.tilesOnBoard());
        keys(UP, FIRE);
        assertEquals(-2, game.phase);
        assertArrayEquals(board, GameThread.tiles);
        assertEquals(36, game.tileCount);
        assertArrayEquals(cursor, new int[] {game.cursorX, game.cursorY});
        // The clock resumes from its stored value, within 2 s of it.
        assertTrue("the clock goes on from where it stood", game.timeLeft >= clock && game.timeLeft - clock < 2000);
    }

    /**
     * Every level holds its tile count, and shuffleTiles finishes and orders the deal so that the
     * pairs, taken back last dealt first, are free tiles of one kind. The last pair is whatever two
     * tiles are left, so only its kind is sure; where they lie in two cells, taking them wins.
     */
    @Test(timeout = 60000)
    public void everyLevelDealsABoardThatClearsInTheOrderItWasBuilt() {
        // The game loop is paused while levels are dealt by direct calls.
        game.pause();
        for (int n = 0; n < 16; n++) {
            screen.loadLevel(n);
            byte[][][] layout = Host.board();
            // shuffleTiles sets tileCount and the order of dealt cells in tileXs and tileYs;
            // dealPair places pairs until tileXs is null.
            game.shuffleTiles();
            assertEquals("tiles of level " + (n + 1), screen.levelTiles[n], game.tileCount);
            int count = game.tileCount;
            byte[] xs = game.tileXs.clone();
            byte[] ys = game.tileYs.clone();
            while (game.tileXs != null) {
                game.dealPair();
            }
            for (int c = 0; c < 8; c++) {
                for (int r = 0; r < 5; r++) {
                    assertEquals("stack height", layout[c][r][0], GameThread.tiles[c][r][0]);
                }
            }
            game.mode = 0;
            // With 38 tiles, i runs 36, 34 and on down to 2, taking cells i and i+1, so tileCount
            // drops to i after each pair.
            for (int i = count - 2; i >= 2; i -= 2) {
                assertEquals(game.tileAt(xs[i], ys[i]), game.tileAt(xs[i + 1], ys[i + 1]));
                assertTrue(game.isFree(xs[i], ys[i]) && game.isFree(xs[i + 1], ys[i + 1]));
                take(xs[i], ys[i]);
                take(xs[i + 1], ys[i + 1]);
                assertEquals(i, game.tileCount);
            }
            // The first two cells dealt form the last pair; in one cell they are a stack of two of
            // one kind, at indices 1 and 2.
            if (xs[0] != xs[1] || ys[0] != ys[1]) {
                assertEquals(game.tileAt(xs[0], ys[0]), game.tileAt(xs[1], ys[1]));
                take(xs[0], ys[0]);
                take(xs[1], ys[1]);
                assertEquals("level " + (n + 1) + " won", 23, screen.screenState);
            } else {
                assertEquals(GameThread.tiles[xs[0]][ys[0]][1], GameThread.tiles[xs[0]][ys[0]][2]);
            }
        }
    }

    private static void take(int col, int row) {
        game.cursorX = col;
        game.cursorY = row;
        // processKey('5') selects at the cursor directly, without the key wait that Host.key does.
        game.processKey('5');
    }

    private static void clearBoard() {
        for (int c = 0; c < 8; c++) {
            for (int r = 0; r < 5; r++) {
                for (int l = 0; l < 5; l++) {
                    // Every height and kind is set to -1, leaving no stack anywhere.
                    GameThread.tiles[c][r][l] = -1;
                }
            }
        }
    }

    private static void put(int col, int row, int kind) {
        GameThread.tiles[col][row][1] = (byte) kind;
        // A stack of height 1 holding the one kind.
        GameThread.tiles[col][row][0] = 1;
    }
}
