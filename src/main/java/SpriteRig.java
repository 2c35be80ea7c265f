/**
 * Groups an ItemTable per part with an AnimTable and a Cycler over it. The table holds one part in
 * mode 0, otherwise count parts. The parts array always gets count slots. tick advances the
 * Cycler, and getCurrentCount and getCurrentId read the AnimTable entry at the Cycler's index.
 * setPart must fill a slot before setPartFrame, setPartState or applyAnimation use it.
 */
public final class SpriteRig {

    public byte partCount;
    public byte startRow;
    public byte startCol;
    public byte width, height;
    public Cycler animator;
    public AnimTable animTable;
    public ItemTable[] parts;

    public SpriteRig(byte mode, byte startRowArg, byte startColArg, byte count) {
        this.startRow = startRowArg;
        this.startCol = startColArg;
        if (mode == 0) {
            this.partCount = 1;
        } else {
            this.partCount = count;
        }
        this.animTable = new AnimTable(this.partCount, this.startRow, this.startCol);
        this.animator = new Cycler(this.animTable);
        this.parts = new ItemTable[count];
    }
    public final void setPart(int index, byte count, byte row, byte col) { 
        parts[index] = new ItemTable(count, row, col);
    }
    public final void setPartFrame(int index, int entry, byte id, byte offsetX, byte offsetY) {
        parts[index].setEntry(entry, id, offsetX, offsetY);
    }
    public final void setPartState(byte kind, int index, int entry, byte id, byte offsetX, byte offsetY) {
        parts[index].setEntryWithKind(kind, entry, id, offsetX, offsetY);
    }
    public final void applyAnimation(byte index, byte a, byte b, byte c, byte hold) {
        // The arguments are reordered: hold goes before a, b and c.
        animTable.apply(index, parts[index], hold, a, b, c);
    }
    public final void setPartAt(int index, ItemTable part) {
        parts[index] = part;
    }
    public final void tick() {
        animator.step();
    }
    public final ItemTable getRootPart() {
        return parts[0];
    }
    public final byte getCurrentCount() {
        return animTable.getEntry(animator.index).count;
    }
    public final byte getCurrentId(int valueIndex) {
        return animTable.getEntry(animator.index).getId(valueIndex);
    }
}
