/*
 * Runs a six-cell selection board on top of ShopScreen's state machine. initCells builds the
 * blocks that the base constructor passes to the map. In state 2 the arrow keys move a cursor over
 * a 3-by-2 grid. Pressing the selector either shows the over-budget message (state 6) or releases
 * the other cells and waits in state 3 for the selector to hand back, then commits the pick and
 * moves to state 4.
 */
package unnamed;

import game.Main;

public class BoardScreen
        extends ShopScreen {
    public int column;
    /**
     * Kept between -1 and 0, and column between -1 and 1, by the clamps in tick. This initializer
     * only takes effect after ShopScreen's constructor returns, so initCells and setState, which
     * run from that constructor, still see row 0.
     */
    public int row = -1;

    public BoardScreen() {
        // Map 5 with camera param 2; skip and play-all are both enabled.
        super(5, 2, true, true);
        GameSession.level.currentPet.teleportTo(5, 48, 136);
        Main.canvas.setPhase(1);
        GameSession.level.selector.setBounds(0, 0, GameView.menuWidth, GameView.menuHeight);
        this.updateCursorLabel();
    }

    public void initCells() {
        // Two rows (y 3 and 6) of three columns (x 1, 3, 5) give six cells, stored at the slot
        // that block.frameData gives for each index.
        cells = new Block[6];
        int i = 0;
        for (int y = 3; y < 7; y += 3) {
            for (int x = 1; x < 7; x += 2) {
                Block block = new Block(13, x, y);
                block.setFrame(i);
                block.lastSelected = -1;
                cells[block.frameData[i][2]] = block;
                ++i;
            }
        }
    }

    public void updateCursorLabel() {
        GameSession.level.currentPet.handleEvent(8, null, null, 5, column);
    }

    public void tick(int delta) {
        super.tick(delta);
        switch (state) {
            case 5: {
                GameSession.level.redraw();
                break;
            }
            case 2: {
                GameSession.level.selector.poll();
                if (GameView.anyDirection) {
                    Main.canvas.hints.reset();
                    if (column > -1 && GameView.leftHeld) {
                        --column;
                    }
                    if (column < 1 && GameView.rightHeld) {
                        ++column;
                    }
                    if (row > -1 && GameView.upHeld) {
                        --row;
                    }
                    if (row < 0 && GameView.downHeld) {
                        ++row;
                    }
                    // Each cursor step is 64 pixels, so column -1 and row 0 target (-64, 16).
                    map.setTarget(column * 64, row * 64 + 16);
                    this.updateCursorLabel();
                }
                Block block = findCurrent();
                if (GameSession.level.selector.pressed != null) {
                    Main.canvas.hints.reset();
                    // An unaffordable block shows hint state 6 instead of being taken, and the other
                    // cells are left untouched.
                    if (block.isOverBudget()) {
                        this.setState(6);
                        break;
                    }
                    releaseOthers(block);
                    map.setTarget(1000, 1000);
                    this.setState(3);
                }
                break;
            }
            case 3: {
                if (GameSession.level.selector.takePrevious() != null) {
                    // Commits only once the selector hands back a previous value; until then state
                    // 3 has no timer and stays put.
                    findCurrent().commitSelect(false);
                    this.setState(4);
                }
                break;
            }
        }
    }

    public Block findCurrent() {
        // Row -1 gives slots 3 to 5 and row 0 gives slots 0 to 2, so the starting cursor at column
        // 0, row -1 reads cells[4].
        return cells[(column + 1) - row * 3];
    }
}
