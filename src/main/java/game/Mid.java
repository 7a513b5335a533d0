/*
 * MIDlet entry point that puts the game's single MainCanvas on the display.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Mid extends MIDlet {
	private MainCanvas canvas;

	protected void startApp() {
		// startApp can run again on resume, so the existing canvas is reused.
		if (this.canvas == null) {
			this.canvas = new MainCanvas(this);
		}
		Display.getDisplay(this).setCurrent(this.canvas);
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}
}
