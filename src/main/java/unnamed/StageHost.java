/*
 * Runs one minigame inside a screen. The full constructor builds the race, card or tone view for
 * the kind, and tick drives it each frame until the view reports an end. update advances the time
 * in remaining, turns held directions into one-frame presses and passes them, with the action
 * press, to the view. draw paints that view plus the optional digits and timer. When the game
 * ends, tick adds badgeCount to the score once and swaps the commands to Exit and Again.
 */
package unnamed;

import game.Main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Hosts one minigame chosen by kind 0 to 3. It owns the timer and edge-detects directions before
 * passing input to the active view.
 * As screen 12 (the stadium) it first offers the four kinds in a menu, then runs the picked one
 * and pays its badgeCount into the money.
 */
public class StageHost implements Screen {
    /**
     * Shared by all instances; each new game overwrites them.
     */
    public static GameFacade store;
    public static ActorList party;
    public static ResourceLoader archive;
    /**
     * Runs per race: 1 for kind 0 and 2 for kind 1. Other kinds leave it at 1.
     */
    public int runCount;
    public int winner;
    /**
     * Per-kind time limit. An entry above 0 makes the game a countdown, while -1 makes remaining
     * count up from -1 and hides the timer.
     */
    public static final int[] maxValues = {-1, -1, -1, -1};
    /**
     * Per-kind switch for drawing the badgeCount digits.
     */
    public static final boolean[] flashed = {false, false, false, false};
    public static final String[] gameNames = {"Hurdle Race", "Hurdle Race, 2-4 Runs", "Card Memory", "Tone Sequence"};
    public Pet player;
    public int kind;
    public CommandBar commands = Main.canvas.commands;
    public int badgeCount;
    /**
     * Milliseconds left when timed, otherwise time elapsed since the start.
     */
    public int remaining;
    /**
     * Starts true in the menu form, so tick does nothing there.
     */
    public boolean finished;
    public boolean timed;
    public CountdownScene raceView = null;
    public CardMemoryScreen boardView = null;
    public SequenceGameScreen sceneView = null;
    public Backdrop overlay = null;
    /**
     * Directions held on the previous frame, used to detect new presses.
     */
    public boolean prevUp = false;
    public boolean prevDown = false;
    public boolean prevLeft = false;
    public boolean prevRight = false;

    /**
     * Screen 12 before a game is picked: addCommands opens the menu of the four kinds.
     */
    public StageHost() {
        kind = -1;
        finished = true;
    }

    public StageHost(int kind, Pet player, GameFacade store, ActorList party, ResourceLoader archive) {
        runCount = 1;
        winner = 0;
        this.kind = kind;
        this.player = player;
        StageHost.store = store;
        StageHost.party = party;
        StageHost.archive = archive;
        badgeCount = 0;
        remaining = maxValues[kind];
        timed = remaining > 0;
        initView();
    }

    private void initView() {
        overlay = new Backdrop();
        overlay.loadImages();
        runCount = 1;
        switch (kind) {
            case 0:
                raceView = new CountdownScene();
                raceView.start(this, player, overlay);
                runCount = 1;
                break;
            case 1:
                raceView = new CountdownScene();
                raceView.start(this, player, overlay);
                runCount = 2;
                break;
            case 2:
                boardView = new CardMemoryScreen();
                boardView.setUp(this, player, overlay);
                break;
            case 3:
                sceneView = new SequenceGameScreen();
                sceneView.setUp(this, player, GameView.viewWidth, GameView.viewHeight, overlay);
                break;
        }
    }

