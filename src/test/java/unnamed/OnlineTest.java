/*
 * Exercises the game's online features end to end against a ranking server run as a separate Java
 * process. Each test starts that server on a free port, starts the MIDlet with the server's URL as
 * its Gamarama-URL property, and drives the screens by key presses through Host. It then checks
 * screen states, player records and the server's own replies. Host keeps the port once chosen, so
 * tests that stop and restart the server mid-test leave the MIDlet's URL valid. Host.call sends
 * raw queries, both to seed accounts and ranks and to read back what the app sent.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Host.CLEAR;
import static unnamed.Host.DOWN;
import static unnamed.Host.FIRE;
import static unnamed.Host.SOFT1;
import static unnamed.Host.SOFT2;
import static unnamed.Host.UP;
import static unnamed.Host.game;
import static unnamed.Host.key;
import static unnamed.Host.keys;
import static unnamed.Host.screen;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The online jobs against the stand-in ranking server in stubs/, started afresh for each test. */
public class OnlineTest {

    @Before
    public void start() throws Exception {
        // The server must be up first: startServer returns the URL that Host.start writes into the
        // temporary JAD as the Gamarama-URL property.
        Host.start("Gamarama-URL", Host.startServer());
        // Sound is turned off once the game exists, as in the play tests.
        GameThread.soundFlags[0] = false;
    }

    @After
    public void stop() throws Exception {
        // The MIDlet ends before the server, so no request of the running game meets a server that
        // has just gone away.
        Host.stop();
        Host.stopServer();
    }

    @Test
    public void registersANewPlayer() {
        // From the player selection (state 3), UP then FIRE opens the registration form, state 19.
        keys(UP, FIRE);
        assertEquals(19, screen.screenState);
        // submitForm returns once the state leaves 50 to 54, the states in which a request is
        // still waiting for its answer.
        Host.submitForm("ab", "cd");
        assertEquals(41, screen.screenState);
        // Two players: the guest in slot 0 and the new one in slot 1, whose id 1 is the server's
        // first registration.
        assertEquals(2, screen.playerCount);
        assertEquals(1, screen.currentPlayer);
        assertEquals("ab", screen.players[1].name);
        assertEquals(1, screen.players[1].playerId);
        // FIRE on the confirmation leads to the main menu, state 0.
        key(FIRE);
        assertEquals(0, screen.screenState);
    }

    @Test
    public void formTypesByMultiTapTogglesCaseDeletesAndSkipsOkWhileEmpty() {
        keys(UP, FIRE);
        // The name field ends as "gh": SOFT1 toggles upper case, then two presses of key 2 give
        // its second letter, "B".
        Host.type("gh");
        key(SOFT1);
        keys('2', '2');
        assertEquals("ghB", screen.userName);
        // CLEAR deletes only the last character.
        key(CLEAR);
        assertEquals("gh", screen.userName);
        key(DOWN);
        key(DOWN);
        // Focus 0 is the name, 1 the password, 2 OK; with an empty password DOWN jumps from 1
        // straight to 3.
        assertEquals("OK is skipped while the password is empty", 3, screen.inputFocus);
        key(UP);
        assertEquals("and moving up", 1, screen.inputFocus);
        Host.type("1");
        keys(DOWN, FIRE);
        // With a one-character password OK is reachable, and FIRE sends the request: state 50, the
        // first of the waiting states.
        assertEquals(50, screen.screenState);
    }

    @Test
    public void aTakenNameLogsInOrMeetsTheWrongPasswordScreen() throws Exception {
        // The name is taken on the server beforehand, with password "e", so the form's "f" is
        // wrong.
        Host.call("Action=RegisterUser&Nickname=cd&Password=e");
        keys(UP, FIRE);
        Host.submitForm("cd", "f");
        assertEquals("wrong password", 56, screen.screenState);
        key(FIRE);
        assertEquals(19, screen.screenState);
        // DOWN moves to the password field and CLEAR removes its single "f" before "e" is typed.
        keys(DOWN, CLEAR);
        Host.type("e");
        keys(DOWN, FIRE);
        // State 42 follows a login, where 41 follows a new registration.
        Host.waitFor("the server's answer", () -> screen.screenState == 42);
        assertEquals(2, screen.playerCount);
        // This key path leads from the login confirmation back to the player selection.
        keys(FIRE, DOWN, FIRE, DOWN, DOWN, FIRE, FIRE);
        assertEquals(3, screen.screenState);
        keys(UP, UP, FIRE);
        Host.submitForm("cd", "e");
        // The same account, already stored on the phone, is refused with state 57.
        assertEquals("already on this phone", 57, screen.screenState);
    }

