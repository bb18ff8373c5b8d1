import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

/** Continue: "Choose level" offers 1 to the saved level; Continue brings back the saved board, score, time and level. */
public class ContinueTest extends BoardKeys
{
    static int wager() throws Exception
    {
        Field f = GameScreen2.class.getDeclaredField("wagerAmount");
        f.setAccessible(true);
        return f.getInt(GameCanvas.menu);
    }

    /** Opens the saved slot from the main menu (Continue row) and waits for its confirm rows. */
    static void openSlot() throws Exception
    {
        waitForMenu(2);
        press(FIRE);
        waitForMenu(28);
    }

    @Test
    public void chooseLevelUpToTheSavedOneThenContinueTheSavedGame() throws Exception
    {
        startGame();
        matchPair();
        toLevel(3);
        matchPair();
        final byte[][][] board = copy(board());
        final int levelScore = GameBoard.levelScore, totalScore = GameBoard.totalScore;
        assertTrue(levelScore > 0 && totalScore > 0);
        menuRow(4);
        openSlot();
        final int time = GameBoard.timeLeft;
        assertTrue(time < game().timeLimit);

        // Choose level: 1 up to the saved level 3
        press(DOWN);
        press(FIRE);
        waitForMenu(30);
        assertEquals(1, wager());
        press(LEFT);
        assertEquals(1, wager());
        for (int i = 0; i < 3; i++)
        {
            press(RIGHT);
        }
        assertEquals(3, wager());
        press(LEFT);
        press(FIRE);
        waitFor("level 2", () -> GameCanvas.mode == GameCanvas.MODE_LEVEL && GameBoard.animFrame == 2);
        inPlay();
        assertFalse(Arrays.deepEquals(board, board()));
        // a chosen level is practice: leaving it keeps the saved game
        menuRow(4);

        // Continue: the saved game comes back
        openSlot();
        press(FIRE);
        waitFor("the saved level", () -> GameCanvas.mode == GameCanvas.MODE_LEVEL && GameBoard.animFrame == 3);
        assertTrue(Arrays.deepEquals(board, board()));
        assertEquals(levelScore, GameBoard.levelScore);
        assertEquals(totalScore, GameBoard.totalScore);
        assertTrue(GameBoard.timeLeft <= time && GameBoard.timeLeft >= time - 2);
        inPlay();
    }
}
