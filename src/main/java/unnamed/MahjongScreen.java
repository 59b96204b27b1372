package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.MahJong;

/**
 * Screen numbers are plain ints shared between enterScreen, handleKey, paintScreen and setScreen,
 * so a new state needs a case in each of them that draws or handles it, and in setScreen if it
 * needs images.
 */
public final class MahjongScreen {
	public MahJong midlet;
	public GameThread game;
	/**
	 * Built on first use by getOnlineSession and dropped by releaseOnline in low-memory builds, so
	 * always reach it through getOnlineSession rather than this field.
	 */
	public RankClient onlineSession;
	/**
	 * Caption of the connecting screens, set by enterScreen for states 50-54; setScreen nulls it
	 * in low-memory builds, and state 55 compares it with string 48 to decide how to retry.
	 */
	public String statusText = "";
	/**
	 * Counts paints of the connecting screen from 0 to 15; drawConnecting divides it by four to
	 * pick one of four animation frames.
	 */
	public int connectFrame = 0;
	public Image connectPhone = null;
	public Image connectDisplay = null;
	public Image connectWave = null;
	/**
	 * Starts at 21, the splash screen that paintScreen draws as the logo image.
	 */
	public int screenState = 21;
	/**
	 * Screen that started a sub-flow (account form, deletion, upload, rankings), read when that
	 * flow ends to choose where to return; values set here are 2, 3, 4, 22, 23 and 36.
	 */
	public int returnState;
	/**
	 * Which online request (50-54) was last started, so the error screen can resend the same one
	 * and returnFromRequest knows where the user came from.
	 */
	public int pendingRequest;
	/**
	 * Rows of the current screen; on the tutorial and about screens it holds wrapped text lines
	 * instead, and on the level screens the sixteen level names from strings 29-44.
	 */
	public String[] menuItems = null;
	public String[] messageLines = null;
	public String[] extraLines = null;
	/**
	 * Highlighted row; on the level picker and ranking list it is also the level index 0-15, and
	 * on the about screen it is the first text line shown.
	 */
	public int cursorY = 0;
	/**
	 * First visible row of the ranking level list (state 32), kept so that cursorY stays within
	 * visibleRows rows of it.
	 */
	public int topIndex = 0;
	/**
	 * Level index 0-15 that play, result saving, uploads and score requests act on.
	 */
	public int selectedSlot = 0;
	/**
	 * First string index of the menu for screens 1, 2 and 5, indexed by screenState, so it only
	 * serves states 0-5; state 2 reads start 9 and count 5, giving strings 9 to 13.
	 */
	public byte[] menuTextStart;
	public byte[] menuTextCount;
	public Image logoImage;
	public Image menuLogo;
	public Image emptySmall;
	public Image emptyMini;
	public Image emptyLocked;
	public Image lockedImage;
	public Image playerDeleteImage;
	public Image errorImage;
	public Image selector;
	public Image enterField;
	public Image arrow;
	public Image scrollbar;
	public Image popupTiles;
	public Image winImage;
	public Image crown;
	public Image winText;
	public Image winUp;
	public Image winDown;
	public Image acceptDisabled;
	public Image loseText;
	public Image losePartUp;
	public Image losePartDown;
	/**
	 * Set to 3 when left or right is pressed on the level picker; drawSlotScreen shifts that arrow
	 * 2 pixels outward while its flag is above zero.
	 */
	public byte leftArrowFlag;
	public byte rightArrowFlag;
	/**
	 * Number of used player slots including slot 0, so registered accounts occupy slots 1 to
	 * playerCount-1; it starts at 1 with no accounts.
	 */
	public int playerCount;
	public int deleteIndex;
	/**
	 * One more slot than maxPlayers: slot 0 is play without an account and the rest hold accounts,
	 * with the last one filled by shifting when a new account is inserted.
	 */
	public PlayerData[] players;
	/**
	 * Which slot plays; this class sets it to 0 for no account or 1, because the chosen account is
	 * always moved to slot 1 first.
	 */
	public int currentPlayer;
	public String userName;
	public String password;
	/**
	 * Position in the focused text buffer being edited; typeChar moves it and the form drawing
	 * highlights that character.
	 */
	public int caretIndex;
	public char[] nameChars;
	public char[] passwordChars;
	/**
	 * Form focus: 0 name field, 1 password field, 2 accept button, 3 back button; handleKey skips
	 * 2 while either field is empty.
	 */
	public int inputFocus;
	public int lastKey;
	public int keyPressCount;
	/**
	 * typeChar resets it to 0 on each typed character; bit 1 of it decides whether the
	 * empty-position caret is drawn.
	 */
	public int cursorBlink;
	/**
	 * Multi-tap table: entry d is how many characters digit key d cycles through, and keyChars
	 * holds those characters back to back, 45 in all, matching the sum of the counts.
	 */
	public byte[] keyCharCounts;
	public char[] keyChars;
	public boolean upperCase;
	/**
	 * One value per level 0-15, shown on the level picker after string 117; the clear-results
	 * dialog zeroes all of them.
	 */
	public int[] localResults;
	/**
	 * Names and scores of the downloaded ranking rows, onlineCount long; a null name ends the
	 * table early in drawHighScores.
	 */
	public String[] onlineNames;
	public int[] onlineScores;
	/**
	 * Added to the row index to print rank numbers, so a table that starts further down the
	 * ranking shows the true positions.
	 */
	public int rankOffset;
	public int onlineCount;
	/**
	 * Tutorial page 0-6; it also selects which animation update runs and what drawBoard adds over
	 * the sample board.
	 */
	public int tutorialPage;
	/**
	 * Step of the current tutorial script; on page 1 it indexes tutorialActions and tutorialCells,
	 * which have 19 entries, so it stays in 0-18.
	 */
	public int tutorialStep;
	public int animTick;
	/**
	 * Milliseconds shown by the tutorial timer pages 4 to 6; update subtracts the elapsed time
	 * from it and drawBoard turns it into bar width.
	 */
	public int tutorialTime;
	/**
	 * Set when a tutorial or lose screen is entered.
	 */
	public boolean needsUpdate;
	public byte[] tutorialActions;
	/**
	 * Board cell {column, row} the scripted cursor points at for each tutorial step, paired entry
	 * by entry with tutorialActions.
	 */
	public byte[][] tutorialCells;
	/**
	 * Number drawn after string 115 on the level picker, one per level 0-15.
	 */
	public byte[] levelTiles;
	/**
	 * Length of the last built main menu, so screens that return to it can land on the row they
	 * were opened from, counted from the end because a resume row may come first.
	 */
	private int mainMenuLength;
	/**
	 * State whose images setScreen loaded last in low-memory builds, -1 before the first load, so
	 * re-entering the same state skips the reload.
	 */
	private int loadedScreen;
	/**
	 * Set when a key other than back is pressed on the splash screen.
	 */
	public boolean splashSkipped;
	/**
	 * True only while cancelOnline is aborting, so releaseOnline does not drop the session in the
	 * middle of the abort.
	 */
	private boolean cancelling;

	/**
	 * Sets up the tables and, in preload builds, loads every image once; low-memory builds load
	 * only the images that several screens share and let setScreen load the rest per state.
	 */
	public MahjongScreen(MahJong midlet, GameThread game) {
		this.menuTextStart = new byte[] {0, 6, 9, 15, 17, 19};
		this.menuTextCount = new byte[] {6, 3, 5, 2, 2, 2};
		this.logoImage = null;
		this.menuLogo = null;
		this.emptySmall = null;
		this.emptyMini = null;
		this.emptyLocked = null;
		this.lockedImage = null;
		this.playerDeleteImage = null;
		this.errorImage = null;
		this.selector = null;
		this.enterField = null;
		this.arrow = null;
		this.scrollbar = null;
		this.popupTiles = null;
		this.winImage = null;
		this.crown = null;
		this.winText = null;
		this.winUp = null;
		this.winDown = null;
		this.acceptDisabled = null;
		this.loseText = null;
		this.losePartUp = null;
		this.losePartDown = null;
		this.leftArrowFlag = 0;
		this.rightArrowFlag = 0;
		this.playerCount = 1;
		this.deleteIndex = 0;
		// The extra slot lets onRegistered and onLoggedIn shift every account down by one before
		// writing the new account into slot 1.
		this.players = new PlayerData[GameConstants.maxPlayers + 1];
		this.nameChars = new char[10];
		this.passwordChars = new char[10];
		this.inputFocus = 0;
		this.keyPressCount = 0;
		// Example: digit 2 starts at keyChars index 1 + 10 = 11 and cycles through its 4
		// characters 'a', 'b', 'c', '2'.
		this.keyCharCounts = new byte[] {1, 10, 4, 4, 4, 4, 4, 5, 4, 5};
		this.keyChars = new char[] {'0', '.', ',', '-', '\'', '@', ':', '!', '?', '/', '1', 'a', 'b', 'c', '2', 'd', 'e', 'f', '3', 'g', 'h', 'i', '4', 'j', 'k', 'l', '5', 'm', 'n', 'o', '6', 'p', 'q', 'r', 's', '7', 't', 'u', 'v', '8', 'w', 'x', 'y', 'z', '9'};
		this.upperCase = false;
		this.localResults = new int[16];
		this.onlineNames = null;
		this.onlineScores = null;
		this.rankOffset = 0;
		this.onlineCount = 0;
		this.tutorialPage = 0;
		this.tutorialStep = 0;
		this.animTick = 0;
		this.tutorialTime = 0;
		this.needsUpdate = false;
		// 1 = select a tile, 2 = remove the selected pair, 3 = mark a blocked tile
		this.tutorialActions = new byte[] {0, 1, 0, 0, 2, 0, 0, 0, 1, 0, 0, 3, 0, 0, 0, 0, 0, 2, 0};
		// Each entry pairs with the same step of tutorialActions; steps 1 and 4 point at cells
		// (3,1) and (4,1), the two stacks whose top tiles hold the same face 9 in the sample
		// board.
		this.tutorialCells = new byte[][] {{3, 1}, {3, 1}, {4, 1}, {4, 1}, {4, 1}, {3, 1}, {3, 1}, {2, 1}, {2, 1}, {3, 1}, {3, 2}, {3, 2}, {3, 2}, {3, 1}, {3, 0}, {4, 0}, {5, 0}, {5, 0}, {5, 0}};
		this.levelTiles = new byte[] {38, 42, 40, 44, 48, 52, 56, 58, 90, 56, 60, 64, 70, 62, 76, 90};
		this.mainMenuLength = 0;
		// -1 matches no state, so the first setScreen call in a low-memory build always loads.
		this.loadedScreen = -1;
		this.splashSkipped = false;
		this.cancelling = false;
		// A failed load stops the constructor at that image, leaving it and all later ones null
		// while screenState keeps its initial 21.
		try {
			this.midlet = midlet;
			this.game = game;
			// In preload builds every image stays in memory and setScreen does nothing, trading
			// memory for no reloads between screens.
			if (GameConstants.usePreload > 0) {
				this.winImage = Image.createImage("/res/win.png");
				this.crown = Image.createImage("/res/crown.png");
				this.winText = Image.createImage("/res/wintext.png");
				this.winUp = Image.createImage("/res/winup.png");
				this.winDown = Image.createImage("/res/windown.png");
				this.emptyMini = Image.createImage("/res/emptymini.png");
				this.loseText = Image.createImage("/res/losetext.png");
				this.losePartUp = Image.createImage("/res/losepartup.png");
				this.losePartDown = Image.createImage("/res/losepartdown.png");
				this.connectPhone = Image.createImage("/res/connectphone.png");
				this.connectDisplay = Image.createImage("/res/connectdisplay.png");
				this.connectWave = Image.createImage("/res/connectwave.png");
				this.errorImage = Image.createImage("/res/error.png");
				this.acceptDisabled = Image.createImage("/res/acceptdisabled.png");
				this.emptySmall = Image.createImage("/res/emptysmall.png");
				this.emptyLocked = Image.createImage("/res/emptylocked.png");
				this.arrow = Image.createImage("/res/arrow.png");
				this.lockedImage = Image.createImage("/res/locked.png");
				// Preload builds create the online client at once; low-memory builds create it on
				// first use and may drop it again through releaseOnline.
				this.getOnlineSession();
			} else {
				// These images are never freed by setScreen, so in low-memory builds they share
				// one small image and the screens that draw them show that image instead.
				Image placeholder = Image.createImage("/res/pt.png");
				this.connectPhone = placeholder;
				this.connectDisplay = placeholder;
				this.connectWave = placeholder;
				this.losePartUp = placeholder;
				this.losePartDown = placeholder;
				this.winImage = placeholder;
				this.crown = placeholder;
				this.winUp = placeholder;
				this.winDown = placeholder;
			}

			this.logoImage = Image.createImage("/res/logo.png");
			// The menu logo is the game thread's logo object, and setScreen clears or reloads both
			// references together.
			this.menuLogo = game.logo;
			this.selector = Image.createImage("/res/selector.png");
			this.scrollbar = Image.createImage("/res/scrollbar.png");
			this.popupTiles = Image.createImage("/res/popuptiles.png");
			this.enterField = Image.createImage("/res/enterfield.png");
			// Only taller screens load this icon, and paintScreen checks the same height before
			// drawing it.
			if (GameConstants.screenHeight > 160) {
				this.playerDeleteImage = Image.createImage("/res/playerdelete.png");
			}

			// Each slot gets its own object because slots are later rearranged by copyFrom, which
			// copies data between existing objects.
			for (int i1 = 0; i1 < GameConstants.maxPlayers + 1; ++i1) {
				this.players[i1] = new PlayerData();
			}

			this.screenState = 21;
		} catch (Exception exc) {
			exc.printStackTrace();
		}

	}

	/**
	 * Builds the client on first use from the app descriptor's two properties, falling back to
	 * GameConstants when a property is missing, and reuses it until releaseOnline drops it.
	 */
	private RankClient getOnlineSession() {
		if (this.onlineSession == null) {
			String url = this.midlet.app.getAppProperty("Gamarama-URL");
			String gameId = this.midlet.app.getAppProperty("Gamarama-GameID");
			if (url == null) {
				url = GameConstants.gamaramaUrl;
			}

			if (gameId == null) {
				gameId = GameConstants.gameId;
			}

			this.onlineSession = new RankClient(url, gameId, this);
		}

		return this.onlineSession;
	}

