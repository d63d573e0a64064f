/*
 * Runs the in-game scenes: currentScene picks what paint() draws and how handleInput() and
 * update() react, covering map walking, loading fades, battles, story illustrations, resting, the
 * pause menu, shop, save slots and three mini-games with their victory and retry screens. setScene
 * or setPhaseNow stores a scene change in pendingScene, and the next paint() applies it. After
 * setScene, that step also releases what the old scene loaded and initialises the new one. Party,
 * map, inventory and farm data live in the MapScene in world, story values in ScriptEngine.vars,
 * dialogs in DialogManager, and the listener runs and resumes scripts.
 */
package app.game;

import app.engine.sprite.SpriteRenderer;
import app.engine.core.SpriteOwner;
import app.graphics.ImageHelper;
import app.resource.ImageBank;
import app.script.ScriptEngine;
import app.display.GameCanvas;
import app.display.DialogManager;
import app.display.TrigTable;
import app.display.ScrollText;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements SpriteOwner so initLevel can pass this instance to the runner game's SpriteRenderer;
 * getSprite answers with the runner sprite bank.
 */
public final class GameScene implements SpriteOwner {
	/**
	 * Current MapScene. start() builds it, paint() builds one if it is still null, and
	 * resetState() disposes it. Most scenes and update() read its actors, inventory and map id.
	 */
	public MapScene world;
	/**
	 * Shared text box for item, skill and shop descriptions, hint pages, story illustration text
	 * and the map-16 intro; each user sets its own text, colour and wrap width before drawing.
	 */
	private ScrollText descText;
	/**
	 * Text box used by paintScript for the dialogue overlay, kept apart from descText so overlay
	 * pages never overwrite a description.
	 */
	private ScrollText scriptText;
	/**
	 * While true, handleInput reacts to the overlay's advance and close keys alone, and paint
	 * finishes each frame with paintScript.
	 */
	public boolean hasOverlay;
	/**
	 * Line in listener.textTable of the overlay page being shown; advancing a page increments it.
	 */
	public int textIndex;
	/**
	 * Last textIndex parsed by paintScript. The starting value -1 forces the first page to be
	 * parsed, and any later change of textIndex triggers a re-parse.
	 */
	public int lastTextIndex = -1;
	/**
	 * Number of overlay pages; the overlay closes when textPos, the count of pages already
	 * advanced, reaches this value.
	 */
	public int textCount;
	public int textPos;
	/**
	 * scrollPos is the vertical offset of the overlay text (zero or negative). scrollStep is the
	 * number of lines not yet scrolled past. paintScript sets scrollStep to the wrapped line
	 * count, and each advance with more than two lines left moves the text up two lines.
	 */
	public int scrollPos;
	public int scrollStep;
	/**
	 * subState selects the step of the scene-4 arrow exercise; keysDown holds one flag per
	 * direction, set by handleInput and read by paintArrows.
	 */
	public int subState;
	public boolean[] keysDown;
	/**
	 * Points the player has tentatively added to strength, intelligence, agility and vitality in
	 * the status tab, indexed by statCursor. resetMenu allocates it, and leaving scene 7 sets it
	 * to null.
	 */
	private int[] statGains;
	/**
	 * Unspent points while editing stats. It starts from the actor's statPoints and is written
	 * back only when the player confirms.
	 */
	private int statPoints;
	public BattleScene battle;
	/**
	 * Scene being painted; previousScene keeps the one before the last switch so the menu can
	 * return to it.
	 */
	private int currentScene;
	private int previousScene = -1;
	/**
	 * Scene requested for the next paint(); -1 means no change is waiting.
	 */
	private int pendingScene = -1;
	PromoCanvas listener;
	/**
	 * True from startMiniGame until the mini-game is left. It routes paintBackdrop to the
	 * mini-game drawing and keeps update() from driving the map.
	 */
	public boolean inMiniGame;
	/**
	 * Which mini-game runs: 0 the runner, 1 the falling-objects game, 2 the lane flyer. It also
	 * picks the victory handling and the music.
	 */
	private int gameIndex;
	/**
	 * When paint() applies a pending switch, true runs the release and init steps and false skips
	 * them once; setScene sets it true, setPhaseNow false.
	 */
	private boolean firstFrame = true;
	/**
	 * Enemy level for scripted battles, used when pendingEvent is not -1.
	 */
	public int eventLevel = 1;
	/**
	 * Selects a fixed enemy line-up for the next battle; -1 means the enemies come from the map's
	 * target actor or the default.
	 */
	public int pendingEvent = -1;
	/**
	 * Set while a script waits for one key. handleInput resumes the script once awaitedKey is
	 * pressed; when the awaited key is 103, -5 also counts.
	 */
	public boolean awaitingKey;
	/**
	 * Reset value written back after the awaited key arrives; the same number is stored to clear
	 * the GameCanvas key fields.
	 */
	public int awaitedKey = 268435455;
	/**
	 * Makes paintTransition draw one extra image for a single frame when the shield reaches its
	 * top.
	 */
	private boolean drawOnce;
	/**
	 * Speeds of the scene-1 lift effect. speedCounter accelerates the shield upward, and its final
	 * value becomes playerSpeed, which then decelerates the player.
	 */
	private int playerSpeed;
	private int speedCounter;
	/**
	 * Drives the three-phase lift in paintTransition. shakePhase 0 raises the shield, 1 raises the
	 * player, and 2 lowers both back to zero and resumes a waiting script.
	 */
	public boolean shakeActive;
	public int shakePhase;
	/**
	 * In scene 1, accelerates the player off the top of the screen with a star field; a waiting
	 * script resumes once playerY passes -240.
	 */
	public boolean flyOffActive;
	/**
	 * Lets paintBackdrop draw the pause menu over the map; it is cleared when the menu panel
	 * finishes closing.
	 */
	public boolean menuOverlay;
	/**
	 * Small animation counter shared by the map hint arrow (0 to 5) and the skill cursor blink (0
	 * to 3).
	 */
	private int arrowTick;
	/**
	 * How far the retry banner of scene 12 has slid in from the right edge.
	 */
	private int bannerX;
	/**
	 * Frame count of the victory animation. It is capped at 52, the frame from which input is
	 * accepted.
	 */
	private int victoryFrame = 0;
	/**
	 * Set when a mini-game ends. The mini-game resources are released once the next loading or
	 * illustration fade reaches full black.
	 */
	private boolean pendingCleanup;
	/**
	 * Vertical offsets and speeds of the five victory badges; each offset bounces between -10 and
	 * 10.
	 */
	private int[] badgeOffsets;
	private int[] badgeSpeeds;
	/**
	 * dimmed is the target. dimLevel eases toward 100 or 0 by 10 per frame and is drawn as black
	 * alpha over the whole screen at the end of paint().
	 */
	private boolean dimmed;
	private int dimLevel;
	/**
	 * Map flash: a white rectangle grows from the centre over 15 frames and stays full size while
	 * the flag is set.
	 */
	public boolean fadeOutActive;
	private int fadeOutTick;
	/**
	 * Map effect that plays sprite frames 549 to 562 once, then holds the last one.
	 */
	public boolean fadeInActive;
	private int fadeInTick;
	/**
	 * While set, paint draws four fixed sprites around the screen centre, loading their banks on
	 * first use.
	 */
	public boolean showNpcSprites;
	/**
	 * Centre-screen message taken from GameData.chatLines and shown for messageDuration frames
	 * after showMessage.
	 */
	private boolean messageActive;
	private int messageIndex;
	private int messageTimer;
	private int messageDuration;
	/**
	 * On map 7, a translucent band rises from the bottom 5 pixels per frame while no script text
	 * is shown.
	 */
	private boolean waterRising;
	private int waterLevel;
	/**
	 * Map-16 intro state. introScroll moves the text up, introWait holds it at the end,
	 * introStarted keeps the text from being loaded twice, and introShowing draws it.
	 */
	private int introScroll;
	private boolean introStarted;
	private boolean introShowing;
	/**
	 * Fade strength from 0 to 100, changed by 10 per frame; the loading, illustration and rest
	 * scenes share it.
	 */
	private int fadeValue;
	/**
	 * Step of the loading scene: 0 darkens, 1 loads the map or mini-game, 2 sorts the drawing
	 * order and starts music, and 3 brightens, then switches to scene 2.
	 */
	private int fadeState;
	private int introWait;
	/**
	 * Step of the illustration scene: 0 darkens, 1 shows pages, 2 leaves, 3 sorts the map, 4 fades
	 * back in.
	 */
	private int illuState;
	/**
	 * Chapter 0, 1 or 2; it picks the text range, the images, the music and what happens
	 * afterwards.
	 */
	private int illuChapter;
	/**
	 * Index of the image drawn from GameData.illuSprite.
	 */
	private int illuImageIndex;
	/**
	 * Current line of GameData.storyTexts. shownTxtIndex is the line already wrapped into
	 * descText, and illuTxtCount is the index one past the chapter's last line.
	 */
	private int illuTxtIndex;
	private int shownTxtIndex = -1;
	private int illuTxtCount;
	/**
	 * How far the page text has scrolled up, 3 pixels per frame.
	 */
	private int textScrollY;
	/**
	 * Frame counter for the white and black flash on the first images of chapter 0.
	 */
	private int flashTick;
	/**
	 * In chapter 2, 0 means the timing step is still shown and 1 means the normal pages follow.
	 */
	private int illuStep;
	/**
	 * Timing marker offset from the screen centre and its signed speed; the marker bounces between
	 * -80 and 80.
	 */
	private int markerX;
	private int markerSpeed;
	/**
	 * markerHit records a press inside the window; hitFrame then counts the flash and fade that
	 * follow.
	 */
	private boolean markerHit;
	private int hitFrame;
	/**
	 * Pixels the chapter-2 image has moved up to make room for its text, capped at 67.
	 */
	private int imageLift;
	/**
	 * Becomes true when the player presses through the prompt after the timing flash.
	 */
	private boolean textRevealed;
	/**
	 * Shows a miss label for four frames after a press outside the window.
	 */
	private boolean missShown;
	private int missTick;
	/**
	 * Step of the rest scene: 0 fades to black, 1 shows the night text and heals, 2 fades back in.
	 * restTick counts frames in step 1.
	 */
	private int restState;
	private int restTick;
	/**
	 * Arrow animation counter from 0 to 3; half of it picks the arrow image and the bob offset.
	 */
	private int arrowFrame;
	/**
	 * Frames per portrait strip, indexed by portrait number; a frame's width is the strip width
	 * divided by this count.
	 */
	private int[] portraitFrames = new int[]{6, 4, 2, 4, 3, 4, 4};
	/**
	 * Portrait parsed from the current overlay page; -1 means none is drawn, and portraitLeft
	 * chooses the side.
	 */
	private int portraitIndex = -1;
	private int portraitFrame = -1;
	private boolean portraitLeft = true;
	/**
	 * Actor indices and directions parsed from the overlay page's '&' header and drawn by
	 * paintActors.
	 */
	private int[] sceneActors;
	private int[] actorDirs;
	/**
	 * Animation counter from 0 to 5 for the next-page arrow; it is static because drawNextArrow is
	 * static.
	 */
	private static int cursorTick;
	/**
	 * Blink counter from 0 to 15 for the stat adjustment arrows.
	 */
	private int arrowBlink;
	/**
	 * Highlighted save slot, 0 to 2.
	 */
	private int saveSlot;
	/**
	 * True when the slot list saves, false when it loads.
	 */
	public boolean saveMode;
	/**
	 * Highlighted shop cell, 0 to 11; cells past the item list are empty.
	 */
	private int shopCursor = -1;
	/**
	 * Cell whose description is loaded into descText; -1 forces a refresh.
	 */
	private int shownShopCursor = -1;
	private Item[] shopItems;
	/**
	 * Current size of the animated menu or shop panel. It grows by 40 and 50 per frame up to 200
	 * by 251 and shrinks the same way.
	 */
	private int panelWidth;
	private int panelHeight;
	/**
	 * Whether the panel is opening (true) or closing (false).
	 */
	public boolean panelOpen = true;
	/**
	 * Menu tab: 0 status, 1 skills, 2 items, 3 hints, 4 system.
	 */
	public int menuTab;
	/**
	 * Highlighted entry, 0 to 4, of the system tab.
	 */
	private int systemCursor;
	/**
	 * Party member shown in the status and skill tabs.
	 */
	public int partyIndex;
	/**
	 * True while the status tab edits stat points.
	 */
	private boolean statMode;
	private int statCursor;
	/**
	 * Set once the hint text has been built for the tab, so it is not rebuilt every frame.
	 */
	private boolean hintLoaded;
	/**
	 * Skill cell, 0 to 6. shownSkill is the one whose text is loaded, and -1 forces a refresh.
	 */
	public int skillCursor;
	public int shownSkill = -1;
	/**
	 * Scroll offset of the description text in the shop, skill and item views.
	 */
	private int descScroll;
	public boolean skillSelect;
	/**
	 * Item cell, 0 to 11, or -1 while focus is on the tab header; shownItem is the cell whose text
	 * is loaded.
	 */
	public int itemCursor = -1;
	public int shownItem = -1;
	/**
	 * Whether the system tab shows the save slot list instead of its entries.
	 */
	private boolean saveMenuOpen;
	/**
	 * Blink counter for the unspent-points marker.
	 */
	private int pointBlink;
	/**
	 * Horizontal scroll of the stat description ticker.
	 */
	private int tickerX;
	/**
	 * When set, a mini-game starts frozen and runs its intro script after loading.
	 */
	public boolean scripted;
	/**
	 * Mini-game resources loaded by initLevel and freed by releaseMiniGame; miniSprites and
	 * miniAnim are loaded only when initLevel builds game 0.
	 */
	private ImageBank miniImages;
	private ImageBank miniSprites;
	private SpriteRenderer miniAnim;
	/**
	 * Runner position; y 158 is the ground line.
	 */
	private int runnerX = 125;
	private int runnerY = 158;
	/**
	 * Thrown object. It starts at (113, 134) and moves 8 right and 4 down per frame.
	 */
	private int projectileX;
	private int projectileY;
	private boolean projectileActive = false;
	/**
	 * Runner and thrower animation state: an action selects a row of RUNNER_FRAMES or
	 * THROWER_FRAMES, and a frame selects the column.
	 */
	private static int runnerAction;
	private static int throwerAction;
	private static int runnerFrame;
	private static int throwerFrame;
	/**
	 * Thrower frames by action: row 0 is the idle loop, row 1 the throw, which releases the
	 * projectile on its fifth frame.
	 */
	private static final int[][] THROWER_FRAMES = {{0, 1}, {2, 3, 4, 5, 6, 7}};
	/**
	 * Runner frames by action: row 0 is the run loop, row 1 plays after a hit, row 2 after
	 * landing, and row 3 is the single frame before take-off.
	 */
	private static final int[][] RUNNER_FRAMES = {{12, 13}, {8, 9, 10}, {11}, {11}};
	/**
	 * Shield position in the falling-objects game. shieldX follows the player, and shieldY rises
	 * as shieldLift drains.
	 */
	private int shieldX;
	private int shieldY;
	/**
	 * Pending shield rise in pixels; each frame takes 2 from it and lifts the shield 2 pixels.
	 */
	private int shieldLift = 0;
	/**
	 * Frames left of the shield impact spark. While it is above zero, a second shield hit is
	 * ignored.
	 */
	private int shieldHitTimer;
	/**
	 * Shield durability; the shield breaks once it drops below zero.
	 */
	private static int shieldHp = 10;
	/**
	 * Width and height per obstacle kind: kind k uses entries 2k and 2k+1. initLevel replaces the
	 * table for games 0 and 1.
	 */
	private static int[] hitSizes = {38, 29, 29, 21, 16, 13};
	/**
	 * Player box of the falling-objects game, 42 by 84 pixels.
	 */
	private int playerX = 139;
	private int playerY = 76;
	/**
	 * Scroll speed of the background, obstacles and particles. In game 1 it alternates between
	 * slow (1 to 5) and fast (6 to 8).
	 */
	private int scrollSpeed = 1;
	/**
	 * Frames until the next speed change; speedTimer counts toward it.
	 */
	private int speedChangeTime = 0;
	private int speedTimer = 0;
	/**
	 * Background offset. Images are tiled at bgX and bgX+480, or at bgY and bgY-240, so the wrap
	 * shows no gap.
	 */
	private int bgX = 0;
	private int bgY = 120;
	/**
	 * Centre of the last player hit, where the impact image is drawn.
	 */
	private int hitX;
	private int hitY;
	private int shieldHitX;
	private int shieldHitY;
	/**
	 * Set once shieldHp falls below zero. It stops spawning and collisions and sends the player
	 * off the top.
	 */
	private boolean shieldBroken = false;
	/**
	 * Frames of hit effect left; in games 1 and 2, further player hits are ignored while it is
	 * above zero.
	 */
	private int hitTimer = 0;
	/**
	 * Shared vertical physics: velocity gains acceleration each frame, and both the runner and the
	 * flyer use it.
	 */
	private static int velocity = 0;
	/**
	 * Flyer position; the flyer lands when flyerY passes groundY.
	 */
	private static int flyerX = 170;
	/**
	 * Flyer ground line. After frame 450 of game 2 it moves down 8 per frame until it reaches 126
	 * or more.
	 */
	private static int groundY = 43;
	/**
	 * Lives left; a game is lost once this goes below zero.
	 */
	private static int lives = 10;
	private static int flyerY = GameScene.groundY;
	/**
	 * Size of the jump acceleration: -accelStep lifts off, +accelStep brings the jumper down.
	 */
	private static int accelStep = 4;
	private static int acceleration = 0;
	/**
	 * Scroll offset of the diagonal lane, cycling 0 to 64 in steps of 8.
	 */
	private static int laneOffsetX = 0;
	private static int laneOffsetY = 0;
	/**
	 * Position of the lane's first tile.
	 */
	private static int laneStartX = -92;
	private static int laneStartY = 366;
	/**
	 * Wing frame, 0 to 2.
	 */
	private int flapFrame = 0;
	/**
	 * Obstacle slots as [state, x, y]. Games 0 and 1 store kind 0 to 2 in state, with -1 for a
	 * free slot; game 2 stores 1 for active and 0 for free.
	 */
	private int[][] obstacles;
	/**
	 * Frames between spawns. The starting value blocks spawning until initLevel sets it to 0.
	 */
	private int spawnDelay = Integer.MAX_VALUE;
	private int spawnTimer = 0;
	/**
	 * Frames of play; games 0 and 2 end in victory after 420 and 500.
	 */
	private int gameTick = 0;
	private boolean started = false;
	/**
	 * Stops motion, timers and spawning while drawing goes on; public and static.
	 */
	public static boolean freeze = false;
	/**
	 * Drifting particles as [timer, x, y, frame, step]. Each is drawn while its timer is positive
	 * and respawned after the timer falls below -36.
	 */
	private int[][] particles;
	/**
	 * Screen shake kind and current frame (0 means idle); shakeX and shakeY are the offset applied
	 * through graphics.translate.
	 */
	private int shakeKind = -1;
	private int shakeFrame;
	private int shakeX;
	private int shakeY;
	/**
	 * Shake offset in pixels.
	 */
	private static int shakeAmount = 4;
	/**
	 * Streak star field; initLevel sizes it and resetStar places each star.
	 */
	private int[] starX;
	private int[] starY;
	private int[] starW;
	private int[] starH;
	private int[] starColor;
	private int[] starAngle = new int[1];
	/**
	 * Star settings: width range, height range, dx, dy and two colours; initLevel replaces them
	 * per game.
	 */
	private static int[] starParams = {1, 1, 20, 120, 0, 32, 11184810, 8947848};

	/**
	 * Both text boxes get the same colours, '|' as separator, and the same hideThumb and lock
	 * settings.
	 */
	public GameScene(PromoCanvas listener) {
		this.listener = listener;
		descText = new ScrollText();
		descText.setColors(2228338, 16711680);
		descText.setSeparator('|');
		descText.hideThumb(0);
		descText.lock(1);
		scriptText = new ScrollText();
		scriptText.setColors(2228338, 16711680);
		scriptText.setSeparator('|');
		scriptText.hideThumb(0);
		scriptText.lock(1);
	}

	/**
	 * Clears any previous world and cached sprites, then builds and initialises a fresh MapScene.
	 */
	public final void start() {
		resetState();
		world = new MapScene(this);
		world.init();
	}

	/**
	 * Frees cached map and sprite images, sets vars[7] to zero, clears the effect, intro, rest and
	 * mini-game flags, then disposes the world. start() and the end screen use it to begin from
	 * nothing.
	 */
	private void resetState() {
		MapView.resetCache();
		if (GameData.uiSprite != null) {
			GameData.uiSprite.clearCache();
		}
		Actor.releaseImages();
		ScriptEngine.vars[7] = 0;
		waterRising = false;
		waterLevel = 0;
		fadeOutActive = false;
		fadeOutTick = 0;
		fadeInActive = false;
		fadeInTick = 0;
		showNpcSprites = false;
		messageActive = false;
		pendingCleanup = false;
		dimmed = false;
		dimLevel = 0;
		inMiniGame = false;
		scripted = false;
		introScroll = 0;
		introStarted = false;
		introShowing = false;
		restState = 0;
		restTick = 0;
		if (world != null) {
			world.dispose();
			world = null;
		}
	}

