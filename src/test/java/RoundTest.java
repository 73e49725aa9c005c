/*
 * Plays rounds from the menu and checks the crosshair, scrolling, shooting and reloading by
 * reading fields of Game and screen and by counting pixels of the shell colour. A new round starts
 * before each test. The crosshair moves 16 pixels per press. While the landscape can still scroll,
 * left and right move layers 0 to 3 instead and keep the crosshair at x 88. Each test ends in
 * leave, which expects the menu again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** A round from the menu: crosshair and scrolling, shooting, reloading, leaving. */
public class RoundTest extends GameDriver {
    /**
     * With 10 shots, pixels(188, 80, SHELL) counts 60, which is 6 per shell, so the shot count can
     * be checked on screen.
     */
    static final int SHELL = 0xd02020;

    @BeforeClass
    public static void startGame() throws InterruptedException {
        start("en");
    }

    @Before
    public void newGame() {
        toMenu();
        choose(0);
        until(11, 5);
    }

    @Test
    public void aNewGameHasTenShotsTheClockAndAScrollingLandscape() {
        assertEquals(10, Game.shotsLeft);
        assertEquals("1:30", Game.timeText);
        assertEquals(10 * 6, pixels(188, 80, SHELL));
        assertEquals(88, screen.cursorX);
        press(up);
        assertEquals(104 - 16, screen.cursorY);
        int[] before = screen.layerOffsets.clone();
        press(right);
        assertEquals("the crosshair stays in the middle", 88, screen.cursorX);
        for (int layer = 0; layer < 4; layer++)
            assertEquals(before[layer] + GameCanvasScreen.barStepValues[layer], screen.layerOffsets[layer]);
        assertEquals("layer 4 does not scroll", 0, screen.layerOffsets[4]);
        for (int i = 0; i < 30; i++)
            press(right);
        assertEquals("at the end the crosshair goes to the edge", 175, screen.cursorX);
        // Subtraction binds before the shift, so the bound is (barMaxValues[0] - 176) * 8.
        assertTrue(screen.layerOffsets[0] <= GameCanvasScreen.barMaxValues[0] - 176 << 3);
        press(left);
        assertEquals(175 - 16, screen.cursorX);
        leave('#');
    }

    @Test
    public void aHitScoresWithARisingLabelAMissOnlyCostsTheShot() {
        int[] duck = aimAtDuck();
        // keyPressed and keyReleased are split here, each followed by a frame, so the hit is
        // checked before the release and the ejected shell after it.
        screen.keyPressed(fire);
        frame();
        assertEquals(1, duck[7]);
        assertEquals(10, Game.score);
        assertEquals(10, duck[10]);
        assertEquals("the label rises", 2, duck[11]);
        assertEquals(9, Game.shotsLeft);
        screen.keyReleased(fire);
        frame();
        assertEquals(9 * 6, pixels(188, 80, SHELL));
        assertTrue("the ejected shell turns above the row", pixels(175, 80, 0xa61919) > 0);
        // Moving the crosshair up to y 10 or less takes it off the duck, so the next shot is
        // expected to miss.
        while (screen.cursorY > 10)
            press(up);
        press(fire);
        assertEquals(8, Game.shotsLeft);
        assertEquals(10, Game.score);
        while (Game.shotsLeft > 0)
            press(fire);
        // One more FIRE with no shots left must change neither the shot count nor the score.
        press(fire);
        assertEquals("no shot left: FIRE only clicks", 0, Game.shotsLeft);
        assertEquals(10, Game.score);
        leave('*');
    }

    @Test
    public void reloadingGivesTenShotsForFivePointsNeverBelowZero() {
        // The keys -7, '1' and '3' each reload 10 shots for 5 points. A score of 12 becomes 7 and
        // then 2, while a score of 0 stays 0.
        press(fire);
        press(-7);
        assertEquals(10, Game.shotsLeft);
        assertEquals(0, Game.score);
        Game.score = 12;
        press(fire);
        press('1');
        assertEquals(10, Game.shotsLeft);
        assertEquals(7, Game.score);
        press('3');
        assertEquals(2, Game.score);
        leave('#');
    }

    static void leave(int key) {
        // Whether the key is # or *, the test expects the menu (state 3) again with Game.isTopRank
        // false.
        press(key);
        until(3, 3);
        assertFalse(Game.isTopRank);
    }
}
