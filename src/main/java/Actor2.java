/**
 * Drives a scrolling viewport over a tile map whose tiles are 16 pixels wide and 8 high, keeping a
 * pixel position x,y and a derived tile position tileX,tileY. setAction resolves the player or a
 * map cell to a target and enters state 3, which jumps there and then hands over to the queued
 * state, such as 4, which steps there tile by tile. State 2 pans with the values from setMotion,
 * and state 1 follows a target near the screen edge. update runs once per frame: it applies any
 * shake from setShake first, then the current state. Every position change passes through
 * clampX/clampY, and when a pan, jump, step or shake ends, advanceIfRequested advances the event
 * script if requestAdvance was called.
 */
public final class Actor2 {
    /**
     * Number of 16-pixel columns the map width spans, rounded up: a width of 180 gives 11 + 1 =
     * 12; updateTileX uses it to cap tileX.
     */
    public static final int mapColumnCount = (Game.instance.mapWidth / 16 + (Game.instance.mapWidth % 16 > 0 ? 1 : 0));
    /**
     * Same for 8-pixel rows of the map height: a height of 100 gives 12 + 1 = 13.
     */
    public static final int mapRowCount = (Game.instance.mapHeight / 8 + (Game.instance.mapHeight % 8 > 0 ? 1 : 0));
    /**
     * Mode read by update: 0 idle, 1 follow, 2 pan, 3 jump, 4 step tile by tile.
     */
    public byte state;
    /**
     * State that a state-3 jump hands over to; 0 means return to idle.
     */
    private byte nextState;
    private byte direction;
    private byte speed;
    private byte duration;
    private byte elapsed;
    /**
     * 0 picks the player and any other value picks map cell (targetIndex & 255) - 1, so the byte
     * is read unsigned.
     */
    private byte targetIndex;
    public int x;
    public int y;
    public byte tileX;
    public byte tileY;
    /**
     * Half-tile remainder of x (8 or 0) and of y (4 or 0), added to tileX/tileY when state 4
     * measures how far it still has to go.
     */
    private byte offsetX;
    private byte offsetY;
    /**
     * Target position seen at the previous state-1 update; the difference from it is how far the
     * target has moved since then.
     */
    private byte lastTargetTileX;
    private byte lastTargetTileY;
    private byte lastTargetSubX;
    private byte lastTargetSubY;
    private byte cellX;
    private byte cellY;
    private byte subX;
    private byte subY;
    private byte shakeCount;
    /**
     * Pixel position that states 3 and 4 move towards, already clamped by setPosition.
     */
    private int targetX;
    private int targetY;
    private boolean shaking;
    /**
     * Position captured when shaking starts; each shake frame starts again from it, so offsets
     * never add up.
     */
    private int originX;
    private int originY;
    public static final int maxScrollX;
    public static final int maxScrollY;
    public byte advanceRequested;

    static {
        // Margins for state 1: it scrolls once the target is more than screenWidth - 70 pixels
        // right of x (screenHeight - 60 below y), or less than 60 (68 vertically) on the near
        // side.
        maxScrollX = Game.screenWidth - 70;
        maxScrollY = Game.screenHeight - 60;
    }

    public final void requestAdvance() {
        // Consumed by advanceIfRequested, so the script advances when the current movement or
        // shake ends rather than at once.
        advanceRequested = 1;
    }

    /**
     * Places the target six tiles left of and twelve rows above the given point: blockX 10 with
     * offX 8 gives cellX 4 and targetX 4 * 16 + 8 = 72 before clamping.
     */
    public final void setPosition(byte blockX, byte blockY, byte offX, byte offY) {
        this.cellX = (byte) (blockX - 6);
        this.cellY = (byte) (blockY - 12);
        // State 4 steps in whole tiles, so its target ignores the pixel offsets, also when
        // setAction queues it behind state 3.
        if (this.state == 4 || this.nextState == 4) {
            this.subX = 0;
            this.subY = 0;
        } else {
            this.subX = offX;
            this.subY = offY;
        }
        // A target near the map's top-left corner pins to 0 and drops the pixel offset as well.
        if (this.cellX < 0) {
            this.cellX = 0;
            this.subX = 0;
        }
        if (this.cellY < 0) {
            this.cellY = 0;
            this.subY = 0;
        }
        this.targetX = clampX((this.cellX * 16 + this.subX));
        this.targetY = clampY((this.cellY * 8 + this.subY));
    }

    /**
     * Resets elapsed so that a new pan runs its full duration + 1 steps.
     */
    public final void setMotion(byte dir, byte spd, byte dur) {
        this.direction = dir;
        this.speed = spd;
        this.duration = dur;
        this.elapsed = 0;
    }

