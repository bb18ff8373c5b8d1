import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.CommandListener;

/**
 * The main game canvas and controller for Mahjong Quest.
 *
 * Extends FullScreenCanvas and implements Runnable for the game loop thread.
 * Manages the top-level state machine (menu vs. in-game), input processing,
 * rendering, and resource lifecycle.
 */
public class GameCanvas extends FullScreenCanvas implements Runnable, CommandListener {

    public static boolean restartRequested;

    public static boolean skipRequested;

    public static int screenWidth;
    public static int screenHeight;

    // Top-level application modes: controls which screen (menu or level) is active
    public static final byte MODE_MENU = 0;
    public static final byte MODE_LEVEL= 1;

    public static byte mode;

    Graphics screenGraphics;

    /** Timestamp of the most recent frame update, used for the frame delay (milliseconds). */
    public static long lastFrameTime;

    /** Set when the SOFTKEY_SWAP application property is present. */
    public static boolean swapKeys = false;

    Image buffer;

    public static boolean allMastered;

    /**
     * internal flag used to indicate that canvas is actually showing.
     */
    private boolean shownFlag=false;

    /**
     * internal flag to indicate there is a threadsafe pause request
     */
    private boolean pausedFlag=false;

    /**
     * used to shutdown the main loop in threadsafe manner from another thread.
     */
    private volatile boolean stopRequested=false;

    /** True after destroyGame() has been called; the game loop then skips notifyDestroyed. */
    private boolean destroyed = false;

    // The owning MIDlet
    public static MahJongQuest midlet;

    // Fonts
    public static BitmapFont fontMain;
    public static BitmapFont fontNumbers;

    public static byte spareMode = 0;

    // Screen objects
    public static GameScreen level;
    public static GameMenu menu;

    //keyboard handler
    public static KeyHandler input;

    // Cheating related
    /** Set by the 2008 cheat code. */
    private static boolean fastMode = false;

    /**
     * Global instance of the canvas.
     */
    public static GameCanvas instance;

    /**
     * Game loop thread.
     */
    public Thread thread;

    // Sound manager
    public static SoundPlayer sound;

    // Set when the menu is interrupted while in state 0 or 1
    public static boolean menuInterrupt = false;

    // Resource loader shared by the screens
    private static GameLoader loader;

    private boolean interruptPending = false;
    private volatile boolean threadFinished = true;

    // Rendering is skipped while false; the last buffer is shown instead.
    public static boolean drawEnabled = true;

    private long lastFpsTime;
    private int frameCount;
    private int fps;
    private int lastFps;
    private byte[] fpsDigits = new byte[4];

    // Sequence gathering mode
    private boolean sequencing;
    private int sequence;

    // Memory display toggle (enabled via 2006 cheat code)
    private boolean showMemory;
    private byte[] memDigits = new byte[20];

    // Time of the first showNotify call
    private long showTime = 0;

    // Used to ignore showNotify calls within the first second after the first one
    private boolean firstShow = true;
    private boolean firstHide = true;

    /** The current language index: 0=EN, 1=FR, 2=IT, 3=GE, 4=ES. */
    public static int language = 0;

    // True while the canvas is hidden
    public boolean hidden = true;

    /**
     * Constructor, just store the parent midlet.
     * @param midlet the owning MIDlet.
     */
    public GameCanvas(MahJongQuest midlet)
    {
        this.midlet = midlet;
    }

    /** Set before each repaint request in the game loop. */
    private volatile boolean repainting;

    // Selects the shorter time limit; toggled by the 2011 cheat code
    private static boolean expertMode = false;

    static public boolean isExpertMode()
    {
        return expertMode;
    }

    static public void setExpertMode(boolean expert)
    {
        expertMode = expert;
        // This writes through level.game, so the level screen must already exist. The limit is 570
        // normally and 420 in expert mode.
        level.game.timeLimit = !expertMode ? 570 : 420;
    }

