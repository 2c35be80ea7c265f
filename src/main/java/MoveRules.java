/**
 * Answers what blocks or occupies a map cell as a byte code: 0 for free, 1 for off the map or a
 * tile with the layer bit set, and a code from 2 to 12 taken from the cell list of the cell's row
 * band. evaluate tests a neighbouring cell chosen by a direction and the sub offsets, while
 * resolve tests the cell itself. The mode field, set by each entry point, decides which cells
 * count and which target field scanCell writes.
 */
public final class MoveRules {
    public byte evaluate(byte mode, byte x, byte y, byte subX, byte subY, byte dir) {
        // mode must be set before probeNeighbour, since scanCell reads it to accept kind 10 cells
        // and to choose the target field.
        this.mode = mode;

        // per direction: layer, dx, dy
        byte[][][] table =
        {
            {{1,-1,0},{1,-1,-1},{1,0,0},{1,0,-1}},
            {{2,0,1},{2,0,0},{2,1,1},{2,1,0}}
        };

        // Each table entry is {layer, dx, dy} and dir must be 0 to 3; with subX 8, subY 0 and dir
        // 2, set 1 gives {2,1,1}, so layer 2 is tested at (x+1, y+1).
        int setIndex = 0;

        // Any nonzero sub offset selects the second offset set, with layer 2.
        if (subX != 0 || subY != 0)
            setIndex = 1;
        // Codes above 1 are passed through unchanged, 1 returns 1, and any other value becomes 0.
        byte result;
        if ((result = probeNeighbour(table[setIndex][dir][0], x, y, table[setIndex][dir][1], table[setIndex][dir][2])) == 1) {
            return 1;
        } else if (result > 1) {
            return result;
        } else {
            return 0;
        }
    }
    /**
     * Returns 1 when the neighbour is off the map or its tile shares a bit with layer, otherwise
     * the scanCell code, which is 0 when nothing is found.
     */
    private byte probeNeighbour(byte layer, byte x, byte y, byte dx, byte dy) {
        // The sum is cast to byte, so x 127 plus 1 wraps to -128 and is caught by the bounds tests
        // below.
        byte nx = (byte)(x + dx),
             ny;
        if ((ny = (byte)(y + dy)) < 0 || ny > Game.instance.map.rows-1)
            return 1;
        if (nx < 0 || nx > (Game.instance.map.columns-1))
            return 1;

        byte tile = Game.instance.map.tileAt(nx, ny);

        // scanCell runs before the tile test, so it updates primaryTarget or secondaryTarget even
        // when the tile then makes this return 1.
        byte reach = scanCell(layer, nx, ny);
        if ((tile & layer) != 0)
            return 1;
        if (reach != 0) {
            return reach;
        }

        return 0;
    }

