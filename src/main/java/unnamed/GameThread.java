/*
 * Runs one background loop that loads assets behind a progress bar, then drives the menu screens,
 * a pair-by-pair deal and the tile-matching game, repainting through GameCanvas and pacing each
 * frame. The phase field picks the work done per tick: 0 loads, 1 hands keys and timers to
 * MahjongScreen, 3 deals one pair, and -2 plays. Keys arrive through handleKey and wait for the
 * loop to dispatch them. The board is the shared static tiles array: shuffleTiles records a
 * removal order over it, dealPair refills it in reverse, and processKey, hasHint and the cursor
 * searches read it. Settings, results, player statistics and suspended games go to one record
 * store through persistData.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import phone.MahJong;

public final class GameThread implements Runnable {
	public MahjongScreen controller = null;
	public static TextBank strings = new TextBank("/res/StrConst.str");
	/**
	 * Shared with titleFont when not preloading, and with smallFont as well on screens 128 pixels
	 * high or less.
	 */
	public static BitmapFont bigFont = new BitmapFont("fontbig", 32, false);
	public static BitmapFont titleFont = null;
	public static BitmapFont smallFont = null;
	public Image background = null;
	public Image logo = null;
	/**
	 * Cleared to end the loop; run then releases sound and quits the midlet, and showProgress
	 * returns false so loading stops early.
	 */
	public boolean running = true;
	/**
	 * Set while startLevel or resumeGame rebuild the game state; the loop sleeps in 10 ms steps
	 * until it clears before painting.
	 */
	public boolean busy = false;
	/**
	 * While set, the loop only sleeps 300 ms per pass and paintFrame draws nothing.
	 */
	public boolean suspended = false;
	/**
	 * keyPending and pendingKey hold one key from handleKey until the loop dispatches it; a newer
	 * key overwrites one not yet dispatched.
	 */
	public boolean keyPending = false;
	public static boolean needsRedraw = true;
	public int pendingKey;
	/**
	 * Set to 4 after each dispatch and lowered once per frame, so a held key is taken at most once
	 * every four frames.
	 */
	public int keyDelay = 0;
	/**
	 * Time of the last timer update; the loop adds or subtracts the milliseconds elapsed since
	 * then.
	 */
	public long lastTick;
	/**
	 * Loop state: 0 loading, 1 menu screens, 3 dealing, -2 playing.
	 */
	public int phase = 0;
	/**
	 * Loading percentage, drawn as the fill width of the loading bar.
	 */
	public int progress = 0;
	/**
	 * Index 0 is the sound setting that persistData stores and that pause mutes.
	 */
	public static boolean[] soundFlags = {
		true, true
	};
	/**
	 * True from shuffleTiles until dealPair places the last tile; paintFrame shows blank tile
	 * backs instead of the board while it is set.
	 */
	public boolean boardReady = false;
	private static Random random = new Random();
	public int tileCount;
	/**
	 * Index into the controller's localResults and levelTiles tables.
	 */
	public int level = 0;
	/**
	 * 0 for the untimed game, where timeLeft counts up, and 1 for the timed game, where it counts
	 * down.
	 */
	public int mode = 0;
	// [column][row][0] holds the top layer index (-1 when empty); layers 1..4 hold tile kinds, 100 marks a slot still to be dealt
	public static final byte[][][] tiles = new byte[8][5][5];
	/**
	 * Column and row of the first picked tile while selectCount is 1.
	 */
	public int[] selection;
	public int selectCount;
	public int cursorX = 0;
	public int cursorY = 0;
	/**
	 * Cells of the pair last found by hasHint; the next hint search starts just after hintX1,
	 * hintY1.
	 */
	public int hintX1 = 0;
	public int hintY1 = 0;
	public int hintX2 = 0;
	public int hintY2 = 0;
	/**
	 * Last cursor move: 1 up, 2 down, 3 left, 4 right, 5 to 8 up-left, up-right, down-left,
	 * down-right, and 0 after a move that resets it.
	 */
	public int lastDirection = 0;
	/**
	 * Flipped on each repeat of the same direction and cleared on a new one; the cursor searches
	 * use it to swap their tie-breaking.
	 */
	public boolean sameDirection = false;
	public boolean hinting = false;
	public static MahJong midlet;
	/**
	 * Kinds run from 0 to 41; other values, such as 100 for slots still to be dealt, are neither
	 * drawn nor reached by the cursor.
	 */
	public int tileKindCount = 42;
	public int columnCount = 8;
	public int rowCount = 5;
	/**
	 * These images are loaded in loadAssets only when GameConstants.usePreload is positive.
	 */
	public static Image cursorImage;
	public static Image tileSheet;
	public static Image[] emptyTileImages;
	/**
	 * Optional back buffer; when it is null, paintFrame points bufferGraphics at the screen and
	 * every key forces a full redraw.
	 */
	public Image buffer;
	public Graphics bufferGraphics;
	public GameCanvas gameCanvas;
	public SoundManager sound = new SoundManager();
	/**
	 * Milliseconds; onLevelWon converts it to seconds before scoring.
	 */
	public int timeLeft = 10000;
	/**
	 * Full length of the timer bar in milliseconds.
	 */
	public int timeLimit = 10000;
	private Thread thread;
	/**
	 * Start time of the current frame; a frame still running 3 s later is handled as an
	 * interruption.
	 */
	public static long lastFrameTime = 0L;
	/**
	 * Set in paintFrame's finally block; the loop waits on it when repaints are not serviced
	 * directly.
	 */
	private boolean frameDone = false;
	/**
	 * Parallel arrays with one entry per slot to deal, built by shuffleTiles and freed after the
	 * deal: column, row, layer and the pair the slot belongs to.
	 */
	public byte[] tileXs = null;
	public byte[] tileYs = null;
	public byte[] tileLayers = null;
	public byte[] pairIds = null;
	public int poolSize = 0;
	/**
	 * Distinct tile kinds for this deal; dealPair cycles through them, one kind per pair.
	 */
	public byte[] tileKindPool = null;
	/**
	 * latchKey sets keyLatched after each dispatch and clears all key state when keyQueued is set.
	 */
	public static boolean keyLatched = false;
	public static boolean keyQueued = false;
	/**
	 * Output cell of computeOffset, read by moveCursorNear.
	 */
	private int nextX;
	private int nextY;
	/**
	 * Best cell found by findNearestTile, read by moveToFirstFree.
	 */
	private int bestX;
	private int bestY;
	/**
	 * Deal positions: the next kind in tileKindPool and the next entry of the parallel slot
	 * arrays.
	 */
	public int poolIndex = 0;
	public int placeIndex = 0;
	/**
	 * Cleared by resume and set again by the next paintFrame, so restoreAfterPause acts only after
	 * one paint has followed a resume.
	 */
	public static boolean canDraw = true;
	/**
	 * Set by resume during play or on screens 25 and 1; it stops timer updates and forces full
	 * redraws until restoreAfterPause handles it.
	 */
	public static boolean needsRestore = false;
	public static boolean soundSaved = false;
	/**
	 * Keeps paintFrame idle until loadAssets has the layout and buffer ready.
	 */
	private boolean initializing = true;
	/**
	 * Makes the loading title and bar frame draw only once; later loading frames only refill the
	 * bar.
	 */
	private boolean titleDrawn = true;

	
	/**
	 * Stores the midlet in a static field and builds the canvas; assets are loaded later, on the
	 * thread.
	 */
	public GameThread(MahJong mahJong) {
		midlet = mahJong;
		gameCanvas = new GameCanvas(this);
	}

	
	/**
	 * Runs on the game thread while phase is 0. Any exception is printed and ends loading, after
	 * which run still moves on to phase 1 if the loop is running.
	 */
	public final void loadAssets() {
		try {
			background = Image.createImage("/res/bg.png");
			logo = Image.createImage("/res/menulogo.png");
			// The layout is derived from the background and logo sizes, so both load before
			// anything else is sized.
			GameConstants.setScreenSize(background.getWidth(), background.getHeight(), logo.getHeight());
			GameConstants.loadConfig();
			if (GameConstants.useBackBuffer > 0) {
				buffer = Image.createImage(GameConstants.screenWidth, GameConstants.screenHeight);
				bufferGraphics = buffer.getGraphics();
				// On screens up to 160 pixels high the buffer starts with the background and logo
				// already drawn.
				if (GameConstants.screenHeight <= 160) {
					bufferGraphics.drawImage(background, 0, 0, 0);
					bufferGraphics.drawImage(logo, 0, 0, 0);
				}
			}

			// initializing is cleared only after this paint, and showProgress(0) draws the title
			// with the logo before the logo may be freed below.
			gameCanvas.serviceRepaints();
			initializing = false;
			showProgress(0);
			if (GameConstants.usePreload == 0) {
				logo = null;
				System.gc();
			}

			selection = new int[2];

			// With preloading, the title font is a second instance built with the true flag;
			// otherwise it shares bigFont.
			if (GameConstants.usePreload > 0) {
				titleFont = new BitmapFont("fontbig", 32, true);
			} else {
				titleFont = bigFont;
			}

			if (GameConstants.screenHeight > 128) {
				smallFont = new BitmapFont("fontsmall", 32, false);
			} else {
				smallFont = titleFont;
			}

			// Each checkpoint stops loading if the second soft key ended the loop meanwhile.
			if (!showProgress(20)) {
				return;
			}

			// The controller must exist before persistData(true), which fills its results and
			// players.
			controller = new MahjongScreen(midlet, this);
			System.gc();
			if (!showProgress(30)) {
				return;
			}

			persistData(true);
			if (!showProgress(50)) {
				return;
			}

			// The array is always allocated, but its images are only loaded here when preloading.
			emptyTileImages = new Image[2];
			if (GameConstants.usePreload > 0) {
				tileSheet = Image.createImage("/res/tile01.png");
				emptyTileImages[0] = Image.createImage("/res/empty.png");
				emptyTileImages[1] = Image.createImage("/res/empty1.png");
				cursorImage = Image.createImage("/res/point.png");
			}

			showProgress(99);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Paints at once with the new percentage; false means the loop was stopped, so loadAssets
	 * returns.
	 */
	public final boolean showProgress(int n) {
		if (!running) {
			return false;
		}
		progress = n;
		gameCanvas.repaint();
		gameCanvas.serviceRepaints();
		return true;
	}

	public final void startThread() {
		running = true;
		phase = 0;
		thread = new Thread(this);
		thread.start();
	}

	public final void run() {
		while (running) {
			try {
				if (suspended) {
					Thread.sleep(300L);
				} else {
					// Loading runs once inside the loop; if the player quit during it, running is
					// false and the loop ends.
					if (phase == 0) {
						loadAssets();
						if (running) {
							lastTick = System.currentTimeMillis();
							phase = 1;
						}
					} else {
						long frameStart = lastFrameTime = System.currentTimeMillis();

						// Counts down once per frame so that key dispatch below is spaced out.
						if (keyDelay > 0) {
							keyDelay--;
						}

						switch (phase) {
							case -2:
								// The timed game loses elapsed time and ends at zero through
								// onTimeUp; the untimed game adds elapsed time.
								if (mode == 1) {
									// Time spent in a pause is dropped: while needsRestore is set
									// the delta is skipped, but lastTick still moves forward.
									if (!needsRestore) {
										timeLeft -= (int) (System.currentTimeMillis() - lastTick);
									}

									lastTick = System.currentTimeMillis();
									if (timeLeft <= 0) {
										onTimeUp();
									}
								} else {
									if (!needsRestore) {
										timeLeft += (int) (System.currentTimeMillis() - lastTick);
									}

									lastTick = System.currentTimeMillis();
								}

								// Play keys go to processKey, then the key is latched and further
								// keys are held off for four frames.
								if (keyPending && keyDelay == 0) {
									processKey(pendingKey);
									latchKey();
									keyDelay = 4;
								}
								break;

							case 1:
								if (keyPending && keyDelay == 0) {
									controller.handleKey(pendingKey);
									latchKey();
									keyDelay = 4;
								}

								// Keeps looping sound 7 going on menu screens other than 23, 24,
								// 25, 1, 6 and 8.
								if (phase == 1 &&
										controller.screenState != 23 &&
										controller.screenState != 24 &&
										controller.screenState != 25 &&
										controller.screenState != 1 &&
										controller.screenState != 6 &&
										controller.screenState != 8) {
									sound.playRepeat(7, -1);
								}

								// The splash screen 21 leaves after 3 s or a skip, freeing its
								// logo first; the next screen is 3 or 0 depending on
								// GameConstants.useGamarama.
								if (controller.screenState == 21 &&
										(System.currentTimeMillis() - lastTick > 3000L || controller.splashSkipped)) {
									controller.logoImage = null;
									System.gc();
									if (GameConstants.useGamarama > 0) {
										controller.enterScreen(3, 0);
									} else {
										controller.enterScreen(0, 0);
									}

									controller.splashSkipped = false;
								} else if (controller.screenState == 22) {
									// Arrow highlight flags on screen 22 fade by one per frame
									// down to zero.
									if (controller.leftArrowFlag > 0) {
										controller.leftArrowFlag--;
									}

									if (controller.rightArrowFlag > 0) {
										controller.rightArrowFlag--;
									}
								} else if (controller.screenState == 19) {
									controller.cursorBlink++;
									if (controller.cursorBlink >= 20 &&
											(controller.inputFocus == 0 && controller.nameChars[controller.caretIndex] != '\uffff' ||
													controller.inputFocus == 1 && controller.passwordChars[controller.caretIndex] != '\uffff') &&
											controller.caretIndex < 8) {
										controller.caretIndex++;
										controller.keyPressCount = 0;
										controller.cursorBlink = 0;
									}
								} else if (controller.screenState == 6 || controller.screenState == 8) {
									// Screens 6 and 8 get the milliseconds elapsed since the last
									// tick, except while a restore is pending.
									if (!needsRestore) {
										controller.update(System.currentTimeMillis() - lastTick);
									}

									lastTick = System.currentTimeMillis();
								}
								break;

							// Deal: one pair per frame with sound 8, until dealPair switches the
							// phase to -2.
							case 3:
								sound.play(8);
								dealPair();
								break;
						}

						// Waits out a level start or resume running on another thread, so a
						// half-built state is never painted.
						while (busy) {
							try {
								Thread.sleep(10L);
							} catch (Exception exception) {
							}
						}

						// Without serviceRepaints the thread yields until paintFrame sets
						// frameDone, so each frame is painted before the next one starts.
						frameDone = false;
						gameCanvas.repaint();
						if (GameConstants.useServiceRepaints <= 0) {
							for (; !frameDone; Thread.yield()) {
							}
						} else {
							gameCanvas.serviceRepaints();
							Thread.yield();
						}

						// A frame that took over 3 s, or a hidden canvas, is treated like an
						// interruption: pause and resume set needsRestore for restoreAfterPause.
						if (!suspended && (System.currentTimeMillis() - lastFrameTime > 3000L || !gameCanvas.isShown())) {
							pause();
							resume();
						}

						restoreAfterPause();
						// Aims at about 50 ms per frame, e.g. 12 ms of work sleeps 38 ms; frames
						// longer than 30 ms still sleep 20 ms.
						if (GameConstants.useServiceRepaints > 0) {
							long elapsed;
							if ((elapsed = System.currentTimeMillis() - frameStart) > 30L) {
								Thread.sleep(20L);
							} else {
								Thread.sleep(50L - elapsed);
							}
						}
					}
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}

		// Reached once running is false, whether loading or play ended it.
		sound.release();
		midlet.quit();
	}

	/**
	 * Sets up a new game on level n: reloads the level layout if flagged, shuffles and prepares
	 * the deal, updates slot 1's statistics, saves, and resets the timer and selection.
	 */
	public final void startLevel(int n) {
		try {
			level = n;
			busy = true;
			sound.stopSound();
			if (controller.needsUpdate) {
				controller.loadLevel(controller.selectedSlot);
				controller.needsUpdate = false;
			}

			// shuffleTiles needs the layout's slots marked 100, which loadLevel is expected to
			// have put in tiles.
			shuffleTiles();
			cursorX = 0;
			cursorY = 0;
			// Player slot 1 gets today's date as its last game's day, month and year.
			if (controller.currentPlayer != 0) {
				Calendar calendar = Calendar.getInstance();
				controller.players[1].day = calendar.get(Calendar.DAY_OF_MONTH);
				controller.players[1].month = calendar.get(Calendar.MONTH) + 1;
				controller.players[1].year = calendar.get(Calendar.YEAR);
				// An unfinished timed game saved in slot 1 counts as played once a new level
				// replaces it.
				if (controller.players[1].hasSavedGame && controller.players[1].savedMode == 1) {
					controller.players[1].gamesPlayed++;
				}
			}

			// Starting a level discards the current player's saved game, and the change is saved
			// at once.
			controller.players[controller.currentPlayer].hasSavedGame = false;
			persistData(false);
			// Timed games start with one second per tile and a bar twice that long; e.g. 120 tiles
			// give 120 s left on a 240 s bar, so the bar starts half full.
			if (mode == 0) {
				timeLeft = 0;
			} else {
				timeLeft = tileCount * 1000;
				timeLimit = timeLeft << 1;
			}

			System.gc();
			controller.setScreen(-2);
			busy = false;
			hinting = false;
			selectCount = 0;
			lastFrameTime = lastTick = System.currentTimeMillis();
			needsRedraw = true;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Restores the current player's saved board and state, then enters play directly at phase -2,
	 * with no shuffle or deal.
	 */
	public final void resumeGame() {
		busy = true;
		sound.stopSound();
		controller.players[controller.currentPlayer].getTiles(tiles);
		level = controller.players[controller.currentPlayer].savedLevel;
		mode = controller.players[controller.currentPlayer].savedMode;
		timeLeft = controller.players[controller.currentPlayer].savedTime;
		// Bar scale comes from the level's tile count: twice that many seconds, in
		// milliseconds.
		timeLimit = controller.levelTiles[level] * 1000 << 1;
		tileCount = controller.players[controller.currentPlayer].savedTileCount;
		cursorX = controller.players[controller.currentPlayer].savedCursorX;
		cursorY = controller.players[controller.currentPlayer].savedCursorY;
		if (controller.currentPlayer != 0) {
			Calendar calendar = Calendar.getInstance();
			controller.players[1].day = calendar.get(Calendar.DAY_OF_MONTH);
			controller.players[1].month = calendar.get(Calendar.MONTH) + 1;
			controller.players[1].year = calendar.get(Calendar.YEAR);
		}

		lastDirection = 0;
		hinting = false;
		selectCount = 0;
		System.gc();
		controller.setScreen(-2);
		needsRedraw = true;
		phase = -2;
		lastTick = System.currentTimeMillis();
		busy = false;
	}

	/**
	 * Records the slots marked 100 in tiles, picks distinct kinds for them, and simulates play by
	 * removing random free pairs, clearing tiles as it goes. It then sorts the slots so that
	 * dealPair places the last removed pair first.
	 */
	public final void shuffleTiles() {
		int count = 0;
		for (int layer = 1; layer < 5; layer++) {
			for (int row = 0; row < 5; row++) {
				for (int col = 0; col < 8; col++) {
					// Each marked slot becomes one tile, so count is the number of tiles this
					// level deals.
					if (tiles[col][row][layer] == 100) {
						count++;
					}
				}
			}
		}

		tileCount = count;
		tileXs = new byte[count];
		tileYs = new byte[count];
		tileLayers = new byte[count];
		pairIds = new byte[count];
		int index = 0;
		for (int layer = 1; layer < 5; layer++) {
			for (int row = 0; row < 5; row++) {
				for (int col = 0; col < 8; col++) {
					if (tiles[col][row][layer] == 100) {
						tileXs[index] = (byte) col;
						tileYs[index] = (byte) row;
						tileLayers[index] = (byte) layer;
						pairIds[index] = -1;
						index++;
					}
				}
			}
		}

		// One kind serves four tiles, or six above 70 tiles, rounded up: 72 tiles give 72/6 = 12
		// kinds, and 42 tiles give 10 + 1 = 11 kinds.
		int divisor = 4;
		if (count > 70) {
			divisor = 6;
		}

		poolSize = count / divisor + (count % divisor == 0 ? 0 : 1);
		tileKindPool = new byte[poolSize];
		// Draws kinds from 0 to 41 and retries duplicates; at most 27 kinds are needed, so
		// distinct ones are always found.
		for (int p = 0; p < poolSize; p++) {
			int unique  = 0;
			while (unique == 0) {
				unique = 1;
				int kind = Math.abs(random.nextInt() % tileKindCount);
				for (int k = 0; k < p; k++) {
					if (tileKindPool[k] == kind) {
						unique = 0;
					}
				}

				if (unique != 0) {
					tileKindPool[p] = (byte) kind;
				}
			}
		}

		// Removes free tiles pair by pair so that the deal order is always solvable
		int pendingCount = 0;
		int firstIndex = 0;
		for (int pair = 0; pair < (count >> 1); pair++) {
			int placed = 0;
			while (placed == 0) {
				// The last pair takes every slot still unassigned, without the freeness checks.
				if (pair == (count >> 1) - 1) {
					for (int k = 0; k < count; k++) {
						if (pairIds[k] == -1) {
							pairIds[k] = (byte) pair;
						}
					}

					placed = 1;
				} else {
					int candidate = Math.abs(random.nextInt() % count);
					if (pairIds[candidate] > -1) {
						continue;
					}

					// Rejects the pending first tile's own cell, since that tile is still on the
					// board and could be picked again.
					if (pendingCount == 1 && tileXs[candidate] == tileXs[firstIndex] && tileYs[candidate] == tileYs[firstIndex]) {
						continue;
					}

					// The slot must be uncovered: the layer above it must be empty (-1).
					if (tileLayers[candidate] < 4 && tiles[tileXs[candidate]][tileYs[candidate]][tileLayers[candidate] + 1] != -1) {
						continue;
					}

					if (!isFree(tileXs[candidate], tileYs[candidate])) {
						continue;
					}

					// The first free tile of a pair waits here, still on the board, until a
					// partner is found.
					if (pendingCount == 0) {
						pendingCount++;
						firstIndex = candidate;
						placed = 0;
						continue;
					}

					// Both tiles leave the board so that the tiles they uncovered or freed can be
					// picked next; a column whose top layer index falls to 1 or below becomes
					// empty (-1).
					pairIds[firstIndex] = (byte) pair;
					tiles[tileXs[firstIndex]][tileYs[firstIndex]][tileLayers[firstIndex]] = -1;
					if (tiles[tileXs[firstIndex]][tileYs[firstIndex]][0] > 1) {
						tiles[tileXs[firstIndex]][tileYs[firstIndex]][0]--;
					} else {
						tiles[tileXs[firstIndex]][tileYs[firstIndex]][0] = -1;
					}

					pairIds[candidate] = (byte) pair;
					tiles[tileXs[candidate]][tileYs[candidate]][tileLayers[candidate]] = -1;
					if (tiles[tileXs[candidate]][tileYs[candidate]][0] > 1) {
						tiles[tileXs[candidate]][tileYs[candidate]][0]--;
					} else {
						tiles[tileXs[candidate]][tileYs[candidate]][0] = -1;
					}

					pendingCount = 0;
					placed = 1;
				}
			}
		}

		// Sorts by pairIds, highest first, moving each slot's position and layer with it; ids 0,
		// 1, 2 become 2, 1, 0, so the two entries of a pair stay next to each other.
		for (int i = 0; i < count; i++) {
			for (int j = i; j < count; j++) {
				if (pairIds[j] > pairIds[i]) {
					byte tmpPair = pairIds[j];
					pairIds[j] = pairIds[i];
					pairIds[i] = tmpPair;
					byte tmpX = tileXs[j];
					tileXs[j] = tileXs[i];
					tileXs[i] = tmpX;
					byte tmpY = tileYs[j];
					tileYs[j] = tileYs[i];
					tileYs[i] = tmpY;
					byte tmpLayer = tileLayers[j];
					tileLayers[j] = tileLayers[i];
					tileLayers[i] = tmpLayer;
				}
			}
		}

		poolIndex = 0;
		placeIndex = 0;
		boardReady = true;
	}

	/**
	 * A column is free when it is on the left or right edge, or when it has tiles and its left and
	 * right neighbors are not both filled on its top layer.
	 */
	public final boolean isFree(int col, int row) {
		if (col == 0 || col == columnCount - 1) {
			return true;
		}

		byte top;
		if ((top = tiles[col][row][0]) <= 0) {
			return false;
		}

		if (tiles[col - 1][row][top] != -1 && tiles[col + 1][row][top] != -1) {
			return false;
		}

		return true;
	}

	/**
	 * Returns the kind on top of a cell, or -1 when the cell is off the board or empty; during the
	 * deal this can be 100, so callers check the range.
	 */
	public final int tileAt(int col, int row) {
		if (col < 0 || col >= columnCount || row < 0 || row >= rowCount) {
			return -1;
		}

		byte top;
		if ((top = tiles[col][row][0]) < 1) {
			return -1;
		}

		return tiles[col][row][top];
	}

	/**
	 * Ends a cleared level: the untimed game only shows screen 23 and returns without saving,
	 * while the timed game scores the seconds left, updates slot 1's statistics and saves.
	 */
	public final void onLevelWon() {
		controller.players[controller.currentPlayer].hasSavedGame = false;
		phase = 1;
		controller.selectedSlot = level;
		if (mode == 0) {
			sound.play(3);
			controller.enterScreen(23, 0);
			return;
		} else {
			timeLeft /= 1000;
			// Only a time above the level's stored result becomes the new result and shows screen
			// 24.
			if (timeLeft > controller.localResults[level]) {
				controller.localResults[level] = timeLeft;
				sound.play(4);
				controller.enterScreen(24, 0);
			} else {
				sound.play(3);
				controller.enterScreen(23, 0);
			}

			if (controller.currentPlayer != 0) {
				if (controller.players[1].gamesPlayed > 0) {
					// Keeps a running average over gamesPlayed games; e.g. average 40 over 3 games plus
					// 60 gives (120+60)/4 = 45.
					controller.players[1].averageResult = (controller.players[1].averageResult * controller.players[1].gamesPlayed + timeLeft) / (controller.players[1].gamesPlayed + 1);
				} else {
					controller.players[1].averageResult = timeLeft;
				}

				if (controller.players[1].bestResult < timeLeft) {
					controller.players[1].bestResult = timeLeft;
				}

				controller.players[1].gamesPlayed++;
				controller.players[1].gamesWon++;
			}
		}

		persistData(false);
	}

	/**
	 * Ends a game that ran out of time or moves, showing screen 25; for slot 1 the loss counts as
	 * a zero score, so an average of 45 over 4 games becomes 45*4/5 = 36.
	 */
	public final void onTimeUp() {
		controller.players[controller.currentPlayer].hasSavedGame = false;
		if (controller.currentPlayer != 0) {
			if (controller.players[1].gamesPlayed > 0) {
				controller.players[1].averageResult = controller.players[1].averageResult * controller.players[1].gamesPlayed / (controller.players[1].gamesPlayed + 1);
			} else {
				controller.players[1].averageResult = 0;
			}

			controller.players[1].gamesPlayed++;
		}

		persistData(false);
		sound.play(5);
		phase = 1;
		controller.selectedSlot = level;
		needsRedraw = true;
		controller.enterScreen(25, 0);
	}

	/**
	 * During loading the second soft key ends the loop, which stops loading and quits; otherwise the
	 * key is stored for the game thread, with '*' and '#' and the alternate soft key codes folded
	 * onto the two soft keys.
	 */
	public final void handleKey(int key) {
		if (phase == 0 && key == GameConstants.softKey2) {
			running = false;
		} else {
			keyPending = true;
			// 42 and 35 are the key codes of '*' and '#'.
			if (key == GameConstants.softKey11 || key == 42) {
				key = GameConstants.softKey1;
			} else if (key == GameConstants.softKey22 || key == 35) {
				key = GameConstants.softKey2;
			}

			pendingKey = key;
		}
	}

	/**
	 * Drops any pending or latched key; the argument is not used.
	 */
	public final void clearKeyState(int ignored) {
		keyQueued = false;
		keyLatched = false;
		keyPending = false;
		pendingKey = 0;
	}

	/**
	 * Runs after each dispatched key.
	 */
	private void latchKey() {
		keyLatched = true;
		if (keyQueued) {
			clearKeyState(0);
		}
	}

	/**
	 * Stores the running game in the current player's slot, saves it and returns to menu screen 1;
	 * resumeGame reads the same fields back.
	 */
	private void suspendToMenu() {
		controller.players[controller.currentPlayer].setTiles(tiles);
		controller.players[controller.currentPlayer].savedLevel = level;
		controller.players[controller.currentPlayer].savedMode = mode;
		controller.players[controller.currentPlayer].savedTime = timeLeft;
		controller.players[controller.currentPlayer].savedTileCount = tileCount;
		controller.players[controller.currentPlayer].savedCursorX = cursorX;
		controller.players[controller.currentPlayer].savedCursorY = cursorY;
		controller.players[controller.currentPlayer].hasSavedGame = true;
		persistData(false);
		controller.enterScreen(1, 0);
		phase = 1;
		clearKeyState(0);
	}

	/**
	 * Handles one key in play: the second soft key suspends to the menu, soft keys 1 and 3 or '5'
	 * pick tiles, '0' asks for a hint, and digits or game actions move the cursor. Keys are
	 * ignored during the deal.
	 */
	public final void processKey(int key) {
		if (key == 0) {
			return;
		} else if (phase == 3) {
			return;
		} else {
			// Any key except '0' removes the hint highlight.
			if (hinting && key != 48) {
				needsRedraw = true;
				hinting = false;
			}

			if (key == GameConstants.softKey2) {
				suspendToMenu();
			} else {
				if (key == GameConstants.softKey1 || key == GameConstants.softKey3 || key == 53) {
					int col = cursorX;
					int row = cursorY;
					// Only free columns can be picked; others play sound 2.
					if (!isFree(col, row)) {
						sound.play(2);
						return;
					}

					if (selectCount == 0) {
						selection[0] = col;
						selection[1] = row;
						selectCount = 1;
						sound.play(0);
						needsRedraw = true;
					} else if (selectCount == 1) {
						if (col == selection[0] && row == selection[1]) {
							selectCount = 0;
							needsRedraw = true;
							return;
						}

						// A different kind drops the first pick, and the call on '5' makes this
						// tile the new first pick.
						if (tileAt(col, row) != tileAt(selection[0], selection[1])) {
							selectCount = 0;
							needsRedraw = true;
							processKey(53);
							return;
						}

						// The match removes the top tile of each column and lowers the top index,
						// and a column left with no tiles becomes -1.
						byte firstTop = tiles[selection[0]][selection[1]][0];
						byte secondTop = tiles[col][row][0];
						tiles[selection[0]][selection[1]][firstTop] = -1;
						tiles[col][row][secondTop] = -1;
						if (firstTop <= 1) {
							tiles[selection[0]][selection[1]][0] = -1;
						} else {
							tiles[selection[0]][selection[1]][0]--;
						}

						if (secondTop <= 1) {
							tiles[col][row][0] = -1;
						} else {
							tiles[col][row][0]--;
						}

						selectCount = 0;
						needsRedraw = true;
						// A match adds 4 s to the timed game.
						if (mode == 1) {
							timeLeft += 4000;
						}

						sound.play(1);
						tileCount -= 2;
						// All tiles gone wins; no pair left ends the game as if time ran out,
						// after painting the final board. hasHint also moves the hint cells here.
						if (tileCount == 0) {
							onLevelWon();
						} else if (!hasHint()) {
							gameCanvas.repaint();
							needsRedraw = true;
							gameCanvas.serviceRepaints();
							onTimeUp();
						} else if (secondTop <= 1) {
							moveToFirstFree();
						}
					}

					clearKeyState(0);
				}

				// A hint costs 10 s in the timed game, floored at zero, and only when a pair
				// exists.
				if (key == 48) {
					sound.play(6);
					if (hasHint()) {
						selectCount = 0;
						needsRedraw = true;
						if (mode == 1) {
							timeLeft -= 10000;
							if (timeLeft < 0) {
								timeLeft = 0;
							}
						}

						hinting = true;
					}

					clearKeyState(0);
				}

				if (buffer == null) {
					needsRedraw = true;
				}

				// Each direction accepts a digit key or a value equal to the MIDP Canvas game
				// action (LEFT 2, RIGHT 5, UP 1, DOWN 6); pressing the same direction again flips
				// sameDirection.
				if (key == 52 || key == 2) {
					if (lastDirection == 3) {
						sameDirection = !sameDirection;
					} else {
						sameDirection = false;
						lastDirection = 3;
					}

					moveCursorHorizontal(-1);
				} else if (key == 54 || key == 5) {
					if (lastDirection == 4) {
						sameDirection = !sameDirection;
					} else {
						sameDirection = false;
						lastDirection = 4;
					}

					moveCursorHorizontal(1);
				} else if (key == 50 || key == 1) {
					if (lastDirection == 1) {
						sameDirection = !sameDirection;
					} else {
						sameDirection = false;
						lastDirection = 1;
					}

					moveCursorVertical(-1);
				} else if (key == 56 || key == 6) {
					if (lastDirection == 2) {
						sameDirection = !sameDirection;
					} else {
						sameDirection = false;
						lastDirection = 2;
					}

					moveCursorVertical(1);
				} else if (key == 49) {
					if (lastDirection == 5) {
						sameDirection = !sameDirection;
					} else {
						sameDirection = false;
						lastDirection = 5;
					}

					moveCursorNear(-1, -1);
				} else if (key == 51) {
					if (lastDirection == 6) {
						sameDirection = !sameDirection;
					} else {
						sameDirection = false;
						lastDirection = 6;
					}

					moveCursorNear(1, -1);
				} else if (key == 55) {
					if (lastDirection == 7) {
						sameDirection = !sameDirection;
					} else {
						sameDirection = false;
						lastDirection = 7;
					}

					moveCursorNear(-1, 1);
				} else if (key == 57) {
					if (lastDirection == 8) {
						sameDirection = !sameDirection;
					} else {
						sameDirection = false;
						lastDirection = 8;
					}

					moveCursorNear(1, 1);
				}

			}
		}
	}

	/**
	 * Moves the cursor to the nearest tile in the given horizontal direction, wrapping once across
	 * the board edge. The column step grows until the best tile's row offset is no larger than the
	 * step. It only returns once some tile is found, so the board must hold at least one.
	 */
	private void moveCursorHorizontal(int direction) {
		int lo = 0;
		int hi = rowCount - 1;
		int step = 1;
		int best = -1;
		int bestCol = 0;
		int bestRow = 0;
		while (true) {
			for (int row = lo; row <= hi; row++) {
				int col = cursorX + direction * step;
				int rowValue = row;
				int penalty = 0;
				// Reaching a tile by wrapping past the right edge costs 100, so tiles on the near
				// side win.
				if (col > columnCount - 1) {
					penalty = 100;
				}

				int wrapped = wrapColumn(col);
				int tile;
				if ((tile = tileAt(wrapped, rowValue)) >= 0 && tile < 42) {
					// Cost is the squared row offset plus the squared step. sameDirection decides
					// whether ties go to the first or the last row scanned, and the two directions
					// use opposite defaults.
					int dist = (rowValue - cursorY) * (rowValue - cursorY) + step * step + penalty;
					if (best == -1 || (direction > 0 && (sameDirection ? best >= dist : best > dist)) || (direction < 0 && (sameDirection ? best > dist : best >= dist))) {
						best = dist;
						bestCol = wrapped;
						bestRow = rowValue;
					}
				}
			}

			if (best > -1) {
				// Example: cursor at (3,2) moving right, only (4,0) at step 1 costs 4+1 = 5 with
				// row offset 2 > 1, so rows narrow to 1..3 and step 2 finds (5,2) at cost 4, which
				// is accepted.
				if (Math.abs(bestRow - cursorY) <= step) {
					if (direction * bestRow < direction * cursorY) {
						lastDirection = direction > 0 ? 4 : 3;
					} else {
						lastDirection = 0;
					}

					cursorX = bestCol;
					cursorY = bestRow;
					return;
				}

				// Later steps only scan rows closer than the current best, since those are the
				// only ones that can still cost less.
				if ((lo = cursorY - (Math.abs(bestRow - cursorY) - 1)) < 0) {
					lo = 0;
				}

				if ((hi = cursorY + (Math.abs(bestRow - cursorY) - 1)) >= rowCount) {
					hi = rowCount - 1;
				}
			}

			step++;
		}
	}

	/**
	 * Same search as moveCursorHorizontal with rows and columns swapped: rows step away from the
	 * cursor, columns are scanned and narrowed, and wrapping past the bottom costs 100.
	 */
	private void moveCursorVertical(int direction) {
		int lo = 0;
		int hi = columnCount - 1;
		int step = 1;
		int best = -1;
		int bestCol = 0;
		int bestRow = 0;
		while (true) {
			for (int col = lo; col <= hi; col++) {
				int column = col;
				int row = cursorY + direction * step;
				int penalty = 0;
				if (row > rowCount - 1) {
					penalty = 100;
				}

				int wrappedRow = wrapRow(row);
				int tile;
				if ((tile = tileAt(column, wrappedRow)) >= 0 && tile < 42) {
					int dist = (column - cursorX) * (column - cursorX) + step * step + penalty;
					if (best == -1 || (direction > 0 && (sameDirection ? best > dist : best >= dist)) || (direction < 0 && (sameDirection ? best >= dist : best > dist))) {
						best = dist;
						bestCol = column;
						bestRow = wrappedRow;
					}
				}
			}

			if (best > -1) {
				if (Math.abs(bestCol - cursorX) <= step) {
					if (direction * bestCol > direction * cursorX) {
						lastDirection = direction > 0 ? 2 : 1;
					} else {
						lastDirection = 0;
					}

					cursorX = bestCol;
					cursorY = bestRow;
					return;
				}

				if ((lo = cursorX - (Math.abs(bestCol - cursorX) - 1)) < 0) {
					lo = 0;
				}

				if ((hi = cursorX + (Math.abs(bestCol - cursorX) - 1)) >= columnCount) {
					hi = columnCount - 1;
				}
			}

			step++;
		}
	}

	/**
	 * Writes nextX and nextY: the offsets radius minus offsetA and radius minus offsetB are turned
	 * into the quadrant given by dirX and dirY, swapping the two offsets in the mixed-sign
	 * quadrants.
	 */
	private void computeOffset(int dirX, int dirY, int radius, int offsetA, int offsetB) {
		int offsetX = radius - offsetA;
		int offsetY = radius - offsetB;
		if (dirX > 0) {
			if (dirY > 0) {
				nextX = cursorX + offsetX;
				nextY = cursorY + offsetY;
			} else {
				nextX = cursorX + offsetY;
				nextY = cursorY - offsetX;
			}
		} else if (dirY > 0) {
			nextX = cursorX - offsetY;
			nextY = cursorY + offsetX;
		} else {
			nextX = cursorX - offsetX;
			nextY = cursorY - offsetY;
		}
	}

	/**
	 * Moves diagonally: first to the diagonal neighbor if it holds a tile, else over growing radii
	 * from 2 to twice the column count, in two passes that cover either side of the diagonal. The
	 * cursor stays put if nothing is found.
	 */
	private void moveCursorNear(int dirX, int dirY) {
		int tile;
		if ((tile = tileAt(cursorX + dirX, cursorY + dirY)) >= 0 && tile < 42) {
			cursorY += dirY;
			cursorX += dirX;
			return;
		}

		int radius = 2;
		nextX = 0;
		nextY = 0;
		for (; radius < columnCount * 2; radius++) {
			int bestScore = -1;
			int bestCol = 0;
			int bestRow = 0;
			for (int step = 1; step < radius; step++) {
				// sameDirection swaps which side of the diagonal is searched first. E.g.
				// down-right at radius 2 checks (x+2,y+1) first and then (x+2,y+2) and (x+1,y+2);
				// with the flag set, (x+1,y+2) first.
				if (sameDirection) {
					computeOffset(dirX, dirY, radius, step, 0);
				} else {
					computeOffset(dirX, dirY, radius, 0, step);
				}

				nextX = wrapColumn(nextX);
				nextY = wrapRow(nextY);

				int tileHere;
				if ((tileHere = tileAt(nextX, nextY)) >= 0 && tileHere < 42) {
					// Offsets close to half the radius score lowest, so cells nearer the diagonal
					// win.
					int score = step * step + (radius - step) * (radius - step);
					if (bestScore == -1 || bestScore > score) {
						bestScore = score;
						bestCol = nextX;
						bestRow = nextY;
					}
				}
			}

			if (bestScore > -1) {
				cursorX = bestCol;
				cursorY = bestRow;
				// Only a hit in the first pass keeps this diagonal's code, so a repeat can flip
				// sameDirection; a hit in the second pass resets it to 0.
				if (dirX > 0) {
					if (dirY > 0) {
						lastDirection = 8;
					} else {
						lastDirection = 6;
					}
				} else if (dirY > 0) {
					lastDirection = 7;
				} else {
					lastDirection = 5;
				}

				return;
			}

			for (int step = 0; step < radius; step++) {
				if (sameDirection) {
					computeOffset(dirX, dirY, radius, 0, step);
				} else {
					computeOffset(dirX, dirY, radius, step, 0);
				}

				nextX = wrapColumn(nextX);
				nextY = wrapRow(nextY);

				int tileHere;
				if ((tileHere = tileAt(nextX, nextY)) >= 0 && tileHere < 42) {
					int score = step * step + (radius - step) * (radius - step);
					if (bestScore == -1 || bestScore > score) {
						bestScore = score;
						bestCol = nextX;
						bestRow = nextY;
					}
				}
			}

			if (bestScore > -1) {
				cursorX = bestCol;
				cursorY = bestRow;
				lastDirection = 0;
				return;
			}
		}
	}

	/**
	 * Wraps by one board width only: -1 becomes 7 and 8 becomes 0, but 17 becomes 9, which tileAt
	 * then rejects.
	 */
	private int wrapColumn(int column) {
		if (column < 0) {
			column += columnCount;
		}

		if (column >= columnCount) {
			column -= columnCount;
		}

		return column;
	}

	private int wrapRow(int row) {
		if (row < 0) {
			row += rowCount;
		}

		if (row >= rowCount) {
			row -= rowCount;
		}

		return row;
	}

	/**
	 * Checks the cells at total row-plus-column distance radius from the cursor in one quadrant,
	 * without wrapping, scoring k*k + (radius-k)*(radius-k). The score is carried in and out so
	 * that four calls share one minimum, and bestX, bestY change only on a strict improvement.
	 */
	private int findNearestTile(int best, int dirX, int dirY, int radius) {
		for (int k = radius; k >= 0; k--) {
			int x = cursorX + dirX * (radius - k);
			int y = cursorY + dirY * k;
			int tile;
			if ((tile = tileAt(x, y)) >= 0 && tile < 42) {
				int score = k * k + (radius - k) * (radius - k);
				if (best == -1 || best > score) {
					best = score;
					bestX = x;
					bestY = y;
				}
			}
		}

		return best;
	}

	/**
	 * Moves the cursor to a nearest cell holding a tile, by growing row-plus-column distance up to
	 * twice the column count; the first radius with any hit wins. The cell need not be free.
	 */
	public final void moveToFirstFree() {
		for (int radius = 1; radius <= 2 * columnCount; radius++) {
			int best = -1;
			bestX = 0;
			bestY = 0;
			best = findNearestTile(best, -1, -1, radius);
			best = findNearestTile(best, -1, 1, radius);
			best = findNearestTile(best, 1, -1, radius);
			best = findNearestTile(best, 1, 1, radius);
			if (best > -1) {
				cursorX = bestX;
				cursorY = bestY;
				return;
			}
		}
	}

	/**
	 * Redraws the whole board into the buffer only when a redraw or restore is pending, then shows
	 * it with the soft-key labels, the HUD and the cursor.
	 */
	private void drawBoard(Graphics graphics) {
		if (needsRedraw || needsRestore) {
			needsRedraw = false;
			bufferGraphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
			// Rows go top to bottom, columns left to right and layers bottom up, so later tiles
			// overlap earlier ones; each layer shifts up and left by borderSize.
			for (int row = 0; row < 5; ++row) {
				for (int col = 0; col < 8; ++col) {
					for (int layer = 1; layer < 5; ++layer) {
						byte kind = tiles[col][row][layer];
						boolean highlighted = false;
						if (kind >= 0 && kind < tileKindCount) {
							if (hinting) {
								if (hintX1 != col || hintY1 != row) {
									highlighted = hintX2 == col && hintY2 == row;
								} else {
									highlighted = true;
								}
							} else if (selectCount > 0 && selection[0] == col && selection[1] == row
									&& tiles[col][row][0] == layer) {
								highlighted = true;
							}

							bufferGraphics.setClip(
									GameConstants.cellsCenterX + (GameConstants.cellW - GameConstants.borderSize) * col - GameConstants.borderSize * (layer - 1),
									GameConstants.dotY + (GameConstants.cellH - GameConstants.borderSize) * row - GameConstants.borderSize * (layer - 1),
									GameConstants.cellW, GameConstants.cellH);
							// The tile frame is skipped only when the neighbors to the right,
							// below and below-right on the same layer are all filled and this is
							// not the top layer.
							if (layer == tiles[col][row][0] || col + 1 == 8 || row + 1 == 5 || col + 1 < 8
									&& row + 1 < 5 && tiles[col + 1][row + 1][layer] == -1 || col + 1 < 8
									&& tiles[col + 1][row][layer] == -1 || row + 1 < 5 && tiles[col][row + 1][layer] == -1) {
								bufferGraphics.drawImage(emptyTileImages[highlighted ? 1 : 0],
										bufferGraphics.getClipX(), bufferGraphics.getClipY(), 0);
							}

							if (layer == tiles[col][row][0]) {
								// Shift the tile sheet so that the wanted face lands in the clip
								int sheetX = GameConstants.cellsCenterX + (GameConstants.cellW - GameConstants.borderSize) * col
										- GameConstants.borderSize * (layer - 1) - GameConstants.cellW * (kind % 7);
								int sheetY = GameConstants.dotY + (GameConstants.cellH - GameConstants.borderSize) * row
										- GameConstants.borderSize * (layer - 1) - GameConstants.cellH * (kind / 7);
								bufferGraphics.drawImage(tileSheet, sheetX, sheetY, 20);
							}
						}
					}
				}
			}
		}

		// Labels go on top of the blit on screens taller than 160 pixels, and into the buffer
		// before the blit on 160 and 128; 36 and 40 anchor BOTTOM|LEFT and BOTTOM|RIGHT.
		if (buffer != null && GameConstants.screenHeight > 160) {
			graphics.drawImage(buffer, 0, 0, 0);
			smallFont.drawStringAligned(graphics, strings.getString(57), 10,
					GameConstants.bottomY, 36);
			smallFont.drawStringAligned(graphics, strings.getString(71),
					GameConstants.rightX, GameConstants.bottomY, 40);
		} else if (buffer != null && (GameConstants.screenHeight == 160 || GameConstants.screenHeight == 128)) {
			smallFont.drawStringAligned(bufferGraphics, strings.getString(57),
					10, GameConstants.bottomY, 36);
			smallFont.drawStringAligned(bufferGraphics, strings.getString(71),
					GameConstants.rightX, GameConstants.bottomY, 40);
			graphics.drawImage(buffer, 0, 0, 0);
		} else if (buffer != null) {
			graphics.drawImage(buffer, 0, 0, 0);
		}

		drawHud(graphics);
		byte top;
		// The cursor rises with its column's top layer; empty columns are drawn as layer 0.
		if (cursorX >= 0 && cursorY >= 0) {
			top = tiles[cursorX][cursorY][0];
		} else {
			top = 0;
		}

		if (top < 0) {
			top = 0;
		}

		graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		graphics.drawImage(cursorImage, GameConstants.cellsCenterX
				+ cursorX * (GameConstants.cellW - GameConstants.borderSize) - GameConstants.borderSize * (top - 1) - 9,
				GameConstants.dotY + cursorY * (GameConstants.cellH - GameConstants.borderSize) - GameConstants.borderSize
						* (top - 1) + (GameConstants.cellH >> 1), 20);
	}

	/**
	 * Draws the timer: a bar with seconds left in the timed game, or elapsed time as [h:]mm:ss
	 * otherwise. Without a back buffer, its area is first repainted from the background.
	 */
	public final void drawHud(Graphics graphics) {
		String prefix;
		int hours;
		int minutes;
		if (mode == 1) {
			if (buffer == null) {
				graphics.setClip(GameConstants.infoY + GameConstants.barWidth + 5, 0,
						GameConstants.screenWidth, GameConstants.infoGap + GameConstants.lineGap + 2);
				graphics.drawImage(background, 0, 0, 0);
			}

			smallFont.drawStringAligned(graphics,
					new StringBuffer().append(timeLeft / 1000).toString(),
					GameConstants.infoY + GameConstants.barWidth + 5, GameConstants.infoGap + GameConstants.lineGap + 2, 36);
			graphics.setColor(3080192);
			graphics.fillRect(GameConstants.infoY - 2, GameConstants.infoGap
					- 2, GameConstants.barWidth + 4, GameConstants.lineGap + 4);
			graphics.setColor(12328733);
			graphics.drawRect(GameConstants.infoY - 1, GameConstants.infoGap
					- 1, GameConstants.barWidth + 1, GameConstants.lineGap + 1);
			graphics.setColor(15859712);
			// Fill is proportional to timeLeft over timeLimit, e.g. 60 s left on a 240 s bar fills
			// a quarter.
			graphics.fillRect(GameConstants.infoY, GameConstants.infoGap,
					GameConstants.barWidth * timeLeft / timeLimit, GameConstants.lineGap);
		} else {
			prefix = "";
			// E.g. 3725000 ms gives hours 1, minutes 62 % 60 = 2 and seconds 3725 % 60 = 5, shown
			// as 1:02:05.
			if ((hours = timeLeft / 3600000) > 0) {
				prefix = new StringBuffer(String.valueOf(prefix)).append(hours).append(":").toString();
			}

			String text;
			if ((minutes = timeLeft / 60000 % 60) < 10) {
				text = new StringBuffer(String.valueOf(prefix)).append(
						"0").append(minutes).append(":").toString();
			} else {
				text = new StringBuffer(String.valueOf(prefix)).append(minutes).append(":").toString();
			}

			int seconds;
			if ((seconds = timeLeft / 1000 % 60) < 10) {
				text = new StringBuffer(String.valueOf(text)).append(
						"0").append(seconds).toString();
			} else {
				text = new StringBuffer(String.valueOf(text)).append(seconds).toString();
			}

			if (buffer == null) {
				graphics.setClip(8, 0, 100, GameConstants.infoGap + GameConstants.lineGap + 2);
				graphics.drawImage(background, 0, 0, 0);
			}

			smallFont.drawStringAligned(graphics,
					new StringBuffer(String.valueOf(strings.getString(86))).append(text).toString(),
					8, GameConstants.infoGap + GameConstants.lineGap + 2, 36);
		}

	}

	/**
	 * Places the next pair, two consecutive sorted slots with the same pool kind, raising each
	 * column's top index when needed. After the last slot it frees the deal arrays and starts
	 * play. tileCount must be even for the second index to exist.
	 */
	public final void dealPair() {
		tiles[tileXs[placeIndex]][tileYs[placeIndex]][tileLayers[placeIndex]] = tileKindPool[poolIndex];
		if (tiles[tileXs[placeIndex]][tileYs[placeIndex]][0] < tileLayers[placeIndex]) {
			tiles[tileXs[placeIndex]][tileYs[placeIndex]][0] = tileLayers[placeIndex];
		}

		placeIndex++;
		tiles[tileXs[placeIndex]][tileYs[placeIndex]][tileLayers[placeIndex]] = tileKindPool[poolIndex];
		if (tiles[tileXs[placeIndex]][tileYs[placeIndex]][0] < tileLayers[placeIndex]) {
			tiles[tileXs[placeIndex]][tileYs[placeIndex]][0] = tileLayers[placeIndex];
		}

		placeIndex++;
		// Kinds repeat in turn: 12 kinds for 36 pairs use each kind three times.
		poolIndex++;
		if (poolIndex >= poolSize) {
			poolIndex = 0;
		}

		if (placeIndex >= tileCount) {
			int firstTile;
			// If the cell at (0,0) holds no dealt tile, the cursor moves right to the nearest
			// tile.
			if ((firstTile = tileAt(0, 0)) < 0 || firstTile > 42) {
				moveCursorHorizontal(1);
			}

			tileKindPool = null;
			tileXs = null;
			tileYs = null;
			tileLayers = null;
			pairIds = null;
			System.gc();
			lastDirection = 0;
			sound.stopSound();
			boardReady = false;
			phase = -2;
		}

	}

	/**
	 * Draws a blank tile frame for every filled slot, giving the board shown during the deal.
	 */
	private void drawTileSlots(Graphics graphics) {
		for (int row = 0; row < 5; ++row) {
			for (int col = 0; col < 8; ++col) {
				for (int layer = 1; layer < 5; ++layer) {
					byte kind;
					if ((kind = tiles[col][row][layer]) >= 0 && kind < tileKindCount) {
						int slotX = GameConstants.cellsCenterX + (GameConstants.cellW - GameConstants.borderSize) * col - GameConstants.borderSize * (layer - 1);
						int slotY = GameConstants.dotY + (GameConstants.cellH - GameConstants.borderSize) * row - GameConstants.borderSize * (layer - 1);
						graphics.drawImage(emptyTileImages[0], slotX, slotY, 20);
					}
				}
			}
		}

		graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
	}

	/**
	 * Paints according to the phase: the loading title and bar, the board while playing or
	 * restoring, the deal view while boardReady is set, or the current menu screen. frameDone is
	 * always set on exit, even after an exception, so the loop never waits forever.
	 */
	public final void paintFrame(Graphics graphics) {
		try {
			if (suspended || initializing) {
				return;
			}

			if (buffer == null) {
				bufferGraphics = graphics;
			}

			// Marks that a paint happened after resume, which restoreAfterPause waits for.
			canDraw = true;
			if (phase == 0) {
				if (titleDrawn) {
					titleDrawn = false;
					bufferGraphics.drawImage(background, 0, 0, 0);
					bufferGraphics.drawImage(logo, 0, 0, 0);
					bigFont.drawStringAligned(bufferGraphics, strings.getString(90),
							GameConstants.sideMargin, GameConstants.innerHeight - 2, 36);
					bufferGraphics.setColor(3080192);
					bufferGraphics.fillRect(GameConstants.sideMargin - 2, GameConstants.innerHeight
							- 2, GameConstants.innerWidth + 4, GameConstants.listGap + 4);
					bufferGraphics.setColor(12328733);
					bufferGraphics.drawRect(GameConstants.sideMargin - 1, GameConstants.innerHeight
							- 1, GameConstants.innerWidth + 1, GameConstants.listGap + 1);
				}

				bufferGraphics.setColor(15859712);
				// The bar fills by percentage, e.g. 50 fills half of innerWidth.
				bufferGraphics.fillRect(GameConstants.sideMargin, GameConstants.innerHeight,
						GameConstants.innerWidth * progress / 100, GameConstants.listGap);
				if (buffer != null) {
					graphics.drawImage(buffer, 0, 0, 0);
				}
			} else if (needsRestore || phase != 1) {
				if (!boardReady) {
					if (needsRedraw || needsRestore) {
						bufferGraphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
						bufferGraphics.drawImage(background, 0, 0, 0);
						if (GameConstants.screenHeight > 116) {
							smallFont.drawStringAligned(graphics,
									strings.getString(57), 10, GameConstants.bottomY, 36);
							smallFont.drawStringAligned(graphics,
									strings.getString(71),
									GameConstants.rightX, GameConstants.bottomY, 40);
						}

						if (mode == 1) {
							if (GameConstants.screenHeight > 128) {
								smallFont.drawStringAligned(bufferGraphics,
										strings.getString(89),
										GameConstants.halfWidth, GameConstants.screenHeight - 16, 33);
							}

							smallFont.drawStringAligned(bufferGraphics,
									strings.getString(85), 8, GameConstants.infoGap + GameConstants.lineGap + 2, 36);
						}
					}

					drawBoard(graphics);
				} else {
					graphics.drawImage(background, 0, 0, 0);
					drawTileSlots(graphics);
				}
			} else {
				if (buffer != null) {
					controller.paintScreen(bufferGraphics);
					graphics.drawImage(buffer, 0, 0, 0);
				} else {
					controller.paintScreen(graphics);
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			frameDone = true;
		}

	}

	/**
	 * Looks for two free columns with the same top kind, scanning rows and columns from just after
	 * the last hint cell and wrapping around. It returns false on reaching the start cell again.
	 * hintX1, hintY1 move with each free candidate, so repeated hints cycle through pairs.
	 */
	public final boolean hasHint() {
		int hintCol = hintX1;
		int hintRowStart;
		int row = hintRowStart = hintY1;
		int col = hintCol + 1;
		while (row < 5) {
			while (col < 8) {
				if (row == hintRowStart && col == hintCol) {
					return false;
				}
				if (!isFree(col, row)) {
					col++;
					continue;
				}
				byte top;
				byte topLayer;
				// Kinds are at most 42, which skips slots still marked 100.
				if ((top = tiles[col][row][0]) > 0 && (topLayer = tiles[col][row][top]) <= 42) {
					hintX1 = col;
					hintY1 = row;
					byte firstTop = top;
					int row2 = row;
					int col2 = col + 1;
					// The partner search starts after the first tile, wraps, and gives up for this
					// tile when it comes back to it.
					search:	while (row2 < 5) {
						while (col2 < 8) {
							if (row2 == row && col2 == col) {
								break search;
							}
							if (!isFree(col2, row2)) {
								col2++;
								continue;
							}
							byte top2;
							byte topLayer2;
							if ((top2 = tiles[col2][row2][0]) > 0 && (topLayer2 = tiles[col2][row2][top2]) == tiles[hintX1][hintY1][firstTop]) {
								hintX2 = col2;
								hintY2 = row2;
								return true;
							}
							col2++;
						}
						col2 = 0;
						if (++row2 >= 5) {
							row2 = 0;
						}
					}
				}
				col++;
			}
			col = 0;
			if (++row == 5) {
				row = 0;
			}
		}
		return false;
	}

	/**
	 * Does nothing if already paused; stores the sound setting, mutes it and drops keys until
	 * resume.
	 */
	public final void pause() {
		if (suspended) {
			return;
		}
		suspended = true;
		soundSaved = soundFlags[0];
		soundFlags[0] = false;
		clearKeyState(0);
		sound.stopSound();
	}

	/**
	 * Restores the sound setting and restarts the frame clock; in play or on screens 25 and 1 it
	 * forces a restore after the next paint.
	 */
	public final void resume() {
		System.gc();
		clearKeyState(0);
		soundFlags[0] = soundSaved;
		lastFrameTime = System.currentTimeMillis();
		if (phase == -2 || controller.screenState == 25 || controller.screenState == 1) {
			canDraw = false;
			needsRestore = true;
			needsRedraw = true;
		}

		suspended = false;
	}

	/**
	 * After a pause during play the game is saved and left for menu screen 1; elsewhere the screen
	 * is only redrawn. lastTick resets so the pause is not counted.
	 */
	public final void restoreAfterPause() {
		if (needsRestore && canDraw) {
			if (phase == -2) {
				suspendToMenu();
			} else {
				needsRedraw = true;
			}

			needsRestore = false;
			lastTick = System.currentTimeMillis();
		}

	}

	/**
	 * Loads or saves record 1 of the "mahjong" record store: the sound flag, 16 level results, the
	 * player count and each player's data, in that order. Any failure, such as a missing store on
	 * first load, is ignored and leaves the current values.
	 */
	public final void persistData(boolean load) {
		RecordStore rs = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;

		try {
			int i;
			byte[] record;
			if (load) {
				rs = RecordStore.openRecordStore("mahjong", false);
				record = rs.getRecord(1);
				bais = new ByteArrayInputStream(record);
				dis = new DataInputStream(bais);
				soundFlags[0] = dis.readBoolean();

				for (i = 0; i < 16; ++i) {
					controller.localResults[i] = dis.readInt();
				}

				controller.playerCount = dis.readInt();

				for (i = 0; i < controller.playerCount; ++i) {
					controller.players[i].load(dis);
				}
			} else {
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
				dos.writeBoolean(soundFlags[0]);

				for (i = 0; i < 16; ++i) {
					dos.writeInt(controller.localResults[i]);
				}

				dos.writeInt(controller.playerCount);

				for (i = 0; i < controller.playerCount; ++i) {
					controller.players[i].save(dos);
				}

				record = baos.toByteArray();
				rs = RecordStore.openRecordStore("mahjong", true);

				try {
					// setRecord fails while record 1 does not exist yet, so the first save adds it
					// instead.
					rs.setRecord(1, record, 0, record.length);
				} catch (Exception setException) {
					try {
						rs.addRecord(record, 0, record.length);
					} catch (Exception addException) {
					}
				}
			}
		} catch (Exception exception) {
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}

				if (bais != null) {
					bais.close();
				}

				if (dis != null) {
					dis.close();
				}

				if (baos != null) {
					baos.close();
				}

				if (dos != null) {
					dos.close();
				}
			} catch (Exception closeException) {
			}

			System.gc();
		}

	}
}
