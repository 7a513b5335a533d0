/*
 * Enemy that idles, walks toward the player, attacks in one of three ways or jumps, chosen at
 * random from chance thresholds read in loadState. update advances the state each tick and calls
 * chooseAction when an idle or walk delay runs out. chooseAction rerolls when a pick does not fit
 * the player's position. setState maps the state to an animation through actionTable and counts
 * hits. onAnimEnd sets the dash, jump or recoil motion for the current action. A fifth hit inside
 * the cooldown window answers with an immediate attack.
 */
package game.actor;

import game.MainCanvas;

public class ChaserActor extends FightActor {
	int lastFrame;

	private short idleChance;
	private short walkChance;
	private short attackChance0;
	private short attackChance1;
	private short attackChance2;
	private short jumpChance;
	private short idleDelay;
	private short chaseDelay;
	private short spareValueB;
	private short attackRange;
	private short attackRangeMid;
	private short attackRangeFar;
	private short spareValueA;
	private int dashSpeed;
	int cooldown;
	int hitCount;
	boolean introPending;
	/**
	 * Indexed by state: idle 1, walk 2, attack 5, hit 4, death 4, jump 3 and intro 0.
	 */
	public byte[] actionTable = { 1, 2, 2, 5, 4, 4, 3, 1, 1, 1, 0 };
	public int attackType;

	public ChaserActor(int index, MainCanvas canvas) {
		super(index, canvas);
		clampTiles = true;
		boxLeft = -25;
		boxRight = 25;
		boxTop = -32;
		boxBottom = 0;
	}

	@Override
	public void loadState() {
		idleChance = (short)initData[0];
		walkChance = (short)initData[1];
		attackChance0 = (short)initData[2];
		attackChance1 = (short)initData[3];
		attackChance2 = (short)initData[4];
		jumpChance = (short)initData[5];
		idleDelay = (short)initData[6];
		chaseDelay = (short)initData[7];
		spareValueB = (short)initData[8];
		attackRange = (short)initData[9];
		attackRangeMid = (short)initData[10];
		attackRangeFar = (short)initData[11];
		spareValueA = (short)initData[12];
		dashSpeed = initData[13] << 8;
		setProperty(13, initData[14]);
		gainLevel(initData[15]);
		width = (short)initData[16];
		height = (short)initData[17];
		initData = null;
		simulateFall();
		setState(0);
		introPending = true;
	}

	@Override
	public void update() {
		super.update();
		stateTime++;
		// Each hit restarts cooldown at 15 in setState, so hitCount clears only after 15 ticks
		// with no new hit.
		if (cooldown > 0 && --cooldown <= 0)
			hitCount = 0;
		Actor player = scene.player;
		// Airborne with no vertical speed, for example after walking off a ledge, starts a fall at
		// 5 px/tick with 4 px/tick² of gravity.
		if (!isGrounded() && velY == 0) {
			velY = 5 << 8;
			accelY = 4 << 8;
		}
		switch (state) {
		case 0:
			// On the third tick of the first idle it switches once to state 10, which flashes the
			// scene and returns to idle when its animation ends.
			if (introPending && stateTime >= 3) {
				introPending = false;
				setState(10);
			}
			if (stateTime >= idleDelay) {
				// It turns only toward a player who is reachable on the opposite side within 240
				// px.
				if (!isBehind(player) && canReach(60 * 4, -facingSign()))
					faceTo(player);
				chooseAction(0);
			}
			break;
		case 1:
			if (frontContact || !groundFront)
				turnAround();
			// Walking continues while the player is beyond attackRange, more than 50 px apart
			// vertically, or fails isBehind. Otherwise it stops to idle.
			if (Math.abs(player.posX - posX) > (attackRange << 8)
					|| Math.abs(player.posY - posY) > 50 << 8 || !isBehind(player)) {
				if (stateTime >= chaseDelay)
					chooseAction(0);
			} else
				setState(0);
			break;
		case 3:
			if (attackType != 2)
				checkTrigger();
			if (anim.result == -1) {
				// attackType 1 plays anim 8 and then anim 6, whose onAnimEnd motion is 10 px/tick
				// forward. The state ends only when that second animation finishes.
				if (action == 8)
					setAnim(6);
				else
					setState(0);
				break;
			}
			if (attackType == 2) {
				getHitBox(1, scene.box, true);
				// A projectile spawns on each new frame whose attack box has width. lastFrame
				// keeps one frame from spawning twice.
				if (scene.box[0] != scene.box[2] && anim.result != lastFrame) {
					lastFrame = anim.result;
					DiveActor a = (DiveActor) scene.createActorWithId(
							-2,
							scene.getAniId("xiaogou"));
					a.setAnim(9);
					a.setFacing(facingSign());
					a.setPosition(scene.box[0] << 8, scene.box[1] << 8);
					// ((sign << 8) * 5) << 1 is sign * 2560, which is 10 px/tick.
					a.setVelocity(((facingSign() << 8) * 5) << 1, 0, 0, 0);
					a.setProperty(5, getProperty(5));
				}
			}
			break;
		case 4:
			if (anim.result == -1) {
				// A fifth hit inside the cooldown window counter-attacks with attackType 0 instead
				// of returning to idle.
				if (hitCount >= 5) {
					attackType = 0;
					setState(3);
				} else
					setState(0);
			}
			break;
		case 5:
			if (anim.result == -1)
				kill();
			break;
		case 6:
			frozen = 1;
			if (action == 8) {
				if (anim.result == -1)
					setAnim(3);
			} else if (isGrounded() && velY >= 0)
				setState(0);
			break;
		case 10:
			if (anim.result == -1) {
				setState(0);
			}
			break;
		}
		move();
	}

