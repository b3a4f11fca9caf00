/*
 * Drives a Bluetooth pet exchange as a small state machine: state 0 offers a choice, state 2 lists
 * party pets, states 4 and 6 start a worker thread that runs fetch or serve on a fresh
 * BluetoothExchange, states 5 and 7 show its progress, 8 shows a closing message and -1 leaves.
 * setState builds each state's dialog, menu and commands, while onMenuItem and onCommand choose
 * the next state. tick polls the session's result code to move on. The worker thread and the
 * screen share the session, worker and exchangedPet fields, and worker handoffs are guarded by a
 * lock on Main.instance. Leaving through setState(-1) applies the last result to the party.
 */
package unnamed;

import game.Main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class GameController implements Screen {
    /**
     * Text id in group 16 for each state index 0 to 7. States -1 and 8 have no entry: setState
     * skips them, and showMessage sets the text for 8.
     */
    public static final int[] messageIds = {0, 0, 2, 0, 4, 6, 4, 5};
    /**
     * Navigation graph; nextStates[i] is the state entered when state i's
     * command is accepted.
     */
    public static final int[] nextStates = {-1, -1, 0, -1, 0, 0, 0, 0, -1};
    /**
     * Current state. This class's transitions only use -1, 0, 2, 4, 5, 6, 7 and 8.
     */
    public int state;
    /**
     * Pet picked in state 2 for serve, or the pet returned by fetch. setState(-1) adds or removes
     * it according to the session result.
     */
    public Pet exchangedPet;
    /**
     * Replaced by a new exchange for every transfer. tick and setState(-1) read its state code.
     */
    private BluetoothExchange session;
    private MessageBox dialog;
    private Menu menu;
    /**
     * Running transfer thread, or null once it has ended or been cancelled.
     */
    private Thread worker;

    public GameController() {
        // Starts as a borderless panel anchored at top-centre. placeDialog repositions it for
        // each state.
        dialog = new MessageBox(GameView.rawWidth >> 1, 0, GameView.viewWidth - 8, GameView.viewHeight - 8, 0, false, true, false, true);
        session = new BluetoothExchange();
        GameView.phase = 1;
        setState(0);
    }

    @Override
    public void addCommands(CommandBar commands) {
        // State 8 is a terminal message. The bar is cleared and holds only okCommand; every other
        // state just adds back.
        switch (state) {
            default:
                commands.addCommand(CommandBar.backCommand);
                break;
            case 8:
                commands.reset();
                commands.addCommand(CommandBar.okCommand);
                break;
        }
    }

    @Override
    public void addMenuItems(Menu menu) {

    }

    @Override
    public void onCommand(Command command) {
        if (command == CommandBar.backCommand || command == CommandBar.okCommand) {
            // Back or OK while a transfer thread runs asks the session to stop and interrupts the
            // thread before moving on.
            if (worker != null) {
                session.stopRequested = true;
                worker.interrupt();
                worker = null;
            }
            // Back in state 0 and OK in state 8 lead to -1 and leave the screen. Back in states 2
            // and 4 to 7 returns to state 0.
            setState(nextStates[state]);
        }
    }

    @Override
    public void onMenuItem(int code) {
        // Code 1000 acts as Back regardless of state.
        if (code == 1000) {
            onCommand(CommandBar.backCommand);
            return;
        }
        switch (state) {
            case 0:
                // Item 0 opens the pet picker, and any other code starts a fetch in state 4.
                setState(code == 0 ? 2 : 4);
                break;
            case 2:
                // Item codes equal party slot indices, as set when state 2 builds the list.
                exchangedPet = GameSession.actorList.get(code);
                setState(6);
                break;
        }
    }

    @Override
    public void tick(int delta) {
        if (state != 4 && state != 5 && state != 6 && state != 7) {
            return;
        }
        if (state == 5 || state == 7) {
            dialog.setText(Texts.getText(16, messageIds[state]));
        }
        // Session results are read only after the worker thread has finished and nulled itself;
        // the progress states 1 and 6 are taken while it runs.
        int result = session.state;
        if (worker != null && result != 1 && result != 6) {
            return;
        }
        // Example: fetch ending with code 4 while in state 5 gives state 8, showing text 12
        // followed by the missing pack numbers.
        switch (result) {
            default:
                break;
            case 1:
                // The guard stops setState from running again on every tick while progress code 1
                // stays set.
                if (state != 5) {
                    setState(5);
                }
                break;
            case 2:
                showMessage(8, 8);
                break;
            case 3:
                showMessage(8, 10);
                break;
            case 4:
                showMessage(8, 12);
                break;
            case 6:
                if (state != 7) {
                    setState(7);
                }
                break;
            case 7:
                showMessage(8, 9);
                break;
            case 8:
                showMessage(8, 10);
                break;
        }
    }

    public void paint(Graphics g) {
        dialog.paint(g);
        if (state == 5 || state == 7) {
            // The bar spans 0 to session.progress and is centred on the view.
            RenderUtil.drawProgressBar(g, GameView.centerX, GameView.centerY, 0, session.progress);
        }
    }

    @Override
    public void onExit() {
    }

    @Override
    public void onResume() {
        // Re-entering state 0 builds a fresh panel and items and places the dialog again.
        if (state == 0) {
            setState(state);
        }
    }

    public void loadMenu() {
        // The panel starts at centerY, and its height is reduced by the dialog's content height
        // plus 16.
        menu = Main.canvas.createPanel(GameView.centerY, GameView.viewHeight - (dialog.contentHeight + 16));
    }

    public void clearMenu() {
        menu = null;
        // Resetting the bar leaves addCommands to rebuild the commands for the new state.
        Main.canvas.closeMenu();
        Main.canvas.commands.reset();
    }

    public void showMessage(int nextState, int id) {
        String text = Texts.getText(16, id);
        // Text 12 is followed by the missing pack numbers, joined with commas. For example, packs
        // {3, 7} give the text, a space, then "3, 7".
        if (id == 12) {
            text = text + " ";
            int[] missingPacks = session.missingPacks;
            for (int i = 0; i < missingPacks.length; i++) {
                if (i > 0) {
                    text = text + ", ";
                }
                text = text + missingPacks[i];
            }
        }
        // The state is set before the text because setState(8) sets no text, so the text set here
        // stays.
        setState(nextState);
        dialog.setText(text);
    }

    public void setState(int state) {
        this.state = state;
        if (state != -1 && state != 8) {
            dialog.setText(Texts.getText(16, messageIds[state]));
        }
        switch (state) {
            default:
                break;
            case -1:
                clearMenu();
                // session.state still holds the last transfer result here. States 2 and 4 reset it
                // to -1, so an earlier result is not applied a second time when leaving from the
                // menu.
                switch (session.state) {
                    default:
                        GameSession.screenManager.restoreScreen();
                        break;
                    case 2:
                        if (GameSession.level.currentPet.mode == 1) {
                            GameSession.level.redraw(true);
                        }
                        // Result 2: the exchanged pet joins the party, its house is activated and
                        // the level cache focuses on it.
                        GameSession.actorList.add(exchangedPet);
                        exchangedPet.house.activate();
                        GameSession.levelCache.focus = exchangedPet.house;
                        break;
                    case 7:
                        // remove(exchangedPet, true) itself leaves for the current pet's home or the
                        // previous screen.
                        GameSession.actorList.remove(exchangedPet, true);
                        break;
                }
                // Returns before addCommands, leaving the bar as clearMenu reset it.
                return;
            case 0:
                loadMenu();
                menu.addTextItem(0, Texts.getText(16, 1));
                menu.addTextItem(1, Texts.getText(16, 3));
                menu.addLabeledItem(4);
                placeDialog(false);
                break;
            case 2: {
                session.state = -1;
                // With only one pet in the party, message 13 is shown instead of the picker.
                if (GameSession.actorList.size() == 1) {
                    showMessage(8, 13);
                    break;
                }

                loadMenu();
                ActorList party = GameSession.actorList;
                // Up to four party slots; empty slots get no entry, so item ids match slot indices
                // used by onMenuItem.
                for (int i = 0; i < 4; i++) {
                    if (party.get(i) != null) {
                        menu.addTextItem(i, party.get(i).name);
                    }
                }
                placeDialog(false);
                break;
            }
            case 8:
            case 5:
            case 7:
                placeDialog(true);
                break;
            case 6:
                clearMenu();
                synchronized (Main.instance) {
                    // Each transfer has a session of its own, so a cancelled thread that is still
                    // blocked keeps its stop request and cannot write over this transfer.
                    final BluetoothExchange exchange = session = new BluetoothExchange();
                    worker = new Thread() {
                        @Override
                        public void run() {
                            try {
                                exchange.serve(exchangedPet);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A failure becomes session state 8, which tick reports as
                                // message 10.
                                exchange.state = 8;
                            }
                            synchronized (Main.instance) {
                                if (worker == this) {
                                    worker = null;
                                }
                            }
                        }
                    };
                }
                // The thread is started after the lock is released, and it takes the same lock
                // only when it finishes.
                worker.start();
                placeDialog(true);
                break;
            case 4:
                clearMenu();
                session.state = -1;
                // A party of four or more has no room for a fetched pet, so message 11 is shown
                // instead.
                if (4 - GameSession.actorList.size() <= 0) {
                    showMessage(8, 11);
                    break;
                }

                synchronized (Main.instance) {
                    final BluetoothExchange exchange = session = new BluetoothExchange();
                    worker = new Thread() {
                        @Override
                        public void run() {
                            Pet pet = null;
                            try {
                                pet = exchange.fetch();
                            } catch (Exception e) {
                                e.printStackTrace();
                                // If the session has already set code 4, a failure keeps it, so
                                // tick can still list the missing packs. Any other failure becomes
                                // code 3.
                                if (exchange.state != 4) {
                                    exchange.state = 3;
                                }
                            }
                            // A cancelled thread leaves the exchanged pet and the worker of a later
                            // transfer alone.
                            synchronized (Main.instance) {
                                if (worker == this) {
                                    exchangedPet = pet;
                                    worker = null;
                                }
                            }
                        }
                    };
                }
                worker.start();
                placeDialog(true);
                break;
        }
        // Commands follow the field state, which showMessage may have switched to 8 during this
        // call.
        addCommands(Main.canvas.commands);
    }

    /**
     * Blocking states centre a bordered dialog on the raw screen. Menu states place a borderless
     * dialog 16 pixels above the menu top. With no menu, the non-blocking case leaves the dialog
     * where it was.
     */
    public void placeDialog(boolean blocking) {
        if (blocking) {
            dialog.showBorder = true;
            dialog.centerVertically = true;
            dialog.setPosition(GameView.rawWidth >> 1, GameView.rawHeight >> 1);
        }
        else if (menu != null) {
            dialog.showBorder = false;
            dialog.centerVertically = false;
            dialog.setPosition(GameView.rawWidth >> 1, (menu.topY - 16) - dialog.contentHeight);
        }
    }
}
