/*
 * Runs a boat-steering minigame. restart puts three kinds of actors into the level: the player,
 * one collectible per pathX/pathY tile pair, and a pool of ten wake particles. onTick then turns
 * the held direction key into a 16.16 heading and speed and moves the player, undoing any move
 * that leaves the edge limits or the allowed cells. Touching a collectible, or the camera's
 * spawned actor in its hittable state, adds score and briefly lifts the sprite. Collecting every
 * item doubles the score, adds a time bonus and advances the phase, while the camera follows the
 * player within the map's scroll limits.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class PlayScene extends MiniGameScreen
{
    /**
     * Pixels per millisecond in 16.16 by which the sprite is raised while hitTimer runs, equal to
     * 4 / 250.
     */
    public static final int liftRate;
    /**
     * Equal to 16 / 360 in 16.16, so multiplying by a heading in degrees picks one of 16 sprite
     * frames.
     */
    public static final int framesPerDegree;
    /**
     * Tile coordinates of the collectibles, read pairwise with pathY, so both arrays must keep the
     * same length; items is sized from pathX.
     */
    public static final int[] pathX;
    public static final int[] pathY;
    public Vec2 velocity;
    public Actor player;
    public Actor[] items;
    public Actor[] wakeParticles;
    /**
     * Heading in 16.16 degrees, brought back into [0, 360) on every tick.
     */
    public int heading;
    /**
     * Forward speed in 16.16, capped at 80 each tick and kept from going below 0 in the idle
     * branch.
     */
    public int speed;
    /**
     * Player position in 16.16 pixels; the sprite and cell lookups use the integer part.
     */
    public int posX;
    public int posY;
    /**
     * Count of items taken since restart; reaching items.length ends the round.
     */
    public int collected;
    /**
     * Millisecond countdown that reloads with 250 plus a random amount and flips reverse each time
     * it expires.
     */
    public int turnTimer;
    /**
     * Milliseconds left of the lift effect; set to 250 on every pickup or hit.
     */
    public int hitTimer;
    /**
     * Last key that played a steering sound; restart sets it to -1.
     */
    public int lastMoveKey;
    public boolean reverse;
    
    public PlayScene() {
        // Reused by onTick for every move, where set overwrites this initial value before it is
        // read.
        this.velocity = new Vec2(-1, -1);
    }
    
    @Override
    public void restart() {
        super.restart();
        this.lastMoveKey = -1;
        // 180 degrees in 16.16.
        this.heading = 11796480;
        this.speed = 0;
        this.collected = 0;
        this.hitTimer = 0;
        // The player starts on the water 16 px out from the right and 32 px up from the bottom of
        // the target.
        this.posX = this.target.pixelX + this.target.pixelWidth + 16 << 16;
        this.posY = this.target.pixelY + this.target.pixelHeight - 32 << 16;
        this.player = new Actor(16, 7, this.posX, this.posY);
        GameSession.level.addActor(this.player);
        this.camera.cameraState = 5;
        // The boat steers from keys held down, so the key-repeat pulses are turned off.
        GameView.phase = 0;
        final int length = PlayScene.pathX.length;
        // Items from a previous round have their timing switched off before being replaced; there
        // are pathX.length of them because they were built from it.
        if (this.items != null) {
            for (int i = 0; i < length; ++i) {
                this.items[i].setTimed(false);
            }
        }
        this.items = new Actor[length];
        for (int j = 0; j < length; ++j) {
            // Tile coordinates times 16 give pixel positions.
            this.items[j] = new Actor(31, 7, PlayScene.pathX[j] * 16, PlayScene.pathY[j] * 16, null);
            GameSession.level.addActor(this.items[j]);
        }
        this.camera.spawnActor(7);
        // Fixed pool of ten wake particles that onTick recycles.
        this.wakeParticles = new Actor[10];
        for (int k = 0; k < 10; ++k) {
            this.wakeParticles[k] = new Actor(29, 7, 0, 0, null);
            GameSession.level.addActor(this.wakeParticles[k]);
        }
    }
    
    @Override
    public void onExit() {
        super.onExit();
    }
    
    @Override
    public void onTick(final int elapsed) {
        this.turnTimer -= elapsed;
        if (this.turnTimer < 0) {
            this.turnTimer = RenderUtil.randomUpTo(750) + 250;
            this.reverse = !this.reverse;
        }
        // Holding any direction adds 5 (16.16) to speed, and the idle branch below subtracts it
        // again before decaying.
        this.speed += 327680;
        // Heading is in 16.16 fixed-point degrees
        final int headingDeg = this.heading >> 16;
        // turnStep is a frame-scaled 200 degrees in 16.16, and snapRange is 10 degrees.
        final int turnStep = RenderUtil.scaleByFrame(13107200);
        final int snapRange = 655360;
        // Each key turns the heading toward its target and snaps to it within 10 degrees: right to
        // 270, left to 90, down to 0, up to 180. For example, with heading 100 and right held, 100
        // is in [90, 270] and below 270, so turnStep is added.
        if (GameView.rightHeld) {
            this.heading += ((headingDeg <= 270 && headingDeg >= 90) ? ((headingDeg < 270) ? turnStep : 0) : (-turnStep));
            if (this.heading > 17694720 - snapRange && this.heading < 17694720 + snapRange) {
                this.heading = 17694720;
            }
        }
        else if (GameView.leftHeld) {
            this.heading += ((headingDeg > 90 && headingDeg < 270) ? (-turnStep) : ((headingDeg >= 90 && headingDeg < 270) ? 0 : turnStep));
            if (this.heading > 5898240 - snapRange && this.heading < 5898240 + snapRange) {
                this.heading = 5898240;
            }
        }
        else if (GameView.downHeld) {
            // headingDeg is at least 180 in the second test, so that branch always adds turnStep;
            // the snap treats values near 0 and near 360 alike as 0.
            this.heading += ((headingDeg < 180) ? (-turnStep) : ((headingDeg > 0) ? turnStep : 0));
            if (this.heading > 23592960 - snapRange || this.heading < 0 + snapRange) {
                this.heading = 0;
            }
        }
        else if (GameView.upHeld) {
            this.heading += ((headingDeg < 180) ? turnStep : ((headingDeg > 180) ? (-turnStep) : 0));
            if (this.heading > 11796480 - snapRange && this.heading < 11796480 + snapRange) {
                this.heading = 11796480;
            }
        }
        else {
            // With no key held, the boost from above is undone and speed decays by a frame-scaled
            // 120 until it stops at 0.
            this.speed -= 327680;
            if (this.speed > 0) {
                this.speed -= RenderUtil.scaleByFrame(7864320);
            }
            if (this.speed < 0) {
                this.speed = 0;
            }
        }
        // A change of pressed key plays one of two sounds chosen at random.
        if (GameView.anyDirection && this.lastMoveKey != GameView.lastKey) {
            this.lastMoveKey = GameView.lastKey;
            GameSession.soundPlayer.playSound((RenderUtil.randomUpTo(100) > 50) ? 14 : 15);
        }
        if (this.speed > 5242880) {
            this.speed = 5242880;
        }
        if (this.heading >= 23592960) {
            this.heading -= 23592960;
        }
        if (this.heading < 0) {
            this.heading += 23592960;
        }
        final int oldX = this.posX;
        final int oldY = this.posY;
        if (this.speed > 0) {
            // The speed vector lies along local Y and is rotated by the whole-degree heading.
            this.velocity.set(0, RenderUtil.scaleByFrame(this.speed));
            this.velocity.rotate(this.heading >> 16);
            this.posX += this.velocity.posX;
            this.posY += this.velocity.posY;
            // Edge limits are 28 px on the left and 32 px at the top, and on the far sides the
            // view size less 28 or 56 px past the maximum scroll; crossing one puts the player 2
            // px inside the old position and stops it.
            if (this.posX < 1835008) {
                this.posX = oldX + 131072;
                this.speed = 0;
            }
            else if (this.posX > this.camera.maxScrollX + (GameView.viewWidth - 28 << 16)) {
                this.posX = oldX - 131072;
                this.speed = 0;
            }
            if (this.posY < 2097152) {
                this.posY = oldY + 131072;
                this.speed = 0;
            }
            else if (this.posY > this.camera.maxScrollY + (GameView.viewHeight - 56 << 16)) {
                this.posY = oldY - 131072;
                this.speed = 0;
            }
        }
        final int pixelX = this.posX >> 16;
        int pixelY = this.posY >> 16;
        // Cell under the sprite's centre, with 16 px cells: pixel 40 gives (40 + 8) >> 4 = 3.
        final int cellX = pixelX + 8 >> 4;
        final int cellY = pixelY + 8 >> 4;
        // Undo the move when the two cells under the player are not both open
        if (this.camera.getCell(cellX - 1, cellY, false) + this.camera.getCell(cellX, cellY, false) != 264) {
            this.speed = 0;
            this.posX = oldX;
            this.posY = oldY;
        }
        // The spawned actor counts as hit in state 28 when its tile is within cellX - 2..cellX and
        // cellY - 1..cellY + 1; moving it to state 29 keeps it from scoring twice.
        if (MapLayer.spawnedActor.active) {
            if (MapLayer.spawnedActor.tileX >= cellX - 2) {
                if (MapLayer.spawnedActor.tileX + 1 <= cellX + 1) {
                    if (MapLayer.spawnedActor.tileY >= cellY - 1) {
                        if (MapLayer.spawnedActor.tileY <= cellY + 1) {
                            if (MapLayer.spawnedActor.state == 28) {
                                this.score += 20;
                                final int x = MapLayer.spawnedActor.x;
                                this.spawnBurst(x, MapLayer.spawnedActor.y, 5, 0, 0);
                                MapLayer.spawnedActor.setState(29);
                                this.hitTimer = 250;
                            }
                        }
                    }
                }
            }
        }
        if (this.hitTimer > 0) {
            this.hitTimer -= elapsed;
            // The sprite is drawn raised by liftRate times the time left, i.e. 4 px at 250 ms,
            // sinking back to 0.
            pixelY -= (FixedMath.mulFix(PlayScene.liftRate, this.hitTimer << 16) >> 16);
        }
        for (int length = PlayScene.pathX.length, i = 0; i < length; ++i) {
            final Actor actor = this.items[i];
            // Items are taken within tiles cellX - 2..cellX + 1 and cellY - 1..cellY + 2, and
            // state 32 keeps each one from being counted again.
            if (actor.state == 31 && actor.tileX >= cellX - 2 && actor.tileX <= cellX + 1 && actor.tileY >= cellY - 1 && actor.tileY <= cellY + 2) {
                actor.setState(32);
                this.score += 5;
                ++this.collected;
                this.hitTimer = 250;
                this.spawnBurst(actor.x, actor.y, 2, 0, 0);
                // For example, score 100 with timer 30500 gives 200 + 30 * 10 = 500; returning
                // here skips the sprite and camera updates for this tick.
                if (this.collected == this.items.length) {
                    this.score *= 2;
                    this.score += this.timer / 1000 * 10;
                    this.setPhase(this.phase + 1);
                    return;
                }
            }
        }
        int frame;
        // Frame 0 is kept for heading 0 and other headings map to frame value + 1, with 16
        // wrapping to 0; a wrapped angle of 180 degrees gives 180 * 16 / 360 = 8, so frame 9.
        if (this.heading == 0) {
            frame = 0;
        }
        else {
            frame = (FixedMath.mulFix(PlayScene.framesPerDegree, RenderUtil.wrapFixedAngle(this.heading)) >> 16) + 1;
            if (frame >= 16) {
                frame -= 16;
            }
        }
        this.player.sprite.setFrame(frame);
        this.player.placeAt(pixelX - 24, pixelY + 16);
        GameSession.level.currentPet.handleEvent(14, null, this.player, -1, -1);
        // The camera is centred on the player and clamped to the scroll range, with the vertical
        // limit reduced by the HUD separator height.
        int cameraX = this.posX - (GameView.centerX << 16);
        if (cameraX < 0) {
            cameraX = 0;
        }
        else if (cameraX > this.camera.maxScrollX) {
            cameraX = this.camera.maxScrollX;
        }
        int cameraY = this.posY - (GameView.centerY << 16);
        if (cameraY < 0) {
            cameraY = 0;
        }
        else if (cameraY > this.camera.maxScrollY - (Hud.separatorY << 16)) {
            cameraY = this.camera.maxScrollY - (Hud.separatorY << 16);
        }
        this.camera.cameraX = cameraX;
        this.camera.cameraY = cameraY;
        if (GameView.anyDirection && RenderUtil.randomUpTo(100) > 85) {
            int p;
            // Finds the first inactive particle; when all ten are active, no wake spawns this
            // tick.
            for (p = 0; p < 10 && this.wakeParticles[p].active; ++p) {}
            if (p < 10) {
                this.wakeParticles[p].refresh();
                this.wakeParticles[p].placeAt(this.player.x + 16, this.player.y + 24);
            }
        }
    }
    
    @Override
    public void drawOverlay(final Graphics graphics) {
    }
    
    static {
        liftRate = FixedMath.divFix(262144, 16384000);
        framesPerDegree = FixedMath.divFix(1048576, 23592960);
        pathX = new int[] { 2, 3, 8, 23, 6, 1, 6, 2, 7, 21, 29, 17, 38, 44, 43, 41, 45, 41, 45, 42, 35, 27, 18, 32, 43, 44, 3 };
        pathY = new int[] { 2, 8, 3, 1, 21, 30, 33, 48, 52, 51, 54, 55, 52, 54, 45, 33, 27, 17, 10, 3, 4, 4, 3, 2, 23, 37, 55 };
    }
}
