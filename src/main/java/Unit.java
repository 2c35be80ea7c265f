/**
 * Runs one enemy unit each tick. update dispatches on a numeric state to walking a planned route,
 * guarding, striking, a special jump, a scripted retreat, or the beast logic of stages 16–18,
 * while advanceTick and restartAnimation move frames forward and pick the animation that follows.
 * Positions are compared in half-step units (tile*2 plus the sub offset), and routes are stored as
 * a byte array of directions read through waitFrames, which doubles as a path cursor and a
 * countdown in other states. configure and selectMode set the mode, setMode turns it into a state
 * and attack reach, and chooseAttack handles mode 10. All shared data (map cells, pathfinder,
 * events, player) is reached through Game.instance. init must run after index is set, since it
 * binds proxy, the map cell that mirrors this unit's position.
 */
public final class Unit extends AnimatedActor {

	/**
	 * Read unsigned (& 255) as the index of this unit's proxy cell in Game.instance.map.cells, and
	 * passed to events.updateSlots when the unit is knocked out.
	 */
	public byte index;
	/**
	 * 20 is dormant (level 0), 10 lets chooseAttack pick the attack, 4–8 start in patrol state 11,
	 * and 1–3 chase in state 2, with 2 also setting engaged.
	 */
	public byte mode;
	/**
	 * Zero makes update do nothing, so a dormant unit never moves or attacks.
	 */
	public byte level;
	/**
	 * Sight distance in half-steps for isTargetInRange; a third of it also sets the sideways
	 * margin of the sight box.
	 */
	public byte reach;
	public byte shape;
	/**
	 * Probe distance for planPath; half of it is the charge radius in tryCharge and the "too
	 * close" radius in planPath.
	 */
	public byte power;
	/**
	 * When set, planPath picks an end point outside power/2 of the target, tryCharge may run, and
	 * a unit that recovers from a hit returns to animation 0 instead of 5.
	 */
	public boolean engaged;
	/**
	 * Half-steps per move: pendingSteps and moveScale are both loaded with it. init sets 2.
	 */
	public byte stance;
	/**
	 * Ticks to wait between moves in followPath and waitStep; loaded into timer when the last
	 * pending step starts.
	 */
	public byte delay;
	public byte timer;
	/**
	 * Directions from setRoute, read in order by currentStep with waitFrames as the cursor; null
	 * means no route.
	 */
	public byte[] path;
	/**
	 * Turning sense for patrol and nextDirection; flipped when the cell ahead is blocked.
	 */
	public boolean clockwise;
	/**
	 * Selects the handler in update: 2 follow path, 3 guard, 5 special jump, 8 strike or beast
	 * logic, 9 and 10 stepped walk, 11 patrol, 12 flinch countdown. 21 is handled in
	 * updateMovement, 7 is set on a hit and 0 is idle.
	 */
	public byte state;
	/**
	 * Restored by resume at the end of a pauseFor retreat; setMode also copies every new state
	 * here.
	 */
	public byte prevState;
	public boolean attacking;
	/**
	 * Animation id used as the follow-up attack; strike and restartAnimation feed it to nextAnimId
	 * or setAnimation.
	 */
	public byte subtype;
	public boolean hasPath;
	/**
	 * Counts planRoute failures; followPath calls reset once it passes 5 with no steps pending.
	 */
	public byte stuck;
	/**
	 * Damage taken since the last stagger-free hit; takeDamage stops staggering once it reaches 3,
	 * and update takes one away every 101 ticks.
	 */
	public byte strikes;
	/**
	 * Ticks left during which hits do not stagger; set to 30 by takeDamage and counted down in
	 * update.
	 */
	public byte penalty;
	/**
	 * Tick counter for the strikes decay; it runs from 0 to 100 and resets on the next tick.
	 */
	public byte decayTicks;
	/**
	 * Set when a hit is absorbed without staggering; for stage 15 the next beginCombat waits the
	 * full length of animation 5, and advanceStep clears it.
	 */
	public boolean charged;
	/**
	 * Has several uses: path cursor for currentStep, patrol turn countdown, wander step count, and
	 * steps left in guard and waitRetreat.
	 */
	public byte waitFrames;
	public boolean waiting;
	public byte attackDelay; // the wait before an attack
	public byte pause; // counts up to attackDelay
	/**
	 * End point of the current route, written by planPath and scanRoute as they probe.
	 */
	public byte targetX;
	public byte targetY;
	/**
	 * Makes stage 17 call showNotice once, on the first attack chosen while the player is in stage
	 * 2.
	 */
	public boolean firstTurn;
	/**
	 * Animation running when a hit or pauseFor arrived; stage 17 uses it to skip the cooldown
	 * reset when it was already in animation 7.
	 */
	public byte lastAnimSet;
	/**
	 * Set by queueAnimation; restartAnimation, or frame 15 and later of stage 18's animation 6,
	 * consumes it and calls events.advance once.
	 */
	public boolean advanceRequested;
	/**
	 * For stage 13 it blocks checkCollision so a guard rush connects once; for stage 14 it marks a
	 * unit just recovered from a hit; for stage 17 it makes the next player-stage-2 attack use
	 * partner 1.
	 */
	public boolean justStruck;
	/**
	 * Stage 13 sets it to follow animation 6 with a guard rush; stage 14 sets it to force a kind
	 * 5, power 8 attack.
	 */
	public boolean retreating;
	/**
	 * Set when a beast of stages 16–18 connects, so checkCollision stays silent until
	 * restartAnimation or takeDamage clears it.
	 */
	public boolean hit;
	/**
	 * Round-robin marker slot 0–11 used by spawnAt, mapping to map cells 1–12 and event flags
	 * 231–242.
	 */
	public byte nextSlot;
	/**
	 * Rises by one per tick up to 125 for stages 15 and 17; chooseAttack compares it with 60, 90
	 * and 100 and resets it after the big attack.
	 */
	public byte rage;
	/**
	 * Indices into Game.instance.units of the two units stage 17 sends attacks through; set by
	 * linkPartners.
	 */
	public byte[] partners;
	/**
	 * Loops animation 7 for this many restarts before the unit returns to animation 1.
	 */
	public byte cooldown;
	public byte phaseCounter; // below 13 the markers spawn, 13 ends the spawn phase
	/**
	 * Half-step point aimed at by the jump, marker spawns and stage 16 effects; always adjusted by
	 * setTargetCell so both coordinates share parity.
	 */
	public byte targetCol;
	public byte targetRow;
	/**
	 * Set when stage 17's linked animation 4 ends or flag 250 triggers its special attack;
	 * showNotice and the end of animation 1 clear it.
	 */
	public boolean soundPlayed;

	/**
	 * Map cell that copies this unit's position every tick so the map and other code see where it
	 * is.
	 */
	public Actor proxy;

	/**
	 * Default attackDelay after an attack begins; stage 17 also adds it to partner timings.
	 */
	public byte baseDelay;

	/**
	 * Steps a straight line toward the target in isTargetInRange.
	 */
	public LineStepper sightLine;

	/**
	 * phaseCounter starts at 20, which is neither below nor equal to 13, so animateSpawn does
	 * nothing until checkStageTriggers sets it to 0.
	 */
	public Unit() {
		cooldown = 99;
		baseDelay = 6;
		phaseCounter = 20;
		firstTurn = true;
		path = null;
		clockwise = true;
		sightLine = new LineStepper();
	}

	/**
	 * index must already be set. The hp of 3 is a default that configure overrides for most
	 * stages, and stance 2 makes each move two half-steps.
	 */
	public final void init(byte unitStage, byte unitLevel) {

		setMaxHp(3);
		this.proxy = Game.instance.map.cells[this.index & 255];

		this.stage = unitStage;
		this.level = unitLevel;
		this.configure(this.stage, this.level);
		this.stance = 2;
		this.timer = 0;
		soundPlayed = false;
	}

	/**
	 * Only stage 17 links partners. It returns false if either slot in Game.instance.units is
	 * empty, but partners[0] is still written when only the second is missing. justStruck is set
	 * even when linking fails.
	 */
	public final boolean linkPartners(byte first, byte second) {
		if (this.stage != 17) {
			return false;
		} else {
			if (partners == null) {
				this.partners = new byte[2];
			}
			justStruck = true;
			if (Game.instance.units[first] != null) {
				this.partners[0] = first;
				if (Game.instance.units[second] != null) {
					this.partners[1] = second;
				} else {
					return false;
				}
			} else {
				return false;
			}

			return true;
		}
	}

	/**
	 * Loads stage- and level-specific hp, reach, step delay and attack delay, and picks the
	 * starting mode. For stages 10–12, a level outside 1–3 leaves the mode unchanged. Level 0
	 * always ends dormant in mode 20 with no step delay.
	 */
	private void configure(byte unitStage, byte unitLevel) {
		switch (unitStage) {
			case 10:
				this.delay = 4;
				this.baseDelay = 6;
				if (unitLevel == 1) {
					setMaxHp(3);
					this.reach = 10;
					this.setMode((byte) 8, false);
				} else if (unitLevel == 2) {
					setMaxHp(4);
					this.reach = 8;
					this.setMode((byte) 1, false);
				} else if (unitLevel == 3) {
					setMaxHp(4);
					this.reach = 8;
					this.setMode((byte) 8, false);
				}
				break;
			case 11:
				this.delay = 4;
				this.reach = 10;
				this.baseDelay = 5;
				if (unitLevel == 1) {
					setMaxHp(6);
					this.setMode((byte) 4, false);
				} else if (unitLevel == 2) {
					setMaxHp(6);
					this.setMode((byte) 5, false);
				} else if (unitLevel == 3) {
					setMaxHp(7);
					this.setMode((byte) 6, false);
				}
				break;
			case 12:
				this.delay = 2;
				this.reach = 14;
				setMaxHp(8);
				this.baseDelay = 5;
				if (unitLevel == 1) {
					this.setMode((byte) 5, false);
				} else if (unitLevel == 2) {
					this.setMode((byte) 3, false);
				} else if (unitLevel == 3) {
					this.setMode((byte) 8, false);
				}
				break;
			case 13:
				this.delay = 4;
				setMaxHp(15);
				this.reach = 20;
				this.baseDelay = 4;
				if (unitLevel != 0)
					this.setMode((byte) 10, false);
				break;
			case 14:
				this.delay = 0;
				setMaxHp(8);
				this.reach = 20;
				this.baseDelay = 4;
				if (unitLevel != 0) {
					this.setMode((byte) 10, false);
				}
				break;
			case 15:
				this.delay = 4;
				setMaxHp(15);
				this.reach = 20;
				this.baseDelay = 6;
				if (unitLevel != 0) {
					this.setMode((byte) 10, false);
				}
				break;
			case 16:
			case 17:
			case 18:
				this.delay = 0;
				setMaxHp(12);
				this.reach = 20;
				// Stages 16–18 never walk. update sends their state 8 to updateBeast.
				this.nextAnimId = 0;
				this.state = 8;
				this.baseDelay = 2;
				break;
		}
		if (unitLevel == 0) {
			this.delay = 0;
			this.setMode((byte) 20, false);
		}
	}

