package unnamed;

import game.Main;

import javax.microedition.lcdui.Graphics;

/**
 * The game canvas: each frame it updates and paints the current screen, the session, the HUD,
 * the hint overlay and the command bar. GameView.render reads the keys and updates the ripple
 * before, and handles the menu after.
 */
public class PlayCanvas extends GameView {

    public PlayCanvas() {
        super();
    }

    public static void drawDebug(Graphics g) {
    }

    @Override
    public void drawOverlay(Graphics g) {
        ScreenManager manager = GameSession.screenManager;
        // Before a screen manager exists nothing is drawn at all, not even hints or the command
        // bar.
        if (manager == null) {
            return;
        }
        Screen screen = manager.currentScreen;
        if (screen != null) {
            // Screens without a background of their own are drawn over the title ripple.
            if (!ScreenManager.hudVisible[manager.screenId]) {
                RippleEffect.render(g);
            } else {
                fillBackground(g, 0);
            }
            // A hint holds the screen until it is closed: its box has the command bar, and the
            // screen would change the bar under it. So does a pop-up menu (the options menu): the
            // key that picks an item must not act on the screen too. A screen's own panel (mode 2)
            // does not. A screen whose change has been asked for is left as its leave-time work
            // left it.
            if (!hints.visible && !manager.transitioning && (currentMenu == null || currentMenu.mode == 2)) {
                screen.tick(Main.frameDelta);
            }
            // The game state is updated every frame, also while a hint, a menu or a pending change
            // holds back the screen's tick.
            Main.gameState.update(Main.elapsedMillis, Main.frameDelta);
            // A tick that ended the game (endGame) has dropped the level that a game screen
            // draws; it is not painted again before the title replaces it.
            if (GameSession.level != null || !ScreenManager.hudVisible[manager.screenId]) {
                screen.paint(g);
            }
            if (GameSession.inGame && GameSession.hud != null && ScreenManager.hudVisible[manager.screenId]) {
                GameSession.hud.draw(g);
            }
        }
        // Hints, then the command bar, are drawn last so they stay above the screen and the HUD.
        hints.update(Main.frameDelta);
        hints.paint(g);
        drawDebug(g);
        commands.advanceSlides(Main.frameDelta);
        commands.paint(g);
    }
}
