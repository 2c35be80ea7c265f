/**
 * Doubly linked list; head is reached by nextCell and tail by prevCell, so walking from head
 * follows prevCell.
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
     * size is bumped here, not in addFirst/addLast; callers of those must adjust size themselves.
     */
    public final void add(final Cell h) {
        if (this.size == 0) {
            this.addFirst(h);
        } else {
            this.addLast(h);
        }
        ++this.size;
    }

    public final void addFirst(final Cell h) {
        h.prevCell = this.head;
        h.nextCell = null;
        if (this.head != null) {
            this.head.nextCell = h;
        }
        this.head = h;
        if (this.tail == null) {
            this.tail = this.head;
        }
    }

    public final void addLast(final Cell h) {
        h.nextCell = this.tail;
        h.prevCell = null;
        if (this.tail != null) {
            this.tail.prevCell = h;
        }
        this.tail = h;
        if (this.head == null) {
            this.head = this.tail;
        }
    }

    public final Cell remove(final Cell h) {
        if (this.size == 0) {
            return null;
        }
        Cell h2;
        // Walks from head toward tail comparing with equals; a cell not in the list yields null
        // and changes nothing.
        for (h2 = this.head; h2 != null && !h2.equals(h); h2 = h2.prevCell) {
        }
        if (h2 != null) {
            if (h2.nextCell != null) {
                h2.nextCell.prevCell = h2.prevCell;
            } else {
                this.head = h2.prevCell;
            }
            if (h2.prevCell != null) {
                h2.prevCell.nextCell = h2.nextCell;
            } else {
                this.tail = h2.nextCell;
            }
            --this.size;
            h.prevCell = null;
            h.nextCell = null;
            return h2;
        }
        return null;
    }

    /**
     * Moves one cell to keep order by the key tileY*2 + subY/4, so only that cell needs to be out
     * of place. Example: tileY 3, subY 8 gives 6 + 2 = 8.
     */
    public final void reposition(final Cell h) {
        if (h == null || this.size <= 1) {
            return;
        }
        // A strictly smaller key moves the cell toward head; equal keys stay put, so ties keep
        // their order.
        if (h.nextCell != null && (h.tileY << 1) + (h.subY >> 2) < (h.nextCell.tileY << 1) + (h.nextCell.subY >> 2)) {
            h.nextCell.prevCell = h.prevCell;
            if (h.prevCell == null) {
                this.tail = h.nextCell;
            } else {
                h.prevCell.nextCell = h.nextCell;
            }
            Cell h2;
            for (h2 = h.nextCell; h2 != null && (h.tileY << 1) + (h.subY >> 2) < (h2.tileY << 1) + (h2.subY >> 2); h2 = h2.nextCell) {
            }
            // Past every cell: the cell becomes the new head. size is unchanged because it was
            // only unlinked.
            if (h2 == null) {
                h.prevCell = null;
                h.nextCell = null;
                this.addFirst(h);
                return;
            }
            h2.prevCell.nextCell = h;
            h.prevCell = h2.prevCell;
            h2.prevCell = h;
            h.nextCell = h2;
        }
        else if (h.prevCell != null && (h.tileY << 1) + (h.subY >> 2) >= (h.prevCell.tileY << 1) + (h.prevCell.subY >> 2)) {
            h.prevCell.nextCell = h.nextCell;
            if (h.nextCell == null) {
                this.head = h.prevCell;
            } else {
                h.nextCell.prevCell = h.prevCell;
            }
            Cell h2;
            for (h2 = h.prevCell; h2 != null && (h.tileY << 1) + (h.subY >> 2) >= (h2.tileY << 1) + (h2.subY >> 2); h2 = h2.prevCell) {
            }
            // Reached the tail end: the cell becomes the new tail.
            if (h2 == null) {
                h.prevCell = null;
                h.nextCell = null;
                this.addLast(h);
                return;
            }
            h2.nextCell.prevCell = h;
            h.nextCell = h2.nextCell;
            h2.nextCell = h;
            h.prevCell = h2;
        }
    }

    public final boolean transferTo(final NodeList d, final Cell h) {
        if (this.size > 0 && this.remove(h) != null) {
            d.addLast(h);
            // addLast leaves size alone, so the destination count is raised here.
            ++d.size;
            return true;
        }
        return false;
    }
}
