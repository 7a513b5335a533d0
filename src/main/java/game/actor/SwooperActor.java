/*
 * Behaviour is driven from update, which advances the current state and calls chooseAction when
 * the idle, walk or retreat delay runs out or an attack ends. chooseAction rolls a state from
 * cumulative chance thresholds and rerolls when the player's range or side does not fit. setState
 * plays the matching anim from actionTable. onAnimEnd sets the dash or recoil velocity.
 * SpawnerActor clones instances through copyTo, which copies the settings and stats that loadState
 * read from initData.
 */
package game.actor;

import game.MainCanvas;

/**
 * Enemy that idles, walks, attacks or backs off at random. With kind 15 it also fires projectiles
 * while attacking.
 */
public class SwooperActor extends FightActor {
	int lastFrame;

	private short idleChance;
	private short walkChance;
	private short attackChance;
	private short retreatChance;
	private short idleDelay;
	private short chaseDelay;
	private short retreatDelay;
	private short attackRange;
	private short spareValue;
	private int dashSpeed;
	/**
	 * Indexed by state: idle 1, walk 0, attack 2, hit 3, death 3 and retreat 0. Retreat reuses the
	 * walk anim.
	 */
	public byte[] actionTable = { 1, 0, 0, 2, 3, 3, 1, 1, 1, 1, 0 };

	public SwooperActor(int index, MainCanvas canvas) {
		super(index, canvas);
		clampTiles = true;
	}

	@Override
	public void loadState() {
		idleChance = (short)initData[0];
		walkChance = (short)initData[1];
		attackChance = (short)initData[2];
		retreatChance = (short)initData[3];
		idleDelay = (short)initData[4];
		chaseDelay = (short)initData[5];
		retreatDelay = (short)initData[6];
		attackRange = (short)initData[7];
		spareValue = (short)initData[8];
		dashSpeed = initData[9] << 8;
		setProperty(13, initData[10]);
		gainLevel(initData[11]);
		width = (short)initData[12];
		height = (short)initData[13];
		simulateFall();
	}

	@Override
	public void update() {
		super.update();
		stateTime++;
		Actor player = scene.player;
		// Airborne with no vertical speed starts a fall at 5 px/tick with 4 px/tick² of gravity.
		if (!isGrounded() && velY == 0) {
			velY = 5 << 8;
			accelY = 4 << 8;
		}
		switch (state) {
		case 0:
			if (stateTime >= idleDelay) {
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
			// Only kind 15 spawns projectiles, one per frame whose attack box is non-empty. Each
			// travels at 10 px/tick.
			if (kind == 15) {
				getHitBox(1, scene.box, true);
				if (scene.box[0] != scene.box[2] && anim.result != lastFrame) {
					lastFrame = anim.result;
					DiveActor a = (DiveActor) scene.createActorWithId(
							-2, animId);
					a.setAnim(4);
					a.setFacing(facingSign());
					a.setPosition(scene.box[0] << 8, scene.box[1] << 8);
					// ((sign << 8) * 5) << 1 is sign * 2560, which is 10 px/tick.
					a.setVelocity(((facingSign() << 8) * 5) << 1, 0, 0, 0);
					a.setProperty(5, getProperty(5));
				}
			}
			// A finished attack rerolls at once rather than passing through idle.
			if (anim.result == -1)
				chooseAction(0);
			else
				checkTrigger();
			break;
		case 4:
			// Zeroes any speed toward the facing, so the recoil only ever pushes backward even
			// once accelX reverses it.
			if (((facingSign() == -1 && velX < 0) || (facingSign() == 1 && velX > 0)))
				velX = 0;
			if (anim.result == -1)
				setState(0);
			break;
		case 5:
			if (anim.result == -1)
				kill();
			break;
		case 10:
			if (stateTime >= retreatDelay)
				chooseAction(0);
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
		if (action == 0) {
			velX = facingLeft ? -dashSpeed : dashSpeed;
			// Retreat uses the same anim as walking, so negating the dash speed moves it away from
			// its facing.
			if (state == 10)
				velX = -velX;
		} else if (action == 3) {
			// The recoil is 3 px/tick away from the facing. accelX 100 pulls it back toward zero,
			// and update clamps any overshoot.
			velX = !facingLeft ? -3 : 3;
			accelX = facingLeft ? -100 : 100;
			velX <<= 8;
		}
	}

	// Picks the next state at random, retrying up to three times when the pick does not fit
	private void chooseAction(int retries) {
		// The chances are cumulative upper bounds checked in order. A roll above retreatChance
		// leaves choice -1, which hits default and changes nothing, so idle rolls again on the
		// next tick.
		int choice = -1, rand = scene.helper.randomRange(0, 100);
		Actor player = scene.player;
		if (rand <= idleChance)
			choice = 0;
		else if (rand <= walkChance)
			choice = 1;
		else if (rand <= attackChance)
			choice = 3;
		else if (rand <= retreatChance)
			choice = 10;
		retries++;
		// The fourth call forces idle, which ends the recursion.
		if (retries > 3)
			choice = 0;
		switch (choice) {
		case 0:
			setState(choice);
			break;
		case 1:
			// Walking is rerolled when the player is already within attackRange and reachable
			// ahead.
			if (Math.abs(player.posX - posX) <= (attackRange << 8)
					&& canReach(60 * 4, facingSign()))
				chooseAction(retries);
			else
				setState(choice);
			break;
		case 10:
			// Retreat is taken only when the player is reachable ahead, so it backs away from a
			// visible player.
			if (canReach(60 * 4, facingSign())) {
				setState(choice);
			} else
				chooseAction(retries);
			break;
		case 3:
			if (!canReach(60 * 4, facingSign())
					|| Math.abs(player.posX - posX) > (attackRange << 8))
				chooseAction(retries);
			else
				setState(choice);
			break;
		default:
			break;
		}
	}

	@Override
	public void setState(int state) {
		super.setState(state);
		setAnim(actionTable[state]);
		// Attack and hit anims play once, so anim.result == -1 marks their end in update.
		if (state == 3 || state == 4)
			anim.finished = false;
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
	
	// Copies this actor's behaviour settings and stats onto another instance
	protected void copyTo(SwooperActor other) {
		other.idleChance = idleChance;
		other.walkChance = walkChance;
		other.attackChance = attackChance;
		other.retreatChance = retreatChance;
		other.idleDelay = idleDelay;
		other.chaseDelay = chaseDelay;
		other.retreatDelay = retreatDelay;
		other.attackRange = attackRange;
		other.spareValue = spareValue;
		other.dashSpeed = dashSpeed;
		other.width = width;
		other.height = height;
		other.setProperty(13, getProperty(13));
		// The level is read back from property 4 of this actor.
		other.gainLevel(getProperty(4));
		other.simulateFall();
	}
}
