package unnamed;

import game.Main;

/**
 * Builds the game screens by id and keeps the current one. A change is only requested by
 * changeScreen; the update loop carries it out with createScreen, so the new screen is built
 * while screenId still holds the old id.
 */
public class ScreenManager {
	/**
	 * Per screen id: whether the pets are updated (GameSession.update).
	 */
	public static boolean[] hudVisible = new boolean[] { false, true, true, true, true, true, true, true, true, true, true, true, true, false, false, false, false, true };
	/**
	 * Per screen id: when false, the pause canvas also offers Back (options).
	 */
	public static boolean[] pauseAllowed = new boolean[18];
	/**
	 * Per screen id: when true, a layer frees its object images after each draw.
	 */
	public static boolean[] freeImagesAfterDraw = new boolean[18];

	public int screenId;
	public int previousScreenId;
	public int mode = -1;
	public Screen currentScreen;
	/**
	 * True while a requested change waits for createScreen.
	 */
	public boolean transitioning;
	/**
	 * Show the loading spinner while a change is pending.
	 */
	public boolean showSpinner;
	/**
	 * Set by createScreen. A caller clears it before a change or a restore whose return target
	 * must be built anew instead of resumed.
	 */
	public boolean ready;
	public boolean busy;

	private int nextId;
	private int[] nextArgs;
	private int[] currentArgs;
	private int[] previousArgs;
	private Screen keptScreen;
	private Screen resumeScreen;
	private int requestCount;

	public ScreenManager() {
		screenId = 0;
		previousScreenId = 0;
	}

	public void changeScreen(int id) {
		changeScreen(id, null);
	}

	public void changeScreen(int id, int[] args) {
		// onExit runs once per change: a second request before createScreen does not call it again
		// for the same screen.
		if (!transitioning && currentScreen != null) {
			currentScreen.onExit();
		}
		nextId = id;
		nextArgs = args;
		resumeScreen = null;
		// The screen being left becomes the return target for restoreScreen.
		previousScreenId = screenId;
		previousArgs = currentArgs;
		// A screen object is kept for resuming only when ready is set.
		keptScreen = ready ? currentScreen : null;
		// Lets createScreen tell whether another change was asked for while it built the screen.
		++requestCount;
		transitioning = true;
	}

	public void queueScreen(int id) {
		queueScreen(id, null);
	}

	public void queueScreen(int id, int[] args) {
		previousScreenId = id;
		previousArgs = args;
		// A queued target has no kept object, so restoreScreen builds it anew.
		keptScreen = null;
	}

	/**
	 * Returns to the queued or previous screen: the kept screen object is resumed, or, when ready
	 * was cleared or no object was kept, a fresh one is built.
	 */
	public void restoreScreen() {
		// Read before changeScreen, which replaces keptScreen with the screen being left.
		Screen kept = ready ? keptScreen : null;
		changeScreen(previousScreenId, previousArgs);
		// Set after changeScreen, because changeScreen clears resumeScreen.
		resumeScreen = kept;
	}

	public void createScreen() {
		if (!transitioning) {
			return;
		}
		int id = nextId;
		int[] args = nextArgs;
		int request = requestCount;
		Screen resume = resumeScreen;
		resumeScreen = null;
		// Cleared before building, so the new screen's addCommands start from an empty bar.
		Main.canvas.commands.reset();
		Screen screen;
		if (resume != null) {
			screen = resume;
		} else {
			// Held keys act every frame (phase 0); screens that step through choices set phase 1
			// when they are built.
			GameView.phase = 0;
			screen = buildScreen(id, args);
		}
		// Assigned only after building, so a screen's constructor still sees the old screenId.
		screenId = id;
		currentArgs = args;
		currentScreen = screen;
		mode = GameSession.level != null && GameSession.level.currentPet != null ? GameSession.level.currentPet.mode : -1;
		ready = true;
		if (screen != null) {
			if (resume != null) {
				screen.onResume();
			}
			screen.addCommands(Main.canvas.commands);
		}
		// A change requested while the new screen was built stays pending.
		if (request == requestCount) {
			transitioning = false;
		}
	}

	private Screen buildScreen(int id, int[] args) {
		// Ids 15, 16 and 17 need args with at least one value, and 12 with args needs
		// GameSession.level.
		switch (id) {
			case 0:
				return new SplashScreen();
			case 1:
				return new MapScreen();
			case 2:
				return new HomeScreen(args != null && args[0] == 1);
			case 3:
				return new BoardScreen();
			case 4:
				return new SpawnScreen();
			case 5:
				return new PlanetScreen(2);
			case 6:
				return new PlanetScreen(3);
			case 7:
				return new PlanetScreen(6);
			case 8:
				return new AimScreen();
			case 9:
				return new MiniGameScreen();
			case 10:
				return new PlayScene();
			case 11:
				return new SwingController();
			case 12:
				// The stadium: without args the menu of the four kinds, with {kind} that game.
				if (args == null) {
					return new StageHost();
				}
				return new StageHost(args[0], GameSession.level.currentPet, GameSession.facade, GameSession.actorList, GameSession.resources);
			case 13:
				return new NameEntryScreen();
			case 14:
				return new GameController();
			case 15:
				if (args != null && args.length > 1) {
					return new ChoiceScreen(args[0], args[1]);
				}
				return new ChoiceScreen(args[0]);
			case 16:
				return new LevelSelectScreen(args[0]);
			case 17:
				return new GameScreen(args[0]);
			// An unknown id leaves currentScreen null: createScreen adds no commands, and
			// PlayCanvas draws no screen.
			default:
				return null;
		}
	}

	/**
	 * Centres the screens laid out for 128 by 160 pixels: the shown layer's offsets become the
	 * canvas offsets.
	 */
	public void applyCameraOffset() {
		MapLayer layer = GameSession.levelCache != null ? GameSession.levelCache.level : null;
		if (layer != null) {
			GameView.panelX = layer.offsetX;
			GameView.panelY = layer.offsetY;
		}
	}

	public void tick() {
	}
}
