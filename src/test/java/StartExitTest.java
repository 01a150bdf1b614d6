/*
 * Launches a fresh game and follows it from the title screens to the main menu, then checks that
 * -5 on the exit confirmation stays in the game and that -7, -4, -5 ends it. On exit the game
 * thread must stop within 3 s, and the sys record must be saved at 104 bytes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartExitTest {

    @Test
    public void startPassesTheTitleToTheMainMenuAndExitEndsTheGame() throws Exception {
        Game game = Game.launch();
        assertEquals("title screens first", 0, game.num("gameState"));
        game.waitFor("gameState", 1, 10000);
        assertEquals("main menu", 0, game.num("subState"));

        game.keys(-7);
        assertEquals("exit confirmation", 5, game.num("subState"));
        game.keys(-5);
        assertEquals("no returns to the main menu", 0, game.num("subState"));

        Field field = game.midlet.getClass().getDeclaredField("gameThread");
        field.setAccessible(true);
        // The thread is read from the MIDlet's static field before exiting, so it can still be
        // joined afterwards.
        Thread thread = (Thread) field.get(null);
        // Opens the exit confirmation, moves to the other answer with -4, and confirms it.
        game.keys(-7, -4, -5);
        thread.join(3000);
        assertFalse("the game thread ends", thread.isAlive());
        RecordStore sys = RecordStore.openRecordStore("sys", false);
        assertEquals("progress saved", 104, sys.getRecord(1).length);
    }
}
