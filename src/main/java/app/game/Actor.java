/*
 * Models one map or battle figure whose integer type decides almost everything: init copies stats,
 * hit box, speed and sprite heights from per-type tables, update() advances a per-state tick and
 * frame counter and moves the figure through moveBy against the map's tile grid, and paint,
 * drawBody and paintAction turn the current state, dir and frame into sprite frames. All instances
 * share one static SpriteRenderer, a few generated half-transparent images and a set of image
 * banks that getSprite loads on first use and releaseImages empties again. Every state change
 * should go through setState, which resets tick, frame and the draw shifts, because the per-state
 * code counts from zero. Per frame, callers are expected to run update before paint, and
 * paintAction must be called each frame while effectPending is set, since it both draws and
 * advances the effect sequence.
 */
package app.game;

import app.display.GameCanvas;
import app.engine.core.SpriteOwner;
import app.engine.sprite.SpriteRenderer;
import app.resource.ImageBank;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements SpriteOwner because the first constructed instance is handed to the shared
 * SpriteRenderer as its owner; later instances reuse that renderer.
 */
public final class Actor implements SpriteOwner {
	//==================================================================
	// FIELDS
	//==================================================================

	private MapScene		map;
	/**
	 * Compared in setState, so assigning the state that is already current keeps tick and frame
	 * running instead of restarting the animation.
	 */
	public byte		state;		// current state identifier
	/**
	 * Raised at a fixed frame of an attack or effect sequence; in most attack paths it is cleared
	 * again when the figure returns to state 3, so it is true only for a short window.
	 */
	public boolean	done;
	/**
	 * Length of the hurt sequence read by updateHurt: compared against tick in mode 0 and against
	 * frame in modes 1 and 2.
	 */
	private int			frameLimit;
	/**
	 * Set to 0 by startHurt and to the caller's value by startAction; updateHurt uses it to pick
	 * its timing and drawEffect to pick the overlay.
	 */
	private byte		mode;
	/**
	 * Pixels moved per update in walking states; setRaised switches between 7 and 5, and init
	 * raises it to 7 or 10 for some types.
	 */
	public int			speed			= 5;
	/**
	 * When set, update snaps the figure to limitX or limitY once it passes that limit in its
	 * current dir, then stops it and clears this flag; until then each update forces state 1.
	 */
	public boolean		clamped;
	public int			limitX;
	public int			limitY;

	/**
	 * Movement direction as used by update: 0 moves toward smaller y, 1 toward smaller x, 2 toward
	 * larger x, 3 toward larger y; dirs 1 and 2 share sprite frames and differ only in the
	 * transform chosen in drawAt.
	 */
	public byte		dir;
	/**
	 * Written by moveBy for every axis it moves on; the walking code for types 0 to 2 reads it to
	 * decide whether to slide around an obstacle.
	 */
	public boolean	blocked;
	/**
	 * When false, update and paint do nothing unless the state is one of the battle poses.
	 */
	public boolean	visible		= true;
	public boolean	raised;	// sprite is drawn raised by raiseHeight and moves at the faster speed

	/**
	 * Vertical lift used while raised: 10 for types 0 to 2, 15 for 18 to 25, 30 for 29 and 30,
	 * otherwise 0; state 12 shrinks it to 0 and setRaised does not restore it.
	 */
	private int			raiseHeight;

	/**
	 * Filled from the sprite tables for types 0 to 2 and 18 to 26; for type 25 init derives
	 * offsetX from it.
	 */
	public int			spriteBase;
	/**
	 * Sprite height used to place the marker above the head and to draw effects at half height.
	 */
	public int			height;
	/**
	 * Subtracted from the draw position of types 24 and 25 in every state except 0 and 1.
	 */
	public int			offsetX;
	public int			offsetY;

	private int			aimX;		// trail start x
	private int			aimY;		// trail start y
	/**
	 * Target point: the end of most trails and the place where generic effect frames are drawn in
	 * paintAction.
	 */
	private int			hitX;
	private int			hitY;

	/**
	 * posX is the horizontal centre of the hit box and posY its bottom edge; the box spans posX
	 * plus or minus boxWidth/2 and posY-boxHeight up to posY.
	 */
	public int			posX;
	public int			posY;

	/**
	 * Both shifts are cleared in setState; state 6 of types 0 to 2 accumulates them to move the
	 * sprite away from its position.
	 */
	private int			shiftX;		// sprite draw offset x
	private int			shiftY;		// sprite draw offset y

	/**
	 * Position restored by reset(); the constructors that take a home point also start the figure
	 * there.
	 */
	public int			homeX;
	public int			homeY;
	public byte		initDir;

	/**
	 * Hit box size; 20 by 15 unless init sets another size, and a zero size makes both overlap
	 * tests return false.
	 */
	public int			boxWidth;
	public int			boxHeight;
	/**
	 * 0 unless init sets it: 1 for types 3 to 11, 13, 16, 17 and 33, 2 for 12, 14 and 15, 3 for 18
	 * to 26. Only category 0 reacts to setDirection and onKeyRelease and keeps its state when
	 * moveBy hits a wall; category 3 wanders inside the min/max box.
	 */
	public byte category;
	/**
	 * Wander area homeX plus or minus spreadX and homeY plus or minus spreadY, set only by the
	 * eight-argument constructor.
	 */
	private int minX;
	private int maxX;
	private int minY;
	private int maxY;
	public boolean alive = true;
	public int type;

	/**
	 * Heights for types 3 to 6, indexed by type - 3.
	 */
	private static final int[] hopHeights = {
			45,
			37,
			33,
			35
	};
	/**
	 * Both tables are indexed directly by type and so cover types 0 to 2 only.
	 */
	private static final int[] baseSprites = {
			19,
			25,
			19
	};
	private static final int[] spriteHeights = {
			35,
			31,
			35
	};
	/**
	 * Indexed by type - 18, so the nine entries cover types 18 to 26.
	 */
	private static final int[] spriteFrames = {
			34,
			20,
			33,
			37,
			18,
			18,
			113,
			67,
			22
	};
	private static final int[] frameHeights = {
			37,
			35,
			26,
			37,
			36,
			38,
			85,
			32,
			45
	};
	/**
	 * Base stats for types 0 to 2, filled in the static block; maxHp and maxMp measure growth as
	 * the distance of the current stat from these values.
	 */
	public static final int[] baseAgility;
	private static int[]		baseHp;
	private static int[]		baseMp;
	public static final int[] baseStrength;
	public static final int[] baseIntelligence;
	public static final int[] baseVitality;

	/**
	 * Counts updates within the current state; setState resets it to 0 and many states advance
	 * frame only on even ticks.
	 */
	private int			tick;		// animation frame counter
	private int waitTimer;		// idle wait timer for wandering movement
	public byte buffType = -1;
	public int buffTime = -1;
	public int level = 1;
	public int hp;
	/**
	 * Life limit: for types 0 to 2 it is maxHp() at creation, for 18 to 26 a level formula that is
	 * also copied into hp.
	 */
	private int hpLimit;
	public int mp;
	public int strength;
	public int intelligence;
	public int agility;
	public int vitality;
	/**
	 * Grows by 3 on each levelUp.
	 */
	public int statPoints = 0;
	/**
	 * For types 18 to 26 init sets it from level as the amount this figure carries; levelUp
	 * subtracts the cost of the next level from it.
	 */
	public int exp;
	public int bonusDrop;

	/**
	 * Number of entries in cardFrames and delays, 1 to 3, rolled in the eight-argument
	 * constructor.
	 */
	private int			variantCount;
	/**
	 * Type number for each variant slot; with a single slot it is the figure's own type.
	 */
	public int[] cardFrames;
	/**
	 * Per-slot value near level, never below 1.
	 */
	private int[] delays;

	/**
	 * Generated once and shared by all instances; releaseImages drops stun, pointer and bar so the
	 * next init that needs them builds them again, while the shadow is kept.
	 */
	private static Image	shadowImage;
	private static Image	stunImage;
	private static Image	pointerImage;
	private static Image	barImage;
	/**
	 * Created lazily by the first init and shared by every instance.
	 */
	public static SpriteRenderer	spriteRenderer;
	/**
	 * Image banks loaded on demand by getSprite or drawEffect; releaseImages only empties their
	 * caches and keeps the objects, so later getSprite calls return the same bank.
	 */
	private static ImageBank	dlBank;
	private static ImageBank	dxBank;
	private static ImageBank	lplBank;
	private static ImageBank	pubBank;
	private static ImageBank	phBank;
	private static ImageBank	xfBank;
	private static ImageBank	jxBank;
	public static ImageBank	npcBank;
	private static ImageBank workerBank;
	private static ImageBank etmanBank;
	private static ImageBank ballpBank;
	public static ImageBank minerBank;
	private static ImageBank kgtmBank;
	private static ImageBank ufoBank;
	private static ImageBank glxBank;
	public static ImageBank skillBank;
	public boolean targeted;
	/**
	 * Counter for drawIcon, cycling 0 to 7; the shown frame is animFrame / 2, so each of four
	 * frames is shown for two calls.
	 */
	public int animFrame;
	/**
	 * Index within the current state's animation, added to a base frame in paint; reset by
	 * setState.
	 */
	private int frame;
	/**
	 * Drives drawFlash: three frames starting at renderer frame 182, then it switches itself off.
	 */
	private boolean effectActive;
	private int effectFrame;
	/**
	 * Set by setAction; in state 10 paint uses it as the base sprite frame rather than as a width.
	 */
	private int hitWidth;
	/**
	 * Number of frames of state 10 before update returns to state 3 and starts the effect.
	 */
	private int hitFrames;
	private int action;
	/**
	 * Set when an attack animation reaches its release point; paintAction draws only while it is
	 * true and clears it when the sequence ends.
	 */
	public boolean effectPending;
	/**
	 * Step of the running effect; also the index passed to the trail's xAt and yAt.
	 */
	private int actFrame;
	private int actTick;
	/**
	 * Created on first use and then reset in place by spawnTrail for later effects.
	 */
	private Trail trail;
	public int respawnTimer;
	public boolean pendingSpawn;
	public int delay;

	//==================================================================
	// CONSTRUCTORS
	//==================================================================

	public Actor(final MapScene map, final int type, final int homeX, final int homeY,
			final byte dir) {
		// init runs first so the type defaults exist; the position and direction are set
		// afterwards.
		init(map, type);
		this.homeX = homeX;
		this.homeY = homeY;
		posX = homeX;
		posY = homeY;
		this.dir = dir;
	}

