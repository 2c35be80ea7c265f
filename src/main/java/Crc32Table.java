/**
 * Fills a 256-entry table at class load with standard reflected CRC-32 values for polynomial
 * 0xEDB88320, each built from eight shift-and-xor rounds of its byte.
 */
public final class Crc32Table {
    private static final int[] crcTable;

    static {
        crcTable = new int[256];
    }

    static {
        for (short i = 0; i < 256; ++i) {
            int r = i;
            for (byte j = 1; j < 9; ++j) {
                if ((r & 0x1) == 0x1) {
                    r = (r >>> 1 ^ 0xEDB88320);
                }
                else {
                    r >>>= 1;
                }
            }
            Crc32Table.crcTable[i] = r;
        }
    }
}
