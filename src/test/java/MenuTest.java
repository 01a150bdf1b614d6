/*
 * Drives one game from the main menu into song select, options, credits and help and back, and
 * builds the text classes directly with no game running. Rows are picked with the down key (-2)
 * and opened with -5, and each screen is read through its subState number. The @Before step waits
 * for subState 0 and puts the cursor on row 0, so every test expects the one before it to end in
 * the main menu. Tests that change the language put it back, because later help and credits checks
 * compare against the current language's texts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main menu, song select, options, credits and help, each starting and ending in the main menu,
 * and the text they rest on.
 */
public class MenuTest {
    /**
     * Shared by every test in the class, so record stores and options written by one test are
     * still there for the next.
     */
    private static Game game;

    @BeforeClass
    public static void start() throws Exception {
        // Game.start returns only once gameState is 1, so the class begins in the main menu.
        game = Game.start();
    }

    @Before
    public void inTheMainMenu() throws Exception {
        // Fails after 2 s if a test did not return to the main menu.
        game.waitFor("subState", 0, 2000);
        // The field is a short, so the value must be boxed as a Short; reflection does not narrow
        // an Integer into a short field.
        game.set("menuCursor", (short) 0);
    }

    @Test
    public void mainMenuWrapsAndOpensEachRow() throws Exception {
        // There are six rows, 0 to 5, so up from row 0 lands on row 5.
        game.keys(-1);
        assertEquals("up from the top wraps", 5, game.num("menuCursor"));
        game.keys(-2);
        assertEquals("down from the bottom wraps", 0, game.num("menuCursor"));
        // The subState each row opens; row 4 leaves subState at 0 and sets helpShowing instead,
        // which the next assertion checks.
        int[] screens = {1, 2, 3, 4, 0, 5};
        for (int row = 0; row < 6; row++) {
            // The cursor starts at row 0, so pressing down row times reaches that row.
            for (int i = 0; i < row; i++) {
                game.keys(-2);
            }
            game.keys(-5);
            assertEquals("row " + row, screens[row], game.num("subState"));
            assertEquals("help", row == 4, game.get("helpShowing"));
            // Help closes with -5 and the other screens close with -7. On row 5's exit
            // confirmation, the -5 that follows is what returns to subState 0, as inTheMainMenu
            // then requires.
            game.keys(row == 4 ? -5 : -7);
            if (row == 5) {
                game.keys(-5);
            }
            // Also puts the cursor back on row 0, so the next row is counted from the top.
            inTheMainMenu();
        }
        // The -5 answers the confirmation and stays in the game, as StartExitTest shows for its
        // default choice.
        game.keys(-7);
        assertEquals("the right soft key asks to exit", 5, game.num("subState"));
        game.keys(-5);
    }

    @Test
    public void songSelectPicksSongAndDifficulty() throws Exception {
        ((int[][]) game.get("bestScores"))[4][3] = 4321;
        // Row 0 opens song select, subState 1. The sleep keeps the next song change from falling
        // inside the 2 s lock.
        game.keys(-5);
        Thread.sleep(2000);
        // The first -3 moves to song 4 and the second, within the 2 s lock, is dropped.
        game.keys(-3, -3);
        assertEquals("one change per 2 s", 4, game.num("songIndex"));
        Thread.sleep(2000);
        game.keys(-4);
        assertEquals(0, game.num("songIndex"));
        // Here menuCursor holds the difficulty, and two up presses wrap past the top to 3.
        game.keys(-1, -1);
        assertEquals("difficulty wraps", 3, game.num("menuCursor"));
        // Song 0 at difficulty 3 has no score, unlike the 4321 planted for song 4.
        assertEquals(0, ((int[][]) game.get("bestScores"))[game.num("songIndex")][game.num("menuCursor")]);
        Thread.sleep(2000);
        // Once the 2 s lock has passed, -3 returns to song 4, and the planted score is found at
        // bestScores[song][difficulty].
        game.keys(-3);
        assertEquals("the best score shown", 4321, ((int[][]) game.get("bestScores"))[game.num("songIndex")][game.num("menuCursor")]);
        game.keys(-7);
        assertEquals(0, game.num("subState"));
    }

