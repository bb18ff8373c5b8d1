import static org.junit.Assert.*;

import org.junit.Test;

/** Cheat codes: '#' and four digits; 2005 frame rate, 2011 expert mode, 2013 time, 2008 fast, 2012 debug. */
public class CheatCodesTest extends GameTest
{
    @Test
    public void hashAndFourDigitsTriggerTheCodes() throws Exception
    {
        launch("UNITYLANGUAGE", "EN");
        // the splash reads no keys
        waitForMenu(0);
        type("#2005");
        assertTrue(GameCanvas.showFrameRate);
        // without '#' the digits are no code
        type("2005");
        assertTrue(GameCanvas.showFrameRate);
        introToMainMenu();

        // new game: name "A", confirm, then the level opens on its first slide
        newGame();
        assertEquals(570, GameCanvas.level.game.timeLimit);
        type("#2011");
        assertTrue(GameCanvas.isExpertMode());
        assertEquals(420, GameCanvas.level.game.timeLimit);
        type("#2013");
        assertEquals(5, GameBoard.timeLeft);
        type("#2008#2012");
        assertTrue(GameCanvas.isFastMode());
        assertTrue(GameCanvas.isDebug());
        assertEquals(1, GameBoard.currentLevel);
        // once the board runs, fast mode moves on to board 2 and debug ends the board
        press(FIRE);
        waitFor("the fast and debug codes to act", () -> !GameCanvas.isFastMode() && !GameCanvas.isDebug());
        assertEquals(2, GameBoard.currentLevel);
        assertEquals(3, GameCanvas.level.state);
    }
}
