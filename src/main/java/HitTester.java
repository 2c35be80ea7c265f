/**
 * Decides whether a point, in half-cell grid units, is hit by an effect of a given kind aimed from
 * an origin along one of four diagonal directions. hitsAt sends kinds 0–2 to fixed bitmaps in
 * hitsShape, kinds 3–6 and 11 to the sliding box of hitsPath, and kind 12 to a one-step canPass
 * check from the point; other kinds never hit. hitsPath and canPass read the map through
 * Game.instance.moveRules, splitting each unit into a cell and a sub offset of 0 or 8 for x and 0
 * or 4 for y.
 */
public final class HitTester {

    // Per kind and direction, five rows of an 8-pixel-wide hit bitmap
    public static byte[][][] shapeMasks = { { { 0, 28, 28, 28, 0 }, { 0, 28, 28, 28, 0 }, { 0, 56, 56, 56, 0 }, { 0, 56, 56, 56, 0 } }, { { 24, 28, 30, 30, 0 }, { 0, 30, 30, 28, 24 }, { 24, 56, 120, 120, 0 }, { 0, 120, 120, 56, 24 } }, { { 14, 31, 31, 31, 14 }, { 14, 31, 31, 31, 14 }, { 112, -8, -8, -8, 112 }, { 112, -8, -8, -8, 112 } } };
    /**
     * Bit for each mask column, high bit first; -128 is the top bit of a signed byte.
     */
    public static byte[] bitMasks = { -128, 64, 32, 16, 8, 4, 2, 1 };

    public final boolean hitsAt(byte kind, int fromX, int fromY, byte dir, int pointX, int pointY) {
        switch (kind) {
            case 0:
            case 1:
            case 2:
                return hitsShape(kind, fromX, fromY, dir, pointX, pointY);
            case 3:
            case 4:
            case 5:
            case 6:
            case 11:
                return hitsPath(kind, fromX, fromY, dir, pointX, pointY);
            case 12:
                // Length 2 tests only the one unit next to the point, in the reversed direction.
                return canPass(reverseDirection(dir), pointX, pointY, (byte) 2, true);
        }
        return false;
    }

    public final boolean hitsShape(byte kind, int fromX, int fromY, byte dir, int pointX, int pointY) {
        int left = 0;
        int top = 0;
        // The 8 by 5 box sits around the origin by direction: dir 0 from (10,10) gives left 5, top
        // 9, so point (8,11) reads row 2 (28) against bit 3 (16), a hit.
        switch (dir) {
            case 0:
                left = fromX - 5;
                top = fromY - 1;
                break;
            case 1:
                left = fromX - 5;
                top = fromY - 3;
                break;
            case 2:
                left = fromX - 2;
                top = fromY - 1;
                break;
            case 3:
                left = fromX - 2;
                top = fromY - 3;
                break;
        }
        // Points outside the box miss before the arrays are indexed.
        if (pointX < left || pointX >= left + 8 || pointY < top || pointY >= top + 5) return false;
        if ((shapeMasks[kind][dir][pointY - top] & bitMasks[pointX - left]) != 0) return true;
        return false;
    }

