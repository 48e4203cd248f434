import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// 游戏主画面类，渲染图形，处理按键，启动后台线程
public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Gates the countdown in drawTimer: time is only subtracted while this is true. It is set false
    * when the canvas is hidden on level 3 and true again on resume, after dialogs and when the
    * pause menu is left.
    */
   public static boolean timerRunning = false;
   /**
    * Counts frames of the level 4 card in drawIntroCard; the card stays while this is below 50 and
    * the count returns to 0 once the card ends.
    */
   public int emptyRoomTicks = 0;
   /**
    * When true, the fade to another level draws the animated change.png frames while fadeStep runs
    * from 25 to 59; drawIntroCard sets it only for levels below 6.
    */
   private boolean showChangeAnim = false;
   /**
    * Alternates between 0 and 1 each time the change animation is drawn, choosing which of two
    * frames of change.png is shown.
    */
   private int changeFrame = 0;
   /**
    * Growing edge of the leaving fade mask, 20 px per frame; it and fadeOutLines return to 0 and
    * 500 whenever a fade finishes.
    */
   private int fadeInLines = 0;
   /**
    * Shrinking edge of the entering fade mask; it starts at 500 so the first frames cover the
    * whole screen, and drops 20 px per frame.
    */
   private int fadeOutLines = 500;
   public static Thread gameThread = null;
   /**
    * Volatile because the thread loop reads it while hideNotify, showNotify and paint state 99
    * write it from other calls; false stops the repaint loop.
    */
   public static volatile boolean running = true;
   /**
    * Set together with running = false in state 99; only then does run() leave its outer loop and
    * call quit.
    */
   public static boolean exitRequested = false;
   public Player music;
   /**
    * Cleared by the options screen; while false, playMusicTrack starts nothing, and showNotify
    * does not restart music.
    */
   public static boolean soundOn = true;
   /**
    * Track that showNotify restarts after the canvas returns: 1 is the title music and 2 picks the
    * level's fight or boss music.
    */
   public static int currentTrack = 0;
   /**
    * Set to a fixed 176 by 220 in initScreen rather than read from the canvas, so every layout
    * number below assumes that size.
    */
   public static int phoneWidth;
   public static int phoneHeight;
   public static int mapPixelWidth;
   public static int mapPixelHeight;
   /**
    * Screen offsets added to tile positions in drawMap; initScreen sets both to 0.
    */
   public static int offsetX;
   public static int offsetY;
   /**
    * mainFont is set on the Graphics at the start of every paint, because drawOptionsMenu switches
    * to largeFont for its heading.
    */
   public static Font mainFont;
   public static Font largeFont;
   /**
    * Width of one CJK character in mainFont; dialog, story and scrolling text split lines by a
    * fixed count of characters computed from it, not by measured width.
    */
   public static int charWidth;
   public static int lineHeight;
   /**
    * Replaced by the dimensions read from the map file in loadMap; every tile loop and camera
    * clamp uses these.
    */
   public static int mapCols = 18;
   public static int mapRows = 18;
   /**
    * Top left of the visible part of the map in map pixels; sprites are drawn at -cameraX,
    * -cameraY and drawMap compares it to lastCameraX and lastCameraY.
    */
   public static int cameraX = 0;
   public static int cameraY = 0;
   /**
    * Filled by loadTexts in the order of the type-1 records; a sixteenth record would overflow the
    * array and end loading. Entry 2 is wrapped into textLines and then dropped.
    */
   public static String[] texts = new String[15];
   /**
    * Last key pressed; a state handler acts on it once and calls clearKey, while heldKey stays set
    * until keyReleased for keys that are held down.
    */
   public static int keyCode = 0;
   public static int heldKey = 0;
   public static boolean worldActive = true;
   private Image splashA;
   private Image splashB;
   private Image titleImage;
   private Image menuWordsBack = null;
   private Image menuWordsFront = null;
   /**
    * Drives paint: 1 and 2 splashes, 3 title, 4 main menu, 5 loading, 7 text list, 8 options, 9
    * pause, 10 play, 11 intro scroll, 13 dialog, 14 level end card, 15 fade, 16 timed image, 17
    * screen after the last level, 98 and 99 exit.
    */
   public static int screenState;
   /**
    * Chooses what happens when a fade reaches fadeStep 25: 5 and 11 open the level's dialog, 14
    * moves to another level and 16 returns to the main menu.
    */
   public static int nextFadeTarget;
   /**
    * State entered once the current dialog part is finished or skipped; 10 resumes play and 14
    * shows the level end card.
    */
   public static int afterDialogState;
   /**
    * Chooses where the text list and options screens return to on -7: the pause menu when true,
    * the main menu otherwise.
    */
   public static boolean paused = false;
   /**
    * Grows by 10 each loading frame; the bar is 80 px wide and reaches 100% at 80, where loading
    * finishes and the value returns to 0.
    */
   public static int loadProgress = 0;
   /**
    * Shared frame counter: the splash screens count it to 20 and the options screen cycles it 0 to
    * 3 for the arrow blink.
    */
   public static int frameCounter = 0;
   public static int menuIndex = 0;
   /**
    * Line offset for the text list, kept at 0 or below so the list can only scroll upward.
    */
   public static int scrollOffset = 0;
   /**
    * Lines of texts[2] as wrapped by loadTexts to the screen width minus 4 px.
    */
   public Vector textLines = null;
   public static int textLineCount = 0;
   /**
    * Two [x, y] pairs, one for each choice on the options screen; optionIndex 0 is sound on and 1
    * is sound off.
    */
   private int[][] optionPositions = null;
   public static int optionIndex = 0;
   private int[] menuRows;
   public static Image backgroundImage = null;
   public static Image hitEffectImage = null;
   private Image tileImage;
   /**
    * Tile grids indexed [row][col]; 0 is empty and n draws tile n - 1 of tileImage, in the order
    * layer1, layer2, layer3.
    */
   private short[][] layer1;
   private short[][] layer2;
   private short[][] layer3;
   /**
    * Public so sprite code can test walls; loaded from the fourth layer of the map file and set to
    * null by resetLevel.
    */
   public static short[][] collisionLayer = null;
   /**
    * Object codes per tile, read here as: 2 and 3 player start, 5 stone, 6 and 7 decorations, 20
    * to 59 enemies, 60 and 61 bosses, 70 to 79 exits, 80 arrow marker and values above 100 story
    * triggers.
    */
   private short[][] objectLayer;
   /**
    * Vertical scroll of drawScrollingText in pixels; paint resets it before the intro and before
    * each level's dialog.
    */
   public static int scrollY = 0;
   /**
    * Written by every full or partial redraw in drawMap: the pixel remainder inside the first
    * visible tile and the range of visible tile rows and columns, which the arrow pass then
    * reuses.
    */
   public static int tileOffsetX;
   public static int tileOffsetY;
   public static int bgOffset;
   public static int firstCol;
   public static int firstRow;
   public static int lastCol;
   public static int lastRow;
   /**
    * Decoration sprites made from object codes 6 and 7; the vector is emptied in resetLevel, so
    * each level load builds it again.
    */
   public static Vector decorations = new Vector();
   private Image hudImage;
   /**
    * Shows message; drawMessage hides it after 6 frames in the menus, drawMessageBox after 21
    * frames in play.
    */
   public static boolean messageVisible = false;
   public static int messageTicks = 0;
   public static String message = null;
   /**
    * Cleared while a menu message is showing so the main menu ignores keys until the message times
    * out.
    */
   public static boolean menuInputEnabled = true;
   public static int firstLevel = 1;
   public static int lastLevel = 6;
   public static int level = firstLevel;
   /**
    * Which dialog of the level runs: 0 opens the level and checkDialogEnd sets 1 for the closing
    * dialog.
    */
   public static int dialogPart = 0;
   public static int dialogLine = 0;
   /**
    * Page window into the current dialog line: textStart and textLength are character offsets, and
    * a page holds two rows of charsPerLine characters.
    */
   public static int charsPerLine = 0;
   public static int textStart = 0;
   public static int textLength = 0;
   /**
    * Parallel to dialogTexts and indexed [level - 1][part][line]; a null part means that dialog is
    * skipped, and the byte picks where drawDialog puts the line.
    */
   private byte[][][] dialogTypes;
   private String[][][] dialogTexts;
   /**
    * Drives drawFadeScene: 0 is the hold phase with level name or intro, 1 to 24 draw the line
    * mask and 25 on runs the target action; drawLogoScreen reuses it as a frame counter.
    */
   private int fadeStep;
   /**
    * Direction of the fade: true when the current scene is closing (mask grows from the top),
    * false when a new scene opens.
    */
   private boolean leavingScene;
   private Image gameOverImage;
   private Image endingImage;
   /**
    * Static frame counters for the screen after the last level; they are reset only when that
    * screen ends, ready for the next visit.
    */
   public static int endingTicks = 0;
   public static boolean showEndingImage = true;
   /**
    * Name of the record store that holds the single save record.
    */
   private String recordName;
   private RecordStore recordStore;
   /**
    * Layout: 0 level, 1 player health, 2 energy, 3 posX, 4 posY, 5 direction, 6 partner
    * health, 7 and 8 checkpoint, 9 bossState. The eleventh int in the record goes to
    * savedTimer instead.
    */
   private int[] savedData;
   private int savedTimer;
   /**
    * Set when a save was loaded from the main menu; initPlayer then builds the player from
    * savedData instead of the map start tile.
    */
   private boolean loadingSave;
   /**
    * Makes the dialog state skip the opening dialog once after a save is loaded.
    */
   private boolean skipIntroDialog;
   /**
    * Makes drawFadeScene skip the level intro once after a save is loaded.
    */
   private boolean skipIntro;
   private boolean drawEnabled;
   private boolean updateEnabled;
   /**
    * Alternates 0 and 1 while the player is in recovery, shaking the map by 4 px each frame.
    */
   public int shakeFrame;
   /**
    * Slide offset for the main menu labels, set to +5 or -5 on a move and moved one step toward 0
    * per frame.
    */
   private int menuSlide;
   public static Player2 player = null;
   public static Enemy[] enemies = null;
   public static Enemy boss1 = null;
   public static Enemy boss2 = null;
   public static Enemy bird = null;
   public static Random random = new Random();
   /**
    * Off-screen frames: drawMap builds the map in mapBuffer, copies it to mapBackBuffer, and on
    * the next frame shifts that copy by the camera move instead of redrawing every tile.
    */
   public Image mapBuffer;
   public Image mapBackBuffer;
   /**
    * Camera position of the last map draw; -1 forces drawMap to redraw everything, as after a
    * level load.
    */
   public int lastCameraX;
   public int lastCameraY;
   private Image arrowImage;
   /**
    * Flips between 1 and -1 for every arrow marker drawn, moving the marker by 1 px so it bobs.
    */
   private int arrowBob;
   private Image changeImage;
   private Image pauseMenuImage;
   private Image pauseMenuCursor;
   /**
    * Names shown on the level title card, indexed by level - 1, so only levels 1 to 6 have one.
    */
   private String[] levelNames = new String[]{
      "街道", "商店", "上学路上", "储藏室", "走廊", "校长室"
   };
   private String returnText = "让我们原路返回吧";
   private String faintText = "昏迷中";
   private String nobodyText = "好象没人啊";
   /**
    * Frames the return card has shown when level 1 is left through exit 72; it shows for 50
    * frames.
    */
   private int returnTicks;
   private int levelNameTicks;
   /**
    * Frames the current intro line has shown; each of the five introLines stays for 20 frames.
    */
   private int introLineTicks;
   /**
    * Index into introLines during the level 1 intro; after the last line it keeps counting to
    * introLines.length + 30 to time the change animation.
    */
   private int introLine;
   private String[] introLines = new String[]{
      "学生甲：HI，你听说了吗？昨天开学第一天来了个MM ，把我们校的太子爷给打了~",
      "学生乙：啊！那可真帮我们出了一口恶气",
      "学生甲：是呀！太子爷仗着他那个做校长的母亲，欺负刚进校的新生！正好被她看见，就出手教训教训他了",
      "学生乙：恩，对了，她长什么样啊？真想认识认识这位校园霹雳花啊",
      "学生甲：你看~~正好她来了~~"
   };
   /**
    * storyGroup picks a group of lines in storyTexts[0] and storyLine the line within it;
    * drawStory ends the story once storyLine reaches the group's line count.
    */
   public static int storyGroup = 0;
   public static int storyLine = 0;
   /**
    * Only the lengths of the inner arrays are read, by drawStory, as the number of lines in each
    * story group.
    */
   private int[][][] storyCounts = new int[][][]{
      {
         {
            2
         }, {
            2, 2
         }, {
            2, 2, 1, 2
         }
      }
   };
   private String[][][] storyTexts = new String[][][]{
      {
         {
            "来福：我是来福，初次见面请多多关照！THANKS"
         }, {
            "来福：大家好，我是来福，", "征婚中"
         }, {
            "来福：停，停，停一下，能不能换中登场方式~~，", 
            "老被雷给霹下来，谁想的", 
            "佳琳：老林老林，老林呗~~他老板，你就再忍忍，乖~", 
            "来福：好吧，重来~~"
         }
      }
   };
   /**
    * Set when the level 3 timer starts or a save with time left is loaded; drawWorld shows the
    * timer only on level 3 while this is true.
    */
   private boolean timerVisible;
   /**
    * Blink phase for the last ten seconds: 0 to 4 show the time, 5 to 9 hide it.
    */
   private int blinkTicks;
   /**
    * When true, drawTimer stops subtracting time even while timerRunning; resetLevel clears it.
    */
   public static boolean timerFrozen = false;
   /**
    * Wall clock stamps in milliseconds; drawTimer subtracts the gap between them from timeLeft,
    * and callers set both to now to skip time that should not count.
    */
   public static long lastTickMs = 0L;
   public static long nowMs = 0L;
   /**
    * Countdown in milliseconds; advanceDialog sets 180000 (three minutes) after level 3's opening
    * dialog.
    */
   public static int timeLeft = 0;
   /**
    * Starts at 4, where spawnBosses places boss1 at full health; 3 leaves boss1 out, and the level
    * 4 end card sets 3 once level 4 is done; other values spawn it hidden.
    */
   public static int bossState = 4;
   /**
    * Sprite data for each character type, loaded on first use and dropped by resetLevel; the
    * player's stay loaded across levels until a new player is built.
    */
   private Assets playerAssets;
   private Assets ddAssets;
   private Assets roAssets;
   private Assets s1mAssets;
   private Assets s2mAssets;
   private Assets boss1Assets;
   private Assets boss2Assets;
   private Assets stoneAssets;
   private Assets partnerAssets;
   private Assets opponentAssets;
   public static Assets birdAssets = null;
   /**
    * Lets the level change in the fade to target 14 run only once, even though that branch runs on
    * every frame from fadeStep 25 to 59; it becomes true again once loading starts.
    */
   private boolean levelPending;
   /**
    * Counts entries through exits 71 and 74, up to 30; above 1 the dialogs of levels 2 and 4 are
    * skipped.
    */
   private int visitCount;
   public static boolean storyVisible = false;
   /**
    * Object code 70 to 79 of the exit the player last stood on; the fade uses it to pick the next
    * level.
    */
   public static int exitTile = 0;
   /**
    * Saved [x, y] for levels 1 and 5; 0, 0 means none, and initPlayer resumes there only when both
    * are non-zero.
    */
   private int[] checkpoint;
   /**
    * Every load step in this constructor catches its own exceptions and prints them, so a missing
    * resource leaves fields null instead of stopping the game.
    */
   public GameCanvas() {
      this.menuRows = new int[6];
      this.tileImage = null;
      this.layer1 = null;
      this.layer2 = null;
      this.layer3 = null;
      this.objectLayer = null;
      this.hudImage = null;
      this.dialogTypes = null;
      this.dialogTexts = null;
      this.fadeStep = 0;
      this.leavingScene = false;
      this.gameOverImage = null;
      this.endingImage = null;
      this.recordName = "MyRecord";
      this.recordStore = null;
      this.savedData = null;
      this.savedTimer = 0;
      this.loadingSave = false;
      this.skipIntroDialog = false;
      this.skipIntro = false;
      this.drawEnabled = true;
      this.updateEnabled = true;
      this.shakeFrame = 0;
      this.menuSlide = 0;
      this.mapBuffer = null;
      this.mapBackBuffer = null;
      this.lastCameraX = -1;
      this.lastCameraY = -1;
      this.arrowImage = null;
      this.arrowBob = 0;
      this.changeImage = null;
      this.pauseMenuImage = null;
      this.pauseMenuCursor = null;
      this.returnTicks = 0;
      this.levelNameTicks = 0;
      this.introLineTicks = 0;
      this.introLine = 0;
      this.timerVisible = false;
      this.blinkTicks = 0;
      this.playerAssets = null;
      this.ddAssets = null;
      this.roAssets = null;
      this.s1mAssets = null;
      this.s2mAssets = null;
      this.boss1Assets = null;
      this.boss2Assets = null;
      this.stoneAssets = null;
      this.partnerAssets = null;
      this.opponentAssets = null;
      this.levelPending = true;
      this.visitCount = 0;
      this.checkpoint = new int[]{
         0, 0
      };
      // Order matters: loadTexts wraps text with mainFont and phoneWidth, which initScreen sets,
      // and the repaint thread starts only after images, texts and dialogs are in place.
      this.initScreen(); // 屏幕准备
      this.loadImages(); // 图形加载
      this.loadTexts(); // 文字说明加载
      this.loadDialogs(); // 剧情加载
      this.startThread(); // 线程启动
   }
   private final void startThread() {
      gameThread = new Thread(this); // 启动后台线程 run()
      gameThread.start();
   }
   // 线程负责框架动画和通知repaint()
   public final void run() {
      // The inner loop paces frames to about 80 ms by sleeping whatever is left after painting; a
      // slower frame is not made up. While running is false and no exit is requested, the outer
      // loop goes round again at once without sleeping.
      boolean looping = true;

      do {
         while (running) {
            long startMs = System.currentTimeMillis();
            this.repaint();
            // serviceRepaints blocks until paint has finished, so the measured time includes all
            // the game logic that paint runs for this frame.
            this.serviceRepaints();
            int elapsed = (int)(System.currentTimeMillis() - startMs);

            try {
               if (elapsed < 80) {
                  Thread.sleep(80 - elapsed);
               }
            } catch (InterruptedException ex) {
               ex.printStackTrace();
            }
         }

         if (exitRequested) {
            looping = false;
            GameMIDlet.instance.quit();
         }
      } while (looping);
   }
   // 松开按键，人物停下
   public final void keyReleased(int key) {
      // Walking and running, actions 4 and 6 plus direction, drop back to idle 0 plus direction
      // when the key is released. Action 10 plus direction only loses drifting and plays on.
      heldKey = 0;
      if (player != null) {
         player.lastReleaseTime = (int)System.currentTimeMillis();
         if (player.animIndex == 4 + player.facing
            || player.animIndex == 6 + player.facing) {
            player.play(0 + player.facing, player.posY, 0);
         }

         if (player.animIndex == 10 + player.facing) {
            player.drifting = false;
         }
      }
   }
   public static final void clearKey() {
      keyCode = 0;
   }
   // 处理键盘事件
   public final void keyPressed(int key) {
      // A press arriving between frames overwrites an earlier one that paint has not yet handled.
      keyCode = key;
      heldKey = key;
      if (player != null) {
         player.resetIdleTicks();
      }
   }
   // 停止画面刷新和音乐
   public final void hideNotify() {
      this.stopMusic();
      running = false;
      // Both stamps are set to now so the later drawTimer calls do not subtract the time spent
      // hidden; showNotify does the same when the canvas returns.
      if (level == 3) {
         nowMs = System.currentTimeMillis();
         lastTickMs = nowMs;
         timerRunning = false;
      }
   }
   // 恢复画面刷新和音乐
   public final void showNotify() {
      this.playMusicTrack(currentTrack);
      running = true;
      if (level == 3) {
         nowMs = System.currentTimeMillis();
         lastTickMs = nowMs;
         timerRunning = true;
      }
   }
   /**
    * Opens the MIDI resource and starts a new Player, stopping any previous one first; loop true
    * repeats forever with count -1, false plays once. Any exception, including a missing resource,
    * is swallowed and the game goes on without that music.
    */
   public final void playMusic(String path, boolean loop) {
      try {
          InputStream in = this.getClass().getResourceAsStream(path);
          if (this.music != null) {
              this.stopMusic();
          }
          this.music = Manager.createPlayer(in, "audio/midi");
          if (loop) {
              this.music.setLoopCount(-1);
          } else {
              this.music.setLoopCount(1);
          }
          this.music.realize();
          this.music.prefetch();
          this.music.start();
      } catch (Exception ex) {
      }
   }
   public final void stopMusic() {
      if (this.music != null) {
         try {
            this.music.stop();
            this.music.close();
            this.music = null;
            // The collection hint frees the closed player's buffers before the next player is
            // created.
            System.gc();
         } catch (Exception ex) {
         }
      }
   }
   /**
    * Called on each left or right press on the options screen, even when the index did not change,
    * so turning sound on restarts the music from the start.
    */
   public final void toggleMusic() {
      if (optionIndex == 0) {
         soundOn = true;
         // The options screen can be reached from the pause menu; there the fight music for the
         // level is played instead of the title music.
         if (paused) {
            this.playMusicTrack(2);
         } else {
            this.playMusicTrack(1);
         }
      } else {
         soundOn = false;
         this.stopMusic();
      }
   }
   /**
    * Track 1 is the title tune; track 2 picks by level: level 4 uses boss1.mid, levels 6 and up
    * boss2.mid, the rest fight.mid. Other values, or sound off, start nothing.
    */
   public final void playMusicTrack(int track) {
      if (soundOn) {
         switch (track) {
            case 1:
               this.playMusic("/title.mid", true);
               return;
            case 2:
               if (level == 4) {
                  this.playMusic("/boss1.mid", true);
               } else if (level >= 6) {
                  this.playMusic("/boss2.mid", true);
               } else {
                  this.playMusic("/fight.mid", true);
               }
         }
      }
   }
   public final Vector wrapText(String text, Font font, int maxWidth, String breakChars) {
      // This splits text into lines no wider than maxWidth, honouring embedded newlines and
      // preferring to break just after one of breakChars. lastCut carries the previous line's length
      // as the first guess for the next line. The cut then steps by one character at a time until
      // the prefix fits and one more character would not. Any exception ends the split and returns
      // the lines found so far.
      int breakPos = 0;
      int cut = 0;
      Vector lines = new Vector();
      int lastCut = 1;

      try {
         while(!text.equals("")) {
            // A newline is used as the cut only when the text before it fits. A newline at index 0
            // leaves cut at 0, which adds an empty line and then strips the newline.
            cut = text.indexOf("\n");
            if (cut > 0 && font.stringWidth(text.substring(0, cut)) >= maxWidth) {
               cut = -1;
            }

            if (cut == -1) {
               // When the previous cut is already past the end, the whole rest of the text becomes
               // the last line without measuring.
               if (lastCut > text.length()) {
                  cut = text.length();
               } else {
                  cut = lastCut;
                  int step = 1;
                  // The search walks forward from the last cut if that prefix fits, or backward if
                  // it is too wide, until the prefix fits and one more character would not.
                  if (font.stringWidth(text.substring(0, cut)) > maxWidth) {
                     step = -1;
                  }

                  if (cut < text.length()) {
                     do {
                        if (font.stringWidth(text.substring(0, cut)) <= maxWidth && font.stringWidth(text.substring(0, cut + 1)) > maxWidth) {
                           break;
                        }

                        cut += step;
                     } while(cut != text.length());
                  }

                  // 向前找断行字符，找不到则保持原位置
                  if (!breakChars.equals("") && cut < text.length()) {
                     // breakPos walks back from the cut looking at the character just before it.
                     // With breakChars ",." and "ab,cdefg" cut at 5, the comma at index 2 gives
                     // breakPos 3 and the line "ab,".
                     breakPos = cut;
                     do {
                        if (breakChars.indexOf(text.substring(breakPos - 1, breakPos)) != -1) {
                           break;
                        }
                     } while (--breakPos != 0);

                     if (breakPos != 0) {
                        cut = breakPos;
                     }
                  }
               }
            }

            // Each line's length seeds the next search, so lines of similar width need few steps.
            lastCut = cut;
            lines.addElement(text.substring(0, cut));
            if (cut == text.length()) {
               text = "";
            } else {
               text = text.substring(cut);
               // A newline right after the cut belongs to the break just made and would otherwise
               // start the next line with an empty cut.
               if (text.substring(0, 1).equals("\n")) {
                  text = text.substring(1);
               }
            }
         }
      } catch (Exception ex) {
      }

      return lines;
   }
   /**
    * The fixed size replaces the device screen size; all layout below, such as optionPositions and
    * menuRows, derives from 176 by 220.
    */
   private final void initScreen() {
      this.setFullScreenMode(true);
      phoneWidth = 176;
      phoneHeight = 220;
      offsetX = 0;
      offsetY = 0;
      // Font constants: face 64 is proportional, style 1 bold, sizes 8 small and 16 large.
      mainFont = Font.getFont(64, 1, 8);
      Font.getFont(64, 0, 0);
      largeFont = Font.getFont(64, 0, 16);
      charWidth = mainFont.stringWidth("我");
      lineHeight = mainFont.getHeight();
      this.optionPositions = new int[2][2];
      // The two choices sit 40 px either side of the centre, the second shifted left by two
      // character widths so a two-character label ends 40 px right of centre. With charWidth 12, x
      // is 48 and 104.
      this.optionPositions[0][0] = (phoneWidth >> 1) - 40;
      this.optionPositions[0][1] = phoneHeight >> 1;
      this.optionPositions[1][0] = (phoneWidth >> 1) + 40 - 2 * charWidth;
      this.optionPositions[1][1] = phoneHeight >> 1;
      this.menuRows[0] = 0;
      // Rows shrink down the screen: 0, 44, 80, 111, 138 and 162 px for a height of 220.
      this.menuRows[1] = this.menuRows[0] + phoneHeight / 5;
      this.menuRows[2] = this.menuRows[1] + phoneHeight / 6;
      this.menuRows[3] = this.menuRows[2] + phoneHeight / 7;
      this.menuRows[4] = this.menuRows[3] + phoneHeight / 8;
      this.menuRows[5] = this.menuRows[4] + phoneHeight / 9;
      // State 1 makes the first painted frame show splash image a.png.
      screenState = 1;
   }
   /**
    * words.bin is read as tagged records: tag 1 is followed by a UTF string stored in the next
    * texts slot, 99 ends the file and other tags are skipped without reading anything after them.
    */
   private void loadTexts() {
      try {
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("words.bin"));
         byte reading = 1;
         int index = -1;

         while(reading != 0) {
            switch(in.readByte()) {
               case 1:
                  ++index;
                  texts[index] = in.readUTF();
                  break;
               case 99:
                  reading = 0;
                  break;
               default:
                  break;
            }
         }

         // Entry 2 holds literal backslash-n pairs; they become real newlines so wrapText can
         // break on them, then the source string is released to save memory.
         texts[2] = this.removeBackSlashN(texts[2]);
         this.textLines = this.wrapText(texts[2], mainFont, phoneWidth - 4, ",.\n");
         textLineCount = this.textLines.size();
         texts[2] = null;
         System.gc();
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }
   // replace back slash n with newline in text
   private String removeBackSlashN(String text) {
      char[] chars = text.toCharArray();
      int length = chars.length;

      for(int index = 0; index < length - 1; ++index) {
         if (chars[index] == '\\' && chars[index + 1] == 'n') {
            chars[index] = '\n';
            chars[index + 1] = ' ';
         }
      }

      return new String(chars);
   }
   /**
    * All loads share one try, so a failure stops the remaining images from loading and leaves them
    * null.
    */
   private final void loadImages() {
      try {
         this.splashA = Image.createImage("/a.png");
         this.splashB = Image.createImage("/b.png");
         System.gc();
         this.hudImage = Image.createImage("/head.png");
         System.gc();
         this.loadTitleImages();
         System.gc();
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }
   /**
    * 16777215 is 0xFFFFFF, white; the clip is reset to the full screen for the drawing that
    * follows.
    */
   private final void fillWhite(Graphics g) {
      g.setColor(16777215);
      g.fillRect(0, 0, phoneWidth, phoneHeight);
      g.setClip(0, 0, phoneWidth, phoneHeight);
   }
   private final void fillBlack(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, phoneWidth, phoneHeight);
      g.setClip(0, 0, phoneWidth, phoneHeight);
   }
   private final void drawSoftKeys(Graphics g, int color, boolean show) {
      // The label depends on the state: 11 shows skip, 9 shows confirm, and anything else shows
      // menu. BOTTOM | LEFT pins the text into the lower-left corner.
      g.setClip(0, phoneHeight - 30, phoneWidth, 30);
      // 255 in 0xRRGGBB is pure blue.
      g.setColor(255);
      if (screenState == 11) {
         if (show) {
            g.drawString("跳过", 0, phoneHeight, Graphics.BOTTOM | Graphics.LEFT);
         }
      } else if (screenState == 9) {
         if (show) {
            g.drawString("确定", 0, phoneHeight, Graphics.BOTTOM | Graphics.LEFT);
         }
      } else if (show) {
         g.drawString("菜单", 0, phoneHeight, Graphics.BOTTOM | Graphics.LEFT);
      }
   }
   /**
    * Draws a filled triangle from six lines: directions 4, 8, 16 and 32 point left, right, up and
    * down. The tip lies 12 px from (x, y) and the base, 11 px across, 7 px from it.
    */
   private final void drawArrow(Graphics g, int x, int y, int color, int direction) {
      g.setColor(color);

      for(int step = 0; step < 6; ++step) {
         switch(direction) {
            case 4:
               g.drawLine(x - 12 + step, y - step * 3 / 3, x - 12 + step, y + step * 3 / 3);
               break;
            case 8:
               g.drawLine(x + 12 - step, y - step * 3 / 3, x + 12 - step, y + step * 3 / 3);
               break;
            case 16:
               g.drawLine(x - step * 3 / 3, y - 12 + step, x + step * 3 / 3, y - 12 + step);
               break;
            case 32:
               g.drawLine(x - step * 3 / 3, y + 12 - step, x + step * 3 / 3, y + 12 - step);
         }
      }
   }
   /**
    * Four copies offset by one pixel in each direction form the outline, and the text drawn last
    * in textColor covers their centre.
    */
   private final void drawOutlinedString(Graphics g, String text, int outlineColor, int textColor, int x, int y, int anchor) {
      g.setColor(outlineColor);
      g.drawString(text, x - 1, y, anchor);
      g.drawString(text, x + 1, y, anchor);
      g.drawString(text, x, y - 1, anchor);
      g.drawString(text, x, y + 1, anchor);
      g.setColor(textColor);
      g.drawString(text, x, y, anchor);
   }
   private void drawSplash(Graphics g, Image image, int index, int nextState) {
      // The image is centred. It holds for 21 frames, about 1.7 s at 80 ms per frame,
      // before nextState.
      g.drawImage(image, phoneWidth >> 1, phoneHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
      if (++frameCounter > 20) {
         frameCounter = 0;
         screenState = nextState;
      }
   }
   private final void drawTitle(Graphics g) {
      // Places the prompt in a 28 px band that ends 14 px above the bottom; with lineHeight 16
      // this gives 184, and the prompt is drawn 16 px higher, at 168.
      int textY = phoneHeight - 14 - 28 + (28 - lineHeight) / 2;
      this.drawTitleBg(g);
      g.setClip(0, 0, phoneWidth, phoneHeight);
      g.setColor(0, 0, 112);
      g.fillRect(48, 162, 18, 15);
      this.drawOutlinedString(g, texts[0], 0, 16777215, phoneWidth >> 1, textY - 16, Graphics.TOP | Graphics.HCENTER);
   }
   /**
    * The splash images are only needed before the title screen is left.
    */
   private final void releaseImages() {
      this.splashA = null;
      this.splashB = null;
      System.gc();
   }
   // 画面控制，根据screenState（画面状态码）画相应内容
   public final void paint(Graphics g) {
      g.setFont(mainFont);
      switch(screenState) {
         case 1:
            this.fillWhite(g);
            this.drawSplash(g, this.splashA, 1, 2);
            return;
         case 2:
            this.fillWhite(g);
            this.drawSplash(g, this.splashB, 2, 3);
            return;
         case 3:
            // KEY_NUM5 is the only key that leaves the title screen.
            if (keyCode == KEY_NUM5) {
               clearKey();
               this.releaseImages();
               soundOn = true;
               currentTrack = 1;
               this.playMusicTrack(currentTrack);
               screenState = 4;
               System.gc();
            }

            this.fillBlack(g);
            this.drawTitle(g);
            return;
         case 4:
            // While a message shows, drawMessage clears menuInputEnabled, so keys stay queued in
            // keyCode until it times out.
            if (menuInputEnabled) {
               switch(keyCode) {
                  // Negative codes are device key codes; -6 and -5 select like KEY_NUM5, -2 and -1
                  // move like 8 and 2.
                  case -6:
                  case -5:
                  case KEY_NUM5:
                     clearKey();
                     // Menu items in order: new game (loading), load save, options, text list,
                     // exit.
                     switch(menuIndex) {
                        case 0:
                           screenState = 5;
                           break;
                        case 1:
                           // A failed load shows texts[11]; a good one sets loadingSave so
                           // initPlayer and the fade use the saved values, and starts loading the
                           // saved level.
                           if (!this.loadGame()) {
                              message = texts[11];
                              messageVisible = true;
                           } else {
                              this.loadingSave = true;
                              level = this.savedData[0];
                              screenState = 5;
                           }
                           break;
                        case 2:
                           screenState = 8;
                           break;
                        case 3:
                           screenState = 7;
                           break;
                        case 4:
                           screenState = 98;
                     }
                     break;
                  case -2:
                  case KEY_NUM8:
                     clearKey();
                     this.menuSlide = 5;
                     // The index wraps from 4 to 0 and back, and menuSlide makes the labels slide
                     // in from 15 px away.
                     menuIndex = ++menuIndex > 4 ? 0 : menuIndex;
                     break;
                  case -1:
                  case KEY_NUM2:
                     clearKey();
                     this.menuSlide = -5;
                     menuIndex = --menuIndex < 0 ? 4 : menuIndex;
               }
            }

            this.fillBlack(g);
            this.drawMainMenu(g);
            this.drawMessage(g, message);
            return;
         case 5:
            // Heavy work is spread over separate frames so the bar is redrawn between steps; at
            // 10, 60 and 90 nothing but drawing happens.
            loadProgress += 10;
            this.fillBlack(g);
            this.drawLoadingBar(g, loadProgress);
            switch(loadProgress) {
               case 20:
                  // The asset cache is dropped and collected before fresh tables are made, so old
                  // level data is freed before the new map loads.
                  Assets.cache = null;
                  Object unused = null;
                  System.gc();
                  Assets.cache = new Hashtable();
                  Assets.images = new Hashtable();
                  this.stopMusic();
                  this.releaseTitleImages();
                  this.resetLevel();
                  this.lastCameraX = -1;
                  this.lastCameraY = -1;
                  this.loadMap(level);
                  System.gc();
                  break;
               case 30:
                  this.loadMapImages();
                  this.initPlayer();
                  System.gc();
                  break;
               case 40:
                  this.mapBuffer = Image.createImage(phoneWidth, phoneHeight);
                  this.mapBackBuffer = Image.createImage(phoneWidth, phoneHeight);
                  System.gc();
                  break;
               // KEY_NUM2 is 50, so this branch runs when the bar reaches 50.
               case KEY_NUM2:
                  this.spawnBosses();
                  System.gc();
                  break;
               case 60:
                  System.gc();
                  break;
               case 70:
                  this.spawnMonsters();
                  System.gc();
                  break;
               case 80:
                  currentTrack = 2;
                  this.playMusicTrack(2);
                  dialogPart = 0;
                  scrollY = 0;
                  // Only a fresh start of the first level with no checkpoint and no loaded save
                  // shows the scrolling intro; everything else goes straight to the entering fade.
                  if (level == firstLevel && this.checkpoint[0] == 0 && this.checkpoint[1] == 0 && !this.loadingSave) {
                     screenState = 11;
                  } else {
                     this.loadingSave = false;
                     this.initDialogLine();
                     this.leavingScene = false;
                     screenState = 15;
                     nextFadeTarget = 5;
                  }

                  loadProgress = 0;
                  System.gc();
                  break;
               default:
                  break;
            }

            return;
         case 7:
            if (keyCode == -1 || keyCode == KEY_NUM2) {
               clearKey();
               // scrollOffset stays within [5 - textLineCount, 0]. Example: 12 lines allow offsets
               // down to -7; five lines or fewer do not scroll.
               scrollOffset = ++scrollOffset > 0 ? 0 : scrollOffset;
            }

            if (keyCode == -2 || keyCode == KEY_NUM8) {
               clearKey();
               // Example: with 12 lines the offset can go down to -7; with five lines or fewer
               // Math.min keeps it at 0.
               scrollOffset = --scrollOffset < 5 - textLineCount
                  ? Math.min(0, 5 - textLineCount)
                  : scrollOffset;
            }

            if (keyCode == -7) {
               clearKey();
               scrollOffset = 0;
               if (paused) {
                  screenState = 9;
               } else {
                  screenState = 4;
               }
            }

            this.fillBlack(g);
            this.drawTextList(g, scrollOffset);
            return;
         case 8:
            if (keyCode == -3 || keyCode == KEY_NUM4) {
               clearKey();
               // The index is clamped, not wrapped, so the choice stays 0 or 1.
               optionIndex = --optionIndex < 0 ? 0 : optionIndex;
               this.toggleMusic();
            }

            if (keyCode == -4 || keyCode == KEY_NUM6) {
               clearKey();
               optionIndex = ++optionIndex > 1 ? 1 : optionIndex;
               this.toggleMusic();
            }

            if (keyCode == -7) {
               clearKey();
               if (paused) {
                  screenState = 9;
               } else {
                  screenState = 4;
               }
            }

            this.fillBlack(g);
            this.drawOptionsMenu(g);
            return;
         case 9:
            switch(keyCode) {
               case -7:
                  clearKey();
                  // -7 only resumes play when no message is showing, so a save result stays
                  // visible.
                  if (!messageVisible) {
                     menuIndex = 0;
                     worldActive = true;
                     paused = false;
                     // Resuming on level 3 sets both timer stamps to now, so the time spent paused
                     // is not subtracted.
                     if (level == 3) {
                        nowMs = System.currentTimeMillis();
                        lastTickMs = nowMs;
                        timerRunning = true;
                     }

                     // Replays each sprite's action and frame as saved by saveSpritePositions.
                     this.restoreSprites();
                     heldKey = 0;
                     screenState = 10;
                  }
                  break;
               case -6:
               case -5:
               case KEY_NUM5:
                  clearKey();
                  switch(menuIndex) {
                     case 0:
                        clearKey();
                        menuIndex = 0;
                        worldActive = true;
                        paused = false;
                        if (level == 3) {
                           nowMs = System.currentTimeMillis();
                           lastTickMs = nowMs;
                           timerRunning = true;
                        }

                        this.restoreSprites();
                        heldKey = 0;
                        screenState = 10;
                        break;
                     case 1:
                        // Saving shows texts[9] on success and texts[10] on failure.
                        if (this.saveGame()) {
                           message = texts[9];
                        } else {
                           message = texts[10];
                        }

                        messageVisible = true;
                        break;
                     case 2:
                        screenState = 7;
                        break;
                     case 3:
                        screenState = 8;
                        break;
                     case 4:
                        // Quitting to the title forgets level 4 visits unless boss1 was already
                        // beaten (bossState 3).
                        if (bossState != 3 && level == 4) {
                           this.visitCount = 0;
                        }

                        this.checkpoint[0] = 0;
                        this.checkpoint[1] = 0;
                        level = firstLevel;
                        menuIndex = 0;
                        paused = false;
                        if (level == 3) {
                           timeLeft = 0;
                           lastTickMs = 0L;
                           nowMs = 0L;
                        }

                        // The player is dropped so initPlayer builds a fresh one with full stats
                        // at the next start.
                        player = null;
                        this.playerAssets = null;
                        this.resetLevel();
                        this.stopMusic();
                        this.loadTitleImages();
                        currentTrack = 1;
                        this.playMusicTrack(1);
                        screenState = 4;
                        return;
                     default:
                        break;
                  }
                  break;
               case -2:
               case KEY_NUM8:
                  clearKey();
                  menuIndex = ++menuIndex > 4 ? 0 : menuIndex;
                  break;
               case -1:
               case KEY_NUM2:
                  clearKey();
                  menuIndex = --menuIndex < 0 ? 4 : menuIndex;
                  break;
               default:
                  break;
            }

            this.drawWorld(g);
            this.drawPauseMenu(g);
            this.drawMessage(g, message);
            this.drawSoftKeys(g, 16711680, true);
            g.setColor(255);
            g.drawString("返回游戏", phoneWidth, phoneHeight, Graphics.BOTTOM | Graphics.RIGHT);
            return;
         case 10:
            // The fight end check comes before the update, so a fight that ended last frame
            // switches to the closing dialog before anything moves again.
            this.checkDialogEnd();
            this.updateSprites();
            this.drawWorld(g);
            this.drawMessageBox(g);
            this.drawSoftKeys(g, 16711680, true);
            return;
         case 11:
            // Skip sets nextFadeTarget 11, which the fade treats like 5 and opens the level's
            // opening dialog.
            if (keyCode == -6) {
               clearKey();
               this.initDialogLine();
               this.leavingScene = false;
               screenState = 15;
               scrollY = 0;
               nextFadeTarget = 11;
               return;
            }

            this.drawIntroText(g);
            this.drawSoftKeys(g, 16711680, true);
            return;
         case 13:
            // The dialog is skipped when this part has none, on levels 1 and 5 when resuming at a
            // checkpoint (opening) or leaving through exit 71 or 74 (closing), on levels 2 and 4
            // after more than one visit, and once for the opening after a save is loaded.
            if (this.dialogTypes[level - 1][dialogPart] == null
               || (level == 1 || level == 5)
                  && (this.checkpoint[0] != 0 || this.checkpoint[1] != 0)
                  && dialogPart == 0
               || (level == 1 || level == 5)
                  && (exitTile == 71 || exitTile == 74)
                  && dialogPart == 1
               || (level == 2 || level == 4)
                  && this.visitCount > 1
               || this.skipIntroDialog
                  && dialogPart == 0) {
               this.skipIntroDialog = false;
               textStart = 0;
               dialogLine = 0;
               worldActive = true;
               // Returning to play resets the enemies' actions, clears the player's combo and
               // restarts the timer clock when timeLeft is not negative.
               switch(afterDialogState) {
                  case 10:
                     this.resetMonsters();
                     this.resetPlayerInput();
                     if (timeLeft >= 0) {
                        nowMs = System.currentTimeMillis();
                        lastTickMs = nowMs;
                        timerRunning = true;
                     }
                     break;
                  default:
                     break;
               }

               heldKey = 0;
               keyCode = 0;
               screenState = afterDialogState;
               return;
            }

            // Any key turns one page; if advanceDialog finishes the part it has already switched
            // state, so nothing is drawn this frame.
            if (keyCode != 0) {
               heldKey = 0;
               clearKey();
               if (this.advanceDialog()) {
                  return;
               }
            }

            this.drawWorld(g);
            this.drawDialog(g);
            return;
         case 14:
            this.drawWorld(g);
            this.drawIntroCard(g);
            return;
         case 15:
            this.drawWorld(g);
            this.drawFadeScene(g);
            return;
         case 16:
            this.drawLogoScreen(g);
            return;
         case 17:
            this.drawCreditsScreen(g);
            return;
         case 98:
            // Music stops on one frame and state 99 ends the thread loop on the next, after which
            // run() calls quit.
            this.stopMusic();
            screenState = 99;
            return;
         case 99:
            running = false;
            exitRequested = true;
            break;
         default:
            break;
      }
   }
   private final void initDialogLine() {
      // charsPerLine is (176 - 10) / charWidth; with charWidth 12 that is 13, so a page holds 26
      // characters and a 30-character line is shown as 26 and then 4.
      charsPerLine = (phoneWidth - 10) / charWidth;
      int length = 0;
      // A missing dialog part leaves length 0, so textLength becomes 0 and nothing is drawn.
      if (this.dialogTexts[level - 1][dialogPart] != null) {
         length = this.dialogTexts[level - 1][dialogPart][dialogLine].length();
      }

      textStart = 0;
      int pageSize = 2 * charsPerLine;
      int pageEnd = textStart + pageSize;
      if (pageEnd >= length) {
         textLength = length - textStart;
      } else {
         textLength = pageSize;
      }
   }
   /**
    * Moves textStart past the page just shown; a line ends after its last page, and the part ends
    * after its last line. Returns true only when the part is finished and screenState has been
    * switched.
    */
   private final boolean advanceDialog() {
      int length = this.dialogTexts[level - 1][dialogPart][dialogLine].length();
      int pageSize = 2 * charsPerLine;
      textStart += textLength;
      if (textStart < length) {
         int remaining = length - textStart;
         if (remaining > pageSize) {
            textLength = pageSize;
         } else if (remaining <= pageSize) {
            textLength = remaining;
         }
      } else if (textStart >= length) {
         ++dialogLine;
         if (dialogLine > this.dialogTexts[level - 1][dialogPart].length - 1) {
            // Finishing level 3's opening dialog starts the countdown at three minutes and shows
            // the timer.
            if (level == 3 && dialogPart == 0) {
               this.timerVisible = true;
               timeLeft = 3 * 60 * 1000;
               nowMs = System.currentTimeMillis();
               lastTickMs = nowMs;
               timerRunning = true;
            }

            textStart = 0;
            dialogLine = 0;
            worldActive = true;
            switch(afterDialogState) {
               case 10:
                  this.resetMonsters();
                  this.resetPlayerInput();
                  if (timeLeft >= 0) {
                     nowMs = System.currentTimeMillis();
                     lastTickMs = nowMs;
                     timerRunning = true;
                  }
                  break;
               default:
                  break;
            }

            heldKey = 0;
            keyCode = 0;
            screenState = afterDialogState;
            return true;
         }

         this.initDialogLine();
      }

      return false;
   }
   /**
    * Puts every enemy except kind 5 into action 2 plus its facing; enemies must be fully filled,
    * as spawnMonsters leaves it.
    */
   public final void resetMonsters() {
      if (enemies != null) {
         for(int index = 0; index < enemies.length; ++index) {
            if (enemies[index].kind != 5) {
               enemies[index].play(2 + enemies[index].facing, enemies[index].posY, 0);
            }
         }
      }
   }
   /**
    * Needs a non-null player; it clears the combo step and any key left from the dialog so play
    * starts with no input.
    */
   public final void resetPlayerInput() {
      player.comboStep1 = 0;
      keyCode = 0;
      heldKey = 0;
   }
   /**
    * Each image loads only when missing, so this can be called again after releaseTitleImages or
    * from the pause menu without reloading.
    */
   private void loadTitleImages() {
      try {
         if (this.titleImage == null) {
            this.titleImage = Image.createImage("/title.png");
         }

         if (this.menuWordsBack == null) {
            this.menuWordsBack = Image.createImage("/wordb.png");
         }

         if (this.menuWordsFront == null) {
            this.menuWordsFront = Image.createImage("/wordf.png");
         }

         System.gc();
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }
   private final void drawTitleBg(Graphics g) {
      g.setClip(0, 0, phoneWidth, phoneHeight);
      // Fills with the current colour; callers run fillBlack first, so the fill is black.
      g.fillRect(0, 0, phoneWidth, phoneHeight);
      g.drawImage(this.titleImage, 0, 2, Graphics.TOP | Graphics.LEFT);
   }
   /**
    * The label strips hold the items 14 px apart. Drawing them at 162 - menuIndex * 14 puts the
    * chosen label in the 14 px window at y 162 to 175 from the front strip, and 7 px windows above
    * and below show neighbours from the back strip.
    */
   private final void drawMainMenu(Graphics g) {
      this.drawTitleBg(g);
      // menuSlide moves one step toward 0 per frame and shifts the strips 3 px per step, so a move
      // starts 15 px away and settles in five frames.
      if (this.menuSlide > 0) {
         --this.menuSlide;
      } else if (this.menuSlide < 0) {
         ++this.menuSlide;
      }

      g.setClip(63, 155, 50, 7);
      g.drawImage(this.menuWordsBack, 63, 162 - menuIndex * 14 + this.menuSlide * 3, Graphics.TOP | Graphics.LEFT);
      g.setClip(63, 176, 50, 7);
      g.drawImage(this.menuWordsBack, 63, 162 - menuIndex * 14 + this.menuSlide * 3, Graphics.TOP | Graphics.LEFT);
      g.setClip(63, 162, 50, 14);
      g.drawImage(this.menuWordsFront, 63, 162 - menuIndex * 14 + this.menuSlide * 3, Graphics.TOP | Graphics.LEFT);
      // At the first and last item the strips are drawn again 70 px (five labels) away, so the
      // neighbour across the wrap appears too.
      if (menuIndex == 0) {
         g.setClip(63, 155, 50, 7);
         g.drawImage(this.menuWordsBack, 63, 92 + this.menuSlide * 3, Graphics.TOP | Graphics.LEFT);
         g.setClip(63, 162, 50, 14);
         g.drawImage(this.menuWordsFront, 63, 92 + this.menuSlide * 3, Graphics.TOP | Graphics.LEFT);
         g.drawImage(this.menuWordsFront, 63, 162 + this.menuSlide * 3, Graphics.TOP | Graphics.LEFT);
      } else if (menuIndex == 4) {
         g.setClip(63, 176, 50, 7);
         g.drawImage(this.menuWordsBack, 63, 176 + this.menuSlide * 3, Graphics.TOP | Graphics.LEFT);
         g.setClip(63, 162, 50, 14);
         g.drawImage(this.menuWordsFront, 63, 176 + this.menuSlide * 3, Graphics.TOP | Graphics.LEFT);
         g.drawImage(this.menuWordsFront, 63, 106 + this.menuSlide * 3, Graphics.TOP | Graphics.LEFT);
      }
   }
   /**
    * Rows are spaced phoneHeight / 9, about 24 px; the heading sits at row offset and line i at
    * row offset + i + 1, so a negative offset moves everything up.
    */
   private final void drawTextList(Graphics g, int offset) {
      g.setColor(0);
      g.fillRect(0, 0, phoneWidth, phoneHeight);
      g.setColor(255, 255, 255);
      g.drawString(texts[1], phoneWidth / 2 - 20, phoneHeight * offset / 9, Graphics.TOP | Graphics.LEFT);

      for(int index = 0; index < textLineCount; ++index) {
         g.drawString((String)this.textLines.elementAt(index), 5, phoneHeight * (index + 1 + offset) / 9, Graphics.TOP | Graphics.LEFT);
      }
   }
   private final void drawOptionsMenu(Graphics g) {
      g.setColor(16777215);
      g.setFont(largeFont);
      g.drawString(texts[3], phoneWidth >> 1, phoneHeight >> 2, Graphics.TOP | Graphics.HCENTER);
      g.setFont(mainFont);
      // frameCounter cycles 0 to 3; on 3 the arrow is drawn 2 px further left, which makes it
      // twitch.
      frameCounter = ++frameCounter > 3 ? 0 : frameCounter;
      if (frameCounter == 3) {
         this.drawArrow(g, this.optionPositions[optionIndex][0] - 20, this.optionPositions[optionIndex][1] + 5, 16777215, 8);
      } else {
         this.drawArrow(g, this.optionPositions[optionIndex][0] - 18, this.optionPositions[optionIndex][1] + 5, 16777215, 8);
      }

      g.drawString(texts[4], this.optionPositions[0][0], this.optionPositions[0][1], Graphics.TOP | Graphics.LEFT);
      g.drawString(texts[5], this.optionPositions[1][0], this.optionPositions[0][1], Graphics.TOP | Graphics.LEFT);
      g.setColor(255);
      g.drawString("返回", phoneWidth, phoneHeight, Graphics.BOTTOM | Graphics.RIGHT);
   }
   private final void drawLoadingBar(Graphics g, int progress) {
      g.setColor(16777215);
      g.drawString(texts[6], phoneWidth >> 1, phoneHeight >> 1, Graphics.TOP | Graphics.HCENTER);
      g.setColor(16777215);
      // Subtraction binds before the shift, so x is (176 - 80) >> 1 = 48 and the 80 px bar is
      // centred.
      g.fillRect(phoneWidth - 80 >> 1, phoneHeight * 8 / 9, 80, 3);
      g.setColor(16711680);
      g.fillRect(phoneWidth - 80 >> 1, phoneHeight * 8 / 9, progress, 3);
      g.setColor(16777215);
      // The red width is the raw progress in pixels and the label is progress * 100 / 80, so
      // progress 40 shows 50%.
      g.drawString(progress * 100 / 80 + "%", phoneWidth >> 1, phoneHeight * 7 / 9, Graphics.TOP | Graphics.HCENTER);
   }
   private void loadDialogs() {
      try {
         this.readDialogData();
         System.gc();
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }
   /**
    * /dialog.bin holds a level count byte, then for each level two parts, each a line count byte
    * (0 leaves the part null) followed by a type byte and UTF string per line. A read error is
    * printed and leaves the later parts unfilled.
    */
   private void readDialogData() {
      try {
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/dialog.bin"));
         System.gc();
         int levelCount = in.read();
         this.dialogTypes = new byte[levelCount][2][];
         this.dialogTexts = new String[levelCount][2][];

         for(int levelIndex = 0; levelIndex < levelCount; ++levelIndex) {
            for(int part = 0; part < 2; ++part) {
               int lineCount = in.read();
               if (lineCount != 0) {
                  this.dialogTypes[levelIndex][part] = new byte[lineCount];
                  this.dialogTexts[levelIndex][part] = new String[lineCount];

                  for(int line = 0; line < lineCount; ++line) {
                     this.dialogTypes[levelIndex][part][line] = in.readByte();
                     this.dialogTexts[levelIndex][part][line] = in.readUTF();
                  }
               } else {
                  this.dialogTypes[levelIndex][part] = null;
                  this.dialogTexts[levelIndex][part] = null;
               }
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }
   private void releaseTitleImages() {
      this.titleImage = null;
      this.menuWordsBack = null;
      this.menuWordsFront = null;
      System.gc();
   }
   /**
    * Drops everything tied to the current level so the next loading pass rebuilds it; the player
    * object is kept and only set idle, so its health and energy carry into the next level.
    */
   public final void resetLevel() {
      timerFrozen = false;
      this.layer1 = null;
      this.layer2 = null;
      this.layer3 = null;
      collisionLayer = null;
      this.objectLayer = null;
      this.mapBuffer = null;
      this.mapBackBuffer = null;
      enemies = null;
      boss1 = null;
      boss2 = null;
      bird = null;
      decorations.removeAllElements();
      if (player != null) {
         player.play(0 + player.facing, player.posY, 0);
         player.inRecovery = false;
      }

      this.timerVisible = false;
      lastTickMs = 0L;
      nowMs = 0L;
      timeLeft = 0;
      this.blinkTicks = 0;
      backgroundImage = null;
      this.tileImage = null;
      this.arrowImage = null;
      hitEffectImage = null;
      System.gc();
      this.ddAssets = null;
      this.roAssets = null;
      this.s1mAssets = null;
      this.s2mAssets = null;
      this.boss1Assets = null;
      this.boss2Assets = null;
      this.stoneAssets = null;
      this.partnerAssets = null;
      this.opponentAssets = null;
      birdAssets = null;
      System.gc();
   }
   /**
    * Three paths: no player yet (fresh or from a save), a player with a save to apply (rebuilt
    * from savedData) or a player carried over from the last level (moved to the new start). All
    * then build the opponent sprite and load the hit effect.
    */
   public final void initPlayer() {
      try {
         if (player == null) {
            if (this.loadingSave) {
               this.skipIntro = this.loadingSave;
               this.skipIntroDialog = true;
               if (this.playerAssets == null) {
                  this.playerAssets = Assets.load(2, "mr.bin");
               }

               player = new Player2(this.playerAssets, true);
               player.setStats(150, this.savedData[1], 20);
               player.visible = true;
               player.energy = this.savedData[2];
               player.facing = this.savedData[5];
               // A saved timer above zero shows the countdown again; timeLeft itself is always
               // taken from the save.
               timeLeft = this.savedTimer;
               if (this.savedTimer != 0) {
                  this.timerVisible = true;
               }

               player.setPosition(this.savedData[3], this.savedData[4]);
               player.play(0 + player.facing, player.posY, 0);
               if (this.partnerAssets == null) {
                  this.partnerAssets = Assets.load(2, "cd.bin");
               }

               player.partner = new Enemy(this.partnerAssets, true);
               player.partner.setStats(60, this.savedData[6], 15, 20, 70);
               player.partner.visible = false;
               player.partner.kind = 12;
               // The partner faces the other way from the player.
               player.partner.facing = player.facing == 0
                  ? 1
                  : 0;
               player.partner.play(0 + player.partner.facing, player.posY, 0);
            } else {
               if (this.playerAssets == null) {
                  this.playerAssets = Assets.load(2, "mr.bin");
               }

               player = new Player2(this.playerAssets, true);
               player.visible = true;
               player.setStats(150, 150, 20);
               player.energy = 0;
               // Both checkpoint coordinates must be non-zero here, and only levels 1 and 5 resume
               // at a checkpoint.
               if (this.checkpoint[0] != 0 && this.checkpoint[1] != 0 && (level == 1 || level == 5)) {
                  player.setPosition(this.checkpoint[0], this.checkpoint[1]);
                  player.facing = 0;
               } else {
                  // The break leaves only the column scan, so a later row that also holds code 2
                  // or 3 replaces an earlier match.
                  for(int row = 0; row < mapRows; ++row) {
                     for(int col = 0; col < mapCols; ++col) {
                        if (this.objectLayer[row][col] == 2) {
                           // The player stands on the bottom pixel row of the tile: tile column 3,
                           // row 5 gives x 48 and y 95.
                           player.setPosition(col * 16, (row + 1) * 16 - 1);
                           player.facing = 0;
                           break;
                        }

                        if (this.objectLayer[row][col] == 3) {
                           player.setPosition(col * 16, (row + 1) * 16 - 1);
                           player.facing = 1;
                           break;
                        }
                     }
                  }
               }

               player.play(0 + player.facing, player.posY, 0);
               if (this.partnerAssets == null) {
                  this.partnerAssets = Assets.load(2, "cd.bin");
               }

               player.partner = new Enemy(this.partnerAssets, true);
               player.partner.setStats(60, 60, 15, 20, 70);
               player.partner.visible = false;
               player.partner.kind = 12;
               player.partner.facing = player.facing == 0
                  ? 1
                  : 0;
               player.partner.play(0 + player.partner.facing, player.posY, 0);
            }
         } else if (this.loadingSave) {
            // An existing player is thrown away and rebuilt so every stat comes from the save.
            this.skipIntro = this.loadingSave;
            this.skipIntroDialog = true;
            player.partner = null;
            player = null;
            this.playerAssets = null;
            if (this.playerAssets == null) {
               this.playerAssets = Assets.load(2, "mr.bin");
            }

            player = new Player2(this.playerAssets, true);
            player.visible = true;
            player.setStats(150, this.savedData[1], 20);
            player.energy = this.savedData[2];
            player.facing = this.savedData[5];
            timeLeft = this.savedTimer;
            if (this.savedTimer != 0) {
               this.timerVisible = true;
            }

            player.setPosition(this.savedData[3], this.savedData[4]);
            player.play(0 + player.facing, player.posY, 0);
            if (this.partnerAssets == null) {
               this.partnerAssets = Assets.load(2, "cd.bin");
            }

            player.partner = new Enemy(this.partnerAssets, true);
            player.partner.setStats(60, this.savedData[6], 15, 20, 70);
            player.partner.visible = false;
            player.partner.kind = 12;
            player.partner.facing = player.facing == 0
               ? 1
               : 0;
            player.partner.play(0 + player.partner.facing, player.posY, 0);
         } else {
            // Restarting the first level with no checkpoint refills health and partner health and
            // empties energy.
            if (level == 1 && this.checkpoint[0] == 0 && this.checkpoint[1] == 0) {
               player.visible = true;
               player.setStats(150, 150, 20);
               player.energy = 0;
               player.partner.setStats(60, 60, 15, 20, 70);
            }

            if (this.checkpoint[0] != 0 && this.checkpoint[1] != 0 && (level == 1 || level == 5)) {
               player.setPosition(this.checkpoint[0], this.checkpoint[1]);
               player.facing = 0;
            } else {
               for(int row = 0; row < mapRows; ++row) {
                  for(int col = 0; col < mapCols; ++col) {
                     if (this.objectLayer[row][col] == 2) {
                        player.setPosition(col * 16, (row + 1) * 16 - 1);
                        player.facing = 0;
                        break;
                     }

                     if (this.objectLayer[row][col] == 3) {
                        player.setPosition(col * 16, (row + 1) * 16 - 1);
                        player.facing = 1;
                        break;
                     }
                  }
               }
            }

            player.play(0 + player.facing, player.posY, 0);
            player.partner.visible = false;
            player.partner.kind = 12;
            player.partner.facing = player.facing == 0
               ? 1
               : 0;
            player.partner.play(0 + player.partner.facing, player.posY, 0);
         }

         // The camera is placed after the position is final, so the first map draw starts at the
         // player.
         player.updateCamera();
         System.gc();
         if (this.opponentAssets == null) {
            this.opponentAssets = Assets.load(2, "lj.bin");
         }

         player.opponent = new Enemy(this.opponentAssets, true);
         player.opponent.setStats(0, 0, 10, 0, 0);
         player.opponent.visible = false;
         player.opponent.kind = 13;
         player.opponent.facing = player.facing;
         player.opponent.play(0 + player.opponent.facing, player.posY, 0);
         System.gc();
         try {
            if (hitEffectImage == null) {
               hitEffectImage = Image.createImage("/9.png");
            }

            System.gc();
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }
   /**
    * Object code 60 makes boss1 unless bossState is 3; with bossState 4 it gets full health and
    * its tile position, with any other value it is created but hidden. Code 61 makes boss2 plus a
    * hidden linked sprite of kind 19.
    */
   private void spawnBosses() {
      try {
         if (this.objectLayer != null) {
            for(int row = 0; row < mapRows; ++row) {
               for(int col = 0; col < mapCols; ++col) {
                  if (this.objectLayer[row][col] == 60 && bossState != 3) {
                     if (this.boss1Assets == null) {
                        this.boss1Assets = Assets.load(1, "boss1.bin");
                     }

                     boss1 = new Enemy(this.boss1Assets, true);
                     boss1.kind = 60;
                     if (bossState == 4) {
                        boss1.setStats(250, 250, 15, 0, 0);
                        boss1.setPosition(col * 16, (row + 1) * 16 - 1);
                        boss1.play(4, boss1.posY, 0);
                     } else {
                        boss1.visible = false;
                     }
                  }

                  if (this.objectLayer[row][col] == 61) {
                     if (this.boss2Assets == null) {
                        this.boss2Assets = Assets.load(2, "boss2.bin");
                     }

                     boss2 = new Enemy(this.boss2Assets, true);
                     boss2.setStats(180, 180, 12, 0, 0);
                     boss2.kind = 61;
                     boss2.setPosition(col * 16, (row + 1) * 16 - 1);
                     boss2.facing = 1;
                     boss2.play(0 + boss2.facing, boss2.posY, 0);
                     boss2.linked = new Enemy(this.boss2Assets, true);
                     boss2.linked.kind = 19;
                     boss2.linked.setStats(0, 0, 12, 0, 0);
                     boss2.linked.visible = false;
                     boss2.linked.facing = 1;
                     boss2.play(1, boss2.posY, 0);
                  }
               }
            }
         }

         System.gc();
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }
   private void spawnMonsters() {
      try {
         // Levels 1 and 3 get one bird sprite, placed at x 0 and 10 px above the map.
         if (level == 1 || level == 3) {
            if (birdAssets == null) {
               birdAssets = Assets.load(2, "bird.bin");
            }

            bird = new Enemy(birdAssets, true);
            bird.setStats(10, 10, 0, 0, 0);
            bird.kind = 11;
            bird.setPosition(0, -10);
            bird.play(0, bird.posY, 0);
         }

         if (this.objectLayer != null) {
            // The first pass counts codes 20 to 59 and 5 so the array has exactly one slot per
            // enemy; the second pass fills it in the same row and column order.
            int count = 0;

            for(int row = 0; row < mapRows; ++row) {
               for(int col = 0; col < mapCols; ++col) {
                  if (this.objectLayer[row][col] >= 20
                        && this.objectLayer[row][col] < 60
                     || this.objectLayer[row][col] == 5) {
                     ++count;
                  }
               }
            }

            enemies = new Enemy[count];
            int index = 0;

            for(int row = 0; row < mapRows; ++row) {
               for(int col = 0; col < mapCols; ++col) {
                  if (this.objectLayer[row][col] >= 20
                        && this.objectLayer[row][col] < 60
                     || this.objectLayer[row][col] == 5) {
                     // Codes 20 to 29 make kind 7 with no linked sprite; 30 to 39 kind 10, 40 to
                     // 49 kind 8 and 50 to 59 kind 9, each with a linked sprite of kind 17; code 5
                     // makes kind 5.
                     if (this.objectLayer[row][col] >= 20
                        && this.objectLayer[row][col] < 30) {
                        if (this.ddAssets == null) {
                           this.ddAssets = Assets.load(2, "dd.bin");
                        }

                        enemies[index] = new Enemy(this.ddAssets, true);
                        enemies[index].setStats(40, 40, 5, 10, 70);
                        enemies[index].kind = 7;
                     } else if (this.objectLayer[row][col] >= 30
                        && this.objectLayer[row][col] < 40) {
                        if (this.roAssets == null) {
                           this.roAssets = Assets.load(2, "ro.bin");
                        }

                        enemies[index] = new Enemy(this.roAssets, true);
                        // The last value here is phoneWidth - phoneWidth / 4, which is 132.
                        enemies[index].setStats(50, 50, 5, 25, phoneWidth - (phoneWidth >> 2));
                        enemies[index].kind = 10;
                        enemies[index].linked = new Enemy(this.roAssets, true);
                        enemies[index].linked.kind = 17;
                        enemies[index].linked.setStats(0, 0, 5, 0, 0);
                     } else if (this.objectLayer[row][col] >= 40
                        && this.objectLayer[row][col] < 50) {
                        if (this.s1mAssets == null) {
                           this.s1mAssets = Assets.load(2, "s1m.bin");
                        }

                        enemies[index] = new Enemy(this.s1mAssets, true);
                        enemies[index].setStats(50, 50, 5, 10, phoneWidth - (phoneWidth >> 2));
                        enemies[index].kind = 8;
                        enemies[index].linked = new Enemy(this.s1mAssets, true);
                        enemies[index].linked.kind = 17;
                        enemies[index].linked.setStats(0, 0, 5, 0, 0);
                     } else if (this.objectLayer[row][col] >= 50
                        && this.objectLayer[row][col] < 60) {
                        if (this.s2mAssets == null) {
                           this.s2mAssets = Assets.load(2, "s2m.bin");
                        }

                        enemies[index] = new Enemy(this.s2mAssets, true);
                        enemies[index].setStats(50, 50, 5, 14, phoneWidth - (phoneWidth >> 2));
                        enemies[index].kind = 9;
                        enemies[index].linked = new Enemy(this.s2mAssets, true);
                        enemies[index].linked.kind = 17;
                        enemies[index].linked.setStats(0, 0, 5, 0, 0);
                     } else if (this.objectLayer[row][col] == 5) {
                        if (this.stoneAssets == null) {
                           this.stoneAssets = Assets.load(2, "stone.bin");
                        }

                        enemies[index] = new Enemy(this.stoneAssets, true);
                        enemies[index].setStats(5, 5, 0, 0, 0);
                        enemies[index].kind = 5;
                     }

                     if (enemies[index].kind != 5) {
                        // Enemies face 1 except on level 2, where they face 0; kind 5 always faces
                        // 0.
                        if (level != 2) {
                           enemies[index].facing = 1;
                        } else {
                           enemies[index].facing = 0;
                        }

                        enemies[index].setLastPosition(col * 16, (row + 1) * 16 - 1);
                        // Each enemy patrols its own halfWidth in pixels either side of its spawn
                        // column, on the spawn row's bottom pixel line.
                        enemies[index]
                           .setLimits(
                              col * 16 - enemies[index].halfWidth,
                              (row + 1) * 16 - 1,
                              col * 16 + enemies[index].halfWidth,
                              (row + 1) * 16 - 1
                           );
                     } else {
                        enemies[index].facing = 0;
                     }

                     enemies[index].setPosition(col * 16, (row + 1) * 16 - 1);
                     enemies[index].play(0 + enemies[index].facing, enemies[index].posY, 0);
                     // Only kinds with a linked sprite reach here; the linked sprite starts
                     // hidden.
                     if (enemies[index].kind != 7 && enemies[index].kind != 5) {
                        enemies[index].linked.visible = false;
                        enemies[index].linked.facing = 1;
                        enemies[index].play(1, enemies[index].posY, 0);
                     }

                     System.gc();
                     // The index is held at the last slot, so it can never run past the array.
                     if (++index >= count) {
                        index = count - 1;
                     }
                  } else if (this.objectLayer[row][col] == 6 || this.objectLayer[row][col] == 7) {
                     if (birdAssets == null) {
                        birdAssets = Assets.load(2, "bird.bin");
                     }

                     Enemy decoration;
                     (decoration = new Enemy(birdAssets, true)).kind = 18;
                     decoration.setStats(0, 0, 5, 0, 0);
                     decoration.setPosition(col * 16, (row + 1) * 16 - 1);
                     if (this.objectLayer[row][col] == 6) {
                        decoration.play(6, decoration.posY, 0);
                     } else {
                        decoration.play(8, decoration.posY, 0);
                     }

                     decorations.addElement(decoration);
                  }
               }
            }
         }

         System.gc();
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }
   /**
    * Level 6 loads only a background; drawMap never draws tiles on levels 6 and 7, so no tile
    * image is needed there.
    */
   private final void loadMapImages() {
      try {
         switch(level) {
            case 1:
            case 3:
               backgroundImage = Image.createImage("/map12.png");
               this.tileImage = Image.createImage("/map11.png");
               break;
            case 2:
            case 5:
               backgroundImage = Image.createImage("/map22.png");
               this.tileImage = Image.createImage("/map21.png");
               break;
            case 4:
               backgroundImage = Image.createImage("/map42.png");
               this.tileImage = Image.createImage("/map41.png");
               break;
            case 6:
               backgroundImage = Image.createImage("/map62.png");
         }

         System.gc();
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }
   /**
    * Counterpart of saveSpritePositions: each enemy and boss2 resumes its saved action at its
    * saved frame, and boss1 also gets back its saved visibility.
    */
   private final void restoreSprites() {
      if (enemies != null) {
         int length = enemies.length;

         for(int index = 0; index < length; ++index) {
            enemies[index].play(enemies[index].savedAction, enemies[index].posY, enemies[index].savedFrame);
         }
      }

      if (boss2 != null) {
         boss2.play(boss2.savedAction, boss2.posY, boss2.savedFrame);
      }

      if (boss1 != null) {
         boss1.visible = boss1.savedActive;
         boss1.play(boss1.savedAction, boss1.posY, boss1.savedFrame);
      }
   }
   /**
    * Records each sprite's action and frame and puts it into its idle action, so nothing animates
    * behind the pause menu; boss1 is also hidden, its visibility kept in savedActive.
    */
   public static final void saveSpritePositions() {
      if (enemies != null) {
         int length = enemies.length;

         for(int index = 0; index < length; ++index) {
            enemies[index].savedAction = enemies[index].animIndex;
            enemies[index].savedFrame = enemies[index].frameIndex;
            enemies[index].play(0 + enemies[index].facing, enemies[index].posY, 0);
         }
      }

      if (boss2 != null) {
         boss2.savedAction = boss2.animIndex;
         boss2.savedFrame = boss2.frameIndex;
         boss2.play(0 + boss2.facing, boss2.posY, 0);
      }

      if (boss1 != null) {
         boss1.savedAction = boss1.animIndex;
         boss1.savedFrame = boss1.frameIndex;
         boss1.savedActive = boss1.visible;
         boss1.visible = false;
         boss1.play(4, boss1.posY, 0);
      }
   }
   // 镜头移动时只重画新露出的图块，其余部分从上一帧缓冲平移
   private void drawMap(Graphics g) {
      Graphics buffer;
      (buffer = this.mapBuffer.getGraphics()).setClip(0, 0, phoneWidth, phoneHeight);
      // Three cases: an unchanged camera only copies mapBuffer to the screen; a moved camera
      // shifts the previous frame and redraws only tiles near the edges; lastCameraX or
      // lastCameraY at -1 redraws every visible tile.
      if (this.lastCameraX != -1 && this.lastCameraY != -1) {
         if (this.lastCameraX == cameraX && this.lastCameraY == cameraY || this.lastCameraX == -1 || this.lastCameraY == -1) {
            if (this.lastCameraX == cameraX && this.lastCameraY == cameraY) {
               g.setClip(0, 0, phoneWidth, phoneHeight);
               g.drawImage(this.mapBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
               this.lastCameraX = cameraX;
               this.lastCameraY = cameraY;

               for(int row = firstRow; row <= lastRow; ++row) {
                  for(int col = firstCol; col <= lastCol; ++col) {
                     if (this.objectLayer[row][col] == 80) {
                        int arrowX = (col - firstCol) * 16 - tileOffsetX + offsetX;
                        int arrowY = (row - firstRow) * 16 - tileOffsetY + offsetY;
                        // The bob flips for every arrow drawn, so a single marker moves between +1
                        // and -1 px each frame.
                        this.arrowBob = this.arrowBob == 1 ? -1 : 1;
                        g.setClip(arrowX, arrowY + this.arrowBob, 20, 26);
                        g.drawImage(this.arrowImage, arrowX, arrowY - 20 + this.arrowBob, Graphics.TOP | Graphics.LEFT);
                     }
                  }
               }
            }

            return;
         }

         buffer.fillRect(0, 0, phoneWidth, phoneHeight);
         switch(level) {
            case 1:
            case 2:
            case 3:
            case 5:
               // The background is tiled across in three copies 176 px wide; cameraX 200 gives
               // offset 24 and copies at -24, 152 and 328.
               bgOffset = cameraX % 176;

               for(int index = 0; index < 3; ++index) {
                  buffer.drawImage(backgroundImage, 0 - bgOffset + 176 * index, -cameraY, Graphics.TOP | Graphics.LEFT);
               }
               break;
            case 4:
               buffer.drawImage(backgroundImage, -cameraX, -cameraY, Graphics.TOP | Graphics.LEFT);
               break;
            case 6:
               buffer.drawImage(backgroundImage, -cameraX, -16, Graphics.TOP | Graphics.LEFT);
               break;
            default:
               break;
         }

         // The previous frame moves by the camera change: if the camera went 4 px right, it is
         // drawn at x -4 and only the newly exposed strips need fresh tiles.
         buffer.drawImage(this.mapBackBuffer, this.lastCameraX - cameraX, this.lastCameraY - cameraY, Graphics.TOP | Graphics.LEFT);
         tileOffsetX = cameraX % 16;
         tileOffsetY = cameraY % 16;
         firstCol = cameraX / 16;
         firstRow = cameraY / 16;
         // lastCol is the column at the right edge plus one, clamped to the map; cameraX 100 gives
         // firstCol 6 and 276 / 16 = 17, which becomes 18 and is clamped to 17 on an 18-column
         // map.
         lastCol = (cameraX + phoneWidth) / 16 > mapCols - 1 ? mapCols - 1 : (cameraX + phoneWidth) / 16;
         lastRow = (cameraY + phoneHeight) / 16 > mapRows - 1 ? mapRows - 1 : (cameraY + phoneHeight) / 16;
         lastCol = ++lastCol == mapCols ? mapCols - 1 : lastCol;
         lastRow = ++lastRow == mapRows ? mapRows - 1 : lastRow;
         // minX and minY start one tile before the camera so tiles half cut by the old edge are
         // drawn again.
         int minX = cameraX - 16 > 0 ? cameraX - 16 : 0;
         int minY = cameraY - 16 > 0 ? cameraY - 16 : 0;
         int tilesPerRow;
         // tilesPerRow is the number of tiles across the tile sheet; 0 only applies on levels
         // where the tile loop below is skipped, so the modulo by it is never reached.
         switch(level) {
            case 1:
            case 2:
            case 3:
            case 5:
               tilesPerRow = 20;
               break;
            case 4:
               tilesPerRow = 2;
               break;
            default:
               tilesPerRow = 0;
               break;
         }

         for(int row = firstRow; row <= lastRow; ++row) {
            for(int col = firstCol; col <= lastCol; ++col) {
               int tileX = col * 16;
               int tileY;
               // A tile is redrawn only in the bands between the old and new edges, top and
               // bottom, left and right; every other tile comes from the shifted previous frame.
               if (((tileY = row * 16) >= minY && tileY <= this.lastCameraY
                     || tileY >= this.lastCameraY + phoneHeight - 16 && tileY <= cameraY + phoneHeight
                     || tileX >= minX && tileX <= this.lastCameraX
                     || tileX >= this.lastCameraX + phoneWidth - 16 && tileX <= cameraX + phoneWidth)
                  && level != 6
                  && level != 7) {
                  int drawX = (col - firstCol) * 16 - tileOffsetX + offsetX;
                  int drawY = (row - firstRow) * 16 - tileOffsetY + offsetY;
                  if (this.layer1[row][col] != 0) {
                     // Tile value n is cell n - 1 of the sheet: n 45 with 20 per row gives column
                     // 4, row 2, so the sheet is drawn at drawX - 64, drawY - 32 inside a 16 by 16
                     // clip.
                     int srcCol = (this.layer1[row][col] - 1) % tilesPerRow;
                     int srcRow = (this.layer1[row][col] - 1) / tilesPerRow;
                     buffer.setClip(drawX, drawY, 16, 16);
                     buffer.drawImage(this.tileImage, drawX - srcCol * 16, drawY - srcRow * 16, Graphics.TOP | Graphics.LEFT);
                  }

                  if (this.layer2[row][col] != 0) {
                     int srcCol = (this.layer2[row][col] - 1) % tilesPerRow;
                     int srcRow = (this.layer2[row][col] - 1) / tilesPerRow;
                     buffer.setClip(drawX, drawY, 16, 16);
                     buffer.drawImage(this.tileImage, drawX - srcCol * 16, drawY - srcRow * 16, Graphics.TOP | Graphics.LEFT);
                  }

                  if (this.layer3[row][col] != 0) {
                     int srcCol = (this.layer3[row][col] - 1) % tilesPerRow;
                     int srcRow = (this.layer3[row][col] - 1) / tilesPerRow;
                     buffer.setClip(drawX, drawY, 16, 16);
                     buffer.drawImage(this.tileImage, drawX - srcCol * 16, drawY - srcRow * 16, Graphics.TOP | Graphics.LEFT);
                  }
               }
            }
         }

         g.setClip(0, 0, phoneWidth, phoneHeight);
         g.drawImage(this.mapBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
         // The finished frame is copied to the back buffer so the next frame can shift it.
         Graphics back = this.mapBackBuffer.getGraphics();
         buffer.setClip(0, 0, phoneWidth, phoneHeight);
         back.drawImage(this.mapBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
         this.lastCameraX = cameraX;
         this.lastCameraY = cameraY;

         // Arrows go straight to the screen, not into mapBuffer, so the shifted copy never carries
         // an old arrow position.
         for(int row = firstRow; row <= lastRow; ++row) {
            for(int col = firstCol; col <= lastCol; ++col) {
               if (this.objectLayer[row][col] == 80) {
                  int arrowX = (col - firstCol) * 16 - tileOffsetX + offsetX;
                  int arrowY = (row - firstRow) * 16 - tileOffsetY + offsetY;
                  this.arrowBob = this.arrowBob == 1 ? -1 : 1;
                  g.setClip(arrowX, arrowY + this.arrowBob, 20, 26);
                  g.drawImage(this.arrowImage, arrowX, arrowY - 20 + this.arrowBob, Graphics.TOP | Graphics.LEFT);
               }
            }
         }

         return;
      }

      // Full redraw: background and every visible non-empty tile, used when the previous frame
      // cannot be reused.
      buffer.fillRect(0, 0, phoneWidth, phoneHeight);
      switch(level) {
         case 1:
         case 2:
         case 3:
         case 5:
            bgOffset = cameraX % 176;

            for(int index = 0; index < 3; ++index) {
               buffer.drawImage(backgroundImage, 0 - bgOffset + 176 * index, -cameraY, Graphics.TOP | Graphics.LEFT);
            }
            break;
         case 4:
            buffer.drawImage(backgroundImage, -cameraX, -cameraY, Graphics.TOP | Graphics.LEFT);
            break;
         case 6:
            buffer.drawImage(backgroundImage, -cameraX, -16, Graphics.TOP | Graphics.LEFT);
            break;
         default:
            break;
      }

      tileOffsetX = cameraX % 16;
      tileOffsetY = cameraY % 16;
      firstCol = cameraX / 16;
      firstRow = cameraY / 16;
      lastCol = (cameraX + phoneWidth) / 16 > mapCols - 1 ? mapCols - 1 : (cameraX + phoneWidth) / 16;
      lastRow = (cameraY + phoneHeight) / 16 > mapRows - 1 ? mapRows - 1 : (cameraY + phoneHeight) / 16;
      lastCol = ++lastCol == mapCols ? mapCols - 1 : lastCol;
      lastRow = ++lastRow == mapRows ? mapRows - 1 : lastRow;
      int tilesPerRow;
      switch(level) {
         case 1:
         case 2:
         case 3:
         case 5:
            tilesPerRow = 20;
            break;
         case 4:
            tilesPerRow = 2;
            break;
         default:
            tilesPerRow = 0;
            break;
      }

      for(int row = firstRow; row <= lastRow; ++row) {
         for(int col = firstCol; col <= lastCol; ++col) {
            if (level != 6 && level != 7) {
               if (this.layer1[row][col] != 0) {
                  int drawX = (col - firstCol) * 16 - tileOffsetX + offsetX;
                  int drawY = (row - firstRow) * 16 - tileOffsetY + offsetY;
                  int srcCol = (this.layer1[row][col] - 1) % tilesPerRow;
                  int srcRow = (this.layer1[row][col] - 1) / tilesPerRow;
                  buffer.setClip(drawX, drawY, 16, 16);
                  buffer.drawImage(this.tileImage, drawX - srcCol * 16, drawY - srcRow * 16, Graphics.TOP | Graphics.LEFT);
               }

               if (this.layer2[row][col] != 0) {
                  int drawX = (col - firstCol) * 16 - tileOffsetX + offsetX;
                  int drawY = (row - firstRow) * 16 - tileOffsetY + offsetY;
                  int srcCol = (this.layer2[row][col] - 1) % tilesPerRow;
                  int srcRow = (this.layer2[row][col] - 1) / tilesPerRow;
                  buffer.setClip(drawX, drawY, 16, 16);
                  buffer.drawImage(this.tileImage, drawX - srcCol * 16, drawY - srcRow * 16, Graphics.TOP | Graphics.LEFT);
               }

               if (this.layer3[row][col] != 0) {
                  int drawX = (col - firstCol) * 16 - tileOffsetX + offsetX;
                  int drawY = (row - firstRow) * 16 - tileOffsetY + offsetY;
                  int srcCol = (this.layer3[row][col] - 1) % tilesPerRow;
                  int srcRow = (this.layer3[row][col] - 1) / tilesPerRow;
                  buffer.setClip(drawX, drawY, 16, 16);
                  buffer.drawImage(this.tileImage, drawX - srcCol * 16, drawY - srcRow * 16, Graphics.TOP | Graphics.LEFT);
               }
            }
         }
      }

      g.setClip(0, 0, phoneWidth, phoneHeight);
      g.drawImage(this.mapBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      Graphics back = this.mapBackBuffer.getGraphics();
      buffer.setClip(0, 0, phoneWidth, phoneHeight);
      back.drawImage(this.mapBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      this.lastCameraX = cameraX;
      this.lastCameraY = cameraY;

      for(int row = firstRow; row <= lastRow; ++row) {
         for(int col = firstCol; col <= lastCol; ++col) {
            if (this.objectLayer[row][col] == 80) {
               int arrowX = (col - firstCol) * 16 - tileOffsetX + offsetX;
               int arrowY = (row - firstRow) * 16 - tileOffsetY + offsetY;
               this.arrowBob = this.arrowBob == 1 ? -1 : 1;
               g.setClip(arrowX, arrowY + this.arrowBob, 20, 26);
               g.drawImage(this.arrowImage, arrowX, arrowY - 20 + this.arrowBob, Graphics.TOP | Graphics.LEFT);
            }
         }
      }
   }
   /**
    * Sprites are culled by x: decorations within 16 px past either screen edge, enemies from one
    * screen width left to two widths right of the camera. Enemy kinds other than 5, 7, 8, 9 and 10
    * are not drawn here.
    */
   private final void drawSprites(Graphics g) {
      if (bird != null) {
         bird.paintAt(g, -cameraX, -cameraY);
      }

      int size;
      if ((size = decorations.size()) > 0) {
         for(int index = 0; index < size; ++index) {
            if (((Enemy)decorations.elementAt(index)).posX < cameraX + phoneWidth + 16
                  && ((Enemy)decorations.elementAt(index)).posX > cameraX - 16) {
               ((Enemy)decorations.elementAt(index)).paintAt(g, -cameraX, -cameraY);
            }
         }
      }

      if (enemies != null) {
         int length = enemies.length;

         for(int index = 0; index < length; ++index) {
            if (enemies[index].posX < cameraX + (phoneWidth << 1)
                  && enemies[index].posX > cameraX - phoneWidth) {
               switch(enemies[index].kind) {
                  case 5:
                     enemies[index].paintAt(g, -cameraX, -cameraY);
                     break;
                  case 7:
                     enemies[index].paintAt(g, -cameraX, -cameraY);
                     break;
                  case 8:
                     enemies[index].paintAt(g, -cameraX, -cameraY);
                     enemies[index].linked.paintAt(g, -cameraX, -cameraY);
                     break;
                  case 9:
                     enemies[index].paintAt(g, -cameraX, -cameraY);
                     enemies[index].linked.paintAt(g, -cameraX, -cameraY);
                     break;
                  case 10:
                     enemies[index].paintAt(g, -cameraX, -cameraY);
                     enemies[index].linked.paintAt(g, -cameraX, -cameraY);
                     break;
                  default:
                     break;
               }

               // 受击时在头顶显示血条
               if (enemies[index].kind != 5
                     && enemies[index].animIndex == 8 + enemies[index].facing
                     && enemies[index].visible) {
                  // A hit enemy (action 8 plus direction) shows a 40 px bar 58 px above its feet.
                  // The red width is health * 40 / maxHealth, so 20 of 50 gives 16 px.
                  // maxHealth must not be 0.
                  g.setClip(enemies[index].posX - cameraX - 20, enemies[index].posY - cameraY - 58, 40, 3);
                  g.setColor(0);
                  g.fillRect(enemies[index].posX - cameraX - 20, enemies[index].posY - cameraY - 58, 40, 3);
                  g.setColor(16711680);
                  g.fillRect(enemies[index].posX - cameraX - 20, enemies[index].posY - cameraY - 58, enemies[index].health * 40 / enemies[index].maxHealth, 3);
               }
            }
         }
      }

      // boss1 is drawn whatever its position; its action 4 leaves the clip reset to the full
      // screen for what follows.
      if (boss1 != null) {
         boss1.paintAt(g, -cameraX, -cameraY);
         if (boss1.animIndex == 4) {
            g.setClip(0, 0, phoneWidth, phoneHeight);
         }
      }

      if (boss2 != null) {
         boss2.paintAt(g, -cameraX, -cameraY);
         boss2.linked.paintAt(g, -cameraX, -cameraY);
      }
   }
   /**
    * Draws the player, its partner and opponent, then the held-key prompt, the fainted screen and
    * at most one hit effect per frame.
    */
   private final void drawPlayerEffects(Graphics g) {
      if (player != null) {
         player.paintAt(g, -cameraX, -cameraY);
         if (player.partner != null) {
            player.partner.paintAt(g, -cameraX, -cameraY);
         }

         if (player.opponent != null) {
            player.opponent.paintAt(g, -cameraX, -cameraY);
         }

         if (player.animIndex == 34 + player.facing) {
            // While held, the arrow image shows above the head only for holdTicks 6 to 10. bob
            // is (holdTicks % 2) << 1, which alternates between 0 and 2 px. promptKey picks which
            // way it shakes.
            if (player.holdTicks > 5 && player.holdTicks <= 10) {
               int bob = player.holdTicks % 2 << 1;
               switch(player.promptKey) {
                  case 0:
                     g.setClip(
                        player.posX - cameraX - 5, player.posY - cameraY - 60 - bob, 10, 10
                     );
                     g.drawImage(
                        this.arrowImage, player.posX - cameraX - 5, player.posY - cameraY - 60 - bob, Graphics.TOP | Graphics.LEFT
                     );
                     break;
                  case 1:
                     g.setClip(
                        player.posX - cameraX - 5, player.posY - cameraY - 60 + bob, 10, 10
                     );
                     g.drawImage(
                        this.arrowImage, player.posX - cameraX - 15, player.posY - cameraY - 60 + bob, Graphics.TOP | Graphics.LEFT
                     );
                     break;
                  case 2:
                     g.setClip(
                        player.posX - cameraX - 5 + bob, player.posY - cameraY - 60, 10, 10
                     );
                     g.drawImage(
                        this.arrowImage, player.posX - cameraX - 5 + bob, player.posY - cameraY - 70, Graphics.TOP | Graphics.LEFT
                     );
                     break;
                  case 3:
                     g.setClip(
                        player.posX - cameraX - 5 - bob, player.posY - cameraY - 60, 10, 10
                     );
                     g.drawImage(
                        this.arrowImage, player.posX - cameraX - 15 - bob, player.posY - cameraY - 70, Graphics.TOP | Graphics.LEFT
                     );
                     break;
                  default:
                     break;
               }
            }

            // While fainted, a black screen with the fainted text between two white bars covers
            // the whole view.
            if (player.fainted) {
               g.setClip(0, 0, phoneWidth, phoneHeight);
               g.setColor(0);
               g.fillRect(0, 0, phoneWidth, phoneHeight);
               g.setColor(255, 255, 255);
               g.drawString(this.faintText, phoneWidth >> 1, phoneHeight >> 1, Graphics.TOP | Graphics.HCENTER);
               g.fillRect(0, (phoneHeight >> 1) - 15, phoneWidth, 2);
               g.fillRect(0, (phoneHeight >> 1) + 20, phoneWidth, 2);
            }
         }

         // hitTarget 100 means no enemy; the effect image shows once at the stored hit point, then
         // the point is cleared and the flag consumed, so the boss checks below only run if it was
         // not used.
         if (enemies != null
            && player.hitFlash
            && player.hitTarget != 100) {
            player.hitFlash = false;
            g.setClip(
               enemies[player.hitTarget].hitX,
               enemies[player.hitTarget].hitY,
               25,
               33
            );
            g.drawImage(
               hitEffectImage,
               enemies[player.hitTarget].hitX,
               enemies[player.hitTarget].hitY,
               Graphics.TOP | Graphics.LEFT
            );
            enemies[player.hitTarget].hitX = 0;
            enemies[player.hitTarget].hitY = 0;
            player.hitTarget = 100;
         }

         if (boss1 != null && player.hitFlash) {
            player.hitFlash = false;
            g.setClip(boss1.hitX, boss1.hitY, 25, 33);
            g.drawImage(hitEffectImage, boss1.hitX, boss1.hitY, Graphics.TOP | Graphics.LEFT);
            boss1.hitX = 0;
            boss1.hitY = 0;
         }

         if (boss2 != null && player.hitFlash) {
            player.hitFlash = false;
            g.setClip(boss2.hitX, boss2.hitY, 25, 33);
            g.drawImage(hitEffectImage, boss2.hitX, boss2.hitY, Graphics.TOP | Graphics.LEFT);
            boss2.hitX = 0;
            boss2.hitY = 0;
         }
      }
   }
   private final void drawHud(Graphics g) {
      if (player != null) {
         g.setClip(0, 0, 69, 43);
         g.drawImage(this.hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         // The 44 px bar lies in the HUD image. The part past the current health is blacked out.
         // health 75 of maxHealth 150 gives 22, so black covers x from 30 to 51.
         int healthBar = player.health * 44 / player.maxHealth;
         g.setClip(8 + healthBar, 11, 44 - healthBar, 3);
         g.setColor(0);
         g.fillRect(8 + healthBar, 11, 44 - healthBar, 3);
         // The 12 px bar below works the same way, with energy out of maxEnergy.
         int powerBar = player.energy * 12 / player.maxEnergy;
         g.setClip(17, 36, 12 - powerBar, 3);
         g.setColor(0);
         g.fillRect(17, 36, 12 - powerBar, 3);
      }

      // Boss bars are lower parts of the same HUD image, drawn right-aligned at y -43 and -77 so
      // only that part falls inside the clip.
      if (boss1 != null && boss1.animIndex != 3) {
         // The boss frames are lower parts of the same HUD image, drawn right-aligned (TOP | RIGHT)
         // at y -43 and -77 so that only that part falls inside the clip.
         g.setClip(phoneWidth - 93, 0, 93, 34);
         g.drawImage(this.hudImage, phoneWidth, -43, Graphics.TOP | Graphics.RIGHT);
         g.setColor(0);

         // Four 1 px rows shifted right by 0, 1, 3 and 4 px form a slanted bar; black covers lost
         // health out of 74 px, so 125 of 250 blacks 37 px.
         for(int line = 0; line < 4; ++line) {
            g.fillRect(
                  phoneWidth + line + (line >> 1) - 88,
                  30 - line,
                  (boss1.maxHealth - boss1.health)
                     * 74
                     / boss1.maxHealth,
                  1
               );
         }
      }

      if (boss2 != null && boss2.visible) {
         g.setClip(phoneWidth - 93, 0, 93, 30);
         g.drawImage(this.hudImage, phoneWidth, -77, Graphics.TOP | Graphics.RIGHT);
         g.setColor(0);

         for(int line = 0; line < 4; ++line) {
            g.fillRect(
                  phoneWidth + line + (line >> 1) - 88,
                  26 - line,
                  (boss2.maxHealth - boss2.health)
                     * 74
                     / boss2.maxHealth,
                  1
               );
         }
      }
   }
   /**
    * Called every play frame: an exit code 70 to 79 on the player counts once and is cleared; on
    * levels 4 and 6 the fight also ends when that level's boss is missing or hidden.
    */
   public final boolean isFightOver() {
      if (player.exitCode >= 70 && player.exitCode < 80) {
         player.exitCode = 0;
         return true;
      }

      if (level == 4) {
         if (boss1 == null) {
            return true;
         }

         if (!boss1.visible) {
            return true;
         }
      }

      if (level == 6) {
         if (boss2 == null) {
            return true;
         }

         if (!boss2.visible) {
            return true;
         }
      }

      return false;
   }
   /**
    * Order per frame: player input and move, partner and opponent, bird, decorations, enemies with
    * their linked sprites, then the bosses; updateEnabled stops all of it.
    */
   public final void updateSprites() {
      if (this.updateEnabled) {
         if (player != null) {
            player.handleInput();
            // Exits and story triggers are read after the keys are handled and before this
            // frame's move.
            this.updateCheckpoint();
            this.checkTriggers();
            player.update();
            if (player.partner != null) {
               player.partner.think();
            }

            if (player.opponent != null) {
               player.opponent.think();
            }

            // If this frame switched to the dialog state, the player leaves recovery and is set
            // idle so it stands still through the dialog.
            if (screenState == 13) {
               player.inRecovery = false;
               player.play(0 + player.facing, player.posY, 0);
            }
         }

         if (bird != null) {
            bird.think();
         }

         int size;
         if ((size = decorations.size()) > 0) {
            for(int index = 0; index < size; ++index) {
               ((Enemy)decorations.elementAt(index)).think();
            }
         }

         if (enemies != null) {
            int length = enemies.length;

            for(int index = 0; index < length; ++index) {
               enemies[index].think();
               if (enemies[index].kind != 7
                     && enemies[index].kind != 5) {
                  enemies[index].linked.think();
               }
            }
         }

         if (boss1 != null) {
            boss1.update();
         }

         if (boss2 != null) {
            boss2.updateBoss();
            if (boss2.linked != null) {
               boss2.linked.updateBoss();
            }
         }
      }
   }
   /**
    * A finished fight opens the closing dialog (part 1), whose end goes to the level end card
    * (14).
    */
   private final void checkDialogEnd() {
      if (this.isFightOver()) {
         dialogLine = 0;
         dialogPart = 1;
         this.initDialogLine();
         messageTicks = 0;
         messageVisible = false;
         afterDialogState = 14;
         screenState = 13;
      }
   }
   /**
    * Draw order: map, sprites, player and effects, story box, level 3 timer and HUD last so it
    * stays on top.
    */
   private final void drawWorld(Graphics g) {
      this.fillBlack(g);
      if (this.drawEnabled) {
         if (player != null) {
            // While shaking, shakeFrame alternates between 0 and 1. On frame 0 the map is drawn 4
            // px up and left, on frame 1 4 px down and right, and the translation is undone
            // before the sprites.
            if (player.inRecovery) {
               if (this.shakeFrame == 0) {
                  g.translate(-4, -4);
                  this.drawMap(g);
                  g.translate(4, 4);
                  ++this.shakeFrame;
               } else if (this.shakeFrame == 1) {
                  g.translate(4, 4);
                  this.drawMap(g);
                  --this.shakeFrame;
                  g.translate(-4, -4);
               }
            } else {
               this.drawMap(g);
            }
         } else {
            this.drawMap(g);
         }

         this.drawSprites(g);
         this.drawPlayerEffects(g);
         this.drawStory(g);
         if (level == 3 && this.timerVisible) {
            this.drawTimer(g);
         }

         this.drawHud(g);
      }
   }
   private final void drawTimer(Graphics g) {
      if (!paused) {
         g.setClip(0, 0, phoneWidth, phoneHeight);
         g.setColor(255, 0, 0);
      }

      // The countdown is the wall-clock time between calls, so it runs only while the timer is
      // drawn; a zero stamp is first set to now so the first call subtracts nothing.
      if (!timerFrozen && timerRunning) {
         nowMs = System.currentTimeMillis();
         if (lastTickMs == 0L && nowMs != 0L) {
            lastTickMs = nowMs;
         }

         timeLeft = (int)((long)timeLeft - (nowMs - lastTickMs));
         lastTickMs = nowMs;
      }

      // timeLeft 180000 gives 180 s, shown as 3 : 00; 65000 gives 1 : 05.
      long totalSeconds = (long)(timeLeft / 1000);
      long minutes = totalSeconds / 60L;
      long seconds = totalSeconds % 60L;
      // 最后十秒闪烁显示
      if (totalSeconds < 10L && totalSeconds > 0L) {
         if (this.blinkTicks >= 0 && this.blinkTicks < 5) {
            ++this.blinkTicks;
            if (seconds < 10L) {
               g.drawString(minutes + " : 0" + seconds, phoneWidth - 5, 5, Graphics.TOP | Graphics.RIGHT);
               return;
            }

            g.drawString(minutes + " : " + seconds, phoneWidth - 5, 5, Graphics.TOP | Graphics.RIGHT);
            return;
         }

         if (this.blinkTicks >= 5 && this.blinkTicks < 10) {
            ++this.blinkTicks;
            return;
         }

         this.blinkTicks = 0;
         return;
      }

      // At zero the display reads 0 : 00 and, if play is running, state 16 shows the timed image
      // and then returns to the menu.
      if (totalSeconds <= 0L) {
         g.drawString(minutes + " : 00", phoneWidth - 5, 5, Graphics.TOP | Graphics.RIGHT);
         worldActive = true;
         messageTicks = 0;
         messageVisible = false;
         if (screenState == 10) {
            screenState = 16;
            return;
         }
      } else {
         if (seconds < 10L) {
            g.drawString(minutes + " : 0" + seconds, phoneWidth - 5, 5, Graphics.TOP | Graphics.RIGHT);
            return;
         }

         g.drawString(minutes + " : " + seconds, phoneWidth - 5, 5, Graphics.TOP | Graphics.RIGHT);
      }
   }
   /**
    * Shows the current story line in a black box four lines tall at the bottom; once storyLine
    * passes the group's count, the line resets and player.storyActive is cleared.
    */
   private final void drawStory(Graphics g) {
      if (storyVisible) {
         if (storyLine >= this.storyCounts[0][storyGroup].length) {
            storyLine = 0;
            player.storyActive = false;
         } else {
            g.setClip(0, 0, phoneWidth, phoneHeight);
            g.setColor(0);
            g.fillRect(0, phoneHeight - 4 * lineHeight, phoneWidth, 4 * lineHeight);
            g.setClip(0, phoneHeight - 4 * lineHeight, phoneWidth, 4 * lineHeight);
            this.drawWrappedLines(g, this.storyTexts[0][storyGroup][storyLine], 16777215, 5, phoneHeight - 4 * lineHeight + 5);
         }

         // When the story ends, key state is cleared so a press made to read the story does not
         // carry into play.
         if (!player.storyActive) {
            heldKey = 0;
            clearKey();
            storyVisible = false;
         }
      }
   }
   /**
    * Images load on the first pause and are kept. The cursor clip is the 62 by 20 band at y 60 +
    * menuIndex * 20, so only that band of wmenu.png shows over the menu.
    */
   private final void drawPauseMenu(Graphics g) {
      int left = 0;

      try {
         if (this.pauseMenuImage == null) {
            this.pauseMenuImage = Image.createImage("/menu.png");
         }

         if (this.pauseMenuCursor == null) {
            this.pauseMenuCursor = Image.createImage("/wmenu.png");
         }

         System.gc();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      g.setClip(0, 0, phoneWidth, phoneHeight);
      g.setColor(43, 0, 0);
      g.fillRect(0, 0, phoneWidth, phoneHeight);
      g.drawImage(this.pauseMenuImage, left, left, Graphics.TOP | Graphics.LEFT);
      g.setClip(57, 60 + menuIndex * 20, 62, 20);
      g.drawImage(this.pauseMenuCursor, 57, 60, Graphics.TOP | Graphics.LEFT);
   }
   // 按固定字数分行向上滚动显示
   private final void drawScrollingText(Graphics g, String text, int color, int width, int scrollLimit, int x, int y) {
      // Lines use a fixed count of characters, width / charWidth. scrollY rises 2 px per frame and
      // returns to 0 once it passes scrollLimit plus the height of all lines, so the text loops.
      // Example: 40 characters at 13 per line give 3 full lines and a 1-character tail.
      g.setColor(color);
      int perLine = width / charWidth;
      int lineCount = text.length() / perLine;
      int rest = text.length() % perLine;
      scrollY += 2;
      scrollY = scrollY > scrollLimit + lineCount * lineHeight
         ? 0
         : scrollY;
      int start = 0;

      // Each full line is drawn lineHeight lower than the one before, all moved up by scrollY.
      while(start < lineCount * perLine) {
         g.drawSubstring(
               text,
               start,
               perLine,
               x,
               y - scrollY + start / perLine * lineHeight,
               Graphics.TOP | Graphics.LEFT
            );
         start += perLine;
      }

      if (rest != 0) {
         g.drawSubstring(
            text,
            lineCount * perLine,
            rest,
            5,
            y - scrollY + lineCount * lineHeight,
            Graphics.TOP | Graphics.LEFT
         );
      }
   }
   /**
    * Text scrolls from y 132 (3 * 176 / 4) with scroll limit 88; the black bands over the top 55
    * px and below 165 px keep it in a middle window.
    */
   private final void drawIntroText(Graphics g) {
      g.setClip(0, 0, phoneWidth, phoneHeight);
      g.setColor(0);
      g.fillRect(0, 0, phoneWidth, phoneHeight);
      this.drawScrollingText(g, texts[7], 16777215, phoneWidth - 10, phoneWidth >> 1, 5, 3 * phoneWidth >> 2);
      g.setColor(0);
      g.fillRect(0, 0, phoneWidth, phoneHeight >> 2);
      g.fillRect(0, 3 * phoneHeight >> 2, phoneWidth, (phoneHeight >> 2) + 5);
   }
   /**
    * Draws only the page window textStart to textStart + textLength set by initDialogLine and
    * advanceDialog, in rows of charsPerLine characters.
    */
   public final void drawDialogText(Graphics g, String text, int color, int x, int y) {
      g.setColor(color);
      int fullLines = textLength / charsPerLine;
      int rest = textLength % charsPerLine;
      int start = textStart;

      for(int line = 0; line < fullLines; ++line) {
         g.drawSubstring(text, start, charsPerLine, x, y + line * lineHeight, Graphics.TOP | Graphics.LEFT);
         start += charsPerLine;
      }

      if (rest != 0) {
         g.drawSubstring(text, start, rest, x, y + fullLines * lineHeight, Graphics.TOP | Graphics.LEFT);
      }
   }
   /**
    * Like drawDialogText but for the whole string; it also sets charsPerLine, to the same value
    * initDialogLine computes.
    */
   public final void drawWrappedLines(Graphics g, String text, int color, int x, int y) {
      g.setColor(color);
      charsPerLine = (phoneWidth - 10) / charWidth;
      int fullLines = text.length() / charsPerLine;
      int rest = text.length() % charsPerLine;
      int start = 0;

      for(int line = 0; line < fullLines; ++line) {
         g.drawSubstring(text, start, charsPerLine, x, y + line * lineHeight, Graphics.TOP | Graphics.LEFT);
         start += charsPerLine;
      }

      if (rest != 0) {
         g.drawSubstring(text, start, rest, x, y + fullLines * lineHeight, Graphics.TOP | Graphics.LEFT);
      }
   }
   /**
    * Both bands are three lines tall; the bottom band is always blacked, the top one unless the
    * line's type is 4. Types 1 and 4 write in the bottom band, 2 and 3 in the top.
    */
   private final void drawDialog(Graphics g) {
      int length;
      if ((length = this.dialogTypes[level - 1][dialogPart].length) != 0) {
         g.setClip(0, 0, phoneWidth, phoneHeight);
         g.setColor(0);
         if (this.dialogTypes[level - 1][dialogPart][dialogLine] != 4) {
            g.fillRect(0, 0, phoneWidth, 3 * lineHeight);
         }

         g.fillRect(0, phoneHeight - 3 * lineHeight, phoneWidth, 3 * lineHeight);
         switch(this.dialogTypes[level - 1][dialogPart][dialogLine]) {
            case 1:
               g.setClip(0, phoneHeight - 3 * lineHeight, phoneWidth, 3 * lineHeight);
               this.drawDialogText(g, this.dialogTexts[level - 1][dialogPart][dialogLine], 16777215, 5, phoneHeight - 3 * lineHeight + 5);
               break;
            case 2:
               g.setClip(0, 0, phoneWidth, 3 * lineHeight);
               this.drawDialogText(g, this.dialogTexts[level - 1][dialogPart][dialogLine], 16777215, 5, 5);
               break;
            case 3:
               g.setClip(0, 0, phoneWidth, 3 * lineHeight);
               this.drawDialogText(g, this.dialogTexts[level - 1][dialogPart][dialogLine], 16777215, 5, 5);
               break;
            case 4:
               g.setClip(0, phoneHeight - 3 * lineHeight, phoneWidth, 3 * lineHeight);
               this.drawDialogText(g, this.dialogTexts[level - 1][dialogPart][dialogLine], 16777215, 5, phoneHeight - 3 * lineHeight + 5);
         }
      }
   }
   /**
    * The message shows for 6 frames, during which menuInputEnabled is false so the main menu
    * ignores keys.
    */
   private void drawMessage(Graphics g, String text) {
      if (messageVisible) {
         ++messageTicks;
         menuInputEnabled = false;
         if (messageTicks > 5) {
            messageTicks = 0;
            messageVisible = false;
            menuInputEnabled = true;
         }

         int left = 0;
         int top = (phoneHeight >> 1) - (3 * lineHeight);
         int width = phoneWidth - 20;
         int height = 3 * lineHeight;
         g.setClip(left + 10, top, width, height);
         g.setColor(0);
         g.fillRect(left + 10, top, width, height);
         g.setClip(0, 0, phoneWidth, phoneHeight);
         g.fillRect(0, 0, phoneWidth, phoneHeight);
         g.setClip(left + 10, top, width, height);
         g.setColor(16777215);
         g.drawString(text, left + 10 + (width >> 1), top + (lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
      }
   }
   /**
    * In play the message shows centred for 21 frames with no box.
    */
   private void drawMessageBox(Graphics g) {
      if (messageVisible) {
         g.setClip(0, 0, phoneWidth, phoneHeight);
         g.setColor(16777215);
         g.drawString(message, phoneWidth >> 1, phoneHeight >> 1, Graphics.TOP | Graphics.HCENTER);
         if (++messageTicks > 20) {
            messageTicks = 0;
            messageVisible = false;
         }
      }
   }
   /**
    * On level 4 after boss1 is beaten (bossState 3) a card shows for 50 frames, about 4 s;
    * afterwards, and on other levels at once, the leaving fade to target 14 starts.
    */
   private final void drawIntroCard(Graphics g) {
      if (this.emptyRoomTicks < 50 && level == 4 && bossState == 3) {
         g.setClip(0, 0, phoneWidth, phoneHeight);
         g.setColor(0);
         g.fillRect(0, 0, phoneWidth, phoneHeight);
         g.setColor(255, 255, 255);
         g.drawString(this.nobodyText, phoneWidth >> 1, phoneHeight >> 1, Graphics.TOP | Graphics.HCENTER);
         g.fillRect(0, (phoneHeight >> 1) - 15, phoneWidth, 2);
         g.fillRect(0, (phoneHeight >> 1) + 20, phoneWidth, 2);
         ++this.emptyRoomTicks;
      } else {
         this.emptyRoomTicks = 0;
         // Marking level 4 done here means the next visit shows the card and spawns no boss1.
         if (level == 4) {
            bossState = 3;
         }

         System.gc();
         this.fadeStep = 0;
         if (level < 6) {
            this.showChangeAnim = true;
         } else {
            this.showChangeAnim = false;
         }

         this.leavingScene = true;
         nextFadeTarget = 14;
         screenState = 15;
         g.setColor(0);
         g.fillRect(0, 0, phoneWidth, phoneHeight);
      }
   }
   // 场景切换：先显示关卡名或开场对白，再用横线遮罩淡入淡出
   private final void drawFadeScene(Graphics g) {
      try {
         if (this.changeImage == null) {
            this.changeImage = Image.createImage("/change.png");
         }

         System.gc();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      // fadeStep 0 holds: entering shows the level name for 20 frames and on a fresh level 1 the
      // five intro lines of 20 frames each and 30 frames of animation; leaving level 1 through
      // exit 72 shows the return card for 50 frames.
      if (this.fadeStep == 0) {
         if (!this.leavingScene) {
            if (this.levelNameTicks < 20) {
               g.setClip(0, 0, phoneWidth, phoneHeight);
               g.setColor(0);
               g.fillRect(0, 0, phoneWidth, phoneHeight);
               g.setColor(255, 255, 255);
               g.drawString(this.levelNames[level - 1], phoneWidth >> 1, phoneHeight >> 1, Graphics.TOP | Graphics.HCENTER);
               g.fillRect(0, (phoneHeight >> 1) - 15, phoneWidth, 2);
               g.fillRect(0, (phoneHeight >> 1) + 20, phoneWidth, 2);
               ++this.levelNameTicks;
            } else {
               g.setClip(0, 0, phoneWidth, phoneHeight);
               g.setColor(0);
               g.fillRect(0, 0, phoneWidth, phoneHeight);
               // After a loaded save the intro is skipped and fadeStep jumps by 2 straight into
               // the mask.
               if (this.skipIntro) {
                  this.fadeStep += 2;
                  this.skipIntro = false;
                  return;
               }

               // introLineTicks counts 0 to 19 for the current line, then the next branch moves to
               // the next line.
               if (this.introLineTicks < 20 && this.introLine < this.introLines.length && level == 1 && this.checkpoint[0] == 0 && this.checkpoint[1] == 0) {
                  this.drawWrappedLines(g, this.introLines[this.introLine], 16777215, 5, phoneHeight - 5 * lineHeight - 5);
                  ++this.introLineTicks;
               } else if (this.introLineTicks >= 20 && level == 1 && this.checkpoint[0] == 0 && this.checkpoint[1] == 0) {
                  ++this.introLine;
                  this.introLineTicks = 0;
               } else if (this.introLine < this.introLines.length + 30 && level == 1 && this.checkpoint[0] == 0 && this.checkpoint[1] == 0) {
                  g.setClip(0, 0, phoneWidth, phoneHeight);
                  g.setColor(0);
                  g.fillRect(0, 0, phoneWidth, phoneHeight);
                  if (this.changeFrame == 0) {
                     g.setClip((phoneWidth >> 1) - 37, (phoneHeight >> 1) - 32, 65, 32);
                     g.drawImage(this.changeImage, (phoneWidth >> 1) - 37, (phoneHeight >> 1) - 32, Graphics.TOP | Graphics.LEFT);
                     ++this.changeFrame;
                  } else {
                     g.setClip((phoneWidth >> 1) - 37, (phoneHeight >> 1) - 32, 57, 32);
                     g.drawImage(this.changeImage, (phoneWidth >> 1) - 37 - 65, (phoneHeight >> 1) - 32, Graphics.TOP | Graphics.LEFT);
                     this.changeFrame = 0;
                  }

                  g.setClip((phoneWidth >> 1) - 10, phoneHeight >> 1, 19, 20);
                  g.drawImage(this.changeImage, (phoneWidth >> 1) - 141 + 19 - 10, phoneHeight >> 1, Graphics.TOP | Graphics.LEFT);
                  ++this.introLine;
               } else if (this.introLine >= this.introLines.length + 30
                  && level == 1
                  && this.checkpoint[0] == 0
                  && this.checkpoint[1] == 0) {
                  this.introLineTicks = 0;
                  this.introLine = 0;
                  this.levelNameTicks = 0;
                  this.changeImage = null;
                  System.gc();
                  ++this.fadeStep;
               } else if (level != 1 || this.checkpoint[0] != 0 || this.checkpoint[1] != 0) {
                  this.levelNameTicks = 0;
                  ++this.fadeStep;
               }
            }
         } else if (level == 1
            && exitTile == 72
            && this.returnTicks < 50) {
            g.setClip(0, 0, phoneWidth, phoneHeight);
            g.setColor(0);
            g.fillRect(0, 0, phoneWidth, phoneHeight);
            g.setColor(255, 255, 255);
            g.drawString(this.returnText, phoneWidth >> 1, phoneHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            g.fillRect(0, (phoneHeight >> 1) - 15, phoneWidth, 2);
            g.fillRect(0, (phoneHeight >> 1) + 20, phoneWidth, 2);
            ++this.returnTicks;
         } else {
            this.returnTicks = 0;
            ++this.fadeStep;
         }
      } else {
         // Once the hold phase is over, fadeStep rises by one per frame.
         ++this.fadeStep;
      }

      if (this.fadeStep >= 25) {
         keyCode = 0;
         heldKey = 0;
         switch(nextFadeTarget) {
            case 5:
            case 11:
               this.fadeInLines = 0;
               this.fadeOutLines = 500;
               this.showChangeAnim = false;
               this.fadeStep = 0;
               screenState = 13;
               afterDialogState = 10;
               break;
            case 14:
               if (this.levelPending) {
                  this.levelPending = false;
                  if (level == 1 || level == 5) {
                     this.checkpoint[0] = 0;
                     this.checkpoint[1] = 0;
                  }

                  // Next level: 6 goes to 7, which is past lastLevel, and 4 goes to 5; otherwise
                  // the exit decides: 70 to 1, 71 to 2 saving the checkpoint, 72 to 3, 73 to 5, 74
                  // to 4 saving the checkpoint, 75 to 6.
                  if (level == 6) {
                     ++level;
                  } else if (level == 4) {
                     level = 5;
                  } else {
                     switch(exitTile) {
                        case 70:
                           level = 1;
                           break;
                        case 71:
                           if (this.visitCount < 30) {
                              ++this.visitCount;
                           }

                           level = 2;
                           this.checkpoint[0] = player.posX;
                           this.checkpoint[1] = player.posY;
                           break;
                        case 72:
                           level = 3;
                           this.checkpoint[0] = 0;
                           this.checkpoint[1] = 0;
                           break;
                        case 73:
                           if (level != 4) {
                              this.visitCount = 0;
                           }

                           level = 5;
                           break;
                        case 74:
                           if (this.visitCount < 30) {
                              ++this.visitCount;
                           }

                           level = 4;
                           this.checkpoint[0] = player.posX;
                           this.checkpoint[1] = player.posY;
                           break;
                        case 75:
                           level = 6;
                           this.checkpoint[0] = 0;
                           this.checkpoint[1] = 0;
                           break;
                        default:
                           break;
                     }
                  }
               }

               g.setClip(0, 0, phoneWidth, phoneHeight);
               g.setColor(0);
               g.fillRect(0, 0, phoneWidth, phoneHeight);
               // Below level 6 fadeStep keeps climbing to 60 with the change animation, about 35
               // frames; only then does the level reset and loading start.
               if (this.fadeStep < 60 && level < 6) {
                  if (this.showChangeAnim) {
                     g.setClip(0, 0, phoneWidth, phoneHeight);
                     g.setColor(0);
                     g.fillRect(0, 0, phoneWidth, phoneHeight);
                     if (this.changeFrame == 0) {
                        g.setClip((phoneWidth >> 1) - 37, (phoneHeight >> 1) - 32, 65, 32);
                        g.drawImage(this.changeImage, (phoneWidth >> 1) - 37, (phoneHeight >> 1) - 32, Graphics.TOP | Graphics.LEFT);
                        ++this.changeFrame;
                     } else {
                        g.setClip((phoneWidth >> 1) - 37, (phoneHeight >> 1) - 32, 57, 32);
                        g.drawImage(this.changeImage, (phoneWidth >> 1) - 37 - 65, (phoneHeight >> 1) - 32, Graphics.TOP | Graphics.LEFT);
                        this.changeFrame = 0;
                     }

                     g.setClip((phoneWidth >> 1) - 10, phoneHeight >> 1, 19, 20);
                     g.drawImage(this.changeImage, (phoneWidth >> 1) - 141 + 19 - 10, phoneHeight >> 1, Graphics.TOP | Graphics.LEFT);
                  }

                  break;
               }

               this.fadeInLines = 0;
               this.fadeOutLines = 500;
               this.showChangeAnim = false;
               this.changeImage = null;
               System.gc();
               this.fadeStep = 0;
               this.resetLevel();
               this.levelPending = true;
               // Passing the last level returns level to the first and shows the screen after the
               // last level.
               if (level > lastLevel) {
                  level = firstLevel;
                  screenState = 17;
                  break;
               }

               screenState = 5;
               break;
            case 16:
               this.fadeInLines = 0;
               this.fadeOutLines = 500;
               this.showChangeAnim = false;
               this.fadeStep = 0;
               menuInputEnabled = true;
               this.resetLevel();
               this.stopMusic();
               level = firstLevel;
               this.loadTitleImages();
               currentTrack = 1;
               this.playMusicTrack(currentTrack);
               screenState = 4;
               break;
            default:
               break;
         }

         return;
      }

      // The world was drawn under the mask this frame, so the mask lines cover it progressively.
      if (this.fadeStep > 0 && this.fadeStep < 25) {
         g.setClip(0, 0, phoneWidth, phoneHeight);
         g.setColor(0);
         if (this.leavingScene) {
            // Leaving: rows every 8 px are drawn down to fadeInLines and each next offset starts
            // 30 px later; at 100, offset 0 reaches 100, offset 1 70, offset 2 40, offset 3 10,
            // until the screen is solid.
            this.fadeInLines += 20;
            g.setClip(0, 0, phoneWidth, phoneHeight);
            g.setColor(0, 0, 0);

            for(int y = 0; y < this.fadeInLines; y += 8) {
               g.drawLine(0, y, phoneWidth, y);
            }

            if (this.fadeInLines > 30) {
               for(int y = 0; y < this.fadeInLines - 30; y += 8) {
                  g.drawLine(0, y + 1, phoneWidth, y + 1);
               }
            }

            if (this.fadeInLines > 60) {
               for(int y = 0; y < this.fadeInLines - 60; y += 8) {
                  g.drawLine(0, y + 2, phoneWidth, y + 2);
               }
            }

            if (this.fadeInLines > 90) {
               for(int y = 0; y < this.fadeInLines - 90; y += 8) {
                  g.drawLine(0, y + 3, phoneWidth, y + 3);
               }
            }

            if (this.fadeInLines > 120) {
               for(int y = 0; y < this.fadeInLines - 120; y += 8) {
                  g.drawLine(0, y + 4, phoneWidth, y + 4);
               }
            }

            if (this.fadeInLines > 150) {
               for(int y = 0; y < this.fadeInLines - 150; y += 8) {
                  g.drawLine(0, y + 5, phoneWidth, y + 5);
               }
            }

            if (this.fadeInLines > 180) {
               for(int y = 0; y < this.fadeInLines - 180; y += 8) {
                  g.drawLine(0, y + 6, phoneWidth, y + 6);
               }
            }

            if (this.fadeInLines > 210) {
               for(int y = 0; y < this.fadeInLines - 210; y += 8) {
                  g.drawLine(0, y + 7, phoneWidth, y + 7);
               }
            }
         } else {
            // Entering: lines sit at 396 - y for y below fadeOutLines; at 480 they cover
            // everything, at 200 only y 196 and below, so the screen opens from the top down.
            this.fadeOutLines -= 20;
            g.setClip(0, 0, phoneWidth, phoneHeight);
            g.setColor(0, 0, 0);

            for(int y = 0; y < this.fadeOutLines; y += 8) {
               g.drawLine(0, phoneHeight + phoneWidth - y, phoneWidth, phoneHeight + phoneWidth - y);
            }

            if (this.fadeOutLines > 30) {
               for(int y = 0; y < this.fadeOutLines - 30; y += 8) {
                  g.drawLine(0, phoneHeight + phoneWidth - y + 1, phoneWidth, phoneHeight + phoneWidth - y + 1);
               }
            }

            if (this.fadeOutLines > 60) {
               for(int y = 0; y < this.fadeOutLines - 60; y += 8) {
                  g.drawLine(0, phoneHeight + phoneWidth - y + 2, phoneWidth, phoneHeight + phoneWidth - y + 2);
               }
            }

            if (this.fadeOutLines > 90) {
               for(int y = 0; y < this.fadeOutLines - 90; y += 8) {
                  g.drawLine(0, phoneHeight + phoneWidth - y + 3, phoneWidth, phoneHeight + phoneWidth - y + 3);
               }
            }

            if (this.fadeOutLines > 120) {
               for(int y = 0; y < this.fadeOutLines - 120; y += 8) {
                  g.drawLine(0, phoneHeight + phoneWidth - y + 4, phoneWidth, phoneHeight + phoneWidth - y + 4);
               }
            }

            if (this.fadeOutLines > 150) {
               for(int y = 0; y < this.fadeOutLines - 150; y += 8) {
                  g.drawLine(0, phoneHeight + phoneWidth - y + 5, phoneWidth, phoneHeight + phoneWidth - y + 5);
               }
            }

            if (this.fadeOutLines > 180) {
               for(int y = 0; y < this.fadeOutLines - 180; y += 8) {
                  g.drawLine(0, phoneHeight + phoneWidth - y + 6, phoneWidth, phoneHeight + phoneWidth - y + 6);
               }
            }

            if (this.fadeOutLines > 210) {
               for(int y = 0; y < this.fadeOutLines - 210; y += 8) {
                  g.drawLine(0, phoneHeight + phoneWidth - y + 7, phoneWidth, phoneHeight + phoneWidth - y + 7);
               }
            }
         }
      }
   }
   /**
    * Shows endw.png for 31 frames, then scrolls texts[8] for 80 frames and returns to the main
    * menu with the title track.
    */
   private final void drawCreditsScreen(Graphics g) {
      if (this.endingImage == null) {
         try {
            this.endingImage = Image.createImage("/endw.png");
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

      if (showEndingImage) {
         if (++endingTicks > 30) {
            showEndingImage = false;
            endingTicks = 0;
            return;
         }

         g.setClip(0, 0, phoneWidth, phoneHeight);
         g.setColor(0);
         g.fillRect(0, 0, phoneWidth, phoneHeight);
         g.drawImage(this.endingImage, phoneWidth >> 1, phoneHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
         return;
      }

      if (++endingTicks > 80) {
         this.endingImage = null;
         System.gc();
         endingTicks = 0;
         showEndingImage = true;
         this.loadTitleImages();
         keyCode = 0;
         heldKey = 0;
         if (player != null) {
            // The kept player is set to 100 health and 0 energy.
            player.setStats(100, 100, 20);
            player.energy = 0;
         }

         screenState = 4;
         currentTrack = 1;
         this.playMusicTrack(currentTrack);
         g.setColor(0);
         g.fillRect(0, 0, phoneWidth, phoneHeight);
         return;
      }

      g.setColor(0);
      g.fillRect(0, 0, phoneWidth, phoneHeight);
      this.drawScrollingText(
         g,
         texts[8],
         16777215,
         phoneWidth - 10,
         phoneWidth - 10,
         5,
         3 * phoneWidth >> 2
      );
      g.setColor(0);
      g.fillRect(0, 0, phoneWidth, phoneHeight >> 2);
      g.fillRect(0, 3 * phoneHeight >> 2, phoneWidth, phoneHeight >> 2);
   }
   /**
    * Shows the image for 20 frames, counting with fadeStep, then starts a leaving fade whose
    * target 16 returns to the main menu; the checkpoint is cleared so the next game starts fresh.
    */
   private final void drawLogoScreen(Graphics g) {
      if (this.gameOverImage == null) {
         try {
            this.gameOverImage = Image.createImage("/0005.png");
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

      ++this.fadeStep;
      if (this.fadeStep > 20) {
         dialogLine = 0;
         this.gameOverImage = null;
         System.gc();
         this.fadeStep = 0;
         this.leavingScene = true;
         nextFadeTarget = 16;
         screenState = 15;
         this.checkpoint[0] = 0;
         this.checkpoint[1] = 0;
         g.setColor(0);
         g.fillRect(0, 0, phoneWidth, phoneHeight);
      } else {
         g.setClip(0, 0, phoneWidth, phoneHeight);
         g.drawImage(this.gameOverImage, phoneWidth >> 1, phoneHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
      }
   }
   /**
    * Any existing record store is deleted and made again so the save is always record 1, which
    * loadGame reads. Eleven ints (44 bytes) are written; any exception, for example a missing
    * player or partner, returns false.
    */
   private boolean saveGame() {
      this.recordStore = null;

      try {
         this.recordStore = RecordStore.openRecordStore(this.recordName, true);
         if (this.recordStore.getNumRecords() > 0) {
            this.recordStore.closeRecordStore();
            RecordStore.deleteRecordStore(this.recordName);
            this.recordStore = RecordStore.openRecordStore(this.recordName, true);
         }

         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(level);
         out.writeInt(player.health);
         out.writeInt(player.energy);
         out.writeInt(player.posX);
         out.writeInt(player.posY);
         out.writeInt(player.facing);
         out.writeInt(player.partner.health);
         out.writeInt(this.checkpoint[0]);
         out.writeInt(this.checkpoint[1]);
         out.writeInt(bossState);
         out.writeInt(timeLeft);
         byte[] data = bytes.toByteArray();
         this.recordStore.addRecord(data, 0, data.length);
         bytes.close();
         out.close();
         this.recordStore.closeRecordStore();
         return true;
      } catch (Exception ex) {
         ex.printStackTrace();
         return false;
      }
   }
   /**
    * Opening with create true makes a missing store come back empty, which returns false. Ten ints
    * go to savedData and the eleventh to savedTimer; checkpoint and bossState apply now, the rest
    * in initPlayer.
    */
   private boolean loadGame() {
      try {
         this.recordStore = RecordStore.openRecordStore(this.recordName, true);
         if (this.recordStore.getNumRecords() == 0) {
            this.recordStore.closeRecordStore();
            return false;
         } else {
            byte[] data = this.recordStore.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            this.savedData = new int[10];

            for(int index = 0; index < this.savedData.length; ++index) {
               this.savedData[index] = in.readInt();
            }

            this.savedTimer = in.readInt();
            this.recordStore.closeRecordStore();
            this.checkpoint[0] = this.savedData[7];
            this.checkpoint[1] = this.savedData[8];
            bossState = this.savedData[9];
            // With boss1 beaten, visitCount 2 makes the dialogs of levels 2 and 4 be skipped.
            if (bossState == 3) {
               this.visitCount = 2;
            }

            return true;
         }
      } catch (Exception ex) {
         ex.printStackTrace();
         return false;
      }
   }
   private void loadMap(int mapIndex) {
      // /MapN.bin format: one byte for columns and one for rows, then five layers of columns *
      // rows unsigned bytes, in row-major order. The layers are three tile layers, the collision
      // layer, and the object layer. read() limits each dimension to 255.
      try {
         DataInputStream in;
         int cols;
         mapCols = cols = (in = new DataInputStream(
            this.getClass().getResourceAsStream("/Map" + mapIndex + ".bin")
         )).read();
         int rows;
         mapRows = rows = in.read();
         int count = cols * rows;
         this.layer1 = this.readLayer(in, count, cols, rows);
         this.layer2 = this.readLayer(in, count, cols, rows);
         this.layer3 = this.readLayer(in, count, cols, rows);
         collisionLayer = this.readLayer(in, count, cols, rows);
         this.objectLayer = this.readLayer(in, count, cols, rows);
         in.close();
         mapPixelWidth = mapCols * 16;
         mapPixelHeight = mapRows * 16;
         // The tile image loads here only when loadMapImages has not set it yet.
         if (this.tileImage == null) {
            try {
               switch(level) {
                  case 1:
                  case 3:
                     this.tileImage = Image.createImage("/map11.png");
                     break;
                  case 2:
                  case 5:
                     this.tileImage = Image.createImage("/map21.png");
                     break;
                  case 4:
                     this.tileImage = Image.createImage("/map41.png");
               }

               System.gc();
            } catch (Exception ex) {
               ex.printStackTrace();
            }
         }

         this.arrowImage = Image.createImage("/arrow.png");
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }
   /**
    * readByte is signed, so negatives get 256 added to give 0 to 255: byte -56 becomes 200. Any
    * read error returns null for this layer.
    */
   private short[][] readLayer(DataInputStream in, int count, int cols, int rows) {
      try {
         short[][] layer = new short[rows][cols];

         for(int index = 0; index < count; ++index) {
            int row = index / cols;
            int col = index % cols;
            layer[row][col] = (short)in.readByte();
            if (layer[row][col] < 0) {
               layer[row][col] = (short)(layer[row][col] + 256);
            }
         }

         return layer;
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }
   /**
    * Scans every row in the player's column; the first code above 100 found while walking or
    * running (actions 4 or 6 plus facing) starts the story and is cleared so it fires once.
    */
   public final void checkTriggers() {
      int col;
      if ((col = player.posX / 16) < 0) {
         col = 0;
      }

      for(int row = 0; row < mapRows; ++row) {
         if (this.objectLayer[row][col] > 100
            && (player.animIndex == 4 + player.facing
               || player.animIndex == 6 + player.facing)) {
            player.storyActive = true;
            storyVisible = true;
            this.objectLayer[row][col] = 0;
            return;
         }
      }
   }
   /**
    * On levels 1 and 5 the checkpoint follows the player every frame, so exits 71 and 74 and saves
    * record the current position.
    */
   public final void updateCheckpoint() {
      if (level == 1 || level == 5) {
         this.checkpoint[0] = player.posX;
         this.checkpoint[1] = player.posY;
      }

      // The tile under the player's feet: posX 100, posY 95 give column 6, row 5.
      int col = player.posX / 16;
      int row = player.posY / 16;
      if (col < 0) {
         col = 0;
      }

      if (row < 0) {
         row = 0;
      }

      if (row < mapRows && col < mapCols) {
         // Codes 70 to 79 mark the player as on an exit and store the code for the next fade; any
         // other tile clears onExit.
         if (this.objectLayer[row][col] >= 70 && this.objectLayer[row][col] < 80) {
            exitTile = this.objectLayer[row][col];
            player.onExit = true;
         } else {
            player.onExit = false;
         }
      } else {
         player.onExit = false;
      }
   }
}
