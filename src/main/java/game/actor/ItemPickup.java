/*
 * A collectable that holds an Item, or money when item is null. State 6 throws it upward at 13
 * pixels per tick with gravity 2 until it is grounded; state 0 then holds it still. A money pickup
 * in state 0 starts blinking once stateTime reaches 50 and disappears 20 ticks later. Touching the
 * player in any state except 5 hands over the money or the item and moves to state 5. State 5
 * plays animation 36 and kills the pickup when it finishes.
 */
package game.actor;

import game.MainCanvas;
import game.item.Item;
import game.item.WeaponItem;
import javax.microedition.lcdui.Graphics;

public class ItemPickup extends Actor
{
	Item item;
	int money;
	int blinkTimer;
	
	public ItemPickup(int type, MainCanvas c) 
	{
		super(type, c);
		floating = true;
		// a dropped pickup lands on the tiles instead of sinking into them
		clampTiles = true;
	}
	
	public void update()
	{
		stateTime++;
		switch (state)
		{
		case 0: 
			if (isBlockedAt(posX, posY))
			{
				kill();
				return;
			}
			if (item == null)
			{
				if (blinkTimer > 0)
				{
					// The decrement comes before the test, so a blinkTimer of 20 kills the pickup
					// on the 20th tick.
					if (--blinkTimer <= 0)
						kill();
				}
				else
				{
					if (stateTime >= 50)
					{
						blinkTimer = 20; //消失提示
					}
				}
			}
			break;
		case 5:
			if (anim.result == -1)
				kill();
			break;
		case 6://drop to tile
			if (isBlockedAt(posX, posY))
			{
				kill();
				return;
			}
			if (isGrounded())
				setState(0);
			break;
		}
		// Excluding state 5 means the contents are handed over only once while the collect
		// animation plays.
		if (overlaps(scene.player) && state != 5)
		{
			if (item == null)
				scene.player.changeProperty(14, money, true);
			else if (item.stats[0] >= 16)
				scene.player.equipWeapon((WeaponItem)item);
			else 
				scene.player.addItem(item);
			setState(5);
		}
		move();
	}
	
	public void loadState()
	{
		item = Item.create(initData[0], 1, scene);
	}
	
	public void setState(int s)
	{
		super.setState(s);
		if (s == 0)
		{
			velX = velY = accelX = accelY = 0;
		}
		else if (s == 6)
		{
			velY = -(13<<8);
			accelY = 2<<8;
		}
		else if (s == 5)
		{
			setAnim(36);
			velX = velY = accelX = accelY = 0;
			anim.finished = false;
		}
	}
	
	public void paint(Graphics g, int x, int y)
	{
		// The pickup is drawn only on even blinkTimer values, so a countdown hides it every other
		// tick; at 0 it is always drawn.
		if (blinkTimer%2 == 0)
			super.paint(g, x, y);
	}

}
