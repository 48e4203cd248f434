// Player sprite: handles key input, combos, movement, collisions, animation states and camera scrolling
public final class Player2 extends Sprite
{
    public Player2(Assets assets, boolean isAI)
    {
        super(assets, isAI);
    }
    /**
     * The truncated millisecond time of the last recorded combo key.
     */
    public int lastActionTime;
    public boolean hitWall;
    public boolean sliding;
    /**
     * These are the pixels already scrolled in the current turn slide; the value is 0 whenever
     * sliding is false.
     */
    private int slideProgress;
    public int lastDirTapTime;
    public boolean inRecovery;
    public int recoverTicks;
    private int comboStep1;
    private int comboStep2;
    private byte idleTicks;
    public int hitCount;
    /**
     * From a hitCount of 0, maxHitCount + 2 contacts collect a flyer.
     */
    public int maxHitCount = 3;
    public int holdTicks;
    /**
     * 4 means no prompted key. In the held state, 0 to 3 make keys 2, 8, 6 and 4 respectively the
     * key that frees the hero.
     */
    public int attackMode = 4;
    public boolean chargeReady;
    public Enemy partner;
    public Enemy opponent;
    public int storedY;
    public boolean canMove;
    public boolean stunned;

    public final void clearPressedKey()
    {
        Game.pressedKey = 0;
    }

    public final void clearHeldKey()
    {
        Game.heldKey = 0;
    }

