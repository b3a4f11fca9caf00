/*
 * Runs the pet's home screen: a map layer built from level 1 and filled with blocks. On the first
 * visit the blocks are placed at random; after that they are restored from the pet's house save
 * entity. An integer state machine, driven by tick, onCommand and onMenuItem, controls the screen.
 * State 0 is free browsing, 1 pans to a pressed block, 2 cycles a block's frames, 3 cycles the
 * background pattern through the type 27 preview block, and 5 waits out a short timer before
 * activating the start block. addCommands rebuilds the command bar whenever the state or the frame
 * changes. Leaving states 2 and 3 goes through returnToPlay, which rebuilds the blocks with
 * initLevel and sets the state back to 0.
 */
package unnamed;

import game.Main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.LayerManager;

public class HomeScreen implements Screen {
    public LayerManager layers;
    public MapLayer board;
    public Block previewPiece;
    public Block startItem;
    /**
     * Frame of the preview block used as the background pattern, kept in the save entity's state.
     */
    public int slotIndex;
    public MessageBox messageBox;
    /**
     * Milliseconds left on the cost message; while positive, tick does nothing else and paint
     * shows the message instead of the selector.
     */
    public int delayTimer;
    public int state;
    /**
     * Milliseconds before the start block is switched off, and in state 5 activated.
     */
    public int timeout;
    /**
     * Camera position in fixed point, saved on entering state 3 and restored by returnToPlay.
     */
    public Vec2 savedPosition;
    /**
     * Set by the done command and consumed by the next tick in states 2 and 3.
     */
    public boolean confirmed;

    private Pet pet;
    public SaveableEntity saveState;

    public Block selectedPiece;
    public Block itemLeft;
    public Block itemRight;
    public Actor leftIndicator;
    public Actor rightIndicator;

    public HomeScreen(boolean alternateStart) {
        this.layers = new LayerManager();
        this.messageBox = new MessageBox(2);
        this.state = 0;
        this.timeout = 350;
        GameSession.level.refreshActors();
        this.board = GameSession.levelCache.createLevelById(1);
        this.board.buildTileIds();
        this.pet = GameSession.level.currentPet;
        this.saveState = this.pet.house;
        previewPiece = new Block(27);
        initLevel(true);
        this.layers.append(this.board.tileLayer);
        this.layers.setViewWindow(0, 0, GameView.viewWidth, GameView.menuInnerHeight);
        GameSession.hud.setActive(true);
        this.startItem = GameSession.level.findBlockOfType(22);
        Block anchor;
        this.board.cameraState = 0;
        // A busy pet keeps its place and the camera centres on the type 23 block; otherwise the
        // pet moves to y 136 at the anchor block's x.
        if (!GameSession.level.currentPet.busy) {
            if (alternateStart) {
                anchor = GameSession.level.findBlockOfType(25);
                GameSession.level.currentPet.teleportTo(1, anchor.pixelX, 136);
            } else {
                anchor = this.startItem;
                GameSession.level.currentPet.teleportTo(1, this.startItem.pixelX, 136);
                this.startItem.setActiveOn(true, this.board);
            }
        } else {
            anchor = GameSession.level.findBlockOfType(23);
        }

        // Camera coordinates are 16.16 fixed point; subtraction binds tighter than <<, so the
        // whole difference is shifted, e.g. a centre of 200 with centerX 64 gives 136 << 16.
        this.board.setCameraPosition(
            anchor.getCenterX() - GameView.centerX << 16,
            anchor.getCenterY() - (GameView.menuHeight >> 1) << 16
        );
        GameSession.level.selector.setBounds(48, 0, GameView.viewWidth, GameView.menuHeight);
        // Stays dirty while the screen is open; onExit clears it after saving.
        this.saveState.dirty = true;
    }

