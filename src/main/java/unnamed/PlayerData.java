package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Fixed layout: 16 slots, 8 unlock flags, and a tile grid of 8x5x5 bytes.
 */
public final class PlayerData {

    public PlayerData() {
        for (int i = 0; i < 16; i++) {
            slotValues[i] = 0;
            slotFlags[i] = true;
        }
        for (int i = 0; i < 8; i++) {
            unlocked[i] = false;
        }
    }

    public final void resetAccount(String name, String password, int playerId) {
        this.name = name;
        this.password = password;
        this.playerId = playerId;
        score = 0;
        kills = 0;
        deaths = 0;
        wins = 0;
        losses = 0;
        experience = 0;
        coins = 0;
        keys = 0;
        musicOn = true;
        hasWorld = false;
        worldLevel = 0;
        // worldCols is not reset here, so it keeps its previous value.
        worldRows = 0;
        worldX = 0;
        worldY = 0;
        worldMaxRooms = 0;
        for (int i = 0; i < 16; i++) {
            slotValues[i] = 0;
            slotFlags[i] = true;
        }
        for (int i = 0; i < 8; i++) {
            unlocked[i] = false;
        }
        // Dropping the grid means it is recreated on the next setTiles, load or copyWorldFrom.
        tiles = null;
    }

    public final void copyFrom(PlayerData src) {
        this.name = src.name;
        this.password = src.password;
        this.playerId = src.playerId;
        this.score = src.score;
        this.kills = src.kills;
        this.deaths = src.deaths;
        this.wins = src.wins;
        this.losses = src.losses;
        this.experience = src.experience;
        this.coins = src.coins;
        this.keys = src.keys;
        this.musicOn = src.musicOn;
        copyWorldFrom(src);
    }

    public final void copyWorldFrom(PlayerData src) {
        this.hasWorld = src.hasWorld;
        this.worldLevel = src.worldLevel;
        this.worldCols = src.worldCols;
        this.worldRows = src.worldRows;
        this.worldX = src.worldX;
        this.worldY = src.worldY;
        this.worldMaxRooms = src.worldMaxRooms;
        System.arraycopy(src.slotValues, 0, this.slotValues, 0, 16);
        System.arraycopy(src.slotFlags, 0, this.slotFlags, 0, 16);
        System.arraycopy(src.unlocked, 0, this.unlocked, 0, 8);
        // If the source has no tiles, this object's existing tiles are kept rather than cleared.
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

    public final boolean checkLogin(String testName, String testPass) {
        // Throws if name is null. Both fields start out non-null.
        return this.name.equals(testName) && this.password.equals(testPass);
    }

    /**
     * Must read fields in exactly the order save writes them. Tiles are only present in the data
     * when hasWorld is true.
     */
    public final void load(DataInputStream dis) {
        try {
            this.name = dis.readUTF();
            this.password = dis.readUTF();
            this.playerId = dis.readInt();
            this.score = dis.readInt();
            this.kills = dis.readInt();
            this.deaths = dis.readInt();
            this.wins = dis.readInt();
            this.losses = dis.readInt();
            this.experience = dis.readInt();
            this.coins = dis.readInt();
            this.keys = dis.readInt();
            this.musicOn = dis.readBoolean();
            for (int i = 0; i < 16; i++) {
                slotValues[i] = dis.readInt();
                slotFlags[i] = dis.readBoolean();
            }
            for (int i = 0; i < 8; i++) {
                unlocked[i] = dis.readBoolean();
            }
            this.hasWorld = dis.readBoolean();
            if (hasWorld) {
                worldLevel = dis.readInt();
                worldCols = dis.readInt();
                worldRows = dis.readInt();
                worldX = dis.readInt();
                worldY = dis.readInt();
                worldMaxRooms = dis.readInt();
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

    public final void save(DataOutputStream dos) {
        try {
            dos.writeUTF(name);
            dos.writeUTF(password);
            dos.writeInt(playerId);
            dos.writeInt(score);
            dos.writeInt(kills);
            dos.writeInt(deaths);
            dos.writeInt(wins);
            dos.writeInt(losses);
            dos.writeInt(experience);
            dos.writeInt(coins);
            dos.writeInt(keys);
            dos.writeBoolean(musicOn);
            for (int i = 0; i < 16; i++) {
                dos.writeInt(slotValues[i]);
                dos.writeBoolean(slotFlags[i]);
            }
            for (int i = 0; i < 8; i++) {
                dos.writeBoolean(unlocked[i]);
            }
            dos.writeBoolean(hasWorld);
            if (hasWorld) {
                dos.writeInt(worldLevel);
                dos.writeInt(worldCols);
                dos.writeInt(worldRows);
                dos.writeInt(worldX);
                dos.writeInt(worldY);
                dos.writeInt(worldMaxRooms);
                for (int r = 0; r < 8; r++) {
                    for (int c = 0; c < 5; c++) {
                        for (int cx = 0; cx < 5; cx++) {
                            // Throws when hasWorld is true but tiles is null. The error is caught,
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
     * dst must be at least 8x5x5, and tiles must already be set.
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
    public String name = "Guest";
    public String password = "pass";
    public int playerId;
    public int score = 0;
    public int kills = 0;
    public int deaths = 0;
    public int wins = 0;
    public int losses = 0;
    public int experience = 0;
    public int coins = 0;
    public int keys = 0;
    public boolean musicOn = true;
    public int[] slotValues = new int[16];
    public boolean[] slotFlags = new boolean[16];
    public boolean[] unlocked = new boolean[8];
    public boolean hasWorld = false;
    public int worldLevel = 0;
    public int worldCols = 0;
    public int worldRows = 0;
    public int worldX = 0;
    public int worldY = 0;
    public int worldMaxRooms = 0;
    public byte[][][] tiles = null;
}
