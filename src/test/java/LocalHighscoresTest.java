/*
 * Checks the local highscore flow by playing whole rounds through GameDriver's helpers.
 * Game.highscoreValues is seeded before a round, so its score either misses the seven shown rows
 * or takes the seventh one. The test then follows the screen states from game over, through
 * multi-tap name entry, to the list (state 5) and back to the menu (state 3). One test restarts
 * the screen at state 0 to prove that the list and the last name are read back from RMS.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The end of a round, the name entry and the local list kept in RMS. */
public class LocalHighscoresTest extends GameDriver {
    @BeforeClass
    public static void startGame() throws InterruptedException {
        start("en");
    }

    @Test
    public void withoutARecordGameOverLeadsToTheList() {
        toMenu();
        Game.highscoreValues = new int[] { 9000, 8000, 7000, 6000, 5000, 4000, 3000, 0, 0, 0 };
        playUntilTimeIsUp();
        assertEquals("game over", 22, screen.varTable[12]);
        press(fire);
        until(5, 2);
        press(fire);
        until(3, 2);
    }

    @Test
    public void aRecordIsNamedByMultiTapShownBlinkingAndKeptInRms() {
        toMenu();
        // The seventh row holds -1, which is below any score a round can end with, so the test
        // expects the new name to land in that row.
        Game.highscoreValues = new int[] { 300, 275, 250, 225, 200, 150, -1, 0, 0, 0 };
        playUntilTimeIsUp();
        assertTrue(screen.varTable[12] != 22);
        press(fire);
        until(14, 2);
        frame();
        assertEquals(7, screen.varTable[28]);
        // Multi-tap: two taps on key 2 give B and three taps on 6 give o. The first letter comes
        // out upper case and later ones lower case, so "22" plus "4" then makes "Bobg".
        type("22");
        type("666");
        assertEquals("Bo", text());
        press(fire);
        assertEquals("OK needs three characters", 14, screen.state);
        type("22");
        type("4");
        assertEquals("Bobg", text());
        // Key -7 deletes the last character, so "Bobg" becomes "Bob".
        press(-7);
        assertEquals("Bob", text());
        press(fire);
        until(5, 2);
        assertEquals("Bob", Game.highscoreNames[6]);
        // Row r of the list's script sits at entry 3 + 2*r, so entry 15 is the seventh row. Bit
        // 0x40000 of its second field is read as the blink flag.
        assertTrue("the new row blinks", (screen.screenScripts[5][3 + 2 * 6][1] & 0x40000) != 0);
        assertEquals(Game.score, Game.highscoreValues[6]);

        // The MIDlet starts again: the list and the last name come back from RMS.
        Game.highscoreNames = new String[] { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J" };
        // The names are overwritten first, so finding "Bob" after the restart proves it came from
        // the record store and not from memory.
        screen.setState(0);
        until(3, 40);
        assertEquals("Bob", Game.highscoreNames[6]);
        // Reopening the seventh row lets the next score take it again, and name entry then opens
        // prefilled with the last name.
        Game.highscoreValues[6] = -1;
        playUntilTimeIsUp();
        press(fire);
        until(14, 2);
        frame();
        assertEquals("Bob", text());
    }

    @Test
    public void theMenuShowsTheSevenRowsAndGoesBack() {
        toMenu();
        choose(2);
        until(5, 2);
        frame();
        for (int row = 0; row < 7; row++) {
            assertEquals(Game.highscoreNames[row], screen.stringVars[row]);
            assertEquals(Game.highscoreValues[row], screen.varTable[row]);
        }
        // Entry 3 + 2*7 = 17 is the eighth row, and a value of 15 in its first field is what the
        // test reads as hidden.
        assertEquals("rows 8-10 hidden", 15, screen.screenScripts[5][3 + 2 * 7][0]);
        press(fire);
        until(3, 2);
    }
}
