/*
 * Runs the front-end screens of the game: the intro animation, the main menu, settings, help and
 * save slots, plus the activation, order-result and exit-link screens. It also gives a large set
 * of entry points that act on the game scene and its world. A screen change is a two-step
 * handshake: setScene only records a pending id, and updateScene later swaps it in, releases and
 * prepares screen-effect assets, runs per-scene setup and starts music. After that, paint draws
 * whichever scene is current and reads GameCanvas.keyPressed to request the next one. Background
 * music lives in one static SoundClip shared by playLoop, playOnce, stopMusic and the pause/resume
 * pair, so starting any track first releases the previous one. loadStep builds the game scene, the
 * intro particle arrays and the script runner in phases, and most drawing helpers assume a 320 by
 * 240 screen.
 */
package app.game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.display.DialogManager;
import app.display.GameCanvas;
import app.display.OrderClient;
import app.display.ScrollText;
import app.display.SoundClip;
import app.graphics.ImageHelper;
import app.resource.ImageBank;
import app.resource.Palette;
import app.script.ScriptEngine;
import app.script.ScriptRunner;

public final class PromoCanvas {
   /**
    * Created in the constructor. releaseAssets and prepareLoad run around every applied scene
    * change, and render runs once at the end of every paint.
    */
   private GameScreen screenEffect;
   private GameCanvas canvas;
   private GameScene scene;
   /**
    * Scene id that paint draws. It is -1 after construction and stays so until the first pending
    * id is applied by updateScene.
    */
   public static int currentScene;
   /**
    * Written by setScene and consumed by updateScene; -1 means no change is waiting. Several
    * setScene calls before the next update collapse into the last one.
    */
   private static int pendingScene = -1;
   /**
    * Id that was current before the last applied change. Settings and help return to it with the
    * right softkey, so they can be entered from either the menu or the game.
    */
   public static int previousScene = -1;
   /**
    * Set to zero on every change that runs the full transition.
    */
   public static int sceneFrame;
   /**
    * Four-step offset cycle 0,1,2,1. It makes the help scroll arrows bob and the intro title
    * settle up and down by up to two pixels.
    */
   private static byte[] bounceOffsets = new byte[]{0, 1, 2, 1};
   /**
    * Set when the main menu is entered. Raising the volume in settings then restarts the cover
    * track instead of the game scene's music.
    */
   public static boolean coverShown;
   /**
    * Track name captured by pauseLoop so that resumeLoop can restart the same loop later.
    */
   private static String savedSoundFile = "";
   /**
    * The only music clip. playLoop and playOnce both call stopMusic before creating a new one, so
    * at most one clip is held at a time.
    */
   private static SoundClip bgmPlayer;
   /**
    * Name of the loop that is playing, or empty when nothing is looping or the last sound was a
    * one-shot. playLoop compares against it to avoid restarting a track that is already running.
    */
   private static String curSoundFile = "";
   /**
    * When false, updateScene only swaps the scene ids, skips all setup and sets this back to true.
    * setScene always sets it true before recording a change.
    */
   private static boolean transitionEnabled = true;
   /**
    * Built lazily by the first drawSpotlight call and reused on every call after that.
    */
   private static Image spotlightImage;
   /**
    * Becomes true when a key is pressed after the intro has fully built up. From then on drawIntro
    * runs introFrame backwards until the menu is requested.
    */
   private boolean introDone;
   /**
    * Counts 0 to 7, so bounceTick / 2 indexes the four bounceOffsets entries and each offset lasts
    * two frames.
    */
   private int bounceTick;
   /**
    * Help page shown, 0 to 3. Left and right wrap around, and the value is reset to 0 each time
    * the help scene is entered.
    */
   private int helpTab;
   /**
    * These six parallel arrays hold one slot per intro background particle: sprite variant,
    * position and fade timer, plus age and done flags that resetParticle clears. They are sized
    * from mobCount in loadStep phase 0.
    */
   private int[] mobKind;
   private int[] mobX;
   private int[] mobY;
   private int[] mobAge;
   private boolean[] mobDone;
   private int[] mobTimer;
   /**
    * Number of intro particles. The arrays are allocated from it in loadStep, so it must be set
    * before that phase runs.
    */
   private int mobCount = 3;
   /**
    * Intro build-up frame. drawIntro advances it every second painted frame on scene 0, and its
    * thresholds (14, 18, 19, 21, 24, 29, 32, 38) decide when each layer of the title picture
    * appears.
    */
   private int introFrame;
   private int introTick;
   /**
    * Cycles 0 to 7; the "press a key" image is drawn during the first four ticks, giving a blink
    * of four frames on and four off.
    */
   private int blinkTick;
   /**
    * Selected main-menu entry, 0 to 5. It picks both the highlighted row and the action run once
    * the selection animation finishes.
    */
   private int menuIndex;
   /**
    * Sparkle animation counter. While idle it cycles 0 to 9. Pressing select sets it to 10, it
    * then climbs to 14, and the chosen entry only acts when it reaches 14.
    */
   private int menuAnim;
   /**
    * Counts painted main-menu frames. Its first twelve values slide the entries in from the sides,
    * and menu keys are ignored until it reaches 12.
    */
   private int menuSlide;
   private boolean menuSelected;
   /**
    * State of the scene-101 layout adjuster: two measured heights, which of them the arrow keys
    * change, the step size 1, 10 or 100, and a counter that blinks the marker line.
    */
   private int debugScreenHeight;
   private int debugFontHeight;
   private int debugField;
   private int debugStep = 10;
   private int debugBlink;
   public static int qualityRequest = 0;
   /**
    * Indexed table of Palette objects. Each one is built from two arrays of RGB integers, so entry
    * order is part of the contract with whatever code picks a palette by index.
    */
   public static Palette[] imagePalette = new Palette[]{
      new Palette(new int[]{10812, 4892}, new int[]{4194424, 1900854}),
      new Palette(new int[]{10812, 4892}, new int[]{7209472, 2098176}),
      new Palette(new int[]{10812, 4892}, new int[]{5719296, 2233344}),
      new Palette(new int[]{10812, 4892}, new int[]{10812, 4892}),
      new Palette(new int[]{2204388, 7651829}, new int[]{15939859, 16748139}),
      new Palette(new int[]{8040393}, new int[]{16580352}),
      new Palette(
         new int[]{
            15247969,
            14786386,
            15181657,
            14128713,
            14260819,
            13799234,
            14525016,
            13339461,
            13472837,
            16102761
         },
         new int[]{
            8147631, 7882690, 8408519, 7421881, 7686331, 6961589, 8211647, 6831279, 7355569, 9198547
         }
      ),
      new Palette(
         new int[]{
            15247969,
            15181657,
            14260819,
            14786386,
            14525016,
            15512422,
            14128713,
            16102761,
            13799234,
            16238457,
            16300658,
            13472837
         },
         new int[]{
            8147631,
            7816628,
            7225769,
            7422128,
            7620012,
            8540344,
            6961576,
            8540863,
            6632612,
            9526977,
            8870338,
            6895264,
            8936374
         }
      ),
      new Palette(
         new int[]{16238459, 13079124, 15181925, 12091732, 16765592},
         new int[]{9856448, 6768016, 8082861, 5981060, 10714573}
      ),
      new Palette(
         new int[]{16238457, 15247969, 16300658, 16102761, 15512422},
         new int[]{9856448, 8147631, 9134272, 8279750, 8213695}
      ),
      new Palette(
         new int[]{15247969, 16300658, 16102761, 16238457, 15512422},
         new int[]{8147631, 9134272, 9328588, 9856448, 9262532}
      ),
      new Palette(
         new int[]{15247969, 16238457, 16300658, 16102761, 15512422, 15317621},
         new int[]{8147631, 10906071, 9134272, 8672948, 8998345, 10184395}
      ),
      new Palette(new int[]{15247969}, new int[]{8147631}),
      new Palette(new int[]{16303993}, new int[]{9856448}),
      new Palette(
         new int[]{
            16238457,
            10907207,
            12351817,
            16504971,
            9855027,
            15317621,
            15512422,
            15181657,
            15247969,
            13405507,
            14655829,
            16300658,
            14195024,
            12683607,
            13342044,
            13411441
         },
         new int[]{
            9856448,
            5455516,
            5914544,
            11762922,
            4598925,
            9263581,
            9857243,
            8408537,
            8672474,
            6896064,
            8014290,
            9594089,
            7620043,
            6966453,
            7623102,
            8873407
         }
      ),
      new Palette(
         new int[]{
            16238457,
            15317621,
            15051120,
            16300658,
            15512422,
            13472853,
            14525016,
            15247969,
            12879701,
            14260819,
            16504971,
            13146474,
            16102761,
            15181657,
            13996870,
            14786386
         },
         new int[]{
            9856448,
            8740282,
            7821751,
            8609476,
            8147133,
            6636196,
            7292337,
            7687353,
            6046621,
            6832557,
            10318533,
            7165088,
            8345027,
            7555001,
            6436779,
            7028917
         }
      ),
      new Palette(
         new int[]{
            16759431,
            14193253,
            8871747,
            16769208,
            14195301,
            6134302,
            16296310,
            9746462,
            4408881,
            16238459,
            7985438,
            6639427,
            5079307,
            6641457,
            8875843,
            5522993,
            12091732,
            11958612,
            15180133,
            16298085,
            5525297,
            9989972,
            16759158,
            16763015,
            4286475,
            3029791,
            8873795,
            11304241,
            4408862,
            5523011,
            10970929
         },
         new int[]{
            7820203,
            6110610,
            4008283,
            9532841,
            6438290,
            6884926,
            7030694,
            8260964,
            3088173,
            8473254,
            9768016,
            3287619,
            5833268,
            3743044,
            4729179,
            2956856,
            5386876,
            5059450,
            6700187,
            7420839,
            3350072,
            4666470,
            7751596,
            8475563,
            4719403,
            2560798,
            4335963,
            5249653,
            3084845,
            2960183,
            4266866
         }
      ),
      new Palette(
         new int[]{
            6641457,
            3226910,
            8873795,
            4408881,
            5522993,
            5525297,
            1979422,
            14193253,
            8871747,
            16759431,
            7757635,
            7759683,
            16296310,
            9746462,
            10975537,
            6134302,
            4408862,
            12091732,
            16769208,
            4404532,
            7985438,
            1977137,
            6639427,
            12089684,
            5079307,
            1977118,
            4286475,
            3224625,
            15180133,
            9989972,
            5523011
         },
         new int[]{
            3218748,
            2363935,
            3745872,
            2694441,
            2563378,
            2956594,
            2036243,
            5192832,
            3418192,
            6770839,
            3483718,
            3811398,
            6047379,
            7148129,
            4267363,
            5968446,
            2626089,
            4600429,
            8482199,
            2039848,
            8393298,
            1711378,
            2959420,
            4338285,
            4982581,
            1643027,
            4065067,
            2039069,
            5717129,
            4076122,
            2631730
         }
      ),
      new Palette(
         new int[]{
            10973251,
            6641457,
            4408881,
            5522993,
            3226910,
            15180133,
            15247969,
            5525297,
            1979422,
            12091732,
            1977137,
            3224625,
            14195301,
            4286475,
            6639427,
            8871746,
            6134302,
            9989972,
            5079307,
            16759159,
            1977118,
            8050718,
            16761982,
            5523011,
            4406595,
            7757635,
            14193253,
            8873795,
            10975572,
            7755569,
            3224606
         },
         new int[]{
            5522043,
            4140619,
            8147631,
            3549749,
            3484735,
            3021865,
            3812415,
            2562845,
            6443144,
            8020651,
            2303258,
            2697256,
            7692448,
            4723769,
            4078157,
            4800101,
            7153492,
            5655666,
            5904454,
            9204414,
            2169114,
            9908080,
            9729727,
            3749954,
            3290421,
            4734041,
            7430304,
            5127781,
            6114941,
            4206679,
            9856448
         }
      ),
      new Palette(
         new int[]{7099745, 16242587, 3352109, 12351817, 10844003, 15514738, 3820095, 16315824, 2963774},
         new int[]{4213585, 10188218, 1909542, 5453710, 5589884, 8738482, 3681836, 11765179, 2895650}
      ),
      new Palette(
         new int[]{
            16242587,
            10844003,
            15514738,
            7099745,
            12351817,
            3352109,
            16315824,
            2437926,
            2963774,
            991761,
            1912866,
            5139588
         },
         new int[]{
            10715597,
            5722761,
            8806340,
            4674906,
            5258652,
            2107178,
            12554958,
            2760480,
            3290149,
            1838093,
            2627864,
            6581825
         }
      ),
      new Palette(
         new int[]{16242587, 7296078, 12818284, 10844003, 14334328, 13349464, 7099745, 16315824, 15514738},
         new int[]{9597106, 3815504, 6573709, 5261175, 8148893, 7683986, 4016206, 11173811, 8147626}
      )
   };
   /**
    * Activation offer shown on scene 122. The number 12 is concatenated into the sentence as text,
    * and the whole string is wrapped at width 310 when that scene is entered.
    */
   private String promoText = "Game mobile cùng tên phim Doraemon 2009 đang ra mắt cực hot, chỉ cần phí kích hoạt để nhận bản đầy đủ" + 12 + "tệ, kích hoạt một lần dùng trọn đời (cần dùng CMWAP để kết nối mạng. Nếu trước đây bạn đã kích hoạt thành công game này, lần này sẽ không thu phí)!";
   /**
    * Loaded when scene 123 is entered and dropped on entering the main menu, so the image is only
    * held while the exit-link screens are in use.
    */
   private Image logoImage;
   /**
    * When this equals 2, finishing activation returns to the main menu; for any other value it
    * goes on into the game scene with its sub-scene 2.
    */
   private static byte exitChoice = -1;
   /**
    * Set to 1 when an order finished without activation and back to 0 when the player returns to
    * the offer screen.
    */
   private static byte recordFlag = 0;
   /**
    * Break table from ScrollText.computeByteBreaks. Element 0 is the line count and element k is
    * the length of line k-1, which is the layout drawWrappedText walks.
    */
   private byte[] lineLengths;
   /**
    * Counts frames on the activation-wait screen modulo 30, driving the row of growing dots.
    */
   private int animTimer = 0;
   /**
    * Vertical scroll of the offer text in pixels. It stays between 198 - lineCount * 18 and 0, so
    * the last line can reach the bottom of the 198-pixel window but the text never moves below its
    * start.
    */
   private int scrollOffset = 0;
   /**
    * Set only when the player confirms on scene 123. openLink reads it to decide whether to end
    * the MIDlet after opening the link.
    */
   private boolean exitRequested;
   /**
    * True once openLink has ended the MIDlet; scene 125 then stops drawing its "press any key"
    * screen.
    */
   private boolean exitDone;
   /**
    * Resource bank for the "script" data and the runner built on it in loadStep phase 4. Script
    * methods below that dereference scriptRunner need that phase to have run.
    */
   private ImageBank scriptLoader;
   private ScriptRunner scriptRunner;
   /**
    * Reset to zero by resumeScript.
    */
   private int scriptStep = 0;
   /**
    * While true, every paint ends with a scriptRunner.update call, after the scene and dialogs
    * have been drawn.
    */
   public boolean scriptRunning = false;
   /**
    * Text lines for script dialogue, created on the first loadText call. showText and showMenu
    * read it, so one of those loads must come first.
    */
   public ScrollText textTable;

