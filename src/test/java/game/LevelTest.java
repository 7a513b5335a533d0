package game;

import static game.Emu.*;
import static game.Play.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class LevelTest {
	@After
	public void tearDown() {
		stop();
	}

	@Test
	public void newGameLoadsStage25WithTheHeroOnGroundAndSaves() {
		skipToNewGame();
		waitUntil(() -> state() == 4, 15000);
		assertEquals(100, intField(canvas(), "loadProgress"));
		Object world = inLevel();
		assertEquals(25, intField(world, "stage"));
		sleep(500);
		assertTrue((Boolean) field(world, "player.groundContact"));
		assertEquals(351, intField(world, "player.posY") >> 8);
		assertNotNull(records("GTZX_GAME"));
		// the HUD: hp bar (red), mp bar (blue) and the 菜单 label
		int[] s = screen();
		assertTrue(pixel(s, 52, 9) >> 16 > 0xc0 && (pixel(s, 52, 9) & 0xff) < 0x40);
		assertTrue((pixel(s, 52, 17) & 0xff) > 0xc0 && pixel(s, 52, 17) >> 16 < 0x40);
		boolean label = false;
		for (int x = 0; x < 30 && !label; x++) {
			label = pixel(s, x, 312) == 0xffffff;
		}
		assertTrue(label);
		// a point on the map's right or bottom edge is off the map (code 19)
		Object map = field(world, "tileMap");
		assertEquals(19, call(map, "tileAtPixel", intField(map, "mapPixelWidth"), 300));
		assertEquals(19, call(map, "tileAtPixel", 100, intField(map, "mapPixelHeight")));
	}
}
