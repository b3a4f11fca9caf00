/*
 * Drives table-based map sprites. Each state index selects a row of stateData, and parallel flag
 * arrays say whether that state arms its action timer when its duration ends, chains to its next
 * state, or can be acted on by the player. setState loads a row and resets the per-state timers.
 * update, called with elapsed milliseconds, runs the start delay, flight, duration/repeat,
 * action-timer and frame phases in that order, and paint draws the result with per-state effects
 * such as rising out of the ground, sinking, or a hop with a companion actor. Player input reaches
 * the actor through getCommand, isActive and activate; launch and glide move an actor in bounces
 * to free cells. Sheet images live in a shared static cache filled by loadImages, and lazy sheets
 * load on first use.
 */
package unnamed;

import game.Main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Actor implements Widget {
    /**
     * 16.16 fixed-point rate that turns a lift height in pixels into a companion frame offset.
     */
    public static final int FRAMES_PER_PIXEL = FixedMath.divFix(0x40000,  0x400000);
    /**
     * 500/100 in 16.16, so 5 ms of air time per pixel of range; launch adds a 500 ms base, so a
     * range of 40 gives 700 ms.
     */
    public static final int MS_PER_PIXEL = FixedMath.divFix(32768000,  0x640000);

    /**
     * Durations, delays and action times are in milliseconds; a sprite column of -1 is sized and
     * loaded as sheet 0, nextState -1 means none, and row 01 is null, so it must never be entered.
     */
    public static final int[][] stateData = {
        // sprite, firstFrame, lastFrame, duration, yOffset, delay, actionTime, repeats, nextState
        { 0, 0, 0, 32000, 0, 0, 0, 0, 27 }, // 00
        null, // 01
        { 0, 13, 13, 1150, -6, 0, 250, 0, -1 }, // 02
        { 0, 14, 14, 650, -6, 0, 250, 0, -1 }, // 03
        { 0, 15, 15, 500, -6, 0, 250, 0, -1 }, // 04
        { 4, 0, 3, 350, 0, 0, 0, 0, -1 }, // 05
        { 4, 4, 7, 350, 0, 350, 0, 0, -1 }, // 06
        { 4, 8, 11, 350, 0, 350, 0, 0, -1 }, // 07
        { 0, 5, 5, 500, 0, 0, 0, 50000, -1 }, // 08
        { 0, 6, 6, 500, 0, 0, 0, 50000, -1 }, // 09
        { 0, 7, 7, 500, 0, 0, 0, 50000, -1 }, // 0A
        { 0, 8, 8, 500, 0, 0, 0, 50000, -1 }, // 0B
        { 0, 9, 9, 20000, 0, 0, 0, 50000, -1 }, // 0C
        { 3, 0, 0, 20000, 0, 0, 0, 50000, -1 }, // 0D
        { 3, 24, 27, 500, 0, 0, 0, 4, -1 }, // 0E
        { 3, 28, 31, 350, 0, 0, 0, 1, -1 }, // 0F
        { 5, 0, 0, 20000, 0, 0, 0, 50000, -1 }, // 10
        { 6, 0, 0, 20000, 0, 0, 0, 50000, -1 }, // 11
        { 6, 8, 8, 20000, 0, 0, 0, 50000, -1 }, // 12
        { 0, 16, 19, 350, 8, 0, 0, 5, -1 }, // 13
        { 7, 0, 3, 500, 0, 0, 0, 50000, -1 }, // 14
        { 7, 4, 7, 500, 0, 0, 0, 50000, -1 }, // 15
        { -1, 0, 0, 20000, 0, 0, 0, 3, 27 }, // 16
        { -1, 0, 0, 1300, 0, 0, 0, 0, 24 }, // 17
        { -1, 0, 0, 30000, 0, -1, 0, 10, 27 }, // 18
        { -1, 0, 0, 20000, 0, 0, 0, 50000, 27 }, // 19
        { -1, 0, 0, 20000, 0, 0, 0, 3, 27 }, // 1A
        { 0, 20, 23, 500, 0, 0, 0, 0, -1 }, // 1B
        { 0, 24, 27, 1000, 0, 0, 0, 3, 29 }, // 1C
        { 0, 28, 31, 700, 0, 0, 0, 0, -1 }, // 1D
        { 0, 32, 35, 1000, 0, 0, 0, 50000, -1 }, // 1E
        { 1, 2, 5, 500, 0, 0, 0, 50000, 32 }, // 1F
        { 1, 6, 9, 500, 0, 0, 0, 50000, -1 }, // 20
        { 0, 36, 36, 5000, 0, 0, 0, 50000, 33 }, // 21
        { 0, 37, 39, 500, 0, 0, 0, 50000, 34 }, // 22
        { 0, 44, 47, 500, 0, 0, 0, 4, -1 }, // 23
        { 0, 48, 51, 500, 0, 0, 0, 4, -1 }, // 24
        { 0, 52, 55, 500, 0, 0, 0, 4, -1 }, // 25
        { 1, 0, 0, 10000, -6, 0, 8000, 50000, -1 }, // 26
        { 1, 1, 1, 10000, -6, 0, 8000, 50000, -1 }, // 27
        { 1, 10, 10, 10000, -6, 0, 8000, 50000, -1 }, // 28
        { 1, 11, 11, 10000, -6, 0, 8000, 50000, -1 }, // 29
        { 8, 0, 0, 20000, 0, 0, 0, 50000, -1 }, // 2A
        { 0, 28, 31, 700, 0, 0, 0, 0, -1 }, // 2B
        { 0, 52, 55, 500, 0, 0, 0, 1, -1 }, // 2C
    };
    /**
     * Frame width and height per sprite sheet in 16-pixel units; sheet 1 is 16x32 px.
     */
    public static final int[][] frameSizes = { { 1, 1 }, { 1, 2 }, { 2, 2 }, { 2, 2 }, { 2, 2 }, { 3, 3 }, { 3, 3 }, { 2, 2 }, { 3, 3 } };
    /**
     * Indexed by the flight tilt value. Under the MIDP Sprite constants these are none, 90, 180
     * and 270 degree rotations, repeated twice.
     */
    public static final int[] flipTransforms = { 0, 5, 3, 6, 0, 5, 3, 6 };
    /**
     * Sheet file names, indexed by the sprite column of stateData.
     */
    public static final String[] imageNames = { "sprite1x1", "sprite1x2", "sprite2x2", "spriteMiniGame0", "spriteMiniGame1", "spriteMiniGame2", "spriteMiniGame3", "caravanActive", "spriteTree" };
    /**
     * Sheet 1 is 32 px tall, so this spreads 32 px over 10000 ms, the duration of states
     * 0x26..0x29; paint uses it to rise from 32 px sunk to flush as duration counts down.
     */
    public static final int RISE_RATE = FixedMath.divFix(Actor.frameSizes[stateData[0x26][0x00]][0x01] * 16 << 16, 655360000);
    /**
     * The same 32 px spread over 8000 ms, the actionTime of states 0x26..0x29, so the sink reaches
     * full depth exactly when actionTimer runs out.
     */
    public static final int SINK_RATE = FixedMath.divFix(Actor.frameSizes[stateData[0x26][0x00]][0x01] * 16 << 16, 524288000);
    /**
     * Sheets marked true are skipped by loadImages, fetched by loadImage on first use, and dropped
     * by unloadLazy.
     */
    public static final boolean[] lazyImage = { false, false, false, true, true, true, true, true, true };
    /**
     * Per state: when its duration reaches 0 and no action timer is armed, update calls
     * setTimed(true).
     */
    public static final boolean[] autoTrigger = { true, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, true, true, false, false, true, false, false, true, true, true, false, false, true, true, true, true, true, true, true, false, true, true };
    /**
     * Per state: when its duration reaches 0, update moves to nextState, or deactivates and
     * returns to homeState if there is none.
     */
    public static final boolean[] chainsNext = { false, false, false, false, false, true, true, true, false, false, false, false, false, false, true, true, false, false, false, true, false, false, false, false, false, false, false, false, true, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false };
    /**
     * Per state: the final gate of isActive, checked after the command and crowding rules.
     */
    public static final boolean[] actionable = { true, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, true, false, false, false, false, true, true, true, false, false, false, false, false, false, false, false, false, false, false, false, true, true, true, true, true, true, false, false };
    /**
     * States 2..4 reveal 16 px over their own durations of 1150, 650 and 500 ms; state 3 shows 8
     * px after 325 ms.
     */
    public static final int[] revealRates = { FixedMath.divFix(Actor.frameSizes[stateData[0x2][0x00]][0x01] * 16 << 16, 75366400), FixedMath.divFix(Actor.frameSizes[stateData[0x3][0x00]][0x01] * 16 << 16, 42598400), FixedMath.divFix(Actor.frameSizes[stateData[0x4][0x00]][0x01] * 16 << 16, 32768000) };
    /**
     * Hiding always takes 500 ms, matching the duration update sets for the second loop of states
     * 2..4.
     */
    public static final int[] hideRates = { FixedMath.divFix(Actor.frameSizes[stateData[0x2][0x00]][0x01] * 16 << 16, 32768000), FixedMath.divFix(Actor.frameSizes[stateData[0x3][0x00]][0x01] * 16 << 16, 32768000), FixedMath.divFix(Actor.frameSizes[stateData[0x4][0x00]][0x01] * 16 << 16, 32768000) };

    /**
     * A single tooltip renderer shared by every actor in paintSelected.
     */
    public static MessageBox textRenderer;
    static { Actor.textRenderer = new MessageBox(4); }

    public Block sourceBlock;
    public Image image;
    public Sprite sprite;

    /**
     * Centring points for paint while attached; target may be null, and then the actor centres on
     * anchor alone.
     */
    public Actor parent;
    public Pet anchor;
    public Pet target;

    /**
     * Only state 0x16 creates one. update and paint drive it; flight turns it on at launch and off
     * at landing.
     */
    public Actor companion;

    public Command command;

    /**
     * -1 means unarmed; a value of 0 or more counts down to the state's action, and while armed
     * getCommand returns null.
     */
    public int actionTimer = -1;
    /**
     * Milliseconds spent in the current pass; the animation frame is derived from it.
     */
    public int elapsed;

    /**
     * Milliseconds still to wait before the actor updates or paints.
     */
    public int delay;
    public int state;
    /**
     * Milliseconds left in the current pass; 0 means the pass is over.
     */
    public int duration;
    /**
     * The state restored when a chain ends with no next state.
     */
    public int homeState;

    public int level;

    /**
     * Tile coordinates computed by placeAt from the unadjusted position.
     */
    public int tileX;
    public int tileY;

    /**
     * Pixel position of the sprite's top-left; y already includes the bottom alignment and the
     * state's y offset.
     */
    public int x;
    public int y;

    public int width;
    public int height;

    /**
     * Counts completed runs of a state; states 2..4 use it as their reveal, visible, hide, hidden
     * phase.
     */
    public int loops;

    /**
     * Frames per millisecond in 16.16, multiplied by elapsed to pick the frame.
     */
    public int frameStep;

    /**
     * Passes done in the current state; 0 means a fresh entry, and setState only rolls maxRepeats
     * and clears the shake then.
     */
    public int repeatCount;
    public int maxRepeats;

    /**
     * Shake speed in 16.16; shakeX and shakeY accumulate in 16.16 and only their integer parts
     * move the drawing.
     */
    public int jitter;
    public int shakeX;
    public int shakeY;

    /**
     * 16.16 pixels per millisecond from the start toward the landing spot, set by startFlight.
     */
    public int moveX;
    public int moveY;

    /**
     * Lift per millisecond of phase (16.16), time left, half the flight time, and full flight time
     * for the arc.
     */
    public int liftStep;
    public int flightTime;
    public int liftRange;
    public int flightTotal;

    /**
     * Current bounce's air time and peak; glide halves the air time and quarters the peak on each
     * hop.
     */
    public int airTime;
    public int peakHeight;

    /**
     * Bearing in degrees (0..359) and pixel range of the current bounce.
     */
    public int angle;
    public int range;

    /**
     * 16.16 tilt steps per millisecond, set so the tilt grows by 8 over a full flight.
     */
    public int tiltRate;

    /**
     * Milliseconds accumulated in states 0x13 and 0x16; state 0x13 feeds it to its drift offset.
     */
    public int animTime;

    public int driftAngle;
    public int driftSpeed;

    /**
     * Set by attachTo; paint then positions the actor from anchor and target instead of x and y.
     */
    public boolean attached;
    /**
     * While true, setState leaves the current sprite frame in place.
     */
    public boolean animationLocked;
    /**
     * Set when the action timer runs out with no next state, or by setTimed(false).
     */
    public boolean finished;

    /**
     * False stops update and paint entirely.
     */
    public boolean active = true;
    public boolean hasAnchor;
    public boolean summoned;
    public boolean animated;
    public boolean flagged;
    /**
     * True from startFlight until the last hop lands; blocks launch and isActive.
     */
    public boolean inFlight;
    public boolean launched;
    public boolean pinned = false;
    /**
     * Set when a bounce finds its path turned away; later hops then stay in place.
     */
    public boolean blocked;

    public String label;
    public int price;

    /**
     * Shared sheet cache indexed like imageNames; null until loadImages runs.
     */
    public static Image[] images;

    /**
     * Builds the sprite from the given image sized for the state's sheet, then enters the state.
     */
    public Actor(Image image, int stateIndex, int level, int x, int y, String label) {
        int spriteId = stateData[stateIndex][0x00];
        if (spriteId < 0)
            spriteId = 0x00;

        // A sprite column of -1 is sized as sheet 0, as in setState.
        sprite = new Sprite(image, frameSizes[spriteId][0x00] * 16, frameSizes[spriteId][0x01] * 16);
        this.level = level;
        this.x = x;
        this.y = y;
        this.label = label;
        // Set before setState so its sheet comparison matches and the sprite just built is kept.
        state = stateIndex;
        repeatCount = 0;

        setState(stateIndex);
        // Positioned after setState so the state's height and y offset are known.
        placeAt(x, y);

        homeState = stateIndex;

        if (stateIndex == 0x16) {
            companion = new Actor(0x0C, level, -100, -100);
        }

    }

    public Actor(int stateIndex, int level, int x, int y, String label) {
        this(loadImage(stateData[stateIndex][0x00]), stateIndex, level, x, y, label);
    }

    public Actor(int stateIndex, int level, int x, int y) {
        this(loadImage(stateData[stateIndex][0x00]), stateIndex, level, x, y, null);
    }

    /**
     * Enters a state: swaps the sprite when the sheet changes, loads timings from stateData, and
     * resets the timers and frame.
     */
    public void setState(int newState) {
        int spriteId;

        // Compares raw sheet columns, so the sprite is rebuilt only when the sheet changes, and a
        // new Sprite starts at its default frame and transform.
        if (stateData[state][0x00] != stateData[newState][0x00]) {
            spriteId = stateData[newState][0x00];
            sprite = new Sprite(loadImage(spriteId), frameSizes[spriteId][0x00] * 16, frameSizes[spriteId][0x01] * 16);
        }

        state = newState;

        int[] data = stateData[newState];

        spriteId = data[0x00];
        if (spriteId < 0)
            spriteId = 0x00;

        width = frameSizes[spriteId][0x00] * 16;
        height = frameSizes[spriteId][0x01] * 16;

        duration = data[0x03];

        switch (newState) {
            case 0x26:
            case 0x27:
            case 0x28:
            case 0x29:
                // On later passes of these states the actor spawns a flying 0x17 actor and waits
                // 300000 ms instead of the table's 10000.
                if (repeatCount > 0) {
                    spawnEffect();
                    duration = 0x493E0;
                }
                break;
        }

        elapsed = 0;
        delay = data[0x05];
        loops = 0;

        // Work done only on a fresh entry; re-entries from update keep the repeat limit and the
        // accumulated shake.
        if (repeatCount == 0) {
            maxRepeats = newState == 0x1C ? RenderUtil.randomUpTo(3) + 1 : data[0x07];
            shakeX = 0;
            shakeY = 0;

            if (newState == 0x1C) {
                // Randomly mirrors the sprite (transform 2) or leaves it unmirrored on entering
                // 0x1C.
                sprite.setTransform(RenderUtil.randomUpTo(100) > 50 ? 0 : 2);
            }
        }

        int firstFrame = data[0x01];
        int lastFrame = data[0x02];

        if (firstFrame != lastFrame) {
            // Frame count over duration in 16.16; frames 20..23 over 500 ms give 4/500 per ms.
            frameStep = FixedMath.divFix(lastFrame - firstFrame + 1 << 16, duration << 16);
            animated = true;
        } else {
            animated = false;
        }

        if (!animationLocked) {
            sprite.setFrame(data[0x01]);
        }

        finished = false;
        active = true;
        // Clears any armed action, and updateCommand runs last because it reads actionTimer and
        // repeatCount.
        actionTimer = -1;

        updateCommand();
    }

    /**
     * Re-enters the current state, restarting its timers and frame but keeping repeatCount.
     */
    public void refresh() {
        setState(state);
    }

    /**
     * x and y are the tile-aligned spot; the sprite is raised so its bottom lines up with the
     * bottom of that tile.
     */
    public void placeAt(int x, int y) {
        this.x = x;
        // With a 16 px tile and a 32 px sprite, y 64 becomes 48 plus the state's y offset.
        this.y = y - (height - MapLayer.tileSizes[level]) + stateData[state][0x04];

        // State 0x16 takes its tile from the sprite's centre; others take it from the top-left.
        if (state == 0x16) {
            tileX = (x + (width >> 1)) / MapLayer.tileSizes[level];
            tileY = (y + (height >> 1)) / MapLayer.tileSizes[level];
        } else {
            tileX = x / MapLayer.tileSizes[level];
            tileY = y / MapLayer.tileSizes[level];
        }

    }

    /**
     * delta is elapsed milliseconds. Phases run in a fixed order: start delay, flight, duration,
     * auto-trigger and chaining, action timer, frame, per-state timers, then the companion.
     */
    public void update(int delta) {
        if (!active)
            return;

        // wait out any start delay
        if (delay > 0) {
            delay -= delta;
            if (delay > 0)
                return;
        }

        // drive whatever projectile trajectory is active
        if (flightTime > 0) {
            flightTime -= delta;
            if (flightTime <= 0) {
                // A launched actor tries another bounce; an unlaunched one lands as soon as flight
                // time runs out.
                boolean landed = true;
                if (launched) { // try to hop another lift; if no movement remains, we've landed
                    landed = !glide();
                }
                if (landed) {
                    flightTime = 0;
                    inFlight = false;
                    if (companion != null) {
                        companion.active = false;
                    }
                }
            }
        }

        // advance the countdown tied to the current state's display duration
        if (duration > 0) {
            duration -= delta;
            elapsed += delta;
            if (duration <= 0) {
                // maxRepeats of 0 ends after one pass, because 1 is never below it.
                repeatCount++;
                if (repeatCount < maxRepeats) {
                    // Carries the overshoot into the next pass so timing does not drift: with 500
                    // ms and 10 ms overshot, the next pass lasts 490 ms.
                    int savedDuration = duration;
                    setState(this.state);
                    // States 0x26..0x29 keep the duration setState chose for repeat passes.
                    if (this.state < 0x26 || this.state > 0x29) {
                        duration = savedDuration + stateData[this.state][0x03];
                    }
                } else {
                    repeatCount = 0;
                    duration = 0;
                    // Pins elapsed at the full duration, so the frame calculation stays at the end
                    // of the range.
                    elapsed = stateData[state][3];
                    loops++;
                }
            }
        }

        // arm the action timer when the state is auto-triggered, then finish or chain
        if (duration == 0) {
            // The -1 check arms the timer only once per entry; setState resets it to -1.
            if (actionTimer == -1 && autoTrigger[state]) {
                setTimed(true);
            }
            if (chainsNext[state]) {
                if (stateData[state][0x08] != -1) {
                    setState(stateData[state][0x08]);
                } else {
                    active = false;
                    // Sets state directly without setState, so sprite, timers and command stay as
                    // they were.
                    state = homeState;
                }
            }
        }

        // count down to the action, then transition to the next state (or finish)
        if (actionTimer >= 0) {
            actionTimer -= delta;
            if (actionTimer <= 0) {
                // setState resets actionTimer to -1, which stops this countdown; with no next
                // state it keeps falling until below 0.
                if (stateData[state][0x08] != -1) {
                    setState(stateData[state][0x08]);
                } else {
                    finished = true;
                }
            }
        }

        // advance the animation frame using the per-state frame step (fixed-point)
        int frameBase = stateData[state][1];
        if (animated) {
            // firstFrame plus the whole part of frameStep times elapsed; at 260 ms into frames
            // 20..23 over 500 ms this gives 22.
            sprite.setFrame(frameBase + (FixedMath.mulFix(frameStep, elapsed << 16) >> 16));
        }

        // per-state timer behaviour
        switch (state) {
            case 0x02:
            case 0x03:
            case 0x04:
                // After the reveal (loop 0) ends, loop 1 stays visible for a random time and loop
                // 2 hides over 500 ms; loop 3 is not restarted, so the actor stays hidden.
                if (duration == 0) {
                    elapsed = 0;
                    if (loops == 1) {
                        duration = RenderUtil.randomUpTo(5000);
                    } else if (loops == 2) {
                        duration = 500;
                    }
                }
                break;
            case 0x13:
                animTime += delta;
                break;
            case 0x16:
                animTime += delta;
                break;
            default:
                break;
        }

        // propagate the update to the companion actor
        if (companion != null) {
            companion.update(delta);
        }

    }

    /**
     * Skipped while inactive or still in its start delay; offsetX and offsetY shift from map to
     * screen coordinates.
     */
    public void paint(Graphics graphics, int offsetX, int offsetY) {
        if (!active || delay > 0)
            return;
        int drawX, drawY, centerX, centerY;

        if (attached) {
            // When attached, this is centred on the anchor, or on the midpoint between anchor and
            // target.
            centerX = target == null ? anchor.getCenterX() : anchor.getCenterX() + (target.getCenterX() - anchor.getCenterX() >> 1);
            centerY = target == null ? anchor.getCenterY() : anchor.getCenterY() + (target.getCenterY() - anchor.getCenterY() >> 1);
            // Shake runs only on repeat passes: x takes a random walk and y only grows, so the
            // drawing drifts upward.
            if (repeatCount > 0) {
                int step = RenderUtil.scaleByFrame(jitter);
                shakeX += RenderUtil.randomUpTo(100) > 50 ? step : -step;
                shakeY += RenderUtil.scaleByFrame(jitter);
            }
            // The midpoint is offset by this actor's own centre, and only the integer parts of the
            // 16.16 shake count.
            drawX = centerX - getCenterX() + (shakeX >> 16);
            drawY = centerY - getCenterY() - (shakeY >> 16);
        } else {
            drawX = x;
            drawY = y;
        }

        drawX += offsetX;
        drawY += offsetY;

        switch (state) {
            case 0x02:
            case 0x03:
            case 0x04: {
                int progress;

                switch (loops) {
                    case 0:
                        // progress is how many pixels show: it grows with elapsed while revealing
                        // and shrinks with the remaining duration while hiding.
                        progress = FixedMath.mulFix(Actor.revealRates[state - 2], elapsed << 16) >> 16;
                        break;
                    case 2:
                        progress = FixedMath.mulFix(Actor.hideRates[state - 2], duration << 16) >> 16;
                        break;
                    case 3:
                        return;
                    default:
                        progress = height;
                        break;
                }

                // The sprite is pushed down by its hidden part and clipped to its box, so it seems
                // to rise out of the ground.
                sprite.setPosition(drawX, drawY - progress + height);
                graphics.setClip(drawX, drawY, width, height);
                sprite.paint(graphics);
                // Restores the full-view clip for later drawing.
                graphics.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
                return;
            }

            case 0x13:
                // State 0x13 is offset by RenderUtil.scaledSin and scaledCos of driftSpeed,
                // driftAngle and animTime.
                drawX += RenderUtil.scaledSin(driftSpeed, driftAngle, animTime);
                drawY += RenderUtil.scaledCos(driftSpeed, driftAngle, animTime);
                break;
            case 0x1C:
                drawY -= 4;
                break;
            case 0x1E:
                drawY -= 4;
                break;
            case 0x26:
            case 0x27:
            case 0x28:
            case 0x29: {
                int depth;

                // The actor sinks while the action timer runs, rises over the remaining duration
                // on the first pass, and stays fully up on repeats.
                if (actionTimer > 0) {
                    // Example: with 4000 ms of the 8000 ms action left, depth is 16 px.
                    depth = FixedMath.mulFix(SINK_RATE, (8000 - actionTimer) << 16) >> 16;
                } else if (repeatCount == 0) {
                    // Depth falls from 32 to 0 as the 10000 ms duration counts down.
                    depth = FixedMath.mulFix(RISE_RATE, duration << 16) >> 16;
                } else {
                    // This integer part of RISE_RATE is 0, so repeat passes draw fully up.
                    depth = RISE_RATE >> 16;
                }

                // Draws the top height-minus-depth rows of the frame's column in sheet 1, shifted
                // down by depth, so the bottom seems to sink.
                graphics.drawRegion(Actor.images[1], stateData[state][1] * 0x10, 0, width, height - depth, Sprite.TRANS_NONE, drawX, drawY + depth, Graphics.TOP | Graphics.LEFT);

                if (duration > 0 || actionTimer > 0) {
                    // While either timer runs, a 16x16 region of sheet 0 (at 0,16) is also drawn
                    // on the actor's tile row.
                    graphics.drawRegion(Actor.images[0], 0, 16, 16, 16, Sprite.TRANS_NONE, drawX, tileY * 16 + offsetY, Graphics.TOP | Graphics.LEFT);
                }
                return;
            }
        }

        int tilt;
        if (flightTime > 0) {
            // The tilt index runs with flight progress and is mirrored when moving left. tiltRate
            // is set so that tilt stays within flipTransforms.
            tilt = moveX <= 0 ? FixedMath.mulFix(tiltRate, flightTime << 16) >> 16 : FixedMath.mulFix(tiltRate, flightTotal - flightTime << 16) >> 16;

            // Tilt goes from 8 down to 0 when moving left or still, and up from 0 when moving
            // right.
            sprite.setTransform(Actor.flipTransforms[tilt]);

            int dx, dy;
            // The actor already sits at the landing spot, so this offset shrinks to 0 as
            // flightTime runs out; 40 px away over 800 ms leaves 20 px at 400 ms.
            dx = FixedMath.mulFix(moveX, flightTime << 16) >> 16;
            dy = FixedMath.mulFix(moveY, flightTime << 16) >> 16;

            drawX += dx;
            drawY += dy;

            if (liftRange != 0) {
                // the lift rises during the first half of the arc and falls during the second
                int liftPhase = flightTime < liftRange ? flightTime : liftRange - (flightTime - liftRange);
                // With 800 ms and a 20 px peak, liftRange is 400, so at flightTime 600 the phase
                // is 200 and the lift 10 px.
                int lift = FixedMath.mulFix(liftStep, liftPhase << 16) >> 16;
                drawY -= lift;

                if (companion != null) { // draw companion at the unlifted position
                    companion.placeAt(x + dx, y + dy);

                    if (liftPhase >= 0) {
                        // The companion frame shrinks with lift height, from 12 at ground level,
                        // scaled by FRAMES_PER_PIXEL, which is 1/16.
                        lift = FixedMath.mulFix(FRAMES_PER_PIXEL, lift << 16) >> 16;
                    } else {
                        // A negative phase happens at the first frame of a flight with odd time,
                        // where 2*liftRange - time is -1.
                        lift = 0;
                    }

                    companion.sprite.setFrame(12 - lift);
                    companion.paint(graphics, offsetX, offsetY);
                }
            }

        }

        sprite.setPosition(drawX, drawY);
        sprite.paint(graphics);
    }

    /**
     * false marks the actor finished at once; true (re)arms the action timer with the state's
     * action time, overwriting any running countdown.
     */
    public void setTimed(boolean timed) {
        if (!timed) {
            finished = true;
        } else {
            actionTimer = stateData[state][0x06];
        }
    }

    /**
     * Throws the actor to a nearby free cell and starts its bouncing flight; it needs a companion,
     * which only state 0x16 creates.
     */
    public void launch() {
        if (inFlight)
            return;

        GameSession.soundPlayer.playSound(6);
        companion.active = true;
        launched = true;

        int startX = x;
        int startY = y;
        int attempts = 0;

        angle = RenderUtil.randomUpTo(359); // generate an initial random bearing

        Vec2 landing;
        // Up to 4 tries, each turning the bearing 45 degrees with a new range and peak, until the
        // free cell found differs from the current position.
        do {
            angle += 45; // advance the bearing then pick a random travel range/height
            if (angle >= 360) {
                angle -= 360;
            }

            range = RenderUtil.randomUpTo(38) + 30;

            Vec2 probe = new Vec2(0, -range);
            probe.rotate(angle); // turn the probe to the current bearing
            peakHeight = RenderUtil.randomUpTo(24) + 20;
            // Air time grows 5 ms per pixel of range on top of 500 ms.
            airTime = (FixedMath.mulFix(MS_PER_PIXEL, range << 16) >> 16) + 500;

            probe.translate(startX, startY);
            GameSession.levelCache.getCachedLevel();
            landing = MapLayer.findFreeCell(probe, 0);

        } while (++attempts < 4 && landing.posX == x && landing.posY == y);

        placeAt(landing.posX, landing.posY); // land at the last probed free cell
        startFlight(startX, startY, airTime, peakHeight, true);

        blocked = false;
        // 8 tilt steps over the flight's air time, matching the 0..8 tilt index.
        tiltRate = FixedMath.divFix(0x80000, airTime << 16);
    }

    /**
     * Starts the next, smaller bounce from where the last one landed; returns false when the range
     * falls to 3 or less, which ends the flight.
     */
    private boolean glide() {
        range >>= 1; // each bounce shrinks the range, air time and peak

        int startX = x;
        int startY = y;

        // A range of 40 halves to 20, 10, then 5, giving three more hops before 2 stops them.
        peakHeight >>= 2;
        if (range <= 3) { // range exhausted: caller treats this as a landing
            return false;
        }

        airTime >>= 1;
        // A blocked actor skips probing and hops in place, since startFlight then has no
        // horizontal distance.
        if (!blocked) {
            Vec2 probe = new Vec2(0, -range); // probe the next bounce vector at the current angle
            probe.rotate(angle);
            probe.translate(startX, startY);

            GameSession.levelCache.getCachedLevel();
            Vec2 found = MapLayer.findFreeCell(probe, 0);

            found.translate(-startX, -startY);

            // Direction from the start to the free cell, compared below with the intended bearing.
            int angleDeg = FixedMath.atan2(found.posX, found.posY) >> 16;
            if (RenderUtil.angleDifference(angle, angleDeg) > 30) { // blocked
                // A cell more than 30 degrees off the bearing is refused: the actor stays put, and
                // the tilt runs over 1000 ms.
                placeAt(startX, startY);
                blocked = true;
                tiltRate = FixedMath.divFix(0x80000, 0x3E8 << 16);
            } else {
                placeAt(found.posX + startX, found.posY + startY);
                // The tilt runs over the air time, but never faster than over 500 ms.
                tiltRate = FixedMath.divFix(0x80000, airTime > 500 ? airTime << 16 : 32768000);
            }
        }

        // Flight starts from the previous spot; placeAt has already moved the actor to the new
        // cell.
        startFlight(startX, startY, airTime, peakHeight, true);
        return true;
    }

    /**
     * Spawns a 0x17 actor that flies out to a free cell below this one and joins the level.
     */
    private void spawnEffect() {
        Vec2 v = new Vec2();

        Actor effect = new Actor(image, 0x17, 0, x, y, Texts.getText(10, 4));
        // The free-cell search starts 32 px below this actor.
        v.set(x, y + 0x20);

        Vec2 cell = MapLayer.findFreeCell(v, 0);
        // With no free cell the new actor is discarded and never added.
        if (cell == null) {
            return;
        }

        effect.placeAt(cell.posX, cell.posY + 2);
        effect.price = price;
        effect.summoned = true;
        effect.delay = 0;
        effect.sourceBlock = sourceBlock;

        // Flies from this actor's position over 850 ms with a 16 px peak.
        effect.startFlight(x, y, 850, 16, true);
        GameSession.level.addActor(effect);
    }

    /**
     * fromX and fromY are the visual start point; the actor must already be placed at the landing
     * spot. time must be at least 2, or liftRange is 0 and the division fails.
     */
    private void startFlight(int fromX, int fromY, int time, int peak, boolean flagged) {
        int dx = fromX - x;
        int dy = fromY - y;

        // Per-millisecond step from the landing spot back to the start, so at full flight time the
        // offset equals the whole distance.
        moveX = FixedMath.divFix(dx << 16, time << 16);
        moveY = FixedMath.divFix(dy << 16, time << 16);

        flightTime = time;
        flightTotal = time;
        this.flagged = flagged;

        // The arc peaks halfway: liftStep reaches the peak after liftRange ms.
        liftRange = time >> 1;
        liftStep = FixedMath.divFix(peak << 16, liftRange << 16);
        inFlight = true;
    }

    public void onCleanup() {
    }

    /**
     * Returns the cached sheet, loading and caching it on first use; images must already have been
     * allocated by loadImages.
     */
    public static Image loadImage(int index) {
        // A sprite column of -1 falls back to sheet 0, as it does for sizing.
        if (index < 0)
            index = 0;
        if (images[index] != null) {
            return images[index];
        }
        return images[index] = GameSession.resources.loadImage(imageNames[index]);
    }

    public static void loadImages() {
        int length = imageNames.length;
        // A fresh array, so calling again reloads every eager sheet and drops cached lazy ones.
        images = new Image[length];
        for (int i = 0; i < length; i++) {
            if (!lazyImage[i])
                images[i] = GameSession.resources.loadImage(imageNames[i]);
        }
    }

    /**
     * Drops the lazy sheets so the next loadImage reloads them; eager sheets stay cached.
     */
    public static void unloadLazy() {
        if (images == null)
            return;

        int length = imageNames.length;
        for (int i = 0; i < length; i++) {
            if (lazyImage[i]) {
                images[i] = null;
            }
        }

    }

    /**
     * After this, loadImage fails until loadImages runs again.
     */
    public static void releaseImages() {
        images = null;
        SwingController.player = null;
    }

    /**
     * Distance from the sprite's centre to the point, made non-negative.
     */
    public int distanceTo(int px, int py) {
        return Math.abs(RenderUtil.distance(x + (width >> 1) - px, y + (height >> 1) - py));
    }

    /**
     * Draws the selection box around the sprite and, if there is a label, a tooltip centred above
     * it.
     */
    public void paintSelected(Graphics graphics, int offsetX, int offsetY, boolean selected) {
        int drawY = y + offsetY;

        // State 0x2A's box is drawn 32 px wide instead of the sheet's 48.
        GameSession.level.selector.drawBlock(graphics, x + offsetX, drawY, state == 0x2A ? 32 : width, height, selected, false, false, false);
        if (label != null) {
            Actor.textRenderer.drawTooltip(graphics, label, x + offsetX + (width >> 1), drawY - 4, drawY + height + 16, level != 0);
        }
    }

    /**
     * Edges are inclusive, so boxes that only touch count as overlapping.
     */
    public boolean overlaps(int left, int top, int right, int bottom) {
        return x + width >= left && x <= right && y + height >= top && y <= bottom;
    }

    public int getCenterX() {
        return x + (width >> 1);
    }

    public int getCenterY() {
        return y + (height >> 1);
    }

    /**
     * Sorted by top edge.
     */
    public int getSortY() {
        return y;
    }

    public int getLayer() {
        return 2;
    }

    /**
     * Carries out the player's action for the current state; other states do nothing.
     */
    public void activate() {
        switch (state) {
            case 0: {
                Main.gameState.addScore(1);
                // State 0's action time is 0, so the next update moves to its next state, 0x1B.
                setTimed(true);
                GameSession.soundPlayer.playSound(5);

                // Another actor found on the same tile and level is marked finished too.
                Actor found = GameSession.level.findActor(tileX, tileY, level, 30);
                if (found != null) {
                    found.setTimed(false);
                }

                break;
            }
            case 0x16:
                launch();
                GameSession.level.currentPet.handleEvent(9, null, this, -1, -1);
                GameSession.level.selector.reset();
                break;
            case 0x18:
                GameSession.level.currentPet.handleEvent(10, null, this, -1, -1);
                GameSession.soundPlayer.playSound(11);
                break;
            case 0x26:
            case 0x27:
            case 0x28:
            case 0x29:
                GameSession.soundPlayer.playSound(0);
                // Makes the next update end the current pass at once, moving on to a repeat.
                duration = 1;
                break;
            case 0x2A:
                GameSession.levelCache.focus = GameSession.level.findBlockOfType(9);
                GameSession.screenManager.changeScreen(11);
                break;
        }
    }

    /**
     * Picks the command for the current state; must run after repeatCount and actionTimer change,
     * as setState does.
     */
    public void updateCommand() {
        switch (state) {
            case 0x16:
                command = CommandBar.playCommand;
                break;
            case 0x18:
                command = CommandBar.eatCommand;
                break;
            case 0x26:
            case 0x27:
            case 0x28:
            case 0x29:
                // Crafting offers no command on the first pass, while sinking, or on the last
                // repeat.
                command = repeatCount == 0 || actionTimer >= 0 || repeatCount == maxRepeats - 1 ? null : CommandBar.pickCommand;
                break;
            case 0x2A:
                command = CommandBar.enterCommand;
                break;
            default:
                command = CommandBar.takeCommand;
                break;
        }
    }

    /**
     * Hides the command while the current pet targets this 0x18 actor, while crafting states are
     * crowded, or while an action is armed.
     */
    public Command getCommand() {
        if (state == 0x18 && GameSession.level.currentPet.isTargeting(this)) {
            return null;
        }
        if (state >= 0x26 && state <= 0x29 && isCrowded()) {
            return null;
        }
        return actionTimer >= 0 ? null : command;
    }

    /**
     * True once more than 10 actors in states 0x17 or 0x18 exist; counting stops there, and null
     * slots are skipped.
     */
    public boolean isCrowded() {
        int count = 0;
        for (int i = 0; i < GameSession.level.actorCount; i++) {
            Actor a = GameSession.level.actors[i];
            if (a != null && (a.state == 0x18 || a.state == 0x17)) {
                count++;
                if (count > 10) { // more than 10 such actors
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies the same gates as getCommand, then rules out flights and missing commands before the
     * per-state table.
     */
    public boolean isActive() {
        if (state == 0x18 && GameSession.level.currentPet.isTargeting(this)) {
            return false;
        }
        if (state >= 0x26 && state <= 0x29 && isCrowded()) {
            return false;
        }
        if (inFlight || command == null) {
            return false;
        }
        return actionable[state];
    }

    public void attachTo(Pet anchor, Pet target) {
        attached = true;
        hasAnchor = true;
        this.anchor = anchor;
        this.target = target;
        // Shake speed in 16.16: randomUpTo(80) plus 50, shifted left 16, since the addition binds
        // before the shift.
        jitter = RenderUtil.randomUpTo(80) + 50 << 16;
    }
}
