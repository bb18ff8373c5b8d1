import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** BitmapFont: writeNumber's digits and terminator, measureFrom's stops, centring of a later line. */
public class BitmapFontTest extends GameTest
{
    @Test
    public void writeNumberAndMeasureFrom() throws Exception
    {
        launch("UNITYLANGUAGE", "EN");
        BitmapFont font = GameCanvas.fontMain;
        byte[] c = font.charToCode;
        byte[] buffer = new byte[12];
        Arrays.fill(buffer, (byte) 99);
        assertEquals(4, font.writeNumber(-305, buffer, 0));
        assertArrayEquals(new byte[] {c['-'], c['3'], c['0'], c['5'], 0}, Arrays.copyOf(buffer, 5));
        assertEquals(1, font.writeNumber(0, buffer, 0));
        assertArrayEquals(new byte[] {c['0'], 0}, Arrays.copyOf(buffer, 2));
        // a second number continues over the terminator the first one left
        assertEquals(9, font.writeNumber(1200000, buffer, font.writeNumber(12, buffer, 0)));
        assertArrayEquals(font.encodeText("121200000"), Arrays.copyOf(buffer, 10));

        int a = font.measure(new byte[] {c['A']});
        int b = font.measure(new byte[] {c['B']});
        assertEquals(a + font.spaceWidth + b, font.measure(new byte[] {c['A'], 2, c['B']}));
        // a line break or the terminator ends the measure
        assertEquals(a + b, font.measureFrom(new byte[] {c['A'], c['B'], 1, c['A']}, 0));
        assertEquals(a, font.measureFrom(new byte[] {c['B'], c['A'], 0, c['B']}, 1));
        assertEquals(0, font.measureFrom(new byte[] {c['A'], 1}, 1));
    }

    /** The pixels of one centred line drawn from startLine of the text on black. */
    static int[] drawnLine(BitmapFont font, byte[] text, int startLine)
    {
        Image image = Image.createImage(132, font.glyphHeight);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 132, font.glyphHeight);
        font.drawSegment(g, 66, 0, startLine, startLine + 1, text, 0, true, font.glyphHeight);
        int[] rgb = new int[132 * font.glyphHeight];
        image.getRGB(rgb, 0, 132, 0, 0, 132, font.glyphHeight);
        return rgb;
    }

    @Test
    public void laterLineIsCentredOnItsOwnWidth() throws Exception
    {
        launch("UNITYLANGUAGE", "EN");
        BitmapFont font = GameCanvas.fontMain;
        byte[] c = font.charToCode;
        int[] alone = drawnLine(font, new byte[] {c['I'], 0}, 0);
        assertTrue(Arrays.stream(alone).anyMatch(p -> (p & 0xFFFFFF) != 0));
        // a wide first line is skipped: the second is placed as if drawn alone
        assertArrayEquals(alone, drawnLine(font, new byte[] {c['W'], c['W'], c['W'], 1, c['I'], 0}, 1));
    }
}
