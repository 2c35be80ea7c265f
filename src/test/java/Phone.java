import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Drives the game as the phone does: frames through GameCanvas.paint, keys through GameCanvas.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;
    /**
     * Each frame paints into this 240 by 320 image. The checks read the canvas's own buffer
     * instead.
     */
    private static final Image screen = Image.createImage(240, 320);

    /** A new MIDlet on empty record stores, with its canvas in the menus. */
    public static GameMidlet start() throws Exception {
        // Deleting every store makes each start a first run, with no saved slot and default
        // options.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; ++i) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        GameMidlet midlet = new GameMidlet();
        // State 0 is the menus. One frame paints them so there is something to check.
        GameCanvas.instance.setState((byte) 0);
        frame();
        return midlet;
    }

    public static void frame() {
        // paint is called directly, one frame per call, without the canvas's loop thread.
        GameCanvas.instance.paint(screen.getGraphics());
    }

    public static void frames(int n) {
        for (int i = 0; i < n; ++i) {
            frame();
        }
    }

    public static void press(int key) {
        // The key is released at once, and then one frame handles it and draws the result.
        GameCanvas.instance.keyPressed(key);
        GameCanvas.instance.keyReleased(key);
        frame();
    }

    /** English on the first screen, then new game: scene 0 with its intro played out. */
    public static Game newGame() throws Exception {
        start();
        // The first fire picks English and the second picks New Game.
        press(FIRE);
        press(FIRE);
        settle();
        return Game.instance;
    }

    /** Plays frames until no script runs, closing each text or panel with fire. */
    public static void settle() {
        // This stops once play (state 1) runs with no script (events state 0), or after 400
        // frames. State 3 waits on a key, so fire is pressed there.
        for (int i = 0; i < 400 && (Game.instance.state != 1 || Game.instance.events.state != 0); ++i) {
            if (Game.instance.state == 3) {
                GameCanvas.instance.keyPressed(FIRE);
            }
            frame();
        }
    }

    /** Walks one step in dir (the key for it), frames until the step is done. */
    public static void walk(int key) {
        press(key);
        // Three frames complete a step.
        frames(3);
    }

    /** The player's position in half steps, x then y. */
    public static int[] at(Cell c) {
        // A tile holds two half steps each way, 8 sub units across and 4 down. Tile 5, 15 with
        // subX 8 and subY 0 is 11, 30.
        return new int[] { c.tileX * 2 + c.subX / 8, c.tileY * 2 + c.subY / 4 };
    }

    /** Stands the player at half-step position x, y (x + y even). */
    public static void place(int x, int y) {
        // This is the inverse of at: 11, 30 becomes tile 5, 15 with subX 8 and subY 0.
        Game.instance.player.setBounds((byte) (x / 2), (byte) (y / 2), (byte) (x % 2 * 8), (byte) (y % 2 * 4));
    }

    /** True when text, drawn in font anchored at x, stands on some row of the screen. */
    public static boolean shows(BitmapFont font, String text, int x, int anchor) {
        // The text is drawn white on black in a 40-row reference, which is then tried at every row
        // offset from 0 to 299 of the screen buffer.
        Graphics g = blank(40);
        font.drawText(g, text, x, 0, anchor);
        int[] mask = pixels(reference);
        int[] shown = pixels(GameCanvas.instance.buffer);
        for (int y = 0; y < 300; ++y) {
            if (covers(mask, shown, y)) {
                return true;
            }
        }
        return false;
    }

    /** True when the text box shows t, drawn where Game draws texts. */
    public static boolean showsText(StyledText t) {
        // 60, 198 is where Game draws texts. With a 320-row reference, only offset 0 is tried.
        t.draw(blank(320), 60, 198, (byte) 0);
        return covers(pixels(reference), pixels(GameCanvas.instance.buffer), 0);
    }

    private static Image reference;

    private static Graphics blank(int height) {
        reference = Image.createImage(240, height);
        Graphics g = reference.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, height);
        return g;
    }

    private static int[] pixels(Image image) {
        // Images are read 240 wide and at most 320 rows high.
        int h = Math.min(image.getHeight(), 320);
        int[] rgb = new int[240 * h];
        image.getRGB(rgb, 0, 240, 0, 0, 240, h);
        return rgb;
    }

    /** True when every white pixel of the reference, moved down by dy, is white on the screen too. */
    private static boolean covers(int[] mask, int[] shown, int dy) {
        int lit = 0;
        for (int i = 0; i < mask.length; ++i) {
            if ((mask[i] & 0xFFFFFF) == 0xFFFFFF) {
                ++lit;
                // A lit pixel pushed past the screen's last row fails the match.
                if (dy + i / 240 >= 320 || (shown[i + dy * 240] & 0xFFFFFF) != 0xFFFFFF) {
                    return false;
                }
            }
        }
        // A reference with no white pixel never counts as shown.
        return lit > 0;
    }

    public static boolean menuShows(String text) {
        // Menus use the large font, centred on x 120, the middle of the 240-wide screen.
        return shows(GameCanvas.instance.fontLarge, text, 120, Graphics.TOP | Graphics.HCENTER);
    }
}
