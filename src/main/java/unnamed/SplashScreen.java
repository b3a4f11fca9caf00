/*
 * Drives the title sequence as a three-state machine. State 0 shows a splash image for 2000 ms,
 * and state 1 shows a message box for 2000 ms or, when showHint is set, until a key is pressed.
 * State 2 shows a shaking logo above a main menu that slides up from below the screen. setState
 * loads each state's resources and drops the previous ones, tick advances timers and the slide,
 * and paint draws what the current state holds. Once state 2 is reached, logoShown makes later
 * instances start there directly, and menu choices arrive by id in onMenuItem.
 */
package unnamed;

import game.Main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen implements Screen
{
    private Menu menu;
    /**
     * Set on entering state 2 and read by the constructor to skip straight there.
     */
    public static boolean logoShown = false;
    /**
     * Makes state 1 wait for a key instead of its timer and adds hint texts.
     */
    public static boolean showHint = false;
    /**
     * Resting top edge of the menu in pixels, recomputed by buildMenu.
     */
    public static int baseY;
    /**
     * Equal to 5 / 500 in 16.16: pixels of shake for each millisecond of shakeTime left.
     */
    public static final int shakeAmount;
    /**
     * Flips on each paint while shaking, so the offset alternates sides.
     */
    private boolean shakeFlip;
    public int state;
    /**
     * Countdown in ms for states 0 and 1, decreased by Main.frameDelta rather than the tick
     * argument.
     */
    public int timer;
    /**
     * Menu top in 16.16 pixels while it slides.
     */
    public int scrollPos;
    /**
     * Bounce steps left, set to 6 on entering state 2.
     */
    public int bounces;
    public int shakeTime;
    /**
     * Milliseconds until the next shake, reloaded with 2000 plus randomUpTo(3000).
     */
    public int eventTimer;
    public int savedSelection;
    public MessageBox dialog;
    /**
     * Five logo copies in which index i is 7 * i px narrower; paint picks one by the size of the
     * shake offset.
     */
    private Image[] logoFrames;
    private Image splashImage;
    
    public SplashScreen() {
        this.state = 0;
        this.eventTimer = RenderUtil.randomUpTo(3000) + 2000;
        this.logoFrames = new Image[5];
        this.setState(SplashScreen.logoShown ? 2 : 0);
    }
    
    public void buildMenu() {
        // For example, rawHeight 320 gives baseY 192 and a 96 px menu, while rawHeight 160 gives
        // 112, capped to 96, with a height of 32 raised to 48.
        SplashScreen.baseY = (GameView.rawHeight >> 1) + 32;
        if (SplashScreen.baseY > GameView.rawHeight - 64) {
            SplashScreen.baseY = GameView.rawHeight - 64;
        }
        int height = GameView.rawHeight - 32 - SplashScreen.baseY;
        if (height < 48) {
            height = 48;
        }
        // The first build starts the menu below the screen so it can slide in
        if (this.menu == null) {
            this.scrollPos = GameView.rawHeight + 64 << 16;
        }
        else {
            this.scrollPos = SplashScreen.baseY << 16;
        }
        this.menu = Main.canvas.createPanel(this.scrollPos >> 16, height);
        // The item with id 0 is offered only when save data exists; the ids, not the positions,
        // are what reach onMenuItem.
        if (Main.instance.hasSaveData()) {
            this.menu.addTextItem(0, Texts.getText(6, 0));
        }
        this.menu.addTextItem(1, Texts.getText(6, 1));
        this.menu.addTextItem(2, Texts.getText(6, 2));
        this.menu.addTextItem(3, Texts.getText(6, 4));
        this.menu.addTextItem(4, Texts.getText(6, 3));
        if (SoundPlayer.amrSupported) {
            this.menu.addLabeledItem(6);
        }
        this.menu.addLabeledItem(8);
        Main.canvas.commands.addCommand(CommandBar.quitCommand);
    }
    
    @Override
    public void onExit() {
    }
    
    @Override
    public void onResume() {
        // Key state is cleared so a press carried over from the previous screen is not acted on.
        GameView.lastKey = 0;
        GameView.keyStates = 0;
        // Before the first build there is no menu whose selection and scroll could be kept.
        if (this.menu != null) {
            this.restoreMenu();
        }
    }
    
    @Override
    public void addCommands(final CommandBar commandBar) {
    }
    
    @Override
    public void addMenuItems(final Menu menu) {
    }
    
    @Override
    public void onCommand(final Command command) {
        // Select is forwarded to the menu, which reports the chosen id back through onMenuItem.
        if (command == CommandBar.selectCommand) {
            this.menu.commandAction(command);
        }
        if (command == CommandBar.quitCommand) {
            Main.gameThread = null;
        }
    }
    
    @Override
    public void onMenuItem(final int id) {
        switch (id) {
            case 0: {
                Main.gameState.startGame(false);
                break;
            }
            case 1: {
                // With save data present, item 1 changes to screen 15 instead of starting at once;
                // without it, a game starts with true.
                if (Main.instance.hasSaveData()) {
                    final ScreenManager screenManager = GameSession.screenManager;
                    screenManager.ready = false;
                    screenManager.changeScreen(15, new int[] { 3 });
                    break;
                }
                Main.gameState.startGame(true);
                break;
            }
            case 2: {
                DialogForm.openAt(-2);
                // Rebuilds the menu after the form opens, keeping its selection and scroll.
                this.restoreMenu();
                break;
            }
            case 4: {
                DialogForm.openAt(103);
                break;
            }
            case 3: {
                GameSession.screenManager.changeScreen(16, new int[] { 0 });
                break;
            }
        }
    }
    
    @Override
    public void tick(final int elapsed) {
        switch (this.state) {
            case 0: {
                this.timer -= Main.frameDelta;
                if (this.timer <= 0) {
                    this.setState(1);
                    break;
                }
                break;
            }
            case 1: {
                // With showHint set, any key moves on and the timer is not used.
                if (SplashScreen.showHint) {
                    if (GameView.lastKey != 0) {
                        this.setState(2);
                        break;
                    }
                }
                else {
                    this.timer -= Main.frameDelta;
                    if (this.timer <= 0) {
                        this.setState(2);
                    }
                    break;
                }
                break;
            }
            case 2: {
                this.eventTimer -= elapsed;
                // Each expiry calls handleInput(250) and starts a 500 ms shake.
                if (this.eventTimer <= 0) {
                    Main.instance.handleInput(250);
                    this.shakeTime = 500;
                    this.eventTimer = RenderUtil.randomUpTo(3000) + 2000;
                }
                if (this.shakeTime > 0) {
                    this.shakeTime -= elapsed;
                }
                // While the menu sits below its resting place it rises by a frame-scaled 250 px,
                // and the action key is cleared so nothing is chosen mid-slide.
                if (this.menu.topY > SplashScreen.baseY) {
                    this.scrollPos -= RenderUtil.scaleByFrame(16384000);
                    this.menu.topY = this.scrollPos >> 16;
                    GameView.actionPressed = false;
                }
                if (this.menu.topY > SplashScreen.baseY) {
                    break;
                }
                // Small bounce once the menu has reached its resting place
                if (this.bounces > 1) {
                    // Each pass puts the menu bounces px below baseY and counts down, 6 then 5
                    // down to 2; the next tick slides from there, and once bounces reaches 1 the
                    // menu stays at baseY.
                    this.scrollPos = SplashScreen.baseY + this.bounces << 16;
                    this.menu.topY = this.scrollPos >> 16;
                    --this.bounces;
                    break;
                }
                this.menu.topY = SplashScreen.baseY;
                break;
            }
        }
    }
    
    public void restoreMenu() {
        // buildMenu replaces the menu object, so selection and scroll are copied onto the new one
        // and skipNextPaint is set on it.
        final int selected = this.menu.selected;
        final int firstVisible = this.menu.firstVisible;
        this.buildMenu();
        this.menu.selected = selected;
        this.menu.firstVisible = firstVisible;
        this.menu.skipNextPaint = true;
        this.savedSelection = selected;
    }
    
    public void setState(final int state) {
        // Every state change first clears held keys and the command bar.
        GameView.lastKey = 0;
        GameView.keyStates = 0;
        Main.canvas.commands.reset();
        this.state = state;
        switch (state) {
            case 2: {
                Main.canvas.clearAndFlush();
                SplashScreen.logoShown = true;
                // Releases the message box and splash image of the earlier states.
                this.dialog = null;
                this.splashImage = null;
                RippleEffect.start();
                this.buildMenu();
                final int step = 7;
                Image image;
                // Screens narrower than 164 px get the small logo.
                if (GameView.rawWidth < 164) {
                    image = GameSession.resources.loadImage("gamelogo");
                }
                else {
                    image = GameSession.resources.loadImage("gamelogoBig");
                }
                this.logoFrames[0] = image;
                final Image logo = this.logoFrames[0];
                boolean grow = false;
                if (step * 5 + logo.getWidth() > GameView.rawWidth) {
                    grow = false;
                }
                // Pre-scaled copies of the logo, one per shake offset
                for (int i = 0; i < 5; ++i) {
                    // grow is false here, so frame i is 7 * i px narrower, and its height keeps
                    // the aspect ratio: a 140 x 60 logo gives frame 2 at 126 x 54.
                    int frameWidth = logo.getWidth() + (grow ? (i * step) : (-(i * step)));
                    if (frameWidth > GameView.rawWidth) {
                        frameWidth = GameView.rawWidth;
                    }
                    this.logoFrames[i] = RenderUtil.scaleImage(logo, 0, 0, logo.getWidth(), logo.getHeight(), frameWidth, FixedMath.mulFix(logo.getHeight() << 16, FixedMath.divFix(frameWidth << 16, logo.getWidth() << 16)) >> 16, false);
                }
                this.bounces = 6;
                // The jingle is skipped when the pause menu is up.
                if (!Main.inPauseMenu) {
                    GameSession.soundPlayer.playJingle();
                    break;
                }
                break;
            }
            case 1: {
                this.timer = 2000;
                this.splashImage = null;
                this.dialog = new MessageBox(GameView.centerX, GameView.centerY, GameView.viewWidth - 8, GameView.viewHeight - 16, 3, true, true, true, true);
                String message = Texts.getText(10, 6);
                if (SplashScreen.showHint) {
                    // The hint text is appended after a "||" separator.
                    message = new StringBuffer().append(message).append("||").append(Texts.getText(10, 7)).toString();
                }
                this.dialog.setText(message);
                break;
            }
            case 0: {
                this.splashImage = GameSession.resources.loadImage("splash");
                this.timer = 2000;
                break;
            }
        }
    }
    
    @Override
    public void paint(final Graphics graphics) {
        switch (this.state) {
            case 0: {
                Main.canvas.fillBackground(graphics, 0);
                graphics.drawImage(this.splashImage, GameView.centerX, GameView.centerY, Graphics.VCENTER | Graphics.HCENTER);
                break;
            }
            case 1: {
                Main.canvas.fillBackground(graphics, 0);
                graphics.setFont(GameSession.smallFont);
                this.dialog.paint(graphics);
                if (SplashScreen.showHint) {
                    graphics.setColor(16777215);
                    // Draws the hint label in the bottom-left corner when keys are swapped and
                    // bottom-right otherwise.
                    graphics.drawString(Texts.getText(9, 9), CommandBar.useSwappedKeys ? 3 : (GameView.viewWidth - 2), GameView.rawHeight - 1, CommandBar.useSwappedKeys ? Graphics.BOTTOM | Graphics.LEFT : Graphics.BOTTOM | Graphics.RIGHT);
                    break;
                }
                break;
            }
            case 2: {
                if (this.logoFrames != null) {
                    int offset = 0;
                    if (this.shakeTime > 0) {
                        // The offset shrinks with shakeTime, so 300 ms left gives 3 px and logo
                        // frame 3, drawn on alternate sides on each paint.
                        offset = (FixedMath.mulFix(SplashScreen.shakeAmount, this.shakeTime << 16) >> 16);
                        this.shakeFlip = !this.shakeFlip;
                        if (this.shakeFlip) {
                            offset = -offset;
                        }
                    }
                    // While the menu is below baseY the logo is raised by the same amount, so it
                    // comes down as the menu rises.
                    final int menuOffset = this.menu.topY - SplashScreen.baseY;
                    graphics.drawImage(this.logoFrames[Math.abs(offset)], (GameView.rawWidth >> 1) + offset, (GameView.rawHeight >> 1) - 32 - menuOffset, Graphics.VCENTER | Graphics.HCENTER);
                    break;
                }
                break;
            }
        }
    }
    
    static {
        // Default used until buildMenu runs.
        SplashScreen.baseY = GameView.rawHeight - 64;
        shakeAmount = FixedMath.divFix(327680, 32768000);
    }
}
