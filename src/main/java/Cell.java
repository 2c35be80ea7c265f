import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Cell {
    public byte kind;
    public byte tileX;
    public byte tileY;
    public byte subX;
    public byte subY;
    public byte row;
    public byte table;
    public byte slot;
    public byte frame;
    public byte direction;
    public Cell nextCell;
    public Cell prevCell = null;
    public byte unitIndex;
    public byte drawTileX;
    public byte drawTileY;
    public byte drawSubX;
    public byte drawSubY;
    public boolean dirty;

    public Cell() {
        nextCell = null;
    }

    public final void computeRow() {
        // The row is tileY divided by bandSize, truncated: with bandSize 15, tileY 45 or 59 gives
        // row 3.
        row = (byte) (tileY / Game.bandSize);
    }

    /**
     * Both the position and the draw position are set to the same values, so the cell starts
     * with no movement delta and is not dirty.
     */
    public final void setBounds(byte tileX, byte tileY, byte subX, byte subY) {
        dirty = false;
        this.tileX = tileX;
        drawTileX = tileX;
        this.tileY = tileY;
        drawTileY = tileY;
        this.subX = subX;
        drawSubX = subX;
        this.subY = subY;
        drawSubY = subY;
        // Kind 5 keeps its grid counterpart in sync
        if (kind == 5) {
            // Kind 5 cells require units[unitIndex] to exist; the grid entry gets identical
            // bounds.
            Cell cell = Game.instance.units[unitIndex];
            cell.tileX = tileX;
            cell.drawTileX = tileX;
            cell.tileY = tileY;
            cell.drawTileY = tileY;
            cell.subX = subX;
            cell.drawSubX = subX;
            cell.subY = subY;
            cell.drawSubY = subY;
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
        graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        int transform = Sprite.TRANS_NONE;
        if (angle != 0) {
            // Any nonzero angle selects the horizontal mirror; other rotations are not supported.
            transform = Sprite.TRANS_MIRROR;
        }
        graphics.drawRegion(img, sx, sy, w, h, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
    }
}