    // Handles the key of this frame and starts the matching move or combo step
    public final void reachedGround()
    {
        // Only process keys while the game is running and input is allowed
        if (Game.gameState != 10 || !Game.needsReset)
        {
            // needsReset is cleared while attacks, hit reactions, take-offs, camera slides and the
            // death fall run, so no key is acted on in those states.
            return;
        }
        // The negative codes share cases with keypad 2, 4, 5, 6 and 8. Digits 0, 1, 3, 7 and 9 are
        // matched only by their character codes 48 to 57.
        switch (Game.heldKey)
        {
        case -6: // soft key: open the menu
            Game.heldKey = 0;
            clearPressedKey();
            if (inRecovery)
            {
                return;
            }
            // Ignored while in the held state
            if (animIndex == 34 + speedLimit)
            {
                return;
            }
            play(0 + speedLimit, posY, 0);
            Game.saveSpritePositions();
            Game.messageTimer = 0;
            Game.messageActive = false;
            Game.menuRequested = true;
            // Level type 3 has a running timer that is stopped here
            if (Game.levelType == 3)
            {
                Game.timerActive = false;
                Game.lastTickMs = System.currentTimeMillis();
                Game.timerBaseMs = Game.lastTickMs;
            }
            // State 9 with needsReset false keeps this method returning early until the game is
            // back in state 10 and an update sets needsReset again.
            Game.gameState = 9;
            Game.needsReset = false;
            return;

        case -5:
        case 53: // keypad 5: attack, combines with keypad 8 into combos
            {
            // comboStep1 and comboStep2 hold the character codes 53 ('5') and 56 ('8') of the
            // first two combo keys, whichever of a key's two codes was pressed. A third 5 or 8
            // within 300 ms of the second picks the special move from all three keys: 5-8-5 plays
            // 26, 5-8-8 plays 24, 8-5-5 plays 28 and 8-5-8 plays 30, each plus the facing.
            clearPressedKey();
            if (inRecovery)
            {
                return;
            }
            // While stunned, each attack press advances Game.storyLine instead of attacking.
            if (stunned)
            {
                Game.storyLine++;
                return;
            }
            // There is no attack during a hit reaction (32) or the held state (34).
            if (animIndex == 32 + speedLimit)
            {
                return;
            }
            if (animIndex == 34 + speedLimit)
            {
                return;
            }
            // The milliseconds are truncated to int. The differences below still come out right
            // across the wrap because int subtraction wraps too, as long as the two times are less
            // than about 24 days apart.
            int currentTime = (int)System.currentTimeMillis();
            if (animIndex == 10 + speedLimit)
            {
                // Attack while jumping
                setSubVelocity(velX, velY, accX, accY);
                play(22 + speedLimit, 350, 1);
                return;
            }
            // From a run, key 5 always gives 20 plus the facing, the attack that pushes monsters
            // and boss2 back.
            if (animIndex == 6 + speedLimit)
            {
                play(20 + speedLimit, posY, 1);
                return;
            }
            // First key of a possible combo
            if (comboStep1 == 0 && comboStep2 == 0)
            {
                // The first key only records itself and shows standing. The attack comes from a
                // second key, or from the standing update once 300 ms pass.
                comboStep1 = 53;
                resetTimerHeld();
                lastActionTime = currentTime;
                play(0 + speedLimit, posY, 0);
                return;
            }
            if (comboStep1 == 56 && comboStep2 == 0)
            {
                // Previous key was 8 - second key must follow within 300 ms
                if (currentTime - lastActionTime <= 300)
                {
                    comboStep2 = 53;
                    resetTimerHeld();
                    lastActionTime = currentTime;
                    return;
                }
                // If the second key is too slow, the first is dropped and this press starts
                // nothing.
                comboStep1 = 0;
                return;
            }
            if (comboStep1 == 56 && comboStep2 == 53)
            {
                // 8 then 5: special move costing 15 energy
                if (currentTime - lastActionTime <= 300)
                {
                    // animSpeed is the energy meter here. With less than 15 the combo is dropped
                    // and the hero only stands.
                    if (animSpeed >= 15)
                    {
                        animSpeed -= 15;
                        play(28 + speedLimit, posY, 1);
                        // inRecovery blocks every key until the standing update clears it.
                        inRecovery = true;
                        // The opponent is shown 10 px from the hero on the facing side. It plays
                        // animation 0 when the hero faces right and 2 when he faces left.
                        if (speedLimit == 0)
                        {
                            opponent.setPosition(posX + 10, posY);
                            ((Sprite)opponent).visible = true;
                            opponent.play(0, posY, 1);
                        }
                        else
                        {
                            opponent.setPosition(posX - 10, posY);
                            ((Sprite)opponent).visible = true;
                            opponent.play(2, posY, 1);
                        }
                        comboStep1 = 0;
                        comboStep2 = 0;
                        return;
                    }
                    else
                    {
                        play(0 + speedLimit, posY, 0);
                        comboStep1 = 0;
                        comboStep2 = 0;
                    }
                }
                else
                {
                    comboStep1 = 0;
                    comboStep2 = 0;
                }
                return;
            }
            if (comboStep1 == 53 && comboStep2 == 56)
            {
                // 5 then 8: special move costing 15 energy
                if (currentTime - lastActionTime <= 300)
                {
                    if (animSpeed >= 15)
                    {
                        animSpeed -= 15;
                        play(26 + speedLimit, posY, 1);
                        inRecovery = true;
                        if (speedLimit == 0)
                        {
                            opponent.setPosition(posX + 10, posY);
                            ((Sprite)opponent).visible = true;
                            opponent.play(0, posY, 1);
                        }
                        else
                        {
                            opponent.setPosition(posX - 10, posY);
                            ((Sprite)opponent).visible = true;
                            opponent.play(2, posY, 1);
                        }
                        comboStep1 = 0;
                        comboStep2 = 0;
                        return;
                    }
                    else
                    {
                        play(0 + speedLimit, posY, 0);
                        comboStep1 = 0;
                        comboStep2 = 0;
                    }
                }
                else
                {
                    comboStep1 = 0;
                    comboStep2 = 0;
                }
                return;
            }
            if (comboStep1 == 53 && comboStep2 == 0)
            {
                // Single key 5: one of two random attacks
                comboStep1 = 0;
                comboStep2 = 0;
                // A second 5 while the first is pending attacks at once. comboIdx 0 or 1 picks 20
                // or 22, shifted by one bit so the facing parity survives: facing left with
                // comboIdx 1 plays 20 + 1 + 2 = 23.
                int comboIdx = Math.abs(Game.random.nextInt()) % 2;
                play(20 + speedLimit + (comboIdx << 1), posY, 1);
                return;
            }
            if (comboStep1 == 53 && comboStep2 == 53)
            {
                play(0 + speedLimit, posY, 0);
                comboStep1 = 0;
                comboStep2 = 0;
                return;
            }
            // Combo window expired
            if (currentTime - lastActionTime >= 300)
            {
                comboStep1 = 0;
                comboStep2 = 0;
                return;
            }
            return;
            }

        case -4:
        case 54: // keypad 6: move right
            clearPressedKey();
            if (inRecovery)
            {
                return;
            }
            if (stunned)
            {
                return;
            }
            if (animIndex == 34 + speedLimit)
            {
                // The prompted direction inside the timing window ends the held state
                if (attackMode == 2 && holdTicks > 5 && holdTicks <= 10)
                {
                    attackMode = 4;
                    chargeReady = false;
                    play(0 + speedLimit, posY, 0);
                    return;
                }
                // A direction key other than the prompted one, pressed in ticks 6 to 10, only sets
                // chargeReady. Before tick 6 or after tick 10 it does nothing.
                if (holdTicks > 5)
                {
                    if (holdTicks > 10)
                    {
                        return;
                    }
                    chargeReady = true;
                    return;
                }
                return;
            }
            // Already facing right
            if (animIndex % 2 == 0)
            {
                if (animIndex != 0 && animIndex != 2)
                {
                    // Steering while jumping
                    if (animIndex == 10 && accY != 0)
                    {
                        // velY + (accY >> 1) is the vertical offset of the coming step; >> 1
                        // halves toward minus infinity, so accY -3 adds -2. Drift is enabled when
                        // the spots ahead and at the hero's own x are both free at that offset,
                        // and dropped again once the offset exceeds one tile.
                        if (!isOnSolidTile(10, velY + (accY >> 1)) && !isOnSolidTile(0, velY + (accY >> 1)))
                        {
                            hitWall = true;
                        }
                        if (velY + (accY >> 1) > 16)
                        {
                            hitWall = false;
                            return;
                        }
                    }
                    return;
                }
                int now = (int)System.currentTimeMillis();
                // From standing or idle, a press within 300 ms of lastDirTapTime runs (6) and any
                // other press walks (4). Other right-facing ground states ignore the key.
                if (now - lastDirTapTime < 300)
                {
                    play(6, posY, 0);
                }
                else
                {
                    play(4, posY, 0);
                }
                return;
            }
            // Turn to face right
            if (animIndex != 11)
            {
                // Only the left-facing airborne state 11 refuses the turn. Every other left-facing
                // state turns at once and sets sliding, which starts the camera slide.
                speedLimit = 0;
                sliding = true;
                play(0, posY, 0);
                return;
            }
            return;

        case -3:
        case 52: // keypad 4: move left
            clearPressedKey();
            if (inRecovery)
            {
                return;
            }
            if (stunned)
            {
                return;
            }
            if (animIndex == 34 + speedLimit)
            {
                // The prompted direction inside the timing window ends the held state
                if (attackMode == 3 && holdTicks > 5 && holdTicks <= 10)
                {
                    attackMode = 4;
                    chargeReady = false;
                    play(0 + speedLimit, posY, 0);
                    return;
                }
                if (holdTicks > 5)
                {
                    if (holdTicks > 10)
                    {
                        return;
                    }
                    chargeReady = true;
                    return;
                }
                return;
            }
            // Already facing left
            if (animIndex % 2 == 1)
            {
                if (animIndex != 1 && animIndex != 3)
                {
                    // Steering while jumping
                    if (animIndex == 11 && accY != 0)
                    {
                        if (!isOnSolidTile(-10, velY + (accY >> 1)) && !isOnSolidTile(0, velY + (accY >> 1)))
                        {
                            hitWall = true;
                        }
                        if (velY + (accY >> 1) > 16)
                        {
                            hitWall = false;
                            return;
                        }
                    }
                    return;
                }
                int currTime = (int)System.currentTimeMillis();
                if (currTime - lastDirTapTime < 300)
                {
                    play(7, posY, 0);
                }
                else
                {
                    play(5, posY, 0);
                }
                return;
            }
            // Turn to face left
            if (animIndex != 10)
            {
                // The mirror of the right turn: only the right-facing airborne state 10 refuses
                // it.
                speedLimit = 1;
                sliding = true;
                play(1, posY, 0);
                return;
            }
            return;

        case -2:
        case 56: // keypad 8: attack, combines with keypad 5 into combos
            {
            clearPressedKey();
            if (inRecovery)
            {
                return;
            }
            if (stunned)
            {
                return;
            }
            if (animIndex == 32 + speedLimit)
            {
                return;
            }
            if (animIndex == 34 + speedLimit)
            {
                // The prompted direction inside the timing window ends the held state
                if (attackMode != 1 || holdTicks <= 5 || holdTicks > 10)
                {
                    if (holdTicks > 5)
                    {
                        if (holdTicks > 10)
                        {
                            return;
                        }
                        chargeReady = true;
                        return;
                    }
                    return;
                }
                attackMode = 4;
                chargeReady = false;
                play(0 + speedLimit, posY, 0);
                return;
            }
            int currentTimeX = (int)System.currentTimeMillis();
            if (animIndex == 10 + speedLimit)
            {
                // Attack while jumping
                setSubVelocity(velX, velY, accX, accY);
                play(14 + speedLimit, 350, 1);
                return;
            }
            if (animIndex == 6 + speedLimit)
            {
                play(12 + speedLimit, posY, 1);
                return;
            }
            // First key of a possible combo
            if (comboStep1 == 0 && comboStep2 == 0)
            {
                comboStep1 = 56;
                resetTimerHeld();
                lastActionTime = currentTimeX;
                play(0 + speedLimit, posY, 0);
                return;
            }
            if (comboStep1 == 53 && comboStep2 == 0)
            {
                // Previous key was 5 - second key must follow within 300 ms
                if (currentTimeX - lastActionTime <= 300)
                {
                    comboStep2 = 56;
                    resetTimerHeld();
                    lastActionTime = currentTimeX;
                    return;
                }
                comboStep1 = 0;
                return;
            }
            if (comboStep1 == 53 && comboStep2 == 56)
            {
                // 5 then 8: special move costing 15 energy
                if (currentTimeX - lastActionTime <= 300)
                {
                    if (animSpeed >= 15)
                    {
                        animSpeed -= 15;
                        play(24 + speedLimit, posY, 1);
                        inRecovery = true;
                        if (speedLimit == 0)
                        {
                            opponent.setPosition(posX + 10, posY);
                            ((Sprite)opponent).visible = true;
                            opponent.play(0, posY, 1);
                        }
                        else
                        {
                            opponent.setPosition(posX - 10, posY);
                            ((Sprite)opponent).visible = true;
                            opponent.play(2, posY, 1);
                        }
                        comboStep1 = 0;
                        comboStep2 = 0;
                        return;
                    }
                    else
                    {
                        play(0 + speedLimit, posY, 0);
                        comboStep1 = 0;
                        comboStep2 = 0;
                    }
                }
                else
                {
                    comboStep1 = 0;
                    comboStep2 = 0;
                }
                return;
            }
            if (comboStep1 == 56 && comboStep2 == 53)
            {
                // 8 then 5: special move costing 15 energy
                if (currentTimeX - lastActionTime <= 300)
                {
                    if (animSpeed >= 15)
                    {
                        animSpeed -= 15;
                        play(30 + speedLimit, posY, 1);
                        inRecovery = true;
                        if (speedLimit == 0)
                        {
                            opponent.setPosition(posX + 10, posY);
                            ((Sprite)opponent).visible = true;
                            opponent.play(0, posY, 1);
                        }
                        else
                        {
                            opponent.setPosition(posX - 10, posY);
                            ((Sprite)opponent).visible = true;
                            opponent.play(2, posY, 1);
                        }
                        comboStep1 = 0;
                        comboStep2 = 0;
                        return;
                    }
                    else
                    {
                        play(0 + speedLimit, posY, 0);
                        comboStep1 = 0;
                        comboStep2 = 0;
                    }
                }
                else
                {
                    comboStep1 = 0;
                    comboStep2 = 0;
                }
                return;
            }
            if (comboStep1 == 56 && comboStep2 == 0)
            {
                // Single key 8: one of three random attacks
                comboStep1 = 0;
                comboStep2 = 0;
                // comboIdx2 0, 1 or 2 gives 12, 14 or 16 plus the facing.
                int comboIdx2 = Math.abs(Game.random.nextInt()) % 3;
                play(12 + speedLimit + (comboIdx2 << 1), posY, 1);
                return;
            }
            if (comboStep1 == 56 && comboStep2 == 56)
            {
                play(0 + speedLimit, posY, 0);
                comboStep1 = 0;
                comboStep2 = 0;
                return;
            }
            // Combo window expired
            if (currentTimeX - lastActionTime >= 300)
            {
                comboStep1 = 0;
                comboStep2 = 0;
                return;
            }
            return;
            }

        case -1:
        case 50: // keypad 2: jump
            clearPressedKey();
            if (inRecovery)
            {
                return;
            }
            if (stunned)
            {
                return;
            }
            if (animIndex == 34 + speedLimit)
            {
                // The prompted direction inside the timing window ends the held state
                if (attackMode == 0 && holdTicks > 5 && holdTicks <= 10)
                {
                    attackMode = 4;
                    chargeReady = false;
                    play(0 + speedLimit, posY, 0);
                    return;
                }
                if (holdTicks > 5)
                {
                    if (holdTicks > 10)
                    {
                        return;
                    }
                    chargeReady = true;
                    return;
                }
                return;
            }
            // The jump is refused while airborne, in a hit reaction or already taking off.
            if (animIndex != 10 + speedLimit && animIndex != 32 + speedLimit && animIndex != 8 + speedLimit)
            {
                play(8 + speedLimit, posY, 1);
            }
            return;

        case 49: // keypad 1: jump to the left
            clearPressedKey();
            if (inRecovery)
            {
                return;
            }
            if (stunned)
            {
                return;
            }
            if (animIndex == 34 + speedLimit)
            {
                return;
            }
            // Facing right: turn left and jump
            if (animIndex == 0 || animIndex == 2)
            {
                // sliding makes the take-off update scroll the camera before the jump goes on.
                speedLimit = 1;
                sliding = true;
                play(9, posY, 1);
                if (!isOnSolidTile(10, velY + (accY >> 1)) && !isOnSolidTile(0, velY + (accY >> 1)))
                {
                    hitWall = true;
                }
            }
            // Facing left: jump with sideways movement if the way is free
            if (animIndex == 1 || animIndex == 3 || animIndex == 7)
            {
                // 7 is running left, so a running hero can jump sideways without stopping first.
                play(9, posY, 1);
                if (!isOnSolidTile(-10, velY + (accY >> 1)) && !isOnSolidTile(0, velY + (accY >> 1)))
                {
                    hitWall = true;
                }
            }
            return;

        case 51: // keypad 3: jump to the right
            clearPressedKey();
            if (inRecovery)
            {
                return;
            }
            if (stunned)
            {
                return;
            }
            if (animIndex == 34 + speedLimit)
            {
                return;
            }
            // Facing left: turn right and jump
            if (animIndex == 1 || animIndex == 3)
            {
                speedLimit = 0;
                sliding = true;
                play(8, posY, 1);
                if (!isOnSolidTile(10, velY + (accY >> 1)) && !isOnSolidTile(0, velY + (accY >> 1)))
                {
                    hitWall = true;
                }
            }
            // Facing right: jump with sideways movement if the way is free
            if (animIndex == 0 || animIndex == 2 || animIndex == 6)
            {
                play(8, posY, 1);
                if (!isOnSolidTile(10, velY + (accY >> 1)) && !isOnSolidTile(0, velY + (accY >> 1)))
                {
                    hitWall = true;
                }
            }
            return;

        case 55: // keypad 7: call or use the partner
            clearPressedKey();
            if (inRecovery)
            {
                return;
            }
            if (stunned)
            {
                return;
            }
            if (animIndex == 34 + speedLimit)
            {
                return;
            }
            // Partner already out: make it attack
            if (((Sprite)partner).visible && partner.animIndex != 6 + partner.speedLimit && partner.animIndex != 0 + partner.speedLimit && partner.animIndex != 12 + partner.speedLimit && partner.animIndex != 14 + partner.speedLimit)
            {
                // The partner is not told to attack while it is already in 0, 6, 12 or 14 plus its
                // own facing.
                partner.play(14 + partner.speedLimit, partner.posY, 1);
                return;
            }
            // Standing with full energy and a living partner: summon it next to the hero
            if ((animIndex == 0 + speedLimit || animIndex == 2 + speedLimit) && !((Sprite)partner).visible && partner.frameDelay > 0 && animSpeed >= maxHealth)
            {
                // Summoning spends the whole energy meter.
                animSpeed = 0;
                ((Sprite)partner).visible = true;
                // The partner's range is centred on the hero, reach pixels to each side.
                partner.maxX = posX + partner.reach;
                partner.minX = posX - partner.reach;
                if (speedLimit == 1)
                {
                    // The partner is first put on the hero so isClear tests the 30 px offset from
                    // the hero's spot. It ends 30 px to the facing side when that is clear,
                    // otherwise at the hero's x, 102 px higher in both cases, and faces the other
                    // way.
                    partner.setPosition(posX, posY);
                    if (partner.isClear(-30, 0))
                    {
                        partner.setPosition(posX - 30, posY - 102);
                    }
                    else
                    {
                        partner.setPosition(posX, posY - 102);
                    }
                    partner.speedLimit = 0;
                }
                else
                {
                    partner.setPosition(posX, posY);
                    if (partner.isClear(30, 0))
                    {
                        partner.setPosition(posX + 30, posY - 102);
                    }
                    else
                    {
                        partner.setPosition(posX, posY - 102);
                    }
                    partner.speedLimit = 1;
                }
                partner.play(12 + partner.speedLimit, partner.posY, 1);
                return;
            }
            return;

        case 48: // keypad 0: drop through the platform
            clearPressedKey();
            if (inRecovery)
            {
                return;
            }
            if (stunned)
            {
                return;
            }
            if (animIndex == 34 + speedLimit)
            {
                return;
            }
            if (animIndex == 0 + speedLimit || animIndex == 2 + speedLimit)
            {
                // Tiles are 16 px: posX 40 and posY 47 give column 2 and row 3, the row under the
                // feet. With no 0 tile before mapRows, the key does nothing.
                int tileX = posX / 16;
                int tileY = (posY / 16) + 1;
                // Look for an empty tile below and drop if one exists
                while (tileY < Game.mapRows)
                {
                    if (Game.extraLayer[tileY][tileX] != 0)
                    {
                        tileY++;
                    }
                    else
                    {
                        // The one-pixel step down is skipped when an enemy is right below;
                        // tryAdvanceTile then decides whether the fall starts.
                        if (!isAboveEnemy(0, 1))
                        {
                            posY++;
                        }
                        tryAdvanceTile(10 + speedLimit);
                        return;
                    }
                }
                return;
            }
            return;

        case 57: // keypad 9
            clearPressedKey();
            if (inRecovery)
            {
                return;
            }
            if (stunned)
            {
                return;
            }
            if (canMove)
            {
                Game.specialKeyPressed = true;
                // storedY takes specialTimer only while it is 70 to 79, but specialKeyPressed is
                // set whatever the timer shows.
                if (Game.specialTimer >= 70)
                {
                    if (Game.specialTimer >= 80)
                    {
                        return;
                    }
                    storedY = Game.specialTimer;
                }
            }
            return;

        default:
            break;
        }
    }

