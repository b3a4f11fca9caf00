/*
 * Simulates one pet that walks a tile grid, picks animations and sounds, lets its stats decay,
 * draws itself and saves its state. Each frame, update ages the pet, decays stats whenever time
 * crosses a multiple of 1024, and drains actionLeft. When the current step or action runs out,
 * update calls decideNextAction. That method reacts to the animation that just ended and to the
 * unit underfoot. Failing that, it picks a mood activity or moves toward a goal, through
 * stepTowardGoal while travelling and idleBehavior on arrival. Collision, sounds, actors and
 * particles go through ActorList.facade, and a partner pet's fields are written directly.
 * handleEvent is the entry point for item and menu commands. save and load must keep the same
 * field order.
 */
package unnamed;

import game.Main;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Implements Widget so the level can paint, select and activate the pet like its other on-screen
 * elements.
 */
public class Pet implements Widget  {
    /**
     * Holds the animation state read here (state, stateDirty, facing, pose, age, charIndex).
     * handleEvent events 12 and 13 replace it with a new species, so other objects should not keep
     * a reference to it.
     */
    public GameUtil sprite;
    /**
     * One shared instance draws every pet's name tooltip in paintName.
     */
    public static MessageBox nameFont = new MessageBox(4);
    /**
     * Overwritten with the species' third label by applySprite. The no-argument constructor keeps
     * "ok".
     */
    public String statusText = "ok";
    public String name = "A";
    /**
     * Multiplies elapsed time when draining actionLeft. stepTowardGoal recomputes it as 512 plus
     * half of stats 0, 5 and 4 combined, so with stats in 0..1024 it ranges from 512 to 2048.
     */
    private int speed = 1024;
    /**
     * Indexed by mode. Each row gives width and height in tiles, which initSize and teleportTo
     * multiply by scale.
     */
    public static final int[][] spriteSizes = new int[][] {{1, 2}, {2, 4}, {2, 4}, {2, 4}, {2, 4}, {2, 4}, {2, 4}, {1, 2}, {2, 4}, {2, 4}};
    public static int sharedCounter;
    /**
     * The names are in the order of the activity numbers used in this class. For example, the bed
     * activity 23 sits at ANIM_SLEEP and 27, used on waking, at ANIM_WAKE_UP.
     */
    public static final String[] ANIM_NAMES = {"ANIM_WALK", "ANIM_IDLE", "ANIM_IDLE_HAPPY", "ANIM_IDLE_SAD", "ANIM_HEALTHY",
            "ANIM_ILL", "ANIM_FALLDOWN", "ANIM_GETUP", "ANIM_PICKUP", "ANIM_EAT", "ANIM_ACTIVATE", "ANIM_JUMP",
            "ANIM_VICTORY", "ANIM_FAIL", "ANIM_KICK", "ANIM_HIT", "ANIM_BEINGHIT", "ANIM_POO", "ANIM_YES", "ANIM_NO",
            "ANIM_THROW", "ANIM_WATCH", "ANIM_YAWN", "ANIM_SLEEP", "ANIM_LAUGH", "ANIM_CRY", "ANIM_LIKES",
            "ANIM_WAKE_UP", "ANIM_DANCE1", "ANIM_DANCE2", "ANIM_DANCE3", "ANIM_DANCE4", "ANIM_DANCE5", "ANIM_DANCE6"};
    /**
     * Grid cell the pet occupies. It is changed only through setTile, which also keeps the
     * collision map in step while in mode 0.
     */
    public int tileX;
    public int tileY;
    /**
     * Time passed to the last full update. decayStats uses it for its tick, and
     * socializeWithPartner uses it for the breeding cooldown.
     */
    private long lastUpdateTime;
    /**
     * Selects the view the pet lives in. Only mode 0 uses collision, poo and units underfoot.
     * Modes 1 and 5 keep a free screenY, not one snapped to the tile row. The value also indexes
     * MapLayer.tileSizes and spriteSizes.
     */
    public int mode = 0;
    /**
     * Suppresses the sound in setActivity. It is set only for the span of a handleEvent 11 call.
     */
    private boolean muteSound = false;
    /**
     * Set while sleeping on a bed. A mode 1 pet that is busy keeps updating even when it is not
     * the current target.
     */
    public boolean busy;
    private boolean hasGoal;
    private Pet partner;
    /**
     * Mirrors partner != null. seekBestTarget reads it on other pets to skip those already paired.
     */
    private boolean hasPartner;
    /**
     * Block the pet walks to. decideNextAction aims at the block's column on the pet's own row.
     */
    private Block targetItem;
    /**
     * Set after a command passes rollSuccess. It shows the goal marker, keeps other pets from
     * picking this one, and is cleared on arrival in idleBehavior.
     */
    private boolean obeying;
    /**
     * Set by event 2 so that handleItem picks the watching activity 21 instead of using the item.
     */
    private boolean watchOnly;
    /**
     * One slot per other pet. priority serves as affinity, capped at 1024, and lastUsed holds the
     * time of the last breeding.
     */
    public SlotPool friendships = new SlotPool();
    private Actor targetObject;
    private boolean bobbing;
    private boolean fleeing;
    /**
     * Actor held by the pet. update moves it to a facing-dependent offset every frame, and it
     * stays pinned until releaseCarried.
     */
    private Actor carriedObject;
    /**
     * Overlay slot, 0 to 5, being edited by events 18 to 21.
     */
    private int editedItemType = 0;
    /**
     * Randomized by reset and written first in save.
     */
    public IntTuple4 behavior = new IntTuple4();
    /**
     * Each entry is kept within 0..1024 by changeStat. Stat 6 is the chance out of 1024 that
     * rollSuccess passes. Stat 5 at 512 or below allows illness. Stat 0 above 767 or below 257
     * picks the happy or sad reactions.
     */
    public int[] stats = new int[7];
    /**
     * Per-tick decay rate for stats 1 to 4. Entries 0, 5 and 6 are not used.
     */
    private int[] statGrowth = new int[7];
    /**
     * Fractional remainder of decay. Every 1024 units taken from it cost one stat point.
     */
    public int[] statAccumulator = new int[7];
    /**
     * Stays true for one decay tick after the last markStatChanged, so a change can be shown for a
     * while.
     */
    public boolean[] statChanged = new boolean[7];
    /**
     * Cleared at every decay tick. It lets statChanged survive the tick in which it was marked.
     */
    public boolean[] statDirty = new boolean[7];
    /**
     * Cursor for events 3 and 4 as they cycle through item definitions. It is kept between calls,
     * so each press continues from the last match.
     */
    private int scanIndex = 0;
    public int getSortY() {
        return screenY;
    }

    /**
     * Milliseconds until the next poo in mode 0. randomCooldown gives a start value of at least
     * 100000.
     */
    private int pooCountdown = randomCooldown();
    /**
     * -1 means no illness. 0 comes from a state 0 unit underfoot, 1 from stat 3 running out and 2
     * from stat 4 running out.
     */
    private int illness = -1;
    /**
     * Set by event 8 with arg 5. In mode 5 a positive value sends the pet to column 1, and any
     * other nonzero value sends it to column 5.
     */
    private int moveBias = 0;
    /**
     * Milliseconds left until the next age increment. 0 means ageing has stopped.
     */
    private int ageTimer = 0;
    /**
     * Time left in the current step or action. 1<<20 is one step's length, so 3<<20 lasts three
     * steps at the same speed.
     */
    private int actionLeft = 1;
    private int goalX;
    private int goalY;
    /**
     * Unit step direction, each component -1, 0 or 1. findFreeStep may turn it or zero it before
     * the step is taken.
     */
    private int dirX;
    private int dirY;
    /**
     * Last nonzero direction. Wandering starts from it, so the pet tends to keep heading the same
     * way.
     */
    private int lastDirX;
    private int lastDirY;
    /**
     * Rotation sense, 1 or -1, for wandering. seekBestTarget flips it about one time in ten.
     */
    private int stepDir = 1;
    /**
     * Drawn x in pixels. While walking, update derives it from tileX and the part of the step
     * still left.
     */
    private int screenX;
    public int getScreenX() {
        return screenX;
    }

