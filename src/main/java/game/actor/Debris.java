/*
 * A 4×4-pixel particle that moves every tick and is killed when it leaves the screen. It is also
 * killed when its animation ends in action 0 or 1, while in action 5 it switches to the landed
 * animation on touching ground or a wall. onAnimEnd gives action-5 debris a random upward splash
 * under gravity, and stops all other debris.
 */
package game.actor;

import game.MainCanvas;

public class Debris extends Actor 
{
	public Debris(int type, MainCanvas c) 
	{
		super(type, c);
		hitBox = new short[4];
		boxLeft = -2;
		boxRight = 2;
		boxTop = -2;
		boxBottom = 2;
	}
	
	public void update()
	{
		move();
		// isOffScreen(0, 0) removes the debris outright.
		if (isOffScreen(0,0))
		{
			kill();
			return;
		}
		switch(action)
		{
		case 0:
			if (anim.result == -1)
				kill();
			break;
		case 1: //landed
			if (anim.result == -1)
				kill();
			break;
		case 5:
			if (isGrounded()||frontContact)
			{
				setAnim(1); //landed
				anim.finished = false;
			}
			break;
		}

	}
	
	public void onAnimEnd()
	{
		if (action == 5)
		{
			velX = scene.helper.randomRange(-8, 8) << 8;//在半径内，水平蔓延
			velY = scene.helper.randomRange(-10, -4) << 8;//竖直向上喷溅
			accelY = 2 << 8;
		} 
		else
		{
			// Once any other animation ends, the particle stops in place until it is killed.
			velX = velY = accelX = accelY = 0;
		}
	}
}
