/*
 * A shop screen for pet parts in which the slot picks a price range from ITEM_RANGES. The
 * constructor places the pet and sends event 4 with that range. In state 2, tick lets up and down
 * cycle matching parts with events 3 and 4 and runs the arrow flash timers. paintInfo shows the
 * part name, its price and the two arrows. Buy charges the score and sends event 5. Slot 6 toggles
 * instead, offering wear (event 5) or take off (event 6) by isFull, and leaving sends event 7.
 */
package unnamed;

import game.Main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class PlanetScreen extends ShopScreen
{
	// Range passed to the pet's item queries, per slot
	public static final int[][] ITEM_RANGES =
	{ null, null,
	{ 400, 99999 },
	{ 0, 399 }, null, null,
	{ -1, -1 } };

	// --- Fields ---
	public Pet pet = GameSession.level.currentPet;
	/**
	 * True only for slot 6, which replaces buy with wear or take off.
	 */
	public boolean toggleMode;
	public int slot;
	/**
	 * Copied from ITEM_RANGES in the constructor. Only slots 2, 3 and 6 have rows, so the
	 * constructor requires one of those.
	 */
	public int rangeMin;
	public int rangeMax;
	/**
	 * Countdowns in milliseconds set to 250 after a step. While positive, that arrow blinks
	 * instead of staying steady.
	 */
	public int upFlash;
	public int downFlash;

	public PlanetScreen(int slot)
	{
		super(slot, 2, true, true);
		this.slot = slot;
		this.toggleMode = slot == 6;
		this.rangeMin = ITEM_RANGES[slot][0];
		this.rangeMax = ITEM_RANGES[slot][1];
		// The pet is centred minus 16 at y 136, or y 120 in slot 6. A view width of 240 gives x
		// 104.
		this.pet.teleportTo(slot, (GameView.viewWidth >> 1) - 16, 136 + (slot == 6 ? -16 : 0));
		GameView.phase = 1;
		this.pet.handleEvent(4, null, null, this.rangeMin, this.rangeMax);
	}

	public void tick(int delta)
	{
		super.tick(delta);
		switch (this.state)
		{
			// Nothing happens until the pet has a part, and cycling needs more than one match. Up
			// sends event 3 and down goes through selectNext with event 4, and both rebuild the
			// commands. The action key runs whatever sits in command position 1. The flash timers
			// count down only in this state.
			case 2:
			{
				if (!GameSession.level.currentPet.hasPart())
				{
					return;
				}
				int count = GameSession.level.currentPet.countMatchingSlots(this.rangeMin, this.rangeMax);
				if (count > 1 && GameView.upHeld)
				{
					this.pet.handleEvent(3, null, null, this.rangeMin, this.rangeMax);
					this.downFlash = 0;
					this.upFlash = 250;
					addCommands(Main.canvas.commands);
					Main.canvas.hints.markStateDone();
				}
				if (count > 1 && GameView.downHeld)
				{
					selectNext();
				}
				if (GameView.actionPressed && Main.canvas.commands.commands[1] != null)
				{
					onCommand(Main.canvas.commands.commands[1]);
				}
				if (this.upFlash > 0)
				{
					this.upFlash -= delta;
				}
				if (this.downFlash > 0)
				{
					this.downFlash -= delta;
				}
				break;
			}
			// On map 6 the focused block is activated again. The cast requires the focus to be a
			// Block.
			case 5:
			{
				Block block = (Block) GameSession.levelCache.focus;
				GameSession.level.redraw();
				if (this.map.mapIndex == 6)
				{
					block.activate();
				}
				break;
			}
			default:
				break;
		}
	}

	public void selectNext()
	{
		this.pet.handleEvent(4, null, null, this.rangeMin, this.rangeMax);
		this.upFlash = 0;
		this.downFlash = 250;
		addCommands(Main.canvas.commands);
		Main.canvas.hints.markStateDone();
	}

	public void paintInfo(Graphics g)
	{
		if (!GameSession.level.currentPet.hasPart())
		{
			this.infoLabel.drawText(g, Texts.getText(2, 6));
			super.paintInfo(g);
			return;
		}
		this.infoLabel.drawText(g, this.pet.getPartName() + " - " + RenderUtil.dollarChar + this.pet.getPartPrice());
		super.paintInfo(g);
		if (this.state != 2)
		{
			return;
		}
		if (GameSession.level.currentPet.countMatchingSlots(this.rangeMin, this.rangeMax) <= 1)
		{
			return;
		}
		// The arrows appear only in state 2 with more than one match. The up arrow spans midY-16
		// to midY and the down arrow midY+32 to midY+48. blink is on for elapsed % 125 from 76 to
		// 124.
		int x = GameView.viewWidth - 24;
		int midY = GameView.viewHeight >> 1;
		int upY = midY - 16;
		int downY = midY + 48;
		boolean blink = Main.elapsedMillis % 125L > 75L;
		if (this.upFlash <= 0 || this.upFlash > 0 && blink)
		{
			// The arrow is steady unless it is flashing after a press.
			g.drawRegion(GameSession.level.selector.iconSheet, 96, 0, 16, 16, Sprite.TRANS_NONE, x, upY, Graphics.TOP | Graphics.LEFT);
		}
		if (this.downFlash <= 0 || this.downFlash > 0 && blink)
		{
			// This arrow's bottom edge is at midY + 48.
			g.drawRegion(GameSession.level.selector.iconSheet, 96, 16, 16, 16, Sprite.TRANS_NONE, x, downY, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	/**
	 * Extra commands appear only in state 2 with a part present: wear or take off by isFull in
	 * toggle mode, and buy otherwise.
	 */
	public void addCommands(CommandBar commandBar)
	{
		super.addCommands(commandBar);
		if (!GameSession.level.currentPet.hasPart())
		{
			return;
		}
		if (this.state == 2)
		{
			if (this.toggleMode)
			{
				Main.canvas.commands.addCommand(!this.pet.isFull() ? CommandBar.wearCommand : CommandBar.takeOffCommand);
			}
			else
			{
				Main.canvas.commands.addCommand(CommandBar.buyCommand);
			}
		}
	}

	public void onCommand(Command command)
	{
		if (command == CommandBar.wearCommand)
		{
			GameSession.soundPlayer.playSound(9);
			this.pet.handleEvent(5, null, null, -1, -1);
			addCommands(Main.canvas.commands);
			return;
		}
		// When the price exceeds the score, state 6 is entered with nothing charged. With a score
		// of 300 and a price of 400, nothing is bought.
		if (command == CommandBar.buyCommand)
		{
			Main.canvas.hints.markStateDone();
			GameSession.soundPlayer.playSound(9);
			int price = this.pet.getPartPrice();
			if (price > GameSession.score)
			{
				setState(6);
				return;
			}
			Main.gameState.addScore(-price);
			this.pet.handleEvent(5, null, null, -1, -1);
			setState(4);
			return;
		}
		// Unlike wear and buy, take off also falls through to the base handler.
		if (command == CommandBar.takeOffCommand)
		{
			GameSession.soundPlayer.playSound(9);
			this.pet.handleEvent(6, null, null, -1, -1);
			addCommands(Main.canvas.commands);
		}
		super.onCommand(command);
	}

	public Block findCurrent()
	{
		return null;
	}

	/**
	 * Event 7 is sent only while the pet still has a part.
	 */
	public void onExit()
	{
		if (GameSession.level.currentPet.hasPart())
		{
			this.pet.handleEvent(7, null, null, -1, -1);
		}
	}
}