	/**
	 * In low-memory builds, swaps the image set for the state about to be shown. It skips the
	 * pause menu (1), the two score tables (33, 34) and a repeat of the loaded state. Otherwise it
	 * nulls every per-screen image and list, runs the collector, then loads what the new state
	 * draws. Load errors are swallowed, leaving that image null.
	 */
	public final void setScreen(int num) {
		try {
			if (GameConstants.usePreload <= 0 && num != 1 && num != this.loadedScreen && num != 33 && num != 34) {
				this.loadedScreen = num;
				boolean reloadLogo = false;
				// The board states (-2, 6, 8) free the menu logo to make room for the tile sheet;
				// every other state reloads it if an earlier board state freed it.
				if (num != -2 && num != 6 && num != 8) {
					if (this.menuLogo == null) {
						reloadLogo = true;
					}
				} else {
					this.game.logo = this.menuLogo = null;
				}

				// These lists are nulled here, so enterScreen must build its lists after calling
				// this method or the new screen would draw nothing.
				this.onlineNames = null;
				this.onlineScores = null;
				this.extraLines = null;
				this.messageLines = null;
				this.statusText = null;
				this.menuItems = null;
				// The tile sheet, cursor and empty-tile images are static in GameThread, so
				// freeing them here also frees them for the game thread until a board state
				// reloads them.
				GameThread.tileSheet = null;
				GameThread.cursorImage = null;
				GameThread.emptyTileImages[0] = null;
				GameThread.emptyTileImages[1] = null;
				this.acceptDisabled = null;
				this.emptySmall = null;
				this.emptyLocked = null;
				this.arrow = null;
				this.lockedImage = null;
				this.loseText = null;
				this.errorImage = null;
				this.winText = null;
				this.emptyMini = null;
				// Collect before loading so the old and new images are never held at the same
				// time.
				System.gc();
				if (reloadLogo) {
					this.game.logo = this.menuLogo = Image.createImage("/res/menulogo.png");
				}

				switch (num) {
					case -2:
					case 6:
					case 8:
						// -2, 6 and 8 load the board images; -2 stops there, while the tutorial
						// states 6 and 8 fall through to case 25 because tutorial page 4 draws the
						// lose banner, which needs loseText.
						GameThread.emptyTileImages = new Image[] {Image.createImage("/res/empty.png"), Image.createImage("/res/empty1.png")};
						GameThread.tileSheet = Image.createImage("/res/tile01.png");
						GameThread.cursorImage = Image.createImage("/res/point.png");
						if (num == -2) {
							break;
						}
					case 25:
						this.loseText = Image.createImage("/res/losetext.png");
						break;
					case 19:
						this.acceptDisabled = Image.createImage("/res/acceptdisabled.png");
						break;
					case 22:
						this.emptySmall = Image.createImage("/res/emptysmall.png");
						this.emptyLocked = Image.createImage("/res/emptylocked.png");
						this.arrow = Image.createImage("/res/arrow.png");
						this.lockedImage = Image.createImage("/res/locked.png");
						break;
					case 23:
					case 24:
						this.winText = Image.createImage("/res/wintext.png");
						break;
					case 26:
						this.emptyMini = Image.createImage("/res/emptymini.png");
						break;
					case 55:
					case 56:
					case 57:
						this.errorImage = Image.createImage("/res/error.png");
						break;
					default:
						break;
				}
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Switches to a state: loads its images through setScreen, stores the state and the initial
	 * cursor, and builds the strings that paintScreen and handleKey read. For the tutorial states,
	 * option is the page; for the level screens it is the level shown.
	 */
	public final void enterScreen(int state, int option) {
		// Must run before any list is built below, because in low-memory builds it nulls
		// menuItems, messageLines and extraLines.
		this.setScreen(state);
		this.screenState = state;
		this.cursorY = option;
		switch (state) {
			// Main menu. Its row order is what handleKey's case 0 decodes with offsets: an
			// optional resume row first, then strings 0 and 1, the online row only when online
			// play is on, then strings 3, 4 and 5.
			case 0: {
				int index = 0;
				// Seven rows with both a saved game and online play, five with neither, six
				// otherwise; for example a saved game without online play gives resume, 0, 1, 3,
				// 4, 5.
				if (GameConstants.useGamarama > 0 && this.players[this.currentPlayer].hasSavedGame) {
					this.menuItems = new String[7];
				} else if (!this.players[this.currentPlayer].hasSavedGame && GameConstants.useGamarama <= 0) {
					this.menuItems = new String[5];
				} else {
					this.menuItems = new String[6];
				}

				// Stored so screens opened from this menu can return to their own row counted from
				// the end.
				this.mainMenuLength = this.menuItems.length;
				if (this.players[this.currentPlayer].hasSavedGame) {
					this.menuItems[index++] = GameThread.strings.getString(118);
				}

				this.menuItems[index++] = GameThread.strings.getString(0);
				this.menuItems[index++] = GameThread.strings.getString(1);
				if (GameConstants.useGamarama > 0) {
					this.menuItems[index++] = GameThread.strings.getString(2);
				}

				this.menuItems[index++] = GameThread.strings.getString(3);
				this.menuItems[index++] = GameThread.strings.getString(4);
				this.menuItems[index] = GameThread.strings.getString(5);
				return;
			}
			// Pause menu over the board; needsRedraw makes the game thread repaint the board under
			// the popup.
			case 1:
				GameThread.needsRedraw = true;
				this.menuItems = GameThread.strings.getStrings(this.menuTextStart[this.screenState], this.menuTextCount[this.screenState]);
				return;
			case 2:
				// Without online play the options menu has only the sound and clear-results rows,
				// so handleKey never reaches rows 2-4.
				if (GameConstants.useGamarama <= 0) {
					this.menuItems = new String[] {"Sound", "Clear Local Results"};
					return;
				}
				this.menuItems = GameThread.strings.getStrings(this.menuTextStart[this.screenState], this.menuTextCount[this.screenState]);
				// With an account active, row 4 offers the stats screen (string 14) instead of
				// account creation.
				if (this.currentPlayer != 0) {
					this.menuItems[4] = GameThread.strings.getString(14);
					return;
				}
				break;
			// Player selection: row 0 creates an account (string 15), row 1 plays without one
			// (string 16), and row i+1 is account slot i with string 70 in front.
			case 3:
				this.menuItems = new String[1 + this.playerCount];
				this.menuItems[0] = GameThread.strings.getString(15);
				this.menuItems[1] = GameThread.strings.getString(16);
				for (int i = 1; i < this.playerCount; ++i) {
					this.menuItems[i + 1] = new StringBuffer(String.valueOf(GameThread.strings.getString(70))).append(this.players[i].name).toString();
				}

				// The cursor starts on the first stored account when there is one, otherwise on
				// the no-account row.
				if (this.playerCount > 1) {
					this.cursorY = 2;
					return;
				}
				this.cursorY = 1;
				return;
			// Online ranking choice for the level in selectedSlot; the second row, the player's
			// own neighbourhood in the ranking, appears only with an account.
			case 4:
				if (this.currentPlayer == 0) {
					this.menuItems = new String[1];
					this.menuItems[0] = "Gamarama Top " + GameConstants.topCount;
					return;
				}
				this.menuItems = new String[2];
				this.menuItems[0] = "Gamarama Top " + GameConstants.topCount;
				this.menuItems[1] = GameThread.strings.getString(18);
				return;
			// Mode choice before play: strings 17 and 18 as rows and two wrapped descriptions,
			// each narrower than the screen to leave room for the left margin.
			case 5:
				this.menuItems = GameThread.strings.getStrings(this.menuTextStart[this.screenState], this.menuTextCount[this.screenState]);
				this.messageLines = GameThread.strings.getWrapped(100, GameThread.smallFont, GameConstants.screenWidth - 50);
				this.extraLines = GameThread.strings.getWrapped(101, GameThread.smallFont, GameConstants.screenWidth - 40);
				return;
			// Tutorial page option, shown from the main menu (6) or before play (8). Its text is
			// wrapped narrower on tall screens, except for page 6, which keeps the wider wrap.
			case 6:
			case 8:
				this.needsUpdate = true;
				this.tutorialPage = option;
				this.game.sound.stopSound();
				if (GameConstants.screenHeight > 116) {
					this.menuItems = GameThread.strings.getWrapped(21 + this.tutorialPage, GameThread.smallFont, GameConstants.screenWidth - (this.tutorialPage != 6 && GameConstants.screenHeight > 128 ? 20 : 10));
				} else {
					this.menuItems = GameThread.strings.getWrapped(21 + this.tutorialPage, GameThread.smallFont, GameConstants.screenWidth - 5);
				}

				// Resets the game thread's tick reference so the first update after entering a
				// page does not see a large elapsed time.
				this.game.lastTick = System.currentTimeMillis();

				// sample board shown by the tutorial pages
				for (int n4 = 0; n4 < 8; ++n4) {
					// Clears every cell of an 8 by 5 board in all layers before the sample board
					// is laid out.
					for (int n5 = 0; n5 < 5; ++n5) {
						for (int n6 = 0; n6 < 5; ++n6) {
							GameThread.tiles[n4][n5][n6] = -1;
						}
					}
				}

				// Layer 0 holds the stack height and layers 1 and up hold faces: cell (3,1) below
				// has height 2, face 14 in layer 1 and face 9 in layer 2.
				GameThread.tiles[2][0][1] = 14;
				GameThread.tiles[3][0][1] = 4;
				GameThread.tiles[4][0][1] = 0;
				GameThread.tiles[5][0][1] = 0;
				GameThread.tiles[2][0][0] = 1;
				GameThread.tiles[3][0][0] = 1;
				GameThread.tiles[4][0][0] = 1;
				GameThread.tiles[5][0][0] = 1;
				GameThread.tiles[2][1][1] = 0;
				GameThread.tiles[3][1][1] = 14;
				GameThread.tiles[4][1][1] = 9;
				GameThread.tiles[5][1][1] = 9;
				GameThread.tiles[2][1][0] = 1;
				GameThread.tiles[3][1][0] = 2;
				GameThread.tiles[4][1][0] = 2;
				GameThread.tiles[5][1][0] = 1;
				GameThread.tiles[2][2][1] = 4;
				GameThread.tiles[3][2][1] = 0;
				GameThread.tiles[4][2][1] = 14;
				GameThread.tiles[5][2][1] = 14;
				GameThread.tiles[2][2][0] = 1;
				GameThread.tiles[3][2][0] = 1;
				GameThread.tiles[4][2][0] = 1;
				GameThread.tiles[5][2][0] = 1;
				GameThread.tiles[3][1][2] = 9;
				GameThread.tiles[4][1][2] = 9;
				// On page 0 drawBoard highlights the cells in game.hintX1/hintY1 and
				// hintX2/hintY2.
				if (this.tutorialPage == 0) {
					this.game.hasHint();
				}

				// Each page restarts its script, animation counter and selection, so re-entering a
				// page replays it from the start.
				this.tutorialStep = 0;
				this.animTick = 0;
				this.game.selectCount = 0;
				// Page 4 counts down from 3000 ms and pages 5 and 6 from 20500 ms; other pages
				// leave the timer as it was.
				if (this.tutorialPage != 5 && this.tutorialPage != 6) {
					if (this.tutorialPage == 4) {
						this.tutorialTime = 3000;
						return;
					}
					break;
				}
				this.tutorialTime = 20500;
				return;
			case 7:
				// About screen: the app's version property is put into string 28, and row 0 of the
				// result is drawn as the title while the rest scrolls.
				this.menuItems = GameThread.strings.getWrappedArgs(28, new String[] {this.midlet.app.getAppProperty("MIDlet-Version")}, GameThread.smallFont, GameConstants.screenWidth - 20);
				return;
			case 18:
				// Deletion list of the stored accounts, so row i is slot i+1 as handleKey's case
				// 18 expects.
				this.menuItems = new String[this.playerCount - 1];
				for (int i = 0; i < this.playerCount - 1; ++i) {
					this.menuItems[i] = this.players[i + 1].name;
				}
				return;
			// Account form, entered after resetInput has emptied userName, so the caret starts at
			// 0 on the name field.
			case 19:
				this.caretIndex = this.userName.length();
				this.keyPressCount = 0;
				this.inputFocus = 0;
				this.menuItems = new String[2];
				this.menuItems[0] = GameThread.strings.getString(66);
				this.menuItems[1] = GameThread.strings.getString(121);
				return;
			case 22:
			case 26:
				// busy stays set while the level file is read, and is cleared after the preview is
				// in GameThread.tiles.
				this.game.busy = true;
				this.menuItems = GameThread.strings.getStrings(29, 16);
				this.leftArrowFlag = 0;
				this.rightArrowFlag = 0;
				this.cursorY = option;
				// For the unlock screen (26), handleKey passes selectedSlot + 8, so this loads the
				// level that was just unlocked.
				this.loadLevel(this.cursorY);
				this.game.busy = false;
				return;
			case 23:
			case 24:
			case 25:
				// Only the lose screen sets needsUpdate; the win screens need no setup.
				if (state == 25) {
					this.needsUpdate = true;
					return;
				}
				break;
			case 31:
				this.menuItems = new String[4];
				this.menuItems[0] = new StringBuffer(String.valueOf(GameThread.strings.getString(103))).append(this.players[1].bestResult).toString();
				this.menuItems[1] = new StringBuffer(String.valueOf(GameThread.strings.getString(106))).append(this.players[1].gamesPlayed).toString();
				this.menuItems[2] = new StringBuffer(String.valueOf(GameThread.strings.getString(107))).append(this.players[1].gamesWon).toString();
				// Statistics of the account in slot 1, the last row being the date stored when
				// that account was last chosen or created.
				this.menuItems[3] = new StringBuffer(String.valueOf(GameThread.strings.getString(108))).append(this.players[1].day).append("/").append(this.players[1].month).append("/").append(this.players[1].year).toString();
				return;
			// Ranking level list; topIndex starts at the cursor but is clamped so the window stays
			// full, e.g. with 5 visible rows a cursor of 14 gives topIndex 11 and rows 11-15.
			case 32:
				this.topIndex = this.cursorY;
				if (this.topIndex >= 16 - GameConstants.visibleRows) {
					this.topIndex = 16 - GameConstants.visibleRows;
				}
				this.menuItems = GameThread.strings.getStrings(29, 16);
				return;
			// Confirmation dialogs offer two rows, strings 111 and 112, and handleKey treats row 0
			// as yes.
			case 35:
				this.messageLines = GameThread.strings.getWrappedArgs(92, new String[] {this.players[this.deleteIndex].name}, GameThread.smallFont, GameConstants.screenWidth - (GameConstants.textMargin << 1));
				this.menuItems = new String[2];
				this.menuItems[0] = GameThread.strings.getString(111);
				this.menuItems[1] = GameThread.strings.getString(112);
				return;
			case 36:
				this.messageLines = GameThread.strings.getWrapped(98, GameThread.smallFont, GameConstants.screenWidth - (GameConstants.textMargin << 1));
				this.menuItems = new String[2];
				this.menuItems[0] = GameThread.strings.getString(111);
				this.menuItems[1] = GameThread.strings.getString(112);
				return;
			case 37:
				this.messageLines = GameThread.strings.getWrapped(99, GameThread.smallFont, GameConstants.screenWidth - (GameConstants.textMargin << 1));
				this.menuItems = new String[2];
				this.menuItems[0] = GameThread.strings.getString(111);
				this.menuItems[1] = GameThread.strings.getString(112);
				return;
			case 40:
				this.messageLines = GameThread.strings.getWrapped(91, GameThread.smallFont, GameConstants.screenWidth - (GameConstants.textMargin << 1));
				this.menuItems = new String[2];
				this.menuItems[0] = GameThread.strings.getString(111);
				this.menuItems[1] = GameThread.strings.getString(112);
				return;
			case 41:
				this.messageLines = GameThread.strings.getWrapped(94, GameThread.smallFont, GameConstants.screenWidth - (GameConstants.textMargin << 1));
				// Information dialogs 41-44 have one button, string 73, which handleKey accepts
				// with either soft key.
				this.menuItems = new String[1];
				this.menuItems[0] = GameThread.strings.getString(73);
				return;
			case 42:
				this.messageLines = GameThread.strings.getWrappedArgs(95, new String[] {this.players[1].name}, GameThread.smallFont, GameConstants.screenWidth - (GameConstants.textMargin << 1));
				this.menuItems = new String[1];
				this.menuItems[0] = GameThread.strings.getString(73);
				break;
			case 43:
				this.messageLines = GameThread.strings.getWrapped(96, GameThread.smallFont, GameConstants.screenWidth - (GameConstants.textMargin << 1));
				this.menuItems = new String[1];
				this.menuItems[0] = GameThread.strings.getString(73);
				return;
			case 44:
				this.messageLines = GameThread.strings.getWrapped(93, GameThread.smallFont, GameConstants.screenWidth - GameConstants.textMargin);
				this.menuItems = new String[1];
				this.menuItems[0] = GameThread.strings.getString(73);
				return;
			case 45:
				this.messageLines = GameThread.strings.getWrapped(102, GameThread.smallFont, GameConstants.screenWidth - (GameConstants.textMargin << 1));
				this.menuItems = new String[2];
				this.menuItems[0] = GameThread.strings.getString(111);
				this.menuItems[1] = GameThread.strings.getString(112);
				return;
			case 46:
				this.messageLines = GameThread.strings.getWrapped(97, GameThread.smallFont, GameConstants.screenWidth - (GameConstants.textMargin << 1));
				this.menuItems = new String[2];
				this.menuItems[0] = GameThread.strings.getString(111);
				this.menuItems[1] = GameThread.strings.getString(112);
				return;
			// States 50-54 are the connecting screens of the five online requests; the state
			// number is kept in pendingRequest so an error can resend it.
			case 50:
				this.pendingRequest = 50;
				this.statusText = GameThread.strings.getString(49);
				return;
			case 51:
				this.pendingRequest = 51;
				this.statusText = GameThread.strings.getString(50);
				return;
			case 52:
				this.pendingRequest = 52;
				this.statusText = GameThread.strings.getString(51);
				return;
			case 53:
				this.pendingRequest = 53;
				this.statusText = GameThread.strings.getString(52);
				return;
			case 54:
				this.pendingRequest = 54;
				this.statusText = GameThread.strings.getString(53);
				return;
			case 55:
				if (GameConstants.screenHeight > 128) {
					this.messageLines = GameThread.strings.getWrapped(47, GameThread.smallFont, GameConstants.screenWidth - 20);
				} else {
					// Screens 128 pixels high or less show a fixed two-line text instead of
					// wrapped string 47.
					this.messageLines = new String[] {"Connection error.", "Please try again."};
				}

				this.menuItems = new String[2];
				this.menuItems[0] = GameThread.strings.getString(63);
				this.menuItems[1] = GameThread.strings.getString(121);
				return;
			// Online error dialogs with one button; handleKey sends both back to the account form.
			case 56:
				this.messageLines = GameThread.strings.getWrapped(48, GameThread.smallFont, GameConstants.screenWidth - 20);
				this.menuItems = new String[1];
				this.menuItems[0] = GameThread.strings.getString(73);
				return;
			case 57:
				this.messageLines = GameThread.strings.getWrapped(54, GameThread.smallFont, GameConstants.screenWidth - 20);
				this.menuItems = new String[1];
				this.menuItems[0] = GameThread.strings.getString(73);
				return;
			default:
				break;
		}
	}

	/**
	 * Routes one key press to the current state. softKey2 is back, while softKey1, softKey3 and
	 * code 53 (digit 5, since digit key codes start at 48) select. Codes 50 or 1 move back through
	 * a list, 56 or 6 forward, and 52 or 2 and 54 or 5 change values or pages. Most branches end
	 * by clearing the game's key state so a held key fires once.
	 */
	public final void handleKey(int keyCode) {
		// Zero means no key and is ignored for every state.
		if (keyCode == 0) {
			return;
		}

		switch (this.screenState) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 7:
			case 18:
			case 35:
			case 36:
			case 37:
			case 40:
			case 45:
			case 46:
			case 55:
				// Back on the list and dialog screens; each state leaves to its parent, landing on
				// the row that opened it.
				if (keyCode == GameConstants.softKey2) {
					switch (this.screenState) {
						case 0:
							this.game.running = false;
							return;
						// Back from the pause menu resumes play, as its row 0 does.
						case 1:
							GameThread.needsRedraw = true;
							this.game.lastTick = System.currentTimeMillis();
							this.game.phase = -2;
							this.game.clearKeyState(0);
							return;
						// Returns to the options row, which is row 2 when a resume row comes first
						// and row 1 otherwise.
						case 2:
							this.enterScreen(0, !this.players[this.currentPlayer].hasSavedGame ? 1 : 2);
							break;
						case 3:
							this.game.running = false;
							return;
						case 4:
							this.enterScreen(32, this.selectedSlot);
							break;
						case 5:
							this.enterScreen(22, this.selectedSlot);
							break;
						// Main menu length minus 2 is the about row, one above exit.
						case 7:
							this.enterScreen(0, this.mainMenuLength - 2);
							break;
						// Leaves the deletion list for whichever screen opened it.
						case 18:
							if (this.returnState == 36) {
								this.enterScreen(22, this.selectedSlot);
							} else if (this.returnState == 2) {
								this.enterScreen(2, 3);
							} else if (this.returnState == 3) {
								this.enterScreen(3, 0);
							}
							break;
						case 35:
							this.enterScreen(18, 0);
							break;
						case 36:
							this.enterScreen(22, this.selectedSlot);
							break;
						case 37:
							if (this.returnState != 23 && this.returnState != 36) {
								if (this.returnState == 3) {
									this.enterScreen(0, 0);
								}
							} else {
								this.enterScreen(22, this.selectedSlot);
							}
							break;
						// The too-many-accounts dialog returns to the screen that tried to create
						// an account.
						case 40:
							this.enterScreen(this.returnState, 0);
							this.game.clearKeyState(0);
							break;
						case 45:
							this.enterScreen(2, 1);
							break;
						case 46:
							this.enterScreen(2, 2);
							break;
						case 55:
							this.returnFromRequest();
							break;
						default:
							break;
					}

					this.game.clearKeyState(0);
					return;
				}

				// Anything that is not select is navigation; the about screen (7) pages and
				// scrolls instead of moving a highlight.
				if (keyCode != GameConstants.softKey1 && keyCode != GameConstants.softKey3 && keyCode != 53) {
					if (this.screenState == 7 && (keyCode == 54 || keyCode == 5)) {
						// Page size in lines: e.g. a 160-pixel screen with a 10-pixel font gives
						// (160 - 40) / 14 = 8 lines, and the cursor is clamped so the last page
						// stays full.
						this.cursorY += (GameConstants.screenHeight - 40) / (GameThread.smallFont.fontHeight + 4);
						if (this.cursorY >= this.menuItems.length - 1 - (GameConstants.screenHeight - 40) / (GameThread.smallFont.fontHeight + 4)) {
							this.cursorY = this.menuItems.length - 1 - (GameConstants.screenHeight - 40) / (GameThread.smallFont.fontHeight + 4);
						}
					}

					if (this.screenState == 7 && (keyCode == 52 || keyCode == 2)) {
						this.cursorY -= (GameConstants.screenHeight - 40) / (GameThread.smallFont.fontHeight + 4);
						if (this.cursorY < 0) {
							this.cursorY = 0;
						}
					}

					if (keyCode != 50 && keyCode != 1) {
						if (keyCode != 56 && keyCode != 6) {
							// On the sound row, left or right toggles sound; only this path and
							// the options select save the setting.
							if ((this.screenState == 2 && this.cursorY == 0 || this.screenState == 1 && this.cursorY == 1) && (keyCode == 52 || keyCode == 2 || keyCode == 54 || keyCode == 5)) {
								GameThread.soundFlags[0] = !GameThread.soundFlags[0];
								if (!GameThread.soundFlags[0]) {
									this.game.sound.stopSound();
								}

								this.game.persistData(false);
								return;
							}
							break;
						}

						// The about screen stops at its last full page instead of wrapping.
						if (this.screenState == 7) {
							if (this.cursorY >= this.menuItems.length - 1 - (GameConstants.screenHeight - 40) / (GameThread.smallFont.fontHeight + 4)) {
								return;
							}
							++this.cursorY;
							return;
						}

						// Lists wrap around at both ends, so moving past the last row returns to
						// row 0.
						if (this.cursorY < this.menuItems.length - 1) {
							++this.cursorY;
							return;
						}
						this.cursorY = 0;
						return;
					}

					if (this.cursorY > 0) {
						--this.cursorY;
						return;
					}

					if (this.screenState != 7) {
						this.cursorY = this.menuItems.length - 1;
						return;
					}
					break;
				}

				// Select, handled per state.
				switch (this.screenState) {
					case 0: {
						// The offsets decode the variable main menu: e.g. without a saved game and
						// without online play, savedGameOffset is 0 and gamaramaOffset -1, so row
						// 2 matches 3 + 0 - 1 and opens the tutorial.
						int savedGameOffset = 0;
						int gamaramaOffset = 0;
						if (GameConstants.useGamarama <= 0) {
							gamaramaOffset = -1;
						}

						if (this.players[this.currentPlayer].hasSavedGame) {
							savedGameOffset = 1;
						}

						if (this.players[this.currentPlayer].hasSavedGame && this.cursorY == 0) {
							this.game.resumeGame();
						} else if (this.cursorY == 0 + savedGameOffset) {
							this.selectedSlot = 0;
							this.enterScreen(22, 0);
						} else if (this.cursorY == 1 + savedGameOffset) {
							this.enterScreen(2, 0);
						} else if (this.cursorY == 2 + savedGameOffset && GameConstants.useGamarama > 0) {
							this.enterScreen(32, 0);
						} else if (this.cursorY == 3 + savedGameOffset + gamaramaOffset) {
							this.enterScreen(6, 0);
							this.game.sound.stopSound();
						} else if (this.cursorY == 4 + savedGameOffset + gamaramaOffset) {
							this.enterScreen(7, 0);
						} else if (this.cursorY == 5 + savedGameOffset + gamaramaOffset) {
							this.game.running = false;
							return;
						}
						break;
					}
					// Pause menu: resume, toggle sound, or quit to the main menu.
					case 1:
						switch (this.cursorY) {
							case 0:
								GameThread.needsRedraw = true;
								this.game.lastTick = System.currentTimeMillis();
								this.game.phase = -2;
								break;
							case 1:
								GameThread.soundFlags[0] = !GameThread.soundFlags[0];
								if (!GameThread.soundFlags[0]) {
									this.game.sound.stopSound();
								}
								break;
							case 2:
								this.enterScreen(0, 0);
								break;
							default:
								break;
						}
						break;
					// Options: sound, clear local results, switch player, delete an account, and
					// create an account or show stats.
					case 2:
						if (this.cursorY == 0) {
							GameThread.soundFlags[0] = !GameThread.soundFlags[0];
							if (!GameThread.soundFlags[0]) {
								this.game.sound.stopSound();
							}

							this.game.persistData(false);
						} else if (this.cursorY == 1) {
							this.enterScreen(45, 0);
						} else if (this.cursorY == 2) {
							this.enterScreen(46, 0);
						} else if (this.cursorY == 3) {
							if (this.playerCount > 1) {
								this.returnState = 2;
								this.enterScreen(18, 0);
							} else {
								this.enterScreen(44, 0);
							}
						} else if (this.cursorY == 4) {
							if (this.currentPlayer == 0) {
								this.returnState = 2;
								if (this.playerCount >= GameConstants.maxPlayers + 1) {
									this.enterScreen(40, 0);
								} else {
									this.resetInput();
									this.enterScreen(19, 0);
								}
							} else {
								this.enterScreen(31, 0);
							}
						}
						break;
					// Player selection.
					case 3:
						switch (this.cursorY) {
							// Creating an account when every slot holds one opens dialog 40
							// instead of the form.
							case 0:
								if (this.playerCount >= GameConstants.maxPlayers + 1) {
									this.returnState = 3;
									this.enterScreen(40, 0);
									break;
								}
								this.returnState = 3;
								this.resetInput();
								this.enterScreen(19, 0);
								break;
							// Plays without an account, using slot 0's progress.
							case 1:
								this.currentPlayer = 0;
								this.enterScreen(0, 0);
								break;
							// Picks a stored account: moves it to slot 1, stamps today's date,
							// then offers to upload the first level result not yet uploaded
							// (slotFlags false) or goes to the main menu if every level is
							// uploaded.
							default: {
								this.currentPlayer = 1;
								// move the chosen player to the first slot
								PlayerData chosen = new PlayerData();
								// The copy is needed because the shift below overwrites the chosen
								// slot.
								chosen.copyFrom(this.players[this.cursorY - 1]);

								// Example: choosing cursor row 4 (slot 3) copies slot 2 to 3 and
								// slot 1 to 2, then the saved copy goes to slot 1, keeping the
								// other accounts in order.
								for (int i = this.cursorY - 1; i > 1; --i) {
									this.players[i].copyFrom(this.players[i - 1]);
								}

								this.players[1].copyFrom(chosen);
								System.gc();
								// Calendar.MONTH counts from zero, hence the + 1.
								Calendar calendar = Calendar.getInstance();
								this.players[1].day = calendar.get(Calendar.DAY_OF_MONTH);
								this.players[1].month = calendar.get(Calendar.MONTH) + 1;
								this.players[1].year = calendar.get(Calendar.YEAR);
								this.returnState = 3;

								for (int i = 0; i < 16; ++i) {
									if (!this.players[1].slotFlags[i]) {
										this.selectedSlot = i;
										this.enterScreen(37, 0);
										break;
									}

									if (i == 15) {
										this.enterScreen(0, 0);
									}
								}
								break;
							}
						}
						break;
					// Row 0 requests the top of the ranking for selectedSlot; row 1 requests the
					// part around the active account.
					case 4:
						switch (this.cursorY) {
							case 0:
								this.enterScreen(53, 0);
								this.getOnlineSession().fetchRankRange(this.selectedSlot);
								break;
							case 1:
								this.returnState = 4;
								this.enterScreen(54, 0);
								this.getOnlineSession().fetchRankVicinity(this.selectedSlot, this.players[1].playerId);
								break;
							default:
								break;
						}
						break;
					// Row 0 sets mode 0 and row 1 mode 1 before the chosen level starts; the win
					// screens handle the two modes differently.
					case 5:
						switch (this.cursorY) {
							case 0:
								this.game.mode = 0;
								break;
							case 1:
								this.game.mode = 1;
								break;
							default:
								break;
						}

						this.game.phase = 3;
						this.game.startLevel(this.selectedSlot);
						break;
					// Row i of the deletion list stands for slot i+1, because slot 0 is never
					// listed.
					case 18:
						this.deleteIndex = this.cursorY + 1;
						this.enterScreen(35, 0);
						break;
					// Yes on the deletion dialog.
					case 35:
						if (this.cursorY == 0) {
							// Closes the gap by moving every later account up one slot, so
							// accounts stay in slots 1 to playerCount-1.
							for (int i = this.deleteIndex; i < this.playerCount - 1; ++i) {
								this.players[i].copyFrom(this.players[i + 1]);
							}

							--this.playerCount;
							this.game.persistData(false);
							// With an account active, deleting slot 1 removes that account, so the
							// player selection opens to choose another.
							if (this.currentPlayer == 1) {
								if (this.deleteIndex == 1) {
									this.enterScreen(3, 0);
								} else {
									this.enterScreen(18, 0);
								}
							} else if (this.returnState == 3) {
								this.enterScreen(3, 0);
							} else if (this.returnState == 2) {
								this.enterScreen(2, 3);
							} else if (this.returnState == 36) {
								this.resetInput();
								this.enterScreen(19, 0);
							}
						} else {
							this.enterScreen(18, 0);
						}
						break;
					// After a finished level without an account: yes opens the account form,
					// refused with dialog 40 when every slot is used.
					case 36:
						if (this.cursorY == 0) {
							this.returnState = 36;
							if (this.playerCount > GameConstants.maxPlayers) {
								this.enterScreen(40, 0);
							} else {
								this.resetInput();
								this.enterScreen(19, 0);
							}
						} else {
							this.enterScreen(22, this.selectedSlot);
						}
						break;
					// Upload the new result of selectedSlot; no returns to the level picker after
					// a game or to the main menu after player selection.
					case 37:
						if (this.cursorY == 0) {
							this.enterScreen(52, 0);
							this.getOnlineSession().saveRank(this.players[1].playerId, this.players[1].slotValues[this.selectedSlot], this.selectedSlot);
							break;
						}

						if (this.returnState != 23 && this.returnState != 36) {
							if (this.returnState == 3) {
								this.enterScreen(0, 0);
							}
						} else {
							this.enterScreen(22, this.selectedSlot);
						}
						break;
					// Row 0 of the too-many-accounts dialog opens the deletion list to make room.
					case 40:
						if (this.cursorY == 0) {
							this.enterScreen(18, 0);
						} else if (this.returnState == 3) {
							this.enterScreen(3, 0);
						} else if (this.returnState == 2) {
							this.enterScreen(2, 4);
						} else if (this.returnState == 36) {
							this.enterScreen(22, this.selectedSlot);
						}

						this.game.clearKeyState(0);
						break;
					// Clearing local results zeroes all sixteen levels and saves at once.
					case 45:
						if (this.cursorY == 0) {
							for (int i = 0; i < 16; ++i) {
								this.localResults[i] = 0;
							}

							this.game.persistData(false);
							this.enterScreen(2, 1);
						} else {
							this.enterScreen(2, 1);
						}
						break;
					// Yes on dialog 46 opens the player selection.
					case 46:
						if (this.cursorY == 0) {
							this.enterScreen(3, 0);
						} else {
							this.enterScreen(2, 2);
						}
						break;
					// Retry on the connection error resends the request recorded in
					// pendingRequest; the other row returns as if the request had been cancelled.
					case 55:
						if (this.cursorY == 0) {
							switch (this.pendingRequest) {
								case 50:
								case 51:
									// When statusText holds string 48, the form reopens instead of
									// the request being resent.
									if (GameThread.strings.getString(48).equals(this.statusText)) {
										this.enterScreen(19, 0);
										break;
									}
									this.enterScreen(50, 0);
									this.getOnlineSession().register(this.userName, this.password);
									break;
								// Registration and login retries both resend register, because a
								// -3 reply to register leads on to login in onRegistered.
								case 52:
									this.enterScreen(52, 0);
									this.getOnlineSession().saveRank(this.players[1].playerId, this.players[1].slotValues[this.selectedSlot], this.selectedSlot);
									break;
								case 53:
									this.enterScreen(53, 0);
									this.getOnlineSession().fetchRankRange(this.selectedSlot);
									break;
								case 54:
									this.enterScreen(54, 0);
									this.getOnlineSession().fetchRankVicinity(this.selectedSlot, this.players[1].playerId);
									break;
								default:
									break;
							}
						} else {
							this.returnFromRequest();
						}
						break;
					default:
						break;
				}

				this.game.clearKeyState(0);
				return;
			// Main menu tutorial: select or 5 turns the page, and after page 6 or on back it
			// returns to the tutorial row, third from the end of the main menu.
			case 6:
				if (keyCode != GameConstants.softKey1 && keyCode != GameConstants.softKey3 && keyCode != 53) {
					if (keyCode == GameConstants.softKey2) {
						this.enterScreen(0, this.mainMenuLength - 3);
					}
				} else {
					++this.tutorialPage;
					if (this.tutorialPage >= 7) {
						this.enterScreen(0, this.mainMenuLength - 3);
					} else {
						this.enterScreen(6, this.tutorialPage);
					}
				}

				this.game.clearKeyState(0);
				return;
			// Tutorial before play: finishing it opens the mode choice, and back skips it and
			// turns it off for this player for later games.
			case 8:
				if (keyCode == GameConstants.softKey1 || keyCode == GameConstants.softKey3 || keyCode == 53) {
					++this.tutorialPage;
					if (this.tutorialPage >= 7) {
						this.enterScreen(5, 0);
					} else {
						this.enterScreen(8, this.tutorialPage);
					}
				}

				if (keyCode == GameConstants.softKey2) {
					this.enterScreen(5, 0);
					this.players[this.currentPlayer].showTutorial = false;
					this.game.persistData(false);
				}

				this.game.clearKeyState(0);
				return;
			// Account form.
			case 19:
				// Select acts only on the buttons; on a field the soft keys reach typeChar, where
				// softKey1 toggles case.
				if (this.inputFocus >= 2 && (keyCode == GameConstants.softKey1 || keyCode == GameConstants.softKey3 || keyCode == 53)) {
					if (this.inputFocus == 2 && this.userName.length() > 0 && this.password.length() > 0) {
						// Names are compared without case, so an existing account differing only
						// in case opens error 57 instead of registering.
						for (int i = 1; i < this.playerCount; ++i) {
							if (this.userName.toUpperCase().equals(this.players[i].name.toUpperCase())) {
								this.enterScreen(57, 0);
								this.game.clearKeyState(0);
								return;
							}
						}

						this.enterScreen(50, 0);
						this.getOnlineSession().register(this.userName, this.password);
					} else if (this.inputFocus == 3) {
						if (this.returnState == 36) {
							this.enterScreen(22, this.selectedSlot);
						} else {
							this.enterScreen(this.returnState, 0);
						}
					}

					this.game.clearKeyState(0);
					return;
				}

				// Back returns to the opener, landing on the account row 4 when it was the options
				// menu.
				if (keyCode == GameConstants.softKey2) {
					if (this.returnState == 36) {
						this.enterScreen(22, this.selectedSlot);
					} else if (this.returnState == 2) {
						this.enterScreen(2, 4);
					} else {
						this.enterScreen(this.returnState, 0);
					}

					this.game.clearKeyState(0);
					return;
				}

				// Only code 1 moves focus up, not 50, so digit key 2 stays free for typing; the
				// focus wraps from 0 to 3.
				if (keyCode == 1 && keyCode != 50) {
					if (this.inputFocus > 0) {
						--this.inputFocus;
					} else {
						this.inputFocus = 3;
					}

					// the accept button is skipped while a field is empty
					if (this.inputFocus == 2 && (this.userName.length() == 0 || this.password.length() == 0)) {
						--this.inputFocus;
					}

					if (this.inputFocus == 0) {
						this.caretIndex = this.userName.length();
						this.keyPressCount = 0;
						return;
					}

					if (this.inputFocus == 1) {
						this.caretIndex = this.password.length();
						this.keyPressCount = 0;
						return;
					}
					break;
				}

				// Likewise only code 6 moves focus down, keeping digit 8 for typing.
				if (keyCode == 6 && keyCode != 56) {
					if (this.inputFocus < 3) {
						++this.inputFocus;
					} else {
						this.inputFocus = 0;
					}

					if (this.inputFocus == 2 && (this.userName.length() == 0 || this.password.length() == 0)) {
						++this.inputFocus;
					}

					if (this.inputFocus == 0) {
						this.caretIndex = this.userName.length();
						this.keyPressCount = 0;
						return;
					}

					if (this.inputFocus == 1) {
						this.caretIndex = this.password.length();
						this.keyPressCount = 0;
						return;
					}
					break;
				}

				// Any other key edits the focused field through typeChar, after which the visible
				// string is rebuilt from the buffer.
				if (this.inputFocus == 0) {
					this.typeChar(keyCode, this.nameChars);
					// If the caret position is empty, the text ends before it; otherwise it
					// includes it, e.g. "ab" with the caret on 'b' gives a length of caretIndex +
					// 1 = 2.
					if (this.nameChars[this.caretIndex] == '\uffff') {
						if (this.caretIndex == 0 && this.cursorBlink == 0) {
							this.userName = "";
							return;
						}
						this.userName = new String(this.nameChars, 0, this.caretIndex);
						return;
					}
					this.userName = new String(this.nameChars, 0, this.caretIndex + 1);
					return;
				}

				// The password field has no empty-caret special case, so an empty position at
				// index 0 gives an empty string through the length.
				if (this.inputFocus == 1) {
					this.typeChar(keyCode, this.passwordChars);
					if (this.passwordChars[this.caretIndex] == '\uffff') {
						this.password = new String(this.passwordChars, 0, this.caretIndex);
						return;
					}
					this.password = new String(this.passwordChars, 0, this.caretIndex + 1);
					return;
				}
				break;
			// Splash: back quits, any other key sets splashSkipped.
			case 21:
				if (keyCode == GameConstants.softKey2) {
					this.game.running = false;
					return;
				}

				// splashSkipped is only set here, and the key state is cleared so the same press
				// does not also act on the next screen.
				this.splashSkipped = true;
				this.game.clearKeyState(0);
				return;
			// Level picker (22) and ranking level list (32).
			case 22:
			case 32:
				if (keyCode == GameConstants.softKey2) {
					// Back lands on the play row (0, or 1 after resume) or the online row (2, or 3
					// after resume) of the main menu.
					if (this.screenState == 22) {
						this.enterScreen(0, !this.players[this.currentPlayer].hasSavedGame ? 0 : 1);
					} else {
						this.enterScreen(0, !this.players[this.currentPlayer].hasSavedGame ? 2 : 3);
					}

					this.game.clearKeyState(0);
					return;
				}

				// Navigation: the picker pages sideways through levels, while the ranking list
				// scrolls vertically.
				if (keyCode != GameConstants.softKey1 && keyCode != GameConstants.softKey3 && keyCode != 53) {
					if (this.screenState == 22) {
						if (keyCode != 52 && keyCode != 2) {
							// On the level picker, left and right change the level and reload its
							// preview. The two arrow flags mark which arrow was pressed for the arrow
							// offset in drawSlotScreen.
							if (keyCode != 54 && keyCode != 5 || this.cursorY >= 15) {
								break;
							}

							// Right is ignored on level 15, and each move reloads that level's
							// file for the preview.
							this.rightArrowFlag = 3;
							++this.cursorY;
							this.selectedSlot = this.cursorY;
							this.loadLevel(this.selectedSlot);
							return;
						}

						// Left is ignored on level 0.
						if (this.cursorY > 0) {
							--this.cursorY;
							this.selectedSlot = this.cursorY;
							this.loadLevel(this.selectedSlot);
							this.leftArrowFlag = 3;
							return;
						}
						break;
					}

					// On the ranking list only up and down act, and left and right do nothing.
					if (keyCode != 50 && keyCode != 1) {
						if (keyCode != 56 && keyCode != 6) {
							break;
						}

						if (this.cursorY < 15) {
							++this.cursorY;
							this.selectedSlot = this.cursorY;
						}

						// Scrolls once the cursor passes the last visible row: e.g. with 5 rows,
						// topIndex 0 and cursor 5, the test 0 <= 5 - 5 holds and topIndex becomes
						// 1.
						if (this.topIndex <= this.cursorY - GameConstants.visibleRows) {
							++this.topIndex;
							return;
						}
						break;
					}

					if (this.cursorY > 0) {
						--this.cursorY;
						this.selectedSlot = this.cursorY;
					}

					// Scrolls back once the cursor moves above the first visible row.
					if (this.topIndex > this.cursorY) {
						--this.topIndex;
						return;
					}
					break;
				}

				// Select on a level.
				if (this.screenState == 22) {
					// Levels 8-15 each need the flag of the level eight below, e.g. level 10 needs
					// unlocked[2]; a locked level ignores select.
					if (this.cursorY < 8 || this.players[this.currentPlayer].unlocked[this.cursorY - 8]) {
						this.selectedSlot = this.cursorY;
						if (this.players[this.currentPlayer].showTutorial) {
							this.game.sound.stopSound();
							this.enterScreen(8, 0);
						} else {
							this.enterScreen(5, 0);
						}
					}
				} else {
					// On the ranking list, select opens the ranking choice for that level.
					this.selectedSlot = this.cursorY;
					this.enterScreen(4, 0);
				}

				this.game.clearKeyState(0);
				return;
			// Win screens: any key moves on.
			case 23:
			case 24:
				// Mode 0 results are not saved; the player returns to the picker.
				if (this.game.mode == 0) {
					this.enterScreen(22, this.selectedSlot);
				} else if (this.selectedSlot < 8 && !this.players[this.currentPlayer].unlocked[this.selectedSlot]) {
					this.players[this.currentPlayer].unlocked[this.selectedSlot] = true;
					this.game.persistData(false);
					this.enterScreen(26, this.selectedSlot + 8);
				} else if (this.currentPlayer != 0) {
					if (this.game.timeLeft > this.players[this.currentPlayer].slotValues[this.selectedSlot]) {
						this.players[this.currentPlayer].slotValues[this.selectedSlot] = this.game.timeLeft;
						this.players[this.currentPlayer].slotFlags[this.selectedSlot] = false;
						this.game.persistData(false);
						this.returnState = 23;
						this.enterScreen(37, 0);
					} else {
						this.enterScreen(22, this.selectedSlot);
					}
				} else if (this.game.timeLeft > 0 && GameConstants.useGamarama > 0) {
					this.enterScreen(36, 0);
				} else {
					this.enterScreen(22, this.selectedSlot);
				}

				this.game.clearKeyState(0);
				return;
			// Lose screen: select replays the same level, back returns to the picker.
			case 25:
				if (keyCode != GameConstants.softKey1 && keyCode != GameConstants.softKey3 && keyCode != 53) {
					if (keyCode == GameConstants.softKey2) {
						this.enterScreen(22, this.selectedSlot);
					}
				} else {
					this.game.startLevel(this.selectedSlot);
					this.game.phase = 3;
				}

				this.game.clearKeyState(0);
				return;
			// Unlock screen: any key stores the result exactly as a mode 1 win on an unlocked
			// level does.
			case 26:
				if (this.currentPlayer != 0) {
					if (this.game.timeLeft > this.players[this.currentPlayer].slotValues[this.selectedSlot]) {
						this.players[this.currentPlayer].slotValues[this.selectedSlot] = this.game.timeLeft;
						this.players[this.currentPlayer].slotFlags[this.selectedSlot] = false;
						this.game.persistData(false);
						this.returnState = 23;
						this.enterScreen(37, 0);
						return;
					}
					this.enterScreen(22, this.selectedSlot);
					return;
				}

				if (this.game.timeLeft > 0 && GameConstants.useGamarama > 0) {
					this.enterScreen(36, 0);
					return;
				}
				this.enterScreen(22, this.selectedSlot);
				return;
			// Stats: back returns to row 4 of the options.
			case 31:
				if (keyCode == GameConstants.softKey2) {
					this.enterScreen(2, 4);
					this.game.clearKeyState(0);
					return;
				}
				break;
			// Top list: keyPending is cleared as well so the back press is not seen again by the
			// game thread.
			case 33:
				if (keyCode == GameConstants.softKey2) {
					this.enterScreen(4, 0);
					this.game.clearKeyState(0);
					this.game.keyPending = false;
					return;
				}
				break;
			// Around-own-rank table: after an upload (returnState 22) select returns to the
			// picker; opened from the ranking choice, back returns to its row 1.
			case 34:
				if (this.returnState == 22 && (keyCode == GameConstants.softKey1 || keyCode == GameConstants.softKey3)) {
					this.enterScreen(22, this.selectedSlot);
					this.game.clearKeyState(0);
				}

				if (this.returnState != 22 && keyCode == GameConstants.softKey2) {
					this.enterScreen(4, 1);
					this.game.clearKeyState(0);
					return;
				}
				break;
			// Success after registering (41) or logging in (42): after a game result the upload
			// offer follows, otherwise the main menu.
			case 41:
			case 42:
				if (keyCode != GameConstants.softKey1 && keyCode != GameConstants.softKey3 && keyCode != 53 && keyCode != GameConstants.softKey2) {
					break;
				}

				if (this.returnState == 36) {
					this.enterScreen(37, 0);
					return;
				}

				this.enterScreen(0, 0);
				this.game.clearKeyState(0);
				break;
			// Player not ranked for this level (43): back to the ranking choice, row 1.
			case 43:
				if (keyCode != GameConstants.softKey1 && keyCode != GameConstants.softKey3 && keyCode != 53 && keyCode != GameConstants.softKey2) {
					break;
				}

				this.enterScreen(4, 1);
				this.game.clearKeyState(0);
				return;
			// No accounts to delete (44): back to the delete row of the options.
			case 44:
				if (keyCode != GameConstants.softKey1 && keyCode != GameConstants.softKey3 && keyCode != 53 && keyCode != GameConstants.softKey2) {
					break;
				}

				this.enterScreen(2, 3);
				this.game.clearKeyState(0);
				return;
			// Connecting screens: back aborts the request and returns to where it was started.
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
				if (keyCode == GameConstants.softKey2) {
					this.cancelOnline();
					this.returnFromRequest();
					this.game.clearKeyState(0);
					return;
				}
				break;
			// Online errors 56 and 57 return to the account form with its contents kept, because
			// this path does not call resetInput.
			case 56:
			case 57:
				if (keyCode != GameConstants.softKey1 && keyCode != GameConstants.softKey2 && keyCode != GameConstants.softKey3 && keyCode != 53) {
					break;
				}

				this.enterScreen(19, 0);
				return;
			default:
				break;
		}
	}

	public final void resetInput() {
		this.userName = "";
		this.password = "";
		for (int i = 0; i < 10; ++i) {
			this.nameChars[i] = '\uffff';
			this.passwordChars[i] = '\uffff';
		}
	}

	/**
	 * Multi-tap entry into input at caretIndex. Repeating the same digit cycles that key's
	 * characters in place; a different digit moves to the next position first if the current one
	 * is filled. softKey1 toggles case, and the delete key or code 2 clears a character.
	 */
	public final void typeChar(int keyCode, char[] input) {
		// Key codes 48-57 are digits 0-9, and no character is written once caretIndex reaches
		// maxNameLength.
		if (keyCode >= 48 && keyCode <= 57 && this.caretIndex < GameConstants.maxNameLength) {
			int digit = keyCode - 48;
			// a different key moves on to the next position
			if (this.lastKey != keyCode && input[this.caretIndex] != '\uffff') {
				// The new key starts from its first character at the next position; reaching
				// position 8 ends this key press without writing.
				this.keyPressCount = 0;
				++this.caretIndex;
				if (this.caretIndex == 8) {
					return;
				}
			}

			// Sum of the counts of lower digits gives the key's first character in keyChars, e.g.
			// digit 3 starts at 1 + 10 + 4 = 15.
			int firstChar = 0;
			for (int k = 0; k < digit; ++k) {
				firstChar += this.keyCharCounts[k];
			}

			// keyPressCount picks the character within the key, e.g. digit 2 pressed three times
			// writes 'a', then 'b', then 'c' at the same position.
			int charIndex = firstChar + this.keyPressCount;
			if (this.upperCase) {
				input[this.caretIndex] = Character.toUpperCase(this.keyChars[charIndex]);
			} else {
				input[this.caretIndex] = this.keyChars[charIndex];
			}

			// Wraps after the key's last character, so digit 2 cycles a, b, c, 2, a and digit 0
			// always gives '0'.
			++this.keyPressCount;
			if (this.keyPressCount >= this.keyCharCounts[digit]) {
				this.keyPressCount = 0;
			}

			this.cursorBlink = 0;
			this.lastKey = keyCode;
			return;
		}

		// Only flips the case used for later characters; characters already typed keep theirs.
		if (keyCode == GameConstants.softKey1) {
			this.upperCase = !this.upperCase;
			return;
		}

		// Example: with "ab" and the caret on 'b', delete clears 'b'; the next delete finds that
		// position empty, steps back to 0 and clears 'a'.
		if (keyCode == GameConstants.deleteKey || keyCode == 2) {
			if (this.caretIndex > 0 && input[this.caretIndex] == '\uffff') {
				--this.caretIndex;
			}

			input[this.caretIndex] = '\uffff';
		}
	}

	/**
	 * Draws winImage at the left and then its mirror image to the right, one column at a time, so
	 * the banner is twice the image's width and symmetric.
	 */
	public final void drawWinBanner(Graphics g) {
		g.drawImage(this.winImage, 0, 5, 0);
		int nWidth = this.winImage.getWidth();
		int nHeight = this.winImage.getHeight();
		int i2 = nWidth;

		// right half is the left half mirrored column by column
		while (--i2 >= 0) {
			// Screen column width + i2 - 1 shows image column width - i2: e.g. for width 40, i2 =
			// 1 puts image column 39 at screen column 40, and i2 = 39 puts image column 1 at
			// column 78.
			g.setClip(nWidth + i2 - 1, 5, 1, nHeight);
			g.drawImage(this.winImage, (i2 << 1) - 1, 5, 0);
		}

		g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
	}

	/**
	 * Draws the current state; most screens repaint the background in full, while the lose screen
	 * draws its popup only when needsRedraw is set. The connecting states also check for a timeout
	 * here, so a stalled request becomes the error screen on the next frame.
	 */
	public final void paintScreen(Graphics a3) {
		switch (this.screenState) {
			case 0:
			case 1: {
				// The pause menu draws the popup frame over the board and then the HUD.
				if (this.screenState == 1) {
					this.drawBackgroundTiles(a3);
					GameThread.bigFont.drawStringAligned(this.game.bufferGraphics, GameThread.strings.getString(67), GameConstants.halfWidth, GameConstants.popupY + 7, 17);
					this.game.drawHud(a3);
				} else {
					a3.drawImage(this.game.background, 0, 0, 0);
					a3.drawImage(this.menuLogo, 0, 0, 0);
				}

				int shift = 0;
				int menuY;
				// With a resume row the main menu has one extra row, so it moves up half a row
				// spacing to stay centred.
				if (this.screenState == 0) {
					if (this.players[this.currentPlayer].hasSavedGame) {
						shift = -GameConstants.menuSpacing >> 1;
					}
					menuY = GameConstants.mainMenuY;
				} else {
					menuY = GameConstants.pauseMenuY;
				}

				// The selected row uses titleFont and the rest bigFont; row 1 of the pause menu is
				// the sound row, which shows string 45 or 46 after its label.
				for (int i1 = 0; i1 < this.menuItems.length; ++i1) {
					if (this.screenState == 1 && i1 == 1) {
						if (this.cursorY == i1) {
							GameThread.titleFont.drawStringAligned(a3, new StringBuffer(String.valueOf(this.menuItems[i1])).append(GameThread.soundFlags[0] ? GameThread.strings.getString(45) : GameThread.strings.getString(46)).toString(), GameConstants.halfWidth, menuY + i1 * GameConstants.menuSpacing, 17);
						} else {
							GameThread.bigFont.drawStringAligned(a3, new StringBuffer(String.valueOf(this.menuItems[i1])).append(GameThread.soundFlags[0] ? GameThread.strings.getString(45) : GameThread.strings.getString(46)).toString(), GameConstants.halfWidth, menuY + i1 * GameConstants.menuSpacing, 17);
						}
					} else if (this.cursorY == i1) {
						GameThread.titleFont.drawStringAligned(a3, this.menuItems[i1], GameConstants.halfWidth, menuY + i1 * GameConstants.menuSpacing + shift, 17);
					} else {
						GameThread.bigFont.drawStringAligned(a3, this.menuItems[i1], GameConstants.halfWidth, menuY + i1 * GameConstants.menuSpacing + shift, 17);
					}
				}

				// Half the label width, measured with the same sound suffix as drawn, places the
				// two selector images on either side of the selected row.
				int halfItem;
				if (this.screenState == 2 && this.cursorY == 0 || this.screenState == 1 && this.cursorY == 1) {
					halfItem = GameThread.bigFont.stringWidth(new StringBuffer(String.valueOf(this.menuItems[this.cursorY])).append(GameThread.soundFlags[0] ? GameThread.strings.getString(45) : GameThread.strings.getString(46)).toString()) >> 1;
				} else {
					halfItem = GameThread.bigFont.stringWidth(this.menuItems[this.cursorY]) >> 1;
				}

				// Anchor 24 places the left selector's top-right corner before the text, and
				// anchor 20 places the right one's top-left corner after it.
				a3.drawImage(this.selector, GameConstants.halfWidth - halfItem - 2, menuY + this.cursorY * GameConstants.menuSpacing + shift, 24);
				a3.drawImage(this.selector, GameConstants.halfWidth + halfItem + 3, menuY + this.cursorY * GameConstants.menuSpacing + shift, 20);
				// Short screens draw no soft-key labels on the pause menu.
				if (GameConstants.screenHeight <= 116 && this.screenState != 0) {
					break;
				}

				// The background is redrawn inside this clip before the soft-key labels are drawn.
				a3.setClip(GameConstants.screenWidth - 40, GameConstants.bottomY - GameThread.smallFont.fontHeight, GameConstants.screenWidth, GameConstants.screenHeight);
				a3.drawImage(this.game.background, 0, 0, 0);
				GameThread.smallFont.drawStringAligned(a3, GameThread.strings.getString(57), 10, GameConstants.bottomY, 36);
				GameThread.smallFont.drawStringAligned(a3, GameThread.strings.getString(this.screenState == 0 ? 62 : 61), GameConstants.rightX, GameConstants.bottomY, 40);
				return;
			}
			// List screens: options, player selection, ranking choice and deletion list.
			case 2:
			case 3:
			case 4:
			case 18: {
				a3.drawImage(this.game.background, 0, 0, 0);
				a3.drawImage(this.menuLogo, 0, 0, 0);
				int width = GameConstants.listWidth;
				switch (this.screenState) {
					case 2:
						width = GameConstants.optionsListWidth;
						GameThread.bigFont.drawStringAligned(a3, GameThread.strings.getString(1), GameConstants.titleX, GameConstants.titleY, 20);
						break;
					case 3:
						GameThread.bigFont.drawStringAligned(a3, GameThread.strings.getString(119), GameConstants.titleX, GameConstants.titleY, 20);
						break;
					case 4:
						GameThread.bigFont.drawStringAligned(a3, GameThread.strings.getString(120), GameConstants.titleX, GameConstants.titleY, 20);
						break;
					case 18:
						GameThread.bigFont.drawStringAligned(a3, GameThread.strings.getString(12), GameConstants.titleX, GameConstants.titleY, 20);
						break;
					default:
						break;
				}

				int shift = 0;
				// On 116-pixel screens the options list moves up 4 pixels, so it fits.
				if (GameConstants.screenHeight == 116 && this.screenState == 2) {
					shift = -4;
				}

				for (int i1 = 0; i1 < this.menuItems.length; ++i1) {
					// The highlight bar is a filled box with top and bottom lines and two 5-pixel
					// end caps cut from enterField.
					if (i1 == this.cursorY) {
						int x = GameConstants.halfWidth - (width >> 1);
						int y = GameConstants.listTop - 2 + i1 * GameConstants.menuSpacing + shift;
						a3.setColor(10223616);
						a3.fillRect(x, y, width, GameConstants.listRowHeight);
						a3.setColor(15859712);
						a3.drawLine(x, y, x + width - 2, y);
						a3.drawLine(x, y + GameConstants.listRowHeight, x + width - 2, y + GameConstants.listRowHeight);
						// The left cap is the image's first 5 columns.
						a3.setClip(x, y, 5, GameConstants.listRowHeight);
						a3.drawImage(this.enterField, x, y, 0);
						// Drawing the image 10 pixels before the right edge and clipping the last
						// 5 shows its columns 5-9 as the right cap.
						a3.setClip(x + width - 5, y, 5, GameConstants.listRowHeight);
						a3.drawImage(this.enterField, x + width - 10, y, 0);
						a3.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
					}

					if (this.screenState == 2 && i1 == 0) {
						GameThread.bigFont.drawStringAligned(a3, new StringBuffer(String.valueOf(this.menuItems[i1])).append(GameThread.soundFlags[0] ? GameThread.strings.getString(45) : GameThread.strings.getString(46)).toString(), GameConstants.halfWidth, shift + GameConstants.listTop + i1 * GameConstants.menuSpacing, 17);
					} else {
						GameThread.bigFont.drawStringAligned(a3, this.menuItems[i1], GameConstants.halfWidth, shift + GameConstants.listTop + i1 * GameConstants.menuSpacing, 17);
					}
				}

				// The deletion list labels its left soft key with string 87 instead of the usual
				// select label.
				if (this.screenState != 18) {
					GameThread.smallFont.drawStringAligned(a3, GameThread.strings.getString(57), 10, GameConstants.bottomY, 36);
					if (this.screenState == 3) {
						GameThread.smallFont.drawStringAligned(a3, GameThread.strings.getString(62), GameConstants.rightX, GameConstants.bottomY, 40);
						return;
					}
					GameThread.smallFont.drawStringAligned(a3, GameThread.strings.getString(61), GameConstants.rightX, GameConstants.bottomY, 40);
					return;
				}

				GameThread.smallFont.drawStringAligned(a3, GameThread.strings.getString(87), 10, GameConstants.bottomY, 36);
				GameThread.smallFont.drawStringAligned(a3, GameThread.strings.getString(61), GameConstants.rightX, GameConstants.bottomY, 40);
				return;
			}
			// Mode choice with its two descriptions below, the second description offset by one
			// mode row spacing.
			case 5: {
				a3.drawImage(this.game.background, 0, 0, 0);
				a3.drawImage(this.menuLogo, 0, 0, 0);

				for (int i1 = 0; i1 < this.menuItems.length; ++i1) {
					if (this.cursorY == i1) {
						GameThread.titleFont.drawStringAligned(a3, this.menuItems[i1], 30, GameConstants.modeMenuY + i1 * GameConstants.modeMenuSpacing, 20);
					} else {
						GameThread.bigFont.drawStringAligned(a3, this.menuItems[i1], 30, GameConstants.modeMenuY + i1 * GameConstants.modeMenuSpacing, 20);
					}
				}

				int itemWidth = GameThread.bigFont.stringWidth(this.menuItems[this.cursorY]);
				a3.drawImage(this.selector, 28, GameConstants.modeMenuY + this.cursorY * GameConstants.modeMenuSpacing, 24);
				a3.drawImage(this.selector, 30 + itemWidth + 3, GameConstants.modeMenuY + this.cursorY * GameConstants.modeMenuSpacing, 20);

				for (int i1 = 0; i1 < this.messageLines.length; ++i1) {
					GameThread.smallFont.drawStringAligned(a3, this.messageLines[i1], 30, GameConstants.modeTextY + i1 * GameConstants.textLineHeight, 20);
				}

				for (int i1 = 0; i1 < this.extraLines.length; ++i1) {
					GameThread.smallFont.drawStringAligned(a3, this.extraLines[i1], 30, GameConstants.modeTextY + GameConstants.modeMenuSpacing + i1 * GameConstants.textLineHeight, 20);
				}

				GameThread.smallFont.drawStringAligned(a3, GameThread.strings.getString(57), 10, GameConstants.bottomY, 36);
				GameThread.smallFont.drawStringAligned(a3, GameThread.strings.getString(61), GameConstants.rightX, GameConstants.bottomY, 40);
				return;
			}
			// Tutorial: page 6 has a different left label, and the before-play tutorial (8) a
			// different right one.
			case 6:
			case 8:
				this.drawBoard(a3);
				GameThread.smallFont.drawStringAligned(a3, GameThread.strings.getString(this.tutorialPage == 6 ? 59 : 58), 10, GameConstants.tutorialSoftKeyY, 36);
				GameThread.smallFont.drawStringAligned(a3, GameThread.strings.getString(this.screenState == 6 ? 61 : 60), GameConstants.rightX, GameConstants.tutorialSoftKeyY, 40);
				return;
			case 7:
				a3.drawImage(this.game.background, 0, 0, 0);
				GameThread.smallFont.drawStringAligned(a3, GameThread.strings.getString(61), GameConstants.rightX, GameConstants.bottomY, 40);
				this.drawScrollMenu(a3);
				return;
			// Account form; the accept label shows only while a button has focus.
			case 19: {
				a3.drawImage(this.game.background, 0, 0, 0);
				a3.drawImage(this.menuLogo, 0, 0, 0);
				if (this.inputFocus > 1) {
					GameThread.smallFont.drawStringAligned(a3, GameThread.strings.getString(57), 10, GameConstants.bottomY, 36);
				}

				GameThread.smallFont.drawStringAligned(a3, GameThread.strings.getString(61), GameConstants.rightX, GameConstants.bottomY, 40);
				GameThread.bigFont.drawString(a3, GameThread.strings.getString(15), GameConstants.titleX, GameConstants.titleY);
				GameThread.smallFont.drawStringAligned(a3, GameThread.strings.getString(109), GameConstants.fieldX - 5, GameConstants.nameFieldY + (GameConstants.fieldHeight - GameThread.smallFont.fontHeight >> 1), 24);
				GameThread.smallFont.drawStringAligned(a3, GameThread.strings.getString(110), GameConstants.fieldX - 5, GameConstants.passwordFieldY + (GameConstants.fieldHeight - GameThread.smallFont.fontHeight >> 1), 24);
				int fieldX = GameConstants.fieldX;
				int nameY = GameConstants.nameFieldY + 2;
				this.drawButtonFrame(a3, fieldX, GameConstants.nameFieldY);
				this.drawButtonFrame(a3, fieldX, GameConstants.passwordFieldY);
				int x = GameConstants.fieldX + 5;
				int textHeight = GameConstants.fieldHeight - 3;
				// The focused field is drawn one character at a time, from the buffer up to the
				// caret.
				if (this.inputFocus == 0) {
					for (int i3 = 0; i3 <= this.caretIndex; ++i3) {
						// An empty position shows a 1-pixel caret while bit 1 of cursorBlink is 0.
						if (this.nameChars[i3] == '\uffff') {
							if ((this.cursorBlink >> 1 & 1) == 0) {
								a3.setColor(16777215);
								a3.fillRect(x, nameY, 1, textHeight);
							}
						} else {
							// The character at the caret is drawn on a box of its width.
							if (i3 == this.caretIndex) {
								a3.setColor(16777215);
								a3.fillRect(x, nameY, GameThread.bigFont.charWidth(this.nameChars[i3]), textHeight);
							}

							GameThread.bigFont.drawChar(a3, this.nameChars[i3], x, nameY);
							// Characters step by their width minus 1, overlapping by one pixel.
							x += GameThread.bigFont.charWidth(this.nameChars[i3]) - 1;
						}
					}

					GameThread.bigFont.drawStringAligned(a3, this.password, GameConstants.fieldX + 5, GameConstants.passwordFieldY + GameConstants.fieldHeight, 32);
				} else if (this.inputFocus == 1) {
					int passwordY = GameConstants.passwordFieldY + 2;
					for (int i4 = 0; i4 <= this.caretIndex; ++i4) {
						if (this.passwordChars[i4] == '\uffff') {
							if ((this.cursorBlink >> 1 & 1) == 0) {
								a3.setColor(16777215);
								a3.fillRect(x, passwordY, 1, textHeight);
							}
						} else {
							if (i4 == this.caretIndex) {
								a3.setColor(16777215);
								a3.fillRect(x, passwordY, GameThread.bigFont.charWidth(this.passwordChars[i4]), textHeight);
							}

							GameThread.bigFont.drawChar(a3, this.passwordChars[i4], x, passwordY);
							x += GameThread.bigFont.charWidth(this.passwordChars[i4]) - 1;
						}
					}

					GameThread.bigFont.drawStringAligned(a3, this.userName, GameConstants.fieldX + 5, GameConstants.nameFieldY + GameConstants.fieldHeight, 32);
				} else {
					GameThread.bigFont.drawStringAligned(a3, this.userName, GameConstants.fieldX + 5, GameConstants.nameFieldY + GameConstants.fieldHeight, 32);
					GameThread.bigFont.drawStringAligned(a3, this.password, GameConstants.fieldX + 5, GameConstants.passwordFieldY + GameConstants.fieldHeight, 32);
				}

				// With either field empty, the accept button is drawn as the disabled image and
				// its label is skipped.
				int firstButton = 0;
				if (this.userName.length() == 0 || this.password.length() == 0) {
					firstButton = 1;
					a3.drawImage(this.acceptDisabled, GameConstants.halfWidth, GameConstants.buttonsY, 17);
				}

				// Focus 2 and 3 are button rows 0 and 1, hence inputFocus - 2.
				for (int i5 = firstButton; i5 < this.menuItems.length; ++i5) {
					if (this.inputFocus - 2 == i5) {
						GameThread.titleFont.drawStringAligned(a3, this.menuItems[i5], GameConstants.halfWidth, GameConstants.buttonsY + i5 * GameConstants.buttonSpacing, 17);
					} else {
						GameThread.bigFont.drawStringAligned(a3, this.menuItems[i5], GameConstants.halfWidth, GameConstants.buttonsY + i5 * GameConstants.buttonSpacing, 17);
					}
				}

				if (this.inputFocus >= 2) {
					int halfItem = GameThread.bigFont.stringWidth(this.menuItems[this.inputFocus - 2]) >> 1;
					a3.drawImage(this.selector, GameConstants.halfWidth - halfItem - 2, GameConstants.buttonsY + (this.inputFocus - 2) * GameConstants.buttonSpacing, 24);
					a3.drawImage(this.selector, GameConstants.halfWidth + halfItem + 3, GameConstants.buttonsY + (this.inputFocus - 2) * GameConstants.buttonSpacing, 20);
					return;
				}
				break;
			}
			case 21:
				a3.drawImage(this.logoImage, 0, GameConstants.logoY, 0);
				return;
			case 22:
				this.drawSlotScreen(this.cursorY, a3);
				return;
			// Win screen: mode 1 shows string 85 and the raw timeLeft value; the other mode
			// formats timeLeft as a clock.
			case 23: {
				this.drawWinFrame(a3);
				if (this.game.mode == 1) {
					if (GameConstants.screenHeight > 160) {
						GameThread.smallFont.drawStringAligned(a3, new StringBuffer(String.valueOf(GameThread.strings.getString(85))).append(" ").append(this.game.timeLeft).toString(), GameConstants.halfWidth, 125, 17);
						return;
					}
					GameThread.smallFont.drawStringAligned(a3, new StringBuffer(String.valueOf(GameThread.strings.getString(85))).append(" ").append(this.game.timeLeft).toString(), GameConstants.halfWidth, GameConstants.screenHeight - 10, 33);
					return;
				}

				// Milliseconds become [h:]mm:ss, e.g. 3725000 gives hours 1, minutes 62 % 60 = 2
				// and seconds 3725 % 60 = 5, so "1:02:05".
				String str3 = "";
				int hours;
				if ((hours = this.game.timeLeft / 3600000) > 0) {
					str3 = new StringBuffer(String.valueOf(str3)).append(hours).append(":").toString();
				}

				int minutes;
				String withMinutes;
				if ((minutes = this.game.timeLeft / 60000 % 60) < 10) {
					withMinutes = new StringBuffer(String.valueOf(str3)).append("0").append(minutes).append(":").toString();
				} else {
					withMinutes = new StringBuffer(String.valueOf(str3)).append(minutes).append(":").toString();
				}

				int seconds;
				String str4;
				if ((seconds = this.game.timeLeft / 1000 % 60) < 10) {
					str4 = new StringBuffer(String.valueOf(withMinutes)).append("0").append(seconds).toString();
				} else {
					str4 = new StringBuffer(String.valueOf(withMinutes)).append(seconds).toString();
				}

				if (GameConstants.screenHeight > 160) {
					GameThread.smallFont.drawStringAligned(a3, new StringBuffer(String.valueOf(GameThread.strings.getString(86))).append(str4).toString(), GameConstants.halfWidth, 125, 17);
					return;
				}
				GameThread.smallFont.drawStringAligned(a3, new StringBuffer(String.valueOf(GameThread.strings.getString(86))).append(str4).toString(), GameConstants.halfWidth, GameConstants.screenHeight - 10, 33);
				return;
			}
			// Crown variant of the win screen, with tighter spacing on screens under 160 pixels.
			case 24:
				this.drawWinFrame(a3);
				if (GameConstants.screenHeight < 160) {
					a3.drawImage(this.crown, GameConstants.halfWidth, 18, 17);
					GameThread.bigFont.drawStringAligned(a3, GameThread.strings.getString(78), GameConstants.halfWidth, 36, 17);
					GameThread.bigFont.drawStringAligned(a3, GameThread.strings.getString(80), GameConstants.halfWidth, 46, 17);
					GameThread.smallFont.drawStringAligned(a3, new StringBuffer(String.valueOf(GameThread.strings.getString(85))).append(" ").append(this.game.timeLeft).toString(), GameConstants.halfWidth, GameConstants.screenHeight - 10, 33);
					return;
				}
				a3.drawImage(this.crown, GameConstants.halfWidth, 30, 17);
				GameThread.bigFont.drawStringAligned(a3, GameThread.strings.getString(78), GameConstants.halfWidth, 48, 17);
				GameThread.bigFont.drawStringAligned(a3, GameThread.strings.getString(80), GameConstants.halfWidth, 60, 17);
				GameThread.smallFont.drawStringAligned(a3, new StringBuffer(String.valueOf(GameThread.strings.getString(85))).append(" ").append(this.game.timeLeft).toString(), GameConstants.halfWidth, 125, 17);
				return;
			// Lose screen.
			case 25:
				if (GameThread.needsRedraw) {
					this.drawLoseBanner(a3, this.game.timeLeft);
					// The lose popup is drawn in full once, and needsRedraw is cleared only when a
					// back buffer holds the result. Later frames only redraw the HUD over it.
					if (this.game.buffer != null) {
						GameThread.needsRedraw = false;
					}

					// This test always passes here, so the soft-key labels are skipped exactly on
					// screens 116 pixels high or less.
					if (GameConstants.screenHeight <= 116 && this.screenState != 0) {
						break;
					}

					// The labels are drawn on game.bufferGraphics, not on the Graphics passed in.
					a3.setClip(10, GameConstants.bottomY - GameThread.smallFont.fontHeight, 40, GameConstants.screenHeight);
					a3.drawImage(this.game.background, 0, 0, 0);
					GameThread.smallFont.drawStringAligned(this.game.bufferGraphics, GameThread.strings.getString(64), 10, GameConstants.bottomY, 36);
					GameThread.smallFont.drawStringAligned(this.game.bufferGraphics, GameThread.strings.getString(71), GameConstants.rightX, GameConstants.bottomY, 40);
					return;
				}
				this.game.drawHud(a3);
				return;
			// Unlock screen: strings 81 and 82 and the new level's name, with a fixed English text
			// on screens 176 pixels high or less.
			case 26:
				a3.drawImage(this.game.background, 0, 0, 0);
				this.drawWinBanner(a3);
				if (GameConstants.screenHeight > 176) {
					GameThread.bigFont.drawStringAligned(a3, GameThread.strings.getString(81), GameConstants.halfWidth, 45, 17);
					GameThread.bigFont.drawStringAligned(a3, GameThread.strings.getString(82), GameConstants.halfWidth, 58, 17);
					GameThread.bigFont.drawStringAligned(a3, this.menuItems[this.selectedSlot + 8], GameConstants.halfWidth, 150, 17);
				} else {
					GameThread.bigFont.drawStringAligned(a3, "New Piramid", GameConstants.halfWidth, 20, 17);
					GameThread.bigFont.drawStringAligned(a3, "unlocked", GameConstants.halfWidth, 33, 17);
					GameThread.bigFont.drawStringAligned(a3, this.menuItems[this.selectedSlot + 8], GameConstants.halfWidth, GameConstants.screenHeight - 8, 33);
				}

				a3.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);

				// Mini preview of the level loadLevel put in GameThread.tiles; each higher layer
				// moves 2 pixels up and left so the stacks show depth.
				for (int layer = 1; layer < 5; ++layer) {
					for (int row = 0; row < 5; ++row) {
						for (int col = 0; col < 8; ++col) {
							if (GameThread.tiles[col][row][layer] >= 0) {
								int x = GameConstants.miniBoardX + (GameConstants.miniTileWidth - 2) * col - 2 * (layer - 1);
								int y = GameConstants.miniBoardY + (GameConstants.miniTileHeight - 2) * row - 2 * (layer - 1);
								a3.drawImage(this.emptyMini, x, y, 20);
							}
						}
					}
				}
				return;
			// Stats of slot 1, one line per row.
			case 31:
				a3.drawImage(this.game.background, 0, 0, 0);
				a3.drawImage(this.menuLogo, 0, 0, 0);
				GameThread.bigFont.drawString(a3, GameThread.strings.getString(14), 12, GameConstants.titleY);

				for (int i1 = 0; i1 < this.menuItems.length; ++i1) {
					// narrow screens split the last line after the colon
					if (GameConstants.screenWidth < 176 && i1 == this.menuItems.length - 1) {
						// The last line is split after its first colon, and the value skips the
						// one character after the colon; the label stays on this line and the
						// value goes to the next.
						int split = this.menuItems[i1].indexOf(":") + 1;
						String value = this.menuItems[i1].substring(split + 1);
						String label = this.menuItems[i1].substring(0, split);
						GameThread.smallFont.drawString(a3, label, 12, GameConstants.listTop + GameConstants.textLineHeight * i1);
						GameThread.smallFont.drawString(a3, value, 12, GameConstants.listTop + GameConstants.textLineHeight * (i1 + 1));
					} else {
						GameThread.smallFont.drawString(a3, this.menuItems[i1], 12, GameConstants.listTop + GameConstants.textLineHeight * i1);
					}
				}

				GameThread.smallFont.drawStringAligned(a3, GameThread.strings.getString(61), GameConstants.rightX, GameConstants.bottomY, 40);
				return;
			// Ranking level list: only visibleRows rows from topIndex are drawn, with the same
			// highlight bar as the list screens.
			case 32: {
				a3.drawImage(this.game.background, 0, 0, 0);
				a3.drawImage(this.menuLogo, 0, 0, 0);
				GameThread.bigFont.drawStringAligned(a3, GameThread.strings.getString(113), GameConstants.titleX, GameConstants.titleY, 20);

				for (int i6 = this.topIndex; i6 < this.topIndex + GameConstants.visibleRows; ++i6) {
					if (i6 == this.cursorY) {
						int x = GameConstants.halfWidth - (GameConstants.listWidth >> 1);
						int y = GameConstants.listTop - 2 + (i6 - this.topIndex) * GameConstants.menuSpacing;
						a3.setColor(10223616);
						a3.fillRect(x, y, GameConstants.listWidth, GameConstants.listRowHeight);
						a3.setColor(15859712);
						a3.drawLine(x, y, x + GameConstants.listWidth - 2, y);
						a3.drawLine(x, y + GameConstants.listRowHeight, x + GameConstants.listWidth - 2, y + GameConstants.listRowHeight);
						a3.setClip(x, y, 5, GameConstants.listRowHeight);
						a3.drawImage(this.enterField, x, y, 0);
						a3.setClip(x + GameConstants.listWidth - 5, y, 5, GameConstants.listRowHeight);
						a3.drawImage(this.enterField, x + GameConstants.listWidth - 10, y, 0);
						a3.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
					}

					GameThread.bigFont.drawStringAligned(a3, this.menuItems[i6], GameConstants.halfWidth, GameConstants.listTop + (i6 - this.topIndex) * GameConstants.menuSpacing, 17);
				}

				a3.setColor(3342336);
				a3.drawLine(GameConstants.scrollbarX - 1, GameConstants.scrollbarTop, GameConstants.scrollbarX + 1, GameConstants.scrollbarTop);
				a3.drawLine(GameConstants.scrollbarX, GameConstants.scrollbarTop, GameConstants.scrollbarX, GameConstants.scrollbarBottom);
				a3.drawLine(GameConstants.scrollbarX - 1, GameConstants.scrollbarBottom, GameConstants.scrollbarX + 1, GameConstants.scrollbarBottom);
				// The thumb moves over the track minus its own height in proportion to cursorY /
				// 15, so level 0 puts it at the top and level 15 at the bottom.
				int thumbY = GameConstants.scrollbarTop + (GameConstants.scrollbarBottom - GameConstants.scrollbarTop - this.scrollbar.getHeight()) * this.cursorY / 15;
				a3.drawImage(this.scrollbar, GameConstants.scrollbarX - (this.scrollbar.getWidth() >> 1), thumbY, 0);
				GameThread.smallFont.drawStringAligned(a3, GameThread.strings.getString(57), 10, GameConstants.bottomY, 36);
				GameThread.smallFont.drawStringAligned(a3, GameThread.strings.getString(61), GameConstants.rightX, GameConstants.bottomY, 40);
				return;
			}
			// Both score tables share one drawing method; the state decides the soft key and
			// whether the own row is highlighted.
			case 33:
			case 34:
				this.drawHighScores(a3);
				return;
			// Dialogs with an icon: the delete icon only on screens over 160 pixels, the error
			// icon for the online errors.
			case 35:
			case 55:
			case 56:
			case 57: {
				a3.drawImage(this.game.background, 0, 0, 0);
				a3.drawImage(this.menuLogo, 0, 0, 0);
				if (this.screenState == 35) {
					if (GameConstants.screenHeight > 160) {
						a3.drawImage(this.playerDeleteImage, GameConstants.iconX, GameConstants.iconY, GameConstants.iconAnchor);
					}
				} else {
					a3.drawImage(this.errorImage, GameConstants.iconX, GameConstants.iconY, GameConstants.iconAnchor);
				}

				for (int i1 = 0; i1 < this.messageLines.length; ++i1) {
					GameThread.smallFont.drawStringAligned(a3, this.messageLines[i1], GameConstants.halfWidth, GameConstants.dialogTextY + i1 * GameConstants.dialogLineHeight, 17);
				}

				for (int i1 = 0; i1 < this.menuItems.length; ++i1) {
					if (this.cursorY == i1) {
						GameThread.titleFont.drawStringAligned(a3, this.menuItems[i1], GameConstants.halfWidth, GameConstants.buttonsY + i1 * GameConstants.buttonSpacing, 17);
					} else {
						GameThread.bigFont.drawStringAligned(a3, this.menuItems[i1], GameConstants.halfWidth, GameConstants.buttonsY + i1 * GameConstants.buttonSpacing, 17);
					}
				}

				int halfItem = GameThread.bigFont.stringWidth(this.menuItems[this.cursorY]) >> 1;
				a3.drawImage(this.selector, GameConstants.halfWidth - halfItem - 2, GameConstants.buttonsY + this.cursorY * GameConstants.buttonSpacing, 24);
				a3.drawImage(this.selector, GameConstants.halfWidth + halfItem + 3, GameConstants.buttonsY + this.cursorY * GameConstants.buttonSpacing, 20);
				GameThread.smallFont.drawStringAligned(a3, GameThread.strings.getString(57), 10, GameConstants.bottomY, 36);
				GameThread.smallFont.drawStringAligned(a3, GameThread.strings.getString(61), GameConstants.rightX, GameConstants.bottomY, 40);
				break;
			}
			// Message dialogs without an icon; they place the text at messageTextY rather than
			// dialogTextY.
			case 36:
			case 37:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46: {
				a3.drawImage(this.game.background, 0, 0, 0);
				a3.drawImage(this.menuLogo, 0, 0, 0);

				for (int i1 = 0; i1 < this.messageLines.length; ++i1) {
					GameThread.smallFont.drawStringAligned(a3, this.messageLines[i1], GameConstants.halfWidth, GameConstants.messageTextY + i1 * GameConstants.textLineHeight, 17);
				}

				for (int i1 = 0; i1 < this.menuItems.length; ++i1) {
					if (this.cursorY == i1) {
						GameThread.titleFont.drawStringAligned(a3, this.menuItems[i1], GameConstants.halfWidth, GameConstants.buttonsY + i1 * GameConstants.buttonSpacing, 17);
					} else {
						GameThread.bigFont.drawStringAligned(a3, this.menuItems[i1], GameConstants.halfWidth, GameConstants.buttonsY + i1 * GameConstants.buttonSpacing, 17);
					}
				}

				int halfItem = GameThread.bigFont.stringWidth(this.menuItems[this.cursorY]) >> 1;
				a3.drawImage(this.selector, GameConstants.halfWidth - halfItem - 2, GameConstants.buttonsY + this.cursorY * GameConstants.buttonSpacing, 24);
				a3.drawImage(this.selector, GameConstants.halfWidth + halfItem + 3, GameConstants.buttonsY + this.cursorY * GameConstants.buttonSpacing, 20);
				GameThread.smallFont.drawStringAligned(a3, GameThread.strings.getString(57), 10, GameConstants.bottomY, 36);
				GameThread.smallFont.drawStringAligned(a3, GameThread.strings.getString(61), GameConstants.rightX, GameConstants.bottomY, 40);
				return;
			}
			// Connecting screens.
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
				// A timed-out request is aborted and replaced by the error dialog, whose retry
				// resends pendingRequest.
				if (this.getOnlineSession().isTimedOut()) {
					this.cancelOnline();
					this.enterScreen(55, 0);
					return;
				}
				this.drawConnecting(a3);
				return;
			default:
				break;
		}
	}

	/**
	 * Draws the about text: menuItems[0] as a bigFont title and the rest as small lines. When the
	 * lines overflow the screen, a page starting at cursorY + 1 is shown with a scrollbar;
	 * otherwise all of them are centred.
	 */
	public final void drawScrollMenu(Graphics graphics) {
		int lineStep = GameThread.smallFont.fontHeight + 4;
		int totalHeight = lineStep * (this.menuItems.length - 1) + 40;
		int y;
		int index;
		int count;
		// The total counts all lines but the title, plus 40 pixels of top and bottom margin.
		if (totalHeight > GameConstants.screenHeight) {
			y = 30;
			index = this.cursorY + 1;
			// A page holds (screenHeight - 40) / lineStep lines, the same value handleKey uses to
			// page and clamp cursorY.
			count = (GameConstants.screenHeight - 40) / lineStep;
			graphics.setColor(3342336);
			graphics.drawLine(GameConstants.scrollbarX - 1, 15, GameConstants.scrollbarX + 1, 15);
			graphics.drawLine(GameConstants.scrollbarX, 15, GameConstants.scrollbarX, GameConstants.scrollbarBottom);
			graphics.drawLine(GameConstants.scrollbarX - 1, GameConstants.scrollbarBottom, GameConstants.scrollbarX + 1, GameConstants.scrollbarBottom);
			// The divisor is the highest scroll position, at least 1 once the text is over a page.
			int thumbY = 15 + (GameConstants.scrollbarBottom - 15 - this.scrollbar.getHeight()) * this.cursorY / (this.menuItems.length - 1 - (GameConstants.screenHeight - 40) / (GameThread.smallFont.fontHeight + 4));
			graphics.drawImage(this.scrollbar, GameConstants.scrollbarX - (this.scrollbar.getWidth() >> 1), thumbY, 0);
		} else {
			index = 1;
			// Example: a 160-pixel screen, lineStep 14 and 5 items give totalHeight 14 * 4 + 40 =
			// 96, so y = (160 - 40 - 96) / 2 + 20 = 32.
			y = (GameConstants.screenHeight - 40 - totalHeight >> 1) + 20;
			count = this.menuItems.length - 1;
		}

		// The title stays fixed at the top while the lines below it scroll.
		GameThread.bigFont.drawString(graphics, this.menuItems[0], 10, 10);

		for (int i1 = 0; i1 < count; ++i1) {
			GameThread.smallFont.drawString(graphics, this.menuItems[index], 10, y);
			y += lineStep;
			++index;
		}
	}

	/**
	 * Advances the tutorial page's animation by one tick; j2 is the elapsed time, which pages 4
	 * and 5 subtract from their millisecond timer. Pages 1 and 5 replay their script by
	 * re-entering the same page through enterScreen, which rebuilds the sample board.
	 */
	public final void update(long j2) {
		switch (this.tutorialPage) {
			// Page 0 picks a hint again every 11 ticks.
			case 0:
				++this.animTick;
				if (this.animTick > 10) {
					this.animTick = 0;
					this.game.hasHint();
					return;
				}
				break;
			// Page 1 plays its 19-step script, one step every 6 ticks.
			case 1:
				++this.animTick;
				if (this.animTick > 5) {
					this.animTick = 0;
					if (this.tutorialStep < 18) {
						++this.tutorialStep;
						// Action 1 selects the step's cell.
						if (this.tutorialActions[this.tutorialStep] == 1) {
							this.game.sound.play(0);
							this.game.selectCount = 1;
							this.game.selection[0] = this.tutorialCells[this.tutorialStep][0];
							this.game.selection[1] = this.tutorialCells[this.tutorialStep][1];
							return;
						}

						// Action 2 removes the selected tile and the step's tile: each top face,
						// found through that cell's height in layer 0, becomes -100 and the height
						// drops by one.
						if (this.tutorialActions[this.tutorialStep] == 2) {
							this.game.sound.play(1);
							this.game.selectCount = 0;
							// Example: step 4 pairs the selection (3,1) with (4,1); both have
							// height 2, so layer 2 of each becomes -100 and both heights become 1.
							GameThread.tiles[this.game.selection[0]][this.game.selection[1]][GameThread.tiles[this.game.selection[0]][this.game.selection[1]][0]] = -100;
							GameThread.tiles[this.tutorialCells[this.tutorialStep][0]][this.tutorialCells[this.tutorialStep][1]][GameThread.tiles[this.tutorialCells[this.tutorialStep][0]][this.tutorialCells[this.tutorialStep][1]][0]] = -100;
							GameThread.tiles[this.game.selection[0]][this.game.selection[1]][0]--;
							GameThread.tiles[this.tutorialCells[this.tutorialStep][0]][this.tutorialCells[this.tutorialStep][1]][0]--;
							return;
						}

						// Action 3 only plays a sound; drawBoard outlines the step's cell in red
						// on such steps.
						if (this.tutorialActions[this.tutorialStep] == 3) {
							this.game.sound.play(2);
							return;
						}
						break;
					}

					// After step 18 the page is entered again, restoring the removed tiles and
					// restarting the script.
					this.enterScreen(this.screenState, 1);
					return;
				}
				break;
			// Pages 2 and 3 only run a 0-16 counter; drawBoard uses its bit 2 to blink page 3's
			// bar.
			case 2:
			case 3:
				++this.animTick;
				if (this.animTick > 16) {
					this.animTick = 0;
					return;
				}
				break;
			// Page 4: the timer runs down to zero without going negative, then step 1 makes
			// drawBoard show the lose banner for 51 ticks before the timer restarts at 3000 ms.
			case 4:
				if (this.tutorialTime > 0) {
					if ((long) this.tutorialTime - j2 > 0L) {
						this.tutorialTime = (int) ((long) this.tutorialTime - j2);
					} else {
						this.tutorialTime = 0;
					}

					this.tutorialStep = 0;
					return;
				}

				this.tutorialStep = 1;
				++this.animTick;
				if (this.animTick > 50) {
					this.tutorialTime = 3000;
					this.animTick = 0;
					return;
				}
				break;
			// Page 5: the timer runs while step is below 4, and one step passes every 7 ticks.
			case 5:
				if (this.tutorialStep < 4 && (long) this.tutorialTime - j2 > 0L) {
					this.tutorialTime = (int) ((long) this.tutorialTime - j2);
				}

				++this.animTick;
				if (this.animTick > 6) {
					this.animTick = 0;
					// Steps 1-4 replay the same selection and removal as page 1, on the same
					// cells.
					++this.tutorialStep;
					if (this.tutorialStep < 5) {
						if (this.tutorialActions[this.tutorialStep] == 1) {
							this.game.sound.play(0);
							this.game.selectCount = 1;
							this.game.selection[0] = this.tutorialCells[this.tutorialStep][0];
							this.game.selection[1] = this.tutorialCells[this.tutorialStep][1];
							return;
						}

						if (this.tutorialActions[this.tutorialStep] == 2) {
							this.game.sound.play(1);
							this.game.selectCount = 0;
							// The removal step adds 4000 ms to the timer; drawBoard marks that
							// bonus on the bar during steps 4 and 5.
							this.tutorialTime += 4000;
							GameThread.tiles[this.game.selection[0]][this.game.selection[1]][GameThread.tiles[this.game.selection[0]][this.game.selection[1]][0]] = -100;
							GameThread.tiles[this.tutorialCells[this.tutorialStep][0]][this.tutorialCells[this.tutorialStep][1]][GameThread.tiles[this.tutorialCells[this.tutorialStep][0]][this.tutorialCells[this.tutorialStep][1]][0]] = -100;
							GameThread.tiles[this.game.selection[0]][this.game.selection[1]][0]--;
							GameThread.tiles[this.tutorialCells[this.tutorialStep][0]][this.tutorialCells[this.tutorialStep][1]][0]--;
							return;
						}
						break;
					}

					// Steps 5-7 just wait, then the page is entered again.
					if (this.tutorialStep > 7) {
						this.enterScreen(this.screenState, 5);
						return;
					}
				}
				break;
			// Page 6: a step every 17 ticks; step 1 shows a hint, step 2 takes 10000 ms off the
			// timer, and step 5 restarts the cycle at 20000 ms.
			case 6:
				++this.animTick;
				if (this.animTick > 16) {
					this.animTick = 0;
					++this.tutorialStep;
					if (this.tutorialStep == 1) {
						this.game.hasHint();
					}

					if (this.tutorialStep == 2) {
						this.tutorialTime -= 10000;
					}

					if (this.tutorialStep >= 5) {
						this.tutorialStep = 0;
						this.tutorialTime = 20000;
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Draws a tutorial page: the page number, the sample board's first three rows in layers 1 and
	 * 2, the page's wrapped text, and a per-page overlay (cursor, clock, bar or lose banner)
	 * driven by update's state.
	 */
	public final void drawBoard(Graphics graphics) {
		graphics.drawImage(this.game.background, 0, 0, 0);
		if (GameConstants.screenHeight > 160) {
			GameThread.bigFont.drawStringAligned(graphics, new StringBuffer(String.valueOf(GameThread.strings.getString(68)))
					.append("  ").append(this.tutorialPage + 1).append("/7").toString(), 10, 5, 20);
		} else {
			GameThread.bigFont.drawStringAligned(graphics, new StringBuffer(String.valueOf(this.tutorialPage + 1))
					.append("/7").toString(), GameConstants.halfWidth, GameConstants.screenHeight - 2, 33);
		}

		for (int row = 0; row < 3; ++row) {
			for (int col = 0; col < 8; ++col) {
				// Layer 2 is drawn after layer 1 so upper tiles cover lower ones.
				for (int layer = 1; layer < 3; ++layer) {
					byte tile = GameThread.tiles[col][row][layer];
					int highlight = 0;
					if (tile >= 0 && tile < this.game.tileKindCount) {
						// Page 0, and page 6 during steps 1-3, draw the hint pair on the
						// highlighted empty tile.
						if ((this.tutorialPage == 0 || this.tutorialPage == 6 && this.tutorialStep > 0 && this.tutorialStep < 4)
								&& (this.game.hintX1 == col && this.game.hintY1 == row || this.game.hintX2 == col && this.game.hintY2 == row)) {
							highlight = 1;
						}

						// Pages 1 and 5 highlight the cell currently selected by the script.
						if ((this.tutorialPage == 1 || this.tutorialPage == 5) && this.game.selectCount > 0 && this.game.selection[0] == col && this.game.selection[1] == row) {
							highlight = 1;
						}

						// Each tile is clipped to its cell; every layer above 1 moves borderSize
						// up and left to show depth.
						graphics.setClip(GameConstants.boardX + (GameConstants.cellW - GameConstants.borderSize) * col - GameConstants.borderSize * (layer - 1),
								GameConstants.boardY + (GameConstants.cellH - GameConstants.borderSize) * row - GameConstants.borderSize * (layer - 1), GameConstants.cellW, GameConstants.cellH);
						// tile faces sit in a sheet seven tiles wide
						int x = GameConstants.boardX + (GameConstants.cellW - GameConstants.borderSize) * col - GameConstants.borderSize * (layer - 1) - GameConstants.cellW * (tile % 7);
						// Face tile lies in sheet column tile % 7 and row tile / 7, so the sheet
						// is drawn shifted by that many cells: face 9 sits in column 2, row 1.
						int y = GameConstants.boardY + (GameConstants.cellH - GameConstants.borderSize) * row - GameConstants.borderSize * (layer - 1) - GameConstants.cellH * (tile / 7);
						// The empty tile goes under the face, with index 1 for a highlighted cell.
						graphics.drawImage(GameThread.emptyTileImages[highlight], graphics.getClipX(), graphics.getClipY(), 0);
						graphics.drawImage(GameThread.tileSheet, x, y, 20);
					}
				}
			}
		}

		// On 160-pixel screens page 6 appends string 79 to its last line; taller screens and
		// 128-pixel ones put it on its own centred line below instead.
		for (int i3 = 0; i3 < this.menuItems.length; ++i3) {
			if (i3 == this.menuItems.length - 1 && this.tutorialPage == 6 && GameConstants.screenHeight == 160) {
				GameThread.smallFont.drawString(graphics, new StringBuffer(String.valueOf(this.menuItems[i3])).append(" ").append(GameThread.strings.getString(79)).toString(), 10, GameConstants.tutorialTextY + i3 * GameConstants.tutorialLineHeight);
			} else {
				GameThread.smallFont.drawString(graphics, this.menuItems[i3], GameConstants.screenHeight > 116 ? 10 : 4, GameConstants.tutorialTextY + i3 * GameConstants.tutorialLineHeight);
			}
		}

		if ((GameConstants.screenHeight > 160 || GameConstants.screenHeight == 128) && this.tutorialPage == 6) {
			GameThread.smallFont.drawStringAligned(graphics, GameThread.strings.getString(79), GameConstants.halfWidth, GameConstants.tutorialTextY + this.menuItems.length * GameConstants.tutorialLineHeight, 17);
		}

		// Page 1 overlay: red outline on action 3 steps, and the cursor at the step's cell, raised
		// by that cell's height.
		if (this.tutorialPage == 1) {
			graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
			if (this.tutorialActions[this.tutorialStep] == 3) {
				graphics.setColor(16711680);
				graphics.drawRect(GameConstants.boardX + (GameConstants.cellW - GameConstants.borderSize) * this.tutorialCells[this.tutorialStep][0] + 1, GameConstants.boardY + (GameConstants.cellH - GameConstants.borderSize) * this.tutorialCells[this.tutorialStep][1] + 1,
						GameConstants.cellW - GameConstants.highlightInset, GameConstants.cellH - GameConstants.highlightInset);
			}

			byte layer;
			if (this.tutorialCells[this.tutorialStep][0] >= 0 && this.tutorialCells[this.tutorialStep][1] >= 0) {
				layer = GameThread.tiles[this.tutorialCells[this.tutorialStep][0]][this.tutorialCells[this.tutorialStep][1]][0];
			} else {
				layer = 0;
			}

			// A cell emptied by the script has a negative height; clamping to 0 keeps the cursor
			// offset defined.
			if (layer < 0) {
				layer = 0;
			}

			graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
			graphics.drawImage(GameThread.cursorImage, GameConstants.boardX + this.tutorialCells[this.tutorialStep][0] * (GameConstants.cellW - GameConstants.borderSize) - GameConstants.borderSize * (layer - 1) - 9,
					GameConstants.boardY + this.tutorialCells[this.tutorialStep][1] * (GameConstants.cellH - GameConstants.borderSize) - GameConstants.borderSize * (layer - 1) + (GameConstants.cellH >> 1), 20);
			return;
		}

		// Page 2 shows a fixed clock reading next to string 86.
		if (this.tutorialPage == 2) {
			GameThread.smallFont.drawStringAligned(graphics, new StringBuffer(String.valueOf(GameThread.strings.getString(86))).append(" 15:43").toString(), 10, GameConstants.tutorialClockY, 36);
			return;
		}

		// Page 3 shows a bar at 78 of 100, visible while bit 2 of animTick is 0, i.e. on ticks
		// 0-3, 8-11 and 16.
		if (this.tutorialPage == 3 && (this.animTick >> 2 & 1) == 0) {
			GameThread.smallFont.drawStringAligned(graphics, GameThread.strings.getString(85), 9, GameConstants.barY + 6, 36);
			GameThread.smallFont.drawStringAligned(graphics, "78", GameConstants.barX + GameConstants.barWidth + 5, GameConstants.barY + 6, 36);
			graphics.setColor(3080192);
			graphics.fillRect(GameConstants.barX - 2, GameConstants.barY - 2, GameConstants.barWidth + 4, GameConstants.lineGap + 4);
			graphics.setColor(12328733);
			graphics.drawRect(GameConstants.barX - 1, GameConstants.barY - 1, GameConstants.barWidth + 1, GameConstants.lineGap + 1);
			graphics.setColor(15859712);
			graphics.fillRect(GameConstants.barX, GameConstants.barY, GameConstants.barWidth * 78 / 100, GameConstants.lineGap);
			return;
		}

		// Page 4's bar is scaled to 10000 ms, so the initial 3000 fills 30 percent; once the timer
		// runs out the lose banner with zero time left is drawn over the page.
		if (this.tutorialPage == 4) {
			GameThread.smallFont.drawStringAligned(graphics, GameThread.strings.getString(85), 9, GameConstants.barY + 6, 36);
			GameThread.smallFont.drawStringAligned(graphics, new StringBuffer().append(this.tutorialTime / 1000).toString(), GameConstants.barX + GameConstants.barWidth + 5, GameConstants.barY + 6, 36);
			graphics.setColor(3080192);
			graphics.fillRect(GameConstants.barX - 2, GameConstants.barY - 2, GameConstants.barWidth + 4, GameConstants.lineGap + 4);
			graphics.setColor(12328733);
			graphics.drawRect(GameConstants.barX - 1, GameConstants.barY - 1, GameConstants.barWidth + 1, GameConstants.lineGap + 1);
			graphics.setColor(15859712);
			graphics.fillRect(GameConstants.barX, GameConstants.barY, GameConstants.barWidth * this.tutorialTime / 10000, GameConstants.lineGap);
			if (this.tutorialStep != 0) {
				this.drawLoseBanner(graphics, 0);
				return;
			}
		} else {
			// Page 5's bar is scaled to 25000 ms, and the cursor follows the script up to step 4.
			if (this.tutorialPage == 5) {
				GameThread.smallFont.drawStringAligned(graphics, GameThread.strings.getString(85), 9, GameConstants.barY + 6, 36);
				GameThread.smallFont.drawStringAligned(graphics, new StringBuffer().append(this.tutorialTime / 1000).toString(), GameConstants.barX + GameConstants.barWidth + 5, GameConstants.barY + 6, 36);
				graphics.setColor(3080192);
				graphics.fillRect(GameConstants.barX - 2, GameConstants.barY - 2, GameConstants.barWidth + 4, GameConstants.lineGap + 4);
				graphics.setColor(12328733);
				graphics.drawRect(GameConstants.barX - 1, GameConstants.barY - 1, GameConstants.barWidth + 1, GameConstants.lineGap + 1);
				graphics.setColor(15859712);
				graphics.fillRect(GameConstants.barX, GameConstants.barY, GameConstants.barWidth * this.tutorialTime / 25 / 1000, GameConstants.lineGap);
				if (this.tutorialStep >= 4 && this.tutorialStep < 6) {
					graphics.setColor(16777215);
					// The white block covers the last 4000 ms of the bar, the bonus the removal
					// step added.
					graphics.fillRect(GameConstants.barX + GameConstants.barWidth * (this.tutorialTime - 4000) / 25000, GameConstants.barY, GameConstants.barWidth * 4000 / 25 / 1000, GameConstants.lineGap);
				}

				// Steps past 4 keep the cursor on step 4's cell.
				int step;
				if ((step = this.tutorialStep) >= 5) {
					step = 4;
				}

				byte layer;
				if (this.tutorialCells[step][0] >= 0 && this.tutorialCells[step][1] >= 0) {
					layer = GameThread.tiles[this.tutorialCells[step][0]][this.tutorialCells[step][1]][0];
				} else {
					layer = 0;
				}

				if (layer < 0) {
					layer = 0;
				}

				graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
				graphics.drawImage(GameThread.cursorImage, GameConstants.boardX + this.tutorialCells[step][0] * (GameConstants.cellW - GameConstants.borderSize) - GameConstants.borderSize * (layer - 1) - 9,
						GameConstants.boardY + this.tutorialCells[step][1] * (GameConstants.cellH - GameConstants.borderSize) - GameConstants.borderSize * (layer - 1) + (GameConstants.cellH >> 1), 20);
				return;
			}

			// Page 6: the same 25000 ms scale; at step 2 a white block shows the 10000 ms just
			// removed, right after the end of the bar.
			if (this.tutorialPage == 6) {
				GameThread.smallFont.drawStringAligned(graphics, GameThread.strings.getString(85), 9, GameConstants.barY + 6, 36);
				GameThread.smallFont.drawStringAligned(graphics, new StringBuffer().append(this.tutorialTime / 1000).toString(), GameConstants.barX + GameConstants.barWidth + 5, GameConstants.barY + 6, 36);
				graphics.setColor(3080192);
				graphics.fillRect(GameConstants.barX - 2, GameConstants.barY - 2, GameConstants.barWidth + 4, GameConstants.lineGap + 4);
				graphics.setColor(12328733);
				graphics.drawRect(GameConstants.barX - 1, GameConstants.barY - 1, GameConstants.barWidth + 1, GameConstants.lineGap + 1);
				graphics.setColor(15859712);
				graphics.fillRect(GameConstants.barX, GameConstants.barY, GameConstants.barWidth * this.tutorialTime / 25000, GameConstants.lineGap);
				if (this.tutorialStep == 2) {
					graphics.setColor(16777215);
					graphics.fillRect(GameConstants.barX + GameConstants.barWidth * this.tutorialTime / 25000, GameConstants.barY, GameConstants.barWidth * 10000 / 25000, GameConstants.lineGap);
				}

				// String 88 flashes during steps 1-3 on screens over 160 pixels.
				if (GameConstants.screenHeight > 160 && this.tutorialStep > 0 && this.tutorialStep < 4 && (this.animTick >> 2 & 1) == 0) {
					GameThread.titleFont.drawStringAligned(graphics, GameThread.strings.getString(88), GameConstants.halfWidth, GameConstants.tutorialTextY - 10, 33);
				}
			}
		}
	}

	/**
	 * Draws a score table for selectedSlot: the level name as title, a header row, topCount empty
	 * row frames, then the downloaded names and scores with ranks offset by rankOffset.
	 */
	public final void drawHighScores(Graphics graphics) {
		graphics.drawImage(this.game.background, 0, 0, 0);
		if (GameConstants.screenHeight > 128) {
			GameThread.bigFont.drawString(graphics, GameThread.strings.getString(29 + this.selectedSlot), 10, 9);
		} else {
			GameThread.bigFont.drawString(graphics, GameThread.strings.getString(29 + this.selectedSlot), 10, 5);
		}

		// The around-own-rank table opened after an upload labels select, which returns to the
		// picker; the other tables label back.
		if (this.screenState == 34 && this.returnState == 22) {
			GameThread.smallFont.drawStringAligned(graphics, GameThread.strings.getString(58), 10, GameConstants.bottomY, 36);
		} else {
			GameThread.smallFont.drawStringAligned(graphics, GameThread.strings.getString(61), GameConstants.rightX, GameConstants.bottomY, 40);
		}

		graphics.setColor(10223616);
		graphics.fillRect(GameConstants.tableX + 1, GameConstants.tableY + 1, GameConstants.tableWidth - 1, GameConstants.tableHeaderHeight - 1);
		GameThread.smallFont.drawStringAligned(graphics, "N", GameConstants.rankColumnX, GameConstants.tableHeaderHeight + GameConstants.tableY - 1, 36);
		GameThread.smallFont.drawStringAligned(graphics, GameThread.strings.getString(74), GameConstants.nameColumnX, GameConstants.tableHeaderHeight + GameConstants.tableY - 1, 36);
		GameThread.smallFont.drawStringAligned(graphics, GameThread.strings.getString(75), GameConstants.scoreColumnX, GameConstants.tableHeaderHeight + GameConstants.tableY - 1, 36);
		graphics.setColor(15859712);
		graphics.drawRect(GameConstants.tableX, GameConstants.tableY, GameConstants.tableWidth, GameConstants.tableHeaderHeight);

		for (int n0 = 0; n0 < GameConstants.topCount; ++n0) {
			graphics.drawRect(GameConstants.tableX, GameConstants.tableY + GameConstants.tableHeaderHeight + n0 * GameConstants.tableRowHeight, GameConstants.tableWidth, GameConstants.tableRowHeight);
		}

		// Rows past the data stay as empty frames; a null name, left when onScoresLoadedRanked had
		// fewer entries, ends the drawing.
		for (int n0 = 0; n0 < this.onlineCount; ++n0) {
			if (this.onlineNames[n0] == null) {
				return;
			}

			// highlight the current player's own row
			if (this.screenState == 34 && this.onlineNames[n0].toUpperCase().equals(this.players[1].name.toUpperCase())) {
				graphics.setColor(15859712);
				graphics.fillRect(GameConstants.tableX + 1, GameConstants.tableY + GameConstants.tableHeaderHeight + n0 * GameConstants.tableRowHeight + 1, GameConstants.tableWidth - 1, GameConstants.tableRowHeight - 1);
			}

			// Rank shown is row + 1 + rankOffset, e.g. the first row of a table starting after 4
			// ranks prints 5.
			GameThread.smallFont.drawStringAligned(graphics, new StringBuffer().append(n0 + 1 + this.rankOffset).toString(), GameConstants.rankColumnX, GameConstants.tableHeaderHeight + GameConstants.tableY + GameConstants.tableRowHeight - 1 + n0 * GameConstants.tableRowHeight, 36);
			GameThread.smallFont.drawStringAligned(graphics, this.onlineNames[n0], GameConstants.nameColumnX, GameConstants.tableHeaderHeight + GameConstants.tableY + GameConstants.tableRowHeight - 1 + n0 * GameConstants.tableRowHeight, 36);
			GameThread.smallFont.drawStringAligned(graphics, new StringBuffer().append(this.onlineScores[n0]).toString(), GameConstants.scoreColumnX, GameConstants.tableHeaderHeight + GameConstants.tableY + GameConstants.tableRowHeight - 1 + n0 * GameConstants.tableRowHeight, 36);
		}
	}

	/**
	 * Reads level file nLevel + 1 into layers 1-4 of GameThread.tiles, marking cells as empty (-1)
	 * or occupied (100), then sets each cell's layer 0 to the highest occupied layer, or -1 for
	 * none. An IOException leaves the board partly read; the stream is closed in every case.
	 */
	public final void loadLevel(int nLevel) {
		InputStream obj = null;

		try {
			// Levels are numbered from 1 in file names, so level 0 reads /res/1.lev.
			obj = this.getClass().getResourceAsStream(new StringBuffer("/res/").append(nLevel + 1).append(".lev").toString());
			// One line: 8 cell characters plus two more bytes.
			byte[] array = new byte[10];

			// each layer is five rows of eight cells plus line endings
			for (int layer = 1; layer < 5; ++layer) {
				// Before layers 2-4, three bytes separating the layers are skipped.
				if (layer > 1) {
					for (int i2 = 0; i2 < 3; ++i2) {
						obj.read();
					}
				}

				for (int row = 0; row < 5; ++row) {
					obj.read(array);

					for (int col = 0; col < 8; ++col) {
						GameThread.tiles[col][row][layer] = 0;
						int value;
						// A character below '0' makes an empty cell; every other character reaches
						// the else branch and marks the cell occupied with 100.
						if ((value = array[col] - 48) < 0) {
							GameThread.tiles[col][row][layer] = -1;
						} else if (value != -3) {
							GameThread.tiles[col][row][layer] = 100;
						}
					}
				}
			}

			// Second pass: empties become -1, and layer 0 gets the highest occupied layer, e.g.
			// layers 1 and 3 filled give height 3.
			for (int layer = 1; layer < 5; ++layer) {
				for (int row = 0; row < 5; ++row) {
					for (int col = 0; col < 8; ++col) {
						if (GameThread.tiles[col][row][layer] <= 0) {
							GameThread.tiles[col][row][layer] = -1;
						}

						// index 0 holds the height of the stack
						GameThread.tiles[col][row][0] = -1;
						if (GameThread.tiles[col][row][1] >= 0) {
							GameThread.tiles[col][row][0] = 1;
						}

						if (GameThread.tiles[col][row][2] >= 0) {
							GameThread.tiles[col][row][0] = 2;
						}

						if (GameThread.tiles[col][row][3] >= 0) {
							GameThread.tiles[col][row][0] = 3;
						}

						if (GameThread.tiles[col][row][4] >= 0) {
							GameThread.tiles[col][row][0] = 4;
						}
					}
				}
			}
		} catch (IOException iOException) {
		} finally {
			if (obj != null) {
				try {
					obj.close();
				} catch (IOException iOException) {
				}
			}

			// Runs the collector after every load.
			System.gc();
		}
	}

	/**
	 * Shared frame of the win screens: background, mirrored banner and three pieces placed by
	 * GameConstants offsets.
	 */
	private void drawWinFrame(Graphics graphics) {
		graphics.drawImage(this.game.background, 0, 0, 0);
		this.drawWinBanner(graphics);
		graphics.drawImage(this.winUp, GameConstants.halfWidth + 2, GameConstants.winBannerY + GameConstants.winUpOffset, 17);
		graphics.drawImage(this.winText, GameConstants.halfWidth, GameConstants.winBannerY + GameConstants.winTextOffset, 17);
		graphics.drawImage(this.winDown, GameConstants.halfWidth - 3, GameConstants.winBannerY + GameConstants.winDownOffset, 17);
	}

	/**
	 * Fills a popupColumns by popupRows grid of 9-pixel cells. popupTiles is read as a 3 by 3 grid
	 * of 9-pixel pieces: drawing it at offset 0, -9 or -18 picks the left, middle or right piece
	 * column, and the same for rows.
	 */
	private void drawBackgroundTiles(Graphics g) {
		// popup frame built from 9x9 corner, edge and centre pieces
		g.setClip(GameConstants.popupX, GameConstants.popupY, 9, 9);
		g.drawImage(this.popupTiles, GameConstants.popupX, GameConstants.popupY, 0);

		for (int i0 = 1; i0 < GameConstants.popupColumns - 1; ++i0) {
			g.setClip(GameConstants.popupX + i0 * 9, GameConstants.popupY, 9, 9);
			// Middle columns of the top row draw at x - 9, showing the image's top edge piece.
			g.drawImage(this.popupTiles, GameConstants.popupX + i0 * 9 - 9, GameConstants.popupY, 0);
		}

		g.setClip(GameConstants.popupX + (GameConstants.popupColumns - 1) * 9, GameConstants.popupY, 9, 9);
		// The last column draws at x - 18, showing the image's right-hand piece.
		g.drawImage(this.popupTiles, GameConstants.popupX + (GameConstants.popupColumns - 1) * 9 - 18, GameConstants.popupY, 0);

		// Middle rows use the image's middle row of pieces: left edge, centre and right edge.
		for (int i0 = 1; i0 < GameConstants.popupRows - 1; ++i0) {
			g.setClip(GameConstants.popupX, GameConstants.popupY + i0 * 9, 9, 9);
			g.drawImage(this.popupTiles, GameConstants.popupX, GameConstants.popupY + i0 * 9 - 9, 0);

			for (int i1 = 1; i1 < GameConstants.popupColumns - 1; ++i1) {
				g.setClip(GameConstants.popupX + i1 * 9, GameConstants.popupY + i0 * 9, 9, 9);
				g.drawImage(this.popupTiles, GameConstants.popupX + i1 * 9 - 9, GameConstants.popupY + i0 * 9 - 9, 0);
			}

			g.setClip(GameConstants.popupX + (GameConstants.popupColumns - 1) * 9, GameConstants.popupY + i0 * 9, 9, 9);
			g.drawImage(this.popupTiles, GameConstants.popupX + (GameConstants.popupColumns - 1) * 9 - 18, GameConstants.popupY + i0 * 9 - 9, 0);
		}

		// The bottom row draws at y - 18, showing the image's bottom pieces.
		g.setClip(GameConstants.popupX, GameConstants.popupY + (GameConstants.popupRows - 1) * 9, 9, 9);
		g.drawImage(this.popupTiles, GameConstants.popupX, GameConstants.popupY + (GameConstants.popupRows - 1) * 9 - 18, 0);

		for (int i0 = 1; i0 < GameConstants.popupColumns - 1; ++i0) {
			g.setClip(GameConstants.popupX + i0 * 9, GameConstants.popupY + (GameConstants.popupRows - 1) * 9, 9, 9);
			g.drawImage(this.popupTiles, GameConstants.popupX + i0 * 9 - 9, GameConstants.popupY + (GameConstants.popupRows - 1) * 9 - 18, 0);
		}

		g.setClip(GameConstants.popupX + (GameConstants.popupColumns - 1) * 9, GameConstants.popupY + (GameConstants.popupRows - 1) * 9, 9, 9);
		g.drawImage(this.popupTiles, GameConstants.popupX + (GameConstants.popupColumns - 1) * 9 - 18, GameConstants.popupY + (GameConstants.popupRows - 1) * 9 - 18, 0);
		// Restores the full clip for the drawing that follows.
		g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
	}

	/**
	 * Lose popup: frame, banner pieces, and string 76 when time was left or string 77 when it ran
	 * out; tutorial page 4 passes 0 to get the second.
	 */
	private void drawLoseBanner(Graphics graphics, int nTimeLeft) {
		this.drawBackgroundTiles(graphics);
		graphics.drawImage(this.losePartUp, GameConstants.halfWidth, GameConstants.loseBannerY + 0, 17);
		graphics.drawImage(this.loseText, GameConstants.halfWidth, GameConstants.loseBannerY + 32, 17);
		graphics.drawImage(this.losePartDown, GameConstants.halfWidth + 2, GameConstants.loseBannerY + GameConstants.winDownOffset, 17);
		if (nTimeLeft > 0) {
			GameThread.bigFont.drawStringAligned(graphics, GameThread.strings.getString(76), GameConstants.halfWidth, GameConstants.popupY + 9 * GameConstants.popupRows - 3, 33);
			return;
		}
		GameThread.bigFont.drawStringAligned(graphics, GameThread.strings.getString(77), GameConstants.halfWidth, GameConstants.popupY + 9 * GameConstants.popupRows - 3, 33);
	}

	/**
	 * Draws a text field box in the same style as the list highlight bar, with 5-pixel end caps
	 * cut from enterField.
	 */
	private void drawButtonFrame(Graphics g, int x, int y) {
		g.setColor(4587520);
		g.fillRect(x, y, GameConstants.fieldWidth, GameConstants.fieldHeight);
		g.setColor(15859712);
		g.drawLine(x, y, x + GameConstants.fieldWidth - 2, y);
		g.drawLine(x, y + GameConstants.fieldHeight, x + GameConstants.fieldWidth - 2, y + GameConstants.fieldHeight);
		g.setClip(x, y, 5, GameConstants.fieldHeight);
		g.drawImage(this.enterField, x, y, 0);
		g.setClip(x + GameConstants.fieldWidth - 5, y, 5, GameConstants.fieldHeight);
		g.drawImage(this.enterField, x + GameConstants.fieldWidth - 10, y, 0);
		g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
	}

	/**
	 * Level picker and ranking level view for level slot. It shows the level's name and number,
	 * the player's best and the local result, or the unlock condition for locked levels, arrows
	 * where moving is possible, and the preview loadLevel left in GameThread.tiles.
	 */
	public final void drawSlotScreen(int slot, Graphics graphics) {
		graphics.drawImage(this.game.background, 0, 0, 0);
		int titleY;
		int nameY;
		int tilesY;
		int indent;
		// Screens taller than 128 pixels use wider spacing; shorter ones indent the info text by
		// 10.
		if (GameConstants.screenHeight > 128) {
			titleY = 9;
			nameY = 25;
			tilesY = 36;
			indent = 0;
		} else {
			titleY = 3;
			nameY = 13;
			tilesY = 22;
			indent = 10;
		}

		GameThread.bigFont.drawStringAligned(graphics, GameThread.strings.getString(113), 10, titleY, 20);
		GameThread.smallFont.drawStringAligned(graphics, new StringBuffer(String.valueOf(GameThread.strings.getString(114))).append(this.menuItems[slot]).toString(), 10 + indent, nameY, 20);
		GameThread.smallFont.drawStringAligned(graphics, new StringBuffer(String.valueOf(GameThread.strings.getString(115))).append(this.levelTiles[slot]).toString(), 10 + indent, tilesY, 20);
		// A locked level 8-15 names the level that unlocks it: locked level 12 shows level 4's
		// name and string 84.
		if (this.screenState == 22 && this.cursorY >= 8 && !this.players[this.currentPlayer].unlocked[this.cursorY - 8]) {
			graphics.drawImage(this.lockedImage, 32 + GameConstants.lockedOffsetX, 162 + GameConstants.slotInfoOffsetY, 24);
			GameThread.smallFont.drawStringAligned(graphics, GameThread.strings.getString(83), 35 + GameConstants.lockedOffsetX, 164 + GameConstants.slotInfoOffsetY, 20);
			GameThread.smallFont.drawStringAligned(graphics, new StringBuffer(String.valueOf(this.menuItems[this.cursorY - 8])).append(" ").append(GameThread.strings.getString(84)).toString(), 35 + GameConstants.lockedOffsetX, 175 + GameConstants.slotInfoOffsetY, 20);
		} else {
			// The best result of slot 1 shows only with an account active, with a fixed English
			// label on screens 160 pixels high or less.
			if (this.currentPlayer != 0) {
				if (GameConstants.screenHeight > 160) {
					GameThread.smallFont.drawStringAligned(graphics, new StringBuffer(String.valueOf(GameThread.strings.getFormatted(116, new String[] {this.players[1].name}))).append(this.players[1].slotValues[slot]).toString(), 10, 164 + GameConstants.slotInfoOffsetY, 20);
				} else {
					GameThread.smallFont.drawStringAligned(graphics, new StringBuffer("Your Best Result: ").append(this.players[1].slotValues[slot]).toString(), 10, 164 + GameConstants.slotInfoOffsetY, 20);
				}
			}

			// localResults[slot] shows for every player.
			GameThread.smallFont.drawStringAligned(graphics, new StringBuffer(String.valueOf(GameThread.strings.getString(117)))
					.append(this.localResults[slot]).toString(), 10, 175 + GameConstants.slotInfoOffsetY, 20);
		}

		// On the picker the select label shows only for playable levels; the ranking view uses the
		// list labels.
		if (this.screenState == 22) {
			if (this.cursorY < 8 || this.players[this.currentPlayer].unlocked[this.cursorY - 8]) {
				GameThread.smallFont.drawStringAligned(graphics, GameThread.strings.getString(69), 10, GameConstants.bottomY, 36);
			}

			GameThread.smallFont.drawStringAligned(graphics, GameThread.strings.getString(71), GameConstants.rightX, GameConstants.bottomY, 40);
		} else {
			GameThread.smallFont.drawStringAligned(graphics, GameThread.strings.getString(57), 10, GameConstants.bottomY, 36);
			GameThread.smallFont.drawStringAligned(graphics, GameThread.strings.getString(61), GameConstants.rightX, GameConstants.bottomY, 40);
		}

		// the arrow image holds the left arrow in its left half and the right arrow in its right half
		int halfArrow = this.arrow.getWidth() >> 1;
		if (this.cursorY > 0) {
			// The left arrow uses the image's left half, shifted 2 pixels outward while its flag
			// is above zero.
			int x = 13 - (this.leftArrowFlag > 0 ? 2 : 0);
			graphics.setClip(x, GameConstants.screenHeight >= 160 ? 90 : 45, halfArrow, 32);
			graphics.drawImage(this.arrow, x, GameConstants.screenHeight >= 160 ? 90 : 45, 0);
		}

		if (this.cursorY < 15) {
			int x;
			if (GameConstants.screenWidth > 160) {
				x = 155 + (this.rightArrowFlag > 0 ? 2 : 0);
			} else {
				x = GameConstants.screenWidth - 17 + (this.rightArrowFlag > 0 ? 2 : 0);
			}

			graphics.setClip(x, GameConstants.screenHeight >= 160 ? 90 : 45, halfArrow, 32);
			// Drawing the image halfArrow pixels before the clip shows only its right half.
			graphics.drawImage(this.arrow, x - halfArrow, GameConstants.screenHeight >= 160 ? 90 : 45, 0);
		}

		graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);

		// Locked levels draw the preview with the locked tile image.
		for (int layer = 1; layer < 5; ++layer) {
			for (int row = 0; row < 5; ++row) {
				for (int col = 0; col < 8; ++col) {
					if (GameThread.tiles[col][row][layer] >= 0) {
						int x = GameConstants.slotBoardX + (GameConstants.slotTileWidth - GameConstants.slotTileDepth) * col - GameConstants.slotTileDepth * (layer - 1);
						int y = GameConstants.slotBoardY + (GameConstants.slotTileHeight - GameConstants.slotTileDepth) * row - GameConstants.slotTileDepth * (layer - 1);
						if (this.screenState == 22 && this.cursorY >= 8 && !this.players[this.currentPlayer].unlocked[this.cursorY - 8]) {
							graphics.drawImage(this.emptyLocked, x, y, 20);
						} else {
							graphics.drawImage(this.emptySmall, x, y, 20);
						}
					}
				}
			}
		}
	}

	/**
	 * Reply to register. rank >= 0 is a new account, inserted at slot 1 with the other accounts
	 * moved down. -3 tries logging in with the same name and authuid. Any other value shows the
	 * error dialog. After an abort the reply is ignored.
	 */
	public final void onRegistered(int rank, String name, String authuid) {
		if (RankClient.aborted) {
			return;
		}

		if (rank >= 0) {
			// Moves slots 1 to playerCount-1 down one, using slot playerCount, which exists
			// because the form is refused once every slot is used.
			for (int i0 = this.playerCount; i0 > 1; --i0) {
				this.players[i0].copyFrom(this.players[i0 - 1]);
			}

			this.players[1].resetAccount(name, authuid, rank);
			// Unless the form came from the player selection, the no-account progress moves to the
			// new account and slot 0 starts over with the tutorial on and levels 8-15 locked.
			if (this.returnState != 3) {
				this.players[1].copyProgressFrom(this.players[0]);
				this.players[0].hasSavedGame = false;
				this.players[0].showTutorial = true;

				for (int i0 = 0; i0 < 8; ++i0) {
					this.players[0].unlocked[i0] = false;
				}
			}

			++this.playerCount;
			// When the account was made to keep a finished game, that game becomes its first
			// result on selectedSlot, marked for upload, with one game played and won.
			if (this.returnState == 36) {
				this.players[1].slotValues[this.selectedSlot] = this.game.timeLeft;
				this.players[1].slotFlags[this.selectedSlot] = false;
				this.players[1].gamesPlayed = 1;
				this.players[1].gamesWon = 1;
				this.players[1].bestResult = this.game.timeLeft;
				this.players[1].averageResult = this.game.timeLeft;
				Calendar calendar = Calendar.getInstance();
				this.players[1].day = calendar.get(Calendar.DAY_OF_MONTH);
				this.players[1].month = calendar.get(Calendar.MONTH) + 1;
				this.players[1].year = calendar.get(Calendar.YEAR);
			}

			// Saved before the success screen, so the new account is stored even if the user
			// leaves at once.
			this.game.persistData(false);
			this.currentPlayer = 1;
			this.enterScreen(41, 0);
			if (RankClient.aborted) {
				return;
			}
			return;
		}

		// The -3 reply leads on to login with the same credentials; the retry path of the error
		// dialog depends on this.
		if (rank == -3) {
			if (RankClient.aborted) {
				return;
			}
			this.enterScreen(51, 0);
			this.getOnlineSession().login(name, authuid);
			return;
		}

		if (RankClient.aborted) {
			return;
		}
		this.enterScreen(55, 0);
	}

	/**
	 * Reply to login. idx >= 0 puts the account at slot 1: a stored account matching checkLogin
	 * moves there, and otherwise it is inserted like a new registration. -5 shows error 56, and
	 * any other value the general error.
	 */
	public final void onLoggedIn(int idx, String name, String authuid) {
		if (RankClient.aborted) {
			return;
		}

		if (idx >= 0) {
			// With stored accounts, each is checked in order; the first match ends the search, and
			// reaching the last one without a match inserts.
			if (this.playerCount != 1) {
				for (int i0 = 1; i0 < this.playerCount; ++i0) {
					// Example: with accounts in slots 1 and 2 and a match in slot 2, slot 1 is
					// copied to slot 2 and slot 1 is rewritten for the account.
					if (this.players[i0].checkLogin(name, authuid)) {
						for (int i1 = i0; i1 > 1; --i1) {
							this.players[i1].copyFrom(this.players[i1 - 1]);
						}

						this.players[1].resetAccount(name, authuid, idx);
						if (this.returnState != 3) {
							this.players[1].copyProgressFrom(this.players[0]);
							this.players[0].hasSavedGame = false;
							this.players[0].showTutorial = true;

							for (int i1 = 0; i1 < 8; ++i1) {
								this.players[0].unlocked[i1] = false;
							}
						}
						break;
					}

					if (i0 == this.playerCount - 1) {
						for (int i1 = this.playerCount; i1 > 1; --i1) {
							this.players[i1].copyFrom(this.players[i1 - 1]);
						}

						this.players[1].resetAccount(name, authuid, idx);
						if (this.returnState != 3) {
							this.players[1].copyProgressFrom(this.players[0]);
							this.players[0].hasSavedGame = false;
							this.players[0].showTutorial = true;

							for (int i1 = 0; i1 < 8; ++i1) {
								this.players[0].unlocked[i1] = false;
							}
						}

						++this.playerCount;
						break;
					}
				}
			} else {
				// No stored accounts: slot 1 is written directly and the count becomes 2.
				this.playerCount = 2;
				this.players[1].resetAccount(name, authuid, idx);
				if (this.returnState != 3) {
					this.players[1].copyProgressFrom(this.players[0]);
					this.players[0].hasSavedGame = false;
					this.players[0].showTutorial = true;

					for (int i0 = 0; i0 < 8; ++i0) {
						this.players[0].unlocked[i0] = false;
					}
				}
			}

			// Same handling as after registering from a finished game: that result becomes the
			// account's first.
			if (this.returnState == 36) {
				this.players[1].slotValues[this.selectedSlot] = this.game.timeLeft;
				this.players[1].slotFlags[this.selectedSlot] = false;
				this.players[1].gamesPlayed = 1;
				this.players[1].gamesWon = 1;
				this.players[1].bestResult = this.game.timeLeft;
				this.players[1].averageResult = this.game.timeLeft;
				Calendar calendar = Calendar.getInstance();
				this.players[1].day = calendar.get(Calendar.DAY_OF_MONTH);
				this.players[1].month = calendar.get(Calendar.MONTH) + 1;
				this.players[1].year = calendar.get(Calendar.YEAR);
			}

			this.game.persistData(false);
			this.currentPlayer = 1;
			this.enterScreen(42, 0);
			return;
		}

		if (idx == -5) {
			if (RankClient.aborted) {
				return;
			}
			this.enterScreen(56, 0);
			return;
		}

		// Any other negative reply is a general error, which retry resends as register.
		this.enterScreen(55, 0);
	}

	/**
	 * Reply to saveRank for selectedSlot. Success marks the level uploaded and saves, then shows
	 * the ranking around the player. When the upload started from the player selection it instead
	 * uploads the next pending level.
	 */
	public final void onUploadDone(int max) {
		if (RankClient.aborted) {
			return;
		}

		if (max >= 0) {
			this.players[1].slotFlags[this.selectedSlot] = true;
			this.game.persistData(false);
			// returnState 22 makes the around-own-rank table return to the picker with select.
			if (this.returnState != 3) {
				this.returnState = 22;
				this.enterScreen(54, 0);
				this.getOnlineSession().fetchRankVicinity(this.selectedSlot, this.players[1].playerId);
				return;
			}
			// Each success uploads the next level still marked pending, until findFreeSlot finds
			// none and opens the main menu.
			this.findFreeSlot();
			return;
		}

		this.enterScreen(55, 0);
	}

	/**
	 * Reply to the top-of-ranking request; max 0 means success and shows at most topCount entries
	 * from rank 1.
	 */
	public final void onScoresLoaded(int max, KeyValue[] kvs) {
		if (RankClient.aborted) {
			return;
		}

		if (max == 0) {
			this.onlineCount = Math.min(kvs.length, GameConstants.topCount);
			this.onlineNames = new String[this.onlineCount];
			this.onlineScores = new int[this.onlineCount];
			this.rankOffset = 0;

			for (int i0 = 0; i0 < this.onlineCount; ++i0) {
				this.onlineNames[i0] = kvs[i0].key;
				this.onlineScores[i0] = kvs[i0].value;
			}

			this.enterScreen(33, 0);
			return;
		}

		this.enterScreen(55, 0);
	}

	/**
	 * Connecting animation: phone, a four-frame display strip and a signal wave growing over three
	 * frames, then the status text and the cancel label. Drawing errors are swallowed so a missing
	 * image cannot stop the frame.
	 */
	public final void drawConnecting(Graphics object) {
		try {
			object.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
			object.drawImage(this.game.background, 0, 0, 0);
			object.drawImage(this.menuLogo, 0, 0, 0);
			// Wraps at 16, so each of the four frames lasts four paints.
			++this.connectFrame;
			if (this.connectFrame >= 16) {
				this.connectFrame = 0;
			}

			int frame = this.connectFrame >> 2;
			object.drawImage(this.connectPhone, GameConstants.connectX, GameConstants.connectY + 13, 0);
			// connectDisplay holds four frames side by side; the strip is shifted left by the
			// frame index times a frame's width inside a one-frame clip.
			int frameWidth = this.connectDisplay.getWidth() / 4;
			object.setClip(GameConstants.connectX + 5, GameConstants.connectY + 25, frameWidth, this.connectDisplay.getHeight());
			object.drawImage(this.connectDisplay, GameConstants.connectX + 5 - frame * frameWidth, GameConstants.connectY + 25, 0);
			// The wave is revealed from the bottom: frame 1 shows its lowest 3 rows, frame 2 the
			// lowest 7, frame 3 all 12, and frame 0 none.
			if (frame == 1) {
				object.setClip(GameConstants.connectX + 4, GameConstants.connectY + 9, 16, 3);
				object.drawImage(this.connectWave, GameConstants.connectX + 4, GameConstants.connectY, 0);
			} else if (frame == 2) {
				object.setClip(GameConstants.connectX + 4, GameConstants.connectY + 5, 16, 7);
				object.drawImage(this.connectWave, GameConstants.connectX + 4, GameConstants.connectY, 0);
			} else if (frame == 3) {
				object.setClip(GameConstants.connectX + 4, GameConstants.connectY, 16, 12);
				object.drawImage(this.connectWave, GameConstants.connectX + 4, GameConstants.connectY, 0);
			}

			object.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
			GameThread.bigFont.drawStringAligned(object, this.statusText, GameConstants.screenWidth >> 1, GameConstants.connectTextY, 17);
			GameThread.smallFont.drawStringAligned(object, GameThread.strings.getString(65), GameConstants.rightX, GameConstants.bottomY, 40);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Reply to the around-own-rank request: the rows start at firstRank. On a five-row table with
	 * more entries than rows, the player's row is moved toward the middle.
	 */
	public final void onScoresLoadedRanked(int max, KeyValue[] kvs, int firstRank) {
		if (RankClient.aborted) {
			return;
		}

		if (max == 0) {
			this.onlineCount = Math.min(kvs.length, GameConstants.topCount);
			this.onlineNames = new String[this.onlineCount];
			this.onlineScores = new int[this.onlineCount];
			this.rankOffset = firstRank;
			int start = 0;
			// on a five-row table keep the player's own row in the middle
			if (GameConstants.topCount == 5 && GameConstants.topCount < kvs.length) {
				// Finds the player's entry without regard to case; if none matches, the table
				// starts at entry 0.
				for (int i2 = 0; i2 < kvs.length; ++i2) {
					if (kvs[i2].key.toUpperCase().equals(this.players[1].name.toUpperCase())) {
						start = i2;
						break;
					}
				}

				// Example: 9 entries with the player at index 6 give start 4 and rankOffset
				// firstRank + 4, so the table shows entries 4-8 with the player third; the shift
				// applies only when start is at least 3.
				if (start - 2 > 0) {
					start -= 2;
					this.rankOffset += start;
				}
			}

			// Stops at the end of the data, leaving any later rows null, which ends drawHighScores
			// early.
			for (int i2 = 0; i2 < this.onlineCount && i2 + start < kvs.length; ++i2) {
				this.onlineNames[i2] = kvs[i2 + start].key;
				this.onlineScores[i2] = kvs[i2 + start].value;
			}

			this.enterScreen(34, 0);
			return;
		}

		// -8 opens dialog 43; other failures open the error dialog.
		if (max == -8) {
			this.enterScreen(43, 0);
			return;
		}

		this.enterScreen(55, 0);
	}

	/**
	 * Returns from a cancelled or failed request to where it began: the form's opener for register
	 * and login, the picker for an upload, and the ranking choice for score requests.
	 */
	public final void returnFromRequest() {
		if (this.pendingRequest != 50 && this.pendingRequest != 51) {
			if (this.pendingRequest == 52) {
				this.enterScreen(22, this.selectedSlot);
				return;
			}

			if (this.pendingRequest == 53) {
				this.enterScreen(4, 0);
				return;
			}

			// The around-own-rank request returns to the picker after an upload (returnState 22),
			// otherwise to row 1 of the ranking choice.
			if (this.pendingRequest == 54) {
				if (this.returnState == 22) {
					this.enterScreen(22, this.selectedSlot);
					return;
				}
				this.enterScreen(4, 1);
			}
			return;
		}

		// Registration started after a game returns to the picker rather than to dialog 36.
		if (this.returnState == 36) {
			this.enterScreen(22, this.selectedSlot);
			return;
		}
		this.enterScreen(this.returnState, 0);
	}

	/**
	 * Uploads the first level of slot 1 whose result is still pending, or opens the main menu when
	 * every flag is set; the search uses selectedSlot itself, so it ends on the level being
	 * uploaded.
	 */
	public final void findFreeSlot() {
		for (this.selectedSlot = 0; this.selectedSlot < 16; ++this.selectedSlot) {
			if (!this.players[1].slotFlags[this.selectedSlot]) {
				this.enterScreen(52, 0);
				this.getOnlineSession().saveRank(this.players[1].playerId, this.players[1].slotValues[this.selectedSlot], this.selectedSlot);
				break;
			}

			// Reached only when level 15 is also uploaded.
			if (this.selectedSlot == 15) {
				this.enterScreen(0, 0);
			}
		}
	}

	/**
	 * Aborts the current request; the flag keeps releaseOnline from dropping the session while
	 * abort runs.
	 */
	private void cancelOnline() {
		this.cancelling = true;
		if (this.onlineSession != null) {
			this.onlineSession.abort();
		}

		this.cancelling = false;
	}

	/**
	 * In low-memory builds drops the online client so it can be collected; getOnlineSession builds
	 * a new one on the next request. Preload builds keep the client.
	 */
	public final void releaseOnline() {
		if (GameConstants.usePreload > 0 || this.cancelling || this.onlineSession == null) {
			return;
		}

		this.onlineSession = null;
		System.gc();
	}
}
