/*
 * Drives the whole game in MicroEmulator's headless mode. Keys go straight to canvas.keyPressed,
 * and after each key the run waits until the game thread, seen through its stack, is parked with
 * nothing queued. Board, cursor and score are private canvas fields, which are read and written by
 * reflection. Commands that the emulator would deliver go through midlet.commandAction directly. A
 * seeded Random makes every deal repeat from run to run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game's jobs, headless in MicroEmulator: one MIDlet for the whole run, so the tests go in
 * name order and each starts where the one before it left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * Key codes as the canvas gets them; SOFT_KEY is one of the two menu keys. The digit keys in
     * t3 are sent as their character codes.
     */
    static final int SOFT_KEY = -6, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static GameMidlet midlet;
    static Display display;
    static BoardCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        // Seeded before the MIDlet exists, so even the first deal is fixed.
        BoardCanvas.random = new Random(0);
        Headless.main(new String[]{"--appclassloader", "system", "GameMidlet"});
        // Headless starts the MIDlet on its own thread, hence the polling.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null);
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        // The canvas becomes current only after run has loaded the images.
        waitFor(() -> display.getCurrent() instanceof BoardCanvas);
        canvas = (BoardCanvas) display.getCurrent();
        settle();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Polls every 10 ms, for 10 s at the most. */
    static void waitFor(final Condition condition) throws Exception {
        // 1000 polls of 10 ms give the 10 s limit.
        for (int i = 0; i < 1000; i++) {
            if (condition.holds()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** True when the game thread waits for a key (or for the canvas) with nothing left to do. */
    static boolean idle() {
        // Frames run from the innermost call outward. The first frame of BoardCanvas or GameMidlet
        // that is not one of the three wait helpers decides the answer.
        for (StackTraceElement frame : canvas.thread.getStackTrace()) {
            final String name = frame.getMethodName();
            if (frame.getClassName().matches("BoardCanvas|GameMidlet") && !name.matches("waitForKey|sleepFrame|waitAndCheck")) {
                // Idle means that frame is one of the top loops or promptText, and the thread is
                // not runnable. For example, waitForKey called from runGame while WAITING is idle.
                // A wait helper called from any other canvas method is not idle, since that method
                // still has work left.
                return name.matches("runGame|runTitleMenu|promptText") && canvas.thread.getState() != Thread.State.RUNNABLE;
            }
        }
        // Also false once the thread has ended and has no such frames.
        return false;
    }

    /** Waits until the queued keys are handled: idle on two looks in a row, 10 ms apart. */
    static void settle() throws Exception {
        final int[] looks = {0};
        // looks[0] counts consecutive idle polls, and any busy poll resets it to 0. The wait ends
        // on the second idle look (2 > 1), so a thread caught briefly between two waits is not
        // taken for idle.
        waitFor(() -> (looks[0] = canvas.keyCount == 0 && idle() ? looks[0] + 1 : 0) > 1);
    }

    static void press(final int... keys) throws Exception {
        for (int key : keys) {
            canvas.keyPressed(key);
            settle();
        }
    }

    /**
     * getDeclaredField sees only fields declared on the owner's own class.
     */
    static Object field(final Object owner, final String name) throws Exception {
        final Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void set(final String name, final Object value) throws Exception {
        final Field field = BoardCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(canvas, value);
    }

    static byte[] board() throws Exception {
        return (byte[]) field(canvas, "board");
    }

    static int score() throws Exception {
        return (Integer) field(canvas, "score");
    }

    static int balls() throws Exception {
        int n = 0;
        for (byte cell : board()) {
            n += cell != 0 ? 1 : 0;
        }
        return n;
    }

    /** Lays out the board, one string of ten digits a row from the top, with the cursor at x, y. */
    static byte[] lay(final int x, final int y, final String... rows) throws Exception {
        final byte[] board = board();
        // 70 cells are 10 columns by 7 rows at index y * 10 + x. Missing rows and short strings
        // give 0. For example, "23", "3" sets cells 0, 1 and 10 to 2, 3 and 3.
        for (int i = 0; i < 70; i++) {
            final String row = i / 10 < rows.length ? rows[i / 10] : "";
            board[i] = (byte) (i % 10 < row.length() ? row.charAt(i % 10) - '0' : 0);
        }
        set("cursorX", (byte) x);
        set("cursorY", (byte) y);
        // A copy, because the live array keeps changing as play goes on.
        return board.clone();
    }

    /** Picks up the ball under the cursor and moves it dx, dy cells with the arrow keys. */
    static void move(final int dx, final int dy) throws Exception {
        // Horizontal steps come before vertical ones, between the pick-up and drop selects.
        press(SELECT);
        for (int i = 0; i < Math.abs(dx); i++) {
            press(dx > 0 ? RIGHT : LEFT);
        }
        for (int i = 0; i < Math.abs(dy); i++) {
            press(dy > 0 ? DOWN : UP);
        }
        press(SELECT);
    }

    /** Opens the menu and picks the item once the display has handled what came before. */
    static void menu(final int item) throws Exception {
        press(SOFT_KEY);
        // setCurrent is asynchronous, so the menu may not be current yet.
        waitFor(() -> display.getCurrent() instanceof List);
        final List menu = (List) display.getCurrent();
        menu.setSelectedIndex(item, true);
        final boolean[] handled = {false};
        // callSerially runs after the display's pending events, so the menu is fully shown before
        // the pick is acted on.
        display.callSerially(() -> handled[0] = true);
        waitFor(() -> handled[0]);
        midlet.commandAction(List.SELECT_COMMAND, menu);
    }

    static int[] table(final BoardCanvas owner) throws Exception {
        return ((int[][]) field(owner, "scores"))[0];
    }

    /** Full but for (0, 0) and (9, 6); no colour meets itself in any direction, so no line forms. */
    static void layFullBoard(final int score) throws Exception {
        final byte[] board = board();
        for (int i = 1; i < 69; i++) {
            // The colour is (x + 2y) % 6 + 2, which gives values 2 to 7. Neighbours differ by 1 to
            // the right, 2 below, 3 below right and 1 below left (mod 6), so none ever match.
            board[i] = (byte) ((i % 10 + 2 * (i / 10)) % 6 + 2);
        }
        // (9, 6) is free, so move(1, 0) can carry the ball at (8, 6) into it.
        board[0] = board[69] = 0;
        set("cursorX", (byte) 8);
        set("cursorY", (byte) 6);
        set("score", score);
    }

    @Test
    public void t1StartLoadsAndShowsTitle() throws Exception {
        // Loading ran the gauge up to its maximum.
        assertEquals(13, midlet.gauge.getMaxValue());
        assertEquals(13, midlet.gauge.getValue());
        assertTrue(canvas.showingTitle);
        assertTrue(canvas.isShown());
    }

    @Test
    public void t2TitleTogglesOpensOptionsAndDeals() throws Exception {
        // RIGHT moves the title choice off start, so SELECT opens the options.
        press(RIGHT);
        assertFalse(canvas.startSelected);
        press(SELECT);
        final Displayable options = display.getCurrent();
        assertEquals("Options", options.getTitle());
        midlet.commandAction(midlet.backCommand, options);
        // RIGHT moves back to start, and its SELECT turns to the second title page; the next
        // SELECT deals.
        press(RIGHT, SELECT);
        assertEquals(1, canvas.titlePage);
        assertTrue(canvas.showingTitle);
        press(SELECT);
        waitFor(() -> !canvas.showingTitle);
        settle();
        assertEquals(9, balls());
        assertEquals(0, score());
    }

    @Test
    public void t3CursorWrapsAndMovesDiagonally() throws Exception {
        lay(0, 0);
        // Each step is {key, expected x, expected y}. Arrows wrap across the 10 by 7 edges, and
        // the digit keys move diagonally with the same wrap. For example, '1' from (0, 0) reaches
        // (9, 6) and '3' from (0, 0) reaches (1, 6).
        final int[][] steps = {{LEFT, 9, 0}, {UP, 9, 6}, {RIGHT, 0, 6}, {DOWN, 0, 0}, {'1', 9, 6}, {'9', 0, 0}, {'3', 1, 6}, {'7', 0, 0}};
        for (int[] step : steps) {
            press(step[0]);
            assertEquals(step[1], (byte) field(canvas, "cursorX"));
            assertEquals(step[2], (byte) field(canvas, "cursorY"));
        }
    }

    @Test
    public void t4MovesOnlyAlongFreePath() throws Exception {
        lay(0, 0, "2");
        move(3, 0);
        assertEquals(2, board()[3]);
        assertEquals(0, board()[0]);
        // The moved ball plus three dealt after a move that made no line.
        assertEquals(4, balls());

        // The 2 at (0, 0) is walled in by the 3s at (1, 0) and (0, 1), so (5, 5) is out of reach
        // and the ball stays held.
        final byte[] blocked = lay(0, 0, "23", "3");
        move(5, 5);
        assertArrayEquals(blocked, board());
        assertTrue((Boolean) field(canvas, "selected"));
        set("cursorX", (byte) 0);
        set("cursorY", (byte) 0);
        // Selecting the held ball's own cell lets go of it.
        press(SELECT);
        assertFalse((Boolean) field(canvas, "selected"));
    }

    @Test
    public void t5LinesScoreAndUndo() throws Exception {
        final byte[] before = lay(4, 6, "3", "03", "003", "0003", "", "", "00003");
        // Moving the ball at (4, 6) up to (4, 4) completes the diagonal (0, 0) to (4, 4), which
        // scores 100 and empties the board.
        move(0, -2);
        assertEquals(100, score());
        assertEquals(0, balls());
        menu(1);
        assertArrayEquals(before, board());
        assertEquals(0, score());
        board()[69] = 5;
        // A second undo in a row leaves the board as it is.
        menu(1);
        assertEquals(5, board()[69]);

        // ball 1 stands in for the middle 4 of a row of six
        lay(5, 5, "", "", "", "", "", "000004", "44144");
        // The ball at (5, 5) drops to (5, 6) and closes the row from (0, 6) to (5, 6), scoring
        // 135.
        move(0, 1);
        assertEquals(135, score());
        assertEquals(0, balls());
    }

    @Test
    public void t6NewGameDealsWithoutTableEntry() throws Exception {
        set("score", 99999);
        // New game aborts the running game, so even 99999 leaves the top entry at its default.
        menu(2);
        waitFor(() -> balls() == 9);
        settle();
        assertSame(canvas, display.getCurrent());
        assertEquals(9, balls());
        assertEquals(0, score());
        assertEquals(20000, table(canvas)[0]);
    }

    @Test
    public void t7FullBoardEndsGameAndScoreEntersTable() throws Exception {
        // a score below the table asks for nothing
        layFullBoard(0);
        // A full board ends the game; a score of 0 is below 250, so the title returns with no
        // prompt.
        move(1, 0);
        waitFor(() -> canvas.showingTitle);
        settle();
        assertSame(canvas, display.getCurrent());
        assertEquals(250, table(canvas)[9]);

        // a game aborted on the title leaves the next game's score free to enter the table
        canvas.abort();
        // Aborted on the title, the game clears stopped again, and two selects then deal a fresh
        // game.
        waitFor(() -> !(Boolean) field(canvas, "stopped"));
        settle();
        press(SELECT, SELECT);
        waitFor(() -> !canvas.showingTitle);
        settle();
        layFullBoard(10000);
        move(1, 0);
        waitFor(() -> display.getCurrent() instanceof Form);
        final Form prompt = (Form) display.getCurrent();
        assertEquals("New high score!", prompt.getTitle());
        ((TextField) prompt.get(0)).setString("Ann");
        midlet.commandAction(midlet.okCommand, prompt);
        waitFor(() -> "High scores".equals(display.getCurrent().getTitle()));
        // The new 10000 goes in above the older equal entry, and 250 falls off the end.
        assertArrayEquals(new int[]{20000, 15000, 13000, 10000, 10000, 7000, 4000, 2000, 1000, 500}, table(canvas));
        assertEquals("Ann", ((String[][]) field(canvas, "names"))[0][3]);
        midlet.commandAction(midlet.backCommand, display.getCurrent());
        settle();
        assertTrue(canvas.showingTitle);

        // a new start reads the saved table
        final BoardCanvas fresh = new BoardCanvas(midlet);
        fresh.loadImages();
        display.setCurrent(canvas);
        assertEquals("Ann", ((String[][]) field(fresh, "names"))[0][3]);
    }

    @Test
    public void t8OptionsToggleVibrationAndResetScores() throws Exception {
        // The game is on its title, so RIGHT and SELECT open the options.
        press(RIGHT, SELECT);
        final List options = (List) display.getCurrent();
        options.setSelectedIndex(0, true);
        midlet.commandAction(List.SELECT_COMMAND, options);
        assertFalse(GameMidlet.vibrationEnabled);
        midlet.commandAction(List.SELECT_COMMAND, options);
        assertTrue(GameMidlet.vibrationEnabled);
        options.setSelectedIndex(1, true);
        midlet.commandAction(List.SELECT_COMMAND, options);
        // The fresh canvas reads these defaults back, so the reset was saved.
        final int[] defaults = {20000, 15000, 13000, 10000, 7000, 4000, 2000, 1000, 500, 250};
        assertArrayEquals(defaults, table(canvas));
        final BoardCanvas fresh = new BoardCanvas(midlet);
        fresh.loadImages();
        assertArrayEquals(defaults, table(fresh));
        display.setCurrent(canvas);
        settle();
    }

    @Test
    public void t9ExitEndsMidlet() throws Exception {
        menu(4);
        canvas.thread.join(5000);
        // Exit clears running and aborts the game, and the thread ends within 5 s.
        assertFalse(canvas.thread.isAlive());
    }
}
