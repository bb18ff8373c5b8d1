import java.lang.reflect.Method;

/**
 * Play helpers for the level tests: start a game through the menus, move the cursor with held
 * arrow keys (the board reads held keys), climb levels with the game's own #2008 code, and find
 * free tiles with the board's own isSelectable.
 */
public abstract class BoardKeys extends GameTest
{
    static GameBoard game()
    {
        return GameScreen.game;
    }

    static byte[][][] board()
    {
        return GameBoard.board;
    }

    /** Launches, goes through splash, intro, new game and the name "A" to level 1 in play. */
    static void startGame() throws Exception
    {
        launch("UNITYLANGUAGE", "EN");
        waitForMenu(1);
        press(FIRE);
        waitForMenu(2);
        press(FIRE);
        waitForMenu(12);
        press('2');
        press(DOWN);
        press(FIRE);
        waitFor("the level's first slide", () -> GameCanvas.mode == GameCanvas.MODE_LEVEL
                && GameCanvas.level.state == 12);
        press(FIRE);
        inPlay();
    }

    /** Waits for play (level state 2), closing any banner (state 9) on the way. */
    static void inPlay() throws Exception
    {
        for (int i = 0; i < 5; i++)
        {
            waitFor("play or a banner", () -> GameCanvas.mode == GameCanvas.MODE_LEVEL
                    && (GameCanvas.level.state == 2 || GameCanvas.level.state == 9) && game().state == 1);
            frames(2);
            if (GameCanvas.level.state == 2 && game().state == 1)
            {
                return;
            }
            if (GameCanvas.level.state == 9)
            {
                press(FIRE);
            }
        }
        throw new AssertionError("no play state, level state " + GameCanvas.level.state);
    }

    /**
     * Types '#' and a four-digit code in play. Its '0' is the tile-info key, which opens a banner
     * when no pair is left: that banner is closed so the board runs the code.
     */
    static void cheat(String code) throws Exception
    {
        type("#" + code);
        if (GameCanvas.level.state == 9)
        {
            press(FIRE);
        }
    }

    /** Types the #2008 code until the given level runs. */
    static void toLevel(int level) throws Exception
    {
        while (GameBoard.animFrame < level)
        {
            final int next = GameBoard.animFrame + 1;
            cheat("2008");
            waitFor("level " + next, () -> GameBoard.animFrame == next);
            inPlay();
        }
    }

    /** Opens the in-game menu with the left soft key and selects a row (0 resume .. 4 main menu). */
    static void menuRow(int row) throws Exception
    {
        press(SOFT_LEFT);
        waitFor("the in-game menu", () -> GameCanvas.level.state == 1);
        for (int i = 0; i < row; i++)
        {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Matches a free pair with the keys; returns both cells and their types. */
    static int[][] matchPair() throws Exception
    {
        final int[][] p = {null, null, null};
        System.arraycopy(freePair(), 0, p, 0, 2);
        p[2] = new int[] {type(p[0]), type(p[1])};
        select(p[0]);
        select(p[1]);
        waitFor("the pair to go", () -> type(p[0]) == 0 && type(p[1]) == 0);
        inPlay();
        return p;
    }

    /** Holds an arrow until the cursor moves once, then releases it. */
    static void move(int key) throws Exception
    {
        final GameBoard g = game();
        final int x = g.cursorX, y = g.cursorY, z = g.cursorZ;
        waitFor("the loop to sleep", () -> GameCanvas.instance.thread.getState() == Thread.State.TIMED_WAITING);
        GameCanvas.instance.keyPressed(key);
        waitFor("the cursor to move", () -> g.cursorX != x || g.cursorY != y || g.cursorZ != z);
        GameCanvas.instance.keyReleased(key);
        frames(3);
    }

    /** Moves the cursor with the arrows onto the tile at x, y, z and presses select. */
    static void select(int[] t) throws Exception
    {
        GameBoard g = game();
        for (int i = 0; i < 40 && (g.cursorX != t[0] || g.cursorY != t[1] || g.cursorZ != t[2]); i++)
        {
            move(g.cursorY > t[1] ? UP : g.cursorY < t[1] ? DOWN : g.cursorX < t[0] ? RIGHT : LEFT);
        }
        if (g.cursorX != t[0] || g.cursorY != t[1] || g.cursorZ != t[2])
        {
            throw new AssertionError("cursor not on " + t[0] + "," + t[1] + "," + t[2]);
        }
        press(FIRE);
    }

    /** One of the board's own rules (isSelectable, canMatch) taking int arguments. */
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
        return (Boolean) m.invoke(game(), values);
    }

    static boolean free(int x, int y, int z) throws Exception
    {
        return rule("isSelectable", x, y, z);
    }

    /** Two free ordinary tiles the board would match. */
    static int[][] freePair() throws Exception
    {
        for (int i = 0; i < 990; i++)
            for (int j = i + 1; j < 990; j++)
            {
                int[] p = {i % 15, i / 15 % 11, i / 165}, q = {j % 15, j / 15 % 11, j / 165};
                if (type(p) > 0 && type(p) < 43 && type(q) > 0 && free(p[0], p[1], p[2])
                        && free(q[0], q[1], q[2]) && rule("canMatch", type(p), type(q)))
                    return new int[][] {p, q};
            }
        throw new AssertionError("no free pair");
    }

    /** The first free tile whose type lies in lo..hi and is none of the given types. */
    static int[] freeTile(int lo, int hi, int... not) throws Exception
    {
        for (int x = 0; x < 15; x++)
            for (int y = 0; y < 11; y++)
                next: for (int z = 0; z < 6; z++)
                {
                    int t = board()[x][y][z];
                    if (t < lo || t > hi || !free(x, y, z))
                        continue;
                    for (int n : not)
                        if (t == n)
                            continue next;
                    return new int[] {x, y, z};
                }
        throw new AssertionError("no free tile of type " + lo + ".." + hi);
    }

    static int type(int[] t)
    {
        return board()[t[0]][t[1]][t[2]];
    }

    static int count(int type)
    {
        int n = 0;
        for (byte[][] plane : board())
            for (byte[] row : plane)
                for (byte b : row)
                    if (b == type)
                        n++;
        return n;
    }

    static byte[][][] copy(byte[][][] b)
    {
        byte[][][] c = new byte[15][11][6];
        for (int x = 0; x < 15; x++)
            for (int y = 0; y < 11; y++)
                c[x][y] = b[x][y].clone();
        return c;
    }
}
