/*
 * A flying enemy that hovers at an offset (wanderX, wanderY) from the hero, on whichever side it
 * is already on. It winds up for 15 ticks and then either dashes at the hero (states 11 and 12) or
 * plays its attack animation (state 3). State 0 steers toward the hover point. State 11 hits the
 * hero at most once. State 12 brakes the dash, and the monster then returns to state 0 with a new
 * offset. update integrates its own acceleration and velocity after the state logic.
 */
package game.actor;

import game.MainCanvas;

public class Monster extends FightActor 
{
	int homeX, homeY;
	int wanderX, wanderY;
	int speed;
	boolean dashAttack;
	int chaseSpeed;
	private boolean canHit = true;
	/**
	 * Animation id for each state number, used by setState; it covers states 0 to 12.
	 */
	public byte[] stateTable = 
	{
		1, 0, 0, 2, 1, 3, 1, 1, 1, 1, 1, 0, 0
	};

	public Monster(int type, MainCanvas c) 
	{
		super(type, c);
		boxLeft = -8;
		boxRight = 8;
		boxTop = -20;
		boxBottom = 0;
	}

	@Override
	public void loadState() 
	{
		setProperty(13, initData[0]); //faction id
		gainLevel(initData[1]);
		speed = initData[2];
		homeX = initData[3];
		homeY = initData[4];
		dashAttack = (initData[5] != 0);
		chaseSpeed = initData[6];
		attack = initData[7];
		hp = initData[8];

		setState(0);
		pickWander();
	}

	public void setState(int state) 
	{
		super.setState(state);
		// Re-arming canHit on every state change lets each new dash damage the hero once.
		canHit = true;
		setAnim(stateTable[state]);
		switch (state) 
		{
			case 3:
			case 4:
				anim.finished = false;
				break;
			case 5:
				velY = accelY = velX = accelX = 0;
				break;
		}
	}

	public void update() 
	{
		super.update();
		// Beyond this margin from the camera the whole AI is skipped, including the movement step
		// at the end.
		if (isOffScreen(150, 100)) return;//角色离摄像机太远
		Hero h = scene.player;
		h.getHitBox(0, scene.rect, true);//角色占用点
		int heroCenterX = (((scene.rect[0] + scene.rect[2]) / 2) << 8);
		int heroCenterY = (((scene.rect[1] + scene.rect[3]) / 2) << 8);
		int groundY = (scene.rect[3] << 8);
		// The target keeps the monster on its current side of the hero: wanderX pixels left of the
		// hero's centre if it is left of or level with it, else right. targetY is wanderY pixels
		// above the bottom of the hero's hitbox.
		int targetX = heroCenterX + ((posX <= heroCenterX ? -wanderX : wanderX) << 8);//游动范围位置
		int targetY = groundY - (wanderY << 8);
		if (getProperty(0) > 0)//敌人可生存
			faceTo(h);//面向英雄
		stateTime++;//时间加1
		switch (state) 
		{
			case 0:
				// The hover point counts as reached when it lies within one step plus one pixel
				// (256). For example, with speed 3 the step is 768, so it must be within about
				// 1024, or 4 pixels.
				if (scene.helper.approxMagnitude(targetX - posX, targetY - posY) > scene.helper.approxMagnitude(velX, velY) + 256)//接近目标
				{
					// While the hero is at a larger y than the monster and moving toward smaller
					// y, the monster holds still instead of steering.
					if (h.posY > posY && h.velY < 0)//角色轻功
					{
						velY = velX = accelX = accelY = 0;
					} 
					else 
					{
						int angle = scene.helper.angleOf(targetX - posX, targetY - posY);//目标的角度方向
						velX = scene.helper.cosScaled(speed, angle) << 8;
						velY = scene.helper.sinScaled(speed, angle) << 8;
					}
				} 
				else if (h.getProperty(0) > 0 && stateTime >= 10)//状态时间大于10
				{
					setState(10);
					velX = velY = accelX = accelY = 0;
				}
				break;
			case 10://攻击前摇
				// After 15 ticks of windup, dashAttack monsters dash at chaseSpeed toward the hero's
				// centre; others play the state 3 attack.
				if (stateTime >= 15) //前摇时间
				{
					if (dashAttack) 
					{
						setState(11);//展开攻击
						int angle = scene.helper.angleOf(heroCenterX - posX, heroCenterY - posY);//目标相角
						velX = scene.helper.cosScaled(chaseSpeed, angle) << 8;
						velY = scene.helper.sinScaled(chaseSpeed, angle) << 8;
					} 
					else 
					{
						setState(3);
					}
				}
				break;
			case 11://已经开始攻击
				if (canHit && overlaps(h))//攻击碰撞
				{
					h.onCollide(this, null);//碰撞角色
					canHit = false;
				}
				// The dash ends early once it has passed the hero's centre in its vertical
				// direction of travel, or has run horizontally more than 80 pixels from the hero.
				boolean shouldTurn = ((posY >= heroCenterY) && (velY > 0))//向下转
						|| ((posY <= heroCenterY) && (velY < 0))//向上转
						|| ((Math.abs(posX - heroCenterX) > (80 << 8)) && velY == 0);//横向偏移大于80
				if ((stateTime >= 15 && shouldTurn) || stateTime >= 30) 
				{
					setState(12);
					// The deceleration opposes the dash. For example, velX 2560 with accelX -256
					// reaches 0 after 10 ticks.
					accelY = -velY/7;//减速
					accelX = -velX/10;
				}
				break;
			case 12://已经逐渐减速攻击
				// State 12 ends when any velocity component has the same sign as its acceleration,
				// that is, once braking has carried it past zero.
				if ((velY < 0 && accelY <= 0)
						|| (velY > 0 && accelY >= 0)
						|| (velX < 0 && accelX <= 0)
						|| (velX > 0 && accelX >= 0))
				{
					setState(0);
					pickWander();
					accelX = accelY = 0;
				}
				break;
			case 3:
				checkTrigger();//检查
				if (anim.result == -1)//动画播放完毕
				{
					// If the finished animation stopped at frame 17, the monster is removed; any
					// other end sends it back to hovering with a new offset.
					if (animFrame == 17)
					{
						kill();//死亡
						return;
					}
					else
					{
						setState(0);//待机
						pickWander();
					}
				}
				break;
			case 4:
				if (anim.result == -1) 
				{
					setState(0);
				}
				break;
			case 5://死亡
				if (anim.result == -1) 
				{
					kill();
				}
				checkTrigger();
				if (isOffScreen(10, 10))
				{
					kill();//死亡
					return;
				}
				break;
			default:
				break;
		}
		velX += accelX;
		velY += accelY;
		posX += velX;
		posY += velY;
	}

	void pickWander() 
	{
		// The offset is randomised to within 20 pixels of homeX and 5 pixels of homeY.
		wanderX = homeX + scene.helper.randomRange(-20, 20);
		wanderY = homeY + scene.helper.randomRange(-5, 5);
	}
	
	/**
	 * Gives target this monster's settings, faction and level (property 4), then restarts it in
	 * state 0 with its own random offset.
	 */
	protected void copyTo(Monster target)
	{
		target.speed = speed;
		target.homeX = homeX;
		target.homeY = homeY;
		target.dashAttack = dashAttack;
		target.attack = attack;
		target.hp = hp;
		target.chaseSpeed = chaseSpeed;
		target.setProperty(13, getProperty(13));
		target.gainLevel(getProperty(4));
		target.setState(0);
		target.pickWander();
	}
}
