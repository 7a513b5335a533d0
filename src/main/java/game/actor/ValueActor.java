/*
 * Actor that stores the first initData value in loadState and hands it out through copyValueTo,
 * while each tick runs the base update and then its trigger check.
 */
package game.actor;

import game.MainCanvas;

public class ValueActor extends Actor {

	int value;

	public ValueActor(int index, MainCanvas canvas) {
		super(index, canvas);
	}

	@Override
	public void update() {
		super.update();
		checkTrigger();
	}
	
	@Override
	public void loadState() {
		value = initData[0];
		initData = null;
	}
	
	@Override
	public void copyValueTo(int[] out) {
		out[0] = value;
	}
}
