/*
 * Runs the game as one frame-driven state machine on a single canvas. Each update() sends the
 * current state an enter pass (once), an input pass and a paint pass. When setNextState was
 * called, update() also sends a leave pass and then switches state. The play state builds the
 * world from the collision bytes of a tile map into lists of enemies, traps, bullets and pickups.
 * Each paint pass then updates and draws them in layer order, and a short countdown leads to the
 * next stage or a restart. Menus, help, the opening, stage select and game over all pass through
 * the loading screen, whose nextScreen field picks the destination. Static fields such as bullets,
 * heroSprites and the state variables are reachable from outside, and spawnProjectile adds to
 * bullets from a static context.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen
        extends BaseCanvas
		implements HudLayout, ItemLayout {

	/**
	 * State that was active before the last switch. playState reads it to skip reloading the world
	 * when returning from the pause states 13 or 9.
	 */
	public static int prevState;
	/**
	 * Current state number, read by dispatchState to pick the screen method. Numbers with no case,
	 * or an empty case, do nothing on every pass.
	 */
	public static int state;
	/**
	 * Requested state, applied by update() at the end of the frame; -1 means none is pending.
	 */
	public static int nextState;
	/**
	 * Set by setNextState and consumed by update(), which then runs the leave pass of the old
	 * state and swaps in nextState.
	 */
	public static boolean stateChanged;
	/**
	 * When true, the next update() first runs the enter pass of the current state. update() sets
	 * it again after each switch so the new state gets its enter pass on the following frame.
	 */
	public static boolean initialized;
	public TileMap mapLayer;
	public Image background;
	public GameCanvas player = new GameCanvas(0);
	public SpriteSheet uiSprite;
	/**
	 * Enemies and bosses. updateEnemies walks this list forward and steps its index back after
	 * each removal.
	 */
	public Vector enemies = new Vector();           //怪物
	/**
	 * Traps and terrain objects, including droppers. A dropper's index here is passed to
	 * updateEffect.
	 */
	public Vector traps = new Vector();             //机关
	/**
	 * Collectables, removed once done or once collected by the player.
	 */
	public Vector pickups = new Vector();           //道具
	/**
	 * Static so that spawnProjectile can add to it without an instance. Type 100 stones hit
	 * enemies, and all other types hit the player.
	 */
	public static Vector bullets = new Vector();    //子弹
	public Vector effects = new Vector();

	public String[] enemyImagePaths = { "/enemy/monkeySA",
			"/enemy/face",
			"/enemy/ghost",
			"/enemy/ghost2" ,
			"/enemy/crocodile",
			"/enemy/ghost3",
			"/enemy/arrow",
			"/enemy/Boss1",
			"/enemy/Boss2"};
	/**
	 * Loaded once by spawnEntities in the order of enemyImagePaths. Indices 7 and 8 are the two
	 * boss sheets.
	 */
	public SpriteSheet[] enemySprites;
	/**
	 * Shared hero sheets; the index is player.variant, and pickup type 36 switches it to 1.
	 */
	public static SpriteSheet[] heroSprites;
	public SpriteSheet strikeSprite;
	/**
	 * Static because spawnProjectile is static and gives every new bullet this sheet.
	 */
	public static SpriteSheet bulletSprite;
	public SpriteSheet itemSprite;
	/**
	 * Stage number from 1. Past 3, nextStage ends the game instead of loading another stage. It
	 * also selects the background, tileset and map files.
	 */
	public static int stage = 1;
	/**
	 * Map index inside a stage; map files are numbered level + 1.
	 */
	public static int level = 0;
	/**
	 * Level to go back to when a restart is carried out; restartLevel copies it into level and
	 * resets it to 0.
	 */
	public static int savedLevel = 0;
	/**
	 * One-shot request to end the level. The play paint pass turns it into a transition countdown
	 * and clears it in the same frame.
	 */
	public static boolean stageCleared = false;
	/**
	 * Request to restart the level. It stays set through the countdown so the countdown can choose
	 * restartLevel over nextStage.
	 */
	public static boolean restartPending = false;
	/**
	 * 0 when idle. Otherwise it counts paint frames of the stage transition, and the level changes
	 * once it passes 40.
	 */
	public static int transitionTicks = 0;
	public int frameCounter;
	public Image[] strikeImages;
	public boolean loading = false;
	public int endCounter;
	public static boolean gameEnded = false;
	public Image uiBackground;
	public Image[] uiGwImages;

	public int[][] spriteRects = {
			{78, 61, 12, 12},
			{90, 61, 15, 12},
			{0, 0, 48, 23},
			{0, 24, 48, 24},
			{0, 48, 48, 24},
			{0, 0, 15 ,15},
			{15, 0, 21, 15},
			{36, 0, 15 ,15},
			{0, 15, 15 ,17},
			{15, 15, 21 ,17},
			{36, 15, 15 ,17},
			{0, 32, 18, 16},
			{33,32, 18, 16},
			{18, 32, 15 ,16},
			{ 156, 73, 15, 13 },
			{156,175,4, 7},
			{160,175, 16, 3},
			{176,175, 4, 7},
			{156,182, 4, 11},
			{176, 182,4 ,11},
			{156,193,4,7} ,
			{160, 197,16,3},
			{176,193,4,7},
			{51, 16,15, 9},
			{133,0,7 ,7},
			{140,0,7,7},
			{159,0,7,7},
			{133,7,7,7},
			{159,12,7,7},
			{184,16,7,7},
			{184,23,7,7},
			{133,41,7,7},
			{140,41,7,7},
			{184,41,7,7},
			{75,0,7 ,7},
			{82,0,7,7},
			{101,0,7,7},
			{75,7,7,7},
			{101,12,7,7},
			{126,16,7,7},
			{126,34,7,7},
			{75,41,7,7},
			{82,41,7,7},
			{126,41,7,7},
			{ 64, 16, 39, 38 },
			{ 0 , 41 , 67 , 57},
			{ 0 , 0, 52, 41},
			{60, 60, 20,20},
			{159, 159, 8,8},
			{167, 159, 8,8},
			{159, 167, 8,8},
			{167, 167, 8,8},
			{ 51, 25, 23,17},
			{ 32, 41, 9,8},
			{1,60, 19,20},
			{20,60, 20,20},
			{40,60, 20,20},
			{60,40, 20,20},
			{0,0,12,12},
			{12,0,19,19},
			{31,0,20,19},
			{51,0,19,19},
			{0,12,12,12},
			{12,19,20,17},
			{0,24,12,12},
			{33,19,16,13},
			{49,19,19,19},
			{0,36,12,12},
			{12,36,16,16},
			{28,32,19,19},
			{1,41,19,19},
			{0,20,20,20},
			{0,0,20,20},
			{20,41,20,19},
			{20,20,20,20},
			{20,1,20,19},
			{40,40,20,20},
			{40,20,20,20},
			{40,0,20,20},
			{60,20,20,20},
			{60,0, 20,20}
			};

	/**
	 * Where help was opened from: 0 from the main menu and 1 from the pause menu. It decides
	 * whether key 5 in help goes back to state 6 or 13.
	 */
	public byte mode = 0;
	public Image[] screenImages;
	public int screenIndex;
	public int screenCount;
	public int offsetX;
	public int offsetY;
	public int imageWidth;
	public int imageHeight;
	public SpriteSheet openingAnim;
	public int openingTimer;
	public int skipCount;
	/**
	 * 0 for a new game, 1 after the last stage and 2 after losing all lives. openingScreen uses it
	 * to pick the text set and where skipping leads.
	 */
	public int endingType = 0;
	public Image menuBackground;
	public String[] menuItems;
	public int menuCount;
	public int menuSelection;
	public int helpSelection;
	public int helpCount;
	public int menuItemCount;
	public int menuCursor;
	public int menuToggle;
	/**
	 * True once a level has been loaded. helpScreen and the pause menu flows read it to decide
	 * whether a game can be returned to.
	 */
	public boolean canContinue;
	/**
	 * Help screen layout: 1 is the two help pages, 4 is the two about pages, and 3 is a value set
	 * on entry that the paint pass turns into 1.
	 */
	public int menuMode;
	public SaveStore save;
	public static int tickCount;
	public static int scrollPos = 0;
	public static int scrollOffset = -95;
	public int helpPage;
	public Random random;
	/**
	 * 1 while the main menu should show the new-game confirmation each paint frame.
	 */
	public byte confirmPending;
	/**
	 * Counts confirm presses on the new-game item; confirmNewGame wipes the save only when it is 2
	 * and key 18 is pressed.
	 */
	public byte confirmCount;
	/**
	 * Paint frames spent on the loading screen; the bar is 8 pixels wide per frame and the screen
	 * moves on at 17.
	 */
	public int loadProgress;
	/**
	 * Destination of the loading screen: 0 main menu, 1 opening, 2 play, 3 stage select.
	 */
	public int nextScreen;
	public Image[] logoImages;
	public int logoFrame;
	/**
	 * Short-lived texts shown over the map, such as pickup messages. Each is drawn with the camera
	 * offset until it reports itself expired.
	 */
	public static Vector floatingTexts = new Vector();
	private static final int SCREEN_WIDTH = Config.screenWidth;
	public String[][] introText;
	public String[][] chapterText;
	public String[][] endingText;
	/**
	 * Index of the dialog group in dialogText; the paint pass clamps it to the last group.
	 */
	public static int dialogStage = 0;
	/**
	 * Entry shown within the current group. It stops at the group's last entry, which stays on
	 * screen as a standing hint.
	 */
	public static int dialogLine = 0;
	public static int dialogTick = 0;
	/**
	 * 0 shows only a group's last entry, 1 lets the player step through entries with the confirm
	 * keys, and 2 advances them on a timer alone.
	 */
	public static int dialogMode = 0;
	public Image[] dialogImages;
	/**
	 * Dialog groups of entries, each entry holding up to four short lines. The first group has ten
	 * entries, and the later ones have one or two.
	 */
	public final String[][][] dialogText;
	public String[][] helpText;

	  /**
	   * Puts the state machine in its start condition: nothing before, nothing pending, and an
	   * enter pass due on the next update().
	   */
	  private static void resetFlags()
	  {
	    GameScreen.prevState = -1;
	    GameScreen.nextState = -1;
	    GameScreen.stateChanged = false;
	    GameScreen.initialized = true;
	  }

	  /**
	   * Only records the request; the switch, with the leave pass of the old state, happens at the
	   * end of the current update().
	   */
	  private static void setNextState(int pass)
	  {
	    GameScreen.nextState = pass;
	    GameScreen.stateChanged = true;
	  }

	/**
	 * Builds the menu, opening, dialog and help texts, then queues state 2. state starts at 0,
	 * which has no case, so the first update() only switches to state 2 and its enter pass runs on
	 * the second frame.
	 */
	public GameScreen(Object paramMIDlet, Object paramDisplay)
	  {
	    super(paramMIDlet, paramDisplay);
	    menuItems = new String[]{"\u8fdb\u5165\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9",
	            "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
	    save = new SaveStore();
	    helpPage = 0;
	    confirmPending = 0;
	    confirmCount = 0;
	    logoFrame = 0;
	    introText = new String[][]{{"\u7d27\u6025\u65b0\u95fb\uff0c\u7d27\u6025",
	            "\u65b0\u95fb\uff01\u6765\u81ea\u52a8\u7269", "\u56ed\u5185\u7ebf\u4eba\u4e4c\u6851\u7684",
	            "\u62a5\u544a"}, {"\u6f58\u8fbe\u8fbe\u5728\u52a8\u7269\u56ed", "\u91cc\u66b4\u8d70\u5566\uff01"},
	            {"\u4e0b\u9762\uff0c\u8ba9\u6211\u4eec\u6765", "\u91c7\u8bbf\u4e00\u4e0b\u5f53\u65f6\u7684",
	            "\u76ee\u51fb\u8005\u3002"},
	            {"\u592a\u53ef\u6015\u4e86\uff0c\u7b80\u76f4", "\u662f\u707e\u96be\uff01\u4e00\u6574\u961f",
	            "\u57ce\u7ba1\u4e5f\u65e0\u6cd5\u963b\u6b62", "\u6f58\u8fbe\u8fbe\u3002"},
	            {"\u4f3c\u4e4e\u662f\u56e0\u4e3a\u522b\u4eba", "\u53d6\u7b11\u4ed6\u817f\u77ed\u3002"},
	            {"\u6f58\u8fbe\u8fbe\u7a76\u7adf\u6709\u4ec0", "\u4e48\u4e0d\u5f00\u5fc3\u7684\u4e8b\u513f\uff0c",
	            "\u80fd\u4e0d\u80fd\u8bf4\u51fa\u6765\u8ba9", "\u6211\u4eec\u5f00\u5fc3\u4e00\u4e0b\uff1f"},
	            {"\u636e\u79f0\uff0c\u6f58\u8fbe\u8fbe\u9664", "\u4e86\u5e73\u5e38\u7684\u76f8\u8c8c\u5916",
	            "\u8fd8\u6709\u591a\u79cd\u4f2a\u88c5\u3002"}, {""},
	            {"\u603b\u4e4b\uff0c\u66b4\u8d70\u8fd8\u5728", "\u7ee7\u7eed\uff0c\u8bf7\u5927\u5bb6\u6ce8",
	            "\u610f\u5b89\u5168\u3002"}};
	    chapterText = new String[][]{{"\u8ffd\u8e2a\u64ad\u62a5\uff0c\u8ffd\u8e2a", "\u64ad\u62a5\uff01\uff01"},
	            {"\u6211\u4eec\u7684\u8349\u6ce5\u2026\u54e6", "\u4e0d\u7f8a\u9a7c\u5148\u751f\uff0c\u5df2",
	            "\u7ecf\u5728\u6f58\u8fbe\u8fbe\u9762\u524d", "\u8d25\u4e0b\u9635\u6765\u4e86\u3002"},
	            {"\u4e0d\u77e5\u9053\u6f58\u8fbe\u8fbe\u63a5", "\u4e0b\u6765\u8fd8\u4f1a\u5e72\u51fa\u4ec0",
	            "\u4e48\u4e8b\u60c5\u6765\uff1f"},
	            {"\u4ed6\u7a76\u7adf\u6709\u4ec0\u4e48\u4e0d", "\u5f00\u5fc3\u7684\u4e8b\u513f\uff0c\u80fd",
	            "\u4e0d\u80fd\u8bf4\u51fa\u6765\u8ba9\u6211", "\u4eec\u5f00\u5fc3\u4e00\u4e0b\uff1f"},
	            {"\u603b\u4e4b\uff0c\u66b4\u8d70\u8fd8\u5728", "\u7ee7\u7eed\uff0c\u8bf7\u5927\u5bb6\u6ce8",
	            "\u610f\u5b89\u5168\u2026\u2026"}};
	    endingText = new String[][]{{"\u8ffd\u8e2a\u64ad\u62a5\uff0c\u8ffd\u8e2a", "\u64ad\u62a5\uff01\uff01"},
	            {"\u55ef\uff0c\u5728\u5e7f\u5927\u7fa4\u4f17", "\u7684\u52aa\u529b\u4e0b\uff0c\u6f58\u8fbe",
	            "\u8fbe\u7684\u66b4\u8d70\u5df2\u7ecf\u5e73", "\u9759\u4e0b\u6765\u4e86\u3002"},
	            {"\u4e0d\u8fc7\u66b4\u8d70\u7684\u539f\u56e0", "\u5c1a\u4e0d\u6e05\u695a\u3002"},
	            {"\u4ed6\u7a76\u7adf\u6709\u4ec0\u4e48\u4e0d", "\u5f00\u5fc3\u7684\u4e8b\u513f\uff0c\u80fd",
	            "\u4e0d\u80fd\u8bf4\u51fa\u6765\u8ba9\u6211", "\u4eec\u5f00\u5fc3\u4e00\u4e0b\uff1f"},
	            {"\u603b\u4e4b\uff0c\u66b4\u8d70\u8fd8\u53ef", "\u80fd\u4f1a\u53d1\u751f\uff0c\u8bf7\u5927",
	            "\u5bb6\u6ce8\u610f\u5b89\u5168\u2026\u2026"}};
	    String[][] castleText = {{"\u6700\u65b0\u6d88\u606f\uff0c\u6700\u65b0", "\u6d88\u606f\uff01"},
	            {"\u6211\u4eec\u4e0d\u592a\u656c\u7231\u7684", "\u9886\u5bfc\uff0c\u7ba1\u7406\u5458\u5148",
	            "\u751f\u4e5f\u88ab\u6f58\u8fbe\u8fbe\u6253", "\u5012\u4e86\u3002"},
	            {"\u8fd9\u771f\u662f\u666e\u5929\u540c", "\u5e86\u2026\u2026\u554a\u4e0d\uff0c\u4ee4\u4eba",
	            "\u60b2\u75db\u554a\u2026\u2026"},
	            {"\u6f58\u8fbe\u8fbe\u5df2\u7ecf\u51b2\u8fdb", "\u4e86\u718a\u732b\u57ce\u5821\uff0c\u4ed6",
	            "\u8981\u5728\u8fd9\u4e2a\u53ef\u6015\u7684", "\u5730\u65b9\u505a\u51fa\u4ec0\u4e48\u4e8b\u6765\uff1f"},
	            {"\u4ed6\u7a76\u7adf\u6709\u4ec0\u4e48\u4e0d", "\u5f00\u5fc3\u7684\u4e8b\u513f\uff0c\u80fd",
	            "\u4e0d\u80fd\u8bf4\u51fa\u6765\u8ba9\u6211", "\u4eec\u5f00\u5fc3\u4e00\u4e0b\uff1f"},
	            {"\u603b\u4e4b\uff0c\u66b4\u8d70\u8fd8\u5728", "\u7ee7\u7eed\uff0c\u8bf7\u5927\u5bb6\u6ce8",
	            "\u610f\u5b89\u5168\u2026\u2026"}};
	    String[][] castleEndText = {{"\u6f58\u8fbe\u8fbe\u5728\u718a\u732b\u57ce", "\u5821\u91cc\u4f3c\u4e4e\u6ca1\u6709\u627e",
	            "\u5230\u4ed6\u7684\u51fa\u6c14\u7b52\u2026\u2026"},
	            {"\u603b\u4e4b\uff0c\u66b4\u8d70\u8fd8\u5728", "\u7ee7\u7eed\uff0c\u8bf7\u5927\u5bb6\u6ce8",
	            "\u610f\u5b89\u5168\u2026\u2026"}};
	    dialogText = new String[][][]{{{"\u6f58\u8fbe\u8fbe\uff0c\u5bf9\u4e8e\u4f60",
	            "\u906d\u5230\u7684\u538b\u8feb\u6211\u5f88", "\u540c\u60c5\uff0c\u5e76\u4e14\u8868\u793a",
	            "\u5bf9\u7ba1\u7406\u5458\u66b4\u653f\u6700"},
	            {"\u5f3a\u70c8\u5730\u8c34\u8d23\u548c\u6297", "\u8bae\uff01"},
	            {"\u4ec0\u4e48\uff0c\u4f60\u8981\u53bb\u6311", "\u6218\u7ba1\u7406\u5458\u5417\uff1f\u597d",
	            "\u5427\u6211\u521a\u624d\u53ea\u662f\u968f", "\u4fbf\u8bf4\u8bf4\u7684\uff0c\u4f60\u53ef"},
	            {"\u522b\u5f53\u771f\u554a\u2026\u2026"},
	            {"\u55ef\uff0c\u65e2\u7136\u4f60\u575a\u6301", "\u8981\u53bb\uff0c\u6211\u5c31\u6765\u544a",
	            "\u8bc9\u4f60\u4e00\u4e9b\u6700\u7b80\u5355", "\u7684\u4e8b\u60c5\u3002\u9996\u5148\u662f"},
	            {"\u6309\u4e0b4\u62166\u952e\u6765\u5de6", "\u53f3\u79fb\u52a8\uff0c\u5f53\u7136\u6309",
	            "\u4e0b\u65b9\u5411\u952e\u7684\u5de6\u53f3", "\u4e5f\u53ef\u4ee5\uff1b1\u30012\u30013"},
	            {"\u952e\u548c\u65b9\u5411\u952e\u7684\u4e0a", "\u65b9\u5411\u7528\u6765\u8fdb\u884c\u8df3",
	            "\u8dc3\uff1b8\u952e\u548c\u65b9\u5411\u952e", "\u7684\u4e0b\u65b9\u5411\u53ef\u4ee5\u8ba9"},
	            {"\u6f58\u8fbe\u8fbe\u8db4\u4e0b\uff0c\u7136", "\u540e\u5de6\u53f3\u79fb\u52a8\uff1b\u5728",
	            "\u9760\u8fd1\u5899\u58c1\u7684\u65f6\u5019", "\u518d\u6309\u8df3\u8dc3\u53ef\u4ee5\u4f7f"},
	            {"\u7528\u8e6c\u5899\u8df3\uff1b\u653b\u51fb", "\u654c\u4eba\u7684\u4e3b\u8981\u65b9\u5f0f",
	            "\u4e5f\u662f\u8df3\u8d77\u6765\u53bb\u8e29", "\u8e0f\u654c\u4eba\u3002"},
	            {"\u9996\u5148\u75284\u62166\u952e\u6765", "\u5de6\u53f3\u79fb\u52a8\u5427\u3002"}},
	            {{"1\u30012\u30013\u952e\u548c\u65b9", "\u5411\u952e\u7684\u4e0a\u65b9\u5411\u7528",
	            "\u6765\u8df3\u8dc3\uff0c\u8bd5", "\u7740\u8df3\u4e0a\u9ad8\u53f0\u5427\u3002"}},
	            {{"8\u952e\u548c\u65b9\u5411\u952e\u7684", "\u4e0b\u952e\u53ef\u4ee5\u8ba9\u6f58\u8fbe",
	            "\u8fbe\u8db4\u4e0b\uff0c\u7136\u540e\u5de6", "\u53f3\u79fb\u52a8\u901a\u8fc7\u77ee\u9053\u3002"}},
	            {{"\u8fd9\u65f6\u5019\u5c31\u9700\u8981\u8e6c", "\u5899\u8df3\u4e86\uff0c\u8bd5\u8bd5\u5728",
	            "\u8df3\u8dc3\u4e2d\u63a5\u8fd1\u5899\u58c1", "\u65f6\u518d\u4e00\u6b21\u8df3\u8dc3\u3002"}},
	            {{"\u5f39\u7c27\u53ef\u4ee5\u8ba9\u4f60\u8df3", "\u5f97\u66f4\u9ad8\uff0c\u8e29\u4e0a\u53bb",
	            "\u8bd5\u8bd5\u3002"}},
	            {{"\u5730\u4e0a\u7684\u5c16\u523a\u4e0d\u8981", "\u8e29\u5230\u554a\uff0c\u5426\u5219\u4f1a",
	            "\u53d7\u4f24\u7684\u3002"}},
	            {{"\u4e0b\u9762\u5c31\u6709\u654c\u4eba\u4e86", "\u8bb0\u4f4f\u6f58\u8fbe\u8fbe\u653b\u51fb",
	            "\u7684\u57fa\u672c\u65b9\u5f0f\u5c31\u662f", "\u53bb\u8e29\u654c\u4eba\u7684\u8111\u888b"},
	            {"\u52aa\u529b\u6253\u5012\u8fd9\u4e9b\u654c", "\u4eba\u5427\uff01"}},
	            {{"\u770b\u5230\u90a3\u9876\u5e3d\u5b50\u4e86", "\u5417\uff1f\u5b83\u53ef\u4ee5\u8ba9\u4f60",
	            "\u8df3\u5f97\u66f4\u9ad8\uff0c\u800c\u4e14", "\u80fd\u9876\u788e\u7816\u5757\uff0c\u662f"},
	            {"\u8fc7\u5173\u7684\u91cd\u8981\u9053\u5177", "\u54e6\uff0c\u5feb\u53bb\u6234\u4e0a\u8bd5",
	            "\u4e00\u8bd5\u5427\u3002"}},
	            {{"\u7ba1\u7406\u5458\u4f3c\u4e4e\u5c31\u5728", "\u8fd9\u7247\u96e8\u6797\u7684\u5c3d\u5934",
	            "\u4f60\u81ea\u6c42\u591a\u798f\u5427\u3002"}},
	            {{"\u5f88\u96be\u60f3\u8c61\u554a\uff0c\u4f60", "\u5c45\u7136\u51fb\u8d25\u4e86\u7ba1\u7406",
	            "\u5458\uff1f\u4e0d\u8fc7\u522b\u5f97\u610f", "\u7ee7\u7eed\u524d\u8fdb\u5427\uff01"}},
	            {{"\u8bc4\u5ba1\u7248\u672c\u6e38\u620f\u5230", "\u6b64\u7ed3\u675f\uff0c\u611f\u8c22\u60a8",
	            "\u7684\u8bd5\u73a9\u3002"}}};
	    helpText = new String[][]{{"\u6e38\u620f\u4ecb\u7ecd",
	            "\u6211\u4eec\u7684\u4e3b\u89d2\u62e5\u6709\u53d8\u8eab\u80fd\u529b",
	            "\u3002\u5728\u6e38\u620f\u4e2d\u83b7\u5f97\u7ea2\u8272\u7684\u5e3d",
	            "\u5b50\uff0c\u5c31\u53ef\u4ee5\u53d8\u8eab\u6210\u4e3a\u4f20\u8bf4",
	            "\u7684\u82f1\u96c4\u9a6c\u91cc\u5965\uff0c\u8ba9\u4f60\u8dd1\u5f97\u66f4",
	            "\u5feb\uff0c\u8df3\u5f97\u66f4\u9ad8\u3002", "", "", "", "1/2"},
	            {"\u57fa\u672c\u64cd\u4f5c", "\u4e0a\u62162\u952e\uff1a         \u8df3\u8dc3",
	            "\u5de6\u62164\u952e\uff1a     \u5411\u5de6\u79fb\u52a8",
	            "\u53f3\u62166\u952e\uff1a     \u5411\u53f3\u79fb\u52a8", "\u4e0b\u62168\u952e:          \u8e72\u4e0b",
	            "1/3\u952e\uff1a          \u659c\u8df3", "\u4e2d\u952e\u62165\u952e:    \u786e\u5b9a/\u8fd4\u56de", "",
	            "", "2/2"},
	            {"", "", "\u793a\u4f8b\u5de5\u4f5c\u5ba4", "", "\u5ba2\u670d\u7535\u8bdd\uff1a", "", "4000000000", "", "",
	            "1/2"}, {"", "", "\u5ba2\u670d\u90ae\u7bb1\uff1a", "", "", "support@mail.example", "", "", "", "2/2"}};
	    // resetFlags must come first: it sets stateChanged to false, which would cancel the
	    // request queued next.
	    resetFlags();
	    setNextState(2);
	  }

	// pass: 0 enter, 1 input, 2 paint, 3 leave
	private void dispatchState(int pass)
	    throws Exception
	  {
	 // Each case hands the pass to one screen method. Cases that return at once, and the default
	 // case, have no screen and do nothing on any pass.
	 switch (state)
	 {
	 case 13: 
		 pauseMenuScreen(pass);
		 return;
	 case 15: 
		 return;
	 case 1: 
		 return;
	 case 21: 
		 pausedPromptScreen(pass);
	     return;
	 case 4: 
		 loadingScreen(pass);
	     return;
	 case 6: 
		 mainMenuScreen(pass);
	     return;
	 case 18: 
		 clearScreen(pass);
	     return;
	 case 3:
		 return;
	 case 7: 
		 return;
	 case 2: 
		 logoScreen(pass);
		 return;
	 case 9: 
		 pauseScreen(pass);
	     return;
	 case 20: 
		 settingsScreen(pass);
	     return;
	 case 12: 
		 openingScreen(pass);
	     return;
	 case 16: 
		 helpScreen(pass);
	     return;
	 case 14: 
		 playState(pass);
	     return;
	 case 19: 
		 screenshotScreen(pass);
	     return;
	 case 8: 
		 return;
	 default:
		 break;
	 }
	  }


		/**
		 * Called when the transition countdown ends without a restart pending. It saves the
		 * player, then loads the next stage's first map through the loading screen, or, after
		 * stage 3, resets lives, health and stones and shows the clear screen.
		 */
		private void nextStage()
		  {
		stageCleared = false;
		restartPending = false;
		transitionTicks = 0;

		stage += 1;

		level = 0;
		// Saved before the stage test so that stones and lives carry into the next stage.
		save.savePlayer(player);

		// Stages 1 to 3 exist; for example, finishing stage 2 gives stage 3 and another load,
		// while finishing stage 3 gives stage 4 and the ending path.
		if (stage <= 3) {
			this.nextScreen = 2;
			setNextState(4);
			return;
		}

		// No level is left to continue, so help and menu flows stop offering a return to play.
		canContinue = false;

		GameCanvas.lives = 4;
		player.health = 6;
		player.sunStones = 0;
		player.moonStones = 0;
		player.starStones = 0;

		save.savePlayer(player);

		// Marks the finish as a completed game for openingScreen's choice of text.
		endingType = 1;

		this.nextScreen = 0;
		setNextState(18);
	}

		/**
		 * Reloads the map recorded in savedLevel through the loading screen. The player is saved
		 * first, so the loaded level starts from the current stats.
		 */
		private void restartLevel()
		  {
		stageCleared = false;
		restartPending = false;

		level = savedLevel;
		savedLevel = 0;
		transitionTicks = 0;

		save.savePlayer(player);

		this.nextScreen = 2;
		setNextState(4);
	}

	/**
	 * Saves the player and reloads the play state through the loading screen. stage and level are
	 * left as they are, so the same map is built again.
	 */
	public final void returnToMap()
	  {
	save.savePlayer(player);

	this.nextScreen = 2;
	setNextState(4);
}


		/**
		 * Drops the map and background and empties every entity list, including the static
		 * bullets, and cancels any pending transition. It is run before loading a new level or
		 * when leaving play for good.
		 */
		private void clearWorld()
		  {
		this.background = null;
		this.mapLayer = null;

		this.enemies.removeAllElements();
		this.traps.removeAllElements();
		bullets.removeAllElements();
		this.pickups.removeAllElements();
		this.effects.removeAllElements();

		stageCleared = false;
		restartPending = false;
		transitionTicks = 0;
	}

		  /**
		   * The order matters: the map must exist before placeHero and spawnEntities, because
		   * spawnEntities reads the map's collision bytes and may move the hero onto tile code
		   * 112. loadPlayer then restores saved stats over the reset hero.
		   */
		  private void loadLevel()
		{
			loadMapLayers();
			System.out.println("地图信息导入成功");
			placeHero();
			System.out.println("英雄信息导入成功");
			spawnEntities();
			System.out.println("场景信息导入成功");
			loadUiImages();
			System.out.println("UI信息导入成功");
			// Restores lives, health and stones from the store after placeHero has reset the hero.
			save.loadPlayer(player);
			System.out.println("存盘信息导入成功");

			// From here on the menus treat a game as running and offer to return to it.
			canContinue = true;
			stageCleared = false;
			restartPending = false;
			transitionTicks = 0;
		}

	/**
	 * Shows the game clear message for 80 paint frames, then goes through the loading screen to
	 * the main menu. Its leave pass resets the player and the save so the next game starts at
	 * stage 1.
	 */
	private void clearScreen(int pass)
	  {
		if (0 == pass) {
			frameCounter = 0;
		}
		 if (2 == pass)
		     {
		frameCounter += 1;
		// Counted in paint frames from 0 set on entry, so the switch is requested on the 80th
		// frame.
		if (80 == frameCounter) {
			canContinue = false;

			endingType = 1;

			this.nextScreen = 0;
			setNextState(4);
		}

		graphics.setColor(420443);
		graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
		graphics.setColor(-1);

		graphics.drawString("游戏通关!", Config.centerX, Config.centerY, Graphics.HCENTER | Graphics.BASELINE);
	}

		 // Runs once when the state is left. It restores the start values and clears the store
		 // before saving the fresh player, so continuing later starts over.
		 if (3 == pass) {
			GameCanvas.lives = 4;

			player.health = 6;

			player.sunStones = 0;
			player.moonStones = 0;
			player.starStones = 0;

			 stage = 1;
			level = 0;
			if (save == null) {
				save = new SaveStore();
			}
			save.clear();

			 endingType = 0;

			save.savePlayer(player);
		}
	}
		/**
		 * Play state. Enter loads the level unless returning from a pause state. Input drives
		 * dialog and hero control. Paint updates and draws every entity list in layer order and
		 * runs the game-over and stage-transition countdowns. Leave frees the world unless going
		 * to a pause state.
		 */
		private void playState(int pass)
			    throws Exception
			  {
			    // Every pass returns at once while GameCanvas.checksumMismatch0 reports true.
			    if (GameCanvas.checksumMismatch0()) return; 
			    if (0 == pass) 
			    {
					clearKeys();
						this.loading = true;

						// Coming back from the pause menu (13) or pause (9) keeps the world as it
						// was, so nothing is reloaded.
						if ((prevState != 13) && (prevState != 9)) {
							this.strikeImages = new Image[4];
							for (int i = 0; i < this.strikeImages.length; i++) {
								this.strikeImages[i] = loadImage(new StringBuffer().append("strike").append(i).toString());
							}

							loadLevel();

							// Stage 1 opens with the first dialog group at its first entry,
							// stepped by the player.
							if (stage == 1) {
								dialogStage = 0;
								dialogLine = 0;
								dialogTick = 0;

								dialogMode = 1;
							}

							// Dialog box, dialog portrait and the hint image shown at the bottom
							// of the screen while dialog is in step mode 1.
							this.dialogImages = new Image[3];
							this.dialogImages[0] = loadImage("open4");
							this.dialogImages[1] = loadImage("open5");
							this.dialogImages[2] = loadImage("3");
						}

						this.loading = false;
					}
			    if (1 == pass) {
					// After game over the input pass does nothing, including the dialog timers
					// below.
					if (gameEnded) return;

					// No input is taken while a stage clear or restart is pending, so the countdown
					// below cannot be interrupted.
					if (!stageCleared && !restartPending)
					{
						// In step mode 1 keys drive the dialog and the hero gets no input. Keys 5
						// or 18 show the next entry, and key 19 jumps to the group's last entry
						// and ends the stepping.
						if (dialogMode == 1) {
							int i = getKeyPressed();
							if ((i == 5) || (i == 18)) {
								dialogLine += 1;
								// The last entry is never stepped past. For the ten-entry first
								// group, the ninth step brings dialogLine to 9 and switches to
								// mode 0, which keeps that entry on screen.
								if (dialogLine >= this.dialogText[dialogStage].length - 1) {
									dialogLine = (this.dialogText[dialogStage].length - 1);
									dialogMode = 0;
								}

								dialogTick = 0;
							} else if (i == 19) {
								dialogLine = (this.dialogText[dialogStage].length - 1);
								dialogMode = 0;
								dialogTick = 0; }

							}
						else if ((transitionTicks <= 0) && (!player.offscreen) && (this.player.state != 5))
								handleInput();


						// Timers run each input pass. Mode 0 only cycles dialogTick through 0 to
						// 11, while modes 1 and 2 show the next entry after 60 passes.
						switch (dialogMode) {
						case 0:
							dialogTick += 1;
							if (dialogTick > 11) dialogTick = 0;

							break;
						case 1:
							dialogTick += 1;
							if (dialogTick >= 60) {
								dialogLine += 1;
								if (dialogLine >= this.dialogText[dialogStage].length - 1) {
									dialogLine = (this.dialogText[dialogStage].length - 1);
									dialogMode = 0;
								}

								dialogTick = 0;
							}
							break;
						case 2:
							dialogTick += 1;
							if (dialogTick >= 60) {
								dialogLine += 1;
								if (dialogLine >= this.dialogText[dialogStage].length - 1) {
									dialogLine = (this.dialogText[dialogStage].length - 1);
									dialogMode = 0;
								}

								dialogTick = 0;
							}
							break;
						}
					}

					}

			    if (2 == pass)
			    {
			     // Pending clear or restart requests are dropped while the level is still loading.
			     if (loading) {
						stageCleared = false;
						restartPending = false;
					}

					// The camera stops following during the transition countdown, and while the
					// hero is not active.
					if ((transitionTicks <= 0) && (player.active)) {
						TileMap.follow(player);
					}

					fillScreen(0, graphics);

					// The background scrolls at half the camera speed and wraps to its width. For
					// example, width 240 and cameraX 600 give 300 % 240 = 60, so copies are drawn
					// at -60 and 180 to fill the gap.
					int i = TileMap.cameraX / 2 % background.getWidth();
					graphics.drawImage(background, -i, 0, 0);
					if (i != 0) graphics.drawImage(background, background.getWidth() - i, 0, 0);

					// Map layer 0 is drawn under all entities, and layer 1 is drawn after the hero
					// so it covers them.
					if (mapLayer != null) mapLayer.draw(graphics, -TileMap.cameraX, -TileMap.cameraY, 0);

					updateTraps();

					updateBullets();

					updateEnemies();

					updatePlayer();

					if (mapLayer != null) mapLayer.draw(graphics, -TileMap.cameraX, -TileMap.cameraY, 1);

					updatePickups();

					// Expired texts are removed here and live ones drawn relative to the camera.
					for (int j = 0; j < floatingTexts.size(); j++) {
						FloatingText localFloatingText = (FloatingText)floatingTexts.elementAt(j);
						if (localFloatingText.isExpired()) floatingTexts.removeElementAt(j); else
							localFloatingText.draw(graphics, TileMap.cameraX, TileMap.cameraY);
					}
					drawHud(graphics);

					int k;
					// The dialog box is drawn on stage 1, where its last entry stays as a hint,
					// and on any stage while a dialog is being shown.
					if ((stage == 1) || (dialogMode != 0)) {
					k = 0;
					switch (dialogMode) {
					case 0:
						graphics.drawImage(this.dialogImages[0], 0, 15, 0);
						graphics.drawImage(this.dialogImages[1], 5, 18, 0);
						graphics.setColor(0);
						// Clamps the group index so a dialogStage past the last group shows the
						// last one instead of indexing out of range.
						k = dialogStage >= this.dialogText.length - 1 ? this.dialogText.length - 1 : dialogStage;
						// Mode 0 always shows the group's last entry whatever dialogLine is.
						int m = this.dialogText[k].length - 1;
						for (i = 0; i < this.dialogText[k][m].length; i++) {
							drawText(this.dialogText[k][m][i], 92, 20 + i * Config.lineHeight, Config.anchorTopLeft);
						}
						break;
					case 1:
						graphics.drawImage(this.dialogImages[0], 0, 15, 0);
						graphics.drawImage(this.dialogImages[1], 5, 18, 0);
						graphics.setColor(0);
						k = dialogStage >= this.dialogText.length - 1 ? this.dialogText.length - 1 : dialogStage;
						m = dialogLine >= this.dialogText[k].length - 1 ? this.dialogText[k].length - 1 : dialogLine;
						for (i = 0; i < this.dialogText[k][m].length; i++) {
							drawText(this.dialogText[k][m][i], 92, 20 + i * Config.lineHeight, Config.anchorTopLeft);
						}
						// Only step mode 1 shows the bottom image with the dialog text.
						graphics.drawImage(this.dialogImages[2], 0, Config.screenHeight, Config.anchorBottomLeft);
						break;
					case 2:
						graphics.drawImage(this.dialogImages[0], 0, 15, 0);
						graphics.drawImage(this.dialogImages[1], 5, 18, 0);
						graphics.setColor(0);
						k = dialogStage >= this.dialogText.length - 1 ? this.dialogText.length - 1 : dialogStage;
						m = dialogLine >= this.dialogText[k].length - 1 ? this.dialogText[k].length - 1 : dialogLine;
						for (i = 0; i < this.dialogText[k][m].length; i++)
							drawText(this.dialogText[k][m][i], 92, 20 + i * Config.lineHeight, Config.anchorTopLeft);
						break;
					}
				}
				// Game over. Black strips, one every 32 pixels, grow one pixel taller each frame,
				// so the screen is fully black after about 32 frames. At 80 the game resets lives,
				// health and stones, saves, and goes to the main menu through loading with
				// endingType 2.
				if (gameEnded) {
					this.endCounter += 1;

					i = 0;
					while (i < Config.screenHeight) {
						graphics.setColor(0);
						graphics.fillRect(0, i, Config.screenWidth, this.endCounter);
						graphics.setColor(16711680);
						graphics.drawString("游戏结束!", Config.centerX, Config.centerY - 30, Config.anchorTop);
						i += 32;
					}

					// The return stops the transition checks below from running in the frame that
					// leaves for the menu.
					if (80 == this.endCounter) {
						canContinue = false;
						endingType = 2;
						nextScreen = 0;
						setNextState(4);

						GameCanvas.lives = 4;

						player.health = 6;

						player.sunStones = 0;
						player.moonStones = 0;
						player.starStones = 0;
						save.savePlayer(player);

						return;
					}
				}

				// While the hero is off screen, strips every 32 pixels of height 30 -
				// player.invulnTimer cover the view. For example, invulnTimer 10 gives strips 20
				// pixels tall.
				if (player.offscreen)
				{
					graphics.setColor(0);
					i = 0;
					while (i < Config.screenHeight)
					{
						graphics.fillRect(0, i, Config.screenWidth, 30 - player.invulnTimer);
						i += 32;
					}

				}

				// stageCleared is a one-shot flag and is cleared as soon as the countdown starts.
				// restartPending stays set, so the branch below can choose restartLevel.
				if (stageCleared)
				{
					transitionTicks = 1;
					stageCleared = false;
				} else if ((restartPending) && (transitionTicks <= 0)) {
					transitionTicks = 1;
				}

				// Starting at 1, the counter passes 40 on the 40th increment, so the transition
				// lasts 40 paint frames before progress is saved and the level changes.
				if (transitionTicks > 0) {
					transitionTicks += 1;
					if (transitionTicks > 40) {
						// Saves stage, level and the map's collision data before the level
						// changes.
						SaveStore.saveProgress(stage, level, TileMap.getCollisionData());

						if (restartPending) {
							restartPending = false;
							restartLevel();
						}
						else
							nextStage();
						return;
					}
				}
				}
				// Leaving for a pause state keeps the world for the enter pass to reuse. Any other
				// destination frees the world, the strike images and the dialog state.
				if ((3 == pass) && (nextState != 13) && (nextState != 9)) {
					clearWorld();

					this.strikeImages = null;

					dialogStage = 0;
					dialogTick = 0;
					dialogMode = 0;
					this.dialogImages = null;

					System.gc();
				}
			}



	/**
	 * Maps the held key (i, -1 when none) and the newly pressed key (j) onto hero actions by the
	 * hero's current state. Keys 7 and 9 work in every state, and keys 18 and 19 open the pause
	 * menu or the pause screen.
	 */
	private void handleInput() {

		if (loading)
		{
			return;
		}
		int i = getKeyHeld();
		// Without a held key the hero stops asking to move.
		if (i == -1) {
			player.moveRequested = false;
		}
		int j = getKeyPressed();

		// Cases by hero state: 0 and 1 walk, leap and lunge; 2 steers and leaps; 6 and 7
		// crouch-walk and stand. Other states ignore direction keys.
		switch (player.state) {
		case 0:
			player.atLedge = false;
			if (i == 3)
				player.startWalkLeft();
			else if (i == 4) {
				player.startWalkRight();
			}

			// Key 1 with a held direction lunges that way, and without one it leaps straight.
			if (j == 1) {
				if (i == 3) player.lungeLeft();
				else if (i == 4) player.lungeRight(); else {
					player.startLeap();
				}

			}

			// Key 2 crouches only from state 0.
			if (j == 2) player.startCrouch();
			break;
		case 1:
			player.atLedge = false;
			if (i == 3)
				player.startWalkLeft();
			else if (i == 4) {
				player.startWalkRight();
			}

			if (j == 1) {
				if (i == 3) player.lungeLeft();
				else if (i == 4) player.lungeRight(); else {
					player.startLeap();
					player.atLedge = false;
				}
			}
			else if (j == 3) {
				// A tap of 3 or 4 in state 1 only turns the hero, since movingRight is set without
				// starting a walk.
				player.movingRight = false;
			}
			else if (j == 4) {
				player.movingRight = true;
			}
			break;

		// In state 2, a held direction only changes the drift and mirror flags while the hero is
		// not in a wall jump.
		case 2:
			// A held direction in state 2 sets the drift and mirror flags only while
			// player.jumping is false.
			if (i == 3) {
				if (!player.jumping) {
					player.driftRight = false;
					player.driftLeft = true;
					player.flipX = false;
				}
			} else if ((i == 4) &&
					(!player.jumping)) {
				player.driftRight = true;
				player.driftLeft = false;
				player.flipX = true;
			}

			// Key 1 in state 2 leaps or lunges again and leaves the ledge. A tap of 3 or 4 starts
			// a walk and clears drift the other way.
			if (j == 1) {
				if (i == 3) player.lungeLeft();
				else if (i == 4) player.lungeRight(); else {
					player.startLeap();
				}
				player.atLedge = false;
			} else if (j == 3) {
				player.startWalkLeft();
				player.driftRight = false;
			} else if (j == 4) {
				player.startWalkRight();
				player.driftLeft = false;
			}

			break;
		// States 6 and 7 (crouching) allow only crouch walking and standing up on key 1.
		case 6:
		case 7:
			player.atLedge = false;

			if (i == 3) {
				player.startCrouchWalkLeft();
			}
			else if (i == 4)
				player.startCrouchWalkRight();
			if (j == 1)
				player.tryStandUp();
			break;
		}

		// These lunge keys act after the state switch, so a press can follow any action chosen
		// above in the same pass.
		if (j == 7) {
			player.lungeLeft();
		}

		if (j == 9) {
			player.lungeRight();
		}

		// 18 opens the pause menu (13) and 19 the pause screen (9). Both keep the world because
		// the play leave pass skips cleanup for these targets.
		if (j == 18) {
			setNextState(13);
		} else if (j == 19) {
			setNextState(9);
		}
	}


    /**
     * Runs the hero's own update against this screen, then animates and draws it. Once lives reach
     * 0 it sets gameEnded, which stops hero updates, play input and the game-over check in this
     * method.
     */
    private void updatePlayer() {
        if (gameEnded) {
            return;
        }

        // The hero gets this screen so its update can reach the map and entity lists.
        player.update(this);

        player.advanceFrame();
        player.drawVisible();
        if(GameCanvas.getLives() == 0 ){
        	gameEnded = true;
        	return;
        }
    }

	/**
	 * Enemies only update and draw while they detect the player. Bosses 113 and 114 always update.
	 * A finished boss stays in the list until its deathTicks passes 80, and other enemies are
	 * removed as soon as they are done.
	 */
	private void updateEnemies() {
		// The index is stepped back after a removal so the next enemy, which moves into this slot,
		// is not skipped.
		for (int i = 0; i < enemies.size(); i++) {
			if (((GameCanvas) enemies.elementAt(i)).isDone()) {
				if ((((GameCanvas) enemies.elementAt(i)).type != 113)
						&& (((GameCanvas) enemies.elementAt(i)).type != 114)) {
					enemies.removeElementAt(i--);
					continue;
				}
				// A dead boss stays for 80 more death ticks so its defeat keeps being drawn.
				if (((GameCanvas) enemies.elementAt(i)).deathTicks > 80) {
					enemies.removeElementAt(i--);
					continue;
				}
			}
			if (((GameCanvas) enemies.elementAt(i)).detects(player)
					||(((GameCanvas) enemies.elementAt(i)).type == 113)
					||(((GameCanvas) enemies.elementAt(i)).type == 114)) {
				((GameCanvas) enemies.elementAt(i)).updateEnemy(player);
				((GameCanvas) enemies.elementAt(i)).paintSprite();
				((GameCanvas) enemies.elementAt(i)).advanceFrame();
				// Contact damage applies unless the enemy is in state 5 or 3.
				if (((GameCanvas) enemies.elementAt(i)).state != 5
						&& ((GameCanvas) enemies.elementAt(i)).state != 3) {
					player.takeHit((GameCanvas) enemies.elementAt(i), player);
				}
			}
		}
	}

	/**
	 * Updates and draws traps near the player and removes finished ones. It walks backward so
	 * removals do not shift unvisited entries.
	 */
	private void updateTraps() {
		for (int i = traps.size() - 1; i >= 0; i--) {
			if (((GameCanvas) traps.elementAt(i)).isDone()) {
				traps.removeElementAt(i);
			} else {
				if (((GameCanvas) traps.elementAt(i)).detects(player)) {

					// Objects with a negative animId are never updated or drawn here. Types 70 and
					// 71 among them still hurt the player when detected.
					if (((GameCanvas) traps.elementAt(i)).animId >= 0) {
						((GameCanvas) traps.elementAt(i)).updateEffect(i);
						// Picks the strike image for the animation group: 0 and 1 use image 0, 2
						// uses 1, 4 to 6 use 3, and 7 to 9 use 2. Other ids, such as 3, keep the
						// sheet they had.
						switch (((GameCanvas) traps.elementAt(i)).animId) {
							case 0:
							case 1:
								((GameCanvas) traps.elementAt(i)).animation.sheetImage = strikeImages[0];
								break;
							case 2:
								((GameCanvas) traps.elementAt(i)).animation.sheetImage = strikeImages[1];
								break;
							case 4:
							case 5:
							case 6:
								((GameCanvas) traps.elementAt(i)).animation.sheetImage = strikeImages[3];
								break;
							case 7:
							case 8:
							case 9:
								((GameCanvas) traps.elementAt(i)).animation.sheetImage = strikeImages[2];
								break;
						}

						// Types 70 and 71 are animated but not painted; their only effect is the
						// hit test below.
						if ((((GameCanvas) traps.elementAt(i)).type != 70) &&
								(((GameCanvas) traps.elementAt(i)).type != 71)) {
							((GameCanvas) traps.elementAt(i)).paintSprite();
						}
						((GameCanvas) traps.elementAt(i)).advanceFrame();
					}

					if ((((GameCanvas) traps.elementAt(i)).type == 70) || (((GameCanvas) traps.elementAt(i)).type == 71))
						player.takeHit((GameCanvas) traps.elementAt(i), player);
				}
			}
		}
	}

	private void updateBullets()
	  {
		// Walks backward so removing a finished bullet does not skip the next one.
		for (int i = bullets.size() - 1; i >= 0; i--) {
			if (((GameCanvas) bullets.elementAt(i)).isDone()) {
				bullets.removeElementAt(i);
			} else {
				// Only bullets that detect the player are moved, drawn and hit-tested; the others
				// stay as they are until they detect the player.
				if (((GameCanvas) bullets.elementAt(i)).detects(player)) {

					if (((GameCanvas) bullets.elementAt(i)).animId >= 0) {
						((GameCanvas) bullets.elementAt(i)).updateProjectile();
						((GameCanvas) bullets.elementAt(i)).paintSprite();
						((GameCanvas) bullets.elementAt(i)).advanceFrame();
					}

					// Type 100 is a dropper's stone and is tested against every enemy. All
					// other bullet types are tested against the player.
					if (((GameCanvas) bullets.elementAt(i)).type != 100)
						player.takeHit((GameCanvas) bullets.elementAt(i), player);
					else {
						for (int j = 0; j < enemies.size(); j++) {
							((GameCanvas) enemies.elementAt(j)).takeHit(
									(GameCanvas) bullets.elementAt(i),
									(GameCanvas) enemies.elementAt(j));
						}
					}
				}
			}
		}
	}


	/**
	 * Removes finished pickups and applies collected ones: types 32 to 34 add a stone, 35 heals
	 * and 36 switches the hero to variant 1.
	 */
	private void updatePickups()
	  {
	    for (int i = 0; i < pickups.size(); i++)
	    {
	      if (!((GameCanvas)pickups.elementAt(i)).isDone())
	      {
	        // A pickup that does not detect the player is neither drawn nor tested for collection.
	        if (!((GameCanvas)pickups.elementAt(i)).detects(player))
	        {
	        	continue;
	        }
			((GameCanvas)pickups.elementAt(i)).updateEffect(i);
			((GameCanvas)pickups.elementAt(i)).paintSprite();
			((GameCanvas)pickups.elementAt(i)).advanceFrame();

	        // A pickup touched by the hero falls through to the effect switch and is removed
	        // below.
	        if (!player.collidesWith((GameCanvas)pickups.elementAt(i)))
	        {
	        	continue;
	        }
			GameCanvas localAnimatedSprite = (GameCanvas)pickups.elementAt(i);
			switch (localAnimatedSprite.type)
	          {
	          case 32: 
	            player.sunStones += 1;
	            floatingTexts.addElement(new FloatingText(0, localAnimatedSprite.posX, localAnimatedSprite.posY, "太阳石获得"));
	            break;
	          case 33: 
	            player.moonStones += 1;
	            floatingTexts.addElement(new FloatingText(-1,localAnimatedSprite.posX, localAnimatedSprite.posY, "月亮石获得"));
	            break;
	          case 34: 
	            player.starStones += 1;
	            floatingTexts.addElement(new FloatingText(0, localAnimatedSprite.posX, localAnimatedSprite.posY, "星星石获得"));
	            break;
	         case 35: 
	            // Heals 2 up to a cap of 6; for example, health 5 becomes 7 and is cut back to 6.
	            player.health += 2;
	            if (player.health > 6) player.health = 6;
	            floatingTexts.addElement(new FloatingText(0, localAnimatedSprite.posX, localAnimatedSprite.posY, "血量+2"));
	            break;
	         case 36: 
	            // Also swaps the hero's sheet at once, so the new look appears without reloading.
	            player.variant = 1;
	            player.animation = heroSprites[player.variant];
	            break;
	          }
	      }
	      // Reached for pickups already done and for pickups just collected.
	      pickups.removeElementAt(i);
	    }
	  }
	/**
	 * Draws the HUD only in the play state (14); every listed state returns and any other state
	 * draws nothing.
	 */
	private void drawHud(Graphics paramGraphics) {

		switch (state) {
		case	4:
		case	3:
		case	15:
		case	16:
		case	12:
		case	6:
		case	9:
		case	13:
		case	7:
		case	1:
		case	11:
		case	8:
			return;
		case 14:
			this.uiSprite.drawCell(paramGraphics, Config.centerX, Config.centerY, false, false, 0, 0);
			this.uiSprite.drawCell(paramGraphics, livesPos[0], livesPos[1], false, false, 2, GameCanvas.getLives());
			// Each heart cell stands for 2 health. For example, health 5 gives two full hearts at
			// +0 and +20 and one half heart at +40.
			int i = this.player.health >> 1;
			int j = this.player.health % 2;
			for (int k = 0; k < i; k++) {
				this.uiSprite.drawCell(paramGraphics, heartsPos[0] + k * 20, heartsPos[1], false, false, 1, 0);
			}
			if (j > 0) {
				this.uiSprite.drawCell(paramGraphics, heartsPos[0] + i * 20, heartsPos[1], false, false, 1, 1);
			}
			// Sun, moon and star stone counts are drawn at x offsets 0, 44 and 92 from scorePos.
			drawNumber(this.player.sunStones, scorePos[0], scorePos[1]);
			drawNumber(this.player.moonStones, scorePos[0] + 44, scorePos[1]);
			drawNumber(this.player.starStones, scorePos[0] + 92, scorePos[1]);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws a value as three digit cells from sheet row 2, ending at x and stepping 5 pixels left.
	 * For example, 127 puts 7 at x, 2 at x-5 and 1 at x-10.
	 */
	private void drawNumber(int value, int x, int y) {
		if (GameCanvas.checksumMismatch2()) {
			return;
		}

		// Splits out hundreds, tens and ones; for example, 45 gives 0, 4 and 5, so leading zeros
		// are drawn.
		int i = value / 100;
		int j = value / 10 % 10;
		int k = value % 10;

		int[] digits = { i, j, k };
		for (int m = 2; m >= 0; m--)
			this.uiSprite.drawCell(graphics, x - (2 - m) * 5, y, false, false, 2, digits[m]);
	}

		 /**
		  * Help and about screens. menuMode picks the page set and mode picks where key 5 returns
		  * to. Keys 18 and 19 flip between the two pages of a set.
		  */
		 private void helpScreen(int pass)
		  {
			// With a game running, menuMode is set to 3 on entry; the first paint pass turns it
			// into 1, so the help pages are drawn.
			if ((pass == 0) && (canContinue)) this.menuMode = 3;
			if (pass == 1) {
				int i = getKeyPressed();
				switch (this.menuMode) {
				case 1:
					// Opened from the main menu (mode 0): key 5 returns there. Otherwise the help
					// came from the pause menu, and key 5 goes back to it.
					if (this.mode == 0) {
						switch (i) {
						case 5:
							setNextState(6);
							break;
						case 18:
							this.helpPage = 0;
							break;
						case 19:
							this.helpPage = 1;
							break;
						}
						break;
					}

					switch (i) {
					case 5:
						setNextState(13);
						break;
					case 18:
						this.helpPage = 0;
						break;
					case 19:
						this.helpPage = 1;
						break;
					}
					break;
				// About pages 2 and 3; key 5 always returns to the main menu.
				case 4:
					switch (i) {
					case 5:
						setNextState(6);
						break;
					case 18:
						this.helpPage = 2;
						break;
					case 19:
						this.helpPage = 3;
						break;
					}
					break;
				// In any other menuMode only key 19 acts, going back to the pause menu when a game
				// is running or else to the main menu.
				default:
					if (i == 19) {
						if (canContinue) {
							setNextState(13);
						} else {
							setNextState(6);
						}
					}
					break;
				}
			}

			if (pass == 2) {
				drawMenuBackground();
				if (this.menuMode == 3) {
					this.menuMode = 1;
				}
				switch (this.menuMode) {
				case 1:
				case 4:
					drawPanel(0, 9, 12, true);
					drawImage(uiGwImages[0], 0, 0, 0);
					// The same image is drawn a second time
					// mirrored across the opposite half, which also happens on the other menu
					// backgrounds.
					drawRegion(uiGwImages[0], 0, 0, uiGwImages[0].getWidth(), uiGwImages[0].getHeight(), Sprite.TRANS_MIRROR, uiGwImages[0].getWidth(), 0, 0);
					drawImage(uiGwImages[1], 8, Config.screenHeight - uiGwImages[1].getHeight() - 8, Config.anchorTopLeft);
					drawImage(uiGwImages[2], (Config.screenWidth - uiGwImages[2].getWidth()) / 2, Config.screenHeight - uiGwImages[2].getHeight() - 8, Config.anchorTopLeft);
					drawImage(uiGwImages[3], Config.screenWidth - uiGwImages[3].getWidth() - 8, Config.screenHeight - uiGwImages[3].getHeight() - 8, Config.anchorTopLeft);
					// Every help page has ten lines, centered as a block: y = (screenHeight -
					// length * lineHeight) / 2 + i * lineHeight.
					int length = helpText[this.helpPage].length;
					setColor(0);
					for (int i = 0; i < length; i++) {
						drawText(helpText[this.helpPage][i], Config.centerX, (Config.screenHeight - length * Config.lineHeight) / 2 + i * Config.lineHeight, Config.anchorTop);
					}
					break;
				default:
					break;
				}
			}

			if (pass == 3) {
				this.menuMode = 0;
			}
		  }

		/**
		 * Clears the screen and draws uiBackground with a mirrored copy placed right after it at
		 * its own width.
		 */
		private void drawMenuBackground() {
			fillScreen(0, graphics);
			drawImage(uiBackground, 0, 0, 0);
			drawRegion(uiBackground, 0, 0, uiBackground.getWidth(), uiBackground.getHeight(), Sprite.TRANS_MIRROR, uiBackground.getWidth(), 0, 0);
		}

		private void drawPanel(int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean) {
			setColor(4072495);
		}

		/**
		 * Types 100, 101 and 102 map to bullet animations 2, 0 and 1. Any other type gets no
		 * animation and is never added. detected is false only for type 100, a dropper's stone.
		 */
		public static void spawnProjectile(int type, int x, int y, boolean flipX) {
			GameCanvas localAnimatedSprite = new GameCanvas(type);
			localAnimatedSprite.setAnimation(bulletSprite);
			localAnimatedSprite.posX = x;
			localAnimatedSprite.posY = y;
			localAnimatedSprite.flipX = flipX;
			int i = -1;
			switch (type) {
			case 100:
				i = 2;
				localAnimatedSprite.detected = false;
				break;
			case 101:
				i = 0;
				localAnimatedSprite.detected = true;
				break;
			case 102:
				localAnimatedSprite.actionTimer = 0;
				i = 1;
				localAnimatedSprite.detected = true;
			}

			if (i >= 0)
			{
				localAnimatedSprite.setAnimId(i);
				bullets.addElement(localAnimatedSprite);
			}
		}

		   /**
		    * Entering this state at once requests the play state, so it lasts one frame unless its
		    * input pass requests another state in that same frame.
		    */
		   private void settingsScreen(int pass)
		  {
		    if (pass == 0) {
		      setNextState(14);
		    }
		    if (pass == 1) {
		      switch (getKeyPressed()) {
		      case 2: 
		      case 14: 
		        // Cursor wraps through helpCount items in either direction.
		        this.helpSelection = ((this.helpSelection + 1) % this.helpCount);
		        break;
		      case 1: 
		      case 8: 
		        this.helpSelection = ((this.helpSelection + this.helpCount - 1) % this.helpCount);
		        break;
		      case 5: 
		      case 18: 
		        switch (this.helpSelection)
		        {
		        // Item 0 rebuilds the current level from scratch and returns to play; item 1 opens
		        // stage select.
		        case 0: 
		          clearWorld();
		          loadLevel();
		          setNextState(14);
		          break;
		        case 1: 
		          setNextState(19);
		        }
		        break;  
		      }
		    }
		    
		    if (pass == 2) {
		      drawMenuBackground();
		      
		      drawPanel(0, 9, 7, true);    
		    }
		  }
		   /**
		    * Stage select. It lists only stages reached so far, pans a 173 by 63 window over the
		    * chosen screen image, and on confirm starts that stage's first map through loading.
		    */
		   private void screenshotScreen(int pass)
		  {
		    if (pass == 0) {
		      this.screenImages = new Image[5];
		      for (int i = 0; i < this.screenImages.length; i++) {
		        this.screenImages[i] = loadImage("screen" + i);
		      }
		      // The number of selectable stages equals stage. For example, stage 2 allows indices
		      // 0 and 1.
		      this.screenCount = stage;
		      this.screenIndex = 0;
		      this.imageWidth = this.screenImages[0].getWidth();
		      this.imageHeight = this.screenImages[0].getHeight();
		      this.offsetX = 0;
		      this.offsetY = 0;
		    }
		    switch (pass) {
		    case 1: 
		      switch (getKeyPressed()) {
		      case 4: 
		      case 12: 
		        // Moves forward unless already on the last image and resets the pan for the new
		        // image.
		        if (this.screenIndex != this.screenCount - 1) {
		          if (++this.screenIndex >= this.screenCount)
		            this.screenIndex = (this.screenCount - 1);
		          this.imageWidth = this.screenImages[this.screenIndex].getWidth();
		          this.imageHeight = this.screenImages[this.screenIndex].getHeight();
		          this.offsetX = 0;
		          this.offsetY = 0;
		        }
		        break;
		      case 3: 
		      case 10: 
		        if (this.screenIndex != 0) {
		          if (--this.screenIndex < 0) this.screenIndex = 0;
		          this.imageWidth = this.screenImages[this.screenIndex].getWidth();
		          this.imageHeight = this.screenImages[this.screenIndex].getHeight();
		          this.offsetX = 0;
		          this.offsetY = 0;
		        }
		        break;
		      case 5: 
		      case 18: 
		        // Chosen index 0 means stage 1; play starts at its first map with the current
		        // player saved.
		        stage = this.screenIndex + 1;
		        level = 0;
		        save.savePlayer(player);
		        this.nextScreen = 2;
		        setNextState(4);
		        break;
		      // Going back to the menu marks no game as running.
		      case 19: 
		        canContinue = false;
		        setNextState(6);
		      }
		      
		      break;
		    case 2: 
		      fillScreen(0, graphics);
		      
		      // Pans one pixel per frame right and down and then holds. For example, an image 200
		      // wide stops at offsetX 26, since reaching 27 resets it to 200 - 173 - 1.
		      if (++this.offsetX >= this.imageWidth - 173)
		        this.offsetX = (this.imageWidth - 173 - 1);
		      if (++this.offsetY >= this.imageHeight - 63)
		        this.offsetY = (this.imageHeight - 63 - 1);
		      drawClipped(this.screenImages[this.screenIndex], 35, 188, this.offsetX, this.offsetY, 173, 63, Config.anchorTopLeft);
		      break;
		    case 3: 
		      // The five screen images are released on leaving.
		      this.screenImages = null;
		    }
		    
		  }
		   /**
		    * Opening and ending text screen. endingType picks the text set and where skipping
		    * leads. Key 19 leaves at once, and key 18 first jumps openingTimer to 90, then counts
		    * presses until the set is used up.
		    */
		   private void openingScreen(int pass)
		  {
		    if (pass == 0) {
		      this.openingAnim = new SpriteSheet();
		      this.openingAnim.loadFromResource("/opening");
		      this.openingTimer = 0;
		      this.skipCount = 0;
		    }

		    if (pass == 1) {
		      int i;
		      // Skip: a new game goes on to play, and both endings go back to the main menu
		      // through loading.
		      if ((i = getKeyPressed()) == 19) {
		        if (this.endingType == 0) {
		            this.nextScreen = 2;  
		            setNextState(4);      
		          } else if (this.endingType == 1)
		          {
		            this.nextScreen = 0;
		            setNextState(4);
		            
		          } else if (this.endingType == 2) {
		            this.nextScreen = 0;
		            setNextState(4);
		            
		          }
		      }
		      else if (i == 18) {
		        // The first 18 press while openingTimer is below 90 only moves it to 90; later
		        // presses count toward leaving.
		        if (this.openingTimer < 90) {
		          this.openingTimer = 90;
		        }
		        else {
		          this.skipCount += 1;
		          if (this.endingType == 0) {
		            // It leaves when skipCount exceeds the set's length plus 1. For introText's
		            // nine entries that is the eleventh counted press.
		            i = this.introText.length;
		            if (this.skipCount > i + 1) {
		                this.nextScreen = 2;  
		                setNextState(4);      
		              }
		          }
		          else if (this.endingType == 1) {
		            i = this.chapterText.length;
		            if (this.skipCount > i + 1)
		            {
		              this.nextScreen = 0;
		              setNextState(4);
		              
		            }
		            
		          }
		          else if (this.endingType == 2) {
		            i = this.endingText.length;
		            if (this.skipCount > i + 1)
		            {
		              this.nextScreen = 0;
		              setNextState(4);
		              
		            }
		          }
		        }
		      }
		    }
		    if (pass == 2) {
		      fillScreen(0, graphics);
		      
		      setColor(16777215);
		      drawText("跳过", Config.screenWidth - 6, Config.screenHeight - 6, Config.anchorLeftBottom);
		      drawText("加速", 6, Config.screenHeight - 6, Config.anchorBottomLeft);
		    }
		    // Frees the opening sheet and resets the counters so the next entry starts over.
		    if (pass == 3) {
		      this.openingAnim = null;
		      this.openingTimer = 0;
		      this.skipCount = 0;
		      System.gc();
		    }
		  }


		 /**
		  * Pause menu with three items: help, resume, and save and quit. Left and right on the
		  * first item flip menuToggle.
		  */
		 private void pauseMenuScreen(int pass)
		  {
		    if (pass == 0) {
		      this.menuItemCount = 3;
		      this.menuCursor = 0;  
		    }
		    if (pass == 1) {
		      switch (getKeyPressed()) {
		      case 2: 
		      case 14: 
		        // Down keys step forward and up keys step back, wrapping; from 0 going back gives
		        // (0 + 3 - 1) % 3 = 2.
		        this.menuCursor = ((this.menuCursor + 1) % this.menuItemCount);
		        break;
		      case 1: 
		      case 8: 
		        this.menuCursor = ((this.menuCursor + this.menuItemCount - 1) % this.menuItemCount);
		        break;

		      case 5: 
		      case 18: 
		        switch (this.menuCursor) {
		        // Sets mode 1 so key 5 in help returns here instead of to the main menu.
		        case 0: 
		          setNextState(16);  
		          this.menuMode = 1;
		          this.mode = 1;
		          break;
		        case 1: 
		          setNextState(14);
		          break;
		        case 2: 
		          // Save and quit stores progress, marks no game running and clears the world
		          // here, because the play leave pass does not run from this state.
		          SaveStore.saveProgress(stage, level, TileMap.getCollisionData());

		          canContinue = false;

		          clearWorld();

		          this.nextScreen = 0;
		          setNextState(4);

		        }

		        break;
		      case 3: 
		      case 4: 
		      case 10:
		      case 12: 
		        // Only the first item reacts to left and right, flipping menuToggle between 0 and
		        // 1.
		        if (this.menuCursor == 0) {
		          this.menuToggle = (1 - this.menuToggle);
		        }
		        break;
		      // Key 19 resumes. The play enter pass sees prevState 13 and keeps the world.
		      case 19: 
		        setNextState(14);
		      }
		      
		    }
		    
		    if (pass == 2) {
		      drawImage(uiBackground, 0, 0, 0);
		      drawRegion(uiBackground, 0, 0, uiBackground.getWidth(), uiBackground.getHeight(), Sprite.TRANS_MIRROR, uiBackground.getWidth(), 0, 0);

				// The menu art comes from uiSprite sheet rows 3 and 4, with the cell chosen by the
				// cursor and the toggle.
				this.uiSprite.drawCell(graphics, Config.centerX, Config.centerY, false, false, 3, this.menuCursor);
				this.uiSprite.drawCell(graphics, Config.centerX, Config.centerY, false, false, 4, this.menuToggle);
		    }
		    
		    if (pass == 3) {
		      this.menuCursor = 0;
		    }
		    
		  }

		  /**
		   * Screen for pause code 21. Confirm keys request state 5, and the paint pass shows the
		   * pause title and a prompt line.
		   */
		  private static void pausedPromptScreen(int pass)
		  {
		    if (pass == 1) {
		      switch (getKeyPressed()) {
		      case 5: 
		      case 18: 
		      case 19: 
		        setNextState(5);
		      }
		      
		    }
		    
		    if (pass == 2) {
		      graphics.setColor(16711680);
		      // The title's y is taken from Config.centerX minus one character width.
		      drawText("暂停", Config.centerX, Config.centerX - Config.charWidth, Config.anchorTop);
			graphics.setColor(-1);
			drawText("按确认键继续", 2, Config.screenHeight - Config.lineHeight, Config.anchorTopLeft);
		    }
		    
		  }
		  /**
		   * Pause screen opened by key 19 in play; any of 5, 18 or 19 resumes play with the world
		   * kept.
		   */
		  private void pauseScreen(int pass)
		  {
		    if (pass == 1) {
		      switch (getKeyPressed()) {
		      case 5: 
		      case 18: 
		      case 19: 
		        setNextState(14);  
		      }
		      
		    }
		    
		    if (pass == 2) {
		      graphics.setColor(16711680);
		      drawText("暂停", Config.centerX, Config.centerX - Config.charWidth, Config.anchorTop);
		    }
		    
		  }

		  /**
		   * Loads the menu art only when missing, reloads the four ui_gw images every time, and
		   * reads the saved player so the menu reflects it.
		   */
		  private void loadMenuAssets() {
			  if (menuBackground == null) {
				  menuBackground = loadImage("menubg");
			  }
			  if (uiBackground == null) {
				  uiBackground = loadImage("UI_d");
			  }
			  uiGwImages = new Image[4];
			  for (int i = 0; i < 4; i++) {
				  uiGwImages[i] = loadImage(new StringBuffer().append("ui_gw").append(i).toString());
			  }
			  menuCount = menuItems.length;
			  menuSelection = 0;
			  if (save == null) {
				  save = new SaveStore();
			  }
			  // The result is ignored here; the continue item calls loadPlayer again to learn
			  // whether a save exists.
			  save.loadPlayer(player);
			  System.out.println("------------------------------");
		  }

		  /**
		   * Main menu of five items cycled with left and right. Confirm starts a new game (with
		   * confirmation), continues, opens help or about, or exits.
		   */
		  private void mainMenuScreen(int pass) throws IOException
		  {
		    if (pass == 0) {
		      // Entering the menu clears any game-over state, so a later game starts without the
		      // fade.
		      this.endCounter = 0;

		      this.helpPage = 0;
		      
		      gameEnded = false;
		      
		      if (this.random == null) {
		        this.random = new Random(); 
		        }
		      loadMenuAssets();
		    }
		    
		    if (pass == 1) {
		      switch (getKeyPressed()) {
		      case 4: 
		      case 12: 
		        // Wraps both ways; for example, with five items, going back from 0 gives (0 + 5 -
		        // 1) % 5 = 4.
		        this.menuSelection = ((this.menuSelection + 1) % this.menuCount);
		        break;
		      case 3: 
		      case 10: 
		        this.menuSelection = ((this.menuSelection + this.menuCount - 1) % this.menuCount);
		        break;
		      case 5: 
		      case 18: 
		        switch (this.menuSelection) {
		        // Only raises the confirmation flag and counts the press. The paint pass runs
		        // confirmNewGame, which needs the count to reach 2 before it wipes the save.
		        case 0: 
		        	{
		          this.confirmPending = 1;  
		          this.confirmCount += 1;
		        	}
		          break;
		        case 1: 
		        	// With no save to load, continue behaves as a new game at stage 1. Otherwise
		        	// the loaded player goes straight to play.
		        	if (!save.loadPlayer(player))
		        	{
					this.nextScreen = 2;
					setNextState(4);

					GameCanvas.lives = 4;

					player.health = 6;
					 stage = 1;
					level = 0;
					save.savePlayer(player);

				}
				else
				{
					// 继续游戏
			          this.nextScreen = 2;  
			          setNextState(4);
				}
		          
		          break;
		        // Help pages 0 and 1 with mode 0, so key 5 returns to this menu.
		        case 2: 
		          	setNextState(16);
		          	this.menuMode = 1;
					this.helpPage = 0;

					this.mode = 0;

					break;
		        // About pages 2 and 3 use menuMode 4.
		        case 3: 
		          	setNextState(16);
					this.menuMode = 4;
					this.helpPage = 2;
		          
		          break;
		        case 4: 
		         //退出游戏
		          exitGame();
		          break;
		          }
		        break;
		      }
		      
		    }
		    
		    if (pass == 2) {
		    	  // Counts paint frames on the menu.
		    	  tickCount +=1;
		      fillScreen(0, graphics);
		      // The menu art is centered horizontally and placed one third of the way down the
		      // spare height.
		      drawImage(this.menuBackground, (Config.screenWidth - this.menuBackground.getWidth()) / 2, (Config.screenHeight - this.menuBackground.getHeight()) / 3, Config.anchorTopLeft);
		      graphics.setColor(-1);
		      graphics.drawString(this.menuItems[this.menuSelection], Config.centerX, Config.screenHeight - 50, Config.anchorTop);
				drawText("<<", (Config.screenWidth / 2 - Config.charWidth * 3), Config.screenHeight - 50, Config.anchorTopLeft);
				drawText(">>", (Config.screenWidth / 2 + Config.charWidth * 2), Config.screenHeight - 50, Config.anchorTopLeft);
		      // The confirmation is drawn and checked every paint frame until it clears
		      // confirmPending.
		      if (this.confirmPending == 1) {
		        confirmNewGame();
		      }
		    }
		    // The menu image is released; loadMenuAssets loads it again on the next entry.
		    if (pass == 3) {
		      this.menuBackground = null;
		      this.menuSelection = 0;
		    }
		  }
		  /**
		   * Runs every paint frame while confirmPending is 1. If there is no save at all, it starts a
		   * new game at once without asking. Otherwise it draws the Yes/No box, where 19 cancels
		   * back to the menu through the loading screen and a second 18 press wipes the save and
		   * starts at stage 1.
		   */
		  private void confirmNewGame(){

					// No save to ask about: reset the player, clear the store and go straight to
					// stage 1.
					if (!save.loadPlayer(player))
					{
						this.nextScreen = 2;
						setNextState(4);

						GameCanvas.lives = 4;

						player.health = 6;

						player.sunStones = 0;
						player.moonStones = 0;
						player.starStones = 0;
						 stage = 1;
						level = 0;

						if (save == null) {
							save = new SaveStore();
						}
						save.clear();

						endingType = 0;
						save.savePlayer(player);

						this.confirmPending = 0;
						this.confirmCount = 0;
						return;
					}

				setColor(0);
					fillRoundRect(0, 0, Config.screenWidth, Config.screenHeight, 10, 10);
				setColor(-1);
						drawText("您确定要新开始游戏？",
								(Config.screenWidth - Config.charWidth * 10) / 2, (Config.screenHeight - Config.lineHeight) / 2, Config.anchorTopLeft);
					drawText("是", 0, Config.screenHeight - Config.lineHeight, Config.anchorTopLeft);
					drawText("否", Config.screenWidth - Config.charWidth, Config.screenHeight - Config.lineHeight, Config.anchorTopLeft);


					int i;
					  // Key 19 cancels and returns to the main menu through loading, clearing the
					  // confirmation state.
					  if ((i = getKeyPressed()) == 19) {
					  this.confirmPending = 0;
					  this.confirmCount = 0;
					  this.nextScreen = 0;
					  setNextState(4);
					}
					  // The count reaches 2 on the second confirm press on the new-game item, so
					  // one press only opens the box and a second 18 starts over.
					  if ((this.confirmCount == 2) && (i == 18)) {

							this.confirmPending = 0;
							this.confirmCount = 0;
							this.nextScreen = 2;
							setNextState(4);

							GameCanvas.lives = 4;

							player.health = 6;

							player.sunStones = 0;
							player.moonStones = 0;
							player.starStones = 0;
							 stage = 1;
							level = 0;

							if (save == null) {
								save = new SaveStore();
							}
							save.clear();

							endingType = 0;
							save.savePlayer(player);
					}
		  }
		  /**
		   * Loading screen. It fills a bar over 17 paint frames, then requests the state chosen by
		   * nextScreen. The bar and destination depend only on the frame count, not on any loading
		   * work.
		   */
		  private void loadingScreen(int pass)
		  {
		    if (pass == 0) {
		      if (logoImages != null) {
		        logoImages = null;
		      }
		      loadProgress = 0;
		    }

		    if (pass == 2) {
					try {
						if (uiBackground == null) {
							uiBackground = Image.createImage("/UI_d.png");
						}
						drawImage(uiBackground, 0, 0, 0);
						drawRegion(uiBackground, 0, 0, uiBackground.getWidth(), uiBackground.getHeight(), Sprite.TRANS_MIRROR, uiBackground.getWidth(), 0, 0);
		      /** 加载 **/
						Image localImage = Image.createImage("/loading.png");
		      drawImage(localImage, Config.centerX, Config.centerY, Config.anchorCenter);
						localImage = Image.createImage("/bar.png");
						// The bar image is clipped to loadProgress * 8 pixels; at 17 that is 136
						// pixels wide.
						drawClipped(localImage, barPos[0], barPos[1], 0, 0, loadProgress * 8, 9, Config.anchorTopLeft);


						// From 17 onward the destination is requested. An unknown nextScreen
						// requests nothing and the screen stays.
						if (loadProgress >= 17) {
							switch (nextScreen) {
								case 0:
									setNextState(6);
									break;
								case 1:
									setNextState(12);
									break;
								case 2:
									setNextState(14);
									break;
								case 3:
									setNextState(19);
									break;
								default:
									break;
							}
						}
					}
					catch (Exception localException) {
					}
					// It counts outside the try, so an image that fails to load still lets the
					// screen move on after 17 frames.
					loadProgress += 1;
				}

		    if (pass == 3) {
		      loadProgress = 0;
		    }
		  }

	/**
	 * Resets the hero and puts it at the default spot (50, 280), which loadMapLayers centers the
	 * camera on. spawnEntities may later move it to the map's hero marker.
	 */
	private void placeHero() {
		player.resetAll();
		// The two hero sheets are loaded only once and kept in the static array.
		if (heroSprites == null) {
			heroSprites = new SpriteSheet[2];
			for (int i = 0; i < heroSprites.length; i++) {
				heroSprites[i] = new SpriteSheet();
				heroSprites[i].loadFromResource("/hero/pandada" + i);
			}
		}
		this.player.animation = heroSprites[player.variant];

		player.posX = 50;
		player.posY = 280;
		player.setAnimId(0);
		player.resetToIdle();
		// The anchor is the hero's screen position, its world position minus the camera.
		player.setAnchor(player.posX - TileMap.cameraX, player.posY - TileMap.cameraY);
		player.flipX = true;
	}

	/**
	 * Loads the stage background and the map for stage and level. For example, stage 2 and level 0
	 * read /map/map_2_1.map with tileset /screen02.png. The camera starts centered on (50, 280).
	 */
	private void loadMapLayers()
	  {
		/**加载场景**/
		    try {
				// A missing background is only printed. The play paint pass later calls getWidth
				// on it, so the file must exist.
				background = Image.createImage("/screenbg0" + stage + ".png");
		    } catch (IOException localIOException) {
		      localIOException.printStackTrace();
		    }
		    mapLayer = null;
			mapLayer = new TileMap("/map/map_" + stage + "_" + (level + 1) + ".map", "/screen0" + stage + ".png");
		    TileMap.setCamera(50 - Config.centerX, 280 - Config.centerY);    
		  }


	/**
	 * Loads the entity sheets once, then scans the map's collision bytes row by row, with tile
	 * size 16. Each code becomes a hero position, a boss, an enemy, a trap or a pickup.
	 */
	private void spawnEntities() {

		if (enemySprites == null) {
			enemySprites = new SpriteSheet[enemyImagePaths.length];
			for (int i = 0; i < enemySprites.length; i++) {
				enemySprites[i] = new SpriteSheet();
				enemySprites[i].loadFromResource(enemyImagePaths[i]);
			}
		}
		if (strikeSprite == null) {
			strikeSprite = new SpriteSheet();
			strikeSprite.loadFromResource("/strike");
		}
		if (bulletSprite == null) {
			bulletSprite = new SpriteSheet();
			bulletSprite.loadFromResource("/bullet");
		}
		if (itemSprite == null) {
			itemSprite = new SpriteSheet();
			itemSprite.loadFromResource("/item");
		}

	    int i = 0;
	    int j = 0;
	    GameCanvas localAnimatedSprite;
	    int w = TileMap.mapWidth;
	    int h = TileMap.mapHeight;

	    for (i = 0; i < h; i++) {
	      for (j = 0; j < w; j++) {
	        // The collision data is stored row-major; the tile at column j of row i is at j + w *
	        // i.
	        byte b1 = TileMap.getCollisionData()[(j + w * i)];
	        // Code 112 marks where the hero starts, overriding the default position set by
	        // placeHero.
	        if (b1 == 112) {
				System.out.println("知道到在主角了");
				int n = j * 16;
				int n2 = i * 16;
				player.posX = n;
				player.posY = n2;
				player.setAnimId(0);
				player.setAnchor(player.posX - TileMap.cameraX, player.posY - TileMap.cameraY);
				player.flipX = true;
	        } else if (b1 == 113) {
				System.out.println("发现BOSS1");
	          localAnimatedSprite = new GameCanvas(113);
	          localAnimatedSprite.setAnimation(enemySprites[7]);
	          localAnimatedSprite.setState(1, 0);
	          int n = j * 16;
	          int n2 = i * 16;
	          localAnimatedSprite.posX = n;
	          localAnimatedSprite.posY = n2;
	          localAnimatedSprite.flipX = false;
	          enemies.addElement(localAnimatedSprite);
	        } else if (b1 == 114) {
				System.out.println("发现BOSS2");
	          localAnimatedSprite = new GameCanvas(114);
	          localAnimatedSprite.setAnimation(enemySprites[8]);
	          localAnimatedSprite.setState(1, 0);
	          int n = j * 16;
	          int n2 = i * 16;
	          localAnimatedSprite.posX = n;
	          localAnimatedSprite.posY = n2;
	          localAnimatedSprite.flipX = false;
	          enemies.addElement(localAnimatedSprite);
	        } else if (b1 >= 16 && b1 < 32) {
			  int n = j * 16;
			  int n2 = i * 16 + 16;
			  localAnimatedSprite = null;
	          switch (b1) { 
	          case 16:
	            localAnimatedSprite = new GameCanvas(16);
	            localAnimatedSprite.setAnimation(enemySprites[0]);
	            localAnimatedSprite.setState(6, moveAnims[0]);
	            break;
	          case 17:
	            localAnimatedSprite = new GameCanvas(17);
	            localAnimatedSprite.setAnimation(enemySprites[1]);
	            localAnimatedSprite.setState(6, moveAnims[1]);
	            break;
	          case 18:
	            localAnimatedSprite = new GameCanvas(18);
	            localAnimatedSprite.setAnimation(enemySprites[3]);
	            localAnimatedSprite.setState(6, moveAnims[3]);
	            break;
	          case 19:
	            localAnimatedSprite = new GameCanvas(19);
	            localAnimatedSprite.setAnimation(enemySprites[2]);
	            localAnimatedSprite.setState(6, moveAnims[2]);
	            // Code 19 starts with active set to false.
	            localAnimatedSprite.active = false;
	            break;
	          case 20:
	            localAnimatedSprite = new GameCanvas(20);
	            localAnimatedSprite.setAnimation(enemySprites[4]);
	            localAnimatedSprite.setState(1, idleAnims[4]);
	            break;
	          case 21:
	            localAnimatedSprite = new GameCanvas(21);
	            localAnimatedSprite.setAnimation(enemySprites[5]);
	            localAnimatedSprite.setState(1, idleAnims[5]);
	            // Code 21 sits half a tile right of the tile's left edge and half a tile above its
	            // top.
	            n = j * 16 + 8;
	            n2 = i * 16 - 8;
	            break;
	          case 22:
	            localAnimatedSprite = new GameCanvas(22);
	            localAnimatedSprite.setAnimation(enemySprites[0]);
		        localAnimatedSprite.setState(1, idleAnims[0]);
	            break;
	          // Codes 23 to 26 share enemy sheet 6 and use idle animations 0 to 3. For example,
	          // code 25 gives animation 2.
	          case 23: case 24: case 25: case 26:
	            localAnimatedSprite = new GameCanvas(b1);
	            localAnimatedSprite.setAnimation(enemySprites[6]);
				localAnimatedSprite.setState(1, b1 - 23);
	            n = j * 16 + 8;
	            n2 = i * 16 - 8;
	            break;
	          default:
	            break;
	          }
	          if (localAnimatedSprite != null) {
				localAnimatedSprite.posX = n;
				localAnimatedSprite.posY = n2;
				localAnimatedSprite.flipX = false;
	            enemies.addElement(localAnimatedSprite);
	          }
	        } else {
	          switch (b1)
				  {
            // Codes 64, 65, 68 and 69 use the strike sheet at the tile's bottom-right corner. 64
            // and 69 start with actionTimer -1, while 65 and 68 start with 40.
            case 64:
            {
            	localAnimatedSprite = new GameCanvas(b1);
              	localAnimatedSprite.setAnimation(strikeSprite);
              	localAnimatedSprite.posX = j * 16 + 16;
              	localAnimatedSprite.posY = i * 16 + 16;
              	localAnimatedSprite.actionTimer = -1;
              	localAnimatedSprite.setAnimId(2);
              	traps.addElement(localAnimatedSprite);
              	break;
            }
            case 65:
            {
              	localAnimatedSprite = new GameCanvas(b1);
              	localAnimatedSprite.setAnimation(strikeSprite);
             	localAnimatedSprite.posX = j * 16 + 16;
             	localAnimatedSprite.posY = i * 16 + 16;
             	localAnimatedSprite.actionTimer = 40;
             	localAnimatedSprite.setAnimId(2);
             	traps.addElement(localAnimatedSprite);
				break;
            }
            case 68:
            {
				localAnimatedSprite = new GameCanvas(b1);
				localAnimatedSprite.setAnimation(strikeSprite);
				localAnimatedSprite.posX = j * 16 + 16;
				localAnimatedSprite.posY = i * 16 + 16;
				localAnimatedSprite.actionTimer = 40;
				localAnimatedSprite.setAnimId(2);
				traps.addElement(localAnimatedSprite);
				break;
            }
	        case 69:
	        {
				localAnimatedSprite = new GameCanvas(b1);
				localAnimatedSprite.setAnimation(strikeSprite);
				localAnimatedSprite.posX = j * 16 + 16;
				localAnimatedSprite.posY = i * 16 + 16;
				localAnimatedSprite.actionTimer = -1;
				localAnimatedSprite.setAnimId(2);
				traps.addElement(localAnimatedSprite);
	            break;
	        }
	        default:
				// Other codes from 64 to 111, and code 2, become terrain objects centered on the
				// tile bottom. Codes without an animation mapping, and code 96, are not added.
				if ((b1 >= 64 && b1 < 112) || b1 == 2)
					{
					System.out.println("导入地形信息");
	              int n = j * 16 + 8;
	              int n2 = i * 16 + 16;

	              localAnimatedSprite = new GameCanvas(b1);
	              localAnimatedSprite.setAnimation(strikeSprite);
	              localAnimatedSprite.posX = n;
	              localAnimatedSprite.posY = n2;

	              int i3 = -1;
	              switch (b1) {
				  case 2:
	                i3 = 0;
	                break;
	              case 66:
	                i3 = 2;
					// Offsets each dropper's timer by its height. With centerY 160, n2 96 gives 44
					// % 40 = 4. n2 200 gives -60 % 40 = -20, since Java's remainder keeps the
					// sign.
					localAnimatedSprite.actionTimer = (Config.centerY - 20 - n2) % 40;
	                break;
	              case 67:
	                i3 = 7;
					break;
	              case 70:
	                i3 = 3;
					break;
	              case 71:
	                i3 = 3;
					break;
	              case 80:
	                i3 = 4;
					// The stone this dropper lets fall; updateEffect finds it in bullets by the
					// dropper's index among the traps.
					spawnProjectile(100, n, n2, false);
					break;
	              case 96:
	                // A negative id means no object is added for this code.
	                i3 = -100;
					break;
	              default:
	                break;
			      }

	              // This break leaves the switch, so the pickup test below is not reached for
	              // these codes.
	              if (i3 < 0) {
	                break;
	              }
	              localAnimatedSprite.setAnimId(i3);
	              traps.addElement(localAnimatedSprite);
				  System.out.println("装载机关成功" + b1);
	              break;
	            }
	            // Codes 32 to 36 become pickups with item animations 0 to 4, matching the effects
	            // applied in updatePickups.
	            if (b1 >= 32 && b1 <= 36)
				  {
	              int n = j * 16 + 8;
	              int n2 = i * 16 + 16;

	              localAnimatedSprite = new GameCanvas(b1);
	              localAnimatedSprite.setAnimation(itemSprite);
	              localAnimatedSprite.posX = n;
	              localAnimatedSprite.posY = n2;

	              int x = -1;
	              switch (b1) {
	              case 32:
	                x = 0;
	                break;
	              case 33:
	                x = 1;
	                break;
	              case 34:
	                x = 2;
	                break;
	              case 35:
	                x = 3;
	                break;
	              case 36:
	                x = 4;
	                break;
	              default:
	                BaseCanvas.check(true, "Anim Can't be -1");
	                break;
			      }

	              if (x == -1) {
	                break;
	              }
	              localAnimatedSprite.setAnimId(x);
	              pickups.addElement(localAnimatedSprite);
	            }
	            break;
	          }
	        }
	      }
	    }
	}

	/**
	 * The HUD and pause-menu sheet, loaded once and then kept.
	 */
	private void loadUiImages() {
		if (uiSprite == null) {
			uiSprite = new SpriteSheet();
			uiSprite.loadFromResource("/ui_full");
		}
	}

	private void loadLogos() {
		logoImages = new Image[2];
		for (int i = 0; i < 2; i++) {
			logoImages[i] = loadImage(new StringBuffer().append("logo").append(i).toString());
		}
	}

		/**
		 * Logo state: enter loads two logo images, paint shows them in turn, and leave frees them.
		 */
		private void logoScreen(int pass)
		  {
		    if (pass == 0) {
		      loadLogos();
		    }
		    if (pass == 2) {
		      drawLogo();
		    }
		    if (pass == 3) {
		      logoImages = null;
		      this.logoFrame = 0;
		    }
		  }
		  
		  /**
		   * Counts paint frames on a white screen. Frames 1 to 24 show logo 0, 26 to 49 show logo
		   * 1, and 25 and 50 show none. Frame 51 holds the count at 50 and goes to the main menu
		   * through loading.
		   */
		  private void drawLogo() {
			  fillScreen(0xffffff, graphics);
			  
			  logoFrame++;
			  int speed = 25;
			if(logoFrame<speed)
				drawImage(logoImages[0], Config.centerX, Config.centerY, Config.anchorCenter);
				else if(logoFrame>speed&&logoFrame<speed*2)
					drawImage(logoImages[1], Config.centerX, Config.centerY, Config.anchorCenter);
			              if(logoFrame >speed*2){

						        logoFrame=speed*2;
						        nextScreen =0;
						        setNextState(4); // 切换画面
							  }
		  }
	/**
	 * When the canvas is hidden, a game in progress is paused.
	 */
	public final void hideNotify()
	  {
				suspendIfPlaying();
	  }
	  
	  /**
	   * Play (14) goes to the pause menu and state 5 goes to 21; every other state is left alone.
	   */
	  public final void suspendIfPlaying() {
				if (state == 14) {
					setNextState(13);
				}
				if (state == 5)
					setNextState(21);
				}
	  
	  public final void showNotify()
	  {
				resume();
			}
	  
	  /**
	   * Restarts the loop and drops keys pressed while the canvas was hidden.
	   */
	  public final void resume() {
			resumeLoop();
			clearKeys();
	}
	  
	  /**
	   * One frame: the enter pass if due, then input, then paint with Config.FONT set. A requested
	   * switch then runs the old state's leave pass and swaps state and prevState. The new state's
	   * enter pass waits until the next frame.
	   */
	  public final void update()
	    throws Exception
	  {
	    if (initialized) {
	      initialized = false;

	      dispatchState(0);
	    }
	    dispatchState(1);

	  	Graphics g = graphics;

	  	g.setFont(Config.FONT);
	    dispatchState(2);
	      
	    if (stateChanged) {
	      stateChanged = false;
	      initialized = true;
	      // The leave pass runs while state still names the old screen, so each screen frees only
	      // its own data.
	      dispatchState(3);
	      
	      prevState = state;
	      state = nextState;
	      nextState = -1;
	    }
	  }
	 
	  /**
	   * The first argument is the fill color. The clip is reset first so that a clip left by
	   * earlier drawing does not limit the fill.
	   */
	  private static void fillScreen(int pass, Graphics paramGraphics) {
		  resetClip();
			paramGraphics.setColor(pass);
		paramGraphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
	}
	  
	  private static void resetClip() {
		  graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
	  }
	  
}
