/*
 * Moves and draws one map actor whose position is a cell of 16 by 8 pixels plus a pixel remainder.
 * The position is kept twice: a logical position used for walkability checks, and a drawn position
 * that trails it. startMove or beginWalk starts a move, and update then calls stepMove once per
 * tick to shift the drawn position a quarter step. When the counter reaches zero, the drawn
 * position is copied back into the logical one and the event system is advanced. draw turns the
 * drawn position into screen pixels through the camera and picks effects or sheet frames from the
 * frame bits; kind 5 actors forward update, draw and tickSpecial to a unit.
 */
import javax.microedition.lcdui.Image;

/**
 * Grid actor moved in coarse cells of 16 by 8 pixels with a pixel remainder in subX and subY;
 * kind 5 passes update and draw to another actor by unitIndex.
 */
public final class Actor extends Cell {
    /**
     * Rig and frame index; 0xFF (-1 as a byte) stops draw when the frame's low nibble is not 0,
     * and stops endAnimation.
     */
    public byte spriteId;
    /**
     * 0 is idle, 1 moves through update, 2 pauses for pauseTicks and then hides; other values do
     * nothing in update.
     */
    public byte state;
    /**
     * Box size used by draw for single frames when frame bits 4-5 are nonzero; bits 4-5 zero use
     * 16 by 8 instead.
     */
    public byte width, height;
    /**
     * Quarter steps left in the current move, four per cell, so a multiple of 4 means the drawn
     * position has caught up with the logical one.
     */
    public byte moveCounter;
    /**
     * Subtracted from the drawn pixel position only when table is not 0xFF.
     */
    public byte offsetX, offsetY;
    public byte pauseTicks;
    /**
     * Set by beginWalk; stepMove clears it when the counter ends, and also when a rejected start
     * ends the move at once.
     */
    public boolean moving;
    public boolean hidden;
    /**
     * Set by startMove and cleared by the next state 1 tick of update.
     */
    public boolean turning;

    /**
     * Only kind 5 does anything here: it forwards to that unit's movement update.
     */
    public final void tickSpecial() {
        if (this.kind == 5) {
            Game.instance.units[this.unitIndex].updateMovement();
        }
    }