    private int screenY;
    /**
     * screenY minus the bob lift. getPaintY and the selector box use this value, so bobbing moves
     * the drawing but not the hit box.
     */
    private int screenBaseY;
    /**
     * Tile before the last setTile. In mode 0 it stays marked as blocked until the next step, so a
     * walking pet holds both cells.
     */
    private int prevX;
    private int prevY;
    public int width;
    public int height;
    /**
     * Pixel size of one tile in the current mode, taken from MapLayer.tileSizes.
     */
    public int scale;
    /**
     * Each pet gets its own house from the facade. saveAll and loadAll handle it after the pet's
     * own fields.
     */
    public SaveableEntity house = ActorList.facade.createHouse(this);
    /**
     * Bytes kept as they are through save and load. The code here does not read them.
     */
    public byte[] extraData = null;

    /**
     * Copies the species' status label and its values 14 to 17 into statGrowth 1 to 4, so decay
     * rates follow the species.
     */
    private void applySprite() {
        this.statusText = GameUtil.defsList[sprite.charIndex].labels[2];

        for(int i = 1; i <= 4; ++i) {
            this.setStatGrowth(i, GameUtil.defsList[sprite.charIndex].values[13 + i]);
        }

    }

    /**
     * Skips applySprite, so statGrowth keeps the 512 defaults that reset sets and statusText stays
     * "ok".
     */
    public Pet() {
        sprite = new GameUtil();
        reset();
    }

    public Pet(int kind) {
        sprite = new GameUtil(kind);
        reset();
        applySprite();
    }

    /**
     * The child gets a combined sprite from both parents. Each of growth rates 1 to 4 is copied
     * from a parent chosen at random for that rate.
     */
    public Pet(Pet first, Pet second) {
        sprite = new GameUtil(first.sprite, second.sprite);
        reset();

        for(int i = 1; i <= 4; ++i) {
            Pet parent = RenderUtil.randomUpTo(2) == 0 ? first : second;
            this.statGrowth[i] = parent.statGrowth[i];
        }

    }

    /**
     * Sets state -1 with stateDirty and calls clearTargets, which zeroes actionLeft. The next
     * update then finds the pet inactive but dirty and calls decideNextAction at once.
     */
    public void reset() {
        for(int i = 1; i <= 4; ++i) {
            this.statGrowth[i] = 512;
        }

        this.ageTimer = 60000;
        this.lastDirX = 0;
        this.lastDirY = 1;
        this.behavior.randomize();

        for(int i = 0; i < 7; ++i) {
            this.stats[i] = 512;
        }

        // Stats 3 and 4 start at 800, stats 5 and 0 start full at 1024, and the rest stay at 512.
        this.stats[3] = 800;
        this.stats[4] = 800;
        this.stats[5] = 1024;
        this.stats[0] = 1024;
        this.stats[6] = 512;
        this.sprite.state = -1;
        this.sprite.stateDirty = true;
        this.clearTargets();
    }

    public void setStatGrowth(int index, int value) {
        this.statGrowth[index] = value;
    }

    /**
     * Frees the cell from two steps ago and marks the new one, so after setTile(N) from tile T
     * both T and N are blocked. Collision is touched only in mode 0.
     */
    private void setTile(int newX, int newY) {
        if (mode == 0) {
            ActorList.facade.setCollision(prevX, prevY, false);
        }

        prevX = tileX;
        prevY = tileY;
        tileX = newX;
        tileY = newY;
        if (mode == 0) {
            ActorList.facade.setCollision(tileX, tileY, true);
        }

    }

    public void update(long time, int elapsed) {
        // In mode 1 only the facade's current target, or a busy pet, is simulated. Every other pet
        // is frozen entirely.
        if (mode == 1 && this != ActorList.facade.getCurrentTarget() && !busy) {
            return;
        }

        lastUpdateTime = time;
        // The poo timer runs only on the main map.
        if (mode == 0) {
            pooCountdown -= elapsed;
        }

        if (ageTimer > 0) {
            // Every 60 s of update time the sprite age goes up by one. If the age wraps to 0,
            // ageTimer is left at 0 and ageing stops for good.
            ageTimer -= elapsed;
            if (ageTimer <= 0) {
                ageTimer = 60000;
                ++sprite.age;
                if (sprite.age == 0) {
                    ageTimer = 0;
                }
            }
        }

        // Beyond this point nothing runs while sprite.enabled is true. Ageing above still happens,
        // but decay, movement and animation stop.
        if (sprite == null || sprite.enabled) {
            return;
        }

        // Decays once whenever the time crosses a multiple of 1024. For example, time 2050 with
        // elapsed 30 compares 2 with 1 and ticks. One long frame that spans several multiples
        // still ticks only once.
        if (lastUpdateTime >> 10 != (lastUpdateTime - elapsed) >> 10) {
            decayStats();
        }

        // The pet is active while a step or timed action still has time left, or while it is
        // walking. While the walk animation plays, a step that has run out still triggers
        // decideNextAction through the active path.
        boolean active = this.actionLeft > 0 || this.sprite.state == 0;
        // States 18 and 19 hold actionLeft. Once the sprite marks the state dirty, an active pet
        // returns to walking and faces its direction.
        if (sprite.state != 18 && sprite.state != 19) {
            if (active) {
                // actionLeft counts down from 1<<20 in steps of elapsed*speed. For example, speed 1024
                // with elapsed 16 takes 16384 per frame, so one tile step lasts 64 frames.
                actionLeft -= elapsed * speed;
            }
        } else if (this.sprite.stateDirty && active) {
            setActivity(0);
            faceMovement();
        }

        // A decision is made when a running step ends, or when an idle pet's animation state goes
        // dirty. An idle pet with a clean state just keeps animating.
        if (active && actionLeft <= 0 || !active && sprite.stateDirty) {
            decideNextAction(active);
        }

        // Screen position is recomputed only in the walk state. Other animations keep the last
        // drawn spot.
        if (sprite.state == 0) {
            screenX = tileX * scale;
            // Modes 1 and 5 leave screenY as teleportTo or initSize placed it.
            if (mode != 1 && mode != 5) {
                screenY = tileY * scale;
                // During a step the screen position is pulled back toward the previous tile. It
                // uses actionLeft as a fraction of 1<<20 times the step direction. For
                // example, actionLeft 1<<19, dirY 1 and scale 16 give -8, so the pet is drawn halfway
                // between the two tiles.
                screenY += -this.actionLeft * this.dirY * this.scale >> 20;
            }

            // Same pull-back as the row. With actionLeft 1<<19, dirX -1 and scale 16 it adds 8,
            // half a tile back toward the previous cell.
            screenX += -this.actionLeft * this.dirX * this.scale >> 20;
            if (bobbing) {
                // The cosine argument runs from 180 down to 0 over a step. The lift is scaled by
                // the average of stats 0 and 5, so a happier, healthier pet bobs higher.
                int wave = RenderUtil.cosLookup(this.actionLeft * 180 >> 20) >> 12;
                int lift = (stats[0] + stats[5]) >> 1;
                screenBaseY = this.screenY - (wave * lift >> 10);
            } else {
                this.screenBaseY = screenY;
            }
        }

        // animTime must be set before advance so the frame timing uses this update's time.
        sprite.animTime = lastUpdateTime;
        sprite.advance(elapsed);
        // Places the held actor by facing. Facing 0 puts it 6 right and 1 down, facing 2 puts it 6
        // left and 2 up, facing 3 puts it 3 down, and facing 1 puts it 2 up. At screen (100,50)
        // with facing 0 it goes to (106,51).
        if (carriedObject != null) {
            int offsetX = 0;
            if (sprite.facing == 2) {
                offsetX = -6;
            } else if (sprite.facing == 0) {
                offsetX = 6;
            }

            int offsetY = 0;
            if (sprite.facing == 0) {
                offsetY = 1;
            } else if (sprite.facing == 3) {
                offsetY = 3;
            } else {
                offsetY = -2;
            }

            carriedObject.placeAt(screenX + offsetX, screenY + offsetY);
        }

    }

    /**
     * Drops the actor at the pet's spot and unpins it, so seekBestTarget can consider it again.
     * Callers may call this when nothing is carried.
     */
    public void releaseCarried() {
        if (this.carriedObject != null) {
            this.carriedObject.placeAt(this.screenX, this.screenY);
            this.carriedObject.pinned = false;
        }

        this.carriedObject = null;
    }

