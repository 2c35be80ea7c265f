/**
 * Walks the integer points of a line from a start point to an end point, one point per step call,
 * using per-axis error sums measured against the longer axis length. init must run first: it
 * stores absolute deltas and a step sign for each axis. step then writes the current point,
 * truncated to bytes, into outX and outY.
 */
public final class LineStepper {
    public int dx, dy, sx, sy, maxDelta;
    public int errX, errY;
    public int curX;
    public int curY;
    public int endX;
    public int endY;
    public byte outX, outY;

    /**
     * Example: init(0, 0, 4, 2) gives dx 4, dy 2 and maxDelta 4; four steps then visit (1, 0), (2,
     * 1), (3, 1) and (4, 2).
     */
    public final void init(final int curX, final int curY, final int endX, final int endY) {
        this.errY = 0;
        this.errX = 0;
        this.curY = curY;
        this.curX = curX;
        this.endX = endX;
        this.endY = endY;
        this.dx = this.endX - curX;
        this.dy = this.endY - curY;
        if (this.dx > 0) {
            this.sx = 1;
        }
        else if (this.dx == 0) {
            this.sx = 0;
        }
        else {
            this.sx = -1;
            this.dx = -this.dx;
        }
        if (this.dy > 0) {
            this.sy = 1;
        }
        else if (this.dy == 0) {
            this.sy = 0;
        }
        else {
            this.sy = -1;
            this.dy = -this.dy;
        }
        if (this.dx >= this.dy) {
            this.maxDelta = this.dx;
        }
        else {
            this.maxDelta = this.dy;
        }
    }

    public final void step() {
        // Steps while either axis is short of its end, so flat lines step too.
        if (this.curX != this.endX || this.curY != this.endY) {
            this.errX += this.dx;
            this.errY += this.dy;
            // A step is taken once the error reaches maxDelta, so the longer axis moves every
            // call.
            if (this.errX >= this.maxDelta) {
                this.errX -= this.maxDelta;
                this.curX += this.sx;
            }
            if (this.errY >= this.maxDelta) {
                this.errY -= this.maxDelta;
                this.curY += this.sy;
            }
        }
        // At the end point, step only refreshes the output; coordinates outside -128..127 wrap.
        this.outX = (byte)this.curX;
        this.outY = (byte)this.curY;
    }
}
