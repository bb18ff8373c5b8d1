/*
 * Runs the in-game screen over one GameBoard as a state machine. handleKeys reads keys once per
 * tick, changes state through setState and lets the board update during play. paint draws the
 * board, the top and bottom strips and the time bar, then the overlay for the current state. Each
 * paint call is one animation frame, so the move, undo, shake, effect and scoring animations
 * advance animFrame inside paint and hand control back to a stored state when they finish.
 * startMove, startUndo and startFlip must fill the shared from/to/third fields before they switch
 * state; the special-piece paths also keep piece lists in parallel arrays and push or pop undo
 * records on GameBoard.moveStack.
 */
import javax.microedition.lcdui.Graphics;

/**
 * State numbers used: 1 pause menu, 2 play, 3 and 11 pair scoring followed by a summary, 4
 * no-moves prompt, 5 lost life or no lives left, 6 move animation, 7 undo, 8 special-piece effect,
 * 9 banner, 10 piece shake, 12 scrolling slide text, 15 one-shot new board.
 */
class GameScreen {

    /**
     * Supplies the image store, animation loading and the onPause/onResume/onCreate calls made
     * when leaving for the main menu.
     */
    private GameLoader host;
    /**
     * Copied from game.ready at the start of every handleKeys call.
     */
    public boolean noMovesLeft;
    /**
     * Current UI state. Only setState assigns it, so that method's side effects run on every
     * change.
     */
    public int state;
    /**
     * The state the pause menu resumes. setState records it on entering state 1 from any other
     * state, and menu row 0 goes back to it.
     */
    public static int returnState;
    /**
     * The state that animations 6 and 8, and the one-shot state 15, switch to when they finish.
     */
    public static int nextState;
    /**
     * Highlighted pause-menu row, from 0 to 4, wrapping at both ends.
     */
    private int menuIndex;
    /**
     * Digit buffer for the level score shown in the top strip. It is static so that the static
     * setBonusDigits can fill it.
     */
    private static byte[] bonusDigits;
    /**
     * Digit buffers filled by fontMain.writeNumber and drawn as text. scoreDigits is the largest
     * of them and holds totalScore plus levelScore.
     */
    private static byte[] scoreDigits;
    private static byte[] livesDigits;
    private byte[] movesDigits;
    /**
     * Board model, built in the constructor to fill the area between the top and bottom strip
     * images. It is public and static.
     */
    public static GameBoard game;
    /**
     * Read and cleared by paint. repaintAll redraws the top strip image, and repaintHud redraws
     * the bottom strip image.
     */
    public static boolean repaintAll;
    public static boolean repaintHud;
    private static boolean repaintScore;
    /**
     * Set when a banner (state 9) should appear. handleKeys consumes it in states 2, 6, 7 and 8.
     */
    public boolean bannerPending;
    /**
     * Set when a slide (state 12) should appear. While it is set, paint skips the board, the
     * strips and the time bar.
     */
    public boolean slidePending;
    /**
     * Slide scroll position in lines. It is 0 at the top and drops by 14 for each page down;
     * drawSlide shifts its line range by this amount.
     */
    private int scrollOffset;
    private boolean scrollAtEnd;
    private boolean scrollAtTop;
    /**
     * When set, the next drawHud checks for a dead end and then clears the flag.
     */
    public boolean repaintInfo;
    private boolean needsCheck;
    /**
     * Tile size in pixels, taken from image 10 in the constructor. It is used for invalidated
     * regions, for label centering and for the off-screen edge.
     */
    int cellWidth;
    int cellHeight;
    /**
     * Pixel positions that match the piece arrays entry for entry. findPieces and popUndoRecord
     * fill them.
     */
    public static int[] screenX;
    public static int[] screenY;
    public static int[] spareIntsA;
    public static int[] spareIntsB;
    /**
     * Parallel piece list, valid below pieceCount: the tile type and the board x, y and layer
     * indices of each piece marked by findPieces or read back by popUndoRecord.
     */
    public int[] pieceTypes;
    public int[] spareIntsC;
    public int[] pieceRows;
    public int[] pieceCols;
    public int[] pieceLayers;
    public int[] spareIntsD;
    public int[] spareIntsE;
    public int[] spareIntsF;
    /**
     * Number of valid piece entries. findPieces appends from this index, so it must be reset to 0
     * before a fresh search.
     */
    public int pieceCount;
    /**
     * Board cells of the current move: the source, the destination, and a third cell used by some
     * special pieces.
     */
    public int srcRow;
    public int srcCol;
    public int srcLayer;
    public int dstRow;
    public int dstCol;
    public int dstLayer;
    public int thirdRow;
    public int thirdCol;
    public int thirdLayer;
    /**
     * Tile types and pixel positions of those same cells, used for drawing and by the effect
     * methods.
     */
    private int fromType;
    private int fromX;
    private int fromY;
    private int toType;
    private int toX;
    private int toY;
    private int thirdType;
    private int thirdX;
    private int thirdY;
    /**
     * Digits of the floating score label. startMove fills it, and so does each frame of a state 3
     * flight.
     */
    private byte[] labelBuf;
    /**
     * Label anchor: labelX is the horizontal center of the chosen cell and labelY is its top.
     */
    private int labelX;
    private int labelY;
    private boolean hasLabel;
    /**
     * When set, text entry 88 is drawn right after the label digits and counted in the label's
     * width.
     */
    private boolean hasBonus;
    /**
     * Where the state 3 score label flies to. targetX matches the x at which drawHud centers
     * bonusDigits, and targetY is the bottom of the top strip.
     */
    private int targetX;
    private int targetY;
    /**
     * Frame counter of the running animation. Positions are interpolated as frame/8 using >>3, so
     * frame 8 lands exactly on the end point.
     */
    private int animFrame;
    /**
     * Scratch words for popUndoRecord: the type short and the position short of the entry being
     * read.
     */
    private int tmpTypeWord;
    private int tmpPosWord;
    /**
     * Field initializers run before the constructor body, while cellWidth is still 0, so this
     * starts at 0. The constructor then sets it to -cellWidth, one tile beyond the left side of
     * the screen.
     */
    int leftEdgeX = -cellWidth;
    /**
     * The right edge of the screen; leaving pieces fly here.
     */
    int rightEdgeX = GameCanvas.screenWidth;
    /**
     * Interpolated positions of the first, second and third moving pieces in the current frame.
     */
    int curX1;
    int curY1;
    int curX2;
    int curY2;
    int curX3;
    int curY3;
    /**
     * In state 3, true while a scored pair is flying and false between pairs.
     */
    private boolean animating = true;
    /**
     * Score of the flying pair. It is added to GameBoard.levelScore when the flight ends or is
     * skipped, then reset to 0.
     */
    private int pendingScore;
    /**
     * Top of the bottom-corner texts: one glyph height above the bottom edge, plus 1.
     */
    private int textY;
    /**
     * Toggled on every paint of the board view. It makes the time bar flash once fewer than 30
     * units remain.
     */
    private boolean flashPhase = false;
    /**
     * Set once level 30 is cleared. State 12 then shows the result slide instead of a level slide.
     */
    public static boolean showingResult;
    public int spareCounterA;
    public int spareCounterB;
    /**
     * Set by the confirm key in state 3 to skip the remaining flights. The summary branch of paint
     * clears it.
     */
    public boolean confirmed = false;
    /**
     * True while the state 3 summary waits. The next confirm then leaves the level instead of only
     * setting confirmed.
     */
    private boolean confirmPending = false;
    /**
     * When set, state 5 does not enter the score into the high-score table. Every exit from state
     * 5 clears it.
     */
    public boolean loaded = false;

    /**
     * Starts in play state 2, fits the board between the top strip (image 65) and the bottom strip
     * (image 66), and marks every part of the screen for redraw.
     */
    public GameScreen(GameLoader host) {
        this.host = host;
        this.host.loadLanguageTitle();
        // setState runs before returnState and nextState are copied from state, so both of them
        // also start as 2.
        setState(2);
        returnState = nextState = state;
        menuIndex = 0;
        bonusDigits = new byte[10];
        scoreDigits = new byte[20];
        livesDigits = new byte[10];
        movesDigits = new byte[10];
        labelBuf = new byte[6];
        needsCheck = true;
        bannerPending = false;
        // Each piece array holds 36 entries. findPieces and popUndoRecord write into them by
        // index.
        screenX = new int[36];
        screenY = new int[36];
        spareIntsA = new int[36];
        spareIntsB = new int[36];
        pieceRows = new int[36];
        pieceCols = new int[36];
        pieceLayers = new int[36];
        spareIntsD = new int[36];
        spareIntsE = new int[36];
        spareIntsF = new int[36];
        pieceTypes = new int[36];
        spareIntsC = new int[36];
        markAllDirty();
        int topHeight = this.host.images.getHeight(65);
        int bottomHeight = this.host.images.getHeight(66);
        // Play area height is the screen minus both strips. For example, a 208-pixel screen with
        // strips of 12 and 14 pixels gives the board 182 pixels, starting at y 12.
        int playHeight = GameCanvas.screenHeight - topHeight - bottomHeight;
        game = new GameBoard(host, this, 0, topHeight, GameCanvas.screenWidth, playHeight);
        cellWidth = this.host.images.getWidth(10);
        cellHeight = this.host.images.getHeight(10);
        leftEdgeX = -cellWidth;
        targetX = (GameCanvas.screenWidth >> 1) + 45;
        targetY = topHeight;
        scrollOffset = 0;
        scrollAtEnd = false;
        scrollAtTop = true;
        slidePending = false;
        showingResult = false;
        textY = GameCanvas.screenHeight - GameCanvas.fontMain.glyphHeight + 1;
    }

