package game;

import javax.microedition.lcdui.Font;

public interface GameFonts {
	// The font dialog text is wrapped and measured with.
	Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}
