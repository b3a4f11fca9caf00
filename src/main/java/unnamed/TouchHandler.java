package unnamed;

import game.Main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The selection cursor of the town, the home and the shops. The hit area is the view rectangle
 * from (left, top) to (width - left, height - top); the cursor point is its centre. Of the
 * active blocks, actors and other pets that overlap the hit area, the one nearest the cursor
 * point is hovered. The action key presses the hovered widget, and its release hands it on
 * once through takePrevious.
 */
public class TouchHandler {
	/** 32x32 icons at x 0, 32 and 64 (frame, frame without funds, free-camera cross), 16x16 arrows at x 96 and 112. */
	public Image arrowIcon;
	public Image iconSheet;
	public Widget hovered;
	public Widget pressed;
	public Widget previous;
	/** The command that the hover last put on the command bar. */
	private Command shown;
	/** Set by the first poll after a press; from then on a released action key ends the press. */
	private boolean polled;
	/** Set by a press until the next update. */
	private boolean fresh;
	public boolean refresh;
	public boolean editing;
	public int left;
	public int top;
	public int width;
	public int height;

	public TouchHandler() {
		arrowIcon = GameSession.resources.loadImage("icons");
		iconSheet = arrowIcon;
	}

	/**
	 * Each screen sets its hit area when it is built; the cursor then starts afresh.
	 */
	public void setBounds(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		// Unlike reset, this also drops a press under way and a release not yet taken.
		hovered = null;
		pressed = null;
		previous = null;
		refresh = true;
	}

	/**
	 * Recomputes hovered for a camera at (x16, y16), 16.16 fixed point. While editing is set
	 * (editing in the home), the hovered block is kept as long as it is still on the board, and
	 * otherwise the block nearest the cursor point is taken, whatever its command.
	 */
	public void update(MapLayer layer, int x16, int y16) {
		// The camera is 16.16 fixed point and the shift drops the fraction, e.g. 0x00148000 (20.5)
		// gives pixel 20.
		int camX = x16 >> 16;
		int camY = y16 >> 16;
		BoardManager board = GameSession.level;
		// The update right after a press leaves it to the screen's own poll (a soft command presses
		// before the update, and the shops poll before they look at the press); later ones poll it
		// too, so that screens that do not poll in some states (the home while a piece is edited)
		// still get their press released.
		if (fresh) {
			fresh = false;
		} else {
			poll();
		}
		// While editing, the hover stays on its block until the block leaves the board or refresh
		// asks for a new pick.
		if (editing && !refresh && hovered != null && hasBlock(board, hovered)) {
			return;
		}
		refresh = false;
		int x1 = camX + left;
		int y1 = camY + top;
		// The margins apply on both sides, e.g. width 240 and left 16 give x from camX + 16 to
		// camX + 224.
		int x2 = camX + width - left;
		int y2 = camY + height - top;
		// The cursor point is the view centre, e.g. width 240 gives camX + 120.
		int px = camX + (width >> 1);
		int py = camY + (height >> 1);
		Widget best = null;
		int bestDistance = Integer.MAX_VALUE;
		int i;
		for (i = 0; i < board.blockCount; i++) {
			Block block = board.blocks[i];
			// While editing, blocks outside the hit area count too, so the nearest block anywhere
			// can be taken.
			if (block == null || block.removed || !block.isActive() || (!editing && !block.isInRect(x1, y1, x2, y2))) {
				continue;
			}
			int d = block.distanceTo(px, py);
			// A strict comparison keeps the earlier candidate on a tie, so blocks win over actors
			// and actors over pets at equal distance.
			if (d < bestDistance) {
				bestDistance = d;
				best = block;
			}
		}
		for (i = 0; !editing && i < board.actorCount; i++) {
			Actor actor = board.actors[i];
			if (actor == null || actor.finished || actor.hasAnchor || actor.level != layer.mapIndex
					|| !actor.overlaps(x1, y1, x2, y2) || !actor.isActive()) {
				continue;
			}
			int d = actor.distanceTo(px, py);
			if (d < bestDistance) {
				bestDistance = d;
				best = actor;
			}
		}
		ActorList pets = GameSession.actorList;
		// Pets in the home are not selectable (only the current one is drawn there), and the
		// current pet has no command.
		for (i = 0; !editing && pets != null && layer.mapIndex != 1 && i < pets.size(); i++) {
			Pet pet = pets.get(i);
			if (pet == null || pet.mode != layer.mapIndex || !pet.overlaps(x1, y1, x2, y2) || !pet.isActive()
					|| pet.getCommand() == null) {
				continue;
			}
			int d = pet.distanceTo(px, py);
			if (d < bestDistance) {
				bestDistance = d;
				best = pet;
			}
		}
		// The hovered widget's command goes on the bar, in the slot that its type gives, and the one
		// shown before comes off while it still stands there. While a piece is edited, and under a
		// scripted camera (a pan, the fixed views of the mini-games and of the shops' passing
		// states), the screen's own commands hold the bar.
		if (!editing && layer.cameraState < 4) {
			Command command = best == null ? null : best.getCommand();
			CommandBar bar = Main.canvas.commands;
			if (command != null) {
				bar.addCommand(command);
			} else if (shown != null && (bar.commands[0] == shown || bar.commands[1] == shown)) {
				bar.clearCommand(shown);
			}
			// This is recorded even when null, so the next hover with no command clears nothing it
			// did not add.
			shown = command;
		}
		hovered = best;
	}