    /**
     * Draws one frame. Besides drawing, it advances animFrame and may call setState in states 6,
     * 7, 8 and 10, so how often paint runs sets the animation speed.
     */
    public void paint(Graphics graphics) {
        // State 12 slides, and a pending slide, cover the whole screen, so the board and HUD are
        // not drawn then.
        if (state != 12 && !slidePending) {
            // The board is drawn first, so the strips, the panel and any overlay land on top of
            // it.
            game.paint(graphics);
            // A full redraw repaints the top strip image and sets the info and score flags.
            if (repaintAll) {
                repaintAll = false;
                host.images.drawClipped(graphics, 65, 0, 0);
                repaintInfo = true;
                repaintScore = true;
            }
            // Time panel: image 75 at the right edge, 17 pixels down, redrawn on every frame.
            int panelWidth = host.images.getWidth(75);
            graphics.setClip(GameCanvas.screenWidth - panelWidth, 17,
                    panelWidth, host.images.getHeight(75));
            host.images.drawClipped(graphics, 75,
                    GameCanvas.screenWidth - panelWidth, 17);
            if (repaintHud) {
                repaintHud = false;
                int bottomHeight = host.images.getHeight(66);
                host.images.drawClipped(graphics, 66, 0,
                        GameCanvas.screenHeight - bottomHeight);
            }
            drawHud(graphics);
            // Clears the 118-pixel-tall bar area, one pixel in from each side of the panel, before
            // the bar is drawn.
            graphics.setColor(0);
            graphics.setClip(GameCanvas.screenWidth - panelWidth + 1, 29,
                    host.images.getWidth(75) - 2, 118);
            graphics.fillRect(GameCanvas.screenWidth - panelWidth + 1, 29,
                    host.images.getWidth(75) - 2, 118);
            // On every other frame while fewer than 30 time units remain, and outside the menu,
            // the whole bar area is filled with a flash color. State 5 skips that fill.
            if (flashPhase && state != 1 && GameBoard.timeLeft < 30) {
                graphics.setColor(10131865);
                graphics.setClip(GameCanvas.screenWidth - panelWidth + 1, 29,
                        host.images.getWidth(75) - 2, 118);
                if (state != 5) {
                    graphics.fillRect(GameCanvas.screenWidth - panelWidth + 1, 29,
                            host.images.getWidth(75) - 2, 118);
                }
            }
            // On flash frames the bar itself is drawn in a different color as well.
            if (flashPhase && state != 1 && GameBoard.timeLeft < 30) {
                graphics.setColor(5131854);
            } else {
                graphics.setColor(13444903);
            }
            flashPhase = !flashPhase;
            // Scales timeLeft to 118 pixels. With timeLimit 600 and timeLeft 150 this gives
            // 118*150/600 = 29. With timeLeft 3 it rounds down to 0, and the check below raises it
            // to 1.
            int barHeight = 118 * GameBoard.timeLeft / game.timeLimit;
            if (barHeight == 0 && game.timeLimit > 1) {
                barHeight = 1;
            }
            // The bar grows upward from the bottom, so its top is pushed down by the unfilled
            // part.
            int barGap = 118 - barHeight;
            graphics.setClip(GameCanvas.screenWidth - panelWidth + 1, 29 + barGap,
                    host.images.getWidth(75) - 2, barHeight);
            if (state != 5) {
                graphics.fillRect(GameCanvas.screenWidth - panelWidth + 1, 29 + barGap,
                        host.images.getWidth(75) - 2, barHeight);
            }
        }
        switch (state) {
            // Pause menu: a frame, an optional full background, score and lives above the bottom
            // strip, then the level number and the menu rows.
            case 1: {
                drawFrame(graphics, 24, 99, 68);
                // The full-screen background and image 77 are drawn only once after
                // game.redrawBackground is set; the flag is then cleared.
                if (game.redrawBackground) {
                    int x1 = GameCanvas.screenWidth - host.images.getWidth(77) >> 1;
                    int y1 = GameCanvas.screenHeight - host.images.getHeight(77) >> 1;
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    graphics.setColor(6051458);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    host.images.drawIntersected(graphics, 77, x1, y1 + 18);
                    game.redrawBackground = false;
                }
                if (repaintHud) {
                    repaintHud = false;
                    int bottomHeight = host.images.getHeight(66);
                    host.images.drawClipped(graphics, 66, 0, GameCanvas.screenHeight - bottomHeight);
                }
                int bottomHeight = host.images.getHeight(66);
                GameCanvas.fontMain.drawEntry(graphics, 2, GameCanvas.screenHeight - 2 - bottomHeight - GameCanvas.fontNumbers.glyphHeight * 2, 79);
                if (!GameBoard.aborted) {
                    GameCanvas.fontMain.drawEntry(graphics, 2, GameCanvas.screenHeight - 2 - bottomHeight - GameCanvas.fontMain.glyphHeight, 76);
                }
                // The score is drawn 5 pixels after the width of entry 79, and the lives 5 pixels
                // after the width of entry 76.
                int labelWidth = GameCanvas.fontMain.measureEntry(79);
                int valueWidth = GameCanvas.fontMain.measureEntry(76);
                if (!GameBoard.aborted) {
                    // Lives are not shown for an aborted game.
                    GameCanvas.fontMain.writeNumber(GameBoard.lives, livesDigits, 0);
                    GameCanvas.fontMain.drawText(graphics, valueWidth + 5,
                            GameCanvas.screenHeight - 2 - bottomHeight - GameCanvas.fontMain.glyphHeight, livesDigits);
                }
                GameCanvas.fontMain.writeNumber(GameBoard.totalScore + GameBoard.levelScore, scoreDigits, 0);
                GameCanvas.fontMain.drawText(graphics, labelWidth + 5,
                        GameCanvas.screenHeight - 2 - bottomHeight - GameCanvas.fontMain.glyphHeight * 2, scoreDigits);
                int levelNumber = GameBoard.currentLevel;
                // The value shown is GameBoard.currentLevel, plus 30 in expert mode, out of 60.
                if (GameCanvas.isExpertMode()) {
                    levelNumber += 30;
                }
                GameCanvas.fontMain.drawCenteredString(graphics, GameCanvas.screenWidth >> 1,
                        GameCanvas.screenWidth - GameCanvas.fontMain.glyphHeight + 1 + 45,
                        "" + levelNumber + "/60");
                drawMenu(graphics);
                break;
            }
            // Move animation: the first piece heads for leftEdgeX and the second for rightEdgeX.
            // With fromX 40, leftEdgeX -16 and frame 4, curX1 is 40 + (-56*4 >> 3) = 12.
            case 6:
                curX1 = fromX + ((leftEdgeX - fromX) * animFrame >> 3);
                curY1 = fromY;
                curX2 = toX + ((rightEdgeX - toX) * animFrame >> 3);
                curY2 = toY;
                // drawMovingPiece interpolates again between the start point and curX, so the
                // offset grows roughly with the square of the frame. The piece is about a quarter
                // of the way at frame 4 and all the way at frame 8.
                drawMovingPiece(graphics, toX, toY, curX2, curY2, animFrame, toType);
                drawMovingPiece(graphics, fromX, fromY, curX1, curY1, animFrame, fromType);
                if (hasLabel) {
                    int centerX = labelX;
                    // The label rises one pixel per frame from the cell top.
                    int labelTop = labelY - animFrame;
                    int labelLen = GameCanvas.fontMain.measure(labelBuf);
                    int totalW = labelLen;
                    if (hasBonus) {
                        totalW += GameCanvas.fontMain.measureEntry(88);
                    }
                    int half = totalW >> 1;
                    GameCanvas.fontMain.drawText(graphics, centerX - half, labelTop, labelBuf);
                    if (hasBonus) {
                        GameCanvas.fontMain.drawEntry(graphics, centerX - half + labelLen, labelTop, 88);
                    }
                    // Passes the label's rectangle to game.invalidatePixelRegion, as this class
                    // does for every moving element it draws.
                    game.invalidatePixelRegion(centerX - half, labelTop, centerX + half, labelTop + GameCanvas.fontMain.glyphHeight);
                }
                animFrame++;
                // Frames 0-8 are drawn, then control returns to the state that setState stored in
                // nextState.
                if (animFrame > 8) {
                    setState(nextState);
                }
                // falls through to draw the in-game prompt
            case 2: {
                // The right corner entry appears only while moveStack holds records. With an empty
                // stack only the left entry is drawn, and not even that while a slide is pending.
                if (GameBoard.moveCount > 0) {
                    drawPrompt(graphics, 65, 73, -1, false);
                } else if (!slidePending) {
                    drawPrompt(graphics, 65, -1, -1, false);
                }
                break;
            }
            // Scoring: the pair held in game.foundX..pairZ flies off with its score, one pair at a
            // time, then a summary waits for confirmation.
            case 3:
            case 11:
                do {
                    if (animating) {
                        // Both cells of the pair are emptied on every frame, each one only when
                        // its indices lie inside the 15 by 11 by 6 board.
                        if (game.foundX >= 0 && game.foundX < 15 && game.foundY >= 0 && game.foundY < 11 && game.foundZ >= 0 && game.foundZ < 6) {
                            GameBoard.board[game.foundX][game.foundY][game.foundZ] = 0;
                        }
                        if (game.pairX >= 0 && game.pairX < 15 && game.pairY >= 0 && game.pairY < 11 && game.pairZ >= 0 && game.pairZ < 6) {
                            GameBoard.board[game.pairX][game.pairY][game.pairZ] = 0;
                        }
                        // Cell-to-pixel mapping: x shifts right and y shifts up by 2 pixels per
                        // layer. findPieces, popUndoRecord and startFlip use the same mapping.
                        int x1 = game.offsetX + game.foundX * game.tileStepX + (game.foundZ << 1);
                        int y1 = game.offsetY + game.foundY * game.tileStepY - (game.foundZ << 1);
                        int x2 = game.offsetX + game.pairX * game.tileStepX + (game.pairZ << 1);
                        int y2 = game.offsetY + game.pairY * game.tileStepY - (game.pairZ << 1);
                        // Multiplying by -1 sends the first piece away from leftEdgeX instead of
                        // toward it. With x1 40, leftEdgeX -16 and frame 4 it moves to 40 + 28 =
                        // 68. The second piece likewise moves away from rightEdgeX.
                        curX1 = x1 + ((leftEdgeX - x1) * animFrame * -1 >> 3);
                        curY1 = y1;
                        curX2 = x2 + ((rightEdgeX - x2) * animFrame * -1 >> 3);
                        curY2 = y2;
                        // The score label travels in a straight line from the first cell to
                        // targetX, targetY, where the level score counter sits.
                        int midX = x1 + ((targetX - x1) * animFrame >> 3);
                        int midY = y1 + ((targetY - y1) * animFrame >> 3);
                        GameCanvas.fontMain.writeNumber(pendingScore, labelBuf, 0);
                        int measured = GameCanvas.fontMain.measure(labelBuf);
                        game.invalidatePixelRegion(x1, y1, x1 + cellWidth, y1 + cellHeight);
                        game.invalidatePixelRegion(x2, y2, x2 + cellWidth, y2 + cellHeight);
                        drawMovingPiece(graphics, x2, y2, curX2, curY2, animFrame, game.foundPairType);
                        drawMovingPiece(graphics, x1, y1, curX1, curY1, animFrame, game.foundType);
                        int half = measured >> 1;
                        GameCanvas.fontMain.drawText(graphics, midX - half, midY, labelBuf);
                        game.invalidatePixelRegion(midX - half, midY, midX + half, midY + GameCanvas.fontMain.glyphHeight);
                        drawPrompt(graphics, 74, -1, -1, false);
                    } else if (game.hasPlayableMove()) {
                        animating = true;
                        // The rules are tried in order. Type 0 scores 0; 46-59 scores 250; two
                        // types from 35-38, two from 39-42, type 43 or 44, or equal types score
                        // 50; two different types from 28-30 score 1000, because a 28-28 pair has
                        // already taken 50. Any other pair leaves pendingScore at 0, since every
                        // finished flight resets it.
                        if (game.foundType == 0) {
                            pendingScore = 0;
                        } else if (game.foundType >= 46 && game.foundType <= 59) {
                            pendingScore = 250;
                        } else if (game.foundType >= 35 && game.foundType <= 38 && game.foundPairType >= 35 && game.foundPairType <= 38 || game.foundType >= 39 && game.foundType <= 42 && game.foundPairType >= 39 && game.foundPairType <= 42 || game.foundType == 43 || game.foundType == 44 || game.foundType == game.foundPairType) {
                            pendingScore = 50;
                        } else if (game.foundType >= 28 && game.foundType <= 30 && game.foundPairType >= 28 && game.foundPairType <= 30) {
                            pendingScore = 1000;
                        }
                        drawPrompt(graphics, 74, -1, -1, false);
                    } else {
                        confirmed = false;
                        confirmPending = true;
                        // Repaints the whole board grid, then flags every strip for a full redraw
                        // on the next frame.
                        game.paintRegion(graphics, 0, 14, 0, 10);
                        repaintAll = true;
                        repaintHud = true;
                        drawFrame(graphics, 24, 99, 72);
                        drawPrompt(graphics, 74, -1, 75, false);
                        GameCanvas.fontMain.drawCenteredEntry(graphics, GameCanvas.screenWidth >> 1,
                                (GameCanvas.screenHeight >> 1) - 32 - 20 + GameCanvas.fontMain.glyphHeight, 79);
                        GameCanvas.fontMain.writeNumber(GameBoard.totalScore + GameBoard.levelScore, scoreDigits, 0);
                        GameCanvas.fontMain.drawCenteredBytes(graphics, GameCanvas.screenWidth >> 1,
                                (GameCanvas.screenHeight >> 1) - 32 - 20 + GameCanvas.fontMain.glyphHeight * 2, scoreDigits);
                        int levelNumber = GameBoard.currentLevel;
                        if (GameCanvas.isExpertMode()) {
                            levelNumber += 30;
                        }
                        GameCanvas.fontMain.drawCenteredEntry(graphics, GameCanvas.screenWidth >> 1,
                                (GameCanvas.screenHeight >> 1) - 32 - 20 + GameCanvas.fontMain.glyphHeight * 3, 81);
                        GameCanvas.fontMain.drawCenteredString(graphics, GameCanvas.screenWidth >> 1,
                                (GameCanvas.screenHeight >> 1) - 32 - 20 + GameCanvas.fontMain.glyphHeight * 4,
                                "" + levelNumber + "/60");
                    }
                    // After the confirm key, the pair is removed and scored at once. confirmed
                    // stays true, so the loop runs again and scores each further pair without its
                    // flight, until the summary branch clears the flag.
                    if (confirmed) {
                        animating = false;
                        if (game.foundX >= 0 && game.foundX < 15 && game.foundY >= 0 && game.foundY < 11 && game.foundZ >= 0 && game.foundZ < 6) {
                            GameBoard.board[game.foundX][game.foundY][game.foundZ] = 0;
                        }
                        if (game.pairX >= 0 && game.pairX < 15 && game.pairY >= 0 && game.pairY < 11 && game.pairZ >= 0 && game.pairZ < 6) {
                            GameBoard.board[game.pairX][game.pairY][game.pairZ] = 0;
                        }
                        GameBoard.levelScore += pendingScore;
                        animating = false;
                        setBonusDigits(GameBoard.levelScore);
                        pendingScore = 0;
                    } else {
                        // Frames advance by 2, so a flight draws frames 0, 2, 4, 6 and 8. At 10
                        // the score is added and the frame counter reset for the next pair.
                        animFrame += 2;
                        if (animFrame > 8) {
                            GameBoard.levelScore += pendingScore;
                            animating = false;
                            setBonusDigits(GameBoard.levelScore);
                            pendingScore = 0;
                            animFrame = 0;
                        }
                    }
                } while (confirmed);
                break;
            // No-moves prompt: a framed message with two corner choices.
            case 4:
                drawPrompt(graphics, 68, 73, 69, true);
                break;
            case 5: {
                // With lives left, the remaining count is shown. After an abort only message 70 is
                // drawn, raised by the same 16 pixels that drawPrompt applies in state 5.
                if (GameBoard.lives > 0) {
                    if (!GameBoard.aborted) {
                        drawPrompt(graphics, 68, 9, 70, true);
                        GameCanvas.fontMain.writeNumber(GameBoard.lives, livesDigits, 0);
                        GameCanvas.fontMain.drawCenteredBytes(graphics, GameCanvas.screenWidth >> 1,
                                (GameCanvas.screenHeight >> 1) - 8 - 20, livesDigits);
                        break;
                    }
                    int textTop = (GameCanvas.screenHeight >> 1) - 36;
                    textTop -= 16;
                    drawPrompt(graphics, 68, 9, -1, true);
                    GameCanvas.fontMain.drawCenteredEntry(graphics, GameCanvas.screenWidth >> 1, textTop + 10, 70);
                    break;
                }
                // No lives left: a banner frame with no image or text, then up to four lines of
                // entry 71.
                drawBanner(graphics, -1, -1);
                drawPrompt(graphics, 68, 9, 11, false);
                GameCanvas.fontMain.drawEntryRange(graphics, GameCanvas.screenWidth >> 1,
                        (GameCanvas.screenHeight >> 1) - GameCanvas.fontMain.glyphHeight * 2 - 20,
                        0, 4, 71, 0, true, GameCanvas.fontMain.glyphHeight);
                break;
            }
            case 7: {
                // Undo completes on its first paint, because animFrame goes from 0 to 1.
                animFrame++;
                if (animFrame > 0) {
                    setState(2);
                    // put back the pieces read by popUndoRecord
                    if (fromType == 51 || toType == 51 || fromType == 50 || fromType == 48 || fromType == 47 || fromType == 58 || fromType == 55) {
                        // The type test matches the pop tests in startUndo, so cells are rewritten
                        // only after a record was popped. Each popped cell gets back the type
                        // stored in its record.
                        for (int index = 0; index < pieceCount; index++) {
                            GameBoard.board[pieceRows[index]][pieceCols[index]][pieceLayers[index]] = (byte) pieceTypes[index];
                        }
                    }
                    // The board and the bottom strip are redrawn, and the popped list is dropped.
                    game.redrawBoard = true;
                    repaintHud = true;
                    pieceCount = 0;
                }
                if (GameBoard.moveCount > 0) {
                    drawPrompt(graphics, 65, 73, -1, false);
                    break;
                }
                drawPrompt(graphics, 65, -1, -1, false);
                break;
            }
            // Special-piece effect: every drawing call below runs on every frame, and each draw
            // method acts only for its own piece type.
            case 8: {
                curX1 = fromX + ((leftEdgeX - fromX) * animFrame >> 3);
                curY1 = fromY;
                curX2 = toX + ((rightEdgeX - toX) * animFrame >> 3);
                curY2 = toY;
                curX3 = thirdX + ((rightEdgeX - thirdX) * animFrame >> 3);
                curY3 = thirdY;
                // Every strip and counter is flagged for redraw on each frame of the effect.
                repaintAll = true;
                repaintInfo = true;
                repaintScore = true;
                repaintHud = true;
                // The loaded animation plays at the destination when the source is 49 or the
                // destination is 59. It plays at the source when the destination is 49 or the
                // source is 59.
                if (fromType != 49 && toType != 59) {
                    if (toType == 49 || fromType == 59) {
                        drawAnimationFrame(graphics, fromX, fromY, animFrame);
                    }
                } else {
                    drawAnimationFrame(graphics, toX, toY, animFrame);
                }
                // When a 59 is involved, the other piece is drawn moving onto the 59's cell.
                if (toType == 59) {
                    drawMovingPiece(graphics, fromX, fromY, toX, toY, animFrame, fromType);
                } else if (fromType == 59) {
                    drawMovingPiece(graphics, toX, toY, fromX, fromY, animFrame, toType);
                }
                // Third piece 55: the source and destination trade places while the third piece
                // leaves toward the right edge.
                if (thirdType == 55) {
                    drawMovingPiece(graphics, fromX, fromY, toX, toY, animFrame, fromType);
                    drawMovingPiece(graphics, toX, toY, fromX, fromY, animFrame, toType);
                    drawMovingPiece(graphics, thirdX, thirdY, curX3, curY3, animFrame, thirdType);
                }
                drawTyphoon(graphics);
                drawCopy(graphics);
                drawUpDown(graphics);
                drawWandEffect(graphics);
                animFrame++;
                // After frame 8, the board's counts are refreshed, except for destination 59 or
                // third 55. The state then becomes 4 if no move is available, or nextState
                // otherwise.
                if (animFrame > 8) {
                    needsCheck = true;
                    if (toType != 59 && thirdType != 55) {
                        game.refreshCounts();
                    }
                    if (game.availableMoves == 0 && !game.hasAvailableMove()) {
                        Logger.log(" AVAILABLE MATCHES CHECK IN UI ");
                        setState(4);
                        pieceCount = 0;
                    } else {
                        Logger.log(" AVAILABLE MATCHES is nt zero ");
                        pieceCount = 0;
                        setState(nextState);
                    }
                }
                if (GameBoard.moveCount > 0) {
                    drawPrompt(graphics, 65, 73, -1, false);
                    break;
                }
                drawPrompt(graphics, 65, -1, -1, false);
                break;
            }
            // Level banner: the image id (-1 for none) and the text id given for each level must
            // stay in step with hasBanner.
            case 9: {
                drawPrompt(graphics, 89, -1, -1, false);
                repaintHud = true;
                switch (GameBoard.currentLevel) {
                    case 1:
                        drawBanner(graphics, 43, 150);
                        break;
                    case 2:
                        drawBanner(graphics, -1, 106);
                        break;
                    case 3:
                        drawBanner(graphics, 46, 102);
                        break;
                    case 5:
                        drawBanner(graphics, 49, 101);
                        break;
                    case 6:
                        drawBanner(graphics, 59, 103);
                        break;
                    case 9:
                        drawBanner(graphics, 51, 105);
                        break;
                    case 12:
                        drawBanner(graphics, 50, 109);
                        break;
                    case 15:
                        drawBanner(graphics, 55, 104);
                        break;
                    case 18:
                        drawBanner(graphics, 47, 107);
                        break;
                    case 19:
                        drawBanner(graphics, 58, 108);
                        break;
                    case 77:
                        drawBanner(graphics, -1, 99);
                        break;
                    default:
                        break;
                }
                break;
            }
            // Shake: shade alternates between 0 and 8, so each piece jumps between one pixel
            // up-left and one pixel down-right of its cell. Frames 0 to 4 are drawn, then play
            // resumes.
            case 10: {
                int shade = (animFrame & 1) << 3;
                drawMovingPiece(graphics, fromX - 1, fromY - 1, fromX + 1, fromY + 1, shade, fromType);
                drawMovingPiece(graphics, toX - 1, toY - 1, toX + 1, toY + 1, shade, toType);
                animFrame++;
                if (animFrame > 4) {
                    setState(2);
                    animFrame = 0;
                }
                break;
            }
            // Slide screen: either the result text after the last level, chosen by expert mode, or
            // the text for a level that hasSlide accepts.
            case 12: {
                if (showingResult) {
                    if (!GameCanvas.isExpertMode()) {
                        drawSlide(graphics, 146);
                        break;
                    }
                    drawSlide(graphics, 147);
                    break;
                }
                switch (GameBoard.currentLevel) {
                    case 1:
                        drawSlide(graphics, 140);
                        break;
                    case 6:
                        drawSlide(graphics, 141);
                        break;
                    case 11:
                        drawSlide(graphics, 142);
                        break;
                    case 16:
                        drawSlide(graphics, 143);
                        break;
                    case 21:
                        drawSlide(graphics, 144);
                        break;
                    case 26:
                        drawSlide(graphics, 145);
                        break;
                    default:
                        break;
                }
                break;
            }
            // Drawn while state 15 waits for handleKeys to build the new board: background, image
            // 77 and framed message 91.
            case 15: {
                int x1 = GameCanvas.screenWidth - host.images.getWidth(77) >> 1;
                int y1 = GameCanvas.screenHeight - host.images.getHeight(77) >> 1;
                int bottomHeight = host.images.getHeight(66);
                graphics.setColor(6051458);
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - bottomHeight);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - bottomHeight);
                host.images.drawClipped(graphics, 77, x1, y1 + 18);
                drawPrompt(graphics, -1, -1, 91, true);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles one input tick for the current state, then lets the board update. Whether to update
     * is decided from the state on entry, so a state change made during this call takes effect on
     * the next tick.
     */
    public void handleKeys() {
        noMovesLeft = game.ready;
        int updateGame = 0;
        if (state == 2 || state == 6) {
            updateGame = 1;
        }
        switch (state) {
            // Pause menu: the confirm mask acts on menuIndex, and masks 2 and 1 move the
            // highlight.
            case 1:
                if (KeyHandler.testPressed(131088) != 0) {
                    // Row 0 resumes the remembered state and redraws the board and bottom strip.
                    if (menuIndex == 0) {
                        setState(returnState);
                        game.redrawBoard = true;
                        repaintHud = true;
                    } else if (menuIndex == 1) {
                        if (SaveData.getGameOption(0) == 1) {
                            Logger.log("Sound is on");
                            GameCanvas.sound.setEnabled(false);
                            SaveData.setGameOption(0, 0);
                        } else {
                            Logger.log("Sound is off");
                            GameCanvas.sound.setEnabled(true);
                            GameCanvas.sound.playOnce(10);
                            SaveData.setGameOption(0, 1);
                        }
                    } else if (menuIndex == 2) {
                        host.onResume();
                        host.onPause();
                        host.onCreate();
                        GameCanvas.startMenu();
                        GameCanvas.menu.setState(7);
                        GameMenu.repaintPending = true;
                        GameMenu.resetRequested = true;
                    } else if (menuIndex == 3) {
                        menuIndex = 0;
                        game.restart();
                        setState(2);
                    } else if (menuIndex == 4) {
                        if (!GameBoard.aborted) {
                            game.saveGame();
                        }
                        GameCanvas.startMenu();
                        markAllDirty();
                        setState(2);
                        host.onResume();
                        host.onPause();
                        host.onCreate();
                        GameBoard.aborted = false;
                        GameCanvas.setExpertMode(false);
                        menuIndex = 0;
                        GameCanvas.menu.setState(2);
                        GameMenu.repaintPending = true;
                    } else if (menuIndex == 2) {
                        host.onResume();
                        host.onPause();
                        host.onCreate();
                        GameCanvas.startMenu();
                        GameCanvas.menu.setState(7);
                        GameMenu.repaintPending = true;
                        GameMenu.resetRequested = true;
                    }
                } else if (KeyHandler.testPressed(2) != 0) {
                    menuIndex++;
                    if (menuIndex >= 5) {
                        menuIndex = 0;
                    }
                } else if (KeyHandler.testPressed(1) != 0) {
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = 4;
                    }
                }
                break;
            // Play and animation states: a pending banner or slide is entered here, then mask
            // 131072 opens the pause menu.
            case 2:
            case 6:
            case 7:
            case 8:
                // When both flags are set, the slide (state 12) is shown first. State 9 was just
                // entered, so bannerPending is set again and state 9 follows once play resumes.
                if (bannerPending) {
                    setState(9);
                    bannerPending = false;
                }
                if (slidePending) {
                    if (state == 9) {
                        bannerPending = true;
                    }
                    setState(12);
                    scrollOffset = 0;
                    slidePending = false;
                }
                if (KeyHandler.testPressed(131072) != 0) {
                    setState(1);
                    markAllDirty();
                    game.redrawBackground = true;
                }
                break;
            // Scoring: the confirm mask either skips the flights or, once the summary is showing,
            // leaves the level.
            case 3:
                if (KeyHandler.testPressed(131088) != 0) {
                    if (confirmPending) {
                        confirmPending = false;
                        // An aborted game returns to the main menu without advancing the level.
                        if (GameBoard.aborted) {
                            GameBoard.aborted = false;
                            setState(2);
                            menuIndex = 0;
                            GameCanvas.setExpertMode(false);
                            GameCanvas.startMenu();
                            markAllDirty();
                            setState(2);
                            host.onPause();
                            host.onResume();
                            host.onCreate();
                            GameCanvas.menu.setState(2);
                            GameMenu.repaintPending = true;
                            break;
                        }
                        // State 15 leaves nextState unchanged, so the new board opens in play
                        // state 2.
                        nextState = 2;
                        // The counter advances up to 30, and past that the result slide is shown
                        // instead. hasSlide and hasBanner read the new value to decide whether
                        // states 12 and 9 follow.
                        if (GameBoard.currentLevel + 1 <= 30) {
                            GameBoard.currentLevel++;
                            slidePending = hasSlide();
                            bannerPending = hasBanner();
                        } else {
                            // After level 30 the result slide follows, and currentLevel is not
                            // advanced.
                            showingResult = true;
                            slidePending = true;
                        }
                        setState(15);
                        break;
                    }
                    // Before the summary, confirm only sets confirmed; paint then scores the
                    // remaining pairs at once.
                    confirmed = true;
                }
                break;
            // Stuck: play resumes by itself once moves exist. Mask 131072 restarts with the same
            // time left, and mask 262144 undoes the last move.
            case 4: {
                if (game.availableMoves > 0) {
                    setState(2);
                }
                if (KeyHandler.testPressed(131072) != 0) {
                    setState(2);
                    // timeLeft is saved around restart and refreshCounts and written back
                    // afterward, so the clock keeps its value.
                    int savedTime = GameBoard.timeLeft;
                    game.restart();
                    game.refreshCounts();
                    GameBoard.timeLeft = savedTime;
                }
                if (KeyHandler.testPressed(262144) != 0) {
                    setState(2);
                    game.undoLastMove();
                    game.redrawBoard = true;
                    markAllDirty();
                }
                break;
            }
            // With no lives left, a different mask confirms. Game over records the score unless
            // loaded, then resets the total to 0 and lives to 5. In either case the level score is
            // cleared and a new board is built through state 15.
            case 5:
                if (KeyHandler.testPressed(GameBoard.lives <= 0 ? 131072 : 131088) != 0) {
                    if (GameBoard.lives <= 0) {
                        if (!loaded) {
                            GameCanvas.menu.scores.insertScore(
                                    SaveData.getNameData()[SaveData.getProfile()],
                                    GameBoard.totalScore + GameBoard.levelScore);
                            GameCanvas.menu.scores.save();
                        }
                        GameBoard.totalScore = 0;
                        GameBoard.lives = 5;
                    }
                    loaded = false;
                    GameBoard.levelScore = 0;
                    nextState = 2;
                    setState(15);
                    markAllDirty();
                }
                // Mask 262144 records the score the same way on game over, saves unless aborted,
                // and returns to main menu state 2.
                if (KeyHandler.testPressed(262144) != 0) {
                    if (GameBoard.lives <= 0 && !loaded) {
                        GameCanvas.menu.scores.insertScore(
                                SaveData.getNameData()[SaveData.getProfile()],
                                GameBoard.totalScore + GameBoard.levelScore);
                        GameCanvas.menu.scores.save();
                    }
                    loaded = false;
                    host.onPause();
                    host.onResume();
                    host.onCreate();
                    if (!GameBoard.aborted) {
                        game.saveGame();
                    }
                    GameBoard.aborted = false;
                    menuIndex = 0;
                    GameCanvas.setExpertMode(false);
                    markAllDirty();
                    setState(2);
                    GameCanvas.menu.setState(2);
                    GameCanvas.startMenu();
                    GameMenu.repaintPending = true;
                }
                break;
            case 9:
                if (KeyHandler.testPressed(131120) != 0) {
                    // Leaving the banner puts back GameBoard.currentLevel and the expert flag from
                    // the values game saved while showingInfo was set.
                    if (game.showingInfo) {
                        GameBoard.currentLevel = game.savedLevel;
                        game.showingInfo = false;
                        GameCanvas.setExpertMode(game.savedExpertMode);
                    }
                    repaintHud = true;
                    game.redrawBoard = true;
                    setState(2);
                }
                break;
            // Slide: the confirm mask leaves it, and masks 1 and 2 scroll by 14 lines.
            case 12:
                if (KeyHandler.testPressed(131088) != 0) {
                    // Result slide: the expert flag is switched, the score recorded, and a new
                    // game from level 1 is saved with the old total written back. saveGame runs
                    // while expert mode and allMastered still hold the values set just above; both
                    // are cleared afterward.
                    if (showingResult) {
                        int savedTotal = GameBoard.totalScore;
                        if (GameCanvas.isExpertMode()) {
                            GameCanvas.allMastered = true;
                            GameCanvas.setExpertMode(false);
                        } else {
                            GameCanvas.setExpertMode(true);
                        }
                        GameCanvas.menu.scores.insertScore(
                                SaveData.getNameData()[SaveData.getProfile()],
                                GameBoard.totalScore + GameBoard.levelScore);
                        GameCanvas.menu.scores.save();
                        GameBoard.currentLevel = 1;
                        game.newGame();
                        GameBoard.totalScore = savedTotal;
                        game.saveGame();
                        GameCanvas.allMastered = false;
                        GameCanvas.setExpertMode(false);
                        host.onPause();
                        host.onResume();
                        host.onCreate();
                        menuIndex = 0;
                        GameBoard.aborted = false;
                        GameCanvas.startMenu();
                        markAllDirty();
                        setState(2);
                        GameCanvas.menu.setState(2);
                        // onCreate is called a second time here, and any exception it throws is
                        // logged.
                        try {
                            host.onCreate();
                        } catch (Exception ex) {
                            Logger.log("Error loading 2");
                        }
                        GameMenu.repaintPending = true;
                        showingResult = false;
                    } else {
                        setState(2);
                        repaintHud = true;
                        repaintAll = true;
                        game.redrawBackground = true;
                        game.redrawBoard = true;
                    }
                }
                // scrollAtTop blocks scrolling up at the top and scrollAtEnd blocks scrolling down
                // at the end; both are set by drawSlide. Each press moves 14 lines.
                if (KeyHandler.testPressed(1) != 0) {
                    if (!scrollAtTop) {
                        scrollOffset += 14;
                    }
                    scrollAtEnd = false;
                }
                if (KeyHandler.testPressed(2) != 0) {
                    if (!scrollAtEnd) {
                        scrollOffset -= 14;
                    }
                    scrollAtTop = false;
                }
                break;
            case 15:
                // This is a one-shot state: a new board is set up on the next key poll, then
                // control returns to nextState.
                game.newGame();
                markAllDirty();
                setState(nextState);
                break;
            default:
                break;
        }
        if (updateGame != 0) {
            game.update();
        }
    }

