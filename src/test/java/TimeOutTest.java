import static org.junit.Assert.*;

import org.junit.Test;

/** Time out: a life is lost and the board is played again; with none left the game ends into the high scores. */
public class TimeOutTest extends GameTest
{
    @Test
    public void timeOutCostsALifeThenGameOverEntersTheHighScores() throws Exception
    {
        startGame();
        byte[][][] before = copyBoard();
        cheat("2013");
        assertTrue(GameBoard.timeLeft <= 5);
        waitForTimeOut(4);

        // select retries the board: a fresh layout of the same level with the full time
        press(FIRE);
        waitFor("the board again", () -> GameCanvas.level.state == 2);
        assertEquals(1, GameBoard.currentLevel);
        assertEquals(570, GameBoard.timeLeft);
        assertEquals(4, GameBoard.lives);
        assertEquals(43, GameBoard.board[5][3][0]);
        assertFalse(java.util.Arrays.deepEquals(before, GameBoard.board));

        for (int lives = 3; lives > 0; lives--)
        {
            between(() -> GameBoard.timeLeft = 0);
            waitForTimeOut(lives);
            press(SOFT_LEFT);
            waitFor("the board again", () -> GameCanvas.level.state == 2 && GameBoard.timeLeft == 570);
        }

        // the last life: points of earlier boards plus a pair on this one
        matchPair();
        assertTrue(GameBoard.levelScore > 0);
        final int score = 4321 + GameBoard.levelScore;
        between(() -> {
            GameBoard.totalScore = 4321;
            GameBoard.timeLeft = 0;
        });
        waitForTimeOut(0);
        // game over takes a soft key: select does nothing
        press(FIRE);
        assertEquals(5, GameCanvas.level.state);
        press(SOFT_RIGHT);
        waitForMenu(2);

        byte[] table = new byte[160];
        assertTrue(SaveData.readRecord("HighScores", table));
        byte[] name = new byte[16];
        assertTrue(SaveData.readRecord("name0", name));
        // 4321 and a little go between 5000 and 4000
        int base = 6 * 16;
        assertEquals(score, word(table, base + 12));
        assertArrayEquals(java.util.Arrays.copyOf(name, 12), java.util.Arrays.copyOfRange(table, base, base + 12));
        assertEquals(5000, word(table, base - 16 + 12));
    }
}