	private static boolean hasBlock(BoardManager board, Widget w) {
		for (int i = 0; i < board.blockCount; i++) {
			if (board.blocks[i] == w) {
				// Only the same object counts; a match that is marked removed ends the search with
				// false.
				return !board.blocks[i].removed;
			}
		}
		return false;
	}

	/**
	 * Presses the hovered widget if it is active (with the action key or its soft command). The
	 * press stays visible in pressed at least until the next poll (update polls too, from the
	 * second update after the press on); it is released by the first poll after that which finds
	 * the action key up, and then handed on once through takePrevious.
	 */
	public void tryPress(MapLayer layer) {
		// If the hover is inactive, an earlier press is kept unchanged.
		if (hovered != null && hovered.isActive()) {
			pressed = hovered;
			polled = false;
			fresh = true;
		}
	}

	public void poll() {
		if (pressed != null) {
			// A release takes two polls: the first only marks the press as seen, so a press and
			// release within one frame still shows as pressed.
			if (polled && !GameView.actionHeld) {
				release();
			} else {
				polled = true;
			}
		}
	}

	private void release() {
		// A release not yet taken is overwritten by the next one.
		previous = pressed;
		pressed = null;
	}

	public Widget takePrevious() {
		Widget w = previous;
		previous = null;
		return w;
	}

	public boolean isActive() {
		return hovered != null;
	}

	/**
	 * Drops the hover so that it is worked out afresh; a press under way is kept.
	 */
	public void reset() {
		hovered = null;
		refresh = true;
	}

	/**
	 * Depth sort of list[lo..hi] (inclusive): by getSortY (the bottom y), then by getLayer (tier).
	 */
	public void sort(Widget[] list, int lo, int hi) {
		// This is an insertion sort and is stable, so widgets with equal y and tier keep their
		// order; a range with lo >= hi is left unchanged.
		for (int i = lo + 1; i <= hi; i++) {
			Widget w = list[i];
			int j = i - 1;
			while (j >= lo && (list[j].getSortY() > w.getSortY() || (list[j].getSortY() == w.getSortY() && list[j].getLayer() > w.getLayer()))) {
				list[j + 1] = list[j];
				j--;
			}
			list[j + 1] = w;
		}
	}

	public void draw(Graphics g, int x, int y, MapLayer layer) {
		if (hovered != null) {
			// The pressed look shows only while the pressed widget is still the hovered one.
			hovered.paintSelected(g, x, y, hovered == pressed);
		}
	}

	/**
	 * Selection frame around (x, y, w, h): the corners of icon 0 (icon 1 when funds are short),
	 * drawn 2 pixels further in while selected, with the left and right arrows when asked.
	 */
	public void drawBlock(Graphics g, int x, int y, int w, int h, boolean selected, boolean leftArrow, boolean rightArrow, boolean noFunds) {
		// Icon 1 starts at x 32 and has the same layout.
		int src = noFunds ? 32 : 0;
		int in = selected ? 2 : 0;
		int x1 = x + in;
		int y1 = y + in;
		int x2 = x + w - in;
		int y2 = y + h - in;
		g.drawRegion(arrowIcon, src, 0, 8, 8, Sprite.TRANS_NONE, x1, y1, Graphics.TOP | Graphics.LEFT);
		// The corners are the 8x8 quarters of the 32x32 icon, e.g. the top right at src + 24. The
		// anchors put them inside (x1, y1)-(x2, y2).
		g.drawRegion(arrowIcon, src + 24, 0, 8, 8, Sprite.TRANS_NONE, x2, y1, Graphics.TOP | Graphics.RIGHT);
		g.drawRegion(arrowIcon, src, 24, 8, 8, Sprite.TRANS_NONE, x1, y2, Graphics.BOTTOM | Graphics.LEFT);
		g.drawRegion(arrowIcon, src + 24, 24, 8, 8, Sprite.TRANS_NONE, x2, y2, Graphics.BOTTOM | Graphics.RIGHT);
		int cy = y + (h >> 1);
		if (leftArrow) {
			// The arrows come from the 16x16 cells at x 112 (y 0 for left, y 16 for right) and sit
			// 2 pixels outside the frame, centred on its middle.
			g.drawRegion(arrowIcon, 112, 0, 16, 16, Sprite.TRANS_NONE, x - 2, cy, Graphics.VCENTER | Graphics.RIGHT);
		}
		if (rightArrow) {
			g.drawRegion(arrowIcon, 112, 16, 16, 16, Sprite.TRANS_NONE, x + w + 2, cy, Graphics.VCENTER | Graphics.LEFT);
		}
	}
}