    /**
     * Entering state 3 makes the next update jump to the target, and update then switches to type.
     */
    public final void setAction(byte type, byte targetIndex) {
        Cell target;
        if (targetIndex == 0) {
            target = Game.instance.player;
        } else {
            target = Game.instance.map.cells[(targetIndex & 255) - 1];
        }
        // nextState is set before setPosition, whose state-4 check reads it.
        this.nextState = type;
        this.state = 3;
        this.setPosition(target.drawTileX, target.drawTileY, target.drawSubX, target.drawSubY);
        this.targetIndex = targetIndex;
    }

    /**
     * Starting records the current position as the origin; stopping only zeroes the count, so the
     * next update restores the origin and ends the shake there.
     */
    public final void setShake(boolean shake, byte magnitude) {
        if (!shaking && shake) {
            shaking = true;
            shakeCount = magnitude;
            this.originX = this.x;
            this.originY = this.y;
        } else if (shaking && !shake) {
            shakeCount = 0;
        }
    }

    public final void update() {
        int moveAmountX = 0;
        int moveAmountY = 0;
        int oldX = 0;
        int oldY = 0;

        if (shaking) {
            int shiftX = 0;
            int shiftY = 0;

            // Offsets from nextInt() % 4 run from -3 to 3 on each axis and are added to the
            // origin, not to the previous frame.
            this.x = this.originX;
            this.y = this.originY;

            if (shakeCount > 0) {
                shiftX = (byte) (GameCanvas.instance.random.nextInt() % 4);
                shiftY = (byte) (GameCanvas.instance.random.nextInt() % 4);
                this.x += shiftX;
                this.y += shiftY;
            }

            this.tileX = (byte) (this.x / 16);
            this.tileY = (byte) (this.y / 8);
            // At count 0 this frame shows the origin unshifted and the shake ends; a shake started
            // with magnitude n is therefore offset for n frames.
            if (shakeCount == 0) {
                shaking = false;
                advanceIfRequested();
            }
            --shakeCount;
        }

        switch (this.state) {
            case 0:
                return;

            // Follow the target once it nears the screen edge
            case 1:
                Cell followTarget;
                if (targetIndex == 0) {
                    followTarget = Game.instance.player;
                } else {
                    followTarget = Game.instance.map.cells[(targetIndex & 255) - 1];
                }

                byte blockX = followTarget.drawTileX;
                byte blockY = followTarget.drawTileY;
                byte pxX = followTarget.drawSubX;
                byte pxY = followTarget.drawSubY;
                byte dir = followTarget.direction;
                int targetAbsX = blockX * 16 + pxX;
                int targetAbsY = blockY * 8 + pxY;
                // Movement of the target since the last state-1 update; the viewport shifts by the
                // same amount, so the target keeps its screen position.
                int deltaX = targetAbsX - (lastTargetTileX * 16 + lastTargetSubX);
                int deltaY = targetAbsY - (lastTargetTileY * 8 + lastTargetSubY);

                // Scrolls only when the target is near an edge, moving towards it and facing that
                // side; directions 2 and 3 count as rightward, 1 and 0 as leftward.
                if ((targetAbsX - this.x > maxScrollX && deltaX > 0 && (dir == 2 || dir == 3))
                        || (targetAbsX - this.x < 60 && deltaX < 0 && (dir == 1 || dir == 0))) {
                    moveX(deltaX);
                }

                // Vertically, directions 2 and 0 count as downward and 1 and 3 as upward.
                if ((targetAbsY - this.y > maxScrollY && deltaY > 0 && (dir == 2 || dir == 0))
                        || (targetAbsY - this.y < 68 && deltaY < 0 && (dir == 1 || dir == 3))) {
                    moveY(deltaY);
                }

                lastTargetTileX = blockX;
                lastTargetTileY = blockY;
                lastTargetSubX = pxX;
                lastTargetSubY = pxY;
                return;

            // Pan in a fixed direction for a number of steps
            case 2:
                // elapsed runs from 0 through duration inclusive, so duration 3 gives four steps;
                // each step moves speed pixels across and about half that vertically.
                if (elapsed <= duration) {
                    switch (direction) {
                        case 0:
                            moveX(-speed);
                            moveY(speed >> 1);
                            break;
                        case 1:
                            moveX(-speed);
                            moveY(-speed >> 1);
                            break;
                        case 2:
                            moveX(speed);
                            moveY(speed >> 1);
                            break;
                        case 3:
                            moveX(speed);
                            moveY(-speed >> 1);
                            break;
                    }
                    ++elapsed;
                    return;
                }
                this.state = 0;
                advanceIfRequested();
                return;

            // Jump straight to the target, then switch to the queued state
            case 3:
                setX(targetX);
                setY(targetY);
                // The script advance is checked at the handover itself, before the queued state
                // runs.
                if (nextState != 0) {
                    this.state = nextState;
                    advanceIfRequested();
                    nextState = 0;
                    return;
                }
                this.state = 0;
                advanceIfRequested();
                return;

            // Step tile by tile towards the target
            case 4:
                // Progress is measured from the tile position plus its half-tile offset, not from
                // x, so the state ends once that quantized position equals the target.
                oldX = this.clampX((tileX * 16 + offsetX));
                oldY = this.clampY((tileY * 8 + offsetY));

                int totalDiffX = targetX - oldX;
                int totalDiffY = targetY - oldY;

                if (totalDiffX == 0 && totalDiffY == 0) {
                    this.state = 0;
                    advanceIfRequested();
                    return;
                }

                // Moves a whole tile per update; when within one tile of the target with x off the
                // 16-pixel grid, it moves by x % 16 instead, e.g. 8 for x 40.
                if (totalDiffX > 0) {
                    if (this.x % 16 != 0 && totalDiffX <= 16) {
                        moveAmountX = this.x % 16;
                    } else {
                        moveAmountX = 16;
                    }
                } else if (totalDiffX == 0) {
                    moveAmountX = 0;
                } else if (this.x % 16 != 0 && totalDiffX >= -16) {
                    moveAmountX = -(this.x % 16);
                } else {
                    moveAmountX = -16;
                }

                // Same rule vertically with 8-pixel rows.
                if (totalDiffY > 0) {
                    if (this.y % 8 != 0 && totalDiffY <= 8) {
                        moveAmountY = this.y % 8;
                    } else {
                        moveAmountY = 8;
                    }
                } else if (totalDiffY == 0) {
                    moveAmountY = 0;
                } else if (this.y % 8 != 0 && totalDiffY >= -8) {
                    moveAmountY = -(this.y % 8);
                } else {
                    moveAmountY = -8;
                }

                if (moveAmountX != 0) {
                    moveX(moveAmountX);
                }
                if (moveAmountY != 0) {
                    moveY(moveAmountY);
                }

                this.x = clampX(this.x);
                this.y = clampY(this.y);
                this.updateTile();
                return;
        }
    }

