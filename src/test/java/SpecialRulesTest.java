import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * Up refuses a 9, down refuses a 1, and a seal tile is never their target: the refused tile is
 * selected instead and the board stays as it was (level 18 holds up 48 and down 47).
 */
public class SpecialRulesTest extends GameTest
{
    static final int[] UP_TILE = {1, 9, 0}, DOWN_TILE = {5, 9, 0};

    /** Selects the special, then the target: refused, the target is selected and nothing changes. */
    static void refused(int[] special, int[] target) throws Exception
    {
        byte[][][] before = copyBoard();
        selectWithKeys(special);
        assertEquals(special[0], GameScreen.game.firstX);
        selectWithKeys(target);
        frames(3);
        assertEquals(2, GameCanvas.level.state);
        assertEquals(target[0], GameScreen.game.firstX);
        assertEquals(target[1], GameScreen.game.firstY);
        assertTrue(Arrays.deepEquals(before, GameBoard.board));
    }

    @Test
    public void upRefusesNineDownRefusesOneSealsAreNoTarget() throws Exception
    {
        startGame();
        toLevel(18);
        assertEquals(48, tileType(UP_TILE));
        assertEquals(47, tileType(DOWN_TILE));
        // free suit tiles made a 9, a 1 and a seal in the board between frames
        int[] nine = freeTile(1, 27), one = freeTile(1, 27, tileType(nine)), seal = freeTile(1, 27, tileType(nine), tileType(one));
        between(() -> {
            GameBoard.board[nine[0]][nine[1]][nine[2]] = 9;
            GameBoard.board[one[0]][one[1]][one[2]] = 1;
            GameBoard.board[seal[0]][seal[1]][seal[2]] = 44;
        });

        refused(UP_TILE, nine);
        refused(DOWN_TILE, one);
        refused(UP_TILE, seal);
    }
}
