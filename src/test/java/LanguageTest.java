import static org.junit.Assert.*;

import org.junit.Test;

/** UNITYLANGUAGE picks the language; against a stored choice the first match in EN, FR, IT, DE, ES wins. */
public class LanguageTest extends GameTest
{
    @Test
    public void descriptorLanguageThenFirstMatchInOrderWins() throws Exception
    {
        launch("UNITYLANGUAGE", "IT");
        // no language list on a first start with the property
        assertEquals(0, GameMenu.state);
        assertLanguage(2, "/it.dat");
        // launching again restarts the MIDlet with the same record stores
        launch("UNITYLANGUAGE", "FR");
        assertLanguage(1, "/fr.dat");
        // the stored FR comes before DE
        launch("UNITYLANGUAGE", "DE");
        assertLanguage(1, "/fr.dat");
        waitForMenu(1);
    }
}
