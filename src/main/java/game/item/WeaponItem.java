/*
 * Turns ids 16 and up into weapons whose stats and effect amounts grow with level through a
 * quadratic table. addExperience calls upgrade once per level reached, and upgrade adds the growth
 * difference between the old and new level, passing it straight to the player while the weapon is
 * flagged equipped. equip and unequip add or remove the effect pairs; charms fill slots opened by
 * level and are paid for from hero property 14.
 */
package game.item;

import game.GameFonts;
import game.GameScene;
import game.GameText;
import game.actor.FightActor;
import game.actor.Hero;
import game.data.GameConstants;

import java.util.Vector;

import util.animation.Animator;

import javax.microedition.lcdui.Graphics;

public class WeaponItem extends Item implements GameFonts {
	public Vector enchants;
	Animator[] slotSprites;
	public boolean equipped;

	public WeaponItem(int id, int count, GameScene world) {
		super(id, count, world);
		// Weapons don't stack: count is forced to 1 whatever was asked.
		this.count = 1;
		slotSprites = new Animator[3];
		for (int i = 0; i < slotSprites.length; i++)
			slotSprites[i] = new Animator(sprites);
		id -= 16;
		stats = new int[9];
		for (int s = 0; s < equipTable[id].length; s++) {
			stats[s] = equipTable[id][s];
		}
		effects = new int[damageTable[id].length];
		enchants = new Vector(3);
		upgrade(1);
		System.arraycopy(damageTable[id], 0, effects, 0, damageTable[id].length);
		name = weaponNames[id];
		refreshDescription();
	}

	// 装备武器，增加角色属性
	public void equip(FightActor wielder) {
		for (int i = 0; i < effects.length; i += 2) {
			if (effects[i] >= 0) {
				wielder.changeProperty(effects[i], effects[i + 1], false);
			}
		}
		if (wielder == world.player)
			equipped = true;
		refreshDescription();
	}

	// 卸载武器
	public void unequip(FightActor wielder) {
		// Subtracts the current amounts: an upgrade while equipped gave the wielder its growth.
		for (int i = 0; i < effects.length; i += 2) {
			if (effects[i] >= 0) {
				wielder.changeProperty(effects[i], -effects[i + 1], false);
			}
		}
		if (wielder == world.player)
			equipped = false;
		refreshDescription();
	}

	// 增加经验
	public void addExperience(int experience) {
		if (experience < 0 || stats[4] >= 4)
			return;
		stats[5] += experience;
		// One large gain can cross several levels, each upgrade taking the current threshold
		// stats[6] off stats[5].
		while (stats[4] < 4 && stats[5] > 0 && stats[5] >= stats[6]) {
			upgrade(stats[4] + 1);
		}
	}

	// 升级武器
	public void upgrade(int targetLevel) {
		int[][] values = GameConstants.bonusTable;
		int[] slots = GameConstants.slotTypes;
		// Zero-based previous level; at -1 growthAt returns 0, so nothing is subtracted.
		int oldLevel = stats[4] - 1;
		// the threshold of the level reached, before the loop sets the next one
		stats[5] -= stats[6];
		stats[4] = targetLevel;
		targetLevel = targetLevel - 1;
		// slotTypes sends each bonus row to a stats index when >= 0, to the first effect amount
		// when -1 and to the second effect amount otherwise; only the difference between levels is
		// added.
		for (int i = 0; i < values.length; i++) {
			int delta = growthAt(values, i, targetLevel)
					- growthAt(values, i, oldLevel);
			if (slots[i] >= 0) {
				stats[slots[i]] += delta;
			} else if (slots[i] == -1) {
				effects[1] += delta;
				if (equipped)
					world.player.changeProperty(effects[0], delta, false);
			} else {
				effects[3] += delta;
				if (equipped)
					world.player.changeProperty(effects[2], delta, false);
			}
		}
		refreshDescription();
		// targetLevel is zero-based now, so the floating text appears from upgrade(3) on.
		if (targetLevel > 1)
			world.jumpText.add("武   器   升   级", world.player.posX >> 8,
					(world.player.posY >> 8) - 50, 0x21, 16777215, 16711680,
					false, 15, world, -1);
	}

	// 按等级计算二次成长值
	public int growthAt(int[][] values, int tableIndex, int level) {
		if (level < 0)
			return 0;
		// E.g. row {2, 3, 5} at level 2 gives 8 + 6 + 5 = 19.
		return values[tableIndex][0] * level * level
				+ values[tableIndex][1] * level + values[tableIndex][2];
	}

	// 添加魔符
	public int attachEnchant(Hero wielder, CharmItem charm) {
		if (wielder == null || charm == null)
			return -1;
		// A weapon holds level minus one charms, e.g. two at level 3; returns 2 when full, 1 when
		// property 14 is below the cost stats[8], 0 once attached, -1 for null.
		if (enchants.size() >= stats[4] - 1)
			return 2;
		if (wielder.getProperty(14) < stats[8])
			return 1;
		enchants.addElement(charm);
		wielder.changeProperty(14, -stats[8], false);
		refreshDescription();
		return 0;
	}

	public void renderSlots(Graphics g, int x, int y) {
		long time = world.host.getPlayTime();
		int spacing = 26;
		for (int i = 0; i < 3; i++) {
			if (i < enchants.size()) {
				((Item) enchants.elementAt(i)).render(g, x + i * spacing, y);
			} else {
				// Open empty slots use frame 30, slots not yet opened by level use frame 29, the
				// frame CharmItem draws while locked.
				slotSprites[i].drawFrame(g, i < stats[4] - 1 ? 30 : 29, time, x
						+ i * spacing, y, 0, true);
			}
		}
	}

	public void refreshDescription() {
		description = name + (equipped ? "(已装备)" : "") + "&" + stats[4] + " 级&";
		for (int i = 0; i < effects.length; i += 2) {
			if (effects[i] >= 0 && effects[i] < GameText.statLabels.length)
				description += GameText.statLabels[effects[i]] + " +" + effects[i + 1]
						+ "&";
		}
		description += magicSkillNames[stats[3]] + "&";
		for (int i = 0; i < enchants.size(); i++) {
			Item attachedCharm = (CharmItem) enchants.elementAt(i);
			description += "附魔  " + charmNames[attachedCharm.stats[0]] + "&";
		}
	}
}