    private void updateTile() {
        updateTileX();
        updateTileY();
    }

    /**
     * Any remainder counts as a half tile: x 40 gives tileX 2 and offsetX 8. tileX is capped so
     * the columns filling the screen from it stay inside the map.
     */
    private void updateTileX() {
        tileX = (byte) (x / 16);
        offsetX = (byte) ((x % 16 > 0) ? 8 : 0);
        if (tileX > Game.instance.map.columns - mapColumnCount) {
            tileX = (byte) (Game.instance.map.columns - mapColumnCount);
        }
    }

    private void updateTileY() {
        tileY = (byte) (y / 8);
        // Only a remainder of exactly 4 counts as a half row; every other remainder gives offset
        // 0.
        offsetY = (byte) ((y % 8 == 4) ? 4 : 0);
        if (tileY > Game.instance.map.rows - mapRowCount) {
            tileY = (byte) (Game.instance.map.rows - mapRowCount);
        }
    }

    private int moveX(int dx) {
        this.x = clampX(this.x + dx);
        updateTileX();
        return this.x;
    }

    private int moveY(int dy) {
        this.y = clampY(this.y + dy);
        updateTileY();
        return this.y;
    }

    private void setX(int val) {
        x = clampX(val);
        updateTileX();
    }

    private void setY(int val) {
        y = clampY(val);
        updateTileY();
    }

    /**
     * The upper limit is map width minus screen width, rounded down to a whole tile: 20 columns on
     * a 170-pixel screen give 320 - 170 = 150, then 144. The 0 check runs last, so on a map
     * narrower than the screen x pins to 0.
     */
    public final int clampX(int x) {
        int limit = Game.instance.map.columns * 16 - Game.screenWidth;
        limit -= limit % 16;
        if (x > limit) {
            x = limit;
        }
        if (x <= 0) {
            x = 0;
        }
        return x;
    }

    /**
     * Same as clampX with 8-pixel rows: the limit is rounded down to a multiple of 8, and a map
     * shorter than the screen pins y to 0.
     */
    public final int clampY(int y) {
        int limit = Game.instance.map.rows * 8 - Game.screenHeight;
        limit -= limit % 8;
        if (y > limit) {
            y = limit;
        }
        if (y <= 0) {
            y = 0;
        }
        return y;
    }

    public final void advanceIfRequested() {
        // The script advances at most once per request, when movement finishes.
        if (advanceRequested == 1) {
            Game.instance.events.advance();
            advanceRequested = 0;
        }
    }
}
