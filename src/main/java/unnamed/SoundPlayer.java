/*
 * Plays AMR clips and jingles through the Mobile Media API on its own thread. Game code posts
 * requests by setting fields: playSound and playSfx set mainIndex, playJingle sets jingleIndex,
 * and queueStop flags a pending stop. Every 125 ms, run handles a pending stop, then loads and
 * starts the requested clip, then any jingle, looping only while GameSession.soundPlayer is
 * non-null. An index that fails to load is marked in failedClips and skipped until resetFailures.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer extends Thread implements PlayerListener {
	public static boolean highVolume = false;
	public static boolean soundEnabled = true;
	public static boolean amrSupported;
	/**
	 * VolumeControl level per soundFiles index, halved unless highVolume; loadAndPlay uses 80 for
	 * indexes 0 and below instead.
	 */
	public static final int[] volumeLevels = new int[]{100, 70, 90, 80, 80, 80, 80, 80, 80, 80, 80, 100, 60, 80, 50, 50, 80, 80, 80, 80,
	         80, 80, 50, 80, 80, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55,
	         55, 55, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80};
	/**
	 * Base names under audio/, with .amr appended; the position is the index playSound takes.
	 */
	public static final String[] soundFiles = new String[]{"switch","door_creakLo","door_close","door_slide","poo","poop_suck","football","help","helpClose","select","menu","click","sfx_24_0","coin_pickup","boat_move","boat_turn","hammer_hit",null,
	         "hit_nice_monster","trebuchet_fire",null,"trebuchet_miss","branch_shakeD","mini","countdown","sp_cute_cry","sp_cute_eat","sp_cute_fart1","sp_cute_fart2","sp_cute_fart3","sp_cute_happy1","sp_cute_happy2","sp_cute_ill_general","sp_cute_ill_hiccup","sp_cute_ill_hurl","sp_cute_ill_sneeze","sp_cute_laugh","sp_cute_like","sp_cute_love1","sp_cute_love2","sp_cute_play_fight1","sp_cute_play_fight2","sp_cute_sad1","sp_cute_sad2","sp_cute_surprise","sp_cute_talk_normal1","sp_cute_talk_normal2","creebie_no","creebie_yes","card_turnA","cartoon_jump","cartoon_runningA","correctA","crowd_cheerA","gun","hurdle_fall","tone1","tone2","tone3","tone4","wrongA"};
	public ResourceLoader resources;
	public byte[][] cachedClips;
	public boolean[] failedClips;
	public Exception loadError;
	private boolean mainDone;
	private boolean jingleDone;
	private boolean stopCurrent;
	private boolean hasPending;
	private boolean jingleActive;
	private boolean loading;
	private boolean jingleQueued;
	private String pendingSound;
	public Player mainPlayer;
	public Player jinglePlayer;
	public Block pendingSource;
	public int mainIndex;
	public int pendingVariant;
	public int lastPlayed;
	public int jingleIndex;

	/**
	 * Probing the first clip decides whether AMR audio is available; without it, sound is switched
	 * off. Probing index 29 sets GameSession.noIntroSound. The closing queueStop makes the first
	 * loop pass start from a cleared state.
	 */
	public SoundPlayer(ResourceLoader res) {
		this.loadError = new Exception();
		this.mainIndex = -1;
		this.pendingVariant = -1;
		this.lastPlayed = -1;
		this.jingleIndex = -1;
		this.resources = GameSession.resources;
		this.resources = res;
		DataInputStream in = this.resources.openStream("audio/" + soundFiles[0] + ".amr");
		try {
			amrSupported = (in != null && in.available() > 0);
		} catch (Exception ex) {
			amrSupported = false;
		} finally {
			try {
				in.close();
			} catch (Exception ex3) {}
		}
		if (!amrSupported) soundEnabled = false;
		in = this.resources.openStream("audio/" + soundFiles[29] + ".amr");
		try {
			GameSession.noIntroSound = (in == null || in.available() <= 0);
		} catch (Exception ex2) {
			GameSession.noIntroSound = true;
		} finally {
			try {
				in.close();
			} catch (Exception ex3) {}
		}
		this.cachedClips = new byte[soundFiles.length][];
		this.resetFailures();
		this.queueStop(true);
	}

	@Override
	public void run() {
		synchronized (this) {
			while (GameSession.soundPlayer != null) {
				if (this.hasPending) {
					this.hasPending = false;
					this.handlePending();
				}
				if (!this.loading && this.mainIndex != -1) {
					if (this.mainIndex >= 0 && this.failedClips[this.mainIndex]) {
						this.mainIndex = -1;
					}
					else if (!this.loadAndPlay() && this.mainIndex == -3) {
						this.playSound(0);
					}
				}
				if (!this.jingleQueued && this.jingleIndex != -1)
					this.playJingleFile();
				try {
					Thread.sleep(125);
				} catch (Exception ex) {}
			}
		}
	}

	/**
	 * Cycles three settings: off goes to on at normal volume, normal goes to high, and high goes
	 * to off with a stop queued.
	 */
	public void cycleVolume() {
		if (highVolume && soundEnabled) {
			soundEnabled = false;
			this.queueStop(true);
		}
		else if (!highVolume && soundEnabled)
			highVolume = true;
		else if (!soundEnabled) {
			soundEnabled = true;
			highVolume = false;
		}
	}

	public void queueStop(boolean stopCurrent) {
		this.hasPending = true;
		this.stopCurrent = stopCurrent;
		this.jingleActive = false;
	}

	public void resetFailures() {
		this.failedClips = new boolean[soundFiles.length];
	}

	public void playSfx(Block source, int variant) {
		// Requests made while a clip is loading are dropped, not queued. Setting a request also
		// cancels a pending stop. The index is set last, so the worker does not take up -3 before
		// its source is set.
		if (!soundEnabled || this.loading) return;
		this.hasPending = false;
		this.pendingSource = source;
		this.pendingVariant = variant;
		this.mainIndex = -3;
	}

	public void playSound(int idx) {
		if (!soundEnabled || this.loading) return;
		this.hasPending = false;
		this.mainIndex = idx;
	}

	public void playJingle() {
		// Only jingle 0 is requested, so playJingleFile opens jingle_0.amr.
		if (soundEnabled) this.jingleIndex = 0;
	}

	/**
	 * jingleActive is cleared here once the jingle player leaves the STARTED state.
	 */
	public boolean isPlayingJingle() {
		if (this.jingleActive) {
			if (this.jinglePlayer.getState() != Player.STARTED) {
				this.jingleActive = false;
				return false;
			}
			return true;
		}
		return false;
	}

	private boolean loadAndPlay() {
		this.loading = true;
		String file;
		// -3: block sound effect, -2: named file, otherwise an index into soundFiles
		switch (this.mainIndex) {
			case -3:
				// Block type 5 with variant 1 gives sfx_5_1.amr; with frames, at frame 2 it gives
				// sfx_5_2_1.amr.
				if (!this.pendingSource.hasFrames)
					file = "sfx_" + this.pendingSource.type + "_" + this.pendingVariant + ".amr";
				else
					file = "sfx_" + this.pendingSource.type + "_" + this.pendingSource.getFrame() + "_" + this.pendingVariant + ".amr";
				break;
			case -2:
				file = this.pendingSound;
				break;
			default:
				file = soundFiles[this.mainIndex] + ".amr";
				break;
		}
		// The current clip and jingle are closed first, so the new clip replaces rather than
		// overlaps them.
		this.stopMain();
		this.stopJingle();
		DataInputStream in = null;
		try {
			if (this.mainIndex >= 0 && this.cachedClips[this.mainIndex] != null)
				in = new DataInputStream(new ByteArrayInputStream(this.cachedClips[this.mainIndex]));
			else {
				in = this.resources.openStream("audio/" + file);
				if (in == null || in.available() <= 0) throw this.loadError;
			}
			this.mainPlayer = Manager.createPlayer(in, "audio/AMR");
			if (this.mainPlayer == null) throw this.loadError;
			// A player in the unrealized state is prefetched first. The 100 ms sleep gives
			// the device time before its state is checked.
			if (this.mainPlayer.getState() == Player.UNREALIZED) {
				this.mainPlayer.prefetch();
				this.mainPlayer.realize();
			}
			Thread.sleep(100L);
			if (this.mainPlayer.getState() != Player.CLOSED) {
				// Index 12 has level 60, set to 30 unless highVolume.
				int level = (this.mainIndex > 0) ? volumeLevels[this.mainIndex] : 80;
				if (!highVolume) level >>= 1;
				((VolumeControl)this.mainPlayer.getControl("VolumeControl")).setLevel(level);
				this.mainPlayer.start();
			}
			// The request is consumed: mainIndex returns to -1 and lastPlayed keeps the index.
			this.mainDone = false;
			this.lastPlayed = this.mainIndex;
			this.mainIndex = -1;
			this.loading = false;
			return true;
		} catch (Exception ex) {
			// Any failure, including loadError for a missing or empty stream, closes the player.
			// Only indexed clips are marked failed, and mainIndex is left for run to handle.
			this.stopMain();
			if (this.mainIndex >= 0)
				this.failedClips[this.mainIndex] = true;
			this.loading = false;
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex2) {}
				in = null;
			}
		}
	}

	private void stopMain() {
		if (this.mainPlayer == null) return;
		try {
			this.mainPlayer.stop();
		} catch (Exception ex) {}
		try {
			this.mainPlayer.close();
		} catch (Exception ex2) {}
		this.mainPlayer = null;
	}

	private void stopJingle() {
		if (this.jinglePlayer == null) return;
		try {
			this.jinglePlayer.stop();
		} catch (Exception ex) {}
		try {
			this.jinglePlayer.close();
		} catch (Exception ex2) {}
		this.jinglePlayer = null;
		this.jingleQueued = false;
		this.jingleActive = false;
		this.jingleIndex = -1;
	}

	private void handlePending() {
		this.mainIndex = -1;
		this.pendingVariant = -1;
		this.pendingSource = null;
		this.mainDone = true;
		// A queued stop always cancels requests and the jingle, but it closes the current clip
		// only when stopCurrent was set.
		if (this.stopCurrent) {
			this.stopMain();
			this.loading = false;
		}
		this.jingleDone = true;
		this.stopJingle();
	}

	private void playJingleFile() {
		// jingleQueued stays set during loading so run does not start it twice. jingleIndex is
		// reset whether or not it played, so a failed jingle is not retried.
		this.jingleQueued = true;
		final String file = "jingle_" + this.jingleIndex + ".amr";
		DataInputStream in = null;
		try {
			in = this.resources.openStream("audio/" + file);
			this.jinglePlayer = Manager.createPlayer(in, "audio/AMR");
			if (this.jinglePlayer == null) throw new Exception();
			this.jinglePlayer.realize();
			((VolumeControl)this.jinglePlayer.getControl("VolumeControl")).setLevel(highVolume ? 70 : 45);
			this.jinglePlayer.start();
			this.jingleActive = true;
			this.jingleDone = false;
		} catch (Exception ex) {} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex2) {}
				in = null;
			}
		}
		this.jingleIndex = -1;
		this.jingleQueued = false;
	}

	/**
	 * Any event other than started or volumeChanged, such as a clip ending, closes the player that
	 * sent it and marks its channel done.
	 */
	public void playerUpdate(Player player, String event, Object eventData) {
		if (event == "volumeChanged") return;
		if (player == this.mainPlayer && event != "started") {
			this.stopMain();
			this.mainDone = true;
		}
		else if (player == this.jinglePlayer && event != "started") {
			this.stopJingle();
			this.jingleDone = true;
		}
	}
}
