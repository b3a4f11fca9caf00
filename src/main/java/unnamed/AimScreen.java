/*
 * Runs an aiming mini-game round by round. restart builds the sprites, then resetRound picks a
 * level block to shoot at, frames the camera between that block and the target, and rewinds the
 * sweep. For phase 3 with blockType 6, onTick steps subPhase from 0 to 6. It waits for the camera,
 * then charges power until action is pressed. Next it sweeps the archer around the target until a
 * second press, plays the draw animation and flies the shot for one second. Last it scores a hit
 * or shows a miss. aimAt turns power and release angle into the flight and the aligned verdict
 * that later steps and the next resetRound read.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class AimScreen extends MiniGameScreen {

    /**
     * 256 << 10 is 4.0 in 16.16, so this holds 4/20 = 0.2; a lift of -32 becomes 6.4, truncated to
     * frame offset 6.
     */
    private static final int liftFrameScale = FixedMath.divFix(256 << 10, 20 << 16);

    /**
     * Sprite frame for each of the 32 archer directions; it repeats every eight, so each quarter
     * turn reuses the same eight frames.
     */
    private static final int[] frameTable = {
        0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7,
        0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7};

    /**
     * Directions 0-7, 8-15, 16-23 and 24-31 each share one transform code, turning the eight base
     * frames into the other quarter turns.
     */
    private static final int[] transformTable = {
        0, 0, 0, 0, 0, 0, 0, 0, 5, 5, 5, 5, 5, 5, 5, 5,
        3, 3, 3, 3, 3, 3, 3, 3, 6, 6, 6, 6, 6, 6, 6, 6};

    /**
     * Added to target.pixelX + 16 in placeArcher; for directions 16-31 the archer sits 20 pixels
     * further left.
     */
    private static final int[] offsetX = {-6, -6, -6, -6, -6, -6, -6, -6, -6,
        -6, -6, -6, -6, -6, -6, -6, -26, -26, -26, -26, -26, -26, -26, -26,
        -26, -26, -26, -26, -26, -26, -26, -26};

    /**
     * Added to target.pixelY; for directions 8-23 the archer sits 20 pixels lower.
     */
    private static final int[] offsetY = {6, 6, 6, 6, 6, 6, 6, 6, 26, 26, 26,
        26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 6, 6, 6, 6, 6, 6, 6, 6};
    private static final int[] pointsPerLevel = {
        0, 50, 100, 250, 500, 750, 1000, 2000, 3500, 5000, 7500, 10000
    };
    /**
     * 3/350 in 16.16: maps the 350 ms draw animation onto draw steps 0, 1 and 2.
     */
    private static final int frameScale = FixedMath.divFix(3 << 16, 350 << 16);
    /**
     * 32/360: turns whole degrees into one of the 32 archer directions.
     */
    private static final int angleScale = FixedMath.divFix(32 << 16, 360 << 16);
    /**
     * About 0.1, truncated in 16.16: power 0..1000 fills up to 100 pixels of the gauge.
     */
    private static final int barMax = FixedMath.divFix(100 << 16, 1000 << 16);
    /**
     * About 0.255: power 0..1000 gives a red and blue intensity of up to 255.
     */
    private static final int barFull = FixedMath.divFix(255 << 16, 1000 << 16);

    /**
     * Hits in this run of the mini-game; restart zeroes it and only a hit raises it.
     */
    public int roundCount;

    /**
     * Milliseconds per full archer revolution; starts at 1860 and shrinks after hits, so the sweep
     * speeds up.
     */
    public int cycleLength;

    /**
     * Degrees per millisecond in 16.16, 360 / cycleLength, recomputed only when resetRound follows
     * a hit.
     */
    public int cycleTime;
    /**
     * Sweep time at the moment of release, turned back into the release angle for aimAt.
     */
    public int releaseTimer;
    /**
     * Frame of the current archer direction; the draw animation adds 8 and then 16 to it.
     */
    public int frameBase;

    /**
     * Charge level kept within 0..1000, moving one unit per millisecond of dt.
     */
    public int power;
    public boolean powerRising;

    public Actor markerSprite;
    public Actor targetSprite;
    public Actor archerSprite;
    public Actor effectSprite;

    /**
     * Block the shot aims at; resetRound creates it, and a hit or onExit drops it back into the
     * level.
     */
    public Block heldPiece;
    /**
     * Block of the round just ended, so resetRound won't pick the same tile twice in a row.
     */
    public Block lastPiece;
    /**
     * Holds the vector from heldPiece's center to the target until aimAt runs; after that it holds
     * the target's center, where the flight starts.
     */
    public Vec2 aimPoint;
    /**
     * Whether the last shot hit. It starts true so the first resetRound picks a block; a miss
     * keeps the same block for a retry.
     */
    public boolean aligned;
    public boolean petVoiced;
    /**
     * Rate passed to RenderUtil.scaledCos for the flight's vertical lift, 120/1000 in 16.16.
     */
    public int aimRange;
    /**
     * Flight displacement per millisecond in 16.16; multiplied by elapsed milliseconds it gives
     * the offset from aimPoint.
     */
    public int flightStepX;
    public int flightStepY;
    /**
     * Step of the round's state machine in onTick, 0 to 6; resetRound sets it back to 0.
     */
    public int subPhase;
    /**
     * Shared timer whose meaning follows subPhase: sweep time, draw time, remaining flight time,
     * or the pause before the next round.
     */
    public int phaseTimer;
    public int maxTimer;
    public int anchorX;
    public int anchorY;

    /**
     * aimPoint, archerSprite and effectSprite must exist before resetRound, which writes to all
     * three; the sprites start at -100,-100, off screen.
     */
    public void restart() {
        super.restart();
        roundCount = 0;
        cycleLength = 31 * 60;
        markerSprite = new Actor(8, 7, -100, -100);
        aimPoint = new Vec2( -1, -1);
        heldPiece = null;
        lastPiece = null;
        archerSprite = new Actor(13, 7, target.pixelX + 16, target.pixelY);
        archerSprite.animationLocked = true;
        effectSprite = new Actor(14, 7, -100, -100);
        effectSprite.active = false;
        targetSprite = new Actor(12, 7, -100, -100);
        aligned = true;
        GameSession.level.spawnFromGrid(camera);
        resetRound();
        GameSession.level.addActor(markerSprite);
        GameSession.level.addActor(targetSprite);
        GameSession.level.addActor(effectSprite);
        GameSession.level.addActor(archerSprite);
    }

    /**
     * Draws the power gauge only while charging: a black 10×100 bar 4 pixels from the right edge,
     * vertically centered, filled from the bottom and outlined in red.
     */
    public void drawOverlay(Graphics g) {

        if (subPhase != 1)
            return;

        int barHeight = 100;
        int barWidth = 10;
        int halfHeight = barHeight >> 1;
        int barX = GameView.viewWidth - barWidth - 4;
        int barY = GameView.centerY - halfHeight;

        g.setColor(0);
        g.fillRect(barX, barY, barWidth, barHeight);
        int level = FixedMath.mulFix(barMax, power << 16) >> 16;
        int intensity = FixedMath.mulFix(barFull, power << 16) >> 16;

        // Red and blue follow the power while green stays at 119; power 625 gives intensity 159,
        // color 0x9F779F, and a 62-pixel fill.
        int color = intensity + (intensity << 16) + (119 << 8);
        g.setColor(color);
        g.fillRect(barX, barY + barHeight - level, barWidth, level);
        g.setColor(0xff << 16);
        g.drawRect(barX, barY, barWidth, barHeight);
    }

    /**
     * Sub-phases 1 and 2 are the only ones that read GameView.actionPressed, so presses during the
     * other steps do nothing.
     */
    public void onTick(int dt) {

        switch (phase) {
            case 3:
                // Only the sub-phase machine below runs for phase 3 with blockType 6; any other
                // combination leaves the tick idle.
                switch (blockType) {
                    case 6:
                        switch (subPhase) {
                            case 0:

                                // Charging waits until the camera reaches the pan target set by
                                // resetRound, so the gauge never shows while the view is still
                                // moving.
                                if (camera.cameraX == camera.panX
                                    && camera.cameraY == camera.panY) {
                                    subPhase++;
                                    power = 0;
                                    powerRising = true;
                                } else {
                                    break;
                                }
                                // charging starts on the same tick

                            case 1:

                                // Power bounces between 0 and 1000; at 990 and rising, a 16 ms
                                // tick clamps it to 1000 and turns it around.
                                if (powerRising) {
                                    power += dt;

                                    if (power > 1000) {
                                        power = 1000;
                                        powerRising = false;
                                    }
                                } else {
                                    power -= dt;

                                    if (power < 0) {
                                        power = 0;
                                        powerRising = true;
                                    }
                                }

                                // This press fixes the power that aimAt reads later; the camera
                                // also shifts 8 pixels left.
                                if (GameView.actionPressed) {
                                    subPhase++;
                                    camera.panBy(-8, 0);
                                    GameSession.soundPlayer.playSound(11);
                                }
                                break;

                            case 2:
                                archerSprite.active = true;
                                // phaseTimer wraps at cycleLength, so the angle cycleTime ×
                                // phaseTimer goes round exactly once per cycleLength.
                                phaseTimer += dt;

                                if (phaseTimer >= cycleLength) {
                                    phaseTimer -= cycleLength;
                                }

                                placeArcher(RenderUtil.wrapAngle(
                                    FixedMath.mulFix(cycleTime, phaseTimer << 16)
                                    >> 16));
                                releaseTimer = phaseTimer;

                                if (GameView.actionPressed) {
                                    subPhase++;
                                    phaseTimer = 0;
                                    // The release angle uses the same formula that placed the
                                    // archer, so the shot leaves in the direction shown on screen.
                                    aimAt(
                                        RenderUtil
                                        .wrapAngle(
                                        FixedMath.mulFix(cycleTime,
                                        releaseTimer << 16)
                                        >> 16));
                                    GameSession.soundPlayer.playSound(19);
                                } else {
                                    break;
                                }
                                // the shot animation starts on the same tick

                            case 3:
                                phaseTimer += dt;

                                // floor(3t/350) picks the draw step; for example t = 200 gives
                                // step 1 and frame frameBase + 8.
                                if (phaseTimer < 350) {
                                    int frameOffset = (FixedMath.mulFix(
                                        frameScale, phaseTimer << 16) >> 16)
                                        * 8;
                                    archerSprite.sprite.setFrame(frameBase
                                        + frameOffset);
                                    break;
                                }

                                subPhase++;
                                markerSprite.active = true;
                                targetSprite.active = true;
                                // The flight counts phaseTimer down from 1000, matching the
                                // maxTimer set by aimAt.
                                phaseTimer = 1000;
                                archerSprite.sprite.setFrame(frameBase + 16);
                                // the flight starts on the same tick

                            case 4:
                                phaseTimer -= dt;

                                if (phaseTimer < 0) {
                                    phaseTimer = 0;
                                }

                                int lift = RenderUtil.scaledCos(aimRange, 40,
                                    phaseTimer);
                                int liftFrame = 0;

                                // Only negative lift moves the sprites to later frames; zero or
                                // positive lift keeps offset 0.
                                if (lift < 0) {
                                    liftFrame = -FixedMath.mulFix(liftFrameScale,
                                        lift << 16) >> 16;
                                }

                                // Elapsed flight time; times the per-millisecond step it
                                // walks the sprites from the aim origin towards the end point.
                                int elapsed = maxTimer - phaseTimer;
                                markerSprite.state = 8 + liftFrame;
                                // Both sprites start at the target's center and by elapsed 1000
                                // have moved the whole rotated vector. markerSprite also moves
                                // vertically by twice the lift; targetSprite does not.
                                markerSprite
                                    .placeAt(aimPoint.posX
                                    - (FixedMath.mulFix(flightStepX, elapsed << 16) >>
                                        16)
                                    - 8, aimPoint.posY
                                    - (FixedMath.mulFix(flightStepY, elapsed << 16) >>
                                        16)
                                    - 8 + lift + lift);
                                targetSprite
                                    .placeAt(aimPoint.posX
                                    - (FixedMath.mulFix(flightStepX, elapsed << 16) >>
                                        16)
                                    - 8, aimPoint.posY
                                    - (FixedMath.mulFix(flightStepY, elapsed << 16) >>
                                        16)
                                    - 8);
                                targetSprite.sprite.setFrame(9 + liftFrame);

                                // phaseTimer is clamped at 0 above, so this branch runs on exactly
                                // one tick.
                                if (phaseTimer == 0) {
                                    subPhase++;
                                    lastPiece = heldPiece;

                                    // A hit removes the held block and bursts effects; a miss
                                    // scrolls the camera to the landing point and the pet reacts,
                                    // voiced on a random roll above 800 of 1000.
                                    if (aligned) {
                                        effectSprite.setState(15);
                                        effectSprite.placeAt(heldPiece.pixelX,
                                            heldPiece.pixelY + 16);
                                        GameSession.level.dropBlock(camera,
                                            heldPiece, 38);
                                        // Cleared right after the drop, so onExit won't drop this
                                        // block a second time.
                                        heldPiece = null;
                                        markerSprite.active = false;
                                        targetSprite.active = false;
                                        spawnBurst(effectSprite.x,
                                            effectSprite.y, 3, 250, 0);
                                    } else {
                                        effectSprite.setState(14);
                                        effectSprite.placeAt(markerSprite.x
                                            - 8, markerSprite.y
                                            + 8);
                                        // Centers the view on markerSprite's landing point.
                                        camera
                                            .panTo(markerSprite.x
                                            - GameView.centerX, markerSprite.y
                                            - GameView.centerY);
                                        petVoiced = RenderUtil.randomUpTo(1000) > 800;
                                        petReact(petVoiced);
                                    }
                                }
                                break;

                            case 5:

                                // The round waits here for as long as effectSprite stays active.
                                if (effectSprite.active) {
                                    break;
                                }

                                if (aligned) {
                                    roundCount++;
                                    // roundCount counts up from 1; from the eleventh hit on the
                                    // score stays at the table's last entry.
                                    score = pointsPerLevel[Math.min(roundCount, pointsPerLevel.length - 1)];
                                    // A hit pauses 500 ms in sub-phase 6. A miss sets 0, so the
                                    // next tick with dt > 0 starts the new round.
                                    phaseTimer = 500;

                                    // Each hit speeds the sweep: 1860, 1600, 1340, 1080, 820, 560,
                                    // 300, and 340 for every hit after that.
                                    if (cycleLength > 500) {
                                        cycleLength -= 260;
                                    } else {
                                        cycleLength = 340;
                                    }
                                } else {
                                    phaseTimer = 0;

                                    if (!petVoiced) {
                                        GameSession.soundPlayer.playSound(21);
                                    }
                                }

                                // Both flight sprites go back to their base states and stay hidden
                                // until the next flight.
                                markerSprite.setState(8);
                                markerSprite.active = false;
                                targetSprite.setState(12);
                                targetSprite.active = false;
                                subPhase++;
                                break;

                            case 6:
                                phaseTimer -= dt;

                                if (phaseTimer < 0) {
                                    resetRound();
                                }
                        }
                }
        }
    }

    /**
     * Prepares the next round. After a hit, or on the first round, it takes a fresh block; after a
     * miss it keeps heldPiece, which must then be non-null. It then aims the camera and rewinds
     * the sweep.
     */
    public void resetRound() {
        if (aligned) {
            // For example, 1860 ms gives about 0.19 degrees per ms.
            cycleTime = FixedMath.divFix(360 << 16, cycleLength << 16);
            Block candidate;

            // Picks type-38 blocks until one lies on a different tile from lastPiece; with no
            // lastPiece the first pick is kept.
            do {
                candidate = GameSession.level.pickBlock(38);
            } while (lastPiece != null && lastPiece.tileX == candidate.tileX
                && lastPiece.tileY == candidate.tileY);

            // A new type-37 block takes the picked block's position, and the original is flagged
            // removed.
            heldPiece = new Block(37);
            heldPiece.copyPositionFrom(candidate);
            GameSession.level.attachBlock(camera, heldPiece);
            candidate.removed = true;
        }

        lastPiece = null;
        int targetX = target.getCenterX();
        int targetY = target.getCenterY();
        anchorX = heldPiece.getCenterX();
        anchorY = heldPiece.getCenterY();
        // Vector from the block's center to the target's center; aimAt reads its angle and length
        // as the on-target values.
        aimPoint.set(targetX - anchorX, targetY - anchorY);
        // Pans so the point midway between block and target, 8 pixels to the right, lands at the
        // view center.
        camera.panTo((aimPoint.posX >> 1) + anchorX - GameView.centerX
            + 8, (aimPoint.posY >> 1) + anchorY
            - GameView.centerY);
        camera.cameraState = 4;
        // Starts the sweep half a turn from the angle aimAt counts as on target, turned into ms by
        // cycleLength/360. An on-target angle of 280 with cycleLength 1860 gives 100 degrees, or
        // 516 ms.
        phaseTimer = FixedMath.mulFix(
            RenderUtil.wrapAngle(
            (FixedMath.atan2(aimPoint.posX, aimPoint.posY) >> 16) - 180) << 16,
            FixedMath.divFix(cycleLength << 16, 360 << 16)) >> 16;
        archerSprite.active = false;
        effectSprite.placeAt(heldPiece.pixelX, heldPiece.pixelY + 14);
        subPhase = 0;
    }

    /**
     * The shot hits only when the angle is within 25 degrees of the block's direction and the
     * power-derived distance within 20 pixels of its distance. Both are then snapped to the exact
     * values.
     */
    public void aimAt(int targetAngle) {
        int dist = RenderUtil.distance(aimPoint.posX, aimPoint.posY);
        int currentAngle = FixedMath.atan2(aimPoint.posX, aimPoint.posY) >> 16;
        aligned = false;
        int currentNorm = currentAngle;
        int adjustedTarget;

        // Near the 0/360 seam, the angle under 25 degrees is shifted by 360 when the other sits
        // above 335, so the difference below measures across the wrap.
        if ((targetAngle < 25 && currentAngle < 25) || (targetAngle > 335 && currentAngle > 335)) {
            adjustedTarget = targetAngle;
        } else {
            adjustedTarget = targetAngle < 25 && currentAngle > 335 ? targetAngle + 360 : targetAngle;
            currentNorm = currentAngle < 25 && targetAngle > 335 ? currentAngle + 360 : currentAngle;
        }

        if (Math.abs(currentNorm - adjustedTarget) < 25) {
            targetAngle = currentAngle;
        }

        // Distance grows with power: 0 gives 35, 625 gives 97 and 1000 gives 135.
        int distanceTarget = FixedMath.divFix((350 + power) << 16, 10 << 16) >> 16;

        // With the block 80 away, any distance from 60 to 100 (power 250 to 650) snaps to exactly
        // 80.
        if (dist >= distanceTarget - 20 && dist <= distanceTarget + 20) {
            distanceTarget = dist;
        }

        if (targetAngle == currentAngle && distanceTarget == dist) {
            aligned = true;
        }

        // The flight vector is (0, -distance) rotated by the angle. Once the steps are taken from
        // it, aimPoint becomes the target's center, the flight origin used in onTick.
        aimPoint.set(0, -distanceTarget);
        aimPoint.rotate(targetAngle);
        int targetX = target.getCenterX();
        int targetY = target.getCenterY();
        maxTimer = 1000;
        // Vector / 1000 per millisecond, so the whole vector is covered after 1000 ms of flight.
        flightStepX = FixedMath.divFix(aimPoint.posX << 16, maxTimer << 16);
        flightStepY = FixedMath.divFix(aimPoint.posY << 16, maxTimer << 16);
        aimRange = FixedMath.divFix(120 << 16, maxTimer << 16);
        aimPoint.set(targetX, targetY);
    }

    /**
     * Sets the archer's frame, transform and position around the target from a whole-degree angle.
     */
    public void placeArcher(int angle) {
        // angle arrives as plain degrees, not 16.16, so the product is already the 0..31 index;
        // 100 degrees gives 8.88, truncated to 8.
        int index = FixedMath.mulFix(angleScale, angle);
        frameBase = frameTable[index];
        int transform = transformTable[index];
        archerSprite.sprite.setFrame(frameBase);
        archerSprite.sprite.setTransform(transform);
        archerSprite.placeAt(target.pixelX + offsetX[index] + 16,
            target.pixelY + offsetY[index]);
    }

    /**
     * Leaving mid-round drops the held block back into the level the same way a hit does.
     */
    public void onExit() {
        super.onExit();
        if (heldPiece != null) {
            GameSession.level.dropBlock(camera, heldPiece, 38);
            heldPiece = null;
        }
    }
}
