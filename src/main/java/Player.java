/**
 * The character the keys drive. Its animations per direction row are 0 stand, 1 walk, 2 hurt,
 * 3 attack and 4 push; kind 10 lets MoveRules show the player to the enemies as their target.
 */
public final class Player extends AnimatedActor {
    public byte mp;
    public byte maxMp;
    public byte ammoCount;
    public byte coins;
    public byte[] slots = new byte[4];
    public byte smallScreen;
    public boolean targetBlocked;
    /**
     * -1 while no direction key is held; arrive keeps walking in heldDir.
     */
    private byte heldDir = -1;
    // The scripted or trap motion under way, 0 for none; motionSteps counts the steps of motion 36.
    private byte motion;
    private byte motionSteps;
    private boolean motionFinishes;
    private Cell stepTarget;
    private byte hitFrame;
    private boolean struck;

    public Player() {
        this.kind = 10;
    }

    public final void setMp(int value) {
        this.mp = (byte) value;
        // Sets the current and the maximum mp alike.
        this.maxMp = this.mp;
    }

    /**
     * Stands the player at x, y facing dir as character Game.character, when a scene is entered.
     */
    public final void enter(byte x, byte y, byte dir) {
        // Clears any step, motion, key or flash left from the scene before.
        this.pendingSteps = 0;
        this.motion = 0;
        this.heldDir = -1;
        this.stepTarget = null;
        this.flashTimer = 0;
        this.direction = dir;
        this.tileX = x;
        this.tileY = y;
        this.subX = 0;
        this.subY = 0;
        // wear places the sprite where the player stands, so the tile is set first.
        this.wear(Game.instance.character);
    }

    /**
     * Takes character c's sprite where the player stands.
     */
    public final void wear(byte c) {
        SpriteLoader loader = GameCanvas.instance.spriteLoader;
        loader.loadSprite(c);
        this.setup(c, loader.getParts(c), loader.getFrameInfos(c), loader.getFrames(c), 0, this.direction, this.tileX, this.tileY, this.subX, this.subY);
    }

    /**
     * Switches to character c: the stats of the one left are kept in its column and c's are taken
     * from column c, the column EventScript has put in Game.character.
     */
    public final void setCharacter(byte c) {
        // The stats go to the column of the stage being left, so they must be copied before wear
        // changes the stage.
        GameCanvas.instance.saveManager.copyStatus(0, this.stage);
        this.wear(c);
        GameCanvas.instance.saveManager.restoreStatus(0, c);
        Game.instance.events.advance();
    }

    public final void walk(byte dir) {
        this.heldDir = dir;
        // A step starts only when idle; otherwise heldDir waits and arrive picks it up.
        if (this.idle()) {
            byte code = this.step(dir);
            // Codes 4 to 9 but 8 name a solid cell there, which is bumped (phase 4).
            if (code > 3 && code < 10 && code != 8) {
                this.activate(Game.instance.moveRules.primaryTarget, 4);
            }
        }
    }

    public final void stop() {
        this.heldDir = -1;
    }

    /**
     * The action key uses the cell in front (phase 2 for this character, else phase 1) or, with
     * none there, attacks.
     */
    public final void act() {
        if (!this.idle()) {
            return;
        }
        byte code = Game.instance.moveRules.evaluate((byte) 0, this.tileX, this.tileY, this.subX, this.subY, this.animRow);
        // Codes 2 to 9 name a cell in front to use.
        if (code > 1 && code < 10) {
            Cell c = Game.instance.moveRules.primaryTarget;
            this.activate(c, 2);
            // Phase 1 runs only when phase 2 started no script.
            if (Game.instance.events.state == 0) {
                this.activate(c, 1);
            }
            return;
        }
        this.struck = false;
        // struck is cleared so this attack strikes once, on its first hitting frame.
        this.nextAnimId = 3;
    }

    private boolean idle() {
        // Idle needs no step left, no motion, and no attack playing.
        return this.pendingSteps == 0 && this.motion == 0 && this.animId != 3;
    }

    private void activate(Cell c, int phase) {
        // Table 255 marks a cell with no events.
        if ((c.table & 0xFF) != 255) {
            Game.instance.events.phase = (byte) phase;
            Game.instance.events.activateSlot(c.slot);
        }
    }

    /**
     * Starts one diagonal step in dir when MoveRules lets it (free, a trigger, or a kind 7 cell)
     * and returns MoveRules' code for the position ahead.
     */
    private byte step(byte dir) {
        this.direction = dir;
        this.animRow = dir;
        byte code = Game.instance.moveRules.evaluate((byte) 0, this.tileX, this.tileY, this.subX, this.subY, dir);
        if (code == 0 || code == 3 || code == 8) {
            // Only a trigger cell is kept, to fire on arrival.
            this.stepTarget = code == 3 ? Game.instance.moveRules.primaryTarget : null;
            this.moveBy(this.tileX, this.tileY, this.subX, this.subY, dir, false);
            this.normalizePosition(this.tileX, this.tileY, this.subX, this.subY, false);
            Game.instance.onCellMoved(this);
            this.pendingSteps = 2;
            this.moveScale = 2;
            if (this.animId != 1) {
                this.nextAnimId = 1;
            }
        }
        return code;
    }

