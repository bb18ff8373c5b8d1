import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Special tiles, each on the first level whose banner names it (the boards hold them on row 9 at
 * x = 1, 5, 9, 13): selected with the keys a player uses, they act as the banner says.
 */
public class SpecialTilesTest extends GameTest
{
    static final int[] AT1 = {1, 9, 0}, AT5 = {5, 9, 0};

    /** Waits for the effect, then for play again. */
    static void after(String what, Condition done) throws Exception
    {
        waitFor(what, done);
        inPlay();
    }

    /** Every cell that held the given type. */
    static boolean[][][] cellsOf(int type)
    {
        boolean[][][] c = new boolean[15][11][6];
        for (int x = 0; x < 15; x++)
            for (int y = 0; y < 11; y++)
                for (int z = 0; z < 6; z++)
                    c[x][y][z] = GameBoard.board[x][y][z] == type;
        return c;
    }

    /** True when every marked cell now holds the type. */
    static boolean all(boolean[][][] cells, int type)
    {
        for (int x = 0; x < 15; x++)
            for (int y = 0; y < 11; y++)
                for (int z = 0; z < 6; z++)
                    if (cells[x][y][z] && GameBoard.board[x][y][z] != type)
                        return false;
        return true;
    }

    @Test
    public void eachSpecialTileWorksAsItsBannerSays() throws Exception
    {
        startGame();

        // bomb 49 then brick 46: both go
        toLevel(5);
        assertEquals(49, tileType(AT1));
        assertEquals(46, tileType(AT5));
        selectWithKeys(AT1);
        selectWithKeys(AT5);
        after("bomb and brick to go", () -> tileType(AT1) == 0 && tileType(AT5) == 0);

        // magnet 59 then a tile: the tile moves to the magnet's cell
        toLevel(6);
        assertEquals(59, tileType(AT1));
        final int[] pulled = freeTile(1, 42);
        final int pulledType = tileType(pulled);
        selectWithKeys(AT1);
        selectWithKeys(pulled);
        after("the tile to move to the magnet", () -> tileType(AT1) == pulledType && tileType(pulled) == 0);

        // typhoon 51 then a free tile: every tile of its kind goes
        toLevel(9);
        assertEquals(51, tileType(AT1));
        final int[] storm = freeTile(1, 27);
        final int stormType = tileType(storm);
        assertTrue(tileCount(stormType) >= 2);
        selectWithKeys(AT1);
        selectWithKeys(storm);
        after("the typhoon", () -> tileCount(stormType) == 0 && tileType(AT1) == 0);

        // copy 50, tile A, tile B: B and every tile of its kind take A's type
        toLevel(12);
        assertEquals(50, tileType(AT1));
        final int[] a = freeTile(1, 27);
        final int[] b = freeTile(1, 27, tileType(a));
        final int typeA = tileType(a), typeB = tileType(b);
        final boolean[][][] kindB = cellsOf(typeB);
        selectWithKeys(AT1);
        selectWithKeys(a);
        selectWithKeys(b);
        after("the copy", () -> tileType(AT1) == 0 && tileCount(typeB) == 0 && all(kindB, typeA));
        assertEquals(typeA, tileType(a));

        // swap 55, then two tiles: they trade types
        toLevel(15);
        assertEquals(55, tileType(AT1));
        final int[] c = freeTile(1, 27);
        final int[] d = freeTile(1, 27, tileType(c));
        final int typeC = tileType(c), typeD = tileType(d);
        selectWithKeys(AT1);
        selectWithKeys(c);
        selectWithKeys(d);
        after("the swap", () -> tileType(AT1) == 0 && tileType(c) == typeD && tileType(d) == typeC);

        // up 48 / down 47, then a suit tile: every tile of that type goes up / down by one
        toLevel(18);
        assertEquals(48, tileType(AT1));
        assertEquals(47, tileType(AT5));
        final int[] up = freeTile(1, 27, 9, 18, 27);
        final int upType = tileType(up);
        final boolean[][][] ups = cellsOf(upType);
        selectWithKeys(AT1);
        selectWithKeys(up);
        after("up", () -> tileType(AT1) == 0 && tileCount(upType) == 0 && all(ups, upType + 1));
        final int[] down = freeTile(1, 27, 1, 10, 19);
        final int downType = tileType(down);
        final boolean[][][] downs = cellsOf(downType);
        selectWithKeys(AT5);
        selectWithKeys(down);
        after("down", () -> tileType(AT5) == 0 && tileCount(downType) == 0 && all(downs, downType - 1));

        // wand 58, then a suit tile: the same number in the other suits becomes this suit
        toLevel(19);
        assertEquals(58, tileType(AT1));
        final int[] wand = freeTile(1, 27);
        final int suit = (tileType(wand) - 1) / 9 * 9, number = (tileType(wand) - 1) % 9 + 1;
        final boolean[][][] others = new boolean[15][11][6];
        int changed = 0;
        for (int s = 0; s < 27; s += 9)
        {
            if (s != suit)
            {
                changed += tileCount(s + number);
                boolean[][][] of = cellsOf(s + number);
                for (int x = 0; x < 15; x++)
                    for (int y = 0; y < 11; y++)
                        for (int z = 0; z < 6; z++)
                            others[x][y][z] |= of[x][y][z];
            }
        }
        assertTrue(changed > 0);
        selectWithKeys(AT1);
        selectWithKeys(wand);
        after("the wand", () -> tileType(AT1) == 0 && all(others, suit + number));
    }
}