    public final boolean hitsPath(byte kind, int fromX, int fromY, byte dir, int pointX, int pointY) {
        int width = 0;
        int height = 0;
        int left = 0;
        int top = 0;
        int maxSteps = 0;
        int steps = 0;
        int checkTiles = 1;
        // Kinds 3, 4 and 5 use a 3 by 3 box for 3, 5 and 7 steps; kind 6 has no step limit; kind
        // 11 is 8 by 8, ignores tiles and stops after 12 steps.
        switch (kind) {
            case 3:
            case 4:
            case 5:
                width = 3;
                height = 3;
                maxSteps = 3 + (kind - 3) * 2;
                break;
            case 6:
                width = 2;
                height = 2;
                maxSteps = 0;
                break;
            case 7:
                width = 1;
                height = 1;
                maxSteps = 7;
                break;
            case 11:
                width = 8;
                height = 8;
                maxSteps = 12;
                checkTiles = 0;
                break;
        }
        // The box starts beside the origin on the side it travels toward.
        switch (dir) {
            case 0:
                left = fromX - width;
                top = fromY;
                break;
            case 1:
                left = fromX - width;
                top = fromY - height;
                break;
            case 2:
                left = fromX;
                top = fromY;
                break;
            case 3:
                left = fromX;
                top = fromY - height;
                break;
        }
        int done;
        do {
            done = 0;
            // Any tile other than 0, 3, 8, 10 or 12 ends the walk, but the box is still tested at
            // that position first.
            for (int dy = 0; dy < width; dy++) {
                for (int dx = 0; dx < height; dx++) {
                    byte tile = Game.instance.moveRules.resolve((byte) (left + dx >> 1), (byte) (top + dy >> 1), (byte) ((left + dx) % 2 == 0 ? 0 : 8), (byte) ((top + dy) % 2 == 0 ? 0 : 4), (byte) 1);
                    if (checkTiles != 0 && tile != 0 && tile != 3 && tile != 8 && tile != 10 && tile != 12) {
                        done = 1;
                        break;
                    }
                }
            }
            if (pointX >= left && pointX < left + width && pointY >= top && pointY < top + height) return true;
            // The box moves one unit per step along the direction's signs.
            switch (dir) {
                case 0:
                    left--;
                    top++;
                    break;
                case 1:
                    left--;
                    top--;
                    break;
                case 2:
                    left++;
                    top++;
                    break;
                case 3:
                    left++;
                    top--;
                    break;
            }
            steps++;
            if (maxSteps != 0 && steps >= maxSteps) done = 1;
        } while (done == 0);
        return false;
    }

    public final boolean inRect(int rectX, int rectY, int rectW, int rectH, int pointX, int pointY) {
        // Both edges are inclusive, so width 4 at x 0 covers x 0 through 4.
        if (pointX < rectX || pointY < rectY || pointX > rectX + rectW || pointY > rectY + rectH) return false;
        return true;
    }

    /**
     * Checks units 1 to length - 1 along dir; tiles 0, 3, 8 and 10 are open, and 1 is open too
     * when strict is false.
     */
    public final boolean canPass(byte dir, int fromX, int fromY, byte length, boolean strict) {
        for (int step = 1; step < length; step++) {
            byte stepX = stepPositionX(dir, (byte) fromX, (byte) step);
            byte stepY = stepPositionY(dir, (byte) fromY, (byte) step);
            byte tile;
            if ((tile = Game.instance.moveRules.resolve((byte) (stepX >> 1), (byte) (stepY >> 1), (byte) (stepX % 2 == 0 ? 0 : 8), (byte) (stepY % 2 == 0 ? 0 : 4), (byte) 0)) != 0 && tile != 3 && tile != 8 && tile != 10 && (!strict || tile != 1)) return false;
        }
        return true;
    }

    /**
     * 0 and 1 subtract, 2 and 3 add, and any other direction returns 0; stepPositionY adds for 0
     * and 2.
     */
    public final byte stepPositionX(byte dir, byte base, byte amount) {
        byte result = 0;
        switch (dir) {
            case 0:
            case 1:
                result = (byte) (base - amount);
                break;
            case 2:
            case 3:
                result = (byte) (base + amount);
                break;
        }
        return result;
    }

    public final byte stepPositionY(byte dir, byte base, byte amount) {
        byte result = 0;
        switch (dir) {
            case 0:
            case 2:
                result = (byte) (base + amount);
                break;
            case 1:
            case 3:
                result = (byte) (base - amount);
                break;
        }
        return result;
    }

    /**
     * Flips both axis signs, matching the actor's mapping.
     */
    public final byte reverseDirection(byte dir) {
        switch (dir) {
            case 0:
                dir = 3;
                break;
            case 1:
                dir = 2;
                break;
            case 2:
                dir = 1;
                break;
            case 3:
                dir = 0;
                break;
        }
        return dir;
    }
}
