/*
 * Runs a timed side-scrolling jump course in which the pet speeds up on its own along a 4800-pixel
 * track with fifteen barriers and a finish line. start prepares a session of several runs and
 * opens a run-count choice. tick then moves one frame at a time through that choice, a start
 * countdown, running and a finish delay. render draws the same state, and jump lifts the pet when
 * it is on the ground. Each run's finish time goes into placings and reset prepares the next run.
 * tick returns false once the last run ends, after writing either a winner index or a badge reward
 * into the shared StageHost.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Racing mini-game — scrolling course where the player jumps barriers
 * after a start countdown and runs against a time limit.
 */
public class CountdownScene {
    /** Time allotted for the countdown/go delay phase (in ticks). */
    public int roundLength = 100;
    /** Automatic horizontal scroll velocity. */
    public int speed;
    /** Maximum scroll speed, taken from a table by the distance covered. */
    public int speedCap = 2048;
    /** Vertical offset from ground (0 = on ground). */
    public int verticalOffset;
    /** Vertical velocity (positive = rising). */
    public int verticalSpeed;
    /** Array of obstacle hit-state values (0=intact, negative=hit animation timer). */
    public int[] obstacleStates = new int[15];
    /** Frames since hitting an obstacle (-1 = idle). */
    public int stumbleTimer;
    /** Current sub-phase: 0 = choosing the number of runs, 1 = running. */
    public int phase;
    /** Countdown timer before scrolling begins (-1 = done). */
    public int countdownTick;
    /** Current distance traveled (in pixels). */
    public int distance;
    /** Timer for the finish sequence (-1 = not finished). */
    public int finishTimer;
    /** Parent scene for result reporting. */
    public StageHost raceState;
    /** Backdrop scrolled to follow the distance traveled. */
    public Backdrop backdrop;
    /** Index of the current run. */
    public int lapIndex;
    /** Finish time of each run (0 = did not finish). */
    public int[] placings = new int[4];
    /** Elapsed time counter, advanced by 40 each running frame. */
    public int raceTime;
    /** Time limit for a run. */
    public int timeLimit;
    /** Go! image shown during the start countdown. */
    public Image imgGo;
    /** Number 1 image shown during the start countdown. */
    public Image img1;
    /** Number 2 image shown during the start countdown. */
    public Image img2;
    /** Number 3 image shown during the start countdown. */
    public Image img3;
    /** Screen width for offset computations. */
    public int screenWidth;
    /** Screen height for offset computations. */
    public int screenHeight;
    /** Reusable player sprite reference. */
    public GameUtil player;

    /** Resets all level state for a fresh attempt. */
    public void reset() {
        raceTime = 0;
        // 45000 equals 1125 running frames at 40 per frame before the time limit ends the run.
        timeLimit = 45000;
        distance = 0;
        speed = 0;
        verticalOffset = 0;
        verticalSpeed = 0;
        player.pose = 0;
        player.setState(18);
        for (int index = 0; index < 15; ++index) {
            obstacleStates[index] = 0;
        }
        finishTimer = -1;
        // countdownTick 0 together with phase 1 makes every later run start with a fresh countdown
        // instead of the run-count choice.
        countdownTick = 0;
        phase = 1;
        stumbleTimer = -1;
        speedCap = 2048;
    }

    /** Initialises the level. */
    public void start(StageHost parent, Pet pet, Backdrop backdrop) {
        for (int index = 0; index < 4; ++index) {
            placings[index] = 0;
        }
        raceState = parent;
        this.backdrop = backdrop;
        player = pet.sprite;
        player.enabled = true;
        reset();
        // Overrides the phase that reset sets, so only the first run begins by choosing the run
        // count; 4 is the starting choice.
        phase = 0;
        raceState.runCount = 4;
        lapIndex = 0;
        imgGo = GameUtil.loadImage("/images/go.png");
        img1 = GameUtil.loadImage("/images/1.png");
        img2 = GameUtil.loadImage("/images/2.png");
        img3 = GameUtil.loadImage("/images/3.png");
    }

