/*
 * Loads one map from the map.dat resource into a TiledLayer and, for some indoor maps, builds the
 * tile sheet itself by painting base tiles and object animation frames into one mutable image. A
 * 16.16 fixed-point camera is driven once per frame by update according to cameraState: it can
 * follow the current pet, scroll freely under direction keys, follow the hovered widget, pan to a
 * set point, or stay put. Block objects are drawn by repainting their sheet slots over a
 * background taken from the tileIds snapshot, so buildTileIds must run before renderObject or the
 * non-removed path of restoreTiles. Static helpers keep a per-row collision bitmap and search for
 * free cells on map 0.
 */
package unnamed;

import game.Main;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public class MapLayer {
   /**
    * Filled when the class loads; row i holds the width and height in tiles of map i, or the whole
    * array stays null if reading fails.
    */
   public static int[][] mapSizes = loadMapSizes();
   /**
    * Indexed by mapIndex, so a map index of 10 or more throws; every entry is 16, which the spawn
    * code below relies on when it shifts by 4.
    */
   public static final int[] tileSizes = new int[]{16, 16, 16, 16, 16, 16, 16, 16, 16, 16};
   /**
    * These three tables are indexed by cameraState 0 to 4 and hold 16.16 values: states 0, 3 and 4
    * cap speed at 400 << 16 with acceleration 800 << 16 and drag 2400 << 16, state 1 uses a
    * quarter of each, and state 2 has all zero.
    */
   private static final int[] scrollCap = new int[]{26214400, 6553600, 0, 26214400, 26214400};
   private static final int[] scrollAccel = new int[]{52428800, 13107200, 0, 52428800, 52428800};
   private static final int[] scrollDrag = new int[]{157286400, 39321600, 0, 157286400, 157286400};
   /**
    * Pan target in 16.16 fixed point, used as the scroll goal while cameraState is 4.
    */
   public int panX;
   public int panY;
   public int spawnId;
   /**
    * Countdown before the first spawn attempt on map 0: 1000 plus a random amount.
    */
   public int spawnTimer = RenderUtil.randomUpTo(2000) + 1000;
   /**
    * Static, so it is shared by every MapLayer instance.
    */
   public static Actor spawnedActor;
   public TiledLayer tileLayer;
   public int mapIndex;
   /**
    * Row-major copy of the layer's cells taken by buildTileIds, index x + y * mapWidth.
    */
   public int[] tileIds;
   public Image objectImage;
   private String cachedImageKey;
   private int[] objectPixels;
   private int[] tilePixels;
   public Image tileImage;
   public boolean inventoryOpen;
   public int viewWidth;
   public int viewHeight;
   public int offsetX;
   public int offsetY;
   public int maxScrollX;
   public int maxScrollY;
   /**
    * 0 follows the pet, 1 is free scrolling, 2 holds still, 3 follows the hovered widget, 4 moves
    * to the pan point, 5 only re-applies the position.
    */
   public int cameraState;
   public int stateTimer;
   public int velocityX;
   public int velocityY;
   /**
    * Camera scroll in 16.16 fixed point; the tile layer is placed at the negated integer part.
    */
   public int cameraX;
   public int cameraY;
   /**
    * Plain pixels, handed to the touch handler in 16.16 form only while cameraState is 2.
    */
   public int targetX;
   public int targetY;
   public int mapWidth;
   public int mapHeight;
   /**
    * One long per map row with bit x set for a blocked cell, so only 64 by 64 cells fit.
    */
   private static long[] collisionMap = new long[64];

   public MapLayer(int mapIndex) {
      this(mapIndex, null);
   }

   /**
    * Maps 1, 4 and 5 get a sheet built in memory, with map 1 drawing its objects from the shared
    * tile table and maps 4 and 5 from the given blocks; maps 2, 3 and 6 load a ready image; any
    * other index uses the exterior tiles.
    */
   public MapLayer(int mapIndex, Block[] blocks) {
      this.stateTimer = 0;
      this.mapIndex = mapIndex;
      int viewWidth = GameView.viewWidth;
      int viewHeight = GameView.playHeight;
      switch (mapIndex) {
         case 1:
            this.tileImage = this.buildTileImage("Int_home", 256, 192, null);
            viewHeight = GameView.menuInnerHeight;
            break;
         case 2:
         case 3:
         case 6:
            String name;
            if (mapIndex == 6) {
               name = "Int_Wardrobe";
            } else if (mapIndex == 2) {
               name = "Int_Shop2";
            } else {
               name = "Int_Shop";
            }

            this.tileImage = GameSession.resources.loadImage(name);
            viewWidth = GameView.menuWidth;
            viewHeight = GameView.menuHeight;
            break;
         case 4:
            this.tileImage = this.buildTileImage("Int_Store", 256, 192, blocks);
            viewHeight = GameView.menuHeight;
            break;
         case 5:
            this.tileImage = this.buildTileImage("Int_chem", 256, 192, blocks);
            viewWidth = GameView.menuWidth;
            viewHeight = GameView.menuHeight;
            break;
         default:
            this.tileImage = GameSession.resources.loadImage("Ext_Tile");
      }

      this.offsetX = 0;
      this.offsetY = 0;
      // Centres a 128-pixel-wide menu area: with a 240-pixel view, offsetX becomes (240 - 128) >>
      // 1 = 56.
      if (viewWidth == GameView.menuWidth && GameView.viewWidth > 128) {
         this.offsetX = GameView.viewWidth - 128 >> 1;
      }

      if (viewHeight == GameView.menuInnerHeight || viewHeight == GameView.menuHeight) {
         if (GameView.viewHeight > 160) {
            this.offsetY = GameView.viewHeight - 160 >> 1;
         }
      }

      // Adds half of any gap between the raw screen and the view so the view itself is centred
      // too.
      if (GameView.viewWidth < GameView.rawWidth) {
         this.offsetX += GameView.rawWidth - GameView.viewWidth >> 1;
      }

      if (GameView.viewHeight < GameView.rawHeight) {
         this.offsetY += GameView.rawHeight - GameView.viewHeight >> 1;
      }

      this.viewWidth = viewWidth;
      this.viewHeight = viewHeight;
      // Must follow the image choice, since loadMap builds the TiledLayer from tileImage, and must
      // precede the scroll limits, which need mapWidth and mapHeight.
      this.loadMap();
      // Largest scroll in 16.16: a 40-tile map 640 pixels wide in a 240-pixel view gives 400 <<
      // 16.
      this.maxScrollX = ((this.mapWidth * tileSizes[mapIndex] - viewWidth) << 16);
      this.maxScrollY = ((this.mapHeight * tileSizes[mapIndex] - viewHeight) << 16);
   }

   public void spawnActor(int id) {
      this.spawnId = id;
      // The actor starts off-screen and inactive; update on map 0 later moves it onto a suitable
      // cell.
      spawnedActor = new Actor(28, id, -100, -100);
      spawnedActor.active = false;
      GameSession.level.addActor(spawnedActor);
   }

   public void setTarget(int x, int y) {
      this.targetX = x;
      this.targetY = y;
   }

   public void scrollTo(int targetX, int targetY) {
      // 262144 is 4 << 16, so the camera snaps onto any target within 4 pixels and stops on that
      // axis.
      if (Math.abs(targetX - this.cameraX) < 262144) {
         this.cameraX = targetX;
         this.velocityX = 0;
      }

      if (Math.abs(targetY - this.cameraY) < 262144) {
         this.cameraY = targetY;
         this.velocityY = 0;
      }

      // The target is clamped to the scroll range only after the snap test above.
      targetX = targetX < 0?0:(targetX > this.maxScrollX?this.maxScrollX:targetX);
      targetY = targetY < 0?0:(targetY > this.maxScrollY?this.maxScrollY:targetY);
      // The target becomes the far bound in the direction of travel, so moveCamera stops on it
      // without passing it; the other bound stays at the edge of the map.
      this.moveCamera(Main.frameDelta, this.cameraX > targetX?targetX:0, this.cameraX < targetX?targetX:this.maxScrollX, this.cameraY > targetY?targetY:0, this.cameraY < targetY?targetY:this.maxScrollY, this.cameraX > targetX, this.cameraX < targetX, this.cameraY > targetY, this.cameraY < targetY);
   }

   public void setCameraPosition(int x, int y) {
      this.cameraX = x;
      this.cameraY = y;
      // Jumps without easing; it also ends free-scroll mode and clears velocity so no drift
      // carries on.
      this.tileLayer.setPosition(-(this.cameraX >> 16), -(this.cameraY >> 16));
      if (this.cameraState == 1) {
         this.cameraState = 0;
      }

      this.resetVelocity();
   }

   public void resetVelocity() {
      this.velocityX = 0;
      this.velocityY = 0;
   }

   public void loadMap() {
      try {
         // Layout: a count byte, then for each map a width byte, a height byte, a short length and
         // that many data bytes.
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/resources/map.dat"));
         in.readUnsignedByte();

         // skip the maps stored before this one
         for(int i = 0; i < this.mapIndex; ++i) {
            in.skipBytes(2);
            // The loop skips the width and height bytes, then the data block whose length it
            // reads.
            in.skipBytes(in.readShort());
         }

         this.mapWidth = in.readUnsignedByte();
         this.mapHeight = in.readUnsignedByte();
         // The layer is built only once, so a later reload keeps the first size and image.
         if (this.tileLayer == null) {
            this.tileLayer = new TiledLayer(this.mapWidth, this.mapHeight, this.tileImage, tileSizes[this.mapIndex], tileSizes[this.mapIndex]);
         }

         // The stored length includes the format byte read next, hence the minus one.
         int dataLen = in.readShort() - 1;
         if (in.readUnsignedByte() == 0) {
            // run-length encoded as (tile, count) pairs
            int x = 0;
            int y = 0;
            // Each run is a tile byte and a count byte, so half the data length gives the number
            // of runs.
            int runs = dataLen / 2;

            for(int i = 0; i < runs; ++i) {
               int tile = in.readUnsignedByte();
               int count = in.readUnsignedByte();

               for(int k = 0; k < count; ++k) {
                  this.setCell(x++, y, tile, false);
                  // Runs wrap across rows: on a 2-wide map, the run (5, 3) starting at x 1 fills
                  // (1,0), (0,1) and (1,1).
                  if (x == this.mapWidth) {
                     x = 0;
                     ++y;
                  }
               }
            }
         } else {
            // Any non-zero format byte means one raw byte per cell in row-major order.
            for(int y = 0; y < this.mapHeight; ++y) {
               for(int x = 0; x < this.mapWidth; ++x) {
                  this.setCell(x, y, in.readUnsignedByte(), false);
               }
            }
         }

         // A read error jumps to the empty catch, leaving whatever cells were set so far.
         in.close();
      } catch (Exception ex) {
      }

   }

   public void buildTileIds() {
      // Takes the snapshot that renderObject uses as background and restoreTiles copies back.
      this.tileIds = new int[this.mapWidth * this.mapHeight];

      for(int y = 0; y < this.mapHeight; ++y) {
         for(int x = 0; x < this.mapWidth; ++x) {
            this.tileIds[x + y * this.mapWidth] = this.getCell(x, y, false);
         }
      }

   }

   public Vec2 findSpawnPoint(SaveableEntity saveableEntity) {
      int searchWidth = 10;
      int searchHeight = 10;
      // Covers columns tileX - 5 to tileX + 4 and the same rows, and returns the first match in
      // row-major order from the top-left.
      int startX = saveableEntity.tileX - 5;
      int startY = saveableEntity.tileY - 5;

      for(int y = startY; y < startY + searchHeight; ++y) {
         for(int x = startX; x < startX + searchWidth; ++x) {
            // This searches the part inside the layer of a 10 by 10 area centred on the entity for
            // an 'S' cell with no actor on it; null if none.
            if (x >= 0 && y >= 0 && x < this.mapWidth && y < this.mapHeight && this.getCell(x, y, false) == 'S' && GameSession.level.findActor(x, y, 0) == null) {
               return new Vec2(x, y);
            }
         }
      }

      return null;
   }

   public void drawObjectTiles(Block block) {
      // Only blocks with animation frames repaint their slots in the tile sheet.
      if (block.hasFrames) {
         this.renderObject(this.tileImage, block);
      }

      // Screens flagged in freeImagesAfterDraw drop the cached object images and pixel buffers
      // after each draw.
      if (ScreenManager.freeImagesAfterDraw[GameSession.screenManager.screenId]) {
         this.clearImages();
      }

      // A removed block makes setCell ignore every write below, so the layer stays as it is.
      boolean removed = block.removed;
      int endY = block.tileY + block.tileHeight;
      int endX = block.tileX + block.tileWidth;
      // Indices 6 and up of rawData hold the block's cell values, which buildTileImage fills with
      // sheet slot numbers.
      int offset = 6;

      for(int y = block.tileY; y < endY; ++y) {
         for(int x = block.tileX; x < endX; ++x) {
            // Cells with a negative coordinate are skipped without moving to the next value.
            if (x >= 0 && y >= 0) {
               this.setCell(x, y, block.rawData[offset++], removed);
            }
         }
      }

   }

   public void restoreTiles(Block blocktoRestore) {
      int endY;
      int startY;
      int x;
      int tileId;
      // A removed block's area is set to 0, which a TiledLayer draws as empty.
      if (blocktoRestore.removed) {
         startY = blocktoRestore.tileY;

         for(endY = blocktoRestore.tileY + blocktoRestore.tileHeight; startY < endY; ++startY) {
            for(x = blocktoRestore.tileX; x < blocktoRestore.tileX + blocktoRestore.tileWidth; ++x) {
               this.setCell(x, startY, 0, false);
            }
         }
      } else {
         startY = blocktoRestore.tileY;

         for(endY = blocktoRestore.tileY + blocktoRestore.tileHeight; startY < endY; ++startY) {
            for(x = blocktoRestore.tileX; x < blocktoRestore.tileX + blocktoRestore.tileWidth; ++x) {
               // Otherwise each cell gets back its value from the tileIds snapshot, so
               // buildTileIds must already have run.
               tileId = this.tileIds[x + startY * this.mapWidth];
               this.setCell(x, startY, tileId, false);
            }
         }
      }

   }

   public void panBy(int dx, int dy) {
      // Pixel offsets are shifted into the same 16.16 form as the camera.
      this.panX += dx << 16;
      this.panY += dy << 16;
   }

   public void panTo(int x, int y) {
      this.panX = x << 16;
      this.panY = y << 16;
   }

   public void update(int dt) {
      TouchHandler touch = GameSession.level.selector;
      Widget w;
      // Each case moves the camera for one frame, then the touch handler and the spawn timer are
      // updated whatever the state.
      switch (this.cameraState) {
         case 0:
            if (!GameView.anyDirection) {
               w = GameSession.level.currentPet;
               // This follows the current pet, keeping its position at the horizontal centre
               // and half the view height down.
               this.scrollTo(w.getCenterX() - GameView.centerX << 16, w.getCenterY() - (this.viewHeight >> 1) << 16);
               break;
            }

            // Direction input moves from following to free mode with zero velocity, and the case
            // runs on into free mode in the same frame.
            this.cameraState = 1;
            this.velocityX = 0;
            this.velocityY = 0;
            // falls through into free camera mode
         case 1:
            if (!GameView.anyDirection) {
               Main.canvas.hints.reset();
               this.stateTimer += dt;
               // After 3000 units of dt with no direction input, the camera goes back to following
               // the pet; any input resets the count.
               if (this.stateTimer > 3000) {
                  this.cameraState = 0;
               }
            } else {
               this.stateTimer = 0;
            }

            // Keys move the camera only while nothing is pressed on the touch handler; otherwise
            // the camera only slows down.
            if (touch.pressed == null) {
               this.moveCamera(dt, 0, this.maxScrollX, 0, this.maxScrollY, GameView.leftHeld, GameView.rightHeld, GameView.upHeld, GameView.downHeld);
            } else {
               this.moveCamera(dt, 0, this.maxScrollX, 0, this.maxScrollY, false, false, false, false);
            }
            break;
         // In state 2 the camera does not move at all.
         case 2:
         default:
            break;
         case 3:
            w = GameSession.level.selector.hovered;
            // The hovered widget's centre appears 24 pixels above the middle of the play area.
            this.scrollTo(w.getCenterX() - GameView.centerX << 16, w.getCenterY() - GameView.halfPlayHeight + 24 << 16);
            break;
         case 4:
            this.scrollTo(this.panX, this.panY);
            break;
         case 5:
            // Only applies the current camera position to the layer.
            this.tileLayer.setPosition(-(this.cameraX >> 16), -(this.cameraY >> 16));
      }

      // State 2 gives the touch handler the fixed target instead of the camera position.
      if (this.cameraState == 2) {
         touch.update(this, this.targetX << 16, this.targetY << 16);
      } else {
         touch.update(this, this.cameraX, this.cameraY);
      }

      if (GameView.actionPressed) {
         touch.tryPress(this);
      }

      if (this.mapIndex == 0 && spawnedActor != null) {
         this.spawnTimer -= dt;
         if (this.spawnTimer < 0) {
            int margin = 3;
            // cameraX >> 20 is the camera's left tile column, since 16 << 16 is 1 << 20; a random
            // offset up to the view width in tiles is added.
            int randX = (this.cameraX >> 20) + RenderUtil.randomUpTo(GameView.viewWidth >> 4);
            int randY = (this.cameraY >> 20) + RenderUtil.randomUpTo(GameView.playHeight >> 4);
            randX = randX < margin?margin:randX;
            randY = randY < margin?margin:randY;
            // Coordinates below 3 become 3, and those at or past the map edge become the size
            // minus 4: with a 50-wide map, 52 becomes 46.
            randX = randX >= this.mapWidth?this.mapWidth - 1 - margin:randX;
            randY = randY >= this.mapHeight?this.mapHeight - 1 - margin:randY;
            // The spawn needs a cell of value 132, and for spawn id 7 no actor already found
            // there.
            if (this.getCell(randX, randY, false) == 132 && (this.spawnId != 7 || this.spawnId == 7 && GameSession.level.findActor(randX, randY, 7) == null)) {
               this.spawnTimer = 3500;
               spawnedActor.placeAt(randX << 4, randY << 4);
               // A random value above 30 picks state 28, otherwise 29; after a success the next
               // try is 3500 away, and after a miss only 500.
               spawnedActor.setState(RenderUtil.randomUpTo(100) > 30?28:29);
            } else {
               this.spawnTimer = 500;
            }
         }
      }

   }

   private void moveCamera(int dt, int minX, int maxX, int minY, int maxY, boolean left, boolean right, boolean top, boolean bottom) {
      // Acceleration and drag pass through scaleByFrame each frame, while the cap is used as it
      // is.
      int accel = RenderUtil.scaleByFrame(scrollAccel[this.cameraState]);
      int drag = RenderUtil.scaleByFrame(scrollDrag[this.cameraState]);
      int cap = scrollCap[this.cameraState];
      // With no key on an axis, drag takes velocity toward zero and stops at zero rather than
      // reversing.
      if (!left && !right) {
         if (this.velocityX < 0) {
            this.velocityX += drag;
            if (this.velocityX > 0) {
               this.velocityX = 0;
            }
         }

         if (this.velocityX > 0) {
            this.velocityX -= drag;
            if (this.velocityX < 0) {
               this.velocityX = 0;
            }
         }
      }

      if (!top && !bottom) {
         if (this.velocityY < 0) {
            this.velocityY += drag;
            if (this.velocityY > 0) {
               this.velocityY = 0;
            }
         }

         if (this.velocityY > 0) {
            this.velocityY -= drag;
            if (this.velocityY < 0) {
               this.velocityY = 0;
            }
         }
      }

      // Velocity grows only while the camera is inside the bound it is heading for, and it is held
      // at the cap.
      if (left && this.cameraX > minX && this.velocityX > -cap) {
         this.velocityX -= accel;
         if (this.velocityX < -cap) {
            this.velocityX = -cap;
         }
      }

      if (right && this.cameraX < maxX && this.velocityX < cap) {
         this.velocityX += accel;
         if (this.velocityX > cap) {
            this.velocityX = cap;
         }
      }

      if (top && this.cameraY > minY && this.velocityY > -cap) {
         this.velocityY -= accel;
         if (this.velocityY < -cap) {
            this.velocityY = -cap;
         }
      }

      if (bottom && this.cameraY < maxY && this.velocityY < cap) {
         this.velocityY += accel;
         if (this.velocityY > cap) {
            this.velocityY = cap;
         }
      }

      // The position changes by the velocity after scaleByFrame, then is clamped to the bounds
      // with that axis's velocity zeroed.
      int step = RenderUtil.scaleByFrame(this.velocityX);
      this.cameraX += step;
      if (this.cameraX < minX) {
         this.cameraX = minX;
         this.velocityX = 0;
      }

      if (this.cameraX > maxX) {
         this.cameraX = maxX;
         this.velocityX = 0;
      }

      step = RenderUtil.scaleByFrame(this.velocityY);
      this.cameraY += step;
      if (this.cameraY < minY) {
         this.cameraY = minY;
         this.velocityY = 0;
      }

      if (this.cameraY > maxY) {
         this.cameraY = maxY;
         this.velocityY = 0;
      }

      // Unlike setCameraPosition, this negates before shifting.
      this.tileLayer.setPosition(-this.cameraX >> 16, -this.cameraY >> 16);
   }

   public void paint(Graphics g) {
      if (this.cameraState == 1) {
         // This draws the third 32-pixel icon centred on the play area, while in free camera mode.
         g.drawRegion(GameSession.level.selector.arrowIcon, 2 * 32, 0, 32, 32, Sprite.TRANS_NONE, GameView.centerX, GameView.halfPlayHeight, Graphics.VCENTER | Graphics.HCENTER);
      }

   }

   public static void setCollision(int x, int y, boolean set) {
      if (set) {
         // Java keeps only the low six bits of a long shift, so x must be 0 to 63 to hit its own
         // bit.
         collisionMap[y] |= 1L << x;
      } else {
         collisionMap[y] &= ~(1L << x);
      }

   }

   public static void initCollisions() {
      // Rebuilds the bitmap from the cached level's layer rather than from this instance.
      collisionMap = new long[64];
      MapLayer map = GameSession.levelCache.getCachedLevel();
      TiledLayer tileLayer = map.tileLayer;

      for(int y = 0; y < map.mapHeight; ++y) {
         for(int x = 0; x < map.mapWidth; ++x) {
            int cell = tileLayer.getCell(x, y);
            int x2;
            // An 'S' cell (83) blocks the cell directly above it.
            if (cell == 'S') {
               setCollision(x, y - 1, true);
            } else if (cell == 143) {
               for(int y2 = y - 3; y2 < y; ++y2) {
                  for(x2 = x; x2 <= x + 1; ++x2) {
                     setCollision(x2, y2, true);
                  }
               }
            }
         }
      }

   }

   public static Vec2 findFreeCell(Vec2 point2D, int mapId) {
      // Maps other than 0 get the point back unchanged.
      if (mapId != 0) {
         return point2D;
      } else {
         int tileSize = tileSizes[mapId];
         int x = point2D.posX / tileSize;
         int y = point2D.posY / tileSize;
         // The start is kept if the 2 by 2 cells from its tile are all free: the pixel point (40,
         // 72) maps to tile (2, 4).
         if (isFree(x, y, mapId, true) && isFree(x + 1, y, mapId, true) && isFree(x, y + 1, mapId, true) && isFree(x + 1, y + 1, mapId, true)) {
            return point2D;
         }
         int i = 0;
         int mapWidth = mapSizes[mapId][0];
         int mapHeight = mapSizes[mapId][1];

         // search rings of growing radius around the start cell
         while(true) {
            // Each pass scans a square of radius i, rows from bottom to top and columns left to
            // right, checking single cells only.
            for(int j = y + i; j >= y - i; --j) {
               for(int k = x - i; k <= x + i; ++k) {
                  if (k >= 0 && j >= 0 && k < mapWidth && j < mapHeight && isFree(k, j, mapId, true)) {
                     // The result is in pixels, at the top-left of the free cell.
                     return new Vec2(k * tileSize, j * tileSize);
                  }
               }
            }

            ++i;
         }
      }
   }

   public static boolean isFree(int x, int y, int mapId, boolean isPlayer) {
      // On map 0 a cell is free when its collision bit is clear, it holds no actor if isPlayer is
      // set, and its value is below 55.
      if (mapId == 0) {
         if ((collisionMap[y] & (1L << x)) != 0L) {
            return false;
         }

         if (isPlayer && GameSession.level.findActor(x, y, mapId) != null) {
            return false;
         }

         int cell = GameSession.levelCache.getCachedLevel().tileLayer.getCell(x, y);
         return cell < 55;
      } else {
         int mapWidth = mapSizes[mapId][0];
         // On other maps only the edge columns count as free: with width 20, x below 3 or above
         // 17.
         return x < 3 || x > mapWidth - 3;
      }
   }

   public void setCell(int x, int y, int value, boolean skip) {
      // With skip set the write is dropped, which drawObjectTiles uses for removed blocks.
      if (skip) {
         return;
      }

      this.tileLayer.setCell(x, y, value);
   }

   public int getCell(int x, int y, boolean skip) {
      // The skip flag has no effect on reads.
      return this.tileLayer.getCell(x, y);
   }

   public static int[][] loadMapSizes() {
      int[][] mapSizes = null;

      try {
         DataInputStream in = new DataInputStream(Main.instance.getClass().getResourceAsStream("/resources/map.dat"));
         // The first byte gives the map count, and the file is walked the same way loadMap skips
         // through it.
         int length = in.readUnsignedByte();
         mapSizes = new int[length][2];

         for(int i = 0; i < length; ++i) {
            mapSizes[i][0] = in.readUnsignedByte();
            mapSizes[i][1] = in.readUnsignedByte();
            // The stored length covers the format byte and data, so skipping it lands on the next
            // map.
            int dataLen = in.readShort();
            in.skipBytes(dataLen);
         }

         in.close();
      } catch (Exception ex) {
      }

      return mapSizes;
   }

   public void clearImages() {
      // Clears the cached object image, its key and both pixel buffers, so the next use allocates
      // and loads again.
      this.objectImage = null;
      this.objectPixels = null;
      this.tilePixels = null;
      this.cachedImageKey = null;
   }

   public void renderObject(Image tileImage, Block block) {
      // Because the cache is cleared first, the object image is always reloaded.
      this.clearImages();
      boolean hasObject = block.hasFrames;
      boolean isSpecial = block.isSpecial;
      int frameIdx = block.getFrame();
      // A frame entry holds the image variant at 0, the row within the image at 2, and at 3 to 7
      // either recolour values or -1 at 3 for none.
      int[] frameEntry = frameIdx == -1?null:block.frameData[frameIdx];
      int frameRow = frameIdx == -1?-1:(hasObject?frameEntry[2]:0);
      // A special block with no frame chosen yet draws only the background tiles.
      boolean skipObject = isSpecial && frameIdx == -1;
      boolean useAlt = block.isActive;
      boolean loaded = true;
      if (!skipObject) {
         do {
            // An active block first tries the "a" variant, for example object_12a_0, and falls
            // back to object_12_0.
            String imageKey = "object_" + block.type + (useAlt?"a":"") + "_" + frameEntry[0];
            if (this.objectImage == null || !imageKey.equals(this.cachedImageKey)) {
               this.objectImage = GameSession.resources.loadImage(imageKey, frameEntry[0], 100, false);
               if (useAlt && this.objectImage == null) {
                  // no alternate image, retry with the plain one
                  useAlt = false;
                  loaded = false;
               } else {
                  loaded = true;
                  this.cachedImageKey = imageKey;
               }
            }
         } while(!loaded);
      }

      Image objectTiles = null;
      int imageWidth = block.pixelWidth;
      int imageHeight = block.pixelHeight;
      if (!skipObject) {
         int pixelCount = imageWidth * imageHeight;
         if (this.objectPixels == null || this.objectPixels.length != pixelCount) {
            this.objectPixels = new int[pixelCount];
         }

         // Reads the block-sized rectangle at row frameRow of the object image into the pixel
         // buffer.
         this.objectImage.getRGB(this.objectPixels, 0, imageWidth, 0, frameRow * imageHeight, imageWidth, imageHeight);
         if (frameEntry[3] != -1) {
            // red marker pixels are recoloured from the frame's palette, picked by their blue level
            for(int i = 0; i < pixelCount; ++i) {
               // A pixel counts as a marker when red is 0xFF and green 0, ignoring alpha and blue:
               // 0xFFFF0070 matches, and its blue nibble 0x70 selects frameEntry[5].
               if ((this.objectPixels[i] & 16776960) == 16711680) {
                  switch (this.objectPixels[i] & 240) {
                     case 0:
                        this.objectPixels[i] = frameEntry[7];
                        break;
                     case 48:
                        this.objectPixels[i] = frameEntry[6];
                        break;
                     case 112:
                        this.objectPixels[i] = frameEntry[5];
                        break;
                     case 176:
                        this.objectPixels[i] = frameEntry[4];
                        break;
                     case 240:
                        this.objectPixels[i] = frameEntry[3];
                        break;
                     default:
                        break;
                  }
               }
            }
         }

         // Alpha is kept, so transparent object pixels show the background tile drawn underneath.
         objectTiles = Image.createRGBImage(this.objectPixels, imageWidth, imageHeight, true);
      }

      // getGraphics needs a mutable image, such as the one buildTileImage creates.
      Graphics g2 = tileImage.getGraphics();
      int tileSize = tileSizes[this.mapIndex];
      int tileArea = tileSize * tileSize;
      if (this.tilePixels == null || this.tilePixels.length != tileArea) {
         this.tilePixels = new int[tileArea];
      }

      int sheetWidth = tileImage.getWidth();
      // The block's first cell value is a 1-based sheet slot, and its frame tiles follow in
      // consecutive slots.
      int firstTile = block.rawData[6] - 1;
      int tilesPerRow = sheetWidth / tileSize;
      // With slot 37 and a 256-pixel sheet of 16 tiles per row, the first destination is (80, 32).
      int destX = firstTile % tilesPerRow * tileSize;
      int destY = firstTile / tilesPerRow * tileSize;
      int srcX = 0;
      int srcY = 0;
      int endX = block.tileX + block.tileWidth;
      int endY = block.tileY + block.tileHeight;
      // Blocks of type 27 get no background tile behind the object.
      boolean drawBg = block.type != 27;

      for(int y1 = block.tileY; y1 < endY; ++y1) {
         for(int x1 = block.tileX; x1 < endX; ++x1) {
            if (drawBg) {
               // The background comes from the snapshot, not the live layer, so it never holds the
               // object's own slot; value 0 means an empty cell and is skipped.
               int i = this.tileIds[x1 + y1 * this.mapWidth] - 1;
               if (i >= 0) {
                  int i2 = i % tilesPerRow * tileSize;
                  int j2 = i / tilesPerRow * tileSize;
                  tileImage.getRGB(this.tilePixels, 0, tileSize, i2, j2, tileSize, tileSize);
                  g2.drawRGB(this.tilePixels, 0, tileSize, destX, destY, tileSize, tileSize, false);
               }
            }

            if (!skipObject) {
               // Each cell copies the next tile of the object frame into its sheet slot, and every
               // layer cell using that slot shows the change.
               g2.drawRegion(objectTiles, srcX, srcY, tileSize, tileSize, Sprite.TRANS_NONE, destX, destY, Graphics.TOP | Graphics.LEFT);
               srcX += tileSize;
               if (srcX >= imageWidth) {
                  srcX = 0;
                  srcY += tileSize;
               }
            }

            destX += tileSize;
            // Destination slots wrap at the sheet width, matching the order buildTileImage laid
            // them out in.
            if (destX >= sheetWidth) {
               destX = 0;
               destY += tileSize;
            }
         }
      }

   }

   public Image buildTileImage(String blockPath, int width, int height, Block[] blockObjects) {
      // Tiles are square, so the tile size is used for width and height.
      int tileWidth = tileSizes[this.mapIndex];
      Image imageSource = Image.createImage(width, height);
      Graphics g = imageSource.getGraphics();
      // The whole sheet is filled with one colour before any tiles are drawn.
      g.setColor(-982799);
      g.fillRect(0, 0, width, height);
      int tileCount = 0;
      int tileX = 0;
      int tileY = 0;
      if (blockPath != null) {
         // Every frame of the base image is painted in order, row-major, wrapping at the sheet
         // width.
         Sprite baseTiles = new Sprite(GameSession.resources.loadImage(blockPath), tileWidth, tileWidth);
         int rawFrameCount = baseTiles.getRawFrameCount();

         for(int i = 0; i < rawFrameCount; ++i) {
            baseTiles.setFrame(i);
            baseTiles.setPosition(tileX, tileY);
            baseTiles.paint(g);
            tileX += tileWidth;
            if (tileX >= width) {
               tileX = 0;
               tileY += tileWidth;
            }

            ++tileCount;
         }
      }

      boolean fromBlocks = blockObjects != null;
      // Without a block array, the shared TILE_TABLE supplies the object data.
      int blocks = fromBlocks?blockObjects.length:BoardManager.TILE_TABLE.length;
      int baseFrame = 0;

      for(int m = 0; m < blocks; ++m) {
         int[] blockData;
         if (fromBlocks) {
            blockData = blockObjects[m].rawData;
         } else {
            blockData = BoardManager.TILE_TABLE[m];
         }

         // Only entries for this map with bit 8 of field 4 set get their frames added to the
         // sheet.
         if (blockData != null && blockData[1] == this.mapIndex && (blockData[4] & 8) != 0) {
            Sprite tile = new Sprite(GameSession.resources.loadImage("object_" + blockData[0] + "_0"), tileWidth, tileWidth);
            // Fields 2 and 3 multiplied give the number of frame tiles, all loaded from the
            // object's variant 0 image.
            int frameCount = blockData[2] * blockData[3];
            if (fromBlocks) {
               // A block's current frame picks which group of frameCount tiles is copied; table
               // entries keep baseFrame at 0.
               baseFrame = frameCount * blockObjects[m].frame;
            }

            // append the object's frames to the sheet and point its tiles at them
            for(int i = 0; i < frameCount; ++i) {
               // Writes the 1-based slot number back into the data array itself: with 40 base
               // tiles, the first object tile becomes 41.
               blockData[6 + i] = tileCount + 1;
               tile.setFrame(i + baseFrame);
               tile.setPosition(tileX, tileY);
               tile.paint(g);
               tileX += tileWidth;
               if (tileX >= width) {
                  tileX = 0;
                  tileY += tileWidth;
               }

               ++tileCount;
            }
         }
      }

      return imageSource;
   }
}