    // Pushes an undo record: the source cell, each marked piece, then the target cell and the piece count.
    public void pushUndoRecord(int type, int row, int col, int layer, boolean perPieceType) {
        // The record starts 4 shorts lower, so its source entry overwrites the last entry already
        // on the stack, and the stack grows by 4 * pieceCount + 4 overall. popUndoRecord depends
        // on this exact layout and on the count sitting in the final short.
        GameBoard.moveCount -= 4;
        // Each entry is four shorts: position, 0, type in the high byte, then 0 or the count. The
        // position packs x into the high byte, y into bits 4-7 and the layer into bits 0-3, so x
        // 3, y 5, layer 1 gives 768 + 80 + 1 = 849.
        GameBoard.moveStack[GameBoard.moveCount++] = (short) ((srcRow << 8) + (srcCol << 4) + srcLayer);
        GameBoard.moveStack[GameBoard.moveCount++] = 0;
        // The source entry stores fromType.
        GameBoard.moveStack[GameBoard.moveCount++] = (short) (fromType << 8 | 0);
        GameBoard.moveStack[GameBoard.moveCount++] = 0;
        for (int index = 0; index < pieceCount; index++) {
            GameBoard.moveStack[GameBoard.moveCount++] = (short) ((pieceRows[index] << 8) + (pieceCols[index] << 4) + pieceLayers[index]);
            GameBoard.moveStack[GameBoard.moveCount++] = 0;
            // With perPieceType set, each piece keeps its own type in its entry; otherwise every
            // piece is stored as fromType.
            if (!perPieceType) {
                GameBoard.moveStack[GameBoard.moveCount++] = (short) (fromType << 8 | 0);
            } else {
                GameBoard.moveStack[GameBoard.moveCount++] = (short) (pieceTypes[index] << 8 | 0);
            }
            GameBoard.moveStack[GameBoard.moveCount++] = 0;
        }
        // The target entry closes the record, with pieceCount in its fourth short for
        // popUndoRecord to read.
        GameBoard.moveStack[GameBoard.moveCount++] = (short) ((row << 8) + (col << 4) + layer);
        GameBoard.moveStack[GameBoard.moveCount++] = 0;
        GameBoard.moveStack[GameBoard.moveCount++] = (short) (type << 8 | 0);
        GameBoard.moveStack[GameBoard.moveCount++] = (short) pieceCount;
    }

