/*
 * Turns markup text into one or more byte segments drawn with two shared BitmapFont engines. The
 * constructor uppercases and encodes the string with plainEngine, then parseMarkup blanks markers,
 * splits segments at "$I" markers and records in styleFlags which segments use richEngine. layout
 * fills the running totals that drawAligned searches and sets totalWidth and fontSize, so it
 * belongs before drawing. getCached and putCached share one static cache keyed by string.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class StyledText {
    /**
     * Encoded bytes of the uppercased markup; set to null once parsing yields segments, after
     * which only segments are used.
     */
    private byte[] text = null;
    private byte[][] segments = null;

    /**
     * Running totals of wrapText results: entry 0 stays 0 and entry i+1 adds segment i, so it has
     * one more entry than segments.
     */
    private int[] segmentWidths = null;

    private int[] segmentPlacements = null;
    /**
     * Bit i selects richEngine for segment i.
     */
    public int styleFlags = 0;

    /**
     * At least 1 after layout; draw passes it as the row argument.
     */
    public int totalWidth = 0;

    /**
     * Line height of plainEngine, used to scale both col and row in drawAligned.
     */
    private int fontHeight = 0;
    private int fontSize = 0;

    private static Hashtable cache = new Hashtable();
    /**
     * On a miss a new instance is built but not stored; putCached must be called to keep it.
     */
    public static final StyledText getCached(String key) {
        StyledText cached;
        if ((cached = (StyledText)cache.get(key)) == null) {
            return new StyledText(key);
        }
        return cached;
    }
    public static final void putCached(String key, StyledText value) {
        cache.put(key, value);
    }

    /**
     * plainEngine must be set before any instance is built, since encoding and line height come
     * from it; markers are matched in upper case because the markup is uppercased first.
     */
    public StyledText(String markup) {
        text = plainEngine.encode(markup.toUpperCase());
        fontHeight = plainEngine.getLineHeight();
        parseMarkup();
    }

    // "$I...;" starts a new segment (a '1' inside selects the rich font),
    // "$R" becomes a line break, any other "$...;" code is blanked out.
    private void parseMarkup() {
        int pos = 0;
        int count = 0;
        int segStart = -1;
        // Start and length pairs, one pair per segment, so 64 entries allow 32 segments.
        int[] bounds = new int[64];

        while ((pos = plainEngine.indexOf(text, '$', pos)) >= 0) {
            switch (plainEngine.charAt(text, pos+1)) {
                case 'I': {
                    if (pos > 0) {
                        // Closes the segment before this marker; it is dropped below if its length
                        // is 0 or less.
                        bounds[count++] = segStart > 0 ? segStart : 0;
                        bounds[count++] = pos - segStart;
                        if (bounds[count - 1] <= 0) {
                            count -= 2;
                        }
                    }
                    int markEnd = plainEngine.indexOf(text, ';', pos);
                    // With no ';' after it, the marker is just "$I".
                    if (markEnd < 0) {
                        markEnd = pos + 1;
                    }
                    // Blanks '$' through ';' to 0 bytes; a '1' in that span flags the segment that
                    // starts after it, at index count >> 1 since earlier segments are stored. E.g.
                    // "$I1;HI" at position 0 stores nothing first, sets bit 0, blanks positions 0
                    // to 3 and starts the segment at 4.
                    while ((markEnd >= 0) && (pos <= markEnd)) {
                        if (plainEngine.charAt(text, pos) == '1') {
                            styleFlags |= 1 << (count >> 1);
                        }
                        text = plainEngine.setChar(text, pos++, (byte)0);
                    }
                    segStart = pos;
                } break;
                case 'R': {
                    // Two bytes are rewritten, '$' to a newline and 'R' to 0; no ';' is consumed.
                    text = plainEngine.setChar(text, pos++, '\n');
                    text = plainEngine.setChar(text, pos++, (byte)0);
                } break;
                default: {
                    int markEnd = plainEngine.indexOf(text, ';', pos);
                    // A '$' that no ';' closes is plain text and stays.
                    if (markEnd < 0) {
                        ++pos;
                    }
                    while ((markEnd >= 0) && (pos <= markEnd)) {
                        text = plainEngine.setChar(text, pos++, (byte)0);
                    }
                }
            }
        }

        // Runs only if some "$I" was seen: the text after the last marker becomes the final
        // segment.
        if (segStart >= 0) {
            bounds[count++] = segStart;
            bounds[count++] = plainEngine.getTextLength(text) - segStart;
            if (bounds[count - 1] <= 0) {
                count -= 2;
            }
        }

        // With no segments stored, text stays whole and layout, drawing and measuring use it
        // directly.
        if (count > 0) {
            segments = new byte[count>>1][];
            segmentWidths = new int[1+(count>>1)];
            segmentPlacements = new int[count>>1];

            for (int seg = 0; seg < count; seg += 2) {
                segments[seg>>1] = plainEngine.substring(text, bounds[seg], bounds[seg+1]);

                // seg steps by 2 here, so bit seg >> 1 is the one parsing set.
                if ((styleFlags & (1 << (seg >> 1))) != 0) {
                    segmentPlacements[seg>>1] = richEngine.getMaxTextHeight(text);
                } else {
                    segmentPlacements[seg>>1] = plainEngine.getMaxTextHeight(text);
                }
            }

            // The segments hold copies of the needed ranges, so the full text is dropped.
            text = null;
        }
    }

    public final void draw(Graphics graphics, int baseX, int baseY, byte align) {
        // Column 0 and totalWidth go in as col and row, so lineY becomes totalWidth * fontHeight +
        // 1.
        drawAligned(graphics, baseX, baseY, 0, totalWidth, align);
    }
    public final void drawAt(Graphics graphics, int baseX, int baseY, int col, int row) {
        // align 0 selects TOP | LEFT.
        drawAligned(graphics, baseX, baseY, col, row, (byte)0);
    }
    public final void drawAligned(Graphics graphics, int baseX, int baseY, int col, int row, byte align) {
        int charX = col * fontHeight;
        int lineY = row * fontHeight + 1;

        int alignBits = 0;
        // Values outside 0 to 2 give no anchor bits.
        if ((align >= 0) && (align < anchors.length)) {
            alignBits = anchors[align];
        }

        if (segments != null) {
            int result;
            int seg = 0;

            // Finds the first segment whose running total reaches col; e.g. totals {0,3,7} and col
            // 5 give seg 1 and a start offset of (5 - 3) * fontHeight. Without layout the totals
            // stay 0 and a col above 0 runs past the array.
            while (col > segmentWidths[seg+1]) {
                ++seg;
            }

            col = (col-segmentWidths[seg]) * fontHeight;

            for (; seg < segments.length; ++seg) {
                if ((styleFlags & (1 << seg)) != 0) {
                    result = richEngine.drawBytes(graphics, segments[seg], baseX, baseY, fontSize, lineY, col, alignBits);
                } else {
                    result = plainEngine.drawBytes(graphics, segments[seg], baseX, baseY, fontSize, lineY, col, alignBits);
                }

                // Only the first segment drawn starts at the offset; later ones start at 0.
                col = 0;
                // The low bits of each result, masked with 0x2ff, move baseY down for the next
                // segment.
                baseY += (result & 0x2ff);

                // bit 0x400000 of the result stops drawing further segments
                if ((result & 0x400000) != 0) {
                    break;
                }
            }
        } else {
            // Unsegmented text uses charX, the column scaled by fontHeight, as its offset.
            plainEngine.drawBytes(graphics, text, baseX, baseY, fontSize, lineY, charX, alignBits);
        }
        // Resets the clip to the whole canvas after drawing.
        graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
    }
    /**
     * size is stored for drawing and passed to wrapText; e.g. segment results 3 and 4 give totals
     * {0,3,7} and a totalWidth of 7.
     */
    public final void layout(int size) {
        fontSize = size;

        if (segments == null)
            totalWidth = plainEngine.wrapText(text, size);
        else {
            for (int i = 0; i < segments.length; ++i) {
                if ((this.styleFlags & (1 << i)) != 0)
                    segmentWidths[i+1] = segmentWidths[i] + richEngine.wrapText(this.segments[i], size);
                else {
                    segmentWidths[i+1] = segmentWidths[i] + plainEngine.wrapText(this.segments[i], size);
                }
            }
            totalWidth = segmentWidths[segments.length];
        }

        // Keeps totalWidth at least 1 even for empty text.
        if (totalWidth < 1) {
            totalWidth = 1;
        }
    }

    /**
     * With segments, only the first segment is measured, using richEngine when bit 0 is set.
     */
    public final int measureWidth() {
        if (segments == null) {
            return plainEngine.stringWidth(text);
        }

        if ((styleFlags & 1) != 0) {
            return richEngine.stringWidth(segments[0]);
        }

        return plainEngine.stringWidth(segments[0]);
    }





    /**
     * Indexed by the align argument: 0 left, 1 right, 2 horizontal centre, all anchored at the
     * top.
     */
    private static final int[] anchors = new int[] {Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.RIGHT, Graphics.TOP | Graphics.HCENTER};

    /**
     * Static and shared by all instances; it must be set before any StyledText is constructed.
     */
    public static BitmapFont plainEngine;

    /**
     * Used for segments whose styleFlags bit is set.
     */
    public static BitmapFont richEngine;
}
