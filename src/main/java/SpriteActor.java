/*
 * Runs an actor that turns toward an enemy without walking and fires missiles, using states held
 * in props[3]. State 0 turns and rolls to fire, state 2 fires once and then rests, state 3 slides
 * after a heavy hit, state 4 plays timed death effects and state 5 ends. takeHit sets the slide
 * length and heading, and stats[2] counts down the slide steps in states 3, 4 and 5. setFrame
 * reads stateFrames by state and facing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SpriteActor
        extends Actor {
    /**
     * Indexed by state and facing direction; rows 1 and 6 are empty, and update has no handler for
     * either state.
     */
    private static final byte stateFrames[][] =
            {{0, 0, 0, 0, 0, 0, 0, 0}, new byte[0], {2, 3, 4, 5, 6, 7, 8, 9}, {0, 0, 0, 0, 0, 0, 0, 0},
                    {10, 10, 10, 10, 10, 10, 10, 10}, {10, 10, 10, 10, 10, 10, 10, 10}, new byte[0]};
    /**
     * Ticks left before approachState may fire again, set from stats[14] after a shot; turning
     * still goes on during this wait.
     */
    private int restTimer;
    /**
     * Enemy fixed when approachState decides to fire; dashState aims at its position and then
     * clears it.
     */
    public Actor target;
    /**
     * Indices of wave entries already spawned in state 4, stored as strings so that
     * Vector.contains can match them by equals.
     */
    public Vector spawnedKeys;
    /**
     * Direction index of the slide, pointing away from the last heavy hit.
     */
    public int heading;
    /**
     * Slide length from the last heavy hit, copied into stats[2]; starts at 3.
     */
    public short knockbackLevel;
    public short[] palette;
    /**
     * Calls to stepFacing since the last turn step.
     */
    public int turnTimer;

    public SpriteActor() {
        spawnedKeys = new Vector();
        heading = 0;
        knockbackLevel = 3;
        turnTimer = 0;
    }

    /**
     * stats[2] is not loaded here; only setCooldown sets it, and the slide states count it down. A
     * stats[12] of -1 disables firing, and a stats[3] of -1 means no death effects.
     */
    public final void init() {
        stats = new short[18];
        stats[1] = stats[0] = props[16];
        stats[3] = props[17];
        stats[4] = props[18];
        stats[6] = props[19];
        stats[8] = props[20];
        stats[9] = props[21];
        stats[12] = props[22];
        stats[13] = props[23];
        stats[14] = props[24];
        stats[15] = props[25];
        stats[16] = props[26];
        stats[17] = props[27];
        setState((short) 0);
        initCommon();
    }

    public final void setFrame() {
        super.setAnimation((short) stateFrames[props[3]][props[14]]);
    }

    /**
     * Entering state 4 reports the death to the game at once.
     */
    public final void setState(short state) {
        super.setState(state);
        if (state == 4) {
            Game.onActorDied(this);
        }
    }

    public final boolean update() {
        if (invincibleTimer > 0) {
            invincibleTimer--;
        }
        if (isRemoved()) {
            return false;
        }
        switch (props[3]) {
            case 0:
                approachState();
                break;

            case 2:
                dashState();
                break;

            case 3:
                cooldownState();
                break;

            case 4:
                spawnEffects();
                break;

            case 5:
                recoverState();
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * State 3: slides each tick while lowering stats[2]. With knockbackLevel 2, the slide runs 3
     * ticks (2 to 1, 1 to 0, 0 to -1) before state 0, on top of the step takeHit already made.
     */
    public final void cooldownState() {
        move(heading);
        stats[2]--;

        if (stats[2] < 0) {
            setState((short) 0);
        }
    }

    /**
     * State 4: goes on sliding while stats[2] is positive, and spawns effects alongside.
     */
    public final void spawnEffects() {
        if (stats[2] > 0) {
            stats[2]--;

            move(heading);
        }
        stateTicks++;
        if (stats[3] != -1) {
            // entries come in triples: effect id, start tick, effect parameter
            byte wave[] =
                    Monster.waveTable[stats[3]];
            // An entry spawns once its start tick has been reached and its index is not yet
            // recorded; recording it keeps it from spawning twice.
            for (int i = 0; i < wave.length; i += 3) {
                if (stateTicks < wave[i + 1] ||
                        spawnedKeys
                                .contains(String.valueOf(
                                        i))) {
                    continue;
                }
                short area[] = getBounds();
                // Random point in the bounds box: left 10 and right 30 add random(20) to 10.
                int j =
                        area[0] + MathUtil
                                .random(area[2] - area[0]);
                int k =
                        area[1] + MathUtil
                                .random(area[3] - area[1]);
                addEffect((short) Monster.effectSprite,
                        wave[i + 0],
                        j,
                        k,
                        0,
                        0,
                        true,
                        wave[i + 2],
                        100);
                spawnedKeys
                        .addElement(String.valueOf(
                                i));
            }

            // Finished when as many indices are recorded as there are triples, for example 3 for a
            // 9-byte row; an empty row finishes on the first tick. The list is emptied before
            // state 5.
            if (spawnedKeys.size() >=
                    wave.length / 3) {
                spawnedKeys.removeAllElements();
                setState((short) 5);
            }
        } else {
            setState((short) 5);
        }
    }

    /**
     * State 0: while the enemy is in the sight area, props[15] is set to its direction and the
     * actor turns one step. aligned is true only when it is already facing that way. Firing needs
     * restTimer at 0, alignment, a roll of stats[16] out of 1000, stats[12] not -1 and an enemy.
     */
    public final void approachState() {
        boolean aligned = false;
        Actor actor;
        if (canSeeTarget() &&
                (actor = findEnemy()) != null) {
            props[15] = directionTo(actor);
            aligned = stepFacing();
        }
        if (restTimer > 0) {
            restTimer--;
            return;
        }
        if (aligned &&
                MathUtil.chance(stats[16], 1000)) {
            target = findEnemy();

            if (stats[12] != -1 &&
                    target != null) {
                setState((short) 2);
            }
        }
    }

    /**
     * State 5: finishes any slide first, then clears flags 16 and 8 when stats[4] is 0 and the
     * animation is done.
     */
    public final void recoverState() {
        if (stats[2] > 0) {
            stats[2]--;
            move(heading);
            return;
        }
        if (stats[4] == 0 &&
                isAnimDone()) {
            clearFlag(16);
            clearFlag(8);
        }
    }

    /**
     * State 2: on the first tick, launches a missile from the first corner of the bounds box to
     * the stored target's position and adds an effect there. When the animation ends, it clears
     * the target and starts the rest period.
     */
    public final void dashState() {
        stateTicks++;
        if (stateTicks == 1) {
            bounds = getBounds();
            Missile.launch(bounds[0],
                    bounds[1],
                    stats[12],
                    target.props[8],
                    target.props[9],
                    isHostile() ?
                            21 :
                            isAllyTeam() ?
                                    25 :
                                    29,
                    stats[13]);
            addEffect(props[6],
                    (short) 1,
                    bounds[0],
                    bounds[1],
                    0,
                    0,
                    true,
                    (byte) 1,
                    100);
        }
        if (isAnimDone()) {
            target = null;
            restTimer = stats[14];
            setState((short) 0);
        }
    }

    public final void setCooldown(short val) {
        stats[2] = val;
    }

    /**
     * Any hit other than kind 1 above 20 damage only takes HP. Kind 1 above 20 also sets the
     * slide: 60 damage gives knockbackLevel 2, so stats[2] becomes 2. Damage is always applied in
     * full, and true is returned for any living actor.
     */
    public final boolean takeHit(int sourceX, int sourceY, int kind, int damage) {
        if (!isAlive()) {
            return false;
        }
        if (hasFlag(64) || hasFlag(256)) {
            invincibleTimer = 30;
        }
        if (kind == 1 &&
                damage > 20) {
            if (damage >= 20 && damage <= 50) {
                knockbackLevel = 1;
            } else if (damage > 50 && damage <= 80) {
                knockbackLevel = 2;
            } else if (damage > 80 && damage <= 110) {
                knockbackLevel = 3;
            } else {
                knockbackLevel = 7;
            }
            setCooldown(knockbackLevel);
            // The push points away from the hit point (sourceX, sourceY).
            heading =
                    Actor.directionOf(props[8] -
                            sourceX,
                            props[9] -
                                    sourceY,
                            8);
        }
        changeHp(-damage);
        // At 0 HP, state 4 is set before onDeath, and a heavy hit still takes one step. A
        // surviving heavy hit steps once and enters state 3.
        if (stats[0] <= 0) {
            setState((short) 4);
            onDeath();
            if (kind == 1 &&
                    damage > 20) {
                move(heading);
            }
        } else if (kind == 1 &&
                damage > 20) {
            move(heading);
            setState((short) 3);
        }
        return true;
    }

    /**
     * The facing drives drawArgs[0] only in states 0 and 3. Early returns skip the overlay, health
     * bar, attachments and marker, which are otherwise drawn after the sprite even when drawing
     * throws.
     */
    public final void paint(Graphics graphics, int x, int y) {
        if (props[3] == 0 ||
                props[3] == 3) {
            drawArgs[0] =
                    props[14];
        }
        try {
            short spriteId;
            if ((spriteId = props[6]) < 0) {
                return;
            }
            SpriteFrame sprite;
            if ((sprite = Actor.sprites[spriteId]) == null) {
                System.out.println(
                        ">>paint(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation\n\tactorID=" +
                                props[1] + "\n\tclassID=" +
                                props[0]);
                return;
            }
            if (props[7] < 0) {
                return;
            }
            if (isHostile()) {
                sprite
                        .draw(graphics, props[7], drawArgs[0], x, y, false,
                                null);
            } else {
                if (palette == null &&
                        props[6] != -1) {
                    palette =
                            Actor.sprites[props[6]]
                                    .createPalette();
                    if (props[0] == 23) {
                        palette[0] = 256;
                    } else {
                        palette[1] = 256;
                    }
                }
                if (palette == null) {
                    return;
                }
                sprite.draw(graphics,
                        props[7],
                        drawArgs[0],
                        x,
                        y,
                        false,
                        palette);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        paintOverlay(graphics, x, y, 100);
        if (isAlive()) {
            paintHealthBar(graphics, x, y);
        }
        paintAttachments(graphics, x, y);
        paintMarker(graphics);
    }

    /**
     * Sight test for approachState: the enemy inside a stats[8] by stats[9] area at angle 0 around
     * the centre of the bounds box.
     */
    public final boolean canSeeTarget() {
        short box[];
        short left = (box = getBounds())[0];
        short top = box[1];
        short right = box[2];
        short bottom = box[3];
        Actor actor;
        if ((actor = findEnemy()) != null &&
                MathUtil.inArea(0,
                        left + right >> 1,
                        top + bottom >> 1,
                        stats[8],
                        stats[9],
                        actor.props[8],
                        actor.props[9])) {
            return true;
        } else {
            return false;
        }
    }

    // turns one step toward props[15] along the shorter way round; true once facing it
    public final boolean stepFacing() {
        // A step happens only once turnTimer reaches stats[15]. With a value of 3, the first step
        // comes on the 4th call and later steps on every 3rd, because the counter restarts at 0
        // and is raised in the same call. From 6 toward 1, the gap of 5 exceeds 4, so the facing
        // goes up, to 7, then wraps to 0, then reaches 1. A gap of exactly 4 goes up when
        // props[15] is the larger value and down when it is the smaller.
        if (props[14] !=
                props[15]) {
            if (props[15] >
                    props[14] &&
                    props[15] -
                            props[14] <=
                            4 ||
                    props[15] <
                            props[14] &&
                            props[14] -
                                    props[15] >
                                    4) {
                if (turnTimer >=
                        stats[15]) {
                    props[14]++;
                    turnTimer = 0;
                }
                if (props[14] > 7) {
                    props[14] = 0;
                }
            } else {
                if (turnTimer >=
                        stats[15]) {
                    props[14]--;
                    turnTimer = 0;
                }
                if (props[14] < 0) {
                    props[14] =
                            7;
                }
            }
            turnTimer++;
        } else {
            turnTimer = 0;
            return true;
        }
        return false;
    }
}