	/**
	 * Maps the mode to a state. Modes 1–3 keep state 8 so an ongoing attack is not cut off, and
	 * mode 10 only moves an idle unit to walking. The result is false only when chooseAttack
	 * starts stage 15's special jump, which tells followPath to stop this tick.
	 */
	private boolean setMode(byte newMode, boolean silent) {
		boolean result = true;
		this.mode = newMode;
		switch (this.mode) {
			case 0:
			case 20:
				this.state = 0;
				this.nextAnimId = 0;
				break;
			case 1:
			case 3:
				this.engaged = false;
				if (this.state != 8) {
					this.state = 2;
				}
				break;
			case 2:
				this.engaged = true;
				if (this.state != 8) {
					this.state = 2;
				}
				break;
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				this.state = 11;
				this.nextAnimId = 0;
				break;
			case 10:
				if (this.state == 0) {
					this.state = 2;
				}
				break;
		}

		// Every mode change resets the state that resume would return to.
		this.prevState = this.state;
		if (this.mode != 10) {
			this.chooseFrames(this.mode);
		} else {
			result = this.chooseAttack(this.stage);
		}

		return result;
	}

	/**
	 * Modes 1, 3, 4, 6 and 7 take their attack reach from animation 3, and modes 2, 5 and 8 from
	 * animation 4. Other modes keep the current kind and power.
	 */
	private void chooseFrames(byte modeId) {
		byte animation = 0;
		switch (modeId) {
			case 1:
			case 3:
			case 4:
			case 6:
			case 7:
				animation = 3;
				break;
			case 2:
			case 5:
			case 8:
				animation = 4;
		}

		if (animation != 0) {
			this.pickFrame(animation);
		}

	}

	/**
	 * Uses data[0] of the first frame that has data as the attack kind and maps it to power. For
	 * example, kind 3 gives power 4, so planPath probes 3 half-steps out and tryCharge uses radius
	 * 2. Kinds above 6 leave power unchanged.
	 */
	private void pickFrame(byte animation) {
		for (int i = 0; i < this.frames[animation].length; ++i) {
			if (this.frames[animation][i].dataLength > 0) {
				this.kind = this.frames[animation][i].data[0];
				switch (this.kind) {
					case 0:
					case 1:
					case 2:
						this.power = 2;
						return;
					case 3:
						this.power = 4;
						return;
					case 4:
					case 5:
						this.power = 6;
						return;
					case 6:
						this.power = 7;
						break;
				}
				return;
			}
		}

	}

	/**
	 * A scripted retreat (state 21) is stepped before the base update moves the actor.
	 */
	public final void updateMovement() {
		if (this.visible) {
			if (this.state == 21) {
				this.waitRetreat();
			}

			super.update();
		}
	}

	public final void update() {
		// Nothing runs while the unit or the player is hidden, or the unit is dormant at level 0.
		if (this.visible && Game.instance.player.visible && this.level != 0) {
			if (this.penalty > 0) {
				--this.penalty;
			}

			// Example: with decayTicks at 0, ticks 1–100 count it up and tick 101 resets it and
			// removes one strike.
			if (this.decayTicks >= 100) {
				this.decayTicks = 0;
				if (this.strikes > 0) {
					--this.strikes;
				}
			} else {
				++this.decayTicks;
			}

			// The player's tile and sub position are passed in before dispatch, so each handler
			// compares against this tick's target.
			this.updateHalfSteps(Game.instance.player.tileX, Game.instance.player.tileY, Game.instance.player.subX, Game.instance.player.subY, true);
			switch (this.state) {
				case 2:
					this.followPath();
					break;
				case 3:
					this.guard();
					break;
				case 5:
					this.performSpecial();
					break;
				case 8:
					if (this.stage != 17 && this.stage != 18 && this.stage != 16) {
						this.strike();
					} else {
						this.updateBeast();
					}

					break;
				case 9:
				case 10:
					this.waitStep();
					break;
				case 11:
					this.patrol();
					break;
				case 12:
					if (this.pause > 0) {
						--this.pause;
					} else {
						this.knockOut();
					}
					break;
			}

			// Catches the player becoming hidden during this tick's handler and drops the unit
			// back to idle with no route.
			if (!Game.instance.player.visible) {
				this.state = 0;
				this.hasPath = false;
				this.nextAnimId = 0;
			}

			if ((this.stage == 15 || this.stage == 17) && this.rage < 125) {
				++this.rage;
			}

		}
	}

	/**
	 * While timer runs down nothing happens. Otherwise the mode is refreshed, using within 4
	 * half-steps of the target as "near". Then the unit attacks or charges if it can hit from here
	 * with no steps pending, keeps walking its route, plans a new one when the target is in sight,
	 * or wanders.
	 */
	public final void followPath() {
		if (this.timer <= 0) {
			// A false result means setMode has started stage 15's jump, so walking must not
			// overwrite state 5.
			if (!this.selectMode(this.isWithin(this.halfX, this.halfY, this.targetHalfX, this.targetHalfY, (byte) 4))) {
				return;
			}

			boolean inReach = this.canAttackFromHere();
			if (this.hasPath) {
				if (inReach && this.pendingSteps == 0) {
					if (!this.tryCharge()) {
						this.beginCombat();
					}
				} else {
					this.advanceStep();
				}
			} else if (this.isTargetInRange() && this.pendingSteps == 0) {
				this.hasPath = this.planRoute();
				if (this.hasPath) {
					this.resetToWalk();
				} else {
					// With no route found the unit steps straight toward the target instead.
					this.approach();
				}
			} else {
				this.wander();
			}

			// Drops the route after more than five failed plans so the next tick starts from
			// scratch.
			if (this.pendingSteps == 0 && this.stuck > 5) {
				this.reset();
			}

			// The delay starts while the last pending step is taken, so the pause falls between
			// moves.
			if (this.pendingSteps == 1) {
				this.timer = this.delay;
			}
		} else {
			--this.timer;
		}

	}

	/**
	 * pause counts up to attackDelay. If the wind-up animation 5 is running, the follow-up is
	 * chosen: a guard rush for stage 13 with subtype 4, animation 3 for stage 14, or the subtype
	 * animation facing the target. The next wait is 18 plus that animation's length. If the
	 * wind-up is over, the unit replans and goes back to walking.
	 */
	public final void strike() {
		if (this.pause >= this.attackDelay) {
			if (this.animId == 5) {
				if (this.stage == 13 && this.subtype == 4) {
					this.nextAnimId = 4;
					this.state = 3;
					this.waitFrames = 8;
				} else if (this.stage == 14) {
					this.nextAnimId = 3;
					this.attackDelay = (byte) (18 + frameCount((byte) 3));
				} else {
					this.setAnimRow(this.directionBetween(this.halfX, this.halfY, this.targetHalfX, this.targetHalfY));
					this.nextAnimId = this.subtype;
					this.attackDelay = (byte) (18 + frameCount(this.subtype));
				}

				this.pause = 0;
			} else {
				this.hasPath = this.planRoute();
				if (!this.hasPath) {
					this.setAnimRow(this.directionBetween(this.halfX, this.halfY, this.targetHalfX, this.targetHalfY));
				}

				this.pause = 0;
				this.resetToWalk();
			}
		} else {
			++this.pause;
		}
		// Stage 14 deals its damage through checkTriggers markers instead of frame hit boxes.
		if (this.stage != 14) {
			this.checkCollision();
		}
	}

	/**
	 * Stepped walking for states 9 and 10 (the charge), with the same timer delay as followPath.
	 */
	public final void waitStep() {
		if (this.timer == 0) {
			this.advanceStep();
			if (this.pendingSteps == 1) {
				this.timer = this.delay;
			}
		} else {
			--this.timer;
		}
	}

	/**
	 * Counts waitFrames down each time a move finishes. pauseFor sets it to steps + 1, so steps 2
	 * gives two moves and then resume. A blocked cell also ends the retreat early.
	 */
	public final void waitRetreat() {
		if (this.pendingSteps == 0) {
			--this.waitFrames;
			if (this.waitFrames != 0 && this.canStepTo(this.animRow)) {
				this.pendingSteps = this.stance;
				this.moveScale = this.stance;
			} else {
				this.resume();
			}
		}
	}