	@Override
	public void onAnimEnd() {
		accelY = 0;
		accelX = 0;
		velY = 0;
		velX = 0;
		if (action == 2) {
			velX = facingLeft ? -dashSpeed : dashSpeed;
		} else if (action == 6) {
			velX = (facingLeft ? -10 : 10) << 8;
		} else if (action == 4) {
			// Pushes back 3 px/tick opposite the facing. accelX = ±80 (0.3125 px/tick²) pulls toward
			// the facing, so the push decays.
			velX = !facingLeft ? -3 : 3;
			accelX = facingLeft ? -5 << 4 : 5 << 4;
			velX <<= 8;
		} else if (action == 3) {
			// The jump leaps 8 px/tick forward and 17 px/tick up, with 3 px/tick² of gravity
			// bringing it down.
			velX = (facingLeft ? -8 : 8) << 8;
			velY = -17 << 8;
			accelY = 3 << 8;
		}
	}

	// Picks the next state at random, retrying up to three times when the pick does not fit
	private void chooseAction(int retries) {
		// The chances are cumulative upper bounds checked in order. With idle 20 and walk 50, a
		// roll of 0..20 idles and 21..50 walks.
		int choice = -1, rand = scene.helper.randomRange(0, 100);
		Actor player = scene.player;
		if (rand <= idleChance)
			choice = 0;
		else if (rand <= walkChance)
			choice = 1;
		else if (rand <= attackChance0) {
			choice = 3;
			attackType = 0;
		} else if (rand <= attackChance1) {
			choice = 3;
			attackType = 1;
		} else if (rand <= attackChance2) {
			choice = 3;
			attackType = 2;
		} else if (rand <= jumpChance) {
			choice = 6;
		}
		retries++;
		// The fourth call forces idle, which ends the recursion.
		if (retries > 3)
			choice = 0;
		switch (choice) {
		case 1:
			// Walking is rerolled when the player is already within attackRange and reachable
			// ahead.
			if (Math.abs(player.posX - posX) <= (attackRange << 8)
					&& canReach(60 * 4, facingSign()))
				chooseAction(retries);
			else
				setState(choice);
			break;
		case 3:
			// Each attack type needs the player reachable ahead and within its own range:
			// attackRange, attackRangeMid or attackRangeFar.
			if (!canReach(60 * 4, facingSign())
					|| (attackType == 0 && (Math.abs(player.posX - posX) > (attackRange << 8)))
					|| (attackType == 1 && (Math.abs(player.posX - posX) > (attackRangeMid << 8)))
					|| (attackType == 2 && (Math.abs(player.posX - posX) > (attackRangeFar << 8))))
				chooseAction(retries);
			else
				setState(choice);
			break;
		default:
			setState(choice);
			break;
		}
	}

	@Override
	public void setState(int state) {
		super.setState(state);
		if (state == 4) {
			hitCount++;
			cooldown = 15;
		}
		if (state == 3) {
			if (attackType == 1)
				setAnim(8);
			else if (attackType == 2)
				setAnim(actionTable[state] + 2);
			else
				setAnim(actionTable[state]);
		} else
			setAnim(actionTable[state]);
		// Attack and hit anims play once, so anim.result == -1 marks their end in update.
		if (state == 3 || state == 4)
			anim.finished = false;
		// Death pauses the scene while the death animation plays.
		if (state == 5)
			scene.paused = true;
		if (state == 10) {
			scene.flash.start(10, 5);
		}
	}

	// True if the player is on the given side, within range and with a clear path
	public boolean canReach(int range, int facing) {
		Actor player = scene.player;
		int startX = posX >> 8, startY = posY >> 8;
		int endX = player.posX >> 8, endY = player.posY >> 8;
		// The product is positive when the player is on the opposite side. Facing 1 at x = 100
		// with the player at x = 90 gives 10, so the result is false.
		if ((startX - endX) * facing > 0)
			return false;
		// The player must be within four tile widths vertically.
		if (Math.abs(endY - startY) >= scene.tileMap.tileW * 4)
			return false;
		getHitBox(0, scene.box, true);
		player.getHitBox(0, scene.boxBuf, true);
		// The path runs from this actor's x at box[1] to the player's x at the vertical middle of
		// the player's box.
		if (!scene.helper.isPathClear(startX, scene.box[1],
				endX, (scene.boxBuf[1] + scene.boxBuf[3]) / 2,
				scene.tileMap))
			return false;
		if (Math.abs(startX - endX) <= range)
			return true;
		return false;
	}
}
