/*
 * Holds one player's account, statistics, 16 value/flag slots, 8 unlock flags and an optional
 * saved game with an 8 by 5 by 5 tile grid. save and load stream these fields through
 * DataOutputStream and DataInputStream in one fixed order. The saved-game block is present only
 * when hasSavedGame is true. copyFrom copies the whole record, while copyProgressFrom copies only
 * the slots, unlock flags and saved game. The grid is created lazily by setTiles, load and
 * copyProgressFrom, so getTiles needs one of them to have run first.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class PlayerData {

    public PlayerData() {
        // Slots start at value 0 with their flag set, and every unlock flag starts cleared.
        for (int i = 0; i < 16; i++) {
            slotValues[i] = 0;
            slotFlags[i] = true;
        }
        for (int i = 0; i < 8; i++) {
            unlocked[i] = false;
        }
    }

    /**
     * Clears all progress for a new account and applies the same slot and unlock defaults as the
     * constructor.
     */
    public final void resetAccount(String name, String password, int playerId) {
        this.name = name;
        this.password = password;
        this.playerId = playerId;
        gamesPlayed = 0;
        gamesWon = 0;
        averageResult = 0;
        bestResult = 0;
        losses = 0;
        day = 0;
        month = 0;
        year = 0;
        showTutorial = true;
        hasSavedGame = false;
        savedLevel = 0;
        // savedMode is not reset here, so it keeps its previous value.
        savedTime = 0;
        savedTileCount = 0;
        savedCursorX = 0;
        savedCursorY = 0;
        for (int i = 0; i < 16; i++) {
            slotValues[i] = 0;
            slotFlags[i] = true;
        }
        for (int i = 0; i < 8; i++) {
            unlocked[i] = false;
        }
        // Dropping the grid means it is recreated on the next setTiles, load or copyProgressFrom.
        tiles = null;
    }

    /**
     * Copies the account and statistics fields, then hands the progress fields to
     * copyProgressFrom.
     */
    public final void copyFrom(PlayerData src) {
        this.name = src.name;
        this.password = src.password;
        this.playerId = src.playerId;
        this.gamesPlayed = src.gamesPlayed;
        this.gamesWon = src.gamesWon;
        this.averageResult = src.averageResult;
        this.bestResult = src.bestResult;
        this.losses = src.losses;
        this.day = src.day;
        this.month = src.month;
        this.year = src.year;
        this.showTutorial = src.showTutorial;
        copyProgressFrom(src);
    }

    public final void copyProgressFrom(PlayerData src) {
        this.hasSavedGame = src.hasSavedGame;
        this.savedLevel = src.savedLevel;
        this.savedMode = src.savedMode;
        this.savedTime = src.savedTime;
        this.savedTileCount = src.savedTileCount;
        this.savedCursorX = src.savedCursorX;
        this.savedCursorY = src.savedCursorY;
        // Copies into this object's own arrays, so later changes to src do not show here. Both
        // records must hold arrays of 16, 16 and 8 entries.
        System.arraycopy(src.slotValues, 0, this.slotValues, 0, 16);
        System.arraycopy(src.slotFlags, 0, this.slotFlags, 0, 16);
        System.arraycopy(src.unlocked, 0, this.unlocked, 0, 8);
        // When src has no grid, this object's grid is kept as it was rather than cleared.
        if (src.tiles != null) {
            if (this.tiles == null) {
                this.tiles = new byte[8][5][5];
            }
            for (int r = 0; r < 8; r++) {
                for (int c = 0; c < 5; c++) {
                    for (int cx = 0; cx < 5; cx++) {
                        this.tiles[r][c][cx] = src.tiles[r][c][cx];
                    }
                }
            }
        }
    }

    /**
     * Compares both name and password case-sensitively.
     */
    public final boolean checkLogin(String testName, String testPass) {
        return this.name.equals(testName) && this.password.equals(testPass);
    }

    /**
     * Must read fields in exactly the order save writes them. Tiles are only present in the data
     * when hasSavedGame is true.
     */
    public final void load(DataInputStream dis) {
        // A read error stops loading and is only printed. Fields read so far keep their new values
        // and the rest keep their old ones.
        try {
            this.name = dis.readUTF();
            this.password = dis.readUTF();
            this.playerId = dis.readInt();
            this.gamesPlayed = dis.readInt();
            this.gamesWon = dis.readInt();
            this.averageResult = dis.readInt();
            this.bestResult = dis.readInt();
            this.losses = dis.readInt();
            this.day = dis.readInt();
            this.month = dis.readInt();
            this.year = dis.readInt();
            this.showTutorial = dis.readBoolean();
            for (int i = 0; i < 16; i++) {
                slotValues[i] = dis.readInt();
                slotFlags[i] = dis.readBoolean();
            }
            for (int i = 0; i < 8; i++) {
                unlocked[i] = dis.readBoolean();
            }
            this.hasSavedGame = dis.readBoolean();
            // The saved-game ints and the 200 tile bytes (8 × 5 × 5) follow only when the flag was
            // written as true.
            if (hasSavedGame) {
                savedLevel = dis.readInt();
                savedMode = dis.readInt();
                savedTime = dis.readInt();
                savedTileCount = dis.readInt();
                savedCursorX = dis.readInt();
                savedCursorY = dis.readInt();
                // Reuses an existing grid and overwrites it in place.
                if (tiles == null) {
                    tiles = new byte[8][5][5];
                }
                for (int r = 0; r < 8; r++) {
                    for (int c = 0; c < 5; c++) {
                        for (int cx = 0; cx < 5; cx++) {
                            tiles[r][c][cx] = dis.readByte();
                        }
                    }
                }
            }
        } catch (Exception e) {
            java.lang.System.out.println(new StringBuffer(" load player data ").append(e).toString());
        }
    }

    /**
     * A saved game adds 6 ints and 200 tile bytes, 224 bytes in all, after the flag.
     */
    public final void save(DataOutputStream dos) {
        // Any write error is caught and printed, and the method returns normally.
        try {
            dos.writeUTF(name);
            dos.writeUTF(password);
            dos.writeInt(playerId);
            dos.writeInt(gamesPlayed);
            dos.writeInt(gamesWon);
            dos.writeInt(averageResult);
            dos.writeInt(bestResult);
            dos.writeInt(losses);
            dos.writeInt(day);
            dos.writeInt(month);
            dos.writeInt(year);
            dos.writeBoolean(showTutorial);
            for (int i = 0; i < 16; i++) {
                dos.writeInt(slotValues[i]);
                dos.writeBoolean(slotFlags[i]);
            }
            for (int i = 0; i < 8; i++) {
                dos.writeBoolean(unlocked[i]);
            }
            dos.writeBoolean(hasSavedGame);
            if (hasSavedGame) {
                dos.writeInt(savedLevel);
                dos.writeInt(savedMode);
                dos.writeInt(savedTime);
                dos.writeInt(savedTileCount);
                dos.writeInt(savedCursorX);
                dos.writeInt(savedCursorY);
                for (int r = 0; r < 8; r++) {
                    for (int c = 0; c < 5; c++) {
                        for (int cx = 0; cx < 5; cx++) {
                            // Throws when hasSavedGame is true but tiles is null. The error is caught,
                            // leaving the record partly written.
                            dos.writeByte(tiles[r][c][cx]);
                        }
                    }
                }
            }
        } catch (Exception e) {
            java.lang.System.out.println(new StringBuffer(" save player data ").append(e).toString());
        }
    }

    /**
     * Copies values, not references, so later changes to src do not reach the stored grid; src
     * must be at least 8 by 5 by 5.
     */
    public final void setTiles(byte[][][] src) {
        if (tiles == null) {
            tiles = new byte[8][5][5];
        }
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 5; c++) {
                for (int cx = 0; cx < 5; cx++) {
                    tiles[r][c][cx] = src[r][c][cx];
                }
            }
        }
    }

    /**
     * Copies the stored grid into dst, which must be at least 8 by 5 by 5, and the stored grid
     * must already exist.
     */
    public final void getTiles(byte[][][] dst) {
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 5; c++) {
                for (int cx = 0; cx < 5; cx++) {
                    dst[r][c][cx] = tiles[r][c][cx];
                }
            }
        }
    }
    /**
     * These defaults apply until resetAccount, copyFrom or load replaces them.
     */
    public String name = "Guest";
    public String password = "pass";
    public int playerId;
    public int gamesPlayed = 0;
    public int gamesWon = 0;
    public int averageResult = 0;
    public int bestResult = 0;
    public int losses = 0;
    public int day = 0;
    public int month = 0;
    public int year = 0;
    public boolean showTutorial = true;
    /**
     * The sizes 16 and 8 are fixed, and every copy, load and save loop relies on them.
     */
    public int[] slotValues = new int[16];
    public boolean[] slotFlags = new boolean[16];
    public boolean[] unlocked = new boolean[8];
    public boolean hasSavedGame = false;
    public int savedLevel = 0;
    public int savedMode = 0;
    public int savedTime = 0;
    public int savedTileCount = 0;
    public int savedCursorX = 0;
    public int savedCursorY = 0;
    /**
     * Indexed [r][c][cx] with sizes 8, 5 and 5; null until it is first needed.
     */
    public byte[][][] tiles = null;
}