	public Actor(final MapScene map, final int type, final int homeX, final int homeY,
			final byte dir, final int level, final int spreadX, final int spreadY) {
		// level must be set before init, because init derives hpLimit, strength, exp and the
		// others for types 18 to 26 from it.
		this.level = level;
		init(map, type);
		this.homeX = homeX;
		this.homeY = homeY;
		posX = homeX;
		posY = homeY;
		this.dir = dir;
		// Bounds of the wander box that update enforces for category 3 in state 1.
		this.minX = homeX - spreadX;
		this.maxX = homeX + spreadX;
		this.minY = homeY - spreadY;
		this.maxY = homeY + spreadY;
		// One roll picks the variant count: v up to 10 gives 2, 11 to 80 gives 3, 81 and above
		// gives 1; for example 7 gives 2, 45 gives 3 and 95 gives 1.
		final int v = GameCanvas.randomRange(1, 100);
		this.variantCount = ((v <= 10) ? 2
				: ((v <= 80) ? 3 : 1));
		// Types 24 to 26 always get a single slot whatever was rolled.
		switch (type) {
			case 24:
			case 25:
			case 26: {
				this.variantCount = 1;
				break;
			}
		}
		this.cardFrames = new int[this.variantCount];
		// A single slot just holds the figure's own type.
		if (this.variantCount == 1) {
			this.cardFrames[0] = type;
		} else {
			// Each slot rolls an offset: up to 50 gives 0, 51 to 80 gives 1, above that 2. Type 21
			// adds it (21 to 23), type 23 subtracts it (23 down to 21), type 18 adds it (18 to
			// 20); other types leave the slots at 0.
			switch (type) {
				case 21: {
					for (int i = 0; i < this.cardFrames.length; ++i) {
						final int v2 = GameCanvas.randomRange(1, 100);
						int offset;
						if (v2 <= 50) {
							offset = 0;
						} else if (v2 <= 80) {
							offset = 1;
						} else {
							offset = 2;
						}
						this.cardFrames[i] = type + offset;
					}
					break;
				}
				case 23: {
					for (int i = 0; i < this.cardFrames.length; ++i) {
						final int v2 = GameCanvas.randomRange(1, 100);
						int offset;
						if (v2 <= 50) {
							offset = 0;
						} else if (v2 <= 80) {
							offset = 1;
						} else {
							offset = 2;
						}
						this.cardFrames[i] = type - offset;
					}
					break;
				}
				case 18: {
					for (int i = 0; i < this.cardFrames.length; ++i) {
						final int v2 = GameCanvas.randomRange(1, 100);
						int offset;
						if (v2 <= 50) {
							offset = 0;
						} else if (v2 <= 80) {
							offset = 1;
						} else {
							offset = 2;
						}
						this.cardFrames[i] = type + offset;
					}
					// For type 18, if every slot rolled 20 the first slot is forced back to 18, so
					// [20, 20] becomes [18, 20].
					int count = 0;
					for (int j = 0; j < this.cardFrames.length; ++j) {
						if (this.cardFrames[j] == 20) {
							++count;
						}
					}
					if (count >= this.variantCount) {
						this.cardFrames[0] = 18;
						break;
					}
					break;
				}
			}
		}
		// Each slot gets level plus a roll of -1 to 1, raised to at least 1; at level 1 a roll of
		// -1 gives 0 and is raised to 1.
		this.delays = new int[this.variantCount];
		for (int k = 0; k < this.delays.length; ++k) {
			this.delays[k] = level + GameCanvas.randomRange(-1, 1);
			if (this.delays[k] < 1) {
				this.delays[k] = 1;
			}
		}
	}

	/**
	 * Leaves position, home and dir at 0 and level at 1.
	 */
	public Actor(final MapScene map, final int type) {
		init(map, type);
	}

	/**
	 * Same as the two-argument form but with level set before init so the level formulas use it.
	 */
	public Actor(final MapScene map, final int type, final int level) {
		this.level = level;
		init(map, type);
	}

	//==================================================================
	// INITIALIZATION	
	//==================================================================

	private void init(final MapScene map, final int type) {
		this.map = map;
		this.type = type;
		// The renderer is built once with this first instance as owner and reused by all later
		// instances.
		if (Actor.spriteRenderer == null) {
			Actor.spriteRenderer = new SpriteRenderer(this, "roledata", 300);
		}
		// Default hit box, overridden below for types 29 to 33.
		boxWidth  = 20;
		boxHeight = 15;

		switch (type) {
			case 0:
			case 1:
			case 2: {
				// Types 0 to 2 copy their stats from the base tables, so hpLimit equals baseHp at
				// creation; for type 0 that is 220.
				category = 0;
				spriteBase  = Actor.baseSprites[type];
				height = Actor.spriteHeights[type];

				strength = Actor.baseStrength[type];

				intelligence = Actor.baseIntelligence[type];

				vitality = Actor.baseVitality[type];

				agility = Actor.baseAgility[type];

				hpLimit = maxHp();
				hp = Actor.baseHp[type];
				maxMp();
				mp  = Actor.baseMp[type];
				raiseHeight   = 10;
				break;
			}

			case 3:
			case 4:
			case 5:
			case 6: {
				category = 1;
				// Types 3 to 6 only get a height; their box stays 20 by 15.
				height = Actor.hopHeights[type - 3];
				break;
			}

			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 13:
			case 16:
			case 17: {
				category = 1;
				// Only types 9 and 10 get a height here; the others in this group keep 0.
				switch (type) {
					case 9: {
						height = 41;
						break;
					}
					case 10: {
						height = 37;
						break;
					}
				}
				break;
			}

			case 12:
			case 14:
			case 15: {
				category = 2;
				break;
			}

			// Types 18 to 25 take frame and height from the tables at type - 18 and move at speed
			// 7 with a lift of 15.
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25: {
				category = 3;
				spriteBase  = Actor.spriteFrames[type - 18];
				height = Actor.frameHeights[type - 18];
				raiseHeight   = 15;
				speed = 7;
				break;
			}

			// Type 26 uses the same tables but keeps speed 5 and no lift.
			case 26: {
				category = 3;
				spriteBase  = Actor.spriteFrames[type - 18];
				height = Actor.frameHeights[type - 18];
				break;
			}

			// The rounded pointer image is built only the first time any type 29 is created.
			case 29: {
				boxWidth  = 100;
				boxHeight = 64;
				speed = 7;
				raiseHeight   = 30;
				if (Actor.pointerImage == null) {
					Actor.pointerImage = createBlob(103, 33, 1);
				}
				break;
			}

			// Type 30 builds a shared bar image once: a black body 90 wide ending in a triangle
			// point on a white canvas, converted so that white becomes fully transparent and black
			// half-transparent.
			case 30: {
				(this).boxWidth  = 153;
				(this).boxHeight = 116;
				(this).speed   = 7;
				(this).raiseHeight   = 30;
				if (Actor.barImage == null) {
					// These locals shadow the fields; the field height stays 0 for type 30.
					final int width  = 103;
					final int height = 21;
					final Image tmp = Image.createImage(width, height);
					final Graphics g = tmp.getGraphics();
					g.setColor(16777215);
					g.fillRect(0, 0, width, height);
					g.setColor(0);
					final int bodyW = 90;
					final int arrowX = 90;
					g.fillRect(0, 0, bodyW, height);
					// The triangle (90,0), (103,0), (90,21) forms the pointed end to the right of
					// the body.
					g.fillTriangle(arrowX, 0, width, 0, bodyW, height);
					final int[] rgb = new int[width * height];
					tmp.getRGB(rgb, 0, width, 0, 0, width, height);
					for (int y = 0; y < height; ++y) {
						for (int x = 0; x < width; ++x) {
							final int idx = y * width + x;
							// Masking with 0xFFFFFF drops the alpha byte, so a white pixel becomes
							// fully transparent and only pure black is given the alpha in the next
							// step, e.g. 0xFF000000 becomes 0x7F000000.
							rgb[idx] &= 16777215;
							// fully transparent background, half-transparent black shape
							if ((rgb[idx] & 16777215) == 0x0) {
								rgb[idx] |= 2130706432;
							}
						}
					}
					// The last argument makes createRGBImage honour the per-pixel alpha built
					// above.
					Actor.barImage = Image.createRGBImage(rgb, width, height, true);
					break;
				}
				break;
			}

			// A zero box means both overlap tests always return false for type 31.
			case 31: {
				(this).boxWidth  = 0;
				(this).boxHeight = 0;
				break;
			}

			// Type 32 uses a small box and moves 10 pixels per step.
			case 32: {
				(this).boxWidth  = 10;
				(this).boxHeight = 10;
				(this).speed  = 10;
				break;
			}

			// Type 33 is category 1 with no box.
			case 33: {
				(this).category = 1;
				(this).boxWidth  = 0;
				(this).boxHeight = 0;
				break;
			}
		}

		// Types 24 and 25 get fixed draw offsets that paint applies outside the idle and walk
		// states.
		switch (type) {
			case 24: {
				(this).offsetX  = -55;
				this.offsetY  = 0;
				break;
			}
			case 25: {
				// For type 25 spriteBase is 67, so offsetX = 10 - 67/2 = 10 - 33 = -23.
				this.offsetX  = 10 - spriteBase / 2;
				this.offsetY  = 54;
				break;
			}
		}

		// Shadow (20 by 15) and stun (35 by 20) ellipses are shared; the stun image is rebuilt
		// here after releaseImages nulled it.
		if (Actor.shadowImage == null) {
			Actor.shadowImage = createBlob(20, 15, 0);
		}
		if (stunImage == null) {
			Actor.stunImage = createBlob(35, 20, 0);
		}
		// Level formulas for types 18 to 26. At level 3, type 18 gets hpLimit 80+2*30=140,
		// strength 12+2*3/2=15, vitality 13, agility 12, exp 20 and bonusDrop 5+r+2, which is 7 or
		// 8.
		switch (this.type) {
			case 18:
			case 19:
			case 20: {
				this.hpLimit = 80 + (this.level - 1) * 30;
				// The product is taken before the division, so level 2 gives 3/2 = 1 and level 3
				// gives 6/2 = 3.
				this.strength = 12 + (this.level - 1) * 3 / 2;
				this.vitality = 12 + (this.level - 1) / 2;
				this.agility = 10 + (this.level - 1);
				this.exp = 10 + (this.level - 1) * 5;
				this.bonusDrop = 5 + GameCanvas.randomRange(0, 1) + this.level - 1;
				break;
			}
			case 21:
			case 22:
			case 23: {
				this.hpLimit = 80 + (this.level - 1) * 30;
				this.strength = 12 + (this.level - 1) * 3 / 2;
				this.vitality = 12 + (this.level - 1) / 2;
				this.agility = 10 + (this.level - 1);
				this.exp = 10 + (this.level - 1) * 5;
				this.bonusDrop = 5 + GameCanvas.randomRange(0, 1) + (this.level - 1);
				break;
			}
			case 24:
			case 25: {
				this.hpLimit = 200 + (this.level - 1) * 35;
				this.strength = 12 + (this.level - 1) * 3 / 2;
				this.vitality = 12 + (this.level - 1) / 2;
				this.agility = 10 + (this.level - 1);
				this.exp = 50 + (this.level - 1) * 5;
				this.bonusDrop = 50 + GameCanvas.randomRange(0, 1) + (this.level - 1);
				break;
			}
			case 26: {
				this.hpLimit = 1000 + (this.level - 1) * 100;
				this.strength = 12 + (this.level - 1);
				this.vitality = 12 + (this.level - 1) / 2;
				this.agility = 10 + (this.level - 1);
				this.exp = 100 + (this.level - 1) * 5;
				this.bonusDrop = 100 + GameCanvas.randomRange(0, 1) + (this.level - 1);
				break;
			}
			// Every other type returns here, so hp keeps whatever the first switch gave it: baseHp
			// for types 0 to 2, 0 for the rest.
			default: {
				return;
			}
		}
		// Types 18 to 26 start at full life.
		this.hp = this.hpLimit;
	}

