/*
 * Actor that patrols between the scene box edges in state 1 until its attack box touches the
 * player under the isBehind test. It then stops, places a LockedDoor at the stage anchor and
 * switches to spawning. In state 0 it clones the SwooperActor at scene.actors[spawnIndex] every
 * spawnDelay ticks, at random x within stageData.anchorRect. Its death stops the flash, kills the
 * door and resets stageData.
 */
package game.actor;

import game.MainCanvas;
import util.GameDrawer;

public class SpawnerActor extends FightActor {

	LockedDoor lockedDoor;
	int spawnIndex;
	int spawnDelay;
	int spawnCount;
	int maxSpawns;

	public SpawnerActor(int index, MainCanvas canvas) {
		super(index, canvas);
		setState(1);
	}

	@Override
	public void loadState() {
		setProperty(13, initData[0]);
		gainLevel(initData[1]);
		// initData[2] is a whole-pixel speed, signed by the facing and shifted into 1/256 units.
		velX = (facingLeft ? (int) -initData[2] : (int) initData[2]) << 8;
		spawnIndex = (int) initData[3];
		width = (short)initData[4];
		height = (short)initData[5];
		spawnDelay = (int) initData[6];
		maxSpawns = (int) initData[7];
	}

	@Override
	public void update() {
		stateTime++;
		if (isOffScreen(60 * 2 + 30, 60 * 2 + 30)) {
		}

		switch (state) {
		case 0:
			// Spawning runs while spawnCount <= maxSpawns. With maxSpawns 3 that gives four
			// spawns, for counts 0 through 3.
			if (spawnCount <= maxSpawns && stateTime >= spawnDelay) {
				stateTime = 0;
				spawnCount++;
				// The template must be a SwooperActor. copyTo gives the clone its behaviour
				// settings, size and stats.
				SwooperActor template = (SwooperActor) scene.actors[spawnIndex];
				SwooperActor a = (SwooperActor) scene.createExActor(template.kind);
				template.copyTo(a);
				a.posX = a.prevPosX = (helper.randomRange(stageData.anchorRect[0], stageData.anchorRect[2]) << 8);
				a.posY = a.prevPosY = template.posY;
				a.setAnim(4);
			}
			break;
		case 1:
			copyBox(scene.box, true);
			// The actor turns only when past an edge and moving outward, so it does not turn twice
			// in a row.
			if (((posX >> 8) >= scene.box[2] && velX > 0)
					|| ((posX >> 8) <= scene.box[0] && velX < 0))
			{
				turnAround();
			}
			getHitBox(1, scene.box, true);
			scene.player.getHitBox(0, scene.boxBuf, true);
			// This actor's attack box, box 1, is tested against the player's box 0.
			if (GameDrawer.rectsIntersect(scene.box, scene.boxBuf)
					&& isBehind(scene.player)
					&& !isOffScreen(-5 * 16, 0)) {
				setState(0);
				scene.flash.reset();
				LockedDoor door = (LockedDoor) scene.createExActor(0);
				door.isLock[2] = door.isLock[0] = true;
				door.opensOnTouch = true;
				door.posX = door.prevPosX = (stageData.anchorX << 8);
				door.posY = door.prevPosY = (stageData.anchorY << 8);
				door.enabled = true;
				door.savedBox = new short[4];
				System.arraycopy(stageData.anchorRect, 0, door.savedBox, 0, 4);
				// The door's savedBox holds anchorRect relative to the door. With the door at x
				// 450, a rect left edge of 400 becomes -50.
				offsetBox(door.savedBox, -door.posX >> 8, -door.posY >> 8);
				lockedDoor = door;
			}
			break;
		case 4:
			if (anim.result == -1)
				setState(lastState);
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

	@Override
	public void setState(int state) {
		// State 4 requests are dropped, so this actor keeps its current state.
		if (state == 4)
			return;
		super.setState(state);
		if (state == 0) {
			setAnim(2);
			velX = 0;
		} else if (state == 1) {
			setAnim(0);
		} else if (state == 5) {
			scene.flash.stop();
			if (lockedDoor != null)
				lockedDoor.kill();
			stageData.reset();
		}
	}
}