    @Test
    public void optionsCycleAndSaveLanguageTextsFollow() throws Exception {
        // Row 2 opens options, subState 3, with the cursor on the appearance row.
        game.keys(-2, -2, -5);
        assertEquals(3, game.num("subState"));
        game.keys(-3);
        // Appearance has modes 0 to 3: -3 wraps from 0 to 3, and -4 wraps from 3 back to 0.
        assertEquals("appearance wraps", 3, game.num("appearanceMode"));
        game.keys(-4);
        assertEquals(0, game.num("appearanceMode"));
        // Sets appearance to 1, which the sys record checks further on, then moves to the sound
        // row and turns sound off.
        game.keys(-4, -2, -4);
        assertEquals("sound off", 0, game.num("soundOption"));
        game.keys(-4);
        assertEquals("sound on", 4, game.num("soundOption"));
        // Three presses of -5 on the language row cycle through all three languages and back to
        // the start.
        int language = game.num("languageIndex");
        game.keys(-2, -5, -5, -5);
        assertEquals("language wraps", language, game.num("languageIndex"));
        // -4 steps to language (language + 1) % 3, and -7 leaves options and saves.
        game.keys(-4, -7);
        assertEquals("back in the main menu", 0, game.num("subState"));
        int spanish = (language + 1) % 3;
        assertEquals(spanish, game.num("languageIndex"));
        // uiSprites must be the same array as the chosen language's table, not a copy of it.
        assertSame(game.get(new String[] {"uiTableEn", "uiTableEs", "uiTablePt"}[spanish]), game.get("uiSprites"));
        // Record 1 of DDR holds four bytes, and the last one is the language index.
        assertArrayEquals(new byte[] {0, 0, 0, (byte) spanish}, RecordStore.openRecordStore("DDR", false).getRecord(1));
        assertEquals("appearance saved", 1, RecordStore.openRecordStore("sys", false).getRecord(1)[1]);
        game.keys(-2, -2, -5);
        // Row 4 shows help in the new language. Comparing without white space keeps line wrapping
        // out of the check.
        assertEquals(Game.words(((String[]) game.get("helpTexts"))[spanish]), Game.text(game.get("messagePanel")));
        game.keys(-5);
        // Reopens options on row 2, moves down to the language row, steps back one language with
        // -3 and saves, so later tests see the first language again.
        game.set("menuCursor", (short) 2);
        game.keys(-5, -2, -2, -3, -7);
        assertEquals(language, game.num("languageIndex"));
    }

    @Test
    public void creditsShowTitleVersionAndTheLanguagesText() throws Exception {
        // Row 3 opens credits, subState 4.
        game.keys(-2, -2, -2, -5);
        assertEquals(4, game.num("subState"));
        String[] credits = (String[]) game.get("creditTexts");
        // The panel shows the title and version, followed by the creditTexts entry one past the
        // language index.
        assertEquals(Game.words("DDR 1.0.0 " + credits[game.num("languageIndex") + 1]), Game.text(game.get("creditsPanel")));
        game.keys(-7);
        assertEquals(0, game.num("subState"));
    }

    @Test
    public void helpScrollsWhileHeldAndClosesOnOk() throws Exception {
        // Row 4 sets helpShowing while subState stays 0.
        game.keys(-2, -2, -2, -2, -5);
        assertTrue((Boolean) game.get("helpShowing"));
        Object panel = game.get("messagePanel");
        // scrollOffset is public, so getField reaches it without setAccessible.
        Field offset = panel.getClass().getField("scrollOffset");
        // Holding down for 600 ms spans several 111 ms game steps, so the offset grows while the
        // key stays down.
        game.press(-2);
        Thread.sleep(600);
        game.release(-2);
        int held = offset.getInt(panel);
        assertTrue("scrolled while held", held > 0);
        Thread.sleep(300);
        assertEquals("stops on release", held, offset.getInt(panel));
        game.keys(-5);
        assertFalse((Boolean) game.get("helpShowing"));
        // Closing help also scrolls the panel back to the top.
        assertEquals(0, offset.getInt(panel));
        assertEquals("over the main menu", 0, game.num("subState"));
    }