	//==================================================================
	// STATS (HP/MP)	
	//==================================================================

	public final int maxHp() {
		// Each point of vitality above the type's base adds 10, capped at 999: type 0 with
		// vitality 16 gives 220+(16-14)*10 = 240. It indexes the three-entry base tables, so any
		// type above 2 throws ArrayIndexOutOfBoundsException.
		return Math.min(Actor.baseHp[type] + (vitality - Actor.baseVitality[type]) * 10, 999);
	}

	public final int maxMp() {
		// Same rule for intelligence: type 1 with intelligence 18 gives 230+(18-15)*10 = 260,
		// capped at 999, and it is valid only for types 0 to 2.
		return Math.min(Actor.baseMp[type] + (intelligence - Actor.baseIntelligence[type]) * 10, 999);
	}

	public final void addHp(int amount) {
		// Only the upper bound is enforced; a negative amount can take hp below zero.
		hp += amount;
		if (hp > maxHp()) {
			hp = maxHp();
		}
	}

	public final void addMp(int amount) {
		// As with addHp, mp is capped at maxMp but has no lower bound.
		mp += amount;
		if (mp > maxMp()) {
			mp = maxMp();
		}
	}

	//==================================================================
	// DRAWING	
	//==================================================================

	public static void drawShadow(final Graphics g, final int x, final int y) {
		// Anchor 33 is HCENTER|BOTTOM, so the shadow sits centred on x with its bottom 4 pixels
		// below y.
		g.drawImage(Actor.shadowImage, x, y + 4, 33);
	}

	public final void drawBody(final Graphics g, final int ox, final int oy) {
		// These types never draw a body shadow, so the case 27 branch below is never reached.
		if (((this.type == 27) || (this.type == 32) || (this.type == 33) || (this.type == 24) || (this.type == 17))) {
			return;
		}
		if (!this.visible) {
			return;
		}
		switch (this.type) {
			case 27: {
				return;
			}
			case 29: {
				// Pointer image, centred at the bottom and 4 pixels right of and below the
				// position.
				g.drawImage(Actor.pointerImage, this.posX + ox + 4, this.posY + oy + 4, 33);
				return;
			}
			case 30: {
				// Anchor 36 is LEFT|BOTTOM; the bar starts at the box's left edge, posX -
				// boxWidth/2.
				g.drawImage(Actor.barImage, this.posX + ox - this.boxWidth / 2, this.posY + oy + 6, 36);
				return;
			}
			case 31: {
				g.drawImage(Actor.stunImage, this.posX + ox, this.posY + oy + 4, 33);
				return;
			}
			default: {
				// For type 0 the shadow is moved by shiftX, the same amount drawAt takes off the
				// sprite, so it follows the sprite during state 6.
				g.drawImage(Actor.shadowImage, this.posX + ox - ((this.type == 0) ? this.shiftX : 0), this.posY + oy + 4, 33);
				return;
			}
		}
	}

	public final void drawMarker(final int ox, final int oy, final int frame) {
		if (!this.visible) {
			return;
		}
		GameData.uiSprite.getImageAt(16);
		// Draws a 16 by 14 cell of the ui sheet whose x is frame * 16 (frame 2 starts at x 32),
		// centred 3 pixels above the top of the sprite.
		PromoCanvas.drawImageAligned(GameData.uiSprite.image, this.posX + ox, this.posY + oy - this.height - 3, frame << 4, 0, 16, 14, 33);
	}

	public final void setBuff(final byte buffType, final int buffTime) {
		this.buffType = buffType;
		this.buffTime = buffTime;
	}

	public final void startHurt(final byte anim, final int limit) {
		// Mode 0 makes updateHurt count ticks against limit. If the figure is already in state 5,
		// setState does nothing, so tick and frame are not restarted.
		this.mode = 0;
		this.frameLimit = limit;
		setState((byte) 5);
	}

	public final void startAction(final byte mode, final int act, final int limit) {
		// Like startHurt, but mode and action come from the caller; action selects the overlay
		// frames in drawEffect for mode 1.
		this.mode = mode;
		this.frameLimit = limit;
		this.action = act;
		setState((byte) 5);
	}

	public final void setRaised(final boolean raised) {
		// Raised figures move at 7 and others at 5, overriding any type-specific speed set in
		// init.
		this.raised = raised;
		if (raised) {
			this.speed = 7;
		} else {
			this.speed = 5;
		}
	}

	public final void setState(final byte state) {
		// Re-entering the current state is a no-op, so repeated calls from per-frame code do not
		// freeze the animation at frame 0.
		if (this.state == state) {
			return;
		}
		this.state = state;
		this.tick = 0;
		this.frame = 0;
		this.shiftX = 0;
		this.shiftY = 0;
	}

	public final void setDir(final byte dir) {
		this.dir = dir;
	}

	public final void setAim(final int x, final int y) {
		this.aimX = x;
		this.aimY = y;
	}

	public final void setHitPoint(final int x, final int y) {
		this.hitX = x;
		this.hitY = y;
	}

	public final boolean overlaps(final Actor other) {
		// Any zero or negative box makes the figure intangible for this test.
		if (boxWidth <= 0 || boxHeight <= 0 || other.boxWidth <= 0 || other.boxHeight <= 0) {
			return false;
		}
		// Strict comparisons, so boxes that only touch do not overlap: A at x 100 and B at x 120,
		// both 20 wide, span 90 to 110 and 110 to 130 and return false.
		if (!(posX - boxWidth / 2 < other.posX + other.boxWidth / 2
				&& other.posX - other.boxWidth / 2 < posX + boxWidth / 2
				&& posY - boxHeight < other.posY
				&& other.posY - other.boxHeight < posY)) {
			return false;
		}

		return true;
	}

	public final boolean nearlyOverlaps(final Actor other) {
		// Same box test with a margin, used for near contact.
		if (boxWidth <= 0 || boxHeight <= 0 || other.boxWidth <= 0 || other.boxHeight <= 0) {
			return false;
		}
		// Horizontally this box is widened by 8 on each side; vertically the other's bottom may
		// lie up to 20 above this top and the other's top up to 10 below this bottom.
		if (!(posX - boxWidth / 2 - 8 < other.posX + other.boxWidth / 2
				&& other.posX - other.boxWidth / 2 < posX + boxWidth / 2 + 8
				&& posY - boxHeight - 10 < other.posY + 10
				&& other.posY - other.boxHeight < posY + 10)) {
			return false;
		}

		return true;
	}

	private void drawEffect(final Graphics g, final int x, final int y, final int frame) {
		// Mode 0 draws the pub bank image at index frame, centred on x,y, loading the bank the
		// first time.
		if (this.mode == 0) {
			if (Actor.pubBank == null) {
				try {
					(Actor.pubBank = new ImageBank("pub", 6, 6)).closeStream();
				} catch (Exception ex) {
				}
			}
			g.drawImage(Actor.pubBank.getImageAt(frame + 0), x, y, 3);
		} else if (this.mode == 1) {
			// In mode 1 only actions 0, 1, 2, 12 and 13 have an overlay, frames from 171; type 24
			// is lifted 22 pixels, as in drawAt.
			switch (this.action) {
				case 0:
				case 1:
				case 2:
				case 12:
				case 13: {
					Actor.spriteRenderer.setFrame(frame + 171);
					Actor.spriteRenderer.draw(x - Actor.spriteRenderer.getWidth(), y - Actor.spriteRenderer.getHeight() - ((this.type == 24) ? 22 : 0), 20, 0);
					break;
				}
			}
		} else if (this.mode == 2) {
			// Mode 2 overlay uses frames from 246, moved down by half the sprite height.
			Actor.spriteRenderer.setFrame(frame + 246);
			Actor.spriteRenderer.draw(x - Actor.spriteRenderer.getWidth(), y - Actor.spriteRenderer.getHeight() + this.height / 2, 20, 0);
		}
	}

	public static void releaseImages() {
		// Only the generated images are nulled; the shadow image stays, and init rebuilds the
		// others when a type that needs them is created.
		Actor.barImage = (Actor.pointerImage = (Actor.stunImage = null));
		if (Actor.dlBank != null) {
			Actor.dlBank.clearCache();
		}
		if (Actor.dxBank != null) {
			Actor.dxBank.clearCache();
		}
		if (Actor.lplBank != null) {
			Actor.lplBank.clearCache();
		}
		if (Actor.pubBank != null) {
			Actor.pubBank.clearCache();
		}
		if (Actor.phBank != null) {
			Actor.phBank.clearCache();
		}
		if (Actor.xfBank != null) {
			Actor.xfBank.clearCache();
		}
		if (Actor.jxBank != null) {
			Actor.jxBank.clearCache();
		}
		if (Actor.npcBank != null) {
			Actor.npcBank.clearCache();
		}
		if (Actor.workerBank != null) {
			Actor.workerBank.clearCache();
		}
		if (Actor.etmanBank != null) {
			Actor.etmanBank.clearCache();
		}
		if (Actor.ballpBank != null) {
			Actor.ballpBank.clearCache();
		}
		if (Actor.minerBank != null) {
			Actor.minerBank.clearCache();
		}
		if (Actor.kgtmBank != null) {
			Actor.kgtmBank.clearCache();
		}
		if (Actor.ufoBank != null) {
			Actor.ufoBank.clearCache();
		}
		if (Actor.glxBank != null) {
			Actor.glxBank.clearCache();
		}
		if (Actor.skillBank != null) {
			Actor.skillBank.clearCache();
		}
	}

