package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.junit.Test;
import org.microemu.MIDletBridge;

import game.Main;

/**
 * Continue after a real restart. The game's statics allow one MIDlet per JVM, so the first session
 * runs in a child JVM (main below) with file record stores under a temporary user.home: it sets the options, makes
 * a pet, buys it a part in a shop, saves and quits through the game and exits with the title's right soft key (destroyApp saves game and
 * options). It prints what it saved. A second child JVM starts the game and has it closed at once, before its title is
 * up. This JVM then starts the game on the same stores and continues.
 */
public class ContinueTest {

	@Test
	public void continueBringsBackTheSavedGameAndOptions() throws Exception {
		File home = Files.createTempDirectory("p9-continue").toFile();
		List<String> saved = firstSession(home);
		// Dropping the marker leaves exactly the lines state() produced, in the same order.
		saved.remove("EXITED");
		// Only this run's EXITED line is checked; its output is not compared.
		firstSession(home, "closeAtOnce"); // a run closed before the title is up keeps the saved options
		// The indices follow state(): 0 OPTIONS, 1 MONEY, 2 PET, 3 HOUSE.
		assertTrue(saved.toString(), saved.get(3).matches("HOUSE .*@.*")); // a house with furniture was saved
		assertTrue(saved.toString(), !saved.get(1).equals("MONEY 1000")); // money was spent

		// These must be set before the first Emu.init in this JVM, because init reads emu.rms only
		// once.
		System.setProperty("user.home", home.getPath());
		System.setProperty("emu.rms", "file");
		Emu.start();
		assertTrue(SoundPlayer.soundEnabled && SoundPlayer.highVolume); // sound high, as saved
		assertFalse(GameSession.hintsOn); // hints off, as saved
		Emu.title();
		assertEquals(0, Main.canvas.currentMenu.itemTypes[0]); // Continue comes first
		Emu.key(Emu.LEFT_SOFT);
		Emu.waitFor(() -> GameSession.inGame && GameSession.screenManager.screenId == 2, 15000);
		assertEquals(2, Emu.settle()); // the pet's home
		assertEquals(saved, state());
		// Index 1, because the first session pressed DOWN once in the creator.
		assertEquals(1, GameSession.level.currentPet.sprite.charIndex); // the second species
		assertTrue(GameSession.level.currentPet == GameSession.actorList.get(0));
	}

	/** What Continue must bring back: options, money, and per pet its name, species, looks and house. */
	static List<String> state() throws Exception {
		List<String> lines = new ArrayList<>();
		lines.add("OPTIONS " + SoundPlayer.soundEnabled + " " + SoundPlayer.highVolume + " " + GameSession.hintsOn);
		lines.add("MONEY " + GameSession.score);
		for (int i = 0; i < GameSession.actorList.size(); i++) {
			Pet pet = GameSession.actorList.get(i);
			ByteArrayOutputStream look = new ByteArrayOutputStream();
			pet.sprite.save(new DataOutputStream(look));
			lines.add("PET " + pet.name + " " + pet.sprite.charIndex + " " + crc(look.toByteArray()));
			// its lot, and each piece of furniture with its place and chosen style (whether the pet has a
			// piece switched on changes as it plays)
			SaveableEntity house = pet.house;
			StringBuilder sb = new StringBuilder("HOUSE " + house.tileX + "," + house.tileY);
			for (int j = 0; j < house.childCount; j++) {
				Block piece = house.children[j];
				sb.append(' ').append(piece.type).append('@').append(piece.tileX).append(',').append(piece.tileY)
						.append('#').append(piece.frame);
			}
			lines.add(sb.toString());
		}
		return lines;
	}

	/**
	 * The length and CRC32 together make any change in the look's saved bytes show in the compared
	 * line.
	 */
	static String crc(byte[] bytes) {
		CRC32 crc = new CRC32();
		crc.update(bytes);
		return bytes.length + ":" + Long.toHexString(crc.getValue());
	}

