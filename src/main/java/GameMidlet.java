/*
 * Controls the app lifecycle: a splash canvas is shown first, and the game canvas is shown after
 * showGame has run. showGame starts the canvas loop and clears the splash flag but does not change
 * the display; the next startApp does that and drops the splash. destroyApp stops the loop and
 * shows a text splash.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {
    public Display display;
    private GameCanvas gameCanvas;
    private Canvas splashCanvas = null;
    private boolean showSplash = true;

    public GameMidlet() {
        this.gameCanvas = new GameCanvas(this);
        this.gameCanvas.setFullScreenMode(true);
        this.display = Display.getDisplay(this);
    }

    public final void startApp() throws MIDletStateChangeException {
        if (showSplash) {
            if (splashCanvas == null) {
                splashCanvas = SplashCanvas.createSplash(this);
            }
            this.display.setCurrent(splashCanvas);
            return;
        }
        this.display.setCurrent(gameCanvas);
        // The splash is released only after the game canvas is current.
        if (splashCanvas != null) {
            splashCanvas = null;
            System.gc();
        }
    }

    public final void pauseApp() {
    }

    public final void showGame() {
        gameCanvas.start();
        showSplash = false;
    }

    public final void destroyApp(boolean z) {
        if (gameCanvas != null) {
            // The game loop ends with the MIDlet; notify wakes it if it waits for a paint.
            gameCanvas.running = false;
            synchronized (gameCanvas) {
                gameCanvas.notify();
            }
        }
        // The canvas reference is cleared only after its loop has been told to stop.
        gameCanvas = null;
        System.gc();
        splashCanvas = SplashCanvas.createSplashWithText(this, "PUBLISHER.EXAMPLE", "");
        Display.getDisplay(this).setCurrent(splashCanvas);
    }
}
