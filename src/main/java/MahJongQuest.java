import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MahJongQuest: MIDlet entry point for the Mahjong Quest game on J2ME.
 *
 * Manages the lifecycle of the game canvas (GameCanvas) and detects
 * whether the game runs inside a Unity game lobby.
 */
public class MahJongQuest extends MIDlet
{
    private Display display;
    private GameCanvas gameCanvas;

    /**
     * True when running inside a Unity game lobby.
     * Detected via the "PCS-Game-Lobby-URI" application property.
     */
    public static boolean unityEnabled = false;

    /**
     * True when the Cheats flag is set in the application descriptor.
     * Controlled by the Cheats attribute in the JAD/JAR file.
     */
    public static boolean cheatsEnabled = false;

    private boolean pendingShow = false;

    /**
     * Constructor: detects Unity mode and obtains the Display instance.
     */
    public MahJongQuest()
    {
        // Only whether the property is present matters; its value is never read here.
        String lobbyURI = getAppProperty("PCS-Game-Lobby-URI");
        unityEnabled = lobbyURI != null;

        // Cheats flag, read from the Cheats attribute in the JAD/JAR
        String cheatsProp = getAppProperty("Cheats");
        // Any value of the Cheats attribute turns cheats on; only its absence leaves them off.
        cheatsEnabled = cheatsProp != null;

        Logger.log("Unity Enabled = " + unityEnabled);
        display = Display.getDisplay(this);
    }

    /**
     * Called when the application starts or is resumed from a paused state.
     * Creates and starts the GameCanvas and its background thread if not yet initialized.
     */
    public void startApp() throws MIDletStateChangeException
    {
        // Any Throwable from setup is printed and swallowed, so startApp does not pass it on.
        try
        {
            // The canvas and its loop thread are built once, and a resume after pauseApp reuses
            // them.
            if (gameCanvas == null)
            {
                gameCanvas = new GameCanvas(this);
                gameCanvas.start();
            }
            if(pendingShow)
            {
                showGameCanvas();
            }
            pendingShow=false;
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Sets the display to show the GameCanvas.
     * Calls itself again while a show is pending.
     */
    public void showGameCanvas()
    {
        display.setCurrent(gameCanvas);
        if(pendingShow)
        {
            showGameCanvas();
        }
    }

    /**
     * Called when the application is paused (e.g., an incoming call or home screen).
     * Signals the GameCanvas to pause its game loop.
     */
    public void pauseApp()
    {
        if (gameCanvas != null)
            gameCanvas.pause();
    }

    /**
     * Called when the application is being terminated or the device needs resources back.
     *
     * @param unconditional  true if the MIDlet must be destroyed unconditionally;
     *                       false if it may throw MIDletStateChangeException to postpone
     */
    public void destroyApp(boolean unconditional)
    {
        // destroyGame blocks until the game loop thread has finished its teardown; clearing the
        // field then drops the canvas.
        if(gameCanvas != null)
        {
            gameCanvas.shutdownContext();
            gameCanvas.destroyGame();
            gameCanvas = null;
        }
    }
}
