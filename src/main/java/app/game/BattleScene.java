/*
 * Runs one turn-based fight between up to three heroes and up to three enemies, kept in a six-slot
 * units array where slots 0–2 are heroes and slots 3–5 are enemies, with one hero row and one
 * enemy row per slot index. The host calls update and paint once per frame and passes keys to
 * handleKey, and all three switch on the phase field, which only setPhase changes (apart from a
 * few writes to previousPhase). Each living hero picks a command from a radial menu into commands;
 * after the last one, advanceTurn starts the sort phase. In that phase living units are ordered by
 * agility and calculateActions plays one unit's action frame by frame until every unit has acted,
 * then the menu opens again. update checks every frame whether either side is wiped out; victory
 * pays out exp and money, and endBattle copies the heroes back into the map scene.
 */
package app.game;

import app.display.DialogManager;
import app.display.GameCanvas;
import app.graphics.ImageHelper;
import app.script.ScriptEngine;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds every piece of state for a single fight: the unit slots, each hero's chosen command, the
 * turn order, the floating damage numbers and the timers behind the menu, banner, dim and shake
 * effects.
 */
public final class BattleScene {

    /**
     * The values of phase. setPhase runs the setup for each one, and update, paint and handleKey
     * each switch on it to choose what to do per frame or per key.
     */
    private static final int PHASE_MENU     = 0;
    private static final int PHASE_SORT     = 1;
    private static final int PHASE_ENEMY_SEL = 2;
    private static final int PHASE_PLAYER_SEL = 3;
    private static final int PHASE_SHOP = 4;
    private static final int PHASE_ITEM_MENU = 5;
    private static final int PHASE_SKILL_MENU = 6;
    private static final int PHASE_ESCAPE   = 7;
    private static final int PHASE_VICTORY  = 8;
    private static final int PHASE_DEFEAT   = 9;
    private static final int PHASE_ANIM     = 10;

    /**
     * Number of unit slots, three heroes plus three enemies. The turn-order and damage arrays are
     * sized by it, and actionIndex reaching it ends a round.
     */
    private static final int ACTION_NUM = 6;
    /**
     * world.skills is a flat array in which hero h's skill s sits at h * SKILLS_PER_HERO + s. A
     * lone hero always uses row 0, even though it stands in slot 1.
     */
    private static final int SKILLS_PER_HERO = 7;
    /**
     * Number of hero slots. setPhase also uses it as the number of enemy rows when it preselects
     * an enemy.
     */
    private static final int PARTY_SIZE = 3;

    /**
     * Hero x positions, indexed like rowY. The middle row stands 24 pixels further forward than
     * the outer two.
     */
    private static int[] partyX = {36, 60, 36};
    /**
     * Enemy x positions, mirroring partyX across the 320-pixel-wide screen.
     */
    private static int[] enemyX = {284, 260, 284};
    /**
     * Baseline y of each of the three rows. A hero and an enemy with the same row index share it.
     */
    public  static final int[] rowY   = {105, 145, 185};

    // phase fields
    private int phase;
    /**
     * setPhase stores the phase being left here. The skill and item menus overwrite it with the
     * phase to go to next, and the -7 key in the selection phases goes back to whatever it holds.
     */
    public int previousPhase;
    /**
     * Hero slot currently choosing a command. It indexes commands and places the menu cursor.
     */
    private int activeIndex;
    /**
     * Enemy row 0–2 under the selection arrow. Add 3 to get its units slot.
     */
    private int selectedEnemy;
    /**
     * Hero slot 0–2 under the selection arrow when an item or support skill needs a target.
     */
    private int selectedPlayer;
    /**
     * Position in order during the sort phase. calculateActions increments it when an action
     * finishes, and the sort phase increments it for units that cannot act.
     */
    private int actionIndex;
    /**
     * Frame counter for the action in progress. Frame 0 sets the action up, and it is reset to 0
     * when the action's frame limit is passed.
     */
    private int frame;
    /**
     * Background frame of fightSprite, chosen from the map id in setupBattle.
     */
    private int stage;
    /**
     * Step of the victory sequence in update (0 banner, 1 rewards, 2 wait, 3 level ups, 4 unlock
     * check, 5 wait).
     */
    private int resultStep;

    // turn data
    private int[] enemyIds;
    private int enemyLevel;
    /**
     * Hero levels as they were when the fight began. anyCanEvolve compares them with the levels
     * after the fight.
     */
    private int[] levels;
    /**
     * Agility of each acting unit, sorted high to low by sortByOrder. Units that do not act get
     * -1.
     */
    private int[] speeds;
    /**
     * Unit slots in acting order, moved in step with speeds. -1 entries mark slots that do not
     * act.
     */
    private int[] order;

    /**
     * Slots 0–2 hold the world's hero actors and slots 3–5 hold enemies created for this fight. An
     * empty position stays null.
     */
    private Actor[] units;

    /**
     * Number shown above each slot. For hits it is the damage dealt; for items it is the hp
     * restored.
     */
    private int[] damage;
    private boolean[] showDamage;
    /**
     * Frames a damage number has been shown. The number rises 2 pixels per frame and disappears at
     * 6.
     */
    private int[] damageTimer;
    /**
     * Per hero: [kind, arg1, arg2]. Kind 0 is an attack with the enemy row in arg1. Kind 1 is
     * escape. Kind 2 is an item, with the inventory index in arg1 and the hero target slot in
     * arg2. Kind 3 is a skill, with the skill index within the hero's row in arg1 and the target
     * in arg2.
     */
    private int[][] commands;

    /**
     * Exp paid out on victory. setupBattle scales it and rounds it so it splits evenly across the
     * party.
     */
    private int expTotal;
    private int moneyTotal;
    /**
     * Colour of the full-screen dim overlay. startDim always sets black.
     */
    private int dimColor;
    private boolean dimming;
    private int dimTimer;
    /**
     * A dim is painted for dimFrames + 1 frames, because the timer must pass dimFrames before it
     * stops and the overlay is still drawn on the frame it stops.
     */
    private int dimFrames;

    /**
     * True while the menu opens or stays open. It is set false when a choice is confirmed, so the
     * menu slides closed before the choice is carried out.
     */
    private boolean slideIn = true;
    /**
     * True when slideStep sits at its end stop, 4 when open or 0 when closed. handleKey ignores
     * menu keys while this is false.
     */
    private boolean atLimit = false;

    // menu animation state
    private int attackCycle;
    /**
     * Menu opening step 0–4, mapped to a piece offset in paint.
     */
    private int slideStep;
    /**
     * Menu cursor: 0 attack (centre), 1 skill (left), 2 item (right), 3 shop (top), 4 escape
     * (bottom). setupBattle sets -1 when an opening script takes over, which matches none of the
     * highlight cases.
     */
    public int menuChoice;

    // idle bob offsets
    private int idleFrame;
    private int idleFrame2;
    private int idleFrame3;

    // state
    private int fadeCount;
    /**
     * Escape roll from 1 to 100. A roll of 1–50 means the escape failed, and the sort phase then
     * skips every hero. The value 0 set on menu entry means no escape was tried.
     */
    private int escapeRoll;
    /**
     * Distance the two victory banner halves have slid in from the screen edges, 20 pixels per
     * frame up to 160.
     */
    private int slideX;
    /**
     * Alpha of the defeat overlay, rising by 5 per painted frame to 100.
     */
    private int defeatFade;
    /**
     * Hero slot the acting enemy hits, or -1 when it hits every hero. It can be redirected to the
     * attacker itself.
     */
    private int aimTarget;

    /**
     * Screen shake: shakeOffset alternates between 0 and 2 pixels for shakeLength frames, shifting
     * the background and every sprite.
     */
    private int shakeLength;
    private int shakeFrame;
    private int shakeOffset;
    private boolean shaking;

    /**
     * Map scene the fight came from. It supplies the hero actors, inventory, skills and money, and
     * game reaches the shop, menus and scene changes.
     */
    private MapScene world;

    /**
     * Number of ids in enemyIds that are not -1. It decides which enemy slots are filled and how a
     * wipe-out is checked.
     */
    private int enemyCount;
    /**
     * Heroes in the fight, 1 to 3. A lone hero stands in slot 1, the middle row, so several
     * methods branch on partySize == 1.
     */
    private int partySize;
    private int fxState;

    /**
     * The enemy id array is kept as passed in, not copied. The count must be done before
     * setupBattle, because slot placement depends on it.
     */
    public BattleScene(MapScene world, int partySize, int[] enemyIds, int enemyLevel) {
        this.world = world;
        this.partySize = partySize;
        this.enemyIds = enemyIds;
        
        // Only non -1 entries are counted. setupBattle then reads ids from index 0 upward for that
        // many enemies.
        int count = 0;
        for (int i = 0; i < this.enemyIds.length; i++) {
            if (this.enemyIds[i] != -1) {
                count++;
            }
        }
        this.enemyCount = count;
        
        this.enemyLevel = enemyLevel;
        new StringBuffer().append("enemyLevel = ").append(this.enemyLevel).toString();
        setupBattle();
    }