    /**
     * Creates the game screen, or reloads the loader's resources if it already exists.
     */
    public static void initLevel()
    {
        if (level == null) 
        {
            // The screen is created once and kept. Later calls only hide the loader's resources
            // and reload the language title.
            level = new GameScreen(loader);
        }
        else
        {
            loader.onHide();
            loader.loadLanguageTitle();
        }
    }

    /**
     * Game loop called by separate thread object.
     */
    public void run()
    {
        // The canvas is made current from the loop thread itself, before the first update.
        midlet.showGameCanvas();
        stopRequested = false;

        repainting = false;

        try {
            while( !stopRequested)
            {
                    // While paused, update and repaint are skipped, but the loop keeps sleeping
                    // each frame so pending interrupts are still handled. Only showNotify clears
                    // pausedFlag.
                    if (!pausedFlag)
                    {
                        update();

                        // This is checked again because pause() can run on another thread during
                        // update().
                        if (!pausedFlag)
                        {
                            repainting = true;
                            try{ repaint(); }
                            catch(Throwable e){}
                            // display the graphics changes right away
                            try{
                                serviceRepaints();
                            } catch(Throwable e){}
                        }
                    }

                // in the case that we are waiting on something else other than repaint
                if (interruptPending)
                {
                    // An interrupt from pause() or requestStop() is handled once. In a level it
                    // confirms when state is 3 or a slide is pending, otherwise it opens the menu,
                    // and it saves either way. In the menu, states 0 and 1 only raise
                    // menuInterrupt.
                    Logger.log("INTERRUPPPPTTT");
                    interruptPending = false;
                    if(mode == MODE_LEVEL)
                    {
                        if(level.state == 3 || level.slidePending == true)
                        {
                            level.confirmed = true;
                        }
                        else
                        {
                            level.openMenu();
                        }
                        level.game.saveGame();
                    }
                    if(mode == MODE_MENU)
                    {
                        if((menu.state == 0) || (menu.state == 1))
                        {
                            menuInterrupt = true;
                        }
                    }

                // Drops keys pressed before the interruption so they are not acted on after
                // resuming.
                input.clearPressedMask();
                }
                // At 83 ms per frame the loop runs at about 12 frames a second.
                frameDelay(83);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        Logger.log("Run loop finished.");
        // Sound stops and a running level is saved before threadFinished is set, so destroyGame
        // returns only after the save.
        sound.stopClip();
        if(mode == MODE_LEVEL)
        {
            level.game.saveGame();
        }
        // When destroyGame has set destroyed, destroyApp is already under way, so notifyDestroyed
        // is only called for stops from requestStop.
        if(!destroyed)
        {
            Logger.log("Notifying destroy.");
            midlet.notifyDestroyed();
        }
        Logger.log("Finished = true");
        // this is to exit thread
        threadFinished = true;
    }

    /**
     * Overriden paint, paints everything out.
     */
    protected void paint(Graphics g)
    {
        // The back buffer is created lazily, at canvas size, on the first paint.
        if(buffer == null)
            buffer = Image.createImage(getWidth(),getHeight());

        screenGraphics = g;
        Graphics g1 = buffer.getGraphics();

        // With drawing off, the previous frame is copied out again unchanged.
        if(!drawEnabled){

            screenGraphics.drawImage(buffer,0,0,Graphics.TOP|Graphics.LEFT);

            return;
        }

        // While paused the scene is not rendered again, but the frame-rate and memory overlays
        // still draw over the old buffer.
        if(!pausedFlag)
        {
            renderState(g1);
        }

        if(showFrameRate)
        {
            drawFps(g1);
        }

        if(showMemory)
        {
            drawMemory(g1);
        }

        screenGraphics.drawImage(buffer,0,0, Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Waits until the canvas has been shown, then pauses the game
     * and marks the canvas as hidden.
     */
    protected synchronized void hideNotify()
    {
        // Hide and show strictly alternate on this monitor. A hide waits until a show has marked
        // the canvas visible, and showNotify waits until hidden is set again.
        while(hidden)
        {
            try{
                wait();
            }catch (InterruptedException e)
            {
                //wait again
            }
        }
        System.gc();
        pause();
        hidden = true;
        notifyAll();
    } // end of hideNotify

    protected synchronized void showNotify()
    {
        // Show calls are filtered until one arrives more than 1000 ms after the first or after a
        // hide. The first is processed and timed, later ones inside that second return at once
        // while the canvas is shown, and the first later one ends filtering for good.
        if(firstHide){
            if(firstShow)
            {
                firstShow = false;
                showTime = System.currentTimeMillis();
            }
            else if(hidden || System.currentTimeMillis()-showTime>1000)
            {
                firstHide = false;
            }
            else
            {
                return;
            }
        }
        while(!hidden)
        {
            try{
                wait();
            }
            catch (InterruptedException e)
            {
                //wait again
            }
        }
        // Resetting the frame timer keeps frameDelay from counting the time spent hidden.
        lastFrameTime = System.currentTimeMillis();
        Logger.log("showNotify!");

        shownFlag = true;
        pausedFlag = false;
        Logger.log("Show notify called");
        // Flags a full redraw of whichever screen is active.
        if(mode == MODE_LEVEL)
        {
            if(level!=null)
            {
                level.game.redrawBoard=false;
                level.game.redrawBackground=true;
                level.repaintAll=true;
                level.repaintHud=true;
            }
        }
        else
        {
            menu.repaintPending = true;
            menu.needsRepaint=true;
        }
        System.gc();
        hidden = false;
        notifyAll();
    } // end of showNotify

    protected void keyPressed(int code)
    {
        input.processKey(code);
    } // end of keyPressed

    protected void keyReleased(int code)
    {
        input.clearHeldMask(code);
    } // end of keyReleased

    /**
     * Initializes the game and starts the game loop thread.
     */
    public void start()
    {
        initialize();
        // This is cleared before the thread starts so that destroyGame waits for it; only the end
        // of run() sets it back to true.
        threadFinished = false;
        Logger.log("Start!");
        input.clearPressedMask();
        // The thread is started only when the canvas is neither paused nor already shown.
        if (!pausedFlag && !shownFlag)
            thread.start();
    } // end of start

    /**
     * Pause the game.
     */
    public final void pause()
    {
        Logger.log("Pause!");
        // Only the first of several pause calls raises an interrupt, while sound is stopped every
        // time.
        if (!pausedFlag)
        {
            Logger.log("Setting interrupt...");
            pausedFlag = true;
            interruptPending = true;
        }
        if(sound!=null)
        {
            sound.stopClip();
        }
    } // end of pause

    protected void destroyGame()
    {
        Logger.log("Destroy!");
        destroyed = true;
        stopRequested = true;
        Logger.log("Waiting for other thread to finish...");
        // This spins until run() finishes its teardown, so calling it from the loop thread would
        // never return.
        while(!threadFinished)
        {
            Thread.yield();
        }
        Logger.log("Other thread finished.");
        thread = null;
    } // end of destroyGame

    public static void requestStop()
    {
        // The loop stops after the current frame, and the interrupt handling saves a running level
        // before exit.
        instance.interruptPending = true;
        instance.stopRequested = true;
    } // end of requestStop

    /**
     * This is the only method which updates everything.
     */
    private void update()
    {
        // Cheat keys are read from the same pressed mask the screens see afterwards.
        handleSequence();

        // Record the frame start time for frameDelay
        lastFrameTime = System.currentTimeMillis();

        switch (mode)
        {
            case MODE_MENU:
                menu.update();
                if (menu.inGame)
                {
                    sound.stopClip();
                    Logger.log("Starting game...");
                    menu.inGame = false;
                    startGame();
                }
                break;

            case MODE_LEVEL:
                level.handleKeys();
                // When a level ends, the menu is entered. A skip request opens menu state 3; a
                // restart and the plain case both open state 2.
                if (level.noMovesLeft)
                {
                    level.noMovesLeft = false;
                    startMenu();
                    if (skipRequested)
                    {
                        Logger.log("Ask to skip!");
                        skipRequested = false;
                        menu.setState(3);
                    }
                    else if ( restartRequested)
                    {
                        //Restart
                        restartRequested = false;
                        menu.setState(2);
                    }
                    else
                    {
                        menu.setState(2);
                    }
                }
                break;

            default:
                break;
        } // end of switch

        updateFps();
        input.clearPressedMask();
    } // end of update

    private void frameDelay( int delay)
    {
        // Sleep for whatever is left of the frame time
        try
        {
            // Time already spent in the frame is subtracted: an update taking 30 ms sleeps 53 ms
            // of an 83 ms frame. A frame that overruns does not sleep.
            int diff = (int)(System.currentTimeMillis() - lastFrameTime);
            diff = delay - diff;

            if (diff > 0)
            {
                Thread.sleep(diff);
            }
        }
        catch (InterruptedException e)
        {
            System.err.println(e);
        }
    } // end of frameDelay

    private void updateFps()
    {
        // fps becomes the number of frames counted in the last window of just over one second.
        if (System.currentTimeMillis() - lastFpsTime > 1000)
        {
            lastFpsTime = System.currentTimeMillis();
            fps = frameCount;
            frameCount = 0;
        }
        else
        {
            frameCount++;
        }
    } // end of updateFps

    /**
     * Paints all the state.
     */
    private void renderState(Graphics g)
    {
    	 switch (mode)
    	 {
    	 	case MODE_MENU:
                 menu.paint(g);
           break;

    	 	case MODE_LEVEL:
               level.paint(g);
    		break;

    	 	default:
    	 		break;
    	 }
    }

    /**
     * Switches to the level mode and applies the sound option.
     */
    public static void startGame()
    {
        mode = MODE_LEVEL;
        sound.setEnabled(SaveData.getGameOption(0) == 1);
    } // end of startGame

    public static void startMenu()
    {
        mode = MODE_MENU;
        menu.setState(menu.state);
    } // end of startMenu

    /**
     * Implemented to make the interface CommandListener happy.
     */
    public void commandAction(Command c, Displayable d)
    {
    } // end of commandAction

    private void drawFps(Graphics g)
    {
        // Digits are rendered again only when the value changes.
        if(lastFps != fps)
        {
            lastFps= fps;
            Logger.log("Renumming FrameRate");
            fontNumbers.writeNumber(fps, fpsDigits, 0);
        }
        fontNumbers.drawText(g, 0, 0, fpsDigits);
    }

    private void drawMemory(Graphics g)
    {
        // This is rebuilt every frame and right-aligned to the screen edge.
        fontNumbers.writeNumber((int)Runtime.getRuntime().freeMemory(), memDigits, 0);
        int tx = screenWidth-fontNumbers.measure(memDigits);
        fontNumbers.drawText(g, tx, 0, memDigits);
    }

    static public boolean isFastMode() {
        return fastMode;
    }

    // Set by the 2012 cheat code
    public static boolean debugFlag;
    public static boolean clockStopped, debugFlagB;   // toggled by cheat codes 2009 and 2010

    static public boolean isDebug() {
        return debugFlag;
    }

    static public void setFastMode(boolean val) {
        fastMode = val;
    }

    static public void setDebug(boolean val) {
        debugFlag = val;
    }

    public static boolean showFrameRate;

    private void handleSequence()
    {
        // Key # starts a new cheat sequence
        if(input.testPressed(0x80) != 0)
        {
            sequencing = true;
            sequence = 0;
            return;
        }

        if(sequencing)
        {
            int key = input.testPressed(130880);

            // Each key press appends a decimal digit, and a pressed key matching none of the bits
            // below adds 0. Keys 2, 0, 0, 8 build 2, 20, 200, 2008. A leading 0 digit leaves the
            // value at 0, so collection continues.
            if(key!=0)
            {
                sequence *= 10;

                if((key & 0x100)!=0)
                    sequence += 1;
                else if((key & 0x200)!=0)
                    sequence += 2;
                else if((key & 0x400)!=0)
                    sequence += 3;
                else if((key & 0x800)!=0)
                    sequence += 4;
                else if((key & 0x1000)!=0)
                    sequence += 5;
                else if((key & 0x2000)!=0)
                    sequence += 6;
                else if((key & 0x4000)!=0)
                    sequence += 7;
                else if((key & 0x8000)!=0)
                    sequence += 8;
                else if((key & 0x10000)!=0)
                    sequence += 9;

                // Collection ends once the value reaches four digits, whether or not it matches a
                // code, and unmatched values do nothing.
                if(sequence >= 1000)
                {
                    Logger.log("Sequence: "+sequence);
                    sequencing = false;

                    // Cheat codes
                    if (sequence ==2005) { showFrameRate = !showFrameRate; }

                    if (sequence == 2006) {showMemory = !showMemory; }

                    if (sequence == 2007) {System.gc(); }

                    // Unlike the toggling codes, 2008 and 2012 only turn their flags on.
                    if (sequence ==2008) { fastMode = true; }

                    if (sequence ==2009) { clockStopped = !clockStopped; }

                    if (sequence ==2010) { debugFlagB = !debugFlagB; }

                    if (sequence ==2011) { setExpertMode(!isExpertMode()); }

                    if (sequence ==2012) { debugFlag = true; }

                    if (sequence ==2013)
                    {
                        if(level != null && level.game != null)
                            level.game.timeLeft = 5;
                    }
                }
            }
        }
    }

    /**
     * Set language to let font system know what we are rendering in
     * @param language
     */
    public void setLanguage(int language)
    {
        // The index is stored even when no case matches, and values outside 0 to 4 load no text.
        GameCanvas.language = language;
        System.out.println("Switching to lang "+language);
        switch (language) {
            case 0: //english
                fontMain.loadText("/en.dat");
                Logger.log("ENGLISH");
                break;
            case 1:
                fontMain.loadText("/fr.dat");
                Logger.log("FRENCH");
                break;
            case 2:
                fontMain.loadText("/it.dat");
                Logger.log("ITALIAN");
                break;
            case 3:
                fontMain.loadText("/ge.dat");
                Logger.log("GERMAN");
                break;
            case 4:
                fontMain.loadText("/sp.dat");
                Logger.log("SPANISH");
        }
        try {
            // The numbers font is built from its own image and shares text data with the main
            // font. If construction throws a NullPointerException, the main font is used for
            // numbers.
            fontNumbers = new BitmapFont("/numbers.png", "/numbers.font", "/fnt1.def");
            fontNumbers.copyDataFrom(fontMain);
        }
        catch(NullPointerException e)
        {
            fontNumbers = fontMain;
        }
    }

    public static GameCanvas getInstance()
    {
        return instance;
    }

    public void shutdownContext()
    {
        loader.unloadAllImages();
    }

    public void initialize()
    {
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Load and initialize all game resources
        loader = new GameLoader();
        loader.loadAllImages();
        // requestStop and getInstance both rely on this field.
        instance = this;

        // Initialze the varaibles used to determine state
        restartRequested = false;

        // Stored language index, -1 when no record exists
        byte storedLanguage[] = new byte[1];
        storedLanguage[0] = -1;

        // firstTime is true when readRecord reports no stored record.
        firstTime = !SaveData.readRecord("firstTime", storedLanguage);
        // Sets flag for software keys
        GameCanvas.swapKeys = midlet.getAppProperty("SOFTKEY_SWAP")!=null;
        Logger.log(GameCanvas.swapKeys ? "Swap Keys" : "No Swap Keys");
        fontMain = new BitmapFont("/fnt1.png", "/fnt1.font", "/fnt1.def");
        // Gets the UNITYLANGUAGE property from the JAD/JAR descriptor
        StringBuffer lang = new StringBuffer();
        // A missing property appends the text "null", which matches no language code.
        lang.append(midlet.getAppProperty("UNITYLANGUAGE"));
        boolean set = false;
        languageFallback = false;
        Logger.log("THE VALUE OF FONT IS "+storedLanguage[0]);
        // Each level chooses its language when either the descriptor code matches or the stored
        // index equals it, checked in the order EN, FR, IT, DE, ES. The first match wins and is
        // written back, so stored index 2 with descriptor FR gives French.
        if (!lang.toString().equals("EN") && storedLanguage[0] != 0)
        {
            if (!lang.toString().equals("FR") && storedLanguage[0] != 1)
            {
                if (!lang.toString().equals("IT") && storedLanguage[0] != 2)
                {
                    if (!lang.toString().equals("DE") && storedLanguage[0] != 3)
                    {
                        if (!lang.toString().equals("ES") && storedLanguage[0] != 4)
                        {
                            // This is reached only when the stored value is outside 0 to 4, so
                            // language keeps that value and nothing is written.
                            Logger.log("Defaulting to English");
                            languageFallback = true;
                            fontMain.loadText("/en.dat");
                            fontMain.loadText("/text.dat");
                        }
                        else
                        {
                            fontMain.loadText("/sp.dat");
                            fontMain.loadText("/text.dat");
                            storedLanguage[0] = 4;
                            SaveData.writeRecord("firstTime", storedLanguage, storedLanguage.length);
                            set = true;
                        }
                    }
                    else
                    {
                        fontMain.loadText("/ge.dat");
                        fontMain.loadText("/text.dat");
                        storedLanguage[0] = 3;
                        SaveData.writeRecord("firstTime", storedLanguage, storedLanguage.length);
                        set = true;
                    }
                }
                else
                {
                    fontMain.loadText("/it.dat");
                    fontMain.loadText("/text.dat");
                    storedLanguage[0] = 2;
                    SaveData.writeRecord("firstTime", storedLanguage, storedLanguage.length);
                    set = true;
                }
            }
            else
            {
                fontMain.loadText("/fr.dat");
                fontMain.loadText("/text.dat");
                storedLanguage[0] = 1;
                SaveData.writeRecord("firstTime", storedLanguage, storedLanguage.length);
                set = true;
            }
        }
        else
        {
            Logger.log("WENT INTO ENGLISH!!!!!!!!!!!!!!!!!!");
            fontMain.loadText("/en.dat");
            fontMain.loadText("/text.dat");
            storedLanguage[0] = 0;
            SaveData.writeRecord("firstTime", storedLanguage, storedLanguage.length);
            set = true;
        }
        language = storedLanguage[0];
        // languageFallback is also set when a record existed and a language was chosen. Only the
        // case with no record and no match reaches showLanguageChoice below.
        if(!firstTime && set)
        {
            languageFallback = true;
        }

        Logger.log("LANGUAGE IS :" + lang);

        try {
            // Same fallback to the main font as in setLanguage.
            fontNumbers = new BitmapFont("/fnt2.png", "/fnt1.font", "/fnt1.def");
            fontNumbers.copyDataFrom(fontMain);
        }
        catch(NullPointerException e)
        {
            fontNumbers = fontMain;
        }

        // Load the sounds now
        sound = GameLoader.loadSounds();

        // Create the sreen instances
        menu = new GameMenu(loader);

        // Sound follows saved option 0, as it does in startGame.
        boolean play = (SaveData.getGameOption(0) == 1);
        sound.setEnabled(play);
        // Show the language list when no language record existed and the fallback was used
        if(firstTime && languageFallback)
        {
            menu.showLanguageChoice();
        }
        else
        {
            menu.startSplash();
        }
        // startMenu relies on menu having been created above.
        startMenu();
        // The thread is created here but started only by start().
        thread = new Thread(this);
        input = new KeyHandler(this);
    }
    public static boolean firstTime, languageFallback;
} // end of class GameCanvas
