/*
 * Shows a yes/no prompt chosen by mode and runs that mode's action on the answer. On yes, 0
 * removes the current pet, rebuilds the screen and opens hint 12; 1 ends the game; 2 deletes the
 * pack numbered param and goes to screen 16; and 3 restarts through tick. Mode and param are
 * static, so building another ChoiceScreen overwrites them for this one as well.
 */
package unnamed;

import game.Main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class ChoiceScreen
        implements Screen {
    public static int mode;
    public static int param;
    public static final int[] PROMPT_IDS = {0, 1, 2, 3};
    private boolean pendingExit;
    private MessageBox panel;

    /**
     * Used where no pack number applies; param is then -1.
     */
    public ChoiceScreen(int mode) {
        this(mode, -1);
    }

    public ChoiceScreen(int mode, int param) {
        ChoiceScreen.mode = mode;
        ChoiceScreen.param = param;
        // mode indexes PROMPT_IDS, so only 0..3 are valid; anything else throws before the
        // panel exists.
        panel = new MessageBox(Texts.getText(14, PROMPT_IDS[mode]), GameView.centerX, GameView.centerY, GameView.viewWidth - 8, GameView.viewHeight - 8, 0, true, true, true, true);
        GameView.phase = 1;
    }

    public void addCommands(CommandBar commandBar) {
        commandBar.addCommand(CommandBar.yesCommand);
        commandBar.addCommand(CommandBar.noCommand);
    }

    public void addMenuItems(Menu menu) {
    }

    /**
     * The select sound plays for every command, including ones this screen ignores.
     */
    public void onCommand(Command command) {
        GameSession.soundPlayer.playSound(9);
        if (command == CommandBar.yesCommand) {
            switch (mode) {
                case 3: {
                    // Mode 3 does not restart here; tick restarts on the next tick once
                    // pendingExit is set.
                    pendingExit = true;
                    break;
                }
                case 0: {
                    Pet pet = GameSession.level.currentPet;
                    // The player pet is captured before createScreen, which may replace
                    // level.currentPet, so pet and nextPet can differ when swapped.
                    GameSession.actorList.remove(pet, true);
                    GameSession.screenManager.createScreen();
                    Pet nextPet = GameSession.level.currentPet;
                    Main.canvas.hints.setPets(pet, nextPet);
                    Main.canvas.hints.openHint(12);
                    break;
                }
                case 1: {
                    Main.gameState.endGame(true);
                    break;
                }
                case 2: {
                    GameSession.resources.deletePack(param);
                    // Screen 16 receives a one-element array holding 0.
                    Main.gameState.screenManager.changeScreen(16, new int[1]);
                    break;
                }
            }
        }
        if (command == CommandBar.noCommand) {
            switch (mode) {
                // Mode 2 goes to screen 16 on either answer; only yes deletes the pack.
                case 2: {
                    Main.gameState.screenManager.changeScreen(16, new int[1]);
                    return;
                }
                case 3: {
                    // No break: mode 3 clears ready and then falls into the same restoreScreen
                    // call as modes 0 and 1.
                    Main.gameState.screenManager.ready = false;
                }
                case 0:
                case 1: {
                    Main.gameState.screenManager.restoreScreen();
                    break;
                }
                // A no for any mode outside 0 to 3 does nothing further.
                default: {
                    return;
                }
            }
        }
    }

    public void onMenuItem(int key) {
    }

    public void tick(int delta) {
        // pendingExit is never cleared here, so startGame(true) runs on every tick while this
        // screen is current.
        if (pendingExit) {
            Main.gameState.startGame(true);
        }
    }

    public void paint(Graphics graphics) {
        panel.paint(graphics);
    }

    public void onExit() {
    }

    public void onResume() {
    }
}
