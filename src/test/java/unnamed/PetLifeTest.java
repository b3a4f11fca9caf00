package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.Main;

/** The accessory shops, the wardrobe, the HUD and the pet's stats. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PetLifeTest {
	@BeforeClass
	public static void startGame() throws Exception {
		Emu.newGame();
		// Hints off for the whole class so that an idle hint never takes the soft keys.
		hintsOff();
	}

	/** As the options menu's hints item does, so that no idle hint takes the soft keys; closes one shown. */
	static void hintsOff() {
		GameSession.hintsOn = false;
		Emu.pause(100);
		if (Main.canvas.hints.visible) {
			// The hint may show before OK is on the left soft key; pressing earlier would go
			// elsewhere.
			Emu.waitFor(() -> Main.canvas.commands.commands[0] == CommandBar.okCommand, 5000);
			Emu.key(Emu.LEFT_SOFT);
			Emu.waitFor(() -> !Main.canvas.hints.visible, 5000);
		}
	}

	static Pet pet() {
		return GameSession.level.currentPet;
	}

	static PlanetScreen planet() {
		return (PlanetScreen) GameSession.screenManager.currentScreen;
	}

	static String softKey(int slot) {
		return Main.canvas.commands.commands[slot] == null ? null : Main.canvas.commands.commands[slot].getLabel();
	}

	/** Uses a building or a piece of furniture as the pet does when the player selects it. */
	static int use(Block block) {
		block.activate();
		int screen = Emu.settle();
		// A shop takes keys only in state 2; other screens return at once.
		Emu.waitFor(() -> !(GameSession.screenManager.currentScreen instanceof ShopScreen)
				|| ((ShopScreen) GameSession.screenManager.currentScreen).state == 2, 10000);
		return screen;
	}

	/** Waits until the game has gone on to the given screen. */
	static int reach(int id) {
		Emu.waitFor(() -> GameSession.screenManager.screenId == id, 10000);
		return Emu.settle();
	}

	/** Leaves a shop or the wardrobe through the options menu's first item. */
	static int leaveThroughMenu() {
		PetMenuTest.pick(0); // "Leave shop" / "Leave wardrobe"
		Emu.waitFor(() -> !(GameSession.screenManager.currentScreen instanceof PlanetScreen), 10000);
		return Emu.settle();
	}

	static int[] hud() {
		Image shot = Emu.shot();
		// Every row from the top down to 20 below the separator, i.e. the HUD.
		int[] rgb = new int[shot.getWidth() * Hud.separatorY + shot.getWidth() * 20];
		shot.getRGB(rgb, 0, shot.getWidth(), 0, 0, shot.getWidth(), Hud.separatorY + 20);
		return rgb;
	}

	@Test
	public void a_shopTriesPartsOnThePetAndSellsOne() {
		// From the home out to the town, where block 2 opens the fashion shop, screen 5.
		GameSession.level.findBlockOfType(22).activate(); // the home's door
		assertEquals(1, Emu.settle());
		int[] hudBefore = hud();
		assertEquals(5, use(GameSession.level.findBlockOfType(2)));
		assertTrue(pet().hasPart());
		String first = pet().getPartName();
		int price = pet().getPartPrice();
		assertTrue(price >= 400); // the fashion shop sells the dear parts
		PetMenuTest.press(Emu.DOWN, () -> !first.equals(pet().getPartName())); // another part tried on
		assertEquals("Buy", softKey(0));
		int happyBefore = pet().stats[0];
		price = pet().getPartPrice();
		int money = GameSession.score;
		// The shop leaves state 2 once it has taken the purchase.
		PetMenuTest.press(Emu.LEFT_SOFT, () -> planet().state != 2);
		assertEquals(1, reach(1)); // after buying the pet walks out
		assertEquals(money - price, GameSession.score);
		assertEquals(1, pet().countMatchingSlots(-1, -1)); // the pet owns the part
		// Happiness rises by the price, capped at 1024, with 20 of slack for run-down; e.g. 700
		// and price 450 need at least 1004.
		assertTrue(pet().stats[0] >= Math.min(1024, happyBefore + price) - 20);
		Emu.pause(500);
		assertFalse(java.util.Arrays.equals(hudBefore, hud())); // the HUD shows the new money
	}

	@Test
	public void b_notEnoughMoneyIsRefused() {
		assertEquals(5, use(GameSession.level.findBlockOfType(2)));
		// At most 10 steps looking for a part dearer than the money.
		for (int i = 0; i < 10 && pet().getPartPrice() <= GameSession.score; i++) {
			Emu.key(Emu.DOWN);
			Emu.pause(300);
		}
		int money = GameSession.score;
		int owned = pet().countMatchingSlots(-1, -1);
		PetMenuTest.press(Emu.LEFT_SOFT, () -> planet().state != 2);
		assertEquals(6, planet().state); // "Not enough money! You have $..."
		assertEquals(money, GameSession.score);
		// The refusal goes back to state 2 by itself before the menu will open.
		Emu.waitFor(() -> planet().state == 2, 10000);
		assertEquals(1, leaveThroughMenu());
		assertEquals(owned, pet().countMatchingSlots(-1, -1));
		assertEquals(money, GameSession.score);
	}

	@Test
	public void c_cheapShopSellsTheCheapParts() {
		assertEquals(6, use(GameSession.level.findBlockOfType(3)));
		int price = pet().getPartPrice();
		assertTrue(price > 0 && price < 400);
		int money = GameSession.score;
		PetMenuTest.press(Emu.LEFT_SOFT, () -> planet().state != 2);
		assertEquals(1, reach(1));
		assertEquals(money - price, GameSession.score);
		// The part from a and this one; b bought nothing.
		assertEquals(2, pet().countMatchingSlots(-1, -1));
	}

	@Test
	public void d_wardrobePutsOnAndTakesOffAnOwnedPart() {
		assertEquals(2, use(pet().house)); // the pet's house
		assertEquals(7, use(GameSession.level.findBlockOfType(25)));
		assertTrue(pet().hasPart());
		int money = GameSession.score;
		// Only a worn part offers Take off, so one not yet worn is put on first.
		if (!pet().isFull()) {
			assertEquals("Wear", softKey(0));
			PetMenuTest.press(Emu.LEFT_SOFT, () -> pet().isFull());
		}
		Athlete taken = pet().sprite.currentPart;
		assertEquals("Take off", softKey(0));
		PetMenuTest.press(Emu.LEFT_SOFT, () -> pet().sprite.currentPart != taken); // takes it off, shows the next
		Emu.pause(300);
		Athlete part = pet().sprite.currentPart;
		assertTrue(part != taken);
		if (!pet().isFull()) {
			assertEquals("Wear", softKey(0));
			PetMenuTest.press(Emu.LEFT_SOFT, () -> pet().isFull());
		}
		assertTrue(pet().isFull());
		assertEquals("Take off", softKey(0));
		assertEquals(money, GameSession.score); // no charge
		assertEquals(2, leaveThroughMenu()); // back home, by the wardrobe
		assertNull(pet().sprite.currentPart);
		// slotParts is indexed by the part's slot; the worn part stays there after leaving.
		assertTrue(pet().sprite.slotParts[part.slot] == part); // still worn
		assertTrue(pet().sprite.slotParts[taken.slot] != taken);
	}

	@Test
	public void e_hudShowsTheStatsAsBars() {
		assertEquals(2, GameSession.screenManager.screenId);
		Pet pet = pet();
		int checked = 0;
		for (int tries = 0; tries < 20 && checked < 6; tries++) {
			// Waits 0, 50, 100 ... ms between tries: about 9.5 s over the 20 tries.
			Emu.pause(tries * 50L);
			// Stats before and after the shot; a stat that moved meanwhile is judged by the lower
			// value.
			int[] before = pet.stats.clone();
			Image shot = Emu.shot();
			checked = 0;
			for (int i = 0; i < 6; i++) {
				int x = GameSession.hud.hudX + Hud.barX[i] + 1;
				int[] bottom = new int[1];
				int[] top = new int[1];
				shot.getRGB(bottom, 0, 1, x, Hud.barTop + Hud.barHeights[i] - 1, 1, 1);
				shot.getRGB(top, 0, 1, x, Hud.barTop, 1, 1);
				if ((bottom[0] & 0xffffff) == 0) {
					break; // a changed stat blinks black
				}
				int stat = Math.min(before[i], pet.stats[i]);
				// every bar must show right in one shot; a frame with something over the bar is taken again
				if (stat >= 100 && (bottom[0] & 0xffffff) != 0x00ff00 || stat < 900 && (top[0] & 0xffffff) != 0xff0000
						|| stat >= 900 && before[i] == 1024 && pet.stats[i] == 1024 && (top[0] & 0xffffff) != 0x00ff00) {
					break;
				}
				checked++;
			}
		}
		assertEquals(6, checked);
	}

	@Test
	public void f_needsRunDownIllnessFollowsAndTheRightMedicineCures() {
		Pet pet = new Pet(0); // a newborn of the first species, as the pet creator makes one
		int[] start = pet.stats.clone();
		for (int tick = 0; tick < 100; tick++) {
			pet.decayStats(); // once per 1024 ms of play
		}
		// 100 ticks take 100 from stats 1, 2 and 4 and leave health, stat 5, untouched.
		assertEquals(start[1] - 100, pet.stats[1]);
		assertEquals(start[2] - 100, pet.stats[2]);
		assertEquals(start[3] - 25, pet.stats[3]); // hunger runs down at a quarter of the rate
		assertEquals(start[4] - 100, pet.stats[4]);
		assertEquals(1024, pet.stats[5]);
		for (int tick = 100; tick < 1400; tick++) {
			pet.decayStats();
		}
		assertEquals(0, pet.stats[4]); // worn out from the 800th tick on
		// 601 ticks of falling health: 1024 - 601 = 423.
		int ill = 1024 - (1400 - 800 + 1);
		assertEquals(ill, pet.stats[5]); // so its health fell one a tick: ill
		int food = pet.stats[3];
		Block medicine = new Block(13);
		medicine.setFrame(4); // the medicine for hunger illness
		pet.handleEvent(0, medicine, null, 0, 0);
		assertEquals(ill, pet.stats[5]); // does not cure tiredness illness
		// The hunger medicine still feeds by 256.
		assertEquals(food + 256, pet.stats[3]);
		medicine.setFrame(5); // the medicine for tiredness illness
		pet.handleEvent(0, medicine, null, 0, 0);
		assertEquals(1024, pet.stats[5]);
		// Curing tiredness illness also gives back 256 of stat 4.
		assertEquals(256, pet.stats[4]);
		pet.stats[4] = 0;
		medicine.setFrame(0); // the cure-all
		pet.handleEvent(0, medicine, null, 0, 0);
		assertEquals(256, pet.stats[4]);
	}

	@Test
	public void g_aPetGrowsUpInTenMinutesAndMoneyStaysInRange() {
		Pet pet = new Pet(0);
		assertEquals(-10, pet.sprite.age); // a baby
		for (int minute = 1; minute <= 12; minute++) {
			// One minute a call: age goes -9, -8 ... 0 at minute 10 and stays 0.
			pet.update(minute * 60000L, 60000);
			assertEquals(Math.min(0, minute - 10), pet.sprite.age);
		}
		int money = GameSession.score;
		// Money is kept in 0..9999999: one below zero gives 0, an overshoot gives 9999999, and the
		// last add brings back the old sum.
		Main.gameState.addScore(-money - 1);
		assertEquals(0, GameSession.score);
		Main.gameState.addScore(10000000);
		assertEquals(9999999, GameSession.score);
		Main.gameState.addScore(money - 9999999);
		assertEquals(money, GameSession.score);
	}

	@Test
	public void h_theDoorAfterTheWardrobeTakesThePetOutOfTheHome() {
		// Relies on test d ending in the home.
		assertEquals(2, GameSession.screenManager.screenId); // back home from the wardrobe (d)
		ShopTest.leaveHome();
		// beside its house on the map: a pet left in the home's mode walks to the town's blocks as to
		// furniture, and the loop died on the first
		assertEquals(0, pet().mode);
	}

	@Test
	public void i_theDoorWhileThePetSleepsSaysWhyAndTheArrowsStillMoveTheView() {
		assertEquals(2, use(pet().house)); // home again
		if (!pet().busy) {
			pet().stats[6] = 1025; // it obeys every time: an ask is a roll on this stat
			pet().stats[4] = 512; // and it is tired, so it sleeps on until it is rested
			((HomeScreen) GameSession.screenManager.currentScreen).useItem(GameSession.level.findBlockOfType(24)); // as using it does
			// Up to 40 s for the pet to walk to its bed and fall asleep.
			Emu.waitFor(() -> pet().busy, 40000); // asleep on its bed
		}
		assertTrue(ShopTest.hover(GameSession.level.findBlockOfType(22)));
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> Main.canvas.hints.visible, 3000);
		Emu.key(Emu.LEFT_SOFT);
		Emu.waitFor(() -> Main.canvas.hints.visible && Main.canvas.hints.activeIndex == 9, 3000); // "There is no other pet to take out."
		Emu.key(Emu.LEFT_SOFT); // its OK
		Emu.waitFor(() -> !Main.canvas.hints.visible, 3000);
		assertEquals(2, GameSession.screenManager.screenId); // the pet stays in
		MapLayer view = ShopTest.view();
		int x = view.cameraX;
		// Moves towards the side with more room, so the view has space to scroll.
		int key = x > view.maxScrollX / 2 ? Emu.LEFT : Emu.RIGHT; // towards the wider side
		Emu.display().keyPressed(key);
		Emu.pause(1500);
		Emu.display().keyReleased(key);
		// More than 32 << 16 = 2,097,152 in cameraX's units.
		assertTrue(Math.abs(view.cameraX - x) > 32 << 16);
	}
}
