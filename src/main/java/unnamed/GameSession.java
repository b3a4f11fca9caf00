/*
 * Holds the running game's shared state in static fields and drives one play session through it.
 * The constructor builds and cross-links the facade, actor list, resource loader and screen
 * manager, and starts the sound thread when AMR clips can be read. startGame builds a fresh HUD,
 * level cache and board, then shows screen 17 or calls postLoad; update advances actors each frame
 * until endGame saves or deletes the save and drops the board. readState/writeState and
 * readOptions/writeOptions are paired stream formats whose field order must match.
 */
package unnamed;

import game.Main;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;

public class GameSession 
{
	public static GameFacade facade;
	public static ActorList actorList;
	public static ResourceLoader resources;
	public static Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static int score;
	public static boolean noIntroSound;
	public static boolean inGame;
	public static boolean resumed;
	public static boolean loading;
	public static boolean auxFlag;
	public static boolean extraFlag;
	public static boolean spareFlag;
	public static boolean reserveFlag;
	public static boolean restoreNeeded;
	public static boolean pendingAdvance;
	public static boolean pendingSkip;
	public static boolean paused;
	public static boolean acceptHidden;
	/**
	 * Hints default to off only on the plain device variant.
	 */
	public static boolean hintsOn = (DeviceConfig.variant != DeviceConfig.plainVariant);
	public static boolean musicOn = true;
	public static BoardManager level;
	public static ScreenManager screenManager;
	public static LevelCache levelCache;
	public static Hud hud;
	public static SoundPlayer soundPlayer;
	/**
	 * Slot i pairs block type 6+i with locked block type 44+i; startGame resets the slots so only
	 * slot 3 starts unlocked.
	 */
	public static boolean[] unlocked = new boolean[4];
	public static int bonus = 0;

	/**
	 * The three setup calls come after all three objects exist because each takes references to
	 * the other two. SoundPlayer comes last because its constructor probes files through the
	 * loader and sets amrSupported.
	 */
	public GameSession() 
	{
		RenderUtil.init();
		facade = new GameFacade();
		actorList = new ActorList();
		resources = new ResourceLoader();
		screenManager = new ScreenManager();
		actorList.setup(facade, resources);
		facade.setContext(actorList, resources);
		resources.setup(facade, actorList);
		soundPlayer = new SoundPlayer(resources);
		if (SoundPlayer.amrSupported)
			soundPlayer.start();
	}

	/**
	 * SoundPlayer.run loops only while GameSession.soundPlayer is non-null, so clearing it lets
	 * the sound thread exit after its current pass.
	 */
	public void releaseSound() {
		soundPlayer = null;
	}

	public void startGame(boolean newGame) 
	{
		// The resumed flag is the inverse of the newGame parameter.
		resumed = !newGame;
		Main.canvas.hints.reset();
		Main.canvas.hints.initHintStatus();
		Main.canvas.startSpinner();
		hud = new Hud();
		levelCache = new LevelCache();
		level = new BoardManager();
		unlocked = new boolean[] { false, false, false, true };
		if (!newGame)
			levelCache.createLevelById(1);
		loading = true;
		score = 1000;
		Pet.sharedCounter = 0;
		levelCache.resetLevel();
		MapLayer.initCollisions();
		level.reset();
		level.spawnFromGrid(levelCache.getCachedLevel());
		Actor.loadImages();
		Main.elapsedMillis = 0L;
		actorList.enter(newGame);
		SwingController.createPlayer(0);
		int unlockedType = 6;
		// Locked slot i gets block 44+i moved to where block type 6+i stands; unlock() does the
		// reverse mapping, block 6+n to where 44+n stands.
		for (int i = 0, lockedType = 44; i < unlocked.length; ++i, ++unlockedType, ++lockedType) {
			// With the default slots {false, false, false, true}, i = 0 to 2 move locked blocks
			// 44, 45 and 46 to types 6, 7 and 8, and slot 3 is skipped.
			if (!unlocked[i])
				level.moveBlock(levelCache.getCachedLevel(), new Block(lockedType), unlockedType, false);
		}
		// The bonus condition holds for any non-negative value, so a new game with a non-negative
		// bonus goes through screen 17, and postLoad runs later.
		if (newGame && (bonus > 0 || bonus == 0)) {
			screenManager.changeScreen(17, new int[] { 13 });
			screenManager.queueScreen(0);
		}
		else {
			postLoad();
		}
	}

	/**
	 * Needs level and levelCache from startGame. It activates the current pet's house and focuses
	 * the cache on it. On the alternate variant, focus moves to the type-10 block that
	 * findBlockOfType returns.
	 */
	public void postLoad() {
		SaveableEntity house = level.currentPet.house;
		house.activate();
		levelCache.focus = house;
		if (DeviceConfig.variant == DeviceConfig.altVariant) {
			Block stadium = level.findBlockOfType(10);
			stadium.activate();
			levelCache.focus = stadium;
		}
		loading = false;
		inGame = true;
	}

