public final class PathFinder {
    public void clear() {
        // Unlinks both lists through next, which links list members.
        while (openHead != null) {
            QuadNode next = openHead.next;
            openHead      = null;
            openHead      = next;
        }

        while (closedHead != null) {
            QuadNode next = closedHead.next;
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
        (start = new QuadNode()).cost = 0;
        // The heuristic is squared distance, not plain distance.
        start.estimate = (goalX - (int)startX) * (goalX - (int)startX) + (goalY - (int)startY) * (goalY - (int)startY);
        start.total = (int)start.estimate;
        start.x     = startX;
        start.y     = startY;

        openHead = start;

        // Gives up after 15 expansions and returns null even if open nodes remain.
        while (iterations < 15) {
            if (openHead == null) {
                // An emptied open list returns the last node taken, which is not the goal.
                return node;
            }

            // move the best open node to the closed list
            node            = openHead;
            openHead      = node.next;

            node.next    = closedHead;
            closedHead   = node;

            if (node == null) {
                return null;
            }

            if ((int)node.x == (int)goalX && (int)node.y == (int)goalY) {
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

        byte x = node.x,
        y = node.y;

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

        int stepCost = node.cost + 1;
        QuadNode inOpen;

        // A node already found gets a shorter cost and a new total, but is not moved, so the
        // open list may drift out of order.
        if ((inOpen = (QuadNode)findOpen((int)x, (int)y)) != null) {
            if (node.neighbours[dir] == null) {
                node.neighbours[dir] = inOpen;
            }
            if (stepCost < inOpen.cost) {
                ((QuadNode)inOpen).cost = stepCost;
                ((QuadNode)inOpen).total = ((QuadNode)inOpen).estimate + ((QuadNode)inOpen).cost;
                return;
            }
        } else {
            QuadNode inClosed;
            if ((inClosed = (QuadNode)findClosed((int)x, (int)y)) != null) {
                if (node.neighbours[dir] == null) {
                    node.neighbours[dir] = inClosed;
                }
                if (stepCost < inClosed.cost) {
                    ((QuadNode)inClosed).cost = (int)stepCost;
                    ((QuadNode)inClosed).total = ((QuadNode)inClosed).estimate + (int)((QuadNode)inClosed).cost;
                    return;
                }
            } else {
                QuadNode fresh;
                (fresh = new QuadNode()).cost = (int)stepCost;
                ((QuadNode)fresh).estimate       = (int)(((int)x - (int)goalX) * ((int)x - (int)goalX) + ((int)y - (int)goalY) * ((int)y - (int)goalY));
                ((QuadNode)fresh).total       = (int)(((QuadNode)fresh).estimate + ((QuadNode)fresh).cost);

                ((QuadNode)fresh).x        = (byte)x;
                ((QuadNode)fresh).y        = (byte)y;

                insertOpen((QuadNode)fresh);

                if (node.neighbours[dir] == null) {
                    node.neighbours[dir] = (QuadNode)fresh;
                }
            }
        }
    }

    public QuadNode findOpen(int x, int y) {
        for (QuadNode node = openHead; node != null; node = (QuadNode)node.next) {
            if ((int)node.x != (int)x || (int)node.y != (int)y) {
                continue;
            }
            return node;
        }
        return null;
    }

    public QuadNode findClosed(int x, int y) {
        for (QuadNode node = closedHead; node != null; node = (QuadNode)node.next) {
            if ((int)node.x != (int)x || (int)node.y != (int)y) {
                continue;
            }
            return node;
        }
        return null;
    }

    // keeps the open list sorted by ascending total
    public void insertOpen(QuadNode node) {
        QuadNode prev    = null;
        QuadNode current = null;

        if (openHead == null) {
            openHead = node;
            return;
        }

        // New nodes go before the first one with a greater or equal total, so equal totals keep
        // insertion order, newest first.
        for (current = openHead; current != null && (int)current.total < (int)node.total; current = (QuadNode)current.next) {
            prev = current;
        }

        if (prev == null) {
            node.next = current;
            openHead = node;
        } else {
            node.next    = current;
            prev.next = node;

            return;
        }
    }

    public int iterations;
    public QuadNode openHead    = null;
    public QuadNode closedHead   = null;
}
