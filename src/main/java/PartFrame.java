/**
 * Part sheet whose pixelRows entries hold source x, y, width and height.
 */
public final class PartFrame { 
    public byte width;
    public byte height;
    public byte[][] pixelRows;
}