	/**
	 * The save or delete runs while level, hud and levelCache still exist; they are released only
	 * after the switch back to the play canvas and screen 0.
	 */
	public void endGame(boolean clearSave) {
		inGame = false;
		if (clearSave)
			Main.instance.deleteSave(false);
		else
			Main.instance.saveGame();
		Main.instance.resumeGame(Main.playCanvas);
		screenManager.changeScreen(0);
		levelCache = null;
		hud = null;
		actorList.clear();
		level.reset();
		level = null;
	}

	/**
	 * actorList advances only on screens whose hudVisible entry is set. Board actors advance
	 * whenever a level exists, which after endGame it does not.
	 */
	public void update(long time, int delta) {
		if (ScreenManager.hudVisible[screenManager.screenId]) {
			actorList.update(time, delta);
		}
		if (level != null) {
			level.updateActors(delta);
			level.removeDead();
		}
	}

	/**
	 * 9999990 + 20 gives 10000010, stored as 9999999; 500 - 800 gives 0.
	 */
	public void addScore(int delta) {
		score += delta;
		if (score < 0) score = 0;
		if (score > 9999999) score = 9999999;
	}

	/**
	 * Reads elapsed time and score, then actor records each led by a state until -1, then one
	 * boolean per unlock slot and the hint values.
	 */
	public void readState(DataInputStream in) throws Exception {
		Main.elapsedMillis = in.readLong();
		score = in.readInt();
		int state = in.readInt();
		while (state != -1) {
			final int x = in.readInt();
			final int y = in.readInt();
			final Block block = Block.readFrom(in);
			if (state >= 38 && state <= 41) {
				// For states 38 to 41 the x and y just read go unused. The actor spawns at the
				// stored tile times tileSizes[0], so tile (3, 5) with size 16 gives (48, 80).
				final int scaledX = in.readInt() * MapLayer.tileSizes[0];
				final int scaledY = in.readInt() * MapLayer.tileSizes[0];
				final Actor actor = level.spawnActor(block, state, scaledX, scaledY);
				actor.duration = in.readInt();
				actor.repeatCount = in.readInt();
				actor.updateCommand();
			}
			else
				level.spawnActor(block, state, x, y);
			state = in.readInt();
		}
		for (int i = 0; i < unlocked.length; ++i) {
			if (in.readBoolean())
				unlock(i, false);
		}
		// The read and write sides must stay in the same order and use the same 11 hintStatus
		// entries.
		for (int j = 0; j < 11; ++j)
			HintOverlay.hintStatus[j] = in.readInt();
	}

	/**
	 * Only actors in states 22, 24, 26 and 38 to 41 are saved; readState does not restore the
	 * others. The tile, duration and repeat count written for 38 to 41 match the extra reads
	 * there.
	 */
	public void writeState(DataOutputStream out) throws Exception {
		out.writeLong(Main.elapsedMillis);
		out.writeInt(score);
		final Actor[] actors = level.actors;
		for (int actorCount = level.actorCount, i = 0; i < actorCount; ++i) {
			final Actor actor = actors[i];
			if (actor != null && (actor.state == 24 || actor.state == 22 || actor.state == 26 || actor.state == 38 || actor.state == 39 || actor.state == 40 || actor.state == 41)) {
				out.writeInt(actor.state);
				out.writeInt(actor.x);
				out.writeInt(actor.y);
				actor.sourceBlock.writeTo(out);
				if (actor.state >= 38 && actor.state <= 41) {
					out.writeInt(actor.tileX);
					out.writeInt(actor.tileY);
					out.writeInt(actor.duration);
					out.writeInt(actor.repeatCount);
				}
			}
		}
		out.writeInt(-1);
		for (int j = 0; j < unlocked.length; ++j)
			out.writeBoolean(unlocked[j]);
		for (int k = 0; k < 11; ++k)
			out.writeInt(HintOverlay.hintStatus[k]);
	}

	public void readOptions(DataInputStream in) throws Exception {
		GameSession.hintsOn = in.readBoolean();
		GameSession.musicOn = in.readBoolean();
		SoundPlayer.soundEnabled = in.readBoolean();
		SoundPlayer.highVolume = in.readBoolean();
	}

	public void writeOptions(DataOutputStream out) throws Exception {
		out.writeBoolean(GameSession.hintsOn);
		out.writeBoolean(GameSession.musicOn);
		out.writeBoolean(SoundPlayer.soundEnabled);
		out.writeBoolean(SoundPlayer.highVolume);
	}

	/**
	 * Does nothing if slot n is already unlocked. With swapBlock, n = 2 moves block 8 to where
	 * block 46 stands. For n = 3 the player sprite is also reset to frame 0 when a player exists.
	 */
	public void unlock(int n, boolean swapBlock) {
		if (unlocked[n]) return;
		unlocked[n] = true;
		if (!swapBlock) return;
		level.moveBlock(levelCache.getCachedLevel(), new Block(6 + n), 44 + n, false);
		if (n == 3 && SwingController.player != null)
			SwingController.player.sprite.setFrame(0);
	}
}
