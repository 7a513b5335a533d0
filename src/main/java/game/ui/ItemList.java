/*
 * Keeps a paged list for one of twelve menu categories, filled from the player, the scene or fixed
 * text tables, showing pageSizes[category] rows at a time. The selected entry is items[page +
 * cursor]: page is the index of the first visible entry and cursor the row within that window.
 * setCategory stores the old category's page and cursor in a static table, restores or resets them
 * for the new one, rebuilds the entries and zeroes the touch area until setArea is called again.
 */
package game.ui;

import game.GameScene;
import game.GameText;
import game.actor.Hero;

import java.util.Vector;

import util.GameDrawer;

public class ItemList implements GameText {
	GameScene owner;
	/**
	 * Visible rows for each of the twelve categories.
	 */
	public static final byte[] pageSizes = { 2, 2, 2, 4, 4, 4, 4, 4, 4, 5, 2, 4 };
	/**
	 * Static, so saved positions are shared by every ItemList.
	 */
	private static byte[][] savedCursors = new byte[12][2];
	private int category, page, cursor;
	private Vector items = new Vector();
	public int areaX, areaY, cellWidth, cellHeight, rowGap;
	public boolean active;
	public int initialCursor;

	public ItemList(GameScene owner) {
		this.owner = owner;
	}

	private void rebuildItems() {
		items.removeAllElements();
		String[] names = null;
		Hero player = owner.player;
		ItemMenuScreen pauseMenu;

		switch (category) {
		case 0:
			for (int i = 0; i < player.gearItems.size(); i++)
				items.addElement(player.gearItems.elementAt(i));
			break;
		case 1:
			for (int k = 0; k < itemActionItems.length; k++)
				items.addElement(itemActionItems[k]);
			break;
		case 2:
			items.addElement(itemActionItems[0]);
			items.addElement(itemActionItems[2]);
			break;
		case 3:
			for (int i = 0; i < player.bagItems.size(); i++)
				items.addElement(player.bagItems.elementAt(i));
			break;
		case 4:
			for (int k = 0; k < useItemActions.length; k++)
				items.addElement(useItemActions[k]);
			break;
		case 5:
			for (int s = 0; s < owner.charms.length; s++) {
				items.addElement(owner.charms[s]);
			}
			break;
		case 6:
			for (int i = 0; i < owner.charms.length; i++) {
				if (owner.charms[i].unlocked)
					items.addElement(owner.charms[i]);
			}
			break;
		case 7:
			for (int i = 0; i < owner.items.length; i++)
				items.addElement(owner.items[i]);
			break;
		// Gear without the equipped weapon, then the bag.
		case 8:
			for (int i = 0; i < player.gearItems.size(); i++) {
				if (player.gearItems.elementAt(i) != player.equippedWeapon)
					items.addElement(player.gearItems.elementAt(i));
			}
			for (int i = 0; i < player.bagItems.size(); i++)
				items.addElement(player.bagItems.elementAt(i));
			break;
		case 9:
			pauseMenu = owner.host.pauseMenu;

			names = pauseMenuItems;
			for (int i = 0; i < names.length; i++) {
				items.addElement(names[i]);
			}
			break;
		case 10:
			for (int i = 0; i < soundToggleItems.length; i++) {
				pauseMenu = owner.host.pauseMenu;
				items.addElement(soundToggleItems[i]);
			}
			break;
		case 11:
			// Only quests in state 1 or 2; null slots are skipped.
			for (int i = 0; i < owner.player.quests.length; i++) {
				if (owner.player.quests[i] != null
						&& (owner.player.quests[i].state == 2 || owner.player.quests[i].state == 1)) {
					items.addElement(owner.player.quests[i]);
				}
			}
			break;
		}
		// A saved or reset position may point past the new, shorter list, so it is pulled back
		// here.
		clampCursor();
	}