    /**
     * Empties every cell in the piece list at once, then pushes an undo record that stores each of
     * them as fromType, with the destination as the target.
     */
    public void clearMarked() {
        for (int index = 0; index < pieceCount; index++) {
            GameBoard.board[pieceRows[index]][pieceCols[index]][pieceLayers[index]] = 0;
        }
        pushUndoRecord(toType, dstRow, dstCol, dstLayer, false);
    }

    /**
     * Pops the newest record pushed by pushUndoRecord into the piece arrays, newest entry first.
     * Index 0 is the target cell, then the marked pieces in reverse, and the last index is the
     * source cell. The stored count excludes source and target, hence the +2. With a stored count
     * of 3, five entries are read: moveCount steps back 20 and forward 4, ending where it stood
     * before the matching pushUndoRecord.
     */
    public void popUndoRecord() {
        pieceCount = GameBoard.moveStack[GameBoard.moveCount - 1] + 2;
        for (int index = 0; index < pieceCount; index++) {
            // Fields are read relative to moveCount, which steps back 4 per entry: the type from
            // the third short and the position from the first.
            tmpTypeWord = GameBoard.moveStack[GameBoard.moveCount - 2];
            tmpPosWord = GameBoard.moveStack[GameBoard.moveCount - 4];
            // The byte cast keeps the type from the high byte. The position unpacks as in
            // pushUndoRecord, so 849 gives x 3, y 5, layer 1.
            pieceTypes[index] = (byte) (tmpTypeWord >> 8);
            pieceRows[index] = tmpPosWord >> 8;
            pieceCols[index] = tmpPosWord >> 4 & 0xF;
            pieceLayers[index] = tmpPosWord & 0xF;
            screenX[index] = game.offsetX + pieceRows[index] * game.tileStepX + (pieceLayers[index] << 1);
            screenY[index] = game.offsetY + pieceCols[index] * game.tileStepY - (pieceLayers[index] << 1);
            GameBoard.moveCount -= 4;
        }
        GameBoard.moveCount += 4;
    }

