/*
 * Base for items: it fetches the static "item" animation set on first use, gives each item its own
 * Animator and keeps count between 0 and 99, while create picks the subclass by id and subclasses
 * fill in stats, effects and texts after this constructor runs.
 */
package game.item;

import game.GameScene;
import game.actor.FightActor;
import game.data.GameConstants;

import util.animation.AnimationSet;
import util.animation.Animator;

import javax.microedition.lcdui.Graphics;

public class Item implements GameConstants {
	public int[] stats = new int[4];
	public static AnimationSet sprites;
	public Animator sprite;
	public String name;
	public String description;
	public int count;// 数量
	public int[] effects;
	GameScene world;

	public Item(int id, int count, GameScene world) {
		this.world = world;
		if (sprites == null)
			sprites = world.getAni("item");
		sprite = new Animator(sprites);
		addCount(count);
	}

	public void render(Graphics g, int x, int y) {
		sprite.drawFrame(g, stats[1], world.host.getPlayTime(), x, y, 0, sprite.finished);
	}

	public boolean use(FightActor user) {
		return false; // 基类默认不能使用
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public static Item create(int id, int count, GameScene world) {
		// Ids 16 and up are weapons, the rest consumables.
		if (id >= 16)
			return new WeaponItem(id, count, world);
		else
			return new ConsumableItem(id, count, world);
	}

	// 返回 stats[2] 的 80%
	public int getDiscountedValue() {
		return stats[2] * 80 / 100;
	}

	// 添加数量（可以是负数）
	public void addCount(int amount) {
		// E.g. 95 plus 10 gives 99, and 3 minus 5 gives 0.
		if (amount < 0) {
			count = Math.max(0, count + amount);
		} else {
			count = Math.min(99, count + amount);
		}
	}
}
