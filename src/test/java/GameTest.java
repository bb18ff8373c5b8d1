import java.io.File;
import java.io.FileWriter;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet under MicroEmulator's headless runner in this JVM and drives it through the
 * canvas as the phone does: keys go to keyPressed/keyReleased between two frames of the game's
 * own loop. Surefire gives each test class a JVM of its own, so the statics start fresh.
 */
public abstract class GameTest
{
    public static final int SOFT_LEFT = -1;
    public static final int SOFT_RIGHT = -4;
    public static final int UP = -1005;
    public static final int DOWN = -1006;
    public static final int LEFT = -1007;
    public static final int RIGHT = -1008;
    public static final int FIRE = -1009;

    /** Starts the MIDlet with the descriptor properties given as name, value pairs. */
    public static void launch(String... properties) throws Exception
    {
        File jad = File.createTempFile("test", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: MahJongQuest, , MahJongQuest\nMIDlet-Name: MahJongQuest\n"
                + "MIDlet-Vendor: Test Vendor\nMIDlet-Version: 2.3.4\n");
        for (int i = 0; i < properties.length; i += 2)
        {
            out.write(properties[i] + ": " + properties[i + 1] + "\n");
        }
        out.close();
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(),
                "MahJongQuest"});
        waitFor("the game loop", new Condition() {
            public boolean holds() {
                GameCanvas canvas = GameCanvas.instance;
                return canvas != null && canvas.thread != null && canvas.thread.isAlive()
                        && canvas.buffer != null;
            }
        });
    }

    public interface Condition
    {
        boolean holds();
    }

    /** Waits up to ten seconds for the condition, failing the test when it never holds. */
    public static void waitFor(String what, Condition condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Lets the game loop run the given number of frames (83 ms each). */
    public static void frames(int count) throws InterruptedException
    {
        Thread.sleep(count * 90L);
    }

    /** Presses and releases a key while the loop sleeps between frames, then lets two frames run. */
    public static void press(int keyCode) throws InterruptedException
    {
        waitFor("the loop to sleep", new Condition() {
            public boolean holds() {
                return GameCanvas.instance.thread.getState() == Thread.State.TIMED_WAITING;
            }
        });
        GameCanvas.instance.keyPressed(keyCode);
        GameCanvas.instance.keyReleased(keyCode);
        frames(2);
    }

    /** Presses the keys of the given characters ('0'-'9', '*', '#') in turn. */
    public static void type(String keys) throws InterruptedException
    {
        for (int i = 0; i < keys.length(); i++)
        {
            press(keys.charAt(i));
        }
    }

    /** Waits until the menu screen reaches the given state. */
    public static void waitForMenu(final int state) throws InterruptedException
    {
        waitFor("menu state " + state, new Condition() {
            public boolean holds() {
                return GameCanvas.mode == GameCanvas.MODE_MENU && GameScreen2.state == state;
            }
        });
    }

    /** The ARGB pixel the canvas last drew at x, y. */
    public static int pixel(int x, int y)
    {
        int[] rgb = new int[1];
        GameCanvas.instance.buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }
}
