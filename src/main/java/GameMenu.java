/*
 * Drives the game's front-end screens as a state machine keyed on the static state field: splash
 * images, intro, main menu, options, help, about, high scores, language choice, name entry,
 * continue menu, start-level chooser and a short loading screen. update reads keys through
 * KeyHandler.testPressed and changes screens with setState, which installs the menu rows and title
 * and runs per-state side effects such as loading saves or starting a game. paint then draws the
 * same state, redrawing menu-style screens only while repaintPending is set. Menu rows are pairs
 * of a text entry id and the state entered when the row is confirmed.
 */
import javax.microedition.lcdui.Graphics;

public class GameMenu {

    /**
     * Frames left for the current splash image. update in state 0 counts it down from 30, so each
     * image stays for 31 updates before it reaches -1 and splashIndex advances.
     */
    private int countdown;
    /**
     * Offset added to image 60 in drawSplash. Images 60 and 61 are shown, and reaching 2 ends the
     * splash and moves to state 1.
     */
    private int splashIndex;
    /**
     * Static, so all instances and paints share one screen. It starts at 26, the language list,
     * and both update and paint switch on it.
     */
    public static int state = 26;
    private GameLoader engine;
    /**
     * Forces a background fill on the next paint of a menu, help or about screen even when no
     * content redraw is pending. paint clears it after filling.
     */
    public boolean needsRepaint;
    /**
     * Static redraw request. setState and key handling set it, and paint draws menu, help or about
     * content only while it is true, then clears it.
     */
    public static boolean repaintPending;
    /**
     * Scroll offsets for the two help texts and the about text. They hold zero or negative
     * multiples of 10: each down step subtracts 10, and the draw methods negate them to get the
     * first line shown.
     */
    private int firstHelpScroll;
    private int secondHelpScroll;
    private int aboutScroll;
    private int counter;
    /**
     * Written by drawHelp and drawAbout and read by update to decide whether an up or down key
     * scrolls, switches text or does nothing.
     */
    private boolean atTop;
    private boolean atBottom;
    private boolean onFirstHelp;
    /**
     * Counts paints of the loading screen (states 34 and 356) before the game starts.
     */
    private int delayFrames = 0;
    /**
     * Y position of the soft-key labels drawn by drawSideLabels, set once in the constructor.
     */
    private int bottomY;
    public boolean firstRun = true;
    /**
     * Rows of the current menu: [i][0] is the text entry id that the font draws and measures, and
     * [i][1] is the state setState enters when the shared handler confirms the row.
     */
    private int[][] menuItems;
    private int selectedIndex;
    /**
     * Text entry drawn at y 20 by drawMenu when showTitle is true.
     */
    private int titleId;
    private boolean showTitle;
    private boolean needsUpdate;
    /**
     * Text buffers compared by identity. handleTextKeys caps codeBuffer at 10 characters and
     * nameBuffer at 3, and appendLetter multi-taps only into nameBuffer. nameBuffer is replaced
     * with a new buffer when a fresh name entry starts.
     */
    private static StringBuffer codeBuffer = new StringBuffer(10);
    private static StringBuffer nameBuffer = new StringBuffer(3);
    private boolean cursorOn = false;
    private int blinkTimer = 0;
    private int idleCounter = 0;
    /**
     * Multi-tap state shared by handleTextKeys and appendLetter. charIndex is the position in the
     * current letter group (-1 for none), lastKey is the mask of the last digit key, charTimeout
     * is the frames left before the pending letter is committed, and newChar says whether the next
     * letter appends instead of replacing the last one.
     */
    private static int charIndex = -1;
    private static int lastKey = -1;
    private static int charTimeout = -1;
    private static boolean newChar = true;
    /**
     * Name data per save slot from SaveData.getNameData. A nonzero first byte in a row marks that
     * slot as used.
     */
    private byte[][] slotData;
    /**
     * Set when the main-menu row with entry 0 is confirmed, so that state 10 starts a new game
     * instead of continuing.
     */
    private boolean newGameFlag;
    /**
     * Copy of selectedIndex kept by moveSelection. States 24 and 27 save it as the chosen
     * language, and entering states 23 and 26 resets it to 0 together with selectedIndex.
     */
    private int lastSelection;
    /**
     * True while a saved game is being continued. Case 9 then loads save data instead of resetting
     * lives and score, and clears the flag after loading.
     */
    private boolean loading;
    private boolean introPlayed;
    /**
     * Start level chosen in state 30, kept between 1 and maxStartLevel. Values above 30 select
     * expert mode in case 9, and startLevelDigits holds the digits drawn for it.
     */
    private int startLevel = 0;
    private byte[] startLevelDigits;
    private int maxStartLevel = 0;
    /**
     * Set when the level chooser confirms, so the next case 9 starts at startLevel. Case 9 clears
     * it.
     */
    private boolean levelChosen = false;
    private int saveSlot = 0;
    /**
     * Set by state 29 before it enters state 9, so case 9 keeps the loaded level instead of
     * resetting the engine and starting at level 1.
     */
    private boolean continuePending = false;
    /**
     * Static. While it is set, confirming any row that leaves the screen restarts the game through
     * engine calls instead of following the row's target state.
     */
    public static boolean resetRequested = false;
    public static HighScoreTable scores;
    private int menuTop;
    /**
     * Multi-tap groups for keypad digits 2 to 9. Repeated presses cycle through the letters and
     * then the digit, and appendLetter wraps back to the first letter. codeBuffer only ever
     * receives the last element, the digit.
     */
    private static final char[] letterGroup2 = {'A', 'B', 'C', '2'};
    private static final char[] letterGroup3 = {'D', 'E', 'F', '3'};
    private static final char[] letterGroup4 = {'G', 'H', 'I', '4'};
    private static final char[] letterGroup5 = {'J', 'K', 'L', '5'};
    private static final char[] letterGroup6 = {'M', 'N', 'O', '6'};
    private static final char[] letterGroup7 = {'P', 'Q', 'R', 'S', '7'};
    private static final char[] letterGroup8 = {'T', 'U', 'V', '8'};
    private static final char[] letterGroup9 = {'W', 'X', 'Y', 'Z', '9'};
    /**
     * Main menu rows. The full version adds {54, 10} at the front and is used only when SaveData
     * reports saved name data. Both versions confirm into state 10 for the slot check, and the row
     * with entry 0 sets newGameFlag first.
     */
    private int[][] mainMenuFull = {{54, 10}, {0, 10}, {2, 3}, {49, 25}, {4, 7}, {6, 8}, {7, 6}};
    private int[][] mainMenuShort = {{0, 10}, {2, 3}, {49, 25}, {4, 7}, {6, 8}, {7, 6}};
    /**
     * Options rows. Entries [0][0] and [1][0] are rewritten in place to 44/45 and 46/47, so the
     * labels show game options 0 and 1 as on or off. The last row returns to the main menu.
     */
    private int[][] optionsMenu = {{44, 4}, {46, 4}, {19, 2}};
    /**
     * Used instead of optionsMenu when GameCanvas.languageFallback is set. Its extra row {92, 23}
     * opens the language list.
     */
    private int[][] optionsMenuLanguage = {{44, 4}, {46, 4}, {92, 23}, {19, 2}};
    private int[][] exitMenu = {{53, 2}, {52, 5}};
    private int[][] backMenu = {{19, 2}};
    private int[][] singleBack = {{19, 2}};
    /**
     * Name entry rows. State 12 draws its own screen, and moveSelection wraps state 12 over rows 0
     * to 2 regardless of this array's length.
     */
    private int[][] nameMenu = {{58, 12}, {58, 12}, {58, 12}, {19, 2}};
    /**
     * Replace-slot confirmation. Entry 53 returns to the main menu and clears newGameFlag, and
     * entry 52 goes on to name entry.
     */
    private int[][] replaceMenu = {{53, 2}, {52, 12}};
    /**
     * Language rows reached from the options screen. Each language goes to state 24, which saves
     * it and comes back to state 23, and the last row returns to options (state 4).
     */
    private int[][] languageMenu = {{94, 24}, {95, 24}, {96, 24}, {97, 24}, {98, 24}, {19, 4}};
    /**
     * Language rows shown on first start by showLanguageChoice. Each goes to state 27, which saves
     * the choice and starts the splash.
     */
    private int[][] firstLanguageMenu = {{94, 27}, {95, 27}, {96, 27}, {97, 27}, {98, 27}};
    /**
     * Continue rows drawn in state 28. update handles confirmation there by row index itself, not
     * through these target states.
     */
    private int[][] continueMenu = {{54, 29}, {55, 30}, {19, 2}};
    private boolean spareFlagA = false;
    private boolean spareFlagB = false;
    /**
     * Set by case 9 when a game starts. Once it is true, returning to the main menu no longer
     * calls engine.onCreate.
     */
    public boolean inGame = false;