    /** Advances the level by one frame. */
    public boolean tick(int remainingTime, boolean up, boolean down, boolean left, boolean right, boolean action) {
        player.pose = 0;
        reportDistance();
        // Phase 0 only reads input and never moves the pet. Example: with 4 chosen, pressing right
        // wraps the count to 2.
        if (phase == 0) {
            // runCount holds the chosen number of runs; it wraps within 2..4 while choosing.
            if (raceState.runCount < 2) {
                phase = 1;
                return true;
            }
            if (left) {
                --raceState.runCount;
                if (raceState.runCount < 2) {
                    raceState.runCount = 4;
                }
            }
            if (right) {
                ++raceState.runCount;
                if (raceState.runCount > 4) {
                    raceState.runCount = 2;
                }
            }
            if (action) {
                phase = 1;
                return true;
            }
            return true;
        }
        // The countdown lasts until countdownTick exceeds roundLength, which is 101 frames with
        // the default 100. Nothing moves during it, and the early return also keeps raceTime at
        // zero.
        if (countdownTick != -1) {
            player.pose = 0;
            ++countdownTick;
            if (countdownTick > roundLength) {
                countdownTick = -1;
                StageHost.store.playSound(54);
                player.pose = 0;
                player.setState(0);
            }
            return true;
        }
        if (countdownTick == -1 && finishTimer == -1) {
            raceTime += 40;
        }
        // After a run ends, the pet stays still for 76 more frames before the result is handled;
        // until then the method falls through with speed held at zero.
        if (finishTimer != -1) {
            ++finishTimer;
            player.pose = 0;
            if (finishTimer > 75) {
                int totalDistance = 4800;
                // Only a run that covered the full track records its time; a timed-out run keeps
                // the 0 cleared by start, which later counts as not finished.
                if (distance >= totalDistance) {
                    placings[lapIndex] = distance >= totalDistance ? raceTime : 0;
                }
                // More runs remain, so the next one starts from reset while placings are kept.
                if (lapIndex < raceState.runCount - 1) {
                    ++lapIndex;
                    reset();
                    return true;
                }
                if (raceState.runCount > 1 && lapIndex == raceState.runCount - 1) {
                    // Picks the lowest nonzero time, and on equal times the first index wins this
                    // scan. Example: times 12000, 0, 11000 give winner 2.
                    int bestVal = 100000000;
                    int raceWinner = -1;
                    for (int racerIndex = 0; racerIndex < raceState.runCount; ++racerIndex) {
                        if (placings[racerIndex] >= bestVal || placings[racerIndex] == 0) {
                            continue;
                        }
                        bestVal = placings[racerIndex];
                        raceWinner = racerIndex;
                    }
                    if (raceWinner != -1) {
                        boolean tied = false;
                        // Any other finished run whose time is not above the winner's is an equal
                        // best, so no single winner is reported. Example: 11000 and 11000 give -1,
                        // and -1 also results when no run finished.
                        for (int racerIndex = 0; racerIndex < raceState.runCount; ++racerIndex) {
                            if (racerIndex == raceWinner || placings[racerIndex] > placings[raceWinner] || placings[racerIndex] == 0) continue;
                            tied = true;
                        }
                        if (tied) {
                            raceWinner = -1;
                        }
                    }
                    raceState.winner = raceWinner;
                    return false;
                }
                // Reached only when runCount is below 2. Unused time turns into badges at 2 per
                // 100. Example: raceTime 30000 leaves 15000, giving 300.
                int gems = 0;
                int finalTimeScore = timeLimit - raceTime;
                if (finalTimeScore < 0) {
                    finalTimeScore = 0;
                }
                gems += finalTimeScore / 100 * 2;
                raceState.badgeCount += gems;
                return false;
            }
        }
        // Speed climbs by 16 per frame toward speedCap and is not raised while stumbling or
        // finishing. The second branch only applies when the cap has dropped below the current
        // speed, and it eases speed down by 8 per frame.
        if (stumbleTimer == -1 && finishTimer == -1) {
            if (speed < speedCap) {
                speed += 16;
                if (speed > speedCap) {
                    speed = speedCap;
                }
            }
            if (speed > speedCap) {
                speed -= 8;
                if (speed < 0) {
                    speed = 0;
                }
            }
        }
        if (stumbleTimer != -1) {
            ++stumbleTimer;
            player.pose = 0;
            if (stumbleTimer >= 30) {
                stumbleTimer = -1;
                player.setState(0);
            }
        }
        // speed is in 1/256 pixel units, so the default cap of 2048 moves 8 pixels per frame; the
        // fraction is dropped each frame.
        distance += speed / 256;
        int totalDistance = 4800;
        int[] easingTable = new int[]{16, 13, 11, 14, 17, 10, 15, 12, 17, 12, 10, 14, 17, 13};
        // Maps the distance to one of 15 sections, clamped to the table's 14 entries, and scales
        // the base cap by entry/16. Example: distance 2400 gives index 7, entry 12 and a cap of
        // 1536; from 4480 onward the last entry is used.
        int spdIdx = distance * 15 / totalDistance;
        if (spdIdx < 0) {
            spdIdx = 0;
        }
        if (spdIdx > easingTable.length - 1) {
            spdIdx = easingTable.length - 1;
        }
        speedCap = 2048 * easingTable[spdIdx] / 16;
        boolean levelDone = false;
        // Either passing 4800 or running out of time ends the run, and the track case picks a
        // different pose and sound.
        if (finishTimer == -1 && distance > totalDistance) {
            levelDone = true;
        }
        if (finishTimer == -1 && raceTime >= timeLimit) {
            levelDone = true;
        }
        if (levelDone) {
            finishTimer = 0;
            stumbleTimer = -1;
            player.pose = 0;
            speed = 0;
            verticalOffset = 0;
            verticalSpeed = 0;
            if (distance > totalDistance) {
                player.setState(12);
                StageHost.store.playSound(53);
            } else {
                player.setState(13);
                StageHost.store.playSound(60);
            }
        }
        // While the pet is airborne and not stumbling, it is held in state 0 each frame.
        if (stumbleTimer == -1 && verticalOffset != 0) {
            player.setState(0);
            player.pose = 0;
        }
        // From verticalSpeed 10 the offset rises by 10, 9 and so on down to 0, peaking at 55, then
        // falls by 1, 2 and so on. Once it goes below zero the pet is snapped back to the ground.
        verticalOffset += verticalSpeed;
        if (verticalOffset < 0) {
            verticalOffset = 0;
            verticalSpeed = 0;
            player.pose = 0;
            player.setState(0);
        }
        if (verticalOffset > 0) {
            --verticalSpeed;
            if (verticalSpeed < -10) {
                verticalSpeed = -1;
            }
        }
        // A hit barrier's state falls by 4 per frame from -1 to a floor of -20, going -1, -5, -9,
        // -13, -17, then -20; render uses this value as the collapse amount.
        for (int index = 0; index < 15; ++index) {
            if (obstacleStates[index] >= 0) continue;
            obstacleStates[index] -= 4;
            if (obstacleStates[index] >= -20) continue;
            obstacleStates[index] = -20;
        }
        for (int index = 0; index < 15; ++index) {
            // A barrier is hit only while still intact, when distance is within 20 pixels of its
            // position on either side and the pet is lower than 20. The hit stops the pet dead and
            // starts a 30-frame stumble during which speed does not build.
            if (obstacleStates[index] != 0 || distance <= this.obstacleX(index) - 20 || distance >= this.obstacleX(index) + 20 || verticalOffset >= 20) continue;
            obstacleStates[index] = -1;
            speed = 0;
            verticalSpeed = 0;
            verticalOffset = 0;
            player.pose = 0;
            player.setState(6);
            stumbleTimer = 0;
            StageHost.store.playSound(55);
        }
        // The walking animation speed follows the scroll speed; at 2048 it is 160.
        if (player.state == 0) {
            player.animSpeed = speed * 20 / 256;
        }
        return true;
    }