	/**
	 * Picks a looping track from the mini-game index, or from the map id when on a map. A
	 * mini-game index outside 0 to 2 leaves the music unchanged.
	 */
	public final void playBackgroundMusic() {
		String bgmName = null;
		if (inMiniGame) {
			switch (gameIndex) {
			case 0:
				bgmName = "smlgame1bg";
				break;
			case 1:
				bgmName = "smlgame2bg";
				break;
			case 2:
				bgmName = "smlgame3bg";
				break;
			default:
				break;
			}
		} else if (world == null) {
			bgmName = "bgearth";
		} else {
			// Map ids fall into four track groups; any id not listed uses the last track.
			switch (world.mapId) {
			case 3:
			case 4:
			case 5:
			case 6:
			case 14:
			case 18:
				bgmName = "bgearth";
				break;

			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 15:
			case 16:
			case 17:
				bgmName = "bgkeya";
				break;

			case 0:
			case 1:
			case 2:
				bgmName = "bgkuang";
				break;

			default:
				bgmName = "bgtuke";
				break;
			}
		}

		if (bgmName != null) {
			PromoCanvas.playLoop(bgmName);
		}
	}

	/**
	 * Opens the menu on the first party member. world must exist, because the unspent points are
	 * read from its actor.
	 */
	public final void resetMenu() {
		partyIndex = 0;
		statGains = new int[4];
		statPoints = world.actors[partyIndex].statPoints;
		hintLoaded = false;
		panelOpen = true;
		panelWidth = 0;
		panelHeight = 0;
		menuTab = 0;
		itemCursor = -1;
		saveMenuOpen = false;
		skillSelect = false;
		statMode = false;
	}

	/**
	 * Requests a switch with full release and init on the next paint().
	 */
	public final void setScene(int scene) {
		firstFrame = true;
		pendingScene = scene;
	}

	/**
	 * Requests a switch that skips release and init, keeping the resources already loaded.
	 */
	public final void setPhaseNow(int scene) {
		firstFrame = false;
		pendingScene = scene;
	}

	/**
	 * Handles the pressed key for the current frame, and the overlay takes all input while shown.
	 * Scenes not listed here read their keys inside their paint methods.
	 */
	public final void handleInput() {
		if (hasOverlay) {
			switch (GameCanvas.keyPressed) {
			// Both keys share this case, but only 109 closes the overlay; -7 leaves it open.
			case -7:
			case 109:
				if (GameCanvas.keyPressed != -7) {
					if (listener.scriptRunning) {
						listener.resumeScript();
					}
					hasOverlay = false;
					if (GameData.headSprite != null) {
						GameData.headSprite.clearCache();
					}
					sceneActors = null;
					actorDirs = null;
					return;
				}
				break;
			case -5:
			case 103:
				// More than two lines remain, so the box scrolls up two font heights instead of
				// turning the page. Example: five wrapped lines take two scroll presses (5 to 3 to
				// 1) before the third press turns the page.
				if (scrollStep > 2) {
					scrollStep -= 2;
					scrollPos -= GameCanvas.fontHeight << 1;
					return;
				}
				sceneActors = null;
				// A new page: paintScript sees the changed textIndex on the next frame and
				// re-parses its header.
				textPos++;
				if (textPos >= textCount) {
					if (listener.scriptRunning) {
						listener.resumeScript();
					}
					hasOverlay = false;
					if (GameData.headSprite != null) {
						GameData.headSprite.clearCache();
						return;
					}
					break;
				}
				textIndex++;
				break;
			default:
				break;
			}
			return;
		}

		switch (currentScene) {
		case 2:
			// Map input is ignored during a mini-game and while the map is paused.
			if (!inMiniGame && !world.paused) {
				if (DialogManager.isVisible()) {
					// Dialog results come before map keys; a running script receives the selection
					// in vars[2].
					if (DialogManager.isCancelled()) {
						DialogManager.close();
					}
					if (DialogManager.isConfirmed()) {
						DialogManager.clearResult();
						if (listener.scriptRunning) {
							ScriptEngine.vars[2] = DialogManager.getSelection();
							listener.resumeScript();
							break;
						}
						// Dialog index 100 sends the player to the rest scene.
						if (DialogManager.index == 100) {
							setScene(8);
							break;
						}
						// Planting: selection 0 uses item 4 as seed, 1 uses item 5, and 2 cancels.
						// With no seed left a message shows; otherwise one seed is removed and
						// written into the plot at world.plantIndex.
						if (DialogManager.index == 200) {
							if (DialogManager.getSelection() != 2) {
								if (world.countItem(DialogManager.getSelection() == 0 ? 4 : 5) <= 0) {
									DialogManager.showMessage("Kh\u00f4ng \u0111\u1ee7 h\u1ea1t gi\u1ed1ng!", -1);
									break;
								}
								world.removeItem(DialogManager.getSelection() == 0 ? 4 : 5, 1);
								PlayerSlot plot = world.farmSpots[world.plantIndex];
								int seed = DialogManager.getSelection() == 0 ? 4 : 5;
								plot.variant = seed;
								plot.type = 2;
								break;
							}
						} else if (DialogManager.index == 500) {
							world.removeItem(6, world.harvestAmount);
							world.removeItem(7, world.harvestAmount);
							world.addItem(world.harvestItem().id, world.harvestAmount);
							DialogManager.showMessage(new StringBuffer().append("Nh\u1eadn \u0111\u01b0\u1ee3c")
									.append(world.harvestAmount).append("c\u00e1i").append(world.harvestItem().name)
									.toString(), -1);
							world.harvestTotal += world.harvestAmount;
							break;
						}
					}
				} else if (listener.scriptRunning) {
					// A script waiting for a key resumes on exactly that key, and 103 is also
					// matched by -5.
					if (awaitingKey && (GameCanvas.keyPressed == awaitedKey || awaitedKey == 103 && GameCanvas.keyPressed == -5)) {
						listener.resumeScript();
						awaitingKey = false;
						awaitedKey = 268435455;
						break;
					}
				} else if (world != null) {
					// Free walking: -6 opens the menu scene, -5 or 103 acts on a farm plot, and
					// held and released keys go to the map for movement.
					switch (GameCanvas.keyPressed) {
					case -6:
						setScene(7);
						break;
					case -5:
					case 103:
						world.interactFarm();
						break;
					default:
						break;
					}
					world.keyPressed(GameCanvas.keyHeld);
					world.keyReleased(GameCanvas.lastReleasedKey);
				}
			}
			return;
		// Arrow exercise: each direction sets its flag in keysDown, and paintArrows returns to the
		// map when all four are set.
		case 4:
			world.keyPressed(GameCanvas.keyHeld);
			world.keyReleased(GameCanvas.lastReleasedKey);
			switch (subState) {
			case 0:
				switch (GameCanvas.keyPressed) {
				case -4:
				case 104:
					keysDown[3] = true;
					return;
				case -3:
				case 102:
					keysDown[2] = true;
					return;
				case -2:
				case 98:
					keysDown[1] = true;
					return;
				case -1:
				case 116:
					keysDown[0] = true;
					return;
				default:
					return;
				}
			default:
				break;
			}
			return;
		// Battle keys reach the battle only when no dialog is open.
		case 5:
			if (!DialogManager.isVisible()) {
				battle.handleKey(GameCanvas.keyPressed);
			}
			break;
		case 7:
			return;
		default:
			break;
		}
	}

	/**
	 * Advances game logic once per frame. Crops grow in every scene except loading (0) and the
	 * menu (7), mini-games included, so world must exist then.
	 */
	public final void update() {
		if (!inMiniGame) {
			if (currentScene != 2 && currentScene != 4) {
				if (currentScene == 5) {
					battle.update();
				}
			} else if (world != null) {
				world.update();
			}
		}
		if (currentScene != 7 && currentScene != 0) {
			world.growCrops();
		}
	}

	/**
	 * Scene-1 effect: lifts the shield and player in phases, or sends the player off the top, and
	 * draws the scrolling backdrop, particles and figures.
	 */
	private void paintTransition(Graphics graphics) {
		if (shakeActive) {
			// Phase 0: the shield rises by a growing speed. Example: speeds 1 to 9 take shieldY to
			// -45, so it is clamped to -40 and the player launches at speed 9.
			if (shakePhase == 0) {
				speedCounter++;
				shieldY -= speedCounter;
				if (shieldY < -40) {
					shieldY = -40;
					drawOnce = true;
					playerSpeed = speedCounter;
					speedCounter = 0;
					shakePhase = 1;
				}
			} else if (shakePhase == 1) {
				// Phase 1: the player rises by a shrinking speed, 9+8+...+1 = 45 pixels for a
				// launch speed of 9.
				playerY -= playerSpeed;
				playerSpeed--;
				if (playerSpeed <= 0) {
					playerSpeed = 0;
					shakePhase = 2;
				}
			} else if (shakePhase == 2) {
				shieldY += 2;
				if (shieldY > 0) {
					shieldY = 0;
				}
				playerY += 2;
				if (playerY > 0) {
					playerY = 0;
				}
				if (shieldY == 0 && playerY == 0) {
					shakePhase = 0;
					shakeActive = false;
					if (listener.scriptRunning) {
						listener.resumeScript();
					}
				}
			}
		}
		if (flyOffActive) {
			// The upward speed grows by 3 each frame, so the player leaves faster and faster.
			playerSpeed += 3;
			playerY -= playerSpeed;
			if (playerY < -240) {
				flyOffActive = false;
				if (listener.scriptRunning) {
					listener.resumeScript();
				}
			}
		}

		graphics.setColor(0);
		graphics.fillRect(0, 0, 320, 240);
		// Two copies 240 apart keep the vertical scroll free of gaps.
		graphics.drawImage(miniImages.getImageAt(1), bgX, bgY, 20);
		graphics.drawImage(miniImages.getImageAt(1), bgX, bgY - 240, 20);

		if (!freeze) {
			bgY += scrollSpeed;
			if (bgY > 240) {
				bgY = 0;
			}
		}
		if (flyOffActive) {
			paintStars(graphics);
		}
		// Each live particle cycles its frame 0, 1, 2, 1, 0 by reversing step at 0 and 2, and
		// drifts down with the scroll; frame times 17 selects a 17-by-18 cell.
		for (int i = 0; i < particles.length; i++) {
			if (particles[i][0] > 0) {
				particles[i][3] += particles[i][4];
				if (!freeze) {
					particles[i][2] += scrollSpeed;
				}
				drawClipped(graphics, miniImages.getImageAt(26 + particles[i][1] % 2), particles[i][1], particles[i][2],
						particles[i][3] * 17, 0, 17, 18, 20);
				if (particles[i][3] == 2 || particles[i][3] == 0) {
					particles[i][4] = -particles[i][4];
				}
			}
			// The timer keeps running below zero; 36 frames after it hits zero, the particle
			// respawns at a random place.
			particles[i][0]--;
			if (particles[i][0] < -36) {
				particles[i][0] = GameCanvas.randomRange(10, 30);
				particles[i][1] = GameCanvas.randomRange(7, 320);
				particles[i][2] = GameCanvas.randomRange(7, 240);
				particles[i][3] = 0;
				particles[i][4] = 1;
			}
		}

		// The player image, anchored at its bottom, is skipped once that bottom would be above y
		// 30.
		if (170 + playerY >= 30) {
			graphics.drawImage(miniImages.getImageAt(15), 160, 170 + playerY, 33);
		}
		// The shield is drawn as a left half plus its mirror 36 pixels to the right.
		graphics.drawImage(miniImages.getImageAt(16), shieldX, 210 + shieldY, 20);
		GameCanvas.drawMirrored(miniImages.getImageAt(16), shieldX + 36, 210 + shieldY, 20);

		if (drawOnce) {
			drawOnce = false;
			graphics.drawImage(miniImages.getImageAt(2), 160, 170, 3);
		}
	}

