package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import game.Main;

/** The stadium (block 10, screen 12): its menu of four games, each played to its end, paid and left. */
public class StadiumTest {
	@BeforeClass
	public static void startInTown() throws Exception {
		Emu.newGame();
		Emu.toTown();
		assertEquals(1, Emu.settle());
	}

	@Before
	public void backInTown() {
		Emu.toTown();
		MiniGameTest.closeHint();
	}

	/** Opens the stadium from the town, picks game `kind` from its menu and returns the game. */
	static StageHost pick(int kind) {
		// The stadium is opened through its block, without moving the view onto it.
		GameSession.level.findBlockOfType(10).activate();
		assertEquals(12, Emu.settle());
		Emu.waitFor(() -> Main.canvas.currentMenu != null, 5000);
		assertEquals(4, Main.canvas.currentMenu.itemCount);
		Emu.pause(400);
		// Only DOWN is pressed, so the menu must open on an item at or above kind.
		while (Main.canvas.currentMenu.selected < kind) {
			Emu.key(Emu.DOWN);
		}
		Emu.key(Emu.FIRE);
		// Waits out the menu's blink before the game appears.
		Emu.pause(900);
		assertEquals(12, Emu.settle());
		StageHost host = (StageHost) GameSession.screenManager.currentScreen;
		assertEquals(kind, host.kind);
		return host;
	}

	/** Waits for the end of the game, checks its reward was paid and leaves with the right soft key. */
	static void finish(StageHost host, int money, long millis) {
		Emu.waitFor(() -> host.finished, millis);
		Emu.pause(300);
		// The reward is host.badgeCount, added to the money held before the game.
		assertEquals(money + host.badgeCount, GameSession.score);
		Emu.key(Emu.RIGHT_SOFT);
		assertEquals(1, Emu.settle());
	}

	static void tap(int key) {
		Emu.display().keyPressed(key);
		Emu.pause(40);
		Emu.display().keyReleased(key);
		Emu.pause(40);
	}

	/** FIRE jumps each hurdle but hurdle `skip` as it comes near; the time left pays 2 per 100. */
	static void run(CountdownScene race, int skip) {
		int[] jumped = { -1 };
		Emu.waitFor(() -> {
			// Hurdle n stands at 300 + 300n, and next moves on to it once distance passes 200 +
			// 300n. At distance 540, next is 1 and ahead is 600 - 540 = 60, inside the window, so
			// FIRE is tapped.
			int next = (race.distance - 200) / 300;
			int ahead = 300 + next * 300 - race.distance;
			// Each of the 15 hurdles is jumped once, between 45 and 75 units before it.
			if (next > jumped[0] && next < 15 && ahead < 75 && ahead > 45) {
				jumped[0] = next;
				if (next != skip) {
					tap(Emu.FIRE);
				}
			}
			if (race.finishTimer != -1) {
				jumped[0] = -1;
			}
			return race.finishTimer != -1;
		}, 30000);
	}

	@Test
	public void hurdleRacePaysForTheTimeLeft() {
		int money = GameSession.score;
		StageHost host = pick(0);
		run(host.raceView, -1);
		finish(host, money, 10000);
		assertTrue(host.badgeCount > 0);
	}

	@Test
	public void multiRunRaceRunsTheChosenCountAndNamesTheFastest() {
		int money = GameSession.score;
		StageHost host = pick(1);
		CountdownScene race = host.raceView;
		// RIGHT from 2 runs to 3, LEFT back to 2, FIRE starts
		tap(Emu.RIGHT);
		// runCount starts at 2.
		Emu.waitFor(() -> host.runCount == 3, 3000);
		tap(Emu.LEFT);
		Emu.waitFor(() -> host.runCount == 2, 3000);
		tap(Emu.FIRE);
		run(race, -1);
		// The second run has begun: lapIndex is 1 and there is no finish timer yet.
		Emu.waitFor(() -> race.lapIndex == 1 && race.finishTimer == -1, 10000);
		// the second run falls at the first hurdle and is slower
		run(race, 0);
		finish(host, money, 10000);
		// the lower time wins; a run that did not finish has no time
		int[] times = race.placings;
		// A second time of 0 means that run did not finish; either way run 0 is the faster.
		assertTrue(times[0] > 0 && times[1] > times[0] || times[0] > 0 && times[1] == 0);
		assertEquals(0, host.winner);
	}

	@Test
	public void cardMemoryPaysTwoHundredForFourStraightPairs() {
		int money = GameSession.score;
		StageHost host = pick(2);
		CardMemoryScreen cards = host.boardView;
		Emu.waitFor(() -> cards.phase == 1, 5000);
		for (int i = 0; i < cards.cardCount; i++) {
			// -1 marks a card already taken, so it is skipped.
			if (cards.cardValues[i] == -1) {
				continue;
			}
			int first = i;
			int second = i + 1;
			// The match lies after i, because every earlier card is already taken.
			while (cards.cardValues[second] != cards.cardValues[first]) {
				second++;
			}
			for (int c : new int[] { first, second }) {
				while (cards.cursor != c) {
					tap(cards.cursor < c ? Emu.RIGHT : Emu.LEFT);
				}
				tap(Emu.FIRE);
			}
			// phase 1 again means the pair was judged and the next pick is taken.
			Emu.waitFor(() -> cards.phase == 1 || host.finished, 5000);
		}
		finish(host, money, 5000);
		assertEquals(200, host.badgeCount);
	}

	@Test
	public void toneSequencePaysTenPerClearedLevel() {
		int money = GameSession.score;
		StageHost host = pick(3);
		SequenceGameScreen tones = host.sceneView;
		int[] keys = { Emu.UP, Emu.LEFT, Emu.RIGHT, Emu.DOWN };
		// levels 2 and 3 repeated right, then a wrong tone on level 4
		for (int level = 2; level <= 4; level++) {
			final int l = level;
			Emu.waitFor(() -> tones.level == l && tones.state == 2, 20000);
			for (int i = 0; i < level; i++) {
				int tone = tones.sequence[i];
				// (tone + 1) % 4 is never the right tone, so level 4 fails on its first key.
				tap(keys[level == 4 && i == 0 ? (tone + 1) % 4 : tone]);
				if (level == 4) {
					break;
				}
			}
		}
		finish(host, money, 5000);
		assertEquals(30, host.badgeCount);
	}
}