    /**
     * Any non-walk activity turns the sprite to facing 0. Anything but carrying (8) drops the held
     * actor first.
     */
    private void setActivity(int activity) {
        if (activity != 0) {
            this.sprite.facing = 0;
            this.sprite.pose = this.sprite.facing;
            if (activity != 8) {
                this.releaseCarried();
            }
        }

        // Walking straight out of sleep (23) plays the wake-up activity 27 instead.
        if (activity == 0 && sprite.state == 23) {
            activity = 27;
        }

        this.sprite.setState(activity);
        if (muteSound) {
            return;
        }

        // Each sound case gives a base id and a count of alternatives. The chosen id is the base
        // plus randomUpTo(variants - 1), so activity 5 picks from 32 upward.
        int sound = -1;
        int variants = 1;
        switch(activity) {
            case 1:
                sound = 45;
                variants = 2;
                break;
            case 2:
                sound = 30;
                break;
            case 3:
            case 13:
                sound = 42;
                variants = 2;
                break;
            case 4:
                sound = 31;
                break;
            case 5:
            case 6:
                sound = 32;
                variants = 4;
                break;
            case 9:
                sound = 26;
                break;
            case 11:
                sound = 44;
                break;
            case 12:
            case 24:
                sound = 36;
                break;
            case 15:
                sound = 40;
                break;
            case 16:
                sound = 41;
                break;
            case 17:
                sound = 27;
                variants = 3;
                break;
            case 18:
                sound = 48;
                break;
            case 19:
                sound = 47;
                break;
            case 25:
                sound = 25;
                break;
            case 26:
                sound = 37;
                variants = 3;
                break;
            default:
                break;
        }

        // This flag limits each activity to its base sound, except activity 5, which switches to a
        // run of three starting at 33.
        if (GameSession.noIntroSound) {
            variants = 1;
            if (activity == 5) {
                sound = 33;
                variants = 3;
            }
        }

        if (sound >= 0) {
            if (variants > 1) {
                sound += RenderUtil.randomUpTo(variants - 1);
            }

            ActorList.facade.playSound(sound);
        }

    }

    /**
     * The sprite receives twice the illness index (0, 2, 4), or -1 when the pet is well.
     */
    private void setIllness(int illness) {
        this.illness = illness;
        this.sprite.setIllness(this.illness == -1 ? -1 : this.illness * 2);
    }

    /**
     * Runs when a step ends or an idle animation finishes. It reacts in order of precedence: the
     * state that just ended, then the unit underfoot, then random moods and needs, and otherwise
     * movement. The first rule that sets activity wins.
     */
    private void decideNextAction(boolean active) {
        if (RenderUtil.randomUpTo(3) == 0) {
            // Gives an occasional random eye offset of -1 to 1 on each axis so idle pets look
            // around.
            this.sprite.setEyeOffset(RenderUtil.randomUpTo(2) - 1, RenderUtil.randomUpTo(2) - 1);
        }

        // Zeroed first so the pet stays idle unless a branch below gives the new action a
        // duration.
        this.actionLeft = 0;
        int activity = -1;
        // After using an item (10 or 11), an item that is not performable is toggled. If it is now
        // active the pet watches it (21). Targets are dropped either way.
        if ((sprite.state == 10 || sprite.state == 11) && this.targetItem != null) {
            if (!this.targetItem.isPerformable) {
                this.targetItem.setActive(!this.targetItem.isActive, this);
                if (this.targetItem.isActive) {
                    activity = 21;
                }
            }

            this.clearTargets();
        }

        // Dance states 28 to 32 chain to the next one. Each link adds 1 to stat 2, and the chain
        // ends after 33.
        if (sprite.state >= 28 && sprite.state <= 32) {
            activity = sprite.state + 1;
            changeStat(2, 1);
        }

        switch(sprite.state) {
            case 14:
                // Finishing a kick (14) launches a state 22 unit on the same tile. The nearest pet
                // is sent after it and stat 2 gains 100.
                Actor launched = ActorList.facade.findActor(this.tileX, this.tileY, this.mode);
                if (launched != null && launched.state == 22) {
                    ActorList.instance.sendNearestPet(launched);
                    launched.launch();
                    changeStat(2, 100);
                }
                break;
            case 21:
                this.clearTargets();
        }

        // Only a walking pet in mode 0 reacts to the unit on its tile.
        if (mode == 0 && sprite.state == 0) {
            Actor unit = ActorList.facade.findActor(tileX, tileY, mode);
            if (unit != null) {
                switch(unit.state) {
                    case 0:
                        activity = 5;
                        // A state 0 unit costs 200 of stat 5. It starts illness 0 when health is
                        // at or below 512 and the pet is not already ill.
                        changeStat(5, -200);
                        if (stats[5] <= 512 && illness < 0) {
                            setIllness(0);
                        }

                        unit.setTimed(true);
                        break;
                    case 22:
                        // A state 22 unit is kicked (14) while at rest and gets activity 1 while
                        // in flight.
                        activity = unit.inFlight ? 1 : 14;
                        break;
                    case 23:
                    default:
                        break;
                    case 24:
                        // Eats only when the pet's column or row matches its goal. The stat 3 gain
                        // is twice the price, or price/8 twice when summoned. Price 40 gives 80,
                        // or 10 when summoned.
                        if (this.goalX != this.tileX && this.goalY != this.tileY) {
                            break;
                        }

                        changeStat(3, (unit.summoned ? unit.price / 8 : unit.price) * 2);
                        unit.setTimed(true);
                        activity = 9;
                        break;
                    case 25:
                        unit.setTimed(true);
                        activity = 9;
                }
            }
        }

        int variant = -1;
        // A sleeping pet (23) skips all mood rolls and keeps sleeping.
        if (activity == -1 && sprite.state != 23) {
            if (sprite.state == 6) {
                activity = 7;
            } else if (stats[5] < 512 && RenderUtil.randomUpTo(10) == 0) {
                activity = 6;
                // Falling down holds the pet for 3 tile-steps worth of time.
                actionLeft = 3 << 20;
            } else if (RenderUtil.randomUpTo(100) < 5 && (this.partner == null || this.fleeing)) {
                activity = 1;
                if (stats[0] >= 768) {
                    int roll = RenderUtil.randomUpTo(10);
                    activity = roll == 0 ? 28 : (roll < 4 ? 24 : 2);
                } else if (stats[0] <= 256) {
                    activity = RenderUtil.randomUpTo(2) == 0 ? 25 : 3;
                }
                variant = RenderUtil.randomUpTo(5);
            } else if (stats[4] < 256 && RenderUtil.randomUpTo((stats[4] * stats[4] >> 12) + 8) == 0) {
                activity = 22;
            } else if (mode == 0 && pooCountdown < 0) {
                pooCountdown = randomCooldown();
                ActorList.facade.spawnPoo(this);
                activity = 17;
            }
        }

        if (activity != -1) {
            setActivity(activity);
            if (variant >= 0) {
                sprite.mouthFrame = variant;
            }
        } else {
            // A goalless pet chooses one now. That may already set a partner, item, object or tile
            // goal for the lines below.
            if (!hasGoal) {
                chooseIdleAction();
            }

            if (targetItem != null) {
                // A room is seen from the side: the pet keeps to its floor row, below the item.
                goalX = targetItem.tileX;
                goalY = tileY;
            } else if (targetObject != null) {
                goalX = targetObject.tileX;
                goalY = targetObject.tileY;
            }

            if (hasGoal) {
                stepTowardGoal();
            }

            // A zero direction means the pet arrived or findFreeStep found no way. idleBehavior
            // then resolves whatever target it had.
            if (dirX == 0 && dirY == 0) {
                idleBehavior();
            } else if (hasGoal && sprite.state != 0) {
                setActivity(0);
            }
        }
    }

    private int randomCooldown() {
        return RenderUtil.randomUpTo(100000) + 100000;
    }

    /**
     * Counts diagonal moves as one step, matching the eight-way movement. (0,0) to (3,1) is 3.
     */
    public static int chebyshevDistance(int x1, int y1, int x2, int y2) {
        return Math.max(Math.abs(x1 - x2), Math.abs(y1 - y2));
    }

    /**
     * Also drops busy and zeroes actionLeft, so the next update decides afresh. The partner's own
     * links are cleared through setPartner.
     */
    public void clearTargets() {
        targetObject = null;
        targetItem = null;
        setPartner(null);
        obeying = false;
        hasGoal = false;
        watchOnly = false;
        actionLeft = 0;
        busy = false;
    }

    public void follow(Pet other) {
        // clearTargets drops any previous partner before the new pairing, so a pet is never linked
        // to two partners.
        clearTargets();
        setPartner(other);
        hasGoal = true;
        setActivity(0);
    }

