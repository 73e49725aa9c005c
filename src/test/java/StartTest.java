/*
 * Starts the game under en-GB and follows it from the splash (state 0) through state 1 to the
 * menu. It checks the first string, that the first active object's x grows over ten frames, and
 * that nothing was logged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start as the emulator does it, with the English locale readable. */
public class StartTest extends GameDriver {
    @Test
    public void startShowsSplashLoadingThenTheEnglishMenuWithBirdsFlying() throws InterruptedException {
        start("en-GB");
        assertEquals("splash", 0, screen.state);
        until(1, 30);
        until(3, 10);
        assertEquals("New game", GameCanvasScreen.getString(0));
        frames(2);
        int[] bird = (int[]) Game.activeObjects.elementAt(0);
        int x = bird[2];
        frames(10);
        assertTrue("the bird moves right", bird[2] > x);
        assertTrue(GameCanvasScreen.errorLog.isEmpty());
    }

}