	/**
	 * If the target comes into sight the mode is reselected, which normally ends the patrol.
	 * Otherwise modes 7 and 8 turn every 16 ticks: waitFrames is set to 15, counted to 0, and the
	 * next tick turns. The probe checks one half-step in the new direction, and after a flip the
	 * second direction is not probed.
	 */
	public final void patrol() {
		if (this.isTargetInRange()) {
			this.selectMode(this.isWithin(this.halfX, this.halfY, this.targetHalfX, this.targetHalfY, (byte) 4));
			this.waitFrames = 0;
		} else if (this.mode == 7 || this.mode == 8) {
			if (this.waitFrames == 0) {
				byte direction = this.nextDirection(this.animRow);
				byte stepX = Game.instance.hitTester.stepPositionX(direction, this.halfX, (byte) 1);
				byte stepY = Game.instance.hitTester.stepPositionY(direction, this.halfY, (byte) 1);
				byte cell;
				// The probe turns a half-step coordinate into a cell plus sub offset: x>>1 is the
				// cell, odd x gives drawSubX 8, odd y gives drawSubY 4. If the cell ahead is not walkable,
				// the turning sense flips and the unit turns the other way.
				if ((cell = Game.instance.moveRules.resolve((byte) (stepX >> 1), (byte) (stepY >> 1), (byte) (stepX % 2 == 0 ? 0 : 8), (byte) (stepY % 2 == 0 ? 0 : 4), (byte) 1)) != 0 && cell != 3 && cell != 8) {
					this.clockwise = !this.clockwise;
					direction = this.nextDirection(this.animRow);
				}

				this.animRow = direction;
				this.waitFrames = 15;
			} else {
				--this.waitFrames;
			}
		}

	}

	/**
	 * Clears the failure count and the route; waitFrames is also the path cursor, so it restarts
	 * at 0.
	 */
	private void reset() {
		this.stuck = 0;
		this.waitFrames = 0;
		this.path = null;
		this.hasPath = false;
	}

	/**
	 * Turns one quarter: clockwise goes 0, 1, 3, 2 and wraps. For example, clockwise from 3 gives
	 * 2, and counter-clockwise from 0 gives 2. A direction not in the table is treated as position
	 * 0.
	 */
	private byte nextDirection(byte direction) {
		// the directions in the order of a turn round the circle
		byte[] order = new byte[]{0, 1, 3, 2};
		byte position = 0;
		for (int i = 0; i < 4; ++i) {
			if (order[i] == direction) {
				position = (byte) i;
				break;
			}
		}

		byte next;
		if (this.clockwise) {
			next = (byte) (position + 1);
			if (next > 3) {
				next = 0;
			}
		} else {
			next = (byte) (position - 1);
			if (next < 0) {
				next = 3;
			}
		}

		return order[next];
	}

	/**
	 * near is decided by the caller. Stages 10–12 choose between modes 1, 2 and 3 by level and
	 * distance, and a level outside 1–3 keeps the current mode. Stages 13–18 always go to mode 10,
	 * so chooseAttack runs.
	 */
	private boolean selectMode(boolean near) {
		byte newMode = this.mode;
		switch (this.stage) {
			case 10:
				if (this.level == 1) {
					newMode = 2;
				} else if (this.level == 2) {
					newMode = 1;
				} else if (this.level == 3) {
					if (near) {
						newMode = 1;
					} else {
						newMode = 2;
					}
				}
				break;
			case 11:
				if (this.level == 1) {
					newMode = 1;
				} else if (this.level == 2) {
					if (near) {
						newMode = 1;
					} else {
						newMode = 2;
					}
				} else if (this.level == 3) {
					newMode = 3;
				}
				break;
			case 12:
				if (this.level == 1) {
					newMode = 2;
				} else if (this.level == 2) {
					newMode = 3;
				} else if (this.level == 3) {
					if (near) {
						newMode = 3;
					} else {
						newMode = 2;
					}
				}
				break;
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
				newMode = 10;
				break;
		}

		return this.setMode(newMode, false);
	}

	/**
	 * When the countdown is out and no move is pending, a new random facing and count are drawn. A
	 * roll of 0 stands idle for the count. Any other roll walks and halves the count, each move
	 * costing one. A blocked step zeroes the count so the next tick rolls again.
	 */
	public final void wander() {
		if (this.waitFrames <= 0 && this.pendingSteps == 0) {
			byte roll = (byte) GameCanvas.instance.menuScene.nextRandom(4);
			this.animRow = (byte) GameCanvas.instance.menuScene.nextRandom(4);
			this.waitFrames = (byte) (GameCanvas.instance.menuScene.nextRandom(10) + 1);
			if (roll == 0) {
				this.nextAnimId = 0;
				this.waiting = false;
			} else {
				this.nextAnimId = 1;
				this.waiting = true;
				this.waitFrames >>= 1;
			}
		}

		if (this.waiting) {
			if (this.pendingSteps == 0) {
				if (!this.canStepTo(this.animRow)) {
					this.waitFrames = 0;
				} else {
					--this.waitFrames;
					this.pendingSteps = this.stance;
					this.moveScale = this.stance;
				}
			}
		} else {
			--this.waitFrames;
		}

	}

	/**
	 * Single direct step toward the target, taken only when the cell in that direction is
	 * passable; otherwise the unit stands still this tick.
	 */
	private void approach() {
		if (this.pendingSteps == 0) {
			byte direction = this.directionBetween(this.halfX, this.halfY, this.targetHalfX, this.targetHalfY);
			if (this.canStepTo(direction)) {
				if (this.animRow != 1) {
					this.nextAnimId = 1;
				}

				this.animRow = direction;
				this.pendingSteps = this.stance;
				this.moveScale = this.stance;
			}
		}

	}

	/**
	 * An engaged unit within power/2 of the target tries to back off along the reverse of its
	 * facing. It starts the stepped walk of state 9 only if that route exists and the target can
	 * be hit from its end; otherwise the route is dropped and the caller starts combat.
	 */
	private boolean tryCharge() {
		if (this.engaged && this.isWithin(this.halfX, this.halfY, this.targetHalfX, this.targetHalfY, (byte) (power >> 1))) {
			if (!this.scanRoute((byte) (power >> 1)) || !this.canReachTile(targetX, targetY)) {
				this.path = null;
			} else {
				this.nextAnimId = 1;
				this.state = 9;
				this.pendingSteps = 0;
				this.waitFrames = 0;
				this.stuck = 0;
				return true;
			}
		}
		return false;
	}

	/**
	 * Probes 1 to distance-1 half-steps along the reverse of the facing and stops at the first
	 * cell that is not 0, 3 or 8. targetX/Y follows the probes, so it ends on the last free one.
	 */
	private boolean scanRoute(byte distance) {
		byte stepX = 0;
		byte stepY = 0;
		byte steps = 0;
		byte direction = this.reverseDirection(this.animRow);

		for (int i = 1; i < distance; ++i) {
			stepX = Game.instance.hitTester.stepPositionX(direction, this.halfX, (byte) i);
			stepY = Game.instance.hitTester.stepPositionY(direction, this.halfY, (byte) i);
			byte cell;
			if ((cell = Game.instance.moveRules.resolve((byte) (stepX >> 1), (byte) (stepY >> 1), (byte) (stepX % 2 == 0 ? 0 : 8), (byte) (stepY % 2 == 0 ? 0 : 4), (byte) 1)) != 0 && cell != 3 && cell != 8) {
				break;
			}

			++steps;
			this.targetX = stepX;
			this.targetY = stepY;
		}

		// A route is set only when at least one probe along the facing direction was free; it
		// ends on the last free probe.
		if (steps > 0) {
			return this.setRoute(this.halfX, this.halfY, this.targetX, this.targetY);
		} else {
			return false;
		}
	}

	/**
	 * Starts walking from the first step of the current route with no delay.
	 */
	public final void resetToWalk() {
		this.state = 2;
		this.waitFrames = 0;
		this.stuck = 0;
		this.timer = 0;
		this.nextAnimId = 1;
	}

	/**
	 * The first try uses the engaged rule (keep distance). The second forces the nearest end point
	 * and is only worth trying when engaged, since an unengaged unit already took the nearest.
	 */
	public final boolean planRoute() {
		if (this.planPath(false, this.power, false)) {
			this.stuck = 0;
			return true;
		} else if (this.engaged && this.planPath(true, this.power, false)) {
			this.stuck = 0;
			return true;
		} else {
			++this.stuck;
			return false;
		}
	}

	/**
	 * For each of the four directions it walks out from the target up to distance-1 half-steps,
	 * keeping the last free point. If the first probe is blocked, that candidate is the target
	 * itself. The candidates are sorted by distance from the unit, one is picked, and setRoute
	 * plans the way there.
	 */
	public final boolean planPath(boolean nearest, byte distance, boolean skipReachCheck) {
		byte stepX = 0;
		byte stepY = 0;
		Position[] options = new Position[4];

		int i;
		for (i = 0; i < 4; ++i) {
			options[i] = new Position();
			options[i].x = this.targetHalfX;
			options[i].y = this.targetHalfY;

			for (int step = 1; step < distance; ++step) {
				stepX = Game.instance.hitTester.stepPositionX((byte) i, this.targetHalfX, (byte) step);
				stepY = Game.instance.hitTester.stepPositionY((byte) i, this.targetHalfY, (byte) step);
				byte cell;
				if ((cell = Game.instance.moveRules.resolve((byte) (stepX >> 1), (byte) (stepY >> 1), (byte) (stepX % 2 == 0 ? 0 : 8), (byte) (stepY % 2 == 0 ? 0 : 4), (byte) 1)) != 0 && cell != 3 && cell != 8) {
					break;
				}

				options[i].x = stepX;
				options[i].y = stepY;
			}

			// Each candidate is ranked by squared distance to halfX/Y, where the route
			// starts. For example, an end point 3 across and 4 down from it weighs 25.
			options[i].weight = (options[i].x - this.halfX) * (options[i].x - this.halfX) + (options[i].y - this.halfY) * (options[i].y - this.halfY);
		}

		// Exchange sort into ascending weight, so options[0] is the candidate closest to the unit.
		for (i = 0; i < 4; ++i) {
			for (int j = i + 1; j < 4; ++j) {
				if (options[i].weight > options[j].weight) {
					Position swap = options[i];
					options[i] = options[j];
					options[j] = swap;
				}
			}
		}

		// When engaged, the unit takes the nearest candidate that lies outside distance/2 of
		// targetHalfX/Y. If no target can be hit from that spot, it falls back to the closest
		// candidate.
		if (!nearest && this.engaged) {
			// If every candidate is within distance/2, the loop ends on options[3], the farthest
			// one.
			for (i = 0; i < 4; ++i) {
				this.targetX = options[i].x;
				this.targetY = options[i].y;
				if (!this.isWithin(this.targetX, this.targetY, this.targetHalfX, this.targetHalfY, (byte) (distance >> 1))) {
					break;
				}
			}

			if (!skipReachCheck && !this.canReachTile(this.targetX, this.targetY)) {
				this.targetX = options[0].x;
				this.targetY = options[0].y;
			}
		} else {
			this.targetX = options[0].x;
			this.targetY = options[0].y;
		}

		return this.setRoute(this.halfX, this.halfY, this.targetX, this.targetY);
	}