	static List<String> firstSession(File home, String... args) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The child runs on this JVM's classpath and headless, with its own user.home, so its
		// stores land where this JVM reads them.
		List<String> command = new ArrayList<>(Arrays.asList(java, "-Djava.awt.headless=true",
				"-Duser.home=" + home.getPath(), "-Demu.rms=file", "-cp", System.getProperty("java.class.path"),
				ContinueTest.class.getName()));
		command.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(command);
		pb.redirectErrorStream(true);
		Process process = pb.start();
		List<String> lines = new ArrayList<>();
		StringBuilder output = new StringBuilder();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			for (String line; (line = in.readLine()) != null;) {
				output.append(line).append('\n');
				if (line.startsWith("SAVED ")) {
					lines.add(line.substring(6));
				}
			}
		}
		// The child's watchdog exits it after about 100 s, so this 120 s wait ends before that
		// unless the child hangs.
		assertTrue(process.waitFor(120, TimeUnit.SECONDS));
		// The child's whole output, stack traces included, goes into the failure message.
		assertTrue(output.toString(), lines.contains("EXITED"));
		return lines;
	}

	/** The first session, in the child JVM. */
	public static void main(String[] args) {
		// the emulator's threads outlive main: the child always ends itself
		new Thread(() -> {
			// The watchdog exits with 2, and a run that ends this way has printed no EXITED.
			Emu.pause(100000);
			System.exit(2);
		}).start();
		try {
			if (args.length > 0) {
				closeAtOnce();
			} else {
				play();
			}
		} catch (Throwable t) {
			t.printStackTrace(System.out);
		}
		// This exits with 0 even after a Throwable; the missing EXITED line is what makes the test
		// fail.
		System.exit(0);
	}

	/** Starts the game and has the platform close it at once, before the update thread has built the title. */
	static void closeAtOnce() throws Exception {
		Emu.init();
		Emu.midlet = new Main();
		MIDletBridge.setCurrentMIDlet(Emu.midlet);
		Emu.midlet.startApp();
		Emu.midlet.destroyApp(true);
		System.out.println("SAVED EXITED");
	}

	static void play() throws Exception {
		Emu.start();
		Emu.title();
		StartTest.pick(8); // hints off
		StartTest.pick(6); // sound high
		StartTest.pick(1); // new game
		StartTest.reach(17);
		Emu.key(Emu.DOWN); // the second species
		Emu.pause(300);
		// LEFT_SOFT is pressed until the creator leaves screen 17.
		while (Emu.settle() == 17) {
			Emu.key(Emu.LEFT_SOFT);
			Emu.pause(900);
		}
		Emu.key(Emu.UP); // a letter of the name
		Emu.pause(300);
		Emu.key(Emu.LEFT_SOFT);
		StartTest.reach(2);
		// play: out of the door and into the fashion shop (as selecting them does), buy the part tried on
		GameSession.level.findBlockOfType(22).activate();
		StartTest.reach(1);
		GameSession.level.findBlockOfType(2).activate();
		StartTest.reach(5);
		Emu.waitFor(() -> ((ShopScreen) GameSession.screenManager.currentScreen).state == 2, 10000);
		int money = GameSession.score;
		Emu.key(Emu.LEFT_SOFT);
		// Money is read before the key, so this wait sees the purchase.
		Emu.waitFor(() -> GameSession.score < money, 10000);
		StartTest.reach(1);
		Emu.key(Emu.RIGHT_SOFT);
		Emu.pause(900);
		// The state is taken before save and quit, and printed only once the title is back.
		List<String> lines = state();
		StartTest.pick(5); // save and quit
		StartTest.reach(0);
		Emu.title();
		for (String line : lines) {
			System.out.println("SAVED " + line);
		}
		// exit on the right soft key: the game destroys itself and saves (before the key is released)
		Emu.display().keyPressed(Emu.RIGHT_SOFT);
		Emu.waitFor(() -> GameSession.screenManager == null && Main.gameThread == null, 15000);
		System.out.println("SAVED EXITED");
	}
}