    public void initLevel(boolean fullRestore) {
        int tileCount;
        // A house without saved children has never been generated, so a random layout is built.
        if (this.saveState.children == null) {
            GameSession.level.refreshActors();
            this.slotIndex = 0;
            this.fillBackground(this.slotIndex);
            // These two are placed first, so the tile snapshot taken next holds the background and
            // them.
            Block firstItem = this.placeItem(23, 9, 1, true, false);
            Block secondItem = this.placeItem(30, 9, 0, true, false);
            this.board.buildTileIds();
            tileCount = this.board.tileIds.length;
            // The snapshot is kept in the save entity and handed back to restoreBlocks on later
            // visits.
            this.saveState.extraIds = new int[tileCount];
            System.arraycopy(this.board.tileIds, 0, this.saveState.extraIds, 0, tileCount);
            Block extra = new Block(24);
            extra.setPosition(firstItem.tileX + 1, firstItem.tileY + 1);
            this.addItem(extra);
            extra = new Block(32);
            extra.setPosition(secondItem.tileX + RenderUtil.randomUpTo(1), secondItem.tileY - 2);
            this.addItem(extra);
            this.placeItem(36, 8, 0, true, false);
            this.placeItem(22, 8, 0, true, false);
            this.placeItem(25, 9, 0, true, false);
            this.placeItem(29, 8, 1, true, false);
            this.placeItem(35, 9, 0, true, false);
            this.placeItem(26, RenderUtil.randomUpTo(1) + 5, 1, true, false);
            this.placeItem(28, RenderUtil.randomUpTo(1) + 6, 0, true, false);
            this.placeItem(31, 5, 0, true, false);
            // Saving here means the random layout is generated only once per house.
            this.saveProgress();
        } else {
            // The stored state is the background frame.
            this.slotIndex = this.saveState.getState();
            this.fillBackground(this.slotIndex);
            // In state 3 the tile ids are rebuilt from the map that returnToPlay has just
            // reloaded, before the blocks are restored.
            if (this.state == 3) {
                this.board.buildTileIds();
            }

            GameSession.level.restoreBlocks(
                this.saveState.children, this.saveState.childCount, this.board, fullRestore, this.saveState.extraIds
            );
        }

        this.board.clearImages();
        // Old indicator actors are removed first, so repeated calls do not stack duplicates in the
        // level.
        if (this.leftIndicator != null) {
            GameSession.level.removeActor(this.leftIndicator);
        }

        this.itemLeft = GameSession.level.findBlockOfType(29);
        if (this.itemLeft != null) {
            // Indicator actors sit at fixed pixel offsets from their blocks and copy the blocks'
            // active flag in paint.
            this.leftIndicator = new Actor(20, 1, this.itemLeft.pixelX + 8, this.itemLeft.pixelY + 24);
            GameSession.level.addActor(this.leftIndicator);
        }

        if (this.rightIndicator != null) {
            GameSession.level.removeActor(this.rightIndicator);
        }

        this.itemRight = GameSession.level.findBlockOfType(36);
        if (this.itemRight != null) {
            this.rightIndicator = new Actor(21, 1, this.itemRight.pixelX + 7, this.itemRight.pixelY + 21);
            GameSession.level.addActor(this.rightIndicator);
        }
    }

    public void saveProgress() {
        // The level's block array itself is stored, not a copy, so later changes to the level show
        // in the save entity until it is replaced.
        this.saveState.children = GameSession.level.blocks;
        this.saveState.childCount = GameSession.level.blockCount;
        this.saveState.setState(this.slotIndex);
    }

    public Block placeItem(int type, int groundY, int margin, boolean strict, boolean evenX) {
        Block block = new Block(type);
        // The block's bottom rests on groundY: a groundY of 9 and a height of 3 tiles give y 6.
        int y = groundY - block.tileHeight;
        int tries = 30;

        // try random columns until one is free or the tries run out
        do {
            // Columns start at 6, and the range shrinks by 12 plus the block width, leaving a
            // six-column margin on the left.
            int x = RenderUtil.randomUpTo(this.board.mapWidth - 6 * 2 - block.tileWidth) + 6;
            if (evenX) {
                // Clearing bit 0 rounds the column down to an even value.
                x &= 0xffffe;
            }

            block.setPosition(x, y);
            if (!GameSession.level.collidesWithBlock(this.board, block, margin, strict)) {
                break;
            }
        } while (tries-- > 0);

        // A negative count means every attempt collided, so nothing is added and the caller gets
        // null.
        if (tries < 0) {
            return null;
        } else {
            this.addItem(block);
            return block;
        }
    }

