import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.microemu.app.Headless;

/** UNITYLANGUAGE picks the language; against a stored choice the first match in EN, FR, IT, DE, ES wins. */
public class LanguageTest extends GameTest
{
    static File jad;

    /** Starts (or restarts, keeping the record stores) with the given UNITYLANGUAGE. */
    static void start(String language) throws Exception
    {
        if (jad == null)
        {
            jad = File.createTempFile("language", ".jad");
            jad.deleteOnExit();
        }
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: MahJongQuest, , MahJongQuest\nMIDlet-Name: MahJongQuest\n"
                + "MIDlet-Vendor: Test Vendor\nMIDlet-Version: 2.3.4\nUNITYLANGUAGE: " + language + "\n");
        out.close();
        if (GameCanvas.instance == null)
        {
            Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(),
                    "MahJongQuest"});
            waitFor("the game loop", () -> GameCanvas.instance != null && GameCanvas.instance.thread != null
                    && GameCanvas.instance.thread.isAlive() && GameCanvas.instance.buffer != null);
        }
        else
        {
            StartTest.restart();
        }
    }

    static void assertLanguage(int index, String table) throws Exception
    {
        byte[] stored = new byte[1];
        assertTrue(SaveData.readRecord("firstTime", stored));
        assertEquals(index, stored[0]);
        assertEquals(index, GameCanvas.language);
        assertArrayEquals(StartTest.table(table), GameCanvas.fontMain.textData);
    }

    @Test
    public void descriptorLanguageThenFirstMatchInOrderWins() throws Exception
    {
        start("IT");
        // no language list on a first start with the property
        assertEquals(0, GameScreen2.state);
        assertLanguage(2, "/it.dat");
        start("FR");
        assertLanguage(1, "/fr.dat");
        // the stored FR comes before DE
        start("DE");
        assertLanguage(1, "/fr.dat");
        waitForMenu(1);
    }
}
