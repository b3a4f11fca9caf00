/*
 * Runs a repeat-the-sequence game. The pet walks to coloured buttons in a random order, and the
 * player must then press the matching directions in the same order. setUp builds the sequence and
 * button layout and calls startLevel. update then drives a state machine in which level is both
 * the round and the number of steps to repeat, growing from 2 to 20. currentX/currentY and
 * targetX/targetY carry the pet between buttons across ticks, and tick serves as the timer for
 * every state. A failure, or clearing level 20, adds badges to the host and makes update return
 * false.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class SequenceGameScreen
{
  public StageHost game;

  public GameUtil player;

  /**
   * Only the first 20 entries are filled, each a button index 0 to 3. sequenceIndex stays below
   * level, which is at most 20, so no index past 19 is read.
   */
  public int[] sequence = new int[40];
  public int level;
  // 0 = intro, 1 = playing the sequence, 2 = waiting for input, 3 = failed, 4 = level cleared
  public int state = 0; 
  public int mode; 


  public int abs(int a) { return a >= 0 ? a : -a; }

  public int stepDuration; 
  public int baseX, baseY; 
  public int currentX, currentY; 
  public int targetX, targetY; 


  public int[] buttonX = new int[4];
  public int[] buttonY = new int[4];
  public int[] buttonLitColor = new int[4]; 
  public int[] buttonDimColor = new int[4]; 
  public boolean[] buttonLit = new boolean[4]; 


  public int sequenceIndex;
  public int tick; 

  /**
   * Puts the pet back at its base position and restarts the intro. The sequence is kept, so each
   * round repeats the previous one with one more step.
   */
  public void startLevel(int level) 
  {
    this.level = level; 
    currentX = baseX;
    currentY = baseY;
    state = 0; 
    player.homeX = currentX;
    player.homeY = currentY;
    player.setState(1);

    stepDuration = 15; 

    sequenceIndex = 0;
    tick = 0;
    for (int i = 0; i < 4; i++) buttonLit[i] = false;
  }

  public void setUp(StageHost game, Pet pet, int w, int h, Backdrop backdrop) 
  {
    this.backdrop = backdrop;
    this.game = game;

    // no button may appear twice in a row
    for (int i = 0; i < 20; i++) {
      // Draws abs(nextInt) % 4 until the value differs from the previous entry.
      while (true) {
        sequence[i] = random.nextInt();
        if (sequence[i] < 0) sequence[i] = -sequence[i];
        sequence[i] %= 4;
        if (i > 0) {
          if (sequence[i] == sequence[i - 1]) continue; 
        }
        break;
      }
    }

    baseX = w / 2;
    baseY = h - 30;

    mode = 0;
    player = pet.sprite;
    player.enabled = true;

    // These indices match the input mapping in update (0 up, 1 left, 2 right, 3 down), laid out as
    // a diamond near the bottom of the screen.
    buttonX[0] = w / 2; 
    buttonX[1] = w / 4; 
    buttonX[2] = w * 3 / 4; 
    buttonX[3] = w / 2; 

    buttonY[0] = h - 40; 
    buttonY[1] = h - 25;
    buttonY[2] = h - 25;
    buttonY[3] = h - 10;

    final int RED = 0xFF0000;
    final int GREEN = 0x00FF00;
    final int BLUE = 0x0000FF;
    final int YELLOW = 0xFFFF00;
    buttonLitColor[0] = RED;
    buttonLitColor[1] = GREEN;
    buttonLitColor[2] = BLUE;
    buttonLitColor[3] = YELLOW;

    buttonDimColor[0] = 0x880000; 
    buttonDimColor[1] = 0x008800; 
    buttonDimColor[2] = 0x000088; 
    buttonDimColor[3] = 0x888800; 
    startLevel(2);
  }

  public boolean update(int remaining, boolean up, boolean down, boolean left, boolean right) {

    if (state == 3) {
      tick++;
      if (tick > 20) {
        // On failure, a level of n steps scores (n-1)*10, or 0 when that is below 2. Failing at
        // level 5 gives 40 badges; failing at level 2 gives nothing.
        int points = level - 1;
        if (points < 2) points = 0;
        else points *= 10;
        game.badgeCount += points;
        return false; 
      }
    }


    if (state == 0) {
      // The intro lasts 21 ticks and requests sound 53 on each one. It returns early so playback
      // does not start on the switching tick.
      game.store.playSound(53);

      tick++;
      if (tick > 20) {
        state = 1; 
        tick = 0;
        return true; 
      }
    }


    if (state == 4) {
      tick++;



      // After the last round the pause triples to 60 ticks while the final message shows, and then
      // 200 badges are added. Earlier rounds go straight to the next level.
      int delay = 20;
      if (level >= 20) delay *= 3;
      if (tick > delay) {
        if (level >= 20) {
          game.badgeCount += 200;
          return false; 
        }
        startLevel(level + 1);
      }
      return true; 
    }


    if (state == 2) {
      int res = -1;
      // If several directions are held, the later checks win: right over left over down over up.
      if (up) res = 0;
      if (down) res = 3;
      if (left) res = 1;
      if (right) res = 2;

      if (res != -1) {

        for (int i = 0; i < 4; i++) buttonLit[i] = false;
        buttonLit[res] = true;

        if (res == sequence[sequenceIndex]) {
          sequenceIndex++;

          // Completing all level steps clears the round. At level 20 the pet gets state 12 instead
          // of the usual success state.
          if (sequenceIndex >= level) {
            state = 4; 
            tick = 0;

            player.facing = 0;
          }


          player.facing = 0;
          if (sequenceIndex >= level && level >= 20) {
            player.setState(12);




            game.store.playSound(53);
          } else {
            player.setState(18);

            game.store.playSound(52);
          }
        } else {

          player.setState(19);
          state = 3; 
          tick = 0;

          game.store.playSound(60);
        }
      }
    }


    if (state == 1) {


      // Tick 0 of each step picks the next button and turns the pet. The larger axis of the move
      // decides: 3 for left, 1 for right, 2 for up, and 0 otherwise.
      if (tick == 0) {

        int whichButton = sequence[sequenceIndex];

        player.facing = 0;
        player.setState(0);


        targetX = buttonX[whichButton];
        targetY = buttonY[whichButton];

        player.facing = 0;
        if (abs(targetX - currentX) > abs(targetY - currentY)) {
          if (targetX < currentX) player.facing = 3;
          if (targetX > currentX) player.facing = 1;
        } else {
          if (targetY < currentY) player.facing = 2;
        }

        for (int i = 0; i < 4; i++) {
          buttonLit[i] = false;
        }
      }
    }

    if (state == 1) {

      // Linear interpolation over stepDuration ticks: with 15, tick 5 places the pet a third of
      // the way to the target. tick is incremented afterwards, so the pet reaches the target when
      // tick is 15.
      int x = currentX + (targetX - currentX) * tick / this.stepDuration;
      int y = currentY + (targetY - currentY) * tick / this.stepDuration;

      player.homeX = x;
      player.homeY = y;
      this.tick++;

      // With stepDuration 15, 15*3/4 is 11 by integer division, so the cue fires at tick 11 and
      // the button lights from tick 12 on.
      if (tick > stepDuration * 3 / 4) {
        buttonLit[sequence[sequenceIndex]] = true;
      }

      if (tick == stepDuration * 3 / 4) {
        player.facing = 0;
        player.setState(18);
        game.store.playSound(56 + sequence[sequenceIndex]);
      }

  
      // At tick 16 the pet snaps onto the button, which becomes the start of the next step. After
      // level steps the game waits for input, with the index reset to 0.
      if (this.tick > stepDuration) {
        currentX = targetX;
        currentY = targetY;
        sequenceIndex++;
        if (sequenceIndex >= level) {
          state = 2; 
          for (int i = 0; i < 4; i++) buttonLit[i] = false;
          sequenceIndex = 0;
          player.facing = 0;
          player.setState(1);
        }
        tick = 0;
      }
    }

    return true; 
  }

  public Random random = new Random();

  public Backdrop backdrop;


  public void render(Graphics graphics, int screenWidth, int screenHeight, int digit) {
    backdrop.drawPanorama(graphics, screenWidth, screenHeight);

    int playerSize = 40;

    // Each button is a 40 by 10 bar centred on its position, with a 1-pixel black outline, and
    // bright while lit.
    for (int i = 0; i < 4; i++) {
      int cx = this.buttonX[i];
      int cy = this.buttonY[i];
      int w = 40;
      int bh = 10;
      graphics.setColor(0);
      graphics.drawRect(cx - w / 2 - 1, cy - bh / 2 - 1, w + 2, bh + 2);
      graphics.setColor(buttonLit[i] ? buttonLitColor[i] : buttonDimColor[i]);
      graphics.fillRect(cx - w / 2, cy - bh / 2, w, bh);
    }




    player.setSize(playerSize);
    player.flipped = false;
    player.drawDefault(graphics);


    // The victory message replaces the level counter during the final pause.
    if (state == 4 && level >= 20) {
      String s = Texts.getText(3, 13);
      MessageBox message = new MessageBox(s, screenWidth / 2, 50, 120, 130, 0, true, true, true, true);
      message.paint(graphics);
    } else {
      RenderUtil.drawDigits(graphics, level, 2, 1, false, false, false, 0);
    }
  }
}
