package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartupTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Test
    public void loadsItsResourcesAndReachesThePlayerSelection() {
        assertEquals(3, Host.screen.screenState);
        assertArrayEquals(new String[] {"New Player", "Guest"}, Host.screen.menuItems);
        assertEquals(176, GameConstants.screenWidth);
        assertEquals(208, GameConstants.screenHeight);
        assertEquals(69, GameConstants.baseY);
        assertEquals(-6, GameConstants.softKey1);
        assertEquals(-7, GameConstants.softKey2);
        assertEquals(-5, GameConstants.softKey3);
        assertEquals(-8, GameConstants.deleteKey);
        assertTrue(GameConstants.gamaramaUrl.startsWith("http://localhost:"));
        assertEquals(95, GameThread.bigFont.charCount);
        assertEquals(95, GameThread.smallFont.charCount);
        assertNotSame(GameThread.bigFont, GameThread.titleFont);
        assertEquals("Select Player", GameThread.strings.getString(119));
        assertNotNull(GameThread.tileSheet);
    }

    /** Every index the screens read is present; '%' stands exactly where arguments are passed. */
    @Test
    public void holdsEveryStringTheScreensRead() {
        int[] unread = {17, 55, 56, 72, 104, 105};
        int[] formatted = {28, 92, 95, 116};
        for (int i = 0; i <= 121; i++) {
            if (contains(unread, i)) {
                continue;
            }
            String s = GameThread.strings.getString(i);
            assertNotNull("string " + i, s);
            assertEquals("'%' in string " + i, contains(formatted, i), s.indexOf('%') >= 0);
            for (int c = 0; c < s.length(); c++) {
                assertTrue("string " + i + " has a glyph for each char",
                        s.charAt(c) == '\n' || s.charAt(c) >= ' ' && s.charAt(c) <= '~');
            }
        }
    }

    /** Each menu screen and dialog paints without fault, each on the state its caller leaves. */
    @Test
    public void paintsEveryMenuScreen() {
        Host.game.pause();
        Graphics g = Image.createImage(176, 208).getGraphics();
        int[] screens = {0, 2, 3, 4, 5, 7, 18, 19, 22, 26, 31, 32, 33, 34, 35, 36, 37, 40, 41, 42, 43,
            44, 45, 46, 50, 51, 52, 53, 54, 55, 56, 57};
        Host.screen.resetInput();
        for (int i = 0; i < screens.length; i++) {
            Host.screen.enterScreen(screens[i], 0);
            Host.screen.paintScreen(g);
        }
        for (int page = 0; page < 7; page++) {
            Host.screen.enterScreen(6, page);
            Host.screen.paintScreen(g);
        }
        for (int slot = 0; slot < 16; slot++) {
            Host.screen.enterScreen(22, slot);
            Host.screen.paintScreen(g);
        }
        Host.screen.enterScreen(3, 0);
        Host.game.resume();
    }

    private static boolean contains(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }
}
