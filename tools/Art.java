import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the placeholder art under src/main/resources: the bitmap fonts (PNG atlas and the .bin
 * metrics BitmapFont.loadMetrics reads), the logo, the gauges, the effect sheet, the character
 * sheets with their geometry (.dat, as SpriteLoader.loadImageInfo reads it) and the object sheet.
 * Run from the project root: java tools/Art.java
 *
 * Geometry rows the data generator (tools/data.py) refers to:
 *   NAME_ch.dat     row facing * 7 + pose; poses 0 stand, 1 and 2 walk, 3 hurt, 4 wind-up,
 *                   5 strike, 6 push; facing 0 front, 1 back. Boss sheet (jason_right): 0 body,
 *                   1 body attacking, 2 body hurt, 3 open hand, 4 fist, 5 slam.
 *   NAME_eff.dat    0 slash, 1 wide slash, 2 orb, 3 beam.
 *   effect_all.dat  0 shadow, 1 to 6 hit bursts, 7 sparkle, 8 fire, 9 glow, 10 to 13 beams.
 *   obj sheet       frame n is the 16 by 16 square at column n % 8, row n / 8: 0 crate, 1 door,
 *                   2 lever off, 3 lever on, 4 chest, 5 plate, 6 fire mark, 7 sign, 8 pillar,
 *                   9 gem, 10 crate lit.
 */
public class Art {
    static final String RES = "src/main/resources/";

    public static void main(String[] args) throws Exception {
        font("fonts/fl", new Font("DejaVu Sans", Font.BOLD, 13));
        font("fonts/fs", new Font("DejaVu Sans", Font.BOLD, 10));
        logo();
        gauges();
        effects();
        int[] colors = { 0x3060E0, 0x20A060, 0xD0D0F0, 0xC08030, 0xA040C0 };
        String[] players = { "wol", "night", "ice", "cyc", "mag" };
        for (int i = 0; i < players.length; ++i) character(players[i], colors[i], false);
        String[] enemies = { "mar", "ami", "sen", "death", "pyro", "sam" };
        int[] enemyColors = { 0xC03030, 0xE07020, 0x808080, 0x303030, 0xFF5000, 0x6060A0 };
        for (int i = 0; i < enemies.length; ++i) character(enemies[i], enemyColors[i], true);
        boss();
        objects();
    }

    static BufferedImage image(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static Graphics2D g(BufferedImage img, boolean smooth) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, smooth ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        return g;
    }

    static void png(BufferedImage img, String path) throws IOException {
        File f = new File(RES + path);
        f.getParentFile().mkdirs();
        ImageIO.write(img, "png", f);
    }

    static void bytes(byte[] b, String path) throws IOException {
        File f = new File(RES + path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(b);
        out.close();
    }

    /** Geometry file: width, row count, then x, y, w, h per row. */
    static void geometry(String path, int width, int[][] rows) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(width);
        out.write(rows.length);
        for (int[] r : rows) for (int v : r) out.write(v);
        bytes(out.toByteArray(), path);
    }

    static final String EXTENDED = "ÀÁÂÄÇÈÉÊËÌÍÎÏÑÒÓÔÖÙÚÛÜÝČĎĚŇŘŠŤŮŽ¡¿";

