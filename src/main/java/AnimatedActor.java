/*
 * Draws, animates and moves a map actor built from sprite parts on a grid of cells 16 pixels wide
 * and 8 high, and tracks its hit points. setup stores the frame tables and places the actor. Each
 * update call runs advanceTick and nextFrame to pick currentFrame, then sets the pivot and flip
 * values that render reads when it draws the background, the frame's parts, a one-shot overlay and
 * a health bar. The position is held twice: tile/sub for the logical spot and drawTile/drawSub for
 * the drawn spot. stepMove moves the drawn spot in small steps and copies it back once
 * pendingSteps reaches zero.
 */
import javax.microedition.lcdui.Image;

public class AnimatedActor extends Cell {

    /**
     * Compared against 9 and 15 in render to enable and shift the health bar.
     */
    public byte stage;
    /**
     * Indexed [animRow * animsPerRow + animId][frame]; animsPerRow is a quarter of the outer
     * length, so the table holds four rows of animations.
     */
    public AnimFrame[][] frames;
    public AnimFrame currentFrame;
    public PartFrame[] partSets;
    public Image[][] images;
    public Image barFillImage;
    public Image barBgImage;
    public byte frameTick;
    public byte frameIndex;
    public byte frameCount;
    /**
     * Drawn-position steps still to take; each stepMove call takes one.
     */
    public byte pendingSteps;
    public byte spareByteE;
    public byte animId;
    public byte nextAnimId;
    public byte animsPerRow;
    public byte animRow;
    /**
     * Divides the 8 by 4 pixel step of moveBy for drawn movement, so 2 gives steps of 4 by 2;
     * stepMove sets it back to 2 when the steps run out.
     */
    public byte moveScale = 2;
    public boolean visible;
    public boolean skipBackground;
    public boolean hasOffsetFlag;
    /**
     * -1 means no overlay; any other value selects overlay row pendingFrame + 1 of partSets[0].
     */
    public byte pendingFrame = -1;
    /**
     * Frames left to show the health bar; update counts it down.
     */
    public byte flashTimer;
    public byte hp;
    public byte maxHp;
    public int screenX;
    public int screenY;
    /**
     * Half-cell coordinates set by updateHalfSteps.
     */
    public byte targetHalfX;
    public byte targetHalfY;
    public byte halfX;
    public byte halfY;
    public int loopIndex;
    public int spareIntD;
    public int offsetX;
    public int offsetY;
    public int partDx;
    public int partDy;
    public int flipFlag;
    public int backgroundFlip;
    public byte pivotX;
    public byte pivotY;
    public byte partSrcX;
    public byte partSrcY;
    public byte partW;
    public byte partH;

    /**
     * Reads the gauge images from GameCanvas.instance, which must exist before any actor is built.
     */
    public AnimatedActor() {
        this.barFillImage = GameCanvas.instance.spriteLoader.gaugeFill;
        this.barBgImage = GameCanvas.instance.spriteLoader.gaugeFrame;
    }

    public final void setup(int stage, AnimFrame[][] frames, PartFrame[] partSets, Image[][] images, int animId, int animRow, int cellX, int cellY, int subX, int subY) {
        this.frames = frames;
        this.images = images;
        this.partSets = partSets;
        this.stage = (byte) stage;
        this.animRow = (byte) animRow;
        // For example, 20 table entries give 5 animations per row.
        this.animsPerRow = (byte) (frames.length >> 2);
        // setAnimation leaves frameIndex at -1, so the first nextFrame shows frame 0; currentFrame
        // is also set here so render has a frame before any update runs.
        setAnimation((byte) animId);
        // The initial frame uses the animRow * animsPerRow + animId index that nextFrame reads.
        this.currentFrame = frames[this.animId + this.animsPerRow * this.animRow][0];
        // The logical and drawn positions start equal.
        this.tileX = (byte) cellX;
        this.tileY = (byte) cellY;
        this.subX = (byte) subX;
        this.subY = (byte) subY;
        this.drawTileX = this.tileX;
        this.drawTileY = this.tileY;
        this.drawSubX = this.subX;
        this.drawSubY = this.subY;
        // Also clears dirty, which render requires to be false.
        setVisible(true);
    }

