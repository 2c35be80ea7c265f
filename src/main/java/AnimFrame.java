/**
 * One frame of a character animation: hit data for attack frames, then the parts drawn, each an
 * x offset, a y offset, the image set and the row of that set's geometry.
 */
public final class AnimFrame {
    // data[0] hit shape, [1] trigger, [2] value, [4] and [5] effect offsets.
    public byte dataLength;
    /**
     * Holds dataLength bytes. Player.update takes a frame of animation 3 with dataLength above 0
     * as the frame that strikes.
     */
    public byte[] data;
    public byte dx;
    public byte rowCount;
    public byte[] offsets;
    public byte[] partIndex;
    public byte[] rowIndex;
    public byte[] colIndex;
    public boolean mirrored;
}
