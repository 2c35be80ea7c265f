/**
 * The steps of an animation: per index the table shown, how many extra ticks it is held and its
 * offsets.
 */
public final class AnimTable {
    public byte length;
    public ItemTable[] tables;
    public byte[] holds;
    public ByteTriple[] frameX;

    public AnimTable(byte count, byte startRow, byte startCol) {
        this.length = count;
        this.tables = new ItemTable[count];
        this.holds = new byte[count];
        this.frameX = new ByteTriple[count];
        for (int i = 0; i < count; ++i) {
            this.frameX[i] = new ByteTriple();
        }
    }

    public final void apply(byte i, ItemTable table, byte hold, byte a, byte b, byte c) {
        this.tables[i] = table;
        this.holds[i] = hold;
        this.frameX[i].valueA = a;
        this.frameX[i].valueB = b;
        this.frameX[i].valueC = c;
    }

    public final ItemTable getEntry(byte i) {
        return this.tables[i];
    }

    public final byte framesAt(byte i) {
        return this.holds[i];
    }
}
