/*
 * Turns a target point into the top-left scroll position of a 240 by 320 view. It clamps that
 * position first to any locked edge bounds, then to the tile map's pixel size. Callers set the
 * target, optionally fill bounds and edgeLocked, then call update. update snaps or eases
 * scrollX/scrollY, re-centres center and target on the view, writes viewRect and passes the scroll
 * to the tile map. atTopEdge and atBottomEdge report which vertical clamps fired during the last
 * update.
 */
package util;

import game.GameFonts;
import game.GameScene;

/**
 * 跟随目标滚动的摄像机，可在指定边界和地图边缘处锁定，
 * 并可选择平滑移动。
 */
public class Camera implements GameFonts {
	public int centerX = 120;
	public int centerY = 160;
	public int targetX = 120;
	public int targetY = 160;
	public int scrollX;
	public int scrollY;
	public TileMap tileMap;
	private GameScene gameContext;

	public Camera(GameScene gameContext) {
		this.gameContext = gameContext;
		tileMap = gameContext.tileMap;
	}

	/**
	 * Holds left, top, right and bottom of the visible area in map pixels, rewritten on every
	 * update.
	 */
	public short viewRect[] = new short[4];
	public short bounds[] = new short[4];
	/**
	 * Each index pairs with the same index in bounds; an entry clamps the view only while it is
	 * true.
	 */
	public boolean edgeLocked[] = new boolean[4];

	public boolean touched;
	public boolean atBottomEdge;
	public boolean atTopEdge;

	// 根据目标点计算新的滚动位置，先按已锁定的边界限制，再限制在地图范围内；
	// smooth 为 true 时逐步逼近新位置，forceFull 传给地图视图更新。
	public void update(boolean smooth, boolean forceFull) {
		// Both flags are cleared first so they describe only this call.
		atTopEdge = false;
		atBottomEdge = false;
		// Subtracting half the view size puts the target in the middle; a target of (300, 400)
		// gives a scroll of (180, 240).
		int newScrollX = targetX - 120;
		int newScrollY = targetY - 160;
		int oldScrollX = scrollX;

		// 已锁定的边界：bounds 依次为左、上、右、下。
		if (edgeLocked[0] && newScrollX < bounds[0])
			newScrollX = bounds[0];
		// With bounds[2] = 1000, any scroll of 760 or more becomes 761.
		if (edgeLocked[2] && newScrollX >= bounds[2] - 240)
			newScrollX = bounds[2] - 240 + 1;

		if (edgeLocked[1] && newScrollY < bounds[1]) {
			newScrollY = bounds[1];
			atTopEdge = true;
		}

		if (edgeLocked[3] && newScrollY >= bounds[3] - 320) {
			newScrollY = bounds[3] - 320 + 1;
			atBottomEdge = true;
		}

		if (newScrollX < 0) {
			newScrollX = 0;
		}
		// Map clamps run after the edge locks, so the map edge wins where the two disagree; a
		// 480-pixel-wide map caps scrollX at 239.
		if (newScrollX >= tileMap.mapPixelWidth - 240) {
			newScrollX = tileMap.mapPixelWidth - 240 - 1;
		}
		if (newScrollY < 0) {
			newScrollY = 0;
			atTopEdge = true;
		}
		if (newScrollY >= tileMap.mapPixelHeight - 320) {
			newScrollY = tileMap.mapPixelHeight - 320 - 1;
			atBottomEdge = true;
		}

		// 平滑跟随：主轴位移限制在 30 像素内并按比例缩放另一轴，
		// 然后每次只移动一部分。
		if (smooth) {
			int diffX = newScrollX - scrollX;
			int diffY = newScrollY - scrollY;
			int adx = diffX >= 0 ? diffX : -diffX;
			int ady = diffY >= 0 ? diffY : -diffY;
			final int MAX_CAM_STEP = 30;
			if (adx > ady) {
				if (adx > MAX_CAM_STEP) {
					// X 轴主导：限制 X 增量，比例缩放 Y 增量，保持对角线角度。
					int ratio = (diffY << 8) / diffX;
					diffX = diffX > 0 ? MAX_CAM_STEP : -MAX_CAM_STEP;
					diffY = (diffX * ratio) >> 8;
				}
			} else if (adx < ady) {
				if (ady > MAX_CAM_STEP) {
					// Y 轴主导：限制 Y 增量，比例缩放 X 增量。
					int ratio = (diffX << 8) / diffY;
					diffY = diffY > 0 ? MAX_CAM_STEP : -MAX_CAM_STEP;
					diffX = (diffY * ratio) >> 8;
				}
			}
			
			// Gaps of 5 pixels or less close in one step, so X never creeps by halves forever.
			if(Math.abs(diffX)>5){
				scrollX += diffX / 2;
			} else {
				scrollX += diffX;
			}
			// Y moves by half, rounded away from zero, so a 1-pixel Y gap closes. With
			// |diffX| == |diffY|, neither axis is capped.
			scrollY += diffY - diffY / 2;
		} else {
			scrollX = newScrollX;
			scrollY = newScrollY;
		}
		// The target is overwritten with the new centre, so easing toward a point needs setTarget
		// before every update.
		targetX = centerX = scrollX + 120;
		targetY = centerY = scrollY + 160;
		viewRect[0]=(short) scrollX;
		viewRect[1]=(short) scrollY;
		viewRect[2]=(short) (scrollX+240);
		viewRect[3]=(short) (scrollY+320);
		if(tileMap!=null){
			this.tileMap.updateView(scrollX,scrollY,forceFull);
		}
	}

	public void setTarget(int x, int y) {
		targetX = x;
		targetY = y;
	}


	/**
	 * Also clears touched.
	 */
	public void unlockEdges() {
		for (int i = 0; i < edgeLocked.length; ++i) {
			edgeLocked[i] = false;
		}
		touched = false;
	}

	public boolean hasEdgeLock() {
		for (int i = 0; i < edgeLocked.length; ++i) {
			if (edgeLocked[i])
				return true;
		}
		return false;
	}
}
