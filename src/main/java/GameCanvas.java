/*
 * Runs the game's whole screen flow on a MIDP full-screen Canvas. A loop thread in run repaints at
 * a paced rate, and paint drives a state machine of numbered screens: logo sequence, sound prompt,
 * loading bar, title, main menu, save and load list, volume, help, about, scrolling intro, the
 * in-game screen, two screens fed by ProgressData, pause and exit. Each frame paint takes the
 * latest key press and any queued releases, runs the leave hook of the old state and the enter
 * hook of the new one when nextState differs from currentState, then ticks and draws; handlers
 * switch screens only by writing nextState. Most state is static and shared: image ids loaded
 * through ImageStore, the record store (settings in record 2, a 50-byte save table in record 3,
 * session data in records 4 to 8), the play-time stopwatch and the scroll position. The in-game
 * state hands ticks, drawing and keys to GameSession, and while a purchase is pending the state
 * machine freezes and only a progress popup is updated.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * Held statically so the loop can call destroyApp(true) when run ends; the constructor also
     * hands it to Overlay and ProgressData.
     */
    public static Main midlet;
    Display display;
    public static Random random;
    /**
     * Loop flag for run. stopGame clears it, after which run exits and destroys the MIDlet. start
     * sets it but does not create a thread.
     */
    public boolean running;
    /**
     * Set by hideNotify and cleared by showNotify on the system's thread, and read by the loop
     * thread, which is why it is volatile. While it is true the loop does no timing, repaint or
     * tick.
     */
    public volatile boolean paused;

    /**
     * Frames spent in the current state. enterState resets it to 0 on every state change, tick
     * raises it by 1 before the state's tick handler runs, and after 2520 it wraps to 0. Handlers
     * use it for periodic work, for example frameTick % 50 in tickBest and frameTick % 2 in
     * tickIntro.
     */
    public static int frameTick;
    /**
     * Per-state timer whose sign carries meaning. The logo screen counts it up as a frame counter.
     * The menu-style screens treat a positive value as an outgoing wipe counting down and a
     * negative value as a fade-in counting up to 0, and they ignore keys until it is 0. The exit
     * screen counts it down to 0 and then stops.
     */
    public static int stateTimer;

    public static int titleBottomId = -1;
    public static int titleTopId = -1;
    public static int cmdBarId = -1;
    public static int cmdIconId = -1;
    public static int selectedIndex = -1;

    public static int mode = -1;
    public static int levelUpId = -1;
    public static int word1Id = -1;
    public static int n1Id = -1;
    public static int n2Id = -1;
    public static int n3Id = -1;
    public static int backgroundId = -1;
    public static int itemId = -1;
    public static int menuBgId = -1;
    public static int menuId = -1;
    public static int ui0Id = -1;
    public static int spareId = -1;
    public static int miniMapId = -1;
    public static int miniMapIconId = -1;
    public static int ui2Id = -1;
    public static int unusedId = -1;
    public static int[] cacheA;
    public static int questLabelId;
    public static int[] cacheB;
    public static int[] nameIds;
    /**
     * State requested by a handler. A value written by a key handler takes effect later in the
     * same paint, because leaveState and enterState run right after handleKeys. A value written by
     * a tick handler takes effect on the next paint.
     */
    public static int nextState;
    /**
     * State whose handlers run this frame; it changes only in enterState. The constructor starts
     * it at -1 and nextState at -2, so the first frame sees a change and enters the logo screen.
     */
    public static int currentState;
    /**
     * State that was current before the last change; the pause screen returns to it. Enter hooks
     * that test currentState == -10 are seeing a return from pause and skip their reset.
     */
    public int previousState;
    /**
     * State to switch to once a wipe countdown reaches 1. tickMenu, tickSoundSettings, tickHelp
     * and tickAbout copy it into nextState. Several key handlers set it and nextState together,
     * which skips the wipe.
     */
    public int wipeTarget;
    public static ImageStore resourceCache;
    public static GameSession session;
    public static MessageBox messageBox;
    public static SoundManager soundManager;
    public static RecordStore recordStore;
    /**
     * Tells enterGame whether to load a save row (true) or start a new game (false). The menu's
     * load entry and the load confirmation set it; the new-game entry clears it.
     */
    public boolean loadingSave;
    /**
     * Contents of record 2: byte 0 is the stored volume level and byte 1 is the first-run flag,
     * written as 1 whenever a new game starts.
     */
    public static byte[] saveData;
    /**
     * Holds the five save rows of the records screen and also acts as a text store: addText
     * returns an id that drawText paints and release frees. The best screen uses this for its
     * notice line.
     */
    public static RecordList recordList;
    /**
     * Index into menuItems, not a menu item code; onMenuKey keeps it between 0 and menuCount - 1
     * without wrapping.
     */
    public int menuSelected;
    /**
     * Records-screen sub-state: 0 is the row list, 1 the option popup built from options, 2 the
     * confirmation or notice message. Both key handling and drawing switch on it.
     */
    public byte subState;
    public static Font fontMain;
    public static Font fontMedium;
    /**
     * Vertical offset that centres a fontMain line inside a lineSpacing-tall row: (lineSpacing -
     * lineHeight) >> 1.
     */
    public static int textBaseline;
    public static int lineHeight;
    /**
     * Row height used by lists and popups: at least 20, and at least the font height plus 2. It is
     * stored as a byte, so it fits fonts up to 125 px.
     */
    public static byte lineSpacing;
    /**
     * Read position in queuedKeyCodes while handleKeys forwards releases; reset to 0 at the start
     * of every handleKeys.
     */
    private int inputIndex;
    /**
     * Key releases collected by keyReleased since the last frame. At most five are kept and later
     * ones are dropped. handleKeys empties the queue every frame, whether or not the state uses
     * releases.
     */
    private int queuedKeys;
    private int[] queuedKeyCodes;
    /**
     * Latest mapped key press. A newer press before the next frame replaces it, so at most one
     * press per frame reaches a handler. handleKeys sets it back to -1, and any negative value
     * means no press.
     */
    private int pendingKey;
    /**
     * True when sound is on. It is chosen on the sound prompt and later derived from the volume
     * (on when the volume is above 0). playMusicState does nothing while it is false.
     */
    public static boolean soundOn;
    /**
     * Music playback flag used by playMusicState. 1 means the loop is playing; 0 and 2 both mean
     * stopped, and playMusicState(1) starts the loop from either.
     */
    public static byte musicState;
    /**
     * Volume from 0 to 11, as limited by onSoundSettingKey, and stored in saveData[0].
     */
    public static byte volumeLevel;
    public static byte titleVariant;
    /**
     * True from the moment enterGame sets up or loads a game until enterTitle or the load
     * confirmation clears it. Several screens use it to choose between drawing the game or the
     * menu behind them. enterGame uses it to choose between a full setup and a resume.
     */
    public static boolean hasSession;
    /**
     * Start time of the frame being run, taken at the top of each loop pass.
     */
    private static long nowMillis;
    /**
     * Start of the play-time interval now being counted. Play time is playedMillis + (lastMillis -
     * resumeMillis). Whenever the open interval is added to playedMillis, resumeMillis is moved to
     * lastMillis so the same time is not counted twice.
     */
    private static long resumeMillis;
    /**
     * Play time banked so far, in milliseconds. It is saved in a save row as eight bytes and
     * restored when that row is loaded.
     */
    public static long playedMillis;
    /**
     * Menu animation counters. menuDelay is the frames left in the current phase, and menuScroll
     * is the phase length, so menuScroll - menuDelay is the frames elapsed. menuStep is the pixels
     * the title moves per frame in phase 0, and menuPhase is the phase itself.
     */
    public int menuDelay;
    public int menuStep;
    public int menuPhase;
    public int menuScroll;
    /**
     * Set only when a menu entry is confirmed. tickMenu acts on the chosen entry at the end of
     * phase 3 only while this is true, and setupMenu clears it.
     */
    private boolean menuReady;
    public byte exitCode;
    /**
     * Pixel scroll offset shared by the help, about, records-message and intro text boxes; it is
     * subtracted from the box's y when painting.
     */
    public static int scrollOffset;
    /**
     * Reused per screen: the intro stage (0 to 2), the page passed to paintWrapped on the
     * more-games screen, and the link index on the best screen.
     */
    public static int stageIndex;
    /**
     * Scroll velocity in pixels per frame for help, about and the records message. scrollBy
     * changes it in steps of 2 within -4 to 4, and tickScroll applies it until an end is reached.
     */
    public static byte scrollSpeed;
    public int itemStart;
    public int loadIndex;
    /**
     * True while key 5 is held on the intro, which doubles the text speed; the key's release
     * clears it.
     */
    public boolean fastScroll;
    public static int fadeStep;
    /**
     * Time of the last loop pass. The play-time stopwatch reads this instead of the clock, so it
     * can lag real time by up to one frame.
     */
    public static long lastMillis;
    /**
     * While true, the loop skips its frame wait, so loadStep runs as fast as frames can be drawn.
     * It is set on entering the loading state and cleared on leaving it.
     */
    public boolean loadingActive;
    /**
     * Records-screen mode: 0 offers saving and deleting, 1 offers loading. It also picks the
     * screen title from saveLoadOptions.
     */
    public byte menuKind;
    /**
     * In-memory copy of record 3. It is written back in full after every save or delete, and
     * setupMenu checks it to decide whether the load entry appears.
     */
    public byte[] saveSlots;
    /**
     * Index into options for the records popup; each popup opens with its last entry selected.
     */
    public static int selectedOption;
    /**
     * Mirror of saveData[1] == 1; set true again whenever a new game starts.
     */
    public static boolean firstRun;
    private String[] itemNames;
    private int[] itemWidths;
    /**
     * Entries of the records popup. It is null when the message in sub-state 2 has no popup behind
     * it, as with the leave-without-saving question.
     */
    private String[] options;
    /**
     * When true and a session exists, the records screen fills its background black instead of
     * drawing the game frame, and backing out of the save list asks before leaving. It is cleared
     * whenever the records screen is left.
     */
    public static boolean blankScreen;
    public static int[] pageOffsets;
    /**
     * Half of lineSpacing, used as the size of the scroll arrows.
     */
    public static int halfLine;
    public Runtime runtime;
    /**
     * Logical panel size inside the fixed 240×320 drawing area. Shift binds more loosely than
     * minus, so screenLeft = (240 - 176) >> 1 = 32 and screenTop = (320 - 220) >> 1 = 50, which
     * centres the panel.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 220;
    public static int screenLeft = 240 - screenWidth >> 1;
    public static int screenTop = 320 - screenHeight >> 1;
    /**
     * Inner margin in pixels, often used doubled (8) or quadrupled (16) through shifts.
     */
    public static int pad = 4;
    public static Overlay overlay;
    /**
     * -1 when no purchase is running. Any other value makes paint skip input, state changes and
     * ticks, and count down overlay.sendProgress until the session's endPurchase runs.
     */
    public static int pendingPurchase;
    public static int overlayId;
    /**
     * Source of the link entries shown on the more-games and best screens. Its hasLink and
     * linkCount decide which menu entries and soft keys appear.
     */
    public static ProgressData progress;
    /**
     * Number of used entries in menuItems; the array may be longer.
     */
    public int menuCount;
    /**
     * Menu entry codes in display order. A code picks the action in tickMenu and also the 16-px
     * row of the menu label strip to draw.
     */
    public int[] menuItems;
    /**
     * Id of the optional best_N image for the link being shown, or -1 when there is none. When an
     * image is present, the text box is made shorter by its height.
     */
    public int bestImageId = -1;
    /**
     * Text-store id of the notice line on the best screen; leaveBest releases it.
     */
    public int warningIndex = -1;
    /**
     * Two-by-two frame sheet for the animated soft keys 10 and 11. setupMenu loads it and
     * enterGame frees it.
     */
    public static int hotId = -1;
    public static int pageIndex;
    public static int[] slotTextIds;
    public static KeyMapper keyMap = new KeyMapper();
    /**
     * Frame-time statistics. run adds each positive frame interval to sampleMillis and counts it;
     * whenever frameTick is a multiple of 10, it stores the average in avgFrameMillis and starts
     * over.
     */
    public long sampleMillis;
    public byte sampleCount;
    public long avgFrameMillis;

    /**
     * Creates the shared services every state assumes (fonts and line metrics, image cache,
     * message box, record list, sound, overlay, progress data, random source) and sets the
     * starting states. It must finish before the first paint.
     */
    public GameCanvas(Main midlet, Display display) {
        this.display = display;
        GameCanvas.midlet = midlet;
        GameCanvas.currentState = -1;
        GameCanvas.nextState = -2;
        this.previousState = GameCanvas.currentState;
        this.queuedKeys = 0;
        this.queuedKeyCodes = new int[5];
        this.fontMain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // Worked example: a small font 14 px tall gives lineSpacing max(20, 16) = 20, textBaseline
        // (20 - 14) >> 1 = 3 and halfLine 10. An 18-px font gives 20, 1 and 10.
        lineHeight = fontMain.getHeight();
        lineSpacing = (byte)Math.max(20, this.lineHeight + 2);
        GameCanvas.textBaseline = (this.lineSpacing - this.fontMain.getHeight() >> 1);
        this.halfLine = this.lineSpacing >> 1;
        this.resourceCache = new ImageStore();
        GameCanvas.hasSession = false;
        GameCanvas.blankScreen = false;
        this.messageBox = new MessageBox();
        this.messageBox.setLine(0, GameStrings.characterNameList[0]);
        this.messageBox.setLine(1, GameStrings.characterNameList[4]);
        this.messageBox.setFont(this.fontMain);
        this.recordList = new RecordList();
        // musicState starts at 0 and becomes 2 when checkSound(titleVariant, 6) returns true. Both
        // count as not playing, so the first playMusicState(1) starts the loop either way.
        musicState = 0;
        titleVariant = 1;
        this.soundManager = new SoundManager();
        if (GameCanvas.soundManager.checkSound(this.titleVariant, 6)) {
            musicState = 2;
        }
        this.exitCode = 0;
        // Full-screen mode hides the system soft-key area; the game paints its own soft keys
        // through paintSoftKey.
        this.setFullScreenMode(true);
        cmdBarId = ImageStore.idFor("cmd");
        cmdIconId = ImageStore.idFor("cmdIcon");
        // The command bar and icon strip are retained for the whole run, because paintSoftKey
        // draws them in most states without loading anything first.
        this.resourceCache.retain(this.cmdBarId);
        this.resourceCache.retain(this.cmdIconId);
        this.loadingActive = false;
        GameCanvas.overlay = new Overlay(midlet, "MonkeyKing", 1, GameStrings.purchasePrompts.length);
        GameCanvas.pendingPurchase = -1;
        GameCanvas.overlayId = -1;
        GameCanvas.progress = new ProgressData(midlet);
        GameCanvas.random = new Random();
        this.runtime = Runtime.getRuntime();
        // Only sets the loop flags; the loop itself starts when this Runnable is run on a thread.
        this.start();
    }

    /**
     * Frees per-game data and images. Every path that calls it calls stopGame right afterwards,
     * which ends the loop.
     */
    public void releaseCaches() {
        GameCanvas.cacheA = null;
        GameCanvas.cacheB = null;
        if (GameCanvas.session != null) {
            GameCanvas.session.close();
            GameCanvas.session = null;
        }
        this.resourceCache.releaseAll();
    }

    public void start() {
        this.running = true;
        this.paused = false;
    }

    /**
     * Ends the loop after the current pass; run then calls destroyApp(true).
     */
    public void stopGame() {
        this.running = false;
    }

    /**
     * Called by the system when the canvas is hidden. It stops the frame loop and halts music
     * without rewinding. During a game it also banks play time and clears input so that no key
     * stays held.
     */
    protected void hideNotify() {
        this.paused = true;
        if (GameCanvas.soundOn) {
            this.playMusicState((byte) 2);
        }
        if (GameCanvas.hasSession) {
            // Clears the session's four held-key slots, its pending key count and the fire flag,
            // so a key released while the canvas was hidden does not stay down when play resumes.
            for (int slot = 3; slot >= 0; --slot) {
                session.heldKeys[slot] = 0;
            }
            session.pendingCount = 0;
            GameSession.fireHeld = false;
            // Banks the open interval up to lastMillis, the time of the last frame before hiding;
            // showNotify later restarts resumeMillis.
            playedMillis += GameCanvas.lastMillis - GameCanvas.resumeMillis;
            // In session state 41 the next frame switches to the pause screen (-10). Its key 10
            // returns to the state recorded in previousState.
            if (session.state == 41) {
                nextState = -10;
            }
        }
    }

    /**
     * Restarts the play-time stopwatch from now, so the time the canvas was hidden is not
     * counted, and the interval already counted in hideNotify is not added again.
     */
    protected void showNotify() {
        this.paused = false;
        if (GameCanvas.hasSession) {
            GameCanvas.resumeMillis = GameCanvas.lastMillis = System.currentTimeMillis();
        }
    }

    /**
     * Frame loop. Each unpaused pass samples the time and updates the frame-time average. It then
     * paints synchronously through repaint and serviceRepaints, which is where input, state
     * changes and ticks happen, and finally paces the frame.
     */
    public void run() {
        while (this.running) {
            if (!this.paused) {
                GameCanvas.nowMillis = System.currentTimeMillis();
                // Whenever frameTick is a multiple of 10, the collected intervals are averaged;
                // the sampleCount > 0 check avoids dividing by zero right after a reset. Three
                // intervals of 60, 62 and 64 ms give avgFrameMillis 62.
                if (GameCanvas.frameTick % 10 == 0 && this.sampleCount > 0) {
                    this.avgFrameMillis = this.sampleMillis / this.sampleCount;
                    this.sampleMillis = 0L;
                    this.sampleCount = 0;
                }
                // Only positive intervals count, so a clock that has not advanced since the last
                // pass adds no zero sample.
                if (GameCanvas.nowMillis - GameCanvas.lastMillis > 0L) {
                    this.sampleMillis += GameCanvas.nowMillis - GameCanvas.lastMillis;
                    ++this.sampleCount;
                }
                // lastMillis is also the timestamp the play-time stopwatch uses.
                GameCanvas.lastMillis = GameCanvas.nowMillis;
                this.repaint();
                // serviceRepaints blocks until paint has run, so the frame's work is finished
                // before pacing starts.
                this.serviceRepaints();
                // Pacing: the loop busy-yields until 52 ms have passed since the frame began, then
                // sleeps 10 ms, so a normal frame takes at least about 62 ms. A frame that already
                // took 70 ms gets only the 10 ms sleep. While loading, both waits are skipped.
                if (!this.loadingActive) {
                    while (System.currentTimeMillis() - GameCanvas.nowMillis < 52L) {
                        Thread.yield();
                    }
                    try {
                        Thread.sleep(10L);
                    }
                    catch (Exception ignored) {}
                }
            }
        }
        // Reached only after stopGame clears running.
        GameCanvas.midlet.destroyApp(true);
    }

    /**
     * Enter-hook dispatcher; it does nothing when no change is requested. Otherwise it runs the
     * new state's setup while currentState still names the old state, which lets a setup tell
     * where it came from (enterTitle fades in only after loading, for instance). It then records
     * previousState and switches.
     */
    public void enterState() {
        if (GameCanvas.nextState == -7 && GameCanvas.hasSession) {
            GameCanvas.session.resetGame();
        }
        if (GameCanvas.nextState == GameCanvas.currentState) {
            return;
        }
        // Leaving the game state clears the session's held keys, pending key count and fire flag.
        // Releases are forwarded only in the game and intro states, so a key held across the
        // switch would otherwise stay down.
        if (GameCanvas.currentState == -7) {
            for (int slot = 3; slot >= 0; --slot) {
                session.heldKeys[slot] = 0;
            }
            session.pendingCount = 0;
            GameSession.fireHeld = false;
        }
        // Every state starts counting frames from 0.
        GameCanvas.frameTick = 0;
        switch (GameCanvas.nextState) {
            case -13:
                this.setupBest();
                break;
            case -12:
                this.setupMoreGames();
                break;
            case -11:
                this.setupRecords();
                break;
            case -9:
                this.startExit();
                break;
            case -8:
                this.showExitPrompt();
                break;
            case -7:
                this.enterGame();
                break;
            case -6:
                this.setupMenu();
                break;
            case -5:
                this.enterTitle();
                break;
            case -4:
                this.loadResources();
                break;
            case -3:
                this.setupSoundPrompt();
                break;
            case -2:
                this.resetTimer();
                break;
            case 1:
                this.setupHelp();
                break;
            case 2:
                this.enterSoundSettings();
                break;
            case 3:
                this.setupIntro();
                break;
            case 4:
                this.setupAbout();
                break;
        }
        this.previousState = GameCanvas.currentState;
        GameCanvas.currentState = GameCanvas.nextState;
    }

    /**
     * Advances the frame counter and then runs the current state's per-frame logic.
     */
    public void tick() {
        // 2520 is a multiple of every number from 1 to 10, so periodic checks such as % 2 and % 10
        // stay in step across the wrap, except that 2520 and 0 both count as hits. A check such as
        // % 50 is not aligned with it.
        if (GameCanvas.frameTick < 2520) {
            ++GameCanvas.frameTick;
        } else {
            GameCanvas.frameTick = 0;
        }
        switch (GameCanvas.currentState) {
            case -13:
                this.tickBest();
                break;
            case -12:
                this.tickMoreGames();
                break;
            case -11:
                this.tickRecords();
                break;
            case -10:
                this.tickPaused();
                break;
            case -9:
                this.tickExit();
                break;
            case -8:
                this.tickExitPrompt();
                break;
            case -7:
                this.tickSession();
                break;
            case -6:
                this.tickMenu();
                break;
            case -5:
                this.tickTitle();
                break;
            case -4:
                this.loadStep();
                break;
            case -3:
                this.tickSoundPrompt();
                break;
            case -2:
                this.playLogoFrame();
                break;
            case 1:
                this.tickHelp();
                break;
            case 2:
                this.tickSoundSettings();
                break;
            case 3:
                this.tickIntro();
                break;
            case 4:
                this.tickAbout();
                break;
            default:
                break;
        }
    }

    /**
     * Per-frame order is fixed: read input for the current state, run the leave hook of the
     * current state (leaveState), run the enter hook of the next state (enterState), then tick and
     * draw. Swapping these would deliver keys to a state that has already been torn down.
     */
    protected void paint(Graphics graphics) {
        // While pendingPurchase is not -1 the state machine is frozen. No input is handled and no
        // tick runs; only the overlay counter moves and the session may draw.
        if (GameCanvas.pendingPurchase != -1) {
            // The counter falls by one per frame. The session's endPurchase runs when the counter
            // reaches 0, when the overlay reports finished, or when tryDismiss returns false;
            // otherwise the wait goes on.
            GameCanvas.overlay.sendProgress--;
            if (GameCanvas.overlay.sendProgress == 0 || GameCanvas.overlay.finished || !GameCanvas.overlay.tryDismiss()) {
                GameCanvas.session.endPurchase();
            }
        } else {
            this.handleKeys();
            this.leaveState();
            this.enterState();
            this.tick();
        }
        // Drawing always runs, even while frozen. The exit state -9 has no painter, so nothing new
        // is drawn on that frame.
        switch (GameCanvas.currentState) {
            case -13:
                this.paintBest(graphics);
                break;
            case -12:
                this.paintMoreGames(graphics);
                break;
            case -11:
                this.paintRecords(graphics);
                break;
            case -10:
                this.paintPaused(graphics);
                break;
            case -8:
                this.paintExitPrompt(graphics);
                break;
            case -7:
                this.paintSession(graphics);
                break;
            case -6:
                this.paintMenu(graphics);
                break;
            case -5:
                this.paintTitle(graphics);
                break;
            case -4:
                this.paintLoading(graphics);
                break;
            case -3:
                this.paintSoundPrompt(graphics);
                break;
            case -2:
                this.paintLogo(graphics);
                break;
            case 1:
                this.paintHelp(graphics);
                break;
            case 2:
                this.paintSoundSettings(graphics);
                break;
            case 3:
                this.paintIntro(graphics);
                break;
            case 4:
                this.paintAbout(graphics);
                break;
            default:
                break;
        }
        // 主绘制完成后执行通用清理操作
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        graphics.setColor(0);
        // The game draws into a fixed 240×320 area at the origin. On a larger screen, the strip
        // right of x 240 and the strip below y 320 are filled black. On a 240×320 screen both
        // sizes are 0 and nothing is filled.
        graphics.fillRect(240, 0, this.getWidth() - 240, this.getHeight());
        graphics.fillRect(0, 320, this.getWidth(), this.getHeight() - 320);
        // 在主绘制完成后绘制发送进度条
        if (GameCanvas.overlay.sendProgress > 0) {
            // Popup geometry, with lineSpacing 20: height 20 + 40 + 8 = 68, x = 32 + (176 - 114) /
            // 2 = 63, y = 50 + (220 - 68) / 2 = 126.
            int panelW = 114;
            int panelH = 20 + (lineSpacing << 1) + (pad << 1);
            int panelX = screenLeft + ((screenWidth - panelW) >> 1);
            int panelY = screenTop + ((screenHeight - panelH) >> 1);

            graphics.setClip(0, 0, 240, 320);
            UiDraw.drawPopup(graphics, panelX, panelY, panelH);

            graphics.setFont(fontMain);
            graphics.setColor(0);

            // The number shown is the counter divided by 16: 48 frames left shows 3, and anything
            // under 16 shows 0.
            int total = GameCanvas.overlay.sendProgress / 16;
            graphics.drawString("发送中：" + total,
                    panelX + (panelW >> 1),
                    panelY + 20 + (((lineSpacing << 1) - lineHeight) >> 1) + textBaseline,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Leave hook for the state being exited. It runs only on the frame where nextState differs
     * from currentState, and always before the matching enter hook in enterState.
     */
    public void leaveState() {
        if (GameCanvas.nextState == GameCanvas.currentState) {
            return;
        }
        // States -10, -9, -8, 1, 2 and 4 have no leave hook.
        switch (GameCanvas.currentState) {
            case -13: {
                this.leaveBest();
                break;
            }
            case -12: {
                this.leaveMoreGames();
                break;
            }
            case -11: {
                this.leaveRecords();
                break;
            }
            case -7: {
                this.leaveGame();
                break;
            }
            case -6: {
                this.leaveMenu();
                break;
            }
            case -5: {
                this.leaveTitle();
                break;
            }
            case -4: {
                // Leaving loading restores frame pacing.
                this.setLoaded();
                break;
            }
            case -3: {
                // The sound prompt's answer is applied when the prompt is left: loadSave reads or
                // creates records 2 and 3 using soundOn.
                this.loadSave();
                break;
            }
            case -2: {
                this.clearLogo();
                break;
            }
            case 3:
                this.endIntro();
                break;
        }
    }

    /**
     * Only presses that arrive while the purchase progress counter is 0 are kept. The mapped code
     * waits in pendingKey for the next frame.
     */
    public void keyPressed(int keyCode) {
        if (GameCanvas.overlay.sendProgress == 0) {
            this.pendingKey = KeyMapper.map(keyCode);
        }
    }

    /**
     * Releases are queued rather than overwritten, so a press and a release within one frame both
     * reach the game. The queue holds five and drops the rest.
     */
    public void keyReleased(int keyCode) {
        if (this.queuedKeys < 5) {
            this.queuedKeyCodes[this.queuedKeys++] = KeyMapper.map(keyCode);
        }
    }

    /**
     * Delivers this frame's input to the current state's handlers, then discards all of it. Only
     * the game (-7) and intro (3) states take releases. States without a case (-9, -4 and the
     * initial -1) simply lose their input.
     */
    public void handleKeys() {
        this.inputIndex = 0;
        switch (GameCanvas.currentState) {
            case -13: {
                if (this.pendingKey > -1) {
                    this.onBestKey(this.pendingKey);
                    break;
                }
                break;
            }
            case -12: {
                if (this.pendingKey > -1) {
                    this.onMoreGamesKey(this.pendingKey);
                    break;
                }
                break;
            }
            case -11: {
                if (this.pendingKey > -1) {
                    this.onRecordKey(this.pendingKey);
                    break;
                }
                break;
            }
            case -10: {
                if (this.pendingKey > -1) {
                    this.onPausedKey(this.pendingKey);
                    break;
                }
                break;
            }
            case -8: {
                if (this.pendingKey > -1) {
                    this.onExitPromptKey(this.pendingKey);
                    break;
                }
                break;
            }
            case -7: {
                if (this.pendingKey > -1) {
                    this.sessionKeyPress(this.pendingKey);
                }
                while (this.inputIndex < this.queuedKeys) {
                    this.sessionKeyRelease(this.queuedKeyCodes[this.inputIndex++]);
                }
                break;
            }
            case -6: {
                if (this.pendingKey > -1) {
                    this.onMenuKey(this.pendingKey);
                    break;
                }
                break;
            }
            case -3: {
                if (this.pendingKey > -1) {
                    this.onSoundPromptKey(this.pendingKey);
                    break;
                }
                break;
            }
            case -2: {
                if (this.pendingKey > -1) {
                    this.onLogoKey(this.pendingKey);
                    break;
                }
                break;
            }
            case 1: {
                if (this.pendingKey > -1) {
                    this.onHelpKey(this.pendingKey);
                    break;
                }
                break;
            }
            case 2: {
                if (this.pendingKey > -1) {
                    this.onSoundSettingKey(this.pendingKey);
                    break;
                }
                break;
            }
            case 3: {
                if (this.pendingKey > -1) {
                    this.onIntroKey(this.pendingKey);
                }
                while (this.inputIndex < this.queuedKeys) {
                    this.onIntroKeyRelease(this.queuedKeyCodes[this.inputIndex++]);
                }
                break;
            }
            case 4: {
                if (this.pendingKey > -1) {
                    this.onAboutKey(this.pendingKey);
                    break;
                }
                break;
            }
            case -5: {
                if (this.pendingKey > -1) {
                    this.onTitleKey(this.pendingKey);
                    break;
                }
                break;
            }
        }
        this.queuedKeys = 0;
        this.pendingKey = -1;
    }

    /**
     * Enter hook of the logo state (-2). Coming back from pause keeps the timer, so the sequence
     * continues. backgroundId is cleared so the first logo frame loads without unloading anything.
     */
    private void resetTimer() {
        if (GameCanvas.currentState != -10) {
            GameCanvas.stateTimer = 0;
        }
        this.backgroundId = -1;
    }

    private void playLogoFrame() {
        // Every 30 frames the previous logo is freed and Logo<n> is loaded, with n = stateTimer /
        // 30 + 1: frame 0 loads Logo1, frame 30 Logo2, frame 60 Logo3. The first name whose image
        // slot stays null ends the sequence and requests the sound prompt.
        if (GameCanvas.stateTimer % 30 == 0) {
            if (this.backgroundId > -1) {
                ImageStore.unload(this.backgroundId);
                ImageStore.compact();
                this.backgroundId = -1;
            }
            this.backgroundId = ImageStore.idFor("Logo" + (GameCanvas.stateTimer / 30 + 1));
            this.resourceCache.retain(this.backgroundId);
            if (ImageStore.images[this.backgroundId] == null) {
                GameCanvas.nextState = -3;
            }
        }
        ++GameCanvas.stateTimer;
    }

    private void paintLogo(Graphics graphics) {
        // Nothing is drawn while the logo image slot is null, as on the frame the sequence ends.
        if (ImageStore.images[this.backgroundId] == null) {
            return;
        }
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        // Centres the logo at (240 - width) >> 1, since minus binds tighter than shift; a
        // 200-px-wide logo lands at x 20.
        graphics.drawImage(ImageStore.images[this.backgroundId],
                240 - ImageStore.images[this.backgroundId].getWidth() >> 1,
                320 - ImageStore.images[this.backgroundId].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Leave hook of the logo state; it frees the last logo before the sound prompt.
     */
    private void clearLogo() {
        ImageStore.unload(this.backgroundId);
        ImageStore.compact();
        this.backgroundId = -1;
    }

    private void onLogoKey(int key) {
    }

    /**
     * Enter hook of the loading state. It registers the ids of images used later (item, miniMap,
     * miniMapIcon, ui0, ui2, n1 to n3, levelup, word1, questlabel and the StageNames images) and
     * turns off frame pacing. The actual loading happens one id per frame in loadStep.
     */
    private void loadResources() {
        if (GameCanvas.currentState == -10) {
            return;
        }
        this.itemStart = ImageStore.count + 2;
        this.loadIndex = 0;
        GameCanvas.mode = 3;
        GameCanvas.selectedIndex = 0;
        itemId = ImageStore.idFor("item");
        miniMapId = ImageStore.idFor("miniMap");
        miniMapIconId = ImageStore.idFor("miniMapIcon");
        ui0Id = ImageStore.idFor("ui0");
        ui2Id = ImageStore.idFor("ui2");
        n1Id = ImageStore.idFor("n1");
        n2Id = ImageStore.idFor("n2");
        n3Id = ImageStore.idFor("n3");
        GameCanvas.levelUpId = ImageStore.idFor("levelup");
        GameCanvas.word1Id = ImageStore.idFor("word1");
        GameCanvas.questLabelId = ImageStore.idFor("questlabel");
        // nameIds keeps the StageNames image ids in the same order; paintRow and paintSoftKey read
        // entries 5, 8, 10 and 11.
        GameCanvas.nameIds = new int[StageNames.imageNames.length];
        for (int key = StageNames.imageNames.length - 1; key >= 0; --key) {
            GameCanvas.nameIds[key] = ImageStore.idFor(StageNames.imageNames[key]);
        }
        this.loadingActive = true;
    }

    private void setLoaded() {
        this.loadingActive = false;
    }

    /**
     * Retains one image id per frame, from 0 up to and including ImageStore.count, which takes
     * count + 1 frames. The pass after that creates the GameSession and requests the title.
     */
    private void loadStep() {
        if (this.loadIndex <= ImageStore.count) {
            this.resourceCache.retain(this.loadIndex);
            ++this.loadIndex;
        } else {
            GameCanvas.session = new GameSession(this);
            GameCanvas.nextState = -5;
        }
    }

    private void paintLoading(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setFont(this.fontMain);
        // The total is max(loadIndex, count), so the bar never passes full. With count 40, the
        // last retain leaves loadIndex at 41 and the total becomes 41 as well.
        UiDraw.drawLoadBar(graphics, this.loadIndex, Math.max(this.loadIndex, ImageStore.count));
    }

    /**
     * Enter hook of the sound prompt: timer 0 shows the question at once, and the left (on) answer
     * starts selected. Returning from pause keeps both.
     */
    private void setupSoundPrompt() {
        if (GameCanvas.currentState == -10) {
            return;
        }
        GameCanvas.stateTimer = 0;
        GameCanvas.soundOn = true;
    }

    private void tickSoundPrompt() {
        if (GameCanvas.stateTimer > 0) {
            --GameCanvas.stateTimer;
        }
    }

    /**
     * While stateTimer is positive, only a wipe is drawn. Otherwise the question and both answers
     * are drawn: left answer at x 60, right at x 180, the chosen one in the main text color and
     * the other in 4473924.
     */
    private void paintSoundPrompt(Graphics graphics) {
        graphics.setFont(fontMain);
        if (GameCanvas.stateTimer > 0) {
            UiDraw.drawWipe(graphics, 0, 0, 240, 320, 0, GameCanvas.stateTimer);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.drawString("是否打开声音？", 120, 152, Graphics.BOTTOM | Graphics.HCENTER);
            if (GameCanvas.soundOn) {
                graphics.drawString("是", 60, 168, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(4473924);
                graphics.drawString("否", 180, 168, Graphics.TOP | Graphics.HCENTER);
            } else {
                graphics.drawString("否", 180, 168, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(4473924);
                graphics.drawString("是", 60, 168, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Leave hook of the sound prompt. It opens the record store, brings records 2 and 3 into
     * memory (creating them with defaults on first launch), then applies the volume.
     */
    private void loadSave() {
        GameCanvas.recordStore = new RecordStore("MonkeyKing");
        GameCanvas.saveData = GameCanvas.recordStore.read(2);
        // No settings yet: volume 6 if sound was chosen on, otherwise 0, and the first-run flag
        // set.
        if (GameCanvas.saveData == null) {
            GameCanvas.saveData = new byte[2];
            if (GameCanvas.soundOn) {
                GameCanvas.volumeLevel = 6;
            } else {
                GameCanvas.volumeLevel = 0;
            }
            GameCanvas.saveData[0] = GameCanvas.volumeLevel;
            GameCanvas.saveData[1] = 1;
            GameCanvas.firstRun = true;
            GameCanvas.recordStore.write(2, GameCanvas.saveData);
        } else {
            // Choosing sound on never leaves it silent: a stored volume of 0 becomes 6, in memory
            // only. Choosing sound off forces volume 0 and writes it back.
            if (GameCanvas.soundOn) {
                GameCanvas.volumeLevel = GameCanvas.saveData[0];
                if (GameCanvas.volumeLevel == 0) {
                    GameCanvas.volumeLevel = 6;
                }
            } else {
                GameCanvas.volumeLevel = 0;
                GameCanvas.saveData[0] = GameCanvas.volumeLevel;
                GameCanvas.recordStore.write(2, GameCanvas.saveData);
            }
            if (GameCanvas.saveData[1] == 1) {
                GameCanvas.firstRun = true;
            } else {
                GameCanvas.firstRun = false;
            }
        }
        // A missing save table is created as 50 zero bytes, so every row reads as empty. The same
        // bytes are written to records 4 to 8, the per-row session records reached through 4 +
        // cursor.
        this.saveSlots = GameCanvas.recordStore.read(3);
        if (this.saveSlots == null) {
            this.saveSlots = new byte[50];
            GameCanvas.recordStore.write(3, this.saveSlots);
            for (int slot = 4; slot < 9; ++slot) {
                GameCanvas.recordStore.write(slot, this.saveSlots);
            }
        }
        GameCanvas.soundManager.setVolume(GameCanvas.volumeLevel);
    }

    /**
     * Keys 4 and 6 pick the left (on) or right (off) answer. Key 5 or 10 confirms and moves to
     * loading, and leaving this state runs loadSave. Keys are ignored while the timer is nonzero.
     */
    private void onSoundPromptKey(int key) {
        if (GameCanvas.stateTimer != 0) {
            return;
        }
        switch (key) {
            case 4: {
                if (!GameCanvas.soundOn) {
                    GameCanvas.soundOn = true;
                }
                break;
            }
            case 6: {
                if (GameCanvas.soundOn) {
                    GameCanvas.soundOn = false;
                    break;
                }
                break;
            }
            case 5:
            case 10: {
                GameCanvas.nextState = -4;
                break;
            }
        }
    }

    /**
     * Coming from loading, the title fades in over 8 frames. Returning from a game replaces the
     * session with a fresh one and clears hasSession, so the next start goes through the full
     * setup in enterGame.
     */
    private void enterTitle() {
        // Frees whatever background the previous screen left, such as the last logo.
        if (this.backgroundId > -1) {
            ImageStore.unload(this.backgroundId);
            ImageStore.compact();
        }
        this.backgroundId = ImageStore.idFor("title_bg");
        this.titleBottomId = ImageStore.idFor("title_2");
        this.titleTopId = ImageStore.idFor("title_1");
        this.resourceCache.retain(this.backgroundId);
        this.resourceCache.retain(this.titleBottomId);
        this.resourceCache.retain(this.titleTopId);
        GameCanvas.titleVariant = 1;
        // Repeats the constructor's music check each time the title is entered.
        if (GameCanvas.soundManager.checkSound(GameCanvas.titleVariant, 6)) {
            GameCanvas.musicState = 2;
        }
        // Returning from pause keeps the timer. Coming from loading, it starts at -8 for the
        // fade-in; from anywhere else, at 0.
        if (GameCanvas.currentState != -10) {
            if (GameCanvas.currentState == -4) {
                GameCanvas.stateTimer = -8;
            } else {
                GameCanvas.stateTimer = 0;
            }
        }
        if (GameCanvas.hasSession) {
            if (GameCanvas.session != null) {
                GameCanvas.session.close();
            }
            GameCanvas.session = new GameSession(this);
            GameCanvas.hasSession = false;
        }
    }

    /**
     * Keeps music playing and counts a negative timer up to 0.
     */
    private void tickTitle() {
        this.playMusicState((byte) 1);
        if (GameCanvas.stateTimer < 0) {
            ++GameCanvas.stateTimer;
        }
    }

    /**
     * The background falls back to a black fill when its image slot is null. Each title piece is
     * drawn only if present: the top one hangs from y 0 and the bottom one rests on y 320.
     */
    private void paintTitle(Graphics graphics) {
        if (ImageStore.images[this.backgroundId] != null) {
            graphics.drawImage(ImageStore.images[this.backgroundId], 0, 0, 0);
        } else {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
        if (ImageStore.images[this.titleTopId] != null) {
            graphics.drawImage(ImageStore.images[this.titleTopId], 120, 0, Graphics.TOP | Graphics.HCENTER);
        }
        if (ImageStore.images[this.titleBottomId] != null) {
            graphics.drawImage(ImageStore.images[this.titleBottomId], 120, 320, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private void leaveTitle() {
    }

    /**
     * Any key opens the main menu, without waiting for the fade-in.
     */
    private void onTitleKey(int key) {
        GameCanvas.nextState = -6;
    }

    /**
     * Enter hook of the main menu. It loads the menu images once and builds the entry list from
     * the save table and link data. It then either starts the opening animation (coming from the
     * title) or shows all rows at once (returning from a sub-screen).
     */
    private void setupMenu() {
        if (this.menuId == -1) {
            this.menuId = ImageStore.idFor("menu");
            this.resourceCache.retain(this.menuId);
        }
        if (this.menuBgId == -1) {
            this.menuBgId = ImageStore.idFor("menu_bg");
            this.resourceCache.retain(this.menuBgId);
        }
        if (GameCanvas.hotId == -1) {
            GameCanvas.hotId = ImageStore.idFor("hot");
            this.resourceCache.retain(GameCanvas.hotId);
        }
        this.menuItems = new int[GameStrings.mainMenuItems.length];
        this.menuCount = 0;
        // Entry 0 appears once if any of the five rows has a nonzero level byte; the loop stops at
        // the first such row.
        for (int n = 4; n >= 0; --n) {
            if (this.saveSlots[n * 10] > 0) {
                this.menuItems[this.menuCount++] = 0;
                break;
            }
        }
        for (int i = 1; i <= 4; ++i) {
            this.menuItems[this.menuCount++] = i;
        }
        // Entries 1 to 4 always appear, 5 appears only when progress has a link, and 7 comes last.
        // Entry 6 is not listed here; key 11 opens that screen instead.
        if (GameCanvas.progress.hasLink()) {
            this.menuItems[this.menuCount++] = 5;
        }
        this.menuItems[this.menuCount++] = 7;
        this.menuReady = false;
        // From the title, the bottom title image slides up. A 200-px image gives menuStep (320 -
        // 200) / 10 = 12 and menuScroll max(26, 120) / 12 = 10 frames. After those 10 frames its
        // bottom edge sits at y 200 and its top at 0, which is where later phases draw it.
        if (GameCanvas.currentState == -5) {
            this.menuSelected = 0;
            GameCanvas.stateTimer = 0;
            this.menuPhase = 0;
            this.menuStep = (320 - ImageStore.images[this.titleBottomId].getHeight()) / 10;
            this.menuScroll = Math.max(26, 320 - ImageStore.images[this.titleBottomId].getHeight()) / this.menuStep;
            this.menuDelay = this.menuScroll;
        } else {
            // From a sub-screen, the menu opens idle, with every row drawn and the selection kept.
            this.menuPhase = 2;
            this.menuDelay = 0;
            this.menuScroll = this.menuCount;
        }
    }

    /**
     * stateTimer above 0 is an outgoing wipe, and on reaching 1 the screen switches to
     * wipeTarget. Below 0 is an incoming wipe counting up to 0. menuDelay drives the menu
     * phases: 0 slides the titles in, 1 unrolls rows two frames apart, 2 is idle, and 3 blinks the
     * chosen row for 6 frames and then acts on it.
     */
    private void tickMenu() {
        // Music keeps playing on the menu.
        this.playMusicState((byte) 1);
        if (GameCanvas.stateTimer > 0) {
            --GameCanvas.stateTimer;
            if (GameCanvas.stateTimer == 1) {
                GameCanvas.nextState = this.wipeTarget;
            }
        } else if (GameCanvas.stateTimer < 0) {
            ++GameCanvas.stateTimer;
        }
        if (this.menuDelay > 0) {
            --this.menuDelay;
            if (this.menuDelay == 0) {
                // Phase 0 ends by starting the row unroll, which lasts 2 × menuCount + 3 frames:
                // 13 frames for five entries, with each row appearing two frames after the one
                // above.
                if (this.menuPhase == 0) {
                    this.menuScroll = (this.menuCount << 1) + 3;
                    this.menuDelay = this.menuScroll;
                    this.menuPhase = 1;
                } else if (this.menuPhase == 1) {
                    this.menuScroll = this.menuCount;
                    this.menuDelay = 0;
                    this.menuPhase = 2;
                } else if (this.menuPhase == 3 && this.menuReady) {
                    // Phase 3 acts once, when its six-frame countdown ends, and only if an entry
                    // was confirmed.
                    switch (this.menuItems[this.menuSelected]) {
                        // Item 0 opens the record list in load mode (menuKind 1), with loadingSave
                        // set so that enterGame loads the chosen row.
                        case 0: {
                            this.loadingSave = true;
                            GameCanvas.nextState = -11;
                            this.menuKind = 1;
                            break;
                        }
                        // New game: loadingSave is cleared, play time restarts from now, and a
                        // seven-frame wipe runs. When stateTimer reaches 1, wipeTarget 3 (the
                        // intro) becomes nextState.
                        case 1: {
                            this.loadingSave = false;
                            this.wipeTarget = 3;
                            GameCanvas.stateTimer = 7;
                            GameCanvas.playedMillis = 0L;
                            GameCanvas.resumeMillis = GameCanvas.lastMillis;
                            break;
                        }
                        case 2: {
                            GameCanvas.nextState = 1;
                            break;
                        }
                        case 3: {
                            GameCanvas.nextState = 2;
                            break;
                        }
                        case 4: {
                            GameCanvas.nextState = 4;
                            break;
                        }
                        case 5: {
                            GameCanvas.nextState = -12;
                            break;
                        }
                        case 6: {
                            GameCanvas.nextState = -13;
                            break;
                        }
                        case 7: {
                            GameCanvas.nextState = -8;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the menu screen and also serves as the backdrop for the help, about, volume, exit and
     * link screens, and for the records screen without a session. Rows and soft keys are drawn
     * only while the menu itself is current.
     */
    private void paintMenu(Graphics graphics) {
        // When enterGame starts or loads a game, it frees the title and menu images and sets their
        // ids to -1, so drawing is skipped while the game state is requested.
        if (GameCanvas.nextState == -7) {
            return;
        }
        graphics.drawImage(ImageStore.images[this.backgroundId],
                240 - ImageStore.images[this.backgroundId].getWidth() >> 1,
                320 - ImageStore.images[this.backgroundId].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        // Phase 0: the bottom title rises menuStep pixels per frame from below the screen, while
        // the top one moves down from y 0. With menuStep 12 and a 200-px image, (320 - 200) / 26 =
        // 4, so the top image moves 12 / 4 + 1 = 4 px per frame.
        if (this.menuPhase == 0) {
            graphics.drawImage(ImageStore.images[this.titleTopId], 120,
                    (this.menuScroll - this.menuDelay)
                            * (this.menuStep / ((320 - ImageStore.images[this.titleBottomId].getHeight()) / 26) + 1),
                    17);
            graphics.drawImage(ImageStore.images[this.titleBottomId], 120,
                    320 - Math.max(0, this.menuScroll - this.menuDelay) * this.menuStep, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            graphics.drawImage(ImageStore.images[this.titleTopId], 120, 26, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(ImageStore.images[this.titleBottomId], 120, 0, Graphics.TOP | Graphics.HCENTER);
            if (this.menuPhase > 0 && GameCanvas.currentState == -6) {
                int bgX = 240 - ImageStore.images[this.menuBgId].getWidth() >> 1;
                int textX = 240 - ImageStore.images[this.menuId].getWidth() >> 1;
                int scrollRows = this.menuScroll - this.menuDelay >> 1;
                int min = Math.min(this.menuCount, scrollRows);
                if (this.menuPhase > 1) {
                    min = this.menuCount;
                }
                for (int i = 0; i < min; ++i) {
                    int rowY;
                    // Rows are 32 px apart. If the space under the bottom title cannot hold them
                    // all, they are centred on the whole screen; otherwise they are centred in
                    // that space. With a 200-px title, seven rows (224 px) exceed 120, so row 0 is
                    // at (320 - 224) >> 1 = 48; three rows (96 px) fit, so row 0 is at 200 + 12 =
                    // 212.
                    if (320 - ImageStore.images[this.titleBottomId].getHeight() <= this.menuCount << 5) {
                        rowY = (320 - this.menuCount * 32 >> 1) + (i << 5);
                    } else {
                        rowY = ImageStore.images[this.titleBottomId].getHeight()
                                + ((320 - ImageStore.images[this.titleBottomId].getHeight()
                                        - this.menuCount * 32 >> 1)
                                + (i << 5));
                    }
                    int textY = rowY + 5;
                    // menu_bg is a strip of stacked row frames: the plain row at y 0 to 26,
                    // narrower opening frames below it, and the highlighted row from y 58. On the
                    // first frame a row is shown, it uses the 20-px opening frame (strip y 27 to
                    // 46) instead of the full row.
                    if (this.menuPhase == 1) {
                        if (this.menuScroll - i * 2 - this.menuDelay == 0) {
                            graphics.setClip(bgX, rowY + 8, 164, 11);
                            graphics.drawImage(ImageStore.images[this.menuBgId], bgX, rowY - 47 + 8, 0);
                        } else if (this.menuScroll - i * 2 - this.menuDelay == 2) {
                            graphics.setClip(bgX, rowY + 3, 164, 20);
                            graphics.drawImage(ImageStore.images[this.menuBgId], bgX, rowY - 27 + 3, 0);
                        } else if (i == this.menuSelected) {
                            graphics.setClip(bgX, rowY, 164, 27);
                            graphics.drawImage(ImageStore.images[this.menuBgId], bgX, rowY - 58, 0);
                            graphics.setClip(textX, textY,
                                    ImageStore.images[this.menuId].getWidth(), 16);
                            // Labels are 16-px rows of the menu strip, picked by entry code (code
                            // × 16). The highlighted labels sit half the strip's height further
                            // down.
                            graphics.drawImage(ImageStore.images[this.menuId], textX,
                                    textY - (this.menuItems[i] << 4)
                                            - (ImageStore.images[this.menuId].getHeight() >> 1),
                                    0);
                        } else {
                            graphics.setClip(bgX, rowY, 164, 27);
                            graphics.drawImage(ImageStore.images[this.menuBgId], bgX, rowY, 0);
                            graphics.setClip(textX, textY,
                                    ImageStore.images[this.menuId].getWidth(), 16);
                            graphics.drawImage(ImageStore.images[this.menuId], textX,
                                    textY - (this.menuItems[i] << 4), 0);
                        }
                    } else if ((i == this.menuSelected) & (this.menuDelay % 2 == 0)) {
                        // In phase 2 the selected row is always highlighted, because menuDelay
                        // stays 0. In phase 3 it is highlighted only on even menuDelay, so it
                        // blinks every frame.
                        graphics.setClip(bgX, rowY, 164, 27);
                        graphics.drawImage(ImageStore.images[this.menuBgId], bgX, rowY - 58, 0);
                        graphics.setClip(textX, textY,
                                ImageStore.images[this.menuId].getWidth(), 16);
                        graphics.drawImage(ImageStore.images[this.menuId], textX,
                                textY - (this.menuItems[i] << 4)
                                        - (ImageStore.images[this.menuId].getHeight() >> 1),
                                0);
                    } else {
                        graphics.setClip(bgX, rowY, 164, 27);
                        graphics.drawImage(ImageStore.images[this.menuBgId], bgX, rowY, 0);
                        graphics.setClip(textX, textY, ImageStore.images[this.menuId].getWidth(),
                                16);
                        graphics.drawImage(ImageStore.images[this.menuId], textX,
                                textY - (this.menuItems[i] << 4), 0);
                    }
                }
            }
        }
        // The right soft key shows the animated icon when there are links (key 11 then opens the
        // best screen); otherwise it shows a plain bar.
        if (this.menuPhase == 2 && GameCanvas.currentState == -6) {
            if (GameCanvas.progress.linkCount() > 0) {
                paintSoftKey(graphics, (byte) 10);
            } else {
                paintSoftKey(graphics, (byte) 7);
            }
            paintSoftKey(graphics, (byte) 1);
        }
        // A wipe is drawn over everything while a transition or fade-in is running.
        if (GameCanvas.stateTimer != 0) {
            UiDraw.drawWipe(graphics, 0, 0, 240, 320, 0, GameCanvas.stateTimer);
        }
    }

    private void leaveMenu() {
    }

    /**
     * Keys are ignored during a wipe, and in phase 0 until its delay is over. Any key during the
     * row unroll just finishes it. Up and down (2 and 8) move within the list without wrapping, 5
     * or 10 starts the six-frame blink of phase 3, and 11 opens the best screen when links exist.
     */
    private void onMenuKey(int key) {
        if (GameCanvas.stateTimer != 0) {
            return;
        }
        if (this.menuPhase < 1) {
            if (this.menuDelay > 0) {
                return;
            }
        } else if (this.menuPhase < 2) {
            this.menuPhase = 2;
            this.menuDelay = 0;
            this.menuScroll = this.menuCount;
            return;
        }
        switch (key) {
            case 2: {
                if (this.menuPhase == 2 && this.menuSelected > 0) {
                    --this.menuSelected;
                    GameCanvas.session.playSound(17);
                    break;
                }
                break;
            }
            case 8: {
                if (this.menuPhase == 2 && this.menuSelected < this.menuCount - 1) {
                    ++this.menuSelected;
                    GameCanvas.session.playSound(17);
                    break;
                }
                break;
            }
            case 5:
            case 10: {
                if (this.menuPhase == 2) {
                    this.menuReady = true;
                    this.menuPhase = 3;
                    this.menuScroll = 6;
                    this.menuDelay = this.menuScroll;
                    GameCanvas.session.playSound(18);
                    break;
                }
                break;
            }
            case 11: {
                if (GameCanvas.progress.linkCount() > 0) {
                    GameCanvas.nextState = -13;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Enter hook of the records screen, shared by the save and load lists. The message box is
     * sized for the two-line popup. itemWidths reserve room for the location text (row width minus
     * margins, icon and a level label with two digits) and for a time shaped like 88:88:88. Five
     * rows are then filled from saveSlots.
     */
    private void setupRecords() {
        GameCanvas.stateTimer = 0;
        this.messageBox.setSize(114 - (pad << 1), lineSpacing << 1);
        this.messageBox.setTextColor(0);
        this.subState = 0;
        this.recordList.setup(screenWidth - (pad << 2), screenHeight - 26 - 20 - (pad << 2), this.fontMain, screenWidth - (pad << 1), lineSpacing << 1, pad, 2);
        this.itemNames = new String[2];
        this.itemWidths = new int[2];
        this.itemWidths[0] = screenWidth - pad * 7 - lineSpacing - this.fontMain.stringWidth(GameStrings.attributeNames[0] + "88");
        this.itemWidths[1] = this.fontMain.stringWidth("88:88:88");
        for (int i = 0; i < 5; ++i) {
            this.fillRecordText(this.itemNames, i);
            this.recordList.addRow(0, this.itemNames, this.itemWidths);
        }
    }

    /**
     * Scroll momentum applies only while a message is shown.
     */
    private void tickRecords() {
        this.playMusicState((byte) 1);
        if (this.subState == 2) {
            tickScroll();
        }
    }

    private void paintRecords(Graphics graphics) {
        // Backdrop: the running game, or black when blankScreen is set; the main menu when there
        // is no session.
        if (GameCanvas.hasSession) {
            if (GameCanvas.blankScreen) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
            } else {
                GameCanvas.session.paintFrame(graphics);
            }
        } else {
            this.paintMenu(graphics);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(this.fontMain);
        UiDraw.drawPanel(graphics, screenLeft, screenTop, screenWidth, screenHeight);
        graphics.setColor(16514043);
        graphics.drawString(GameStrings.saveLoadOptions[this.menuKind],
                screenLeft + (screenWidth >> 1),
                screenTop + ((26 - lineHeight) >> 1),
                Graphics.TOP | Graphics.HCENTER);
        int rowsTop = screenTop + 26;
        // Counter such as 3/5, right-aligned in the 20-px bar under the title.
        graphics.drawString(this.recordList.cursor + 1 + "/" + 5,
                screenLeft + screenWidth - (pad << 1),
                rowsTop + ((20 - lineHeight) >> 1),
                Graphics.TOP | Graphics.RIGHT);
        // Rows are 2 × lineSpacing + pad apart, which is 44 px with lineSpacing 20 and pad 4.
        int listTop = rowsTop + (20 + pad);
        // Draws at most the visible page of rows, offset by scroll. Only the row equal to
        // cursor is highlighted.
        for (int i = Math.min(this.recordList.visibleRows, this.recordList.count) - 1; i >= 0; --i) {
            int index = i + this.recordList.scroll;
            boolean highlighted;
            if (index == this.recordList.cursor) {
                highlighted = true;
            } else {
                highlighted = false;
            }
            graphics.setClip(0, 0, 240, 320);
            this.paintRow(graphics, screenLeft + (pad << 1), listTop + i * ((lineSpacing << 1) + pad), index, highlighted);
        }
        // Option popup: a 20-px header plus one lineSpacing per option, centred in the panel, with
        // a bar behind selectedOption.
        if (this.subState == 1) {
            int panelW = 114;
            int panelH = 20 + lineSpacing * this.options.length;
            int panelX = screenLeft + ((screenWidth - panelW) >> 1);
            int panelY = screenTop + ((screenHeight - panelH) >> 1);
            graphics.setClip(0, 0, 240, 320);
            UiDraw.drawPopup(graphics, panelX, panelY, panelH);
            graphics.setColor(8308732);
            graphics.fillRect(panelX + 2, panelY + 20 + this.selectedOption * lineSpacing + 2, panelW - 4, lineSpacing - 4);
            graphics.setColor(0);
            for (int line = this.options.length - 1; line >= 0; --line) {
                graphics.drawString(this.options[line], panelX + (panelW >> 1), panelY + 20 + line * lineSpacing + textBaseline, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (this.subState == 2) {
            // Message popup: two lines of the message box, clipped and shifted up by scrollOffset.
            int panelW = 114;
            int panelH = 20 + (lineSpacing << 1) + (pad << 1);
            int panelX = screenLeft + ((screenWidth - panelW) >> 1);
            int panelY = screenTop + ((screenHeight - panelH) >> 1);
            graphics.setClip(0, 0, 240, 320);
            UiDraw.drawPopup(graphics, panelX, panelY, panelH);
            graphics.setClip(panelX + pad, panelY + 20 + pad, panelW - (pad << 1), lineSpacing << 1);
            this.messageBox.paint(graphics, panelX + pad, panelY + 20 + pad - scrollOffset);
        }
        // The right soft key is always shown; the left one has an icon only while a message is up.
        paintSoftKey(graphics, (byte) 2);
        if (this.subState == 2) {
            paintSoftKey(graphics, (byte) 1);
        } else {
            paintSoftKey(graphics, (byte) 6);
        }
    }

    /**
     * Each of the 5 save rows takes 10 bytes in record 3. Byte 0 is the level, and 0 marks an empty
     * row. Bytes 1..8 hold playedMillis, least significant byte first. Byte 9 holds the location
     * index held in the session data. The 5 × 10 layout is why the table is created as 50 bytes.
     */
    private void saveRecord() {
        // Worked example of the time bytes: playedMillis 3,723,000 is 0x38CEF8. It is stored as
        // 0xF8, 0xCE and 0x38 in bytes 1 to 3, with 0 in bytes 4 to 8, and fillRecordText shows it
        // as 1:02:03.
        int base = this.recordList.cursor * 10;
        this.saveSlots[base] = Settings.level[0];
        for (int slot = 7; slot >= 0; --slot) {
            this.saveSlots[base + 1 + slot] = (byte)(GameCanvas.playedMillis >>> (slot << 3) & 255L);
        }
        this.saveSlots[base + 9] = Checksum.locationOf(GameSession.sessionData);
        GameCanvas.recordStore.write(3, this.saveSlots);
        // Rebuilds the row's cached texts so the list shows the new values at once.
        this.refreshRecord(this.recordList.cursor);
    }

    /**
     * Registers the row's location and time strings again in recordList's text store and points
     * the row at the new ids.
     */
    private void refreshRecord(int row) {
        String[] texts = new String[2];
        this.fillRecordText(texts, row);
        this.recordList.rows[row].textIds[0] = this.recordList.addText(texts[0], this.itemWidths[0]);
        this.recordList.rows[row].textIds[1] = this.recordList.addText(texts[1], this.itemWidths[1]);
    }

    /**
     * Builds the two display strings for a save row: the location name and the time as H:MM:SS. An
     * empty row gets a blank location and 0:00:00.
     */
    private void fillRecordText(String[] texts, int row) {
        int base = row * 10;
        long played = 0L;
        if (this.saveSlots[base] == 0) {
            texts[1] = "0:00:00";
            texts[0] = " ";
        } else {
            for (int slot = 7; slot >= 0; --slot) {
                // Bytes are read from slot 7 down to 0, most significant first; (b + 256) & 255
                // turns a signed byte such as -8 into 248.
                played = (played << 8) + (this.saveSlots[base + 1 + slot] + 256 & 255);
            }
            // Hours wrap at 60 (played / 3,600,000 % 60), and minutes and seconds are padded to
            // two digits: 3,723,000 ms gives 1, 02 and 03.
            texts[1] = new StringBuffer().append(played / 3600000L % 60L).append(":").toString();
            long minutes = played / 60000L % 60L;
            if (minutes >= 10L) {
                texts[1] = new StringBuffer().append(texts[1]).append(minutes).append(":").toString();
            } else {
                texts[1] = new StringBuffer().append(texts[1]).append("0").append(minutes).append(":").toString();
            }
            long seconds = played / 1000L % 60L;
            if (seconds >= 10L) {
                texts[1] = new StringBuffer().append(texts[1]).append(seconds).toString();
            } else {
                texts[1] = new StringBuffer().append(texts[1]).append("0").append(seconds).toString();
            }
            // Byte 9 is used directly as an index into locationNames.
            texts[0] = GameStrings.locationNames[this.saveSlots[base + 9]];
        }
    }

    private void leaveRecords() {
        GameCanvas.blankScreen = false;
    }

    /**
     * Keys for the records screen, by sub-state. In the list, 2 and 8 move the cursor and 5 opens
     * the option popup. In the popup they move the selection, and 5 asks for confirmation. In the
     * message, 5 or 10 carries out the choice. Key 11 steps back one level, leaving the screen
     * from the list.
     */
    private void onRecordKey(int key) {
        if (GameCanvas.stateTimer != 0) {
            return;
        }
        switch (key) {
            case 2: {
                if (this.subState == 0) {
                    this.recordList.moveCursor(key);
                    GameCanvas.session.playSound(17);
                    break;
                }
                if (this.subState == 1 && GameCanvas.selectedOption > 0) {
                    --GameCanvas.selectedOption;
                    GameCanvas.session.playSound(17);
                    break;
                }
                break;
            }
            case 8: {
                if (this.subState == 0) {
                    this.recordList.moveCursor(key);
                    GameCanvas.session.playSound(17);
                    break;
                }
                if (this.subState == 1 && GameCanvas.selectedOption < this.options.length - 1) {
                    ++GameCanvas.selectedOption;
                    GameCanvas.session.playSound(17);
                    break;
                }
                break;
            }
            case 11: {
                // Back from the save list: with blankScreen set, the player is asked to confirm
                // leaving without saving. This is a message with no options, and confirming it
                // goes to the title. Otherwise the screen returns to the game with session state
                // 41.
                if (this.subState == 0) {
                    if (this.menuKind == 0) {
                        if (GameCanvas.blankScreen) {
                            GameCanvas.resetScroll();
                            this.messageBox.setText("不用保存吗？");
                            this.subState = 2;
                            this.options = null;
                            break;
                        }
                        GameCanvas.nextState = -7;
                        GameCanvas.session.state = 41;
                        break;
                    } else {
                        if (this.menuKind != 1) {
                            break;
                        }
                        // Leaving the load list returns to the running game if there is one. In
                        // scene 42 the session is given state 44, and in scene 50 its settings
                        // list is rebuilt. Without a session it goes back to the main menu.
                        if (GameCanvas.hasSession) {
                            GameCanvas.nextState = -7;
                            if (GameCanvas.session.state == 42) {
                                GameCanvas.session.state = 44;
                                break;
                            }
                            if (GameCanvas.session.state == 50) {
                                GameCanvas.session.menuScreen.showSettings();
                            }
                            break;
                        } else {
                            this.wipeTarget = -6;
                            GameCanvas.nextState = this.wipeTarget;
                            GameCanvas.session.state = 41;
                            break;
                        }
                    }
                } else {
                    if (this.subState == 1) {
                        this.subState = 0;
                        break;
                    }
                    if (this.subState == 2) {
                        if (this.options == null) {
                            this.subState = 0;
                            break;
                        }
                        this.subState = 1;
                        break;
                    }
                    break;
                }
            }
            case 5: {
                // Every options list ends with saveLoadOptions[3], which starts selected and, when
                // confirmed, only closes the popup. Save mode: an empty row also gets save, and a
                // filled row gets save and saveLoadOptions[2], which clears the row. Load mode: an
                // empty row gets nothing else, and a filled row gets load.
                if (this.subState == 0) {
                    this.options = null;
                    if (this.menuKind == 0) {
                        if (this.saveSlots[this.recordList.cursor * 10] == 0) {
                            GameCanvas.selectedOption = 1;
                            this.options = new String[2];
                            this.options[0] = GameStrings.saveLoadOptions[0];
                            this.options[1] = GameStrings.saveLoadOptions[3];
                        } else {
                            GameCanvas.selectedOption = 2;
                            this.options = new String[3];
                            this.options[0] = GameStrings.saveLoadOptions[0];
                            this.options[1] = GameStrings.saveLoadOptions[2];
                            this.options[2] = GameStrings.saveLoadOptions[3];
                        }
                    } else if (this.menuKind == 1) {
                        if (this.saveSlots[this.recordList.cursor * 10] == 0) {
                            GameCanvas.selectedOption = 0;
                            this.options = new String[1];
                            this.options[0] = GameStrings.saveLoadOptions[3];
                        } else {
                            GameCanvas.selectedOption = 1;
                            this.options = new String[2];
                            this.options[0] = GameStrings.saveLoadOptions[1];
                            this.options[1] = GameStrings.saveLoadOptions[3];
                        }
                    }
                    this.subState = 1;
                    break;
                }
                if (this.subState == 1) {
                    // Choosing save, load or clear first shows its confirmation text
                    // (saveLoadOptions 4, 5 or 6) from the top; any other entry returns to the
                    // list.
                    if (this.options[GameCanvas.selectedOption].equals(GameStrings.saveLoadOptions[0])) {
                        GameCanvas.scrollOffset = 0;
                        this.messageBox.setText(GameStrings.saveLoadOptions[4]);
                        this.subState = 2;
                        break;
                    }
                    if (this.options[GameCanvas.selectedOption].equals(GameStrings.saveLoadOptions[1])) {
                        GameCanvas.scrollOffset = 0;
                        this.messageBox.setText(GameStrings.saveLoadOptions[5]);
                        this.subState = 2;
                        break;
                    }
                    if (this.options[GameCanvas.selectedOption].equals(GameStrings.saveLoadOptions[2])) {
                        GameCanvas.scrollOffset = 0;
                        this.messageBox.setText(GameStrings.saveLoadOptions[6]);
                        this.subState = 2;
                        break;
                    }
                    this.subState = 0;
                    break;
                } else if (this.subState == 2) {
                    // No options means the leave-without-saving question, and confirming it goes
                    // to the title.
                    if (this.options == null) {
                        GameCanvas.nextState = -5;
                        break;
                    }
                    // Saving banks the open play-time interval and restarts it, so the time
                    // written is current and is not counted again later. The session data then
                    // goes to record 4 + cursor and the row to the save table.
                    if (this.options[GameCanvas.selectedOption].equals(GameStrings.saveLoadOptions[0])) {
                        GameCanvas.playedMillis += GameCanvas.lastMillis - GameCanvas.resumeMillis;
                        GameCanvas.resumeMillis = GameCanvas.lastMillis;
                        GameSession.setSaveSlot(4 + this.recordList.cursor);
                        GameCanvas.session.playSound(11);
                        this.saveRecord();
                        this.subState = 0;
                        break;
                    }
                    if (this.options[GameCanvas.selectedOption].equals(GameStrings.saveLoadOptions[1])) {
                        // Loading drops the current session state and sets loadingSave, so the -7
                        // enter hook reads the chosen row instead of starting fresh.
                        if (GameCanvas.hasSession) {
                            Settings.reset();
                        }
                        GameCanvas.hasSession = false;
                        this.loadingSave = true;
                        GameCanvas.nextState = -7;
                        GameCanvas.session.state = 40;
                        GameCanvas.session.playSound(18);
                        break;
                    }
                    // Clearing resets only the level byte, which is enough for the row to read as
                    // empty; the other bytes stay.
                    if (this.options[GameCanvas.selectedOption].equals(GameStrings.saveLoadOptions[2])) {
                        this.saveSlots[this.recordList.cursor * 10] = 0;
                        this.refreshRecord(this.recordList.cursor);
                        GameCanvas.recordStore.write(3, this.saveSlots);
                        this.subState = 0;
                        GameCanvas.session.playSound(18);
                        break;
                    }
                    break;
                } else {
                    break;
                }
            }
            // Key 10 confirms the message like key 5 and does nothing elsewhere on this screen.
            case 10: {
                if (this.subState == 2) {
                    this.onRecordKey(5);
                    break;
                }
                break;
            }
        }
    }

    private void enterSoundSettings() {
    }

    /**
     * Music and wipe handling match tickMenu.
     */
    private void tickSoundSettings() {
        this.playMusicState((byte) 1);
        if (GameCanvas.stateTimer > 0) {
            --GameCanvas.stateTimer;
            if (GameCanvas.stateTimer == 1) {
                GameCanvas.nextState = this.wipeTarget;
            }
        } else if (GameCanvas.stateTimer < 0) {
            ++GameCanvas.stateTimer;
        }
    }

    private void paintSoundSettings(Graphics graphics) {
        this.paintMenu(graphics);
        int panelW = 176;
        int panelH = 220;
        int panelX = 240 - panelW >> 1;
        int panelY = 320 - panelH >> 1;
        UiDraw.drawPanel(graphics, panelX, panelY, panelW, panelH);
        graphics.setFont(this.fontMain);
        graphics.setColor(16514043);
        graphics.drawString(GameStrings.mainMenuItems[2], panelX + (panelW >> 1), panelY + (26 - GameCanvas.lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(3098456);
        // The volume bar has 11 cells of (176 - 32) / 11 = 13 px. Cell i is filled when i <
        // volumeLevel and outlined otherwise. Each cell is 11 px wide, at x = 32 + 16 + 13i + 1
        // and y = 50 + (220 - 35) / 2 = 142.
        int cellW = (panelW - 32) / 11;
        for (int i = 0; i < 11; ++i) {
            if (i < GameCanvas.volumeLevel) {
                graphics.fillRect(panelX + 16 + cellW * i + 1, panelY + (panelH - 35 >> 1), cellW - 2, 16);
            } else {
                graphics.drawRect(panelX + 16 + cellW * i + 1, panelY + (panelH - 35 >> 1), cellW - 2, 16);
            }
        }
        paintSoftKey(graphics, (byte) 6);
        paintSoftKey(graphics, (byte) 2);
        if (GameCanvas.stateTimer != 0) {
            UiDraw.drawWipe(graphics, 0, 0, 240, 320, 0, GameCanvas.stateTimer);
        }
    }

    /**
     * Keys 6 and 4 raise or lower the volume within 0 to 11 and apply it at once. Confirm (5) and
     * back (11) behave alike: sound is on exactly when the volume is above 0, the value is saved
     * to record 2, and the menu is requested.
     */
    private void onSoundSettingKey(int key) {
        if (GameCanvas.stateTimer != 0) {
            return;
        }
        switch (key) {
            case 6: {
                if (GameCanvas.volumeLevel < 11) {
                    ++GameCanvas.volumeLevel;
                    GameCanvas.soundManager.setVolume(GameCanvas.volumeLevel);
                    break;
                }
                break;
            }
            case 4: {
                if (GameCanvas.volumeLevel > 0) {
                    --GameCanvas.volumeLevel;
                    GameCanvas.soundManager.setVolume(GameCanvas.volumeLevel);
                    break;
                }
                break;
            }
            case 5:
            case 11: {
                if (GameCanvas.volumeLevel == 0) {
                    GameCanvas.soundOn = false;
                } else {
                    GameCanvas.soundOn = true;
                }
                // Marks music as stopped, so the menu's playMusicState(1) starts the loop again at
                // the new volume.
                GameCanvas.musicState = 2;
                GameCanvas.soundManager.setVolume(GameCanvas.volumeLevel);
                GameCanvas.saveData[0] = GameCanvas.volumeLevel;
                GameCanvas.recordStore.write(2, GameCanvas.saveData);
                this.wipeTarget = -6;
                GameCanvas.nextState = this.wipeTarget;
                break;
            }
        }
    }

    /**
     * Enter hook of help. It resets scrolling and loads the controls text into a box 152 px wide
     * and 220 - 26 - 20 - 12 = 162 px tall. Returning from pause keeps the scroll.
     */
    private void setupHelp() {
        if (GameCanvas.currentState != -10) {
            GameCanvas.scrollOffset = 0;
            GameCanvas.scrollSpeed = 0;
            this.messageBox.setSize(168 - (pad << 2), screenHeight - 26 - 20 - pad * 3);
            this.messageBox.setText("操作%n%左功能键-菜单%n%右功能键-取消%n%方向键-移动%n%5键-攻击/选择%n%1/3/7/9键-使用道具%n%2/4/6/8键-移动");
            this.messageBox.setFont(this.fontMain);
            this.messageBox.setTextColor(3098456);
        }
    }

    private void tickHelp() {
        this.playMusicState((byte) 1);
        if (GameCanvas.stateTimer > 0) {
            --GameCanvas.stateTimer;
            if (GameCanvas.stateTimer == 1) {
                GameCanvas.nextState = this.wipeTarget;
            }
        } else if (GameCanvas.stateTimer < 0) {
            ++GameCanvas.stateTimer;
        }
        // Scroll momentum runs every frame, so a single key press keeps the text moving until it
        // reaches an end.
        tickScroll();
    }

    private void paintHelp(Graphics graphics) {
        this.paintMenu(graphics);
        int panelX = screenLeft;
        int panelY = screenTop;
        int panelW = screenWidth;
        int panelH = screenHeight;
        UiDraw.drawPanel(graphics, screenLeft, screenTop, screenWidth, screenHeight);
        graphics.setFont(this.fontMain);
        graphics.setColor(16514043);
        graphics.drawString(GameStrings.mainMenuItems[3], panelX + (panelW >> 1), panelY + (26 - lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        // Arrows appear only when the text is taller than the box. Each arrow is drawn active
        // while there is more text in its direction and dimmed at the end.
        if (this.messageBox.contentHeight() > this.messageBox.viewHeight) {
            if (GameCanvas.scrollOffset > 0) {
                UiDraw.drawArrow(graphics, screenLeft + (screenWidth >> 1) - this.halfLine, screenTop + 26 + (20 - this.halfLine >> 1), this.halfLine, this.halfLine, 1, 16776960, 0);
            } else {
                UiDraw.drawArrow(graphics, screenLeft + (screenWidth >> 1) - this.halfLine, screenTop + 26 + (20 - this.halfLine >> 1), this.halfLine, this.halfLine, 1, 1, 0);
            }
            if (GameCanvas.scrollOffset + this.messageBox.viewHeight < this.messageBox.contentHeight()) {
                UiDraw.drawArrow(graphics, screenLeft + (screenWidth >> 1), screenTop + 26 + (20 - this.halfLine >> 1), this.halfLine, this.halfLine, 4, 16776960, 0);
            } else {
                UiDraw.drawArrow(graphics, screenLeft + (screenWidth >> 1), screenTop + 26 + (20 - this.halfLine >> 1), this.halfLine, this.halfLine, 4, 1, 0);
            }
        }
        graphics.setClip(panelX + (pad << 1), panelY + 26 + 20, panelW - (pad << 2), screenHeight - 26 - 20 - pad * 3);
        this.messageBox.paint(graphics, panelX + (pad << 1), panelY + 26 + 20 + pad - GameCanvas.scrollOffset);
        paintSoftKey(graphics, (byte) 6);
        paintSoftKey(graphics, (byte) 2);
        if (GameCanvas.stateTimer != 0) {
            UiDraw.drawWipe(graphics, 0, 0, 240, 320, 0, GameCanvas.stateTimer);
        }
    }

    /**
     * Up (2) and down (8) add scroll momentum; 11 returns to the menu without a wipe.
     */
    private void onHelpKey(int key) {
        if (GameCanvas.stateTimer != 0) {
            return;
        }
        switch (key) {
            case 2: {
                GameCanvas.scrollBy(true);
                break;
            }
            case 8: {
                GameCanvas.scrollBy(false);
                break;
            }
            case 11: {
                this.wipeTarget = -6;
                GameCanvas.nextState = this.wipeTarget;
                break;
            }
        }
    }

    /**
     * Enter hook of about; it uses the same box size and reset rules as help.
     */
    private void setupAbout() {
        if (GameCanvas.currentState != -10) {
            GameCanvas.scrollOffset = 0;
            GameCanvas.scrollSpeed = 0;
            this.messageBox.setSize(168 - (pad << 2), screenHeight - 26 - 20 - pad * 3);
            this.messageBox.setText("版本 1.0%n%示例软件有限公司%n%客服电话：000-00000000%n%客服EMAIL：support@studio.example");
            this.messageBox.setFont(this.fontMain);
            this.messageBox.setTextColor(3098456);
        }
    }

    private void tickAbout() {
        this.playMusicState((byte) 1);
        if (GameCanvas.stateTimer > 0) {
            --GameCanvas.stateTimer;
            if (GameCanvas.stateTimer == 1) {
                GameCanvas.nextState = this.wipeTarget;
            }
        } else if (GameCanvas.stateTimer < 0) {
            ++GameCanvas.stateTimer;
        }
        tickScroll();
    }

    /**
     * Same layout as help, but without scroll arrows.
     */
    private void paintAbout(Graphics graphics) {
        this.paintMenu(graphics);
        int panelW = screenWidth;
        int panelH = screenHeight;
        int panelX = 240 - panelW >> 1;
        int panelY = 320 - panelH >> 1;
        UiDraw.drawPanel(graphics, panelX, panelY, panelW, panelH);
        graphics.setFont(this.fontMain);
        graphics.setColor(16514043);
        graphics.drawString(GameStrings.mainMenuItems[4], panelX + (panelW >> 1), panelY + (26 - lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        graphics.setClip(panelX + (pad << 1), panelY + 26 + 20, panelW - (pad << 2), screenHeight - 26 - 20 - pad * 3);
        this.messageBox.paint(graphics, panelX + (pad << 1), panelY + 26 + 20 + pad - GameCanvas.scrollOffset);
        paintSoftKey(graphics, (byte) 6);
        paintSoftKey(graphics, (byte) 2);
        if (GameCanvas.stateTimer != 0) {
            UiDraw.drawWipe(graphics, 0, 0, 240, 320, 0, GameCanvas.stateTimer);
        }
    }

    private void onAboutKey(int key) {
        if (GameCanvas.stateTimer != 0) {
            return;
        }
        switch (key) {
            case 2: {
                GameCanvas.scrollBy(true);
                break;
            }
            case 8: {
                GameCanvas.scrollBy(false);
                break;
            }
            case 11: {
                this.wipeTarget = -6;
                GameCanvas.nextState = this.wipeTarget;
                break;
            }
        }
    }

    /**
     * Enter hook of the intro: an 8-frame fade-in, the first text page and the first picture, with
     * the text starting fully below its window.
     */
    private void setupIntro() {
        GameCanvas.stateTimer = -8;
        GameCanvas.stageIndex = 0;
        GameCanvas.scrollOffset = 0;
        this.messageBox.setSize(208, 106);
        this.messageBox.setFont(this.fontMain);
        this.messageBox.setTextColor(16777215);
        this.messageBox.setText(GameStrings.prologue[GameCanvas.stageIndex]);
        ImageStore.unload(this.backgroundId);
        ImageStore.compact();
        this.backgroundId = ImageStore.idFor(StageNames.introImages[GameCanvas.stageIndex]);
        this.resourceCache.retain(this.backgroundId);
        this.fastScroll = false;
    }

    /**
     * Leave hook of the intro. It frees the picture and restarts the play-time interval, so time
     * spent in the intro is not counted.
     */
    private void endIntro() {
        ImageStore.unload(this.backgroundId);
        this.backgroundId = -1;
        ImageStore.compact();
        GameCanvas.resumeMillis = GameCanvas.lastMillis;
    }

    /**
     * Intro sequencing: a fade-in (negative timer), then the text scrolls up, then a seven-frame
     * wipe (positive timer). Stage 0 leads to stage 1 with a new picture and fade. After stage 1,
     * or after a skip, the game state is requested.
     */
    private void tickIntro() {
        this.playMusicState((byte) 1);
        if (GameCanvas.stateTimer > 0) {
            --GameCanvas.stateTimer;
            if (GameCanvas.stateTimer == 1) {
                // When the wipe reaches 1 before the last stage, the picture for stageIndex is
                // swapped in and a seven-frame fade-in starts.
                if (GameCanvas.stageIndex < 2) {
                    ImageStore.unload(this.backgroundId);
                    ImageStore.compact();
                    this.backgroundId = ImageStore.idFor(StageNames.introImages[GameCanvas.stageIndex]);
                    this.resourceCache.retain(this.backgroundId);
                    GameCanvas.stateTimer = -7;
                } else {
                    GameCanvas.nextState = -7;
                }
            }
        } else if (GameCanvas.stateTimer < 0) {
            ++GameCanvas.stateTimer;
        } else {
            // Text speed: 1 px every other frame, or 2 px every frame while key 5 is held.
            if (!this.fastScroll) {
                if (GameCanvas.frameTick % 2 == 0) {
                    ++GameCanvas.scrollOffset;
                }
            } else {
                GameCanvas.scrollOffset += 2;
            }
            // The text is drawn at y 300 - scrollOffset inside a window from y 194 to 300. At
            // offset contentHeight + 106, its bottom edge reaches y 194 and it has fully left the
            // window. For example, 200-px text needs 306 px of scrolling, about 612 frames at
            // normal speed.
            if (GameCanvas.scrollOffset >= this.messageBox.contentHeight() + 106) {
                // Stage 0 loads the next text at once (it stays hidden during the wipe). Stage 1
                // just advances to 2, so the end of the wipe starts the game.
                if (GameCanvas.stageIndex < 1) {
                    ++GameCanvas.stageIndex;
                    this.messageBox.setText(GameStrings.prologue[GameCanvas.stageIndex]);
                    GameCanvas.scrollOffset = 0;
                    GameCanvas.stateTimer = 7;
                } else {
                    ++GameCanvas.stageIndex;
                    GameCanvas.stateTimer = 7;
                }
            }
        }
    }

    /**
     * During the wipe and the fade, the picture is drawn under the wipe without text; the text and
     * soft keys appear only when the timer is 0.
     */
    private void paintIntro(Graphics graphics) {
        if (GameCanvas.stateTimer > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(ImageStore.images[this.backgroundId], 120, 0, Graphics.TOP | Graphics.HCENTER);
            UiDraw.drawWipe(graphics, 0, 0, 240, 320, 0, GameCanvas.stateTimer);
        } else if (GameCanvas.stateTimer == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(ImageStore.images[this.backgroundId], 120, 0, Graphics.TOP | Graphics.HCENTER);
            graphics.setClip(16, 194, 208, 106);
            this.messageBox.paint(graphics, 16, 300 - GameCanvas.scrollOffset);
            paintSoftKey(graphics, (byte) 6);
            paintSoftKey(graphics, (byte) 2);
        } else if (GameCanvas.stateTimer < 0) {
            graphics.drawImage(ImageStore.images[this.backgroundId], 120, 0, Graphics.TOP | Graphics.HCENTER);
            UiDraw.drawWipe(graphics, 0, 0, 240, 320, 0, GameCanvas.stateTimer);
        }
    }

    /**
     * Key 11 skips the rest by setting stage 2 and an 11-frame wipe, which ends in the game state.
     * Key 5 speeds the text up until it is released.
     */
    private void onIntroKey(int key) {
        if (GameCanvas.stateTimer != 0) {
            return;
        }
        if (key == 11) {
            GameCanvas.stageIndex = 2;
            GameCanvas.stateTimer = 11;
        } else if (key == 5) {
            this.fastScroll = true;
        }
    }

    /**
     * Reached through the release queue, which handleKeys forwards only in this state and the game
     * state.
     */
    private void onIntroKeyRelease(int key) {
        if (key == 5) {
            this.fastScroll = false;
        }
    }

    /**
     * startExit sets the timer to 1, and the tick in the same frame brings it to 0. Caches are
     * therefore freed and the loop stopped on the frame the exit is confirmed.
     */
    private void tickExit() {
        if (GameCanvas.stateTimer > 0) {
            --GameCanvas.stateTimer;
            if (GameCanvas.stateTimer == 0) {
                this.releaseCaches();
                this.stopGame();
            }
        }
    }

    /**
     * Enter hook of the in-game state. Coming from the menus, the title and menu images are freed
     * first. With a session already running it only clears input flags and returns. Otherwise,
     * loadingSave false starts fresh (resetGame and first-run flag written to record 2), and
     * loadingSave true loads the selected row's data from record 4 + row and restores its play time.
     */
    private void enterGame() {
        // Entering from the menus frees the title, menu and soft-key sheet images and marks their
        // ids -1.
        if (!GameCanvas.hasSession) {
            ImageStore.unload(this.titleTopId);
            ImageStore.unload(this.backgroundId);
            ImageStore.unload(this.titleBottomId);
            ImageStore.unload(this.menuId);
            ImageStore.unload(this.menuBgId);
            this.titleTopId = -1;
            this.backgroundId = -1;
            this.titleBottomId = -1;
            this.menuId = -1;
            this.menuBgId = -1;
            ImageStore.unload(GameCanvas.hotId);
            GameCanvas.hotId = -1;
        }
        this.exitCode = 0;
        // Resume path, for example back from the records screen or from pause: the game goes on
        // with input cleared.
        if (GameCanvas.hasSession) {
            for (int slot = 3; slot >= 0; --slot) {
                GameCanvas.session.heldKeys[slot] = 0;
            }
            GameCanvas.session.pendingCount = 0;
            return;
        }
        GameCanvas.session.prepare();
        if (!this.loadingSave) {
            GameCanvas.session.resetGame();
            GameCanvas.saveData[1] = 1;
            GameCanvas.firstRun = true;
            GameCanvas.recordStore.write(2, GameCanvas.saveData);
        } else {
            // Loading: session data comes from record 4 + row, and play time is rebuilt from bytes
            // 1 to 8 of the row, most significant first. The stopwatch then restarts.
            GameSession.loadSlot(4 + this.recordList.cursor);
            GameCanvas.playedMillis = 0L;
            for (int slot = 7; slot >= 0; --slot) {
                GameCanvas.playedMillis <<= 8;
                GameCanvas.playedMillis += this.saveSlots[this.recordList.cursor * 10 + 1 + slot] + 256 & 255;
            }
            GameCanvas.resumeMillis = GameCanvas.lastMillis;
        }
        GameCanvas.hasSession = true;
    }

    private void tickSession() {
        GameCanvas.session.tickFrame();
    }

    private void paintSession(Graphics graphics) {
        GameCanvas.session.paintFrame(graphics);
    }

    /**
     * Leave hook of the game; it runs prepare only when the session flag has already been cleared.
     */
    private void leaveGame() {
        if (GameCanvas.hasSession) {
            return;
        }
        GameCanvas.session.prepare();
    }

    private void sessionKeyPress(int key) {
        GameCanvas.session.onKeyDown(key);
    }

    private void sessionKeyRelease(int key) {
        GameCanvas.session.onKeyUp(key);
    }

    /**
     * Enter hook of the more-games screen. It shows progress.getTitle() in a box sized under the
     * title bar, starting at page 0.
     */
    private void setupMoreGames() {
        GameCanvas.stageIndex = 0;
        this.messageBox.reset();
        this.messageBox.setFont(this.fontMain);
        this.messageBox.setTextColor(0);
        this.messageBox.setSize(screenWidth - (pad << 2), screenHeight - 26 - 20 - lineSpacing - (pad << 1));
        this.messageBox.setText(GameCanvas.progress.getTitle());
    }

    private void tickMoreGames() {
    }

    private void paintMoreGames(Graphics graphics) {
        if (ImageStore.images == null) {
            return;
        }
        this.paintMenu(graphics);
        UiDraw.drawPanel(graphics, screenLeft, screenTop, screenWidth, screenHeight);
        graphics.setFont(this.fontMain);
        graphics.setColor(16514043);
        graphics.drawString(GameStrings.mainMenuItems[5], screenLeft + (screenWidth >> 1), screenTop + ((26 - lineHeight) >> 1), Graphics.TOP | Graphics.HCENTER);
        this.messageBox.paintWrapped(graphics, screenLeft + (pad << 1),
                screenTop + 26 + 20 + pad, 3, GameCanvas.stageIndex, true);
        paintSoftKey(graphics, (byte) 1);
        paintSoftKey(graphics, (byte) 2);
    }

    private void leaveMoreGames() {
    }

    /**
     * Back (11) returns to the menu. Key 5 or 10 calls progress.confirm(), then frees resources
     * and ends the loop, closing the application.
     */
    private void onMoreGamesKey(int key) {
        switch (key) {
            case 11: {
                GameCanvas.nextState = -6;
                break;
            }
            case 5:
            case 10: {
                GameCanvas.progress.confirm();
                this.releaseCaches();
                this.stopGame();
                break;
            }
        }
    }

    private void onMoreGamesKeyRelease(int key) {
    }

    /**
     * Enter hook of the best screen. It starts at link 0, registers the notice line and loads the
     * optional best_0 image, sizing the text box around it. With lineSpacing 20, the box is 220 -
     * 26 - 20 - 20 - 8 = 146 px tall without an image, and 142 minus the image height with one.
     */
    private void setupBest() {
        GameCanvas.frameTick = 0;
        GameCanvas.stageIndex = 0;
        this.warningIndex = this.recordList.addText("温馨提示：免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！",
                screenWidth - (pad << 2));
        this.bestImageId = ImageStore.idFor("best_" + GameCanvas.stageIndex);
        this.resourceCache.retain(this.bestImageId);
        this.messageBox.reset();
        this.messageBox.setFont(this.fontMain);
        this.messageBox.setTextColor(0);
        if (ImageStore.images[this.bestImageId] == null) {
            this.bestImageId = -1;
            this.messageBox.setSize(screenWidth - (pad << 1), screenHeight - 26 - 20 - lineSpacing - (pad << 1));
        } else {
            this.messageBox.setSize(screenWidth - (pad << 1), screenHeight - 26 - 20 - lineSpacing - pad * 3 - ImageStore.images[this.bestImageId].getHeight());
        }
        this.messageBox.setText(GameCanvas.progress.getText(GameCanvas.stageIndex));
    }

    /**
     * With more than one link, the screen advances every 50 frames and wraps to 0. tick raises
     * frameTick before this runs, so after a reset to 0 the next change comes 50 frames later.
     */
    private void tickBest() {
        if (GameCanvas.progress.linkCount() > 1 && GameCanvas.frameTick % 50 == 0) {
            ++GameCanvas.stageIndex;
            if (GameCanvas.stageIndex == GameCanvas.progress.linkCount()) {
                GameCanvas.stageIndex = 0;
            }
            if (this.bestImageId != -1) {
                ImageStore.unload(this.bestImageId);
                ImageStore.compact();
                this.bestImageId = -1;
            }
            this.bestImageId = ImageStore.idFor("best_" + GameCanvas.stageIndex);
            this.resourceCache.retain(this.bestImageId);
            if (ImageStore.images[this.bestImageId] == null) {
                this.bestImageId = -1;
                this.messageBox.setSize(screenWidth - (pad << 1), screenHeight - 26 - 20 - lineSpacing - (pad << 1));
            } else {
                this.messageBox.setSize(screenWidth - (pad << 1), screenHeight - 26 - 20 - lineSpacing - pad * 3 - ImageStore.images[this.bestImageId].getHeight());
            }
            this.messageBox.setText(GameCanvas.progress.getText(GameCanvas.stageIndex));
        }
    }

    private void paintBest(Graphics graphics) {
        if (ImageStore.images == null) {
            return;
        }
        this.paintMenu(graphics);
        UiDraw.drawPanel(graphics, screenLeft, screenTop, screenWidth, screenHeight);
        graphics.setFont(this.fontMain);
        graphics.setColor(16514043);
        graphics.drawString(GameStrings.mainMenuItems[6], screenLeft + (screenWidth >> 1), screenTop + ((26 - lineHeight) >> 1), Graphics.TOP | Graphics.HCENTER);
        int rowsTop = screenTop + 26;
        // The current link's label goes on the row below the title, with arrows on both sides when
        // there is more than one link.
        graphics.drawString(GameCanvas.progress.getLabel(GameCanvas.stageIndex), screenLeft + (screenWidth >> 1), screenTop + 26 + GameCanvas.textBaseline, Graphics.TOP | Graphics.HCENTER);
        if (GameCanvas.progress.linkCount() > 1) {
            UiDraw.drawArrow(graphics, screenLeft + screenWidth - pad - this.halfLine, rowsTop + (26 - this.halfLine >> 1), this.halfLine, this.halfLine, 2, 16777215, 16777215);
            UiDraw.drawArrow(graphics, screenLeft + pad, rowsTop + (26 - this.halfLine >> 1), this.halfLine, this.halfLine, 8, 16777215, 16777215);
        }
        int listTop = rowsTop + (20 + pad);
        // Text starts under the image when there is one, otherwise at the top of the content area.
        if (this.bestImageId == -1) {
            this.messageBox.paintWrapped(graphics, screenLeft + pad, listTop, 3, 0, true);
        } else {
            graphics.drawImage(ImageStore.images[this.bestImageId], screenLeft + (screenWidth >> 1), listTop, Graphics.TOP | Graphics.HCENTER);
            int afterY = listTop + (ImageStore.images[this.bestImageId].getHeight() + pad);
            this.messageBox.paintWrapped(graphics, screenLeft + pad, afterY, 3, 0, true);
        }
        // The notice line is pinned to the bottom of the panel.
        RecordList.drawText(graphics, this.warningIndex, screenLeft + pad, screenTop + screenHeight - lineSpacing - pad + GameCanvas.textBaseline, screenWidth - (pad << 1), lineSpacing, Graphics.TOP | Graphics.LEFT, true);
        paintSoftKey(graphics, (byte) 11);
        paintSoftKey(graphics, (byte) 2);
    }

    /**
     * Leave hook: frees the notice text, the message text and the current image.
     */
    private void leaveBest() {
        this.recordList.release(this.warningIndex);
        this.warningIndex = -1;
        this.messageBox.reset();
        if (this.bestImageId != -1) {
            ImageStore.unload(this.bestImageId);
            ImageStore.compact();
            this.bestImageId = -1;
        }
    }

    /**
     * Left (4) and right (6) step through the links with wrap-around (left from 0 goes to the
     * last) and restart the 50-frame auto-advance. 11 returns to the menu. 5 or 10 calls
     * progress.choose for the shown link and closes the application.
     */
    private void onBestKey(int key) {
        switch (key) {
            case 4: {
                if (GameCanvas.progress.linkCount() > 1) {
                    --GameCanvas.stageIndex;
                    if (GameCanvas.stageIndex < 0) {
                        GameCanvas.stageIndex = GameCanvas.progress.linkCount() - 1;
                    }
                    GameCanvas.frameTick = 0;
                    if (this.bestImageId != -1) {
                        ImageStore.unload(this.bestImageId);
                        ImageStore.compact();
                        this.bestImageId = -1;
                    }
                    this.bestImageId = ImageStore.idFor("best_" + GameCanvas.stageIndex);
                    this.resourceCache.retain(this.bestImageId);
                    if (ImageStore.images[this.bestImageId] == null) {
                        this.bestImageId = -1;
                        this.messageBox.setSize(screenWidth - (pad << 1), screenHeight - 26 - 20 - lineSpacing - (pad << 1));
                    } else {
                        this.messageBox.setSize(screenWidth - (pad << 1), screenHeight - 26 - 20 - lineSpacing - pad * 3 - ImageStore.images[this.bestImageId].getHeight());
                    }
                    this.messageBox.setText(GameCanvas.progress.getText(GameCanvas.stageIndex));
                    break;
                }
                break;
            }
            case 6: {
                if (GameCanvas.progress.linkCount() > 1) {
                    ++GameCanvas.stageIndex;
                    if (GameCanvas.stageIndex == GameCanvas.progress.linkCount()) {
                        GameCanvas.stageIndex = 0;
                    }
                    GameCanvas.frameTick = 0;
                    if (this.bestImageId != -1) {
                        ImageStore.unload(this.bestImageId);
                        ImageStore.compact();
                        this.bestImageId = -1;
                    }
                    this.bestImageId = ImageStore.idFor("best_" + GameCanvas.stageIndex);
                    this.resourceCache.retain(this.bestImageId);
                    if (ImageStore.images[this.bestImageId] == null) {
                        this.bestImageId = -1;
                        this.messageBox.setSize(screenWidth - (pad << 1), screenHeight - 26 - 20 - lineSpacing - (pad << 1));
                    } else {
                        this.messageBox.setSize(screenWidth - (pad << 1), screenHeight - 26 - 20 - lineSpacing - pad * 3 - ImageStore.images[this.bestImageId].getHeight());
                    }
                    this.messageBox.setText(GameCanvas.progress.getText(GameCanvas.stageIndex));
                    break;
                }
                break;
            }
            case 11: {
                GameCanvas.nextState = -6;
                break;
            }
            case 5:
            case 10: {
                GameCanvas.progress.choose(GameCanvas.stageIndex);
                this.releaseCaches();
                this.stopGame();
                break;
            }
        }
    }

    private void onBestKeyRelease(int key) {
    }

    /**
     * Enter hook of the exit prompt: a two-line message box 106 px wide holds the question.
     */
    public void showExitPrompt() {
        this.messageBox.setSize(114 - (pad << 1), lineSpacing << 1);
        this.messageBox.setText("退出游戏？");
        this.messageBox.setTextColor(0);
    }

    public void tickExitPrompt() {
        this.playMusicState((byte) 1);
    }

    /**
     * Popup 114 px wide and 20 + 2 × lineSpacing tall, centred on the 240×320 area over the menu.
     */
    public void paintExitPrompt(Graphics graphics) {
        this.paintMenu(graphics);
        int panelW = 114;
        int panelH = 20 + (lineSpacing << 1);
        int panelX = 240 - panelW >> 1;
        int panelY = 320 - panelH >> 1;
        graphics.setFont(this.fontMain);
        graphics.setClip(0, 0, 240, 320);
        UiDraw.drawPopup(graphics, panelX, panelY, panelH);
        graphics.setColor(0);
        this.messageBox.paint(graphics, panelX + pad, panelY + 20);
        paintSoftKey(graphics, (byte) 1);
        paintSoftKey(graphics, (byte) 2);
    }

    /**
     * 5 or 10 goes to the exit state, which stops the loop on that frame; 11 returns to the menu.
     */
    public void onExitPromptKey(int key) {
        switch (key) {
            case 5:
            case 10: {
                GameCanvas.nextState = -9;
                break;
            }
            case 11: {
                GameCanvas.nextState = -6;
                break;
            }
        }
    }

    public void onExitPromptKeyRelease(int key) {
    }

    /**
     * The pause screen keeps music stopped every frame.
     */
    private void tickPaused() {
        this.playMusicState((byte) 2);
    }

    private void paintPaused(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setFont(this.fontMain);
        graphics.setColor(16777215);
        graphics.drawString("暂停", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
        paintSoftKey(graphics, (byte) 1);
    }

    /**
     * Only key 10 leaves, returning to the state before the pause. Enter hooks that check for -10
     * then keep their progress.
     */
    private void onPausedKey(int key) {
        if (key == 10) {
            GameCanvas.nextState = this.previousState;
        }
    }

    private void startExit() {
        GameCanvas.stateTimer = 1;
    }

    /**
     * Music control: 0 stops and rewinds, 2 stops and keeps the position, 1 starts the loop at the
     * current volume. Stop requests do nothing unless the loop is playing, a start request does
     * nothing while it plays, and nothing happens at all while sound is off.
     */
    public void playMusicState(byte state) {
        if (!soundOn) {
            return;
        }
        if (state == 0) {
            if (GameCanvas.musicState == 1) {
                GameCanvas.musicState = 2;
                GameCanvas.soundManager.stop();
                GameCanvas.soundManager.rewind(0L);
            }
        } else if (state == 2) {
            if (GameCanvas.musicState == 1) {
                GameCanvas.musicState = 2;
                GameCanvas.soundManager.stop();
            }
        } else if (state == 1 && GameCanvas.musicState != 1) {
            GameCanvas.soundManager.setVolume(volumeLevel);
            GameCanvas.soundManager.playLoop(-1);
            GameCanvas.musicState = 1;
        }
    }

    public static void resetScroll() {
        GameCanvas.scrollOffset = 0;
        GameCanvas.scrollSpeed = 0;
    }

    /**
     * Moves scrollOffset by scrollSpeed once per frame and stops at either end: down to
     * contentHeight - viewHeight, up to 0. For example, at offset 3 with speed -4 the offset
     * becomes 0 and the speed is cleared, instead of going negative.
     */
    public static void tickScroll() {
        if (GameCanvas.scrollSpeed > 0) {
            if (GameCanvas.scrollOffset < messageBox.contentHeight() - messageBox.viewHeight) {
                GameCanvas.scrollOffset = Math.min(GameCanvas.scrollOffset + GameCanvas.scrollSpeed, messageBox.contentHeight() - messageBox.viewHeight);
            } else {
                GameCanvas.scrollSpeed = 0;
            }
        } else if (GameCanvas.scrollSpeed < 0) {
            if (GameCanvas.scrollOffset >= -GameCanvas.scrollSpeed) {
                GameCanvas.scrollOffset += GameCanvas.scrollSpeed;
            } else {
                GameCanvas.scrollOffset = 0;
                GameCanvas.scrollSpeed = 0;
            }
        }
    }

    /**
     * Each press changes the speed by 2 toward its direction, up to a magnitude of 4. Pressing the
     * other way first slows the scroll: speed 4 followed by one up press gives 2.
     */
    public static void scrollBy(boolean up) {
        if (up) {
            if (GameCanvas.scrollSpeed > -4) {
                GameCanvas.scrollSpeed -= 2;
            }
        } else if (GameCanvas.scrollSpeed < 4) {
            GameCanvas.scrollSpeed += 2;
        }
    }

    /**
     * Draws one save row as two lineSpacing-tall bands. The top band, colored by highlight, holds
     * an icon square and the level or the new-record text. The lower band holds a bar with a
     * slanted end, an icon after it, and the time at the right.
     */
    private void paintRow(Graphics graphics, int x, int y, int index, boolean highlighted) {
        int rowW = screenWidth - (pad << 2);
        // Bar width leaves room for the time, its icon, the margins and the slanted end. With rowW
        // 160, a 48-px time width, lineSpacing 20 and pad 4, barW = 160 - 48 - 20 - 8 - 10 = 74.
        int barW = rowW - itemWidths[1] - lineSpacing - (pad << 1) - (lineSpacing >> 1);
        graphics.setFont(fontMain);
        if (highlighted) {
            graphics.setColor(3695746);
        } else {
            graphics.setColor(8543288);
        }
        graphics.fillRect(x, y, rowW, lineSpacing);
        graphics.setColor(16183003);
        graphics.fillRect(x, y + lineSpacing, rowW, lineSpacing);
        graphics.setColor(14933186);
        graphics.fillRect(x, y + lineSpacing + (lineSpacing >> 1), barW, (lineSpacing >> 1));
        graphics.fillTriangle(x + barW, y + lineSpacing + (lineSpacing >> 1),
                x + barW, y + (lineSpacing << 1),
                x + barW + (lineSpacing >> 1), y + (lineSpacing << 1));
        graphics.setColor(4796180);
        graphics.drawRect(x, y, rowW - 1, (lineSpacing << 1) - 1);
        graphics.setColor(11189147);
        graphics.fillRect(x + 1, y + lineSpacing + (lineSpacing >> 1), barW - 1, 1);
        graphics.drawLine(x + barW, y + lineSpacing + (lineSpacing >> 1),
                x + barW + (lineSpacing >> 1), y + (lineSpacing << 1));
        graphics.fillRect(x + 1, y + (lineSpacing << 1) - 1, rowW - 2, 1);
        graphics.setColor(16777215);
        graphics.fillRect(x + 1, y + 1, lineSpacing - 2, lineSpacing - 2);
        // Row icons come from the StageNames images: entry 11 when highlighted and 10 otherwise,
        // centred as 16-px icons in the square. Entry 8 follows the bar.
        if (highlighted) {
            graphics.drawImage(ImageStore.images[GameCanvas.nameIds[11]], x + (lineSpacing - 16 >> 1), y + (lineSpacing - 16 >> 1), Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(ImageStore.images[GameCanvas.nameIds[10]], x + (lineSpacing - 16 >> 1), y + (lineSpacing - 16 >> 1), Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawImage(ImageStore.images[GameCanvas.nameIds[8]],
            x + barW + (lineSpacing >> 1) + pad + (lineSpacing - ImageStore.images[GameCanvas.nameIds[8]].getWidth() >> 1),
            y + lineSpacing + (lineSpacing - ImageStore.images[GameCanvas.nameIds[8]].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        graphics.setColor(16777215);
        // An empty row (level byte 0) shows only the new-record text and the placeholder time; a
        // filled row shows the level label, the location and the time.
        if (saveSlots[index * 10] == 0) {
            graphics.drawString("- 新记录 -",
                    x + lineSpacing + (rowW - lineSpacing >> 1), y + textBaseline, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.drawString(GameStrings.attributeNames[0] + saveSlots[index * 10],
                    x + lineSpacing + pad, y + textBaseline, Graphics.TOP | Graphics.LEFT);
            RecordList.drawText(graphics, recordList.rows[index].textIds[0], x + rowW - pad - itemWidths[0], y + textBaseline, itemWidths[0], lineSpacing, Graphics.TOP | Graphics.RIGHT, highlighted);
        }
        graphics.setColor(0);
        RecordList.drawText(graphics, recordList.rows[index].textIds[1], x + rowW - pad - itemWidths[1], y + lineSpacing + textBaseline, itemWidths[1], lineSpacing, Graphics.TOP | Graphics.RIGHT, highlighted);
    }

    /**
     * The bottom-left bar is drawn vertically mirrored (Sprite.TRANS_MIRROR_ROT180), the
     * bottom-right one rotated 180° (TRANS_ROT180), and the top-right one horizontally mirrored
     * (TRANS_MIRROR). Icons come from a strip of 16-px cells picked by a negative x offset, for
     * example 32 px for key 5 and 48 px for key 3.
     */
    public static void paintSoftKey(Graphics graphics, byte key) {
        // Each key position is drawn inside its own clip, and the clip is left set to the last
        // region drawn, so callers that draw more afterwards set their own clip.
        int width = ImageStore.images[cmdBarId].getWidth();
        int height = ImageStore.images[cmdBarId].getHeight();
        if (key == 1) {
            int top = 320 - height;
            int left = 0;
            graphics.setClip(left, top, width, height);
            graphics.drawRegion(ImageStore.images[cmdBarId], 0, 0, width, height,
                    Sprite.TRANS_MIRROR_ROT180, left, top, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(left + 3, top + height - 19, 16, 16);
            graphics.drawImage(ImageStore.images[cmdIconId], left + 3, top + height - 19, Graphics.TOP | Graphics.LEFT);
        } else if (key == 2) {
            int top = 320 - height;
            int left = 240 - width;
            graphics.setClip(left, top, width, height);
            graphics.drawRegion(ImageStore.images[cmdBarId], 0, 0, width, height,
                    Sprite.TRANS_ROT180, left, top, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(left + width - 19, top + height - 19, 16, 16);
            // The key 2 icon is the second 16-px cell of the icon strip (35 - 19 = 16 px in).
            graphics.drawImage(ImageStore.images[cmdIconId], left + width - 35, top + height - 19, Graphics.TOP | Graphics.LEFT);
        } else if (key == 3) {
            int top = 0;
            int left = 0;
            graphics.setClip(left, top, width, height);
            graphics.drawImage(ImageStore.images[cmdBarId], left, top, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(left + 3, top + 3, 16, 16);
            graphics.drawImage(ImageStore.images[cmdIconId], left - 45, top + 3, Graphics.TOP | Graphics.LEFT);
        } else if (key == 4) {
            int top = 0;
            int left = 240 - width;
            graphics.setClip(left, top, width, height);
            graphics.drawRegion(ImageStore.images[cmdBarId], 0, 0, width, height,
                    Sprite.TRANS_MIRROR, left, top, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(left + width - 19, top + 3, 16, 16);
            // The key 4 icon comes from the item image strip, 131 - 19 = 112 px in.
            graphics.drawImage(ImageStore.images[itemId], left + width - 131, top + 3, Graphics.TOP | Graphics.LEFT);
        } else if (key == 5) {
            int top = 320 - height;
            int left = 0;
            graphics.setClip(left, top, width, height);
            graphics.drawRegion(ImageStore.images[cmdBarId], 0, 0, width, height,
                    Sprite.TRANS_MIRROR_ROT180, left, top, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(left + 3, top + height - 19, 16, 16);
            graphics.drawImage(ImageStore.images[cmdIconId], left - 29, top + height - 19, Graphics.TOP | Graphics.LEFT);
        } else if (key == 6) {
            int top = 320 - height;
            int left = 0;
            graphics.setClip(left, top, width, height);
            graphics.drawRegion(ImageStore.images[cmdBarId], 0, 0, width, height,
                    Sprite.TRANS_MIRROR_ROT180, left, top, Graphics.TOP | Graphics.LEFT);
        } else if (key == 7) {
            int top = 320 - height;
            int left = 240 - width;
            graphics.setClip(left, top, width, height);
            graphics.drawRegion(ImageStore.images[cmdBarId], 0, 0, width, height,
                    Sprite.TRANS_ROT180, left, top, Graphics.TOP | Graphics.LEFT);
        } else if (key == 8) {
            int top = 0;
            int left = 240 - width;
            graphics.setClip(left, top, width, height);
            graphics.drawRegion(ImageStore.images[cmdBarId], 0, 0, width, height,
                    Sprite.TRANS_MIRROR, left, top, Graphics.TOP | Graphics.LEFT);
        } else if (key == 9) {
            int top = 320 - height;
            int left = 0;
            graphics.setClip(left, top, width, height);
            graphics.drawRegion(ImageStore.images[cmdBarId], 0, 0, width, height,
                    Sprite.TRANS_MIRROR_ROT180, left, top, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(left + 3, top + height - 19, 16, 16);
            // The key 9 icon is StageNames entry 5, drawn unshifted in the 16-px box.
            graphics.drawImage(ImageStore.images[GameCanvas.nameIds[5]], left + 3, top + height - 19, Graphics.TOP | Graphics.LEFT);
        } else if (key == 10) {
            // Keys 10 and 11 show one quarter of the hot image at a bottom corner, and (frameTick
            // >> 1) & 1 flips between its two columns every two frames. Key 10 uses the top row at
            // the bottom-right corner; key 11 uses the bottom row at the bottom-left.
            int halfW = ImageStore.images[GameCanvas.hotId].getWidth() >> 1;
            int halfH = ImageStore.images[GameCanvas.hotId].getHeight() >> 1;
            int y = 320 - halfH;
            int x = 240 - halfW;
            graphics.setClip(x, y, halfW, halfH);
            graphics.drawImage(ImageStore.images[GameCanvas.hotId],
                    x - (frameTick >> 1 & 1) * halfW, y, Graphics.TOP | Graphics.LEFT);
        } else if (key == 11) {
            int halfW = ImageStore.images[GameCanvas.hotId].getWidth() >> 1;
            int halfH = ImageStore.images[GameCanvas.hotId].getHeight() >> 1;
            int y = 320 - halfH;
            int x = 0;
            graphics.setClip(x, y, halfW, halfH);
            graphics.drawImage(ImageStore.images[GameCanvas.hotId],
                    x - (frameTick >> 1 & 1) * halfW, y - halfH, Graphics.TOP | Graphics.LEFT);
        }
    }
}
