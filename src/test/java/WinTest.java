/*
 * Plays level 1 to a win: its banner must show a picture, the covering tiles are cleared, and seal
 * 43 matched with 44 ends the board. Skipping the clear-out must empty every cell at 50 points per
 * remaining pair. Level 2 then follows with a pictureless banner and is saved.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Winning: the seal pair 43/44 ends the board, the rest is cleared with points, level 2 follows with its banner. */
public class WinTest extends GameTest
{
    /** The distinct colours drawn where the banner shows its picture. */
    static int pictureColours() throws Exception
    {
        // Collects the distinct pixel colours in the 52×12 area at (40, 84); one colour means a
        // plain fill with no picture.
        java.util.Set<Integer> colours = new java.util.HashSet<Integer>();
        for (int c : screen(40, 84, 52, 12))
        {
            colours.add(c);
        }
        return colours.size();
    }

    @Test
    public void sealPairClearsTheBoardAndLevelTwoFollowsWithItsBanner() throws Exception
    {
        startLevel();
        press(FIRE);
        waitFor("the level-1 banner", () -> GameCanvas.level.state == 9);
        frames(2);
        assertTrue("the seal pictures", pictureColours() > 2);
        press(FIRE);
        waitFor("play", () -> GameCanvas.level.state == 2);

        // the tiles over the seals and the stacks between them are taken off
        final int[][] cover = {{5, 3, 1}, {5, 3, 2}, {9, 5, 1}, {9, 5, 2}, {7, 3, 0}, {7, 3, 1}, {7, 3, 2}, {7, 5, 0}, {7, 5, 1}, {7, 5, 2}};
        final int[] count = new int[60];
        // Clearing and counting happen in the same gap between frames, so the counts match exactly
        // the board the game sees next.
        between(() -> {
            for (int[] c : cover)
            {
                GameBoard.board[c[0]][c[1]][c[2]] = 0;
            }
            for (int i = 0; i < 990; i++)
            {
                count[tileAt(i)]++;
            }
        });
        int expected = 0;
        // Only types 1 to 42 count; each two tiles of a type are one pair worth 50, e.g. 4 tiles
        // of a type give 2 pairs, 100 points.
        for (int t = 1; t < 43; t++)
        {
            expected += count[t] / 2 * 50;
        }
        assertEquals(43, GameBoard.board[5][3][0]);
        assertEquals(44, GameBoard.board[9][5][0]);
        placeCursorAndSelect(5, 3, 0);
        assertEquals(5, GameScreen.game.firstX);
        placeCursorAndSelect(9, 5, 0);
        waitFor("the board won", () -> GameCanvas.level.state == 3);
        assertEquals(0, GameBoard.board[5][3][0]);
        assertEquals(0, GameBoard.board[9][5][0]);

        // select skips the clearing: every remaining pair goes, 50 points each
        press(FIRE);
        // confirmPending is read reflectively; any reflection error is rethrown unchecked so the
        // wait fails.
        waitFor("the cleared board", () -> {
            try
            {
                return (Boolean) field(GameScreen.class, GameCanvas.level, "confirmPending");
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        for (int i = 0; i < 990; i++)
        {
            assertEquals(0, tileAt(i));
        }
        assertEquals(expected, GameBoard.levelScore);

        press(FIRE);
        waitFor("level 2's banner", () -> GameCanvas.level.state == 9);
        assertEquals(2, GameBoard.currentLevel);
        // The cleared board's points move into the total and the level score starts again at zero.
        assertEquals(expected, GameBoard.totalScore);
        assertEquals(0, GameBoard.levelScore);
        assertEquals(43, GameBoard.board[5][3][0]);
        frames(2);
        assertEquals("a banner with no picture", 1, pictureColours());
        press(FIRE);
        waitFor("play on level 2", () -> GameCanvas.level.state == 2);
        // Byte 0 of the saved game, the level, now reads 2.
        assertEquals(2, savedGame()[0]);
    }
}
