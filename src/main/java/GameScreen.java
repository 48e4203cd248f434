/*
 * Runs a phone game on a fixed 128x128 full-screen canvas. A background thread asks for a repaint
 * about every 80 ms, and paint() acts as the state machine: it switches on screenState, reacts to
 * the last recorded key, and moves between splash, title, menus, staged loading, play, dialogs,
 * transitions and end screens. Each level is read from a map file of five tile layers, and the
 * object layer places the player, the boss, monsters, flying entities, exits and pickups. UI text
 * and dialogs are read from two resource files at construction, and progress is kept in a record
 * store holding a single record. Almost all state sits in static fields that these steps read and
 * write in turn.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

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
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCanvas implements Runnable {


    // fields
    public static int skyOffset = 0;
    public static int skyOffsetFar = 0;
    /**
     * True while drawTimer subtracts elapsed wall time from the level-3 countdown. hideNotify
     * clears it so time spent off screen is not counted.
     */
    public static boolean timerTicking = false;  
    /**
     * Frames that beginTransition has shown bannerText, up to 50.
     */
    public int introTimer = 0;           
    private String bannerText = "好象没人啊";  
    private boolean fadeIn = false;     
    /**
     * wipeUp grows and wipeDown shrinks by 20 px a frame while runTransition draws its striped
     * wipe. Both go back to 0 and 500 when a transition finishes.
     */
    private int wipeUp = 0;  
    private int wipeDown = 500;  
    /**
     * Row length of every layer array, so cell (col, row) is at row * mapStride + col. loadMap
     * sets it from the map header together with levelCols.
     */
    public static int mapStride = 0; 
    public static int mapHeight = 0;
    public static Thread gameThread = null;
    /**
     * run() repaints only while running is true. exitRequested ends its outer loop, and the MIDlet
     * is then asked to quit.
     */
    public static boolean running = true;
    public static boolean exitRequested = false;    
    /**
     * Sound objects keyed by resource path, so each tune file is read only on its first play.
     */
    public Hashtable soundCache = new Hashtable();
    public Sound currentSound;
    public static boolean musicEnabled = true;
    /**
     * Track that showNotify replays when the canvas comes back. playBgm maps 1 to the title tune
     * and 2 to the fight tune.
     */
    public static int musicTrack = 0;    
    public static int screenWidth;
    public static int screenHeight;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    /**
     * Added to every tile's screen position in drawTiles; initLayout sets both offsets to zero.
     */
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static Font mainFont;
    public static Font titleFont;
    /**
     * Width of one wide glyph in mainFont. Dialog and scrolling text use it to fit a fixed number
     * of characters per line.
     */
    public static int charWidth;
    public static int lineHeight;
    /**
     * Map size in tiles. loadMap overwrites both values from the map header, so 18 applies only
     * before the first map is loaded.
     */
    public static int levelCols = 18;
    public static int levelRows = 18;
    /**
     * World pixel coordinates of the screen's top-left corner. Tiles are cut from them, and
     * sprites are painted shifted by their negatives.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;    
    /**
     * Strings from words.bin in file order. Entry 2 is the help text, which is wrapped into
     * helpLines and then dropped. Other entries are drawn by index on the title, help, settings,
     * loading, intro, win and message screens.
     */
    public static String[] strings = new String[15];
    /**
     * pendingKey is the last pressed code, and the screen that acts on it clears it so one press
     * acts once. heldKey stays set until release and is cleared on state changes so held input
     * does not carry into the next screen.
     */
    public static int pendingKey = 0;
    public static int heldKey = 0;    
    public static boolean worldActive = true;    
    private Image introImageA;      
    private Image introImageB;      
    private Image titleImage;       
    /**
     * Screen shown by paint(): 1 and 2 splash, 3 title, 4 main menu, 5 loading, 7 help, 8 sound
     * settings, 9 pause, 10 play, 11 intro text, 13 dialog, 14 and 15 transitions, 16 lose, 17
     * win, 98 and 99 exit.
     */
    public static int screenState;
    /**
     * Chooses what runTransition does once its counter reaches 25. Kinds 5 and 11 open the level's
     * opening dialog, 14 moves to the next level, and 16 returns to the main menu.
     */
    public static int transitionKind;
    /**
     * State entered when a dialog ends or is skipped. The value 10 (play) also resets monsters,
     * player input and the timer.
     */
    public static int afterDialogState;
    /**
     * True while the pause menu owns the game. Help and settings then return to the pause menu
     * instead of the main menu, and turning music on picks the fight tune.
     */
    public static boolean paused = false;
    /**
     * Loading step, advanced by 10 each frame in state 5 and set back to 0 after step 80.
     */
    public static int loadProgress = 0;
    public static int animFrame = 0;
    public static int menuIndex = 0;
    /**
     * Line offset of the help text: 0 at the top, and negative values scroll further down.
     */
    public static int helpScroll = 0;
    public Vector helpLines = null;	    
    public static int helpLineCount = 0;  
    /**
     * Top-left corners of the two setting labels, indexed by settingChoice.
     */
    private int[][] buttonPositions = null;
    public static int settingChoice = 0;
    /**
     * initLayout fills these as running sums of shrinking fractions of the height. For 128 px they
     * are 0, 25, 46, 64, 80 and 94.
     */
    private int[] rowOffsets = new int[6];
    private Image tileImage = null;        
    /**
     * The five map layers each hold mapStride * mapHeight values from 0 to 255. In ground, middle
     * and overlay, a value is a 1-based tile number in tileImage, and 0 is empty. In objectLayer,
     * 2 and 3 are player starts, 6 and 7 flying entities, 20-59 monsters, 60 the boss, 70-79
     * exits, 80 arrows, and above 100 pickups.
     */
    private short[] groundLayer = null; 
    private short[] middleLayer = null; 
    private short[] overlayLayer = null;
    public static short[] collisionLayer = null;
    private short[] objectLayer = null;   
    public static int textScroll = 0;
    public static int tileOffsetX;
    public static int tileOffsetY;
    public static int firstCol;
    public static int firstRow;
    public static int lastCol;
    public static int lastRow;
    /**
     * Entities placed by markers 6 and 7. They are updated every play frame but painted only near
     * the camera.
     */
    public static Vector flyingEntities = new Vector();
    private Image hudImage = null;  
    /**
     * While messageActive is set, messageText is shown. drawMessageBox keeps it for 6 frames and
     * drawMessageText for 21; both then clear the flag.
     */
    public static boolean messageActive = false;
    public static int messageTimer = 0;
    public static String messageText = null;
    /**
     * The main menu ignores keys while this is false. drawMessageBox clears it for as long as its
     * box is up.
     */
    public static boolean inputEnabled = true;
    public static int startLevel = 1;
    /**
     * 1-based level. The dialog pair and the location name are indexed from it, and the levels
     * this class moves through are 1, 3 and 4, with 7 marking the end of the game.
     */
    public static int currentLevel = startLevel;
    public static int storyLine = 0;


    // constructor
    public GameScreen()  {

        // initLayout must come first: it sets mainFont, charWidth and screenWidth, which loadWords
        // needs to wrap the help text.
        initLayout();
        loadImages();
        loadWords();

        initDialogs();

        // The frame thread starts last, so its first paint finds images, strings and dialogs
        // already loaded.
        startThread();
    }

    // methods    
    private final void startThread() {  

        gameThread = new Thread(this);
        gameThread.start();
    }  

    /**
     * repaint followed by serviceRepaints blocks until one paint has run, so each iteration
     * advances the game by one paint. The rest of 80 ms is slept: a 30 ms frame sleeps 50 ms, and
     * a frame over 80 ms does not sleep at all. While running is false, the outer loop keeps
     * checking running and exitRequested; once exitRequested is set, the thread waits a second and
     * quits the MIDlet.
     */
    public final void run() {
 
        boolean looping = true;
        while (looping)        {
            while (running) { 
                long startMs = System.currentTimeMillis();
                repaint();                          
                serviceRepaints();                  
                int elapsed = (int)(System.currentTimeMillis() - startMs);
                try        {
                    // keep roughly 80 ms per frame
                    if(elapsed < 80)                  
                        Thread.sleep(80 - elapsed);   
                }
                catch(InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            if(exitRequested)
                looping = false;
        }

        try {                                   
            Thread.sleep(1000L);
        }
        catch(InterruptedException ex) {
            ex.printStackTrace();
        }

        GameMIDlet.instance.quit();
    }        

    /**
     * Clearing heldKey ends held movement. The player's release time is stored in firstTapTime as
     * int milliseconds.
     */
    public final void keyReleased(int keyCode) {

        heldKey = 0;             
        if(player != null) { 
            player.firstTapTime = (int)System.currentTimeMillis(); 
            // Player states 2 and 4 (relative to facing) fall back to idle on release; state 8
            // clears drifting.
            if(player.animIndex == 2 + player.facing|| player.animIndex == 4 + player.facing)
                player.play(0 + player.facing, player.posY, 0);
            if(player.animIndex == 8 + player.facing)
                player.drifting = false;  
        }
    }

    public static final void clearLastKey() {
        pendingKey = 0;
    }

    /**
     * Only records the code. paint() reads and clears it on a later frame, so all input handling
     * happens in paint.
     */
    public final void keyPressed(int keyCode) {
        pendingKey = keyCode;
        heldKey = keyCode;                   
    }

    /**
     * Called when the canvas leaves the screen. It stops sound and the frame loop and, on level 3,
     * freezes the countdown. showNotify later sets timerLastTick to the current time, so the
     * hidden interval is never subtracted.
     */
    public final void hideNotify() {

        stopMusic();

        running = false;
        if(currentLevel == 3) {
            timerNow = System.currentTimeMillis();
            timerLastTick = timerNow;
            timerTicking = false;   
        }
    }

    public final void showNotify() {

        playBgm(musicTrack);

        running = true;
        if(currentLevel == 3) {
            timerNow = System.currentTimeMillis();
            timerLastTick = timerNow;
            timerTicking = true;   
        }
    }

    /**
     * Only one Sound is current, so a playing one is stopped first. On a cache miss, the resource
     * is read in 64-byte chunks into a byte array, wrapped as a tone-format Sound and cached under
     * its path. Any failure, such as a missing resource, is ignored and nothing plays.
     */
    public final void playSound(String resourceName, int loopCount) {

        try {

            if(currentSound != null && currentSound.getState() == Sound.SOUND_PLAYING)
                currentSound.stop();

            currentSound = (Sound)soundCache.get(resourceName);

            if(currentSound == null) {
                byte bytes[] = new byte[64];
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                InputStream inputStream = (getClass().getResourceAsStream(resourceName));
                int count;
                while((count = inputStream.read(bytes)) != -1)
                    out.write(bytes, 0, count);
                byte soundData[] = out.toByteArray();
                inputStream.close();
                out.close();
                currentSound = new Sound(soundData, Sound.FORMAT_TONE);
                soundCache.put(resourceName, currentSound);
            }

            currentSound.play(loopCount);
        }
        catch(Exception e) {}
    }

    public final void stopMusic() {

        if(currentSound != null)
            currentSound.stop();
    }

    /**
     * settingChoice 0 turns music on and plays the fight track while paused, else the title track.
     * settingChoice 1 turns music off and stops the current sound.
     */
    public final void applyMusicSetting() {

        if(settingChoice == 0) {
            musicEnabled = true;
            if(paused)
                playBgm(2);
            else
                playBgm(1);
        }
        else { 
            musicEnabled = false;
            stopMusic();    
        }
    }

    /**
     * Only tracks 1 and 2 are mapped to files. Any other number, or music turned off, plays
     * nothing.
     */
    public final void playBgm(int n) {

        if(musicEnabled) {
            switch(n) {   
            case 1:
                playSound("/title.ott", 0);              
                break;
            case 2:
                playSound("/fight.ott", 0);
                break;
            }
        }
    }

    /**
     * timeLeftMs counts down in milliseconds. timerLastTick is the wall-clock time up to which
     * elapsed time has already been subtracted, and timerNow is the latest reading. timerPaused
     * stops the subtraction in drawTimer.
     */
    public static boolean timerPaused = false;    
    public static long timerLastTick = 0L; 
    public static long timerNow = 0L;
    public static int timeLeftMs = 0;   
    /**
     * Starts at 4 and becomes 3 once level 4 is left. spawnBoss and the level-4 banner both test
     * for 3, and saves store it.
     */
    public static int bossState = 4;

    // Splits text into lines no wider than wrapWidth, preferring to break after one of the delimiters
    public final Vector wrapText(String s, Font font, int wrapWidth, String delimiters) {
        Vector lines = new Vector();
        String remaining = s;
        int nextBreak = 1;
        try {
            // Each pass cuts one line from the front of remaining. A newline at index 0 gives
            // breakIndex 0, which adds an empty line and then drops that newline. A later newline
            // is used as the break if the text before it fits; otherwise the width search below
            // runs.
            while (!remaining.equals("")) { 
                int breakIndex;
                if((breakIndex = remaining.indexOf("\n")) > 0) {
                    String linePart = remaining.substring(0, breakIndex);
                    if(font.stringWidth(linePart) >= wrapWidth)
                        breakIndex = -1;
                }
                boolean breakFound = false;
                if(breakIndex == -1) {
                    // nextBreak is the previous line's length, used as a first guess. If remaining
                    // is shorter than the guess, the whole rest becomes the line without being
                    // measured.
                    if(nextBreak > remaining.length()) {
                        breakIndex = remaining.length();
                    } else {
                        breakIndex = nextBreak;
                        String portion = remaining.substring(0, breakIndex);
                        // The search moves left while the guess is too wide and right while it
                        // fits. It stops at a break whose prefix fits but whose next character
                        // would not, or at the end of the text.
                        int scanDir = font.stringWidth(portion) > wrapWidth ? -1 : 1;
                        if(breakIndex < remaining.length()) {
                            boolean keepAdvancing = true;
                            while(keepAdvancing) {
                                String fits = remaining.substring(0, breakIndex);
                                int fitWidth = font.stringWidth(fits);
                                String fitsPlus = remaining.substring(0, breakIndex + 1);
                                int fitsPlusWidth = font.stringWidth(fitsPlus);
                                if(fitWidth > wrapWidth || fitsPlusWidth <= wrapWidth) { 
                                    breakIndex += scanDir;
                                    if(breakIndex == remaining.length())
                                        keepAdvancing = false;
                                } else {
                                    keepAdvancing = false;
                                }
                            }
                        }
                        // Unless this is the last piece, the break moves back to just after the
                        // nearest delimiter. For "ab,cdef" with a width break at 5, the scan
                        // passes 'd' and 'c' and stops at ',', so the line is "ab,". If no
                        // delimiter is found, the width break stays.
                        if(!delimiters.equals("")) {
                            int delimPos = breakIndex; 
                            if(breakIndex < remaining.length()) {
                                int currentPos = breakIndex;
                                do {
                                    String testChar = remaining.substring(currentPos - 1, currentPos );
                                    if(delimiters.indexOf(testChar) != -1) {
                                        breakIndex = currentPos;
                                        breakFound = true;
                                        break;
                                    }
                                    currentPos--;
                                } while (currentPos != 0);
                                if(!breakFound)    
                                    breakIndex = delimPos;
                            }
                        }
                    }
                }
                // The chosen length becomes the next line's first guess.
                nextBreak = breakIndex;
                lines.addElement(remaining.substring(0, breakIndex));
                if(breakIndex == remaining.length()) {
                    remaining = "";
                    continue;
                }
                remaining = remaining.substring(breakIndex);
                // A newline at the cut is dropped, so the next line does not start with it.
                if(remaining.substring(0, 1).equals("\n"))
                    remaining = remaining.substring(1);
            }
        } catch (Exception e) {
        }
        return lines;
    }

    /**
     * The layout uses a fixed 128x128 screen rather than asking the canvas. The setting labels sit
     * at mid-height, the left one at 64 - 40 = 24, the right one at 64 + 40 - 2 * charWidth (80
     * for a 12 px glyph).
     */
    private final void initLayout() {

        screenWidth = 128;
        screenHeight = 128;

        cameraOffsetX = 0;  
        cameraOffsetY = 0;  

        mainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);

        charWidth = mainFont.stringWidth("我");

        lineHeight = mainFont.getHeight();

        buttonPositions = new int[2][2];
        buttonPositions[0][0] = (screenWidth >> 1) - 20 * 2;
        buttonPositions[0][1] = screenHeight >> 1;

        buttonPositions[1][0] = (screenWidth >> 1 ) + 20*2 - 2*charWidth;
        buttonPositions[1][1] = screenHeight >> 1;

        rowOffsets[0] = 0;
        rowOffsets[1] = rowOffsets[0] + (screenHeight / 5);
        rowOffsets[2] = rowOffsets[1] + (screenHeight / 6);
        rowOffsets[3] = rowOffsets[2] + (screenHeight / 7);
        rowOffsets[4] = rowOffsets[3] + (screenHeight / 8);
        rowOffsets[5] = rowOffsets[4] + (screenHeight / 9);

        // Start at the first splash screen.
        screenState = 1;
    }

    /**
     * words.bin is a tagged stream. Tag 1 is followed by a UTF string stored at the next index,
     * and tag 99 ends the stream; any other tag byte is skipped on its own. A sixteenth string
     * would overrun the 15-entry array and end loading through the catch below.
     */
    private void loadWords() {

        try {
            boolean reading = true;
            int i = -1;
            DataInputStream in;
            in = new DataInputStream(getClass().getResourceAsStream("words.bin"));    
            while(reading) {
                switch(in.readByte()) {   
                case 1: 
                    strings[++i] = in.readUTF();
                    break;
                case 99: 
                    reading = false;
                    break;
                }
            }

            // The help text holds line breaks as backslash-n pairs. They are converted, the text
            // is wrapped 4 px narrower than the screen with breaks after commas, periods or
            // newlines, and the raw string is then released to save memory.
            strings[2] = unescapeNewlines(strings[2]);            
            helpLines = wrapText(strings[2], mainFont, screenWidth - 4, ",.\n");   
            helpLineCount = helpLines.size();              
            strings[2] = null;  

            System.gc();      
        }
        catch(Exception exception) {

            exception.printStackTrace();
        }
    }

    /**
     * Turns each backslash-n pair into a newline plus a space, so the length is unchanged: "a\\nb"
     * becomes "a\n b". After wrapping, that space begins the following line.
     */
    private String unescapeNewlines(String s) {
        char[] chars = s.toCharArray();  
        int last = chars.length ;
        for(int i = 0; i < last - 1; i++) {
            if(chars[i] != '\\' || chars[i + 1] != 'n')
                continue;   
            chars[i] = '\n';
            chars[i + 1] = ' ';   
        }  
        return new String(chars);
    } 

    /**
     * All four images load inside one try, so a failure leaves the remaining ones unloaded.
     */
    private final void loadImages() {
        try {
            introImageA = Image.createImage("/a.png");
            introImageB = Image.createImage("/b.png");
            System.gc();

            hudImage = Image.createImage("/head.png");
            System.gc();

            loadTitleImage();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The clip is also reset to the full screen, so drawing later in the frame is not confined by
     * an earlier clip. clearBlack below does the same in black.
     */
    private final void fillWhite(Graphics g) {

        g.setColor(0xffffff);

        g.fillRect(0, 0, screenWidth, screenHeight);

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private final void clearBlack(Graphics g) {

        g.setColor(0x00000000);

        g.fillRect(0, 0, screenWidth, screenHeight);

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the left soft-key label in the bottom 30 rows. screenState picks which label: one for
     * the intro text (11), one for the pause menu (9), and a third elsewhere.
     */
    private final void drawSoftKey(Graphics g, int color, boolean showLabel) {

        g.setClip(0, screenHeight - 30, screenWidth, 30);  
        g.setColor(0x000000ff);
        if(screenState == 11) {
            if (showLabel) g.drawString("跳过", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        } else if(screenState == 9) {
            if (showLabel) g.drawString("确定", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            if (showLabel) g.drawString("菜单", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }

    }

    // Draws a small arrow-shaped cursor pointing in the given direction
    private final void drawCursor(Graphics g, int cursorX, int cursorY, int cursorColor, int direction) {       

        g.setColor(cursorColor);        
        for(int step = 0; step < 6; step++)            
            switch(direction) {   
            case 4: 
                g.drawLine(cursorX - 12 + step, cursorY - step * 3 / 3, cursorX - 12 + step, cursorY + step * 3 / 3);    
                break;
            case 8: 
                g.drawLine(cursorX + 12 - step, cursorY - step * 3 / 3, cursorX + 12 - step, cursorY + step * 3 / 3);
                break;
            case 16:    
                g.drawLine(cursorX - step * 3 / 3, cursorY - 12 + step, cursorX + step * 3 / 3, cursorY - 12 + step);  
                break;
            case 32:    
                g.drawLine(cursorX - step * 3 / 3, cursorY + 12 - step, cursorX + step * 3 / 3, cursorY + 12 - step); 
                break;
            }
    }

    /**
     * The text is drawn four times, shifted 1 px each way in textColor, then once on top in
     * bgColor. So textColor is the outline and bgColor the fill; the title uses a black outline
     * and a white fill.
     */
    private final void drawOutlinedText(Graphics g, String s, int textColor, int bgColor, int x, int y, int anchor) {
        g.setColor(textColor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(bgColor);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Centres the image and counts frames. On the 21st call it resets animFrame and moves to
     * nextState, which is about 1.7 s at 80 ms a frame.
     */
    private void drawSplash(Graphics g, Image image, int mode, int nextState) {
        g.drawImage(image, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        animFrame++;
        int delay = 20;
        if(animFrame > delay) {
            animFrame = 0;
            screenState = nextState;
        }
    }

    private final void drawTitle(Graphics g) {
        drawTitleBackground(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x000070);        
        g.fillRect(48,162,18,15);
        // The prompt is drawn 28 px above the bottom edge.
        drawOutlinedText(g, strings[0], 0x000000, 0xffffff, screenWidth >> 1, screenHeight - 28, Graphics.TOP | Graphics.HCENTER);
    }

    private final void releaseIntroImages() {

        introImageA = null;
        introImageB = null;
        System.gc();
    }

    /**
     * serviceRepaints waits for this method on every frame. It sets the font, then the case for
     * the current screenState both handles pendingKey and draws. Some cases change state and
     * return at once, so the new screen first draws on the next frame.
     */
    public final void paint(Graphics g) {

        g.setFont(mainFont);
        switch(screenState) {
        case 1: 
            fillWhite(g);
            drawSplash(g, introImageA, 1, 2);
            break;
        case 2:
            fillWhite(g);
            drawSplash(g, introImageB, 2, 3);
            break;
        case 3: 
            // Only the 5 key leaves the title. Music is switched on there whatever the earlier
            // setting was.
            if(pendingKey == Canvas.KEY_NUM5) {
                clearLastKey();
                releaseIntroImages();  
                musicEnabled = true;
                musicTrack = 1;
                playBgm(musicTrack);
                screenState = 4;
                System.gc();
            }
            clearBlack(g);
            drawTitle(g);    
            break;
        case 4:
            // The five items wrap at both ends. Keys -5, -6 and 5 select, -2 and 8 move down, and
            // -1 and 2 move up.
            int itemCount = 5;
            if(inputEnabled) {
                switch(pendingKey) {
                case -5:   
                case -6:   
                case Canvas.KEY_NUM5: 
                    clearLastKey();
                    switch(menuIndex) {
                    case 0: 
                        screenState = 5;
                        break;
                    case 1: 
                        // On failure, strings[11] appears in the message box, which also blocks
                        // menu input while it shows. On success, loadedFromSave tells spawnPlayer
                        // to restore the saved stats, and loading starts at the saved level.
                        if(!loadGame()) {
                            messageText = strings[11];
                            messageActive = true;
                        }
                        else {
                            loadedFromSave = true;
                            currentLevel = savedValues[0];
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
                        break;
                    }
                    break;

                case -2:     
                case Canvas.KEY_NUM8:
                    clearLastKey();
                    // menuOffset is set to +5 or -5 and decays by one each frame toward 0 in
                    // drawMainMenu.
                    menuOffset = 5;
                    menuIndex = ++menuIndex > (itemCount - 1) ? 0 : menuIndex;
                    break;

                case -1:   
                case Canvas.KEY_NUM2: 
                    clearLastKey();
                    menuOffset = -5;
                    menuIndex = --menuIndex < 0 ? itemCount - 1 : menuIndex;
                    break;
                }
            }     
            clearBlack(g);
            drawMainMenu(g);
            drawMessageBox(g, messageText);
            break;
        case 5:  
            // Loading runs one step per frame, so the bar redraws between heavy steps. Progress
            // goes 10..80, with work at 20 through 80. Order matters: loadMap fills objectLayer
            // before the player, the boss and the monsters are placed from it.
            loadProgress += 10;
            clearBlack(g);
            drawLoadingBar(g, loadProgress);
            switch(loadProgress) {
            case 20: 
                // The asset caches are thrown away and recreated before the new level's data is
                // loaded.
                Assets.cache = null;
                System.gc();
                Assets.cache = new Hashtable();
                Assets.images = new Hashtable();
                stopMusic();
                releaseTitleImage();  
                resetGameState();
                loadMap(currentLevel);
                System.gc();  
                break;
            case 30:
                loadMapImage();
                spawnPlayer();
                System.gc(); 
                break;
            case 40: 
                System.gc(); 
                break;
            case 50: 
                spawnBoss();
                System.gc();
                break;
            case 60:
                System.gc();  
                break;
            case 70: 
                spawnEntities();
                System.gc();   
                break;
            case 80:
                musicTrack = 2;
                playBgm(2);
                dialogSide = 0;
                textScroll = 0;
                // Only a fresh start on startLevel, with no saved position and not from a save,
                // shows the intro text (state 11). Every other entry goes straight to transition
                // kind 5, which leads to the level's opening dialog.
                if(currentLevel == startLevel && playerSavedPos[0] == 0 && playerSavedPos[1] == 0 && !loadedFromSave) {
                    screenState = 11;
                } else {
                    loadedFromSave = false;
                    layoutDialog();  
                    wipeOut = false;
                    screenState = 15;
                    transitionKind = 5;
                }
                loadProgress = 0;
                System.gc();
                break;
            }
            break;
        case 7:
            if(pendingKey == Canvas.KEY_NUM2 || pendingKey == -1) {
                clearLastKey();
                // Up keys scroll toward the top, stopping at 0. Down keys stop at 5 -
                // helpLineCount: with 12 help lines, the offset cannot go below -7.
                helpScroll = ++helpScroll > 0 ? 0 : helpScroll;
            }
            if(pendingKey == Canvas.KEY_NUM8 || pendingKey == -2) {
                clearLastKey();
                helpScroll = --helpScroll < 5 - helpLineCount ? 5 - helpLineCount : helpScroll;
            }
            // The right soft key (-7) resets the scroll and goes back to the pause menu or the
            // main menu, depending on paused.
            if(pendingKey == -7) {    
                clearLastKey();
                helpScroll = 0;
                if(paused)
                    screenState = 9;  
                else
                    screenState = 4;  
            }
            clearBlack(g);
            drawHelp(g, helpScroll);
            break;               
        case 8: 
            // Left keys pick option 0 (music on) and right keys option 1 (music off); each is
            // applied at once.
            if(pendingKey == Canvas.KEY_NUM4 || pendingKey == -3) {  
                clearLastKey();
                settingChoice = 0;
                applyMusicSetting();
            }
            if(pendingKey == Canvas.KEY_NUM6 || pendingKey == -4) {   
                clearLastKey();
                settingChoice = 1;
                applyMusicSetting();
            }
            if(pendingKey == -7) { 
                clearLastKey();
                if(paused)
                    screenState = 9;
                else
                    screenState = 4;
            }
            clearBlack(g);
            drawSettings(g);  
            break;
        case 9:
            // The pause menu has five items that wrap like the main menu.
            int count = 5;
            switch(pendingKey) {
            case -7:
                clearLastKey();
                // Resuming is refused while a message box is up. Otherwise the level-3 timer
                // restarts from the current time, so pause time is not subtracted, and the actors
                // get back the state pauseActors stored.
                if(!messageActive) {
                    menuIndex = 0;
                    worldActive = true;
                    paused = false;
                    if(currentLevel == 3) {
                        timerNow = System.currentTimeMillis();
                        timerLastTick = timerNow;
                        timerTicking = true;
                    }
                    resumeActors();
                    heldKey = 0;
                    screenState = 10;
                }
                break;
            case -5:   
            case -6:  
            case Canvas.KEY_NUM5: 
                clearLastKey();
                switch(menuIndex) {
                case 0: 
                    clearLastKey();
                    menuIndex = 0;
                    worldActive = true;  
                    paused = false; 
                    if(currentLevel == 3) {
                        timerNow = System.currentTimeMillis();
                        timerLastTick = timerNow;
                        timerTicking = true;
                    }
                    resumeActors();
                    heldKey = 0;
                    screenState = 10;  
                    break;
                case 1: 
                    // The outcome is reported through the message box, using strings[9] on success
                    // and strings[10] on failure.
                    if(saveGame()) 
                        messageText = strings[9];                    
                    else 
                        messageText = strings[10];                  
                    messageActive = true;
                    break;                
                case 2:
                    screenState = 7;
                    break;
                case 3: 
                    screenState = 8;
                    break;
                // Quit to the title: the saved position, level, player and asset caches are
                // cleared, the title image and tune are restored, and the frame returns without
                // drawing.
                case 4:
                    if(bossState != 3 && currentLevel == 4) 
                        retryCount = 0;                      
                    playerSavedPos[0] = 0;
                    playerSavedPos[1] = 0;
                    currentLevel = startLevel;
                    menuIndex = 0;
                    paused = false;
                    if(currentLevel == 3) {         
                        timeLeftMs = 0;
                        timerLastTick = 0L; 
                        timerNow = 0L; 
                    }
                    player = null;  
                    Assets.clearCache();
                    Assets.clearImages();
                    resetGameState();
                    stopMusic();
                    loadTitleImage();
                    musicTrack = 1;

                    playBgm(1);
                    screenState = 4;
                    return;
                }
                break;
            case -2:    
            case Canvas.KEY_NUM8:
                clearLastKey();
                menuIndex = ++menuIndex > (count - 1) ? 0 : menuIndex;
                break;
            case -1:  
            case Canvas.KEY_NUM2: 
                clearLastKey();
                menuIndex = --menuIndex < 0 ? count - 1 : menuIndex;
                break;
            }                    
            // The pause screen draws the world first and then its own overlay, message box and
            // soft keys on top.
            drawWorld(g);  
            drawPauseMenu(g);
            drawMessageBox(g, messageText);
            drawSoftKey(g, 0xff0000, true);
            g.setColor(0xff);
            g.drawString("返回游戏", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            break;
        case 10:
            // Each play frame first checks for an exit or boss encounter, which may switch to a
            // dialog, then updates the actors, then draws.
            startDialogIfReady();
            updateEntities();
            drawWorld(g);  
            drawMessageText(g);
            drawSoftKey(g, 0xff0000, true);
            break;
        case 11:
            // The intro text keeps scrolling until -6 is pressed. That starts transition kind 11,
            // which leads to the level's opening dialog.
            if(pendingKey == -6) { 
                clearLastKey();
                layoutDialog();  
                wipeOut = false;
                screenState = 15;
                textScroll = 0;
                transitionKind = 11;
                return;
            }
            drawIntroText(g);
            drawSoftKey(g, 0xff0000, true);
            break;
        case 13:
            // The dialog index is (level-1)*2 + side; for example, level 3 side 1 is entry 5. The
            // dialog is skipped when the entry is null, when level 1 or 5 is re-entered with a
            // saved position (side 0), after an exit through trigger 71 or 74 (side 1), when
            // levels 2 or 4 have retryCount above 1, or after restoring a save (side 0).
            if (dialogTypes[(currentLevel - 1) * 2 + dialogSide] == null || 
                ((currentLevel == 1|| currentLevel == 5) && (playerSavedPos[0] != 0 || playerSavedPos[1] != 0) && dialogSide == 0) || 
                ((currentLevel == 1||currentLevel == 5) && (triggerTile == 71 ||triggerTile == 74) &&  dialogSide == 1) || 
                ((currentLevel == 2||currentLevel == 4) && retryCount > 1) || 
                (skipIntroDialog && dialogSide == 0)) {
                skipIntroDialog = false;
                charOffset = 0;  
                dialogIndex = 0;
                worldActive = true;  
                switch(afterDialogState) {
                case 10: 
                    resetMonsters();
                    resetPlayerInput();
                    if(timeLeftMs >= 0) {
                        timerNow = System.currentTimeMillis();
                        timerLastTick = timerNow;
                        timerTicking = true;
                    }
                    break;
                }
                heldKey = 0;
                pendingKey = 0;
                screenState = afterDialogState;   
                return;  
            }
            // Any key advances one page. If that ended the dialog, screenState has already
            // changed, and the frame returns without drawing.
            if(pendingKey != 0) { 
                heldKey = 0;             
                clearLastKey();
                boolean dialogDone = advanceDialog();
                if(dialogDone)
                    return;  
            }
            drawWorld(g);  
            drawDialog(g);
            break;
        // State 14 shows the level-4 banner or sets up the wipe-out; state 15 runs the wipe and
        // what follows it.
        case 14: 
            drawWorld(g);
            beginTransition(g);
            break;
        case 15:
            drawWorld(g);
            runTransition(g);
            break;
        case 16: 
            drawLoseScreen(g);
            break;
        case 17: 
            drawWinScreen(g);
            break;
        case 98: 
            // State 98 spends one frame stopping sound. State 99 then stops the frame loop, and
            // run() quits.
            stopMusic();
            System.gc(); 
            screenState = 99;
            return;
        case 99: 
            running = false;
            exitRequested = true;
            break;
        }
    }        

    // === Dialog system ===
    private final void layoutDialog() {
        charsPerLine = (screenWidth - 10) / charWidth;
        int length = 0;
        if(dialogLines[(currentLevel - 1) * 2 + dialogSide] != null)
        length = dialogLines[(currentLevel - 1) * 2 + dialogSide][dialogIndex].length();
        charOffset = 0;
        int pageSize = 2 * charsPerLine;
        if(charOffset + pageSize >= length)
            charsVisible = length - charOffset;
        else
            charsVisible = pageSize;
    }

    /**
     * Moves charOffset past the visible page. If characters remain, the next page shows up to 2 *
     * charsPerLine of them: the 25-character line's second page shows 7. Otherwise the next line
     * starts. After the last line the dialog ends, and the level-3 opening dialog also starts a
     * 180-second countdown. Returns true only when the dialog ended and screenState changed.
     */
    private final boolean advanceDialog() {
        int lineCount = dialogLines[(currentLevel - 1) * 2 + dialogSide][dialogIndex].length();
        int maxVisible = 2 * charsPerLine;
        charOffset += charsVisible;
        if(charOffset < lineCount) {
            int remaining;
            if( (remaining = lineCount - charOffset) > maxVisible)
                charsVisible = maxVisible;
            else if(remaining <= maxVisible)
                charsVisible = remaining;
        } else if(charOffset >= lineCount) {  
            dialogIndex++;
            if(dialogIndex > dialogLines[(currentLevel - 1) * 2 + dialogSide].length - 1) {
                if(currentLevel == 3 && dialogSide == 0) {
                    timeLimitSet = true;
                    timeLeftMs = 180 * 1000;
                    timerNow = System.currentTimeMillis();
                    timerLastTick = timerNow;
                    timerTicking = true;
                }
                charOffset = 0;
                dialogIndex = 0;
                worldActive = true; 
                switch(afterDialogState) {
                case 10: 
                    resetMonsters();
                    resetPlayerInput();
                    if(timeLeftMs >= 0) {
                        timerNow = System.currentTimeMillis();
                        timerLastTick = timerNow;
                        timerTicking = true;
                    }
                    break;
                }
                heldKey = 0;
                pendingKey = 0;
                screenState = afterDialogState;
                return true;
            } else {
                layoutDialog();
            }
        }        
        return false;
    }        

    /**
     * Puts every monster into animation 2, relative to its facing, at frame 0. This runs when a
     * dialog hands over to play.
     */
    public final void resetMonsters() {

        if(monsters != null) {
            for(int i = 0; i < monsters.length; i++)
                monsters[i].play(2 + monsters[i].facing, monsters[i].posY, 0);  
        }
    }        

    /**
     * Needs a non-null player. It clears the combo state and both key codes, so keys pressed
     * during the dialog do not act in play.
     */
    public final void resetPlayerInput() {

        player.comboState = 0;
        pendingKey = 0;
        heldKey = 0;   
    }        

    /**
     * Loads only when the image is absent, so repeated calls reuse the loaded image.
     */
    private void loadTitleImage() {

        try {
            if(titleImage == null)
                titleImage = Image.createImage("/title.png");
            System.gc();
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
    }        

    private final void drawTitleBackground(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(titleImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
    }     

    private static String menuItems[] = {"新生报道", "再战校园", "校园广播", "校园规则", "毕业典礼"};
    private int menuOffset;

    /**
     * Shows the selected item with its neighbours above and below. The previous item is drawn at y
     * 81 but clipped to rows 88-95, so only its lower part shows; the next item gets 7 rows at
     * 109; the selected item gets 14 rows at 95 in its own colour. The neighbour indices wrap
     * using the constant 4, which matches the five items.
     */
    private final void drawMainMenu(Graphics g) {
        drawTitleBackground(g);
        if(menuOffset > 0)
            menuOffset--;
        else
            if(menuOffset < 0)
                menuOffset++;
        int prev = menuIndex - 1 < 0 ? 4 : menuIndex - 1;
        int next = menuIndex + 1 > 4 ? 0 : menuIndex + 1;
        g.setClip(39, 88, 50, 7);
        g.setColor(255, 255, 255);
        g.drawString(menuItems[prev], 39, 81, Graphics.TOP | Graphics.LEFT);
        g.setClip(39, 109, 50, 7);
        g.setColor(255, 255, 255);
        g.drawString(menuItems[next], 39, 109, Graphics.TOP | Graphics.LEFT);        
        g.setClip(39, 95, 50, 14);
        g.setColor(156, 135, 86);
        g.drawString(menuItems[menuIndex], 39, 95, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Rows are ninths of the screen height: help line i is drawn at (1 + i + offset) * h / 9, so
     * with offset 0 the first line is at 128 / 9 = 14. The header is drawn at offset * h / 9, so
     * it scrolls with the text.
     */
    private final void drawHelp(Graphics g, int offset) {

        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(255,255,255);
        g.drawString(strings[1], screenWidth/2 - 20, screenHeight * offset/9, Graphics.TOP | Graphics.LEFT);
        for(int i = 0; i < helpLineCount; i++) {
            g.drawString((String)helpLines.elementAt(i), 5, (screenHeight * (1 + i + offset))/9, Graphics.TOP | Graphics.LEFT);
        }  
    }   

    private final void drawSettings(Graphics g) {
        String labelMusic = strings[3];
        g.setColor(0xffffff);
        g.setFont(titleFont);
        g.drawString(labelMusic, screenWidth >> 1, screenHeight >> 2, Graphics.TOP | Graphics.HCENTER);
        g.setFont(mainFont);
        // animFrame cycles 0 to 3, and on 3 the cursor is drawn 2 px further left, making it
        // twitch. Both labels share the first label's row.
        animFrame = ++animFrame > 3 ? 0 : animFrame;
        if(animFrame == 3) 
            drawCursor(g, buttonPositions[settingChoice][0] - 20, buttonPositions[settingChoice][1] + 5, 0xffffff, 8);
        else
            drawCursor(g, buttonPositions[settingChoice][0] - 18, buttonPositions[settingChoice][1] + 5, 0xffffff, 8);
        g.drawString(strings[4], buttonPositions[0][0], buttonPositions[0][1], Graphics.TOP | Graphics.LEFT);
        g.drawString(strings[5], buttonPositions[1][0], buttonPositions[0][1], Graphics.TOP | Graphics.LEFT);
        g.setColor(0x000000ff);
        g.drawString("返回", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * The bar is 80 px wide and starts at (128 - 80) >> 1 = 24, at y 128 * 8 / 9 = 113. It fills
     * progress pixels, so step 40 shows 50%.
     */
    private final void drawLoadingBar(Graphics g, int progress) { 
        g.setColor(0xffffff);
        g.drawString(strings[6], screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xffffff);
        g.fillRect(screenWidth - 80 >> 1, screenHeight * 8/9, 80, 3);
        g.setColor(0xff0000);
        g.fillRect(screenWidth - 80 >> 1, screenHeight * 8/9, progress, 3);
        g.setColor(0xffffff);
        g.drawString((100 * progress) / 80 + "%", screenWidth >> 1, (screenHeight * 7) /9, Graphics.TOP | Graphics.HCENTER);
    }

    private void initDialogs() {
        try {
            loadDialogData();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * dialog.bin begins with an unsigned byte giving the number of pairs. Each pair has two sides;
     * each side has a line count byte, then for each line a type byte and a UTF string. A count of
     * 0 leaves that side null. Entries are stored at pair * 2 + side, where the pair is the level
     * minus 1: side 0 is the opening dialog and side 1 the one for exits and encounters.
     */
    private void loadDialogData() {
        try {
            DataInputStream dialogStream = new DataInputStream(getClass().getResourceAsStream("/dialog.bin"));  
            System.gc();
            int pairCount = dialogStream.read();   
            dialogTypes = new byte[pairCount * 2][];       
            dialogLines = new String[pairCount * 2][];

            for(int i = 0; i < pairCount; i++) {
                for(int side = 0; side < 2; side++) {
                    int length = dialogStream.read();   

                    if(length != 0) {
                        dialogTypes[i * 2 + side] = new byte[length]; 
                        dialogLines[i * 2 + side] = new String[length]; 
                        for(int line = 0; line < length; line++) {
                            dialogTypes[i * 2 + side][line] = dialogStream.readByte();
                            dialogLines[i * 2 + side][line] = dialogStream.readUTF();
                        }
                    } else {
                        dialogTypes[i * 2 + side] = null;
                        dialogLines[i * 2 + side] = null;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private byte[][] dialogTypes = null;
    private String[][] dialogLines = null;
    /**
     * dialogSide and dialogIndex pick the dialog entry and its line. charOffset is where the
     * visible page starts inside that line, and charsVisible is how many characters it shows.
     */
    public static int dialogSide = 0;   
    public static int dialogIndex = 0;   
    public static int charsPerLine = 0;  
    public static int charOffset = 0;   
    public static int charsVisible = 0; 

    /**
     * Frame counter shared by runTransition and drawLoseScreen, which each reset it when they
     * finish.
     */
    private int phaseCounter = 0;
    private boolean wipeOut = false;

    /**
     * The win screen shows its label while winPhase is true, then the scrolling text. winTimer
     * counts frames within each phase.
     */
    public static int winTimer = 0;
    public static boolean winPhase = true;                                   

    private void releaseTitleImage() {

        titleImage = null;
        System.gc();    
    }       

    /**
     * Drops the map layers, actors, timer state, images and asset references so the next loadMap
     * starts empty. An existing player is kept but made idle and vulnerable.
     */
    public final void resetGameState() {

        timerPaused = false;

        groundLayer = null;
        middleLayer = null;
        overlayLayer = null;
        collisionLayer = null;
        objectLayer = null;
        monsters = null;
        boss = null;
        bird = null;
        flyingEntities.removeAllElements();
        if(player != null) {
            player.play(0 + player.facing, player.posY, 0);
            player.invulnerable = false;
        }

        timeLimitSet = false;   
        timerLastTick = 0L;
        timerNow = 0L;
        timeLeftMs = 0;

        blinkCounter = 0;  

        tileImage = null;

        arrowImage = null;

        System.gc();

        playerData = null;
        roData = null;
        s2mData = null;  
        bossData = null;   
        birdData = null;   
        System.gc();
    }      

    private boolean worldVisible = true;
    private boolean updatesEnabled = true;
    /**
     * Switches between 0 and 1 each frame while the player is invulnerable, to shake the tiles.
     */
    public int cameraBob = 0;

    public static PlayerSprite player = null;
    public static Enemy[] monsters = null;  
    public static Enemy boss = null;      
    public static Enemy bird = null;

    public static Random random = new Random();     

    /**
     * Sprite data for each kind of actor, loaded on first use. resetGameState drops it, so the
     * next level loads it again.
     */
    private Assets playerData = null; 
    private Assets roData = null;    
    private Assets s2mData = null;           
    private Assets bossData = null;       
    public static Assets birdData = null;  

    /**
     * Four paths: a new or an existing player, each either from a save or not. From a save, a new
     * sprite takes health, energy, facing and position from savedValues, plus the saved timer.
     * Otherwise the sprite starts at the map's start marker or, on levels 1 and 5, at the saved
     * position.
     */
    public final void spawnPlayer() {
        try {
            if(player == null ) {
                if(loadedFromSave) {                  
                    skipIntro = loadedFromSave;             
                    skipIntroDialog = true;
                    if(playerData == null) {
                        playerData = Assets.load(2, "mr.bin");
                    }
                    player = new PlayerSprite(playerData, true);
                    // The second argument is the one restored from the saved health.
                    player.setStats(100, savedValues[1], 20);
                    player.visible = true;
                    player.energy = savedValues[2];  
                    player.facing = savedValues[5];  
                    timeLeftMs = savedTimer;  
                    if(savedTimer != 0)
                        timeLimitSet = true;  
                    player.setPosition(savedValues[3], savedValues[4]);
                    player.play(0 + player.facing, player.posY, 0);
                } else { 
                    if(playerData == null) {
                        playerData = Assets.load(2, "mr.bin");                      
                    }
                    player = new PlayerSprite(playerData, true);
                    player.visible = true;
                    player.setStats(100, 100, 20);
                    player.energy = 0;
                    // Here a saved position counts only when both of its coordinates are nonzero.
                    if(playerSavedPos[0] != 0 && playerSavedPos[1] != 0 &&
                       (currentLevel == 1 || currentLevel ==5)) {
                        player.setPosition(playerSavedPos[0], playerSavedPos[1]);
                        player.facing = 0;
                    } else {
                        // Start markers: type 2 gives facing 0, type 3 gives facing 1. The
                        // break leaves only the column loop, so a marker on a later row replaces
                        // an earlier one. Tile col 3, row 5 places the player at (36, 71), the
                        // bottom pixel of that tile.
                        for(int row = 0; row < levelRows; row++) {        
                            for(int col = 0; col < levelCols; col++)
                                if(objectLayer[row * mapStride + col] == 2) {
                                    player.setPosition(col * 12, (row + 1) * 12 - 1);
                                    player.facing = 0;
                                    break;
                                }  
                                else
                                if(objectLayer[row * mapStride + col] == 3) { 
                                    player.setPosition(col * 12, (row + 1) * 12 - 1);
                                    player.facing = 1;
                                    break;
                                }  
                        }   
                    }
                    player.play(0 + player.facing, player.posY, 0);
                }   
            } else {
                if(loadedFromSave) {
                    skipIntro = loadedFromSave;
                    skipIntroDialog = true;
                    player = null;
                    if(playerData == null){
                        playerData = Assets.load(2, "mr.bin");
                    }
                    player = new PlayerSprite(playerData, true);
                    player.visible = true;
                    player.setStats(100, savedValues[1], 20);
                    player.energy = savedValues[2]; 
                    player.facing = savedValues[5]; 
                    timeLeftMs = savedTimer;  
                    if(savedTimer != 0)
                        timeLimitSet = true;  
                    player.setPosition(savedValues[3], savedValues[4]);
                    player.play(0 + player.facing, player.posY, 0);
                } else {
                    // An existing player's stats are reset only on a fresh level 1; elsewhere health
                    // and energy carry over between levels.
                    if(currentLevel == 1 && playerSavedPos[0] == 0 && playerSavedPos[1] == 0) {
                        player.visible = true;
                        player.setStats(100, 100, 20);
                        player.energy = 0;
                    }    
                    if(playerSavedPos[0] != 0 && playerSavedPos[1] != 0 &&
                       (currentLevel == 1 || currentLevel ==5)) {      
                        player.setPosition(playerSavedPos[0], playerSavedPos[1]);
                        player.facing = 0;      
                    } else {
                        for(int row = 0; row < levelRows; row++) {        
                            for(int col = 0; col < levelCols; col++)
                                if(objectLayer[row * mapStride + col] == 2) {
                                    player.setPosition(col * 12, (row + 1) * 12 - 1);
                                    player.facing = 0;         
                                    break;
                                } else if(objectLayer[row * mapStride + col] == 3) {
                                    player.setPosition(col * 12, (row + 1) * 12 - 1);
                                    player.facing = 1;            
                                    break;
                                }  
                        }   
                    }
                    player.play(0 + player.facing, player.posY, 0);
                }
            }
            // The camera follows only after the position and facing are final.
            player.updateCamera();
            System.gc();
            System.gc();
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Type 60 marks the boss, and no boss spawns in bossState 3. In bossState 4 it is placed and
     * started in animation 4; other modes create it inactive. With several markers, the last one
     * wins.
     */
    private void spawnBoss() {
        try {  
            if(objectLayer != null) {
                for(int row = 0; row < levelRows; row++) {
                    for(int col = 0; col < levelCols; col++) {
                        if(objectLayer[row * mapStride + col] == 60 && bossState != 3) {
                            if(bossData == null) {
                                bossData = Assets.load(1, "boss1.bin");
                            }
                           boss = new Enemy(bossData, true); 
                           boss.kind = 60;
                           if(bossState == 4) { 
                               boss.setStats(250, 250, 15, 0, 0);   
                               boss.setPosition(col * 12, (row + 1) * 12 - 1);           
                               boss.play(4, boss.posY, 0); 
                           } else {
                               boss.visible = false;
                           }  
                        }
                    }
                }      
            }  
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Levels 1 and 3 get a kind-11 bird at (0, -10), above the top of the map. A first pass then
     * counts markers 20-59 to size the monsters array, and a second pass fills it.
     */
    private void spawnEntities() {
        try {
            if(currentLevel == 1 || currentLevel == 3) {
                if(birdData == null) {
                    birdData = Assets.load(2, "bird.bin");
                } 
                bird = new Enemy(birdData, true);
                bird.setStats(10, 10, 0, 0, 0);  
                bird.kind = 11;               
                bird.setPosition(0, -10);
                bird.play(0, bird.posY, 0);
            }
            if(objectLayer != null) {
                int count = 0;
                for(int row = 0; row < levelRows; row++) {
                    for(int col = 0; col < levelCols; col++) {
                        if(objectLayer[row * mapStride + col] >= 20 && objectLayer[row * mapStride + col] < 60) count++;
                    }
                }
                monsters = new Enemy[count];
                int index = 0;
                for(int row = 0; row < levelRows; row++) {
                    for(int col = 0; col < levelCols; col++) {
                        if(objectLayer[row * mapStride + col] >= 20 && objectLayer[row * mapStride + col] < 60) {
                            // Markers 30-39 create kind-10 monsters from ro.bin, and 50-59 kind-9
                            // monsters from s2m.bin. The last setStats argument is screenWidth
                            // minus a quarter, which is 96 on this screen.
                            if(objectLayer[row * mapStride + col] >= 30 && objectLayer[row * mapStride + col] < 40) {
                                if(roData == null) {
                                    roData = Assets.load(2, "ro.bin");
                                }
                                monsters[index] = new Enemy(roData, true);
                                monsters[index].setStats(50, 50, 5, 25, screenWidth - (screenWidth >> 2));
                                monsters[index].kind = 10;                            
                            } else if(objectLayer[row * mapStride + col] >= 50 && objectLayer[row * mapStride + col] < 60) {
                                if(s2mData == null) {
                                    s2mData = Assets.load(2, "s2m.bin");
                                }
                                monsters[index] = new Enemy(s2mData, true);
                                monsters[index].setStats(50, 50, 5, 14, screenWidth - (screenWidth >> 2));
                                monsters[index].kind = 9;
                            }
                            // Monsters use facing 0 on level 2 and 1 elsewhere.
                            if(currentLevel != 2)
                                monsters[index].facing = 1;
                            else
                                monsters[index].facing = 0;
                            monsters[index].setLastPosition(col * 12, (row + 1) * 12 - 1);
                            // The monster's limits run from one halfWidth left to one halfWidth
                            // right of the marker, on the tile's bottom row.
                            monsters[index].setLimits(col * 12 - monsters[index].halfWidth, (row + 1) * 12 - 1, col * 12 + monsters[index].halfWidth, (row + 1) * 12 - 1);
                            monsters[index].setPosition(col * 12, (row + 1) * 12 - 1);
                            monsters[index].play(0 + monsters[index].facing, monsters[index].posY, 0);
                            System.gc();
                            // The index moves to the next slot but stops at the last one, so it
                            // never runs past count - 1.
                            index = ++index < count ? index : count - 1;
                        } else if(objectLayer[row * mapStride + col] == 6 || objectLayer[row * mapStride + col] == 7) { 
                            if(birdData == null) {
                                birdData = Assets.load(2, "bird.bin");
                            } 
                            Enemy bird;  
                            bird = new Enemy(birdData, true); 
                            bird.kind = 18;                         
                            bird.setStats(0, 0, 5, 0, 0);               
                            bird.setPosition(col * 12, (row + 1) * 12 - 1);
                            if(objectLayer[row * mapStride + col]  == 6) {
                                bird.play(6,bird.posY, 0);
                            } else {
                                bird.play(8,bird.posY, 0);
                            }
                            flyingEntities.addElement(bird);
                        }
                    }
                }
            } 
            System.gc();
        }
        catch(Exception exception) {

            exception.printStackTrace();
        }
    }  

    /**
     * Picks the tile sheet for the level: levels 1 and 3 share map11.png, level 4 uses map41.png,
     * and other levels leave tileImage as it is.
     */
    private final void loadMapImage() {

        try {
            switch(currentLevel) {                            
            case 1: 
            case 3: 
                tileImage = Image.createImage("/map11.png");
                break;
            case 4: 
                tileImage = Image.createImage("/map41.png");
                break; 
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }  

    /**
     * Restores the state, animation time and boss active flag recorded by pauseActors. It must
     * follow a pauseActors snapshot, or it restores whatever the saved fields hold.
     */
    private final void resumeActors() {
 
        if(monsters != null) {
            int count = monsters.length;
            for(int i = 0; i < count; i++)
                monsters[i].play(monsters[i].savedAction, monsters[i].posY, monsters[i].savedFrame);
        }
        if(boss != null) {
            boss.visible = boss.savedActive;
            boss.play(boss.savedAction, boss.posY, boss.savedFrame);
        }
    }   

    /**
     * Snapshots each actor's state and animation time, then sets it to idle. The boss is also
     * deactivated and shown in animation 4. resumeActors undoes this.
     */
    public static final void pauseActors() {
 
        if(monsters != null) {
            int count = monsters.length;
            for(int i = 0; i < count; i++) {
                monsters[i].savedAction = monsters[i].animIndex;
                monsters[i].savedFrame = monsters[i].frameIndex;
                monsters[i].play(0 + monsters[i].facing, monsters[i].posY, 0);
            }
        }

        if(boss != null) {
            boss.savedAction = boss.animIndex;
            boss.savedFrame = boss.frameIndex;
            boss.savedActive = boss.visible;
            boss.visible = false;   
            boss.play(4, boss.posY, 0); 
        }               
    }          

    /**
     * Draws a fixed cluster of filled ellipses in two light blues. It spans from x + 10 to x + 118
     * across and y + 5 to y + 35 down.
     */
    public final void drawCloud(Graphics g, int x, int y) {
        g.setColor(0xd0eefe);  
        g.fillArc(x + 15, 5 + y, 20, 10, 0, 360);
        g.fillArc(x + 10, 8 + y, 10, 5, 0, 360);
        g.fillArc(x + 30, 8 + y, 10, 5, 0, 360);
        g.setColor(0x9adbff);
        g.fillArc(x + 35, 25 + y, 20, 10, 0, 360);
        g.fillArc(x + 30, 28 + y, 10, 5, 0, 360);
        g.fillArc(x + 50, 28 + y, 10, 5, 0, 360);
        g.setColor(0xd0eefe);
        g.fillArc(x + 50, 15 + y, 40, 20, 0, 360);                
        g.fillArc(x + 48, 18 + y, 15, 15, 0, 360);
        g.fillArc(x + 82, 20 + y, 15, 15, 0, 360);
        g.setColor(0x9adbff);
        g.fillArc(x + 100, 8 + y, 15, 8, 0, 360);
        g.fillArc(x + 97, 10 + y, 5, 5, 0, 360);
        g.fillArc(x + 113, 10 + y, 5, 5, 0, 360);    
    } 

    /**
     * Fills the background colour for the level, scrolls and draws the clouds on every level
     * except 4, then draws only the tiles in view.
     */
    private void drawTiles(Graphics g) {

        g.fillRect(0,0, screenWidth, screenHeight);

        switch(currentLevel) {                
        case 1:  
        case 3:  {     
            g.setColor(164, 226, 252);
            g.fillRect(0, 0, screenWidth, screenHeight); 
            break;
            }
        case 4:   {
            g.setColor(112,95,65);
            g.fillRect(0, 0, screenWidth, screenHeight);
            break;
        }
        }  

        if(currentLevel != 4) {
            skyOffset = ++skyOffset > (screenWidth) ? 0 : skyOffset;  
            skyOffsetFar = ++skyOffsetFar > 0 ? -screenWidth : skyOffsetFar;  
            drawCloud(g, skyOffset, 0);    
            drawCloud(g, skyOffsetFar, 0);  
        }

        // The camera splits into a whole-tile part and a pixel remainder. For cameraX 30,
        // tileOffsetX is 6 and firstCol is 2, so column 2 is drawn at x -6. lastCol is (30 + 128)
        // / 12 = 13, plus one more for the partly shown tile, giving 14, and both ends are clamped
        // to the map.
        tileOffsetX = cameraX % 12;
        tileOffsetY = cameraY % 12;

        firstCol = cameraX / 12;   
        firstRow = cameraY / 12;  

        lastCol = (cameraX + screenWidth) / 12 > levelCols - 1 ? levelCols - 1 : (cameraX + screenWidth) / 12;
        lastRow = (cameraY + screenHeight) / 12 > levelRows - 1 ? levelRows - 1 : (cameraY + screenHeight) / 12;

        lastCol = ++lastCol == levelCols ? levelCols - 1 : lastCol;   
        lastRow = ++lastRow == levelRows ? levelRows - 1 : lastRow;   

        // Width of the tile sheet in tiles, per level.
        int tilesAcross; 
        switch(currentLevel) {                
        case 1:  
        case 3:              
            tilesAcross = 4;
            break;
        case 4:         
            tilesAcross = 2;
            break;
        default: 
            tilesAcross = 0;
        }

        for(int row = firstRow; row <= lastRow; row++) {
            for(int col = firstCol; col <= lastCol; col++) {
                // Levels 6 and 7 skip the three tile layers.
                if(currentLevel != 6 && currentLevel != 7) {
                    int screenX = (col - firstCol) * 12 - tileOffsetX + cameraOffsetX;
                    int screenY = (row - firstRow) * 12 - tileOffsetY + cameraOffsetY;

                    if(groundLayer[row * mapStride + col] != 0) {
        	            // Each tile is drawn by clipping to its 12x12 cell and shifting the whole
        	            // sheet. Tile n sits at sheet column (n - 1) % tilesAcross and row (n - 1)
        	            // / tilesAcross: tile 6 in a sheet 4 tiles wide is column 1, row 1, so the
        	            // sheet is drawn 12 px left and 12 px up.
        	            int tileX = (groundLayer[(row * mapStride) + (col)] - 1) % tilesAcross;
        	            int tileY = (groundLayer[(row * mapStride) + (col)] - 1) / tilesAcross;
                        g.setClip(screenX, screenY, 12, 12);
                        g.drawImage(tileImage, screenX - tileX * 12, screenY - tileY * 12, Graphics.TOP | Graphics.LEFT);
                    }

                    if(middleLayer[row * mapStride + col] != 0) {
        	            int tileX = (middleLayer[(row * mapStride) + (col)] - 1) % tilesAcross;
        	            int tileY = (middleLayer[(row * mapStride) + (col)] - 1) / tilesAcross;
                        g.setClip(screenX, screenY, 12, 12);
                        g.drawImage(tileImage, screenX - tileX * 12, screenY - tileY * 12, Graphics.TOP | Graphics.LEFT);
                    }                       

                    if(overlayLayer[row * mapStride + col] != 0) {
        	            int tileX = (overlayLayer[(row * mapStride) + (col)] - 1) % tilesAcross;
        	            int tileY = (overlayLayer[(row * mapStride) + (col)] - 1) / tilesAcross;
                        g.setClip(screenX, screenY, 12, 12);
                        g.drawImage(tileImage, screenX - tileX * 12, screenY - tileY * 12, Graphics.TOP | Graphics.LEFT);
                    }
	            }
            }
        }

        // Arrow markers (80) are drawn 20 px above their cell through a 20x26 clip. arrowBlink
        // flips sign for each arrow drawn, so a single arrow bobs by 1 px every frame.
        for(int row = firstRow; row <= lastRow; row++) {
            for(int col = firstCol; col <= lastCol; col++) {            	
        	     if(objectLayer[row * mapStride + col] == 80) { 
                    int screenX = (col - firstCol) * 12 - tileOffsetX + cameraOffsetX;
                    int screenY = (row - firstRow) * 12 - tileOffsetY + cameraOffsetY;
                    arrowBlink = arrowBlink == 1 ? -1 : 1;
                    g.setClip(screenX, screenY + arrowBlink, 20, 26);
                    g.drawImage(arrowImage, screenX, screenY - 20 + arrowBlink, Graphics.TOP | Graphics.LEFT);
        	     }
            }
        }
    }

    /**
     * Flying entities are painted only within 12 px of the screen horizontally. Monsters are
     * painted from one screen-width left of the camera to two screen-widths right of it, and only
     * kinds 8, 9 and 10.
     */
    private final void drawEntities(Graphics g) {
 
        if(bird != null) 
            bird.paintAt(g, -cameraX, -cameraY);     

        int count;
        if((count = flyingEntities.size()) > 0) {
            for(int i = 0; i < count; i++) {
               if(((Enemy)flyingEntities.elementAt(i)).posX < cameraX + screenWidth + 12 &&
                   ((Enemy)flyingEntities.elementAt(i)).posX > cameraX - 12) {
                   ((Enemy)flyingEntities.elementAt(i)).paintAt(g, -cameraX, -cameraY);                  
               }
            }
        }

        if(monsters != null) { 
            int monsterCount = monsters.length;       
            for(int i = 0; i < monsterCount; i++) {
                if(monsters[i].posX < cameraX + (screenWidth << 1)  && 
                   monsters[i].posX > cameraX - screenWidth) {  
                    switch(monsters[i].kind) {
                    case 8: 
                        monsters[i].paintAt(g, -cameraX, -cameraY);                       
                        break;
                    case 9:  
                        monsters[i].paintAt(g, -cameraX, -cameraY);                       
                        break;
                    case 10: 
                        monsters[i].paintAt(g, -cameraX, -cameraY);                       
                        break;
                    } 
                    // The health bar sits 58 px above the feet and is 40 px wide; health 25 of 50
                    // fills 20 px.
                    if(monsters[i].animIndex == 6 + monsters[i].facing && monsters[i].visible) { 
                        g.setClip(monsters[i].posX - cameraX - 20, monsters[i].posY - cameraY - 33 -25, 40, 3);
                        g.setColor(0x000000);
                        g.fillRect(monsters[i].posX - cameraX - 20, monsters[i].posY - cameraY - 33 - 25, 40, 3);
                        g.setColor(0xff0000);
                        g.fillRect(monsters[i].posX - cameraX - 20, monsters[i].posY - cameraY  - 33 - 25, monsters[i].health * 40 / monsters[i].maxHealth, 3);
                    } 
                }
            }
        }    
 
        if(boss != null) { 
            boss.paintAt(g, -cameraX, -cameraY);
            // After the boss draws in animation 4, the clip is reset to the whole screen for the
            // drawing that follows.
            if(boss.animIndex == 4)
                g.setClip(0, 0, screenWidth, screenHeight);
        }
    }      

    /**
     * hitTarget 100 means no monster was hit. The clip and index are reset after use, so each hit
     * is handled once.
     */
    private final void drawPlayerOverlay(Graphics g) {
        if(player == null) {
            return;
        }
        player.paintAt(g, -cameraX, -cameraY);
        if(monsters != null && player.hitFlash && player.hitTarget != 100) {
            player.hitFlash = false;
            g.setClip(monsters[player.hitTarget].hitX, monsters[player.hitTarget].hitY, 25, 33);  
            monsters[player.hitTarget].hitX = 0;
            monsters[player.hitTarget].hitY = 0;
            player.hitTarget = 100;
        }
        if(boss != null && player.hitFlash) { 
            player.hitFlash = false;
            g.setClip(boss.hitX, boss.hitY, 25, 33);  
            boss.hitX = 0;
            boss.hitY = 0;
        }
    }

    /**
     * The HUD image holds the player panel in its top 69x43 and a boss panel 43 px lower. Bars are
     * erased from the right in black: health 75 of 100 keeps 44*75/100 = 33 px and blacks out 11.
     * Energy uses a 12 px bar the same way.
     */
    private final void drawHud(Graphics g) {
        int barWidth = 0;
        if(player != null) {
            g.setClip(0, 0, 69, 43);                                 
            g.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);         
            barWidth = player.health * 44 / player.maxHealth;      
            g.setClip(8 + barWidth, 11, 44 - barWidth, 3);    
            g.setColor(0x00000000);
            g.fillRect(8 + barWidth, 11, 44 - barWidth, 3); 

            barWidth = player.energy * 12 / player.maxEnergy;      
            g.setClip(17, 36, 12 - barWidth, 3);    
            g.setColor(0x00000000);
            g.fillRect(17, 36, 12 - barWidth, 3); 
        }        

        if(boss != null) { 
            // The boss panel is hidden while the boss is in animation 3.
            if(boss.animIndex != 3) {
                g.setClip(screenWidth - 93, 0, 93, 34);                             
                // The image is shifted up 43 px against the right edge. The lost-health bar is
                // 74*lost/maxHealth long over four rows slanted by 1 px each; 100 lost of 250 covers
                // 29 px.
                g.drawImage(hudImage, screenWidth, -43 , Graphics.RIGHT | Graphics.TOP);        
                int lost = boss.maxHealth - boss.health;
                g.setColor(0x00000000); 
                for(int row = 0; row < 4; row++)
                    g.fillRect(screenWidth + row + (row >> 1) - 88, 30 - row, lost * 74 / boss.maxHealth, 1);
            }
        }
    }               

    /**
     * The player reads input first, then the trigger and pickup checks run against its current
     * position, then the player updates. The bird, flying entities and monsters think after that,
     * and the boss updates last.
     */
    public final void updateEntities() {

        if(updatesEnabled) { 
            if(player != null) {
                player.handleInput();
                checkTriggerTile();
                handlePickups();
                player.update(); 
                // If the player's update left the screen in dialog state 13, the player is made
                // vulnerable and idle before the dialog draws.
                if(screenState == 13) {               
                    player.invulnerable = false;  
                    player.play(0 + player.facing, player.posY, 0);  
                }
            }
            if(bird != null) 
                bird.think();

            int count;
            if((count = flyingEntities.size()) > 0) {
                for(int i = 0; i < count; i++) {
                    ((Enemy)flyingEntities.elementAt(i)).think();
                }
            }
            if(monsters != null) {
                int monsterCount = monsters.length;
                for(int i = 0; i < monsterCount; i++) {
                    monsters[i].think();
                }
            } 

            if(boss != null) 
                boss.update();                    
        }
    } 

    /**
     * exitCode 70-79 fires once and is then consumed. On level 4 it also fires while the boss is
     * absent or inactive. Needs a non-null player.
     */
    public final boolean  isEncounterReady() {
        if(player.exitCode >= 70 && player.exitCode < 80) {
            player.exitCode = 0;
            return true;
        }           
        else if(currentLevel == 4) { 
            if(boss == null)
                return true;  
            else if(!boss.visible)
                return true;
            else
                return false;
        }  
        else               
            return false;
    }                  

    /**
     * Opens the side-1 dialog for this level. When it ends, afterDialogState 14 sends control to
     * beginTransition.
     */
    private final void startDialogIfReady() {
        if(isEncounterReady()) {
            dialogIndex = 0;   
            dialogSide = 1;           
            layoutDialog();
            messageTimer = 0;
            messageActive = false;
            afterDialogState = 14;        
            screenState = 13;
        }
    }

    /**
     * Draw order is tiles, entities, the player on top, the level-3 timer once a limit is set, and
     * the HUD last over everything.
     */
    private final void drawWorld(Graphics g) {  
        clearBlack(g);
        if(worldVisible) {
            if(player != null) {
                // While the player is invulnerable, tiles are drawn shifted 4 px up and left and
                // 4 px down and right on alternate frames.
                if(player.invulnerable) {        
                    if(cameraBob == 0) { 
                        g.translate(-4, -4);
                        drawTiles(g);
                        g.translate(4, 4);
                        cameraBob++;
                    } else if(cameraBob == 1) {
                        g.translate(4, 4);
                        drawTiles(g);
                        cameraBob--;
                        g.translate(-4, -4);
                    }

                } else { 
                    drawTiles(g);  
                }
            } else {
                drawTiles(g);      
            }
            drawEntities(g);
            drawPlayerOverlay(g); 
            if(currentLevel == 3) {
                if(timeLimitSet) {
                    drawTimer(g);     
                }
            }                                  
            drawHud(g);
        }
    }

    /**
     * Each call subtracts the time since the last tick. For example, 65000 ms left and 80 ms
     * elapsed gives 64920, shown as "1 : 04". In the last ten seconds the clock is drawn for 5
     * frames and hidden for 6. At zero it reads "0 : 00" and, during play, switches to the lose
     * screen.
     */
    private final void drawTimer(Graphics g) {
        if(!paused) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xff, 0, 0);
        }
        if(!timerPaused && timerTicking) {
            timerNow = System.currentTimeMillis();
            if(timerLastTick == 0L && timerNow != 0L) {
                timerLastTick = timerNow;
            }
            timeLeftMs = (int) (timeLeftMs -(timerNow - timerLastTick));
            timerLastTick = timerNow;
        }

        long totalSeconds = (long)(timeLeftMs / 1000);
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;

        // blink the clock during the last ten seconds
        if(totalSeconds < 10L && totalSeconds > 0L) {
            if(blinkCounter >= 0 && blinkCounter < 5) {
                blinkCounter++;
                if(seconds < 10L) {
                    g.drawString(minutes + " : 0" + seconds, screenWidth - 5, 5, Graphics.TOP | Graphics.RIGHT);
                } else {
                    g.drawString(minutes + " : " + seconds, screenWidth - 5, 5, Graphics.TOP | Graphics.RIGHT);
                }
            } else if(blinkCounter >= 5 && blinkCounter < 10) {
                blinkCounter++;
            } else {
                blinkCounter = 0; 
            }
        } else if(totalSeconds <= 0L) {
            g.drawString(minutes + " : 00", screenWidth - 5, 5, Graphics.TOP | Graphics.RIGHT);
            worldActive = true;  
            messageTimer = 0;
            messageActive = false;
            if(screenState == 10) {
                screenState = 16;
            }
        } else { 
            if(seconds < 10L) {
                g.drawString(minutes + " : 0" + seconds, screenWidth - 5, 5, Graphics.TOP | Graphics.RIGHT);
            } else {
                g.drawString(minutes + " : " + seconds, screenWidth - 5, 5, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    /**
     * Name of the record store; saveGame and loadGame use it for the single save record.
     */
    private String recordStoreName = "MyRecord";

    private RecordStore recordStore = null;

    private static String pauseMenuItems[] = { "返回游戏", "保存游戏", "帮助说明", "音效设置", "退出游戏"};
    /**
     * Ten ints read back by loadGame; savedTimer holds the eleventh. loadedFromSave is set by
     * Continue and cleared at loading step 80 when the intro text is not shown.
     */
    private int[] savedValues = null;  
    private int savedTimer = 0;
    private boolean loadedFromSave = false;

    /**
     * The five items start at y 4 and are spaced 20 px apart, so the last one is at 84. The
     * selected item is red and the rest white.
     */
    private final void drawPauseMenu(Graphics g) {
        int i = 5;
        int j = 5;
        int k = 0;
        int count = pauseMenuItems.length;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x2b0000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        for(k = 0; k < count; k++) {
            if(k == menuIndex) 
                g.setColor(0xff0000);
            else 
                g.setColor(0xffffff);
            g.drawString(pauseMenuItems[k], screenWidth >> 1, (i - 1) + k * (j + 15), Graphics.TOP | Graphics.HCENTER);
        }
    }           

    /**
     * Set when a save is restored, so the level's opening dialog is skipped once.
     */
    private boolean skipIntroDialog = false;

    /**
     * Each line holds width / charWidth characters, e.g. 118 / 12 = 9. The text moves up 2 px per
     * call, line n being drawn at endY - textScroll + n * lineHeight, and textScroll wraps to 0
     * after startY + fullLines * lineHeight so the text repeats. The partial last line is drawn at
     * x 5 rather than startX.
     */
    private final void drawScrollingText(Graphics g, String message, int textColor, int width, int startY, int startX, int endY) { 
        g.setColor(textColor);
        int lineChars = width / charWidth; 
        int fullLines = message.length() / lineChars;  
        int rest = message.length() % lineChars; 
        textScroll += 2;
        textScroll = textScroll > startY + fullLines * lineHeight ? 0 : textScroll;    
        for(int start = 0; start < fullLines * lineChars; start += lineChars)
            g.drawSubstring(message, start, lineChars, startX, (endY - textScroll) + (start / lineChars) * lineHeight, Graphics.TOP | Graphics.LEFT);
        if(rest != 0)
            g.drawSubstring(message, fullLines * lineChars, rest, 5, (endY - textScroll) + fullLines * lineHeight, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Set when a save is restored. runTransition then skips the location and story screens once
     * and goes straight to the wipe.
     */
    private boolean skipIntro = false;  

    private final void drawIntroText(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Here endY is 3 * 128 >> 2 = 96. The black bands drawn next cover the top and bottom
        // quarters, so the text shows only between 32 and 96.
        drawScrollingText(g, strings[7], 0xffffff, screenWidth - 10, screenWidth >> 1, 5, 3 *screenWidth >> 2);
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight >> 2);
        g.fillRect(0, 3 * screenHeight >> 2, screenWidth, (screenHeight >> 2) + 5);
    }

    /**
     * Indexed by currentLevel - 1 and shown for 20 frames when a level is entered.
     */
    private String locationNames[] = {"街道", "商店", "上学路上", "储藏室", "走廊", "校长室"};
    private String returnHint = "让我们原路返回吧";
    private int hintTimer = 0;
    private int locationTimer = 0;
    private int lineTimer = 0;
    private int lineIndex = 0;
    /**
     * Shown one by one, only on a fresh level-1 entry.
     */
    private String[] storyLines = {
    "学生甲：HI，你听说了吗？昨天开学第一天来了个MM ，把我们校的太子爷给打了~",
    "学生乙：啊！那可真帮我们出了一口恶气",
    "学生甲：是呀！太子爷仗着他那个做校长的母亲，欺负刚进校的新生！正好被她看见，就出手教训教训他了",
    "学生乙：恩，对了，她长什么样啊？真想认识认识这位校园霹雳花啊",
    "学生甲：你看~~正好她来了~~"};

    /**
     * Set when the level-3 opening dialog ends, or when a save with a nonzero timer is restored.
     * drawWorld draws and updates the timer only while it is set.
     */
    private boolean timeLimitSet = false;

    /**
     * Draws the current page: charsVisible characters from charOffset, charsPerLine to a row. With
     * 18 visible and 9 per line that is two full rows and no remainder.
     */
    public final void drawTypedText(Graphics g, String message, int textColor, int startX, int startY) {     
        g.setColor(textColor); 
        int i = charsVisible / charsPerLine;
        int rest = charsVisible % charsPerLine;
        int start = charOffset;
        for(int line = 0; line < i; line++) {
            g.drawSubstring(message, start, charsPerLine, startX, startY + line * lineHeight, Graphics.TOP | Graphics.LEFT);
            start += charsPerLine;
        }
        if(rest != 0) {
            g.drawSubstring(message, start, rest, startX, startY + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Unlike drawTypedText, this draws the whole message from its start and recomputes
     * charsPerLine from the screen width.
     */
    public final void drawWrappedText(Graphics g, String message, int textColor, int startX, int startY) {
        g.setColor(textColor);
        charsPerLine = (screenWidth - 10) / charWidth;
        int i = message.length() / charsPerLine;
        int rest = message.length() % charsPerLine;
        int start = 0;
        for(int line = 0; line < i; line++) {
            g.drawSubstring(message, start, charsPerLine, startX, startY + line * lineHeight, Graphics.TOP | Graphics.LEFT);
            start += charsPerLine;
        }
        if(rest != 0) {
            g.drawSubstring(message, start, rest, startX, startY + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Counts frames of the timer's blink cycle in the last ten seconds.
     */
    private int blinkCounter = 0;

    /**
     * Draws black bars three lines high at the top and bottom; type 4 leaves out the top bar so
     * more of the world shows. Types 1 and 4 print in the bottom bar, and types 2 and 3 in the top
     * bar.
     */
    private final void drawDialog(Graphics g) {
        int lineCount;
        if((lineCount = dialogTypes[(currentLevel - 1) * 2 + dialogSide].length) != 0) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x00000000);  
            if(dialogTypes[(currentLevel - 1) * 2 + dialogSide][dialogIndex] != 4) {
                g.fillRect(0, 0, screenWidth, 3 * lineHeight); 
            }
            g.fillRect(0, screenHeight - 3 * lineHeight, screenWidth, 3 * lineHeight); 
            switch(dialogTypes[(currentLevel - 1) * 2 + dialogSide][dialogIndex]) {
                case 1:
                    g.setClip(0, screenHeight - 3 * lineHeight, screenWidth, 3 * lineHeight); 
                    drawTypedText(g, dialogLines[(currentLevel - 1) * 2 + dialogSide][dialogIndex], 0xffffff, 5, (screenHeight - 3 * lineHeight) + 5);
                    break;
                case 2:
                    g.setClip(0, 0, screenWidth, 3 * lineHeight);
                    drawTypedText(g, dialogLines[(currentLevel - 1) * 2 + dialogSide][dialogIndex], 0xffffff, 5,  5);
                    break;
                case 3:
                    g.setClip(0, 0, screenWidth, 3 * lineHeight);
                    drawTypedText(g, dialogLines[(currentLevel - 1) * 2 + dialogSide][dialogIndex], 0xffffff, 5,  5); 
                    break;
                case 4:
                    g.setClip(0, screenHeight - 3 * lineHeight, screenWidth, 3 * lineHeight); 
                    drawTypedText(g, dialogLines[(currentLevel - 1) * 2 + dialogSide][dialogIndex], 0xffffff, 5, (screenHeight - 3 * lineHeight) + 5);
                    break;
            }
        }
    }

    /**
     * The box's top edge is three lines above mid-screen, and it leaves 10 px on each side. While
     * it shows, inputEnabled stays false, so the main menu ignores keys until the sixth frame
     * clears both flags.
     */
    private void drawMessageBox(Graphics g, String message) {
        if(messageActive) {
            messageTimer++;
            inputEnabled = false;
            if(messageTimer > 5) {
                messageTimer = 0;
                messageActive = false;
                inputEnabled = true;
            }
            int messageBoxY = (screenHeight >> 1) - 3 * lineHeight;
            int messageBoxWidth = screenWidth - 20;
            int messageBoxHeight = 3 * lineHeight;  
            g.setClip(10, messageBoxY, messageBoxWidth, messageBoxHeight);
            g.setColor(0x00000000);
            g.fillRect(10, messageBoxY, messageBoxWidth, messageBoxHeight);

            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setClip(10, messageBoxY, messageBoxWidth, messageBoxHeight);
            g.setColor(0xffffff);
            g.drawString(message, 10 + (messageBoxWidth >> 1), messageBoxY + (lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * The in-play message is centred for 21 frames and does not block input.
     */
    private void drawMessageText(Graphics g) {
        if(messageActive) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            g.drawString(messageText, screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            messageTimer++;
            if(messageTimer > 20) { 
                messageTimer = 0;
                messageActive = false;
            }
        }
    }    

    /**
     * Level 4 in bossState 3 first shows bannerText for 50 frames. After that, leaving level 4
     * switches bossState to 3, which spawnBoss honours and saveGame stores, and the kind 14
     * wipe-out starts.
     */
    private final void beginTransition(Graphics g) {   
        if(introTimer < 50 && currentLevel == 4 && bossState == 3) { 
            g.setClip(0, 0, screenWidth, screenHeight);  
            g.setColor(0x00000000);
            g.fillRect(0, 0, screenWidth, screenHeight);    
            g.setColor(255, 255, 255);
            g.drawString(bannerText, screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            g.fillRect(0, (screenHeight >> 1) - 15, screenWidth, 2);
            g.fillRect(0, (screenHeight >> 1) + 20, screenWidth, 2);
            introTimer++;

        } else {
            introTimer = 0;
            if(currentLevel == 4) 
                bossState = 3;
            System.gc(); 

            phaseCounter = 0;     
            // Levels below 6 set fadeIn, which keeps the screen black during phases 25 to 29 of
            // the kind-14 transition.
            if(currentLevel < 6)
                fadeIn = true;
            else
                fadeIn = false;
            wipeOut = true;  
            transitionKind = 14;
            screenState = 15; 
            g.setColor(0x00000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
    }       

    /**
     * While phaseCounter is 0, a pre-phase runs. Entering a level shows the location name for 20
     * frames, then on a fresh level 1 the five story lines for 20 frames each with one blank frame
     * between them. Leaving a level may show returnHint. After that, each frame adds one: frames 1
     * to 24 draw the wipe, and from 25 on the transitionKind takes effect.
     */
    private final void runTransition(Graphics g) {
        if(phaseCounter == 0) {
            if(!wipeOut) { 
                if(locationTimer < 20) {
                    g.setClip(0, 0, screenWidth, screenHeight);  
                    g.setColor(0x00000000);
                    g.fillRect(0, 0, screenWidth, screenHeight);    
                    g.setColor(255, 255, 255);             
                    g.drawString(locationNames[currentLevel - 1], screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                    g.fillRect(0, (screenHeight >> 1) - 15, screenWidth, 2);
                    g.fillRect(0, (screenHeight >> 1) + 20, screenWidth, 2);
                    locationTimer++;
                } else {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0x00000000);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // A restored save adds 2 and skips the story.
                    if(skipIntro) {
                        phaseCounter += 2;
                        skipIntro = false;
                        return;
                    }
                    else if(lineTimer < 20 && lineIndex < storyLines.length &&
                       currentLevel == 1 && playerSavedPos[0] == 0 && playerSavedPos[1] == 0) {
                               drawWrappedText(g, storyLines[lineIndex], 0xffffff, 5, 5);
                           lineTimer++;
                    }
                    else if(lineTimer >= 20 && currentLevel == 1 && playerSavedPos[0] == 0 && playerSavedPos[1] == 0) {
                        lineIndex++;
                        lineTimer = 0;
                    }
                    else if(lineIndex < storyLines.length + 1 && 
                            currentLevel == 1 && playerSavedPos[0] == 0 && playerSavedPos[1] == 0) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(0x00000000);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        lineIndex++;
                    }
                    else if(lineIndex >= storyLines.length + 1 && currentLevel == 1 && playerSavedPos[0] == 0 && playerSavedPos[1] == 0) {
                        lineTimer = 0;
                        lineIndex = 0;
                        locationTimer = 0;
                        System.gc();
                        phaseCounter++;
                    } else if(currentLevel != 1 || playerSavedPos[0] != 0 || playerSavedPos[1] != 0) {
                        locationTimer = 0;
                        phaseCounter++;
                    }
                }
            } else { 
                // Leaving level 1 through trigger 72 shows returnHint for 50 frames before the
                // wipe.
                if(currentLevel == 1 && triggerTile == 72 && hintTimer < 50) {
                    g.setClip(0, 0, screenWidth, screenHeight);  
                    g.setColor(0x00000000);
                    g.fillRect(0, 0, screenWidth, screenHeight);    
                    g.setColor(255, 255, 255);
                    g.drawString(returnHint, screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                    g.fillRect(0, (screenHeight >> 1) - 15, screenWidth, 2);
                    g.fillRect(0, (screenHeight >> 1) + 20, screenWidth, 2);
                    hintTimer++;
                } else {
                    hintTimer = 0;
                    phaseCounter++;
                }
            }
        } else {
            phaseCounter++;
        }

        // Keys are cleared so a press made during the wipe does not act on the next screen.
        if(phaseCounter >= 25) { 
            pendingKey = 0;
            heldKey = 0;
            switch(transitionKind) {
                // Kinds 5 and 11 lead into the level's opening dialog and then play.
                case 5:  
                case 11:
                    wipeUp = 0;
                    wipeDown = 500;   
                    fadeIn = false;  
                    phaseCounter = 0;  
                    screenState = 13;          
                    afterDialogState = 10;
                    break;
                case 14:
                    // firstEntry makes the level change happen once, although this case can run
                    // for several frames (phaseCounter 25-29). Progression: 1 to 3 and 3 to 4
                    // through triggers 70-75, 4 to 7, 6 to 7; level 7 ends the game.
                    if(firstEntry) {
                        firstEntry = false;
                        if(currentLevel == 1 || currentLevel == 5) {
                            playerSavedPos[0] = 0;
                            playerSavedPos[1] = 0;
                        }
                        if(currentLevel == 6)
                            currentLevel++;
                        else if(currentLevel == 4)
                            currentLevel = 7;  
                        else if(currentLevel == 1 && triggerTile >= 70 && triggerTile <= 75)
                            currentLevel = 3;
                        else if(currentLevel == 3 && triggerTile >= 70 && triggerTile <= 75)
                            currentLevel = 4;
                    }  
                    g.setClip(0, 0, screenWidth, screenHeight);  
                    g.setColor(0x00000000);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // Levels below 4 stay black through phases 25 to 29. Reaching 4 or 7, or phase
                    // 30, resets the level and goes to loading, or to the win screen at 7.
                    if(phaseCounter < 30 && currentLevel < 4) {
                        if(fadeIn) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(0x00000000);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                        }
                    } else {
                        wipeUp = 0;
                        wipeDown = 500;   
                        fadeIn = false;  
                        System.gc();
                        phaseCounter = 0;
                        resetGameState();
                        firstEntry = true;
                        if(currentLevel == 7) {
                            Assets.cache = null;
                            System.gc();  
                            currentLevel = startLevel;
                            screenState = 17;
                        } else {
                            screenState = 5;
                        }          
                    }
                    break;
                // After the lose screen, this returns to the main menu with the title tune.
                case 16: 
                    wipeUp = 0;
                    wipeDown = 500;   
                    fadeIn = false;  
                    phaseCounter = 0;
                    inputEnabled = true;
                    resetGameState();
                    Assets.clearCache();
                    Assets.clearImages();
                    stopMusic();
                    currentLevel = startLevel; 
                    System.gc();
                    loadTitleImage();
                    player = null;
                    musicTrack = 1;
                    playBgm(musicTrack);
                    screenState = 4;  
                    break;          
            }
            return;
        }        

        // Each frame of the wipe draws horizontal black lines every 8 px over a growing span.
        // Eight passes, each lagging 30 px behind the previous and shifted 1 px down, fill the
        // stripes until the covered part is solid. After 5 frames wipeUp is 100, so passes 0 to 3
        // reach 100, 70, 40 and 10. wipeDown does the same upward from y 256 as it shrinks.
        if(phaseCounter > 0 && phaseCounter < 25) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x00000000);
            if(wipeOut) {                  
                wipeUp = wipeUp + 20;
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0, 0, 0);
                for(int y = 0; y < wipeUp; y += 8) {           
                    g.drawLine(0, y, screenWidth, y );
                }
                if(wipeUp > 30) {
                    for(int y = 0 ; y < wipeUp - 30 ; y += 8) {
                        g.drawLine(0, y + 1, screenWidth, y + 1 );  
                    }
                }
                if(wipeUp > 60) {
                    for(int y = 0 ; y < wipeUp - 60 ; y += 8) {
                        g.drawLine(0, y + 2, screenWidth, y + 2 );   
                    }
                }
                if(wipeUp > 90) {
                    for(int y = 0 ; y < wipeUp - 90 ; y += 8) { 
                        g.drawLine(0, y + 3, screenWidth, y + 3 );  
                    }
                }
                if(wipeUp > 120) {
                    for(int y = 0 ; y < wipeUp - 120 ; y += 8) {  
                        g.drawLine(0, y + 4, screenWidth, y + 4 );  
                    }
                }
                if(wipeUp > 150) {
                    for(int y = 0 ; y < wipeUp - 150 ; y += 8) {  
                        g.drawLine(0, y + 5, screenWidth, y + 5 );   
                    }
                }
                if(wipeUp > 180) {
                    for(int y = 0 ; y < wipeUp - 180 ; y += 8) {   
                        g.drawLine(0, y + 6, screenWidth, y + 6 );
                    }
                }
                if(wipeUp > 210) {         
                    for(int y = 0 ; y < wipeUp - 210 ; y += 8) { 
                        g.drawLine(0, y + 7, screenWidth, y + 7 );  
                    }
                }
            } else { 
                wipeDown -= 20;
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0, 0, 0);
                for(int y = 0; y < wipeDown; y += 8) {          
                    g.drawLine(0, (screenHeight + screenWidth) - y, screenWidth, (screenHeight + screenWidth) - y);
                }
                if(wipeDown > 30) {
                    for(int y = 0 ; y < wipeDown - 30 ; y += 8) {    
                        g.drawLine(0, (screenHeight + screenWidth) - y + 1, screenWidth, (screenHeight + screenWidth) - y + 1 );   
                    }
                }
                if(wipeDown > 60) {
                    for(int y = 0 ; y < wipeDown - 60 ; y += 8) {  
                        g.drawLine(0, (screenHeight + screenWidth) - y + 2, screenWidth, (screenHeight + screenWidth) - y + 2 );    
                    }
                }
                if(wipeDown > 90) {
                    for(int y = 0 ; y < wipeDown - 90 ; y += 8) {
                        g.drawLine(0, (screenHeight + screenWidth) - y + 3, screenWidth, (screenHeight + screenWidth) - y + 3 );  
                    }
                }
                if(wipeDown > 120) {
                    for(int y = 0 ; y < wipeDown - 120 ; y += 8) {   
                        g.drawLine(0, (screenHeight + screenWidth) - y + 4, screenWidth, (screenHeight + screenWidth) - y + 4 );  
                    }
                }
                if(wipeDown > 150) {
                    for(int y = 0 ; y < wipeDown - 150 ; y += 8) {    
                        g.drawLine(0, (screenHeight + screenWidth) - y + 5, screenWidth, (screenHeight + screenWidth) - y + 5 );  
                    }
                }
                if(wipeDown > 180) {
                    for(int y = 0 ; y < wipeDown - 180 ; y += 8) {
                        g.drawLine(0, (screenHeight + screenWidth) - y + 6, screenWidth, (screenHeight + screenWidth) - y + 6 );    
                    }
                }
                if(wipeDown > 210) {    
                    for(int y = 0 ; y < wipeDown - 210 ; y += 8) {   
                        g.drawLine(0, (screenHeight + screenWidth) - y + 7, screenWidth, (screenHeight + screenWidth) - y + 7 );  
                    }
                }                               
            }
        }                       
    }

    /**
     * The label shows for 30 frames, with the 31st switching phase. strings[8] then scrolls for 80
     * frames. After that, the level, player, caches and asset maps are dropped and the main menu
     * comes back with the title tune.
     */
    private final void drawWinScreen(Graphics g) {
        if (winPhase) {
            winTimer++;
            if (winTimer > 30) {
                winPhase = false;
                winTimer = 0;
            } else {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(255, 0, 0);
                g.drawString("胜利", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
            }
        } else {
            winTimer++;
            if (winTimer > 80) {
                resetGameState();
                if (player != null) {
                    player = null;
                    playerData = null;
                }
                Assets.cache = null;
                Assets.images = null;
                System.gc();
                winTimer = 0;
                winPhase = true;                
                loadTitleImage();
                pendingKey = 0;
                heldKey = 0;
                screenState = 4;
                musicTrack = 1;
                playBgm(musicTrack);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawScrollingText(g, strings[8], 0xffffff, screenWidth - 10, screenWidth - 10, 5, 3 * screenWidth >> 2);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight >> 2);
                g.fillRect(0, 3 * screenHeight >> 2, screenWidth, screenHeight >> 2);
            }
        }
    }

    /**
     * The label shows for 20 frames. Then the saved position is cleared and the kind-16 wipe leads
     * back to the menu.
     */
    private final void drawLoseScreen(Graphics g) { 
        phaseCounter++;
        if(phaseCounter > 20) {
            dialogIndex = 0;
            System.gc();
            phaseCounter = 0;
            wipeOut = true;
            transitionKind = 16;
            screenState = 15;
            playerSavedPos[0] = 0;
            playerSavedPos[1] = 0;
            g.setColor(0x00000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(255, 0, 0);
            g.drawString("游戏失败", screenWidth >> 1, screenHeight >> 1 , Graphics.TOP | Graphics.HCENTER);
        }
    }    

    /**
     * The store keeps exactly one record. An existing store is deleted and recreated, so the new
     * record gets id 1, which loadGame reads back. The layout is 11 big-endian ints (44 bytes):
     * level, health, energy, x, y, facing, a constant 0, saved x, saved y, bossState, timeLeftMs.
     */
    private boolean saveGame() {
        recordStore = null;  
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            if(recordStore.getNumRecords() > 0) {
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore(recordStoreName);
                recordStore = RecordStore.openRecordStore(recordStoreName, true);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(currentLevel);
            // Needs a non-null player; otherwise the exception path reports failure.
            out.writeInt(player.health);
            out.writeInt(player.energy);
            out.writeInt(player.posX);
            out.writeInt(player.posY);
            out.writeInt(player.facing);
            out.writeInt(0);
            out.writeInt(playerSavedPos[0]);
            out.writeInt(playerSavedPos[1]); 
            out.writeInt(bossState);
            out.writeInt(timeLeftMs);
            byte record[] = bytes.toByteArray();
            recordStore.addRecord(record, 0, record.length);
            bytes.close();
            out.close();
            recordStore.closeRecordStore();
            return true;
        }
        catch(Exception exception) {
            exception.printStackTrace();   
            return false;
        }
    }                      

    /**
     * The store is opened with create set, so a missing store is created empty and reported as no
     * save. The single record is read by id 1.
     */
    private boolean loadGame() {
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            if(recordStore.getNumRecords() == 0) {
                recordStore.closeRecordStore();
                return false;  
            }
            byte record[] = recordStore.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);
            // savedValues follows the order written by saveGame: [0] level, [1] health, [2] energy,
            // [3]/[4] position, [5] facing, [6] the constant 0, [7]/[8] saved position, [9]
            // bossState. The eleventh int is the timer. A shorter record throws, and loading
            // reports failure.
            savedValues = new int[10];
            for(int i = 0; i < 10; i++) 
                savedValues[i] = in.readInt();
            savedTimer = in.readInt();
            recordStore.closeRecordStore();
            playerSavedPos[0] = savedValues[7]; 
            playerSavedPos[1] = savedValues[8];
            bossState = savedValues[9];
            // A save taken in bossState 3 restores retryCount 2, which makes the dialogs of levels
            // 2 and 4 skip.
            if(bossState == 3) {
                retryCount = 2;
            } 

            return true;
        }
        catch(Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * Map file layout: an unsigned width byte, an unsigned height byte, then five layers of
     * width*height unsigned bytes in this order: ground, middle, overlay, collision, object. A 40x10 map
     * has 400 bytes per layer and 2002 bytes in all. Level 3 reuses Map1.bin.
     */
    private void loadMap(int levelNumber) {

        try {
            int mapNumber = levelNumber;
            if(levelNumber == 3) mapNumber = 1;
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/Map" + mapNumber + ".bin")); 

            // read() returns an unsigned byte, so each map side is 0 to 255 tiles. levelCols and
            // levelRows are kept equal to the stride and height.
            mapStride= in.read(); 
            levelCols = mapStride;
            mapHeight= in.read(); 
            levelRows = mapHeight;

            int mapSize = mapStride * mapHeight;

            groundLayer = readLayer(in, mapSize, mapStride, mapHeight);
            middleLayer = readLayer(in, mapSize, mapStride, mapHeight);
            overlayLayer = readLayer(in, mapSize, mapStride, mapHeight);
            collisionLayer = readLayer(in, mapSize, mapStride, mapHeight);
            objectLayer = readLayer(in, mapSize, mapStride, mapHeight);
            in.close();
            mapPixelWidth = levelCols * 12;
            mapPixelHeight = levelRows * 12;
            // Loads the tile sheet if it is absent, choosing it the same way as loadMapImage.
            if(tileImage == null) {
                try {

                    switch(currentLevel) {                
                    case 1: 
                    case 3:
                        tileImage = Image.createImage("/map11.png");
                        break;
                    case 4: 
                        tileImage = Image.createImage("/map41.png");
                        break; 
                    }
                    System.gc();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The arrow image is loaded again with every map, since resetGameState drops it.
            arrowImage = Image.createImage("/arrow.png");  

        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    // Reads one layer of unsigned byte tile values
    private short[] readLayer(DataInputStream reader, int tilesInLayer, int columns,int rows) {
        try {
            short[] tiles = new short[tilesInLayer];
            for(int i = 0; i < tilesInLayer; i++) {
                // readByte is signed, so 256 is added to negative values to get 0 to 255: -56
                // becomes 200.
                tiles[i] = (short)reader.readByte();
                if(tiles[i] < 0) tiles[i] += 256;
            }
            return tiles;
        }
        catch(Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    private Image arrowImage;   
    private int arrowBlink = 0;

    /**
     * Checks only the column under the player's x, in every row. A type above 100 is picked up
     * only in player states 2 or 4 relative to facing: it sets storyActive and clears the cell, so
     * each is taken once.
     */
    public final void handlePickups() {
        int col;
        if((col = player.posX / 12) < 0) col = 0;
        for(int row = 0; row < levelRows; row++) {
            if(objectLayer[row * mapStride + col] > 100) {
                if(player.animIndex == 2 + player.facing || player.animIndex == 4 + player.facing) {
                    player.storyActive = true;
                    objectLayer[row * mapStride + col] = 0;
                    break;
                }
            }
        }        
    }

    /**
     * Exit type last stepped on. In the kind-14 transition it chooses the next level; 71 and 74
     * skip the closing dialog of levels 1 and 5, and 72 shows returnHint when level 1 is left.
     */
    public static int triggerTile = 0;

    /**
     * Position on level 1 or 5, written every play frame by checkTriggerTile. It is used as the
     * re-entry point and to skip the opening dialog, and a value of (0, 0) means a fresh start.
     */
    private int playerSavedPos[] = {0, 0};
    /**
     * Above 1, it skips the dialogs of levels 2 and 4. loadGame sets it to 2 for saves taken in
     * bossState 3.
     */
    private int retryCount = 0;
    /**
     * Makes the level change in the kind-14 transition happen once; it is set again after the
     * reset.
     */
    private boolean firstEntry = true;

    /**
     * Types 70-79 mark exits. The type is kept in triggerTile, which later picks the next
     * level and which dialogs are skipped. Negative cells clamp to 0; positions past the map clear
     * onExit.
     */
    public final void checkTriggerTile() {
        // On levels 1 and 5 the current position is saved every frame, before the exit check.
        if(currentLevel == 1 || currentLevel == 5) {
           playerSavedPos[0] = player.posX;
           playerSavedPos[1] = player.posY;   
        }
        int col;
        int row;        
        col = player.posX/12;
        row = player.posY/12;
        if(col < 0) col = 0;
        if(row < 0) row = 0;
        if(row < levelRows && col < levelCols) {
            if(objectLayer[row * mapStride + col] >= 70 && objectLayer[row * mapStride + col] < 80) { 
                triggerTile = objectLayer[row * mapStride + col];
                player.onExit = true;
            } else player.onExit = false;
        } else player.onExit = false;
    }
}
