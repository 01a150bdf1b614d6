/*
 * Saves options, the language and a best score in one run, then restarts in the same emulator and
 * expects them read back. With no DDR store, the language comes from the default locale.
 */
import static org.junit.Assert.assertEquals;

import java.util.Locale;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A second start reads back what the first saved; the first takes its language from the locale. */
public class PersistenceTest {

    @Test
    public void optionsLanguageAndBestScoresSurviveARestart() throws Exception {
        // The locale must be set before the game starts, since the first start reads it.
        Locale.setDefault(new Locale("sp"));
        Game first = Game.start();
        assertEquals("Spanish from microedition.locale", 1, first.num("languageIndex"));
        // Opens options, sets appearance to 2, turns sound off, and moves the language on to 2.
        first.keys(-2, -2, -5, -4, -4, -2, -4, -2, -4);
        ((int[][]) first.get("bestScores"))[2][3] = 4242;
        // Leaves options and exits through the confirmation, which saves progress before the
        // restart.
        first.keys(-7, -7, -4, -5);

        Game second = first.restart();
        assertEquals("appearance", 2, second.num("appearanceMode"));
        assertEquals("sound off", 0, second.num("soundOption"));
        assertEquals("Portuguese", 2, second.num("languageIndex"));
        assertEquals(4242, ((int[][]) second.get("bestScores"))[2][3]);

        second.keys(-7, -4, -5);
        // Deleting DDR removes the saved language, so the next start falls back to the locale.
        RecordStore.deleteRecordStore("DDR");
        Locale.setDefault(new Locale("es"));
        assertEquals("Spanish from the standard code es", 1, second.restart().num("languageIndex"));
    }
}
