package unnamed;

import game.Main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class NameEntryScreen implements Screen
{
	// --- Layout Constants ---
	private static final int labelX = GameView.centerX;
	/**
	 * Left edge of the eight character cells: 8 cells of 16 px span 128 px, so the row starts 64
	 * px left of centre; paint() takes the extra 3 back off.
	 */
	private static final int charStartX = GameView.centerX - 64 + 3;
	private static final int charY = GameView.centerY;

	// --- Name State ---
	private int selectedIndex = 0;
	private char[] nameChars;

	// --- Animation Timers ---
	private int flashTimer;       // Counts down after up/down press: the pressed arrow blinks fast
	private int blinkTimer;       // Counts up: drives 50% on/off blink
	/**
	 * Starts at 500 so scrollOffset begins at viewWidth / 2 and shrinks to 0 as the characters
	 * slide in.
	 */
	private int slideInTimer = 500;  // Counts down on load: the characters slide in
	private int scrollOffset;     // Pixel offset for name text scroll during the slide-in
	/**
	 * 65536000 is 1000 << 16, so in 16.16 fixed point this is viewWidth / 1000 pixels per unit of
	 * slideInTimer.
	 */
	private static final int fixedStep = FixedMath.divFix(GameView.viewWidth << 16, 65536000);

	private boolean lastPressedUp;
	private boolean petAdded;

	// --- Assets ---
	private Image arrowsImage;
	private String nameText;

	private Actor cellFrame;
	private Actor selectedCellFrame;

	private MessageBox panel = new MessageBox(Texts.getText(13, 0), GameView.centerX, 0, GameView.viewWidth - 8, GameView.viewHeight - 8, 3, false, true, false, true);

	public NameEntryScreen()
	{
		// The pet is rebuilt from the pending input coordinates, which are then cleared so it is
		// added only once; petAdded also hides the Exit command.
		if (GameSession.restoreNeeded)
		{
			Pet pet = new Pet(Main.canvas.hints.firstPet, Main.canvas.hints.secondPet);
			pet.house.copyPositionFrom((Block) GameSession.levelCache.focus);
			GameSession.actorList.add(pet);
			GameSession.facade.setTarget(pet);
			this.petAdded = true;
			GameSession.restoreNeeded = false;
			Main.canvas.hints.firstPet = null;
			Main.canvas.hints.secondPet = null;
		}

		// Pad the lowercase name to 8 characters
		String name = GameSession.level.currentPet.name.toLowerCase();
		// Guarantees at least 8 slots; a longer name keeps its extra characters, but only the
		// first 8 are shown and saved.
		while (name.length() < 8)
		{
			name += " ";
		}

		this.nameChars = name.toCharArray();

		this.nameText = buildName();

		cellFrame = new Actor(33, 0, 0, 0);
		selectedCellFrame = new Actor(34, 0, 0, 0);

		this.arrowsImage = GameSession.resources.loadImage("menuArrows");

		GameView.phase = 1;
		Main.canvas.commands.dirty = true;
		this.panel.setPosition(GameView.centerX, GameView.centerY - 24 - this.panel.contentHeight);
	}

	public void addCommands(CommandBar commandBar)
	{
		commandBar.addCommand(CommandBar.selectCommand);
		if (!this.petAdded)
		{
			commandBar.addCommand(CommandBar.exitCommand);
		}
	}

	public void onCommand(Command cmd)
	{
		GameSession.soundPlayer.playSound(9);
		if (cmd == CommandBar.selectCommand)
		{
			// Select stores the edited name and saves; Exit leaves without storing it.
			GameSession.level.currentPet.name = this.getName();
			SaveableEntity house = GameSession.level.currentPet.house;
			house.buildName();
			GameSession.levelCache.focus = house;
			GameSession.paused = false;
			if (GameSession.loading)
			{
				Main.gameState.postLoad();
			}
			else if (GameSession.pendingAdvance)
			{
				GameSession.pendingAdvance = false;
				house.activate();
				GameScreen.savedPlayer = null;
			}
			else
			{
				Main.gameState.screenManager.restoreScreen();
			}
			Main.instance.saveGame();
			return;
		}
		if (cmd == CommandBar.exitCommand)
		{
			if (Main.gameState.screenManager.previousScreenId == 17)
			{
				Main.gameState.screenManager.ready = false;
			}
			Main.gameState.screenManager.restoreScreen();
			return;
		}
	}

	public void onMenuItem(int keyCode)
	{
	}

	public void tick(int delta)
	{
		// Advance timers
		this.blinkTimer += delta;
		if (this.flashTimer > 0)
		{
			this.flashTimer -= delta;
		}

		// Slide-in offset decay
		this.scrollOffset = 0;
		if (this.slideInTimer > 0)
		{
			this.slideInTimer -= delta;
			if (this.slideInTimer > 0)
			{
				// Example: viewWidth 240, slideInTimer 250 gives 240 * 250 / 1000 = 60 px of offset.
				this.scrollOffset = FixedMath.mulFix(fixedStep, this.slideInTimer << 16) >> 16;
			}
		}

		this.cellFrame.update(delta);
		this.selectedCellFrame.update(delta);

		if (GameView.anyDirection)
		{
			Main.canvas.hints.markStateDone();
		}

		if (GameView.leftHeld)
		{
			if (this.selectedIndex > 0)
			{
				this.selectedIndex--;
				// Moving to another cell ends the fast blink, so the new cell starts with the slow
				// blink.
				this.flashTimer = 0;
			}
		}
		else if (GameView.rightHeld)
		{
			if (this.selectedIndex < 7)
			{
				this.selectedIndex++;
				this.flashTimer = 0;
			}
		}
		else if (GameView.upHeld)
		{
			this.flashTimer = 500;

			this.lastPressedUp = true;
			// Up steps backward through a..z then 0..9: from the default character it wraps to '9'
			// (index 61).
			if (this.nameChars[this.selectedIndex] == defaultChar(this.selectedIndex))
			{
				this.nameChars[this.selectedIndex] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789$-+=,./#".charAt(61);
			}
			else
			{
				int idx = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789$-+=,./#".indexOf(this.nameChars[this.selectedIndex]);
				idx--;
				// Indices below 26 are the capitals, so stepping back from 'a' (26) gives the
				// default character. Example: 'b' becomes 'a', 'a' becomes ' ' at positions 1 to
				// 7.
				this.nameChars[this.selectedIndex] = (idx < 0x1A) ? defaultChar(this.selectedIndex) : "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789$-+=,./#".charAt(idx);
			}
			this.nameText = buildName();
			GameSession.soundPlayer.playSound(11);
		}
		else if (GameView.downHeld)
		{
			this.flashTimer = 500;
			this.lastPressedUp = false;
			// Down steps forward: from a blank it starts at 'a' (index 26).
			if (this.nameChars[this.selectedIndex] == ' ')
			{
				this.nameChars[this.selectedIndex] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789$-+=,./#".charAt(26);
			}
			else
			{
				int idx = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789$-+=,./#".indexOf(this.nameChars[this.selectedIndex]);
				idx++;
				// Index 62 is just past '9', so '9' wraps to the default character.
				this.nameChars[selectedIndex] = (idx == 62) ? defaultChar(this.selectedIndex) : "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789$-+=,./#".charAt(idx);
			}
			this.nameText = buildName();
			GameSession.soundPlayer.playSound(11);
		}
	}

	public String getName()
	{
		int end;

		// Drops trailing blanks from the 8-character text. At least one character must be
		// non-blank, or the scan runs past index 0.
		for (end = 7; this.nameText.charAt(end) == ' '; end--)
		{
		}

		return this.nameText.substring(0, end + 1);
	}

	public char defaultChar(int pos)
	{
		// Position 0 cycles through 'a' instead of a blank, so edits never clear the first letter.
		return (pos == 0) ? 'a' : ' ';
	}

	public String buildName()
	{
		// A character is capitalised when it is first or follows something other than a lowercase
		// letter. Example: "bob 2x" becomes "Bob 2X".
		String result = "" + getUpperAt(0);

		for (int i = 1; i < 8; i++)
		{
			if (this.nameChars[i - 1] >= 'a' && this.nameChars[i - 1] <= 'z')
			{
				result += getLowerAt(i);
			}
			else
			{
				result += getUpperAt(i);
			}
		}

		return result;
	}

	public char getUpperAt(int idx)
	{
		char c = this.nameChars[idx];
		if (c >= 'a' && c <= 'z')
		{
			// Upper and lower case ASCII letters are 32 apart.
			c -= 32;
		}
		return c;
	}

	public char getLowerAt(int idx)
	{
		char c = this.nameChars[idx];
		if (c >= 'A' && c <= 'Z')
		{
			c += 32;
		}
		return c;
	}

	public void paint(Graphics g)
	{
		this.panel.paint(g);

		int x = charStartX - this.scrollOffset - 3;
		int y = charY - 3;

		for (int i = 0; i < 8; i++)
		{
			// Selected character once the slide-in is done: show edit arrows
			// Everything else: show normal frame
			if (i == this.selectedIndex && this.slideInTimer <= 0)
			{
				this.selectedCellFrame.paint(g, x, y);

				if (this.arrowsImage != null)
				{
					// Up arrow: slow blink when idle, fast blink after up, hidden after down
					if (this.flashTimer > 0 && !this.lastPressedUp)
					{
						// While the down arrow flashes, the up arrow is hidden and the slow blink
						// restarts, so both arrows resume in phase.
						blinkTimer = 0;
					}
					else if (this.flashTimer > 0 && this.lastPressedUp ? this.flashTimer % 200 < 100 : this.blinkTimer % 700 < 350)
					{
						// The test parses as (flashTimer > 0 && lastPressedUp) ? fast : slow. The
						// fast blink is on 100 of every 200, the slow blink 350 of every 700.
						// The arrow sits above the cell.
						g.drawRegion(this.arrowsImage, 0, 0, 12, 10, Sprite.TRANS_NONE, x + 8, charY - 5, Graphics.BOTTOM | Graphics.HCENTER);
					}

					// Down arrow: slow blink when idle, fast blink after down, hidden after up
					if (this.flashTimer > 0 && this.lastPressedUp)
					{
						blinkTimer = 0;
					}
					else if (this.flashTimer > 0 && !this.lastPressedUp ? this.flashTimer % 200 < 100 : this.blinkTimer % 700 < 350)
					{
						// This arrow hangs below the cell.
						g.drawRegion(this.arrowsImage, 12, 0, 12, 10, Sprite.TRANS_NONE, x + 8, charY + 16, Graphics.TOP | Graphics.HCENTER);
					}
				}
			}
			else
			{
				cellFrame.paint(g, x, y);
			}
			// During the slide-in the cells are drawn closer and further left; the pitch reaches
			// 16 px once scrollOffset is 0.
			x += 16 - this.scrollOffset;
		}
		RenderUtil.drawText(g, this.nameText, labelX + 3, charY, 8 - this.scrollOffset);
	}

	public void onExit()
	{
	}

	public void onResume()
	{
	}

	public void addMenuItems(Menu menu)
	{
	}

}
