/*
 * Models one drawable character built from six chosen items (head, ears, eyeballs, eyes, mouth and
 * a color that tints the base) and up to four worn parts, and animates it. Item ids are keys into
 * static definition tables that loadDefs parses from resource records. rebuildFrom and loadSlot
 * turn those definitions into cropped, tinted images at full or half scale. setState fills seven
 * per-frame tables for an animation, and advance moves animPos through them and drives blinking.
 * drawFrame picks the frame and calls drawPart and drawAll, whose helpers all read the shared
 * anchorX, anchorY, drawWidth and slot fields; load and save write items, color, owned parts and
 * worn slots in one fixed order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameUtil
{
	public boolean enabled = false;
	public boolean flipped = false;
	/**
	 * Set from outside; the draw methods show a highlight when animTime % 1000 is 550 or more, so
	 * it flashes for the last 450 ms of every 1000.
	 */
	public long animTime;

	/**
	 * Per-frame tables, one entry per animation frame (up to seven), indexed by slot and refilled
	 * by setState; frameIndex holds the base sheet cell for each frame.
	 */
	private int frameIndex[] = new int[7];
	private int offsetY[] = new int[7];
	private int offsetX[] = new int[7];
	/**
	 * headLift raises the head per frame; setState derives earShift from it so the ears follow
	 * half of that movement.
	 */
	private int headLift[] = new int[7];
	private int earShift[] = new int[7];
	/**
	 * Mouth row per frame; -1 keeps the current mouthFrame.
	 */
	private int frameOverride[] = new int[7];
	/**
	 * shiftX and shiftY move the ears, eyes, mouth and worn slot 2 together for a frame.
	 */
	private int shiftX[] = new int[7];
	private int shiftY[] = new int[7];
	/**
	 * Number of frames in use, at most 7; drawFrame clamps slot below it.
	 */
	private int frameCount = 0;



	/**
	 * halfScale is the scale the images were built at, wantHalfScale the one requested; drawFrame
	 * rebuilds whenever they differ.
	 */
	public boolean halfScale = false;
	public boolean wantHalfScale = true;
	/**
	 * While true, a full rebuild takes the tint from the color item; breeding and load clear it to
	 * keep their own color.
	 */
	public boolean needsRandomLook = true;
	public static boolean debug = false;

	
	public Image headImage = null;
	public Image bodyImage = null;
	public Image earImage = null;
	public Image baseImage = null;
	public Image eyesImage = null;
	public Image eyeballsImage = null;
	public Image mouthImage = null;
	public Image eyelidsImage = null;
	public Image illnessImage = null;
	/**
	 * Outline images for the highlight: blinkOverlay for the part named by overlayType,
	 * baseOverlay for the base sheet when overlayType is 5.
	 */
	public Image blinkOverlay = null; 
	public Image baseOverlay = null; 
	/**
	 * Item type being highlighted, 0..5; any negative value means none.
	 */
	public int overlayType = -9999;
	/**
	 * Column of the illness sheet to draw, or -1 for none.
	 */
	public int illness;

	public int charIndex = -1;
	/**
	 * Definition ids by item type: 0 head, 1 ears, 2 eyeballs, 3 eyes, 4 mouth, 5 color. Each is a
	 * key into defsById.
	 */
	public int itemIds[] = {0,0,0,0,0,0};

	public int mouthFrame;
	public int headOffset;	
	public int eyeY;
	public int eyeballDx, eyeballDy;
	public int mouthX, mouthY;
	public int hairOffset;
	/**
	 * Added to the head lift when the base is drawn, so a larger age puts the head higher on
	 * screen.
	 */
	public int age = -10;
	/**
	 * Offsets added to each channel of every tinted crop; they may be negative.
	 */
	public  int colorR = 128;
	public  int colorG = 0;
	public  int colorB = 0;

	public int homeX;
	public int homeY;

	/**
	 * -1 matches no state, so the first setState always applies.
	 */
	public int state = -1;
	public int stateCounter;
	public boolean stateDirty = true;
	/**
	 * animPos counts 256 units per frame; animLimit is frameCount * 256.
	 */
	public int animPos = 0;
	public int animLimit = 0;

	/**
	 * Units added per 32 ms in advance; at 64 one frame lasts 128 ms.
	 */
	public int animSpeed = 64;

	/**
	 * pose selects the body cells and setState copies it to facing; 3 is drawn as pose 1 mirrored,
	 * 0 and 2 draw both ears, 1 and 3 one ear and one eye.
	 */
	public int pose = 0;
	public int facing = 0;
	/**
	 * Index of the current animation frame into the per-frame tables, set by drawFrame.
	 */
	public int slot = 0;
	public int transitionMs;
	/**
	 * The gap between blinks runs from blinkMin up to just below blinkMax milliseconds.
	 */
	public int blinkMin, blinkMax;
	/**
	 * Eyelid closure in percent, 0..100, computed by advance.
	 */
	public  int blinkPercent;
	/**
	 * Closure the current state keeps between blinks.
	 */
	public int blinkBase;
	/**
	 * Start time of the next blink in milliseconds.
	 */
	public long nextBlink = System.currentTimeMillis();

	public int partCount;
	public Random random = new Random();
	/**
	 * Owned parts; only the first partCount entries are valid.
	 */
	public Athlete parts[] = new Athlete[500];   
	/**
	 * Worn parts for slots 0..3: slot 0 is drawn by both drawBase and drawSlotPart, slots 1 and 2
	 * by drawSlotPart, slot 3 with the body by drawSlotPartAt.
	 */
	public Athlete slotParts[] = new Athlete[4];
	/**
	 * currentPart is the part being tried on; prevPart is the slot's earlier occupant while
	 * trying, and the last stored part after storePart.
	 */
	public Athlete prevPart; 
	public Athlete currentPart; 

	/**
	 * Top-left of the head for the frame being drawn, set by drawAll and read by every feature
	 * draw.
	 */
	public int anchorX;
	public int anchorY;
	/**
	 * Width used to place the right ear and size worn parts: head width for facings 0 and 2, body
	 * width for 1 and 3.
	 */
	public int drawWidth;

	/**
	 * Definitions from category 2 records (5 values, 2 labels), found by record and line through
	 * findDefIndex.
	 */
	public static ItemDef itemDefs[];
	public static int itemDefCount = 0;
	/**
	 * Definitions from category 1 records (18 values, 3 labels): defsList in load order, defsById
	 * keyed by values[0]; both hold 50 entries.
	 */
	public static ItemDef defsById[];
	public static ItemDef defsList[];
	public static int defsCount = 0;


	/**
	 * Puts part on in its slot, 0..3. The slot's previous occupant is kept in prevPart so
	 * removePart can put it back.
	 */
	public void setPart(Athlete part)
	{
		// Undoing the current part first gives its slot back the earlier occupant before the new
		// part takes it.
		if (currentPart != null)
			removePart();
		currentPart = part;
		part.loadImages(halfScale,true);
		prevPart = slotParts[part.slot];
		slotParts[part.slot] = part;	
	}

	/**
	 * Adds currentPart to the owned list, once only, and makes it prevPart so isSwapped reports
	 * true; the earlier prevPart loses its body image.
	 */
	public void storePart()
	{
		if (!containsCurrentPart())
		{
			parts[partCount] = currentPart;
			partCount++;
		}
		if (prevPart!=null)
			prevPart.bodyImage = null;
		prevPart = currentPart;
	}

	/**
	 * Requires a currentPart. Clears its outline, and its body image unless it is owned, then
	 * gives the slot back to prevPart or leaves it empty.
	 */
	public void removePart()
	{
		currentPart.outline = null;
		if (!containsCurrentPart())
			currentPart.bodyImage = null;
		slotParts[currentPart.slot] = null;
		if (prevPart!=null)
		{
			slotParts[currentPart.slot] = prevPart;
			prevPart = null;
		}
		currentPart = null;
	}

	public void clearPrevPart()
	{
		prevPart = null;
	}	

	/**
	 * Linear search by definition index; returns the first match or null.
	 */
	public Athlete findPartById(int id)
	{
		for (int i=0; i<partCount; i++)
		{
			if (parts[i].index == id)
				return parts[i];
		}
		return null;
	}

	/**
	 * True right after storePart, and also when both are null.
	 */
	public boolean isSwapped()
	{
		return prevPart == currentPart;
	}

	public boolean containsCurrentPart()
	{
		for (int i=0; i<partCount; i++)
		{
			if (parts[i]==currentPart)
				return true;
		}
		return false;
	}

	/**
	 * Returns 0..limit-1 for a positive limit and 0 for a limit of 0.
	 */
	public int randomBelow(int limit)
	{
		if (limit == 0)
			return 0;

		return Math.abs(random.nextInt()) % limit;
	}

	/**
	 * Integer division truncates toward zero, so 21 becomes 10 and -7 becomes -3.
	 */
	public int scaleForHalf(int value)
	{
		if (!halfScale)
			return value;
		return value/2;
	}

	public GameUtil()
	{
		resetDefaults();
	}


	// breeding
	public GameUtil(GameUtil p1, GameUtil p2)
	{
		// Cleared before setItems so the full rebuild keeps the blended color instead of the color
		// item's tint.
		needsRandomLook = false;
		// p1 is chosen when randomUpTo(2) returns 0, p2 otherwise.
		GameUtil parent = (RenderUtil.randomUpTo(2) == 0) ? p1 : p2;
		charIndex = parent.charIndex;
		randomizeColor();
		// mostly the parent's color, slightly mixed with a random one
		colorR = (( parent.colorR * 774 ) + ( colorR * 250 )) >> 10;
		// The weights sum to 1024 so the shift divides them out: parent 100 and random 60 give
		// (77400 + 15000) >> 10 = 90.
		colorG = (( parent.colorG * 774 ) + ( colorG * 250 )) >> 10;
		colorB = (( parent.colorB * 774 ) + ( colorB * 250 )) >> 10;
		int chooseItems[] = new int[6];
		// Each of the six items comes from either parent independently.
		for (int i=0; i<6; i++)
			chooseItems[i] = (RenderUtil.randomUpTo(2) == 0) ? p1.itemIds[i] : p2.itemIds[i];
		setItems(chooseItems[0], chooseItems[1], chooseItems[2],
				chooseItems[3], chooseItems[4], chooseItems[5]);

	}

	public void setItems(int hat, int ears, int head, int base, int bodywear, int color)
	{
		// resetDefaults runs first, so owned parts are forgotten (partCount 0) and the illness
		// cleared before images are built.
		resetDefaults();
		itemIds[0] = hat;
		itemIds[1] = ears;
		itemIds[2] = head;
		itemIds[3] = base;
		itemIds[4] = bodywear;
		itemIds[5] = color;
		// Rebuilds at full scale. The copy to wantHalfScale stops drawFrame from rebuilding right
		// away.
		rebuild(false);
		wantHalfScale = halfScale;
	}


	public GameUtil(int index)
	{
		// Needs loadDefs to have run; the definition at position charIndex gives one id used for
		// all six items, and the color comes from that item since needsRandomLook stays true.
		charIndex = index;
		int firstItem = defsList[charIndex].values[0];
		setItems(firstItem, firstItem, firstItem, firstItem, firstItem, firstItem);
	}

	public void setEyeOffset(int x, int y)
	{
		// Vertical steps count double: x 1 and y 1 give eyeballDx 3 and eyeballDy 4.
		eyeballDx = 2 + x;
		eyeballDy = 2 + y*2;
	}

	/**
	 * Resets layout and blink values only; colors, charIndex, worn slots and the parts array
	 * contents are kept.
	 */
	public void resetDefaults()
	{
		homeX = 60;
		homeY = 80;

		transitionMs = 250;
		blinkMin = 500;
		blinkMax = 1000;
		blinkPercent = 0;
		itemIds[2] = 0;	

		mouthFrame = 0;
		partCount = 0;
		eyeballDx = eyeballDy = 3;
		mouthX = 7;
		mouthY = 28;
		headOffset = 0;
		eyeY = 14;
		hairOffset = 0;

		illnessImage = null;
		illness = -1;

	}

	
	
	/**
	 * Returns how far a blink has closed, 0..100: inside the transitionMs window from nextBlink it
	 * rises to 100 at the midpoint and falls back. With 250 ms, 50 ms in gives perc 20 and returns
	 * 40; 200 ms in gives perc 80 and returns 40 again. Outside the window it returns 0.
	 */
	public int blinkAlpha(long time)
	{
		if ((time >= nextBlink) && (time < nextBlink + transitionMs))
		{
			int perc = (int)(time - nextBlink)*100 / transitionMs;
			if (perc <= 50)
				return perc*2;	// 0...100
			else
				return (100-perc)*2;
		}

		if (time < nextBlink)
		{
			// A next blink more than twice blinkMax away, as after the clock moves back, is pulled
			// to now.
			if ((nextBlink - time) > blinkMax*2)
				nextBlink = time;
			return 0;
		}
		else if (time > nextBlink)
		{
			// Once a blink is over, the next starts blinkMin up to blinkMax-1 ms later, 500..999
			// ms with the defaults.
			nextBlink = time + (blinkMin + randomBelow((blinkMax - blinkMin)) );
		}
		return 0;
	}

	/**
	 * Returns null when createImage throws any exception.
	 */
	public static Image loadImage(String name)
	{
		Image retVal = null;

		try
		{
			retVal = Image.createImage(name);
		}
		catch (Exception e)
		{
		}
		
		return retVal;
	}

	/**
	 * Adds r, g and b to the channels of each pixel in a row-major buffer, clamps them to 0..255
	 * and keeps alpha; 0xFF804020 with r 60, g -60, b 0 becomes 0xFFBC0420.
	 */
	public void tintPixels(int pixels[], int width, int height, int r, int g, int b)
	{
		for (int j=0; j<height; j++)
		{
			for (int i=0; i<width; i++)
			{
				int rgb = pixels[i + j*width];

				int newR = r+((rgb & 0xff0000)>>16);
				int newG = g+((rgb & 0x00ff00)>>8);
				int newB = b+(rgb & 0x0000ff);

				if (newR > 255)
					newR = 255;
				else if (newR < 0)
					newR = 0;
				if (newG > 255)
					newG = 255;
				else if (newG < 0)
					newG = 0;
				if (newB > 255)
					newB = 255;
				else if (newB < 0)
					newB = 0;

				int newRgb = (rgb & 0xFF000000) | (newR<<16)| (newG<<8)|newB;				

				pixels[i + j*width] = newRgb;
			}
		}
	}

	public Image loadPartImage(String name, int index)   
	{
		// The file name is the definition's second label, an underscore and name; the definition's
		// packId and a scale of 50 or 100 go to the loader.
		String imageName =  defsById[index].labels[1] + "_" + name;		
		return GameSession.resources.loadImage(imageName, defsById[index].packId, (halfScale ? 50 : 100), false);

	}

	/**
	 * Loads the sheet, copies one rectangle, optionally tints it with the current color and
	 * returns a new image that keeps the alpha channel.
	 */
	public Image cropImage(String name, int x, int y, int width, int height, boolean tint, int id)
	{
		Image img = loadPartImage(name, id);
		Image retVal = null;

		// crop coordinates are given for full scale and halved for the half-scale image
		if (halfScale)
		{
			x /= 2;
			y /= 2;
			width /= 2;
			height /= 2;			
		}

		// At half scale a 40 by 40 crop becomes 20 by 20; odd sizes and positions round down.
		int pixels[] =  new int[width*height];
		
		img.getRGB(pixels, 0, width, x, y, width, height);

		if (tint)
			tintPixels(pixels, width, height, colorR, colorG, colorB);
	
		retVal = Image.createRGBImage(pixels, width, height, true);
		pixels = null;

		return retVal;
	}


	public void loadHeadImages(int id)
	{
		// values[1] picks a column of 40-pixel cells: the head at column n and the body at n + 4,
		// so n 1 crops at x 40 and x 200.
		int headIndex =  defsById[id].values[1];
		headImage = cropImage("heads", headIndex*40, 0,
							 40, 40, true, id );

		bodyImage = cropImage("heads", (headIndex + 4)*40, 0,
			40, 40, true, id );
	}

	public void loadEarImage(int id)
	{
		// Ear cells are 20 by 32, tinted only when the definition's values[12] is nonzero.
		int earIndex =  defsById[id].values[1]; 
		earImage = cropImage("ears", earIndex*20, 0,
							 20, 32, defsById[id].values[12] != 0, id);
	}

	public void loadEyelidImage(int id)
	{
		// Eyelid cells are 15 by 18 and always tinted.
		int eyelidIndex =  defsById[id].values[1]; 
		eyelidsImage = cropImage("eyelids", eyelidIndex*15, 0,
			15, 18, true, id );		
	}

	public void loadBaseImage()
	{
		// Always crops the whole 160 by 160 sheet of definition 0; the color item changes only its
		// tint.
		baseImage = cropImage("bi", 0, 0, 160, 160, true, 0);
	}

	/**
	 * Turns the stored id back into the definition's position in defsList, the form setItem takes.
	 */
	public int getItemIndex(int itemType)
	{
		int itemId = itemIds[itemType];
		return defsById[itemId].tableIndex;
	}

	public void setItem(int itemType, int index)
	{
		// index is a position in defsList; the stored value is that definition's id.
		int id = defsList[index].values[0];
		itemIds[itemType] = id;
		rebuildFrom(false, itemType);
		setOverlay(itemType);
	}	


	/**
	 * Rebuilds the outline images of the item type just changed so the draw methods can flash
	 * them.
	 */
	public void setOverlay(int itemType)
	{

		baseOverlay = null;
		blinkOverlay = null;

		overlayType = itemType;
		if (overlayType<0)
			return;

		Image specImage = null;
		// White outline, except black for eyeballs and eyes.
		int color =  0xffffff;

		switch (overlayType)
		{
		case 0:
			specImage = headImage;
			break;
		case 1:
			specImage = earImage;
			break;
		case 2:
			specImage = eyeballsImage;
			color = 0;
			break;
		case 3: 
			specImage = eyesImage;
			color = 0;
			break;
		case 4:
			specImage = mouthImage;
			break;
		case 5:
			// The color item outlines the base sheet and also the head.
			baseOverlay = RenderUtil.outlineImage(baseImage, color, 2, new int[][]{{0, 0, baseImage.getWidth(), baseImage.getHeight()}});
			specImage = headImage;
			break;
		default:
			break;
		}	

		blinkOverlay = RenderUtil.outlineImage(specImage, color, 2, new int[][]{{0, 0, specImage.getWidth(), specImage.getHeight()}});	
	}


	public void rebuild(boolean newHalfScale)
	{
		rebuildFrom(newHalfScale, -9999);
		// The highlight is outlined again from the images at the new scale.
		setOverlay(overlayType);
	}

	/**
	 * Sets the scale, resets to the idle state, then reloads every item slot when itemType is
	 * negative, or only that slot otherwise. Worn, stored and tried parts and the illness image
	 * are reloaded at the new scale too.
	 */
	public void rebuildFrom(boolean newHalfScale, int itemType)
	{
		this.halfScale = newHalfScale;	

		// setState(0) replaces any running animation with idle; it does nothing more if already
		// idle and not dirty.
		setState(0);

		if (itemType<0)
		{
			if (needsRandomLook)
				applyItemColor();

			for (int i=0; i<6; i++)
				loadSlot(i);
		}
		else
		{
			// A new color item sets the color before the slots reload, so the new crops use the
			// new tint; other items keep the pet's own color.
			if (itemType == 5)
				applyItemColor();
			loadSlot(itemType);

			// Head, body, ear and eyelid crops carry the tint, so they are cut again; the eye,
			// eyeball and mouth sheets load untinted and stay.
			if (itemType == 5)
			{
				loadSlot(0);
				loadSlot(1);

				// eyelids
				loadEyelidImage(itemIds[3]);
			} 
		}

		mouthFrame = 0; 

		// Reloads the illness crop at the new scale.
		setIllness(illness); // reset image of illness

		for (int i = 0; i < 4; i++)
		{
			if (slotParts[i]!=null)
				slotParts[i].loadImages(halfScale, false); 			
		}

		if (prevPart != null)
			prevPart.loadImages(halfScale, false); 			
		if (currentPart != null)
			currentPart.loadImages(halfScale, false); 			

	}


	/**
	 * The head also copies layout values from its definition: values[6] hair offset, [4] head
	 * offset, [5] eye height, [2] and [3] mouth position. Other types only load images, and an
	 * unknown type does nothing.
	 */
	public void loadSlot(int itemType)
	{
		switch(itemType)
		{
		case 0: // head
			ItemDef def = defsById[(itemIds[0])];
			hairOffset = def.values[6];

			headOffset = def.values[4];
			eyeY = def.values[5];
			mouthX = def.values[2];
			mouthY = def.values[3];

			loadHeadImages(itemIds[0]);
			break;		
		case 1: // ear
			loadEarImage(itemIds[1]);
			break;
		case 2: // eyeball
			eyeballsImage = loadPartImage("eyeballs", itemIds[2]);
			break;
		case 3: // eye
			eyesImage = loadPartImage("eyes", itemIds[3]);
			// eyelids
			loadEyelidImage(itemIds[3]);
			break;
		case 4: // mouth
			mouthImage = loadPartImage("mouths", itemIds[4]);
			break;
		case 5: //base
			loadBaseImage();
			break;			
		}
	}

	/**
	 * drawAll and drawPart read these three images, so they must be rebuilt before drawing again.
	 */
	public void clearImages()
	{
		baseImage = null;
		earImage = null;
		headImage = null;
	}

	/**
	 * Draws the body cell for the current frame from the base sheet, 32-pixel cells five to a row,
	 * with the cell's bottom center at the given point. The parameters hide the anchor fields,
	 * which stay unchanged here.
	 */
	public void drawPart(Graphics g, int anchorX, int anchorY)          
	{
		int drawnPose = pose;
		int trans = 0;

		// Pose 3 uses pose 1's cells drawn mirrored.
		if (drawnPose == 3)   // mirror image
		{
			drawnPose = 1;
			trans = Sprite.TRANS_MIRROR;
		} 

		if (state == 0)
		{
			if (drawnPose == 2)
			{
				frameIndex[0] = 20;
				frameIndex[1] = 21;
				frameIndex[2] = 22;
			} 
			else if (drawnPose == 0)
			{
				frameIndex[0] = 10;
				frameIndex[1] = 11;
				frameIndex[2] = 12;
			}
			else
			{
				frameIndex[0] = 15;
				frameIndex[1] = 16;
				frameIndex[2] = 17;
			}
		} 
		int frame = frameIndex[slot];

		anchorX -= scaleForHalf(16);
		anchorY -= scaleForHalf(32);

		// Cell 12 at full scale sits at x 64, y 64; the clamps keep the region inside a smaller
		// sheet.
		int x = (frame % 5)*scaleForHalf(32);
		int y = (frame / 5)*scaleForHalf(32);
		if (x > baseImage.getWidth() - scaleForHalf(32))
			x = baseImage.getWidth() - scaleForHalf(32);

		if (y > baseImage.getHeight() - scaleForHalf(32))
			y = baseImage.getHeight() - scaleForHalf(32);

		// For pose 2 the slot 3 part goes behind the body, for the other poses in front of it.
		if (drawnPose == 2)
			drawSlotPartAt(g, drawnPose, anchorX, anchorY);

		g.drawRegion(baseImage, x, y,  scaleForHalf(32), scaleForHalf(32), trans, anchorX, anchorY, Graphics.LEFT|Graphics.TOP);	

		if (overlayType == 5)
		{
			if (animTime % 1000 >= 550)
				g.drawRegion(baseOverlay, x, y,  scaleForHalf(32), scaleForHalf(32), trans, anchorX, anchorY, Graphics.LEFT|Graphics.TOP);	
		}
		
		if (drawnPose != 2)
			drawSlotPartAt(g, drawnPose, anchorX, anchorY);

	}


	public void drawLeftEar(Graphics g)
	{
		// The head definition's values[10] and [11] move the ear, plus the frame's earShift and
		// shift; the sum is scaled once, so dx 10 and dy 9 put it at anchorX - 10, anchorY + 9.
		int dx = 8 + defsById[(itemIds[0])].values[10]; 
		int dy = 8 + earShift[slot] + defsById[(itemIds[0])].values[11];
		int offsetX, offsetY;

		offsetX = shiftX[slot];
		offsetY = shiftY[slot];
	
		g.drawRegion(earImage, 0, 0,  earImage.getWidth(), earImage.getHeight(), Sprite.TRANS_NONE, 
				anchorX - scaleForHalf(dx-offsetX), anchorY + scaleForHalf(dy-offsetY), Graphics.LEFT|Graphics.TOP);	

		if (overlayType == 1)
			if (animTime % 1000 >= 550)
			{
				g.drawRegion(blinkOverlay, 0, 0,  earImage.getWidth(), earImage.getHeight(), Sprite.TRANS_NONE, 
					anchorX - scaleForHalf(dx-offsetX), anchorY + scaleForHalf(dy-offsetY), Graphics.LEFT|Graphics.TOP);	
			}

	}

	public void drawRightEar(Graphics g)
	{
		int dx = 8 + defsById[(itemIds[0])].values[10]; 
		int dy = 8 + earShift[slot] + defsById[(itemIds[0])].values[11];
		int offsetX, offsetY;

		offsetX = shiftX[slot];
		offsetY = shiftY[slot];
		int x = anchorX ;
		// The mirrored ear is placed against the right edge of drawWidth, so drawWidth must be set
		// first.
		x += (drawWidth) - earImage.getWidth();

		g.drawRegion(earImage, 0, 0, 
				earImage.getWidth(), earImage.getHeight(),
				Sprite.TRANS_MIRROR , x + scaleForHalf(dx-offsetX), anchorY+scaleForHalf(dy-offsetY), Graphics.LEFT|Graphics.TOP);	

		if (overlayType == 1)
		{
			if (animTime % 1000 >= 550)
			{
				g.drawRegion(blinkOverlay, 0, 0, 
						earImage.getWidth(), earImage.getHeight(),
						Sprite.TRANS_MIRROR , x + scaleForHalf(dx-offsetX), anchorY+scaleForHalf(dy-offsetY), Graphics.LEFT|Graphics.TOP);	
			}
		}
	}

	/**
	 * Draws eye, eyeball and eyelid at x 10 plus dx and the frame shift. Column values[1] of the
	 * eye definition selects a 15 by 18 eye cell, and of the eyeball definition an 8 by 10 cell.
	 */
	public void drawEyes(Graphics g, int dx)
	{
		int w = 15, h = 18;
		int offsetX, offsetY;

		offsetX = shiftX[slot] + dx;
		offsetY = shiftY[slot];

		// eye
		int eyeIndex = defsById[itemIds[3] ].values[1];	
		g.drawRegion(eyesImage, scaleForHalf(eyeIndex * w), 0, scaleForHalf(w), scaleForHalf(h), Sprite.TRANS_NONE,
			anchorX + scaleForHalf(10+offsetX), anchorY + scaleForHalf(eyeY+1+offsetY), Graphics.LEFT|Graphics.TOP);	

		if (overlayType == 3)
		{
			if (animTime % 1000 >= 550)
				g.drawRegion(blinkOverlay, scaleForHalf(eyeIndex * w), 0, scaleForHalf(w), scaleForHalf(h), Sprite.TRANS_NONE,
			anchorX + scaleForHalf(10+offsetX), anchorY + scaleForHalf(eyeY+1+offsetY), Graphics.LEFT|Graphics.TOP);	
		}

		// eyeball
		w = 8;
		h = 10;
		int eyeballIndex = defsById[(itemIds[2])].values[1];	
		g.drawRegion(eyeballsImage, scaleForHalf(eyeballIndex * w), 0, scaleForHalf(w), scaleForHalf(h), Sprite.TRANS_NONE,
			anchorX + scaleForHalf(10+offsetX+eyeballDx), anchorY + scaleForHalf(eyeY+1+offsetY+eyeballDy), Graphics.LEFT|Graphics.TOP);	

		if (overlayType == 2)
		{
			if (animTime % 1000 >= 550)
				g.drawRegion(blinkOverlay, scaleForHalf(eyeballIndex * w), 0, scaleForHalf(w), scaleForHalf(h), Sprite.TRANS_NONE,
			anchorX + scaleForHalf(10+offsetX+eyeballDx), anchorY + scaleForHalf(eyeY+1+offsetY+eyeballDy), Graphics.LEFT|Graphics.TOP);	
		}

		// eyelid
		w = 15;
		h = 18;

		// The eyelid is cut to blinkPercent of its 18 rows: 50 gives 9 rows at full scale and 4 at
		// half.
		g.drawRegion(eyelidsImage, 0, 0, scaleForHalf(w), scaleForHalf((h*blinkPercent)/100), Sprite.TRANS_NONE,
			anchorX + scaleForHalf(10+offsetX), anchorY + scaleForHalf(eyeY+1+offsetY), Graphics.LEFT|Graphics.TOP);	

	}



	/**
	 * Same cells as drawEyes, drawn at x 24 and one pixel higher, without a mirror transform.
	 */
	public void drawEyesMirror(Graphics g, int dx)
	{
		int w = 15, h = 18;
		int offsetX, offsetY;

		offsetX = shiftX[slot] + dx;
		offsetY = shiftY[slot];


		// eye
		int eyeIndex = defsById[(itemIds[3])].values[1];	
		g.drawRegion(eyesImage, scaleForHalf(eyeIndex * w), 0, scaleForHalf(w), scaleForHalf(h), Sprite.TRANS_NONE,
			anchorX + scaleForHalf(24+offsetX), anchorY + scaleForHalf(eyeY+offsetY), Graphics.LEFT|Graphics.TOP);	

		if (overlayType == 3)
		{
			if (animTime % 1000 >= 550)
				g.drawRegion(blinkOverlay, scaleForHalf(eyeIndex * w), 0, scaleForHalf(w), scaleForHalf(h), Sprite.TRANS_NONE,
			anchorX + scaleForHalf(24+offsetX), anchorY + scaleForHalf(eyeY+offsetY), Graphics.LEFT|Graphics.TOP);	
		}

		// eyeball
		w = 8;
		h = 10;
		int eyeballIndex = defsById[(itemIds[2])].values[1];	
		g.drawRegion(eyeballsImage, scaleForHalf(eyeballIndex * w), 0, scaleForHalf(w), scaleForHalf(h), Sprite.TRANS_NONE,
			anchorX + scaleForHalf(24+offsetX+eyeballDx), anchorY + scaleForHalf(eyeY+offsetY+eyeballDy), Graphics.LEFT|Graphics.TOP);	

		if (overlayType == 2)
		{
			if (animTime % 1000 >= 550)
				g.drawRegion(blinkOverlay, scaleForHalf(eyeballIndex * w), 0, scaleForHalf(w), scaleForHalf(h), Sprite.TRANS_NONE,
			anchorX + scaleForHalf(24+offsetX+eyeballDx), anchorY + scaleForHalf(eyeY+offsetY+eyeballDy), Graphics.LEFT|Graphics.TOP);	
		}

		// eyelid
		w = 15;
		h = 18;


		g.drawRegion(eyelidsImage, 0, 0, scaleForHalf(w), scaleForHalf((h*blinkPercent)/100), Sprite.TRANS_NONE,
			anchorX + scaleForHalf(24+offsetX+0), anchorY + scaleForHalf(eyeY+offsetY+0), Graphics.LEFT|Graphics.TOP);	

	}	

	public void drawMouth(Graphics g)
	{
		// The current frame's override wins over mouthFrame; rows are 10 pixels, so row 6 starts
		// at y 60 at full scale.
		int m = mouthFrame;
		int override   = frameOverride[slot];	
		if (override != -1)
			m = override;	// replace "frame" attribute

		int offsetX, offsetY;

		offsetX = shiftX[slot];
		offsetY = shiftY[slot];

		int h = 10;
		g.drawRegion(mouthImage, 0, scaleForHalf(m * h), 
			mouthImage.getWidth(), scaleForHalf(h), Sprite.TRANS_NONE,
			anchorX + scaleForHalf(mouthX+offsetX), anchorY + scaleForHalf(mouthY+offsetY), Graphics.LEFT|Graphics.TOP);	

		if (overlayType == 4)
		{
			if (animTime % 1000 >= 550)
				g.drawRegion(blinkOverlay, 0, scaleForHalf(m * h), 
			mouthImage.getWidth(), scaleForHalf(h), Sprite.TRANS_NONE,
			anchorX + scaleForHalf(mouthX+offsetX), anchorY + scaleForHalf(mouthY+offsetY), Graphics.LEFT|Graphics.TOP);	
		}

	}


	/**
	 * The slot parameter is the worn slot and hides the frame field, read as this.slot. Side poses
	 * 1 and 3 size the part to drawWidth, others to the body image height. Slot 2 follows the face
	 * shift; other slots drop by the head definition's values[13].
	 */
	public void drawSlotPart(Graphics g, int pose, int slot)
	{
		int boxWidth;
		int y, offsetX = 0, offsetY = 0;
		
		if ((pose==3) || (pose==1))
			boxWidth = drawWidth;
		else
			boxWidth = bodyImage.getHeight();

		if (slot == 2)
		{
			offsetX = scaleForHalf(shiftX[this.slot]);
			offsetY = scaleForHalf(shiftY[this.slot]);
		}
		else
		{
			y = defsById[(itemIds[0])].values[13];

			offsetX = 0;
			offsetY = scaleForHalf(y);
		}
		
		if (slotParts[slot]!=null)
			slotParts[slot].drawAligned(pose, g, anchorX + offsetX, anchorY + offsetY, boxWidth, animTime);
	}

	
	/**
	 * Draws worn slot 0 with draw rather than drawAligned, lowered by the head definition's
	 * values[13].
	 */
	public void drawBase(Graphics g)
	{
		int y;
		int boxWidth;
		
		boxWidth = drawWidth;

		if (slotParts[0]!=null)
		{
			y = defsById[(itemIds[0])].values[13];  

			slotParts[0].draw(g, anchorX, anchorY + scaleForHalf(y), boxWidth, animTime);
		}
	}


	/**
	 * Draws worn slot 3 at the body position drawPart passes.
	 */
	public void drawSlotPartAt(Graphics g, int pose, int x, int y)
	{
		int boxWidth;
		
		if ((pose==3) || (pose==1))
			boxWidth = drawWidth;
		else
			boxWidth = bodyImage.getHeight();

		if (slotParts[3]!=null)
			slotParts[3].drawAligned(pose, g, x, y, boxWidth, animTime);
	}

	/**
	 * Skipped when no illness is set or its image is missing.
	 */
	public void drawIllness(Graphics g)
	{
		if ((illness == -1) || (illnessImage == null))
			return;

		g.drawImage(illnessImage, anchorX, anchorY, Graphics.LEFT|Graphics.TOP);	
	}

	

	public void drawAll(Graphics g, int x, int y, boolean noBase)
	{
		// With x 60 and offsetX 0 the head starts at x 39, or 50 at half scale; with y 80, age
		// -10, lift 6 and hair 0 the top is 80 - 62 = 18.
		anchorX = x  - scaleForHalf(21 + this.offsetX[slot]);
		// Without a base, only the head lift applies. With the base, the head is raised by
		// age + 66 + hairOffset.
		if (noBase)
			anchorY = y  - scaleForHalf(headLift[slot]);
		else
			anchorY = y  - scaleForHalf(age + 66 + headLift[slot] + hairOffset);

		drawWidth = headImage.getWidth();

		// Facing 0 draws the ears behind the head, then the face and slots 0..2 over it.
		if (facing == 0)
		{
			drawRightEar(g);
			drawLeftEar(g);

			drawBase(g);
			g.drawImage(headImage, anchorX, anchorY, Graphics.LEFT|Graphics.TOP);	
			if ((overlayType == 0) || (overlayType == 5))
			{
				if (animTime % 1000 >= 550)
					g.drawImage(blinkOverlay, anchorX, anchorY, Graphics.LEFT|Graphics.TOP);	
			}

			drawIllness(g);
			drawEyesMirror(g, -headOffset);
			drawEyes(g, headOffset);
			drawMouth(g);

			drawSlotPart(g, 0, 0);
			drawSlotPart(g, 0, 1);
			drawSlotPart(g, 0, 2);
		}
		// Facing 2 draws slot 2 and the eyes first so the head covers them, then the ears and
		// slots 0 and 1.
		if (facing == 2)
		{
			drawSlotPart(g, 2, 2);
			drawEyesMirror(g, -headOffset);
			drawEyes(g, headOffset);
			g.drawImage(headImage, anchorX, anchorY, Graphics.LEFT|Graphics.TOP);	
			drawIllness(g);
			drawRightEar(g);
			drawLeftEar(g);

			drawSlotPart(g, 2, 0);
			drawSlotPart(g, 2, 1);
		}

		// Side facings use the body image instead of the head, with one ear and one eye; facing 3
		// mirrors facing 1's body and uses the other ear.
		drawWidth = bodyImage.getWidth();

		if (facing == 1)
		{
			g.drawRegion(bodyImage, 0, 0, drawWidth, bodyImage.getHeight(),  Sprite.TRANS_NONE, 
				anchorX, anchorY, Graphics.LEFT|Graphics.TOP);	

			drawIllness(g);
			drawLeftEar(g);
			drawEyesMirror(g, 0);

			drawSlotPart(g, 1, 0);
			drawSlotPart(g, 1, 1);
			drawSlotPart(g, 1, 2);

		}
		if (facing==3)
		{
			g.drawRegion(bodyImage, 0, 0, drawWidth, bodyImage.getHeight(),  Sprite.TRANS_MIRROR, 
				anchorX, anchorY, Graphics.LEFT|Graphics.TOP);	

			drawIllness(g);
			drawRightEar(g);
			drawEyes(g, 0);

			drawSlotPart(g, 3, 0);
			drawSlotPart(g, 3, 1);
			drawSlotPart(g, 3, 2);
		}
	}


	public void drawFrame(Graphics g, int x, int y, boolean withBase)
	{
		// rebuild sets halfScale to wantHalfScale, so this runs once per change.
		if (((wantHalfScale == true) && (halfScale == false)) || ((wantHalfScale == false) && (halfScale == true)))	// was toggled
		{
			rebuild(wantHalfScale);
		}

		// 256 animation units per frame
		slot = animPos / 256;
		// animPos may equal animLimit, since advance resets only above it, which gives slot ==
		// frameCount; animPos 768 with 3 frames is clamped to slot 2.
		if (slot >= frameCount)
			slot = frameCount - 1;	

		y += offsetY[slot];

		// Body first, head and face over it.
		if (withBase)
			drawPart(g, x, y);
		drawAll(g, x, y, !withBase);
	}


	public void drawDefault(Graphics g)    
	{
		// Draws with the body at homeX, homeY.
		drawFrame(g, homeX, homeY, true);	
	}


	/**
	 * Each setter fills all seven entries; entries at or past frameCount are never used to pick a
	 * drawn frame.
	 */
	public void setFrames(int n1, int n2, int n3, int n4, int n5, int n6, int n7)
	{		
		frameIndex[0] = n1;
		frameIndex[1] =  n2;
		frameIndex[2] = n3;
		frameIndex[3] = n4;
		frameIndex[4] = n5;
		frameIndex[5] = n6;
		frameIndex[6] = n7;
	}

	public void setHeadLift(int n1, int n2, int n3, int n4, int n5, int n6, int n7)
	{		
		headLift[0] = n1;
		headLift[1] =  n2;
		headLift[2] = n3;
		headLift[3] = n4;
		headLift[4] = n5;
		headLift[5] = n6;
		headLift[6] = n7;
	}

	public void setOffsetY(int n1, int n2, int n3, int n4, int n5, int n6, int n7)
	{		
		offsetY[0] = n1;
		offsetY[1] =  n2;
		offsetY[2] = n3;
		offsetY[3] = n4;
		offsetY[4] = n5;
		offsetY[5] = n6;
		offsetY[6] = n7;
	}

	public void setOffsetX(int n1, int n2, int n3, int n4, int n5, int n6, int n7)
	{		
		offsetX[0] = n1;
		offsetX[1] =  n2;
		offsetX[2] = n3;
		offsetX[3] = n4;
		offsetX[4] = n5;
		offsetX[5] = n6;
		offsetX[6] = n7;
	}

	public void setOverrides(int n1, int n2, int n3, int n4, int n5, int n6, int n7)
	{
		// -1 keeps mouthFrame for that frame.
		frameOverride[0] = n1;
		frameOverride[1] = n2;
		frameOverride[2] = n3;
		frameOverride[3] = n4;
		frameOverride[4] = n5;
		frameOverride[5] = n6;
		frameOverride[6] = n7;
	}

	public void setShiftX(int n1, int n2, int n3, int n4, int n5, int n6, int n7)
	{		
		shiftX[0] = n1;
		shiftX[1] =  n2;
		shiftX[2] = n3;
		shiftX[3] = n4;
		shiftX[4] = n5;
		shiftX[5] = n6;
		shiftX[6] = n7;
	}

	public void setShiftY(int n1, int n2, int n3, int n4, int n5, int n6, int n7)
	{		
		shiftY[0] = n1;
		shiftY[1] =  n2;
		shiftY[2] = n3;
		shiftY[3] = n4;
		shiftY[4] = n5;
		shiftY[5] = n6;
		shiftY[6] = n7;
	}


	/**
	 * Does nothing when the state is unchanged and not dirty, so repeated calls don't restart an
	 * animation. Otherwise it resets every table entry, then the case sets frames, speed, blink
	 * floor, loop count and, for some states, the pose.
	 */
	public void setState(int newState) 
	{
		if ((state == newState) && (!stateDirty))
			return;

		// stateCounter is how many more loops play after the first; 0 plays the animation once.
		stateCounter = 0;
		stateDirty = false;

		for (int i=0; i<7; i++)
		{

			offsetY[i] = 0;
			offsetX[i] = 0;
			// By default the head is lifted one pixel less in each later frame.
			headLift[i] = 6 - i;
			frameOverride[i] = -1;
			earShift[i] = 0;
			shiftX[i] = 0;
			shiftY[i] = 0;
		}
		blinkBase = 0;

		state = newState;

		switch (state) 
		{
		case 0:
			// Idle loops 9999 more times.
			stateCounter = 9999;
			frameCount = 3;
			setFrames( 10, 11, 12, -1, -1, -1, -1 );
			animSpeed = 50;
			break;

		case 1:
			stateCounter = 2;
			// falls through
		case 32:
			// State 1 plays three times, state 32 once.
			frameCount = 4;
			setFrames( 1, 2, 3, 2, -1, -1, -1 );
			animSpeed = 35;
			break;

		case 2:
			stateCounter = 2;
			frameCount = 4;
			setFrames( 2, 3, 4, 3, -1, -1, -1 );
			animSpeed = 50;
			break;
		case 3:
			stateCounter = 2;
			frameCount = 4;
			setFrames( 0, 1, 2, 1, -1, -1, -1 );
			animSpeed = 20;
			break;

		case 4:
			frameCount = 7;
			setFrames( 2, 3, 6, 6, 6, 6, 3 );
			setOverrides( -1, 6, 2, 2, 2, 2, -1 );
			animSpeed = 25;
			break;

		case 5:
			frameCount = 3;
			setFrames( 0, 5, 5, -1, -1, -1, -1 );
			setOverrides( 1, 7, 7, -1, -1, -1, -1 );
			animSpeed = 25;
			blinkBase = 50; 
			break;

		case 6:
			frameCount = 2;
			setFrames( 0, 13, -1, -1, -1, -1, -1 );
			setOverrides( 1, 7, -1, -1, -1, -1, -1 );
			setHeadLift( 0, -7, -7, -7, -7, -7, -7 );
			animSpeed = 25;
			blinkBase = 50;
			break;

		case 7:
			frameCount = 3;
			setFrames( 13, 9, 0, -1, -1, -1, -1 );
			setOverrides( 7, 7, 1, -1, -1, -1, -1 );
			setHeadLift( -7, -3, 0, 0, 0, 0, 0 );
			animSpeed = 25;
			blinkBase = 50;
			break;

		case 8:
		case 31:
			frameCount = 5;
			setFrames( 1, 2, 3, 23, 7, -1, -1 );
			setHeadLift( 0, 0, 0, 7, 0, 0, 0 );
			animSpeed = 25;
			break;

		case 9:
			stateCounter= 2;
			frameCount = 6;
			setFrames( 7, 8, 2, 1, 3, 1, -1 );
			setOverrides( 3, 3, 4, 5, 3, -1, -1 );
			setHeadLift( 0, -2, 2, 4, -2, 0, 0 );
			animSpeed = 25;
			break;

		case 10:
		case 30:
			frameCount = 5;
			setFrames( 1, 2, 14, 14, 1, -1, -1 );
			setOffsetX( 0, 0, 3, 3, 0, 0, 0 );
			animSpeed = 25;
			break;


		case 11:
			frameCount = 7;
			setFrames( 1, 9, 3, 4, 13, 3, 1 );
			setOverrides( 2, 2, 2, 6, 6, 6, 2 );
			setOffsetY( 0, 0, 0, -6, -17, -3, 0 );
			setHeadLift( 0, -1, -2, -3, 0, 0, 0 );
			animSpeed = 35;
			break;

		case 12:
			frameCount = 7;
			setFrames( 1, 9, 3, 4, 6, 3, 1 );
			setOverrides( 2, 2, 2, 6, 6, 6, 2 );
			setOffsetY( 0, 0, 0, -6, -8, -3, 0 );
			setHeadLift( 0, 0, 0, 0, 0, 0, 0 );
			animSpeed = 35;
			break;

		case 13:
			frameCount = 5;
			setFrames( 1, 2, 4, 1, 0, -1, -1 );
			setOverrides( 1, 3, 3, 1, 1, -1, -1 );
			blinkBase = 30;
			setHeadLift( 0, -2, -4, 0, 2, 0, 3 );
			animSpeed = 20;
			break;

		case 14:
		case 28:
			frameCount = 5;
			setFrames( 1, 2, 3, 17, 1, -1, -1 );
			setOverrides( -1, -1, 7, -1, -1, -1, -1 );
			setOffsetX( 0, 0, 0, 3, 0, 0, 0 );
			animSpeed = 70;
			break;

		case 15:
			frameCount = 4;
			setFrames( 19, 8, 14, 19, -1, -1, -1 );
			setOverrides( 1, 1, 7, 1, -1, -1, -1 );
			setOffsetX( 0, -2, 4, 0, 0, 0, 0 );
			animSpeed = 35;
			break;

		case 16:
			frameCount = 4;
			setFrames( 1, 3, 9, 1, -1, -1, -1 );
			setOverrides( 0, 0, 3, 0, -1, -1, -1 );
			setHeadLift( 0, -2, 4, 0, 0, 0, 0 );
			setOffsetY( 0, 0, -5, 0, 0, 0, 0 );
			animSpeed = 35;
			break;

		case 17:
			frameCount = 7;
			setFrames( 1, 3, 9, 9, 9, 1, 1 );
			setOverrides( 0, 0, 7, 7, 7, 6, 6 );
			setHeadLift( 0, -2, 2, 2, 2, 0, 0 );
			animSpeed = 35;
			break;

		case 18:
			stateCounter = 1;
			frameCount = 6;
			setFrames( 3, 3, 3, 3, 3, 3, -1 );
			setHeadLift( -1, 0, 1, 0, -1, 0, 0 );
			setShiftY( -2, 0, 2, 0, -2, 0, 0 );
			animSpeed = 70;
			break;
		case 19:
			stateCounter = 1;
			frameCount = 6;
			setFrames( 19, 19, 19, 19, 19, 19, -1 );
			setOffsetX( -1, 0, 1, 0, -1, 0, 0 );
			setShiftX( -3, 0, 2, 0, -3, 0, 0 );
			animSpeed = 70;
			setHeadLift( 0, 0, 0, 0, 0, 0, 0 );
			break;

		case 20:
		case 29:
			frameCount = 5;
			setFrames( 8, 7, 4, 3, 1, -1, -1 );
			setOverrides( -1, 7, 7, -1, -1, -1, -1 );
			animSpeed = 25;
			setHeadLift( 0, 2, -3, -1, 1, 0, 0 );
			break;

		case 21:
			// Loops randomUpTo(5) + 2 extra times and switches to pose 2.
			stateCounter = RenderUtil.randomUpTo(5) + 2;
			pose = 2;
			frameCount = 2;
			setFrames( 22, 22, -1, -1, -1, -1, -1 );
			setOverrides( -1, -1, -1, -1, -1, -1, -1 );
			animSpeed = 25;
			setHeadLift( 0, 1, 0, 0, 0, 0, 0 );
			break;


		case 22:
			frameCount = 7;
			setFrames( 1, 2, 4, 4, 4, 2, 1 );
			setOverrides( 0, 3, 3, 3, 3, 0, 0 );
			setHeadLift( 0, 1, 2, 3, 2, 1, 0 );
			animSpeed = 20;
			blinkBase = 40;
			break;

		case 23:
			pose = 1;
			stateCounter = 0;
			frameCount = 6;
			setFrames( 1, 9, 2, 4, 13, 24, 24 );
			setOverrides( 0, 0, 0, 0, 0, 0, 0 );
			setOffsetY( 0, 0, 0, -15, -32, -32, -32 );
			setHeadLift( 0, -2, 1, 1, -5, -11, 0 );
			setOffsetX( 0, 0, 0, 0, 3, 14, 0 );
			animSpeed = 35;
			blinkBase = 100;
			break;

		case 24:
			frameCount = 7;
			setFrames( 4, 2, 3, 2, 3, 2, 3 );
			setOverrides( 6, 2, 6, 2, 6, 2, 6 );
			setHeadLift( -3, 1, -1, 1, -1, 1, -1 );
			setShiftY( -2, -1, 1, -1, 1, -1, 1 );
			animSpeed = 30;
			blinkBase = 0;
			break;

		case 25:
			frameCount = 7;
			setFrames( 2, 0, 1, 0, 1, 0, 1 );
			setOverrides( 3, 1, 7, 1, 7, 1, 7 );
			setHeadLift( -2, 1, -1, 1, -1, 1, -1 );
			setShiftY( -2, 0, -1, 0, -1, 0, -1 );
			animSpeed = 30;
			blinkBase = 50;
			break;

		case 26:
		case 33:
			frameCount = 7;
			setFrames( 7, 8, 18, 18, 18, 18, 18 );
			setOverrides( 0, 2, 2, 2, 2, 2, 2 );
			setHeadLift( -2, 0, 2, 2, 2, 2, 2 );
			setOffsetX( 0, 1, -3, -3, -3, -3, -3 );
			animSpeed = 20;
			blinkBase = 0;
			break;

		case 27:
			pose = 1;
			stateCounter = 0;
			frameCount = 6;
			setFrames( 24, 24, 13, 4, 2, 9, 1 );
			setOverrides( 0, 0, 0, 0, 0, 0, 0 );
			setOffsetY( -17, -17, -17, -6, 0, 0, 0 );
			setHeadLift( 0, -11, -5, 1, 1, -2, 0 );
			setOffsetX( 0, 14, 3, 0, 0, 0, 0 );
			animSpeed = 35;
			blinkBase = 100;
			break;

		default:
			break;
		}
		
		// facing follows pose, which states 21, 23 and 27 change and the others keep.
		facing = pose;
		animPos = 0;    
		animLimit = frameCount * 256;
		// Ears are shifted by half the lift change from frame 0. For example, head lifts
		// 0,-2,-4,0,2,0,3 give ear shifts 0,-1,-2,0,1,0,1.
		int baseLift = headLift[0];
		for (int i=1; i<7; i++)
		{
			int lift = headLift[i];
			earShift[i] = (lift - baseLift)/2;
		}
	}

	/**
	 * Adds (ms * animSpeed) >> 5 units: 100 ms at speed 25 is 78 units, about four calls per
	 * 256-unit frame. Past animLimit it wraps to 0 and uses one loop; with none left it marks the
	 * state dirty and holds the last frame.
	 */
	public void advance(int ms) 
	{
		animPos += (ms * animSpeed) >> 5;   
		
		if (animPos > animLimit)
		{
			animPos = 0;
			if (stateCounter == 0)
			{
				stateDirty = true;
				animPos = (frameCount-1)*256;
			}
			else
				stateCounter--;
		}

		// The state's blink floor plus the current blink, capped at 100.
		blinkPercent = blinkBase + blinkAlpha(System.currentTimeMillis());
		if (blinkPercent > 100)
			blinkPercent = 100;
	}


	public static int toPixels(int i)
	{
		// Converts a color step to a channel offset: 5 gives 60, -15 gives -180.
		return 12*i;
	}


	public void applyItemColor()	
	{
		// The color item's values[7], [8] and [9] give the red, green and blue offsets.
		ItemDef def = defsById[(itemIds[5])];
		colorR = toPixels(def.values[7]);   
		colorG = toPixels(def.values[8]);
		colorB = toPixels(def.values[9]);
	}

	public void randomizeColor()
	{
		// Picks one dark channel at -180..0 and a different bright one at 0..60, leaving the third
		// at -60..60.
		int values[]  = new int[3];

		for (int i=0; i<3; i++)
		{
			values[i] = randomBelow(11) - 5; 
		}

		int darkChannel = randomBelow(3); 
		int brightChannel;

		// Draws again until the bright channel differs from the dark one.
		do {
			brightChannel = randomBelow(3); 
		} while (brightChannel == darkChannel);
				 
		values[darkChannel] = randomBelow(16) - 15; 	
		values[brightChannel] = randomBelow(6);

		colorR = toPixels(values[0]);
		colorG = toPixels(values[1]);
		colorB = toPixels(values[2]);
	}

	public void setIllness(int illness)
	{
		// -1 clears the illness; other values crop a 40 by 40 column of definition 0's illness
		// sheet, untinted.
		illnessImage = null;

		this.illness = illness;

		if (this.illness == -1)
			return;

		illnessImage = cropImage("illness", this.illness*40, 0,
			40, 40, false, 0);	
	}

	////////////////////////////////////////////// load/save
	public void load(DataInputStream dis) throws java.lang.Exception
	{
		// Reads in the order save writes: six item ids, three color offsets, age, charIndex, the
		// part count, one record and line pair per part, then four pairs for the worn slots.
		itemIds[0] = dis.readInt();
		itemIds[1] = dis.readInt();
		itemIds[2] = dis.readInt();
		itemIds[3] = dis.readInt();
		itemIds[4] = dis.readInt();
		itemIds[5] = dis.readInt();
		colorR = dis.readInt();
		colorG = dis.readInt();
		colorB = dis.readInt();
		// Keeps the stored color through the rebuild.
		needsRandomLook = false;
		age = dis.readInt(); 
		charIndex = dis.readInt();
		partCount = dis.readInt(); 

		int packId;
		int lineIndex;
		int index;

		for (int i=0; i<partCount; i++)
		{
			packId = dis.readInt();
			lineIndex = dis.readInt();
			// Owned parts are recreated from their definition's record and line; a pair no longer
			// defined gives index -1.
			index = findDefIndex(packId, lineIndex);
			parts[i] = new Athlete(index);
		}

		for (int i=0; i<4; i++)
		{
			packId = dis.readInt();
			lineIndex = dis.readInt();
			if (packId >= 0)
				index = findDefIndex(packId, lineIndex);
			else
				index = -1;

			// Worn slots are matched among the parts just loaded; a pair not found leaves the slot
			// empty.
			if (index>=0)
				slotParts[i] = findPartById(index);
			else
				slotParts[i] = null;
		}

		// Always loads at half scale. Copying the flag to wantHalfScale stops drawFrame from
		// rebuilding again.
		rebuild(true);
		wantHalfScale = halfScale;
	}

	public void save(DataOutputStream dos) throws java.lang.Exception
	{
		// Writes exactly what load reads; pose, state and illness are not stored.
		dos.writeInt(itemIds[0]);
		dos.writeInt(itemIds[1]);
		dos.writeInt(itemIds[2]);
		dos.writeInt(itemIds[3]);
		dos.writeInt(itemIds[4]);
		dos.writeInt(itemIds[5]);


		dos.writeInt( colorR);
		dos.writeInt( colorG);
		dos.writeInt( colorB);	

		dos.writeInt(age);
		dos.writeInt(charIndex);

		dos.writeInt(partCount); 

		for (int i=0; i<partCount; i++)
		{
			dos.writeInt(parts[i].packId);
			dos.writeInt(parts[i].lineIndex);
		}

		for (int i=0; i<4; i++)
		{
			// -1 marks an empty slot, which load checks with packId >= 0.
			dos.writeInt((slotParts[i]!=null) ? slotParts[i].packId : -1);
			dos.writeInt((slotParts[i]!=null) ? slotParts[i].lineIndex : -1);
		}
	}



	public static int findDefIndex(int packId, int lineIndex)
	{	
		// Linear search for a definition by record id and line ordinal; -1 when absent.
		for(int index = 0; index < itemDefCount; index = index + 1) 
		{
			if ((itemDefs[index].packId == packId) && (itemDefs[index].lineIndex == lineIndex))
				return index;
		}
		return -1;
	}

	public int[] collectUsedIds()
	{
		// Every part packId and every item's resource id must be below 128 to fit this table.
		int number = 128;
		// Returns each distinct pack id used by owned parts and the six items in ascending order:
		// parts in packs 3, 3 and 7 with all items in pack 1 give {1, 3, 7}.
		int used[] = new int[number];
		int counter = 0;


		for (int i=0; i<number; i++)
			used[i] = 0;

		for (int i=0; i<partCount; i++)
		{
			used[parts[i].packId]++;
			if (used[parts[i].packId] == 1)
				counter++;
		}

		for (int i=0; i<6; i++)
		{
			used[defsById[(itemIds[i])].packId]++;
			if (used[defsById[(itemIds[i])].packId] == 1)
				counter++;
		}

		int retVal[] = new int[counter];
		int total = 0;

		for (int i=0; i<number; i++)
		{
			if (used[i]<=0)
				continue;
			retVal[total] = i;
			total++;
		}

		return retVal;
	}

	public void setSize(int size)
	{
		// Sizes below 50 request half scale; drawFrame applies it on the next draw.
		wantHalfScale = size < 50;
	}

	public static void loadDefs()
	{
		// init
		int size = 500;
		
		// Empties and reallocates all three tables, then parses every category 2 record into
		// itemDefs and every category 1 record into defsList.
		if (itemDefs != null)
		{
			for(int index = 0; index < itemDefCount; index++) 
				itemDefs[index] = null;
			
			itemDefs = null;
		}
		
		itemDefCount = 0;
		itemDefs  = new ItemDef[size];
	
		// defsList and defsById hold 50 entries, so category 1 may hold at most 50 definitions
		// with ids 0..49.
		size = 50;  
		
		if (defsList != null)
		{
			for(int index = 0; index < size; index ++) 
			{
				defsList[index] = null;
				defsById[index] = null;
			}
			defsList = null;
			defsById = null;
		}


		defsCount = 0;

		defsList = new ItemDef[size];
		defsById = new ItemDef[size];

		int data[] = GameSession.resources.getRecordIds(2);

		for(int index = 0; index < data.length; index = index + 1) 
			itemDefCount = parseDefs(2, 5,2, itemDefs, itemDefCount, data[index]);
		data = GameSession.resources.getRecordIds(1);
		for(int index = 0; index < data.length; index = index + 1) 
			defsCount = parseDefs(1, 18,3, defsList, defsCount, data[index]);

		// index the definitions by their first value
		for(int index=0; index<defsCount; index++) 
		{
			ItemDef def = defsList[index];
			int key = def.values[0];
			// A later definition with the same id replaces an earlier one here.
			defsById[key] = def;
		}


	}


	public static int parseDefs(int resourceCategory, int varNum, int stringNumber,
			ItemDef listVar[], int index, int recordId)
	{
		// Appends one definition per line of a record into listVar from position index and returns
		// the new count; a missing record adds nothing.
		byte rms[] = GameSession.resources.readRecord(resourceCategory, recordId);

		if (rms == null) {
			return index;
		}
		int pos = 0;
		int end = 0;
		String str;
		int count = 0;

		// one definition per line, values and labels separated by commas
		do {
			// The line ends at the carriage return byte 13 or at the record's end.
			for(end = pos; end < rms.length && rms[end] != 13; end = end + 1) 
			{ 
			}

			
			// An empty line skips two bytes.
			if (end == pos)
				pos = end + 2;
			else {
				str = new String(rms, pos, end - pos);
		
				// The definition is stored before its fields are read; fields the line lacks stay
				// 0 or null.
				ItemDef def = new ItemDef();
				// The resource id goes in packId and the line's ordinal in lineIndex. findDefIndex
				// looks definitions up by exactly this pair.
				def.packId = recordId;
				def.lineIndex = count++;

				def.values = new int[varNum]; 
				def.labels = new String[stringNumber];

				def.tableIndex = index;

				listVar[index] = def;			
				index++;
				// pos is reused as the read position inside this line. It is set back to the next
				// line start once the fields are read.
				pos = 0;

				// Reads up to varNum + stringNumber comma-separated fields: with 5 and 2,
				// "3,1,0,0,0,a,b" gives values {3,1,0,0,0} and labels {"a","b"}.
				for(int i = 0; i < (varNum + stringNumber); i++) 
				{
					int comma = str.indexOf(",", pos);
					String items = "";

					if (comma == -1) 
					{
						items = str.substring(pos);
					}
					else 
					{
						items = str.substring(pos, comma);
					}

					// A non-numeric value field makes Integer.valueOf throw NumberFormatException
					// out of this method.
					if (i >= varNum) 
						def.labels[i - varNum] = items;
					else 
						def.values[i] = Integer.valueOf(items);

					if (comma == -1) 
						break;

					pos = comma + 1;
				}

				// Skips the carriage return and the byte after it.
				pos = end + 2;
			}
		}
		while(pos < rms.length);
		
		return index;
	}


	

}
