/*
 * Runs the game's screens from one state number, gameState, which a worker thread steps about
 * every 100 ms. Each pass of run calls runStateMachine to build menus, briefings and loading
 * screens, then processInput to feed keys and collect the next state, then repaints; paintFrame
 * draws whatever is current. Menus and dialogs live in a 64-slot widgets array, and removals
 * requested through queueWidget take effect in flushWidgets. parseLevelFile splits a level
 * resource into per-map-cell entries (levelCells) and spawn points (levelAttrs), buildEntityArrays
 * sizes a shared Enemy pool, loadCellEntities fills it for the hero's cell, and scrollMapToPlayer
 * moves the camera and switches cells. Progress sits in a five-record store named Player, opened
 * and closed through a use count.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class GameScreen implements Runnable {

	/**
	 * This block of public fields holds pixel positions and sizes for the menu, option, ranking
	 * and text-box layouts; the constructor sets every one of them. paintFrame itself uses fixed
	 * screen numbers (176 x 204).
	 */
	public int splashX;

	public int splashY;

	public int lineGap;

	public int rankingHeight;

	public int rankingWidth;

	public int rankingX;

	public int nameColumnX;

	public int scoreColumnX;

	public int rankingY;

	public int ingameBarX;

	public int ingameMenuX;

	public int ingameMenuY;

	public int loadingX;

	public int loadingY;

	public int lineHeight;

	public int menuStartX;

	public int menuStartY;

	public int buttonX;

	public int buttonY;

	public int buttonSpan;

	public int centerX;

	public int hudX;

	public int menuItemY;

	public int volumeBarWidth;

	public int soundOnX;

	public int soundOnY;

	public int volumeBarX;

	public int volumeBarY;

	public int panelHeight;

	public int panelWidth;

	public int bodyX;

	public int bodyY;

	public int tutorialX;

	public int tutorialY;

	public int optionX;

	public int optionY;

	/**
	 * startLevel sets these before building its tile lists: checkpointTile is 11 in both tiers,
	 * and doorTile is 10 in tier 3.
	 */
	public static int checkpointTile;

	public static int doorTile;

	/**
	 * Passed to every TextBox this class builds.
	 */
	public static int fontSize = Font.SIZE_MEDIUM;

	private Image logoFrame0;

	private Image logoFrame1;

	private boolean showIntro;

	/**
	 * Text for the bottom status strip. startLevel sets it to a growing run of > marks as loading
	 * advances and sets it to null at the end, which stops paintFrame drawing it.
	 */
	private String statusText = null;

	/**
	 * Shared handle to the Player store, null while closed. ensureRecordStore and
	 * releaseRecordStore keep saveCount as a use count, so nested users share one open handle.
	 */
	private static RecordStore saveStore = null;

	protected static boolean checkpointRefused = false;

	/**
	 * True from the continue entry (4353) until startLevel finishes. It makes 5120 keep the save,
	 * and it makes startLevel load the saved stage instead of stage 1.
	 */
	private volatile boolean continuing;

	/**
	 * When true, paintFrame fills the screen black after the tile map and before the widgets.
	 * startLevel clears it so that the map painted first is not covered.
	 */
	private boolean clearBackground;

	public static boolean noise = false;

	/**
	 * pauseGame sets it and resumeGame clears it. While it is set, onKeyPressed treats the next
	 * key as a resume request.
	 */
	public static volatile boolean paused = false;

	private boolean musicStarted;

	/**
	 * True after ensureRecordStore has seeded an empty store with placeholders, until saveRecord
	 * writes real data. While it is true, isSaveEmpty reports no save and unloadLevel deletes the
	 * store.
	 */
	private static boolean saveInitialized = false;

	private boolean introStarted;

	/**
	 * Set once processInput has read keys, and reset by startLevel. If the canvas is hidden after
	 * that, processInput pauses the game.
	 */
	private volatile boolean inputPolled;

	/**
	 * Set by requestPause. While it is set, processInput pauses on its next play tick, paintFrame
	 * shows the hero's hint box, and only keys with mask 0x20000000 or 0x40000000 resume.
	 */
	protected static volatile boolean pauseRequested = false;

	protected static boolean tutorialOn = false;

	private boolean scrollingUp;

	protected static GameCanvas canvas = null;

	/**
	 * Drawn and updated in index order from 0 to widgetCount - 1. registerWidget appends here, and
	 * once all 64 slots are taken it adds nothing.
	 */
	private static Component[] widgets;

	/**
	 * A pool sized by buildEntityArrays to the largest padded cell. Only the first entityCount
	 * slots belong to the current cell.
	 */
	public static Enemy[] entities;

	private static MusicPlayer soundManager = null;

	private volatile Thread gameThread;

	private SpriteImage backgroundSprite;

	private SpriteImage scannerSprite;

	/**
	 * The active menu or dialog. While it is non-null, processInput takes the next gameState from
	 * it instead of from the hero and widgets.
	 */
	public static volatile CompositeSprite menuBar = null;

	private static Operation midlet = null;

	protected static MissionScreen hero;

	protected static TileMap tileMap;

	/**
	 * Filled by queueWidget and emptied by flushWidgets.
	 */
	private static Component[] queuedWidgets;

	/**
	 * The spawn wave counter. spawnEnemies advances it and holds it at 9, unloadLevel resets it to
	 * 0, and saveProgress stores it as byte 0 of record 4.
	 */
	public static int progress = 0;

	/**
	 * levelAttrs[x][y] holds the five-byte opcode-29 entries of map cell (x, y), which
	 * spawnEnemies uses in turn as spawn data. It is null for cells that have none.
	 */
	private static int[][][][] levelAttrs;

	protected static int[] fieldMasks = { 13, 13, 13, 13, 13, 62914575, 15, 15, 15, 15, 15, 4202527, 15,
			4440079, 4440079, 4202527, 8223, 5775391, 2105375, 2105375, 786447, 4202527, 67117087, 15, 8191,
			8191, 8191, 67109407, 67109407 };

	/**
	 * The cell the hero is in. A cell is 288 x 312 pixels, so x 650 lies in cell column 2.
	 */
	protected static int mapCellX;

	protected static int mapCellY;

	private static int queuedCount;

	public static int spawnBudget;

	private static int widgetCount;

	protected static int entityCount = 0;

	/**
	 * Screen state. Negative values are startup and idle states, 0 is play, and 1 to 9 end a stage
	 * or the game. 4096 and up are title-menu entries, 5120 to 5123 are briefing and loading, and
	 * 8445 to 8451 are option changes.
	 */
	public static int gameState;

	/**
	 * Briefing state (5120-5122) that the loading state 5123 passes to startLevel.
	 */
	private volatile int pendingState;

	private volatile int idleTicks;

	/**
	 * The top y of the scanner image during the -3 intro slide. paintFrame adds 5 each frame, and
	 * onKeyPressed jumps it to 204 to end the slide.
	 */
	private int panelOffset;

	/**
	 * explode sets it to 50, and processInput counts it down each play tick. -1 means no countdown
	 * is running.
	 */
	public static int noiseTimer = -1;

	protected static int soldierHealth = 1;

	/**
	 * The mission group (1 to 3) and the stage within it. Together they pick the briefing text and
	 * level files, and record 3 stores both.
	 */
	public static volatile int tier;

	/**
	 * The length of the Enemy pool: the largest padded entry count of any cell.
	 */
	private static int maxEntities;

	/**
	 * The dimensions of levelCells along x and y. scrollMapToPlayer uses them as bounds when it
	 * switches cells.
	 */
	private static int rowCount;

	private static int colCount;

	private int selectedOption;

	private static int scrollDir;

	protected static int maxLives = 6;

	/**
	 * The ticks left after a cell switch, or -1 for none. While it is 0 or more, processInput
	 * holds the hero paused and counts it down, paintFrame blanks the screen, and the in-game menu
	 * cannot open.
	 */
	private int cooldown;

	/**
	 * levelCells[x][y] lists the entries of map cell (x, y). Each entry starts with its kind and
	 * its slot index, and null slots are free or removed.
	 */
	private static int[][][][] levelCells;

	public static volatile int stageVariant;

	public static int bossTimer = -1;

	private volatile int frameSleep;

	private static int saveCount = 0;

	private Component[] menuWidgets;

	/**
	 * paintFrame increments this before testing it: below 25 it draws logoFrame0 and below 50
	 * logoFrame1. From 50 on, the first paint ends the intro and starts track 0.
	 */
	private int introFrame = 50;

	/**
	 * Only sets fields and loads the logo images; the game thread starts in startThread. canvas
	 * and midlet are static, so the last instance built sets them for every static method.
	 * gameState -4 makes run's first tick build the loading and splash sprites.
	 */
	public GameScreen(Operation midletArg, GameCanvas canvasArg) {
		logoFrame0 = null;
		logoFrame1 = null;
		showIntro = true;
		gameThread = null;
		frameSleep = 0;
		inputPolled = false;
		idleTicks = 0;
		continuing = false;
		musicStarted = false;
		cooldown = -1;
		selectedOption = 0;

		loadingX = 37;
		loadingY = 90;
		hudX = 43;
		menuItemY = 128;
		centerX = 88;
		buttonSpan = 3;
		splashX = 0;
		splashY = 4;
		menuStartX = 7;
		menuStartY = 65;
		lineHeight = 19;
		buttonX = 10;
		buttonY = 60;
		lineGap = 24;
		bodyX = 6;
		bodyY = 6;
		panelWidth = 164;
		panelHeight = 192;
		volumeBarX = 18;
		volumeBarY = 134;
		volumeBarWidth = 40;
		soundOnX = 10;
		soundOnY = 116;
		optionX = 105;
		optionY = 109;
		tutorialX = 10;
		tutorialY = 101;
		rankingX = 20;
		rankingY = 50;
		nameColumnX = 32;
		scoreColumnX = 130;
		rankingWidth = 168;
		rankingHeight = 146;
		ingameMenuX = 58;
		ingameMenuY = 95;
		ingameBarX = 53;

		midlet = midletArg;
		canvas = canvasArg;

		idleTicks = 0;

		menuBar = null;

		widgets = new Component[64];
		queuedWidgets = new Component[64];

		widgetCount = 0;
		queuedCount = 0;

		gameState = -4;
		tutorialOn = SettingsStore.isTutorial();

		// A failed load is printed and leaves the logo fields null.
		try {
			logoFrame0 = Image.createImage("/logo0.png");
			logoFrame1 = Image.createImage("/logo1.png");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Places one wave of kind-24 entries in the current cell and loads each one into the next
	 * Enemy slot. It returns how many units the wave took from type and shot, counted even when
	 * the cell has no free slot.
	 */
	public static int spawnEnemies() {
		int type = 0;
		int shot = 0;
		int gap = 0;
		int x = mapCellX;
		int y = mapCellY;

		// progress picks the wave and then advances. Waves 0 and 1 bring 2 units 30 apart, and
		// wave 9 brings 5 units, 5 apart. Wave 9 undoes the increment, so later calls repeat it. A
		// progress loaded above 9 hits default and spawns nothing.
		switch (progress++) {
		case 0:
		case 1:
			type = 2;
			gap = 30;
			break;
		case 2:
		case 3:
			type = 3;
			gap = 20;
			break;
		case 4:
		case 5:
			type = 3;
			shot = 1;
			gap = 15;
			break;
		case 6:
		case 7:
			type = 3;
			shot = 2;
			gap = 10;
			break;
		case 8:
			type = 2;
			shot = 3;
			gap = 5;
			break;
		case 9:
			type = 1;
			shot = 4;
			gap = 5;
			progress--;
			break;
		default:
			break;
		}

		int mark = 1;
		int count = 0;
		int offset = 0;

		try {
			// Stops once spawnBudget reaches 0; removeEntry gives budget back.
			while (spawnBudget > 0 && (type > 0 || shot > 0)) {
				// Both branches give kind 24, so type and shot only add up to the wave size.
				int kind = 24;
				if (type > 0) {
					type--;
					kind = 24;
					count++;
				} else if (shot > 0) {
					shot--;
					kind = 24;
					count++;
				}

				// Takes the first free slot. buildEntityArrays padded each cell so that up to five
				// such entries fit.
				for (int i = 0; i < levelCells[x][y].length; i++) {
					if (levelCells[x][y][i] == null) {

						// A 13-int template, the same length parseLevelFile gives kind 24 and 25
						// entries. The lines below overwrite most of its fields.
						int[] cells = { kind, -1, 0, 0, 99, 0, 0, 0, 0, -1,
								100, 0, 100 };
						levelCells[x][y][i] = cells;

						int j = 0;
						int k = 0;
						// Cycles through the cell's spawn entries and wraps to the first one. A
						// cell with no levelAttrs throws here, and the catch below prints it.
						offset = offset == levelAttrs[x][y].length ? 0 : offset;
						int progressMod = levelAttrs[x][y][offset][4];

						// Layout: [0] kind, [1] slot index, [2] and [3] spawn bytes 0 and 1, [4]
						// keeps 99, [5] and [6] spawn bytes 2 and 3, [7] is 2, [8] keeps 0, and
						// [9] gets spawn byte 4.
						levelCells[x][y][i][j++] = kind;
						levelCells[x][y][i][j++] = i;
						levelCells[x][y][i][j++] = levelAttrs[x][y][offset][k++];
						levelCells[x][y][i][j++] = levelAttrs[x][y][offset][k++];
						j++;
						levelCells[x][y][i][j++] = levelAttrs[x][y][offset][k++];
						levelCells[x][y][i][j++] = levelAttrs[x][y][offset][k++];
						levelCells[x][y][i][j++] = 2;
						j++;
						levelCells[x][y][i][j++] = progressMod;
						offset++;

						entities[entityCount].loadState(levelCells[x][y][i]);
						// Staggers the units: in wave 2 (gap 20) the three units get 20, 40 and 60
						// in state[41].
						entities[entityCount].state[41] = gap
								* mark++;

						entityCount++;
						spawnBudget--;

						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return count;
	}

	/**
	 * Returns the widget on success, or null when all 64 slots are in use. The calls shown here
	 * ignore the result.
	 */
	public static Component registerWidget(Component widget) {
		if (widgetCount < widgets.length) {
			widgets[widgetCount++] = widget;

			return widget;
		}

		return null;
	}

	/**
	 * Acts on gameState once per call. Most branches rebuild the widget list for one screen and
	 * set gameState to -1, so the screen then waits in processInput. Several cases fall through to
	 * share the next case's work.
	 */
	private void runStateMachine() {
		// With no menu bar and a state below 1, showMenu decides: -1 and -2 build the title menu,
		// while -3 only clears pending keys.
		if (menuBar == null && gameState < 1) {
			showMenu();
			return;
		}

		int[] ids = { -1, -1, -1, -1 };
		int slot = 0;

		switch (gameState) {
		case -5:
			return;

		// Breaks to the tail with tier 2, so the tail sets gameState to 5120 + 2 = 5122, the
		// tier-3 briefing, with stageVariant 1.
		case 1:
			stageVariant = 1;
			tier = 2;
			break;

		// 3 and 4 delete the save first and then share the game-over handling of 2.
		case 3:
		case 4:
			deleteSaveData();

		// Reloads the menu graphics, then checks whether the hero's score in state[27] beats the
		// fifth stored score.
		case 2: {
			Operation.clearImageCache();
			Operation.clearAnimationCache();
			System.gc();
			Operation.sleep(100);

			Operation.loadImageBundle("/gfx.set");

			Runtime.getRuntime().gc();
			Operation.sleep(100);

			clearScreen();

			int score = hero.state[27];
			if (score > ScoreStore.getScore(4)) {
				// Stops at the first index whose stored score is lower. For example, stored scores
				// 900, 800, 700, 600, 500 and a score of 750 give i = 2, and ResultScreen gets
				// rank 2.
				for (int i = 0; i < 5; i++) {
					if (score > ScoreStore.getScore(i)) {

						ResultScreen screen = new ResultScreen(
								canvas, i, score, this, midlet);

						// Parks the loop: gameState 0 and paused keep run from calling the state
						// machine while the result screen is shown. The hero, map and entities are
						// then dropped.
						gameState = 0;
						pauseGame();

						Runtime.getRuntime().gc();
						Operation.sleep(100);

						if (menuBar != null) {
							menuBar.hide();
						}
						clearWidgets();

						menuBar = null;
						if (hero != null) {
							hero.hide();
							hero = null;
						}

						tileMap = null;
						clearEntities();

						midlet.setScreen(screen);

						return;
					}
				}

				return;
			}

			// Without a high score, everything is torn down, and gameState -1 makes showMenu build
			// the title menu.
			Runtime.getRuntime().gc();
			Operation.sleep(100);

			clearScreen();

			if (hero != null) {
				hero.hide();
				hero = null;
			}

			tileMap = null;
			clearEntities();

			flushWidgets();
			gameState = -1;

			showMenu();

			return;
		}

		// 5 to 7 null tileMap without calling release, then join 8, where unloadLevel releases the
		// map if one is still set, along with the level data.
		case 5:
		case 6:
		case 7:
			tileMap = null;

		case 8: {
			clearScreen();
			clearBackground = true;
			hero.setPaused(true);

			unloadLevel(false, false, true, false, true, false);

			int blockId = 0;
			// Maps the stage result to a code for the dialog's menu bar: 5 gives 2, 6 gives 3, 7
			// gives 1 and 8 gives 9. This switch handles each of those values itself.
			switch (gameState) {
			case 5:
				blockId = 2;
				break;

			case 6:
				blockId = 3;
				break;

			case 7:
				blockId = 1;
				break;

			case 8:
				blockId = 9;
				break;

			default:
				break;
			}

			menuWidgets = new Component[1];
			menuWidgets[0] = new TextBox(new String[] { hero.getStatusText() }, this.bodyX, TextBox.AUTO_POSITION, this.panelWidth, this.panelHeight, 5120, false, true, true, true, fontSize);
			menuBar = new CompositeSprite("/m_menubar.png", 0, -100, 0, 1, 1, blockId, -5, blockId, 0, new boolean[] { false }, menuWidgets);

			// Drops keys pressed before the dialog appeared.
			canvas.consumePressedKeys();

			return;
		}

		// Breaks to the tail, which moves to the next stage of the current tier.
		case 9:
			break;

		// The start submenu. It adds the start art, and it adds the continue art only when
		// isSaveEmpty returns true.
		case 4096:
		case 4864:
			clearScreen();
			registerWidget(backgroundSprite);

			// widgetCount before registering is the index the next widget will get, which is what
			// slideInWidgets expects.
			ids[slot++] = widgetCount;
			registerWidget(new SpriteImage("/m_start.png", buttonX, buttonY));

			try {
				if (isSaveEmpty()) {
					ids[slot++] = widgetCount;
					registerWidget(new SpriteImage("/m_start_continactive.png", buttonX, buttonY + lineHeight * 2));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			slideInWidgets(ids);

			menuBar = new CompositeSprite("/m_menubar.png", menuStartX, menuStartY, lineHeight, 3, 3, 4352, 4736, -1, 1, new boolean[] { true, false, false }, null);
			registerWidget(menuBar);

			gameState = -1;

			return;

		// Builds four text columns from the five ScoreStore entries: a title, the ranks 1. to 5.,
		// the names and the scores.
		case 4097: {
			clearScreen();

			String[] title = { "                  排行榜" };
			String[] ranks = new String[5];
			String[] names = new String[5];
			String[] scores = new String[5];
			int[] columnSizes = { 8, 4, 8 };

			for (int i = 0; i < 5; i++) {
				ranks[i] = new StringBuffer().append(String.valueOf(i + 1)).append(".").toString();
				names[i] = ScoreStore.getName(i);
				scores[i] = String.valueOf(ScoreStore.getScore(i));
			}

			menuWidgets = new Component[4];

			String[][] columns = { title, ranks, names, scores };
			// Each row holds x, y and height. The title is 10 high, and the other three columns
			// start lineGap below it and share rankingHeight.
			int[][] layout = { { rankingX, rankingY, 10 }, { rankingX, rankingY + lineGap, rankingHeight },
					{ nameColumnX, rankingY + lineGap, rankingHeight }, { scoreColumnX, rankingY + lineGap, rankingHeight } };

			for (int i = 0; i < menuWidgets.length; i++) {
				menuWidgets[i] = new TextBox(columns[i], layout[i][0], layout[i][1], rankingWidth, layout[i][2], 0, false, false, false, true, fontSize);
			}

			menuBar = new CompositeSprite("/m_menubar.png", 0, -100, 0, 1, 1, 4736, 4736, 4736, 0, new boolean[] { false }, menuWidgets);
			registerWidget(menuBar);

			gameState = -1;

			return;
		}

		// The options screen. The sound-on and tutorial-on art appears only when those settings
		// are on, and tutorialOn is synced from the stored setting.
		case 4098:
			clearScreen();
			registerWidget(backgroundSprite);

			ids[slot++] = widgetCount;
			registerWidget(new SpriteImage("/m_opt.png", buttonX, buttonY));

			if (SettingsStore.getVolume() > 0 && SettingsStore.isSound()) {
				ids[slot++] = widgetCount;
				registerWidget(new SpriteImage("/m_opt_sndon.png", soundOnX, soundOnY));
			}

			ids[slot++] = widgetCount;
			// Shifts the volume marker by volume percent of volumeBarWidth: volume 50 gives x = 18
			// + 50 * 40 / 100 = 38.
			registerWidget(new SpriteImage("/m_opt_volpanel.png", volumeBarX + SettingsStore.getVolume() * volumeBarWidth / 100, volumeBarY));

			if (SettingsStore.isTutorial()) {
				ids[slot++] = widgetCount;
				registerWidget(new SpriteImage("/m_opt_tuton.png", tutorialX, tutorialY));
				tutorialOn = true;
			} else {
				tutorialOn = false;
			}

			slideInWidgets(ids);

			menuBar = new CompositeSprite("/m_menubar.png", menuStartX, menuStartY, lineHeight, 4, 4, 8448, -1, -1, selectedOption, new boolean[] { true, false, false, false }, null);
			registerWidget(menuBar);

			gameState = -1;

			return;

		// 4099 and 4100 each show fixed text in one text box sized by the panel fields.
		case 4099:
			clearScreen();

			menuWidgets = new Component[1];
			menuWidgets[0] = new TextBox(new String[] {
					"按键说明：\n\n" +
					"数字3：向右跳起\n" +
					"数字1：向左跳起\n" +
					"方向键上：向垂直方向跳跃\n" +
					"方向键下：下蹲 \n" +
					"确认键或者数字5：射击/挥刀\n" +
					"数字0：调整开枪的方向，与确认键配合使用。\n" +
					"#号键：切换武器，选择匕首或者冲锋枪。\n" +
					"*号键（星号）：游戏中对应不同的行动。游戏中，右软键对应暂停菜单。"
					}, bodyX, bodyY, panelWidth, panelHeight, 4736, false, true, true, true, fontSize);

			menuBar = new CompositeSprite("/m_menubar.png", 0, -100, 0, 1, 1, 4736, 4736, 4736, 0, new boolean[] { false }, menuWidgets);
			registerWidget(menuBar);

			gameState = -1;

			return;

		case 4100: {
			clearScreen();

			String creditsText = "合金装备\n版本:  1.0.0\n\n星河工作室\n \n客服电话：\n000-00000000\n客服邮箱：\n support@studio.example";

			menuWidgets = new Component[1];
			menuWidgets[0] = new TextBox(new String[] { creditsText }, bodyX, bodyY, panelWidth, panelHeight, 4736, false, true, true, true, fontSize);

			menuBar = new CompositeSprite("/m_menubar.png", 0, -100, 0, 1, 1, 4736, 4736, 4736, 0, new boolean[] { false }, menuWidgets);
			registerWidget(menuBar);

			gameState = -1;

			return;
		}

		// Clears the screen and hands control to the midlet's exit.
		case 4101:
			clearScreen();
			midlet.exitGame();
			return;

		// Fall-through chain: 4352 and 8448 also reset selectedOption, 4608 also ends the hold, and
		// all of them end in the 4736 teardown to the title screen.
		case 4352:
		case 8448:
			selectedOption = 0;

		case 4608:
			resumeGame(false);

		case 4736:
			clearScreen();

			if (hero != null) {
				hero.hide();
				hero = null;
			}

			tileMap = null;
			clearEntities();

			flushWidgets();
			gameState = -1;

			showMenu();

			return;

		case 4353:
			continuing = true;

			try {
				// When isSaveEmpty reports no save, this returns without changing the screen or
				// gameState.
				if (!isSaveEmpty()) {
					clearScreen();

					// Record 3 holds tier and stageVariant in bytes 0 and 1, and values
					// outside 0..3 fall back to tier 1, variant 1. A one-byte placeholder record
					// throws at record[1], which the catch below prints.
					byte[] record = readSaveRecord(3);

					if (record[0] >= 0 && record[0] <= 3 && record[1] >= 0 && record[1] <= 3) {
						tier = record[0];
						stageVariant = record[1];
					} else {
						tier = 1;
						stageVariant = 1;
					}

					// Subtraction binds tighter than |, so this is (tier - 1) | 0x1400:
					// tier 1 gives 5120 and tier 3 gives 5122. A stored tier of 0 gives -1,
					// because -1 OR any value is -1.
					gameState = tier - 1 | 0x1400;
					// Runs the briefing state in this same tick instead of waiting for the next
					// one.
					runStateMachine();
				}

				return;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

		// A new game: resetProgress sets tier and variant to 1 and gameState to -1. The story
		// dialog is then built, and its menu bar is given 5120, the first briefing.
		case 4354:
			continuing = false;
			resetProgress(gameState);

			clearScreen();

			menuWidgets = new Component[1];
			menuWidgets[0] = new TextBox(new String[] {
					"先生们，情况非常严重！\n\n" +
					"一些核弹头在防守严密的基地中被盗。核弹落在了罗迪斯将军的手上，" +
					"他的基地位于玻利维亚的丛林里。\n" +
					"必须采取军事行动了,我们将派最好的战士去解除罗迪斯将军的武装。"
					}, bodyX, bodyY, panelWidth, panelHeight, 5120, false, true, true, true, fontSize);

			menuBar = new CompositeSprite("/m_menubar.png", 0, -100, 0, 1, 1, 5120, 4864, 5120, 0, new boolean[] { false }, menuWidgets);
			registerWidget(menuBar);

			gameState = -1;

			return;

		// Leaves the in-game menu. It resumes with in-game music, removes the bar through the
		// queue, restarts track 1 and returns to play (0).
		case 4609:
			resumeGame(true);

			if (menuBar != null) {
				menuBar.hide();
			}

			queueWidget(menuBar);
			flushWidgets();

			menuBar = null;
			soundManager.playTrack(1);
			gameState = 0;

			return;

		case 5120: {
			// continuing is true only after the continue entry (4353), so a new game deletes
			// the save here.
			if (!continuing) {
				deleteSaveData();
			}

			pendingState = 5120;
			clearScreen();

			String messageText = "任务  1\n\n" + "抵达作战区域！\n" + "有辆卡车在等待着你……\n" + "不停地奋战吧！";

			// Variant 1 drops any hero and map, so startLevel takes its full-load path. Variants 2
			// and 3 keep the hero, whose values startLevel carries over.
			switch (stageVariant) {
			case 1:
				tileMap = null;

				if (hero != null) {
					hero.hide();
					hero = null;
				}
				break;

			case 2:
				messageText = "任务  2\n\n" + "削弱你的敌人！\n" + "为运输车安上C4，自己尽可能补充装备。";
				break;

			case 3:
				messageText = "任务  3\n\n" + "你的行踪被发现了。\n" + "追踪部队已经离你不远了……";
				break;

			default:
				break;
			}

			menuWidgets = new Component[1];
			menuWidgets[0] = new TextBox(new String[] { messageText }, this.bodyX, TextBox.AUTO_POSITION, this.panelWidth, this.panelHeight, 5120, false, true, true, true, fontSize);
			// Each briefing dialog is built with 5123, the loading state below, which starts the
			// level stored in pendingState.
			menuBar = new CompositeSprite("/m_menubar.png", 0, -100, 0, 1, 1, 5123, -5, 5123, 0, new boolean[] { false }, menuWidgets);
			registerWidget(menuBar);

			gameState = -1;

			return;
		}

		case 5121: {
			// Records which briefing leads to the level that 5123 will start.
			pendingState = 5121;
			clearScreen();

			String messageText = "";
			switch (stageVariant) {
			case 2:
				messageText = "";
				break;

			case 3:
				messageText = "";
				break;

			default:
				break;
			}

			menuWidgets = new Component[1];
			menuWidgets[0] = new TextBox(new String[] { messageText }, this.bodyX, TextBox.AUTO_POSITION, this.panelWidth, this.panelHeight, 5120, false, true, true, true, fontSize);
			menuBar = new CompositeSprite("/m_menubar.png", 0, -100, 0, 1, 1, 5123, -5, 5123, 0, new boolean[] { false }, menuWidgets);
			registerWidget(menuBar);

			gameState = -1;

			return;
		}

		case 5122: {
			pendingState = 5122;
			clearScreen();

			String messageText = "任务  4\n\n" + "找到实验室并释放被绑架的科学家。";
			switch (stageVariant) {
			case 2:
				messageText = "任务  5\n\n" + "现在只有一件事需要你做:\n" + "摧毁核弹对整件事来个了结！";
				break;

			case 3:
				messageText = "任务  6\n\n" + "倒计时已经开始了。 将自己武装到牙齿，用武力打出一条出路！";
				break;

			default:
				break;
			}

			menuWidgets = new Component[1];
			menuWidgets[0] = new TextBox(new String[] { messageText }, this.bodyX, TextBox.AUTO_POSITION, this.panelWidth, this.panelHeight, 5120, false, true, true, true, fontSize);
			menuBar = new CompositeSprite("/m_menubar.png", 0, -100, 0, 1, 1, 5123, -5, 5123, 0, new boolean[] { false }, menuWidgets);
			registerWidget(menuBar);

			gameState = -1;

			return;
		}

		// Draws loading.png at once, because startLevel then runs on this thread for the whole
		// load. The widget list is emptied again before loading starts.
		case 5123:
			clearScreen();

			registerWidget(new SpriteImage("/loading.png", loadingX, loadingY));

			canvas.repaint();
			canvas.serviceRepaints();

			clearWidgets();
			flushWidgets();

			// The menu theme is stopped only on the first level load of this GameScreen.
			if (!musicStarted) {
				musicStarted = true;
				soundManager.stopTheme();
			}

			Runtime.getRuntime().gc();
			// startLevel replaces gameThread, so the thread running this call leaves its loop
			// after returning. gameState 0 below overrides the -1 that startLevel leaves.
			startLevel(pendingState);

			soundManager.playTrack(1);

			gameState = 0;

			return;

		case 8445: {
			reopenOptions(3);

			// Lowers volume by 10, and reaching 0 or below also turns sound off. reopenOptions
			// sets gameState 4098, so the options screen is rebuilt on the next tick.
			int value = SettingsStore.getVolume() - 10;

			if (value <= 0) {
				SettingsStore.setSound(false);
			}

			SettingsStore.setVolume(value);

			soundManager.setVolume(SettingsStore.getVolume());

			return;
		}

		// Flips the sound setting and leaves the volume as it is.
		case 8446:
		case 8450:
			reopenOptions(2);
			SettingsStore.setSound(!SettingsStore.isSound());

			return;

		// Flips both the in-memory tutorialOn and the stored tutorial setting.
		case 8447:
		case 8449:
			reopenOptions(1);
			tutorialOn = !tutorialOn;
			SettingsStore.setTutorial(!SettingsStore.isTutorial());

			return;

		// Raises the volume by 10, and turns sound back on when it was at 0 or below.
		case 8451: {
			reopenOptions(3);

			int value = SettingsStore.getVolume();

			if (value <= 0) {
				SettingsStore.setSound(true);
			}

			SettingsStore.setVolume(value + 10);

			soundManager.setVolume(SettingsStore.getVolume());

			return;
		}

		default:
			return;
		}

		// failed or finished stage: move on to the next mission briefing
		clearScreen();

		Runtime.getRuntime().gc();
		Operation.sleep(100);

		// Case 1 uses the new tier: 5120 + 2 = 5122. Case 9 moves to the next stage: at tier 1 it
		// gives 5120 + 1 - 1 = 5120 with stageVariant one higher.
		if (gameState == 1) {
			gameState = 5120 + tier;
		} else {
			stageVariant++;
			gameState = 5120 + tier - 1;
		}
	}

	public static Canvas getCanvas() {
		return canvas;
	}

	/**
	 * Tears down all widgets, level data, entities and the scanner sprite. Both widget arrays stay
	 * allocated with every slot null.
	 */
	public void resetGame() {
		clearWidgets();
		clearLevelData();
		clearScreen();
		clearEntities();
		flushWidgets();

		for (int i = 0; i < widgets.length; i++) {
			widgets[i] = null;
		}

		for (int i = 0; i < queuedWidgets.length; i++) {
			queuedWidgets[i] = null;
		}

		scannerSprite = null;
		levelCells = levelAttrs = null;
	}

	public void showMenu() {
		if (gameState != -2 && gameState != -1) {
			// The pause menu opens only when no menu is showing, the scanner intro (-3) is not
			// running, and no cell-switch cooldown is active.
			if (menuBar == null && gameState != -3 && cooldown <= -1) {
				SpriteImage[] ingame = new SpriteImage[1];
				ingame[0] = new SpriteImage("/m_ingame.png", ingameMenuX, ingameMenuY);
				menuBar = new CompositeSprite("/m_menubar.png", ingameBarX, ingameMenuY, lineHeight, 2, 2, 4608, -5, -1, 1, new boolean[] { false, false }, ingame);

				registerWidget(menuBar);
				pauseGame();

				// gameState 0 keeps the run loop from calling the state machine while this menu
				// waits for input.
				gameState = 0;
			}
		} else {
			// The title menu: drops game objects and caches, reloads the splash image, slides the
			// main button art in and adds a six-entry menu bar.
			int[] ids = { -1 };
			int start = 0;

			clearWidgets();

			if (hero != null) {
				hero.hide();
				hero = null;
			}
			tileMap = null;

			clearEntities();

			Operation.clearImageCache();
			Operation.clearAnimationCache();
			System.gc();
			Operation.sleep(100);

			backgroundSprite = new SpriteImage("/splashimage.png", splashX, splashY);
			clearBackground = true;
			registerWidget(backgroundSprite);

			introStarted = true;
			ids[start++] = widgetCount;
			registerWidget(new SpriteImage("/m_main.png", this.buttonX, this.buttonY));
			slideInWidgets(ids);

			menuBar = new CompositeSprite("/m_menubar.png", this.menuStartX, this.menuStartY, this.lineHeight, 6, 6, 4096, -5, -1, 0, new boolean[] { false, false, false, false, false }, null);
			registerWidget(menuBar);

			canvas.consumePressedKeys();

			gameState = -1;
		}

		canvas.consumePressedKeys();
	}

	/**
	 * Undoes one ensureRecordStore, and the store closes only when the count reaches 0. Each
	 * ensureRecordStore needs exactly one matching release, or the handle stays open or closes
	 * under another user.
	 */
	private static void releaseRecordStore() throws RecordStoreException {
		saveCount--;

		if (saveCount == 0 && saveStore != null) {
			saveStore.closeRecordStore();
			saveStore = null;
		}
	}

	/**
	 * Hides and drops every registered, queued and menu widget and the menu bar, and resets both
	 * counts. It locks the same monitor as processInput's update block, so the list is not emptied
	 * during that walk.
	 */
	public synchronized void clearWidgets() {
		widgetCount = 0;
		queuedCount = 0;

		if (menuBar != null) {
			menuBar.hide();
		}
		menuBar = null;

		for (int i = 0; i < widgets.length; i++) {
			if (widgets[i] != null) {
				widgets[i].hide();
			}

			widgets[i] = null;
			queuedWidgets[i] = null;
		}

		if (menuWidgets != null) {
			for (int i = 0; i < menuWidgets.length; i++) {
				if (menuWidgets[i] != null) {
					menuWidgets[i].hide();
					menuWidgets[i] = null;
				}
			}
		}
		menuWidgets = null;
	}

	/**
	 * The widget stays drawn and updated until the next flushWidgets removes it.
	 */
	public static void queueWidget(Component sprite) {
		queuedWidgets[queuedCount++] = sprite;
	}

	/**
	 * Also drops the Enemy pool, so buildEntityArrays must run again before loadCellEntities.
	 */
	private void clearLevelData() {
		clearEntities();

		entities = null;
		levelAttrs = levelCells = null;
	}

	private void clearScreen() {
		if (menuBar != null) {
			menuBar.hide();
		}

		clearWidgets();

		menuBar = null;
	}

	/**
	 * ensureRecordStore and releaseRecordStore open and close the store, so the handle is closed
	 * before RMS deletes it unless another user still holds it. Failures are printed.
	 */
	public static void deleteSaveData() {
		try {
			ensureRecordStore();
			releaseRecordStore();

			RecordStore.deleteRecordStore("Player");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Nulls the given slot of the current cell so later loads skip it. A spawned kind (24 or more)
	 * hands one unit back to spawnBudget. Bad indices are caught and printed.
	 */
	public static void removeEntry(int slot) {
		try {
			if (levelCells[mapCellX][mapCellY][slot][0] >= 24) {
				spawnBudget++;
			}

			levelCells[mapCellX][mapCellY][slot] = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The slots become null, so the pool must be refilled by buildEntityArrays before
	 * loadCellEntities uses it.
	 */
	private void clearEntities() {
		if (entities != null) {
			for (int i = 0; i < entities.length; i++) {
				if (entities[i] != null) {
					entities[i].hide();
				}

				entities[i] = null;
			}
		}

		entityCount = 0;
	}

	public static MusicPlayer getSoundManager() {
		return soundManager;
	}

	public static int getState() {
		return gameState;
	}

	public static Component getHero() {
		return hero;
	}

	/**
	 * Returns -1 both for a removed entry and for any bad index, so those cases look the same as a
	 * stored -1.
	 */
	public static int getCellValue(int entry, int field) {
		try {
			if (levelCells[mapCellX][mapCellY][entry] == null) {
				return -1;
			}

			return levelCells[mapCellX][mapCellY][entry][field];
		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1;
	}

	public static TileMap getTileMap() {
		return tileMap;
	}

	public static int getMapOffsetX() {
		return tileMap != null ? tileMap.getCameraX() : 0;
	}

	public static int getMapOffsetY() {
		return tileMap != null ? tileMap.getCameraY() : 0;
	}

	/**
	 * The order matters: centerMapOnPlayer sets mapCellX and mapCellY from the hero, and
	 * loadCellEntities needs them. hero and tileMap must already exist.
	 */
	private void loadLevel(String backgroundPath) {

		centerMapOnPlayer();

		loadCellEntities(mapCellX, mapCellY);

		if (backgroundPath != null) {
			tileMap.setBackground(backgroundPath);
		}

		noise = false;
		noiseTimer = -1;
	}

	private void centerMapOnPlayer() {
		// a map cell is 288 x 312 pixels, the screen 176 x 204
		mapCellX = hero.state[6] / 288;
		mapCellY = hero.state[7] / 312;

		int cellX = 288 * mapCellX;
		int cellY = 312 * mapCellY;
		// tilesX is the hero's tile column within its cell. For example, with 24-pixel tiles and x
		// 650, mapCellX is 2 and tilesX is (650 - 576) / 24 = 3, so the camera stays at the cell's
		// left edge.
		int tilesX = (hero.state[6] - mapCellX * 288) / tileMap.getTileWidth();
		int tilesY = (hero.state[7] - hero.mainSprite.getSpan() / 2 - mapCellY * 312) / tileMap.getTileWidth();

		// Columns 5 and 6 place the view two tiles short of the cell's right edge, and column 7
		// and beyond put it flush. With 24-pixel tiles in cell 0, that gives x 288 - 176 - 48 = 64
		// or 288 - 176 = 112.
		if (tilesX > 4 && tilesX < 7) {
			cellX = 288 * (mapCellX + 1) - 176 - tileMap.getTileWidth() * 2;
		} else if (tilesX > 6) {
			cellX = 288 * (mapCellX + 1) - 176;
		}

		// Vertically, the extra test holds while two tile widths are under 108 pixels, the amount
		// by which a cell is taller than the screen.
		if (tilesY > 4 && tilesY < 7 && 312 * mapCellY + 204 < 312 * (mapCellY + 1) - tileMap.getTileWidth() * 2) {
			cellY = 312 * (mapCellY + 1) - 204 - tileMap.getTileWidth() * 2;
		} else if (tilesY > 6 && 312 * mapCellY + 204 < 312 * (mapCellY + 1)) {
			cellY = 312 * (mapCellY + 1) - 204;
		}

		tileMap.setCamera(cellX, cellY);
	}

	/**
	 * Must run after parseLevelFile and before any loadCellEntities. It pads each cell with null
	 * slots so that at least five entries of kind 24 or more fit, then sizes the pool to the
	 * largest cell. For example, 7 entries with 2 of kind 24 or more become 7 + 3 = 10 slots.
	 */
	public void buildEntityArrays() {
		rowCount = levelCells.length;
		colCount = levelCells[0].length;
		maxEntities = 0;

		for (int i = 0; i < levelCells.length; i++) {
			for (int j = 0; j < levelCells[i].length; j++) {
				if (levelCells[i][j] == null) {
					continue;
				}

				int count = 0;

				for (int k = 0; k < levelCells[i][j].length; k++) {
					if (levelCells[i][j][k][0] >= 24) {
						count++;
					}
				}

				// leave room for up to five spawned enemies per cell
				count = levelCells[i][j].length + (5 - count > 0 ? 5 - count : 0);

				maxEntities = maxEntities > count ? maxEntities : count;

				int[][] newcell = new int[count][];

				for (int k = 0; k < levelCells[i][j].length; k++) {
					newcell[k] = levelCells[i][j][k];
				}

				levelCells[i][j] = newcell;
			}
		}

		entities = new Enemy[maxEntities];

		for (int i = 0; i < entities.length; i++) {
			entities[i] = new Enemy();
		}
	}

	/**
	 * True when the store has no records, or holds only the placeholders from ensureRecordStore.
	 * Opening with create true makes an empty store that reads as empty. Call it only while no
	 * ensureRecordStore user holds the store, because it always closes and nulls saveStore.
	 */
	public static boolean isSaveEmpty() throws RecordStoreException {
		if (saveStore == null) {
			saveStore = RecordStore.openRecordStore("Player", true);
		}

		if (saveStore.getNumRecords() == 0 || saveInitialized) {
			saveStore.closeRecordStore();
			saveStore = null;

			return true;
		}

		saveStore.closeRecordStore();
		saveStore = null;

		return false;
	}

	public void onKeyPressed(int keyCode, int gameAction) {
		// When paused with the canvas shown, a plain pause ends on any key. A requested pause ends
		// only on a key with mask 0x20000000 or 0x40000000.
		if (paused && canvas.isShown()) {
			if (pauseRequested) {
				int keys = canvas.consumePressedKeys();

				if ((keys & 0x20000000) != 0 || ((keys & 0x40000000) != 0)) {
					resumeGame(true);
				}
			} else {
				resumeGame(false);
			}
		}

		// Only after 1500, 15 of the 30 waiting ticks, does a key skip the rest of the wait.
		if (gameState != 0 && gameState != -1 && idleTicks > 1500) {
			idleTicks = 1000000;
		}

		// During the scanner slide, a key jumps panelOffset to 204, so the next paint ends the
		// slide.
		if (gameState == -3) {
			panelOffset = 204;
		}
	}

	/**
	 * Returns false and changes nothing when the cell has no entry list. Otherwise it clears all
	 * widgets and loads the non-null entries in order into the pool's first slots. Once entries
	 * are removed, pool index and entry slot differ, and entry[1] keeps the slot.
	 */
	public boolean loadCellEntities(int x, int y) {
		if (levelCells[x][y] == null) {
			return false;
		}

		clearWidgets();
		entityCount = 0;
		// Five spawns per cell, less one for each kind 24 or 25 entry already present;
		// spawnEnemies and removeEntry move it from there.
		spawnBudget = 5;

		for (int i = 0; i < levelCells[x][y].length; i++) {
			if (levelCells[x][y][i] == null) {
				continue;
			}

			entities[entityCount++].loadState(levelCells[x][y][i]);

			if (levelCells[x][y][i][0] >= 24 && levelCells[x][y][i][0] <= 25) {
				spawnBudget--;
			}
		}

		return true;
	}

	/**
	 * Counts one more user and opens the store if needed. An empty store is seeded with five
	 * one-byte records of -100 and flagged saveInitialized, so records 1 to 5 exist afterwards.
	 */
	private static void ensureRecordStore() throws RecordStoreException {
		saveCount++;

		if (saveStore == null) {
			saveStore = RecordStore.openRecordStore("Player", true);
		}

		if (saveStore.getNumRecords() == 0) {
			saveInitialized = true;

			byte[] empty = { -100 };
			saveStore.addRecord(empty, 0, empty.length);
			saveStore.addRecord(empty, 0, empty.length);
			saveStore.addRecord(empty, 0, empty.length);
			saveStore.addRecord(empty, 0, empty.length);
			saveStore.addRecord(empty, 0, empty.length);
		}
	}

	/**
	 * Draws one frame. During the intro it draws the logo phase and returns. Otherwise it draws
	 * the tile map, then either the splash (-4), the scanner slide (-3), or the normal layers in
	 * order: widgets, entities, hero with HUD, menu bar and cooldown blackout. The status text is
	 * drawn last, over everything.
	 */
	public void paintFrame(Graphics g) {

		g.setColor(0);
		// The bottom 14 px (y 190-203) is the status strip that startLevel repaints for its
		// progress bar.
		g.fillRect(0, 190, 176, 14);

		if (showIntro) {
			introFrame++;

			g.setColor(255, 255, 255);
			g.fillRect(0, 0, 176, 204);

			if (introFrame < 25) {
				g.drawImage(logoFrame0, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
			} else if (introFrame >= 25 && introFrame < 50) {
				g.drawImage(logoFrame1, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				logoFrame0 = null;
				logoFrame1 = null;
				showIntro = false;

				System.gc();

				// Creates the MusicPlayer here if the run loop has not made one yet.
				if (soundManager != null) {
					soundManager.playTrack(0);
				} else {
					soundManager = new MusicPlayer(midlet);
					soundManager.playTrack(0);
				}
			}

			return;
		}

		// While startLevel runs, gameState is 5120..5122 and only the status strip is drawn.
		if (tileMap != null && gameState != 5120 && gameState != 5121 && gameState != 5122) {
			tileMap.paint(g);
		}

		if (gameState == -4) {
			if (backgroundSprite != null) {

				g.setColor(0);
				g.fillRect(0, 0, 176, 204);
				backgroundSprite.paint(g);
			}
		} else if (gameState == -3) {
			g.setColor(0);
			g.fillRect(0, 0, 176, 204);

			scannerSprite.setY(panelOffset);
			scannerSprite.paint(g);

			backgroundSprite.paint(g);
			// Blacks out everything below the scanner image.
			g.fillRect(0, panelOffset + scannerSprite.getImageHeight(), 176, 204);

			// Once the scanner reaches the bottom, only the splash remains. gameState -2 with
			// idleTicks 100000 makes the next tick build the title menu at once.
			if (panelOffset >= 204) {
				clearWidgets();
				registerWidget(backgroundSprite);
				idleTicks = 100000;
				gameState = -2;
			}

			panelOffset += 5;
		} else if (gameState != 5120 &&
							gameState != 5121 &&
							gameState != 5122) {
			if (clearBackground) {
				g.setColor(0);
				g.fillRect(0, 0, 176, 204);
			}

			for (int i = 0; i < widgetCount; i++) {
				widgets[i].paint(g);
			}

			// Entities with state[27] 0 are drawn before those with 1, so the latter appear on
			// top. Other values are not drawn.
			for (int i = 0; i < entityCount; i++) {
				if (entities[i].state[27] == 0) {
					entities[i].paint(g);
				}
			}

			for (int i = 0; i < entityCount; i++) {
				if (entities[i].state[27] == 1) {
					entities[i].paint(g);
				}
			}

			if (hero != null && !hero.mainSprite.isHidden()) {
				hero.paintWorld(g);
				hero.paintHud(g);
				if (pauseRequested) {
					hero.hintBox.paint(g);
				}

				if (hero.state[29] == 1) {
					hero.messageBox.paint(g);
				}
			}

			if (menuBar != null) {
				menuBar.paint(g);
			}

			// A cell-switch cooldown blanks the whole frame for its ticks.
			if (cooldown > -1) {
				g.setColor(0);
				g.fillRect(0, 0, 176, 204);
			}
		}

		if (statusText != null) {
			g.setColor(0);
			g.fillRect(0, 190, 176, 14);
			g.setColor(255, 255, 255);
			g.drawString(statusText, 0, 203, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	/**
	 * A requested pause keeps the music playing; any other pause stops all sound.
	 */
	public static void pauseGame() {
		paused = true;

		if (!pauseRequested) {
			soundManager.stopAll();
		}
	}

	/**
	 * With introStarted false, slideInWidgets skips the slide-in when the options screen is
	 * rebuilt. selected reaches that menu bar through selectedOption.
	 */
	private void reopenOptions(int selected) {
		if (menuBar != null) {
			menuBar.hide();
		}
		menuBar = null;
		selectedOption = selected;
		introStarted = false;
		gameState = 4098;
	}

	/**
	 * For each queued widget, finds its first match by identity and shifts the later ones down,
	 * keeping draw order. Queued widgets that are not registered are ignored. For example, A B C D
	 * with C queued becomes A B D.
	 */
	private synchronized void flushWidgets() {
		for (int i = 0; i < queuedCount; i++) {
			int j = 0;

			while (j < widgetCount) {
				if (widgets[j] == queuedWidgets[i]) {
					break;
				}

				j++;
			}

			if (j < widgetCount) {
				for (int k = j; k < widgetCount - 1; k++) {
					widgets[k] = widgets[k + 1];
				}

				widgets[--widgetCount] = null;
			}

			queuedWidgets[i] = null;
		}

		queuedCount = 0;
	}

	/**
	 * Reads progress from byte 0 of record 4. The one-byte placeholder leaves progress unchanged.
	 */
	public static void loadProgress() {
		byte[] recs = readSaveRecord(4);

		if (recs.length > 1) {
			progress = recs[0];
		}
	}

	/**
	 * Opens, reads and closes in one step, and returns null on a store error. Records 1 to 5 exist
	 * once ensureRecordStore has run.
	 */
	public static byte[] readSaveRecord(int index) {
		try {
			ensureRecordStore();
			byte[] recs = saveStore.getRecord(index);
			releaseRecordStore();

			return recs;
		} catch (RecordStoreException e) {
			e.printStackTrace();

			return null;
		}
	}

	// level file: a table of short offsets, then per map cell a list of typed entries
	public void parseLevelFile(String filename, int levelId) {
		levelCells = levelAttrs = null;

		DataInputStream rawData = null;

		System.gc();
		Operation.sleep(100);

		// Scratch tables for up to 9 x 3 cells, 15 entries and 3 spawn entries per cell. A file
		// that exceeds them throws, and what was read up to that point is kept.
		int[][][][] areas = new int[9][3][15][];
		int[][][][] opts = new int[9][3][3][];

		int countX = 0;
		int countY = 0;

		try {
			rawData = new DataInputStream(getClass().getResourceAsStream(filename));

			int processed = 0;
			int count = 0;
			int jump = 1;
			int amount;

			// The header is a list of shorts, and reading stops at the levelId-th one. levelId 1
			// reads a single short. That value is the absolute byte offset of the level data, so
			// the loop below skips up to it.
			do {
				amount = rawData.readShort();

				processed += 2;
			} while (jump++ != levelId);

			while (processed < amount) {
				rawData.read();
				processed++;
			}

			// The level data: a byte with the cell count, then per cell its x, y, entry count and
			// entries. An unknown opcode byte is skipped without counting toward the entry count.
			int length = rawData.readByte();

			while (count < length) {
				int cellX = rawData.readByte();
				int cellY = rawData.readByte();

				countX = cellX > countX ? cellX : countX;
				countY = cellY > countY ? cellY : countY;

				int sectionLength = rawData.readByte();
				int internalCount = 0;
				int currentEntry = 0;
				int currentType = 0;
				int optionCount = 0;

				while (true) {
					if (internalCount >= sectionLength) {
						count++;
						break;
					}

					int pos = 0;
					int size;
					int[] entry;

					int opcode = rawData.readByte();

					switch (opcode) {
					case 6:
					case 9:
					case 10:
					case 23:
						size = 4;

						entry = new int[size];

						// Each entry holds the opcode, a running per-cell index, then size - 2
						// signed bytes. For example, opcode 6 reads 2 bytes into an entry of 4
						// ints.
						entry[pos++] = opcode;
						entry[pos++] = currentType++;

						while (pos < size) {
							entry[pos++] = rawData.readByte();
						}

						areas[cellX][cellY][currentEntry] = entry;
						currentEntry++;

						internalCount++;
						break;

					case 11:
					case 15:
					case 21:
						size = 7;

						entry = new int[size];

						entry[pos++] = opcode;
						entry[pos++] = currentType++;

						while (pos < size) {
							entry[pos++] = rawData.readByte();
						}

						areas[cellX][cellY][currentEntry] = entry;
						currentEntry++;

						internalCount++;
						break;

					case 13:
					case 14:
						size = 9;

						entry = new int[size];

						entry[pos++] = opcode;
						entry[pos++] = currentType++;

						while (pos < size) {
							entry[pos++] = rawData.readByte();
						}

						areas[cellX][cellY][currentEntry] = entry;
						currentEntry++;

						internalCount++;
						break;

					case 24:
					case 25:
						size = 11;

						// Kinds 24 and 25 get two extra ints, 0 and a copy of field 10, making 13,
						// the same length as the template spawnEnemies builds.
						entry = new int[size + 2];

						entry[pos++] = opcode;
						entry[pos++] = currentType++;

						while (pos < size) {
							entry[pos++] = rawData.readByte();
						}

						entry[pos++] = 0;
						entry[pos++] = entry[10];

						areas[cellX][cellY][currentEntry] = entry;
						currentEntry++;

						internalCount++;
						break;

					// Opcode-29 entries keep neither opcode nor index: all five bytes go to the
					// spawn table read by spawnEnemies.
					case 29:
						size = 5;

						entry = new int[size];

						while (pos < size) {
							entry[pos++] = rawData.readByte();
						}

						opts[cellX][cellY][optionCount] = entry;
						optionCount++;

						internalCount++;
						break;

					default:
						break;
					}
				}
			}

			rawData.close();

			rawData = null;

			System.gc();
			Operation.sleep(100);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				rawData.close();

				System.gc();
				Operation.sleep(100);
			} catch (Exception e2) {
				e.printStackTrace();
			}
		}

		// The grid size comes from the largest cell indices seen: cells up to x 2 and y 1 give a 3
		// x 2 grid. Cells with no entries stay null.
		levelCells = new int[countX + 1][countY + 1][][];

		for (int x = 0; x < levelCells.length; x++) {
			if (areas[x] == null) {
				continue;
			}

			for (int y = 0; y < levelCells[x].length; y++) {
				if (areas[x][y] == null) {
					continue;
				}

				int count = 0;

				// Counts the filled slots. Entries fill from index 0, so the first null marks the
				// end.
				while (count < areas[x][y].length && areas[x][y][count] != null) {
					count++;
				}

				int[][] entries = new int[count][];

				for (int i = 0; i < entries.length; i++) {
					entries[i] = areas[x][y][i];
				}

				levelCells[x][y] = entries;
			}
		}

		levelAttrs = new int[countX + 1][countY + 1][][];

		for (int x = 0; x < levelAttrs.length; x++) {
			if (opts[x] == null) {
				continue;
			}

			for (int y = 0; y < levelAttrs[x].length; y++) {
				if (opts[x][y] == null) {
					continue;
				}

				int count = 0;

				while (count < opts[x][y].length && opts[x][y][count] != null) {
					count++;
				}

				int[][] entries = new int[count][];

				for (int i = 0; i < entries.length; i++) {
					entries[i] = opts[x][y][i];
				}

				levelAttrs[x][y] = entries;
			}
		}

		areas = null;
		opts = null;

		System.gc();
		Operation.sleep(100);
	}

	// the store holds five records; it is rebuilt with one of them replaced
	private static void writeSaveRecord(byte[] record, int slot) {
		try {

			byte[][] savedata = new byte[5][];

			for (int i = 0; i < 5; i++) {
				savedata[i] = saveStore.getRecord(i + 1);
			}

			savedata[slot - 1] = record;

			saveStore.closeRecordStore();

			RecordStore.deleteRecordStore("Player");
			saveStore = null;

			saveStore = RecordStore.openRecordStore("Player", true);

			for (int i = 0; i < 5; i++) {
				saveStore.addRecord(savedata[i], 0, savedata[i].length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ends a hold by clearing paused and pauseRequested. pauseRequested must be read before it
	 * is cleared, because it decides whether track 1 restarts; soundManager is needed in that
	 * case.
	 */
	public static void resumeGame(boolean playMusic) {
		if (playMusic && soundManager != null) {
			soundManager.playIngame();
		}

		paused = false;

		if (pauseRequested) {
			soundManager.playTrack(1);
		}
		pauseRequested = false;
	}

	/**
	 * Loops until gameThread is replaced or cleared. Each pass aims for 100 ms: after 40 ms of
	 * work it sleeps 60, and with fewer than 7 ms left it only yields.
	 */
	public void run() {
		Thread executingThread = Thread.currentThread();

		try {
			while (executingThread == gameThread) {
				// While the midlet shows its SMS screen, the loop spins without sleeping.
				if (midlet.showingSms) {
					continue;
				}

				long startTime = System.currentTimeMillis();

				// The first tick after construction shows the loading image, creates the
				// MusicPlayer and the sprites, and places the scanner image just above the top
				// edge to start the slide.
				if (gameState == -4) {
					clearWidgets();

					backgroundSprite = new SpriteImage("/loading.png", loadingX, loadingY);

					canvas.repaint();
					canvas.serviceRepaints();

					soundManager = new MusicPlayer(midlet);

					scannerSprite = new SpriteImage("/scanner.png", splashX, splashY);
					backgroundSprite = new SpriteImage("/splashimage.png", splashX, splashY);
					clearBackground = true;

					panelOffset -= scannerSprite.getImageHeight();
					scannerSprite.setY(panelOffset);

					gameState = -3;
				}

				// While paused is set, the state machine does not run here and processInput
				// returns at once.
				if (!paused && gameState != 0 && gameState != -1) {
					// States 1, 2, 3 and 9, and every state of 4096 or more, run at once.
					if (gameState < 4096 && gameState != 2
							&& gameState != 3 && gameState != 1
							&& gameState != 9) {
						// These states wait 30 ticks (idleTicks from 0 to 3000 in steps of 100)
						// before the state machine handles them. onKeyPressed and the end of
						// the scanner slide push idleTicks past 3000 to skip the wait.
						if (idleTicks < 3000) {
							canvas.repaint();

							idleTicks += 100;
						} else {
							runStateMachine();
						}
					} else {
						runStateMachine();
					}
				}

				processInput();

				if (canvas.isShown()) {
					canvas.repaint();
					canvas.serviceRepaints();

					// A screen that set -1 while paused is unpaused on the next visible frame.
					if (paused && gameState == -1) {
						resumeGame(false);
					}
				}

				frameSleep = (int) (100L - ((System.currentTimeMillis() - startTime)));

				if (frameSleep > 6) {
					Operation.sleep(frameSleep);
					continue;
				}

				Thread.yield();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks the shot step pixels at a time up to maxRange; a step of 0 or less never ends.
	 * Returns {0, delta, y} at a wall tile, {1, delta, y, i} for entity i, {1, delta, y} for
	 * the hero, or null. With the last flag true only the hero is tested. With it false, only
	 * entities with state[0] of 23 or more and state[27] of 1 are tested.
	 */
	public static int[] traceShot(int angle, int direction, int origX,
			int maxRange, int origY, int step, AnimatedSprite shooter,
			boolean atHero) {
		int slope = origY;

		for (int delta = 0; delta <= maxRange; delta += step) {
			// direction multiplies delta, so its sign chooses the side the shot travels. The slope
			// is updated after each test, so the first step is tested at origY.
			int tile = tileMap.getPassableTile(origX + delta * direction, slope);

			if (tileMap.isWall(tile)) {
				return new int[] { 0, delta, slope };
			}

			if (!atHero) {
				for (int i = 0; i < entityCount; i++) {
					if (entities[i].state[0] >= 23 && entities[i].state[27] == 1 && !entities[i].getSprite().isHidden() && shooter.overlaps(entities[i].getSprite(), origX + delta * direction - tileMap.getCameraX(), slope - tileMap.getCameraY())) {
						return new int[] { 1, delta, slope, i };
					}
				}
			} else if (shooter.overlaps(hero.mainSprite, origX + delta * direction - tileMap.getCameraX(), slope - tileMap.getCameraY())) {
				return new int[] { 1, delta, slope };
			}

			// Integer math runs left to right. An angle of 45 climbs one pixel per pixel
			// forward (delta 20 gives origY - 20), 0 stays level, and negative values descend.
			slope = origY - 100 * angle / 45 * delta / 100;
		}

		return null;
	}

	// slide the given widgets in from the left edge
	private void slideInWidgets(int[] ids) {
		// Runs only after showMenu set introStarted. It blocks the calling thread for the
		// whole slide.
		if (!this.introStarted) {
			return;
		}

		// Every id before the first -1 must index a SpriteImage. They all move together from minus
		// the first image's width in 16-pixel steps, 100 ms apart, until they reach the first
		// one's x, then each gets its own x back. Width 150 and x 10 give 10 frames.
		SpriteImage first = (SpriteImage) widgets[ids[0]];
		int posX = -(first.getImageWidth());
		int destX = first.getX();
		int slot = 0;
		int[] savedX = new int[ids.length];

		while (slot < ids.length && ids[slot] > -1) {
			SpriteImage sprite = (SpriteImage) widgets[ids[slot]];
			savedX[slot++] = sprite.getX();
		}

		slot = 0;
		while (posX < destX) {
			while (slot < ids.length && ids[slot] > -1) {
				SpriteImage sprite = (SpriteImage) widgets[ids[slot++]];
				sprite.setX(posX);
			}

			slot = 0;
			canvas.repaint();
			canvas.serviceRepaints();

			posX += 16;

			Operation.sleep(100);
		}

		while (slot < ids.length && ids[slot] > -1) {
			SpriteImage sprite = (SpriteImage) widgets[ids[slot]];
			sprite.setX(savedX[slot]);
			slot++;
		}
	}

	public static void setScrollDirection(int value) {
		scrollDir = value;
	}

	/**
	 * Called each play tick from processInput. It picks a vertical scroll direction from the
	 * hero's action in state[0], then moves the camera half a tile toward the side the hero faces.
	 * When the hero has crossed into a neighbouring cell, it switches mapCellX or mapCellY.
	 */
	public void scrollMapToPlayer() {
		int step = tileMap.getTileWidth() / 2;
		int tileX = (hero.state[6] - mapCellX * 288) / tileMap.getTileWidth();
		int tileY = (hero.state[7] - hero.mainSprite.getSpan() / 2 - mapCellY * 312) / tileMap.getTileWidth();

		// 0 scrolls down, 1 scrolls up, -1 stops vertical scrolling
		if (hero.state[0] == 15) {
			scrollDir = 0;
		} else if (hero.state[0] == 10 && hero.state[13] == 1) {
			scrollDir = 0;
		} else if (hero.state[0] != 7 && hero.state[0] != 8) {
			if (hero.state[0] == 10 && hero.state[13] == -1) {
				scrollDir = 1;
			} else if (hero.state[0] != 13 && hero.state[0] != 14 && (hero.state[2] == 13 || hero.state[2] == 14)) {
				scrollDir = 1;
			}
		} else {
			scrollDir = 1;
		}

		// Facing right (state[12] 1) in tile column 5 or 6 scrolls only while the view stays two
		// tiles short of the cell edge. Beyond column 6 it may reach the edge and snaps to it.
		// Facing left mirrors this.
		if (tileX > 4 && tileX < 7 && hero.state[12] == 1) {
			if (tileMap.getCameraX() + 176 + step < 288 * (mapCellX + 1) - tileMap.getTileWidth() * 2) {
				tileMap.setCamera(tileMap.getCameraX() + step, tileMap.getCameraY());
			}
		} else if (tileX > 6 && hero.state[12] == 1) {
			if (tileMap.getCameraX() + 176 + step < 288 * (mapCellX + 1)) {
				tileMap.setCamera(tileMap.getCameraX() + step, tileMap.getCameraY());
			} else {
				tileMap.setCamera(288 * (mapCellX + 1) - 176, tileMap.getCameraY());
			}
		}

		if (tileX > 4 && tileX < 7 && hero.state[12] == -1) {
			if (tileMap.getCameraX() - step > 288 * mapCellX + tileMap.getTileWidth() * 2) {
				tileMap.setCamera(tileMap.getCameraX() - step, tileMap.getCameraY());
			}
		} else if (tileX < 5 && hero.state[12] == -1) {
			if (tileMap.getCameraX() - step > 288 * mapCellX) {
				tileMap.setCamera(tileMap.getCameraX() - step, tileMap.getCameraY());
			} else {
				tileMap.setCamera(288 * mapCellX, tileMap.getCameraY());
			}
		}

		// Vertical scrolling uses a view height of 185, the height the tile maps are built with.
		// In rows 5 and 6 it stops 48 pixels short of the cell bottom.
		if (tileY > 4 && tileY <= 6 && scrollDir == 0) {
			if (tileMap.getCameraY() + 185 + step < 312 * (mapCellY + 1) - 48) {
				tileMap.setCameraY(tileMap.getCameraY() + step);
			}
		} else if (tileY > 6 && scrollDir == 0) {
			if (tileMap.getCameraY() + 185 + step < 312 * (mapCellY + 1)) {
				tileMap.setCameraY(tileMap.getCameraY() + step);
			} else {
				// Reaching the bottom edge stops vertical scrolling by setting scrollDir to -1.
				tileMap.setCameraY(312 * (mapCellY + 1) - 185);
				scrollDir = -1;
			}
		}

		// While the hero's action is 13 or 14, upward scrolling continues only if it was already
		// running (scrollingUp).
		if (tileY < 7 && tileY > 4 && scrollDir == 1 && (hero.state[0] != 13 && hero.state[0] != 14 || scrollingUp)) {
			if (tileMap.getCameraY() - step > 312 * mapCellY + tileMap.getTileWidth() * 2) {
				tileMap.setCameraY(tileMap.getCameraY() - step);
				scrollingUp = true;
			} else {
				scrollingUp = false;
			}
		} else if (tileY < 5 && scrollDir == 1 && (hero.state[0] != 13 && hero.state[0] != 14 || scrollingUp)) {
			if (tileMap.getCameraY() - step > 312 * mapCellY) {
				tileMap.setCameraY(tileMap.getCameraY() - step);
				scrollingUp = true;
			} else {
				// At the top, the camera snaps 10 pixels above the cell's top edge and stops
				// vertical scrolling.
				tileMap.setCameraY(312 * mapCellY - 10);
				scrollDir = -1;
				scrollingUp = false;
			}
		}

		// Before a cell switch, each entity with state[41] above 0 has state[2] shifted by 0, 9,
		// 18 and so on in pool order. The shift is added when state[9] is 1 and subtracted
		// otherwise.
		int cellX = hero.state[6] / 288;
		if (cellX > mapCellX && cellX < rowCount) {
			int offset = 0;
			for (int i = 0; i < entityCount; i++) {
				if (entities[i].state[41] > 0) {
					entities[i].state[2] = entities[i].state[9] == 1 ? entities[i].state[2] + offset : entities[i].state[2] - offset;
					offset += 9;
				}
			}

			// mapCellX changes even when the new cell has no entries. In that case the hero,
			// timers and camera are left as they are.
			if (loadCellEntities(++mapCellX, mapCellY)) {
				hero.setPaused(true);
				hero.cancelBlood();
				noise = false;
				noiseTimer = -1;
				cooldown = 3;
				// Moves the camera to the new cell's left edge. The 3-tick cooldown keeps the hero
				// paused and the screen blank meanwhile.
				tileMap.setCamera(cellX * 288, tileMap.getCameraY());
			}
		} else if (cellX < mapCellX && cellX >= 0) {
			int offset = 0;
			for (int i = 0; i < entityCount; i++) {
				if (entities[i].state[41] > 0) {
					entities[i].state[2] = entities[i].state[9] == 1 ? entities[i].state[2] + offset : entities[i].state[2] - offset;
					offset += 9;
				}
			}

			if (loadCellEntities(--mapCellX, mapCellY)) {
				hero.setPaused(true);
				hero.cancelBlood();
				noise = false;
				noiseTimer = -1;
				cooldown = 3;
				// Moving left puts the camera at the right edge of the new cell: (cellX + 1) * 288
				// - 176.
				tileMap.setCamera((cellX + 1) * 288 - 176, tileMap.getCameraY());
			}
		}

		int cellY = (hero.state[7] - hero.mainSprite.getSpan() / 2) / 312;
		// Vertical switches measure from the hero's y less half its span, the same reference as
		// tileY. The return skips the upward check in the same tick.
		if (cellY > mapCellY && cellY < colCount) {
			int offset = 0;
			for (int i = 0; i < entityCount; i++) {
				if (entities[i].state[41] > 0) {
					entities[i].state[2] = entities[i].state[9] == 1 ? entities[i].state[2] + offset : entities[i].state[2] - offset;
					offset += 9;
				}
			}

			if (loadCellEntities(mapCellX, ++mapCellY)) {
				hero.setPaused(true);
				hero.cancelBlood();
				noise = false;
				noiseTimer = -1;
				cooldown = 3;
				tileMap.setCamera(tileMap.getCameraX(), cellY * 312 - 10);
			}

			return;
		}

		// Moving up a cell is refused while the hero's action is 13, 14, 5, 7 or 8.
		if (cellY < mapCellY && cellY >= 0 && hero.state[0] != 13 && hero.state[0] != 14 && hero.state[0] != 5 && hero.state[0] != 7 && hero.state[0] != 8) {
			int offset = 0;
			for (int i = 0; i < entityCount; i++) {
				if (entities[i].state[41] > 0) {
					entities[i].state[2] = entities[i].state[9] == 1 ? entities[i].state[2] + offset : entities[i].state[2] - offset;
					offset += 9;
				}
			}

			if (loadCellEntities(mapCellX, --mapCellY)) {
				hero.setPaused(true);
				hero.cancelBlood();
				noise = false;
				noiseTimer = -1;
				cooldown = 3;
				// Puts the camera at the bottom of the cell above: (cellY + 1) * 312 - 185.
				tileMap.setCamera(tileMap.getCameraX(), (cellY + 1) * 312 - 185);
			}
		}
	}

	/**
	 * Ignores removed entries and prints bad indices. Unlike getCellValue, it takes explicit cell
	 * coordinates.
	 */
	public static void setCellValue(int x, int y, int entry, int field, int value) {
		try {
			if (levelCells[x][y][entry] != null) {
				levelCells[x][y][entry][field] = value;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only sets the flag; processInput pauses on its next play tick.
	 */
	public static void requestPause() {
		pauseRequested = true;
	}

	/**
	 * Sets the ranking state and clears any pause, so the run loop builds the ranking screen on
	 * its next tick.
	 */
	public void showRanking() {

		gameState = 4097;
		resumeGame(false);
	}

	/**
	 * Replacing gameThread makes any older loop exit after its current pass, because run compares
	 * its own thread with this field. It also resumes with in-game music.
	 */
	public synchronized void startThread() {

		resumeGame(true);

		canvas.consumePressedKeys();

		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Loads a level on the calling thread for briefing state 5120 (tier 1) or 5122 (tier 3),
	 * repainting the status strip between steps. Later stages of a running game, with a hero
	 * present and variant above 1, carry the hero's values over and set gameState 0. Otherwise
	 * everything is unloaded, the bundles are reloaded and gameState is left at -1. Both paths
	 * start a new game thread.
	 */
	public synchronized void startLevel(int state) {
		System.out.println("invoked the startLevel() :line:2165");

		statusText = "==========================";
		// serviceRepaints makes the updated strip show before the next loading step runs.
		canvas.repaint(0, 190, 176, 14);
		canvas.serviceRepaints();
		// Carries five hero values, state 21, 14, 23, 22 and 27 (the score that case 2 compares),
		// into restoreState.
		int[] saveReserve = new int[5];
		gameState = state;
		bossTimer = -1;
		clearBackground = false;

		statusText = ">==========================";
		canvas.repaint(0, 190, 176, 14);
		canvas.serviceRepaints();

		if (hero != null && stageVariant > 1) {
			saveReserve[0] = hero.state[21];
			saveReserve[1] = hero.state[14];

			statusText = ">>=========================";
			canvas.repaint(0, 190, 176, 14);
			canvas.serviceRepaints();

			saveReserve[2] = hero.state[23];
			saveReserve[3] = hero.state[22];

			saveReserve[4] = hero.state[27];

			statusText = ">>>========================";
			canvas.repaint(0, 190, 176, 14);
			canvas.serviceRepaints();

			switch (state) {
			case 5120: {
				tier = 1;
				statusText = ">>>>=======================";
				canvas.repaint(0, 190, 176, 14);
				canvas.serviceRepaints();
				checkpointTile = 11;

				int[] solidTiles = { 0, 5, 6 };
				int[] platformTiles = { 1, 2, 5, 6, 8 };
				String tilePrefix = "d";
				int[] spikeTiles = new int[0];
				int[] ladderTiles = { 5, 6 };
				int[] bridgeTiles = new int[0];
				int[] deadlyTiles = new int[0];
				int[] climbableTiles = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, checkpointTile };
				int[] wallTiles = { 1, 2, 3, 4, 7, 8, 9, 10, checkpointTile };
				int[] hazardTiles = { 1, 2, 3, 4, 7, 8, 9, 10, checkpointTile };
				int[] doorTiles = { 1, 2, 3, 4, 7, 8, 9, 10, checkpointTile };

				// Stops the old thread and releases the hero and widgets, but keeps the map and
				// level data until the variant branch replaces them.
				unloadLevel(true, false, false, true, false, true);
				System.gc();
				Operation.sleep(100);
				statusText = ">>>>>>>====================";
				canvas.repaint(0, 190, 176, 14);
				canvas.serviceRepaints();

				switch (stageVariant) {
				case 2:
					resetGame();
					tileMap = null;
					System.gc();

					parseLevelFile("/level12.dat", 1);
					statusText = ">>>>>>>>>===================";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();

					buildEntityArrays();
					statusText = ">>>>>>>>>>>=================";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();
					tileMap = new TileMap("/tileset_dschungel", "/level12.map", false, tilePrefix, 24, 0, 0, 176, 185, solidTiles, platformTiles, climbableTiles, ladderTiles, bridgeTiles, deadlyTiles, wallTiles, spikeTiles, hazardTiles, doorTiles, null, null);
					hero = null;

					hero = new MissionScreen(1, 10);
					statusText = ">>>>>>>>>>>>>>==============";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();
					hero.restoreState(1, 10, saveReserve);

					loadLevel("/back.png");

					statusText = ">>>>>>>>>>>>>>>>>>==========";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();
					gameState = 0;

					startThread();

					statusText = ">>>>>>>>>>>>>>>>>>>>>>===";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();
					break;

				case 3:
					parseLevelFile("/level13.dat", 1);
					statusText = ">>>>>>>>>===================";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();

					buildEntityArrays();
					statusText = ">>>>>>>>>>>=================";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();
					tileMap = new TileMap("/tileset_dschungel", "/level13.map", false, tilePrefix, 24, 0, 0, 176, 185, solidTiles, platformTiles, climbableTiles, ladderTiles, bridgeTiles, deadlyTiles, wallTiles, spikeTiles, hazardTiles, doorTiles, null, null);

					hero = new MissionScreen(1, 25);
					statusText = ">>>>>>>>>>>>>>==============";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();
					hero.restoreState(1, 25, saveReserve);

					statusText = ">>>>>>>>>>>>>>>>>>==========";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();

					loadLevel("/back.png");
					gameState = 0;

					statusText = ">>>>>>>>>>>>>>>>>>>>>===";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();
					startThread();

					statusText = ">>>>>>>>>>>>>>>>>>>>>>===";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();

					break;

				default:
					break;
				}

				statusText = null;
				return;
			}

			case 5122: {
				tier = 3;

				statusText = ">>>>=======================";
				canvas.repaint(0, 190, 176, 14);
				canvas.serviceRepaints();

				unloadLevel(true, false, false, true, false, true);
				System.gc();
				Operation.sleep(100);

				statusText = ">>>>>>>====================";
				canvas.repaint(0, 190, 176, 14);
				canvas.serviceRepaints();

				doorTile = 10;
				checkpointTile = doorTile + 1;

				int[] solidTiles = { 0, 2, 4, 5, 6, 7, 8, 9 };
				int[] platformTiles = new int[0];
				String tilePrefix = null;
				int[] spikeTiles = new int[0];
				int[] climbableTiles = { 1, 2, 3, doorTile, checkpointTile };
				int[] ladderTiles = { 2 };
				int[] bridgeTiles = new int[0];
				int[] deadlyTiles = new int[0];
				int[] wallTiles = { 1, 3, doorTile, checkpointTile };
				int[] hazardTiles = { 1, 3, doorTile, checkpointTile };
				int[] doorTiles = { 1, 3, doorTile, checkpointTile };

				switch (stageVariant) {
				case 2:
					parseLevelFile("/level32.dat", 1);
					statusText = ">>>>>>>>>===================";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();

					buildEntityArrays();
					statusText = ">>>>>>>>>>>=================";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();
					tileMap = new TileMap("/tileset_bunker", "/level32.map", false, tilePrefix, 24, 0, 0, 176, 185, solidTiles, platformTiles, climbableTiles, ladderTiles, bridgeTiles, deadlyTiles, wallTiles, spikeTiles, hazardTiles, doorTiles, null, null);
					statusText = ">>>>>>>>>>>=================";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();

					hero = new MissionScreen(1, 3);
					statusText = ">>>>>>>>>>>>>>==============";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();
					hero.restoreState(1, 3, saveReserve);

					statusText = ">>>>>>>>>>>>>>>>>>==========";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();

					System.gc();
					Operation.sleep(100);

					if (tier == 3 && stageVariant == 2) {
						hero.state[16] = 0;
					}

					loadLevel(null);

					statusText = ">>>>>>>>>>>>>>>>>>>>>>===";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();

					gameState = 0;
					startThread();

					statusText = ">>>>>>>>>>>>>>>>>>>>>>===";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();

					break;

				case 3:
					parseLevelFile("/level33.dat", 1);
					statusText = ">>>>>>>>>===================";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();

					buildEntityArrays();

					tileMap = new TileMap("/tileset_bunker", "/level33.map", false, tilePrefix, 24, 0, 0, 176, 185, solidTiles, platformTiles, climbableTiles, ladderTiles, bridgeTiles, deadlyTiles, wallTiles, spikeTiles, hazardTiles, doorTiles, null, null);
					statusText = ">>>>>>>>>>>=================";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();

					// processInput counts bossTimer down once per play tick, so 2099 lasts about
					// 210 seconds at the 100 ms tick.
					bossTimer = 2099;

					hero = new MissionScreen(1, 5);
					statusText = ">>>>>>>>>>>>>>==============";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();
					hero.restoreState(1, 5, saveReserve);

					statusText = ">>>>>>>>>>>>>>>>>>==========";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();

					loadLevel(null);

					statusText = ">>>>>>>>>>>>>>>>>>>>>>===";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();

					gameState = 0;
					startThread();

					statusText = ">>>>>>>>>>>>>>>>>>>>>>===";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();

					break;

				default:
					break;
				}

				statusText = null;
				return;
			}

			default:
				break;
			}
		}

		// A first stage keeps the old hero's values too, but only the tier-3 new-game path below
		// passes them to restoreState.
		if (hero != null) {
			saveReserve[0] = hero.state[21];
			saveReserve[1] = hero.state[14];

			saveReserve[2] = hero.state[23];
			saveReserve[3] = hero.state[22];

			saveReserve[4] = hero.state[27];

			hero = null;
		}

		// Unloads everything, including sound, map and level data, before the bundles load.
		unloadLevel(true, true, true, true, true, true);

		Runtime.getRuntime().gc();
		statusText = ">>>>=====================";
		canvas.repaint(0, 190, 176, 14);
		canvas.serviceRepaints();

		// The in-game image and sprite bundles load only for states 5120 and up.
		if (state >= 5120) {
			Operation.loadImageBundle("/ingame.set");
			statusText = ">>>>>>>>=================";
			canvas.repaint(0, 190, 176, 14);
			canvas.serviceRepaints();

			Operation.loadAnimationBundle("/sprite.set");
			statusText = ">>>>>>>>>>===============";
			canvas.repaint(0, 190, 176, 14);
			canvas.serviceRepaints();
		}

		switch (state) {
		case 5120: {
			tier = 1;
			checkpointTile = 11;

			int[] platformTiles = { 1, 2, 5, 6, 8 };
			String tilePrefix = "d";
			int[] solidTiles = { 0, 5, 6 };
			int[] spikeTiles = new int[0];
			int[] ladderTiles = { 5, 6 };
			int[] bridgeTiles = new int[0];
			int[] deadlyTiles = new int[0];
			int[] climbableTiles = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, checkpointTile };
			int[] wallTiles = { 1, 2, 3, 4, 7, 8, 9, 10, checkpointTile };
			int[] hazardTiles = { 1, 2, 3, 4, 7, 8, 9, 10, checkpointTile };
			int[] doorTiles = { 1, 2, 3, 4, 7, 8, 9, 10, checkpointTile };

			// continuing marks a continued game: the level comes from the saved stageVariant,
			// and progress is read back from record 4.
			if (this.continuing) {
				switch (stageVariant) {
				case 1:
					statusText = ">>>>>>>>>>=================";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();

					parseLevelFile("/level11.dat", 1);

					statusText = ">>>>>>>>>>>>>>=============";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();

					buildEntityArrays();
					statusText = ">>>>>>>>>>>>>>>>>>=========";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();

					tileMap = new TileMap("/tileset_dschungel", "/level11.map", false, tilePrefix, 24, 0, 0, 176, 185, solidTiles, platformTiles, climbableTiles, ladderTiles, bridgeTiles, deadlyTiles, wallTiles, spikeTiles, hazardTiles, doorTiles, null, null);

					statusText = ">>>>>>>>>>>>>>>>>>>>>======";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();

					hero = new MissionScreen(-1, -1);

					statusText = ">>>>>>>>>>>>>>>>>>>>>>>=====";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();
					break;

				case 2:
					statusText = ">>>>>>>>>=================";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();

					parseLevelFile("/level12.dat", 1);

					statusText = ">>>>>>>>>>>===============";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();

					buildEntityArrays();
					statusText = ">>>>>>>>>>>>>============";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();

					tileMap = new TileMap("/tileset_dschungel", "/level12.map", false, tilePrefix, 24, 0, 0, 176, 185, solidTiles, platformTiles, climbableTiles, ladderTiles, bridgeTiles, deadlyTiles, wallTiles, spikeTiles, hazardTiles, doorTiles, null, null);

					statusText = ">>>>>>>>>>>>>>>>=========";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();
					break;

				case 3:
					statusText = ">>>>>>>>>>===============";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();
					parseLevelFile("/level13.dat", 1);

					statusText = ">>>>>>>>>>>>>>===========";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();

					buildEntityArrays();

					statusText = ">>>>>>>>>>>>>>>>>========";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();

					tileMap = new TileMap("/tileset_dschungel", "/level13.map", false, tilePrefix, 24, 0, 0, 176, 185, solidTiles, platformTiles, climbableTiles, ladderTiles, bridgeTiles, deadlyTiles, wallTiles, spikeTiles, hazardTiles, doorTiles, null, null);

					statusText = ">>>>>>>>>>>>>>>>>>=======";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();
					break;

				default:
					break;
				}

				hero = new MissionScreen(-1, -1);
				statusText = ">>>>>>>>>>>>>>>>>>>>>>>==";
				canvas.repaint(0, 190, 176, 14);
				canvas.serviceRepaints();

				tileMap.setBackground("/back.png");

				statusText = ">>>>>>>>>>>>>>>>>>>>>>>==";
				canvas.repaint(0, 190, 176, 14);
				canvas.serviceRepaints();

				// Read after the hero is built, because unloadLevel reset progress to 0.
				loadProgress();
			} else {
				// A new game starts at variant 1 of tier 1 with a fresh hero.
				stageVariant = 1;

				parseLevelFile("/level11.dat", 1);
				statusText = ">>>>>>>>>>>>=============";
				canvas.repaint(0, 190, 176, 14);
				canvas.serviceRepaints();

				buildEntityArrays();
				statusText = ">>>>>>>>>>>>>>===========";
				canvas.repaint(0, 190, 176, 14);
				canvas.serviceRepaints();

				tileMap = new TileMap("/tileset_dschungel", "/level11.map", false, tilePrefix, 24, 0, 0, 176, 185, solidTiles, platformTiles, climbableTiles, ladderTiles, bridgeTiles, deadlyTiles, wallTiles, spikeTiles, hazardTiles, doorTiles, null, null);
				statusText = ">>>>>>>>>>>>>>>>=========";
				canvas.repaint(0, 190, 176, 14);
				canvas.serviceRepaints();

				hero = new MissionScreen(1, 20);
				statusText = ">>>>>>>>>>>>>>>>>========";
				canvas.repaint(0, 190, 176, 14);
				canvas.serviceRepaints();
			}

			statusText = ">>>>>>>>>>>>>>>>>>>>>>>==";
			canvas.repaint(0, 190, 176, 14);
			canvas.serviceRepaints();

			loadLevel("/back.png");

			statusText = ">>>>>>>>>>>>>>>>>>>>>>>>>";
			canvas.repaint(0, 190, 176, 14);
			canvas.serviceRepaints();

			break;
		}

		case 5122: {
			tier = 3;
			// Tier 3 loads its own sprite bundle on top of sprite.set.
			Operation.loadAnimationBundle("/sprite3.set");
			statusText = ">>========================";
			canvas.repaint(0, 190, 176, 14);
			canvas.serviceRepaints();

			doorTile = 10;
			checkpointTile = doorTile + 1;

			int[] solidTiles = { 0, 2, 4, 5, 6, 7, 8, 9 };
			int[] platformTiles = new int[0];
			String tilePrefix = null;
			int[] spikeTiles = new int[0];
			int[] climbableTiles = { 1, 2, 3, doorTile, checkpointTile };
			int[] ladderTiles = { 2 };
			int[] bridgeTiles = new int[0];
			int[] deadlyTiles = new int[0];
			int[] wallTiles = { 1, 3, doorTile, checkpointTile };
			int[] hazardTiles = { 1, 3, doorTile, checkpointTile };
			int[] doorTiles = { 1, 3, doorTile, checkpointTile };

			statusText = ">>>>======================";
			canvas.repaint(0, 190, 176, 14);
			canvas.serviceRepaints();

			// A new tier-3 game resets stageVariant to 1 and restores the previous hero's values
			// from saveReserve.
			if (!this.continuing) {
				parseLevelFile("/level31.dat", 1);
				statusText = ">>>>>>====================";
				canvas.repaint(0, 190, 176, 14);
				canvas.serviceRepaints();

				buildEntityArrays();
				statusText = ">>>>>>>===================";
				canvas.repaint(0, 190, 176, 14);
				canvas.serviceRepaints();

				tileMap = new TileMap("/tileset_bunker", "/level31.map", false, tilePrefix, 24, 0, 0, 176, 185, solidTiles, platformTiles, climbableTiles, ladderTiles, bridgeTiles, deadlyTiles, wallTiles, spikeTiles, hazardTiles, doorTiles, null, null);
				stageVariant = 1;

				statusText = ">>>>>>>>>=================";
				canvas.repaint(0, 190, 176, 14);
				canvas.serviceRepaints();

				hero = new MissionScreen(1, 3);
				statusText = ">>>>>>>>>>>===============";
				canvas.repaint(0, 190, 176, 14);
				canvas.serviceRepaints();

				hero.restoreState(1, 3, saveReserve);
				statusText = ">>>>>>>>>>>>>=============";
				canvas.repaint(0, 190, 176, 14);
				canvas.serviceRepaints();
			} else {
				switch (stageVariant) {
				case 1:
					parseLevelFile("/level31.dat", 1);
					statusText = ">>>>>>>>>>>===============";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();
					buildEntityArrays();
					statusText = ">>>>>>>>>>>>==============";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();
					tileMap = new TileMap("/tileset_bunker", "/level31.map", false, tilePrefix, 24, 0, 0, 176, 185, solidTiles, platformTiles, climbableTiles, ladderTiles, bridgeTiles, deadlyTiles, wallTiles, spikeTiles, hazardTiles, doorTiles, null, null);
					statusText = ">>>>>>>>>>>>>>============";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();
					break;

				case 2:
					parseLevelFile("/level32.dat", 1);
					statusText = ">>>>>>>>>>>===============";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();
					buildEntityArrays();
					statusText = ">>>>>>>>>>>>==============";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();
					tileMap = new TileMap("/tileset_bunker", "/level32.map", false, tilePrefix, 24, 0, 0, 176, 185, solidTiles, platformTiles, climbableTiles, ladderTiles, bridgeTiles, deadlyTiles, wallTiles, spikeTiles, hazardTiles, doorTiles, null, null);
					statusText = ">>>>>>>>>>>>>>============";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();
					break;

				case 3:
					bossTimer = 2099;
					statusText = ">>>>>>>>>>>===============";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();
					parseLevelFile("/level33.dat", 1);

					buildEntityArrays();
					statusText = ">>>>>>>>>>>>==============";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();
					tileMap = new TileMap("/tileset_bunker", "/level33.map", false, tilePrefix, 24, 0, 0, 176, 185, solidTiles, platformTiles, climbableTiles, ladderTiles, bridgeTiles, deadlyTiles, wallTiles, spikeTiles, hazardTiles, doorTiles, null, null);
					statusText = ">>>>>>>>>>>>>>============";
					canvas.repaint(0, 190, 176, 14);
					canvas.serviceRepaints();
					break;

				default:
					break;
				}

				loadProgress();
				hero = new MissionScreen(-1, -1);
			}

			loadLevel(null);

			break;
		}

		default:
			break;
		}

		// Clearing continuing makes the next 5120 briefing delete the save unless the player
		// continues again. The 5123 caller then sets gameState 0.
		inputPolled = false;
		continuing = false;
		gameState = -1;
		startThread();

		statusText = null;
	}

	/**
	 * Starts a new game at tier 1, variant 1, and parks gameState at -1.
	 */
	public synchronized void resetProgress(int state) {
		tier = 1;
		stageVariant = 1;

		gameState = -1;
	}

	/**
	 * Stops all sound first, then releases the parts the flags select. It always resets
	 * backgroundSprite, progress, noise and noiseTimer.
	 */
	public synchronized void unloadLevel(boolean threadOff, boolean soundOff, boolean mapOff, boolean heroOff, boolean levelDataOff, boolean widgetsOff) {
		soundManager.stopAll();

		if (threadOff) {
			// Clearing gameThread ends the run loop after its current pass, including a loop that
			// may itself be calling this.
			gameThread = null;
			Operation.sleep(100);
		}

		if (mapOff && tileMap != null) {
			tileMap.release();
			tileMap = null;
		}

		if (heroOff && hero != null) {
			hero.hide();
			hero = null;
		}

		if (levelDataOff) {
			clearLevelData();
		}

		if (widgetsOff) {
			clearWidgets();
		}

		backgroundSprite = null;
		progress = 0;
		noise = false;
		noiseTimer = -1;
		// A store that still holds only placeholders (saveInitialized) is deleted.
		if (saveInitialized) {
			deleteSaveData();
		}
	}

	public void processInput() {
		// Returns at once while paused is set, or when a non-play state has no menu bar to
		// feed.
		if (paused
				|| (gameState != -1 && gameState != 0 && menuBar == null)) {
			return;
		}

		if (canvas.isShown()) {
			int key = canvas.consumePressedKeys();
			int action = canvas.getHeldKeys();

			inputPolled = true;

			if (menuBar != null) {
				menuBar.update(key, action);
			} else if ((key & 0x40000000) != 0) {

				showMenu();

				return;
			}

			// Locks the same monitor as clearWidgets and flushWidgets, so the widget list does not
			// change during these walks.
			synchronized (this) {
				if (menuBar == null || gameState == -1) {
					// With no cooldown, the hero, widgets and entities update and the timers count
					// down. When cooldown reaches 0 the hero is unpaused, and until then it counts
					// down.
					if (cooldown < 0) {
						// A hidden hero (paused behind the statistics) takes no keys: fire there
						// would shoot into the unloaded map.
						if (hero != null && !hero.mainSprite.isHidden()) {
							if (tileMap != null) {
								scrollMapToPlayer();
							}

							hero.update(key, action);
						}

						for (int i = 0; i < widgetCount; i++) {
							widgets[i].update(key, action);
						}

						for (int j = 0; j < entityCount; j++) {
							entities[j].update(key, action);
						}

						if (noiseTimer > 0) {
							noiseTimer--;
						} else if (noiseTimer == 0) {
							noise = false;
							noiseTimer = -1;
						}

						if (bossTimer > 0) {
							bossTimer--;
						}
					} else if (cooldown == 0) {
						if (hero != null) {
							hero.setPaused(false);
						}

						cooldown = -1;
					} else {
						cooldown--;
					}

					if (pauseRequested) {
						pauseGame();
					}
				}

				// Flushes before reading next states, so removed widgets no longer take part.
				flushWidgets();

				// With no menu, the next state is the largest of the hero's and every widget's:
				// hero 0 and a widget reporting 5 give 5. An open menu decides alone.
				if (menuBar == null) {
					if (hero != null) {
						gameState = hero.getNextState();
					}

					for (int i = 0; i < widgetCount; i++) {
						gameState = Math.max(gameState, widgets[i].getNextState());
					}
				} else {
					gameState = menuBar.getNextState();
				}

				flushWidgets();
			}

			// Entering a stage-result state restarts the 30-tick wait.
			if (gameState > 0 && gameState < 4096) {
				idleTicks = 0;
			}
		} else if (inputPolled) {
			pauseGame();
		}
	}

	/**
	 * Tests sprite at the given frame against the hero and against every entity with state[0] of 23
	 * or more, then resets it to frame 0. It also starts a 50-tick noise: processInput counts
	 * noiseTimer down and clears noise at 0.
	 */
	public static void explode(AnimatedSprite sprite, int[] sequence, int x, int y, int frame, int heroDamage, int damage, int hitY) {
		noise = true;
		noiseTimer = 50;

		sprite.setSequence(sequence);
		sprite.setFrame(frame);
		sprite.setAnchor(x, y);

		if (hero.mainSprite.overlapsSprite(sprite)) {
			hero.hurt(heroDamage, 0, 999);
		}

		for (int i = 0; i < entityCount; i++) {
			if (entities[i].state[0] < 23) {
				continue;
			}

			if (entities[i].sprite.overlapsSprite(sprite)) {
				entities[i].takeHit(damage, hitY);
			}
		}

		sprite.setFrame(0);
	}

	/**
	 * Writes record 4 as five bytes: progress, then the four bytes of Operation.intToBytes(0).
	 * loadProgress reads byte 0 back.
	 */
	public static void saveProgress(int slot) {
		byte[] shortBuffer = Operation.intToBytes(0);
		byte[] newData = { (byte) progress, shortBuffer[0], shortBuffer[1],
				shortBuffer[2], shortBuffer[3] };

		saveRecord(newData, 4);
	}

	/**
	 * Replaces one 1-based record. Clearing saveInitialized afterwards marks the store as a real
	 * save for isSaveEmpty and unloadLevel.
	 */
	public static void saveRecord(byte[] record, int slot) {
		try {
			ensureRecordStore();
			writeSaveRecord(record, slot);
			releaseRecordStore();

			saveInitialized = false;
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}
}
