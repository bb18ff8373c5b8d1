import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Pausing the MIDlet (the host's pauseApp, as on an incoming call) opens the in-game menu and saves. */
public class PauseTest extends GameTest
{
    @Test
    public void pauseOpensTheMenuAndSaves() throws Exception
    {
        startGame();
        matchPair();

        // MicroEmulator pauses the MIDlet this way when its window is minimised
        MIDletBridge.getMIDletAccess(GameCanvas.midlet).pauseApp();
        waitFor("the in-game menu", () -> GameCanvas.level.state == 1);
        byte[] saved = new byte[2298];
        waitFor("the save", () -> SaveData.readRecord("game0", saved) && saved[2278] == 4);
        assertBoardSaved(saved);
        assertEquals(GameBoard.timeLeft, word(saved, 3));
    }
}
