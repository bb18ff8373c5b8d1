import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * Up refuses a 9, down refuses a 1, and a seal tile is never their target: the refused tile is
 * selected instead and the board stays as it was (level 18 holds up 48 and down 47).
 */
public class SpecialRulesTest extends BoardKeys
{
    static final int[] UP_TILE = {1, 9, 0}, DOWN_TILE = {5, 9, 0};

    /** Selects the special, then the target: refused, the target is selected and nothing changes. */
    static void refused(int[] special, int[] target) throws Exception
    {
        byte[][][] before = copy(board());
        select(special);
        assertEquals(special[0], game().firstX);
        select(target);
        frames(3);
        assertEquals(2, GameCanvas.level.state);
        assertEquals(target[0], game().firstX);
        assertEquals(target[1], game().firstY);
        assertTrue(Arrays.deepEquals(before, board()));
    }

    @Test
    public void upRefusesNineDownRefusesOneSealsAreNoTarget() throws Exception
    {
        startGame();
        toLevel(18);
        assertEquals(48, type(UP_TILE));
        assertEquals(47, type(DOWN_TILE));
        // free suit tiles made a 9, a 1 and a seal in the board between frames
        int[] nine = freeTile(1, 27), one = freeTile(1, 27, type(nine)), seal = freeTile(1, 27, type(nine), type(one));
        waitFor("the loop to sleep", () -> GameCanvas.instance.thread.getState() == Thread.State.TIMED_WAITING);
        board()[nine[0]][nine[1]][nine[2]] = 9;
        board()[one[0]][one[1]][one[2]] = 1;
        board()[seal[0]][seal[1]][seal[2]] = 44;

        refused(UP_TILE, nine);
        refused(DOWN_TILE, one);
        refused(UP_TILE, seal);
    }
}