    public void addItem(Block block) {
        GameSession.level.attachBlock(this.board, block);
        // Countable blocks other than type 30 get a companion three rows above, type 33 for type
        // 28 and type 34 for the rest, added through this same method.
        if (block.isCountable && block.type != 30) {
            int sideType = block.type == 28 ? 33 : 34;
            Block side = new Block(sideType);
            side.setPosition(block.tileX + RenderUtil.randomUpTo(1), block.tileY - 3);
            this.addItem(side);
        }
    }

    public void onExit() {
        this.saveProgress();
        this.saveState.dirty = false;
    }

    public void refreshCommands() {
        this.addCommands(Main.canvas.commands);
    }

    public void addCommands(CommandBar bar) {
        Command command;
        switch (this.state) {
            case 2:
            case 3:
                bar.addCommand(CommandBar.doneCommand);
                // In states 2 and 3 done is always offered, and take replaces buy when a special
                // block is on its selected frame.
                command = this.selectedPiece.isSpecial && this.selectedPiece.isSelectedFrame()
                    ? CommandBar.takeCommand
                    : CommandBar.buyCommand;
                // A non-special block on its selected frame gets neither buy nor take.
                if (this.selectedPiece.isSelectedFrame() && !this.selectedPiece.isSpecial) {
                    bar.clearCommand(command);
                } else {
                    bar.addCommand(command);
                }
                break;
            default:
                // Any other state clears the bar and shows only the menu and exit commands.
                bar.reset();
                bar.addCommand(CommandBar.menuAltCommand);
                bar.addCommand(CommandBar.exitAltCommand);
        }
    }

    public void addMenuItems(Menu menu) {
        // Key 1 activates the start block and key 0 opens background editing, as handled by
        // onMenuItem.
        menu.addTextItem(1, Texts.getText(0, 0));
        menu.addTextItem(0, Texts.getText(0, 1));
    }

    public void onCommand(Command command) {
        switch (this.state) {
            case 0:
                Widget hovered = GameSession.level.selector.hovered;
                // Only the command belonging to the hovered block is acted on.
                if (hovered != null && hovered.getCommand() == command) {
                    Block block = (Block)hovered;
                    if (block.isPerformable) {
                        block.activate();
                    } else {
                        // The start block is pressed through the selector instead of being used
                        // directly.
                        if (block.type == 22) {
                            GameSession.level.selector.tryPress(this.board);
                            return;
                        }

                        this.useItem(block);
                    }
                }
            // State 0 falls through to this break after handling the command.
            case 1:
            default:
                break;
            case 2:
            case 3:
                // A press is only attempted while nothing is already pressed.
                if (command == CommandBar.takeCommand && GameSession.level.selector.pressed == null) {
                    GameSession.level.selector.tryPress(this.board);
                    GameSession.soundPlayer.playSound(0);
                }

                if (command == CommandBar.buyCommand && GameSession.level.selector.pressed == null) {
                    // An unaffordable choice shows the cost message instead of pressing; in state
                    // 3 the background is first redrawn with the chosen frame.
                    if (this.selectedPiece.isOverBudget()) {
                        if (this.state == 3) {
                            this.fillBackground(this.selectedPiece.getFrame());
                        }

                        Main.canvas.commands.reset();
                        // Starts a 3-second cost message; tick finishes the transition when
                        // it runs out.
                        this.delayTimer = 3000;
                    } else {
                        GameSession.level.selector.tryPress(this.board);
                    }
                }

                if (command == CommandBar.doneCommand) {
                    // The flag is handled on the next tick, which reverts the block and leaves
                    // editing.
                    this.confirmed = true;
                }
        }
    }

    public void onMenuItem(int key) {
        switch (this.state) {
            default:
                switch (key) {
                    case 0:
                        // The keys act the same way in every state.
                        this.setState(3, null);
                        break;
                    case 1:
                        this.startItem.activate();
                }
        }
    }

    public void onResume() {
        // Clears the board's motion when the screen comes back.
        this.board.resetVelocity();
    }

