/*
 * Covers pausing and saved games. The left soft key in a match opens the title menu on Continue
 * (cursor 2), and fire resumes the match at the serve. saveGame and loadGame round-trip the
 * tournament size, country, play order and score. A tournament restored into fresh objects plays
 * on to the final screen.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import app.App;

public class PauseAndSaveTest extends Harness {
	@Test
	public void theSoftKeyOpensTheMenuAndContinueReturnsToTheMatch() {
		MatchScreen game = newMatch(-1, 0);
		toServe();
		press(13);
		assertSame(App.mainMenu, current());
		assertEquals(2, App.mainMenu.cursor);
		press(12);
		assertSame(game, current());
		frames(1);
		assertEquals(1, game.state);
	}

	@Test
	public void aSavedMatchIsReadBackOnTheNextStart() {
		MatchScreen game = newMatch(1, 3);
		// order keeps the saved array for comparison with the one loadGame rebuilds.
		byte[] order = game.teamOrder;
		game.points[0] = 3;
		game.points[1] = 2;
		game.saveGame();
		// A new MatchScreen makes sure the values come from the record store, not from the old
		// object.
		game = new MatchScreen();
		game.loadGame();
		assertEquals(8, game.teamCount);
		assertEquals(3, game.playerCountry);
		assertArrayEquals(order, game.teamOrder);
		assertEquals(3, game.points[0]);
		assertEquals(2, game.points[1]);
		assertTrue("Continue is offered", game.hasSave);
		assertSame(App.mainMenu, current());
		assertEquals(2, App.mainMenu.cursor);

		// A second save, of a 16-team run, overwrites the first and must bring back all 15
		// opponents.
		order = newMatch(2, 3).teamOrder;
		App.game.saveGame();
		game.loadGame();
		assertArrayEquals("all 15 opponents of a 16-team run", order, game.teamOrder);
	}

	@Test
	public void aTournamentRestoredAtStartEndsOnTheFinalScreen() {
		MatchScreen game = newMatch(0, 0);
		// Match index 2 with 24 points for side 0, so the landing at 7000 below wins the set.
		game.matchIndex = 2;
		game.points[0] = 24;
		game.saveGame();
		// A fresh start, as App.startApp makes it: the info screen not shown since.
		App.textScreen = new InfoScreen();
		App.game = game = new MatchScreen();
		game.loadGame();
		// Two key presses take the restored match through the walk-on and the set banner to the
		// serve.
		press(12);
		press(12);
		serve();
		land(7000);
		// Key presses step past the point and the set end to state 9, and one more opens the final
		// text screen in mode 4.
		press(0);
		press(0);
		assertEquals(9, game.state);
		press(0);
		assertSame(App.textScreen, current());
		assertEquals(4, App.textScreen.mode);
		press(12);
		assertSame(App.mainMenu, current());
	}
}
