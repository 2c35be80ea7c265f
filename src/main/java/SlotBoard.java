/**
 * Keeps up to five ItemTables that feed an AnimTable, plus a Cycler walking it; init builds all
 * three, setSlot writes a slot and applies it to the table, and currentValue reads the id at the
 * cursor.
 */
public final class SlotBoard {
    public void init(byte count, byte limit) {
        // count 0 gives one slot and any other count gives limit slots, which must not exceed the
        // five-element slots array.
        if (count == 0) {
            this.count = 1;
        } else {
            this.count = limit;
        }

        for (int i = 0; i < this.count; i++) {
            slots[i] = new ItemTable((byte)1, (byte)0, (byte)0);
        }

        grid = new AnimTable(this.count, (byte)0, (byte)0);
        cursor = new Cycler(grid);
    }

    public void setSlot(byte index, byte data, byte subtype) {
        slots[index].setEntry(0, data, (byte)0, (byte)0);
        grid.apply(index, slots[index], subtype, (byte)0, (byte)0, (byte)0);
    }

    public byte currentValue() {
        byte idx = cursor.index;
        return grid.getEntry(idx).getId(0);
    }
    public void advanceCursor() {
        cursor.step();
    }

    public AnimTable grid;

    public byte count;

    public ItemTable[] slots = new ItemTable[5];

    public Cycler cursor;
}
