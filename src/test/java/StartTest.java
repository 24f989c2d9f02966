/*
 * The tests run in name order, so the load checks come first and titleBack, which ends the program
 * (gameState -1), runs last; Game.press and frames stop waiting once gameState is -1.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The start, the title and help pages, the map, the saved progress, and the end.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	@Before
	public void start() {
		Game.start();
	}

	@Test
	public void loadsEverythingThenShowsTheLogoAndTheTitle() {
		assertEquals("Block Breaker", GameScreen.stringTable[102]);
		assertEquals(295, GameScreen.stringTable.length);
		assertNotNull(GameScreen.buttonBanks[7]);
		assertEquals(70, GameScreen.levelCount);
		assertEquals(19, GameScreen.transitionStep);
		assertNotNull(GameScreen.levelDone);
		assertNotNull(Car.markerRightY);
	}

	@Test
	public void helpPagesGoBackToTheTitleAndOnToTheMap() {
		// Fire on the title (20) opens help (23), LEFT_SOFT goes back, two fires reach help with
		// menuIndex 1, and fire from there opens the map (21).
		Game.enter(20);
		Game.press(Game.FIRE);
		assertEquals(23, GameScreen.gameState);
		Game.press(Game.LEFT_SOFT);
		assertEquals(20, GameScreen.gameState);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertEquals(23, GameScreen.gameState);
		assertEquals(1, GameScreen.menuIndex);
		Game.press(Game.FIRE);
		assertEquals(21, GameScreen.gameState);
	}

	@Test
	public void mapMovesOverThePlacesAndOpensAnOpenWorld() {
		// Only the first places are open (levelFlags 3); delay is the map cursor, so fire on a
		// locked place stays on the map and fire on place 0 starts level 0 of stage 0.
		GameScreen.levelFlags = 3;
		GameScreen.highestUnlocked = 0;
		GameScreen.delay = 0;
		Game.enter(21);
		Game.press(Game.RIGHT);
		assertEquals(1, GameScreen.delay);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals("a locked place does nothing", 21, GameScreen.gameState);
		Game.press(Game.UP);
		Game.press(Game.LEFT);
		assertEquals(0, GameScreen.delay);
		Game.press(Game.FIRE);
		Game.waitFor("the level", () -> GameScreen.gameState == 5);
		assertEquals(0, GameScreen.lastState);
		assertEquals(0, GameScreen.stageIndex);
		assertSame(GameScreen.enemies[0], GameScreen.hero.hook);
	}

	@Test
	public void progressIsSavedAndLoadedAndABadRecordResetsTheGame() throws Exception {
		Game.enter(21);
		GameScreen.coins = 1234;
		GameScreen.levelFlags = 0x17;
		GameScreen.highestUnlocked = 12;
		GameScreen.levelDone[3] = true;
		GameScreen.highScores[0] = 5000;
		// Saves to the record store, changes each field, then loads them back.
		GameScreen.saveProgress();
		GameScreen.coins = 100;
		GameScreen.levelFlags = 0;
		GameScreen.highestUnlocked = 0;
		GameScreen.levelDone[3] = false;
		GameScreen.loadProgress();
		assertEquals(1234, GameScreen.coins);
		assertEquals(0x17, GameScreen.levelFlags);
		assertEquals(12, GameScreen.highestUnlocked);
		assertTrue(GameScreen.levelDone[3]);
		assertEquals(5000, GameScreen.highScores[0]);

		// Overwrites record 1 with a single byte; loading it is expected to give coins 100,
		// levelFlags 3 and levelDone[3] false.
		RecordStore store = RecordStore.openRecordStore("BlockBreaker", true);
		store.setRecord(1, new byte[] {2}, 0, 1);
		store.closeRecordStore();
		GameScreen.loadProgress();
		assertEquals(100, GameScreen.coins);
		assertEquals(3, GameScreen.levelFlags);
		assertFalse(GameScreen.levelDone[3]);
	}

	@Test
	public void titleBackSavesAndEndsTheProgram() {
		Game.enter(20);
		// LEFT_SOFT on the title should save before ending, so the coins come back from the store.
		GameScreen.coins = 4321;
		Game.press(Game.LEFT_SOFT);
		Game.waitFor("the end", () -> GameScreen.gameState == -1);
		GameScreen.coins = 0;
		GameScreen.loadProgress();
		assertEquals(4321, GameScreen.coins);
	}
}