    /**
     * Builds the menu from stored options. It picks the options array first, so the sound labels
     * set next go into whichever array is active. It then loads slot name data, creates the
     * high-score table and sets bottomY.
     */
    public GameMenu(GameLoader engine) {
        needsUpdate = true;
        selectedIndex = 0;
        this.engine = engine;
        this.engine.onUpdate();
        newGameFlag = false;
        needsRepaint = true;
        repaintPending = true;
        showTitle = false;
        firstHelpScroll = 0;
        secondHelpScroll = 0;
        onFirstHelp = true;
        aboutScroll = 0;
        counter = 0;
        loading = false;
        introPlayed = false;
        lastSelection = 0;
        if (GameCanvas.languageFallback) {
            optionsMenu = optionsMenuLanguage;
        }
        slotData = SaveData.getNameData();
        // Option 0 on shows entry 44 and off shows 45. Option 1 on shows 46 and off shows 47, and
        // update keeps the same mapping after every confirm.
        if (SaveData.getGameOption(0) == 1) {
            optionsMenu[0][0] = 44;
            Logger.log("Sound is on");
        } else {
            optionsMenu[0][0] = 45;
            Logger.log("Sound is off");
        }
        if (SaveData.getGameOption(1) == 1) {
            optionsMenu[1][0] = 46;
            Logger.log("Sound is on");
        } else {
            optionsMenu[1][0] = 47;
            Logger.log("Sound is off");
        }
        repaintPending = true;
        scores = new HighScoreTable();
        startLevelDigits = new byte[3];
        // Labels sit one glyph height plus 2 pixels above the bottom edge. For example, a
        // 160-pixel screen with 12-pixel glyphs gives 146.
        bottomY = GameCanvas.screenHeight - GameCanvas.fontMain.glyphHeight - 2;
    }

    /**
     * Enters state 0 through setState, then shows the first image with a 30-frame countdown.
     */
    public void startSplash() {
        setState(0);
        splashIndex = 0;
        countdown = 30;
    }

    /**
     * menuItems is assigned after setState, so the first-start language list replaces the one
     * setState(26) picked.
     */
    public void showLanguageChoice() {
        setState(26);
        menuItems = firstLanguageMenu;
    }

