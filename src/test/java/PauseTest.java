import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Pausing the MIDlet (the host's pauseApp, as on an incoming call) opens the in-game menu and saves.
 * A canvas hidden and shown again runs on, even within the first second after it was first shown.
 */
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

    @Test
    public void briefHideSoonAfterTheFirstShowResumes() throws Exception
    {
        launch("UNITYLANGUAGE", "EN");
        final GameCanvas canvas = GameCanvas.instance;
        waitFor("the first show", () -> !canvas.hidden);
        // the first show was just now, as when the interruption comes at once
        Field showTime = GameCanvas.class.getDeclaredField("showTime");
        showTime.setAccessible(true);
        showTime.setLong(canvas, System.currentTimeMillis());
        canvas.hideNotify();
        canvas.showNotify();
        assertFalse(canvas.hidden);
        assertFalse((Boolean) field(GameCanvas.class, canvas, "pausedFlag"));
    }
}
