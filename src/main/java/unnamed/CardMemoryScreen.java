/*
 * Runs a pairs-matching card game for the pet. A deck holding pairs of values is dealt into random
 * slots and reshuffled face up as a preview. It is then played by moving a cursor and picking two
 * cards at a time. update drives a three-phase state machine through phase, timer and the pick
 * fields, while render draws the same cardValues array as a four-column grid. setUp must run
 * first, since it binds the host, the pet sprite and the images and deals the deck. Clearing the
 * board adds a score to the host's badgeCount and makes update return false.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class CardMemoryScreen {

    public StageHost game;
    
    /**
     * Each slot holds a pair value from 0 upward, or -1 when it is empty or removed. Only the
     * first cardCount entries are in play.
     */
    public int[] cardValues = new int[12];
    public int cardCount; 

    public Random random = new Random();


    public int abs(int a) { return a >= 0 ? a : -a; }

    // puts the value on a random free slot
    public void placeCard(int value) {
        // Draws slot indices until one is still -1, so at least one free slot must remain among
        // the first cardCount.
        while (true) { 
            int i = abs(random.nextInt()) % cardCount;
            if (cardValues[i] != -1) continue; 
            cardValues[i] = value; 
            break; 
        }
    }

    /**
     * Deals numCards/2 pairs: every slot is cleared to -1, then each value is placed twice, so
     * fillDeck(8) yields values 0 to 3 twice each. It also resets attempts, so each preview
     * reshuffle starts the tally at zero.
     */
    public void fillDeck(int numCards) {
        this.cardCount = numCards; 

        for (int i = 0; i < numCards; i++) cardValues[i] = -1;

        for (int i = 0; i < numCards / 2; i++) { 
            placeCard(i);
            placeCard(i);
        }

 
        attempts = 0;
    }

    public GameUtil petSprite;
    public Image cardSheet;

    public void setUp(StageHost game, Pet pet, Backdrop backdrop) {
        this.backdrop = backdrop;
        this.game = game;

        petSprite = pet.sprite;
        petSprite.enabled = true;

        fillDeck(8);

        petSprite.facing = 0; 
        petSprite.setState(1);

        cardSheet = petSprite.loadImage("/images/fp_cards.png");
        arrowImage = petSprite.loadImage("/images/scrollArrow.png");

        cursor = 0;
        secondPick = -1;
        firstPick = -1; 
        phase = 0; 
        // With timer at -1, the first update lifts it to 0, and the first preview reshuffle
        // happens on the second update, when timer is 1.
        timer = -1; 
        ticks = 0; 
    }

    public int cursor;
    public int firstPick, secondPick; 

    // 0 = shuffling preview, 1 = choosing cards, 2 = showing the picked pair
    public int phase;
    
    public int timer; 

    public int attempts;

    /**
     * A match needs equal values that are not -1. Either way the game enters phase 2 with timer
     * reset, which keeps both cards face up until update resolves the pair.
     */
    public void compareCards(int i0, int i1) { 

        if (cardValues[i0] == cardValues[i1] && cardValues[i0] != -1) {
            petSprite.setState(18);
            game.store.playSound(52);
        } else {
            petSprite.setState(19);
            game.store.playSound(60);
        }
        phase = 2; 
        timer = 0;
    }


    public int ticks; 
    
    public boolean update(int remaining, boolean up, boolean down, boolean left, boolean right, boolean action) {
        ticks++;

        if (phase == 0) {  
            timer++;

            // Reshuffles on timer 1, 5, 9 and so on while the cards show face up. Since 61 % 4 is
            // 1, the last deal happens on the same tick that timer passes 60 and play begins.
            if (timer % 4 == 1) {
                fillDeck(8);
                game.store.playSound(49);
            }

       
            if (timer > 60) {
                timer = 0; 
                phase = 1; 
            }
        }

        if (phase == 2) { 

            timer++;


            // After 30 ticks showing the pair, the attempt is counted and play resumes. Because
            // phase is now 1, the input block below also runs on this same tick.
            if (timer > 30) {
                attempts++;
                timer = 0; 
                phase = 1; 
                petSprite.setState(1);


                // Matched pairs are removed by setting both slots to -1, which render and
                // moveCursor treat as empty.
                if (cardValues[firstPick] == cardValues[secondPick]) {
                    cardValues[firstPick] = cardValues[secondPick] = -1;
                }

                firstPick = secondPick = -1;



                // Steps the cursor off a slot that may have just been removed.
                moveCursor(true); 

                int cardsLeft = 0;
                for (int i = 0; i < cardCount; i++) if (cardValues[i] != -1) cardsLeft++;


                if (cardsLeft == 0) {
                    game.store.playSound(53);
                    // Four attempts is the minimum for 8 cards, and each attempt beyond that costs
                    // 10 points, doubled into badges. For example, 6 attempts gives 2 extra, 80
                    // points and 160 badges, while 14 or more gives 0. update returns false only
                    // here.
                    int extraAttempts = attempts - 4;
                    if (extraAttempts < 0) extraAttempts = 0;
                    int points = 100 - extraAttempts * 10;
                    if (points < 0) points = 0;
                    game.badgeCount += points * 2;
                    return false; 
                }



            }
        }

        if (phase == 1) { 

            if (up && cursor >= 4) { cursor -= 4; moveCursor(false); }
            // Up and down move by 4 slots (one row in the render grid); left and right step one slot.
            if (down && cursor < cardCount - 4) { cursor += 4; moveCursor(true); }
            if (left) { cursor--; moveCursor(false); }
            if (right) { cursor++; moveCursor(true); }


            // Left and right can step past either end, so these clamps keep cursor within 0 to
            // cardCount-1.
            if (cursor < 0) cursor = 0;
            if (cursor >= cardCount) cursor = cardCount - 1;

            if (action) {

                game.store.playSound(49);

                int i = cursor;
     
                // Picking a removed slot does nothing beyond the sound.
                if (cardValues[i] == -1) {
                } else {


                    // Picking the first card again keeps it selected, so a card is never compared
                    // with itself.
                    if (firstPick == -1 || i == firstPick) {
                        firstPick = i;
                    } else {
                        secondPick = i;
                        compareCards(firstPick, i);
                    }
                }
            }
        }

        return true; 
    }

    // skips removed cards in the given direction
    public void moveCursor(boolean forward) {

        // Clamps first so the array read below stays in range, then walks at most 12 steps with
        // wraparound. The cap bounds the loop even when every slot is -1.
        if (cursor < 0) cursor = 0;
        if (cursor >= cardCount) cursor = cardCount - 1;

        if (forward) {
            for (int i = 0; i < 12; i++) if (cardValues[cursor] == -1) {
                cursor++;
                if (cursor >= cardCount) cursor = 0;
            }
        } else {
            for (int i = 0; i < 12; i++) if (cardValues[cursor] == -1) {
                cursor--;
                if (cursor < 0) cursor = cardCount - 1;
            }
        }
    }

    public Image arrowImage;

    public Backdrop backdrop;

    public void render(Graphics graphics, int screenWidth, int screenHeight, int digit) {
        backdrop.drawPanorama(graphics, screenWidth, screenHeight);

        // On screens narrower than 190 pixels, the pet line drops by 20 and the grid rises by 18.
        int cashY = screenHeight - 30;
        if (screenWidth < 190) cashY += 20;

        int xo = 1;

        int yo = screenHeight - 140;

        if (screenWidth < 190) yo -= 18;

        int cardWidth = 34 - 2;
        int cardHeight = 46 - 2;
        int spacingX = 0;
        int spacingY = 0;

        int px = 1;
        int py = 1;

        // Cells are 30 by 42 pixels on a 32 by 46 pitch, with slot i at column i%4 and row i/4.
        // Slot 5, for example, sits at x 32, y 46 from the grid origin.
        int creepPx = cardWidth - px * 2;

        int creepPy = cardHeight - py * 2;

        int sp = 2;
    
        for (int i = 0; i < cardCount; i++) {

            int x = 0 + (i % 4) * (creepPx + spacingX + sp);
            int y = 0 + (i / 4) * (creepPy + spacingY + sp + 2);
      
            if (cardValues[i] != -1) {

                // A grey rectangle offset by 2 pixels shadows each card still in play; removed
                // slots draw nothing.
                graphics.setColor(90, 90, 90);
                graphics.fillRect(xo + x + 2, yo + y + 2, creepPx, creepPy);


                graphics.drawRegion(cardSheet, px, py, creepPx, creepPy, Sprite.TRANS_NONE, xo + x, yo + y, Graphics.TOP | Graphics.LEFT);


                if (firstPick == i || secondPick == i || phase == 0) {
                    // Faces sit in 32-pixel columns after the back, so value v is read from x = 1
                    // + 32*(v+1), and value 0 from x 33. They show for the current picks and for
                    // every card during the preview.
                    graphics.drawRegion(cardSheet, px + 32 * (cardValues[i] + 1), py, creepPx, creepPy, Sprite.TRANS_NONE, xo + x, yo + y, Graphics.TOP | Graphics.LEFT);

                }


            }

            if (phase == 1 && cursor == i) {

                // The arrow halves from column 32 of arrowImage are centred on the cell, since
                // (30-32)/2 shifts them 1 pixel left. The top half sits at the card's top edge and
                // the bottom half 16 pixels above its bottom edge.
                graphics.drawRegion(arrowImage, 32, 0, 32, 16, Sprite.TRANS_NONE, xo + x + (creepPx - 32) / 2, yo + y, Graphics.TOP | Graphics.LEFT);

                graphics.drawRegion(arrowImage, 32, 16, 32, 16, Sprite.TRANS_NONE, xo + x + (creepPx - 32) / 2, yo + y + creepPy - 16, Graphics.TOP | Graphics.LEFT);
            }
        }

        petSprite.homeX = screenWidth - 36;
        petSprite.homeY = cashY - 4;





        petSprite.setSize(40);
        petSprite.flipped = false;
        petSprite.drawDefault(graphics);



        // Shows the number of the attempt in progress, attempts + 1, once the preview is over.
        if (phase != 0) RenderUtil.drawDigits(graphics, attempts + 1, 2, 1, false, false, false, 0);
    }

}
