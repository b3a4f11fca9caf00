/*
 * Base for map screens that run a timed state machine. The constructor lets the subclass fill
 * cells, builds the map from them, attaches every block and then picks the starting state. tick
 * counts the timer down and, when it expires, moves to NEXT_STATE; states whose delay is -1 wait
 * for input or a subclass. States 0 and 1 play the opening door scroll, 2 is interactive, 4 is the
 * closing scroll into 5, and 6 to 10 show a message for 3000 ms before returning to 2.
 */
package unnamed;

import game.Main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.LayerManager;

public class ShopScreen
        implements Screen {
    /**
     * Per-state timer in milliseconds. A -1 is never counted down, so such states change only when
     * setState is called. Opening runs 0 (250 ms) into 1 (500 ms) into 2.
     */
    public static final int[] STEP_DELAYS = {250, 500, -1, -1, 500, -1, 3000, 3000, 3000, 3000, 3000};
    /**
     * 100 divided by 500 in fixed point, turning a 500..0 timer into a 100..0 scroll amount; timer
     * 250 gives 50.
     */
    public static final int FIRST_STEP = FixedMath.divFix(100 << 16, STEP_DELAYS[1] << 16);
    public static final int SECOND_STEP = FixedMath.divFix(100 << 16, STEP_DELAYS[4] << 16);
    public static final int[] NEXT_STATE = {1, 2, 3, 4, 5, 5, 2, 2, 2, 2, 2};
    public String cachedLabel;
    public MessageBox infoLabel;
    public MessageBox hintLabel = new MessageBox(2);
    public MapLayer map;
    public LayerManager layers = new LayerManager();
    public int mapId;
    public int state = -1;
    public int stateParam;
    public int timer;
    public boolean allowBack = true;
    public boolean active;
    public boolean allowSkip = true;
    public boolean canPlayAll;
    public boolean selectionChanged;
    public Block current;
    public Block[] cells;
    public DoorLayer effects = new DoorLayer();

    public ShopScreen(int mapId, int stateParam, boolean allowSkip, boolean canPlayAll) {
        this.mapId = mapId;
        // Map id 9 means no map, and the back command is withheld for it.
        if (mapId == 9) {
            this.allowBack = false;
        }
        this.allowSkip = allowSkip;
        this.canPlayAll = canPlayAll;
        active = true;
        initCells();
        if (mapId != 9) {
            // The map is created only after initCells, because createLevel takes the cells
            // array.
            map = GameSession.levelCache.createLevel(mapId, cells);
            map.buildTileIds();
            map.setCameraPosition(0, 0);
            layers.append(map.tileLayer);
            layers.setViewWindow(0, 0, GameView.viewWidth, GameView.viewHeight);
        }
        GameSession.level.refreshActors();
        if (map != null) {
            map.cameraState = stateParam;
        }
        this.stateParam = stateParam;
        if (cells != null) {
            for (int i = 0; i < cells.length; ++i) {
                GameSession.level.attachBlock(map, cells[i]);
            }
        }
        if (map != null) {
            map.setTarget(0, 0);
        }
        GameSession.screenManager.applyCameraOffset();
        infoLabel = new MessageBox(GameView.centerX, GameView.panelY + 1, GameView.menuWidth - 8, GameView.viewHeight - 8, 0, false, true, false, true);
        GameSession.level.selector.refresh = true;
        if (map != null) {
            map.clearImages();
        }
        // Runs last because setState reads map, cells and the command bar, which must all exist
        // first.
        this.refreshState();
    }

    public void initCells() {
    }

    public void setState(int newState) {
        state = newState;
        // Taken from the requested state, so a state 4 that becomes 5 below still carries the 500
        // ms delay. When that runs out, setState(5) is called again and the timer becomes -1.
        timer = STEP_DELAYS[newState];
        // Runs before the 4-to-5 change below, so a downgraded state still has its commands
        // handled as for state 4.
        addCommands(Main.canvas.commands);
        GameSession.level.selector.reset();
        if (state == 4) {
            // Same play-all test as refreshState; without it the closing scroll and its sound are
            // skipped.
            if (canPlayAll && (allowSkip || GameView.viewWidth <= GameView.menuWidth) && GameView.viewHeight >= 160) {
                GameSession.soundPlayer.playSound(3);
                Main.canvas.hints.reset();
            } else {
                state = 5;
            }
        }
        // Screens without a map still get their timer and commands; only the camera handling is
        // skipped.
        if (map == null) {
            return;
        }
        switch (state) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10: {
                // Every state except 2 and 5 forces camera state 5. State 2 restores the
                // constructor's stateParam, and 5 keeps whatever was set before.
                map.cameraState = 5;
                break;
            }
            case 5: {
                break;
            }
            default: {
                map.cameraState = stateParam;
            }
        }
        map.stateTimer = 0;
    }

    public void onExit() {
    }

    public void addCommands(CommandBar commandBar) {
        switch (state) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10: {
                // Resets the canvas's own command bar, not the one passed in.
                Main.canvas.commands.reset();
                break;
            }
            default: {
                // Only states 2 and 5 reach here; the menu command is added unless the screen was
                // built with map id 9.
                if (!allowBack) break;
                commandBar.addCommand(CommandBar.menuCommand);
            }
        }
    }

    public void addMenuItems(Menu menu) {
        // A screen built with map id 9 has no map and no place to leave, so no leave item.
        if (map != null) {
            // Map index 6 gets text 1 of group 2 instead of text 0. This is a text item of type 0,
            // which Menu forwards to onMenuItem(0), so it starts the closing state 4.
            menu.addTextItem(0, map.mapIndex == 6 ? Texts.getText(2, 1) : Texts.getText(2, 0));
        }
    }

    public void onCommand(Command command) {
        if (command == CommandBar.exitAltCommand) {
            this.setState(4);
        }
        if (command == CommandBar.buyCommand) {
            GameSession.level.selector.tryPress(map);
        }
    }

    public void onMenuItem(int key) {
        if (key == 0) {
            this.onCommand(CommandBar.exitAltCommand);
        }
    }

    public void tick(int delta) {
        if (map != null) {
            map.update(delta);
        }
        if (timer > 0) {
            timer -= delta;
            if (timer <= 0) {
                this.setState(NEXT_STATE[state]);
            }
        }
        // selectionChanged is true only on a tick where findCurrent returns a different block;
        // paintInfo uses it to rebuild its cached label.
        Block previous = current;
        current = findCurrent();
        selectionChanged = current != previous;
    }

    public void releaseOthers(Block block) {
        for (int i = 0; i < cells.length; ++i) {
            if (cells[i] == block) continue;
            GameSession.level.placeBlock(map, cells[i]);
        }
    }

    public Block findCurrent() {
        return null;
    }

    public void paintInfo(Graphics graphics) {
        if (current != null && current.isEnabled) {
            if (selectionChanged || cachedLabel == null) {
                cachedLabel = "" + RenderUtil.dollarChar + current.getPrice() + " - " + current.subtitle;
            }
            infoLabel.drawText(graphics, cachedLabel);
        }
        switch (state) {
            case 6: {
                hintLabel.drawText(graphics, new StringBuffer().append(Texts.getText(2, 2)).append(" ").append(RenderUtil.dollarChar).append(GameSession.score).toString());
                break;
            }
            case 7: {
                hintLabel.drawText(graphics, Texts.getText(2, 3));
                break;
            }
            case 8: {
                hintLabel.drawText(graphics, new StringBuffer().append(GameSession.level.currentPet.name).append(" ").append(Texts.getText(2, 4)).toString());
                break;
            }
            case 9: {
                hintLabel.drawText(graphics, Texts.getText(2, 5));
                break;
            }
            case 10: {
                hintLabel.drawText(graphics, new StringBuffer().append(Texts.getText(2, 7)).append(" ").append(RenderUtil.dollarChar).append(GameSession.score).toString());
            }
        }
    }

    public void paint(Graphics graphics) {
        int offsetX = 0;
        int offsetY = 0;
        if (map != null) {
            // Camera coordinates are 16.16 fixed point, and the negated integer part offsets the
            // actors and the selector.
            offsetX = -map.cameraX >> 16;
            offsetY = -map.cameraY >> 16;
        }
        if (layers != null) {
            layers.paint(graphics, 0, 0);
        }
        if (active) {
            GameSession.actorList.paintSelected(graphics, mapId, offsetX, offsetY);
            GameSession.level.drawActors(graphics, mapId, offsetX, offsetY);
        }
        this.paintInfo(graphics);
        // The selector is hidden during the message states 6 to 10.
        if (state < 6 && map != null) {
            GameSession.level.selector.draw(graphics, offsetX, offsetY, map);
        }
        if (effects != null) {
            switch (state) {
                case 4: {
                    // State 4 passes a value falling from 100 to 0 as its 500 ms run out, state 1
                    // one rising from 0 to 100, and state 0 passes 0.
                    effects.paintScrolling(graphics, FixedMath.mulFix(FIRST_STEP, timer << 16) >> 16);
                    break;
                }
                case 0: {
                    effects.paintScrolling(graphics, 0);
                    break;
                }
                case 1: {
                    effects.paintScrolling(graphics, 100 - (FixedMath.mulFix(FIRST_STEP, timer << 16) >> 16));
                }
            }
        }
    }

    public void refreshState() {
        // Play-all needs canPlayAll, either allowSkip or a view no wider than the menu, and a view
        // at least 160 pixels tall. Otherwise the screen starts directly in interactive state 2.
        boolean playAll = canPlayAll && (allowSkip || GameView.viewWidth <= GameView.menuWidth) && GameView.viewHeight >= 160;
        this.setState(playAll ? 0 : 2);
        if (playAll) {
            GameSession.soundPlayer.playSound(3);
        }
    }

    public void onResume() {
        // An open menu gives back its saved command bar and closes before the state restarts.
        if (Main.canvas.currentMenu != null) {
            Main.canvas.currentMenu.restoreCommands();
        }
        this.refreshState();
    }
}
