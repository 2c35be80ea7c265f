/**
 * Pairs byte x and y coordinates with an int weight; holds no behavior.
 */
public final class Position {
    public byte x;
    public byte y;
    public int weight;
}
