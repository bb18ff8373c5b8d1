import static org.junit.Assert.*;

import org.junit.Test;

/** Sound: with option 0 on a match plays its clip through SoundPlayer; with it off nothing plays. */
public class SoundTest extends GameTest
{
    static void matchAPair() throws Exception
    {
        int[] p = PlayTest.freePair();
        NewGameTest.select(p[0], p[1], p[2]);
        NewGameTest.select(p[3], p[4], p[5]);
        assertEquals(0, GameBoard.board[p[3]][p[4]][p[5]]);
        waitFor("play", () -> GameCanvas.level.state == 2);
    }

    static int loadedClip() throws Exception
    {
        return (Integer) NewGameTest.field(SoundPlayer.class, GameCanvas.sound, "loadedIndex");
    }

    static void storedOption(final int sound) throws Exception
    {
        final byte[] stored = new byte[2];
        waitFor("stored sound option " + sound, () -> SaveData.readRecord("gameoptions", stored) && stored[0] == sound);
    }

    @Test
    public void matchPlaysItsClipOnlyWithSoundOn() throws Exception
    {
        StartTest.toMainMenu("UNITYLANGUAGE", "EN");
        // Options, sound row on, back
        press(DOWN);
        press(FIRE);
        waitForMenu(3);
        press(FIRE);
        storedOption(1);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitForMenu(2);

        NewGameTest.newGame();
        assertTrue(GameCanvas.sound.enabled);
        NewGameTest.toPlay();
        matchAPair();
        // the first pair of a board has no repeat bonus: PairMatched1 (clip 7)
        assertEquals(7, loadedClip());
        assertTrue(GameCanvas.sound.playing);
        assertNotNull(GameCanvas.sound.player);

        // the in-game menu's sound row turns it off
        press(SOFT_LEFT);
        waitFor("the game menu", () -> GameCanvas.level.state == 1);
        press(DOWN);
        press(FIRE);
        storedOption(0);
        press(UP);
        press(FIRE);
        waitFor("play", () -> GameCanvas.level.state == 2);
        assertFalse(GameCanvas.sound.enabled);
        matchAPair();
        assertEquals(-1, loadedClip());
        assertFalse(GameCanvas.sound.playing);
        assertNull(GameCanvas.sound.player);
    }
}
