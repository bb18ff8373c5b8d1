/*
 * Runs the board of a layered tile-matching game held in a static 15×11×6 byte grid indexed
 * [x][y][z]. In that grid 0 is empty, positive values are tile types, and negative values mark
 * tiles already assigned while a layout is generated. newGame has the loader fill the grid and
 * lets generateLayout give matching pairs to the cells holding 45, reloading until it succeeds,
 * then resets score, timer and history and saves. Each frame update() acts on state (1 or 4 with
 * nothing held, 2 with a first tile held, 3 to finish an undo, 5 and 6 to place tiles after moves
 * involving 59 and 55), and paint() redraws the cell rectangle that invalidateRegion collects.
 * performMove pushes four shorts per move onto the static moveStack, which undoLastMove reads,
 * popMove pops and restart unwinds, while updateHints recounts the pairs shown through the
 * listener after each change.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class GameBoard {

	//Input and information
	public int cursorX, cursorY, cursorZ;

	/**
	 * Grid point steered by the direction keys, wrapping within 0..14 and 0..10. cursorX/Y/Z is
	 * the tile anchor derived from it by findTopLayer, snapCursor and findTileUnderCursor, because
	 * a tile covers two cells each way and the steered point can fall on a tile anchored one cell
	 * up or left.
	 */
	private int focusX, focusY, focusZ;

	/**
	 * Cell of the first selected tile; -1 in all three means none, and most checks test only the X
	 * coordinate for that.
	 */
	public int firstX, firstY, firstZ;

	/**
	 * Cell of the second selection, set only by selectSecond for types 50 and 55; while it is set,
	 * performMove also clears this cell as a third tile.
	 */
	public int secondX, secondY, secondZ;
	
	/**
	 * Copy of the second selection taken by performMove before the selection is reset, used for
	 * the third tile's drawing position.
	 */
	public int undoSecondX, undoSecondY, undoSecondZ;

	/**
	 * Cell of the first selection at the last performMove, or of the undone move's first tile in
	 * undoLastMove; states 5 and 6 write a type back into it.
	 */
	public int undoFirstX, undoFirstY, undoFirstZ;

	/**
	 * Cursor cell at the last performMove, written back by state 6.
	 */
	public int undoCursorX, undoCursorY, undoCursorZ;
	
	/**
	 * Types of the cursor tile and of the first selected tile in the latest performMove.
	 */
	public int lastTypeA, lastTypeB;
	
	/**
	 * Set by restart while it unwinds the history, so undoLastMove skips animation, selection and
	 * score changes and popMove skips the save flag and repaint.
	 */
	public boolean replaying=false;

	// Drawing options
	public boolean needsRedraw, redrawBackground, redrawBoard, redrawTiles;

	/**
	 * Pending repaint rectangle in board cells as minX, maxX, minY, maxY; entry 0 holds -1 while
	 * nothing is pending.
	 */
	private byte[] dirtyRect;

	public static boolean aborted;

	private boolean started;

	/**
	 * Frames left before a held direction key may step the cursor again; update sets it to 3 -
	 * repeatCount after each step and counts it down once per frame.
	 */
	public static int hintTimer;

	/**
	 * Consecutive frames, capped at 3, in which the held key mask stayed the same and nonzero; a
	 * higher value shortens the repeat delay.
	 */
	public static int repeatCount;

	public static int lastKeyState;
	private GameLoader loader;
	private GameScreen listener;
	/**
	 * Tile grid shared by all instances as [x 0..14][y 0..10][z 0..5]. A tile anchored at (x,y) is
	 * drawn two cell steps wide and high, so on screen it also covers x+1 and y+1.
	 */
	public static byte[][][] board;

	/**
	 * Read by update: 1 or 4 nothing selected, 2 first tile selected, 3 finishing an undo, 5 and 6
	 * placing tiles after a special move.
	 */
	public int state;

	/**
	 * levelScore collects points in the current level and is added to totalScore by newGame when
	 * the next layout starts.
	 */
	public static int totalScore, levelScore;

	/**
	 * availableMoves is the number of generic pairs updateHints found among selectable tiles;
	 * availablePairs is the number of selectable special tiles it recorded, at most 6.
	 */
	public int availableMoves, availablePairs;
	public boolean newLevel=true;

	/**
	 * Countdown start for a level: 570 normally and 420 in expert mode, stepped down about once a
	 * second by update.
	 */
	public int timeLimit;

	private Random random;
	public static int lives, currentLevel, timeLeft;

	/**
	 * Wall-clock time of the last countdown step, compared against a 1000 ms gap.
	 */
	private long lastTickTime;

	private int undoMark;
	/**
	 * Filled by hasPlayableMove with the first tile found and, when one matches, its partner.
	 */
	public int foundType, foundPairType, foundX, foundY, foundZ,
			pairX, pairY, pairZ;
	private int tileWidth, tileHeight;

	/**
	 * Set by performMove and popMove so the next update stores the level state through saveLevel.
	 */
	private boolean needsSave;
	public boolean ready;

	/**
	 * Both indexed by type: genericCounts (0..42) holds, during generation, how many tiles of each
	 * type remain to place and, in updateHints, how many selectable tiles fall in each group;
	 * pairCounts counts types 46..59 at index type-46.
	 */
	private byte[] genericCounts, pairCounts;

	/**
	 * Six hint entries each: hintX/Y/Z hold single special tiles at even offsets, and the hintPair
	 * arrays hold generic pairs as two consecutive entries, so 12 slots fit 6 pairs.
	 */
	private byte[] hintX, hintY, hintZ, hintTypes, hintPairX, hintPairY,
			hintPairZ, hintPairTypes;

	/**
	 * pairCount is the number of special tiles recorded in hintX, singleCount the number of
	 * generic pairs recorded in hintPairX; both stop at 6.
	 */
	private byte pairCount, singleCount;

	/**
	 * Next hint to flash from each list; showHint advances and wraps them.
	 */
	private int singleHintIndex, pairHintIndex;

	/**
	 * Position of the last selectable tile seen per group while updateHints scans, so the next one
	 * of that group can be paired with it.
	 */
	private byte[] lastTypeX, lastTypeY, lastTypeZ;

	/**
	 * Types of the most recent move, used by performMove for the 25-point repeat bonus and
	 * restored by undoLastMove.
	 */
	public static byte lastTileA, lastTileB;

	/**
	 * Move history, four shorts per move; generateLayout also uses it as scratch space for its
	 * slot list.
	 */
	public static short[] moveStack;

	public static int moveCount;

	/**
	 * Half a tile image's size less 2 px; one cell step, so a tile spans two steps.
	 */
	public int tileStepX, tileStepY;

	/**
	 * Pixel origin of cell (0,0) on layer 0; each layer up shifts a tile 2 px right and 2 px up.
	 */
	public int offsetX, offsetY, baseOffsetY;

	/**
	 * Working window given to the constructor; paintRegion stretches its clip to these edges when
	 * a region touches the board border.
	 */
	private int windowX, windowY, windowW, windowH;

	public int savedLevel;

	public boolean showingInfo;

	public boolean savedExpertMode;

	/**
	 * Allocates fixed-size buffers, derives the cell step from image 1 and centres the board in
	 * the working window. The board needs 16 steps across and 12 down plus 12 px; with tileStepX
	 * 16 the width is 16*16+12 = 268 px, and in a 240 px window offsetX lands 14 px left of the
	 * window edge because the negative difference is still halved.
	 */
	public GameBoard(GameLoader g, GameScreen s, int workingWindowX, int workingWindowY, int workingWindowWidth, int workingWindowHeight)
	{
		Logger.log("GameBoard(): Creating new GameBoard");

		random = new Random();

		loader = g;
		listener = s;

		dirtyRect = new byte[4];
		dirtyRect[0] = -1;

		genericCounts = new byte[43];
		pairCounts = new byte[14];
		lastTypeX = new byte[43];
		lastTypeY = new byte[43];
		lastTypeZ = new byte[43];
		hintTypes = new byte[12];
		hintX = new byte[12];
		hintY = new byte[12];
		hintZ = new byte[12];
		hintPairTypes = new byte[12];
		hintPairX = new byte[12];
		hintPairY = new byte[12];
		hintPairZ = new byte[12];
		// 1152 entries hold 288 moves of four shorts and also exceed the 990 grid cells
		// generateLayout may list into this array.
		moveStack = new short[1152];
		moveCount = 0;

		tileWidth = loader.images.getWidth(10);
		tileHeight = loader.images.getHeight(10);

		// -1 in all coordinates marks both selections empty.
		secondZ = firstZ = -1;

		secondY = firstY = -1;

		secondX = firstX = -1;

		board = new byte[15][11][6];		

		loader.onHide();

		totalScore = levelScore = 0;
		setState(1);
		
		ready = false;
		
		Logger.log("Working window: "+workingWindowX+","+workingWindowY+"+"+workingWindowWidth+","+workingWindowHeight);
		
		// With a 34 px wide image 1, tileStepX is (34-2)/2 = 16.
		tileStepX = (loader.images.getWidth(1)-2)>>1;
		tileStepY = (loader.images.getHeight(1)-2)>>1;
	
		Logger.log("CursorIncs:"+tileStepX+"/"+tileStepY);
		
		int neededWidth = (tileStepX*16)+(3*4);
		int neededHeight = (tileStepY*12)+(3*4);

		Logger.log("RoomNeeded: "+neededWidth+"/"+neededHeight);
		
		// Centres the needed area; offsetY also adds 10 px below the window top.
		offsetX = workingWindowX+((workingWindowWidth-neededWidth)>>1);
		offsetY = (workingWindowY+10)+((workingWindowHeight-neededHeight)>>1)+0;

		Logger.log("Offsets: "+offsetX+"/"+offsetY);
		
		baseOffsetY = offsetY;
		
		windowX=workingWindowX;
		windowY=workingWindowY;
		windowW=workingWindowWidth;
		windowH=workingWindowHeight;

		currentLevel = 1;

		timeLimit = 570;

		lives = 5;

		started = false;

		aborted = false;

		// The first update call stores this fresh state through saveLevel.
		needsSave = true;
	}

	/**
	 * Paints by need: needsRedraw forces background and whole board, a pending dirty rectangle
	 * repaints only its cells, and the cursor marker is drawn last so tiles do not cover it. Each
	 * flag is cleared as it is served, so a second call with nothing invalidated draws nothing.
	 */
	public void paint(Graphics g)
	{
		if (needsRedraw)
		{
			needsRedraw = false;
			redrawBackground = true;
			redrawBoard = true;
		}

		if (redrawBackground)
		{
			g.setColor(0x5C5682);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			// Background image 77 is centred, then drawn 18 px lower.
			int backgroundX = (GameCanvas.screenWidth-loader.images.getWidth(77))>>1;
			int backgroundY = (GameCanvas.screenHeight-loader.images.getHeight(77))>>1;
			loader.images.drawIntersected(g,77,backgroundX,backgroundY+18);
		}

		if (redrawBoard)
		{
			redrawBoard = false;
			redrawTiles = true;

			// Cells 0..14 by 0..10 are the whole board.
			paintRegion(g, 0, 14, 0, 10);
		}

		if (dirtyRect[0] != -1)
		{
			// When the full background was repainted this frame the dirty cells are not painted
			// again; the rectangle is cleared in both cases.
			if (!redrawBackground)
				paintRegion(g, dirtyRect[0], dirtyRect[1], dirtyRect[2],
					dirtyRect[3]);
			dirtyRect[0] = -1;
		}

		if (redrawTiles)
		{
			redrawTiles = false;
			drawCursor(g);

		}
		
		redrawBackground = false;
	}

	/**
	 * Places marker image 63 over the cursor tile when it is unblocked, and otherwise over the
	 * focus point shifted 7 px right and 2 px down; isBlocked counts an empty cell as blocked, so
	 * an empty cursor cell also falls back to the focus point.
	 */
	public void drawCursor(Graphics g)
	{
		int drawX = 0, drawY = 0;

		if (!isBlocked(cursorX, cursorY, cursorZ))
		{
			drawX = offsetX + ((cursorX + 1) * tileStepX)
					+ (cursorZ << 1);
		}

		else
		{
			drawX = offsetX + (focusX * tileStepX)
					+ (focusZ << 1) + 7;
		}

		if (!isBlocked(cursorX, cursorY, cursorZ)
				&& board[cursorX][cursorY][cursorZ] != 0)
		{
			drawY = offsetY + ((cursorY + 1) * tileStepY)
					- (cursorZ << 1);
		}

		else
		{
			drawY = offsetY + (focusY * tileStepY) - (focusZ << 1)
					+ 2;
		}

		loader.images.drawClipped(g, 63, drawX, drawY);
	}

	/**
	 * Called each frame: stores a pending save, handles the debug and fast-mode switches, acts on
	 * state, then runs the countdown, key-repeat counters and time-out check whatever the state.
	 */
	public void update()
	{
		if (needsSave)
		{
			saveLevel();
			needsSave = false;
		}

		if (GameCanvas.isDebug())
		{
			listener.setState(3);
			GameCanvas.setDebug(false);

		}

		// Fast mode advances a level and builds it at once; past level 30 it stays at 30 and asks
		// the listener for state 12 before generating again.
		if (GameCanvas.isFastMode())
		{
			currentLevel++;
			if (currentLevel>30) {currentLevel=30;GameScreen.showingResult=true;listener.setState(12);}
			GameCanvas.setFastMode(false);
			newGame();
		}

		switch (state)
		{
			case 1:
			case 4:
				
				// Bit 16 press with nothing held: a selectable 50 or 55 becomes the second
				// selection and any other selectable tile the first; with a 50 or 55 already held
				// as second, an unblocked tile becomes first, and with 55 held any cell is passed
				// to selectTile, which ignores empty ones.
				if (KeyHandler.testPressed(16)!=0)
				{
					// The countdown stays frozen until this first press sets started.
					if (!started)
						started=true;
				
					if (isSelectable(cursorX, cursorY, cursorZ))
					{
						if (board[cursorX][cursorY][cursorZ] == 50 || board[cursorX][cursorY][cursorZ] == 55)
						{
							selectSecond(cursorX, cursorY, cursorZ);
						}
						
						else
						{
							selectTile(cursorX, cursorY, cursorZ);
						}
					} else if (isSelectable(cursorX, cursorY, cursorZ))
					{
						selectTile(cursorX, cursorY, cursorZ);
					} else if ((secondX != -1) && (board[secondX][secondY][secondZ] == 50 || board[secondX][secondY][secondZ] == 55) && !isBlocked(cursorX, cursorY, cursorZ) && board[cursorX][cursorY][cursorZ] > 0)
					{
						selectTile(cursorX, cursorY, cursorZ);
					} else if ((secondX != -1) && board[secondX][secondY][secondZ] == 55)
					{
						selectTile(cursorX, cursorY, cursorZ);
					}
				}
				// Mask 15 covers the direction bits 1, 2, 4 and 8 that moveSelection reads; a held
				// key steps again once hintTimer has run down.
				if (KeyHandler.testHeld(15) != 0 && hintTimer == 0)
				{
					moveSelection();
					hintTimer = (3 - repeatCount);

				}
				
				// With nothing selected, a hint is offered only while the listener is in its state
				// 2.
				if (KeyHandler.testPressed(32)!=0)
				{
					if (listener.state==2)
						showHint();
				}
				
				if (KeyHandler.testPressed(262144) != 0) {
					undoLastMove();
				}
				
				if (KeyHandler.testPressed(64)!=0)
					showTileInfo();
				
				break;
			case 2:
				// A first tile is held: the press drops a selection, makes a 50 or 55 the second
				// selection, performs a move, or selects the cursor tile instead, tested in the
				// order below.
				if (KeyHandler.testPressed(16) != 0)
				 {
					 // A 43 or 44 cannot be taken while a 50 or 55 is held as second.
					 if (secondX != -1 && (board[cursorX][cursorY][cursorZ] == 43 || board[cursorX][cursorY][cursorZ] == 44) && (board[secondX][secondY][secondZ] == 50 || board[secondX][secondY][secondZ] == 55))
					 {
						 return;
					 }
					
					if (isSelectable(cursorX, cursorY, cursorZ))
					{
						// Reselect the same tile
						 if (cursorX == firstX && cursorY == firstY && cursorZ == firstZ)
							selectTile(cursorX, cursorY, cursorZ);
						
						// Clicked on the second selected tile
						else if (cursorX == secondX && cursorY == secondY && cursorZ == secondZ)
						{
							selectSecond(cursorX, cursorY, cursorZ);
							selectTile(firstX, firstY, firstZ);
						}
						
						// If the tiles match, perform the move
						else if (canMatch(board[firstX][firstY][firstZ], board[cursorX][cursorY][cursorZ]))
						{
							// The cursor tile is passed first and the held tile second, so
							// canMatch's first argument becomes pieceB in performMove.
							performMove(cursorX, cursorY, cursorZ, firstX, firstY, firstZ, secondX, secondY,
									secondZ);
						}
						
						// Tiles 50 and 55 become the second selection
						else if (board[cursorX][cursorY][cursorZ] == 50 || board[cursorX][cursorY][cursorZ] == 55)
						{
							selectSecond(cursorX, cursorY, cursorZ);
							if (firstX!=-1)
								selectTile(firstX, firstY, firstZ);
						}
						
						else if (secondX != -1 && (board[cursorX][cursorY][cursorZ] < 46 || board[cursorX][cursorY][cursorZ] > 59))
						{
							// With a second selection held, a selectable cursor tile outside
							// 46..59 completes a three-tile move even though canMatch rejected it.
							performMove(cursorX, cursorY, cursorZ, firstX, firstY, firstZ, secondX, secondY,
									secondZ);

						}
						
						//Select the tile instead
						else
						{
							selectTile(cursorX, cursorY, cursorZ);
						}

					} else if (secondX != -1 && (board[cursorX][cursorY][cursorZ] < 46 || board[cursorX][cursorY][cursorZ] > 59) && (board[secondX][secondY][secondZ] == 50 ||  board[secondX][secondY][secondZ] == 55) && !isBlocked(cursorX, cursorY, cursorZ) && board[cursorX][cursorY][cursorZ] > 0)
					{
						// The same three-tile move for a cursor tile that is unblocked but not
						// selectable, when the held second tile is 50 or 55.
						performMove(cursorX, cursorY, cursorZ, firstX, firstY, firstZ, secondX, secondY,
								secondZ);

					} else if (secondX != -1 && (board[cursorX][cursorY][cursorZ] < 46 || board[cursorX][cursorY][cursorZ] > 59) && board[secondX][secondY][secondZ] == 55 && !(firstX == cursorX && firstY == cursorY && firstZ == cursorZ) && board[cursorX][cursorY][cursorZ] > 0)
					{
						// A held 55 also accepts any non-empty cursor tile outside 46..59 other
						// than the first one, with no blocking test.
						performMove(cursorX, cursorY, cursorZ, firstX, firstY, firstZ, secondX, secondY,
								secondZ);
					}
					
					else if (!isBlocked(cursorX, cursorY, cursorZ) && canMatch(board[firstX][firstY][firstZ], board[cursorX][cursorY][cursorZ]) && (board[firstX][firstY][firstZ]>=46 && board[firstX][firstY][firstZ]<=59))
					{
						if (board[firstX][firstY][firstZ]==51)
						{
							if (isSelectable(cursorX, cursorY, cursorZ))
							{
								performMove(cursorX, cursorY, cursorZ, firstX, firstY, firstZ, secondX, secondY, secondZ);
							}
						}
						else
						{
							// Reached for an unblocked, unselectable cursor tile that canMatch
							// accepts with a first tile in 46..59.
							performMove(cursorX, cursorY, cursorZ, firstX, firstY, firstZ, secondX, secondY, secondZ);
						}
					}
					
					else if (board[firstX][firstY][firstZ] == 59 && (board[cursorX][cursorY][cursorZ] < 46 || board[cursorX][cursorY][cursorZ] > 59) && (board[cursorX][cursorY][cursorZ] != 43 && board[cursorX][cursorY][cursorZ] != 44)  && board[cursorX][cursorY][cursorZ] > 0)
					{
						// A first 59 takes any non-empty tile outside 46..59 other than 43 and 44,
						// with no blocking test.
						performMove(cursorX, cursorY, cursorZ, firstX, firstY, firstZ, secondX, secondY,
								secondZ);
					}

				}

				if (KeyHandler.testHeld(15) != 0 && hintTimer == 0)
				{
					moveSelection();
					hintTimer = (3 - repeatCount);

				}
				  
				if (KeyHandler.testPressed(262144) != 0)
				{
					undoLastMove();
				}
				
				if (KeyHandler.testPressed(32)!=0)
					showHint();

				if (KeyHandler.testPressed(64)!=0)
					showTileInfo();

				break;
			// Entered after undoLastMove started the undo animation; popMove now removes the
			// record's four entries and restores both tile types, and the cursor is re-seated if a
			// restored tile now covers it.
			case 3:
				Logger.log("Doing undo");
				popMove();
				setState(1);
				updateHints();
				
				if (isBlocked(cursorX, cursorY, cursorZ))
				{
					invalidateRegion(cursorX, cursorX+1, cursorY, cursorY+1);
					refreshCursor();
				}
				
				Logger.log("Done undo");
				break;
			// Set by performMove when the first tile was 59: both cells were emptied, and now the
			// cursor tile's type (lastTileA) is written into the 59's cell. If that leaves no
			// generic pair and no special move, the listener goes to state 4.
			case 5:
				board[undoFirstX][undoFirstY][undoFirstZ] = lastTileA;
				refreshCounts();
				
				if (availableMoves==0 && !hasAvailableMove())
				{
					listener.setState(4);
				}
				
				setState(1);
				
				break;
				
			// Set by performMove when the third tile was 55: the two tiles stayed on the board,
			// and writing lastTileA into the first's cell and lastTileB into the cursor's cell
			// swaps their types.
			case 6:
				board[undoFirstX][undoFirstY][undoFirstZ] = lastTileA;
				board[undoCursorX][undoCursorY][undoCursorZ] = lastTileB;
				refreshCounts();
				
				if (availableMoves==0 && !hasAvailableMove())
				{
					listener.setState(4);
				}
				
				setState(1);
				
				break;
			default:
				System.err.println("Unknown Tick State!");

		}

		// TICK TIME
		if ((System.currentTimeMillis() - lastTickTime) > 1000)
		{

			// Driven by wall-clock time, so frame rate does not speed up the countdown; a slow
			// frame still removes only one unit.
			lastTickTime = System.currentTimeMillis();

			// The clock runs once started is set or once timeLeft has dropped below timeLimit, and
			// not while GameCanvas.clockStopped is set.
			if (!GameCanvas.clockStopped && ((started && timeLeft == timeLimit) || timeLeft != timeLimit))
			{
				timeLeft--;
			}
		}

		if (hintTimer > 0)
		{
			hintTimer--;

		}

		// repeatCount rises by one per frame while the same nonzero key mask stays held, up to 3,
		// and resets on any change, so the delay set after each step shrinks from 3 frames to 0.
		if (KeyHandler.heldMask == lastKeyState && lastKeyState != 0)
		{
			if (repeatCount < 3)
				repeatCount++;

		} else
		{
			repeatCount = 0;

		}

		lastKeyState = KeyHandler.heldMask;

		// Time-out costs a life unless aborted and puts the listener in state 5; this repeats
		// every frame while timeLeft stays at or below 0.
		if (timeLeft <= 0)
		{
			if (!aborted) lives--;
			listener.setState(5);
		}

	}

	/**
	 * Outlines a tile two cell steps in size at its pixel position: kind 1 (first selection) and
	 * kind 0 (second) draw two nested rectangles and nothing when their selection is empty, kinds
	 * 2 and 3 a single rectangle in their own colour.
	 */
	private void drawHighlight(Graphics g, int x, int y, int type)
	{
		if (firstX != -1 && type == 1)
		{
			g.setColor(0xff7f00);
			g.drawRect(x + 2, y, (tileStepX<<1) - 1, (tileStepY<<1) - 1);
			g.drawRect(x + 3, y + 1, (tileStepX<<1) - 3, (tileStepY<<1) - 3);

		} else if (secondX != -1 && type == 0)
		{
			g.setColor(0xff5400);

			g.drawRect(x + 2, y, (tileStepX<<1) - 1, (tileStepY<<1) - 1);
			g.drawRect(x + 3, y + 1, (tileStepX<<1) - 3, (tileStepY<<1) - 3);

		} else if (type == 2)
		{
			g.setColor(0x00ff00);
			g.drawRect(x + 2, y, (tileStepX<<1) - 1, (tileStepY<<1) - 1);
		} else if (type == 3)
		{
			g.setColor(0x0036FF);
			g.drawRect(x + 2, y, (tileStepX<<1) - 1, (tileStepY<<1) - 1);
		}
	}

	/**
	 * Puts the focus at cell (7,7) and resolves the cursor onto the top tile there or on an
	 * overlapping neighbour.
	 */
	public void centerCursor()
	{
		cursorX = 7;
		focusX = 7;
		cursorY = 7;
		focusY = 7;
		findTopLayer();
		snapCursor();
	}

	/**
	 * Steps the focus one cell per pass in each held direction, wrapping at the board edges, and
	 * repeats until the cursor lands on a different cell, so one press skips empty stretches. Old
	 * and new focus and cursor areas are invalidated so the old outline is erased and the new one
	 * drawn.
	 */
	private void moveSelection()
	{

		invalidateRegion(focusX - 1, focusX + 1, focusY - 1, focusY + 1);

		invalidateRegion(cursorX, cursorX + 1, cursorY, cursorY + 1);

		int startX = cursorX, startY = cursorY, startZ = cursorZ;

		if (KeyHandler.testHeld(1)!=0)
		{

			// Example: focus y 0 stepping up wraps to 10.
			while (cursorX == startX && cursorY == startY
					&& cursorZ == startZ)
			{
				focusY--;
				if (focusY < 0)
					focusY = 10;
				findTopLayer();
				snapCursor();
				findTileUnderCursor(0);
			}
		}

		if (KeyHandler.testHeld(2) != 0)
		{
			while (cursorX == startX
					&& cursorY == startY
					&& cursorZ == startZ)
			{
				focusY++;
				if (focusY > 10)
					focusY = 0;
				findTopLayer();
				snapCursor();
				findTileUnderCursor(0);
			}
		}

		if (KeyHandler.testHeld(4) != 0)
		{
			while (cursorX == startX
					&& cursorY == startY
					&& cursorZ == startZ)
			{
				focusX--;
				if (focusX < 0)
					focusX = 14;
				findTopLayer();
				snapCursor();
				findTileUnderCursor(0);
			}
		}

		if (KeyHandler.testHeld(8) != 0)
		{
			while (cursorX == startX
					&& cursorY == startY
					&& cursorZ == startZ)
			{

				focusX++;

				if (focusX > 14)
					focusX = 0;
				findTopLayer();
				snapCursor();
				findTileUnderCursor(0);
			}
		}

		invalidateRegion(focusX - 1, focusX + 2, focusY - 1,
				focusY + 1);

		invalidateRegion(cursorX, cursorX + 1, cursorY, cursorY + 1);
	}

	/**
	 * Looks for tiles at or above cursorZ whose drawn box, two steps wide and high and shifted by
	 * layer, contains a probe point 9 px right of and 4 px below the focus position. Layers are
	 * scanned upward, so the last hit is on the highest matching layer; with select 0 the cursor
	 * moves there. Returns whether any tile was hit.
	 */
	private boolean findTileUnderCursor(int select)
	{
		boolean foundTile = false;
		int x, y, z, drawX, drawY;
		for (z = cursorZ; z < 6; z++)
		{
			for (x = 0; x < 15; x++)
			{
				for (y = 0; y < 11; y++)
				{
					if (board[x][y][z] > 0)
					{
						drawX = offsetX
								+ (focusX * tileStepX)
								+ (focusZ << 1) + 9;
						drawY = offsetY + (focusY * tileStepY)
								- (focusZ << 1) + 4;

						int tileX = offsetX + (x * tileStepX)
								+ (z << 1);
						
						int tileY = offsetY
								+ (y * tileStepY) - (z << 1);
						
						if ((tileX<=drawX) && (tileX+(tileStepX*2)>=drawX) && (tileY<=drawY) && (tileY+(tileStepY*2)>=drawY))
						{
							if (select == 0)
							{
								cursorX = x;
								cursorY = y;
								cursorZ = z;
							}

							foundTile = true;
						}
					}
				}
			}
		}
		return foundTile;
	}

	/**
	 * A tile anchored one cell left, above, or above-left also covers the focus cell, so an empty
	 * focus cell on the cursor layer resolves to the first such anchor in that order; otherwise
	 * the cursor is the focus cell itself.
	 */
	private void snapCursor()
	{
		boolean found = false;
		
		if (board[focusX][focusY][cursorZ] == 0)
		{
			if (focusX - 1 >= 0 && board[focusX - 1][focusY][cursorZ] > 0)
			{
				cursorX = focusX - 1;
				cursorY = focusY;
				found = true;
			}
			
			if (focusY - 1 >= 0 && !found && board[focusX][focusY - 1][cursorZ] > 0)
			{
				cursorX = focusX;
				cursorY = focusY - 1;
				found = true;
			}
			
			if (focusY - 1 >= 0 && focusX - 1 >= 0 && !found
					&& board[focusX - 1][focusY - 1][cursorZ] > 0)
			{
				cursorX = focusX - 1;
				cursorY = focusY - 1;
				found = true;
			}
			
			if (!found)
			{
				cursorX = focusX;
				cursorY = focusY;
			}
		}
		
		else
		{
			cursorX = focusX;
			cursorY = focusY;

		}
	}

	/**
	 * Sets cursorZ and focusZ to the highest occupied layer at the focus cell (0 when the column
	 * is empty), then raises them to the top layer of the left, upper or upper-left neighbour when
	 * that is higher, since those tiles overlap the focus cell on screen.
	 */
	private void findTopLayer()
	{
		cursorZ = 5;
		focusZ = 5;
	    
		for (int layer=5; layer>=0;layer--) {
			cursorZ = layer;
			focusZ = layer;
	        if (board[focusX][focusY][cursorZ] > 0)
            break;
	   }
	    
		for (int layer=5; layer>=0;layer--) {
	      if (focusX-1>=0 && board[focusX-1][focusY][layer] > 0) {
              if (layer>cursorZ) {
                  cursorZ = layer;
                  focusZ = layer;
              }
	          break;
	      }
	   }

		for (int layer=5;layer>=0;layer--) {
	      if (focusY-1>=0 && board[focusX][focusY-1][layer] > 0) {
	          if (layer>cursorZ) {
	              cursorZ = layer;
	              focusZ = layer;
	          }
	          break;
	      }
	   }

		for (int layer=5;layer>=0;layer--) {
	      if (focusY-1>=0 && focusX-1>=0 && board[focusX-1][focusY-1][layer] > 0) {
	          if (layer>cursorZ) {
	              cursorZ = layer;
	              focusZ = layer;
	          }
	          break;
	      }
	   }

	}
	
	/**
	 * A tile can be taken when it exists, nothing rests on it and one side is free: columns 0, 1,
	 * 13 and 14 count as free, otherwise all three cells two columns right (rows y-1..y+1) or all
	 * three two columns left must hold no positive value. Example: a tile at (6,4) is free on the
	 * right when (8,3), (8,4) and (8,5) are empty or negative.
	 */
	private boolean isSelectable(int x, int y, int z)
	{
		if (board[x][y][z] == 0)
			return false;
		if (isBlocked(x, y, z))
			return false;
		else if (x == 14 || x == 13)
			return true;
		else if (x == 0 || x == 1)
			return true;
		else if ((board[x + 2][y][z]  <= 0
						&& (y == 10 || board[x + 2][y + 1][z] <= 0) && (y == 0 || board[x + 2][y - 1][z] <= 0)))
			return true;
		else if ((board[x - 2][y][z]  <= 0
				&& (y == 10 || board[x - 2][y + 1][z] <= 0) && (y == 0 || board[x - 2][y - 1][z] <= 0)))
			return true;

		return false;

	}

	/**
	 * Empty cells count as blocked and layer 5 is never blocked; otherwise any positive value in
	 * the nine cells x-1..x+1, y-1..y+1 on layer z+1 blocks, since a tile there overlaps this one.
	 * Example: (4,4,0) is blocked by a tile at (5,3,1). Negative cells above do not block, which
	 * generateLayout relies on.
	 */
	private boolean isBlocked(int x, int y, int z)
	{

		if (board[x][y][z] == 0)
			return true;
		else if (z >= 5)
			return false;
		else if (board[x][y][z + 1] > 0)
			return true;
		else if (y > 0 && board[x][y - 1][z + 1] > 0)
			return true;
		else if (y < 10 && board[x][y + 1][z + 1] > 0)
			return true;
		else if (x > 0)
		{
			if (board[x - 1][y][z + 1] > 0)
				return true;
			else if (y > 0 && board[x - 1][y - 1][z + 1] > 0)
				return true;
			else if (y < 10 && board[x - 1][y + 1][z + 1] > 0)
				return true;
		}
		if (x < 14)
		{
			if (board[x + 1][y][z + 1] > 0)
				return true;
			else if (y > 0 && board[x + 1][y - 1][z + 1] > 0)
				return true;
			else if (y < 10 && board[x + 1][y + 1][z + 1] > 0)
				return true;
		}
		return false;
	}

	/**
	 * Widens the cell range by 12 on each side, clamps it to the board and merges it into
	 * dirtyRect; for cell (7,5) the range becomes x 0..14, y 0..10, the whole board. It also sets
	 * redrawTiles so paint redraws the cursor.
	 */
	public void invalidateRegion(int minX, int maxX, int minY, int maxY)
	{
		minX -= 12;
		maxX += 12;
		minY -= 12;
		maxY += 12;

		redrawTiles = true;

		if (minX < 0)
			minX = 0;
		if (minY < 0)
			minY = 0;
		if (maxX > 14)
			maxX = 14;
		if (maxY > 10)
			maxY = 10;

		// Grow the pending rectangle to cover both ranges.
		if (dirtyRect[0] != -1)
		{
			if (dirtyRect[0] > minX)
				dirtyRect[0] = (byte) minX;
			if (dirtyRect[1] < maxX)
				dirtyRect[1] = (byte) maxX;
			if (dirtyRect[2] > minY)
				dirtyRect[2] = (byte) minY;
			if (dirtyRect[3] < maxY)
				dirtyRect[3] = (byte) maxY;

		} else
		{
			dirtyRect[0] = (byte) minX;
			dirtyRect[1] = (byte) maxX;
			dirtyRect[2] = (byte) minY;
			dirtyRect[3] = (byte) maxY;
		}

	}

	/**
	 * Repaints cells startX..endX by startY..endY: it clips to their pixel rectangle, stretched to
	 * the window edge where the range reaches a board edge, repaints the background inside, then
	 * redraws tiles layer by layer from the bottom. Tiles anchored up to four cells outside the
	 * range are included because their images can reach into it.
	 */
	public void paintRegion(Graphics g, int startX, int endX, int startY, int endY)
	{
		int boardStartX = startX, drawX, boardStartY = startY, drawY, boardEndX = endX, boardEndY = endY;

		boardStartX -= 4;
		boardEndX += 4;
		boardStartY -= 4;
		boardEndY += 4;

		if (boardStartX < 0)
			boardStartX = 0;
		if (boardStartY < 0)
			boardStartY = 0;
		if (boardEndX > 14)
			boardEndX = 14;
		if (boardEndY > 10)
			boardEndY = 10;

		int windowStartX, windowStartY, windowWidth, windowHeight;
		
		windowStartX = offsetX + (startX * tileStepX);
		windowStartY = offsetY + (startY * tileStepY) - 10;
		
		windowWidth = (((endX-startX)+3) * tileStepX)+10;
		windowHeight = (((endY-startY)+2) * tileStepY)+12;
		
		if (startX==0)
		{		
			windowStartX = windowX;
			windowWidth += offsetX-windowX;
		}
		
		if (startY==0)
		{
			windowStartY = windowY;
			windowHeight += offsetY-windowY;
		}
		
		if (endX==14)
			windowWidth = (windowX+windowW-windowStartX);

		if (endY==10)
			windowHeight = (windowY+windowH-windowStartY);
		
		g.setClip(windowStartX, windowStartY, windowWidth, windowHeight);

		g.setColor(0x5C5682);
	    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	    int backgroundX = (GameCanvas.screenWidth-loader.images.getWidth(77))>>1;
		int backgroundY = (GameCanvas.screenHeight-loader.images.getHeight(77))>>1;

		boolean topHidden, bottomHidden, rightHidden, realHideCheck;
	    
		loader.images.drawIntersected(g,77,backgroundX,backgroundY+18);
		
		// Within a layer cells are walked along diagonals, starting at the top-right and moving
		// toward the bottom-left, each diagonal running down-right; a tile is thus painted after
		// its neighbours to the right and above, and overlaps them.
		int diagonalCount = ((boardEndX - boardStartX) + (boardEndY - boardStartY)) + 1;
		int rowStartX;
		int rowStartY;
		int zCount;
		for (zCount = 0; zCount < 6; zCount++)
		{
			for (int diagonal = 0; diagonal <= diagonalCount; diagonal++)
			{
				rowStartX = boardEndX - diagonal;
				rowStartY = boardStartY;
				
				if (rowStartX < boardStartX) {
					rowStartY += boardStartX - rowStartX;
					rowStartX = boardStartX; }
				
				drawX = offsetX + (rowStartX * tileStepX)
						+ (zCount << 1);
				drawY = offsetY + (rowStartY * tileStepY)
						- (zCount << 1);
				
				while (rowStartX <= boardEndX && rowStartY <= boardEndY)
				{
					if (board[rowStartX][rowStartY][zCount] > 0)
					{
						topHidden = bottomHidden = rightHidden = false;
						realHideCheck = true;
						
						// Three hide tests look at the tile two columns left (or both diagonal
						// ones there), the tile two rows below (or both diagonal ones), and the
						// layer above; when all three hold, or tiles sit on all four diagonal
						// corners of the layer above, the tile is not drawn.
						if (rowStartX >= 2
								&& (board[rowStartX - 2][rowStartY][zCount] != 0 || (
										rowStartY>=1 && rowStartY<10 && (board[rowStartX - 2][rowStartY - 1][zCount] != 0 && board[rowStartX - 2][rowStartY + 1][zCount] != 0))))
							rightHidden = true;
						if (rowStartY < 9 && (board[rowStartX][rowStartY + 2][zCount] != 0 || (
								rowStartX >= 1 && rowStartX<14 && (board[rowStartX - 1][rowStartY + 2][zCount] != 0 && board[rowStartX + 1][rowStartY + 2][zCount] != 0))))
							bottomHidden = true;
						if (zCount < 5 && (board[rowStartX][rowStartY][zCount+1] != 0 ||
								(rowStartX >= 1 && rowStartX < 14 && (board[rowStartX - 1][rowStartY][zCount+1] != 0 && board[rowStartX + 1][rowStartY][zCount+1] != 0)) || 
								(rowStartY >= 1 && rowStartY < 10 && (board[rowStartX][rowStartY - 1][zCount+1] != 0 && board[rowStartX][rowStartY + 1][zCount+1] != 0))))
							topHidden = true;
						
						// Fully covered tiles are skipped
						if (rightHidden && bottomHidden && topHidden)
							realHideCheck = false;
						
						else if ((rowStartX >= 1 && rowStartX < 14 && rowStartY >= 1 && rowStartY < 10 && zCount < 5
						&& board[rowStartX-1][rowStartY-1][zCount+1]!=0 && board[rowStartX-1][rowStartY+1][zCount+1]!=0 &&
						board[rowStartX+1][rowStartY-1][zCount+1]!=0 && board[rowStartX+1][rowStartY+1][zCount+1]!=0))
							realHideCheck = false;
					
						if (realHideCheck)
						{
							// Type 45 itself is not drawn, though its outline still is.
							if (board[rowStartX][rowStartY][zCount] != 45) {
								g.setClip(windowStartX, windowStartY, windowWidth, windowHeight);
								loader.images.drawIntersected(g, board[rowStartX][rowStartY][zCount],
									drawX, drawY);
							}

							// At most one outline per tile: the first selection wins over the
							// second, the cursor gets kind 2 when the current selections allow a
							// move onto it, and kind 3 if it is not selectable.
							if (rowStartX == firstX && rowStartY == firstY && zCount == firstZ)
							{
								g.setClip(windowStartX, windowStartY, windowWidth, windowHeight);
								drawHighlight(g, drawX, drawY, 1);

							} else if (rowStartX == secondX && rowStartY == secondY && zCount == secondZ)
							{
								g.setClip(windowStartX, windowStartY, windowWidth, windowHeight);
								drawHighlight(g, drawX, drawY, 0);

							} else if (rowStartX == cursorX && rowStartY == cursorY && zCount == cursorZ && ((isSelectable(rowStartX, rowStartY, zCount)) || (secondX!=-1 && !isBlocked(rowStartX, rowStartY, zCount) && (board[secondX][secondY][secondZ]==55 || board[secondX][secondY][secondZ]==50))) && board[cursorX][cursorY][cursorZ] != 43 && board[cursorX][cursorY][cursorZ] != 44)
							{
								drawHighlight(g, drawX, drawY, 2);
								
							}
							
							else if (firstX != -1 && board[firstX][firstY][firstZ] == 49 && rowStartX == cursorX && rowStartY == cursorY && zCount == cursorZ && board[rowStartX][rowStartY][zCount]==46)
							{
								drawHighlight(g, drawX, drawY, 2);
							}
							else if (rowStartX == cursorX && rowStartY == cursorY && zCount == cursorZ
									 && secondX!=-1 && board[secondX][secondY][secondZ]==55 && (board[cursorX][cursorY][cursorZ] != 43 && board[cursorX][cursorY][cursorZ] != 44))
							{
								drawHighlight(g, drawX, drawY, 2);
							}
							else if (rowStartX == cursorX && rowStartY == cursorY && zCount == cursorZ
									 && firstX!=-1 && board[firstX][firstY][firstZ]==59 && (board[cursorX][cursorY][cursorZ] != 43 && board[cursorX][cursorY][cursorZ] != 44))
							{
								drawHighlight(g, drawX, drawY, 2);
							}

							else if (rowStartX == cursorX && rowStartY == cursorY && zCount == cursorZ
									&& firstX != -1 && (board[firstX][firstY][firstZ] == 48 || board[firstX][firstY][firstZ] == 47 || board[firstX][firstY][firstZ] == 58) && !isBlocked(cursorX, cursorY, cursorZ))
							{
									drawHighlight(g, drawX, drawY, 2);
							}
							else if (rowStartX == cursorX && rowStartY == cursorY && zCount == cursorZ && !isSelectable(rowStartX, rowStartY, zCount))
							{
								drawHighlight(g, drawX, drawY, 3);
							}

						}
							
					}
					// Next cell on the diagonal: one step right and one down, in board cells and
					// pixels alike.
					rowStartX++;
					rowStartY++;
					drawX += tileStepX;
					drawY += tileStepY;
				}

			}

		}
		
	}
	
	private void refreshCursor()
	{
		findTopLayer();
		snapCursor();
	}

	/**
	 * Starts level currentLevel: clears selections, reloads and regenerates until generateLayout
	 * succeeds, sets the time limit from expert mode, moves levelScore into totalScore, clears
	 * history and bonus memory, centres the cursor, recounts hints and saves.
	 */
	public void newGame()
	{
		setState(1);
		
		secondZ = firstZ = -1;

		secondY = firstY = -1;

		secondX = firstX = -1;

		 needsRedraw = true;

		 Logger.log("BOARD RESET!");

		int tries = 0;

		// A failed generation leaves assigned cells negative, so each retry reloads the level
		// before generating again.
		do
		{
			tries++;
			loader.loadBoard(currentLevel);
		} while (!generateLayout());
		
		Logger.log("Took "+tries+" tries to generate a level.");
		
		timeLimit = !GameCanvas.isExpertMode() ? 570 : 420;

		totalScore += levelScore;
		levelScore = 0;

		GameScreen.setBonusDigits(levelScore);

		// Cleared after generateLayout, which wrote its slot lists into moveStack.
		moveCount = 0;
		lastTileA = 0;
		lastTileB = 0;
		undoMark = 0;

		started = false;

		GameCanvas.setFastMode(false);

		setState(1);

		timeLeft = timeLimit;

		centerCursor();

		listener.markAllDirty();

		updateHints();

		saveLevel();
		saveGame();
		
		listener.loaded=false;
		
		newLevel=true;
	}

	public void setState(int newState)
	{
		state = newState;
	}

	/**
	 * Decides whether the first selected type (typeA) may go with typeB. Plain tiles match their
	 * own type; 35..38 and 39..42 match within their group of four, 43 with 44 likewise, and 49
	 * takes only 46. 59 and 51 take any type outside 46..59, 43 and 44; 58 also excludes 28..42,
	 * and 48 and 47 further exclude 9, 18, 27 and 1, 10, 19. Example: canMatch(47, 5) is true,
	 * canMatch(47, 10) false. No type in 46..59 matches itself.
	 */
	private boolean canMatch(int typeA, int typeB)
	{
		if (((typeA >= 35) && (typeA <= 38))
				&& ((typeB >= 35) && (typeB <= 38)))
			return true;
		else if (((typeA >= 39) && (typeA <= 42))
				&& ((typeB >= 39) && (typeB <= 42)))
			return true;
		else if ((typeA == 43 || typeA == 44)
				&& (typeB == 43 || typeB == 44))
			return true;

		else if (typeA == 49 && typeB == 46)
			return true;
		else if (typeA == 59 && (typeB < 46 || typeB > 59) && (typeA != 43 && typeA != 44) && (typeB != 43 && typeB != 44) && typeB > 0 && typeA > 0)
			return true;

		else if (typeA == 51 && (typeB < 46 || typeB > 59) && (typeA != 43 && typeA != 44) && (typeB != 43 && typeB != 44))
			return true;
		
		else if (typeA == 48 && (typeB < 39 || typeB > 42) && (typeB < 46 || typeB > 59) && (typeB < 31 || typeB > 34) && (typeB < 35 || typeB > 38) && (typeB < 28 || typeB > 30) && (typeB!=9) && (typeB!=18) && (typeB!=27) && (typeA != 43 && typeA != 44) && (typeB != 43 && typeB != 44))
			return true;

		else if (typeA == 47 && (typeB < 39 || typeB > 42) && (typeB < 46 || typeB > 59) && (typeB < 31 || typeB > 34) && (typeB < 35 || typeB > 38) && (typeB < 28 || typeB > 30) && (typeB!=1) && (typeB!=10) && (typeB!=19) && (typeA != 43 && typeA != 44) && (typeB != 43 && typeB != 44))
			return true;
		
		else if (typeA == 58 && (typeB < 39 || typeB > 42) && (typeB < 46 || typeB > 59) && (typeB < 31 || typeB > 34) && (typeB < 35 || typeB > 38) && (typeB < 28 || typeB > 30) && (typeA != 43 && typeA != 44) && (typeB != 43 && typeB != 44))
			return true;
		
		else if (typeA == typeB && (typeA < 46 || typeA > 59))
			return true;
		else
			return false;
	}

	/**
	 * Makes a cell the first selection and enters state 2; choosing the same cell again deselects
	 * it and returns to state 1. A type in 46..59, or a 43 or 44 while a second selection exists,
	 * drops the second selection. The click sound plays even for an empty cell, which is otherwise
	 * ignored.
	 */
	public void selectTile(int x, int y, int z)
	{
		GameCanvas.sound.playOnce(10);
		if (board[x][y][z] <= 0)
			return;

		else if (firstX == x && firstY == y && firstZ == z)
		{
			firstZ = -1;
			firstY = -1;
			firstX = -1;

			invalidateRegion(x, x, y, y);
			
			setState(1);

			return;
		}
		
		else if (((board[x][y][z] >= 46 && board[x][y][z] <= 59) ||
				((board[x][y][z] == 43 || board[x][y][z] == 44) && secondX!=-1)))
		{
			int prevSecondX = secondX, prevSecondY = secondY;
			secondY = secondX = secondZ = -1;
			
			invalidateRegion(prevSecondX, prevSecondX, prevSecondY, prevSecondY);
			
		}
		
		if (firstX != -1)
		{
			invalidateRegion(firstX, firstX, firstY, firstY);
		}
		firstX = x;
		firstY = y;
		firstZ = z;

		invalidateRegion(firstX, firstX, firstY, firstY);
		setState(2);
		
	}

	/**
	 * Makes a cell the second selection and sets state 1; clicking the same second cell, or any 43
	 * or 44, drops the second selection instead. Empty cells are ignored.
	 */
	private void selectSecond(int x, int y, int z)
	{
		if (board[x][y][z] <= 0)
			return;

		else if (secondX == x && secondY == y && secondZ == z)
		{
			secondY = secondY = secondX = -1;
			
			invalidateRegion(x, x, y, y);
			setState(1);
			return;
		}
		
		else if ((board[x][y][z] == 43 || board[x][y][z] == 44))
		{
			secondY = secondY = secondX = -1;
			
			invalidateRegion(x, x, y, y);
			setState(1);
			return;
		}

		GameCanvas.sound.playOnce(10);

		if (secondX != -1)
			invalidateRegion(secondX, secondX, secondY, secondY);
		secondX = x;
		secondY = y;
		secondZ = z;
		
		invalidateRegion(secondX, secondX, secondY, secondY);

		setState(1);
	}

	/**
	 * Applies a move of the cursor tile (x1..z1, pieceA) with the first selection (x2..z2,
	 * pieceB), clearing the third cell when a second selection is held. Both tiles are cleared
	 * here unless the third is 50 or 55 or the first is 48, 47 or 58. It then scores, pushes the
	 * history record, resets selections, checks for a win or a dead end and hands pixel positions
	 * to listener.startMove.
	 */
	private void performMove(int x1, int y1, int z1, int x2, int y2, int z2, int secondX, int secondY, int secondZ)
	{
		int prevSecondX, prevSecondY;

		needsSave = true;

		byte pieceA = board[x1][y1][z1];
		
		byte pieceB = board[x2][y2][z2];
		
		byte pieceC = -1;
		
		boolean threePieces=false;
		
		lastTypeA = pieceA;
		lastTypeB = pieceB;
		
		// The parameters shadow the selection fields; this.secondX tells whether a third tile is
		// held.
		if (this.secondX != -1)
		{
			threePieces=true;
			pieceC = board[secondX][secondY][secondZ];
			board[this.secondX][this.secondY][this.secondZ] = 0;
		}

		if (pieceC==50 || pieceC==55 || pieceB==48 || pieceB==47 || pieceB==58)
		{
			// These tiles stay on the board for now
		}
		else {
		board[x1][y1][z1] = 0;
		board[x2][y2][z2] = 0;
		
		invalidateRegion(x1, x1, y1, y1);
		invalidateRegion(x2, x2, y2, y2);

		}

		// Kept for states 5 and 6 and for drawing the third tile.
		undoFirstX = firstX;
		undoFirstY = firstY;
		undoFirstZ = firstZ;

		undoCursorX = cursorX;
		undoCursorY = cursorY;
		undoCursorZ = cursorZ;
		
		undoSecondX = this.secondX;
		undoSecondY = this.secondY;
		undoSecondZ = this.secondZ;

		prevSecondX = this.secondX;
		prevSecondY = this.secondY;
		
		boolean skipStateSet = false;
		
		boolean hadSpecial=true;

		// A third 55 defers the swap to state 6 and a first 59 defers its placement to state 5;
		// skipStateSet keeps those states from being reset to 1 below. hadSpecial is false only
		// for plain pairs, which play sound 7 unless a bonus plays 8.
		if (threePieces)
		{
			if (pieceC==50)
				GameCanvas.sound.playOnce(1);
			else if (pieceC==55)
			{
				GameCanvas.sound.playOnce(10);
				setState(6);
				skipStateSet=true;
			}
			
		}
		
		else if (pieceB>=46 && pieceB<=59)
		{
			
			if (pieceB==49)
				GameCanvas.sound.playOnce(3);
			
			else if (pieceB==59)
			{
				GameCanvas.sound.playOnce(5);
				setState(5);
				skipStateSet=true;
			}
			
			else if (pieceB==51)
				GameCanvas.sound.playOnce(11);

			else if (pieceB==58)
				GameCanvas.sound.playOnce(4);
			
			else if (pieceB==48)
				GameCanvas.sound.playOnce(12);
					
			else if (pieceB==47)
				GameCanvas.sound.playOnce(2);
					
		}
		
		else
			hadSpecial=false;
		
		// Points only when neither the first nor the third tile is special (pieceC stays -1
		// without a third): pieceA 1..27 scores its rank 1..9 within its run of nine, 28..34
		// scores 10, 35..42 scores 15, 43 and 44 score 0. Example: pieceA 23 gives 23-19+1 = 5.
		int plusScore = 0;
		if ((pieceB < 46 || pieceB>59) && (pieceC < 46 || pieceC>59))
		{
			if (pieceA >= 1 && pieceA <= 9)
				plusScore = pieceA - 1 + 1;
			else if (pieceA >= 19 && pieceA <= 27)
				plusScore = pieceA - 19 + 1;
			else if (pieceA >= 10 && pieceA <= 18)
				plusScore = pieceA - 10 + 1;

			else if ((pieceA >= 31 && pieceA <= 34)
					|| (pieceA >= 28 && pieceA <= 30))
				plusScore = 10;
			
			else if ((pieceA >= 39 && pieceA <= 42) || (pieceA >= 35 && pieceA <= 38))
				plusScore = 15;
		}
		// Bonus when pieceA equals the previous lastTileA (outside 46..59) or both lie in 35..38
		// or both in 39..42. After newGame lastTileA is 0, so the first move never earns it.
		// Example: two pairs of type 5 in a row score 5, then 5+25 = 30.
		boolean hadBonus = false;
		if ((pieceB < 46 || pieceB>59) && (pieceC < 46 || pieceC>59) && ((pieceA == lastTileA && (lastTileA < 46 || lastTileA > 59)) ||
				(pieceA>=35 && pieceA<=38 && lastTileA>=35 && lastTileA<=38) ||
				(pieceA>=39 && pieceA<=42 && lastTileA>=39 && lastTileA<=42)
				)
			  )
		{
			hadBonus = true;
		}

		boolean showBonus = true;
		// This move's types feed the next bonus test and saveLevel.
		lastTileA = pieceA;
		lastTileB = pieceB;
		
		if (threePieces)
		{
			if (board[this.secondX][this.secondY][this.secondZ]==50)
			{
				lastTileA = pieceC; lastTileB = 0;
			}
		}
		
		levelScore += plusScore;

		if (hadBonus)
		{
			levelScore += 25;
			GameCanvas.sound.playOnce(8);
		} else if (!hadSpecial)
			GameCanvas.sound.playOnce(7);

		// Each move takes four entries: both positions, both types and the score
		moveStack[moveCount++] = (short) ((x1 << 8) + (y1 << 4) + (z1));
		// Positions pack as x<<8 + y<<4 + z, e.g. (7,3,2) = 1792+48+2 = 1842; y ≤ 10 and z ≤ 5
		// each fit in four bits.
		moveStack[moveCount++] = (short) ((x2 << 8) + (y2 << 4) + (z2));
		// Types pack as high and low byte: pieceA 12 with pieceB 12 gives 3084.
		moveStack[moveCount++] = (short) ((pieceA << 8) | pieceB);

		// The stored points include the bonus so undo subtracts the full amount.
		moveStack[moveCount++] = !hadBonus ? (short) (plusScore) : (short) (plusScore + 25);
		
		this.secondZ = firstZ = -1;
		
		this.secondY = firstY = -1;
		
		// Selections are reset before the end checks so no outline survives the move.
		this.secondX = firstX =- 1;
		
		if (!skipStateSet)
			setState(1);
		
		// Repaint where the third tile was.
		invalidateRegion(prevSecondX, prevSecondX, prevSecondY, prevSecondY);

		// After a move with a third 50 the counts are not recomputed here.
		if (pieceC!=50)
			updateHints();
		
		// Taking a 43 or 44 in either position wins; otherwise no generic pair (availableMoves
		// from the last updateHints) and no special move sends the listener to state 4.
		if ((pieceA == 43 || pieceA == 44) || (pieceB == 43 || pieceB == 44))
		{
			Logger.log("WIN!!");
			GameCanvas.sound.playOnce(0);
			listener.setState(3);
		}

		else if (availableMoves == 0 && !hasAvailableMove())
		{
			listener.setState(4);
		}
		
		GameScreen.setBonusDigits(levelScore);

		refreshCursor();
		
		// A 44 cursor tile is swapped into the second slot, so startMove receives a 44 as the
		// second piece.
		if (pieceA==44)
		{
			byte swapByte = pieceA;
			
			int swapX = x1, swapY =y1, swapZ = z1;
			
			pieceA = pieceB;
			x1 = x2; y1 = y2; z1 = z2;
			
			pieceB =  swapByte;
			x2 = swapX; y2 = swapY; z2 = swapZ;
		}
		
		int x1Draw,y1Draw,x2Draw,y2Draw, x3Draw=0,y3Draw=0;
		
		x1Draw = (offsetX + (x1 * tileStepX)) + (z1<<1);
		y1Draw = (offsetY + (y1 * tileStepY)) - (z1<<1);

		x2Draw = (offsetX + (x2 * tileStepX)) + (z2<<1);
		y2Draw = (offsetY + (y2 * tileStepY)) - (z2<<1);

		if (threePieces)
		{
			x3Draw = (offsetX + (undoSecondX * tileStepX)) + (undoSecondZ<<1);
			y3Draw = (offsetY + (undoSecondY * tileStepY)) - (undoSecondZ<<1);
		}
		
		// The secondX/Y/Z passed here are the caller's parameters, not the just-reset fields.
		listener.startMove(pieceA, x1Draw, y1Draw, x1, y1, z1, pieceB, x2Draw, y2Draw, x2, y2, z2, pieceC, x3Draw, y3Draw, secondX, secondY, secondZ, plusScore, hadBonus, showBonus);
	}
	
	/**
	 * Starts undoing the newest record without popping it: decodes both positions and types from
	 * the top four entries, restores the previous move's types for the bonus rule and, outside
	 * replay, clears selections, takes back the points and starts the undo animation with state 3,
	 * where update calls popMove. Does nothing when the history is empty.
	 */
	public void undoLastMove()
	{		
		if (moveCount==0)
			return;
		
		int boardX1, boardY1, boardZ1, boardX2, boardY2, boardZ2;

		short plusScore = moveStack[moveCount - 1];

		short linkedTile = moveStack[moveCount - 2];

		short tile2 = moveStack[moveCount - 3];

		short tile1 = moveStack[moveCount - 4];

		byte boardType1 = (byte) (linkedTile >> 8);

		byte boardType2 = (byte) (linkedTile & 0x00FF);

		boardX1 = tile1 >> 8;

		boardY1 = ((tile1) >> 4) & 0x000F;

		boardZ1 = (tile1) & 0x000F;

		boardX2 = tile2 >> 8;

		boardY2 = ((tile2) >> 4) & 0x000F;

		boardZ2 = (tile2) & 0x000F;
		
		// The previous record's type word sits six entries below the top; with moveCount 8 that is
		// index 2.
		if (moveCount>=6)
		{
			lastTileA = (byte) (moveStack[moveCount-6] >> 8);
			lastTileB = (byte) (moveStack[moveCount-6] & 0x00FF);
		}
		else
		{
			lastTileA=0;
			lastTileB=0;
		}
		
		undoFirstX = boardX1;
		undoFirstY = boardY1;
		undoFirstZ = boardZ1;
		
		if (!replaying) {
		if (firstX != -1)
		{
			invalidateRegion(firstX, firstX, firstY, firstY);
			firstZ = -1;
			firstY = -1;
			firstX = -1;
		}
		if (secondX != -1)
		{
			invalidateRegion(secondX, secondX, secondY, secondY);
			secondZ = secondY = secondX = -1;
		}

		// Moves with a type in 46..59 scored nothing in performMove, so nothing is taken back.
		if (!((boardType1>=46 && boardType1<=59) || (boardType2>=46 && boardType2<=59)))
		{
		levelScore -= plusScore;
		GameScreen.setBonusDigits(levelScore);
		}}

		int x1,y1,x2,y2;
		x1 = (offsetX + (boardX1 * tileStepX)) + (boardZ1<<1);
		y1 = (offsetY + (boardY1 * tileStepY)) - (boardZ1<<1);

		x2 = (offsetX + (boardX2 * tileStepX)) + (boardZ2<<1);
		y2 = (offsetY + (boardY2 * tileStepY)) - (boardZ2<<1);
	
		if (!replaying) {
		 listener.startUndo(x1, y1, x2, y2, boardType1, boardType2, lastTileA, lastTileB);
		
		 setState(3);
		}
		
		else {
	
		// In replay, a move whose first type is 51, 50, 48, 47, 58 or 55 also restores the cells
		// listed in the listener's popped undo record, using pieceRows as x, pieceCols as y and
		// pieceLayers as z.
		if (boardType1==51 || boardType1==50 || boardType1==48 || boardType1==47 || boardType1==58 || boardType1==55)
		{
			listener.popUndoRecord();
			
			for (int index=0; index<listener.pieceCount; index++)
			{
				board[listener.pieceRows[index]][listener.pieceCols[index]][listener.pieceLayers[index]] = (byte)listener.pieceTypes[index];
			}
		}
		
		listener.pieceCount=0;
		}
		
		return;
	}

	/**
	 * Recounts what can be taken now, looking only at the topmost tile of each column and only at
	 * selectable ones. Special types other than 46 (49 only while an unblocked 46 lies on top
	 * somewhere) go to pairCounts and the single-tile hints; other types are grouped (35..38,
	 * 39..42, and 43 with 44, each as one) and every second tile of a group pairs with the
	 * previous one. The pair count becomes availableMoves and goes to the listener.
	 */
	public void updateHints()
	{
		int boardX, boardY, boardZ, freeBrickFound = 0;

		int addIterator;

		singleHintIndex = pairHintIndex = singleCount = pairCount = 0;

		hintPairTypes[0] = -1;

		for (addIterator = genericCounts.length - 1; addIterator >= 0; addIterator--)
			genericCounts[addIterator] = 0;
		for (addIterator = pairCounts.length - 1; addIterator >= 0; addIterator--)
			pairCounts[addIterator] = 0;

		int movesFound = 0;

		int currentCount = 0;

		// Look for an uncovered tile of type 46
		for (boardX = 0; boardX < 15 && freeBrickFound == 0; boardX++)
		{
			for (boardY = 0; boardY < 11 && freeBrickFound == 0; boardY++)
			{
				// Topmost occupied layer of this column, or -1 when it is empty.
				boardZ = 5;
				while (boardZ >= 0 && board[boardX][boardY][boardZ] == 0)
				{
					boardZ--;
				}

				if (boardZ >= 0 && board[boardX][boardY][boardZ] == 46
						&& !isBlocked(boardX, boardY, boardZ))
					freeBrickFound = 1;
			}
		}
		
		for (boardX = 0; boardX < 15; boardX++)
		{
			for (boardY = 0; boardY < 11; boardY++)
			{
				boardZ = 5;
				while (boardZ >= 0 && board[boardX][boardY][boardZ] == 0)
				{
					boardZ--;
				}

				if (boardZ >= 0)
				{
					byte t = board[boardX][boardY][boardZ];

					if (isSelectable(boardX, boardY, boardZ))
					{
						if (t >= 46 && t <= 59 && t != 46
								&& (t != 49 || freeBrickFound == 1))
						{
							pairCounts[t - 46]++;

							if (pairCount < 6)
							{
								// Single-tile hints use even offsets only.
								int offset = pairCount << 1;
								
								pairCount++;

								hintTypes[offset] = t;
								hintX[offset] = (byte) boardX;
								hintY[offset] = (byte) boardY;
								hintZ[offset] = (byte) boardZ;
							}
						}

						if ((t >= 35 && t <= 38))
						{
							t = 35;
						}
						if ((t >= 39 && t <= 42))
						{
							t = 36;
						}
						if (t == 43 || t == 44)
						{
							t = 37;

						}

						if (t < 38)
						{

							// Example: three selectable 5s give counts 1, 2, 3 and one move at the
							// second; a fourth makes two.
							currentCount = ++genericCounts[t];

							if ((currentCount & 1) == 0)
							{
								if (singleCount < 6)
								{
									int offset = singleCount << 1;
									singleCount++;

									hintPairTypes[offset] = t;
									hintPairX[offset] = (byte) boardX;
									hintPairY[offset] = (byte) boardY;
									hintPairZ[offset] = (byte) boardZ;

									offset++;

									hintPairTypes[offset] = t;
									// The partner is the previous tile seen in this group.
									hintPairX[offset] = lastTypeX[t];
									hintPairY[offset] = lastTypeY[t];
									hintPairZ[offset] = lastTypeZ[t];

								}

								movesFound++;

							}

							lastTypeX[t] = (byte) boardX;
							lastTypeY[t] = (byte) boardY;
							lastTypeZ[t] = (byte) boardZ;

						}
					}

				}
			}
		}

		availableMoves = movesFound;

		availablePairs = pairCount;

		listener.setMovesDigits(availableMoves);
	}

	/**
	 * Reports whether a special move exists: any selectable type in 47..59 other than 49 is
	 * enough, and a selectable 49 counts once an unblocked 46 is also found, in either order. Only
	 * the top tile of each column is examined and plain pairs are not checked, so callers combine
	 * it with availableMoves == 0.
	 */
	public boolean hasAvailableMove()
	{
		int boardX, boardY, boardZ;

		boolean bombSeen = false;
		boolean brickSeen = false;
		
		for (boardX = 0; boardX < 15; boardX++)
		{
			for (boardY = 0; boardY < 11; boardY++)
			{
				boardZ = 5;
				while (boardZ >= 0 && board[boardX][boardY][boardZ] == 0)
				{
					boardZ--;
				}
				
				if (boardZ>=0) {
				
	    			  byte t = board[boardX][boardY][boardZ];
					
				    if (t==46 && !isBlocked(boardX,boardY,boardZ)) {
				    	if (bombSeen) return true; else brickSeen=true;
				    }
				    
				    if (t<46||t>59) continue;
				 
				    if (!isSelectable(boardX,boardY,boardZ)) continue;
				    if (t==49) {
				    	if (brickSeen) return true; else bombSeen=true; 
				    } else
				      if (t!=46) return true;
				}
			}
		}

		return false;
	}

	/**
	 * Converts a pixel rectangle to cells by dividing its distance from the board origin by the
	 * cell step, clamps it and passes it to invalidateRegion. Example: with offsetX 14 and
	 * tileStepX 16, pixels 46..78 give columns 2..4.
	 */
	public void invalidatePixelRegion(int left, int top, int right, int bottom)
	{
		int minX = (left - offsetX) / tileStepX;
		int maxX = (right - offsetX) / tileStepX;
		int minY = (top - offsetY) / tileStepY;
		int maxY = (bottom - offsetY) / tileStepY;

		if (minX < 0)
			minX = 0;
		if (minX > 14)
			minX = 15;

		if (maxX < 0)
			maxX = 0;
		if (maxX > 14)
			maxX = 15;

		if (minY < 0)
			minY = 0;
		if (minY > 10)
			minY = 11;

		if (maxY < 0)
			maxY = 0;
		if (maxY > 10)
			maxY = 11;
		
		invalidateRegion(minX, maxX, minY, maxY);
	}

	/**
	 * Fills the cells holding 45 with matching pairs in a playable order: each round lists the
	 * selectable 45 cells, picks two, gives them a pair of types and marks them negative.
	 * isBlocked and isSelectable treat negative cells as gone, so later rounds see the cells they
	 * freed, as if pairs were being removed one by one. Special tiles are marked the same way when
	 * slots run short or on a 1-in-7 draw, freeing cells too.
	 */
	private boolean generateLayout()
	{
		int tilesLeft = 0, availSlots, freeBombs, freeBricks, freeSpecials;

		int boardX, boardY, boardZ;

		for (boardX = 0; boardX < 15; boardX++)
		{
			for (boardY = 0; boardY < 11; boardY++)
			{
				for (boardZ = 0; boardZ < 6; boardZ++)
				{
					if (board[boardX][boardY][boardZ] == 45)
					{
						tilesLeft++;
					}
				}
			}
		}
		
		Logger.log("Generic pieces: "+tilesLeft);

		// genericCounts now holds how many tiles of each type to place.
		fillTileCounts(tilesLeft, genericCounts);

		// Free slots are packed like history positions (x<<8 + y<<4 + z) into moveStack.
		short[] g = moveStack;

		while (true)
		{

			availSlots = freeSpecials = freeBombs = freeBricks = 0;

			for (boardX = 0; boardX < 15; boardX++)
			{
				for (boardY = 0; boardY < 11; boardY++)
				{
					for (boardZ = 0; boardZ < 6; boardZ++)
					{
						if (board[boardX][boardY][boardZ] == 45
								&& isSelectable(boardX, boardY, boardZ))
						{
							g[availSlots++] = (short) ((boardX << 8) + (boardY << 4) + (boardZ));

						} else if (board[boardX][boardY][boardZ] == 49
								&& isSelectable(boardX, boardY, boardZ))
						{
							freeBombs++;
						} else if (board[boardX][boardY][boardZ] == 46
								&& !isBlocked(boardX, boardY, boardZ))
							freeBricks++;
							
						else if (board[boardX][boardY][boardZ] >= 46 && board[boardX][boardY][boardZ]<=59
								&& isSelectable(boardX, boardY, boardZ))
						{
							freeSpecials++;
						}
					}
				}
			}

			// If we ran out of selectable slots
			if (availSlots==0 || availSlots==1) {
				// With fewer than two free slots generation ends: success when every 45 cell was
				// assigned, failure when some remain and no special tile can be marked to free
				// more.
				if (tilesLeft == 0 || (freeBombs == 0 && freeSpecials == 0))
				{
					if (tilesLeft != 0)
					{
						Logger.log("Algorithm failed.");
						return false;
					}

					// Flip every marked cell back to its positive type.
					for (boardX = 0; boardX < 15; boardX++)
					{
						for (boardY = 0; boardY < 11; boardY++)
						{
							for (boardZ = 0; boardZ < 6; boardZ++)
							{
								if (board[boardX][boardY][boardZ]<0)
								{
									board[boardX][boardY][boardZ] = (byte)-board[boardX][boardY][boardZ];
								}
								
								if (board[boardX][boardY][boardZ]==45)
									Logger.log("Generic piece left at "+boardX+","+boardY+","+boardZ);
							}
						}
					}
					
					return true;
				}

				if (freeBombs > 0) {
					markRandomBombAndBrick(freeBombs,freeBricks);
					continue;
				}

				if (freeSpecials > 0) {
					markRandomTile(freeSpecials);
					continue;
				}
			}
				
			// Even with slots free, special tiles are marked on a 1-in-7 chance each round, which
			// mixes their removal among the pairs.
			if (freeBombs>0 && freeBricks>0 && (random.nextInt()&0x7FFFFFFF)%7==0) {
				  markRandomBombAndBrick(freeBombs,freeBricks);
				  continue;
				}
				
				if (freeSpecials>0 && ((random.nextInt()&0x7FFFFFFF)%7)==0) {
				  markRandomTile(freeSpecials);
				  continue;
				}
			
			// Grab two random pieces from the available ones.
			int firstSlot = ((random.nextInt() & 0x7FFFFFFF) % availSlots);
			int secondSlot;

			// The two slots must differ; availSlots is at least 2 here.
			do
			{
				secondSlot = ((random.nextInt() & 0x7FFFFFFF) % availSlots);
			} while (firstSlot == secondSlot);
			
			short slotA = g[firstSlot];
			short slotB = g[secondSlot];

			int xA = slotA >> 8;
			int yA = (slotA >> 4) & 0x000F;
			int zA = slotA & 0x000F;
			int xB = slotB >> 8;
			int yB = (slotB >> 4) & 0x000F;
			int zB = slotB & 0x000F;

			// The first type is drawn by remaining count; the second is the same type or, for
			// 35..42, any remaining type of the same group of four.
			int c = pickRandomTile(genericCounts);
			int d = pickTileFromGroup(c,genericCounts);
			 
			board[xA][yA][zA] = (byte) -c;
			board[xB][yB][zB] = (byte) -d;

			tilesLeft -= 2;

		}

	}

	/**
	 * Draws a type weighted by remaining counts and uses one up: index falls in 0..total-1 and
	 * counts are subtracted in type order until it goes negative. Example: counts 4 for types 1
	 * and 2 with index 5 give 5-4 = 1, then 1-4 < 0, so type 2.
	 */
	private int pickRandomTile(byte[] list)
	{
		int totals = 0;
		for (int p=1; p<42; p++)
			totals+=list[p];
		
		int index = ((random.nextInt() & 0x7FFFFFFF) % totals);
		
		int q=0;
		
		while (index>=0)
		{
			q++;
			index-=list[q];
		}
		
		list[q]--;
		
		return q;
	}

	/**
	 * For 35..38 or 39..42 draws the partner from what remains in that group by the same weighted
	 * walk; any other type pairs with itself. Either way one more tile of the chosen type is used
	 * up.
	 */
	private int pickTileFromGroup(int prev, byte[] list)
	{
		int groupLow, groupHigh;

		if (prev>=35 && prev<=42) {
		
		if (prev>=35 && prev<=38) {groupLow = 35; groupHigh = 38; } else 
		{ groupLow = 39; groupHigh = 42; }
		
		int total = 0;
		for (int s=groupLow; s<=groupHigh; s++)
		{
			total+=list[s];
		}

		int index = (random.nextInt() & 0x7FFFFFFF) % total;
	
		int pick = groupLow - 1;
		
		while (index >= 0)
		{
			pick++;
			index -= list[pick];
		}
		
		list[pick]--;
		
		return pick;
		} 
		
		list[prev]--;
		
		return prev;
	}

	/**
	 * Called by generateLayout with the counts it just took, so both picks fall among the cells
	 * this scan meets.
	 */
	private void markRandomBombAndBrick(int bombCount, int brickCount)
	{
		if (brickCount == 0)
			System.err.println("Eee!  No bricks to blow up!");

		// The counter runs down as matching cells are scanned, and the cell where it equals the
		// pick is marked. Example: bombCount 3, pick 1 marks the second matching 49.
		int bombPick = ((random.nextInt() & 0x7FFFFFFF) % bombCount);
		int brickPick = 0;
		if (brickCount > 0)
			brickPick = ((random.nextInt() & 0x7FFFFFFF) % brickCount);

		int boardX, boardY, boardZ;
		for (boardX = 0; boardX < 15; boardX++)
		{
			for (boardY = 0; boardY < 11; boardY++)
			{
				for (boardZ = 0; boardZ < 6; boardZ++)
				{
					// A selectable 49 is lifted together with a free 46 (the same pairing canMatch
					// allows). With no free 46, brickPick stays 0 and only the 49 is marked.
					if (board[boardX][boardY][boardZ] == 49 && isSelectable(boardX, boardY, boardZ) && --bombCount == bombPick)
					{
						board[boardX][boardY][boardZ] = -49;
					}

					if (board[boardX][boardY][boardZ] == 46 && !isBlocked(boardX, boardY, boardZ) && --brickCount == brickPick)
					{
						board[boardX][boardY][boardZ] = -46;
					}
				}
			}
		}
	}
	
	/**
	 * Negates one selectable special tile other than 46 and 49, chosen by the same count-down as
	 * markRandomBombAndBrick.
	 */
	private void markRandomTile(int c)
	{
		int pick = ((random.nextInt() & 0x7FFFFFFF) % c);
		int boardX, boardY, boardZ, t;
		for (boardX = 0; boardX < 15; boardX++)
		{
			for (boardY = 0; boardY < 11; boardY++)
			{
				for (boardZ = 0; boardZ < 6; boardZ++)
				{
					t = board[boardX][boardY][boardZ];

					if (t >= 46 && t <= 59 && t!=49 && t != 46 && isSelectable(boardX, boardY, boardZ) && --c == pick)
					{
						board[boardX][boardY][boardZ] = (byte) -t;
					}
				}
			}
		}
	}

	/**
	 * Sets per-type counts for genericTiles cells: whole sets of 36 fill 19..27, then 1..9, then
	 * 10..18 with four each, and the remainder selects extras: winds 31..34 (16 tiles), dragons
	 * 28..30 (12), seasons 35..42 one each (8). A remainder of 0 trades one set for all three.
	 * Example: 144 gives 3 sets (108) + 16 + 12 + 8 = 144; 56 gives 1 set (36) + 8 + 12.
	 */
	private void fillTileCounts(int genericTiles, byte[] genericCounts)
	{
		int startIndex, e, sets;
		boolean winds = false, dragons = false, seasons = false;
		
		sets = genericTiles/36;
		
		e = genericTiles % 36;
		
		for (startIndex = 0; startIndex < genericCounts.length; startIndex++)
			genericCounts[startIndex] = 0;

		switch (e)
		{
			case 0:
				sets--; winds=true; dragons=true; seasons=true;
				break;
			case 8:
				seasons = true;
				break;
			case 12:
				dragons = true;
				break;
			case 16:
				winds = true;
				break;
			case 20:
				seasons = true;
				dragons = true;
				break;
			case 24:
				winds = true;
				seasons = true;
				break;
			case 28:
				winds = true;
				dragons = true;
				break;
				
			default:
				System.err.println("Bad number of generic tiles.  Extras: "+e);
		}

		Logger.log("Winds: "+winds);
		Logger.log("Dragons: "+dragons);
		Logger.log("S/F: "+seasons);
		Logger.log("Sets: "+sets);

		 if (sets >= 1)
			 for (startIndex = 19; startIndex <= 27; startIndex++)
				genericCounts[startIndex]=4;

		 if (sets >=2)
			for (startIndex = 1; startIndex <= 9; startIndex++)
				genericCounts[startIndex] = 4;

		if (sets >=3)
			for (startIndex = 10; startIndex <= 18; startIndex++)
				genericCounts[startIndex] = 4;
		if (winds)
		{
			for (startIndex = 31; startIndex <= 34; startIndex++)
				genericCounts[startIndex] = 4;
		}

		if (dragons)
		{
			for (startIndex = 28; startIndex <= 30; startIndex++)
				genericCounts[startIndex] = 4;
		}

		if (seasons)
		{
			for (startIndex = 35; startIndex <= 42; startIndex++)
				genericCounts[startIndex] = 1;
		}
		
	}
	
	public void showTileInfo()
	{
		// The info banner opens only on a special tile or a 43/44, or anywhere once no moves are
		// left. currentLevel picks the banner, and its old value and the expert flag are kept to
		// be restored later.
		if (!(board[cursorX][cursorY][cursorZ] >= 46 && board[cursorX][cursorY][cursorZ]	<= 59) && !(board[cursorX][cursorY][cursorZ] == 43 || board[cursorX][cursorY][cursorZ] == 44) && availableMoves!=0)
			return;
		
		boolean hasBanner = false;
		
		showingInfo=true;
			savedLevel=currentLevel;
			savedExpertMode=GameCanvas.isExpertMode();
			GameCanvas.setExpertMode(false);
			
		// Each type maps to a fixed currentLevel value for its banner; 48 and 47 share 18, 43 and
		// 44 share 1.
		switch (board[cursorX][cursorY][cursorZ])
		{
			case 51:
				currentLevel=9;
				hasBanner=true;
				break;
			case 50:
				currentLevel=12;
				hasBanner=true;
				break;
			case 48:
			case 47:
				hasBanner=true;
				currentLevel=18;
				break;
			case 58:
				currentLevel=19;
				hasBanner=true;
				break;
			case 55:
				currentLevel=15;
				hasBanner=true;
				break;
			case 49:
				hasBanner=true;
				currentLevel=5;
				break;
			case 59:
				currentLevel=6;
				hasBanner=true;
				break;
			case 46:
				currentLevel=3;
				hasBanner=true;
				break;				
			case 43:
			case 44:
				currentLevel = 1;
				hasBanner=true;
				break;

		}

		// With no moves left and the listener not in state 1, level 77 is used when the cursor
		// tile gave no banner.
		if (availableMoves == 0 && listener.state!=1 && !hasBanner)
		{
			currentLevel=77;
			hasBanner=true;
		}
		
		if (hasBanner)
		{
			listener.setState(9);
		}
		
		else {
			GameCanvas.setExpertMode(savedExpertMode);
			showingInfo=false;
		}
	}
	
	/**
	 * Flashes the next stored hint through listener.startFlip: with 1 to 20 generic moves it
	 * cycles the recorded pairs, and with none but recorded special tiles it cycles those with -1
	 * as partner. Above 20 moves nothing is shown.
	 */
	public void showHint()
	{
		if (availableMoves <= 20 && availableMoves > 0)
		{

			 int ds = singleHintIndex<<1;
			 singleHintIndex++;

			if (singleHintIndex >= singleCount)
				singleHintIndex = 0;
			
			listener.startFlip(hintPairX[ds], hintPairY[ds], hintPairZ[ds], hintPairX[ds + 1], hintPairY[ds + 1], hintPairZ[ds + 1]);
		} else if (availableMoves == 0 && availablePairs > 0)
		{
			 int ds = pairHintIndex<<1;
			 pairHintIndex++;

			if (pairHintIndex >= pairCount)
				pairHintIndex = 0;
				
			listener.startFlip(hintX[ds], hintY[ds], hintZ[ds], -1, -1, -1);
		}
	}

	/**
	 * Looks for a tile and a partner by scanning every layer top-down, ignoring selectability: a
	 * special type returns at once, otherwise the first later tile of the same type or group
	 * (28..30, 35..38, 39..42) becomes the pair. Returns true whenever any tile exists, with
	 * pairX/Y/Z left 0 if no partner was found.
	 */
	public boolean hasPlayableMove()
	{

		int boardX, boardY, boardZ;

		foundPairType = 0;
		foundType = 0;
		foundZ = 0;
		foundY = 0;
		foundX = 0;
		pairZ = 0;
		pairY = 0;
		pairX = 0;

		for (boardX = 0; boardX < 15; boardX++)
		{
			for (boardY = 0; boardY < 11; boardY++)
			{
				for (boardZ = 5; boardZ >= 0; boardZ--)
				{
					if (foundType > 0
							&& (((board[boardX][boardY][boardZ] >= 39 && board[boardX][boardY][boardZ] <= 42) && foundType >= 39 && foundType <= 42)
							|| ((board[boardX][boardY][boardZ] >= 35 && board[boardX][boardY][boardZ] <= 38) && foundType >= 35 && foundType <= 38)
							|| ((board[boardX][boardY][boardZ] >= 28 && board[boardX][boardY][boardZ] <= 30) && foundType >= 28 && foundType <= 30)
							|| (foundType == board[boardX][boardY][boardZ])))
					{
						foundPairType = board[boardX][boardY][boardZ];
						pairX = boardX;
						pairY = boardY;
						pairZ = boardZ;
						return true;

					} else if (foundType == 0 && board[boardX][boardY][boardZ] > 0)
					{
						foundType = board[boardX][boardY][boardZ];
						foundX = boardX;
						foundY = boardY;
						foundZ = boardZ;

						if (foundType >= 46 && foundType <= 59)
							return true;

					}

				}
			}
		}

		return foundType != 0;

	}

	/**
	 * Hands the whole game state to SaveData unless aborted; when the last move's first-tile type
	 * (lastTileB) is in 46..59, the extra pair of values comes from the listener's spare counters
	 * instead of lastTileA/B.
	 */
	public void saveLevel()
	{		
		if (aborted)
		{
			Logger.log("Aborted SetSave.");
			
			return;
		}
		Logger.log("GameBoard::SetSave(): Setting save data.");

		int savedLastTileA = lastTileA, savedLastTileB = lastTileB;
		
		if (lastTileB >= 46 && lastTileB <= 59)
		{
			Logger.log("Last piece special");
			
			savedLastTileA = listener.spareCounterA;
			savedLastTileB = listener.spareCounterB;
		}
		
		SaveData.setSaveData(lives, levelScore, totalScore,
				currentLevel, board, moveStack, timeLeft,
				moveCount, lastTileA, lastTileB, savedLastTileA, savedLastTileB, GameCanvas
						.isExpertMode(), GameCanvas.allMastered);
		
	}

	/**
	 * Writes timeLeft into the save header, then the data set by saveLevel; newGame and restart
	 * call saveLevel just before.
	 */
	public void saveGame()
	{
		if (aborted)
		{
			Logger.log("Aborted DoSave.");
			return;
		}

		Logger.log("Doing a save!  Really!");
		
		SaveData.writeIntToHeader(timeLeft);
		SaveData.saveGameData();
		
	}

	/**
	 * Drops both selections, returns to state 1 and re-centres the cursor.
	 */
	public void clearSelection()
	{
		secondZ = secondY = secondX = firstZ = firstY = firstX =-1;
		setState(1);
		centerCursor();
	}

	public void refreshCounts()
	{
		updateHints();
		listener.setMovesDigits(availableMoves);
	}

	/**
	 * Re-centres the cursor and recounts moves, then picks an outcome in order: no 43 left wins
	 * (state 3, confirmed), else time out costs a life unless aborted (state 5), else a dead board
	 * gives state 4. The board state ends at 1 in every case.
	 */
	public void checkLevelEnd()
	{
		
		GameScreen.repaintHud=true;
		
		centerCursor();
		updateHints();
		
		boolean sealFound=false;
		
		// If no tile of type 43 is left, the level is won.
			for (int x=0; x<15; x++)
			{
				for (int y=0; y<11; y++)
				{
			       for (int z=5; z>=0; z--)
		           {
					  if (board[x][y][z]==43)
					  {
						  sealFound=true;
						break;
					  }
				   }
				}
			}
		
		if (!sealFound)
		{
			listener.setState(3);
			listener.confirmed = true;
			}
		
		// If there is no time left, the level is lost
		else if (timeLeft<=0)
		  {
			if (!aborted) lives--;
			listener.setState(5);
			listener.loaded=true;
		  }

		else if (availableMoves==0 && !hasAvailableMove())
		{
			listener.setState(4);
		}
		
		setState(1);
	}

	/**
	 * Takes back every move in replay mode, undoLastMove restoring recorded cells for special
	 * moves and popMove restoring both tile types, then zeroes levelScore, recounts, schedules a
	 * full redraw and saves.
	 */
	public void restart()
	{
		while (moveCount > 0)
		{
			replaying=true;
			undoLastMove();
			popMove();
		}
		
		levelScore = 0;
		GameScreen.setBonusDigits(levelScore);
		
		replaying=false;
		
		refreshCounts();
		needsRedraw = true;
		
		GameCanvas.level.markAllDirty();
		
		saveLevel();
		saveGame();
	}
	
	/**
	 * Pops the newest four entries and writes both tile types back into their cells, repainting
	 * them outside replay; the score is not changed here. A record whose second position and type
	 * are all zero restores nothing.
	 */
	public void popMove() {
		int boardX1, boardY1, boardZ1, boardX2, boardY2, boardZ2;

		if (!replaying)
		needsSave = true;

		if (moveCount > 0)
		{

			short plusScore = moveStack[--moveCount];

			short linkedTile = moveStack[--moveCount];

			short tile2 = moveStack[--moveCount];

			short tile1 = moveStack[--moveCount];

			byte boardType1 = (byte) (linkedTile >> 8);

			byte boardType2 = (byte) (linkedTile & 0x00FF);

			boardX1 = tile1 >> 8;

			boardY1 = ((tile1) >> 4) & 0x000F;

			boardZ1 = (tile1) & 0x000F;

			boardX2 = tile2 >> 8;

			boardY2 = ((tile2) >> 4) & 0x000F;

			boardZ2 = (tile2) & 0x000F;
			
			if (!(boardType2==0 && boardX2==0 && boardY2==0 && boardZ2==0))
			{
				board[boardX1][boardY1][boardZ1] = boardType1;
				board[boardX2][boardY2][boardZ2] = boardType2;
			}
			
			if (!replaying) {
			invalidateRegion(boardX1, boardX1, boardY1, boardY1);
			invalidateRegion(boardX2, boardX2, boardY2, boardY2);
			}
			
		}
	}
}
