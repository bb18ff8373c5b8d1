import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Pausing the MIDlet (the host's pauseApp, as on an incoming call) opens the in-game menu and saves. */
public class PauseTest extends BoardKeys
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
        for (int i = 0; i < 990; i++)
        {
            assertEquals(board()[i % 15][i / 15 % 11][i / 165], saved[7 + i]);
        }
        assertEquals(GameBoard.timeLeft, (saved[3] << 24) | (saved[4] & 0xFF) << 16 | (saved[5] & 0xFF) << 8 | (saved[6] & 0xFF));
    }
}
