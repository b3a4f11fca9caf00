/*
 * Pause screen over a suspended game. The constructor stops sound, records the main canvas phase,
 * loads a background image and builds the command bar through showNotify. drawOverlay paints the
 * ripple, background, debug layer and sliding commands each frame. Continue frees the images,
 * restores the saved phase and resumes the play canvas; the menu command opens the options menu.
 */
package unnamed;

import game.Main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PauseCanvas extends GameView {
	public boolean shown = false;
	private static int[] pageSizes = new int[] { 0x280000, 0x3c0000, 0x500000, 0x640000, 0x780000, 0x8c0000 };
	private static int[] pageSizesAlt = new int[] { 0x500000, 0x780000, 0xa00000, 0xc80000, 0xdc0000, 0xf00000 };
	public static final int memoryLimit = FixedMath.divFix(0x100000, 131072000);
	public static final int pageSizeCount = pageSizes.length;
	public static final int budgetBytes = FixedMath.divFix(0x40000, 65536000);
	private Image backgroundImage;
	private Image[] frameImages;
	private int savedPhase;
	private int timeoutMillis;
	private int[] pageStarts;
	private int[] pageDelays;
	private int[] pageEnds;
	private Vec2 primaryPoint;
	private Vec2 secondaryPoint;
	private int gridSize;
	private int marginSize;
	private int halfMargin;
	private boolean[] pageLoaded;
	private boolean[] pageReady;

	public PauseCanvas() {
		super();
		this.frameImages = new Image[8];
		this.timeoutMillis = 2000;
		this.pageStarts = new int[pageSizeCount];
		this.pageDelays = new int[pageSizeCount];
		this.pageEnds = new int[pageSizeCount];
		this.primaryPoint = new Vec2();
		this.secondaryPoint = new Vec2();
		this.gridSize = 16;
		// A quarter of the smaller raw dimension: 60 for a 240 by 320 screen, making halfMargin
		// 30.
		this.marginSize = (Math.min(rawWidth, rawHeight) >> 2);
		this.halfMargin = (this.marginSize >> 1);
		this.pageLoaded = new boolean[pageSizeCount];
		this.pageReady = new boolean[pageSizeCount];
		if (Main.canvas != null && Main.canvas.isShown())
			Main.canvas.startSpinner();
		System.gc();
		// Called here so the commands exist before the first paint; the shown flag then stops a
		// second build when the platform calls showNotify.
		this.showNotify();
		int offset = 0;
		// offset stays 0, so each page delay is 5000.
		for (int i = 0; i < pageSizeCount; ++i)
			this.pageDelays[i] = 5000 + offset;
		this.backgroundImage = GameSession.resources.loadImage("object_23_0");
		GameSession.soundPlayer.queueStop(true);
		this.savedPhase = Main.canvas.getPhase();
		for (int j = 0; j < pageSizes.length; ++j)
			this.pageReady[j] = true;
	}

	@Override
	public void drawOverlay(Graphics g) {
		RippleEffect.render(g);
		if (this.backgroundImage != null)
			g.drawImage(this.backgroundImage, rawWidth >> 1, rawHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
		if (this.frameImages != null) {
		}
		PlayCanvas.drawDebug(g);
		commands.advanceSlides(Main.frameDelta);
		commands.paint(g);
	}

	@Override
	public void setPendingCommand(Command cmd, Displayable disp) {
		// While a menu is open it takes every command, and continue and menu are not handled here.
		if (currentMenu != null) {
			currentMenu.commandAction(cmd);
			return;
		}
		if (cmd == CommandBar.continueCommand) {
			this.frameImages = null;
			this.backgroundImage = null;
			System.gc();
			Main.canvas.setPhase(this.savedPhase);
			Main.instance.resumeGame(Main.playCanvas);
		}
		if (cmd == CommandBar.menuCommand)
			createOptionsMenu();
	}

	@Override
	public void hideNotify() {
		shown = false;
	}

	@Override
	public void showNotify() {
		// hideNotify clears shown, so the commands are rebuilt each time the canvas is shown
		// again.
		if (shown) return;
		shown = true;
		currentMenu = null;
		commands.reset();		
		commands.addCommand(CommandBar.continueCommand);		
		// Without a screen manager, screen 0 is used for both the pauseAllowed lookup and the
		// spinner check.
		int screenId = (GameSession.screenManager != null) ? GameSession.screenManager.screenId : 0;
		if (!ScreenManager.pauseAllowed[screenId]) commands.addCommand(CommandBar.menuCommand);
		commands.startAllSlides();
		if (Main.gameRunning && screenId != 0) startSpinner();
	}
}