    /** Glyphs 32..95 then the extended capitals, laid out as BitmapFont.loadMetrics places them. */
    static void font(String name, Font font) throws IOException {
        int ascii = 64;
        String chars = "";
        for (int c = 32; c < 32 + ascii; ++c) chars += (char) c;
        chars += EXTENDED;
        int total = chars.length();
        BufferedImage probe = image(1, 1);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        // The row is as tall as the accented capitals above the baseline and the descenders below.
        java.awt.geom.Rectangle2D box = font.createGlyphVector(probe.createGraphics().getFontRenderContext(), EXTENDED + "QJ,").getVisualBounds();
        int base = (int) Math.ceil(-box.getY());
        int height = base + (int) Math.ceil(box.getY() + box.getHeight());
        int[] w = new int[total];
        for (int i = 0; i < total; ++i) w[i] = Math.max(1, fm.charWidth(chars.charAt(i)) - 1);
        int atlasW = 240;
        int[] gx = new int[total];
        int[] rowOf = new int[total];
        int cur = 0, row = 0;
        for (int i = 0; i < total; i++) {
            gx[i] = cur;
            rowOf[i] = row;
            if (i != 0) cur += w[i];
            if (cur > atlasW) {
                --i;
                cur = 0;
                ++row;
            }
        }
        int rows = row + 1;
        BufferedImage img = image(atlasW, rows * height);
        Graphics2D g = g(img, false);
        g.setFont(font);
        g.setColor(Color.WHITE);
        for (int i = 1; i < total; ++i) {
            g.setClip(gx[i], rowOf[i] * height, w[i], height);
            g.drawString(String.valueOf(chars.charAt(i)), gx[i], rowOf[i] * height + base);
        }
        png(img, name + ".png");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ascii);
        out.write(EXTENDED.length());
        out.write(EXTENDED.length());
        out.write(rows);
        for (int r = 0; r < rows; ++r) out.write(height);
        for (int i = 0; i < total; ++i) out.write(w[i]);
        // Each composed entry draws extended atlas glyph n alone: its code as UTF-8, glyph 0x80 + n, none.
        for (int n = 0; n < EXTENDED.length(); ++n) {
            byte[] utf = String.valueOf(EXTENDED.charAt(n)).getBytes("UTF-8");
            out.write(utf[0]);
            out.write(utf[1]);
            out.write(0x80 + n);
            out.write(0);
        }
        bytes(out.toByteArray(), name + ".bin");
    }

    static void logo() throws IOException {
        BufferedImage a = image(180, 120);
        Graphics2D g = g(a, true);
        g.setColor(new Color(0x203060));
        g.fillOval(10, 0, 160, 120);
        g.setColor(new Color(0x4070C0));
        g.fillOval(40, 20, 100, 80);
        png(a, "image/logo/mf0");
        BufferedImage b = image(160, 50);
        g = g(b, true);
        g.setColor(new Color(0xF0C040));
        g.fillRoundRect(0, 0, 160, 35, 12, 12);
        g.setColor(new Color(0x802000));
        for (int i = 0; i < 6; ++i) g.fillRect(12 + i * 24, 8, 16, 19);
        g.setColor(new Color(0xF0F0F0));
        g.fillRect(20, 40, 120, 4);
        png(b, "image/logo/mf1");
    }

    static void gauges() throws IOException {
        BufferedImage fill = image(60, 6);
        Graphics2D g = g(fill, false);
        g.setColor(new Color(0xE03020));
        g.fillRect(1, 1, 58, 4);
        g.setColor(new Color(0xFF9080));
        g.fillRect(1, 1, 58, 1);
        png(fill, "image/ui/gauge.png");
        BufferedImage frame = image(60, 6);
        g = g(frame, false);
        g.setColor(new Color(0x402020));
        g.fillRect(0, 0, 60, 6);
        g.setColor(Color.WHITE);
        g.drawRect(0, 0, 59, 5);
        png(frame, "image/ui/gauge_2.png");
    }

    static void burst(Graphics2D g, int x, int y, int size, Color c) {
        g.setColor(c);
        int m = size / 2;
        g.setStroke(new BasicStroke(2));
        g.drawLine(x, y + m, x + size - 1, y + m);
        g.drawLine(x + m, y, x + m, y + size - 1);
        g.drawLine(x + 2, y + 2, x + size - 3, y + size - 3);
        g.drawLine(x + size - 3, y + 2, x + 2, y + size - 3);
    }

    static void effects() throws IOException {
        BufferedImage img = image(128, 64);
        Graphics2D g = g(img, true);
        int[][] rows = new int[14][];
        g.setColor(new Color(0, 0, 0, 110));
        g.fillOval(0, 0, 16, 6);
        rows[0] = new int[] { 0, 0, 16, 6 };
        Color[] hit = { Color.WHITE, Color.YELLOW, Color.ORANGE, Color.RED, Color.CYAN, Color.MAGENTA };
        for (int i = 0; i < 6; ++i) {
            burst(g, 16 + i * 16, 0, 16, hit[i]);
            rows[1 + i] = new int[] { 16 + i * 16, 0, 16, 16 };
        }
        g.setColor(new Color(0xFFFFA0));
        g.fillOval(4, 20, 8, 8);
        rows[7] = new int[] { 0, 16, 16, 16 };
        g.setColor(new Color(0xFF6010));
        g.fillPolygon(new int[] { 16, 24, 32 }, new int[] { 32, 16, 32 }, 3);
        g.setColor(new Color(0xFFD020));
        g.fillPolygon(new int[] { 20, 24, 28 }, new int[] { 32, 22, 32 }, 3);
        rows[8] = new int[] { 16, 16, 16, 16 };
        g.setColor(new Color(80, 200, 255, 160));
        g.fillOval(32, 16, 16, 16);
        rows[9] = new int[] { 32, 16, 16, 16 };
        for (int i = 0; i < 4; ++i) {
            g.setColor(new Color(255, 40 * i, 40, 200));
            g.fillRect(48 + i * 16, 20, 16, 8);
            rows[10 + i] = new int[] { 48 + i * 16, 16, 16, 16 };
        }
        png(img, "image/effect/effect_all");
        geometry("imginfo/effect_all.dat", 128, rows);
    }

    /** Poses per facing: stand, walk A, walk B, hurt, wind-up, strike, push. */
    static void figure(Graphics2D g, int x, int y, int pose, boolean back, Color body, boolean enemy) {
        int cx = x + 12;
        int lean = pose == 6 ? -3 : pose == 3 ? 2 : 0;
        int legA = pose == 1 ? -3 : pose == 2 ? 3 : 0;
        g.setColor(body.darker());
        g.fillRect(cx - 5 + legA, y + 20, 4, 9);
        g.fillRect(cx + 1 - legA, y + 20, 4, 9);
        g.setColor(pose == 3 ? Color.RED : body);
        g.fillRoundRect(cx - 6 + lean, y + 9, 12, 13, 4, 4);
        g.setColor(enemy ? new Color(0x80C060) : new Color(0xF0C8A0));
        g.fillOval(cx - 5 + lean, y + 1, 10, 10);
        if (!back) {
            g.setColor(Color.BLACK);
            g.fillRect(cx - 4 + lean, y + 4, 2, 2);
            g.fillRect(cx + lean, y + 4, 2, 2);
        } else {
            g.setColor(body.darker().darker());
            g.fillOval(cx - 5 + lean, y + 1, 10, 6);
        }
        g.setColor(body.brighter());
        if (pose == 4) {
            g.fillRect(cx + 4, y + 5, 3, 8);
        } else if (pose == 5) {
            g.fillRect(cx - 11, y + 12, 8, 3);
        } else if (pose == 6) {
            g.fillRect(cx - 12, y + 10, 9, 3);
            g.fillRect(cx - 12, y + 15, 9, 3);
        } else {
            g.fillRect(cx - 8 + lean, y + 10, 3, 9);
            g.fillRect(cx + 5 + lean, y + 10, 3, 9);
        }
    }

    static void character(String name, int rgb, boolean enemy) throws IOException {
        BufferedImage img = image(96, 120);
        Graphics2D g = g(img, true);
        int[][] rows = new int[14][];
        for (int facing = 0; facing < 2; ++facing) {
            for (int pose = 0; pose < 7; ++pose) {
                int idx = facing * 7 + pose;
                int x = (idx % 4) * 24, y = (idx / 4) * 30;
                figure(g, x, y, pose, facing == 1, new Color(rgb), enemy);
                rows[idx] = new int[] { x, y, 24, 30 };
            }
        }
        png(img, "image/ch/" + name + "_ch");
        geometry("imginfo/" + name + "_ch.dat", 96, rows);
        BufferedImage eff = image(64, 48);
        g = g(eff, true);
        g.setStroke(new BasicStroke(3));
        g.setColor(new Color(0xFFFFFF));
        g.drawArc(0, 0, 24, 16, 90, 180);
        g.setColor(new Color(rgb).brighter());
        g.drawArc(24, 0, 40, 16, 90, 180);
        g.fillOval(0, 16, 12, 12);
        g.fillRect(16, 20, 32, 4);
        png(eff, "image/ch/" + name + "_eff");
        geometry("imginfo/" + name + "_eff.dat", 64, new int[][] { { 0, 0, 24, 16 }, { 24, 0, 40, 16 }, { 0, 16, 12, 12 }, { 16, 16, 32, 12 } });
    }

    static void boss() throws IOException {
        BufferedImage img = image(112, 96);
        Graphics2D g = g(img, true);
        Color[] tone = { new Color(0x602060), new Color(0x902090), new Color(0xC03030) };
        for (int i = 0; i < 3; ++i) {
            int x = (i % 2) * 56, y = (i / 2) * 48;
            g.setColor(tone[i]);
            g.fillOval(x + 2, y + 2, 52, 44);
            g.setColor(Color.YELLOW);
            g.fillOval(x + 14, y + 14, 8, 6);
            g.fillOval(x + 34, y + 14, 8, 6);
            g.setColor(Color.BLACK);
            g.fillRect(x + 16, y + (i == 1 ? 28 : 32), 24, i == 1 ? 10 : 4);
        }
        for (int i = 0; i < 3; ++i) {
            int x = 56 + (i % 2) * 28, y = 48 + (i / 2) * 24;
            g.setColor(new Color(0x804080));
            if (i == 0) g.fillRoundRect(x + 2, y + 2, 24, 20, 6, 6);
            else if (i == 1) g.fillOval(x + 4, y + 2, 20, 20);
            else g.fillRect(x + 2, y + 10, 24, 12);
        }
        png(img, "image/ch/jason_right_ch");
        geometry("imginfo/jason_right_ch.dat", 112, new int[][] { { 0, 0, 56, 48 }, { 56, 0, 56, 48 }, { 0, 48, 56, 48 }, { 56, 48, 28, 24 }, { 84, 48, 28, 24 }, { 56, 72, 28, 24 } });
        BufferedImage eff = image(64, 32);
        g = g(eff, true);
        g.setColor(new Color(0xFF40FF));
        g.drawOval(0, 0, 32, 16);
        g.fillRect(32, 0, 32, 8);
        g.fillOval(0, 16, 12, 12);
        g.setColor(Color.RED);
        g.fillRect(16, 16, 16, 9);
        png(eff, "image/ch/jason_right_eff");
        geometry("imginfo/jason_right_eff.dat", 64, new int[][] { { 0, 0, 32, 16 }, { 32, 0, 32, 8 }, { 0, 16, 12, 12 }, { 16, 16, 16, 9 } });
    }

    static void objects() throws IOException {
        BufferedImage a = image(128, 32);
        Graphics2D g = g(a, true);
        // 0 crate
        g.setColor(new Color(0xA06020)); g.fillRect(1, 2, 14, 13);
        g.setColor(new Color(0x603010)); g.drawRect(1, 2, 13, 12); g.drawLine(1, 2, 14, 14);
        // 1 door
        g.setColor(new Color(0x704020)); g.fillRect(18, 0, 12, 16);
        g.setColor(Color.YELLOW); g.fillRect(27, 8, 2, 2);
        // 2 lever off, 3 lever on
        g.setColor(Color.GRAY); g.fillRect(36, 12, 8, 4); g.fillRect(52, 12, 8, 4);
        g.setColor(Color.RED); g.drawLine(40, 12, 35, 3); g.setColor(Color.GREEN); g.drawLine(56, 12, 61, 3);
        // 4 chest
        g.setColor(new Color(0xC09020)); g.fillRect(65, 5, 14, 10);
        g.setColor(new Color(0x604010)); g.drawRect(65, 5, 13, 9);
        // 5 plate
        g.setColor(new Color(0x8080A0)); g.fillOval(80, 8, 16, 7);
        // 6 fire mark
        g.setColor(new Color(0xFF4000)); g.fillPolygon(new int[] { 98, 104, 110 }, new int[] { 15, 2, 15 }, 3);
        // 7 sign
        g.setColor(new Color(0xD0B080)); g.fillRect(113, 2, 14, 8); g.setColor(new Color(0x604010)); g.fillRect(119, 10, 2, 6);
        // 8 pillar
        g.setColor(new Color(0xB0B0B0)); g.fillRect(3, 16, 10, 16);
        // 9 gem
        g.setColor(Color.CYAN); g.fillPolygon(new int[] { 24, 30, 24, 18 }, new int[] { 18, 24, 30, 24 }, 4);
        // 10 crate lit
        g.setColor(new Color(0xF0C060)); g.fillRect(33, 18, 14, 13);
        png(a, "image/obj/sheet");
        BufferedImage b = image(128, 32);
        g = g(b, true);
        g.setColor(new Color(0x40A0FF)); g.fillOval(2, 2, 12, 12);
        png(b, "image/obj/sheet_2");
    }
}
