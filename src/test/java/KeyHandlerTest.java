/*
 * Checks the bits KeyHandler sets for each key code. Each check clears the pressed mask, calls
 * keyPressed directly and reads the static mask. The MIDlet is paused first so no frame clears the
 * mask before it is read.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** KeyHandler: the bits each key code sets. */
public class KeyHandlerTest extends GameTest
{
    static int bits(int code)
    {
        GameCanvas.input.clearPressedMask();
        GameCanvas.instance.keyPressed(code);
        return KeyHandler.pressedMask;
    }

    @Test
    public void keyCodesSetTheirBits() throws Exception
    {
        launch("UNITYLANGUAGE", "EN");
        // pausing the MIDlet stops the frames that clear the mask
        GameCanvas.midlet.pauseApp();
        waitFor("the pause to be handled", () -> GameCanvas.menuInterrupt);
        frames(2);

        assertEquals(0x20000, bits(SOFT_LEFT));
        assertEquals(0x40000, bits(SOFT_RIGHT));
        GameCanvas.swapKeys = true;
        assertEquals(0x40000, bits(SOFT_LEFT));
        assertEquals(0x20000, bits(SOFT_RIGHT));
        GameCanvas.swapKeys = false;

        // The digit keys share the arrow and fire bits: '2' 0x01 as UP, '8' 0x02 as DOWN, '4' 0x04
        // as LEFT, '5' 0x10 as FIRE.
        assertEquals(0x201, bits('2'));
        assertEquals(0x804, bits('4'));
        assertEquals(0x1010, bits('5'));
        assertEquals(0x8002, bits('8'));
        assertEquals(0x40, bits('0'));
        assertEquals(0x80, bits('#'));
        assertEquals(0x20, bits('*'));
        assertEquals(0x100001, bits(UP));
        assertEquals(0x200002, bits(DOWN));
        assertEquals(0x400004, bits(LEFT));
        assertEquals(0x800008, bits(RIGHT));
        assertEquals(0x10000010, bits(FIRE));
        assertEquals(0x10000010, bits(-5));

        // bits() never releases, so LEFT is still held; releasing it leaves the held mask empty.
        assertEquals(0x04, KeyHandler.heldMask & 0x04);
        GameCanvas.instance.keyReleased(LEFT);
        assertEquals(0, KeyHandler.heldMask);
    }
}