    public void update(int delta) {
        boolean running = true;
        if (timed) {
            // A countdown stops at 0 and ends the game before that frame's input is read.
            if (remaining > 0) {
                remaining -= delta;
                if (remaining <= 0) {
                    remaining = 0;
                    finished = true;
                    return;
                }
            }
        }
        else {
            remaining += delta;
        }
        boolean up = false;
        boolean down = false;
        boolean left = false;
        boolean right = false;
        // A direction counts only on the frame it turns on. While GameView's repeat filter runs,
        // held directions are masked between repeats, so each repeat pulse also arrives here as a
        // new press.
        if (!prevUp && GameView.upHeld) {
            up = true;
        }
        prevUp = GameView.upHeld;
        if (!prevDown && GameView.downHeld) {
            down = true;
        }
        prevDown = GameView.downHeld;
        if (!prevLeft && GameView.leftHeld) {
            left = true;
        }
        prevLeft = GameView.leftHeld;
        if (!prevRight && GameView.rightHeld) {
            right = true;
        }
        prevRight = GameView.rightHeld;
        switch (kind) {
            case 0:
            case 1:
                // The jump is triggered here, before tick also receives the same action press.
                if (GameView.actionPressed) {
                    raceView.jump();
                }
                running = raceView.tick(remaining, up, down, left, right, GameView.actionPressed);
                break;
            case 2:
                running = boardView.update(remaining, up, down, left, right, GameView.actionPressed);
                break;
            case 3:
                running = sceneView.update(remaining, up, down, left, right);
                break;
        }
        // A view returning false ends the game and hides the pet's sprite.
        if (!running) {
            finished = true;
            player.sprite.enabled = false;
        }
    }

    public void draw(Graphics g) {
        switch (kind) {
            case 0:
            case 1:
                overlay.drawScene(g);
                raceView.render(g, GameView.viewWidth, GameView.viewHeight, remaining);
                overlay.drawBunting(g);
                break;
            case 2:
                boardView.render(g, GameView.viewWidth, GameView.viewHeight, remaining);
                break;
            case 3:
                sceneView.render(g, GameView.viewWidth, GameView.viewHeight, remaining);
                break;
        }
        if (flashed[kind]) {
            RenderUtil.drawDigits(g, badgeCount, 2, 1, false, true, false, 0);
        }
        // The timer is drawn only for kinds whose maxValues entry is not -1.
        if (maxValues[kind] != -1) {
            RenderUtil.drawTimer(g, remaining, timed, !timed);
        }
    }

    /**
     * Mode 1 gives Exit and Help during play; any other mode gives Exit and Again after the end.
     */
    public void setCommands(int mode) {
        commands.reset();
        if (mode == 1) {
            commands.addCommand(CommandBar.exitCommand);
            commands.addCommand(CommandBar.helpCommand);
        }
        else {
            commands.addCommand(CommandBar.exitCommand);
            commands.addCommand(CommandBar.againCommand);
        }
    }

    public void onCommand(Command cmd) {
        if (cmd == CommandBar.exitCommand) {
            GameSession.level.redraw();
        }
        if (cmd == CommandBar.helpCommand) {
            DialogForm.open();
        }
        if (cmd == CommandBar.againCommand) {
            // Again reopens screen 12 without a kind.
            GameSession.screenManager.changeScreen(12);
        }
    }

    public void addCommands(CommandBar bar) {
        if (kind >= 0) {
            // As in the world mini-games, the HUD slides away from the game's own digits.
            GameSession.hud.slideOut();
            setCommands(1);
            return;
        }
        // Menu form: a fresh menu lists the four kinds under item codes 0 to 3, which onMenuItem
        // receives.
        Main.canvas.currentMenu = new Menu(0);
        for (int k = 0; k < 4; ++k) {
            Main.canvas.currentMenu.addTextItem(k, gameNames[k]);
        }
    }

    /**
     * A kind picked from the menu of addCommands; 1000 comes from the menu's back command.
     */
    public void onMenuItem(int code) {
        // Codes 0 to 3 reopen screen 12 with the kind as its argument. Any other code leaves
        // through the level redraw.
        if (code < 4) {
            GameSession.screenManager.changeScreen(12, new int[] {code});
        } else {
            GameSession.level.redraw();
        }
    }

    public void tick(int delta) {
        // The finished check stops updates after the end, so the score is added only once.
        if (finished) {
            return;
        }
        update(delta);
        // CountdownScene advances the pet's sprite itself; the card and tone games leave that to
        // the host.
        if (kind > 1) {
            player.sprite.advance(delta);
        }
        if (finished) {
            Main.gameState.addScore(badgeCount);
            setCommands(0);
        }
    }

    public void paint(Graphics g) {
        if (kind < 0) {
            // The menu form only blacks out the screen, and the canvas draws the kind menu over
            // it.
            Main.canvas.fillBackground(g, 0);
            return;
        }
        draw(g);
    }

    /**
     * Leave-time work: the pet's sprite is given back when the player leaves mid-game.
     */
    public void onExit() {
        if (player != null) {
            player.sprite.enabled = false;
        }
    }

    public void onResume() {
    }

    public void addMenuItems(Menu ui) {
    }
}
