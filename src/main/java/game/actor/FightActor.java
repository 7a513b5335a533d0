/*
 * Holds the combat stats of fighting actors and applies their rules. Levels raise stats along
 * quadratic curves. Hits cost HP equal to attack minus defence, with a chance of doubling.
 * Entering the death state spawns effect actors, and a death drop gives the player experience, a
 * kill record and random pickups. HP and MP go through setProperty, which keeps them between 0 and
 * their maxima, and every HP change floats its amount as text. The subclasses shown here set their
 * stats by calling gainLevel from init.
 */
package game.actor;

import java.io.DataInputStream;

import game.GameFonts;
import game.MainCanvas;
import game.data.GameConstants;
import game.item.Item;
import game.item.WeaponItem;
import util.GameDrawer;

public class FightActor extends Actor implements GameFonts {
    // 0 hp, 1 max hp, 2 mp, 3 max mp, 4 level, 5 attack, 7 defence, 8 critical chance,
    // 10 experience, 11 experience for next level, 12 experience reward, 13 growth type
    int[] properties = new int[14];
    public WeaponItem equippedWeapon;
    boolean noCounter;
    /**
     * Slot 0 holds the attack value and slot 1 holds 1 for a critical hit; attack() fills it from
     * the attacker.
     */
    public int[] attackInfo = new int[2];
    /**
     * While positive, canAttack() is false, so the actor takes no hits.
     */
    public int cooldown;
    public StageData stageData = new StageData(this);

    public FightActor(int idx, MainCanvas app) {
        super(idx, app);
    }

    public void load(DataInputStream dis) throws Exception {
        super.load(dis);
        stageData.reset();
    }

    /**
     * Spends experience on levels while it covers the next-level cost; with 150 experience and a
     * cost of 100, 50 is left and the level rises by one. The cost is read again each pass because
     * gainLevel may change it.
     */
    protected void checkLevelUp() {
        if (getProperty(4) >= 99) {
            return;
        }
        while (properties[10] > 0
                && properties[10] >= properties[11]) {
            changeProperty(10, -getProperty(11), false);
            gainLevel(properties[4] + 1);
        }
    }

    /**
     * Adds to each stat the difference between its curve at the new and old level, with levels
     * stored from 1 and curves evaluated from 0. For a row of 1, 2, 3 going from level 3 to 4:
     * 3*3+2*3+3 = 18 minus 2*2+2*2+3 = 11 adds 7. A fresh actor has level 0, so the old value
     * evaluates to 0 and the full curve is added. HP and MP are then refilled.
     */
    public void gainLevel(int newLevel) {
        if (getProperty(4) >= 99) {
            return;
        }
        int[][] growth = GameConstants.growthTable[getProperty(13)];
        // Maps each growth row to the property index it raises, with a different table for growth
        // type 0.
        int[] keys = getProperty(13) == 0 ? GameConstants.tierIds : GameConstants.rankThresholds;
        int oldLevel;
        oldLevel = getProperty(4) - 1;
        setProperty(4, newLevel);

        newLevel--;
        for (int i = 0; i < growth.length; i++) {
            int statDiff = evalGrowth(growth, i, newLevel) - evalGrowth(growth, i,
                    oldLevel);
            changeProperty(keys[i], statDiff, false);
        }
        setProperty(0, getProperty(1));
        setProperty(2, getProperty(3));
        if (this == scene.player) {
            scene.jumpText.add("升   级", posX >> 8, (posY >> 8) - 65, 33,
                    0xFFFFFF, 0xFF0000, false, 15, scene, -1);
        }
    }

    /**
     * Returns a*x*x + b*x + c from the row, or 0 for x below 0.
     */
    public int evalGrowth(int[][] growth, int id, int x) {
        if (x < 0) {
            return 0;
        }

        return growth[id][0] * x * x + growth[id][1] * x + growth[id][2];
    }

