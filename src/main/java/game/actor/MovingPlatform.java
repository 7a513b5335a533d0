/*
 * A solid platform that carries the player. loadState turns the pixel values from initData into
 * fixed-point velocity and range. Each update moves the platform by its velocity and clamps it to
 * a band, reversing the velocity when it goes past an end. The real displacement is kept in deltaX
 * and deltaY, and carryRider adds it to the player's push.
 */
package game.actor;

import game.MainCanvas;

/**
 * Platform that moves at a constant speed, bouncing between two extents.
 */
public class MovingPlatform extends Actor 
{
	int xRange,yRange;
	int xDir,yDir;
	int deltaX,deltaY;//平台运动的位移

	public MovingPlatform(int type, MainCanvas c) {
		super(type, c);
		boxLeft = -35;
		boxRight = 35;
		boxTop = -20;
		boxBottom = 0;
		solidActive = true;
		solidCheckDown = true;
		carrying = true;
	}

	@Override
	public void loadState() 
	{
		velX = initData[0] << 8;
		velY = initData[1] << 8;
		xRange = initData[2] << 8;//移动多少距离
		yRange = initData[3] << 8;
		// A zero velocity counts as direction 1.
		xDir = (velX < 0 ? -1 : 1);
		yDir = (velY < 0 ? -1 : 1);
		initData = null;
	}

	@Override
	public void update() 
	{
		super.update();
		moveAndBounce();
		carryRider();
	}

	public void moveAndBounce() 
	{
		// bodyBox is filled before the move, so solids see the box from where the platform started
		// this tick.
		getHitBox(0, bodyBox, true);
		posX += velX;
		posY += velY;
		deltaX = velX;
		deltaY = velY;
		// loadState always sets xDir to ±1, so this test comes down to velX being nonzero.
		if ((xDir == -1 || xDir == 1) && velX != 0)//在X，Y轴上，同时移动
		{
			// The band runs from prevPosX to prevPosX + xDir*xRange. For example, with xDir 1 and
			// xRange 10240 (40 pixels), a posX 60 units past the top is pulled back, deltaX
			// shrinks by 60 and velX flips.
			int lower = Math.min(prevPosX, prevPosX + xDir * xRange);//最小位置
			int higher = Math.max(prevPosX, prevPosX + xDir * xRange);//最大位置
			if (posX < lower)//位移小于X轴的左点
			{
				deltaX += lower - posX;
				posX = lower;
				velX = -velX;//翻转
			} 
			else if (posX > higher) 
			{
				deltaX += higher - posX;
				posX = higher;
				velX = -velX;
			}
		}
		if ((yDir == -1 || yDir == 1) && velY != 0) 
		{
			int lower = Math.min(prevPosY, prevPosY +  yDir * yRange);
			int higher = Math.max(prevPosY, prevPosY +  yDir * yRange);
			if (posY < lower) 
			{
				deltaY += lower - posY;
				posY = lower;
				velY = -velY;
			} 
			else if (posY > higher) 
			{
				deltaY += higher - posY;
				posY = higher;
				velY = -velY;
			}
		}
	}

	public void carryRider() 
	{
		Actor rider = scene.player;//上升的角色不随平台移动
		// A rider moving toward smaller y (jumping) is not carried.
		if (rider.velY < 0) return;
		if (rider.floorActor == this) 
		{
			rider.pushX += deltaX;
			rider.pushY += deltaY;
		}
	}
	
	public boolean isFree() { return !blocked; }
}
