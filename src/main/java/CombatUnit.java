/*
 * A fighting actor advanced once per tick by update. Unless state[3] is 4 (entered on death), 5
 * (waiting to respawn) or 6, it rescans opposing actors and the player for a movement target, an
 * attack target and a special target, derives the move and aim points, and picks an action. The
 * step method for state[3] then turns the body (state[14] toward state[15]) and the aim
 * (snapshot[14] toward snapshot[15]), moves, and fires missiles through Missile.launch.
 * initFromData must run first, because every method reads state, stats and snapshot. takeHit
 * drives knockback and death, and paint draws from the same fields.
 */
import javax.microedition.lcdui.Graphics;

public final class CombatUnit extends Actor
{
	/** Copy of the state array; indices 14 and 15 hold the aim facing and the aim goal. */
	public short[] snapshot;
	/**
	 * Set by startSpecial or startAttack during a step, cleared by clearFlags at the start of the
	 * next update's step, so paint sees them for exactly the frame they fired in.
	 */
	public boolean specialActive = false;
	public boolean attackActive = false;
	/**
	 * True when the player lies inside the view range stats[22]/stats[23]; this is computed for
	 * units of either team.
	 */
	public boolean playerNear = false;
	/**
	 * Only hostile units can set this; it is true when the player lies inside the attack range
	 * stats[13]/stats[14] around the aim direction.
	 */
	public boolean playerReachable = false;
	/**
	 * Both are -1000 while there is no movement target; chooseAction tests for that sentinel.
	 */
	public int targetX = -1;
	public int targetY = -1;
	public int[] targets = new int[60]; // indices of actors considered for targeting.
	public int[] attackCandidates = new int[10]; // indices of opposing actors currently within attack range
	public int[] specialCandidates = new int[10]; // indices of opposing actors currently within special range
	public int aimX = 0;
	public int aimY = 0;
	/**
	 * Counts calls between single aim steps; compared against stats[17] in turnAimTowardTarget.
	 */
	public int turnTick = 0;
	/**
	 * Counts calls between single body-turn steps; compared against stats[18] in
	 * turnTowardDirection.
	 */
	public int moveTimer = 0;
	/**
	 * Reload counters that climb by one per tick, up to stats[11] and stats[8] respectively, and
	 * return to 0 when a special or a missile is fired.
	 */
	public int specialTimer = 0;
	public int attackTimer = 0;
	public int attackSlot = -1;
	/**
	 * A slot in targets rather than an actor index; -2 means the player and -1 means none.
	 */
	public int targetIndex = -1;
	// -1 means no target, -2 the player, otherwise an actor index
	public int attackTarget = -1;
	/**
	 * Actor index of the special target, or -1 when none is in range.
	 */
	public int specialTarget = -1;
	// 0-7: move in that direction, 8: hold position, 9: attack
	private short action = 0;
	/**
	 * Indexed as [stats[19]][state[3]][state[14]]: the aim mode, then the state code, then the
	 * body direction. The entries for state codes 2 and 8 are empty, so they hold no frames.
	 */
	public static final short[][][] frameTable = {{{0, 0, 0, 0, 0, 0, 0, 0}, {13, 14, 15, 16, 17, 18, 19, 20}, new short[0],
			{0, 0, 0, 0, 0, 0, 0, 0}, {21, 22, 23, 24, 21, 22, 23, 24}, {21, 22, 23, 24, 21, 22, 23, 24},
			{13, 14, 15, 16, 17, 18, 19, 20}, {5, 6, 7, 8, 9, 10, 11, 12}, new short[0]},
			{{0, 0, 0, 0, 0, 0, 0, 0}, {12, 13, 14, 15, 16, 17, 18, 19}, new short[0], {0, 0, 0, 0, 0, 0, 0, 0},
			{20, 21, 22, 23, 20, 21, 22, 23}, {20, 21, 22, 23, 20, 21, 22, 23}, {12, 13, 14, 15, 16, 17, 18, 19},
			{4, 5, 6, 7, 8, 9, 10, 11}, new short[0]}};
	/**
	 * Indexed by stats[26] and the body direction; supplies the effect frame spawned when
	 * stepStanding switches to state 7.
	 */
	public int[][] animTable = {{32, 33, 34, 35, 32, 33, 34, 35}, {36, 37, 38, 39, 36, 37, 38, 39}};
	/**
	 * Direction pointing away from the source of the last heavy hit; stepAiming and stepSpecial
	 * move along it for knockback and the death drift.
	 */
	public int aimAngle = 0;
	/**
	 * Knockback length picked by takeHit from the damage; it is stored into stats[2] and kept
	 * until the next heavy hit.
	 */
	public short speedTier = 3;

	/**
	 * Expects at least 16 entries. The first 16 become state, and the rest fill stats, which has
	 * 28 slots, so at most 44 entries fit. props and state share one array.
	 */
	public final void initFromData(short[] components)
	{

		props = state = new short[16];

		for(int i = 0; i < 16; i++)
		{
			state[i] = components[i];
		}

		// Every unit starts in state 0 whatever the data says.
		state[3] = 0;

		Game.addActor(this);

		// The respawn point used by stepRespawn.
		homeX = state[8];
		homeY = state[9];

		stats = new short[28];

		for(int i = 0; i < components.length - 16; i++)
		{
			stats[i] = components[i + 16];
		}

		if(stats[6] == 1 || stats[6] == 2)
		{
			state[4] = 50;
		}
		else
		{
			state[4] = 0;
		}

		// Type codes 17 and 18 force aim mode 1, where the aim just follows the body instead of
		// turning freely over 16 directions.
		if(state[0] == 17 || state[0] == 18)
		{
			stats[19] = 1;
		}

		setAnimation(1);
		// The snapshot must exist before the first update, since the aim code reads and writes
		// snapshot[14] and snapshot[15].
		saveState();

		specialActive = false;
		attackActive = false;
	}

	public final void idleTick()
	{

	}

	public final void saveState()
	{

		snapshot = new short[state.length];

		for(int i = 0; i < snapshot.length; i++)
		{
			snapshot[i] = state[i];
		}
	}

