/**
 * A scene's map: columns by rows of 16 by 8 tiles whose bits 1 and 2 block the two positions of a
 * tile, and the level cells that stand on it.
 */
public final class TileMap {
    public Actor[] cells;
    public byte columns;
    public byte rows;
    public byte[] tiles;
    public byte fixedCount;
    public byte dynamicCount;
    public byte extraCount;

    public final byte tileAt(byte x, byte y) {
        // Tiles are stored row by row. With 16 columns, x 3, y 2 is index 2 * 16 + 3 = 35. x and y
        // are not checked here, so callers keep them inside the map.
        return this.tiles[y * this.columns + x];
    }

    /**
     * An item whose argCount has high nibble 4 shows cell n with the look in its extra byte; high
     * nibble 5 takes the cell away. Items without either leave the cell as it is.
     */
    public final void refreshSlot(Item item, int n) {
        if (item == null) {
            return;
        }
        // The mode is the high nibble of argCount, so 0x45 gives mode 4.
        int mode = (item.argCount & 0xF0) >> 4;
        if (mode == 4 || mode == 5) {
            this.cells[n].spriteId = item.extra;
            // Both modes set the look; only the dirty flag tells a shown cell from one taken away.
            this.cells[n].dirty = mode == 5;
        }
    }
}
