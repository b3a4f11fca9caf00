/*
 * Runs a swing mini-game in which the player's angle, a 16.16 fixed-point value, is pushed by the
 * left and right keys and pulled back toward zero otherwise. onTick integrates angular velocity,
 * stops the angle at ±100.0 and reverses velocity there, scoring a bounce when the limit reached
 * differs from the last one. It also places two hook actors and pans the camera. drawOverlay turns
 * the size of the angle into a sprite frame and mirrors the sprite for negative angles. restart
 * sets GameView.phase to 1 and builds the player and hooks; onExit sets it back to 0 and rebuilds
 * the normal player at the rest position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SwingController extends MiniGameScreen {
  /**
   * Built from 8.0 over 100.0 in 16.16. With divFix and mulFix acting as 16.16 divide and
   * multiply, a full 100.0 angle maps to frame 8.
   */
  public static final int MAX_SWING = FixedMath.divFix(524288, 6553600);
  public static final int MAX_OFFSET = FixedMath.divFix(2097152, 6553600);
  public static Vec2 restPos;
  public static Actor player;
  public Actor leftHook;
  public Actor rightHook;
  public boolean hitLimit;
  public int lastSide;
  public int swingTicks;
  public int pushDir;
  public int angle = 0;
  public int angularVel;
  public int leftPull;
  public int rightPull;

  /**
   * Replaces any existing player actor and resets restPos. Id 0 uses type 42 and any other id uses
   * 17.
   */
  public static void createPlayer(int id) {
    if (player != null)
      GameSession.level.removeActor(player);
    restPos = new Vec2(185, 698);
    player = new Actor(id == 0 ? 42 : 17, id, restPos.posX, restPos.posY);
    player.label = Texts.getText(12, 9);
    player.sprite.setFrame(GameSession.unlocked[3] ? 0 : 1);
    GameSession.level.addActor(player);
  }

  public void restart() {
    super.restart();
    pushDir = 0;
    lastSide = 0;
    GameView.phase = 1;
    angle = 0;
    angularVel = 0;
    leftPull = 0;
    rightPull = 0;
    hitLimit = false;
    createPlayer(7);
    leftHook = new Actor(18, 7, -100, -100);
    rightHook = new Actor(18, 7, -100, -100);
    rightHook.sprite.setTransform(2);
    showSprites = true;
  }

  // angle, velocity and pulls are 16.16 fixed-point values
  public void onTick(int dt) {
    boolean keyActive = false;
    // Pushing stops once held-key time reaches 100. Releasing every key (lastKey 0) resets that
    // timer.
    boolean overSpeed = swingTicks >= 100;
    if (GameView.lastKey == 0) {
      pushDir = 0;
      swingTicks = 0;
    }
    // Each pushed tick adds 180.0 to velocity, capped near 1000.0, and sets the opposite hook's
    // pull to 32.0.
    if (GameView.rightHeld && angularVel < 65536000 && !overSpeed) {
      angularVel += 11796480;
      leftPull = 2097152;
      if (angle > 0)
        hitLimit = false;
      pushDir = 1;
      keyActive = true;
      swingTicks += dt;
    } else if (GameView.leftHeld && angularVel > -65536000 && !overSpeed) {
      angularVel -= 11796480;
      rightPull = 2097152;
      if (angle < 0)
        hitLimit = false;
      pushDir = 2;
      keyActive = true;
      swingTicks += dt;
    } else if (angle > 0) {
      angularVel -= RenderUtil.scaleByFrame(FixedMath.mulFix(angle, 131072));
      if (angularVel < -65536000)
        angularVel = -65536000;
    } else if (angle < 0) {
      angularVel += RenderUtil.scaleByFrame(FixedMath.mulFix(-angle, 131072));
      if (angularVel > 65536000)
        angularVel = 65536000;
    }
    boolean wasRight = angle > 0;
    angle += RenderUtil.scaleByFrame(angularVel);
    // At ±100.0 the velocity reflects. Scoring happens only when the side differs from lastSide,
    // so repeated hits on one side score nothing. hitLimit is cleared only in the key branches.
    if (angle > 6553600) {
      angle = 6553600;
      angularVel = -angularVel;
      if (!hitLimit) {
        if (lastSide != 2)
          bounce();
        hitLimit = true;
        lastSide = 2;
      }
    } else if (angle < -6553600) {
      angle = -6553600;
      angularVel = -angularVel;
      if (!hitLimit) {
        if (lastSide != 1)
          bounce();
        hitLimit = true;
        lastSide = 1;
      }
    }
    if (!hitLimit && keyActive)
      GameSession.soundPlayer.playSound(22);
    // Crossing zero halves velocity, which damps the swing.
    if (wasRight && angle < 0 && angularVel < 0)
      angularVel >>= 1;
    if (!wasRight && angle > 0 && angularVel > 0)
      angularVel >>= 1;
    // Pulls decay by 80.0 per frame unit and stop at zero.
    if (leftPull > 0) {
      leftPull -= RenderUtil.scaleByFrame(5242880);
      if (leftPull < 0)
        leftPull = 0;
    }
    if (rightPull > 0) {
      rightPull -= RenderUtil.scaleByFrame(5242880);
      if (rightPull < 0)
        rightPull = 0;
    }
    // max is the angle times 32.0 over 100.0 and is negative for negative angles. It caps the pull
    // on the side the player leans toward at |max|.
    int max = FixedMath.mulFix(MAX_OFFSET, angle);
    if (angle < 0 && leftPull > -max)
      leftPull = -max;
    if (angle > 0 && rightPull > max)
      rightPull = max;
    int holdX = restPos.posX;
    int holdY = player.y + 32;
    // Only the integer part of each pull (>>16) moves the hooks inward. The camera adds a quarter
    // of max's integer part.
    leftHook.placeAt(holdX - 48 + (leftPull >> 16), holdY);
    rightHook.placeAt(holdX + 32 - (rightPull >> 16), holdY);
    camera.panTo(target.pixelX + (max >> 18) - GameView.centerX, target.pixelY - 32 - GameView.centerY);
  }

  public void bounce() {
    score += 5;
    // The burst appears at the player's left edge for negative angles and 32 pixels right
    // otherwise.
    int offset = angle < 0 ? 0 : 32;
    spawnBurst(player.x + offset, player.y, 1, 0, angle < 0 ? 1 : 2);
  }

  public void drawOverlay(Graphics g) {
    int mag = Math.abs(angle);
    int frame = FixedMath.mulFix(MAX_SWING, mag) >> 16;
    if (angle < 0) {
      // Negative angles mirror the sprite and shift it 18 pixels left so it stays over the pivot.
      player.sprite.setTransform(2);
      player.x = restPos.posX - 18;
    } else {
      player.sprite.setTransform(0);
      player.x = restPos.posX;
    }
    player.sprite.setFrame(frame);
    // Camera offsets are negated and converted from 16.16 to whole pixels.
    int camX = -camera.cameraX >> 16;
    int camY = -camera.cameraY >> 16;
    leftHook.paint(g, camX, camY);
    rightHook.paint(g, camX, camY);
  }

  public void onExit() {
    super.onExit();
    GameView.phase = 0;
    createPlayer(0);
    player.sprite.setFrame(0);
    player.sprite.setTransform(0);
    player.placeAt(restPos.posX, restPos.posY);
  }
}