    @Test
    public void guestsTimedWinRegistersUploadsAndShowsTheirPosition() throws Exception {
        keys(FIRE, FIRE);
        // The guest's timed game is played out, so the remaining time is the result.
        Host.play(1);
        Host.playOut();
        int best = game.timeLeft;
        // Two FIREs pass the end-of-level screens and reach the offer to register.
        keys(FIRE, FIRE);
        assertEquals("register to keep the result", 36, screen.screenState);
        key(FIRE);
        Host.submitForm("ij", "k");
        assertEquals(41, screen.screenState);
        // After registering, the guest's result becomes the new player's value for slot 0.
        assertEquals(best, screen.players[1].slotValues[0]);
        key(FIRE);
        assertEquals("upload offer", 37, screen.screenState);
        key(FIRE);
        Host.waitFor("my position", () -> screen.screenState == 34);
        // The flag marks the slot's result as sent.
        assertTrue(screen.players[1].slotFlags[0]);
        // The only rank on the fresh server, so it heads the list.
        assertEquals("ij", screen.onlineNames[0]);
        assertEquals(best, screen.onlineScores[0]);
        key(SOFT1);
        assertEquals(22, screen.screenState);
    }

    @Test
    public void rankingShowsTheTopListSortedAndMyPosition() throws Exception {
        // Players p0 to p6 get ids 1 to 7 in order, so p4 is id 5 with score 60; 1050 is the game
        // id the level-1 check in the unsent-result test also uses.
        int[] scores = {40, 70, 10, 90, 60, 20, 80};
        for (int i = 0; i < scores.length; i++) {
            Host.call("Action=RegisterUser&Nickname=p" + i + "&Password=x");
            Host.call("Action=SaveUserRank&GameId=1050&UserID=" + (i + 1) + "&Rank=" + scores[i] + "&CustomData=");
        }
        keys(UP, FIRE);
        Host.submitForm("p4", "x");
        assertEquals(42, screen.screenState);
        keys(FIRE, DOWN, DOWN, FIRE);
        assertEquals(32, screen.screenState);
        keys(FIRE, FIRE);
        Host.waitFor("the top list", () -> screen.screenState == 33);
        // Only five entries, seven scores sorted high to low: 10 and 20 are cut.
        assertArrayEquals(new int[] {90, 80, 70, 60, 40}, screen.onlineScores);
        assertEquals("p3", screen.onlineNames[0]);
        keys(SOFT2, DOWN, FIRE);
        Host.waitFor("my position", () -> screen.screenState == 34);
        assertEquals("p4", screen.onlineNames[2]);
        // Above 60 stand 90, 80 and 70, so p4 ranks fourth: index 2 plus 1 plus a rankOffset of 1.
        assertEquals("p4 is shown fourth", 4, 2 + 1 + screen.rankOffset);
        keys(SOFT2, SOFT2, DOWN, FIRE, DOWN, FIRE);
        // The path leads to a level p4 has no rank on; the server's reply gives state 43.
        Host.waitFor("no rank yet", () -> screen.screenState == 43);
    }

    @Test
    public void failuresShowTheErrorScreenAndRetryGoesThrough() throws Exception {
        // Without preloading, each screen drops the texts of the last one.
        GameConstants.usePreload = 0;
        // With the server down the registration request fails, and state 55 is the error screen.
        Host.stopServer();
        keys(UP, FIRE);
        Host.submitForm("ab", "cd");
        assertEquals(55, screen.screenState);
        // The server returns on the same port, so FIRE on the error screen retries the
        // registration and it goes through.
        Host.startServer();
        key(FIRE);
        Host.waitFor("the registration", () -> screen.screenState == 41);

        // Main menu to the top list; the server is stopped before the last FIRE sends the request.
        keys(FIRE, DOWN, DOWN, FIRE, FIRE);
        Host.stopServer();
        key(FIRE);
        Host.waitFor("the error screen", () -> screen.screenState == 55);
        Host.startServer();
        key(FIRE);
        Host.waitFor("the top list", () -> screen.screenState == 33);
    }

