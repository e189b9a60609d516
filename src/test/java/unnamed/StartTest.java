/*
 * Checks start-up: the logos come first with textY 0, then the title menu with textY 288 and music
 * playing. It also checks that the menu cursor wraps between 0 and 7 and, with no save, skips item
 * 2, Continue.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import app.App;

public class StartTest extends Harness {
	@Test
	public void logosLeadToTheTitleMenu() {
		assertNotNull(App.mainMenu.image);
		assertEquals(0, App.mainMenu.textY);
		title();
		assertEquals(288, App.mainMenu.textY);
		assertSame(App.mainMenu, current());
		assertNotNull("the title music plays", App.mainMenu.music);
	}

	@Test
	public void menuSteppingWrapsAndSkipsContinueWithoutASave() {
		title();
		select(0);
		press(10);
		assertEquals(7, App.mainMenu.cursor);
		press(11);
		assertEquals(0, App.mainMenu.cursor);
		press(11);
		press(11);
		// From 7, one step right wraps to 0, and two more reach 3, passing over item 2.
		assertEquals(3, App.mainMenu.cursor);
		press(10);
		assertEquals(1, App.mainMenu.cursor);
	}
}