    /**
     * Walks the band's list from head through prevCell for size steps and looks only at cells on
     * tile (x, y); cells with nonzero subX sit on layer 1 and the others on layer 2, and only
     * cells of the requested layer become candidates.
     */
    private byte scanCell(byte layer, byte x, byte y) {
        byte found = 0;
        // Integer division picks the band list, e.g. y 13 with a bandSize of 4 gives band 3.
        byte band =  (byte)(y / Game.bandSize);

        // Slot 0 takes preferred cells (kinds other than 0, 7, 9 and 10, or kind 10 in mode 1);
        // slot 1 takes kinds 0 and 9 and a kind 7 only while empty; a later match overwrites an
        // earlier one.
        Cell[] candidates = new Cell[2];

        if (Game.instance.rowLists[band].size > 0) {
            Cell cell = Game.instance.rowLists[band].head;
            for (int i = 0; i < Game.instance.rowLists[band].size; i++) {
                if (x != cell.tileX || y != cell.tileY) {
                } else if (cell.subX != 0) {
                    if (layer == 1) {
                        if (cell.kind != 9 && cell.kind != 0 && cell.kind != 7 && cell.kind != 10 || mode == 1 && cell.kind == 10) {
                            candidates[0] = cell;
                        } else if (cell.kind != 9 && (cell.kind == 0 || cell.kind == 7)) {
                            if (candidates[1] == null && cell.kind == 7 || cell.kind == 0) {
                                candidates[1] = cell;
                            }
                        } else if (mode == 0 && cell.kind != 10 && mode != 0 && cell.kind == 10) {
                            candidates[1] = cell;
                        } else if (cell.kind == 9) {
                            candidates[1] = cell;
                        }
                    }
                    // found records every layer present on the tile, even when the requested layer
                    // keeps the cell out of the candidates.
                    found |= 1;
                } else {
                    if (layer == 2) {
                        if (cell.kind != 9 && cell.kind != 0 && cell.kind != 7 && cell.kind != 10 || mode == 1 && cell.kind == 10) {
                            candidates[0] = cell;
                        } else if (cell.kind != 9 && (cell.kind == 0 || cell.kind == 7)) {
                            if (candidates[1] == null && cell.kind == 7 || cell.kind == 0) {
                                candidates[1] = cell;
                            }
                        } else if (mode == 0 && cell.kind != 10 && mode != 0 && cell.kind == 10) {
                            candidates[1] = cell;
                        } else if (cell.kind == 9) {
                            candidates[1] = cell;
                        }
                    }
                    found |= 2;
                }

                cell = cell.prevCell;
            }

            // Slot 1 is used only when no preferred cell was seen.
            if (candidates[0] == null) {
                candidates[0] = candidates[1];
            }

            // A code comes back only when the requested layer had a cell on this tile; mode 0
            // records the chosen cell in primaryTarget, mode 2 in secondaryTarget, mode 1 in
            // neither.
            if ((found & layer) > 0 && candidates[0] != null) {
                if (this.mode == 0) {
                    primaryTarget = candidates[0];
                }
                if (this.mode == 2) {
                    secondaryTarget = candidates[0];
                }

                // Kind 0 gives 3 and kind 9 gives 2 outright; kinds 1, 2, 3, 6, 7, 8 and 5 give 4
                // to 10 only when the map cell at slot is not dirty or is hidden, otherwise they
                // fall through to 0.
                if (candidates[0].kind == 0) {
                    return 3;
                }
                if (candidates[0].kind == 1) {
                    // slot is read unsigned and is a 1-based index into the map's cells; 0 would
                    // index -1.
                    if (!Game.instance.map.cells[(candidates[0].slot&0xff)-1].dirty || Game.instance.map.cells[(candidates[0].slot&0xff)-1].hidden)
                        return 4;
                } else if (candidates[0].kind == 2) {
                    if (!Game.instance.map.cells[(candidates[0].slot&0xff)-1].dirty || Game.instance.map.cells[(candidates[0].slot&0xff)-1].hidden)
                        return 5;
                } else if (candidates[0].kind == 3) {
                    if (!Game.instance.map.cells[(candidates[0].slot&0xff)-1].dirty || Game.instance.map.cells[(candidates[0].slot&0xff)-1].hidden)
                        return 6;
                } else if (candidates[0].kind == 6) {
                    if (!Game.instance.map.cells[(candidates[0].slot&0xff)-1].dirty || Game.instance.map.cells[(candidates[0].slot&0xff)-1].hidden)
                        return 7;
                } else if (candidates[0].kind == 7) {
                    if (!Game.instance.map.cells[(candidates[0].slot&0xff)-1].dirty || Game.instance.map.cells[(candidates[0].slot&0xff)-1].hidden)
                        return 8;
                } else if (candidates[0].kind == 8) {
                    if (!Game.instance.map.cells[(candidates[0].slot&0xff)-1].dirty || Game.instance.map.cells[(candidates[0].slot&0xff)-1].hidden)
                        return 9;
                } else if (candidates[0].kind == 5) {
                    if (!Game.instance.map.cells[(candidates[0].slot&0xff)-1].dirty || Game.instance.map.cells[(candidates[0].slot&0xff)-1].hidden)
                        return 10;
                } else {
                    if (candidates[0].kind == 9) {
                        return 2;
                    }
                    // Kind 10 can only be chosen in mode 1, so this yields 12 in that mode.
                    if (candidates[0].kind == 10 && this.mode != 0) {
                        return 12;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Stores mode, then classifies the cell itself with no neighbour offset.
     */
    public byte resolve(byte x, byte y, byte subX, byte subY, byte mode) {
        this.mode = mode;
        return classify(x, y, subX, subY);
    }

    /**
     * subY plays no part; e.g. x 3, y 5, subX 8 tests layer 1 of cell (3, 5).
     */
    public byte classify(byte x, byte y, byte subX, byte subY) {
        int layer;
        // subX 0 checks layer 2, any other value layer 1.
        if (subX == 0) {
            layer = 2;
        } else {
            layer = 1;
        }
        return probeNeighbour((byte)layer, x, y, (byte)0, (byte)0);
    }
    /**
     * Last cell chosen while mode was 0; nothing here clears it, so it keeps its value through
     * calls that choose none.
     */
    public Cell primaryTarget;
    /**
     * Last cell chosen while mode was 2, kept the same way as primaryTarget.
     */
    public Cell secondaryTarget;
    /**
     * Set by evaluate and resolve; classify called on its own reuses the mode of the previous
     * call.
     */
    private byte mode;
}
