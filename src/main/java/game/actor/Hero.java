package game.actor;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.MainCanvas;
import game.item.Item;
import game.item.WeaponItem;
import util.GameDrawer;
import util.animation.Animator;
import util.script.Quest;

/**
 * The player. States: 0 stand, 1 walk, 2 in the air, 3 attack, 4 hurt, 5 dying, 6 magic, 7
 * dodge. Properties past FightActor's: 14 money, 15 deaths, 16 magic casts, 17 kills, 18 money
 * earned in this level, 19 money earned in all levels.
 */
public class Hero extends FightActor {
	// one animation of the hero set per state
	static final byte[] stateAnims = { 0, 1, 2, 3, 4, 5, 6, 7 };
	static final int SPEED = 4 << 8;
	static final int JUMP = -14 << 8;
	static final int GRAVITY = 2 << 8;
	static final int MAGIC_COST = 10;
	static final String[] weaponSets = { "lishaWq", "lishaWq2", "lishaWq3" };
	static final String[] magicSets = { "lishaEf", "lishaEf2", "lishaEf3" };

	public Vector gearItems = new Vector();
	public Vector bagItems = new Vector();
	public Quest[] quests = new Quest[20];
	public int questCount;
	public Vector questTriples;
	public Hashtable answeredChoices = new Hashtable();
	public int lives;
	public long playTime;
	public boolean walking;
	public boolean slotsSwapped;
	public boolean inCutscene;
	public boolean nearQuestMarker;
	int jumps;
	Vector struck = new Vector();
	Animator weaponAnim;
	Animator magicAnim;

	public Hero(int aniId, MainCanvas c) {
		super(aniId, c);
		properties = new int[20];
		alive = true;
		clampTiles = true;
		collideSolids = true;
		// the camera keeps the hero in the middle of the view
		flagsB = 0x0808;
	}

	public void initStats() {
		for (int i = 0; i < properties.length; i++) {
			properties[i] = 0;
		}
		setProperty(8, 5);
		gainLevel(1);
	}

	public void resetForNewGame() {
		initStats();
		lives = 1;
		dead = false;
		gearItems.removeAllElements();
		bagItems.removeAllElements();
		questCount = 0;
		answeredChoices.clear();
		equippedWeapon = null;
		setState(0);
	}

	/** Takes everything the loaded record put into saved. */
	public void copyFrom(Hero saved) {
		copyStats(saved.properties, true);
		// -1 is no saved point: the hero stays where the level puts it.
		if (saved.posX >= 0) {
			posX = saved.posX;
			posY = saved.posY;
		}
		gearItems = saved.gearItems;
		bagItems = saved.bagItems;
		equippedWeapon = null;
		// a weapon left from an earlier load is not in this save's list
		if (saved.equippedWeapon != null && gearItems.contains(saved.equippedWeapon)) {
			// The stats were saved with the weapon's bonus in them.
			equippedWeapon = saved.equippedWeapon;
			equippedWeapon.equipped = true;
			equippedWeapon.refreshDescription();
		}
		questCount = 0;
		answeredChoices.clear();
		for (int i = 0; saved.questTriples != null && i < saved.questTriples.size(); i += 3) {
			Quest quest = scene.scriptRunner.questById(((Integer) saved.questTriples.elementAt(i)).intValue());
			if (quest != null) {
				quest.setState((byte) ((Integer) saved.questTriples.elementAt(i + 1)).intValue());
				quest.progress[0] = ((Integer) saved.questTriples.elementAt(i + 2)).intValue();
				quests[questCount++] = quest;
			}
		}
		lives = 1;
		dead = false;
		setState(0);
	}

	public int[] getStats() {
		return properties;
	}

	/** Called when a level starts, after the hero is placed. */
	public void syncState() {
		dead = false;
		alive = true;
		removed = false;
		inCutscene = false;
		velX = velY = 0;
		accelY = GRAVITY;
		properties[18] = 0;
		if (state != 5) {
			setState(0);
		}
	}

	public String getStatsText() {
		long seconds = (canvas.getPlayTime() - playTime) / 1000;
		return "等级  " + getProperty(4) + "&生命  " + getProperty(0) + "/" + getProperty(1) + "&魔法  "
				+ getProperty(2) + "/" + getProperty(3) + "&经验  " + getProperty(10) + "/" + getProperty(11)
				+ "&物理攻击  " + getProperty(5) + "&魔法攻击  " + getProperty(6) + "&防御  " + getProperty(7)
				+ "&暴击  " + getProperty(8) + "%&金钱  " + getProperty(14) + "&阵亡次数  " + getProperty(15)
				+ "&魔法次数  " + getProperty(16) + "&杀敌数  " + getProperty(17) + "&本关金钱  " + getProperty(18)
				+ "&累计金钱  " + getProperty(19) + "&游戏时间  " + seconds / 60 + "分" + seconds % 60 + "秒";
	}

