import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Cell {
    public byte kind;
    public byte left;
    public byte top;
    public byte right;
    public byte bottom;
    public byte row;
    public byte col;
    public byte slot;
    public byte frame;
    public byte direction;
    public Cell nextCell;
    public Cell prevCell = null;
    public byte gridIndex;
    public byte prevLeft;
    public byte prevTop;
    public byte prevRight;
    public byte prevBottom;
    public boolean dirty;

    public Cell() {
        nextCell = null;
    }

    public final void computeRow() {
        // The row is top divided by bandSize, truncated: with bandSize 15, top 45 or 59 gives
        // row 3.
        row = (byte) (top / Game.bandSize);
    }

    /**
     * Both current and previous bounds are set to the same values, so the cell starts with no
     * movement delta and is not dirty.
     */
    public final void setBounds(byte left, byte top, byte right, byte bottom) {
        dirty = false;
        this.left = left;
        prevLeft = left;
        this.top = top;
        prevTop = top;
        this.right = right;
        prevRight = right;
        this.bottom = bottom;
        prevBottom = bottom;
        // Kind 5 keeps its grid counterpart in sync
        if (kind == (byte) 5) {
            // Kind 5 cells require units[gridIndex] to exist; the grid entry gets identical
            // bounds.
            Cell cell = Game.instance.units[gridIndex];
            cell.left = left;
            cell.prevLeft = left;
            cell.top = top;
            cell.prevTop = top;
            cell.right = right;
            cell.prevRight = right;
            cell.bottom = bottom;
            cell.prevBottom = bottom;
        }
        Game.instance.onCellMoved(this);
    }

    public final void drawRegion(Graphics graphics, Image[][] imageArray, int imgIndex, int sx, int sy, int w, int h, int angle, int dx, int dy) {
        Image img = imageArray[0][imgIndex];
        // Width and height are clipped to the image edge so drawRegion never reads past the image;
        // sx and sy are assumed in range.
        if (sx + w > img.getWidth()) {
            w = img.getWidth() - sx;
        }
        if (sy + h > img.getHeight()) {
            h = img.getHeight() - sy;
        }
        graphics.setClip(0, 0, 240, 300);
        int transform = 0;
        if (angle != 0) {
            // Any nonzero angle selects transform 2, the horizontal mirror; other rotations are
            // not supported.
            transform = 2;
        }
        // Anchor 20 is TOP|LEFT.
        graphics.drawRegion(img, sx, sy, w, h, transform, dx, dy, 20);
    }
}
