import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class BitmapFont {

    // ── Character metrics ──────────────────────────────────────────────────
    private int glyphHeight;       // tallest atlas row, used as the bitmap line height
    private int lineGap;        // extra padding between lines
    private int baseAdvance;    // base pixel advance added to every character
    private int letterSpacing;  // horizontal gap between characters

    // ── Glyph atlas ────────────────────────────────────────────────────────
    private Image glyphImage;
    private byte[] glyphX;           // left-x of each glyph in the atlas image
    private byte[] rowHeights;       // height of each atlas row
    private byte[] rowEnds;       // last glyph index in each atlas row
    private int asciiCount;
    private int extendedCount;
    private int totalCount;

    // ── Widths ─────────────────────────────────────────────────────────────
    private byte[] charWidths;       // glyph widths, followed by composed-character widths
    private byte[] widthTable;       // widthTable[encoded byte] gives the pixel advance

    // ── Extended character table ───────────────────────────────────────────
    // Stored as pairs [packed UTF-8 code, two composing glyph bytes]
    private char[] extendedChars = null;
    private int extraCount;

    // ── Java ME Font for text rendering ───────────────────────────────────
    private Font font;
    private int textColor;

    // ── Cache ──────────────────────────────────────────────────────────────
    private Hashtable cache;

    // ── Clip state (via Java ME Graphics) ──────────────────────────────────
    private int clipX, clipY, clipWidth, clipHeight, clipRight, clipBottom;

    public BitmapFont() {
        font      = Font.getDefaultFont();
        textColor = 0x00FFFFFF;
        cache     = new Hashtable();
    }

    // ── Public API ─────────────────────────────────────────────────────────

    /** Load the font from a resource name (without extension). */
    public final void load(String name) {
        try {
            glyphImage = Image.createImage(name + ".png");
        } catch (IOException e) {
        }

        loadMetrics(name);
    }

    /** Load the metrics (.bin) file. The glyph image must already be loaded. */
    private void loadMetrics(String name) {
        InputStream stream = null;
        try {
            stream = "".getClass().getResourceAsStream(name + ".bin");
            asciiCount = stream.read();
            extendedCount = stream.read();
            totalCount = asciiCount + extendedCount;
            extraCount = stream.read();
            charWidths = new byte[totalCount + extraCount];
            glyphX = new byte[totalCount];
            // rowHeights table
            int rows = stream.read();
            rowEnds = new byte[rows];
            rowHeights = new byte[rows];
            glyphHeight = 0;
            for (int r = 0; r < rows; r++) {
                rowHeights[r] = (byte)(stream.read() & 0xFF);
                if (glyphHeight < rowHeights[r]) glyphHeight = rowHeights[r];
            }
            baseAdvance = 1;

            // Character widths
            stream.read(charWidths, 0, totalCount);

            // Compute glyph positions, wrapping into a new row at the image width
            int cur = 0, col = 0;
            int imgW = glyphImage.getWidth();
            for (int i = 0; i < totalCount; i++) {
                glyphX[i] = (byte)(cur & 0xFF);
                // Glyph 0 starts at x=0, and each later glyph is placed after the previous glyph's
                // right edge. The stored x is one byte wide, so the atlas must be at most 255 px
                // wide.
                if (i != 0) cur += charWidths[i];
                if (cur > imgW) {
                    // When a glyph overruns the image width, the index steps back so the same
                    // glyph is placed again at the start of the next row. The glyph before it is
                    // recorded as that row's last glyph.
                    --i;
                    rowEnds[col] = (byte)(i & 0xFF);
                    cur = 0;
                    ++col;
                }
            }
            // The last row's end is 0xFF so drawGlyph's row search always stops, provided the font
            // has fewer than 256 glyphs.
            rowEnds[rowEnds.length - 1] = (byte)0xFF;

            // Extended character map: pairs of [unicode][two source glyphs]
            extendedChars = new char[extraCount << 1];
            int ec = 0, ew = totalCount;
            // Each extra entry takes four bytes in the file: a two-byte packed code followed by
            // two glyph bytes.
            byte[] buf = new byte[extraCount << 2];
            stream.read(buf);
            int p = 0;
            while (ec < (extraCount << 1)) {
                char uni = (char)(((buf[p++]&0xFF) << 8 | (buf[p++]&0xFF)) & 0xFFFF);
                byte high = buf[p++];
                byte low = buf[p++];
                // A composed character is as wide as the wider of its two source glyphs.
                // baseAdvance is taken off here because glyphAdvance adds it back.
                charWidths[ew++] = (byte)(Math.max(glyphAdvance(high), glyphAdvance(low)) - baseAdvance & 0xFF);
                extendedChars[ec++] = uni;
                extendedChars[ec++] = (char)(((high&0xFF) << 8 | (low&0xFF)) & 0xFFFF);
            }

            // Build a fast width lookup table (indexed by encoded byte)
            widthTable = new byte[255];
            // The table has 255 entries, so it only works if 128 + extendedCount + extraCount is
            // at most 255. Every slot below 32 and every unused slot stays 0.
            for (int i = 32; i < (128 + extendedCount + extraCount); ++i)
                widthTable[i] = (byte)(glyphAdvance((byte)i) & 0xFF);

        } catch (Exception e) {
            System.out.println("!"+e.toString());
        } finally {
            try { if (stream != null) stream.close(); } catch (IOException e) {}
        }
    }

    /** Returns the font height from the Java ME Font. */
    private int getFontHeight() {
        return font.getHeight();
    }

    /** Returns the bitmap line height including the line gap. */
    public final int getLineHeight() {
        return glyphHeight + lineGap;
    }

    public final byte[] encode(String string) {
        byte[] cached;
        if ((cached = (byte[])cache.get(string)) != null) {
            // Each caller gets its own copy, since wrapping and setChar write into it.
            byte[] copy = new byte[cached.length];
            System.arraycopy(cached, 0, copy, 0, copy.length);
            return copy;
        }

        // Output format:
        //   bytes[0-3]  : header used by the wrapping code (width, mode, line count)
        //   bytes[4..]  : ASCII bytes and -128+N bytes for extended chars
        int len = string.length();
        // This runs before the null check below, so a null string throws here and never reaches
        // the null return.
        char[] chars  = new char[len];
        byte[] bytes  = new byte[len + 4];

        if( string == null ) {
            return null;
        }

        string.getChars(0, len, chars, 0);

        for (int i = 0; i < len; i++) {
            if (chars[i] >= 128)  {
                // Code points of 0x80 and above are packed the way the metrics file stores them:
                // bits 6-10 move into the high byte and the low six bits stay, with 0xC080 or'd
                // in. For example 'é' (0xE9) becomes 0xC3A9, matching its two UTF-8 bytes.
                // Code points of 0x800 and above have no two-byte form and match no entry.
                chars[i] = (char)(chars[i] < 0x800 ? 0xC080 | (chars[i] << 2 & 0x1f00) | chars[i] & 0x3f : 0);
                for (int j = 0; j < extraCount << 1; j += 2) {
                    if (chars[i] == extendedChars[j]) {
                        // Extended entry k is encoded as 0x80 + extendedCount + k, so composed
                        // characters sit after the atlas's own extended glyphs. A character with
                        // no table entry keeps a 0 byte, which draws nothing.
                        bytes[i + 4] = (byte)(-128 + (j >> 1) + extendedCount);
                        break;
                    }
                }
            } else if (chars[i] < 32 + asciiCount) {
                // ASCII below 32 + asciiCount keeps its own code. Anything above that range stays
                // 0 and so measures 0px.
                bytes[i + 4] = (byte)(chars[i] & 0x7f);
            }
        }
        // The cache keeps this first encoding untouched; the caller gets a copy of it.
        cache.put(string, bytes);
        return encode(string);
    }

    /** Pixel advance for a byte index (control chars = 0px). Splits extended vs ASCII. */
    private int glyphAdvance(byte c) {
        if (0 <= c && c < 32) return 0;
        if ((c & ~127) == 0) return charWidths[c - 32] + baseAdvance;
        // XOR with 0xFFFFFF80 clears the sign-extended top bits, so a byte 0x80+n gives n. Atlas
        // extended glyphs follow the ASCII widths in charWidths, and composed entries follow them.
        return charWidths[(c ^ 0xFFFFFF80) + asciiCount] + baseAdvance;
    }

    /** charWidth for Java ME rendering. Ascii uses font.charWidth directly; extended maps to source char. */
    private int charPixelWidth(byte c) {
        if (0 <= c && c < 32) return 0;
        if ((c & ~127) == 0) return font.charWidth((char)c);
        char uni = extendedChars[(c ^ 0xFFFFFF80) - extendedCount << 1];
        return font.charWidth((char)((uni & 0x1F00) >> 2 | uni & 0x3F));
    }

    /**
     * Measure the pixel width of the first line of an encoded byte array.
     * Uses the width lookup table.
     */
    public final int stringWidth(byte[] bytes) {
        int index = 4, pixels = 0, len = bytes.length;
        if (index >= len) return 0;
        for (; index < len; ++index) {
            if (bytes[index] == 10 || bytes[index] == 13) break;
            pixels += widthTable[bytes[index] & 0xFF] + letterSpacing;
        }
        // The trailing advance and spacing after the last character are removed. For example,
        // glyph widths 3 and 4 with baseAdvance 1 and spacing 1 give (4+1)+(5+1)-2 = 9.
        return pixels - (baseAdvance + letterSpacing);
    }

    /** Measure the width of a string after encoding it. */
    public final int measureString(String str) {
        return stringWidth(encode(str));
    }

    /** Height of encoded text in bitmap-font lines. Counts newlines. */
    public final int getMaxTextHeight(byte[] bytes) {
        int index = 4, count = glyphHeight + lineGap, len = bytes.length;
        if (index >= len) return 0;
        for (; index < len; ++index)
            if (bytes[index] == 10 || bytes[index] == 13)
                count += glyphHeight + lineGap;
        // Every line adds glyphHeight + lineGap, and the final gap is dropped. Two lines of height
        // 10 with gap 2 give 22.
        return count - lineGap;
    }

    /** Height of encoded text in device-font lines. Counts newlines. */
    public final int getTextHeight(byte[] bytes) {
        int index = 4, count = getFontHeight() + lineGap, skip = count, len = bytes.length;
        if (index >= len) return 0;
        for (; index < len; ++index)
            if (bytes[index] == 10 || bytes[index] == 13)
                count += skip;
        return count - lineGap;
    }


    // ── Text wrapping ──────────────────────────────────────────────────────────

    public final int wrapText(byte[] text, int width) {
        return wrapTextInternal(text, width, false);
    }


    private int wrapTextInternal(byte[] text, int width, boolean deviceFont) {
        if (text == null || text.length <= 4) return 0;

        int i = 0, lines = 0, p1 = 4, p2 = 0, lineStart = 0, length;

        length = text.length;

        // Recompute only if width or advance mode changed
        if ((i = ((text[0] & 0x7F) << 8) + (text[1] & 0xFF)) != width ||
                deviceFont != ((text[0] & 0x80) != 0)) {

            // Already wrapped before: turn previous soft breaks (\r) back into spaces
            if (i != 0) {
                do {
                    // Soft breaks are written as 13 (CR), so turning CR back into a space also
                    // changes any carriage return that was in the original text.
                    if (text[p1] == 13) text[p1] = 32;
                } while (++p1 < length);
                p1 = 4;
            }

            // Main wrapping loop
            for (; p1 < length; ++p1) {
                i = 0;
                // Measure line
                while (i < width && p1 < length && text[p1] != 10) {
                    i += (deviceFont ? charPixelWidth(text[p1]) : widthTable[text[p1] & 0xFF]) + letterSpacing;
                    if (text[p1] == 32 && i < width && ++p1 < length) {
                        // Track last space, skipping punctuation continuations
                        if ("!?;:@/-".indexOf(text[p1]) == -1) p2 = p1 - 1;
                    } else ++p1;
                }

                // Overflow: break at last space
                if (i >= width && p2 > lineStart) {
                    // The last space becomes a CR soft break, and measuring resumes at that point,
                    // which the loop's ++p1 then skips past.
                    text[p2] = 13;
                    p1 = p2;
                }

                lineStart = p1;
                ++lines;
            }

            // Write header: deviceFont flag in MSB + 15-bit width, then line count
            text[0] = (byte)(width >> 8 & 0xFF);
            if (deviceFont) text[0] |= 0x80;
            text[1] = (byte)(width & 0xFF);
            // The line count is stored in one byte, so counts of 256 and above wrap around.
            text[2] = (byte)(lines & 0xFF);
            return lines;
        }
        return text[2] & 0xFF;
    }

    // ── Drawing ──────────────────────────────────────────────────────────────

    /** Encodes a string and draws it with the glyph atlas. */
    public final int drawText(Graphics graphics, String text, int x, int y, int anchor) {
        int height = -1, width = -1;
        byte[] bytes = encode(text);
        // Only bit 11 of the shifted result is kept, which is where 0x200000 (text scrolled past
        // the top) lands after the shift of 10.
        return drawBytes(graphics, bytes, x, y, width, height, 0, anchor) >> 10 & 2048;
    }

    public final int drawBytes(Graphics graphics, byte[] bytes,  int x, int y, int width, int height,  int scrollY, int anchor) {
        // drawLines narrows the clip to the text box; the caller's clip is put back afterwards.
        int x0 = graphics.getClipX(), y0 = graphics.getClipY(), w0 = graphics.getClipWidth(), h0 = graphics.getClipHeight();
        int result = drawLines(graphics, bytes, x, y, width, height, scrollY, anchor, false);
        graphics.setClip(x0, y0, w0, h0);
        return result;
    }

    /**
     * Draws encoded text line by line, clipped to the given box.
     *
     * @param x           Anchor x position.
     * @param y           Anchor y position.
     * @param width       Box width (0 or less uses the clip width).
     * @param height      Box height (0 or less means unlimited).
     * @param scrollY     Vertical scroll offset.
     * @param anchor      Anchor flags.
     * @param deviceFont  If true, draw with the device font instead of the glyph atlas.
     * @return            Status flags, drawn height and widest line (shifted by 10).
     */
    private final int drawLines(Graphics graphics, byte[] bytes, int x, int y,
                                int width, int height, int scrollY, int anchor,
                                boolean deviceFont) {
        int flags = 0;
        int pos = 4, len = bytes.length;
        int lineSpace = glyphHeight + lineGap;
        int maxLineWidth = 0;

        if (pos >= len) return 0;
        // Zero means TOP|LEFT.
        if (anchor == 0) anchor = Graphics.TOP | Graphics.LEFT;

        // Move the top for BOTTOM/BASELINE and VCENTER anchors
        if (deviceFont) {
            // The block is moved up by its full height or half of it.
            if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) y -= getTextHeight(bytes);
            else if ((anchor & Graphics.VCENTER) != 0) y -= getTextHeight(bytes) >> 1;
            lineSpace = getFontHeight() + lineGap;
        } else {
            if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) y -= getMaxTextHeight(bytes);
            else if ((anchor & Graphics.VCENTER) != 0) y -= getMaxTextHeight(bytes) >> 1;
        }

        int savedY = y, scrollBase = y - scrollY;

        saveClip(graphics);

        // Clip to the text box, anchored horizontally like the text
        int cursorX;
        if (width > 0) {
            if ((anchor & Graphics.RIGHT) != 0) cursorX = x - width;
            else if ((anchor & Graphics.HCENTER) != 0) cursorX = x - (width >> 1);
            else cursorX = x;
            if (height > 0) clipTo(graphics, cursorX, savedY, width, height);
            else clipTo(graphics, cursorX, savedY, width, clipHeight);
        } else {
            if ((anchor & Graphics.RIGHT) != 0) cursorX = x - clipWidth;
            else if ((anchor & Graphics.HCENTER) != 0) cursorX = x - (clipWidth >> 1);
            else cursorX = x;
            if (height > 0) clipTo(graphics, cursorX, savedY, clipWidth, height);
        }
        // The clip is saved again so that clipWidth and clipHeight now describe the text box
        // itself.
        saveClip(graphics);

        if (height > 0) {
            // If the scrolled text starts at or below the last line's position in the box, nothing
            // is drawn. 0x200000 also marks scrolled-out content.
            if (scrollBase >= savedY + height - (lineSpace - lineGap)) {
                return 0x200000;
            }
            // Skip lines scrolled above the box
            for (; scrollBase <= savedY - lineSpace; scrollBase += lineSpace) {
                flags |= 0x200000;
                int b;
                // One whole line is consumed, up to and including its LF or CR terminator.
                do { b = bytes[pos++] & 0xFF; } while (pos < len && b != 13 && b != 10);
                if (pos >= len) return 0x200000;
            }
            if (scrollBase < savedY) flags |= 0x200000;
        }

        // Text rendering: deviceFont uses the lcdui Font, otherwise the atlas.
        if (deviceFont) {
            graphics.setFont(font);
            graphics.setColor(textColor);
            // Decode encoded bytes back and draw
            char[] chars = new char[40];
            int ci = 0;
            int drawMask = (anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) | Graphics.TOP; // horizontal anchor, TOP per line

            while (pos < len) {
                int b = bytes[pos] & 0xFF;
                if( b < 32 ) {
                    if (b == 10 || b == 13) {
                        // newline — draw accumulated line
                        graphics.drawChars(chars, 0, ci, x, scrollBase, drawMask);
                        scrollBase += lineSpace;
                        int lineWidth;
                        if ((lineWidth = font.charsWidth(chars, 0, ci)) > maxLineWidth) maxLineWidth = lineWidth;
                        ci = 0;
                        ++pos;
                        continue;
                    }
                } else if (b < 0x80) {
                    chars[ci] = (char)b;
                } else {
                    int idx = (b - (0x80 + extendedCount)) << 1;
                    chars[ci] = (char)((extendedChars[idx] & 0x1F00) >> 2 | extendedChars[idx] & 0x3F);
                }
                ++pos; ci++;
            }
            if (ci > 0) {
                graphics.drawChars(chars, 0, ci, x, scrollBase, drawMask);
                scrollBase += lineSpace;
                int lineWidth;
                if ((lineWidth = font.charsWidth(chars, 0, ci)) > maxLineWidth) maxLineWidth = lineWidth;
            }
            flags |= maxLineWidth << 10;
        } else {
            // Glyph path: atlas drawing; right/centred text aligns its first line before drawing
            boolean alignPending = (anchor & (Graphics.RIGHT | Graphics.HCENTER)) != 0;
            while (pos < len) {
                int b = bytes[pos] & 0xFF;
                if( !alignPending && b >= 32 ) {
                    if (b == 32) cursorX += charWidths[0] + (baseAdvance + letterSpacing);
                    else if (b < 0x80) cursorX += drawGlyph(graphics, b - 32, cursorX, scrollBase) + (baseAdvance + letterSpacing);
                    else {
                        b -= 0x80;
                        if (b < extendedCount) {
                            cursorX += drawGlyph(graphics, b + asciiCount, cursorX, scrollBase) + (baseAdvance + letterSpacing);
                        } else {
                            // Composed character: draw both source glyphs centred in its width
                            int idx = b - extendedCount;
                            for (int shift = 8; shift >= 0; shift -= 8) {
                                int glyph = extendedChars[(idx << 1) + 1] >> shift & 0xFF;
                                if (glyph >= 32) {
                                    // Source glyph bytes are mapped back to atlas indices: ASCII
                                    // minus 32, and extended bytes 0x80+n to asciiCount+n.
                                    if (glyph < 0x80) glyph -= 32; else glyph -= 0x80 - asciiCount;
                                    if (glyph < totalCount) {
                                        drawGlyph(graphics, glyph, cursorX + (charWidths[totalCount + idx] - charWidths[glyph] >> 1), scrollBase);
                                    }
                                }
                            }
                            cursorX += charWidths[totalCount + idx] + (baseAdvance + letterSpacing);
                        }
                    }
                } else if (alignPending || b == 10 || b == 13) {
                    if ((anchor & Graphics.LEFT) == 0) {
                        int nextJ = pos, lw = widthTable[bytes[nextJ] & 0xFF] + letterSpacing;
                        while (++nextJ < len && bytes[nextJ] != 10 && bytes[nextJ] != 13) lw += widthTable[bytes[nextJ] & 0xFF] + letterSpacing;
                        if ((lw -= baseAdvance + letterSpacing) > maxLineWidth) maxLineWidth = lw;
                        if ((anchor & Graphics.RIGHT) != 0) cursorX = x - lw;
                        else if ((anchor & Graphics.HCENTER) != 0) cursorX = x - (lw >> 1);
                        else cursorX = x;
                    } else {
                        if ((cursorX - x) > maxLineWidth) maxLineWidth = cursorX - x;
                        cursorX = x;
                    }
                    if (alignPending) { alignPending = false; continue; }
                    scrollBase += lineSpace;
                    if (height > 0 && scrollBase >= savedY + height) {
                        // The box is full: 0x400000 marks the overflow, and the box height and
                        // width (the clip's where width is 0 or less) are packed into the result.
                        return flags | 0x400000 | height | (width > 0 ? width : clipWidth) << 10;
                    }
                }
                ++pos;
            }
        }

        if (height > 0 && scrollBase + lineSpace > savedY + height) {
            return flags | 0x400000 | height | maxLineWidth << 10;
        }
        // The low bits hold the drawn height, which includes one line space past the last baseline
        // row.
        return flags | scrollBase + lineSpace - savedY | maxLineWidth << 10;
    }

    /** Draw one glyph from the atlas. Returns its width. */
    private int drawGlyph(Graphics graphics, int idx, int x, int y) {
        int row = 0, gy = 0, w = charWidths[idx], h = rowHeights[0];
        // Atlas rows are stacked top to bottom, so the glyph's y is the sum of the heights of the
        // rows above it. The search stops at the first row whose last index is at or beyond idx.
        while ((rowEnds[row++] & 0xFF) < idx) {
            gy += h;
            h = rowHeights[row];
        }
        graphics.drawRegion(glyphImage, glyphX[idx] & 0xFF, gy, w,h, Sprite.TRANS_NONE,
                x, y, Graphics.TOP | Graphics.LEFT);
        return w;
    }

    // ── Clip helpers (Java ME Graphics based) ──────────────────────────────

    private void saveClip(Graphics graphics) {
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
        clipRight = clipX + clipWidth;
        clipBottom = clipY + clipHeight;
    }

    private boolean clipTo(Graphics graphics, int x, int y, int w, int h) {
        int left = x, right = x + w;
        if (left < clipX) left = clipX;
        if (right > clipRight) right = clipRight;
        if (right <= left) return false;
        int top = y, bottom = y + h;
        if (top < clipY) top = clipY;
        if (bottom > clipBottom) bottom = clipBottom;
        if (bottom <= top) return false;
        graphics.setClip(left, top, right - left, bottom - top);
        return true;
    }

    // ── Misc public helpers ────────────────────────────────────────────────

    /** Length of an encoded byte array (subtract header). */
    public final int getTextLength(byte[] bytes) { return bytes.length - 4; }

    /** Set a character in an encoded byte array. */
    public final byte[] setChar(byte[] bytes, int index, int unicode) {
        byte glyph = (byte)0xFF;
        index += 4;
        if (index < bytes.length) {
            if ((unicode & 0xFFFF) >= 0x80) {
                char uni = (char)((unicode & 0xFFFF) < 0x800 ? 0xC080 | unicode << 2 & 0x1F00 | unicode & 0x3F : 0);
                for (int j = 0; j < extraCount << 1; j += 2) {
                    if (uni == extendedChars[j]) { glyph = (byte)(-128 + (j >> 1) + extendedCount); break; }
                }
            } else {
                glyph = (byte)(unicode & 0x7F);
            }
            if (glyph != (byte)0xFF) {
                bytes[index] = glyph;
                // The header is set to 0xFF so any stored wrap width and count no longer match,
                // which forces the next wrap to recompute.
                for (int i = 0; i < 4; ++i) bytes[i] = (byte)0xFF;
            }
        }
        return bytes;
    }

    /** Extract a substring from an encoded byte array. */
    public final byte[] substring(byte[] bytes, int start, int length) {
        if (length == 0) return new byte[0];
        // The original array is returned as is, not copied, when the whole text is asked for.
        if (start == 0 && length == bytes.length - 4) return bytes;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(length + 4);
        // The header is 0xFF so the new array is always wrapped fresh.
        for (int i = 0; i < 4; ++i) baos.write(0xFF);
        if (length > bytes.length - (start + 4)) length = bytes.length - (start + 4);
        baos.write(bytes, 4 + start, length);
        return baos.toByteArray();
    }

    /** Char at the given encoded index, converted to Unicode. */
    public final char charAt(byte[] bytes, int index) {
        char charCode = '\0';
        index += 4;
        if (index < bytes.length) {
            if ((charCode = (char)(bytes[index] & 0xFFFF)) < 0x80) return charCode;
            char uni = extendedChars[(bytes[index] ^ 0xFFFFFF80) - extendedCount << 1];
            return (char)((uni & 0x1F00) >> 2 | uni & 0x3F);
        }
        return charCode;
    }

    /** Find first occurrence of a character starting at index in an encoded array. */
    public final int indexOf(byte[] bytes, int search, int index) { return indexOfByte(bytes, search, index + 4, true) - 4; }

    /** Find a character in an encoded byte array, forward or reverse. */
    private int indexOfByte(byte[] bytes, int unicode, int start, boolean forward) {
        // 0xFF, as in setChar, is no encoded character, so a character with no entry is not found.
        byte search = (byte)0xFF;
        if ((unicode & 0xFFFF) >= 0x80) {
            char uni = (char)((unicode & 0xFFFF) < 0x800 ? 0xC080 | unicode << 2 & 0x1F00 | unicode & 0x3F : 0);
            for (int j = 0; j < extraCount << 1; j += 2) {
                if (uni == extendedChars[j]) { search = (byte)(-128 + (j >> 1) + extendedCount); break; }
            }
        } else search = (byte)(unicode & 0x7F);

        int step = forward ? 1 : -1;
        int end = forward ? bytes.length : 3;
        int i = start;
        if ((forward && start < end) || (!forward && start > end)) {
            while (i != end) {
                if (search == bytes[i]) return i;
                i += step;
            }
        }
        // 3 means not found, which indexOf turns into -1.
        return 3;
    }
}