    // Clamps the hero to the map and scrolls the camera so the hero stays in view
    public final void isWallAhead()
    {
        // posX is kept within 0 to mapPixelWidth - 16, one 16 px tile short of the right edge.
        int newX = posX < 0 ? 0 : posX;
        posX = newX;
        newX = posX > Game.mapPixelWidth - 16 ? Game.mapPixelWidth - 16 : posX;
        posX = newX;

        // Vertical camera offset depends on the level type
        if (Game.levelType == 4 || Game.levelType == 6)
        {
            Game.cameraY = 0;
        }
        else if (Game.levelType == 6)
        {
            Game.cameraY = 0;
        }
        else if (posY >= (Game.screenHeight >> 1) + 32)
        {
            Game.cameraY = 32;
        }
        else if (posY <= (Game.screenHeight >> 1))
        {
            Game.cameraY = 0;
        }
        else
        {
            // cameraY follows posY only across a 32 px band. With screenHeight 320 the band is
            // posY 160 to 192: posY 170 gives cameraY 10, and anything outside the band gives 0 or
            // 32.
            Game.cameraY = posY - (Game.screenHeight >> 1);
        }

        int offset = 0;
        int margin;

        // Horizontal margin between hero and screen edge depends on the level type
        if (Game.levelType == 4 || Game.levelType == 6)
        {
            // With half the screen as margin, both facings give the same cameraX (posX -
            // screenWidth / 2). That is why turning in level types 4 and 6 needs no camera slide.
            margin = (Game.screenWidth >> 1);
        }
        else
        {
            margin = (Game.screenWidth >> 2);
        }

        // Facing right keeps the hero margin pixels from the left screen edge, and facing left
        // keeps him margin pixels from the right edge. Both are clamped to 0 and mapPixelWidth -
        // screenWidth. With screenWidth 240, margin 60 and mapPixelWidth 1000, posX 300 gives
        // cameraX 240 facing right and 120 facing left.
        if (speedLimit == 0)
        {
            // Facing right
            if (posX <= margin)
            {
                Game.cameraX = 0;
                return;
            }

            if (posX > margin && posX < Game.mapPixelWidth - Game.screenWidth + margin)
            {
                Game.cameraX = posX - margin;
                return;
            }

            if (posX >= Game.mapPixelWidth - Game.screenWidth + margin)
            {
                Game.cameraX = Game.mapPixelWidth - Game.screenWidth;
                return;
            }
            return;
        }

        // Facing left
        if (posX <= Game.screenWidth - margin)
        {
            Game.cameraX = 0;
            return;
        }
        if (posX > Game.screenWidth - margin && posX < Game.mapPixelWidth - margin)
        {
            Game.cameraX = posX - Game.screenWidth + margin;
            return;
        }
        if (posX >= Game.mapPixelWidth - margin)
        {
            Game.cameraX = Game.mapPixelWidth - Game.screenWidth;
            return;
        }
    }

    // Scrolls the camera horizontally in the facing direction
    // amount: pixel amount to scroll the camera
    public final void scrollBy(int amount)
    {
        if (speedLimit == 0)
        {
            Game.cameraX += amount;
        }
        else
        {
            Game.cameraX -= amount;
        }
    }

