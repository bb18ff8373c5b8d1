import static org.junit.Assert.*;

import org.junit.Test;

/** Play: cursor keys, selecting, a matched pair removed and scored, a blocked tile refused, hint, undo. */
public class PlayTest extends GameTest
{
    /** Points the program gives a plain pair of this type (rank in a suit, 10 for winds/dragons, 15 for seasons/flowers). */
    static int points(int t)
    {
        return t <= 27 ? (t - 1) % 9 + 1 : t <= 34 ? 10 : 15;
    }

    @Test
    public void cursorSelectMatchBlockedHintUndo() throws Exception
    {
        startGame();
        GameBoard game = GameScreen.game;
        // the cursor starts on the stack at (7,7) and steps a whole tile (two cells)
        assertEquals(7, game.cursorX);
        assertEquals(7, game.cursorY);
        moveCursor(RIGHT);
        assertEquals(9, game.cursorX);
        assertEquals(7, game.cursorY);
        moveCursor(UP);
        assertEquals(9, game.cursorX);
        assertEquals(5, game.cursorY);
        moveCursor(LEFT);
        assertEquals(7, game.cursorX);

        // a tile under another is not taken
        placeCursorAndSelect(7, 3, 0);
        assertEquals(-1, game.firstX);
        assertEquals(1, game.state);

        int[][] p = freePair();
        int a = tileType(p[0]), c = tileType(p[1]);
        placeCursorAndSelect(p[0][0], p[0][1], p[0][2]);
        assertEquals(p[0][0], game.firstX);
        assertEquals(p[0][1], game.firstY);
        assertEquals(p[0][2], game.firstZ);
        assertEquals(2, game.state);
        placeCursorAndSelect(p[1][0], p[1][1], p[1][2]);
        assertEquals(0, tileType(p[0]));
        assertEquals(0, tileType(p[1]));
        assertEquals(points(c), GameBoard.levelScore);
        assertEquals(4, GameBoard.moveCount);
        assertEquals(-1, game.firstX);
        waitFor("play after the match", () -> GameCanvas.level.state == 2);

        // '*' shows a free pair
        assertTrue(game.availableMoves > 0 && game.availableMoves <= 20);
        press('*');
        waitFor("the hint", () -> GameCanvas.level.state == 10);
        int[] hint = {(Integer) field(GameScreen.class, GameCanvas.level, "fromType"),
                (Integer) field(GameScreen.class, GameCanvas.level, "toType")};
        assertTrue(hint[0] > 0 && rule("canMatch", hint[0], hint[1]));
        waitFor("play after the hint", () -> GameCanvas.level.state == 2);

        // the right soft key takes the pair back with its points
        press(SOFT_RIGHT);
        waitFor("the undo", () -> GameBoard.moveCount == 0 && GameScreen.game.state == 1 && GameCanvas.level.state == 2);
        assertEquals(c, tileType(p[1]));
        assertEquals(a, tileType(p[0]));
        assertEquals(0, GameBoard.levelScore);
    }
}