	/**
	 * Asks the pathfinder for a route and turns the node chain into directions. It returns true
	 * only when a node came back with at least one iteration. The path and cursor are cleared
	 * first, and the pathfinder is always cleared afterwards, so a failed search leaves no route.
	 */
	private boolean setRoute(byte fromX, byte fromY, byte toX, byte toY) {
		boolean found = false;
		this.waitFrames = 0;
		this.path = null;
		QuadNode node = null;
		if ((node = Game.instance.pathFinder.search(fromX, fromY, toX, toY)) != null) {
			if (Game.instance.pathFinder.iterations > 0) {
				// The path is filled backwards from the last slot along the next chain. Each
				// node with a next one stores the direction from that one to itself. The last
				// node has none and is never written.
				this.path = new byte[Game.instance.pathFinder.iterations];
				int slot = Game.instance.pathFinder.iterations - 1;

				while (true) {
					if (node == null) {
						found = true;
						break;
					}

					if (node.next != null) {
						this.path[slot] = this.directionBetween(node.next.x, node.next.y, node.x, node.y);
					}

					node = node.next;
					--slot;
				}
			}
		}

		Game.instance.pathFinder.clear();
		return found;
	}

	/**
	 * Returns -1 once the cursor passes the end or no route exists; callers treat -1 as "route
	 * finished".
	 */
	public final byte currentStep() {
		if (this.path != null && this.waitFrames < this.path.length) {
			return this.path[this.waitFrames];
		} else {
			return -1;
		}
	}

	/**
	 * Runs only between moves. It takes the next step and advances the cursor. At the end of the
	 * route a charge returns to walking, and the unit attacks if it can hit from here or replans
	 * and takes the new first step. A blocked step triggers a replan that only turns the unit; the
	 * cursor stays, so the same step is tried on the next call.
	 */
	public final void advanceStep() {
		if (this.pendingSteps == 0) {
			byte step = this.currentStep();
			++this.waitFrames;
			if (this.charged) {
				this.charged = false;
			}

			if (step == -1) {
				if (this.state == 9 || this.state == 10) {
					this.state = 2;
				}

				if (this.canReachTile(this.halfX, this.halfY)) {
					this.beginCombat();
					return;
				}

				this.hasPath = this.planRoute();
				if (this.hasPath) {
					step = this.currentStep();
					++this.waitFrames;
				}
			}

			if (!this.canStepTo(step)) {
				this.hasPath = this.planRoute();
				if (this.hasPath) {
					this.animRow = this.currentStep();
				}
			} else {
				this.animRow = step;
				this.pendingSteps = this.stance;
				this.moveScale = this.stance;
			}

		}
	}

	/**
	 * Cell codes 0, 3 and 8 from moveRules count as passable here and in the other probes of this
	 * class; -1 (no step) is never passable.
	 */
	public final boolean canStepTo(byte direction) {
		byte cell;
		return direction != -1 && ((cell = Game.instance.moveRules.evaluate((byte) 1, this.tileX, this.tileY, this.subX, this.subY, direction)) == 0 || cell == 3 || cell == 8);
	}

	/**
	 * The target must first lie in a box reaching reach half-steps in the facing direction and
	 * reach/3 behind and to the side. Then a straight line toward it must be clear. For example,
	 * reach 10 gives a third of 3 and a box 13 wide and high, starting at halfX-10, halfY-3 when
	 * facing 0. Parts of the box below 0 are cut off.
	 */
	public final boolean isTargetInRange() {
		int left = 0;
		int top = 0;
		if (this.animRow < 0) {
			return false;
		} else {
			byte third = (byte) (this.reach / 3);
			byte height;
			byte width = height = (byte) (this.reach + third);
			switch (this.animRow) {
				case 0:
					left = this.halfX - this.reach;
					top = this.halfY - third;
					break;
				case 1:
					left = this.halfX - this.reach;
					top = this.halfY - this.reach;
					break;
				case 2:
					left = this.halfX - third;
					top = this.halfY - third;
					break;
				case 3:
					left = this.halfX - third;
					top = this.halfY - this.reach;
			}

			if (left < 0) {
				width = (byte) (width + left);
				left = 0;
			}

			if (top < 0) {
				height = (byte) (height + top);
				top = 0;
			}

			if (Game.instance.hitTester.inRect(left, top, width, height, this.targetHalfX, this.targetHalfY)) {
				this.sightLine.init(this.halfX, this.halfY, this.targetHalfX, this.targetHalfY);

				// Walks a line from halfX/Y toward targetHalfX/Y for at most reach-1 steps.
				// Reaching the end cell means it is in sight. Any cell other than 0, 3, 8 or 10
				// blocks the line of sight.
				for (int i = 1; i < this.reach; ++i) {
					this.sightLine.step();
					byte stepX = this.sightLine.outX;
					byte stepY = this.sightLine.outY;
					if (stepX == this.targetHalfX && stepY == this.targetHalfY) {
						return true;
					}

					byte cell;
					if ((cell = Game.instance.moveRules.resolve((byte) (stepX >> 1), (byte) (stepY >> 1), (byte) (stepX % 2 == 0 ? 0 : 8), (byte) (stepY % 2 == 0 ? 0 : 4), (byte) 1)) != 0 && cell != 3 && cell != 8 && cell != 10) {
						return false;
					}
				}
			}

			return false;
		}
	}

	/**
	 * True when the current attack kind, aimed along the present facing from here, covers the
	 * target's half-step.
	 */
	public final boolean canAttackFromHere() {
		return Game.instance.hitTester.hitsAt(this.kind, this.halfX, this.halfY, this.animRow, this.targetHalfX, this.targetHalfY);
	}