    /**
     * True when any enemy id is 18, 19 or 20. The skill menu uses it to refuse passive skills in
     * those fights.
     */
    private boolean hasBigRevive() {
        for (int i = 0; i < this.enemyIds.length; i++) {
            if (this.enemyIds[i] == 18 || this.enemyIds[i] == 19 || this.enemyIds[i] == 20) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the fight graphics, picks the background, allocates the per-slot arrays, places heroes
     * and enemies, totals the rewards and picks the first hero to choose a command.
     */
    private void setupBattle() {
        GameData.loadFight();
        // Maps the map id to a background frame. Java matches cases by value, so placing default
        // second does not change anything: every unlisted id gets frame 1.
        switch (this.world.mapId) {
            case 0: case 1: case 2:
                this.stage = 2;
                break;
            default:
                this.stage = 1;
                break;
            case 3: case 4: case 5: case 6: case 14: case 18:
                this.stage = 0;
                break;
            case 11:
                this.stage = 4;
                break;
            case 20:
                this.stage = 3;
                break;
        }
        
        this.world.pendingEvent = false;
        this.levels = new int[PARTY_SIZE];
        this.speeds = new int[ACTION_NUM];
        this.order = new int[ACTION_NUM];
        this.commands = new int[PARTY_SIZE][3];
        this.units = new Actor[ACTION_NUM];
        this.damage = new int[ACTION_NUM];
        this.showDamage = new boolean[ACTION_NUM];
        this.damageTimer = new int[ACTION_NUM];

        // With one hero, only slot 1 is filled and slots 0 and 2 stay null, so the lone hero
        // fights from the middle row.
        switch (this.partySize) {
            case 1:
                this.units[1] = this.world.actors[0];
                break;
            case 2:
                this.units[0] = this.world.actors[0];
                this.units[1] = this.world.actors[1];
                break;
            case 3:
                for (int i = 0; i < 3; i++) {
                    this.units[i] = this.world.actors[i];
                }
                break;
        }
        
        // One enemy goes to the middle slot 4, two enemies go to slots 3 and 4, and three fill
        // slots 3–5. Exp and money are summed from the actors created here.
        switch (this.enemyCount) {
            case 1:
                this.units[4] = new Actor(this.world, this.enemyIds[0], this.enemyLevel);
                this.expTotal += this.units[4].exp;
                this.moneyTotal += this.units[4].bonusDrop;
                break;
            case 2:
                this.units[3] = new Actor(this.world, this.enemyIds[0], this.enemyLevel);
                this.units[4] = new Actor(this.world, this.enemyIds[1], this.enemyLevel);
                for (int i = 0; i < this.enemyCount; i++) {
                    this.expTotal += this.units[i + 3].exp;
                    this.moneyTotal += this.units[i + 3].bonusDrop;
                }
                break;
            case 3:
                for (int i = 0; i < 3; i++) {
                    this.units[i + 3] = new Actor(this.world, this.enemyIds[i], this.enemyLevel);
                }
                for (int i = 0; i < this.enemyCount; i++) {
                    this.expTotal += this.units[i + 3].exp;
                    this.moneyTotal += this.units[i + 3].bonusDrop;
                }
                break;
        }
        
        // Exp is cut to two thirds, then raised to the next multiple of partySize so every hero
        // gets the same share. For example, 40 gives 80 / 3 = 26, which becomes 27 for three
        // heroes (9 each) and 26 for two.
        this.expTotal = (this.expTotal << 1) / 3;
        while (this.expTotal % this.partySize != 0) {
            this.expTotal++;
        }
        
        new StringBuffer().append("getExp = ").append(this.expTotal).toString();
        new StringBuffer().append("getMoney = ").append(this.moneyTotal).toString();
        
        // Every unit present enters actor state 3 before the fight starts.
        for (int i = 0; i < this.units.length; i++) {
            if (this.units[i] != null) {
                this.units[i].setState((byte) 3);
            }
        }
        
        // Records starting hero levels for the unlock check in anyCanEvolve.
        for (int i = 0; i < 3; i++) {
            if (this.units[i] != null) {
                this.levels[i] = this.units[i].level;
            }
        }
        
        // The first living hero chooses first. For a lone hero that is slot 1, since slot 0 is
        // null.
        for (int i = 0; i < 3; i++) {
            if (this.units[i] != null && this.units[i].alive) {
                this.activeIndex = i;
                break;
            }
        }
        
        // While MapScene.active is set, handleKey ignores input and the HUD is hidden. If no
        // script is running, script 101 is started and the menu cursor is cleared. If a script is
        // already running, the flag is dropped and the fight proceeds normally.
        if (MapScene.active) {
            if (!this.world.game.listener.scriptRunning) {
                this.world.game.listener.runScript(101, true);
                this.menuChoice = -1;
                return;
            }
            MapScene.active = false;
        }
    }

    /**
     * Hands the heroes back to the map scene and leaves the fight, either by changing the game
     * phase or by switching scene and resuming a paused script.
     */
    private void endBattle() {
        GameData.releaseFight();
        
        if (Actor.spriteRenderer != null) {
            Actor.spriteRenderer.reset();
        }
        
        for (int i = 0; i < 3; i++) {
            if (this.units[i] != null) {
                // A downed hero leaves the fight with 1 hp instead of 0, and every hero's battle
                // buff is cleared.
                if (this.units[i].hp <= 0) {
                    this.units[i].hp = 1;
                }
                this.units[i].buffType = -1;
                this.world.actors[i] = this.units[i];
                this.world.actors[i].setState((byte) 0);
            }
        }
        
        // In an ordinary encounter (no pending event) the map actor at targetIndex, which must be
        // above 0, is hidden, untargeted and its respawn timer zeroed.
        if (this.world.game.pendingEvent == -1 && this.world.targetIndex > 0) {
            this.world.actors[this.world.targetIndex].targeted = false;
            this.world.actors[this.world.targetIndex].visible = false;
            this.world.actors[this.world.targetIndex].respawnTimer = 0;
        }
        
        // Pending event 4 moves the game to phase 2 directly. Otherwise the game returns to scene
        // 2, and any script that was running when the fight began is resumed.
        if (this.world.game.pendingEvent == 4) {
            this.world.game.setPhaseNow(2);
        } else {
            this.world.game.setScene(2);
            if (this.world.game.pendingEvent != -1 && this.world.game.listener.scriptRunning) {
                this.world.game.listener.resumeScript();
                // When script variable 7 is above 130, the three enemy actors are made visible
                // again after the script resumes.
                if (ScriptEngine.vars[7] > 130) {
                    for (int i = 0; i < 3; i++) {
                        this.units[i + 3].visible = true;
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the acting order for a round. Each living unit not in state 9 contributes its
     * agility; every other slot gets -1. An exchange sort then moves the highest agility to the
     * front, swapping order alongside speeds. For example, agilities hero0 5, hero1 9, enemy3 7
     * with other slots empty give order 1, 3, 0, then -1 entries. Slots marked -1 end up behind
     * any agility above -1.
     */
    private void sortByOrder() {
        int i = 0;
        while (i < ACTION_NUM) {
            this.speeds[i] = -1;
            this.order[i] = -1;
            if (this.units[i] != null && this.units[i].alive && this.units[i].state != 9) {
                this.speeds[i] = this.units[i].agility;
                this.order[i] = i;
            }
            i++;
        }
        
        i = 0;
        // For each position i, every later slot that is faster is swapped in. After pass i,
        // position i holds the largest remaining speed.
        while (ACTION_NUM > i + 1) {
            int j = i;
            while (j < ACTION_NUM) {
                if (this.speeds[j] > this.speeds[i]) {
                    int temp = this.speeds[j];
                    this.speeds[j] = this.speeds[i];
                    this.speeds[i] = temp;
                    
                    temp = this.order[j];
                    this.order[j] = this.order[i];
                    this.order[i] = temp;
                }
                j++;
            }
            i++;
        }
    }

    /**
     * Starts a black dim that paint shows for frames + 1 frames. dimTimer is not reset here; paint
     * resets it when a dim ends.
     */
    private void startDim(int start, int frames) {
        this.dimColor = 0;
        this.dimFrames = frames;
        this.dimming = true;
    }

    /**
     * Draws a frame in this order: background, dim, enemies, heroes, damage numbers, the overlay
     * for the current phase, the hero HUD, and the defeat fade on top. paint also advances the dim
     * timer, the menu slide and the defeat fade.
     */
    public final void paint(Graphics g) {
        GameData.fightSprite.getImageAt(this.stage);
        // Anchor 20 is Graphics TOP|LEFT. shakeOffset moves the background and every sprite down
        // by the same 0 or 2 pixels.
        g.drawImage(GameData.fightSprite.image, 0, this.shakeOffset, 20);
        
        if (this.dimming) {
            this.dimTimer++;
            if (this.dimTimer > this.dimFrames) {
                this.dimTimer = 0;
                this.dimming = false;
            }
            ImageHelper.fillTiled(0, 0, 320, 240, this.dimColor, 75);
        }
        
        int i;
        for (i = 0; i < 3; i++) {
            // Enemies must be alive. Those in state 9 are skipped, except type 26, which keeps
            // being drawn in that state.
            if (this.units[i + 3] != null && (this.units[i + 3].type == 26 || this.units[i + 3].state != 9) && this.units[i + 3].alive) {
                // Enemies are placed half a sprite base left of their column, and heroes half a
                // base right of theirs, so both sides lean toward the centre.
                this.units[i + 3].drawBody(g, enemyX[i] - this.units[i + 3].spriteBase / 2, rowY[i] + this.shakeOffset);
                this.units[i + 3].paint(g, enemyX[i] - this.units[i + 3].spriteBase / 2, rowY[i] + this.shakeOffset);
                if (this.units[i + 3].effectPending) {
                    this.units[i + 3].paintAction(g);
                }
            }
        }
        
        for (i = 0; i < 3; i++) {
            if (this.units[i] != null) {
                Actor.drawShadow(g, partyX[i] + this.units[i].spriteBase / 2, rowY[i] + this.shakeOffset);
                this.units[i].paint(g, partyX[i] + this.units[i].spriteBase / 2, rowY[i] + this.shakeOffset);
                this.units[i].drawFlash(partyX[i] + this.units[i].spriteBase / 2, rowY[i] + this.shakeOffset);
                if (this.units[i].effectPending) {
                    this.units[i].paintAction(g);
                }
            }
        }
        
        // Each shown number starts 5 pixels above the unit's head and rises 2 pixels per timer
        // tick. At tick 3 it sits 11 pixels above. Enemy numbers also follow the enemy's offsetX.
        for (i = 0; i < ACTION_NUM; i++) {
            if (!this.showDamage[i]) continue;
            
            Image dmgImg = GameData.uiSprite.getImageAt(17);
            int dmgVal = this.damage[i];
            int absX;
            int absY;
            
            if (i < 3) {
                absX = partyX[i] + this.units[i].spriteBase / 2;
                absY = rowY[i] - this.units[i].height;
            } else {
                absX = enemyX[i - 3] - this.units[i].spriteBase / 2 - this.units[i].offsetX;
                absY = rowY[i - 3] - this.units[i].height;
            }
            
            absY = absY - 5 - (this.damageTimer[i] << 1);
            PromoCanvas.drawNumber(g, dmgImg, 12, dmgVal, 0, absX, absY, 17);
        }
        
        switch (this.phase) {
            // Radial command menu. The arrow floats over the active hero, and the four side pieces
            // move out from the centre by slideOffset.
            case PHASE_MENU: {
                g.drawImage(GameData.fightSprite.getImageAt(5), partyX[this.activeIndex] + this.units[this.activeIndex].spriteBase / 2 + 3, rowY[this.activeIndex] - 35 + this.idleFrame / 2, 33);
                
                int slideOffset = 0;
                
                // Step offsets 0, 30, 40, 50, 47 make the pieces overshoot and settle back three
                // pixels when the menu finishes opening.
                switch (this.slideStep) {
                    case 1: slideOffset = 30; break;
                    case 2: slideOffset = 40; break;
                    case 3: slideOffset = 50; break;
                    case 4: slideOffset = 47; break;
                }
                
                GameScene.fillAlpha(0, 0, 320, 240, 0, 50);
                
                // Extra frame pieces and a label at the top appear only once fully open. The label
                // for the current choice is loaded into fightSprite.image, which the following
                // draw uses.
                if (this.slideStep >= 4) {
                    g.drawImage(GameData.fightSprite.getImageScaled(10, (byte) -1, 50), 160, 120, 3);
                    // one frame piece drawn four times, mirrored and flipped into the corners
                    GameData.fightSprite.getImageAt(9);
                    g.drawImage(GameData.fightSprite.image, 100, 133, 20);
                    GameCanvas.drawMirrored(GameData.fightSprite.image, 172, 133, 20);
                    GameCanvas.drawFlipped(GameData.fightSprite.image, 100, 67, 20);
                    GameCanvas.drawAnchored(GameData.fightSprite.image, 172, 67, 3);
                    
                    g.drawImage(GameData.fightSprite.getImageAt(20), 160, 20, 3);
                    
                    switch (this.menuChoice) {
                        case 0: GameData.fightSprite.getImageAt(29); break;
                        case 1: GameData.fightSprite.getImageAt(33); break;
                        case 2: GameData.fightSprite.getImageAt(31); break;
                        case 3: GameData.fightSprite.getImageAt(32); break;
                        case 4: GameData.fightSprite.getImageAt(30); break;
                    }
                    g.drawImage(GameData.fightSprite.image, 160, 20, 3);
                }
                
                // The skill piece gets the argument 100 when slot 2 is active, and the escape
                // piece gets it when an event is pending. These are the same two cases in which
                // handleKey refuses that choice.
                g.drawImage(GameData.fightSprite.getImage(27, (byte) (this.activeIndex == 2 ? 100 : -1)), 160 - slideOffset, 120, 3);
                g.drawImage(GameData.fightSprite.getImageAt(21), slideOffset + 160, 120, 3);
                g.drawImage(GameData.fightSprite.getImage(23, (byte) (this.world.game.pendingEvent == -1 ? -1 : 100)), 160, slideOffset + 120, 3);
                g.drawImage(GameData.fightSprite.getImageAt(25), 160, 120 - slideOffset - 3, 3);
                
                g.drawImage(GameData.fightSprite.getImageAt(8), 160, 120, 3);
                
                // Only while attack is chosen does the attack piece step through frames 11–17 with
                // attackCycle. Otherwise frame 11 is held.
                Image atkImg = GameData.fightSprite.getImageAt(11 + (this.menuChoice == 0 ? this.attackCycle : 0));
                g.drawImage(atkImg, 160, 120, 3);
                
                g.drawImage(GameData.fightSprite.getImageAt(7), 160, 120, 3);
                g.drawImage(GameData.fightSprite.getImageAt(18), 160, 120, 3);
                
                // Highlight of the chosen piece, drawn only while the menu is open and attackCycle
                // is 0–3, so it blinks on a 7-frame cycle.
                if (this.slideIn && this.slideStep >= 4 && this.attackCycle < 4) {
                    switch (this.menuChoice) {
                        case 0: g.drawImage(GameData.fightSprite.getImageAt(19), 160, 120, 3); break;
                        case 1: g.drawImage(GameData.fightSprite.getImageAt(28), 160 - slideOffset, 120, 3); break;
                        case 2: g.drawImage(GameData.fightSprite.getImageAt(22), slideOffset + 160, 120, 3); break;
                        case 3: g.drawImage(GameData.fightSprite.getImageAt(26), 160, 120 - slideOffset - 3, 3); break;
                        case 4: g.drawImage(GameData.fightSprite.getImageAt(24), 160, slideOffset + 120, 3); break;
                    }
                }
                
                // Advances the slide once per painted frame. Opening stops at 4 and keeps cycling
                // the attack animation; closing stops at 0. Reaching either end stop sets atLimit,
                // which lets handleKey act.
                if (this.slideIn) {
                    this.slideStep++;
                    if (this.slideStep > 4) {
                        this.slideStep = 4;
                        this.atLimit = true;
                        this.attackCycle++;
                        this.attackCycle %= 7;
                    } else {
                        this.atLimit = false;
                    }
                } else {
                    this.slideStep--;
                    if (this.slideStep < 0) {
                        this.slideStep = 0;
                        this.atLimit = true;
                    } else {
                        this.atLimit = false;
                    }
                }
                break;
            }
                
            case PHASE_SORT:
                break;
                
            // Arrow over the chosen enemy, placed above its head with the same offsets as its
            // sprite and bobbed by idleFrame2.
            case PHASE_ENEMY_SEL: {
                Image selImg = GameData.fightSprite.getImageAt(34);
                int finalOffsetX = enemyX[this.selectedEnemy] - this.units[3 + this.selectedEnemy].spriteBase / 2 - this.units[3 + this.selectedEnemy].offsetX;
                int finalOffsetY = rowY[this.selectedEnemy] - this.units[3 + this.selectedEnemy].height - 1 - this.units[3 + this.selectedEnemy].offsetY + this.idleFrame2 / 2;
                int finalAnchor = 33;
                
                g.drawImage(selImg, finalOffsetX, finalOffsetY, finalAnchor);
                break;
            }
                
            case PHASE_PLAYER_SEL:
                g.drawImage(GameData.fightSprite.getImageAt(34), partyX[this.selectedPlayer] + this.units[this.selectedPlayer].spriteBase / 2 - this.units[this.selectedPlayer].offsetX, rowY[this.selectedPlayer] - this.units[this.selectedPlayer].height - 1 - this.units[this.selectedPlayer].offsetY + this.idleFrame3 / 2, 33);
                break;
                
            // Shop and menu screens are drawn by the game, and the HUD is skipped for them below.
            case PHASE_SHOP:
                this.world.game.paintShop(g);
                break;
                
            case PHASE_ITEM_MENU:
            case PHASE_SKILL_MENU:
                this.world.game.paintMenu(g);
                break;
                
            // The banner image is split into halves that slide in from the left and right edges
            // and meet at x 160 after 8 updates. The white flash covers the first frames spent at
            // the centre.
            case PHASE_VICTORY:
                if (this.resultStep == 0) {
                    if (this.slideX == 160 && this.fadeCount <= 2) {
                        GameScene.fillAlpha(0, 0, 320, 240, 0xFFFFFF, 80);
                    }
                    GameData.fightSprite.getImageAt(37);
                    int imgW = GameData.fightSprite.image.getWidth();
                    int imgH = GameData.fightSprite.image.getHeight();
                    
                    PromoCanvas.drawImageAligned(GameData.fightSprite.image, 0 + this.slideX, 120, 0, 0, imgW / 2, imgH, 40);
                    PromoCanvas.drawImageAligned(GameData.fightSprite.image, 320 - this.slideX, 120, imgW / 2, 0, imgW / 2, imgH, 36);
                }
                break;
        }
        
        // Anchor 36 is Graphics BOTTOM|LEFT. hudY works out to 240, so each hero panel is 80
        // pixels wide and the panel strip is cropped to partySize * 80.
        if (this.phase != PHASE_ITEM_MENU && this.phase != PHASE_SKILL_MENU && this.phase != PHASE_SHOP) {
            if (!MapScene.active) {
                int hudY = Math.min(240, 320);
                GameData.fightSprite.getImageAt(36);
                PromoCanvas.drawImageAligned(GameData.fightSprite.image, 0, 240, 0, 0, this.partySize * hudY / 3, GameData.fightSprite.image.getHeight(), 36);
                
                // The lone hero is read from slot 1 but drawn in the first panel.
                if (this.partySize == 1) {
                    // Bar width scales with the stat: hp fills 25 pixels and mp fills 23. For
                    // example, 40 of 100 hp shows 10 pixels.
                    PromoCanvas.drawImageAligned(GameData.fightSprite.getImageAt(6), hudY * 0 / 3 + 48, 219, 0, 0, this.units[1].hp * 25 / this.units[1].maxHp(), 4, 20);
                    PromoCanvas.drawImageAligned(GameData.fightSprite.getImageAt(35), hudY * 0 / 3 + 48, 233, 0, 0, this.units[1].mp * 23 / this.units[1].maxMp(), 3, 20);
                    GameScene.drawStatIcon(49, 203, 0);
                    
                    Image img = GameData.uiSprite.getImageAt(26);
                    int absX = 62;
                    int absY = 203;
                    PromoCanvas.drawNumber(g, img, 7, this.units[1].level, 0, absX, absY, 20);
                } else {
                    for (int k = 0; k < this.partySize; k++) {
                        // Panel k starts at k * 80, with bars 48 pixels in and the level number at
                        // 62.
                        PromoCanvas.drawImageAligned(GameData.fightSprite.getImageAt(6), k * hudY / 3 + 48, 219, 0, 0, this.units[k].hp * 25 / this.units[k].maxHp(), 4, 20);
                        PromoCanvas.drawImageAligned(GameData.fightSprite.getImageAt(35), k * hudY / 3 + 48, 233, 0, 0, this.units[k].mp * 23 / this.units[k].maxMp(), 3, 20);
                        GameScene.drawStatIcon((hudY / 3) * k + 49, 203, 0);
                        
                        Image img = GameData.uiSprite.getImageAt(26);
                        int absX = (hudY / 3) * k + 49 + 13;
                        int absY = 203;
                        PromoCanvas.drawNumber(g, img, 7, this.units[k].level, 0, absX, absY, 20);
                    }
                }
            }
        }
        
        // The defeat fade rises by 5 per painted frame, reaching 100 after 20 frames. Only then
        // are the defeat image and back button shown, and handleKey accepts the back key only from
        // that point.
        switch (this.phase) {
            case PHASE_DEFEAT:
                GameScene.fillAlpha(0, 0, 320, 240, 0, this.defeatFade);
                this.defeatFade += 5;
                
                if (this.defeatFade >= 100) {
                    this.defeatFade = 100;
                    g.drawImage(GameData.uiSprite.getImageAt(91), 160, 120, 33);
                    PromoCanvas.drawBackButton(g);
                }
                break;
        }
    }

    /**
     * Per-frame logic: advances the shake, each unit and the damage number timers, checks for a
     * wipe-out on either side, then runs the current phase's step.
     */
    public final void update() {
        int i;
        if (this.shaking) {
            // The offset alternates 0, 2, 0, 2 for shakeLength frames. fxState is cleared when the
            // shake ends.
            this.shakeOffset = (this.shakeFrame % 2) << 1;
            this.shakeFrame++;
            if (this.shakeFrame >= this.shakeLength) {
                this.shaking = false;
                this.shakeLength = 0;
                this.shakeFrame = 0;
                this.fxState = 0;
                this.shakeOffset = 0;
            }
        }
        
        for (i = 0; i < ACTION_NUM; i++) {
            if (this.units[i] != null) {
                this.units[i].update();
            }
            
            // A unit whose hp has fallen to 0 or below enters state 9 only when its damage number
            // expires. Hero hits on enemies rely on this, because they do not set the state
            // themselves.
            if (this.showDamage[i]) {
                this.damageTimer[i]++;
                if (this.damageTimer[i] >= 6) {
                    this.damageTimer[i] = 0;
                    this.showDamage[i] = false;
                    this.damage[i] = 0;
                    
                    if (this.units[i].hp <= 0) {
                        this.units[i].setState((byte) 9);
                    }
                }
            }
        }
        
        // Victory is tested before defeat, so if both sides fall together the fight counts as won.
        // The check is skipped once a result phase has begun.
        if (this.phase != PHASE_VICTORY && this.phase != PHASE_DEFEAT) {
            boolean enemiesDead;
            // A single enemy always sits in slot 4. Otherwise all three enemy slots are scanned,
            // and an empty slot counts as down.
            if (this.enemyCount == 1) {
                enemiesDead = !this.units[4].alive || this.units[4].state == 9;
            } else {
                i = 0;
                for (int j = 0; j < 3; j++) {
                    if (this.units[j + 3] == null || !this.units[j + 3].alive || this.units[j + 3].state == 9) {
                        i++;
                    }
                }
                enemiesDead = i == 3;
            }
            
            if (enemiesDead) {
                setPhase(PHASE_VICTORY);
            } else {
                boolean playersDead;
                // A lone hero sits in slot 1. Otherwise the first partySize slots must all be down
                // or empty.
                if (this.partySize == 1) {
                    playersDead = !this.units[1].alive || this.units[1].state == 9;
                } else {
                    i = 0;
                    for (int j = 0; j < this.partySize; j++) {
                        if (this.units[j] == null || !this.units[j].alive || this.units[j].state == 9) {
                            i++;
                        }
                    }
                    playersDead = i == this.partySize;
                }
                
                if (playersDead) {
                    setPhase(PHASE_DEFEAT);
                }
            }
        }
        
        switch (this.phase) {
            case PHASE_MENU:
                // Menu cursor bob.
                this.idleFrame++;
                this.idleFrame %= 4;
                break;
                
            // One step of the round. Units that are dead, in state 9 or under buff type 2 are
            // skipped by advancing actionIndex. A living unit has its action advanced by one
            // frame. The round ends at the first -1 entry or after all six entries.
            case PHASE_SORT:
                if (this.actionIndex >= ACTION_NUM) {
                    setPhase(PHASE_MENU);
                } else {
                    int unitIdx = this.order[this.actionIndex];
                    if (unitIdx == -1) {
                        setPhase(PHASE_MENU);
                    } else if (this.units[unitIdx].alive && this.units[unitIdx].state != 9 && this.units[unitIdx].buffType != 2) {
                        // a failed escape costs the party its turn
                        if (this.escapeRoll > 0 && this.escapeRoll <= 50 && unitIdx < 3) {
                            this.frame = 0;
                            this.actionIndex++;
                        } else {
                            calculateActions(unitIdx);
                        }
                    } else {
                        this.actionIndex++;
                    }
                }
                break;
                
            case PHASE_ENEMY_SEL:
                this.idleFrame2++;
                this.idleFrame2 %= 4;
                break;
                
            case PHASE_PLAYER_SEL:
                this.idleFrame3++;
                this.idleFrame3 %= 4;
                break;
                
            default:
                break;
                
            // Waits for the escape message to close. A failed roll still runs the round, in which
            // the heroes lose their turn. A successful roll leaves the fight.
            case PHASE_ESCAPE:
                if (!DialogManager.isVisible()) {
                    if (this.escapeRoll <= 50) {
                        setPhase(PHASE_SORT);
                    } else {
                        endBattle();
                    }
                }
                break;
                
            case PHASE_VICTORY:
                // With pending event 4 the fight ends with a single red dialogue line and no
                // rewards, and the line colour is restored afterwards.
                if (this.world.game.pendingEvent == 4) {
                    switch (this.resultStep) {
                        case 0:
                            DialogManager.setLineColor(0xFF0A0A);
                            DialogManager.showMessage("Nobita, quyết chiến rồi! Rút súng!!", -1);
                            this.resultStep = 1;
                            break;
                        case 1:
                            if (!DialogManager.isVisible()) {
                                endBattle();
                                DialogManager.setLineColor(0x004F80);
                            }
                            break;
                    }
                } else {
                    switch (this.resultStep) {
                        case 0:
                            // Slides the banner in 20 pixels per update. After reaching 160 it
                            // holds for 16 more updates before showing the rewards.
                            this.slideX += 20;
                            if (this.slideX > 160) {
                                this.slideX = 160;
                                this.fadeCount++;
                                if (this.fadeCount > 15) {
                                    this.resultStep = 1;
                                }
                            }
                            break;
                            
                        case 1:
                            // Each hero gets expTotal / partySize, which is exact because
                            // setupBattle rounded expTotal to a multiple of partySize. Money goes
                            // to the world.
                            DialogManager.showMessage(new StringBuffer().append("Nhận EXP").append(this.expTotal).append("\n").append("Nhận tiền").append(this.moneyTotal).toString(), -1);
                            if (this.partySize == 1) {
                                this.units[1].exp += this.expTotal / this.partySize;
                            } else {
                                for (i = 0; i < this.partySize; i++) {
                                    this.units[i].exp += this.expTotal / this.partySize;
                                }
                            }
                            this.world.money += this.moneyTotal;
                            this.resultStep = 2;
                            break;
                            
                        case 2:
                            if (!DialogManager.isVisible()) {
                                this.resultStep = 3;
                            }
                            break;
                            
                        case 3:
                            // Names every hero whose exp reaches the next level's threshold, then
                            // levels each one repeatedly so a large gain can raise several levels
                            // at once. A lone hero is named with heroNames[0].
                            if (anyCanLevelUp()) {
                                String msg = "";
                                for (int j = 0; j < 3; j++) {
                                    if (this.units[j] != null) {
                                        if (this.units[j].exp >= Actor.expForLevel(this.units[j].level + 1)) {
                                            String heroName = this.partySize == 1 ? GameData.heroNames[0] : GameData.heroNames[j];
                                            msg = new StringBuffer().append(msg).append("【").append(heroName).append("】").toString();
                                        }
                                        
                                        while (this.units[j].exp >= Actor.expForLevel(this.units[j].level + 1)) {
                                            this.units[j].levelUp();
                                        }
                                    }
                                }
                                
                                DialogManager.showMessage(new StringBuffer().append(msg).append("Lên cấp, nhận 3 điểm dũng khí. Hãy vào mục Trạng thái nhân vật trong menu game để cộng điểm dũng khí.").toString(), -1);
                                this.resultStep = 4;
                            } else {
                                endBattle();
                            }
                            break;
                            
                        case 4:
                            if (!DialogManager.isVisible()) {
                                // After the level-up message closes, an unlock message follows
                                // only if anyCanEvolve finds a hero that crossed a level tier.
                                if (anyCanEvolve()) {
                                    DialogManager.showMessage("Túi thần kỳ đã mở khóa bảo bối mới.", -1);
                                    this.resultStep = 5;
                                } else {
                                    endBattle();
                                }
                            }
                            break;
                            
                        case 5:
                            if (!DialogManager.isVisible()) {
                                endBattle();
                            }
                            break;
                    }
                }
                break;
                
            case PHASE_DEFEAT:
                break;
        }
    }

    /**
     * The phase left is always recorded in previousPhase before the entry work of the new phase
     * runs.
     */
    public final void setPhase(int newPhase) {
        this.previousPhase = this.phase;
        this.phase = newPhase;
        
        switch (this.phase) {
            // Opening the menu resets the cursor and starts the slide in. A failed escape roll is
            // cleared here, so the next round lets heroes act again.
            case PHASE_MENU:
                this.escapeRoll = 0;
                this.slideIn = true;
                this.menuChoice = 0;
                this.slideStep = 0;
                this.attackCycle = 0;
                
                // Only a menu reached from the sort phase begins a new round: the first living
                // hero chooses again, and every living unit's buff loses one round, ending at 0. A
                // buff with time 2 therefore lasts two rounds. Returning to the menu by cancelling
                // a selection ticks nothing.
                if (this.previousPhase == PHASE_SORT) {
                    for (int i = 0; i < PARTY_SIZE; i++) {
                        if (this.units[i] != null && this.units[i].alive && this.units[i].state != 9) {
                            this.activeIndex = i;
                            break;
                        }
                    }
                    
                    for (int i = 0; i < ACTION_NUM; i++) {
                        if (this.units[i] != null && this.units[i].alive && this.units[i].state != 9 && this.units[i].buffType != -1) {
                            this.units[i].buffTime--;
                            
                            if (this.units[i].buffTime <= 0) {
                                this.units[i].buffType = -1;
                            }
                            
                            StringBuffer sb = new StringBuffer();
                            sb.append("sprite[").append(i).append("].buff = ").append(this.units[i].buffType);
                            sb.toString();
                            
                            sb = new StringBuffer();
                            sb.append("sprite[").append(i).append("].buffTime = ").append(this.units[i].buffTime);
                            sb.toString();
                        }
                    }
                }
                break;
                
            // The order is rebuilt every round because units may have fallen since the last one.
            case PHASE_SORT:
                sortByOrder();
                this.actionIndex = 0;
                break;
                
            // Preselects the first living enemy row.
            case PHASE_ENEMY_SEL:
                for (int i = 0; i < PARTY_SIZE; i++) {
                    if (this.units[i + 3] != null && this.units[i + 3].alive && this.units[i + 3].state != 9) {
                        this.selectedEnemy = i;
                        break;
                    }
                }
                break;
                
            // Preselects the first living hero slot.
            case PHASE_PLAYER_SEL:
                for (int i = 0; i < PARTY_SIZE; i++) {
                    if (this.units[i] != null && this.units[i].alive && this.units[i].state != 9) {
                        this.selectedPlayer = i;
                        break;
                    }
                }
                break;
                
            case PHASE_SHOP:
                this.world.game.initShop(0);
                this.world.game.panelOpen = true;
                break;
                
            // Opens the game menu on tab 2 with the item cursor reset.
            case PHASE_ITEM_MENU:
                this.world.game.resetMenu();
                this.world.game.menuTab = 2;
                this.world.game.itemCursor = 0;
                this.world.game.shownItem = -1;
                break;
                
            // Opens the game menu on the skill tab for the active hero. A lone hero's skills are
            // row 0.
            case PHASE_SKILL_MENU:
                this.world.game.resetMenu();
                this.world.game.menuTab = 1;
                
                if (this.partySize == 1) {
                    this.world.game.partyIndex = 0;
                } else {
                    this.world.game.partyIndex = this.activeIndex;
                }
                
                this.world.game.skillSelect = true;
                this.world.game.skillCursor = 0;
                this.world.game.shownSkill = -1;
                break;
                
            case PHASE_ESCAPE:
                // Rolled once per attempt. 1–50 fails and 51–100 succeeds.
                this.escapeRoll = GameCanvas.randomRange(1, 100);
                
                StringBuffer sb = new StringBuffer();
                sb.append("escapePercent = ").append(this.escapeRoll);
                sb.toString();
                
                if (this.escapeRoll <= 50) {
                    DialogManager.showMessage("Bỏ chạy thất bại!", 15);
                } else {
                    DialogManager.showMessage("Bỏ chạy thành công!", 15);
                }
                break;
                
            case PHASE_VICTORY:
                // With pending event 4 the win jingle is skipped.
                if (this.world.game.pendingEvent != 4) {
                    PromoCanvas.playOnce("win");
                }
                this.resultStep = 0;
                this.slideX = 0;
                this.fadeCount = 0;
                break;
                
            case PHASE_DEFEAT:
                PromoCanvas.playOnce("lose");
                this.defeatFade = 0;
                break;
                
            // Not a resting phase: entering it immediately passes the turn on, which is how
            // commands needing no target finish.
            case PHASE_ANIM:
                advanceTurn();
                break;
        }
    }

    /**
     * Cycles 0 → 1 → 2 → 0 from the slot after current until it finds a living hero not in state
     * 9. It can return current itself when that is the only one standing. It needs at least one
     * such hero to exist in order to return.
     */
    private int nextAlivePlayer(int current) {
        current++;
        if (current > 2) {
            current = 0;
        }
        
        while (this.units[current] == null || !this.units[current].alive || this.units[current].state == 9) {
            current++;
            if (current > 2) {
                current = 0;
            }
        }
        
        return current;
    }

    /**
     * Same as nextAlivePlayer but cycling 2 → 1 → 0 → 2.
     */
    private int prevAlivePlayer(int current) {
        current--;
        if (current < 0) {
            current = 2;
        }
        
        while (this.units[current] == null || !this.units[current].alive || this.units[current].state == 9) {
            current--;
            if (current < 0) {
                current = 2;
            }
        }
        
        return current;
    }

    /**
     * Returns an enemy row 0–2, checking slots 3–5. At least one living enemy not in state 9 must
     * exist.
     */
    private int nextAliveEnemy(int current) {
        current++;
        if (current > 2) {
            current = 0;
        }
        
        while (this.units[current + 3] == null || !this.units[current + 3].alive || this.units[current + 3].state == 9) {
            current++;
            if (current > 2) {
                current = 0;
            }
        }
        
        return current;
    }

    /**
     * Routes a key to the current phase. The key codes are handled in pairs, with a negative code
     * and a letter for each direction or confirm. All input is dropped while a script holds
     * MapScene.active.
     */
    public final void handleKey(int keyCode) {
        if (MapScene.active) {
            return;
        }
        
        switch (this.phase) {
            case PHASE_MENU:
                if (!this.atLimit) {
                    return;
                }
                
                // A confirmed choice is carried out on the first key handled after the menu has
                // fully closed. It records the command kind for the active hero and enters the
                // matching phase. The shop records no command.
                if (!this.slideIn) {
                    switch (this.menuChoice) {
                        case 0:
                            this.commands[this.activeIndex][0] = 0;
                            setPhase(PHASE_ENEMY_SEL);
                            break;
                        case 1:
                            this.commands[this.activeIndex][0] = 3;
                            setPhase(PHASE_SKILL_MENU);
                            break;
                        case 2:
                            this.commands[this.activeIndex][0] = 2;
                            setPhase(PHASE_ITEM_MENU);
                            break;
                        case 3:
                            setPhase(PHASE_SHOP);
                            break;
                        case 4:
                            this.commands[this.activeIndex][0] = 1;
                            setPhase(PHASE_ESCAPE);
                            break;
                    }
                    return;
                }
                
                // From attack, skill or item, moving up goes to shop; from escape it returns to
                // attack. Moving down works the same way, going to escape only when no event is
                // pending, and returning to attack from shop.
                switch (keyCode) {
                    case -1: case 't':
                        if (!(this.menuChoice == 0 || this.menuChoice == 1 || this.menuChoice == 2)) {
                            if (this.menuChoice == 4) {
                                this.menuChoice = 0;
                            }
                        } else {
                            this.menuChoice = 3;
                        }
                        break;
                        
                    case -2: case 'b':
                        if (!(this.menuChoice == 0 || this.menuChoice == 1 || this.menuChoice == 2)) {
                            if (this.menuChoice == 3) {
                                this.menuChoice = 0;
                            }
                        } else if (this.world.game.pendingEvent == -1) {
                            this.menuChoice = 4;
                        }
                        break;
                        
                    // Moving to skill is refused for hero slot 2. Moving back from item returns to
                    // attack. The next case mirrors this for item and skill.
                    case -3: case 'f':
                        if (!(this.menuChoice == 0 || this.menuChoice == 3 || this.menuChoice == 4)) {
                            if (this.menuChoice == 2) {
                                this.menuChoice = 0;
                            }
                        } else if (this.activeIndex != 2) {
                            this.menuChoice = 1;
                        }
                        break;
                        
                    case -4: case 'h':
                        if (!(this.menuChoice == 0 || this.menuChoice == 3 || this.menuChoice == 4)) {
                            if (this.menuChoice == 1) {
                                this.menuChoice = 0;
                            }
                        } else {
                            this.menuChoice = 2;
                        }
                        break;
                        
                    case -5: case 'g':
                        // Confirming is refused for a skill by slot 2 and for escape during an
                        // event. Otherwise the menu starts closing.
                        if (this.menuChoice == 1 && this.activeIndex == 2 || this.menuChoice == 4 && this.world.game.pendingEvent != -1) {
                            return;
                        }
                        this.slideIn = false;
                        break;
                }
                break;
                
            case PHASE_ESCAPE:
                break;
                
            case PHASE_ENEMY_SEL:
                switch (keyCode) {
                    // Steps to the previous living enemy row, wrapping from 0 to 2.
                    case -1: case 't':
                        this.selectedEnemy--;
                        if (this.selectedEnemy < 0) {
                            this.selectedEnemy = 2;
                        }
                        while (this.units[this.selectedEnemy + 3] == null || !this.units[this.selectedEnemy + 3].alive || this.units[this.selectedEnemy + 3].state == 9) {
                            this.selectedEnemy--;
                            if (this.selectedEnemy < 0) {
                                this.selectedEnemy = 2;
                            }
                        }
                        break;
                        
                    case -2: case 'b':
                        this.selectedEnemy = nextAliveEnemy(this.selectedEnemy);
                        break;
                        
                    case -5: case 'g':
                        // An attack target goes in arg1, while a skill keeps its skill index in
                        // arg1 and takes the target in arg2. The turn then passes to the next hero
                        // or to the round.
                        switch (this.commands[this.activeIndex][0]) {
                            case 0:
                                this.commands[this.activeIndex][1] = this.selectedEnemy;
                                break;
                            case 3:
                                this.commands[this.activeIndex][2] = this.selectedEnemy;
                                break;
                        }
                        advanceTurn();
                        break;
                        
                    case -7:
                        // Returns to the phase this selection was entered from: the menu for an
                        // attack, or the skill or item menu when the selection followed one of
                        // those.
                        setPhase(this.previousPhase);
                        break;
                }
                break;
                
            case PHASE_PLAYER_SEL:
                switch (keyCode) {
                    case -1: case 't':
                        this.selectedPlayer = prevAlivePlayer(this.selectedPlayer);
                        break;
                        
                    case -2: case 'b':
                        this.selectedPlayer = nextAlivePlayer(this.selectedPlayer);
                        new StringBuffer().append("iSelPlayer = ").append(this.selectedPlayer).toString();
                        break;
                        
                    case -5: case 'g':
                        // The chosen hero becomes the target of an item or support skill.
                        this.commands[this.activeIndex][2] = this.selectedPlayer;
                        advanceTurn();
                        new StringBuffer().append("iSelPlayer = ").append(this.selectedPlayer).toString();
                        break;
                        
                    case -7:
                        setPhase(this.previousPhase);
                        break;
                }
                break;
                
            case PHASE_ITEM_MENU:
                switch (keyCode) {
                    case -7:
                        break;
                    // A usable item stores its inventory index and routes to hero selection by
                    // setting previousPhase. Cancelling only closes the panel. Every other key is
                    // ignored.
                    case -6: case -5: case 'g':
                        if (this.world.game.canUseItem()) {
                            this.commands[this.activeIndex][1] = this.world.game.itemCursor;
                            this.previousPhase = PHASE_PLAYER_SEL;
                            break;
                        }
                        return;
                    default:
                        return;
                }
                this.world.game.panelOpen = false;
                break;
                
            case PHASE_SKILL_MENU:
                switch (keyCode) {
                    case -7:
                        this.world.game.panelOpen = false;
                        break;
                    case -6: case -5: case 'g':
                        // Acts only while the skill panel is open. Locked skills, skills the hero
                        // lacks SP for, and passive skills against enemies 18–20 each show a
                        // message and keep the panel open.
                        if (this.world.game.panelOpen) {
                            if (this.world.game.isSkillLocked()) {
                                DialogManager.showMessage("Chưa mở khóa.", -1);
                                return;
                            }
                            if (this.world.game.lacksSp()) {
                                DialogManager.showMessage("Không đủ SP.", -1);
                                return;
                            }
                            if (this.world.game.isSkillPassive() && hasBigRevive()) {
                                DialogManager.showMessage("Không thể dùng bảo bối mạnh như vậy đâu!", -1);
                                return;
                            }
                            this.commands[this.activeIndex][1] = this.world.game.skillCursor;
                            // the phase to continue with is left in previousPhase
                            switch (this.world.skills[(this.partySize == 1 ? 0 : this.activeIndex) * SKILLS_PER_HERO + this.world.game.skillCursor].tier) {
                                case 0:
                                    switch (this.world.skills[(this.partySize == 1 ? 0 : this.activeIndex) * SKILLS_PER_HERO + this.world.game.skillCursor].id) {
                                        case 3: case 4: case 11:
                                            this.previousPhase = PHASE_PLAYER_SEL;
                                            break;
                                        case 6:
                                            this.previousPhase = PHASE_ENEMY_SEL;
                                            break;
                                        case 10:
                                            this.commands[this.activeIndex][2] = this.activeIndex;
                                            this.previousPhase = PHASE_ANIM;
                                            break;
                                    }
                                    break;
                                case 1:
                                    this.previousPhase = PHASE_ENEMY_SEL;
                                    break;
                                case 2:
                                    this.previousPhase = PHASE_ANIM;
                                    break;
                            }
                            this.world.game.panelOpen = false;
                            return;
                        }
                        break;
                }
                break;
                
            case PHASE_VICTORY:
                break;
                
            case PHASE_DEFEAT:
                // Back is accepted only after the defeat fade completes. It returns to scene 2 and
                // drops the cached fight images.
                if (keyCode == -7 && this.defeatFade >= 100) {
                    PromoCanvas.setScene(2);
                    GameData.fightSprite.clearCache();
                }
                break;
                
            case PHASE_SHOP:
            default:
                break;
        }
    }

    /**
     * If the next living hero after the active one has a higher slot, that hero chooses next. A
     * wrap to a lower or equal slot means every living hero has chosen, so the round starts. With
     * heroes 0 and 2 alive, hero 0 passes to 2, and hero 2 wraps to 0 and starts the round.
     */
    private void advanceTurn() {
        if (nextAlivePlayer(this.activeIndex) > this.activeIndex) {
            this.activeIndex = nextAlivePlayer(this.activeIndex);
            setPhase(PHASE_MENU);
        } else {
            setPhase(PHASE_SORT);
        }
    }

    /**
     * Advances the action of the unit in slot actorIdx by one frame. The sort phase calls it once
     * per update until the unit's frame limit is passed, at which point actionIndex moves on.
     * Frame 0 sets the action up; the hit or effect lands when the acting actor's done flag is
     * set.
     */
    private void calculateActions(int actorIdx) {
        Actor actor;
        int i;
        Actor target;
        int baseDamage;
        if (actorIdx < 3) {
            // an item command whose stack is gone falls back to a plain attack
            if (this.commands[actorIdx][0] == 2 && (this.world.inventory.isEmpty() || this.commands[actorIdx][1] >= this.world.inventory.size())) {
                this.commands[actorIdx][0] = 0;
                this.commands[actorIdx][1] = 0;
            }
            switch (this.commands[actorIdx][0]) {
                case 0:
                    // On the first frame the hero starts its attack and, if the chosen enemy is
                    // already down, moves on to the next living enemy row.
                    if (this.frame == 0) {
                        actor = this.units[actorIdx];
                        actor.setState((byte) 4);
                        
                        while (true) {
                            target = this.units[3 + this.commands[actorIdx][1]];
                            if (target != null && target.alive && target.state != 9) {
                                break;
                            }
                            this.commands[actorIdx][1] = nextAliveEnemy(this.commands[actorIdx][1]);
                        }
                    }
                    
                    actor = this.units[actorIdx];
                    
                    // The hit lands when the attack animation reports done. Hero hits lower hp
                    // without clamping it, and update puts the enemy into state 9 once its number
                    // expires.
                    if (actor.done) {
                        actor = this.units[3 + this.commands[actorIdx][1]];
                        actor.startHurt((byte) 0, 5);
                        
                        actor = this.units[actorIdx];
                        actor.done = false;
                        
                        actor = this.units[3 + this.commands[actorIdx][1]];
                        baseDamage = calcDamage(this.units[actorIdx], actor);
                        i = 3 + this.commands[actorIdx][1];
                        this.damage[i] = baseDamage;
                        
                        actor = this.units[3 + this.commands[actorIdx][1]];
                        i = 3 + this.commands[actorIdx][1];
                        this.showDamage[i] = true;
                        this.damageTimer[i] = 0;
                        actor.hp -= this.damage[3 + this.commands[actorIdx][1]];
                    }
                    this.frame++;
                    // An attack takes 15 updates, frames 0 to 14.
                    if (this.frame > 14) {
                        this.frame = 0;
                        this.actionIndex++;
                        return;
                    }
                    break;
                    
                case 1:
                    return;
                    
                case 2:
                    Item item;
                    if (this.frame == 0) {
                        this.units[actorIdx].startFlash();
                        // If the chosen hero is down by the time the item is used, the user
                        // becomes the target instead.
                        while (true) {
                            target = this.units[this.commands[actorIdx][2]];
                            if (target.alive && target.state != 9) {
                                break;
                            }
                            this.commands[actorIdx][2] = actorIdx;
                        }
                    } else if (this.frame == 4) {
                        this.units[actorIdx].done = true;
                    }
                    
                    if (this.units[actorIdx].done) {
                        this.units[actorIdx].done = false;
                        
                        item = (Item) this.world.inventory.elementAt(this.commands[actorIdx][1]);
                        int hpAdd = item.hpRestore;
                        
                        item = (Item) this.world.inventory.elementAt(this.commands[actorIdx][1]);
                        int mpAdd = item.spRestore;
                        
                        this.damage[this.commands[actorIdx][2]] = hpAdd;
                        this.showDamage[this.commands[actorIdx][2]] = true;
                        this.damageTimer[this.commands[actorIdx][2]] = 0;
                        
                        this.units[this.commands[actorIdx][2]].addHp(hpAdd);
                        this.units[this.commands[actorIdx][2]].addMp(mpAdd);
                        
                        item = (Item) this.world.inventory.elementAt(this.commands[actorIdx][1]);
                        item.count--;
                        
                        item = (Item) this.world.inventory.elementAt(this.commands[actorIdx][1]);
                        if (item.count <= 0) {
                            this.world.inventory.removeElementAt(this.commands[actorIdx][1]);
                        }
                    }
                    this.frame++;
                    if (this.frame > 14) {
                        this.frame = 0;
                        this.actionIndex++;
                    }
                    break;
                    
                case 3: {
                    int aimY;
                    int skillId = this.world.skills[(this.partySize == 1 ? 0 : actorIdx) * SKILLS_PER_HERO + this.commands[actorIdx][1]].id;
                    int skillKind = this.world.skills[(this.partySize == 1 ? 0 : actorIdx) * SKILLS_PER_HERO + this.commands[actorIdx][1]].tier;

                    // The caster flashes on frame 0. On frame 4 it aims, picks the target, applies
                    // any buff, starts the skill animation and pays its cost, with mp clamped at
                    // 0.
                    if (this.frame == 0) {
                        this.units[actorIdx].startFlash();
                    } else if (this.frame == 4) {
                        this.units[actorIdx].setAim(partyX[actorIdx] + this.units[actorIdx].spriteBase / 2, rowY[actorIdx] - this.units[actorIdx].height / 2);
                        
                        int aimTarget = this.commands[actorIdx][2];
                        
                        // Tier 0 skills other than 6 aim at a hero, moving to the next living hero
                        // if the chosen one is down. Skill 10 always aims at the caster.
                        if (skillKind == 0 && skillId != 6) {
                            while (!this.units[this.commands[actorIdx][2]].alive || this.units[this.commands[actorIdx][2]].state == 9) {
                                this.commands[actorIdx][2] = nextAlivePlayer(this.commands[actorIdx][2]);
                            }
                            
                            aimTarget = this.commands[actorIdx][2];
                            if (skillId == 10) {
                                aimTarget = actorIdx;
                            }
                            this.units[actorIdx].setHitPoint(partyX[aimTarget] + this.units[aimTarget].spriteBase / 2, rowY[aimTarget]);
                        } else if (skillKind != 2) {
                            while (true) {
                                target = this.units[3 + this.commands[actorIdx][2]];
                                if (target.alive && target.state != 9) {
                                    break;
                                }
                                this.commands[actorIdx][2] = nextAliveEnemy(this.commands[actorIdx][2]);
                            }
                            
                            aimTarget = this.commands[actorIdx][2];
                            // Skills 5–9 aim at the enemy's base row; all others aim at its
                            // mid-height.
                            switch (skillId) {
                                case 5: case 6: case 7: case 8: case 9:
                                    aimY = rowY[aimTarget];
                                    break;
                                default:
                                    aimY = rowY[aimTarget] - this.units[aimTarget + 3].height / 2;
                                    break;
                            }
                            this.units[actorIdx].setHitPoint(enemyX[aimTarget] - this.units[aimTarget + 3].spriteBase / 2, aimY);
                        }
                        
                        StringBuffer sb = new StringBuffer();
                        sb.append("aim::").append(aimTarget);
                        sb.toString();
                        
                        sb = new StringBuffer();
                        sb.append("Skill::").append(skillId);
                        sb.toString();
                        
                        // Tier 0 skills apply a buff of the skill's kind and slots value to the
                        // target: the enemy for skill 6, a hero otherwise.
                        if (skillKind == 0) {
                            Actor spriteActor;
                            if (skillId == 6) {
                                spriteActor = this.units[3 + aimTarget];
                            } else {
                                spriteActor = this.units[aimTarget];
                            }
                            int anchor = this.partySize == 1 ? 0 : actorIdx;
                            int skillIndex = anchor * SKILLS_PER_HERO + this.commands[actorIdx][1];
                            spriteActor.setBuff(this.world.skills[skillIndex].kind, this.world.skills[skillIndex].slots);
                        }
                        
                        this.units[actorIdx].setAction(skillId);
                        this.units[actorIdx].setState((byte) 10);
                        
                        target = this.units[actorIdx];
                        target.mp -= this.world.skills[(this.partySize == 1 ? 0 : actorIdx) * SKILLS_PER_HERO + this.commands[actorIdx][1]].cost;
                        
                        if (this.units[actorIdx].mp <= 0) {
                            this.units[actorIdx].mp = 0;
                        }
                    }
                    
                    if (this.units[actorIdx].done) {
                        this.units[actorIdx].done = false;
                        
                        // Tier 2 hits every living enemy, rolling damage separately for each. Any
                        // other tier hits the single enemy row held in arg2.
                        if (skillKind == 2) {
                            for (i = 0; i < 3; i++) {
                                if (this.units[i + 3] != null && this.units[i + 3].alive && this.units[i + 3].state != 9) {
                                    this.units[i + 3].startAction((byte) 1, skillId, 11);
                                    
                                    baseDamage = calcSkillDamage(this.units[actorIdx], this.world.skills[(this.partySize == 1 ? 0 : actorIdx) * SKILLS_PER_HERO + this.commands[actorIdx][1]]);
                                    target = this.units[i + 3];
                                    
                                    this.damage[i + 3] = baseDamage;
                                    this.showDamage[i + 3] = true;
                                    this.damageTimer[i + 3] = 0;
                                    
                                    target.hp -= this.damage[i + 3];
                                }
                            }
                        } else {
                            if (skillId == 6) {
                                this.units[3 + this.commands[actorIdx][2]].startAction((byte) 2, skillId, 10);
                            } else {
                                this.units[3 + this.commands[actorIdx][2]].startAction((byte) 1, skillId, 11);
                            }
                            
                            baseDamage = calcSkillDamage(this.units[actorIdx], this.world.skills[(this.partySize == 1 ? 0 : actorIdx) * SKILLS_PER_HERO + this.commands[actorIdx][1]]);
                            this.damage[3 + this.commands[actorIdx][2]] = baseDamage;
                            this.showDamage[3 + this.commands[actorIdx][2]] = true;
                            this.damageTimer[3 + this.commands[actorIdx][2]] = 0;

                            this.units[3 + this.commands[actorIdx][2]].hp -= this.damage[3 + this.commands[actorIdx][2]];
                        }
                    }

                    this.frame++;
                    int limit;
                    // Skills 3, 4, 10 and 11 take 21 updates. Every other skill takes 51.
                    switch (skillId) {
                        case 3: case 4: case 10: case 11:
                            limit = 20;
                            break;
                        default:
                            limit = 50;
                            break;
                    }
                    
                    if (this.frame > limit) {
                        this.frame = 0;
                        this.actionIndex++;
                        return;
                    }
                    break;
                }
            }
        } else {
            // Enemy turn. On frame 0 it aims from its own position and starts its attack. Types 24
            // and 25 hit every hero, and type 24 aims at a point 50 pixels above the middle hero.
            // All other enemies pick a living hero at random.
            if (this.frame == 0) {
                this.units[actorIdx].setAim(enemyX[actorIdx - 3] - this.units[actorIdx].spriteBase / 2, rowY[actorIdx - 3] - this.units[actorIdx].height / 2);
                this.units[actorIdx].setState((byte) 4);
                
                if (this.units[actorIdx].type == 24 || this.units[actorIdx].type == 25) {
                    this.aimTarget = -1;
                    if (this.units[actorIdx].type == 24) {
                        this.units[actorIdx].setHitPoint(partyX[1], rowY[1] - 50);
                    }
                } else {
                    // a lone hero stands in slot 1; otherwise random slots are tried until a living one is hit
                    int targetRef = 0;
                    boolean picked = false;
                    if (this.partySize == 1) {
                        targetRef = 1;
                        picked = true;
                    }
                    // Alternates between drawing a random slot and checking it, so empty or downed
                    // slots are simply redrawn. A lone hero is checked first, in slot 1.
                    while (true) {
                        if (picked) {
                            this.aimTarget = targetRef;
                            if (this.units[this.aimTarget] != null && this.units[this.aimTarget].alive && this.units[this.aimTarget].state != 9) {
                                break;
                            }
                            picked = false;
                        } else {
                            targetRef = GameCanvas.randomRange(0, this.partySize - 1);
                            picked = true;
                        }
                    }
                    new StringBuffer().append("Enemy:aim = ").append(this.aimTarget).toString();
                    Actor aiActor = this.units[actorIdx];
                    int targetX = partyX[this.aimTarget] + this.units[this.aimTarget].spriteBase / 2;
                    int targetY = rowY[this.aimTarget] - this.units[this.aimTarget].height / 2;
                    aiActor.setHitPoint(targetX, targetY);
                }
            }
            
            if (this.units[actorIdx].done) {
                // Unlike hero attacks, enemy hits clamp hp at 0 and put the hero into state 9 at
                // once.
                if (this.aimTarget == -1) {
                    for (i = 0; i < 3; i++) {
                        if (this.units[i] != null && this.units[i].alive && this.units[i].state != 9) {
                            this.units[i].startHurt((byte) 0, 3);
                            this.damage[i] = calcDamage(this.units[actorIdx], this.units[i]);
                            this.showDamage[i] = true;
                            this.damageTimer[i] = 0;
                            this.units[i].hp -= this.damage[i];
                            if (this.units[i].hp <= 0) {
                                this.units[i].hp = 0;
                                this.units[i].setState((byte) 9);
                            }
                        }
                    }
                } else {
                    target = this.units[this.aimTarget];
                    // A target with buff type 4 sends the hit back onto the attacking enemy.
                    if (target.buffType == 4) {
                        this.aimTarget = actorIdx;
                    }
                    this.units[this.aimTarget].startHurt((byte) 0, 3);
                    this.damage[this.aimTarget] = calcDamage(this.units[actorIdx], this.units[this.aimTarget]);
                    this.showDamage[this.aimTarget] = true;
                    this.damageTimer[this.aimTarget] = 0;
                    this.units[this.aimTarget].hp -= this.damage[this.aimTarget];
                    if (this.units[this.aimTarget].hp <= 0) {
                        this.units[this.aimTarget].hp = 0;
                        this.units[this.aimTarget].setState((byte) 9);
                    }
                }
                this.units[actorIdx].done = false;
            }

            // Type 24 dims the screen on frames 18, 20, 22, 24 and 26 and starts a 12-frame shake
            // on frame 18, unless a shake is already running. Type 25 dims for 3 frames starting
            // on frame 1.
            if (this.aimTarget == -1) {
                if (this.units[actorIdx].type == 24) {
                    switch (this.frame) {
                        case 18: case 20: case 22: case 24: case 26:
                            startDim(0, 0);
                            break;
                    }
                    if (this.frame == 18) {
                        int shakePower = 12;
                        if (!this.shaking) {
                            this.shaking = true;
                            this.shakeFrame = 0;
                            this.shakeLength = shakePower;
                        }
                    }
                } else if (this.frame == 1) {
                    startDim(0, 2);
                }
            }
            
            this.frame++;
            // Type 24 acts for 35 updates; every other enemy acts for 15.
            int limit = 14 + (this.units[actorIdx].type == 24 ? 20 : 0);
            if (this.frame > limit) {
                this.frame = 0;
                this.actionIndex++;
            }
        }
    }

    /**
     * Base damage is (strength / 2 − vitality / 3) × 10 plus a roll between -5 and 5, using
     * integer division. For example, strength 31 and vitality 12 give (15 − 4) × 10 = 110 before
     * the roll. The result is halved for a category 0 defender, multiplied by 1.5 for attacker
     * buff 0, and halved for defender buff 3. Type 26 attackers are raised to 35 plus a roll
     * between -10 and 20. Anything under 15 becomes 15 plus a roll between -5 and 5.
     */
    private static int calcDamage(Actor attacker, Actor defender) {
        int dmg = (attacker.strength / 2 - defender.vitality / 3) * 10 + GameCanvas.randomRange(-5, 5);
        
        if (defender.category == 0) {
            dmg /= 2;
        }
        if (attacker.buffType == 0) {
            dmg = dmg * 150 / 100;
        }
        if (defender.buffType == 3) {
            dmg /= 2;
        }
        if (attacker.type == 26 && dmg < 35) {
            dmg = 35 + GameCanvas.randomRange(-10, 20);
        }
        if (dmg < 15) {
            dmg = 15 + GameCanvas.randomRange(-5, 5);
        }
        return dmg;
    }

    /**
     * Skill damage is intelligence × the skill's duration / 15, plus a roll between -5 and 20. For
     * example, intelligence 30 and duration 20 give 40 before the roll. No floor is applied.
     */
    private static int calcSkillDamage(Actor attacker, StatBlock item) {
        return attacker.intelligence * item.duration / 15 + GameCanvas.randomRange(-5, 20);
    }

    /**
     * True when any hero's exp has reached the threshold for its next level.
     */
    private boolean anyCanLevelUp() {
        for (int i = 0; i < 3; i++) {
            if (this.units[i] != null && this.units[i].exp >= Actor.expForLevel(this.units[i].level + 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks slots 0 and 1 only. The tier is the starting level / 3, and a hero qualifies once its
     * level reaches the start of the next tier while staying under 16. For example, a start at
     * level 5 gives tier 1, so level 6 qualifies; a start at level 6 gives tier 2, so level 9 is
     * needed.
     */
    private boolean anyCanEvolve() {
        for (int i = 0; i < 2; i++) {
            if (this.units[i] != null) {
                int tier = this.levels[i] / 3;
                if (this.units[i].level >= 3 * (tier + 1) && this.units[i].level < 16) {
                    return true;
                }
            }
        }
        return false;
    }
}
