import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Help scrolls both texts to their end; About shows name, version and vendor from the descriptor. */
public class HelpAboutTest extends GameTest
{
    @Test
    public void helpScrollsBothTextsAndAboutShowsDescriptor() throws Exception
    {
        toMainMenu("UNITYLANGUAGE", "EN");
        press(UP);
        press(UP);
        press(UP);
        press(FIRE);
        waitForMenu(7);
        // the down arrow at the bottom shows while the first text or more of the second follows
        int textTop = 15 + 2 * GameCanvas.fontMain.glyphHeight;
        List<int[]> pages = new ArrayList<int[]>();
        while (drawn(56, 153, 20, 7))
        {
            pages.add(screen(0, textTop, GameCanvas.screenWidth, 153 - textTop));
            assertTrue("the help never ends", pages.size() < 10);
            press(DOWN);
        }
        pages.add(screen(0, textTop, GameCanvas.screenWidth, 153 - textTop));
        // the first text takes more than one page, and every page differs
        assertTrue(pages.size() >= 3);
        for (int i = 1; i < pages.size(); i++)
        {
            assertFalse("page " + i, Arrays.equals(pages.get(i - 1), pages.get(i)));
        }
        press(FIRE);
        waitForMenu(2);

        press(UP);
        press(UP);
        press(FIRE);
        waitForMenu(8);
        frames(2);
        Image expected = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        Graphics g = expected.getGraphics();
        GameCanvas.menu.fillBackground(g);
        int h = GameCanvas.fontMain.glyphHeight;
        GameCanvas.fontMain.drawCenteredString(g, GameCanvas.screenWidth >> 1, h, "MahJongQuest");
        GameCanvas.fontMain.drawCenteredString(g, GameCanvas.screenWidth >> 1, 2 * h, "v2.3.4");
        GameCanvas.fontMain.drawCenteredString(g, GameCanvas.screenWidth >> 1, 4 * h, "Test Vendor");
        int[] rgb = new int[GameCanvas.screenWidth * 4 * h];
        expected.getRGB(rgb, 0, GameCanvas.screenWidth, 0, h, GameCanvas.screenWidth, 4 * h);
        assertArrayEquals(rgb, screen(0, h, GameCanvas.screenWidth, 4 * h));
    }
}
