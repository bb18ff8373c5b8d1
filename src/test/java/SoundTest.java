import static org.junit.Assert.*;

import org.junit.Test;

/** Sound: with option 0 on a match plays its clip through SoundPlayer; with it off nothing plays. */
public class SoundTest extends GameTest
{
    static int loadedClip() throws Exception
    {
        return (Integer) field(SoundPlayer.class, GameCanvas.sound, "loadedIndex");
    }

    @Test
    public void matchPlaysItsClipOnlyWithSoundOn() throws Exception
    {
        toMainMenu("UNITYLANGUAGE", "EN");
        // Options, sound row on, back
        openOptionsAndTurnSoundOn();
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitForMenu(2);

        newGame();
        assertTrue(GameCanvas.sound.enabled);
        toPlay();
        matchPair();
        // the first pair of a board has no repeat bonus: PairMatched1 (clip 7)
        assertEquals(7, loadedClip());
        assertTrue(GameCanvas.sound.playing);
        assertNotNull(GameCanvas.sound.player);

        // the in-game menu's sound row turns it off
        menuRow(1);
        waitForStoredOptions(0, 0);
        press(UP);
        press(FIRE);
        waitFor("play", () -> GameCanvas.level.state == 2);
        assertFalse(GameCanvas.sound.enabled);
        matchPair();
        assertEquals(-1, loadedClip());
        assertFalse(GameCanvas.sound.playing);
        assertNull(GameCanvas.sound.player);
    }
}
