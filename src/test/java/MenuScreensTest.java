/*
 * Opens menu entries by index under the en-GB locale and checks the screens behind them: the help
 * pages, two key-holds on the help screen, and the error screen. The error test sets entry 0 of
 * resource 2 to null, so the next frame fails and the error log opens. It then unloads the
 * resource and checks both ways out of the error screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Help and the error screen, with the English locale readable. */
public class MenuScreensTest extends GameDriver {
    @BeforeClass
    public static void startGame() throws InterruptedException {
        start("en-GB");
    }

    @Test
    public void helpPagesForwardAndTheLastPagesOkReturnsToTheMenu() {
        toMenu();
        choose(4);
        until(7, 2);
        press(fire);
        assertEquals("next page", 7, screen.state);
        // This loop is capped at five more presses, so a help screen that never returns to the
        // menu fails the assertion below instead of looping forever.
        for (int i = 0; i < 5 && screen.state == 7; i++)
            press(fire);
        assertEquals(3, screen.state);
    }

    @Test
    public void holdingZeroTogglesTheFrameTimeAndNineOpensTheDeviceInfo() {
        toMenu();
        choose(4);
        until(7, 2);
        // The pixel sum is taken before and after the hold; any change in that corner is read as
        // the frame time now being drawn.
        int before = topMiddle();
        hold('0', 41);
        frame();
        assertNotEquals("frame time drawn in the corner", before, topMiddle());
        hold('0', 41);
        frame();
        hold('9', 41);
        until(23, 2);
        frame();
        assertTrue(screen.stringVars[0].contains("w: "));
        press(fire);
        until(3, 2);
    }

    @Test
    public void anErrorShowsTheLogOkGoesBackAndTheRightKeyExits() {
        toMenu();
        GameCanvasScreen.getResource(2)[0] = null;
        frame();
        until(20, 2);
        GameCanvasScreen.unloadResource(2);
        frame();
        assertTrue(screen.stringVars[0].startsWith("gi: l=2, i=0"));
        // The log can run over several pages, so up to twenty presses of FIRE page through it
        // before the screen returns to the menu.
        for (int page = 0; page < 20 && screen.state == 20; page++)
            press(fire);
        until(3, 2);
        GameCanvasScreen.getResource(2)[0] = null;
        until(20, 2);
        GameCanvasScreen.unloadResource(2);
        // On the error screen the -7 key leads to state 9 rather than to the menu.
        press(-7);
        until(9, 2);
    }

    /**
     * Sums the RGB of a 40 by 10 pixel block at x 68, y 0 of the driver's image, with alpha masked
     * off so that only colour changes count.
     */
    static int topMiddle() {
        int[] rgb = new int[40 * 10];
        image.getRGB(rgb, 0, 40, 68, 0, 40, 10);
        int sum = 0;
        for (int p : rgb)
            sum += p & 0xFFFFFF;
        return sum;
    }
}
