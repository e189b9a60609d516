/*
 * Steps through the title menu items. The sound item toggles musicOn and stops or restarts the
 * title Player. Help pages move with keys 8 and 9 and close on the left soft key. Credits and
 * prizes open the scrolling text screen, which closes on fire. A debug overlay entry changes the
 * top 40 painted rows.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

import app.App;

public class MenuItemsTest extends Harness {
	@Test
	public void theSoundItemSwitchesTheMusicOffAndOn() {
		title();
		select(3);
		Player music = (Player) App.mainMenu.music;
		assertEquals(Player.STARTED, music.getState());
		press(12);
		assertFalse(App.mainMenu.musicOn);
		// In MMAPI, stopping a started Player leaves it PREFETCHED, so this state shows the music
		// was stopped and not closed.
		assertEquals(Player.PREFETCHED, music.getState());
		press(12);
		assertTrue(App.mainMenu.musicOn);
		assertEquals(Player.STARTED, music.getState());
	}

	@Test
	public void helpPagesStepForwardAndBackAndTheSoftKeyLeaves() {
		title();
		select(4);
		press(12);
		HelpScreen help = App.mainMenu.help;
		assertSame(help, current());
		assertEquals(0, help.page);
		frames(2);
		press(9);
		press(9);
		assertEquals(2, help.page);
		// The first wrapped line starts with the first help line, so wrapping kept the start of
		// the text.
		assertTrue(help.wrappedLines[0].startsWith(help.helpLines[0]));
		press(8);
		assertEquals(1, help.page);
		press(13);
		assertSame(App.mainMenu, current());
	}

	@Test
	public void creditsAndPrizesScrollTheirTextsAndFireLeaves() {
		title();
		for (int item = 5; item <= 6; item++) {
			select(item);
			press(12);
			assertSame(App.textScreen, current());
			// Item 5 opens mode 0 and item 6 mode 1.
			assertEquals(item - 5, App.textScreen.mode);
			assertTrue(App.textScreen.lines.length > 3);
			int y = App.textScreen.scrollY;
			frames(10);
			// Ten frames scroll the text up by 20, two per frame.
			assertEquals(y - 20, App.textScreen.scrollY);
			press(12);
			assertSame(App.mainMenu, current());
		}
	}

	/**
	 * Paints a full frame offscreen and returns its top 40 rows, where entry 1 of the overlay must
	 * show.
	 */
	private static int[] paintedRows() {
		Image shot = Image.createImage(240, 320);
		engine.paint(shot.getGraphics());
		int[] rows = new int[240 * 40];
		shot.getRGB(rows, 0, 240, 0, 0, 240, 40);
		return rows;
	}

	@Test
	public void anOverlayEntryIsDrawnOverTheScreen() {
		title();
		int[] before = paintedRows();
		DebugOverlay.entries[1] = "fps";
		int[] after = paintedRows();
		DebugOverlay.entries[1] = null;
		assertFalse(java.util.Arrays.equals(before, after));
		// Clearing the entry brings back the exact pixels, so the overlay leaves nothing behind.
		assertArrayEquals(before, paintedRows());
	}
}
