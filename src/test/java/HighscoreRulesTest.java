/*
 * Tests Game.recordHighscore on its static arrays alone, without starting the MIDlet. Each test
 * resets the ten-row list, sets Game.score, records it, and checks the rows, rankIndex,
 * newHighscore and isTopRank.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules of Game.recordHighscore on the local list. */
public class HighscoreRulesTest {
    @Before
    public void defaults() {
        // Row 6 holds 100 and row 7 holds 50, which is the edge the last test needs.
        Game.highscoreValues = new int[] { 300, 275, 250, 225, 200, 150, 100, 50, 25, 10 };
        Game.highscoreNames = new String[] { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J" };
    }

    @Test
    public void aScoreAboveARowLandsThereAndPushesTheRowsBelowDown() {
        Game.score = 260;
        Game.recordHighscore();
        // 260 enters at row 2 and rows 2 to 5 shift down. The 100 at row 6 is dropped, and rows 7
        // to 9 stay as they were.
        assertArrayEquals(new int[] { 300, 275, 260, 250, 225, 200, 150, 50, 25, 10 }, Game.highscoreValues);
        assertArrayEquals(new String[] { "A", "B", " ", "C", "D", "E", "F", "H", "I", "J" }, Game.highscoreNames);
        assertEquals(2, Game.rankIndex);
        assertTrue(Game.newHighscore);
        assertFalse(Game.isTopRank);
    }

    @Test
    public void aTieRanksBelow() {
        Game.score = 250;
        // 250 equals row 2, so the new score goes below it.
        Game.recordHighscore();
        assertEquals(3, Game.rankIndex);
        assertEquals(250, Game.highscoreValues[2]);
        assertEquals("C", Game.highscoreNames[2]);
    }

    @Test
    public void theBestScoreIsTheTopRank() {
        Game.score = 301;
        Game.recordHighscore();
        assertEquals(0, Game.rankIndex);
        assertTrue(Game.isTopRank);
        assertEquals(275, Game.highscoreValues[2]);
    }

    @Test
    public void onlyTheFirstSevenRowsCount() {
        Game.score = 60;
        Game.recordHighscore();
        assertFalse(Game.newHighscore);
        assertFalse(Game.isTopRank);
        assertEquals(-1, Game.rankIndex);
        assertArrayEquals(new int[] { 300, 275, 250, 225, 200, 150, 100, 50, 25, 10 }, Game.highscoreValues);
    }
}
