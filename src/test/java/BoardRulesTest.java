import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * GameBoard's rules: canMatch, free and covered tiles at the edges, the generator's tile counts,
 * the special-move undo records, and the points of each kind of pair in play. The rule checks run
 * while level 1 shows its first slide, when the loop neither draws nor updates the board.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardRulesTest extends GameTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        startLevel();
    }

    static boolean match(int a, int b) throws Exception
    {
        return rule("canMatch", a, b);
    }

    static void put(int type, int... cells)
    {
        for (int i = 0; i < cells.length; i += 3)
        {
            GameBoard.board[cells[i]][cells[i + 1]][cells[i + 2]] = (byte) type;
        }
    }

    static boolean blocked(int x, int y, int z) throws Exception
    {
        return rule("isBlocked", x, y, z);
    }

    static byte[] counts(int tiles) throws Exception
    {
        byte[] counts = new byte[43];
        Method m = GameBoard.class.getDeclaredMethod("fillTileCounts", int.class, byte[].class);
        m.setAccessible(true);
        m.invoke(GameScreen.game, tiles, counts);
        return counts;
    }

    static int sum(byte[] counts, int from, int to)
    {
        int s = 0;
        for (int t = from; t <= to; t++)
        {
            s += counts[t];
        }
        return s;
    }

    @Test
    public void a_canMatchGroupsSealsAndOneSidedSpecials() throws Exception
    {
        assertTrue(match(5, 5));
        assertFalse(match(5, 6));
        assertFalse(match(28, 29));
        assertTrue(match(35, 38));
        assertTrue(match(37, 36));
        assertTrue(match(42, 39));
        assertFalse(match(38, 39));
        assertTrue(match(43, 44));
        assertTrue(match(44, 43));
        // specials never pair with themselves; the first selected decides
        assertFalse(match(46, 46));
        assertTrue(match(49, 46));
        assertFalse(match(46, 49));
        assertTrue(match(59, 12));
        assertFalse(match(59, 43));
        assertFalse(match(59, 47));
        assertTrue(match(51, 31));
        assertFalse(match(51, 44));
        // up, down and wand take suit tiles only (their rank limits are SpecialRulesTest's)
        assertTrue(match(48, 8));
        assertFalse(match(48, 46));
        assertFalse(match(48, 31));
        assertTrue(match(47, 2));
        assertFalse(match(47, 36));
        assertTrue(match(58, 9));
        assertFalse(match(58, 28));
        assertFalse(match(58, 40));
    }

    @Test
    public void b_freeAndCoveredTilesAtTheEdges() throws Exception
    {
        clearBoard();
        // the two outer columns are free whatever lies beside them
        put(5, 0, 5, 0, 2, 5, 0, 4, 5, 0, 14, 5, 0, 12, 5, 0, 10, 5, 0);
        put(5, 13, 1, 0, 11, 1, 0, 1, 1, 0, 3, 1, 0);
        assertTrue(free(0, 5, 0));
        assertTrue(free(14, 5, 0));
        assertTrue(free(13, 1, 0));
        assertTrue(free(1, 1, 0));
        assertFalse(free(2, 5, 0));
        assertFalse(free(12, 5, 0));
        assertTrue(free(4, 5, 0));
        // a side is closed by a tile two cells away in the rows y-1..y+1, also at rows 0 and 10
        clearBoard();
        put(5, 5, 5, 0, 3, 5, 0, 7, 4, 0);
        assertFalse(free(5, 5, 0));
        put(0, 3, 5, 0);
        put(5, 3, 6, 0);
        assertFalse(free(5, 5, 0));
        put(0, 7, 4, 0);
        assertTrue(free(5, 5, 0));
        put(-5, 7, 5, 0);
        assertTrue("a placed (negative) tile leaves the side open", free(5, 5, 0));
        put(5, 6, 0, 0, 4, 0, 0, 8, 1, 0, 6, 10, 0, 8, 10, 0, 4, 9, 0);
        assertFalse(free(6, 0, 0));
        assertFalse(free(6, 10, 0));
        // covered by any tile of the next layer within one cell, the edges included
        clearBoard();
        put(5, 5, 5, 0, 6, 6, 1);
        assertTrue(blocked(5, 5, 0));
        assertFalse(free(5, 5, 0));
        put(0, 6, 6, 1);
        put(5, 4, 4, 1);
        assertTrue(blocked(5, 5, 0));
        put(0, 4, 4, 1);
        put(5, 7, 5, 1, 5, 3, 1);
        assertFalse(blocked(5, 5, 0));
        put(-5, 5, 5, 1);
        assertFalse(blocked(5, 5, 0));
        put(5, 0, 0, 0, 1, 1, 1, 14, 10, 0, 13, 10, 1);
        assertTrue(blocked(0, 0, 0));
        assertTrue(blocked(14, 10, 0));
        put(5, 14, 0, 5);
        assertFalse(blocked(14, 0, 5));
        assertTrue(blocked(9, 9, 0));
        assertFalse(free(9, 9, 0));
    }

    @Test
    public void c_tileCountsForTheAcceptedTotalsAndTheBadBranch() throws Exception
    {
        // 144: three suits, winds, dragons and one of each season/flower
        byte[] all = counts(144);
        for (int t = 1; t <= 34; t++)
        {
            assertEquals("type " + t, 4, all[t]);
        }
        for (int t = 35; t <= 42; t++)
        {
            assertEquals("type " + t, 1, all[t]);
        }
        for (int total : new int[] {36, 44, 48, 52, 60, 64, 92, 100})
        {
            assertEquals("total " + total, total, sum(counts(total), 1, 42));
        }
        byte[] c = counts(48);
        assertEquals(12, sum(c, 28, 30));
        assertEquals(0, sum(c, 31, 42));
        c = counts(44);
        assertEquals(8, sum(c, 35, 42));
        assertEquals(36, sum(c, 19, 27));

        java.io.PrintStream err = System.err;
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        System.setErr(new java.io.PrintStream(log, true));
        try
        {
            c = counts(50);
        }
        finally
        {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("Bad number of generic tiles.  Extras: 14"));
        assertEquals(36, sum(c, 1, 42));
        assertEquals(36, sum(c, 19, 27));
    }

    @Test
    public void d_everyBoardIsFilledWithMatchingPairs() throws Exception
    {
        Method generate = GameBoard.class.getDeclaredMethod("generateLayout");
        generate.setAccessible(true);
        GameLoader loader = (GameLoader) field(GameBoard.class, GameScreen.game, "loader");
        for (int level = 1; level <= 30; level++)
        {
            int tries = 0;
            byte[] layout = new byte[990];
            int generic;
            do
            {
                assertTrue("board " + level + " is filled within 100 tries", ++tries <= 100);
                loader.loadBoard(level);
                generic = 0;
                for (int i = 0; i < 990; i++)
                {
                    layout[i] = (byte) tileAt(i);
                    generic += layout[i] == 45 ? 1 : 0;
                }
            } while (!(Boolean) generate.invoke(GameScreen.game));
            byte[] expected = counts(generic);
            assertEquals("board " + level + " tiles", generic, sum(expected, 1, 42));
            byte[] found = new byte[43];
            for (int i = 0; i < 990; i++)
            {
                int t = tileAt(i);
                if (layout[i] == 45)
                {
                    assertTrue("board " + level + " cell " + i + ": " + t, t >= 1 && t <= 42);
                    found[t]++;
                }
                else
                {
                    assertEquals(layout[i], t);
                }
            }
            assertArrayEquals("board " + level, expected, found);
        }
    }

    /** Two pieces of a special move: (14, 10, 5) of type 7 and (6, 0, 1) of type 8. */
    static void putTwoPieces(GameScreen s)
    {
        s.pieceRows[0] = 14;
        s.pieceCols[0] = 10;
        s.pieceLayers[0] = 5;
        s.pieceTypes[0] = 7;
        s.pieceRows[1] = 6;
        s.pieceCols[1] = 0;
        s.pieceLayers[1] = 1;
        s.pieceTypes[1] = 8;
    }

    @Test
    public void e_undoRecordOfASpecialMoveRoundTrips() throws Exception
    {
        GameScreen s = GameCanvas.level;
        short[] stack = GameBoard.moveStack;
        // a move already on the stack; the record starts over its last four entries
        GameBoard.moveCount = 8;
        s.srcRow = 1;
        s.srcCol = 2;
        s.srcLayer = 3;
        java.lang.reflect.Field from = GameScreen.class.getDeclaredField("fromType");
        from.setAccessible(true);
        from.setInt(s, 20);
        s.pieceCount = 2;
        putTwoPieces(s);
        for (boolean perPiece : new boolean[] {false, true})
        {
            GameBoard.moveCount = 8;
            s.pieceCount = 2;
            s.pushUndoRecord(50, 3, 5, 2, perPiece);
            assertEquals(20, GameBoard.moveCount);
            assertEquals(0x123, stack[4]);
            assertEquals(20 << 8, stack[6]);
            assertEquals(0xEA5, stack[8]);
            assertEquals((perPiece ? 7 : 20) << 8, stack[10]);
            assertEquals(0x601, stack[12]);
            assertEquals((perPiece ? 8 : 20) << 8, stack[14]);
            assertEquals(0x352, stack[16]);
            assertEquals(50 << 8, stack[18]);
            assertEquals(2, stack[19]);

            s.popUndoRecord();
            assertEquals(8, GameBoard.moveCount);
            assertEquals(4, s.pieceCount);
            int[][] read = {{3, 5, 2, 50}, {6, 0, 1, perPiece ? 8 : 20}, {14, 10, 5, perPiece ? 7 : 20}, {1, 2, 3, 20}};
            for (int i = 0; i < 4; i++)
            {
                assertArrayEquals("entry " + i, read[i],
                        new int[] {s.pieceRows[i], s.pieceCols[i], s.pieceLayers[i], s.pieceTypes[i]});
            }
            // popUndoRecord overwrote the pieces; put them back for the second round
            putTwoPieces(s);
        }
        s.pieceCount = 0;
        GameBoard.moveCount = 0;
    }

    /** Selects two cells in play and checks the level score and the score kept in the move record. */
    static void pair(int[] a, int[] b, int score, int recorded) throws Exception
    {
        placeCursorAndSelect(a[0], a[1], 0);
        placeCursorAndSelect(b[0], b[1], 0);
        assertEquals(0, GameBoard.board[b[0]][b[1]][0]);
        assertEquals(score, GameBoard.levelScore);
        assertEquals(recorded, GameBoard.moveStack[GameBoard.moveCount - 1]);
        waitFor("play", () -> GameCanvas.level.state == 2);
    }

    @Test
    public void f_pointsOfEachKindOfPairInPlay() throws Exception
    {
        toPlay();
        // free tiles at x 1, 5, 9, 13 and y 1, 3, 5, 7, 9; the seals between them on row 9 are closed in
        between(() -> {
            clearBoard();
            put(23, 1, 1, 0, 5, 1, 0, 9, 1, 0, 13, 1, 0);
            put(35, 1, 3, 0);
            put(37, 5, 3, 0);
            put(36, 9, 3, 0);
            put(38, 13, 3, 0);
            put(39, 1, 5, 0);
            put(42, 5, 5, 0);
            put(31, 9, 5, 0, 13, 5, 0);
            put(12, 1, 7, 0, 5, 7, 0);
            put(28, 9, 7, 0);
            put(29, 13, 7, 0);
            put(1, 1, 9, 0, 5, 9, 0);
            put(2, 9, 9, 0, 13, 9, 0);
            put(43, 3, 9, 0);
            put(44, 11, 9, 0);
        });
        pair(new int[] {1, 1}, new int[] {5, 1}, 5, 5);
        // the same kind twice in a row: 25 more, kept in the record for undo
        pair(new int[] {9, 1}, new int[] {13, 1}, 35, 30);
        // seasons match any season, and a second season pair is a repeat
        pair(new int[] {1, 3}, new int[] {5, 3}, 50, 15);
        pair(new int[] {9, 3}, new int[] {13, 3}, 90, 40);
        // flowers after seasons: no repeat
        pair(new int[] {1, 5}, new int[] {5, 5}, 105, 15);
        pair(new int[] {9, 5}, new int[] {13, 5}, 115, 10);
        pair(new int[] {1, 7}, new int[] {5, 7}, 118, 3);
        // two different dragons are no pair: the second is selected instead
        placeCursorAndSelect(9, 7, 0);
        placeCursorAndSelect(13, 7, 0);
        assertEquals(28, GameBoard.board[9][7][0]);
        assertEquals(13, GameScreen.game.firstX);
        assertEquals(118, GameBoard.levelScore);
        assertEquals(28, GameBoard.moveCount);
        // the closed-in seal is not taken
        placeCursorAndSelect(3, 9, 0);
        assertEquals(13, GameScreen.game.firstX);
    }
}