    /**
     * Partnership is mutual: each pet's partner field points at the other. Both hasPartner flags
     * are set together. The pet that calls follow starts as not fleeing and its partner starts as
     * fleeing.
     */
    private void setPartner(Pet newPartner) {
        // Both sides of the old pairing are unlinked, so the old partner is no longer paired
        // either.
        Pet previous = partner;
        if (previous != null) {
            previous.hasPartner = false;
            hasPartner = false;
            partner.partner = null;
        }

        partner = newPartner;
        if (partner != null) {
            partner.hasPartner = true;
            partner.partner = this;
            hasPartner = true;
            partner.fleeing = true;
            fleeing = false;
        }
    }

    /**
     * Like goToObject and setGoal, this clears everything first so only one kind of target is held
     * at a time.
     */
    public void goToItem(Block item) {
        clearTargets();
        targetItem = item;
        hasGoal = true;
        setActivity(0);
    }

    public boolean isTargeting(Actor actor) {
        return targetObject == actor;
    }

    public void goToObject(Actor actor) {
        clearTargets();
        targetObject = actor;
        hasGoal = true;
        setActivity(0);
    }

    /**
     * Sets a bare tile goal. It is used for wandering, mode 5 edge runs and sendTo.
     */
    private void setGoal(int x, int y) {
        clearTargets();
        goalX = x;
        goalY = y;
        hasGoal = true;
        setActivity(0);
    }

    /**
     * Map 7 or screen 17 keeps every pet in place with activity 1. Otherwise mode 0 seeks a
     * target, modes 1 and 4 walk to a random item, and mode 5 runs to an edge column. actionLeft
     * is zeroed last, so any step length set above is discarded.
     */
    public void chooseIdleAction() {
        sprite.facing = 0;
        sprite.pose = sprite.facing;
        if (ActorList.facade.getMapIndex() != 7 && ActorList.facade.getScreenId() != 17) {
            if (mode == 0) {
                seekBestTarget();
                setActivity(0);
            } else if (mode != 1 && mode != 4) {
                if (mode == 5) {
                    // With no bias, only a pet standing on column 3 moves, and it goes to column
                    // 5. Otherwise a positive bias goes to column 1 and any other bias to column
                    // 5.
                    if (!hasGoal && (moveBias != 0 || tileX == 3)) {
                        setGoal(moveBias > 0 ? 1 : 5, tileY);
                    } else {
                        setActivity(1);
                    }
                } else {
                    setActivity(1);
                }
            } else {
                this.goToRandomItem();
                this.setActivity(0);
            }
        } else {
            setActivity(1);
        }

        actionLeft = 0;
    }

    /**
     * Draws random blocks until it finds one with a frame that is not of type 23 or 27. It does
     * nothing while home screen 2 is in state 3.
     */
    private void goToRandomItem() {
        int total = ActorList.facade.getBlockCount();
        if (total > 0) {
            if (Main.gameState.screenManager.screenId == 2 && ((HomeScreen)Main.gameState.screenManager.currentScreen).state == 3) {
                return;
            }

            Block item = null;
            do { 
                int index = RenderUtil.randomUpTo(total - 1);
                item = ActorList.facade.getBlocks()[index];
            } while (item.getFrame() == -1 || item.type == 23 || item.type == 27);

            goToItem(item);
        }
    }

    /**
     * Lower need and shorter distance score higher. Stat 300 at distance 5 gives 1024 - 300 - 80 =
     * 644. A target must beat the starting best of 100.
     */
    private int scoreTarget(int distance, int statValue) {
        return 1024 - statValue - (distance << 4);
    }

    /**
     * Pets are weighed by stat 1, units in states 24 and 25 by stat 3, and units in states 22 and
     * 26 by stat 2. A unit that scores higher discards the pet candidate. Strict comparison keeps
     * the earlier of equal scores.
     */
    private void seekBestTarget() {
        int bestScore = 100;
        Pet targetPet = null;

        // Check other pets as attraction targets
        for (int petIndex = 0; petIndex < ActorList.instance.size(); petIndex++) {
            Pet otherPet = ActorList.instance.get(petIndex);
            // Self, paired, obeying and off-map pets are skipped. The score uses this pet's own
            // stat 1, so among pets only distance matters.
            if (otherPet != this && !otherPet.hasPartner && !otherPet.obeying && otherPet.mode == 0) {
                int distance = chebyshevDistance(tileX, tileY, otherPet.tileX, otherPet.tileY);
                int score = scoreTarget(distance, stats[1]);
                if (score > bestScore) {
                    bestScore = score;
                    targetPet = otherPet;
                }
            }
        }

        // Scan world units
        int unitCount = ActorList.facade.getActorCount();
        Actor bestObject = null;
        Actor[] units = ActorList.facade.getActors();

        for (int unitIndex = 0; unitIndex < unitCount; unitIndex++) {
            Actor unit = units[unitIndex];
            // Pinned actors, such as one being carried, are not targeted.
            if (unit.pinned) continue;

            int distance = chebyshevDistance(tileX, tileY, unit.tileX, unit.tileY);
            int statIndex = -1;

            switch (unit.state) {
                case 24:
                case 25:
                    statIndex = 3;
                    break;
                case 22:
                case 26:
                    statIndex = 2;
                    break;
            }

            if (statIndex >= 0) {
                int score = scoreTarget(distance, stats[statIndex]);
                if (score > bestScore) {
                    bestScore = score;
                    bestObject = unit;
                    targetPet = null;
                }
            }
        }

        if (targetPet != null) {
            follow(targetPet);
            return;
        }

        if (bestObject != null) {
            goToObject(bestObject);
            return;
        }

        // Wander randomly
        dirX = lastDirX;
        dirY = lastDirY;

        if (RenderUtil.randomUpTo(10) == 0) {
            stepDir *= -1;
        }

        int maxRetries = 10;
        int retryCount = 0;
        do {
            // The counter hits 10 on the tenth pass, so at most nine headings are tried before the
            // pet gives up with no goal.
            if (++retryCount == maxRetries) {
                clearTargets();
                return;
            }
            rotateDir(stepDir);
            int maxDistance = 3;
            int nextX = RenderUtil.randomUpTo(maxDistance) * dirX + tileX;
            int nextY = RenderUtil.randomUpTo(maxDistance) * dirY + tileY;

            if (nextX >= 0 && nextY >= 0 &&
                    nextX < GameSession.levelCache.getCachedLevel().mapWidth &&
                    nextY < GameSession.levelCache.getCachedLevel().mapHeight) {
                setGoal(nextX, nextY);
            }
        } while (!ActorList.facade.isPassable(goalX, goalY, 0, false));
    }

    /**
     * Stats stay within 0 to 1024. When stat 3 or 4 hits the top while the matching illness
     * (1 or 2) is set, stat 5 is raised and the illness is cleared. Only changes larger than
     * 10 either way are flagged as changed.
     */
    private void changeStat(int stat, int delta) {
        stats[stat] += delta;
        if (stats[stat] < 0) {
            stats[stat] = 0;
        }

        if (stats[stat] > 1024) {
            stats[stat] = 1024;
            if (stat == 3 && illness == 1 || stat == 4 && illness == 2) {
                changeStat(5, 512);
                setIllness(-1);
            }
        }

        if (delta < -10 || delta > 10) {
            markStatChanged(stat);
        }

    }

    /**
     * decayStats clears the dirty flag at its next tick, and the changed flag only on the tick
     * after that.
     */
    public void markStatChanged(int statIndex) {
        statChanged[statIndex] = true;
        statDirty[statIndex] = true;
    }

