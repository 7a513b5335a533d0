/*
 * A camera lock zone. While the player's x and the vertical centre of the player's hitbox lie
 * inside this actor's box, every side flagged in isLock pins that camera edge to the box side, and
 * the other edges are released. Killing the actor releases all edges.
 */
package game.actor;

import game.MainCanvas;
import util.Camera;

public class LockedDoor extends Actor
{
	boolean [] isLock=new boolean[4];
	boolean opensOnTouch;
	
	public LockedDoor(int type, MainCanvas c)
	{
		super(type, c);
	}

	public void loadState()
	{
		isLock[0] = (initData[0] != 0);
		// initData[2] feeds side 1 and initData[1] feeds side 2, so the data order differs from
		// the side order of the box.
		isLock[1] = (initData[2] != 0);		
		isLock[2] = (initData[1] != 0);		
		isLock[3] = (initData[3] != 0);
		opensOnTouch = (initData[4] != 0);
	}
	
	/** A door that is gone lets the camera go. */
	public void kill()
	{
		super.kill();
		scene.camera.unlockEdges();
	}

	public void update()
	{
		Camera cam = scene.camera;
		Actor player = scene.player;
		
		copyBox(scene.rect, true);
		player.getHitBox(0, scene.boxBuf, true);
		int px = player.posX >> 8;
		// y is the midpoint of the hitbox top and bottom, in pixels like px.
		int py = (scene.boxBuf[1]+scene.boxBuf[3]) / 2;
		if (helper.rectContains(scene.rect, px, py))
		{
			for (int side = 0; side < 4; side++)
			{	
				if (isLock[side])
				{
					cam.edgeLocked[side] = true;
					cam.bounds[side] = scene.rect[side];
				}
				else
					cam.edgeLocked[side] = false;
			}
			cam.update(false, false);
			cam.touched = opensOnTouch;
		}
	}
}
