package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.Main;

/** The world mini-games on the town map: catapult (screen 8), game hall (9), boat (10), tree (11). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGameTest {
	@BeforeClass
	public static void startInTown() throws Exception {
		// The class runs as one game in name order; settle returning 1 means the town map.
		Emu.newGame();
		Emu.toTown();
		assertEquals(1, Emu.settle());
	}

	/**
	 * A test that ends on another screen would otherwise leave the next one off the town.
	 */
	@Before
	public void backInTown() {
		Emu.toTown();
	}

	/** Activates a block of the town map as the player's FIRE on it does, and returns the screen it opens. */
	static MiniGameScreen open(int type, int screen) {
		closeHint();
		// A locked game's block is absent (findBlockOfType gives null), so opening one before its
		// unlock throws.
		GameSession.level.findBlockOfType(type).activate();
		assertEquals(screen, Emu.settle());
		return (MiniGameScreen) GameSession.screenManager.currentScreen;
	}

	/** Reads a hint that the town shows to its end, as the player does before going on. */
	static void closeHint() {
		Emu.pause(300);
		for (int i = 0; i < 10 && Main.canvas.hints.visible; i++) {
			Emu.key(Emu.LEFT_SOFT);
			Emu.pause(300);
		}
	}

	/** Waits through the intro and starts the round with the left soft key ("Play"). */
	static void play(MiniGameScreen game) {
		Emu.waitFor(() -> game.phase == 2, 5000);
		Emu.key(Emu.LEFT_SOFT);
		Emu.waitFor(() -> game.phase == 3, 5000);
	}

	static int mood() {
		return GameSession.level.currentPet.stats[0];
	}

	/**
	 * Lets the round run out and checks the result: the score is paid into the money and the
	 * pet's mood rises by 100 (up to its cap of 1024).
	 */
	static void checkResult(MiniGameScreen game, int money) {
		// Mood is read just before the round ends, so the rise paid at the end is what gets
		// compared.
		Emu.waitFor(() -> game.phase == 3 && game.timer < 1500, 50000);
		int mood = mood();
		Emu.waitFor(() -> game.phase == 6, 10000);
		assertEquals(money + game.score, GameSession.score);
		// 8 points of slack for the mood running down meanwhile; e.g. mood 1000 needs at least
		// min(1024, 1100) - 8 = 1016.
		assertTrue(mood() >= Math.min(1024, mood + 100) - 8);
	}

	@Test
	public void catapultIsLockedUntilBoughtThenAHitScoresAndIsPaid() {
		// locked: the town shows block 44 in its place, which only gives a hint
		assertNull(GameSession.level.findBlockOfType(6));
		GameSession.level.findBlockOfType(44).activate();
		assertEquals(1, Emu.settle());
		assertTrue(Main.canvas.hints.visible);
		// the store's type-43 cell unlocks it
		Main.gameState.unlock(0, true);
		assertNull(GameSession.level.findBlockOfType(44));
		AimScreen game = (AimScreen) open(6, 8);
		int money = GameSession.score;
		play(game);
		// The timer counts milliseconds: 30 s, give or take one.
		assertEquals(30000, game.timer, 1000);
		hit(game, 50);
		// after eleven hits, a twelfth scores as the eleventh
		game.roundCount = 11;
		hit(game, 10000);
		checkResult(game, money);
		// "Again" plays another round from the intro, the options menu's first item leaves
		Emu.key(Emu.LEFT_SOFT);
		Emu.waitFor(() -> game.phase == 2, 5000);
		Emu.key(Emu.RIGHT_SOFT);
		Emu.waitFor(() -> Main.canvas.currentMenu != null, 5000);
		Emu.pause(900);
		Emu.key(Emu.FIRE);
		Emu.pause(900);
		assertEquals(1, Emu.settle());
		// Only the first round's 10000 is paid; the second round was left from its intro.
		assertEquals(money + 10000, GameSession.score);
	}

	/** FIRE stops the power bar at the target's range, FIRE again throws when the catapult faces the target. */
	static void hit(AimScreen game, int score) {
		Emu.waitFor(() -> {
			int range = RenderUtil.distance(game.aimPoint.posX, game.aimPoint.posY);
			// The >> 16 drops the 16 fraction bits of the fixed-point values.
			int facing = FixedMath.atan2(game.aimPoint.posX, game.aimPoint.posY) >> 16;
			int angle = RenderUtil.wrapAngle(FixedMath.mulFix(game.cycleTime, game.phaseTimer << 16) >> 16);
			// Folds the difference into -180..179 so the test works across the wrap; e.g. angle
			// 355 and facing 5 give -10.
			int off = RenderUtil.wrapAngle(angle - facing + 180) - 180;
			// Power bar (subPhase 1): stop within 80 of range * 10 - 350. Aim (subPhase 2): throw
			// in the 15 degrees before facing the target.
			if (game.subPhase == 1 && Math.abs(game.power - (range * 10 - 350)) < 80
					|| game.subPhase == 2 && off > -15 && off < 0) {
				Emu.key(Emu.FIRE);
			}
			return game.score >= score;
		}, 25000);
		assertEquals(score, game.score);
	}

	@Test
	public void gameHallOpensOnceBoughtAndPlaysAnEmptyRound() {
		assertNull(GameSession.level.findBlockOfType(7));
		Main.gameState.unlock(1, true);
		MiniGameScreen game = open(7, 9);
		int money = GameSession.score;
		play(game);
		assertEquals(30000, game.timer, 1000);
		checkResult(game, money);
		assertEquals(0, game.score);
		Emu.key(Emu.RIGHT_SOFT);
		assertEquals(1, Emu.settle());
	}

	@Test
	public void boatSailsOnTheLakeAndExitLeavesDuringTheRound() {
		assertNull(GameSession.level.findBlockOfType(8));
		Main.gameState.unlock(2, true);
		PlayScene game = (PlayScene) open(8, 10);
		int money = GameSession.score;
		play(game);
		// The boat round lasts 45 s, not 30.
		assertEquals(45000, game.timer, 1000);
		Emu.pause(300);
		int x = game.player.x;
		Emu.display().keyPressed(Emu.RIGHT);
		Emu.pause(800);
		Emu.display().keyReleased(Emu.RIGHT);
		// the boat sailed east over the water
		assertTrue(game.player.x > x + 20);
		int mood = mood();
		Emu.key(Emu.RIGHT_SOFT);
		assertEquals(1, Emu.settle());
		// leaving mid-round pays nothing but still pleases the pet
		assertEquals(money, GameSession.score);
		assertTrue(mood() >= Math.min(1024, mood + 100) - 8);
	}

	@Test
	public void afterExitMidRoundTheTownViewMovesAndFollowsThePet() {
		play(open(9, 11));
		Emu.key(Emu.RIGHT_SOFT); // Exit
		assertEquals(1, Emu.settle());
		closeHint();
		MapLayer camera = ((MapScreen) GameSession.screenManager.currentScreen).camera;
		int x = camera.cameraX;
		Emu.display().keyPressed(Emu.LEFT);
		Emu.pause(1500);
		Emu.display().keyReleased(Emu.LEFT);
		assertEquals(1, camera.cameraState); // free
		assertTrue(camera.cameraX < x);
		Emu.waitFor(() -> camera.cameraState == 0, 6000); // back to the pet after 3 s
	}

	@Test
	public void treeShakingScoresOnEachSwingAndIsPaid() {
		// the tree is open from the start
		SwingController game = (SwingController) open(9, 11);
		int money = GameSession.score;
		play(game);
		assertEquals(30000, game.timer, 1000);
		// taps of LEFT and RIGHT that push the swing along
		Emu.waitFor(() -> {
			// Pushes the way the swing is already moving, so each tap adds to it.
			int key = game.angularVel < 0 ? Emu.LEFT : Emu.RIGHT;
			Emu.display().keyPressed(key);
			Emu.pause(50);
			Emu.display().keyReleased(key);
			Emu.pause(50);
			return game.score >= 15;
		}, 20000);
		checkResult(game, money);
		// Each swing scores 5, so the total is a multiple of 5.
		assertEquals(0, game.score % 5);
		Emu.key(Emu.RIGHT_SOFT);
		assertEquals(1, Emu.settle());
	}
}
