/**
 * Holds three public byte values, with no behavior or checks.
 */
public final class ByteTriple {
    public byte valueA;
    public byte valueB;
    public byte valueC;
}