    public void render() {
        int barWidth;
        if (visible && !dirty) {
            // Example: drawTileX 3, drawSubX 5, camera x 20 and offset 0 give 48 - 20 + 5 + 3 =
            // 36.
            screenX = drawTileX * 16 - (Game.instance.camera.x) + drawSubX + Game.instance.offsetX + 3;
            screenY = drawTileY * 8 - (Game.instance.camera.y) + drawSubY + Game.instance.offsetY + 1;
            if (!skipBackground) {
                // Row 0 of partSets[0] supplies source x, y, width and height; subtracting half
                // the width and height centres the background on the screen point.
                drawRegion(GameCanvas.instance.bufferGraphics, images, 0, partSets[0].pixelRows[0][0], partSets[0].pixelRows[0][1], partSets[0].pixelRows[0][2], partSets[0].pixelRows[0][3], backgroundFlip, screenX - (partSets[0].pixelRows[0][2] >> 1), screenY - (partSets[0].pixelRows[0][3] >> 1));
            }
            loopIndex = 0;
            // Each frame row is one part: its offset plus the pivot places it, rowIndex picks both
            // the part set and the image set, and colIndex picks the source rectangle in that set.
            while (loopIndex < currentFrame.rowCount) {
                partDx = currentFrame.offsets[loopIndex] + pivotX;
                partDy = currentFrame.partIndex[loopIndex] - pivotY;
                partSrcX = partSets[currentFrame.rowIndex[loopIndex]].pixelRows[currentFrame.colIndex[loopIndex]][0];
                partSrcY = partSets[currentFrame.rowIndex[loopIndex]].pixelRows[currentFrame.colIndex[loopIndex]][1];
                partW = partSets[currentFrame.rowIndex[loopIndex]].pixelRows[currentFrame.colIndex[loopIndex]][2];
                partH = partSets[currentFrame.rowIndex[loopIndex]].pixelRows[currentFrame.colIndex[loopIndex]][3];
                drawRegion(GameCanvas.instance.bufferGraphics, images, currentFrame.rowIndex[loopIndex], partSrcX, partSrcY, partW, partH, flipFlag, screenX + partDx, screenY + partDy);
                loopIndex++;
            }
            // Stage above 15 shifts the overlay and the health bar by 48 by 40.
            offsetX = 0;
            offsetY = 0;
            if (stage > 15) {
                offsetX = 48;
                offsetY = 40;
            }
            if (pendingFrame > -1) {
                // Row pendingFrame + 1 is used because row 0 holds the background.
                drawRegion(GameCanvas.instance.bufferGraphics, images, 0, partSets[0].pixelRows[pendingFrame + 1][0], partSets[0].pixelRows[pendingFrame + 1][1], partSets[0].pixelRows[pendingFrame + 1][2], partSets[0].pixelRows[pendingFrame + 1][3], flipFlag, screenX - (partSets[0].pixelRows[pendingFrame + 1][2] >> 1) - offsetX, screenY - (partSets[0].pixelRows[pendingFrame + 1][3] >> 1) - 15 + offsetY);
            }
            if (stage > 9 && flashTimer > 0) {
                // The clip limits the gauge frame to 25 by 7 pixels, drawn 42 pixels above
                // screenY.
                GameCanvas.instance.bufferGraphics.setClip(screenX - (barBgImage.getWidth() >> 1) - offsetX, screenY - 42 + offsetY, 25, 7);
                GameCanvas.instance.bufferGraphics.drawImage(barBgImage, screenX - (barBgImage.getWidth() >> 1) - offsetX, screenY - 42 + offsetY, 0);
                GameCanvas.instance.bufferGraphics.setColor(0xff0000);
                // Scales hp to 15 pixels: hp 5 of maxHp 10 gives 500 / 10 = 50, then 50 * 15 / 100
                // = 7. maxHp must be non-zero whenever the bar shows.
                barWidth = (byte) (((hp * 100) / maxHp) * 15 / 100);
                GameCanvas.instance.bufferGraphics.fillRect(screenX - (barFillImage.getWidth() >> 1) + 8 - offsetX, screenY - 42 + 3 + offsetY, barWidth, 1);
            }
            // Cleared after each draw, so an overlay shows only in frames where it was set again.
            pendingFrame = -1;
            // The bar narrows the clip, so it is reset to the whole canvas.
            GameCanvas.instance.bufferGraphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        }
    }