    // Starts the fall animation when there is no floor below, otherwise snaps the hero onto the tile
    // nextAnimIdx: animation index of the fall state
    // Returns true if the hero started falling
    public final boolean tryAdvanceTile(int nextAnimIdx)
    {
        int offsetY = 16 - posY % 16;
        if (!isOnSolidTile(0, 16) && !isAboveEnemy(0, 16))
        {
            // No floor below - start falling
            resetSpeed = false;
            setFrameWithSize(nextAnimIdx + speedLimit, 1, 350, 1, subX, subY);
            return true;
        }
        // Floor exists below - snap to tile boundary
        int snapY = posY;
        // posY + offsetY - 1 is the bottom pixel row of the current 16 px tile. posY 37 gives
        // offset 11 and ends at 47, while posY 47 stays 47, so repeated calls leave a standing
        // hero in place.
        int newY = snapY + offsetY;
        posY = newY;
        int snapYm1 = newY - 1;
        posY = snapYm1;
        return false;
    }

    // Per-frame update for the current animation state
    public final void isMovingUp()
    {
        // Count down the hit protection
        if (dead)
        {
            // Here dead is the hero's short hit protection. It clears itself on the 11th update
            // after being set, when deathOverlayDeadTime passes 10.
            deathOverlayDeadTime++;
            if (deathOverlayDeadTime > 10)
            {
                deathOverlayDeadTime = 0;
                dead = false;
            }
        }

        // speedLimit is the facing, 0 right and 1 left. It is added to every animation index, so
        // even indices face right and odd ones face left.
        switch (animIndex)
        {
        case 0:
        case 1:
            // Standing: fall if there is no floor, check collisions and run pending combos
            if (!sliding && tryAdvanceTile(10))
            {
                return;
            }
            if (inRecovery)
            {
                // recoverTicks counts standing updates after a special move and clears inRecovery
                // on the fourth.
                recoverTicks++;
                if (recoverTicks > 3)
                {
                    inRecovery = false;
                    recoverTicks = 0;
                }
            }
            if (stunned)
            {
                return;
            }
            // The standing update re-enables input on every update; the slide below turns it off
            // again while it runs.
            Game.needsReset = true;

            // While sliding the hero neither moves nor checks collisions, and the fall check above
            // is skipped as well.
            if (!sliding)
            {
                int flyCount = Game.flyers.size();
                if (flyCount > 0)
                {
                    int fi = 0;
                    while (fi < flyCount)
                    {
                        Enemy flyer = (Enemy)Game.flyers.elementAt(fi);
                        // Flyers in animations 2 and 6 hurt the hero. Any other flyer can only be
                        // collected, and only while it is in 4 or 8.
                        if (flyer.animIndex != 2 && flyer.animIndex != 6)
                        {
                            // Touching this flyer for a few frames removes it and restores health
                            Enemy attackFlyer = (Enemy)Game.flyers.elementAt(fi);
                            if ((attackFlyer.animIndex == 4 || attackFlyer.animIndex == 8) && hitsSpriteAt((Enemy)Game.flyers.elementAt(fi), velX + (accX >> 1), velY + (accY >> 1)))
                            {
                                // hitCount is shared by all flyers and is not reset between them.
                                // Each contact adds one until it passes maxHitCount, and the next
                                // contact collects the flyer, so the fifth contact does it with
                                // the default 3.
                                if (hitCount > maxHitCount)
                                {
                                    hitCount = 0;
                                    Game.flyers.removeElementAt(fi);
                                    // Health gains 10, capped at hitPoints: frameDelay 95 with
                                    // hitPoints 100 ends at 100.
                                    frameDelay += 10;
                                    if (frameDelay >= hitPoints)
                                    {
                                        frameDelay = hitPoints;
                                    }
                                    // Breaking right after removeElementAt keeps the loop from
                                    // indexing the shortened vector with the old flyCount.
                                    break;
                                }
                                hitCount++;
                            }
                        }
                        else if (hitsSpriteAt((Enemy)Game.flyers.elementAt(fi), velX + (accX >> 1), velY + (accY >> 1)))
                        {
                            // Hero was hit by a flyer - knock back and take damage
                            if (speedLimit == 0)
                            {
                                if (!isOnSolidTile(-10, 0) && !isAboveEnemy(-10, 0))
                                {
                                    posX -= 10;
                                }
                            }
                            else if (!isOnSolidTile(10, 0) && !isAboveEnemy(10, 0))
                            {
                                posX += 10;
                            }
                            // Health drops by 5 and never goes below 0: frameDelay 3 becomes 0,
                            // not -2.
                            int dmgAmount = frameDelay - 5;
                            frameDelay = dmgAmount;
                            if (dmgAmount < 0)
                            {
                                frameDelay = 0;
                            }
                            play(32 + speedLimit, posY, 1);
                            break;
                        }
                        fi++;
                    }
                }

                // Check collisions with ground monsters
                boolean mobHit = false;
                if (Game.monsters != null)
                {
                    for (int mi = 0; mi < Game.monsters.length; mi++)
                    {
                        // Monsters of kind 5 never hurt by touch; they block instead. They block
                        // either by overlap, or when they stand in animation 0 on the same posY
                        // within 16 px of where the hero is about to be.
                        if (Game.monsters[mi].kind != 5)
                        {
                            if (hitsSpriteAt(Game.monsters[mi], velX + (accX >> 1), velY + (accY >> 1)))
                            {
                                // Knock-back is 10 px against the facing and is skipped when a
                                // solid tile or an enemy occupies that spot. The damage and the
                                // hit reaction apply either way.
                                if (speedLimit == 0)
                                {
                                    if (!isOnSolidTile(-10, 0) && !isAboveEnemy(-10, 0))
                                    {
                                        posX -= 10;
                                    }
                                }
                                else if (!isOnSolidTile(10, 0) && !isAboveEnemy(10, 0))
                                {
                                    posX += 10;
                                }
                                int dmgAmount = frameDelay - 5;
                                frameDelay = dmgAmount;
                                if (dmgAmount < 0)
                                {
                                    frameDelay = 0;
                                }
                                play(32 + speedLimit, posY, 1);
                                // Only the first touching monster hurts the hero per update. The
                                // loop stops here, so kind 5 blockers later in the array are not
                                // checked on this update.
                                break;
                            }
                        }
                        else if (hitsSpriteAt(Game.monsters[mi], velX + (accX >> 1), velY + (accY >> 1)) || posX + velX + (accX >> 1) > Game.monsters[mi].posX - 16 && posX + velX + (accX >> 1) < Game.monsters[mi].posX + 16 && posY == Game.monsters[mi].posY && Game.monsters[mi].animIndex == 0)
                        {
                            // Blocking monster - stop moving into it
                            velX = 0;
                            accX = 0;
                            velY = 0;
                            accY = 0;
                            mobHit = true;
                        }
                    }
                }

                // Check collision with boss1
                if (Game.boss1 != null && hitsSpriteAt(Game.boss1, velX + (accX >> 1), velY + (accY >> 1)))
                {
                    if (speedLimit == 0)
                    {
                        if (!isOnSolidTile(-10, 0) && !isAboveEnemy(-10, 0))
                        {
                            posX -= 10;
                        }
                    }
                    else if (!isOnSolidTile(10, 0) && !isAboveEnemy(10, 0))
                    {
                        posX += 10;
                    }
                    int dmgAmount = frameDelay - 5;
                    frameDelay = dmgAmount;
                    if (dmgAmount < 0)
                    {
                        frameDelay = 0;
                    }
                    play(32 + speedLimit, posY, 1);
                    // A boss hit ends the update at once, with no movement, slide or combo
                    // handling on this update.
                    return;
                }

                // Check collision with boss2
                if (Game.boss2 != null && hitsSpriteAt(Game.boss2, velX + (accX >> 1), velY + (accY >> 1)))
                {
                    if (speedLimit == 0)
                    {
                        if (!isOnSolidTile(-10, 0) && !isAboveEnemy(-10, 0))
                        {
                            posX -= 10;
                        }
                    }
                    else if (!isOnSolidTile(10, 0) && !isAboveEnemy(10, 0))
                    {
                        posX += 10;
                    }
                    int dmgAmount = frameDelay - 5;
                    frameDelay = dmgAmount;
                    if (dmgAmount < 0)
                    {
                        frameDelay = 0;
                    }
                    play(32 + speedLimit, posY, 1);
                    return;
                }

                // No solid tile ahead and no blocking monster - apply movement
                if (!isOnSolidTile(velX + (accX >> 1), velY + (accY >> 1)) && !mobHit)
                {
                    // Movement happens only when the target of the step is free of solid tiles and
                    // no kind 5 monster blocked it; there is no partial step.
                    updatePhysics();
                }
            }

            // After turning, scroll the camera over to the new side in steps of 10 pixels
            if (sliding)
            {
                // Input stays off for the whole slide and comes back only with the last scroll
                // step.
                Game.needsReset = false;

                if (Game.levelType == 4 || Game.levelType == 6)
                {
                    sliding = false;
                    slideProgress = 0;
                    Game.needsReset = true;
                }
                else
                {
                    // maxScroll is the cameraX change a turn causes: the two facings differ by
                    // screenWidth - 2 * (screenWidth >> 2), half the screen. Near the map ends it
                    // shrinks to posX - screenWidth / 4 or mapPixelWidth - posX - screenWidth / 4,
                    // and outside that middle range it is 0. With screenWidth 240 it is 120, taken
                    // as eleven 10 px steps and then a last step of 10.
                    int maxScroll = 0;
                    if (posX > (Game.screenWidth >> 2) && posX < Game.mapPixelWidth - (Game.screenWidth >> 2))
                    {
                        if (posX >= Game.screenWidth - (Game.screenWidth >> 2) && posX <= Game.mapPixelWidth - Game.screenWidth + (Game.screenWidth >> 2))
                        {
                            maxScroll = Game.screenWidth >> 1;
                        }
                        else if (posX < Game.screenWidth - (Game.screenWidth >> 2))
                        {
                            maxScroll = posX - (Game.screenWidth >> 2);
                        }
                        else
                        {
                            maxScroll = (Game.mapPixelWidth - posX) - (Game.screenWidth >> 2);
                        }
                    }

                    // If maxScroll is 10 or less, the stepping is skipped and one scrollBy of the
                    // remainder ends the slide, even when that remainder is 0.
                    if (slideProgress < maxScroll - 10)
                    {
                        scrollBy(10);
                        slideProgress += 10;
                        return;
                    }
                    scrollBy(maxScroll - slideProgress);
                    sliding = false;
                    slideProgress = 0;
                    Game.needsReset = true;
                }
            }

            // A single combo key with no second key: attack once the combo window has passed
            if (comboStep1 != 0 && comboStep2 == 0)
            {
                int cTime = (int)System.currentTimeMillis();
                if (cTime - lastActionTime <= 300)
                {
                    return;
                }
                // For 8, comboBase picks 12, 14 or 16 plus the facing; 5 always plays 20 plus the
                // facing.
                int comboBase = Math.abs(Game.random.nextInt()) % 3;
                if (comboStep1 == 56)
                {
                    play(12 + speedLimit + (comboBase << 1), posY, 1);
                    return;
                }
                if (comboStep1 == 53)
                {
                    play(20 + speedLimit, posY, 1);
                    return;
                }
            }
            else if (comboStep1 != 0 && comboStep2 != 0)
            {
                // With two keys recorded and no third within 300 ms, the pair is dropped without a
                // move.
                int cTimeElapsed = (int)System.currentTimeMillis();
                if (cTimeElapsed - lastActionTime >= 300)
                {
                    comboStep1 = 0;
                    comboStep2 = 0;
                    return;
                }
                return;
            }
            // Switch to the idle animation after 50 ticks of standing still
            if (idleTicks >= 50)
            {
                // idleTicks is a byte, and resetting it at 50 keeps it far below 127. A pending
                // combo returns earlier, so the count pauses meanwhile.
                idleTicks = 0;
                play(2 + speedLimit, posY, 0);
            }
            idleTicks++;
            updateBehaviour();
            return;

        case 2:
        case 3:
            // Idle animation
            if (tryAdvanceTile(10))
            {
                return;
            }
            Game.needsReset = true;
            // The idle animation moves with physics but skips every collision check.
            updatePhysics();
            updateBehaviour();
            return;

        case 4:
        case 5:
            // Walking
            if (tryAdvanceTile(10))
            {
                return;
            }
            for (int ti = 0; ti < Game.mapRows; ti++)
            {
                if (stunned)
                {
                    play(0 + speedLimit, posY, 0);
                    break;
                }
            }
            {
            int flyCount;
            if ((flyCount = Game.flyers.size()) > 0)
            {
                for (int fi = 0; fi < flyCount; fi++)
                {
                    Enemy flyer = (Enemy)Game.flyers.elementAt(fi);
                    if (flyer.animIndex != 2 && flyer.animIndex != 6)
                    {
                        // Touching this flyer for a few frames removes it and restores health
                        Enemy attackFlyer = (Enemy)Game.flyers.elementAt(fi);
                        if ((attackFlyer.animIndex == 4 || attackFlyer.animIndex == 8) && hitsSpriteAt((Enemy)Game.flyers.elementAt(fi), velX + (accX >> 1), velY + (accY >> 1)))
                        {
                            if (hitCount > maxHitCount)
                            {
                                hitCount = 0;
                                Game.flyers.removeElementAt(fi);
                                frameDelay += 10;
                                if (frameDelay >= hitPoints)
                                {
                                    frameDelay = hitPoints;
                                }
                                break;
                            }
                            hitCount++;
                        }
                        continue;
                    }
                    if (hitsSpriteAt((Enemy)Game.flyers.elementAt(fi), velX + (accX >> 1), velY + (accY >> 1)))
                    {
                        if (speedLimit == 0)
                        {
                            if (!isOnSolidTile(-10, 0) && !isAboveEnemy(-10, 0))
                            {
                                posX -= 10;
                            }
                        }
                        else if (!isOnSolidTile(10, 0) && !isAboveEnemy(10, 0))
                        {
                            posX += 10;
                        }
                        int dmgAmount = frameDelay - 5;
                        frameDelay = dmgAmount;
                        if (dmgAmount < 0)
                        {
                            frameDelay = 0;
                        }
                        play(32 + speedLimit, posY, 1);
                        break;
                    }
                }
            }

            // Check collisions with ground monsters
            boolean mobHit2 = false;
            if (Game.monsters != null)
            {
                for (int mi = 0; mi < Game.monsters.length; mi++)
                {
                    if (Game.monsters[mi].kind != 5)
                    {
                        if (hitsSpriteAt(Game.monsters[mi], velX + (accX >> 1), velY + (accY >> 1)))
                        {
                            if (speedLimit == 0)
                            {
                                if (!isOnSolidTile(-10, 0) && !isAboveEnemy(-10, 0))
                                {
                                    posX -= 10;
                                }
                            }
                            else if (!isOnSolidTile(10, 0) && !isAboveEnemy(10, 0))
                            {
                                posX += 10;
                            }
                            int dmgAmount = frameDelay - 5;
                            frameDelay = dmgAmount;
                            if (dmgAmount < 0)
                            {
                                frameDelay = 0;
                            }
                            play(32 + speedLimit, posY, 1);
                            break;
                        }
                    }
                    else if (hitsSpriteAt(Game.monsters[mi], velX + (accX >> 1), velY + (accY >> 1)) || posX + velX + (accX >> 1) > Game.monsters[mi].posX - 16 && posX + velX + (accX >> 1) < Game.monsters[mi].posX + 16 && posY == Game.monsters[mi].posY && Game.monsters[mi].animIndex == 0)
                    {
                        // Blocking monster - stop moving into it
                        velX = 0;
                        accX = 0;
                        velY = 0;
                        accY = 0;
                        mobHit2 = true;
                    }
                }
            }

            // Boss collision checks
            if (Game.boss1 != null && hitsSpriteAt(Game.boss1, velX + (accX >> 1), velY + (accY >> 1)))
            {
                if (speedLimit == 0)
                {
                    if (!isOnSolidTile(-10, 0) && !isAboveEnemy(-10, 0))
                    {
                        posX -= 10;
                    }
                }
                else if (!isOnSolidTile(10, 0) && !isAboveEnemy(10, 0))
                {
                    posX += 10;
                }
                int dmgAmount = frameDelay - 5;
                frameDelay = dmgAmount;
                if (dmgAmount < 0)
                {
                    frameDelay = 0;
                }
                play(32 + speedLimit, posY, 1);
                return;
            }
            if (Game.boss2 != null && hitsSpriteAt(Game.boss2, velX + (accX >> 1), velY + (accY >> 1)))
            {
                if (speedLimit == 0)
                {
                    if (!isOnSolidTile(-10, 0) && !isAboveEnemy(-10, 0))
                    {
                        posX -= 10;
                    }
                }
                else if (!isOnSolidTile(10, 0) && !isAboveEnemy(10, 0))
                {
                    posX += 10;
                }
                int dmgAmount = frameDelay - 5;
                frameDelay = dmgAmount;
                if (dmgAmount < 0)
                {
                    frameDelay = 0;
                }
                play(32 + speedLimit, posY, 1);
                return;
            }
            if (!isOnSolidTile(velX + (accX >> 1), velY + (accY >> 1)))
            {
                if (!mobHit2)
                {
                    updatePhysics();
                }
                // While walking or running, the range edge of the partner in front of the hero is
                // kept 50 px past him; the edge behind is left alone.
                if (((Sprite)partner).visible)
                {
                    // Keep the partner's range ahead of the hero
                    if (speedLimit == 0)
                    {
                        partner.maxX = posX + 50;
                    }
                    else
                    {
                        partner.minX = posX - 50;
                    }
                }
                // The clamp and camera follow only when no solid tile was in the step's way.
                isWallAhead();
            }
            updateBehaviour();
            return;
            }

        case 6:
        case 7:
            // Running
            if (tryAdvanceTile(10))
            {
                return;
            }
            for (int ti = 0; ti < Game.mapRows; ti++)
            {
                if (stunned)
                {
                    play(0 + speedLimit, posY, 0);
                    break;
                }
            }
            {
            boolean fallHit = false;
            // Check flyers
            int count;
            if ((count = Game.flyers.size()) > 0)
            {
                for (int fi = 0; fi < count; fi++)
                {
                    Enemy flyer = (Enemy)Game.flyers.elementAt(fi);
                    if (flyer.animIndex != 2 && flyer.animIndex != 6)
                    {
                        // Touching this flyer for a few frames removes it and restores health
                        Enemy attackFlyer = (Enemy)Game.flyers.elementAt(fi);
                        if ((attackFlyer.animIndex == 4 || attackFlyer.animIndex == 8) && hitsSpriteAt((Enemy)Game.flyers.elementAt(fi), velX + (accX >> 1), velY + (accY >> 1)))
                        {
                            if (hitCount > maxHitCount)
                            {
                                hitCount = 0;
                                Game.flyers.removeElementAt(fi);
                                frameDelay += 10;
                                if (frameDelay >= hitPoints)
                                {
                                    frameDelay = hitPoints;
                                }
                                break;
                            }
                            hitCount++;
                        }
                        continue;
                    }
                    if (hitsSpriteAt((Enemy)Game.flyers.elementAt(fi), velX + (accX >> 1), velY + (accY >> 1)))
                    {
                        if (speedLimit == 0)
                        {
                            if (!isOnSolidTile(-10, 0) && !isAboveEnemy(-10, 0))
                            {
                                posX -= 10;
                            }
                        }
                        else if (!isOnSolidTile(10, 0) && !isAboveEnemy(10, 0))
                        {
                            posX += 10;
                        }
                        int dmgAmount = frameDelay - 5;
                        frameDelay = dmgAmount;
                        if (dmgAmount < 0)
                        {
                            frameDelay = 0;
                        }
                        play(32 + speedLimit, posY, 1);
                        break;
                    }
                }
            }

            // Check collisions with ground monsters
            if (Game.monsters != null)
            {
                for (int mi = 0; mi < Game.monsters.length; mi++)
                {
                    if (Game.monsters[mi].kind != 5)
                    {
                        if (hitsSpriteAt(Game.monsters[mi], velX + (accX >> 1), velY + (accY >> 1)))
                        {
                            if (speedLimit == 0)
                            {
                                if (!isOnSolidTile(-10, 0) && !isAboveEnemy(-10, 0))
                                {
                                    posX -= 10;
                                }
                            }
                            else if (!isOnSolidTile(10, 0) && !isAboveEnemy(10, 0))
                            {
                                posX += 10;
                            }
                            int dmgAmount = frameDelay - 5;
                            frameDelay = dmgAmount;
                            if (dmgAmount < 0)
                            {
                                frameDelay = 0;
                            }
                            play(32 + speedLimit, posY, 1);
                            break;
                        }
                    }
                    else if (hitsSpriteAt(Game.monsters[mi], velX + (accX >> 1), velY + (accY >> 1)) || posX + velX + (accX >> 1) > Game.monsters[mi].posX - 16 && posX + velX + (accX >> 1) < Game.monsters[mi].posX + 16 && posY == Game.monsters[mi].posY && Game.monsters[mi].animIndex == 0)
                    {
                        // Blocking monster - stop moving into it
                        velX = 0;
                        accX = 0;
                        velY = 0;
                        accY = 0;
                        fallHit = true;
                    }
                }
            }

            // Check collision with boss1
            if (Game.boss1 != null && hitsSpriteAt(Game.boss1, velX + (accX >> 1), velY + (accY >> 1)))
            {
                if (speedLimit == 0)
                {
                    if (!isOnSolidTile(-10, 0) && !isAboveEnemy(-10, 0))
                    {
                        posX -= 10;
                    }
                }
                else if (!isOnSolidTile(10, 0) && !isAboveEnemy(10, 0))
                {
                    posX += 10;
                }
                int dmgAmount = frameDelay - 5;
                frameDelay = dmgAmount;
                if (dmgAmount < 0)
                {
                    frameDelay = 0;
                }
                play(32 + speedLimit, posY, 1);
                return;
            }

            // Check collision with boss2
            if (Game.boss2 != null && hitsSpriteAt(Game.boss2, velX + (accX >> 1), velY + (accY >> 1)))
            {
                if (speedLimit == 0)
                {
                    if (!isOnSolidTile(-10, 0) && !isAboveEnemy(-10, 0))
                    {
                        posX -= 10;
                    }
                }
                else if (!isOnSolidTile(10, 0) && !isAboveEnemy(10, 0))
                {
                    posX += 10;
                }
                int dmgAmount = frameDelay - 5;
                frameDelay = dmgAmount;
                if (dmgAmount < 0)
                {
                    frameDelay = 0;
                }
                play(32 + speedLimit, posY, 1);
                return;
            }
            if (!isOnSolidTile(velX + (accX >> 1), velY + (accY >> 1)))
            {
                if (!fallHit)
                {
                    updatePhysics();
                }
                if (((Sprite)partner).visible)
                {
                    // Keep the partner's range ahead of the hero
                    if (speedLimit == 0)
                    {
                        partner.maxX = posX + 50;
                    }
                    else
                    {
                        partner.minX = posX - 50;
                    }
                }
                isWallAhead();
            }
            updateBehaviour();
            return;
            }

        case 8:
        case 9:
            // Jump take-off; after a turn the camera catches up first
            Game.needsReset = false;

            // A jump that turned the hero from keys 1 or 3 arrives here with sliding set. The
            // take-off is replayed on every scroll step, and input stays off until the slide ends.
            if (sliding)
            {
                Game.needsReset = false;
                if (Game.levelType == 4 || Game.levelType == 6)
                {
                    sliding = false;
                    slideProgress = 0;
                    Game.needsReset = true;
                    play(8 + speedLimit, posY, 1);
                    return;
                }
                int slideTarget = 0;
                if (posX > (Game.screenWidth >> 2) && posX < Game.mapPixelWidth - (Game.screenWidth >> 2))
                {
                    if (posX >= Game.screenWidth - (Game.screenWidth >> 2) && posX <= Game.mapPixelWidth - Game.screenWidth + (Game.screenWidth >> 2))
                    {
                        slideTarget = Game.screenWidth >> 1;
                    }
                    else if (posX < Game.screenWidth - (Game.screenWidth >> 2))
                    {
                        slideTarget = posX - (Game.screenWidth >> 2);
                    }
                    else
                    {
                        slideTarget = (Game.mapPixelWidth - posX) - (Game.screenWidth >> 2);
                    }
                }
                if (slideProgress < slideTarget - 10)
                {
                    scrollBy(10);
                    slideProgress += 10;
                    play(8 + speedLimit, posY, 1);
                    return;
                }
                scrollBy(slideTarget - slideProgress);
                sliding = false;
                slideProgress = 0;
                Game.needsReset = true;
                play(8 + speedLimit, posY, 1);
                return;
            }

            // Take-off finished: go airborne
            if (isLastFrame())
            {
                Game.needsReset = true;
                play(10 + speedLimit, 350, 1);
                return;
            }
            updatePhysics();
            isWallAhead();
            updateBehaviour();
            return;

        case 10:
        case 11:
            // Airborne: land on floors, fall out of the map or steer sideways
            if (frameDelay <= 0)
            {
                Game.needsReset = false;
                play(36 + speedLimit, 350, 1);
                return;
            }
            Game.needsReset = true;
            // Falling more than 16 px below the map empties health and switches straight to the
            // death animation 36.
            if (posY > Game.mapPixelHeight + 16)
            {
                // Fell out of the map
                frameDelay = 0;
                hitWall = false;
                setFrameAndMotion(36 + speedLimit, getFrameCount(10 + speedLimit) - 1, 350, 1, 0, 0, 0, 0);
                return;
            }
            if (isLastFrame())
            {
                // Landed - the partner follows the hero
                hitWall = false;
                // On landing, the partner is moved onto the hero's spot and plays its animation 2
                // in its own facing.
                play(0 + speedLimit, posY, 0);
                if (((Sprite)partner).visible)
                {
                    partner.posX = posX;
                    partner.posY = posY;
                    partner.play(2 + partner.speedLimit, posY, 0);
                }
                return;
            }
            if (velY > 0)
            {
                // Falling down - check for ground and snap to the tile
                if (velY + (accY >> 1) > 16)
                {
                    // A step longer than one tile could pass through a floor, so the tile directly
                    // below, 16 px down, is probed before the full step.
                    if (isOnSolidTile(velX + (accX >> 1), 16) || isAboveEnemy(0, 16))
                    {
                        hitWall = false;
                        // The snap to the current tile's bottom row is applied only if that row is
                        // free. Setting the last frame of animation 10 lets the next update's
                        // isLastFrame check land the hero.
                        int snapTile = 16 - posY % 16;
                        if (!isOnSolidTile(velX + (accX >> 1), snapTile - 1) && !isAboveEnemy(0, snapTile - 1))
                        {
                            int newPosY = posY + snapTile - 1;
                            posY = newPosY;
                        }
                        setFrameAndMotion(10 + speedLimit, getFrameCount(10 + speedLimit) - 1, posY, 1, 0, 0, 0, 0);
                        return;
                    }
                    if (isOnSolidTile(velX + (accX >> 1), velY + (accY >> 1)) || isAboveEnemy(0, velY + (accY >> 1)))
                    {
                        hitWall = false;
                        // Here the floor is one tile further down, so the hero moves to the bottom
                        // row of the next tile: posY 37 becomes 63. The jump goes on and landing
                        // comes on a later update.
                        int snapTile = 16 - posY % 16;
                        if (!isOnSolidTile(velX + (accX >> 1), 16 + snapTile - 1) && !isAboveEnemy(0, 16 + snapTile - 1))
                        {
                            int newPosY = posY + 16 + snapTile - 1;
                            posY = newPosY;
                            return;
                        }
                        return;
                    }
                }
                else if ((isOnSolidTile(velX + (accX >> 1), velY + (accY >> 1)) || isAboveEnemy(0, velY + (accY >> 1))) && !isOnSolidTile(0, 0))
                {
                    // This counts only when the hero's own spot is free, so a hero overlapping a
                    // solid tile keeps falling.
                    hitWall = false;
                    int snapTile = 16 - posY % 16;
                    if (!isOnSolidTile(velX + (accX >> 1), snapTile - 1) && !isAboveEnemy(0, snapTile - 1))
                    {
                        int newPosY = posY + snapTile - 1;
                        posY = newPosY;
                    }
                    setFrameAndMotion(10 + speedLimit, getFrameCount(10 + speedLimit) - 1, posY, 1, 0, 0, 0, 0);
                    return;
                }
            }
            // Sideways movement during the jump
            if (hitWall)
            {
                // hitWall turns on a constant 10 px sideways drift in the facing direction.
                // Otherwise velX is zeroed on every update, and the jump goes straight up and
                // down.
                int mdir = speedLimit == 0 ? 10 : -10;
                velX = mdir;
            }
            else
            {
                velX = 0;
            }
            // Drift is cancelled when the spot 16 px below the drift target is solid or holds an
            // enemy.
            if (isOnSolidTile(velX + (accX >> 1), 16) || isAboveEnemy(velX + (accX >> 1), 16))
            {
                velX = 0;
                accX = 0;
            }
            updatePhysics();
            isWallAhead();
            updateBehaviour();
            return;

        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
            // Attack animations: follow the attack's own motion and damage what it touches
            comboStep1 = 0;
            Game.needsReset = false;

            // Ground attacks have subY and subVelY at 0 and only check for a floor. Jump attacks
            // get motion through setSubVelocity and are snapped onto the first floor they reach.
            if (subY == 0 && subVelY == 0)
            {
                if (tryAdvanceTile(10))
                {
                    return;
                }
                if (isOnSolidTile(subX + (subVelX >> 1), 0))
                {
                    velX = 0;
                    accX = 0;
                }
            }
            else if (subY > 0)
            {
                if (isOnSolidTile(subX + (subVelX >> 1), 0))
                {
                    hitWall = false;
                    subX = 0;
                    subVelX = 0;
                }

                // Moving down - snap onto the floor when reached
                if (subY + (subVelY >> 1) > 16)
                {
                    if (isOnSolidTile(0, 16))
                    {
                        hitWall = false;
                        int snapTile = 16 - posY % 16;
                        int newPosY = posY + snapTile - 1;
                        posY = newPosY;
                        resetSubpixel();
                    }
                    else if (isOnSolidTile(0, subY + (subVelY >> 1)))
                    {
                        hitWall = false;
                        int snapTile = 16 - posY % 16;
                        int newPosY = posY + 16 + snapTile - 1;
                        posY = newPosY;
                        resetSubpixel();
                    }
                }
                else if (isOnSolidTile(0, subY + (subVelY >> 1)))
                {
                    hitWall = false;
                    int snapTile = 16 - posY % 16;
                    int newPosY = posY + snapTile - 1;
                    posY = newPosY;
                    resetSubpixel();
                }
            }

            // Attack animation complete
            if (isLastFrame())
            {
                // 14 and 22 plus the facing are what keys 8 and 5 play in the air. The hero may
                // still be over a gap when they end, so the fall check comes before standing.
                if (animIndex == 14 + speedLimit || animIndex == 22 + speedLimit)
                {
                    // Jump attacks: fall if there is no floor, otherwise bring the partner along
                    if (tryAdvanceTile(10))
                    {
                        resetSubpixel();
                        return;
                    }
                    if (((Sprite)partner).visible)
                    {
                        partner.posX = posX;
                        partner.posY = posY;
                        partner.setBounds(posX - partner.reach, posY, posX + partner.reach, posY);
                    }
                }
                Game.needsReset = true;
                play(0 + speedLimit, posY, 0);
                resetSubpixel();
                comboStep1 = 0;
                comboStep2 = 0;
            }

            // Damage monsters touched by the attack
            if (Game.monsters != null)
            {
                for (int mi = 0; mi < Game.monsters.length; mi++)
                {
                    if (hitsSprite(Game.monsters[mi]))
                    {
                        wasStuck = true;
                        maxSpeed = mi;
                    }
                    // Monsters in animation 8 or marked dead are skipped. A hit marks monsters
                    // other than kind 5 dead, so later frames of the swing pass over them while
                    // the mark lasts.
                    if (Game.monsters[mi].animIndex != 8 && hitsSprite(Game.monsters[mi]) && !Game.monsters[mi].dead)
                    {
                        // The damage is the hero's score and monster health floors at 0. At 0 the
                        // monster plays 10, otherwise 8.
                        int dmgAmount = Game.monsters[mi].frameDelay - score;
                        Game.monsters[mi].frameDelay = dmgAmount;
                        if (dmgAmount < 0)
                        {
                            Game.monsters[mi].frameDelay = 0;
                        }
                        // Kind 5 monsters take the damage but get no animation and no dead mark,
                        // and give no energy.
                        if (Game.monsters[mi].kind != 5)
                        {
                            Game.monsters[mi].dead = true;
                            if (Game.monsters[mi].frameDelay <= 0)
                            {
                                Game.monsters[mi].play(10 + Game.monsters[mi].speedLimit, Game.monsters[mi].posY, 1);
                            }
                            else
                            {
                                Game.monsters[mi].play(8 + Game.monsters[mi].speedLimit, Game.monsters[mi].posY, 1);
                                if (animIndex == 20 + speedLimit)
                                {
                                    // Knock the monster back
                                    if (speedLimit == 0)
                                    {
                                        Game.monsters[mi].velX = 5;
                                    }
                                    else
                                    {
                                        Game.monsters[mi].velX = -5;
                                    }
                                }
                            }
                            // Each hit fills the energy meter
                            if (animSpeed >= 0 && animSpeed < maxHealth)
                            {
                                // Energy grows by 5 per hit up to maxHealth, so 98 of 100 becomes
                                // 100. At exactly maxHealth it stays, and a value outside 0 to
                                // maxHealth is reset to 0.
                                animSpeed += 5;
                                if (animSpeed > maxHealth)
                                {
                                    animSpeed = maxHealth;
                                }
                            }
                            else if (animSpeed < 0 || animSpeed > maxHealth)
                            {
                                animSpeed = 0;
                            }
                        }
                    }
                }
            }

            // Check collision with boss1
            if (Game.boss1 != null)
            {
                if (hitsSprite(Game.boss1))
                {
                    wasStuck = true;
                }
                if (Game.boss1.animIndex != 8 && hitsSprite(Game.boss1) && !Game.boss1.dead)
                {
                    int dmgAmount = Game.boss1.frameDelay - score;
                    Game.boss1.frameDelay = dmgAmount;
                    if (dmgAmount < 0)
                    {
                        Game.boss1.frameDelay = 0;
                    }
                    Game.boss1.dead = true;
                    if (Game.boss1.frameDelay <= 0)
                    {
                        Game.boss1.play(10 + Game.boss1.speedLimit, Game.boss1.posY, 1);
                    }
                    else
                    {
                        Game.boss1.play(8 + Game.boss1.speedLimit, Game.boss1.posY, 1);
                    }
                    // Each hit fills the energy meter
                    if (animSpeed >= 0 && animSpeed < maxHealth)
                    {
                        animSpeed += 5;
                        if (animSpeed > maxHealth)
                        {
                            animSpeed = maxHealth;
                        }
                    }
                    else if (animSpeed < 0 || animSpeed > maxHealth)
                    {
                        animSpeed = 0;
                    }
                }
            }

            // Check collision with boss2
            if (Game.boss2 != null)
            {
                if (hitsSprite(Game.boss2))
                {
                    wasStuck = true;
                }
                // boss2 uses 16 for its hit animation and 18 at 0 health.
                if (Game.boss2.animIndex != 16 && hitsSprite(Game.boss2) && !Game.boss2.dead)
                {
                    int dmgAmount = Game.boss2.frameDelay - score;
                    Game.boss2.frameDelay = dmgAmount;
                    if (dmgAmount < 0)
                    {
                        Game.boss2.frameDelay = 0;
                    }
                    Game.boss2.dead = true;
                    if (Game.boss2.frameDelay <= 0)
                    {
                        Game.boss2.play(18 + Game.boss2.speedLimit, posY, 1);
                    }
                    else
                    {
                        Game.boss2.play(16 + Game.boss2.speedLimit, posY, 1);
                        if (animIndex == 20 + speedLimit)
                        {
                            // Knock boss2 back
                            if (speedLimit == 0)
                            {
                                Game.boss2.velX = 5;
                            }
                            else
                            {
                                Game.boss2.velX = -5;
                            }
                        }
                    }
                    // Each hit fills the energy meter
                    if (animSpeed >= 0 && animSpeed < maxHealth)
                    {
                        animSpeed += 5;
                        if (animSpeed > maxHealth)
                        {
                            animSpeed = maxHealth;
                        }
                    }
                    else if (animSpeed < 0 || animSpeed > maxHealth)
                    {
                        animSpeed = 0;
                    }
                }
            }

            moveSubpixel();

            // The knock-back attack stops at walls
            if (animIndex != 20 + speedLimit || !isOnSolidTile(velX, 0))
            {
                // Every attack other than 20 plus the facing runs updatePhysics whatever is ahead.
                updatePhysics();
            }
            isWallAhead();
            updateBehaviour();
            return;

        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
            {
            // Combo special moves: fixed damage per move, hero is protected from hits meanwhile
            int damage = score;
            // Each move's fixed damage replaces the hero's score: 40 for 24, 26 and 30, and 20 for
            // 28, whatever the facing.
            switch (animIndex)
            {
            case 24:
            case 25:
                damage = 40;
                break;
            case 26:
            case 27:
                damage = 40;
                break;
            case 28:
            case 29:
                damage = 20;
                break;
            case 30:
            case 31:
                damage = 40;
                break;
            default:
                break;
            }
            // A special move started over a gap turns into a fall at once.
            if (tryAdvanceTile(10))
            {
                return;
            }
            Game.needsReset = false;
            // This is set again on every frame of the move, because the counter at the top of this
            // method would otherwise clear it after 11 updates.
            dead = true;
            if (isLastFrame())
            {
                Game.needsReset = true;
                dead = false;
                play(0 + speedLimit, posY, 0);
            }
            if (Game.monsters != null)
            {
                for (int mi = 0; mi < Game.monsters.length; mi++)
                {
                    if (Game.monsters[mi].animIndex != 8 && hitsSprite(Game.monsters[mi]) && !Game.monsters[mi].dead)
                    {
                        Game.monsters[mi].frameDelay -= damage;
                        if (Game.monsters[mi].frameDelay < 0)
                        {
                            Game.monsters[mi].frameDelay = 0;
                        }
                        if (Game.monsters[mi].kind != 5)
                        {
                            if (Game.monsters[mi].frameDelay <= 0)
                            {
                                Game.monsters[mi].play(10 + Game.monsters[mi].speedLimit, Game.monsters[mi].posY, 1);
                            }
                            else
                            {
                                Game.monsters[mi].play(8 + Game.monsters[mi].speedLimit, Game.monsters[mi].posY, 1);
                            }
                        }
                    }
                }
            }
            // A special move makes boss1 play 2 plus its facing, and a boss1 already in 2 is not
            // hit again.
            if (Game.boss1 != null && Game.boss1.animIndex != 2 && hitsSprite(Game.boss1) && !Game.boss1.dead)
            {
                Game.boss1.frameDelay -= damage;
                if (Game.boss1.frameDelay < 0)
                {
                    Game.boss1.frameDelay = 0;
                }
                if (Game.boss1.frameDelay <= 0)
                {
                    Game.boss1.play(2 + Game.boss1.speedLimit, Game.boss1.posY, 1);
                }
                else
                {
                    Game.boss1.play(2 + Game.boss1.speedLimit, Game.boss1.posY, 1);
                }
            }
            if (Game.boss2 != null && Game.boss2.animIndex != 16 && hitsSprite(Game.boss2) && !Game.boss2.dead)
            {
                Game.boss2.frameDelay -= damage;
                if (Game.boss2.frameDelay < 0)
                {
                    Game.boss2.frameDelay = 0;
                }
                if (Game.boss2.frameDelay <= 0)
                {
                    Game.boss2.play(18 + Game.boss2.speedLimit, Game.boss2.posY, 1);
                }
                else
                {
                    Game.boss2.play(16 + Game.boss2.speedLimit, Game.boss2.posY, 1);
                }
            }
            updatePhysics();
            isWallAhead();
            updateBehaviour();
            return;
            }

        case 32:
        case 33:
            // Hit reaction
            if (frameDelay <= 0)
            {
                // No health left
                play(36 + speedLimit, 350, 1);
                return;
            }
            // A hit reaction over a gap becomes a fall before it plays out.
            if (tryAdvanceTile(10))
            {
                return;
            }
            Game.needsReset = false;
            if (isLastFrame())
            {
                Game.needsReset = true;
                play(0 + speedLimit, posY, 0);
                return;
            }
            // The knock-back motion stops at a solid tile or an enemy, but the reaction still runs
            // to its last frame.
            if (!isOnSolidTile(velX, 0) && !isAboveEnemy(velX, 0))
            {
                updatePhysics();
            }
            isWallAhead();
            updateBehaviour();
            return;

        case 34:
        case 35:
            {
            // Held state: at tick 5 a random direction is chosen; pressing it before tick 10 frees the hero, otherwise it ends at tick 40
            if (frameDelay <= 0)
            {
                play(36 + speedLimit, 350, 1);
                return;
            }
            int hTile = posX / 16;
            int vTile = (posY + 1) / 16;
            // If the extraLayer tile at (posY + 1) / 16 is 0, the hero is moved to that tile's
            // bottom row. posY 40 checks row 2 and becomes 47; posY 47 checks row 3 and, if it is
            // empty, becomes 63.
            if (Game.extraLayer[vTile][hTile] == 0)
            {
                posY = (vTile + 1) * 16 - 1;
            }
            // holdTicks advances only on updates where isLastFrame holds, not on every update.
            if (isLastFrame())
            {
                if (holdTicks == 40)
                {
                    attackMode = 4;
                    chargeReady = false;
                    play(0 + speedLimit, posY, 0);
                    return;
                }
                if (holdTicks == 5)
                {
                    // This is chosen once, at tick 5, and the prompted key is then accepted only
                    // in ticks 6 to 10.
                    attackMode = randomRange(0, 4);
                }
                // At tick 10, chargeReady ends up true whether or not a key was pressed.
                if (holdTicks == 10)
                {
                    if (!chargeReady)
                    {
                        chargeReady = true;
                    }
                }
                holdTicks++;
            }
            updatePhysics();
            updateBehaviour();
            return;
            }

        case 36:
        case 37:
            // Death fall - hero disappears at the end of the animation
            Game.needsReset = false;
            if (isOnSolidTile(velX + (accX >> 1), 0))
            {
                velX = 0;
                accX = 0;
            }
            if (velY > 0)
            {
                if (velY + (accY >> 1) > 16)
                {
                    if (isOnSolidTile(0, 16))
                    {
                        int snapTile = 16 - posY % 16;
                        int newPosY = posY + snapTile - 1;
                        posY = newPosY;
                        setFrameAndMotion(36 + speedLimit, getFrameCount(36 + speedLimit) - 1, 350, 1, 0, 0, 0, 0);
                        return;
                    }
                    if (isOnSolidTile(0, velY + (accY >> 1)))
                    {
                        int snapTile = 16 - posY % 16;
                        int newPosY = posY + 16 + snapTile - 1;
                        posY = newPosY;
                        setFrameAndMotion(36 + speedLimit, getFrameCount(36 + speedLimit) - 1, 350, 1, 0, 0, 0, 0);
                        return;
                    }
                }
                else if (isOnSolidTile(0, velY + (accY >> 1)) && !isOnSolidTile(0, 0))
                {
                    int snapTile = 16 - posY % 16;
                    int newPosY = posY + snapTile - 1;
                    posY = newPosY;
                    setFrameAndMotion(36 + speedLimit, getFrameCount(36 + speedLimit) - 1, 350, 1, 0, 0, 0, 0);
                    return;
                }
            }
            // State 16 follows the last death frame. The message fields are reset as they are on
            // the menu key.
            if (isLastFrame())
            {
                Game.needsReset = true;
                play(0 + speedLimit, posY, 0);
                super.visible = false;
                Game.messageTimer = 0;
                Game.messageActive = false;
                Game.gameState = 16;
                return;
            }
            updatePhysics();
            isWallAhead();
            updateBehaviour();
            return;

        default:
            break;
        }
    }

    // Sets the hero's maximum health, current health and attack damage
    public final void setState(int hitPoints, int frameDelay, int score)
    {
        // The updates clamp frameDelay only after they change it: damage floors it at 0 and flyer
        // pickups cap it at hitPoints.
        this.hitPoints = hitPoints;
        this.frameDelay = frameDelay;
        this.score = score;
    }

    // Resets the idle counter so the idle animation starts again after 50 ticks of standing still
    public final void resetIdleTicks()
    {
        if (idleTicks != 0)
        {
            idleTicks = 0;
        }
    }

    /**
     * Clears heldKey so a recorded combo key is not taken again as the next step of the combo.
     */
    private void resetTimerHeld()
    {
        clearHeldKey();
    }
}