    @Test
    public void wrapTextBreaksAtNewlinesSpacesAndInsideLongWords() {
        FontRenderer font = new FontRenderer(Font.getDefaultFont());
        // The wrap width is exactly ten m's.
        int width = font.measureWidth("mmmmmmmmmm");
        // An empty line between two newlines is kept as an empty string.
        assertArrayEquals(new String[] {"one", "", "two three"}, TextWrapper.wrapText(width, "one\n\ntwo three", font));
        // A word wider than the line is cut into pieces that fit and is also broken after @ and .,
        // even when more would fit. Its last piece, mmm, shares a line with the next word.
        assertArrayEquals(new String[] {"mail", "mmmmmmmmmm", "m@", "mmmmmmmmmm", "mmmmmmmmm.", "mmmmmmmmmm", "mmm end"},
                TextWrapper.wrapText(width, "mail mmmmmmmmmmm@mmmmmmmmmmmmmmmmmmm.mmmmmmmmmmmmm end", font));
        // With no font every width measures 0, so only newlines break the text even at width 1.
        assertArrayEquals("without a font nothing is wide", new String[] {"one two", "three"},
                TextWrapper.wrapText(1, "one two\nthree", new FontRenderer(null)));
    }

    @Test
    public void scrollingTextStopsAtBothEnds() {
        FontRenderer font = new FontRenderer(Font.getDefaultFont());
        // The line pitch: line height plus two pixels.
        int step = font.getLineHeight() + 2;
        // A box five lines high; one line of content never needs scrolling.
        ScrollingText shortText = new ScrollingText(new Bounds(0, 0, 100, 5 * step), 0, 0, font);
        shortText.appendText("one line");
        shortText.handleKey(-2);
        assertEquals("short content does not scroll", 0, shortText.scrollOffset);
        ScrollingText longText = new ScrollingText(new Bounds(0, 0, 100, 5 * step), 0, 0, font);
        longText.appendText("1\n2\n3\n4\n5\n6\n7");
        longText.handleKey(-1);
        assertEquals("not up past the top", 0, longText.scrollOffset);
        for (int i = 0; i < 4; i++) {
            longText.handleKey(-2);
        }
        // Seven lines in a five-line box scroll at most two lines, so four presses of down stop at
        // 2 * step.
        assertEquals("not down past the end", 2 * step, longText.scrollOffset);
        // The background colour 0xFF00FF is left unpainted, so the point below the text keeps the
        // white that a new mutable image starts with.
        ScrollingText clear = new ScrollingText(new Bounds(0, 0, 100, 5 * step), 0, 0xFF00FF, font);
        clear.appendText("one line");
        Image image = Image.createImage(100, 5 * step);
        clear.paint(image.getGraphics());
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 50, 3 * step, 1, 1);
        assertEquals("a magenta background is transparent", 0xFFFFFF, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void theLanguageRecordIsWrittenTwiceThenOverwritten() throws Exception {
        int language = game.num("languageIndex");
        // With no DDR store, saving creates one that holds two records.
        RecordStore.deleteRecordStore("DDR");
        game.set("languageIndex", 2);
        game.call("saveSettings");
        assertEquals(2, RecordStore.openRecordStore("DDR", false).getNumRecords());
        game.set("languageIndex", language);
        game.call("saveSettings");
        // A second save overwrites those records rather than adding more.
        assertEquals(2, RecordStore.openRecordStore("DDR", false).getNumRecords());
        game.set("languageIndex", -1);
        // Setting -1 first proves the index really comes back from the store.
        game.call("loadSettings");
        assertEquals(language, game.num("languageIndex"));

        RecordStore.deleteRecordStore("DDR");
        // A store holding only one record is ignored by loadSettings, so the language stays as it
        // was.
        RecordStore.openRecordStore("DDR", true).addRecord(new byte[] {0, 0, 0, 1}, 0, 4);
        game.call("loadSettings");
        assertEquals("one record is not trusted", language, game.num("languageIndex"));
    }
}
