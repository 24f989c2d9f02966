/*
 * Each test starts level 0 with ten balls and chainCount 0; ball takes the held ball off the
 * paddle and places it in pixels turned into 8.8, so a single update shows one move and bounce.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

// A level: the paddle, the ball, the bricks, losing balls, clearing levels, the clock and pause.
public class PlayTest {

	@Before
	public void start() {
		Game.start();
		GameScreen.ballsRemaining = 10;
		GameScreen.chainCount = 0;
		Game.play(0);
	}

	private static Enemy ball(int x, int y, int dx, int dy) {
		Enemy ball = GameScreen.enemies[0];
		GameScreen.hero.hook = null;
		ball.posX = x << 8;
		ball.posY = y << 8;
		ball.dx = dx;
		ball.dy = dy;
		return ball;
	}

	@Test
	public void thePaddleMovesAndFireLaunchesTheBallUpFromWhereItSits() {
		int x = GameScreen.hero.posX;
		cMIDlet.game.keyPressed(Game.RIGHT);
		Game.frames(5);
		cMIDlet.game.keyReleased(Game.RIGHT);
		Game.frames(2);
		assertTrue(GameScreen.hero.posX > x);
		Enemy ball = GameScreen.enemies[0];
		assertSame(ball, GameScreen.hero.hook);
		Game.press(Game.FIRE);
		assertNull(GameScreen.hero.hook);
		assertTrue("up", ball.dy < 0);
		assertTrue("to the side it sat on", ball.dx > 0);
	}

	@Test
	public void theBallBouncesOnTheWallsTheTopAndThePaddle() {
		Game.hold();
		// At x 11 the ball's left edge, 2816 - 640 = 2176, is already past the wall at 9 << 8 =
		// 2304, so moving left flips dx whatever the speed; the right wall (119 << 8) and the top
		// (15 << 8, outside boss levels) work the same way.
		Enemy ball = ball(11, 60, -600, -600);
		ball.update();
		assertTrue("left wall", ball.dx > 0);
		ball = ball(117, 60, 600, 600);
		ball.update();
		assertTrue("right wall", ball.dx < 0);
		ball = ball(60, 16, 300, -600);
		ball.update();
		assertTrue("top", ball.dy > 0);
		int paddle = GameScreen.hero.posX >> 8;
		// Eight pixels left of the paddle's centre, bounce takes dx from posX - car.posX, so the
		// ball goes up and to the left.
		ball = ball(paddle - 8, 121, 0, 800);
		ball.update();
		assertTrue("off the paddle", ball.dy < 0);
		assertTrue("to the side it met", ball.dx < 0);
	}

	@Test
	public void theBallBreaksABrickAndTheSpeedRisesAsBricksFall() {
		Game.hold();
		int left = Hud.bricksLeft;
		assertEquals(3, GameScreen.hud.getTile(2, 5));
		Enemy ball = ball(34, 48, 0, -800);
		ball.update();
		assertEquals(0, GameScreen.hud.getTile(2, 5));
		assertEquals(left - 1, Hud.bricksLeft);
		assertTrue("bounced", ball.dy > 0);

		int speed = ball.speed;
		// With one brick left the speed update takes from ballSpeed should rise over these steps.
		Hud.bricksLeft = 1;
		for (int i = 0; i < 20; i++) {
			Game.frames(2);
			ball.update();
		}
		assertTrue(ball.speed > speed);
	}

	@Test
	public void theLevelFileGivesEachLevelItsBricksAndCapsules() {
		Hud hud = new Hud();
		// Level 0 has 33 bricks and capsule codes 1 and 29 in column 0 of rows 3 and 5; column 11
		// is outside the field, so getTile gives 0; level 50 has no bricks.
		hud.setLevel(0);
		assertEquals(33, Hud.brickCount);
		assertEquals(1, hud.getTile(0, 3));
		assertEquals(1, hud.bonuses[3 * Hud.COLUMNS]);
		assertEquals(29, hud.bonuses[5 * Hud.COLUMNS]);
		hud.setLevel(9);
		assertEquals(4, hud.getTile(1, 3));
		assertEquals(0, hud.getTile(11, 3));
		hud.setLevel(50);
		assertEquals(0, Hud.brickCount);
	}

	@Test
	public void aLostBallCostsOneAndServesAnotherAndTheLastEndsTheGame() {
		Game.press(Game.FIRE);
		// y 200 is below the screen: one ball is lost and another served held; losing the last
		// goes to state 7 with ten balls back, and fire leads to the map.
		GameScreen.enemies[0].posY = 200 << 8;
		Game.frames(3);
		assertEquals(9, GameScreen.ballsRemaining);
		assertEquals(1, GameScreen.enemyCount);
		assertSame(GameScreen.enemies[0], GameScreen.hero.hook);

		GameScreen.ballsRemaining = 1;
		Game.press(Game.FIRE);
		GameScreen.enemies[0].posY = 200 << 8;
		Game.frames(3);
		assertEquals(7, GameScreen.gameState);
		assertEquals(10, GameScreen.ballsRemaining);
		Game.press(Game.FIRE);
		assertEquals("the map", 21, GameScreen.gameState);
		Game.frames(2);
		assertEquals("Back", GameScreen.hintText);
	}

	@Test
	public void clearingALevelStartsTheNextAndTheTenthLeadsToTheBoss() {
		Game.hold();
		// With every tile and the count at 0, resuming play should start the next level; clearing
		// the tenth, level 9, leads to a boss with no bricks.
		for (int i = 0; i < GameScreen.hud.tiles.length; i++) {
			GameScreen.hud.tiles[i] = 0;
		}
		Hud.bricksLeft = 0;
		GameScreen.gameState = 5;
		Game.waitFor("level 2", () -> GameScreen.lastState == 1);

		Game.play(9);
		Hud.bricksLeft = 0;
		Game.waitFor("the boss", () -> GameScreen.inGame && GameScreen.boss != null);
		assertEquals(0, Hud.brickCount);
		GameScreen.inGame = false;
	}

	@Test
	public void theClockRunsInPlayAndPauseStopsIt() {
		long time = GameScreen.timeLeft;
		Game.frames(10);
		assertTrue(GameScreen.timeLeft < time);
		// LEFT_SOFT pauses (state 7) and the clock holds; fire resumes, and hideNotify during play
		// pauses too.
		Game.press(Game.LEFT_SOFT);
		assertEquals(7, GameScreen.gameState);
		time = GameScreen.timeLeft;
		Game.frames(10);
		assertEquals(time, GameScreen.timeLeft);
		Game.press(Game.FIRE);
		assertEquals(5, GameScreen.gameState);
		cMIDlet.game.hideNotify();
		assertEquals("hidden during play", 7, GameScreen.gameState);
	}
}