    public void tick(int elapsed) {
        // The timer only runs while positive, so its expiry is handled once, until the constructor
        // or setState(5) sets it to 350 again.
        if (this.timeout > 0) {
            this.timeout -= elapsed;
            if (this.timeout <= 0) {
                Block block = GameSession.level.findBlockOfType(22);
                // The start block is switched off when the timer expires, whatever the state.
                if (block.isActive) {
                    block.setActiveOn(false, this.board);
                }

                if (this.state == 5) {
                    block.activate();
                    // The screen goes back to browsing only when the pet is busy and no actors of
                    // type 0 remain.
                    if (this.pet.busy && GameSession.actorList.countType(0) == 0) {
                        this.setState(0, block);
                        // The door's hint holds the screen from the next frame on.
                        return;
                    }
                }
            }
        }

        if (this.delayTimer > 0) {
            this.delayTimer -= elapsed;
            if (this.delayTimer > 0) {
                return;
            }

            // When the cost message ends, background editing re-enters state 3 through setState,
            // which shows the pattern stored in slotIndex again; block editing simply returns to
            // state 2.
            if (this.selectedPiece.type == 27) {
                this.setState(3, this.selectedPiece);
            } else {
                this.state = 2;
            }

            this.refreshCommands();
        }

        // takePrevious is read on every tick, even in states that ignore its result.
        Widget released = GameSession.level.selector.takePrevious();
        switch (this.state) {
            case 0:
                this.board.update(elapsed);
                // A pressed block moves the screen to state 1 and the camera pans to it.
                if (GameSession.level.selector.pressed != null) {
                    this.setState(1, (Block)GameSession.level.selector.pressed);
                }

                GameSession.level.selector.poll();
                // Each frame, the pet is told the x of the camera centre, with cameraX converted
                // from fixed point.
                GameSession.level.currentPet.handleEvent(8, null, null, 1, (this.board.cameraX >> 16) + GameView.centerX);
                break;
            case 1:
                this.board.update(elapsed);
                if (released != null) {
                    Block pickup = (Block)released;
                    // Only blocks with sizeClass 1 and the action flag are used at once; other
                    // blocks with frames open frame editing, and the rest are ignored.
                    if (pickup.sizeClass != 1 || !pickup.isAction) {
                        if (pickup.hasFrames) {
                            this.setState(2, pickup);
                        }
                        break;
                    }

                    this.useItem(pickup);
                    return;
                }
                break;
            case 2:
            case 3:
                // Done discards the frame being browsed and returns to play; in state 3 the
                // spinner covers the map reload.
                if (this.confirmed) {
                    this.confirmed = false;
                    if (this.state == 3) {
                        Main.canvas.startSpinner();
                    }

                    this.selectedPiece.revertToSaved(this.board);
                    this.returnToPlay();
                    return;
                }

                // Up and down step through frames, and the commands are refreshed because take,
                // buy or neither depends on the frame.
                if (GameView.upHeld) {
                    this.selectedPiece.prevFrame(this.board);
                    this.refreshCommands();
                    this.pet.handleEvent(1, this.selectedPiece, null, -1, -1);
                }

                if (GameView.downHeld) {
                    this.selectedPiece.nextFrame(this.board);
                    this.refreshCommands();
                    this.pet.handleEvent(1, this.selectedPiece, null, -1, -1);
                }

                // Picking an unaffordable frame shows the cost message and skips the board update
                // for this tick.
                if (GameView.actionPressed && this.selectedPiece.isOverBudget()) {
                    if (this.state == 3) {
                        this.fillBackground(this.selectedPiece.getFrame());
                    }

                    Main.canvas.commands.reset();
                    this.delayTimer = 3000;
                    break;
                }

                this.board.update(elapsed);
                // A release on an affordable frame commits it; a special block on its selected
                // frame is first set to frame -1.
                if (released != null && !this.selectedPiece.isOverBudget()) {
                    if (this.selectedPiece.isSpecial && this.selectedPiece.isSelectedFrame()) {
                        this.selectedPiece.setFrameWith(-1, this.board, true);
                    }

                    if (this.state == 3) {
                        Main.canvas.startSpinner();
                    }

                    this.finishPlacement();
                }
                break;
            default:
                break;
        }
    }

