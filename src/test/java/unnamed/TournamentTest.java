/*
 * Walks the tournament setup key by key. One step right picks 8 teams, one more difficulty 2, and
 * two more match length 2. On the country screen, a right and a down reach country 5. The play
 * order then holds 7 opponents without that country, and fire opens the match, whose commentary
 * ends with the first opponent's name.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import app.App;

public class TournamentTest extends Harness {
	@Test
	public void sizeLevelLengthAndCountryLeadToTheMatch() {
		title();
		select(0);
		press(12);
		press(11);
		press(12);
		assertEquals(8, App.game.teamCount);
		press(11);
		press(12);
		assertEquals(2, App.game.difficulty);
		press(11);
		press(11);
		press(12);
		assertEquals(2, App.game.matchLength);
		assertSame(App.textScreen, current());
		assertEquals(2, App.textScreen.mode);
		press(11);
		// Right then down, keys 11 and 9, together move the country choice from 0 to 5.
		press(9);
		press(12);
		assertEquals(5, App.game.playerCountry);
		assertEquals(3, App.textScreen.mode);
		assertEquals(7, App.game.teamOrder.length);
		for (int i = 0; i < 7; i++)
			assertTrue(App.game.teamOrder[i] != 5);
		frames(1);
		press(12);
		assertSame(App.game, current());
		assertEquals(0, App.game.state);
		assertTrue(App.game.commentary.endsWith(App.game.countryNames[App.game.teamOrder[0]]));
	}
}
