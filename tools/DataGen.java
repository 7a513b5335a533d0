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
import java.util.Arrays;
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
	/** Colour flag for box(): no border. */
	static final int NOB = 0x1000000;

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		OUT.mkdirs();
		images();
		music();
		animations();
		world();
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

	/**
	 * A w x h box of one colour with a black 1 px border (none when a side is under 6 px, or when
	 * rgb has bit 24 set: NOB).
	 */
	static BufferedImage box(int w, int h, int rgb) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		int b = Math.min(w, h) < 6 || (rgb & NOB) != 0 ? 0 : 1;
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(rgb & 0xFFFFFF));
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
	 * animation's attack box {x, y, w, h} (attackBoxes, mode 1; null or empty: none).
	 */
	static void ajo(String name, int[][][] anims, int[][] attack) throws IOException {
		ajo(name, anims, attack, new int[0][]);
	}

	/** The frames animation a shows: pairs[a], else frame a alone. */
	static int[] pairs(int[][] pairs, int a) {
		return a < pairs.length && pairs[a] != null ? pairs[a] : new int[] { a };
	}

	/**
	 * As above, but animation a shows the frames pairs[a], DUR each, one after another (Animator's
	 * result is the position among them, from 0), for code that acts at a given position or once
	 * per position. An index kept only as a frame of others is never played.
	 */
	static void ajo(String name, int[][][] anims, int[][] attack, int[][] pairs) throws IOException {
		List<byte[]> pngs = new ArrayList<>();
		ByteArrayOutputStream entries = new ByteArrayOutputStream();
		for (int[][] anim : anims)
			for (int[] b : anim) {
				if (b[0] < 1 || b[0] > 255 || b[1] < 1 || b[1] > 255 || anims.length > 256)
					throw new IllegalArgumentException(name + ": box or animation count out of range");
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
		// Frames, one per index: each one's end, counted in 4-byte entries, then the entries.
		out.writeShort(anims.length);
		int end = 0;
		for (int[][] anim : anims)
			out.writeShort(end += anim.length);
		entries.writeTo(out);
		// Animations: each one's end, counted in (frame, duration) pairs, then the pairs.
		out.writeShort(anims.length);
		end = 0;
		for (int a = 0; a < anims.length; a++)
			out.writeShort(end += pairs(pairs, a).length);
		for (int a = 0; a < anims.length; a++)
			for (int f : pairs(pairs, a)) {
				out.writeByte(f);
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

	// ---------------------------------------------------------------- the world

	/** Standing y on every map: the floor (tile rows 22 and 23) starts at y 352. */
	static final int GY = 351;

	static void world() throws IOException {
		classAnimations();
		tiles();
		// LEVEL_25's ledge carries a potion.
		map(25, 100, 0, new int[][] { { 22, 27, 19 } });
		map(30, 40, 1, new int[0][]);
		map(31, 160, 2, new int[0][]);
		levels();
		script();
	}

	/** A box standing on the anchor (y from -h to 0), centred on x. */
	static int[][] stand(int w, int h, int rgb) {
		return one(w, h, -w / 2, -h, rgb);
	}

	/** n animations showing the same frame. */
	static int[][][] many(int n, int[][] frame) {
		int[][][] anims = new int[n][][];
		Arrays.fill(anims, frame);
		return anims;
	}

	/** A frame's first box as an attack box {x, y, w, h}. */
	static int[] clip(int[][] frame) {
		return new int[] { frame[0][2], frame[0][3], frame[0][0], frame[0][1] };
	}

	/**
	 * The animation set of every name in GameText.classNames and the hero's weapon and magic
	 * sets. Each set has as many animations as its classes index; the first box of a frame is
	 * the body (hit) box, attack boxes are those Actor.checkTrigger, Hero.strike or a shot's
	 * spawn point read. Every animation is one frame of DUR (300 ms): a non-looping one ends
	 * (Animator result -1) then.
	 */
	static void classAnimations() throws IOException {
		// lisha (Hero): 0 stand, 1 walk, 2 air, 3 attack, 4 hurt, 5 die, 6 magic, 7 dodge. The body
		// box is x -17..10: getHitBox adds 7 to the hero's left edge, making it -10..10.
		int[][][] hero = many(8, one(27, 40, -17, -40, 0xE04080));
		hero[1] = one(27, 40, -17, -40, 0xD03070);
		hero[2] = one(27, 40, -17, -40, 0xF060A0);
		hero[3] = new int[][] { { 27, 40, -17, -40, 0xE04080 }, { 30, 4, 10, -24, 0xFFFFFF } };
		hero[4] = one(27, 40, -17, -40, 0xFF2020);
		hero[5] = one(27, 14, -17, -14, 0x802040);
		hero[6] = one(27, 40, -17, -40, 0xC060E0);
		hero[7] = one(27, 40, -17, -40, 0xF0B0D0);
		int[][] heroHits = new int[8][];
		heroHits[3] = new int[] { 0, -35, 40, 30 };
		heroHits[6] = new int[] { -20, -70, 100, 70 };
		ajo("lisha", hero, heroHits);
		// lishaWq*: the weapon, drawn over the hero with the hero's action; lishaEf*: animation 0,
		// the magic, drawn over the hero while it casts.
		int[] metal = { 0xC0C0C0, 0xFFD700, 0x40C0FF };
		for (int i = 0; i < 3; i++) {
			int[][][] weapon = many(8, one(4, 22, 6, -36, metal[i]));
			weapon[3] = one(34, 4, 8, -24, metal[i]);
			ajo("lishaWq" + (i == 0 ? "" : "" + (i + 1)), weapon, null);
			ajo("lishaEf" + (i == 0 ? "" : "" + (i + 1)), many(1, one(80, 8, 10, -34, metal[i])), null);
		}
		// door (LockedDoor, class 0): a camera area, shown as a small mark.
		ajo("door", many(1, stand(4, 4, 0x808080)), null);
		// boss (BossSpawner, 2): 0 idle, 1 and 2 attacks, seven frames long (it shoots at position 4
		// of 1 and 6 of 2); shots (DiveActor) 4 wave, 5 laser, 8 falling, 9 flying left. 3, 6, 7
		// unused.
		int c = hue(50);
		int[][][] boss = many(10, stand(40, 60, c));
		boss[1] = boss[2] = stand(40, 60, c ^ 0x404040);
		boss[4] = centred(16, 16, c);
		boss[5] = one(240, 10, -120, -30, c);
		boss[8] = one(10, 20, -5, -20, c);
		boss[9] = one(20, 10, -10, -5, c);
		int[][] bossHits = new int[10][];
		for (int a : new int[] { 4, 5, 8, 9 })
			bossHits[a] = clip(boss[a]);
		ajo("boss", boss, bossHits, new int[][] { null, { 1, 1, 1, 1, 1, 1, 1 }, { 2, 2, 2, 2, 2, 2, 2 } });
		// noia (ShooterActor, 3): 0 idle, 1 hurt, attacks 3 dash, 4 throw (shots from the attack
		// box's corner, once per frame but never twice at one position: frames 13 4 4 13, 13 being
		// the idle look without that box), 5 strike, 7 burst, 8 leap; shots 9, 10; their hit
		// splashes 11, 12.
		c = hue(51);
		int[][][] noia = many(14, stand(24, 40, c));
		noia[1] = stand(24, 40, 0xFF4040);
		noia[9] = noia[10] = centred(8, 8, c);
		noia[11] = noia[12] = centred(12, 12, 0xFFFFFF);
		int[][] noiaHits = { null, null, null, { 0, -40, 30, 40 }, { 10, -50, 10, 10 }, { 0, -40, 40, 20 }, null,
				{ -20, -50, 40, 50 }, { -12, -40, 24, 40 }, clip(noia[9]), clip(noia[10]) };
		ajo("noia", noia, noiaHits, new int[][] { null, null, null, null, { 13, 4, 4, 13 } });
		// bird (SwooperActor, 5 9 15 18): 0 walk, 1 idle, 2 attack, 3 hurt and die, 4 a spawned
		// copy's first look (SpawnerActor) and the shot of class 15.
		c = hue(52);
		int[][][] bird = many(5, stand(20, 40, c));
		bird[2] = new int[][] { { 20, 40, -10, -40, c }, { 24, 6, 10, -26, 0xFFFFFF } };
		bird[3] = stand(20, 40, 0xFF4040);
		bird[4] = stand(20, 40, c ^ 0x808080);
		ajo("bird", bird, new int[][] { null, null, { 0, -36, 36, 30 }, null, clip(bird[4]) });
		// monster (Monster, 6 14 17), a flier: 0 dash, 1 idle and hurt, 2 attack, 3 die.
		c = hue(53);
		int[][][] monster = many(4, one(24, 24, -12, -24, c));
		monster[3] = one(24, 24, -12, -24, 0xFF4040);
		ajo("monster", monster, new int[][] { null, null, { -10, -10, 60, 40 } });
		// value (ValueActor, 7): spikes; the attack box is the hazard.
		int[][] spikes = stand(32, 10, 0xA0A0A0);
		ajo("value", many(1, spikes), new int[][] { clip(spikes) });
		// platform (MovingPlatform, 8): its body is the solid box.
		ajo("platform", many(1, one(64, 12, -32, 0, 0x8B5A2B)), null);
		// xiaogou (ChaserActor, 10): 0 roar, 1 idle, 2 walk, 3 jump, 4 hurt and die, attacks 5, 8
		// (then 6, a charge) and 7 (a shot from the attack box, as noia's throw: frames 10 7 7 10),
		// 9 the shot.
		c = hue(54);
		int[][][] dog = many(11, stand(30, 32, c));
		dog[4] = stand(30, 32, 0xFF4040);
		dog[9] = centred(10, 6, c);
		ajo("xiaogou", dog, new int[][] { null, null, null, null, null, { 0, -32, 40, 32 }, { 0, -32, 30, 32 },
				{ 20, -24, 8, 8 }, { 0, -32, 50, 32 }, clip(dog[9]) }, new int[][] { null, null, null, null, null, null,
				null, { 10, 7, 7, 10 } });
		// spring (Springboard, 12): a breakable crate, 0 whole, 12 breaking.
		int[][][] spring = many(13, stand(24, 24, 0xA07030));
		spring[12] = stand(24, 6, 0x604020);
		ajo("spring", spring, null);
		// spawner (SpawnerActor, 13): 0 patrol (the attack box is where it notices the hero), 2
		// spawning.
		c = 0x9060C0;
		int[][][] spawner = many(3, stand(24, 40, c));
		spawner[2] = stand(24, 40, c ^ 0x404040);
		ajo("spawner", spawner, new int[][] { { 0, -48, 100, 48 } });
		// ball (BouncingActor, 16).
		ajo("ball", many(1, centred(20, 20, hue(56))), null);
		// flyer (FlyingActor, 20): 0 idle, 1 dash, 2 shoot (shots from the attack box's corners),
		// 3 retreat, 5 the shot, 6 a mark drawn over it all the time; 4 unused.
		c = hue(57);
		int[][][] flyer = many(7, one(30, 20, -15, -10, c));
		flyer[5] = centred(10, 10, c);
		flyer[6] = one(6, 6, -3, -18, 0xFFFFFF);
		ajo("flyer", flyer, new int[][] { null, clip(flyer[1]), { -20, -15, 40, 30 }, null, null, clip(flyer[5]) });
		// boss2 (BossActor, 21; touching its body hurts): 5 lap, 0 spin-up, 3 and 4 recovery, 2 a
		// blade, 6 an orbiter, 7 a landed orbiter; 1 unused.
		c = hue(58);
		int[][][] boss2 = many(8, centred(40, 40, c));
		boss2[2] = centred(10, 24, c ^ 0x404040);
		boss2[6] = centred(16, 16, c ^ 0x808080);
		boss2[7] = one(16, 8, -8, -8, c ^ 0x808080);
		ajo("boss2", boss2, null);
		// trigger (TriggerActor, 23): an exit post.
		ajo("trigger", many(1, stand(8, 48, 0xFFFF00)), null);
		// spawner2 (SpawnerActor2, 25): 0 idle, 1 spawning (a copy appears at the attack box's
		// corner).
		c = hue(59);
		ajo("spawner2", new int[][][] { stand(30, 40, c), stand(30, 40, c ^ 0x404040) },
				new int[][] { null, { -10, -90, 20, 20 } });
		// npc (QuestNpc, 26 27 28 30), switch (SwitchActor, 29, a lever), marker (QuestMarker, 31: 0 shut,
		// 1 open, 2 used), actor (plain Actor, 4 19 22 24 32).
		ajo("npc", many(1, stand(20, 40, 0x40A040)), null);
		ajo("switch", many(1, stand(8, 20, 0xC08040)), null);
		ajo("marker", new int[][][] { stand(24, 8, 0x606060), stand(24, 48, 0x40FF40), stand(24, 48, 0xFFFFFF) }, null);
		ajo("actor", many(1, stand(16, 16, 0x808080)), null);
	}

	/**
	 * tileSet00_16x16.ajo (TileMap.loadTileSets: "tileSet0" + id + "_" + tileW + "x" + tileH):
	 * TileMap draws a cell's tile id as an image index (AnimationSet.drawSpriteFrame). Images:
	 * 0-2 the sky of maps 25, 30, 31, 3 ground, 4 a one-way ledge (6 px, drawn over the sky).
	 */
	static void tiles() throws IOException {
		ajo("tileSet00_16x16", new int[][][] { one(16, 16, 0, 0, 0x90C8F0 | NOB), one(16, 16, 0, 0, 0xF0D8A8 | NOB),
				one(16, 16, 0, 0, 0x80B080 | NOB), one(16, 16, 0, 0, 0x806040), one(16, 6, 0, 0, 0xC09050) }, null);
	}

	/**
	 * level<id>.map for util/TileMap.loadLevel: columns, rows (shorts), tile width, height, layer
	 * count, a tile set id per layer (bytes), per layer a short per cell (flip << 12 | image + 1;
	 * 0 empty), then a 4-bit code per cell, two a byte, low nibble first. Code c is the bit
	 * TileMap.hasFlag tests: 1 solid (in 0xA0002), 2 one-way ledge (flag 4), 0 air. Layer 0 is the
	 * sky everywhere (an empty cell would keep stale pixels in TileMap's ring buffer), layer 1 the
	 * ground and ledges. 24 rows of 16 px (the view is 320 high): floor rows 22 and 23, walls in
	 * the first and last columns; ledges {first column, last column, row}.
	 */
	static void map(int id, int cols, int sky, int[][] ledges) throws IOException {
		int rows = 24;
		int[] code = new int[cols * rows];
		for (int r = 0; r < rows; r++)
			for (int col = 0; col < cols; col++)
				code[r * cols + col] = r >= 22 || col == 0 || col == cols - 1 ? 1 : 0;
		for (int[] l : ledges)
			for (int col = l[0]; col <= l[1]; col++)
				code[l[2] * cols + col] = 2;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(cols);
		out.writeShort(rows);
		out.write(new byte[] { 16, 16, 2, 0, 0 });
		for (int i = 0; i < code.length; i++)
			out.writeShort(sky + 1);
		for (int i = 0; i < code.length; i++)
			out.writeShort(code[i] == 1 ? 4 : code[i] == 2 ? 5 : 0);
		for (int i = 0; i < code.length; i += 2)
			out.writeByte(code[i] | (i + 1 < code.length ? code[i + 1] << 4 : 0));
		write("level" + id + ".map", bytes.toByteArray());
	}

	static ByteArrayOutputStream objs;
	static int objCount;

	/**
	 * One level object (GameScene.loadLevel, Actor.load): class id, action (the first animation),
	 * flags (bit 0 faces left), x, y (pixels; y is the feet), savedBox and altBox {x1, y1, x2, y2}
	 * relative to x, y (null: zeros), then initData. Returns its index in scene.actors.
	 */
	static int obj(int cls, int action, int flags, int x, int y, int[] saved, int[] alt, int... data)
			throws IOException {
		DataOutputStream out = new DataOutputStream(objs);
		out.writeByte(0);
		out.writeShort(cls);
		out.write(new byte[] { (byte) action, (byte) flags, (byte) data.length });
		out.writeShort(x);
		out.writeShort(y);
		for (int v : saved)
			out.writeShort(v);
		for (int v : alt == null ? new int[4] : alt)
			out.writeShort(v);
		for (int v : data)
			out.writeShort(v);
		return objCount++;
	}

	static void begin() {
		objs = new ByteArrayOutputStream();
		objCount = 0;
	}

	/** LEVEL_<n>.scene: an int, the map id (scene type), a name, two bytes, the objects. */
	static void end(int n, int map, String name) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(n);
		out.writeByte(map);
		out.writeUTF(name);
		out.writeShort(0);
		out.writeShort(objCount);
		objs.writeTo(out);
		write("LEVEL_" + n + ".scene", bytes.toByteArray());
	}

	/**
	 * The levels: a new game starts in LEVEL_25 (a field), whose right end leads to the town,
	 * LEVEL_30; the town's teleporter (open once Daisy's quest is taken) leads to the forest,
	 * LEVEL_31, whose left end leads back to the town and whose right end, past the bosses, is
	 * the ending. Exits: TriggerActor initData {next stage (-1 the ending), target tile x, y,
	 * watched index (-1 none, else the exit works once that actor is killed), facing (0 right)};
	 * the hero must face the exit's way. Fliers stand where they fly;
	 * walkers with gravity (5, 10, 3) start 50 px above the floor, which their loadState's
	 * simulateFall drops them.
	 */
	static void levels() throws IOException {
		int[] body = { -12, -40, 12, 0 };
		int[] npc = { -20, -48, 20, 0 };
		begin();
		obj(1, 0, 0, 40, GY, body, null); // 0 hero, alone at the left end
		// 1 LockedDoor, no side locked, over all left of the spawner's arena and its first 40 px
		// (so the pinned view still shows it): walking out of the arena frees the camera that the
		// spawner's door pinned; inside the arena that door, updated later, wins.
		obj(0, 0, 0, 16, GY, new int[] { -16, -GY, 1184, 32 }, null, 0, 0, 0, 0, 0);
		// 2 薇薇 (QuestNpc 28), script 3, auto trigger: the controls.
		obj(28, 0, 1, 200, GY, new int[] { -16, -48, 16, 0 }, null, 3, 1);
		// 3, 4 ItemPickup: a weapon (item 16, icon 16) and, on the first ledge, a potion (item 7,
		// icon 0).
		obj(11, 16, 0, 280, GY - 8, new int[] { -8, -8, 8, 8 }, null, 16);
		obj(11, 0, 0, 400, 296, new int[] { -8, -8, 8, 8 }, null, 7);
		// 5 Springboard (attack 20): a crate on the way, solid at its sides, broken by a blow (or
		// jumped); 6 SwitchActor, shown once the crate (actor 5) is gone.
		int crate = obj(12, 0, 0, 540, GY, new int[] { -12, -24, 12, 0 }, null, 20);
		obj(29, 0, 0, 580, GY, new int[] { -4, -20, 4, 0 }, null, crate);
		// 7 MovingPlatform, 2 px a tick over 96 px to the right; 8 ValueActor: spikes (value 30)
		// on the floor, to be jumped.
		obj(8, 0, 0, 640, 300, new int[] { -32, 0, 128, 12 }, null, 2, 0, 96, 0);
		obj(7, 0, 0, 848, GY, new int[] { -16, -10, 16, 0 }, null, 30);
		// 9 SwooperActor (class 5): chances idle 40, walk 70, attack 90, back off 100; delays 10,
		// 20, 10; attack range 40; spare; speed 2; growth 3, level 1; 20 x 40.
		int bird = obj(5, 1, 1, 1250, GY - 50, body, null, 40, 70, 90, 100, 10, 20, 10, 40, 0, 2, 3, 1, 20, 40);
		// 10 SpawnerActor: growth 3, level 1, speed 1, copies actor 9 every 40 ticks, 3 in all, in
		// its arena x 1160-1570 (altBox), whose camera it pins when it notices the hero.
		obj(13, 0, 1, 1380, GY, new int[] { -40, -48, 40, 0 }, new int[] { -220, -200, 190, 0 }, 3, 1, 1, bird, 24,
				40, 40, 2);
		// 11 exit to the town, tile (3, 21).
		obj(23, 0, 0, 1560, GY, new int[] { -30, -48, 23, 0 }, null, 30, 3, 21, -1, 0);
		end(25, 25, "草原");

		begin();
		obj(1, 0, 0, 120, GY, body, null); // 0 hero (after the ending, the teleporter, a new load)
		obj(23, 0, 1, 40, GY, new int[] { -24, -48, 24, 0 }, null, 25, 95, 21, -1, 1); // 1 exit to the field
		obj(26, 0, 1, 220, GY, npc, null, 1, 0); // 2 黛西: main quest 1, shop, save
		obj(27, 0, 1, 320, GY, npc, null, 2, 0); // 3 戈登: quest 2
		// 4 QuestMarker: to LEVEL_31, named GameText.mapNames[1], open once quest 1 is taken.
		obj(31, 0, 0, 520, GY, npc, null, 31, 1, 1);
		end(30, 30, "小镇");

		begin();
		obj(1, 0, 0, 100, GY, body, null); // 0 hero (the teleporter's arrival)
		obj(23, 0, 1, 40, GY, new int[] { -24, -48, 24, 0 }, null, 30, 30, 21, -1, 1); // 1 exit to the town
		obj(30, 0, 1, 180, GY, npc, null, 4, 0); // 2 达库拉: a teleport back to the town
		// 3 Monster (class 6): growth 3, level 1, speed 3, hovers 40 px beside and 30 px above the
		// hero's feet, no dash, dash speed 8, attack, hp.
		int monster = obj(6, 1, 1, 520, 300, new int[] { -12, -24, 12, 0 }, null, 3, 1, 3, 40, 30, 0, 8, 0, 0);
		// 4 SpawnerActor2: growth 3, level 1, copies actor 3, group 0 0, every 60 ticks, up to 3.
		obj(25, 0, 1, 720, GY, new int[] { -15, -40, 15, 0 }, null, 3, 1, monster, 0, 0, 60, 3);
		// 5 BouncingActor: growth 3, level 1, speed up to 3, in its savedBox; 20 x 20.
		obj(16, 0, 0, 950, 280, new int[] { -60, -80, 60, 40 }, null, 3, 1, 3, 0, 0, 0, 0, 20, 20);
		// 6 ChaserActor: chances idle 30, walk 55, attacks 75, 85, 95, jump 100; delays 10, 20;
		// spare; ranges 40, 60, 150; spare; speed 2; growth 3, level 1; 30 x 32.
		obj(10, 1, 1, 1200, GY - 50, new int[] { -15, -32, 15, 0 }, null, 30, 55, 75, 85, 95, 100, 10, 20, 0, 40, 60,
				150, 0, 2, 3, 1, 30, 32);
		// 7 ShooterActor: growth 3, level 1, 24 x 40, not invulnerable (-1); leaps back to its x.
		obj(3, 0, 1, 1450, GY - 50, new int[] { -12, -40, 12, 0 }, null, 3, 1, 24, 40, -1);
		// 8 FlyingActor: growth 3, level 1, group 0 0, speeds: retreat 3, shot 6, dash 6; turns
		// back inside its altBox.
		obj(20, 0, 1, 1700, 260, new int[] { -100, -60, 100, 60 }, new int[] { -150, -60, 150, 60 }, 3, 1, 0, 0, 3, 6, 6);
		// 9 BossSpawner: growth 4, level 1, not invulnerable; its shots come from its altBox's top
		// and right edges.
		obj(2, 0, 1, 1950, GY, new int[] { -20, -60, 20, 0 }, new int[] { -200, -250, 200, 0 }, 4, 1, 0, 0, -1);
		// 10 BossActor (quest 1's target): growth 4, level 1, group 0 0, speed 3, spin 8, shot speed
		// 6, 30 ticks between rounds; laps its savedBox (x 2180-2420, y 190-320).
		int boss = obj(21, 5, 1, 2300, 250, new int[] { -120, -60, 120, 70 }, null, 4, 1, 0, 0, 3, 8, 6, 30);
		// 11 the ending, open once the boss (actor 10) is killed.
		obj(23, 0, 0, 2530, GY, new int[] { -20, -48, 23, 0 }, null, -1, 0, 0, boss, 0);
		end(31, 31, "森林");
	}

	static void utf(DataOutputStream out, String s) throws IOException {
		extraText.append(s);
		out.writeUTF(s);
	}

	/** ScriptEngine line kinds. */
	static final int CHECK = 0, DIALOG = 1, CHOICE = 2, TELEPORT = 3, SHOP = 4, SAVE = 5, END = 6, VIDEO = 7,
			QUEST = 9, ACTION = 10, REMOVE = 11;

	/**
	 * A script node: id, name, lines {kind, param} ({ACTION, 0, subtype, x, y}, {TELEPORT, stage,
	 * x, y}; positions in pixels), then its choice list, if any: prompt, the answer that goes on
	 * (flag 1), the answer that ends the script (flag 0); flagged: the answer is kept, and a later
	 * run of the node starts after its choice line.
	 */
	static void node(DataOutputStream out, int id, String name, int[][] lines, boolean flagged, String... choice)
			throws IOException {
		out.writeShort(id);
		utf(out, name);
		out.writeByte(lines.length);
		for (int[] l : lines) {
			out.writeByte(l[0]);
			out.writeShort(l[1]);
			if (l[0] == ACTION)
				out.writeByte(l[2]);
			if (l[0] == ACTION && l[2] == 4 || l[0] == TELEPORT) {
				out.writeShort(l[l.length - 2]);
				out.writeShort(l[l.length - 1]);
			}
		}
		out.writeByte(choice.length == 0 ? 0 : 2);
		if (choice.length > 0) {
			out.writeBoolean(flagged);
			utf(out, choice[0]);
			utf(out, choice[1]);
			out.writeByte(1);
			utf(out, choice[2]);
			out.writeByte(0);
		}
	}

	/**
	 * script.js for util/script/ScriptEngine.loadScripts: speaker names (byte count; in
	 * GameText.characterNames order, for the portraits head0-3), dialogs (byte count; id byte,
	 * byte page count, per page: speaker short (-1 none), a short, text), scripts (short count;
	 * id = a QuestNpc's taskId, short node count, nodes), items (short count, none) and quests
	 * (short count). A quest check (node 0) jumps to node 1 + the quest's status: 1 offer, 2 in
	 * progress, 3 hand-in (the engine completes the quest and pays), 4 complete.
	 */
	static void script() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		String[] names = { "薇薇", "达库拉", "黛西", "戈登" };
		out.writeByte(names.length);
		for (String n : names)
			utf(out, n);
		// {id, speaker, text, speaker, text...}
		String[][] dialogs = {
				{ "10", "2", "森林深处的魔王一直在袭击小镇。", "2", "勇者，请你去打倒它！" },
				{ "11", "2", "镇子东边的传送点已经打开了。站在上面按5键，就能去森林。" },
				{ "12", "2", "魔王还在森林里，千万小心。" },
				{ "13", "2", "你打倒了魔王！小镇得救了，这是给你的谢礼。" },
				{ "14", "2", "多亏了你，小镇又恢复了平静。" },
				{ "20", "3", "森林里的怪物越来越多了。" },
				{ "21", "3", "去森林消灭3只怪物，再回来找我。" },
				{ "22", "3", "怪物还没有清除干净。" },
				{ "23", "3", "好吧，想好了再来找我。" },
				{ "24", "3", "干得好！这是你的报酬。" },
				{ "25", "3", "森林安全多了，谢谢你。" },
				{ "30", "0", "你醒了！按4、6键移动，按2键跳跃，空中再按2键还能再跳一次。", "0",
						"按5键攻击，按9键放魔法。右边就是小镇，先把前面的武器捡起来吧。" },
				{ "40", "-1", "一个披着斗篷的人站在路边。", "1",
						"这里就是森林，魔王住在最深处。我可以送你回小镇。" } };
		out.writeByte(dialogs.length);
		for (String[] d : dialogs) {
			out.writeByte(Integer.parseInt(d[0]));
			out.writeByte(d.length / 2);
			for (int i = 1; i < d.length; i += 2) {
				out.writeShort(Integer.parseInt(d[i]));
				out.writeShort(0);
				utf(out, d[i + 1]);
			}
		}
		out.writeShort(4);
		// Script 1, 黛西 (town, QuestNpc 26): main quest 1, which opens the town's teleporter.
		out.writeShort(1);
		out.writeShort(5);
		node(out, 0, "检查任务", new int[][] { { CHECK, 1 } }, false);
		node(out, 1, "接受任务", new int[][] { { DIALOG, 10 }, { QUEST, 1 }, { DIALOG, 11 }, { END, 0 } }, false);
		node(out, 2, "任务中", new int[][] { { DIALOG, 12 }, { CHOICE, 0 }, { SHOP, 0 }, { SAVE, 0 }, { END, 0 } },
				false, "需要补给吗？", "打开商店", "不用了");
		node(out, 3, "交任务", new int[][] { { DIALOG, 13 }, { VIDEO, 1 }, { END, 0 } }, false);
		node(out, 4, "任务完成", new int[][] { { DIALOG, 14 }, { CHOICE, 0 }, { SHOP, 0 }, { SAVE, 0 }, { END, 0 } },
				false, "需要补给吗？", "打开商店", "不用了");
		// Script 2, 戈登 (town, QuestNpc 27): quest 2, which can be given up. The offer's answer is
		// kept, so after giving up, asking again takes the quest at once.
		out.writeShort(2);
		out.writeShort(5);
		node(out, 0, "检查任务", new int[][] { { CHECK, 2 } }, false);
		node(out, 1, "接受任务", new int[][] { { DIALOG, 20 }, { CHOICE, 0 }, { QUEST, 2 }, { DIALOG, 21 }, { END, 0 } },
				true, "帮我消灭怪物吗？", "接受", "拒绝");
		node(out, 2, "任务中", new int[][] { { DIALOG, 22 }, { CHOICE, 0 }, { REMOVE, 2 }, { DIALOG, 23 }, { END, 0 } },
				false, "要放弃任务吗？", "放弃任务", "继续努力");
		node(out, 3, "交任务", new int[][] { { DIALOG, 24 }, { END, 0 } }, false);
		node(out, 4, "任务完成", new int[][] { { DIALOG, 25 }, { END, 0 } }, false);
		// Script 3, 薇薇 (field, QuestNpc 28, auto trigger, so nothing waits but the dialog): stop
		// the hero, talk, set it down past her (action 4).
		out.writeShort(3);
		out.writeShort(1);
		node(out, 0, "教学", new int[][] { { VIDEO, 0 }, { DIALOG, 30 }, { ACTION, 0, 4, 240, GY }, { END, 0 } }, false);
		// Script 4, 达库拉 (forest, QuestNpc 30): back to the town, in front of 黛西.
		out.writeShort(4);
		out.writeShort(1);
		node(out, 0, "回城", new int[][] { { DIALOG, 40 }, { CHOICE, 0 }, { TELEPORT, 30, 160, GY - 15 }, { END, 0 } },
				false, "要回小镇吗？", "回小镇", "留在这里");
		out.writeShort(0); // items
		// Quests: id, type, name, description, reward level index (offered from that hero level
		// on), target class id (Hero.recordKill counts victim.kind), count, EXP, money, no items.
		Object[][] quests = { { 1, "讨伐魔王", "打倒森林深处的魔王。", 0, 21, 1, 200, 500 },
				{ 2, "清除怪物", "消灭森林里的3只怪物。", 1, 6, 3, 50, 100 } };
		out.writeShort(quests.length);
		for (Object[] q : quests) {
			out.writeShort((Integer) q[0]);
			out.writeByte(0);
			utf(out, (String) q[1]);
			utf(out, (String) q[2]);
			out.writeByte((Integer) q[3]);
			for (int i = 4; i < 8; i++)
				out.writeShort((Integer) q[i]);
			out.writeByte(0);
		}
		write("script.js", bytes.toByteArray());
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
