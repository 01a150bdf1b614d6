/*
 * Runs a four-lane rhythm game on a full-screen MIDP canvas. A thread in run() advances a state
 * machine about nine times a second, the event thread's keyPressed and keyReleased mostly set
 * shared static flags and lane masks, and paint draws whatever state those fields describe.
 * gameState picks the splash (0), the menus and tutorial (1), a song in progress (2) or a
 * two-choice screen (3), and subState picks the screen within it. A song starts on the loop
 * thread: startRequested leads to resetGame, which clears scoring and queues the music, and then
 * to loadChart, which parses a chart resource into timingPoints and noteData. After that,
 * updateTiming maps the song clock to a chart position each step and judges notes against the keys
 * pressed since the previous step. Options and best scores are kept in the "sys" record store, the
 * language index in a second store, and music is a MIDI Player whose events come back through
 * playerUpdate.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable so one thread can drive run(), and PlayerListener so the music Player
 * reports back to playerUpdate. Almost every field is static, so that thread, the event thread
 * calling keyPressed and keyReleased, and paint all read and write the same state.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{

    /**
     * Lower-case first two letters of microedition.locale. The constructor sets it only when no
     * language was stored, and showHelp reads it again.
     */
    private static String locale;
    /**
     * Full help text per language, indexed by languageIndex: 0 English, 1 Spanish, 2 Portuguese.
     * showHelp loads the chosen one into messagePanel.
     */
    private static String[] helpTexts =
    {
        "Game Settings-\nWhen Game start is selected, press D-pad left, right, Key 4, or 6 to select different music tracks.\n\nTo change game difficulty settings press the D-pad up, down, Key 2, or 8.\n\nOptions-\nAppearance: The way the arrows appear on the screen.\nVisible: Arrows are visible for the entire screen.\nHidden: Arrows become hidden half way up the screen.\nSudden: Arrows become visible half way up the screen.\nStealth: Arrows appear when the key needs to be pressed.\n\nSound: Defines whether the music will be played.\n\nGameplay-\nWhen the game has started, press the corresponding keys to the rising arrows once they scroll over the corresponding arrow keys.\n\nIf two arrows appear at the same time, press both correspondent keys at the same time.\n\nIf a freeze arrow appears, press and hold the corresponding key. Do not release the key in the middle of a freeze arrow or you will get a NG.\n\nIf you continuously press the wrong keys, your dance gauge will decrease until the game is over.\n\nPausing the game will cause the level to restart on resume.\n\nControls\nUp Arrow:\n   D-Pad UP, 2, 5\nDown Arrow:\n   D-Pad Down, 8, 0\nLeft Arrow:\n   D-Pad Left, 1, 4, 7\nRight Arrow:\n   D-Pad Right, 3, 6, 9\nPause:\n   Right Softkey\n\nPress OK to continue...",
        "Configuraciones-\nTan pronto se seleccione 'Empezar Juego', presione izquierda o derecha en el D-pad o las teclas 4 y 6 para seleccionar diferentes canciones.\n\nPara cambiar la dificultad del juego, presione arriba o abajo en el D-pad o las teclas 2 \u00f3 8.\n\nOpciones-\nApariencia: Como las flechas aparecen en la pantalla.\nVisible: las flechas aparecen durante toda la pantalla.\nOculto: las flechas se ponen visibles solamente en la mitad de bajo de la pantalla.\nS\u00fabito: las flechas se ponen visibles solamente en la mitad superior de la pantalla.\nFurtivo: las flechas aparecen solo cuando se las debe ser presionar.\n\nSonido: Define si la canci\u00f3n ser\u00e1 tocada o no.\n\nComo jugar-\nCuando el juego comienza, presione las teclas correspondientes a las flechas que surgen en la parte de bajo de la pantalla cuando ellas est\u00e1n sobre el marcador.\n\nSi dos flechas aparecen de una sola vez, presione ambas las teclas simult\u00e1neamente o use las teclas correspondientes detalladas en la secci\u00f3n de controles.\n\nSi una flecha continua aparece, presione y mantenga la tecla correspondiente. No suelte  la tecla durante la flecha continua sino usted va a recibir una evaluaci\u00f3n '\u00a1Ay!'.\n\nSi usted presiona teclas erradas muchas veces, su indicador de danza se va a disminuir, lo que puede causar el fin del juego.\nAl pausar el juego, el nivel ser\u00e1 reiniciado cuando se reanuda la partida.\n\nControles-\nFlecha Arriba:\n   D-Pad Arriba, 2, 5\nFlecha Abajo:\n   D-Pad Abajo, 8, 0\nFlecha Izquierda:\n   D-Pad Izquierda, 1, 4, 7\nFlecha Derecha:\n   D-Pad Derecha, 3, 6, 9\nPausar:\n   Tecla de funci\u00f3n Derecha\n\nPresione OK para seguir...",
        "Configura\u00e7\u00f5es-\nQuando 'Iniciar Jogo' for selecionado, pressione esquerda ou direita no D-pad ou as teclas 4 e 6 para selecionar diferentes m\u00fasicas.\n\nPara alterar a dificuldade do jogo, pressione cima ou baixo no D-pad ou as teclas 2 ou 8.\n\nOp\u00e7\u00f5es-\nApar\u00eancia: Como as setas aparecem na tela.\nVis\u00edvel: As setas aparecem durante toda a tela.\nOculto: As setas ficam ocultas na metade final da tela.\nS\u00fabito: As setas tornam-se vis\u00edveis na metade final da tela.\nFurtivo: As setas aparecem apenas quando precisam ser pressionadas.\n\nSom: Define se a m\u00fasica ser\u00e1 tocada.\n\nComo jogar-\nQuando o jogo come\u00e7ar, pressione as teclas correspondentes \u00e0s setas que surgem na parte de baixo da tela quando elas estiverem sobre o marcador.\n\nCaso duas setas apare\u00e7am ao mesmo tempo, pressione ambas as teclas ao mesmo tempo ou use as teclas correspondentes detalhadas na se\u00e7\u00e3o de controles.\n\nCaso uma seta cont\u00ednua apare\u00e7a, pressione e segure a tecla correspondente. N\u00e3o solte a tecla durante a seta cont\u00ednua ou voc\u00ea receber\u00e1 uma avalia\u00e7\u00e3o 'Putz'.\n\nCaso voc\u00ea pressione teclas erradas muitas vezes, o seu indicador de dan\u00e7a vai ser decrementado, o que pode ocasionar o fim da partida.\nPausar o jogo far\u00e1 o n\u00edvel ser reiniciado ao se resumir a partida.\n\nControles\nSeta Cima:\n   D-Pad Cima, 2, 5\nSeta Baixo:\n   D-Pad Baixo, 8, 0\nSeta Esquerda:\n  D-Pad Esquerda, 1, 4, 7\nSeta Direita:\n   D-Pad Direita, 3, 6, 9\nPausar:\n   Tecla de fun\u00e7\u00e3o Direita\n\nPressione OK para continuar..."
    };
    /**
     * Tutorial tips indexed [languageIndex][stop - 1]: the k-th stop of the tutorial chart shows
     * row k - 1 in the box sized by hudRects row k - 1, so both tables must cover every stop in
     * that chart.
     */
    private static String[][] tipTexts =
    {
        {
            "When the arrows rise to this point. Press the corresponding keys.", "Press both keys if two different marks appear at the same time.", "When there is a freeze arrow, hold down the key input.", "When two freeze arrows appear at the same time, hold down the key input for both.", "Do not release the key input in the middle, or you will get a NG.\n\nIf you continuously press the wrong keys, your dance gauge will decrease until you lose the game."
        },
        {
            "Cuando las flechas llegaren en este punto, presione las teclas correspondientes.", "Presione ambas teclas si dos flechas emergieren al mismo tiempo.", "Cuando hay una flecha cont\u00ednua, mantenga presionada la tecla.", "Cuando dos flechas cont\u00ednuas emergieren al mismo tiempo, mantenga presionadas ambas teclas.", "No largue la tecla hasta el fin, o ga\u00f1ar\u00e1s un \u00a1AY!\n\nSi tu presionares muchas teclas incorrectas, tu medida de baile se reducir\u00e1 hasta que el juego se termine."
        },
        {
            "Quando as setas chegarem neste ponto, pressione as teclas correspondentes.", "Pressione ambas teclas se duas setas aparecerem ao mesmo tempo.", "Quando houver uma seta cont\u00ednua, aperte e segure a tecla.", "Quando duas setas cont\u00ednuas aparecerem ao mesmo tempo, aperte e segure ambas teclas.", "N\u00e3o solte o bot\u00e3o no meio, ou voc\u00ea ganhar\u00e1 uma avalia\u00e7\u00e3o PUTZ.\n\nSe voc\u00ea pressionar muitas teclas erradas, sua barra de dan\u00e7a diminuir\u00e1 at\u00e9 que voc\u00ea perca o jogo."
        }
    };
    /**
     * Set by the exit question. run checks it after every step, then stops the music and asks the
     * midlet to destroy itself.
     */
    private boolean exitRequested = false;
    /**
     * Loop flag for run; only shutdown clears it.
     */
    private static boolean running;
    /**
     * Set when the pause menu resumes a song. While it is set, a CLOSED event from the player
     * makes playerUpdate rebuild and restart the player; the next STARTED event clears it.
     */
    private boolean midiPendingStart = false;
    /**
     * Value of the MIDlet-Version property, shown in the credits between the title and the text.
     */
    private String appVersion;
    /**
     * Horizontal shift added to every lane x and to the judgement and combo sprites. At 25 the
     * four 16 px lanes span x 29 to 92.
     */
    private int leftOffset = 25;
    private int spareCounter = 0;
    /**
     * Handle for the language store; saveSettings and loadSettings open it and close it again.
     */
    private static RecordStore recordStore;
    /**
     * Name of the store that holds only the language index. Options and best scores go to the
     * separate store named "sys".
     */
    private static String recordStoreName = "DDR";
    /**
     * Language for text and sprite tables. It is -1 until a stored or locale-derived value is
     * known, then 0, 1 or 2; handleOptionsKey wraps it inside that range.
     */
    private static int languageIndex = -1;
    private static boolean debugFlag = false;
    /**
     * Set while up or down is held on the help or credits screens. Cleared when the key is
     * released or when help closes.
     */
    public static boolean upHeld = false;
    public static boolean downHeld = false;
    private static int lastLanguageIndex = -1;
    private static int scrollPhase = 0;
    private static boolean spareFlag = false;
    /**
     * When true, updateTiming treats every lane as pressed and held, and every timed note gets
     * judgement 0.
     */
    private static boolean autoHit = false;
    private static int[] keyCodeMap = {KEY_STAR, KEY_NUM2, KEY_NUM7, KEY_NUM8, KEY_NUM7, KEY_NUM4};
    private static int spareOffset = 0;
    /**
     * Defaults for a 128 x 160 screen. The constructor replaces them with the canvas size, and
     * every layout position is derived from them.
     */
    private static int screenWidth = 128;
    private static int screenHeight = 160;
    /**
     * Top y of the main-menu and song-select panels and of the exit question.
     */
    private static int halfHeight = 160 >> 1;
    /**
     * Width of each of the 16 life-gauge cells, and also the step between their frame columns in
     * the gauge sheet.
     */
    private static short gaugeCellWidth = 4;
    /**
     * Height of the top and bottom bands and of a gauge cell. bandHeight >> 2 = 3 is also the
     * number of gauge points one cell shows.
     */
    private static short bandHeight = 13;
    /**
     * y of the judgement sprite. comboY is the row of the combo counter and midY the cut line for
     * the hidden and sudden appearance modes; the constructor recomputes all three from the real
     * height.
     */
    private static int judgementY = (screenHeight >> 1) - 11;
    private static int comboY = 3 * (screenHeight >> 2) - 11;
    private static int midY = screenHeight >> 1;
    /**
     * Help overlay flag. While it is set, keyPressed handles only scrolling and closing, run
     * scrolls messagePanel, and paint draws the help over whatever state lies underneath.
     */
    private boolean helpShowing = false;
    /**
     * Credits flag. It keeps the up and down keys scrolling creditsPanel and decides which footer
     * label drawFooter shows.
     */
    private boolean textPanelShowing = false;
    /**
     * Credits text: element 0 is the title and element languageIndex + 1 the text for that
     * language, with appVersion shown between them.
     */
    private String[] creditTexts =
    {
        "DDR",
        "2004 2006 Acme Games\nCompany Ltd.\n\nAll Rights Reserved.\n\nPublished by Acme Games Company.\n\nCheck out more games at:\nwww.acmegames.example\n\nSupport:\nsupport@acmegames.example\n\n\nPorted and Localized by Northwind Ports\n\nFor support, contact\nhelp@northwind.example",
        "2004 2006 Acme Games\nCompany Ltd.\n\nTodos los derechos reservados.\n\nPublicado por Acme Games Company.\n\nM\u00e1s juegos en:\nwww.acmegames.example\n\nPara apoyo:\nsupport@acmegames.example\n\n\nPortado y Localizado por Northwind Ports\n\nPara apoyo, hacer contacto con\nhelp@northwind.example",
        "2004 2006 Acme Games\nCompany Ltd.\n\nTodos os direitos reservados.\n\nPublicado por Acme Games Company.\n\nConfira mais jogos em:\nwww.acmegames.example\n\nSuporte:\nsupport@acmegames.example\n\n\nPortado e Localizado por Northwind Ports\n\nPara suporte, entrar em contato por\nhelp@northwind.example"
    };
    /**
     * Built when the credits open from the main menu and dropped when they close. run scrolls it
     * and paint draws it while the credits show.
     */
    private static ScrollingText creditsPanel = null;
    /**
     * Bonus points per judgement, multiplied by the combo as it stood before the hit. Only
     * judgements 0 and 1 earn any.
     */
    private static byte[] comboBonus = {10, 5, 0, 0, 0};
    /**
     * Share of the per-note base score, in tenths, for judgements 0 to 3. A judgement 2 hit earns
     * half the base and a judgement 3 hit earns nothing.
     */
    private static byte[] scoreWeights = {10, 8, 5, 0, 0};
    /**
     * Upper bounds in ticks (150 per second) for judgements 0 to 3: under 10 ticks (about 67 ms)
     * is 0, under 20 is 1, under 25 is 2, under 30 (200 ms) is 3.
     */
    private static short[] judgeWindows = {10, 20, 25, 30};
    /**
     * Judgement and results sprites, each {srcX, srcY, width} in the text sheets and 11 px tall.
     * Rows 0 to 4 are the judgement kinds, 5 and 6 the max-combo and score labels, 7 the results
     * heading, 8 the freeze-kept and 9 the freeze-dropped judgement, 10 and 11 the transition
     * strips, 12 the combo label and 13 the results background sprite.
     */
    private static short[][] judgeFrames = new short[13][3];
    private static short[][] judgeTableEn =
    {
        {0, 0, 51}, {0, 12, 38}, {54, 0, 31}, {0, 22, 22}, {40, 12, 33}, {0, 57, 61},
        {0, 46, 35}, {44, 44, 37}, {24, 22, 14}, {79, 22, 14}, {0, 33, 24}, {24, 33, 24}, {40, 22, 35},
        {95, 34, 11}
    };
    private static short[][] judgeTableEs =
    {
        {0, 0, 66}, {0, 11, 62}, {66, 0, 41}, {0, 22, 21}, {62, 11, 37}, {0, 57, 63},
        {0, 46, 43}, {44, 44, 58}, {22, 22, 14}, {77, 22, 18}, {0, 33, 24}, {24, 33, 24}, {40, 23, 35},
        {95, 34, 11}
    };
    private static short[][] judgeTablePt =
    {
        {0, 0, 56}, {0, 11, 36}, {58, 0, 26}, {0, 23, 21}, {37, 11, 44}, {0, 57, 63},
        {0, 46, 44}, {44, 44, 58}, {23, 19, 15}, {77, 20, 27}, {0, 33, 24}, {24, 33, 24}, {40, 23, 35},
        {95, 34, 11}
    };
    /**
     * Menu and HUD sprites in the same {srcX, srcY, width} form, for the current language. Rows 0
     * to 4 are difficulty names, 6 to 11 main-menu rows, 13 the cursor arrow, 16 to 20 the exit
     * question and its answers, 21 the best-score label, 22 to 25 pause-menu rows, 26 to 28 option
     * labels, 29 to 32 appearance values, 33 + soundOption the sound value, 39 to 41 language
     * names, 42 to 55 marker animation frames, 56 and 57 footer labels. srcX 998 marks a row drawn
     * with helpIcon.
     */
    private static short[][] uiSprites = new short[58][3];
    private static short[][] uiTableEn =
    {
        {54, 33, 38}, {0, 44, 21}, {23, 44, 40}, {64, 44, 26}, {0, 69, 30}, {0, 143, 22},
        {0, 0, 48}, {0, 22, 62}, {64, 22, 38}, {55, 11, 26}, {998, 999, 25}, {0, 33, 20}, {0, 33, 28}, {1, 96, 14},
        {63, 51, 13}, {76, 51, 13}, {0, 132, 62}, {63, 132, 18}, {81, 132, 18}, {47, 143, 12}, {81, 143, 12},
        {0, 154, 26}, {28, 81, 37}, {36, 70, 33}, {998, 999, 25}, {67, 81, 17}, {0, 92, 51}, {70, 69, 30},
        {26, 114, 40}, {52, 92, 27}, {0, 103, 29}, {30, 103, 32}, {63, 103, 32}, {13, 125, 12}, {12, 120, 12},
        {28, 120, 12}, {44, 120, 12}, {0, 125, 12}, {84, 176, 12}, {0, 22, 30}, {0, 11, 33}, {0, 0, 44},
        {48, 136, 6}, {54, 136, 6}, {60, 136, 6}, {66, 136, 6}, {72, 136, 6}, {78, 136, 6}, {84, 136, 6},
        {0, 136, 6}, {6, 136, 6}, {12, 136, 6}, {18, 136, 6}, {24, 136, 6}, {30, 136, 6}, {36, 136, 6}, {0, 80, 27},
        {27, 125, 22}
    };
    private static short[][] uiTableEs =
    {
        {54, 33, 36}, {0, 44, 20}, {22, 44, 28}, {52, 44, 22}, {0, 69, 34}, {0, 143, 27},
        {0, 0, 63}, {0, 22, 58}, {60, 22, 38}, {80, 11, 48}, {998, 999, 25}, {0, 33, 20}, {0, 33, 27}, {1, 96, 14},
        {63, 51, 13}, {76, 51, 13}, {0, 132, 67}, {69, 132, 8}, {88, 132, 8}, {58, 143, 11}, {88, 143, 11},
        {0, 154, 30}, {28, 81, 41}, {36, 70, 38}, {998, 999, 25}, {71, 81, 13}, {0, 91, 44}, {76, 69, 28},
        {78, 114, 26}, {46, 92, 27}, {0, 103, 27}, {29, 103, 27}, {58, 103, 32}, {45, 125, 36}, {12, 120, 12},
        {28, 120, 12}, {44, 120, 12}, {0, 125, 43}, {84, 176, 12}, {0, 22, 30}, {0, 11, 33}, {0, 0, 44},
        {48, 136, 6}, {54, 136, 6}, {60, 136, 6}, {66, 136, 6}, {72, 136, 6}, {78, 136, 6}, {84, 136, 6},
        {0, 136, 6}, {6, 136, 6}, {12, 136, 6}, {18, 136, 6}, {24, 136, 6}, {30, 136, 6}, {36, 136, 6}, {0, 81, 26},
        {83, 125, 27}
    };
    private static short[][] uiTablePt =
    {
        {54, 33, 36}, {0, 44, 20}, {22, 44, 28}, {52, 44, 22}, {0, 69, 34}, {0, 143, 26},
        {0, 0, 48}, {0, 22, 46}, {48, 22, 31}, {77, 11, 25}, {998, 999, 25}, {0, 33, 20}, {0, 33, 25}, {1, 96, 14},
        {63, 51, 13}, {76, 51, 13}, {0, 132, 53}, {55, 132, 14}, {87, 132, 14}, {53, 143, 16}, {87, 144, 16},
        {0, 154, 28}, {28, 81, 41}, {36, 70, 31}, {998, 999, 25}, {71, 81, 14}, {0, 91, 42}, {69, 69, 17},
        {66, 114, 26}, {44, 92, 27}, {0, 103, 27}, {29, 103, 27}, {58, 103, 33}, {29, 125, 40}, {12, 120, 12},
        {28, 120, 12}, {44, 120, 12}, {0, 125, 27}, {84, 176, 12}, {0, 22, 30}, {0, 11, 33}, {0, 0, 44},
        {48, 136, 6}, {54, 136, 6}, {60, 136, 6}, {66, 136, 6}, {72, 136, 6}, {78, 136, 6}, {84, 136, 6},
        {0, 136, 6}, {6, 136, 6}, {12, 136, 6}, {18, 136, 6}, {24, 136, 6}, {30, 136, 6}, {36, 136, 6}, {0, 81, 26},
        {71, 125, 28}
    };
    /**
     * Result grades for the active language, row 0 the best and row 5 the worst. Every language
     * points this at gradeTable.
     */
    private static short[][] gradeSprites = new short[6][3];
    private static short[][] gradeTable = {{9, 69, 38}, {47, 69, 25}, {74, 69, 26}, {21, 95, 26}, {47, 95, 26}, {73, 95, 29}};
    /**
     * Rows 0 to 4 give the width and height of the tutorial tip box for stops 1 to 5, and the
     * constructor resets their heights from the screen. Rows 6 to 9 are source rectangles in
     * images[0] for the tutorial pointers: two animation frames for each side.
     */
    private static int[][] hudRects =
    {
        {0, 0, 120, 33}, {0, 33, 120, 33}, {0, 66, 120, 33}, {0, 99, 120, 42},
        {0, 141, 120, 33}, {0, 174, 120, 42}, {0, 216, 24, 24}, {26, 216, 24, 24}, {52, 216, 24, 24},
        {78, 216, 24, 24}
    };
    /**
     * {srcX, srcY, width, height} in images[12]. Rows 0 and 1 are the stage popups raised during
     * play, 2 is the cleared banner and 3 the failed banner.
     */
    private static short[][] popupFrames = new short[4][3];
    private static short[][] popupTableEn = {{0, 52, 52, 17}, {0, 69, 85, 14}, {0, 3, 109, 23}, {0, 28, 86, 24}};
    private static short[][] popupTableEs = {{0, 52, 90, 17}, {0, 69, 68, 17}, {0, 3, 120, 23}, {0, 28, 107, 24}};
    private static short[][] popupTablePt = {{0, 52, 89, 17}, {0, 69, 77, 14}, {0, 0, 107, 26}, {0, 28, 120, 24}};
    /**
     * Only the x column is read, giving source x 16 * lane in the arrow sheets.
     */
    private static short[][] laneOffsets = {{0, 0}, {16, 0}, {32, 0}, {48, 0}, {64, 0}, {80, 0}, {96, 0}, {112, 0}};
    private static short[][] chartData =
    {
        {16, 3000, 1400, 0, 0, 3000, 1400, 0, 0}, {8, 1000, 1400, 0, 0, 1000, 1400, 0, 0},
        {8, 2000, 1400, 192, 0, 2000, 1400, 192, 0}, {8, 1500, 1400, 16, 0, 1500, 1400, 16, 0},
        {8, 3000, 1400, 0, 0, 3000, 1400, 0, 64}, {8, 1500, 0, 0, 0, 800, 2000, 0, 0},
        {8, 2000, 1400, 192, 0, 2000, 1400, 0, 0}, {8, 1500, 1400, 16, 192, 1500, 1400, 16, 0}
    };
    /**
     * Volume for each soundOption, passed to playSong and kept for resumeMusic. The options only
     * produce indices 0 and 4.
     */
    private static short[] volumeLevels = {0, 18, 35, 53, 70};
    /**
     * Help text panel; showHelp rebuilds it each time help opens.
     */
    private static ScrollingText messagePanel;
    /**
     * Tip box for the current tutorial stop. paint rebuilds it at each new stop, and keyPressed
     * scrolls it while the tutorial waits.
     */
    private static ScrollingText tipPanel;
    private static ddr midlet;
    /**
     * Graphics of the paint call in progress. drawSprite, drawClipped and the other draw helpers
     * use it, so they must only run inside paint.
     */
    private static Graphics graphics;
    /**
     * Handle for the "sys" store that holds options and best scores.
     */
    private static RecordStore sysStore;
    private static Random random;
    private static Player player;
    /**
     * Image slots shared by all draw helpers, which take a slot index. Menus and play each load
     * their own set and both use slot 10, so a switch nulls one set, calls System.gc and then
     * loads the other.
     */
    private static Image[] images;
    private static Image blankImage;
    private static Image helpIcon;
    private static Image nextIcon;
    private static Image tutorialImage;
    /**
     * Step counter, incremented once per loop. Its readers mask it (& 1, & 0xf), so its wrap from
     * 127 to -128 keeps their cycles intact.
     */
    private static byte animFrame;
    private static int bonus;
    private static int canvasWidth;
    private static int canvasHeight;
    /**
     * Splash step counter. paint shows the first splash image through step 15 and the second after
     * that; at 30, run sets up the options and opens the main menu.
     */
    private static short titleTimer;
    /**
     * Top-level state: 0 splash, 1 menus and tutorial, 2 a song in progress, 3 the two-choice
     * screen drawn from images[14].
     */
    private static int gameState;
    /**
     * Screen within gameState. In state 1: 0 main menu, 1 song select, 2 tutorial, 3 options, 4
     * credits, 5 exit question. In state 2: 0 countdown, 1 play, 2 closing transition, 3 results,
     * 4 leaving for song select.
     */
    private static int subState;
    /**
     * While paused, 0 shows the pause menu and 1 the options screen.
     */
    private static int pauseState;
    /**
     * True only when soundOption is 4. While it is false, playSong records its arguments but plays
     * nothing.
     */
    private static boolean musicOn;
    /**
     * 104-byte save layout: byte 1 appearanceMode, byte 2 soundOption, byte 3 modeOption, then 25
     * little-endian scores from byte 4. loadProgress replaces this array with the stored one.
     */
    private static byte[] saveBuffer;
    /**
     * Music requests that run carries out at the end of a step: musicRestart plays the current
     * song looping without end, musicQueued plays it once. Either thread may set them.
     */
    private static boolean musicRestart;
    private static boolean musicQueued;
    private static int lastKey;
    private static short bgOffset;
    /**
     * Chosen chart, 0 to 4, taken from the song-select cursor. Difficulty 4 starts with a full
     * gauge, gains nothing from hits and loses 16 per miss.
     */
    private static int difficulty;
    /**
     * Life gauge, clamped to 64 during play. Reaching 0 or below ends the song as failed.
     */
    private static int gauge;
    /**
     * Milliseconds since startTime, set at the top of each step. updateTiming then rewrites it in
     * ticks.
     */
    private static long songTime;
    /**
     * Position in chart units reached by the song clock. 1024 units scroll 16 px.
     */
    private static long chartPosition;
    /**
     * Wall-clock start of the song. 0 means not started, and songTime does not advance until it is
     * set.
     */
    private static long startTime;
    /**
     * Index of the oldest note still in the judging window; notes before it have scrolled away.
     */
    private static int noteStart;
    /**
     * Notes in the loaded chart. hitCount is the number of judgements that chart can give, and the
     * clear score divides by it.
     */
    private static int noteCount;
    private static int hitCount;
    /**
     * Current timing segment: the song lies between timingPoints[judgeIndex - 1] and
     * timingPoints[judgeIndex], which is why it starts at 1.
     */
    private static int judgeIndex;
    /**
     * judgeIndex as of the last tutorial paint; a change means a new stop was reached.
     */
    private static int lastJudgeIndex;
    /**
     * Number of timing points read from the chart, not counting the two extrapolated rows.
     */
    private static int segmentCount;
    /**
     * Paint counts for on-screen feedback: feedbackTimer for the combo counter, popupTimer for
     * popupKind, judgeTimer for judgeKind. paint decrements them.
     */
    private static byte feedbackTimer;
    private static byte popupKind;
    private static byte popupTimer;
    private static byte judgeKind;
    private static byte judgeTimer;
    /**
     * Number of stage times passed so far, which decides which popup is shown.
     */
    private static byte stageIndex;
    /**
     * Current run of judgement 0 and 1 hits. Judgements 2 and 3 break it, and so do misses.
     */
    private static short combo;
    /**
     * One bit per lane of freeze arrows being held. Set when a freeze head is hit; cleared when
     * the key has been up for three steps or when the freeze ends.
     */
    private static byte holdMask;
    private static byte gradeIndex;
    private static byte pendingMask;
    /**
     * Tutorial stops reached so far; paint uses it as the tip row plus one.
     */
    private static byte stopCount;
    /**
     * Four chart positions read from the chart. Passing the first two raises popups 0 and 1, and
     * reaching stageTimes[3] ends the song or the tutorial.
     */
    private static int[] stageTimes;
    /**
     * Indices 0 to 4 count each judgement kind, 5 holds the best combo and 6 the score. The score
     * collects combo bonuses during play and the base score at clear.
     */
    private static int[] judgeCounts;
    /**
     * Per note: [0] flags, [1] chart position, [2] freeze tail length in px with 8 bits per lane,
     * [3] lanes hit in bits 0 to 3 and lanes released in bits 4 to 7, [4] paints left for the hit
     * flash. Flag bits 0 to 3 are the lanes, 4 to 7 lanes where a freeze ends, 8 to 11 lanes where
     * one starts; 0x1000 marks a scored freeze end or a counted miss, 0x2000 a judged note, and
     * rows with 0x4000 are not drawn.
     */
    private static int[][] noteData;
    /**
     * {chart position, tick} pairs. Rows 1 to segmentCount come from the chart, and loadChart
     * extrapolates row 0 and the row after the last. A segment whose two positions are equal is a
     * stop.
     */
    private static int[][] timingPoints;
    /**
     * Judgement a lane earned at a freeze head, applied when the freeze ends. It is 4 until then,
     * and after a missed head.
     */
    private static byte[] noteJudge;
    /**
     * Per-lane judgement sprite and its paint count, used for the dropped-freeze message while no
     * other judgement is showing.
     */
    private static byte[] flashKind;
    private static byte[] flashTimer;
    /**
     * Per-lane hold counter: 4 while the key is down, 3 after release, then counted down to 0 by
     * updateTiming.
     */
    private static byte[] keyHold;
    /**
     * Best score per [song][difficulty], saved in the "sys" record.
     */
    private static int[][] bestScores;
    private static byte[] rawBufferA;
    /**
     * Bytes of the chart file. chartStream reads from it and is reset to the start after each
     * load.
     */
    private static byte[] chartBuffer;
    private static byte[] rawBufferB;
    private static InputStream chartStream;
    /**
     * Animated x (or, for some rows, y) per results row, moved toward a target by resultSpeed on
     * each paint.
     */
    private static short[] resultX;
    /**
     * Per-row step, which drops by 1 per paint down to 5 so the rows ease in.
     */
    private static short[] resultSpeed;
    /**
     * Two background sprites that drift across the results screen.
     */
    private static short[] bgSlideX;
    private static short[] bgSlideY;
    private static short[] bgSlideSpeed;
    private static byte[] keyFlash;
    /**
     * Set by select, 5 or the right soft key during a song. updateTiming clears it on every
     * judging step, so it only takes effect on the results screen, where it leads back to song
     * select.
     */
    private static boolean quitPending;
    /**
     * Lanes pressed since the last judging step: 1 left, 2 down, 4 up, 8 right.
     */
    private static byte keyMask;
    /**
     * Step countdown: 15 before play and 24 through the closing transition.
     */
    private static short countdown;
    /**
     * Highlighted row of whichever menu is showing; each screen resets it on entry.
     */
    private static short menuCursor;
    /**
     * Scroll animation offset: ±3 when the cursor moves, stepped toward 0 on each menu paint.
     */
    private static short cursorOffset;
    /**
     * Selected song, 0 to songCount - 1. It also names the .mid and .ssqm resources.
     */
    private static byte songIndex;
    private static byte songCount;
    /**
     * 0 always visible, 1 hidden above midY, 2 hidden below midY, 3 shown only near the receptors;
     * drawClipped applies it.
     */
    private static byte appearanceMode;
    /**
     * Either 0 or 4. Value 4 turns music on, and the value indexes volumeLevels.
     */
    private static byte soundOption;
    private static byte modeOption;
    private static byte pauseCount;
    /**
     * Set by song select or by resuming from the pause menu; run starts the song on its next step.
     */
    private static boolean startRequested;
    /**
     * Song paused. While it is set, run stops advancing play and keyPressed sends keys to the
     * pause menu.
     */
    private static boolean paused;
    private static short blinkTimer;
    private static short paintTick;
    private static int paintPeriod;
    private DataInputStream chartReader;
    private static int[] topScores;
    /**
     * True between hideNotify and showNotify; playerUpdate does not restart menu music while it is
     * set.
     */
    private static boolean hidden;
    /**
     * True while the tutorial sits at a stop. run then keeps using the last timestamp, which
     * freezes songTime.
     */
    private boolean tutorialWaiting = false;
    /**
     * Milliseconds into the tutorial at which the current stop began; 0 until a stop is reached.
     */
    private long inputTime = 0L;
    /**
     * Held true while the event thread resets or moves the tutorial clock, so run skips
     * updateTiming meanwhile.
     */
    private static boolean restarting;
    /**
     * Time of the last accepted song change in song select.
     */
    private long lastKeyTime = 0L;
    /**
     * Time at which the song was paused.
     */
    private long pauseTime = 0L;
    /**
     * Song the current player was built for, -1 before any play. resumeMusic does nothing until it
     * is set.
     */
    private static int playingSong;
    /**
     * Arguments of the last playSong call, replayed by resumeMusic.
     */
    private static int lastLoopCount;
    private static int lastVolume;
    private static int lastSongIndex;

    /**
     * Allocates fixed-size work arrays once. A chart may hold up to 384 notes and 30 timing
     * points, since two of the 32 rows are extrapolated by loadChart. The 104 bytes of saveBuffer
     * hold 4 header bytes plus 25 four-byte scores.
     */
    static
    {
        messagePanel = null;
        tipPanel = null;
        random = new Random(System.currentTimeMillis());
        images = new Image[18];
        blankImage = null;
        helpIcon = null;
        nextIcon = null;
        tutorialImage = null;
        saveBuffer = new byte[104];
        musicRestart = false;
        stageTimes = new int[4];
        judgeCounts = new int[7];
        noteData = new int[384][5];
        timingPoints = new int[32][2];
        noteJudge = new byte[4];
        flashKind = new byte[4];
        flashTimer = new byte[4];
        keyHold = new byte[4];
        bestScores = new int[5][5];
        rawBufferA = new byte[21504];
        chartBuffer = new byte[8192];
        rawBufferB = new byte[17408];
        chartStream = new ByteArrayInputStream(chartBuffer);
        resultX = new short[12];
        resultSpeed = new short[12];
        bgSlideX = new short[2];
        bgSlideY = new short[2];
        bgSlideSpeed = new short[2];
        keyFlash = new byte[4];
        topScores = new int[8];
        hidden = false;
        restarting = false;
        playingSong = -1;
        lastSongIndex = -1;
    }

    /**
     * Creates a new instance of GameCanvas
     *
     * @param midlet
     */
    public GameCanvas(ddr midlet)
    {

        // Set up full-screen mode
        setFullScreenMode(true);
        sizeChanged(getWidth(), getHeight());

        GameCanvas.hidden = false;
        // The layout uses the canvas size measured after full-screen mode is on.
        GameCanvas.screenWidth = getWidth();
        GameCanvas.screenHeight = getHeight();
        // Layout follows the real screen height. At 160 px, judgementY is 69, comboY 109 and midY
        // 80.
        GameCanvas.judgementY = (GameCanvas.screenHeight >> 1) - 11;
        GameCanvas.comboY = 3 * (GameCanvas.screenHeight >> 2) - 11;
        GameCanvas.midY = GameCanvas.screenHeight >> 1;
        halfHeight = GameCanvas.screenHeight >> 1;
        // Tip-box heights follow the screen: at 160 px, rows 0 to 3 become 53 and row 4 becomes 2
        // * 160 / 3 - 30 = 76.
        GameCanvas.hudRects[0][3] = screenHeight / 3;
        GameCanvas.hudRects[1][3] = screenHeight / 3;
        GameCanvas.hudRects[2][3] = screenHeight / 3;
        GameCanvas.hudRects[3][3] = screenHeight / 3;
        GameCanvas.hudRects[4][3] = 2 * screenHeight / 3 - 30;
        GameCanvas.hudRects[5][3] = screenHeight / 3 - 130;
        this.appVersion = midlet.getAppProperty("MIDlet-Version");
        // Five songs, matching the five rows of bestScores.
        songCount = 5;
        GameCanvas.midlet = midlet;
        graphics = null;
        try
        {
            // Sleep for 1/10 second
            Thread.sleep(100L);
        }
        catch (Exception ex)
        {
        }
        canvasWidth = getWidth();
        // The background fill in paint covers canvasWidth by screenHeight.
        canvasHeight = GameCanvas.screenHeight;

        titleTimer = 0;
        gameState = 0;

        // Sets languageIndex if a language was stored; otherwise it stays -1.
        loadSettings();

        // languageIndex -1 means no language was saved. The first two letters of
        // microedition.locale pick the tables: "en" gives 0, "sp" or "es" gives 1, and anything
        // else gives 2. The choice is saved at once so later runs skip this.
        if (languageIndex == -1)
        {
            locale = System.getProperty("microedition.locale").toLowerCase().substring(0, 2);

            if (locale.equals("en"))
            {
                languageIndex = 0;
            }
            else if (locale.equals("sp") || locale.equals("es"))
            {
                languageIndex = 1;
            }
            else
            {
                languageIndex = 2;
            }
            saveSettings();
        }
        // lastLanguageIndex lets handleOptionsKey reload images only when the language really
        // changed.
        lastLanguageIndex = languageIndex;
        // Points the shared sprite tables at the chosen language before anything is drawn.
        selectLanguageTables(languageIndex);

        // Placeholder help panel; showHelp replaces it when help opens.
        messagePanel = new ScrollingText(new Bounds(0, 0, getWidth(), getHeight() - 20),
                0xFFFFFF, 0x000000, new FontRenderer(Font.getDefaultFont()));
        // Splash images for state 0. A failed load leaves the slot null, and enterMenu later nulls
        // both slots.
        try
        {
            if (images[13] == null)
            {
                images[13] = Image.createImage("/konami_logo.png");
            }
            if (images[16] == null)
            {
                images[16] = Image.createImage("/ttd.png");
            }
        }
        catch (Exception ex)
        {
        }
        paintTick = 0;
        paintPeriod = 9;
    }

    /**
     * Points judgeFrames, uiSprites, gradeSprites and popupFrames at one language's tables: 0
     * English, 1 Spanish, any other value Portuguese. The image sheets must be reloaded to match,
     * which handleOptionsKey does.
     */
    private static void selectLanguageTables(int language)
    {
        if (language == 0)
        {
            judgeFrames = judgeTableEn;
            uiSprites = uiTableEn;
            gradeSprites = gradeTable;
            popupFrames = popupTableEn;
            return;
        }
        if (language == 1)
        {
            judgeFrames = judgeTableEs;
            uiSprites = uiTableEs;
            gradeSprites = gradeTable;
            popupFrames = popupTableEs;
            return;
        }
        judgeFrames = judgeTablePt;
        uiSprites = uiTablePt;
        gradeSprites = gradeTable;
        popupFrames = popupTablePt;
    }

    /**
     * Save the language setting to RMS
     *
     * @return true if the setting was written
     */
    private static boolean saveSettings()
    {
        String name = GameCanvas.recordStoreName;

        try
        {
            // The store is created if missing.
            recordStore = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // The index is written as a 4-byte big-endian int, the form loadSettings reads back.
            dos.writeInt(languageIndex);
            dos.flush();
            byte[] b = baos.toByteArray();

            // With an empty store, the two adds create ids 1 and 2. That satisfies the
            // record-count test in loadSettings and puts the value in record 1; later saves
            // overwrite record 1.
            if (recordStore.getNumRecords() <= 1)
            {
                recordStore.addRecord(b, 0, b.length);
                recordStore.addRecord(b, 0, b.length);
            }
            else
            {
                recordStore.setRecord(1, b, 0, b.length);
            }
            baos.reset();
            dos.close();
            baos.close();
            recordStore.closeRecordStore();
            recordStore = null;
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Load the language setting from RMS
     */
    private static void loadSettings()
    {
        String name = GameCanvas.recordStoreName;

        try
        {
            // open/create record store
            recordStore = RecordStore.openRecordStore(name, true);
            // at least two records means the settings were saved before
            if (recordStore.getNumRecords() > 1)
            {
                // Only record 1 is read. Any failure leaves languageIndex as it was.
                byte[] b = recordStore.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(b);
                DataInputStream dis = new DataInputStream(bais);

                // load settings
                languageIndex = dis.readInt();
                dis.close();
                bais.close();
            }
            recordStore.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Called when the state of the player is changed.
     *
     * @param player - the player object which generated the event.
     * @param event - the event name.
     * @param eventData - the extra eventData to be passed for this event.
     */
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        // While a resumed song waits to start, a close rebuilds the player with the last playSong
        // arguments; STARTED ends the wait.
        if (midiPendingStart && event.equals(PlayerListener.CLOSED))
        {
            stopMusic();
            resumeMusic();
        }
        else if (midiPendingStart && event.equals(PlayerListener.STARTED))
        {
            midiPendingStart = false;
        }
        // In the main menu, a player that closes while the canvas is visible is started again,
        // which keeps the menu music going. Screens that close the music on purpose change
        // subState or hidden first, so this case does not match them.
        if (gameState == 1 && subState == 0 && event.equals(PlayerListener.CLOSED) && !hidden)
        {
            resumeMusic();
        }
        // When the audio device becomes available again, music in the main menu or song select is
        // rebuilt, while during a song the game is paused instead.
        if (gameState == 1 && (subState == 0 || subState == 1) && event.equals(PlayerListener.DEVICE_AVAILABLE))
        {
            stopMusic();
            resumeMusic();
        }
        else if (gameState == 2 && event.equals(PlayerListener.DEVICE_AVAILABLE) && !paused)
        {
            paused = true;
        }
        // During a song the clock starts when the player really starts, so notes line up with the
        // audio. With music off, run starts the clock itself.
        if (event.equals(PlayerListener.STARTED) && startTime == 0L && gameState == 2)
        {
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * hidden is set before onVisibilityChange closes the music, so the resulting CLOSED event does
     * not restart main-menu music.
     */
    protected final void hideNotify()
    {
        hidden = true;
        onVisibilityChange(1);
    }

    /**
     * Clears hidden first, then lets onVisibilityChange decide whether music comes back.
     */
    protected final void showNotify()
    {
        hidden = false;
        onVisibilityChange(0);
    }

    /**
     * Game loop
     */
    public final void run()
    {
        // Each pass is one step of about 111 ms: compute songTime, advance the current state,
        // carry out music requests, paint, then sleep for the remainder.
        long timestamp = 0L;
        running = true;
        while (running)
        {
            // While the tutorial waits for input, the clock is frozen
            if (!tutorialWaiting)
            {
                timestamp = System.currentTimeMillis();
            }
            if (startTime > 0L)
            {
                songTime = timestamp - startTime;
            }
            // A clock reading before startTime is held at 0.
            if (songTime < 0L)
            {
                songTime = 0L;
            }
            try
            {
                switch (gameState)
                {
                    case 0:
                    {
                        // After 30 steps (about 3.3 s) the splash ends: options get their defaults
                        // and the main menu opens.
                        if (titleTimer == 30)
                        {
                            titleTimer = 0;
                            startRequested = false;
                            blinkTimer = 25;
                            appearanceMode = 0;
                            // Sound option 4 is the only value that turns music on;
                            // handleOptionsKey toggles between 0 and 4.
                            soundOption = 4;
                            musicOn = soundOption == 4;
                            modeOption = 0;
                            topScores[0] = topScores[1] = topScores[2] = 9999;
                            // loadProgress runs after the defaults, so stored appearance, sound
                            // and mode override them.
                            loadProgress();

                            // Opens the main menu and loads its images; enterMenu also requests
                            // the menu music.
                            enterMenu(0);
                            songIndex = 0;
                            break;
                        }
                        titleTimer++;
                        break;
                    }
                    case 1:
                        blinkTimer--;
                        if (helpShowing)
                        {
                            messagePanel.updateScroll();
                        }
                        if (gameState == 1 && textPanelShowing)
                        {
                            creditsPanel.updateScroll();
                        }
                        if (blinkTimer < 0)
                        {
                            blinkTimer = 25;
                        }
                        // Starts a song. gameState must become 2 before resetGame, so that
                        // resetGame queues the song's music, and before loadChart, so that the
                        // song's chart is read rather than the tutorial's.
                        if (startRequested)
                        {
                            gameState = 2;
                            subState = 0;
                            quitPending = false;
                            startRequested = false;
                            countdown = 15;
                            resetGame();
                            loadChart();
                            break;
                        }
                        // keyPressed sets restarting while it starts, resumes or leaves the tutorial
                        // on the event thread, so this thread skips timing until that is done.
                        if (subState == 2 && !restarting)
                        {
                            // Tutorial
                            if (stageTimes[3] <= chartPosition)
                            {
                                // The tutorial returns to the main menu once its chart position
                                // reaches the end time. Until then it is judged like play, and
                                // that judging is also what triggers its stops.
                                enterMenu(0);
                                break;
                            }
                            updateTiming();
                        }
                        break;

                    case 2:
                    {
                        if (helpShowing)
                        {
                            messagePanel.updateScroll();
                        }
                        if (!paused)
                        {
                            // With music off, no STARTED event will come from the player, so the
                            // clock starts at the first unpaused step.
                            if (startTime == 0L && !musicOn)
                            {
                                startTime = System.currentTimeMillis();
                            }
                            // Judging continues through the countdown and the closing transition,
                            // and stops at the results.
                            if (subState < 3)
                            {
                                updateTiming();
                            }
                            // The countdown lasts 15 steps, about 1.7 s, before play begins.
                            if (subState == 0)
                            {
                                // Starting
                                if (--countdown == 0)
                                {
                                    subState = 1;
                                }
                            }
                            else if (subState == 1)
                            {
                                // Gameplay
                                if (gauge > 0 && stageTimes[3] > chartPosition)
                                {
                                    // Gauge gains are capped at 64 on each step.
                                    if (gauge > 64)
                                    {
                                        gauge = 64;
                                    }
                                }
                                else
                                {
                                    // Play ends when the gauge is empty or the chart end is
                                    // reached. The music stops, and countdown 24 drives the
                                    // closing transition that paint draws.
                                    subState = 2;
                                    countdown = 24;
                                    stopMusic();
                                }
                            }
                            else if (subState == 2)
                            {
                                if (--countdown == 0)
                                {
                                    // A gauge above 0 when the transition ends means cleared;
                                    // otherwise the song failed.
                                    if (gauge > 0)
                                    {
                                        // Song cleared, compute the score and show results
                                        if (hitCount == judgeCounts[0])
                                        {
                                            // Every judgement was 0, so the score is fixed at the
                                            // maximum, replacing any combo bonus collected.
                                            judgeCounts[6] = 100000000;
                                        }
                                        else
                                        {
                                            // The base value per note is found by taking the combo
                                            // bonus an all-judgement-0 run would collect, 10 * (1
                                            // + ... + (n-1)), away from 100,000,000 and spreading
                                            // the rest over the hits. For n = 100 the bonus is
                                            // 49,500 and the base is (100,000,000 - 49,500) / 100
                                            // = 999,505, so 100 perfect hits reach exactly
                                            // 100,000,000.
                                            int tmp = 0;
                                            for (int i = 1; i < hitCount; i++)
                                            {
                                                tmp += comboBonus[0] * i;
                                            }

                                            tmp = (100000000 - tmp) / hitCount;

                                            for (int i = 0; i < 4; i++)
                                            {
                                                // Each judgement kind earns its count times a share
                                                // of the base. With a base of 999,505, a judgement 1
                                                // hit earns 999,505 * 8 / 10 = 799,604 and a
                                                // judgement 3 hit earns 0; judgement 4 is outside
                                                // the loop.
                                                judgeCounts[6] += judgeCounts[i] * (tmp * scoreWeights[i] / 10);
                                            }
                                        }

                                        // Only a higher score is stored, and saveProgress then
                                        // rewrites the whole "sys" record.
                                        if (bestScores[songIndex][difficulty] < judgeCounts[6])
                                        {
                                            bestScores[songIndex][difficulty] = judgeCounts[6];
                                            saveProgress();
                                        }
                                        // The results text sheets must be loaded before paint
                                        // shows subState 3.
                                        loadResultImages();
                                        subState = 3;
                                    }
                                    else
                                    {
                                        System.out.println("gtfo2");
                                        // A failed song skips the results and goes straight back
                                        // to song select.
                                        subState = 4;
                                    }
                                }
                            }
                            else if (subState == 3)
                            {
                                // A quit request on the results screen leaves through subState 4.
                                // updateTiming no longer runs in this subState, so the flag
                                // survives until here.
                                if (quitPending)
                                {
                                    subState = 4;
                                    quitPending = false;
                                }
                            }
                            else if (subState == 4)
                            {
                                // Returns to song select, and the musicRestart set by enterMenu
                                // plays the preview again.
                                enterMenu(1);
                                quitPending = false;
                            }

                            // Scans from stageIndex for a stage time at or before chartPosition.
                            // stageIndex advances by at most one per step, and its first two
                            // advances raise popups 0 and 1 for 12 paints.
                            int stage = stageIndex;
                            while (stage < 4)
                            {
                                if (stageTimes[stage] > chartPosition)
                                {
                                    stage++;
                                    continue;
                                }

                                if (stageIndex == 0)
                                {
                                    popupKind = 0;
                                    popupTimer = 12;
                                }
                                else if (stageIndex == 1)
                                {
                                    popupKind = 1;
                                    popupTimer = 12;
                                }
                                stageIndex++;
                                break;
                            }
                            if (stageIndex >= 2 && bonus != 4096)
                            {
                                bonus += 1024;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                // soundOption must stay within 0 to 4 to index volumeLevels.
                short volume = GameCanvas.volumeLevels[soundOption];
                // Music requests from either thread are carried out here, on the loop thread,
                // after the step's state changes. musicRestart plays with loop count -1 (endless,
                // as for menus); musicQueued plays the song once for a level.
                if (musicRestart)
                {
                    musicRestart = false;
                    playSong(-1, volume);
                }
                else if (musicQueued)
                {
                    musicQueued = false;
                    playSong(1, volume);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // serviceRepaints waits for paint to finish, so each step normally draws one frame and
            // the paint-driven timers tick once per step.
            repaint();
            serviceRepaints();

            long loopDuration;
            // A step that took 40 ms sleeps 71 ms. One that took longer than 111 ms starts the
            // next step at once, so slow devices run fewer steps while songTime still follows the
            // wall clock.
            if ((loopDuration = System.currentTimeMillis() - timestamp) < 111L)
            {
                // Pause until the 111 ms step interval is up
                try
                {
                    Thread.sleep(111L - loopDuration);
                }
                catch (Exception e)
                {
                }
            }
            animFrame++;
            // Checked after every frame; the loop itself ends only when shutdown clears running.
            if (exitRequested)
            {
                stopMusic();
                try
                {
                    midlet.destroyApp(false);
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Tells the game loop to stop: the music stops and run() returns, so the game thread ends.
     */
    static void shutdown()
    {
        running = false;
        stopMusic();
    }

    /**
     * @param changeType 1 when hidden, 0 when shown
     */
    private void onVisibilityChange(int changeType)
    {
        // Music is closed whenever the canvas is hidden.
        if (changeType == 1)
        {
            closeMusic();
        }
        // Hiding during the countdown or play pauses the song. Showing again leaves it paused, so
        // the player must resume from the pause menu.
        if (gameState == 2 && subState <= 1)
        {
            if (changeType == 1)
            {
                pauseTime = System.currentTimeMillis();
                paused = true;
                menuCursor = 0;
                return;
            }
            else if (changeType == 0)
            {
                return;
            }
        }
        else if (changeType == 0 && (gameState != 1 || subState != 3 && subState != 2))
        {
            // Otherwise, showing restarts the last music, except in the tutorial and options
            // screens, which have none.
            resumeMusic();
        }
    }

    /**
     * Event triggered when a key is pressed
     *
     * @param key
     */
    protected final void keyPressed(int key)
    {
        // While help shows, only select or 5 (close and rewind) and up and down (scroll) matter,
        // and every key returns here.
        if (helpShowing)
        {
            if (key == -5 || key == KEY_NUM5)
            {
                helpShowing = false;
                messagePanel.scrollOffset = 0;
                upHeld = false;
                downHeld = false;
            }
            else if (key == -1 || key == KEY_NUM2)
            {
                upHeld = true;
            }
            else if (key == -2 || key == KEY_NUM8)
            {
                downHeld = true;
            }
            return;
        }
        // Up and down keep scrolling the credits; the switch below then handles select and back
        // for that screen.
        if (gameState == 1 && textPanelShowing)
        {
            if (key == -1 || key == KEY_NUM2)
            {
                upHeld = true;
            }
            else if (key == -2 || key == KEY_NUM8)
            {
                downHeld = true;
            }
        }
        lastKey = key;

        switch (gameState)
        {
            // The negative codes serve as up (-1), down (-2), left (-3), right (-4), select (-5)
            // and the right soft key (-7).
            case 1:
            {
                // Main menu rows by menuCursor: 0 song select, 1 tutorial, 2 options, 3 credits, 4
                // help, 5 exit question. Up and down wrap over the six rows and set cursorOffset
                // so drawMenuPanel animates the move.
                if (subState == 0)
                {
                    // Main menu
                    if (key == -1 || key == KEY_NUM2)
                    {
                        // Up
                        cursorOffset = -3;
                        if (--menuCursor < 0)
                        {
                            menuCursor = 5;
                        }
                    }
                    else if (key == -2 || key == KEY_NUM8)
                    {
                        // Down
                        cursorOffset = 3;
                        if (++menuCursor > 5)
                        {
                            menuCursor = 0;
                        }
                    }
                    else if (key == -7)
                    {
                        // The right soft key opens the exit question from anywhere in the main
                        // menu.
                        subState = 5;
                        menuCursor = 0;
                    }
                    else if (key == -5 || key == KEY_NUM5)
                    {
                        // Select
                        if (menuCursor == 0)
                        {
                            subState = 1;
                            menuCursor = 0;
                        }
                        else if (menuCursor == 1)
                        {
                            // Tutorial
                            restarting = true;
                            // restarting keeps run from judging while the tutorial is reset and
                            // loaded here on the event thread. With difficulty 0, loadChart reads
                            // only the first chart of the file. Because gameState is still 1,
                            // resetGame queues no song and loadChart opens the tutorial resource.
                            // startTime is set at once, since no STARTED event will start this
                            // clock.
                            subState = 2;
                            menuCursor = 0;
                            chartPosition = 0L;
                            difficulty = 0;
                            resetGame();
                            loadChart();
                            startTime = System.currentTimeMillis();
                            restarting = false;
                        }
                        else if (menuCursor == 2)
                        {
                            // subState changes before closeMusic, so the resulting CLOSED event no
                            // longer matches the main-menu restart in playerUpdate.
                            subState = 3;
                            menuCursor = 0;
                            closeMusic();
                        }
                        else if (menuCursor == 4)
                        {
                            // helpShowing is set before showHelp builds the panel; the menu state
                            // underneath stays as it was.
                            helpShowing = true;
                            showHelp();
                        }
                        else if (menuCursor == 3)
                        {
                            // Credits
                            subState = 4;
                            // The credits panel is built fresh each time, after loadSettings reads
                            // the stored language again.
                            textPanelShowing = true;
                            loadSettings();

                            creditsPanel = new ScrollingText(new Bounds(0, 0, getWidth(), getHeight() - 20),
                                    0xFFFFFF, 0x000000, new FontRenderer(Font.getDefaultFont()));
                            if (languageIndex == -1)
                            {
                                System.out.println("langSelected not selected o.O");
                            }
                            else
                            {
                                creditsPanel.appendText(creditTexts[0]);
                                creditsPanel.appendText(appVersion);
                                creditsPanel.appendText(creditTexts[languageIndex + 1]);
                            }
                        }
                        else if (menuCursor == 5)
                        {
                            subState = 5;
                            menuCursor = 0;
                        }
                    }
                }
                else if (subState == 1)
                {
                    // Music selection
                    byte oldSong = songIndex;

                    // Song select: up and down pick the difficulty row (0 to 4), and left and
                    // right change the song.
                    if (key == -1 || key == KEY_NUM2)
                    {
                        // Up
                        cursorOffset = -3;
                        if (--menuCursor < 0)
                        {
                            menuCursor = 4;
                        }
                    }
                    else if (key == -2 || key == KEY_NUM8)
                    {
                        // Down
                        cursorOffset = 3;
                        if (++menuCursor >= 5)
                        {
                            menuCursor = 0;
                        }
                    }
                    else if (key == -3 || key == KEY_NUM4)
                    {
                        // Left
                        long now;
                        // Song changes are limited to one per 2000 ms, which also limits how often
                        // the preview player is torn down and rebuilt. A press inside that window
                        // is ignored.
                        if ((now = System.currentTimeMillis()) - lastKeyTime > 2000L)
                        {
                            lastKeyTime = now;
                            if (--songIndex < 0)
                            {
                                songIndex = (byte) (songCount - 1);
                            }
                        }
                    }
                    else if (key == -4 || key == KEY_NUM6)
                    {
                        // Right
                        long now;
                        if ((now = System.currentTimeMillis()) - lastKeyTime > 2000L)
                        {
                            lastKeyTime = now;
                            if (++songIndex >= songCount)
                            {
                                songIndex = 0;
                            }
                        }
                    }
                    else if (key == -5 || key == KEY_NUM5)
                    {
                        // Select
                        difficulty = menuCursor;
                        // The highlighted row becomes the difficulty, and run starts the song on
                        // its next step.
                        startRequested = true;
                        System.out.println("going into game");
                    }
                    else if (key == -7)
                    {
                        // Back
                        subState = 0;
                        menuCursor = 0;
                    }
                    // A changed song stops the old preview, and run plays the new one on its next
                    // step.
                    if (oldSong != songIndex)
                    {
                        stopMusic();
                        musicRestart = true;
                    }
                }
                else if (subState == 2)
                {
                    // Tutorial
                    if (key == -5 || key == KEY_NUM5)
                    {
                        if (tutorialWaiting)
                        {
                            // Resume the clock where the tutorial stopped
                            restarting = true;
                            tutorialWaiting = false;
                            // songTime becomes inputTime + 2000 ms: a tutorial stopped at 5000 ms
                            // sees about 7000 ms on the next step.
                            startTime = System.currentTimeMillis() - inputTime - 2000L;
                            System.out.println("set start to " + startTime + ", ipt " + inputTime);
                            inputTime = 0L;
                            // Moves past the stop segment so updateTiming does not stop again at
                            // once.
                            judgeIndex++;
                            restarting = false;
                        }
                    }
                    else if (key == -1 || key == KEY_NUM2)
                    {
                        if (tutorialWaiting)
                        {
                            // While a tip is showing, up and down scroll its text.
                            tipPanel.handleKey(-1);
                        }
                    }
                    else if (key == -2 || key == KEY_NUM8)
                    {
                        if (tutorialWaiting)
                        {
                            tipPanel.handleKey(-2);
                        }
                    }
                    else if (key == -7)
                    {
                        // The right soft key leaves the tutorial for the main menu and clears its
                        // stop state.
                        restarting = true;
                        enterMenu(0);
                        tutorialWaiting = false;
                        inputTime = 0L;
                        restarting = false;
                    }
                }
                else if (subState == 4)
                {
                    // Credits
                    if (key == -5 || key == KEY_NUM5 || key == -7)
                    {
                        // Select, 5 or back closes the credits and frees their panel.
                        textPanelShowing = false;
                        creditsPanel = null;
                        subState = 0;
                    }
                }
                else if (subState == 5)
                {
                    // Confirm exit
                    if (key == -3 || key == KEY_NUM4 || key == -4 || key == KEY_NUM6)
                    {
                        // Left and right flip the cursor between 0 (cancel) and 1 (exit).
                        menuCursor = (short) (1 - menuCursor);
                    }
                    else if (key == -5 || key == KEY_NUM5)
                    {
                        if (menuCursor == 1)
                        {
                            // Exit
                            saveProgress();
                            // Progress is saved before the loop is asked to exit.
                            exitRequested = true;
                        }
                        else
                        {
                            // Cancel
                            subState = 0;
                        }
                    }
                }
                else if (subState == 3)
                {
                    handleOptionsKey(key);
                }
                break;
            }
            case 2:
            {
                // Each lane press sets its bit in keyMask for the next judging step and sets
                // keyHold to 4, so the lane counts as held until keyReleased. Lanes: left bit 1
                // index 0, down 2 index 1, up 4 index 2, right 8 index 3.
                if (!paused)
                {
                    // Not paused; handle input
                    if ((key == -1 || key == KEY_NUM2 || key == KEY_NUM5) && subState != 3)
                    {
                        // 5 counts as up except on the results screen, where 5 and select fall
                        // through to the quitPending branch below.
                        keyMask |= 4;
                        keyHold[2] = 4;
                        keyFlash[2] = 4;
                    }
                    else if (key == -2 || key == KEY_NUM8 || key == KEY_NUM0)
                    {
                        keyMask |= 2;
                        keyHold[1] = 4;
                        keyFlash[1] = 4;
                    }
                    else if (key == -3 || key == KEY_NUM1 || key == KEY_NUM4 || key == KEY_NUM7)
                    {
                        keyMask |= 1;
                        keyHold[0] = 4;
                        keyFlash[0] = 4;
                    }
                    else if (key == -4 || key == KEY_NUM3 || key == KEY_NUM6 || key == KEY_NUM9)
                    {
                        keyMask |= 8;
                        keyHold[3] = 4;
                        keyFlash[3] = 4;
                    }
                    else if (key == -5 || key == KEY_NUM5)
                    {
                        quitPending = true;
                    }
                    else if (key == -7)
                    {
                        // The right soft key pauses during the countdown and play. On the closing
                        // transition or the results, it asks to leave.
                        if (subState <= 1)
                        {
                            // Pause game
                            pauseTime = System.currentTimeMillis();
                            paused = true;
                            closeMusic();
                            menuCursor = 0;
                        }
                        else
                        {
                            quitPending = true;
                        }
                    }
                    return;
                }
                // Pause menu rows: 0 resume, 1 options, 2 help, 3 retire, wrapping at both ends.
                if (pauseState == 0)
                {
                    // Paused, menu state
                    boolean resume = false;

                    if (key == -1 || key == KEY_NUM2)
                    {
                        // Up
                        if (menuCursor == 0)
                        {
                            menuCursor = 3;
                        }
                        else
                        {
                            menuCursor--;
                        }
                    }
                    else if (key == -2 || key == KEY_NUM8)
                    {
                        // Down
                        if (menuCursor == 3)
                        {
                            menuCursor = 0;
                        }
                        else
                        {
                            menuCursor++;
                        }
                    }
                    else if (key == -5 || key == KEY_NUM5)
                    {
                        // Select
                        System.out.println("" + menuCursor);
                        if (menuCursor == 0)
                        {
                            resume = true;
                            // midiPendingStart lets playerUpdate rebuild the player if it closes
                            // before the song starts.
                            midiPendingStart = true;
                        }
                        else if (menuCursor == 1)
                        {
                            // Options
                            pauseState = 1;
                            menuCursor = 0;
                        }
                        else if (menuCursor == 2)
                        {
                            // Help
                            System.out.println("should be going to help");
                            // Help opens over the pause menu and returns at once, leaving the song
                            // paused.
                            helpShowing = true;
                            showHelp();
                            return;
                        }
                        else
                        {
                            // Retire
                            System.out.println("going to STEP_SUB_M_MAIN from in game? gtfo3");
                            // paused is cleared before leaving, so drawFooter and keyReleased stop
                            // treating the game as paused.
                            paused = false;
                            enterMenu(0);
                        }
                    }
                    else if (key == -7)
                    {
                        resume = true;
                        midiPendingStart = true;
                    }
                    if (resume)
                    {
                        // Resuming restarts the level
                        paused = false;
                        // Resuming restarts the level through the same startRequested path as song
                        // select. resetGame then zeroes startTime, so no time from the pause
                        // carries over.
                        startTime += System.currentTimeMillis() - pauseTime;

                        gameState = 1;
                        startRequested = true;
                        pauseCount--;
                    }
                    return;
                }
                // Paused, in options
                handleOptionsKey(key);
                return;
            }
            case 3:
            {
                // Up and down flip the two-choice cursor between 0 and 1.
                if (key == -1 || key == KEY_NUM2 || key == -2 || key == KEY_NUM8)
                {
                    menuCursor = (short) (1 - menuCursor);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Listener for key releases
     *
     * @param key
     */
    protected final void keyReleased(int key)
    {
        // Releasing up or down stops help scrolling.
        if (helpShowing)
        {
            if (key == -1 || key == KEY_NUM2)
            {
                upHeld = false;
            }
            else if (key == -2 || key == KEY_NUM8)
            {
                downHeld = false;
            }
        }
        // Releasing up or down stops credits scrolling.
        if (gameState == 1 && textPanelShowing)
        {
            if (key == -1 || key == KEY_NUM2)
            {
                upHeld = false;
            }
            else if (key == -2 || key == KEY_NUM8)
            {
                downHeld = false;
            }
        }

        // Releasing a lane key drops keyHold from 4 to 3, and updateTiming counts it down to 0.
        // KEY_STAR and KEY_POUND also release left and right.
        if (!paused && (key == -1 || key == KEY_NUM2 || key == KEY_NUM5))
        {
            // Each branch returns after one lane, using the same key groups as keyPressed. A
            // release while paused is ignored, so a lane held across a pause keeps keyHold 4 until
            // resetGame clears it.
            keyHold[2]--;
            return;
        }
        if (!paused && (key == -2 || key == KEY_NUM8 || key == KEY_NUM0))
        {
            keyHold[1]--;
            return;
        }
        if (!paused && (key == -3 || key == KEY_NUM1 || key == KEY_NUM4 || key == KEY_NUM7 || key == KEY_STAR))
        {
            keyHold[0]--;
            return;
        }
        if (!paused && (key == -4 || key == KEY_NUM3 || key == KEY_NUM6 || key == KEY_NUM9 || key == KEY_POUND))
        {
            keyHold[3]--;
        }
    }

    /**
     * Records one judgement, 0 the tightest and 4 the worst: bumps its count, moves the gauge,
     * adds the combo bonus, and extends the combo for judgements 0 and 1.
     */
    private static void applyHit(int judgeId)
    {
        // Gauge gain grows with the combo, up to 3
        int mult;
        // Combo 0 to 3 gives 1, 4 to 7 gives 2, and 8 or more gives 3.
        if ((mult = 1 + (combo >> 2)) > 3)
        {
            mult = 3;
        }
        judgeCounts[judgeId]++;
        if (difficulty != 4)
        {
            // The gauge moves by (2 - judgement) * mult: at combo 9, judgement 0 adds 6, judgement
            // 2 leaves it alone and judgement 4 takes 6 away. Difficulty 4 skips this, so its
            // gauge changes only when a note scrolls past unhit.
            gauge += (2 - judgeId) * mult;
        }
        // The combo bonus is comboBonus points times the combo as it stood before this hit. It
        // collects in judgeCounts[6], and the score computed at clear time is added on top.
        judgeCounts[6] += comboBonus[judgeId] * combo;
        // Only judgements 0 and 1 extend the combo and the best-combo count in judgeCounts[5];
        // comboBonus is 0 for judgements 2 to 4.
        if (judgeId <= 1)
        {
            if (++combo > judgeCounts[5])
            {
                judgeCounts[5] = combo;
            }
            // Once the combo passes 3, each such hit shows the counter for 8 paints.
            if (combo > 3)
            {
                feedbackTimer = 8;
            }
        }
    }

    /**
     * One judging step, run from the loop thread with songTime freshly set in milliseconds. It
     * converts songTime to ticks, finds the timing segment, maps it to chartPosition, slides the
     * note window, judges the two oldest notes against keyMask, scores misses and freeze ends, and
     * ages the per-lane holds.
     */
    private void updateTiming()
    {
        // Milliseconds become ticks at 150 per second (1000 ms gives 150), overwriting songTime.
        // judgeWindows and the tick column of timingPoints use the same unit.
        songTime = songTime * 150L / 1000L;
        // The segment index moves forward at most once per step, when songTime passes the end tick
        // of the current segment. With rising ticks, later rows cannot match before it.
        for (int i = judgeIndex; i < segmentCount; i++)
        {
            if (songTime > timingPoints[i][1])
            {
                judgeIndex++;
                break;
            }
        }
        if (timingPoints[judgeIndex][0] - timingPoints[judgeIndex - 1][0] == 0)
        {
            // Stop segment: the tutorial waits for input here
            if (subState == 2)
            {
                tutorialWaiting = true;
                if (inputTime == 0L)
                {
                    inputTime = System.currentTimeMillis() - startTime;
                    System.out.println("killed start at " + startTime + ", ipt " + inputTime);
                }
            }
            return;
        }

        // Linear interpolation inside the segment: position = p0 + (t - t0) * (p1 - p0) / (t1 -
        // t0). With p0 0, t0 0, p1 4096, t1 300 and t 150, the result is 2048. Working in long
        // keeps the product from overflowing.
        chartPosition = songTime - timingPoints[judgeIndex - 1][1];
        chartPosition = chartPosition * (timingPoints[judgeIndex][0] - timingPoints[judgeIndex - 1][0]);
        chartPosition = chartPosition / (timingPoints[judgeIndex][1] - timingPoints[judgeIndex - 1][1]);
        chartPosition = chartPosition + timingPoints[judgeIndex - 1][0];
        long windowStart;
        // Notes more than 1024 units behind the current position leave the window. noteStart moves
        // past at most one such note per step.
        if (chartPosition > 1024L)
        {
            windowStart = chartPosition - 1024L;
        }
        else
        {
            windowStart = 0L;
        }
        int oldStart = noteStart;
        for (int i = noteStart; i < noteCount; i++)
        {
            if (noteData[i][1] < windowStart)
            {
                noteStart = i + 1;
                break;
            }
        }

        // Only the two oldest notes in the window are judged in each step, against the keys that
        // arrived before judging began.
        byte pressed = keyMask;
        for (int i = noteStart; i < noteStart + 2 && i < noteCount; i++)
        {
            // Inverse of the mapping above, using the current segment for the note: in that
            // example, a note at position 2048 sits at tick 150.
            long noteTime = noteData[i][1] - timingPoints[judgeIndex - 1][0];
            noteTime = noteTime * (timingPoints[judgeIndex][1] - timingPoints[judgeIndex - 1][1]);
            noteTime = noteTime / (timingPoints[judgeIndex][0] - timingPoints[judgeIndex - 1][0]);
            noteTime = noteTime + timingPoints[judgeIndex - 1][1];
            // Distance in ticks between now and the note's time, early or late alike.
            long timeDiff = abs((int) (noteTime - songTime));
            // Lanes where this note ends a freeze. A press never hits these lanes; they are scored
            // by the freeze-end test below.
            int holdBits = (noteData[i][0] & 0xf0) >> 4;

            // 30 ticks is 200 ms at 150 ticks per second. A lane counts as hit only if its key
            // arrived in this step (only those keys are cleared at the end) and the lane is not a
            // freeze end.
            if (timeDiff < 30L)
            {
                for (int j = 0; j < 4; j++)
                {
                    if ((noteData[i][0] & 1 << j) != 0
                            && (holdBits & 1 << j) == 0
                            && (autoHit || (pressed & 1 << j) != 0))
                    {
                        noteData[i][3] |= 1 << j;
                    }
                }
            }
            // Freeze ends are scored only for the oldest note, once each, when within 25 ticks or
            // already due; 0x1000 marks them done.
            if (i == noteStart && (noteData[i][0] & 0xf0) != 0
                    && (noteData[i][0] & 0x1000) == 0
                    && (timeDiff < 25L || noteTime <= songTime))
            {
                // End of a freeze arrow: score the lanes still held
                noteData[i][0] |= 0x1000;
                for (int j = 0; j < 4; j++)
                {
                    // Each held lane scores the judgement its head earned, shows judgement 8, and
                    // marks the lane hit so drawNotes stops drawing the tail. A lane let go
                    // earlier is no longer in holdMask and scores nothing here.
                    if (autoHit || (holdBits & 1 << j & holdMask) != 0)
                    {
                        applyHit(noteJudge[j]);
                        judgeKind = 8;
                        judgeTimer = 4;
                        noteData[noteStart][4] = 4;
                        noteData[noteStart][0] |= 0x2000;
                        noteData[noteStart][3] |= 1 << j;
                    }
                }
                // The finished lanes stop counting as held.
                holdMask &= ~holdBits;
            }
            // A note is judged once every lane that needs a press is hit. For a row made only of
            // freeze ends both sides are 0, so it is marked judged as soon as it is among the two
            // oldest notes.
            if ((noteData[i][3] & 0xf & ~holdBits) == (noteData[i][0] & 0xf & ~holdBits)
                    && (noteData[i][0] & 0x2000) == 0)
            {
                noteData[i][4] = 4;
                noteData[i][0] |= 0x2000;

                byte judge = -1;
                // The smallest window that contains timeDiff decides the judgement: 5 ticks gives
                // 0, 15 gives 1, 22 gives 2 and 27 gives 3. At 30 or more, no judgement is given.
                for (int j = 0; j < 4; j++)
                {
                    if (autoHit || timeDiff < judgeWindows[j])
                    {
                        judge = judgeKind = (byte) j;
                        judgeTimer = 4;
                        // Judgements 2 and 3 break the combo and hide the counter.
                        if (j > 1)
                        {
                            feedbackTimer = 0;
                            combo = 0;
                        }
                        break;
                    }
                }

                if (judge != -1)
                {
                    if ((noteData[i][0] & 0xf00) != 0)
                    {
                        // Start of a freeze arrow: the judgement is applied when it ends
                        for (int j = 0; j < 4; j++)
                        {
                            // Only lanes that were pressed and start a freeze are remembered;
                            // holdMask tracks them from here until release or the freeze's end.
                            if ((noteData[i][3] & 1 << j) != 0
                                    && (noteData[i][0] & 1 << j + 8) != 0)
                            {
                                noteJudge[j] = judge;
                                holdMask |= 1 << j;
                            }
                        }
                    }
                    else
                    {
                        applyHit(judge);
                    }
                }
            }
        }

        if (oldStart != noteStart && (noteData[oldStart][0] & 0x30f0) == 0)
        {
            // The note scrolled past unhit
            noteData[oldStart][0] |= 0x1000;
            judgeCounts[4]++;

            // Difficulty 4 loses 16 per miss, so four misses empty its starting 64; the others
            // lose 2.
            if (difficulty == 4)
            {
                gauge -= 16;
            }
            else
            {
                gauge -= 2;
            }

            // A missed freeze head also loses its tail: the lane's judgement becomes 4, and the
            // next note in that lane is marked released, so drawNotes shows the tail in its
            // released frames.
            for (int j = 0; j < 4; j++)
            {
                if ((noteData[oldStart][0] & 1 << j) != 0
                        && (noteData[oldStart][0] & 0xf00) != 0)
                {
                    noteJudge[j] = 4;
                    int next;
                    for (next = oldStart + 1; next < noteCount && (noteData[next][0] & 1 << j) == 0; next++)
                    {
                    }
                    if (next < noteCount)
                    {
                        noteData[next][3] |= 1 << j + 4;
                    }
                }
            }
            judgeKind = 4;
            judgeTimer = 4;
            feedbackTimer = 0;
            combo = 0;
        }

        byte oldHoldMask = holdMask;

        // keyHold stays 4 while a key is down. After release it falls 3, 2, 1, 0 over three steps,
        // so the lane stays held for about 333 ms, and a re-press within that time keeps the
        // freeze going.
        for (int i = 0; i < 4; i++)
        {
            if (keyHold[i] > 0 && keyHold[i] != 4)
            {
                keyHold[i]--;
            }
            if (keyHold[i] == 0)
            {
                holdMask &= ~(1 << i);
            }

            if ((oldHoldMask & 1 << i) != 0 && (holdMask & 1 << i) == 0)
            {
                // Button released mid-hold
                int j;
                // Finds the first note from noteStart that uses this lane on a row that ends a
                // freeze, marks the lane released there, and flashes judgement 9.
                for (j = noteStart; j < noteCount
                        && ((noteData[j][0] & 1 << i) == 0 || (noteData[j][0] & 0xf0) == 0); j++)
                {
                }
                if (j < noteCount)
                {
                    noteData[j][3] |= 1 << i + 4;
                    flashKind[i] = 9;
                    flashTimer[i] = 4;
                }
            }
        }
        // A press counts only in the step in which it arrives; one that arrived while judging
        // counts in the next.
        quitPending = false;
        keyMask &= ~pressed;
    }

    /**
     * Options keys, shared by the main menu (subState 3) and the pause menu (pauseState 1). Up and
     * down move over three rows (appearance, sound, language), left and right change the value,
     * select acts as right, and the right soft key leaves and saves.
     */
    private void handleOptionsKey(int key)
    {
        if (key == -1 || key == KEY_NUM2)
        {
            if (menuCursor == 0)
            {
                menuCursor = 2;
            }
            else
            {
                menuCursor--;
            }
        }
        else if (key == -2 || key == KEY_NUM8)
        {
            if (menuCursor == 2)
            {
                menuCursor = 0;
            }
            else
            {
                menuCursor++;
            }
        }
        else if (key == -3 || key == KEY_NUM4)
        {
            if (menuCursor == 0)
            {
                appearanceMode--;
            }
            else if (menuCursor == 1)
            {
                // Sound only toggles between 0 (off) and 4 (on), the two ends of volumeLevels.
                soundOption = soundOption == 0 ? (byte) 4 : (byte) 0;
            }
            else
            {
                // A language change takes effect only when the screen is left.
                languageIndex--;
            }
        }
        else if (key == -5 || key == KEY_NUM5 || key == -4 || key == KEY_NUM6)
        {
            if (menuCursor == 0)
            {
                appearanceMode++;
            }
            else if (menuCursor == 1)
            {
                soundOption = soundOption == 0 ? (byte) 4 : (byte) 0;
            }
            else
            {
                languageIndex++;
            }
        }
        else if (key == -7)
        {
            // Leaving goes back to the pause menu with its options row highlighted, or to the main
            // menu with row 2 highlighted and the menu music requested.
            if (gameState == 2)
            {
                pauseState = 0;
                menuCursor = 1;
            }
            else
            {
                subState = 0;
                menuCursor = 2;
                musicRestart = true;
                musicQueued = false;
            }
            // Options and language are saved on every exit from this screen.
            saveProgress();
            saveSettings();
            // A new language needs both the tables and the sheets for the current state swapped:
            // the old sheets are nulled and collected before the new ones load.
            if (lastLanguageIndex != languageIndex)
            {
                selectLanguageTables(languageIndex);
                if (gameState == 2)
                {
                    unloadGameImages();
                    System.gc();
                    Thread.yield();
                    loadGameImages();
                }
                else
                {
                    unloadMenuImages();
                    System.gc();
                    Thread.yield();
                    loadMenuImages();
                }
            }
            lastLanguageIndex = languageIndex;
        }
        // Values wrap after every key: appearance 0 to 3, sound 0 to 4, language 0 to 2.
        if (appearanceMode < 0)
        {
            appearanceMode = 3;
        }
        else if (appearanceMode > 3)
        {
            appearanceMode = 0;
        }
        if (soundOption < 0)
        {
            soundOption = 4;
        }
        else if (soundOption > 4)
        {
            soundOption = 0;
        }
        if (languageIndex < 0)
        {
            languageIndex = 2;
        }
        else if (languageIndex > 2)
        {
            languageIndex = 0;
        }
        musicOn = soundOption == 4;
    }

    /**
     * Rewrites all options and best scores as one 104-byte record in a freshly created "sys"
     * store.
     */
    private static void saveProgress()
    {
        clearSaveBuffer();
        saveBuffer[1] = appearanceMode;
        saveBuffer[2] = soundOption;
        saveBuffer[3] = modeOption;
        // Scores are stored little-endian from offset 4, song-major: song s, difficulty d sits at
        // 4 + 4 * (5s + d), so song 2 difficulty 3 is at 56. A score of 1,234,567 is written as
        // 0x87, 0xD6, 0x12, 0x00.
        int pos = 4;
        for (int i = 0; i < 5; i++)
        {
            for (int j = 0; j < 5; j++, pos += 4)
            {
                saveBuffer[pos] = (byte) bestScores[i][j];
                saveBuffer[pos + 1] = (byte) (bestScores[i][j] >> 8);
                saveBuffer[pos + 2] = (byte) (bestScores[i][j] >> 16);
                saveBuffer[pos + 3] = (byte) (bestScores[i][j] >>> 24);
            }
        }
        try
        {
            // Deleting first leaves the new store with a single record, the one loadProgress reads
            // as the last. A missing store throws and is ignored.
            RecordStore.deleteRecordStore("sys");
        }
        catch (RecordStoreException e)
        {
        }
        try
        {
            sysStore = RecordStore.openRecordStore("sys", true);
            sysStore.addRecord(saveBuffer, 0, saveBuffer.length);
            sysStore.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
        }
    }

    private static void loadProgress()
    {
        clearSaveBuffer();
        try
        {
            // Opening with create true makes an empty store on first run; the read below then
            // throws, leaving the defaults.
            sysStore = RecordStore.openRecordStore("sys", true);
            int numRecords = sysStore.getNumRecords();
            // The last record id equals the record count. An empty store makes getRecord(0) throw
            // InvalidRecordIDException, which is caught; the store is closed there, so that
            // saveProgress can delete it, and the defaults stay. saveBuffer is replaced by the
            // stored array, so that record must stay 104 bytes for clearSaveBuffer.
            saveBuffer = sysStore.getRecord(numRecords);
            sysStore.closeRecordStore();
            // Bytes 1 to 3 restore the options, and musicOn follows the stored sound setting.
            appearanceMode = saveBuffer[1];
            soundOption = saveBuffer[2];
            musicOn = soundOption == 4;
            modeOption = saveBuffer[3];
            int pos = 4;
            for (int i = 0; i < 5; i++)
            {
                for (int j = 0; j < 5; j++, pos += 4)
                {
                    bestScores[i][j] = ((saveBuffer[pos + 3] & 0xff) << 24) + ((saveBuffer[pos + 2] & 0xff) << 16)
                            + ((saveBuffer[pos + 1] & 0xff) << 8) + (saveBuffer[pos] & 0xff);
                    // A run of all judgement 0 scores exactly 100,000,000, so any larger stored
                    // value is reset to 0.
                    if (bestScores[i][j] > 100000000)
                    {
                        bestScores[i][j] = 0;
                    }
                }
            }
        }
        catch (RecordStoreException e)
        {
            try
            {
                sysStore.closeRecordStore();
            }
            catch (Exception ex)
            {
            }
        }
    }

    private static void clearSaveBuffer()
    {
        // Zeroes the 104 bytes laid out by saveProgress; byte 0 stays 0.
        for (int i = 103; i >= 0; i--)
        {
            saveBuffer[i] = 0;
        }
    }

    private static void unloadGameImages()
    {
        // Drops the play set (arrows, receptors, freeze sheet, bands, gauge, text and popups) so
        // the menu set can load in its place.
        images[0] = null;
        images[1] = null;
        images[2] = null;
        images[4] = null;
        images[5] = null;
        images[6] = null;
        images[7] = null;
        images[8] = null;
        images[10] = null;
        images[12] = null;
    }

    private static void loadMenuImages()
    {
        try
        {
            // Slots load only when empty, so a language switch depends on unloadMenuImages
            // clearing slots 10 and 11 first; the three icons are recreated on every call. One
            // failed load ends the call and leaves the rest of that set unloaded.
            if (images[17] == null)
            {
                images[17] = Image.createImage("/language.png");
            }
            if (images[9] == null)
            {
                images[9] = Image.createImage("/title0000.png");
            }
            if (languageIndex == 0)
            {
                if (images[10] == null)
                {
                    images[10] = Image.createImage("/ascii00_en.png");
                }
                if (images[11] == null)
                {
                    images[11] = Image.createImage("/ascii01_en.png");
                }
                if (images[14] == null)
                {
                    images[14] = Image.createImage("/konami_support.png");
                }
                if (images[15] == null)
                {
                    images[15] = Image.createImage("/song.png");
                }
                nextIcon = Image.createImage("/next_en.png");
                helpIcon = Image.createImage("/help_en.png");
                tutorialImage = Image.createImage("/tutorial.png");
                return;
            }
            if (languageIndex == 1)
            {
                if (images[10] == null)
                {
                    images[10] = Image.createImage("/ascii00_sp.png");
                }
                if (images[11] == null)
                {
                    images[11] = Image.createImage("/ascii01_sp.png");
                }
                if (images[14] == null)
                {
                    images[14] = Image.createImage("/konami_support.png");
                }
                if (images[15] == null)
                {
                    images[15] = Image.createImage("/song.png");
                }
                nextIcon = Image.createImage("/next_sp.png");
                helpIcon = Image.createImage("/help_sp.png");
                tutorialImage = Image.createImage("/tutorial.png");
                return;
            }
            if (images[10] == null)
            {
                images[10] = Image.createImage("/ascii00_pt.png");
            }
            if (images[11] == null)
            {
                images[11] = Image.createImage("/ascii01_pt.png");
            }
            if (images[14] == null)
            {
                images[14] = Image.createImage("/konami_support.png");
            }
            if (images[15] == null)
            {
                images[15] = Image.createImage("/song.png");
            }
            nextIcon = Image.createImage("/next_pt.png");
            helpIcon = Image.createImage("/help_pt.png");
            tutorialImage = Image.createImage("/tutorial.png");
        }
        catch (Exception e)
        {
        }
    }

    private static void unloadMenuImages()
    {
        // Clears the language-dependent menu sheets and icons; slot 17 for language names stays
        // loaded.
        images[9] = null;
        images[10] = null;
        images[11] = null;
        images[14] = null;
        images[15] = null;
        nextIcon = null;
        helpIcon = null;
        tutorialImage = null;
    }

    private static void loadGameImages()
    {
        try
        {
            if (images[1] == null)
            {
                images[1] = Image.createImage("/arrow0000.png");
            }
            if (images[2] == null)
            {
                images[2] = Image.createImage("/arrow0001.png");
            }
            if (images[4] == null)
            {
                images[4] = Image.createImage("/arrow0003.png");
            }
            if (images[5] == null)
            {
                images[5] = Image.createImage("/arrow0004.png");
            }
            if (images[6] == null)
            {
                images[6] = Image.createImage("/arrow0005.png");
            }
            if (images[7] == null)
            {
                images[7] = Image.createImage("/frame00.png");
            }
            if (images[8] == null)
            {
                images[8] = Image.createImage("/UI_life00.png");
            }
            // images[0] holds the tutorial's pointer sprites and loads only when the chart is the
            // tutorial, that is, when gameState is 1.
            if (gameState == 1)
            {
                images[0] = Image.createImage("/ascii02.png");
            }
            bgOffset = 0;
            if (languageIndex == 0)
            {
                if (images[10] == null)
                {
                    images[10] = Image.createImage("/ascii00_en.png");
                }
                if (images[12] == null)
                {
                    images[12] = Image.createImage("/text00_en.png");
                }
                helpIcon = Image.createImage("/help_en.png");
                nextIcon = Image.createImage("/next_en.png");
                return;
            }
            if (languageIndex == 1)
            {
                if (images[10] == null)
                {
                    images[10] = Image.createImage("/ascii00_sp.png");
                }
                if (images[12] == null)
                {
                    images[12] = Image.createImage("/text00_sp.png");
                }
                helpIcon = Image.createImage("/help_sp.png");
                nextIcon = Image.createImage("/next_sp.png");
                return;
            }
            if (images[10] == null)
            {
                images[10] = Image.createImage("/ascii00_pt.png");
            }
            if (images[12] == null)
            {
                images[12] = Image.createImage("/text00_pt.png");
            }
            helpIcon = Image.createImage("/help_pt.png");
            nextIcon = Image.createImage("/next_pt.png");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static void loadResultImages()
    {
        try
        {
            // The results need text sheets 10 and 11 and popup sheet 12. Slots already filled are
            // kept, in whatever language they were loaded.
            if (languageIndex == 0)
            {
                if (images[10] == null)
                {
                    images[10] = Image.createImage("/ascii00_en.png");
                }
                if (images[11] == null)
                {
                    images[11] = Image.createImage("/ascii01_en.png");
                }
                if (images[12] != null)
                {
                    return;
                }
                images[12] = Image.createImage("/text00_en.png");
            }
            else
            {
                if (languageIndex != 1)
                {
                    if (images[10] == null)
                    {
                        images[10] = Image.createImage("/ascii00_pt.png");
                    }
                    if (images[11] == null)
                    {
                        images[11] = Image.createImage("/ascii01_pt.png");
                    }
                    if (images[12] == null)
                    {
                        images[12] = Image.createImage("/text00_pt.png");
                    }
                    return;
                }
                if (images[10] == null)
                {
                    images[10] = Image.createImage("/ascii00_sp.png");
                }
                if (images[11] == null)
                {
                    images[11] = Image.createImage("/ascii01_sp.png");
                }
                if (images[12] != null)
                {
                    return;
                }
                images[12] = Image.createImage("/text00_sp.png");
            }
        }
        catch (Exception e)
        {
        }
    }

    private void resumeMusic()
    {
        try
        {
            // Nothing is resumed until playSong has run once. Otherwise the last loop count and
            // volume are reused for the current songIndex.
            if (playingSong != -1)
            {
                playSong(lastLoopCount, lastVolume);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static void closeMusic()
    {
        try
        {
            // Stops and closes the player without deallocate or gc; used on hide, pause and
            // entering options. Closing makes the player report CLOSED to playerUpdate.
            if (player != null)
            {
                player.stop();
                player.close();
                player = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    static void stopMusic()
    {
        try
        {
            // Also used by shutdown and playerUpdate. It deallocates before closing and runs gc
            // afterwards; with no player, only the gc runs.
            if (player != null)
            {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            }
            System.gc();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void playSong(int loopCount, int volume)
    {
        // playingSong names the song the current player holds; the first call simply adopts
        // songIndex.
        if (playingSong == -1)
        {
            playingSong = songIndex;
        }
        // The arguments are stored even with music off, so resumeMusic can replay them later.
        lastSongIndex = songIndex;
        lastLoopCount = loopCount;
        lastVolume = volume;
        if (musicOn)
        {
            try
            {
                // A different song needs a new player, so the old one is released.
                if (lastSongIndex != playingSong)
                {
                    stopMusic();
                    playingSong = lastSongIndex;
                }
                if (player == null)
                {
                    try
                    {
                        InputStream resourceAsStream = getClass()
                                .getResourceAsStream("/" + songIndex + ".mid");
                        // The player plays "/<songIndex>.mid" as MIDI and reports to this canvas.
                        // The loop count is set before start, as MMAPI requires; -1 loops without
                        // end.
                        player = Manager.createPlayer(resourceAsStream, "audio/midi");
                        player.addPlayerListener(this);
                        player.setLoopCount(loopCount);
                        player.realize();
                        player.prefetch();
                        player.start();
                        return;
                    }
                    catch (Exception e)
                    {
                        // A failure partway through closes the half-built player so the next call
                        // starts clean.
                        if (player != null)
                        {
                            player.close();
                            player = null;
                        }
                        System.err.println("Problem creating player");
                        return;
                    }
                }
                try
                {
                    // An existing player is started again from where it stopped.
                    player.start();
                }
                catch (Exception e)
                {
                    System.out.println(e);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private static int readByte()
    {
        int b = 0;
        try
        {
            // Next byte of the chart, 0 to 255, or -1 once all 8192 buffer bytes are consumed.
            b = chartStream.read();
        }
        catch (Exception e)
        {
        }
        return b;
    }

    /**
     * Reads a little-endian int from the chart buffer
     */
    private int readInt()
    {
        int b0 = readByte();
        int b1 = readByte();
        int b2 = readByte();
        int b3 = readByte();
        // Little-endian: the bytes 0x10, 0x27, 0x00, 0x00 give 0x2710 = 10000.
        return b0 + (b1 << 8) + (b2 << 16) + (b3 << 24);
    }

    /**
     * Releases the splash and play images, loads the menu set, switches to gameState 1 with the
     * given subState, requests looped music and resets the cursor.
     */
    private static void enterMenu(int subState)
    {
        images[16] = null;
        images[13] = null;
        unloadGameImages();
        System.gc();
        Thread.yield();
        loadMenuImages();
        gameState = 1;
        GameCanvas.subState = subState;
        musicRestart = true;
        menuCursor = 0;
    }

    private void resetGame()
    {
        // Clears the judgement counts, the best combo and the collected score.
        for (int i = 0; i < 7; i++)
        {
            judgeCounts[i] = 0;
        }
        // startTime 0 makes the clock wait for the player's STARTED event, or for the first
        // unpaused step when music is off.
        startTime = 0L;
        noteStart = 0;
        lastJudgeIndex = 1;
        // judgeIndex starts at 1 because a segment spans rows judgeIndex - 1 and judgeIndex, and
        // row 0 is the extrapolated point.
        judgeIndex = 1;
        combo = 0;
        stageIndex = 0;
        songTime = 0L;
        chartPosition = 0L;
        feedbackTimer = 0;
        judgeTimer = 0;
        popupTimer = 0;
        stopCount = 0;

        // Difficulty 4 starts with a full gauge of 64; others start at half, 32.
        if (difficulty == 4)
        {
            gauge = 64;
        }
        else
        {
            gauge = 32;
        }

        for (int i = 0; i < 4; i++)
        {
            keyFlash[i] = 0;
            keyHold[i] = 0;
            // Judgement 4 means no freeze head has been scored in that lane.
            noteJudge[i] = 4;
            flashTimer[i] = 0;
        }

        pendingMask = 0;
        holdMask = 0;
        quitPending = false;
        keyMask = 0;
        bonus = 0;
        paused = false;
        chartReader = null;

        // Any music stops. In a song, the song's own music is queued to play once; the tutorial
        // gets none.
        stopMusic();
        if (gameState == 2)
        {
            musicQueued = true;
            musicRestart = false;
        }
    }

    /**
     * Swaps the menu images for the play images, then parses a chart. Layout, all ints
     * little-endian: segmentCount; segmentCount {position, tick} pairs; four stage times; then per
     * difficulty from 0, a note count, that many positions and that many flag bytes. Only the
     * first 8192 bytes are loaded.
     */
    private void loadChart()
    {
        unloadMenuImages();
        System.gc();
        Thread.yield();
        loadGameImages();

        chartReader = null;
        try
        {
            int read;
            int got;
            // The tutorial reads "/i.ssqm"; songs read "/<songIndex>.ssqm".
            if (gameState == 1)
            {
                // Tutorial chart
                chartReader = new DataInputStream(getClass().getResourceAsStream("/i.ssqm"));
                read = chartReader.read(chartBuffer, 0, 8192);
            }
            else
            {
                chartReader = new DataInputStream(getClass()
                        .getResourceAsStream("/" + songIndex + ".ssqm"));
                read = chartReader.read(chartBuffer, 0, 8192);
            }
            // One read may return fewer bytes than asked, so reading goes on to the end or 8192.
            while (read > 0 && read < 8192
                    && (got = chartReader.read(chartBuffer, read, 8192 - read)) > 0)
            {
                read += got;
            }
            // Rewinds chartStream to the start of the buffer so parsing begins at the first byte.
            chartStream.reset();
            chartReader.close();
        }
        catch (Exception ex)
        {
        }
        segmentCount = readInt();
        timingPoints[0][1] = 0;
        int point;
        // Rows 1 to segmentCount receive the chart's points; row 0 and the row after them are
        // derived below.
        for (point = 1; point < segmentCount + 1; point++)
        {
            timingPoints[point][0] = readInt();
            timingPoints[point][1] = readInt();
        }
        // Extrapolate a point before the first and after the last
        timingPoints[0][0] = timingPoints[1][0];
        // Row 0 continues the first segment back to tick 0. With (1000, 50) and (3000, 250), that
        // is 1000 - 2000 * 50 / 200 = 500.
        timingPoints[0][0] -= (timingPoints[2][0] - timingPoints[1][0])
                * timingPoints[1][1] / (timingPoints[2][1] - timingPoints[1][1]);
        // The extra last row repeats the last segment's step: (8000, 900) and (9000, 1000) give
        // (10000, 1100).
        timingPoints[point][0] = timingPoints[point - 1][0]
                + (timingPoints[point - 1][0] - timingPoints[point - 2][0]);
        timingPoints[point][1] = timingPoints[point - 1][1]
                + (timingPoints[point - 1][1] - timingPoints[point - 2][1]);
        // The first two stage times raise popups during play, and the fourth ends the song or the
        // tutorial.
        for (int i = 0; i < 4; i++)
        {
            stageTimes[i] = readInt();
        }
        // Charts are stored by difficulty; read until the chosen one
        for (int level = 0; level <= difficulty; level++)
        {
            noteCount = readInt();
            // A freeze's head and end are two notes that earn one judgement per lane, at the end,
            // so the score counts the judgements a chart gives, hitCount, not its notes.
            hitCount = noteCount;
            // Each difficulty up to the chosen one is read in full, and later ones overwrite
            // earlier ones, which moves the read position past the charts that were not chosen.
            for (int i = 0; i < noteCount; i++)
            {
                noteData[i][1] = readInt();
                noteData[i][4] = 0;
                noteData[i][2] = 0;
                noteData[i][3] = 0;
            }
            for (int i = 0; i < noteCount; i++)
            {
                noteData[i][0] = readByte();
                int holdEnds;
                // A note with freeze-end bits is paired, per lane, with the latest earlier note in
                // that lane, which is then flagged as the freeze head.
                if ((holdEnds = (noteData[i][0] & 0xf0) >> 4) != 0)
                {
                    hitCount--;
                    for (int lane = 0; lane < 4; lane++)
                    {
                        if ((holdEnds & 1 << lane) != 0)
                        {
                            int start;
                            for (start = i - 1; start >= 0 && (noteData[start][0] & 1 << lane) == 0; start--)
                            {
                            }
                            // A single freeze (head row and end row) nets 1: the end row subtracts
                            // 1, the unmarked head subtracts 1 and the freeze adds 1. Two freezes
                            // sharing a head row and an end row net 2, because the head is already
                            // marked when the second lane is counted.
                            if ((noteData[start][0] & 0xf00) == 0)
                            {
                                hitCount--;
                            }
                            hitCount++;
                            noteData[start][0] |= 1 << lane << 8;
                            // Tail length in px: drawNotes scrolls 16 px per 1024 units, that is
                            // one px per 64. A head at 2048 and an end at 4096 give 32 px, stored
                            // in 8 bits at bit 8 * lane.
                            int length = noteData[i][1] - noteData[start][1] >> 6;
                            noteData[i][2] |= length << lane * 8;
                        }
                    }
                }
            }
        }
    }

    /**
     * Lanes are 16 px wide from x = 4 + leftOffset, so 29, 45, 61 and 77 with leftOffset 25.
     * Receptors sit at y 16. A note is drawn 16 px lower for every 1024 chart units it lies ahead.
     */
    private void drawNotes()
    {
        for (int i = 0; i < 4; i++)
        {
            // Receptors are drawn first for lanes not being held; held lanes get their frame after
            // the notes so it sits on top.
            int laneX = (i << 4) + 4 + leftOffset;
            int srcX = i << 4;

            if (keyFlash[i] > 0)
            {
                keyFlash[i]--;
            }
            if ((holdMask & 1 << i) == 0)
            {
                drawSprite(4, laneX, 16, 16, 16, srcX, 0);
            }
        }
        // Find the last visible note, keeping open freeze arrows on screen
        int openHolds = 0;
        int note;
        for (note = noteStart; note < noteCount; note++)
        {
            if ((noteData[note][0] & 0xf00) != 0)
            {
                openHolds |= (noteData[note][0] & 0xf00) >> 8;
            }
            if ((noteData[note][0] & 0xf0) != 0)
            {
                openHolds &= ~((noteData[note][0] & 0xf0) >> 4);
            }
            // The scan stops at the first note more than 5120 units ahead (y 96) while no freeze
            // is open, so a freeze whose end lies farther down still has its tail drawn.
            if (openHolds == 0 && (int) (noteData[note][1] - chartPosition) > 5120)
            {
                break;
            }
        }
        // Notes are drawn back to front, so nearer arrows cover farther ones. When every note was
        // scanned, the scan stopped at noteCount, a row past the chart.
        for (note = Math.min(note, noteCount - 1); note >= noteStart; note--)
        {
            if ((noteData[note][0] & 0x4000) == 0)
            {
                for (int i = 0; i < 4; i++)
                {
                    if ((noteData[note][0] & 1 << i) != 0)
                    {
                        int laneX = (i << 4) + 4 + leftOffset;
                        // Hit flash: a 24 px sprite centred on the lane while [4] counts down
                        // after a judgement.
                        if (noteData[note][4] > 0 && (noteData[note][3] & 1 << i) != 0)
                        {
                            drawClipped(5, laneX - 4, 12, 24, 24, i * 24, 0);
                        }
                        // A note 2048 units ahead is drawn at y = 2048 * 16 / 1024 + 16 = 48.
                        int noteY = ((int) (noteData[note][1] - chartPosition) << 4) / 1024 + 16;
                        short srcX = laneOffsets[i][0];
                        // Freeze heads are not drawn from their own row; the tail code at the
                        // matching end draws the head cap at noteY - length.
                        if ((noteData[note][0] & 1 << i + 8) == 0)
                        {
                            if ((noteData[note][0] & 1 << i + 4) != 0
                                    && (noteData[note][3] & 1 << i) == 0)
                            {
                                // Freeze arrow tail
                                int length = noteData[note][2] >> i * 8 & 0xff;
                                // While held, the tail is cut at the receptor line y 16. The
                                // shortened length is written back below, so the tail shrinks as
                                // it is used up and does not grow back.
                                if ((holdMask & 1 << i) != 0 && noteY - length < 16)
                                {
                                    length = noteY - 16;
                                }
                                int released = noteData[note][3] & 1 << i + 4;
                                int bodySrcY;
                                // Body frame row: 64 while held, 80 once released, 16 otherwise.
                                if ((holdMask & 1 << i) != 0)
                                {
                                    bodySrcY = 64;
                                }
                                else if (released != 0)
                                {
                                    bodySrcY = 80;
                                }
                                else
                                {
                                    bodySrcY = 16;
                                }
                                int bodyY = noteY + 8;
                                int remaining = length;
                                int segment;
                                // The body is tiled upward from noteY + 8 in 16 px pieces. A 37 px
                                // tail draws 16, 16 and then 5 px, the last piece taken from srcY
                                // + 11 so its bottom edge matches.
                                for (; remaining > 0; remaining -= segment)
                                {
                                    int segSrcY;
                                    if (remaining >= 16)
                                    {
                                        bodyY -= 16;
                                        segment = 16;
                                        segSrcY = bodySrcY;
                                    }
                                    else
                                    {
                                        bodyY -= remaining;
                                        segment = remaining;
                                        segSrcY = bodySrcY + (16 - remaining);
                                    }
                                    drawClipped(6, laneX, bodyY, 16, segment, srcX, segSrcY);
                                }
                                // Then come the head cap at the top of the tail and the end cap
                                // (row 32) at the end note.
                                drawClipped(6, laneX, noteY - length, 16, 16, srcX, 0);

                                noteData[note][2] &= ~(255 << i * 8);
                                noteData[note][2] |= length << i * 8;
                                drawClipped(6, laneX, noteY, 16, 16, srcX, 32);
                            }
                            else if ((noteData[note][0] & 0x2000) == 0)
                            {
                                if ((noteData[note][0] & 0xf00) != 0)
                                {
                                    // Freeze arrow head
                                    drawClipped(6, laneX, noteY, 16, 16, srcX, 0);
                                }
                                else
                                {
                                    int image;
                                    // Notes whose position modulo 1024 is under 256 use images[1];
                                    // all others use images[2]. So 1024 draws with 1 and 1280 with
                                    // 2.
                                    if ((noteData[note][1] / 256 & 1) != 0)
                                    {
                                        image = 2;
                                    }
                                    else if ((noteData[note][1] / 512 & 1) != 0)
                                    {
                                        image = 2;
                                    }
                                    else
                                    {
                                        image = 1;
                                    }
                                    drawClipped(image, laneX, noteY, 16, 16, srcX, 0);
                                }
                            }
                        }
                    }
                }
                // The hit flash counts down once per paint.
                if (noteData[note][4] > 0)
                {
                    noteData[note][4]--;
                }
            }
        }
        for (int i = 0; i < 4; i++)
        {
            int laneX = (i << 4) + 4 + leftOffset;
            int srcX = i << 4;

            if (keyFlash[i] > 0)
            {
                keyFlash[i]--;
            }
            // Held lanes get their pressed receptor frame (row 48) over the notes.
            if ((holdMask & 1 << i) != 0)
            {
                drawClipped(6, laneX, 16, 16, 16, srcX, 48);
            }
        }
    }

    private void drawFooter()
    {
        int spriteIdx = 0;
        short srcX = 0;
        short srcY = 0;
        short width = 0;
        // Bottom-right label: row 22 over the pause menu, and in credits before their panel is
        // set; row 56 during countdown and play; row 57 for the tutorial, options, credits and
        // paused options. Nothing is drawn during the closing transition and results.
        if (paused && pauseState == 0 || gameState == 1 && subState == 4 && !textPanelShowing)
        {
            srcX = uiSprites[22][0];
            srcY = uiSprites[22][1];
            width = uiSprites[22][2];
            spriteIdx = 10;
        }
        else if (!paused && gameState != 1)
        {
            if (subState < 2)
            {
                srcX = uiSprites[56][0];
                srcY = uiSprites[56][1];
                width = uiSprites[56][2];
                spriteIdx = 10;
            }
        }
        else
        {
            srcX = uiSprites[57][0];
            srcY = uiSprites[57][1];
            width = uiSprites[57][2];
            spriteIdx = 10;
        }
        if (spriteIdx != 0)
        {
            drawSprite(10, screenWidth - width - 2, screenHeight - 11, width, 11, srcX, srcY);
        }
    }

    private void drawGauge()
    {
        // The gauge has 16 cells, each gaugeCellWidth (4) px wide from x 4. Each cell covers
        // bandHeight >> 2 = 3 gauge points, so 48 or more looks full. A partial cell picks frame
        // row (3 - remaining) * 13.
        drawSprite(7, 0, 0, screenWidth, bandHeight, 0, 0);
        drawSprite(7, 0, screenHeight - bandHeight, screenWidth, bandHeight, 0, bandHeight);
        // The cell bob moves every 128 chart units: cells whose phase is 4 to 7 are drawn 1 to 4
        // px lower, so a ripple runs along the gauge.
        int phase = 7 - ((int) chartPosition >> 7 & 7);
        int step = bandHeight >> 2;
        int remaining = gauge;
        int x = gaugeCellWidth;
        for (int i = 0; i < 16; i++)
        {
            int y;
            if ((phase &= 7) < 4)
            {
                y = 0;
            }
            else
            {
                y = phase - 3;
            }
            int srcX;
            int srcY;
            // Empty cells use the frame at srcX 32; filled cells use column phase * 4.
            if (remaining <= 0)
            {
                srcX = gaugeCellWidth << 3;
                srcY = 0;
            }
            else
            {
                srcX = phase * gaugeCellWidth;
                // With gauge 20, cells 1 to 6 are full (18 points), cell 7 has 2 left and uses
                // srcY (3 - 2) * 13 = 13, and cells 8 to 16 are empty.
                if (remaining < step)
                {
                    srcY = (step - remaining) * bandHeight;
                }
                else
                {
                    srcY = 0;
                }
            }
            drawSprite(8, x, y, gaugeCellWidth, bandHeight, srcX, srcY);
            phase++;
            remaining -= step;
            x += gaugeCellWidth;
        }
        if (judgeTimer > 0)
        {
            short judgeX = judgeFrames[judgeKind][0];
            short judgeY = judgeFrames[judgeKind][1];
            short judgeW = judgeFrames[judgeKind][2];
            // The judgement sprite is centred on x = 36 + leftOffset = 61, the middle of the lanes.
            // Per-lane flash frames show only while no judgement is on screen.
            int judgeRenderX = 36 - (judgeW >> 1) + leftOffset;

            // The judgement sprite stays hidden during the countdown.
            if (subState >= 1)
            {
                drawSprite(10, judgeRenderX, judgementY, judgeW, 11, judgeX, judgeY);
            }
            judgeTimer--;
        }
        else
        {
            for (int i = 0; i < 4; i++)
            {
                if (flashTimer[i] > 0)
                {
                    short judgeX = judgeFrames[flashKind[i]][0];
                    short judgeY = judgeFrames[flashKind[i]][1];
                    short judgeW = judgeFrames[flashKind[i]][2];
                    drawSprite(10, 36 - (judgeW >> 1) + leftOffset, judgementY, judgeW, 11, judgeX, judgeY);
                }
            }
        }
        for (int i = 0; i < 4; i++)
        {
            if (flashTimer[i] > 0)
            {
                flashTimer[i]--;
            }
        }
        if (feedbackTimer > 0)
        {
            // Combo counter
            int feedbackX = 36 + leftOffset;
            short judgeX = judgeFrames[12][0];
            short judgeY = judgeFrames[12][1];
            short judgeW = judgeFrames[12][2];
            drawSprite(10, feedbackX, comboY, judgeW, 11, judgeX, judgeY);
            int renderNumber = combo;
            int numberYOffset = comboY - 4;
            int numberXOffset = feedbackX - 14;
            // A combo of 0 draws a single 0 digit.
            if (renderNumber == 0)
            {
                drawSprite(10, numberXOffset, numberYOffset, 10, 14, 1, 55);
            }
            else
            {
                // Combo digits are drawn right to left, 10 px apart, starting at feedbackX - 14,
                // which is 47 with leftOffset 25.
                while (renderNumber > 0)
                {
                    drawSprite(10, numberXOffset, numberYOffset, 10, 14, renderNumber % 10 * 10 + 1, 55);
                    renderNumber /= 10;
                    numberXOffset -= 10;
                }
            }
            feedbackTimer--;
        }
        short diffX = uiSprites[difficulty][0];
        short diffY = uiSprites[difficulty][1];
        short diffW = uiSprites[difficulty][2];
        // The difficulty name is centred at one seventh of the width, x 18 on a 128 px screen.
        int diffXOffset = screenWidth / 7;
        drawSprite(10, diffXOffset - (diffW >> 1), screenHeight - 11, diffW, 11, diffX, diffY);
        if (popupTimer > 0)
        {
            short popupX = popupFrames[popupKind][0];
            short popupY = popupFrames[popupKind][1];
            short popupW = popupFrames[popupKind][2];
            short popupH = popupFrames[popupKind][3];
            // Stage popups are centred on the screen for 12 paints.
            drawSprite(12, (screenWidth >> 1) - (popupW >> 1), (screenHeight >> 1) - (popupH >> 1),
                    popupW, popupH, popupX, popupY);
            popupTimer--;
        }
    }

    /**
     * Draws the animated selection markers on both sides of a row
     */
    private void drawIcons(int x, int y, int gap)
    {
        y++;
        // (animFrame & 15) % 7 runs 0 to 6 twice and then 0 and 1, giving the frame for both
        // markers.
        int animIdx = (animFrame & 0xf) % 7;
        short iconX = uiSprites[animIdx + 42][0];
        short iconY = uiSprites[animIdx + 42][1];
        short iconW = uiSprites[animIdx + 42][2];
        drawSprite(10, x - iconW, y, iconW, 8, iconX, iconY);
        short rightX = uiSprites[animIdx + 49][0];
        short rightY = uiSprites[animIdx + 49][1];
        drawSprite(10, x + gap, y, uiSprites[animIdx + 49][2], 8, rightX, rightY);
    }

    private void drawOptions()
    {
        // On a 128 px screen: box width 107 at x 10, rows 85 wide from x 21, 16 px apart in a 50
        // px tall box centred vertically.
        int menuW = 3 * (screenWidth >> 2) + 11;
        int rowW = menuW - 22;
        int menuX = screenWidth - menuW >> 1;
        int menuY = screenHeight - 50 >> 1;
        graphics.setColor(0);
        graphics.fillRect(menuX, menuY, menuW, 50);
        menuY += 5;
        for (int i = 0; i < 3; i++)
        {
            short srcX = uiSprites[i + 26][0];
            short srcY = uiSprites[i + 26][1];
            short srcW = uiSprites[i + 26][2];
            int lblXOffset = screenWidth - rowW >> 1;
            drawSprite(10, lblXOffset, menuY, srcW, 11, srcX, srcY);
            switch (i)
            {
                case 0:
                    // Appearance
                    srcX = uiSprites[29 + appearanceMode][0];
                    srcY = uiSprites[29 + appearanceMode][1];
                    srcW = uiSprites[29 + appearanceMode][2];
                    break;
                case 1:
                    // Sound
                    srcX = uiSprites[33 + soundOption][0];
                    srcY = uiSprites[33 + soundOption][1];
                    srcW = uiSprites[33 + soundOption][2];
                    break;
                case 2:
                    // Language
                    srcX = uiSprites[39 + languageIndex][0];
                    srcY = uiSprites[39 + languageIndex][1];
                    srcW = uiSprites[39 + languageIndex][2];
                    break;
                default:
                    break;
            }
            // Values are right-aligned to the end of the row.
            int valOffset = lblXOffset + rowW - srcW;
            if (i == 2)
            {
                // Language names come from images[17], which the menu-image swaps leave loaded.
                drawSprite(17, valOffset, menuY, srcW, 11, srcX, srcY);
            }
            else
            {
                drawSprite(10, valOffset, menuY, srcW, 11, srcX, srcY);
            }
            if (i == menuCursor)
            {
                drawIcons(lblXOffset - 2, menuY, rowW + 5);
            }
            menuY += 5;
            menuY += 11;
        }
    }

    public final void paint(Graphics g)
    {
        // Stored so the static draw helpers use this call's Graphics.
        graphics = g;
        g.setColor(0);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);

        switch (gameState)
        {
            case 0:
            {
                // Steps 0 to 15 show the first splash image centred; later steps show the second
                // on white.
                if (titleTimer <= 15)
                {
                    drawSprite(13, (screenWidth >> 1) - 49, (screenHeight >> 1) - 11, 99, 22, 0, 0);
                    break;
                }
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawSprite(16, (screenWidth >> 1) - 64, (screenHeight >> 1) - 24, 128, 48, 0, 0);
                break;
            }
            case 1:
            {
                // The title image backs every state-1 screen except the tutorial and the credits.
                if (subState != 4 && subState != 2)
                {
                    graphics.drawImage(images[9], 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                if (subState == 0)
                {
                    drawMenuPanel(halfHeight, 6, 6);
                    break;
                }
                if (subState == 1)
                {
                    drawMenuPanel(halfHeight, 5, 0);
                    break;
                }
                if (subState == 2)
                {
                    // Tutorial: play area plus an explanation at each stop
                    drawNotes();
                    drawGauge();

                    // Each new stop advances stopCount, so stop k shows tipTexts row k-1 in the
                    // box given by hudRects row k-1. The tutorial chart can therefore have at most
                    // five stops.
                    if (timingPoints[judgeIndex - 1][0] == timingPoints[judgeIndex][0])
                    {
                        if (lastJudgeIndex != judgeIndex)
                        {
                            stopCount++;
                        }
                        int row = stopCount - 1;
                        int width = hudRects[row][2];
                        int height = hudRects[row][3];
                        int x = screenWidth - width >> 1;
                        int y = screenHeight / 3;
                        if (lastJudgeIndex != judgeIndex)
                        {
                            tipPanel = new ScrollingText(new Bounds(x, y, width, height),
                                    0xFFFFFF, 0x000000, new FontRenderer(Font.getDefaultFont()));
                            tipPanel.appendText(tipTexts[languageIndex][row]);
                        }
                        tipPanel.paint(graphics);
                        int nextY = y + (height + 2);
                        int nextX = screenWidth - nextIcon.getWidth() >> 1;
                        graphics.drawImage(nextIcon, nextX, nextY, Graphics.TOP | Graphics.LEFT);

                        int curNote;
                        // Pointers mark the first note from noteStart that is not a freeze end.
                        for (curNote = noteStart; curNote < noteCount && (noteData[curNote][0] & 0xf0) != 0; curNote++)
                        {
                        }
                        int imgIdx = 0;
                        for (int lane = 0; lane < 4; lane++)
                        {
                            if ((noteData[curNote][0] & 1 << lane) != 0)
                            {
                                int frame = imgIdx + 6 + (animFrame & 1);
                                int sx = hudRects[frame][0];
                                int sy = hudRects[frame][1];
                                int sw = hudRects[frame][2];
                                int sh = hudRects[frame][3];
                                // dx is the lane centre: the first pointer is placed to its left,
                                // the second from it rightward, and the frame alternates on
                                // animFrame bit 0.
                                int dx = (lane << 4) + 4 + 8 + leftOffset;
                                if (imgIdx == 0)
                                {
                                    dx -= sw;
                                }
                                drawSprite(0, dx, 24, sw, sh, sx, sy);
                                imgIdx += 2;
                            }
                        }
                    }
                    lastJudgeIndex = judgeIndex;
                    drawFooter();
                    break;
                }
                if (subState == 3)
                {
                    drawOptions();
                    drawFooter();
                    break;
                }
                if (subState == 4)
                {
                    // Credits
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, getWidth(), getHeight());
                    creditsPanel.paint(graphics);
                    drawFooter();
                    break;
                }
                if (subState == 5)
                {
                    // Exit confirmation
                    int y = halfHeight;
                    short sx = uiSprites[16][0];
                    short sy = uiSprites[16][1];
                    short sw = uiSprites[16][2];
                    drawSprite(11, (screenWidth >> 1) - (sw >> 1), y, sw, 11, sx, sy);
                    y += 11;
                    int yes;
                    if (menuCursor == 0)
                    {
                        yes = 18;
                    }
                    else
                    {
                        yes = 17;
                    }
                    sx = uiSprites[yes][0];
                    sy = uiSprites[yes][1];
                    sw = uiSprites[yes][2];
                    drawSprite(11, (screenWidth >> 1) - (sw + 5), y, sw, 11, sx, sy);
                    int no;
                    if (menuCursor == 0)
                    {
                        no = 19;
                    }
                    else
                    {
                        no = 20;
                    }
                    sx = uiSprites[no][0];
                    sy = uiSprites[no][1];
                    sw = uiSprites[no][2];
                    drawSprite(11, (screenWidth >> 1) + 5, y, sw, 11, sx, sy);
                }
                break;
            }
            case 2:
            {
                // Notes show only during play, not during the countdown.
                if (subState == 1)
                {
                    drawNotes();
                }
                if (subState < 3)
                {
                    drawGauge();
                }
                if (subState >= 2)
                {
                    // From countdown 23 down to 12 the strips slide in; below 12 the screen is
                    // black.
                    if (countdown < 12)
                    {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                    }
                    else
                    {
                        // Rows slide in from both sides
                        graphics.setColor(0);
                        // Strips advance 35 px per step: xOff is 35 at countdown 23 and 210 at
                        // countdown 18.
                        int xOff = (24 - countdown) * 35;
                        int rightEdge = screenWidth - xOff;
                        int shift = screenWidth;
                        int y1 = canvasHeight - 11;
                        int k = 0;
                        while (y1 >= -11)
                        {
                            // Even rows slide in from the left using frame 10 and odd rows from
                            // the right using frame 11, with black filled behind them.
                            int frame = 10 + (k & 1);
                            short x = judgeFrames[frame][0];
                            short y = judgeFrames[frame][1];
                            short w = judgeFrames[frame][2];
                            int xx;
                            if ((k & 1) == 0)
                            {
                                xx = xOff - w - shift;
                                graphics.fillRect(0, y1, xx, 11);
                            }
                            else
                            {
                                xx = rightEdge + shift;
                                graphics.fillRect(xx + w, y1, canvasWidth - xx, 11);
                            }
                            scrollPhase = 0;
                            drawSprite(10, xx, y1, w, 11, x, y);
                            // shift shrinks by 15 per row below the middle and grows above it, so
                            // the rows arrive staggered.
                            if (y1 > (screenHeight >> 1) - 11)
                            {
                                shift -= 15;
                            }
                            else
                            {
                                shift += 15;
                            }
                            // Rows are 10 px apart and 11 px tall, so each overlaps the next by 1
                            // px.
                            y1++;
                            y1 -= 11;
                            k++;
                        }
                    }
                    if (subState == 2 && countdown < 18)
                    {
                        // Cleared or failed
                        int idx;
                        if (gauge > 0)
                        {
                            idx = 2;
                        }
                        else
                        {
                            idx = 3;
                        }
                        short sx = popupFrames[idx][0];
                        short sy = popupFrames[idx][1];
                        short sw = popupFrames[idx][2];
                        short sh = popupFrames[idx][3];
                        drawSprite(12, (screenWidth >> 1) - (sw >> 1), (screenHeight >> 1) - (sh >> 1), sw, sh, sx, sy);
                        // On the last transition step the results rows are placed off screen with
                        // their starting speeds.
                        if (countdown == 1)
                        {
                            // Start positions and speeds of the result rows
                            for (int l = 0; l < 12; l++)
                            {
                                if (l == 7)
                                {
                                    resultX[l] = (short) screenWidth;
                                }
                                else if (l == 8)
                                {
                                    resultX[l] = 258;
                                }
                                else if (l == 9)
                                {
                                    resultX[l] = 290;
                                }
                                else if (l == 10)
                                {
                                    resultX[l] = -30;
                                }
                                else if (l == 11)
                                {
                                    if (screenHeight >= 220)
                                    {
                                        resultX[l] = -400;
                                    }
                                    else
                                    {
                                        resultX[l] = 600;
                                    }
                                }
                                else
                                {
                                    resultX[l] = (short) (screenWidth + (l + 1) * 20);
                                }
                                // Rows 8 to 10 start at speed 10 and the others at 40.
                                if (l >= 8 && l <= 10)
                                {
                                    resultSpeed[l] = 10;
                                }
                                else
                                {
                                    resultSpeed[l] = 40;
                                }
                            }
                            // Starting past screenWidth + 16 makes the first results paint respawn
                            // both background sprites.
                            for (int l = 0; l < 2; l++)
                            {
                                bgSlideX[l] = (short) (screenWidth + 16 + 10);
                            }
                        }
                    }
                    else if (subState == 3)
                    {
                        // Result screen
                        int target = 8;
                        // Rows 0 to 6 slide to x 8; rows 7 to 11 have their own targets.
                        for (int l = 0; l < 12; l++)
                        {
                            if (l == 7)
                            {
                                if (screenHeight >= 220)
                                {
                                    target = 60;
                                }
                                else
                                {
                                    target = 46;
                                }
                            }
                            else if (l == 8)
                            {
                                target = 228;
                            }
                            else if (l == 9)
                            {
                                target = 240;
                            }
                            else if (l == 10)
                            {
                                target = 0;
                            }
                            else if (l == 11)
                            {
                                target = screenWidth - 12;
                            }
                            if (target != resultX[l])
                            {
                                // On screens at least 220 px tall, rows 10 and 11 approach from
                                // the left; every other row moves left. Either way a row snaps to
                                // its target once within one step of it.
                                if (l >= 10 && screenHeight >= 220)
                                {
                                    if (target - resultX[l] > resultSpeed[l])
                                    {
                                        resultX[l] += resultSpeed[l];
                                    }
                                    else
                                    {
                                        resultX[l] = (short) target;
                                    }
                                }
                                else if (resultX[l] - target > resultSpeed[l])
                                {
                                    resultX[l] -= resultSpeed[l];
                                }
                                else
                                {
                                    resultX[l] = (short) target;
                                }
                            }
                            // Speed drops by 1 per paint down to 5.
                            if (resultSpeed[l] > 5)
                            {
                                resultSpeed[l]--;
                            }
                        }
                        if (screenHeight == 255)
                        {
                            graphics.setColor(16720064);
                            graphics.fillRect(0, resultX[8], canvasWidth, 8);
                            graphics.fillRect(0, resultX[9], canvasWidth, 8);
                            graphics.fillRect(0, resultX[10], canvasWidth, 12);
                        }
                        for (int l = 0; l < 2; l++)
                        {
                            if (bgSlideX[l] < screenWidth + 16)
                            {
                                short x = judgeFrames[13][0];
                                short y = judgeFrames[13][1];
                                short w = judgeFrames[13][2];
                                bgSlideX[l] += bgSlideSpeed[l];
                                drawSprite(11, bgSlideX[l], bgSlideY[l], w, 11, x, y);
                            }
                            else
                            {
                                // A respawned sprite starts at x -50 to -1 at a random row and
                                // moves right at 10 to 29 px per paint.
                                bgSlideX[l] = (short) (randomRange(50) - 50);
                                bgSlideY[l] = (short) randomRange(screenHeight - 11);
                                bgSlideSpeed[l] = (short) (randomRange(20) + 10);
                            }
                        }
                        scrollPhase = 0;
                        short x = judgeFrames[10][0];
                        short y = judgeFrames[10][1];
                        short w = judgeFrames[10][2];
                        drawSprite(10, screenWidth >> 5, 11, w, 11, x, y);
                        x = judgeFrames[7][0];
                        y = judgeFrames[7][1];
                        w = judgeFrames[7][2];
                        drawSprite(11, (screenWidth >> 1) - (w >> 1), 11, w, 11, x, y);
                        x = judgeFrames[11][0];
                        y = judgeFrames[11][1];
                        w = judgeFrames[11][2];
                        drawSprite(10, screenWidth - w - (screenWidth >> 5), 11, w, 11, x, y);
                        int yj = 33;
                        int digits = 3;
                        for (int z = 0; z < 7; z++)
                        {
                            x = judgeFrames[z][0];
                            y = judgeFrames[z][1];
                            w = judgeFrames[z][2];
                            if (z == 6)
                            {
                                // Score row
                                digits = 9;
                                yj += 5;
                            }
                            int image;
                            if (z <= 4)
                            {
                                image = 10;
                            }
                            else
                            {
                                image = 11;
                            }
                            drawSprite(image, resultX[z], yj, w, 11, x, y);
                            // The number's right edge mirrors the label: at rest, with the label
                            // at x 8, it is 128 - 16 = 112. Counts pad to 3 digits and the score
                            // to 9.
                            drawNumber(judgeCounts[z], screenWidth - 2 * resultX[z], yj, digits);
                            yj += 11;
                        }
                        // Grade from the score in units of 10,000,000
                        int scoreUnits;
                        // A score of 87,500,000 gives 8 and grade 1.
                        if ((scoreUnits = judgeCounts[6] / 10000000) >= 9)
                        {
                            gradeIndex = 0;
                        }
                        else if (scoreUnits == 8)
                        {
                            gradeIndex = 1;
                        }
                        else if (scoreUnits == 7)
                        {
                            gradeIndex = 2;
                        }
                        else if (scoreUnits == 6)
                        {
                            gradeIndex = 3;
                        }
                        else if (scoreUnits == 5)
                        {
                            gradeIndex = 4;
                        }
                        else if (scoreUnits <= 4)
                        {
                            gradeIndex = 5;
                        }
                        x = gradeSprites[gradeIndex][0];
                        y = gradeSprites[gradeIndex][1];
                        w = gradeSprites[gradeIndex][2];
                        yj += 5;
                        // The grade's right edge follows row 11, which rests at screenWidth - 12.
                        drawSprite(11, resultX[11] - w, yj, w, 26, x, y);
                        graphics.drawImage(nextIcon, canvasWidth >> 1, canvasHeight - 3, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
                if (paused)
                {
                    if (pauseState == 0)
                    {
                        // Pause menu
                        int rowW = uiSprites[22][0] + 20;
                        int menuW = rowW + 20;
                        int x = screenWidth - menuW >> 1;
                        int y = screenHeight - 49 >> 1;
                        graphics.setColor(0);
                        graphics.fillRect(x, y, menuW, 49);
                        y += 5;
                        for (int k = 0; k <= 3; k++)
                        {
                            short sx = uiSprites[k + 22][0];
                            short sy = uiSprites[k + 22][1];
                            short sw = uiSprites[k + 22][2];
                            int xi = screenWidth - sw >> 1;
                            // srcX 998 marks the Help entry, which is drawn with helpIcon.
                            if (sx != 998)
                            {
                                drawSprite(10, xi, y, sw, 11, sx, sy);
                            }
                            else
                            {
                                graphics.drawImage(helpIcon, screenWidth >> 1, y + 1, Graphics.TOP | Graphics.HCENTER);
                            }
                            if (k == menuCursor)
                            {
                                drawIcons(screenWidth - rowW >> 1, y, rowW);
                            }
                            y += 11;
                        }
                    }
                    else
                    {
                        drawOptions();
                    }
                }
                drawFooter();
                break;
            }
            case 3:
            {
                // The two-choice image is centred, and the marker sits on row y + 22 or y + 30 for
                // choice 0 or 1.
                int x = (screenWidth >> 1) - 64;
                int y = (screenHeight >> 1) - 20;
                drawSprite(14, x, y, 128, 40, 0, 104);
                if (menuCursor == 0)
                {
                    y += 22;
                }
                else
                {
                    y += 30;
                }
                drawIcons(screenWidth - 80 >> 1, y, 80);
                break;
            }
            default:
                break;
        }
        if (++paintTick > paintPeriod)
        {
            paintTick = 0;
        }
        // Help is drawn last so it covers every state.
        if (helpShowing)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            messagePanel.paint(graphics);
            graphics.drawImage(nextIcon, canvasWidth >> 1, screenHeight - 3 - nextIcon.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
        if (graphics != g)
        {
            g.drawImage(null, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a scrolling three-row menu centred on the cursor
     */
    private void drawMenuPanel(int y, int length, int spriteBase)
    {
        // Each paint moves cursorOffset one step toward 0. After a move of +3, the rows are offset
        // 7, 3 and then 0 px; after -3, they are offset -7, -3 and 0.
        if (cursorOffset > 0)
        {
            cursorOffset--;
        }
        else if (cursorOffset < 0)
        {
            cursorOffset++;
        }
        int diffY = cursorOffset * 11 / 3;
        short sx;
        short sy;
        short sw;

        if (subState == 1)
        {
            // Song title with red selection triangles
            int songY = songIndex * 10;
            y -= 15;
            int x = (screenWidth >> 1) - 52;
            drawSprite(15, x, y + 3, 104, 10, 0, songY);
            // Each red triangle is four vertical lines, 7, 5, 3 and 1 px tall, on either side of
            // the title.
            graphics.setColor(16711680);
            graphics.drawLine(x - 5, y + 5, x - 5, y + 11);
            graphics.drawLine(x - 6, y + 6, x - 6, y + 10);
            graphics.drawLine(x - 7, y + 7, x - 7, y + 9);
            graphics.drawLine(x - 8, y + 8, x - 8, y + 8);
            graphics.drawLine(x + 104 + 5, y + 5, x + 104 + 5, y + 11);
            graphics.drawLine(x + 104 + 6, y + 6, x + 104 + 6, y + 10);
            graphics.drawLine(x + 104 + 7, y + 7, x + 104 + 7, y + 9);
            graphics.drawLine(x + 104 + 8, y + 8, x + 104 + 8, y + 8);
            y += 15;

            sx = uiSprites[21][0];
            sy = uiSprites[21][1];
            sw = uiSprites[21][2];
            drawSprite(11, screenWidth - sw - 6 - 54, screenHeight - 22 - 5, sw, 11, sx, sy);
            // Shows the best score for this song at the highlighted difficulty, right-aligned with
            // 9 digits.
            drawNumber(bestScores[songIndex][menuCursor], screenWidth - 6 - 2, screenHeight - 22 - 5, 9);
            sx = uiSprites[5][0];
            sy = uiSprites[5][1];
            sw = uiSprites[5][2];
        }
        else
        {
            sx = uiSprites[spriteBase + 5][0];
            sy = uiSprites[spriteBase + 5][1];
            sw = uiSprites[spriteBase + 5][2];
        }

        drawSprite(11, screenWidth - sw - 2, screenHeight - 11, sw, 11, sx, sy);
        int i;
        // Three rows: the one before the cursor, the cursor row and the one after, wrapping. With
        // length 5 and cursor 4, rows 3, 4 and 0 show.
        if (menuCursor == 0)
        {
            i = length - 1;
        }
        else
        {
            i = menuCursor - 1;
        }
        int image;
        // The main menu uses sheet 11 and song select sheet 10.
        if (subState != 0)
        {
            image = 10;
        }
        else
        {
            image = 11;
        }
        for (int k = 0; k < 3; k++)
        {
            if (i >= length)
            {
                i = 0;
            }
            short sx1 = uiSprites[spriteBase + i][0];
            short sy1 = uiSprites[spriteBase + i][1];
            short sw1 = uiSprites[spriteBase + i][2];
            int x1 = (screenWidth >> 1) - (sw1 >> 1);

            if (sx1 == 999)
            {
                graphics.drawImage(null, x1, y + diffY, Graphics.TOP | Graphics.LEFT);
            }
            else if (sx1 == 998)
            {
                graphics.drawImage(helpIcon, screenWidth >> 1, y + diffY + 2, Graphics.TOP | Graphics.HCENTER);
            }
            else if (sx1 == 0 && sy1 == 32 && sw1 == 41)
            {
                graphics.drawImage(tutorialImage, screenWidth >> 1, y + diffY, Graphics.TOP | Graphics.HCENTER);
            }
            else
            {
                drawSprite(image, x1, y + diffY, sw1, 11, sx1, sy1);
            }
            // The middle row is flanked by the cursor arrows, placed 4 px outside its text.
            if (k == 1)
            {
                int x2 = x1 + sw1 + 4;
                short sx2 = uiSprites[13][0];
                short sy2 = uiSprites[13][1];
                short sw2 = uiSprites[13][2];
                drawSprite(11, x1 - sw2 - 4, y - 1 - 2, sw2, 14, sx2, sy2);
                drawSprite(11, x2, y - 1 - 2, sw2, 14, sx2, sy2);
            }
            i++;
            y += 11;
        }
    }

    /**
     * Draws a number right-aligned at x, padded with blanks to the given digit count
     */
    private void drawNumber(int value, int x, int y, int padding)
    {
        // Zero still draws one digit. Digits are 6 px frames at srcX 29 + 6 * digit, and blanks
        // use srcX 23.
        if (value == 0)
        {
            drawSprite(11, x, y, 6, 11, 29, 33);
            x -= 6;
            padding--;
        }
        else
        {
            // Digits are drawn from the ones place leftward: 305 with padding 9 draws 5, 0 and 3
            // at x, x - 6 and x - 12, then six blanks. A negative value draws only blanks.
            while (value > 0)
            {
                drawSprite(11, x, y, 6, 11, value % 10 * 6 + 29, 33);
                value /= 10;
                x -= 6;
                padding--;
            }
        }
        for (; padding > 0; padding--)
        {
            drawSprite(11, x, y, 6, 11, 23, 33);
            x -= 6;
        }
    }

    /**
     * Draws a sprite in the note lanes, applying the hidden, sudden or stealth appearance
     */
    private static void drawClipped(int image, int x, int y, int w, int h, int srcX, int srcY)
    {
        if (appearanceMode != 0)
        {
            if (appearanceMode == 1)
            {
                // Hidden mode keeps the part at or below midY. With midY 80, a 16 px sprite at y
                // 72 loses its top 8 rows and is drawn at y 80.
                if (y < midY && y + h > midY)
                {
                    int cut = midY - y;
                    srcY += cut;
                    y = midY;
                    h -= cut;
                }
                else if (y < midY)
                {
                    return;
                }
            }
            else if (appearanceMode == 2)
            {
                // Sudden mode keeps only the part above midY.
                if (y < midY && y + h > midY)
                {
                    h = midY - y;
                }
                else if (y > midY)
                {
                    return;
                }
            }
            else if (y + h > 32)
            {
                // Stealth mode shows only sprites whose bottom is at or above y 32, around the
                // receptors.
                return;
            }
        }
        // The clip limits the draw to the sprite rectangle and is then restored to the full
        // screen.
        graphics.setClip(x, y, w, h);
        graphics.drawImage(images[image], x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawSprite(int image, int x, int y, int w, int h, int srcX, int srcY)
    {
        // The whole sheet is drawn shifted so (srcX, srcY) lands at (x, y), and the clip shows
        // only the w by h rectangle.
        graphics.setClip(x, y, w, h);
        graphics.drawImage(images[image], x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static int abs(int value)
    {
        // Negating Integer.MIN_VALUE overflows back to itself, so that input returns a negative
        // value.
        if (value < 0)
        {
            return -value;
        }
        return value;
    }

    private static int randomRange(int max)
    {
        try
        {
            // Returns a value below abs(max). A max of 0 makes % throw ArithmeticException, which
            // is caught and gives 0.
            return abs(random.nextInt()) % abs(max);
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    private void showHelp()
    {
        // The stored language is re-read before the panel is built.
        loadSettings();
        if (languageIndex != -1)
        {
            messagePanel = new ScrollingText(new Bounds(0, 0, getWidth(), getHeight() - 20), 0xFFFFFF,
                    0x000000, new FontRenderer(Font.getDefaultFont()));
            messagePanel.appendText(helpTexts[languageIndex]);
            return;
        }
        // With no stored language, the locale prefix decides: "en" gives 0, "sp" gives 1 and
        // anything else 2.
        if (locale.equals("en"))
        {
            languageIndex = 0;
        }
        else if (locale.equals("sp"))
        {
            languageIndex = 1;
        }
        else
        {
            languageIndex = 2;
        }
        messagePanel = new ScrollingText(new Bounds(0, 0, getWidth(), getHeight() - 20), 0xFFFFFF,
                0x000000, new FontRenderer(Font.getDefaultFont()));
        messagePanel.appendText(helpTexts[languageIndex]);
        // The derived language is saved so later calls find it stored.
        saveSettings();
    }
}
