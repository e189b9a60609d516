/*
 * winSet gives the team opposite side 24 points, then lands the ball on side's court for the 25th
 * point and the set. It then steps through states 14 and 9, where the winner's picture is loaded
 * only when side 1's court took the ball, so side 0 won. The tests check where a won friendly, a
 * won tournament match and a lost match each lead.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import app.App;

public class SetAndMatchEndTest extends Harness {
	private static MatchScreen winSet(int size, int side) {
		MatchScreen game = newMatch(size, 0);
		toServe();
		serve();
		game.points[1 - side] = 24;
		land(side == 0 ? -7000 : 7000);
		// A landing on side's court scores for the other team, taking it from 24 to 25.
		assertEquals(25, game.points[1 - side]);
		press(0);
		assertEquals(14, game.state);
		press(0);
		assertEquals(9, game.state);
		assertEquals("the winner's picture", side == 1, game.imgChick != null);
		press(0);
		return game;
	}

	@Test
	public void theLastWonMatchShowsTheFinalScreen() {
		winSet(-1, 1);
		assertSame(App.textScreen, current());
		assertEquals(4, App.textScreen.mode);
	}

	@Test
	public void aWonMatchLeadsToTheNextOpponent() {
		MatchScreen game = winSet(0, 1);
		assertEquals(1, game.matchIndex);
		assertSame(App.textScreen, current());
		assertEquals(3, App.textScreen.mode);
		press(12);
		assertSame(game, current());
		assertEquals(0, game.state);
	}

	@Test
	public void aLostMatchReturnsToTheMenu() {
		MatchScreen game = winSet(-1, 0);
		assertSame(App.mainMenu, current());
		// teamCount 0 after the loss shows the run was cleared.
		assertEquals(0, game.teamCount);
	}
}
