/*
 * Runs the game's frame loop and routes input and drawing between two modes: state 0 goes to
 * GameScene, state 1 goes to Game. After construction, start must be called; it selects state 0
 * and launches a thread that requests a repaint and waits. paint draws the active mode, copies the
 * off-screen buffer to the screen and notifies the waiting thread. The thread then sleeps so each
 * frame takes about 50 ms. The static instance and canvas sizes are shared with other classes,
 * such as Cell's clipping.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int screenWidth;
    public static int screenHeight;
    public static int canvasWidth;
    public static int canvasHeight;
    public static GameCanvas instance;
    public GameMidlet midlet;
    public Graphics bufferGraphics;
    public Image buffer;
    public TitleScene titleScene;
    public MenuScene menuScene;
    public FallbackEngine fontSmall;
    public FallbackEngine fontLarge;
    private byte state;
    private long lastFrameTime;
    private long frameTime;
    private long sleepTime;
    public Thread loopThread;
    public boolean running = true;
    public SpriteLoader spriteLoader;
    public SaveManager saveManager;
    public Random random;

    public GameCanvas(GameMidlet midlet) {
        this.midlet = midlet;
        instance = this;
        canvasWidth = 240;
        screenWidth = 240;
        canvasHeight = 300;
        screenHeight = 300;

        // Any failure is printed and swallowed, so fields assigned after the failing step stay
        // null.
        try {
            // The buffer is 20 pixels taller than the canvas; clearBuffer and the repaint request
            // in run both cover those extra rows.
            buffer = Image.createImage(canvasWidth, canvasHeight + 20);
            bufferGraphics = buffer.getGraphics();
            random = new Random();
            random.setSeed(System.currentTimeMillis());

            saveManager = new SaveManager();
            menuScene = new MenuScene();
            new GameScene();

            FontFactory.getInstance();
            fontSmall = FontFactory.instance.createFont("font_small", 0xFFFFFF);
            fontLarge = FontFactory.instance.createFont("font_large", 0xFFFFFF);
        } catch (Exception e) {
            System.out.println("**" + e.toString());
        }
    }

    public final void start() {
        setState((byte) 0);
        loopThread = new Thread(this);
        loopThread.start();
    }

    /**
     * Entering state 0 restarts GameScene every time, not only on the first call.
     */
    public final void setState(byte newState) {
        state = newState;
        if (newState == 0) {
            GameScene.instance.start();
        }
    }

    /**
     * Keys are ignored in any state other than 0 or 1; keyReleased routes the same way.
     */
    public final void keyPressed(int key) {
        if (state == 1) {
            Game.instance.keyPressed(key);
            return;
        }
        if (state == 0) {
            GameScene.instance.keyPressed(key);
        }
    }

    public final int getGameAction(int key) {
        // Digit keys, '#' and '*' are never mapped to game actions
        try {
            // Some devices throw on unknown codes, which also yields -1.
            if (isDigitKey(key) || key == KEY_POUND || key == KEY_STAR) return -1;
            return super.getGameAction(key);
        } catch (Exception ignore) {
            return -1;
        }
    }

    private final boolean isDigitKey(int c) {
        return (c >= '0' && c <= '9');
    }

    public final void keyReleased(int key) {
        if (state == 1) {
            Game.instance.keyReleased(key);
            return;
        }
        if (state == 0) {
            GameScene.instance.keyReleased(key);
        }
    }

    public final void hideNotify() {
        // Game states 1 and 3 are interrupted by switching back to GameScene at screen 13; other
        // game states keep running when the canvas is hidden.
        if (state == 1 && (Game.instance.state == 1 || Game.instance.state == 3)) {
            setState((byte) 0);
            GameScene.instance.setScreen((byte) 13);
        }
    }

    public final void showNotify() {
        // Resetting the timestamp keeps the time spent hidden out of the next frame's pacing.
        lastFrameTime = System.currentTimeMillis();
    }

    public final void paint(Graphics g) {
        g.setColor(0x00000000);
        g.fillRect(0, 0, 240, 340);

        if (state == 1) {
            Game.instance.update();
            Game.instance.draw();
        } else if (state == 0) {
            GameScene.instance.render();
        }

        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Wake the game loop waiting in run()
        synchronized (this) {
            try {
                this.notify();
            } catch (Exception ignore) {}
        }
    }

    /**
     * The thread blocks in wait until paint or destroyApp notifies it, so no frames advance while
     * paint is not called.
     */
    public final void run() {
        lastFrameTime = System.currentTimeMillis();
        // The loop ends once destroyApp clears running.
        while (running) {
            loopThread.setPriority(Thread.MAX_PRIORITY);
            synchronized (this) {
                // repaint is requested while the monitor is held, so paint's synchronized block
                // cannot run until wait releases the monitor. This means the notify cannot arrive
                // before the thread is waiting.
                repaint(0, 0, canvasWidth, canvasHeight + 20);
                try {
                    this.wait();
                } catch (Exception ignore) {
                }
            }

            // Pace frames to about 50 ms each
            frameTime = System.currentTimeMillis();
            // For example, a frame that took 20 ms sleeps 30 ms, and one that took 70 ms is
            // clamped to 1 ms.
            sleepTime = 50L - (frameTime - lastFrameTime);
            if (sleepTime < 1) sleepTime = 1L;

            // The next frame is measured from the expected wake time, not from when the wait
            // returned.
            lastFrameTime = frameTime + sleepTime;

            try {
                Thread.sleep(sleepTime);
            } catch (Exception e) {
            }
        }
    }

    public final void clearBuffer(int color) {
        bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight + 20);
        bufferGraphics.setColor(color);
        bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight + 20);
    }
}
