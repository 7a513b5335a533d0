/*
 * Enemy that waits about 10 ticks, faces the player and attacks with one of four randomly chosen
 * kinds, using only kind 0 at close range. Kinds 0..2 play anims 3..5, and anim 4 throws three
 * arcing projectiles. Kind 3, or a third hit inside the cooldown window, starts an enraged
 * sequence. It leaps toward stageData.anchorX, fires three stages of widening bursts from there,
 * then drops and goes idle when grounded. timer, burstCount and stage carry the burst progress
 * between ticks and are reset by setState(3).
 */
package game.actor;

import game.MainCanvas;

public class ShooterActor extends FightActor {
	int lastFrame;

	int attackKind;
	boolean enraged;
	int burstCount;
	int stage;
	int timer;
	int hitCount;
	int cooldown;

	public ShooterActor(int index, MainCanvas canvas) {
		super(index, canvas);
		clampTiles = true;
	}

	@Override
	public void update() {
		stateTime++;
		Actor player = scene.player;
		if (cooldown > 0 && --cooldown <= 0)
			hitCount = 0;

		switch (state) {
		case 0:
			if (stateTime > 10) {
				faceTo(player);
				// The kind is picked at random, but a player within 30 px forces kind 0.
				attackKind = scene.helper.randomRange(0, 3);
				if (Math.abs(player.posX - posX) <= 30*256)
					attackKind = 0;
				setState(3);
				setAnim(3 + attackKind);
				if (attackKind == 3) {
					enraged = true;
					setAnim(8);
					// The enraged leap faces toward anchorX, left when at or right of it.
					setFacing((posX >= stageData.anchorX << 8) ? -1 : 1);
				}
			}
			break;
		case 3:
			if (attackKind == 3)
				frozen = 1;
			if (action == 4) {
				getHitBox(1, scene.box, true);
				if (scene.box[2] - scene.box[0] != 0
						&& scene.box[3] - scene.box[1] != 0
						&& anim.result != lastFrame) {
					// The three shots share one spawn point, the attack box's box[0] and box[1]
					// corner.
					for (int i = 1; i < 4; i++) {
						lastFrame = anim.result;
						DiveActor a = (DiveActor) scene.createActorWithId(
								-2,
								scene.getAniId("noia"));
						a.setAnim(9);
						a.setFacing(facingSign());
						a.setPosition(scene.box[0] << 8, scene.box[1] << 8);
						// Three shots with i = 1..3 go 4, 8 and 12 px/tick forward and 5, 10 and
						// 15 px/tick up. All use accelY 768 (3 px/tick²).
						a.setVelocity((facingSign() << 8) * i * 4,
								(-5 * i) << 8, 0, 192 << 2);
						a.clampTiles = true;
						a.returnsAfterHit = true;
						a.stateAfterHit = 11;
						a.setProperty(5, getProperty(5));
					}
				}
			}
			// Anims 3..5 are the plain attacks, which return to idle when they finish.
			if (action < 6) {
				if (anim.result == -1) {
					setState(0);
					break;
				}
			}
			else if (action == 8 && enraged) {
				// During the leap downward speed is cancelled, so it holds height until it reaches
				// anchorX.
				if (velY > 0)
					velY = 0;
				if ((velX >= 0 && posX >= (stageData.anchorX << 8))
						|| (velX <= 0 && posX <= (stageData.anchorX << 8))) {
					// Arriving at anchorX stops horizontal motion. At or past the top of the arc,
					// the burst phase starts with anim 7 and a flash.
					velX = 0;
					if (velY >= 0) {
						setAnim(7);
						burstCount = 0;
						timer = 0;
						stateTime = 0;
						scene.flash.start(100, 7);
					}
				}
			}
			else if (action == 7) {
				// Each stage fires 4 bursts of 2 mirrored shots, one burst per tick, each burst 5
				// px further out. An 8-tick pause follows each stage. Speed is 250 * burstCount *
				// stage. For stage 2, burst 3, that is 1500, about 5.9 px/tick.
				if (stage < 4 && --timer <= 0) {
					if (burstCount < 4) {
						burstCount++;
						for (int i = 1; i < 3; i++) {
							DiveActor a = (DiveActor) scene.createActorWithId(
									-2,
									scene.getAniId("noia"));
							a.setAnim(10);
							a.setPosition(
									posX
									+ (((i == 1 ? -5 : 5) << 8) * burstCount)
									, posY);
							a.setVelocity((i == 1 ? -250 : 250) * burstCount * stage, 0, 0, 192 << 2);
							a.clampTiles = true;
							a.returnsAfterHit = true;
							a.stateAfterHit = 12;
							a.setProperty(5, getProperty(5));
						}
					} else {
						burstCount = 0;
						stage++;
						timer = 8;
						if (stage >= 4)
							stateTime = 0;
					}
				}
				// Eight ticks after the fourth stage begins, it switches to anim 8. With enraged
				// cleared, that anim falls at 4 px/tick² until grounded.
				if (stateTime >= 8 && stage >= 4) {
					enraged = false;
					setAnim(8);
					scene.flash.hide();
				}
			} else if (action == 8) {
				if (isGrounded())
					setState(0);
			}
			checkTrigger();
			break;
		case 4:
			if (anim.result == -1) {
				// The third hit inside the 15-tick cooldown window triggers the enraged leap
				// instead of idle.
				if (hitCount >= 3) {
					setState(3);
					enraged = true;
					setAnim(8);
					setFacing((posX >= (stageData.anchorX << 8) ? -1 : 1));
				} else
					setState(0);
			}
			break;
		case 5:
			if (anim.result == -1)
				kill();
			break;
		}

		move();
	}

	@Override
	public void setState(int state) {
		super.setState(state);
		anim.finished = false;
		switch (state) {
		case 0:
			setAnim(0);
			break;
		case 3:
			timer = 0;
			burstCount = 0;
			// stage starts at 1 so the first bursts are not zero-speed.
			stage = 1;
			break;
		case 4:
			setAnim(1);
			hitCount++;
			cooldown = 15;
			break;
		case 5:
			scene.skipFlag = true;
			scene.flash.hide();
			setAnim(0);
			break;
		}
	}

	@Override
	public void loadState() {
		simulateFall();
		setProperty(13, initData[0]);
		gainLevel(initData[1]);
		width = (short)initData[2];
		height = (short)initData[3];
		if (initData[4] >= 0) {
			setProperty(1, 10000000);
			setProperty(0, 10000000);
		}
	}

	@Override
	public void onAnimEnd() {
		accelY = 0;
		accelX = 0;
		velY = 0;
		velX = 0;
		if (action == 3) {
			velX = facingLeft ? -7 : 7;
			velX <<= 8;
		} else if (action == 8 && enraged) {
			// The leap heads toward anchorX at 10 px/tick and 20 px/tick upward, under 2 px/tick²
			// of gravity.
			velX = posX > (stageData.anchorX << 8) ? -10 : 10;
			velY = -20 << 8;
			accelY = 2 << 8;
			velX <<= 8;
		} else if (action == 1) {
			velX = !facingLeft ? -4 : 4;
			// A 4 px/tick recoil away from the facing is slowed by accelX 100, reaching zero in
			// about 10 ticks.
			accelX = facingLeft ? -100 : 100;
			velX <<= 8;
		} else if (action == 8) {
			accelY = 4 << 8;
		}
	}
}
