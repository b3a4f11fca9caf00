package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.Main;

/**
 * The start (splash, intro text, title menu) and a new game (pet creator, name entry, the
 * home; with a save present the overwrite question first), and Back in the creator of a new game. They
 * run on the one MIDlet of this JVM, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	@Test
	public void a_startShowsSplashIntroAndTitleMenu() throws Exception {
		Emu.start();
		SplashScreen splash = (SplashScreen) GameSession.screenManager.currentScreen;
		assertEquals(0, splash.state); // the splash image
		Emu.waitFor(() -> splash.state == 1 && splash.dialog != null, 10000);
		assertEquals(Texts.getText(10, 6), splash.dialog.text); // the intro text
		Emu.title();
		// no save yet: no Continue; New game, help, datapacks, about, sound, hints
		assertArrayEquals(new int[] { 1, 2, 3, 4, 6, 8 }, items());
		assertTrue(Main.canvas.commands.commands[1] == CommandBar.quitCommand); // Quit on the right soft key
		assertEquals(Texts.getText(9, 2), CommandBar.quitCommand.getLabel());

		pick(2); // help: a form with the help text, Back returns to the title
		Displayable help = current();
		assertTrue(help instanceof Form);
		assertEquals(Texts.getText(6, 2), help.getTitle());
		assertEquals(Texts.getText(8, 0), ((javax.microedition.lcdui.StringItem) ((Form) help).get(0)).getText().trim());
		back(help);
		pick(4); // about
		assertEquals(Texts.getText(6, 3), current().getTitle());
		back(current());

		boolean hints = GameSession.hintsOn;
		// The Hints item flips GameSession.hintsOn.
		pick(8);
		assertEquals(!hints, GameSession.hintsOn);
		pick(6); // sound: normal, high, off
		assertTrue(SoundPlayer.soundEnabled && SoundPlayer.highVolume);
		pick(6);
		assertFalse(SoundPlayer.soundEnabled);
		pick(6);
		assertTrue(SoundPlayer.soundEnabled && !SoundPlayer.highVolume);
	}

	@Test
	public void b_newGameMakesAndNamesAPetThenPlays() throws Exception {
		pick(1);
		assertEquals(17, reach(17)); // the pet creator
		Pet pet = GameSession.level.currentPet;
		assertEquals(0, pet.sprite.charIndex);
		Emu.key(Emu.DOWN); // the next species
		Emu.waitFor(() -> pet.sprite.charIndex == 1, 3000);
		Emu.key(Emu.FIRE); // on to the looks
		Emu.waitFor(() -> GameScreen.flipped, 3000);
		// A copy, because itemIds may change in place, and the same array would always equal
		// itself.
		int[] look = pet.sprite.itemIds.clone();
		Emu.key(Emu.RIGHT); // another style of the part
		Emu.waitFor(() -> !Arrays.equals(look, pet.sprite.itemIds), 3000);
		Emu.key(Emu.LEFT_SOFT); // done
		assertEquals(13, reach(13)); // name entry
		String name = pet.name;
		Emu.key(Emu.UP); // the first letter changes
		Emu.pause(300);
		Emu.key(Emu.LEFT_SOFT); // store the name
		assertEquals(2, reach(2)); // play, in the pet's home
		assertTrue(GameSession.inGame);
		assertTrue(pet == GameSession.level.currentPet);
		assertNotEquals(name, pet.name);
		assertEquals(1, pet.sprite.charIndex);
		assertTrue(Main.instance.hasSaveData()); // the name entry saves

		// with a save present, New game asks first
		Emu.key(Emu.RIGHT_SOFT); // the options menu
		Emu.pause(900);
		pick(5); // save and quit (its fire key must not also pick a piece of furniture)
		assertEquals(0, reach(0));
		Emu.title();
		assertFalse(Main.canvas.hints.visible); // no hint left over the title
		assertTrue(Main.canvas.commands.commands[1] == CommandBar.quitCommand);
		assertEquals(0, items()[0]); // Continue is offered now
		pick(1);
		assertEquals(15, reach(15));
		// Mode 3 is the overwrite question.
		assertEquals(3, ChoiceScreen.mode);
		Emu.key(Emu.RIGHT_SOFT); // no: back to the title
		assertEquals(0, reach(0));
		Emu.title();
		pick(1);
		assertEquals(15, reach(15));
		Emu.key(Emu.LEFT_SOFT); // yes: a new pet
		assertEquals(17, reach(17));
		assertTrue(GameSession.level.currentPet != pet);
		// Only the new pet's actor is left.
		assertEquals(1, GameSession.actorList.size());
	}

	@Test
	public void c_backInTheNewGameCreatorEndsTheGame() throws Exception {
		Emu.key(Emu.RIGHT_SOFT); // Back, before Select, in the creator that b left open
		assertEquals(0, reach(0));
		Emu.title();
		assertTrue(Main.gameThread.isAlive());
		assertFalse(GameSession.inGame);
		assertArrayEquals(new int[] { 1, 2, 3, 4, 6, 8 }, items()); // the save is gone with the game
		pick(1);
		assertEquals(17, reach(17));
	}

	static int[] items() {
		Menu menu = Main.canvas.currentMenu;
		// Only the first itemCount entries are in use.
		return Arrays.copyOf(menu.itemTypes, menu.itemCount);
	}

	static Displayable current() {
		return Display.getDisplay(Main.instance).getCurrent();
	}

	static int reach(int id) {
		Emu.waitFor(() -> GameSession.screenManager.screenId == id, 15000);
		return Emu.settle();
	}

	/** The form's Back, as the platform calls the form's listener. */
	static void back(Displayable form) {
		// commandAction is called directly with the menu command, as the platform would call it on
		// Back.
		DialogForm.instance.commandAction(CommandBar.menuCommand, form);
		// Done once the play canvas is current and shown again.
		Emu.waitFor(() -> current() == Main.playCanvas && Main.playCanvas.isShown(), 5000);
		Emu.pause(300);
	}

	/** Moves the open menu to the item with the given id and fires it; it acts after a short blink. */
	static void pick(int id) {
		Menu menu = Main.canvas.currentMenu;
		// The items are boxed to Integer so that indexOf compares values. Arrays.asList on an
		// int[] would give a one-element list holding the array.
		int index = Arrays.asList(Arrays.stream(items()).boxed().toArray()).indexOf(id);
		assertTrue("no menu item " + id, index >= 0);
		// At most 20 steps, 200 ms apart, each one toward the index.
		for (int i = 0; i < 20 && menu.selected != index; i++) {
			Emu.key(menu.selected < index ? Emu.DOWN : Emu.UP);
			Emu.pause(200);
		}
		Emu.key(Emu.FIRE);
		// Waits for the blink (confirming) or a replaced menu, then 900 ms more for the item to
		// act.
		Emu.waitFor(() -> menu.confirming || Main.canvas.currentMenu != menu, 3000);
		Emu.pause(900);
	}
}
