package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.Main;

/**
 * The pet's home (screen 2) and the town map (screen 1), played with the
 * keys. All on the one MIDlet of this JVM, in order. Helpers are ShopTest's.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TownTest {

	@Test
	public void a_homePieceVariantIsChosenAndBought() throws Exception {
		Emu.newGame();
		GameSession.hintsOn = false; // hints off, as the options menu's Hints item does: no idle hint takes a key
		HomeScreen home = (HomeScreen) GameSession.screenManager.currentScreen;
		Block rug = GameSession.level.findBlockOfType(26);
		ShopTest.use(rug);
		Emu.waitFor(() -> home.state == 2, 3000); // choosing among the rug's styles
		Emu.key(Emu.DOWN);
		// DOWN moves the rug to style 1.
		Emu.waitFor(() -> rug.getFrame() == 1, 3000);
		int money = GameSession.score;
		Emu.key(Emu.FIRE); // buy
		Emu.waitFor(() -> home.state == 0, 3000);
		assertEquals(money - rug.getPrice(), GameSession.score);
		assertEquals(1, rug.lastSelected); // now the pet's own
	}

	@Test
	public void b_homeWallpaperFromTheMenu() throws Exception {
		HomeScreen home = (HomeScreen) GameSession.screenManager.currentScreen;
		Emu.key(Emu.RIGHT_SOFT);
		Emu.waitFor(() -> Main.canvas.currentMenu != null, 3000);
		Emu.pause(400);
		assertEquals(0, Main.canvas.currentMenu.itemTypes[1]); // "Wallpaper"
		Emu.key(Emu.DOWN);
		Emu.pause(300);
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> home.state == 3, 3000);
		Emu.key(Emu.DOWN);
		Emu.waitFor(() -> home.selectedPiece.getFrame() == 1, 3000);
		int money = GameSession.score;
		int price = home.selectedPiece.getPrice();
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> home.state == 0, 5000);
		assertEquals(money - price, GameSession.score);
		// The wallpaper choice is held as the house's state.
		assertEquals(1, GameSession.level.currentPet.house.getState()); // kept with the house
	}

	@Test
	public void c_homePieceIsUsed() throws Exception {
		HomeScreen home = (HomeScreen) GameSession.screenManager.currentScreen;
		Block lamp = GameSession.level.findBlockOfType(29);
		boolean on = lamp.isActive;
		ShopTest.use(lamp);
		// Only a change from the former state is waited for, so the lamp may start either on or
		// off.
		Emu.waitFor(() -> lamp.isActive != on && home.state == 0, 3000); // switched
	}

	@Test
	public void d_doorToTownWhereTheCameraFollowsAndMoves() throws Exception {
		ShopTest.leaveHome();
		MapScreen town = (MapScreen) GameSession.screenManager.currentScreen;
		MapLayer camera = town.camera;
		Pet pet = GameSession.level.currentPet;
		assertEquals(0, pet.mode);
		assertEquals(0, camera.cameraState); // following the pet
		int x = camera.cameraX;
		Emu.display().keyPressed(Emu.RIGHT);
		Emu.pause(1000);
		Emu.display().keyReleased(Emu.RIGHT);
		assertEquals(1, camera.cameraState); // free
		// >> 16 turns the fixed-point camera into pixels; held for 1 s, the view moves more than
		// 40.
		assertTrue((camera.cameraX - x) >> 16 > 40);
		Emu.waitFor(() -> camera.cameraState == 0, 6000); // back to the pet after 3 s
		// Within 24 pixels of being centred on the pet.
		Emu.waitFor(() -> Math.abs((camera.cameraX >> 16) + GameView.centerX - pet.getCenterX()) < 24, 5000);
	}

	@Test
	public void e_petWalksWhereItIsSent() throws Exception {
		MapLayer camera = ((MapScreen) GameSession.screenManager.currentScreen).camera;
		Pet pet = GameSession.level.currentPet;
		int[] target = new int[2];
		int[] answer = new int[1];
		// Up to 16 tries, until the pet is seen to nod (sprite state 18).
		for (int i = 0; i < 16 && answer[0] != 18; i++) {
			ShopTest.closeHint();
			// The view moves right and down in turn, so each try aims at a new cell.
			Emu.display().keyPressed(i % 2 == 0 ? Emu.RIGHT : Emu.DOWN);
			Emu.pause(500);
			Emu.display().keyReleased(i % 2 == 0 ? Emu.RIGHT : Emu.DOWN);
			Emu.waitFor(() -> camera.velocityX == 0 && camera.velocityY == 0, 2000); // the view glides on a little
			// the cell that MapScreen sends the pet to, far enough off that its own wandering does not reach it
			Vec2 cell = MapLayer.findFreeCell(new Vec2((camera.cameraX >> 16) + GameView.centerX,
					(camera.cameraY >> 16) + GameView.halfPlayHeight), 0);
			// posX and posY are pixels, and / 16 gives the tile.
			target[0] = cell.posX / 16;
			target[1] = cell.posY / 16;
			// FIRE sends the pet only while no widget is hovered. A Chebyshev distance of 4 or
			// more keeps the target away from its wandering.
			if (GameSession.level.selector.hovered == null && Pet.chebyshevDistance(target[0], target[1], pet.tileX, pet.tileY) >= 4) {
				Emu.key(Emu.FIRE); // the pet nods and goes, or shakes its head: a short move, seen while it plays
				try {
					// The sprite state is stored as it is read, so answer[0] keeps the last answer
					// seen.
					Emu.waitFor(() -> (answer[0] = pet.sprite.state) == 18 || answer[0] == 19, 2000);
				} catch (AssertionError e) {
					// not seen: the view moves on and the pet is asked again
				}
			}
		}
		assertEquals(18, answer[0]);
		// on the way it may stop for turns of its own (a cheer of about 2 s, now and then a dance of about
		// 9 s) and then goes on: it ends on that cell
		Emu.waitFor(() -> pet.tileX == target[0] && pet.tileY == target[1], 40000);
	}

	@Test
	public void f_aDroppingIsPickedUpForACoin() throws Exception {
		Pet pet = GameSession.level.currentPet;
		ActorList.facade.spawnPoo(pet); // as the pet does now and then
		// spawnPoo appends the dropping, so it is the last actor.
		Actor coin = GameSession.level.actors[GameSession.level.actorCount - 1];
		assertEquals(0, coin.state);
		int money = GameSession.score;
		assertTrue(ShopTest.hover(coin));
		Emu.key(Emu.FIRE);
		// Picking it up pays 1.
		Emu.waitFor(() -> GameSession.score == money + 1, 3000);
	}

	@Test
	public void g_crittersComeOutOnTheWater() throws Exception {
		MapLayer camera = ((MapScreen) GameSession.screenManager.currentScreen).camera;
		Actor critter = MapLayer.spawnedActor;
		// Both keys held together take the view diagonally toward 0,0.
		Emu.display().keyPressed(Emu.UP);
		Emu.display().keyPressed(Emu.LEFT);
		Emu.waitFor(() -> {
			ShopTest.closeHint();
			return camera.cameraX == 0 && camera.cameraY == 0; // the top left, mostly water
		}, 15000);
		// one comes out on a water tile in view; the keys stay held, as the view goes back to the pet 3 s after they are let go
		try {
			Emu.waitFor(() -> {
				ShopTest.closeHint(); // the town's idle hint holds the map while it shows
				// >> 20 is >> 16 to pixels and / 16 to tiles: a cameraX of 80 pixels (0x500000)
				// gives tile 5.
				int left = camera.cameraX >> 20, top = camera.cameraY >> 20;
				return critter.tileX >= left && critter.tileX < left + GameView.viewWidth / 16 && critter.tileY >= top
						&& critter.tileY < top + GameView.playHeight / 16 && camera.getCell(critter.tileX, critter.tileY, false) == 132;
			}, 15000);
		} catch (AssertionError e) {
			throw new AssertionError("no critter in view " + (camera.cameraX >> 16) + "," + (camera.cameraY >> 16) + " (camera state "
					+ camera.cameraState + "): it is at " + critter.tileX + "," + critter.tileY + (critter == MapLayer.spawnedActor ? "" : ", replaced")
					+ "; screen " + GameSession.screenManager.screenId + " hint " + Main.canvas.hints.activeIndex + " menu " + Main.canvas.currentMenu);
		}
		Emu.display().keyReleased(Emu.UP);
		Emu.display().keyReleased(Emu.LEFT);
		assertTrue(critter.state == 28 || critter.state == 29);
	}

	@Test
	public void h_whatWasBoughtIsSavedWithTheHouse() throws Exception {
		SaveableEntity house = GameSession.level.currentPet.house;
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		// A round trip: the house is saved to bytes, then loaded into a fresh entity of the same
		// pet.
		house.save(new java.io.DataOutputStream(bytes)); // the house's part of the saved game
		SaveableEntity loaded = new SaveableEntity(GameSession.level.currentPet);
		loaded.load(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(1, loaded.getState()); // the striped wallpaper
		Block rug = null;
		for (int i = 0; i < loaded.childCount; i++) {
			// If several children have type 26, the last one is taken as the rug.
			if (loaded.children[i].type == 26) {
				rug = loaded.children[i];
			}
		}
		assertEquals(1, rug.getFrame()); // the blue rug
		assertEquals(1, rug.lastSelected);
	}

	@Test
	public void i_aHintWaitsItsTimeOnEachScreen() throws Exception {
		HintOverlay hints = Main.canvas.hints;
		HintOverlay.hintStatus[1] = 2; // the town's hint done with: it shows no more there
		MapLayer camera = ((MapScreen) GameSession.screenManager.currentScreen).camera;
		Emu.waitFor(() -> camera.cameraState == 0, 6000); // the view back on the pet, no key held
		GameSession.hintsOn = true; // hints on
		Emu.pause(6000); // longer on the map than a hint waits
		assertFalse(hints.visible);
		GameSession.level.currentPet.house.activate(); // home, whose hint has not been seen
		Emu.waitFor(() -> GameSession.screenManager.screenId == 2, 10000);
		// Timed from arrival, so the hint's delay is measured on this screen.
		long arrived = System.currentTimeMillis();
		Emu.waitFor(() -> hints.visible, 10000);
		GameSession.hintsOn = false;
		// 3 is the home's hint.
		assertEquals(3, hints.activeIndex);
		assertTrue(System.currentTimeMillis() - arrived > 4000); // after its own 5 s there, not at once
		ShopTest.closeHint();
	}
}
