/*
 * Enemy that drifts inside the scene box, picking a new random velocity every 15 ticks and
 * reversing an axis when it crosses a box edge while moving outward. loadState reads stats, speed
 * limit and size from initData and sets the first velocity. update then runs the state logic and
 * integrates acceleration into velocity and velocity into position.
 */
package game.actor;

import game.MainCanvas;

public class BouncingActor extends FightActor {

	int speedLimit;
	
	public BouncingActor(int index, MainCanvas canvas) {
		super(index, canvas);
		setState(0);
	}

	@Override
	public void update() {
		switch (state) {
		case 0:
			stateTime++;
			if (stateTime >= 15)
				randomizeVelocity();
			bounceOffEdges();
			break;
		case 4:
			if (anim.result == -1)
				setState(0);
			break;
		case 5:
			if (anim.result == -1)
				kill();
			if (isOffScreen(10, 10)) {
				kill();
				return;
			}
			break;
		}
		velX += accelX;
		velY += accelY;
		posX += velX;
		posY += velY;
	}

	public void randomizeVelocity() {
		// Velocities are in 1/256 px units, so a speedLimit of 3 gives a whole-pixel speed between
		// -3 and 3 per axis, shifted by 8.
		velX = helper.randomRange(-speedLimit, speedLimit) << 8;
		velY = helper.randomRange(-speedLimit, speedLimit) << 8;
		stateTime = 0;
	}

	public void bounceOffEdges() {
		copyBox(scene.box, true);
		int curX = posX >> 8, curY = posY >> 8;
		// A flip needs motion toward the edge, so an actor still past the edge after flipping does
		// not flip back on the next tick.
		if ((velX > 0 && curX >= scene.box[2])
				|| (velX < 0 && curX <= scene.box[0]))
			velX = -velX;
		if ((velY > 0 && curY >= scene.box[3])
				|| (velY < 0 && curY <= scene.box[1]))
			velY = -velY;
	}

	@Override
	public void loadState() {
		setProperty(13, initData[0]);
		gainLevel(initData[1]);
		speedLimit = (int) initData[2];
		width = (short)initData[7];
		height = (short)initData[8];
		randomizeVelocity();
	}
}
