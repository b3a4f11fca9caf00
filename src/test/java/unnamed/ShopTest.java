package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.Main;

/**
 * The chemist (screen 3) and the store (screen 4), reached from the town
 * map as a player does: the view moved onto the building, fire. All on the one MIDlet of this JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

	@Test
	public void a_chemistSellsMedicineFromTheMoney() throws Exception {
		Emu.newGame();
		GameSession.hintsOn = false; // hints off, as the options menu's Hints item does: no idle hint takes a key
		leaveHome();
		Pet pet = GameSession.level.currentPet;
		// The chemist is building type 5 and opens as screen 3.
		enter(5, 3);
		BoardScreen chemist = (BoardScreen) GameSession.screenManager.currentScreen;
		Emu.key(Emu.RIGHT); // top row, right: the happy pills
		// The board's current cell follows the selector. Waiting until they agree keeps
		// findCurrent from returning the previous cell.
		Emu.waitFor(() -> chemist.findCurrent() == GameSession.level.selector.hovered, 3000);
		Block pills = chemist.findCurrent();
		assertEquals(2, pills.getFrame());
		int money = GameSession.score;
		int mood = pet.stats[1];
		Emu.key(Emu.FIRE);
		assertEquals(1, reach(1)); // the doors close and the pet is back in town
		assertEquals(money - pills.getPrice(), GameSession.score);
		// The pills raise stats[1] by at least 200.
		assertTrue(pet.stats[1] >= mood + 200);
		for (Block other : chemist.cells) {
			if (other != pills) {
				assertEquals(0, chemist.map.getCell(other.tileX, other.tileY, false)); // the others were taken off the shelf
			}
		}
	}

	@Test
	public void ab_theLeftSoftKeyEntersTheSelectedBuildingAndBuys() throws Exception {
		// Runs after a_ in name order, starting from the town that a_ left.
		assertTrue(hover(GameSession.level.findBlockOfType(5)));
		// Slot 0 of the command bar is the left soft key.
		Emu.waitFor(() -> Main.canvas.commands.commands[0] == CommandBar.enterCommand, 3000); // "Enter"
		Emu.key(Emu.LEFT_SOFT);
		assertEquals(3, reach(3));
		BoardScreen chemist = (BoardScreen) GameSession.screenManager.currentScreen;
		Emu.waitFor(() -> chemist.state == 2 && Main.canvas.commands.commands[0] == CommandBar.buyCommand, 5000); // "Buy"
		// The expected balance is worked out before the purchase changes the score.
		int money = GameSession.score - chemist.findCurrent().getPrice();
		Emu.key(Emu.LEFT_SOFT);
		assertEquals(1, reach(1));
		assertEquals(money, GameSession.score);
	}

	@Test
	public void b_chemistSaysWhenTheMoneyIsShort() throws Exception {
		int saved = GameSession.score;
		// addScore adds the difference, so the score becomes exactly 20.
		Main.gameState.addScore(20 - saved); // as a purchase would leave it
		enter(5, 3);
		BoardScreen chemist = (BoardScreen) GameSession.screenManager.currentScreen;
		assertTrue(chemist.findCurrent().getPrice() > 20);
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> chemist.state == 6, 3000); // "Not enough money! You have $20"
		assertEquals(20, GameSession.score);
		Emu.waitFor(() -> chemist.state == 2, 5000); // then the choice again
		leaveShop();
		// Puts the balance back for the later tests, which run in name order.
		Main.gameState.addScore(saved - 20);
	}

	@Test
	public void c_storeSellsAToyThatCanBeKicked() throws Exception {
		Block toy = buy(39);
		Actor ball = GameSession.level.findActorAt(22, toy.getFrame());
		assertNotNull(ball); // on the map, by the store
		assertTrue(hover(ball));
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> ball.inFlight, 3000); // kicked
	}

	@Test
	public void d_storeSellsFoodThatThePetGoesToEat() throws Exception {
		Block food = buy(41);
		Actor meal = GameSession.level.findActorAt(24, food.getFrame());
		assertNotNull(meal);
		Pet pet = GameSession.level.currentPet;
		// the pet goes when its luck roll says yes, else it shakes its head: ask again
		for (int i = 0; i < 12 && !pet.isTargeting(meal); i++) {
			assertTrue(hover(meal));
			Emu.key(Emu.FIRE);
			Emu.pause(600);
		}
		assertTrue(pet.isTargeting(meal));
	}

	@Test
	public void e_storeSellsSeedsThatGrowAtTheHouse() throws Exception {
		Block seeds = buy(40);
		Pet pet = GameSession.level.currentPet;
		Actor plant = null;
		for (int i = 0; i < GameSession.level.actorCount; i++) {
			Actor a = GameSession.level.actors[i];
			// An unfinished actor in states 38 to 41 from the bought cell; if there are several,
			// the last one wins.
			if (!a.finished && a.state >= 38 && a.state <= 41 && a.sourceBlock == seeds) {
				plant = a;
			}
		}
		assertNotNull(plant);
		// by the house, where the pet is put on leaving
		assertTrue(Math.abs(plant.tileX - pet.house.tileX) <= 5 && Math.abs(plant.tileY - pet.house.tileY) <= 5);
		assertTrue(Math.abs(pet.tileX - pet.house.tileX) <= 4);
		// grown, it drops produce (food) below itself; when it is picked, another
		Emu.waitFor(() -> produce(seeds) >= 1, 20000);
		Actor grown = plant;
		assertTrue(hover(grown));
		// Counted before FIRE, so the wait below needs a new drop.
		int dropped = produce(seeds);
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> produce(seeds) > dropped, 5000);
		// a house by the map's corner, in the water there: no spot, and nothing is read outside the map
		SaveableEntity byTheEdge = new SaveableEntity(pet);
		byTheEdge.setPosition(2, 3);
		// The cached level answers null for a house at tile 2,3.
		assertNull(GameSession.levelCache.getCachedLevel().findSpawnPoint(byTheEdge));
	}

	static int produce(Block seeds) {
		int count = 0;
		for (int i = 0; i < GameSession.level.actorCount; i++) {
			Actor a = GameSession.level.actors[i];
			// Only unfinished actors in states 23 or 24 that came from these seeds are counted.
			if (!a.finished && (a.state == 23 || a.state == 24) && a.sourceBlock == seeds) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void f_storeSellsAGamePassAndThenHasItNoMore() throws Exception {
		Block pass = buy(43);
		// The pass unlocks the entry indexed by its frame value.
		assertTrue(GameSession.unlocked[pass.getFrameValue()]);
		// the store offers no pass that is already unlocked
		for (int visit = 0; visit < 3; visit++) {
			enter(4, 4);
			SpawnScreen store = (SpawnScreen) GameSession.screenManager.currentScreen;
			for (int i = 0; i < store.cells.length; i++) {
				assertFalse(store.cells[i].type == 43 && store.cells[i].getFrameValue() == pass.getFrameValue());
			}
			leaveShop();
		}
	}

	@Test
	public void g_storeSaysYouAlreadyHaveTheToy() throws Exception {
		Actor owned = null;
		for (int visit = 0; visit < 15; visit++) {
			enter(4, 4);
			SpawnScreen store = (SpawnScreen) GameSession.screenManager.currentScreen;
			for (int i = 0; i < store.cells.length && owned == null; i++) {
				Block cell = store.cells[i];
				// Only a toy whose actor (kind 22, same frame) is already on the map counts as
				// owned.
				if (cell.type == 39 && GameSession.level.findActorAt(22, cell.getFrame()) != null) {
					if (!hover(cell)) {
						break; // as in buy: leave and come back
					}
					// owned is set only after the hover worked, so a failed hover ends the visit
					// with owned still null.
					owned = GameSession.level.findActorAt(22, cell.getFrame());
					int money = GameSession.score;
					Emu.key(Emu.FIRE);
					Emu.waitFor(() -> store.state == 7, 3000); // "You already have this toy."
					assertEquals(money, GameSession.score);
					Emu.waitFor(() -> store.state == 2, 5000);
				}
			}
			leaveShop();
			if (owned != null) {
				return;
			}
			// the offers are random: come back for another set
		}
		throw new AssertionError("the store never offered the toy again");
	}

	/** Buys an offer of the given type in the store, coming back until one is offered; returns the cell. */
	static Block buy(int type) {
		// Offers are random, so the store is visited up to 15 times before the error below.
		for (int visit = 0; visit < 15; visit++) {
			enter(4, 4);
			SpawnScreen store = (SpawnScreen) GameSession.screenManager.currentScreen;
			for (int i = 0; i < store.cells.length; i++) {
				Block cell = store.cells[i];
				if (cell.type == type) {
					int money = GameSession.score;
					// Money and price are read before the purchase, which changes the score on the
					// way back to town.
					int price = cell.getPrice();
					if (!hover(cell)) {
						break; // the view stopped short of it on a slow machine: leave and come back
					}
					Emu.key(Emu.FIRE);
					assertEquals(1, reach(1));
					assertEquals(money - price, GameSession.score);
					// Only the first matching cell of a visit is bought.
					return cell;
				}
			}
			leaveShop();
		}
		throw new AssertionError("the store never offered type " + type);
	}

	/** From the town map: the view onto the building of the given type, fire, and wait for the shop to open. */
	static void enter(int type, int screen) {
		assertTrue(hover(GameSession.level.findBlockOfType(type)));
		Emu.key(Emu.FIRE);
		assertEquals(screen, reach(screen));
		ShopScreen shop = (ShopScreen) GameSession.screenManager.currentScreen;
		Emu.waitFor(() -> shop.state == 2, 5000); // the doors have opened
	}

	/** The options menu's "Leave shop": the doors close and the town comes back. */
	static void leaveShop() {
		// A visible hint would take the right soft key.
		closeHint();
		Emu.key(Emu.RIGHT_SOFT);
		Emu.waitFor(() -> Main.canvas.currentMenu != null, 3000);
		Emu.pause(400);
		Menu menu = Main.canvas.currentMenu;
		// Item type 0 must come first, so that FIRE on the initial selection leaves the shop.
		assertEquals(0, menu.itemTypes[0]);
		Emu.key(Emu.FIRE); // the first item
		assertEquals(1, reach(1));
	}

	/** The home's door, once the pet is free: a pet that is eating stays in (the door then takes another pet out). */
	static void leaveHome() {
		Pet pet = GameSession.level.currentPet;
		// Repeats until the door has started a transition or the screen is no longer the home (2),
		// since the door may take another pet out first.
		do {
			if (pet.busy) { // eating, until full: called off its food, as using the food does
				((HomeScreen) GameSession.screenManager.currentScreen).useItem(GameSession.level.findBlockOfType(24));
			}
			Emu.waitFor(() -> !pet.busy, 15000);
			use(GameSession.level.findBlockOfType(22));
		} while (!GameSession.screenManager.transitioning && GameSession.screenManager.screenId == 2);
		assertEquals(1, reach(1));
	}

	/** In the home: the view onto the piece, fire, and the hint that opens is closed. */
	static void use(Block piece) {
		assertTrue(hover(piece));
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> Main.canvas.hints.visible || GameSession.screenManager.transitioning, 3000);
		closeHint();
	}

	static int reach(int id) {
		try {
			// On timeout the error is thrown again with the screen, hint, pet and menu state, so a
			// hang can be read from the report.
			Emu.waitFor(() -> GameSession.screenManager.screenId == id, 15000);
		} catch (AssertionError e) {
			Screen s = GameSession.screenManager.currentScreen;
			throw new AssertionError("screen " + GameSession.screenManager.screenId + " not " + id + ": " + s
					+ (s instanceof HomeScreen ? " state " + ((HomeScreen) s).state : "") + " hint " + Main.canvas.hints.activeIndex
					+ " busy " + GameSession.level.currentPet.busy + " menu " + Main.canvas.currentMenu);
		}
		// The value of Emu.settle() is returned, and callers compare it with the screen id they
		// expected.
		return Emu.settle();
	}

	/** Closes a hint box with its OK (left soft key). */
	static void closeHint() {
		for (int i = 0; i < 5 && Main.canvas.hints.visible; i++) {
			Emu.key(Emu.LEFT_SOFT);
			Emu.pause(300);
		}
	}

	static MapLayer view() {
		Screen s = GameSession.screenManager.currentScreen;
		if (s instanceof HomeScreen) {
			return ((HomeScreen) s).board;
		}
		if (s instanceof MapScreen) {
			return ((MapScreen) s).camera;
		}
		// Any other screen ends here with a ClassCastException.
		return ((ShopScreen) s).map;
	}

	/** Moves the view with the arrow keys until the widget is the selected one. */
	static boolean hover(Widget w) {
		TouchHandler touch = GameSession.level.selector;
		boolean vertical = false;
		closeHint(); // a hint box would take the keys
		// At most 80 steps. False is returned rather than failing, so callers can leave and come
		// back on another visit.
		for (int i = 0; i < 80 && touch.hovered != w; i++) {
			MapLayer view = view();
			// cameraX and cameraY are 16.16 fixed point, so >> 16 gives pixels; dx and dy run from
			// the middle of the selector's area to the widget's centre.
			int dx = w.getCenterX() - ((view.cameraX >> 16) + touch.width / 2);
			int dy = w.getCenterY() - ((view.cameraY >> 16) + touch.height / 2);
			// both ways in turn while far off; close by, fine steps across, then up or down
			vertical = Math.abs(dy) > 12 && Math.abs(dx) > 3 ? !vertical : Math.abs(dx) <= 3;
			int key = vertical ? (dy > 0 ? Emu.DOWN : Emu.UP) : (dx > 0 ? Emu.RIGHT : Emu.LEFT);
			int d = vertical ? Math.abs(dy) : Math.abs(dx);
			Emu.display().keyPressed(key);
			// A longer way holds the key longer, up to a cap: 10 pixels hold it 90 ms, and 100
			// pixels hold it 400 ms instead of 630.
			Emu.pause(Math.min(400, d * 6 + 30));
			Emu.display().keyReleased(key);
			Emu.waitFor(() -> view.velocityX == 0 && view.velocityY == 0, 3000); // the view has stopped
			Emu.pause(100);
		}
		return touch.hovered == w;
	}
}