	public final ImageBank getSprite(final int category, final int id) {
		// Only category 3 is served; anything else returns null, as does an unknown id or a failed
		// load.
		if (category != 3) {
			return null;
		}
		// Each bank is created once and its stream closed right after creation; later calls return
		// the cached object.
		try {
			switch (id) {
				case 0: {
					if (Actor.dlBank == null) {
						(Actor.dlBank = new ImageBank("dl", 35, 35)).closeStream();
					}
					return Actor.dlBank;
				}
				case 1: {
					if (Actor.dxBank == null) {
						(Actor.dxBank = new ImageBank("dx", 33, 33)).closeStream();
					}
					return Actor.dxBank;
				}
				case 2: {
					if (Actor.lplBank == null) {
						(Actor.lplBank = new ImageBank("lpl", 33, 33)).closeStream();
					}
					return Actor.lplBank;
				}
				case 3: {
					if (Actor.phBank == null) {
						(Actor.phBank = new ImageBank("ph", 14, 14)).closeStream();
					}
					return Actor.phBank;
				}
				case 4: {
					if (Actor.xfBank == null) {
						(Actor.xfBank = new ImageBank("xf", 11, 11)).closeStream();
					}
					return Actor.xfBank;
				}
				case 5: {
					if (Actor.jxBank == null) {
						(Actor.jxBank = new ImageBank("jx", 11, 11)).closeStream();
					}
					return Actor.jxBank;
				}
				case 10: {
					if (Actor.npcBank == null) {
						(Actor.npcBank = new ImageBank("npc", 24, 24)).closeStream();
					}
					return Actor.npcBank;
				}
				case 11: {
					if (Actor.workerBank == null) {
						(Actor.workerBank = new ImageBank("worker", 12, 12)).closeStream();
					}
					return Actor.workerBank;
				}
				case 12: {
					if (Actor.etmanBank == null) {
						(Actor.etmanBank = new ImageBank("etman", 14, 14)).closeStream();
					}
					return Actor.etmanBank;
				}
				case 50: {
					if (Actor.ballpBank == null) {
						(Actor.ballpBank = new ImageBank("ballp", 33, 33)).closeStream();
					}
					return Actor.ballpBank;
				}
				case 51: {
					if (Actor.minerBank == null) {
						(Actor.minerBank = new ImageBank("miner", 32, 32)).closeStream();
					}
					return Actor.minerBank;
				}
				case 52: {
					if (Actor.kgtmBank == null) {
						(Actor.kgtmBank = new ImageBank("kgtm", 25, 25)).closeStream();
					}
					return Actor.kgtmBank;
				}
				case 53: {
					if (Actor.ufoBank == null) {
						(Actor.ufoBank = new ImageBank("ufo", 15, 15)).closeStream();
					}
					return Actor.ufoBank;
				}
				case 54: {
					if (Actor.glxBank == null) {
						(Actor.glxBank = new ImageBank("glx", 25, 25)).closeStream();
					}
					return Actor.glxBank;
				}
				case 100: {
					if (Actor.pubBank == null) {
						(Actor.pubBank = new ImageBank("pub", 6, 6)).closeStream();
					}
					return Actor.pubBank;
				}
				case 101: {
					if (Actor.skillBank == null) {
						(Actor.skillBank = new ImageBank("skill", 81, 81)).closeStream();
					}
					return Actor.skillBank;
				}
				default: {
					return null;
				}
			}
		} catch (Exception ex) {
			return null;
		}
	}

	private boolean inBattlePose() {
		// In these states the figure is drawn at the battle coordinates passed in, not at
		// posX/posY, and update and paint run even when visible is false.
		switch (this.state) {
			case 3:
			case 4:
			case 5:
			case 9:
			case 10: {
				return true;
			}
			default: {
				return false;
			}
		}
	}

	public final void drawIcon(final int x, final int y, final boolean b) {
		switch (type) {
			case 0:
			case 1:
			case 2: {
				// The base is the type's idle frame facing dir 3, the same values paint uses for
				// that direction.
				final int base = (this.type == 1) ? 118 : ((this.type == 0) ? 231 : 475);
				Actor.spriteRenderer.setFrame(base + this.animFrame / 2);
				// The icon is always drawn at x 109, whatever x is passed; for dir 1 the offset
				// uses span minus width instead of width.
				Actor.spriteRenderer.draw(109 - ((this.dir == 1) ? (Actor.spriteRenderer.getSpan() - Actor.spriteRenderer.getWidth()) : Actor.spriteRenderer.getWidth()), y - Actor.spriteRenderer.getHeight(), 17, 0);
				// The animation advances only when b is true: animFrame 5 shows base + 2, and
				// after 7 it wraps to 0.
				if (b) {
					++this.animFrame;
					this.animFrame %= 8;
					break;
				}
				break;
			}
		}
	}

	public final void paint(final Graphics g, int x, int y) {
		// Hidden figures are drawn only while in a battle pose.
		if (!this.visible && !inBattlePose()) {
			return;
		}
		int base = 0;
		switch (type) {
			case 0:
			case 1:
			case 2: {
				switch (state) {
					case 0:
					case 1:
					case 6: {
						switch (this.dir) {
							case 0: {
								// Types 0 to 2 in states 0, 1 and 6 choose the frame set by dir
								// and raised; type 2 has a single set and ignores raised.
								base = ((type == 1) ? (raised ? 38 : 110) : ((type == 0) ? (raised ? 137 : 223) : 467));
								break;
							}
							case 1:
							case 2: {
								base = ((type == 1) ? (raised ? 42 : 114) : ((type == 0) ? (raised ? 141 : 227) : 471));
								break;
							}
							case 3: {
								base = ((type == 1) ? (raised ? 46 : 118) : ((type == 0) ? (raised ? 145 : 231) : 475));
								break;
							}
						}
						break;
					}
					case 3: {
						base = ((type == 1) ? 36 : ((type == 0) ? 135 : 431));
						break;
					}
					case 4:
					case 15: {
						base = ((type == 1) ? 63 : ((type == 0) ? 149 : 433));
						break;
					}
					case 5: {
						base = ((type == 1) ? 34 : ((type == 0) ? 122 : 429));
						break;
					}
					case 7: {
						base = 153;
						break;
					}
					case 8: {
						base = 155;
						break;
					}
					case 9: {
						base = ((type == 1) ? 65 : ((type == 0) ? 151 : 441));
						break;
					}
					case 10: {
						// In state 10 the base frame comes from setAction.
						base = this.hitWidth;
						break;
					}
					// Only type 1 has frames for state 13; other types draw from base 0.
					case 13: {
						if (this.type == 1) {
							base = 97;
						}
						break;
					}
					case 14: {
						base = 67;
						break;
					}
				}
				// Raised figures are drawn raiseHeight pixels higher; the overlay is drawn only in
				// the first four ticks of the hurt state.
				this.drawAt(base + this.frame, x, y - (raised ? this.raiseHeight : 0));
				if (state == 5 && tick < 4) {
					drawEffect(g, x, y - height / 2, frame);
					return;
				}
				break;
			}
			case 3:
			case 4:
			case 5:
			case 6: {
				switch (state) {
					case 0:
					case 1: {
						switch (dir) {
							case 0: {
								// Types 3 to 6 pick a base by dir while idle or walking and draw
								// right away; the other states fall through to the second drawAt,
								// and states not listed draw from base 0.
								base = ((type == 4) ? 484 : ((type == 5) ? 589 : ((type == 6) ? 396 : 378)));
								break;
							}
							case 1:
							case 2: {
								base = ((type == 4) ? 488 : ((type == 5) ? 593 : ((type == 6) ? 400 : 382)));
								break;
							}
							case 3: {
								base = ((type == 4) ? 492 : ((type == 5) ? 597 : ((type == 6) ? 404 : 386)));
								break;
							}
						}
						this.drawAt(base + this.frame, x, y);
						return;
					}
					case 7: {
						base = 481;
						break;
					}
					case 8: {
						base = 482;
						break;
					}
					case 14: {
						base = 390;
						break;
					}
				}
				this.drawAt(base + this.frame, x, y);
				return;
			}
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 13: {
				// Types 7 to 11 and 13 have one fixed base each and animate only through frame.
				switch (type) {
					case 7: {
						base = 563;
						break;
					}
					case 8: {
						base = 256;
						break;
					}
					case 9: {
						base = 479;
						break;
					}
					case 10: {
						base = 348;
						break;
					}
					case 11: {
						base = 346;
						break;
					}
					case 13: {
						base = 377;
						break;
					}
					default: {
						break;
					}
				}
				(this).dir = 3;
				// Assigning dir 3 just before this makes these types always face the same way, and
				// it also resets any dir set by other code.
				this.drawAt(base + this.frame, x, y);
				return;
			}
			case 12:
			case 14:
			case 15: {
				switch (state) {
					case 0:
					case 1: {
						switch (dir) {
							case 0: {
								// Types 12, 14 and 15 only have frames for states 0 and 1; other
								// states draw from base 0.
								base = ((type == 12) ? 529 : ((type == 14) ? 565 : 577));
								break;
							}
							case 1:
							case 2: {
								base = ((type == 12) ? 533 : ((type == 14) ? 569 : 581));
								break;
							}
							case 3: {
								base = ((type == 12) ? 537 : ((type == 14) ? 573 : 585));
								break;
							}
						}
						break;
					}
				}
				this.drawAt(base + this.frame, x, y);
				return;
			}
			case 16: {
				// Type 16 draws image 8 of the npc bank bottom-centred on its position instead of
				// a renderer frame.
				g.drawImage(getSprite(3, 10).getImageAt(8), this.posX + x, this.posY + y, 33);
				return;
			}
			case 18:
			case 21:
			case 23:
			case 26: {
				switch (state) {
					case 0:
					case 1: {
						switch (dir) {
							case 0: {
								// Types 18, 21, 23 and 26 share this layout; each state picks one
								// of four bases by type.
								base = ((type == 18) ? 20 : ((type == 21) ? 496 : ((type == 23) ? 421 : 365)));
								break;
							}
							case 1:
							case 2: {
								base = ((type == 18) ? 24 : ((type == 21) ? 502 : ((type == 23) ? 410 : 369)));
								break;
							}
							case 3: {
								base = ((type == 18) ? 28 : ((type == 21) ? 516 : ((type == 23) ? 425 : 373)));
								break;
							}
						}
						break;
					}
					case 3:
					case 9: {
						base = ((type == 18) ? 16 : ((type == 21) ? 506 : ((type == 23) ? 414 : 352)));
						break;
					}
					case 4: {
						base = ((type == 18) ? 6 : ((type == 21) ? 510 : ((type == 23) ? 416 : 360)));
						break;
					}
					case 5: {
						base = ((type == 18) ? 4 : ((type == 21) ? 500 : ((type == 23) ? 408 : 350)));
						break;
					}
				}
				// In the hurt state only two frames alternate: frame 5 shows base + 1.
				this.drawAt(base + ((state == 5) ? this.frame % 2 : this.frame), x, y);
				if (state == 5) {
					drawEffect(g, x, y - height / 2, frame);
					return;
				}
				break;
			}
			case 19:
			case 20:
			case 22: {
				switch (state) {
					case 0:
					case 1: {
						if (type == 19) {
							base = (dir == 0) ? 32 : 33;
						} else if (type == 22) {
							// Type 22 while idle or walking draws image 17 from the miner bank,
							// and base -1 suppresses the renderer frame.
							base = -1;
							g.drawImage(getSprite(3, 51).getImageAt(17), this.posX + x, this.posY + y, 33);
						}
						break;
					}
					case 3: {
						base = ((type == 19) ? 12 : ((type == 22) ? 522 : 260));
						break;
					}
					case 4: {
						base = ((type == 19) ? 14 : ((type == 22) ? 524 : 262));
						break;
					}
					case 5: {
						base = ((type == 19) ? 10 : ((type == 22) ? 520 : 258));
						break;
					}
				}
				if (base != -1) {
					this.drawAt(base + ((state == 5) ? this.frame % 2 : this.frame), x, y);
				}
				if (state == 5) {
					drawEffect(g, x, y - height / 2, frame);
					return;
				}
				break;
			}
			case 24:
			case 25: {
				switch (state) {
					case 0:
					case 1:
					case 3:
					case 12: {
						base = (type == 24) ? 290 : 342;
						break;
					}
					case 4: {
						base = (type == 24) ? 269 : 337;
						break;
					}
					case 5: {
						base = (type == 24) ? 267 : 342;
						break;
					}
					case 11: {
						base = 286;
						break;
					}
				}
				// Outside idle and walking the fixed offsets are applied; while idle or walking a
				// raised figure is lifted instead.
				if (state != 0 && state != 1) {
					x -= offsetX;
					y -= offsetY;
				} else if (raised) {
					y -= raiseHeight;
				}
				this.drawAt(base + ((state == 5) ? this.frame % 2 : this.frame), x, y);
				if (state == 5) {
					drawEffect(g, x, y - height / 2, frame);
					return;
				}
				break;
			}
			case 27: {
				g.drawImage(GameData.uiSprite.getImageAt(55), this.posX + x, this.posY + y, 3);
				return;
			}
			case 29: {
				// Type 29 picks image 23 or 22 of the npc bank depending on MapScene.fullScreen.
				g.drawImage(getSprite(3, 10).getImageAt(MapScene.fullScreen ? 23 : 22), this.posX + x, this.posY + y - (raised ? raiseHeight : 0), 33);
				return;
			}
			case 30: {
				g.drawImage(getSprite(3, 10).getImageAt(21), this.posX + x, this.posY + y - (raised ? raiseHeight : 0), 33);
				// During the first two frames of state 5, type 30 also draws pub image 0 or 1
				// centred at mid-box height.
				if (this.state == 5 && this.frame < 2) {
					g.drawImage(getSprite(3, 100).getImageAt(0 + this.frame), this.posX + x, this.posY + y - this.boxHeight / 2, 3);
					return;
				}
				break;
			}
			case 31: {
				// frame runs 0 to 5, so frame / 2 picks the 14-pixel column 0, 1 or 2 and lifts
				// the image by the same amount: frame 5 uses x 28 and y - 13.
				PromoCanvas.drawImageAligned(GameData.uiSprite.getImageAt(10), this.posX + x, this.posY + y - 15 + this.frame / 2, 14 * (this.frame / 2), 0, 14, 27, 33);
				return;
			}
			case 32: {
				// Each dir maps to one fixed frame: 0 to 3, 1 to 1, 2 to 2, 3 to 0.
				switch (dir) {
					case 0: {
						base = 3;
						break;
					}
					case 1: {
						base = 1;
						break;
					}
					case 2: {
						base = 2;
						break;
					}
					case 3: {
						base = 0;
						break;
					}
				}
				Actor.spriteRenderer.setFrame(base);
				Actor.spriteRenderer.draw(this.posX + x - Actor.spriteRenderer.getWidth() - 23, this.posY + y - Actor.spriteRenderer.getHeight(), 20, 0);
				break;
			}
			case 33: {
				switch (state) {
					case 9: {
						// In state 9 even frames are skipped, so the object blinks; in state 16
						// nothing is drawn.
						if ((this.frame % 2) == 0x0) {
							return;
						}
						break;
					}
				}
				if (state != 16) {
					g.drawImage(MapView.objects.getImageAt(55), this.posX + x, this.posY + y, 33);
					return;
				}
				break;
			}
		}
	}

