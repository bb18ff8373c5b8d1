import static org.junit.Assert.*;

import org.junit.Test;

/** Time out: a life is lost and the board is played again; with none left the game ends into the high scores. */
public class TimeOutTest extends GameTest
{
    static void timeOut(final int livesLeft) throws Exception
    {
        waitFor("the time out", () -> GameCanvas.level.state == 5);
        assertEquals(livesLeft, GameBoard.lives);
    }

    @Test
    public void timeOutCostsALifeThenGameOverEntersTheHighScores() throws Exception
    {
        NewGameTest.startLevel();
        NewGameTest.toPlay();
        byte[][][] before = new byte[15][11][6];
        for (int x = 0; x < 15; x++)
        {
            for (int y = 0; y < 11; y++)
            {
                before[x][y] = GameBoard.board[x][y].clone();
            }
        }
        type("#2013");
        assertTrue(GameBoard.timeLeft <= 5);
        timeOut(4);

        // select retries the board: a fresh layout of the same level with the full time
        press(FIRE);
        waitFor("the board again", () -> GameCanvas.level.state == 2);
        assertEquals(1, GameBoard.animFrame);
        assertEquals(570, GameBoard.timeLeft);
        assertEquals(4, GameBoard.lives);
        assertEquals(43, GameBoard.board[5][3][0]);
        assertFalse(java.util.Arrays.deepEquals(before, GameBoard.board));

        for (int lives = 3; lives > 0; lives--)
        {
            NewGameTest.between(() -> GameBoard.timeLeft = 0);
            timeOut(lives);
            press(SOFT_LEFT);
            waitFor("the board again", () -> GameCanvas.level.state == 2 && GameBoard.timeLeft == 570);
        }

        // the last life: points of earlier boards plus a pair on this one
        int[] p = PlayTest.freePair();
        NewGameTest.select(p[0], p[1], p[2]);
        NewGameTest.select(p[3], p[4], p[5]);
        assertTrue(GameBoard.levelScore > 0);
        final int score = 4321 + GameBoard.levelScore;
        NewGameTest.between(() -> {
            GameBoard.totalScore = 4321;
            GameBoard.timeLeft = 0;
        });
        timeOut(0);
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
        assertEquals(score, ((table[base + 12] & 0xFF) << 24) | ((table[base + 13] & 0xFF) << 16)
                | ((table[base + 14] & 0xFF) << 8) | (table[base + 15] & 0xFF));
        assertArrayEquals(java.util.Arrays.copyOf(name, 12), java.util.Arrays.copyOfRange(table, base, base + 12));
        assertEquals(5000, table[base - 16 + 14] << 8 & 0xFF00 | table[base - 16 + 15] & 0xFF);
    }
}