	/**
	 * Like canAttackFromHere but from any point and any of the four facings, since the unit can
	 * turn before striking.
	 */
	public final boolean canReachTile(byte tileX, byte tileY) {
		for (byte direction = 0; direction < 4; ++direction) {
			if (Game.instance.hitTester.hitsAt(this.kind, tileX, tileY, direction, this.targetHalfX, this.targetHalfY)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Square of side 2*radius+1 centred on the first point. For example, radius 4 around 10
	 * accepts 6 through 14.
	 */
	public final boolean isWithin(byte centerX, byte centerY, byte x, byte y, byte radius) {
		int left = centerX - radius;
		int top = centerY - radius;
		int size = (radius << 1) + 1;
		return x >= left && y >= top && x < left + size && y < top + size;
	}

	/**
	 * Tests the current frame's hit data against the player. The frame holds data[0] as the shape,
	 * data[1] as the trigger, data[2] as the value passed to applyTrigger, and data[4]/data[5] as
	 * pixel offsets. It returns true when the player is hit.
	 */
	public final boolean checkCollision() {
		if (this.stage == 13 && this.justStruck || hit) {
			return false;
		} else {
			byte direction = this.animRow;
			if (this.frameIndex > -1 && this.frames[this.animId][this.frameIndex].dataLength > 0) {
				byte shape = this.frames[this.animId][this.frameIndex].data[0];
				byte trigger = this.frames[this.animId][this.frameIndex].data[1];
				byte offsetX = 0;
				byte offsetY = 0;
				// Pixel offsets become tile offsets at 16 pixels across and 8 down. Stages 16 and
				// 18 always strike facing 3, and stage 17 only offsets animation 4.
				if (this.stage != 18 && this.stage != 16) {
					if (this.stage == 17 && this.animId == 4) {
						offsetX = (byte) (this.frames[this.animId][this.frameIndex].data[4] / 16 + 2);
						offsetY = (byte) ((this.frames[this.animId][this.frameIndex].data[5] / 8) - 0);
					}
				} else {
					offsetX = (byte) (this.frames[this.animId][this.frameIndex].data[4] / 16 - 1);
					offsetY = (byte) ((this.frames[this.animId][this.frameIndex].data[5] / 8) + 1);
					direction = 3;
				}

				// Half-step position rebuilt from the draw position. For example, drawTileX 5 with
				// drawSubX 8 gives 11.
				byte hitX = (byte) ((this.drawTileX + offsetX) * 2 + this.drawSubX / 8);
				byte hitY = (byte) ((this.drawTileY + offsetY) * 2 + this.drawSubY / 4);
				byte playerX = (byte) (Game.instance.player.drawTileX * 2 + Game.instance.player.drawSubX / 8);
				byte playerY = (byte) (Game.instance.player.drawTileY * 2 + Game.instance.player.drawSubY / 4);
				if (Game.instance.hitTester.hitsAt(shape, hitX, hitY, direction, playerX, playerY)) {
					// Beasts connect once per animation; hit blocks more checks until it is
					// cleared.
					if (this.stage == 17 || this.stage == 18 || this.stage == 16) {
						hit = true;
					}
					Game.instance.player.applyTrigger(trigger, this.frames[this.animId][this.frameIndex].data[2], this);
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * True when a draw from nextRandom(10) is at most chance, so a larger chance passes more
	 * often.
	 */
	public final boolean rollChance(int chance) {
		return GameCanvas.instance.menuScene.nextRandom(10) <= chance;
	}

	/**
	 * Faces the target and enters state 8 with the wind-up animation 5. pause restarts so strike
	 * waits the full attackDelay. Stages 10–12 set the follow-up from the mode, and stage 14 aims
	 * its markers at the target's cell.
	 */
	public final void beginCombat() {
		this.path = null;
		this.stuck = 0;
		this.setAnimRow(this.directionBetween(this.halfX, this.halfY, this.targetHalfX, this.targetHalfY));
		this.state = 8;
		this.attacking = true;
		this.nextAnimId = 5;
		if (this.stage == 15 && this.charged) {
			this.attackDelay = this.frameCount((byte) 5);
			this.charged = false;
		} else {
			this.attackDelay = this.baseDelay;
		}

		switch (this.stage) {
			case 10:
			case 11:
			case 12:
				this.setSpecialAttack();
				break;
			case 14:
				this.setTargetCell(this.targetHalfX, this.targetHalfY);
				break;
		}

		this.pause = 0;
	}

	/**
	 * Modes 1 and 3 follow up with animation 3, and mode 2 with animation 4. Other modes keep the
	 * previous subtype.
	 */
	private void setSpecialAttack() {
		switch (this.mode) {
			case 1:
			case 3:
				this.subtype = 3;
				return;
			case 2:
				this.subtype = 4;
				break;
		}
	}

	/**
	 * Ignored while dormant, idle, flinching or already at 0 hp, and always ignored by stages 16
	 * and 18. A hit normally staggers the unit (state 7, animation 2) and adds to strikes. Once
	 * strikes reaches 3, or while penalty runs, the hit is absorbed instead: strikes clears,
	 * penalty is set to 30 and charged is set. A killing hit always staggers.
	 */
	public final void takeDamage(int amount, byte frame) {
		if (this.mode != 20 && this.state != 0 && this.state != 12 && this.hp > 0) {
			if (this.stage != 18 && this.stage != 16) {
				// For example, a hit of 5 drops to 2 when the player is in stage 2 with animation
				// 12.
				if (this.stage == 14 && Game.instance.player.stage == 2 && Game.instance.player.animId == 12) {
					amount >>= 1;
				}
				this.takeDamage(amount);
				// Outside animation 7, stage 17 only reacts to the killing hit; during animation 7
				// it uses the normal stagger rule below.
				if (this.stage == 17 && this.animId != 7) {
					if (this.hp <= 0) {
						this.state = 7;
						this.nextAnimId = 2;
					}
				} else if (this.strikes < 3 && this.penalty == 0 || this.hp <= 0) {
					this.strikes = (byte) (this.strikes + amount);
					this.state = 7;
					this.lastAnimSet = this.animId;
					this.nextAnimId = 2;
				} else {
					this.timer = 0;
					this.strikes = 0;
					this.penalty = 30;
					this.charged = true;
				}

				this.hit = false;
				this.pendingFrame = frame;
				if (!this.attacking) {
					this.attacking = true;
				}
			}
		}
	}

	/**
	 * Applies a queued animation, with frameTick set to -1 so the increment leaves it at 0. The
	 * walk moves once per move, at the first tick where pendingSteps still equals stance. Frames
	 * are frozen while flinching, then the per-stage frame triggers run before stepMove.
	 */
	public final void advanceTick() {
		if (this.nextAnimId != -1) {
			this.setAnimationAndReset(this.nextAnimId);
			this.frameTick = -1;
		}

		++this.frameTick;
		if (this.animId == 1 && this.pendingSteps == this.stance) {
			this.moveBy(this.tileX, this.tileY, this.subX, this.subY, this.animRow, false);
			this.normalizePosition(this.tileX, this.tileY, this.subX, this.subY, false);
		}

		if (this.state != 12) {
			this.nextFrame();
		}

		if (this.stage == 13 && this.animId == 6 && this.frameIndex == 5) {
			this.scanAhead();
		}

		if (this.stage == 14 && this.animId == 3 && this.frameIndex == 6) {
			this.checkTriggers();
		}

		// Stage 18's animation 6 shakes the camera at frame 10 and releases a queued event advance
		// from frame 15 on.
		if (this.stage == 18 && this.animId == 6) {
			if (this.frameIndex == 10) {
				Game.instance.camera.setShake(true, (byte) 5);
			} else if (this.frameIndex >= 15 && this.advanceRequested) {
				this.advanceRequested = false;
				Game.instance.events.advance();
			}
		}

		this.stepMove(this.animRow);
		// The proxy cell mirrors the unit's position every tick.
		this.proxy.drawTileX = drawTileX;
		this.proxy.drawTileY = drawTileY;
		this.proxy.drawSubX = this.drawSubX;
		this.proxy.drawSubY = this.drawSubY;
	}

	/**
	 * Settles the mid-way sub positions drawSubY 2 and 6 onto the (0,0) or (8,4) grid points for
	 * the facing. It then copies the draw position into the logical position and the proxy, and
	 * reports the move through Game.onCellMoved. For example, drawSubY 6 facing 1 becomes the next
	 * tile in both axes with sub (0,0).
	 */
	public final void syncDrawPosition() {
		if (this.drawSubX != 0 || this.drawSubY != 0 || this.drawSubX != 8 || this.drawSubY != 4) {
			if (this.drawSubY == 2) {
				switch (this.animRow) {
					case 0:
						this.drawSubX = 0;
						this.drawSubY = 0;
						++this.drawTileX;
						--drawTileY;
						break;
					case 1:
					case 3:
						this.drawSubX = 8;
						this.drawSubY = 4;
						break;
					case 2:
						this.drawSubX = 0;
						this.drawSubY = 0;
				}
			} else if (this.drawSubY == 6) {
				switch (this.animRow) {
					case 0:
					case 2:
						this.drawSubX = 8;
						this.drawSubY = 4;
						break;
					case 1:
						this.drawSubX = 0;
						this.drawSubY = 0;
						++this.drawTileX;
						++drawTileY;
						break;
					case 3:
						this.drawSubX = 0;
						this.drawSubY = 0;
						++drawTileY;
				}
			}
		}
		this.tileX = this.drawTileX;
		this.proxy.drawTileX = this.drawTileX;
		this.proxy.tileX = this.drawTileX;
		this.tileY = this.drawTileY;
		this.proxy.drawTileY = this.drawTileY;
		this.proxy.tileY = this.drawTileY;
		this.subX = this.drawSubX;
		this.proxy.drawSubX = this.drawSubX;
		this.proxy.subX = this.drawSubX;
		this.subY = this.drawSubY;
		this.proxy.drawSubY = this.drawSubY;
		this.proxy.subY = this.drawSubY;
		this.proxy.direction = this.animRow;
		Game.instance.onCellMoved(Game.instance.map.cells[this.index & 255]);
	}

	/**
	 * -1 (no animation) counts as zero frames.
	 */
	public final byte frameCount(byte animation) {
		return animation > -1 ? (byte) this.frames[animation].length : 0;
	}

	/**
	 * Chooses what plays after the current animation. A queued event advance always wins and
	 * returns to animation 0. After that the choice depends on the animation id and stage: walk
	 * loops, hit recovery or death, attack follow-ups, the beasts' attack hand-off and the
	 * animation 7 cooldown.
	 */
	public final void restartAnimation() {
		if (this.advanceRequested) {
			this.advanceRequested = false;
			Game.instance.events.advance();
			this.setAnimation((byte) 0);
			return;
		}
		switch (this.animId) {
			case 1:
				if (this.stage != 17 && this.stage != 18 && this.stage != 16) {
					this.setAnimation(this.animId);
					return;
				}
				this.setAnimation((byte) 0);
				if (this.soundPlayed) {
					Game.instance.events.setFlag((short) 245, true);
					Game.instance.events.resetChannel();
					this.soundPlayed = false;
					return;
				}
				break;
			// Hit animation: a living unit goes back to state 8 with a stage-specific wait before
			// its next attack. A dead one flinches, which leads to knockOut. Stage 17 also makes
			// both partners flinch, so linkPartners must have succeeded.
			case 2:
				if (this.hp > 0) {
					this.state = 8;
					if (this.stage != 15) {
						this.setAnimRow(this.directionBetween(this.halfX, this.halfY, this.targetHalfX, this.targetHalfY));
					}

					if (this.stage == 13) {
						if (this.subtype != 3 && this.subtype != 6) {
							this.attackDelay = this.baseDelay;
						} else {
							this.attackDelay = 0;
						}

						if (this.engaged) {
							this.setAnimation((byte) 0);
						} else {
							this.setAnimation((byte) 5);
						}
					} else if (this.stage == 14) {
						this.attackDelay = 0;
						this.justStruck = true;
						if (this.engaged) {
							this.setAnimation((byte) 0);
						} else {
							this.setAnimation((byte) 5);
						}
					} else if (this.stage == 15) {
						this.attackDelay = 0;
						this.setAnimation((byte) 5);
					} else if (this.stage == 17) {
						// Coming from a hit that was not during animation 7 restarts the full
						// cooldown of 20.
						if (this.lastAnimSet != 7) {
							this.cooldown = 20;
						}
						this.setAnimation((byte) 7);
						this.justStruck = true;
					} else {
						if (this.mode == 3) {
							if (this.attacking && (!this.attacking || !this.rollChance(5))) {
								this.attackDelay = this.baseDelay;
							} else {
								this.attackDelay = 0;
							}
						} else {
							this.attackDelay = this.baseDelay;
						}

						if (this.engaged) {
							this.setAnimation((byte) 0);
						} else {
							this.setAnimation((byte) 5);
						}
					}

					this.pause = 0;
					return;
				}

				this.flinch();
				if (this.stage == 17) {
					Game.instance.units[this.partners[0]].flinch();
					Game.instance.units[this.partners[1]].flinch();
					return;
				}
				break;
			// End of an attack animation. Stage 13 may turn animation 6 into a guard rush, stage
			// 14 subtype 0 retreats by walking, and stage 15's animation 4 waits 18 ticks. Stage
			// 17 enters its cooldown animation 7 and stage 16 or 18 walks. For beasts hit is
			// cleared so the next attack can connect.
			case 3:
			case 4:
			case 6:
				if (this.stage == 13) {
					if (this.animId == 6 && this.retreating) {
						this.setAnimation((byte) 4);
						this.state = 3;
						this.waitFrames = 8;
						this.retreating = false;
						return;
					}
					this.setAnimation((byte) 0);
					return;
				}
				if (this.stage == 14) {
					if (this.subtype == 0) {
						this.retreating = true;
						this.attackDelay = 0;
						this.setAnimation((byte) 1);
						return;
					}
					this.setAnimation((byte) 0);
					return;
				}
				if (this.stage == 15) {
					if (this.animId == 4) {
						this.state = 8;
						this.attackDelay = 18;
						this.pause = 0;
					}
					this.setAnimation((byte) 0);
					return;
				}
				if (this.stage != 17 && this.stage != 18 && this.stage != 16) {
					this.setAnimation((byte) 0);
					return;
				}
				if (this.stage == 17) {
					if (this.animId == 4) {
						this.soundPlayed = true;
					}
					this.cooldown = 20;
					this.setAnimation((byte) 7);
				} else {
					this.setAnimation((byte) 1);
				}
				this.hit = false;
				return;
			// For beasts the wind-up hands over to the queued attack once, then subtype resets to
			// 0. Subtype 7 also restarts the cooldown.
			case 5:
				if (this.stage != 17 && this.stage != 18 && this.stage != 16) {
					this.setAnimation((byte) 5);
					return;
				}
				if (this.subtype != 0) {
					if (this.subtype == 7) {
						this.cooldown = 20;
					}
					this.setAnimation(this.subtype);
					this.subtype = 0;
					return;
				}
				break;
			// Loops animation 7 until cooldown reaches 0, then walks again and resets rage.
			case 7:
				if (this.cooldown == 0) {
					this.setAnimation((byte) 1);
					if (Game.instance.player.stage == 2) {
						this.showNotice();
					}
					this.rage = 0;
					return;
				}
				this.setAnimation(this.animId);
				--this.cooldown;
				return;
			default:
				this.setAnimation((byte) 0);
				break;
		}

	}

	/**
	 * Steps frameIndex back one so the frozen frame stays where it was. Six ticks of pause then
	 * follow: update counts them down and calls knockOut, and draw blinks on the way.
	 */
	public final void flinch() {
		this.state = 12;
		--this.frameIndex;
		this.pause = 6;
	}

	/**
	 * Hides the unit and reports its index to the event slots under code 5.
	 */
	public final void knockOut() {
		this.hasPath = false;
		this.attacking = false;
		this.setVisible(false);

		Game.instance.events.updateSlots((byte) 5, (byte) (this.index & 255));
	}

	/**
	 * Starts a scripted move of steps moves along direction (state 21). It is handled by
	 * waitRetreat, which hands back to prevState through resume.
	 */
	public final void pauseFor(byte direction, byte steps) {
		this.prevState = this.state;
		this.state = 21;
		this.path = null;
		this.setAnimRow(direction);
		this.waitFrames = (byte) (steps + 1);
		this.pendingSteps = 0;
		this.lastAnimSet = this.animId;
		this.nextAnimId = 1;
	}

	/**
	 * Ending a scripted move also advances the event sequence.
	 */
	public final void resume() {
		this.state = this.prevState;
		this.nextAnimId = 0;
		Game.instance.events.advance();
	}

	/**
	 * The queued animation plays, and its end (or stage 18's frame 15) advances the event sequence
	 * once.
	 */
	public final void queueAnimation(byte animation) {
		this.nextAnimId = animation;
		this.advanceRequested = true;
	}

	/**
	 * Command 20 makes the unit dormant with 3 hp and mode 20. Command 21 reinitialises it and
	 * raises level 0 to 1. Any other command sets level 1 and is used as the new mode. The route
	 * is dropped in both non-21 cases.
	 */
	public final void handleCommand(byte command, boolean flag) {
		if (command == 20) {
			this.level = 0;
			setMaxHp(3);
			this.setVisible(true);
		} else if (command == 21) {
			if (this.level == 0) {
				this.level = 1;
			}

			this.setVisible(true);
			this.init(this.stage, this.level);
			return;
		} else {
			this.level = 1;
		}

		this.hasPath = false;
		this.setMode(command, false);
	}

	/**
	 * While flinching the unit is drawn only on even pause values, so it blinks before vanishing.
	 */
	public final void draw() {
		if (this.state != 12 || this.state == 12 && this.pause % 2 == 0) {
			super.render();
		}
	}

	/**
	 * Extra effects drawn at the frame's data[4]/data[5] pixel offset: repeated parts and lines on
	 * frames 17–25 of animation 3, and a repeated part on frames 11–12 of animation 4.
	 */
	public final void drawEffects() {
		if (this.visible && !this.dirty) {
			if (this.frameIndex > -1 && this.frames[this.animId][this.frameIndex].dataLength > 0) {
				int baseX = this.screenX + this.frames[this.animId][this.frameIndex].data[4];
				int baseY = this.screenY + this.frames[this.animId][this.frameIndex].data[5];
				if (this.animId == 3) {
					if (this.frameIndex == 17 || this.frameIndex == 24) {
						this.drawRepeated(1, 3, baseX, baseY + 5, 9);
					} else if (this.frameIndex >= 18 && this.frameIndex <= 23) {
						this.drawRepeated(1, 1, baseX, baseY + 3, 9);
					}

					if (this.frameIndex >= 17 && this.frameIndex <= 25) {
						this.drawLines();
					}
				} else if (this.animId == 4 && (this.frameIndex == 11 || this.frameIndex == 12)) {
					this.drawRepeated(0, 13, baseX, baseY - 4, 7);
				}
			}

		}
	}

	/**
	 * Repeats one part leftwards from x until it passes the screen's left edge, shifting each copy
	 * down by step. index 2 of pixelRows is the spacing. For example, x 25 with spacing 10 gives
	 * three copies, at 15, 5 and -5. The clip is reset to the whole screen afterwards.
	 */
	private void drawRepeated(int set, int part, int x, int y, int step) {
		int count = x / partSets[set].pixelRows[part][2];
		if (x % partSets[set].pixelRows[part][2] != 0)
			++count;

		for (int i = 0; i < count; ++i) {
			int drawX = x - partSets[set].pixelRows[part][2] * (i + 1);
			drawRegion(GameCanvas.instance.bufferGraphics, this.images, set, partSets[set].pixelRows[part][0], partSets[set].pixelRows[part][1], partSets[set].pixelRows[part][2], partSets[set].pixelRows[part][3], 0, drawX, y + step * i);
		}

		GameCanvas.instance.bufferGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * counts holds the number of lines for each of frames 17–25, so frameIndex must lie in that
	 * range. Each line is drawn in pure red at a random height within 70 pixels below screenY-30.
	 */
	public final void drawLines() {
		byte[] counts = new byte[]{3, 0, 5, 7, 6, 5, 4, 3, 2};
		byte row = (byte) (this.frameIndex - 17);
		int top = this.screenY - 30;
		GameCanvas.instance.bufferGraphics.setColor(16711680);

		for (int i = 0; i < counts[row]; ++i) {
			int lineY = top + GameCanvas.instance.menuScene.nextRandom(70);
			GameCanvas.instance.bufferGraphics.drawLine(Game.instance.tileSize, lineY, 0, lineY + (Game.instance.tileSize >> 1));
		}

	}

	/**
	 * Chooses the next attack for mode 10 and sets kind, power and subtype to match. engaged is
	 * cleared first and only gap-closing attacks set it again. It returns false only when stage 15
	 * starts its jump, which has already set state 5. Stages 16 and 18 change nothing but engaged.
	 */
	private boolean chooseAttack(byte unitStage) {
		byte waitTime = 0;
		this.engaged = false;
		switch (unitStage) {
			case 13: {
				int next;
				// Stage 13 grows more desperate as hp falls: attack 3 at 12 hp or more, the rush
				// attack 4 from 6 hp, and below that attack 6 (sometimes marked retreating) or
				// attack 4. From 6 hp down, step delay is removed.
				if (this.hp >= 12) {
					next = 3;
				} else if (this.hp >= 6) {
					delay = 0;
					next = 4;
				} else {
					delay = 0;
					if (this.rollChance(5)) {
						next = 6;
						retreating = true;
					} else if (this.isWithin(this.halfX, this.halfY, this.targetHalfX, this.targetHalfY, (byte) 4)) {
						next = 6;
					} else {
						next = 4;
					}
				}

				this.subtype = (byte) next;
				if (next == 4) {
					this.kind = 4;
					this.power = 6;
					this.engaged = true;
				} else {
					this.pickFrame((byte) next);
				}
				break;
			}
			case 14:
				// After a hit stage 14 sometimes counters at short range with subtype 0; otherwise
				// it retreats. With no hit it uses subtype 1 within 3 half-steps and the long
				// subtype 2 beyond. A retreat always ends as a kind 5, power 8 engaged attack.
				if (!this.retreating) {
					if (justStruck) {
						justStruck = false;
						if (this.rollChance(3)) {
							this.kind = 2;
							this.power = 2;
							this.subtype = 0;
						} else {
							retreating = true;
						}
					} else if (this.isWithin(this.halfX, this.halfY, this.targetHalfX, this.targetHalfY, (byte) 3)) {
						this.kind = 2;
						this.power = 2;
						this.subtype = 1;
					} else {
						this.kind = 4;
						this.power = 6;
						this.engaged = true;
						this.subtype = 2;
					}
				}

				if (retreating) {
					retreating = false;
					this.kind = 5;
					this.power = 8;
					this.engaged = true;
					this.subtype = 2;
				}
				break;
			case 15: {
				int next;
				// Stage 15 uses rage to pick the jump (attack 4) at 90 when healthy or at 60 below
				// 8 hp; otherwise it uses attack 3 or 6.
				if (this.hp >= 8) {
					if (this.rage >= 90) {
						next = 4;
					} else {
						next = 3;
					}
				} else if (this.rage >= 60) {
					next = 4;
				} else {
					next = 6;
				}

				this.subtype = (byte) next;
				if (next == 4) {
					this.rage = 0;
					this.path = null;
					this.attackDelay = this.baseDelay;
					this.pause = 0;
					this.state = 5;
					this.nextAnimId = 5;
					this.pickSpecialTarget();
					return false;
				}

				this.pickFrame((byte) next);
				break;
			}
			// Stage 17 mostly attacks through its partners, whose computeCooldown queues their
			// attack and returns its length. attackDelay is that length plus baseDelay; in player
			// stage 2 baseDelay is added twice. For example, partner time 10 with baseDelay 2
			// gives 14. If neither box holds the target, the wait is baseDelay alone.
			case 17:
				if (Game.instance.player.stage == 0) {
					if (this.rage >= 100) {
						waitTime = (byte) (computeCooldown((byte) 3) + 20);
						this.rage = 0;
					} else {
						if (Game.instance.hitTester.inRect(this.halfX - 20, this.halfY + 3, 20, 9, this.targetHalfX, this.targetHalfY)) {
							waitTime = Game.instance.units[this.partners[1]].computeCooldown((byte) 3);
						}
						// Checked after the first box, so partner 0 wins when the target is in
						// both.
						if (Game.instance.hitTester.inRect(this.halfX - 12, this.halfY + 9, 14, 13, this.targetHalfX, this.targetHalfY)) {
							waitTime = Game.instance.units[this.partners[0]].computeCooldown((byte) 3);
						}
					}
				} else if (Game.instance.player.stage == 1) {
					byte roll;
					if ((roll = (byte) GameCanvas.instance.menuScene.nextRandom(10)) < 4) {
						waitTime = (byte) (computeCooldown((byte) 4) + 20);
					} else if (roll < 6) {
						waitTime = (byte) (computeCooldown((byte) 6) + 20);
					} else {
						waitTime = Game.instance.units[this.partners[0]].computeCooldown((byte) 6);
					}
				} else if (Game.instance.player.stage == 2) {
					// Once flag 250 is set, the unit queues its own special attack 7 a single time
					// until showNotice clears soundPlayed.
					if (Game.instance.events.getFlag((short) 250) && !soundPlayed) {
						this.nextAnimId = 5;
						this.subtype = 7;
						 Game.instance.map.cells[11].dirty = true;
						Game.instance.events.resetChannel();
						soundPlayed = true;
					}
					if (justStruck) {
						waitTime = Game.instance.units[this.partners[1]].computeCooldown((byte) 4);
						justStruck = false;
					} else {
						byte partnerTime;
						if (Game.instance.hitTester.inRect(this.halfX - 10, this.halfY + 3, 8, 10, this.targetHalfX, this.targetHalfY)) {
							partnerTime = Game.instance.units[this.partners[0]].computeCooldown((byte) 4);
						} else {
							Game.instance.units[this.partners[1]].setTargetCell(this.targetHalfX, this.targetHalfY);
							partnerTime = Game.instance.units[this.partners[1]].computeCooldown((byte) 6);
						}
						waitTime = (byte) (partnerTime + baseDelay);
					}
					if (firstTurn) {
						this.showNotice();
						firstTurn = false;
					}
				}

				this.pause = 0;
				this.attackDelay = (byte) (waitTime + baseDelay);
				break;
		}
		return true;
	}

	/**
	 * Guard rush: moves one half-step at a time along the facing while waitFrames lasts and the
	 * cell is passable (code 12 is also allowed here). It then goes back to state 8 with an
	 * 18-tick wait. A connect sets justStruck, which stops stage 13 from hitting again during the
	 * rush.
	 */
	private void guard() {
		if (this.pendingSteps == 0) {
			--this.waitFrames;
			byte cell = Game.instance.moveRules.evaluate((byte) 1, this.tileX, this.tileY, this.subX, this.subY, this.animRow);
			if (this.waitFrames != 0 && (cell == 0 || cell == 12 || cell == 3 || cell == 8)) {
				this.pendingSteps = 1;
				this.moveScale = 1;
			} else {
				this.state = 8;
				this.nextAnimId = 0;
				this.attackDelay = 18;
				this.pause = 0;
				this.justStruck = false;
			}
		}
		if (checkCollision()) {
			this.justStruck = true;
		}
	}

	/**
	 * Moves two probes diagonally along the facing: one half-step, then two more. For example,
	 * facing 0 from (10,10) it probes (11,9) and (13,7). Only if both are free is the tile set to
	 * the last probe's cell; sub offsets are left as they were.
	 */
	private void scanAhead() {
		byte col = 0;
		byte row = 0;
		byte x = this.halfX;
		byte y = this.halfY;

		for (int i = 1; i < 3; ++i) {
			switch (this.animRow) {
				case 0:
					x += i;
					y -= i;
					break;
				case 1:
					x += i;
					y += i;
					break;
				case 2:
					x -= i;
					y -= i;
					break;
				case 3:
					x -= i;
					y += i;
			}

			col = (byte) (x >> 1);
			row = (byte) (y >> 1);
			byte cellSubX = (byte) (x % 2 == 0 ? 0 : 8);
			int cellSubY = y % 2 == 0 ? 0 : 4;
			byte cell;
			if ((cell = Game.instance.moveRules.resolve(col, row, cellSubX, (byte) cellSubY, (byte) 1)) != 0 && cell != 3 && cell != 8) {
				return;
			}
		}

		this.drawTileX = col;
		this.tileX = col;
		this.drawTileY = row;
		this.tileY = row;
	}

	/**
	 * Stage 14's animation 3 frame 6 places markers for the chosen attack: a ring around the unit,
	 * a block in front, or one at targetCol/Row.
	 */
	private void checkTriggers() {
		switch (this.subtype) {
			case 0:
				this.spawnAround(this.halfX, this.halfY);
				break;
			case 1:
				this.spawnRing(this.animRow);
				return;
			case 2:
				this.spawnAt((byte) (this.targetCol >> 1), (byte) (this.targetRow >> 1), (byte) (this.targetCol % 2 == 0 ? 0 : 8), (byte) (this.targetRow % 2 == 0 ? 0 : 4), (byte) -1, false);
				Game.instance.events.resetChannel();
				return;
		}
	}

	/**
	 * Places three markers across the facing, one half-step ahead, and three more one step
	 * further. For example, direction 0 from (10,10) gives (9,11), (8,10) and (10,12), then
	 * (8,12), (7,11) and (9,13).
	 */
	private void spawnRing(byte direction) {
		byte[] stepX = new byte[]{-1, -1, 1, 1};
		byte[] stepY = new byte[]{1, -1, 1, -1};
		byte[] xs = new byte[6];
		byte[] ys = new byte[6];
		xs[0] = (byte) (this.halfX + stepX[direction]);
		ys[0] = (byte) (this.halfY + stepY[direction]);
		switch (direction) {
			case 0:
			case 3:
				xs[1] = (byte) (xs[0] - 1);
				ys[1] = (byte) (ys[0] - 1);
				xs[2] = (byte) (xs[0] + 1);
				ys[2] = (byte) (ys[0] + 1);
				break;
			case 1:
			case 2:
				xs[1] = (byte) (xs[0] + 1);
				ys[1] = (byte) (ys[0] - 1);
				xs[2] = (byte) (xs[0] - 1);
				ys[2] = (byte) (ys[0] + 1);
		}
		for (int i = 0; i < 3; ++i) {
			xs[3 + i] = (byte) (xs[i] + stepX[direction]);
			ys[3 + i] = (byte) (ys[i] + stepY[direction]);
		}
		for (int i = 0; i < 6; ++i) {
			spawnAt((byte) (xs[i] >> 1), (byte) (ys[i] >> 1), (byte) (xs[i] % 2 == 0 ? 0 : 8), (byte) (ys[i] % 2 == 0 ? 0 : 4), (byte) -1, false);
		}
		Game.instance.events.resetChannel();
	}

	/**
	 * Eight markers on a diamond two half-steps from the centre.
	 */
	private void spawnAround(byte centerX, byte centerY) {
		byte[] offsetX = new byte[]{0, 1, 2, 1, 0, -1, -2, -1};
		byte[] offsetY = new byte[]{-2, -1, 0, 1, 2, 1, 0, -1};
		for (int i = 0; i < 8; ++i) {
			spawnAt((byte) (centerX + offsetX[i] >> 1), (byte) (centerY + offsetY[i] >> 1), (byte) ((centerX + offsetX[i]) % 2 == 0 ? 0 : 8), (byte) ((centerY + offsetY[i]) % 2 == 0 ? 0 : 4), (byte) -1, false);
		}
		Game.instance.events.resetChannel();
	}

	/**
	 * Each call while phaseCounter is below 13 moves nine markers (cells 1–9, one per slot) one
	 * half-step further left and down, placing them by force. Counting from 0, that gives 13
	 * placements. At 13 all nine are cleared and the counter moves past, so later calls do
	 * nothing.
	 */
	private void animateSpawn() {
		byte[] offsetX = new byte[]{-12, -11, -10, -9, -8, -1, 0, 1, 2};
		byte[] offsetY = new byte[]{4, 5, 6, 7, 8, 15, 16, 17, 18};
		if (phaseCounter < 13) {
			for (int i = 0; i < 9; ++i) {
				byte x = (byte) (this.halfX + offsetX[i] - phaseCounter);
				byte y = (byte) (this.halfY + offsetY[i] + phaseCounter);
				spawnAt((byte) (x >> 1), (byte) (y >> 1), (byte) (x % 2 == 0 ? 0 : 8), (byte) (y % 2 == 0 ? 0 : 4), (byte) i, true);
			}
			Game.instance.events.resetChannel();
			++phaseCounter;
		} else if (phaseCounter == 13) {
			for (int i = 0; i < 9; ++i) {
				Game.instance.map.cells[1 + i].setBounds((byte) i, (byte) 2, (byte) 0, (byte) 0);
				 Game.instance.map.cells[1 + i].dirty = true;
				Game.instance.events.setFlag((short) (231 + i), false);
			}
			Game.instance.events.resetChannel();
			++phaseCounter;
		}
	}

	/**
	 * Any of the 12 marker cells already at this exact spot, other than kind 7, is removed first.
	 * A new marker is placed on passable codes 0, 3, 8 or 12, or anywhere if force is set, in the
	 * given slot or, for a negative slot, the round-robin nextSlot. nextSlot advances after every
	 * placement and wraps from 11 to 0. Landing on code 12 also sets the player moving. Returns
	 * whether a marker was placed.
	 */
	private boolean spawnAt(byte col, byte row, byte cellSubX, byte cellSubY, byte slot, boolean force) {
		boolean placed = false;
		for (int i = 0; i < 12; ++i) {
			if (Game.instance.map.cells[1 + i].tileX == col && Game.instance.map.cells[1 + i].tileY == row && Game.instance.map.cells[1 + i].subX == cellSubX && Game.instance.map.cells[1 + i].subY == cellSubY && Game.instance.map.cells[1 + i].kind != 7) {
				Game.instance.map.cells[1 + i].setBounds((byte) i, (byte) 2, (byte) 0, (byte) 0);
				 Game.instance.map.cells[1 + i].dirty = true;
				Game.instance.events.setFlag((short) (231 + i), false);
			}
		}
		byte cell;
		if ((cell = Game.instance.moveRules.resolve(col, row, cellSubX, cellSubY, (byte) 1)) == 0 || cell == 3 || cell == 8 || cell == 12 || force) {
			if (slot < 0) {
				slot = this.nextSlot;
			}
			Game.instance.map.cells[1 + slot].setBounds(col, row, cellSubX, cellSubY);
			 Game.instance.map.cells[1 + slot].dirty = false;
			Game.instance.events.setFlag((short) (231 + slot), true);
			placed = true;
			if (cell == 12) {
				Game.instance.player.setMotion((byte) 50, 10, (byte) 0);
			}
			if (nextSlot >= 11) {
				this.nextSlot = 0;
			} else {
				this.nextSlot++;
			}
		}
		return placed;
	}

	/**
	 * Stage 15 jump: after pause reaches attackDelay the wind-up switches to animation 4. Its
	 * frame 4 moves the unit to targetCol/Row if that spot is free; otherwise the unit stays put.
	 * Hits are checked through the rest of animation 4.
	 */
	private void performSpecial() {
		if (this.pause >= this.attackDelay) {
			if (this.animId == 4) {
				if (this.frameIndex == 4) {
					byte col = (byte) (this.targetCol >> 1);
					byte row = (byte) (this.targetRow >> 1);
					byte cellSubX = (byte) (this.targetCol % 2 == 0 ? 0 : 8);
					byte cellSubY = (byte) (this.targetRow % 2 == 0 ? 0 : 4);
					byte cell;
					if ((cell = Game.instance.moveRules.resolve(col, row, cellSubX, cellSubY, (byte) 1)) == 0 || cell == 3 || cell == 8) {
						// The jump lands only on a free cell (0, 3 or 8). halfX/Y is then
						// rebuilt in half-step units: cell*2 + sub/8 across and cell*2 + sub/4
						// down. For example, cell 5 with drawSubX 8 gives 11.
						this.tileX = col;
						this.drawTileX = col;
						this.tileY = row;
						this.drawTileY = row;
						this.subX = cellSubX;
						this.drawSubX = cellSubX;
						this.subY = cellSubY;
						this.drawSubY = cellSubY;
						this.halfX = (byte) (this.tileX * 2 + this.subX / 8);
						this.halfY = (byte) (this.tileY * 2 + this.subY / 4);
						this.animRow = this.directionBetween(this.halfX, this.halfY, this.targetHalfX, this.targetHalfY);
					}
				}

				this.checkCollision();
			} else {
				this.nextAnimId = 4;
			}
		} else {
			++this.pause;
		}

	}

	/**
	 * Tries the four diagonal neighbours of the target, starting at a random one and going round.
	 * For example, a start of 2 tries 2, 3, 0, then 1. The first free one becomes the jump target;
	 * if all are blocked the unit jumps where it stands.
	 */
	private void pickSpecialTarget() {
		byte[] stepX = new byte[]{-1, -1, 1, 1};
		byte[] stepY = new byte[]{1, -1, 1, -1};
		byte[] order = new byte[4];
		byte direction = (byte) GameCanvas.instance.menuScene.nextRandom(4);
		order[0] = direction;

		for (int i = 1; i < 4; ++i) {
			++direction;
			if (direction > 3) {
				direction = 0;
			}

			order[i] = direction;
		}

		byte blocked = 0;
		byte x = this.targetHalfX;
		byte y = this.targetHalfY;

		for (int i = 0; i < 4; ++i) {
			x = (byte) (this.targetHalfX + stepX[order[i]]);
			y = (byte) (this.targetHalfY + stepY[order[i]]);
			byte cell;
			boolean isBlocked = (cell = Game.instance.moveRules.resolve((byte) (x >> 1), (byte) (y >> 1), (byte) (x % 2 == 0 ? 0 : 8), (byte) (y % 2 == 0 ? 0 : 4), (byte) 1)) != 0 && cell != 3 && cell != 8;
			if (!isBlocked) {
				break;
			}

			++blocked;
		}

		if (blocked >= 4) {
			x = this.halfX;
			y = this.halfY;
		}

		this.setTargetCell(x, y);
	}

	/**
	 * Stage 17 picks a new attack each time pause reaches attackDelay and moves the spawn markers
	 * while the player is in stage 1. Every beast runs its frame triggers and hit checks during
	 * animations 3, 4 and 6.
	 */
	public final void updateBeast() {
		if (this.stage == 17) {
			if (this.pause >= this.attackDelay) {
				this.chooseAttack(this.stage);
			} else {
				++this.pause;
			}

			if (Game.instance.player.stage == 1) {
				this.animateSpawn();
			}
		}

		if (this.animId == 3 || this.animId == 4 || this.animId == 6) {
			this.checkStageTriggers();
			this.checkCollision();
		}

	}

	/**
	 * Queues the wind-up animation 5 with the given follow-up and returns the frames of wind-up,
	 * attack and walk together. For example, 8 + 12 + 6 gives 26.
	 */
	public final byte computeCooldown(byte attack) {
		this.subtype = attack;
		this.nextAnimId = 5;
		return (byte) (this.frameCount((byte) 5) + this.frameCount(this.subtype) + this.frameCount((byte) 1));
	}

	public final void setTargetCell(byte col, byte row) {
		this.targetCol = col;
		this.targetRow = row;
		// Bumps the column so that column and row share parity, e.g. (5,4) becomes (6,4). The
		// point then converts to sub offsets (0,0) or (8,4), the two pairs syncDrawPosition settles
		// on.
		if (this.targetRow % 2 == 0 && this.targetCol % 2 != 0 || this.targetRow % 2 != 0 && this.targetCol % 2 == 0) {
			++this.targetCol;
		}

	}

	/**
	 * Moves map cell 16 to one of three fixed cells at random, clears flag 250 and allows the
	 * special attack to trigger again.
	 */
	public final void showNotice() {
		byte[] cols = new byte[]{2, 2, 6};
		byte[] rows = new byte[]{13, 17, 17};
		byte pick = (byte) GameCanvas.instance.menuScene.nextRandom(3);
		Game.instance.map.cells[16].setBounds(cols[pick], rows[pick], (byte) 0, (byte) 0);
		Game.instance.events.setFlag((short) 250, false);
		Game.instance.events.resetChannel();
		soundPlayed = false;
	}

	/**
	 * Frame-timed effects: stage 17 turns screen shake on at frame 18 and off at frame 19 of
	 * animation 3, and starts the spawn phase at frame 8 of animation 6. Stage 16 places a
	 * six-marker diagonal line at frame 10 of animation 4, and up to three markers near the target
	 * at frame 15 of animation 6, stopping at the first one that cannot be placed.
	 */
	private void checkStageTriggers() {
		if (this.stage == 17) {
			switch (this.animId) {
				case 3:
					if (this.frameIndex == 18) {
						Game.instance.shakeState = 1;
					}

					if (this.frameIndex == 19) {
						Game.instance.shakeState = 0;
					}
					break;
				case 6:
					if (this.frameIndex == 8) {
						this.phaseCounter = 0;
						this.animateSpawn();
					}
			}
		} else if (this.stage == 16) {
			switch (this.animId) {
				case 4:
					if (this.frameIndex == 10) {
						byte startX = (byte) (this.halfX - 6);
						byte startY = (byte) (this.halfY + 14);

						for (int i = 0; i < 6; ++i) {
							spawnAt((byte) (startX + i >> 1), (byte) (startY + i >> 1), (byte) ((startX + i) % 2 == 0 ? 0 : 8), (byte) ((startY + i) % 2 == 0 ? 0 : 4), (byte) -1, false);
						}

						Game.instance.events.resetChannel();
					}
					break;
				case 6:
					if (this.frameIndex == 15) {
						byte startX = (byte) (this.targetCol + 2);
						byte startY = (byte) (this.targetRow - 2);

						for (int i = 0; i < 3 && spawnAt((byte) (startX - i >> 1), (byte) (startY + i >> 1), (byte) ((startX - i) % 2 == 0 ? 0 : 8), (byte) ((startY + i) % 2 == 0 ? 0 : 4), (byte) -1, false); ++i) {
						}

						Game.instance.events.resetChannel();
					}
			}
		}

	}
}
