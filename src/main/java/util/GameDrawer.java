/*
 * Shared drawing and maths helpers: resource loading from /bin/ on the classpath, wrapping of
 * styled text, image-strip numbers, framed boxes, outlined text, fixed-point trigonometry and
 * rectangle tests. Instance fields cache the digit and frame images. The first draw that needs an
 * image loads it, and later draws reuse it. Angles are in 256ths of a turn with 12-bit fixed-point
 * tables. angleOf inverts through a tangent table, while cosScaled and sinScaled fold any angle
 * into one quadrant before looking it up.
 */
package util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import game.GameFonts;
import game.GameScene;
import game.MainCanvas;
import game.ui.ItemMenuScreen;
import util.animation.AnimationSet;
import util.script.RichText;

/**
 * 通用绘图与工具类。
 *
 * 提供资源加载（图片和动画）、字符串换行、数字渲染、边框绘制、定点三角函数
 * 以及几何运算等功能。
 */
public class GameDrawer implements GameFonts {
	Image redNumImage;
	Image whiteNumImage;
	Image greenNumImage;
	Image coinNumImage;
	Image attNumImage;
	Image criNumImage;
	Image hurtNumImage;
	int digitWidth;
	int digitHeight;

	Random random = new Random();

	/**
	 * The clip is left at this rectangle, so later drawing elsewhere must set its own clip.
	 */
	public void fillRect(Graphics g, int color, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	// 以 100 字节为块读取 /bin/ 下的资源，返回完整字节数组；失败时返回 null。
	public static byte[] readResourceBytes(String path) {
		// A missing resource gives a null stream, the read then throws, and the catch returns
		// null.
		try {
			DataInputStream in = new DataInputStream("".getClass()
					.getResourceAsStream("/bin/" + path));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[100];
			int len = 0;
			len = in.read(buf);
			while (len != -1) {
				out.write(buf, 0, len);
				len = in.read(buf);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static AnimationSet loadAnimation(String path) {
		AnimationSet as = null;
		// The .ajo suffix is appended here; a missing file or a parse error both give null.
		byte[] databytes = readResourceBytes(path + ".ajo");
		try {
			if (databytes != null)
				as = new AnimationSet(databytes, 0, true);
		} catch (Exception e) {
		    e.printStackTrace();
		    System.out.print("!!>>" + path + "create ajo  error " + e.toString());
			as = null;
		}
		return as;
	}

	public static Image loadImage(String path) {
		try {
			return Image.createImage("/bin/" + path);
		} catch (IOException e) {
			System.out.println("!!! image " + path +"  can not found ");
			e.printStackTrace();
			return null;
		}
	}

	public static void printDebug(String str, int mode) {
		if (mode != 1) {
			return;
		}
		System.out.println(str);
	}


	/**
	 * Digits are weighted from the right by powers of 16. Only lowercase a to f map to 10 to 15,
	 * and every other character adds its code minus 48 times its weight. For example, "1f" gives
	 * 15 + 1 * 16 = 31.
	 */
	public static int parseHex(String str) {
		int res = 0;
		for (int i = str.length() - 1; i >= 0; --i) {
			switch (str.charAt(i)) {
			case 'a':
				res += 10 * power(16, str.length() - i - 1);
				break;
			case 'b':
				res += 11 * power(16, str.length() - i - 1);
				break;
			case 'c':
				res += 12 * power(16, str.length() - i - 1);
				break;
			case 'd':
				res += 13 * power(16, str.length() - i - 1);
				break;
			case 'e':
				res += 14 * power(16, str.length() - i - 1);
				break;
			case 'f':
				res += 15 * power(16, str.length() - i - 1);
				break;
			default:
				res += (str.charAt(i) - 48) * power(16,
						str.length() - i - 1);
				break;
			}
		}
		return res;
	}

	/**
	 * Any exponent below 1 other than 0 returns base, because the loop never runs. For example, power(16,
	 * 2) = 256.
	 */
	public static int power(int base, int exponent) {
		if (exponent == 0) {
			return 1;
		}
		int res = base;
		for (int i = 0; i < exponent - 1; ++i) {
			res *= base;
		}
		return res;
	}


	public static InputStream toInputStream(byte[] data) {
		try {
			return new ByteArrayInputStream(data);
		} catch (Exception e) {
			return null;
		}
	}

	public static DataInputStream toDataInputStream(byte[] data) {
		return new DataInputStream(toInputStream(data));
	}

	/**
	 * Accepts only ASCII A to Z and a to z.
	 */
	public static boolean isLetter(char ch) {
		if ((ch >= 65 && ch <= 90) || (ch >= 97 && ch <= 122)) {
			return true;
		}
		return false;
	}

		/**
		 * Greedy wrapping that sums per-character widths. When character i would overflow width,
		 * the line is cut at wordStart if a word is open, otherwise at i, so words move whole to
		 * the next line. A word opens at a non-letter followed by a letter, and apostrophes and
		 * hyphens count as part of the word. Any exception gives null.
		 */
		public Vector wrapText(RichText str, Font font, int width, int maxHeight,
				GameScene scene) {
		Vector result = null;
		try {
			result = new Vector(0, 1);
			
			String string = str.text;

			int lineStartIndex = 0;

			int currentlineWidth = 0;
			boolean isWord = false;
			int wordStart = 0;
			int wordWidth = 0;
			char leadWord = ' ';
			for (int i = 0; i < string.length(); i++) {
				// The last character skips word tracking because there is no following character
				// to test. charAt(i - 1) is reached only while isWord is true, which cannot happen
				// at i = 0.
				if (i < string.length() - 1) {
					char subChar = string.charAt(i);
					
					if (isWord && isLetter(string.charAt(i - 1))
							&& !isLetter(subChar) && subChar != '\''
							&& subChar != '-') {
						isWord = false;
					}
					if (!isWord && !isLetter(subChar) && subChar != '\''
							&& subChar != '-'
							&& isLetter(string.charAt(i + 1))) {
						isWord = true;
						wordStart = i;
					}

				}

				if (currentlineWidth
						+ font.stringWidth(string.substring(i, i + 1)) > width) {
					// Cutting at wordStart keeps the separator before the word at the head of the
					// next line.
					int endIndex = isWord ? wordStart : i;
					RichText lineStr = new RichText(string.substring(lineStartIndex,
							endIndex), maxHeight, scene);
					lineStr.charStyles = new int[endIndex - lineStartIndex + 1];
					System.arraycopy(str.charStyles, lineStartIndex,
							lineStr.charStyles, 0, endIndex - lineStartIndex + 1);
					result.addElement(lineStr);
					// The new line's width starts with the character at endIndex.
					currentlineWidth = font.stringWidth(string
							.substring(endIndex, endIndex + 1));

					lineStartIndex = endIndex;
					// Setting i back to endIndex and letting the loop's increment follow resumes
					// scanning just after that already-counted character.
					i = endIndex;
					isWord = false;

				} else {
					currentlineWidth += font.stringWidth(string.substring(i, i + 1));
				}
			}
			// Whatever text remains after the last cut becomes the final line; this constructor
			// takes no maxHeight.
			RichText lineStr = new RichText(string.substring(lineStartIndex,
					string.length()), scene);
			lineStr.charStyles = new int[string.length() - lineStartIndex];
			System.arraycopy(str.charStyles, lineStartIndex, lineStr.charStyles,
					0, string.length() - lineStartIndex);
			result.addElement(lineStr);
			return result;

		} catch (Exception e) {
			System.out.println("trim string error :"+e.toString());
			return null;
		}

	}

	/**
	 * Copies the wrapped lines into an array, or returns null when wrapping failed.
	 */
	public RichText[] wrapTextArray(RichText str, Font font, int width, int maxHeight,
			GameScene scene) {
		Vector textWordStyles = wrapText(str, font, width, maxHeight,
				scene);
		if (textWordStyles != null) {
			RichText[] txt = new RichText[textWordStyles.size()];
			for (int i = 0; i < textWordStyles.size(); i++) {
				txt[i] = (RichText) textWordStyles.elementAt(i);
			}
			return txt;
		}
		return null;
	}

	// 轴对齐矩形相交检测，矩形格式为 {left, top, right, bottom}。
	public static boolean rectsIntersect(short[] r1, short[] r2) {
	    // 宽度为零的矩形永不相交
	    
	    if (r1[0] == r1[2] || r2[0] == r2[2]) {
	        return false;
	    }
	    // Edges are inclusive, so rectangles that only touch count as intersecting.
	    return r1[0] <= r2[2] && r1[2] >= r2[0] && r1[1] <= r2[3]
	            && r1[3] >= r2[1];
	}

	/**
	 * Right and bottom edges are inclusive.
	 */
	public static boolean rectContains(short[] r1, int x, int y) {
		return x >= r1[0] && x <= r1[2] && y >= r1[1] && y <= r1[3];
	}

	public static boolean pointInRect(int left, int top, int right,
			int bottom, int px, int py) {
		return px >= left && px <= right && py >= top && py <= bottom;
	}

	/**
	 * Both ends are included; randomRange(3, 5) takes the absolute value modulo 3 and adds 3.
	 */
	public int randomRange(int min, int max) {
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}


	// 沿直线段以 8 位定点步进，检查途经地块是否带有阻挡标志。
	public boolean isPathClear(int startX, int startY, int endX, int endY,
			TileMap map) {
		int dx = endX - startX;
		int dy = endY - startY;

		// Sampling every half tile: dx = 100 with tileW = 16 spans 6 tiles, giving 12 steps. The
		// start point itself is never tested.
		int steps = Math.max(Math.abs(dx / map.tileW), Math.abs(dy / map.tileH)) << 1;
		if (steps < 1) {
			steps = 1;
		}

		// Increments are 8-bit fixed point, so short steps still advance; 100 pixels over 12 steps
		// is 2133 per step.
		int incX = (dx << 8) / steps;
		int incY = (dy << 8) / steps;

		int curX = startX << 8;
		int curY = startY << 8;

		for (int i = 0; i < steps; i++) {
			curX += incX;
			curY += incY;

			if (map.hasFlag(map.tileAtPixel(curX >> 8, curY >> 8),
					655362)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Set while drawShadowText has shifted the translation, so the shift is undone once.
	 */
	public static boolean translated = false;

	// 绘制带描边的字符串；shadow < 0 时不绘制描边。
	// useBmpFont 为 true 时使用位图字体绘制。
	public static void drawShadowText(Graphics g, String str, int x, int y, int align,
			int color, int shadow, boolean useBmpFont) {
		if (useBmpFont) {

			// The current translation is folded into x and y before shifting by the menu offsets.
			// The shift is reversed by the matching opposite amount after drawing.
			if (g.getTranslateX() > 0) {
				translated = true;
				x += g.getTranslateX();
				y += g.getTranslateY();
				g.translate(Math.min(-ItemMenuScreen.offsetX, 0), Math.min(
						-ItemMenuScreen.offsetY, 0));
			}
			// ORing 0xFF000000 forces full alpha onto the RGB colours.
			MainCanvas.font.setColor(0xFF000000 | color);
			if (shadow >= 0) {
				MainCanvas.font.setShadowColor(0xFF000000 | shadow);
			}
			MainCanvas.font.drawString(g, str, x, y, align);
			MainCanvas.font.resetColors();
			
				if (translated) {
					g.translate(Math.max(ItemMenuScreen.offsetX, 0), Math.max(ItemMenuScreen.offsetY, 0));
				    translated = false;
				}
			
			return;
		}
		// Four copies one pixel off diagonally form the outline, drawn before the main text so
		// that it stays on top.
		if (shadow >= 0) {
			g.setColor(shadow);
			g.drawString(str, x - 1, y - 1, align);
			g.drawString(str, x - 1, y + 1, align);
			g.drawString(str, x + 1, y - 1, align);
			g.drawString(str, x + 1, y + 1, align);
		}
		g.setColor(color);
		g.drawString(str, x, y, align);

	}


	// 无需 `sqrt` 的 `sqrt(dx*dx+dy*dy)` 近似值：`|.| + |.| - min/2 - min/4 + min/8`。
	public static int approxMagnitude(int dx, int dy) {
		// For (3, 4) this gives 7 - 1 - 0 + 0 = 6; for (100, 100) it gives 200 - 50 - 25 + 12 =
		// 137.
		int ax = dx >= 0 ? dx : -dx;
		int ay = dy >= 0 ? dy : -dy;
		int minXY = ax > ay ? ay : ax;
		return ax + ay - (minXY >> 1) - (minXY >> 2) + (minXY >> 3);
	}

	// 返回把圆周分为 256 份的角度，128 对应 PI。
	// 先在八分之一圆内查表，再按象限换算。
	public int angleOf(int dx, int dy) {
		// A zero vector has no direction and returns 0.
		if (dx == 0 && dy == 0) {
			return 0;
		}
		int a = dx >= 0 ? dx : -dx;
		int b = dy >= 0 ? dy : -dy;
		int angle;
		// Dividing the smaller side by the larger keeps the ratio at or below 1, within the table;
		// otherwise 64 minus the lookup gives the complement. For (10, 10) the ratio is 4096,
		// which maps to index 32.
		if (a >= b) {
			angle = findArcIndex((b << fixedShift) / a);
		} else {
			angle = 64 - findArcIndex((a << fixedShift) / b);
		}
		// Quadrants follow the signs: x positive and y negative gives 256 - angle, and x negative
		// and y positive gives 128 - angle.
		if (dx >= 0) {
			return dy >= 0 ? angle : 256 - angle;
		} else {
			return dy >= 0 ? 128 - angle : 128 + angle;
		}
	}

	// 定点正切表（0 到 45 度），用于反正切查找。
	short arcTable[] = { 0, 100, 201, 302, 403, 505, 607, 710, 814, 919,
			1025, 1133, 1242, 1353, 1465, 1580, 1696, 1815, 1937, 2061, 2189,
			2320, 2455, 2593, 2736, 2884, 3037, 3196, 3361, 3533, 3712, 3899,
			4095 };

	// 二分查找与给定正切值最接近的表索引。
	int findArcIndex(int tan) {
		// Five halving passes narrow lo and hi around tan. The closer of the two wins; a tan of
		// 4096 ends with lo 31 and hi 32 and picks 32.
		int lo = 0, hi = 32, mid = 16, step = 16;
		while (step > 0) {
			step >>= 1;
			if (arcTable[mid] > tan) {
				hi = mid;
				mid -= step;
			} else {
				lo = mid;
				mid += step;
			}
		}

		return arcTable[hi] - tan < tan - arcTable[lo] ? hi : lo;
	}

	/**
	 * The angle is in 256ths of a turn, valid 0..256. It folds into 0..64 for the lookup, and
	 * the result is negated for 64 < angle < 192. For example, cosScaled(100, 128) = -100.
	 */
	public int cosScaled(int radius, int angle) {
		int folded = angle;
		if (folded >= 128)
			folded = 256 - folded;
		if (folded > 64)
			folded = 128 - folded;

		// Scales by the table entry and drops 12 bits; radius 100 at angle 0 gives 100 * 4096 >>
		// 12 = 100.
		int result = (radius * cosTable[folded]) >> fixedShift;
		return (angle > 64 && angle < 192) ? -result : result;
	}

	/**
	 * Holds 65 entries for angles 0 to 64, a quarter turn, with 4096 standing for 1.
	 */
	short sinTable[] = {
			0, 100, 200, 301, 401, 501, 601, 700, 799, 897, 995, 1092, 1189,
			1284, 1379, 1474, 1567, 1659, 1751, 1841, 1930, 2018, 2105, 2191,
			2275, 2358, 2439, 2519, 2598, 2675, 2750, 2824, 2896, 2966, 3034,
			3101, 3166, 3229, 3289, 3348, 3405, 3460, 3513, 3563, 3612, 3658,
			3702, 3744, 3784, 3821, 3856, 3889, 3919, 3947, 3973, 3996, 4017,
			4035, 4051, 4065, 4076, 4084, 4091, 4094, 4096 };

	/**
	 * Holds the same values as sinTable in reverse order.
	 */
	short cosTable[] = {

			4096, 4094, 4091, 4084, 4076, 4065, 4051, 4035, 4017, 3996, 3973,
			3947, 3919, 3889, 3856, 3821, 3784, 3744, 3702, 3658, 3612, 3563,
			3513, 3460, 3405, 3348, 3289, 3229, 3166, 3101, 3034, 2966, 2896,
			2824, 2750, 2675, 2598, 2519, 2439, 2358, 2275, 2191, 2105, 2018,
			1930, 1841, 1751, 1659, 1567, 1474, 1379, 1284, 1189, 1092, 995,
			897, 799, 700, 601, 501, 401, 301, 200, 100, 0
	};
	/**
	 * 12 bits, so 1 << 12 = 4096 is the unit of both tables.
	 */
	int fixedShift = 12;

	/**
	 * Folds the angle the same way as cosScaled; angle 96 folds to 32 and gives radius * 2896 >>
	 * 12.
	 */
	public int sinScaled(int radius, int angle) {
		int folded = angle;
		if (folded >= 128)
			folded = 256 - folded;
		if (folded > 64)
			folded = 128 - folded;

		int result = (radius * sinTable[folded]) >> fixedShift;
		// Negative only for angle above 128. For example, sinScaled(100, 192) = -100.
		return angle <= 128 ? result : -result;
	}

	// 图片数字渲染器：按字符裁剪数字条图片逐个绘制，
	// 支持水平居中与垂直居中，多种数字样式。
	public void drawNumber(Graphics g, String str, int x, int y, int style,
			int align) {
		Image digitImage = null;
		int preClipX = g.getClipX();
		int preClipY = g.getClipY();
		int preClipW = g.getClipWidth();
		int preClipH = g.getClipHeight();

		int framecount = 13;
		switch (style) {
		case 0:
			if (whiteNumImage == null)
				whiteNumImage = loadImage("numWhite.png");
			digitImage = whiteNumImage;
			break;
		case 1:
			if (redNumImage == null)
				redNumImage = loadImage("numRed.png");
			digitImage = redNumImage;
			break;
		case 2:
			if (greenNumImage == null)
				greenNumImage = loadImage("numGreen.png");
			digitImage = greenNumImage;
			break;
		case 3:
			if (coinNumImage == null)
				coinNumImage = loadImage("numCoin.png");
			digitImage = coinNumImage;
			framecount = 10;
			break;
		case 4:
			if (attNumImage == null)
				attNumImage = loadImage("numAtt.png");
			digitImage = attNumImage;
			framecount = 10;
			break;
		case 5:
			if (criNumImage == null)
				criNumImage = loadImage("numCri.png");
			digitImage = criNumImage;
			framecount = 10;
			break;
		case 6:
			if (hurtNumImage == null)
				hurtNumImage = loadImage("numHurt.png");
			digitImage = hurtNumImage;
			framecount = 10;
			break;	
		}

		// These fields are overwritten on every call, so they describe the last style drawn.
		digitWidth = digitImage.getWidth() / framecount;
		digitHeight = digitImage.getHeight();

		// Centring moves x left by half the total string width.
		if ((align & Graphics.HCENTER) != 0)
			x -= str.length() * digitWidth / 2;

		if ((align & Graphics.VCENTER) != 0)
			y -= digitHeight / 2;

		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			g.setClip(x + i * digitWidth, y, digitWidth, digitHeight);
			if (c >= 48 && c <= 57) {
				g.drawImage(digitImage,
						x + (i - (c - 48)) * digitWidth, y,
						0);
			} else if (c == '+') {
				g.drawImage(digitImage, x + (i - 10) * digitWidth, y,
						0);
			} else if (c == '-') {
				g.drawImage(digitImage, x + (i - 11) * digitWidth, y,
						0);
			} else if (c == '/') {
				g.drawImage(digitImage, x + (i - 12) * digitWidth, y,
						0);
			}
		}
		// Restores the caller's clip, which the per-cell clipping replaced.
		g.setClip(preClipX, preClipY, preClipW, preClipH);
	}

	// 边框绘制：四角使用角图（经翻转/旋转），四边平铺横向与纵向边图。
	public void drawBox(Graphics g, int x, int y, int width, int height,
			int fillColor) {

		int preClipX = g.getClipX();
		int preClipY = g.getClipY();
		int preClipW = g.getClipWidth();
		int preClipH = g.getClipHeight();
		loadFrameImages();

		g.setClip(x, y, width, height);

		// A negative fillColor leaves the box interior undrawn.
		if (fillColor >= 0) {
			g.setColor(fillColor);
			g.fillRect(x, y, width, height);
		}

		g.setClip(x, y, width, height);
		// The horizontal-edge clip stops one corner width short of the right side so the tiles do
		// not cover that corner. The bottom edge uses boxH as stored, and the top edge uses it
		// rotated 180.
		g.setClip(x, y, width - cornerImage.getWidth(), height);
		// Adding one tile covers the remainder left by integer division; the clip trims the
		// overhang.
		for (int i = 0; i < (width - cornerImage.getWidth() * 2)
				/ boxHImage.getWidth() + 1; i++) {
			g.drawImage(boxHImage, x + cornerImage.getWidth() + boxHImage.getWidth()
					* i, y + height, Graphics.BOTTOM | Graphics.LEFT);
			g.drawRegion(boxHImage, 0, 0, boxHImage.getWidth(),
					boxHImage.getHeight(), Sprite.TRANS_ROT180, x
							+ cornerImage.getWidth() + boxHImage.getWidth()* i, y,
					Graphics.TOP | Graphics.LEFT);

		}

		// The vertical-edge clip stops one corner height short of the bottom for the same reason.
		g.setClip(x, y, width, height - cornerImage.getHeight());

		for (int i = 0; i < (height - cornerImage.getHeight() * 2)
				/ boxVImage.getHeight() + 1; i++) {
			g.drawImage(boxVImage, x, y + cornerImage.getHeight() + boxVImage.getHeight()
					* i, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(boxVImage, 0, 0, boxVImage.getWidth(),
					boxVImage.getHeight(), Sprite.TRANS_ROT180, x + width, y
							+ cornerImage.getHeight() + boxVImage.getHeight() * i,
					Graphics.TOP | Graphics.RIGHT);
		}

		g.setClip(x, y, width, height);

		// Each corner is one image shown in a different orientation: top-left mirrored and
		// rotated, bottom-left plain, top-right rotated, bottom-right mirrored.
		g.drawRegion(cornerImage, 0, 0, cornerImage.getWidth(), cornerImage
				.getHeight(), Sprite.TRANS_MIRROR_ROT180, x, y, Graphics.TOP
				| Graphics.LEFT);
		g.drawImage(cornerImage, x, y + height, Graphics.BOTTOM
				| Graphics.LEFT);

		g.drawRegion(cornerImage, 0, 0, cornerImage.getWidth(), cornerImage
				.getHeight(), Sprite.TRANS_ROT180, x + width, y,
				Graphics.TOP | Graphics.RIGHT);

		g.drawRegion(cornerImage, 0, 0, cornerImage.getWidth(), cornerImage
				.getHeight(), Sprite.TRANS_MIRROR, x + width, y + height,
				Graphics.BOTTOM | Graphics.RIGHT);

		g.setClip(preClipX, preClipY, preClipW, preClipH);
	}


	Image cornerImage;
	Image boxHImage;
	Image boxVImage;

	/**
	 * Loads each frame image only while its field is still null.
	 */
	public void loadFrameImages() {
		if (cornerImage == null)
			cornerImage = loadImage("corner.png");
		if (boxHImage == null)
			boxHImage = loadImage("boxH.png");
		if (boxVImage == null)
			boxVImage = loadImage("boxV.png");
	}


	/**
	 * Writes the length as a 16-bit short, followed by each value as a 4-byte int; readIntArray
	 * reads the same layout back.
	 */
	public static final void writeIntArray(int[] arr, DataOutputStream out)
			throws Exception {
		int length = arr.length;
		out.writeShort(length);
		for (int i = 0; i < length; i++) {
			out.writeInt(arr[i]);
		}
	}

	public static final int[] readIntArray(DataInputStream in)
			throws Exception {
		short length = in.readShort();
		int[] arr = new int[length];
		for (int i = 0; i < length; i++) {
			arr[i] = in.readInt();
		}
		return arr;
	}


	/**
	 * The clip is reset to the full 240 by 320 screen. The left text is anchored bottom-left at x,
	 * and the right text mirrors it at 240 - x. Both sit yOff above the bottom and always use the
	 * bitmap font.
	 */
	public static void drawLeftRightText(Graphics g, String strLeft, String strRight,
			int color, int shadowColor, int x, int yOff) {
		g.setClip(0, 0, 240, 320);
		if (strLeft != null)
			drawShadowText(g, strLeft, x, 320 - yOff, Graphics.BOTTOM | Graphics.LEFT, color,
					shadowColor, true);
		if (strRight != null)
			drawShadowText(g, strRight, 240 - x, 320 - yOff, Graphics.BOTTOM
					| Graphics.RIGHT, color, shadowColor, true);
	}
}
