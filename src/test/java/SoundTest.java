import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * Sound: with option 0 on a match plays its clip through SoundPlayer; with it off nothing plays.
 * Fewer clip slots keep the first clips.
 */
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

        // fewer slots keep the first clips
        byte[][] clips = (byte[][]) field(SoundPlayer.class, GameCanvas.sound, "clips");
        GameCanvas.sound.resizeClips(3);
        assertArrayEquals(Arrays.copyOf(clips, 3), (byte[][]) field(SoundPlayer.class, GameCanvas.sound, "clips"));
        assertFalse(GameCanvas.sound.loadClip(3, "Click"));
    }
}
