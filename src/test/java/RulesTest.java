/*
 * Exercises judgement windows, combo, gauge, progress loading and final scoring by setting the
 * fields of a paused level and calling its methods through reflection, because a paused loop
 * leaves the timing fields alone. The tests run in name order, and z_ must run last because it
 * unpauses the level and lets it end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules that playing rests on, worked on a paused level, where the game loop leaves the
 * timing alone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    private static Game game;
    /**
     * The game's own judgeCounts array, so reset and direct writes change what the game sees.
     */
    private static int[] counts;

    @BeforeClass
    public static void start() throws Exception {
        game = Game.start();
        game.keys(-5, -5);
        game.level();
        game.keys(-7);
        assertTrue((Boolean) game.get("paused"));
        counts = (int[]) game.get("judgeCounts");
    }

    /** One lane-1 note at chart position and tick 1500, judged at 1500 + late ticks. */
    private static void judge(int keyMask, int late) throws Exception {
        int[][] points = (int[][]) game.get("timingPoints");
        for (int i = 0; i < 3; i++) {
            // Timing points (0, 0), (3000, 3000) and (6000, 6000) make chart position equal tick.
            points[i][0] = points[i][1] = 3000 * i;
        }
        game.set("segmentCount", 2);
        game.set("judgeIndex", 1);
        game.set("noteStart", 0);
        game.set("noteCount", 1);
        ((int[][]) game.get("noteData"))[0] = new int[] {1, 1500, 0, 0, 0};
        game.set("keyMask", (byte) keyMask);
        // One tick is 20/3 ms, and the +2 rounds the division up. For late 9: (1509 * 20 + 2) / 3
        // = 10060 ms, and 10060 * 3 / 20 is 1509 ticks.
        game.set("songTime", (long) ((1500 + late) * 20 + 2) / 3);
        game.call("updateTiming");
    }

    private static void reset(int combo, int gauge, int difficulty) throws Exception {
        Arrays.fill(counts, 0);
        game.set("combo", (short) combo);
        game.set("gauge", gauge);
        game.set("difficulty", difficulty);
    }

    @Test
    public void judgementWindowsAreTenTwentyTwentyFiveAndThirtyTicks() throws Exception {
        // Each pair is {ticks late, judgement slot}: 9 gives 0, -19 gives 1, 24 gives 2 and 29
        // gives 3.
        int[][] cases = {{9, 0}, {-19, 1}, {24, 2}, {29, 3}};
        for (int[] c : cases) {
            reset(0, 32, 0);
            judge(1, c[0]);
            assertEquals(c[0] + " ticks", 1, counts[c[1]]);
        }
        reset(0, 32, 0);
        judge(1, 30);
        // At 30 ticks late the note is still unjudged, so every slot stays 0.
        assertEquals("outside every window", "[0, 0, 0, 0, 0, 0, 0]", Arrays.toString(counts));
        judge(2, 0);
        assertEquals("the wrong lane", "[0, 0, 0, 0, 0, 0, 0]", Arrays.toString(counts));
    }

    @Test
    public void comboAndGauge() throws Exception {
        reset(0, 32, 0);
        game.call("applyHit", 0);
        assertEquals("judgement 0 gains 2 at combo 0", 34, game.num("gauge"));
        assertEquals(1, game.num("combo"));
        reset(8, 32, 0);
        game.call("applyHit", 1);
        // At combo 8 the gain of 1 is tripled, 32 + 3 = 35, and the score gains 5 * 8 = 40.
        assertEquals("judgement 1 gains 1, times 3 from combo 8", 35, game.num("gauge"));
        assertEquals("combo bonus 5 per combo", 40, counts[6]);
        assertEquals("longest combo", 9, counts[5]);
        game.call("applyHit", 3);
        assertEquals("judgement 3 loses 3", 32, game.num("gauge"));
        reset(0, 64, 4);
        game.call("applyHit", 0);
        assertEquals("no gain on difficulty 4", 64, game.num("gauge"));

        reset(5, 32, 0);
        judge(1, 24);
        assertEquals("judgement 2 breaks the combo", 0, game.num("combo"));
        reset(5, 32, 0);
        // At 1100 ticks late with no key, the note is counted as missed: the gauge falls by 2,
        // from 32 to 30, and the combo resets.
        judge(0, 1100);
        assertEquals("a note scrolled past is a miss", 1, counts[4]);
        assertEquals(30, game.num("gauge"));
        assertEquals(0, game.num("combo"));
        reset(5, 64, 4);
        judge(0, 1100);
        assertEquals("a miss costs 16 on difficulty 4", 48, game.num("gauge"));
    }

    @Test
    public void loadProgressReadsTheSysRecord() throws Exception {
        java.nio.ByteBuffer record = java.nio.ByteBuffer.allocate(104).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Byte 1 is the appearance, and every other header byte is 0, which reads as sound off.
        // Song 0 at difficulty 0 gets 150000000, above the 100000000 maximum, and song 1 at
        // difficulty 2 sits at byte 4 + 7 * 4 = 32.
        record.put(1, (byte) 2).putInt(4, 150000000).putInt(4 + (1 * 5 + 2) * 4, 98765432);
        RecordStore.openRecordStore("sys", true).addRecord(record.array(), 0, 104);
        game.call("loadProgress");
        assertEquals("appearance", 2, game.num("appearanceMode"));
        assertEquals("sound off", 0, game.num("soundOption"));
        int[][] best = (int[][]) game.get("bestScores");
        assertEquals(98765432, best[1][2]);
        assertEquals("past the maximum is damaged", 0, best[0][0]);
    }

    @Test
    public void z_aClearedSongSpreadsTheScoreOverItsHits() throws Exception {
        // With no notes left, the level ends as soon as it runs.
        game.set("noteCount", 0);
        game.set("hitCount", 4);
        reset(0, 10, 0);
        counts[0] = 3;
        counts[1] = 1;
        counts[6] = 70;
        game.set("startTime", System.currentTimeMillis());
        // Sets a playing subState and a countdown of 1, then unpauses, so the loop finishes the
        // song and shows results in subState 3.
        game.set("subState", 2);
        game.set("countdown", (short) 1);
        game.set("paused", false);
        game.waitFor("subState", 3, 2000);
        // (100000000 - 60) / 4 = 24999985 per hit. Three best hits earn it in full and one
        // judgement-1 hit earns 80%, so with the 70 already scored the total is 95000013.
        int base = (100000000 - 10 * (1 + 2 + 3)) / 4;
        assertEquals(70 + 3 * base + base * 8 / 10, counts[6]);
    }
}
