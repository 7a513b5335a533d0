/*
 * A boss that waits in state 0 and, once stateTime reaches 15, picks one of three attacks and
 * enters state 3. In state 3 it spawns its projectiles as DiveActors from the "boss" animation set
 * when the attack animation reports a given result. setState(3) raises spawnPending, and the spawn
 * code clears it, so each attack spawns one volley. When the animation ends (result -1), the boss
 * goes back to state 0. Every projectile copies property 5 from the boss.
 */
package game.actor;

import game.MainCanvas;

public class BossSpawner extends FightActor
{
	boolean spawnPending;
	int bossType;
	
	public BossSpawner(int type, MainCanvas c) 
	{
		super(type, c);
		floating = true;
	}
	
	public void update() 
	{
		stateTime++;
		switch (state)
		{
		case 0: 
			if (stateTime >= 15)
			{
				// With randomRange(1,4), the two lowest values pick attack 0 and the values 3 and
				// 4 pick attacks 1 and 2.
				int dice=helper.randomRange(1,4);
				if (dice<=2)
				{
					bossType=0;
					setState(3);
					// setState(3) has already set animation 2, so this call replaces it: attack 0
					// plays animation 1.
					setAnim(1);
				}
				else if (dice==3)
				{
					bossType=1;
					setState(3);
					setAnim(2);
				}
				else if (dice==4)
				{
					bossType=2;
					setState(3);
					setAnim(2);
				}
			}
			break;
		case 3:
			if (anim.result == -1)
				setState(0);
			copyBox(scene.rect, true);

			if (bossType==0)
			{
				// The first frame that reports result 4 fires the volley; clearing spawnPending
				// keeps later frames from firing it again.
				if (spawnPending && anim.result == 4)
				{
					spawnPending = false;
					for (int i = 0; i < 2; i++)
					{
						DiveActor waves = (DiveActor)scene.createActorWithId(
							-2, 
							scene.getAniId("boss"));
						waves.setAnim(4);
						// Positions are fixed point with 8 fractional bits, so the two waves start
						// 30 pixels to the right (i=0) and to the left (i=1) of the boss.
						waves.setPosition(posX + ((i == 1 ? -30 : 30) << 8), posY);
						// Aims at a point 30 pixels lower in y than the player's origin, then sets
						// a speed of 5 pixels per tick along that angle.
						int angle = scene.helper.angleOf(scene.player.posX - posX,
								scene.player.posY - (30 << 8) - posY);
						waves.setVelocity(
							scene.helper.cosScaled(5, angle) << 8, 
							scene.helper.sinScaled(5, angle) << 8, 
							0, 0
						);
						waves.setProperty(5, getProperty(5));
						waves.homing = true;
					}
				}
			}
			else if (bossType==1)
			{
				if (spawnPending && anim.result == 6)
				{
					spawnPending = false;
					DiveActor laser = (DiveActor)scene.createActorWithId(
						-2, 
						scene.getAniId("boss"));
					laser.setAnim(5);
					laser.setPosition(posX,posY);
					laser.setProperty(5, getProperty(5));
					laser.dodgeOnContact = true;
					laser.anim.finished = false;
				}
			}
			else if (bossType==2)
			{
				if (spawnPending && anim.result == 6)
				{
					for (int i=0;i<2;i++)//姿势不同，数值也不同
					{
						spawnPending = false;
						DiveActor missile = (DiveActor)scene.createActorWithId(
							-2, 
							scene.getAniId("boss"));
						// The first shot falls from anchorRect[1] at the player's x; the second runs left
						// from anchorRect[2] at the player's y, both at 8 pixels per tick.
						if (i==0)
						{
							missile.setAnim(8);
							missile.setPosition(scene.player.posX,stageData.anchorRect[1]<<8);
							missile.setVelocity(0, 8<<8, 0, 0);
						}
						else
						{
							missile.setAnim(9);
							missile.setPosition(stageData.anchorRect[2]<<8,scene.player.posY);
							missile.setVelocity(-(8<<8), 0, 0, 0);
						}
						missile.setProperty(5, getProperty(5));
					}
				}
			}
			break;
		case 4: 
			if (anim.result == -1)
				setState(0);
			break;
		case 5:
			if (anim.result == -1)
				kill();
			break;
		}
	}
	
	public void setState(int s)
	{
		// A request for state 4 is dropped entirely, so neither the state nor the animation
		// changes.
		if (s == 4)
			return;
		super.setState(s);
		switch (s)
		{
		case 0: 
			setAnim(0);
			break;
		case 3:
			setAnim(2);
			// Arms the one-shot spawn for the attack that is starting.
			spawnPending = true;
			break;
		}
	}
	
	public void loadState()
	{
		setProperty(13, initData[0]);//assign faction
		gainLevel(initData[1]);
		attack = initData[2];
		hp = initData[3];
		setState(0);
		if (initData[4] >= 0)
		{
			setProperty(1, 10000000);
			setProperty(0, 10000000);
		}
	}
}
