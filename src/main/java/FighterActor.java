/*
 * Runs a missile-firing actor through numbered states held in props[3]. Each tick, update lowers
 * two reload counters and then calls one handler, which moves on through setState. An intro path
 * (7, 8, 9) leads to state 0, which wanders, flanks the player through state 14 or closes in
 * through state 12. States 10 and 11 then hold position until setState(2) picks one of two missile
 * attacks, which dashState fires. takeHit holds the damage in heldDamage and state 3 applies it,
 * sending the actor back to state 10 or into death state 5.
 */
import javax.microedition.lcdui.Graphics;

public final class FighterActor
        extends Actor {
    /**
     * Rows are indexed by state and read at the facing direction plus 8 times a sub-mode, so each
     * group of eight entries serves one sub-mode; the two 16-entry rows, for states 2 and 3, hold
     * a second group for attackType or hitReaction 1. This table is read when stats[7] is 0.
     */
    private static final byte[][] frameTable =
            {{1, 1, 3, 3, 0, 0, 2, 2}, {5, 5, 7, 7, 4, 4, 6, 6},
                    {17, 17, 19, 19, 16, 16, 18, 18, 21, 21, 23, 23, 20, 20, 22, 22},
                    {9, 9, 11, 11, 8, 8, 10, 10, 29, 29, 31, 31, 28, 28, 30, 30}, new byte[0],
                    {25, 25, 27, 27, 24, 24, 26, 26}, {5, 5, 7, 7, 4, 4, 6, 6}, {56, 56, 56, 56, 56, 56, 56, 56},
                    {57, 57, 57, 57, 57, 57, 57, 57}, {58, 58, 58, 58, 58, 58, 58, 58}, {9, 9, 11, 11, 8, 8, 10, 10},
                    {13, 13, 15, 15, 12, 12, 14, 14}, {5, 5, 7, 7, 4, 4, 6, 6},
                    {5, 5, 7, 7, 4, 4, 6, 6}, {5, 5, 7, 7, 4, 4, 6, 6}};
    /**
     * Same layout as frameTable, read instead when stats[7] is 1.
     */
    private static final byte[][] frameTableAlt =
            {{33, 33, 35, 35, 32, 32, 34, 34}, {37, 37, 39, 39, 36, 36, 38, 38},
                    {49, 49, 51, 51, 48, 48, 50, 50, 53, 53, 55, 55, 52, 52, 54, 54},
                    {41, 41, 43, 43, 40, 40, 42, 42, 29, 29, 31, 31, 28, 28, 30, 30}, new byte[0],
                    {25, 25, 27, 27, 24, 24, 26, 26}, {37, 37, 39, 39, 36, 36, 38, 38}, {56, 56, 56, 56, 56, 56, 56, 56},
                    {57, 57, 57, 57, 57, 57, 57, 57}, {58, 58, 58, 58, 58, 58, 58, 58}, {41, 41, 43, 43, 40, 40, 42, 42},
                    {45, 45, 47, 47, 44, 44, 46, 46}, {37, 37, 39, 39, 36, 36, 38, 38},
                    {37, 37, 39, 39, 36, 36, 38, 38}, {37, 37, 39, 39, 36, 36, 38, 38}};

    /**
     * The attack that setState(2) chose: 0 uses stats[15] to stats[18] and 1 uses stats[19] to
     * stats[22]; it also selects the sub-mode of the state 2 frames.
     */
    private int attackType;

    /**
     * 0 for a plain reaction and 1 for a knockback slide; it decides how hitReactionState ends and
     * selects the sub-mode of the state 3 frames.
     */
    private int hitReaction;
    /**
     * Tick countdown shared by approachState, which waits while it is above 0, and strafeState,
     * which waits while it is 0 or more, so a value left by one state carries into the other.
     */
    private int cooldown;
    /**
     * Reload counters for attack 0 and attack 1; update lowers both every tick, and an attack can
     * be chosen only once its counter is below 0.
     */
    private int delayA;
    private int delayB;
    /**
     * Speed kept here while state 11 replaces stats[2] with stats[8].
     */
    public short normalSpeed;
    /**
     * Built on the first paint of a non-hostile actor and reused for every later frame.
     */
    public short[] palette;
    /**
     * Sum of stats[9] over successful moves in states 7 and 8; compared with stats[10], and reset
     * when state 9 ends.
     */
    private int timer;
    /**
     * Set by approachState from findTarget and read by flankState for its distance check.
     */
    public Actor target;
    /**
     * Negative HP change waiting to be applied by hitReactionState or by the out-of-range branch
     * of takeHit.
     */
    private int heldDamage;
    /**
     * Direction index that knockbackStep moves along.
     */
    public short angle;

    public FighterActor() {
    }

    /**
     * Fills stats from props, and stats[7] must be set before the attack 0 lines, because it
     * chooses between props 29 to 32 and props 37 to 40. stats[0] and stats[1] both start at
     * props[16]. The start state is 0, or 7 when props[21] is non-zero, and initCommon runs after
     * the state is set.
     */
    public final void init() {
        stats = new short[24];
        stats[1] = stats[0] = props[16];
        stats[2] = props[17];
        stats[4] = props[22];
        stats[6] = props[23];
        stats[7] = props[24];
        stats[8] = props[18];
        stats[9] = props[19];
        stats[10] = props[20];
        stats[11] = props[25];
        stats[12] = props[26];
        stats[13] = props[27];
        stats[14] = props[28];
        stats[15] =
                stats[7] == 0 ?
                        props[29] :
                        props[37];
        stats[16] =
                stats[7] == 0 ?
                        props[30] :
                        props[38];
        stats[17] =
                stats[7] == 0 ?
                        props[31] :
                        props[39];
        stats[18] =
                stats[7] == 0 ?
                        props[32] :
                        props[40];
        stats[19] = props[33];
        stats[20] = props[34];
        stats[21] = props[35];
        stats[22] = props[36];
        stats[23] = props[41];
        setState(props[21] == 0 ?
                (short) 0 :
                (short) 7);

        initCommon();
    }

    public final void setFrame() {
        // Only states 2 and 3 use a sub-mode: for facing 3 with attackType 1, the state 2 lookup
        // reads index 3 + 8 = 11, while every other state reads the direction index alone.
        int subMode = 0;
        switch (props[3]) {
            case 2:
                subMode = attackType;
                break;

            case 3:
                subMode = hitReaction;
                break;

            default:
                break;
        }
        int animation = 0;
        switch (stats[7]) {
            case 0:
                animation = frameTable[props[3]][props[14] + (subMode << 3)];
                break;

            case 1:
                animation = frameTableAlt[props[3]][props[14] + (subMode << 3)];
                break;

            default:
                break;
        }
        // If stats[7] is neither 0 nor 1, animation stays 0 and action 0 is shown.
        super.setAnimation(animation);
    }

    /**
     * A request for state 2 is honoured only when an attack is ready. Attack 1 is tried first and
     * needs stats[19] not -1, delayB below 0 and a roll of stats[22] out of 1000; attack 0 is
     * tried next with stats[15], delayA and stats[18]. If both fail, the call returns and the
     * actor keeps its current state, so strafeState and sweepState simply ask again on a later
     * tick.
     */
    public final void setState(short state) {
        if (state == 2) {
            if (stats[19] != -1 && delayB < 0 && MathUtil
                    .chance(stats[22], 1000)) {
                attackType = 1;
            } else {
                if (stats[15] != -1 && delayA < 0 && MathUtil
                        .chance(stats[18], 1000)) {
                    attackType = 0;
                } else
                    return;
            }
        }
        super.setState(state);

        // entering state 11 swaps in its own movement speed, leaving it restores the old one
        if (prevState != 11 && props[3] == 11) {
            normalSpeed = stats[2];
            stats[2] = stats[8];
        } else if (prevState == 11 && props[3] != 11) {
            stats[2] = normalSpeed;
        }
    }

    /**
     * The reload counters fall every tick, before the removal check; the method returns false only
     * for a removed actor. State 4 has no handler.
     */
    public final boolean update() {
        if (invincibleTimer > 0) {
            invincibleTimer--;
        }
        delayA--;
        delayB--;
        if (isRemoved()) {
            return false;
        }
        switch (props[3]) {
            case 0:
                approachState();
                break;

            case 1:
                retreatState();
                break;

            case 2:
                dashState();
                break;

            case 3:
                hitReactionState();
                break;

            case 5:
                recoverState();
                break;

            case 6:
                handleStun();
                break;

            case 7:
                idleState();
                break;

            case 8:
                waitState();
                break;

            case 9:
                finishWait();
                break;

            case 10:
                strafeState();
                break;

            case 11:
                sweepState();
                break;

            case 12:
                stalkState();
                break;

            case 13:
                taunt();
                break;

            case 14:
                flankState();
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * An early return inside the try leaves the whole method, skipping the attachments and the
     * health bar. An exception is printed instead, and the health bar is still drawn for a living
     * actor.
     */
    public final void paint(Graphics graphics, int x, int y) {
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
            // Hostile actors draw with no palette; the others get a palette of their own, made
            // once per actor.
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
                    palette[0] = 256;
                }
                if (palette == null) {
                    return;
                }
                sprite
                        .draw(graphics, props[7], drawArgs[0], x, y, false,
                                palette);
            }
            paintAttachments(graphics, x, y);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        if (isAlive()) {
            paintHealthBar(graphics, x, y);
        }
    }

    /**
     * Sets the limit that waitState compares timer against.
     */
    public final void setDelay(short delay) {
        stats[10] = delay;
    }

    /**
     * Moves in direction 0 and adds stats[9] to timer only when move reports success, then returns
     * that result.
     */
    private boolean advanceTimer() {
        boolean flag;
        if (flag = move(0)) {
            timer += stats[9];
        }
        return flag;
    }

    /**
     * State 7: a blocked move ends the intro early in state 9; otherwise the state lasts until its
     * animation finishes, and state 8 follows.
     */
    public final void idleState() {
        boolean flag;
        if (!(flag = advanceTimer())) {
            setState((short) 9);
        } else if (isAnimDone()) {
            setState((short) 8);
        }
    }

    /**
     * State 8: timer already includes the moves made in state 7. With stats[9] at 2 and stats[10]
     * at 20, the state ends once 11 successful moves in all bring timer to 22, or as soon as a
     * move fails.
     */
    public final void waitState() {
        boolean flag;
        if (!(flag = advanceTimer()) ||
                timer > stats[10]) {
            setState((short) 9);
        }
    }

    /**
     * State 9: timer is reset only when the animation finishes, so a later intro counts from 0
     * again.
     */
    public final void finishWait() {
        if (isAnimDone()) {
            timer = 0;
            setState((short) 0);
        }
    }

    /**
     * State 0 tests in this order. A positive cooldown only counts down. An enemy inside the
     * stats[11] by stats[12] area leads to state 12. The player inside that same area, when
     * flagged, leads to state 14 if more than 40 units away. Failing all of these, a roll of 100
     * out of 1000 picks a random direction and state 1.
     */
    public final void approachState() {
        if (cooldown > 0) {
            cooldown--;
        } else if (inRangeOfTarget()) {
            setState((short) 12);
        } else if (canEngage()) {
            target = findTarget();
            // The distance is the sum of the absolute x and y offsets: offsets of 30 and 15 give
            // 45, which is above 40, so the actor flanks; at 40 or less it stays in state 0.
            if (target != null &&
                    Math.abs(props[8] -
                            target.props[8]) +
                            Math.abs(props[9] -
                                    target.props[9]) > 40) {
                setState((short) 14);
            }
        } else if (MathUtil.chance(100, 1000)) {
            setDirection((short) MathUtil.random(8));
            setState((short) 1);
        }
    }

    /**
     * Tests the player from findTarget, not findEnemy, against the same area as inRangeOfTarget,
     * measured from the centre of the bounds box; for example, left 10 and right 30 give an x of
     * 20.
     */
    public final boolean canEngage() {
        short box[];
        short left = (box = getBounds())[0];
        short top = box[1];
        short right = box[2];
        short bottom = box[3];
        Actor actor;
        if ((actor = findTarget()) != null &&
                MathUtil.inArea(0, left + right >> 1,
                        top + bottom >> 1,
                        stats[11],
                        stats[12],
                        actor.props[8],
                        actor.props[9])) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the player only when flag 32 or 64 is set; the null result otherwise makes canEngage
     * false.
     */
    public final Actor findTarget() {
        if (hasFlag(32) ||
                hasFlag(64)) {
            return Game.player;
        } else {
            return null;
        }
    }

    /**
     * State 1: walks in the facing direction. A blocked move or a finished animation sets cooldown
     * to 10 before state 0, so approachState spends 10 ticks counting down before it tests range
     * again.
     */
    public final void retreatState() {
        if (inRangeOfTarget()) {
            setState((short) 12);
            return;
        }
        boolean flag;
        if (!(flag = move(props[14])) ||
                isAnimDone()) {
            cooldown = 10;
            setState((short) 0);
        }
    }

    /**
     * State 6 runs the base stun handling only when flag 2048 is set; otherwise the actor stays in
     * state 6 with nothing done.
     */
    public final void handleStun() {
        if (hasFlag(2048)) {
            super.handleStun();
        }
    }

    /**
     * State 12: re-aims at the enemy on the first tick and each time the animation ends, and a
     * blocked move turns to the next direction index, with 7 wrapping to 0. It moves to state 10
     * once the enemy is also in strike range, and back to state 0 when the enemy leaves range.
     */
    private void stalkState() {
        stateTicks++;
        Actor actor;
        if (stateTicks == 1 || isAnimDone()) {
            if ((actor = findEnemy()) != null) {
                setDirection(directionTo(actor));
            }
        }
        if (!move(props[14])) {
            setDirection((short) ((props[14] +
                    1) % 8));
        }
        if (inRangeOfTarget()) {
            if (inStrikeRange()) {
                setState((short) 10);
            }
        } else {
            setState((short) 0);
        }
    }

    /**
     * State 14: heads for the stored target while the enemy is out of range and the target is more
     * than 40 units away by summed offsets. Reaching range gives state 12, and closing to 40 or
     * less gives state 0.
     */
    private void flankState() {
        stateTicks++;
        if (inRangeOfTarget()) {
            setState((short) 12);
        } else if (target != null &&
                Math.abs(props[8] -
                        target.props[8]) +
                        Math.abs(props[9] -
                                target.props[9]) > 40) {
            if ((stateTicks == 1 || isAnimDone()) &&
                    target != null) {
                setDirection(directionTo(target));
            }
            if (!move(props[14])) {
                setDirection((short) ((props[14] +
                        1) % 8));
            }
        } else {
            setState((short) 0);
        }
    }

    /**
     * State 2: with no enemy, it returns to state 10 without firing. On the first tick, it
     * launches the chosen attack's missile from the first corner of the bounds box toward the
     * enemy's position, passing 21 when hostile, 25 for the ally team and 29 otherwise.
     */
    public final void dashState() {
        stateTicks++;
        Actor actor;
        if ((actor = findEnemy()) == null) {
            setState((short) 10);
            return;
        }
        if (stateTicks == 1) {
            if (attackType == 0) {
                // Restarts the reload: with stats[17] at 30, delayA reaches -1 after 31 updates,
                // and attack 0 can be chosen again.
                delayA = stats[17];
                bounds = getBounds();
                Missile.launch(bounds[0],
                        bounds[1],
                        stats[15],
                        actor.props[8],
                        actor.props[9],
                        isHostile() ? 21 : isAllyTeam() ? 25 : 29,
                        stats[16]);
            } else if (attackType == 1) {
                delayB = stats[21];
                bounds = getBounds();
                Missile.launch(bounds[0],
                        bounds[1],
                        stats[19],
                        actor.props[8],
                        actor.props[9],
                        isHostile() ? 21 : isAllyTeam() ? 25 : 29,
                        stats[20]);
            }
        }
        if (isAnimDone()) {
            setState((short) 10);
            return;
        }
    }

    /**
     * State 10: keeps facing the enemy. After a hit, the cooldown of 25 gives 26 waiting ticks,
     * because the test is 0 or more and the value ends at -1. Then it asks for state 2 if the
     * enemy is in strike range, or moves to state 11 otherwise.
     */
    public final void strafeState() {
        Actor actor;
        if ((actor = findEnemy()) != null) {
            if (props[14] != directionTo(actor)) {
                setDirection(directionTo(actor));
            }
        }
        if (cooldown >= 0) {
            cooldown--;
        } else if (inStrikeRange()) {
            setState((short) 2);
        } else {
            setState((short) 11);
        }
    }

    /**
     * State 11 runs with the speed that setState swapped in. A blocked move or a finished
     * animation returns to state 10. While moving, losing range gives state 0, and strike range
     * turns toward the enemy and asks for state 2; otherwise the actor only re-aims.
     */
    private void sweepState() {
        boolean flag = false;
        if ((flag = move(props[14])) &&
                !isAnimDone()) {
            if (!inRangeOfTarget()) {
                setState((short) 0);
                return;
            }
            Actor actor;
            if ((actor = findEnemy()) != null &&
                    inStrikeRange()) {
                setDirection(directionTo(actor));
                setState((short) 2);
            } else if (actor != null &&
                    props[14] != directionTo(actor)) {
                setDirection(directionTo(actor));
            }
        } else {
            setState((short) 10);
        }
    }

    /**
     * Returns false with no effect when the actor is dead or in state 7, 8 or 9, and true
     * otherwise. Kinds 0 and 2 give a plain reaction, kind 1 also stores the angle, and any other
     * kind keeps the previous hitReaction.
     */
    public final boolean takeHit(int sourceX, int sourceY, int kind, int damage) {
        if (isAlive() &&
                props[3] != 7 &&
                props[3] != 8 &&
                props[3] != 9) {
            // Flag 64 or 256 starts 30 ticks of invincibleTimer; this method never reads that
            // timer itself.
            if (hasFlag(64) ||
                    hasFlag(256)) {
                invincibleTimer = 30;
            }
            // damage is halved while in state 10 or 11
            if ((props[3] == 10 ||
                    props[3] == 11) &&
                    (damage >>= 1) < 0) {
                damage = 1;
            }
            // The damage is stored as a negative HP change and applied later, when state 3 ends. A
            // hit taken during state 3 adds to the damage still held.
            heldDamage = (props[3] == 3 ? heldDamage : 0) - damage;
            // When out of range, there is a 30% chance the damage is applied at once and the actor
            // enters state 13 instead of reacting to the hit, or dies as hitReactionState does.
            if (!inRangeOfTarget() &&
                    MathUtil.chance(300, 1000)) {
                changeHp(heldDamage);
                if (stats[0] > 0) {
                    setState((short) 13);
                } else {
                    setFlag(1024);
                    Game.onActorDied(this);
                    setState((short) 5);
                }
            } else {
                switch (kind) {
                    case 0:
                    case 2:
                        hitReaction = 0;
                        break;

                    case 1:
                        hitReaction = 1;
                        // A hit of kind 1 also records the direction the blow came from, so
                        // hitReactionState can slide the actor along it.
                        angle =
                                (short) Actor.angleToDirection(angleTo(sourceX, sourceY));
                        break;

                    default:
                        break;
                }
                setState((short) 3);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * State 3: a plain reaction applies the held damage on its first tick, while a knockback
     * slides every tick and applies it once the animation ends. A survivor resets hitReaction,
     * gets cooldown 25 and goes to state 10. At 0 HP or less, flag 1024 is set, Game.onActorDied
     * is called and the actor enters state 5.
     */
    public final void hitReactionState() {
        stateTicks++;
        boolean flag = false;
        switch (hitReaction) {
            case 0:
                flag = true;
                break;

            case 1:
                knockbackStep();
                flag = isAnimDone();
                break;

            default:
                break;
        }
        if (flag) {
            changeHp(heldDamage);
            if (stats[0] > 0) {
                hitReaction = 0;
                cooldown = 25;
                setState((short) 10);
            } else {
                setFlag(1024);
                Game.onActorDied(this);
                setState((short) 5);
            }
        }
    }

    /**
     * State 5: when stats[4] is 0, flags 16 and 8 are cleared once the animation ends; no
     * transition leaves this state.
     */
    public final void recoverState() {
        if (stats[4] == 0 &&
                isAnimDone()) {
            clearFlag(16);
            clearFlag(8);
        }
    }

    /**
     * State 13: walks in the facing direction and picks a random new one when blocked or when the
     * animation ends; once stateTicks passes 30, it returns to state 0.
     */
    public final void taunt() {
        stateTicks++;
        boolean flag = move(props[14]);
        if (stateTicks > 30) {
            setState((short) 0);
        } else if (!flag || isAnimDone()) {
            setDirection((short) MathUtil.random(8));
        }
    }

    /**
     * A getKnockbackSpeed of 0 skips the move. stats[2] is restored right after move, so the
     * normal speed is not lost.
     */
    public final void knockbackStep() {
        short speed;
        // moves along the hit angle with the knockback speed temporarily in place of the normal one
        if ((speed = getKnockbackSpeed()) != 0) {
            short savedSpeed = stats[2];
            stats[2] = speed;
            move(angle);
            stats[2] = savedSpeed;
        }
    }

    /**
     * Works like inRangeOfTarget, but the area is turned to the facing direction, converted to an
     * angle from the 8-direction index, and sized by stats[13] and stats[14].
     */
    public final boolean inStrikeRange() {
        short box[];
        short left = (box = getBounds())[0];
        short top = box[1];
        short right = box[2];
        short bottom = box[3];
        Actor actor;
        if ((actor = findEnemy()) != null &&
                MathUtil.inArea(Actor.directionToAngle(props[14],
                        8),
                        left + right >> 1,
                        top + bottom >> 1,
                        stats[13],
                        stats[14],
                        actor.props[8],
                        actor.props[9])) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tests the enemy from findEnemy against a stats[11] by stats[12] area at angle 0 around the
     * centre of the bounds box; most states use it to choose between closing in and dropping back
     * to state 0.
     */
    public final boolean inRangeOfTarget() {
        short box[];
        short left = (box = getBounds())[0];
        short top = box[1];
        short right = box[2];
        short bottom = box[3];
        Actor actor;
        if ((actor = findEnemy()) != null &&
                MathUtil.inArea(0, left + right >> 1,
                        top + bottom >> 1,
                        stats[11],
                        stats[12],
                        actor.props[8],
                        actor.props[9])) {
            return true;
        } else {
            return false;
        }
    }
}
