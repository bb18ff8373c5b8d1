import static org.junit.Assert.*;

import org.junit.Test;

/** Options: the sound and music rows toggle and are stored; the language row switches the text table. */
public class OptionsTest extends GameTest
{
    @Test
    public void togglesAreStoredAndLanguageRowSwitchesText() throws Exception
    {
        // no stored language: the list is shown, so the options get the language row
        toMainMenu();
        assertTrue(GameCanvas.languageFallback);
        openOptionsAndTurnSoundOn();
        press(DOWN);
        press(FIRE);
        waitForStoredOptions(1, 1);
        press(UP);
        press(FIRE);
        waitForStoredOptions(0, 1);
        assertEquals(3, GameMenu.state);

        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitForMenu(23);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitFor("Italian", () -> GameCanvas.language == 2);
        waitForMenu(23);
        assertLanguage(2, "/it.dat");
    }
}