   static {
      // The width is discarded. The call only touches GameCanvas.font when the class is
      // initialised, so that font must already exist by then.
      GameCanvas.font.stringWidth("Bật");
   }

   /**
    * currentScene starts at -1, so paint draws no scene until setScene has been called and
    * updateScene has applied it. The screen effect is built here, so it exists before the first
    * paint or scene change.
    */
   public PromoCanvas(GameCanvas canvas) {
      this.canvas = canvas;
      currentScene = -1;
      this.screenEffect = new GameScreen(this);
      new StringBuffer().append("Current debug pri : ").append((String)null).toString();
   }

   /**
    * Reports true if either of two classes, whose names are built from byte arrays, can be loaded,
    * or if the runtime's total memory is exactly 8,000,000 bytes. A ClassNotFoundException just
    * means that test did not match. paint calls this on every frame of scene 100.
    */
   private static boolean isEmulator() {
      boolean detected = false;

      try {
         if (Class.forName(new String(new byte[]{106, 97, 118, 97, 46, 97, 112, 112, 108, 101, 116, 46, 65, 112, 112, 108, 101, 116})) != null) {
            detected = true;
         }
      } catch (ClassNotFoundException e) {
      }

      try {
         if (!detected && Class.forName(new String(new byte[]{101, 109, 117, 108, 97, 116, 111, 114, 46, 69, 109, 117, 108, 97, 116, 111, 114})) != null) {
            detected = true;
         }
      } catch (ClassNotFoundException e) {
      }

      if (!detected && Runtime.getRuntime().totalMemory() == 8000000L) {
         detected = true;
      }

      return detected;
   }

   /**
    * Does nothing when no clip is held, for example after the volume was lowered to zero and
    * stopMusic ran.
    */
   private static void applyVolume() {
      if (bgmPlayer == null) {
         return;
      }

      bgmPlayer.applyVolume();
   }

   /**
    * Starts a looping track only when the volume is non-zero, the name is non-empty and differs
    * from curSoundFile. Calling it again with the playing track's name keeps the music running
    * without a restart. curSoundFile is set only after prepare succeeds, so a failed prepare
    * leaves it empty and a later call with the same name tries again. Any exception is swallowed.
    */
   public static void playLoop(String file) {
      if (GameCanvas.volume != 0) {
         if (file != null && !file.equals("")) {
            if (!curSoundFile.equals(file)) {
               stopMusic();

               try {
                  bgmPlayer = new SoundClip(file);
                  if (bgmPlayer.prepare()) {
                     SoundClip clip;
                     (clip = bgmPlayer).player.setLoopCount(10000);
                     // The loop count of 10000 keeps the track repeating for the whole session,
                     // and the name is recorded only once playback has started.
                     clip.player.start();
                     curSoundFile = file;
                  }
               } catch (Exception e) {
               }
            }

         }
      }
   }

   /**
    * Always replaces the current clip, even with the same name, and plays it once. stopMusic has
    * emptied curSoundFile, so the next playLoop call of any track will start fresh.
    */
   public static void playOnce(String file) {
      if (GameCanvas.volume != 0) {
         stopMusic();

         try {
            bgmPlayer = new SoundClip(file);
            if (bgmPlayer.prepare()) {
               bgmPlayer.play();
            }
         } catch (Exception e) {
         }
      }
   }

   /**
    * Releases the clip and ignores errors from the release. Emptying curSoundFile matters because
    * otherwise playLoop would treat the old track as still playing and refuse to start it again.
    */
   private static void stopMusic() {
      if (bgmPlayer != null) {
         try {
            bgmPlayer.release();
         } catch (Exception e) {
         }

         bgmPlayer = null;
      }

      curSoundFile = "";
   }

   /**
    * Only step / 10 picks the phase: steps 0 to 9 all select phase 0, and step 45 gives 4, the
    * script phase. Values 5, 6, 7, 9, 10 and 12 upward match no case and do nothing. Phase 0 must
    * come before anything that uses scene or the particle arrays, and phase 4 before any script
    * call.
    */
   public final void loadStep(int step) throws IOException {
      switch (step / 10) {
         case 0:
            this.scene = new GameScene(this);
            this.mobKind = new int[this.mobCount];
            this.mobX = new int[this.mobCount];
            this.mobY = new int[this.mobCount];
            this.mobAge = new int[this.mobCount];
            this.mobDone = new boolean[this.mobCount];
            this.mobTimer = new int[this.mobCount];

            // Every particle gets a random kind, position and fade timer up front, so the first
            // intro frame already shows them out of phase.
            for (int i = 0; i < this.mobCount; i++) {
               this.resetParticle(i);
            }
            break;
         case 1:
            ImageHelper.initCache();
            GameCanvas.loadRecords();
            break;
         case 2:
            GameData.loadStage(0);
            break;
         case 3:
            DialogManager.reset();
            break;
         case 4:
            ScriptEngine.init();
            // The script bank is opened and its stream closed before the runner is built on it,
            // and script 0 is loaded as the starting script.
            this.scriptLoader = new ImageBank("script", 1, 1);
            this.scriptLoader.closeStream();
            this.scriptRunner = new ScriptRunner(this, this.scriptLoader);
            this.scriptRunner.loadScript(0);
            break;
         case 8:
            GameData.loadStage(1);
            break;
         case 11:
            GameData.loadStage(2);
      }
   }

   /**
    * Replays the track that pauseLoop saved. If nothing was looping it is empty, and playLoop
    * ignores an empty name.
    */
   public static void resumeLoop() {
      playLoop(savedSoundFile);
      new StringBuffer().append("showNotify : curLoopSound = ").append(savedSoundFile).toString();
   }

