/*
 * Builds an 8-by-10 grid of 16-pixel door tiles from a fixed cell table and paints it as two
 * halves slid apart sideways, each half clipped to its own side of x 64.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.TiledLayer;

public class DoorLayer
  extends TiledLayer
{
  private static int columns = 8;
  private static int rows = 10;
  /**
   * centerX divided by 100 in 16.16, so scroll 100 moves each half by centerX pixels.
   */
  private static int scrollWidth = FixedMath.divFix(GameView.centerX << 16, 6553600);
  
  private static int[] cellIndices = new int[] {
      1, 17, 17, 5, 1, 17, 17, 5, 3, 4, 
      7, 8, 3, 4, 7, 8, 3, 4, 7, 8, 
      3, 4, 7, 8, 3, 4, 7, 10, 14, 4, 
      7, 8, 2, 17, 17, 11, 15, 17, 17, 6, 
      3, 4, 7, 12, 16, 4, 7, 8, 3, 4, 
      7, 8, 3, 4, 7, 8, 3, 4, 7, 8, 
      3, 4, 7, 8, 3, 4, 7, 8, 3, 4, 
      7, 8, 9, 17, 17, 13, 9, 17, 17, 13 };

  
  public DoorLayer() {
    super(columns, rows, GameSession.resources.loadImage("Int_Doors"), 16, 16);
    
    for (int i = 0, row = 0; row < rows; row++) {
      for (int col = 0; col < columns; col++) {
        setCell(col, row, cellIndices[i++]);
      }
    } 
  }

  
  // Paints the two door halves moved apart by the given amount.
  public void paintScrolling(Graphics gfx, int scroll) {
    // With centerX 64 and scroll 50, w is 32: the left copy shifts 32 left and is clipped to x
    // 0..31, and the right copy shifts 32 right and is clipped to x 96..127.
    int w = FixedMath.mulFix(scrollWidth, scroll << 16) >> 16;
    setPosition(-w, 0);
    gfx.setClip(0, 0, 64 - w, GameView.viewHeight);
    paint(gfx);
    setPosition(w, 0);
    gfx.setClip(64 + w, 0, 64 - w, GameView.viewHeight);
    paint(gfx);
    gfx.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
  }
}
