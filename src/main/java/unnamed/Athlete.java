/*
 * Turns one item definition into a drawable figure part. The constructor copies the price, crop
 * column, offsets and description from the GameUtil.itemDefs record. loadImages fetches the body
 * image at half or full size, and optionally an outline that blinks. The draw methods then place
 * crops of that image inside a box. The constructor loads no images, so loadImages must run before
 * any draw call. Every offset is halved when the small images are loaded, keeping both sizes in
 * proportion. The slot decides which region is drawn and how it is anchored, while the direction
 * picks the front or side crop.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Athlete {
    public int slot;
    public int price;
    public String description;
    public String spriteName;
    /**
     * Column that splits the image into a left region and a right region; every draw method halves
     * it for small images.
     */
    public int cropX;
    public Image outline;
    public Image bodyImage;
    public boolean small;
    public int offsetX;
    public int offsetY;
    /**
     * Holds cropX minus the record's fifth value; drawFrame adds it when placing the right-hand
     * region.
     */
    public int trimOffset;

    /**
     * These -1 defaults remain for figures made with the no-argument constructor, which also sets
     * no sprite name.
     */
    public int packId = -1;
    public int lineIndex = -1;
    public int index = -1;

    public Athlete() {
        this.slot = 1;
        this.bodyImage = null;
        this.offsetX = 0;
        this.offsetY = 0;
    }

    public Athlete(int index) {
        ItemDef record = GameUtil.itemDefs[index];
        this.index = index;
        this.bodyImage = null;
        this.packId = record.packId;
        this.lineIndex = record.lineIndex;
        this.spriteName = record.labels[0];
        // The third letter of the sprite name picks the slot: b 3, f 2, h 1, anything else 0.
        // Names shorter than three characters throw.
        char typeChar = this.spriteName.toLowerCase().charAt(2);
        // The name is lower-cased first, so a third letter of 'F' also gives slot 2.
        this.slot = typeChar == 'b' ? 3 : (typeChar == 'f' ? 2 : (typeChar == 'h' ? 1 : 0));
        this.cropX = record.values[1];
        this.offsetX = record.values[2];
        this.offsetY = record.values[3];
        // Example: cropX 40 and a fifth value of 12 give a trimOffset of 28.
        this.trimOffset = -record.values[4] + this.cropX;
        this.price = record.values[0];
        this.description = record.labels[1];
    }

    public void loadImages(boolean small, boolean outlined) {
        this.bodyImage = null;
        // The size argument is 50 when small and 100 otherwise, matching the flag stored next.
        this.bodyImage = ActorList.resources.loadImage(this.spriteName, this.packId, small ? 50 : 100, false);
        this.small = small;
        // An outline left from an earlier load is rebuilt even when outlined is false; it is
        // skipped only when none exists and none is asked for.
        if (!outlined && this.outline == null) {
            this.outline = null;
        } else {
            this.outline = null;
            int width = this.bodyImage.getWidth();
            int height = this.bodyImage.getHeight();
            // Example: cropX 40 gives a crop of 20 for small images.
            int crop = small ? this.cropX / 2 : this.cropX;
            // The white outline of width 2 always covers the left region, and also the right
            // region when the crop leaves columns to its right.
            if (crop < width) {
                this.outline = RenderUtil.outlineImage(this.bodyImage, 16777215, 2, new int[][]{{0, 0, crop, height}, {crop, 0, width, height}});
            } else {
                this.outline = RenderUtil.outlineImage(this.bodyImage, 16777215, 2, new int[][]{{0, 0, crop, height}});
            }
        }
    }

    /**
     * Only slot 0 draws here, showing the part right of cropX.
     */
    public void drawFrame(Graphics g, int x, int y, int boxWidth, Image image) {
        if (this.slot != 0) {
            ;
        } else {
            y += this.small ? this.offsetY / 2 : this.offsetY;
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            int crop = this.small ? this.cropX / 2 : this.cropX;
            int shiftX = this.small ? this.offsetX / 2 : this.offsetX;
            int trim = this.small ? this.trimOffset / 2 : this.trimOffset;
            // The box is centred on the left region's width: boxWidth 60 and crop 20 put the
            // region at x + 20 + shiftX + trim.
            g.drawRegion(image, crop, 0, imageWidth - crop, imageHeight, Sprite.TRANS_NONE, x + (boxWidth - crop) / 2 + shiftX + trim, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void draw(Graphics g, int x, int y, int boxWidth, long time) {
        this.drawFrame(g, x, y, boxWidth, this.bodyImage);
        // The outline is laid over the body only during the last 150 ms of each 1000 ms, so it
        // flashes once a second.
        if (this.outline != null && time % 1000L >= 850L) {
            this.drawFrame(g, x, y, boxWidth, this.outline);
        }
    }

    public void drawAligned(int direction, Graphics g, int x, int y, int boxWidth, long time) {
        this.drawAlignedFrame(direction, g, x, y, boxWidth, this.bodyImage, time);
        if (this.outline != null && time % 1000L >= 850L) {
            this.drawAlignedFrame(direction, g, x, y, boxWidth, this.outline, time);
        }
    }

    public void drawAlignedFrame(int direction, Graphics g, int x, int y, int boxWidth, Image image, long time) {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        // Slots 1 and 2 draw their top at y - (imageHeight - baseline), so the image bottom lands
        // baseline pixels below y: 9 when small, 18 otherwise.
        int baseline = 9;
        if (!this.small) {
            baseline = 18;
        }

        // offsetY is added before any slot branch, so every slot uses it.
        y += this.small ? this.offsetY / 2 : this.offsetY;
        // Slot 3 draws the whole image, shifted by direction, ignoring crop.
        if (this.slot == 3) {
            int shift = 0;
            // Direction 1 moves the image one width right, direction 3 one width left, and
            // directions 0 and 2 half a width right.
            if (direction == 1) {
                shift = shift + imageWidth;
            }

            if (direction == 3) {
                shift = shift - imageWidth;
            }

            if (direction == 0) {
                shift = shift + imageWidth / 2;
            }

            if (direction == 2) {
                shift = shift + imageWidth / 2;
            }

            // The top is pushed 5 pixels down when small and 10 otherwise.
            g.drawImage(image, x + shift, y + (this.small ? 5 : 10), Graphics.TOP | Graphics.LEFT);
        } else {
            // Slot 2 anchors at its full height so the image bottom sits on y.
            if (this.slot == 2) {
                baseline = imageHeight;
            }

            int crop = this.small ? this.cropX / 2 : this.cropX;
            if (this.slot == 0) {
                if (direction == 2) {
                    // Facing direction 2, slot 0 also draws the body part before the head
                    // region; draw adds offsetY itself.
                    this.draw(g, x, y - (this.small ? this.offsetY / 2 : this.offsetY), boxWidth, time);
                }

                int shiftX = this.small ? this.offsetX / 2 : this.offsetX;
                if (direction == 0 || direction == 2) {
                    g.drawRegion(image, 0, 0, crop, imageHeight, Sprite.TRANS_NONE, x + (boxWidth - crop) / 2 + shiftX, y, Graphics.TOP | Graphics.LEFT);
                }

                if (direction == 1) {
                    g.drawRegion(image, 0, 0, crop, imageHeight, Sprite.TRANS_NONE, x + (boxWidth - crop) / 2 + shiftX, y, Graphics.TOP | Graphics.LEFT);
                }

                // Direction 3 mirrors the left region and subtracts the horizontal offset, putting
                // the shift on the opposite side.
                if (direction == 3) {
                    g.drawRegion(image, 0, 0, crop, imageHeight, Sprite.TRANS_MIRROR, x + (boxWidth - crop) / 2 - shiftX, y, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                // Front directions 0 and 2 draw the left region, centred on its width.
                if (direction == 0 || direction == 2) {
                    g.drawRegion(image, 0, 0, crop, imageHeight, Sprite.TRANS_NONE, x + (boxWidth - crop) / 2, y - (imageHeight - baseline), Graphics.TOP | Graphics.LEFT);
                }

                // direction 3 draws the side view mirrored
                int transform = 0;
                if (direction == 3) {
                    transform = 2;
                }

                // Side directions draw the right region, centred on its own width of imageWidth -
                // crop.
                if (direction == 3 || direction == 1) {
                    g.drawRegion(image, crop, 0, imageWidth - crop, imageHeight, transform, x + (boxWidth - (imageWidth - crop)) / 2, y - (imageHeight - baseline), Graphics.TOP | Graphics.LEFT);
                }
            }

        }
    }

}
