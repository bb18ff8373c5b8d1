/*
 * Canvas base that switches to full-screen mode when constructed and always reports a fixed 132 by
 * 176 size.
 */
import javax.microedition.lcdui.Canvas;

public abstract class FullScreenCanvas extends Canvas
{
    public FullScreenCanvas() {
        this.setFullScreenMode(true);
    }
    
    public int getWidth() {
        return 132;
    }
    
    public int getHeight() {
        return 176;
    }
}
