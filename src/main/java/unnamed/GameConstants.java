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
     * Computed once from the initial width, 176 >> 1 = 88. setScreenSize recomputes it.
     */
    public static int halfWidth = screenWidth >> 1;
    public static String gamaramaUrl = null;
    public static String gameId = null;
    public static byte rowOffsetA = 4;
    public static byte rowOffsetB = 6;
    public static int baseY = 69;
    public static int footerY = 72;
    public static byte padding = 12;
    public static int bottomRowY = 90;
    public static byte headerSize = 17;
    public static int listY = 150;
    public static byte smallPad = 14;
    public static int contentX = 90;
    public static byte gapA = 11;
    public static int labelX = 115;
    public static byte gapC = 10;
    public static int rightX = screenWidth - 10;
    public static int bottomY = screenHeight - 5;
    public static int softKeyY = screenHeight - 22;
    public static int rightEdge = screenWidth - 10;
    public static byte titleHeight = 70;
    public static byte itemHeight = 16;
    public static byte rowHeight = 14;
    /**
     * The shift binds looser than the subtraction, so this equals (176 - 144) >> 1 = 16.
     */
    public static int centeredX = screenWidth - 9 * itemHeight >> 1;
    public static byte headerY = 40;
    public static byte menuTop = 10;
    public static byte menuGap = 28;
    public static int panelWidth = 156;
    public static byte iconSize = 14;
    public static byte iconPad = 15;
    public static byte listHeight = 100;
    public static byte lineGap = 4;
    public static byte infoY = 41;
    public static byte infoGap = 10;
    public static byte boxWidth = 80;
    public static byte boxHeight = 80;
    public static int boxX = 160;
    public static byte boxY = 55;
    public static byte barY = 50;
    public static byte barX = 70;
    public static byte barGap = 25;
    public static byte scrollStart = 0;
    public static byte scrollEnd = 47;
    public static int innerWidth = 156;
    public static byte lineSpacing = 3;
    public static int sideMargin = 10;
    public static int innerHeight = 195;
    public static byte smallBoxHeight = 85;
    public static byte cursorSize = 18;
    public static int contentWidth = 139;
    public static byte cursorGap = 18;
    public static byte cellW = 23;
    public static byte cellH = 33;
    public static byte cellPad = 17;
    public static byte cellGap = 23;
    public static int cellsX = screenWidth - (cellPad - 3) * 8 >> 1;
    public static byte cellTopY = 55;
    public static int cellsCenterX = screenWidth - (cellW - 4) * 8 >> 1;
    public static byte dotY = 25;
    public static byte dotSize = 9;
    public static byte dotGap = 13;
    public static int dotsX = screenWidth - (dotSize - 2) * 8 >> 1;
    public static byte dotsTopY = 88;
    public static int dotsCenterX = cellsCenterX;
    public static byte thumbHeight = 40;
    public static int thumbWidth = 140;
    public static byte thumbGap = 11;
    public static byte thumbTop = 30;
    public static byte lineHeight = 0;
    public static byte bannerHeight = 70;
    public static byte hintTop = 94;
    public static byte hintBottom = 117;
    public static byte shadowSize = 6;
    public static byte shadowGap = 20;
    public static byte cornerSize = 10;
    public static byte borderSize = 4;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int logoX = contentWidth;
    public static int logoY = footerY;
    public static byte iconInset = 3;
    public static byte iconOffset = 0;
    public static byte textOffset = 0;
    public static byte arrowY = 95;
    public static byte arrowSize = 50;
    public static byte arrowPos = 80;
    public static int minX = 70;
    public static int maxX = 76;
    public static int minY = 0;
    public static int maxY = 0;
    public static byte keyGap = 6;
    public static byte keyWidth = 41;
    public static byte keyHeight = 52;
    public static int keyRowY = 135;

    public static final void loadConfig() {
        StringTable config = new StringTable("config.ini");
        gamaramaUrl = config.getString("gamarama_url");
        gameId = config.getString("game_id");
        softKey1 = config.getInt("softkey_1", 0);
        softKey11 = config.getInt("softkey_11", 0);
        softKey2 = config.getInt("softkey_2", 0);
        softKey22 = config.getInt("softkey_22", 0);
        softKey3 = config.getInt("softkey_3", 0);
        // Unlike the other keys, delete falls back to -8 rather than 0 when the entry is absent.
        deleteKey = config.getInt("delete", -8);
        // Each flag is narrowed to a byte, so a config value outside -128..127 wraps instead of
        // being clamped.
        useMediaTime = (byte) config.getInt("use_media_time", 0);
        useGamarama = (byte) config.getInt("use_gamarama", 1);
        useBackBuffer = (byte) config.getInt("use_backbuf", 0);
        usePreload = (byte) config.getInt("use_preload", 1);
        useServiceRepaints = (byte) config.getInt("use_service_repaints", 1);
        // width and height are read but not applied here
        config.getInt("width", 0x00b0);
        config.getInt("height", 0x00d0);
        // Requests a collection once the config table is no longer referenced, so the loaded
        // strings can be reclaimed before the game allocates more.
        System.gc();
    }

    /**
     * Recomputes every layout value for the given screen. It must run again whenever the size
     * changes, because the static initial values only fit a 176x208 screen.
     */
    public static final void setScreenSize(int width, int height, int baseY) {
        screenWidth = width;
        screenHeight = height;
        halfWidth = screenWidth >> 1;

        rightX = screenWidth - 0xA;
        bottomY = screenHeight - 5;
        // On screens taller than 160 the lower limit sits 5 pixels above the bottom; on shorter
        // ones it sits only 3 pixels above, to save space.
        if (screenHeight > 160) {
            maxY = bottomY;
        } else {
            maxY = screenHeight - 3;
        }

        softKeyY = screenHeight - 22;
        rightEdge = screenWidth - 0x0A;
        innerWidth = screenWidth - 2 * 10;
        innerHeight = screenHeight - 2 * 10;
        // Always 10, since innerWidth is the width minus twice 10 (176 gives 156 and a margin of
        // 10).
        sideMargin = (screenWidth - innerWidth) >> 1;
        // The parameter shadows the field, so the class name is needed here. The branches below
        // read the parameter, which holds the same value.
        GameConstants.baseY = baseY;

        // The width-based overrides are applied first. The height-specific branches follow and can
        // set fields independently of them.
        if (screenWidth < 176) {
            smallBoxHeight = 60;
            panelWidth = 107;
            shadowGap = 8;
            boxWidth = 55;
            padding = 12;
            bannerHeight = 60;
            infoY = 42;
            cornerSize = 5;
            iconInset = 2;
            iconOffset = (byte) -10;
            minX = halfWidth;
            minY = 33;
            keyGap = 3;
            keyWidth = 14;
            keyHeight = 40;
            keyRowY = 87;
        }

        // Only heights 116, 128, 160, 176 and 204 get tuned values. Any other height keeps the
        // values already assigned, starting from the defaults built for 208.
        int height_case = screenHeight;
        if (height_case == 160 || height_case == 176) {
            if (screenHeight == 176) {
                thumbWidth = 100;
                thumbHeight = 32;
                thumbTop = 22;
                hintTop = 81;
                hintBottom = 104;
                footerY = baseY + 6;
                textOffset = (byte) -35;
                arrowPos = 65;
                arrowSize = 46;
                contentX = baseY + 5;
                dotY = 34;
            } else {
                thumbWidth = 80;
                thumbHeight = 12;
                thumbTop = 6;
                rowOffsetB = 5;
                rowOffsetA = 3;
                hintTop = 71;
                hintBottom = 94;
                footerY = baseY + 1;
                textOffset = (byte) -45;
                arrowPos = 53;
                arrowSize = 41;
                contentX = baseY + 10;
                dotY = 24;
            }

            // The arrow sits 15 pixels below arrowPos, for example 65 + 15 = 80 on a 176-high
            // screen.
            arrowY = (byte) (arrowPos + 15);
            logoX = screenWidth - 8;
            borderSize = 2;
            shadowSize = 5;
            contentWidth = 102;
            bottomRowY = footerY + 15;
            cursorSize = 14;
            listY = screenHeight - 42;
            labelX = contentX;
            cursorGap = 14;
            cellW = 16;
            cellH = 23;
            cellPad = 11;
            cellGap = 14;
            dotSize = 9;
            dotGap = 12;
            listHeight = 58;
            lineGap = 3;
            itemHeight = 12;
            boxY = 45;
            headerSize = 13;
            boxX = contentX;
            rowHeight = 10;
            barX = 50;
            smallPad = 12;
            // Keeps the horizontal limit 3 pixels short of listY. listY must therefore be assigned
            // first in this branch.
            maxX = listY - 3;
            dotsTopY = 56;
        } else if (height_case == 204) {
            rowOffsetB = 5;
            rowOffsetA = 3;
        } else if (height_case == 128 || height_case == 116) {
            if (screenHeight == 116) {
                headerSize = 9;
                thumbWidth = 70;
                footerY = baseY + 2;
                rowOffsetB = 4;
                rowOffsetA = 2;
                hintTop = 58;
                hintBottom = 73;
                cellTopY = 34;
                listY = screenHeight - 26;
                contentX = baseY + 4;
                barX = 35;
                textOffset = (byte) -82;
                arrowPos = 45;
                arrowSize = 30;
            } else {
                headerSize = 10;
                thumbWidth = 69;
                footerY = baseY + 6;
                rowOffsetB = 5;
                rowOffsetA = 3;
                hintTop = 65;
                hintBottom = 80;
                listY = screenHeight - 29;
                cellTopY = 37;
                contentX = baseY + 8;
                barX = 45;
                textOffset = (byte) -74;
                arrowPos = 51;
                arrowSize = 32;
            }

            // The smaller screens use a 10-pixel drop here instead of 15, for example 45 + 10 = 55
            // at height 116.
            arrowY = (byte) (arrowPos + 10);
            logoX = screenWidth - 18;
            logoY = footerY - 2;
            thumbHeight = 11;
            borderSize = 1;
            bottomRowY = footerY + 12;
            contentWidth = 90;
            cursorSize = 10;
            labelX = contentX;
            cursorGap = 10;
            cellW = 15;
            cellH = 20;
            cellPad = 9;
            cellGap = 11;
            dotSize = 9;
            dotGap = 12;
            listHeight = 58;
            lineGap = 3;
            thumbTop = 5;
            itemHeight = 12;
            boxY = 24;
            boxX = contentX;
            rowHeight = 10;
            dotY = 16;
            dotsTopY = 47;
            smallPad = 9;
            thumbGap = 8;
            titleHeight = 55;
            gapA = 8;
            gapC = 8;
            iconSize = 12;
            iconPad = 13;
            menuGap = 15;
            headerY = 15;
            boxHeight = 60;
            lineSpacing = 2;
            infoGap = 7;
            maxX = listY - 2;
        }

        // These centring values are computed after all branches, because they depend on
        // itemHeight, cellPad, cellW, iconInset and borderSize as overridden above. For the
        // defaults: (176 - 9*16) >> 1 = 16.
        centeredX = (screenWidth - (itemHeight * 9)) >> 1;
        // For the defaults: (176 - 8*(17 - 3)) >> 1 = 32, which matches the static initialiser
        // that uses a literal 3.
        cellsX = (screenWidth - (8 * (cellPad - iconInset))) >> 1;
        // For the defaults: (176 - 8*(23 - 4)) >> 1 = 12.
        cellsCenterX = (screenWidth - (8 * (cellW - borderSize))) >> 1;
        // For the defaults: (176 - 8*(9 - 2)) >> 1 = 60.
        dotsX = (screenWidth - (8 * (dotSize - 2))) >> 1;
        dotsCenterX = cellsCenterX;

        // Fonts.main must already be loaded before this method is called, because its height feeds
        // the vertical centring below.
        int diff = headerSize - Fonts.main.height;
        // Centres a block of five header-sized gaps and six font lines between baseY and the
        // bottom of the screen.
        offsetX = baseY + ((height - baseY - (diff * 5 + 6 * Fonts.main.height)) >> 1);
        // Centres three font lines and two gaps inside nine rows, starting at headerY.
        offsetY = headerY + ((9 * rowHeight - (2 * diff + 3 * Fonts.main.height)) >> 1);
        // For example, the defaults give 30 + 4 + 2 = 36, and height 176 gives 22 + 3 + 2 = 27.
        // The byte cast assumes the sum stays below 128.
        lineHeight = (byte) (thumbTop + lineGap + 2);
        logoY = footerY;
    }
}
