/**
 * The steps of an animation: per index the table shown, how many extra ticks it is held and its
 * offsets.
 */
public final class AnimTable {
    public byte length;
    public ItemTable[] tables;
    public byte[] holds;
    public ByteTriple[] offsets;

    public AnimTable(byte count, byte startRow, byte startCol) {
        this.length = count;
        this.tables = new ItemTable[count];
        this.holds = new byte[count];
        this.offsets = new ByteTriple[count];
        // Every step gets its offset triple up front so apply can write into it. A step never
        // applied keeps a null table and a hold of 0.
        for (int i = 0; i < count; ++i) {
            this.offsets[i] = new ByteTriple();
        }
    }

    public final void apply(byte i, ItemTable table, byte hold, byte a, byte b, byte c) {
        this.tables[i] = table;
        this.holds[i] = hold;
        this.offsets[i].valueA = a;
        this.offsets[i].valueB = b;
        this.offsets[i].valueC = c;
    }

    public final ItemTable getEntry(byte i) {
        return this.tables[i];
    }

    public final byte framesAt(byte i) {
        return this.holds[i];
    }
}
