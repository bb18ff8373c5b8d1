import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** New game: multi-tap name entry, an empty name refused, loading, level 1 generated and stored in slot 0. */
public class NewGameTest extends GameTest
{
    static String typedName() throws Exception
    {
        return field(GameMenu.class, null, "nameBuffer").toString();
    }

    @Test
    public void nameEntryLoadingAndLevelOneStoredUnderTheName() throws Exception
    {
        toMainMenu("UNITYLANGUAGE", "EN");
        press(FIRE);
        waitForMenu(12);
        // 2 twice cycles A to B in place, 3 appends D, the right soft key deletes
        type("22");
        assertEquals("B", typedName());
        press('3');
        assertEquals("BD", typedName());
        press(SOFT_RIGHT);
        assertEquals("B", typedName());
        // once the multi-tap time has passed, the same key appends
        frames(14);
        press('2');
        assertEquals("BA", typedName());
        type("9999");
        assertEquals("BAZ", typedName());
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        assertEquals("", typedName());

        // an empty name is refused: the field takes the focus again
        press(DOWN);
        assertEquals(1, field(GameMenu.class, GameCanvas.menu, "selectedIndex"));
        press(FIRE);
        assertEquals(12, GameMenu.state);
        assertEquals(0, field(GameMenu.class, GameCanvas.menu, "selectedIndex"));
        assertFalse(SaveData.readRecord("name0", new byte[16]));

        type("44");
        frames(14);
        press('4');
        assertEquals("HG", typedName());
        press(DOWN);
        press(FIRE);
        // the loading text shows for a few frames before the level starts
        assertEquals(34, GameMenu.state);
        waitFor("the level", () -> GameCanvas.mode == GameCanvas.MODE_LEVEL && GameCanvas.level.state == 12);

        byte[] name = new byte[16];
        assertTrue(SaveData.readRecord("name0", name));
        assertArrayEquals(Arrays.copyOf(GameCanvas.fontNumbers.encodeText("HG"), 16), name);

        // level 1: every placeholder of 1.dat holds a generated tile, stored as game0
        assertEquals(1, GameBoard.currentLevel);
        assertEquals(5, GameBoard.lives);
        assertEquals(570, GameBoard.timeLeft);
        byte[] layout = new byte[990];
        java.io.InputStream in = NewGameTest.class.getResourceAsStream("/1.dat");
        for (int i = 0, c; i < 990 && (c = in.read()) >= 0;)
        {
            if (c >= '0')
            {
                layout[i++] = (byte) (c - '0');
            }
        }
        in.close();
        byte[] saved = savedGame();
        assertEquals(1, saved[0]);
        assertEquals(570, word(saved, 3));
        assertEquals(5, saved[2287]);
        for (int z = 0; z < 6; z++)
        {
            for (int y = 0; y < 11; y++)
            {
                for (int x = 0; x < 15; x++)
                {
                    int i = x + 15 * y + 165 * z;
                    byte t = GameBoard.board[x][y][z];
                    assertEquals("saved cell " + i, t, saved[7 + i]);
                    if (layout[i] == 45)
                    {
                        assertTrue("generated cell " + i + ": " + t, t >= 1 && t <= 42);
                    }
                    else
                    {
                        assertEquals(layout[i], t);
                    }
                }
            }
        }

        // the slide, then the banner, then play on the centred cursor
        toPlay();
        assertEquals(1, GameBoard.currentLevel);
        assertEquals(-1, GameScreen.game.firstX);
    }
}