	public final void startFlash() {
		// Restarts the three-frame flash from its first frame.
		this.effectActive = true;
		this.effectFrame = 0;
	}

	public final void drawFlash(final int x, final int y) {
		if (!this.effectActive) {
			return;
		}
		// Each call draws one frame, 182 to 184, and advances, so the flash lasts three paint
		// calls.
		Actor.spriteRenderer.setFrame(182 + this.effectFrame);
		Actor.spriteRenderer.draw(x - Actor.spriteRenderer.getWidth(), y - Actor.spriteRenderer.getHeight(), 20, 0);
		++this.effectFrame;
		if (this.effectFrame > 2) {
			this.effectFrame = 0;
			this.effectActive = false;
		}
	}

	public final void setAction(final int action) {
		// Each action sets the base frame used in state 10 and how many frames that state lasts:
		// action 7 uses base 235 for 7 frames. Other values keep the previous settings.
		switch (this.action = action) {
			case 0: {
				this.hitWidth = 167;
				this.hitFrames = 3;
				break;
			}
			case 1:
			case 3:
			case 4: {
				this.hitWidth = 135;
				this.hitFrames = 2;
				break;
			}
			case 2: {
				this.hitWidth = 135;
				this.hitFrames = 2;
				break;
			}
			case 5: {
				this.hitWidth = 135;
				this.hitFrames = 2;
				break;
			}
			case 6: {
				this.hitWidth = 242;
				this.hitFrames = 3;
				break;
			}
			case 7: {
				this.hitWidth = 235;
				this.hitFrames = 7;
				break;
			}
			case 8: {
				this.hitWidth = 91;
				this.hitFrames = 2;
				break;
			}
			case 9: {
				this.hitWidth = 80;
				this.hitFrames = 2;
				break;
			}
			case 10: {
				this.hitWidth = 73;
				this.hitFrames = 7;
				break;
			}
			case 11: {
				this.hitWidth = 36;
				this.hitFrames = 2;
				break;
			}
			case 12:
			case 13: {
				this.hitWidth = 36;
				this.hitFrames = 2;
				break;
			}
		}
	}

	private void drawAt(final int frame, final int x, final int y) {
		Actor.spriteRenderer.setFrame(frame);
		// In battle poses x,y are already screen coordinates; type 24 is lifted 22 pixels.
		if (inBattlePose()) {
			Actor.spriteRenderer.draw(x - Actor.spriteRenderer.getWidth(), y - Actor.spriteRenderer.getHeight() - ((this.type == 24) ? 22 : 0), 20, 0);
		} else {
			// On the map the position is offset by x,y and the shifts; for dir 1 the sprite is
			// placed using span minus width, matching the different transform.
			final int drawX = this.posX + x - this.shiftX - ((this.dir == 1) ? (Actor.spriteRenderer.getSpan() - Actor.spriteRenderer.getWidth()) : Actor.spriteRenderer.getWidth());
			final int drawY = this.posY + y - this.shiftY - Actor.spriteRenderer.getHeight();
			// Transform 2 is used for dir 2 on type 24 and for dir 1 on every other type.
			final int transform = (this.type == 24) ? ((this.dir == 2) ? 2 : 0) : (this.dir == 1 ? 2 : 0);
			Actor.spriteRenderer.draw(drawX, drawY, 20, transform);
		}
	}