   /**
    * The name must be copied before stopMusic runs, because stopMusic empties curSoundFile.
    */
   public static void pauseLoop() {
      savedSoundFile = curSoundFile;
      new StringBuffer().append("hideNotify : curSoundFile = ").append(savedSoundFile).toString();
      stopMusic();
      if (GameCanvas.volume == 0) {
      }
   }

   /**
    * Turns key codes into action numbers. 109 and 110 become 0 and 1, for example 110 - 109 = 1.
    * Codes -1 to -7, 106 and 117 map to fixed values from 10 to 18, for example -5 gives 14. Any
    * other key returns -1.
    */
   public static int keyToAction(int key) {
      if (key >= 109 && key <= 110) {
         return key - 109;
      } else {
         int action = -1;
         switch (key) {
            case -7:
               action = 13;
               break;
            case -6:
               action = 12;
               break;
            case -5:
               action = 14;
               break;
            case -4:
               action = 16;
               break;
            case -3:
               action = 15;
               break;
            case -2:
               action = 18;
               break;
            case -1:
               action = 17;
               break;
            case 106:
               action = 11;
               break;
            case 117:
               action = 10;
         }

         return action;
      }
   }

   /**
    * Applies a change requested by setScene. The ids are swapped first, so previousScene already
    * holds the old scene when setup runs. The order is: release the screen-effect assets, run
    * entry setup for the new scene, start its music, then call prepareLoad. For example, entering
    * 122 recomputes the offer text breaks before the first frame of that scene is painted.
    */
   public final void updateScene() {
      if (pendingScene >= 0) {
         previousScene = currentScene;
         currentScene = pendingScene;
         pendingScene = -1;
         // With transitions off, the id changes but no sound stop, asset release, setup or music
         // start happens, and the flag turns back on for the next change.
         if (!transitionEnabled) {
            transitionEnabled = true;
         } else {
            sceneFrame = 0;
            GameCanvas.stopSound();
            this.screenEffect.releaseAssets();
            // Leaving the intro stops sound a second time; this runs before the entry cases below.
            switch (previousScene) {
               case 0:
                  GameCanvas.stopSound();
            }

            switch (currentScene) {
               case 2:
                  this.exitRequested = false;
                  this.logoImage = null;
                  break;
               case 120:
                  // Wraps the order result message into lineLengths at width 310, ready for
                  // drawWrappedText on scene 120.
                  this.lineLengths = ScrollText.computeByteBreaks(OrderClient.getMessage(), 310, 6);
                  break;
               case 121:
                  // Clears and refills the OrderClient parameter list, then starts the request
                  // without blocking. animTimer restarts at zero so the waiting dots begin empty.
                  OrderClient.clearParams();
                  OrderClient.addParam("sender", "202");
                  OrderClient.addParam("cpId", "YOUR_CP_ID");
                  OrderClient.addParam("cpServiceId", "YOUR_CP_SERVICE_ID");
                  OrderClient.addParam("channelId", "YOUR_CHANNEL_ID");
                  OrderClient.startAsync();
                  this.animTimer = 0;
                  break;
               case 122:
                  this.lineLengths = ScrollText.computeByteBreaks(this.promoText, 310, 6);
                  break;
               case 123:
                  // The logo is loaded only if it is not already held. On failure it stays null
                  // and paint simply skips drawing it.
                  if (this.logoImage == null) {
                     try {
                        this.logoImage = Image.createImage("/logo2/last.png");
                     } catch (Exception e) {
                     }
                  }
                  break;
               case 125:
                  // Deactivates the canvas and stops music before opening the link, because
                  // openLink may end the MIDlet straight away.
                  GameCanvas.setActive(false);
                  stopMusic();
                  this.openLink();
            }

            // The intro and the main menu both ask for the "cover" loop; if curSoundFile still
            // names it, playLoop leaves it running instead of restarting it.
            switch (currentScene) {
               case 0:
                  playLoop("cover");
                  break;
               case 2:
                  GameData.loadCover();
                  coverShown = true;
                  playLoop("cover");
                  break;
               case 3:
                  this.helpTab = 0;
                  break;
               case 6:
                  // Entering the game scene frees the cover sprites and clears the UI sprite
                  // cache, because the menu art is no longer needed there.
                  GameData.releaseCover();
                  GameData.uiSprite.clearCache();
            }

            this.screenEffect.prepareLoad();
         }
      }
   }

   /**
    * Records the request only. paint keeps drawing the current scene until updateScene applies it,
    * and a later call in the same frame replaces an earlier one.
    */
   public static void setScene(int sceneId) {
      transitionEnabled = true;
      pendingScene = sceneId;
   }

   /**
    * getImageAt is called only so that uiSprite.image points at entry 47; the next line draws that
    * field. drawRightSoftkey does the same with entry 65.
    */
   public static void drawLeftSoftkey(Graphics g, int x, int y, int anchor) {
      GameData.uiSprite.getImageAt(47);
      g.drawImage(GameData.uiSprite.image, x, y, anchor);
   }

   public static void drawRightSoftkey(Graphics g, int x, int y, int anchor) {
      GameData.uiSprite.getImageAt(65);
      g.drawImage(GameData.uiSprite.image, x, y, anchor);
   }

   /**
    * Places the right-hand softkey art at 295,220 with anchor 40, which is BOTTOM | RIGHT.
    */
   private static void drawBackSoftkey(Graphics g) {
      drawRightSoftkey(g, 295, 220, 40);
   }

   /**
    * Draws UI entry 97 at the bottom-right corner of the screen, using anchor 40 (BOTTOM | RIGHT).
    */
   public static void drawBackButton(Graphics g) {
      g.drawImage(GameData.uiSprite.getImageAt(97), 319, 239, 40);
   }

   /**
    * Draws on the shared GameCanvas.graphics, not a passed Graphics, at 6,221 with TOP | LEFT.
    * drawRightLabel mirrors this at x 314 with TOP | RIGHT.
    */
   public static void drawLeftLabel(String text, int color) {
      GameCanvas.graphics.setColor(color);
      GameCanvas.graphics.drawString(text, 6, 221, 20);
   }

   public static void drawRightLabel(String text, int color) {
      GameCanvas.graphics.setColor(color);
      GameCanvas.graphics.drawString(text, 314, 221, 24);
   }

   /**
    * Draws the text in outlineColor four times, one pixel left, right, up and down, then draws it
    * in color on top. The result is a one-pixel outline without diagonal corners.
    */
   public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
      g.setColor(outlineColor);
      g.drawString(text, x - 1, y, anchor);
      g.drawString(text, x + 1, y, anchor);
      g.drawString(text, x, y - 1, anchor);
      g.drawString(text, x, y + 1, anchor);
      g.setColor(color);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Draws a width by height region taken from srcX,srcY of an image, using the MIDP anchor bits:
    * 8 RIGHT, 32 BOTTOM, 1 HCENTER, 2 VCENTER. It clips to the target rectangle and draws the
    * whole image shifted by the source offset, so only the wanted region shows. For example,
    * anchor 17 with x 160 and width 73 gives drawX 123. The clip is then reset to the full 320 by
    * 240 screen, which drops any clip the caller had set.
    */
   public static void drawImageAligned(Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor) {
      int drawX = x;
      int drawY = y;
      if ((anchor & 8) == 8) {
         drawX = x - width;
      }

      if ((anchor & 32) == 32) {
         drawY = y - height;
      }

      if ((anchor & 1) == 1) {
         drawX -= width >> 1;
      }

      if ((anchor & 2) == 2) {
         drawY -= height >> 1;
      }

      GameCanvas.graphics.setClip(drawX, drawY, width, height);
      GameCanvas.graphics.drawImage(image, drawX - srcX, drawY - srcY, 20);
      GameCanvas.graphics.setClip(0, 0, 320, 240);
   }

   /**
    * Draws an integer using a strip of equal-width digit glyphs. A null strip draws nothing. The
    * value is zero-padded to minDigits, so 7 with minDigits 3 becomes "007". Each character is
    * parsed back to a digit to pick its slice, so the value must be non-negative: a minus sign
    * would make Integer.parseInt throw NumberFormatException.
    */
   public static void drawNumber(Graphics g, Image digits, int digitWidth, int value, int minDigits, int x, int y, int anchor) {
      if (digits != null) {
         String text = value + "";
         int length;
         if ((length = text.length()) < minDigits) {
            for (int i = 0; i < minDigits - length; i++) {
               text = "0" + text;
            }

            length = minDigits;
         }

         int totalWidth = length * digitWidth;
         int height = digits.getHeight();
         int drawX = x;
         int drawY = y;
         // Horizontal centring takes priority over right alignment, and vertical centring over
         // bottom. For example, value 42, minDigits 3, digitWidth 8, anchor 1 and x 100 give the
         // text "042", a total width of 24 and drawX 88.
         if ((anchor & 1) == 1) {
            drawX = x - totalWidth / 2;
         } else if ((anchor & 8) == 8) {
            drawX = x - totalWidth;
         }

         if ((anchor & 2) == 2) {
            drawY = y - height / 2;
         } else if ((anchor & 32) == 32) {
            drawY = y - height;
         }

         for (int i = 0; i < length; i++) {
            // Each digit picks its glyph at digit * digitWidth in the strip, so '5' with width 8
            // reads from x 40.
            GameCanvas.drawClipped(
               digits,
               drawX + i * digitWidth,
               drawY,
               Integer.parseInt(text.substring(i, Math.min(i + 1, length))) * digitWidth,
               0,
               digitWidth,
               height
            );
         }
      }
   }

   /**
    * Draws a rounded box from a corner image split into four quadrants. The centre and four edge
    * strips are filled with fillColor, optional border strips of borderSize are painted, and the
    * quarters are drawn last so the corners sit on top. width and height need to be at least the
    * corner image's size, or the fill sizes go negative.
    */
   private static void drawFrame(Graphics g, Image corners, int x, int y, int width, int height, int fillColor, boolean bordered, int borderSize, int borderColor) {
      int cornerWidth = corners.getWidth();
      int cornerHeight = corners.getHeight();
      g.setColor(fillColor);
      g.fillRect(x + cornerWidth / 2, y + cornerHeight / 2, width - cornerWidth, height - cornerHeight);
      g.fillRect(x, y + cornerHeight / 2, cornerWidth / 2, height - cornerHeight);
      g.fillRect(x + width - cornerWidth / 2, y + cornerHeight / 2, cornerWidth / 2, height - cornerHeight);
      g.fillRect(x + cornerWidth / 2, y, width - cornerWidth, cornerHeight / 2);
      g.fillRect(x + cornerWidth / 2, y + height - cornerHeight / 2, width - cornerWidth, cornerHeight / 2);
      if (bordered) {
         g.setColor(borderColor);
         g.fillRect(x + cornerWidth / 2, y, width - cornerWidth, borderSize);
         g.fillRect(x + cornerWidth / 2, y + height - borderSize, width - cornerWidth, borderSize);
         g.fillRect(x, y + cornerHeight / 2, borderSize, height - cornerHeight);
         g.fillRect(x + width - borderSize, y + cornerHeight / 2, borderSize, height - cornerHeight);
      }

      GameCanvas.drawClipped(corners, x, y, 0, 0, cornerWidth / 2, cornerHeight / 2);
      GameCanvas.drawClipped(corners, x + width - cornerWidth / 2, y, cornerWidth / 2, 0, cornerWidth / 2, cornerHeight / 2);
      GameCanvas.drawClipped(corners, x, y + height - cornerHeight / 2, 0, cornerHeight / 2, cornerWidth / 2, cornerHeight / 2);
      GameCanvas.drawClipped(corners, x + width - cornerWidth / 2, y + height - cornerHeight / 2, cornerWidth / 2, cornerHeight / 2, cornerWidth / 2, cornerHeight / 2);
   }

