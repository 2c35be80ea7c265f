/**
 * One entry of an ItemTable: a sheet frame or effect id, its x and y offsets, and kind 0 for a
 * sheet frame or another value for an effect.
 */
public final class SpriteFrame {
    public byte id;
    public byte offsetX;
    public byte offsetY;
    /**
     * Offsets are signed bytes, so each lies between -128 and 127.
     */
    public byte kind;
}