	public final void paintAction(final Graphics g) {
		if (!this.effectPending) {
			return;
		}
		// length is the sequence length in calls; baseFrame, when set, selects a generic effect
		// drawn at the hit point after the switch.
		int length = 0;
		int baseFrame = -1;
		switch (this.type) {
			case 0: {
				switch (this.action) {
					case 0: {
						// Length follows the trail's step count; the projectile and a second copy
						// 8 left and 4 up are drawn at the current trail point.
						length = this.trail.frameCount();
						g.drawImage(Actor.skillBank.getImageAt(40), this.trail.xAt(this.actFrame), this.trail.yAt(this.actFrame), 3);
						g.drawImage(Actor.skillBank.getImageAt(40), this.trail.xAt(this.actFrame) - 8, this.trail.yAt(this.actFrame) - 4, 3);
						break;
					}
					case 1: {
						// The first 15 steps show the projectile in flight, then frames 207 and
						// 208 alternate; done is raised at step 14.
						length = 25;
						if (this.actFrame <= 14) {
							Actor.spriteRenderer.setFrame(207 + ((this.actFrame == 0) ? 0 : 1));
							Actor.spriteRenderer.draw(this.trail.xAt(this.actFrame) - Actor.spriteRenderer.getWidth(), this.trail.yAt(this.actFrame) - Actor.spriteRenderer.getHeight(), 17, 0);
						} else if (this.actFrame > 14) {
							Actor.spriteRenderer.setFrame(207 + this.actFrame % 2);
							Actor.spriteRenderer.draw(this.trail.xAt(this.actFrame) - Actor.spriteRenderer.getWidth(), this.trail.yAt(this.actFrame) - Actor.spriteRenderer.getHeight(), 17, 0);
						}
						if (this.actFrame == 14) {
							this.done = true;
						}
						break;
					}
					case 2: {
						length = 22;
						Actor.spriteRenderer.setFrame(185 + this.actFrame);
						// A fixed effect at x 160 on battle row 1, frames from 185, with done at
						// step 14.
						Actor.spriteRenderer.draw(160 - Actor.spriteRenderer.getWidth(), BattleScene.rowY[1] - this.height / 2 - Actor.spriteRenderer.getHeight(), 20, 0);
						if (this.actFrame == 14) {
							this.done = true;
						}
						break;
					}
					case 3: {
						length = 8;
						baseFrame = 127;
						break;
					}
					case 4: {
						length = 8;
						baseFrame = 159;
						break;
					}
					case 5: {
						length = 27;
						if (this.actFrame <= 14) {
							// Frame 50 moves along the trail for 15 steps, then frames from 52
							// play at the hit point, 25 pixels to the left.
							Actor.spriteRenderer.setFrame(50);
							Actor.spriteRenderer.draw(this.trail.xAt(this.actFrame) - Actor.spriteRenderer.getWidth(), this.trail.yAt(this.actFrame) - Actor.spriteRenderer.getHeight(), 17, 0);
						} else if (this.actFrame > 14) {
							Actor.spriteRenderer.setFrame(51 + (this.actFrame - 14));
							Actor.spriteRenderer.draw(this.hitX - Actor.spriteRenderer.getWidth() - 25, this.hitY - Actor.spriteRenderer.getHeight(), 20, 0);
						}
						if (this.actFrame == 14) {
							this.done = true;
						}
						break;
					}
					case 6: {
						length = this.trail.frameCount();
						g.drawImage(Actor.skillBank.getImageAt(7), this.trail.xAt(this.actFrame), this.trail.yAt(this.actFrame), 3);
						break;
					}
				}
				break;
			}

			case 1: {
				switch (this.action) {
					case 7: {
						length = this.trail.frameCount();
						// Images 78 and 79 alternate along the trail.
						g.drawImage(Actor.skillBank.getImageAt(78 + this.actFrame % 2), this.trail.xAt(this.actFrame), this.trail.yAt(this.actFrame), 33);
						break;
					}
					case 8: {
						length = 25;
						if (this.actFrame <= 14) {
							Actor.spriteRenderer.setFrame(93);
							Actor.spriteRenderer.draw(this.trail.xAt(this.actFrame) - Actor.spriteRenderer.getWidth(), this.trail.yAt(this.actFrame) - Actor.spriteRenderer.getHeight(), 20, 0);
						} else if (this.actFrame > 14) {
							// After step 14 frames 94 to 96 cycle, drawn 50 pixels lower.
							Actor.spriteRenderer.setFrame(94 + this.actFrame % 3);
							Actor.spriteRenderer.draw(this.trail.xAt(this.actFrame) - Actor.spriteRenderer.getWidth(), this.trail.yAt(this.actFrame) - Actor.spriteRenderer.getHeight() + 50, 17, 0);
						}
						if (this.actFrame == 14) {
							this.done = true;
						}
						break;
					}
					case 9: {
						length = 25;
						Actor.spriteRenderer.setFrame(82 + this.actFrame % 4);
						Actor.spriteRenderer.draw(this.trail.xAt(this.actFrame) - Actor.spriteRenderer.getWidth(), this.trail.yAt(this.actFrame) - Actor.spriteRenderer.getHeight(), 17, 0);
						if (this.actFrame == 14) {
							this.done = true;
						}
						break;
					}
					case 11: {
						length = 8;
						baseFrame = 127;
						break;
					}
					case 12: {
						length = 10;
						// Only the first five steps draw, but done is raised at step 6 and the
						// sequence runs to its length.
						if (this.actFrame < 5) {
							Actor.spriteRenderer.setFrame(105 + this.actFrame);
							Actor.spriteRenderer.draw(160 - Actor.spriteRenderer.getWidth(), BattleScene.rowY[1] - Actor.spriteRenderer.getHeight(), 20, 0);
						}
						if (this.actFrame == 6) {
							this.done = true;
						}
						break;
					}
					case 13: {
						length = 10;
						if (this.actFrame < 5) {
							Actor.spriteRenderer.setFrame(86 + this.actFrame);
							Actor.spriteRenderer.draw(160 - Actor.spriteRenderer.getWidth(), BattleScene.rowY[1] - Actor.spriteRenderer.getHeight(), 20, 0);
						}
						if (this.actFrame == 6) {
							this.done = true;
						}
						break;
					}
				}
				break;
			}

			case 19: {
				length = this.trail.frameCount();
				// Type 19 draws two ballp images along its trail; they come from the bank
				// getSprite loads for id 50.
				g.drawImage(Actor.ballpBank.getImageAt(25), this.trail.xAt(this.actFrame), this.trail.yAt(this.actFrame), 3);
				g.drawImage(Actor.ballpBank.getImageAt(26), this.trail.xAt(this.actFrame) - 3, this.trail.yAt(this.actFrame) - 4, 20);
				break;
			}
			case 24: {
				// Type 24 plays 14 steps of frames from 310 at the hit point.
				length = 14;
				baseFrame = 310;
				break;
			}
		}
		// Drawing happens before the counters advance, so the last index drawn is length - 2: with
		// length 8, steps 0 to 6 are shown and the seventh advance ends it.
		if (length > 0) {
			if (baseFrame != -1) {
				Actor.spriteRenderer.setFrame(baseFrame + this.actFrame);
				Actor.spriteRenderer.draw(this.hitX - Actor.spriteRenderer.getWidth(), this.hitY - Actor.spriteRenderer.getHeight(), 20, 0);
			}
			++this.actTick;
			++this.actFrame;
			// Type 24 raises done at step 10 of its 14, before the effect finishes.
			if (this.type == 24 && this.actFrame == length - 4) {
				this.done = true;
			}
			// Ending the sequence clears effectPending and raises done for some types; type 19
			// also returns to state 3, which ends the attack state that update left it in.
			if (this.actFrame >= length - 1) {
				this.actFrame = 0;
				this.effectPending = false;
				switch (this.type) {
					case 0: {
						switch (this.action) {
							case 0:
							case 6: {
								this.done = true;
								break;
							}
						}
						return;
					}
					case 1: {
						switch (this.action) {
							case 7: {
								this.done = true;
								break;
							}
						}
						break;
					}
					case 19: {
						this.done = true;
						this.setState((byte) 3);
						return;
					}
				}
			}
		}
	}

	private void spawnTrail(final int x, final int y, final int toX, final int toY, final int steps) {
		// The trail object is reused so that repeated attacks do not allocate new ones.
		if (this.trail == null) {
			this.trail = new Trail(x, y, toX, toY, steps);
			return;
		}
		this.trail.reset(x, y, toX, toY, steps);
	}

	//==================================================================
	// UPDATE	
	//==================================================================

	public final void reset() {
		// Returns the figure to its home and starting direction and marks it pending spawn with
		// delay 3; if it was already in state 0, setState leaves tick and frame as they were.
		this.posX = this.homeX;
		this.posY = this.homeY;
		this.dir = this.initDir;
		this.setState((byte) 0);
		this.visible = true;
		this.pendingSpawn = true;
		this.delay = 3;
	}