    public int getProperty(int idx) {
        // An out-of-range index is logged and reads as 0.
        if (idx < 0 || idx >= properties.length) {
            GameDrawer.printDebug("FightActor.getProperty(int index)param error，index =  " + idx, 0);
            return 0;
        }

        return properties[idx];
    }

    public void changeProperty(int idx, int delta, boolean reward) {
        if (idx < 0 || idx >= properties.length) {
            GameDrawer.printDebug("FightActor.changeProperty(int index)param error，index =  " + idx, 0);
        }

        switch (idx) {
            case 0:
                // The last argument is 5 when the most recent attack was critical, otherwise 4.
                scene.jumpText.add(delta + "", this.posX >> 8,
                        (this.posY >> 8) - 50,
                        33,
                        0xFFFFFF, 0xFF0000, false, 15, scene,
                        attackInfo[1] == 0 ? 4 : 5);
                break;

            default:
                break;
        }

        setProperty(idx, this.properties[idx] + delta);
    }

    public void setProperty(int idx, int val) {
        if (idx < 0 || idx >= properties.length) {
            GameDrawer.printDebug("FightActor.setProperty(int index)param error，index =  " + idx, 0);
        }

        // Only HP and MP are clamped; setting HP before raising max HP clips it to the old
        // maximum.
        switch (idx) {
            case 0:
                this.properties[idx] = val;
                clampHp();
                break;

            case 2:
                this.properties[idx] = val;
                clampMp();
                break;
            default:
                this.properties[idx] = val;
                break;
        }
    }

    protected void clampHp() {
        properties[0] = Math.min(properties[1],
                properties[0]);
        properties[0] = Math.max(0, properties[0]);
    }

    protected void clampMp() {
        properties[2] = Math.min(properties[3],
                properties[2]);
        properties[2] = Math.max(0, properties[2]);
    }

    /**
     * attack() checks this on the actor being hit, so dying, removed, cooling-down or zero-HP
     * actors take no damage.
     */
    public boolean canAttack() {
        return (state != 5) && !removed
                && cooldown <= 0
                && getProperty(0) > 0;
    }

    public boolean attack(Actor enemy, int[] tempAttack) {
        if (!canAttack() || (enemy == null && tempAttack == null)) {
            return false;
        }
        int damage;
        if (tempAttack == null) {
            ((FightActor) enemy).fillAttackInfo(attackInfo);
        } else {
            // attackInfo then refers to the caller's array.
            attackInfo = tempAttack;
        }

        // Damage is at least 1, and a critical hit doubles it after defence; attack 20 against
        // defence 8 gives 12, or 24 when critical.
        damage = Math.max(1, attackInfo[0] - getProperty(7));
        if (attackInfo[1] == 1) {
            damage *= 2;
        }
        changeProperty(0, -damage, false);

        if (getProperty(0) <= 0) {
            setState(5);
        } else {
            // A surviving actor turns toward the attacker unless noCounter is set or
            // isBehind(enemy) is true.
            if (enemy != null && !noCounter && !this.isBehind(enemy)) {
                faceTo(enemy);
            }
            setState(4);
        }

        return true;
    }

    public void fillAttackInfo(int[] attackInfos) {
        attackInfos[0] = getProperty(5);
        attackInfos[1] = 0;
        // A critical hit happens when randomRange(1, 100) is at most the critical chance.
        attackInfos[1] = helper.randomRange(1, 100) <= getProperty(8) ? 1 :
                0;
    }

    public void setState(int newState) {
        super.setState(newState);

        if (newState == 5) {
            spawnHitEffects();
        }
    }

