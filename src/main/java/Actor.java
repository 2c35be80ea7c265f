import javax.microedition.lcdui.Image;

/**
 * Grid actor moved in coarse cells of 16 by 8 pixels with a pixel remainder in right and bottom;
 * kind 5 passes update and draw to another actor by gridIndex.
 */
public final class Actor extends Cell {
    public byte spriteId;
    public byte state;
    public byte width, height;
    public byte moveCounter;
    public byte offsetX, offsetY;
    public byte pauseTicks;
    public boolean moving;
    public boolean hidden;
    public boolean turning;

    public final void tickSpecial() {
        if (this.kind == 5) {
            Game.instance.units[this.gridIndex].updateMovement();
        }
    }

    public final void update() {
        switch (this.kind) {
            case 5: {
                Game.instance.units[this.gridIndex].update();
                return;
            }
            default: {
                switch (this.state) {
                    case 0: {
                        return;
                    }
                    case 1: {
                        if (this.moving) {
                            this.stepMove(this.direction);
                        }
                        else if (this.moveCounter > 0) {
                            if (this.turning) {
                                this.stepMove(this.direction);
                                this.turning = false;
                            }
                            else if (!this.turning && this.moveCounter % 4 == 0) {
                                // Every fourth remaining step the next cell is tested; tile
                                // results 0, 2, 3 and 8 count as walkable.
                                final byte o = Game.instance.moveRules.evaluate((byte)2, this.left, this.top, this.right, this.bottom, this.direction);
                                if (o == 0 || o == 3 || o == 8 || o == 2) {
                                    this.stepMove(this.direction);
                                    this.setPositionStep(this.left, this.top, this.right, this.bottom, this.direction, false);
                                    this.setPosition(this.left, this.top, this.right, this.bottom, false);
                                }
                                else {
                                    // Blocked: counter goes to 0, so stepMove snaps to prev
                                    // position and ends the move.
                                    this.moveCounter = 0;
                                    this.stepMove(this.direction);
                                }
                            }
                            else {
                                this.stepMove(this.direction);
                            }
                        }
                        // Registered each tick while in state 1, even when it did not move.
                        Game.instance.onCellMoved(this);
                        return;
                    }
                    case 2: {
                        // State 2 waits pauseTicks ticks, advancing the sprite rig, then hides the
                        // actor.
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
        if (!this.dirty) {
            switch (this.kind) {
                case 5: {
                    Game.instance.units[this.gridIndex].draw();
                    break;
                }
                default: {
                    final int px = Game.instance.camera.x;
                    final int py = Game.instance.camera.y;
                    // Low nibble 0 with bits 4..5 clear draws an effect sized 16 by 8; otherwise
                    // the actor's own width and height are used.
                    if ((this.frame & 0xF) == 0x0) {
                        final byte bw = (this.frame & 0x30) >> 4 == 0 ? (byte)16 : this.width;
                        final byte bh = (this.frame & 0x30) >> 4 == 0 ? (byte)8 : this.height;
                        int rx, ry;
                        if ((this.col & 0xFF) != 0xFF) {
                            // Pixel position is cell*16 + remainder for x and cell*8 + remainder
                            // for y. Example: prevLeft 2, prevRight 5, offsetX 3 gives 32 + 5 - 3
                            // + 4 = 38.
                            rx = this.prevLeft * 16 + this.prevRight - this.offsetX + 4;
                            ry = this.prevTop * 8 + this.prevBottom - this.offsetY + 2;
                        }
                        else {
                            rx = this.prevLeft * 16 + 8 - (bw >> 1);
                            ry = this.prevTop * 8 + 8 - bh;
                        }
                        if ((this.frame & 0x30) >> 4 == 0) {
                            if (!this.hidden) {
                                Game.instance.sprites.drawEffect(rx - px + Game.instance.offsetX, ry - py + Game.instance.offsetY, this.spriteId);
                            }
                            break;
                        }
                        if (!this.hidden) {
                            this.drawFrame(rx - px + Game.instance.offsetX, ry - py + Game.instance.offsetY, this.width, this.height, this.spriteId & 0xFF);
                        }
                        break;
                    }
                    if ((this.spriteId & 0xFF) == 0xFF) {
                        return;
                    }
                    int rx, ry;
                    if ((this.col & 0xFF) != 0xFF) {
                        rx = this.prevLeft * 16 + this.prevRight - this.offsetX + 4;
                        ry = this.prevTop * 8 + this.prevBottom - this.offsetY + 2;
                    }
                    else {
                        rx = this.prevLeft * 16 + 8 - (Game.instance.sprites.rigs[this.spriteId & 0xFF].width >> 1);
                        ry = this.prevTop * 8 + 8 - Game.instance.sprites.rigs[this.spriteId & 0xFF].height;
                    }
                    if ((this.frame & 0xF) == 0x2) {
                        final byte nf = Game.instance.sprites.rigs[this.spriteId & 0xFF].getRootPart().count;
                        for (int i = 0; i < nf; ++i) {
                            final SpriteFrame e = Game.instance.sprites.rigs[this.spriteId & 0xFF].parts[0].entries[i];
                            // Part indexes above cellCount refer to the second image set, so
                            // cellCount is removed to index the size tables.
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
                            if (Game.instance.sprites.loadedFlag && (this.spriteId & 0xFF) != 0xFF) {
                                Game.instance.sprites.drawEffect(rx + ox2 - px + Game.instance.offsetX, ry + oy2 - py + Game.instance.offsetY, Game.instance.sprites.rigs[this.spriteId].getCurrentKind());
                            }
                        }
                        else {
                            byte sx2 = Game.instance.sprites.rigs[this.spriteId & 0xFF].animator.index;
                            final byte root = Game.instance.sprites.rigs[this.spriteId & 0xFF].getCurrentValue(0);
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
        // Clip is reset to the full canvas after every draw, since drawFrame narrows it.
        GameCanvas.instance.bufferGraphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
    }

    /**
     * The clip is set to the frame size so only that cell of the sheet shows.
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
     * Starts a move in direction f lasting 4*v2 steps if the first cell is walkable; tile 3 also
     * sets the event to fire when the move ends.
     */
    public final void startMove(final byte f, final byte v2) {
        final byte tile = Game.instance.moveRules.evaluate((byte)2, this.left, this.top, this.right, this.bottom, f);
        if (this.moveCounter == 0 && (tile == 0 || tile == 3 || tile == 8 || tile == 2)) {
            this.turning = true;
            this.direction = f;
            this.state = 1;
            this.moveCounter = (byte)(4 * v2);
            this.setPositionStep(this.left, this.top, this.right, this.bottom, this.direction, false);
            this.setPosition(this.left, this.top, this.right, this.bottom, false);
            // -1 means no pending event; stepMove tests it as 0xFF.
            Game.instance.events.noSlot = -1;
            if (tile == 3) {
                Game.instance.events.noSlot = Game.instance.moveRules.secondaryTarget.slot;
            }
            Game.instance.player.targetBlocked = false;
        }
        else {
            Game.instance.player.targetBlocked = true;
            this.moveCounter = 0;
            this.stepMove(this.direction);
        }
    }

    public final void beginWalk() {
        this.moving = true;
        this.startMove(Game.instance.player.direction, (byte)1);
    }

    /**
     * Advances one sub-step toward the target, then at zero commits prev position as the real one
     * and runs any pending event.
     */
    public final void stepMove(final byte v) {
        if (this.moveCounter > 0) {
            this.setPositionStep(this.prevLeft, this.prevTop, this.prevRight, this.prevBottom, v, true);
            this.setPosition(this.prevLeft, this.prevTop, this.prevRight, this.prevBottom, true);
            --this.moveCounter;
        }
        if (this.moveCounter == 0) {
            this.left = this.prevLeft;
            this.top = this.prevTop;
            this.right = this.prevRight;
            this.bottom = this.prevBottom;
            this.state = 0;
            this.moving = false;
            Game.instance.events.advance();
            if ((Game.instance.events.noSlot & 0xFF) != 0xFF) {
                Game.instance.events.phase = 6;
                Game.instance.events.activateSlot(Game.instance.events.noSlot);
            }
        }
    }

    /**
     * x2 true writes the prev fields with a quarter step: 8/4 = 2 pixels across and 4/4 = 1 down;
     * false moves a full 8 by 4. Directions other than 0..3 copy without moving.
     */
    public final void setPositionStep(final byte px, final byte py, byte prx, byte pry, final byte dir, final boolean x2) {
        byte v4 = 1;
        if (x2) {
            v4 = 4;
        }
        final byte sx = (byte)(8 / v4);
        final byte sy = (byte)(4 / v4);
        switch (dir) {
            default: {
                if (x2) {
                    this.prevLeft = px;
                    this.prevTop = py;
                    this.prevRight = prx;
                    this.prevBottom = pry;
                    break;
                }
                this.left = px;
                this.top = py;
                this.right = prx;
                this.bottom = pry;
                break;
            }
            case 0: {
                prx -= sx;
                pry += sy;
                if (x2) {
                    this.prevLeft = px;
                    this.prevTop = py;
                    this.prevRight = prx;
                    this.prevBottom = pry;
                    break;
                }
                this.left = px;
                this.top = py;
                this.right = prx;
                this.bottom = pry;
                break;
            }
            case 1: {
                prx -= sx;
                pry -= sy;
                if (x2) {
                    this.prevLeft = px;
                    this.prevTop = py;
                    this.prevRight = prx;
                    this.prevBottom = pry;
                    break;
                }
                this.left = px;
                this.top = py;
                this.right = prx;
                this.bottom = pry;
                break;
            }
            case 2: {
                prx += sx;
                pry += sy;
                if (x2) {
                    this.prevLeft = px;
                    this.prevTop = py;
                    this.prevRight = prx;
                    this.prevBottom = pry;
                    break;
                }
                this.left = px;
                this.top = py;
                this.right = prx;
                this.bottom = pry;
                break;
            }
            case 3: {
                prx += sx;
                pry -= sy;
                if (x2) {
                    this.prevLeft = px;
                    this.prevTop = py;
                    this.prevRight = prx;
                    this.prevBottom = pry;
                    break;
                }
                this.left = px;
                this.top = py;
                this.right = prx;
                this.bottom = pry;
                break;
            }
        }
    }

    /**
     * Carries pixel overflow into cells: r of -2 becomes r 14 with l one less; b of 9 becomes b 1
     * with t one more. Handles only one cell of carry.
     */
    public final void setPosition(byte l, byte t, byte r, byte b, final boolean x) {
        if (r < 0) {
            --l;
            r += 16;
        }
        if (b < 0) {
            --t;
            b += 8;
        }
        if (r > 15) {
            ++l;
            r -= 16;
        }
        if (b > 7) {
            ++t;
            b -= 8;
        }
        if (x) {
            this.prevLeft = l;
            this.prevTop = t;
            this.prevRight = r;
            this.prevBottom = b;
        }
        else {
            this.left = l;
            this.top = t;
            this.right = r;
            this.bottom = b;
        }
    }

    public final void endAnimation() {
        if (this.spriteId != -1 && (this.frame & 0xF) == 0x1) {
            Game.instance.sprites.rigs[this.spriteId & 0xFF].tick();
        }
    }
}
