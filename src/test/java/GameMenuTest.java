import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** In-game menu (left soft key in play): resume, sound, help and back, restart, main menu with the game saved. */
public class GameMenuTest extends GameTest
{
    @Test
    public void resumeSoundHelpRestartAndMainMenu() throws Exception
    {
        startGame();
        final byte[][][] start = copyBoard();
        matchPair();
        final byte[][][] played = copyBoard();

        // resume: back to play
        menuRow(0);
        waitFor("play", () -> GameCanvas.level.state == 2);

        // sound: the effects option flips and is stored
        int sound = SaveData.getGameOption(0);
        menuRow(1);
        waitFor("the sound option", () -> SaveData.getGameOption(0) != sound);
        assertEquals(SaveData.getGameOption(0) == 1, GameCanvas.sound.enabled);
        byte[] options = new byte[2];
        assertTrue(SaveData.readRecord("gameoptions", options));
        assertEquals(SaveData.getGameOption(0), options[0]);
        assertEquals(1, GameCanvas.level.state);

        // help, then back to the same board
        press(DOWN);
        press(FIRE);
        waitForMenu(7);
        press(FIRE);
        waitFor("the board again", () -> GameCanvas.mode == GameCanvas.MODE_LEVEL);
        assertTrue(Arrays.deepEquals(played, GameBoard.board));
        assertEquals(1, GameCanvas.level.state);

        // restart: the board as it was dealt, no moves, no points
        press(DOWN);
        press(FIRE);
        waitFor("the restart", () -> GameCanvas.level.state == 2 && GameBoard.moveCount == 0);
        assertTrue(Arrays.deepEquals(start, GameBoard.board));
        assertEquals(0, GameBoard.levelScore);

        // main menu: the game is saved in slot 0 and the menu offers Continue
        matchPair();
        menuRow(4);
        waitForMenu(2);
        byte[] saved = savedGame();
        assertEquals(1, saved[0]);
        assertBoardSaved(saved);
        assertEquals(4, saved[2278]);
    }
}
