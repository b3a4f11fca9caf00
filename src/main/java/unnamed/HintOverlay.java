package unnamed;

import game.Main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * In-game hint prompts that gently sway after idle timeouts.
 */
public class HintOverlay {
    /** Screen-state → hint-index mapping table (-1 = no hint). */
    public static int[] stateMap = {-1, 1, 3, 4, 5, 6, 6, -1, -1, -1, -1, -1, -1, 0, -1, -1, -1, 7};
    /** Per-hint status; 2 or more means the hint is dismissed. */
    public static int[] hintStatus;
    /** Sway angle per phase unit in fixed-point (360 degrees over a 1000 phase cycle). */
    public static final int swayRate = FixedMath.divFix(23592960, 65536000);
    /** Milliseconds accumulated while the same state persists. */
    public int holdTime;
    /** The hint index of the state that holdTime is counted for. */
    public int heldState = -1;
    /** Index of the hint currently being displayed, or -1. */
    public int activeIndex = -1;
    /** Whether the hint is on-screen. */
    public boolean visible;
    /** Current sway offset applied to the message box anchor. */
    public Vec2 swayOffset = new Vec2(0, 0);
    /** Sway animation phase (loops 0 – 1000). */
    public int swayPhase;
    /** The command-bar commands saved when the hint was opened. */
    public Command[] savedCommands;
    /** Backup of the command bar dirty flag. */
    public boolean savedDirty;
    /** True when the hint was opened explicitly and is not driven by the screen state. */
    public boolean manual;
    /** Saved phase ID to restore when the hint is dismissed. */
    public int savedPhase;
    /** Rendered message box for the current hint. */
    public MessageBox hintLabel;
    /** Countdown to the next flash toggle. */
    public int cycleTimer = 4000;
    /** Duration remaining for the current flash state. */
    public int flashTimer = -1;
    /** True when the current flash state is "on" (highlight). */
    public boolean flashOn;
    /** The pet whose name replaces "*1" in the hint text. */
    public Pet firstPet;
    /** The pet whose name replaces "*2" in the hint text. */
    public Pet secondPet;

    /** Advances the flash timers and checks automatic hint triggers. */
    public void update(int deltaTimeMs) {
        cycleTimer -= deltaTimeMs;
        if (cycleTimer <= 0) {
            cycleTimer = 4000;
            flashTimer = 1000;
            flashOn = true;
        }
        if (flashTimer > 0) {
            flashTimer -= deltaTimeMs;
            if (flashTimer <= 0) {
                flashOn = false;
            }
        }
        // atMenu is always false here, so the branches guarded by it never take their -1 path.
        boolean atMenu = false;
        // An explicitly opened hint ignores the screen-state mapping and stays until dismissed by
        // command.
        if (manual) {
            if (atMenu) {
                handleState(-1);
            }
            return;
        }
        if (!GameSession.hintsOn) {
            return;
        }
        if (Main.canvas.currentMenu != null) {
            handleState(-1);
        } else {
            // stateMap must have an entry for every screenId; -1 entries close any shown hint.
            handleState(atMenu ? -1 : stateMap[GameSession.screenManager.screenId]);
        }
    }

    /** Whether a hint is currently being displayed. */
    public boolean isVisible() {
        return visible;
    }

