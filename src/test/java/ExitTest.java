import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Exit from the menu: the goodbye screen, then the MIDlet is destroyed. */
public class ExitTest extends GameDriver {
    @Test
    public void exitSaysGoodbyeThenDestroysTheMidlet() throws InterruptedException {
        start("en");
        toMenu();
        choose(1);
        until(9, 2);
        until(10, 25);
        frame();
        assertNull("the render loop ends", screen.thread);
    }
}
