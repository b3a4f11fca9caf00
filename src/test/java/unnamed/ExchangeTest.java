package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import game.Main;

/**
 * The pet exchange (screen 14, from the options menu) on BlueCove's emulated stack. The other phone is a second
 * Bluetooth device in this JVM: its own emulated stack on its own thread, running the game's own BluetoothExchange
 * (or, for the missing-packs refusal, a stand-in server that sends an advert).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExchangeTest {
	/**
	 * Written by the other phone's thread and read here after join, so volatile makes the write
	 * visible to the test thread.
	 */
	private static volatile Pet received;
	/**
	 * Starts at -1 so that an answer that never came fails the 'D' check below.
	 */
	private static volatile int reply = -1;

	/**
	 * The game's threads use the default stack; each other phone gets a stack of its own. The emulated air's device
	 * inquiry lasts 2 s instead of 11.
	 */
	@BeforeClass
	public static void start() throws Exception {
		// The emulator reads its settings from the file named by this property, so the property is
		// set before the emulator is switched on below.
		File air = File.createTempFile("bluecove", ".properties");
		air.deleteOnExit();
		Files.write(air.toPath(), "deviceInquiryDuration=2\n".getBytes());
		System.setProperty("bluecove.emulator.properties", air.getPath());
		EmulatorTestsHelper.useThreadLocalEmulator();
		// Makes this thread's stack the default, so the game's own threads share this phone's
		// device while each runNewEmulatorStack thread gets a separate one.
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		Emu.newGame();
	}

	@Test
	public void exchangeMovesAPetInAndOut() throws Exception {
		final Pet bo = new Pet(1);
		bo.name = "Bo";
		Thread peer = EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
			public void run() {
				try {
					new BluetoothExchange().serve(bo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		GameController receiving = openExchange();
		Emu.key(Emu.DOWN); // Receive a pet
		Emu.key(Emu.LEFT_SOFT);
		assertEquals(Texts.getText(16, 8), message(receiving));
		// Waits at most 10 s; the checks below then show whether the pet came across.
		peer.join(10000);
		Emu.key(Emu.LEFT_SOFT);
		assertEquals(2, Emu.settle());
		assertEquals(2, GameSession.actorList.size());
		Pet got = GameSession.actorList.get(1);
		assertEquals("Bo", got.name);
		assertEquals(1, got.sprite.charIndex);
		assertArrayEquals(bo.sprite.itemIds, got.sprite.itemIds);
		assertSame(got, GameSession.level.currentPet);

		// and back: send the second pet and wait; the other phone receives it
		peer = EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
			public void run() {
				// Up to 20 tries a second apart, stopping once a pet arrived; a fetch that fails
				// because the game's service is not up yet is dropped and tried again.
				for (int i = 0; i < 20 && received == null; i++) {
					try {
						Thread.sleep(1000); // until the game's service is up
						received = new BluetoothExchange().fetch();
					} catch (Exception e) {
					}
				}
			}
		});
		GameController sending = openExchange();
		Emu.key(Emu.LEFT_SOFT); // Send a pet
		// A key pressed while the next screen is still being built may go unseen.
		Emu.pause(900);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.LEFT_SOFT); // the second pet
		assertEquals(Texts.getText(16, 9), message(sending));
		peer.join(10000);
		assertEquals("Bo", received.name);
		assertArrayEquals(bo.sprite.itemIds, received.sprite.itemIds);
		Emu.key(Emu.LEFT_SOFT);
		assertEquals(2, Emu.settle());
		assertEquals(1, GameSession.actorList.size());
		// The pet left behind is the game's first, of species 0.
		assertEquals(0, GameSession.actorList.get(0).sprite.charIndex);
	}

	/** The last pet is not sent; a pet that needs packs this phone lacks, or a fifth pet, is not received. */
	@Test
	public void refusals() throws Exception {
		// Relies on exchangeMovesAPetInAndOut running first in name order and leaving one pet.
		assertEquals(1, GameSession.actorList.size());
		GameController exchange = openExchange();
		Emu.key(Emu.LEFT_SOFT); // Send a pet
		assertEquals(Texts.getText(16, 13), message(exchange));
		Emu.key(Emu.LEFT_SOFT);
		assertEquals(2, Emu.settle());
		assertEquals(1, GameSession.actorList.size());

		// a stand-in phone offers a pet that needs the packs 0, 7 and 9
		Thread peer = EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
			public void run() {
				try {
					LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.LIAC);
					L2CAPConnectionNotifier server = (L2CAPConnectionNotifier) Connector
							.open("btl2cap://localhost:18AAD7EE2BA84730B7871CAA6FC7E6CE;ReceiveMTU=512;TransmitMTU=512");
					L2CAPConnection conn = server.acceptAndOpen();
					conn.send(new byte[] { 'A', 'J', 3, 0, 7, 9 });
					// Only the first byte of the game's answer is checked.
					byte[] answer = new byte[8];
					conn.receive(answer);
					reply = answer[0];
					conn.close();
					server.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		exchange = openExchange();
		Emu.key(Emu.DOWN); // Receive a pet
		Emu.key(Emu.LEFT_SOFT);
		// The expected text lists only 7 and 9, so pack 0 counts as present on this phone.
		assertEquals(Texts.getText(16, 12) + " 7, 9", message(exchange));
		peer.join(10000);
		// 'D' is the byte the game answers with when it turns the pet down.
		assertEquals('D', reply);
		Emu.key(Emu.LEFT_SOFT);
		assertEquals(2, Emu.settle());
		assertEquals(1, GameSession.actorList.size());

		// a full party: three more pets, as a receive adds them
		for (int i = 0; i < 3; i++) {
			GameSession.actorList.add(new Pet(0));
		}
		exchange = openExchange();
		Emu.key(Emu.DOWN); // Receive a pet
		Emu.key(Emu.LEFT_SOFT);
		assertEquals(Texts.getText(16, 11), message(exchange));
		Emu.key(Emu.LEFT_SOFT);
		assertEquals(2, Emu.settle());
		assertEquals(4, GameSession.actorList.size());
	}

	/** Opens the options menu, picks "Pet exchange" and waits for screen 14. */
	static GameController openExchange() {
		// An open hint would take the soft key meant for the options menu.
		while (Main.canvas.hints.visible) {
			Emu.key(Emu.LEFT_SOFT); // a hint's OK
			Emu.pause(300);
		}
		Emu.key(Emu.RIGHT_SOFT);
		Emu.waitFor(() -> Main.canvas.currentMenu != null, 5000);
		Emu.pause(900);
		Menu menu = Main.canvas.currentMenu;
		// the screen's own items come first (the home's "leave" is a text item of type 1), then Help (type 4)
		while (menu.itemTypes[menu.selected] != 4) {
			Emu.key(Emu.DOWN);
		}
		while (menu.itemTypes[menu.selected] != 1) {
			Emu.key(Emu.DOWN);
		}
		Emu.key(Emu.LEFT_SOFT);
		Emu.pause(900);
		assertEquals(14, Emu.settle());
		// Lets the exchange screen take keys before the caller presses any.
		Emu.pause(600);
		return (GameController) GameSession.screenManager.currentScreen;
	}

	/** Waits for the exchange's closing message (state 8) and returns the text it shows. */
	static String message(GameController exchange) throws Exception {
		// State 8 is reached after both a finished exchange and a refusal; 30 s covers the 2 s
		// inquiry and the other phone's retries.
		Emu.waitFor(() -> exchange.state == 8, 30000);
		// dialog is private, so it is read by reflection.
		Field dialog = GameController.class.getDeclaredField("dialog");
		dialog.setAccessible(true);
		return ((MessageBox) dialog.get(exchange)).text;
	}
}
