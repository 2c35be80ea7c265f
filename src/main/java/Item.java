/**
 * One entry of an event table: its condition flags and references, then its args.
 */
public final class Item {
    public byte flags;
    public byte refA;
    public byte refB;
    public byte value;
    /**
     * The args are the ways this entry starts a script, one Arg each.
     */
    public byte argCount;
    public byte extra;
    public Arg[] args;
}
