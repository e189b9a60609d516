/*
 * Checks a friendly started from the title: a single opponent other than the player's country and
 * the match shown in state 0. It then checks the keys that step the match from the walk-on to the
 * set banner (state 4, with texts 0 and 5 in the commentary) and on to the serve (state 1).
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import app.App;

public class FriendlyTest extends Harness {
	@Test
	public void friendlyPlaysOneOpponent() {
		MatchScreen game = newMatch(-1, 3);
		assertEquals(2, game.teamCount);
		assertEquals(3, game.playerCountry);
		assertEquals(1, game.teamOrder.length);
		assertTrue(game.teamOrder[0] != 3);
		assertSame(game, current());
		assertEquals(0, game.state);
	}

	@Test
	public void aKeySkipsTheWalkOnToTheSetBannerAndAnotherToTheServe() {
		MatchScreen game = newMatch(-1, 0);
		// Three frames alone leave the match in the walk-on; only a key press moves it on.
		frames(3);
		assertEquals(0, game.state);
		press(12);
		frames(1);
		assertEquals(4, game.state);
		assertTrue(game.commentary.indexOf(game.texts[0] + " " + game.texts[5]) >= 0);
		press(0);
		frames(1);
		assertEquals(1, game.state);
	}
}