    /**
     * Appends every cell holding the given type to the piece list, starting at pieceCount, so
     * consecutive calls add up. Types 35-38 match one another, as do types 39-42. Each board
     * column is scanned from the top layer down, and the pixel positions use the same layer shift
     * as paint.
     */
    public void findPieces(int type) {
        int count = 0;
        for (int x = 0; x < 15; x++) {
            for (int y = 0; y < 11; y++) {
                for (int z = 5; z >= 0; z--) {
                    if (GameBoard.board[x][y][z] == type || (type >= 39 && type <= 42 && GameBoard.board[x][y][z] >= 39 && GameBoard.board[x][y][z] <= 42) || (type >= 35 && type <= 38 && GameBoard.board[x][y][z] >= 35 && GameBoard.board[x][y][z] <= 38)) {
                        screenX[pieceCount] = game.offsetX + x * game.tileStepX + (z << 1);
                        screenY[pieceCount] = game.offsetY + y * game.tileStepY - (z << 1);
                        pieceRows[pieceCount] = x;
                        pieceCols[pieceCount] = y;
                        pieceLayers[pieceCount] = z;
                        pieceTypes[pieceCount] = GameBoard.board[x][y][z];
                        pieceCount++;
                        count++;
                    }
                }
            }
        }
        Logger.log("FINDALL Found :" + count);
    }

