package game.actor;

import game.MainCanvas;

public class Springboard extends Actor
{
	public Springboard(int type, MainCanvas c) 
	{
		super(type, c);
		solidActive = solidCheckLeft = solidCheckRight = true;
		setState(0);
	}
	public void loadState()
	{
		attack = initData[0];
		hp = 100;//初始100。
	}
	public void update()
	{
		// Solids are met by bodyBox, their box from before their last move; a crate never moves.
		getHitBox(0, bodyBox, true);
		switch (state)
		{
		case 5://death
			if (anim.result == -1)
				kill();
		}
	}
	
	public boolean isBlocking() {return true;}
	public boolean isFree() {return false;}
	@Override
	public boolean isIdle() 
	{
		return state==0;
	}
	@Override
	public boolean onCollide(Actor a, int[] normal)
	{
		setState(5);
		setAnim(12);
		return true;
	}
}