    /**
     * Runs once per 1024 time units from update. It updates the change flags, drains stats 1 to 4
     * by their growth rates and eases stat 0 toward the average of stats 1 and 2.
     */
    public void decayStats() {
        // Reset changed flags for non-dirty stats
        for (int statIndex = 0; statIndex < 7; statIndex++) {
            if (!statDirty[statIndex]) {
                statChanged[statIndex] = false;
            }
            statDirty[statIndex] = false;
        }

        // Apply decay to individual stats
        for (int statIndex = 1; statIndex <= 4; statIndex++) {
            // Growth 512 removes 1024 units, one point per tick. For stat 3 the amount is
            // quartered to 256, one point every four ticks.
            int totalDecay = this.statGrowth[statIndex] + 512;
            if (statIndex == 3) {
                totalDecay >>= 2;
            }

            this.statAccumulator[statIndex] -= totalDecay;

            // Large rates can cost several points in one tick. Growth 1536 removes 2048 units and
            // takes two points.
            while (this.statAccumulator[statIndex] < 0) {
                this.stats[statIndex]--;
                this.statAccumulator[statIndex] += 1024;
            }

            // A stat at 0 is marked again at every tick, so it stays flagged as changed while
            // empty.
            if (this.stats[statIndex] <= 0) {
                this.stats[statIndex] = 0;
                this.markStatChanged(statIndex);
                // When stat 3 or 4 runs out, stat 5 also falls one point per tick. At 512 or
                // below, the illness records which of the two caused it.
                int healthStat = (statIndex == 3 || statIndex == 4) ? 5 : 0;
                if (healthStat == 5) {
                    this.markStatChanged(healthStat);
                    this.stats[healthStat]--;
                    if (this.stats[5] <= 0) {
                        this.stats[5] = 0;
                    }
                    if (this.stats[5] <= 512 && this.illness < 0) {
                        setIllness(statIndex == 3 ? 1 : 2);
                    }
                }
            }
        }

        // Move stat 0 one step toward the average of stats 1 and 2
        int stat2 = this.stats[2];
        int stat1 = this.stats[1];
        int difference = (stat2 + stat1 >> 1) - this.stats[0];

        int adjustment = difference < 0 ? -1 : (difference > 0 ? 1 : 0);
        // The ±2 change is too small for changeStat to flag. Stat 0 reaching 0 is therefore marked
        // here. With stats 1 and 2 at 400 and 600 and stat 0 at 510, stat 0 becomes 508.
        this.changeStat(0, adjustment * 2);
        if (this.stats[0] == 0) {
            this.markStatChanged(0);
        }
    }

    /**
     * Any horizontal component decides the facing: 1 for positive dirX, 3 for negative. Pure
     * vertical movement gives 0 for positive dirY and 2 otherwise, including no movement.
     */
    private void faceMovement() {
        if (dirX == 0) {
            if (dirY > 0) {
                sprite.facing = 0;
            } else {
                sprite.facing = 2;
            }
        } else if (dirX > 0) {
            sprite.facing = 1;
        } else {
            sprite.facing = 3;
        }

        sprite.pose = sprite.facing;
    }

    public void stepTowardGoal() {
        // When following, there is a 1 in 100 chance that both partners stop fleeing. Within 6
        // tiles there is a 1 in 15 chance that they swap fleeing. A fleeing pet moves away by mirroring
        // its position through the partner, for example tile 5 with the partner at 3 gives a goal
        // of 7. Otherwise it aims for a tile beside the partner.
        if (partner != null) {
            // Distance is measured from the partner, and it controls whether fleeing can swap
            // below.
            int dist = chebyshevDistance(partner.tileX, partner.tileY, tileX, tileY);
            boolean flipPosition = false;
            if (RenderUtil.randomUpTo(100) == 0) {
                fleeing = false;
                partner.fleeing = false;
            }

            if (dist > 6) {
                flipPosition = false;
            } else {
                if (RenderUtil.randomUpTo(15) == 0) {
                    boolean wasFleeing = fleeing;
                    fleeing = partner.fleeing;
                    partner.fleeing = wasFleeing;
                }

                flipPosition = fleeing;
            }

            if (flipPosition) {
                goalX = tileX * 2 - partner.tileX;
                goalY = tileY * 2 - partner.tileY;
                partner.changeStat(2, 1);
                changeStat(2, 5);
            } else {
                goalX = partner.tileX;
                goalY = partner.tileY;
                if (tileX > goalX) {
                    goalX++;
                } else if (tileX < goalX) {
                    goalX--;
                } else if (tileY > goalY) {
                    // When the pet shares a column with the partner, only goalX is offset, so the
                    // pet aims for a diagonal neighbour.
                    goalX++;
                } else {
                    goalX--;
                }
            }
        }

        // The direction is the sign of the difference, so each step moves one tile. At (2,5) with
        // goal (6,3) it is (1,-1).
        dirX = goalX - tileX;
        dirY = goalY - tileY;
        dirX = dirX < 0 ? -1 : (dirX > 0 ? 1 : 0);
        dirY = dirY < 0 ? -1 : (dirY > 0 ? 1 : 0);
        if (dirX != 0 || dirY != 0) {
            // Saved before findFreeStep, so wandering later resumes the intended heading rather
            // than the detour.
            lastDirX = dirX;
            lastDirY = dirY;
            // Only mode 0 checks passability. Other modes walk straight toward the goal.
            if (mode == 0) {
                findFreeStep();
            }

            faceMovement();
            // Speed is refreshed for each step. Stats 0, 5 and 4 at 1024, 1024 and 512 give 512 +
            // 1280 = 1792. animSpeed then becomes 1792*50>>10 = 87.
            speed = 512 + (stats[0] + stats[5] + stats[4] >> 1);
            actionLeft = 1 << 20;
            sprite.animSpeed = speed * 50 >> 10;
            // The tile is claimed at the start of the step. The drawn position lags behind it
            // through actionLeft, as in update.
            setTile(tileX + dirX, tileY + dirY);
            bobbing = false;
        }
    }

    /**
     * Handles arrival. A partner leads to socializing and an item to handleItem. Otherwise a state
     * 26 object is picked up or an obeying pet acknowledges, and then targets are cleared. obeying
     * is dropped in every case.
     */
    private void idleBehavior() {
        sprite.facing = 0;
        actionLeft = 0;
        if (partner != null) {
            socializeWithPartner();
        } else if (targetItem != null) {
            handleItem();
        } else {
            if (targetObject != null && targetObject.state == 26) {
                int carryActivity = 8;
                // Picking up adds 100 to stat 2. Pinning keeps other pets from targeting the
                // carried actor.
                changeStat(2, 100);
                carriedObject = targetObject;
                carriedObject.pinned = true;
                setActivity(carryActivity);
            } else if (obeying) {
                setActivity(1);
            }

            clearTargets();
        }

        obeying = false;
    }

    public boolean isGoingToBed() {
        return targetItem != null && targetItem.type == 24;
    }

    /**
     * The first arrival at an item that is not fixed fixes it, adds its frame value to stat 0 and
     * plays 12. Later arrivals use the item (11 for type 31, otherwise 10), watch it (21), or
     * sleep on a type 24 bed.
     */
    private void handleItem() {
        int activity = 1;
        if (targetItem != null && !targetItem.isFixed) {
            targetItem.isFixed = true;
            changeStat(0, targetItem.getFrameValue());
            setActivity(12);
        } else {
            if (targetItem.isAction && !watchOnly) {
                activity = targetItem.type == 31 ? 11 : 10;
            } else {
                activity = 21;
            }

            // A bed overrides watchOnly: the pet sleeps, adds the bed's frame value to stat 4 and
            // becomes busy. clearTargets on a full stat 4 drops busy again.
            if (targetItem.type == 24) {
                activity = 23;
                changeStat(4, targetItem.getFrameValue());
                busy = true;
                // A full stat 4 ends the sleep early. Otherwise the pet keeps it up for 5 step
                // lengths.
                if (stats[4] == 1024) {
                    clearTargets();
                    activity = 27;
                } else {
                    // Only the player pet notifies the engine while it sleeps on the bed.
                    if (sprite.state == 23 && this == GameSession.level.currentPet) {
                        ActorList.facade.spawnParticles(35, 1, this, null);
                    }

                    actionLeft = 5 << 20;
                }
            } else {
                changeStat(2, 50);
            }

            // A pet already asleep is not handed activity 23 again, so the sleep animation
            // continues.
            if (sprite.state != 23 || activity != 23) {
                setActivity(activity);
            }

        }
    }

    /**
     * Each visit adds 50 affinity, capped at 1024. At the cap the pair can breed if more than
     * 3600000 ms have passed since the slot's last use. Both pets also need stats 0 and 5 above
     * 500 and age 0, and there must be fewer than 4 pets.
     */
    private void socializeWithPartner() {
        int activity = 1;
        SlotPool.Slot friendship = friendships.getSlot(partner);
        int affinity = friendship.priority + 50;
        friendship.priority = affinity;
        if (affinity >= 1024) {
            friendship.priority = 1024;
            ActorList.facade.spawnParticles(36, 0, this, partner);
            if (lastUpdateTime > friendship.lastUsed + 3600000L) {
                int threshold = 500;
                if (stats[0] > threshold && stats[5] > threshold && partner.stats[0] > threshold && partner.stats[5] > threshold && sprite.age == 0 && partner.sprite.age == 0 && ActorList.instance.size() < 4) {
                    friendship.lastUsed = lastUpdateTime;
                    // Both pets' slots record the time, so the cooldown is the same from either
                    // side.
                    partner.friendships.getSlot(this).lastUsed = lastUpdateTime;
                    ActorList.facade.startBreeding(this, partner);
                }
            }
        }

        // Each visit adds 50 to stat 1. Once it is full, both pets drop their targets and the
        // pairing ends. Otherwise they spend two step lengths on a random social activity.
        changeStat(1, 50);
        if (stats[1] == 1024) {
            partner.clearTargets();
            clearTargets();
        } else {
            actionLeft = 2 << 20;
            switch(RenderUtil.randomUpTo(7)) {
                case 0:
                    activity = 4;
                    break;
                case 1:
                    activity = 16;
                    break;
                case 2:
                    activity = 11;
                    break;
                case 3:
                    activity = 1;
                    break;
                case 4:
                    activity = 10;
                    break;
                case 5:
                    activity = 15;
                    break;
                case 6:
                    activity = 24;
                    break;
                case 7:
                    activity = 26;
            }
        }

        setActivity(activity);
        // The partner may have been cleared just above. If it remains, the pet turns toward it and
        // randomly shows side or front pose.
        if (partner != null) {
            sprite.facing = partner.tileX > tileX ? 1 : 3;
            sprite.pose = RenderUtil.randomUpTo(2) == 0 ? sprite.facing : 0;
        }

    }

