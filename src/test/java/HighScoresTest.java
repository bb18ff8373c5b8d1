/*
 * Checks the high-score table in two steps that run in name order: first through the menu, then
 * directly on HighScoreTable. Test b never launches the game, but it needs GameCanvas.fontMain to
 * encode the name, so it relies on a having run first.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** High scores: the default table is shown; insertScore places, ties and drops, and the record round-trips. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoresTest extends GameTest
{
    @Test
    public void a_defaultTableShown() throws Exception
    {
        toMainMenu("UNITYLANGUAGE", "EN");
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitForMenu(25);
        // Names are stored as font codes, so the expected default name BBB with its 0 end byte is
        // built from the font's code for 'B'.
        byte b = GameCanvas.fontMain.charToCode['B'];
        for (int i = 0; i < 10; i++)
        {
            assertEquals(10000 - 1000 * i, GameMenu.scores.entryScores[i]);
            assertArrayEquals(new byte[] {b, b, b, 0}, Arrays.copyOf(GameMenu.scores.entryNames[i], 4));
        }
        frames(2);
        int h = GameCanvas.fontMain.glyphHeight;
        for (int i = 0; i < 9; i++)
        {
            assertTrue("row " + i, drawn(0, 13 + h * i, GameCanvas.screenWidth, h));
        }
        press(FIRE);
        waitForMenu(2);
    }

    @Test
    public void b_insertScorePlacesTiesBelowDropsLastAndRoundTrips() throws Exception
    {
        HighScoreTable table = new HighScoreTable();
        byte[] name = Arrays.copyOf(GameCanvas.fontMain.encodeText("ABCDEFGHIJKL"), 16);
        // 5000 ties the default entry at 5, so the new one goes below it at 6. That pushes 4000 to
        // 7 and drops 1000, leaving 2000 last.
        assertEquals(6, table.insertScore(name, 5000));
        assertEquals(5000, table.entryScores[5]);
        assertEquals(5000, table.entryScores[6]);
        assertEquals(name[0], table.entryNames[6][0]);
        assertEquals(4000, table.entryScores[7]);
        assertEquals(2000, table.entryScores[9]);
        assertEquals(0, table.insertScore(name, 70000));
        // The table now ends in 3000; a tied 3000 would go below it, off the table.
        assertEquals(-1, table.insertScore(name, 3000));
        assertEquals(3000, table.entryScores[9]);

        // A fresh table reads back the record the inserts stored.
        HighScoreTable stored = new HighScoreTable();
        assertArrayEquals(table.entryScores, stored.entryScores);
        for (int i = 0; i < 10; i++)
        {
            assertArrayEquals(Arrays.copyOf(table.entryNames[i], 12), Arrays.copyOf(stored.entryNames[i], 12));
        }
    }
}
