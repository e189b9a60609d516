/*
 * Tests Player, which holds all four court players by index. The cases are blocking a flat ball, a
 * block of the flaming ball that sends the away blocker into rebounds, the faults for a fourth
 * touch or a double touch, and chooseTarget picking which player of a side goes for the ball.
 * ballBy starts a rally, then places player 1 and the ball by hand so that a single updatePhysics
 * call decides each case.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class PlayerTest extends Harness {
	/** A match in play with player 1 standing at x -2500 and the ball at dx beside him, 500 up. */
	private static MatchScreen ballBy(int dx, int playerState) {
		MatchScreen game = newMatch(-1, 0);
		toServe();
		serve();
		game.pendingReset = false;
		Player p = game.players;
		p.positions[1][0] = -2500;
		p.setState(1, playerState);
		p.hitFlags[1] = 0;
		Goalkeeper ball = game.ball;
		ball.posX = -2500 + dx;
		ball.posY = 500;
		ball.angle = 40;
		ball.dir = 1;
		ball.stepX = 200;
		return game;
	}

	@Test
	public void aStandingPlayerBlocksAFlatBall() {
		// Ball 50 right of a standing player 1, moving right at 200: the block turns it to -100
		// and moves x from -2450 to -2650.
		MatchScreen game = ballBy(50, 0);
		game.players.updatePhysics();
		assertEquals(-1, game.ball.dir);
		assertEquals(-100, game.ball.stepX);
		assertEquals(-2650, game.ball.posX);
		assertEquals(1, game.players.hitFlags[1]);

		// At 300 away the player cannot reach, and the ball keeps its direction.
		game = ballBy(300, 0);
		game.players.updatePhysics();
		assertEquals("out of reach", 1, game.ball.dir);
	}

	@Test
	public void aBlockOfTheFlamingBallSendsTheAwayBlockerIntoThreeRebounds() {
		MatchScreen game = ballBy(50, 0);
		Player p = game.players;
		p.positions[2][0] = 2500;
		p.positions[3][0] = 9000;
		p.setState(2, 0);
		p.hitFlags[2] = 0;
		// Player 2 stands under the ball at 2500 and player 3 far off at 9000; with flameFrame 0,
		// the block puts the game and player 2 in state 18 with a timer of 3, the three rebounds.
		p.targets[1] = 3;
		game.ball.posX = 2550;
		game.ball.flameFrame = 0;
		p.updatePhysics();
		assertEquals(18, game.state);
		assertEquals(18, p.state[2]);
		assertEquals(3, p.timers[2]);
	}

	@Test
	public void aFourthTouchAndATouchTwiceInARowAreFaults() {
		MatchScreen game = ballBy(50, 6);
		// touches 3 makes this a fourth touch: state 5 and a point for side 1. Below, lastHitter 1
		// with one hit already counted is a double touch, state 6.
		game.touches = 3;
		game.players.lastHitter = 0;
		game.players.updatePhysics();
		assertEquals(5, game.state);
		assertEquals(1, game.points[1]);

		game = ballBy(50, 6);
		game.players.lastHitter = 1;
		game.players.hitCounts[1] = 1;
		game.players.updatePhysics();
		assertEquals(6, game.state);
	}

	@Test
	public void theNearerPlayerTakesTheBallUnlessHeJustTouchedIt() {
		MatchScreen game = newMatch(-1, 0);
		Player p = game.players;
		// With players at -9000, -3000, 3000 and 9000, a ball at -2000 goes to player 1, and a
		// ball at -8000 goes to player 0 unless he has just hit it.
		p.init(-9000, -3000, 3000, 9000);
		p.chooseTarget(-2000);
		assertEquals(1, p.targets[0]);
		assertEquals(0, p.modes[1]);
		assertEquals(2, p.modes[0]);
		p.chooseTarget(-8000);
		assertEquals(0, p.targets[0]);
		p.lastHitter = 0;
		p.hitCounts[0] = 1;
		p.chooseTarget(-8000);
		assertEquals(1, p.targets[0]);
		// A ball at 4000, on the right, goes to player 2 with mode 1.
		p.chooseTarget(4000);
		assertEquals(2, p.targets[1]);
		assertEquals(1, p.modes[2]);
	}
}
