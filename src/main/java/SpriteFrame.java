/**
 * One entry of an ItemTable: a sheet frame or effect id in dx, its x and y offsets in dy and
 * frame, and kind 0 for a sheet frame or another value for an effect.
 */
public final class SpriteFrame {
    public byte dx;
    public byte dy;
    public byte frame;
    public byte kind;
}
