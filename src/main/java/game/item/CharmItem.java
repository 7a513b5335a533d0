/*
 * Builds a charm from its id by copying that id's rows of the shared tables into stats, effects,
 * name and description. It draws the charm as frame 29 while locked, or as its own frame plus an
 * overlay once unlocked.
 */
package game.item;

import game.GameScene;

import javax.microedition.lcdui.Graphics;

public class CharmItem extends Item {
	public boolean unlocked;

	public CharmItem(int id, int count, GameScene world) {
		super(id, count, world);
		for (int i = 0; i < achievementTable[0].length; i++)
			stats[i] = achievementTable[id][i];
		effects = new int[rewardTable[id].length];
		System.arraycopy(rewardTable[id], 0, effects, 0,
				rewardTable[id].length);
		name = charmNames[id];
		description = buffDescriptions[id] + "&获得条件：" + charmConditions[id];
		if (id == 0 || id == 3 || id == 9 || id == 12 || id == 21) {
			unlocked = true;
		} else {
			unlocked = false;
		}
	}

	public void render(Graphics g, int x, int y) {
		long time = world.host.getPlayTime();
		if (!unlocked) {
			sprite.drawFrame(g, 29, time, x, y, 0, sprite.finished);
		} else {
			sprite.drawFrame(g, stats[1], time, x, y, 0, sprite.finished);
			// The overlay cycles through frames 33 to 35 by stats[0] mod 3, e.g. 4 gives 34;
			// stats[0] of 21 gets no overlay.
			if (stats[0] != 21)
				sprite.drawFrame(g, 33 + stats[0] % 3, time, x, y, 0,
						sprite.finished);
		}
	}
}
