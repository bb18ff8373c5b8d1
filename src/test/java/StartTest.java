import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Start: first start asks the language, stores it, and the next start uses it. */
public class StartTest extends GameTest
{
    /** The text bytes of a language table as the resource holds them. */
    static byte[] table(String name) throws Exception
    {
        DataInputStream in = new DataInputStream(StartTest.class.getResourceAsStream(name));
        in.skipBytes(4);
        byte[] text = new byte[in.readShort()];
        in.readShort();
        in.readFully(text);
        in.close();
        return text;
    }

    /** Destroys the running MIDlet and starts it again through MicroEmulator, same record stores. */
    static void restart() throws Exception
    {
        final GameCanvas old = GameCanvas.instance;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("the restarted loop", () -> GameCanvas.instance != old && old.thread == null && GameCanvas.instance.thread != null
                && GameCanvas.instance.thread.isAlive() && GameCanvas.instance.buffer != null);
    }

    /** Launches and goes through the language list (if shown), the splash and the intro to the main menu. */
    static void toMainMenu(String... properties) throws Exception
    {
        launch(properties);
        waitFor("the language list or the splash", () -> GameScreen2.state == 26 || GameScreen2.state == 0);
        if (GameScreen2.state == 26)
        {
            press(FIRE);
        }
        waitForMenu(1);
        press(FIRE);
        waitForMenu(2);
    }

    /** The drawn pixels of a rectangle, read while the game loop sleeps between frames. */
    static int[] screen(int x, int y, int w, int h) throws Exception
    {
        waitFor("the loop to sleep", () -> GameCanvas.instance.thread.getState() == Thread.State.TIMED_WAITING);
        int[] rgb = new int[w * h];
        GameCanvas.instance.buffer.getRGB(rgb, 0, w, x, y, w, h);
        return rgb;
    }

    /** True when some pixel of the drawn rectangle differs from the menu background. */
    static boolean drawn(int x, int y, int w, int h) throws Exception
    {
        for (int c : screen(x, y, w, h))
        {
            if ((c & 0xFFFFFF) != 6051458)
            {
                return true;
            }
        }
        return false;
    }

    @Test
    public void firstStartAsksLanguageThenSplashIntroMenuAndNextStartUsesIt() throws Exception
    {
        launch();
        waitForMenu(26);
        assertTrue(GameCanvas.firstTime);
        press(DOWN);
        press(FIRE);
        waitForMenu(0);
        byte[] stored = new byte[1];
        assertTrue(SaveData.readRecord("firstTime", stored));
        assertEquals(1, stored[0]);
        assertEquals(1, GameCanvas.language);
        assertArrayEquals(table("/fr.dat"), GameCanvas.fontMain.textData);
        waitForMenu(1);
        press(FIRE);
        waitForMenu(2);

        restart();
        assertEquals(0, GameScreen2.state);
        assertFalse(GameCanvas.firstTime);
        assertEquals(1, GameCanvas.language);
        assertArrayEquals(table("/fr.dat"), GameCanvas.fontMain.textData);
        waitForMenu(1);
        press(FIRE);
        waitForMenu(2);
    }
}
