/*
 * Checks that PlayerData.save and load bring back each field the test sets, for a player with and
 * without a saved game. Two records go one after the other into a single stream and are read back
 * in order. The second record is checked too, so a load that read too few or too many bytes of the
 * first would show as a wrong name or id for "ben".
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class PlayerDataTest {

    /** Two players in a row, the first with or without a saved game, read back as written. */
    @Test
    public void loadsWhatItSavedWithAndWithoutASavedGame() {
        for (int saved = 0; saved < 2; saved++) {
            PlayerData ann = new PlayerData();
            ann.resetAccount("ann", "pw", 7);
            ann.gamesPlayed = 3;
            ann.gamesWon = 2;
            ann.bestResult = 55;
            ann.averageResult = 40;
            ann.day = 12;
            ann.month = 11;
            ann.year = 2026;
            ann.showTutorial = false;
            ann.slotValues[4] = 33;
            ann.slotFlags[4] = false;
            ann.unlocked[1] = true;
            // The board stays all zeros and unset on the pass without a saved game, and is only
            // compared on the pass with one.
            byte[][][] board = new byte[8][5][5];
            if (saved == 1) {
                ann.hasSavedGame = true;
                ann.savedLevel = 3;
                ann.savedMode = 1;
                ann.savedTime = 12345;
                ann.savedTileCount = 36;
                ann.savedCursorX = 2;
                ann.savedCursorY = 4;
                board[5][4][2] = 17;
                // The stack at (5,4) has height 2, with kind 17 at index 2.
                board[5][4][0] = 2;
                ann.setTiles(board);
            }
            PlayerData ben = new PlayerData();
            ben.resetAccount("ben", "x", 8);

            PlayerData[] read = roundTrip(ann, ben);
            PlayerData a = read[0];
            assertEquals("ann", a.name);
            assertEquals("pw", a.password);
            assertEquals(7, a.playerId);
            assertArrayEquals(new int[] {3, 2, 55, 40, 12, 11, 2026},
                    new int[] {a.gamesPlayed, a.gamesWon, a.bestResult, a.averageResult, a.day, a.month, a.year});
            assertFalse(a.showTutorial);
            assertEquals(33, a.slotValues[4]);
            assertFalse(a.slotFlags[4]);
            assertTrue(a.unlocked[1]);
            assertEquals(saved == 1, a.hasSavedGame);
            if (saved == 1) {
                assertArrayEquals(new int[] {3, 1, 12345, 36, 2, 4},
                        new int[] {a.savedLevel, a.savedMode, a.savedTime, a.savedTileCount, a.savedCursorX, a.savedCursorY});
                byte[][][] back = new byte[8][5][5];
                // getTiles fills the array it is given.
                a.getTiles(back);
                assertArrayEquals(board, back);
            }
            assertEquals("the next player follows", "ben", read[1].name);
            assertEquals(8, read[1].playerId);
        }
    }

    /**
     * All players are saved first, then all are loaded from the same bytes in the same order.
     */
    private static PlayerData[] roundTrip(PlayerData... players) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < players.length; i++) {
            players[i].save(out);
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        PlayerData[] read = new PlayerData[players.length];
        for (int i = 0; i < players.length; i++) {
            read[i] = new PlayerData();
            read[i].load(in);
        }
        return read;
    }
}
