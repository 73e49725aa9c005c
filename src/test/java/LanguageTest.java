/*
 * Starts the MIDlet with no locale, picks German, goes back to the language menu (state 2), picks
 * English, and checks string 0 after each choice.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Without a readable locale the language menu comes first. */
public class LanguageTest extends GameDriver {
    @Test
    public void theLanguageMenuGivesGermanOrEnglish() throws InterruptedException {
        start(null);
        until(2, 40);
        choose(39);
        until(3, 2);
        assertEquals("Neues Spiel", GameCanvasScreen.getString(0));
        screen.setState(2);
        frame();
        choose(40);
        until(3, 2);
        assertEquals("New game", GameCanvasScreen.getString(0));
    }
}
