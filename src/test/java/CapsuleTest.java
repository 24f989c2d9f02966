/*
 * Each test starts level 0 with chainCount 0, so the 256 per chain step that Enemy.update adds to
 * the speed begins at nothing. Capsules are dropped by the code the level file stores; hurtCount
 * goes to 1 when one falls and back to 0 once it is caught or gone, which is what the tests wait
 * on.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

// Capsules fall from bricks and work when the paddle catches them; the hidden item.
public class CapsuleTest {

	@Before
	public void start() {
		Game.start();
		Game.play(0);
		GameScreen.chainCount = 0;
	}

	// Drops the capsule that the level file's code gives, just above the paddle, and lets it be caught.
	private static void catchCapsule(int code) {
		// 8 << 8 is 8 pixels in 8.8; falling 512 (2 pixels) a frame, the capsule reaches the
		// paddle within a few frames.
		GameScreen.spawnFallingBonus(code, GameScreen.hero.posX, GameScreen.hero.posY - (8 << 8));
		Game.waitFor("the catch", () -> GameScreen.hurtCount == 0);
	}

	@Test
	public void aBrickDropsItsCapsuleWhichFallsAndIsMissedOffThePaddle() {
		GameScreen.hud.setTile(5, 3, true, 0, true, true);
		assertEquals(1, GameScreen.hurtCount);
		SpriteImage capsule = GameScreen.spriteImages[0];
		assertEquals(5, capsule.type);
		int y = capsule.y;
		Game.frames(3);
		assertTrue("falls", capsule.y > y);
		GameScreen.hero.posX = 100 << 8;
		Game.waitFor("missed", () -> GameScreen.hurtCount == 0);
		assertEquals("missed: three balls not given", 1, GameScreen.enemyCount);
	}

	@Test
	public void ballCapsulesGiveABallAndThreeBalls() {
		int balls = GameScreen.ballsRemaining;
		long coins = GameScreen.coins;
		catchCapsule(1);
		assertEquals(balls + 1, GameScreen.ballsRemaining);
		assertEquals(coins + 300, GameScreen.coins);
		catchCapsule(6);
		assertEquals(3, GameScreen.enemyCount);
		assertNull("the held ball went too", GameScreen.hero.hook);
	}

	@Test
	public void speedCapsulesMakeTheBallFasterAndSlower() {
		// Launching first gives the ball a speed; the faster capsule should add at least 256, one
		// chain step, and two slower ones bring it back to at most the start, with frames(2)
		// letting update recompute it.
		Game.press(Game.FIRE);
		int speed = GameScreen.enemies[0].speed;
		catchCapsule(2);
		Game.frames(2);
		assertTrue(GameScreen.enemies[0].speed >= speed + 256);
		catchCapsule(3);
		catchCapsule(3);
		Game.frames(2);
		assertTrue(GameScreen.enemies[0].speed <= speed);
	}

	@Test
	public void paddleCapsulesShrinkGrowAndHoldTheBall() {
		int width = GameScreen.hero.width;
		catchCapsule(5);
		Game.frames(2);
		assertTrue(GameScreen.hero.width < width);
		catchCapsule(7);
		Game.frames(2);
		assertEquals(width, GameScreen.hero.width);

		catchCapsule(4);
		Game.press(Game.FIRE);
		Enemy ball = GameScreen.enemies[0];
		Game.hold();
		ball.posX = GameScreen.hero.posX;
		// Placed at the paddle's x and falling 800 from y 121, one update crosses the paddle's
		// top, and bounce hooks the ball when the paddle has flag 2 set and holds none.
		ball.posY = 121 << 8;
		ball.dy = 800;
		ball.update();
		assertSame("sticky", ball, GameScreen.hero.hook);
	}

	@Test
	public void theLaserBreaksBricksButNotHardOnes() {
		catchCapsule(14);
		Game.press(Game.FIRE);
		Game.hold();
		// Brick (5, 3) made hard (type 4): the laser should break other bricks but leave this one.
		GameScreen.hud.tiles[3 * Hud.COLUMNS + 5] = 4;
		GameScreen.hero.posX = 64 << 8;
		GameScreen.hero.spawnMarker();
		GameScreen.hero.spawnMarker();
		Car.lastSpawnTime = 0;
		GameScreen.hero.spawnMarker();
		int left = Hud.bricksLeft;
		for (int i = 0; i < 30; i++) {
			GameScreen.hero.updateMarkers();
		}
		assertTrue(Hud.bricksLeft < left);
		assertEquals("hard", 4, GameScreen.hud.getTile(5, 3));
	}

	@Test
	public void homingSteersTheBallToThePaddle() {
		catchCapsule(9);
		Game.press(Game.FIRE);
		Game.hold();
		Enemy ball = GameScreen.enemies[0];
		// Moving straight up at (20, 60); one marker update is expected to turn it right and down
		// toward the paddle.
		ball.posX = 20 << 8;
		ball.posY = 60 << 8;
		ball.dx = 0;
		ball.dy = -900;
		GameScreen.hero.spawnMarker();
		GameScreen.hero.updateMarkers();
		assertTrue(ball.dx > 0);
		assertTrue(ball.dy > 0);
	}

	@Test
	public void fireAndBigBallsGrowAndTheFireBallGoesThroughBricks() {
		catchCapsule(13);
		assertEquals(2305, GameScreen.enemies[0].kind);
		catchCapsule(8);
		Enemy ball = GameScreen.enemies[0];
		assertEquals(2304, ball.kind);
		assertEquals(1152, ball.radius);
		Game.press(Game.FIRE);
		Game.hold();
		// At x 8704 the ball is in column (8704 - 2304) / 2560 = 2, and its top, 12288 - 1152 =
		// 11136, in row (11136 - 3840) / 1280 = 5; hitBrick breaks that brick but returns false
		// for 2304, so dy keeps its sign.
		ball.posX = 34 << 8;
		ball.posY = 48 << 8;
		ball.dx = 0;
		ball.dy = -800;
		ball.update();
		assertEquals(0, GameScreen.hud.getTile(2, 5));
		assertTrue("through", ball.dy < 0);
	}

	@Test
	public void otherCapsulesPayShakeAndBlinkAndShowTheirNameOnce() {
		// Clears achievement 11 so the Money name shows on the first catch and not the second.
		GameScreen.achievements[11] = false;
		long coins = GameScreen.coins;
		catchCapsule(12);
		assertEquals(coins + 800, GameScreen.coins);
		assertEquals("Money", GameScreen.messageText);
		GameScreen.messageText = null;
		catchCapsule(12);
		assertNull("once", GameScreen.messageText);
		catchCapsule(10);
		assertTrue(GameScreen.shakeOn);
		catchCapsule(11);
		assertTrue((GameScreen.hero.flags & 0x4000) != 0);
	}

	@Test
	public void theHiddenItemFallsFromItsBrickAndAllTenOfAWorldFillTheCollection() {
		for (int n = 0; n < 10; n++) {
			// Every level of world 1 but the first is done and item 0 is missing, so the item from
			// brick (0, 5) completes the set; x 14 puts the paddle under column 0, which spans
			// pixels 9 to 19.
			GameScreen.levelDone[n] = n != 0;
		}
		GameScreen.powerupFlags[0] = false;
		long coins = GameScreen.coins;
		GameScreen.hud.setTile(0, 5, true, 0, true, true);
		assertTrue(GameScreen.pendingEvent > -1);
		GameScreen.hero.posX = 14 << 8;
		Game.waitFor("the item", () -> GameScreen.pendingEvent == -1);
		assertTrue(GameScreen.levelDone[0]);
		assertTrue(GameScreen.powerupFlags[0]);
		assertEquals(coins + 1500, GameScreen.coins);
		assertEquals("Treasure 1-1", GameScreen.messageText);
	}
}
