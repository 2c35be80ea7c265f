/**
 * Fixed-size table of SpriteFrame entries; indexes at or past count are ignored on write and read
 * as 0.
 */
public final class ItemTable {
    public SpriteFrame[] entries;
    public byte count;

    public ItemTable(final byte c, final byte cp, final byte rp) {
        this.entries = new SpriteFrame[c];
        this.count = c;
    }

    public final void setEntry(final int i, final byte d, final byte f, final byte flip) {
        if (i < this.count) {
            SpriteFrame f2;
            this.entries[i] = f2 = new SpriteFrame();
            f2.id = d;
            f2.offsetX = f;
            f2.offsetY = flip;
        }
    }

    public final void setEntryWithKind(final byte cp, final int i, final byte d, final byte f, final byte flip) {
        this.setEntry(i, d, f, flip);
        // Unlike setEntry this has no range guard: an index at or past count throws.
        this.entries[i].kind = cp;
    }

    public final byte getValue(final int i) {
        if (i < this.count) {
            return this.entries[i].id;
        }
        return 0;
    }
}
