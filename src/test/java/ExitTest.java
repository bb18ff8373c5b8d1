import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit question: No returns to the menu, Yes ends the MIDlet. */
public class ExitTest extends GameTest
{
    @Test
    public void noReturnsToMenuYesEndsTheMidlet() throws Exception
    {
        toMainMenu("UNITYLANGUAGE", "EN");
        // the last row of the main menu is Exit
        press(UP);
        press(FIRE);
        waitForMenu(6);
        press(FIRE);
        waitForMenu(2);
        press(UP);
        press(FIRE);
        waitForMenu(6);
        final Thread loop = GameCanvas.instance.thread;
        press(DOWN);
        press(FIRE);
        waitFor("the game loop to end", () -> !loop.isAlive());
        // notifyDestroyed removed the MIDlet from MicroEmulator
        waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getMIDletContext(GameCanvas.midlet) == null);
    }
}