    public final void update() {
        // Whether a step was under way is read before super.update counts it down; the change to 0
        // is the arrival.
        boolean walking = this.pendingSteps > 0;
        super.update();
        this.stepMove(this.animRow);
        if (walking && this.pendingSteps == 0) {
            this.arrive();
        }
        // frameIndex -1 means no frame shown yet.
        if (this.animId == 3 && !this.struck && this.frameIndex > -1 && this.frames[3][this.frameIndex].dataLength > 0) {
            this.struck = true;
            this.strike(this.frames[3][this.frameIndex]);
        }
    }

    private void arrive() {
        // A trigger fires only while no script runs.
        if (this.stepTarget != null && Game.instance.events.state == 0) {
            this.activate(this.stepTarget, 0);
        }
        this.stepTarget = null;
        if (this.motion == 36) {
            // Motion 36 steps again until motionSteps runs out; a blocked step leaves pendingSteps
            // at 0 and ends the motion early.
            if (--this.motionSteps > 0) {
                this.step(this.direction);
            }
            if (this.pendingSteps > 0) {
                return;
            }
            this.endMotion();
        } else if (this.heldDir >= 0 && Game.instance.events.state == 0) {
            this.step(this.heldDir);
        }
        if (this.pendingSteps == 0) {
            this.nextAnimId = 0;
        }
    }

    /**
     * Hits every unit that the attack frame's shape reaches from here; a unit brought down scores.
     */
    private void strike(AnimFrame f) {
        for (int i = 0; i < Game.instance.units.length; ++i) {
            Unit u = Game.instance.units[i];
            // targetHalfX, targetHalfY become the unit's half-step position and halfX, halfY this
            // one's.
            this.updateHalfSteps(u.tileX, u.tileY, u.subX, u.subY, false);
            // Only visible units are hit.
            if (u.visible && Game.instance.hitTester.hitsAt(f.data[0], this.halfX, this.halfY, this.animRow, this.targetHalfX, this.targetHalfY)) {
                // Only the hit that takes hp from above 0 to 0 or below scores, never one on a
                // unit already down.
                boolean alive = u.hp > 0;
                u.takeDamage(f.data[2], f.data[1]);
                if (alive && u.hp <= 0) {
                    GameCanvas.instance.saveManager.score += 100;
                }
            }
        }
    }

    /**
     * An enemy's hit: the damage of its attack frame, a flash and the hit overlay.
     */
    public final void applyTrigger(byte trigger, byte value, Unit unit) {
        // The trigger is kept as the overlay frame shown while flashing.
        this.hitFrame = trigger;
        this.hurt(value);
    }

    private void hurt(int damage) {
        // No damage once down, so gameOver runs only once.
        if (this.hp <= 0) {
            return;
        }
        this.takeDamage(damage);
        this.flashTimer = 10;
        this.nextAnimId = 2;
        if (this.hp <= 0) {
            Game.instance.gameOver();
        }
    }

    /**
     * A scripted or trap motion: 36 walks amount steps toward dir, 31 and 50 hurt by amount, 4 and
     * 32 push, the others play the attack animation. A motion that a waiting script command asked
     * for lets the script go on when it ends, but for the push, which the pushed cell finishes,
     * and the trap's hurt.
     */
    public final void setMotion(byte code, int amount, byte dir) {
        this.motion = code;
        // busy is read now, since motion 36 can end within this call.
        this.motionFinishes = Game.instance.events.busy && code != 4 && code != 50;
        switch (code) {
            case 36:
                this.motionSteps = (byte) amount;
                if (amount > 0) {
                    this.step(dir);
                }
                // Zero steps, or a blocked first step, end the motion at once.
                if (this.pendingSteps == 0) {
                    this.endMotion();
                }
                return;
            case 31:
            case 50:
                this.hurt(amount);
                return;
            case 4:
            case 32:
                this.nextAnimId = 4;
                return;
            default:
                // struck is set so a scripted attack hits nothing.
                this.struck = true;
                this.nextAnimId = 3;
        }
    }

    private void endMotion() {
        // The script is advanced once per motion, then the flag clears.
        if (this.motionFinishes) {
            this.motionFinishes = false;
            Game.instance.events.advance();
        }
        this.motion = 0;
    }

    /**
     * Hurt, attack and push play once; then the player stands and the motion that played them ends.
     */
    public final void restartAnimation() {
        // Ids 2 to 4 are hurt, attack and push, which play once.
        if (this.animId > 1) {
            this.setAnimation((byte) 0);
            // Motion 36 ends in arrive, not here.
            if (this.motion != 36) {
                this.endMotion();
            }
            return;
        }
        super.restartAnimation();
    }

    /**
     * Blinks while flashing, with the hit overlay.
     */
    public final void render() {
        if (this.flashTimer > 0) {
            // The overlay shows only while flashing and is reset after, so it does not stay on the
            // next draw.
            this.pendingFrame = this.hitFrame;
        }
        // Odd values of flashTimer skip the draw, which makes the blink.
        if ((this.flashTimer & 1) == 0) {
            super.render();
        }
        this.pendingFrame = -1;
    }
}
