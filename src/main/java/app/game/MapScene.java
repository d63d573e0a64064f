/*
 * Runs one map screen of the game: it loads the tile images and map data for the current map,
 * keeps the actors, a 36-plot farm field, skill blocks and an item inventory, and advances and
 * draws them each frame. init must run before loadMap, because loadMap reads the actors array that
 * init creates. loadMap then clears the per-map actors and starts the map's entry script. update
 * moves actors, fires tile and collision scripts, handles the farm prompt and the character swap,
 * and finally fills drawOrder, which paint reads to draw actors from back to front. The farm and
 * inventory methods change farmSpots and inventory, which paint and the dialogs read.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.display.DialogManager;
import app.resource.ImageBank;
import app.script.ScriptEngine;

public final class MapScene
{
	public static boolean active = true;
    GameScene game;
    MapView tileMap;
    /**
     * Slots 0 to 2 hold the three characters that init creates and that survive map changes. Slots
     * 3 to 33 belong to the current map and are cleared by loadMap. Slots from 34 up exist only
     * after expandActors, and update gives those a spawn delay and respawn timing.
     */
    Actor[] actors;
    /**
     * Holds the three kept characters only while expandActors rebuilds the array; it is null at
     * all other times.
     */
    private Actor[] tmpActors;
    StatBlock[] skills;
    Vector inventory = new Vector();
    /**
     * Holds 36 plots laid out as a 6 by 6 grid of 24-pixel cells. init sets their positions, and
     * interactFarm, growCrops and paint read and change their type.
     */
    PlayerSlot[] farmSpots;
	public int mapId;
	public int targetMapId;
    /**
     * Holds the indices of in-view actors, sorted by posY. Only the first visibleCount entries are
     * valid, and it must be at least as long as actors.
     */
    private int[] drawOrder;
    /**
     * Index into actors of the character that keys steer and the camera follows. The swap
     * animation toggles it between 0 and 1.
     */
    private int activeIndex;
    public static int playerCount = 2;
    /**
     * Set by init and cleared by dispose; update does nothing while it is false.
     */
    private boolean running;
    public boolean paused;
    public int money;
	/**
	 * When set, loadMap uses the whole 320 by 240 viewport and skips loading the attribute and
	 * event layers.
	 */
	public static boolean fullScreen;
	/**
	 * Number of slots past index 33 that expandActors adds; loadMap sets it back to 0.
	 */
	public int extraCount;
    private boolean cameraFixed;
    private int cameraX;
    private int cameraY;
    /**
     * Latch so the map 3 confirm prompt opens once each time the player enters its area, not on
     * every frame spent inside it.
     */
    private boolean farmTriggered;
	public int harvestTotal;
	/**
	 * Set when the player touches a category 3 actor; update then waits 15 frames and switches to
	 * scene 5.
	 */
	public boolean pendingEvent;
    private int eventTimer;
	public int targetIndex = -1;
    private int visibleCount;
	public int harvestAmount;
    /**
     * Shared by all targeted actors, so the marker blink advances once per targeted actor per
     * paint.
     */
    private int blinkCounter;
    private boolean shaking;
    private int shakeTimer;
    private int shakeDuration;
    public boolean showHint;
    /**
     * Counts up to 3 and then stays at 3, so the hint shows image 10 for two paints and image 11
     * from then on.
     */
    private int hintFrame;
    /**
     * While true, keyPressed is ignored and update runs the character-swap steps counted by
     * pointerStep and pointerFrame.
     */
    private boolean pointerActive;
    private int pointerStep;
    private int pointerFrame;
    public int plantIndex;
    private int shakeOffset;
    /**
     * During a shake this alternates between -2 and 2; it is added to the y offset of the map and
     * of every actor drawn.
     */
    private int verticalOffset;

    /**
     * Only stores the owning scene. actors, farmSpots and skills stay null until init runs.
     */
    public MapScene(GameScene game)
    {
		this.game = game;
	}

    /**
     * Builds the map named by mapId. It loads the image banks it needs, sets the viewport, starts
     * the tile map, frees the raw data banks, resets the actor slots and runs the map's entry
     * script. Call it only after init, and after expandActors if extra slots are wanted.
     */
    public final void loadMap()
    {
        paused = false;
        extraCount = 0;
        cameraFixed = false;
        this.showHint = false;
        tileMap = null;
        tileMap = new MapView(this);
        // Clears the cached tiles and actor images before the new map's banks are read.
        MapView.resetCache();
        Actor.releaseImages();
        int mapIndex;
        mapIndex = mapId;
        try
		{
			// Each bank is built only when its static field is null. The map-specific sets, such
			// as city for maps 4, 5, 6, 14, 18, 21 and -3, therefore stay loaded across maps that
			// share them, and closeStream runs right after each one is built.
			if(MapView.mapData == null)
				(MapView.mapData = new ImageBank("mapdata", 27, 27)).closeStream();
			if(MapView.mapAttr == null)
				(MapView.mapAttr = new ImageBank("mapattr", 21, 21)).closeStream();
			if(MapView.mapEvent == null)
				(MapView.mapEvent = new ImageBank("mapevent", 21, 21)).closeStream();
			if(MapView.mpub == null)
				(MapView.mpub = new ImageBank("mpub", 36, 36)).closeStream();
			// Negative map ids are handled here too. They select banks, but the entry-script
			// switch below does not match them, so no entry script runs for them.
			switch(mapIndex)
            {
			case 3:
				if(MapView.dxhome == null)
					(MapView.dxhome = new ImageBank("dxhome", 14, 14)).closeStream();
				break;

			case 4:
			case 5:
			case 6:
			case 14:
			case 18:
			case 21:
				if(MapView.city == null)
					(MapView.city = new ImageBank("city", 57, 57)).closeStream();
				break;

            case 20:
            case -1:
                if(MapView.xstar == null)
                {
					(MapView.xstar = new ImageBank("xstar", 34, 34)).closeStream();
                }
				break;

			case 2:
            case 1:
            case 0:
		    if(MapView.kuangc == null)
            {
					(MapView.kuangc = new ImageBank("kuangc", 119, 119)).closeStream();
            }
				break;
            case 7:
            case 8:
            case 10:
            case 11:
            case 16:
            case -2:
                if(MapView.kaihq == null)
                {
					(MapView.kaihq = new ImageBank("kaihq", 35, 35)).closeStream();
                }
            break;

			case 19:
				if(MapView.etcity == null)
					(MapView.etcity = new ImageBank("etcity", 12, 12)).closeStream();
				break;

			case 15:
				if(MapView.lplhome == null)
					(MapView.lplhome = new ImageBank("lplhome", 9, 9)).closeStream();
				break;

            case 9:
            case 12:
            case 13:
            case 17:
            case -4:
            if(MapView.yewai == null)
            {
					(MapView.yewai = new ImageBank("yewai", 70, 70)).closeStream();
            }
				break;
            case -3:
           if(MapView.city == null)
            {
					(MapView.city = new ImageBank("city", 57, 57)).closeStream();
            }
            break;
			}
		}
		catch(Exception exception) { }
        // Cleared before setMap, so the map is marked not ready while it is being rebuilt.
        MapView.mapReady = false;
        tileMap.setMap(mapId);
        if(fullScreen)
        {
            tileMap.setViewport(0, 0, 320, 240);
        } else
        {
			// Centres a map smaller than the 320 by 240 screen. For example, a map 240 wide gets x
			// offset (320-240)/2 = 40 and width 240, while a map 300 high gets y offset 0 and
			// height 240.
			tileMap.setViewport(tileMap.getWidth() < 320 ? (320 - tileMap.getWidth()) / 2 : 0, tileMap.getHeight() < 240 ? (240 - tileMap.getHeight()) / 2 : 0, Math.min(320, tileMap.getWidth()), Math.min(240, tileMap.getHeight()));
        }
        tileMap.start();
        // The attribute and event layers are read only in windowed mode; fullScreen maps skip
        // them.
        if(!fullScreen)
        {
            tileMap.loadAttributes(mapId);
            tileMap.loadEvents(mapId);
        }
        // These three banks are freed and nulled once the map is built, so every loadMap rebuilds
        // them. mpub and the map-specific banks stay.
        if(MapView.mapData != null)
        {
            MapView.mapData.release();
            MapView.mapData = null;
        }
        if(MapView.mapAttr != null)
        {
            MapView.mapAttr.release();
            MapView.mapAttr = null;
        }
        if(MapView.mapEvent != null)
        {
            MapView.mapEvent.release();
            MapView.mapEvent = null;
        }
        tileMap.setPass(3, false);
        // The three kept characters stay in place but lose their done and clamped flags, and every
        // one but the active one is hidden.
        for(int i = 0; i < 3; i++)
        {
            if(actors[i] != null)
            {
                actors[i].done = false;
                actors[i].clamped = false;
                if(i != activeIndex)
                    actors[i].visible = false;
            }
        }

        // Clears every slot from 3 up, including any slots past 33 that expandActors added.
        for(int i = 3; i < actors.length; i++)
            actors[i] = null;

        // Maps ids 0 to 20 to an entry-script id. For example, map 3 runs script 30 and map 17
        // runs script 40; any other id leaves flag at -1 and runs nothing.
        int flag = -1;
        switch(mapId)
        {
		case 0:
			flag = 49;
			break;

		case 1:
			flag = 50;
			break;

		case 2:
			flag = 51;
			break;

		case 3:
			flag = 30;
			break;

		case 4:
			flag = 31;
			break;

		case 5:
			flag = 32;
			break;

		case 6:
			flag = 33;
			break;

		case 7:
			flag = 36;
			break;

		case 8:
			flag = 38;
			break;

		case 9:
			flag = 41;
			break;

		case 10:
			flag = 39;
			break;

		case 11:
			flag = 46;
			break;

		case 12:
			flag = 47;
			break;

		case 13:
			flag = 48;
			break;

		case 14:
			flag = 35;
			break;

		case 15:
			flag = 44;
			break;

		case 16:
			flag = 37;
			break;

		case 17:
			flag = 40;
			break;

		case 18:
			flag = 34;
			break;

		case 19:
			flag = 42;
			break;

		case 20:
			flag = 43;
			break;
        }
        if(flag != -1)
        {
            game.listener.runScript(flag, true);
        }

		new StringBuffer().append("loadMap : ").append(mapId).toString();
		new StringBuffer().append("missionIndex = ").append(ScriptEngine.vars[7]).toString();
    }

    /**
     * Rebuilds actors with extraCount slots past index 33 and keeps only the three characters; all
     * other slots start null. For example, extraCount 5 gives 39 slots, and addExtraActor slots 0
     * to 4 map to indices 34 to 38. drawOrder is resized because sortDrawOrder may write one entry
     * per actor. With extraCount 0 or less nothing changes.
     */
    public final void expandActors()
    {
        if(extraCount <= 0)
            return;
        tmpActors = new Actor[3];
        System.arraycopy(actors, 0, tmpActors, 0, 3);
        for(int i = 0; i < actors.length; i++)
            actors[i] = null;

        actors = null;
        actors = new Actor[34 + extraCount];
        System.arraycopy(tmpActors, 0, actors, 0, 3);
        for(int i = 0; i < tmpActors.length; i++)
            tmpActors[i] = null;

        tmpActors = null;
        drawOrder = new int[actors.length];
    }

    /**
     * Sets up a new game: 100 money, two players, the three characters, 36 farm plots, 14 skill
     * blocks, 10 of item 8, and map 3 as the starting map. Setting running here lets update work.
     */
    public final void init()
    {
        harvestTotal = 0;
        money = 100;
        playerCount = 2;
        activeIndex = 0;
        paused = false;
        fullScreen = false;
        cameraFixed = false;
        actors = new Actor[34];
        actors[0] = new Actor(this, 0);
        actors[1] = new Actor(this, 1);
        actors[2] = new Actor(this, 2);
        farmSpots = new PlayerSlot[36];
        for(int i = 0; i < farmSpots.length; i++)
        {
            farmSpots[i] = new PlayerSlot();
            // Places plot i in a 6-column grid starting at (336, 288). For example, plot 7 has
            // column 1 and row 1, so it sits at (360, 312).
            farmSpots[i].x = 336 + (i % 6) * 24;
            farmSpots[i].y = 288 + (i / 6) * 24;
            farmSpots[i].setType(4);
            // The first 18 plots (the top three rows) get variant 4 and the other 18 get variant
            // 5. paint and interactFarm use the variant to choose sprites and harvest items.
            if(i < farmSpots.length / 2)
                farmSpots[i].variant = 4;
            else
                farmSpots[i].variant = 5;
        }

        if(skills != null)
        {
            for(int i = 0; i < skills.length; i++)
                skills[i] = null;

            skills = null;
        }
        skills = new StatBlock[14];
        for(int i = 0; i < skills.length; i++)
			skills[i] = new StatBlock(i);

        inventory.removeAllElements();
        addItem(8, 10);
        // Sized to the current actors array; every entry starts at -1 until sortDrawOrder fills
        // it.
        drawOrder = new int[actors.length];
        for(int i = 0; i < drawOrder.length; i++)
            drawOrder[i] = -1;

        mapId = 3;
        targetMapId = mapId;
        running = true;
    }

    /**
     * Clears running, so update returns at once, and drops the map, actors, skills and drawOrder.
     * The inventory is emptied but its Vector is kept for the next init.
     */
    public final void dispose()
    {
        running = false;
        tileMap = null;
        if(actors != null)
        {
            for(int i = 0; i < actors.length; i++)
                actors[i] = null;

            actors = null;
        }
        inventory.removeAllElements();
        if(skills != null)
        {
            for(int i = 0; i < skills.length; i++)
                skills[i] = null;

            skills = null;
        }
        drawOrder = null;
    }

    /**
     * Starts a scripted walk along x toward j: direction 2 if j is larger than posX, otherwise 1,
     * and state 1. It sets clamped, which makes update skip collision checks while the active
     * actor is clamped. If j equals posX, or the slot is empty, nothing happens.
     */
    public final void moveActorToX(int i, int j)
    {
        if(actors[i] == null)
            return;
        if(j != actors[i].posX)
        {
			actors[i].limitX = j;
			actors[i].setDir(j > actors[i].posX ? (byte) 2 : (byte) 1);
			actors[i].setState((byte) 1);
			actors[i].clamped = true;
        }
    }

    /**
     * Works like moveActorToX along y: direction 3 when j is below posY (a larger value),
     * otherwise 0.
     */
    public final void moveActorToY(int i, int j)
    {
        if(actors[i] == null)
            return;
        if(j != actors[i].posY)
        {
			actors[i].limitY = j;
			actors[i].setDir(j > actors[i].posY ? (byte) 3 : (byte) 0);
			actors[i].setState((byte) 1);
			actors[i].clamped = true;
        }
    }

    public final void setActorDir(int i, byte dir)
    {
        if(actors[i] == null)
            return;
		actors[i].setDir(dir);
    }

    public final void setActorVisible(int i, boolean flag)
    {
        if(actors[i] == null)
            return;
		actors[i].visible = flag;
    }

    /**
     * Builds the actor if its slot is empty; otherwise it moves the existing actor to (j, k) as
     * its new home, faces it toward dir, sets state 0 and shows it. A category 3 actor becomes
     * category 1, so a placed actor never takes the touch-event and respawn path in update.
     */
    public final void placeActor(int i, int j, int k, byte dir)
    {
        if(actors[i] == null)
        {
            actors[i] = new Actor(this, i, j, k, dir);
        } else
        {
			actors[i].homeX = j;
			actors[i].homeY = k;
			actors[i].initDir = dir;
			actors[i].posX = j;
			actors[i].posY = k;
			actors[i].dir = dir;
			actors[i].setState((byte) 0);
			actors[i].visible = true;
        }
        if(actors[i].category == 3)
            actors[i].category = 1;
    }

    /**
     * The slot is counted from 34, so expandActors must have run with extraCount greater than slot
     * first.
     */
    public final void addExtraActor(int i, int j, int k, byte dir, int slot)
    {
		actors[slot + 34] = new Actor(this, i, j, k, dir);
    }

    /**
     * Like addExtraActor, but the new actor also receives actor 0's current level along with l and
     * m.
     */
    public final void addLeveledActor(int i, int j, int k, byte dir, int l, int m, int slot)
    {
		actors[slot + 34] = new Actor(this, i, j, k, dir, actors[0].level, l, m);
    }

    public final void removeActor(int i)
    {
        actors[i] = null;
    }

    public final void setActiveIndex(int i)
    {
		activeIndex = i;
    }

    public final int getActiveIndex()
    {
        return activeIndex;
    }

    /**
     * Key presses are ignored during the swap animation; releases still go through in keyReleased.
     */
    public final void keyPressed(int i)
    {
        if(pointerActive)
            return;
		actors[activeIndex].setDirection(i);
    }

    public final void keyReleased(int i)
    {
		actors[activeIndex].onKeyRelease(i);
    }

    /**
     * With fixed set, update centres the camera on (x, y) instead of following the active actor.
     */
    public final void setView(boolean fixed, int x, int y)
    {
		cameraFixed = fixed;
		cameraX = x;
		cameraY = y;
		new StringBuffer().append("setView::y = ").append(y).toString();
    }

    /**
     * Advances one frame. The steps run in this order: the pending-event wait, the actor updates,
     * the swap animation, tile events, the map 3 prompt, the draw-order sort, collisions, the
     * camera, the shake, and the map 17 field check. Each step can depend on state set by an
     * earlier one in the same frame.
     */
    public final void update()
    {
        if(!running)
            return;
        // While an event is pending nothing else updates. The first 14 calls only count, and the
        // 15th resets the timer and switches to scene 5.
        if(pendingEvent)
        {
            eventTimer++;
            if(eventTimer < 15)
                return;
            eventTimer = 0;
            pendingEvent = false;
			game.setScene(5);
            return;
        }
        if(actors != null)
        {
            for(int i = 0; i < actors.length; i++)
            {
                // Actors outside the view are not updated, except type 32 actors, which update
                // wherever they are.
                if(actors[i] == null || actors[i].type != 32 && !MapView.isInView(actors[i].posX, actors[i].posY, 0, 0))
                    continue;
				actors[i].update();
                // Only slots from 34 up count down their spawn delay (stopping at 0) and respawn.
                // A hidden category 3 actor there is reset after 142 frames.
                if(i < 34)
                    continue;
                if(actors[i].pendingSpawn)
                {
					actors[i].delay--;
					if(actors[i].delay <= 0)
						actors[i].delay = 0;
                }
                if(actors[i].category == 3 && !actors[i].visible)
                {
					actors[i].respawnTimer++;
					if(actors[i].respawnTimer >= 142)
						actors[i].reset();
                }
            }
            // The swap lasts eight updates. Step 0 moves control to the other character at the
            // same spot and facing, the new one appears on the seventh update (step 6), and
            // pointerFrame rises every second step until it passes 3.
            if(pointerActive)
            {
                switch(pointerStep)
                {
                case 0:
                    // hand control over to the other character at the same spot
                    int x = actors[activeIndex].posX;
                    int y = actors[activeIndex].posY;
                    byte facing = actors[activeIndex].dir;
					actors[activeIndex].visible = false;
                    // Only toggles between characters 0 and 1; an active index of 2 would switch
                    // to 1.
                    activeIndex = activeIndex == 1 ? 0 : 1;
                    actors[activeIndex].posX = x;
                    actors[activeIndex].posY = y;
                    actors[activeIndex].dir = facing;
					actors[activeIndex].setState((byte) 0);
                    break;
                }
                if(pointerStep == 6)
					actors[activeIndex].visible = true;
				pointerStep++;
                if(pointerStep % 2 == 0)
                {
					pointerFrame++;
                    if(pointerFrame > 3)
                    {
						pointerActive = false;
						pointerStep = 0;
						pointerFrame = 0;
                    }
                }
            }
            // Checks the event layer under the active actor, but only when no script is running.
            if(tileMap != null && tileMap.tileMap.events != null && !game.listener.scriptRunning)
            {
                // Reads the event cell under the actor's middle height. For example, posX 100,
                // posY 130 and boxHeight 20 give column 4 and row (130-10)/24 = 5, so cell
                // 5*eventCols+4.
                int col = actors[activeIndex].posX / 24;
                int row = (actors[activeIndex].posY - actors[activeIndex].boxHeight / 2) / 24;
                int tile;
                if((tile = tileMap.tileMap.events[row * tileMap.tileMap.eventCols + col]) != -1)
                {
                    // some map events only fire at certain mission stages
                    boolean allowed;
                    // Each gate reads ScriptEngine.vars[7]. Tiles not listed are always allowed,
                    // and the tile value itself is used as the script id.
                    switch(tile)
                    {
                    case 1:
                        allowed = ScriptEngine.vars[7] >= 50 && ScriptEngine.vars[7] != 60 && ScriptEngine.vars[7] != 92;
                        break;

                    case 13:
                        allowed = ScriptEngine.vars[7] != 60;
                        break;

                    case 18:
                        allowed = ScriptEngine.vars[7] >= 110;
                        break;

                    case 62:
                        allowed = ScriptEngine.vars[7] == 45;
                        break;

                    case 63:
                        allowed = ScriptEngine.vars[7] == 46;
                        break;

                    case 64:
                        allowed = ScriptEngine.vars[7] == 47;
                        break;

                    case 99:
                        allowed = ScriptEngine.vars[7] == 134;
                        if(allowed)
                        {
                            // When tile 99 fires, every actor from slot 34 up is hidden first.
                            for(int i3 = 34; i3 < actors.length; i3++)
                                if(actors[i3] != null)
                                    actors[i3].visible = false;
                        }
                        break;

                    case 100:
                        allowed = ScriptEngine.vars[7] == 140;
                        break;

                    default:
                        allowed = true;
                        break;
                    }
                    if(allowed)
                        game.listener.runScript(tileMap.tileMap.events[row * tileMap.tileMap.eventCols + col], false);
                }
            }
        }
        if(mapId == 3 && !game.listener.scriptRunning)
        {
            // Inside this box on map 3 the player is stopped and asked to confirm once.
            // farmTriggered is cleared only after leaving the box, so standing inside does not
            // reopen the prompt.
            if(actors[activeIndex].posX >= 170 && actors[activeIndex].posX <= 215 && actors[activeIndex].posY >= 150 && actors[activeIndex].posY <= 220)
            {
                if(!farmTriggered)
                {
                    farmTriggered = true;
                    actors[activeIndex].stopMoving();
                    DialogManager.showConfirm(GameData.questionTexts[0], "Có", "Không");
                    // Set after showing the confirm, so it tags the dialog that is now open.
                    DialogManager.index = 100;
                }
            } else
            {
                farmTriggered = false;
            }
        }
        // Sorted every frame, after actors have moved, so paint uses this frame's positions.
        sortDrawOrder();
        // Collisions are skipped while paused, while a script runs, or while the active actor
        // walks a scripted path (clamped).
        if(!paused && actors != null && tileMap != null && actors[activeIndex] != null && !actors[activeIndex].clamped && !game.listener.scriptRunning)
        {
            actorLoop:
            for(int i = 0; i < actors.length; i++)
            {
                // Only visible, in-view actors other than the active one can collide.
                if(i == activeIndex || actors[i] == null || !tileMap.isVisible(actors[i].posX, actors[i].posY, 0, 0) || !actors[i].visible)
                    continue;
                if(actors[i].category == 3)
                {
                    // A category 3 actor whose spawn delay has run out starts the pending event
                    // when the player comes near it. The player is not pushed back and the loop
                    // goes on.
                    if(actors[i].delay == 0 && actors[activeIndex].nearlyOverlaps(actors[i]))
                    {
                        actors[i].targeted = true;
                        targetIndex = i;
                        game.pendingEvent = -1;
                        pendingEvent = true;
                    }
                    continue;
                }
                // On overlap both actors stop. The player is set flush against the other's box on
                // the side it came from, and the other turns to face it. For example, facing right
                // (2) into an actor at posX 100 with boxWidth 20 gives a player of width 16 posX
                // 100-10-8 = 82.
                if(!actors[activeIndex].overlaps(actors[i]))
                    continue;
                actors[i].stopMoving();
                actors[activeIndex].stopMoving();
                switch(actors[activeIndex].dir)
                {
                case 3:
                    actors[activeIndex].posY = actors[i].posY - actors[activeIndex].boxHeight;
                    actors[i].setDir((byte) 0);
                    break;

                case 2:
                    actors[activeIndex].posX = (actors[i].posX - actors[i].boxWidth / 2) - actors[activeIndex].boxWidth / 2;
                    actors[i].setDir((byte) 1);
                    break;

                case 1:
                    actors[activeIndex].posX = (actors[i].posX + actors[i].boxWidth / 2) + actors[activeIndex].boxWidth / 2;
                    actors[i].setDir((byte) 2);
                    break;

                case 0:
                    actors[activeIndex].posY = actors[i].posY + actors[activeIndex].boxHeight;
                    actors[i].setDir((byte) 3);
                    break;
                }
                // Type 7 switches to scene 10, and type 9 on map 15 opens the cooking prompt; both
                // leave the loop without running script 106. Any other actor stores the map id and
                // its index in vars 1 and 8, runs script 106, and the break below ends the loop,
                // so at most one collision is handled per frame.
                switch(actors[i].type)
                {
                default:
                    break;

                case 7:
                    game.setScene(10);
                    break actorLoop;

                case 9:
                    if(mapId == 15)
                    {
                        int quantity = 0;
                        int temp = 0;
                        for(int i3 = 0; i3 < inventory.size(); i3++)
                            if(((Item)inventory.elementAt(i3)).id == 6)
                                quantity = ((Item)inventory.elementAt(i3)).count;
                            else
                                if(((Item)inventory.elementAt(i3)).id == 7)
                                    temp = ((Item)inventory.elementAt(i3)).count;
                        // Meals are limited by the scarcer of items 6 and 7; for example, 3 of
                        // item 6 and 5 of item 7 give 2.
                        harvestAmount = Math.min(quantity, temp);
                        if(harvestAmount <= 0)
                        {
                            DialogManager.showMessage("Không đủ nguyên liệu.", -1);
                        } else
                        {
                            DialogManager.showConfirm((new StringBuffer()).append("Hiện làm được").append(harvestAmount).append("món ăn, tiếp tục không?").toString(), "Có", "Không");
                            DialogManager.index = 500;
                        }
                        break actorLoop;
                    }
                    break;
                }
                ScriptEngine.vars[1] = mapId;
                ScriptEngine.vars[8] = i;
                game.listener.runScript(106, true);
                break;
            }
        }

        if(tileMap != null)
			tileMap.update(cameraFixed ? cameraX : actors[activeIndex].posX, cameraFixed ? cameraY : actors[activeIndex].posY, true, true);
        if(shaking)
        {
            shakeTimer++;
            // For startShake(4), the offset alternates for timer values 1 to 4. On the fifth
            // update the timer passes 4, so the offset returns to 0 and shaking stops.
            verticalOffset = shakeTimer % 2 == 0 ? -2 : 2;
            if(shakeTimer > shakeDuration)
            {
                verticalOffset = 0;
                shakeOffset = 0;
                shaking = false;
                shakeTimer = 0;
            }
        }
        if(mapId == 17)
        {
            if(game.listener.scriptRunning)
                return;
            // The field box here includes its far edges (480 and 432), unlike the check in
            // interactFarm. Character 1 is made active inside the field and character 0 outside
            // it, each by starting the swap.
            if(actors[activeIndex].posX >= 336 && actors[activeIndex].posX <= 480 && actors[activeIndex].posY >= 288 && actors[activeIndex].posY <= 432)
            {
                if(activeIndex != 1)
                    pointerActive = true;
                return;
            }
            if(activeIndex != 0)
                pointerActive = true;
        }
    }

    /**
     * Picks the harvest item by harvestTotal: below 20 gives item 8, below 40 gives 9, below 60
     * gives 10, and 60 or more gives 11. For example, 45 yields item 10.
     */
    public final Item harvestItem()
    {
        if(harvestTotal < 20)
            return new Item(8);
        if(harvestTotal < 40)
            return new Item(9);
        if(harvestTotal < 60)
            return new Item(10);
        else
            return new Item(11);
    }

    /**
     * Collects the in-view actors into drawOrder, then sorts them by posY with an exchange sort.
     * Actors lower on screen come later, so paint draws them over those above.
     */
    public final void sortDrawOrder()
    {
        if(actors == null)
            return;
        visibleCount = 0;
        for(int i = 0; i < actors.length; i++)
        {
            if(actors[i] == null || !MapView.isInView(actors[i].posX, actors[i].posY, 0, 0))
                continue;
			drawOrder[visibleCount] = i;
			visibleCount++;
        }

        if(visibleCount <= 1)
            return;
        for(int i = 0; i < visibleCount - 1; i++)
        {
            for(int j = i + 1; j < visibleCount; j++)
            {
                if(actors[drawOrder[j]].posY >= actors[drawOrder[i]].posY)
                    continue;
                int k = drawOrder[j];
				drawOrder[j] = drawOrder[i];
				drawOrder[i] = k;
            }

        }

    }

    /**
     * Draws the map, the map 3 hint, the farm plots, then all actor bodies, then each actor's
     * paint layer with its marker, then the swap pointer, and finally the scene's own actor layer.
     * Drawing in two passes puts every body under every paint layer.
     */
    public final void paint(Graphics graphics)
    {
        if(tileMap != null)
            tileMap.paintMap(0, verticalOffset);
        if(mapId == 3 && showHint)
        {
            // The hint images sit at fixed map coordinates, shifted by the scroll; anchor 20 is
            // the top-left corner (Graphics.TOP | Graphics.LEFT).
            graphics.drawImage(MapView.dxhome.getImageAt(12), 78 - tileMap.getScrollX(), 167 - tileMap.getScrollY(), 20);
            switch(hintFrame / 2)
            {
            default:
                break;

            case 0:
                graphics.drawImage(MapView.dxhome.getImageAt(10), 113 - tileMap.getScrollX(), 126 - tileMap.getScrollY(), 20);
                break;

            case 1:
                graphics.drawImage(MapView.dxhome.getImageAt(11), 152 - tileMap.getScrollX(), 125 - tileMap.getScrollY(), 20);
                break;
            }
            hintFrame++;
            if(hintFrame > 3)
                hintFrame = 3;
        }
        // Plots are drawn only on map 17 once the farm is unlocked. Type 0 uses image 51, and the
        // other types draw image 52 first. Types 2 and 3 add a centred image (anchor 3) chosen by
        // variant, and type 4 adds an offset image for variant 4 or 5.
        if(tileMap != null && mapId == 17 && isFarmUnlocked())
        {
            for(int i = 0; i < farmSpots.length; i++)
            {
                Graphics g = graphics;
                PlayerSlot slot = farmSpots[i];
                int xOffset = -tileMap.getScrollX();
                int yOffset = -tileMap.getScrollY();
                switch(slot.type)
                {
                case 0:
                    g.drawImage(GameData.uiSprite.getImageAt(51), slot.x + xOffset, slot.y + yOffset, 20);
                    break;

                case 1:
                    g.drawImage(GameData.uiSprite.getImageAt(52), slot.x + xOffset, slot.y + yOffset, 20);
                    break;

                case 2:
                    g.drawImage(GameData.uiSprite.getImageAt(52), slot.x + xOffset, slot.y + yOffset, 20);
                    // Each plot is 24 pixels, so (x+12, y+12) is its centre.
                    g.drawImage(GameData.uiSprite.getImageAt(slot.variant == 4 ? 53 : 57), (slot.x + 12) + xOffset, (slot.y + 12) + yOffset, 3);
                    break;

                case 3:
                    g.drawImage(GameData.uiSprite.getImageAt(52), slot.x + xOffset, slot.y + yOffset, 20);
                    g.drawImage(GameData.uiSprite.getImageAt(slot.variant == 4 ? 48 : 49), (slot.x + 12) + xOffset, (slot.y + 12) + yOffset, 3);
                    break;

                case 4:
                    g.drawImage(GameData.uiSprite.getImageAt(52), slot.x + xOffset, slot.y + yOffset, 20);
                    switch(slot.variant)
                    {
                    case 4:
                        g.drawImage(GameData.uiSprite.getImageAt(58), (slot.x + 3) + xOffset, slot.y + yOffset, 20);
                        break;

                    case 5:
                        g.drawImage(GameData.uiSprite.getImageAt(50), (slot.x + 3) + xOffset, (slot.y + 1) + yOffset, 20);
                        break;
                    }
                    break;
                }
            }

        }
        if(actors == null)
            return;
        for(int i = 0; i < visibleCount; i++)
            if(actors[drawOrder[i]] != null)
				actors[drawOrder[i]].drawBody(graphics, -tileMap.getScrollX(), -tileMap.getScrollY() + verticalOffset);

        for(int i = 0; i < visibleCount; i++)
        {
            if(actors[drawOrder[i]] == null)
                continue;
            actors[drawOrder[i]].paint(graphics, -tileMap.getScrollX(), -tileMap.getScrollY() + verticalOffset);
            if(actors[drawOrder[i]].targeted)
            {
                // The counter runs 0 to 3, and the marker shows on counts 0 and 1, so it blinks.
                blinkCounter++;
                blinkCounter %= 4;
                if(blinkCounter < 2)
					actors[drawOrder[i]].drawMarker(-tileMap.getScrollX(), -tileMap.getScrollY() + verticalOffset, 7);
            }
        }

        if(pointerActive)
        {
            Graphics g = graphics;
            // Placed at the active actor's x and half its height above posY, in screen
            // coordinates; anchor 3 centres the image there.
            int x = actors[activeIndex].posX - tileMap.getScrollX();
            int y = (actors[activeIndex].posY - actors[activeIndex].height / 2) - tileMap.getScrollY();
            GameData.uiSprite.getImageAt(12 + pointerFrame);
            g.drawImage(GameData.uiSprite.image, x, y, 3);
        }
		game.paintActors(graphics);
    }

    /**
     * The duration is counted in update calls, as traced in update's shake step.
     */
    public final void startShake(int i)
    {
        shaking = true;
        shakeTimer = 0;
		shakeDuration = i;
    }

    /**
     * The farm counts as open once ScriptEngine.vars[7] is at least 50 and the plots exist.
     */
    private boolean isFarmUnlocked()
    {
        if(ScriptEngine.vars[7] < 50)
            return false;
        if(farmSpots == null)
            return false;
        return true;
    }

    /**
     * Ages the plots of types 2 and 3 by one per call. On the call where age passes 857, type 2
     * becomes 3 and type 3 becomes 4, which interactFarm can harvest. Other types are left alone.
     */
    public final void growCrops()
    {
        if(!isFarmUnlocked())
            return;
        for(int i = 0; i < farmSpots.length; i++)
            switch(farmSpots[i].type)
            {
            default:
                break;

            case 2:
            case 3:
                farmSpots[i].age++;
                if(farmSpots[i].age > 857)
                    farmSpots[i].setType(farmSpots[i].type != 2 ? 4 : 3);
                break;
            }

    }

    /**
     * Acts on the plot under the active actor on map 17, and only while no dialog is showing. Type
     * 0 needs character 1 and otherwise starts the swap. Type 1 opens the seed menu, and type 4 is
     * harvested. Types 2 and 3 do nothing.
     */
    public final void interactFarm()
    {
        if(mapId != 17)
            return;
        if(!isFarmUnlocked())
            return;
        // the field is a 6 x 6 grid of 24-pixel plots
        if(actors[activeIndex].posX < 336 || actors[activeIndex].posX >= 480 || actors[activeIndex].posY < 288 || actors[activeIndex].posY >= 432)
            return;
        // For example, posX 400 and posY 340 give row (52/24) = 2 and column (64/24) = 2, so plot
        // 14.
        plantIndex = ((actors[activeIndex].posY - 288) / 24) * 6 + (actors[activeIndex].posX - 336) / 24;
        (new StringBuffer()).append("plantIndex = ").append(plantIndex).toString();
        if(!DialogManager.isVisible())
        {
            if(farmSpots[plantIndex].type == 0)
            {
                if(activeIndex != 1)
                {
					pointerActive = true;
                    return;
                }
                // Character 1 enters state 13 and the plot moves from type 0 to 1.
                actors[activeIndex].setState((byte)13);
				farmSpots[plantIndex].type = 1;
                return;
            }
            if(farmSpots[plantIndex].type == 1)
            {
                // The menu shows the counts of items 4 and 5 plus a back option, and index 200
                // tags this dialog.
                String as[] = new String[3];
                as[0] = (new StringBuffer()).append("Hạt lúa mì:").append(countItem(4)).toString();
                as[1] = (new StringBuffer()).append("Hạt đậu đỏ:").append(countItem(5)).toString();
                as[2] = "Quay lại";
                DialogManager.showOptions("Chọn hạt giống", as);
                DialogManager.index = 200;
                return;
            }
            if(farmSpots[plantIndex].type == 4)
            {
                // Clears the plot back to type 0 and adds one item 6 for variant 4 or one item 7
                // for variant 5.
                farmSpots[plantIndex].type = 0;
                addItem(farmSpots[plantIndex].variant == 4 ? 6 : 7, 1);
                DialogManager.showMessage((new StringBuffer()).append("Nhận được").append(farmSpots[plantIndex].variant == 4 ? "Lúa mì chín" : "Đậu đỏ chín").append("1 cái").toString(), -1);
            }
        }
    }

    /**
     * Returns the count of the first entry with this id, or 0 if there is none. addItem merges
     * entries by id, so there is at most one.
     */
    public final int countItem(int i)
    {
        if(inventory.isEmpty())
            return 0;
        for(int j = 0; j < inventory.size(); j++)
            if(((Item)inventory.elementAt(j)).id == i)
                return ((Item)inventory.elementAt(j)).count;

        return 0;
    }

    /**
     * Passes the shake offset to the map, then fills black bars around a map smaller than the
     * screen. For example, width 240 gives 40-pixel bars at x 0 and x 280, which matches the
     * centring in loadMap.
     */
    public final void paintLetterbox(Graphics graphics)
    {
        if(tileMap != null)
        {
			tileMap.setShakeOffset(0, verticalOffset);
            if(tileMap.getWidth() < 320)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, (320 - tileMap.getWidth()) / 2, 240);
				graphics.fillRect(320 - (320 - tileMap.getWidth()) / 2, 0, (320 - tileMap.getWidth()) / 2, 240);
            }
            if(tileMap.getHeight() < 240)
            {
                graphics.setColor(0);
				graphics.fillRect(0, 0, 320, (240 - tileMap.getHeight()) / 2);
                graphics.fillRect(0, 240 - (240 - tileMap.getHeight()) / 2, 320, (240 - tileMap.getHeight()) / 2);
            }
        }
    }

    /**
     * Merges into an existing entry with the same id, or appends a new one. Both the amount added
     * and the stored total are capped at 99, so 95 plus 10 gives 99.
     */
    public final void addItem(int type, int amount)
    {
        if(amount > 99)
            amount = 99;
        for(int i = 0; i < inventory.size(); i++)
        {
            if(((Item)inventory.elementAt(i)).id == type)
            {
                ((Item)inventory.elementAt(i)).count += amount;
                if(((Item)inventory.elementAt(i)).count > 99)
                    ((Item)inventory.elementAt(i)).count = 99;
                return;
            }
        }
        inventory.addElement(new Item(type, amount));
    }

    /**
     * Subtracts from the first matching entry and removes that entry once its count reaches 0 or
     * less. An id not held changes nothing.
     */
    public final void removeItem(int type, int amount)
    {
        for(int i = 0; i < inventory.size(); i++)
        {
            if(((Item)inventory.elementAt(i)).id == type)
            {
                ((Item)inventory.elementAt(i)).count -= amount;
                if(((Item)inventory.elementAt(i)).count <= 0)
                    inventory.removeElementAt(i);
                return;
            }
        }
    }

}
