/*
 * Runs a lines game on a 10 by 7 grid. The player moves a ball along a free path, and any straight
 * run of five or more matching balls in one of eight directions is removed for points; otherwise
 * up to three new random balls appear, and the game ends when the board fills. A game thread calls
 * runGame, which shows the title menu and then takes internal key codes from an eight-slot queue
 * that keyPressed fills on the UI thread, waiting on the shared lock that keyPressed, resume and
 * endGame notify. Drawing is incremental: the game thread sets drawState and forces a synchronous
 * repaint, so paint redraws only one cell, the cursor or the score, while drawState 0 renders a
 * whole frame through an offscreen image. High scores live in a ten-entry table that is drawn into
 * an image and stored as a record.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BoardCanvas extends FullCanvas {
    /**
     * Cell contents at index row * 10 + col for 7 rows of 10 columns; 0 is empty and 1 to 7 are
     * ball types used as indices into images.
     */
    private byte[] board;
    /**
     * Snapshot of board taken by moveBall just before a move, copied back by undo.
     */
    private byte[] undoBoard;
    /**
     * Index 0 is the whole board background; indices 1 to 7 are the ball sprites, so a board value
     * can index this array directly.
     */
    private Image[] images;
    private Image spareImage;
    private Image gameOverImage;
    private Image topTenImage;
    private Image spareImage2;
    private Image textImage;
    /**
     * Full-screen back buffer used only for the drawState 0 full frames, so the finished frame is
     * copied to the screen in one drawImage.
     */
    private Image offscreen;
    private Graphics offscreenGraphics;
    /**
     * Cursor column 0 to 9; cursorY is the row 0 to 6. handleKey wraps both around the board
     * edges.
     */
    private byte cursorX;
    private byte cursorY;
    /**
     * Set by loadImages when the board image is taller than the screen; the score then moves to a
     * strip at the screen bottom and full frames do not draw the score bar.
     */
    private boolean smallScreen = false;
    /**
     * True while a ball at (selX, selY) is picked up and waiting for a destination.
     */
    private boolean selected;
    private byte selX;
    private byte selY;
    private int score;
    private boolean gameOver;
    private boolean canUndo;
    private boolean stopped;
    /**
     * Score saved with undoBoard so undo restores both together.
     */
    private int undoScore;
    private int spareInt;
    private GameMidlet midlet;
    /**
     * Top-left of the board image; gridX and gridY are the top-left of the cell grid, whose cells
     * are 9 pixels apart.
     */
    private int boardX;
    private int gridX;
    private int boardY;
    private int gridY;
    /**
     * Monitor for all game-thread waits; any notifyAll on it wakes a pending waitForKey,
     * sleepFrame or pause loop early.
     */
    private Object lock = new Object();
    /**
     * Toggled every idle cycle of runGame so the cursor alternates between its inner and outer
     * outline.
     */
    private int blinkPhase;
    /**
     * Same layout as board; holds the ball values to blink for drawStates 1 and 2, and is zeroed
     * after each flash.
     */
    private byte[] flashBoard;
    private int counter;
    private byte gameState = 101;
    private Font font;
    private int backgroundColor;
    private boolean spareFlag;
    private int screenWidth;
    private int screenHeight;
    private int centerX;
    private int centerY;
    /**
     * While true, the wait helpers block on lock with no timeout until resume clears it.
     */
    private boolean paused;
    Thread thread;
    private int spareIndex = 0;
    Image[] scoreImages;
    /**
     * Set by abort so runGame skips the high-score entry for the game being stopped.
     */
    private boolean aborted = false;
    /**
     * Set by dismiss to end the title menu loop or to skip it on the next runGame.
     */
    private boolean skipTitle = false;
    private boolean spareFlag2 = true;
    private boolean leftCanvas = true;
    /**
     * Selects what the next paint draws; paint resets it to 0, so a repaint the platform triggers
     * on its own draws the full frame.
     */
    int drawState;
    /**
     * Fixed eight-slot FIFO of internal key codes; keyCount is its fill level and codes arriving
     * when it is full are dropped.
     */
    int[] keyQueue = new int[]{-1,-1,-1,-1,-1,-1,-1,-1};
    int keyCount = 0;
    /**
     * Per-cell flags set by clearLines for every cell in a run of five or more, so a cell shared
     * by two runs is cleared and scored only once.
     */
    boolean[] matched = new boolean[70];
    // (dx, dy) pairs of the eight line directions
    static final int[] DIRECTIONS = new int[]{-1,-1, 0,-1, 1,-1, 1,0, -1,0, -1,1, 0,1, 1,1};
    /**
     * Search marks for canMove and findPath; occupied cells start marked so the path only crosses
     * empty cells.
     */
    boolean[] visited = new boolean[70];
    /**
     * Shared by all instances through nextRandom.
     */
    static Random random = new Random();
    Image scoreTableImage;
    Font scoreFont;
    /**
     * One table of ten names and scores, ordered highest first; the outer index is the table
     * number passed to addHighScore.
     */
    private String[][] names = new String[1][10];
    private int[][] scores = new int[1][10];
    /**
     * While true, paint draws only the title screen.
     */
    boolean showingTitle;
    Image[] titleImages;
    Image[] startImages;
    /**
     * Index into titleImages: 0 for the first title image, 1 after the first confirm on Start.
     */
    int titlePage;
    /**
     * Which half of the start image the menu highlights; true is the upper half, which starts the
     * game.
     */
    boolean startSelected;
    /**
     * Blink phase of the menu highlight, toggled every half second while no key arrives.
     */
    boolean highlightOn;
   
    /**
     * Only allocates buffers and reads the screen size; loadImages must run before any game
     * drawing, because drawBoard and the layout fields depend on the images it loads.
     */
    BoardCanvas(GameMidlet midlet) {
        this.midlet = midlet;
        this.board = new byte[70];
        this.undoBoard = new byte[70];
        this.images = new Image[8];
        this.flashBoard = new byte[70];
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        // Half the screen size by shift, used as the horizontal anchor for centred text and
        // images.
        this.centerX = this.screenWidth >> 1;
        this.centerY = this.screenHeight >> 1;
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.backgroundColor = 16777215;
    }
    
    public Image[] getScoreImages() {
        return this.scoreImages;
    }
    
    /**
     * Marks the game as aborted before stopping it, so runGame returns -1 without asking for a
     * high-score name.
     */
    public void abort() {
        this.aborted = true;
        this.endGame();
    }
    
    /**
     * Sets stopped and wakes the game thread so loops waiting on lock see the flag at once instead
     * of after their timeout.
     */
    public void endGame() {
        this.stopped = true;
        synchronized (this.lock) {
            this.lock.notifyAll();
        }
    }
    
    /**
     * Creates the back buffer, loads the sprites and screen images, works out the board layout,
     * builds the score table image and reads saved scores, reporting each stage to the midlet's
     * progress display. Any exception is only printed, so whatever loaded before it stays in
     * place.
     */
    public void loadImages() {
        try {
            this.midlet.startProgress(13);
            this.offscreenGraphics = (this.offscreen = Image.createImage(this.screenWidth, this.screenHeight)).getGraphics();
            this.midlet.stepProgress();
            for (int i = 0; i < 8; ++i) {
                // Sprites are looked up by the names "0" to "7", matching the images indices.
                this.images[i] = Resources.loadImage(Integer.toString(i));
                this.midlet.stepProgress();
            }
            this.gameOverImage = Resources.loadImage("gameover");
            this.midlet.stepProgress();
            this.topTenImage = Resources.loadImage("topten");
            this.midlet.stepProgress();
            this.textImage = Image.createImage(this.screenWidth, this.font.getHeight() * 10);
            // Subtraction binds tighter than the shift, so this is (screenWidth - imageWidth) / 2;
            // for a 128-pixel screen and a 96-pixel board it gives 16.
            this.boardX = this.screenWidth - this.images[0].getWidth() >> 1;
            this.boardY = this.screenHeight - this.images[0].getHeight() >> 1;
            // A board taller than the screen is pinned to the top instead of starting above it,
            // and the score display switches to the small-screen layout.
            if (this.boardY < 0) {
                this.boardY = 0;
                this.smallScreen = true;
            }
            // The grid starts 2 pixels right of the board image's left edge and level with its
            // top.
            this.gridX = this.boardX + 2;
            this.gridY = this.boardY;
            this.midlet.stepProgress();
            this.scoreFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            // The table is as wide as the header image unless the screen is narrower, and tall
            // enough for a 7-pixel margin, the header and ten text rows.
            this.scoreTableImage = Image.createImage((this.screenWidth > this.topTenImage.getWidth()) ? this.topTenImage.getWidth() : this.screenWidth, 7 + this.topTenImage.getHeight() + this.scoreFont.getHeight() * 10);
            this.midlet.stepProgress();
            this.scoreImages = new Image[1];
            this.scoreImages[0] = this.scoreTableImage;
            // Defaults are written first, so loadScores only needs to replace the entries it
            // actually reads.
            this.resetScores();
            this.titleImages = new Image[2];
            this.titleImages[0] = Resources.loadImage("intro");
            this.titleImages[1] = Resources.loadImage("controls");
            this.startImages = new Image[2];
            this.startImages[0] = Resources.loadImage("start_off");
            this.midlet.stepProgress();
            this.startImages[1] = Resources.loadImage("start_on");
            this.loadScores();
            this.renderScoreTable();
            this.midlet.stepProgress();
        }
        catch (Exception ex) {
            System.out.println(ex.toString());
        }
    }
    
    public void dismiss() {
        this.skipTitle = true;
    }
    
    /**
     * Plays one full game on the calling thread and returns 0 if the score entered the high-score
     * table, otherwise -1, including when the game is stopped or aborted or an exception ends it.
     * It waits until the canvas is visible, runs the title menu, then repeats an idle blink and
     * key handling until gameOver or stopped.
     */
    public int runGame() {
        try {
            this.showingTitle = true;
            // Polls every 100 ms because the title and game drawing only make sense once the
            // canvas is on screen.
            while (!this.isShown()) {
                Thread.sleep(100L);
            }
            this.stopped = false;
            if (!this.skipTitle) {
                this.runTitleMenu();
            }
            this.skipTitle = false;
            // The midlet is told the game starts before stopped is checked, so a stop requested
            // from that call returns -1 before a new board is made.
            this.midlet.onGameStart();
            if (this.stopped) {
                this.aborted = false;
                return -1;
            }
            this.showingTitle = false;
            this.newGame();
            this.counter = 0;
            this.gameState = 2;
            this.blinkPhase = 0;
            // drawState 0 with gameState 2 paints a complete frame through the back buffer; the
            // calls after it redraw background, board and score bar directly on screen.
            this.flushFrame();
            SoundPlayer.play(7);
            this.setDrawState(9);
            this.setDrawState(5);
            if (!this.smallScreen) {
                this.setDrawState(8);
            }
            while (!this.gameOver && !this.stopped) {
                // Idle loop: each 300 ms it alternates the cursor between the outline drawn by
                // state 10 and the one by state 4, redrawing the selection frame in step. A
                // keypress wakes the wait early through lock.notifyAll.
                while (!this.hasKeys() && !this.stopped) {
                    this.blinkPhase ^= 1;
                    if (this.blinkPhase == 0) {
                        if (this.selected) {
                            this.setDrawState(7);
                        }
                        this.setDrawState(10);
                    }
                    else {
                        if (this.selected) {
                            this.setDrawState(6);
                        }
                        this.setDrawState(4);
                    }
                    this.waitForKey(300);
                }
                if (this.stopped) {
                    break;
                }
                // Each key first erases the selection frame (6) and the cursor cell (3), so the
                // old outlines do not remain after the cursor moves; the new outlines are drawn
                // after handleKey.
                do {
                    this.setDrawState(6);
                    this.setDrawState(3);
                    this.handleKey();
                    if (this.selected) {
                        this.setDrawState(7);
                    }
                    this.setDrawState(4);
                } while (this.hasKeys());
            }
            // Only a finished game shows the game-over frame; a stopped one skips it. A key
            // already queued when the five-second wait starts stops the sounds at once.
            if (!this.stopped) {
                this.setDrawState(3);
                this.gameState = 3;
                this.flushFrame();
                try {
                    if (this.waitForKey(5000)) {
                        GameMidlet.stopSounds();
                    }
                }
                catch (Exception ex) {
                    GameMidlet.stopSounds();
                }
            }
            // A score below every table entry returns -1 here; a qualifying one has already
            // prompted for a name inside addHighScore.
            if (!this.aborted && this.addHighScore(0, this.score)) {
                this.leftCanvas = true;
                return 0;
            }
        }
        catch (Exception ex) {}
        this.aborted = false;
        this.leftCanvas = true;
        return -1;
    }
    
    /**
     * Losing visibility pauses the game thread at its next wait; showNotify resumes it and forces
     * a full repaint, since the screen may have been drawn over.
     */
    protected void hideNotify() {
        this.pause();
    }
    
    protected void showNotify() {
        this.resume();
        this.flushFrame();
        this.leftCanvas = false;
    }
    
    /**
     * repaint followed by serviceRepaints makes paint run before this returns, so the drawState
     * set here is the one painted; yield lets the UI thread handle pending events.
     */
    private void flushFrame() {
        this.drawState = 0;
        this.repaint();
        this.serviceRepaints();
        Thread.yield();
    }
    
    /**
     * Each call draws exactly one step, so a sequence of calls builds the screen in order; calling
     * this again before serviceRepaints returns would otherwise overwrite the pending state.
     */
    private void setDrawState(final int s) {
        this.drawState = s;
        this.repaint();
        this.serviceRepaints();
        Thread.yield();
    }
    
    protected void paint(final Graphics graphics) {
        if (this.showingTitle) {
            this.drawTitle(graphics);
            return;
        }
        // The clip is reset first because earlier partial states leave a one-cell clip behind on
        // the graphics object.
        this.clipTo(graphics, 0, 0, this.screenWidth, this.screenHeight);
        switch (this.drawState) {
            case 0: {
                // gameState 2 draws a play frame, 3 adds the game-over image centred 40 pixels
                // from the top, and 102 only fills the screen; other values draw nothing.
                switch (this.gameState) {
                    case 2: {
                        this.offscreenGraphics.setColor(this.backgroundColor);
                        this.offscreenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                        this.drawBoard(this.offscreenGraphics);
                        if (!this.smallScreen) {
                            this.drawScoreBar(this.offscreenGraphics);
                        }
                        graphics.drawImage(this.offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 3: {
                        this.offscreenGraphics.setColor(this.backgroundColor);
                        this.offscreenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                        this.drawBoard(this.offscreenGraphics);
                        this.drawScoreBar(this.offscreenGraphics);
                        this.offscreenGraphics.drawImage(this.gameOverImage, this.centerX, 40, Graphics.VCENTER | Graphics.HCENTER);
                        graphics.drawImage(this.offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 102: {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                        break;
                    }
                }
                break;
            }
            // State 9 fills the background, 5 draws the board, 8 the score bar, 4 the cursor cell
            // with its 9-pixel outer frame and any held ball, 3 the cursor cell without a frame, 6
            // the selected cell without a frame, 7 the selection frame, 1 clears each flashed
            // cell, 2 draws the flashed balls, and 10 the cursor cell with a smaller inner frame.
            case 9: {
                graphics.setColor(this.backgroundColor);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                break;
            }
            case 5: {
                this.drawBoard(graphics);
                break;
            }
            case 8: {
                this.drawScoreBar(graphics);
                break;
            }
            case 4: {
                // A 10 by 10 clip covers one cell plus its 1-pixel outline, so drawBoard repaints
                // only that cell; for cursor (3, 2) it starts 27 pixels right of and 18 below the
                // grid origin.
                this.clipTo(graphics, this.gridX + this.cursorX * 9, this.gridY + this.cursorY * 9, 10, 10);
                this.drawBoard(graphics);
                if (this.selected) {
                    // The held ball is drawn again over the cursor cell, so it appears to travel
                    // with the cursor while the selection is active.
                    graphics.drawImage(this.images[this.board[this.selY * 10 + this.selX]], this.gridX + 1 + this.cursorX * 9, this.gridY + 1 + this.cursorY * 9, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setColor(0);
                graphics.drawRect(this.gridX + this.cursorX * 9, this.gridY + this.cursorY * 9, 9, 9);
                break;
            }
            case 3: {
                this.clipTo(graphics, this.gridX + this.cursorX * 9, this.gridY + this.cursorY * 9, 10, 10);
                this.drawBoard(graphics);
                break;
            }
            case 6: {
                this.clipTo(graphics, this.gridX + this.selX * 9, this.gridY + this.selY * 9, 10, 10);
                this.drawBoard(graphics);
                break;
            }
            case 7: {
                graphics.setColor(0);
                graphics.drawRect(this.gridX + this.selX * 9, this.gridY + this.selY * 9, 9, 9);
                break;
            }
            case 1: {
                // Redraws the board background clipped to each flashed cell, which wipes the ball
                // from that cell without touching its neighbours.
                for (byte row = 0; row < 7; ++row) {
                    for (byte col = 0; col < 10; ++col) {
                        if (this.flashBoard[row * 10 + col] != 0) {
                            this.clipTo(graphics, this.gridX + col * 9, this.gridY + row * 9, 10, 10);
                            graphics.drawImage(this.images[0], this.boardX, this.boardY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                break;
            }
            case 2: {
                for (byte row = 0; row < 7; ++row) {
                    for (byte col = 0; col < 10; ++col) {
                        if (this.flashBoard[row * 10 + col] != 0) {
                            graphics.drawImage(this.images[this.flashBoard[row * 10 + col]], this.gridX + 1 + col * 9, this.gridY + 1 + row * 9, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                break;
            }
            case 10: {
                this.clipTo(graphics, this.gridX + this.cursorX * 9, this.gridY + this.cursorY * 9, 10, 10);
                this.drawBoard(graphics);
                graphics.setColor(0);
                graphics.drawRect(this.gridX + 1 + this.cursorX * 9, this.gridY + 1 + this.cursorY * 9, 7, 7);
                break;
            }
        }
        this.drawState = 0;
    }
    
    /**
     * Draws the background and then only the balls whose top-left corner lies between 9 pixels
     * before the clip's left or top edge and its right or bottom edge, so balls overlapping the
     * clip are included and the rest skipped. For a clip 10 wide at gridX + 18 the balls in
     * columns 1 to 3 qualify.
     */
    private void drawBoard(final Graphics graphics) {
        graphics.drawImage(this.images[0], this.boardX, this.boardY, Graphics.TOP | Graphics.LEFT);
        final int left = graphics.getClipX() - 9;
        final int right = left + graphics.getClipWidth() + 9;
        final int top = graphics.getClipY() - 9;
        final int bottom = top + graphics.getClipHeight() + 9;
        for (int i = 0; i < 7; ++i) {
            for (int j = 0; j < 10; ++j) {
                final int x = this.gridX + 1 + j * 9;
                final int y = this.gridY + 1 + i * 9;
                if (this.board[i * 10 + j] > 0 && x >= left && y >= top && x <= right && y <= bottom) {
                    graphics.drawImage(this.images[this.board[i * 10 + j]], x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
    
    /**
     * Redraws the score over a fresh strip of the board image, then restores a full-screen clip so
     * later drawing is not confined to the strip.
     */
    private void drawScoreBar(final Graphics graphics) {
        if (!this.smallScreen) {
            // The strip reaches from just above the ascent of the text drawn at baseline boardY +
            // 76 down one font height, enough to overwrite the previous score.
            this.clipTo(graphics, 0, this.boardY + 76 - this.font.getBaselinePosition() - 1, this.screenWidth, this.font.getHeight() + 1);
            graphics.drawImage(this.images[0], this.boardX, this.boardY, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0);
            graphics.drawString("Score: " + this.score, this.centerX, this.boardY + 76, Graphics.BASELINE | Graphics.HCENTER);
            this.clipTo(graphics, 0, 0, this.screenWidth, this.screenHeight);
        }
        else {
            this.clipTo(graphics, 0, this.screenHeight - 15, this.screenWidth, 15);
            // The BOTTOM | LEFT anchor aligns the board image's bottom edge with the screen bottom,
            // so its lower part shows behind the bottom score line.
            graphics.drawImage(this.images[0], this.boardX, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            graphics.setColor(0);
            graphics.drawString("Score: " + this.score, this.centerX, this.screenHeight - 4, Graphics.BASELINE | Graphics.HCENTER);
            this.clipTo(graphics, 0, 0, this.screenWidth, this.screenHeight);
        }
    }
    
    /**
     * Restores the board and score saved by the last successful move; it works once per move,
     * because canUndo is cleared here and only moveBall sets it again.
     */
    void undo() {
        if (this.canUndo) {
            SoundPlayer.play(5);
            System.arraycopy(this.undoBoard, 0, this.board, 0, this.undoBoard.length);
            this.score = this.undoScore;
            this.canUndo = false;
        }
    }
    
    /**
     * Empties the board and places nine random balls of types 1 to 7 on distinct empty cells; the
     * full-board check keeps the retry loop from running forever on a full board.
     */
    private void newGame() {
        for (int i = 0; i < this.board.length; ++i) {
            this.board[i] = 0;
        }
        this.selected = false;
        for (int j = 0; j < 9; ++j) {
            if (this.boardFull()) {
                break;
            }
            int x;
            int y;
            do {
                // nextRandom is never negative, so the remainders stay inside 0 to 9 and 0 to 6.
                x = nextRandom() % 10;
                y = nextRandom() % 7;
            } while (this.board[y * 10 + x] != 0);
            this.board[y * 10 + x] = (byte)(nextRandom() % 7 + 1);
        }
        this.canUndo = false;
        this.gameOver = false;
        this.score = 0;
        for (int k = 0; k < this.flashBoard.length; ++k) {
            this.flashBoard[k] = 0;
        }
    }
    
    /**
     * Called from keyPressed on the UI thread; synchronized with pollKey so the count and slots
     * stay consistent while the game thread removes keys.
     */
    public synchronized void enqueueKey(final int key) {
        if (this.keyCount < 8) {
            this.keyQueue[this.keyCount++] = key;
        }
    }
    
    /**
     * Returns -1 when the queue is empty, which is also the value of unused slots.
     */
    public int peekKey() {
        if (this.keyCount > 0) {
            return this.keyQueue[0];
        }
        return -1;
    }
    
    /**
     * Removes the oldest code and shifts the rest one slot left; -1 means the queue was empty.
     */
    public synchronized int pollKey() {
        if (this.keyCount > 0) {
            final int key = this.keyQueue[0];
            for (int i = 0; i < this.keyCount; ++i) {
                if (i < this.keyQueue.length - 1) {
                    this.keyQueue[i] = this.keyQueue[i + 1];
                }
            }
            --this.keyCount;
            return key;
        }
        return -1;
    }
    
    /**
     * Applies one queued code: 1 to 4 move left, right, down and up, 6 to 9 move diagonally, every
     * move wrapping at the edges, 5 drops the selection, and 0 picks up or places a ball. For
     * example code 6 at (0, 0) lands on (9, 6).
     */
    private void handleKey() {
        final int key = this.pollKey();
        if (key == 1) {
            if (--this.cursorX < 0) {
                this.cursorX = 9;
            }
        }
        else if (key == 2) {
            if (++this.cursorX > 9) {
                this.cursorX = 0;
            }
        }
        else if (key == 3) {
            if (++this.cursorY > 6) {
                this.cursorY = 0;
            }
        }
        else if (key == 4) {
            if (--this.cursorY < 0) {
                this.cursorY = 6;
            }
        }
        else if (key == 6) {
            --this.cursorX;
            --this.cursorY;
            if (this.cursorX < 0) {
                this.cursorX = 9;
            }
            if (this.cursorY < 0) {
                this.cursorY = 6;
            }
        }
        else if (key == 7) {
            ++this.cursorX;
            --this.cursorY;
            if (this.cursorX > 9) {
                this.cursorX = 0;
            }
            if (this.cursorY < 0) {
                this.cursorY = 6;
            }
        }
        else if (key == 8) {
            --this.cursorX;
            ++this.cursorY;
            if (this.cursorX < 0) {
                this.cursorX = 9;
            }
            if (this.cursorY > 6) {
                this.cursorY = 0;
            }
        }
        else if (key == 9) {
            ++this.cursorX;
            ++this.cursorY;
            if (this.cursorX > 9) {
                this.cursorX = 0;
            }
            if (this.cursorY > 6) {
                this.cursorY = 0;
            }
        }
        else if (key == 5) {
            this.selected = false;
            SoundPlayer.play(5);
        }
        else if (key == 0) {
            if (this.selected) {
                // Confirming on the picked-up ball's own cell only puts it down; no move is made,
                // so the undo snapshot is unchanged.
                if (this.cursorX == this.selX && this.cursorY == this.selY) {
                    this.selected = false;
                    SoundPlayer.play(5);
                }
                else if (this.moveBall()) {
                    this.selected = false;
                    SoundPlayer.play(3);
                    if (GameMidlet.vibrationEnabled) {
                        Resources.vibrate(50);
                    }
                    // The destination cell and the old cell are redrawn before clearLines so any
                    // flash starts from the board after the move.
                    this.setDrawState(3);
                    this.setDrawState(6);
                    // New balls appear only when the move cleared nothing; spawnBalls returns true
                    // when the board is full afterwards, which ends the game.
                    if (!this.clearLines() && this.spawnBalls()) {
                        SoundPlayer.play(8);
                        this.gameOver = true;
                        this.gameState = 2;
                        this.canUndo = false;
                    }
                    if (!this.smallScreen) {
                        this.setDrawState(8);
                    }
                }
                else {
                    SoundPlayer.play(4);
                }
            }
            else if (this.board[this.cursorY * 10 + this.cursorX] != 0) {
                SoundPlayer.play(3);
                if (GameMidlet.vibrationEnabled) {
                    Resources.vibrate(50);
                }
                this.selX = this.cursorX;
                this.selY = this.cursorY;
                this.selected = true;
            }
        }
    }
    
    private boolean hasKeys() {
        return this.keyCount > 0;
    }
    
    protected void pause() {
        this.paused = true;
    }
    
    protected void resume() {
        this.paused = false;
        synchronized (this.lock) {
            this.lock.notifyAll();
        }
    }
    
    /**
     * Always sleeps up to ms after first waking other waiters on lock, unlike waitForKey, which
     * skips the sleep when a key is queued.
     */
    private void sleepFrame(final int ms) throws Exception {
        while (this.paused) {
            synchronized (this.lock) {
                this.lock.wait();
            }
        }
        synchronized (this.lock) {
            this.lock.notifyAll();
            this.lock.wait(ms);
        }
    }
    
    /**
     * Waits up to ms milliseconds unless a key is already queued. Returns true only if a key was
     * pending before the wait, not if one arrived during it. While paused, it blocks until resume
     * with no timeout.
     */
    private boolean waitForKey(final int ms) throws Exception {
        while (this.paused) {
            synchronized (this.lock) {
                this.lock.wait();
            }
        }
        if (!this.hasKeys()) {
            synchronized (this.lock) {
                this.lock.wait(ms);
            }
            return false;
        }
        return true;
    }
    
    private void waitIfKeys(final int ms) throws Exception {
        while (this.paused) {
            synchronized (this.lock) {
                this.lock.wait();
            }
        }
        if (this.hasKeys()) {
            synchronized (this.lock) {
                this.lock.wait(ms);
            }
        }
    }
    
    /**
     * Maps game actions first, then the number keys 1 to 9, onto the internal
     * codes used by handleKey. Any other key becomes 5, which cancels the selection.
     */
    protected void keyPressed(final int keyCode) {
        // The menu key pauses the game thread before the midlet opens its menu; the game resumes
        // when showNotify runs on return.
        if (Resources.isMenuKey(keyCode)) {
            this.pause();
            this.leftCanvas = true;
            this.midlet.openMenu(this);
        }
        else {
            switch (this.getGameAction(keyCode)) {
                case Canvas.UP: {
                    this.enqueueKey(4);
                    break;
                }
                case Canvas.DOWN: {
                    this.enqueueKey(3);
                    break;
                }
                case Canvas.LEFT: {
                    this.enqueueKey(1);
                    break;
                }
                case Canvas.RIGHT: {
                    this.enqueueKey(2);
                    break;
                }
                case Canvas.FIRE: {
                    this.enqueueKey(0);
                    break;
                }
                default: {
                    switch (keyCode) {
                        case Canvas.KEY_NUM2: {
                            this.enqueueKey(4);
                            break;
                        }
                        case Canvas.KEY_NUM8: {
                            this.enqueueKey(3);
                            break;
                        }
                        case Canvas.KEY_NUM4: {
                            this.enqueueKey(1);
                            break;
                        }
                        case Canvas.KEY_NUM6: {
                            this.enqueueKey(2);
                            break;
                        }
                        case Canvas.KEY_NUM5: {
                            this.enqueueKey(0);
                            break;
                        }
                        case Canvas.KEY_NUM7: {
                            this.enqueueKey(8);
                            break;
                        }
                        case Canvas.KEY_NUM9: {
                            this.enqueueKey(9);
                            break;
                        }
                        case Canvas.KEY_NUM1: {
                            this.enqueueKey(6);
                            break;
                        }
                        case Canvas.KEY_NUM3: {
                            this.enqueueKey(7);
                            break;
                        }
                        default: {
                            this.enqueueKey(5);
                            break;
                        }
                    }
                    break;
                }
            }
            // Wakes the game thread so it reacts to the new key instead of sleeping out its
            // current wait.
            synchronized (this.lock) {
                this.lock.notifyAll();
            }
        }
    }
    
    protected void keyReleased(final int keyCode) {
    }
    
    /**
     * Marks every run of five or more in any of the eight directions, then removes and scores all
     * marked cells, blinks them, and returns whether anything was cleared. Each occupied cell
     * starts a scan in each direction that counts cells matching the run's colour or of type 1.
     */
    private boolean clearLines() {
        for (int i = 0; i < this.matched.length; ++i) {
            this.matched[i] = false;
        }
        for (int j = 0; j < 7; ++j) {
            for (int k = 0; k < 10; ++k) {
                if (this.board[j * 10 + k] != 0) {
                    for (int dir = 0; dir < 8; ++dir) {
                        byte color = this.board[j * 10 + k];
                        int length = 0;
                        boolean ended = false;
                        int x = k;
                        int y = j;
                        while (!ended) {
                            if (y <= 6 && y >= 0 && x <= 9 && x >= 0) {
                                // ball type 1 fits any colour
                                if (color == 1 && this.board[y * 10 + x] != 0) {
                                    // A run that starts on type 1 takes its colour from the first
                                    // other ball it meets. For 1,3,3,3,3 the colour becomes 3 at
                                    // the second cell and the length reaches 5.
                                    color = this.board[y * 10 + x];
                                }
                                if (this.board[y * 10 + x] == color || this.board[y * 10 + x] == 1) {
                                    ++length;
                                }
                                else {
                                    ended = true;
                                }
                            }
                            else {
                                ended = true;
                            }
                            x += BoardCanvas.DIRECTIONS[dir * 2];
                            y += BoardCanvas.DIRECTIONS[dir * 2 + 1];
                        }
                        // Runs are counted from every start cell, so a run of six is also found
                        // from its second cell; both mark the same cells, and the shared flags
                        // keep them from counting twice.
                        if (length >= 5) {
                            for (int step = 0; step < length; ++step) {
                                this.matched[(j + step * BoardCanvas.DIRECTIONS[dir * 2 + 1]) * 10 + (k + step * BoardCanvas.DIRECTIONS[dir * 2])] = true;
                            }
                        }
                    }
                }
            }
        }
        boolean cleared = false;
        int bonus = 0;
        for (int row = 0; row < 7; ++row) {
            for (int col = 0; col < 10; ++col) {
                if (this.matched[row * 10 + col]) {
                    cleared = true;
                    // Each removed cell is worth 5 more than the one before: five cells add 10,
                    // 15, 20, 25 and 30, a total of 100, so longer or combined runs score more
                    // than their cell count.
                    bonus += 5;
                    this.score += 5 + bonus;
                    // The removed ball is copied into flashBoard so drawStates 1 and 2 can blink
                    // it after it has left the board.
                    this.flashBoard[row * 10 + col] = this.board[row * 10 + col];
                    this.board[row * 10 + col] = 0;
                }
            }
        }
        if (cleared) {
            SoundPlayer.play(6);
            if (GameMidlet.vibrationEnabled) {
                Resources.vibrate(250);
            }
            try {
                // On large screens the cells blink five times in 100 ms cycles; on small screens
                // nine cycles run and the score strip is redrawn after each step, because it
                // shares space with the board image.
                if (!this.smallScreen) {
                    for (int i = 0; i < 5; ++i) {
                        this.waitForKey(50);
                        this.setDrawState(2);
                        this.waitForKey(50);
                        this.setDrawState(1);
                    }
                }
                else {
                    this.setDrawState(8);
                    for (int i = 0; i < 9; ++i) {
                        this.waitForKey(50);
                        this.setDrawState(2);
                        this.setDrawState(8);
                        this.waitForKey(50);
                        this.setDrawState(1);
                        this.setDrawState(8);
                    }
                    this.setDrawState(5);
                }
            }
            catch (Exception ex) {}
            for (int i = 0; i < this.flashBoard.length; ++i) {
                this.flashBoard[i] = 0;
            }
        }
        return cleared;
    }
    
    /**
     * Returns true only when no cell is 0.
     */
    private boolean boardFull() {
         for (int i = 0; i < this.board.length; ++i) {
            if (this.board[i] == 0) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Places up to three random balls of types 1 to 7 on empty cells, running clearLines after
     * each so a new ball can complete a run, then blinks the new balls twice. Returns true if the
     * board is full, either before a placement or at the end.
     */
    private boolean spawnBalls() {
        for (int i = 0; i < this.board.length; ++i) {
            if (this.flashBoard[i] == 2) {
                this.board[i] = 0;
                this.flashBoard[i] = 0;
            }
        }
        for (int j = 0; j < 3; ++j) {
            if (this.boardFull()) {
                return true;
            }
            int x;
            int y;
            do {
                x = nextRandom() % 10;
                y = nextRandom() % 7;
            } while (this.board[y * 10 + x] != 0);
            // The new ball is also recorded in flashBoard so the blink loop below can show where
            // it landed.
            this.board[y * 10 + x] = (byte)(nextRandom() % 7 + 1);
            this.flashBoard[y * 10 + x] = this.board[y * 10 + x];
            this.clearLines();
        }
        try {
            for (int k = 0; k < 2; ++k) {
                this.waitForKey(50);
                this.setDrawState(1);
                this.waitForKey(50);
                this.setDrawState(2);
            }
        }
        catch (Exception ex) {}
        for (int l = 0; l < this.flashBoard.length; ++l) {
            this.flashBoard[l] = 0;
        }
        return this.boardFull();
    }
    
    /**
     * If an empty path exists, snapshots the board and score for undo first and then moves the
     * held ball to the cursor; when no path exists the board and undo state are unchanged.
     */
    private boolean moveBall() {
        if (this.canMove(this.selX, this.selY, this.cursorX, this.cursorY)) {
            System.arraycopy(this.board, 0, this.undoBoard, 0, this.board.length);
            this.undoScore = this.score;
            this.canUndo = true;
            this.board[this.cursorY * 10 + this.cursorX] = this.board[this.selY * 10 + this.selX];
            this.board[this.selY * 10 + this.selX] = 0;
            return true;
        }
        return false;
    }
    
    /**
     * Marks every occupied cell as visited, which also blocks an occupied destination, then
     * searches from the held ball; its own cell is marked by findPath on entry.
     */
    private boolean canMove(final int x, final int y, final int toX, final int toY) {
        for (int i = 0; i < this.board.length; ++i) {
            if (this.board[i] == 0) {
                this.visited[i] = false;
            }
            else {
                this.visited[i] = true;
            }
        }
        return this.findPath(x, y, toX, toY);
    }
    
    /**
     * Depth-first search in the order down, right, up, left over unvisited cells. Cells stay
     * marked once visited, so each cell is entered at most once and the search ends on a 70-cell
     * board.
     */
    private boolean findPath(final int x, final int y, final int toX, final int toY) {
        this.visited[y * 10 + x] = true;
        if (x == toX && y == toY) {
            return true;
        }
        if (y < 6 && !this.visited[(y + 1) * 10 + x] && this.findPath(x, y + 1, toX, toY)) {
            return true;
        }
        if (x < 9 && !this.visited[y * 10 + (x + 1)] && this.findPath(x + 1, y, toX, toY)) {
            return true;
        }
        if (y > 0 && !this.visited[(y - 1) * 10 + x] && this.findPath(x, y - 1, toX, toY)) {
            return true;
        }
        return x > 0 && !this.visited[y * 10 + (x - 1)] && this.findPath(x - 1, y, toX, toY);
    }
    
    /**
     * Unsigned shift drops the sign bit, giving a value from 0 up to Integer.MAX_VALUE so callers
     * can use it with % directly.
     */
    static int nextRandom() {
        return BoardCanvas.random.nextInt() >>> 1;
    }
    
    void renderScoreTable() {
        this.renderScores(this.scoreTableImage, this.topTenImage, this.names[0], this.scores[0]);
    }
    
    /**
     * Clears the image, draws the header centred 2 pixels from the top, then ten rows starting at
     * baseline 18 plus the font ascent, one font height apart: a right-aligned rank, the name, a
     * right-aligned score, and a dotted leader between them.
     */
    void renderScores(final Image image, final Image header, final String[] entryNames, final int[] entryScores) {
        final Graphics graphics = image.getGraphics();
        final Font font = this.font;
        graphics.setFont(font);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(0);
        graphics.drawImage(header, image.getWidth() >> 1, 2, Graphics.TOP | Graphics.HCENTER);
        // Rank numbers are right-aligned to the width of "10.".
        // Names start just after them, and scores are right-aligned 8 pixels from the right edge.
        int rankX = font.stringWidth("10.") + 2;
        int scoreX = image.getWidth() - 8;
        for (int i = 0, y = 18 + font.getBaselinePosition(); i < 10; ++i, y += font.getHeight()) {
            graphics.drawString((i + 1) + ".", rankX, y, Graphics.BASELINE | Graphics.RIGHT);
            graphics.drawString(entryNames[i], rankX + 1, y, Graphics.BASELINE | Graphics.LEFT);
            graphics.drawString(Integer.toString(entryScores[i]), scoreX, y, Graphics.BASELINE | Graphics.RIGHT);
            // Leader dots stop 2 pixels before the score text.
            final int leaderEnd = scoreX - font.stringWidth(Integer.toString(entryScores[i])) - 2;
            // The first dot is rounded down to a multiple of 5, so dots line up in columns across
            // rows; with rankX 14 and a 20-pixel name, (14 + 7 + 20) / 5 * 5 gives 40.
            int dotX = (rankX + 7 + font.stringWidth(entryNames[i])) / 5 * 5;
            while (dotX < leaderEnd) {
                graphics.drawLine(dotX, y - 1, dotX, y - 1);
                dotX += 5;
            }
        }
    }
    
    /**
     * Inserts newScore at the first entry that it equals or beats, so it goes above an equal
     * score; lower entries move down one place and the last one is dropped. Returns false with no
     * change if the score is below all ten.
     */
    private boolean addHighScore(final int table, final int newScore) {
        for (int i = 0; i < this.names[table].length; ++i) {
            if (this.scores[table][i] <= newScore) {
                for (int j = this.names[table].length - 1; j > i; --j) {
                    this.names[table][j] = this.names[table][j - 1];
                    this.scores[table][j] = this.scores[table][j - 1];
                }
                this.leftCanvas = true;
                // The name prompt blocks this thread until the midlet returns the entered text.
                this.names[table][i] = this.midlet.promptText("New high score!", "Enter your name:");
                this.scores[table][i] = newScore;
                this.renderScoreTable();
                try {
                    this.saveScores();
                }
                catch (Exception ex) {}
                return true;
            }
        }
        return false;
    }
    
    /**
     * Fills the table with one default name and descending scores: 20000, 15000, 13000, 10000,
     * 7000, then 4000 halved per row down to 250 for the tenth.
     */
    public void resetScores() {
        for (int i = 0; i < 10; ++i) {
            this.names[0][i] = "MrG";
            if (i > 4) {
                // Subtraction binds tighter than the shift, so this is 4000 >> (i - 5): 4000 at i
                // = 5 and 250 at i = 9.
                this.scores[0][i] = 4000 >> i - 5;
            }
            else if (i > 1) {
                this.scores[0][i] = 13000 - (i - 2) * 3000;
            }
            else {
                this.scores[0][i] = 20000 - i * 5000;
            }
        }
        this.renderScoreTable();
    }
    
    /**
     * Writes each entry as a UTF name followed by an int score in table order, the same order
     * loadScores reads; a failure leaves the previous record as it was.
     */
    void saveScores() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            for (int i = 0; i < this.names.length; ++i) {
                for (int j = 0; j < this.names[i].length; ++j) {
                    dataOutputStream.writeUTF(this.names[i][j]);
                    dataOutputStream.writeInt(this.scores[i][j]);
                }
            }
            Resources.saveRecord("Scores", byteArrayOutputStream.toByteArray());
        }
        catch (Exception ex) {}
    }
    
    /**
     * Reads entries in the order saveScores wrote them; if the record is absent or too short the
     * exception is ignored, so entries read before it keep their loaded values and the rest keep
     * their defaults.
     */
    private void loadScores() {
        try {
            final byte[] data = Resources.loadRecord("Scores");
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            for (int i = 0; i < this.names.length; ++i) {
                for (int j = 0; j < this.names[i].length; ++j) {
                    this.names[i][j] = dataInputStream.readUTF();
                    this.scores[i][j] = dataInputStream.readInt();
                }
            }
        }
        catch (Exception ex) {}
    }
	/**
	 * Same synchronous repaint as setDrawState without changing drawState; the title menu uses it
	 * because paint draws only the title while showingTitle is set.
	 */
	private void repaintNow() {
		repaint();
		serviceRepaints();
		Thread.yield();
	}

	/**
	 * Sleeps one frame even when keys are waiting, then reports whether any are queued.
	 */
	private boolean waitAndCheck(int time) {
		try { sleepFrame(time); } catch (Exception ex) {}
		return hasKeys();
	}

	/**
	 * Title loop: every 500 ms without input it blinks the highlight, any key except confirm
	 * switches between the two halves of the start image, and confirm either opens the options or,
	 * on Start, first shows the second title image and on a second confirm leaves the loop. It
	 * returns early if the game is stopped, and dismiss ends the loop through skipTitle.
	 */
	private boolean runTitleMenu() {
		try {
			startSelected = true;
			titlePage = 0;
			repaintNow();
			while (!skipTitle) {
				if (waitAndCheck(500)) {
					// Code 0 is confirm, as mapped from FIRE and the 5 key in keyPressed.
					if (peekKey() == 0) {
						pollKey();
						GameMidlet.stopSounds();
						if (startSelected) {
							if (titlePage == 0) titlePage = 1;
							else break;
						} else {
							leftCanvas = true;
							midlet.openOptions(this);
						}
					} else if (peekKey() != -1) {
						pollKey();
						GameMidlet.playSelectSound();
						highlightOn = true;
						startSelected = !startSelected;
						repaintNow();
					}
				} else {
					highlightOn = !highlightOn;
					repaintNow();
				}
				if (stopped) return false;
			}
			GameMidlet.stopSounds();
			titlePage = 0;
		} catch (Exception ex) {}
		// After the loop exits normally startSelected is true, so this returns false; runGame
		// ignores the value.
		return !startSelected;
	}

	/**
	 * Centres the title image and the start image, with a 2-pixel gap, as one block vertically and
	 * pins it to the top when it is taller than the screen.
	 */
	private void drawTitle(final Graphics graphics) {
		this.clipTo(graphics, 0, 0, this.screenWidth, this.screenHeight);
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		int top = this.getHeight() - (this.titleImages[this.titlePage].getHeight() + this.startImages[0].getHeight() + 2) >> 1;
		if(top < 0) top = 0;
		graphics.drawImage(this.titleImages[this.titlePage], this.centerX, top, Graphics.TOP | Graphics.HCENTER);
		top += this.titleImages[this.titlePage].getHeight() + 2;
		graphics.drawImage(this.startImages[0], this.centerX, top, Graphics.TOP | Graphics.HCENTER);
		final int halfHeight = this.startImages[0].getHeight() >> 1;
		if (this.highlightOn) {
			// light up the upper or lower half of the start image
			if (this.startSelected) {
				this.clipTo(graphics, 0, top, this.screenWidth, halfHeight);
			} else {
				this.clipTo(graphics, 0, top + halfHeight, this.screenWidth, halfHeight);
			}
			graphics.drawImage(this.startImages[1], this.centerX, top, Graphics.TOP | Graphics.HCENTER);
		}
    }
    
    /**
     * Replaces any previous clip instead of intersecting with it, which is why callers reset it to
     * the full screen after partial drawing.
     */
    public void clipTo(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setClip(x, y, width, height);
    }
}
