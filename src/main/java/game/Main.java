/*
 * Runs the game as a MIDlet, keeping its state in static fields that outlive pause and resume.
 * startApp does one-time setup, reloads the stored options and calls restoreScreen, which shows
 * the play or pause canvas and then starts the update thread. That thread waits for the shown
 * canvas, creates the first screen, then renders every 10 ms and swaps in the pause canvas when
 * play is left. destroyApp saves the game and options and ends the thread's loop. Options live in
 * the "ggStats" record store and game state in "ggData", each as a single record with ID 1.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import unnamed.GameSession;
import unnamed.GameView;
import unnamed.PauseCanvas;
import unnamed.PlayCanvas;
import unnamed.Texts;

public class Main extends MIDlet {
	public static Main instance;
	public static GameSession gameState;
	public static Thread gameThread;
	public static Display display;
	public static PlayCanvas playCanvas;
	public static PauseCanvas pauseCanvas;
	public static GameView canvas;
	public static long elapsedMillis;
	public static long lastTimeMillis;
	public static boolean stopping;
	public static boolean gameRunning;
	public static boolean inPauseMenu;
	public static boolean suppressMenu;
	public static boolean wasStarted;
	public static boolean initialized;
	public static int frameDelta;
	public static int frameDeltaFixed;

	public Main() {
		initialized = false;
		inPauseMenu = false;
		suppressMenu = false;
		stopping = false;
	}

	public void showList(List list) {
		display.setCurrent(list);
	}

	public void showForm(Form form) {
		display.setCurrent(form);
	}

	public void showCanvas(GameView view) {
		display.setCurrent(view);
		canvas = view;
	}

	public void startApp() throws MIDletStateChangeException {
		display = Display.getDisplay(this);
		// A previous instance that finished setup but has wasStarted false (destroyApp clears it,
		// or the thread never finished its setup) reopens on the pause canvas instead of play.
		if (instance != null && initialized && !wasStarted) {
			inPauseMenu = true;
		}

		instance = this;
		// One-time setup survives pause and resume because these fields are static; Texts must
		// load first, since CommandBar's static commands read their labels from it.
		if (!initialized) {
			Texts.load();
			playCanvas = new PlayCanvas();
			gameState = new GameSession();
			initialized = true;
		}

		// Key state is cleared on every start or resume, so a press held before a pause does not
		// carry over.
		playCanvas.clearKeys();
		loadStats();
		restoreScreen();
	}

	/**
	 * Only creates the thread; restoreScreen starts it once a canvas is current. The lock pairs
	 * with destroyApp, which clears gameThread under the same monitor.
	 */
	public void startUpdateThread() {
		synchronized (this) {
			if (gameThread == null) {
				gameThread = new Thread() {
					private final Main owner;

					{
						owner = Main.this;
					}

					public void run() {
						// wait until the game canvas is actually on screen
						while (display.getCurrent() != canvas || !canvas.isShown()) {
							try {
								Thread.sleep(100L);
							} catch (Exception ex) {
							}
						}

						// destroyApp may have raised stopping while this thread was still waiting.
						if (stopping) {
							return;
						}

						// Setup order: apply the real size, empty the command bar, draw one frame
						// with the spinner on, then switch to screen 0 and build it.
						canvas.sizeChanged(canvas.getWidth(), canvas.getHeight());
						canvas.commands.reset();
						GameSession.screenManager.showSpinner = true;
						playCanvas.render();
						GameSession.screenManager.changeScreen(0);
						GameSession.screenManager.createScreen();
						gameRunning = true;
						wasStarted = true;
						if (stopping) {
							return;
						}

						// Loops until destroyApp sets gameThread to null, so this thread no longer
						// matches it.
						while (gameThread == this) {
							try {
								Thread.sleep(10L);
							} catch (Exception ex) {
							}

							if (canvas.isShown() && !GameView.closing) {
								canvas.render();
							}

							// Transitions only advance while play is current or the displayable is
							// hidden (or suppressMenu is set). If another displayable is shown, it
							// becomes the pause canvas when inPauseMenu is true; otherwise
							// openMainMenu runs.
							if (suppressMenu || !display.getCurrent().isShown() || display.getCurrent() == playCanvas) {
								if (canvas.isShown()) {
									if (GameSession.screenManager != null) {
										if (GameSession.screenManager.transitioning && !inPauseMenu) {
											// A pending screen change is built here, but never
											// while the pause menu is up.
											GameSession.screenManager.createScreen();
										}
									}
								}
							} else if (inPauseMenu) {
								if (display.getCurrent() != pauseCanvas) {
									owner.showCanvas(pauseCanvas);
								}
							} else {
								owner.openMainMenu();
							}
						}

						// stopping is raised only by destroyApp, so a loop end without it exits
						// the app through quit.
						if (!stopping) {
							quit();
						}

					}
				};
			}

		}
	}

	/**
	 * frameDelta is milliseconds since the last call, capped at 250, and 0 on the first call;
	 * elapsedMillis adds the uncapped gap. Example: a 1000 ms gap adds 1000 to elapsedMillis,
	 * while frameDelta becomes 250.
	 */
	public void updateTimer() {
		long currentTimeMillis = System.currentTimeMillis();
		if (lastTimeMillis != 0L) {
			frameDelta = (int) (currentTimeMillis - lastTimeMillis);
			elapsedMillis += frameDelta;
			if (frameDelta > 250) {
				frameDelta = 250;
			}
		} else {
			frameDelta = 0;
		}

		// 16.16 fixed point: 40 ms becomes 40 << 16 = 2621440.
		frameDeltaFixed = frameDelta << 16;
		lastTimeMillis = currentTimeMillis;
	}

	public void pauseApp() {
		notifyPaused();
	}

	public void openMainMenu() {
		// Each call builds a fresh PauseCanvas, unlike restoreScreen, which can reuse one.
		pauseCanvas = new PauseCanvas();
		showCanvas(pauseCanvas);
		inPauseMenu = true;
	}

	public void restoreScreen() {
		boolean needsThread = gameThread == null;
		if (needsThread) {
			startUpdateThread();
		}

		if (!inPauseMenu) {
			showCanvas(playCanvas);
			pauseCanvas = null;
		} else {
			if (pauseCanvas == null) {
				pauseCanvas = new PauseCanvas();
			} else {
				// A reused pause canvas gets shown cleared and showNotify called by hand, so its
				// show handling runs again.
				pauseCanvas.shown = false;
				pauseCanvas.showNotify();
			}

			showCanvas(pauseCanvas);
		}

		if (needsThread) {
			// Started only after a canvas is current, so the thread's wait loop has a canvas to
			// compare against.
			gameThread.start();
		}

	}

	/**
	 * If destroyApp throws, notifyDestroyed is skipped and the exception is dropped.
	 */
	public static void quit() {
		try {
			instance.destroyApp(true);
			instance.notifyDestroyed();
		} catch (MIDletStateChangeException ex) {
		}
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		GameView.closing = true;
		// The game is saved only when the thread finished its setup and a game is in progress.
		if (gameRunning) {
			if (GameSession.inGame) {
				saveGame();
			}
		}

		// loadStats has dropped the stored options, so they are written back even when the game
		// never got running.
		saveStats();

		wasStarted = false;
		gameRunning = false;
		synchronized (this) {
			if (gameThread != null) {
				// stopping stays raised, so the thread returns early instead of quitting the app a
				// second time.
				stopping = true;
				gameThread = null;
			}
		}

		// Sound is released and one last tick runs before screenManager is cleared; the update
		// loop checks it for null.
		if (Main.gameState != null) {
			GameSession gameState = Main.gameState;
			if (GameSession.screenManager != null) {
				gameState.releaseSound();
				GameSession.screenManager.tick();
				GameSession.screenManager = null;
			}
		}

	}

	public void loadStats() {
		RecordStore store = null;

		try {
			// If the store is missing, this throws and store stays null, so the close below throws
			// too; both are caught, and the options stay as they were.
			store = RecordStore.openRecordStore("ggStats", false);
			byte[] record = store.getRecord(1);
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
			gameState.readOptions(stream);
			stream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// the stats record is dropped once read; saveStats writes a fresh one
		try {
			RecordStore.deleteRecordStore("ggStats");
		} catch (Exception ex) {
		}

	}

	public void saveStats() {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("ggStats", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The store was deleted by loadStats, so the added record gets ID 1, which loadStats
			// reads next time.
			gameState.writeOptions(out);
			out.close();
			byte[] record = bytes.toByteArray();
			store.addRecord(record, 0, record.length);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * True only if "ggData" exists and record 1 can be read; every failure gives false.
	 */
	public boolean hasSaveData() {
		boolean found = false;
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("ggData", false);
			byte[] record = store.getRecord(1);
			new DataInputStream(new ByteArrayInputStream(record)).close();
			found = true;
		} catch (Exception ex) {
		}

		try {
			store.closeRecordStore();
		} catch (Exception ex) {
		}

		return found;
	}

	public void loadGame() {
		RecordStore store = null;

		try {
			if (!hasSaveData()) {
				// Jumps to the catch, so a missing save leaves the session untouched.
				throw new Exception();
			}

			store = RecordStore.openRecordStore("ggData", false);
			byte[] record = store.getRecord(1);
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
			// The read order must match writeState in saveGame exactly: GameSession.actorList first,
			// then gameState.
			GameSession.actorList.readState(stream);
			gameState.readState(stream);
			stream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public void saveGame() {
		// The old store is dropped first so the new record gets ID 1 again, which loadGame and
		// hasSaveData read.
		deleteSave(true);
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("ggData", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			GameSession.actorList.writeState(out);
			gameState.writeState(out);
			out.close();
			byte[] record = bytes.toByteArray();
			store.addRecord(record, 0, record.length);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public void deleteSave(boolean confirm) {
		// Deletes only when hasSaveData finds a readable record.
		if (!hasSaveData()) {
			return;
		}

		try {
			RecordStore.deleteRecordStore("ggData");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public void handleInput(int key) {
	}

	/**
	 * Leaves the pause canvas: clears inPauseMenu and shows the given game canvas again.
	 */
	public void resumeGame(GameView view) {
		inPauseMenu = false;
		showCanvas(view);
		pauseCanvas = null;
	}

	public static boolean hasBluetooth() {
		try {
			// Probes for the optional Bluetooth API by class name instead of linking to
			// it.
			Class.forName("javax.bluetooth.LocalDevice");
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
}
