/*
 * Takes a friendly to the serve, opens the menu with the left soft key and picks its last item,
 * then checks that the match was saved with 2 as byte 1 of the first row, a picture is shown, and
 * the engine stops only at a frame after about two seconds.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import app.App;

public class ExitTest extends Harness {
	@Test
	public void theLastItemSavesShowsItsPictureAndEndsTheGame() throws Exception {
		newMatch(-1, 0);
		toServe();
		press(13);
		select(7);
		press(12);
		assertNotNull(App.mainMenu.image);
		assertEquals(2, Engine.loadRecord("PARTIDA")[0][1]);
		frames(1);
		assertTrue(engine.running);
		Thread.sleep(2100);
		frames(1);
		assertFalse(engine.running);
	}
}
