package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import game.Main;

/** Test helper: MicroEmulator without a window, and the game's MIDlet run inside it. */
public final class Emu {
	private static boolean initialized;
	static Main midlet;

	private Emu() {
	}

	static synchronized void init() {
		// This runs only once per JVM, so properties read here must be set before the first call.
		if (initialized) {
			return;
		}
		EmulatorContext context = new EmulatorContext() {
			private final DeviceDisplay display = new J2SEDeviceDisplay(this);

			public org.microemu.DisplayComponent getDisplayComponent() {
				return new NoUiDisplayComponent();
			}

			public InputMethod getDeviceInputMethod() {
				return new J2SEInputMethod();
			}

			public DeviceDisplay getDeviceDisplay() {
				return display;
			}

			public FontManager getDeviceFontManager() {
				return new J2SEFontManager();
			}

			public InputStream getResourceAsStream(String name) {
				return Emu.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		Common common = new Common(context);
		List<String> params = new ArrayList<>();
		params.add("--rms");
		// -Demu.rms=file keeps the stores under ${user.home}/.microemulator, as the emulator window does
		params.add(System.getProperty("emu.rms", "memory"));
		common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
				J2SEDevice.class);
		MIDletBridge.getRecordStoreManager().init(common);
		initialized = true;
	}

	/** Starts the MIDlet as the emulator does and waits for the title screen. */
	static Main start() throws Exception {
		init();
		midlet = new Main();
		// as MicroEmulator's launcher does; images are looked up through the current MIDlet
		MIDletBridge.setCurrentMIDlet(midlet);
		midlet.startApp();
		// Besides the title id, this waits for a current screen and no transition in progress, so
		// the first key reaches the title.
		waitFor(() -> GameSession.screenManager != null && GameSession.screenManager.screenId == 0
				&& GameSession.screenManager.currentScreen != null && !GameSession.screenManager.transitioning, 10000);
		return midlet;
	}

	/** Starts the MIDlet and plays the new-game path: title, pet creator, name entry, the pet's home. */
	static Main newGame() throws Exception {
		start();
		title();
		key(LEFT_SOFT);
		// LEFT_SOFT passes the creator and name entry with their defaults until the home (screen
		// 2) is up.
		while (settle() != 2) {
			key(LEFT_SOFT);
			pause(900);
		}
		return midlet;
	}

	/** Goes to the town map (screen 1) unless it is shown, as leaving a building does. */
	static void toTown() {
		// changeScreen is called only when needed, because a change to the shown screen would
		// start a transition anyway.
		if (settle() != 1) {
			GameSession.screenManager.changeScreen(1);
			settle();
		}
	}

	/** Waits for the title menu to come to rest, passing the intro text with a key. */
	static SplashScreen title() {
		waitFor(() -> {
			Screen screen = GameSession.screenManager.currentScreen;
			if (!(screen instanceof SplashScreen)) {
				return false;
			}
			SplashScreen splash = (SplashScreen) screen;
			if (splash.state == 1) {
				// A key is sent on every check while the intro text is up, until the menu state is
				// reached.
				key(KEY_NUM0);
			}
			return splash.state == 2 && splash.bounces == 1; // 6 when the menu appears, 1 once it has landed
		}, 15000);
		pause(200);
		return (SplashScreen) GameSession.screenManager.currentScreen;
	}

	/** Key codes as MicroEmulator's default device sends them. */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY_NUM0 = 48;

	/** Waits until no screen change is pending and gives the new screen a few frames. */
	static int settle() {
		waitFor(() -> !GameSession.screenManager.transitioning, 10000);
		pause(300);
		return GameSession.screenManager.screenId;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Presses and releases a key, giving the game loop time to see it. */
	static void key(int code) {
		display().keyPressed(code);
		// 120 ms on each side lets the game loop see the key held and then released.
		pause(120);
		display().keyReleased(code);
		pause(120);
	}

	/** A window-less screenshot of what the display shows. */
	static Image shot() {
		Image image = Image.createImage(Main.canvas.getWidth(), Main.canvas.getHeight());
		display().paint(image.getGraphics());
		return image;
	}

	static void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// A timeout throws AssertionError, so a stuck wait fails the test.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			pause(20);
		}
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt flag is restored and the pause ends early.
			Thread.currentThread().interrupt();
		}
	}
}
