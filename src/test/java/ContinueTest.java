import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Continue: "Choose level" offers 1 to the saved level; Continue brings back the saved board, score, time and level. */
public class ContinueTest extends GameTest
{
    static int chosenLevel() throws Exception
    {
        return (Integer) field(GameMenu.class, GameCanvas.menu, "startLevel");
    }

    @Test
    public void chooseLevelUpToTheSavedOneThenContinueTheSavedGame() throws Exception
    {
        startGame();
        matchPair();
        toLevel(3);
        matchPair();
        final byte[][][] board = copyBoard();
        final int levelScore = GameBoard.levelScore, totalScore = GameBoard.totalScore;
        assertTrue(levelScore > 0 && totalScore > 0);
        menuRow(4);
        openSavedSlot();
        final int time = GameBoard.timeLeft;
        assertTrue(time < GameScreen.game.timeLimit);

        // Choose level: 1 up to the saved level 3
        press(DOWN);
        press(FIRE);
        waitForMenu(30);
        assertEquals(1, chosenLevel());
        press(LEFT);
        assertEquals(1, chosenLevel());
        for (int i = 0; i < 3; i++)
        {
            press(RIGHT);
        }
        assertEquals(3, chosenLevel());
        press(LEFT);
        press(FIRE);
        waitFor("level 2", () -> GameCanvas.mode == GameCanvas.MODE_LEVEL && GameBoard.currentLevel == 2);
        inPlay();
        assertFalse(Arrays.deepEquals(board, GameBoard.board));
        // a chosen level is practice: leaving it keeps the saved game
        menuRow(4);

        // Continue: the saved game comes back
        openSavedSlot();
        press(FIRE);
        waitFor("the saved level", () -> GameCanvas.mode == GameCanvas.MODE_LEVEL && GameBoard.currentLevel == 3);
        assertTrue(Arrays.deepEquals(board, GameBoard.board));
        assertEquals(levelScore, GameBoard.levelScore);
        assertEquals(totalScore, GameBoard.totalScore);
        assertTrue(GameBoard.timeLeft <= time && GameBoard.timeLeft >= time - 2);
        inPlay();
    }
}
