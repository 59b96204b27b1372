/*
 * Holds the game's screen layout and device settings as mutable static fields that other code
 * reads directly. The initial values are laid out for a 176 by 208 screen. loadConfig overwrites
 * the soft-key codes, feature flags and service strings with entries from config.ini, and
 * setScreenSize recomputes the layout for the real display. setScreenSize reads
 * GameThread.bigFont, so that font must be loaded before it is called. Its branches overwrite only
 * some fields, so each call builds on whatever the initialisers or earlier calls left.
 */
package unnamed;

public final class GameConstants {
    public static int softKey1 = 0;
    public static int softKey11 = 0;
    public static int softKey2 = 0;
    public static int softKey22 = 0;
    public static int softKey3 = 0;
    public static int deleteKey = 0;
    public static byte useMediaTime = 0;
    public static byte useGamarama = 1;
    public static byte useBackBuffer = -1;
    public static byte usePreload = 1;
    public static byte useServiceRepaints = 1;
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    /**
     * Static initialisers run top to bottom, so this and the later derived fields use the defaults
     * above them: 176 >> 1 = 88.
     */
    public static int halfWidth = screenWidth >> 1;
    public static String gamaramaUrl = null;
    public static String gameId = null;
    public static byte maxPlayers = 4;
    public static byte visibleRows = 6;
    public static int baseY = 69;
    public static int titleY = 72;
    public static byte titleX = 12;
    public static int listTop = 90;
    public static byte menuSpacing = 17;
    public static int buttonsY = 150;
    public static byte buttonSpacing = 14;
    public static int messageTextY = 90;
    public static byte textLineHeight = 11;
    public static int dialogTextY = 115;
    public static byte dialogLineHeight = 10;
    public static int rightX = screenWidth - 10;
    public static int bottomY = screenHeight - 5;
    public static int scrollbarBottom = screenHeight - 22;
    public static int scrollbarX = screenWidth - 10;
    public static byte winBannerY = 70;
    public static byte popupColumns = 16;
    public static byte popupRows = 14;
    /**
     * Subtraction binds tighter than the shift, so this is (176 - 9*16) >> 1 = 16.
     */
    public static int popupX = screenWidth - 9 * popupColumns >> 1;
    public static byte popupY = 40;
    public static byte textMargin = 10;
    public static byte tableY = 28;
    public static int tableWidth = 156;
    public static byte tableHeaderHeight = 14;
    public static byte tableRowHeight = 15;
    public static byte scrollbarTop = 100;
    public static byte lineGap = 4;
    public static byte infoY = 41;
    public static byte infoGap = 10;
    public static byte barWidth = 80;
    public static byte connectY = 80;
    public static int connectTextY = 160;
    public static byte loseBannerY = 55;
    public static byte barX = 70;
    public static byte winTextOffset = 25;
    public static byte winUpOffset = 0;
    public static byte winDownOffset = 47;
    public static int innerWidth = 156;
    public static byte listGap = 3;
    public static int sideMargin = 10;
    public static int innerHeight = 195;
    public static byte fieldWidth = 85;
    public static byte fieldHeight = 18;
    public static int listWidth = 139;
    public static byte listRowHeight = 18;
    public static byte cellW = 23;
    public static byte cellH = 33;
    public static byte slotTileWidth = 17;
    public static byte slotTileHeight = 23;
    /**
     * Centres a span of eight steps of slotTileWidth - 3 pixels: (176 - 14*8) >> 1 = 32.
     */
    public static int slotBoardX = screenWidth - (slotTileWidth - 3) * 8 >> 1;
    public static byte slotBoardY = 55;
    /**
     * Centres eight steps of cellW - 4 pixels: (176 - 19*8) >> 1 = 12.
     */
    public static int cellsCenterX = screenWidth - (cellW - 4) * 8 >> 1;
    public static byte dotY = 25;
    public static byte miniTileWidth = 9;
    public static byte miniTileHeight = 13;
    /**
     * Centres eight steps of miniTileWidth - 2 pixels: (176 - 7*8) >> 1 = 60.
     */
    public static int miniBoardX = screenWidth - (miniTileWidth - 2) * 8 >> 1;
    public static byte miniBoardY = 88;
    /**
     * Copies cellsCenterX at class load, and setScreenSize copies it again after recomputing it.
     */
    public static int boardX = cellsCenterX;
    public static byte boardY = 40;
    public static int tutorialTextY = 140;
    public static byte tutorialLineHeight = 11;
    public static byte barY = 30;
    public static byte tutorialClockY = 0;
    public static byte fieldX = 70;
    public static byte nameFieldY = 94;
    public static byte passwordFieldY = 117;
    public static byte highlightInset = 6;
    public static byte rankColumnX = 20;
    public static byte tableX = 10;
    public static byte borderSize = 4;
    public static int mainMenuY = 0;
    public static int pauseMenuY = 0;
    public static int optionsListWidth = listWidth;
    public static int logoY = titleY;
    public static byte slotTileDepth = 3;
    public static byte lockedOffsetX = 0;
    public static byte slotInfoOffsetY = 0;
    public static byte modeTextY = 95;
    public static byte modeMenuSpacing = 50;
    public static byte modeMenuY = 80;
    public static int iconX = 70;
    public static int iconY = 76;
    public static int iconAnchor = 0;
    public static int tutorialSoftKeyY = 0;
    public static byte keyGap = 6;
    public static byte connectX = 41;
    public static byte nameColumnX = 52;
    public static int scoreColumnX = 135;
    public static byte maxNameLength = 8;
    public static byte topCount = 5;

