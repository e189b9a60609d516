/*
 * Drives MatchScreen through the harness and sets its fields by hand to reach rare cases. These
 * are a ball landing out, a set won short of the match length, the energy chosen from difficulty,
 * tournament size and round, and a play order that holds each other team once.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class MatchScreenTest extends Harness {
	@Test
	public void aBallOutScoresAgainstTheLastTeamToTouchIt() {
		MatchScreen game = newMatch(-1, 0);
		toServe();
		serve();
		// With lastHitter 2, a landing at x 11000 is out: state 7, the point to side 0, and text 6
		// in the commentary.
		game.players.lastHitter = 2;
		land(11000);
		assertEquals(7, game.state);
		assertEquals(1, game.points[0]);
		assertTrue(game.commentary.indexOf(game.texts[6]) >= 0);
	}

	@Test
	public void aSetWonShortOfTheMatchLengthPlaysTheNextSetOnTheOtherSide() {
		MatchScreen game = newMatch(-1, 0);
		toServe();
		// matchLength 2 with one set won leaves the match open, so state 14 goes to 17 and then to
		// the set banner, with sides swapped, player 0 at 7500 and the points cleared.
		game.matchLength = 2;
		game.setsWon[0] = 1;
		game.state = 14;
		press(0);
		assertEquals(17, game.state);
		press(0);
		assertEquals(4, game.state);
		assertEquals(1, game.sidesSwapped);
		assertEquals(7500, game.players.positions[0][0]);
		assertEquals(0, game.points[0]);
		assertTrue(game.commentary.indexOf(game.texts[1]) >= 0);
	}

	@Test
	public void energyFollowsLevelTournamentSizeAndRound() {
		MatchScreen game = newMatch(2, 0);
		game.difficulty = 3;
		// Each row holds team count, match index and expected energy at difficulty 3; for example,
		// 2 teams at index 0 give 24.
		int[][] sizeRoundEnergy = { { 2, 0, 24 }, { 4, 2, 18 }, { 8, 5, 17 }, { 16, 5, 14 } };
		for (int i = 0; i < sizeRoundEnergy.length; i++) {
			game.teamCount = (byte) sizeRoundEnergy[i][0];
			game.matchIndex = (byte) sizeRoundEnergy[i][1];
			game.setState(0);
			assertEquals(sizeRoundEnergy[i][2], game.energy);
		}
	}

	@Test
	public void thePlayOrderHoldsEveryOtherTeamOnce() {
		MatchScreen game = newMatch(2, 2);
		assertEquals(15, game.teamOrder.length);
		// seen has room for 16 countries; a repeat fails the first assert, and the player's own
		// country 2 must stay unseen.
		boolean[] seen = new boolean[16];
		for (int i = 0; i < 15; i++) {
			assertFalse(seen[game.teamOrder[i]]);
			seen[game.teamOrder[i]] = true;
		}
		assertFalse(seen[2]);
	}
}
