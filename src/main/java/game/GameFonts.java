package game;

import javax.microedition.lcdui.Font;

public interface GameFonts {
	// The font dialog text is wrapped and measured with.
	Font smallFont = Font.getFont(0, 0, 8);
}
