import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/** Play: cursor keys, selecting, a matched pair removed and scored, a blocked tile refused, hint, undo. */
public class PlayTest extends GameTest
{
    /** Calls one of GameBoard's own rule methods taking int arguments. */
    static boolean rule(String name, int... args) throws Exception
    {
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++)
        {
            types[i] = int.class;
            values[i] = args[i];
        }
        Method m = GameBoard.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return (Boolean) m.invoke(GameScreen.game, values);
    }

    /** A free pair (x, y, z, x, y, z) of ordinary tiles the program would match, found with its own rules. */
    static int[] freePair() throws Exception
    {
        byte[][][] b = GameBoard.board;
        for (int i = 0; i < 990; i++)
        {
            int x = i % 15, y = i / 15 % 11, z = i / 165;
            if (b[x][y][z] > 0 && b[x][y][z] < 43 && rule("isSelectable", x, y, z))
            {
                for (int j = i + 1; j < 990; j++)
                {
                    int u = j % 15, v = j / 15 % 11, w = j / 165;
                    if (b[u][v][w] > 0 && b[u][v][w] < 43 && rule("isSelectable", u, v, w) && rule("canMatch", b[x][y][z], b[u][v][w]))
                    {
                        return new int[] {x, y, z, u, v, w};
                    }
                }
            }
        }
        return null;
    }

    /** Points the program gives a plain pair of this type (rank in a suit, 10 for winds/dragons, 15 for seasons/flowers). */
    static int points(int t)
    {
        return t <= 27 ? (t - 1) % 9 + 1 : t <= 34 ? 10 : 15;
    }

    /** Holds a direction key until the cursor moves, then releases it. */
    static void hold(int key) throws Exception
    {
        final GameBoard b = GameScreen.game;
        final int start = b.cursorX * 100 + b.cursorY * 10 + b.cursorZ;
        NewGameTest.between(() -> GameCanvas.instance.keyPressed(key));
        waitFor("the cursor to move", () -> b.cursorX * 100 + b.cursorY * 10 + b.cursorZ != start);
        GameCanvas.instance.keyReleased(key);
        frames(1);
    }

    @Test
    public void cursorSelectMatchBlockedHintUndo() throws Exception
    {
        NewGameTest.startLevel();
        NewGameTest.toPlay();
        GameBoard game = GameScreen.game;
        // the cursor starts on the stack at (7,7) and steps a whole tile (two cells)
        assertEquals(7, game.cursorX);
        assertEquals(7, game.cursorY);
        hold(RIGHT);
        assertEquals(9, game.cursorX);
        assertEquals(7, game.cursorY);
        hold(UP);
        assertEquals(9, game.cursorX);
        assertEquals(5, game.cursorY);
        hold(LEFT);
        assertEquals(7, game.cursorX);

        // a tile under another is not taken
        NewGameTest.select(7, 3, 0);
        assertEquals(-1, game.firstX);
        assertEquals(1, game.state);

        int[] p = freePair();
        assertNotNull(p);
        byte a = GameBoard.board[p[0]][p[1]][p[2]], c = GameBoard.board[p[3]][p[4]][p[5]];
        NewGameTest.select(p[0], p[1], p[2]);
        assertEquals(p[0], game.firstX);
        assertEquals(p[1], game.firstY);
        assertEquals(p[2], game.firstZ);
        assertEquals(2, game.state);
        NewGameTest.select(p[3], p[4], p[5]);
        assertEquals(0, GameBoard.board[p[0]][p[1]][p[2]]);
        assertEquals(0, GameBoard.board[p[3]][p[4]][p[5]]);
        assertEquals(points(c), GameBoard.levelScore);
        assertEquals(4, GameBoard.moveCount);
        assertEquals(-1, game.firstX);
        waitFor("play after the match", () -> GameCanvas.level.state == 2);

        // '*' shows a free pair
        assertTrue(game.availableMoves > 0 && game.availableMoves <= 20);
        press('*');
        waitFor("the hint", () -> GameCanvas.level.state == 10);
        int[] hint = {(Integer) NewGameTest.field(GameScreen.class, GameCanvas.level, "fromType"),
                (Integer) NewGameTest.field(GameScreen.class, GameCanvas.level, "toType")};
        assertTrue(hint[0] > 0 && rule("canMatch", hint[0], hint[1]));
        waitFor("play after the hint", () -> GameCanvas.level.state == 2);

        // the right soft key takes the pair back with its points
        press(SOFT_RIGHT);
        waitFor("the undo", () -> GameBoard.moveCount == 0 && GameScreen.game.state == 1 && GameCanvas.level.state == 2);
        assertEquals(c, GameBoard.board[p[3]][p[4]][p[5]]);
        assertEquals(a, GameBoard.board[p[0]][p[1]][p[2]]);
        assertEquals(0, GameBoard.levelScore);
    }
}