	/** Percent that the equipped weapon's charms of one kind add; a charm's kind is its id / 3. */
	int charmBonus(int kind) {
		int bonus = 0;
		for (int i = 0; equippedWeapon != null && i < equippedWeapon.enchants.size(); i++) {
			Item charm = (Item) equippedWeapon.enchants.elementAt(i);
			if (charm.stats[0] / 3 == kind) {
				bonus += charm.effects[1];
			}
		}
		return bonus;
	}

	/** Defence (7) grows by the charms of resistance. */
	public int getProperty(int idx) {
		int value = super.getProperty(idx);
		return idx == 7 ? value + value * charmBonus(3) / 100 : value;
	}

	/** Attack grows by the charms of attack, of wrath below half HP and of wealth; crit by theirs. */
	public void fillAttackInfo(int[] info) {
		super.fillAttackInfo(info);
		int percent = charmBonus(0) + getProperty(14) / 2000 * charmBonus(7);
		if (getProperty(0) * 2 < getProperty(1)) {
			percent += charmBonus(2);
		}
		info[0] += info[0] * percent / 100;
		if (helper.randomRange(1, 100) <= charmBonus(1)) {
			info[1] = 1;
		}
	}

	public void changeProperty(int idx, int delta, boolean reward) {
		if (reward && delta > 0 && (idx == 10 || idx == 14)) {
			// rewards of experience and money grow by the charms of their kind (6 and 5)
			delta += delta * charmBonus(idx == 10 ? 6 : 5) / 100;
		}
		super.changeProperty(idx, delta, reward);
		if (idx == 14 && delta > 0) {
			properties[18] += delta;
		}
	}

	// ---------------------------------------------------------------- items

	public void equipWeapon(WeaponItem weapon) {
		if (weapon == null) {
			return;
		}
		unequipWeapon(equippedWeapon);
		if (!gearItems.contains(weapon)) {
			gearItems.addElement(weapon);
		}
		equippedWeapon = weapon;
		weapon.equip(this);
	}

	public void unequipWeapon(WeaponItem weapon) {
		if (weapon == null || weapon != equippedWeapon) {
			return;
		}
		weapon.unequip(this);
		equippedWeapon = null;
	}

	public void addWeaponCopy(WeaponItem weapon) {
		gearItems.addElement(Item.create(weapon.stats[0], 1, scene));
	}

	/** Takes a weapon out of the bag (discard or sale). */
	public void removeWeapon(WeaponItem weapon) {
		unequipWeapon(weapon);
		gearItems.removeElement(weapon);
	}

	public Item findItem(Item item) {
		for (int i = 0; i < bagItems.size(); i++) {
			Item held = (Item) bagItems.elementAt(i);
			if (held.stats[0] == item.stats[0]) {
				return held;
			}
		}
		return null;
	}

	public void addItem(Item item) {
		Item held = findItem(item);
		if (held == null) {
			bagItems.addElement(item);
		} else {
			held.addCount(item.count);
		}
	}

	/** Takes count of a held item away; an empty stack leaves the bag. */
	public void removeItems(Item item, int count) {
		item.addCount(-count);
		if (item.count <= 0) {
			bagItems.removeElement(item);
		}
	}

	public void useItem(Item item) {
		if (item.use(this)) {
			bagItems.removeElement(item);
		}
	}

	// ---------------------------------------------------------------- quests

	public int questSlot(int id) {
		for (int i = 0; i < questCount; i++) {
			if (quests[i].id == id) {
				return i;
			}
		}
		return -1;
	}

	/** State of a held quest; a quest not taken reads as 0. */
	public int questStatus(int id) {
		int slot = questSlot(id);
		return slot < 0 ? 0 : quests[slot].state;
	}

	public void acceptQuest(Quest quest) {
		if (quest == null || questSlot(quest.id) >= 0 || questCount >= quests.length) {
			return;
		}
		quest.progress[0] = 0;
		quest.setState((byte) 1);
		quests[questCount++] = quest;
	}

	public void removeQuest(int id) {
		int slot = questSlot(id);
		if (slot < 0) {
			return;
		}
		quests[slot].setState((byte) 0);
		questCount--;
		System.arraycopy(quests, slot + 1, quests, slot, questCount - slot);
		quests[questCount] = null;
	}

	public void recordKill(FightActor victim) {
		for (int i = 0; i < questCount; i++) {
			quests[i].progressTarget(victim.kind, 1);
		}
	}

	// ---------------------------------------------------------------- control

	/** The direction key toward the facing, or away from it. */
	public int getInputKey(boolean forward) {
		return facingLeft == forward ? 4 : 8;
	}

	public void stopMotion() {
		velX = 0;
		if (state == 1) {
			setState(0);
		}
	}

	public void handleTouch(int x, int y) {
		if (y < 160) {
			canvas.keyPressed(-1);
		} else if (x < 80) {
			canvas.keyPressed(-3);
		} else if (x > 160) {
			canvas.keyPressed(-4);
		} else {
			canvas.keyPressed(-5);
		}
	}