	public final void update() {
		// Hidden figures are frozen except in battle poses.
		if (!this.visible && !inBattlePose()) {
			return;
		}
		switch (type) {

			case 0:
			case 1:
			case 2: {
				switch (state) {
					case 0: {
						// Idle types 0 to 2 animate only while raised, one frame per two ticks
						// over four frames.
						if (raised) {
							++tick;
							if (tick % 2 == 0) {
								frame = (frame + 1) % 4;
							}
						} else {
							frame = 0;
						}
						break;
					}
					// Six frames at two ticks each: frame passes 5 at tick 12 and the figure
					// returns to idle.
					case 14:
						++tick;
						if (tick % 2 == 0) {
							++frame;
							if (frame > 5) {
								this.setState((byte) 0);
							}
						}
						break;

					// One frame per update; after frame 8 the figure returns to idle.
					case 13:
						++frame;
						if (frame > 7) {
							this.setState((byte) 0);
							break;
						}
						break;

					case 1: {
						++tick;
						if (tick % 2 == 0) {
							frame = (frame + 1) % 4;
						}
						// when blocked, pick the side to slide around the obstacle
						int slide = -1;
						if (blocked) {
							final MapView tileMap = map.tileMap;
							switch (dir) {
								case 0:
								case 3: {
									// Moving along y, two points just inside the box's right and
									// left edges are tested one step ahead. If both are blocked
									// there is no slide, if one is free the slide goes to that
									// side, and if both are free the side is chosen by comparing
									// posX with left + tileWidth/2. Slide uses dir codes, 1 toward
									// smaller x and 2 toward larger x.
									final boolean free = tileMap.isFree(posX + boxWidth / 2 - 1, (dir == 3) ? (posY + speed) : (posY - boxHeight - speed));
									final boolean free2 = tileMap.isFree(posX - boxWidth / 2 + 1, (dir == 3) ? (posY + speed) : (posY - boxHeight - speed));
									if (!free && !free2) {
										slide = -1;
										break;
									}
									slide = (free && free2) ? ((posX > tileMap.left + tileMap.tileWidth / 2) ? 2 : 1) : (free ? 2 : (free2 ? 1 : -1));
									break;
								}
								case 1:
								case 2: {
									// Moving along x, the same test uses points just inside the
									// bottom and top edges; the slide is 0 toward smaller y or 3
									// toward larger y.
									final boolean free3 = tileMap.isFree((dir == 1) ? (posX - boxWidth / 2 - speed) : (posX + boxWidth / 2 + speed), posY - 1);
									final boolean free4 = tileMap.isFree((dir == 1) ? (posX - boxWidth / 2 - speed) : (posX + boxWidth / 2 + speed), posY - boxHeight + 1);
									if (!free3 && !free4) {
										slide = -1;
										break;
									}
									slide = (free3 && free4) ? ((posY - boxHeight / 2 > tileMap.top + tileMap.tileHeight / 2) ? 3 : 0) : (free3 ? 3 : (free4 ? 0 : -1));
									break;
								}
								default: {
									slide = -1;
									break;
								}
							}
						}
						// With a slide chosen the move becomes diagonal: the step along dir plus
						// one step toward the free side.
						switch (dir) {
							case 0: {
								moveBy((slide == -1) ? 0 : ((slide == 1) ? (-speed) : speed), -speed);
								break;
							}
							case 1: {
								moveBy(-speed, (slide == -1) ? 0 : ((slide == 0) ? (-speed) : speed));
								break;
							}
							case 2: {
								moveBy(speed, (slide == -1) ? 0 : ((slide == 0) ? (-speed) : speed));
								break;
							}
							case 3: {
								moveBy((slide == -1) ? 0 : ((slide == 1) ? (-speed) : speed), speed);
								break;
							}
						}
						break;
					}
					// Two-frame loop advancing every other tick.
					case 3:
					case 9:
						++tick;
						if (tick % 2 == 0) {
							frame = (frame + 1) % 2;
						}
						break;

					case 15:
					case 4:
						// Type 2 advances one frame per update: in state 4 done is raised at frame
						// 5 and the attack ends at frame 8, while state 15 returns to idle at
						// frame 8.
						if (type == 2) {
							++tick;
							++frame;
							if (state == 4) {
								if (frame == 5) {
									done = true;
								}
								if (frame >= 8) {
									setState((byte) 3);
									done = false;
								}
							} else if (frame >= 8) {
								this.setState((byte) 0);
							}
						} else {
							// Other types show frame 1 on ticks 4 and 5, raise done at tick 4 and
							// return to state 3 at tick 6 with done cleared, whether they were in
							// state 4 or 15.
							++tick;
							if (tick > 3 && tick <= 5) {
								frame = 1;
								if (tick == 4) {
									done = true;
								}
							} else if (tick > 5) {
								this.setState((byte) 3);
								done = false;
							}
						}
						break;

					case 5:
						updateHurt();
						break;

					case 6: {
						// Type 0 rises for 15 ticks, shiftY adding tick/3 each time for a total of
						// 35, while shiftX grows by 10 per tick; at tick 26 it lands and stops
						// being raised.
						if (type == 0) {
							++tick;
							if (tick <= 15) {
								shiftY += tick / 3;
							}
							shiftX += 10;
							if (tick >= 26) {
								this.raised = false;
								this.setState((byte) 0);
							}
						} else {
							// Other types rise 35 pixels over ticks 1 to 15, then subtract
							// (tick-15)/3, which also totals 35, so shiftY is back to 0 at tick 30
							// when the state ends.
							++tick;
							if (tick <= 15) {
								shiftY += tick / 3;
							} else {
								shiftY -= (tick - 15) / 3;
							}
							if (tick >= 30) {
								this.setState((byte) 0);
							}
						}
						break;
					}
					case 7:
						++tick;
						if (tick % 2 == 0) {
							frame = (frame + 1) % 2;
						}
						break;

					// Four frames at two ticks each, then the figure moves to state 7.
					case 8:
						++tick;
						if (tick % 2 == 0) {
							++frame;
							if (frame > 3) {
								this.setState((byte) 7);
							}
						}
						break;

					case 10: {
						++tick;
						// When frame reaches hitFrames the figure goes back to state 3 first, and
						// the action then decides where the effect starts. Action 1, for example,
						// runs a 14-step trail from (aimX+30, aimY+20) to (hitX-15, hitY+20).
						// Action 10 starts no effect.
						if (tick % 2 == 0) {
							++frame;
							if (frame >= hitFrames) {
								setState((byte) 3);
								switch (action) {
									case 0: {
										effectPending = true;
										spawnTrail(aimX, aimY, hitX, hitY, 5);
										break;
									}
									case 1: {
										effectPending = true;
										spawnTrail(aimX + 30, aimY + 20, hitX - 15, hitY + 20, 14);
										break;
									}
									// Actions 2, 3, 4, 11, 12 and 13 need no trail; paintAction
									// draws them at fixed points or at the hit point.
									case 2: {
										effectPending = true;
										break;
									}
									case 3: {
										effectPending = true;
										break;
									}
									case 4: {
										effectPending = true;
										break;
									}
									case 5: {
										effectPending = true;
										spawnTrail(aimX + 35, aimY, hitX, hitY - 100, 14);
										break;
									}
									case 6: {
										effectPending = true;
										spawnTrail(aimX, aimY, hitX, hitY, 5);
										break;
									}
									case 8: {
										effectPending = true;
										spawnTrail(aimX + 35, aimY, hitX, hitY - 50, 14);
										break;
									}
									case 11: {
										effectPending = true;
										break;
									}
									case 12: {
										effectPending = true;
										break;
									}
									case 13: {
										effectPending = true;
										break;
									}
									case 9: {
										effectPending = true;
										spawnTrail(aimX + 60 + 32, aimY + height / 2, hitX + 32, hitY, 14);
										break;
									}
									case 7: {
										effectPending = true;
										spawnTrail(aimX + 35, aimY + height / 2, hitX - 15, hitY, 10);
										break;
									}
								}
							}
						}
						break;
					}
				}
				break;
			}

			case 3:
			case 4:
			case 5:
			case 6: {
				switch (state) {
					case 0: {
						frame = 0;
						break;
					}
					case 14:
						++tick;
						if (tick % 2 == 0) {
							++frame;
							if (frame > 5) {
								this.setState((byte) 0);
							}
						}
						break;

					// These types stay on frame 0 in state 7.
					case 7:
						frame = 0;
						break;

					case 8: {
						// Frame 0 on the first tick and 1 from the second; after tick 5 the figure
						// moves to state 7.
						++tick;
						if (tick < 2) {
							frame = 0;
						} else {
							frame = 1;
						}
						if (tick > 5) {
							this.setState((byte) 7);
						}
						break;
					}
					case 1: {
						++tick;
						if (tick % 2 == 0) {
							frame = (frame + 1) % 4;
						}
						switch (dir) {
							case 0: {
								moveBy(0, -speed);
								break;
							}
							case 1: {
								moveBy(-speed, 0);
								break;
							}
							case 2: {
								moveBy(speed, 0);
								break;
							}
							case 3: {
								moveBy(0, speed);
								break;
							}
						}
						break;
					}
				}
				break;
			}

			case 7:
			case 8:
			case 9:
			case 10:
			case 11: {
				++tick;
				// Types 7 to 11 blink: frame 1 on 4 of every 25 ticks (tick % 25 from 21 to 24),
				// frame 0 otherwise.
				this.frame = (tick % 25 < 21) ? 0 : 1;
				break;
			}

			case 12:
			case 14:
			case 15: {
				switch (state) {
					case 0: {
						frame = 0;
						break;
					}
					case 1: {
						++tick;
						if (tick % 2 == 0) {
							frame = (frame + 1) % 4;
						}
						switch (dir) {
							case 0: {
								moveBy(0, -speed);
								break;
							}
							case 1: {
								moveBy(-speed, 0);
								break;
							}
							case 2: {
								moveBy(speed, 0);
								break;
							}
							case 3: {
								moveBy(0, speed);
								break;
							}
						}
						break;
					}
				}
				break;
			}

			case 13: {
				frame = 0;
				break;
			}

			case 18:
			case 21:
			case 23:
			case 26: {
				switch (state) {
					case 0: {
						frame = 0;
						break;
					}
					case 3:
						++tick;
						if (tick % 2 == 0) {
							// Types 23 and 26 have two idle-attack frames, the others four.
							frame = (frame + 1) % ((this.type != 23 && this.type != 26) ? 4 : 2);
						}
						break;

					case 4:
						// Type 18 holds frame 0 for three ticks, then advances on even ticks
						// (frame 1 at tick 4, 3 at tick 8), raises done at tick 4 and returns to
						// state 3 after tick 8.
						if (this.type == 18) {
							++tick;
							if (tick <= 3) {
								frame = 0;
							} else if (tick > 3) {
								if (tick % 2 == 0) {
									++frame;
								}
								if (tick == 4) {
									done = true;
								}
							}
							if (tick > 8) {
								this.setState((byte) 3);
								this.done = false;
							}
							break;
						} else if (this.type == 21 || this.type == 23 || this.type == 26) {
							// Types 21, 23 and 26 advance one frame per update; done rises at
							// frame 3, or at frame 1 for type 26, and the attack ends at frame 6,
							// or 5 for 23 and 26.
							++frame;
							if (frame == ((this.type == 26) ? 1 : 3)) {
								this.done = true;
							}
							if (frame >= ((this.type != 23 && this.type != 26) ? 6 : 5)) {
								this.setState((byte) 3);
								this.done = false;
								break;
							}
							break;
						}
						break;
					case 5:
						updateHurt();
						break;
					case 1:
						++tick;
						if (tick % 2 == 0) {
							frame = (frame + 1) % 4;
						}
						switch (dir) {
							case 0: {
								moveBy(0, -speed);
								break;
							}
							case 1: {
								moveBy(-speed, 0);
								break;
							}
							case 2: {
								moveBy(speed, 0);
								break;
							}
							case 3: {
								moveBy(0, speed);
								break;
							}
						}
						break;
				}
				// wandering inside the spawn area
				if (category == 3) {
					if (state == 0) {
						++waitTimer;
						// The wait is compared with a new random limit on every update, so the
						// pause before walking varies; the new direction is a random 0 to 3.
						if (waitTimer > GameCanvas.randomRange(1, 30)) {
							GameCanvas.randomRange(0x0, 200);
							dir = (byte) GameCanvas.randomRange(0, 3);
							this.setState((byte) 1);
							waitTimer = 0x0;
						}
					} else if (state == 1) {
						// The wander box is checked after the move, so the figure may step past a
						// bound once before it is snapped back and stopped.
						switch (dir) {
							case 0: {
								if (posY <= minY) {
									posY = minY;
									this.setState((byte) 0);
									break;
								}
								break;
							}
							case 1: {
								if (posX <= minX) {
									posX = minX;
									this.setState((byte) 0);
									break;
								}
								break;
							}
							case 2: {
								if (posX >= maxX) {
									posX = maxX;
									this.setState((byte) 0);
									break;
								}
								break;
							}
							case 3: {
								if (posY >= maxY) {
									posY = maxY;
									this.setState((byte) 0);
									break;
								}
							}
							default: {
								break;
							}
						}
					}
				}
				break;
			}

			case 19:
			case 20:
			case 22: {
				switch (state) {
					case 0:
					case 1: {
						frame = 0;
						break;
					}
					case 3:
						++tick;
						if (tick % 2 == 0) {
							frame = (frame + 1) % 2;
						}
						break;

					case 4:
						// Type 19 switches to frame 1 from tick 4 and starts a 5-step trail at
						// tick 4; it stays in state 4 until paintAction finishes the trail and
						// returns it to state 3.
						if (type == 19) {
							++tick;
							if (tick <= 3) {
								frame = 0;
							} else if (tick > 3) {
								frame = 1;
								if (tick == 4) {
									effectPending = true;
									spawnTrail(aimX, aimY, hitX, hitY, 5);
								}
							}
						} else if (type == 22 || type == 20) {
							// Types 20 and 22 advance one frame per update, raise done at frame 3
							// and end the attack at frame 5.
							++frame;
							if (frame == 3) {
								this.done = true;
							}
							if (frame >= 5) {
								this.setState((byte) 3);
								this.done = false;
							}
						}
						break;

					case 5:
						this.updateHurt();
						break;
				}
				break;
			}

			case 24:
			case 25: {
				switch (state) {
					case 0:
					case 1:
					case 3: {
						// States 0, 1 and 3 share the four-frame loop; only state 1 also moves.
						++tick;
						if (tick % 2 == 0) {
							frame = (frame + 1) % 4;
						}
						if (state == 1) {
							switch (dir) {
								case 0: {
									moveBy(0, -speed);
									break;
								}
								case 1: {
									moveBy(-speed, 0);
									break;
								}
								case 2: {
									moveBy(speed, 0);
									break;
								}
								case 3: {
									moveBy(0, speed);
									break;
								}
							}
							break;
						}
						break;
					}
					case 4: {
						// Type 25 raises done at frame 2 and ends at frame 5; type 24 runs 17
						// frames and then sets effectPending, which starts its frame-310 sequence
						// in paintAction.
						++frame;
						if (type == 25) {
							if (frame == 2) {
								done = true;
							}
						}
						if (frame >= ((this.type == 24) ? 17 : 5)) {
							if (type == 24) {
								effectPending = true;
							}
							this.setState((byte) 3);
							this.done = false;
							break;
						}
						break;
					}
					case 5: {
						this.updateHurt();
						break;
					}
					case 11: {
						++tick;
						if (tick % 2 == 0) {
							frame = (frame + 1) % 4;
						}
						break;
					}
					case 12: {
						// The lift shrinks by a factor of (5-frame)/5 every other tick: 15 becomes
						// 12, 7, 2, 0, then at frame 5 the figure lands with raised cleared.
						++tick;
						if (tick % 2 == 0) {
							++frame;
							raiseHeight *= 5 - frame;
							raiseHeight /= 5;
							if (frame > 4) {
								this.setState((byte) 0);
								this.raised = false;
								raiseHeight = 0;
							}
							break;
						}
						break;
					}
				}
				break;
			}

			case 29:
			case 30:
			case 32: {
				switch (state) {
					// Five frames of hurt at two ticks each, then back to idle.
					case 5: {
						++tick;
						if (tick % 2 == 0) {
							++frame;
							if (frame > 4) {
								this.setState((byte) 0);
							}
						}
						break;
					}
					case 1: {
						switch (dir) {
							case 0: {
								moveBy(0, -speed);
								break;
							}
							case 1: {
								moveBy(-speed, 0);
								break;
							}
							case 2: {
								moveBy(speed, 0);
								break;
							}
							case 3: {
								moveBy(0, speed);
								break;
							}
						}
						break;
					}
					case 12: {
						++tick;
						// Same landing as above; for type 30 a lift of 30 goes 24, 14, 5, 1, 0.
						if (tick % 2 == 0) {
							++frame;
							raiseHeight *= 5 - frame;
							raiseHeight /= 5;
							if (frame > 4) {
								this.setState((byte) 0);
								this.raised = false;
								raiseHeight = 0;
							}
							break;
						}
						break;
					}
				}
				break;
			}

			case 31: {
				// Type 31 loops six frames, one per update, which paint turns into three columns.
				frame = (frame + 1) % 6;
				break;
			}

			case 33: {
				// Six frames at two ticks each, then state 16, in which paint draws nothing.
				if (state == 9) {
					++tick;
					if (tick % 2 == 0) {
						++frame;
						if (frame > 5) {
							this.setState((byte) 16);
						}
					}
					break;
				}
				break;
			}
		}
		// Runs after the type-specific step. Passing the limit in the current dir snaps the
		// position to it and stops the figure: dir 2 with limitX 200 and posX 203 ends at 200.
		// Until then state 1 is kept on.
		if (clamped) {
			boolean b = false;
			switch (this.dir) {
				case 0: {
					if (this.posY < this.limitY) {
						(this).posY = this.limitY;
						b = true;
						break;
					}
					break;
				}
				case 1: {
					if (this.posX < this.limitX) {
						(this).posX = this.limitX;
						b = true;
						break;
					}
					break;
				}
				case 2: {
					if (this.posX > this.limitX) {
						(this).posX = this.limitX;
						b = true;
						break;
					}
					break;
				}
				case 3: {
					if (this.posY > this.limitY) {
						(this).posY = this.limitY;
						b = true;
						break;
					}
					break;
				}
			}
			if (b) {
				this.stopMoving();
				this.clamped = false;
			} else {
				this.setState((byte) 1);
			}
		}
	}

