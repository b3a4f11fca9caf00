/*
 * A shop screen whose nine locked cells are random picks from block types 39 to 43, placed at
 * spawnTable positions in spawnOrder. In state 2 a press on the hovered cell runs that type's
 * action, then charges it, releases the others and enters state 3, which waits for a released
 * widget before state 4.
 */
package unnamed;

import game.Main;

public class SpawnScreen
extends ShopScreen {
	/**
	 * Nine {column, row} pairs passed to the Block constructor, with the row reduced by one.
	 */
	public static final int[][] spawnTable = new int[][] {
		{ 4, 6 },
		{ 8, 2 },
		{ 11, 4 },
		{ 16, 6 },
		{ 19, 2 },
		{ 23, 6 },
		{ 28, 4 },
		{ 33, 6 },
		{ 38, 3 }
	};
	/**
	 * Position index for the nth cell; the first cell uses spawnTable[7], giving Block(type, 33,
	 * 5).
	 */
	public static final int[] spawnOrder = new int[] {
		7, 3, 6, 0, 5, 2, 1, 8, 4
	};
	public int spawnCount = 0;
	public boolean actionDone;

	public SpawnScreen() {
		super(4, 1, false, true);
		// Puts the pet at x 360 and the camera's left edge at off, centring the pet; with centerX
		// 120, off is 240.
		int off = 360 - GameView.centerX;
		GameSession.level.currentPet.teleportTo(4, off + GameView.centerX, 136);
		map.setCameraPosition(off << 16, map.maxScrollY);
		GameSession.level.selector.setBounds(24, 0, GameView.viewWidth, GameView.menuHeight);
	}

	public void initCells() {
		int firstType = 39;
		int	lastType = 43;
		cells = new Block[spawnTable.length];
		// keep drawing random placements until every entry of spawnOrder has a cell
		while (true) {
			for (int i = firstType; i <= lastType; ++i) {
				int[][] planned = GameSession.level.tilesForLevel(i);
				for (int j = 0; j < planned.length; ++j) {
					// && binds before ||, so a candidate is skipped when the draw is below 750, or
					// when it is of the last type and already unlocked.
					if (RenderUtil.randomUpTo(1000) < 750 || i == lastType && GameSession.unlocked[planned[j][2]]) continue;
					boolean available = true;

					for (int k = 0; k < spawnCount; ++k) {
						// A type and frame pair already placed is not used twice.
						if (this.cells[k].type != i || this.cells[k].getFrame() != j) continue;
						available = false;
						break;
					}
					if (available) {
						int position = spawnOrder[spawnCount];
						Block cell = new Block(i, spawnTable[position][0], spawnTable[position][1] - 1);
						cell.setFrame(j);
						cell.lastSelected = -1;
						cell.isLocked = true;
						this.cells[spawnCount++] = cell;
						// After each placement the search moves to the next type; the loop returns
						// only once all nine cells are filled, so nine distinct pairs must be
						// available.
						if (spawnCount != spawnTable.length) break;
						return;
					}
				}
			}
		}
	}

	public void tick(int delta) {
		super.tick(delta);

		switch (state) {
			case 2: {
				GameSession.level.selector.poll();

				Block cell = findCurrent();
				if (cell == null) {
					return;
				}
				if (GameSession.level.selector.pressed != null) {
					Main.canvas.hints.reset();
					// An unaffordable cell is turned down before any type-specific action runs.
					if (cell.isOverBudget()) {
						setState(6);
						return;
					}
					Pet player = GameSession.level.currentPet;
					switch (cell.type) {
						case 39: {
							if (GameSession.level.findActorAt(22, cell.getFrame()) != null) {
								setState(7);
								return;
							}
							Block selected = (Block)GameSession.levelCache.focus;
							GameSession.level.spawnActorAt(selected, cell, 22);
							break;
						}
						case 40: {
							if (GameSession.levelCache.getCachedLevel().findSpawnPoint(player.house) == null) {
								setState(8);
								return;
							}
							Actor crafted = GameSession.level.craft(player, cell);
							if (crafted != null) {
								// A successful craft turns the cell into type 41 and gives the
								// crafted actor a 16x16 image of it.
								cell.type = 41;
								crafted.image = cell.buildImage(16, 16);
							}
							actionDone = true;
							break;
						}
						case 41: {
							Block selected = (Block)GameSession.levelCache.focus;
							Actor meal = GameSession.level.spawnActorAt(selected, cell, 24);
							meal.placeAt(meal.x, meal.y + 2);
							break;
						}
						case 42: {
							if (GameSession.level.findActorAt(26, cell.getFrame()) != null) {
								setState(9);
								return;
							}
							Block selected = (Block)GameSession.levelCache.focus;
							GameSession.level.spawnActorAt(selected, cell, 26);
							break;
						}
						case 43: {
							Main.gameState.unlock(cell.getFrameValue(), true);
							break;
						}
						default: {
							break;
						}
					}
					// Charge for this cell and release the rest so that only one action runs per
					// visit.
					cell.commitSelect(false);
					releaseOthers(cell);
					map.setTarget(1000, 1000);

					setState(3);
				}
				break;
			}
			case 3: {
				// Waits until the selector hands back a released widget before moving on.
				if (GameSession.level.selector.takePrevious() == null) {
					break;
				}
				setState(4);
				break;
			}
			case 5: {
				GameSession.level.redraw(actionDone);
				break;
			}
		}
	}

	public Block findCurrent() {
		// The hovered widget must be a Block or null for this cast.
		return (Block)GameSession.level.selector.hovered;
	}
}
