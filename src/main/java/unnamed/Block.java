/*
 * Describes one placeable map object built from its row in BoardManager.TILE_TABLE, whose flag
 * bits set collision, visibility, frames, action and other behaviour. A framed block keeps two
 * indices: frame is the variant being previewed and lastSelected is the committed one. prevFrame
 * and nextFrame browse the variants and redraw the block on a MapLayer. paintSelected and
 * drawLabel show the price of a preview, and commitSelect charges that price and tells the current
 * pet. activate and getCommand choose the screen change, hint or command from the type, and
 * readFrom and writeTo save and load the state.
 */
package unnamed;

import game.Main;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Block implements Widget
{
	/**
	 * Row index into BoardManager.TILE_TABLE, and the value that activate, getCommand and
	 * playEffect switch on.
	 */
	public int type;

	/**
	 * Index into MapLayer.tileSizes, giving pixels per tile. Size class 0 also draws the label
	 * above the block and falls back to enterCommand.
	 */
	public int sizeClass;

	/**
	 * Tile coordinates. The pixel fields below are derived from them and stay consistent only when
	 * both are set through setPosition.
	 */
	public int tileX;
	public int tileY;
	public int pixelX;
	public int pixelY;
	public int tileWidth;
	public int tileHeight;
	/**
	 * For example, a block 2 tiles wide at a tile size of 16 is 32 pixels wide.
	 */
	public int pixelWidth;
	public int pixelHeight;

	public String title;
	public String subtitle;

	/**
	 * Index into frameData and frameNames. A special framed block starts at -1, meaning no variant
	 * is chosen, which gives a price of 0 and no subtitle.
	 */
	public int frame;
	/**
	 * The committed frame. While the player browses it differs from frame, and that difference
	 * turns on the price label and the budget check.
	 */
	public int lastSelected;
	public String[] frameNames;
	public int frameCount;
	/**
	 * One row per variant. Column 0 is the image id used in the sprite key, column 2 is returned
	 * by getFrameValue and column 8 is the price.
	 */
	public int[][] frameData;

	/**
	 * A single renderer shared by every block's label.
	 */
	public static MessageBox labelRenderer = new MessageBox(4);
	/**
	 * Countdown in milliseconds, set to 250 by each frame step and run down in paintSelected to
	 * drive the arrow blink.
	 */
	public int flashCounter;
	public boolean isHighlighted;
	public boolean isEnabled = true;
	public boolean isMovingRight;
	public boolean isMovingLeft;

	public int cost;
	public boolean isCountable;

	public boolean hasFrames;

	public boolean isNameHidden;
	public boolean isLocked;
	public boolean isActive;
	public boolean isFixed;
	public boolean removed;
	public boolean isVisible;
	public boolean isSpecial;

	public boolean isAction;
	public int[] rawData;
	public boolean isPerformable;

	public boolean hasCollision;

	/**
	 * Reads the TILE_TABLE row: [1] size class, [2] and [3] size in tiles, [4] flag bits, [5]
	 * cost. The flag bits are 1 collision, 2 hidden name, 4 visible, 8 framed, 16 countable, 64
	 * special, 128 action and 256 performable, so flags 9 give a framed block with collision.
	 */
	public Block(int type)
	{
		this.type = type;

		int[] data = BoardManager.TILE_TABLE[type];

		this.sizeClass = data[1];
		this.tileWidth = data[2];
		this.tileHeight = data[3];
		this.hasCollision = (data[4] & 1) != 0;
		this.isVisible = (data[4] & 4) != 0;
		this.isSpecial = (data[4] & 64) != 0;
		this.isAction = (data[4] & 128) != 0;
		this.isPerformable = (data[4] & 256) != 0;
		this.isCountable = (data[4] & 16) != 0;
		this.isNameHidden = (data[4] & 2) != 0;

		// Framed variants come from GameSession.level, so a level must be loaded before any framed
		// block is built.
		if ((data[4] & 8) != 0)
		{
			this.hasFrames = true;
			frame = isSpecial ? -1 : 0;
			frameData = GameSession.level.tilesForLevel(type);
			frameNames = GameSession.level.namesForLevel(type);
			frameCount = frameData.length;
		}

		this.title = Texts.getText(12, type);
		this.cost = data[5];
		this.pixelWidth = tileWidth * MapLayer.tileSizes[sizeClass];
		this.pixelHeight = tileHeight * MapLayer.tileSizes[sizeClass];
		// rawData holds its own copy of the row.
		this.rawData = new int[data.length];
		System.arraycopy(data, 0, rawData, 0, data.length);
	}

	public Block(int type, int x, int y)
	{
		this(type);
		setPosition(x, y);
	}

	public void copyPositionFrom(Block other)
	{
		setPosition(other.tileX, other.tileY);
	}

	public void setPosition(int tx, int ty)
	{
		this.tileX = tx;
		this.tileY = ty;
		this.pixelX = tx * MapLayer.tileSizes[this.sizeClass];
		this.pixelY = ty * MapLayer.tileSizes[this.sizeClass];
	}

	/**
	 * Measures from the block's centre to the point (x, y).
	 */
	public int distanceTo(int x, int y)
	{
		int cx = this.pixelX + (this.pixelWidth >> 1) - x;
		int cy = this.pixelY + (this.pixelHeight >> 1) - y;
		return Math.abs(RenderUtil.distance(cx, cy));
	}

	public void paint(Graphics g, int offsetX, int offsetY)
	{
	}

	/**
	 * flashCounter drops by the frame delta. Once it falls below zero it is clamped to 0 and both
	 * movement flags are cleared. While it is positive, blink is on when counter % 125 > 75, so a
	 * counter of 210 blinks and 200 does not. After a step right the left flag is set steadily and
	 * the right flag follows the blink, and at rest both flags are set.
	 */
	public void paintSelected(Graphics g, int offsetX, int offsetY, boolean selected)
	{
		boolean blink = false;
		if (isHighlighted && this.flashCounter > 0)
		{
			this.flashCounter -= Main.frameDelta;

			if (this.flashCounter < 0)
			{
				this.flashCounter = 0;
				isMovingLeft = false;
				isMovingRight = false;
			}
			else
			{
				int phase = this.flashCounter % 125;
				blink = phase > 75;
			}
		}

		int x = this.pixelX + offsetX;
		int y = this.pixelY + offsetY;
		boolean leftBlocked = isHighlighted && (isMovingRight || this.flashCounter == 0 || (isMovingLeft && blink));
		boolean rightBlocked = isHighlighted && (isMovingLeft || this.flashCounter == 0 || (isMovingRight && blink));

		boolean noFunds = isOverBudget();

		GameSession.level.selector.drawBlock(g, x, y, this.pixelWidth, this.pixelHeight, selected, leftBlocked, rightBlocked, noFunds);

		// The label is centred horizontally, 4 pixels above the block.
		int lx = this.pixelX + offsetX + (this.pixelWidth >> 1);
		int ly = this.pixelY + offsetY - 4;
		drawLabel(g, lx, ly);
	}

	/**
	 * Picks one message. A locked block shows price and subtitle. A highlighted block shows price
	 * and subtitle only while previewing an uncommitted frame, and text 11,1 otherwise. Any other
	 * block shows its title unless the name is hidden, with text 11,2 before it when a special
	 * block has no variant. With no message nothing is drawn. A nonzero size class asks for the
	 * label below, at 16 pixels past the block's height.
	 */
	public void drawLabel(Graphics g, int x, int y)
	{
		String msg = null;

		if (isLocked)
		{
			msg = "" + RenderUtil.dollarChar + getPrice() + " - " + subtitle;
		}
		else if (isHighlighted)
		{
			if (frame != lastSelected)
			{
				msg = "" + RenderUtil.dollarChar + getPrice() + " - " + subtitle;
			}
			else
			{
				msg = Texts.getText(11, 1);
			}
		}
		else if (!isNameHidden && title != null)
		{
			if (isSpecial && this.frame == -1)
			{
				msg = Texts.getText(11, 2) + " " + title;
			}
			else
			{
				msg = title;
			}
		}

		if (msg == null)
		{
			return;
		}

		boolean below = sizeClass != 0;
		labelRenderer.drawTooltip(g, msg, x, y, y + this.pixelHeight + 16, below);
	}

	// Bounding box overlap test against a rectangle given by its corners.
	public boolean isInRect(int x1, int y1, int x2, int y2)
	{
		return this.pixelX + this.pixelWidth >= x1 && this.pixelX <= x2 && this.pixelY + this.pixelHeight >= y1 && this.pixelY <= y2;
	}

	public int getCenterX()
	{
		return this.pixelX + (this.pixelWidth >> 1);
	}

	public int getCenterY()
	{
		return this.pixelY + (this.pixelHeight >> 1);
	}

	/**
	 * Depth sorting uses the top edge, not the centre.
	 */
	public int getSortY()
	{
		return this.pixelY;
	}

	public int getLayer()
	{
		return 1;
	}

	public void onReset()
	{
	}

	public boolean isActive()
	{
		return isEnabled;
	}

	/**
	 * On screen 1 this block becomes the focus before anything else. Cases that return skip the
	 * sound at the end. Cases that break, and type 0 when fewer than two actors exist, fall
	 * through to it, where action blocks other than type 24 stay silent.
	 */
	public void activate()
	{
		if (GameSession.screenManager.screenId == 1)
		{
			GameSession.levelCache.focus = this;
		}

		switch (type)
		{
			case 44:
			case 45:
			case 46:
			case 47:
				Main.canvas.hints.openHint(13);
				break;

			case 25:
				if (GameSession.level.currentPet.busy)
				{
					Main.canvas.hints.openHint(8);
					return;
				}
				GameSession.screenManager.changeScreen(7);
				return;

			case 10:
				GameSession.screenManager.changeScreen(12);
				GameSession.level.currentPet.setMode(8);
				break;

			// If the pet is not busy the level is only redrawn. Otherwise the screen switches to
			// actor 0, or hint 9 opens when no such actor exists.
			case 22:
				if (!GameSession.level.currentPet.busy)
				{
					GameSession.level.redraw();
					return;
				}
				if (GameSession.actorList.countType(0) == 0)
				{
					Main.canvas.hints.openHint(9);
					return;
				}
				GameSession.screenManager.changeScreen(1);
				GameSession.facade.setTarget(GameSession.actorList.find(0));
				Main.canvas.hints.openHint(10);
				break;

			case 5:
				GameSession.screenManager.changeScreen(3);
				return;

			case 6:
				GameSession.screenManager.changeScreen(8);
				return;

			case 7:
				GameSession.screenManager.changeScreen(9);
				return;

			case 8:
				GameSession.screenManager.changeScreen(10);
				return;

			case 9:
				GameSession.screenManager.changeScreen(11);
				return;

			case 4:
				GameSession.screenManager.changeScreen(4);
				return;

			case 3:
				GameSession.screenManager.changeScreen(6);
				return;

			case 2:
				GameSession.screenManager.changeScreen(5);
				return;

			// Sets pendingAdvance, which NameEntryScreen reads on select. The screen change gets
			// argument 13 and screen 1 is queued after it.
			case 0:
				if (ActorList.instance.size() < 2)
				{
					GameSession.pendingAdvance = true;
					GameSession.pendingSkip = false;
					GameSession.screenManager.changeScreen(17, new int[]
					{ 13 });
					GameSession.screenManager.queueScreen(1);
				}
				else
				{
					Main.canvas.hints.openHint(14);
					break;
				}
		}

		if (isAction)
		{
			if (type != 24)
			{
				return;
			}
		}

		GameSession.soundPlayer.playSfx(this, 0);
	}

	public void setFrameState(boolean highlight)
	{
		applyFrameState(highlight, this.frame);
	}

	/**
	 * Makes the given frame the committed one and stops any flashing.
	 */
	public void applyFrameState(boolean highlight, int frame)
	{
		this.frame = frame;
		this.lastSelected = this.frame;
		this.flashCounter = 0;
		this.isHighlighted = highlight;
	}

	/**
	 * Drops the preview by restoring the committed frame and redrawing it.
	 */
	public void revertToSaved(MapLayer tiles)
	{
		this.frame = lastSelected;
		drawOn(tiles);
		updateSubtitle();
	}

	// This will cycle over the array backward.
	public void prevFrame(MapLayer tiles)
	{
		// Wraps backward, so with four frames 0 goes to 3. A special block at -1 also lands on the
		// last frame.
		this.frame -= 1;

		if (this.frame < 0)
		{
			this.frame = this.frameCount - 1;
		}

		drawOn(tiles);
		updateSubtitle();
		this.flashCounter = 250;
		isMovingLeft = true;
		isMovingRight = false;
	}

	// This will cycle over the array forward.
	public void nextFrame(MapLayer tiles)
	{
		// Wraps forward, so with four frames 3 goes to 0. A special block at -1 goes to 0. The 250
		// ms flash covers two blink cycles of 125.
		this.frame += 1;

		if (this.frame == this.frameCount)
		{
			this.frame = 0;
		}

		drawOn(tiles);
		this.updateSubtitle();
		this.flashCounter = 250;
		this.isMovingRight = true;
		this.isMovingLeft = false;
	}

	public void setFrame(int frame)
	{
		this.frame = frame;
		this.updateSubtitle();
	}

	/**
	 * With force the new frame is also committed, so the price label and budget check stop
	 * applying to it.
	 */
	public void setFrameWith(int frame, MapLayer tiles, boolean force)
	{
		this.frame = frame;

		if (force)
		{
			this.lastSelected = this.frame;
		}

		this.drawOn(tiles);
		this.updateSubtitle();
	}

	public void drawOn(MapLayer tiles)
	{
		tiles.drawObjectTiles(this);
	}

	/**
	 * Requires a framed block with frame of 0 or more.
	 */
	public int getFrameValue()
	{
		return this.frameData[this.frame][2];
	}

	public int getFrame()
	{
		return this.frame;
	}

	/**
	 * The committed frame of a framed block is never over budget. Every other case compares
	 * getPrice against GameSession.score.
	 */
	public boolean isOverBudget()
	{
		if (!this.hasFrames || this.frame != this.lastSelected)
		{
			int price = getPrice();

			if (price > GameSession.score)
			{
				return true;
			}
		}
		else
		{
			return false;
		}

		return false;
	}

	public boolean isSelectedFrame()
	{
		return (this.frame == this.lastSelected);
	}

	private void updateSubtitle()
	{
		if (!this.hasFrames || this.frame <= -1)
		{
			this.subtitle = null;
			return;
		}
		this.subtitle = this.frameNames[this.frame];
	}

	/**
	 * A framed block is priced by column 8 of its current frame, or 0 at -1. An unframed block
	 * uses its table cost.
	 */
	public int getPrice()
	{
		if (this.hasFrames)
		{
			if (this.frame <= -1)
			{
				return 0;
			}
			return this.frameData[this.frame][8];
		}
		return this.cost;
	}

	public void setActive(boolean val, Pet pet)
	{
		if (this.isActive == val)
		{
			return;
		}

		this.isActive = val;

		// isActive changes even when the pet's house is not attached; only the redraw and
		// effect are skipped.
		if (!pet.house.dirty)
		{
			return;
		}

		// Redraws on levelCache.level and commits the current frame.
		setFrameWith(this.frame, GameSession.levelCache.level, true);
		playEffect();
	}

	/**
	 * Same as setActive but draws on the given layer, and clears the layer's images after the
	 * redraw.
	 */
	public void setActiveOn(boolean val, MapLayer tiles)
	{
		if (this.isActive == val)
		{
			return;
		}

		this.isActive = val;
		setFrameWith(this.frame, tiles, true);
		playEffect();
		tiles.clearImages();
	}

	/**
	 * With force, choosing the already committed frame costs nothing, and a paid choice becomes
	 * committed. Without force, the price is always charged and lastSelected stays unchanged. Type
	 * 43 plays sound 23 instead of the block's effect.
	 */
	public void commitSelect(boolean force)
	{
		if (force && this.lastSelected == this.frame)
		{
			return;
		}

		if (type == 43)
		{
			GameSession.soundPlayer.playSound(23);
		}
		else
		{
			GameSession.soundPlayer.playSfx(this, 1);
		}

		// Subtract the price.
		Main.gameState.addScore(-this.getPrice());
		GameSession.level.currentPet.handleEvent(0, this, null, -1, -1);

		if (force)
		{
			this.lastSelected = this.frame;
		}
	}

	/**
	 * The sprite key is "object_" + type, then "a" when active, then "_" + the image id. Type 12,
	 * active, with image id 3 gives "object_12a_3". The sheet is cropped to the row for the
	 * current frame at pixelHeight * frame and scaled to width by height.
	 */
	public Image buildImage(int width, int height)
	{
		int frameIndex = getFrame();
		String spriteKey = "object_" + this.type + (isActive ? "a" : "") + "_" + this.frameData[frameIndex][0];
		Image sheet = GameSession.resources.loadImage(spriteKey, this.frameData[frameIndex][0], 100, false);
		return RenderUtil.scaleImage(sheet, 0, this.pixelHeight * frameIndex, this.pixelWidth, this.pixelHeight, width, height, false);
	}

	/**
	 * The sprite carries this block's current price and a back reference to the block.
	 */
	public Actor createSprite(int x, int y, int actorState)
	{
		Actor result;

		// States 38 to 41 use the plain actor constructor and get the image set afterwards.
		if (actorState >= 38 && actorState <= 41)
		{
			result = new Actor(actorState, 0, x, y);
			result.image = buildImage(16, 16);
		}
		else
		{
			result = new Actor(buildImage(16, 16), actorState, 0, x, y, this.title);
		}

		result.price = getPrice();
		result.sourceBlock = this;
		return result;
	}

	/**
	 * Fixed types are checked first, so type 24 never reaches the action branch and returns null
	 * while the pet goes to bed. Action blocks choose between two commands by isActive. Otherwise
	 * screens 3 to 6 offer buy, size class 0 offers enter, and all else gets no command.
	 */
	public Command getCommand()
	{
		switch (type)
		{
			case 25:
				return CommandBar.enterCommand;

			case 0:
				return CommandBar.adoptCommand;

			case 22:
				return CommandBar.exitAltCommand;

			case 24:
				if (GameSession.level.currentPet.busy)
				{
					return CommandBar.wakeUpCommand;
				}

				if (!GameSession.level.currentPet.isGoingToBed())
				{
					return CommandBar.useCommand;
				}
				return null;
		}

		if (isAction)
		{
			switch (type)
			{
				case 31:
					return isActive ? CommandBar.stopCommand : CommandBar.watchCommand;

				case 29:
					return isActive ? CommandBar.darkCommand : CommandBar.lightCommand;

				case 35:
				case 36:
					return isActive ? CommandBar.closeCommand : CommandBar.openCommand;

				default:
					return isActive ? CommandBar.turnOffCommand : CommandBar.turnOnCommand;
			}
		}

		int id = GameSession.screenManager.screenId;
		// Screens 3 to 6 always offer buyCommand.
		if (id >= 3 && id <= 6)
		{
			return CommandBar.buyCommand;
		}

		if (sizeClass == 0)
		{
			return CommandBar.enterCommand;
		}

		return null;
	}

	public boolean hasCollision()
	{
		return hasCollision;
	}

	/**
	 * Type 22 plays sound 1 only when it has become active. Type 24 plays sound 12. Every other
	 * type plays its effect 2.
	 */
	public void playEffect()
	{
		switch (type)
		{
			case 22:
				if (this.isActive)
				{
					GameSession.soundPlayer.playSound(1);
				}
				return;

			case 24:
				GameSession.soundPlayer.playSound(12);
				return;
		}

		GameSession.soundPlayer.playSfx(this, 2);
	}

	public static Block readFrom(DataInputStream stream) throws Exception
	{
		// Must read the same order writeTo writes: type, isActive, tileX, tileY, frame. Java
		// evaluates arguments left to right, so x is read before y. lastSelected is not stored: the
		// saved frame is the one bought.
		Block block = new Block(stream.readInt());
		block.isActive = stream.readBoolean();
		block.setPosition(stream.readInt(), stream.readInt());
		// setFrame refreshes the subtitle but draws nothing. Callers redraw the block on a layer
		// themselves.
		block.setFrame(stream.readInt());
		block.lastSelected = block.frame;
		return block;
	}

	/**
	 * Each block takes four ints and one boolean, 17 bytes in DataOutputStream format.
	 */
	public void writeTo(DataOutputStream stream) throws Exception
	{
		stream.writeInt(this.type);
		stream.writeBoolean(this.isActive);
		stream.writeInt(this.tileX);
		stream.writeInt(this.tileY);
		stream.writeInt(this.frame);
	}
}
