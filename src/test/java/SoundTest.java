/*
 * Checks which entry of screen.soundPlayers is the active player after a shot, a reload and a
 * click with no shots left, using the WavPlayer player. The helper quiet waits for the active
 * player to leave STARTED, and assertPlaying checks the expected player object and its state. The
 * second test switches sound off on Options, checks the mhi_options record, restarts to see the
 * choice read back, and switches sound on again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sounds through the media stand-in, and the Options screen that switches them. */
public class SoundTest extends GameDriver {
    @BeforeClass
    public static void startGame() throws InterruptedException {
        start("en");
    }

    /** Waits until no sound plays. */
    static void quiet() throws InterruptedException {
        // Polls up to 100 times at 20 ms intervals; WavPlayer returns to PREFETCHED when its sound
        // ends, with or without an audio line.
        for (int i = 0; i < 100 && screen.activePlayer != null && screen.activePlayer.getState() == Player.STARTED; i++)
            Thread.sleep(20);
        // Having no active player at all also passes as quiet.
        assertNotEquals(Player.STARTED, screen.activePlayer == null ? 0 : screen.activePlayer.getState());
    }

    static void assertPlaying(int sound) {
        assertSame("sound " + sound, screen.soundPlayers[sound], screen.activePlayer);
        assertEquals(Player.STARTED, screen.activePlayer.getState());
    }

    @Test
    public void shotsClicksAndReloadsPlayOneSoundAtATime() throws InterruptedException {
        toMenu();
        choose(0);
        until(11, 5);
        aimAtDuck();
        press(fire);
        assertEquals(10, Game.score);
        assertPlaying(0);
        // A reload by '3' plays sound 0 again, while an empty FIRE plays sound 1 and a reload by
        // '1' plays sound 2.
        press('3');
        assertEquals("reloaded", 10, Game.shotsLeft);
        assertPlaying(0);
        // The test waits for silence first, so the next STARTED state it reads belongs to the new
        // sound.
        quiet();
        while (Game.shotsLeft > 0)
            press(fire);
        quiet();
        press(fire);
        assertPlaying(1);
        quiet();
        press('1');
        assertPlaying(2);
        quiet();
        press('#');
    }

    @Test
    public void theSoundOptionIsSavedAndSilencesTheGame() throws InterruptedException {
        toMenu();
        choose(5);
        until(8, 2);
        frame();
        assertEquals("vibration hidden", 15, screen.screenScripts[8][4][0]);
        // varTable[22] holds the sound switch, and one FIRE turns it from 1 to 0.
        assertEquals(1, screen.varTable[22]);
        press(fire);
        assertEquals(0, screen.varTable[22]);
        press(-7);
        until(3, 2);
        frame();
        // The first byte of the mhi_options record keeps that switch.
        assertEquals(0, GameCanvasScreen.readRecord("mhi_options")[0]);

        // The switch is set back to 1 in memory before the restart, so reading 0 afterwards proves
        // the value came from the record.
        screen.varTable[22] = 1;
        screen.setState(0);
        until(3, 40);
        assertEquals("the choice comes back after a restart", 0, screen.varTable[22]);

        quiet();
        Player before = screen.activePlayer;
        choose(0);
        until(11, 5);
        press(fire);
        press('1');
        // With sound off, a shot and a reload leave the active player unchanged, and sound 0 does
        // not start.
        assertSame(before, screen.activePlayer);
        assertNotEquals(Player.STARTED, screen.soundPlayers[0].getState());
        press('#');
        toMenu();
        choose(5);
        until(8, 2);
        press(fire);
        press(-7);
        until(3, 2);
        assertEquals(1, screen.varTable[22]);
    }
}
