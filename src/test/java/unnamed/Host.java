package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import phone.MahJong;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, in this JVM, and drives it through
 * its own key handling. Each test class runs in a JVM of its own (see the surefire settings).
 */
final class Host {
    /**
     * Game keys are sent as these negative codes; digit keys are sent as the characters '0' to
     * '9', as key('0' + digit) and key('9') do.
     */
    static final int SOFT1 = -6, SOFT2 = -7, FIRE = -5, CLEAR = -8;
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /**
     * Set by each start() and read by every helper. The host runs the MIDlet in this JVM, so these
     * are the game's own objects.
     */
    static MahJong midlet;
    static GameThread game;
    static MahjongScreen screen;

    private Host() {
    }

    /** Record store of the next start: "memory", or "file" to keep it across starts. */
    static String rms = "memory";

    /** Drops the file record stores of earlier starts. */
    static void forgetRecords() throws java.io.IOException {
        File dir = new File(System.getProperty("user.home"), ".microemulator");
        if (dir.exists()) {
            // Deepest paths come first, so each directory is already empty when it is deleted;
            // File.delete does not remove a directory that still holds files.
            Files.walk(dir.toPath()).sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
                    .forEach(File::delete);
        }
    }

    /** Stored accounts, saved as the game saves them, seen from the next start on. */
    static void accounts(String... names) throws Exception {
        // Index 0 stays the guest, so accounts fill from 1. For example, accounts("a", "b") stores
        // players 1 and 2 with ids 100 and 101 and a count of 3.
        for (int i = 0; i < names.length; i++) {
            screen.players[i + 1].resetAccount(names[i], "pw", 100 + i);
        }
        screen.playerCount = names.length + 1;
        game.persistData(false);
        // Stopping and starting again makes the game read the saved accounts at start, as it would
        // on a phone.
        stop();
        start();
    }

