/**
 * Each row of pixelRows is read as source x, y, width and height.
 */
public final class PartFrame { 
    public byte offsetX;
    public byte offsetY;
    public byte[][] pixelRows;
}
