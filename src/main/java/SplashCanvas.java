/*
 * Shows a start-up logo on a fixed 240 by 300 layout, in one of two modes chosen by the factory
 * methods. createSplash animates a wipe across the logo on its own thread by lowering scrollX and
 * repainting, then calls the midlet's showGame and startApp. createSplashWithText shows the logo
 * and two text lines for three seconds and then ends the midlet. paint reads scrollX to pick which
 * phase of the animation to draw, and Integer.MIN_VALUE marks the text mode.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public final class SplashCanvas extends Canvas implements Runnable {
    private int pWidth = 240;
    private int pHeight = 300;
    private int centerX = pWidth >> 1;
    private int centerY = pHeight >> 1;
    /**
     * Logo geometry comes from the second image: its top 35 pixels are the logo strip, and
     * logoBandHeight is whatever lies below it.
     */
    private int logoRight;
    private int logoLeft;
    private int logoTop;
    private int logoBandHeight;
    private Image logoFrame0;
    private Image logoFrame1;
    private String line1;
    private String line2;
    private GameMidlet midlet;
    private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Left edge of the moving wipe; it starts at pWidth and falls by 20 per animation tick.
     */
    private int scrollX;
    /**
     * Static, so once a text splash exists, every instance ends the midlet on a key press.
     */
    private static boolean timedMode;

    static {
        timedMode = false;
    }

    public final void keyPressed(int keyCode) {
        // In text mode any key ends the midlet early; run also calls this after three seconds.
        if (timedMode) {
            this.midlet.notifyDestroyed();
        }
    }

    public static final Canvas createSplash(GameMidlet midlet) {
        SplashCanvas canvas = new SplashCanvas(midlet, null, null);
        new Thread(canvas).start();
        return canvas;
    }

    public static final Canvas createSplashWithText(GameMidlet midlet, String text1, String text2) {
        SplashCanvas canvas = new SplashCanvas(midlet, text1, text2);
        // Marker that makes paint draw the finished logo and the extra text instead of animating.
        canvas.scrollX = Integer.MIN_VALUE;
        timedMode = true;
        new Thread(canvas).start();
        return canvas;
    }

    private SplashCanvas(GameMidlet midlet, String text1, String text2) {
        scrollX = pWidth;
        this.setFullScreenMode(true);

        try {
            this.logoFrame0 = Image.createImage("/image/logo/mf0");
            this.logoFrame1 = Image.createImage("/image/logo/mf1");
        } catch (Exception e) {
        }

        this.logoBandHeight = logoFrame1.getHeight() - 35;
        // The 35-pixel logo strip is centred vertically: its top is at centerY - 17, which is 133
        // here.
        this.logoTop = centerY - 17;
        this.logoLeft = centerX - (logoFrame1.getWidth() >> 1);
        this.logoRight = (logoLeft + logoFrame1.getWidth()) - 10;
        this.line1 = text1;
        this.line2 = text2;
        this.midlet = midlet;
    }

    public final void run() {
        long startTime;

        if (!timedMode) {
            scrollX = pWidth;
            repaint();

            // The loop ends once scrollX drops below -centerX; from 240 in steps of 20 that takes
            // 19 ticks of 80 ms, counted only while the canvas is shown.
            while (scrollX >= -centerX) {
                try {
                    Thread.sleep(80L);
                } catch (InterruptedException e) {
                }

                if (isShown()) {
                    // Repaints only the logo strip and the band below it.
                    repaint(0, logoTop, pWidth, 35 + logoBandHeight);
                    scrollX -= 20;
                }
            }

            startTime = System.currentTimeMillis();
            midlet.showGame();
            // Waits so that at least one second passes from the start of showGame to startApp.
            long elapsed = System.currentTimeMillis() - startTime;
            if (elapsed < 1000L) {
                try {
                    Thread.sleep(1000L - elapsed);
                } catch (InterruptedException e) {
                }
            }

            try {
                midlet.startApp();
            } catch (MIDletStateChangeException e) {
            }
        } else {
            startTime = System.currentTimeMillis();
            // Spins for three seconds without sleeping, then ends the midlet through keyPressed.
            while (System.currentTimeMillis() - startTime < 3000L) {
            }

            keyPressed(0);
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, pWidth, pHeight + 20);
        g.drawImage(logoFrame0, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);

        if (line1 != null) {
            g.setColor(0xFFFFFF);
            g.setFont(font);
            // The text lines sit near the bottom, with bottom edges at 300 - 37 - 5 = 258 and 266.
            g.drawString(line1, centerX, (pHeight - (centerY >> 2)) - 5, Graphics.BOTTOM | Graphics.HCENTER);

            if (line2 != null) {
                g.drawString(line2, centerX, (pHeight - (centerY >> 2)) + 3, Graphics.BOTTOM | Graphics.HCENTER);
            }

            if (scrollX == Integer.MIN_VALUE) {
                g.drawString("", centerX, centerY >> 2, Graphics.TOP | Graphics.HCENTER);
                g.drawString("(C) 2006 Example Games Ltd.", centerX, (centerY >> 2) + 15, Graphics.TOP | Graphics.HCENTER);
            }
        }

        g.setClip(0, logoTop, pWidth, 35);
        // First phase: while the wipe is right of the logo's left edge, a 40-pixel slice of the
        // image follows scrollX, and the logo shows between scrollX + 38 and logoRight.
        if (scrollX >= logoLeft) {
            g.clipRect(scrollX + 38, logoTop, logoRight - (scrollX + 38), 35);
            g.drawImage(logoFrame1, centerX, logoTop, Graphics.TOP | Graphics.HCENTER);
            g.setClip(0, logoTop, pWidth, 35);
            g.clipRect(scrollX, logoTop, 40, 35);
            g.drawImage(logoFrame1, scrollX, logoTop, Graphics.TOP | Graphics.LEFT);
        } else {
            if (scrollX == Integer.MIN_VALUE) {
                g.drawImage(logoFrame1, centerX, logoTop, Graphics.TOP | Graphics.HCENTER);
            } else if (logoLeft - scrollX < centerX) {
                g.drawImage(logoFrame1, centerX, logoTop, Graphics.TOP | Graphics.HCENTER);

                // With no band below the logo, scrollX jumps past this phase.
                if (logoBandHeight == 0) {
                    scrollX -= centerX;
                } else {
                    g.setColor(0xFFFFFF);
                    // The clip limits the redraw to the band between the two lines, so the band is
                    // uncovered from the centre outward.
                    g.setClip(centerX - (logoLeft - scrollX), logoTop + 35, 1 + ((logoLeft - scrollX) << 1), logoBandHeight);
                    g.fillRect(centerX - (logoLeft - scrollX), logoTop + 35, 1, logoBandHeight);
                    g.fillRect(centerX + (logoLeft - scrollX), logoTop + 35, 1, logoBandHeight);
                    g.drawImage(logoFrame1, centerX, logoTop, Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                // Final phase: the whole logo with its band.
                g.setClip(0, logoTop, pWidth, 35 + logoBandHeight);
                g.drawImage(logoFrame1, centerX, logoTop, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }
}