    public void useItem(Block block) {
        // The start block is always switched on, type 24 is never toggled, and any other block
        // flips its active flag.
        boolean isStart = block.type == 22;
        if (block.type != 24) {
            block.setActiveOn(isStart || !block.isActive, this.board);
        }

        this.board.stateTimer = 0;
        this.pet.handleEvent(2, block, null, -1, -1);
        // The start block's activation waits for the timeout in state 5.
        if (isStart) {
            this.setState(5, block);
        } else {
            block.activate();
            this.setState(0, block);
        }
    }

    public void setState(int newState, Block piece) {
        this.state = newState;
        // Editing is cleared first, and only states 2 and 3 turn it back on.
        GameSession.level.selector.editing = false;
        switch (newState) {
            case 0:
                this.board.cameraState = 1;
                break;
            case 1:
                this.selectedPiece = piece;
                this.board.cameraState = 4;
                this.board.panTo(this.selectedPiece.getCenterX() - GameView.centerX, this.selectedPiece.getCenterY() - GameView.centerY);
                Main.canvas.hints.openHint(2);
                break;
            case 2:
                GameSession.level.selector.editing = true;
                this.selectedPiece.setFrameState(true);
                int slot = this.selectedPiece.getFrame();
                // A block with no frame (-1) starts at frame 0.
                if (slot == -1) {
                    slot = 0;
                }

                this.selectedPiece.setFrameWith(slot, this.board, false);
                Main.canvas.setPhase(1);
                this.refreshCommands();
                this.pet.handleEvent(1, this.selectedPiece, null, -1, -1);
                break;
            case 3:
                Main.canvas.hints.reset();
                GameSession.level.selector.editing = true;
                // The preview block is placed at column centerX / 16, row 4, on the map that
                // resetLayers clears.
                this.previewPiece.setPosition(GameView.centerX / 16, 4);
                // The camera is saved before resetLayers moves it.
                this.savedPosition = new Vec2(this.board.cameraX, this.board.cameraY);
                this.board.cameraState = 3;
                GameSession.level.refreshActors();
                GameSession.level.addBlock(this.previewPiece);
                this.resetLayers();
                GameSession.level.selector.update(this.board, this.board.cameraX, this.board.cameraY);
                // The block under the selector after the update becomes the piece being edited,
                // started on the saved background frame.
                this.selectedPiece = (Block)GameSession.level.selector.hovered;
                this.selectedPiece.applyFrameState(true, this.slotIndex);
                this.selectedPiece.setFrameWith(this.slotIndex, this.board, false);
                Main.canvas.setPhase(1);
                this.refreshCommands();
                this.pet.handleEvent(1, this.selectedPiece, null, -1, -1);
                break;
            case 5:
                this.timeout = 350;
                break;
            default:
                // Any other state, such as 4, rebuilds the blocks without a full restore.
                this.initLevel(false);
        }
    }

    public void finishPlacement() {
        // Only background editing changes slotIndex, and the new frame is written to the save
        // entity.
        if (this.state == 3) {
            this.slotIndex = this.selectedPiece.getFrame();
            this.saveState.setState(this.slotIndex);
        }

        this.selectedPiece.commitSelect(true);
        this.returnToPlay();
        // The game is saved after returnToPlay has rebuilt the level and reset the state.
        Main.instance.saveGame();
    }

    public void returnToPlay() {
        // After background editing, the map is reloaded and the camera goes back to where it was
        // before state 3.
        if (this.state == 3) {
            this.board.loadMap();
            this.board.setCameraPosition(this.savedPosition.posX, this.savedPosition.posY);
        }

        // initLevel runs while state still holds the old value, so its state 3 checks and those in
        // fillBackground see it; only then is the state set to 0.
        this.initLevel(this.state == 3);
        this.board.cameraState = 1;
        this.state = 0;
        GameSession.level.selector.editing = false;
        Main.canvas.setPhase(0);
        this.addCommands(Main.canvas.commands);
        this.selectedPiece.setFrameState(false);
        this.selectedPiece = null;
        this.board.clearImages();
    }