    /** Renders the level onto the graphics context. */
    public void render(Graphics g, int width, int height, int remainingTime) {
        screenWidth = width;
        screenHeight = height;
        int farXOff = width - distance * 3 / 10;
        while (farXOff < 0) {
            farXOff += 128;
        }
        int nearXOff = width - distance * 6 / 10;
        while (nearXOff < 0) {
            nearXOff += 64;
        }
        g.setColor(9513771);
        int groundY = height - 30;
        // The pet stays at a quarter of the screen width, so a world x appears on screen at homeX
        // + x - distance.
        player.homeX = width / 4;
        player.homeY = groundY - verticalOffset;
        for (int obstacleIndex = 14; obstacleIndex >= 0; --obstacleIndex) {
            int obstacleHeight = 36;
            int capHeight = 12;
            int capWidth = 12;
            int midWidth = 4;
            int midX = (capWidth - midWidth) / 2;
            int bx = player.homeX + obstacleX(obstacleIndex) - distance;
            // Barriers within 16 pixels of either screen edge are skipped rather than clipped.
            if (bx < 16 || bx > width - 16) continue;
            int y1 = groundY - obstacleHeight;
            int h2 = obstacleHeight - capHeight;
            int vxOff1 = 0;
            int vxOff2 = 0;
            // A hit barrier's negative state lowers the cap and shortens the post by the same
            // amount. It also shifts the cap right and widens the post by half that amount, so at
            // -20 the post is 4 pixels tall.
            if (obstacleStates[obstacleIndex] < 0) {
                y1 -= obstacleStates[obstacleIndex];
                h2 += obstacleStates[obstacleIndex];
                vxOff2 -= obstacleStates[obstacleIndex] / 2;
                vxOff1 = -obstacleStates[obstacleIndex] / 2;
            }
            g.setColor(0, 0, 255);
            g.fillRect(bx + vxOff1, y1, capWidth, capHeight);
            g.setColor(255, 255, 255);
            g.fillRect(bx + midX, y1 + capHeight, midWidth + vxOff2, h2);
        }
        int chkY1 = height - 60 - 4;
        int chkY2 = height - 16;
        g.setColor(0, 0, 0);
        // obstacleX(15) is 4800, the track length, so the finish line sits one barrier spacing
        // after the last barrier. It is never collided with, because the collision loop stops at
        // index 14.
        int fx = player.homeX + obstacleX(15) - distance;
        if (fx > -16 && fx < width + 16) {
            g.fillRect(fx, chkY1, 12, chkY2 - chkY1);
            int trigWidth = 6;
            g.setColor(255, 255, 255);
            boolean toggleFlag = false;
            // Each 6-pixel row puts a white square on the left or right half of the 12-pixel
            // column, alternating to form a checker pattern.
            for (int sy = chkY1; sy < chkY2; sy += trigWidth) {
                toggleFlag = !toggleFlag;
                int xOff = fx;
                if (toggleFlag) {
                    xOff += trigWidth;
                }
                g.fillRect(xOff, sy, trigWidth, trigWidth);
            }
        }
        player.advance(40);
        player.flipped = false;
        player.drawDefault(g);
        if (phase != 0 && countdownTick != -1) {
            Image digitImg = null;
            g.setColor(255, 0, 0);
            digitImg = img3;
            // With roundLength 100 the images show 3 up to tick 25, 2 up to 50, 1 up to 75, then
            // Go until the countdown ends.
            if (countdownTick > roundLength / 4) {
                digitImg = img2;
            }
            if (countdownTick > roundLength / 2) {
                digitImg = img1;
            }
            if (countdownTick > roundLength * 3 / 4) {
                digitImg = imgGo;
            }
            if (digitImg != null) {
                g.drawImage(digitImg, (width - digitImg.getWidth()) / 2, height - digitImg.getHeight() - 30, Graphics.TOP | Graphics.LEFT);
            }
            if (raceState.runCount > 1) {
                g.setColor(255, 255, 255);
                String lapStr = new StringBuffer().append(Texts.getText(3, 10)).append(" ").append(Integer.toString(lapIndex + 1)).toString();
                MessageBox lapLabel = new MessageBox(lapStr, width / 2, 30, 110, 100, 1, true, true, true, true);
                lapLabel.paint(g);
            }
        }
        int timeLeft = timeLimit - raceTime;
        if (timeLeft < 0) {
            timeLeft = 0;
        }
        // The timer appears only once running has begun and stays on through the finish delay.
        if (phase != 0 && countdownTick == -1) {
            RenderUtil.drawTimer(g, timeLeft, false, true);
        }
        // During the run-count choice, shows the instruction and the current run count.
        if (phase == 0) {
            String helpStr = Texts.getText(3, 11);
            MessageBox help1 = new MessageBox(helpStr, width / 2, 50, 120, 130, 0, true, true, true, true);
            help1.paint(g);
            String help2Str = new StringBuffer().append(Integer.toString(raceState.runCount)).append(" ").append(Texts.getText(3, 12)).toString();
            MessageBox help2 = new MessageBox(help2Str, width / 2, height * 3 / 4, 120, 150, 1, true, true, true, true);
            help2.paint(g);
        }
    }

    /** Performs the jump action. */
    public void jump() {
        // Jumping is ignored during the run-count choice and while the pet is airborne.
        if (phase != 1) {
            return;
        }
        if (verticalOffset > 0) {
            return;
        }
        verticalSpeed = 10;
        verticalOffset = 0;
        StageHost.store.playSound(50);
    }

    /** Returns the X position of an obstacle in world coordinates. */
    public int obstacleX(int index) {
        // Barriers sit 300 pixels apart starting at 300, so index 0 is at 300 and index 14 at
        // 4500.
        return 300 + index * 300;
    }

    /** Scrolls the backdrop to the current race distance. */
    public void reportDistance() {
        // Called at the start of every tick, so the backdrop follows the distance from the
        // previous frame.
        backdrop.scrollTo(distance, 0);
    }
}