	public void setState(int s) {
		super.setState(s);
		setAnim(stateAnims[s]);
		anim.finished = s < 3;
		struck.removeAllElements();
		if (s == 4) {
			// a short while in which no hit lands again
			cooldown = blinkTimer = 20;
		} else if (s == 5) {
			properties[15]++;
		}
	}

	/** The hero's death rewards nobody. */
	public void dropItem() {
	}

	public boolean isIdle() {
		return state != 4 && state != 5 && state != 7 && blinkTimer == 0 && !inCutscene;
	}

	public boolean onCollide(Actor actor, int extra[]) {
		if (!(actor instanceof FightActor)) {
			// a hazard hits as hard as its value
			extra = new int[2];
			actor.copyValueTo(extra);
		}
		if (!isIdle() || !attack(actor, extra)) {
			return false;
		}
		velX = facingSign() * -SPEED;
		return true;
	}

	public void update() {
		stateTime++;
		if (cooldown > 0) {
			cooldown--;
		}
		boolean grounded = isGrounded();
		if (grounded && velY >= 0) {
			velY = 0;
			jumps = 0;
		}
		switch (state) {
		case 0:
		case 1:
		case 2:
			control(grounded);
			break;
		case 3:
		case 6:
			strike();
			if (state == 3 && scene.keyInput.isPressed(getInputKey(false))) {
				setState(7);
				velX = facingSign() * -SPEED * 2;
			} else if (anim.result == -1) {
				setState(0);
			}
			break;
		case 4:
		case 7:
			velX = velX * 3 / 4;
			if (stateTime >= 6) {
				setState(0);
			}
			break;
		case 5:
			velX = 0;
			if (anim.result == -1 || stateTime > 30) {
				dead = true;
				scene.reloadFlag = true;
			}
			break;
		}
		checkLevelUp();
		move();
		clampToCamera(camera.bounds);
		updatePos();
	}

	void control(boolean grounded) {
		// a released direction slows the hero down over a few frames
		velX /= 2;
		if (scene.keyInput.isHeld(4)) {
			velX = -SPEED;
			setFacing(-1);
		} else if (scene.keyInput.isHeld(8)) {
			velX = SPEED;
			setFacing(1);
		}
		walking = velX != 0;
		if (scene.keyInput.isPressed(1) && (grounded || jumps < 2)) {
			// the first jump needs the ground, the second one is made in the air
			jumps = grounded ? 1 : 2;
			velY = JUMP;
			grounded = false;
		}
		if (scene.keyInput.isPressed(0x4000 | 0x80)) {
			setState(3);
		} else if (scene.keyInput.isPressed(0x200) && getProperty(2) >= MAGIC_COST) {
			changeProperty(2, -MAGIC_COST, false);
			properties[16]++;
			setState(6);
			magicAnim = new Animator(scene.getAni(magicSets[weaponLevel()]));
			magicAnim.finished = false;
		} else {
			int next = !grounded ? 2 : walking ? 1 : 0;
			if (next != state) {
				setState(next);
			}
		}
	}

	int weaponLevel() {
		return equippedWeapon == null ? 0 : Math.min(2, equippedWeapon.stats[4] - 1);
	}

	/** Hits every fighter the attack box of this frame reaches, once a swing. */
	void strike() {
		getHitBox(1, scene.rect, true);
		if (scene.rect[2] <= scene.rect[0]) {
			return;
		}
		for (int i = 0; i < scene.activeCount; i++) {
			Actor actor = scene.actors[scene.activeIds[i]];
			if (actor == this || struck.contains(actor) || !actor.canBeHit() && !actor.isIdle()) {
				continue;
			}
			actor.getHitBox(0, scene.boxBuf, true);
			if (GameDrawer.rectsIntersect(scene.rect, scene.boxBuf)) {
				struck.addElement(actor);
				if (!(actor instanceof FightActor)) {
					actor.onCollide(this, null);
				} else if (state == 6) {
					int[] magic = { getProperty(6) * (100 + charmBonus(4)) / 100, 0 };
					((FightActor) actor).attack(this, magic);
				} else {
					((FightActor) actor).attack(this, null);
				}
			}
		}
	}

	public void paint(Graphics g, int x, int y) {
		if (anim == null) {
			return;
		}
		super.paint(g, x, y);
		if (equippedWeapon != null && (state == 3 || state == 0 || state == 1 || state == 2)) {
			if (weaponAnim == null || weaponAnim.frames != scene.getAni(weaponSets[weaponLevel()])) {
				weaponAnim = new Animator(scene.getAni(weaponSets[weaponLevel()]));
			}
			weaponAnim.drawFrame(g, action, canvas.getPlayTime(), x, y, facingLeft ? 2 : 0, anim.finished);
		}
		if (state == 6 && magicAnim != null) {
			magicAnim.drawFrame(g, 0, canvas.getPlayTime(), x, y, facingLeft ? 2 : 0, false);
		}
	}
}
