/*
 * Full-screen game canvas that owns the shared back buffer, reads keys into static flags each
 * frame, routes soft-key commands and draws the current menu. render is the per-frame entry point:
 * it runs a queued command, then reads input and paints the menu. During screen transitions it
 * hands drawing to a spinner thread instead. keyPressed only queues commands, so they run in
 * render rather than on the event thread. sizeChanged derives the static layout sizes other
 * classes read, and startLoop runs the spinner until render clears running.
 */
package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameView extends GameCanvas {
    /**
     * Graphics of the off-screen buffer. render and the spinner thread both draw into it, and
     * flushGraphics shows it.
     */
    public Graphics buffer;
    public CommandBar commands = new CommandBar();
    public Menu currentMenu;
    public static boolean closing;
    public HintOverlay hints = new HintOverlay();
    /**
     * Spinner thread while one runs. It is volatile because render reads it and the thread itself
     * clears it.
     */
    public volatile Thread loopThread;
    /**
     * D-pad input timing state machine. Progression: 1 (idle) -> 2 (first press,
     * immediate) -> 3 (held) -> 4 (auto-repeat every 200 ms)
     */
    public static int phase;
    /**
     * Milliseconds gathered in phases 3 and 4.
     */
    public static int phaseTimer;
    /**
     * Last pressed key code, zeroed on release. readKeys uses it to treat the 5 key as the action.
     */
    public static int lastKey = 0;
    public static int keyStates = 0;
    /**
     * Screen size as reported. The view fields below are clamped copies of it.
     */
    public static int rawWidth;
    public static int rawHeight;
    public static int viewWidth;
    public static int viewHeight;
    public static int playHeight;
    public static int centerX;
    public static int centerY;
    public static int halfPlayHeight;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuInnerHeight;
    public static int panelX;
    public static int panelY;
    /**
     * Spinner loop flag. The thread sets it when it starts, and render clears it.
     */
    public static volatile boolean running;
    /**
     * Set when clamping made the view smaller than the screen.
     */
    public static boolean sizeDirty;
    public static boolean actionHeld;
    /**
     * True only on the frame the action goes down.
     */
    public static boolean actionPressed;
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static boolean anyDirection;
    /**
     * Command queued by keyPressed for the next render() tick.
     */
    public Command pendingCommand;

    public GameView() {
        super(false);
        setFullScreenMode(true);
        buffer = getGraphics();
        closing = false;
    }

    /**
     * Back from a form (DialogForm): only once this canvas is shown again may the main loop put
     * the pause canvas in place of another screen.
     */
    @Override
    public void showNotify() {
        Main.suppressMenu = false;
    }

    @Override
    public void sizeChanged(int newWidth, int newHeight) {
        // Layout is fixed once the game runs, so later size changes are ignored.
        if (Main.gameRunning) {
            return;
        }
        rawWidth = viewWidth = newWidth;
        rawHeight = viewHeight = newHeight;

        //large screens are clamped to a maximum 256 field
        if (viewWidth > 256) {
            viewWidth = 256;
        }

        if (viewHeight > 256) {
            viewHeight = 256;
        }

        // Example: a 240x320 screen gives a 240x256 view, a 128x160 menu and centre (120, 128). It
        // also sets sizeDirty because the height was clamped.
        menuWidth = viewWidth;
        if (menuWidth > 128) {
            menuWidth = 128;
        }
        menuHeight = viewHeight;
        if (menuHeight > 160) {
            menuHeight = 160;
        }

        menuInnerHeight = menuHeight - Hud.separatorY;

        playHeight = viewHeight - Hud.separatorY;
        centerX = viewWidth / 2;
        centerY = viewHeight / 2;
        halfPlayHeight = playHeight / 2;

        if (rawWidth != viewWidth || rawHeight != viewHeight) {
            sizeDirty = true;
        }
    }

    /**
     * Starts a spinner only if none is running. In game on screen 1, or in mode 1, it then saves,
     * after the spinner has drawn its first frame.
     */
    public void startSpinner() {
        if (loopThread == null) {
            startLoop();
            if (GameSession.inGame) {
                if (GameSession.screenManager.screenId == 1 || GameSession.screenManager.mode == 1) {
                    Main.instance.saveGame();
                }
            }
        }
    }

    public void clearAndFlush() {
        fillBackground(buffer, 0);
        flushGraphics();
    }

    public void fillBackground(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, rawWidth, rawHeight);
    }

    public void render() {
        // Commands queued by keyPressed run here first, on the rendering thread.
        if (pendingCommand != null) {
            handleCommand(pendingCommand);
            pendingCommand = null;
        }

        // While a spinner thread exists, a render call only asks it to stop and draws nothing. The
        // thread clears loopThread when its loop ends, so normal drawing resumes on a later call.
        if (loopThread != null) {
            running = false; return;
        }

        Main.instance.updateTimer();
        Graphics g = buffer;
        // Translation is cumulative, so translating by the negated current offset returns to the
        // origin before the full-screen clip is set.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, rawWidth, rawHeight);
        readKeys();
        RippleEffect.update();
        drawOverlay(g);
        // While a ripple runs, the frame shows only the overlay; menus are neither updated nor
        // drawn.
        if (RippleEffect.active) {
            flushGraphics();
            return;
        }
        if (currentMenu != null) {
            currentMenu.update(Main.frameDelta);
            // Checked again in case the update call left the menu field null.
            if (currentMenu != null) {
                currentMenu.paint(g);
            }
        }

        // Screens 8 to 11 never get the spinner, and neither does a transition under the pause
        // menu.
        if (!Main.inPauseMenu && GameSession.screenManager != null && GameSession.screenManager.transitioning && (GameSession.screenManager.screenId < 8 || GameSession.screenManager.screenId > 11)) {
            if (GameSession.screenManager.showSpinner) {
                startSpinner(); return;
            }
        }

        flushGraphics();
    }

    public void drawOverlay(Graphics g) {
    }

    public void setPendingCommand(Command cmd, Displayable source) {
        pendingCommand = cmd;
    }

    /**
     * An open menu may consume the command first. Then a visible hint overlay takes any command,
     * then the menu commands open the options menu, and only after that does the current screen
     * see it.
     */
    public void handleCommand(Command cmd) {
        if (currentMenu != null && currentMenu.commandAction(cmd)) {
            return;
        }
        if (hints.visible) {
            hints.onCommand(cmd);
            return;
        }

        if (cmd == CommandBar.menuCommand || cmd == CommandBar.menuAltCommand) {
            Main.canvas.createOptionsMenu();
            return;
        }

        if (GameSession.screenManager != null) {
            GameSession.screenManager.currentScreen.onCommand(cmd);
        }
    }

    @Override
    public void keyPressed(int keyCode) {
        lastKey = keyCode;
        // Key codes -6 and -7 pick the bar's first and second command slots. When several tests
        // match, render runs only the command queued last.
        if (keyCode == -6 && commands.commands[0] != null) {
            setPendingCommand(commands.commands[0], this);
        }
        if (keyCode == -7 && commands.commands[1] != null) {
            setPendingCommand(commands.commands[1], this);
        }
        if (commands.dirty && ((getKeyStates() & GameCanvas.FIRE_PRESSED) != 0 || lastKey == Canvas.KEY_NUM5)) {
            setPendingCommand(CommandBar.selectCommand, this);
        }
        if (keyCode == Canvas.KEY_NUM1 && Main.gameState != null) {
            Main.gameState.releaseSound();
        }
        // Star and pound send event 15 to the current pet with 0 or 1, and any exception from
        // these calls is dropped.
        try {
            if (keyCode == Canvas.KEY_STAR) {
                GameSession.level.currentPet.handleEvent(15, null, null, 0, 0);
            }
            if (keyCode == Canvas.KEY_POUND) {
                GameSession.level.currentPet.handleEvent(15, null, null, 1, 0);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void keyReleased(int keyCode) {
        lastKey = 0;
    }

    public void readKeys() {
        keyStates = getKeyStates();
        boolean wasHeld = actionHeld;
        // The '5' key also counts as the action button while it is down. keyReleased clears
        // lastKey.
        actionHeld = (keyStates & GameCanvas.FIRE_PRESSED) != 0 || lastKey == Canvas.KEY_NUM5;
        actionPressed = !wasHeld && actionHeld;
        int dirBits = keyStates;
        boolean anyDir = (dirBits & (GameCanvas.UP_PRESSED | GameCanvas.LEFT_PRESSED | GameCanvas.RIGHT_PRESSED | GameCanvas.DOWN_PRESSED)) != 0;
        // Example with 50 ms frames and a held direction: it passes on the first frame and is then
        // masked until 350 ms have gathered. The fall-through into phase 4 counts that frame
        // again, so repeats pass at frames 0, 10, 14, 18 and so on. Any other phase value,
        // including the initial 0, lets the raw bits through every frame.
        switch (phase) {
            case 1:
                // Falls through, so phase 1 is handled as phase 2 in the same frame.
                phase = 2;
            case 2:
                if (anyDir) {
                    phase = 3;
                    phaseTimer = 0;
                }
                else {
                    dirBits = 0;
                }
                break;

            case 3:
                if (!anyDir) {
                    // Release in phase 3 or 4 returns to phase 1, so the next press passes at
                    // once.
                    phase = 1;
                    dirBits = 0;
                    break;
                }
                phaseTimer += Main.frameDelta;
                if (phaseTimer < 350) {
                    dirBits = 0;
                    break;
                }
                phase = 4;
                phaseTimer = 0;
            case 4:
                if (!anyDir) {
                    phase = 1;
                    dirBits = 0;
                    break;
                }
                phaseTimer += Main.frameDelta;
                if (phaseTimer >= 200) {
                    // Subtracting instead of zeroing keeps leftover time, which holds repeats near
                    // one per 200 ms when frame lengths vary.
                    phaseTimer -= 200;
                }
                else {
                    dirBits = 0;
                }
                break;
        }
        upHeld = (dirBits & GameCanvas.UP_PRESSED) != 0;
        downHeld = (dirBits & GameCanvas.DOWN_PRESSED) != 0;
        leftHeld = (dirBits & GameCanvas.LEFT_PRESSED) != 0;
        rightHeld = (dirBits & GameCanvas.RIGHT_PRESSED) != 0;
        anyDirection = upHeld | downHeld | leftHeld | rightHeld;
    }

    /**
     * Resets every key field except phase and phaseTimer.
     */
    public void clearKeys() {
        keyStates = 0;
        lastKey = 0;
        actionHeld = false;
        actionPressed = false;
        upHeld = false;
        downHeld = false;
        leftHeld = false;
        rightHeld = false;
        anyDirection = false;
    }

    public void createMenu() {
        currentMenu = new Menu(1);
        currentMenu.addTextItem(1, Texts.getText(5, 1));
        currentMenu.addTextItem(2, Texts.getText(5, 2));
    }

    public void createOptionsMenu() {
        // On screen 2 the menu sits at the view centre on screens up to 160 high. Otherwise it
        // sits 72 pixels below panelY plus the HUD separator.
        if (GameSession.screenManager.screenId == 2) {
            if (viewHeight <= 160) {
                currentMenu = new Menu(0, centerY, 80);
            }
            else {
                currentMenu = new Menu(0, panelY + 72 + Hud.separatorY, 80);
            }
        }
        else {
            currentMenu = new Menu(0);
        }
        int screenId = GameSession.screenManager.screenId;
        // Stages 3 to 12 count as in play. Outside that range the extra entries are offered, but
        // only outside the pause menu.
        boolean outsidePlay = screenId < 3 || screenId > 12;
        // Outside the pause menu, the current screen adds its own items ahead of the shared
        // entries.
        if (!Main.inPauseMenu) {
            GameSession.screenManager.currentScreen.addMenuItems(currentMenu);
        }
        currentMenu.addLabeledItem(4);
        if (outsidePlay && !Main.inPauseMenu) {
            currentMenu.addLabeledItem(0);
        }
        if (outsidePlay && !Main.inPauseMenu && Main.hasBluetooth()) {
            currentMenu.addLabeledItem(1);
        }
        if (outsidePlay && !Main.inPauseMenu) {
            currentMenu.addLabeledItem(2);
        }
        if (GameSession.screenManager.screenId == 0 || Main.inPauseMenu) {
            if (SoundPlayer.amrSupported) {
                currentMenu.addLabeledItem(6);
            }
            currentMenu.addLabeledItem(8);
        }
        if (outsidePlay) {
            currentMenu.addLabeledItem(5);
        }
    }

    /**
     * A panel replaces any current menu; GameController builds its item lists on it.
     */
    public Menu createPanel(int y, int height) {
        currentMenu = new Menu(2, y, height);
        return currentMenu;
    }

    public void closeMenu() {
        currentMenu = null;
    }

    public void setPhase(int phase) {
        GameView.phase = phase;
    }

    public int getPhase() {
        return phase;
    }

    /**
     * The anonymous class's initializer runs on the calling thread, so one spinner frame is drawn
     * before start. The loop then redraws about every 10 ms until running goes false.
     */
    public void startLoop() {
        synchronized (this) {
            loopThread = new Thread() {
                // These fields hide GameView's static centerX and centerY inside the thread and
                // centre the spinner on the raw screen, not the clamped view.
                public int centerX;
                public int centerY;
                public int angle;
                public Vec2 arc;

                {
                    centerX = GameView.rawWidth >> 1;
                    centerY = GameView.rawHeight >> 1;
                    arc = new Vec2(0, 0);
                    drawSpinner();
                }

                @Override
                public void run() {
                    GameView.running = true;
                    do {
                        drawSpinner();
                        try {
                            Thread.sleep(10L);
                        } catch (Exception e) {
                        }
                    } while (GameView.running);
                    // Clearing loopThread lets render draw again and lets startSpinner start
                    // another spinner.
                    loopThread = null;
                    RenderUtil.releaseProgressBar();
                }

                public void drawSpinner() {
                    Graphics g = buffer;
                    int tx = g.getTranslateX();
                    int ty = g.getTranslateY();
                    // The shared buffer's translation is saved, reset for drawing and restored at
                    // the end.
                    g.translate(-tx, -ty);
                    g.setClip(0, 0, rawWidth, rawHeight);
                    Main.canvas.fillBackground(g, RippleEffect.palette[1]);
                    // The text is drawn in black one pixel down and right, then in white on top,
                    // giving a shadow.
                    g.setColor(0);
                    g.drawString(Texts.getText(10, 2), centerX + 1, centerY - 19, Graphics.BOTTOM | Graphics.HCENTER);
                    g.setColor(16777215);
                    g.drawString(Texts.getText(10, 2), centerX, centerY - 20, Graphics.BOTTOM | Graphics.HCENTER);
                    // arc is reset to (0, 40) each frame, rotated by angle, then shifted 50 to the
                    // right. angle grows by 5 and wraps at 360, and arc.posX minus and plus 10
                    // become the bar's ends.
                    arc.set(0, 40);
                    angle += 5;
                    if (angle >= 360) {
                        angle -= 360;
                    }
                    arc.rotate(angle);
                    arc.translate(50, 0);
                    RenderUtil.drawProgressBar(g, centerX, centerY, arc.posX - 10, arc.posX + 10);
                    flushGraphics();
                    g.translate(tx, ty);
                }
            };
        }
        loopThread.setPriority(Thread.MAX_PRIORITY);
        loopThread.start();
    }
}