    /** Starts phone.MahJong with the given app properties and waits for the player selection. */
    static void start(String... properties) throws Exception {
        // Started by class name, the host reads the app properties from this file, as from a JAD.
        File jad = File.createTempFile("mahjong", ".jad");
        jad.deleteOnExit();
        StringBuilder text = new StringBuilder("MIDlet-Version: 1.0.0\n");
        // Properties come as name, value pairs. An odd count throws on the last name.
        for (int i = 0; i < properties.length; i += 2) {
            text.append(properties[i]).append(": ").append(properties[i + 1]).append('\n');
        }
        Files.write(jad.toPath(), text.toString().getBytes("UTF-8"));
        // With the system class loader, the MIDlet's classes are the ones on this classpath.
        // Without it, the cast to MahJong and the GameThread statics set below would not reach the
        // running game.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", rms,
            "--propertiesjad", jad.getPath(), "phone.MahJong"});
        // The MIDlet is current before its game exists, so both must be there before game is read.
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof MahJong
                && ((MahJong) MIDletBridge.getCurrentMIDlet()).game != null);
        midlet = (MahJong) MIDletBridge.getCurrentMIDlet();
        game = midlet.game;
        // A seeded deal, so each run of a test plays the same boards.
        Field random = GameThread.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(null, new Random(7));
        waitFor("the splash", () -> game.controller != null && game.controller.screenState == 21);
        screen = game.controller;
        // FIRE leaves the splash.
        key(FIRE);
        waitFor("the player selection", () -> screen.screenState == 3);
    }

    /** Ends the MIDlet as its own loop does when running is cleared; the host goes back to its launcher. */
    static void stop() {
        // Clearing running is the only stop signal. The wait ends once the host has moved off this
        // MIDlet.
        game.running = false;
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    static Process server;
    static int port;

    /** Starts the stand-in ranking server as the README does, on a free port; returns its URL. */
    static String startServer() throws Exception {
        // The port is picked once and kept. Later restarts and the silent socket in OnlineTest
        // then bind the address the game was started with.
        if (port == 0) {
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
        }
        // The game_id entry of config.ini is handed to the server as its second argument.
        String games = new StringTable("config.ini").getString("game_id");
        // The java launcher runs a single .java source file directly. The path is relative to the
        // working directory.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RankServer.java",
                String.valueOf(port), games).redirectErrorStream(true).start();
        // This blocks until the server prints its first line. Anything but a "listening" line
        // fails the start.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        if (line == null || !line.contains("listening")) {
            throw new AssertionError("rank server: " + line);
        }
        return url();
    }

    static String url() {
        return "http://localhost:" + port + "/rank";
    }

    static void stopServer() throws InterruptedException {
        server.destroy();
        // Waiting for the exit frees the port before the next startServer or ServerSocket binds
        // it.
        server.waitFor();
    }

    /** One request to the ranking server, as RankClient sends it; returns the reply. */
    static String call(String query) throws Exception {
        // The query is sent as given, so callers must percent-encode values themselves.
        try (java.io.InputStream in = new URL(url() + "?" + query).openStream()) {
            return new String(readAll(in), "UTF-8");
        }
    }

    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read()) {
            out.write(b);
        }
        return out.toByteArray();
    }

    /** Types into the focused field of the form by multi-tap, as a user does. */
    static void type(String text) {
        for (int c = 0; c < text.length(); c++) {
            char ch = text.charAt(c);
            // keyChars holds every key's letters in lower case, key after key. A character not in
            // it gives -1: no key is pressed and the character is skipped.
            int index = new String(screen.keyChars).indexOf(Character.toLowerCase(ch));
            int digit = 0;
            int first = 0;
            // This walks the per-key counts to the key holding index. With counts 2, 4, an index
            // of 3 lies on key 1, after 2 characters, so key 1 is pressed 3 - 2 + 1 = 2 times.
            while (first + screen.keyCharCounts[digit] <= index) {
                first += screen.keyCharCounts[digit++];
            }
            if (Character.isUpperCase(ch) != screen.upperCase && Character.isLetter(ch)) {
                key(SOFT1);
            }
            char[] field = screen.inputFocus == 0 ? screen.nameChars : screen.passwordChars;
            // Pressing the same digit again while the caret still sits on a filled cell would
            // cycle that character. So the wait is for the game to move the caret on first.
            if (screen.lastKey == '0' + digit && field[screen.caretIndex] != '\uffff') {
                int at = screen.caretIndex;
                waitFor("the caret to move on", () -> screen.caretIndex == at + 1);
            }
            for (int i = first; i <= index; i++) {
                key('0' + digit);
            }
        }
    }

    /** On the empty form: name, password, OK; returns once the server has answered. */
    static void submitForm(String name, String password) {
        type(name);
        key(DOWN);
        type(password);
        keys(DOWN, FIRE);
        // States 50 to 54 are passed through while the request is out. Any other state ends the
        // wait.
        waitFor("the server's answer", () -> screen.screenState < 50 || screen.screenState > 54);
    }

    /** A tap: the key is released once the game has taken it, as a held key would be. */
    static void key(int code) {
        game.gameCanvas.keyPressed(code);
        // The release must not come before the game has taken the press, or a fast tap could be
        // lost.
        waitFor("key " + code + " to be handled", () -> GameThread.keyLatched || !game.keyPending);
        game.gameCanvas.keyReleased(code);
        // One frame after the release lets the caller read the state the key led to.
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
        // The board is 8 columns by 5 rows, and layer 0 of each stack is its height. Negative
        // heights, as clearBoard leaves them, count as 0.
        for (int c = 0; c < 8; c++) {
            for (int r = 0; r < 5; r++) {
                n += Math.max(0, GameThread.tiles[c][r][0]);
            }
        }
        return n;
    }

    /** A copy of the board as it stands. */
    static byte[][][] board() {
        byte[][][] copy = new byte[8][5][];
        for (int c = 0; c < 8; c++) {
            for (int r = 0; r < 5; r++) {
                // Each stack array is cloned, so later play does not change the copy.
                copy[c][r] = GameThread.tiles[c][r].clone();
            }
        }
        return copy;
    }

    /** Puts the cursor on a cell and presses select. */
    static void selectAt(int col, int row) {
        // The cursor is set directly, so no cursor-key movement rules apply.
        game.cursorX = col;
        game.cursorY = row;
        key(FIRE);
    }

    /** Plays on, a free pair of one kind at a time, until the level ends. */
    static void playOut() {
        // This fails through freeTiles if no free pair is left before the level ends. With the
        // seeded deal, such a failure repeats on every run.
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
                // The cell number runs row by row: a = 13 is column 5, row 1. Two tiles stacked in
                // one cell are never returned as a pair.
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

    /** Waits for the game loop to finish n more frames, while it runs. */
    static void frames(int n) {
        // Stops early once the loop has ended, since no frame would come.
        for (int i = 0; i < n && game.running; i++) {
            long start = GameThread.lastFrameTime;
            waitFor("a frame", () -> GameThread.lastFrameTime != start);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // The wait gives up after 20 s, polling every 10 ms. An interrupt also fails the wait.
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
