/*
 * Launches with SOFTKEY_SWAP set: on the main menu (state 2) the left soft key leaves the menu
 * unchanged and the right one opens options (state 3), whose Select label then appears bottom
 * right.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** SOFTKEY_SWAP: the right soft key selects and the Select label moves to the right. */
public class SoftKeySwapTest extends GameTest
{
    @Test
    public void descriptorPropertySwapsSoftKeys() throws Exception
    {
        toMainMenu("UNITYLANGUAGE", "EN", "SOFTKEY_SWAP", "true");
        assertTrue(GameCanvas.swapKeys);
        press(DOWN);
        press(SOFT_LEFT);
        frames(2);
        assertEquals(2, GameMenu.state);
        press(SOFT_RIGHT);
        waitForMenu(3);
        frames(2);
        int w = GameCanvas.fontMain.measureEntry(89);
        int h = GameCanvas.fontMain.glyphHeight;
        // The label box (entry 89's width, glyph height) sits two pixels above the bottom edge and
        // two in from either side.
        int y = GameCanvas.screenHeight - h - 2;
        assertFalse(drawn(2, y, w, h));
        assertTrue(drawn(GameCanvas.screenWidth - w - 2, y, w, h));
    }
}