	/**
	 * Draws one frame. A pending switch is applied first, then the world is created if missing and
	 * the current scene is drawn, and dimming, messages, NPC sprites and the script overlay are
	 * layered on top.
	 */
	public final void paint(Graphics graphics) {
		if (pendingScene >= 0) {
			previousScene = currentScene;
			currentScene = pendingScene;
			pendingScene = -1;
			// A setPhaseNow switch skips release and init, and firstFrame is restored for the next
			// switch.
			if (!firstFrame) {
				firstFrame = true;
			} else {
				// Frees what the scene being left had loaded.
				switch (previousScene) {
				case 1:
					releaseMiniGame();
					break;
				case 6:
					GameData.releaseIllu();
					break;
				case 7:
					// Leaving the menu also drops the stat draft, then shares the UI cache clear
					// with the victory scene.
					statGains = null;
					// falls through
				case 11:
					GameData.uiSprite.clearCache();
					break;
				default:
					break;
				}
				switch (currentScene) {
				// Scene 1 reuses the falling-objects setup, then overrides speed and offsets for
				// the lift effect and starts script 105.
				case 1:
					initLevel(1);
					scrollSpeed = 5;
					shieldY = 0;
					playerY = 0;
					playerSpeed = 0;
					speedCounter = 0;
					drawOnce = false;
					PromoCanvas.playLoop("smlgame2bg");
					listener.runScript(105, true);
					break;
				case 2:
					playBackgroundMusic();
					break;
				case 5: {
					PromoCanvas.playLoop("fight");
					// Random battles use the lead's level plus randomRange(-1, 1), raised to 1 if
					// lower. Example: a level-1 lead with -1 gives 0, which becomes 1.
					int count = MapScene.playerCount;
					int level;
					if ((level = world.actors[0].level + GameCanvas.randomRange(-1, 1)) < 1) {
						level = 1;
					}
					// Three enemy slots, with -1 meaning empty.
					int[] enemies = new int[3];
					for (int i = 0; i < enemies.length; i++) {
						enemies[i] = -1;
					}
					if (pendingEvent == -1) {
						// The enemies are the target actor's cardFrames entries, when a target
						// exists.
						if (world.targetIndex > 0) {
							for (int i = 0; i < world.actors[world.targetIndex].cardFrames.length; i++) {
								enemies[i] = world.actors[world.targetIndex].cardFrames[i];
							}
						}
					} else {
						// Scripted battles set a fixed party count and enemy list and use
						// eventLevel as the enemy level.
						switch (pendingEvent) {
						case 0:
							count = 2;
							enemies[0] = 21;
							enemies[1] = 22;
							break;
						case 1:
							count = 2;
							enemies[0] = 21;
							enemies[1] = 22;
							break;
						case 2:
							count = 2;
							enemies[0] = 24;
							break;
						// Event 3 brings actor 2 to the lead's level. Each stat gets its base plus
						// level*3/4; for example, level 8 gives 24/4 = 6 extra points. HP and MP
						// are then refilled.
						case 3: {
							count = 3;
							enemies[0] = 21;
							enemies[1] = 23;
							enemies[2] = 22;
							world.actors[2].level = world.actors[0].level;
							int bonus = world.actors[2].level * 3;
							world.actors[2].strength = Actor.baseStrength[2] + bonus / 4;
							world.actors[2].intelligence = Actor.baseIntelligence[2] + bonus / 4;
							world.actors[2].vitality = Actor.baseVitality[2] + bonus / 4;
							world.actors[2].agility = Actor.baseAgility[2] + bonus / 4;
							world.actors[2].hp = world.actors[2].maxHp();
							world.actors[2].mp = world.actors[2].maxMp();
							new StringBuffer().append("level = ").append(world.actors[2].level).toString();
							new StringBuffer().append("STR = ").append(world.actors[2].strength).toString();
							new StringBuffer().append("INT = ").append(world.actors[2].intelligence).toString();
							new StringBuffer().append("VIT = ").append(world.actors[2].vitality).toString();
							new StringBuffer().append("SPD = ").append(world.actors[2].agility).toString();
							MapScene.playerCount = 3;
							break;
						}
						case 4:
							count = 3;
							enemies[0] = 26;
							break;
						default:
							break;
						}
						level = eventLevel;
					}
					// If nothing filled any slot, all three become enemy 18.
					if (enemies[0] == -1 && enemies[1] == -1 && enemies[2] == -1) {
						for (int i = 0; i < enemies.length; i++) {
							enemies[i] = 18;
						}
					}
					battle = new BattleScene(world, count, enemies, level);
					break;
				}
				// Illustration: loads its images and plays the chapter's loop.
				case 6: {
					GameData.loadIllu();
					String bgm = "";
					switch (illuChapter) {
					case 0:
						bgm = "illu1bg";
						break;
					case 1:
						bgm = "illu2bg";
						break;
					case 2:
						bgm = "illu3bg";
						break;
					default:
						break;
					}
					PromoCanvas.playLoop(bgm);
					break;
				}
				case 7:
					PromoCanvas.coverShown = false;
					// The key fields are cleared so the key that opened the menu is not handled
					// again by the menu.
					GameCanvas.keyPressed = 268435455;
					GameCanvas.keyHeld = 268435455;
					resetMenu();
					break;
				case 10:
					// The shop opens with the second item list.
					initShop(1);
					panelOpen = true;
					break;
				// Victory: the badges start at different heights and directions so they bob out of
				// step.
				case 11:
					PromoCanvas.playOnce("win");
					victoryFrame = 0;
					badgeOffsets = new int[5];
					badgeSpeeds = new int[5];
					badgeOffsets[0] = 0;
					badgeOffsets[1] = 4;
					badgeOffsets[2] = 8;
					badgeOffsets[3] = 8;
					badgeOffsets[4] = 4;
					badgeSpeeds[0] = -2;
					badgeSpeeds[1] = -2;
					badgeSpeeds[2] = -2;
					badgeSpeeds[3] = 2;
					badgeSpeeds[4] = 2;
					break;
				case 12:
					bannerX = 0;
					break;
				default:
					break;
				}
			}
		}
		// Fallback when no world exists yet: builds one and starts script 52.
		if (world == null) {
			world = new MapScene(this);
			world.init();
			listener.runScript(52, true);
		}
		scenes: switch (currentScene) {
		// Loading scene: fades to black, loads, sorts, fades in, then hands over to the map or
		// mini-game.
		case 0:
			paintBackdrop(graphics);
			if (fadeState == 0) {
				fadeValue += 10;
				if (fadeValue >= 100) {
					fadeValue = 100;
					fadeState = 1;
					dimmed = false;
					dimLevel = 0;
				}
			} else if (fadeState == 1) {
				// Frees a finished mini-game now that the screen is black.
				if (pendingCleanup) {
					inMiniGame = false;
					pendingCleanup = false;
					releaseMiniGame();
				}
				// Mini-game setup happens while the screen is black; a scripted start stays frozen
				// until its script runs.
				if (inMiniGame) {
					initLevel(gameIndex);
					if (scripted) {
						freeze = true;
					}
					new StringBuffer().append("loading.initMinaGame : ").append(gameIndex).toString();
					fadeState = 2;
				} else if (world.targetMapId == 16 && ScriptEngine.vars[7] == 40) {
					if (!introStarted) {
						introStarted = true;
						try {
							GameData.loadTalk();
							descText.loadLines(GameData.talkSprite.openEntry(4));
							descText.setText(descText.getLine(11));
							descText.setPrimaryColor(16777215);
							descText.wrapLines(300, GameCanvas.fontHeight * 9);
							GameData.releaseTalk();
						} catch (Exception exception) {
							exception.printStackTrace();
						}
						introWait = 0;
						introScroll = 0;
						introShowing = true;
					}
				} else {
					enterMap(world.targetMapId);
					fadeState = 2;
				}
			} else if (fadeState == 2) {
				// Sorting happens one frame after loading, before the fade-in.
				if (!inMiniGame) {
					world.sortDrawOrder();
				}
				fadeState = 3;
				playBackgroundMusic();
			} else if (fadeState == 3) {
				// Fade-in. At zero, the map scene starts and a script may run, chosen by map id
				// and vars[7].
				fadeValue -= 10;
				if (fadeValue <= 0) {
					fadeValue = 0;
					fadeState = 0;
					setScene(2);
					if (inMiniGame) {
						if (scripted) {
							switch (gameIndex) {
							case 0:
								listener.runScript(102, true);
								break;
							case 1:
								listener.runScript(103, true);
								break;
							case 2:
								listener.runScript(104, true);
								break;
							default:
								break;
							}
						}
					} else {
						// Each map checks vars[7] for the values that start a script on arrival;
						// values not listed start nothing.
						switch (world.mapId) {
						case 0:
							if (ScriptEngine.vars[7] == 131) {
								listener.runScript(96, true);
								MapScene.playerCount = 3;
							} else if (ScriptEngine.vars[7] == 133) {
								listener.runScript(98, true);
							}
							break;
						case 2:
							if (ScriptEngine.vars[7] == 111) {
								listener.runScript(82, true);
							} else if (ScriptEngine.vars[7] == 113) {
								listener.runScript(84, true);
							} else if (ScriptEngine.vars[7] == 116) {
								listener.runScript(87, true);
							} else if (ScriptEngine.vars[7] == 132) {
								listener.runScript(97, true);
							}
							break;
						case 3:
							// Map 3 at 0 runs the opening script. The checks below are separate,
							// so a matching value can also bring up a message.
							if (ScriptEngine.vars[7] == 0) {
								listener.runScript(52, true);
							}
							if (ScriptEngine.vars[7] == 114) {
								listener.runScript(85, true);
							} else if (ScriptEngine.vars[7] == 119) {
								listener.runScript(90, true);
							} else if (ScriptEngine.vars[7] == 122) {
								listener.runScript(93, true);
							}

							// These values show a message and start no script.
							if ((ScriptEngine.vars[7] == 60) || (ScriptEngine.vars[7] == 92)) {
								DialogManager.showMessage("Ch\u01a1i m\u1ec7t qu\u00e1, mau ngh\u1ec9 m\u1ed9t ch\u00fat th\u00f4i.", 25);
							} else if (ScriptEngine.vars[7] == 50) {
								DialogManager.showMessage(
										"\u0110\u1ebfn \u0111i\u1ec3m chuy\u1ec3n map tr\u00ean t\u1ea5m tatami trong nh\u00e0 Nobita l\u00e0 v\u00e0o \u0111\u01b0\u1ee3c Koya-Koya.",
										25);
							}
							break;
						case 4:
							if (ScriptEngine.vars[7] <= 20) {
								listener.runScript(53, true);
							} else if (ScriptEngine.vars[7] == 123) {
								listener.runScript(94, true);
							}
							break;
						case 7:
							if (ScriptEngine.vars[7] <= 30) {
								listener.runScript(56, true);
							}
							break;
						case 8:
							if (ScriptEngine.vars[7] == 41) {
								listener.runScript(58, true);
							}
							break;
						case 9:
							if (ScriptEngine.vars[7] == 52) {
								listener.runScript(67, true);
							} else if (ScriptEngine.vars[7] == 117) {
								listener.runScript(88, true);
							}
							break;
						case 10:
							if (ScriptEngine.vars[7] == 42) {
								listener.runScript(59, true);
							}
							break;
						case 11:
							if (ScriptEngine.vars[7] == 110) {
								listener.runScript(81, true);
							} else if (ScriptEngine.vars[7] == 112) {
								listener.runScript(83, true);
							}
							break;
						case 14:
							if (ScriptEngine.vars[7] <= 20) {
								listener.runScript(54, true);
							}
							break;
						case 15:
							if (ScriptEngine.vars[7] == 51) {
								listener.runScript(66, true);
							} else if (ScriptEngine.vars[7] == 80) {
								listener.runScript(75, true);
							} else if (ScriptEngine.vars[7] == 115) {
								listener.runScript(86, true);
							} else if (ScriptEngine.vars[7] == 120) {
								listener.runScript(91, true);
							}
							break;
						case 16:
							if (ScriptEngine.vars[7] == 40) {
								listener.runScript(57, true);
							}
							break;
						case 17:
							if (ScriptEngine.vars[7] == 50) {
								listener.runScript(65, true);
							}
							if (ScriptEngine.vars[7] == 53) {
								listener.runScript(68, true);
							} else if (ScriptEngine.vars[7] == 91) {
								listener.runScript(77, true);
							} else if (ScriptEngine.vars[7] == 101) {
								listener.runScript(80, true);
							} else if (ScriptEngine.vars[7] == 118) {
								listener.runScript(89, true);
							} else if (ScriptEngine.vars[7] == 121) {
								listener.runScript(92, true);
							} else if (ScriptEngine.vars[7] == 130) {
								listener.runScript(95, true);
							}
							break;
						case 19:
							if (ScriptEngine.vars[7] == 71) {
								listener.runScript(71, true);
							}
							break;
						case 20:
							if (ScriptEngine.vars[7] == 74) {
								listener.runScript(74, true);
							}
							break;
						default:
							break;
						}
					}
				}
			}
			// The black overlay follows fadeValue; at 0, fillAlpha draws nothing.
			if (fadeValue > 0) {
				fillAlpha(0, 0, 320, 240, 0, fadeValue);
			}
			// The intro text rises 2 pixels per frame from the bottom into a clip below the title.
			// It stops at 160 after 80 frames, waits 20 frames, then enters the map.
			if (introShowing) {
				graphics.drawImage(MapView.mpub.getImageAt(0), 160, 20, 17);
				graphics.setClip(0, 70, 320, 170);
				descText.draw(10, 240 - introScroll, null);
				graphics.setClip(0, 0, 320, 240);
				introScroll += 2;
				if (introScroll >= 160) {
					introScroll = 160;
					introWait++;
					if (introWait >= 20) {
						introWait = 0;
						introShowing = false;
						enterMap(world.targetMapId);
						fadeState = 2;
					}
				}
			}
			break;
		case 1:
			paintTransition(graphics);
			break;
		case 2:
			paintBackdrop(graphics);
			if (!inMiniGame) {
				if (!listener.scriptRunning && !DialogManager.isVisible()) {
					// Hint arrow at the bottom left. It swaps between two 13-pixel frames every
					// three frames and shows only while no script or dialog is active.
					PromoCanvas.drawImageAligned(GameData.uiSprite.getImageAt(92), 1, 239, arrowTick / 3 * 13, 0, 13, 8, 36);
					arrowTick++;
					arrowTick %= 6;
				}
			}
			break;
		case 4:
			paintBackdrop(graphics);
			paintArrows(graphics);
			break;
		case 5:
			battle.paint(graphics);
			break;
		case 6: {
			// Fades to black over ten frames, and a finished mini-game is freed once the screen is
			// dark.
			if (illuState == 0) {
				fillAlpha(0, 0, 320, 240, 0, fadeValue);
				fadeValue += 10;
				if (fadeValue >= 100) {
					fadeValue = 100;
					illuState = 1;
					if (pendingCleanup) {
						releaseMiniGame();
					}
				}
				break;
			}
			if (illuState == 1) {
				// A new text line is wrapped only when the index changes, and its scroll restarts.
				if (illuTxtIndex != shownTxtIndex) {
					shownTxtIndex = illuTxtIndex;
					descText.setText(GameData.storyTexts.getLine(illuTxtIndex));
					descText.setPrimaryColor(16777215);
					descText.wrapLines(300, GameCanvas.fontHeight * 99);
					textScrollY = 0;
				}
				graphics.setColor(0);
				graphics.fillRect(0, 0, 320, 240);
				// On normal pages, the text starts 135 pixels below the image top.
				int textTop = 135;
				int imageY;
				if (illuChapter == 2 && illuStep == 0) {
					// timing game: stop the moving marker in the middle to continue
					imageY = 72 - imageLift;
					// imageY moves up with imageLift once the text is revealed.
					graphics.drawImage(GameData.illuSprite.getImageAt(illuImageIndex), 160, imageY, 17);
					// From hitFrame 9 on, image 9 replaces image 10.
					if (hitFrame >= 9) {
						graphics.drawImage(GameData.illuSprite.getImageAt(9), 158, imageY + 54, 20);
					} else {
						graphics.drawImage(GameData.illuSprite.getImageAt(10), 194, imageY, 20);
					}
					if (!markerHit) {
						switch (GameCanvas.keyPressed) {
						case -5:
						case 103:
							// The marker moves in steps of 10 from -80, so only -10, 0 and 10
							// count as hits.
							if (markerX >= -10 && markerX <= 10) {
								markerHit = true;
								markerSpeed = 0;
								new StringBuffer().append("key:touX = ").append(markerX).toString();
								break;
							}
							missShown = true;
							missTick = 0;
							break;
						default:
							break;
						}
					} else {
						hitFrame++;
					}
					// The marker moves 10 pixels per frame and reverses at ±80, crossing the hit
					// window once per 16-frame pass.
					if (!markerHit) {
						markerX += markerSpeed;
						if (markerX >= 80 || markerX <= -80) {
							markerSpeed = -markerSpeed;
						}
						graphics.drawImage(GameData.illuSprite.getImageAt(11), 160, imageY + 96 + 45, 17);
						graphics.drawImage(GameData.illuSprite.getImageAt(13), 160 + markerX, imageY + 96 + 45 - 10, 17);
						if (missShown) {
							graphics.setColor(16777215);
							graphics.drawString("Miss", 160, 200, 33);
							missTick++;
							if (missTick > 3) {
								missTick = 0;
								missShown = false;
							}
						}
					} else {
						// After a hit, frames 3-4 and 7-8 show image 12, frames 9-10 and 13-14
						// fill the image box white, and frames 11-12 and 15-16 fill it black.
						switch (hitFrame) {
						case 3:
						case 4:
						case 7:
						case 8:
							graphics.drawImage(GameData.illuSprite.getImageAt(12), 119, imageY + 48, 20);
							break;
						case 9:
						case 10:
						case 13:
						case 14:
							graphics.setColor(16777215);
							graphics.fillRect(67, imageY, 186, 96);
							break;
						case 11:
						case 12:
						case 15:
						case 16:
							graphics.setColor(0);
							graphics.fillRect(67, imageY, 186, 96);
							break;
						default:
							break;
						}
						// From frame 17 the box fades: alpha 100 - (hitFrame - 16) * 20 gives 80,
						// 60, 40 and 20, then nothing.
						if (hitFrame > 16) {
							fillAlpha(67, imageY, 186, 96, 0, 100 - (hitFrame - 16) * 20);
						}
						// After frame 25, a blinking prompt waits for -5 or 103, which starts
						// lifting the image.
						if (hitFrame > 25) {
							if (textRevealed) {
								imageLift += 5;
								if (imageLift >= 67) {
									imageLift = 67;
									textTop = 106;
									// Height of the text area below the lifted image; extra rounds
									// the overflow up to whole lines. Example with fontHeight 16:
									// viewHeight is 118 and ten lines take 160, so extra = ((160 -
									// 118) / 16 + 1) * 16 = 48.
									int viewHeight = 240 - GameCanvas.fontHeight - 96 - 10;
									int extra = 0;
									if (descText.lineCount * GameCanvas.fontHeight > viewHeight) {
										extra = ((descText.lineCount * GameCanvas.fontHeight - viewHeight) / GameCanvas.fontHeight + 1)
												* GameCanvas.fontHeight;
									}
									graphics.setClip(0, 106, 320, viewHeight);
									descText.draw(10, 240 - GameCanvas.fontHeight - textScrollY, null);
									graphics.setClip(0, 0, 320, 240);
									textScrollY += 3;
									// Scrolling stops once the last lines are in view, and the
									// continue label appears.
									if (textScrollY >= 240 - GameCanvas.fontHeight - imageY - 106 + extra + 5) {
										textScrollY = 240 - GameCanvas.fontHeight - imageY - 106 + extra + 5;
										PromoCanvas.drawLeftLabel("Ti\u1ebfp t\u1ee5c", 16776960);
										switch (GameCanvas.keyPressed) {
										case -6:
										case -5:
										case 103:
											// Leaves the timing step: the next frame takes the
											// normal page path with the next image and text.
											illuStep = 1;
											illuImageIndex++;
											illuTxtIndex++;
											textScrollY = 0;
											new StringBuffer().append("illuImageIndex = ").append(illuImageIndex)
													.toString();
											new StringBuffer().append("illuTxtIndex = ").append(illuTxtIndex)
													.toString();
											break;
										default:
											break;
										}
									}
								}
							} else {
								// The prompt colour toggles every two frames.
								graphics.setColor(hitFrame % 4 < 2 ? 8816005 : 16777215);
								graphics.drawString("Nh\u1ea5n ph\u00edm 5 \u0111\u1ec3 ti\u1ebfp t\u1ee5c", 160,
										imageY + 96 + 30, 17);
								switch (GameCanvas.keyPressed) {
								case -5:
								case 103:
									textRevealed = true;
									break;
								default:
									break;
								}
							}
						}
					}
				} else {
					imageY = 5;
					graphics.drawImage(GameData.illuSprite.getImageAt(illuImageIndex), 160, 5, 17);
					// The first chapter-0 images flash white and black on frames 20 to 27, switch
					// to image 1 on frame 27, and the box fades back in by frame 32.
					if (illuChapter == 0 && illuImageIndex <= 1) {
						flashTick++;
						switch (flashTick) {
						case 20:
						case 21:
						case 24:
						case 25:
							graphics.setColor(16777215);
							graphics.fillRect(67, 5, 186, 96);
							break;
						case 22:
						case 23:
						case 26:
						case 27:
							graphics.setColor(0);
							graphics.fillRect(67, 5, 186, 96);
							break;
						default:
							break;
						}
						if (flashTick == 27) {
							illuImageIndex++;
						}
						if (flashTick > 27) {
							fillAlpha(67, 5, 186, 96, 0, 100 - (flashTick - 27) * 20);
						}
					}
				}
				// Text is clipped to the area below the image and above the bottom line.
				graphics.setClip(0, imageY + textTop, 320, 240 - GameCanvas.fontHeight - imageY - textTop);
				// The timing step draws its own text, so the normal page text is skipped.
				if (illuChapter == 2 && illuStep == 0) {
					break;
				}
				descText.draw(10, 240 - GameCanvas.fontHeight - textScrollY, null);
				graphics.setClip(0, 0, 320, 240);
				textScrollY += 3;
				// Scrolling stops when the first line reaches the clip top. Example with
				// fontHeight 16, imageY 5 and textTop 135: the limit is 84, and the text's y is
				// 240 - 16 - 84 = 140 = 5 + 135.
				if (textScrollY >= 240 - GameCanvas.fontHeight - imageY - textTop) {
					textScrollY = 240 - GameCanvas.fontHeight - imageY - textTop;
					PromoCanvas.drawLeftLabel("Ti\u1ebfp t\u1ee5c", 16776960);
					switch (GameCanvas.keyPressed) {
					case -6:
					case -5:
					case 103:
						// Past the chapter's last line the scene leaves; otherwise the next line
						// shows, and some lines also change the image.
						if (illuTxtIndex >= illuTxtCount - 1) {
							illuState = 2;
							break;
						}
						illuTxtIndex++;
						switch (illuChapter) {
						case 0:
							if (illuTxtIndex == 1) {
								illuImageIndex = 2;
								break;
							}
							if (illuTxtIndex == 4) {
								illuImageIndex = 3;
							}
							break;
						case 2:
							if (illuTxtIndex == 10) {
								illuImageIndex = 8;
							}
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
				}
				// Chapters 0 and 1 can be skipped with -7; chapter 2 cannot.
				if (illuChapter != 2) {
					PromoCanvas.drawRightLabel("B\u1ecf qua", 16776960);
					switch (GameCanvas.keyPressed) {
					case -7:
						illuState = 2;
						break;
					default:
						break;
					}
				}
				break;
			}
			if (illuState == 2) {
				// Chapters 0 and 1 continue on map 3, and chapter 2 goes to the end screen.
				switch (illuChapter) {
				case 0:
					enterMap(3);
					break;
				case 1:
					enterMap(3);
					break;
				case 2:
					setScene(9);
					break scenes;
				default:
					break;
				}
				illuState = 3;
				break;
			}
			// The draw order is sorted one frame after the map loads, then the fade-in runs.
			if (illuState == 3) {
				world.sortDrawOrder();
				illuState = 4;
				break;
			}
			if (illuState == 4) {
				paintBackdrop(graphics);
				fillAlpha(0, 0, 320, 240, 0, fadeValue);
				fadeValue -= 10;
				if (fadeValue <= 0) {
					fadeValue = 0;
					illuState = 0;
					setScene(2);
					playBackgroundMusic();
					// After the fade-in, each of the first two chapters starts its follow-up
					// script.
					switch (illuChapter) {
					case 0:
						listener.runScript(55, true);
						break;
					case 1:
						listener.runScript(61, true);
						break;
					default:
						break;
					}
				}
			}
			break;
		}
		case 7:
			paintBackdrop(graphics);
			paintMenu(graphics);
			break;
		case 8:
			paintBackdrop(graphics);
			paintRest(graphics);
			break;
		case 9:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 320, 240);
			graphics.setColor(16777215);
			graphics.drawString("~H\u1ebft truy\u1ec7n~", 160, 120, 33);
			// Any of these keys sends the outer canvas to its scene 2 and clears this scene's
			// state.
			switch (GameCanvas.keyPressed) {
			case -7:
			case -6:
			case -5:
			case 103:
				PromoCanvas.setScene(2);
				resetState();
				break;
			default:
				break;
			}
			break;
		case 10:
			paintBackdrop(graphics);
			paintShop(graphics);
			break;
		case 11:
			paintBackdrop(graphics);
			paintVictory(graphics);
			break;
		// The retry banner slides in 10 pixels per frame and stops when bannerX reaches 160 +
		// width/2, which puts its centre at x 160; a key then restarts the same mini-game.
		case 12: {
			paintBackdrop(graphics);
			fillAlpha(0, 0, 320, 240, 0, 60);
			Image image = GameData.uiSprite.getImageAt(44);
			int width = image.getWidth();
			int y = 120 - image.getHeight();
			graphics.drawImage(image, 320 + width / 2 - bannerX, y, 17);
			bannerX += 10;
			if (bannerX >= 160 + width / 2) {
				bannerX = 160 + width / 2;
				PromoCanvas.drawLeftLabel("\u0110\u00e1nh l\u1ea1i", 16776960);
				switch (GameCanvas.keyPressed) {
				case -6:
				case -5:
				case 103:
					startMiniGame(gameIndex);
					break;
				default:
					break;
				}
			}
			break;
		}
		default:
			break;
		}
		// Dimming eases by 10 per frame toward 100 or 0 and is drawn every frame; at 0 nothing is
		// drawn.
		if (dimmed) {
			dimLevel += 10;
			if (dimLevel > 100) {
				dimLevel = 100;
			}
		} else {
			dimLevel -= 10;
			if (dimLevel < 0) {
				dimLevel = 0;
			}
		}
		fillAlpha(0, 0, 320, 240, 0, dimLevel);
		// The message index is checked against the line table before drawing.
		if (messageActive && (messageIndex >= 0 && messageIndex <= GameData.chatLines.length - 1)) {
			graphics.setColor(16777215);
			graphics.drawString(GameData.chatLines[messageIndex], 160, 120, 33);
			messageTimer++;
			if (messageTimer > messageDuration) {
				messageTimer = 0;
				messageActive = false;
			}
		}
		if (showNpcSprites) {
			// The banks load on first use and stay loaded; a load failure is only printed.
			if (Actor.npcBank == null) {
				try {
					Actor.npcBank = new ImageBank("npc", 24, 24);
					Actor.npcBank.closeStream();
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
			if (Actor.minerBank == null) {
				try {
					Actor.minerBank = new ImageBank("miner", 32, 32);
					Actor.minerBank.closeStream();
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
			graphics.drawImage(Actor.minerBank.getImageAt(26), 135, 95, 33);
			graphics.drawImage(Actor.minerBank.getImageAt(22), 135, 74, 33);
			graphics.drawImage(Actor.minerBank.getImageAt(17), 185, 95, 33);
			graphics.drawImage(Actor.npcBank.getImageAt(22), 160, 120, 17);
		}
		// The overlay is drawn last, so it sits above dimming and messages.
		if (hasOverlay) {
			paintScript(graphics);
		}
	}

	/**
	 * Slides five badges in from the right at 5 pixels per frame, with sparkles around them; at
	 * frame 52 the first badge is at x 60 and the continue key is read.
	 */
	private void paintVictory(Graphics graphics) {
		fillAlpha(0, 0, 320, 240, 0, 60);
		int frame = victoryFrame;
		// Badges are 38 pixels apart, and each takes its own 27-pixel cell of image 93.
		for (int i = 0; i < 5; i++) {
			GameCanvas.drawClipped(GameData.uiSprite.getImageAt(93), 320 - frame * 5 + i * 38, 90 + badgeOffsets[i], 27 * i, 0, 27, 28);
			badgeOffsets[i] += badgeSpeeds[i];
			if (badgeOffsets[i] <= -10 || badgeOffsets[i] >= 10) {
				badgeSpeeds[i] = -badgeSpeeds[i];
			}
		}
		// Fifteen sparkles per frame at random points across the badge row, each in one of three
		// sizes cut from image 89.
		for (int i = 0; i < 15; i++) {
			int x = GameCanvas.randomRange(320 - frame * 5 + 15, 320 - frame * 5 + 15 + 152);
			int y = GameCanvas.randomRange(75, 105);
			int size = GameCanvas.randomRange(0, 2);
			PromoCanvas.drawImageAligned(GameData.uiSprite.getImageAt(89), x, y, size == 0 ? 0 : size == 1 ? 11 : 18,
					size == 0 ? 0 : size == 1 ? 2 : 4, size == 0 ? 11 : size == 1 ? 7 : 3,
					size == 0 ? 11 : size == 1 ? 7 : 3, 17);
		}
		victoryFrame++;
		if (victoryFrame >= 52) {
			victoryFrame = 52;
			PromoCanvas.drawLeftLabel("Ti\u1ebfp t\u1ee5c", 16776960);
			// What follows depends on the game: 0 opens illustration chapter 0, 1 warps to map 20
			// with vars[7] set to 74, and 2 warps to map 0 and marks the active actor done. Each
			// sets pendingCleanup so the mini-game is freed once the next fade is dark.
			switch (gameIndex) {
			case 0:
				switch (GameCanvas.keyPressed) {
				case -6:
				case -5:
				case 103:
					inMiniGame = false;
					startIllustration(0);
					pendingCleanup = true;
					break;
				default:
					break;
				}
				return;
			case 1:
				switch (GameCanvas.keyPressed) {
				case -6:
				case -5:
				case 103:
					pendingCleanup = true;
					ScriptEngine.vars[7] = 74;
					warp(20, 0, 0, (byte) 3);
					break;
				default:
					break;
				}
				return;
			case 2:
				switch (GameCanvas.keyPressed) {
				case -6:
				case -5:
				case 103:
					pendingCleanup = true;
					warp(0, 60, 388, (byte) 1);
					world.actors[world.getActiveIndex()].done = true;
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Sets the dim target and restarts dimLevel from zero.
	 */
	public final void setDimmed(boolean dimmed) {
		this.dimmed = dimmed;
		dimLevel = 0;
	}

	/**
	 * Alpha 0 or below draws nothing; otherwise ImageHelper.fillTiled covers the area.
	 */
	public static void fillAlpha(int x, int y, int width, int height, int color, int alpha) {
		if (alpha <= 0) {
			return;
		}
		ImageHelper.fillTiled(x, y, width, height, color, alpha);
	}

	/**
	 * Starts a centred message; paint() draws it until its timer passes messageDuration.
	 */
	public final void showMessage(int messageIndex, int messageDuration) {
		messageActive = true;
		messageTimer = 0;
		this.messageIndex = messageIndex;
		this.messageDuration = messageDuration;
	}

	/**
	 * Draws the map and its effects, or the running mini-game's frame, which also moves that game,
	 * checks collisions, reads input and decides when it ends.
	 */
	private void paintBackdrop(Graphics graphics) {
		if (inMiniGame) {
			// miniImages is loaded during fadeState 1, so nothing is drawn before the fade-in
			// step.
			if (currentScene == 0 && fadeState < 3) {
				return;
			}
			switch (gameIndex) {
			case 0: {
				// runner: jump over obstacles and thrown projectiles
				graphics.setClip(0, 0, 320, 240);
				GameCanvas.clearScreen(11914701);
				graphics.drawImage(miniImages.getImageAt(9), bgX, bgY, 20);
				// A second copy sits 480 pixels to the right; bgX wraps to 0 when that copy
				// reaches the left edge.
				graphics.drawImage(miniImages.getImageAt(9), bgX + 480, bgY, 20);
				if (!freeze) {
					bgX -= scrollSpeed;
					if (bgX + 480 <= 0) {
						bgX = 0;
					}
				}
				if (!freeze) {
					gameTick++;
				}
				// Spawn check: a new delay of 20 to 40 frames is drawn. An even delay, or an odd
				// one with randomPercent(100) at 68 or more, places an obstacle; otherwise the
				// thrower throws.
				if (!freeze && !shieldBroken) {
					spawnTimer++;
					if (spawnTimer > spawnDelay) {
						spawnDelay = GameCanvas.randomRange(20, 40);
						spawnTimer = 0;
						if ((spawnDelay & 1) != 1 || GameCanvas.randomPercent(100) >= 68) {
							for (int i = 0; i < obstacles.length; i++) {
								if (obstacles[i][0] < 0) {
									// Kind 2 if randomPercent(100) is below 20, else kind 1 if a
									// second roll is below 60, else kind 0; kind 2 may also start
									// a throw.
									obstacles[i][0] = GameCanvas.randomPercent(100) < 20 ? 2 : GameCanvas.randomPercent(100) < 60 ? 1 : 0;
									if (obstacles[i][0] == 2 && GameCanvas.randomPercent(100) > 70) {
										throwerAction = 1;
										throwerFrame = 0;
									}
									// New obstacles start off screen at x 360, with y set by kind:
									// 178 for kind 0, 173 for kind 1, 183 for kind 2.
									obstacles[i][1] = 360;
									obstacles[i][2] = 173 + (obstacles[i][0] == 0 ? 5 : obstacles[i][0] == 2 ? 10 : 0);
									break;
								}
							}
						} else {
							throwerAction = 1;
							throwerFrame = 0;
						}
					}
				}
				if (!shieldBroken) {
					for (int i = 0; i < obstacles.length; i++) {
						if (obstacles[i][0] >= 0) {
							// Only kinds 0 and 1 hurt the runner. Their box, offset by (6, 12), is
							// tested against a 30-by-42 runner box. A hit costs a life, shows the
							// spark, shakes the screen and frees the slot.
							if (obstacles[i][0] < 2 && overlaps(obstacles[i][1] + 6, obstacles[i][2] + 12,
									hitSizes[obstacles[i][0] << 1], hitSizes[(obstacles[i][0] << 1) + 1], runnerX + 41,
									runnerY, 30, 42)) {
								hitX = obstacles[i][1] + hitSizes[obstacles[i][0] << 1] / 2;
								hitY = obstacles[i][2] + hitSizes[(obstacles[i][0] << 1) + 1] / 2;
								runnerAction = 1;
								runnerFrame = 0;
								startHitShake(1, 2);
								hitTimer = 4;
								lives--;
								shieldLift += 20;
								obstacles[i][0] = -1;
								break;
							}
							graphics.drawImage(miniImages.getImageAt(6 + obstacles[i][0]), obstacles[i][1], obstacles[i][2], 20);
							if (!freeze) {
								obstacles[i][1] -= scrollSpeed;
								// An obstacle that scrolls off the left is freed.
								if (obstacles[i][1] + hitSizes[obstacles[i][0] << 1] < 0) {
									obstacles[i][0] = -1;
									obstacles[i][1] = 320 + GameCanvas.randomRange(20, 300);
									obstacles[i][2] = 168;
								}
							}
						}
					}
				}
				// Jump physics. Example with accelStep 6: velocity -6, -12, -18 takes runnerY to
				// 152, 140, 122. Below 128 the acceleration turns to +6, the runner peaks at 104,
				// and it lands about ten frames after take-off.
				if (!freeze) {
					velocity += acceleration;
					runnerY += velocity;
					if (runnerY > 158) {
						startShake(1);
						runnerY = 158;
						acceleration = 0;
						velocity = 0;
						runnerFrame = 0;
						runnerAction = 2;
					}
					// Rising above y 128 turns the jump downward.
					if (runnerY < 128) {
						acceleration = accelStep;
					}
					// With no acceleration, the runner is pinned to the ground line.
					if (acceleration == 0) {
						runnerY = 158;
						velocity = 0;
					}
					hitTimer--;
					hitTimer = hitTimer < 0 ? 0 : hitTimer;
					shieldHitTimer--;
					shieldHitTimer = shieldHitTimer < 0 ? 0 : shieldHitTimer;
					// A projectile hit uses a smaller 30-by-21 runner box, and the shield-hit
					// timer keeps one throw from counting twice.
					if (projectileActive && overlaps(projectileX - 16, projectileY - 8, 10, 10, runnerX + 41, runnerY, 30, 21)
							&& shieldHitTimer <= 0) {
						shieldHitX = projectileX;
						shieldHitY = projectileY;
						runnerAction = 1;
						runnerFrame = 0;
						lives--;
						shieldHitTimer = 4;
						projectileX = 0;
						projectileY = 0;
						projectileActive = false;
					}
				}
				miniAnim.setFrame(RUNNER_FRAMES[runnerAction][runnerFrame]);
				graphics.setColor(7770003);
				// The shadow shrinks with height: lift = 158 - runnerY, width 42 - lift/4 and
				// height 14 - lift/8. At the peak of 104, a lift of 54 gives 29 by 8.
				int lift = 158 - runnerY;
				graphics.fillArc(runnerX + 32, 158 - miniAnim.getHeight() + 30, 42 - (lift >> 2), 14 - (lift >> 3), 0, 360);
				miniAnim.draw(runnerX - miniAnim.getWidth(), runnerY - miniAnim.getHeight(), 20, 0);
				miniAnim.setFrame(THROWER_FRAMES[throwerAction][throwerFrame]);
				graphics.fillArc(35, 152 + (throwerFrame & 1), 42, 14, 0, 360);
				// The thrower is drawn at a fixed spot, and its shadow bobs 1 pixel on odd frames.
				miniAnim.draw(59 - miniAnim.getWidth() / 2, 162 - miniAnim.getHeight(), 20, 0);
				if (projectileActive) {
					graphics.drawImage(miniSprites.getImageAt(12), projectileX, projectileY, 20);
					if (!freeze) {
						projectileX += 8;
						projectileY += 4;
					}
				}
				// Animations advance every second tick: action 0 loops, and the other actions play
				// once and return to 0. The end of the take-off frame starts the jump.
				if (!freeze && (gameTick & 1) == 0) {
					switch (runnerAction) {
					case 0:
						runnerFrame = (runnerFrame + 1) & 1;
						break;
					case 1:
						if (++runnerFrame >= RUNNER_FRAMES[runnerAction].length) {
							runnerFrame = 0;
							runnerAction = 0;
						}
						break;
					case 2:
						if (++runnerFrame >= RUNNER_FRAMES[runnerAction].length) {
							runnerFrame = 0;
							runnerAction = 0;
						}
						break;
					case 3:
						if (++runnerFrame >= RUNNER_FRAMES[runnerAction].length) {
							runnerFrame = 0;
							runnerAction = 0;
							if (acceleration == 0) {
								acceleration = -accelStep;
								flyerY = groundY - acceleration;
								velocity = 0;
							}
						}
						break;
					default:
						break;
					}
					switch (throwerAction) {
					case 0:
						throwerFrame = (throwerFrame + 1) & 1;
						break;
					case 1:
						// The projectile is released on the fifth frame of the throw.
						if (++throwerFrame == THROWER_FRAMES[throwerAction].length - 2) {
							projectileX = 113;
							projectileY = 134;
							projectileActive = true;
						}
						if (throwerFrame >= THROWER_FRAMES[throwerAction].length) {
							throwerFrame = 0;
							throwerAction = 0;
						}
						break;
					default:
						break;
					}
				}
				// Impact image: frame 2 while the timer is 4 or 3, frame 3 while it is 2 or 1.
				if (hitTimer > 0 && !shieldBroken) {
					graphics.drawImage(miniImages.getImageAt(2 + (hitTimer > 2 ? 0 : 1)), hitX - 25, hitY - 23, 20);
				}
				if (shieldHitTimer > 0 && !shieldBroken) {
					graphics.drawImage(miniImages.getImageAt(2 + (shieldHitTimer > 2 ? 0 : 1)), shieldHitX - 25, shieldHitY - 23, 20);
				}
				// A speed of 6 or more adds the streak stars.
				if (!freeze && scrollSpeed >= 6) {
					paintStars(graphics);
				}
				graphics.drawImage(GameData.uiSprite.getImageAt(83), 2, 2, 20);
				graphics.drawImage(miniImages.getImageAt(5), 5, 4, 20);
				graphics.drawImage(GameData.uiSprite.getImageAt(98), 25, 10, 20);
				// Lives are drawn right-aligned from x 33, with negative values shown as 0.
				drawDigits(GameData.uiSprite.getImageAt(17), lives < 0 ? 0 : lives, 10, 0, 33, 8, 20);
				// Losing the last life goes to the retry scene, and surviving past frame 420 wins;
				// the translation is cleared before leaving.
				if (currentScene == 2 && lives < 0) {
					graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
					freeze = true;
					setScene(12);
					break;
				}
				if (currentScene == 2 && gameTick > 420) {
					freeze = true;
					graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
					setScene(11);
					break;
				}
				// A jump key unfreezes a scripted start and, on the ground, begins the take-off
				// action.
				if (currentScene == 2 && !DialogManager.isVisible() && !listener.scriptRunning) {
					switch (GameCanvas.keyPressed) {
					case -5:
					case -1:
					case 103:
					case 116:
						freeze = false;
						if (acceleration == 0) {
							runnerFrame = 0;
							runnerAction = 3;
						}
						break;
					default:
						break;
					}
				}
				return;
			}
			case 1: {
				// falling objects: dodge with the player and block with the shield
				if (!freeze) {
					// The shake offset moves the whole frame and is undone before returning.
					graphics.translate(shakeX, shakeY);
				}
				graphics.setClip(0, 0, 320, 240);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 320, 240);
				graphics.drawImage(miniImages.getImageAt(1), bgX, bgY, 20);
				graphics.drawImage(miniImages.getImageAt(1), bgX, bgY - 240, 20);
				if (!freeze) {
					if (!shieldBroken) {
						speedTimer++;
					}
					// The speed alternates every 30 to 60 frames: after a fast run the next speed
					// comes from 1 to 5, after a slow one from 6 to 8.
					if (speedTimer > speedChangeTime) {
						scrollSpeed = scrollSpeed >= 6 ? GameCanvas.randomRange(1, 5) : GameCanvas.randomRange(6, 8);
						speedChangeTime = GameCanvas.randomRange(30, 60);
						speedTimer = 0;
					}
					bgY += scrollSpeed;
					if (bgY > 240) {
						bgY = 0;
					}
				}
				if (!freeze && !shieldBroken) {
					gameTick++;
				}
				for (int i = 0; i < particles.length; i++) {
					if (particles[i][0] > 0) {
						particles[i][3] += particles[i][4];
						if (!freeze) {
							particles[i][2] += scrollSpeed;
						}
						drawClipped(graphics, miniImages.getImageAt(26 + particles[i][1] % 2), particles[i][1], particles[i][2],
								particles[i][3] * 17, 0, 17, 18, 20);
						if (particles[i][3] == 2 || particles[i][3] == 0) {
							particles[i][4] = -particles[i][4];
						}
					}
					particles[i][0]--;
					if (particles[i][0] < -36) {
						particles[i][0] = GameCanvas.randomRange(10, 30);
						particles[i][1] = GameCanvas.randomRange(7, 320);
						particles[i][2] = GameCanvas.randomRange(7, 240);
						particles[i][3] = 0;
						particles[i][4] = 1;
					}
				}
				if (shieldHp < 0) {
					shieldBroken = true;
				}
				if (currentScene == 2 && lives < 0) {
					graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
					freeze = true;
					setScene(12);
				} else {
					// Every 30 to 50 frames, up to two free slots are filled above the screen: the
					// first at x 20 to 168, the second at 152 to 300.
					if (!freeze && !shieldBroken) {
						spawnTimer++;
						if (spawnTimer > spawnDelay) {
							spawnDelay = GameCanvas.randomRange(30, 50);
							spawnTimer = 0;
							int spawned = 0;
							for (int i = 0; i < obstacles.length; i++) {
								if (obstacles[i][0] < 0) {
									obstacles[i][0] = GameCanvas.randomRange(0, 2);
									obstacles[i][1] = spawned > 0 ? GameCanvas.randomRange(152, 300) : GameCanvas.randomRange(20, 168);
									obstacles[i][2] = -GameCanvas.randomRange(120, 200);
									if (++spawned > 1) {
										break;
									}
								}
							}
						}
					}
					if (!shieldBroken) {
						for (int i = 0; i < obstacles.length; i++) {
							if (obstacles[i][0] >= 0) {
								// Player hits are checked before the shield, so an object touching
								// both counts against the player; a hit also queues a 5-pixel
								// shield rise.
								if (overlaps(obstacles[i][1], obstacles[i][2], hitSizes[obstacles[i][0] << 1],
										hitSizes[(obstacles[i][0] << 1) + 1], playerX, playerY, 42, 84) && hitTimer <= 0) {
									hitX = obstacles[i][1] + hitSizes[obstacles[i][0] << 1] / 2;
									hitY = obstacles[i][2] + hitSizes[(obstacles[i][0] << 1) + 1] / 2;
									startHitShake(1, 2);
									hitTimer = 4;
									lives--;
									shieldLift += 5;
									obstacles[i][0] = -1;
									break;
								}
								// The shield box is 72 pixels wide and runs from shieldY to the
								// bottom edge.
								if (overlaps(obstacles[i][1], obstacles[i][2], hitSizes[obstacles[i][0] << 1],
										hitSizes[(obstacles[i][0] << 1) + 1], playerX - 15, shieldY, 72, 240 - shieldY)
										&& shieldHitTimer <= 0) {
									shieldHitX = obstacles[i][1] + hitSizes[obstacles[i][0] << 1] / 2;
									shieldHitY = obstacles[i][2] + hitSizes[(obstacles[i][0] << 1) + 1] / 2;
									startHitShake(1, 2);
									shieldHitTimer = 4;
									shieldHp--;
									obstacles[i][0] = -1;
									break;
								}
								graphics.drawImage(miniImages.getImageAt(12 + obstacles[i][0]), obstacles[i][1], obstacles[i][2], 20);
								if (!freeze) {
									// Objects fall 6 pixels per frame and are freed once below the
									// screen.
									obstacles[i][2] += 6;
									if (obstacles[i][2] - hitSizes[(obstacles[i][0] << 1) + 1] > 240) {
										obstacles[i][0] = -1;
										obstacles[i][1] = GameCanvas.randomRange(20, 300);
										obstacles[i][2] = -GameCanvas.randomRange(40, 200);
									}
								}
							}
						}
					}
					if (!freeze) {
						int distance;
						// The shield follows the player 6 pixels per frame until it sits centred
						// at playerX - 15.
						if (Math.abs(distance = playerX - 15 - shieldX) > 6) {
							shieldX += distance > 0 ? 6 : -6;
						} else {
							shieldX = playerX - 15;
						}
						if (shieldLift > 0) {
							shieldLift -= 2;
							shieldY -= 2;
						}
					}
					graphics.drawImage(miniImages.getImageAt(15), playerX, playerY, 20);
					if (hitTimer > 0 && !shieldBroken) {
						graphics.drawImage(miniImages.getImageAt(2 + (hitTimer > 2 ? 0 : 1)), hitX - 25, hitY - 23, 20);
					}
					if (!shieldBroken) {
						graphics.drawImage(miniImages.getImageAt(16), shieldX, shieldY, 20);
						GameCanvas.drawMirrored(miniImages.getImageAt(16), shieldX + 36, shieldY, 20);
					}
					if (shieldHitTimer > 0 && !shieldBroken) {
						graphics.drawImage(miniImages.getImageAt(2 + (shieldHitTimer > 2 ? 0 : 1)), shieldHitX - 25, shieldHitY - 23, 20);
					}
					if (!freeze && scrollSpeed >= 6) {
						paintStars(graphics);
					}
					if (!shieldBroken) {
						// The counter shows gameTick/14 and the remainder scaled to 0 to 92; tick
						// 100 shows 07 and 14.
						drawTimer(miniImages.getImageAt(24), gameTick / 14, gameTick % 14 * 100 / 14, 262, 3);
					}
					graphics.drawImage(GameData.uiSprite.getImageAt(83), 2, 2, 20);
					graphics.drawImage(miniImages.getImageAt(5), 5, 4, 20);
					graphics.drawImage(GameData.uiSprite.getImageAt(98), 25, 10, 20);
					drawDigits(GameData.uiSprite.getImageAt(17), lives < 0 ? 0 : lives, 10, 0, 33, 8, 20);
					if (!freeze && !shieldBroken) {
						// After more than two held frames, the held key counts and the step is
						// twice the held-frame count; a fresh press moves 16. The player stays
						// within x 0 to 278.
						switch (GameCanvas.holdFrames > 2 ? GameCanvas.keyHeld : GameCanvas.keyPressed) {
						case -4:
						case 104:
							playerX += GameCanvas.holdFrames > 0 ? GameCanvas.holdFrames << 1 : 16;
							break;
						case -3:
						case 102:
							playerX -= GameCanvas.holdFrames > 0 ? GameCanvas.holdFrames << 1 : 16;
							break;
						default:
							break;
						}
						playerX = playerX < 0 ? 0 : playerX;
						playerX = playerX + 42 > 320 ? 278 : playerX;
						hitTimer--;
						hitTimer = hitTimer < 0 ? 0 : hitTimer;
						shieldHitTimer--;
						shieldHitTimer = shieldHitTimer < 0 ? 0 : shieldHitTimer;
					}
					// Once the shield is broken, the player flies up 8 pixels per frame unless a
					// script or the overlay holds it, and the game is won when the player leaves
					// the top.
					if (shieldBroken) {
						if (currentScene == 2 && playerY + 84 < 0) {
							graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
							setScene(11);
						} else if (listener.scriptRunning) {
							listener.resumeScript();
						} else if (!hasOverlay) {
							playerY -= 8;
						}
					}
				}
				// The translation is cleared so later drawing is not shifted.
				graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
				if (!freeze) {
					updateShake();
					return;
				}
				break;
			}
			case 2: {
				// flyer: hop over the objects coming along the diagonal lane
				graphics.drawImage(miniImages.getImageAt(1), 0, 0, 20);
				// Particles here do not scroll, and their image depends on y rather than x.
				for (int i = 0; i < particles.length; i++) {
					if (particles[i][0] > 0) {
						particles[i][3] += particles[i][4];
						drawClipped(graphics, miniImages.getImageAt(26 + particles[i][2] % 2), particles[i][1], particles[i][2],
								particles[i][3] * 17, 0, 17, 18, 20);
						if (particles[i][3] == 2 || particles[i][3] == 0) {
							particles[i][4] = -particles[i][4];
						}
					}
					particles[i][0]--;
					if (particles[i][0] < -36) {
						particles[i][0] = GameCanvas.randomRange(10, 30);
						particles[i][1] = GameCanvas.randomRange(7, 200);
						particles[i][2] = GameCanvas.randomRange(7, 160);
						particles[i][3] = 0;
						particles[i][4] = 1;
					}
				}
				if (currentScene == 2 && lives < 0) {
					setScene(12);
				} else if (currentScene == 2 && gameTick > 500) {
					setScene(11);
				} else {
					if (!freeze) {
						gameTick++;
						// The lane offsets cycle 0 to 64, moving the tiles up and right by 8 each
						// frame.
						laneOffsetX = (laneOffsetX + 8) % 72;
						laneOffsetY = (laneOffsetY + 8) % 72;
						// Objects spawn every 18 to 40 frames until frame 400; after frame 450,
						// the ground and lane drop 8 pixels per frame until groundY reaches 126 or
						// more.
						if (gameTick < 400) {
							spawnTimer++;
							if (spawnTimer > spawnDelay) {
								spawnDelay = GameCanvas.randomRange(18, 40);
								spawnTimer = 0;
								for (int i = 0; i < obstacles.length; i++) {
									if (obstacles[i][0] == 0) {
										obstacles[i][0] = 1;
										obstacles[i][1] = -92;
										obstacles[i][2] = 386;
										break;
									}
								}
							}
						} else if (gameTick > 450 && groundY < 126) {
							groundY += 8;
							laneStartY += 8;
						}
						// The wing frame cycles 0, 1, 2.
						flapFrame++;
						flapFrame &= 7;
						flapFrame %= 3;
						// Same physics as the runner: the jump turns downward once above groundY -
						// 48 and lands at groundY with a shake.
						velocity += acceleration;
						if ((flyerY += velocity) > groundY) {
							startShake(1);
							flyerY = groundY;
							acceleration = 0;
							velocity = 0;
						}
						if (flyerY < groundY - 48) {
							acceleration = accelStep;
						}
						if (acceleration == 0) {
							flyerY = groundY;
							velocity = 0;
						}
					}
					graphics.translate(shakeX, shakeY);
					// Six lane tiles lie on a diagonal 72 pixels apart; after frame 450, image 17
					// rises from the bottom under each, up to 41 pixels.
					for (int i = 0; i < 6; i++) {
						int x = laneStartX + i * 72 + laneOffsetX;
						int y = laneStartY - i * 72 - laneOffsetY;
						if (gameTick > 450) {
							int rise;
							int height = (rise = gameTick - 450 << 3) > 41 ? 41 : rise;
							graphics.drawImage(miniImages.getImageAt(17), x, 240 - height, 20);
						}
						if (groundY < 126) {
							graphics.drawImage(miniImages.getImageAt(18), x, y, 20);
						}
					}
					for (int i = 0; i < obstacles.length; i++) {
						if (obstacles[i][0] != 0) {
							// A hit needs the object fully within the flyer's 82-pixel width and
							// above flyerY + 74. It costs a life and gives 14 frames of
							// protection.
							if (obstacles[i][1] >= flyerX && obstacles[i][1] + 18 <= flyerX + 82
									&& obstacles[i][2] < flyerY + 74 && hitTimer <= 0) {
								startShake(0);
								hitTimer = 14;
								lives--;
							}
							if (!freeze) {
								// Objects move up the lane 8 pixels per frame and return to the
								// start once past the right edge.
								obstacles[i][1] += 8;
								obstacles[i][2] -= 8;
								if (obstacles[i][1] - 72 > 320) {
									obstacles[i][0] = 0;
									obstacles[i][1] = -92;
									obstacles[i][2] = 386;
								}
							}
							graphics.drawImage(miniImages.getImageAt(19), obstacles[i][1], obstacles[i][2], 20);
						}
					}
					// While hitTimer is odd, the hurt frame shows, so the flyer blinks.
					graphics.drawImage(miniImages.getImageAt(hitTimer % 2 == 1 ? 23 : 20 + flapFrame), flyerX, flyerY, 20);
					graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
					if (!freeze) {
						hitTimer--;
						hitTimer = hitTimer < 0 ? 0 : hitTimer;
					}
					drawTimer(miniImages.getImageAt(24), gameTick / 14, gameTick % 14 * 100 / 14, 262, 3);
					graphics.drawImage(GameData.uiSprite.getImageAt(83), 2, 2, 20);
					graphics.drawImage(miniImages.getImageAt(5), 5, 4, 20);
					graphics.drawImage(GameData.uiSprite.getImageAt(98), 25, 10, 20);
					drawDigits(GameData.uiSprite.getImageAt(17), lives < 0 ? 0 : lives, 10, 0, 33, 8, 20);
					if (currentScene == 2) {
						switch (GameCanvas.keyPressed) {
						case -5:
						case -1:
						case 103:
						case 116:
							// A jump starts only from the ground and while unfrozen.
							if (!freeze && acceleration == 0) {
								acceleration = -accelStep;
								flyerY = groundY - acceleration;
								velocity = 0;
							}
							break;
						default:
							break;
						}
					}
				}
				if (!freeze) {
					updateShake();
				}
				break;
			}
			default:
				break;
			}
			return;
		}
		// Map drawing follows; the mini-game paths return before this point.
		if (world == null) {
			return;
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, 320, 240);
		world.paint(graphics);
		// On map 7, the rising band covers waterLevel pixels.
		if (world.mapId == 7) {
			if (waterRising) {
				fillAlpha(0, 240 - waterLevel, 320, waterLevel, 2341375, 60);
				if (!hasOverlay) {
					waterLevel += 5;
				}
			}
		}
		boolean mapEffect;
		// Maps 4, 5, 6 and 14 get the spotlight effect.
		switch (world.mapId) {
		case 4:
		case 5:
		case 6:
		case 14:
			mapEffect = true;
			break;
		default:
			mapEffect = false;
			break;
		}
		if (mapEffect) {
			PromoCanvas.drawSpotlight(graphics);
		}
		// The map name bar shows in every scene except loading.
		if (currentScene != 0) {
			fillAlpha(0, 0, 320, GameCanvas.fontHeight + 2, 0, 50);
			PromoCanvas.drawOutlinedText(graphics, GameData.mapNames[world.mapId], 160, 0, 17, 16776192, 727371);
		}
		if (fadeOutActive) {
			// Example: tick 5 draws a 106-by-80 rectangle centred on the screen.
			int width = fadeOutTick * 320 / 15;
			int height = fadeOutTick * 240 / 15;
			fillAlpha(160 - width / 2, 120 - height / 2, width, height, 16777215, 70);
			fadeOutTick++;
			if (fadeOutTick >= 15) {
				fadeOutTick = 15;
			}
		}
		if (fadeInActive) {
			Actor.spriteRenderer.setFrame(549 + fadeInTick);
			Actor.spriteRenderer.draw(160 - Actor.spriteRenderer.getWidth(), 120 - Actor.spriteRenderer.getHeight(), 20, 0);
			fadeInTick++;
			if (fadeInTick > 13) {
				fadeInTick = 13;
			}
		}
		if (menuOverlay) {
			paintMenu(graphics);
		}
	}

	public final void setWaterRising(boolean waterRising) {
		this.waterRising = waterRising;
		waterLevel = 0;
	}

	/**
	 * Sets the target map and where and how the active actor appears, then starts the loading
	 * scene, which calls enterMap.
	 */
	public final void warp(int mapId, int x, int y, byte dir) {
		fadeState = 0;
		fadeValue = 0;
		world.targetMapId = mapId;
		world.actors[world.getActiveIndex()].homeX = x;
		world.actors[world.getActiveIndex()].homeY = y;
		world.actors[world.getActiveIndex()].initDir = dir;
		world.actors[world.getActiveIndex()].clamped = false;
		setScene(0);
	}

	/**
	 * Places the active actor at its home point, loads the map, and centres the camera on the
	 * actor, clamped to the map. Example: a map 480 wide with the actor at x 400 gives scrollX
	 * 240, clamped to 160.
	 */
	private void enterMap(int mapId) {
		world.mapId = mapId;
		world.actors[world.getActiveIndex()].setState((byte) 0);
		world.actors[world.getActiveIndex()].posX = world.actors[world.getActiveIndex()].homeX;
		world.actors[world.getActiveIndex()].posY = world.actors[world.getActiveIndex()].homeY;
		world.actors[world.getActiveIndex()].setDir(world.actors[world.getActiveIndex()].initDir);
		world.loadMap();
		MapView.scrollX = world.actors[world.getActiveIndex()].posX - 160;
		MapView.scrollY = world.actors[world.getActiveIndex()].posY - 120;
		if (MapView.scrollX > world.tileMap.getWidth() - 320) {
			MapView.scrollX = world.tileMap.getWidth() - 320;
		}
		if (MapView.scrollX < 0) {
			MapView.scrollX = 0;
		}
		if (MapView.scrollY > world.tileMap.getHeight() - 240) {
			MapView.scrollY = world.tileMap.getHeight() - 240;
		}
		if (MapView.scrollY < 0) {
			MapView.scrollY = 0;
		}
		// center maps smaller than the screen
		if (world.tileMap.getWidth() < 320) {
			// Example: on a map 256 wide, scrollX is clamped to 0 and then reduced by 32, so the
			// map sits in the middle of the screen.
			MapView.scrollX -= (320 - world.tileMap.getWidth()) / 2;
		}
		if (world.tileMap.getHeight() < 240) {
			MapView.scrollY -= (240 - world.tileMap.getHeight()) / 2;
		}
		new StringBuffer().append("Map.screenX = ").append(MapView.scrollX).toString();
		new StringBuffer().append("Map.screenY = ").append(MapView.scrollY).toString();
		// tileMap.start() is called only when GameState.useBuffer is set.
		if (GameState.useBuffer) {
			world.tileMap.start();
		}
	}

	public final void startIllustration(int illuChapter) {
		illuState = 0;
		fadeValue = 0;
		textScrollY = 0;
		flashTick = 0;
		this.illuChapter = illuChapter;
		setScene(6);
		switch (illuChapter) {
		case 0:
			illuImageIndex = 0;
			illuTxtIndex = 0;
			illuTxtCount = 6;
			return;
		case 1:
			illuImageIndex = 4;
			illuTxtIndex = 6;
			illuTxtCount = 8;
			return;
		case 2:
			illuImageIndex = 6;
			illuTxtIndex = 8;
			illuTxtCount = 11;
			markerX = -80;
			illuStep = 0;
			markerSpeed = 10;
			markerHit = false;
			hitFrame = 0;
			imageLift = 0;
			textRevealed = false;
			missShown = false;
			missTick = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * Rest: fades to black over ten frames, shows text and heals for 25 frames, then fades back
	 * and starts a follow-up script for some vars[7] values.
	 */
	private void paintRest(Graphics graphics) {
		fillAlpha(0, 0, 320, 240, 0, fadeValue);
		if (restState == 0) {
			fadeValue += 10;
			if (fadeValue >= 100) {
				fadeValue = 100;
				restState = 1;
				return;
			}
		} else if (restState == 1) {
			// While the screen is black, tick 0 refills HP and MP of the three actors and may
			// start a script, tick 3 reloads map 3, and tick 4 sorts it.
			switch (restTick) {
			case 0:
				for (int i = 0; i < 3; i++) {
					world.actors[i].hp = world.actors[i].maxHp();
					world.actors[i].mp = world.actors[i].maxMp();
				}
				if (ScriptEngine.vars[7] == 60) {
					listener.runScript(69, true);
					break;
				}
				if (ScriptEngine.vars[7] == 92) {
					listener.runScript(78, true);
				}
				break;
			case 3:
				enterMap(3);
				break;
			case 4:
				world.sortDrawOrder();
				break;
			default:
				break;
			}
			graphics.setColor(16777215);
			// The first text shows for ticks 0 to 13, the second after that.
			if (restTick <= 13) {
				graphics.drawString("M\u1ed9t \u0111\u00eam tr\u00f4i qua...", 160, 120, 33);
			} else {
				graphics.drawString("H\u1ed3i \u0111\u1ea7y HP, SP", 160, 120, 33);
			}
			restTick++;
			if (restTick >= 25) {
				restState = 2;
				return;
			}
		} else if (restState == 2) {
			fadeValue -= 10;
			if (fadeValue <= 0) {
				fadeValue = 0;
				restState = 0;
				restTick = 0;
				setScene(2);
				if (ScriptEngine.vars[7] == 70) {
					listener.runScript(70, true);
					return;
				}
				if (ScriptEngine.vars[7] == 100) {
					listener.runScript(79, true);
				}
			}
		}
	}

	/**
	 * Draws an arrow and key label around the active actor for each direction not yet pressed;
	 * once all four are pressed, it returns to the map and resumes a waiting script.
	 */
	private void paintArrows(Graphics graphics) {
		int x = world.actors[world.getActiveIndex()].posX - world.tileMap.getScrollX();
		int y = world.actors[world.getActiveIndex()].posY - world.tileMap.getScrollY();
		switch (subState) {
		case 0: {
			int pressed = 0;
			// arrowFrame/2 picks one of two arrow images and bobs them 1 pixel.
			Image arrow = GameData.uiSprite.getImageAt(arrowFrame / 2);
			Image keys = GameData.uiSprite.getImageAt(3);
			for (int i = 0; i < keysDown.length; i++) {
				if (keysDown[i]) {
					pressed++;
				} else {
					switch (i) {
					case 0:
						graphics.drawImage(arrow, x, y - 36 - arrowFrame / 2, 33);
						// Index 0 is drawn above the actor, 1 below, 2 left, 3 right; their key
						// labels are 7-pixel cells at 0, 21, 7 and 14.
						PromoCanvas.drawImageAligned(keys, x, y - 36 - arrowFrame / 2, 0, 0, 7, 9, 33);
						break;
					case 1:
						GameCanvas.drawTransformed(arrow, x, y + arrowFrame / 2, 17, 3);
						PromoCanvas.drawImageAligned(keys, x, y + arrowFrame / 2, 21, 0, 7, 9, 17);
						break;
					case 2:
						GameCanvas.drawTransformed(arrow, x - 37 - arrowFrame / 2, y - 27, 6, 6);
						PromoCanvas.drawImageAligned(keys, x - 37 - arrowFrame / 2 + 11, y - 27 + 9, 7, 0, 7, 9, 6);
						break;
					case 3:
						GameCanvas.drawTransformed(arrow, x + 18 + arrowFrame / 2, y - 27, 6, 5);
						PromoCanvas.drawImageAligned(keys, x + 18 + arrowFrame / 2 + 1, y - 27 + 9, 14, 0, 7, 9, 6);
						break;
					default:
						break;
					}
				}
			}
			arrowFrame++;
			arrowFrame %= 4;
			// All four flags are set.
			if (pressed > keysDown.length - 1) {
				setScene(2);
				world.actors[world.getActiveIndex()].stopMoving();
				GameCanvas.keyHeld = 268435455;
				if (listener.scriptRunning) {
					listener.resumeScript();
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Stores the active actor's position, state and direction in vars[3] to vars[6].
	 */
	public final void savePosition() {
		if (world.actors[world.getActiveIndex()] == null) {
			return;
		}
		ScriptEngine.vars[3] = world.actors[world.getActiveIndex()].posX;
		ScriptEngine.vars[4] = world.actors[world.getActiveIndex()].posY;
		ScriptEngine.vars[5] = world.actors[world.getActiveIndex()].state;
		ScriptEngine.vars[6] = world.actors[world.getActiveIndex()].dir;
	}

	/**
	 * Draws the actors named in the overlay header at their map positions.
	 */
	public final void paintActors(Graphics graphics) {
		if (sceneActors == null) {
			return;
		}
		for (int i = 0; i < sceneActors.length; i++) {
			if (world.actors[sceneActors[i]] != null) {
				world.actors[sceneActors[i]].drawMarker(-world.tileMap.getScrollX(), -world.tileMap.getScrollY(), actorDirs[i]);
			}
		}
	}

	/**
	 * Alternates two halves of image 9 and bobs 1 pixel, changing every three frames.
	 */
	public static void drawNextArrow(Graphics graphics, int x, int y, int anchor) {
		Image image = GameData.uiSprite.getImageAt(9);
		PromoCanvas.drawImageAligned(image, x, y + cursorTick / 3, cursorTick / 3 * image.getWidth() / 2, 0,
				image.getWidth() / 2, image.getHeight(), 3);
		graphics.drawImage(GameData.uiSprite.getImageAt(43), x, y + cursorTick / 3, 3);
		cursorTick = (cursorTick + 1) % 6;
	}

	/**
	 * Frame built from image 90: 13-pixel corners, 24-pixel top and bottom pieces and 13-pixel
	 * side pieces, each run ending in a shorter piece, with the inside starting 5 pixels in.
	 * Example: width 320 leaves 294 = 12*24 + 6, so 13 pieces, the last 6 wide.
	 */
	public static void drawFrame(Graphics graphics, int x, int y, int width, int height, int color, int alpha) {
		Image image = GameData.uiSprite.getImageAt(90);
		// Alpha 100 or more fills solid, 1 to 99 fills translucent, and 0 leaves the inside empty.
		if (alpha >= 100) {
			graphics.setColor(color);
			graphics.fillRect(x + 5, y + 5, width - 10, height - 10);
		} else if (alpha > 0) {
			fillAlpha(x + 5, y + 5, width - 10, height - 10, color, alpha);
		}
		int columns = (width - 26) / 24;
		int columnRest = (width - 26) % 24;
		for (int i = 0; i < columns + (columnRest != 0 ? 1 : 0); i++) {
			GameCanvas.drawClipped(image, x + 13 + i * 24, y, 26, 0, i == columns ? columnRest : 24, 5);
			GameCanvas.drawClipped(image, x + 13 + i * 24, y + height - 5, 26, 5, i == columns ? columnRest : 24, 5);
		}
		int rows = (height - 26) / 13;
		int rowRest = (height - 26) % 13;
		for (int i = 0; i < rows + (rowRest != 0 ? 1 : 0); i++) {
			GameCanvas.drawClipped(image, x, y + 13 + i * 13, 50, 0, 5, i == rows ? rowRest : 13);
			ImageHelper.drawInClip(image, x + width - 5, y + 13 + i * 13, 50, 0, 5, i == rows ? rowRest : 13, 2);
		}
		GameCanvas.drawClipped(image, x, y, 0, 0, 13, 13);
		ImageHelper.drawInClip(image, x + width - 13, y, 0, 0, 13, 13, 2);
		GameCanvas.drawClipped(image, x, y + height - 13, 13, 0, 13, 13);
		ImageHelper.drawInClip(image, x + width - 13, y + height - 13, 13, 0, 13, 13, 2);
	}

	/**
	 * Parses the current page once, then draws the portrait, box, two visible lines and next arrow
	 * each frame.
	 */
	private void paintScript(Graphics graphics) {
		if (lastTextIndex != textIndex) {
			lastTextIndex = textIndex;
			scrollPos = 0;
			String text;
			// optional header: portrait index, frame, side, then '^'
			if ((text = listener.textTable.getLine(textIndex)).indexOf('^') > 0) {
				portraitIndex = Integer.parseInt(text.substring(0, 1));
				portraitFrame = Integer.parseInt(text.substring(1, 2));
				portraitLeft = Integer.parseInt(text.substring(2, 3)) == 0;
				text = text.substring(4);
			} else {
				portraitIndex = -1;
				portraitFrame = -1;
			}
			// optional actor list: 3 characters per actor (2 index, 1 direction), then '&'
			int actorEnd;
			// Actor list with 3 characters per actor. Example: "013104&" gives actor 1 facing 3
			// and actor 10 facing 4.
			if ((actorEnd = text.indexOf('&')) > 0) {
				sceneActors = new int[actorEnd / 3];
				actorDirs = new int[actorEnd / 3];
				for (int i = 0; i < actorEnd / 3; i++) {
					sceneActors[i] = Integer.parseInt(text.substring(i * 3, i * 3 + 2));
					actorDirs[i] = Integer.parseInt(text.substring(i * 3 + 2, i * 3 + 3));
				}
				text = text.substring(actorEnd + 1);
			} else {
				sceneActors = null;
				actorDirs = null;
			}
			scriptText.setText(text);
			scriptText.wrapLines(285, GameCanvas.fontHeight * 99);
			// scrollStep starts at the full line count, and handleInput counts it down.
			scrollStep = scriptText.lineCount;
		}
		if (portraitIndex >= 0) {
			Image image = GameData.headSprite.getImageAt(portraitIndex);
			int frameWidth = image.getWidth() / portraitFrames[portraitIndex];
			int height = image.getHeight();
			// The portrait sits on the top of the text box, at x 5 on the left or at 320 -
			// frameWidth - 5 on the right.
			ImageHelper.drawInClip(image, portraitLeft ? 5 : 320 - frameWidth - 5, 240 - Layout.textBoxHeight - height,
					portraitFrame * frameWidth, 0, frameWidth, height, portraitLeft ? 0 : 2);
		}
		int boxHeight = Layout.textBoxHeight;
		drawFrame(graphics, 0, 240 - boxHeight, 320, boxHeight, 16777215, 85);
		// The clip shows exactly two lines, and scrollPos shifts the text up.
		graphics.setClip(0, 240 - Layout.textBoxHeight + 10, 320, GameCanvas.fontHeight << 1);
		scriptText.drawText(10, 240 - Layout.textBoxHeight + 10 + scrollPos, null, 0, 20);
		graphics.setClip(0, 0, 320, 240);
		drawNextArrow(graphics, 304, 224, 103);
	}

	private static void drawRightSoftkey(Graphics graphics) {
		PromoCanvas.drawRightSoftkey(graphics, 235, 226, 40);
	}

	private static void drawLeftSoftkey(Graphics graphics) {
		PromoCanvas.drawLeftSoftkey(graphics, 85, 226, 36);
	}

	/**
	 * Kind 0 draws the 12-pixel cell at 0, kind 1 the 9-pixel cell at 12, and other values the
	 * 9-pixel cell at 21.
	 */
	public static void drawStatIcon(int x, int y, int kind) {
		GameData.uiSprite.getImageAt(24);
		GameCanvas.drawClipped(GameData.uiSprite.image, x, y, kind == 0 ? 0 : kind == 1 ? 12 : 21, 0, kind == 0 ? 12 : 9, 7);
	}

	/**
	 * Uses one half of the image for 8 frames, then the other half.
	 */
	private void drawAdjustArrow(int x, int y, int anchor, boolean right) {
		Image image = GameData.uiSprite.getImageAt(right ? 18 : 28);
		PromoCanvas.drawImageAligned(image, x, y, arrowBlink / 8 * image.getWidth() / 2, 0, image.getWidth() / 2,
				image.getHeight(), anchor);
		arrowBlink = (arrowBlink + 1) % 16;
	}

	/**
	 * Writes one slot. Field 193 is set to 1 to mark the slot used; actor values go at slot*3+i,
	 * inventory at slot*12+i, vars at slot*10+i and farm spots at slot*36+i, and saveRecords then
	 * stores them.
	 */
	private void saveGame(int slot) {
		new StringBuffer().append("saveRecord :: ").append(slot).toString();
		GameCanvas.writeRecordBits(1, 193, slot);
		GameCanvas.writeRecordBits(MapScene.active ? 0 : 1, 145, slot);
		GameCanvas.writeRecordBits(MapScene.playerCount, 241, slot);
		GameCanvas.writeRecordBits(world.mapId, 289, slot);
		GameCanvas.writeRecordBits(world.money, 340, slot);
		GameCanvas.writeRecordBits(world.harvestTotal, 530, slot);
		GameCanvas.writeRecordBits(world.getActiveIndex(), 9649, slot);
		GameCanvas.writeRecordBits(world.actors[world.getActiveIndex()].posX, 9698, slot);
		GameCanvas.writeRecordBits(world.actors[world.getActiveIndex()].posY, 9794, slot);
		GameCanvas.writeRecordBits(world.actors[world.getActiveIndex()].dir, 9889, slot);
		GameCanvas.writeRecordBits(world.actors[world.getActiveIndex()].raised ? 1 : 0, 9937, slot);
		new StringBuffer().append("playerNum = ").append(MapScene.playerCount).toString();
		new StringBuffer().append("mapID = ").append(world.mapId).toString();
		new StringBuffer().append("money = ").append(world.money).toString();
		new StringBuffer().append("player = ").append(world.getActiveIndex()).toString();
		new StringBuffer().append("x = ").append(world.actors[world.getActiveIndex()].posX).toString();
		new StringBuffer().append("y = ").append(world.actors[world.getActiveIndex()].posY).toString();
		new StringBuffer().append("dir = ").append(world.actors[world.getActiveIndex()].dir).toString();
		for (int i = 0; i < 3; i++) {
			GameCanvas.writeRecordBits(world.actors[i].level, 9985, slot * 3 + i);
			GameCanvas.writeRecordBits(world.actors[i].exp, 10130, slot * 3 + i);
			GameCanvas.writeRecordBits(world.actors[i].hp, 10418, slot * 3 + i);
			GameCanvas.writeRecordBits(world.actors[i].mp, 10706, slot * 3 + i);
			GameCanvas.writeRecordBits(world.actors[i].strength, 10994, slot * 3 + i);
			GameCanvas.writeRecordBits(world.actors[i].intelligence, 11282, slot * 3 + i);
			GameCanvas.writeRecordBits(world.actors[i].agility, 11570, slot * 3 + i);
			GameCanvas.writeRecordBits(world.actors[i].vitality, 11858, slot * 3 + i);
			GameCanvas.writeRecordBits(world.actors[i].statPoints, 12146, slot * 3 + i);
		}
		new StringBuffer().append("vProp.size = ").append(world.inventory.size()).toString();
		// Twelve inventory entries are written; unused ones get -1, which loading skips.
		for (int i = 0; i < 12; i++) {
			if (i < world.inventory.size()) {
				GameCanvas.writeRecordBits(((Item) world.inventory.elementAt(i)).id, 625, slot * 12 + i);
				GameCanvas.writeRecordBits(((Item) world.inventory.elementAt(i)).count, 1201, slot * 12 + i);
				new StringBuffer().append("vProp[").append(i).append("].id = ")
						.append(((Item) world.inventory.elementAt(i)).id).toString();
			} else {
				GameCanvas.writeRecordBits(-1, 625, slot * 12 + i);
				GameCanvas.writeRecordBits(-1, 1201, slot * 12 + i);
			}
		}
		for (int i = 0; i < ScriptEngine.vars.length; i++) {
			GameCanvas.writeRecordBits(ScriptEngine.vars[i], 1778, slot * 10 + i);
		}
		for (int i = 0; i < world.farmSpots.length; i++) {
			GameCanvas.writeRecordBits(world.farmSpots[i].type, 2737, slot * 36 + i);
			GameCanvas.writeRecordBits(world.farmSpots[i].age, 4466, slot * 36 + i);
			GameCanvas.writeRecordBits(world.farmSpots[i].variant, 7921, slot * 36 + i);
		}
		new StringBuffer().append("missionIndex = ").append(ScriptEngine.vars[7]).toString();
		GameCanvas.saveRecords();
		DialogManager.showMessage("\u0110\u00e3 l\u01b0u!", -1);
	}

	/**
	 * Draws three slots and handles choosing, confirming and moving; outer panels are added when
	 * the outer canvas is in its scene 9.
	 */
	public final void paintSaveSlots(Graphics graphics) {
		if (PromoCanvas.currentScene == 9) {
			PromoCanvas.drawPanel(graphics, 0, 72, 10, 176, 220);
			PromoCanvas.drawPanel(graphics, 1, 78, 17, 164, 195);
		}
		PromoCanvas.drawPanel(graphics, 2, 84, 23 + (currentScene == 7 ? 17 : 0), 152, 183 - (currentScene == 7 ? 17 : 0));
		Image image = GameData.uiSprite.getImageAt(96);
		int width = image.getWidth();
		int height = image.getHeight();
		int gap = (183 - height - 20) / 4;
		int top = gap + 33;
		for (int i = 0; i < 3; i++) {
			graphics.drawImage(GameData.uiSprite.getImageAt(i == saveSlot ? 35 : 34), 160, top - 9 + i * (gap + height / 3), 17);
			// Field 193 equal to zero marks an empty slot.
			if (GameCanvas.readRecordBits(193, i) == 0) {
				graphics.drawImage(GameData.uiSprite.getImageAt(94), 160, top + i * (gap + height / 3), 17);
			} else {
				GameCanvas.drawClipped(GameData.uiSprite.getImage(96, (byte) (i == saveSlot ? 5 : -1)), 160 - width / 2,
						top + i * (gap + height / 3), 0, i * height / 3, width, height / 3);
			}
		}
		if (DialogManager.isVisible()) {
			if (DialogManager.isConfirmed()) {
				DialogManager.close();
				if (saveMode) {
					saveGame(saveSlot);
					return;
				}
				int slot = saveSlot;
				// start() builds a fresh world before the saved values are written into it.
				start();
				new StringBuffer().append("readRecord :: ").append(slot).toString();
				MapScene.active = GameCanvas.readRecordBits(145, slot) == 0;
				MapScene.playerCount = GameCanvas.readRecordBits(241, slot);
				world.mapId = GameCanvas.readRecordBits(289, slot);
				world.targetMapId = world.mapId;
				world.money = GameCanvas.readRecordBits(340, slot);
				world.harvestTotal = GameCanvas.readRecordBits(530, slot);
				world.setActiveIndex(GameCanvas.readRecordBits(9649, slot));
				world.actors[world.getActiveIndex()].posX = GameCanvas.readRecordBits(9698, slot);
				world.actors[world.getActiveIndex()].posY = GameCanvas.readRecordBits(9794, slot);
				world.actors[world.getActiveIndex()].dir = (byte) GameCanvas.readRecordBits(9889, slot);
				// The home position and direction take the loaded values because the loading
				// scene's enterMap places the actor there.
				world.actors[world.getActiveIndex()].homeX = world.actors[world.getActiveIndex()].posX;
				world.actors[world.getActiveIndex()].homeY = world.actors[world.getActiveIndex()].posY;
				world.actors[world.getActiveIndex()].initDir = world.actors[world.getActiveIndex()].dir;
				world.actors[world.getActiveIndex()].raised = GameCanvas.readRecordBits(9937, slot) == 1;
				new StringBuffer().append("playerNum = ").append(MapScene.playerCount).toString();
				new StringBuffer().append("mapID = ").append(world.mapId).toString();
				new StringBuffer().append("money = ").append(world.money).toString();
				new StringBuffer().append("player = ").append(world.getActiveIndex()).toString();
				new StringBuffer().append("x = ").append(world.actors[world.getActiveIndex()].posX).toString();
				new StringBuffer().append("y = ").append(world.actors[world.getActiveIndex()].posY).toString();
				new StringBuffer().append("dir = ").append(world.actors[world.getActiveIndex()].dir).toString();
				for (int i = 0; i < 3; i++) {
					world.actors[i].level = GameCanvas.readRecordBits(9985, slot * 3 + i);
					world.actors[i].exp = GameCanvas.readRecordBits(10130, slot * 3 + i);
					world.actors[i].hp = GameCanvas.readRecordBits(10418, slot * 3 + i);
					world.actors[i].mp = GameCanvas.readRecordBits(10706, slot * 3 + i);
					world.actors[i].strength = GameCanvas.readRecordBits(10994, slot * 3 + i);
					world.actors[i].intelligence = GameCanvas.readRecordBits(11282, slot * 3 + i);
					world.actors[i].agility = GameCanvas.readRecordBits(11570, slot * 3 + i);
					world.actors[i].vitality = GameCanvas.readRecordBits(11858, slot * 3 + i);
					world.actors[i].statPoints = GameCanvas.readRecordBits(12146, slot * 3 + i);
				}
				// The inventory is rebuilt from the saved ids, skipping -1.
				world.inventory.removeAllElements();
				for (int i = 0; i < 12; i++) {
					byte id = (byte) GameCanvas.readRecordBits(625, slot * 12 + i);
					new StringBuffer().append("id = ").append(id).toString();
					if (id != -1) {
						world.inventory.addElement(new Item(id));
						((Item) world.inventory.elementAt(i)).count = (byte) GameCanvas.readRecordBits(1201, slot * 12 + i);
					}
				}
				for (int i = 0; i < ScriptEngine.vars.length; i++) {
					ScriptEngine.vars[i] = GameCanvas.readRecordBits(1778, slot * 10 + i);
				}
				for (int i = 0; i < world.farmSpots.length; i++) {
					world.farmSpots[i].type = GameCanvas.readRecordBits(2737, slot * 36 + i);
					world.farmSpots[i].age = GameCanvas.readRecordBits(4466, slot * 36 + i);
					world.farmSpots[i].variant = GameCanvas.readRecordBits(7921, slot * 36 + i);
				}
				new StringBuffer().append("missionIndex = ").append(ScriptEngine.vars[7]).toString();
				// Switches the outer canvas and this scene to loading, so the saved map is entered
				// with a fade.
				PromoCanvas.setScene(6);
				setScene(0);
				return;
			}
		} else {
			switch (GameCanvas.keyPressed) {
			case -6:
			case -5:
			case 103:
				// Saving into an empty slot happens at once, and a used slot asks first; loading
				// from an empty slot shows a message.
				if (saveMode) {
					if (GameCanvas.readRecordBits(193, saveSlot) == 0) {
						saveGame(saveSlot);
						return;
					}
					DialogManager.showConfirm("Ghi \u0111\u00e8 file l\u01b0u c\u0169?", "C\u00f3", "Kh\u00f4ng");
					return;
				}
				if (GameCanvas.readRecordBits(193, saveSlot) == 0) {
					DialogManager.showMessage("Kh\u00f4ng c\u00f3 file l\u01b0u!", -1);
					return;
				}
				DialogManager.showConfirm("T\u1ea3i file l\u01b0u hi\u1ec7n t\u1ea1i?", "C\u00f3", "Kh\u00f4ng");
				return;
			case -2:
			case 98:
				// Moves wrap within 0 to 2.
				saveSlot++;
				if (saveSlot > 2) {
					saveSlot = 0;
				}
				break;
			case -1:
			case 116:
				saveSlot--;
				if (saveSlot < 0) {
					saveSlot = 2;
					return;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Builds the shop list from one of two id tables; any other type leaves the previous list.
	 */
	public final void initShop(int type) {
		panelOpen = false;
		panelWidth = 0;
		panelHeight = 0;
		shopCursor = 0;
		shownShopCursor = -1;
		switch (type) {
		case 0:
			shopItems = new Item[Item.primaryIds.length];
			for (int i = 0; i < shopItems.length; i++) {
				shopItems[i] = new Item(Item.primaryIds[i]);
			}
			break;
		case 1:
			shopItems = new Item[Item.secondaryIds.length];
			for (int i = 0; i < shopItems.length; i++) {
				shopItems[i] = new Item(Item.secondaryIds[i]);
			}
			break;
		default:
			break;
		}
		new StringBuffer().append("initShop : ").append(type).toString();
	}

	/**
	 * Animates the panel, then draws the grid, description and money and handles buying while the
	 * panel is fully open.
	 */
	public final void paintShop(Graphics graphics) {
		boolean opened = false;
		if (panelOpen) {
			// Width reaches 200 after five frames, and height passes 251 after six, which sets
			// opened.
			panelWidth += 40;
			panelHeight += 50;
			if (panelWidth > 200) {
				panelWidth = 200;
			}
			if (panelHeight > 251) {
				panelHeight = 251;
				opened = true;
			}
		} else {
			panelWidth -= 40;
			panelHeight -= 50;
			if (panelWidth < 0) {
				if (currentScene == 5) {
					battle.setPhase(battle.previousPhase);
				} else {
					setScene(2);
					if (listener.scriptRunning) {
						listener.resumeScript();
					}
				}
				panelWidth = 0;
				panelHeight = 0;
			}
		}
		if (panelWidth > 30 && panelHeight > 30) {
			drawFrame(graphics, (320 - panelWidth) / 2, (240 - panelHeight) / 2, panelWidth, panelHeight, 16777215, 50);
		}
		if (panelOpen && opened) {
			PromoCanvas.drawTitleBar(74, 10, 172);
			PromoCanvas.drawPanel(graphics, 0, 72, 27, 176, 203);
			PromoCanvas.drawPanel(graphics, 1, 78, 34, 164, 178);
			PromoCanvas.drawTab(132, 8, 58);
			graphics.drawImage(GameData.uiSprite.getImageAt(66), 161, 12, 17);
			PromoCanvas.drawPanel(graphics, 2, 84, 40, 152, 156);
			for (int i = 0; i < 12; i++) {
				// Twelve cells in two rows of six, 24 pixels apart.
				graphics.drawImage(GameData.uiSprite.getImageAt(39 + (i == shopCursor ? 1 : 0)), 88 + i % 6 * 24, 45 + i / 6 * 24, 20);
			}
			for (int i = 0; i < shopItems.length; i++) {
				shopItems[i].draw(graphics, 88 + i % 6 * 24 + 12, 45 + i / 6 * 24 + 12, 3);
			}
			graphics.setColor(16055275);
			graphics.fillRect(88, 103, 144, 83);
			if (shopCursor > -1 && shownShopCursor != shopCursor) {
				shownShopCursor = shopCursor;
				if (shopCursor < shopItems.length) {
					descText.setPrimaryColor(2853803);
					descText.setText(new StringBuffer().append(shopItems[shopCursor].name).append("\uff1a")
							.append(shopItems[shopCursor].description).append("Gi\u00e1:")
							.append(shopItems[shopCursor].price).append("xu.").toString());
					descText.wrapLines(134, GameCanvas.fontHeight * 9);
				}
			}
			if (shopCursor > -1 && shopCursor < shopItems.length) {
				boolean scrolling = false;
				// Text taller than the 73-pixel box scrolls up 2 pixels per frame and restarts
				// once it has passed.
				if (descText.lineCount * GameCanvas.fontHeight > 73) {
					scrolling = true;
					descScroll += 2;
					if (descScroll > 73 + descText.lineCount * GameCanvas.fontHeight) {
						descScroll = 0;
					}
				}
				graphics.setClip(93, 108, 134, 73);
				descText.draw(93, 108 + (scrolling ? 73 - descScroll : 0), null);
				graphics.setClip(0, 0, 320, 240);
			}
			graphics.drawImage(GameData.uiSprite.getImageAt(42), 175, 198, 20);
			PromoCanvas.drawNumber(graphics, GameData.uiSprite.getImageAt(45), 6, world.money, 6, 192, 201, 20);
			drawRightSoftkey(graphics);
			drawLeftSoftkey(graphics);
			if (DialogManager.isVisible()) {
				if (DialogManager.isConfirmed()) {
					DialogManager.close();
					// Index 99 is the quantity dialog: money falls by price times count, and the
					// items are added.
					if (DialogManager.index == 99) {
						world.money -= shopItems[shopCursor].price * DialogManager.getValue();
						world.addItem(shopItems[shopCursor].id, DialogManager.getValue());
						DialogManager.showMessage("Mua th\u00e0nh c\u00f4ng!", -1);
						return;
					}
				}
			} else {
				switch (GameCanvas.keyPressed) {
				case -7:
					panelOpen = false;
					return;
				case -6:
				case -5:
				case 103:
					// Buying needs enough money for one item; the quantity dialog then allows 1 up
					// to money / price. Example: 250 money at price 60 allows up to 4.
					if (shopCursor < shopItems.length) {
						if (world.money < shopItems[shopCursor].price) {
							DialogManager.showMessage("Kh\u00f4ng \u0111\u1ee7 xu.", -1);
							return;
						}
						DialogManager.showNumber("Ch\u1ecdn s\u1ed1 l\u01b0\u1ee3ng mu\u1ed1n mua", 1,
								world.money / shopItems[shopCursor].price);
						DialogManager.index = 99;
						return;
					}
					break;
				case -4:
				case 104:
					descScroll = 0;
					shopCursor++;
					// Left and right wrap through 0 to 11; up and down move a row of six.
					if (shopCursor > 11) {
						shopCursor = 0;
					}
					break;
				case -3:
				case 102:
					descScroll = 0;
					shopCursor--;
					if (shopCursor < 0) {
						shopCursor = 11;
						return;
					}
					break;
				case -2:
				case 98:
					descScroll = 0;
					// (shopCursor + 6) % 12 switches between the two rows.
					shopCursor = (shopCursor + 6) % 12;
					return;
				case -1:
				case 116:
					descScroll = 0;
					shopCursor = (shopCursor - 6 + 12) % 12;
					return;
				case 109:
					return;
				default:
					break;
				}
			}
			return;
		}
	}

	/**
	 * Animates the panel like paintShop, draws the tab headers, then draws and handles the chosen
	 * tab.
	 */
	public final void paintMenu(Graphics graphics) {
		boolean opened = false;
		if (panelOpen) {
			panelWidth += 40;
			panelHeight += 50;
			if (panelWidth > 200) {
				panelWidth = 200;
			}
			if (panelHeight > 251) {
				panelHeight = 251;
				opened = true;
			}
		} else {
			panelWidth -= 40;
			panelHeight -= 50;
			// Closing returns to the scene before the menu, or to the battle's earlier phase, and
			// clears menuOverlay.
			if (panelWidth < 0) {
				if (currentScene == 7) {
					setScene(previousScene);
				} else if (currentScene == 5) {
					battle.setPhase(battle.previousPhase);
				}
				panelWidth = 0;
				panelHeight = 0;
				menuOverlay = false;
			}
		}
		if (panelWidth > 30 && panelHeight > 30) {
			drawFrame(graphics, (320 - panelWidth) / 2, (240 - panelHeight) / 2, panelWidth, panelHeight, 16777215, 50);
		}
		if (panelOpen && opened) {
			PromoCanvas.drawTitleBar(74, 10, 172);
			PromoCanvas.drawPanel(graphics, 0, 72, 27, 176, 203);
			PromoCanvas.drawPanel(graphics, 1, 78, 34, 164, 178);
			switch (menuTab) {
			case 0: {
				PromoCanvas.drawTab(80, 8, 58);
				GameData.uiSprite.getImageAt(19);
				PromoCanvas.drawImageAligned(GameData.uiSprite.image, 88, 10, GameData.uiSprite.image.getWidth() / 2, 0,
						GameData.uiSprite.image.getWidth() / 2, GameData.uiSprite.image.getHeight(), 20);
				graphics.drawImage(GameData.uiSprite.getImageAt(29), 103, 12, 20);
				for (int i = 0; i < 4; i++) {
					GameData.uiSprite.getImageAt(i + 20);
					PromoCanvas.drawImageAligned(GameData.uiSprite.image, 72 + (73 + i * 27), 12, 0, 0,
							GameData.uiSprite.image.getWidth() / 2, GameData.uiSprite.image.getHeight(), 20);
				}
				break;
			}
			case 1: {
				PromoCanvas.drawTab(102, 8, 66);
				GameData.uiSprite.getImageAt(20);
				PromoCanvas.drawImageAligned(GameData.uiSprite.image, 105, 12, GameData.uiSprite.image.getWidth() / 2, 0,
						GameData.uiSprite.image.getWidth() / 2, GameData.uiSprite.image.getHeight(), 20);
				graphics.drawImage(GameData.uiSprite.getImageAt(30), 122, 12, 20);
				GameData.uiSprite.getImageAt(19);
				PromoCanvas.drawImageAligned(GameData.uiSprite.image, 82, 10, GameData.uiSprite.image.getWidth() / 2, 0,
						GameData.uiSprite.image.getWidth() / 2, GameData.uiSprite.image.getHeight(), 20);
				for (int i = 0; i < 3; i++) {
					GameData.uiSprite.getImageAt(i + 21);
					PromoCanvas.drawImageAligned(GameData.uiSprite.image, 172 + i * 26, 12, 0, 0,
							GameData.uiSprite.image.getWidth() / 2, GameData.uiSprite.image.getHeight(), 20);
				}
				break;
			}
			case 2: {
				PromoCanvas.drawTab(132, 8, 58);
				GameData.uiSprite.getImageAt(21);
				PromoCanvas.drawImageAligned(GameData.uiSprite.image, 138, 12, GameData.uiSprite.image.getWidth() / 2, 0,
						GameData.uiSprite.image.getWidth() / 2, GameData.uiSprite.image.getHeight(), 20);
				graphics.drawImage(GameData.uiSprite.getImageAt(31), 154, 12, 20);
				for (int i = 0; i < 2; i++) {
					GameData.uiSprite.getImageAt(i + 19);
					PromoCanvas.drawImageAligned(GameData.uiSprite.image, 82 + i * 27, 10 + (i == 0 ? 0 : 2), 0, 0,
							GameData.uiSprite.image.getWidth() / 2, GameData.uiSprite.image.getHeight(), 20);
				}
				for (int i = 0; i < 2; i++) {
					GameData.uiSprite.getImageAt(i + 22);
					PromoCanvas.drawImageAligned(GameData.uiSprite.image, 72 + (126 + i * 24), 12, 0, 0,
							GameData.uiSprite.image.getWidth() / 2, GameData.uiSprite.image.getHeight(), 20);
				}
				break;
			}
			case 3: {
				PromoCanvas.drawTab(162, 8, 58);
				GameData.uiSprite.getImageAt(22);
				PromoCanvas.drawImageAligned(GameData.uiSprite.image, 168, 12, GameData.uiSprite.image.getWidth() / 2, 0,
						GameData.uiSprite.image.getWidth() / 2, GameData.uiSprite.image.getHeight(), 20);
				graphics.drawImage(GameData.uiSprite.getImageAt(32), 184, 12, 20);
				for (int i = 0; i < 3; i++) {
					GameData.uiSprite.getImageAt(i + 19);
					PromoCanvas.drawImageAligned(GameData.uiSprite.image, 82 + i * 27, 10 + (i == 0 ? 0 : 2), 0, 0,
							GameData.uiSprite.image.getWidth() / 2, GameData.uiSprite.image.getHeight(), 20);
				}
				GameData.uiSprite.getImageAt(23);
				PromoCanvas.drawImageAligned(GameData.uiSprite.image, 222, 12, GameData.uiSprite.image.getWidth() / 2, 0,
						GameData.uiSprite.image.getWidth() / 2, GameData.uiSprite.image.getHeight(), 20);
				break;
			}
			case 4: {
				PromoCanvas.drawTab(181, 8, 58);
				GameData.uiSprite.getImageAt(23);
				PromoCanvas.drawImageAligned(GameData.uiSprite.image, 187, 12, GameData.uiSprite.image.getWidth() / 2, 0,
						GameData.uiSprite.image.getWidth() / 2, GameData.uiSprite.image.getHeight(), 20);
				graphics.drawImage(GameData.uiSprite.getImageAt(33), 203, 12, 20);
				for (int i = 0; i < 4; i++) {
					GameData.uiSprite.getImageAt(i + 19);
					PromoCanvas.drawImageAligned(GameData.uiSprite.image, 72 + (10 + i * 25), 10 + (i == 0 ? 0 : 2), 0, 0,
							GameData.uiSprite.image.getWidth() / 2, GameData.uiSprite.image.getHeight(), 20);
				}
				break;
			}
			default:
				break;
			}
			drawRightSoftkey(graphics);
			drawLeftSoftkey(graphics);
			// A blinking marker shows when the member has unspent points.
			if (menuTab == 0) {
				boolean hasPoints = false;
				if (world.actors[partyIndex].statPoints > 0) {
					hasPoints = true;
				}
				if (hasPoints) {
					GameData.uiSprite.getImageAt(67 + pointBlink / 3);
					graphics.drawImage(GameData.uiSprite.image, 85, 226, 36);
					pointBlink++;
					pointBlink %= 6;
				}
			}
			tabs: switch (menuTab) {
			case 0: {
				// Status tab: member list, level, HP and SP bars, stats, and point editing.
				int count = MapScene.playerCount;
				PromoCanvas.drawPanel(graphics, 2, 82, 41 + partyIndex * 55, 45, 54);
				for (int i = 0; i < count; i++) {
					world.actors[i].drawIcon(109, 86 + i * 56, partyIndex == i);
				}
				PromoCanvas.drawPanel(graphics, 2, 117, 41, 119, 164);
				int kind = world.actors[partyIndex].type;
				GameData.uiSprite.getImageAt(25);
				GameCanvas.drawClipped(GameData.uiSprite.image, 127, 42, kind == 0 ? 0 : kind == 1 ? 27 : 72, 0,
						kind == 0 ? 27 : kind == 1 ? 45 : 39, 15);
				graphics.setColor(16777215);
				graphics.fillRect(127, 58, 99, 14);
				drawStatIcon(131, 62, 0);
				PromoCanvas.drawNumber(graphics, GameData.uiSprite.getImageAt(26), 7, world.actors[partyIndex].level, 0, 161, 62, 17);
				int rowY = 75;
				graphics.fillRect(127, 75, 99, 18);
				drawStatIcon(131, 76, 1);
				// The bar fill scales with HP. Example: 45 of 60 gives 75, so 75% of the bar width
				// is drawn.
				int hpPercent = 100 * world.actors[partyIndex].hp / world.actors[partyIndex].maxHp();
				Image hpBar;
				GameCanvas.drawClipped(hpBar = GameData.uiSprite.getImageAt(38), 141, 76, 0, 0, hpBar.getWidth(), hpBar.getHeight() / 2);
				if (hpPercent > 0) {
					GameCanvas.drawClipped(hpBar, 141, 76, 0, hpBar.getHeight() / 2, hpPercent * hpBar.getWidth() / 100,
							hpBar.getHeight() / 2);
				}
				PromoCanvas.drawNumber(graphics, GameData.uiSprite.getImageAt(45), 6, world.actors[partyIndex].hp, 3, 181, 76, 20);
				GameCanvas.drawClipped(GameData.uiSprite.getImageAt(45), 199, 76, 60, 0, 6, 7);
				PromoCanvas.drawNumber(graphics, GameData.uiSprite.getImageAt(45), 6, world.actors[partyIndex].maxHp(), 3, 205, 76, 20);
				drawStatIcon(131, 84, 2);
				int spPercent = 100 * world.actors[partyIndex].mp / world.actors[partyIndex].maxMp();
				Image spBar;
				GameCanvas.drawClipped(spBar = GameData.uiSprite.getImageAt(88), 141, 84, 0, 0, spBar.getWidth(), spBar.getHeight() / 2);
				if (spPercent > 0) {
					GameCanvas.drawClipped(spBar, 141, 84, 0, spBar.getHeight() / 2, spPercent * spBar.getWidth() / 100,
							spBar.getHeight() / 2);
				}
				PromoCanvas.drawNumber(graphics, GameData.uiSprite.getImageAt(45), 6, world.actors[partyIndex].mp, 3, 181, 84, 20);
				GameCanvas.drawClipped(GameData.uiSprite.getImageAt(45), 199, 84, 60, 0, 6, 7);
				PromoCanvas.drawNumber(graphics, GameData.uiSprite.getImageAt(45), 6, world.actors[partyIndex].maxMp(), 3, 205, 84, 20);
				rowY += 21;
				int value = -1;
				// Six rows: row 0 shows experience and the next level's requirement, rows 1-4 the
				// stats with pending gains, row 5 the unspent points. statCursor selects row
				// statCursor+1.
				for (int row = 0; row < 6; row++) {
					if (statMode) {
						graphics.setColor(row < 5 && statCursor == row - 1 ? 16741673 : 16777215);
					}
					graphics.fillRect(127, rowY, 99, 14);
					GameCanvas.drawClipped(GameData.uiSprite.getImageAt(27), 130, rowY + 2, 0, row * 11, 35, 11);
					if (statMode && row < 5 && statCursor == row - 1) {
						drawAdjustArrow(178, rowY + 2, 17, false);
						drawAdjustArrow(224, rowY + 2, 24, true);
					}
					switch (row) {
					case 1:
						value = world.actors[partyIndex].strength + statGains[0];
						break;
					case 2:
						value = world.actors[partyIndex].intelligence + statGains[1];
						break;
					case 3:
						value = world.actors[partyIndex].agility + statGains[2];
						break;
					case 4:
						value = world.actors[partyIndex].vitality + statGains[3];
						break;
					case 5:
						value = statPoints;
						break;
					default:
						break;
					}
					if (row == 0) {
						PromoCanvas.drawNumber(graphics, GameData.uiSprite.getImageAt(45), 6, world.actors[partyIndex].exp, 0, 183, rowY + 4, 17);
						GameCanvas.drawClipped(GameData.uiSprite.getImageAt(45), 194, rowY + 4, 60, 0, 6, 7);
						PromoCanvas.drawNumber(graphics, GameData.uiSprite.getImageAt(45), 6,
								Actor.expForLevel(world.actors[partyIndex].level + 1), 0, 212, rowY + 4, 17);
					} else if (value != -1) {
						PromoCanvas.drawNumber(graphics, GameData.uiSprite.getImageAt(45), 6, value, 0, 204, rowY + 4, 24);
					}
					rowY += 17;
				}
				if (statMode) {
					// The ticker scrolls 3 pixels per frame and restarts at x 380, off the right
					// edge.
					fillAlpha(0, 240 - GameCanvas.fontHeight - 6, 320, GameCanvas.fontHeight + 6, 10873855, 70);
					graphics.setColor(16711680);
					graphics.drawString(GameData.statDescriptions[statCursor], 30 - tickerX, 237, 36);
					tickerX += 3;
					if (tickerX > 10 + GameCanvas.font.stringWidth(GameData.statDescriptions[statCursor])) {
						tickerX = -350;
					}
					if (DialogManager.isVisible()) {
						if (DialogManager.isConfirmed()) {
							DialogManager.close();
							// Index 1 discards the draft; index 2 writes it into the actor.
							if (DialogManager.index == 1) {
								statMode = false;
								for (int i = 0; i < statGains.length; i++) {
									statGains[i] = 0;
								}
								statPoints = world.actors[partyIndex].statPoints;
								return;
							}
							if (DialogManager.index == 2) {
								world.actors[partyIndex].strength += statGains[0];
								world.actors[partyIndex].intelligence += statGains[1];
								world.actors[partyIndex].agility += statGains[2];
								world.actors[partyIndex].vitality += statGains[3];
								world.actors[partyIndex].statPoints = statPoints;
								for (int i = 0; i < statGains.length; i++) {
									statGains[i] = 0;
								}
								statMode = false;
								return;
							}
						}
						break;
					}
					switch (GameCanvas.keyPressed) {
					// Cancel asks first only when points were added.
					case -7: {
						boolean changed = false;
						for (int i = 0; i < statGains.length; i++) {
							if (statGains[i] > 0) {
								changed = true;
								break;
							}
						}
						if (changed) {
							DialogManager.showConfirm("B\u1ecf c\u00e1ch c\u1ed9ng \u0111i\u1ec3m hi\u1ec7n t\u1ea1i?",
									"C\u00f3", "Kh\u00f4ng");
							DialogManager.index = 1;
							break tabs;
						}
						statMode = false;
						for (int i = 0; i < statGains.length; i++) {
							statGains[i] = 0;
						}
						statPoints = world.actors[partyIndex].statPoints;
						break tabs;
					}
					case -6:
					case -5:
					case 103: {
						boolean changed = false;
						for (int i = 0; i < statGains.length; i++) {
							if (statGains[i] > 0) {
								changed = true;
								break;
							}
						}
						if (changed) {
							DialogManager.showConfirm("X\u00e1c nh\u1eadn c\u00e1ch c\u1ed9ng \u0111i\u1ec3m hi\u1ec7n t\u1ea1i?",
									"C\u00f3", "Kh\u00f4ng");
							DialogManager.index = 2;
							break tabs;
						}
						DialogManager.showMessage("Hi\u1ec7n ch\u01b0a c\u1ed9ng \u0111i\u1ec3m n\u00e0o.", -1);
						break;
					}
					// Right spends a point on the selected stat; left takes one back.
					case -4:
					case 104:
						if (statPoints > 0) {
							statPoints--;
							statGains[statCursor]++;
							break tabs;
						}
						break;
					case -3:
					case 102:
						if (statGains[statCursor] > 0) {
							statGains[statCursor]--;
							statPoints++;
							break tabs;
						}
						break;
					case -2:
					case 98:
						statCursor++;
						if (statCursor > 3) {
							statCursor = 0;
						}
						tickerX = 0;
						break tabs;
					case -1:
					case 116:
						statCursor--;
						if (statCursor < 0) {
							statCursor = 3;
						}
						tickerX = 0;
						break tabs;
					default:
						break;
					}
					return;
				}
				// Outside edit mode the cursor resets. Confirm enters edit mode, and up or down
				// changes member and reloads the unspent points.
				statCursor = 0;
				switch (GameCanvas.keyPressed) {
				case -7:
					panelOpen = false;
					break tabs;
				case -6:
				case -5:
				case 103:
					statMode = true;
					break tabs;
				case -4:
				case 104:
					menuTab = 1;
					break;
				case -3:
				case 102:
					menuTab = 4;
					systemCursor = 0;
					break tabs;
				case -2:
				case 98:
					world.actors[partyIndex].animFrame = 0;
					partyIndex++;
					if (partyIndex > count - 1) {
						partyIndex = 0;
					}
					statPoints = world.actors[partyIndex].statPoints;
					break tabs;
				case -1:
				case 116:
					world.actors[partyIndex].animFrame = 0;
					partyIndex--;
					if (partyIndex < 0) {
						partyIndex = count - 1;
					}
					statPoints = world.actors[partyIndex].statPoints;
					break tabs;
				default:
					break;
				}
				return;
			}
			case 1:
				// The skill tab covers the first two members.
				if (partyIndex > 1) {
					partyIndex = 1;
				}
				PromoCanvas.drawPanel(graphics, 2, 82, 41 + partyIndex * 55, 45, 54);
				for (int i = 0; i < 2; i++) {
					world.actors[i].drawIcon(109, 86 + i * 56, partyIndex == i);
				}
				PromoCanvas.drawPanel(graphics, 2, 117, 41, 119, 110);
				// Seven skills per member at world.skills[partyIndex*7 + i], laid out 3, 2 and 2
				// per row, 30 pixels apart; skills above the member's level are fetched with 100
				// instead of -1.
				for (int i = 0; i < 7; i++) {
					graphics.drawImage(GameData.uiSprite.getImage(39 + (skillSelect && i == skillCursor ? 1 : 0),
							(byte) (world.actors[partyIndex].level >= world.skills[partyIndex * 7 + i].requiredLevel ? -1 : 100)),
							135 + (i < 3 ? i : i < 5 ? i - 3 : i - 5) * 30, 51 + (i < 3 ? 0 : i < 5 ? 1 : 2) * 30, 20);
					StatBlock skill = world.skills[partyIndex * 7 + i];
					boolean learned = world.actors[partyIndex].level >= world.skills[partyIndex * 7 + i].requiredLevel;
					int iconY = 51 + (i < 3 ? 0 : i < 5 ? 1 : 2) * 30 + 12;
					int iconX = 135 + (i < 3 ? i : i < 5 ? i - 3 : i - 5) * 30 + 12;
					GameData.uiSprite.getImage(69 + skill.id, (byte) (learned ? -1 : 100));
					graphics.drawImage(GameData.uiSprite.image, iconX, iconY, 3);
				}
				if (skillSelect) {
					if (arrowTick < 2) {
						graphics.drawImage(GameData.uiSprite.getImageAt(41),
								135 + (skillCursor < 3 ? skillCursor : skillCursor < 5 ? skillCursor - 3 : skillCursor - 5) * 30 + 12,
								51 + (skillCursor < 3 ? 0 : skillCursor < 5 ? 1 : 2) * 30 + 12, 3);
					}
					arrowTick = (arrowTick + 1) % 4;
				}
				graphics.setColor(16055275);
				graphics.fillRect(82, 161, 156, 45);
				if (skillSelect) {
					if (shownSkill != skillCursor) {
						shownSkill = skillCursor;
						descText.setPrimaryColor(2853803);
						descText.setText(new StringBuffer().append(world.skills[partyIndex * 7 + skillCursor].name)
								.append(":\nT\u1ed1n SP:").append(world.skills[partyIndex * 7 + skillCursor].cost)
								.append("\u3002\n").append(world.skills[partyIndex * 7 + skillCursor].description).toString());
						descText.wrapLines(146, GameCanvas.fontHeight * 9);
						descScroll = 0;
					}
					graphics.setClip(87, 161, 146, 45);
					descText.draw(87, 206 - descScroll, null);
					graphics.setClip(0, 0, 320, 240);
					descScroll += 2;
					// The description restarts once it has scrolled past 45 plus its height.
					if (descScroll >= 45 + descText.lineCount * GameCanvas.fontHeight) {
						descScroll = 0;
					}
				}
				if (!DialogManager.isVisible()) {
					if (skillSelect) {
						switch (GameCanvas.keyPressed) {
						case -7:
							if (currentScene == 7) {
								skillSelect = false;
								shownSkill = -1;
								break tabs;
							}
							break;
						case -4:
						case 104:
							skillCursor++;
							if (skillCursor > 6) {
								skillCursor = 0;
							}
							break;
						case -3:
						case 102:
							skillCursor--;
							if (skillCursor < 0) {
								skillCursor = 6;
								break tabs;
							}
							break;
						case -2:
						case 98:
							// Down moves to the cell below: 0 to 3, 1 and 2 to 4, 3 to 5, 4 to 6,
							// and the bottom row wraps to the top.
							switch (skillCursor) {
							case 0:
								skillCursor = 3;
								break;
							case 1:
								skillCursor = 4;
								break;
							case 2:
								skillCursor = 4;
								break;
							case 3:
								skillCursor = 5;
								break;
							case 4:
								skillCursor = 6;
								break;
							case 5:
								skillCursor = 0;
								break;
							case 6:
								skillCursor = 1;
								break tabs;
							default:
								break tabs;
							}
							break;
						case -1:
						case 116:
							// Up mirrors it: 0 to 5, 1 and 2 to 6, 3 to 0, 4 to 1, 5 to 3, 6 to 4.
							switch (skillCursor) {
							case 0:
								skillCursor = 5;
								break;
							case 1:
								skillCursor = 6;
								break;
							case 2:
								skillCursor = 6;
								break;
							case 3:
								skillCursor = 0;
								break;
							case 4:
								skillCursor = 1;
								break;
							case 5:
								skillCursor = 3;
								break;
							case 6:
								skillCursor = 4;
								break tabs;
							default:
								break tabs;
							}
							break;
						default:
							break;
						}
						return;
					}
					skillCursor = 0;
					shownSkill = -1;
					switch (GameCanvas.keyPressed) {
					case -7:
						panelOpen = false;
						break tabs;
					case -6:
					case -5:
					case 103:
						skillSelect = true;
						break tabs;
					case -4:
					case 104:
						menuTab = 2;
						break;
					case -3:
					case 102:
						menuTab = 0;
						break tabs;
					case -2:
					case 98:
						world.actors[partyIndex].animFrame = 0;
						partyIndex++;
						if (partyIndex > 1) {
							partyIndex = 0;
							break tabs;
						}
						break;
					case -1:
					case 116:
						world.actors[partyIndex].animFrame = 0;
						partyIndex--;
						if (partyIndex < 0) {
							partyIndex = 1;
							break tabs;
						}
						break;
					default:
						break;
					}
					return;
				}
				break;
			case 2:
				PromoCanvas.drawPanel(graphics, 2, 84, 40, 152, 156);
				for (int i = 0; i < 12; i++) {
					graphics.drawImage(GameData.uiSprite.getImageAt(39 + (i == itemCursor ? 1 : 0)), 88 + i % 6 * 24, 45 + i / 6 * 24, 20);
				}
				// Counts are drawn for items other than kind 2.
				if (!world.inventory.isEmpty()) {
					for (int i = 0; i < world.inventory.size(); i++) {
						((Item) world.inventory.elementAt(i)).draw(graphics, 88 + i % 6 * 24 + 12, 45 + i / 6 * 24 + 12, 3);
						if (((Item) world.inventory.elementAt(i)).kind != 2) {
							PromoCanvas.drawNumber(graphics, GameData.uiSprite.getImageAt(46), 5, ((Item) world.inventory.elementAt(i)).count, 2,
									88 + i % 6 * 24 + 23, 45 + i / 6 * 24 + 23, 40);
						}
					}
				}
				graphics.setColor(16055275);
				graphics.fillRect(88, 103, 144, 83);
				if (itemCursor > -1 && shownItem != itemCursor) {
					shownItem = itemCursor;
					if (itemCursor < world.inventory.size()) {
						descText.setPrimaryColor(2853803);
						descText.setText(new StringBuffer().append(((Item) world.inventory.elementAt(itemCursor)).name)
								.append("\uff1a").append(((Item) world.inventory.elementAt(itemCursor)).description)
								.toString());
						descText.wrapLines(134, GameCanvas.fontHeight * 9);
					}
				}
				if (itemCursor > -1 && !world.inventory.isEmpty() && itemCursor < world.inventory.size()) {
					boolean scrolling = false;
					if (descText.lineCount * GameCanvas.fontHeight > 73) {
						scrolling = true;
						descScroll += 2;
						if (descScroll > 73 + descText.lineCount * GameCanvas.fontHeight) {
							descScroll = 0;
						}
					}
					graphics.setClip(93, 108, 134, 73);
					descText.draw(93, 108 + (scrolling ? 73 - descScroll : 0), null);
					graphics.setClip(0, 0, 320, 240);
				}
				graphics.drawImage(GameData.uiSprite.getImageAt(42), 175, 198, 20);
				PromoCanvas.drawNumber(graphics, GameData.uiSprite.getImageAt(45), 6, world.money, 6, 192, 201, 20);
				// While the hero list is open, -7 closes it. A confirmation applies the item's HP
				// and SP to the chosen member and removes the item when its count reaches zero.
				if (DialogManager.isVisible()) {
					switch (GameCanvas.keyPressed) {
					case -7:
						DialogManager.close();
						break;
					default:
						break;
					}
					if (DialogManager.isConfirmed()) {
						DialogManager.close();
						DialogManager.showMessage(new StringBuffer()
								.append(GameData.heroNames[DialogManager.getSelection()]).append("H\u1ed3i ph\u1ee5c")
								.append(((Item) world.inventory.elementAt(itemCursor)).hpRestore)
								.append("\u0111i\u1ec3m HP,")
								.append(((Item) world.inventory.elementAt(itemCursor)).spRestore)
								.append("\u0111i\u1ec3m SP.").toString(), -1);
						world.actors[DialogManager.getSelection()].addHp(((Item) world.inventory.elementAt(itemCursor)).hpRestore);
						world.actors[DialogManager.getSelection()].addMp(((Item) world.inventory.elementAt(itemCursor)).spRestore);
						((Item) world.inventory.elementAt(itemCursor)).count--;
						if (((Item) world.inventory.elementAt(itemCursor)).count <= 0) {
							world.inventory.removeElementAt(itemCursor);
							shownItem = -1;
							return;
						}
					}
					break;
				}
				switch (GameCanvas.keyPressed) {
				case -7:
					panelOpen = false;
					break tabs;
				case -6:
				case -5:
				case 103:
					if (currentScene == 7 && canUseItem()) {
						String[] names = new String[MapScene.playerCount];
						System.arraycopy(GameData.heroNames, 0, names, 0, names.length);
						DialogManager.showOptions("Ch\u1ecdn nh\u00e2n v\u1eadt", names);
						break tabs;
					}
					break;
				case -4:
				case 104:
					descScroll = 0;
					// itemCursor -1 means the header has focus, so left and right change tab.
					if (itemCursor == -1) {
						menuTab = 3;
						shownItem = -1;
						break tabs;
					}
					itemCursor++;
					if (itemCursor > 11) {
						itemCursor = 0;
					}
					break;
				case -3:
				case 102:
					descScroll = 0;
					if (itemCursor == -1) {
						menuTab = 1;
						shownItem = -1;
						break tabs;
					}
					itemCursor--;
					if (itemCursor < 0) {
						itemCursor = 11;
						break tabs;
					}
					break;
				case -2:
				case 98:
					descScroll = 0;
					shownItem = -1;
					if (itemCursor == -1) {
						itemCursor = 0;
						break tabs;
					}
					itemCursor = (itemCursor + 6) % 12;
					break tabs;
				case -1:
				case 116:
					descScroll = 0;
					// From the top row in the menu scene, up returns focus to the header.
					if (currentScene == 7 && itemCursor < 6) {
						itemCursor = -1;
						break tabs;
					}
					itemCursor = (itemCursor - 6 + 12) % 12;
					break tabs;
				default:
					break;
				}
				return;
			case 3:
				PromoCanvas.drawPanel(graphics, 2, 84, 40, 152, 166);
				if (!hintLoaded) {
					int progress;
					String hint = GameData.hintTexts.getLine((progress = ScriptEngine.vars[7]) <= 20 ? 0
							: progress < 30 ? 1
							: progress < 40 ? 2
							: progress < 45 ? 3
							: progress < 50 ? 4
							: progress < 60 ? 5
							: progress < 70 ? 6
							: progress < 80 ? 7
							: progress < 90 ? 8 : progress < 100 ? 9 : progress < 110 ? 10 : progress < 130 ? 11 : progress < 140 ? 12 : 13);
					hintLoaded = true;
					descText.setPrimaryColor(2853803);
					descText.setText(hint);
					descText.reflow(129, GameCanvas.fontHeight * 9, '\\');
					// When the hint has more lines than fit, scrollTop starts so that the last
					// lines are shown.
					if (descText.lineCount > descText.viewHeight / GameCanvas.fontHeight) {
						descText.scrollTop = descText.lineCount - descText.viewHeight / GameCanvas.fontHeight;
					}
				}
				descText.draw(94, 50, null);
				if (!hasOverlay) {
					switch (GameCanvas.keyPressed) {
					case -7:
						panelOpen = false;
						break tabs;
					case -4:
					case 104:
						hintLoaded = false;
						menuTab = 4;
						systemCursor = 0;
						break;
					case -3:
					case 102:
						hintLoaded = false;
						menuTab = 2;
						break tabs;
					default:
						break;
					}
					return;
				}
				break;
			case 4: {
				// The save and load list replaces the system entries until -7 closes it.
				if (saveMenuOpen) {
					paintSaveSlots(graphics);
					if (!DialogManager.isVisible()) {
						switch (GameCanvas.keyPressed) {
						case -7:
							saveMenuOpen = false;
							break;
						default:
							break;
						}
						return;
					}
					break;
				}
				PromoCanvas.drawPanel(graphics, 2, 84, 40, 152, 166);
				Image image = GameData.uiSprite.getImageAt(36);
				int width = image.getWidth();
				int height = image.getHeight();
				int gap = (166 - height - 20) / 6;
				int top = gap + 50;
				// Five entries, each cut as one fifth of image 36.
				for (int i = 0; i < 5; i++) {
					graphics.drawImage(GameData.uiSprite.getImageAt(i == systemCursor ? 35 : 34), 160, top - 9 + i * (gap + height / 5), 17);
					GameCanvas.drawClipped(GameData.uiSprite.getImage(36, (byte) (i == systemCursor ? 5 : -1)), 160 - width / 2,
							top + i * (gap + height / 5), 0, i * height / 5, width, height / 5);
				}
				if (DialogManager.isVisible()) {
					// The dialog here is the return confirmation; accepting sends the outer canvas
					// to scene 2.
					if (DialogManager.isConfirmed()) {
						DialogManager.clearResult();
						PromoCanvas.setScene(2);
						return;
					}
					break;
				}
				switch (GameCanvas.keyPressed) {
				case -7:
					panelOpen = false;
					return;
				case -6:
				case -5:
				case 103:
					// Entry 0 saves, 1 loads, 2 and 3 send the outer canvas to scenes 8 and 3, and
					// 4 asks to return.
					switch (systemCursor) {
					case 0:
						saveMode = true;
						saveMenuOpen = true;
						break tabs;
					case 1:
						saveMode = false;
						saveMenuOpen = true;
						break tabs;
					case 2:
						PromoCanvas.setScene(8);
						break tabs;
					case 3:
						PromoCanvas.setScene(3);
						break tabs;
					case 4:
						DialogManager.showConfirm("Quay v\u1ec1 menu ch\u00ednh?", "C\u00f3", "Kh\u00f4ng");
						break;
					default:
						break;
					}
					return;
				case -4:
				case 104:
					menuTab = 0;
					break;
				case -3:
				case 102:
					menuTab = 3;
					return;
				case -2:
				case 98:
					systemCursor++;
					if (systemCursor > 4) {
						systemCursor = 0;
						return;
					}
					break;
				case -1:
				case 116:
					systemCursor--;
					if (systemCursor < 0) {
						systemCursor = 4;
						return;
					}
					break;
				default:
					break;
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Reports whether the current member's selected skill has hasEffect set.
	 */
	public final boolean isSkillPassive() {
		if (world.skills[partyIndex * 7 + skillCursor].hasEffect) {
			return true;
		}
		return false;
	}

	/**
	 * Reports whether the current member's level is below the selected skill's required level.
	 */
	public final boolean isSkillLocked() {
		if (world.actors[partyIndex].level < world.skills[partyIndex * 7 + skillCursor].requiredLevel) {
			return true;
		}
		return false;
	}

	/**
	 * Reports whether the current member's MP is below the selected skill's cost.
	 */
	public final boolean lacksSp() {
		if (world.actors[partyIndex].mp < world.skills[partyIndex * 7 + skillCursor].cost) {
			return true;
		}
		return false;
	}

	/**
	 * Only an item of kind 0 with a positive count is usable.
	 */
	public final boolean canUseItem() {
		if (!world.inventory.isEmpty() && itemCursor >= 0 && itemCursor < world.inventory.size()
				&& ((Item) world.inventory.elementAt(itemCursor)).kind == 0
				&& ((Item) world.inventory.elementAt(itemCursor)).count > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Marks mini-game mode and starts the loading scene, which calls initLevel while the screen is
	 * black.
	 */
	public final void startMiniGame(int index) {
		scripted = false;
		inMiniGame = true;
		gameIndex = index;
		fadeState = 0;
		fadeValue = 0;
		setScene(0);
	}

	/**
	 * Resets one mini-game; level 1 also serves the scene-1 lift effect. The star arrays are
	 * allocated only if null: 20 entries for game 0, 10 for game 1.
	 */
	private void initLevel(int level) {
		started = false;
		freeze = false;
		shakeFrame = 0;
		switch (level) {
		case 0: {
			runnerFrame = 0;
			runnerAction = 0;
			throwerFrame = 0;
			throwerAction = 0;
			hitSizes = new int[]{6, 16, 6, 16, 0, 0};
			gameTick = 0;
			spawnDelay = 0;
			spawnTimer = 0;
			hitX = -1;
			hitY = -1;
			shieldHitX = -1;
			shieldHitY = -1;
			projectileActive = false;
			projectileX = 0;
			projectileY = 0;
			lives = 4;
			runnerX = 125;
			runnerY = 158;
			acceleration = 0;
			velocity = 0;
			accelStep = 6;
			bgX = 0;
			bgY = 0;
			scrollSpeed = 7;
			// Game 0 stars are horizontal white streaks, 20 to 160 wide, moving 32 pixels left per
			// frame.
			starParams = new int[]{20, 160, 1, 1, -32, 0, 16777215, 16777215};
			if (starX == null) {
				starAngle = new int[20];
				starX = new int[20];
				starY = new int[20];
				starW = new int[20];
				starH = new int[20];
				starColor = new int[20];
			}
			for (int i = 0; i < 20; i++) {
				resetStar(i);
			}
			// Four obstacle slots start free, spread off the right edge.
			obstacles = new int[4][3];
			for (int i = 0; i < obstacles.length; i++) {
				obstacles[i][0] = -1;
				obstacles[i][1] = 320 + GameCanvas.randomRange(20, 300);
				obstacles[i][2] = 168;
			}
			break;
		}
		case 1: {
			hitSizes = new int[]{38, 29, 29, 21, 16, 13};
			bgX = 0;
			bgY = 120;
			// Game 1 stars are vertical streaks, 20 to 120 high, falling 32 pixels per frame in
			// two colours.
			starParams = new int[]{1, 1, 20, 120, 0, 32, 11184810, 8947848};
			shieldBroken = false;
			if (starX == null) {
				starAngle = new int[10];
				starX = new int[10];
				starY = new int[10];
				starW = new int[10];
				starH = new int[10];
				starColor = new int[10];
			}
			for (int i = 0; i < 10; i++) {
				resetStar(i);
			}
			shieldX = 124;
			shieldY = 205;
			playerX = 139;
			playerY = 76;
			shieldHp = 10;
			hitX = -1;
			hitY = -1;
			shieldHitX = -1;
			shieldHitY = -1;
			shieldLift = 0;
			shieldHitTimer = 0;
			bgY = 0;
			scrollSpeed = 1;
			speedChangeTime = GameCanvas.randomRange(30, 60);
			speedTimer = 0;
			lives = 4;
			flyerY = groundY;
			laneOffsetX = 0;
			laneOffsetY = 0;
			acceleration = 0;
			hitTimer = 0;
			velocity = 0;
			gameTick = 0;
			spawnDelay = 0;
			spawnTimer = 0;
			flyerX = 170;
			groundY = 43;
			laneStartX = -92;
			laneStartY = 366;
			flapFrame = 0;
			obstacles = new int[6][3];
			for (int i = 0; i < obstacles.length; i++) {
				// randomPercent(100) above 30 leaves a slot free; otherwise the slot starts above
				// the screen with a random kind.
				obstacles[i][0] = GameCanvas.randomPercent(100) > 30 ? -1 : GameCanvas.randomRange(0, 2);
				obstacles[i][1] = GameCanvas.randomRange(20, 300);
				obstacles[i][2] = -GameCanvas.randomRange(40, 200);
			}
			particles = new int[4][5];
			for (int i = 0; i < particles.length; i++) {
				particles[i][0] = -36;
				particles[i][1] = -36;
				particles[i][2] = -36;
				particles[i][3] = 0;
				particles[i][4] = 1;
			}
			break;
		}
		case 2:
			bgX = 0;
			bgY = 120;
			lives = 4;
			flyerY = groundY;
			laneOffsetX = 0;
			laneOffsetY = 0;
			accelStep = 4;
			acceleration = 0;
			hitTimer = 0;
			velocity = 0;
			gameTick = 0;
			spawnDelay = 0;
			spawnTimer = 0;
			flyerX = 170;
			groundY = 43;
			laneStartX = -92;
			laneStartY = 366;
			flapFrame = 0;
			// Game 2 obstacles start inactive at the lane start.
			obstacles = new int[4][3];
			for (int i = 0; i < obstacles.length; i++) {
				obstacles[i][0] = 0;
				obstacles[i][1] = -92;
				obstacles[i][2] = 386;
			}
			particles = new int[3][5];
			for (int i = 0; i < particles.length; i++) {
				particles[i][0] = -36;
				particles[i][1] = -36;
				particles[i][2] = -36;
				particles[i][3] = 0;
				particles[i][4] = 1;
			}
			break;
		default:
			break;
		}
		// Every game loads the shared mini-game images; game 0 also loads its sprites and the
		// animation that uses this instance as owner. Failures are only printed.
		try {
			miniImages = new ImageBank("minigame", 28, 14);
			miniImages.closeStream();
			if (level == 0) {
				miniSprites = new ImageBank("mg", 23, 23);
				miniSprites.closeStream();
				miniAnim = new SpriteRenderer(this, "mga", 14);
			}
			return;
		} catch (Exception exception) {
			exception.printStackTrace();
			return;
		}
	}

	/**
	 * Drops the mini-game arrays and resources so initLevel reallocates them.
	 */
	private void releaseMiniGame() {
		obstacles = null;
		particles = null;
		starX = null;
		starY = null;
		starW = null;
		starH = null;
		starColor = null;
		starAngle = null;
		if (miniAnim != null) {
			miniAnim.reset();
			miniAnim.reset();
			miniAnim = null;
		}
		if (miniSprites != null) {
			miniSprites.release();
			miniSprites = null;
		}
		if (miniImages != null) {
			miniImages.release();
			miniImages = null;
		}
	}

	/**
	 * Returns the runner sprite bank for any id and kind.
	 */
	public final ImageBank getSprite(int id, int kind) {
		return miniSprites;
	}

	/**
	 * Starts a 4-pixel shake of the given kind.
	 */
	private void startShake(int shakeKind) {
		this.shakeKind = shakeKind;
		shakeAmount = 4;
		shakeFrame = 1;
	}

	/**
	 * Starts a vertical 2-pixel shake.
	 */
	private void startHitShake(int kind, int amount) {
		shakeKind = 1;
		shakeAmount = 2;
		shakeFrame = 1;
	}

	/**
	 * Runs seven frames, then resets. Kind 1 with amount 2 sets y to +2 on odd frames and -2 on
	 * even ones; kind 0 does the same on x; kind 3 steps through +x, -x, -y and +y.
	 */
	private void updateShake() {
		if (shakeFrame == 0) {
			return;
		}
		switch (shakeKind) {
		case 0:
			if (shakeFrame % 2 == 0) {
				shakeX = shakeAmount;
			}
			if (shakeFrame % 2 == 1) {
				shakeX = -shakeAmount;
			}
			shakeY = 0;
			break;
		case 1:
			if (shakeFrame % 2 == 0) {
				shakeY = -shakeAmount;
			}
			if (shakeFrame % 2 == 1) {
				shakeY = shakeAmount;
			}
			shakeX = 0;
			break;
		case 3:
			if (shakeFrame % 4 == 0) {
				shakeX = shakeAmount;
			}
			if (shakeFrame % 4 == 1) {
				shakeX = -shakeAmount;
			}
			if (shakeFrame % 4 == 2) {
				shakeY = -shakeAmount;
			}
			if (shakeFrame % 4 == 3) {
				shakeY = shakeAmount;
			}
			break;
		default:
			break;
		}
		shakeFrame++;
		if (shakeFrame >= 8) {
			shakeX = 0;
			shakeY = 0;
			shakeFrame = 0;
		}
	}

	/**
	 * Draws two digits, the separator, then two more digits, at the fixed position (262, 3).
	 */
	private void drawTimer(Image image, int minutes, int seconds, int x, int y) {
		int digitWidth = image.getWidth() / 11;
		drawDigits(image, minutes / 10, 11, 0, 262, 3, 20);
		int offset = digitWidth + 0;
		drawDigits(image, minutes % 10, 11, 0, offset + 262, 3, 20);
		int colonX = offset + digitWidth;
		// the 11th cell of the digit strip is the separator
		drawClipped(GameCanvas.graphics, image, colonX + 262, 3, digitWidth * 10, 0, digitWidth, image.getHeight(), 20);
		int secondsX = colonX + digitWidth;
		drawDigits(image, seconds / 10, 11, 0, secondsX + 262, 3, 20);
		drawDigits(image, seconds % 10, 11, 0, secondsX + digitWidth + 262, 3, 20);
	}

	/**
	 * Draws digits from the right: x is the last digit's left edge, and each earlier digit sits
	 * one cell further left. Example: 47 draws 7 at x and 4 at x minus the cell width; zero draws
	 * a single 0, and negative values draw nothing.
	 */
	private static void drawDigits(Image image, int value, int columns, int unused, int x, int y, int anchor) {
		int sourceY = 0;
		if (value == 0) {
			drawClipped(GameCanvas.graphics, image, x, y, 0, sourceY, image.getWidth() / columns, image.getHeight(), 20);
			return;
		}
		// draws right to left, one digit per step
		while (value > 0) {
			drawClipped(GameCanvas.graphics, image, x, y, value % 10 * image.getWidth() / columns, sourceY,
					image.getWidth() / columns, image.getHeight(), 20);
			value /= 10;
			x -= image.getWidth() / columns;
		}
	}

	/**
	 * Anchor bits follow the Graphics constants: RIGHT and BOTTOM shift the box by its full size,
	 * HCENTER and VCENTER by half. The clip shows only the source cell and is then reset to the
	 * full screen.
	 */
	private static void drawClipped(Graphics graphics, Image image, int x, int y, int sourceX, int sourceY, int width,
			int height, int anchor) {
		if (image == null) {
			return;
		}
		int left = x;
		int top = y;
		if ((anchor & 8) == 8) {
			left = x - width;
		}
		if ((anchor & 0x20) == 32) {
			top = y - height;
		}
		if ((anchor & 1) == 1) {
			left -= width >> 1;
		}
		if ((anchor & 2) == 2) {
			top -= height >> 1;
		}
		graphics.setClip(left, top, width, height);
		graphics.drawImage(image, left - sourceX, top - sourceY, 20);
		graphics.setClip(0, 0, 320, 240);
	}

	/**
	 * Centre-distance test with integer halves. Example: boxes at x 0 and x 20, both 30 wide, have
	 * centres 15 and 35; the difference 20 is below 30, so they overlap on x.
	 */
	private static boolean overlaps(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
		if (Math.abs(x1 + width1 / 2 - (x2 + width2 / 2)) < (width1 + width2) / 2
				&& Math.abs(y1 + height1 / 2 - (y2 + height2 / 2)) < (height1 + height2) / 2) {
			return true;
		}
		return false;
	}

	/**
	 * Places the star at a random angle on a circle of radius 160 around (160, 120) via TrigTable,
	 * with a random size and one of two colours; the first colour is used when randomRange(1, 10)
	 * is below 6.
	 */
	private void resetStar(int i) {
		starAngle[i] = GameCanvas.randomRange(0, 360);
		starX[i] = TrigTable.cos(starAngle[i], 160) + 160;
		starY[i] = TrigTable.sin(starAngle[i], 160) + 120;
		starW[i] = GameCanvas.randomRange(starParams[0], starParams[1]);
		starH[i] = GameCanvas.randomRange(starParams[2], starParams[3]);
		starColor[i] = GameCanvas.randomRange(1, 10) < 6 ? starParams[6] : starParams[7];
	}

	/**
	 * Moves each star by (dx, dy) and respawns any star past the bottom, right or left edge.
	 */
	private void paintStars(Graphics graphics) {
		for (int i = 0; i < starX.length; i++) {
			graphics.setColor(starColor[i]);
			graphics.fillRect(starX[i], starY[i], starW[i], starH[i]);
			starX[i] += starParams[4];
			starY[i] += starParams[5];
			if (starY[i] > 240) {
				resetStar(i);
			}
			if (starX[i] > 320) {
				resetStar(i);
			}
			if (starX[i] < 0) {
				resetStar(i);
			}
		}
	}
}
