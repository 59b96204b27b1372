package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Host.DOWN;
import static unnamed.Host.FIRE;
import static unnamed.Host.LEFT;
import static unnamed.Host.RIGHT;
import static unnamed.Host.SOFT2;
import static unnamed.Host.UP;
import static unnamed.Host.game;
import static unnamed.Host.key;
import static unnamed.Host.keys;
import static unnamed.Host.screen;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Players, options, tutorial, About, saving across starts, interruption and sound. */
public class PlayersTest {

    @Before
    public void start() throws Exception {
        Host.rms = "file";
        Host.forgetRecords();
        Host.start();
    }

    @After
    public void stop() {
        if (MIDletBridge.getCurrentMIDlet() == Host.midlet) {
            Host.stop();
        }
    }

    @Test
    public void picksAStoredAccountIntoTheFirstSlotOrPlaysAsGuestAndExits() throws Exception {
        Host.accounts("ann", "ben", "cat");
        screen.players[3].slotFlags[2] = false;
        assertArrayEquals(new String[] {"New Player", "Guest", "Player: ann", "Player: ben", "Player: cat"},
                screen.menuItems);
        keys(DOWN, DOWN, FIRE);
        assertEquals(1, screen.currentPlayer);
        assertEquals("cat", screen.players[1].name);
        assertEquals("ann", screen.players[2].name);
        assertEquals("ben", screen.players[3].name);
        Calendar today = Calendar.getInstance();
        assertEquals(today.get(Calendar.DAY_OF_MONTH), screen.players[1].day);
        assertEquals(today.get(Calendar.YEAR), screen.players[1].year);
        assertEquals("an unsent result is offered for upload", 37, screen.screenState);
        keys(DOWN, FIRE);
        assertEquals(0, screen.screenState);

        keys(DOWN, FIRE, DOWN, DOWN, FIRE, FIRE, UP, FIRE);
        assertEquals(0, screen.currentPlayer);
        assertEquals(0, screen.screenState);
        keys(DOWN, FIRE, DOWN, DOWN, FIRE, FIRE);
        assertEquals(3, screen.screenState);
        key(SOFT2);
        Host.waitFor("the host to learn the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != Host.midlet);
    }

    @Test
    public void mainMenuEntriesOpenTheirScreensAndExitEndsTheMidlet() {
        key(FIRE);
        int[] opens = {22, 2, 32, 6, 7};
        for (int i = 0; i < opens.length; i++) {
            key(FIRE);
            assertEquals(opens[i], screen.screenState);
            key(SOFT2);
            assertEquals(0, screen.screenState);
            assertEquals("back on the same entry", i, screen.cursorY);
            key(DOWN);
        }
        key(FIRE);
        Host.waitFor("the host to learn the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != Host.midlet);
    }

    @Test
    public void optionsToggleSoundClearResultsChangeAndDeletePlayers() throws Exception {
        keys(FIRE, DOWN, FIRE);
        assertEquals(2, screen.screenState);
        GameThread.soundFlags[0] = true;
        key(FIRE);
        assertFalse(GameThread.soundFlags[0]);
        key(RIGHT);
        assertTrue(GameThread.soundFlags[0]);
        screen.localResults[4] = 50;
        keys(DOWN, FIRE, DOWN, FIRE);
        assertEquals(50, screen.localResults[4]);
        keys(FIRE, FIRE);
        assertEquals(0, screen.localResults[4]);
        keys(DOWN, FIRE, DOWN, FIRE);
        assertEquals("no: options again", 2, screen.screenState);
        keys(DOWN, FIRE);
        assertEquals("no players to delete", 44, screen.screenState);
        keys(FIRE, DOWN, FIRE);
        assertEquals("a guest may register", 19, screen.screenState);

        Host.accounts("ann", "ben", "cat");
        keys(FIRE, DOWN, FIRE);
        assertEquals("Statistics", screen.menuItems[4]);
        keys(UP, FIRE);
        assertEquals(31, screen.screenState);
        keys(SOFT2, UP, FIRE);
        assertArrayEquals(new String[] {"ann", "ben", "cat"}, screen.menuItems);
        keys(DOWN, FIRE);
        assertTrue(Arrays.toString(screen.messageLines).contains("ben"));
        key(FIRE);
        assertArrayEquals(new String[] {"ann", "cat"}, screen.menuItems);
        keys(FIRE, FIRE);
        assertEquals("the active account is gone: choose again", 3, screen.screenState);
        assertEquals(2, screen.playerCount);
        assertEquals("cat", screen.players[1].name);
    }

    @Test
    public void tutorialPagesAnimateAndLeadBackToTheMenu() {
        keys(FIRE, DOWN, DOWN, DOWN, FIRE);
        assertEquals(6, screen.screenState);
        key(FIRE);
        Host.waitFor("the select-and-remove animation", () -> screen.tutorialStep > 4);
        keys(FIRE, FIRE, FIRE);
        assertEquals(4, screen.tutorialPage);
        int time = screen.tutorialTime;
        Host.frames(4);
        assertTrue("the bar runs out", screen.tutorialTime < time);
        keys(FIRE, FIRE);
        assertEquals(6, screen.tutorialPage);
        key(FIRE);
        assertEquals(0, screen.screenState);
        assertEquals(3, screen.cursorY);
        keys(FIRE, FIRE, SOFT2);
        assertEquals(0, screen.screenState);
    }

    @Test
    public void aboutShowsTheVersionAndPagesAndScrolls() {
        keys(FIRE, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(7, screen.screenState);
        assertTrue(Arrays.toString(screen.menuItems).contains("1.0.0"));
        int page = (GameConstants.screenHeight - 40) / (GameThread.smallFont.fontHeight + 4);
        int last = screen.menuItems.length - 1 - page;
        assertTrue("more than a page", last > 0);
        keys(DOWN, DOWN);
        assertEquals(2, screen.cursorY);
        key(UP);
        assertEquals(1, screen.cursorY);
        keys(RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals("the last page stays full", last, screen.cursorY);
        key(DOWN);
        assertEquals(last, screen.cursorY);
        keys(LEFT, LEFT, LEFT, LEFT);
        assertEquals(0, screen.cursorY);
        // Text of exactly one page: shown whole, nothing to scroll.
        screen.menuItems = Arrays.copyOf(screen.menuItems, page + 1);
        screen.paintScreen(Image.createImage(176, 208).getGraphics());
        key(SOFT2);
        assertEquals(0, screen.screenState);
    }

    @Test
    public void aRestartRestoresPlayersResultsSoundAndTheSavedGame() throws Exception {
        Host.accounts("ann");
        GameThread.soundFlags[0] = true;
        keys(UP, FIRE, DOWN, FIRE, FIRE, SOFT2);
        assertFalse(GameThread.soundFlags[0]);
        screen.localResults[5] = 42;
        keys(UP, FIRE);
        Host.play(0);
        int[] pair = Host.freeTiles(true);
        Host.selectAt(pair[0], pair[1]);
        Host.selectAt(pair[2], pair[3]);
        key(SOFT2);
        byte[][][] board = Host.board();

        Host.stop();
        GameThread.soundFlags[0] = true;
        Host.start();
        assertFalse(GameThread.soundFlags[0]);
        assertEquals(42, screen.localResults[5]);
        assertEquals(2, screen.playerCount);
        assertEquals("ann", screen.players[1].name);
        keys(UP, FIRE);
        assertEquals("Continue Game", screen.menuItems[0]);
        key(FIRE);
        assertEquals(-2, game.phase);
        assertEquals(36, game.tileCount);
        assertArrayEquals(board, GameThread.tiles);
    }

    @Test
    public void hidingTheCanvasDuringPlaySavesIntoThePauseMenu() {
        GameThread.soundFlags[0] = false;
        keys(FIRE, FIRE);
        Host.play(0);
        game.gameCanvas.hideNotify();
        assertTrue(game.suspended);
        game.gameCanvas.showNotify();
        Host.waitFor("the pause menu", () -> screen.screenState == 1 && game.phase == 1);
        assertTrue(screen.players[0].hasSavedGame);
        assertEquals(38, screen.players[0].savedTileCount);
    }

    @Test
    public void soundGoesToTheHostsPlayerOnlyWhileOn() throws Exception {
        Field player = SoundPlayer.class.getDeclaredField("p");
        player.setAccessible(true);
        GameThread.soundFlags[0] = true;
        Host.frames(3);
        assertSame("the menu music", SoundManager.sounds[7], SoundManager.current);
        assertNotNull(player.get(null));
        keys(FIRE, DOWN, FIRE, FIRE);
        assertFalse(GameThread.soundFlags[0]);
        assertNull(SoundManager.current);
        assertNull(player.get(null));
        Host.frames(3);
        assertNull("silent while off", SoundManager.current);
    }
}