	public boolean moveCursor() {
		if (!active || items.size() <= 0)
			return false;
		int oldPage = page;
		int oldCursor = cursor;
		// Up moves the cursor within the window, and once at the top row scrolls the window by one
		// entry.
		if (owner.keyInput.isPressed(1)) {
			if (cursor > 0)
				cursor--;
			else if (page > 0)
				page--;
		} else if (owner.keyInput
				.isPressed(2)) {
			// Down scrolls once the cursor is on the last visible row, while entries remain below:
			// 6 entries with 4 rows let page reach 2.
			if (cursor < pageSizes[category] - 1 && cursor < getCount() - 1)
				cursor++;
			else if (page < items.size() - pageSizes[category])
				page++;
		}
		// Reports a move only if page or cursor changed and there is more than one entry.
		return items.size() > 1 && (oldPage != page || oldCursor != cursor);
	}

	public void setCategory(int newCategory, boolean useDefault) {
		active = true;
		// The old category's position is stored as bytes before category changes.
		savedCursors[category][0] = (byte) page;
		savedCursors[category][1] = (byte) cursor;

		category = (byte) newCategory;

		if (useDefault) {
			resetCursor();
		} else {
			page = savedCursors[category][0];
			cursor = savedCursors[category][1];
		}

		rebuildItems();
		resetArea();
	}

	private void clampCursor() {
		if (page < 0)
			page = 0;
		if (cursor < 0)
			cursor = 0;
		// At or past the last entry the window is pinned to the end: 10 entries with 4 rows give
		// page 6, cursor 3; 3 entries give page 0, cursor 2; an empty list gives 0, 0.
		if (page + cursor >= items.size() - 1) {
			page = Math.max(items.size() - pageSizes[category], 0);
			cursor = Math.max(items.size() - page - 1, 0);
		}
	}

	public Object getSelected() {
		if (getCount() > 0) {
			return items.elementAt(page + cursor);
		}
		return null;
	}

	public void resetCursor() {
		if (!active || items.size() <= 0)
			return;
		page = 0;
		cursor = 0;
		cursor = initialCursor;
	}

	public int getAbsoluteIndex() {
		return page + cursor;
	}

	public int getPage() {
		return page;
	}

	public int getCursor() {
		return cursor;
	}

	public void setCursor(int cursor) {
		if (!active || items.size() <= 0)
			return;
		// A row outside the window or past the last entry leaves the cursor unchanged.
		if (cursor < 0 || cursor >= pageSizes[category]
				|| page + cursor >= getCount()) {
			System.out.println("ItemList.setCursorIndex(cursor),cursor outOfRange ,cursor = "
					+ cursor);
			return;
		}
		this.cursor = cursor;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int index) {
		if (index < 0 || index >= getCount()) {
			System.out.println("List.elementAt(index), index illegal,index = "
					+ index);
			return null;
		}
		return items.elementAt(index);
	}

	public void setArea(int x, int y, int width, int height, int gap) {
		this.areaX = x;
		this.areaY = y;
		this.cellWidth = width;
		this.cellHeight = height;
		this.rowGap = gap;
	}

	public void resetArea() {
		rowGap = (cellHeight = cellWidth = areaY = areaX = 0);
	}

	public boolean handleClick(int x, int y) {
		if (!active || x < 0 || y < 0 || items.size() <= 0)
			return false;
		// Row i spans from areaY + i*(cellHeight + rowGap) down by cellHeight; the first row
		// containing the point wins.
		int visibleRows = Math.min(pageSizes[category], items.size());
		int selected;
		for (selected = 0; selected < visibleRows; selected++) {
			int cellY = areaY + selected * (cellHeight + rowGap);
			if (GameDrawer.pointInRect(areaX, cellY, areaX + cellWidth, cellY
					+ cellHeight, x, y))
				break;
		}
		if (selected == visibleRows)
			return false;
		// A tap on the row already selected is forwarded as key 5 and reports no move.
		if (selected == cursor) {
			owner.host.keyPressed(5);
			return false;
		}
		setCursor(selected);
		return true;
	}
}