    /**
     * frameIndex -1 makes the next nextFrame land on frame 0; any queued nextAnimId is dropped.
     */
    public final void setAnimation(byte anim) {
        frameIndex = -1;
        animId = anim;
        nextAnimId = -1;
    }

    public final void setAnimationAndReset(byte anim) {
        setAnimation(anim);
        frameTick = -1;
    }

    /**
     * Both remap methods return their argument here; they are not final, so a subclass can change
     * what nextFrame reads.
     */
    public byte remapAnimCol(byte col) {
        return col;
    }

    public byte remapAnimRow(byte row) {
        return row;
    }

    public final void setAnimRow(byte row) {
        this.animRow = row;
    }

    /**
     * Maps each moveBy direction to the one with both axis signs flipped; other values come back
     * unchanged.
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

    /**
     * nextFrame calls this at the last frame, so the base version loops the current animation.
     */
    public void restartAnimation() {
        setAnimation(animId);
    }

    /**
     * Must run before render each frame, since it picks currentFrame and sets the pivot and flip
     * values render uses.
     */
    public void update() {
        advanceTick();
        pivotX = 0;
        pivotY = 0;
        if (hasOffsetFlag) {
            // partDy subtracts pivotY, so parts shift 3 right and 16 up.
            pivotX = 3;
            pivotY = 16;
        }
        if (flashTimer > 0) {
            flashTimer--;
            // An actor with no hp stops showing its bar at once.
            if (hp < 1) flashTimer = 0;
        }
        if (currentFrame.mirrored) {
            flipFlag = 1;
        } else {
            flipFlag = 0;
        }
        // Rows 0 and 3 draw the background as it is and the others mirror it.
        this.backgroundFlip = animRow % 3 == 0 ? 0 : 1;
    }

    public void advanceTick() {
        // A queued animation starts on this tick, with frameTick back at -1 so the increment below
        // makes it 0.
        if (nextAnimId != -1) {
            setAnimationAndReset(nextAnimId);
            frameTick = -1;
        }
        frameTick++;
        nextFrame();
    }

    public final void nextFrame() {
        frameCount = (byte) frames[remapAnimCol(animId) + animsPerRow * animRow].length;
        // At the last frame restartAnimation sets frameIndex to -1, so the increment wraps: with 3
        // frames, index 2 goes to 0.
        if (frameIndex + 1 == frameCount) {
            restartAnimation();
        }
        frameIndex++;
        currentFrame = frames[remapAnimCol(animId) + animsPerRow * remapAnimRow(animRow)][frameIndex];
    }

    public void syncDrawPosition() {
        tileX = drawTileX;
        tileY = drawTileY;
        subX = drawSubX;
        subY = drawSubY;
    }

    public final void stepMove(byte dir) {
        // With moveScale 2, two calls of 4 by 2 pixels add up to one unscaled 8 by 4 move.
        if (pendingSteps > 0) {
            moveBy(drawTileX, drawTileY, drawSubX, drawSubY, dir, true);
            pendingSteps--;
            normalizePosition(drawTileX, drawTileY, drawSubX, drawSubY, true);
        }
        // Once no steps remain, the drawn spot becomes the logical spot.
        if (pendingSteps == 0) {
            moveScale = 2;
            syncDrawPosition();
        }
    }

    /**
     * Direction 0 is left and down, 1 left and up, 2 right and down, 3 right and up, with y
     * growing downward. scaled writes the drawn copy, otherwise the logical one. Sub offsets can
     * leave 0..15 and 0..7 until normalizePosition runs.
     */
    public final void moveBy(byte tileX, byte tileY, byte subX, byte subY, byte dir, boolean scaled) {
        byte scale = 1;
        if (scaled) scale = moveScale;
        byte stepX = (byte) (8 / scale);
        byte stepY = (byte) (4 / scale);
        switch (dir) {
            case 0:
                subX -= stepX;
                subY += stepY;
                break;
            case 1:
                subX -= stepX;
                subY -= stepY;
                break;
            case 2:
                subX += stepX;
                subY += stepY;
                break;
            case 3:
                subX += stepX;
                subY -= stepY;
                break;
        }
        if (scaled) {
            this.drawTileX = tileX;
            this.drawTileY = tileY;
            this.drawSubX = subX;
            this.drawSubY = subY;
        } else {
            this.tileX = tileX;
            this.tileY = tileY;
            this.subX = subX;
            this.subY = subY;
        }
    }

