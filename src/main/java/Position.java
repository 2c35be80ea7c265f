/**
 * A row and column with an int weight.
 */
public final class Position {
    public byte row;
    public byte column;
    public int weight;
}
