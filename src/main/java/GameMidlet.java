/*
 * Runs the game on its own thread and shows the other screens the game needs. The first startApp
 * builds the canvas and the two lists, then starts a thread whose run loads images and plays games
 * in a loop until destroyApp clears running. startProgress puts up a gauge that each stepProgress
 * call advances by one. promptText blocks the calling thread until commandAction sees OK. Every
 * other command is routed by commandAction on the list or form it came from, and most of them end
 * by putting the canvas back on show.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts. It creates the BoardCanvas and runs its games, one after
 * another, on the canvas's thread, and shows the screens that the canvas asks for: the loading
 * gauge, the name prompt, the high-score table, the menu and the options. Each of them goes back
 * to the canvas, whose showNotify resumes the game.
 */
public class GameMidlet extends MIDlet implements CommandListener, Runnable {
    /**
     * Flipped by the first options item; other classes read it through the class, not an instance.
     */
    static boolean vibrationEnabled = true;
    private Display display;
    private BoardCanvas canvas;
    /**
     * Read by the loop in run after each game and cleared by destroyApp.
     */
    private boolean running;
    Gauge gauge;
    private List menu;
    private List options;
    Command okCommand = new Command("OK", Command.OK, 1);
    Command backCommand = new Command("Back", Command.BACK, 1);

    protected void startApp() {
        // startApp may be called again after a pause; the null check keeps setup, and the game
        // thread, to a single time.
        if (this.canvas == null) {
            this.display = Display.getDisplay(this);
            Resources.display = this.display;
            this.canvas = new BoardCanvas(this);
            // The menu's indices 0 to 4 are the cases in commandAction; "Continue" at index 0 has
            // no case and so only returns to the canvas.
            this.menu = new List("Menu", List.IMPLICIT, new String[]{"Continue", "Undo", "New game", "High scores", "Exit"}, null);
            this.menu.setCommandListener(this);
            this.options = new List("Options", List.IMPLICIT, new String[]{"Vibration: on", "Reset high scores"}, null);
            this.options.addCommand(this.backCommand);
            this.options.setCommandListener(this);
            this.running = true;
            // Kept on the canvas, where other code finds the game thread.
            this.canvas.thread = new Thread(this);
            this.canvas.thread.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(final boolean unconditional) {
        // Cleared before the canvas is aborted, so once runGame returns the loop in run ends
        // instead of starting another game.
        this.running = false;
        if (this.canvas != null) {
            this.canvas.abort();
            this.canvas.resume();
        }
    }

    /**
     * The game thread. When a score enters the table, the table is shown, and the next runGame
     * waits until the player goes back to the canvas.
     */
    public void run() {
        // Loading runs on this thread before the canvas is made current, so whatever loading shows
        // stays on screen until it finishes.
        this.canvas.loadImages();
        this.display.setCurrent(this.canvas);
        while (this.running) {
            // A result of 0 shows the score table; any other result starts the next game at once.
            if (this.canvas.runGame() == 0) {
                this.showScores();
            }
        }
    }

    void startProgress(final int max) {
        final Form form = new Form("Loading");
        // The gauge is kept in a field so stepProgress can reach it; it is non-interactive and
        // starts at 0 of max.
        form.append(this.gauge = new Gauge(null, false, max, 0));
        this.display.setCurrent(form);
    }

    void stepProgress() {
        // Must follow startProgress, since gauge is unset until then.
        this.gauge.setValue(this.gauge.getValue() + 1);
    }

    static void stopSounds() {
        if (SoundPlayer.player != null) {
            SoundPlayer.player.close();
            // Clearing the field keeps a later call from closing the same player twice.
            SoundPlayer.player = null;
        }
    }

    static void playSelectSound() {
        SoundPlayer.play(3);
    }

    void onGameStart() {
        stopSounds();
    }

    /** Runs on the game thread, which waits here until OK. */
    String promptText(final String title, final String label) {
        // The name is limited to 12 characters of any kind.
        final TextField field = new TextField(label, "", 12, TextField.ANY);
        final Form form = new Form(title);
        form.append(field);
        form.addCommand(this.okCommand);
        form.setCommandListener(this);
        // The form is shown while this lock is held, and commandAction must take the same lock to
        // notify, so OK cannot be handled before wait has released it and the wake-up cannot be
        // lost.
        synchronized (form) {
            this.display.setCurrent(form);
            try {
                form.wait();
            }
            catch (InterruptedException ex) {}
        }
        // Returns whatever text is in the field when woken, which may be empty.
        return field.getString();
    }

    void openMenu(final BoardCanvas canvas) {
        this.display.setCurrent(this.menu);
    }

    void openOptions(final BoardCanvas canvas) {
        this.display.setCurrent(this.options);
    }

    private void showScores() {
        final Form form = new Form("High scores");
        form.append(Image.createImage(this.canvas.getScoreImages()[0]));
        // Back on this form falls through to the final branch of commandAction, which returns to
        // the canvas.
        form.addCommand(this.backCommand);
        form.setCommandListener(this);
        this.display.setCurrent(form);
    }

    public void commandAction(final Command command, final Displayable displayable) {
        // OK is only added to promptText forms, so this wakes the game thread waiting on that
        // form.
        if (command == this.okCommand) {
            synchronized (displayable) {
                displayable.notifyAll();
            }
        }
        else if (displayable == this.menu && command == List.SELECT_COMMAND) {
            switch (this.menu.getSelectedIndex()) {
                case 1: {
                    this.canvas.undo();
                    break;
                }
                case 2: {
                    // A game in progress is aborted first; on the title only dismiss is needed.
                    if (!this.canvas.showingTitle) {
                        this.canvas.abort();
                    }
                    this.canvas.dismiss();
                    break;
                }
                case 3: {
                    this.showScores();
                    // Returns so the score form stays shown rather than being replaced by the
                    // canvas below.
                    return;
                }
                case 4: {
                    // destroyApp is called by hand because the platform does not call it after
                    // notifyDestroyed.
                    this.destroyApp(true);
                    this.notifyDestroyed();
                    return;
                }
            }
            this.display.setCurrent(this.canvas);
        }
        else if (displayable == this.options && command == List.SELECT_COMMAND) {
            // The options list stays on screen after either choice; only Back leaves it.
            if (this.options.getSelectedIndex() == 0) {
                vibrationEnabled = !vibrationEnabled;
                this.options.set(0, vibrationEnabled ? "Vibration: on" : "Vibration: off", null);
            }
            else {
                // Saving straight after the reset keeps the default table for the next start too.
                this.canvas.resetScores();
                this.canvas.saveScores();
            }
        }
        else {
            // Back from the options list or from a score form.
            this.display.setCurrent(this.canvas);
        }
    }
}