   /**
    * Three fixed panel looks backed by UI entries 6, 7 and 8. Only style 0 has a border (2
    * pixels). Any other style draws nothing.
    */
   public static void drawPanel(Graphics g, int style, int x, int y, int width, int height) {
      switch (style) {
         case 0:
            drawFrame(g, GameData.uiSprite.getImageAt(6), x, y, width, height, 16777215, true, 2, 697035);
            break;
         case 1:
            drawFrame(g, GameData.uiSprite.getImageAt(7), x, y, width, height, 10611454, false, 0, 0);
            break;
         case 2:
            drawFrame(g, GameData.uiSprite.getImageAt(8), x, y, width, height, 13826302, false, 0, 0);
      }
   }

   /**
    * Per-frame driver. It handles the emulator gate first, then the activation and exit screens,
    * then the main scenes. After that it renders the screen effect, draws dialogs on top, and
    * steps the script last. Keys come from GameCanvas.keyPressed, where any value other than
    * 268435455 counts as a press. Scene changes requested here only take effect at the next
    * updateScene.
    */
   public final void paint(Graphics g) {
      // On scene 100 with the check matched, the left key (-6) sets the volume to zero and starts
      // the intro, and the right key (-7) asks the canvas to stop. Returning early skips the
      // screen effect, dialogs and script for that frame.
      if (currentScene == 100 && isEmulator()) {
         GameCanvas.clearScreen(0);
         GameCanvas.graphics.setColor(16777215);
         GameCanvas.graphics.drawString("Không được dùng giả lập!", 160, 111, 17);
         drawLeftLabel("Chơi thử", 16777215);
         drawRightLabel("Thoát", 16777215);
         switch (GameCanvas.keyPressed) {
            case -7:
               GameCanvas.requestStop();
               break;
            case -6:
               GameCanvas.volume = 0;
               setScene(0);
         }
         return;
      }

      switch (currentScene) {
         // Order result screen. Once the request is done, the left key stores a record byte and
         // saves. Activation writes 1 at position 97; otherwise 1 is written at 49 and recordFlag
         // is set. Play then continues into the menu or the game. While not done, the left key
         // goes back to the offer screen and the right key exits.
         case 120:
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            g.setColor(16777215);
            drawWrappedText(g, OrderClient.getMessage(), 160, 100, 17, 16777215, this.lineLengths);
            if (OrderClient.done) {
               drawLeftLabel("Tiếp tục", 16777215);
            } else {
               drawLeftLabel("Quay lại", 16777215);
               drawRightLabel("Thoát", 16777215);
            }

            switch (GameCanvas.keyPressed) {
               case -7:
                  if (!OrderClient.done) {
                     GameCanvas.requestStop();
                  }
                  break;
               case -6:
               case -5:
               case 103:
                  if (OrderClient.done) {
                     if (OrderClient.activated) {
                        GameCanvas.writeRecordByte((byte)1, 97);
                        GameCanvas.saveRecords();
                     } else {
                        recordFlag = 1;
                        GameCanvas.writeRecordByte((byte)1, 49);
                        GameCanvas.saveRecords();
                     }

                     GameCanvas.setActive(true);
                     if (exitChoice == 2) {
                        setScene(2);
                        break;
                     }

                     setScene(6);
                     // The full-screen game scene is requested and its sub-scene is set to 2 in
                     // the same frame, so updateScene's entry setup for scene 6 runs on the next
                     // update.
                     this.scene.setScene(2);
                     break;
                  }

                  recordFlag = 0;
                  setScene(122);
            }
            break;
         // Waiting screen. animTimer cycles 0 to 29, so animTimer / 5 draws 0 to 5 two-pixel dots,
         // 8 pixels apart from x 143, and a new dot appears every five frames.
         case 121:
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            g.setColor(16777215);
            int lineHeight = GameCanvas.fontHeight;
            int textY = 120 - lineHeight;
            g.drawString("Đang kích hoạt", 160, textY, 17);
            this.animTimer++;
            this.animTimer %= 30;

            for (int i = 0; i < this.animTimer / 5; i++) {
               g.fillRect(143 + (i << 3), textY + lineHeight + 5, 2, 2);
            }
            break;
         // The offer text scrolls when (lineCount + 1) * 18 exceeds 240, which means thirteen or
         // more lines. With 15 lines, 288 > 240, so it scrolls and scrollOffset may go down to 198
         // - 270 = -72. Shorter text is centred by offsetting 18 pixels per pair of lines, using
         // integer division of lineCount.
         case 122:
            byte lineCount = this.lineLengths[0];
            boolean scrolls = (lineCount + 1) * 18 > 240;
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            g.setColor(16777215);
            if (!scrolls) {
               drawWrappedText(g, this.promoText, 160, 120 - lineCount / 2 * 18, 17, 16777215, this.lineLengths);
            } else {
               // The scrolling text is clipped to the 198 rows starting at y 18. The up triangle
               // is shown while scrolled down, and the down triangle while more text remains
               // below.
               g.setClip(0, 18, 320, 198);
               drawWrappedText(g, this.promoText, 160, 18 + this.scrollOffset, 17, 16777215, this.lineLengths);
               g.setClip(0, 0, 320, 240);
               if (this.scrollOffset < 0) {
                  g.fillTriangle(160, 2, 154, 6, 166, 6);
               }

               if (this.scrollOffset > 198 - lineCount * 18) {
                  g.fillTriangle(160, 238, 154, 234, 166, 234);
               }
            }

            drawLeftLabel("Kích hoạt", 16777215);
            drawRightLabel("Thoát", 16777215);
            switch (GameCanvas.keyPressed) {
               case -7:
                  GameCanvas.requestStop();
                  break;
               case -6:
                  GameCanvas.setActive(false);
                  setScene(121);
                  break;
               case -2:
               case 98:
                  this.scrollOffset -= 18;
                  // Each press moves 18 pixels, clamped at the bottom limit; the up key below
                  // clamps at 0 instead.
                  if (this.scrollOffset < 198 - lineCount * 18) {
                     this.scrollOffset = 198 - lineCount * 18;
                  }
                  break;
               case -1:
               case 116:
                  this.scrollOffset += 18;
                  if (this.scrollOffset > 0) {
                     this.scrollOffset = 0;
                  }
            }
            break;
         // Link screen. It shows the logo, if loaded, under three lines of text. Confirming sets
         // exitRequested and enters scene 125, whose setup opens the link and then ends the
         // MIDlet.
         case 123:
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            if (this.logoImage != null) {
               g.drawImage(this.logoImage, 160, 120, 3);
            }

            g.setColor(16777215);
            String title = "Thêm game hay";
            String subtitle = "Tất cả có tại kênh game";
            g.drawString("wap.gameportal.example", 160, 121, 17);
            g.drawString(subtitle, 160, 93, 17);
            g.drawString(title, 160, 75, 17);
            drawLeftLabel("Xác nhận", 16777215);
            drawRightLabel("Thoát", 16777215);
            switch (GameCanvas.keyPressed) {
               case -7:
                  GameCanvas.requestStop();
                  break;
               case -6:
               case -5:
               case 103:
                  this.exitRequested = true;
                  setScene(125);
            }
            break;
         // Exit confirmation. The right key (labelled no) returns to the main menu, and the left
         // or select key moves on to the link screen.
         case 124:
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            g.setColor(16777215);
            g.drawString("Xác nhận thoát?", 160, 111, 17);
            drawLeftLabel("Có", 16777215);
            drawRightLabel("Không", 16777215);
            switch (GameCanvas.keyPressed) {
               case -7:
                  setScene(2);
                  break;
               case -6:
               case -5:
               case 103:
                  setScene(123);
            }
            break;
         // Reached when openLink did not end the MIDlet, as from menu entry 2. Any key press
         // reactivates the canvas and returns to the main menu.
         case 125:
            if (!this.exitDone) {
               g.setColor(0);
               g.fillRect(0, 0, 320, 240);
               g.setColor(16777215);
               g.drawString("Nhấn phím bất kỳ để quay lại", 160, 120, 17);
               if (GameCanvas.keyPressed != 268435455) {
                  GameCanvas.setActive(true);
                  setScene(2);
               }
            }
      }

      switch (currentScene) {
         // A key press is accepted only once introFrame has reached 38. introFrame is then pinned
         // at 38 and introDone makes drawIntro count it back down. At 10 or below it is zeroed and
         // the menu is requested, so the wind-down takes 28 decrements at every second frame, 56
         // frames in all.
         case 0:
            if (!this.introDone) {
               if (this.introFrame >= 38 && GameCanvas.keyPressed != 268435455) {
                  this.introFrame = 38;
                  this.introDone = true;
               }
            } else if (this.introFrame <= 10) {
               this.introFrame = 0;
               setScene(2);
            }

            GameCanvas.graphics.setColor(16777215);
            GameCanvas.graphics.fillRect(0, 0, 320, 240);
            this.drawIntro(GameCanvas.graphics);
            break;
         case 2:
            // While a dialog is up, the only thing handled is a confirmed exit dialog, which goes
            // to the link screen and stops music. Menu keys are also ignored until the twelve
            // slide-in frames have passed.
            if (DialogManager.isVisible()) {
               if (DialogManager.isConfirmed()) {
                  DialogManager.clearResult();
                  setScene(123);
                  stopMusic();
               }
            } else if (this.menuSlide >= 12) {
               switch (GameCanvas.keyPressed) {
                  case -6:
                  case -5:
                  case 103:
                     // A second select during the selection animation is ignored, because
                     // menuSelected stays true until the action runs.
                     if (!this.menuSelected) {
                        this.menuAnim = 10;
                        this.menuSelected = true;
                     }
                     break;
                  case -2:
                  case 98:
                     this.menuIndex = GameCanvas.nextDirection(this.menuIndex, 6, true);
                     break;
                  case -1:
                  case 116:
                     this.menuIndex = GameCanvas.prevDirection(this.menuIndex, 6, true);
               }
            }

            // The chosen entry acts when menuAnim reaches 14, four frames after selection set it
            // to 10. Entry 0 starts the game scene in sub-scene 1, 1 shows the save slots with
            // saveMode off, 2 opens the link screen, 3 settings, 4 help, and 5 asks for exit
            // confirmation.
            if (this.menuSelected && this.menuAnim == 14) {
               switch (this.menuIndex) {
                  case 0:
                     this.scene.start();
                     setScene(6);
                     this.scene.setScene(1);
                     break;
                  case 1:
                     setScene(9);
                     this.scene.saveMode = false;
                     break;
                  case 2:
                     setScene(125);
                     break;
                  case 3:
                     setScene(8);
                     break;
                  case 4:
                     setScene(3);
                     break;
                  case 5:
                     DialogManager.showConfirm("Thoát game?", "Có", "Không");
               }

               this.menuSelected = false;
            }

            GameCanvas.clearScreen(0);
            this.drawIntro(g);
            GameScene.fillAlpha(0, 0, 320, 240, 0, 60);
            int slide;
            // Slide-in offset for each pair of frames: 215, 179, 55, -7, 0, -7, then 0 from then
            // on. Even entries are moved left and odd ones right, so the rows converge on the
            // centre with a small overshoot. For example, menuSlide 5 gives 5 / 2 = 2, offset 55,
            // and entry 0 at x 105.
            switch (this.menuSlide / 2) {
               case 0:
                  slide = 215;
                  break;
               case 1:
                  slide = 179;
                  break;
               case 2:
                  slide = 55;
                  break;
               case 3:
               case 5:
                  slide = -7;
                  break;
               default:
                  slide = 0;
            }

            this.menuSlide++;

            for (int i = 0; i < 6; i++) {
               // Each row is a 73 by 20 slice of cover image 7 at row i * 20. The column is 73 for
               // the highlighted version and 0 otherwise, and the row is pushed down 2 pixels
               // while it is being selected.
               drawImageAligned(
                  GameData.covSprite.getImageAt(7),
                  160 + (i % 2 == 0 ? -slide : slide),
                  30 + (i << 5) + (this.menuIndex == i && this.menuSelected ? 2 : 0),
                  this.menuIndex == i ? 73 : 0,
                  i * 20,
                  73,
                  20,
                  17
               );
               if (this.menuSlide >= 12 && this.menuIndex == i && !DialogManager.isVisible()) {
                  // sparkles around the highlighted menu entry
                  int sparkleY = 30 + this.menuIndex * 33;
                  // menuAnim / 2 chooses one of seven sparkle layouts. Idle values 0 to 9 use
                  // layouts 0 to 4. After selection, 10 to 13 use layouts 5 and 6, and 14 gives 7,
                  // which draws no sparkles.
                  switch (this.menuAnim / 2) {
                     case 0:
                        g.drawImage(GameData.covSprite.getImageAt(14), 157, sparkleY - 8, 3);
                        g.drawImage(GameData.covSprite.getImageAt(11), 149, sparkleY - 10, 3);
                        g.drawImage(GameData.covSprite.getImageAt(13), 169, sparkleY - 13, 3);
                        g.drawImage(GameData.covSprite.getImageAt(12), 174, sparkleY - 7, 3);
                        break;
                     case 1:
                        g.drawImage(GameData.covSprite.getImageAt(14), 115, sparkleY + 5, 3);
                        g.drawImage(GameData.covSprite.getImageAt(11), 128, sparkleY - 5, 3);
                        g.drawImage(GameData.covSprite.getImageAt(13), 160, sparkleY - 6, 3);
                        g.drawImage(GameData.covSprite.getImageAt(12), 145, sparkleY - 7, 3);
                        break;
                     case 2:
                        g.drawImage(GameData.covSprite.getImageAt(14), 122, sparkleY - 2, 3);
                        g.drawImage(GameData.covSprite.getImageAt(11), 118, sparkleY + 16, 3);
                        g.drawImage(GameData.covSprite.getImageAt(13), 134, sparkleY + 26, 3);
                        g.drawImage(GameData.covSprite.getImageAt(12), 152, sparkleY + 22, 3);
                        break;
                     case 3:
                        g.drawImage(GameData.covSprite.getImageAt(14), 204, sparkleY + 21, 3);
                        g.drawImage(GameData.covSprite.getImageAt(11), 175, sparkleY + 24, 3);
                        g.drawImage(GameData.covSprite.getImageAt(13), 154, sparkleY + 25, 3);
                        g.drawImage(GameData.covSprite.getImageAt(12), 189, sparkleY + 25, 3);
                        break;
                     case 4:
                        g.drawImage(GameData.covSprite.getImageAt(14), 202, sparkleY - 5, 3);
                        g.drawImage(GameData.covSprite.getImageAt(11), 186, sparkleY - 9, 3);
                        g.drawImage(GameData.covSprite.getImageAt(13), 195, sparkleY + 24, 3);
                        g.drawImage(GameData.covSprite.getImageAt(12), 204, sparkleY + 13, 3);
                        break;
                     case 5:
                        g.drawImage(GameData.covSprite.getImageAt(14), 139, sparkleY + 21, 3);
                        g.drawImage(GameData.covSprite.getImageAt(11), 141, sparkleY - 3, 3);
                        g.drawImage(GameData.covSprite.getImageAt(13), 188, sparkleY - 5, 3);
                        g.drawImage(GameData.covSprite.getImageAt(12), 188, sparkleY + 21, 3);
                        break;
                     case 6:
                        g.drawImage(GameData.covSprite.getImageAt(14), 121, sparkleY + 30, 3);
                        g.drawImage(GameData.covSprite.getImageAt(11), 122, sparkleY - 11, 3);
                        g.drawImage(GameData.covSprite.getImageAt(13), 203, sparkleY - 13, 3);
                        g.drawImage(GameData.covSprite.getImageAt(12), 205, sparkleY + 27, 3);
                  }

                  // Idle sparkles loop over ten frames. After selection the counter climbs and
                  // holds at 14 until the action above runs and clears menuSelected.
                  if (!this.menuSelected) {
                     this.menuAnim++;
                     this.menuAnim %= 10;
                  } else {
                     this.menuAnim++;
                     if (this.menuAnim > 14) {
                        this.menuAnim = 14;
                     }
                  }
               }
            }
            break;
         case 3:
            this.drawHelp(g);
            break;
         // The game scene updates its state, then reads input, then paints, all in the same frame.
         case 6:
            this.scene.update();
            this.scene.handleInput();
            this.scene.paint(g);
            break;
         // Settings screen with a volume slider. The knob sits at 161 + 13 * volume / 33, so
         // volume 0, 33, 66 and 100 give x 161, 174, 187 and 200.
         case 8:
            drawBackground(g);
            drawTab(122, 10, 77);
            g.drawImage(GameData.uiSprite.getImageAt(85), 160, 15, 17);
            g.setColor(16055275);
            g.fillRect(80, 98, 45, 25);
            g.setColor(15728638);
            g.fillRect(125, 98, 115, 25);
            GameData.uiSprite.getImageAt(84);
            g.drawImage(GameData.uiSprite.image, 155, 109, 20);
            int labelWidth = GameData.uiSprite.image.getWidth();
            GameData.uiSprite.getImageAt(86);
            GameCanvas.drawClipped(GameData.uiSprite.image, 86, 103, 0, 0, 38, 15);
            GameCanvas.drawClipped(GameData.uiSprite.image, 138, 103, 38, 0, 15, 15);
            GameCanvas.drawClipped(GameData.uiSprite.image, labelWidth + 155 + 2, 103, 53, 0, 15, 15);
            GameData.uiSprite.getImageAt(87);
            g.drawImage(GameData.uiSprite.image, 161 + 13 * GameCanvas.volume / 33, 105, 20);
            drawBackSoftkey(g);
            switch (GameCanvas.keyPressed) {
               case -7:
                  setScene(previousScene);
                  break;
               case -4:
               case 104:
                  // Raising adds 33 and snaps anything above 67 to 100, so the steps are 0, 33,
                  // 66, 100. Lowering from 100 gives 67, then 34, then 1, which is snapped to 0.
                  if ((GameCanvas.volume += 33) > 67) {
                     GameCanvas.volume = 100;
                  }

                  applyVolume();
                  // After raising the volume, music is (re)started: the cover loop if the menu has
                  // been shown, otherwise the game scene's own music.
                  if (coverShown) {
                     playLoop("cover");
                  } else {
                     this.scene.playBackgroundMusic();
                  }

                  new StringBuffer().append("GCanvas.soundGain = ").append(GameCanvas.volume).toString();
                  break;
               case -3:
               case 102:
                  if ((GameCanvas.volume -= 33) < 33) {
                     GameCanvas.volume = 0;
                  }

                  // At zero the clip is released completely. At any other level the existing clip
                  // just gets the new volume.
                  if (GameCanvas.volume == 0) {
                     stopMusic();
                  } else {
                     applyVolume();
                  }

                  new StringBuffer().append("GCanvas.soundGain = ").append(GameCanvas.volume).toString();
            }
            break;
         // Save slots are drawn over the dimmed intro backdrop. The right key returns to the menu
         // only when no dialog is open.
         case 9:
            this.drawIntro(g);
            GameScene.fillAlpha(0, 0, 320, 240, 0, 60);
            this.scene.paintSaveSlots(g);
            g.drawImage(GameData.uiSprite.getImageAt(95), 1, 239, 36);
            drawBackButton(g);
            if (!DialogManager.isVisible()) {
               switch (GameCanvas.keyPressed) {
                  case -7:
                     setScene(2);
               }
            }
            break;
         // Layout adjuster. Keys 100 and 101 choose the screen or the font field. 98 and 116 add
         // or subtract the step, where 98 adds and 116 subtracts. 1000 to 1002 set the step to 1,
         // 10 or 100. The screen height is kept in 0 to 1000, while the font height changes by at
         // most 10 per press and is floored at 0.
         case 101:
            g.setClip(0, 0, GameCanvas.screenWidth, 1000);
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, 1000);
            g.setColor(16777215);
            g.fillRect(0, 0, GameCanvas.screenWidth, this.debugScreenHeight);
            if (this.debugScreenHeight > 0) {
               g.setColor(16711935);
               if (this.debugBlink % 10 <= 5) {
                  g.drawLine(0, this.debugScreenHeight - 1, GameCanvas.screenWidth, this.debugScreenHeight - 1);
               }

               this.debugBlink++;
            }

            int fieldWidth = GameCanvas.font.stringWidth("Màn hình");
            g.setColor(1868026);
            g.fillRect(GameCanvas.screenWidth - fieldWidth, 30 * this.debugField, fieldWidth, GameCanvas.fontHeight);
            g.setColor(16711680);
            g.drawString("Màn hình", GameCanvas.screenWidth, 0, 24);
            g.drawString("Phông chữ", GameCanvas.screenWidth, 30, 24);
            int stepWidth = GameCanvas.font.stringWidth("100");
            g.setColor(1868026);
            // Highlights the row for the current step: 1 is row 0, 10 is row 1 and 100 is row 2,
            // spaced 30 pixels from y 100.
            g.fillRect(GameCanvas.screenWidth - stepWidth, 100 + 30 * (this.debugStep == 1 ? 0 : (this.debugStep == 10 ? 1 : 2)), stepWidth, GameCanvas.fontHeight);
            g.setColor(16711680);
            g.drawString("Đơn vị", GameCanvas.screenWidth, 70, 24);
            g.drawString("1", GameCanvas.screenWidth - stepWidth / 2, 100, 17);
            g.drawString("10", GameCanvas.screenWidth - stepWidth / 2, 130, 17);
            g.drawString("100", GameCanvas.screenWidth - stepWidth / 2, 160, 17);
            g.setColor(65535);
            g.fillRect(GameCanvas.screenWidth / 2 - 80, 80, 160, this.debugFontHeight);
            g.setColor(16711935);
            g.drawString("Màn hình H:" + this.debugScreenHeight, GameCanvas.screenWidth / 2, 50, 17);
            g.drawString("Phông H:" + this.debugFontHeight, GameCanvas.screenWidth / 2, 80, 17);
            g.setColor(16739328);
            g.drawRect(GameCanvas.screenWidth / 2 - 30, 0, 60, 50);
            g.drawRect(GameCanvas.screenWidth / 2 - 30, 110, 60, 50);
            g.drawString("-", GameCanvas.screenWidth / 2, 15, 17);
            g.drawString("+", GameCanvas.screenWidth / 2, 125, 17);
            switch (GameCanvas.keyPressed) {
               case -7:
                  setScene(2);
                  break;
               case 98:
                  switch (this.debugField) {
                     case 0:
                        this.debugScreenHeight += this.debugStep;
                        if (this.debugScreenHeight > 1000) {
                           this.debugScreenHeight = 1000;
                        }
                        break;
                     case 1:
                        this.debugFontHeight += Math.min(10, this.debugStep);
                  }
                  break;
               case 100:
                  this.debugField = 0;
                  break;
               case 101:
                  this.debugField = 1;
                  break;
               case 116:
                  switch (this.debugField) {
                     case 0:
                        this.debugScreenHeight -= this.debugStep;
                        if (this.debugScreenHeight < 0) {
                           this.debugScreenHeight = 0;
                        }
                        break;
                     case 1:
                        this.debugFontHeight -= Math.min(10, this.debugStep);
                        if (this.debugFontHeight < 0) {
                           this.debugFontHeight = 0;
                        }
                  }
                  break;
               case 1000:
                  this.debugStep = 1;
                  break;
               case 1001:
                  this.debugStep = 10;
                  break;
               case 1002:
                  this.debugStep = 100;
            }
      }

