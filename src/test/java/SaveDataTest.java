import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * A saved game in the record store: the layout SaveData's comment gives (level, timeLeft, board,
 * move stack, move count, scores, lives, expert flag), and Continue reads the move stack, lives
 * and expert flag back, so the saved move can still be taken back.
 */
public class SaveDataTest extends GameTest
{
    @Test
    public void savedGameLayoutAndRoundTrip() throws Exception
    {
        startGame();
        // a life lost to the clock (#2013 leaves 5 time units), then the board again
        cheat("2013");
        waitForTimeOut(4);
        press(FIRE);
        inPlay();
        cheat("2011");
        assertTrue(GameCanvas.isExpertMode());
        final int[][] pair = matchPair();
        final short[] moves = Arrays.copyOf(GameBoard.moveStack, 4);
        menuRow(4);
        waitForMenu(2);

        byte[] d = savedGame();
        assertEquals(1, d[0]);
        assertEquals(GameBoard.timeLeft, word(d, 3));
        assertBoardSaved(d);
        for (int i = 0; i < 4; i++)
        {
            assertEquals(moves[i], (short) (d[997 + 2 * i] << 8 | (d[998 + 2 * i] & 0xFF)));
        }
        assertEquals(4, d[2277] << 8 | d[2278]);
        assertEquals(GameBoard.levelScore, word(d, 2283));
        assertTrue(GameBoard.levelScore > 0);
        assertEquals(4, d[2287]);
        assertEquals(GameBoard.totalScore, word(d, 2291));
        assertEquals(1, d[2297]);

        // the running copy is forgotten; Continue reads it back from the store
        between(() -> {
            GameBoard.lives = 5;
            GameBoard.moveCount = 0;
            Arrays.fill(GameBoard.moveStack, (short) 0);
        });
        assertFalse(GameCanvas.isExpertMode());
        openSavedSlot();
        press(FIRE);
        waitFor("the saved game", () -> GameCanvas.mode == GameCanvas.MODE_LEVEL && GameBoard.moveCount == 4);
        assertEquals(4, GameBoard.lives);
        assertTrue(GameCanvas.isExpertMode());
        assertEquals(420, GameScreen.game.timeLimit);
        assertArrayEquals(moves, Arrays.copyOf(GameBoard.moveStack, 4));
        inPlay();

        // the saved move can be taken back
        press(SOFT_RIGHT);
        waitFor("the undo", () -> GameBoard.moveCount == 0 && tileType(pair[0]) == pair[2][0] && tileType(pair[1]) == pair[2][1]);
    }
}
