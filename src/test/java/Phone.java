import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Drives the game as the phone does: frames through GameCanvas.paint, keys through GameCanvas.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;
    private static final Image screen = Image.createImage(240, 320);

    /** A new MIDlet on empty record stores, with its canvas in the menus. */
    public static GameMidlet start() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; ++i) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        GameMidlet midlet = new GameMidlet();
        GameCanvas.instance.setState((byte) 0);
        frame();
        return midlet;
    }

    public static void frame() {
        GameCanvas.instance.paint(screen.getGraphics());
    }

    public static void frames(int n) {
        for (int i = 0; i < n; ++i) {
            frame();
        }
    }

    public static void press(int key) {
        GameCanvas.instance.keyPressed(key);
        GameCanvas.instance.keyReleased(key);
        frame();
    }

    /** English on the first screen, then new game: scene 0 with its intro played out. */
    public static Game newGame() throws Exception {
        start();
        press(FIRE);
        press(FIRE);
        settle();
        return Game.instance;
    }

    /** Plays frames until no script runs, closing each text or panel with fire. */
    public static void settle() {
        for (int i = 0; i < 400 && (Game.instance.state != 1 || Game.instance.events.state != 0); ++i) {
            if (Game.instance.state == 3) {
                GameCanvas.instance.keyPressed(FIRE);
            }
            frame();
        }
    }

    /** Walks one step in dir (the key for it), frames until the step is done. */
    public static void walk(int key) {
        GameCanvas.instance.keyPressed(key);
        GameCanvas.instance.keyReleased(key);
        frames(4);
    }

    /** The player's position in half steps, x then y. */
    public static int[] at(Cell c) {
        return new int[] { c.left * 2 + c.right / 8, c.top * 2 + c.bottom / 4 };
    }

    /** Stands the player at half-step position x, y (x + y even). */
    public static void place(int x, int y) {
        Game.instance.player.setBounds((byte) (x / 2), (byte) (y / 2), (byte) (x % 2 * 8), (byte) (y % 2 * 4));
    }

    /** True when text, drawn in font anchored at x, stands on some row of the screen. */
    public static boolean shows(BitmapFont font, String text, int x, int anchor) {
        Image ref = Image.createImage(240, 40);
        Graphics g = ref.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 40);
        font.drawText(g, text, x, 0, anchor);
        int[] mask = new int[240 * 40];
        ref.getRGB(mask, 0, 240, 0, 0, 240, 40);
        int lit = 0;
        for (int i = 0; i < mask.length; ++i) {
            lit += (mask[i] & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
        }
        int[] shown = new int[240 * 340];
        GameCanvas.instance.buffer.getRGB(shown, 0, 240, 0, 0, 240, 320);
        for (int y = 0; y < 300; ++y) {
            boolean all = true;
            for (int i = 0; i < mask.length && all; ++i) {
                if ((mask[i] & 0xFFFFFF) == 0xFFFFFF) {
                    all = y + i / 240 < 320 && (shown[(y + i / 240) * 240 + i % 240] & 0xFFFFFF) == 0xFFFFFF;
                }
            }
            if (all && lit > 0) {
                return true;
            }
        }
        return false;
    }

    /** True when the text box shows t, drawn where Game draws texts. */
    public static boolean showsText(StyledText t) {
        Image ref = Image.createImage(240, 320);
        Graphics g = ref.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        t.draw(g, 60, 198, (byte) 0);
        int[] mask = new int[240 * 320];
        int[] shown = new int[240 * 320];
        ref.getRGB(mask, 0, 240, 0, 0, 240, 320);
        GameCanvas.instance.buffer.getRGB(shown, 0, 240, 0, 0, 240, 320);
        int lit = 0;
        for (int i = 0; i < mask.length; ++i) {
            if ((mask[i] & 0xFFFFFF) == 0xFFFFFF) {
                ++lit;
                if ((shown[i] & 0xFFFFFF) != 0xFFFFFF) {
                    return false;
                }
            }
        }
        return lit > 0;
    }

    public static boolean menuShows(String text) {
        return shows(GameCanvas.instance.fontLarge, text, 120, Graphics.TOP | Graphics.HCENTER);
    }
}
