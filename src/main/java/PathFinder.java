/**
 * Searches a path over half-cell coordinates with a best-first loop. search checks the goal with
 * MoveRules, seeds the open list with the start, then repeatedly moves the lowest-total open node
 * to the closed list and expands it. expandNode asks isWalkable about four diagonal steps, and
 * relaxNeighbour adds or updates each neighbour. openHead and closedHead are singly linked through
 * next and shared by all these methods; clear empties both between searches.
 */
public final class PathFinder {
    public void clear() {
        // Unlinks both lists through next, which links list members.
        while (openHead != null) {
            openHead = openHead.next;
        }

        while (closedHead != null) {
            closedHead = closedHead.next;
        }
    }

    // Best-first search over diagonal steps, limited to 15 expansions.
    public QuadNode search(byte startX, byte startY, byte goalX, byte goalY) {
        QuadNode node = null;
        // closedHead is not reset here, so nodes closed by an earlier search stay visible to
        // findClosed until clear runs.
        iterations = 0;
        byte result;
        // Goal coordinates are in half-cells: the cell is coord >> 1 and an odd coordinate sets
        // sub offset 8 or 4.
        if ((result = Game.instance.moveRules.resolve((byte)(goalX >> 1), (byte)(goalY >> 1),
                (byte)((goalX % 2 == 0) ? 0 : 8), (byte)((goalY % 2 == 0) ? 0 : 4),
                (byte)1)) != 0 && result != 3 && result != 8 && result != 12) {
            // Codes other than 0, 3, 8 and 12 mean the goal cell cannot be entered, so no search
            // is done.
            return null;
        }

        QuadNode start = new QuadNode();
        start.cost = 0;
        // estimate is the squared distance, not a step count: start (0,0) and goal (4,2) give 16 +
        // 4 = 20, while each step adds only 1 to cost.
        start.estimate = (goalX - startX) * (goalX - startX) + (goalY - startY) * (goalY - startY);
        start.total = start.estimate;
        start.x = startX;
        start.y = startY;

        openHead = start;

        // Each pass closes and expands one node, so at most 15 nodes are expanded before the
        // search gives up with null.
        while (iterations < 15) {
            if (openHead == null) {
                // An emptied open list returns the last node closed, which did not match the goal.
                return node;
            }

            // move the best open node to the closed list
            node = openHead;
            openHead = node.next;

            // The closed list works as a stack, with the newest closed node at its head.
            node.next = closedHead;
            closedHead = node;

            if (node == null) {
                return null;
            }

            if (node.x == goalX && node.y == goalY) {
                return node;
            }

            // A start node with no walkable step ends the search; later dead ends only use up an
            // iteration.
            if (!expandNode(node, goalX, goalY) && iterations == 0) {
                return null;
            }

            ++iterations;
        }

        return null;
    }
    /**
     * Returns true when at least one step is walkable; dir 0 to 3 map to (x-1,y+1), (x-1,y-1),
     * (x+1,y+1) and (x+1,y-1).
     */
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
            relaxNeighbour(node, x - 1, y + 1, goalX, goalY, (byte)0);
            expanded = true;
        }
        if (walkable[1]) {
            relaxNeighbour(node, x - 1, y - 1, goalX, goalY, (byte)1);
            expanded = true;
        }
        if (walkable[2]) {
            relaxNeighbour(node, x + 1, y + 1, goalX, goalY, (byte)2);
            expanded = true;
        }
        if (walkable[3]) {
            relaxNeighbour(node, x + 1, y - 1, goalX, goalY, (byte)3);
            expanded = true;
        }

        return expanded;
    }

    /**
     * Splits each half-cell coordinate into a cell (>> 1) and a sub offset; e.g. x 7, y 4 probes
     * cell (3, 2) with sub offsets 8 and 0.
     */
    public boolean isWalkable(int x, int y, byte dir) {
        byte result;
        // Accepted codes are 0 and, per MoveRules, 3 for a kind 0 cell, 8 for an accepted kind 7
        // cell and 12 for a kind 10 cell; mode 1 also leaves the MoveRules target fields
        // unchanged.
        if ((result = Game.instance.moveRules.evaluate((byte)1, (byte)(x >> 1), (byte)(y >> 1),
                (byte)((x % 2 == 0) ? 0 : 8), (byte)((y % 2 == 0) ? 0 : 4),
                dir)) != 0 && result != 3 && result != 8 && result != 12) {
            return false;
        } else {
            return true;
        }
    }

    public void relaxNeighbour(QuadNode node, int x, int y, int goalX, int goalY, byte dir) {
        // Every step costs 1, so cost counts steps from the start.
        int stepCost = node.cost + 1;
        QuadNode inOpen;

        // A node already found gets a shorter cost and a new total, but is not moved, so the
        // open list may drift out of order.
        if ((inOpen = findOpen(x, y)) != null) {
            // neighbours[dir] keeps the first node linked in that direction and is never replaced.
            if (node.neighbours[dir] == null) {
                node.neighbours[dir] = inOpen;
            }
            if (stepCost < inOpen.cost) {
                inOpen.cost = stepCost;
                inOpen.total = inOpen.estimate + inOpen.cost;
                return;
            }
        } else {
            QuadNode inClosed;
            if ((inClosed = findClosed(x, y)) != null) {
                if (node.neighbours[dir] == null) {
                    node.neighbours[dir] = inClosed;
                }
                // A closed node is updated in place but not reopened, so nodes reached through it
                // keep their older costs.
                if (stepCost < inClosed.cost) {
                    inClosed.cost = stepCost;
                    inClosed.total = inClosed.estimate + inClosed.cost;
                    return;
                }
            } else {
                QuadNode fresh = new QuadNode();
                fresh.cost = stepCost;
                // Example: with goal (4,2), neighbour (1,1) at cost 1 gets estimate 9 + 1 = 10 and
                // total 11.
                fresh.estimate = (x - goalX) * (x - goalX) + (y - goalY) * (y - goalY);
                fresh.total = fresh.estimate + fresh.cost;

                // Coordinates are narrowed to byte, so values outside -128..127 wrap.
                fresh.x = (byte)x;
                fresh.y = (byte)y;

                insertOpen(fresh);

                if (node.neighbours[dir] == null) {
                    node.neighbours[dir] = fresh;
                }
            }
        }
    }

    /**
     * relaxNeighbour checks the open list before the closed one, and a node is never on both
     * because search moves it from one to the other.
     */
    public QuadNode findOpen(int x, int y) {
        for (QuadNode node = openHead; node != null; node = node.next) {
            if (node.x != x || node.y != y) {
                continue;
            }
            return node;
        }
        return null;
    }

    public QuadNode findClosed(int x, int y) {
        for (QuadNode node = closedHead; node != null; node = node.next) {
            if (node.x != x || node.y != y) {
                continue;
            }
            return node;
        }
        return null;
    }

    // keeps the open list sorted by ascending total
    public void insertOpen(QuadNode node) {
        QuadNode prev = null;
        QuadNode current = null;

        if (openHead == null) {
            openHead = node;
            return;
        }

        // New nodes go before the first one with a greater or equal total, so equal totals keep
        // insertion order, newest first.
        for (current = openHead; current != null && current.total < node.total; current = current.next) {
            prev = current;
        }

        // Example: with totals 5 and 9, inserting 4 leaves prev null and becomes the new head;
        // inserting 9 stops at the existing 9 and links after 5.
        if (prev == null) {
            node.next = current;
            openHead = node;
        } else {
            node.next = current;
            prev.next = node;

            return;
        }
    }

    /**
     * Number of nodes expanded by the last search.
     */
    public int iterations;
    public QuadNode openHead = null;
    public QuadNode closedHead = null;
}
