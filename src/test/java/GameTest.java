import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet under MicroEmulator's headless runner in this JVM and drives it through the
 * canvas as the phone does: keys go to keyPressed/keyReleased between two frames of the game's
 * own loop. Surefire gives each test class a JVM of its own, so the statics start fresh.
 * Below the key and wait helpers: the menu paths every test shares, moves in play (cursor moved
 * with held arrows as a player does, free tiles found with the board's own rules) and readers of
 * the record stores and the drawn screen.
 */
public abstract class GameTest
{
    public static final int SOFT_LEFT = -1;
    public static final int SOFT_RIGHT = -4;
    public static final int UP = -1005;
    public static final int DOWN = -1006;
    public static final int LEFT = -1007;
    public static final int RIGHT = -1008;
    public static final int FIRE = -1009;

    /** The descriptor the MIDlet runs on; a restart reads it again. */
    static File jad;

    /**
     * Starts the MIDlet with the descriptor properties given as name, value pairs. When it runs
     * already, it is restarted on the rewritten descriptor with the same record stores.
     */
    public static void launch(String... properties) throws Exception
    {
        if (jad == null)
        {
            jad = File.createTempFile("test", ".jad");
            jad.deleteOnExit();
        }
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: MahJongQuest, , MahJongQuest\nMIDlet-Name: MahJongQuest\n"
                + "MIDlet-Vendor: Test Vendor\nMIDlet-Version: 2.3.4\n");
        for (int i = 0; i < properties.length; i += 2)
        {
            out.write(properties[i] + ": " + properties[i + 1] + "\n");
        }
        out.close();
        if (GameCanvas.instance != null)
        {
            restart();
            return;
        }
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(),
                "MahJongQuest"});
        waitFor("the game loop", () -> GameCanvas.instance != null && GameCanvas.instance.thread != null
                && GameCanvas.instance.thread.isAlive() && GameCanvas.instance.buffer != null);
    }

    /** Destroys the running MIDlet and starts it again through MicroEmulator, same record stores. */
    static void restart() throws Exception
    {
        final GameCanvas old = GameCanvas.instance;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("the restarted loop", () -> GameCanvas.instance != old && old.thread == null && GameCanvas.instance.thread != null
                && GameCanvas.instance.thread.isAlive() && GameCanvas.instance.buffer != null);
    }

    public interface Condition
    {
        boolean holds();
    }

    /** Waits up to ten seconds for the condition, failing the test when it never holds. */
    public static void waitFor(String what, Condition condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Lets the game loop run the given number of frames (83 ms each). */
    public static void frames(int count) throws InterruptedException
    {
        Thread.sleep(count * 90L);
    }

    /** Runs the action while the game loop sleeps between two frames. */
    static void between(Runnable action) throws InterruptedException
    {
        waitFor("the loop to sleep", () -> GameCanvas.instance.thread.getState() == Thread.State.TIMED_WAITING);
        action.run();
    }

    /** Presses and releases a key while the loop sleeps between frames, then lets two frames run. */
    public static void press(final int keyCode) throws InterruptedException
    {
        between(() -> {
            GameCanvas.instance.keyPressed(keyCode);
            GameCanvas.instance.keyReleased(keyCode);
        });
        frames(2);
    }

    /** Presses the keys of the given characters ('0'-'9', '*', '#') in turn. */
    public static void type(String keys) throws InterruptedException
    {
        for (int i = 0; i < keys.length(); i++)
        {
            press(keys.charAt(i));
        }
    }

    /** Waits until the menu screen reaches the given state. */
    public static void waitForMenu(final int state) throws InterruptedException
    {
        waitFor("menu state " + state, () -> GameCanvas.mode == GameCanvas.MODE_MENU && GameMenu.state == state);
    }

    /** A private field of the program read through reflection. */
    static Object field(Class<?> type, Object owner, String name) throws Exception
    {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Launches and goes through the language list (if shown), the splash and the intro to the main menu. */
    static void toMainMenu(String... properties) throws Exception
    {
        launch(properties);
        waitFor("the language list or the splash", () -> GameMenu.state == 26 || GameMenu.state == 0);
        if (GameMenu.state == 26)
        {
            press(FIRE);
        }
        introToMainMenu();
    }

    /** Waits for the intro (menu state 1) and leaves it with select for the main menu (state 2). */
    static void introToMainMenu() throws Exception
    {
        waitForMenu(1);
        press(FIRE);
        waitForMenu(2);
    }

    /** From the main menu without saved names: new game, name "A", loading, the level's first slide. */
    static void newGame() throws Exception
    {
        press(FIRE);
        waitForMenu(12);
        press('2');
        press(DOWN);
        press(FIRE);
        waitFor("the level's first slide", () -> GameCanvas.mode == GameCanvas.MODE_LEVEL && GameCanvas.level.state == 12);
    }

    /** Launches in English, enters the name "A" for a new game and waits for level 1's first slide (state 12). */
    static void startLevel() throws Exception
    {
        toMainMenu("UNITYLANGUAGE", "EN");
        newGame();
    }

    /** From the first slide through the level's banner to play. */
    static void toPlay() throws Exception
    {
        press(FIRE);
        waitFor("the banner", () -> GameCanvas.level.state == 9);
        press(FIRE);
        inPlay();
    }

    /** Launches in English and starts a new game with the name "A" on level 1 in play. */
    static void startGame() throws Exception
    {
        startLevel();
        toPlay();
    }

    /** Waits for play (level state 2), closing any banner (state 9) on the way. */
    static void inPlay() throws Exception
    {
        for (int i = 0; i < 5; i++)
        {
            waitFor("play or a banner", () -> GameCanvas.mode == GameCanvas.MODE_LEVEL
                    && (GameCanvas.level.state == 2 || GameCanvas.level.state == 9) && GameScreen.game.state == 1);
            frames(2);
            if (GameCanvas.level.state == 2 && GameScreen.game.state == 1)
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
        while (GameBoard.currentLevel < level)
        {
            final int next = GameBoard.currentLevel + 1;
            cheat("2008");
            waitFor("level " + next, () -> GameBoard.currentLevel == next);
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

    /** Opens the saved slot from the main menu (Continue row) and waits for its confirm rows. */
    static void openSavedSlot() throws Exception
    {
        waitForMenu(2);
        press(FIRE);
        waitForMenu(28);
    }

    /** Waits for the time-out (level state 5) and checks the lives left. */
    static void waitForTimeOut(int livesLeft) throws Exception
    {
        waitFor("the time out", () -> GameCanvas.level.state == 5);
        assertEquals(livesLeft, GameBoard.lives);
    }

    /** Holds an arrow until the cursor moves once, then releases it. */
    static void moveCursor(final int key) throws Exception
    {
        final GameBoard g = GameScreen.game;
        final int x = g.cursorX, y = g.cursorY, z = g.cursorZ;
        between(() -> GameCanvas.instance.keyPressed(key));
        waitFor("the cursor to move", () -> g.cursorX != x || g.cursorY != y || g.cursorZ != z);
        GameCanvas.instance.keyReleased(key);
        frames(3);
    }

    /** Moves the cursor with the arrows onto the tile at x, y, z and presses select. */
    static void selectWithKeys(int[] t) throws Exception
    {
        GameBoard g = GameScreen.game;
        for (int i = 0; i < 40 && (g.cursorX != t[0] || g.cursorY != t[1] || g.cursorZ != t[2]); i++)
        {
            moveCursor(g.cursorY > t[1] ? UP : g.cursorY < t[1] ? DOWN : g.cursorX < t[0] ? RIGHT : LEFT);
        }
        if (g.cursorX != t[0] || g.cursorY != t[1] || g.cursorZ != t[2])
        {
            throw new AssertionError("cursor not on " + t[0] + "," + t[1] + "," + t[2]);
        }
        press(FIRE);
    }

    /**
     * Puts the cursor on a cell (as the key handler keeps it) between frames and presses select:
     * for cells the arrows do not reach, such as covered tiles or a board set up by the test.
     */
    static void placeCursorAndSelect(final int x, final int y, final int z) throws InterruptedException
    {
        between(() -> {
            GameBoard b = GameScreen.game;
            b.cursorX = x;
            b.cursorY = y;
            b.cursorZ = z;
        });
        press(FIRE);
    }

    /** Matches a free pair with the keys; returns both cells and their types. */
    static int[][] matchPair() throws Exception
    {
        final int[][] p = {null, null, null};
        System.arraycopy(freePair(), 0, p, 0, 2);
        p[2] = new int[] {tileType(p[0]), tileType(p[1])};
        selectWithKeys(p[0]);
        selectWithKeys(p[1]);
        waitFor("the pair to go", () -> tileType(p[0]) == 0 && tileType(p[1]) == 0);
        inPlay();
        return p;
    }

    /** Calls one of GameBoard's own rule methods (isSelectable, isBlocked, canMatch) taking int arguments. */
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

    static boolean free(int x, int y, int z) throws Exception
    {
        return rule("isSelectable", x, y, z);
    }

    /** Two free ordinary tiles the program would match, found with its own rules. */
    static int[][] freePair() throws Exception
    {
        for (int i = 0; i < 990; i++)
        {
            int[] p = {i % 15, i / 15 % 11, i / 165};
            if (tileType(p) > 0 && tileType(p) < 43 && free(p[0], p[1], p[2]))
            {
                for (int j = i + 1; j < 990; j++)
                {
                    int[] q = {j % 15, j / 15 % 11, j / 165};
                    if (tileType(q) > 0 && tileType(q) < 43 && free(q[0], q[1], q[2])
                            && rule("canMatch", tileType(p), tileType(q)))
                    {
                        return new int[][] {p, q};
                    }
                }
            }
        }
        throw new AssertionError("no free pair");
    }

    /** The first free tile whose type lies in lo..hi and is none of the given types. */
    static int[] freeTile(int lo, int hi, int... not) throws Exception
    {
        for (int x = 0; x < 15; x++)
        {
            for (int y = 0; y < 11; y++)
            {
                next: for (int z = 0; z < 6; z++)
                {
                    int t = GameBoard.board[x][y][z];
                    if (t < lo || t > hi || !free(x, y, z))
                    {
                        continue;
                    }
                    for (int n : not)
                    {
                        if (t == n)
                        {
                            continue next;
                        }
                    }
                    return new int[] {x, y, z};
                }
            }
        }
        throw new AssertionError("no free tile of type " + lo + ".." + hi);
    }

    /** The tile type at the cell x, y, z. */
    static int tileType(int[] t)
    {
        return GameBoard.board[t[0]][t[1]][t[2]];
    }

    /** The tile type at index x + 15 y + 165 z, the order of the saved board. */
    static int tileAt(int index)
    {
        return GameBoard.board[index % 15][index / 15 % 11][index / 165];
    }

    /** How many cells hold the given type. */
    static int tileCount(int type)
    {
        int n = 0;
        for (int i = 0; i < 990; i++)
        {
            n += tileAt(i) == type ? 1 : 0;
        }
        return n;
    }

    static byte[][][] copyBoard()
    {
        byte[][][] c = new byte[15][11][6];
        for (int x = 0; x < 15; x++)
        {
            for (int y = 0; y < 11; y++)
            {
                c[x][y] = GameBoard.board[x][y].clone();
            }
        }
        return c;
    }

    static void clearBoard()
    {
        for (byte[][] column : GameBoard.board)
        {
            for (byte[] stack : column)
            {
                java.util.Arrays.fill(stack, (byte) 0);
            }
        }
    }

    /** The saved game of slot 0, which must be there. */
    static byte[] savedGame()
    {
        byte[] saved = new byte[2298];
        assertTrue(SaveData.readRecord("game0", saved));
        return saved;
    }

    /** Checks that the saved game holds the running board. */
    static void assertBoardSaved(byte[] saved)
    {
        for (int i = 0; i < 990; i++)
        {
            assertEquals(tileAt(i), saved[7 + i]);
        }
    }

    /** The big-endian int stored at the given offset. */
    static int word(byte[] d, int at)
    {
        return d[at] << 24 | (d[at + 1] & 0xFF) << 16 | (d[at + 2] & 0xFF) << 8 | (d[at + 3] & 0xFF);
    }

    /** From the main menu: opens Options (menu state 3) and turns the sound row on, which is stored. */
    static void openOptionsAndTurnSoundOn() throws Exception
    {
        press(DOWN);
        press(FIRE);
        waitForMenu(3);
        press(FIRE);
        waitForStoredOptions(1, 0);
    }

    /** Waits until the options record holds the given sound and music settings. */
    static void waitForStoredOptions(final int sound, final int music) throws Exception
    {
        final byte[] stored = new byte[2];
        waitFor("stored options " + sound + ", " + music, () -> SaveData.readRecord("gameoptions", stored)
                && stored[0] == sound && stored[1] == music);
    }

    /** The text bytes of a language table as the resource holds them. */
    static byte[] textTable(String name) throws Exception
    {
        DataInputStream in = new DataInputStream(GameTest.class.getResourceAsStream(name));
        in.skipBytes(4);
        byte[] text = new byte[in.readShort()];
        in.readShort();
        in.readFully(text);
        in.close();
        return text;
    }

    /** Checks the stored language choice, the language in use and its text table. */
    static void assertLanguage(int index, String table) throws Exception
    {
        byte[] stored = new byte[1];
        assertTrue(SaveData.readRecord("firstTime", stored));
        assertEquals(index, stored[0]);
        assertEquals(index, GameCanvas.language);
        assertArrayEquals(textTable(table), GameCanvas.fontMain.textData);
    }

    /** The drawn pixels of a rectangle, read while the game loop sleeps between frames. */
    static int[] screen(final int x, final int y, final int w, final int h) throws Exception
    {
        final int[] rgb = new int[w * h];
        between(() -> GameCanvas.instance.buffer.getRGB(rgb, 0, w, x, y, w, h));
        return rgb;
    }

    /** True when some pixel of the drawn rectangle differs from the menu background. */
    static boolean drawn(int x, int y, int w, int h) throws Exception
    {
        for (int c : screen(x, y, w, h))
        {
            if ((c & 0xFFFFFF) != 6051458)
            {
                return true;
            }
        }
        return false;
    }
}
