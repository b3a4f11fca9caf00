/*
 * Draws and drives a vertical list of up to 20 rounded-box items over the current screen. The
 * constructor swaps in its own select/back command bar and phase. addItem sizes the rows and the
 * visible window. update runs the grow-in cooldown, the idle flash, up/down scrolling and a 600 ms
 * confirm blink, after which activate runs the chosen item or forwards it to the current screen's
 * onMenuItem. restoreCommands puts back the command bar and phase that the constructor saved, and
 * closes the menu.
 */
package unnamed;

import game.Main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Menu {
    /**
     * Indexed by item type in activate. Types 0 to 5 restore the previous commands, while 6, 7 and
     * 8 (the volume, music and hints toggles in activate) keep the menu open so their label can be
     * refreshed.
     */
    public static final boolean[] closesMenu = {true, true, true, true, true, true, false, false, false};
    public int angle;
    /**
     * 360 over 1000 in 16.16 fixed point, so animate maps angle 0..999 to 0..359 degrees; angle
     * 500 gives 180.
     */
    public static final int DEGREES_PER_UNIT = FixedMath.divFix(360 << 16, 1000 << 16);
    public Vec2 cursor = new Vec2(0, 0);
    private static final Font menuFont = GameSession.smallFont;
    private MessageBox[] items = new MessageBox[20];
    private boolean[] itemIsText = new boolean[20];
    public int[] itemTypes = new int[20];
    public int mode;
    /**
     * itemHeight divided by 200 in fixed point: the height gained per millisecond of the 200 ms
     * open animation.
     */
    public int growRate;
    public int itemCount;
    public int selected;
    /**
     * Milliseconds of open animation left. While it is positive, update ignores input and
     * paintItem draws shrunken boxes without text.
     */
    public int cooldown;
    public int holdTimer;
    public int flashTimer;
    public int blinkTimer;
    public int firstVisible;
    public int centerY;
    public int topY;
    public int maxHeight;
    public int visibleCount;
    public int maxLabelWidth;
    public int itemHeight;
    public int savedPhase;
    public boolean skipNextPaint;
    public boolean confirming;
    public boolean visible;
    private Image arrowImage;
    public CommandBar commands;
    public CommandBar previousCommands;

    public Menu(int mode) {
        this(mode, GameView.centerY, GameView.viewHeight - 40);
    }

    public Menu(int mode, int centerY, int maxHeight) {
        this.cooldown = 200;
        this.holdTimer = RenderUtil.randomUpTo(5000) + 2000;
        this.visible = true;
        this.commands = new CommandBar();
        // Saved so restoreCommands can reinstall it when the menu closes.
        this.previousCommands = Main.canvas.commands;
        if (GameSession.screenManager.screenId != 0) {
            GameSession.soundPlayer.playSound(10);
        }
        this.mode = mode;
        this.centerY = centerY;
        this.maxHeight = maxHeight;
        arrowImage = GameSession.resources.loadImage("menuArrows");
        Main.canvas.commands = commands;
        commands.addCommand(CommandBar.selectCommand);
        commands.addCommand(CommandBar.backCommand);
        commands.startAllSlides();
        Main.canvas.commands.setSlideAll(32);
        savedPhase = Main.canvas.getPhase();
        Main.canvas.setPhase(1);
    }

    private void addItem(int type, String label, boolean isText) {
        // Items past the twentieth are dropped without notice.
        if (itemCount >= 20) {
            return;
        }
        itemIsText[itemCount] = isText;
        itemTypes[itemCount] = type;
        items[itemCount] = new MessageBox(label, 0, 0, GameView.viewWidth - 16, GameView.viewHeight - 8, 3, false, true, true, true);
        items[itemCount].textColor = 16777215;
        // Four pixels of padding above and below the wrapped text. The tallest item so far sets
        // the height used for every row.
        int rowHeight = 4 + MessageBox.fontHeight * items[itemCount].lineCount + 4;
        if (rowHeight > itemHeight) {
            itemHeight = rowHeight;
            this.growRate = FixedMath.divFix(itemHeight << 16, 200 << 16);
        }
        if (items[itemCount].textWidth > maxLabelWidth) {
            maxLabelWidth = items[itemCount].textWidth;
        }
        ++itemCount;
        // With itemHeight 20 and maxHeight 120, a seventh item makes 140 > 120, so visibleCount
        // becomes 6 and topY is centerY - 60.
        if (itemCount * itemHeight > maxHeight) {
            visibleCount = maxHeight / itemHeight;
        } else {
            visibleCount = itemCount;
        }
        topY = centerY - (visibleCount * itemHeight >> 1);
    }

    public void recalcMaxWidth() {
        // Starts from -1 rather than the old value, so the width can shrink after a label gets
        // shorter.
        maxLabelWidth = -1;
        for (int i = 0; i < itemCount; ++i) {
            if (items[i].textWidth <= maxLabelWidth) continue;
            maxLabelWidth = items[i].textWidth;
        }
    }

    public String labelFor(int type) {
        String label = Texts.getText(4, type);
        // Types 6 to 8 append their current setting. Type 6 uses group 4 entry 10 when sound is
        // off, and otherwise 12 or 11 by volume; types 7 and 8 use entry 9 when on and 10 when
        // off.
        switch (type) {
            case 6: {
                if (!SoundPlayer.soundEnabled) {
                    label = new StringBuffer().append(label).append(" ").append(Texts.getText(4, 10)).toString();
                    break;
                }
                label = new StringBuffer().append(label).append(" ").append(SoundPlayer.highVolume ? Texts.getText(4, 12) : Texts.getText(4, 11)).toString();
                break;
            }
            case 7: {
                label = new StringBuffer().append(label).append(" ").append(GameSession.musicOn ? Texts.getText(4, 9) : Texts.getText(4, 10)).toString();
                break;
            }
            case 8: {
                label = new StringBuffer().append(label).append(" ").append(GameSession.hintsOn ? Texts.getText(4, 9) : Texts.getText(4, 10)).toString();
            }
        }
        return label;
    }

    public void addLabeledItem(int type) {
        String label = labelFor(type);
        if (type == 0) {
            this.addItem(type, new StringBuffer().append(GameSession.level.currentPet.name).append(label).toString(), false);
        } else {
            this.addItem(type, label, false);
        }
    }

    public void addTextItem(int type, String label) {
        this.addItem(type, label, true);
    }

    public void update(int delta) {
        // A tick that leaves exactly zero still returns, while one that overshoots clamps to zero
        // and goes on. With delta 50, the 200 ms cooldown swallows four ticks.
        if (cooldown > 0) {
            cooldown -= delta;
            if (cooldown < 0) {
                cooldown = 0;
            } else {
                return;
            }
        }
        // Alternates a random hold of at least 2000 ms with a 300 ms flash on the selected item;
        // the hold is re-rolled only when the flash ends.
        if (flashTimer > 0) {
            flashTimer -= delta;
            if (flashTimer < 0) {
                holdTimer = RenderUtil.randomUpTo(3000) + 2000;
            }
        } else {
            holdTimer -= delta;
            if (holdTimer < 0) {
                flashTimer = 300;
            }
        }
        if (!confirming) {
            if (GameView.upHeld && selected > 0) {
                // Scrolls the window by one whenever the selection leaves it at either edge.
                if (--selected < firstVisible) {
                    --firstVisible;
                }
            }
            if (GameView.downHeld && selected < itemCount - 1) {
                if (++selected >= firstVisible + visibleCount) {
                    ++firstVisible;
                }
            }
            if (GameView.actionPressed) {
                this.commandAction(CommandBar.selectCommand);
            }
        } else {
            // The item runs once the 600 ms blink set by commandAction has elapsed.
            blinkTimer -= delta;
            if (blinkTimer <= 0) {
                this.activate();
            }
        }
    }

    public void paint(Graphics graphics) {
        if (skipNextPaint) {
            skipNextPaint = false;
            return;
        }
        if (!visible) {
            return;
        }
        graphics.setFont(menuFont);
        int remaining = itemCount - firstVisible;
        int end = remaining < visibleCount ? firstVisible + remaining : firstVisible + visibleCount;
        int row = 0;
        for (int index = firstVisible; index < end; ++index) {
            this.paintItem(graphics, row++, index, end - firstVisible);
        }
        // Scroll arrows show for the first 250 ms of every 500 ms: up when items lie above the
        // window, down when items lie below it.
        if (arrowImage != null && Main.elapsedMillis % 500L < 250L) {
            if (firstVisible > 0) {
                graphics.drawRegion(arrowImage, 0, 0, 12, 10, Sprite.TRANS_NONE, GameView.centerX, topY - 1, Graphics.BOTTOM | Graphics.HCENTER);
            }
            if (end < itemCount) {
                graphics.drawRegion(arrowImage, 12, 0, 12, 10, Sprite.TRANS_NONE, GameView.centerX, topY + visibleCount * itemHeight + 9, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    private void paintItem(Graphics graphics, int row, int index, int count) {
        boolean isText = itemIsText[index];
        // Boxes are centred on the widest label, with 4 pixels of padding on each side.
        int x = GameView.centerX - (maxLabelWidth >> 1) - 4 - 1;
        int y = topY + (itemHeight + 2) * row;
        int iconOffset = 0;
        if (index == selected) {
            this.animate();
            // The selected box sways sideways by the rotating cursor's x, and its text is shifted
            // by the same amount.
            x += iconOffset = cursor.posX;
        }
        int width = maxLabelWidth + 4 + 4;
        // While confirming, the selected item blinks off for part of each 200 ms period
        boolean highlighted = !confirming || this.blinkTimer % 200 > 100;
        int height = itemHeight;
        if (cooldown > 0) {
            // Grows the box over the cooldown and keeps it vertically centred. itemHeight 20 gives
            // growRate 0.1, so cooldown 150 draws a height of 5 shifted down by 8.
            height = FixedMath.mulFix(growRate, 200 - cooldown << 16) >> 16;
            y += (itemHeight >> 1) - (height >> 1);
        }
        graphics.setColor(5263440);
        graphics.fillRoundRect(x + 2, y + 2, width, height, 10, 10);
        if (index == selected) {
            // During a flash, only paints where the random roll exceeds 900 use the flash color,
            // which makes the highlight flicker.
            boolean flashing = flashTimer > 0 && RenderUtil.randomUpTo(1000) > 900;
            boolean blinkOn = Main.elapsedMillis % 500L < 350L;
            graphics.setColor(highlighted ? flashing ? 16777215 : 13304683 : 3355443);
            graphics.fillRoundRect(x, y, width, height, 10, 10);
            graphics.setColor(blinkOn ? 16777215 : 0);
            graphics.drawRoundRect(x, y, width, height, 10, 10);
        } else {
            graphics.setColor(35788);
            graphics.fillRoundRect(x, y, width, height, 10, 10);
            graphics.setColor(0);
            graphics.drawRoundRect(x, y, width, height, 10, 10);
        }
        // Text appears only after the open animation ends, and vanishes together with the selected
        // box while it blinks off.
        if (cooldown <= 0 && (index != selected || highlighted)) {
            items[index].setPosition(GameView.centerX + iconOffset, y + (itemHeight >> 1) + 1);
            items[index].paint(graphics);
        }
    }

    public boolean commandAction(Command command) {
        if (command == CommandBar.selectCommand) {
            // The volume item skips this sound because activate plays it after cycling the volume.
            if ((itemIsText[selected] ? -1 : itemTypes[selected]) != 6) {
                GameSession.soundPlayer.playSound(9);
            }
            confirming = true;
            blinkTimer = 600;
            return true;
        }
        if (command == CommandBar.backCommand) {
            this.restoreCommands();
            GameSession.screenManager.currentScreen.onMenuItem(1000);
            return true;
        }
        return false;
    }

    public void activate() {
        // Looked up by raw type, so a text item of type 0 also closes the menu before its type is
        // forwarded.
        if (closesMenu[itemTypes[selected]]) {
            this.restoreCommands();
        }
        // Mode 1 menus handle only types 1 and 2, and type 2 falls through to the return.
        if (mode == 1) {
            switch (itemTypes[selected]) {
                case 1: {
                    int petCount = GameSession.actorList.size();
                    // Screen 15 gets 1 when at most one entry remains in actorList, and 0
                    // otherwise.
                    Main.gameState.screenManager.changeScreen(15, new int[]{petCount <= 1 ? 1 : 0});
                    return;
                }
                case 2: {
                    Main.gameState.screenManager.changeScreen(13);
                }
                default: {
                    return;
                }
            }
        }
        // Text items switch on -1, so they always reach the default branch, which hands their type
        // to the current screen. ShopScreen's leave item (type 0) therefore ends up in its
        // onMenuItem(0).
        switch (itemIsText[selected] ? -1 : itemTypes[selected]) {
            case 0: {
                Main.canvas.createMenu();
                break;
            }
            case 1: {
                GameSession.screenManager.changeScreen(14);
                break;
            }
            case 5: {
                Main.gameState.endGame(false);
                break;
            }
            case 2: {
                Main.instance.openMainMenu();
                break;
            }
            case 4: {
                DialogForm.open();
                break;
            }
            case 6: {
                GameSession.soundPlayer.cycleVolume();
                GameSession.soundPlayer.playSound(9);
                break;
            }
            case 7: {
                GameSession.musicOn = !GameSession.musicOn;
                break;
            }
            case 8: {
                GameSession.hintsOn = !GameSession.hintsOn;
                break;
            }
            default: {
                GameSession.screenManager.currentScreen.onMenuItem(itemTypes[selected]);
                return;
            }
        }
        // Only the toggles reach this point with the menu still open. Their label is rebuilt with
        // the new setting, widths are recomputed, and the 200 ms grow animation replays, which
        // also blocks input.
        if (!closesMenu[itemTypes[selected]]) {
            confirming = false;
            items[selected].setText(this.labelFor(itemTypes[selected]));
            this.recalcMaxWidth();
            cooldown = 200;
        }
    }

    public void animate() {
        angle += Main.frameDelta;
        if (angle >= 1000) {
            angle -= 1000;
        }
        int degrees = FixedMath.mulFix(DEGREES_PER_UNIT, angle << 16) >> 16;
        // Reset to (0, -4) before every rotation, so each offset comes from the same vector
        // instead of accumulating.
        cursor.set(0, -4);
        cursor.rotate(degrees);
    }

    public void restoreCommands() {
        Main.canvas.commands = previousCommands;
        previousCommands.startAllSlides();
        Main.canvas.closeMenu();
        Main.canvas.setPhase(savedPhase);
    }
}
