/*
 * Runs the game's front end as a state machine keyed by the static state field. setState(int)
 * enters a screen: it picks the row table in menuItems, the title entry and any side effects on
 * the host, SaveData and the game objects. update() reads KeyInput once per tick to move the
 * selection, edit text or change state, and paint(Graphics) draws whatever the current state
 * shows. Each menuItems row is {text entry, target state}, so confirming a row calls setState with
 * its second value. The screens run from a splash countdown and intro through menus, options,
 * help, scores, language choice, a three-character multi-tap name entry and a level picker to the
 * start or resume of a game in state 9. needsRepaint and needsFullPaint let paint skip redrawing a
 * static menu until input changes it.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen
{
    /**
     * Ticks left before the splash advances; restart() sets it to 30 and update() lowers it by one
     * per call in state 0.
     */
    private int countdown;
    /**
     * Number of splash countdowns that have expired; drawSplash shows image 60 plus this value,
     * and reaching 2 ends the splash.
     */
    private int repeatCount;
    /**
     * Current screen, shared by all instances; it starts at 26, the screen whose rows lead to the
     * language-setting states 24 and 27.
     */
    public static int state = 26;
    private GameLoader host;
    /**
     * Forces the next menu paint to clear the whole screen; paint resets it after the clear.
     */
    public boolean needsFullPaint;
    /**
     * Static redraw request read and cleared by paint; setState and most key handling set it so
     * the menu body is drawn again.
     */
    public static boolean needsRepaint;
    /**
     * Scroll offsets for the two texts of state 7 and the single text of state 8; each key press
     * moves one of them by 6, and drawing passes minus the offset as the first line bound.
     */
    private int scrollOffsetA;
    private int scrollOffsetB;
    private int scrollOffset;
    /**
     * In state 8 marks the opening page that shows the application name; in state 7 drawSlideMenu
     * sets it when the current text is unscrolled.
     */
    private boolean atStart;
    /**
     * Set by drawing when no lines were left to show, so a further down press stops scrolling
     * (state 8) or switches to the second text (state 7).
     */
    private boolean scrollFinished;
    /**
     * True while state 7 shows text entry 15 with scrollOffsetA; false shows entry 17 with
     * scrollOffsetB.
     */
    private boolean useFirstOffset;
    /**
     * Counts paints of the loading screen in state 34; once it passes 3, paint resets it and calls
     * setState(9).
     */
    private int animFrame = 0;
    /**
     * Top of the soft-key band, one glyph height plus 2 pixels above the bottom edge.
     */
    private int bottomY;
    /**
     * Only the first entry to state 2 applies the saved sound option and plays clip 6.
     */
    public boolean firstRun = true;
    /**
     * Rows of {text entry, target state}; outside states 10 and 12, moveSelection wraps over its
     * length.
     */
    private int[][] menuItems;
    /**
     * Highlighted row; setState resets it to 0 on every state change.
     */
    private int selectedIndex;
    private int titleImage;
    private boolean showTitle;
    /**
     * Buffers for multi-tap text; processTextKeys caps nameInput at 10 characters and pinInput at
     * 3.
     */
    private static StringBuffer nameInput = new StringBuffer(10);
    private static StringBuffer pinInput = new StringBuffer(3);
    /**
     * Toggled by state 12's blink counter; drawInputScreen draws the underline cursor only while
     * it is true.
     */
    private boolean cursorVisible = false;
    private int blinkCounter = 0;
    /**
     * Position inside the current key's letter group, or -1 when the next letter press starts a
     * new character.
     */
    private static int keyRepeatIndex = -1;      
    /**
     * Mask of the last text key handled; pressing a different letter key than this ends the
     * pending multi-tap character.
     */
    private static int lastKeyMask = -1;          
    /**
     * Updates left before a pending multi-tap character is committed; cycleLetter sets it to 10,
     * and state 12 counts it down and resets keyRepeatIndex once it drops below zero.
     */
    private static int repeatTimer = -1;            
    /**
     * True when the next letter press must append a new character rather than replace the last
     * one.
     */
    private static boolean charChanged = true;    
    /**
     * Saved profile data; state 10 only tests column 0 of row selectedIndex, which setState has
     * just reset to 0.
     */
    private byte[][] nameFlags;
    /**
     * Set when the main-menu row with text entry 0 is chosen, so state 10 treats the choice as
     * starting a new entry rather than continuing.
     */
    private boolean pendingEntry;
    /**
     * Copy of the last selection made by moveSelection; states 24 and 27 use it as the language
     * index, and states 23 and 26 reset it to 0.
     */
    private int savedIndex;
    /**
     * When set, state 9 skips the new-game reset and reloads the saved game instead.
     */
    private boolean resumeFlag;
    private boolean initialized;
    /**
     * Level shown in the picker of state 30; values above 30 select expert mode, so 35 starts
     * expert level 5.
     */
    private int gameLevel = 0;
    private byte[] levelText;
    
    /**
     * Highest level the picker allows: the saved current level, plus 30 in expert mode, or 60 when
     * all levels are mastered.
     */
    private int maxLevel = 0;
    /**
     * Set when the picker confirms a level; state 9 then starts at gameLevel and clears it.
     */
    private boolean levelSelected = false;
    
    /**
     * Profile passed to SaveData.setProfile in states 29 and 30; this class only ever assigns it
     * 0.
     */
    private int gameCode = 0;
    /**
     * Set by state 29 so the state 9 it calls keeps the freshly loaded level instead of resetting
     * the host and level.
     */
    private boolean skipNext = false;
    /**
     * When set, confirming a menu row restarts the game screen instead of following the row's
     * target.
     */
    public static boolean restartRequested = false;
    /**
     * Letter groups for multi-tap keys, each ending with its digit; the name buffer only ever
     * receives that final digit.
     */
    private static final char[] KEYS_ABC = {'A', 'B', 'C', '2'};
    private static final char[] KEYS_DEF = {'D', 'E', 'F', '3'};
    private static final char[] KEYS_GHI = {'G', 'H', 'I', '4'};
    private static final char[] KEYS_JKL = {'J', 'K', 'L', '5'};
    private static final char[] KEYS_MNO = {'M', 'N', 'O', '6'};
    private static final char[] KEYS_PQRS = {'P', 'Q', 'R', 'S', '7'};
    private static final char[] KEYS_TUV = {'T', 'U', 'V', '8'};
    private static final char[] KEYS_WXYZ = {'W', 'X', 'Y', 'Z', '9'};
    /**
     * Main menu used when SaveData reports name data; its first row targets state 10 without
     * setting pendingEntry, which takes the continue path.
     */
    private int[][] mainMenuWithContinue = {{54, 10}, {0, 10}, {2, 3}, {49, 25}, {4, 7}, {6, 8}, {7, 6}};
    /**
     * Main menu without the continue row; the row with entry 0 sets pendingEntry before entering
     * state 10.
     */
    private int[][] mainMenu = {{0, 10}, {2, 3}, {49, 25}, {4, 7}, {6, 8}, {7, 6}};
    /**
     * Options rows; the first element of rows 0 and 1 is rewritten to show each option's on or off
     * text (44/45 and 46/47).
     */
    private int[][] optionsMenu = {{44, 4}, {46, 4}, {19, 2}};
    /**
     * Options rows used when the canvas reports a language fallback; the extra row leads to the
     * language list in state 23.
     */
    private int[][] optionsMenuExtended = {{44, 4}, {46, 4}, {92, 23}, {19, 2}};
    private int[][] levelMenu = {{53, 2}, {52, 5}};
    private int[][] helpMenu = {{19, 2}};
    private int[][] aboutMenu = {{19, 2}};
    /**
     * Table for state 12; that screen paints its own three fixed rows, and moveSelection wraps
     * between 0 and 2 there.
     */
    private int[][] confirmMenu = {{58, 12}, {58, 12}, {58, 12}, {19, 2}};
    private int[][] pauseMenu = {{53, 2}, {52, 12}};
    /**
     * Language list rows that all target state 24, plus a row back to options state 4.
     */
    private int[][] endMenu = {{94, 24}, {95, 24}, {96, 24}, {97, 24}, {98, 24}, {19, 4}};
    /**
     * Language rows that target state 27, which saves the choice and restarts the splash.
     */
    private int[][] resumeMenu = {{94, 27}, {95, 27}, {96, 27}, {97, 27}, {98, 27}};
    /**
     * Continue choices: state 29 resumes the saved game, state 30 opens the level picker, state 2
     * goes back.
     */
    private int[][] quitMenu = {{54, 29}, {55, 30}, {19, 2}};
    /**
     * High score table, reloaded each time state 25 is entered.
     */
    public static HighScoreTable progress;
    private int bottomRow;
    public boolean suspended = false;
    
    public MenuScreen(GameLoader host)
    {
        this.selectedIndex = 0;
        this.host = host;
        this.host.onUpdate();    
        this.pendingEntry = false;
        this.needsFullPaint = true;
        this.needsRepaint = true;
        this.showTitle = false;
        this.scrollOffsetA = 0;
        this.scrollOffsetB = 0;
        this.useFirstOffset = true;
        this.scrollOffset = 0;
        this.resumeFlag = false;
        this.initialized = false;
        this.savedIndex = 0;	
        // With the fallback flag set, the extended options table replaces the default one, so all
        // later label updates edit the extended rows.
        if(GameCanvas.languageFallback)
        {
          optionsMenu = optionsMenuExtended;
        }
        // Row 0 of this data decides in state 10 whether a profile exists.
        this.nameFlags = SaveData.getNameData();      
        // Brings the option labels in line with the saved settings before any options screen is
        // drawn.
        if (SaveData.getGameOption(0) == 1) {
          optionsMenu[0][0] = 44;
        } else {
          optionsMenu[0][0] = 45;
        }
        if (SaveData.getGameOption(1) == 1)
         optionsMenu[1][0] = 46;
        else {
           optionsMenu[1][0] = 47;
        }
        
        needsRepaint = true;
        progress = new HighScoreTable();
        levelText = new byte[3];
        // With screen height 128 and glyph height 12 this is 114, and soft keys are drawn at 116.
        bottomY = GameCanvas.screenHeight - GameCanvas.fontMain.glyphHeight - 2;
    }

    public final void restart() {
      // Entering state 0 also calls the host's onUpdate through setState.
      setState(0);
      // The splash begins on image 60; countdown runs from 30 below zero, so each image stays for
      // 31 updates.
      this.repeatCount = 0;
      this.countdown = 30;
    }
    
    public final void showResumeMenu() {
      // setState(26) installs endMenu unless resumeMenu is already current, so the table is
      // assigned afterwards to make sure resumeMenu is used.
      setState(26);
      menuItems = resumeMenu;
    }

    /**
     * Enters a state: it resets selectedIndex, applies that case's table, title and side effects,
     * and always ends by setting needsRepaint. Cases 9 and 29 call it recursively and leave state
     * at 2, so state can differ from newState on return.
     */
    public final void setState(int newState)
    {
        state = newState;
        this.selectedIndex = 0;

        switch (state)
        {
         case 0:      
              this.host.onUpdate();   
        break;
        
        case 1:  
            this.host.onDestroy();     
        break;

            case 2:      
              // The saved sound option and the start clip are applied only once, and not while the
              // canvas reports a menu interrupt.
              if (firstRun && !GameCanvas.menuInterrupt) {
                GameCanvas.sound.setEnabled(SaveData.getGameOption(1) == 1);
                GameCanvas.sound.playOnce(6);
                firstRun = false;
              }
                // The host's onCreate runs at most once; state 9 sets suspended before its nested
                // setState(2), so starting a game never triggers it here.
                if(!suspended && !initialized) {
                    this.host.onCreate();
                    initialized = true;
                }
                // A menu with a continue row is shown only when saved name data exists.
                if(SaveData.hasNameData())
                  this.menuItems = mainMenuWithContinue;
                else
                  this.menuItems = mainMenu;
                this.showTitle = false;
            break;

            // States 3 and 4 share the same options screen and table.
            case 3: 
                case 4:      
                this.menuItems = this.optionsMenu;
                this.titleImage = 3;
                this.showTitle = true;
            break;

            case 5:    
                // State 5 asks the canvas to stop; the level menu's second row leads here.
                GameCanvas.requestStop();  
                this.showTitle = false;
            break;

            case 6:    
                this.menuItems = this.levelMenu;
            		this.titleImage = 51;
            		this.showTitle = true;
            break;
            

            case 7:    
                this.menuItems = this.aboutMenu;
                this.titleImage = 4;
                this.showTitle = true;
            break;
            

            // Help opens on the page with the application name because atStart is set.
            case 8:    
                this.menuItems = this.helpMenu;
                this.titleImage = 6;
                this.showTitle = false;
                this.atStart = true;
            break;
            
            // Starts or resumes play. suspended is set first so the nested setState(2) skips
            // onCreate; skipNext, levelSelected and resumeFlag then choose between a full reset, a
            // picked level and a reload of saved data.
            case 9:     
              this.suspended = true;
              this.setState(2);
              if(!skipNext)
              {
                this.host.onReset();
                GameCanvas.initLevel();
                GameBoard.currentLevel = 1;
              }
              else
                skipNext = false;
              // A picked level above 30 runs in expert mode at level minus 30, so 42 gives expert
              // level 12; aborted is set for a picked level and read by the new-game branch below.
              if(levelSelected)
              {
                 GameCanvas.level.slidePending = false;
                 if (gameLevel > 30)
                 {
                     GameBoard.currentLevel = gameLevel - 30;
                     GameCanvas.setExpertMode(true);
                 } else
                 {
                   GameBoard.currentLevel = gameLevel;
                   GameCanvas.setExpertMode(false);
                 }
                 GameBoard.aborted = true;
                 levelSelected = false;
              } else {
                GameCanvas.level.slidePending = true;
              }
              // A new game resets lives to 5 and the score to 0; the level banner is requested
              // only when no level was picked.
              if(!resumeFlag)
              {
                GameBoard.lives = 5;
                GameBoard.totalScore = 0;
                GameScreen.game.redrawBoard = true;
                
                if (!GameBoard.aborted)
                {
                  GameCanvas.level.bannerPending = true;
                }
                GameScreen.game.newGame();
                GameCanvas.level.markAllDirty();
              }
              this.setState(2);
              // On resume, the saved data is loaded after the board is set up, then the level is
              // put in state 2 and its end is checked at once.
              if(resumeFlag)
              {
                SaveData.loadSaveData();   
                GameScreen.setBonusDigits(GameBoard.levelScore);
                
                GameCanvas.level.setState(2);
                GameScreen.game.clearSelection();
                GameCanvas.level.slidePending = false;
                GameScreen.game.checkLevelEnd();
                resumeFlag = false;
              }
              GameScreen.game.redrawBoard = true;
            break;

            // Pause table: row 53 returns to the main menu, row 52 opens name entry in state 12.
            case 11:        
                this.menuItems = this.pauseMenu;
                this.titleImage = 57;
                this.showTitle = true;
            break;

            
            case 12:           
              this.menuItems = this.confirmMenu;
              this.titleImage = 30;
                this.showTitle = true;
            break;

            // State 23 resets savedIndex and falls through; 24 shares the language list, while 27
            // only falls through to break because its work happens in update.
            case 23:
                this.savedIndex = 0;
            case 24:
            case 27:
              if(state != 27)
              {
                this.titleImage = 92;
                this.menuItems = this.endMenu;
                this.showTitle = true;
              }
            break;
          
            // High scores use the help table, so confirming goes back to state 2.
            case 25:
              this.menuItems = this.helpMenu;  
              this.bottomRow = GameCanvas.screenHeight;
              progress.load();
            break;
            
            case 26:  
              savedIndex = 0;
              titleImage = 93;
              
              // Keeps resumeMenu when showResumeMenu has installed it; otherwise the language list
              // targets state 24.
              if(menuItems != resumeMenu)
                this.menuItems = this.endMenu;
              
              showTitle = true;
            break;
            
            case 28:  
                this.menuItems = this.quitMenu;
                this.showTitle = false;
            break;
            
            // Resumes the saved profile: it resets the host and level, loads the save, restores
            // the board view and then enters state 9 with skipNext set so that load is kept.
            case 29:
              this.host.onReset();
              GameCanvas.initLevel();
              SaveData.setProfile(gameCode);
              SaveData.loadSaveData();   
              GameScreen.setBonusDigits(GameBoard.levelScore);
              
              GameCanvas.level.setState(2);
              GameScreen.game.clearSelection();
              GameCanvas.level.slidePending = false;
              GameScreen.repaintHud = true;      
              GameScreen.game.centerCursor();
              GameScreen.game.updateHints();
              GameScreen.game.setState(1);
              skipNext = true;
              setState(9);
              System.out.println("Got to the end of the continue current game");
            break;
            
            // Opens the level picker at level 1. For example, a saved current level of 7 in expert
            // mode allows up to 37, and mastering all levels allows 60.
            case 30:        
              gameLevel = 1;
              this.menuItems = this.pauseMenu;
              this.showTitle = false;
              SaveData.setProfile(gameCode);
              maxLevel = SaveData.getCurrentLevel();
              new StringBuffer().append("GAME VALIE IS : ").append(maxLevel).toString();
              if(SaveData.isExpertMode())
                maxLevel += 30;
              if(SaveData.isAllMastered())
                maxLevel = 60;
            break;
        }

        this.needsRepaint = true;
    }

    /**
     * Applies one tick of input for the current state. Menu states share one block for up, down
     * and confirm; text entry, language saving and the level picker have their own cases.
     */
    public final void update()
    {
        switch (state)
        {
            // The countdown expires twice: the first time it restarts at 30 and the splash image
            // changes, and the second time the host renders and the intro state begins.
            case 0:         
              countdown--;
              if (countdown < 0)
              {
                repeatCount += 1;
                if (repeatCount < 2) {
                  countdown = 30;
                  break;
                }
                host.onRender();     
                setState(1);
                if(GameCanvas.sound.playing)
                  break;
              }
            break;

            case 1:  
                // Key mask 16 leaves the intro; setState(2) runs before the host's onStart.
                if (KeyInput.isPressed(16) != 0)
                {
                    this.setState(2);
                    host.onStart();
                }
            break;

           // All list-style menus share this block; states 7 and 8 also scroll their text.
           case 2:  
            case 3:
            case 4:
              case 5:
              case 6:
              case 7:
                case 8:
                  case 11:
              case 23:
          case 25:
              case 26:
                 
                case 28:     
                // Mask 1 moves the selection up, and in states 7 and 8 scrolls back by 6 lines.
                if (KeyInput.isPressed(1) != 0)
                {
                this.moveSelection(1); this.needsRepaint = true;
                // In state 7 an unscrolled second text jumps back to the first; otherwise the
                // current offset is raised by 6.
                if(state == 7)
                    {
                      if(! this.atStart)
                      {
                        if (this.useFirstOffset) {
                          this.scrollOffsetA = (this.scrollOffsetA + 6);
                        }
                        else {
                          this.scrollOffsetB = (this.scrollOffsetB + 6);
                        }
                      } else {
                        if(!this.useFirstOffset) {
                          useFirstOffset = true;
                          this.atStart = false;
                        }
                      }
                      this.scrollFinished = false;
                    } else {
                      if(state == 8)
                      {
                        // In state 8, scrolling up from offset 0 returns to the opening page
                        // instead of moving further.
                        if(! atStart)
                        {
                          if(scrollOffset == 0)
                            atStart = true;
                          else
                          scrollOffset = (scrollOffset + 6);
                        }
                        scrollFinished = false;
                      }
                    }
                }

              // Mask 2 moves the selection down, and in states 7 and 8 scrolls forward by 6 lines.
              if (KeyInput.isPressed(2) != 0)
              {
                moveSelection(2); 
                this.needsRepaint = true;
                if(state == 7)
                {
                  // Once the first text of state 7 has run out, the next down press switches to
                  // the second text from its own offset.
                  if(!scrollFinished) {
                      if (this.useFirstOffset) {
                        scrollOffsetA -= 6;
                      }
                      else {
                        scrollOffsetB -= 6;
                      }
                  } else if(useFirstOffset) {
                        useFirstOffset = false;
                        scrollFinished = false;
                  }
                  atStart = false;
                }
                if(state == 8)
                {
                  // From the opening page of state 8, the first down press only clears atStart, so
                  // the text is shown from offset 0.
                  if(!scrollFinished && !atStart)
                          scrollOffset -= 6;
                  atStart = false;
                }
              }
              
              // Mask 131088 confirms the highlighted row.
              if (KeyInput.isPressed(131088) != 0)
              {
                if((this.state == 3) || (this.state == 4))
                {
                  // Row 0 flips option 0; turning it on also enables sound and plays clip 10.
                  if (selectedIndex == 0)
                  {
                    if(SaveData.getGameOption(0) == 1) {
                      optionsMenu[0][0] = 45;
                      SaveData.setGameOption(0, 0);
                    } else {
                      optionsMenu[0][0] = 44;
                      GameCanvas.sound.setEnabled(true);
                      GameCanvas.sound.playOnce(10);
                      SaveData.setGameOption(0, 1);
                    }
                  } else if (selectedIndex == 1)
                  { 
                    // Row 1 flips option 1, which also stops and disables sound or enables it and
                    // plays clip 6.
                    if(SaveData.getGameOption(1) == 1) {
                      optionsMenu[1][0] = 47;
                      SaveData.setGameOption(1, 0);
                      GameCanvas.sound.stopClip();
                      GameCanvas.sound.setEnabled(false);
                    } else { 
                      optionsMenu[1][0] = 46;
                      SaveData.setGameOption(1, 1);
                      GameCanvas.sound.setEnabled(true);
                      GameCanvas.sound.playOnce(6);
                    }
                  }
                }
                if((this.state == 11) && (this.menuItems[this.selectedIndex][0] == 53)) 
                {
                pendingEntry = false;
                }
                
                // Only the row with text entry 0 marks a new entry; the continue row leaves
                // pendingEntry false.
                if((this.state == 2) && (this.menuItems[this.selectedIndex][0] == 0))
                  pendingEntry = true;

                // Leaving a scrolling screen resets its offsets so it opens at the top next time.
                if (this.state == 7)
                {
                  scrollOffsetA = 0;
                    scrollOffsetB = 0;
                    useFirstOffset = true;
                }
                else if (this.state == 8)
                {
                  this.scrollOffset = 0;
                  this.atStart = true;
                }
                // On the options screens, rows 0 and 1 toggle in place; only later rows navigate.
                if ( ((this.state != 3) && (this.state != 4)) || (selectedIndex > 1))
                {
                  // A pending restart rebuilds the game screen and sets its repaint flags instead
                  // of following the row's target.
                  if(restartRequested)
                  {
                      this.setState(2);
                      this.host.onReset();
                      this.host.loadLanguageTitle();
                      this.host.onHide();
                      GameCanvas.startGame();
                      GameScreen.game.redrawBackground = true;
                      GameScreen.repaintHud = true;
                      GameScreen.repaintAll = true;
                      restartRequested = false;
                      needsRepaint = false;
                  } else
                  {
                      this.setState(this.menuItems[this.selectedIndex][1]);
                  }
                }
                this.needsRepaint = true;
                // The labels are re-synced after every confirm so they match the saved options
                // whatever path was taken.
                if (SaveData.getGameOption(0) == 1) {
                    optionsMenu[0][0] = 44;
                } else {
                    optionsMenu[0][0] = 45;
                }
                if (SaveData.getGameOption(1) == 1)
                      optionsMenu[1][0] = 46;
                else
                      optionsMenu[1][0] = 47;
              }break;

                // Decides the next screen from profile row 0: a new entry goes to the pause table
                // if the row is set, or to name entry if not; a continue with a set row goes to
                // state 28.
                case 10: 
                  SaveData.setProfile(0);
                  gameCode = 0;
                if(pendingEntry)
                {                               
                    if (nameFlags[selectedIndex][0] != 0) {
                        pinInput.setLength(0);
                        this.setState(11);
                        GameBoard.lives = 5;
                        GameBoard.totalScore = 0;
                    } else {        
                      // A fresh three-character buffer empties the name before entry begins.
                      pinInput = new StringBuffer(3);
                          this.setState(12);
                          GameBoard.lives = 5;
                        GameBoard.totalScore = 0;
                    }
                }   
                else
                if (nameFlags[selectedIndex][0] != 0) {
                    // Continue path: resumeFlag makes state 9 load the save instead of starting a
                    // new game.
                    resumeFlag = true;
                  gameCode = 0;
                    setState(28);
                }        
                // pendingEntry is single-use and cleared whichever branch ran.
                pendingEntry = false;
                this.needsRepaint = true;
            break;

            // Name entry, rows 0 to 2: text, confirm and back.
            case 12:          
              // Mask 2097152 moves down and mask 1048576 moves up, wrapping between 0 and 2.
              if (KeyInput.isPressed(2097152) != 0) {
                this.moveSelection(2);
              }
              if (KeyInput.isPressed(1048576) != 0) {
                this.moveSelection(1);
              }
              if (selectedIndex == 0) {
                // When the multi-tap timer runs out, the pending character is committed so the
                // next press appends.
                if (repeatTimer >= 0) {
                  repeatTimer--;
                  if (repeatTimer < 0) {
                    charChanged = true;
                    keyRepeatIndex = -1;
                  }
                }
                processTextKeys(pinInput);
              }
              else if (selectedIndex == 1)
              {  
                // Confirming saves the name encoded by the number font and goes to the loading
                // screen; with no text, the selection returns to the text row.
                if (KeyInput.isPressed(131088) != 0)
                {
                  if(! pinInput.toString().equals(""))
                  {
                      SaveData.saveName(GameCanvas.fontNumbers.encodeText(pinInput.toString()));
                      resumeFlag = false;
                      setState(34);
                  }
                  else
                    selectedIndex = 0;
                }
              }
              else if (selectedIndex == 2)
              {   
                if (KeyInput.isPressed(131088) != 0)
                {
                      setState(2);
                    pendingEntry = false;
                    resumeFlag = false;
                }
              }
              // The cursor toggles every 5 updates: the counter goes 4, 3, 2, 1, 0, then drops
              // below zero and resets.
              blinkCounter--;
              if (blinkCounter < 0) {
                blinkCounter = 4;
                cursorVisible = !cursorVisible;
              }
              needsRepaint = true;
              break;

            case 24:
                // Applies the language at the last selected row, stores it as a one-byte
                // "firstTime" record and shows the list again.
                GameCanvas.getInstance().setLanguage(savedIndex);
                byte[] record = new byte[1];
                record[0] = (byte)savedIndex;
                SaveData.writeRecord("firstTime", record, record.length);
                setState(23);
            break;
            
            case 27:
                // Same as state 24, but restarts the splash afterwards.
                GameCanvas.getInstance().setLanguage(savedIndex);
                record = new byte[1];
                record[0] = (byte)savedIndex;
                SaveData.writeRecord("firstTime", record, record.length);
                restart();
            break;
           
            case 30:   
              // Up and down switch between the level row and the back row using the two-row pause
              // table; break ends the tick after one move.
              if (KeyInput.isPressed(1) != 0) {
                moveSelection(1);
                break;
              }
                if (KeyInput.isPressed(2) != 0) {
                  moveSelection(2);
                  break;
                }
                
                // Mask 4 lowers the level on row 0 and stops at 1; mask 8 raises it and stops at
                // maxLevel.
                if ((KeyInput.isPressed(4) != 0) && (selectedIndex == 0))
                {
                  gameLevel -= 1;
                  if (gameLevel <= 0) {
                    gameLevel = 1;
                    break;
                  }
                } else if ((KeyInput.isPressed(8) != 0) && (selectedIndex == 0))
                {
                    gameLevel += 1;
                    if (gameLevel > maxLevel)
                    {
                      gameLevel = maxLevel;
                      break;
                    }
                } else {
                    // Confirming the back row returns to state 10; confirming the level row starts
                    // the picked level through the loading screen.
                    if (KeyInput.isPressed(131088) != 0)
                    {
                      if (selectedIndex == 1)
                      {
                        setState(10);
                        break;
                      }
                      resumeFlag = false;
                      levelSelected = true;
                      setState(34);
                      break;
                    }
                }
            default: 
                break;
        }
    }

    /**
     * Fills the whole screen with the menu background colour and resets the clip, so later drawing
     * is not limited by an earlier clip.
     */
    private static void clearBackground(Graphics g)
    {
      g.setColor(6051458);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Handles one text key per call, checked in a fixed order. Mask 4456448 deletes, masks 64 and
     * 256 append '0' and '1' at once, and the eight letter masks go through cycleLetter.
     */
    private void processTextKeys(StringBuffer buffer)
    {
        // Delete removes the last character and ends any pending multi-tap character; nothing
        // happens on an empty buffer.
        if (KeyInput.isPressed(4456448) != 0)
        {
            if (buffer.length() > 0)
            {
                buffer.setLength(buffer.length() - 1);
                charChanged = true;       
            }
            return;
        }
        // Digit keys append without multi-tap and mark the next letter as a new character; a full
        // buffer ignores them.
        if (KeyInput.isPressed(64) != 0)
        {
            if ((buffer == this.nameInput) && (buffer.length() < 10)) {
                buffer.append('0');
            } else if ((buffer == this.pinInput) && (buffer.length() < 3)) {
                buffer.append('0');
            }
            this.lastKeyMask = 64;
            this.charChanged = true;
            return;
        }
        if (KeyInput.isPressed(256) != 0)
        {
            if ((buffer == this.nameInput) && (buffer.length() < 10)) {
                buffer.append('1');
            } else if ((buffer == this.pinInput) && (buffer.length() < 3)) {
                buffer.append('1');
            }
            this.lastKeyMask = 256;
            this.charChanged = true;
            return;
        }
        if (KeyInput.isPressed(512) != 0)
        {
            // A letter key other than the last one commits the pending character, so the press
            // starts a new one at index 0.
            if ((this.keyRepeatIndex != -1) && (this.lastKeyMask != 512))
            {
                this.charChanged = true;
                this.keyRepeatIndex = -1;
            }
            cycleLetter(KEYS_ABC, buffer);
            this.lastKeyMask = 512;

            return;
        }
        if (KeyInput.isPressed(1024) != 0)
        {
            if ((this.keyRepeatIndex != -1) && (this.lastKeyMask != 1024))
            {
                this.charChanged = true;
                this.keyRepeatIndex = -1;
            }
            cycleLetter(KEYS_DEF, buffer);
            this.lastKeyMask = 1024;
            
            return;
        }
        if (KeyInput.isPressed(2048) != 0)
        {
            if ((this.keyRepeatIndex != -1) && (this.lastKeyMask != 2048))
            {
                this.charChanged = true;
                this.keyRepeatIndex = -1;
            }
            cycleLetter(KEYS_GHI, buffer);
            this.lastKeyMask = 2048;
            return;
        }
        if (KeyInput.isPressed(4096) != 0)
        {
            if ((this.keyRepeatIndex != -1) && (this.lastKeyMask != 4096))
            {
                this.charChanged = true;
                this.keyRepeatIndex = -1;
            }
            cycleLetter(KEYS_JKL, buffer);
            this.lastKeyMask = 4096;
            return;
        }
        if (KeyInput.isPressed(8192) != 0)
        {
            if ((this.keyRepeatIndex != -1) && (this.lastKeyMask != 8192))
            {
                this.charChanged = true;
                this.keyRepeatIndex = -1;
            }
            cycleLetter(KEYS_MNO, buffer);
            this.lastKeyMask = 8192;
            return;
        }
        if (KeyInput.isPressed(16384) != 0)
        {
            if ((this.keyRepeatIndex != -1) && (this.lastKeyMask != 16384))
            {
                this.charChanged = true;
                this.keyRepeatIndex = -1;
            }
            cycleLetter(KEYS_PQRS, buffer);
            this.lastKeyMask = 16384;
            return;
        }
        if (KeyInput.isPressed(32768) != 0)
        {
            if ((this.keyRepeatIndex != -1) && (this.lastKeyMask != 32768))
            {
                this.charChanged = true;
                this.keyRepeatIndex = -1;
            }
            cycleLetter(KEYS_TUV, buffer);
            this.lastKeyMask = 32768;
            return;
        }
        if (KeyInput.isPressed(65536) != 0)
        {
            if ((this.keyRepeatIndex != -1) && (this.lastKeyMask != 65536))
            {
                this.charChanged = true;
                this.keyRepeatIndex = -1;
            }
            cycleLetter(KEYS_WXYZ, buffer);
            this.lastKeyMask = 65536;
            return;
        }
    }

    // Multi-tap entry: repeated presses of the same key replace the last character.
    private static void cycleLetter(char[] keySet, StringBuffer buffer)
    {
        // The index wraps, so a fifth press on ABC2 returns to 'A'.
        keyRepeatIndex += 1;
        if (keyRepeatIndex >= keySet.length) {
            keyRepeatIndex = 0;
        }
        // The name buffer takes only the group's final digit and never keeps a pending character.
        if (buffer == nameInput)
        {
            if (nameInput.length() < 10) {
                nameInput.append(keySet[(keySet.length - 1)]);            
            }
            keyRepeatIndex = -1;
            return;
        }
        else if ((charChanged != false) || (pinInput.length() == 0))
        {
            // A new character is appended only while fewer than 3 exist; a full buffer returns
            // without starting the timer.
            if (buffer.length() < 3) {
                buffer.append(keySet[keyRepeatIndex]);
            }
            else {
                return;
            }
        }
        else {
            // A repeated press within the timer replaces the last character: A then B then C then
            // 2.
            buffer.setCharAt(pinInput.length() - 1, keySet[keyRepeatIndex]);
        }
        // Each accepted press gives 10 more updates before the character is committed.
        repeatTimer = 10;
        charChanged = false;
    }

    /**
     * Draws the selection bar 10 pixels wider on each side than the text; with a screen width of
     * 128 and text width 40 it spans x 34 to 94.
     */
    private static void drawHighlightBar(Graphics g, int width, int top)
    {
        g.setColor(16742144);
        g.fillRect((GameCanvas.screenWidth - width >> 1) - 10, top, width + 20, GameCanvas.fontMain.glyphHeight);
    }

    /**
     * Clears to white and centres splash image 60 plus repeatCount.
     */
    private void drawSplash(Graphics g)
    {
        g.setColor(16777215);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 1);
        int x = GameCanvas.screenWidth - this.host.images.getWidth(60 + this.repeatCount) >> 1;
        int y = GameCanvas.screenHeight - this.host.images.getHeight(60 + this.repeatCount) >> 1;
        this.host.images.drawClipped(g, 60 + this.repeatCount, x, y);
    }

    /**
     * White intro with image 64 at the top left and wrapped entry 14 from the number font starting
     * two glyph heights above the bottom.
     */
    private void drawIntro(Graphics g)
    {
        g.setColor(16777215);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.host.images.drawClipped(g, 64, 2, 0);
        GameCanvas.fontNumbers.drawEntryWrapped(g, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - (GameCanvas.fontNumbers.glyphHeight << 1) + 0, 2, 14, 0, true, GameCanvas.fontNumbers.glyphHeight);
    }

    /**
     * Row i is drawn at y 13 + (i + 1) × glyph height; drawSelection uses the same formula, so the
     * bar sits behind the text.
     */
    private void drawMenuItems(Graphics g)
    {
        if (this.showTitle) {
            GameCanvas.fontMain.drawCenteredEntry(g, GameCanvas.screenWidth >> 1, 3, this.titleImage);
        }
        for (int i = 0; i < this.menuItems.length; i++) {
            GameCanvas.fontMain.drawCenteredEntry(g, GameCanvas.screenWidth >> 1, 13 + (i + 1) * GameCanvas.fontMain.glyphHeight, this.menuItems[i][0]);
        }
        this.drawSoftKeys(g, 89, -1);
    }

    private void drawSelection(Graphics g)
    {
        g.setColor(16742144);      

        // The bar is exactly as wide as the highlighted row's text.
        int width = GameCanvas.fontMain.measureEntry(this.menuItems[this.selectedIndex][0]);

        g.fillRect((GameCanvas.screenWidth >> 1) - (width >> 1), 13 + (this.selectedIndex + 1) * GameCanvas.fontMain.glyphHeight, width, GameCanvas.fontMain.glyphHeight);
    }

    /**
     * Direction 1 moves up and 2 moves down, wrapping at the ends: with 6 rows, up from 0 gives 5.
     */
    private void moveSelection(int direction)
    {
        if (direction == 1) {
            this.selectedIndex -= 1;
        } else if (direction == 2) {
            this.selectedIndex += 1;
        }
      // States 10 and 12 wrap over fixed counts of 4 and 3 rows instead of the table length.
      if ((this.state == 10) || (this.state == 12))
        {
        if(state == 10)
        {
            if (this.selectedIndex >= 4) {
              this.selectedIndex = 0;
            } else if (this.selectedIndex < 0) {
              this.selectedIndex = 3;
            }
        }
        else
        {
        if (this.selectedIndex > 2) {
              this.selectedIndex = 0;
            } else if (this.selectedIndex < 0) {
              this.selectedIndex = 2;
            }
        
        }
        }
        else
        {
          if (this.selectedIndex >= this.menuItems.length) {
            this.selectedIndex = 0;
          } else if (this.selectedIndex < 0) {
            this.selectedIndex = (this.menuItems.length - 1);
          }
        }
        // savedIndex follows the highlight so language states can use it after the row's target is
        // applied.
        savedIndex = selectedIndex;
    }

    /**
     * Draws the current page of state 7 and records the scroll limits for update.
     */
    private void drawSlideMenu(Graphics g)
    {
        int base = 3;
        int linesDrawn;
        // The bounds passed are minus the offset and 6 minus it, so offset -12 asks for the range
        // 12 to 18.
        if(useFirstOffset)
          linesDrawn = GameCanvas.fontMain.drawEntryRange(g, base, (
            GameCanvas.fontMain.glyphHeight << 1) + 0, 0 - scrollOffsetA, 
            6 - scrollOffsetA + 0, 
            15, 0, false, GameCanvas.fontMain.glyphHeight);
        else
          linesDrawn = GameCanvas.fontMain.drawEntryRange(g, 
            base, 
            (GameCanvas.fontMain.glyphHeight << 1) + 0, 0 - scrollOffsetB, 
            6 - scrollOffsetB + 0, 
            17, 0, false, GameCanvas.fontMain.glyphHeight);
        this.drawSoftKeys(g, 20, -1);

        int x = this.host.images.getWidth(74);
        // The down arrow (image 74) shows while lines remain or on the first text; the up arrow
        // (image 73) shows once scrolled or on the second text.
        if ((linesDrawn != 0) || (useFirstOffset)) {
            this.host.images.drawClipped(g, 74, GameCanvas.screenWidth - x >> 1, 113);
        }
        if ((scrollOffsetA != 0) || (!useFirstOffset)) {
            this.host.images.drawClipped(g, 73, GameCanvas.screenWidth - x >> 1, 15);
        }

        // No lines left means the end was passed, so the next down press switches text rather than
        // scrolling.
        if (linesDrawn == 0)
        {
          scrollFinished = true;

          return;
        }
        // An offset of zero marks the top, so the next up press in state 7 moves back to the first
        // text.
        if( ((useFirstOffset) && (0 - scrollOffsetA == 0)) ||
            ((!useFirstOffset) && (0 - scrollOffsetB == 0)) )
        {
          atStart = true;
          scrollFinished = false;
        }
    }

    /**
     * Draws name entry: a title, the text row, a confirm row and a back row at fixed heights of
     * 29, 45 and 61 plus half a glyph height, with a bar behind the selected row.
     */
    private void drawInputScreen(Graphics g)
    {
        int i;
        int groupWidth;
        StringBuffer tempCopy;
        int cursorX;
        clearBackground(g);
       int cxScreen = GameCanvas.screenWidth >> 1;
        int baseY = 13 + (GameCanvas.fontMain.glyphHeight >> 1);
        GameCanvas.fontMain.drawCenteredEntry(g, cxScreen, baseY, 30);
        int nameWidth = GameCanvas.fontMain.measureBuffer(pinInput);

        if (0 == selectedIndex) {
            drawHighlightBar(g, nameWidth, 29 + (GameCanvas.fontMain.glyphHeight >> 1) + 1);
        }
        if (1 == selectedIndex) {
            i = GameCanvas.fontMain.measureEntryAt(54, 0);
            drawHighlightBar(g, i, 45 + (GameCanvas.fontMain.glyphHeight >> 1));
        }
        if (2 == selectedIndex) {
            i = GameCanvas.fontMain.measureEntryAt(19, 0);
            drawHighlightBar(g, i, 61 + (GameCanvas.fontMain.glyphHeight >> 1));
        }

        GameCanvas.fontMain.drawCenteredBuffer(g, cxScreen, 29 + (GameCanvas.fontMain.glyphHeight >> 1), pinInput);

        GameCanvas.fontMain.drawCenteredEntry(g, cxScreen, 45 + (GameCanvas.fontMain.glyphHeight >> 1), 54);

        GameCanvas.fontMain.drawCenteredEntry(g, cxScreen, 61 + (GameCanvas.fontMain.glyphHeight >> 1), 19);

        // The left soft key shows on the back row, or on confirm once text exists; the right key
        // shows on the text row only when there is something to delete.
        if ((2 == selectedIndex) || ((pinInput.length() > 0) && (1 == selectedIndex))) {
            drawSoftKeys(g, 89, -1);
        }
        if ((0 == selectedIndex) && (pinInput.length() > 0)) {
            drawSoftKeys(g, -1, 21);
        }
        // The cursor underlines the last character: the copy is cut to that character so its width
        // gives the underline width.
        if ((cursorVisible) && (selectedIndex == 0))
        {
            tempCopy = new StringBuffer();
            tempCopy.append(this.pinInput.toString());

            groupWidth = 0;

            // With no text, a space is measured instead and half a space is added to the offset,
            // which centres the cursor.
            if (tempCopy.length() > 0) {
                tempCopy.delete(0, tempCopy.length() - 1);
            }
            else
            {
                tempCopy.append(" ");

                groupWidth += (GameCanvas.fontMain.spaceWidth >> 1);
            }
            cursorX = GameCanvas.fontMain.measureBuffer(tempCopy);

            g.setColor(16777215);
            // The underline ends at the text's right edge; with empty text and a space width of 4,
            // x is the centre plus 0, plus 2, minus 4, i.e. 2 pixels left of the centre.
            g.fillRect((GameCanvas.screenWidth >> 1) + (nameWidth >> 1) + groupWidth - cursorX, 
            29 + (GameCanvas.fontMain.glyphHeight >> 1) + GameCanvas.fontMain.glyphHeight - 1, cursorX, 2);
        }
    }

    /**
     * Draws state 8: the opening page shows the application name, version and vendor from the
     * MIDlet properties; later pages show text entry 13 in steps of 6 lines.
     */
    private void drawAboutScreen(Graphics g)
    {
        // The opening page counts as having lines, so it never marks the scroll as finished.
        int linesDrawn = 1;

        if ((this.scrollOffset == 0) && (this.atStart))
        {
            GameCanvas.fontMain.drawCenteredString(
            g, 
            GameCanvas.screenWidth >> 1, 
            GameCanvas.fontMain.glyphHeight, 
            GameCanvas.midlet.getAppProperty("MIDlet-Name"));

            GameCanvas.fontMain.drawCenteredString(
            g, 
            GameCanvas.screenWidth >> 1, 
            GameCanvas.fontMain.glyphHeight * 2, 
            new StringBuffer().append("v").append(GameCanvas.midlet.getAppProperty("MIDlet-Version")).toString());

            GameCanvas.fontMain.drawCenteredString(
            g, 
            GameCanvas.screenWidth >> 1, 
            GameCanvas.fontMain.glyphHeight * 4, 
            GameCanvas.midlet.getAppProperty("MIDlet-Vendor"));
        }
        else
        {
            this.host.images.drawClipped(g, 73, GameCanvas.screenWidth - this.host.images.getWidth(73) >> 1, 15);

            linesDrawn = GameCanvas.fontMain.drawEntryRange(g, 
            3, 
            (GameCanvas.fontMain.glyphHeight << 1) + 0, 0 - this.scrollOffset, 
            6 - this.scrollOffset + 0, 
            13, 0, false, GameCanvas.fontMain.glyphHeight);
        }

        this.drawSoftKeys(g, 20, -1);
        boolean bool = linesDrawn != 0;

        if (bool)
        {
            this.host.images.drawClipped(g, 74, GameCanvas.screenWidth - this.host.images.getWidth(74) >> 1, 113);
        }

        // Tells update that a further down press should not scroll.
        this.scrollFinished = (!bool);
    }

    /**
     * Draws the current state. Menus redraw only when requested, while name entry, high scores,
     * the level picker and the loading screen redraw on every call.
     */
    public final void paint(Graphics g)
    {
        switch (state)
        {
            case 0: 
                drawSplash(g);
            break;

            case 1: 
                drawIntro(g);
            break;

            case 2: 
                  case 3:   
                  case 4:        
                  case 6:  
                  case 11:
                  case 23:
                  case 26:
                  case 28: 
                 
                // State 26 uses its own background colour; the others use the shared menu colour.
                if ((needsFullPaint != false) || (needsRepaint != false))
                {
                      if(state == 26)
                      {  
                    g.setColor(6577265);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                      }
                      else
                      {
                        clearBackground(g);
                      }
                  this.needsFullPaint = false;
                }

                // The bar is drawn before the rows so the text appears on top of it.
                if (this.needsRepaint)
                {
                  this.drawSelection(g);
                  this.drawMenuItems(g);
                      this.needsRepaint = false;
                }
            break;
            
            
             // State 10 draws nothing; update moves on from it.
             case 10:        
             break;
              
            
             case 7: 
                if ((this.needsFullPaint != false) || (this.needsRepaint != false))
                {
                      this.clearBackground(g);
                    this.needsFullPaint = false;
                }

                if (this.needsRepaint)
                {
                    this.drawSlideMenu(g);
                    this.needsRepaint = false;
                }
            break;

           case 8:
                if ((this.needsFullPaint != false) || (this.needsRepaint != false))
                {
                  this.clearBackground(g);

                    this.needsFullPaint = false;
                }

                if (this.needsRepaint)
                {
                    this.drawAboutScreen(g);
                    this.needsRepaint = false;
                }
            break;

           case 12:      
            clearBackground(g);  
              drawInputScreen(g);
              break;
              
            
            // Lists the high scores as "score : name" lines starting at y 13, spaced one pixel
            // less than a glyph height.
            case 25:
              clearBackground(g);
              
              int yinc = GameCanvas.fontMain.glyphHeight;
              g.setColor(16777215);
              yinc--;
              GameCanvas.fontMain.drawCenteredEntry(g, GameCanvas.screenWidth >> 1, 0, 49);
              // One entry fewer than maxEntries is shown.
              for(int i = 0; i < progress.maxEntries - 1; i++)
              {
                byte[] scoreText = new byte[15];
                byte[] separator = new byte[4];
                GameCanvas.fontMain.writeNumber(progress.entryScores[i], scoreText, 0);
                // Codes for space, colon and space from the font's character table, followed by a
                // 0 byte.
                separator[0] = GameCanvas.fontMain.charToCode[32];
                separator[1] = GameCanvas.fontMain.charToCode[58];
                separator[2] = GameCanvas.fontMain.charToCode[32];
                separator[3] = 0;
                int len0 = GameCanvas.fontMain.lengthOf(scoreText);
                int len1 = GameCanvas.fontMain.lengthOf(separator);
                int len2 = GameCanvas.fontMain.lengthOf(progress.entryNames[i]);
                // Joins score, separator and name into one byte line ended by 0.
                byte[] line = new byte[50];
                System.arraycopy(scoreText, 0, line, 0, len0);
                System.arraycopy(separator, 0, line, len0, len1);
                System.arraycopy(progress.entryNames[i], 0, line, len0 + len1, len2);
                line[(len0 + len1 + len2)] = 0;

                GameCanvas.fontMain.drawCenteredBytes(g, GameCanvas.screenWidth >> 1, 13 + (i * yinc) - 0, line);
              }
              this.drawSoftKeys(g, 20, -1);
            break;
            
            // Level picker: the level number on the upper row, the back entry 16 pixels lower, and
            // arrows that show only where the level can still change.
            case 30:
              clearBackground(g);
              int y = 0, w;
              
              g.setColor(16777215);
              y += 35;
              
              // The bar is 25 pixels wide behind the level number and 52 behind the back text.
              if(selectedIndex == 0)
                w = 25;
              else
                w = 52;
              GameCanvas.fontMain.drawCenteredEntry(g, GameCanvas.screenWidth >> 1, y, 90);
              y += 10;
              
              g.setColor(16742144);
              // y is 45 here, so the bar lies at 45 plus half a glyph height for row 0 and 61 plus
              // half a glyph height for row 1, matching the back entry drawn below.
              g.fillRect((GameCanvas.screenWidth >> 1) - (w >> 1), y+(selectedIndex << 4)+ (GameCanvas.fontMain.glyphHeight >> 1), w, 15);
              
              GameCanvas.fontMain.writeNumber(gameLevel, levelText, 0);
              GameCanvas.fontMain.drawCenteredBytes(g, GameCanvas.screenWidth >> 1, y + (GameCanvas.fontMain.glyphHeight >> 1), levelText);    
              int bw =  this.host.images.getWidth(74);
            
              // Left and right arrows sit 20 pixels either side of an image-74-wide centred slot.
              if(gameLevel > 1)         
                this.host.images.drawClipped(g, 87, ((GameCanvas.screenWidth - bw) >> 1) - 20, 45 + (GameCanvas.fontMain.glyphHeight >> 1));
              if(gameLevel < maxLevel)
                this.host.images.drawClipped(g, 88, ((GameCanvas.screenWidth - bw) >> 1) + 20, 45 + (GameCanvas.fontMain.glyphHeight >> 1));
              
              GameCanvas.fontMain.drawCenteredEntry(g, GameCanvas.screenWidth >> 1, 61 + (GameCanvas.fontMain.glyphHeight >> 1), 19);
              drawSoftKeys(g, 89, -1);
            break;
            
            // Loading screen: after four paints that raise animFrame from 0 to 4, the fifth paint
            // resets it and starts the game through setState(9).
            case 34:
              int i = (GameCanvas.screenHeight >> 1) - 30;
              clearBackground(g);
            GameCanvas.fontMain.drawEntryRange(g, GameCanvas.screenWidth >> 1, i,
              0, 2, 91, 0, true, GameCanvas.fontMain.glyphHeight);
            if(animFrame > 3)
            {
              animFrame = 0;
              setState(9);
            }
            else
              animFrame++;
            break;
            
            default: 
                break;
        }
    }

    /**
     * Draws soft-key labels at the bottom; -1 leaves a side empty, and the right label is
     * right-aligned 2 pixels from the edge.
     */
    private void drawSoftKeys(Graphics g, int leftIndex, int rightIndex)
    {
        // When the canvas swaps keys, each label moves to the opposite side.
        if (GameCanvas.swapKeys) {
            int temp = leftIndex;
            leftIndex = rightIndex;
            rightIndex = temp;
        }

        if (leftIndex != -1) {
            GameCanvas.fontMain.drawEntry(g, 2, this.bottomY + 2, 
            leftIndex);
        }

        if (rightIndex != -1)
        {
            GameCanvas.fontMain.drawEntry(
            g, 
            GameCanvas.screenWidth - GameCanvas.fontMain.measureEntry(rightIndex) - 2, 
            this.bottomY + 2, 
            rightIndex);
        }
    }

}