    public void resetLayers() {
        // Every cell is emptied, so only the preview block's tiles show, with the camera 32 pixels
        // above the top.
        this.board.tileLayer.fillCells(0, 0, this.board.mapWidth, this.board.mapHeight, 0);
        this.board.drawObjectTiles(this.previewPiece);
        this.board.setCameraPosition(0, -32 << 16);
    }

    public void fillBackground(int slot) {
        // The preview block is parked at -100, -100 while its frame is applied, and entries 6 to 9
        // of its raw data give the four tile ids.
        this.previewPiece.setPosition(-100, -100);
        this.previewPiece.setFrameWith(slot, this.board, true);
        int colStart = 0;
        int rowStart = 0;

        // four interleaved passes over every second cell, one tile id per pass
        for (int pass = 0; pass < 4; ++pass) {
            // Pass 0 fills even columns of even rows, pass 1 odd columns of even rows, pass 2 even
            // columns of odd rows and pass 3 odd columns of odd rows, forming a repeating 2x2
            // pattern.
            int tile = this.previewPiece.rawData[6 + pass];

            for (int row = rowStart; row < this.board.mapHeight; row += 2) {
                for (int col = colStart; col < this.board.mapWidth; col += 2) {
                    // Only empty cells are filled, so tiles already drawn by blocks are kept.
                    if (this.board.tileLayer.getCell(col, row) == 0) {
                        this.board.tileLayer.setCell(col, row, tile);
                        // Outside state 3 the pattern is also written into tileIds, at index col +
                        // row * mapWidth.
                        if (this.state != 3) {
                            this.board.tileIds[col + row * this.board.mapWidth] = tile;
                        }
                    }
                }
            }

            ++colStart;
            if (colStart > 1) {
                colStart = 0;
                ++rowStart;
            }
        }
    }

    public void paint(Graphics g) {
        // Camera values are 16.16 fixed point; negating and shifting gives the pixel scroll used
        // for drawing actors.
        int scrollX = -this.board.cameraX >> 16;
        int scrollY = -this.board.cameraY >> 16;
        // Indicator actors copy their blocks' active flags, except during background editing.
        if (this.state != 3) {
            if (this.itemLeft != null) {
                this.leftIndicator.active = this.itemLeft.isActive;
            }
            if (this.itemRight != null) {
                this.rightIndicator.active = this.itemRight.isActive;
            }
        }
        // Everything is drawn below the HUD separator, and the translation is undone at the end.
        g.translate(0, Hud.separatorY);
        g.setClip(0, 0, this.board.viewWidth, this.board.viewHeight);
        switch (this.state) {
            // Background editing draws only the canvas background and the map layers, with no
            // actors.
            case 3:
                Main.canvas.fillBackground(g, 0);
                if (GameView.panelY > 0) {
                    g.setColor(102);
                    g.fillRect(0, 0, GameView.viewWidth, GameView.menuInnerHeight);
                }
                this.layers.paint(g, 0, 0);
                break;
            default:
                this.layers.paint(g, 0, 0);
                GameSession.level.drawActors(g, 1, scrollX, scrollY);
                GameSession.actorList.paintSelected(g, this.board.mapIndex, scrollX, scrollY);
                this.board.paint(g);
        }
        if (this.state != 3) {
            // Overlay actors are clipped to the top 128 pixels, then the clip is widened to cover
            // the screen again.
            int clipH = 128;
            g.setClip(0, 0, GameView.viewWidth, clipH);
            GameSession.level.drawOverlayActors(g, 1, scrollX, scrollY);
            g.setClip(-1000, -1000, 2000, 2000);
        }
        // While the cost message is up, it replaces the selector and shows the block's price and
        // the current score.
        if (this.delayTimer > 0) {
            this.messageBox.drawText(
                g,
                new StringBuffer()
                    .append("This ")
                    .append(this.selectedPiece.title)
                    .append(" costs ")
                    .append(RenderUtil.dollarChar)
                    .append(this.selectedPiece.getPrice())
                    .append(".|You have ")
                    .append(RenderUtil.dollarChar)
                    .append(GameSession.score)
                    .toString()
            );
        } else {
            GameSession.level.selector.draw(g, scrollX, scrollY, this.board);
        }
        g.translate(0, -Hud.separatorY);
    }
}