	public final void setFrame()
	{

		// stepWalking calls this while state[3] is 1, so the frame comes from row 1 for the body
		// direction.
		super.setAnimation(frameTable[stats[19]][state[3]][state[14]]);
	}

	public final boolean update()
	{

		if(invincibleTimer > 0)
		{
			invincibleTimer--;
		}

		tickCount++;

		// The scans must run in this order. computeTargetPoint needs targetIndex from scanTargets,
		// computeAimPoint needs attackTarget from scanAttackCandidates, and chooseAction reads the
		// results of all of them.
		if(state[3] != 4 && state[3] != 5 && state[3] != 6)
		{
			scanTargets();
			computeTargetPoint();
			scanAttackCandidates();
			computeAimPoint();
			scanSpecialCandidates();
			chooseAction();
		}

		// Clearing here, before the step, lets a flag set by this tick's doAttack or doSpecial
		// live until paint and vanish on the next update.
		clearFlags();

		if(isRemoved())
		{
			return false;
		}

		// Only the moving states 0, 1 and 7 fire attacks and specials and apply the area effect;
		// states 3, 4 and 5 just run their own countdowns.
		switch(state[3])
		{
			case 0:
				stepStanding();
				doAttack();
				doSpecial();
				applyAreaEffect();
				break;
			case 1:
				stepWalking();
				doAttack();
				doSpecial();
				applyAreaEffect();
				break;
			case 3:
				stepAiming();
				break;
			case 4:
				stepSpecial();
				break;
			case 5:
				stepRespawn();
				break;
			case 6:
				handleStun();
				applyAreaEffect();
				break;
			case 7:
				stepDefend();
				doAttack();
				doSpecial();
				applyAreaEffect();
				break;
			default:
				break;
		}

		return true;
	}

