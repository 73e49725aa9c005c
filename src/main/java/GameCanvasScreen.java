/*
 * Runs the whole application on one canvas: a render thread calls repaint and serviceRepaints no
 * more often than every 100 ms, and paint, acting only on that thread, samples the key state left
 * by keyPressed and keyReleased, runs the setup and game logic chosen by the state index, then
 * draws through drawScreen. drawScreen interprets screenScripts[state], a table-driven UI language
 * executed by drawItems that draws images, wrapped bitmap-font text, menus, check boxes and a
 * multi-tap text field, and switches state through setState. setState sets stateFrame to -1, so
 * the next paint increments it to 0, the frame on which each state's one-time setup runs. Images,
 * strings, fonts and sound bytes come from numbered resource packs, read on demand from "/s" plus
 * the pack index into a static cache, and options and the player name persist in single-record
 * stores. A non-empty errorLog at the end of any paint sends the canvas to state 20, which shows
 * it.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Main screen canvas, resource management, and drawing subsystem.
 */
public class GameCanvasScreen
        extends FullCanvas
        implements Runnable, ResourceIndex {


    public static final int SCREEN_MODE_A = 105;
    public static final int SCREEN_MODE_B = 100;

    public static final int MENU_COUNT = 3;

    private static final int PAD_TOP = 0;
    private static final int PAD_LEFT = 0;

    /**
     * Logical screen size used for clipping in drawScreen and for the scroll ranges: each layer
     * can scroll its width in barMaxValues minus this width, e.g. 980 - 176 = 804 pixels for layer
     * 0.
     */
    private static final int SCREEN_WIDTH = 176;
    private static final int SCREEN_HEIGHT = 208;
    /**
     * Feeds barStepValues below: step i = (width i - 176) * 35 * 3 * 100 / 50 / 804, so each step
     * is proportional to its layer's scroll range and all layers reach their ends together; layer
     * 0 would give 35 * 3 * 2 = 210, layer 1 gives 143010 / 804 = 177, layer 2 gives 155, layer 3
     * gives 136, and layer 4, 176 wide, does not scroll.
     */
    public static final int ROW_HEIGHT = 35;

    /** Widths of the 5 scrolling layers */
    public static final int[] barMaxValues =
            {980, 857, 770, 700, 176};

    /** Scroll steps of the 5 layers */
    public static final int[] barStepValues =
            {210,
                    (barMaxValues[1] - SCREEN_WIDTH) * ROW_HEIGHT * 3 * 100
                            / 50 / (barMaxValues[0] - SCREEN_WIDTH),
                    (barMaxValues[2] - SCREEN_WIDTH) * ROW_HEIGHT * 3 * 100
                            / 50 / (barMaxValues[0] - SCREEN_WIDTH),
                    (barMaxValues[3] - SCREEN_WIDTH) * ROW_HEIGHT * 3 * 100
                            / 50 / (barMaxValues[0] - SCREEN_WIDTH),
                    0};

    public static final int SPEED_LIMIT = 50;

    public static final int TILE_SIZE = 16;
    public static final int SPRITE_HEADER = 4;
    public static final int FRAME_DELAY = 3;

    public static final int MAX_LIVES = 5;
    public static final int SCORE_STEP = 100;

    public static final int LEVEL_COUNT = 7;


    private static final int TEXT_MARGIN = 10;
    private static final int PAGE_SIZE = 2;
    private static final int CURSOR_STEP = 3;
    private static final int INPUT_FIELD_A = 2;
    private static final int INPUT_FIELD_B = 2;
    private static final int OPTION_OFF = 0;
    private static final int OPTION_ON = 0;
    private static final int MENU_INDEX_MAX = 4;
    private static final int MENU_INDEX_MIN = 1;
    private static final int ITEM_SPACING = 10;
    private static final int LINE_SPACING = 14;
    private static final int SELECT_NONE = 0;
    private static final int ANIM_STEPS = 4;

    /**
     * Full clip rectangle; the clip is reset to this size, offset by the current translation,
     * after clipped frames and glyphs are drawn.
     */
    private static final int DEVICE_WIDTH = 176;
    private static final int DEVICE_HEIGHT = 208;

    private static final int CELL_PAD = 4;

    private static final int FONT_MEDIUM = 4;

    private static final int TIMEOUT_B = 10;
    private static final int TIMEOUT_A = 10;


    private static final int REPEAT_COUNT = 5;


    private static final int GROUP_SIZE = 3;
    private static final int HEADER_ROWS = 7;

    private static final int FLAG_ONE = 1;



    private static final int OFFSET_NEG = -10;
    private static final int OFFSET_POS = 104;
    private static final int LABEL_GAP = 4;


    private static final int STATE_IDLE = 0;

    private static final int PANEL_WIDTH = 160;


    private static final int STATE_ACTIVE = 1;
    private static final int STATE_PAUSED = 3;

    private static final int KEY_CODE_CLEAR = 57;
    private static final int BUTTON_HEIGHT = 14;

    private static final int FLAG_ZERO = 0;

    private static final int ACTION_LEFT = 2;
    private static final int ACTION_RIGHT = 2;

    private static final int FLAG_NONE = 0;
    private static final int MODE_NONE = 0;


    private static final int MODE_DEFAULT = 0;
    private static final int MODE_ALT = 1;


    private static final int MAX_ITEMS = 10;
    private static final int MAX_ROWS = 10;
    public static final int SCROLL_OFFSET = -17;
    public static final int SCROLL_MAX = 50;
    public static final int SCROLL_STEP = 21;
    public static final int SCROLL_MIN = 10;
    public static final int DELAY_SHORT = 3;
    public static final int DELAY_LONG = 12;
    public static final int DELAY_TICK = 10;
    private static final int VALUE_FIVE = 5;
    private static final int VALUE_FIVE_ALT = 5;

    /**
     * Right edge of the score, which drawOverlay right-aligns there with align 8.
     */
    private static final int STATUS_X = 171;

    private static final int PANEL_PAD = 5;

    private static final int TEXT_LIMIT = 15;
    private static final int SPRITE_FRAMES = 22;
    private static final int JUMP_OFFSET = -7;
    /**
     * PANEL_X and PANEL_Y place the rightmost remaining-shot icon; further icons go 8 pixels to
     * the left each.
     */
    private static final int PANEL_X = 159;
    private static final int PANEL_Y = 181;


    /**
     * Flight path of the ejected shell in drawOverlay: column k is added to the shell's start
     * position on frame k, and k also selects the image frame, so 7 columns give a 7-frame flight.
     */
    private static final int[][] shellOffsets =
            {
                    {0, 5, 10, 15, 20, 25, 30},       // X offsets
                    {0, -10, -18, -22, -20, -19, -15}   // Y offsets
            };


    private static final boolean DEBUG_ENABLED = false;

    private static final boolean PROFILE_ENABLED = false;


    private static final int STATE_SINGLE = 1;
    private static final int FLAG_TWO = 2;


    /**
     * Colors of the input field border and of the rounded frame drawn by script opcode 11.
     */
    private static final int COLOR_BORDER_DARK = 0x33FF00;

    private static final int COLOR_BORDER_LIGHT = 0x336600;


    private static final int COLOR_HIGHLIGHT = 0xCC33FF;


    public static final boolean FEATURE_A = false;
    public static final boolean FEATURE_B = true;
    public static final boolean FEATURE_C = false;
    public static final boolean FEATURE_D = false;
    public static final boolean FEATURE_E = false;
    public static final boolean FEATURE_F = false;
    /** Sound subsystem disabled */
    private static boolean soundUnavailable = false;
    /** When set, the vibration option is hidden */
    private static boolean vibrationHidden = true;

    /**
     * Default option values
     */
    public static final int[] defaultOptions = {1, 0, 0};


    public static final int SCREEN_TITLE = 0;
    public static final int SCREEN_MENU = 1;
    public static final int SCREEN_OPTIONS = 2;

    public static final int SCREEN_GAME = 0;
    public static final int SCREEN_PAUSE = 1;
    public static final int SCREEN_NEW = 2;
    public static final int SCREEN_HELP = 3;
    public static final int SCREEN_INPUT = 4;
    public static final int SCREEN_LOAD = 5;
    public static final int SCREEN_SAVE = 6;
    public static final int SCREEN_RESULT = 7;
    public static final int SCREEN_EDIT = 8;
    public static final int SCREEN_ABOUT = 9;
    public static final int SCREEN_SETTINGS = 10;
    public static final int SCREEN_ERROR = 11;
    public static final int SCREEN_CONFIRM = 12;
    public static final int SCREEN_NAME = 13;
    public static final int SCREEN_LEVEL = 14;
    public static final int SCREEN_BONUS = 15;
    public static final int SCREEN_WIN = 16;
    public static final int SCREEN_LOSE = 17;
    public static final int SCREEN_INTRO = 18;
    public static final int SCREEN_OUTRO = 19;
    public static final int SCREEN_LIST = 20;
    public static final int SCREEN_DETAIL = 21;
    public static final int SCREEN_EDIT_C = 22;
    public static final int SCREEN_SEARCH = 23;

    /**
     * Screen definitions, one per state. Each entry is [opcode, flags, ...params].
     * See drawItems for the instruction set.
     */
    public final int[][][] screenScripts =
            {
                    {{0, 0, 1}, {1, 4, 0, 0}, {14, 0, 1}, {13, 0, 20, 1}},
                    {{0, 0, 2}, {14, 32, 16}, {13, 32, 2, 16}},
                    {{10, 0, 0, 104, 0, 104}, {3, 16384, 40, 3, 0, 2}, {3, 16384, 39, 3, 0, 2}},
                    {{0, 0, 2}, {10, 0, 0, 104, 0, 104}, {3, 16384, 0, 4, 0, 4}, {3, 16384, 2, 5, 0, 4}, {3, 16384, 3, 15, 0, 4}, {3, 16384, 4, 7, 0, 4}, {3, 16384, 5, 8, 0, 4}, {3, 16384, 1, 9, 0, 4}},
                    {{12, 0, 22}, {2, 64, 20}},
                    {{12, 0, 21}, {2, 64, 2}, {1, 0, 2, 7}, {2, 32777, 0}, {2, 8194, 50, 0, 0}, {2, 32777, 1}, {2, 8194, 50, 0, 1}, {2, 32777, 2}, {2, 8194, 50, 0, 2}, {2, 32777, 3}, {2, 8194, 50, 0, 3}, {2, 32777, 4}, {2, 8194, 50, 0, 4}, {2, 32777, 5}, {2, 8194, 50, 0, 5}, {2, 32777, 6}, {2, 8194, 50, 0, 6}, {2, 32777, 7}, {2, 8194, 50, 0, 7}, {2, 32777, 8}, {2, 8194, 50, 0, 8}, {2, 32777, 9}, {2, 8194, 50, 0, 9}, {7, 48, 12, 16}, {8, 128, 11, 3, 10}},
                    {{12, 0, 21}, {2, 64, 3}, {1, 0, 2, 7}, {2, 32777, 0}, {2, 8194, 50, 0, 0}, {2, 32777, 1}, {2, 8194, 50, 0, 1}, {2, 32777, 2}, {2, 8194, 50, 0, 2}, {2, 32777, 3}, {2, 8194, 50, 0, 3}, {2, 32777, 4}, {2, 8194, 50, 0, 4}, {2, 32777, 5}, {2, 8194, 50, 0, 5}, {2, 32777, 6}, {2, 8194, 50, 0, 6}, {2, 32777, 7}, {2, 8194, 50, 0, 7}, {2, 32777, 8}, {2, 8194, 50, 0, 8}, {2, 32777, 9}, {2, 8194, 50, 0, 9}, {7, 0, 11, 18}},
                    {{12, 0, 21}, {2, 65, 4}, {1, 0, 2, 7}, {2, 2049, 21, 7}, {7, 0, 11, 3}},
                    {{12, 0, 21}, {2, 65, 5}, {1, 0, 2, 7}, {5, 16385, 6, 22, 0, 3}, {5, 16385, 7, 23, 0, 3}, {8, 0, 12, 3}},
                    {{12, 0, 22}, {2, 64, 36}, {14, 0, 10}, {13, 0, 20, 10}},
                    new int[0][],
                    {{0, 0, 3}},
                    {{12, 0, 22}, {2, 64, 44}, {13, 0, 10, 13}},
                    {{0, 0, 2}, {12, 0, 21}, {2, 8212, 12, 7, 28}, {7, 32, 11, 16}},
                    {{12, 0, 21}, {2, 270400, 25, 0, 28}, {1, 0, 2, 7}, {2, 0, 26}, {16, 0, 10}, {6, 385875968, 780, 48}, {8, 0, 51, 14}, {7, 0, 11, 5}},
                    {{12, 0, 22}, {2, 64, 27}, {8, 0, 18, 16}},
                    {{12, 0, 21}, {2, 64, 17}, {1, 0, 2, 7}, {2, 8208, 12, 0, 28}, {7, 0, 15, 15}, {8, 0, 18, 3}},
                    {{12, 0, 21}, {2, 64, 17}, {1, 0, 2, 7}, {2, 8208, 12, 0, 28}, {7, 0, 11, 6}},
                    {{12, 0, 21}, {2, 64, 45}, {1, 0, 2, 7}, {2, 32768, 0}, {7, 0, 11, 3}},
                    {{12, 0, 22}, {2, 64, 20}},
                    {{12, 0, 21}, {2, 32769, 10}, {1, 0, 2, 7}, {2, 34816, 0, 7}, {7, 32, 11, 18}, {8, 0, 16, 9}},
                    {{11, 0, 10, 65, 156, 119}, {10, 0, 14, 69, 148, 139}},
                    {{10, 0, 9, 119, 158, 89}},
                    {{12, 0, 21}, {2, 34816, 0, 7}, {7, 0, 11, 3}}
            };



    public static final int SCRIPT_VERSION = 2;



    /** Pixel dimensions of sprite images [index][width, height] */
    public static int[][] imageSizes;

    public static final int IMG_SPLASH = 0;
    public static final int IMG_LOGO = 1;
    public static final int IMG_BACK = 2;
    public static final int IMG_FRAME = 3;
    public static final int IMG_ICON = 4;
    public static final int IMG_CURSOR = 5;
    public static final int IMG_FONT = 6;
    public static final int IMG_BAR = 7;
    public static final int IMG_BUTTON = 8;
    public static final int IMG_PANEL = 9;
    public static final int IMG_EXTRA = 10;
    public static final int IMG_SPRITE = 11;


    /** Runtime sprite frame table */
    public int[][][] frameTable;

    /** Frame of the ejected shell after a shot (0..6), or -1 when none flies */
    private int shellFrame;

    /** Scroll positions of the 5 layers */
    public int[] layerOffsets;

    /** Cursor X position in game mode */
    public int cursorX;
    /** Cursor Y position in game mode */
    public int cursorY;

    public int cursorMinX;
    public int scrollCursorX;
    public int cursorMaxX;

    /** Ticks the message has been shown. -1 means hidden. */
    private int messageTimer = -1;

    /** Transient feedback message text */
    public String message;


    private Image pendingImage;


    private Graphics activeGraphics;


    /**
     * Toggled in state 7 by holding '0'; when set, paint ends each frame with the frame time and
     * key code.
     */
    private boolean showDebug;



    private static final int STATE_LOAD_A = 0;

    private static final int STATE_LOAD_B = 1;

    private static final int STATE_LOAD_C = 2;

    private static final int STATE_LOAD_D = 3;

    /** Mirrored image cache, keyed by (pack << 16) | index */
    public Hashtable imageCache;

    /** Parent game instance */
    private Game game;

    /** Render thread */
    public Thread thread;

    /** Current state index */
    public int state;
    /** Previous state index */
    public int prevState;
    /** Ticks since last state transition */
    public int stateFrame;
    /** Previous stateFrame value */
    public int prevStateFrame;

    /** Global render ticks */
    public static int frameCounter = -1;

    /** Last timer tick timestamp */
    public long lastTime;

    /** Error log accumulated across exceptions */
    public static String errorLog = "";
    /** General log buffer */
    public static String logBuffer = "";


    public static final int INPUT_NONE = 0;
    public static final int INPUT_UP = 1;
    public static final int INPUT_DOWN = 2;
    public static final int INPUT_LEFT = 3;
    public static final int INPUT_RIGHT = 4;
    public static final int INPUT_FIRE = 5;
    public static final int INPUT_SOFT_LEFT = 6;
    public static final int INPUT_SOFT_RIGHT = 7;

    public static final int GLYPH_HEIGHT = 35;
    public static final int TEXT_BIG = 48;
    public static final int TEXT_SMALL = 5;
    public static final int TEXT_COUNT = 3;

    private static final boolean debugFlag = false;


    /** Currently pressed key action */
    private int keyAction;

    /** Last released key action */
    private int releasedAction;

    /** Key code of the currently pressed key */
    private int pendingKey;

    /** Key code of the last released key */
    private int releasedKey;

    /** Current frame action code */
    public int actionCode;

    /** Ticks which keyAction has been held (-1 means reset) */
    public long actionHoldTime;

    /** Released action seen in the current frame */
    public int prevActionCode;

    /** Current key code. Integer.MIN_VALUE if none */
    public int lastKey;

    private static final int OP_TEXT_A = 0;
    private static final int OP_TEXT_B = 1;
    private static final int OP_TEXT_C = 2;
    private static final int OP_IMAGE = 3;
    private static final int OP_SPRITE = 4;
    private static final int OP_RECT = 5;
    private static final int OP_LINE = 6;
    private static final int OP_FILL = 7;
    private static final int OP_CLIP = 8;
    private static final int OP_TRANSLATE = 9;
    private static final int OP_JUMP = 10;
    private static final int OP_CALL = 11;
    private static final int OP_RETURN = 12;
    private static final int OP_BRANCH = 13;
    private static final int OP_LOOP = 14;
    private static final int OP_SKIP = 15;
    private static final int OP_END = 16;



    private static final int FLAG_VISIBLE = 1;
    private static final int FLAG_ACTIVE = 2;
    private static final int FLAG_SELECTED = 4;
    private static final int FLAG_FOCUS = 8;
    private static final int FLAG_HIDDEN = 16;
    private static final int FLAG_LOCKED = 32;


    private static final int FLAG_BOLD = 0x00040;
    private static final int FLAG_ITALIC = 0x00080;
    private static final int FLAG_CENTER = 0x00100;
    private static final int FLAG_RIGHT = 0x00200;
    private static final int FLAG_WRAP = 0x00400;
    private static final int FLAG_SCROLL = 0x00800;
    private static final int FLAG_REPEAT = 0x01000;
    private static final int FLAG_FLIP = 0x02000;



    private static final int FLAG_MIRROR = 0x04000;
    private static final int FLAG_ROTATE = 0x08000;
    private static final int FLAG_ALPHA = 0x10000;
    private static final int FLAG_BLEND = 0x20000;
    private static final int FLAG_CLIP = 0x40000;


    private static final int FLAG_MASK_HIGH = 0xFF000000;



    private static final int FLAG_TOP = 0x01000000;

    private static final int FLAG_BOTTOM = 0x02000000;

    private static final int FLAG_LEFT_EDGE = 0x04000000;


    private static final int FLAG_RIGHT_EDGE = 0x08000000;



    private static final int FLAG_FULL = 0x10000000;



    public static final int HIGHLIGHT_COLOR = 156;

    public static final int PALETTE_MASK = 63;

    public static final int PALETTE_WIDTH = 156;

    public static final int PALETTE_OFFSET = 119;

    public static final int PALETTE_BASE = 166;

    public static final int PALETTE_STEP = 18;


    public static final int KEY_SLOT_0 = 0;
    public static final int KEY_SLOT_1 = 1;
    public static final int KEY_SLOT_2 = 2;
    public static final int KEY_SLOT_3 = 3;
    public static final int KEY_SLOT_4 = 4;
    public static final int KEY_SLOT_5 = 5;
    public static final int KEY_SLOT_6 = 6;
    public static final int KEY_SLOT_7 = 7;
    public static final int KEY_SLOT_8 = 8;
    public static final int KEY_SLOT_9 = 9;
    public static final int KEY_SLOT_10 = 10;
    public static final int KEY_SLOT_11 = 11;
    public static final int KEY_SLOT_12 = 12;
    public static final int KEY_SLOT_13 = 13;
    public static final int KEY_SLOT_14 = 14;
    public static final int KEY_SLOT_15 = 15;
    public static final int KEY_SLOT_16 = 16;
    public static final int KEY_SLOT_17 = 17;
    public static final int KEY_SLOT_18 = 18;
    public static final int KEY_SLOT_19 = 19;
    public static final int KEY_SLOT_20 = 20;
    public static final int KEY_SLOT_21 = 21;

    public static final int ITEM_SLOT = 21;

    public static final int KEY_SLOT_22 = 22;
    public static final int KEY_SLOT_23 = 23;
    public static final int KEY_SLOT_24 = 24;
    public static final int KEY_SLOT_25 = 25;
    public static final int KEY_SLOT_26 = 26;


    public static final int LOOKUP_SCRIPT_ITEM = 27;
    public static final int LOOKUP_SCRIPT_DATA = 28;
    public static final int LOOKUP_SCRIPT_FLAG = 29;
    public static final int LOOKUP_SCRIPT_TYPE = 30;
    public static final int LOOKUP_SCRIPT_END = 31;



    private static final int MAX_RETRY = 3;




    public static final int INDEX_ZERO = 0;
    public static final int INDEX_ONE = 1;
    public static final int INDEX_TWO = 2;
    public static final int INDEX_THREE = 3;
    public static final int INDEX_FOUR = 4;
    public static final int INDEX_FIVE = 5;
    public static final int INDEX_SIX = 6;
    public static final int INDEX_SEVEN = 7;
    public static final int INDEX_EIGHT = 8;
    public static final int INDEX_NINE = 9;
    public static final int INDEX_TEN = 10;
    public static final int INDEX_ELEVEN = 11;

    /**
     * Any spacing below -100 tells measureText to use the font's own spacing, byte 1 of its config
     * table.
     */
    private static final int DEFAULT_SPACING = -127;


    /** Multi-tap characters of the digit keys */
    private static final String[] keyLabels =
            {"0 ", "1 .,_-*$!", "2abc", "3def", "4ghi", "5jkl", "6mno", "7pqrs", "8tuv", "9wxyz"};


    private static final int MAX_CHARS = 10;




    /**
     * Background mode set by script opcode 0 and read by drawBackground: 1 fills white, 2 draws
     * the menu background and demo sprites, 3 draws the game overlay while in state 11; other
     * values draw nothing.
     */
    private int drawMode;

    /** Per-screen selected item index */
    private int[] selectedIndex;

    /** Script variable table */
    public int[] varTable;


    /**
     * Page of the paged text on this screen: -1 until a paged text is drawn, then 0-based;
     * soft-key opcodes 7 and 8 step it and read it to choose their labels.
     */
    private int pageIndex;


    /**
     * Running vertical pen position of drawItems; each drawn entry advances it unless its flag 8
     * is set, and drawScreen resets it to 0 every frame.
     */
    private int drawY;


    /**
     * Translation set by viewport opcode 10; clip resets subtract it so the clip covers the whole
     * device in untranslated coordinates.
     */
    private int clipOffsetX;


    private int clipOffsetY;

    /** Draw area width */
    private int drawWidth;

    /** Draw area height */
    private int drawHeight;

    /** Type of the last drawn menu item */
    private int lastAnchor;


    /**
     * Lines per page of the current paged text, copied from its script entry.
     */
    private int pageSize;


    /**
     * Number of pages of the paged text, 1 when there is none; with pageIndex at -1 both soft keys
     * then treat the screen as its first and last page.
     */
    private int pageCount;


    /** Word-wrapped lines by source text */
    private Hashtable textCache;

    /** String variable table */
    public String[] stringVars;

    /** Blink cycle counter */
    private int blinkCounter;


    /**
     * Text of the input field, edited by opcode 6 and the right soft key; state 14 seeds it and
     * states 5 and 6 store it as the player name.
     */
    private String inputText;


    /**
     * Set each frame only when an input field is drawn, so the soft keys apply the length and
     * delete rules only on screens with a field.
     */
    private boolean hasInputField;


    /**
     * Whether multi-tap letters are entered upper case; commitChar clears it, so only the first
     * committed letter is upper case unless '#' toggles it again.
     */
    private boolean inputUpper;


    /** Caret position in inputText */
    private int inputLength;


    /** Width of "W" in the default font */
    private int charWidth;


    /**
     * Position of the pending multi-tap character within its key's keyLabels string.
     */
    private int charIndex;


    /**
     * Digit key that produced the pending character, or -1; pressing the same key again cycles the
     * character instead of starting a new one.
     */
    private int lastDigitKey;


    /**
     * Frames left before the pending character is committed: 10 per multi-tap press, 1 for a
     * digits-only press; a negative value means nothing is pending, which also lets the caret
     * blink.
     */
    private int caretTimer;


    /**
     * Holds the field's minimum length from its script entry; the left soft key hides its label
     * and ignores fire while inputText is shorter.
     */
    private int inputMaxLength;


    /**
     * Horizontal shift added to every menu entry: -10 from the main menu setup (state 3), 0 after
     * entering the options menu (state 8).
     */
    private int scrollOffset;


    /**
     * Slot 0 receives the default letter spacing of font 0 in loadLocale.
     */
    private static int[] localeIndices;


    private static final int ALIGN_LEFT = 0;

    private static final int ALIGN_CENTER = 1;

    private static final int ALIGN_RIGHT = 2;

    private static final int ALIGN_TOP = 3;

    private static final int ALIGN_BOTTOM = 4;




    private static final int SIDE_LEFT = 0;

    private static final int SIDE_RIGHT = 1;

    private static final int SIDE_TOP = 2;

    private static final int SIDE_BOTTOM = 3;



    public static final int VIEW_NORMAL = 0;
    public static final int VIEW_WIDE = 1;
    public static final int VIEW_TALL = 2;
    public static final int VIEW_FULL = 3;

    /** Audio players, indexed by sound resource ID */
    public Player[] soundPlayers;

    /** Currently playing sound player */
    public Player activePlayer;


    /**
     * Content type per sound slot, filled once on first use by getContentType from the types the
     * device reports.
     */
    private static String[] mimeTypes = null;
    public static final int SOUND_WAV = 0;
    public static final int SOUND_MIDI = 1;
    public static final int SOUND_AMR = 2;
    public static final int SOUND_SMAF = 3;




    /**
     * Equals the size of the tables that follow a font image in a pack: 256 width bytes, 256 pairs
     * of position bytes and 4 config bytes, 256 + 512 + 4 = 772.
     */
    public static final int IMAGE_HEADER_SIZE = 772;



    private static final long SAVE_TIMEOUT = 15000L;




    /**
     * One slot per resource pack, each null or an Object[] sized by ResourceIndex.PACK_SIZES;
     * being static, packs stay loaded across screens until unloadResource drops them.
     */
    private static Object[] resourceCache = new Object[10];

    /**
     * Strings of the language pack chosen by loadLocale, indexed by getString.
     */
    private static Object[] localeStrings;

    /**
     * frameCounter value at each pack's last getResource call, reset to 0 on unload.
     */
    private static int[] resourceTimes = new int[10];

    private static Runtime runtime = Runtime.getRuntime();

    /**
     * False when the device locale could not be read, in which case state 1 leads to the language
     * menu.
     */
    private static boolean localeFound;



    /**
     * Constructor
     */
    public GameCanvasScreen( Game game ) {
        this.game = game;

        // Loads the language strings and the font pack before measureWidth below, which needs font
        // 0, and before any script text is drawn.
        loadLocale( 0 );

        // Width of one 'W' in font 0; input fields are sized as maxChars * charWidth + 5.
        charWidth = measureWidth( "W", 0, 0 );

        // 31 script variables: 0 to 9 hold table values, 10, 12, 16, 18 and 28 are set by paint
        // for scripts to read, and 22 to 24 hold the options.
        varTable = new int[ 31 ];
        // String variables: 0 to 9 hold table names, 0 also holds long texts such as messages and
        // the error log, 10 holds the error header.
        stringVars = new String[ 11 ];
        // One remembered selection per script, so returning to a menu keeps its highlighted entry.
        selectedIndex = new int[ screenScripts.length ];

        drawMode = 0;

        actionCode = 0;
        prevActionCode = 0;
        // -1 marks that no press is being held; the key sampling in paint relies on this starting
        // value.
        actionHoldTime = -1;
        lastKey = -1;

        // Start with the first state.
        setState( 0 );

        // Create and start the render thread.
        thread = new Thread( this );
        // MicroEmulator's serviceRepaints paints in the calling thread only when it is named so
        thread.setName( "event-thread" );
        // paint does nothing unless it runs on this thread, so all logic advances one step per
        // loop of run.
        thread.start();
    }




    /**
     * Only modes 1 and 2 act: 1 builds the mirrored-image cache from the pairs below, 2 drops it;
     * calls with 3 and 4 reach the default branch.
     */
    private void prepareScene( Graphics g, int loadState ) {
        switch ( loadState ) {
            case 1:
                // Pairs of pack and image index, pack 4 image 17 first, then pack 4 image 18 and
                // so on; each listed image gets a mirrored copy for sprites whose s[4] is set.
                loadImages( new int[]{ 4, 17, 4, 18, 4, 19, 4, 20, 3, 0, 4, 29, 4, 30, 3, 1, 4, 31, 4, 35, 4, 36, 4, 37, 4, 38 } );
                break;

            case 2:
                releaseImages();
                break;

            default:
                break;
        }
    }




    /**
     * @see javax.microedition.lcdui.Canvas
     */
    public void paint( Graphics g ) {

        try {
            // Repaints requested from any other thread return here, so state logic and drawing run
            // once per iteration of run.
            if ( Thread.currentThread() != thread ) {
                return;
            }


            // Get the elapsed time since the last state loop
            long currentTime    =   System.currentTimeMillis();
            // Shown in the debug line at the end of paint.
            long frameElapsed       =   currentTime - lastTime;

            // Set last state loop time
            lastTime    =   currentTime;

            // Increment state loop count
            stateFrame++;



            // Keep the current key and action
            lastKey         =   pendingKey;
            // Key state is copied once per frame, so a key changing mid-frame does not affect this
            // frame. While a key stays down actionHoldTime counts frames from -1: the first frame
            // that sees the key gets 0, which scripts treat as a fresh press, and later frames get
            // 1, 2 and so on.
            actionCode    =   keyAction;

            // Increment the hold counter
            if ( keyAction != 0 )
                actionHoldTime += 1L;



            // prevActionCode keeps the released action before the release handling below clears or
            // replaces it.
            prevActionCode    =   releasedAction;

            // Two release cases: if a frame already saw the key held (actionHoldTime >= 0), the
            // release is only cleared and the counter reset to -1. If press and release both fell
            // between two frames, the action is delivered now as a press with actionHoldTime 0;
            // releasedAction stays set, so the next frame takes the first branch and clears it,
            // giving one delivery per tap.
            if ( releasedAction != 0 ) {
                // The key was released

                if ( actionHoldTime >= 0 ) {
                    // Already handled while held
                    releasedAction     =   0;
                    releasedKey  =   Integer.MIN_VALUE;
                    actionCode    =    0;
                    lastKey = Integer.MIN_VALUE;

                    // Invalidate the counter
                    actionHoldTime =    -1L;

                } else {
                    // Short press
                    actionCode    =   releasedAction;
                    lastKey = releasedKey;

                    // Reset the action counter
                    actionHoldTime =   0L;
                }
            }



            // Change the logic based on the current state
            switch (state) {

                // State 0 loads pack 0 on its first frame; its script then moves to state 1 once
                // stateFrame reaches 20 or on a fresh key press.
                case 0:
                    if (stateFrame == 0) {
                        loadResource(0);
                    }
                    drawScreen(g);
                    break;


                // State 1 swaps pack 0 for pack 1 on frame 0 and does the slower setup on frame 1,
                // after one frame of its script has been drawn.
                case 1:
                    if (stateFrame == 0) {
                        unloadResource(0);
                        loadResource(1);
                    }
                    else if (stateFrame == 1) {
                        // Options are read before loadSounds, because a sound failure there sets
                        // the sound option varTable[22] to 0, which reading the stored options
                        // afterwards would overwrite.
                        loadOptions();
                        loadSounds();

                        loadResource(3);

                        Game.loadLevelData();
                        Game.loadHighscores();

                        // Skip the language menu when the device locale could be read
                        varTable[16] = localeFound ? 3 : 2;
                    }

                    // Script 1 waits until stateFrame reaches 2 and then switches to state
                    // varTable[16], set above: 3 (main menu) when the locale was read, 2 (language
                    // menu) when not.
                    drawScreen(g);
                    break;


                // State 2 is the language menu; both of its buttons lead to state 3, where
                // selectedIndex[2] picks the language.
                case 2:
                    if (stateFrame == 0) {
                        loadResource(2);
                    }

                    drawScreen(g);
                    break;


                // State 3 is the main menu, entered from the language menu, the options menu and
                // after games; its frame-0 setup releases game graphics and the mirror cache and
                // reloads the menu packs.
                case 3:
                    if (stateFrame == 0) {
                        unloadResource(4);
                        prepareScene(g, 2);

                        loadResource(1);
                        loadResource(2);

                        // Fresh all-zero offsets for the demo sprites that drawBackground spawns
                        // on this screen.
                        layerOffsets = new int[ 5 ];

                        Game.resetAndSpawn();

                        scrollOffset = -10;

                        // selectedIndex[2] is the script entry of the chosen language button, 1 or
                        // 2, since entry 0 is the viewport, so the language index is 0 or 1;
                        // loadLocale still prefers a matching device locale over it.
                        if ( prevState == 2 ) {
                            // Coming from the language menu
                            loadLocale( selectedIndex[ 2 ] - 1 );
                        } else if ( prevState == 8 ) {
                            // Coming from the options menu
                            saveOptions();
                        }

                        // Hide the options entry when neither sound nor vibration works
                        if ( soundUnavailable && vibrationHidden )
                            screenScripts[ 3 ][ 6 ][ 0 ] = 15;

                        Game.newHighscore = false;
                        Game.isTopRank = false;
                    }

                    drawScreen(g);
                    break;


                // Game start
                case 4:
                    // Setup runs on frame 1 rather than 0, so frame 0 first draws the script's
                    // loading text before the slow pack loading. After setState(11) the drawScreen
                    // below already renders state 11's script in the same frame.
                    if (stateFrame == 1) {
                        unloadResource(1);
                        unloadResource(2);
                        prepareScene(g, 3);

                        loadResource(4);
                        // Builds mirrored copies of the sprite images now that pack 4 is loaded,
                        // for drawFrame calls with mirrored set.
                        prepareScene(g, 1);

                        // Initial cursor state
                        shellFrame = -1;
                        // The cursor starts at the screen center (88, 104 on 176 by 208) and may
                        // range 0 to 175 horizontally; scrollCursorX, also 88, is where the cursor
                        // must be before a left or right press scrolls the layers instead of
                        // moving it.
                        cursorX = 88;
                        cursorY = 104;
                        cursorMinX = 0;
                        scrollCursorX = cursorX;
                        cursorMaxX = 175;

                        // Set default scroll
                        for (int i = 0; i < 5; i++) {
                            // Offsets are in eighths of a pixel and start at half the layer's
                            // range, the subtraction binding tighter than the shift: layer 0 gets
                            // (980 - 176) << 2 = 3216 of a maximum (804 << 3) = 6432, and layer 4
                            // gets 0.
                            layerOffsets[ i ] = barMaxValues[ i ] - SCREEN_WIDTH << 2;
                        }

                        // and hide the message
                        messageTimer = -1;
                        message = null;

                        Game.startGame();

                        setState(11);
                    }

                    drawScreen(g);
                    break;


                // Score tables
                case 5:
                // States 5 (local table) and 6 (server table) share this setup; row i of their
                // script has a name entry at index 3 + 2i and a value entry right after it.
                case 6: {
                    if (stateFrame == 0) {
                        // Store the entered name
                        if (prevState == 14) {
                            Game.playerName = inputText;

                            Game.highscoreNames[Game.rankIndex] = inputText;

                            Game.saveHighscores();

                            try {
                                // Written with writeUTF so that the readUTF in state 14 reads it
                                // back.
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                DataOutputStream daos = new DataOutputStream( baos );

                                daos.writeUTF( Game.playerName );

                                byte[] rec = baos.toByteArray();

                                daos.close();
                                baos.close();

                                writeRecord( Game.INPUT_FIELDS_KEY, rec );

                            } catch ( IOException ioex ) {
                            }
                        }

                        // Read by script 5: entry {7, 48, 12, 16} has flags 0x10 and 0x20, so its
                        // label is varTable[12] and its target varTable[16], giving label 17 and
                        // state 15 for a top rank, else label 12 and state 3; the right soft key
                        // with flag 0x80 on varTable[10] shows only for a top rank.
                        varTable[16] = Game.isTopRank ? 15 : 3;
                        varTable[12] = Game.isTopRank ? 17 : 12;
                        varTable[10] = Game.isTopRank ? 1 : 0;

                        // State 5 marks the row at rankIndex, state 6 the row at serverCode - 1.
                        String[] texts = state == 5 ? Game.highscoreNames : Game.serverNames;
                        int[] values = state == 5 ? Game.highscoreValues : Game.serverScores;
                        int selectedValue = state == 5 ? Game.rankIndex : Game.serverCode - 1;

                        // Ten script rows exist but only seven are filled; e.g. row 0 is entry 3,
                        // {2, 32777, 0}, left-aligned stringVars[0] that keeps drawY, and entry 4,
                        // {2, 8194, 50, 0, 0}, string 50 right-aligned with its '#' replaced by
                        // varTable[0].
                        for ( int i = 0; i < 10; i++ ) {
                            if ( i < 7 ) {
                                stringVars[ 0 + i ] = texts[ i ];
                                varTable[ 0 + i ] = values[ i ];
                                // Blink the new entry
                                if ( Game.newHighscore && selectedValue == i ) {
                                    // Bit 0x40000 makes drawItems blank both texts for 10 of every
                                    // 20 frames; the else branch clears it, since the script table
                                    // keeps changes across visits.
                                    screenScripts[ state ][ 3 + ( i << 1 ) ][ 1 ] |= 0x40000;
                                    screenScripts[ state ][ 3 + ( i << 1 ) + 1 ][ 1 ] |= 0x40000;
                                } else {
                                    screenScripts[ state ][ 3 + ( i << 1 ) ][ 1 ] &= ~0x40000;
                                    screenScripts[ state ][ 3 + ( i << 1 ) + 1 ][ 1 ] &= ~0x40000;
                                }
                            // Hide unused rows
                            } else {
                                // Opcode 15 has no case in drawItems and is skipped when
                                // collecting menu items, so rewriting an entry's opcode to 15
                                // hides it; rows 7 to 9 stay hidden for the life of the canvas.
                                screenScripts[ state ][ 3 + ( i << 1 ) ][ 0 ] = 15;
                                screenScripts[ state ][ 3 + ( i << 1 ) + 1 ][ 0 ] = 15;
                            }
                        }
                    }

                    drawScreen(g);
                    break;
                }


                // Holding a key for 40 frames, at least four seconds at the pacing of run, toggles
                // the debug line for '0' (48) or opens the device info state 23 for '9' (57); that
                // break leaves the switch without drawing.
                case 7:
                    if (actionHoldTime == 40L) {
                        if (lastKey == 48) {
                            showDebug = !showDebug;
                        } else if (lastKey == 57) {
                            setState( 23 );
                            break;
                        }
                    }

                    drawScreen(g);
                    break;


                // Options menu
                case 8:
                    // Hides the sound and vibration check boxes when they cannot work; resetting
                    // the selection to 0 makes drawItems pick the first remaining item instead of
                    // a hidden one.
                    if (stateFrame == 0) {
                        if ( soundUnavailable ) {
                            screenScripts[ 8 ][ 3 ][ 0 ] = 15;
                            selectedIndex[ 8 ] = 0;
                        }
                        if ( vibrationHidden ) {
                            screenScripts[ 8 ][ 4 ][ 0 ] = 15;
                            selectedIndex[ 8 ] = 0;
                        }
                        scrollOffset = 0;
                    }

                    drawScreen(g);
                    break;


                // Exit the game
                case 10:
                    // Clearing thread ends the loop in run; the return skips the clip reset and
                    // the error check.
                    thread = null;
                    System.gc();

                    game.notifyDestroyed();
                    return;


                // Game loop
                case 11: {
                    Game.tickCount++;

                    // Movement runs every frame a key is held, not only on the first. Left (5):
                    // all five offsets are stepped first, and the scroll is refused if any would
                    // go below 0. When scrolling is possible the cursor first walks back to
                    // scrollCursorX in 16-pixel steps, e.g. 120 to 104 to 88, and only then do the
                    // layers scroll; at the left end the cursor moves instead, down to cursorMinX.
                    if (actionCode == 5) {
                        // Preview scroll to the left
                        boolean canScroll = true;
                        int[] scroll = new int[ 5 ];
                        for ( int i = 0; i < 5; i++ ) {
                            scroll[ i ] = layerOffsets[ i ] - barStepValues[ i ];
                            if ( scroll[ i ] < 0 ) {
                                canScroll = false;
                                break;
                            }
                        }

                        if ( canScroll ) {
                            if ( cursorX > scrollCursorX ) {
                                cursorX = Math.max( scrollCursorX, cursorX - 16 );
                            } else {
                                for ( int i = 0; i < 5; i++ ) {
                                    layerOffsets[ i ] = scroll[ i ];
                                }
                            }
                        } else if ( cursorX > cursorMinX ) {
                            cursorX = Math.max( cursorMinX, cursorX - 16 );
                        }
                    }

                    // Right (3) mirrors left with the layer range in eighths as the limit: layer 0
                    // starting at 3216 with step 210 allows 15 scrolls, since 3216 + 16 * 210 =
                    // 6576 exceeds 6432.
                    if (actionCode == 3) {
                        // Preview scroll to the right
                        boolean canScroll = true;
                        int[] scroll = new int[ 5 ];
                        for ( int i = 0; i < 5; i++ ) {
                            scroll[ i ] = layerOffsets[ i ] + barStepValues[ i ];
                            if ( scroll[ i ] > barMaxValues[ i ] - SCREEN_WIDTH << 3 ) {
                                canScroll = false;
                                break;
                            }
                        }

                        if ( canScroll ) {
                            if ( cursorX < scrollCursorX ) {
                                cursorX = Math.min( scrollCursorX, cursorX + 16 );
                            } else {
                                for ( int i = 0; i < 5; i++ ) {
                                    layerOffsets[ i ] = scroll[ i ];
                                }
                            }
                        } else if ( cursorX < cursorMaxX ) {
                            cursorX = Math.min( cursorMaxX, cursorX + 16 );
                        }
                    }

                    // Action 2 moves up and 4 moves down, 16 pixels per frame, clamped to 0..207.
                    if (actionCode == 2)
                        cursorY = Math.max( 0, cursorY - 16 );
                    if (actionCode == 4)
                        cursorY = Math.min( 207, cursorY + 16 );


                    // Only the first frame of a press (actionHoldTime 0) fires, reloads or pauses,
                    // so holding a key does not repeat them.
                    if (actionHoldTime == 0L) {
                        // Fire
                        if (actionCode == 6) {
                            // The result of shoot picks the sound: true plays sound 0 and starts
                            // the shell animation at frame 0, false plays sound 1.
                            if ( Game.shoot( cursorX, cursorY ) ) {
                                playSound( 0 );
                                shellFrame = 0;
                            } else {
                                playSound( 1 );
                            }
                        }

                        // The right soft key, '1' or '3' reloads, with sound 2.
                        if (actionCode == 7 || lastKey == 49 || lastKey == 51) {
                            playSound( 2 );
                            Game.reload();
                        }

                        // '#' or '*' opens the pause screen
                        if (lastKey == 35 || lastKey == 42) {
                            // The break skips tickClock and drawing for this frame; state 19 then
                            // leads back to the main menu.
                            setState( 19 );
                            break;
                        }
                    }

                    Game.tickClock();

                    // Drawing is skipped when the state has become 12 during this frame.
                    if ( state != 12 )
                        drawScreen(g);
                    break;
                }


                // State 13 ends a game: menu packs replace pack 4, then values for script 13 are
                // set: varTable[28] is the score put into '#', varTable[12] picks text 24, 23 or
                // 22 for a top, other or no new highscore, and varTable[16] sends the left soft
                // key to name entry (14) or to the table (5).
                case 13:
                    if (stateFrame == 0) {
                        unloadResource(4);
                        loadResource(1);
                        loadResource(2);

                        Game.recordHighscore();

                        varTable[28] = Game.score;
                        varTable[12] = Game.newHighscore ? Game.isTopRank ? 24 : 23 : 22;
                        varTable[16] = Game.newHighscore ? 14 : 5;
                    }

                    drawScreen(g);
                    break;


                // Name entry
                case 14:
                    // Any failure reading the saved name, including an empty store, leaves an
                    // empty name.
                    if (stateFrame == 0) {
                        try {
                            // Restore the last entered name
                            byte[] rec = readRecord( Game.INPUT_FIELDS_KEY );

                            ByteArrayInputStream bais = new ByteArrayInputStream( rec );
                            DataInputStream dais = new DataInputStream( bais );

                            Game.playerName = dais.readUTF();

                            dais.close();
                            bais.close();
                        } catch ( Exception e ) {
                            Game.playerName = "";
                        }

                        // inputText must be non-null before the input field's first frame reads
                        // its length.
                        inputText = Game.playerName;

                        // Rank shown 1-based in the blinking title of script 14.
                        varTable[28] = Game.rankIndex + 1;
                    }

                    drawScreen(g);
                    break;


                // Submits once on the first frame, passing true when coming from the local table
                // (state 5); the reply is then polled every frame after drawing.
                case 15:
                    if (stateFrame == 0)
                        Game.submitScore( prevState == 5 );

                    drawScreen(g);

                    Game.parseServerReply();
                    break;


                // Picks the result text: 29 for code 0, 35 for code -6, 34 otherwise.
                case 16:
                    if (stateFrame == 0) {
                        varTable[28] = Game.serverCode;
                        varTable[12] = Game.serverCode == 0 ? 29 : Game.serverCode == -6 ? 35 : 34;
                    }

                    drawScreen(g);
                    break;


                // Result text 30 for a positive code, 33 otherwise.
                case 17:
                    if (stateFrame == 0) {
                        varTable[28] = Game.serverCode;
                        varTable[12] = Game.serverCode > 0 ? 30 : 33;
                    }

                    drawScreen(g);
                    break;


                // Frame 0 only prepares the text with blank lines around it and draws nothing;
                // script 18 shows stringVars[0] from frame 1.
                case 18:
                    if (stateFrame == 0) {
                        stringVars[0] = "\n" + Game.messageText + "\n\n";
                        break;
                    }

                    drawScreen(g);
                    break;


                // Frame 0 draws script 19, a loading text; frame 1 switches to the main menu
                // without drawing.
                case 19:
                    if (stateFrame == 1) {
                        setState( 3 );
                        break;
                    }

                    drawScreen(g);
                    break;


                // The error screen
                case 20:
                    // Moves errorLog into stringVars[0] and clears it, otherwise the check at the
                    // end of paint would re-enter this state every frame. Script 20 shows
                    // stringVars[10] as a header and stringVars[0] as pages of 7 lines, and its
                    // left soft key targets varTable[18], the state that failed.
                    if (stateFrame == 0) {
                        stringVars[0] = errorLog;
                        errorLog = "";

                        varTable[18] = prevState;
                        stringVars[10] = getString( 32 ) + prevState + " lp=" + prevStateFrame;
                    }

                    drawScreen(g);
                    break;


                // Built once; script 23 shows it as pages of 7 lines.
                case 23:
                    if ( stateFrame == 0 ) {
                        buildDeviceInfo();
                    }

                    drawScreen(g);
                    break;


                default:
                    drawScreen(g);
                    break;
            }


            // Reset any graphics translation and clip region
            g.translate(-g.getTranslateX(),
                    -g.getTranslateY());
            // Scripts may leave a translation and a narrow clip; both are reset so the debug line
            // draws in device coordinates.
            g.setClip(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);


            if (showDebug)
                // Display frame time and key code
                drawText( g, frameElapsed + "ms" + (lastKey == Integer.MIN_VALUE ? "" : ", " + lastKey),
                    0, 0, 0, 88, 0, 1, null );

        } catch(Exception ex)
            { errorLog += ex.toString(); }


        // Errors caught above and those appended by helpers such as getImage and loadResource,
        // which log without throwing, all lead here; logBuffer notes of the current state are
        // added under them.
        if ( errorLog.length() > 0 ) {
            // Set the error screen
            errorLog = errorLog + "\n" + logBuffer;
            logBuffer = "";

            setState( 20 );
        }
    }




    /**
     * Set the options variable values from the record store
     */
    public void loadOptions() {
        // varTable[22] is the sound option and varTable[23] vibration, as playSound and vibrate
        // read them. A record shorter than 3 bytes throws after copying what it has; the exception
        // is ignored and the remaining values stay unchanged.
        try {
            byte[] storedData = readRecord( Game.OPTIONS_KEY );
            if (storedData != null) {
                for (int i = 0; i < 3; i++) {
                    varTable[22 + i] = storedData[i];
                }
                return;
            }
            // No stored record yet: defaults 1, 0, 0.
            for (int i = 0; i < 3; i++) {
                varTable[22 + i] = defaultOptions[i];
            }
            return;
        } catch (Exception ex) { }
    }




    /**
     * Save the options variable to record store
     */
    public void saveOptions() {
        // Each option is stored as one byte; check boxes keep the values at 0 or 1.
        byte[] data = new byte[3];
        for (int i = 0; i < 3; i++) {
            data[i] = (byte) varTable[22 + i];
        }

        writeRecord( Game.OPTIONS_KEY, data );
    }




    /**
     * Render the game overlay
     * @param g the graphics object to use
     */
    public void drawOverlay(Graphics g) {
        // Sprites first, so status texts, shells and cursor draw over them.
        drawSprites( g );

        // Time text left-aligned at (5, 5) in font 1.
        drawText( g, Game.timeText, 1, 0, 1, 5, 5, 4, null );

        drawText( g, "" + Game.score, 1, 0, 1, STATUS_X, 5, 8, null );


        // The message rises one pixel every two frames: messageTimer starts at -1, so the first
        // frame draws at y 51, then 50, down to 46 at timer 9, after which it is cleared, 11
        // frames in all, with a vibration on the second frame.
        if (message != null) {
            // Rising message text
            drawText( g, message, 0, 0, DEFAULT_SPACING, 88, 50 - ( messageTimer >> 1 ), 1, null );

            messageTimer++;
            if (messageTimer >= 10) {
                messageTimer = -1;
                message = null;
            } else if (messageTimer == 0) {
                vibrate();
            }
        }


        // Draw the shots left
        int shellImage = 45;
        // One icon per shot, right to left from PANEL_X: 3 shots give icons at x 143, 151 and 159.
        for ( int i = Game.shotsLeft - 1; i >= 0; i-- ) {
            drawFrame( 4, shellImage, g, PANEL_X - i * 8, PANEL_Y, 0, false );
        }

        // Draw the ejected shell
        if (shellFrame >= 0) {
            // The shell starts at 159 - shotsLeft * 8, the slot just left of the remaining icons,
            // follows shellOffsets and shows image frame shellFrame.
            drawFrame( 4, shellImage, g,
                PANEL_X + shellOffsets[ 0 ][ shellFrame ] - Game.shotsLeft * 8, PANEL_Y + shellOffsets[ 1 ][ shellFrame ],
                shellFrame, false );

            shellFrame++;
            if (shellFrame >= shellOffsets[0].length)
                shellFrame = -1;
        }


        // Draw the cursor in game mode
        if (state == 11) {
            // Cursor image 46 is centered on (cursorX, cursorY) using its frame size from
            // imageSizes.
            drawFrame( 4, 46, g,
                cursorX - ( imageSizes[ 46 ][ 0 ] >> 1 ),
                cursorY - ( imageSizes[ 46 ][ 1 ] >> 1 ), 0, false );
        }

        // drawFrame leaves the clip set to the last frame, so it is restored here.
        g.setClip(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);
    }





    private void drawSprites( Graphics g ) {
        // Each active object is an int array: 0 type, 2 and 3 position in eighths of a pixel, 4
        // mirrored, 5 and 6 speed, 7 animation, 8 frame, 9 repeats left, 10 label value, 11 label
        // rise. Its row frameTable[type][anim] gives 0 frame count, 1 layer, 3 image, 7 next
        // animation, 10 condition action and, from 11 on, the image frame of each step.
        for ( int i = 0; i < Game.activeObjects.size(); i++ ) {
            // Get sprite
            int[] s = (int[]) Game.activeObjects.elementAt(i);
            int type = s[0];
            int anim = s[7];
            // Get frame definition
            int[] f = frameTable[type][anim];
            int layer = f[1];
            int frame = s[8];

            // A negative frame keeps the object invisible and frozen, with no movement or
            // animation.
            if (frame >= 0) {
                int p = f[3];

                // Images below the pack 3 count are in pack 3, others in pack 4
                int pack = p < ResourceIndex.PACK_SIZES[ 3 ] ? 3 : 4;

                int ff = f[ 11 + frame ];

                // Get x and y position
                int x = s[2] - ( layer >= 0 ? layerOffsets[layer] : 0 ) >> 3;
                int y = s[3] >> 3;

                // Get frame dimensions
                int w = imageSizes[ p ][ 0 ];
                int h = imageSizes[ p ][ 1 ];

                boolean mirrored = s[4] != 0;

                drawFrame( pack, p, g, x, y, ff, mirrored );

                // Draw the rising label
                if ( s[ 11 ] >= 0 ) {
                    // The label rises above the sprite's center: s[11] is used and then
                    // decremented each frame, and drawing stops once it is below 0.
                    drawText( g, "" + s[ 10 ], 1, 0, 0, x + ( w >> 1 ),
                        y - 17 + s[ 11 ]--, 1, null );
                }


                // Only objects on a layer move and can be removed for leaving the world; objects
                // with layer -1 stay put.
                if ( layer >= 0 ) {
                    // Update sprite position
                    if ( mirrored )
                        s[2] -= s[5];
                    else
                        s[2] += s[5];
                    // The bounds test below works in eighths: an object is removed when it is
                    // fully left of 0, beyond the layer width (980 << 3 for layer 0), fully above
                    // the top, or below 1664 = 208 << 3.
                    s[3] += s[6];

                    // Delete the sprite when it leaves the layer
                    if ( s[2] < -( w << 3 ) ||
                        s[2] > barMaxValues[layer] << 3 ||
                        s[3] < -( h << 3 ) ||
                        s[3] > 1664 ) {
                        // i-- makes the loop revisit this index, which now holds the next object.
                        Game.removeObject( i-- );
                    }
                }


                // Update animation frame
                s[8]++;

                // At the end of a cycle the repeat counter s[9] counts down if non-negative, so a
                // negative value loops forever. When it reaches 0, the row's condition action
                // f[10], if any, decides whether to move on; moving on means switching to
                // animation f[7], or removing the object when f[7] is -1.
                if ( s[8] >= f[0] ) {
                    s[8] = 0;

                    if ( s[9] >= 0 ) {
                        s[9]--;

                        // Go to the next event when the repeat count ends
                        if ( s[9] == 0 ) {
                            boolean jump = true;

                            int condition = f[10];
                            if ( condition >= 0 ) {
                                jump = Game.runAction( s, condition );
                            }

                            if ( jump ) {
                                int next = f[7];

                                if (next == -1)
                                    Game.removeObject( i-- );
                                else
                                    Game.setAnimation( s, next, false );
                            }
                        }
                    }
                }
            }
        }
    }





    /**
     * Draw current state background
     * @param g the graphics object
     */
    private void drawBackground(Graphics g) {
        if (drawMode == 1) {
            // Draw a white background
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);
        }


        else if (drawMode == 2) {
            // Mode 2 draws image 0 of pack 1, plus image 1 when pack 9 is loaded.
            drawImage( 1, 0, g, 0, 0 );
            if ( resourceCache[ 9 ] != null )
                drawImage( 1, 1, g, 21, 10 );

            // The main menu animates demo objects: from frame 1 on, one object from levelTable[1]
            // is spawned on every 100th frame.
            if (state == 3 && stateFrame >= 1) {
                if (stateFrame % 100 == 0) {
                    Game.spawnObject( Game.levelTable[ 1 ] );
                }

                drawSprites( g );
            }
        }


        else if (drawMode == 3 && state == 11) {
            drawOverlay(g);

            prepareScene( g, 4 );
        }
    }



    /**
     * List supported media types and display properties
     */
    public void buildDeviceInfo() {
        // Lists every content type the media API reports, one per line, then double buffering and
        // canvas size; script 23 shows stringVars[0] as pages. A failing query only leaves the
        // type list empty.
        String mediaFormats = "";
        try {
            // Get supported MIME types
            String[] mformats = Manager.getSupportedContentTypes(null);
            int length = mformats.length;
            for (int i = 0; i < length; i++) {
                mediaFormats += mformats[i] + "\n";
            }
        } catch(Exception ex) {
        }


        // Get device info
        String debugData = mediaFormats +
            "db: " + isDoubleBuffered() +
            "\nw: " + getWidth() +
            "\nh: " + getHeight();

        stringVars[0] = debugData;
    }


    /**
     * Draw image by its index
     * @param l the resource index
     * @param i the image index
     * @param g the graphics object
     * @param x the x position
     * @param y the y position
     */
    public static void drawImage(int l, int i, Graphics g, int x, int y) {
        // Anchor 20 is TOP | LEFT; a missing image is skipped, getImage having already logged it.
        Image img = getImage( l, i );
        if (img != null)
            g.drawImage(img, x, y, 20 );
    }

    /**
     * Draw image frame by its index
     * @param l the resource index
     * @param i the image index
     * @param g the graphics to use
     * @param x the x position
     * @param y the y position
     * @param f the frame index
     * @param mirrored whether to use the mirrored copy
     */
    public void drawFrame(int l, int i, Graphics g, int x, int y, int f, boolean mirrored) {
        // Frames are stacked vertically in one image and imageSizes[i] holds a single frame's
        // size, so frame f is shown by clipping to fw by fh at (x, y) and drawing the image f * fh
        // pixels higher, e.g. frame 3 of 20-pixel frames at y - 60.
        Image img = getImage( l, i );

        int fw = imageSizes[ i ][ 0 ];
        int fh = imageSizes[ i ][ 1 ];

        // Frames entirely off the 176 by 208 screen, or with a negative index, are not drawn.
        if (img != null && f >= 0 && x + fw > 0 && x < DEVICE_WIDTH &&
            y + fh > 0 && y < DEVICE_HEIGHT) {

            // The clip stays set afterwards; callers reset it.
            g.setClip(x, y, fw, fh);
            // The mirrored copy must already be in imageCache under (l << 16) | i from loadImages;
            // a horizontal flip keeps each frame in the same row of the strip, so the same offset
            // applies.
            if (mirrored) {
                // Draw mirrored image
                g.drawImage( (Image) imageCache.get( new Integer( l << 16 | i ) ), x, y - f * fh, 20 );
            } else {
                g.drawImage(img, x, y - f * fh, 20 );
            }
        }
    }


    /**
     * Cache mirrored copies of images
     * @param i pairs of resource and image indices
     */
    public void loadImages( int[] i ) {
        // A new table replaces any earlier cache. Keys combine pack and index, e.g. pack 4 image
        // 17 becomes (4 << 16) | 17 = 262161.
        imageCache = new Hashtable();
        int k = 0;
        while ( k < i.length ) {
            // Transform 2 in the createImage call below is the MIDP horizontal mirror of the whole
            // image.
            int l = i[k++];
            int j = i[k++];

            // Create a mirrored copy of the image
            Image img = Image.createImage(
                getImage( l, j ), 0, 0, getImageWidth( l, j ), getImageHeight( l, j ), 2 );

            imageCache.put( new Integer( l << 16 | j ), img );
        }
    }

    /**
     * Destroy the cached images
     */
    public void releaseImages() {
        imageCache = null;
        System.gc();
    }


    /**
     * Run the render thread
     */
    public void run() {
        // Each loop paints one frame synchronously through repaint and serviceRepaints, then
        // yields until 100 ms have passed since the previous frame began, capping the rate at 10
        // frames a second; a slower frame starts the next one at once.
        long lastFrameTime = System.currentTimeMillis();

        // Runs until state 10 sets thread to null.
        while ( thread != null ) {
            frameCounter++;

            try {
                // Exceptions from painting are dropped here; paint records its own in errorLog.
                repaint();
                serviceRepaints();
            } catch (Throwable ex)
                { }

            // Wait at least 100 ms per frame
            do {
                Thread.yield();
            } while ( System.currentTimeMillis() < lastFrameTime + 100L );

            lastFrameTime = System.currentTimeMillis();
        }
    }



    /**
     * Set the current state
     * @param state the new state
     */
    public void setState( int state ) {
        // The change takes effect at the next paint: stateFrame becomes -1 so that the increment
        // in paint makes it 0, the frame on which each state's one-time setup and the reset in
        // drawScreen run.
        prevState = this.state;
        this.state = state;

        // Kept for the error screen header.
        prevStateFrame = stateFrame;

        stateFrame = -1;

        // logBuffer only collects notes of the current state.
        logBuffer = "";
    }



    protected void keyPressed( int keyCode ) {

        // Any key not mapped below still sets action 1, so scripts waiting for any key (opcode 14)
        // react to digits too. Actions: 6 fire or left soft key (-6), 7 right soft key (-7), 5
        // left, 3 right, 2 up, 4 down.
        int action = 0;
        try {
            // getGameAction may throw for a key code the device does not know; the key then has no
            // game action.
            action = getGameAction( keyCode );
        } catch (Exception ex)
            { }


        // Store the key
        pendingKey = keyCode;
        keyAction = 1;


        // Left soft key and fire
        if (keyCode == -6 || action == FIRE)
            keyAction = 6;

        // Right soft key
        else if (keyCode == -7)
            keyAction = 7;

        // d-pad keys
        else if (action == LEFT)
            keyAction = 5;
        else if (action == RIGHT)
            keyAction = 3;
        else if (action == UP)
            keyAction = 2;
        else if (action == DOWN)
            keyAction = 4;
    }


    protected void keyReleased( int keyCode ) {
        // Set the last released action
        releasedAction = keyAction;

        keyAction = 0;

        releasedKey = pendingKey;
        pendingKey = Integer.MIN_VALUE;
    }



    /**
     * Render the current scene
     * @param g the graphics object
     */
    public void drawScreen( Graphics g ) {
        // Reset draw parameters
        drawY = 0;
        // Layout restarts every frame: full 176 by 208 area, no soft-key anchor yet, one page, no
        // input field.
        drawWidth     =   SCREEN_WIDTH;
        drawHeight    =   SCREEN_HEIGHT;
        lastAnchor      =   -1;
        pageSize       =   0;
        pageCount       =   1;
        hasInputField       =   false;


        // On a state's first frame the wrap cache is emptied, since string variables change
        // between visits, and paging and blinking restart.
        if ( stateFrame == 0 ) {
            // Reset the parsed strings
            textCache   =   new Hashtable();

            pageIndex  =   -1;

            blinkCounter = 0;
        }


        // Undoes any translation left by the previous frame's viewport opcode.
        g.translate(-g.getTranslateX(),
            -g.getTranslateY());
        g.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
        clipOffsetX        =   0;
        clipOffsetY        =   0;

        // A script starting with opcode 0 draws its own background in its mode; otherwise, and for
        // the empty script of state 10, the mode left from an earlier script is reused.
        int[][] s =
            screenScripts[state];

        // Draw the background unless the script sets its own
        if ( s.length == 0 || s[ 0 ][ 0 ] != 0 )
            drawBackground( g );

        if (s.length > 0)
            drawItems(g, state);
    }



    /**
     * Render UI elements according to the script of a state
     * @param g the graphics object
     * @param s the state to render
     */
    private void drawItems( Graphics g, int s ) {

        // Each entry is {opcode, flags, params...}, drawn in order while drawY advances. A fired
        // menu entry only records nextState, applied after the whole script is drawn, while soft
        // keys and timed or any-key triggers switch at once and return.
        int[][] e =
            screenScripts[s];

        // State to switch to after drawing
        int nextState = -1;

        // Rows visible in the scrollable menu
        int pageRows = 0;

        // selected is a script entry index, not a list position; cursor becomes its position in
        // item.
        int selected  =   selectedIndex[s];
        int cursor   =   -1;


        // Get the index list of scrollable items
        int[] item = new int[e.length];
        int itemCount      =   0;

        // Collects the selectable list: entries with flag 0x4000 that are not switched off by
        // flags 0x180 with varTable[f[4]] at 0 and not hidden as opcode 15. pageRows comes from
        // f[5] of the last one; on the main menu entries 2 to 7 qualify with f[5] = 4.
        for (int i = 0; i < e.length; i++) {
            int[] f = e[i];
            if ( ( f[1] & 0x4000 ) != 0 &&
                ( ( f[1] & 0x180 ) == 0 || varTable[f[4]] != 0 ) &&
                f[0] != 15 ) {
                item[itemCount++] = i;
                pageRows = f[5];
            }
        }


        // A selection of 0 (never set), a plain entry (opcode 4) or a switched-off entry snaps to
        // the first selectable entry.
        if ( selected == 0 ||
            e[ selected ][ 0 ] == 4 ||
            isSwitchedOff( e[ selected ] ) )
            selected = selectedIndex[ s ] = item[ 0 ];


        // Find the cursor position
        do {
            // Linear search for the selection's position in item.
            cursor++;
        } while ( item[ cursor ] != selected && cursor < e.length );


        // First and last visible entries of the scrollable list
        int firstVisible = Math.max( cursor - ( pageRows - 1 >> 1 ), 0 );
        // The window keeps the selection near the middle: with 6 items, 4 rows and cursor 2, first
        // is 2 - (3 >> 1) = 1 and last is 4.
        int lastVisible = firstVisible + pageRows - 1;

        // A window past the end is pulled back: cursor 5 gives first 4 and last 7, c = 7 - 6 + 1 =
        // 2, so positions 2 to 5 show.
        int c = lastVisible - itemCount + 1;
        if ( c > 0 ) {
            firstVisible = Math.max( firstVisible - c, 0 );
            lastVisible -= c;
        }



        for ( int i = 0; i < e.length; i++ ) {
            int[] f = e[ i ];

            int t = f[ 0 ];
            int o = f[ 1 ];

            switch (t) {

                // Background
                case 0:
                    // Opcode 0 sets the background mode and draws it at once, so later entries
                    // draw on top.
                    drawMode = f[ 2 ];
                    drawBackground( g );
                    break;

                // Image
                case 1: {
                    // Image flags: 0x1000 draws one frame of f[4] by f[5] pixels, 0x10 takes the
                    // image index from varTable, 0x20000 the pack, 0x100 skips while
                    // varTable[f[4]] is 0; 1 and 2 align left and right, else centered; 4 centers
                    // vertically, 0x10000 puts it at the bottom; 8 keeps drawY.
                    boolean clip     =   ( o & 0x1000 ) != 0;
                    boolean indirect    =   ( o & 0x10 ) != 0;
                    boolean indirect2       =   ( o & 0x20000 ) != 0;
                    if ( ( o & 0x100 ) != 0 && varTable[f[4]] == 0 )
                        break;

                    int pack = f[2];
                    int j = f[3];

                    // With a frame clip, flag 0x10 applies to the frame number instead of the
                    // image index.
                    if ( indirect && !clip ) {
                        j = varTable[j];
                    }
                    if ( indirect2 ) {
                        pack = varTable[pack];
                    }

                    int w = getImageWidth( pack, j );
                    int h = getImageHeight( pack, j );

                    // w2 keeps the full image width so frames laid out in a grid can be located.
                    int w2 =   w;

                    if ( clip ) {
                        w = f[ 4 ];
                        h = f[ 5 ];
                    }

                    int drawX   =   drawWidth - w >> 1;
                    int offsetY   =   0;

                    if ( ( o & 1 ) != 0 )
                        drawX   =   0;
                    else if ( ( o & 2 ) != 0 )
                        drawX   =   drawWidth - w;
                    if ( ( o & 4 ) != 0 )
                        drawY  =   drawHeight - h >> 1;
                    else if ( ( o & 0x10000 ) != 0 )
                        offsetY   =   drawHeight - drawY - h;


                    if ( clip ) {
                        // Get the current frame
                        int frame = f[ 6 ];
                        if ( indirect )
                            frame   =   varTable[frame];

                        // Frames run left to right and wrap by rows: in a 60-pixel image of
                        // 20-pixel frames, frame 4 is at x offset 80 % 60 = 20 in row 80 / 60 = 1.
                        int fOffsetX  =   frame * w % w2;
                        int fOffsetY  =   frame * w / w2 * h;

                        // Clipped to one frame; afterwards the clip covers the whole device again,
                        // offset by the viewport translation.
                        g.setClip(drawX, drawY, w, h);

                        drawImage( pack, j, g,
                            drawX   -   fOffsetX, drawY   -   fOffsetY );

                        // Reset the clip
                        g.setClip(-clipOffsetX, -clipOffsetY,
                            DEVICE_WIDTH, DEVICE_HEIGHT );
                    } else {
                        drawImage( pack, j, g, drawX, drawY + offsetY );
                    }

                    if ( ( o & 8 ) == 0 ) {
                        // 2 pixels of gap after each image.
                        drawY  +=   h + 2;
                    }

                    break;
                }

                // Text
                case 2: {
                    // Text flags: 0x10 indirect index, 0x8000 text from stringVars instead of the
                    // language strings, 0x40 font 1, 0x2000 '#' replaced by varTable[f[4]], 0x800
                    // paged with f[3] lines per page, 0x40000 blinking, 1 and 2 alignment, 4
                    // vertical centering within f[3] lines, 8 keeps drawY.
                    int textIndex = f[2];
                    if ( ( o & 0x10 ) != 0 )
                        textIndex    =   varTable[textIndex];

                    String text = ( o & 0x8000 ) != 0 ? stringVars[textIndex] : getString( textIndex );

                    int font  =   0;
                    int color  =   0;

                    if ( ( o & 0x40 ) != 0 )
                        font  =   1;

                    // Replace '#' with a variable value
                    if ( ( o & 0x2000 ) != 0 ) {
                        int value = varTable[ f[ 4 ] ];

                        // Only the first '#' is replaced.
                        int placeHolder = text.indexOf( '#' );
                        if ( placeHolder >= 0 ) {
                            text    =   text.substring( 0, placeHolder ) +
                                new Integer( value ).toString() +
                                text.substring( placeHolder + 1 );
                        }
                    }

                    boolean scroll   =   ( o & 0x800 ) != 0;
                    int width    =   drawWidth;
                    int textHeight = 0;
                    // Each line takes its height plus 3 pixels: 13 for font 0, 17 for font 1.
                    int lineHeight  =   font == 0 ? 10 : 14;

                    // Blinking text
                    if ( ( o & 0x40000 ) != 0 && blinkCounter >= 10 )
                        text    =   " ";

                    // Find the current text in the cache
                    String current  =   text;
                    // Wrapped lines are cached by the final text, after substitution and blinking,
                    // so each variant is wrapped once per visit.
                    Vector lines      =   (Vector) textCache.get(current);

                    if (lines == null) {
                        lines   =   new Vector();

                        // Each pass cuts one line off the front of text until nothing is left.
                        do {
                            // Word wrap
                            int skip = 0;
                            int nextIndex;
                            String line;

                            // A leading newline becomes a line holding one space and consumes only
                            // that newline, so blank lines keep their height.
                            if ( text.charAt( 0 ) != '\n' ) {
                                int length   =   text.length();

                                int[] measure =
                                        measureText( text, font, DEFAULT_SPACING, width );
                                // measureText gives the width at index length and, after it, the
                                // index of the first character that no longer fits.
                                int textWidth = measure[length];
                                int rightBound  =   measure[length + 1];

                                int newlineIndex    =   text.indexOf( '\n' );

                                // The text overflows: break at a newline if one comes before the
                                // overflow, otherwise at the last space or '-' before it. A space
                                // is dropped (skip 1) while a hyphen stays on the line, e.g. "aaa
                                // bbb" overflowing at index 5 breaks at the space at 3, giving
                                // "aaa" and "bbb".
                                if ( rightBound < length ) {
                                    // Need to break that line
                                    nextIndex  =   -1;
                                    if ( newlineIndex < 0 || newlineIndex >= rightBound ) {
                                        // Find the line break index
                                        for ( int k = rightBound; k > 0; k-- ) {
                                            char c0 = text.charAt( k );

                                            if ( c0 == ' ' || c0 == '-' ) {
                                                skip = c0 == ' ' ? 1 : 0;
                                                nextIndex    =   k - skip + 1;
                                                break;
                                            }
                                        }
                                    } else {
                                        nextIndex = newlineIndex;
                                        skip = 1;
                                    }

                                    // No break character before the overflow: the line is cut at
                                    // the overflowing character.
                                    if (nextIndex == -1)
                                        // Force to break the text in the middle
                                        nextIndex    =   rightBound;

                                } else {
                                    // The rest fits: the line ends at the first newline, if any,
                                    // or takes all of it.
                                    nextIndex    =   length;
                                    if ( newlineIndex >= 0 ) {
                                        nextIndex    =   newlineIndex;
                                        skip = 1;
                                    }
                                }

                                line =
                                    text.substring(0, nextIndex);

                            } else {
                                // an empty line
                                line = " ";
                                nextIndex  =   1;
                            }

                            // '~' is never a break point but shows as a space, acting as a
                            // non-breaking space.
                            line = line.replace( '~', ' ' );

                            // Skip empty lines at the top of a page
                            if ( !scroll || line.length() > 0 || lines.size() % f[ 3 ] != 0 ) {
                                // In paged mode an empty line is dropped only when it would start
                                // a new page.
                                lines.addElement(line);
                                textHeight   +=   lineHeight + 3;
                            }

                            // Remove the processed text
                            text     =   text.substring( nextIndex + skip );
                        } while (text.length() > 0);

                        // Store the parsed strings
                        textCache.put( current, lines );
                    }

                    // Anchor values follow drawText: 1 centers on width / 2 + 1, 4 left-aligns at
                    // 0, 8 right-aligns at width - 1.
                    int anchor =   1;
                    int x       =   ( width >> 1 ) + 1;

                    if ( ( o & 1 ) != 0 ) {
                        anchor     =   4;
                        x  =   0;
                    } else if ( ( o & 2 ) != 0 ) {
                        anchor    =   8;
                        x   =   width - 1;
                    }

                    int firstItem  =   0;
                    int lastItem    =   lines.size();

                    if ( scroll ) {
                        if (pageIndex < 0) {
                            pageIndex = 0;
                        }

                        pageSize       =   f[3];
                        firstItem = pageIndex * pageSize;

                        lastItem   =   Math.min( firstItem + pageSize, lines.size() );

                        // Calculate the number of pages
                        pageCount      =   ( lines.size() + ( pageSize - 1 ) ) / pageSize;
                    }

                    // Vertical centering
                    int iy2  =   0;

                    if ( ( o & 4 ) != 0 && !scroll ) {
                        // Pads above and below by half the unused lines so the block fills f[3]
                        // lines: 3 lines of font 0 in 7 give (4 * 13) >> 1 = 26 pixels on each
                        // side.
                        iy2   =   ( f[ 3 ] - lines.size() ) * ( lineHeight + 3 ) >> 1;
                        drawY   +=   iy2;
                    }

                    for (int li = firstItem; li < lastItem; li++) {
                        drawText( g, (String) lines.elementAt( li ), font, color, DEFAULT_SPACING, x, drawY, anchor, null );

                        if ( ( o & 8 ) == 0 )
                            drawY   +=   lineHeight + 3;
                    }

                    drawY   +=   iy2;
                    break;
                }

                // Menu button, plain entry and check box
                case 3:
                case 4:
                case 5: {
                    // Flags 0x80 and 0x100 both hide the entry while varTable[f[4]] is 0; 0x4000
                    // puts it in the scrolling list, drawn only between the window's first and
                    // last entries.
                    boolean hidden = ( o & 0x80 ) != 0 && varTable[f[4]] == 0;
                    boolean scrollable = ( o & 0x4000 ) != 0;
                    boolean shown = !( ( o & 0x100 ) != 0 && varTable[f[4]] == 0 );

                    if ( shown && !hidden &&
                        ( !scrollable || i >= item[firstVisible] && i <= item[lastVisible] ) ) {

                        // Image in pack 2: 0 for a button, 1 for a plain entry, 5 for a check box;
                        // image 6 is the check mark and 3 and 4 the arrows.
                        int type  =   0;
                        if (t == 4)
                            type  =   1;
                        else if (t == 5)
                            type = 5;

                        if ( i == selected && !hidden ) {
                            // Go to the linked state when fired
                            if ( t != 5 && actionCode == 6 && actionHoldTime <= 0L ) {
                                nextState = f[3];
                                if ( ( o & 0x20 ) != 0 )
                                    nextState  =   varTable[nextState];
                            }

                            if ( scrollable ) {
                                // Up arrow unless this is the first item, down arrow unless it is
                                // the last.
                                drawArrows( g, i > item[ 0 ], i < item[ itemCount - 1 ] );
                            }
                        }

                        // Left-aligned with flag 1, else centered by the image width, (drawWidth -
                        // w) >> 1, then shifted by scrollOffset.
                        int x = ( ( o & 1 ) != 0 ? 0 : drawWidth - getImageWidth( 2, type ) >> 1 ) + scrollOffset;

                        // Draw the check box background
                        if ( t == 5 )
                            drawImage( 2, type, g, x, drawY );

                        boolean active =   i == selected;

                        int textIndex  =   f[2];
                        if ( ( o & 0x10 ) != 0 ) {
                            textIndex    =   varTable[textIndex];
                        }

                        String text = ( o & 0x8000 ) != 0 ? stringVars[textIndex] : getString( textIndex );

                        // Positions are measured once and passed on to drawText.
                        int[] widths =
                                measureText( text, 0, DEFAULT_SPACING, Integer.MAX_VALUE );

                        int w = widths[text.length()];

                        // Center the label on the button, or place it beside the check box
                        int textX = t == 5 ? x + ( 4 + getImageWidth( 2, 5 ) ) : x + ( getImageWidth( 2, type ) - w >> 1 );
                        // Centers the 10-pixel font row in the entry image, 2 pixels lower; a
                        // check box label sits 4 pixels right of the box instead of centered.
                        int textY = ( getImageHeight( 2, type ) - 10 >> 1 ) + 2;

                        // The selected entry uses color row 1 of the font.
                        drawText( g, text, 0, active ? 1 : 0, DEFAULT_SPACING, textX - 1, drawY + textY, 4, widths );

                        // Fire on the selected box flips varTable[f[3]] between 0 and 1, and the
                        // check mark shows while it is non-zero.
                        if ( t == 5 ) {
                            int var  =   f[3];

                            // Toggle the option
                            if ( actionCode == 6 && actionHoldTime <= 0L && i == selected )
                                varTable[var] = 1 - varTable[var];

                            if ( varTable[var] != 0 )
                                drawImage( 2, 6, g, x, drawY );
                        }

                        // Soft key label
                        if ( ( t == 3 || t == 5 ) && lastAnchor < 0 ) {
                            // The left soft key label, 13 for a button or 14 for a check box, is
                            // drawn only for the first such entry, since lastAnchor is set
                            // afterwards; it shifts 1 pixel while fire is held.
                            int x2  =   -clipOffsetX;
                            int y2  =   drawHeight - 14;

                            if ( actionCode == 6 ) {
                                x2++;
                                y2++;
                            }

                            drawText( g, getString( t == 5 ? 14 : 13 ), 0, 0, DEFAULT_SPACING,
                                x2 + 2, y2 + 2, 4, null );
                        }

                        // Each entry takes a fixed 18 pixels.
                        drawY  +=   18;

                        if ( !hidden )
                            lastAnchor  =   t;
                    }
                    break;
                }


                // Text input field
                case 6: {
                    // f[2] packs two sizes: the low byte is the maximum length and the next byte
                    // the minimum, e.g. 780 gives 12 and 3.
                    int maxChars   =   f[2] & 0xFF;
                    int minLength   =   f[2] >>> 8 & 0xFF;
                    // Wide enough for maxChars 'W's plus 5 pixels, 15 pixels high.
                    int fWidth =   maxChars * charWidth + 5;
                    int fHeight =   15;
                    int fieldX =   drawWidth - fWidth >> 1;
                    hasInputField = true;

                    // Field flags sit in the top byte: exactly 0x01 there means digits only;
                    // 0x1000000 makes the multi-tap cycle include the digit, 0x4000000 allows
                    // symbols on key 1, 0x10000000 starts upper case, 0x8000000 lets '#' toggle
                    // case.
                    boolean digitsOnly =   ( o & ~0xFFFFFF ) == 0x1000000;
                    boolean wrap   =   ( o & 0x1000000 ) != 0;
                    boolean symbolsEnabled =   ( o & 0x4000000 ) != 0;
                    boolean upperInitial =   ( o & 0x10000000 ) != 0;
                    boolean shiftEnabled     =   ( o & 0x8000000 ) != 0;

                    // On the first frame the caret goes to the end of the restored text and
                    // nothing is pending; upper case applies only to an empty field.
                    if (stateFrame == 0) {
                        inputLength       =   inputText.length();
                        lastDigitKey = -1;
                        caretTimer = -1;
                        inputUpper    =   upperInitial && inputLength == 0;
                        inputMaxLength = minLength;
                    }

                    // Field border
                    g.setColor(COLOR_BORDER_DARK);
                    g.drawRect( fieldX, drawY, fWidth, fHeight );

                    g.setColor(COLOR_BORDER_LIGHT);
                    g.drawRect( fieldX - 1, drawY - 1, fWidth + 2, fHeight + 2 );
                    g.drawRect( fieldX + 1, drawY + 1, fWidth - 2, fHeight - 2 );

                    // Keys are handled only on the first frame of a press.
                    if ( actionHoldTime == 0L ) {
                        if ( lastKey >= 48 && lastKey <= 57 ) {
                            if ( digitsOnly ) {
                                if ( inputText.length() < maxChars ) {
                                    // Digits only: the digit is inserted at the caret if there is
                                    // room; caretTimer 1 makes it commit later in this same frame.
                                    inputText   =   inputText.substring( 0, inputLength ) + new String( new char[]{ (char) lastKey } ) + inputText.substring( inputLength );

                                    caretTimer = 1;
                                }
                            } else {
                                // Each keyLabels string starts with its key's digit, and multi-tap
                                // starts at index 1, so key 2 ("2abc") first gives 'a'.
                                String itemStr  =   keyLabels[ lastKey - 48 ];

                                if ( inputUpper )
                                    itemStr = itemStr.toUpperCase();

                                // Same key again: cycle the pending character
                                if ( lastKey == lastDigitKey ) {
                                    lastDigitKey = lastKey;
                                    charIndex++;

                                    // Past the end the cycle returns to index 0, the digit, with
                                    // wrap set, else to 1: key 2 goes a, b, c, 2, a or a, b, c, a.
                                    // Without symbols key 1 gets no further than index 1, the
                                    // space.
                                    if ( charIndex == itemStr.length() ||
                                        lastKey == 49 && !symbolsEnabled && charIndex > 1 )
                                        charIndex = wrap ? 0 : 1;

                                    // The pending character sits at the caret position, not yet
                                    // passed, so it is replaced in place.
                                    char[] cs = inputText.toCharArray();
                                    cs[inputLength] = itemStr.charAt(charIndex);
                                    inputText = new String(cs);

                                    // Each press restarts the 10-frame window, at least one
                                    // second, for cycling.
                                    caretTimer = 10;
                                } else {
                                    // Start a new character
                                    commitChar();
                                    // A different key first commits the pending character, moving
                                    // the caret past it.
                                    lastDigitKey = -1;

                                    // A new character is inserted only while under the maximum
                                    // length.
                                    if ( inputText.length() < maxChars ) {
                                        charIndex = 1;
                                        inputText =
                                            inputText.substring( 0, inputLength ) +
                                            itemStr.substring( 1, 2 ) +
                                            inputText.substring( inputLength );

                                        caretTimer = 10;

                                        lastDigitKey = lastKey;
                                    }
                                }
                            }

                            // The digit press is consumed so later entries in the script do not
                            // also react to it.
                            actionCode    =   0;
                            lastKey         =   Integer.MIN_VALUE;

                        } else if ( lastKey == 35 && upperInitial && shiftEnabled ) {
                            // '#' toggles upper case
                            inputUpper  =   !inputUpper;
                        }

                        // Left or right first commits any pending character, then moves the caret
                        // within the text.
                        if ( actionCode == 5 || actionCode == 3 ) {
                            commitChar();
                        }

                        // Move the caret
                        if ( actionCode == 5 && inputLength > 0 ) {
                            inputLength--;
                        } else if ( actionCode == 3 && inputLength < maxChars &&
                            inputLength < inputText.length() ) {
                            inputLength++;
                        }
                    }

                    // Counts down every frame; reaching 0 commits the pending character, and below
                    // 0 it keeps falling, which marks nothing pending.
                    caretTimer--;

                    if ( caretTimer == 0 ) {
                        commitChar();
                    }

                    drawText( g, inputText, 0, 0, 0, fieldX + 3, drawY + 4, 4, null );

                    // Blinking caret
                    if ( caretTimer < 0 && ( stateFrame & 3 ) >= 2 ) {
                        // The caret is drawn on two of every four frames, only when nothing is
                        // pending, at the pixel width of the text before it.
                        g.setColor(COLOR_BORDER_LIGHT);
                        int x2  =   ( inputLength > 0 ?
                            measureWidth( inputText.substring( 0, inputLength ), 0, 0 ) : 0 ) + ( fieldX + 2 );

                        g.drawLine( x2, drawY + 3, x2, drawY + fHeight - 3 );
                    }

                    // Upper case indicator
                    if ( inputUpper ) {
                        // The up arrow doubles as the upper-case indicator.
                        drawArrows( g, true, false );
                    }

                    drawY  +=   fHeight + 4;
                    break;
                }


                // Left soft key: confirm or next page
                case 7: {
                    // Flag 0x80 removes the key entirely while varTable[f[4]] is 0; flags 0x100
                    // and 0x200 only hide the label, gated on varTable[f[4]] and varTable[f[5]].
                    if ( ( o & 0x80 ) != 0 && varTable[f[4]] == 0 )
                        break;

                    // Before the last page of a paged text the key pages forward, with label 9;
                    // without paged text pageIndex is -1, which counts as the last page.
                    boolean lastPage  =   !( pageIndex >= 0 && pageIndex != pageCount - 1 );

                    // Input too short
                    boolean inputTooShort   =   hasInputField && inputText.length() < inputMaxLength;

                    if ( ( ( o & 0x100 ) == 0 || varTable[f[4]] != 0 ) &&
                        ( ( o & 0x200 ) == 0 || varTable[f[5]] != 0 ) &&
                        !inputTooShort ) {
                        // Label at the bottom left of the draw area, shifted 1 pixel while fire is
                        // held.
                        int x2  =   -clipOffsetX;
                        int y2  =   drawHeight - 14;

                        if ( actionCode == 6 ) {
                            x2++;
                            y2++;
                        }

                        int label = f[2];
                        if ( ( o & 0x10 ) != 0 )
                            label = varTable[label];
                        if ( !lastPage )
                            label = 9;

                        drawText( g, getString( label ), 0, 0, DEFAULT_SPACING,
                            x2 + 2, y2 + 2, 4, null );
                    }

                    // On the last page, fire on the first frame of a press switches to f[3], or
                    // varTable[f[3]] with 0x20, and returns at once, skipping the rest of the
                    // script; otherwise it shows the next page. Input shorter than the minimum
                    // blocks both.
                    if ( actionCode == 6 && actionHoldTime <= 0L && !inputTooShort ) {
                        if ( lastPage ) {
                            int target  =   f[3];
                            if ( ( o & 0x20 ) != 0 )
                                target  =   varTable[target];

                            setState( target );
                            return;
                        }

                        pageIndex++;
                    }

                    break;
                }


                // Right soft key: back, previous page or delete
                case 8: {
                    if ( ( o & 0x80 ) != 0 && varTable[f[4]] == 0 )
                        break;

                    // The right soft key acts in priority order: delete the character left of the
                    // caret (label 19), else page back (label 10), else leave for f[3].
                    boolean firstPage  =   !( pageIndex > 0 && pageCount != 1 );

                    // Text left of the caret can be deleted
                    boolean canDelete   =   hasInputField && inputText.length() > 0 && inputLength > 0;

                    if ( ( ( o & 0x100 ) == 0 || varTable[f[4]] != 0 ) &&
                        ( ( o & 0x200 ) == 0 || varTable[f[5]] != 0 ) ||
                        !firstPage || canDelete ) {
                        // Right-aligned at x 119 + 55 = 174 in the draw area, shifted 1 pixel
                        // while the key is held.
                        int x2  =   119 - clipOffsetX;
                        int y2  =   drawHeight - 14;

                        if ( actionCode == 7 ) {
                            x2++;
                            y2++;
                        }

                        int label = f[2];
                        if ( ( o & 0x10 ) != 0 )
                            label = varTable[label];
                        if ( canDelete )
                            label = 19;
                        else if ( !firstPage )
                            label = 10;

                        drawText( g, getString( label ), 0, 0, DEFAULT_SPACING,
                            x2 + 55, y2 + 2, 8, null );
                    }

                    if ( actionCode == 7 && actionHoldTime <= 0L ) {
                        if ( firstPage && !canDelete ) {
                            int target  =   f[3];
                            if ( ( o & 0x20 ) != 0 )
                                target  =   varTable[target];

                            setState( target );
                            return;
                        }

                        if ( canDelete ) {
                            // A pending character is committed first, moving the caret past it, so
                            // the delete removes that character.
                            if ( caretTimer > 0 )
                                commitChar();

                            // Remove the character left of the caret
                            inputText =
                                inputText.substring( 0, inputLength - 1 ) + inputText.substring( inputLength );

                            inputLength--;
                            break;
                        }

                        pageIndex--;
                    }

                    break;
                }


                // Scroll arrows
                case 9: {
                    // Each arrow shows when its value is non-zero; flag 0x100 reads both values
                    // from varTable.
                    int up = f[2];
                    int down = f[3];
                    if ( ( o & 0x100 ) != 0 ) {
                        up = varTable[up];
                        down = varTable[down];
                    }

                    drawArrows( g, up != 0, down != 0 );
                    break;
                }


                // Set viewport area
                case 10: {
                    // Viewport: translates the origin, adding to any earlier translation, and sets
                    // the draw area; e.g. script 22, {10, 0, 9, 119, 158, 89}, moves to (9, 119)
                    // with a 158 by 89 area in which later text and buttons center. Flag 0x400
                    // reads all four values from varTable.
                    int sx   =   f[2];
                    int sy   =   f[3];
                    int sw   =   f[4];
                    int sh   =   f[5];
                    if ( ( o & 0x400 ) != 0 ) {
                        sx   =   varTable[sx];
                        sy   =   varTable[sy];
                        sw   =   varTable[sw];
                        sh   =   varTable[sh];
                    }

                    if (sx != 0 || sy != 0) {
                        g.translate(sx, sy);
                        clipOffsetX     =   g.getTranslateX();
                        clipOffsetY     =   g.getTranslateY();
                    }

                    // A zero size keeps the current area.
                    if (sw > 0) {
                        drawWidth   =   sw;
                    }
                    if (sh > 0) {
                        drawHeight    =   sh;
                    }

                    // The clip covers the whole device again in the translated coordinates.
                    g.setClip(-g.getTranslateX(),
                        -g.getTranslateY(),
                        DEVICE_WIDTH, DEVICE_HEIGHT );

                    break;
                }


                // Rounded frame
                case 11: {
                    int rx   =   f[2];
                    int ry   =   f[3];
                    int rw   =   f[4];
                    int rh    =   f[5];

                    g.setColor(COLOR_BORDER_LIGHT);
                    // Two nested rounded frames, the light one inside the dark one.
                    g.drawRoundRect( rx + 1, ry + 1, rw - 3, rh - 3, 6, 6 );
                    g.setColor(COLOR_BORDER_DARK);
                    g.drawRoundRect( rx, ry, rw - 1, rh - 1, 8, 8 );

                    break;
                }


                // Include another state's script
                case 12: {
                    // Include: draws script f[2] in place, sharing drawY, the draw area and the
                    // soft-key anchor but using that script's own selection; flags 0x100 and 0x200
                    // skip it while varTable[f[3]] or varTable[f[4]] is 0.
                    if ( ( o & 0x100 ) != 0 && varTable[f[ 3 ]] == 0 ||
                        ( o & 0x200 ) != 0 && varTable[f[4]] == 0 ) {
                        break;
                    }

                    drawItems( g, f[2] );
                    break;
                }

                // Change state after a delay
                case 13:
                    // Timed switch: script 0's {13, 0, 20, 1} goes to state 1 once stateFrame
                    // reaches 20.
                    if ( stateFrame >= f[2] ) {
                        int target  =   f[3];

                        if ( ( o & 0x20 ) != 0 )
                            target  =   varTable[target];

                        setState( target );
                        return;
                    }
                    break;

                // Change state on any key
                case 14:
                    // Any fresh press, digit keys (action 1) included, switches state.
                    if ( actionCode != 0 && actionHoldTime <= 0L ) {
                        int target  =   f[2];

                        if ( ( o & 0x20 ) != 0 )
                            target  =   varTable[target];

                        setState( target );
                        return;
                    }
                    break;

                // Vertical gap
                case 16:
                    // Extra vertical gap of f[2] pixels.
                    drawY += f[2];
                    break;

                default:
                    break;
            }
        }


        // Blink cycle
        blinkCounter++;
        // blinkCounter runs 0 to 19; blinking text is blank for 10 to 19.
        if (blinkCounter >= 20)
            blinkCounter = 0;

        // Applied only now, after the frame is fully drawn.
        if ( nextState >= 0 ) {
            setState( nextState );
            return;
        }

        // Move the selection
        switch (lastAnchor) {
            case 3:
            case 4:
            case 5:
                // Up and down move the selection only when the last entry drawn was a menu entry,
                // on the first frame of a press, within the list bounds.
                if ( actionHoldTime <= 0L ) {
                    if ( actionCode == 2 && cursor > 0 ) {
                        selectedIndex[s]   =   item[ --cursor ];
                        return;
                    }
                    if ( actionCode == 4 && cursor < itemCount - 1 ) {
                        selectedIndex[s]   =   item[ ++cursor ];
                        return;
                    }
                }
                break;

            default:
                break;
        }
    }





    /**
     * Whether an entry is switched off by its condition variable
     * @param fn the entry
     * @return true if the entry's condition hides it
     */
    private boolean isSwitchedOff( int[] fn ) {
        // Same test as the list collection in drawItems: flag 0x80 or 0x100 with varTable[fn[4]]
        // at 0, excluding entries hidden as opcode 15.
        return ( fn[1] & 0x180 ) != 0 &&
            varTable[fn[4]] == 0 &&
            fn[0] != 15;
    }



    /**
     * Get the text size in pixels
     * @param txt the characters to measure
     * @param f the font to use
     * @param l the letter spacing, below -100 for the font's default
     * @param maxX the maximum X position
     * @return the X location of each character, then the text width, then the
     * index of the first character past maxX
     */
    private int[] measureText( String txt, int f, int l, int maxX ) {
        // Result for n characters: 0 to n - 1 hold each character's x, n the width without
        // trailing spacing, n + 1 the first index whose end passes maxX, or n if all fit. E.g.
        // "ab" with widths 5 and 6 and spacing 1 gives x 0 and 6 and width 12; with maxX 10 the
        // loop stops at index 1, storing 1 at n + 1.
        int n   =   txt.length();

        int[] sizes             =   new int[n + 2];
        sizes[n + 1] =   n;

        Object[] s        =   getFontData( f );
        // The default spacing comes from byte 1 of the font config.
        if ( l < -100 )
            l = ( (byte[]) s[ 1 ] )[ 1 ];

        int x   =   0;
        byte[] widths =   (byte[]) s[ 2 ];
        for ( int i = 0; i < n; i++ ) {
            // Widths are indexed by character code in a 256-entry table, so characters must have
            // codes below 256.
            int w = widths[ txt.charAt( i ) ];

            sizes[i] = x;
            x   +=   w + l;
            if ( x > maxX ) {
                sizes[ n + 1 ] = i;
                break;
            }
        }

        // Spacing after the last measured character is removed.
        sizes[n] = x - l;

        return sizes;
    }


    /**
     * Get the text size in pixels
     * @param txt the characters to measure
     * @param f the font to use
     * @param l the letter spacing
     * @return the text size in pixels
     */
    private int measureWidth( String txt, int f, int l ) {
        return measureText( txt, f, l, Integer.MAX_VALUE )[ txt.length() ];
    }


    /**
     * Draw text with a bitmap font
     * @param g the graphics object to use
     * @param txt the characters to draw
     * @param f the font
     * @param j the color row in the font image
     * @param l the letter spacing
     * @param x the x position
     * @param y the y position
     * @param align 1 to center, 8 to right-align, else left-align
     * @param sizes precomputed character positions or null
     */
    private void drawText( Graphics g, String txt, int f,
        int j, int l, int x, int y, int align, int[] sizes ) {
        // Null or empty text draws nothing.
        if ( txt != null && txt.length() != 0 ) {
            if ( sizes == null )
                sizes = measureText( txt, f, l, Integer.MAX_VALUE );

            Object[] s        =   getFontData( f );
            byte[] widths =   (byte[]) s[ 2 ];
            int[] offsetsX         =   (int[]) s[ 3 ];
            int[] offsetsY        =   (int[]) s[ 4 ];

            byte[] m    =   (byte[]) s[ 1 ];
            Image img   =   (Image) s[ 0 ];

            // Color variant j sits j * (m[0] * m[3]) pixels lower in the font image; m[0] is also
            // the glyph height.
            int offset    =   j * ( m[0] * m[3] );

            int totalWidth     =   sizes[ txt.length() ];

            int charHeight      =   m[ 0 ];
            int anchor = 20;
            int startX;

            switch (align) {
                case 1:
                    // Align 1 centers on x and 8 ends at x, e.g. 40 pixels wide at x 88 starts at
                    // 68 when centered.
                    startX = x - ( totalWidth >> 1 );
                    break;
                case 8:
                    startX = x - totalWidth;
                    break;
                default:
                    startX = x;
                    break;
            }

            // Draw each character through a clip window
            for (int i = 0; i < txt.length(); i++) {
                char c = txt.charAt(i);
                int w   =   widths[c];
                int offX    =   offsetsX[c];
                int offY    =   offsetsY[c] + offset;
                int x2   =   startX + sizes[i];

                // Each glyph is drawn through a clip window of its width and the glyph height,
                // with the font image shifted so the glyph's stored position lands at (x2, y).
                g.setClip(x2, y, w, charHeight);

                g.drawImage(img, x2 - offX, y - offY, anchor );
            }

            g.setClip(-clipOffsetX, -clipOffsetY,
                DEVICE_WIDTH, DEVICE_HEIGHT );
        }
    }



    /**
     * Draw up and/or down arrows at the bottom of the draw area
     * @param g the Graphics to use
     * @param up true to draw the up arrow
     * @param down true to draw the down arrow
     */
    private void drawArrows( Graphics g, boolean up, boolean down ) {
        // Arrows are centered and stacked at the bottom of the draw area: with 6-pixel arrows and
        // height 208, up at y 194 and down at 201.
        int x   =   drawWidth - getImageWidth( 2, 3 ) >> 1;
        int h    =   getImageHeight( 2, 3 );
        int y   =   drawHeight - ( h + 1 << 1 );

        if ( up )
            drawImage( 2, 3, g, x, y );
        if ( down )
            drawImage( 2, 4, g, x, y + h + 1 );
    }

    /**
     * Accept the pending multi-tap character and move the caret past it
     */
    private void commitChar() {
        // Acts only when a character is pending (caretTimer >= 0): the caret moves past it and the
        // next digit starts a new character.
        if ( caretTimer >= 0 ) {
            inputLength++;
            caretTimer = -1;
            lastDigitKey = -1;
            // Only the initial is upper case
            inputUpper = false;
        }
    }

    /**
     * Get the supported content type for a sound resource type
     * @param type the resource type byte
     * @return the content type
     */
    private String getContentType( int type ) {
        // Maps the type byte to a slot 0 to 3; the content type of each slot is found once by
        // substring search in the supported type list, the last matching type winning. An unknown
        // type byte leaves index -1, which makes the array access below throw.
        int index  =   -1;
        if (type == 73)
            index  =   0;
        if (type == 84)
            index  =   1;
        if (type == 77)
            index  =   2;
        if (type == 33)
            index  =   3;

        if ( mimeTypes == null ) {
            String[] formats = Manager.getSupportedContentTypes( null );
            mimeTypes = new String[ 4 ];
            for ( int i = 0; i < formats.length; i++ ) {
                String format = formats[i];

                if (format.indexOf("amr") >= 0)
                    mimeTypes[3]    =   format;
                if (format.indexOf("wav") >= 0)
                    mimeTypes[0]    =   format;
                if (format.indexOf("mid") >= 0)
                    mimeTypes[1]    =   format;
                if (format.indexOf("smaf") >= 0)
                    mimeTypes[2]    =   format;
            }
        }

        return mimeTypes[index];
    }



    /**
     * Load the sounds
     */
    public void loadSounds() {
        // Reads pack 5, where byte 1 of each entry gives its type, creates and prefetches one
        // player per present entry, then drops the raw pack.
        try {
            loadResource( 5 );

            int l   =   ResourceIndex.PACK_SIZES[ 5 ];
            soundPlayers = new Player[l];
            for (int i = 0; i < l; i++) {
                byte[] d        =   getBytes( 5, i );
                if ( d != null ) {
                    String format = getContentType( d[ 1 ] );
                    System.out.println( format );

                    Player sp   =   Manager.createPlayer(
                        new ByteArrayInputStream( d ), format );

                    sp.prefetch();

                    soundPlayers[ i ] = sp;
                }
            }

            unloadResource( 5 );
            return;

        } catch(Exception ex) {
            logBuffer += "is: " + ex.toString() + "\n";

            // Any failure disables sound: the option becomes 0 and the flag hides the sound check
            // box and, with vibration also hidden, the options entry; players created before the
            // failure stay in soundPlayers.
            varTable[22] = 0;
            soundUnavailable = true;
        }
    }


    /**
     * Play a sound unless another one is still playing
     * @param i the sound index
     */
    public void playSound( int i ) {

        // Plays only when the sound option is on; a sound requested while another player is
        // STARTED is dropped rather than queued. A missing player throws, which is only noted in
        // logBuffer.
        if ( varTable[22] != 0 && i >= 0 ) {
            try {
                if ( activePlayer != null && activePlayer.getState() == Player.STARTED )
                    return;

                activePlayer = soundPlayers[ i ];

                activePlayer.start();
            }
            catch (Exception ex) {
                logBuffer += "ps: " + ex.toString() + "\n";
            }
            return;
        }
    }


    /**
     * Pulse the vibration
     */
    public void vibrate() {
        // Vibrates for 1000 ms only when the vibration option is on.
        if (varTable[23] == 0)
            return;

        try {
            Display.getDisplay(game).vibrate(1000);

        } catch (IllegalStateException ex) {
            // Disable vibration
            varTable[23] = 0;
            // An IllegalStateException turns the option off and hides its check box on later
            // visits to the options menu.
            vibrationHidden = true;
        }
    }



    /**
     * Load a resource pack
     * @param l the resource pack index
     */
    public static void loadResource( int l ) {
        // File "/s" + l holds a fixed int header, a short count and that many entries of short
        // pack, short index, type byte and payload; an entry may fill any pack, so one file can
        // populate several. Nothing is read when the pack is already cached or the header differs.
        int rawLength = 0;
        short li    =   0;
        short ii    =   0;

        if ( resourceCache[ l ] != null )
            return;

        DataInputStream dis = null;

        try {
            System.gc();

            // Loads through the class of a String, from the root of the application's resources.
            dis =
                new DataInputStream( "".getClass()
                .getResourceAsStream( "/s" + l ) );

            // Verify the file header
            if ( dis.readInt() == 0x12345678 ) {
                short n  =   dis.readShort();

                for ( int j = 0; j < n; j++ ) {
                    li = dis.readShort();
                    ii = dis.readShort();
                    byte type = dis.readByte();
                    Object object = null;

                    switch ( type ) {

                        // Image
                        case 0: {
                            // 24-bit length: an unsigned byte as the high part above an unsigned
                            // short, e.g. 1 and 2 give 65538.
                            rawLength   =   dis.readUnsignedByte() << 16 | dis.readUnsignedShort();

                            checkMemory( rawLength << 1 );

                            byte[] imageData = new byte[ rawLength ];

                            // read may return fewer bytes than asked, so it loops until the buffer
                            // is full.
                            for (int k = 0; k < rawLength; k += dis.read(imageData, k, rawLength - k)) { }

                            object = Image.createImage(imageData, 0, rawLength );
                            break;
                        }

                        // String
                        case 1:
                            object    =   dis.readUTF();
                            break;

                        // Raw bytes
                        case 2: {
                            rawLength  =   dis.readUnsignedByte() << 16 | dis.readUnsignedShort();

                            checkMemory( rawLength );

                            byte[] soundData = new byte[rawLength];

                            for (int k = 0; k < rawLength; k += dis.read(soundData, k, rawLength - k)) { }

                            object =  soundData;
                            break;
                        }

                        // Bitmap font: image followed by glyph tables
                        case 3: {
                            rawLength =   dis.readUnsignedByte() << 16 | dis.readUnsignedShort();
                            // A font entry's length covers its image and the 772 bytes of tables
                            // after it.
                            int imageSize = rawLength - 772;

                            checkMemory( rawLength );

                            byte[] imageData = new byte[imageSize];
                            for (int k = 0; k < imageSize; k += dis.read(imageData, k, imageSize - k)) { }

                            Image image = Image.createImage( imageData, 0, imageSize );

                            // Per character code the tables hold a width byte, then the x and y of
                            // the glyph in the image, followed by 4 config bytes; drawText and
                            // measureText read them from the array stored below.
                            byte[] glyphWidths =   new byte[ 256 ];
                            int[] glyphX     =   new int[256];
                            int[] glyphY   =   new int[256];

                            byte[] fontConfig =   new byte[4];

                            dis.read( glyphWidths );

                            for ( int k = 0; k < 256; k++ ) {
                                glyphX[ k ]   =   dis.readUnsignedByte();
                                glyphY[ k ]   =   dis.readUnsignedByte();
                            }

                            dis.read( fontConfig );

                            // Font object layout: 0 image, 1 config, 2 widths, 3 x positions, 4 y
                            // positions.
                            object = new Object[]{ image, fontConfig, glyphWidths, glyphX, glyphY };
                            break;
                        }

                        default:
                            break;
                    }

                    // Set the resource object in the resource table
                    if (resourceCache[li] == null) {
                        // The pack array is created on the first entry for it, sized by
                        // PACK_SIZES; unknown type bytes still store null in their slot.
                        resourceCache[li] = new Object[ResourceIndex.PACK_SIZES[li]];
                    }

                    ( (Object[]) resourceCache[li] )[ii]   =   object;
                }
                return;
            }

        } catch(Throwable t) {
            // Records the failing length, pack and index with free memory; paint then shows this
            // on the error screen.
            errorLog += t.toString() + " - rl=" + rawLength
                + ", l=" + li
                + ", i=" + ii
                + ", fm=" + runtime.freeMemory() + "\n";
        } finally {
            try {
                dis.close();
            } catch (Exception _ex) {
            }
        }
    }

    private static void checkMemory(int rs) {
        // No action is taken when memory is low
        if (rs + 15000L >= runtime.freeMemory()) {
        }
    }

    /**
     * Get a resource pack, loading it if needed
     * @param l the resource pack index
     */
    public static Object[] getResource( int l ) {
        Object[] r = (Object[]) resourceCache[l];

        if ( r == null ) {
            loadResource( l );

            r   =   (Object[]) resourceCache[l];
        }

        // Records when the pack was last used; a failed load leaves r null.
        resourceTimes[l] = frameCounter;

        return r;
    }

    public static void unloadResource(int l) {
        // Only drops the reference; the next getResource reloads the pack from its file.
        resourceCache[l] = null;
        resourceTimes[l] = 0;
        System.gc();
    }



    /**
     * Get an image of a resource pack
     * @param l the resource pack index
     * @param i the image index
     * @return the image or null
     */
    private static Image getImage( int l, int i ) {
        Object[] r = getResource( l );
        if (r != null && r[i] != null) {
            return (Image) r[i];
        }
        // A miss is written to errorLog, so a missing image also sends paint to the error screen
        // at the end of the frame; the suffix tells whether the pack or the image was missing.
        errorLog += "gi: l=" + l + ", i=" + i + ( r == null ? ", l\n" : ", i\n" );
        return null;
    }



    /**
     * Get the width of an image
     * @param l the image resource index
     * @param i the image index
     * @return the image's width
     */
    public static int getImageWidth( int l, int i ) {
        // 0 when the image is missing, after getImage has logged it.
        Image img = getImage( l, i );
        if ( img != null )
            return img.getWidth();

        return 0;
    }




    /**
     * Get the height of an image
     * @param l the image resource index
     * @param i the image index
     * @return the image's height
     */
    public static int getImageHeight( int l, int i ) {
        Image img = getImage( l, i );
        if (img != null)
            return img.getHeight();

        return 0;
    }



    /**
     * Load the localized strings for the device language, or the given one
     * @param i the fallback language index
     */
    public static void loadLocale( int i ) {
        // The index is only a fallback: when the first two letters of the device locale match an
        // entry of LanguageCodes, that language's pack wins, the last match counting. A missing or
        // too short locale property throws and clears localeFound.
        int v   =   ResourceIndex.LOCALE_PACKS[i];
        localeFound = true;

        try {
            // First two characters of the system locale
            String loc =
                System.getProperty("microedition.locale").substring(0, 2);
            if ( loc.equals("") ) {
                localeFound = false;
            }

            for (int j = 0; j < ResourceIndex.LanguageCodes.length; j++) {
                if (loc.equals(ResourceIndex.LanguageCodes[j])) {
                    v = ResourceIndex.LOCALE_PACKS[j];
                }
            }

        }

        catch (Exception ex) {
            localeFound = false;
        }


        // Keep only the chosen language pack
        for (int j = 0; j < ResourceIndex.LOCALE_PACKS.length; j++) {
            // Only the chosen language pack stays loaded; the others are released.
            int lp = ResourceIndex.LOCALE_PACKS[j];
            if ( v == lp ) {
                loadResource( lp );
                localeStrings = (Object[]) resourceCache[lp];

            } else {
                unloadResource( lp );
            }
        }

        // Load the fonts
        loadResource( 7 );

        // Font 0's default spacing is kept in localeIndices[0].
        localeIndices = new int[ 2 ];
        localeIndices[ 0 ] =
            ( (byte[]) getFontData( 0 )[ 1 ] )[ 1 ];
    }


    /**
     * Get a string of text
     * @param i the text index
     * @return the string
     */
    public static String getString( int i ) {
        // Requires loadLocale to have run; the index selects an entry of the chosen language pack.
        return (String) localeStrings[i];
    }



    /**
     * Get the bytes of a resource
     * @param l the resource index
     * @param i the file index
     * @return the file's data
     */
    public static byte[] getBytes( int l, int i ) {
        return (byte[]) getResource( l )[i];
    }



    /**
     * Get font data
     * @param l the font index
     * @return the font data
     */
    public static Object[] getFontData( int l ) {
        // Fonts live in pack 7, loaded on demand.
        return (Object[]) getResource( 7 )[l];
    }



    /**
     * Read the first record of a record store
     * @param name the record store name
     * @return the record content or null
     */
    public static byte[] readRecord( String name ) {

        // Opens the store, creating it if absent, and returns its first enumerated record, or null
        // when it is empty. A failure replaces errorLog with the exception text, which paint then
        // shows.
        RecordStore rs   =   null;
        byte[] rec       =   null;
        try {
            rs = RecordStore.openRecordStore(name, true);

            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            if ( rs.getNumRecords() >= 1 ) {
                rec     =   e.nextRecord();
            }

            rs.closeRecordStore();
        } catch(Exception ex)
            { errorLog = ex.toString();
        try { rs.closeRecordStore(); } catch(Exception ex2)
            { errorLog = ex2.toString(); } }

        return rec;
    }



    /**
     * Write the single record of a record store
     * @param name the record store name
     * @param rec the record content
     */
    public static void writeRecord( String name, byte[] rec ) {
        // Keeps one record per store: adds it when the store is empty, otherwise overwrites the
        // first enumerated record. Failures replace errorLog as in readRecord.
        RecordStore rs   =   null;

        try {
            rs = RecordStore.openRecordStore( name, true );

            // Replace the existing record, or add one
            if ( rs.getNumRecords() == 0 ) {
                rs.getNextRecordID();
                rs.addRecord( rec, 0, rec.length );
            } else {
                rs.setRecord( rs.enumerateRecords(null, null, false).nextRecordId(), rec, 0, rec.length );
            }

            rs.closeRecordStore();
        } catch(Exception ex)
            { errorLog = ex.toString();
        try { rs.closeRecordStore(); } catch(Exception ex2)
            { errorLog = ex2.toString(); } }
    }



    /**
     * Delete a record store
     * @param name the record store name
     */
    public static void deleteRecord( String name ) throws Exception {
        try {
            // A missing store is ignored; other record store errors reach the caller.
            RecordStore.deleteRecordStore( name );
        }
        catch (RecordStoreNotFoundException ex) {
        }
    }



    /**
     * Check whether a record store exists
     * @param name the record store name
     * @return true if the record store exists
     */
    public static boolean recordExists(String name) {
        boolean found = true;

        try {
            // Opening without create throws when the store does not exist; any
            // RecordStoreException here counts as absent.
            RecordStore.openRecordStore(name, false).closeRecordStore();
        }
        catch (RecordStoreException ex) {
            found = false;
        }

        return found;
    }
}