      // These run after every scene, so dialogs sit above scene graphics and the script step sees
      // the frame that was just drawn.
      this.screenEffect.render();
      DialogManager.paint(g);
      if (this.scriptRunning) {
         this.scriptRunner.update();
      }
   }

   /**
    * The first call only builds the image and draws nothing; every later call draws it twice, at y
    * 0 and y -30. A white wedge is painted into a 96 by 120 mask. Each white pixel within 10 angle
    * units of the beam direction then gets an alpha that shrinks towards the bottom and towards
    * the wedge edges.
    */
   public static void drawSpotlight(Graphics g) {
      if (spotlightImage == null) {
         int angle = GameCanvas.angleOf(120, 96);
         int edgeAngle = angle - 10;
         // The division by 1024 treats GameCanvas.tan as fixed-point scaled by 1024. The beam edge
         // is placed 10 angle units inside the direction towards the corner.
         int edgeX = 96 - 120 * GameCanvas.tan(edgeAngle) / 1024;
         int edgeY = 120 - 96 * GameCanvas.tan(edgeAngle) / 1024;
         Image mask = Image.createImage(96, 120);
         Graphics maskGraphics;
         (maskGraphics = mask.getGraphics()).setColor(0);
         // The two white triangles fill the wedge between the left edge, the top edge and the far
         // corner at 96,120. Everything else stays black and ends up fully transparent.
         maskGraphics.fillRect(0, 0, 96, 120);
         maskGraphics.setColor(16777215);
         maskGraphics.fillTriangle(0, 0, 0, edgeY, edgeX, 0);
         maskGraphics.fillTriangle(0, edgeY, edgeX, 0, 96, 120);
         // 96 * 120 = 11520 pixels, read row by row with a scan length of 96.
         int[] pixels = new int[11520];
         mask.getRGB(pixels, 0, 96, 0, 0, 96, 120);

         for (int row = 0; row < 120; row++) {
            for (int col = 0; col < 96; col++) {
               // Clears any alpha that getRGB returned, so pixels outside the beam stay fully
               // transparent.
               pixels[row * 96 + col] &= 16777215;
               int diff;
               // alpha fades towards the bottom and towards the beam edges
               if ((pixels[row * 96 + col] & 16777215) != 0 && (diff = Math.abs(angle - GameCanvas.angleOf(120 - row, 96 - col))) <= 10) {
                  // The alpha is (120 - row) * 255 / 120, reduced linearly by diff / 10. Row 0
                  // with diff 0 gives 255. Row 60 with diff 5 gives 127 - 63 = 64.
                  pixels[row * 96 + col] |= ((120 - row) * 255 / 120 - (120 - row) * 255 / 120 * diff / 10) << 24;
               }
            }
         }

         // The image keeps its alpha channel, so the faded pixels blend with what is drawn
         // beneath.
         spotlightImage = Image.createRGBImage(pixels, 96, 120, true);
      } else {
         g.drawImage(spotlightImage, 0, 0, 20);
         g.drawImage(spotlightImage, 0, -30, 20);
      }
   }

   /**
    * Builds a highlight bar from UI entry 5: a 6-pixel left cap, a middle tiled in 15-pixel slices
    * from source x 6, and an 8-pixel right cap from source x 21. For example, width 77 leaves 63
    * pixels, which is 4 full tiles plus one 3-pixel tile, ending exactly where the right cap
    * begins.
    */
   public static void drawTab(int x, int y, int width) {
      Image bar = GameData.uiSprite.getImageAt(5);
      int height = bar.getHeight();
      int count = (width - 14) / 15;
      int rest = (width - 14) % 15;

      for (int i = 0; i < count + (rest != 0 ? 1 : 0); i++) {
         GameCanvas.drawClipped(bar, x + 6 + i * 15, y, 6, 0, i == count ? rest : 15, height);
      }

      GameCanvas.drawClipped(bar, x, y, 0, 0, 6, height);
      GameCanvas.drawClipped(bar, x + width - 8, y, 21, 0, 8, height);
   }

   /**
    * Same tiling with 4-pixel caps and 30-pixel middle slices of UI entry 4. Width 294 leaves 286,
    * which is 9 full slices plus a 16-pixel one.
    */
   public static void drawTitleBar(int x, int y, int width) {
      Image bar = GameData.uiSprite.getImageAt(4);
      int barWidth = bar.getWidth();
      int height = bar.getHeight();
      int count = (width - 8) / 30;
      int rest = (width - 8) % 30;

      for (int i = 0; i < count + (rest != 0 ? 1 : 0); i++) {
         GameCanvas.drawClipped(bar, x + 4 + i * 30, y, 4, 0, i == count ? rest : 30, height);
      }

      GameCanvas.drawClipped(bar, x, y, 0, 0, 4, height);
      GameCanvas.drawClipped(bar, x + width - 4, y, barWidth - 4, 0, 4, height);
   }

   /**
    * Draws UI entry 2 plainly for 0, through GameCanvas.drawFlipped for 1, or through
    * drawTransformed with 6 or 5 for 2 and 3. Help uses 0 for the upper scroll marker and 1 for
    * the lower one.
    */
   public static void drawIcon(Graphics g, int x, int y, int anchor, int transform) {
      GameData.uiSprite.getImageAt(2);
      switch (transform) {
         case 0:
            g.drawImage(GameData.uiSprite.image, x, y, anchor);
            break;
         case 1:
            GameCanvas.drawFlipped(GameData.uiSprite.image, x, y, anchor);
            break;
         case 2:
            GameCanvas.drawTransformed(GameData.uiSprite.image, x, y, anchor, 6);
            break;
         case 3:
            GameCanvas.drawTransformed(GameData.uiSprite.image, x, y, anchor, 5);
      }
   }

   /**
    * Shared frame for the settings and help screens: a solid fill, an outer frame, the title bar,
    * three nested panels and UI entry 11 centred at the bottom.
    */
   private static void drawBackground(Graphics g) {
      g.setColor(17030);
      g.fillRect(0, 0, 320, 240);
      GameScene.drawFrame(g, 0, 0, 320, 240, 6063794, 100);
      drawTitleBar(13, 12, 294);
      drawPanel(g, 0, 11, 29, 298, 200);
      drawPanel(g, 1, 17, 36, 286, 169);
      drawPanel(g, 2, 27, 44, 266, 153);
      g.drawImage(GameData.uiSprite.getImageAt(11), 160, 225, 33);
   }

   /**
    * Help has four tabs cut as equal quarters from UI entry 37, spread over 280 pixels. For
    * example, a 200-pixel strip gives a gap of 16, tab i at x 36 + 66 * i, and a 68-pixel
    * highlight bar behind the current tab. The current tab is drawn with variant 4 and the rest
    * with -1.
    */
   private void drawHelp(Graphics g) {
      drawBackground(g);
      Image tabs = GameData.uiSprite.getImageAt(37);
      int tabsWidth = tabs.getWidth();
      int tabsHeight = tabs.getHeight();
      int gap = (280 - tabsWidth) / 5;
      int barWidth = tabsWidth / 4 + gap / 2 + 10;
      drawTab(gap + 15 + this.helpTab * (gap + tabsWidth / 4) - gap / 4, 9, barWidth);

      for (int i = 0; i < 4; i++) {
         Image tab = GameData.uiSprite.getImage(37, (byte)(i == this.helpTab ? 4 : -1));
         GameCanvas.drawClipped(tab, gap + 20 + (gap + tabsWidth / 4) * i, 14, i * tabsWidth / 4, 0, tabsWidth / 4, tabsHeight);
      }

      drawBackSoftkey(g);
      ScrollText page = null;
      switch (this.helpTab) {
         case 0:
            page = GameData.helpPage1;
            break;
         case 1:
            page = GameData.helpPage2;
            break;
         case 2:
            page = GameData.helpPage3;
            break;
         case 3:
            page = GameData.helpPage4;
      }

      if (page != null) {
         page.drawText(30, 50, null, 0, 20);
         // The lower marker shows while lines remain below the visible rows, and the upper marker
         // while the page has scrolled. Both bob by bounceOffsets.
         if (page.scrollTop + Layout.helpPageRows < page.lineCount) {
            drawIcon(g, 160, 196 + bounceOffsets[this.bounceTick / 2], 17, 1);
         }

         if (page.scrollTop > 0) {
            drawIcon(g, 160, 34 - bounceOffsets[this.bounceTick / 2], 17, 0);
         }

         this.bounceTick++;
         this.bounceTick %= 8;
      }

      switch (GameCanvas.keyPressed) {
         case -7:
            setScene(previousScene);
            break;
         case -4:
         case 104:
            this.helpTab++;
            if (this.helpTab > 3) {
               this.helpTab = 0;
            }
            break;
         case -3:
         case 102:
            this.helpTab--;
            if (this.helpTab < 0) {
               this.helpTab = 3;
            }
            break;
         // Any key other than back, left or right returns here, so the page's scroll position is
         // kept.
         default:
            return;
      }

      // Switching tabs always opens the newly chosen page at its top.
      page.scrollTop = 0;
   }

   /**
    * Respawns one intro particle with a random sprite variant, a random spot on the 320 by 240
    * screen and a random starting point in its fade cycle.
    */
   private void resetParticle(int index) {
      this.mobKind[index] = GameCanvas.randomRange(0, 4);
      this.mobX[index] = GameCanvas.randomRange(0, 320);
      this.mobY[index] = GameCanvas.randomRange(0, 240);
      this.mobAge[index] = 0;
      this.mobDone[index] = false;
      this.mobTimer[index] = GameCanvas.randomRange(0, 4);
   }

   /**
    * Paints the title picture. The background, base image and particles are always drawn. Other
    * layers join as introFrame passes each threshold, and later blocks are drawn over earlier ones
    * whatever their thresholds. introFrame moves only on scene 0. The intro zeroes it when handing
    * over, so the menu and save-slot backdrops show only the frame-0 layers.
    */
   private void drawIntro(Graphics g) {
      g.setColor(99516);
      g.fillRect(0, 0, 320, 240);
      g.drawImage(GameData.covSprite.getImageAt(0), 160, 240, 33);

      for (int i = 0; i < this.mobCount; i++) {
         // The particle scale rises with the timer up to 5 and then falls: timer 3 gives 60 and
         // timer 8 gives (10 - 8) * 20 = 40. After 10 the particle respawns elsewhere.
         GameData.covSprite.getImageScaled(10 + this.mobKind[i], (byte)-1, this.mobTimer[i] <= 5 ? this.mobTimer[i] * 20 : (10 - this.mobTimer[i]) * 20);
         g.drawImage(GameData.covSprite.image, this.mobX[i], this.mobY[i], 3);
         this.mobTimer[i]++;
         if (this.mobTimer[i] > 10) {
            this.resetParticle(i);
         }
      }

      // For four frames a white beam widens from 5 to 135 pixels, with 30-pixel slanted sides,
      // before cover image 5 replaces it from frame 18.
      if (this.introFrame >= 14 && this.introFrame <= 17) {
         int beamWidth = 0;
         switch (this.introFrame - 14) {
            case 0:
               beamWidth = 5;
               break;
            case 1:
               beamWidth = 45;
               break;
            case 2:
               beamWidth = 75;
               break;
            case 3:
               beamWidth = 135;
         }

         g.setColor(16777215);
         g.fillRect(160 - beamWidth / 2, 0, beamWidth, 52);
         g.fillTriangle(160 - beamWidth / 2, 0, 160 - beamWidth / 2, 52, 160 - beamWidth / 2 - 30, 0);
         g.fillTriangle(160 + beamWidth / 2, 0, 160 + beamWidth / 2, 52, 160 + beamWidth / 2 + 30, 0);
      }

      if (this.introFrame >= 18) {
         g.drawImage(GameData.covSprite.getImageAt(5), 160, 0, 17);
      }

      if (this.introFrame >= 24) {
         int leftX;
         int leftY;
         int rightX;
         int rightY;
         switch (this.introFrame - 24) {
            case 0:
               leftX = 52;
               leftY = 13;
               rightX = 119;
               rightY = -2;
               break;
            case 1:
               leftX = 18;
               leftY = 56;
               rightX = 145;
               rightY = 43;
               break;
            case 2:
               leftX = 6;
               leftY = 86;
               rightX = 165;
               rightY = 70;
               break;
            default:
               leftX = 6;
               leftY = 85 - this.introFrame % 2;
               rightX = 165;
               rightY = 70 + this.introFrame % 2;
         }

         // The max keeps each piece from rising above its rest height after the 25-pixel lift. At
         // frame 24, leftY 13 becomes max(13, -12) = 13.
         g.drawImage(GameData.covSprite.getImageAt(17), leftX + 40, Math.max(13, leftY - 25), 20);
         g.drawImage(GameData.covSprite.getImageAt(8), rightX + 40, Math.max(-2, rightY - 25), 20);
      }

      if (this.introFrame >= 21) {
         int leftY;
         int rightY;
         switch (this.introFrame - 21) {
            case 0:
               leftY = 5;
               rightY = 27;
               break;
            case 1:
               leftY = 37;
               rightY = 59;
               break;
            case 2:
               leftY = 83;
               rightY = 105;
               break;
            case 3:
               leftY = 120;
               rightY = 142;
               break;
            case 4:
               leftY = 144;
               rightY = 166;
               break;
            default:
               leftY = 146 + this.introFrame % 2;
               rightY = 168 + this.introFrame % 2;
         }

         g.drawImage(GameData.covSprite.getImageAt(6), 76, Math.max(5, leftY - 25), 20);
         g.drawImage(GameData.covSprite.getImageAt(4), 200, Math.max(27, rightY - 25), 20);
      }

      if (this.introFrame >= 19) {
         int titleY;
         switch (this.introFrame - 19) {
            case 0:
               titleY = 8;
               break;
            case 1:
               titleY = 39;
               break;
            case 2:
               titleY = 77;
               break;
            case 3:
               titleY = 97;
               break;
            case 4:
               titleY = 89;
               break;
            case 5:
               titleY = 86;
               break;
            case 6:
               titleY = 83;
               break;
            default:
               // From frame 26 the title bobs: frames 26 to 29 give 87, 86, 85 and 86, drawn 25
               // pixels higher. The value 97 at frame 22 makes it drop past its rest point first.
               titleY = 87 - bounceOffsets[(this.introFrame - 26) % 4];
         }

         g.drawImage(GameData.covSprite.getImageAt(3), 160, Math.max(8, titleY - 25), 17);
      }

      if (this.introFrame >= 29) {
         int groundY;
         switch (this.introFrame - 29) {
            case 0:
               groundY = 285;
               break;
            case 1:
               groundY = 260;
               break;
            case 2:
               groundY = 225;
               break;
            default:
               groundY = 227;
         }

         // The ground rises from 285 to 225 and settles at 227, anchored bottom-centre, so it
         // slides up into view.
         g.drawImage(GameData.covSprite.getImageAt(16), 160, groundY, 33);
      }

      if (this.introFrame >= 32) {
         int heroX;
         switch (this.introFrame - 32) {
            case 0:
               heroX = 320;
               break;
            case 1:
               heroX = 240;
               break;
            case 2:
               heroX = 147;
               break;
            case 3:
               heroX = 160;
               break;
            case 4:
               heroX = 156;
               break;
            default:
               heroX = 160;
         }

         // The hero comes in from the right edge at x 320 and overshoots to 147 before settling at
         // 160 from frame 37.
         g.drawImage(GameData.covSprite.getImageAt(15), heroX, 175, 33);
         g.drawImage(GameData.covSprite.getImageAt(1), 190, 240, 36);
      }

      g.drawImage(GameData.covSprite.getImageAt(2), 160, 240, 33);
      // Only the real intro animates. The blink starts once the picture is complete, and introTick
      // halves the build and wind-down speed to one frame step per two paints.
      if (currentScene == 0) {
         if (this.introFrame >= 38) {
            this.blinkTick++;
            this.blinkTick %= 8;
            if (this.blinkTick < 4) {
               g.drawImage(GameData.covSprite.getImageAt(9), 160, 57, 17);
            }
         }

         if (!this.introDone) {
            this.introTick++;
            if (this.introTick % 2 == 0) {
               this.introFrame++;
            }
         } else if (this.introFrame > 0) {
            this.introTick++;
            if (this.introTick % 2 == 0) {
               this.introFrame--;
            }
         }
      }
   }

   /**
    * Walks the break table: the start of each line is the sum of the previous lengths, and the
    * last line runs to the end of the text. For example, breaks {3, 10, 12, 8} on 30 characters
    * give 0 to 10, 10 to 22 and 22 to 30. Lines are spaced by the font height and centred at x
    * 160. Byte entries limit each line to 127 characters.
    */
   private static void drawWrappedText(Graphics g, String text, int x, int y, int anchor, int color, byte[] breaks) {
      g.setFont(GameCanvas.font);
      g.setColor(color);
      int start = 0;

      for (int line = 0; line < breaks[0]; line++) {
         if (line == 0) {
            start = 0;
         } else {
            start += breaks[line];
         }

         int end = line + 1 < breaks[0] ? start + breaks[line + 1] : text.length();
         // The end is capped at the text length, and an empty range draws nothing, so a break
         // table longer than the text does not overrun it.
         if (end >= text.length()) {
            end = text.length();
         }

         if (start < end) {
            g.drawString(text.substring(start, end), 160, y + GameCanvas.fontHeight * line, 17);
         }
      }
   }

   /**
    * Opens the order-result screen; its break table is computed when updateScene enters scene 120.
    */
   public final void startGame() {
      setScene(120);
   }

   /**
    * Asks the platform to open a fixed address and ignores any failure. If the player confirmed on
    * the link screen, the MIDlet is ended at once. Otherwise scene 125 stays up and waits for a
    * key.
    */
   private void openLink() {
      this.exitDone = false;

      try {
         STA.midlet.platformRequest("http://games.portal.example/go/more");
      } catch (Exception e) {
      }

      if (this.exitRequested) {
         this.exitDone = true;
         STA.midlet.notifyDestroyed();
      }
   }

   /**
    * scriptRunner is only built in loadStep phase 4, so it is checked before use. Clearing
    * scriptRunning stops paint from stepping the script.
    */
   public final void stopScript() {
      this.scriptRunning = false;
      if (this.scriptRunner != null) {
         this.scriptRunner.stop();
      }
   }

   /**
    * Stops the runner but leaves scriptRunning as it is.
    */
   public final void pauseScript() {
      this.scriptRunner.stop();
   }

   /**
    * Saves the scene position, zeroes scriptStep and restarts the current script from its
    * beginning.
    */
   public final void resumeScript() {
      this.scene.savePosition();
      this.scriptStep = 0;
      this.scriptRunner.restart();
   }

   /**
    * Does nothing if this script is already running. Otherwise it saves the scene position,
    * switches and restarts the runner, and marks it running. With runNow it also takes the first
    * step straight away instead of waiting for the next paint.
    */
   public final void runScript(int scriptId, boolean runNow) {
      if (scriptId != this.scriptRunner.getScriptId() || !this.scriptRunning) {
         this.scene.savePosition();
         this.scriptRunner.selectScript(scriptId);
         this.scriptRunner.restart();
         this.scriptRunning = true;
         if (runNow) {
            this.scriptRunner.update();
         }

         new StringBuffer().append("runScript : ").append(scriptId).toString();
      }
   }

   /**
    * Fills the dialogue table from one entry of the talk resource, loading and releasing that
    * resource around the read. Exceptions are ignored, so the table keeps whatever it held before.
    */
   public final void loadText(int entry) {
      if (this.textTable == null) {
         this.textTable = new ScrollText();
      }

      try {
         GameData.loadTalk();
         this.textTable.loadLines(GameData.talkSprite.openEntry(entry));
         GameData.releaseTalk();
      } catch (Exception e) {
      }
   }

   /**
    * Resets the scene's dialogue cursor to textIndex for count lines and switches the overlay on.
    * lastTextIndex of -1 makes the first line count as new, and head portraits are loaded for it.
    */
   public final void startTalk(int textIndex, int count) {
      this.scene.textIndex = textIndex;
      this.scene.lastTextIndex = -1;
      this.scene.textPos = 0;
      this.scene.scrollPos = 0;
      this.scene.textCount = count;
      this.scene.scrollStep = 0;
      this.scene.hasOverlay = true;
      GameData.loadHead();
   }

   /**
    * Shows a loaded dialogue line for duration. textTable must already exist, which means loadText
    * has run.
    */
   public final void showText(int line, int duration) {
      DialogManager.showMessage(this.textTable.getLine(line), duration);
   }

   /**
    * Asks the yes/no question stored at index in GameData.questionTexts.
    */
   public static void showPrompt(int index) {
      DialogManager.showConfirm(GameData.questionTexts[index], "Có", "Không");
   }

   /**
    * Builds the option list in the order of the given line numbers, so option i is line lines[i]
    * of the dialogue table.
    */
   public final void showMenu(int[] lines) {
      String[] options = new String[lines.length];

      for (int i = 0; i < options.length; i++) {
         options[i] = this.textTable.getLine(lines[i]);
      }

      DialogManager.showOptions("Vui lòng chọn", options);
   }

   /**
    * Mode 0 gets a four-entry key-state array; every other mode leaves keysDown null. The scene
    * then switches to its sub-scene 4.
    */
   public final void setupChoice(int mode) {
      this.scene.subState = mode;
      this.scene.keysDown = null;
      switch (mode) {
         case 0:
            this.scene.keysDown = new boolean[4];
      }

      this.scene.setScene(4);
   }

   /**
    * Forwards to GameScene.warp with the target id, position and facing.
    */
   public final void warp(int id, int x, int y, byte direction) {
      this.scene.warp(id, x, y, direction);
   }

   /**
    * Positions an existing actor in the scene's world.
    */
   public final void placeActor(int id, int x, int y, byte direction) {
      this.scene.world.placeActor(id, x, y, direction);
   }

   /**
    * Adds an actor that carries one extra value; addLeveledActor below carries three.
    */
   public final void addExtraActor(int id, int x, int y, byte direction, int extra) {
      this.scene.world.addExtraActor(id, x, y, direction, extra);
   }

   public final void addLeveledActor(int id, int x, int y, byte direction, int extra1, int extra2, int extra3) {
      this.scene.world.addLeveledActor(id, x, y, direction, extra1, extra2, extra3);
   }

   /**
    * Removes the actor with this id from the world.
    */
   public final void removeActor(int id) {
      this.scene.world.removeActor(id);
   }

   /**
    * Returns the world's active index; setActiveIndex below changes it.
    */
   public final int getActiveIndex() {
      return this.scene.world.getActiveIndex();
   }

   /**
    * Adds amount of item id to the world's items; takeItem removes them.
    */
   public final void giveItem(int id, int amount) {
      this.scene.world.addItem(id, amount);
   }

   public final void takeItem(int id, int amount) {
      this.scene.world.removeItem(id, amount);
   }

   public final void setActorDir(int id, byte dir) {
      this.scene.world.setActorDir(id, dir);
   }

   /**
    * Sets the world's paused flag directly.
    */
   public final void setMapPaused(boolean paused) {
      this.scene.world.paused = paused;
   }

   public final void setActorVisible(int id, boolean visible) {
      this.scene.world.setActorVisible(id, visible);
   }

   public final void setActiveIndex(int index) {
      this.scene.world.setActiveIndex(index);
   }

   /**
    * Stores the battle id and level on the scene before switching to sub-scene 5, so the battle
    * sees both values when it starts.
    */
   public final void startBattle(int battleId, int level) {
      this.scene.eventLevel = level;
      this.scene.pendingEvent = battleId;
      this.scene.setScene(5);
   }

   public final void startIllustration(int id) {
      this.scene.startIllustration(id);
   }

   /**
    * Starts a world shake lasting the given number of frames.
    */
   public final void startShake(int frames) {
      this.scene.world.startShake(frames);
   }

   public final void setDimmed(boolean dimmed) {
      this.scene.setDimmed(dimmed);
   }

   /**
    * Indexes actors directly, so id must be a valid index into the world's actor array.
    */
   public final void setActorRaised(int id, boolean raised) {
      this.scene.world.actors[id].setRaised(raised);
   }

   /**
    * Sets the world view: enabled flag plus x and y.
    */
   public final void setView(boolean enabled, int x, int y) {
      this.scene.world.setView(enabled, x, y);
   }

   /**
    * Indexes actors directly, like setActorRaised, so id must be in range.
    */
   public final void setActorState(int id, byte state) {
      this.scene.world.actors[id].setState(state);
   }

   public final void setWaterRising(boolean rising) {
      this.scene.setWaterRising(rising);
   }

   public final void setGameScene(int state) {
      this.scene.setScene(state);
   }

   public final void showMessage(int message, int frames) {
      this.scene.showMessage(message, frames);
   }

   /**
    * Static switch on MapScene.fullScreen, shared by every MapScene use.
    */
   public static void setFullScreen(boolean fullScreen) {
      MapScene.fullScreen = fullScreen;
   }

   public final void setShowHint(boolean showHint) {
      this.scene.world.showHint = showHint;
   }

   /**
    * The count is set before expandActors runs, so the expansion works from the new value.
    */
   public final void setExtraCount(int count) {
      this.scene.world.extraCount = count;
      this.scene.world.expandActors();
   }

   public final void setShowNpcSprites(boolean showNpcSprites) {
      this.scene.showNpcSprites = showNpcSprites;
   }

   /**
    * Fade-out and fade-in flags are written straight onto the scene.
    */
   public final void setFadeOut(boolean fadeOutActive) {
      this.scene.fadeOutActive = fadeOutActive;
   }

   public final void setFadeIn(boolean fadeInActive) {
      this.scene.fadeInActive = fadeInActive;
   }

   /**
    * Always sets the waiting flag. Only event 5 chooses key 103; any other event keeps the
    * previous awaitedKey.
    */
   public final void waitForKey(int event) {
      this.scene.awaitingKey = true;
      switch (event) {
         case 5:
            this.scene.awaitedKey = 103;
      }
   }

   /**
    * Indexes farmSpots directly, so spot must be in range; stage is passed as the spot's type.
    */
   public final void setFarmSpot(int spot, int stage) {
      this.scene.world.farmSpots[spot].setType(stage);
   }

   /**
    * Moves an actor along x; moveActorToY below does the same for y.
    */
   public final void moveActorToX(int id, int x) {
      this.scene.world.moveActorToX(id, x);
   }

   public final void moveActorToY(int id, int y) {
      this.scene.world.moveActorToY(id, y);
   }

   /**
    * true resets the scene menu and opens tab 3 as an overlay; false only closes the panel and
    * leaves the rest of the menu state alone.
    */
   public final void setHintMenu(boolean showTitle) {
      if (showTitle) {
         this.scene.resetMenu();
         this.scene.menuTab = 3;
         this.scene.menuOverlay = showTitle;
      } else {
         this.scene.panelOpen = false;
      }
   }

   /**
    * The mini-game is marked as scripted after it is started.
    */
   public final void startMiniGame(int index) {
      this.scene.startMiniGame(index);
      this.scene.scripted = true;
   }

   /**
    * Sets the battle menu choice on the scene's battle directly.
    */
   public final void setBattleMenuChoice(int choice) {
      this.scene.battle.menuChoice = choice;
   }

   /**
    * Clears the static MapScene.active flag; unfreeze below clears GameScene.freeze.
    */
   public static void endBattleTutorial() {
      MapScene.active = false;
   }

   public static void unfreeze() {
      GameScene.freeze = false;
   }

   /**
    * Turns on the scene's shake flag and restarts its phase at 0.
    */
   public final void startJump() {
      this.scene.shakeActive = true;
      this.scene.shakePhase = 0;
   }

   /**
    * Only raises the flag; the scene acts on it.
    */
   public final void startFlyOff() {
      this.scene.flyOffActive = true;
   }
}
