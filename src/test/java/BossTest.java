/*
 * Every test here reuses the single game Game.start runs, so start opens the first world
 * (levelFlags 3, stageIndex 0), and back parks play on the pause box and clears stage, boss mode,
 * ending and map place before the next test.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Boss levels, the end of a stage, the ending, and the map's other places.
public class BossTest {

	@Before
	public void start() {
		Game.start();
		GameScreen.levelFlags = 3;
		GameScreen.stageIndex = 0;
	}

	@After
	public void back() {
		Game.hold();
		GameScreen.stageIndex = 0;
		GameScreen.inGame = false;
		GameScreen.endingScreen = false;
		GameScreen.delay = 0;
	}

	/**
	 * press returns only after a frame has seen fire and one more has run, so enemies[0] is
	 * already the launched ball.
	 */
	private static Enemy launch() {
		Game.press(Game.FIRE);
		return GameScreen.enemies[0];
	}

	@Test
	public void theBossFollowsTheBallAndEachPointSwapsThePaddles() {
		Game.play(50);
		Enemy ball = launch();
		Game.hold();
		int x = GameScreen.boss.posX;
		ball.posX = 110 << 8;
		ball.posY = 80 << 8;
		GameScreen.gameState = 5;
		Game.waitFor("the boss to follow", () -> GameScreen.boss.posX > x);

		Game.hold();
		int heroSize = GameScreen.hero.carType, bossSize = GameScreen.boss.carType;
		// Five pixels above the screen: with inGame set, Enemy.update skips the top wall, so the
		// ball gets past the boss for a point, expected to grow the paddle and shrink the boss by
		// one size.
		ball.posY = -(5 << 8);
		GameScreen.gameState = 5;
		Game.frames(3);
		assertEquals(1, GameScreen.hits);
		assertEquals(heroSize + 1, GameScreen.hero.carType);
		assertEquals(bossSize - 1, GameScreen.boss.carType);
		assertSame("a new ball waits", GameScreen.enemies[0], GameScreen.hero.hook);
	}

	@Test
	public void tenPointsLostStartTheBossAgain() {
		Game.play(50);
		Enemy ball = launch();
		GameScreen.lives = 9;
		// y 200 is below the 160-pixel screen, so the ball is lost; from 9 lives that is expected
		// to reach 0 and clear hits.
		ball.posY = 200 << 8;
		Game.waitFor("the boss again", () -> GameScreen.lives == 0);
		assertEquals(0, GameScreen.hits);
	}

	@Test
	public void tenHitsWinThenTheTalkAndTheNextWorldOpenOnTheMap() {
		Game.play(50);
		Enemy ball = launch();
		GameScreen.hits = 9;
		ball.posY = -(5 << 8);
		Game.waitFor("boss beaten", () -> GameScreen.gameState == 27);
		assertTrue(GameScreen.bossDefeated[0]);
		// Fire steps from the win (27) to the talk (33, opening with string 67), then to the
		// next-world screen (28) and the map (21).
		Game.press(Game.FIRE);
		assertEquals(33, GameScreen.gameState);
		assertEquals(GameScreen.stringTable[67], GameScreen.dialogLines[0]);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertEquals("next world", 28, GameScreen.gameState);
		Game.press(Game.FIRE);
		assertEquals(21, GameScreen.gameState);
		Game.frames(2);
		assertEquals("Back", GameScreen.hintText);
		assertEquals(2, GameScreen.delay);
		assertEquals(1, GameScreen.stageIndex);
		assertTrue((GameScreen.levelFlags & 4) != 0);
	}

	@Test
	public void stageTwosRaysStrikeThePaddleStandingInThem() {
		GameScreen.stageIndex = 2;
		Game.play(52);
		Game.hold();
		GameScreen.hero.posX = GameScreen.boss.posX;
		// With the paddle under the boss and roundTimer at 25, the rays should set hero flag
		// 0x2000, then a burst draws, which Ball.paint does only while subFrame is below 12.
		GameScreen.roundTimer = 25;
		GameScreen.gameState = 5;
		Game.waitFor("the rays", () -> (GameScreen.hero.flags & 0x2000) != 0);
		Game.waitFor("a burst", () -> GameScreen.balls[0].subFrame < 12);
	}

	@Test
	public void theLastBossLeadsToTheEndingAndTheCollectionOpens() {
		GameScreen.stageIndex = 4;
		GameScreen.bonusGiven = false;
		Game.play(54);
		long coins = GameScreen.coins;
		GameScreen.hits = 10;
		Game.waitFor("boss beaten", () -> GameScreen.gameState == 27);
		Game.frames(2);
		assertEquals("doubled", coins * 2, GameScreen.coins);
		Game.press(Game.FIRE);
		assertEquals(44, GameScreen.gameState);
		Game.press(Game.FIRE);
		assertEquals(21, GameScreen.gameState);
		assertEquals(coins * 2, GameScreen.highScores[0]);
		assertTrue((GameScreen.levelFlags & 0x80) != 0);
	}

	@Test
	public void theMapsOtherPlacesOpenRandomAndExtraLevelsAndTheCollection() {
		// With all places open, map place 1 gives a random level, 3 gives level 61 (lastState 60)
		// and 7 the collection (45), whose fire starts stage 5 with a boss once all five powerups
		// are set.
		GameScreen.levelFlags = 0xFF;
		GameScreen.highestUnlocked = 7;
		GameScreen.delay = 1;
		Game.enter(21);
		Game.press(Game.FIRE);
		Game.waitFor("a random level", () -> GameScreen.gameState == 5);
		assertTrue(Hud.randomMode);
		assertEquals(7, GameScreen.lastState);

		Game.hold();
		GameScreen.delay = 3;
		Game.enter(21);
		Game.press(Game.FIRE);
		Game.waitFor("level 61", () -> GameScreen.gameState == 5 && GameScreen.lastState == 60);
		assertFalse(Hud.randomMode);
		Game.play(69);
		Hud.bricksLeft = 0;
		Game.waitFor("back to the map", () -> GameScreen.gameState == 21);

		GameScreen.delay = 7;
		Game.press(Game.FIRE);
		assertEquals(45, GameScreen.gameState);
		for (int w = 0; w < 5; w++) {
			GameScreen.powerupFlags[w] = true;
		}
		Game.frames(2);
		Game.press(Game.FIRE);
		Game.waitFor("the bonus level", () -> GameScreen.gameState == 5);
		assertTrue(GameScreen.inGame);
		assertEquals(5, GameScreen.stageIndex);
		assertNotNull(GameScreen.boss);
	}
}
