/*
 * Builds a consumable from the item tables by id and applies it to a fighter, either through its
 * effect pairs or, when stats[3] is 1, through a special case chosen by stats[0]; each use spends
 * one and refreshes the count label.
 */
package game.item;

import game.GameFonts;
import game.GameScene;
import game.actor.FightActor;

public class ConsumableItem extends Item implements GameFonts {
	private String label;

	public ConsumableItem(int id, int count, GameScene world) {
		super(id, count, world);
		for (int i = 0; i < itemTable[id].length; i++)
			stats[i] = itemTable[id][i];
		effects = new int[consumableEffects[id].length];
		System.arraycopy(consumableEffects[id], 0, effects, 0, consumableEffects[id].length);
		name = potionNames[id];
		description = potionDescriptions[stats[0]];
		refreshLabel();
	}

	public boolean use(FightActor user) {

		if (stats[3] == 0) {
			for (int i = 0; i < effects.length; i += 2) {
				// effects holds property and amount pairs; a negative property index marks a pair
				// that does nothing.
				if (effects[i] >= 0) {
					user.changeProperty(effects[i], effects[i + 1], false);
				}
			}
		} else if (stats[3] == 1) {
			switch (stats[0]) {
			case 6:
				user.gainLevel(user.getProperty(4) + 1);
				break;
			case 12:
				user.setProperty(0, user.getProperty(1) / 2);
				break;
			case 13:
				user.setProperty(0, user.getProperty(1));
				user.setProperty(2, user.getProperty(3));
			}
		}
		addCount(-1);
		refreshLabel();
		world.jumpText.add("使用：" + getName(), 120, (user.posY >> 8) - 50
				- world.camera.scrollY, 0x11, 0xff00, 214022, true, 15, world, -1);
		// True once the last one is spent.
		return count <= 0;
	}

	public void refreshLabel() {
		this.label = name + " x" + count;
	}
}
