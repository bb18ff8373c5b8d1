import static org.junit.Assert.*;

import org.junit.Test;

/** Options: the sound and music rows toggle and are stored; the language row switches the text table. */
public class OptionsTest extends GameTest
{
    static void waitOptions(final int sound, final int music) throws Exception
    {
        final byte[] stored = new byte[2];
        waitFor("stored options " + sound + ", " + music, () -> SaveData.readRecord("gameoptions", stored)
                && stored[0] == sound && stored[1] == music);
    }

    @Test
    public void togglesAreStoredAndLanguageRowSwitchesText() throws Exception
    {
        // no stored language: the list is shown, so the options get the language row
        StartTest.toMainMenu();
        assertTrue(GameCanvas.languageFallback);
        press(DOWN);
        press(FIRE);
        waitForMenu(3);
        press(FIRE);
        waitOptions(1, 0);
        press(DOWN);
        press(FIRE);
        waitOptions(1, 1);
        press(UP);
        press(FIRE);
        waitOptions(0, 1);
        assertEquals(3, GameScreen2.state);

        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitForMenu(23);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitFor("Italian", () -> GameCanvas.language == 2);
        waitForMenu(23);
        assertArrayEquals(StartTest.table("/it.dat"), GameCanvas.fontMain.textData);
        byte[] stored = new byte[1];
        assertTrue(SaveData.readRecord("firstTime", stored));
        assertEquals(2, stored[0]);
    }
}
