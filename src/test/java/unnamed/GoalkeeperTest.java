/*
 * Exercises Goalkeeper as the match ball. The tests cover bounces that keep a third of the power
 * until bouncesLeft runs out, simulate forecasting where the ball comes down, heightAt giving the
 * same height whichever way the ball flies, and the net deciding a ball's fate by the height it
 * crosses at. Each test starts a friendly first, and cross drives that match's own ball.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class GoalkeeperTest extends Harness {
	@Test
	public void theBallBouncesAtAThirdOfItsPowerUntilItsBouncesRunOut() {
		newMatch(-1, 0);
		Goalkeeper ball = new Goalkeeper();
		ball.reset(1000);
		ball.kick(90, 60, (byte) 1);
		assertEquals(4, ball.bouncesLeft);
		int landings = 0;
		for (int i = 0; i < 2000 && ball.state != 0; i++) {
			int before = ball.posY;
			ball.update();
			// Only the first landing is checked: a kick at power 90 comes down with 30, a third of
			// it.
			if (before > 0 && ball.posY == 0 && ++landings == 1) assertEquals(30, ball.power);
		}
		// Four landings match the four bounces counted at the kick; after that the ball rests
		// showing animation 5.
		assertEquals(4, landings);
		assertSame(ball.animations[5], ball.currentFrames);
	}

	@Test
	public void theForecastLandsWhereTheBallComesDown() {
		newMatch(-1, 0);
		Goalkeeper ball = new Goalkeeper();
		ball.reset(1000);
		ball.kick(100, 45, (byte) 1);
		// landingX must lie 100 to 549 beyond the simulated x, and the real landing must come
		// within two of the kick's steps of that x.
		int x = ball.simulate(20000)[0], step = ball.stepX;
		assertTrue(ball.landingX >= x + 100 && ball.landingX < x + 550);
		do
			ball.update();
		while (ball.posY > 0);
		assertTrue(Math.abs(ball.posX - x) <= 2 * step);
	}

	@Test
	public void theHeightAheadIsTheSameWhicheverWayTheBallFlies() {
		newMatch(-1, 0);
		Goalkeeper ball = new Goalkeeper();
		ball.reset(0);
		ball.kick(100, 45, (byte) 1);
		int ahead = ball.heightAt(1000);
		assertTrue(ahead > 0);
		ball.reset(0);
		ball.kick(100, 45, (byte) -1);
		assertEquals(ahead, ball.heightAt(-1000));
	}

	/** The ball crosses the net from x -100 to 200 at height y. */
	private static Goalkeeper cross(MatchScreen game, int y) {
		Goalkeeper ball = game.ball;
		ball.posX = -100;
		ball.posY = y;
		ball.stepX = 300;
		ball.stepY = 0;
		ball.time = ball.prevTimeSq = 0;
		ball.dir = 1;
		ball.update();
		return ball;
	}

	@Test
	public void theNetsBandsDecideTheBallsFate() {
		MatchScreen game = newMatch(-1, 0);
		toServe();
		serve();
		cross(game, 1000);
		// At height 1000 the ball goes into the net: state 8 and a point for side 1.
		assertEquals("into the net: a point", 8, game.state);
		assertEquals(1, game.points[1]);

		game.state = 3;
		Goalkeeper ball = cross(game, 1500);
		// At 1500 it bounces back: stepX halves and turns, 300 to -150, and x ends at 100.
		assertEquals("off the net: back", -150, ball.stepX);
		assertEquals(100, ball.posX);
		assertEquals(3, game.state);

		// At 2100 the tape ends a serve (pendingReset set) with a point, but a rally ball goes on
		// with an upward stepY.
		game.pendingReset = true;
		cross(game, 2100);
		assertEquals("a serve off the tape: a point", 8, game.state);
		game.state = 3;
		game.pendingReset = false;
		ball = cross(game, 2100);
		assertEquals("a rally ball off the tape goes on", 3, game.state);
		assertTrue(ball.stepY > 0);

		// At 2500 the ball clears the net, and the touch count drops from 2 to 0.
		game.touches = 2;
		cross(game, 2500);
		assertEquals("over the net the touches start again", 0, game.touches);
		assertEquals(3, game.state);
	}
}
