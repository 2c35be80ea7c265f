/**
 * Holder linking a group and index to a state and frame table.
 */
public final class SpriteRef {

    public byte groupId;
    public byte index;
    public byte state;
    public ItemTable frameData;
}
