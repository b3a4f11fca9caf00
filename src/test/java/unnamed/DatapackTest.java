package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import game.Main;

/**
 * Screen 16 and the datapack index. The game reaches the packs server through the JVM's HTTP proxy setting:
 * the stand-in stubs/PackServer.java for the download, and a small server of this test's own for index files
 * the stand-in does not hold. The two game tests run in name order on one MIDlet: errors first, from the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DatapackTest {
	private static Process packServer;
	private static int packServerPort;
	private static HttpServer pages;
	/** Path -> body; a body "-> url" answers 302 with that Location. */
	private static final Map<String, String> bodies = new HashMap<>();

	@BeforeClass
	public static void startServers() throws Exception {
		packServerPort = freePort();
		packServer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/PackServer.java", "" + packServerPort, "stubs/datapacks").redirectErrorStream(true).start();
		// readLine blocks until the child prints its first line, so the server is listening before
		// any test runs.
		String line = new BufferedReader(new InputStreamReader(packServer.getInputStream())).readLine();
		assertTrue("pack server: " + line, line != null && line.startsWith("Pack server on"));
		// Port 0 lets the system pick a free port on loopback.
		pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		pages.createContext("/", exchange -> {
			String body = bodies.get(exchange.getRequestURI().getPath());
			if (body != null && body.startsWith("-> ")) {
				exchange.getResponseHeaders().set("Location", body.substring(3));
				// A length of -1 sends the headers with no body.
				exchange.sendResponseHeaders(302, -1);
			} else if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, bytes.length);
				exchange.getResponseBody().write(bytes);
			}
			exchange.close();
		});
		pages.start();
		// Only the host is fixed here; each test picks its server through proxy(), since a proxy
		// setting sends every game request there whatever host the URL names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		Emu.init();
	}

	@AfterClass
	public static void stopServers() {
		if (packServer != null) {
			packServer.destroy();
		}
		if (pages != null) {
			pages.stop(0);
		}
	}

	/**
	 * The socket is closed on return, so the port is free with nothing listening; the error test
	 * uses that for a server that is down.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static void proxy(int port) {
		System.setProperty("http.proxyPort", "" + port);
	}

	/** Serves index as the packs server's index through this test's server. */
	private static void index(String index) {
		// The server matches on the path alone, so the index is served whatever host the game asks
		// for.
		bodies.put("/downloads/datapacks.txt", index);
		proxy(pages.getAddress().getPort());
	}

	/** The message screen 16 shows. */
	private static String shown() {
		try {
			Field panel = LevelSelectScreen.class.getDeclaredField("panel");
			panel.setAccessible(true);
			return ((MessageBox) panel.get(GameSession.screenManager.currentScreen)).text;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until screen 16 shows message (15, text) and has set its soft key for it. */
	private static void await(int text, Command key) {
		// The text can appear before the soft key changes, so both are waited for before the next
		// key press.
		Emu.waitFor(() -> Texts.getText(15, text).equals(shown())
				&& Arrays.asList(Main.canvas.commands.commands).contains(key), 30000);
		Emu.pause(300);
	}

	private static void press(int code) {
		Emu.key(code);
		Emu.pause(900);
	}

	/** From the title menu (no save yet: New game, Help, Datapacks, About) to screen 16. */
	private static void openDatapacks() {
		Emu.title();
		// Two DOWNs from New game reach Datapacks.
		press(Emu.DOWN);
		press(Emu.DOWN);
		Emu.key(Emu.LEFT_SOFT);
		Emu.waitFor(() -> Emu.settle() == 16, 10000);
		Emu.pause(600);
	}

	@Test
	public void errorsEndInTheFailureState() throws Exception {
		// By name order this test runs first and is the only one that starts the MIDlet; the later
		// game test reuses it.
		Emu.start();
		openDatapacks();
		proxy(freePort()); // the server is down
		press(Emu.LEFT_SOFT); // Get datapacks
		await(9, CommandBar.okCommand);
		press(Emu.LEFT_SOFT); // OK
		await(1, CommandBar.backCommand);
		// The line has three bars, so loading fails with the same message as a server that is
		// down.
		index("5|Broken line|1|pack5/pack.txt\n");
		press(Emu.LEFT_SOFT);
		await(9, CommandBar.okCommand);
		press(Emu.LEFT_SOFT);
		press(Emu.RIGHT_SOFT); // Back to the title
		Emu.waitFor(() -> Emu.settle() == 0, 10000);
	}

	@Test
	public void packIsDownloadedAndJoinsTheGame() throws Exception {
		// The index tests run between the two game tests and point the proxy at this test's
		// server, so it is set back here.
		proxy(packServerPort);
		openDatapacks();
		press(Emu.LEFT_SOFT); // Get datapacks: the stand-in's index lists one pack
		await(2, CommandBar.backCommand);
		assertEquals(1, Main.canvas.currentMenu.itemCount);
		press(Emu.LEFT_SOFT);
		await(8, CommandBar.okCommand);
		// kept in the RecordStore, where the next start finds it
		assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("pack5"));
		assertNotNull(GameSession.resources.readRecord(1, 5));
		press(Emu.LEFT_SOFT); // OK: the list again
		await(2, CommandBar.backCommand);
		press(Emu.RIGHT_SOFT);
		press(Emu.RIGHT_SOFT);
		Emu.waitFor(() -> Emu.settle() == 0, 10000);

		// the pet creator offers the pack's look after the built-in two
		Emu.title();
		Emu.key(Emu.LEFT_SOFT);
		Emu.waitFor(() -> Emu.settle() == 17, 10000);
		press(Emu.DOWN);
		press(Emu.DOWN);
		assertEquals("Spot", GameSession.level.currentPet.getDisplayName());
		while (Emu.settle() != 2) {
			press(Emu.LEFT_SOFT);
		}
		assertEquals("Spot", GameSession.level.currentPet.getDisplayName());
		assertTrue(Arrays.asList(GameSession.level.namesForLevel(26)).contains("Green rug")); // its tile row

		// the shop for parts under 400 (building 3 on the town map) sells the pack's hat
		GameSession.screenManager.changeScreen(6);
		assertEquals(6, Emu.settle());
		Pet pet = GameSession.level.currentPet;
		// At most 8 steps, so a shop without the hat ends in the assertion below instead of a
		// loop.
		for (int i = 0; i < 8 && !"Party hat".equals(pet.getPartName()); i++) {
			press(Emu.DOWN);
		}
		assertEquals("Party hat", pet.getPartName());
		int money = GameSession.score;
		press(Emu.LEFT_SOFT); // Buy
		assertEquals(money - 130, GameSession.score);
		GameUtil look = pet.sprite;
		for (int i = 0; i < look.partCount; i++) {
			if ("Party hat".equals(look.parts[i].description)) {
				assertEquals(5, look.parts[i].packId);
				return;
			}
		}
		fail("the hat is not the pet's");
	}

	@Test
	public void indexSlotsRunFrom0To31() throws Exception {
		// Slots 0 and 31 are accepted; 32 and -1 are rejected below.
		index("0|a|1|h|a.txt\n31|b|1|h|b.txt\n");
		DatapackCatalog catalog = new DatapackCatalog();
		catalog.loadIndex();
		assertArrayEquals(new int[] {0, 31}, catalog.getLoadedIndices());
		for (String slot : new String[] {"32", "-1"}) {
			index(slot + "|a|1|h|a.txt\n");
			assertIndexFails("Datapack index out of range");
		}
	}

	@Test
	public void indexLineWithFewerThanFourBarsIsASyntaxError() throws Exception {
		index("# packs\n5|a|1|h|a.txt\n6|b|1|b.txt\n");
		assertIndexFails("Syntax error in indexfile");
	}

	@Test
	public void indexUrlsAreAbsoluteOrUnderDownloadsAndTheLastLineForASlotWins() throws Exception {
		// CRLF, a comment, a blank line, surrounding spaces and no final newline are all accepted.
		// Relative paths resolve under /downloads/, and slot 5 takes its second line.
		index("# packs\r\n\r\n5|Old|1|h|old/pack.txt\r\n  7|Far|3|h|http://other.example/p/pack.txt  \r\n5|New|2|h|new/pack.txt");
		DatapackCatalog catalog = new DatapackCatalog();
		catalog.loadIndex();
		assertArrayEquals(new int[] {5, 7}, catalog.getLoadedIndices());
		assertEquals("New", catalog.getName(5));
		assertEquals(2, catalog.getRevision(5));
		assertEquals("http://www.datapacks.example/downloads/new/pack.txt", catalog.getUrl(5));
		assertEquals("http://www.datapacks.example/downloads/new/x.png", catalog.getFileUrl(5, "x.png"));
		assertEquals("http://other.example/p/pack.txt", catalog.getUrl(7));
	}

	@Test
	public void indexRequestFollowsUpToFiveRedirects() throws Exception {
		// The index and moved/1 to moved/4 redirect, so moved/5 is reached after five redirects.
		// Sending moved/5 on to moved/6 makes six, which fails.
		index("-> http://www.datapacks.example/moved/1");
		for (int i = 1; i < 5; i++) {
			bodies.put("/moved/" + i, "-> http://www.datapacks.example/moved/" + (i + 1));
		}
		bodies.put("/moved/5", "3|Moved|1|h|a.txt\n");
		DatapackCatalog catalog = new DatapackCatalog();
		catalog.loadIndex();
		assertArrayEquals(new int[] {3}, catalog.getLoadedIndices());
		bodies.put("/moved/5", "-> http://www.datapacks.example/moved/6");
		assertIndexFails("Too many redirects");
	}

	private static void assertIndexFails(String message) throws Exception {
		DatapackCatalog catalog = new DatapackCatalog();
		try {
			catalog.loadIndex();
			fail("no error");
		} catch (DatapackException e) {
			assertEquals(message, e.getMessage());
		}
		// A failed load leaves the catalog not ready.
		assertTrue(!catalog.ready);
	}
}