    /**
     * Switches screens. It stores the state, resets the selection to row 0, runs the per-state
     * setup and always ends by setting repaintPending. Because state is written before the switch,
     * nested calls leave the last state written. For example, setState(29) enters 9, which ends
     * with setState(2), so the main menu is the screen shown afterwards.
     */
    public void setState(int newState) {
        state = newState;
        selectedIndex = 0;
        needsUpdate = true;
        switch (newState) {
            case 0:
                engine.onUpdate();
                break;
            case 1:
                engine.onDestroy();
                if (GameCanvas.firstTime) {
                    engine.onShow();
                }
                break;
            case 2:
                // Only the first main-menu entry not caused by GameCanvas.menuInterrupt enables
                // sound from option 1 and plays clip 6. firstRun then stays false.
                if (firstRun && !GameCanvas.menuInterrupt) {
                    GameCanvas.sound.setEnabled(SaveData.getGameOption(1) == 1);
                    GameCanvas.sound.playOnce(6);
                    firstRun = false;
                }
                // engine.onCreate runs at most once per instance, and never after a game has
                // started.
                if (!inGame && !introPlayed) {
                    engine.onCreate();
                    introPlayed = true;
                }
                if (SaveData.hasNameData()) {
                    menuItems = mainMenuFull;
                } else {
                    menuItems = mainMenuShort;
                }
                showTitle = false;
                break;
            case 3:
            case 4:
                menuItems = optionsMenu;
                titleId = 3;
                showTitle = true;
                break;
            case 5:
                GameCanvas.requestStop();
                showTitle = false;
                break;
            case 6:
                menuItems = exitMenu;
                titleId = 51;
                showTitle = true;
                break;
            case 7:
                menuItems = singleBack;
                titleId = 4;
                showTitle = true;
                break;
            case 8:
                menuItems = backMenu;
                titleId = 6;
                showTitle = false;
                atTop = true;
                break;
            case 9:
                // inGame is set before the nested setState(2), so that call skips engine.onCreate.
                inGame = true;
                setState(2);
                // A fresh start resets the engine and sets level 1. A continue from state 29 has
                // already loaded its level, so only the flag is cleared.
                if (!continuePending) {
                    engine.onReset();
                    GameCanvas.initLevel();
                    GameScreen.game.currentLevel = 1;
                } else {
                    continuePending = false;
                }
                if (levelChosen) {
                    GameCanvas.level.slidePending = false;
                    // Start levels above 30 select expert mode. For example, 33 gives level 3
                    // with expert mode on, and 12 gives level 12 with it off.
                    if (startLevel > 30) {
                        GameScreen.game.currentLevel = startLevel - 30;
                        GameCanvas.setExpertMode(true);
                    } else {
                        GameScreen.game.currentLevel = startLevel;
                        GameCanvas.setExpertMode(false);
                    }
                    // aborted is set here, so the !aborted check below does not set bannerPending
                    // for a chosen start level.
                    GameScreen.game.aborted = true;
                    levelChosen = false;
                } else {
                    GameCanvas.level.slidePending = true;
                }
                // New games and chosen levels reset to 5 lives and a zero score. A load keeps the
                // saved values, which are read below.
                if (!loading) {
                    GameScreen.game.lives = 5;
                    GameScreen.game.totalScore = 0;
                    GameScreen.game.redrawBoard = true;
                    if (!GameScreen.game.aborted) {
                        GameCanvas.level.bannerPending = true;
                    }
                    GameScreen.game.newGame();
                    GameCanvas.level.markAllDirty();
                }
                setState(2);
                // Saved data is loaded only after the main menu has been set up again. The level
                // is then put into state 2 with no slide, and checkLevelEnd runs on the loaded
                // board.
                if (loading) {
                    SaveData.loadSaveData();
                    GameScreen.setBonusDigits(GameBoard.levelScore);
                    Logger.log("LOADING DATA.  NORMAL.  INITIALIZING");
                    GameCanvas.level.setState(2);
                    GameScreen.game.clearSelection();
                    GameCanvas.level.slidePending = false;
                    GameScreen.game.checkLevelEnd();
                    loading = false;
                }
                GameScreen.game.redrawBoard = true;
                break;
            case 11:
                menuItems = replaceMenu;
                titleId = 57;
                showTitle = true;
                break;
            case 12:
                menuItems = nameMenu;
                titleId = 30;
                showTitle = true;
                break;
            // State 23 resets lastSelection and falls through. state already holds the new value,
            // so 23 and 24 install languageMenu with title 92, while 27 keeps whatever rows are
            // current, such as firstLanguageMenu.
            case 23:
                lastSelection = 0;
            case 24:
            case 27:
                if (state != 27) {
                    titleId = 92;
                    menuItems = languageMenu;
                    showTitle = true;
                    break;
                }
                break;
            case 25:
                menuItems = backMenu;
                // menuTop is set to the screen height, and the score table is reloaded so that
                // state 25 paints current entries.
                menuTop = GameCanvas.screenHeight;
                scores.load();
                break;
            case 26:
                lastSelection = 0;
                titleId = 93;
                // A menu already on firstLanguageMenu keeps it. showLanguageChoice assigns
                // firstLanguageMenu after calling this, which overrides the languageMenu chosen here.
                if (menuItems != firstLanguageMenu) {
                    menuItems = languageMenu;
                }
                showTitle = true;
                break;
            case 28:
                menuItems = continueMenu;
                showTitle = false;
                break;
            case 29:
                // Loads save profile saveSlot into a freshly reset level and sets the board's
                // cursor, hints and game state. It then hands over to case 9 with continuePending
                // set.
                engine.onReset();
                GameCanvas.initLevel();
                SaveData.setProfile(saveSlot);
                SaveData.loadSaveData();
                GameScreen.setBonusDigits(GameBoard.levelScore);
                Logger.log("LOADING DATA.  NORMAL.  INITIALIZING");
                GameCanvas.level.setState(2);
                GameScreen.game.clearSelection();
                GameCanvas.level.slidePending = false;
                GameScreen.repaintHud = true;
                GameScreen.game.centerCursor();
                GameScreen.game.updateHints();
                GameScreen.game.setState(1);
                continuePending = true;
                setState(9);
                System.out.println("Got to the end of the continue current game");
                break;
            case 30:
                // Each visit to the chooser starts at level 1.
                startLevel = 1;
                menuItems = replaceMenu;
                showTitle = false;
                SaveData.setProfile(saveSlot);
                // maxStartLevel caps the level chooser. Expert mode adds 30, which opens the expert
                // range used in case 9. All boards mastered fixes the cap at 60.
                maxStartLevel = SaveData.getCurrentLevel();
                Logger.log(new StringBuffer().append("GAME VALIE IS : ").append(maxStartLevel).toString());
                // For example, current level 12 with expert mode gives a cap of 42, so 33 (expert
                // level 3) can be chosen.
                if (SaveData.isExpertMode()) {
                    maxStartLevel += 30;
                }
                if (SaveData.isAllMastered()) {
                    maxStartLevel = 60;
                    break;
                }
                break;
            default:
                break;
        }
        repaintPending = true;
    }