    /** Draws the hint message box with sway offset. */
    public void paint(Graphics g) {
        if (!visible) {
            return;
        }
        if (hintLabel == null) {
            String hintText = Texts.getText(7, activeIndex);
            if (firstPet != null) {
                // Both "*1" and "*2" must occur in the template, "*1" first, or substring throws;
                // each marker is two characters wide, hence the +2 skips.
                String templateCopy = new String(hintText);
                int open1 = templateCopy.indexOf("*1");
                int open2 = templateCopy.indexOf("*2");
                hintText = new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(templateCopy.substring(0, open1)).append(firstPet.name).toString()).append(templateCopy.substring(open1 + 2, open2)).toString()).append(secondPet.name).toString()).append(templateCopy.substring(open2 + 2)).toString();
            }
            // The box is built lazily on first paint so page count is known before refreshCommands
            // picks the buttons.
            hintLabel = new MessageBox(hintText, 0, 0, GameView.rawWidth - 16, GameView.rawHeight - 64, 5, true, true, true, true);
            refreshCommands();
        }
        updateSway();
        hintLabel.paint(g);
    }

    /** Rotates the sway offset by the current phase angle and repositions the message box. */
    public void updateSway() {
        swayPhase += Main.frameDelta;
        if (swayPhase >= 1000) {
            swayPhase -= 1000;
        }
        // swayPhase 500 gives swayRate*500, half of the 360-degree cycle, so the offset turns a
        // full circle every 1000 phase units.
        int angle = FixedMath.mulFix(swayRate, swayPhase << 16) >> 16;
        // The offset is reset each frame before rotating so rotations do not accumulate.
        swayOffset.set(0, -4);
        swayOffset.rotate(angle);
        hintLabel.setPosition(GameView.rawWidth >> 1, (GameView.rawHeight >> 1) + swayOffset.posY);
    }

    /** Evaluates the current screen state and opens/closes the hint as needed. */
    public void handleState(int stateIndex) {
        // A new state starts its own wait.
        if (stateIndex != heldState) {
            heldState = stateIndex;
            holdTime = 0;
        }
        if (stateIndex == -1) {
            close();
            return;
        }
        if (activeIndex == -1 || stateIndex == activeIndex) {
            holdTime += Main.frameDelta;
            int trigger;
            // hintStatus holds one entry per hint index, so stateIndex must be a hint index below
            // its length; a value of 2 or more suppresses that hint for good.
            int status = hintStatus[stateIndex];
            if (status >= 2) {
                close();
                return;
            }
            // A hint never seen waits 5000 ms of unchanged state; one seen once (value 1) waits
            // 10000 ms before reappearing.
            if (status == 0) {
                trigger = 5000;
            } else {
                trigger = 10000;
            }
            if (holdTime <= trigger) {
                return;
            }
            // Once the hint is already showing, continued holding only grows holdTime and never
            // restarts it.
            if (stateIndex == activeIndex) {
                return;
            }
            startHint(stateIndex, false);
            return;
        } else {
            close();
        }
    }

    /** Opens a specific hint by index (called externally). */
    public void openHint(int hintIndex) {
        startHint(hintIndex, true);
    }

    /** Begins displaying the given hint and saves the previous phase. */
    private void startHint(int hintIndex, boolean manual) {
        // The prior phase is kept so the close command can return the canvas to it.
        savedPhase = Main.canvas.getPhase();
        Main.canvas.setPhase(1);
        GameSession.soundPlayer.playSound(7);
        this.manual = manual;
        visible = true;
        activeIndex = hintIndex;
        hintLabel = null;
        // The command bar is captured before the hint replaces it in refreshCommands, and
        // restoreState puts it back.
        savedDirty = Main.canvas.commands.dirty;
        savedCommands = Main.canvas.commands.commands;
    }

    /** Rebuilds the hint command bar options (next/previous page, close). */
    public void refreshCommands() {
        Main.canvas.commands.reset();
        // On the last page the close button replaces the next-page button.
        if (hintLabel.page == hintLabel.pageCount - 1) {
            Main.canvas.commands.addCommand(CommandBar.okCommand);
        } else {
            Main.canvas.commands.addCommand(CommandBar.nextCommand);
        }
        if (hintLabel.page > 0) {
            Main.canvas.commands.addCommand(CommandBar.prevCommand);
        }
    }

    /** Marks the hint for the current screen state as completed. */
    public void markStateDone() {
        if (stateMap[GameSession.screenManager.screenId] != -1) {
            hintStatus[stateMap[GameSession.screenManager.screenId]] = 2;
        }
    }

    /** Explicitly marks a hint as seen by index. */
    public void markDone(int hintIndex) {
        hintStatus[hintIndex] = 2;
    }

    /** Clears hold timer and hides the overlay. */
    public void reset() {
        holdTime = 0;
        activeIndex = -1;
        visible = false;
    }

    /** Allocates the hint progress array. */
    public void initHintStatus() {
        // Eleven entries; hint indexes at or above 11 index past this array in handleState and
        // markDone.
        hintStatus = new int[11];
    }

    /** Closes the hint, restores the command bar, and for hint 11 switches to another screen. */
    public void close() {
        if (activeIndex == -1) {
            return;
        }
        GameSession.soundPlayer.playSound(8);
        restoreState();
        // Closing hint 11 also starts a screen change; the player references are kept in that
        // case.
        if (activeIndex == 11) {
            GameSession.restoreNeeded = true;
            GameSession.paused = true;
            GameSession.screenManager.changeScreen(13, new int[]{2});
        } else {
            firstPet = null;
            secondPet = null;
        }
        hintLabel = null;
        holdTime = 0;
        activeIndex = -1;
        visible = false;
        manual = false;
    }

    /** Handles navigation commands within an active hint. */
    public void onCommand(Command command) {
        if (command == CommandBar.prevCommand) {
            hintLabel.page--;
            refreshCommands();
        } else if (command == CommandBar.nextCommand) {
            hintLabel.page++;
            refreshCommands();
        } else if (command == CommandBar.okCommand) {
            close();
            // close() runs first because it restores commands; the phase is then set back to what
            // startHint saved.
            Main.canvas.setPhase(savedPhase);
        }
    }

    /** Restores the command bar to its pre-hint state. */
    public void restoreState() {
        Main.canvas.commands.reset();
        Main.canvas.commands.setCommands(savedCommands);
        Main.canvas.commands.dirty = savedDirty;
    }

    /** Sets the two pets whose names fill the hint text. */
    public void setPets(Pet firstPet, Pet secondPet) {
        this.firstPet = firstPet;
        this.secondPet = secondPet;
    }
}