	public final void stepStanding()
	{

		switch(action)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				// The chosen move direction becomes the body goal. If the body already faces it,
				// the unit enters state 7 with stats[20] as its starting momentum. Otherwise it
				// keeps turning this tick.
				state[15] = action;

				if(turnTowardDirection())
				{
					Game.addEffect((short) Game.spriteIds[71], (short) (byte) animTable[stats[26]][state[14]], state[8], state[9], 0, 0, true, (byte)1, 0);
					setState((short) 7);
					setCooldown(stats[20]);
				}

				turnAimTowardTarget();
				return;
			case 8:
				turnTowardDirection();
				turnAimTowardTarget();
				return;
			case 9:
				// isAttackReady rolls its random chance again here, so an attack needs this roll
				// and the one in chooseAction to both pass.
				if(isAttackReady())
				{
					startAttack();
				}

				turnTowardDirection();
				break;
			default:
				break;
		}
	}

	public final void stepWalking()
	{

		switch(action)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				state[15] = action;

				if(turnTowardDirection())
				{
					// Already facing the direction, so momentum is held at stats[21]. While still
					// turning, the unit moves anyway with momentum 2 and its walk frame refreshed.
					setCooldown(stats[21]);
					move(action);
				}
				else
				{
					setFrame();
					setCooldown((short)2);
					move(action);
				}

				turnAimTowardTarget();
				return;
			case 8:
				turnTowardDirection();
				turnAimTowardTarget();

				// Hold action: stats[2] works as leftover momentum, so the unit coasts along its
				// facing one move per tick until the count runs out and it drops to state 0.
				if(stats[2] <= 0)
				{
					setState((short) 0);
				}
				else
				{
					stats[2]--;
				}

				move(state[14]);
				return;
			case 9:
				if(isAttackReady())
				{
					startAttack();
				}

				turnTowardDirection();
				break;
			default:
				break;
		}
	}

	public final boolean turnAimTowardTarget()
	{

		// free aiming units turn the aim separately; others aim where the body faces
		if(stats[19] == 0)
		{
			// With no attack target, the 8-direction body goal is doubled into the 16-direction
			// aim scale, so goal 3 becomes aim 6.
			if(attackTarget == -1)
			{
				snapshot[15] = (short) (state[15] * 2);
			}
			else
			{
				snapshot[15] = directionTo(aimX, aimY, 16);
			}

			if(snapshot[14] != snapshot[15])
			{
				// The aim takes the shorter way around 16 directions. For example, from 14 toward
				// 2 the goal is lower by 12, which is more than 8, so it counts up 15, 0, 1, 2. A
				// gap of exactly 8 counts up when the goal is higher and down when it is lower.
				if((snapshot[15] > snapshot[14] &&
						snapshot[15] - snapshot[14] <= 8) ||
						(snapshot[15] < snapshot[14] &&
								snapshot[14] - snapshot[15] > 8))
				{
					// Steps only when turnTick reaches stats[17]. With stats[17] = 2, the first
					// step comes on the third call and then one every second call, because
					// turnTick restarts at 1 after a step.
					if(turnTick >= stats[17])
					{
						snapshot[14]++;
						turnTick = 0;
					}

					if(snapshot[14] > 15)
					{
						snapshot[14] = 0;
					}
				}
				else
				{
					if(turnTick >= stats[17])
					{
						snapshot[14]--;
						turnTick = 0;
					}

					if(snapshot[14] < 0)
					{
						snapshot[14] = 15;
					}
				}

				turnTick++;

				// False while still turning. doAttack uses the matching snapshot test to choose
				// between aiming at the point or firing along the current aim.
				return false;
			}
			else
			{
				turnTick = 0;

				return true;
			}
		}
		else
		{
			// In aim mode 1 the aim snaps to the body direction at once and always reports
			// aligned.
			snapshot[15] = state[14];
			snapshot[14] = snapshot[15];

			return true;
		}
	}

	/**
	 * State 3, entered from a heavy hit in takeHit: it moves along aimAngle once per tick and
	 * counts stats[2] down past zero. With speedTier 3 that gives four moves here after the one in
	 * takeHit, then state 0.
	 */
	public final void stepAiming()
	{

		move(aimAngle);

		stats[2]--;

		if(stats[2] < 0)
		{
			setState((short) 0);
		}
	}

	public final boolean takeHit(int sourcex, int sourcey, int attackType, int damage)
	{

		// Flags 64 or 256 on this unit restart the 30-tick timer that update counts down.
		if(hasFlag(64) || hasFlag(256))
		{
			invincibleTimer = 30;
		}

		// heavy hits knock the unit back from the source
		if(attackType == 1 && damage > 20)
		{
			if(damage >= 20 && damage <= 50)
			{
				speedTier = 1;
			}
			else if (damage > 50 && damage <= 80)
			{
				speedTier = 3;
			}
			else if (damage > 80 && damage <= 110)
			{
				speedTier = 5;
			}
			else
			{
				speedTier = 7;
			}

			setCooldown(speedTier);

			// The vector runs from the source to this unit, so the unit is pushed away from the
			// hit.
			aimAngle = directionOf(state[8] - sourcex, state[9] - sourcey, 8);
		}

		// Damage is taken even while invincibleTimer runs; the flag check above only restarts the
		// timer.
		stats[0] -= damage;

		if(stats[0] <= 0)
		{
			// The death effect frame is 57 or 58, depending on stats[26].
			addEffect((short) Game.spriteIds[71],
			    stats[26] == 0 ? (short) 57
			    : (short) 58,
			    state[8], state[9], 0, 0, false, (byte) 1, 100);

			onDeath();
			Game.addScore(2, 200);

			Game.onActorDied(this);

			// State 4 is entered after the unit is removed from the game, so the following
			// move only affects its death drift.
			setState((short) 4);

			// For a heavy killing blow, stats[2] already holds speedTier, and stepSpecial keeps
			// drifting with it.
			if(attackType == 1 && damage > 20)
			{
				move(aimAngle);
			}
		}
		else
		{
			if(attackType == 1 && damage > 20)
			{
				move(aimAngle);
				setState((short) 3);
			}
		}

		// Reports true in every case, whether the hit killed the unit or not.
		return true;
	}

	public final void chooseAction()
	{

		// Defaults to hold; a later step may overwrite it with a direction or with 9.
		action = 8;

		// units without missile and special attacks just move toward their target
		if(stats[7] == -1 && stats[10] == -1)
		{
			// Hostile melee-only units always walk straight at their target, switching to state 1
			// each tick.
			if(isHostile())
			{
				setState((short) 1);

				action = directionTo(targetX, targetY, 8);

				action = (short) normalizeDir(action);
			}
			else if(isAllyTeam())
			{
				// The player target (-2) is followed only beyond 60 units and without
				// normalizeDir. Actor targets are chased like hostile ones, but the state is left
				// unchanged.
				if(targetIndex == -2)
				{
					int distance = MathUtil.sqrt(Math.abs((state[8] - targetX) *
					    (state[8] - targetX) + (state[9] - targetY) *
					    (state[9] - targetY)));

					// Melee-only units of the player's side following the player stop within 60 units
					// and hold position.
					if(distance > 60)
					{
						action = directionTo(targetX, targetY, 8);
					}
				}
				else
				{
					action = directionTo(targetX, targetY, 8);

					action = (short) normalizeDir(action);
				}
			}

			return;
		}

		// Units with a ranged attack close in until within half of the attack range stats[14];
		// with stats[14] = 120 they stop at 60. When no target exists, action stays at hold unless
		// an attack is ready.
		if(targetX != -1000 && targetY != -1000)
		{
			int distance = MathUtil.sqrt(Math.abs((state[8] - targetX) * (state[8] - targetX) +
			    (state[9] - targetY) * (state[9] - targetY)));

			if(distance > stats[14] / 2)
			{
				action = directionTo(targetX, targetY, 8);
			}
			else
			{
				setState((short) 0);

				// In aim mode 1 the body is the weapon, so a stopped unit still sets a direction
				// to turn toward its target.
				if(stats[19] == 1)
				{
					action = directionTo(targetX, targetY, 8);
				}
			}
		}

		// A ready attack overrides movement for this tick.
		if(isAttackReady())
		{
			action = 9;
		}
	}

	/** Draws this unit.
	 * @param gfxContext Graphics object to use for drawing.
	 * @param x X position on screen.
	 * @param y Y position on screen.
	 */
	public final void paint(Graphics gfxContext, int x, int y)
	{

		// Offsets stay 0 unless attackActive, since every draw below applies them only while
		// firing.
		int effectX = 0;
		int effectY = 0;

		// recoil offset while attacking, opposite to the aim direction
		if(stats[19] == 0)
		{
			switch (snapshot[14])
			{
				case 0:
					effectY = -2;
					break;
				case 1:
				case 2:
				case 3:
					effectX = -1;
					effectY = -1;
					break;
				case 4:
					effectX = -2;
					break;
				case 5:
				case 6:
				case 7:
					effectX = -1;
					effectY = 1;
					break;
				case 8:
					effectY = 2;
					break;
				case 9:
				case 10:
				case 11:
					effectX = 1;
					effectY = 1;
					break;
				case 12:
					effectX = 2;
					break;
				case 13:
				case 14:
				case 15:
					effectX = 1;
					effectY = -1;
					break;
				default:
					break;
			}
		}
		else
		{
			// Aim mode 1 uses only the 8 body directions, so cases 0 to 7 suffice.
			switch(snapshot[14])
			{
				case 0:
					effectY = -2;
					break;
				case 1:
				case 2:
				case 3:
					effectX = -1;
					effectY = 1;
					break;
				case 4:
					effectY = 2;
					break;
				case 5:
				case 6:
				case 7:
					effectX = 1;
					effectY = -1;
					break;
				default:
					break;
			}
		}

		// Aim mode 0 draws two layers: a lower one from state[14] or the current animation, then
		// an upper one from the aim direction snapshot[14]. Aim mode 1 draws a single layer.
		if(stats[19] == 0)
		{
			switch(state[3])
			{
				case 1:
				case 6:
				{
					short eventRef = state[6];
					SpriteFrame evcg = frames[eventRef];
					if(specialActive)
					{
						// While a special fires, index 4 is drawn in the body direction; otherwise
						// the walking animation frame is drawn.
						evcg.draw(gfxContext, 4, state[14], attackActive ? x + effectX : x, attackActive ?
								y + effectY : y, false);
					}
					else
					{
						evcg.draw(gfxContext, state[7], frameBase[0], attackActive ? x + effectX : x, attackActive ?
								y + effectY : y, false);
					}
					evcg = frames[eventRef];
					// upper part follows the aim direction
					if(attackActive)
					{
						evcg.draw(gfxContext, 2, snapshot[14], attackActive ? x + effectX : x, attackActive ?
								y + effectY : y, false);
					}
					else
					{
						evcg.draw(gfxContext, 0, snapshot[14], attackActive ? x + effectX : x, attackActive ?
								y + effectY : y, false);
					}

					break;
				}
				case 0:
				{
					short eventRef = state[6];
					SpriteFrame evcg = frames[eventRef];
					if (specialActive)
					{
						evcg.draw(gfxContext, 4, state[14], attackActive ? x + effectX : x, attackActive ?
								y + effectY : y, false);
					}
					else
					{
						evcg.draw(gfxContext, 1, state[14], attackActive ? x + effectX : x, attackActive ?
								y + effectY : y, false);
					}
					evcg = frames[eventRef];
					// upper part follows the aim direction
					if (attackActive)
					{
						evcg.draw(gfxContext, 2, snapshot[14], attackActive ? x + effectX : x, attackActive ?
								y + effectY : y, false);
					}
					else
					{
						evcg.draw(gfxContext, 0, snapshot[14], attackActive ? x + effectX : x, attackActive ?
								y + effectY : y, false);
					}
					break;
				}
				case 3:
				{
					short eventRef = state[6];
					SpriteFrame evcg = frames[eventRef];
					evcg.draw(gfxContext, 1, state[14], attackActive ? x + effectX : x, attackActive ?
							y + effectY : y, false);
					evcg = frames[eventRef];
					evcg.draw(gfxContext, 0, snapshot[14], attackActive ? x + effectX : x, attackActive ?
							y + effectY : y, false);
					break;
				}
				// States 4 and 5 draw only the current animation frame, with no recoil offset.
				case 4:
				{
					short eventRef = state[6];
					SpriteFrame evcg = frames[eventRef];
					evcg.draw(gfxContext, state[7], frameBase[0], x, y, false);
					break;
				}
				case 5:
				{
					short eventRef = state[6];
					SpriteFrame evcg = frames[eventRef];
					evcg.draw(gfxContext, state[7], frameBase[0], x, y, false);
					break;
				}
				case 7:
				{
					short eventRef = state[6];
					SpriteFrame evcg = frames[eventRef];
					evcg.draw(gfxContext, state[7], frameBase[0], x, y, false);
					evcg = frames[eventRef];
					if (attackActive)
					{
						evcg.draw(gfxContext, 2, snapshot[14], attackActive ? x + effectX : x, attackActive ?
								y + effectY : y, false);
					}
					else
					{
						evcg.draw(gfxContext, 0, snapshot[14], attackActive ? x + effectX : x, attackActive ?
								y + effectY : y, false);
					}

					break;
				}
			}
		}
		else
		{
			switch(state[3])
			{
				// In aim mode 1, firing takes precedence over the special: index 1 with recoil,
				// then index 3, otherwise the animation frame.
				case 1:
				case 6:
				{
					short eventRef = state[6];
					SpriteFrame evcg = frames[eventRef];
					if(attackActive)
					{
						evcg.draw(gfxContext, 1, state[14], attackActive ? x + effectX : x, attackActive ?
								y + effectY : y, false);
					}
					else if(specialActive)
					{
						evcg.draw(gfxContext, 3, state[14], x, y, false);
					}
					else
					{
						evcg.draw(gfxContext, state[7], frameBase[0], x, y, false);
					}
					break;
				}
				case 0:
				{
					short eventRef = state[6];
					SpriteFrame evcg = frames[eventRef];
					if(attackActive)
					{
						evcg.draw(gfxContext, 1, state[14], attackActive ? x + effectX : x, attackActive ?
								y + effectY : y, false);
					}
					else if(specialActive)
					{
						evcg.draw(gfxContext, 3, state[14], x, y, false);
					}
					else
					{
						evcg.draw(gfxContext, 0, state[14], x, y, false);
					}
					break;
				}
				case 3:
				{
					short eventRef = state[6];
					SpriteFrame evcg = frames[eventRef];
					evcg.draw(gfxContext, 0, state[14], x, y, false);
					break;
				}
				case 4:
				{
					short eventRef = state[6];
					SpriteFrame evcg = frames[eventRef];
					evcg.draw(gfxContext, state[7], frameBase[0], x, y, false);
					break;
				}
				case 5:
				{
					short eventRef = state[6];
					SpriteFrame evcg = frames[eventRef];
					evcg.draw(gfxContext, state[7], frameBase[0], x, y, false);
					break;
				}
				case 7:
				{
					short eventRef = state[6];
					SpriteFrame evcg = frames[eventRef];
					evcg.draw(gfxContext, state[7], frameBase[0], x, y, false);
					if(attackActive)
					{
						evcg.draw(gfxContext, 1, state[14], attackActive ? x + effectX : x, attackActive ?
								y + effectY : y, false);
					}
					else if(specialActive)
					{
						evcg.draw(gfxContext, 3, state[14], x, y, false);
					}
					else
					{
						evcg.draw(gfxContext, state[7], frameBase[0], x, y, false);
					}
					break;
				}
			}
		}

		// The health bar is drawn only while active; the overlay, attachments and marker are drawn
		// in every state.
		if(isActive())
		{
			paintHealthBar(gfxContext, x, y);
		}

		paintOverlay(gfxContext, x, y, 100);
		paintAttachments(gfxContext, x, y);
		paintMarker(gfxContext);
	}

	/**
	 * stats[2] serves as momentum in states 1 and 7, as knockback length in state 3, and as death
	 * drift in state 4.
	 */
	public final void setCooldown(short value)
	{

		stats[2] = value;
	}

	public final boolean isAttackReady()
	{

		// No missile type, or no actor or player inside the attack range. attackSlot -2 for the
		// player passes this test.
		if(stats[7] < 0 || attackSlot == -1)
		{
			return false;
		}

		// only fire once the body faces its goal direction
		if(state[15] != state[14])
		{
			return false;
		}

		// The random gate allows stats[24] per thousand calls; 250 gives about a one in four
		// chance each call.
		if(!MathUtil.chance(stats[24], 1000))
		{
			return false;
		}

		// The reload counter must also have reached stats[8].
		if(attackTimer >= stats[8])
		{
			return true;
		}

		return false;
	}

	public final void startAttack()
	{

		attackActive = true;
		attackTimer = 0;
	}

	public final void doAttack()
	{

		if(stats[7] < 0)
		{
			return;
		}

		if(attackActive)
		{
			// The timer restarts on firing, so the next shot waits a full stats[8] ticks of
			// doAttack calls.
			attackTimer = 0;

			if(stats[19] == 0)
			{
				// The muzzle point comes from the aim direction; attach point 2 is used for aim
				// mode 0 and 1 for mode 1, each with a matching muzzle effect.
				spawnPoint = Actor.attachPoint(state[6], (short) 2, snapshot[14], state[8], state[9]);

				addEffect(state[6], (short) 3, spawnPoint[0], spawnPoint[1], 0, 0, true, (byte) 1, 100);
			}
			else if(stats[19] == 1)
			{
				spawnPoint = Actor.attachPoint(state[6], (short) 1, snapshot[14], state[8], state[9]);

				addEffect(state[6], (short) 2, spawnPoint[0], spawnPoint[1], 0, 0, true, (byte) 1, 100);
			}

			if(attackSlot == -1)
			{
				// Team code 25 is passed for the ally team and 21 for hostile units; stats[9] is
				// passed through as the last argument.
				Missile.launch(spawnPoint[0], spawnPoint[1], stats[7], aimX, aimY, isAllyTeam() ? 25 : 21, stats[9]);
				return;
			}
			else
			{
				if(snapshot[14] == snapshot[15])
				{
					// the aim has reached its goal, fire at the aim point
					Missile.launch(spawnPoint[0], spawnPoint[1], stats[7], aimX, aimY, isAllyTeam() ? 25 : 21, stats[9]);
					return;
				}
				else
				{
					// still turning, fire along the current aim direction
					short facingDir = getAimAngle();

					// Aims at a point stats[14] ahead along the aim direction it currently has, so
					// shots go where the aim points mid-turn.
					int missileX = state[8] + MathUtil.offsetX(stats[14], facingDir);
					int missileY = state[9] + MathUtil.offsetY(stats[14], facingDir);

					Missile.launch(spawnPoint[0], spawnPoint[1], stats[7], missileX, missileY, isAllyTeam() ? 25 : 21, stats[9]);
					return;
				}
			}
		}

		// Charges only on ticks that call doAttack without firing, that is, in states 0, 1 and 7.
		if(attackTimer < stats[8])
		{
			attackTimer++;
		}
	}

	/**
	 * The special needs a target in range and the reload count stats[11] reached; specialTarget is
	 * always the first opposing actor collected.
	 */
	public final boolean isSpecialReady()
	{

		if(stats[10] < 0)
		{
			return false;
		}

		if(specialTarget != -1)
		{
			if(specialTimer >= stats[11])
			{
				return true;
			}

			return false;
		}
		else
		{
			return false;
		}
	}

	public final void startSpecial()
	{

		specialActive = true;
		specialTimer = 0;
	}

	public final void doSpecial()
	{

		if(stats[10] < 0)
		{
			return;
		}

		// Unlike the attack, the special has no random gate and ignores facing; it fires as soon
		// as a target exists and the counter is full.
		if(isSpecialReady())
		{
			startSpecial();
		}

		if(specialActive)
		{
			specialTimer = 0;

			if(stats[19] == 0)
			{
				// The special leaves from the body direction state[14], not the aim, using attach
				// point 4 or 3 for aim modes 0 and 1.
				spawnPoint = Actor.attachPoint(state[6], (short) 4, state[14], state[8], state[9]);
			}
			else if(stats[19] == 1)
			{
				spawnPoint = Actor.attachPoint(state[6], (short) 3, state[14], state[8], state[9]);
			}

			// Fired at the target actor's current position, with stats[12] as the last argument;
			// update runs the scans in the same tick, so specialTarget is fresh.
			Missile.launch(spawnPoint[0], spawnPoint[1], stats[10], Game.actors[specialTarget].state[8], Game.actors[specialTarget].state[9], isAllyTeam() ? 25 : 21, stats[12]);
			return;
		}

		if(specialTimer < stats[11])
		{
			specialTimer++;
		}
	}

	public final void clearFlags()
	{

		specialActive = false;
		attackActive = false;
	}

	public final boolean turnTowardDirection()
	{

		if(state[14] != state[15])
		{
			// turn the shorter way around the eight directions
			if((state[15] > state[14] && state[15] - state[14] <= 4) ||
					(state[15] < state[14] && state[14] - state[15] > 4))
			{
				if(moveTimer >= stats[18])
				{
					state[14]++;

					moveTimer = 0;
				}

				if(state[14] > 7)
				{
					state[14] = 0;
				}
			}
			else
			{
				if(moveTimer >= stats[18])
				{
					state[14]--;

					moveTimer = 0;
				}

				if(state[14] < 0)
				{
					state[14] = 7;
				}
			}

			moveTimer++;

			return false;
		}
		else
		{
			// true means the body faces its goal. stepStanding, stepWalking and stepDefend branch
			// on that result.
			moveTimer = 0;

			return true;
		}
	}

	public final void computeAimPoint()
	{

		if(attackTarget == -2)
		{
			aimX = Game.player.state[8];
			aimY = Game.player.state[9];
		}
		else if(attackTarget == -1)
		{
			// With no attack target, the aim point sits stats[14] ahead along the current aim,
			// which keeps doAttack's target coordinates defined.
			short facingDir = getAimAngle();

			aimX = state[8] + MathUtil.offsetX(stats[14], facingDir);
			aimY = state[9] + MathUtil.offsetY(stats[14], facingDir);
		}
		else
		{
			aimX = Game.actors[attackTarget].state[8];
			aimY = Game.actors[attackTarget].state[9];
		}
	}

	public final short getAimAngle()
	{

		int facingDir = 0;

		if(stats[19] == 0)
		{
			// The aim index is converted with 16 directions in aim mode 0 and with 8 in mode 1.
			facingDir = directionToAngle(snapshot[14], 16);
		}
		else
		{
			facingDir = directionToAngle(snapshot[14], 8);
		}

		return (short)facingDir;
	}

	public final void computeTargetPoint()
	{

		if(targetIndex == -1)
		{
			// no target
			targetX = -1000;
			targetY = -1000;
		}
		else
		{
			if(targetIndex == -2)
			{
				targetX = Game.player.state[8];
				targetY = Game.player.state[9];
			}
			else
			{
				// targetIndex selects a slot, so the actor index comes from targets.
				targetX = Game.actors[targets[targetIndex]].state[8];
				targetY = Game.actors[targets[targetIndex]].state[9];
			}
		}
	}

	public final void scanTargets()
	{

		// All 60 slots return to -1 each scan; addTarget and chooseTarget rely on the filled slots
		// forming an unbroken prefix.
		for(int i = 0; i < targets.length; i++)
		{
			targets[i] = -1;
		}

		targetIndex = -1;

		// collect active opposing actors within view range
		if(isHostile())
		{
			// Hostile units collect active ally-team actors, and ally units collect active hostile
			// ones. A unit that is neither collects nothing, although playerNear is still computed
			// for it.
			for(int i = 0; i < Game.allyTeamCount; i++)
			{
				if(Game.actors[Game.allyTeamIndices[i]] != null &&
					Game.actors[Game.allyTeamIndices[i]].isAllyTeam() &&
					Game.actors[Game.allyTeamIndices[i]].isActive() &&
					MathUtil.inRange(0, state[8], state[9], stats[22],
						stats[23], Game.actors[Game.allyTeamIndices[i]].state[8],
						Game.actors[Game.allyTeamIndices[i]].state[9]))
				{
					addTarget(Game.allyTeamIndices[i]);
				}
			}
		}
		else if(isAllyTeam())
		{
			for(int i = 0; i < Game.hostileCount; i++)
			{
				if(Game.actors[Game.hostileIndices[i]] != null &&
					Game.actors[Game.hostileIndices[i]].isHostile() &&
					Game.actors[Game.hostileIndices[i]].isActive() &&
					MathUtil.inRange(0, state[8], state[9], stats[22], stats[23],
						Game.actors[Game.hostileIndices[i]].state[8],
						Game.actors[Game.hostileIndices[i]].state[9]))
				{
					addTarget(Game.hostileIndices[i]);
				}
			}
		}

		// The view test uses angle 0 and range values stats[22] and stats[23].
		playerNear = MathUtil.inRange(0, state[8], state[9], stats[22],
			stats[23], Game.player.state[8], Game.player.state[9]);

		chooseTarget(false);
	}

	public final void addTarget(int actorIndex)
	{

		// Takes the first free slot; once all 60 are filled, further actors are dropped without
		// notice.
		for(int i = 0; i < targets.length; i++)
		{
			if(targets[i] == -1)
			{
				targets[i] = actorIndex;

				break;
			}
		}
	}

	public final void chooseTarget(boolean refresh)
	{

		// Passing true leaves targetIndex unchanged.
		if(!refresh)
		{
			if(targets[0] == -1)
			{
				// no actors in range, possibly the player
				targetIndex = -1;

				if(playerNear)
				{
					targetIndex = -2;
				}
			}
			else
			{
				// find the nearest actor in range
				int bestDist = 100000;
				int x = 0;

				targetIndex = -1;

				// The scan stops at the first empty slot. Ties keep the earlier slot because the
				// comparison is strict.
				for(int i = 0; i < targets.length; i++)
				{
					if(targets[i] != -1)
					{
						int thisDist = MathUtil.sqrt(Math.abs((state[8] -
						    Game.actors[targets[i]].state[8]) * (state[8] -
						    Game.actors[targets[i]].state[8]) + (state[9] -
						    Game.actors[targets[i]].state[9]) * (state[9] -
						    Game.actors[targets[i]].state[9])));

						if(thisDist < bestDist)
						{
							x = i;
							bestDist = thisDist;
							targetIndex = x;
						}
					}
					else
					{
						break;
					}
				}

				// If the nearest actor is at 80 and the player at 50, a hostile unit switches to
				// the player. An ally unit with any attack keeps its actor target.
				if(playerNear)
				{
					int playerDist = MathUtil.sqrt(Math.abs((state[8] -
					    Game.player.state[8]) * (state[8] -
					    Game.player.state[8]) + (state[9] -
					    Game.player.state[9]) * (state[9] -
					    Game.player.state[9])));

					if (isHostile())
					{
						// Hostile units prefer the player only when it is strictly nearer than the
						// nearest opposing actor.
						if(playerDist < bestDist)
						{
							targetIndex = -2;
						}
					}
					else if(isAllyTeam())
					{
						// units without any attack go for the player
						if(stats[7] == -1 && stats[10] == -1)
						{
							targetIndex = -2;
						}
					}
				}
			}
		}
	}

	public final void scanAttackCandidates()
	{

		// Units without a missile skip the scan entirely, leaving attackSlot and attackTarget as
		// they were.
		if(stats[7] == -1)
		{
			return;
		}

		for(int i = 0; i < attackCandidates.length; i++)
		{
			attackCandidates[i] = -1;
		}

		attackSlot = -1;

		short facingAngle = getAimAngle();

		// collect active opposing actors within attack range of the aim direction
		if(isAllyTeam())
		{
			for(int i = 0; i < Game.hostileCount; i++)
			{
				if(Game.actors[Game.hostileIndices[i]] != null &&
					Game.actors[Game.hostileIndices[i]].isHostile() &&
					Game.actors[Game.hostileIndices[i]].isActive() &&
					MathUtil.inRange(facingAngle, state[8], state[9], stats[13],
						stats[14], Game.actors[Game.hostileIndices[i]].state[8],
						Game.actors[Game.hostileIndices[i]].state[9]))
				{
					addAttackCandidate(Game.hostileIndices[i]);
				}
			}
		}
		else if(isHostile())
		{
			for(int i = 0; i < Game.allyTeamCount; i++)
			{
				if(Game.actors[Game.allyTeamIndices[i]] != null &&
					Game.actors[Game.allyTeamIndices[i]].isAllyTeam() &&
					Game.actors[Game.allyTeamIndices[i]].isActive() &&
					MathUtil.inRange(facingAngle, state[8], state[9], stats[13],
						stats[14], Game.actors[Game.allyTeamIndices[i]].state[8],
						Game.actors[Game.allyTeamIndices[i]].state[9]))
				{
					addAttackCandidate(Game.allyTeamIndices[i]);
				}
			}
		}

		// The player counts only as an attack target for hostile units.
		if(isHostile())
		{
			playerReachable = MathUtil.inRange(facingAngle, state[8], state[9], stats[13],
			    stats[14], Game.player.state[8], Game.player.state[9]);
		}
		else
		{
			playerReachable = false;
		}

		chooseAttackTarget(false);
	}

	public final void addAttackCandidate(int actorIndex)
	{

		// The list holds 10 slots, so in-range actors beyond that are ignored.
		for(int i = 0; i < attackCandidates.length; i++)
		{
			if(attackCandidates[i] == -1)
			{
				attackCandidates[i] = actorIndex;

				break;
			}
		}
	}

	/**
	 * attackSlot is a slot in attackCandidates while attackTarget is the actor index itself; both
	 * become -2 for the player and -1 for none.
	 */
	public final void chooseAttackTarget(boolean refresh)
	{

		// Passing true leaves attackTarget and attackSlot unchanged.
		if(!refresh)
		{
			if(attackCandidates[0] != -1)
			{
				boolean focusFound = false;

				for(int i = 0; i < attackCandidates.length; i++)
				{
					if(attackCandidates[i] == -1)
					{
						break;
					}

					// The search stops at the first empty slot, so only filled slots are compared.
					if(attackCandidates[i] == attackTarget)
					{
						// keep the current attack target while it stays in range
						focusFound = true;
						attackSlot = i;
						break;
					}
				}

				if(!focusFound)
				{
					// Otherwise the first actor collected is taken, which follows the order of
					// Game's index lists rather than distance.
					attackTarget = attackCandidates[0];
					attackSlot = 0;
				}

				// A reachable player overrides any actor target; playerReachable is only ever true
				// for hostile units.
				if(playerReachable)
				{
					attackTarget = -2;
					attackSlot = -2;
				}
			}
			else
			{
				attackTarget = -1;
				attackSlot = -1;

				if(playerReachable)
				{
					attackTarget = -2;
					attackSlot = -2;
				}
			}
		}
	}

	public final void scanSpecialCandidates()
	{

		if(stats[10] == -1)
		{
			return;
		}

		for(int i = 0; i < specialCandidates.length; i++)
		{
			specialCandidates[i] = -1;
		}

		// The special range stats[15]/stats[16] is tested around the body direction. Candidates
		// must also carry flag 8, which the attack scan does not require.
		short facingAngle = getSpecialAngle();

		// collect active opposing actors within special range of the body direction
		if(isAllyTeam())
		{
			for(int i = 0; i < Game.hostileCount; i++)
			{
				if(Game.actors[Game.hostileIndices[i]] != null &&
					Game.actors[Game.hostileIndices[i]].isHostile() &&
					Game.actors[Game.hostileIndices[i]].isActive() &&
					Actor.hasFlag(Game.actors[Game.hostileIndices[i]], 8) &&
					MathUtil.inRange(facingAngle, state[8], state[9],
						stats[15], stats[16],
						Game.actors[Game.hostileIndices[i]].state[8],
						Game.actors[Game.hostileIndices[i]].state[9]))
				{
					addSpecialCandidate(Game.hostileIndices[i]);
				}
			}
		}
		else if(isHostile())
		{
			for(int i = 0; i < Game.allyTeamCount; i++)
			{
				if(Game.actors[Game.allyTeamIndices[i]] != null &&
					Game.actors[Game.allyTeamIndices[i]].isAllyTeam() &&
					Game.actors[Game.allyTeamIndices[i]].isActive() &&
					Actor.hasFlag(Game.actors[Game.allyTeamIndices[i]], 8) &&
					MathUtil.inRange(facingAngle, state[8], state[9],
						stats[15], stats[16],
						Game.actors[Game.allyTeamIndices[i]].state[8],
						Game.actors[Game.allyTeamIndices[i]].state[9]))
				{
					addSpecialCandidate(Game.allyTeamIndices[i]);
				}
			}
		}

		chooseSpecialTarget();
	}

	public final void addSpecialCandidate(int actorIndex)
	{

		for(int i = 0; i < specialCandidates.length; i++)
		{
			if(specialCandidates[i] == -1)
			{
				specialCandidates[i] = actorIndex;

				break;
			}
		}
	}

	public final void chooseSpecialTarget()
	{

		if(specialCandidates[0] == -1)
		{
			specialTarget = -1;
		}
		else
		{
			specialTarget = specialCandidates[0];
		}
	}

	public final short getSpecialAngle()
	{

		return directionToAngle(state[14], 8);
	}

	/**
	 * Measures from this unit toward the point and splits the result into dirCount directions,
	 * such as 8 for the body and 16 for the aim.
	 */
	public final short directionTo(int x, int y, int dirCount)
	{
		return directionOf(x - state[8], y - state[9], dirCount);
	}

	public final void applyAreaEffect()
	{

		// Level.actorsAt returns the ids at this unit's position, or null when there are none.
		short[] graspingObjects = Level.actorsAt(state[8], state[9]);

		if(graspingObjects != null)
		{
			for(int i = 0; i < graspingObjects.length; i++)
			{
				Actor graspingObject = Game.actorById(graspingObjects[i]);

				if(graspingObject == this || graspingObject == null)
				{
					continue;
				}

				// Any active opposing actor with flag 2 takes a 1000 damage, type 2 hit once. Its
				// source is this unit's position offset by bounds[0] and bounds[1], because the
				// first branch's test already covers every later one. Type 2 never triggers
				// CombatUnit knockback.
				if(isAllyTeam())
				{
					if(!graspingObject.isAllyTeam() && graspingObject.isActive() && Actor.hasFlag(graspingObject, 2))
					{
						graspingObject.takeHit(state[8] + bounds[0],
						    state[9] + bounds[1], 2, 1000);
					}
					else if(!graspingObject.isAllyTeam() && graspingObject.isActive() &&
							Actor.hasFlag(graspingObject, 2))
					{
						graspingObject.takeHit(state[8] + bounds[2],
						    state[9] + bounds[3], 2, 1000);
					}
					else if(!graspingObject.isAllyTeam() && graspingObject.isActive() &&
							Actor.hasFlag(graspingObject, 2))
					{
						graspingObject.takeHit(state[8] + bounds[0],
						    state[9] + bounds[3], 2, 1000);
					}
					else if(!graspingObject.isAllyTeam() && graspingObject.isActive() &&
							Actor.hasFlag(graspingObject, 2))
					{
						graspingObject.takeHit(state[8] + bounds[2],
						    state[9] + bounds[1], 2, 1000);
					}
					else if(!graspingObject.isAllyTeam() && graspingObject.isActive() &&
							Actor.hasFlag(graspingObject, 2))
					{
						graspingObject.takeHit(state[8], state[9], 2, 1000);
					}
				}
				else if(isHostile())
				{
					if(!graspingObject.isHostile() && graspingObject.isActive() &&
							Actor.hasFlag(graspingObject, 2))
					{
						graspingObject.takeHit(state[8] + bounds[0],
						    state[9] + bounds[1], 2, 1000);
					}
					else if(!graspingObject.isHostile() && graspingObject.isActive() &&
							Actor.hasFlag(graspingObject, 2))
					{
						graspingObject.takeHit(state[8] + bounds[2],
								state[9] + bounds[3], 2, 1000);
					}
					else if(!graspingObject.isHostile() && graspingObject.isActive()
							&& Actor.hasFlag(graspingObject, 2))
					{
						graspingObject.takeHit(state[8] + bounds[0],
						    state[9] + bounds[3], 2, 1000);
					}
					else if(!graspingObject.isHostile() && graspingObject.isActive()
							&& Actor.hasFlag(graspingObject, 2))
					{
						graspingObject.takeHit(state[8] + bounds[2],
						    state[9] + bounds[1], 2, 1000);
					}
					else if(!graspingObject.isHostile() && graspingObject.isActive() &&
							Actor.hasFlag(graspingObject, 2))
					{
						graspingObject.takeHit(state[8], state[9], 2, 1000);
					}
				}
			}
		}
	}

	// true if another flagged actor overlaps this one
	public final boolean hasNearbyHelper()
	{

		Actor ref = null;

		// The player is checked first, then the actor table from its last index down. A match
		// needs flag 16 and flag 32 and overlapping bounds.
		if((ref = Game.player) != null)
		{
			if(ref != this &&
			   ref.hasFlag(16) &&
			   Actor.hasFlag(ref, 32) &&
			   MathUtil.intersects(bounds, ref.bounds))
			{
				return true;
			}
		}

		for(int i = Game.actors.length; --i >= 0;)
		{
			ref = Game.actors[i];

			if(ref == null)
			{
				continue;
			}

			if(ref != this && ref.hasFlag(16) &&
					Actor.hasFlag(ref, 32) &&
					MathUtil.intersects(bounds, ref.bounds))
			{
				return true;
			}
		}

		return false;
	}

	public final void stepRespawn()
	{

		// While flag 16 is still set, the unit waits for its animation to end with stats[4] at 0
		// and then clears the flag. After that, each tick either tries to respawn or, with
		// stats[27] at 0, clears flag 8.
		if(!hasFlag(16))
		{
			if(stats[27] > 0)
			{
				// Health, position and animation are reset on every attempt, so a blocked unit
				// stays at home in state 5 and retries each tick until nothing overlaps.
				stats[0] = stats[1];
				setPosition(homeX, homeY);
				setAnimation(1);

				// only come back when the spot is free
				if(!hasNearbyHelper())
				{
					state[3] = 0;

					setFlag(16);
					clearFlag(1024);
					return;
				}
			}
			else
			{
				clearFlag(8);
			}

			return;
		}

		if(stats[4] == 0 && isAnimDone())
		{
			clearFlag(16);
		}
	}

	public final void stepSpecial()
	{

		// Keeps drifting away from the hit while stats[2] lasts, then spends one respawn from
		// stats[27] when the death animation ends.
		if(stats[2] > 0)
		{
			stats[2]--;

			move(aimAngle);
		}

		if(isAnimDone())
		{
			stats[27]--;

			setFlag(1024);

			setState((short) 5);
		}
	}

	public final void handleStun()
	{

		super.handleStun();

		// Body and aim keep turning toward their goals during state 6 even though no scan runs in
		// that state.
		turnTowardDirection();
		turnAimTowardTarget();
	}

	/**
	 * State 7, entered from standing once the body faces the move direction. Momentum in stats[2]
	 * rises by one on even ticks up to stats[21], then the unit switches to walking. Turning away
	 * drops it back to state 0.
	 */
	public final void stepDefend()
	{

		switch(action)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				state[15] = action;

				if(turnTowardDirection())
				{
					move(action);

					// For example, starting from stats[20] = 4 with stats[21] = 8, four increments
					// take about eight ticks, and the next aligned tick switches to state 1.
					if(stats[2] < stats[21])
					{
						if(tickCount % 2 == 0)
						{
							stats[2]++;
						}
					}
					else
					{
						setState((short) 1);
					}
				}
				else
				{
					setState((short) 0);
				}

				turnAimTowardTarget();
				return;
			case 8:
				turnTowardDirection();
				turnAimTowardTarget();

				// Same coasting as in stepWalking: leftover momentum carries the unit along its
				// facing one move per tick.
				if(stats[2] <= 0)
				{
					setState((short) 0);
				}
				else
				{
					stats[2]--;
				}

				move(state[14]);
				return;
			case 9:
				if(isAttackReady())
				{
					startAttack();
				}

				turnTowardDirection();
				break;
			default:
				break;
		}
	}
}