    /**
     * A diagonal needs its target cell free and at least one of the two orthogonal cells free.
     * With only one free, the move is cut to that axis. Direction (1,1) with only the right free
     * becomes (1,0).
     */
    private boolean canMoveDirection() {
        if (!ActorList.facade.isPassable(tileX + dirX, tileY + dirY, mode, false)) {
            return false;
        } else {
            if (dirX != 0 && dirY != 0) {
                boolean horizontalFree = ActorList.facade.isPassable(tileX + dirX, tileY, mode, false);
                boolean verticalFree = ActorList.facade.isPassable(tileX, tileY + dirY, mode, false);
                if (!horizontalFree && !verticalFree) {
                    return false;
                }

                if (horizontalFree && verticalFree) {
                    return true;
                }

                if (horizontalFree) {
                    dirY = 0;
                } else {
                    dirX = 0;
                }
            }

            return true;
        }
    }

    /**
     * Moves the direction one eighth around the eight neighbours. With rotation 1 it runs (0,1),
     * (-1,1), (-1,0), (-1,-1), (0,-1), (1,-1), (1,0), (1,1) and back. (0,0) is left unchanged.
     */
    private void rotateDir(int rotation) {
        if (dirX == -rotation && dirY != -1) {
            --dirY;
        } else if (dirY == 1) {
            dirX -= rotation;
        } else if (dirX == rotation) {
            ++dirY;
        } else if (dirY == -1) {
            dirX += rotation;
        }

    }

    /**
     * Alternates sides with growing turns. It tests offsets 0, +1, -1, +2, -2, +3 and -3 eighths
     * from the wanted heading. The opposite heading is never tested, and when nothing fits the
     * direction becomes zero.
     */
    public void findFreeStep() {
        int turns = 1;
        int rotation = 1;

        while(!canMoveDirection()) {
            for(int i = 0; i < turns; ++i) {
                rotateDir(rotation);
            }

            ++turns;
            rotation = -rotation;
            if (turns >= 8) {
                dirY = 0;
                dirX = 0;
                return;
            }
        }

    }

    /**
     * Starts 8 pixels right of the house centre and places the pet in mode 0 on the free cell that
     * MapLayer returns.
     */
    public void placeBesideHouse() {
        Vec2 positionVec = new Vec2(house.getCenterX() + 8, house.getCenterY());
        GameSession.levelCache.getCachedLevel();
        Vec2 freeCell = MapLayer.findFreeCell(positionVec, 0);
        teleportTo(0, freeCell.posX, freeCell.posY);
    }

    /**
     * Leaving mode 0 frees both cells the pet held and drops any carried actor. The state is reset
     * to -1 and dirty, so the next update decides again in the new mode.
     */
    public void setMode(int newMode) {
        // On screen 17 while GameScreen.flipped is set, overlay editing restarts at slot 0.
        // Otherwise overlay -9999 is passed.
        if (ActorList.facade.getScreenId() == 17 && GameScreen.flipped) {
            editedItemType = 0;
            this.sprite.setOverlay(editedItemType);
        } else {
            this.sprite.setOverlay(-9999);
        }

        if (mode == 0) {
            ActorList.facade.setCollision(prevX, prevY, false);
            ActorList.facade.setCollision(tileX, tileY, false);
            releaseCarried();
        }

        dirX = dirY = 0;
        mode = newMode;
        clearTargets();
        sprite.state = -1;
        sprite.stateDirty = true;
    }

    /**
     * Centres the sprite horizontally. rawWidth 240 with width 32 gives startX 104. The pixel
     * start is written back after teleportTo, so the drawn spot is not snapped to a tile.
     */
    public void initSize(int newMode, int offsetY) {
        scale = MapLayer.tileSizes[newMode];
        width = spriteSizes[newMode][0] * scale;
        height = spriteSizes[newMode][1] * scale;
        int startX = (GameView.rawWidth >> 1) - (width >> 1);
        int startY = (GameView.rawHeight >> 1) + (height >> 1) - scale - GameView.panelY + offsetY;
        teleportTo(newMode, startX, startY);
        screenX = startX;
        screenY = startY;
        screenBaseY = startY;
    }

    public void teleportTo(int newMode, int posX, int posY) {
        // A pet already in mode 1 is not moved by another mode 1 teleport.
        if (mode == 1 && newMode == mode) {
            return;
        }

        setMode(newMode);
        scale = MapLayer.tileSizes[newMode];
        // The second call makes prevX/prevY equal to the new tile, so in mode 0 only the new cell
        // stays blocked and the cell the pet came from is freed.
        setTile(posX / scale, posY / scale);
        setTile(posX / scale, posY / scale);
        screenX = tileX * scale;
        screenY = mode != 1 && mode != 5 ? tileY * scale : posY;
        screenBaseY = screenY;
        width = spriteSizes[newMode][0] * scale;
        height = spriteSizes[newMode][1] * scale;
    }

    /**
     * Passes with a chance of about stat 6 out of 1024. At 512 that is about half the time.
     */
    public boolean rollSuccess() {
        return RenderUtil.randomUpTo(1024) < stats[6];
    }

    /**
     * Works only on map 0. On success the pet walks to the tile under the given pixel, marked as
     * obeying with activity 18. On failure it plays 19 in place.
     */
    public void sendTo(int x, int y) {
        if (ActorList.facade.getMapIndex() != 0) {
            return;
        }

        if (!rollSuccess()) {
            setActivity(19);
        } else {
            setGoal(x / scale, y / scale);
            obeying = true;
            setActivity(18);
        }

    }

    public int distanceTo(int x, int y) {
        // Distance from the sprite's centre to the point, using RenderUtil.distance on the two
        // offsets.
        return Math.abs(RenderUtil.distance(screenX + (width >> 1) - x, screenY + (height >> 1) - y));
    }

    public boolean isOnScreen(int margin) {
        // Checks the sprite's home point, which paint sets, so the result reflects the last paint.
        // A positive margin shrinks the accepted area.
        int halfWidth = width >> 1;
        return this.sprite.homeX >= -halfWidth + margin
                && this.sprite.homeX <= GameView.viewWidth + halfWidth - margin
                && this.sprite.homeY >= margin
                && this.sprite.homeY <= this.height + GameView.playHeight - margin;
    }

    public void paint(Graphics g, int offsetX, int offsetY) {
        if (sprite == null) {
            return;
        }

        this.sprite.homeX = getPaintX(offsetX);
        this.sprite.homeY = getPaintY(offsetY);
        // Sprites under 50 pixels tall ask for half-scale frames, and the bubble radius below
        // follows the same choice.
        this.sprite.wantHalfScale = this.height < 50;
        // States 18 and 19 draw a filled circle with an inner circle 2 pixels smaller at screen
        // centre, with the pet's frame on top. This happens even when the pet itself is off
        // screen.
        if (this.sprite.state == 18 || sprite.state == 19) {
            int centerX = GameView.rawWidth >> 1;
            int centerY = (GameView.rawHeight >> 1) - this.height;
            int radius = this.sprite.wantHalfScale ? 16 : 32;
            g.setColor(88, 11, 175);
            g.fillArc(centerX - radius, centerY - radius, radius << 1, radius << 1, 0, 360);
            g.setColor(137, 25, 255);
            radius -= 2;
            g.fillArc(centerX - radius, centerY - radius, radius << 1, radius << 1, 0, 360);
            g.setColor(0, 0, 0);
            this.sprite.drawFrame(g, centerX, centerY - radius, false);
        }

        if (!isOnScreen(0)) {
            return;
        }

        sprite.drawDefault(g);
    }