    public final void update() {
        switch (this.kind) {
            case 5: {
                Game.instance.units[this.unitIndex].update();
                return;
            }
            default: {
                switch (this.state) {
                    case 0: {
                        return;
                    }
                    case 1: {
                        // beginWalk starts one-cell moves whose cell startMove has already
                        // checked, so each tick just steps.
                        if (this.moving) {
                            this.stepMove(this.direction);
                        }
                        else if (this.moveCounter > 0) {
                            // The first tick after startMove steps without a second check, because
                            // startMove already checked the first cell.
                            if (this.turning) {
                                this.stepMove(this.direction);
                                this.turning = false;
                            }
                            else if (!this.turning && this.moveCounter % 4 == 0) {
                                final byte code = Game.instance.moveRules.evaluate((byte)2, this.tileX, this.tileY, this.subX, this.subY, this.direction);
                                // Codes 0, 2, 3 and 8 are the walkable set, the same one startMove
                                // accepts; the logical position then jumps one full step ahead of
                                // the drawn one.
                                if (code == 0 || code == 3 || code == 8 || code == 2) {
                                    this.stepMove(this.direction);
                                    this.setPositionStep(this.tileX, this.tileY, this.subX, this.subY, this.direction, false);
                                    this.setPosition(this.tileX, this.tileY, this.subX, this.subY, false);
                                }
                                else {
                                    // Blocked: counter goes to 0, so stepMove snaps to the
                                    // draw position and ends the move.
                                    this.moveCounter = 0;
                                    this.stepMove(this.direction);
                                }
                            }
                            else {
                                this.stepMove(this.direction);
                            }
                        }
                        // Called on every state 1 tick, including the one where stepMove has just
                        // ended the move.
                        Game.instance.onCellMoved(this);
                        return;
                    }
                    case 2: {
                        // Each pause tick advances the sprite rig; at zero the actor hides, events
                        // advance and the actor goes idle.
                        if (this.pauseTicks > 0) {
                            --this.pauseTicks;
                            Game.instance.sprites.rigs[this.spriteId].tick();
                            return;
                        }
                        this.hidden = true;
                        Game.instance.events.advance();
                        this.state = 0;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
        }
    }

    public final void draw() {
        // A dirty actor draws nothing, but the clip is still reset at the end.
        if (!this.dirty) {
            switch (this.kind) {
                case 5: {
                    Game.instance.units[this.unitIndex].draw();
                    break;
                }
                default: {
                    final int px = Game.instance.camera.x;
                    final int py = Game.instance.camera.y;
                    // Low nibble 0 draws one item taken straight from spriteId: an effect when
                    // bits 4-5 are 0, otherwise a sheet frame.
                    if ((this.frame & 0xF) == 0x0) {
                        final byte bw = (this.frame & 0x30) >> 4 == 0 ? (byte)16 : this.width;
                        final byte bh = (this.frame & 0x30) >> 4 == 0 ? (byte)8 : this.height;
                        int rx, ry;
                        if ((this.table & 0xFF) != 0xFF) {
                            // Pixel position is cell*16 + remainder for x and cell*8 + remainder
                            // for y. Example: drawTileX 2, drawSubX 5, offsetX 3 gives 32 + 5 - 3
                            // + 4 = 38.
                            rx = this.drawTileX * 16 + this.drawSubX - this.offsetX + 4;
                            ry = this.drawTileY * 8 + this.drawSubY - this.offsetY + 2;
                        }
                        else {
                            // Without a table, the box is centred on the cell horizontally and its
                            // bottom sits 8 pixels below the cell top. Example: drawTileX 2 and bw
                            // 16 give 32 + 8 - 8 = 32.
                            rx = this.drawTileX * 16 + 8 - (bw >> 1);
                            ry = this.drawTileY * 8 + 8 - bh;
                        }
                        if ((this.frame & 0x30) >> 4 == 0) {
                            if (!this.hidden) {
                                // Screen position is world pixel position minus the camera plus
                                // the game's screen offset.
                                Game.instance.sprites.drawEffect(rx - px + Game.instance.offsetX, ry - py + Game.instance.offsetY, this.spriteId);
                            }
                            break;
                        }
                        if (!this.hidden) {
                            this.drawFrame(rx - px + Game.instance.offsetX, ry - py + Game.instance.offsetY, this.width, this.height, this.spriteId & 0xFF);
                        }
                        break;
                    }
                    // An empty spriteId returns before the clip reset at the end of draw.
                    if ((this.spriteId & 0xFF) == 0xFF) {
                        return;
                    }
                    int rx, ry;
                    if ((this.table & 0xFF) != 0xFF) {
                        rx = this.drawTileX * 16 + this.drawSubX - this.offsetX + 4;
                        ry = this.drawTileY * 8 + this.drawSubY - this.offsetY + 2;
                    }
                    else {
                        rx = this.drawTileX * 16 + 8 - (Game.instance.sprites.rigs[this.spriteId & 0xFF].width >> 1);
                        ry = this.drawTileY * 8 + 8 - Game.instance.sprites.rigs[this.spriteId & 0xFF].height;
                    }
                    // Low nibble 2 draws every entry of the rig's root part at its own offset:
                    // kind 0 entries as sheet frames sized by the cell tables, other kinds as
                    // effects once sprites are loaded.
                    if ((this.frame & 0xF) == 0x2) {
                        final byte nf = Game.instance.sprites.rigs[this.spriteId & 0xFF].getRootPart().count;
                        for (int i = 0; i < nf; ++i) {
                            final SpriteFrame e = Game.instance.sprites.rigs[this.spriteId & 0xFF].parts[0].entries[i];
                            // Ids above cellCount index the size tables after subtracting
                            // cellCount, just as drawFrame maps them to sheet positions. Example:
                            // with cellCount 40, id 45 reads size entry 5.
                            byte sx = (e.id > Game.instance.sprites.cellCount) ? ((byte)(e.id - Game.instance.sprites.cellCount)) : e.id;
                            final byte ox = e.offsetX;
                            final byte oy = e.offsetY;
                            if (e.kind == 0) {
                                if (!this.hidden) {
                                    this.drawFrame(rx + ox - px + Game.instance.offsetX, ry + oy - py + Game.instance.offsetY, Game.instance.sprites.cellW[sx], Game.instance.sprites.cellH[sx], e.id);
                                }
                            }
                            else if (!this.hidden && Game.instance.sprites.loadedFlag) {
                                Game.instance.sprites.drawEffect(rx + ox - px + Game.instance.offsetX, ry + oy - py + Game.instance.offsetY, e.id);
                            }
                        }
                    }
                    else if ((this.frame & 0xF) == 0x1) {
                        int cf = 0;
                        if ((this.frame & 0x30) >> 4 == 0) {
                            final byte si = Game.instance.sprites.rigs[this.spriteId].animator.index;
                            final byte ox2 = Game.instance.sprites.rigs[this.spriteId].animTable.offsets[si].valueA;
                            final byte oy2 = Game.instance.sprites.rigs[this.spriteId].animTable.offsets[si].valueB;
                            // With bits 4-5 zero, the rig's current count is drawn as an effect
                            // id.
                            if (Game.instance.sprites.loadedFlag && (this.spriteId & 0xFF) != 0xFF) {
                                Game.instance.sprites.drawEffect(rx + ox2 - px + Game.instance.offsetX, ry + oy2 - py + Game.instance.offsetY, Game.instance.sprites.rigs[this.spriteId].getCurrentCount());
                            }
                        }
                        else {
                            // Otherwise part 0's current id is drawn as a sheet frame, sized by
                            // its wrapped cell index.
                            byte sx2 = Game.instance.sprites.rigs[this.spriteId & 0xFF].animator.index;
                            final byte root = Game.instance.sprites.rigs[this.spriteId & 0xFF].getCurrentId(0);
                            cf = (byte)(root > Game.instance.sprites.cellCount ? root - Game.instance.sprites.cellCount : root);
                            final byte ox3 = Game.instance.sprites.rigs[this.spriteId & 0xFF].animTable.offsets[sx2].valueA;
                            final byte oy3 = Game.instance.sprites.rigs[this.spriteId & 0xFF].animTable.offsets[sx2].valueB;
                            if (!this.hidden) {
                                this.drawFrame(rx + ox3 - px + Game.instance.offsetX, ry + oy3 - py + Game.instance.offsetY, Game.instance.sprites.cellW[cf], Game.instance.sprites.cellH[cf], root);
                            }
                        }
                    }
                    break;
                }
            }
        }
        // drawFrame narrows the clip to each frame, so the clip is widened to the whole canvas
        // again before anything else draws.
        GameCanvas.instance.bufferGraphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
    }

    /**
     * Draws sheet frame n clipped to w by h at screen position x, y. Frames at or above cellCount
     * reuse the sheet position of n - cellCount, and nothing is drawn while the sprite images are
     * not loaded.
     */
    public final void drawFrame(final int x, final int y, final int w, final int h, final int n) {
        final Image[][] sheet = { { Game.instance.sprites.images, Game.instance.sprites.maskImages } };
        if (Game.instance.sprites.images != null) {
            byte sx;
            byte sy;
            if (n < Game.instance.sprites.cellCount) {
                sx = Game.instance.sprites.sheetX[n];
                sy = Game.instance.sprites.sheetY[n];
            }
            else {
                sx = Game.instance.sprites.sheetX[n - Game.instance.sprites.cellCount];
                sy = Game.instance.sprites.sheetY[n - Game.instance.sprites.cellCount];
            }
            GameCanvas.instance.bufferGraphics.setClip(x, y, w, h);
            if ((n & 0xFF) != 0xFF) {
                // the frame index range selects which of the sheet images is used
                int fx;
                int fy;
                // Example: with frameLimit 20 and cellCount 40, n 25 gives fx 0, fy 1 at sheet
                // index 25, and n 45 gives fx 1, fy 0 at sheet index 5.
                if (n < Game.instance.sprites.frameLimit) {
                    fx = 0;
                    fy = 0;
                }
                else if (n < Game.instance.sprites.cellCount) {
                    fx = 0;
                    fy = 1;
                }
                else if (n < Game.instance.sprites.cellCount + Game.instance.sprites.frameLimit) {
                    fx = 1;
                    fy = 0;
                }
                else {
                    fx = 1;
                    fy = 1;
                }
                this.drawRegion(GameCanvas.instance.bufferGraphics, sheet, fy, sx, sy, w, h, fx, x, y);
            }
        }
    }

    /**
     * Starts a move in direction dir lasting 4*distance steps if the first cell is walkable; tile 3
     * also sets the event to fire when the move ends.
     */
    public final void startMove(final byte dir, final byte distance) {
        // The check uses the logical position and the requested dir, not this.direction.
        final byte tile = Game.instance.moveRules.evaluate((byte)2, this.tileX, this.tileY, this.subX, this.subY, dir);
        // A move already underway has a nonzero counter, so it fails here and is cut short by the
        // else branch.
        if (this.moveCounter == 0 && (tile == 0 || tile == 3 || tile == 8 || tile == 2)) {
            this.turning = true;
            this.direction = dir;
            this.state = 1;
            // Example: distance 2 gives 8 quarter steps, which is two cells.
            this.moveCounter = (byte)(4 * distance);
            // The logical position jumps a full step at once; the drawn position follows it over
            // the next four ticks.
            this.setPositionStep(this.tileX, this.tileY, this.subX, this.subY, this.direction, false);
            this.setPosition(this.tileX, this.tileY, this.subX, this.subY, false);
            // -1 means no pending event; stepMove tests it as 0xFF.
            Game.instance.events.pendingSlot = -1;
            if (tile == 3) {
                Game.instance.events.pendingSlot = Game.instance.moveRules.secondaryTarget.slot;
            }
            Game.instance.player.targetBlocked = false;
        }
        else {
            // Zeroing the counter makes stepMove skip the sub-step and commit the drawn position,
            // which ends any current move with state 0 and advances events.
            Game.instance.player.targetBlocked = true;
            this.moveCounter = 0;
            this.stepMove(this.direction);
        }
    }

    public final void beginWalk() {
        // moving is set before startMove so that update skips per-cell rechecks; a rejected start
        // clears it again through stepMove.
        this.moving = true;
        this.startMove(Game.instance.player.direction, (byte)1);
    }

    /**
     * Advances one sub-step toward the target, then at zero commits the draw position as the real
     * one and runs any pending event.
     */
    public final void stepMove(final byte dir) {
        if (this.moveCounter > 0) {
            // setPositionStep may leave the remainder out of range, so setPosition must follow it
            // to carry the overflow into the cell.
            this.setPositionStep(this.drawTileX, this.drawTileY, this.drawSubX, this.drawSubY, dir, true);
            this.setPosition(this.drawTileX, this.drawTileY, this.drawSubX, this.drawSubY, true);
            --this.moveCounter;
        }
        // Also reached directly when the counter was already zero, which is how startMove and
        // update force a move to end.
        if (this.moveCounter == 0) {
            this.tileX = this.drawTileX;
            this.tileY = this.drawTileY;
            this.subX = this.drawSubX;
            this.subY = this.drawSubY;
            this.state = 0;
            this.moving = false;
            Game.instance.events.advance();
            // The slot that startMove stored for tile code 3 fires only here, once the actor has
            // arrived.
            if ((Game.instance.events.pendingSlot & 0xFF) != 0xFF) {
                Game.instance.events.phase = 6;
                Game.instance.events.activateSlot(Game.instance.events.pendingSlot);
            }
        }
    }

    /**
     * drawn true writes the draw fields with a quarter step: 8/4 = 2 pixels across and 4/4 = 1
     * down; false moves a full 8 by 4. Directions other than 0..3 copy without moving.
     */
    public final void setPositionStep(final byte tileX, final byte tileY, byte subX, byte subY, final byte dir, final boolean drawn) {
        // A full step is dir 0: x -8, y +4; dir 1: x -8, y -4; dir 2: x +8, y +4; dir 3: x +8, y
        // -4. No carry is done here, and every caller in this class follows with setPosition.
        byte scale = 1;
        if (drawn) {
            scale = 4;
        }
        final byte sx = (byte)(8 / scale);
        final byte sy = (byte)(4 / scale);
        switch (dir) {
            default: {
                if (drawn) {
                    this.drawTileX = tileX;
                    this.drawTileY = tileY;
                    this.drawSubX = subX;
                    this.drawSubY = subY;
                    break;
                }
                this.tileX = tileX;
                this.tileY = tileY;
                this.subX = subX;
                this.subY = subY;
                break;
            }
            case 0: {
                // Example: a full step from sub (4, 6) in direction 2 gives (12, 10), which
                // setPosition turns into subY 2 on the next tileY.
                subX -= sx;
                subY += sy;
                if (drawn) {
                    this.drawTileX = tileX;
                    this.drawTileY = tileY;
                    this.drawSubX = subX;
                    this.drawSubY = subY;
                    break;
                }
                this.tileX = tileX;
                this.tileY = tileY;
                this.subX = subX;
                this.subY = subY;
                break;
            }
            case 1: {
                subX -= sx;
                subY -= sy;
                if (drawn) {
                    this.drawTileX = tileX;
                    this.drawTileY = tileY;
                    this.drawSubX = subX;
                    this.drawSubY = subY;
                    break;
                }
                this.tileX = tileX;
                this.tileY = tileY;
                this.subX = subX;
                this.subY = subY;
                break;
            }
            case 2: {
                subX += sx;
                subY += sy;
                if (drawn) {
                    this.drawTileX = tileX;
                    this.drawTileY = tileY;
                    this.drawSubX = subX;
                    this.drawSubY = subY;
                    break;
                }
                this.tileX = tileX;
                this.tileY = tileY;
                this.subX = subX;
                this.subY = subY;
                break;
            }
            case 3: {
                subX += sx;
                subY -= sy;
                if (drawn) {
                    this.drawTileX = tileX;
                    this.drawTileY = tileY;
                    this.drawSubX = subX;
                    this.drawSubY = subY;
                    break;
                }
                this.tileX = tileX;
                this.tileY = tileY;
                this.subX = subX;
                this.subY = subY;
                break;
            }
        }
    }

    /**
     * Carries pixel overflow into cells: subX -2 becomes 14 with tileX one less; subY 9 becomes 1
     * with tileY one more. Handles only one cell of carry.
     */
    public final void setPosition(byte tileX, byte tileY, byte subX, byte subY, final boolean drawn) {
        // A quarter or full step from remainders kept in 0..15 and 0..7 never needs more than this
        // single carry.
        if (subX < 0) {
            --tileX;
            subX += 16;
        }
        if (subY < 0) {
            --tileY;
            subY += 8;
        }
        if (subX > 15) {
            ++tileX;
            subX -= 16;
        }
        if (subY > 7) {
            ++tileY;
            subY -= 8;
        }
        if (drawn) {
            this.drawTileX = tileX;
            this.drawTileY = tileY;
            this.drawSubX = subX;
            this.drawSubY = subY;
        }
        else {
            this.tileX = tileX;
            this.tileY = tileY;
            this.subX = subX;
            this.subY = subY;
        }
    }

    public final void endAnimation() {
        // Only animated frames (low nibble 1) with a set spriteId advance their rig here.
        if (this.spriteId != -1 && (this.frame & 0xF) == 0x1) {
            Game.instance.sprites.rigs[this.spriteId & 0xFF].tick();
        }
    }
}
