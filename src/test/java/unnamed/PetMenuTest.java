package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.Main;

/** More pets, the pet menu, the pause screen, the options and the hints. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PetMenuTest {
	/**
	 * One game for the whole class; each test starts where the one before it ended, in name order.
	 */
	@BeforeClass
	public static void startGame() throws Exception {
		Emu.newGame();
	}

	static Pet pet() {
		return GameSession.level.currentPet;
	}

	static int screen() {
		return GameSession.screenManager.screenId;
	}

	static int reach(int id) {
		Emu.waitFor(() -> screen() == id, 10000);
		return Emu.settle();
	}

	/** Closes a hint with its OK key once it shows. */
	static void closeHint() {
		// Waits for the OK command as well, since a press before it is bound goes elsewhere.
		Emu.waitFor(() -> Main.canvas.hints.visible && Main.canvas.commands.commands[0] == CommandBar.okCommand, 15000);
		Emu.key(Emu.LEFT_SOFT);
		Emu.waitFor(() -> !Main.canvas.hints.visible, 5000);
	}

	/** Presses a key until the game answers it (a press while a screen is still being built may go unseen). */
	static void press(int key, java.util.function.BooleanSupplier answered) {
		// Up to three presses with 3 s each; a last wait then fails with the AssertionError.
		for (int i = 0; i < 3; i++) {
			Emu.key(key);
			try {
				Emu.waitFor(answered, 3000);
				return;
			} catch (AssertionError e) {
				// pressed again below
			}
		}
		Emu.waitFor(answered, 3000);
	}

	/** Opens the options menu with the right soft key and picks the item of the given type. */
	static void pick(int type) {
		// Opens the menu only if it is not open already, trying up to three times.
		for (int i = 0; i < 3 && Main.canvas.currentMenu == null; i++) {
			Emu.key(Emu.RIGHT_SOFT);
			Emu.pause(900);
		}
		pickInMenu(type);
	}

	/** Moves to the item of the given type and fires it; it acts after a short blink. */
	static void pickInMenu(int type) {
		Menu menu = Main.canvas.currentMenu;
		// from the end: the options follow the screen's own items, which may use the same numbers
		int index = menu.itemCount - 1;
		while (menu.itemTypes[index] != type) {
			index--;
			// Fails with a message instead of reading index -1.
			assertTrue("no menu item " + type, index >= 0);
		}
		while (menu.selected != index) {
			Emu.key(menu.selected < index ? Emu.DOWN : Emu.UP);
			Emu.pause(300);
		}
		for (int i = 0; i < 3; i++) {
			Emu.key(Emu.FIRE);
			try {
				// confirming is the blink before the item acts; either sign shows the press was
				// taken.
				Emu.waitFor(() -> menu.confirming || Main.canvas.currentMenu != menu, 1500);
				break;
			} catch (AssertionError e) {
				// the menu was still opening
			}
		}
		Emu.pause(900);
	}

	@Test
	public void a_idleHintShowsOnTheHome() {
		assertEquals(2, screen());
		Emu.waitFor(() -> Main.canvas.hints.visible, 15000);
		// The idle hint chosen for screen 2.
		assertEquals(HintOverlay.stateMap[2], Main.canvas.hints.activeIndex);
		closeHint();
		GameSession.hintsOn = false; // hints off, as the options item below does
	}

	@Test
	public void b_adoptASecondPetOnAFreeLotAndSwitch() {
		Pet first = pet();
		GameSession.level.findBlockOfType(22).activate(); // out of the door
		assertEquals(1, reach(1));
		GameSession.level.findBlockOfType(0).activate(); // the free lot
		assertEquals(17, Emu.settle());
		// a Back press that the town's bar took just before the pet creator was built opens the options
		Main.canvas.setPendingCommand(CommandBar.menuCommand, Main.canvas);
		Emu.waitFor(() -> Main.canvas.currentMenu != null, 5000);
		press(Emu.RIGHT_SOFT, () -> Main.canvas.currentMenu == null); // closed again
		// Up to 15 presses through the pet creator and the name to the new pet's home, screen 2.
		for (int i = 0; i < 15 && screen() != 2; i++) { // the pet creator, the name, the new pet's home
			Emu.key(Emu.LEFT_SOFT);
			Emu.pause(900);
			Emu.settle();
		}
		assertEquals(2, GameSession.actorList.size());
		assertTrue(pet() != first);
		GameSession.level.findBlockOfType(22).activate();
		assertEquals(1, reach(1));
		first.activate(); // selecting the other pet on the map
		assertTrue(pet() == first);
	}

	@Test
	public void c_twoFondPetsHaveABaby() {
		Pet a = GameSession.actorList.get(0);
		Pet b = GameSession.actorList.get(1);
		GameSession.facade.startBreeding(a, b); // as Pet.socializeWithPartner does when affinity is full
		closeHint();
		assertEquals(13, reach(13));
		// Changes one letter so the baby's name is set.
		Emu.key(Emu.UP); // a letter of the baby's name
		Emu.pause(300);
		press(Emu.LEFT_SOFT, () -> screen() != 13);
		assertEquals(1, reach(1));
		assertEquals(3, GameSession.actorList.size());
		Pet baby = pet();
		assertTrue(baby != a && baby != b);
		assertEquals(-10, baby.sprite.age); // born young
	}

	@Test
	public void d_renameThePetFromThePetMenu() {
		String name = pet().name;
		pick(0); // the pet's menu
		assertEquals(1, Main.canvas.currentMenu.mode);
		pickInMenu(2); // rename
		assertEquals(13, reach(13));
		Emu.key(Emu.DOWN);
		Emu.pause(300);
		press(Emu.LEFT_SOFT, () -> screen() != 13);
		assertEquals(1, reach(1));
		// The DOWN press changed a letter, so the name now differs.
		assertNotEquals(name, pet().name);
	}

	@Test
	public void e_releaseAPet() {
		Pet gone = pet();
		pick(0);
		pickInMenu(1); // release
		assertEquals(15, reach(15));
		// Mode 0 releases a pet; mode 1, with one pet left, ends the game.
		assertEquals(0, ChoiceScreen.mode);
		press(Emu.LEFT_SOFT, () -> GameSession.actorList.size() == 2); // yes
		assertTrue(pet() != gone);
		closeHint(); // "... has left"
	}

	@Test
	public void f_pauseScreenAndItsOptions() {
		int back = screen();
		RippleEffect.ringCount = 0; // as when the pause screen is the first to show the ripple
		pick(4); // help
		Emu.waitFor(() -> Display.getDisplay(Main.instance).getCurrent() instanceof Form, 5000);
		Form help = (Form) Display.getDisplay(Main.instance).getCurrent();
		assertTrue(help.size() > 0);
		DialogForm.instance.commandAction(CommandBar.menuCommand, help); // its one command
		Emu.waitFor(() -> Display.getDisplay(Main.instance).getCurrent() == Main.playCanvas, 5000);
		assertEquals(back, Emu.settle());
		pick(2); // pause
		Emu.waitFor(() -> Display.getDisplay(Main.instance).getCurrent() instanceof PauseCanvas, 5000);
		Emu.pause(500);
		long drawn = Main.elapsedMillis;
		// elapsedMillis keeps rising while paused.
		Emu.waitFor(() -> Main.elapsedMillis > drawn, 3000); // the pause screen goes on drawing
		Emu.key(Emu.RIGHT_SOFT); // the options of the pause screen
		Emu.pause(900);
		boolean hints = GameSession.hintsOn;
		// Item 8 toggles hints, so picking it twice restores the flag.
		pickInMenu(8);
		assertEquals(!hints, GameSession.hintsOn);
		pickInMenu(8);
		assertEquals(hints, GameSession.hintsOn);
		boolean sound = SoundPlayer.soundEnabled, high = SoundPlayer.highVolume;
		// The sound item is only checked when AMR is supported.
		if (SoundPlayer.amrSupported) {
			pickInMenu(6);
			assertTrue(sound != SoundPlayer.soundEnabled || high != SoundPlayer.highVolume);
		}
		press(Emu.RIGHT_SOFT, () -> Main.canvas.currentMenu == null); // close the menu
		press(Emu.LEFT_SOFT, () -> Display.getDisplay(Main.instance).getCurrent() == Main.playCanvas); // continue
		assertFalse(Main.inPauseMenu);
		assertEquals(back, Emu.settle());
	}

	@Test
	public void g_saveAndQuitThenContinue() {
		int pets = GameSession.actorList.size();
		int money = GameSession.score;
		String name = pet().name;
		pick(5); // save and quit
		assertEquals(0, reach(0));
		// Save and quit leaves save data that the title's Continue loads.
		assertTrue(Main.instance.hasSaveData());
		Emu.title();
		Emu.key(Emu.LEFT_SOFT); // continue
		// Waits until the game is on and no screen change is under way.
		Emu.waitFor(() -> GameSession.inGame && !GameSession.screenManager.transitioning, 15000);
		Emu.settle();
		assertEquals(pets, GameSession.actorList.size());
		assertEquals(money, GameSession.score);
		assertEquals(name, pet().name);
	}

	@Test
	public void h_releaseDownToTheLastPetThenEndTheGame() {
		pick(0);
		pickInMenu(1);
		assertEquals(15, reach(15));
		press(Emu.LEFT_SOFT, () -> GameSession.actorList.size() == 1);
		closeHint();
		pick(0);
		pickInMenu(1); // with one pet left: end the game
		assertEquals(15, reach(15));
		assertEquals(1, ChoiceScreen.mode);
		press(Emu.LEFT_SOFT, () -> screen() == 0);
		// Ending the game removes the save data.
		assertFalse(Main.instance.hasSaveData());
	}

	@Test
	public void i_scaleAFrameOfASheetAndOutlineThickly() {
		// one frame of a sheet narrower than the sheet, as Block.buildImage takes it
		int[] sheet = { 0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004, 0xFF000005, 0xFF000006, 0xFF000007, 0xFF000008 };
		// A 2x2 frame at x 1 of a 4x2 sheet: row 0 gives pixels 1 and 2, row 1 pixels 5 and 6.
		Image frame = RenderUtil.scaleImage(Image.createRGBImage(sheet, 4, 2, true), 1, 0, 2, 2, 2, 2, false);
		int[] got = new int[4];
		frame.getRGB(got, 0, 2, 0, 0, 2, 2);
		assertArrayEquals(new int[] { sheet[1], sheet[2], sheet[5], sheet[6] }, got);
		// a 3 pixel outline of a 4x4 image whose first column alone is opaque stays on each row's first 3 pixels
		int[] pixels = new int[16];
		for (int y = 0; y < 4; y++) {
			pixels[y * 4] = 0xFF123456;
		}
		Image outlined = RenderUtil.outlineImage(Image.createRGBImage(pixels, 4, 4, true), 0xFFFFFF, 3,
				new int[][] { { 0, 0, 4, 4 } });
		int[] out = new int[16];
		outlined.getRGB(out, 0, 4, 0, 0, 4, 4);
		for (int i = 0; i < 16; i++) {
			// >>> 24 takes the alpha byte; i % 4 is the column, so columns 0-2 must be opaque and
			// column 3 clear.
			assertEquals("pixel " + i, i % 4 < 3 ? 0xFF : 0, out[i] >>> 24);
		}
	}
}
