/**
 * Doubly linked list of Cells whose links point in opposite senses: from head, prevCell leads
 * toward tail, and from tail, nextCell leads toward head. add and transferTo count cells in size,
 * while addFirst and addLast only link, so reposition can unlink a cell and relink it without
 * changing the count. reposition moves a single cell until keys from head to tail are
 * non-decreasing, with the smallest key at head. remove finds a cell with equals, walking from
 * head.
 */
public final class NodeList {
    public int size;
    public Cell head, tail;

    public NodeList() {
        this.head = null;
        this.tail = null;
        this.size = 0;
    }

    /**
     * The first cell goes through addFirst and later ones through addLast, so later additions sit
     * at the tail end.
     */
    public final void add(final Cell cell) {
        if (this.size == 0) {
            this.addFirst(cell);
        } else {
            this.addLast(cell);
        }
        ++this.size;
    }

    /**
     * The cell becomes head, and the old head's nextCell points to it.
     */
    public final void addFirst(final Cell cell) {
        cell.prevCell = this.head;
        cell.nextCell = null;
        if (this.head != null) {
            this.head.nextCell = cell;
        }
        this.head = cell;
        if (this.tail == null) {
            this.tail = this.head;
        }
    }

    /**
     * The cell becomes tail, and the old tail's prevCell points to it.
     */
    public final void addLast(final Cell cell) {
        cell.nextCell = this.tail;
        cell.prevCell = null;
        if (this.tail != null) {
            this.tail.prevCell = cell;
        }
        this.tail = cell;
        if (this.head == null) {
            this.head = this.tail;
        }
    }

    public final Cell remove(final Cell cell) {
        if (this.size == 0) {
            return null;
        }
        Cell other;
        for (other = this.head; other != null && !other.equals(cell); other = other.prevCell) {
        }
        // A cell not in the list returns null and leaves size unchanged.
        if (other != null) {
            // A found cell with no nextCell is the head and one with no prevCell is the tail, so
            // the matching list end moves past it.
            if (other.nextCell != null) {
                other.nextCell.prevCell = other.prevCell;
            } else {
                this.head = other.prevCell;
            }
            if (other.prevCell != null) {
                other.prevCell.nextCell = other.nextCell;
            } else {
                this.tail = other.nextCell;
            }
            --this.size;
            cell.prevCell = null;
            cell.nextCell = null;
            return other;
        }
        return null;
    }

    /**
     * Moves one cell to keep order by the key tileY*2 + subY/4, so only that cell needs to be out
     * of place. Example: tileY 3, subY 8 gives 6 + 2 = 8.
     */
    public final void reposition(final Cell cell) {
        if (cell == null || this.size <= 1) {
            return;
        }
        // A neighbour toward head has a larger key, so the cell walks toward head past every
        // larger key. It settles on the tail side of the first cell whose key is not larger, or
        // becomes head if there is none.
        if (cell.nextCell != null && (cell.tileY << 1) + (cell.subY >> 2) < (cell.nextCell.tileY << 1) + (cell.nextCell.subY >> 2)) {
            cell.nextCell.prevCell = cell.prevCell;
            if (cell.prevCell == null) {
                this.tail = cell.nextCell;
            } else {
                cell.prevCell.nextCell = cell.nextCell;
            }
            Cell other;
            for (other = cell.nextCell; other != null && (cell.tileY << 1) + (cell.subY >> 2) < (other.tileY << 1) + (other.subY >> 2); other = other.nextCell) {
            }
            if (other == null) {
                cell.prevCell = null;
                cell.nextCell = null;
                this.addFirst(cell);
                return;
            }
            other.prevCell.nextCell = cell;
            cell.prevCell = other.prevCell;
            other.prevCell = cell;
            cell.nextCell = other;
        }
        else if (cell.prevCell != null && (cell.tileY << 1) + (cell.subY >> 2) >= (cell.prevCell.tileY << 1) + (cell.prevCell.subY >> 2)) {
            cell.prevCell.nextCell = cell.nextCell;
            if (cell.nextCell == null) {
                this.head = cell.prevCell;
            } else {
                cell.nextCell.prevCell = cell.prevCell;
            }
            Cell other;
            for (other = cell.prevCell; other != null && (cell.tileY << 1) + (cell.subY >> 2) >= (other.tileY << 1) + (other.subY >> 2); other = other.prevCell) {
            }
            if (other == null) {
                cell.prevCell = null;
                cell.nextCell = null;
                this.addLast(cell);
                return;
            }
            other.nextCell.prevCell = cell;
            cell.nextCell = other.nextCell;
            other.nextCell = cell;
            cell.prevCell = other;
        }
    }

    /**
     * The cell lands at tail without any key check, and only target's size counts it.
     */
    public final boolean transferTo(final NodeList target, final Cell cell) {
        if (this.size > 0 && this.remove(cell) != null) {
            target.addLast(cell);
            ++target.size;
            return true;
        }
        return false;
    }
}