    /**
     * Reads config.ini through StringTable and copies each entry into its field. The byte fields
     * are narrowed with a cast, so any stored number outside -128..127 wraps around.
     */
    public static final void loadConfig() {
        StringTable config = new StringTable("config.ini");
        gamaramaUrl = config.getString("gamarama_url");
        gameId = config.getString("game_id");
        softKey1 = config.getInt("softkey_1", 0);
        softKey11 = config.getInt("softkey_11", 0);
        softKey2 = config.getInt("softkey_2", 0);
        softKey22 = config.getInt("softkey_22", 0);
        softKey3 = config.getInt("softkey_3", 0);
        deleteKey = config.getInt("delete", -8);
        useMediaTime = (byte) config.getInt("use_media_time", 0);
        useGamarama = (byte) config.getInt("use_gamarama", 1);
        useBackBuffer = (byte) config.getInt("use_backbuf", 0);
        usePreload = (byte) config.getInt("use_preload", 1);
        useServiceRepaints = (byte) config.getInt("use_service_repaints", 1);
        // width and height are read but not applied here
        config.getInt("width", 0x00b0);
        config.getInt("height", 0x00d0);
        // Requests a collection after all entries are copied, because config is not used again.
        System.gc();
    }

    /**
     * The baseY parameter shadows the field of the same name. As a result, titleY and messageTextY
     * below are offset from the argument, and the field has to be set through the class name.
     */
    public static final void setScreenSize(int width, int height, int baseY) {
        screenWidth = width;
        screenHeight = height;
        halfWidth = screenWidth >> 1;

        rightX = screenWidth - 10;
        bottomY = screenHeight - 5;
        // On screens 160 high or lower the soft-key row moves to height - 3, for example 125 on a
        // 128-high screen, instead of height - 5.
        if (screenHeight > 160) {
            tutorialSoftKeyY = bottomY;
        } else {
            tutorialSoftKeyY = screenHeight - 3;
        }

        scrollbarBottom = screenHeight - 22;
        scrollbarX = screenWidth - 10;
        innerWidth = screenWidth - 2 * 10;
        innerHeight = screenHeight - 2 * 10;
        // innerWidth is always width - 20, so this always works out to 10.
        sideMargin = (screenWidth - innerWidth) >> 1;
        GameConstants.baseY = baseY;

        // Narrow screens only get these horizontal values. Widths of 176 or more keep whatever
        // values the fields already have.
        if (screenWidth < 176) {
            fieldWidth = 60;
            tableWidth = 107;
            rankColumnX = 8;
            barWidth = 55;
            titleX = 12;
            fieldX = 60;
            infoY = 42;
            tableX = 5;
            slotTileDepth = 2;
            lockedOffsetX = -10;
            iconX = halfWidth;
            iconAnchor = 33;
            keyGap = 3;
            connectX = 14;
            nameColumnX = 40;
            scoreColumnX = 87;
        }

        // Heights are grouped as 160/176, 204 and 128/116, and any other height keeps the current
        // vertical values. Within a group, the per-height values are set first so that the shared
        // block can derive from them.
        if (screenHeight == 160 || screenHeight == 176) {
            if (screenHeight == 176) {
                tutorialTextY = 100;
                boardY = 32;
                barY = 22;
                nameFieldY = 81;
                passwordFieldY = 104;
                titleY = baseY + 6;
                slotInfoOffsetY = -35;
                modeMenuY = 65;
                modeMenuSpacing = 46;
                messageTextY = baseY + 5;
                dotY = 34;
            } else {
                tutorialTextY = 80;
                boardY = 12;
                barY = 6;
                visibleRows = 5;
                // visibleRows and maxPlayers drop together in the 160, 204, 128 and 116 cases. A
                // 176-high screen keeps the current values, which start at 6 and 4.
                maxPlayers = 3;
                nameFieldY = 71;
                passwordFieldY = 94;
                titleY = baseY + 1;
                slotInfoOffsetY = -45;
                modeMenuY = 53;
                modeMenuSpacing = 41;
                messageTextY = baseY + 10;
                dotY = 24;
            }

            // The arrow sits 15 pixels below modeMenuY, for example 65 + 15 = 80 on a 176-high
            // screen.
            modeTextY = (byte) (modeMenuY + 15);
            optionsListWidth = screenWidth - 8;
            borderSize = 2;
            highlightInset = 5;
            listWidth = 102;
            // Depends on titleY from the inner branch. For example, a baseY of 69 on a 176-high
            // screen gives titleY 75 and listTop 90.
            listTop = titleY + 15;
            fieldHeight = 14;
            // Gives 134 on a 176-high screen and 118 on a 160-high one.
            buttonsY = screenHeight - 42;
            // The dialog and connect text follow messageTextY, so they pick up the per-height
            // offset chosen above.
            dialogTextY = messageTextY;
            listRowHeight = 14;
            cellW = 16;
            cellH = 23;
            slotTileWidth = 11;
            slotTileHeight = 14;
            miniTileWidth = 9;
            miniTileHeight = 12;
            scrollbarTop = 58;
            lineGap = 3;
            popupColumns = 12;
            loseBannerY = 45;
            menuSpacing = 13;
            connectTextY = messageTextY;
            popupRows = 10;
            barX = 50;
            buttonSpacing = 12;
            // Keeps the dialog icon 3 pixels above buttonsY. buttonsY must therefore be assigned
            // first in this branch.
            iconY = buttonsY - 3;
            miniBoardY = 56;
        } else if (screenHeight == 204) {
            visibleRows = 5;
            maxPlayers = 3;
        } else if (screenHeight == 128 || screenHeight == 116) {
            if (screenHeight == 116) {
                menuSpacing = 9;
                tutorialTextY = 70;
                titleY = baseY + 2;
                visibleRows = 4;
                maxPlayers = 2;
                nameFieldY = 58;
                passwordFieldY = 73;
                slotBoardY = 34;
                // Gives 116 - 26 = 90.
                buttonsY = screenHeight - 26;
                messageTextY = baseY + 4;
                barX = 35;
                slotInfoOffsetY = -82;
                modeMenuY = 45;
                modeMenuSpacing = 30;
            } else {
                menuSpacing = 10;
                tutorialTextY = 69;
                titleY = baseY + 6;
                visibleRows = 5;
                maxPlayers = 3;
                nameFieldY = 65;
                passwordFieldY = 80;
                // Gives 128 - 29 = 99.
                buttonsY = screenHeight - 29;
                slotBoardY = 37;
                messageTextY = baseY + 8;
                barX = 45;
                slotInfoOffsetY = -74;
                modeMenuY = 51;
                modeMenuSpacing = 32;
            }

            modeTextY = (byte) (modeMenuY + 10);
            optionsListWidth = screenWidth - 18;
            // For these two heights only, logoY sits 2 pixels above the title. The final check in
            // this method keeps this value, while every other height resets logoY to titleY.
            logoY = titleY - 2;
            boardY = 11;
            borderSize = 1;
            listTop = titleY + 12;
            listWidth = 90;
            fieldHeight = 10;
            dialogTextY = messageTextY;
            listRowHeight = 10;
            cellW = 15;
            cellH = 20;
            slotTileWidth = 9;
            slotTileHeight = 11;
            miniTileWidth = 9;
            miniTileHeight = 12;
            scrollbarTop = 58;
            lineGap = 3;
            barY = 5;
            popupColumns = 12;
            loseBannerY = 24;
            connectTextY = messageTextY;
            popupRows = 10;
            dotY = 16;
            miniBoardY = 47;
            buttonSpacing = 9;
            tutorialLineHeight = 8;
            winBannerY = 55;
            textLineHeight = 8;
            dialogLineHeight = 8;
            tableHeaderHeight = 12;
            tableRowHeight = 13;
            tableY = 15;
            popupY = 15;
            connectY = 60;
            listGap = 2;
            infoGap = 7;
            // Shares the dialog icon rule of the other group but with a 2-pixel offset, for
            // example 90 - 2 = 88 on a 116-high screen.
            iconY = buttonsY - 2;
        }

        // These centring values are computed after all branches, because they depend on
        // popupColumns, slotTileWidth, cellW, slotTileDepth and borderSize as overridden above.
        // For the defaults: (176 - 9*16) >> 1 = 16.
        popupX = (screenWidth - (popupColumns * 9)) >> 1;
        // On a 176-wide, 176-high screen the depth stays 3, which gives (176 - 8*8) >> 1 = 56.
        slotBoardX = (screenWidth - (8 * (slotTileWidth - slotTileDepth))) >> 1;
        // With cellW 16 and borderSize 2 on a 176-wide screen this gives (176 - 112) >> 1 = 32.
        cellsCenterX = (screenWidth - (8 * (cellW - borderSize))) >> 1;
        // Every branch leaves miniTileWidth at 9, so this depends on the width alone: (width - 56)
        // >> 1.
        miniBoardX = (screenWidth - (8 * (miniTileWidth - 2))) >> 1;
        boardX = cellsCenterX;

        // GameThread.bigFont must already be loaded before this method is called, because its
        // height feeds the vertical centring below.
        int diff = menuSpacing - GameThread.bigFont.fontHeight;
        // Centres six font rows with five gaps in the space between the baseY and height
        // parameters. For example, a font height of 10 with menuSpacing 17 gives diff 7 and a
        // block of 95, so on a 208-high screen with baseY 69 the result is 69 + ((208 - 69 - 95)
        // >> 1) = 91.
        mainMenuY = baseY + ((height - baseY - (diff * 5 + 6 * GameThread.bigFont.fontHeight)) >> 1);
        // Centres three font lines and two gaps inside nine rows, starting at popupY.
        pauseMenuY = popupY + ((9 * popupRows - (2 * diff + 3 * GameThread.bigFont.fontHeight)) >> 1);
        // Places the tutorial clock just below the bar, for example 30 + 4 + 2 = 36 with the
        // defaults and 22 + 3 + 2 = 27 on a 176-high screen.
        tutorialClockY = (byte) (barY + lineGap + 2);
        if (screenHeight != 128 && screenHeight != 116) {
            logoY = titleY;
        }
    }
}