    @Test
    public void aSilentServerTimesOutAndACancelledRequestChangesNoScreen() throws Exception {
        Host.stopServer();
        // A plain socket on the server's port accepts connections but never answers.
        try (ServerSocket silent = new ServerSocket(Host.port)) {
            // The first FIRE picks the guest; the rest is the path to the top-list request used in
            // the failure test.
            keys(FIRE, DOWN, DOWN, FIRE, FIRE, FIRE);
            try (Socket request = silent.accept()) {
                Field start = RankClient.class.getDeclaredField("startTime");
                start.setAccessible(true);
                // Backdating RankClient's private start time by 181 s lets its own time-out come
                // due at once instead of after a real wait.
                start.setLong(screen.onlineSession, System.currentTimeMillis() - 181000);
                Host.waitFor("the time-out", () -> screen.screenState == 55);
            }
            keys(DOWN, FIRE);
            // DOWN, FIRE on the error screen goes to state 4 instead of retrying.
            assertEquals(4, screen.screenState);
            key(FIRE);
            assertEquals(53, screen.screenState);
            try (Socket request = silent.accept()) {
                // SOFT2 cancels while the connection is open, and the screen returns to 4 at once.
                key(SOFT2);
                assertEquals(4, screen.screenState);
            }
            // Twenty frames pass after the socket closes, time for the aborted request to fail
            // without moving the screen.
            Host.frames(20);
            assertEquals("the aborted request's answer is dropped", 4, screen.screenState);
        }
        // The server comes back so teardown finds one to stop.
        Host.startServer();
    }

    @Test
    public void aStoredPlayersUnsentResultGoesToItsOwnLevel() throws Exception {
        keys(UP, FIRE);
        Host.submitForm("mn", "o");
        key(FIRE);
        // Slot 2 is chosen so the upload must go to that level's game id, 1052, and not to 1050.
        offerUnsentResult(2);
        key(FIRE);
        Host.waitFor("the main menu", () -> screen.screenState == 0);
        assertTrue(screen.players[1].slotFlags[2]);
        // The server's vicinity reply for game 1052 carries the player with the value 30 written
        // by offerUnsentResult.
        assertTrue(Host.call("Action=GetRankVicinity&GameId=1052&UserID=1&Club=").contains("mn=30"));
        assertTrue("nothing sent for level 1",
                Host.call("Action=GetRankVicinity&GameId=1050&UserID=1&Club=").startsWith("STATUS=RankNotExists"));
    }

    @Test
    public void anUnknownUserIdOrGameIdReachesTheErrorScreen() throws Exception {
        keys(UP, FIRE);
        Host.submitForm("mn", "o");
        key(FIRE);
        Host.stopServer();
        // A restarted server has no accounts, so user id 1 is unknown to it and the upload ends on
        // the error screen.
        Host.startServer();
        offerUnsentResult(0);
        key(FIRE);
        Host.waitFor("the error screen", () -> screen.screenState == 55);

        Host.stop();
        // The MIDlet restarts with sixteen game ids the server was not started with, so the
        // top-list request also fails.
        Host.start("Gamarama-URL", Host.url(), "Gamarama-GameID", "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16");
        keys(FIRE, DOWN, DOWN, FIRE, FIRE, FIRE);
        Host.waitFor("the error screen", () -> screen.screenState == 55);
    }

    /** From the main menu: player 1 gets an unsent 30 on the level and is picked again. */
    private static void offerUnsentResult(int slot) {
        // Writing the value and clearing the sent flag directly gives player 1 an unsent result
        // without playing the level.
        screen.players[1].slotValues[slot] = 30;
        screen.players[1].slotFlags[slot] = false;
        keys(DOWN, FIRE, DOWN, DOWN, FIRE, FIRE, FIRE);
        assertEquals("an unsent result is offered", 37, screen.screenState);
    }

    @Test
    public void aReplyLineWithAnEmptyValueLeavesTheNextNameWhole() {
        // The empty "Club=" value must not swallow the line after it, so UserID still reads "5".
        assertEquals("5", ConfigParser.parse("STATUS=OK\r\nClub=\r\nUserID=5\r\n".getBytes(), "UTF-8").get("UserID"));
    }

    @Test
    public void encodesTheNamesPunctuation() throws Exception {
        keys(UP, FIRE);
        Host.submitForm("a.b'@:?/", "q");
        assertEquals(41, screen.screenState);
        // Logging in with the percent-encoded name succeeds, so the app sent the punctuation
        // encoded the same way, the dot left as it is.
        assertTrue(Host.call("Action=LoginUser&Nickname=a.b%27%40%3A%3F%2F&Password=q").startsWith("STATUS=OK"));
    }
}