    // Carries sub-cell offsets outside 0..15 (x) and 0..7 (y) into the cell coordinates
    public final void normalizePosition(byte tileX, byte tileY, byte subX, byte subY, boolean scaled) {
        // Example: subX -4 becomes 12 and tileX drops by one.
        if (subX < 0) {
            if (Math.abs(subX) > 16) {
                tileX -= (byte) (Math.abs(subX) / 16);
                subX = (byte) (Math.abs(subX) % 16);
            } else {
                tileX--;
                subX += 16;
            }
        }
        if (subY < 0) {
            if (Math.abs(subY) > 8) {
                tileY -= (byte) (Math.abs(subY) / 8);
                subY = (byte) (Math.abs(subY) % 8);
            } else {
                tileY--;
                subY += 8;
            }
        }
        // Example: subX 20 becomes 4 with tileX one more, and exactly 16 becomes 0 in the next
        // cell.
        if (subX > 15) {
            if (subX > 16) {
                tileX += (byte) (subX / 16);
                subX = (byte) (subX % 16);
            } else {
                tileX++;
                subX -= 16;
            }
        }
        if (subY > 7) {
            if (subY > 8) {
                tileY += (byte) (subY / 8);
                subY = (byte) (subY % 8);
            } else {
                tileY++;
                subY -= 8;
            }
        }
        if (scaled) {
            this.drawTileX = tileX;
            this.drawTileY = tileY;
            this.drawSubX = subX;
            this.drawSubY = subY;
        } else {
            this.tileX = tileX;
            this.tileY = tileY;
            this.subX = subX;
            this.subY = subY;
        }
    }

    /**
     * x halves are 8 pixels and y halves 4: cell 3 with subX 9 gives 3 * 2 + 1 = 7. useCurrent
     * reads the drawn position instead of the logical one.
     */
    public final void updateHalfSteps(byte cellXArg, byte cellYArg, byte subXArg, byte subYArg, boolean useCurrent) {
        this.targetHalfX = (byte) (cellXArg * 2 + subXArg / 8);
        this.targetHalfY = (byte) (cellYArg * 2 + subYArg / 4);
        byte curCellX = tileX;
        byte curCellY = tileY;
        byte curSubX = subX;
        byte curSubY = subY;
        if (useCurrent) {
            curCellX = drawTileX;
            curCellY = drawTileY;
            curSubX = drawSubX;
            curSubY = drawSubY;
        }
        this.halfX = (byte) (curCellX * 2 + curSubX / 8);
        this.halfY = (byte) (curCellY * 2 + curSubY / 4);
    }

    /**
     * Gives the moveBy direction leading from the first point toward the second, with ties counted
     * as positive: (5,5) to (3,7) gives 0, and equal points give 2.
     */
    public final byte directionBetween(int fromX, int fromY, int toX, int toY) {
        if (fromX > toX) {
            if (fromY > toY) {
                return 1;
            }
            return 0;
        }
        if (fromY > toY) {
            return 3;
        }
        return 2;
    }

    public void setMaxHp(int value) {
        hp = (byte) value;
        maxHp = hp;
    }

    /**
     * The sum is compared as an int, then hp is clamped at maxHp.
     */
    public final void heal(int amount) {
        if (amount + hp > maxHp) {
            hp = maxHp;
        } else {
            hp += amount;
        }
    }

    /**
     * Clamps at 0.
     */
    public final void takeDamage(int amount) {
        hp -= amount;
        if (hp < 0) hp = 0;
    }

    public final void setVisible(boolean show) {
        visible = show;
        dirty = !visible;
    }
}