    public void spawnHitEffects() {
        // Spawns one to three effects at this position, raised by half the hit-box height; only
        // the first uses animation 0 with its finished flag reset.
        int effectCount = Math.max(1, helper.randomRange(1, 3));
        Actor effectActor;
        int boxHeight;
        for (int i = 0; i < effectCount; i++) {
            effectActor = scene.createActorWithId(-1, scene.getAniId("texiao"));
            if (i == 0) {
                effectActor.setAnim(0);
                effectActor.anim.finished = false;
            } else {
                effectActor.setAnim(5);
            }
            effectActor.posX = this.posX;
            getHitBox(0, scene.rectBuf, false);
            boxHeight = scene.rectBuf[3] - scene.rectBuf[1];

            effectActor.posY = this.posY - ((boxHeight / 2) << 8);
        }
    }

    public void dropItem() {
        super.dropItem();

        // Actors that cannot be hit give no reward.
        if (!canBeHit()) {
            return;
        }

        Hero player = scene.player;
        int delta;
        int roll;
        int count;

        delta = properties[12];

        // The experience is added without calling checkLevelUp here.
        player.changeProperty(10, delta, true);

        if (player.equippedWeapon != null) {
            player.equippedWeapon.addExperience(1);
        }
        player.changeProperty(17, 1, false);

        player.recordKill(this);

        ItemPickup pick;
        roll = scene.helper.randomRange(1, 100);

        // The roll picks the drop: 1 to 2 gives item 11, 3 to 5 item 9, 6 to 35 coins, and higher
        // gives nothing.
        if (roll <= 5) {
            pick = (ItemPickup) scene.createExActor(11);
            Item item;

            if (roll <= 2) {
                item = Item.create(11, 1, scene);
            } else {
                item = Item.create(9, 1, scene);
            }

            pick.setAnim(item.stats[1]);
            pick.setState(6);
            pick.posX = this.posX;
            pick.posY = this.posY;
            pick.item = item;
        } else if (roll <= 35) {
            // One coin per two levels plus one, capped at 5; level 4 gives 3 coins and level 10
            // gives 5.
            count = Math.min((getProperty(4) / 2) + 1, 5);

            for (int i = 0; i < count; i++) {
                pick = (ItemPickup) scene.createExActor(11);
                pick.setState(6);

                if (i < count) {
                    pick.setAnim(9);
                    pick.money = 25;
                } else {
                    pick.setAnim(8);
                    pick.money = 1;
                }

                pick.posX = this.posX;
                pick.posY = this.posY;
                // Coins burst out at -6 to 6 pixels per tick horizontally and -10 to -8
                // vertically, and accelY 512 pulls them back at 2 pixels per tick squared.
                pick.velX = scene.helper.randomRange(-6, 6) << 8;
                pick.velY = scene.helper.randomRange(-10, -8) << 8;
                pick.accelY = 512;
            }

            // Even levels add two pickups with money 50.
            if (getProperty(4) % 2 == 0) {
                count = 2;

                for (int i = 0; i < count; i++) {
                    pick = (ItemPickup) scene.createExActor(11);
                    pick.setState(6);
                    pick.setAnim(10);
                    pick.money = 50;
                    pick.posX = this.posX;
                    pick.posY = this.posY;
                    pick.velX = scene.helper.randomRange(-6, 6) << 8;
                    pick.velY = scene.helper.randomRange(-10, -8) << 8;
                    pick.accelY = 512;
                }
            }
        }
    }

    public boolean canBeHit() {
        return true;
    }

    public boolean isActive() {
        return !removed;
    }

    public void copyStatsFrom(FightActor from, boolean isRead) {
        if (from == null) {
            return;
        }

        // Reads the source's stats into this actor.
        copyStats(from.properties, isRead);
    }

    /**
     * isRead copies stats into properties, so stats may hold at most 14 values. Otherwise all 14
     * are written out and stats needs room for them. Null is ignored.
     */
    public void copyStats(int[] stats, boolean isRead) {
        if (stats == null) {
            return;
        }

        if (isRead) {
            System.arraycopy(stats, 0, this.properties, 0, stats.length);
        } else {
            System.arraycopy(this.properties, 0, stats, 0, properties.length);
        }
    }
}
