public final class PathFinder {
    public void clear() {
        // Unlinks both lists through parent, which links list members, not tree parents.
        while (openHead != null) {
            QuadNode next = openHead.parent;
            openHead      = null;
            openHead      = next;
        }

        while (closedHead != null) {
            QuadNode next = closedHead.parent;
            closedHead    = null;
            closedHead    = next;
        }
    }

    // Best-first search over diagonal steps, limited to 15 expansions.
    public QuadNode search(byte startX, byte startY, byte goalX, byte goalY) {
        QuadNode node = null;
        iterations = 0;
        byte result;
        // Goal coordinates are in half-cells: the cell is coord >> 1 and an odd coordinate sets
        // side flag 8 or 4.
        if ((result = Game.instance.moveRules.resolve((byte)(goalX >> 1), (byte)(goalY >> 1),
                (byte)((goalX % 2 == 0) ? 0 : 8), (byte)((goalY % 2 == 0) ? 0 : 4),
                (byte)1)) != 0 && result != 3 && result != 8 && result != 12) {
            return null;
        }

        QuadNode start;
        (start = new QuadNode()).size = 0;
        // The heuristic is squared distance, not plain distance.
        start.originY = (goalX - (int)startX) * (goalX - (int)startX) + (goalY - (int)startY) * (goalY - (int)startY);
        start.originX = (int)start.originY;
        start.depth     = startX;
        start.kind     = startY;

        openHead = start;

        // Gives up after 15 expansions and returns null even if open nodes remain.
        while (iterations < 15) {
            if (openHead == null) {
                // An emptied open list returns the last node taken, which is not the goal.
                return node;
            }

            // move the best open node to the closed list
            node            = openHead;
            openHead      = node.parent;

            node.parent    = closedHead;
            closedHead   = node;

            if (node == null) {
                return null;
            }

            if ((int)node.depth == (int)goalX && (int)node.kind == (int)goalY) {
                return node;
            }

            // Only a start with no walkable move fails at once.
            if (!expandNode(node, (int)goalX, (int)goalY) && iterations == 0) {
                return null;
            }

            ++iterations;
        }

        return null;
    }
    public boolean expandNode(QuadNode node, int goalX, int goalY) {
        boolean expanded = false;

        boolean[] walkable = {false,false,false,false};

        byte x = node.depth,
        y = node.kind;

        walkable[0] = isWalkable(x, y, (byte)0);
        walkable[1] = isWalkable(x, y, (byte)1);
        walkable[2] = isWalkable(x, y, (byte)2);
        walkable[3] = isWalkable(x, y, (byte)3);


        if (walkable[0]) {
            // Steps are diagonal only, one half-cell in each axis.
            relaxNeighbour(node, (int)(x - 1), (int)(y + 1), (int)goalX, (int)goalY, (byte)0);
            expanded  = true;
        }
        if (walkable[1]) {
            relaxNeighbour(node, (int)(x - 1), (int)(y - 1), (int)goalX, (int)goalY, (byte)1);
            expanded  = true;
        }
        if (walkable[2]) {
            relaxNeighbour(node, (int)(x + 1), (int)(y + 1), (int)goalX, (int)goalY, (byte)2);
            expanded = true;
        }
        if (walkable[3]) {
            relaxNeighbour(node, (int)(x + 1), (int)(y - 1), (int)goalX, (int)goalY, (byte)3);
            expanded  = true;
        }

        return expanded;
    }

    public boolean isWalkable(int x, int y, byte dir) {
        byte result;
        if ((result = Game.instance.moveRules.evaluate((byte)1, (byte)(x >> 1), (byte)(y >> 1),
                (byte)((x % 2 == 0) ? 0 : 8), (byte)((y % 2 == 0) ? 0 : 4),
                (byte)dir)) != 0 && result != 3 && result != 8 && result != 12) {
            return false;
        } else {
            return true;
        }
    }

    public void relaxNeighbour(QuadNode node, int x, int y, int goalX, int goalY, byte dir) {
        Object openMatch = null;
        Object closedMatch = null;

        int stepCost = node.size + 1;
        QuadNode inOpen;

        // A node already found gets a shorter cost and a new originX, but is not moved, so the
        // open list may drift out of order.
        if ((inOpen = (QuadNode)findOpen((int)x, (int)y)) != null) {
            if (node.children[dir] == null) {
                node.children[dir] = inOpen;
            }
            if (stepCost < inOpen.size) {
                ((QuadNode)inOpen).size = stepCost;
                ((QuadNode)inOpen).originX = ((QuadNode)inOpen).originY + ((QuadNode)inOpen).size;
                return;
            }
        } else {
            QuadNode inClosed;
            if ((inClosed = (QuadNode)findClosed((int)x, (int)y)) != null) {
                if (node.children[dir] == null) {
                    node.children[dir] = inClosed;
                }
                if (stepCost < inClosed.size) {
                    ((QuadNode)inClosed).size = (int)stepCost;
                    ((QuadNode)inClosed).originX = ((QuadNode)inClosed).originY + (int)((QuadNode)inClosed).size;
                    return;
                }
            } else {
                QuadNode fresh;
                (fresh = new QuadNode()).size = (int)stepCost;
                ((QuadNode)fresh).originY       = (int)(((int)x - (int)goalX) * ((int)x - (int)goalX) + ((int)y - (int)goalY) * ((int)y - (int)goalY));
                ((QuadNode)fresh).originX       = (int)(((QuadNode)fresh).originY + ((QuadNode)fresh).size);

                ((QuadNode)fresh).depth        = (byte)x;
                ((QuadNode)fresh).kind        = (byte)y;

                insertOpen((QuadNode)fresh);

                if (node.children[dir] == null) {
                    node.children[dir] = (QuadNode)fresh;
                }
            }
        }
    }

    public QuadNode findOpen(int x, int y) {
        for (QuadNode node = openHead; node != null; node = (QuadNode)node.parent) {
            if ((int)node.depth != (int)x || (int)node.kind != (int)y) {
                continue;
            }
            return node;
        }
        return null;
    }

    public QuadNode findClosed(int x, int y) {
        for (QuadNode node = closedHead; node != null; node = (QuadNode)node.parent) {
            if ((int)node.depth != (int)x || (int)node.kind != (int)y) {
                continue;
            }
            return node;
        }
        return null;
    }

    // keeps the open list sorted by ascending originX
    public void insertOpen(QuadNode node) {
        QuadNode prev    = null;
        QuadNode current = null;

        if (openHead == null) {
            openHead = node;
            return;
        }

        // New nodes go before the first one with a greater or equal originX, so equal totals keep
        // insertion order, newest first.
        for (current = openHead; current != null && (int)current.originX < (int)node.originX; current = (QuadNode)current.parent) {
            prev = current;
        }

        if (prev == null) {
            node.parent = current;
            openHead = node;
        } else {
            node.parent    = current;
            prev.parent = node;

            return;
        }
    }

    public int iterations;
    public QuadNode openHead    = null;
    public QuadNode closedHead   = null;
}
