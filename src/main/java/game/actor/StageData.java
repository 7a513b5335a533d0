package game.actor;

/**
 * The area a fighter works in, from its level record: its spawn point and its second box
 * (altBox), made absolute on the map.
 */
public class StageData {
	public int anchorX;
	public int anchorY;
	// left, top, right, bottom of the area
	public short anchorRect[] = new short[4];
	private Actor owner;

	public StageData(Actor owner) {
		this.owner = owner;
	}

	public void reset() {
		anchorX = owner.prevPosX >> 8;
		anchorY = owner.prevPosY >> 8;
		if (owner.altBox != null) {
			System.arraycopy(owner.altBox, 0, anchorRect, 0, 4);
		}
		owner.offsetBox(anchorRect, anchorX, anchorY);
	}
}
