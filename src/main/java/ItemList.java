/**
 * Scans items from count-1 down to 0 and returns the first whose conditions the game's events
 * accept, else null.
 */
public final class ItemList {
    public Item lastSelectable() {
        for (int i = count-1; i >= 0; --i) {
            if (Game.instance.events.checkConditions(items[i])) {
                return items[i];
            }
        }

        return null;
    }

    public byte count;
    public Item[] items;
}
