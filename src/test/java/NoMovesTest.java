import static org.junit.Assert.*;

import org.junit.Test;

/** No moves left: the prompt (text 69) offers undo (right soft) and retry (left soft). */
public class NoMovesTest extends GameTest
{
    /** Matches the last free pair of the board set up below and waits for the prompt. */
    static void lastPair() throws Exception
    {
        placeCursorAndSelect(1, 1, 0);
        placeCursorAndSelect(13, 1, 0);
        waitFor("the no-moves prompt", () -> GameCanvas.level.state == 4);
        assertEquals(0, GameBoard.board[1][1][0]);
        assertEquals(5, GameBoard.levelScore);
        assertEquals(0, GameScreen.game.availableMoves);
    }

    static void restored() throws Exception
    {
        waitFor("play with the pair back", () -> GameCanvas.level.state == 2 && GameBoard.board[1][1][0] == 23);
        assertEquals(23, GameBoard.board[13][1][0]);
        assertEquals(0, GameBoard.levelScore);
        assertEquals(0, GameBoard.moveCount);
    }

    @Test
    public void promptUndoesAndRetries() throws Exception
    {
        startGame();
        // one free pair (23), the seals under free single tiles 9 and 10, a free single 7
        between(() -> {
            clearBoard();
            GameBoard.board[1][1][0] = GameBoard.board[13][1][0] = 23;
            GameBoard.board[5][3][0] = 43;
            GameBoard.board[5][3][1] = 9;
            GameBoard.board[9][5][0] = 44;
            GameBoard.board[9][5][1] = 10;
            GameBoard.board[1][7][0] = 7;
        });
        lastPair();
        // the framed prompt with its text
        frames(2);
        int[] box = screen(16, 24, 99, 55);
        assertEquals(3354674, box[0] & 0xFFFFFF);
        int white = 0;
        for (int c : box)
        {
            white += (c & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
        }
        assertTrue(white > 20);
        int left = GameBoard.timeLeft;

        press(SOFT_RIGHT);
        restored();
        assertEquals(1, GameScreen.game.availableMoves);

        lastPair();
        press(SOFT_LEFT);
        restored();
        assertTrue(GameBoard.timeLeft <= left && GameBoard.timeLeft > left - 5);
        assertEquals(43, GameBoard.board[5][3][0]);
        assertEquals(9, GameBoard.board[5][3][1]);
    }
}