    /**
     * Every state change goes through here so its side effects apply. Entering the menu remembers
     * the state to resume, states 3-5 redraw the bottom strip, state 5 also sets
     * GameCanvas.restartRequested, and states 6 and 8 remember where to return.
     */
    public void setState(int newState) {
        Logger.log("UI State:" + newState);
        switch (newState) {
            case 1:
                // Re-entering the menu from the menu keeps the earlier state to resume.
                if (state != 1) {
                    returnState = state;
                }
                break;
            case 3:
            case 4:
            case 5:
                repaintHud = true;
                if (newState == 5) {
                    GameCanvas.restartRequested = true;
                }
                break;
            case 6:
            case 8:
                // Chained animations and the menu leave nextState alone, so the chain returns to
                // the state that started the first animation.
                if (state != 6 && state != 8 && state != 1) {
                    nextState = state;
                }
                break;
            default:
                break;
        }
        state = newState;
    }

    public void markAllDirty() {
        repaintAll = true;
        repaintHud = true;
        repaintInfo = true;
        repaintScore = true;
    }

    /**
     * Fills the moves buffer, which drawHud centers 15 pixels left of the screen middle, and flags
     * the info for a recheck.
     */
    public void setMovesDigits(int value) {
        GameCanvas.fontMain.writeNumber(value, movesDigits, 0);
        repaintInfo = true;
    }

    /**
     * Called in state 3 with the running level score. The digits appear in the top strip on the
     * next drawHud.
     */
    public static void setBonusDigits(int value) {
        GameCanvas.fontMain.writeNumber(value, bonusDigits, 0);
        repaintScore = true;
    }