    /**
     * Runs one step of input and timing for the current state. Screens without a case here, such
     * as the loading states, advance from paint instead.
     */
    public void update() {
        switch (state) {
            case 0:
                // Example: from 30 the countdown reaches -1 on the 31st call. After image 61 ends,
                // engine.onRender runs and the intro (state 1) begins.
                countdown--;
                if (countdown < 0) {
                    splashIndex++;
                    if (splashIndex < 2) {
                        countdown = 30;
                    } else {
                        engine.onRender();
                        setState(1);
                    }
                }
                break;
            case 1:
                // Only key mask 16 leaves the intro for the main menu. On first run, engine.onStop
                // follows engine.onStart.
                if ((KeyHandler.testPressed(16) != 0)) {
                    setState(2);
                    engine.onStart();
                    if (GameCanvas.firstTime) {
                        engine.onStop();
                    }
                }
                break;
            case 10:
                // Slot check after a main-menu confirm. setState reset selectedIndex to 0, so slot
                // row 0 and profile 0 are used.
                SaveData.setProfile(0);
                saveSlot = 0;
                // New game: an occupied slot asks for replacement (state 11), and an empty one
                // opens name entry with a new buffer. Both reset lives to 5 and score to 0.
                if (newGameFlag) {
                    if (slotData[selectedIndex][0] != 0) {
                        nameBuffer.setLength(0);
                        setState(11);
                        GameScreen.game.lives = 5;
                        GameScreen.game.totalScore = 0;
                    } else {
                        nameBuffer = new StringBuffer(3);
                        setState(12);
                        GameScreen.game.lives = 5;
                        GameScreen.game.totalScore = 0;
                    }
                } else if (slotData[selectedIndex][0] != 0) {
                    loading = true;
                    saveSlot = 0;
                    setState(28);
                }
                newGameFlag = false;
                repaintPending = true;
                break;
            case 12:
                // Mask 2097152 steps to the next row and mask 1048576 to the previous one,
                // wrapping over rows 0 to 2.
                if ((KeyHandler.testPressed(2097152) != 0)) {
                    moveSelection(2);
                }
                if ((KeyHandler.testPressed(1048576) != 0)) {
                    moveSelection(1);
                }
                if (selectedIndex == 0) {
                    // Multi-tap timeout: the pending letter is committed
                    if (charTimeout >= 0) {
                        charTimeout--;
                        // appendLetter sets charTimeout to 10, so a letter stays replaceable for
                        // 11 updates without a key. At -1 the next letter key appends and starts
                        // its group from the first letter.
                        if (charTimeout < 0) {
                            newChar = true;
                            charIndex = -1;
                        }
                    }
                    handleTextKeys(nameBuffer);
                } else if (selectedIndex == 1) {
                    // Row 1 saves the name, encoded by fontNumbers, and goes through the loading
                    // screen (34) into a new game. An empty name sends the selection back to the
                    // text row.
                    if ((KeyHandler.testPressed(131088) != 0)) {
                        if (!nameBuffer.toString().equals("")) {
                            SaveData.saveName(GameCanvas.fontNumbers.encodeText(nameBuffer.toString()));
                            loading = false;
                            setState(34);
                        } else {
                            selectedIndex = 0;
                        }
                    }
                } else if (selectedIndex == 2 && (KeyHandler.testPressed(131088) != 0)) {
                    setState(2);
                    newGameFlag = false;
                    loading = false;
                }
                // Cursor blink
                blinkTimer--;
                // blinkTimer restarts at 4, so the cursor toggles every 5 updates.
                if (blinkTimer < 0) {
                    blinkTimer = 4;
                    cursorOn = !cursorOn;
                }
                repaintPending = true;
                break;
            // Shared handler for list screens. Up and down move the selection and scroll help or
            // about, and confirm toggles options or follows the row's target state.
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
                if ((KeyHandler.testPressed(1) != 0)) {
                    moveSelection(1);
                    repaintPending = true;
                    if (state == 7) {
                        // drawHelp sets atTop when the top line is shown. At the top of the
                        // second text, up switches back to the first text.
                        if (!atTop) {
                            if (onFirstHelp) {
                                // One step is 10 lines (6 + 4), which matches the range drawHelp
                                // draws, from firstLine to lastLine + 4.
                                firstHelpScroll = firstHelpScroll + 6 + 4;
                            } else {
                                secondHelpScroll += 10;
                            }
                        } else if (!onFirstHelp) {
                            onFirstHelp = true;
                            atTop = false;
                        }
                        atBottom = false;
                    } else if (state == 8) {
                        if (!atTop) {
                            // aboutScroll 0 is the top of the text. Up there sets atTop, which
                            // makes drawAbout show the name, version and vendor page.
                            if (aboutScroll == 0) {
                                atTop = true;
                            } else {
                                aboutScroll = aboutScroll + 6 + 4;
                            }
                        }
                        atBottom = false;
                    }
                }
                if ((KeyHandler.testPressed(2) != 0)) {
                    moveSelection(2);
                    repaintPending = true;
                    if (state == 7) {
                        // drawHelp sets atBottom when no lines follow the page. At the bottom of
                        // the first text, down switches to the second text (entry 17).
                        if (!atBottom) {
                            if (onFirstHelp) {
                                firstHelpScroll = firstHelpScroll - 6 - 4;
                            } else {
                                secondHelpScroll -= 10;
                            }
                        } else if (onFirstHelp) {
                            onFirstHelp = false;
                            atBottom = false;
                        }
                        atTop = false;
                    }
                    if (state == 8) {
                        // On the title page or the last page, down only clears atTop. From
                        // the title page, the next paint shows the top of the text without
                        // scrolling.
                        if (!(atBottom || atTop)) {
                            aboutScroll = aboutScroll - 6 - 4;
                        }
                        atTop = false;
                    }
                }
                if ((KeyHandler.testPressed(131088) != 0)) {
                    // Options rows 0 and 1 toggle in place. The labels and SaveData change, and
                    // the state stays the same.
                    if (state == 3 || state == 4) {
                        if (selectedIndex == 0) {
                            // Turning option 0 on enables sound and plays clip 10. Turning it off
                            // only stores the option.
                            if (SaveData.getGameOption(0) == 1) {
                                optionsMenu[0][0] = 45;
                                SaveData.setGameOption(0, 0);
                            } else {
                                optionsMenu[0][0] = 44;
                                GameCanvas.sound.setEnabled(true);
                                GameCanvas.sound.playOnce(10);
                                SaveData.setGameOption(0, 1);
                            }
                        } else if (selectedIndex == 1) {
                            // Turning option 1 off also stops the playing clip and disables sound.
                            // Turning it on enables sound and plays clip 6, the clip the main menu
                            // plays on first entry.
                            if (SaveData.getGameOption(1) == 1) {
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
                    // On the replace prompt, choosing entry 53 cancels the pending new game.
                    if (state == 11) {
                        if (menuItems[selectedIndex][0] == 53) {
                            newGameFlag = false;
                        }
                    }
                    if (state == 2) {
                        // Entry 0 marks the main-menu row that starts a new game, and state 10
                        // reads the flag.
                        if (menuItems[selectedIndex][0] == 0) {
                            newGameFlag = true;
                        }
                    }
                    // Leaving help or about resets their scroll. The next visit opens help at the
                    // first text's top and about at its title page.
                    if (state == 7) {
                        firstHelpScroll = 0;
                        secondHelpScroll = 0;
                        onFirstHelp = true;
                    } else if (state == 8) {
                        aboutScroll = 0;
                        atTop = true;
                    }
                    // Every confirm leaves the screen except options rows 0 and 1. Example:
                    // main-menu row {2, 3} enters state 3, the options screen.
                    if ((state != 3 && state != 4) || selectedIndex > 1) {
                        // A requested reset goes to the main menu, restarts the game through the
                        // engine and clears the request, so it happens once.
                        if (resetRequested) {
                            setState(2);
                            engine.onReset();
                            engine.loadLanguageTitle();
                            engine.onHide();
                            GameCanvas.startGame();
                            GameScreen.game.redrawBackground = true;
                            GameScreen.repaintHud = true;
                            GameScreen.repaintAll = true;
                            resetRequested = false;
                            repaintPending = false;
                        } else {
                            setState(menuItems[selectedIndex][1]);
                        }
                    }
                    repaintPending = true;
                    // Labels are re-synced from SaveData after every confirm, which keeps them
                    // matching the stored options whichever screen is active.
                    if (SaveData.getGameOption(0) == 1) {
                        optionsMenu[0][0] = 44;
                    } else {
                        optionsMenu[0][0] = 45;
                    }
                    if (SaveData.getGameOption(1) == 1) {
                        optionsMenu[1][0] = 46;
                        break;
                    } else {
                        optionsMenu[1][0] = 47;
                        break;
                    }
                }
                break;
            case 24:
                // Remember the chosen language
                GameCanvas.getInstance().setLanguage(lastSelection);
                // The choice is stored as one byte in record "firstTime". For example, the third
                // language row gives lastSelection 2 and the byte 2. The options-side language
                // list (23) is then shown again.
                byte[] data = new byte[1];
                data[0] = (byte) lastSelection;
                SaveData.writeRecord("firstTime", data, data.length);
                setState(23);
                break;
            case 27:
                // Same save as state 24, but from the first-start list, after which the splash
                // sequence begins.
                GameCanvas.getInstance().setLanguage(lastSelection);
                byte[] data2 = new byte[1];
                data2[0] = (byte) lastSelection;
                SaveData.writeRecord("firstTime", data2, data2.length);
                startSplash();
                break;
            case 28:
                if ((KeyHandler.testPressed(131088) != 0)) {
                    // Confirm rows: 0 loads and continues through loading screen 356, 1 opens the
                    // level chooser (30), and anything else returns to the main menu.
                    if (selectedIndex == 1) {
                        setState(30);
                    } else if (selectedIndex == 0) {
                        loading = true;
                        levelChosen = false;
                        setState(356);
                    } else {
                        setState(2);
                    }
                } else if ((KeyHandler.testPressed(1) != 0)) {
                    moveSelection(1);
                } else if ((KeyHandler.testPressed(2) != 0)) {
                    moveSelection(2);
                    break;
                }
                break;
            case 30:
                if ((KeyHandler.testPressed(1) != 0)) {
                    moveSelection(1);
                } else if ((KeyHandler.testPressed(2) != 0)) {
                    moveSelection(2);
                } else if ((KeyHandler.testPressed(4) != 0) && selectedIndex == 0) {
                    // The start level stays between 1 and maxStartLevel. Left and right act only on
                    // row 0.
                    startLevel--;
                    if (startLevel <= 0) {
                        startLevel = 1;
                    }
                } else if ((KeyHandler.testPressed(8) != 0) && selectedIndex == 0) {
                    startLevel++;
                    if (startLevel > maxStartLevel) {
                        startLevel = maxStartLevel;
                    }
                } else if ((KeyHandler.testPressed(131088) != 0)) {
                    // Row 1 returns to the continue menu, and row 0 starts at the chosen level.
                    if (selectedIndex == 1) {
                        setState(28);
                    } else {
                        loading = false;
                        levelChosen = true;
                        // State 34 shows the loading screen. Its setState(9) then applies
                        // levelChosen and startLevel.
                        setState(34);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resets the clip to the whole screen before filling, so a clip left by earlier drawing cannot
     * limit the background.
     */
    public void fillBackground(Graphics g) {
        g.setColor(6051458);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Handles at most one key per call, checked in a fixed order. Mask 4456448 deletes, 64 and 256
     * append '0' and '1', and masks 512 to 65536 multi-tap groups 2 to 9. A delete or digit sets
     * newChar, so the next letter appends instead of overwriting.
     */
    private void handleTextKeys(StringBuffer buffer) {
        if (!(KeyHandler.testPressed(4456448) == 0)) {
            // Deleting from an empty buffer does nothing.
            if (buffer.length() > 0) {
                buffer.setLength(buffer.length() - 1);
                newChar = true;
                return;
            }
            return;
        }
        if (!(KeyHandler.testPressed(64) == 0)) {
            // Digits respect the same caps, 10 for codeBuffer and 3 for nameBuffer. At the cap the
            // key is consumed without change.
            if ((buffer == codeBuffer && buffer.length() < 10) || (buffer == nameBuffer && buffer.length() < 3)) {
                buffer.append('0');
            }
            lastKey = 64;
            newChar = true;
            return;
        }
        if (!(KeyHandler.testPressed(256) == 0)) {
            if ((buffer == codeBuffer && buffer.length() < 10) || (buffer == nameBuffer && buffer.length() < 3)) {
                buffer.append('1');
            }
            lastKey = 256;
            newChar = true;
        } else if (!(KeyHandler.testPressed(512) == 0)) {
            // Switching to another letter key while a letter is pending restarts the cycle and
            // forces an append. Example: two presses of 512 give 'B', and a following 1024 appends
            // 'D' instead of replacing it.
            if (charIndex != -1 && lastKey != 512) {
                newChar = true;
                charIndex = -1;
            }
            appendLetter(letterGroup2, buffer);
            lastKey = 512;
        } else if (!(KeyHandler.testPressed(1024) == 0)) {
            if (charIndex != -1 && lastKey != 1024) {
                newChar = true;
                charIndex = -1;
            }
            appendLetter(letterGroup3, buffer);
            lastKey = 1024;
        } else if (!(KeyHandler.testPressed(2048) == 0)) {
            if (charIndex != -1 && lastKey != 2048) {
                newChar = true;
                charIndex = -1;
            }
            appendLetter(letterGroup4, buffer);
            lastKey = 2048;
        } else if (!(KeyHandler.testPressed(4096) == 0)) {
            if (charIndex != -1 && lastKey != 4096) {
                newChar = true;
                charIndex = -1;
            }
            appendLetter(letterGroup5, buffer);
            lastKey = 4096;
        } else if (!(KeyHandler.testPressed(8192) == 0)) {
            if (charIndex != -1 && lastKey != 8192) {
                newChar = true;
                charIndex = -1;
            }
            appendLetter(letterGroup6, buffer);
            lastKey = 8192;
        } else if (!(KeyHandler.testPressed(16384) == 0)) {
            if (charIndex != -1 && lastKey != 16384) {
                newChar = true;
                charIndex = -1;
            }
            appendLetter(letterGroup7, buffer);
            lastKey = 16384;
        } else if (!(KeyHandler.testPressed(32768) == 0)) {
            if (charIndex != -1 && lastKey != 32768) {
                newChar = true;
                charIndex = -1;
            }
            appendLetter(letterGroup8, buffer);
            lastKey = 32768;
        } else if (!(KeyHandler.testPressed(65536) == 0)) {
            if (charIndex != -1 && lastKey != 65536) {
                newChar = true;
                charIndex = -1;
            }
            appendLetter(letterGroup9, buffer);
            lastKey = 65536;
        }
    }

    /**
     * Advances the group index and wraps it to 0. It then either replaces the last character of
     * nameBuffer while a letter is pending or appends when newChar is set. codeBuffer takes only
     * the group's digit and never cycles.
     */
    private void appendLetter(char[] letters, StringBuffer buffer) {
        charIndex++;
        if (charIndex >= letters.length) {
            charIndex = 0;
        }
        if (buffer == codeBuffer) {
            if (codeBuffer.length() < 10) {
                codeBuffer.append(letters[letters.length - 1]);
            }
            charIndex = -1;
            return;
        }
        // With a full 3-character name and newChar set, the key is ignored, and charTimeout and
        // newChar stay as they were.
        if (!newChar && nameBuffer.length() != 0) {
            buffer.setCharAt(nameBuffer.length() - 1, letters[charIndex]);
        } else if (buffer.length() < 3) {
            buffer.append(letters[charIndex]);
        } else {
            return;
        }
        // Each accepted letter restarts the 10-frame timeout that update counts down in state 12.
        charTimeout = 10;
        newChar = false;
    }

    /**
     * Centres a bar 20 pixels wider than width. For example, width 40 on a 176-pixel screen spans
     * x 58 to 118.
     */
    public static void drawHighlightBar(Graphics g, int width, int y) {
        g.setColor(16742144);
        g.fillRect((GameCanvas.screenWidth - width >> 1) - 10, y, width + 20, GameCanvas.fontMain.glyphHeight);
    }

    /**
     * Draws splash image 60 + splashIndex centred on a filled screen.
     */
    public void drawSplash(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 1);
        int tx = (GameCanvas.screenWidth - engine.images.getWidth(60 + splashIndex)) >> 1;
        int ty = (GameCanvas.screenHeight - engine.images.getHeight(60 + splashIndex)) >> 1;
        engine.images.drawClipped(graphics, 60 + splashIndex, tx, ty);
    }

    /**
     * Draws image 64 at the top. On first run the bottom shows image 90 + language; otherwise it
     * shows text entry 14 wrapped two glyph heights above the bottom.
     */
    public void drawIntro(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        engine.images.drawClipped(g, 64, 2, 0);
        if (GameCanvas.firstTime) {
            engine.images.drawClipped(g, 90 + GameCanvas.language, 0, GameCanvas.screenHeight - 20);
        } else {
            GameCanvas.fontNumbers.drawEntryWrapped(g, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - (GameCanvas.fontNumbers.glyphHeight << 1), 2, 14, 0, true, GameCanvas.fontNumbers.glyphHeight);
        }
    }

    /**
     * Row i is drawn at y = 30 + glyphHeight * (i + 1), the same formula drawSelection uses, so
     * the bar lines up. With 12-pixel glyphs, row 0 sits at 42 and row 2 at 66.
     */
    public void drawMenu(Graphics g) {
        if (showTitle) {
            GameCanvas.fontMain.drawCenteredEntry(g, GameCanvas.screenWidth >> 1, 20, titleId);
        }
        for (int i = 0; i < menuItems.length; i++) {
            GameCanvas.fontMain.drawCenteredEntry(g, GameCanvas.screenWidth >> 1, 30 + (GameCanvas.fontMain.glyphHeight * (i + 1)), menuItems[i][0]);
        }
        drawSideLabels(g, 89, -1, -1, false);
    }

    /**
     * The bar is as wide as the selected row's measured text. paint calls this before drawMenu, so
     * the text is drawn over the bar.
     */
    public void drawSelection(Graphics g) {
        g.setColor(16742144);
        int menuWidth = GameCanvas.fontMain.measureEntry(menuItems[selectedIndex][0]);
        g.fillRect((GameCanvas.screenWidth >> 1) - (menuWidth >> 1), 30 + ((selectedIndex + 1) * GameCanvas.fontMain.glyphHeight), menuWidth, GameCanvas.fontMain.glyphHeight);
    }

    /**
     * Direction 1 moves to the previous row and 2 to the next, and any other value only re-applies
     * wrapping. State 10 wraps over 4 rows, state 12 over 3, and others over menuItems. Example:
     * previous from row 0 on the six-row short main menu gives row 5.
     */
    public void moveSelection(int direction) {
        if (direction != 1) {
            if (direction == 2) {
                selectedIndex++;
            }
        } else {
            selectedIndex--;
        }
        if (state == 10 || state == 12) {
            if (state == 10) {
                if (selectedIndex >= 4) {
                    selectedIndex = 0;
                } else if (selectedIndex < 0) {
                    selectedIndex = 3;
                }
            } else if (selectedIndex > 2) {
                selectedIndex = 0;
            } else if (selectedIndex < 0) {
                selectedIndex = 2;
            }
        } else if (selectedIndex >= menuItems.length) {
            selectedIndex = 0;
        } else if (selectedIndex < 0) {
            selectedIndex = menuItems.length - 1;
        }
        lastSelection = selectedIndex;
    }

    /**
     * Draws 10 lines of help entry 15 or 17 starting at the negated scroll offset, then the
     * arrows. It then records whether the end or the top has been reached.
     */
    public void drawHelp(Graphics g) {
        int more;
        int firstLine;
        int lastLine;
        if (onFirstHelp) {
            firstLine = 0 - firstHelpScroll;
            lastLine = 6 - firstHelpScroll;
            more = GameCanvas.fontMain.drawEntryRange(g, 3, 15 + (GameCanvas.fontMain.glyphHeight << 1), firstLine, lastLine + 4, 15, 0, false, GameCanvas.fontMain.glyphHeight);
        } else {
            firstLine = 0 - secondHelpScroll;
            lastLine = 6 - secondHelpScroll;
            more = GameCanvas.fontMain.drawEntryRange(g, 3, 15 + (GameCanvas.fontMain.glyphHeight << 1), firstLine, lastLine + 4, 17, 0, false, GameCanvas.fontMain.glyphHeight);
        }
        drawSideLabels(g, 20, -1, -1, false);
        int arrowWidth = engine.images.getWidth(74);
        // The down arrow shows while lines follow, and always on the first text, since down at its
        // end switches to the second text.
        if (more != 0 || onFirstHelp) {
            engine.images.drawClipped(g, 74, (GameCanvas.screenWidth - arrowWidth) >> 1, 153);
        }
        // The up arrow shows once the first text has scrolled, and always on the second text,
        // since up at its top returns to the first.
        if (firstHelpScroll != 0 || !onFirstHelp) {
            engine.images.drawClipped(g, 73, (GameCanvas.screenWidth - arrowWidth) >> 1, 15);
        }
        // update reads these flags to stop scrolling. atBottom means nothing follows, and
        // atTop means the top line is shown.
        if (more == 0) {
            atBottom = true;
        } else if ((onFirstHelp && firstLine == 0) || (!onFirstHelp && firstLine == 0)) {
            atTop = true;
            atBottom = false;
        }
    }

    /**
     * Draws three rows at y 46, 62 and 78 plus half a glyph: the typed name, entry 54 to confirm
     * and entry 19 to go back. A highlight bar sits under the selected row.
     */
    public void drawNameEntry(Graphics g) {
        fillBackground(g);
        GameCanvas.fontMain.drawCenteredEntry(g, GameCanvas.screenWidth >> 1, 30 + (GameCanvas.fontMain.glyphHeight >> 1), 30);
        int textWidth = GameCanvas.fontMain.measureBuffer(nameBuffer);
        if (0 == selectedIndex) {
            drawHighlightBar(g, textWidth, 46 + (GameCanvas.fontMain.glyphHeight >> 1) + 1);
        }
        if (1 == selectedIndex) {
            drawHighlightBar(g, GameCanvas.fontMain.measureEntryAt(54, 0), 62 + (GameCanvas.fontMain.glyphHeight >> 1));
        }
        if (2 == selectedIndex) {
            drawHighlightBar(g, GameCanvas.fontMain.measureEntryAt(19, 0), 78 + (GameCanvas.fontMain.glyphHeight >> 1));
        }
        GameCanvas.fontMain.drawCenteredBuffer(g, GameCanvas.screenWidth >> 1, 46 + (GameCanvas.fontMain.glyphHeight >> 1), nameBuffer);
        GameCanvas.fontMain.drawCenteredEntry(g, GameCanvas.screenWidth >> 1, 62 + (GameCanvas.fontMain.glyphHeight >> 1), 54);
        GameCanvas.fontMain.drawCenteredEntry(g, GameCanvas.screenWidth >> 1, 78 + (GameCanvas.fontMain.glyphHeight >> 1), 19);
        // The left label appears on the back row, and on the confirm row only once a name has been
        // typed. This matches update, which refuses an empty name.
        if (2 == selectedIndex || (nameBuffer.length() > 0 && 1 == selectedIndex)) {
            drawSideLabels(g, 89, -1, -1, false);
        }
        // While a non-empty name is being typed, label 21 is drawn on the right side.
        if (0 == selectedIndex && nameBuffer.length() > 0) {
            drawSideLabels(g, -1, 21, -1, false);
        }
        // The blinking underline sits under the last typed character. The copy is cut to its last
        // character, and that character's width is taken back from the right edge of the centred
        // name. An empty name measures a space instead and shifts right by half a space width.
        if (cursorOn && selectedIndex == 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(nameBuffer.toString());
            int leftover = 0;
            if (buffer.length() > 0) {
                buffer.delete(0, buffer.length() - 1);
            } else {
                buffer.append(" ");
                leftover = GameCanvas.fontMain.spaceWidth >> 1;
            }
            int cursorWidth = GameCanvas.fontMain.measureBuffer(buffer);
            g.setColor(16777215);
            g.fillRect(((GameCanvas.screenWidth >> 1) + (textWidth >> 1)) + leftover - cursorWidth, (46 + (GameCanvas.fontMain.glyphHeight >> 1) + GameCanvas.fontMain.glyphHeight) - 1, cursorWidth, 2);
        }
    }

    /**
     * At the top, shows the title page with the MIDlet name, the version prefixed by v, and the
     * vendor. Otherwise it shows the up arrow and 10 lines of entry 13 from the scroll offset. The
     * down arrow shows while more lines follow.
     */
    public void drawAbout(Graphics g) {
        int partialVisible = 1;
        if (aboutScroll == 0 && atTop) {
            GameCanvas.fontMain.drawCenteredString(g, GameCanvas.screenWidth >> 1, GameCanvas.fontMain.glyphHeight, GameCanvas.midlet.getAppProperty("MIDlet-Name"));
            GameCanvas.fontMain.drawCenteredString(g, GameCanvas.screenWidth >> 1, GameCanvas.fontMain.glyphHeight * 2, new StringBuffer().append("v").append(GameCanvas.midlet.getAppProperty("MIDlet-Version")).toString());
            GameCanvas.fontMain.drawCenteredString(g, GameCanvas.screenWidth >> 1, GameCanvas.fontMain.glyphHeight * 4, GameCanvas.midlet.getAppProperty("MIDlet-Vendor"));
        } else {
            engine.images.drawClipped(g, 73, (GameCanvas.screenWidth - engine.images.getWidth(73)) >> 1, 15);
            partialVisible = GameCanvas.fontMain.drawEntryRange(g, 3, 15 + (GameCanvas.fontMain.glyphHeight << 1), 0 - aboutScroll, 6 - aboutScroll + 4, 13, 0, false, GameCanvas.fontMain.glyphHeight);
        }
        drawSideLabels(g, 20, -1, -1, false);
        if (partialVisible != 0) {
            engine.images.drawClipped(g, 74, (GameCanvas.screenWidth - engine.images.getWidth(74)) >> 1, 153);
        }
        // atBottom is true only on the last page. The title page leaves partialVisible at 1.
        atBottom = partialVisible == 0;
    }

    /**
     * Draws the current state. Menu, help and about screens redraw only on request, while the name
     * entry, high-score, level-chooser and loading screens redraw on every paint.
     */
    public void paint(Graphics g) {
        switch (state) {
            case 0:
                drawSplash(g);
                return;
            case 1:
                drawIntro(g);
                return;
            // The continue menu draws fully, then falls through into the shared block, which fills
            // and draws again if a repaint is pending.
            case 28:
                fillBackground(g);
                drawSelection(g);
                drawMenu(g);
                drawSideLabels(g, 89, -1, -1, false);
            case 2:
            case 3:
            case 4:
            case 6:
            case 11:
            case 23:
            case 26:
                // The background is filled only when requested, and the first-start language
                // screen (26) uses its own colour.
                if (needsRepaint || repaintPending) {
                    if (state == 26) {
                        g.setColor(6577265);
                        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    } else {
                        fillBackground(g);
                    }
                    needsRepaint = false;
                }
                if (repaintPending) {
                    drawSelection(g);
                    drawMenu(g);
                    repaintPending = false;
                    return;
                }
                return;
            case 7:
                if (needsRepaint || repaintPending) {
                    fillBackground(g);
                    needsRepaint = false;
                }
                if (repaintPending) {
                    drawHelp(g);
                    repaintPending = false;
                    return;
                }
                return;
            case 8:
                if (needsRepaint || repaintPending) {
                    fillBackground(g);
                    needsRepaint = false;
                }
                if (repaintPending) {
                    drawAbout(g);
                    repaintPending = false;
                    return;
                }
                return;
            case 12:
                fillBackground(g);
                drawNameEntry(g);
                return;
            case 25:
                fillBackground(g);
                byte lineHeight = GameCanvas.fontMain.glyphHeight;
                g.setColor(16777215);
                int listTop = 13;
                GameCanvas.fontMain.drawCenteredEntry(g, GameCanvas.screenWidth >> 1, 0, 49);
                // Builds one line per entry as score, " : " and name in font codes, and draws the
                // lines lineHeight apart from y 13. The loop stops one short of maxEntries.
                for (int i = 0; i < scores.maxEntries - 1; i++) {
                    byte[] scoreBytes = new byte[15];
                    GameCanvas.fontMain.writeNumber(scores.entryScores[i], scoreBytes, 0);
                    // The separator holds the font codes for space, colon and space, with a 0
                    // ending it, like the combined line below.
                    byte[] separator = {GameCanvas.fontMain.charToCode[32], GameCanvas.fontMain.charToCode[58], GameCanvas.fontMain.charToCode[32], 0};
                    int scorePart = GameCanvas.fontMain.lengthOf(scoreBytes);
                    int separatorPart = GameCanvas.fontMain.lengthOf(separator);
                    int namePart = GameCanvas.fontMain.lengthOf(scores.entryNames[i]);
                    byte[] combined = new byte[50];
                    System.arraycopy(scoreBytes, 0, combined, 0, scorePart);
                    System.arraycopy(separator, 0, combined, scorePart, separatorPart);
                    System.arraycopy(scores.entryNames[i], 0, combined, scorePart + separatorPart, namePart);
                    combined[scorePart + separatorPart + namePart] = 0;
                    GameCanvas.fontMain.drawCenteredBytes(g, GameCanvas.screenWidth >> 1, listTop + (lineHeight * i), combined);
                }
                drawSideLabels(g, 20, -1, -1, false);
                return;
            case 30:
                fillBackground(g);
                byte loadLineHeight = GameCanvas.fontMain.glyphHeight;
                g.setColor(16777215);
                int loadTitleY = 35;
                int menuSpacing = 10;
                // Level chooser: row 0 shows the start level with a 25-pixel bar, and row 1 the
                // back entry with a 52-pixel bar 16 pixels lower. selectedIndex << 4 moves the bar
                // by that 16.
                int selectionWidth = selectedIndex == 0 ? 25 : 52;
                GameCanvas.fontMain.drawCenteredEntry(g, GameCanvas.screenWidth >> 1, loadTitleY, 90);
                g.setColor(16742144);
                g.fillRect((GameCanvas.screenWidth >> 1) - (selectionWidth >> 1), ((loadTitleY + menuSpacing) + (selectedIndex << 4)) + (GameCanvas.fontMain.glyphHeight >> 1), selectionWidth, 15);
                GameCanvas.fontMain.writeNumber(startLevel, startLevelDigits, 0);
                GameCanvas.fontMain.drawCenteredBytes(g, GameCanvas.screenWidth >> 1, (loadTitleY + menuSpacing) + (GameCanvas.fontMain.glyphHeight >> 1), startLevelDigits);
                int arrowWidth = engine.images.getWidth(74);
                // Each arrow shows only in a direction where the start level can still move.
                if (startLevel > 1) {
                    engine.images.drawClipped(g, 87, ((GameCanvas.screenWidth - arrowWidth) >> 1) - 20, (loadTitleY + menuSpacing) + (GameCanvas.fontMain.glyphHeight >> 1));
                }
                if (startLevel < maxStartLevel) {
                    engine.images.drawClipped(g, 88, ((GameCanvas.screenWidth - arrowWidth) >> 1) + 20, (loadTitleY + menuSpacing) + (GameCanvas.fontMain.glyphHeight >> 1));
                }
                GameCanvas.fontMain.drawCenteredEntry(g, GameCanvas.screenWidth >> 1, ((loadTitleY + menuSpacing) + 16) + (GameCanvas.fontMain.glyphHeight >> 1), 19);
                drawSideLabels(g, 89, -1, -1, false);
                return;
            case 34:
            case 356:
                int textTop = (GameCanvas.screenHeight >> 1) - 30;
                fillBackground(g);
                GameCanvas.fontMain.drawEntryRange(g, GameCanvas.screenWidth >> 1, textTop, 0, 2, 91, 0, true, GameCanvas.fontMain.glyphHeight);
                // Show the loading text for a few frames before starting the game
                if (this.delayFrames > 3) {
                    // delayFrames counts from 0 to 4, so the text is painted five times. The fifth
                    // paint enters state 9, which starts or loads the game and lands on state 2.
                    this.delayFrames = 0;
                    setState(9);
                    return;
                } else {
                    this.delayFrames++;
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Draws soft-key labels at bottomY: left at x 2, right aligned 2 pixels from the right edge,
     * and -1 means no label. GameCanvas.swapKeys swaps the two before drawing.
     */
    public void drawSideLabels(Graphics g, int left, int right, int ignored, boolean flag) {
        if (GameCanvas.swapKeys) {
            int temp = left;
            left = right;
            right = temp;
        }
        if (left != -1) {
            GameCanvas.fontMain.drawEntry(g, 2, bottomY, left);
        }
        if (right != -1) {
            GameCanvas.fontMain.drawEntry(g, (GameCanvas.screenWidth - GameCanvas.fontMain.measureEntry(right)) - 2, bottomY, right);
        }
    }
}