    /**
     * Every pet except the current one gets a selector box 4 pixels wider on each side. The name
     * is drawn for all pets.
     */
    public void paintSelected(Graphics g, int offsetX, int offsetY, boolean highlighted) {
        if (this != GameSession.level.currentPet) {
            GameSession.level.selector.drawBlock(g, this.screenX + offsetX - 4, this.screenBaseY + offsetY - this.height + this.scale, this.width + 8, this.height, highlighted, false, false, false);
        }

        paintName(g, offsetX, offsetY);
    }

    public void paintName(Graphics g, int offsetX, int offsetY) {
        if (name == null) {
            return;
        }

        offsetX += this.screenX + (this.width >> 1);
        // screenY is the pet's bottom tile row, so screenY - height + scale is the sprite's top
        // edge.
        int top = offsetY + this.screenY - this.height + this.scale;
        nameFont.drawTooltip(g, name, offsetX, top - 4, top + this.height + 16, mode != 0);
    }

    /**
     * Drawn only when there is more than one pet. The bar is a fixed 16 by 3 box with an outline,
     * and no stat changes its size.
     */
    public void paintHealthBar(Graphics g, int offsetX, int offsetY) {
        if (ActorList.instance.size() == 1) {
            return;
        }

        offsetX += this.screenX + (this.width >> 1);
        int barY = offsetY + this.screenY + this.scale + 4;
        g.setColor(16742263);
        g.fillRect(offsetX - 8, barY, 16, 3);
        g.setColor(0);
        g.drawRect(offsetX - 8, barY, 16, 3);
    }

    public void paintSelection(Graphics g, int offsetX, int offsetY) {
        if (DeviceConfig.variant == DeviceConfig.altVariant) {
        }

        // A goal marker appears only with a goal. It also needs an obeying pet unless the device
        // variant equals altVariant.
        if (!hasGoal) {
            return;
        }

        if (!obeying && DeviceConfig.variant != DeviceConfig.altVariant) {
            return;
        }

        g.setColor(0);
        paintMarker(g, offsetX, offsetY, goalX, goalY);
    }