	private void updateHurt() {
		// Mode 0 shows frame 0 on the first tick, then frame 1, and ends when tick exceeds
		// frameLimit + 1, so a limit of 4 ends at tick 6.
		switch (mode) {
			case 0: {
				++tick;
				if (tick < 2) {
					frame = 0;
				} else {
					frame = 1;
				}
				if (tick > frameLimit + 1) {
					this.setState((byte) 3);
					break;
				}
				break;
			}

			case 1:
			// Modes 1 and 2 advance one frame per update and end once frame reaches frameLimit, so
			// a limit of 3 gives frames 1, 2, 3.
			case 2: {
				++frame;
				if (frame > frameLimit - 1) {
					this.setState((byte) 3);
					break;
				}
				break;
			}
		}
	}

	private void moveBy(final int dx, final int dy) {
		// Each axis is handled on its own, x before y. A move is refused if any pixel row strictly
		// inside the box is blocked at the new right edge; the box is then snapped onto the
		// 24-pixel grid.
		if (dx > 0) {
			boolean b = false;
			for (int i = this.posY - this.boxHeight + 1; i <= this.posY - 1; ++i) {
				if (!this.map.tileMap.isFree(this.posX + this.boxWidth / 2 + dx, i)) {
					b = true;
					break;
				}
			}
			if (b) {
				(this).posX = (this.posX + this.boxWidth / 2 + dx) / 24 * 24 - this.boxWidth / 2 + this.map.tileMap.left;
				// Only non-zero categories stop walking on a wall; category 0 stays in state 1 so
				// the slide logic can steer around the obstacle.
				if (this.category != 0) {
					this.setState((byte) 0);
				}
				// blocked ends up reflecting the last non-zero axis handled in this call.
				this.blocked = true;
			} else {
				this.posX += dx;
				this.blocked = false;
			}
		}
		if (dx < 0) {
			boolean b2 = false;
			for (int j = this.posY - this.boxHeight + 1; j <= this.posY - 1; ++j) {
				if (!this.map.tileMap.isFree(this.posX - this.boxWidth / 2 + dx, j)) {
					b2 = true;
					break;
				}
			}
			if (b2) {
				(this).posX = (this.posX - this.boxWidth / 2 + dx) / 24 * 24 + 24 + this.boxWidth / 2 - (24 - this.map.tileMap.left - this.map.tileMap.tileWidth);
				if (this.category != 0) {
					this.setState((byte) 0);
				}
				this.blocked = true;
			} else {
				this.posX += dx;
				this.blocked = false;
			}
		}
		if (dy > 0) {
			boolean b3 = false;
			for (int k = this.posX - this.boxWidth / 2 + 1; k <= this.posX + this.boxWidth / 2 - 1; ++k) {
				if (!this.map.tileMap.isFree(k, this.posY + dy)) {
					b3 = true;
					break;
				}
			}
			if (b3) {
				(this).posY = (this.posY + dy) / 24 * 24 + this.map.tileMap.top;
				if (this.category != 0) {
					this.setState((byte) 0);
				}
				this.blocked = true;
			} else {
				this.posY += dy;
				this.blocked = false;
			}
		}
		if (dy < 0) {
			boolean b4 = false;
			for (int l = this.posX - this.boxWidth / 2 + 1; l <= this.posX + this.boxWidth / 2 - 1; ++l) {
				if (!this.map.tileMap.isFree(l, this.posY - this.boxHeight + dy)) {
					b4 = true;
					break;
				}
			}
			if (b4) {
				(this).posY = (this.posY - this.boxHeight + dy) / 24 * 24 + 24 + this.boxHeight - (24 - this.map.tileMap.top - this.map.tileMap.tileHeight);
				if (this.category != 0) {
					this.setState((byte) 0);
				}
				this.blocked = true;
			} else {
				this.posY += dy;
				this.blocked = false;
			}
		}
		// While the map is paused the figure is not kept inside the map's edges.
		if (this.map.paused) {
			return;
		}
		// Keeps the box inside 0 to width-1 horizontally and the bottom at or above height-1, with
		// the top not above 0.
		if (this.posX - this.boxWidth / 2 < 0) {
			this.posX = this.boxWidth / 2;
		}
		if (this.posX + this.boxWidth / 2 > this.map.tileMap.getWidth() - 1) {
			this.posX = this.map.tileMap.getWidth() - 1 - this.boxWidth / 2;
		}
		if (this.posY - this.boxHeight < 0) {
			this.posY = this.boxHeight;
		}
		if (this.posY > this.map.tileMap.getHeight() - 1) {
			this.posY = this.map.tileMap.getHeight() - 1;
		}
	}

	public final void setDirection(final int keyCode) {
		boolean b = false;
		// Only category 0 figures respond to keys.
		if (this.category != 0) {
			return;
		}
		// Each direction has two accepted key codes; any other code leaves dir unchanged and does
		// not start walking.
		switch (keyCode) {
			case -1:
			case 116: {
				b = true;
				this.dir = (byte) 0;
				break;
			}
			case -2:
			case 98: {
				b = true;
				this.dir = (byte) 3;
				break;
			}
			case -3:
			case 102: {
				b = true;
				this.dir = (byte) 1;
				break;
			}
			case -4:
			case 104: {
				b = true;
				this.dir = (byte) 2;
				break;
			}
		}
		// Already walking figures stay in state 1 without a restart, so the walk animation
		// continues when the direction changes.
		if (b) {
			this.setState((byte) 1);
		}
	}

	public final void onKeyRelease(final int n) {
		if (this.category != 0) {
			return;
		}
		// Every released code other than 268435455 stops the walk.
		if (n != 268435455) {
			this.stopMoving();
		}
	}

	public final void stopMoving() {
		// Only walking is cancelled; other states keep running, but blocked is always cleared.
		if (this.state == 1) {
			this.setState((byte) 0);
		}
		this.blocked = false;
	}

	public final void levelUp() {
		// The cost of the next level is taken from exp, never going below 0: going from level 1 to
		// 2 costs expForLevel(2) = 10.
		exp -= Actor.expForLevel(level + 1);
		if (exp < 0) {
			exp = 0;
		}
		++(this).level;
		++(this).strength;
		++(this).intelligence;
		++(this).agility;
		++(this).vitality;
		(this).hp = maxHp();
		statPoints += 3;
	}

	public static int expForLevel(int level) {
		// Roughly 15 more per level, with 15 extra every 8 levels: level 2 costs 10, level 3 costs
		// 25 and level 8 costs (20+180+30)/2 = 115.
		return (20 + (level - 2) * 30 + level / 8 * 30) / 2;
	}

	private static Image createBlob(final int width, final int height, final int shape) {
		// Shape 0 draws an ellipse and shape 1 a rounded rectangle with 4-pixel corners; any other
		// value leaves the whole image transparent.
		final Image tmp = Image.createImage(width, height);
		final Graphics g = tmp.getGraphics();
		g.setColor(16777215);
		g.fillRect(0, 0, width, height);
		g.setColor(0);
		if (shape == 0) {
			g.fillArc(0, 0, width, height, 0, 360);
		} else if (shape == 1) {
			g.fillRoundRect(0, 0, width, height, 4, 4);
		}
		final int[] rgb = new int[width * height];
		tmp.getRGB(rgb, 0, width, 0, 0, width, height);
		// Same conversion as the bar image: white becomes fully transparent and the black shape
		// gets alpha 0x7F.
		for (int y = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				final int idx = y * width + x;
				rgb[idx] &= 16777215;
				if ((rgb[idx] & 16777215) == 0x0) {
					rgb[idx] |= 2130706432;
				}
			}
		}
		return Image.createRGBImage(rgb, width, height, true);
	}

	static {
		// Base stats for types 0 to 2 in type order, read by init and by maxHp and maxMp.
		Actor.baseHp = new int[] {
				220,
				200,
				250
		};
		Actor.baseMp = new int[] {
				200,
				230,
				250
		};
		baseAgility = new int[] {
				11,
				12,
				37
		};
		baseStrength = new int[] {
				13,
				10,
				13
		};
		baseIntelligence = new int[] {
				9,
				15,
				9
		};
		baseVitality = new int[] {
				14,
				11,
				14
		};
	}
}
