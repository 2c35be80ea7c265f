/**
 * Fixed-size list of sprite frame entries, each holding an id, a pixel offset and, through
 * setEntryWithKind, a kind; setEntry creates the entry object and ignores indexes at or above
 * count.
 */
public final class ItemTable {
    public SpriteFrame[] entries;
    public byte count;

    public ItemTable(final byte count, final byte row, final byte col) {
        this.entries = new SpriteFrame[count];
        this.count = count;
    }

    public final void setEntry(final int i, final byte id, final byte offsetX, final byte offsetY) {
        if (i < this.count) {
            SpriteFrame entry = new SpriteFrame();
            this.entries[i] = entry;
            entry.id = id;
            entry.offsetX = offsetX;
            entry.offsetY = offsetY;
        }
    }

    public final void setEntryWithKind(final byte kind, final int i, final byte id, final byte offsetX, final byte offsetY) {
        this.setEntry(i, id, offsetX, offsetY);
        this.entries[i].kind = kind;
    }

    /**
     * An index at or above count returns id 0.
     */
    public final byte getId(final int i) {
        if (i < this.count) {
            return this.entries[i].id;
        }
        return 0;
    }
}
