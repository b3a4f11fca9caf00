/*
 * Runs a timed mini game around the block held in the level cache's focus, stepping through phases
 * 0 to 6. setPhase picks the phase's timer, clears the actors passed as 7, loads or drops the
 * frame sheet and rebuilds the command bar from commandMatrix. tick counts the timer down and
 * calls setPhase(phase + 1) when it runs out; phases whose limit is -1 advance only through
 * commands. Phase 3 is the round itself, whose work goes through the onTick and drawOverlay hooks
 * and the particle pool that spawnBurst launches. paint draws the scene plus a per-phase frame or
 * score dialog.
 */
package unnamed;

import game.Main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;

public class MiniGameScreen
implements Screen {
	/**
	 * Milliseconds per phase, indexed by phase; -1 means no countdown, since tick only decrements
	 * a positive timer. Phase 3 ignores its entry and uses roundDurations.
	 */
	public static final int[] timeLimits = {
		350,
		250,
		-1,
		-1,
		350,
		250,
		-1
	};
	/**
	 * Indexed by level, which is the block type minus 6, so only block types 6 to 9 have a round
	 * length.
	 */
	public static final int[] roundDurations = {
		30000,
		30000,
		45000,
		30000
	};
	public static Command cmdPlay = CommandBar.playCommand,
	cmdExit = CommandBar.exitCommand,
	cmdAgain = CommandBar.againCommand,
	cmdMenu = CommandBar.menuAltCommand,
	cmdHelp = CommandBar.helpCommand,
	cmdExitAlt = CommandBar.exitAltCommand;
	/**
	 * Left and right command for each phase, indexed by phase; a null entry clears that slot in
	 * addCommands.
	 */
	public static final Command[][] commandMatrix = new Command[][] {
		{null, null},
		{null, null},
		{cmdMenu, cmdPlay},
		{cmdHelp, cmdExit},
		{cmdHelp, cmdExit},
		{cmdHelp, cmdExit},
		{cmdExit, cmdAgain}
	};
	/**
	 * 3145728 is 48 << 16, half the 96 pixel frame, so the rate is 48/350 pixels per millisecond;
	 * in drawFrame a timer of 350 gives a quarter size of 0 and a timer of 0 gives 48.
	 */
	public static final int pixelsPerMsX = FixedMath.divFix(3145728, timeLimits[0] << 16);
	public static final int pixelsPerMsY = FixedMath.divFix(3145728, timeLimits[0] << 16);

	public LayerManager layers = new LayerManager();
	public MapLayer camera;
	public int blockType;
	public int level;
	public int phase;
	public int timer;
	public int lastSecond;
	public int score;
	public Actor[] particles;
	public Image spriteSheet;
	public boolean showSprites;
	public Block target;
	public MessageBox dialog;
	public Widget[] sprites = new Widget[100];
	public int spriteCount;

	public MiniGameScreen() {
		camera = GameSession.levelCache.getCachedLevel();
		// Moves the view up by the separator height because this screen paints without MapScreen's
		// downward translation, so the same map rows stay on the same screen rows.
		camera.setCameraPosition(camera.cameraX, camera.cameraY - (Hud.separatorY << 16));
		layers.append(camera.tileLayer);
		layers.setViewWindow(0, 0, GameView.viewWidth, GameView.viewHeight);
		GameSession.hud.slideOut();
		target = (Block)GameSession.levelCache.focus;
		blockType = target.type;
		// Selects the roundDurations entry and, plus one, the sheet column drawFrame uses in
		// phases 0 to 2.
		level = blockType - 6;
		camera.cameraState = 4;
		camera.panTo(target.getCenterX() - GameView.centerX, target.getCenterY() - GameView.centerY);
		setPhase(0);
		GameSession.levelCache.level.inventoryOpen = true;
	}

	public void restart() {
		lastSecond = -1;
		dialog = null;
		score = 0;
		// Called when phase 3 starts, resetting per-round state before the particle pool is
		// rebuilt.
		GameSession.level.currentPet.handleEvent(16, null, null, 0, 0);
		initParticles();
	}

	public void addCommands(CommandBar bar) {
		Command left = commandMatrix[phase][0],
		right = commandMatrix[phase][1];
		if (left != null) {
			bar.addCommand(left);
		} else {
			bar.clearSlot(0);
		}
		if (right != null) {
			bar.addCommand(right);
		} else {
			bar.clearSlot(1);
		}
	}

	public void addMenuItems(Menu ui) {
		ui.addTextItem(
			1,
			"Leave Mini Game"
		);
	}

	public void onCommand(Command command) {
		if (command == CommandBar.exitAltCommand || command == CommandBar.exitCommand) {
			// Leaving mid-round sends the pet the same event 17 that setPhase sends on reaching
			// phase 4.
			if (phase == 3) {
				GameSession.level.currentPet.handleEvent(17, null, null, 0, 0);
			}
			GameSession.screenManager.changeScreen(1);
			GameSession.screenManager.busy = false;
			onExit();
		}
		if (command == CommandBar.helpCommand) {
			DialogForm.open();
		}
		if (command == CommandBar.againCommand) {
			// onExit puts the camera back in state 1 and moves the pet beside the target before
			// the game restarts at phase 0.
			onExit();
			setPhase(0);
		}
		if (command == CommandBar.playCommand) {
			// Only phase 2 offers Play, so this moves from the intro into the round.
			setPhase(phase + 1);
		}
	}

	public void onMenuItem(int code) {
		switch (code) {
			case 1: {
				onCommand(CommandBar.exitCommand);
				break;
			}
		}
	}

	public void onExit() {
		camera.cameraState = 1;
		updateCamera();
	}

	public void tick(int delta) {
		GameSession.level.selector.hovered = target;
		if (timer > 0) {
			timer -= delta;
			if (timer <= 0) {
				setPhase(phase + 1);
			}
			// tick once per second during the last ten seconds
			int sec = timer / 1000;
			if (sec <= 10 && lastSecond != sec) {
				GameSession.soundPlayer.playSound(24);
			}
			lastSecond = sec;
		}
		switch (phase) {
			case 2: {
				maybeSpawnEffect();
				break;
			}
			case 3: {
				onTick(delta);
				break;
			}
			case 4:
			case 5: {
				// The dialog survives from phase 4 into phase 5, so the score is added to the game
				// state once per round; restart clears it.
				if (dialog == null) {
					dialog = new MessageBox(
						Texts.getText(1, 0)
						+ "|$"
						+ score,
						0, 0, 80, GameView.viewHeight - 8,
						0,
						true, true, true, true
					);

					dialog.showBorder = false;
					Main.gameState.addScore(score);
				}
				break;
			}
			case 6: {
				maybeSpawnEffect();
				break;
			}
		}
		camera.update(delta);
		// Reapplied after every camera update: state 5 for level 2, otherwise 4.
		camera.cameraState = (level == 2) ? 5 : 4;
	}

	public void maybeSpawnEffect() {
		if (RenderUtil.randomUpTo(1000) > 900) {
			Actor spark = new Actor(44, 7, (camera.cameraX >> 16) + RenderUtil.randomUpTo(GameView.viewWidth),
			                        (camera.cameraY >> 16) + RenderUtil.randomUpTo(GameView.viewHeight));
			GameSession.level.addActor(spark);
		}
	}

	public void paint(Graphics g) {
		g.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);

		int x = -camera.cameraX >> 16,
			y = -camera.cameraY >> 16;

		layers.paint(g, 0, 0);

		if (showSprites) {
			spriteCount = 0;

			spriteCount = GameSession.actorList.collect(camera.mapIndex, sprites, spriteCount);
			spriteCount = GameSession.level.collectActors(7, sprites, spriteCount);
			GameSession.level.selector.sort(sprites, 0, spriteCount - 1);

			for (int count = 0; count < spriteCount; ++count) {
				sprites[count].paint(g, x, y);
			}
		} else {
			// Level 2 draws the actors before the pet so the pet is on top, and shows the pet only
			// during the round.
			if (level == 2) {
				GameSession.level.drawActors(g, 7, x, y);

				if (phase == 3) {
					GameSession.level.currentPet.paint(g, x, y);
				}
			} else {
				GameSession.level.currentPet.paint(g, x, y);
				GameSession.level.drawActors(g, 7, x, y);
			}
		}
		GameSession.level.drawOverlayActors(g, camera.mapIndex, x, y);

		int shiverX = 0,
			shiverY = 0;

		switch (phase) {
			case 0: {
				drawFrame(g, level + 1, true);
				break;
			}
			// No break: phase 1 shakes by randomUpTo(4) minus 2 in each axis and then shares phase
			// 2's full-frame drawing.
			case 1: {
				shiverX = RenderUtil.randomUpTo(4) - 2;
				shiverY = RenderUtil.randomUpTo(4) - 2;
				g.translate(shiverX, shiverY);
			}
			case 2: {
				drawFrame(g, level + 1, false);
				break;
			}
			case 3: {
				drawOverlay(g);
				if (timer >= 0) {
					RenderUtil.drawDigits(g, score, 2, 1, false, true, false, 0);
					RenderUtil.drawTimer(g, timer, true, false);
				}
				break;
			}
			case 4: {
				drawFrame(g, 0, true);
				break;
			}
			case 5: {
				// No break: phase 5 shakes, then shares phase 6's drawing, which needs dialog; it
				// is built in tick for phases 4 and 5.
				shiverX = RenderUtil.randomUpTo(4) - 2;
				shiverY = RenderUtil.randomUpTo(4) - 2;
				g.translate(shiverX, shiverY);
			}
			case 6: {
				drawFrame(g, 0, false);
				dialog.setPosition((GameView.rawWidth >> 1) + shiverX, (GameView.rawHeight >> 1) + shiverY);
				dialog.paint(g);
				break;
			}
		}
		// Undoes whichever shake was applied; both offsets stay 0 in the phases that do not shake.
		g.translate(-shiverX, -shiverY);
	}

	/**
	 * Draws the 96x96 frame from the given column of the sheet. When partial, it draws four corner
	 * pieces sized from the timer.
	 */
	private void drawFrame(Graphics g, int column, boolean partial) {
		if (spriteSheet == null) {
			return;
		}
		// Phases 4 to 6 pass column 0, so only a negative column is skipped.
		if (column < 0) {
			return;
		}
		int srcY = 0;
		int width = 96;
		int height = width;
		int offsetX = width >> 1,
			offsetY = height >> 1;
		if (!partial) {
			g.drawRegion(spriteSheet,
			             column * width, srcY,
			             width, height,
			             0,
			             GameView.centerX - offsetX, GameView.centerY - offsetY,
			             Graphics.TOP | Graphics.LEFT
			            );
			return;
		}
		// the frame's four quarters grow towards the centre as the timer runs down
		int lerpX = offsetX - (FixedMath.mulFix(MiniGameScreen.pixelsPerMsX, timer << 16) >> 16);
		int lerpY = offsetY - (FixedMath.mulFix(MiniGameScreen.pixelsPerMsY, timer << 16) >> 16);
		g.drawRegion(spriteSheet,
		             column * width, srcY,
		             lerpX, lerpY,
		             0,
		             GameView.centerX - lerpX, GameView.centerY - lerpY,
		             Graphics.TOP | Graphics.LEFT
		            );
		g.drawRegion(spriteSheet,
		             (column * width + width - lerpX), srcY,
		             lerpX, lerpY,
		             0,
		             GameView.centerX, GameView.centerY - lerpY,
		             Graphics.TOP | Graphics.LEFT
		            );

		g.drawRegion(spriteSheet,
		             column * width, srcY + height - lerpY,
		             lerpX, lerpY,
		             0,
		             GameView.centerX - lerpX, GameView.centerY,
		             Graphics.TOP | Graphics.LEFT
		            );

		g.drawRegion(spriteSheet,
		             (column * width) + width - lerpX, srcY + height - lerpY,
		             lerpX, lerpY,
		             0,
		             GameView.centerX, GameView.centerY,
		             Graphics.TOP | Graphics.LEFT
		            );
	}

	public void onResume() {
	}

	public void updateCamera() {
		// Moves the pet, not the camera, to a free cell found from the target's pixel position in
		// this map.
		Vec2 playerPoint = MapLayer.findFreeCell(new Vec2(target.pixelX, target.pixelY), this.camera.mapIndex);
		GameSession.level.currentPet.teleportTo(0, playerPoint.posX, playerPoint.posY);
	}

	public void initParticles() {
		GameSession.level.refreshActors();
		// The target is added back to the level's blocks after refreshActors.
		GameSession.level.addBlock(target);

		particles = new Actor[12];
		for (int p = 0; p < particles.length; ++p) {
			// Starts off screen and inactive; spawnBurst picks slots by this flag.
			particles[p] = new Actor(19, 7, -100, -100);
			particles[p].active = false;
			GameSession.level.addActor(particles[p]);
		}
	}

	public void setPhase(int idx) {
		phase = idx;
		if (phase == 3) {
			timer = roundDurations[level];
		} else {
			timer = timeLimits[idx];
		}
		SwingController.player.elapsed = 0;
		// Runs before the phase switch, so the particle pool built by restart for phase 3 lasts
		// until the next setPhase.
		GameSession.level.removeActorsOfKind(7);
		switch (idx) {
			case 0: {
				loadImage();
				GameSession.soundPlayer.playSound(23);
				break;
			}
			case 3: {
				// Dropping the sheet makes drawFrame return early for the rest of the round.
				unloadImage();
				updateCamera();
				restart();
				break;
			}
			case 4: {
				loadImage();
				GameSession.soundPlayer.playSound(23);
				GameSession.level.currentPet.handleEvent(17, null, null, 0, 0);
				if (Main.canvas.currentMenu != null) {
					Main.canvas.currentMenu.restoreCommands();
				}
				break;
			}
		}
		// Runs after every phase change so the bar always matches commandMatrix for the new phase.
		addCommands(Main.canvas.commands);
	}

	public void unloadImage() {
		spriteSheet = null;
	}

	public void loadImage() {
		if (spriteSheet == null) {
			spriteSheet = GameSession.resources.loadImage("miniGame");
		}
	}

	/**
	 * Called on every paint in phase 3; empty here.
	 */
	public void drawOverlay(Graphics g) {
	}

	/**
	 * Called on every tick in phase 3; empty here.
	 */
	public void onTick(int delta) {
	}

	public void petReact(boolean withSound) {
		GameSession.level.currentPet.handleEvent(11, null, null, -1, ((withSound) ? 1 : 0));
	}

	public void spawnBurst(int x, int y, int count, int delay, int type) {
		// When the draw exceeds 800 the pet event is flagged for sound; otherwise this screen
		// plays sound 13 itself.
		boolean	petVoiced = RenderUtil.randomUpTo(1000) > 800;
		if (!petVoiced) {
			GameSession.soundPlayer.playSound(13);
		}
		GameSession.level.currentPet.handleEvent(11, null, null, count, ((petVoiced) ? 1 : 0));
		// launch each particle from the first free slot of the pool
		for (int a = 0; a < count; ++a) {
			// The inner break leaves after the first particle whose active flag is false, so each
			// outer pass launches at most one particle and does nothing when no slot is inactive.
			for (int p = 0; p < particles.length; ++p) {
				if (!particles[p].active) {
					Actor particle = particles[p];
					particle.refresh();
					particle.placeAt(x, y);
					particle.delay = delay;
					particle.animTime = 0;
					int ang = RenderUtil.randomUpTo(60) + 10;
					switch (type) {
						case 0: {
							ang = RenderUtil.randomUpTo(100) > 50 ? ang : -ang;
							break;
						}
						case 2: {
							ang = -ang;
							break;
						}
						default: {
							break;
						}
					}
					// The offset is 10 plus randomUpTo(60) around 90; with an offset of 30, type 2
					// gives 60 and other non-zero types give 120.
					particle.driftAngle = RenderUtil.wrapAngle(90 + ang);
					// 65536000 is 1000 << 16, so the speed is (r + 70) / 1000 in 16.16; r of 30
					// gives 0.1, or 6553.
					particle.driftSpeed = FixedMath.divFix((RenderUtil.randomUpTo(100) + 70) << 16, 65536000);
					break;
				}
			}
		}
	}
}
