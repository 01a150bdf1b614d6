/*
 * Plays song 4 with timed lane keys through Game.playNotes and checks the judgement counts, the
 * score and the saved best, then checks a failed song, the pause menu and the tutorial. The tests
 * run in name order and share one game, each one ending in song select or the main menu where the
 * next one begins. The setup turns sound off, so no player is made and the clock starts at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A song played with the lane keys, a failed song, the pause menu, the tutorial. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    private static Game game;

    @BeforeClass
    public static void start() throws Exception {
        game = Game.start();
        // Opens options, turns sound off, saves, and moves back up to row 0.
        game.keys(-2, -2, -5, -2, -4, -7, -1, -1);
        assertEquals("sound off", 0, game.num("soundOption"));
    }

    /** The best score of song 4, difficulty 0, as record store "sys" keeps it. */
    private static int savedBest() throws Exception {
        byte[] record = RecordStore.openRecordStore("sys", false).getRecord(1);
        return java.nio.ByteBuffer.wrap(record, 4 + 20 * 4, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private static int[] counts() throws Exception {
        // Slots 0 to 3 count judgements, 4 counts misses, 5 holds the longest combo and 6 holds
        // the score, as the assertions below read them.
        return (int[]) game.get("judgeCounts");
    }

    @Test
    public void a_aPerfectRunScoresTheMaximumAndIsSaved() throws Exception {
        // Opens song select, moves to song 4, and starts it at difficulty 0.
        game.keys(-5, -3, -5);
        game.level();
        assertEquals(4, game.num("songIndex"));
        // Holds each freeze to its end and skips no note.
        game.playNotes(false, i -> false);
        game.waitFor("subState", 3, 10000);
        int hits = game.num("hitCount");
        // hitCount is below noteCount on this chart, as the message ties to freezes; every hit
        // must be judged best and chain into one combo.
        assertTrue("the chart has freezes", hits < game.num("noteCount"));
        assertEquals(hits, counts()[0]);
        assertEquals("longest combo", hits, counts()[5]);
        assertEquals(100000000, counts()[6]);
        assertEquals(100000000, savedBest());
        // -5 leaves the results screen for song select.
        game.keys(-5);
        game.waitFor("subState", 1, 2000);
        assertEquals("song select", 1, game.num("gameState"));
    }

    @Test
    public void b_keysAtTheNotesTimesAreJudgedUnhitNotesMissedReleasedFreezesScoreNothing() throws Exception {
        game.keys(-5);
        game.level();
        int[][] notes = (int[][]) game.get("noteData");
        int skipped = 0;
        int freezes = 0;
        for (int i = 0; i < game.num("noteCount"); i++) {
            // Plain notes, with no bits in 0xff0, at every index where i % 4 is 1 are left unhit.
            // The freeze count adds one per bit in 0xf0.
            skipped += (notes[i][0] & 0xff0) == 0 && i % 4 == 1 ? 1 : 0;
            freezes += Integer.bitCount(notes[i][0] & 0xf0);
        }
        final int[][] flags = notes;
        // Freezes are released 60 ms after their press, so they earn no judgement.
        game.playNotes(true, i -> (flags[i][0] & 0xff0) == 0 && i % 4 == 1);
        game.waitFor("subState", 3, 10000);
        assertEquals("misses", skipped, counts()[4]);
        assertEquals("released freezes earn no judgement", game.num("hitCount") - skipped - freezes,
                counts()[0] + counts()[1] + counts()[2] + counts()[3]);
        assertTrue(counts()[6] < 100000000);
        // The lower score of this run does not replace the saved maximum.
        assertEquals("the higher best score stays", 100000000, savedBest());
        game.keys(-5);
        game.waitFor("subState", 1, 2000);
    }

    @Test
    public void c_aSongWhoseGaugeEmptiesFailsWithoutResults() throws Exception {
        // From difficulty 0, one up press wraps to difficulty 4, which starts with gauge 64.
        game.keys(-1, -5);
        game.level();
        assertEquals(4, game.num("difficulty"));
        assertEquals(64, game.num("gauge"));
        // No key is pressed, so misses drain the gauge until the level ends.
        while (game.num("gameState") == 2) {
            assertNotEquals("no result screen", 3, game.num("subState"));
            Thread.sleep(20);
        }
        assertTrue(game.num("gauge") <= 0);
        assertEquals("song select", 1, game.num("subState"));
        assertEquals("no score", 0, ((int[][]) game.get("bestScores"))[4][4]);
        // -7 leaves song select for the main menu.
        game.keys(-7);
    }

    @Test
    public void d_pauseResumesByRestartingAndRetiresToTheMainMenu() throws Exception {
        // Opens song select and starts the level.
        game.keys(-5, -5);
        game.level();
        game.waitFor("subState", 1, 4000);
        Thread.sleep(1000);
        long position = game.value("chartPosition");
        game.keys(-7);
        assertTrue((Boolean) game.get("paused"));
        // Resume restarts the level, so the chart position falls back below the one held before
        // pausing.
        game.keys(-5);
        game.level();
        assertFalse((Boolean) game.get("paused"));
        assertEquals("the level restarts", 0, game.num("subState"));
        assertTrue(game.value("chartPosition") < position);
        // Pauses, moves up to retire and confirms, landing in the main menu.
        game.keys(-7, -1, -5);
        assertEquals(1, game.num("gameState"));
        assertEquals("main menu", 0, game.num("subState"));
    }

    @Test
    public void e_theTutorialHaltsAtEachTipAndEndsInTheMainMenu() throws Exception {
        // Row 1 starts the tutorial.
        game.keys(-2, -5);
        String[] tips = ((String[][]) game.get("tipTexts"))[game.num("languageIndex")];
        // The tutorial has five tips. At each one, stopCount counts the stops so far, the panel
        // shows that tip, and the chart position holds still until -5.
        for (int stop = 0; stop < 5; stop++) {
            while (!(Boolean) game.get("tutorialWaiting")) {
                Thread.sleep(20);
            }
            Thread.sleep(300);
            long halted = game.value("chartPosition");
            assertEquals("tip " + stop, stop + 1, game.num("stopCount"));
            assertEquals(Game.words(tips[stop]), Game.text(game.get("tipPanel")));
            Thread.sleep(300);
            assertEquals("the clock halts", halted, game.value("chartPosition"));
            game.keys(-5);
            assertFalse((Boolean) game.get("tutorialWaiting"));
        }
        game.waitFor("subState", 0, 15000);
        assertEquals(1, game.num("gameState"));
    }

    @Test
    public void f_aTutorialLeftAtATipStartsAgainFromItsStart() throws Exception {
        game.keys(-2, -5);
        while (!(Boolean) game.get("tutorialWaiting")) {
            Thread.sleep(20);
        }
        // Leaves at the first tip while each image loaded from a resource takes 300 ms.
        game.keyOnASlowPhone(-7, 300);
        game.waitFor("subState", 0, 2000);
        game.keys(-2, -5);
        // The new run halts at the first tip again, with stopCount back at 1.
        game.waitFor("stopCount", 1, 15000);
        assertTrue((Boolean) game.get("tutorialWaiting"));
        String tip = ((String[][]) game.get("tipTexts"))[game.num("languageIndex")][0];
        assertEquals(Game.words(tip), Game.text(game.get("tipPanel")));
    }
}