    /**
     * Redraws the top strip under a fixed 128 by 12 clip, with the level score centered 45 pixels
     * right of the screen middle and the moves 15 pixels left of it.
     */
    private void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, 128, 12);
        host.images.drawIntersected(graphics, 65, 0, 0);
        GameCanvas.fontNumbers.drawCenteredBytes(graphics,
                (GameCanvas.screenWidth >> 1) + 45, 2, bonusDigits);
        GameCanvas.fontNumbers.drawCenteredBytes(graphics,
                (GameCanvas.screenWidth >> 1) - 15, 2, movesDigits);
        if (repaintInfo) {
            // Whenever the info is redrawn with no available moves but pairs still left, the
            // game's tile info banner opens. This is skipped during effects (8), state 15 and the
            // menu.
            if (game.availableMoves == 0 && game.availablePairs > 0 && state != 8 && state != 15 && state != 1) {
                game.showTileInfo();
            }
            repaintInfo = false;
        }
    }

    /**
     * Highlights the row given by menuIndex with a bar as wide as its text, then draws the five
     * rows glyphHeight-1 apart. With glyphHeight 10 and menuIndex 3, the bar sits 27 pixels below
     * the first row.
     */
    private void drawMenu(Graphics graphics) {
        int textWidth = 0;
        int extraY = 0;
        int top = (GameCanvas.screenHeight >> 1) - 34 - 20;
        switch (menuIndex) {
            case 0:
                textWidth = GameCanvas.fontMain.measureEntry(54);
                break;
            case 1:
                // Row 1 reads entry 44 or 45 depending on sound option 0, and the bar uses the
                // width of whichever entry is shown.
                if (SaveData.getGameOption(0) == 1) {
                    textWidth = GameCanvas.fontMain.measureEntry(44);
                } else {
                    textWidth = GameCanvas.fontMain.measureEntry(45);
                }
                extraY = GameCanvas.fontMain.glyphHeight - 1;
                break;
            case 2:
                textWidth = GameCanvas.fontMain.measureEntry(4);
                extraY = (GameCanvas.fontMain.glyphHeight - 1) * 2;
                break;
            case 3:
                textWidth = GameCanvas.fontMain.measureEntry(67);
                extraY = (GameCanvas.fontMain.glyphHeight - 1) * 3;
                break;
            case 4:
                textWidth = GameCanvas.fontMain.measureEntry(8);
                extraY = (GameCanvas.fontMain.glyphHeight - 1) * 4;
                break;
            default:
                break;
        }
        graphics.setColor(16742144);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.fillRect((GameCanvas.screenWidth >> 1) - (textWidth >> 1), top + extraY, textWidth, GameCanvas.fontMain.glyphHeight);
        GameCanvas.level.drawPrompt(graphics, 89, -1, -1, false);
        GameCanvas.fontMain.drawCenteredEntry(graphics, GameCanvas.screenWidth >> 1, top, 54);
        if (SaveData.getGameOption(0) == 1) {
            GameCanvas.fontMain.drawCenteredEntry(graphics, GameCanvas.screenWidth >> 1, top + (GameCanvas.fontMain.glyphHeight - 1), 44);
        } else {
            GameCanvas.fontMain.drawCenteredEntry(graphics, GameCanvas.screenWidth >> 1, top + (GameCanvas.fontMain.glyphHeight - 1), 45);
        }
        GameCanvas.fontMain.drawCenteredEntry(graphics, GameCanvas.screenWidth >> 1, top + (GameCanvas.fontMain.glyphHeight - 1) * 2, 4);
        GameCanvas.fontMain.drawCenteredEntry(graphics, GameCanvas.screenWidth >> 1, top + (GameCanvas.fontMain.glyphHeight - 1) * 3, 67);
        GameCanvas.fontMain.drawCenteredEntry(graphics, GameCanvas.screenWidth >> 1, top + (GameCanvas.fontMain.glyphHeight - 1) * 4, 8);
    }

    /**
     * left and right are text entries for the bottom corners and center is a two-line message; -1
     * omits one. When swapKeys is set the corners trade places, and framed adds the box. In
     * states 3 and 5 the message sits 16 pixels higher.
     */
    public void drawPrompt(Graphics graphics, int left, int right, int center, boolean framed) {
        int y = (GameCanvas.screenHeight >> 1) - 36;
        if (state == 3) {
            y -= 16;
        }
        if (state == 5) {
            y -= 16;
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (GameCanvas.swapKeys) {
            int tmp = left;
            left = right;
            right = tmp;
        }
        if (framed) {
            drawFrame(graphics, 24, 99, 55);
        }
        // The message is drawn through drawEntryRange with range 0 to 2, centered horizontally,
        // with lines glyphHeight-2 apart.
        if (center != -1) {
            GameCanvas.fontMain.drawEntryRange(graphics, GameCanvas.screenWidth >> 1, y, 0, 2, center, 0, true, GameCanvas.fontMain.glyphHeight - 2);
        }
        if (left != -1) {
            GameCanvas.fontMain.drawEntry(graphics, 2, textY, left);
        }
        if (right != -1) {
            // The right entry is right-aligned 2 pixels in from the edge.
            GameCanvas.fontMain.drawEntry(graphics, GameCanvas.screenWidth - GameCanvas.fontMain.measureEntry(right) - 2, textY, right);
        }
    }

    /**
     * Stores everything about a move and starts its animation. A positive labelValue shows a score
     * label over the source cell, or over the destination when useFrom is false. If any of the
     * three types lies in 46-59, the matching preparation below runs and state 8 follows;
     * otherwise state 6 follows.
     */
    public void startMove(int fromType, int fromX, int fromY, int srcRow, int srcCol, int srcLayer, int toType, int toX, int toY, int dstRow, int dstCol, int dstLayer, int thirdType, int thirdX, int thirdY, int thirdRow, int thirdCol, int thirdLayer, int labelValue, boolean hasBonus, boolean useFrom) {
        if (labelValue > 0) {
            hasLabel = true;
            GameCanvas.fontMain.writeNumber(labelValue, labelBuf, 0);
            // Centers the label on the cell: with cellWidth 16 and toX 40, labelX is 48.
            labelX = cellWidth >> 1;
            if (useFrom) {
                labelX += fromX;
                labelY = fromY;
            } else {
                labelX += toX;
                labelY = toY;
            }
        } else {
            hasLabel = false;
        }
        this.hasBonus = hasBonus;
        this.fromType = fromType;
        this.toType = toType;
        this.thirdType = thirdType;
        this.srcRow = srcRow;
        this.srcCol = srcCol;
        this.srcLayer = srcLayer;
        this.dstRow = dstRow;
        this.dstCol = dstCol;
        this.dstLayer = dstLayer;
        this.thirdRow = thirdRow;
        this.thirdCol = thirdCol;
        this.thirdLayer = thirdLayer;
        this.fromX = fromX;
        this.fromY = fromY;
        this.toX = toX;
        this.toY = toY;
        this.thirdX = thirdX;
        this.thirdY = thirdY;
        animFrame = 0;
        if (fromType >= 46 && fromType <= 59 || toType >= 46 && toType <= 59 || thirdType >= 46 && thirdType <= 59) {
            // Only the first matching branch runs, so the order of these tests decides which
            // effect a move gets.
            if (toType == 49) {
                host.loadAnimation("/explo_anim.png", 9);
            } else if (toType == 59) {
                host.loadAnimation("/magnet_anim.png", 5);
            } else if (thirdType == 55) {
                Logger.log("HANDLEING SWAP");
                pieceTypes[0] = this.toType;
                pieceRows[0] = this.dstRow;
                pieceCols[0] = this.dstCol;
                pieceLayers[0] = this.dstLayer;
                pieceCount = 1;
                pushUndoRecord(this.thirdType, this.thirdRow, this.thirdCol, this.thirdLayer, true);
            } else if (toType == 51) {
                Logger.log("HANDLEING TYPHOON");
                findPieces(fromType);
                clearMarked();
            } else if (thirdType == 50) {
                Logger.log("HANDLEING COPY");
                findPieces(fromType);
                pushUndoRecord(this.thirdType, this.thirdRow, this.thirdCol, this.thirdLayer, false);
            } else if (toType == 48) {
                Logger.log("HANDLEING UP");
                findPieces(fromType);
                pushUndoRecord(this.toType, this.dstRow, this.dstCol, this.dstLayer, false);
            } else if (toType == 47) {
                Logger.log("HANDLEING DOWN");
                findPieces(fromType);
                pushUndoRecord(this.toType, this.dstRow, this.dstCol, this.dstLayer, false);
            } else if (toType == 58) {
                Logger.log("HANDLEING WAND");
                if (fromType >= 1 && fromType <= 9) {
                    findPieces(fromType + 9);
                    findPieces(fromType + 18);
                } else if (fromType >= 10 && fromType <= 18) {
                    findPieces(fromType - 9);
                    findPieces(fromType + 9);
                } else if (fromType >= 19 && fromType <= 27) {
                    findPieces(fromType - 9);
                    findPieces(fromType - 18);
                }
                // Each marked piece is stored with its own type, because drawWandEffect changes
                // them all to fromType.
                pushUndoRecord(this.toType, this.dstRow, this.dstCol, this.dstLayer, true);
            }
            setState(8);
        } else {
            setState(6);
        }
    }

    /**
     * Starts the undo animation for a move with the given types. Each matching test pops one
     * record into the piece arrays, and paint state 7 writes them back to the board.
     */
    public void startUndo(int fromX, int fromY, int toX, int toY, int fromType, int toType, int lastTileA, int lastTileB) {
        this.fromType = fromType;
        this.toType = toType;
        this.fromX = fromX;
        this.fromY = fromY;
        this.toX = toX;
        this.toY = toY;
        animFrame = 0;
        if (fromType == 51 || toType == 51) {
            popUndoRecord();
        }
        if (this.fromType == 50 || this.fromType == 48 || this.fromType == 47 || this.fromType == 58 || this.fromType == 55) {
            popUndoRecord();
        }
        setState(7);
    }

    /**
     * Draws one tile at the point frame/8 of the way from x1,y1 to x2,y2; from 10 to 50 at frame 2
     * gives 10 + (40*2 >> 3) = 20. Types of 0 and below are not drawn.
     */
    public void drawMovingPiece(Graphics graphics, int x1, int y1, int x2, int y2, int frame, int type) {
        if (type <= 0) {
            return;
        }
        int curX = x1 + ((x2 - x1) * frame >> 3);
        int curY = y1 + ((y2 - y1) * frame >> 3);
        host.images.drawClipped(graphics, type, curX, curY);
        game.invalidatePixelRegion(curX, curY, curX + cellWidth, curY + cellHeight);
    }

    /**
     * Draws image 89 plus animFrame while frame is below host.animationFrames, and hands the tile
     * rectangle to invalidatePixelRegion.
     */
    public void drawAnimationFrame(Graphics graphics, int x, int y, int frame) {
        if (frame < host.animationFrames) {
            host.images.drawClipped(graphics, 89 + animFrame, x, y);
            game.invalidatePixelRegion(x, y, x + cellWidth, y + cellHeight);
        }
    }

    /**
     * These values must match the banner cases in paint state 9. In expert mode none of them is
     * shown.
     */
    private boolean hasBanner() {
        switch (GameBoard.currentLevel) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 9:
            case 12:
            case 15:
            case 18:
            case 19:
            case 77:
                if (GameCanvas.isExpertMode()) {
                    return false;
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Values 1-26 must match the slide cases in paint state 12. Expert mode skips them, but 31 is
     * allowed either way.
     */
    private boolean hasSlide() {
        switch (GameBoard.currentLevel) {
            case 1:
            case 6:
            case 11:
            case 16:
            case 21:
            case 26:
                if (GameCanvas.isExpertMode()) {
                    return false;
                }
                return true;
            case 31:
                return true;
            default:
                return false;
        }
    }

    /**
     * Starts the shake of one or two cells in state 10. A negative row2 means there is no second
     * cell: its type is set to 0, so drawMovingPiece skips it.
     */
    public void startFlip(int row1, int col1, int layer1, int row2, int col2, int layer2) {
        int x1 = game.offsetX + row1 * game.tileStepX + (layer1 << 1);
        int y1 = game.offsetY + col1 * game.tileStepY - (layer1 << 1);
        int x2 = game.offsetX + row2 * game.tileStepX + (layer2 << 1);
        int y2 = game.offsetY + col2 * game.tileStepY - (layer2 << 1);
        fromType = GameBoard.board[row1][col1][layer1];
        if (row2 < 0) {
            toType = 0;
        } else {
            toType = GameBoard.board[row2][col2][layer2];
        }
        fromX = x1;
        fromY = y1;
        toX = x2;
        toY = y2;
        animFrame = 0;
        setState(10);
    }

    /**
     * For piece 51 only: the source, the 51 piece and every marked piece fly toward a point on the
     * source row that itself slides off the left edge, so they converge as they leave.
     */
    public void drawTyphoon(Graphics graphics) {
        int leftEdge = -cellWidth;
        int curX = fromX + ((leftEdge - fromX) * animFrame >> 3);
        int y1 = fromY;
        if (toType == 51) {
            repaintHud = true;
            drawMovingPiece(graphics, fromX, fromY, curX, y1, animFrame, fromType);
            drawMovingPiece(graphics, toX, toY, curX, y1, animFrame, toType);
            for (int index = 0; index < pieceCount; index++) {
                drawMovingPiece(graphics, screenX[index], screenY[index], curX, y1, animFrame, pieceTypes[index]);
            }
        }
    }

    /**
     * For piece 58 only: the wand leaves toward the left edge while copies of the source type fly
     * from it to each marked cell. The marked cells are set to fromType and the wand cell is
     * cleared on every frame, starting with the first.
     */
    public void drawWandEffect(Graphics graphics) {
        int leftEdge = -cellWidth;
        int curX = fromX + ((leftEdge - fromX) * animFrame >> 3);
        int y1 = fromY;
        if (toType == 58) {
            repaintHud = true;
            drawMovingPiece(graphics, toX, toY, curX, y1, animFrame, toType);
            for (int index = 0; index < pieceCount; index++) {
                drawMovingPiece(graphics, toX, toY, screenX[index], screenY[index], animFrame, fromType);
            }
            for (int index = 0; index < pieceCount; index++) {
                GameBoard.board[pieceRows[index]][pieceCols[index]][pieceLayers[index]] = (byte) fromType;
            }
            GameBoard.board[dstRow][dstCol][dstLayer] = 0;
        }
    }

    /**
     * For pieces 48 and 47 only: 48 adds 1 to the source type and 47 subtracts 1, so fromType 5
     * becomes 6 or 4. The new type is written to the source and every marked cell, and the 48 or
     * 47 cell is cleared, on every frame.
     */
    public void drawUpDown(Graphics graphics) {
        int leftEdge = -cellWidth;
        int curX = fromX + ((leftEdge - fromX) * animFrame >> 3);
        int y1 = fromY;
        int dir = 0;
        if (toType == 48) {
            dir = 1;
        }
        if (toType == 48 || toType == 47) {
            repaintHud = true;
            int delta = dir != 0 ? 1 : -1;
            drawMovingPiece(graphics, toX, toY, curX, y1, animFrame, toType);
            for (int index = 0; index < pieceCount; index++) {
                drawMovingPiece(graphics, toX, toY, screenX[index], screenY[index], animFrame, fromType + delta);
            }
            GameBoard.board[srcRow][srcCol][srcLayer] = (byte) (fromType + delta);
            GameBoard.board[dstRow][dstCol][dstLayer] = 0;
            for (int index = 0; index < pieceCount; index++) {
                GameBoard.board[pieceRows[index]][pieceCols[index]][pieceLayers[index]] = (byte) (fromType + delta);
            }
        }
    }

    /**
     * For third piece 50 only: the destination tile flies to the source and to each marked cell,
     * which all become toType, while the 50 piece leaves toward the left edge.
     */
    public void drawCopy(Graphics graphics) {
        int leftEdge = -cellWidth;
        int curX = fromX + ((leftEdge - fromX) * animFrame >> 3);
        int y1 = fromY;
        if (thirdType == 50) {
            repaintHud = true;
            drawMovingPiece(graphics, thirdX, thirdY, curX, y1, animFrame, thirdType);
            drawMovingPiece(graphics, toX, toY, fromX, fromY, animFrame, toType);
            for (int index = 0; index < pieceCount; index++) {
                drawMovingPiece(graphics, toX, toY, screenX[index], screenY[index], animFrame, toType);
            }
            GameBoard.board[srcRow][srcCol][srcLayer] = (byte) toType;
            for (int index = 0; index < pieceCount; index++) {
                GameBoard.board[pieceRows[index]][pieceCols[index]][pieceLayers[index]] = (byte) toType;
            }
        }
    }

    /**
     * Draws a 125 by 78 frame at y 24 with an optional image and up to 14 lines of text; -1 omits
     * either one. Images 43 and 47 are drawn as a pair, the image one width left of the centered
     * position and image id+1 one width right of it.
     */
    private void drawBanner(Graphics graphics, int imageId, int textId) {
        drawFrame(graphics, 24, 125, 78);
        int y = (GameCanvas.screenHeight >> 1) - 36;
        if (imageId != -1) {
            if (imageId == 43 || imageId == 47) {
                host.images.drawClipped(graphics, imageId + 1, (GameCanvas.screenWidth >> 1) - (host.images.getWidth(imageId) >> 1) + host.images.getWidth(imageId), (GameCanvas.screenHeight >> 1) + 12 - 25);
                host.images.drawClipped(graphics, imageId, (GameCanvas.screenWidth >> 1) - (host.images.getWidth(imageId) >> 1) - host.images.getWidth(imageId), (GameCanvas.screenHeight >> 1) + 12 - 25);
            } else {
                host.images.drawClipped(graphics, imageId, (GameCanvas.screenWidth >> 1) - (host.images.getWidth(imageId) >> 1), (GameCanvas.screenHeight >> 1) + 12 - 25);
            }
        }
        if (textId != -1) {
            GameCanvas.fontMain.drawEntryRange(graphics, GameCanvas.screenWidth >> 1, y - 20, 0, 14, textId, 0, true, GameCanvas.fontMain.glyphHeight);
        }
    }

    public void drawSlide(Graphics graphics, int textId) {
        graphics.setColor(6051458);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int visible = GameCanvas.fontMain.drawEntryRange(graphics, 4, GameCanvas.screenHeight / 2 - 14 * GameCanvas.fontMain.glyphHeight / 2, 0 - scrollOffset, 14 - scrollOffset, textId, 0, false, GameCanvas.fontMain.glyphHeight);
        drawPrompt(graphics, 89, -1, -1, false);
        int imageWidth = host.images.getWidth(74);
        if (visible != 0) {
            host.images.drawClipped(graphics, 74, GameCanvas.screenWidth - imageWidth >> 1, GameCanvas.screenHeight - host.images.getHeight(74));
        }
        if (scrollOffset != 0) {
            host.images.drawClipped(graphics, 73, GameCanvas.screenWidth - imageWidth >> 1, 0);
        }
        // At offset 0, scrolling up is blocked and scrolling down is allowed again.
        if (0 - scrollOffset == 0) {
            scrollAtTop = true;
            scrollAtEnd = false;
        }
        if (visible == 0) {
            scrollAtEnd = true;
        }
    }

    /**
     * Opens the pause menu from play, animation, shake or scoring states, as mask 131072 does in
     * handleKeys; other states ignore the call.
     */
    public void openMenu() {
        if (state == 2 || state == 6 || state == 7 || state == 8 || state == 10 || state == 3) {
            setState(1);
            markAllDirty();
            game.redrawBackground = true;
        }
    }

    /**
     * Draws a box centered horizontally: four nested one-pixel outlines, each one pixel inside the
     * last, then a fill. drawRect covers width+1 pixels, so the size drops by 1 first and by 2 per
     * ring. With width 99 the rings span 99, 97, 95 and 93 pixels and the fill spans 91.
     */
    private void drawFrame(Graphics graphics, int y, int width, int height) {
        int x = GameCanvas.screenWidth - width >> 1;
        graphics.setClip(x, y, width, height);
        width--;
        height--;
        graphics.setColor(3354674);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(12235906);
        x++;
        y++;
        width -= 2;
        height -= 2;
        graphics.drawRect(x, y, width, height);
        x++;
        y++;
        width -= 2;
        height -= 2;
        graphics.drawRect(x, y, width, height);
        graphics.setColor(3354674);
        x++;
        y++;
        width -= 2;
        height -= 2;
        graphics.drawRect(x, y, width, height);
        x++;
        y++;
        width--;
        height--;
        graphics.setColor(6642800);
        graphics.fillRect(x, y, width, height);
    }
}
