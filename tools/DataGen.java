import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

/**
 * Writes the game's data files into src/main/resources/bin/ (the game reads "/bin/<name>"). Run
 * from the repo root with plain JDK 17: java tools/DataGen.java
 * font.bin needs a CJK font when this runs: apt-get install -y fonts-wqy-zenhei.
 */
public class DataGen {
	static final File OUT = new File("src/main/resources/bin");
	/** Text the game draws that no Java literal holds (levels, scripts): font.bin covers it too. */
	static final StringBuilder extraText = new StringBuilder();
	/** Length of every animation, in AnimationSet's units of 10 ms. */
	static final int DUR = 30;

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		OUT.mkdirs();
		images();
		music();
		animations();
		// Last, so the glyphs cover all text the steps above put in extraText.
		font();
	}

	static void write(String name, byte[] data) throws IOException {
		Files.write(new File(OUT, name).toPath(), data);
	}

	static byte[] pngBytes(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** A w x h box of one colour with a black 1 px border (none when a side is under 6 px). */
	static BufferedImage box(int w, int h, int rgb) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		int b = Math.min(w, h) < 6 ? 0 : 1;
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(rgb));
		g.fillRect(b, b, w - 2 * b, h - 2 * b);
		g.dispose();
		return img;
	}

	static void png(String name, int w, int h, int rgb) throws IOException {
		write(name, pngBytes(box(w, h, rgb)));
	}

	/** Distinct colours for index i. */
	static int hue(int i) {
		return Color.HSBtoRGB(i * 0.618f % 1f, 0.7f, 0.95f) & 0xFFFFFF;
	}

	/**
	 * A number strip for GameDrawer.drawNumber: one 7 x 10 cell per char of cells (it slices
	 * width / cell count and draws cell c for digit c, then 10 '+', 11 '-', 12 '/').
	 */
	static void strip(String name, String cells, int rgb) throws IOException {
		int w = 7, h = 10;
		BufferedImage img = new BufferedImage(w * cells.length(), h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 11));
		g.setColor(new Color(rgb));
		for (int i = 0; i < cells.length(); i++)
			g.drawString(cells.substring(i, i + 1), i * w, h - 1);
		g.dispose();
		write(name, pngBytes(img));
	}

	static void images() throws IOException {
		// MainCanvas: wydLogo centred at (120, 160) on white; adoLogo, menu at (0, 0), full screen.
		png("wydLogo.png", 160, 80, 0x3060C0);
		png("adoLogo.png", 240, 320, 0xC06030);
		png("menu.png", 240, 320, 0x204060);
		// Title halves at (120, 30), TOP | HCENTER.
		png("title0.png", 200, 60, 0xE0C040);
		png("title1.png", 200, 60, 0xE0A040);
		// Story pictures at (120, 10); drawStoryPage fits the text below CG0's height (100).
		for (int i = 0; i < 4; i++)
			png("CG" + i + ".png", 220, 100, hue(i + 20));
		// Loading bar, centred ("A 200 px bar"); ProgressBar: tile and end caps of a 5 px bar.
		png("loadBar.png", 200, 10, 0xFFFFFF);
		png("bar.png", 5, 4, 0x80E0FF);
		png("barEnd.png", 5, 5, 0x4080FF);
		// GameDrawer.drawBox: corner (as stored: bottom left) and edge tiles (height / width = edge).
		png("corner.png", 6, 6, 0xFFFFFF);
		png("boxH.png", 8, 3, 0xA0A0A0);
		png("boxV.png", 3, 8, 0xA0A0A0);
		// HUD and stats bars (GameScene.drawHud rows 8 px apart; clipped to value / max of width).
		png("red.png", 70, 5, 0xE02020);
		png("blue.png", 70, 5, 0x2040E0);
		png("yellow.png", 70, 5, 0xE0E020);
		strip("numWhite.png", "0123456789+-/", 0xFFFFFF);
		strip("numRed.png", "0123456789+-/", 0xFF4040);
		strip("numGreen.png", "0123456789+-/", 0x40FF40);
		strip("numCoin.png", "0123456789", 0xFFD700);
		strip("numAtt.png", "0123456789", 0xFF8000);
		strip("numCri.png", "0123456789", 0xFF40FF);
		strip("numHurt.png", "0123456789", 0xFF2020);
		// GameScene.drawDialog: name box 27 px above the dialog box, portraits standing on it.
		png("namebox.png", 80, 26, 0x604020);
		for (int i = 0; i < 4; i++)
			png("head" + i + ".png", 64, 96, hue(i + 10));
		// QuestNpc: bubbles above the NPC, HCENTER | BOTTOM.
		png("imgReceive.png", 16, 16, 0xFFFF00);
		png("imgSubmit.png", 16, 16, 0x00FF00);
	}

	static void music() throws IOException {
		// Format 0, one track, 96 ticks a quarter; the track holds only its end, 384 ticks (2 s) in,
		// so a looping player restarts every 2 s rather than at once.
		byte[] mid = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
				'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x83, 0, (byte) 0xFF, 0x2F, 0 };
		// MainCanvas.MIDI_FILES
		for (String name : new String[] { "menu", "pause", "end", "level1", "teach" })
			write(name + ".mid", mid);
	}

	/** One box {w, h, x, y, rgb}, its top left corner at (x, y) from the anchor. */
	static int[][] one(int w, int h, int x, int y, int rgb) {
		return new int[][] { { w, h, x, y, rgb } };
	}

	static int[][] centred(int w, int h, int rgb) {
		return one(w, h, -w / 2, -h / 2, rgb);
	}

	/**
	 * Writes name.ajo for util/animation/AnimationSet: animation a is one frame, shown DUR, of the
	 * boxes anims[a] (each {w, h, x, y, rgb}, 0 < w, h < 256, -512 <= x, y < 512); its first box
	 * is also the body box (hitBoxes, Actor.getHitBox mode 0). attack, if not null, gives each
	 * animation's attack box {x, y, w, h} (clipRects, mode 1; null or empty: none).
	 */
	static void ajo(String name, int[][][] anims, int[][] attack) throws IOException {
		List<byte[]> pngs = new ArrayList<>();
		ByteArrayOutputStream entries = new ByteArrayOutputStream();
		for (int[][] anim : anims)
			for (int[] b : anim) {
				int i = pngs.size();
				pngs.add(pngBytes(box(b[0], b[1], b[4])));
				// Entry: index bit 8, x bits 8-9, y bits 8-9, transform 0; index, x and y low bytes.
				entries.write((i >> 8 & 1) << 7 | (b[2] >> 8 & 3) << 5 | (b[3] >> 8 & 3) << 3);
				entries.write(i);
				entries.write(b[2]);
				entries.write(b[3]);
			}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(1); // version, unused
		out.writeByte(-1); // format type: negative = PNG images follow
		out.writeByte(attack == null ? 1 : 3); // 1: body boxes, 2: attack boxes
		out.writeBoolean(false); // no skipped section
		out.writeShort(pngs.size());
		// Per image 3 bytes, two 12-bit values: width and height, written into IHDR at 16 and 20.
		for (int[][] anim : anims)
			for (int[] b : anim)
				out.write(new byte[] { 0, (byte) b[0], (byte) b[1] });
		// Each image is rebuilt as header (signature + IHDR, 33 bytes) + set block + its own
		// stream (IDAT...) + trailer (IEND, 12 bytes). Truecolour needs no palette: one empty set.
		byte[] first = pngs.get(0);
		out.writeByte(1);
		out.writeInt(0);
		out.writeInt(33);
		out.write(first, 0, 33);
		out.writeInt(12);
		out.write(first, first.length - 12, 12);
		int maxStream = 0;
		for (byte[] p : pngs)
			maxStream = Math.max(maxStream, p.length - 45);
		out.writeInt(maxStream); // room for the largest stream in the shared buffer
		for (byte[] p : pngs) {
			out.writeInt(p.length - 45);
			out.write(p, 33, p.length - 45);
		}
		// Frames (one per animation): each one's end, counted in 4-byte entries, then the entries.
		out.writeShort(anims.length);
		int end = 0;
		for (int[][] anim : anims)
			out.writeShort(end += anim.length);
		entries.writeTo(out);
		// Animations: each one's end, counted in (frame, duration) pairs, then the pairs.
		out.writeShort(anims.length);
		for (int a = 0; a < anims.length; a++)
			out.writeShort(a + 1);
		for (int a = 0; a < anims.length; a++) {
			out.writeByte(a);
			out.writeByte(DUR);
		}
		// Body boxes per frame {x, y, w, h}, then attack boxes, then a flip byte per animation.
		for (int[][] anim : anims)
			for (int v : new int[] { anim[0][2], anim[0][3], anim[0][0], anim[0][1] })
				out.writeShort(v);
		if (attack != null)
			for (int a = 0; a < anims.length; a++)
				for (int k = 0; k < 4; k++)
					out.writeShort(a < attack.length && attack[a] != null && attack[a].length == 4 ? attack[a][k] : 0);
		for (int a = 0; a < anims.length; a++)
			out.writeByte(0);
		write(name + ".ajo", bytes.toByteArray());
	}

	static void animations() throws IOException {
		// ui, max index 18: ItemMenuScreen draws 0-6 (animIndexes, per page) and 13 at (120, 160),
		// 8 and 15 at (88, 105), 18 at the stats portrait; GameScene.drawHud 10 at (0, 0),
		// 11 at (240, 0), 12 at (120, 320). 7, 9, 14, 16, 17 are unused.
		int[][][] ui = new int[19][][];
		for (int i = 0; i < ui.length; i++)
			ui[i] = centred(16, 16, hue(i));
		for (int i = 0; i <= 6; i++)
			ui[i] = one(96, 16, -48, -158, hue(i));
		ui[13] = one(240, 10, -120, 150, 0x406080);
		ui[8] = one(64, 16, -32, -8, 0x806040);
		ui[15] = one(64, 4, -32, 10, 0xC0C040);
		ui[10] = one(120, 50, 0, 0, 0x303040);
		ui[11] = one(56, 50, -56, 0, 0x303040);
		ui[12] = one(100, 20, -50, -20, 0x303040);
		ui[18] = one(36, 48, -18, 0, 0xE080A0);
		ajo("ui", ui, null);
		// item, max index 39: icons stats[1] from GameConstants itemTable (0-7, 13, 39),
		// equipTable (16-19), achievementTable (14, 15, 20-22, 24, 25, 28); enchant slots 29, 30
		// (WeaponItem), charm overlays 33-35 (CharmItem), 36 the taken pickup (ItemPickup).
		int[][][] item = new int[40][][];
		for (int i = 0; i < item.length; i++)
			item[i] = centred(12, 12, hue(i));
		for (int i = 33; i <= 35; i++)
			item[i] = one(4, 4, 2, 2, hue(i));
		item[36] = centred(20, 20, 0xFFFFFF);
		ajo("item", item, null);
		// texiao, max index 5: FightActor.spawnHitEffects 0 and 5, Actor.paint's effect 2.
		int[][][] texiao = new int[6][][];
		for (int i = 0; i < texiao.length; i++)
			texiao[i] = centred(16, 16, hue(i + 30));
		texiao[0] = centred(24, 24, 0xFFFF80);
		texiao[2] = centred(20, 20, 0xFF8080);
		texiao[5] = centred(12, 12, 0xFFC040);
		ajo("texiao", texiao, null);
		// mainMenu, max index 7: MainCanvas.paintTitle draws MenuConstants.allIndices (0-5, one per
		// title row: the label band x 70-170, y +-15 around (120, 285)) and 7 over it (arrows at
		// the left and right bands); 6 is unused.
		int[][][] menu = new int[8][][];
		for (int i = 0; i < 7; i++)
			menu[i] = centred(100, 30, hue(i + 40));
		menu[7] = new int[][] { { 16, 16, -70, -8, 0xFFFFFF }, { 16, 16, 54, -8, 0xFFFFFF } };
		ajo("mainMenu", menu, null);
	}

	/** The text of every string and char literal in a Java source, escapes decoded. */
	static String literals(String src) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			if (src.startsWith("//", i)) {
				i = src.indexOf('\n', i);
				if (i < 0)
					break;
			} else if (src.startsWith("/*", i)) {
				i = src.indexOf("*/", i + 2) + 1;
			} else if (c == '"' || c == '\'') {
				for (i++; src.charAt(i) != c; i++) {
					char d = src.charAt(i);
					if (d == '\\') {
						d = src.charAt(++i);
						if (d == 'u') {
							while (src.charAt(i) == 'u')
								i++;
							d = (char) Integer.parseInt(src.substring(i, i + 4), 16);
							i += 3;
						} else if ("btnfr01234567".indexOf(d) >= 0) {
							continue; // control chars, never drawn
						}
					}
					sb.append(d);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * font.bin for util/BmpFont.parseFont: a skipped byte, height (14), baseline (0: BmpFont draws
	 * each 14 px cell with its bottom at y, and BOTTOM anchors subtract this), spacing (0), width
	 * of a full-width char (12; half-width chars advance 6), the glyph count, the char codes, then
	 * 24 bytes a glyph: 12 rows of 12 px, bits from the high bit of each row's 2 bytes
	 * (GlyphRenderer.toPixels).
	 */
	static void font() throws Exception {
		TreeSet<Character> chars = new TreeSet<>();
		StringBuilder text = new StringBuilder(extraText);
		for (char c = 0x21; c < 0x7F; c++)
			text.append(c);
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			for (Path p : files.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList()))
				text.append(literals(new String(Files.readAllBytes(p), StandardCharsets.UTF_8)));
		}
		for (char c : text.toString().toCharArray())
			if (c > 0x20 && !Character.isISOControl(c))
				chars.add(c);
		File ttc = new File("/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc");
		if (!ttc.exists())
			throw new IOException("font.bin needs " + ttc + ": apt-get install -y fonts-wqy-zenhei");
		// "WenQuanYi Zen Hei Sharp" carries hand-made 12 px bitmaps.
		Font font = null;
		for (Font f : Font.createFonts(ttc))
			if (font == null || f.getFontName().endsWith("Sharp"))
				font = f;
		font = font.deriveFont(12f);
		BufferedImage img = new BufferedImage(12, 12, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setFont(font);
		ByteArrayOutputStream glyphs = new ByteArrayOutputStream();
		StringBuilder missing = new StringBuilder();
		for (char c : chars) {
			if (!font.canDisplay(c))
				missing.append(c);
			g.setColor(Color.BLACK);
			g.fillRect(0, 0, 12, 12);
			g.setColor(Color.WHITE);
			// Baseline on row 10: the font's 12 px glyphs span rows 0-10, descenders row 11.
			g.drawString(String.valueOf(c), 0, 10);
			for (int y = 0; y < 12; y++) {
				int bits = 0;
				for (int x = 0; x < 12; x++)
					if ((img.getRGB(x, y) & 0xFF) > 127)
						bits |= 0x800 >> x;
				glyphs.write(bits >> 4);
				glyphs.write(bits << 4);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { 0, 14, 0, 0, 12 });
		out.writeInt(chars.size());
		for (char c : chars)
			out.writeChar(c);
		glyphs.writeTo(out);
		write("font.bin", bytes.toByteArray());
		System.out.println("font.bin: " + chars.size() + " glyphs" + (missing.length() > 0 ? ", not in the font: " + missing : ""));
	}
}