    /**
     * Converts the goal cell to its pixel centre and draws a 16 by 16 region of the first actor
     * image, from source y 160, with its corner 4 pixels up and left of that centre.
     */
    private void paintMarker(Graphics g, int offsetX, int offsetY, int cellX, int cellY) {
        int half = this.scale >> 1;
        offsetX = offsetX + cellX * this.scale + half;
        offsetY = offsetY + cellY * this.scale + half;
        g.drawRegion(Actor.images[0], 0, 160, 16, 16, Sprite.TRANS_NONE, offsetX - 4, offsetY - 4, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Inclusive rectangle test against the sprite's box, whose top is screenY - height + scale.
     */
    public boolean overlaps(int left, int top, int right, int bottom) {
        int spriteTop = this.screenY - this.height + this.scale;
        return this.screenX + this.width >= left && this.screenX <= right
                && spriteTop + this.height >= top && spriteTop <= bottom;
    }

    public int getCenterX() {
        return this.screenX + (this.width >> 1);
    }

    public int getCenterY() {
        return this.screenY - this.height + (this.height >> 1) + this.scale;
    }

    public int getLayer() {
        return 0;
    }

    /**
     * The current pet offers no command. Every other pet offers the select command.
     */
    public Command getCommand() {
        return this == GameSession.level.currentPet ? null : CommandBar.selectAltCommand;
    }

    public boolean isActive() {
        return true;
    }

    public void activate() {
        ActorList.facade.setTarget(this);
    }

    public int getPaintX(int offset) {
        return this.screenX + (this.width >> 1) + offset;
    }

    /**
     * Bottom edge of the drawing. It uses screenBaseY, so the bob lift raises the sprite.
     */
    public int getPaintY(int offset) {
        return this.screenBaseY + this.scale + offset;
    }

    /**
     * Counts item definitions that pass slotAvailable for the same range that events 3 and 4 cycle
     * through.
     */
    public int countMatchingSlots(int minValue, int maxValue) {
        int count = 0;

        for(int slotIndex = 0; slotIndex < GameUtil.itemDefCount; ++slotIndex) {
            if (slotAvailable(slotIndex, minValue, maxValue)) {
                count++;
            }
        }

        return count;
    }

    public int getPartPrice() {
        return this.sprite.currentPart == null ? 0 : this.sprite.currentPart.price;
    }

    public String getPartName() {
        return this.sprite.currentPart == null ? "" : this.sprite.currentPart.description;
    }

    public boolean hasPart() {
        return this.sprite.currentPart != null;
    }

    public boolean isFull() {
        return this.sprite.isSwapped();
    }

    /**
     * Reads fields in exactly the order save writes them. A change to one method must be made in
     * the other. setIllness also pushes the illness to the sprite.
     */
    public void load(DataInputStream dataInputStream) throws Exception {
        this.behavior.readFrom(dataInputStream);
        this.sprite.load(dataInputStream);
        this.name = dataInputStream.readUTF();
        // Called right after the name is read so the house's label uses the loaded name.
        this.house.buildName();

        for(int i = 0; i < 7; ++i) {
            this.stats[i] = dataInputStream.readShort();
        }

        this.busy = dataInputStream.readBoolean();
        this.mode = dataInputStream.readInt();
        this.screenX = dataInputStream.readInt();
        this.screenY = dataInputStream.readInt();
        this.screenBaseY = dataInputStream.readInt();
        this.pooCountdown = dataInputStream.readInt();
        this.prevX = dataInputStream.readInt();
        this.prevY = dataInputStream.readInt();
        this.tileX = dataInputStream.readInt();
        this.tileY = dataInputStream.readInt();
        this.width = dataInputStream.readInt();
        this.height = dataInputStream.readInt();
        this.scale = dataInputStream.readInt();
        setIllness(dataInputStream.readInt());
        this.ageTimer = dataInputStream.readInt();

        for(int i = 1; i <= 4; ++i) {
            this.statGrowth[i] = dataInputStream.readInt();
        }

        // A length of 0 or less reads no bytes and leaves extraData as it was.
        int extraLength = dataInputStream.readInt();
        if (extraLength > 0) {
            this.extraData = new byte[extraLength];

            for(int i = 0; i < extraLength; ++i) {
                this.extraData[i] = dataInputStream.readByte();
            }
        }

    }

    /**
     * Pet fields come first, then the house, matching saveAll.
     */
    public void loadAll(DataInputStream dataInputStream) throws Exception {
        this.load(dataInputStream);
        this.house.load(dataInputStream);
    }

    public void saveAll(DataOutputStream dataOutputStream) throws Exception {
        this.save(dataOutputStream);
        this.house.save(dataOutputStream);
    }

    /**
     * Stats are written as shorts, which holds 0..1024. The field order here is the format that
     * load expects.
     */
    public void save(DataOutputStream dataOutputStream) throws Exception {
        this.behavior.writeTo(dataOutputStream);
        this.sprite.save(dataOutputStream);
        dataOutputStream.writeUTF(this.name);

        for(int i = 0; i < 7; ++i) {
            dataOutputStream.writeShort(this.stats[i]);
        }

        dataOutputStream.writeBoolean(this.busy);
        dataOutputStream.writeInt(this.mode);
        dataOutputStream.writeInt(this.screenX);
        dataOutputStream.writeInt(this.screenY);
        dataOutputStream.writeInt(this.screenBaseY);
        dataOutputStream.writeInt(this.pooCountdown);
        dataOutputStream.writeInt(this.prevX);
        dataOutputStream.writeInt(this.prevY);
        dataOutputStream.writeInt(this.tileX);
        dataOutputStream.writeInt(this.tileY);
        dataOutputStream.writeInt(this.width);
        dataOutputStream.writeInt(this.height);
        dataOutputStream.writeInt(this.scale);
        dataOutputStream.writeInt(this.illness);
        dataOutputStream.writeInt(this.ageTimer);

        for(int i = 1; i <= 4; ++i) {
            dataOutputStream.writeInt(this.statGrowth[i]);
        }

        // null and an empty array both write length 0.
        if (this.extraData != null) {
            dataOutputStream.writeInt(this.extraData.length);

            for(int i = 0; i < this.extraData.length; ++i) {
                dataOutputStream.writeByte(this.extraData[i]);
            }
        } else {
            dataOutputStream.writeInt(0);
        }

    }

    /**
     * With minValue 0 or more, a slot matches when its first value lies in [minValue, maxValue]
     * and the part is not yet equipped. A negative minValue matches only equipped parts, as event
     * 6 uses.
     */
    public boolean slotAvailable(int slot, int minValue, int maxValue) {
        int slotValue = GameUtil.itemDefs[slot].values[0];
        Athlete equipped = this.sprite.findPartById(slot);
        if (minValue >= 0) {
            if (slotValue < minValue || slotValue > maxValue) {
                return false;
            }

            if (equipped != null) {
                return false;
            }
        } else if (equipped == null) {
            return false;
        }

        return true;
    }

    /**
     * Dispatches item, menu and command events by number. Item and actor may be null only for
     * events that do not read them. arg and value are event-specific.
     */
    public void handleEvent(int event, Block item, Actor actor, int arg, int value) {
        switch(event) {
            // Event 0 walks to a given actor. Without one, type 13 items take effect at once, type
            // 27 plays 12, and other items are walked to unless busy. Walked-to items are unfixed,
            // so handleItem's first-arrival bonus runs again.
            case 0:
                if (actor != null) {
                    goToObject(actor);
                } else {
                    switch(item.type) {
                        case 13:
                            setActivity(9);
                            int index = item.getFrame();
                            // Frames 3 to 5 cure an illness whose number equals the frame minus 3,
                            // or any illness when stat 5 is above 512. Frame 4 cures illness 1.
                            if (index >= 3 && index <= 5 && (illness == index - 3 || stats[5] > 512)) {
                                changeStat(5, 1024);
                                setIllness(-1);
                            }

                            switch(index) {
                                // Frame 0 is a full cure and also tops up stats 4 and 3. Frame 1
                                // ages the friendship slots. Frame 2 raises stats 0, 2 and 1.
                                case 0:
                                    changeStat(5, 1024);
                                    changeStat(4, 256);
                                    changeStat(3, 256);
                                    setIllness(-1);
                                    break;
                                case 1:
                                    friendships.ageSlots();
                                    break;
                                case 2:
                                    changeStat(0, 512);
                                    changeStat(2, 256);
                                    changeStat(1, 256);
                                    break;
                                case 3:
                                default:
                                    break;
                                case 4:
                                    changeStat(3, 256);
                                    break;
                                case 5:
                                    changeStat(4, 256);
                            }
                            break;
                        case 27:
                            setActivity(12);
                            break;
                        default:
                            if (!busy) {
                                goToItem(item);
                                item.isFixed = false;
                            }
                    }
                }
                break;
            case 1:
                item.playEffect();
                break;
            case 2:
                // On a bed while busy, event 2 wakes the pet. On other items except type 22 it
                // needs rollSuccess and only watches. A bed still leads to sleep, because
                // handleItem checks type 24 first.
                if (item.type == 24 && busy) {
                    busy = false;
                    clearTargets();
                    setActivity(27);
                } else if (item.type != 22 && !busy) {
                    if (rollSuccess()) {
                        goToItem(item);
                        watchOnly = true;
                        if (item.type == 24) {
                            setActivity(18);
                        }
                    } else if (item.type == 24) {
                        setActivity(19);
                    }
                }
                break;
            case 3:
            // Event 4 steps forward and event 3 backward from scanIndex, wrapping around all item
            // definitions. The index moves before each test and one lap at most is checked, so the
            // current index is tested last.
            case 4: {
                boolean found = false;
                int checked = 0;

                while(true) {
                    if (event == 4) {
                        ++scanIndex;
                        if (scanIndex >= GameUtil.itemDefCount) {
                            scanIndex = 0;
                        }
                    } else {
                        --scanIndex;
                        if (scanIndex < 0) {
                            scanIndex = GameUtil.itemDefCount - 1;
                        }
                    }

                    if (checked >= GameUtil.itemDefCount) {
                        break;
                    }

                    ++checked;
                    if (slotAvailable(scanIndex, arg, value)) {
                        found = true;
                        break;
                    }
                }

                if (found) {
                    // Reuses the equipped part with that id when there is one, otherwise creates a
                    // new one, and makes it the current part.
                    Athlete slotItem = sprite.findPartById(scanIndex);
                    if (slotItem == null) {
                        slotItem = new Athlete(scanIndex);
                    }

                    sprite.setPart(slotItem);
                }
                break;
            }
            case 5:
                // Storing a part not already held adds its price to stat 0.
                if (!sprite.containsCurrentPart()) {
                    changeStat(0, sprite.currentPart.price);
                }

                sprite.storePart();
                break;
            case 6:
                sprite.clearPrevPart();
                // After clearing the previous part, the cursor steps forward to the next equipped
                // part (range -1).
                handleEvent(4, null, null, -1, -1);
                break;
            case 7:
                sprite.removePart();
                break;
            case 8:
                switch(arg) {
                    case 5:
                        moveBias = value;
                        // Marks a non-walking pet dirty so update makes it choose again with the
                        // new bias.
                        if (sprite.state != 0) {
                            sprite.stateDirty = true;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Same obedience roll as sendTo, but the goal is an actor instead of a tile.
            case 10:
                if (!rollSuccess()) {
                    setActivity(19);
                } else {
                    goToObject(actor);
                    obeying = true;
                    setActivity(18);
                }
                break;
            case 11:
                // A nonzero value always plays the reaction. A zero value plays it only on a
                // random roll, silenced. muteSound is restored before returning.
                if (value != 0 || RenderUtil.randomUpTo(1) != 0) {
                    muteSound = value == 0;
                    switch(arg) {
                        case -1:
                            setActivity(13);
                            break;
                        case 0:
                        default:
                            setActivity(12);
                            break;
                        case 1:
                            setActivity(4);
                            break;
                        case 2:
                            setActivity(11);
                    }

                    muteSound = false;
                }
                break;
            case 12: {
                ActorList.facade.spawnParticles(37, 9, this, null);
                int kind = sprite.charIndex;
                // The old sprite's images are released before it is replaced. applySprite then
                // reloads the label and growth rates for the new species.
                sprite.clearImages();
                // Species cycle with wraparound from defsCount-1 back to 0.
                if (--kind < 0) {
                    kind = GameUtil.defsCount - 1;
                }

                sprite = new GameUtil(kind);
                applySprite();
                break;
            }
            case 13: {
                ActorList.facade.spawnParticles(37, 9, this, null);
                int kind = sprite.charIndex;
                sprite.clearImages();
                // Species cycle forward with wraparound from defsCount-1 back to 0.
                if (++kind == GameUtil.defsCount) {
                    kind = 0;
                }

                sprite = new GameUtil(kind);
                applySprite();
                break;
            }
            case 14:
                // Centres the pet on the actor horizontally. The bottom row is set one tile above
                // the actor's centre.
                screenX = actor.getCenterX() - (width >> 1);
                screenY = actor.getCenterY() - scale;
                screenBaseY = screenY;
                break;
            case 17:
                changeStat(0, 100);
                break;
            case 18:
            case 19: {
                // With defsCount 4, slot 3 stepping forward reaches 4, skips to 5, and wraps to 0
                // on the next step.
                int step = event == 19 ? 1 : -1;
                editedItemType += step;
                // Item type 4 is skipped when there are 4 or fewer kinds. The index wraps within 0 to
                // 5.
                if (editedItemType == 4 && GameUtil.defsCount <= 4) {
                    editedItemType += step;
                }

                if (editedItemType >= 6) {
                    editedItemType -= 6;
                }

                if (editedItemType < 0) {
                    editedItemType += 6;
                }

                sprite.setOverlay(editedItemType);
                break;
            }
            case 20:
            case 21: {
                int step = event == 21 ? 1 : -1;
                // Slot 4 moves four kinds per press. Kind 8 with step +1 and defsCount 10 gives
                // 12, which wraps to 2.
                int newKind = sprite.getItemIndex(editedItemType) + step;
                if (editedItemType == 4) {
                    newKind += step * 3;
                }

                if (newKind >= GameUtil.defsCount) {
                    newKind -= GameUtil.defsCount;
                }

                if (newKind < 0) {
                    newKind += GameUtil.defsCount;
                }

                sprite.setItem(editedItemType, newKind);
                break;
            }
            default:
                break;
        }

    }

    public int[] getUsedIds() {
        return this.sprite.collectUsedIds();
    }

    /**
     * Shows the species' first label, unlike the name the player sets.
     */
    public String getDisplayName() {
        return GameUtil.defsList[this.sprite.charIndex].labels[0];
    }
}
