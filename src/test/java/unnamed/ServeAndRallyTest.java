/*
 * Plays the serve and rally through key events. Holding fire charges power and then aims. A side
 * key walks the player only while it is held. A landing scores for the side opposite the court it
 * falls on. The whistle sounds at the next serve only when sound is on.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

import app.App;

public class ServeAndRallyTest extends Harness {
	@Test
	public void chargingAndAimingPutTheBallInFlight() {
		MatchScreen game = newMatch(-1, 0);
		toServe();
		engine.keyPressed(keys[12]);
		frames(5);
		// Five held frames charge power to 50; below, the second hold of four frames sets aimAngle
		// to 30.
		assertEquals(50, game.power);
		engine.keyReleased(keys[12]);
		frames(1);
		engine.keyPressed(keys[12]);
		frames(4);
		assertEquals(30, game.aimAngle);
		engine.keyReleased(keys[12]);
		for (int i = 0; i < 200 && game.state != 3; i++)
			frames(1);
		assertEquals(3, game.state);
		assertEquals(1, game.ball.state);
		assertTrue(game.ball.stepY > 0);
	}

	@Test
	public void aSideKeyWalksThePlayerOnlyWhileItIsHeld() {
		MatchScreen game = newMatch(-1, 0);
		toServe();
		serve();
		// The low bit of side 0's target gives the controlled player, 0 or 1.
		int player = game.players.targets[0] & 1;
		game.players.setState(player, 0);
		engine.keyPressed(keys[10]);
		// Pressing key 10 sets walking state 3 at once, and releasing it returns the player to 0,
		// with no frame between.
		assertEquals(3, game.players.state[player]);
		engine.keyReleased(keys[10]);
		assertEquals(0, game.players.state[player]);
	}

	@Test
	public void aLandingScoresForTheOtherSideThenTheNextServe() {
		MatchScreen game = newMatch(-1, 0);
		toServe();
		serve();
		// sides[0] < 0 puts side 0 on the left, so a landing at -7000 falls on its own court and
		// the point goes to side 1.
		assertTrue(game.players.sides[0] < 0);
		land(-7000);
		assertEquals(7, game.state);
		assertEquals(0, game.points[0]);
		assertEquals(1, game.points[1]);
		press(0);
		assertEquals(1, game.state);
		serve();
		land(6000);
		assertEquals(1, game.points[0]);
	}

	@Test
	public void theWhistleBlowsAtTheServeOnlyWithSoundOn() {
		App.mainMenu.musicOn = false;
		MatchScreen game = newMatch(-1, 0);
		toServe();
		Player whistle = (Player) game.whistleSound;
		serve();
		land(6000);
		// With musicOn false the whistle stays PREFETCHED through the point; once sound is back
		// on, the key to the next serve starts it.
		assertEquals(Player.PREFETCHED, whistle.getState());
		App.mainMenu.musicOn = true;
		press(0);
		assertEquals(1, game.state);
		assertEquals(Player.STARTED, whistle.getState());
	}
}
