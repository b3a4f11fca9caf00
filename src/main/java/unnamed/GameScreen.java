/*
 * Shows a screen, built on ShopScreen, where the player sends commands to the current pet with the
 * arrow keys. In state 2, held arrows send pet events, and each one starts a 500 ms cooldown
 * during which that arrow blinks in paintInfo. Select switches the static flipped flag from a
 * two-arrow page to a four-arrow page, and a second select moves to state 4. State 5 leaves for
 * the next screen, or, after back on the first page, ends the game or undoes a temporary pet.
 * initCells can swap in a temporary Pet and keep the current one in savedPlayer until that undo.
 */
package unnamed;

import game.Main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class GameScreen extends ShopScreen {
	public Pet player;
	public static Pet savedPlayer;
	public int petMode;
	public int nextScreen;
	public int cooldownA;
	public int cooldownB;
	public int cooldownC;
	public int cooldownD;
	public boolean quitRequested;
	public static boolean flipped;
	public MessageBox infoPanel;
	public MessageBox bottomPanel;

	public GameScreen(int nextScreen) {
		super(9, 2, false, false);
		player = GameSession.level.currentPet;
		petMode = 9;
		// infoPanel is placed below the player by setPosition a few lines down; bottomPanel is
		// only positioned during paint.
		infoPanel = new MessageBox(0, 0, GameView.rawWidth - 8, GameView.viewHeight - 8, 3, true, true, false, true);
		bottomPanel = new MessageBox(0, 0, (GameView.viewWidth >> 1) + (GameView.viewWidth >> 3), GameView.viewHeight - 8, 3,
				true, false, false, false);
		this.nextScreen = nextScreen;
		infoLabel.showBorder = false;
		player.initSize(petMode, -16);
		infoPanel.setPosition(GameView.centerX, player.getSortY() + 32);
		GameView.phase = 1;
		// Reached from screen 13, the pet name is not refreshed and the screen opens on the
		// flipped page.
		if (GameSession.screenManager.screenId != 13) {
			updateHealth();
		}

		flipped = GameSession.screenManager.screenId == 13;
		player.setMode(petMode);
	}

	public void initCells() {
		// pendingSkip is raised at once, so later calls add no second temporary pet while the same
		// advance is pending.
		if (GameSession.pendingAdvance && !GameSession.pendingSkip) {
			savedPlayer = GameSession.level.currentPet;
			Pet pet = new Pet(0);
			pet.house.copyPositionFrom((Block) GameSession.levelCache.focus);
			ActorList.instance.add(pet);
			player = pet;
			GameSession.facade.setTarget(pet);
			GameSession.pendingSkip = true;
		}

	}

	public void updateHealth() {
		player.name = player.getDisplayName();
	}

	public void tick(int delta) {
		super.tick(delta);
		switch (state) {
			case 2:
				if (!flipped) {
					// Each press starts a 500 ms cooldown for its own arrow and clears the
					// opposite one's, so the opposite arrow stops blinking at once; input.reset
					// restarts the idle hint wait.
					if (GameView.upHeld) {
						player.handleEvent(12, null, null, -1, -1);
						cooldownB = 0;
						cooldownA = 500;
						updateHealth();
						Main.canvas.hints.reset();
						GameSession.soundPlayer.playSound(11);
					}

					if (GameView.downHeld) {
						player.handleEvent(13, null, null, -1, -1);
						cooldownA = 0;
						cooldownB = 500;
						updateHealth();
						Main.canvas.hints.reset();
						GameSession.soundPlayer.playSound(11);
					}
				} else {
					// On the flipped page the events are 18 to 21 and, unlike the first page, the
					// name is not refreshed.
					if (GameView.upHeld) {
						player.handleEvent(18, null, null, -1, -1);
						cooldownB = 0;
						cooldownA = 500;
						Main.canvas.hints.reset();
						GameSession.soundPlayer.playSound(11);
					}

					if (GameView.downHeld) {
						player.handleEvent(19, null, null, -1, -1);
						cooldownA = 0;
						cooldownB = 500;
						Main.canvas.hints.reset();
						GameSession.soundPlayer.playSound(11);
					}

					if (GameView.leftHeld) {
						player.handleEvent(20, null, null, -1, -1);
						cooldownD = 0;
						cooldownC = 500;
						Main.canvas.hints.reset();
						GameSession.soundPlayer.playSound(11);
					}

					if (GameView.rightHeld) {
						player.handleEvent(21, null, null, -1, -1);
						cooldownC = 0;
						cooldownD = 500;
						Main.canvas.hints.reset();
						GameSession.soundPlayer.playSound(11);
					}
				}

				// The action key takes the same path as the select soft key.
				if (GameView.actionPressed) {
					onCommand(CommandBar.selectCommand);
				}

				// Cooldowns may go below zero; paintInfo treats any value of zero or less as
				// steady.
				if (cooldownA > 0) {
					cooldownA -= delta;
				}

				if (cooldownB > 0) {
					cooldownB -= delta;
				}

				if (cooldownC > 0) {
					cooldownC -= delta;
				}

				if (cooldownD > 0) {
					cooldownD -= delta;
				}
				break;
			case 5:
				// quitRequested is raised only by back on the first page. With a pending advance,
				// the temporary pet is removed and the saved one becomes the target again.
				if (quitRequested) {
					if (GameSession.pendingAdvance) {
						GameSession.pendingAdvance = false;
						ActorList.instance.remove(player, false);
						GameSession.facade.setTarget(savedPlayer);
						GameSession.screenManager.changeScreen(1);
						savedPlayer = null;
					} else {
						Main.gameState.endGame(true);
					}
				} else if (nextScreen == 13) {
					// Going back to screen 13 reopens it and queues screen 17 with argument 13 to follow
					// it.
					GameSession.screenManager.ready = false;
					GameSession.screenManager.changeScreen(13);
					GameSession.screenManager.queueScreen(17, new int[] { 13 });
				} else {
					GameSession.screenManager.changeScreen(nextScreen);
				}

				GameSession.soundPlayer.playSound(9);
		}

	}

	public void paintInfo(Graphics graphics) {
		infoLabel.drawText(graphics, Texts.getText(17, !flipped ? 0 : 1));
		int arrowX = GameView.rawWidth - 32;
		int centerX = GameView.centerX;
		int arrowMidY = GameView.centerY - 8;
		int upArrowY = arrowMidY - 32;
		int downArrowY = arrowMidY + 32;
		int leftColumnX = centerX >> 3;
		int rightColumnX = leftColumnX + 16;
		int labelX = leftColumnX + 44;
		// The rows sit 66 pixels above the bottom unless the player's line is higher. Example:
		// viewHeight 320 gives 254; a player sort Y of 200 gives 232, which is used, and the
		// second row lands at 260.
		int firstRowY = GameView.viewHeight - 28 - 28 - 10;
		int playerRowY = player.getSortY() + 32;
		if (playerRowY < firstRowY) {
			firstRowY = playerRowY;
		}

		int secondRowY = firstRowY + 28;
		// True for the last 49 ms of each 125 ms cycle. Example: 1090 ms gives 90, so the arrow is
		// drawn; 1000 gives 0, so it is hidden.
		boolean blink = Main.elapsedMillis % 125L > 75L;
		// In any state but 2, only the heading text is drawn.
		if (state != 2) {
			return;
		}

		if (!flipped) {
			infoPanel.drawText(graphics, player.getDisplayName() + ":|" + player.statusText);
			// An arrow with no active cooldown is always drawn; during a cooldown it shows only in
			// the blink phase.
			if (cooldownA <= 0 || cooldownA > 0 && blink) {
				// Arrows are 16x16 regions of arrowIcon taken from columns 96 and 112, rows 0 and
				// 16.
				graphics.drawRegion(GameSession.level.selector.arrowIcon, 96, 0, 16, 16, Sprite.TRANS_NONE, arrowX, upArrowY, Graphics.TOP | Graphics.LEFT);
			}

			if (cooldownB <= 0 || cooldownB > 0 && blink) {
				graphics.drawRegion(GameSession.level.selector.arrowIcon, 96, 16, 16, 16, Sprite.TRANS_NONE, arrowX, downArrowY, Graphics.BOTTOM | Graphics.LEFT);
			}
		} else {
			if (cooldownA <= 0 || cooldownA > 0 && blink) {
				graphics.drawRegion(GameSession.level.selector.arrowIcon, 96, 0, 16, 16, Sprite.TRANS_NONE, leftColumnX, firstRowY + 9, Graphics.TOP | Graphics.LEFT);
			}

			if (cooldownB <= 0 || cooldownB > 0 && blink) {
				graphics.drawRegion(GameSession.level.selector.arrowIcon, 96, 16, 16, 16, Sprite.TRANS_NONE, rightColumnX, firstRowY + 4, Graphics.TOP | Graphics.LEFT);
			}

			if (cooldownC <= 0 || cooldownC > 0 && blink) {
				graphics.drawRegion(GameSession.level.selector.arrowIcon, 112, 0, 16, 16, Sprite.TRANS_NONE, leftColumnX, secondRowY + 5, Graphics.TOP | Graphics.LEFT);
			}

			if (cooldownD <= 0 || cooldownD > 0 && blink) {
				graphics.drawRegion(GameSession.level.selector.arrowIcon, 112, 16, 16, 16, Sprite.TRANS_NONE, rightColumnX, secondRowY + 4, Graphics.TOP | Graphics.LEFT);
			}

			bottomPanel.setPosition(labelX, firstRowY);
			bottomPanel.drawText(graphics, Texts.getText(17, 2));
			bottomPanel.setPosition(labelX, secondRowY);
			bottomPanel.drawText(graphics, Texts.getText(17, 3));
		}

		GameSession.level.drawOverlayActors(graphics, 9, 0, 0);
	}

	public void addCommands(CommandBar commands) {
		super.addCommands(commands);
		if (state == 2) {
			Main.canvas.commands.addCommand(CommandBar.selectCommand);
			if (!GameSession.acceptHidden) {
				Main.canvas.commands.addCommand(CommandBar.backCommand);
			}
		}

	}

	public void onCommand(Command command) {
		// While a menu is open, every command goes to ShopScreen.
		if (Main.canvas.currentMenu != null) {
			super.onCommand(command);
		} else if (command == CommandBar.selectCommand) {
			// Select on the first page switches to the flipped page and reapplies petMode to the
			// pet; on the flipped page it moves to state 4.
			if (!flipped) {
				flipped = true;
				player.setMode(petMode);
			} else {
				setState(4);
			}
		} else if (command == CommandBar.backCommand) {
			// Back on the flipped page returns to the first page; on the first page it requests a
			// quit and moves to state 4.
			if (flipped) {
				flipped = false;
				player.setMode(petMode);
			} else {
				quitRequested = true;
				setState(4);
			}
		}

	}

	public Block findCurrent() {
		return null;
	}

	public void onExit() {
	}
}
