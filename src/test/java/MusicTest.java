/*
 * Checks the song music through javax.microedition.media.Player states, first with sound on and
 * then with it off. The tests run in name order because each one continues from the screen the
 * previous one left: a is in song select, b plays a level and retires to the main menu, and c
 * turns sound off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Music through the stand-in player of stubs/, with sound on (the default) and off. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicTest {
    private static Game game;

    @BeforeClass
    public static void start() throws Exception {
        game = Game.start();
    }

    @Test
    public void a_changingTheSongReplacesTheMusic() throws Exception {
        game.keys(-5);
        Thread.sleep(1000);
        // Song select starts a player for the selected song.
        Player menuMusic = (Player) game.get("player");
        assertEquals(Player.STARTED, menuMusic.getState());
        // Changing song to index 1 must close the old player and start a new one.
        game.keys(-4);
        Thread.sleep(500);
        Player songMusic = (Player) game.get("player");
        assertNotSame(menuMusic, songMusic);
        assertEquals("the old player is closed", Player.CLOSED, menuMusic.getState());
        assertEquals(Player.STARTED, songMusic.getState());
        assertEquals(1, game.num("playingSong"));
    }

    @Test
    public void b_withSoundOnTheClockStartsFromThePlayersStarted() throws Exception {
        game.keys(-5);
        game.waitFor("gameState", 2, 3000);
        Thread.sleep(1000);
        Player level = (Player) game.get("player");
        assertEquals(Player.STARTED, level.getState());
        // getMediaTime is in microseconds, so this is the wall-clock time at which playback began;
        // the level clock must agree with it to within 150 ms.
        long playerStart = System.currentTimeMillis() - level.getMediaTime() / 1000;
        long startTime = game.value("startTime");
        assertTrue(startTime + " against " + playerStart, Math.abs(startTime - playerStart) < 150);
        long position = game.value("chartPosition");
        Thread.sleep(500);
        assertTrue("the chart moves", game.value("chartPosition") > position);
        // Pauses, moves to the retire choice and confirms it, which returns to the main menu.
        game.keys(-7, -1, -5);
        game.waitFor("subState", 0, 2000);
    }

    @Test
    public void c_withSoundOffNoPlayerIsMadeAndTheClockStartsAtOnce() throws Exception {
        // Opens options on row 2, turns sound off on the second row, and saves with -7.
        game.keys(-2, -2, -5, -2, -4, -7);
        assertEquals("sound off", 0, game.num("soundOption"));
        // The cursor is still on row 2 after options, so two up presses reach song select; then
        // the level starts.
        game.keys(-1, -1, -5, -5);
        game.waitFor("gameState", 2, 2000);
        Thread.sleep(300);
        assertNull(game.get("player"));
        // With no player, the clock is still set once the level begins.
        assertTrue(game.value("startTime") > 0);
    }
}
