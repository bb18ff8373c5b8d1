import static org.junit.Assert.*;

import org.junit.Test;

/** Start: first start asks the language, stores it, and the next start uses it. */
public class StartTest extends GameTest
{
    @Test
    public void firstStartAsksLanguageThenSplashIntroMenuAndNextStartUsesIt() throws Exception
    {
        launch();
        waitForMenu(26);
        assertTrue(GameCanvas.firstTime);
        press(DOWN);
        press(FIRE);
        waitForMenu(0);
        assertLanguage(1, "/fr.dat");
        introToMainMenu();

        restart();
        assertEquals(0, GameMenu.state);
        assertFalse(GameCanvas.firstTime);
        assertLanguage(1, "/fr.dat");
        introToMainMenu();
    }
}
