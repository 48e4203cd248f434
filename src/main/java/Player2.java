import javax.microedition.lcdui.Canvas;

// Player sprite: handles key input, combos, movement, collisions, animation states and camera scrolling
public final class Player2 extends Sprite
{
    public Player2(Assets assets, boolean visible)
    {
        super(assets, visible);
    }
    /**
     * The truncated millisecond time of the last recorded combo key.
     */
    public int lastActionTime;
    public boolean drifting;
    public boolean sliding;
    /**
     * These are the pixels already scrolled in the current turn slide; the value is 0 whenever
     * sliding is false.
     */
    private int slideProgress;
    public int lastReleaseTime;
    public boolean inRecovery;
    public int recoverTicks;
    public int comboStep1;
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
    public int promptKey = 4;
    public boolean fainted;
    public Enemy partner;
    public Enemy opponent;
    public int exitCode;
    public boolean onExit;
    public boolean storyActive;

    public final void clearPressedKey()
    {
        GameCanvas.keyCode = 0;
    }

    public final void clearHeldKey()
    {
        GameCanvas.heldKey = 0;
    }

    // Handles the key of this frame and starts the matching move or combo step
    public final void handleInput()
    {
        // Only process keys while the game is running and input is allowed
        if (GameCanvas.screenState != 10 || !GameCanvas.worldActive)
        {
            // worldActive is cleared while attacks, hit reactions, take-offs, camera slides and the
            // death fall run, so no key is acted on in those states.
            return;
        }
        // The negative codes share cases with keypad 2, 4, 5, 6 and 8. Digits 0, 1, 3, 7 and 9 are
        // matched only by their KEY_NUM codes.
        switch (GameCanvas.heldKey)
        {
        case -6: // soft key: open the menu
            GameCanvas.heldKey = 0;
            clearPressedKey();
            if (inRecovery)
            {
                return;
            }
            // Ignored while in the held state
            if (animIndex == 34 + facing)
            {
                return;
            }
            play(0 + facing, posY, 0);
            GameCanvas.saveSpritePositions();
            GameCanvas.messageTicks = 0;
            GameCanvas.messageVisible = false;
            GameCanvas.paused = true;
            // Level type 3 has a running timer that is stopped here
            if (GameCanvas.level == 3)
            {
                GameCanvas.timerRunning = false;
                GameCanvas.lastTickMs = System.currentTimeMillis();
                GameCanvas.nowMs = GameCanvas.lastTickMs;
            }
            // State 9 with worldActive false keeps this method returning early until the game is
            // back in state 10 and an update sets worldActive again.
            GameCanvas.screenState = 9;
            GameCanvas.worldActive = false;
            return;

        case -5:
        case Canvas.KEY_NUM5: // keypad 5: attack, combines with keypad 8 into combos
            {
            // comboStep1 and comboStep2 hold KEY_NUM5 or KEY_NUM8 for each of the
            // first two combo keys, whichever of a key's two codes was pressed. A third 5 or 8
            // within 300 ms of the second picks the special move from all three keys: 5-8-5 plays
            // 26, 5-8-8 plays 24, 8-5-5 plays 28 and 8-5-8 plays 30, each plus the facing.
            clearPressedKey();
            if (inRecovery)
            {
                return;
            }
            // While a story shows, each attack press advances GameCanvas.storyLine instead of attacking.
            if (storyActive)
            {
                GameCanvas.storyLine++;
                return;
            }
            // There is no attack during a hit reaction (32) or the held state (34).
            if (animIndex == 32 + facing)
            {
                return;
            }
            if (animIndex == 34 + facing)
            {
                return;
            }
            // The milliseconds are truncated to int. The differences below still come out right
            // across the wrap because int subtraction wraps too, as long as the two times are less
            // than about 24 days apart.
            int currentTime = (int)System.currentTimeMillis();
            if (animIndex == 10 + facing)
            {
                // Attack while jumping
                setSubVelocity(velX, velY, accX, accY);
                play(22 + facing, 350, 1);
                return;
            }
            // From a run, key 5 always gives 20 plus the facing, the attack that pushes monsters
            // and boss2 back.
            if (animIndex == 6 + facing)
            {
                play(20 + facing, posY, 1);
                return;
            }
            // First key of a possible combo
            if (comboStep1 == 0 && comboStep2 == 0)
            {
                // The first key only records itself and shows standing. The attack comes from a
                // second key, or from the standing update once 300 ms pass.
                comboStep1 = Canvas.KEY_NUM5;
                clearComboKey();
                lastActionTime = currentTime;
                play(0 + facing, posY, 0);
                return;
            }
            if (comboStep1 == Canvas.KEY_NUM8 && comboStep2 == 0)
            {
                // Previous key was 8 - second key must follow within 300 ms
                if (currentTime - lastActionTime <= 300)
                {
                    comboStep2 = Canvas.KEY_NUM5;
                    clearComboKey();
                    lastActionTime = currentTime;
                    return;
                }
                // If the second key is too slow, the first is dropped and this press starts
                // nothing.
                comboStep1 = 0;
                return;
            }
            if (comboStep1 == Canvas.KEY_NUM8 && comboStep2 == Canvas.KEY_NUM5)
            {
                // 8 then 5: special move costing 15 energy
                if (currentTime - lastActionTime <= 300)
                {
                    // With less than 15 energy the combo is dropped
                    // and the hero only stands.
                    if (energy >= 15)
                    {
                        energy -= 15;
                        play(28 + facing, posY, 1);
                        // inRecovery blocks every key until the standing update clears it.
                        inRecovery = true;
                        // The opponent is shown 10 px from the hero on the facing side. It plays
                        // animation 0 when the hero faces right and 2 when he faces left.
                        if (facing == 0)
                        {
                            opponent.setPosition(posX + 10, posY);
                            opponent.visible = true;
                            opponent.play(0, posY, 1);
                        }
                        else
                        {
                            opponent.setPosition(posX - 10, posY);
                            opponent.visible = true;
                            opponent.play(2, posY, 1);
                        }
                        comboStep1 = 0;
                        comboStep2 = 0;
                        return;
                    }
                    else
                    {
                        play(0 + facing, posY, 0);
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
            if (comboStep1 == Canvas.KEY_NUM5 && comboStep2 == Canvas.KEY_NUM8)
            {
                // 5 then 8: special move costing 15 energy
                if (currentTime - lastActionTime <= 300)
                {
                    if (energy >= 15)
                    {
                        energy -= 15;
                        play(26 + facing, posY, 1);
                        inRecovery = true;
                        if (facing == 0)
                        {
                            opponent.setPosition(posX + 10, posY);
                            opponent.visible = true;
                            opponent.play(0, posY, 1);
                        }
                        else
                        {
                            opponent.setPosition(posX - 10, posY);
                            opponent.visible = true;
                            opponent.play(2, posY, 1);
                        }
                        comboStep1 = 0;
                        comboStep2 = 0;
                        return;
                    }
                    else
                    {
                        play(0 + facing, posY, 0);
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
            if (comboStep1 == Canvas.KEY_NUM5 && comboStep2 == 0)
            {
                // Single key 5: one of two random attacks
                comboStep1 = 0;
                comboStep2 = 0;
                // A second 5 while the first is pending attacks at once. comboIdx 0 or 1 picks 20
                // or 22, shifted by one bit so the facing parity survives: facing left with
                // comboIdx 1 plays 20 + 1 + 2 = 23.
                int comboIdx = Math.abs(GameCanvas.random.nextInt()) % 2;
                play(20 + facing + (comboIdx << 1), posY, 1);
                return;
            }
            if (comboStep1 == Canvas.KEY_NUM5 && comboStep2 == Canvas.KEY_NUM5)
            {
                play(0 + facing, posY, 0);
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
        case Canvas.KEY_NUM6: // keypad 6: move right
            clearPressedKey();
            if (inRecovery)
            {
                return;
            }
            if (storyActive)
            {
                return;
            }
            if (animIndex == 34 + facing)
            {
                // The prompted direction inside the timing window ends the held state
                if (promptKey == 2 && holdTicks > 5 && holdTicks <= 10)
                {
                    promptKey = 4;
                    fainted = false;
                    play(0 + facing, posY, 0);
                    return;
                }
                // A direction key other than the prompted one, pressed in ticks 6 to 10, only sets
                // fainted. Before tick 6 or after tick 10 it does nothing.
                if (holdTicks > 5)
                {
                    if (holdTicks > 10)
                    {
                        return;
                    }
                    fainted = true;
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
                            drifting = true;
                        }
                        if (velY + (accY >> 1) > 16)
                        {
                            drifting = false;
                            return;
                        }
                    }
                    return;
                }
                int now = (int)System.currentTimeMillis();
                // From standing or idle, a press within 300 ms of lastReleaseTime runs (6) and any
                // other press walks (4). Other right-facing ground states ignore the key.
                if (now - lastReleaseTime < 300)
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
                facing = 0;
                sliding = true;
                play(0, posY, 0);
                return;
            }
            return;

        case -3:
        case Canvas.KEY_NUM4: // keypad 4: move left
            clearPressedKey();
            if (inRecovery)
            {
                return;
            }
            if (storyActive)
            {
                return;
            }
            if (animIndex == 34 + facing)
            {
                // The prompted direction inside the timing window ends the held state
                if (promptKey == 3 && holdTicks > 5 && holdTicks <= 10)
                {
                    promptKey = 4;
                    fainted = false;
                    play(0 + facing, posY, 0);
                    return;
                }
                if (holdTicks > 5)
                {
                    if (holdTicks > 10)
                    {
                        return;
                    }
                    fainted = true;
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
                            drifting = true;
                        }
                        if (velY + (accY >> 1) > 16)
                        {
                            drifting = false;
                            return;
                        }
                    }
                    return;
                }
                int currTime = (int)System.currentTimeMillis();
                if (currTime - lastReleaseTime < 300)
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
                facing = 1;
                sliding = true;
                play(1, posY, 0);
                return;
            }
            return;

        case -2:
        case Canvas.KEY_NUM8: // keypad 8: attack, combines with keypad 5 into combos
            {
            clearPressedKey();
            if (inRecovery)
            {
                return;
            }
            if (storyActive)
            {
                return;
            }
            if (animIndex == 32 + facing)
            {
                return;
            }
            if (animIndex == 34 + facing)
            {
                // The prompted direction inside the timing window ends the held state
                if (promptKey != 1 || holdTicks <= 5 || holdTicks > 10)
                {
                    if (holdTicks > 5)
                    {
                        if (holdTicks > 10)
                        {
                            return;
                        }
                        fainted = true;
                        return;
                    }
                    return;
                }
                promptKey = 4;
                fainted = false;
                play(0 + facing, posY, 0);
                return;
            }
            int currentTime = (int)System.currentTimeMillis();
            if (animIndex == 10 + facing)
            {
                // Attack while jumping
                setSubVelocity(velX, velY, accX, accY);
                play(14 + facing, 350, 1);
                return;
            }
            if (animIndex == 6 + facing)
            {
                play(12 + facing, posY, 1);
                return;
            }
            // First key of a possible combo
            if (comboStep1 == 0 && comboStep2 == 0)
            {
                comboStep1 = Canvas.KEY_NUM8;
                clearComboKey();
                lastActionTime = currentTime;
                play(0 + facing, posY, 0);
                return;
            }
            if (comboStep1 == Canvas.KEY_NUM5 && comboStep2 == 0)
            {
                // Previous key was 5 - second key must follow within 300 ms
                if (currentTime - lastActionTime <= 300)
                {
                    comboStep2 = Canvas.KEY_NUM8;
                    clearComboKey();
                    lastActionTime = currentTime;
                    return;
                }
                comboStep1 = 0;
                return;
            }
            if (comboStep1 == Canvas.KEY_NUM5 && comboStep2 == Canvas.KEY_NUM8)
            {
                // 5 then 8: special move costing 15 energy
                if (currentTime - lastActionTime <= 300)
                {
                    if (energy >= 15)
                    {
                        energy -= 15;
                        play(24 + facing, posY, 1);
                        inRecovery = true;
                        if (facing == 0)
                        {
                            opponent.setPosition(posX + 10, posY);
                            opponent.visible = true;
                            opponent.play(0, posY, 1);
                        }
                        else
                        {
                            opponent.setPosition(posX - 10, posY);
                            opponent.visible = true;
                            opponent.play(2, posY, 1);
                        }
                        comboStep1 = 0;
                        comboStep2 = 0;
                        return;
                    }
                    else
                    {
                        play(0 + facing, posY, 0);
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
            if (comboStep1 == Canvas.KEY_NUM8 && comboStep2 == Canvas.KEY_NUM5)
            {
                // 8 then 5: special move costing 15 energy
                if (currentTime - lastActionTime <= 300)
                {
                    if (energy >= 15)
                    {
                        energy -= 15;
                        play(30 + facing, posY, 1);
                        inRecovery = true;
                        if (facing == 0)
                        {
                            opponent.setPosition(posX + 10, posY);
                            opponent.visible = true;
                            opponent.play(0, posY, 1);
                        }
                        else
                        {
                            opponent.setPosition(posX - 10, posY);
                            opponent.visible = true;
                            opponent.play(2, posY, 1);
                        }
                        comboStep1 = 0;
                        comboStep2 = 0;
                        return;
                    }
                    else
                    {
                        play(0 + facing, posY, 0);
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
            if (comboStep1 == Canvas.KEY_NUM8 && comboStep2 == 0)
            {
                // Single key 8: one of three random attacks
                comboStep1 = 0;
                comboStep2 = 0;
                // comboIdx 0, 1 or 2 gives 12, 14 or 16 plus the facing.
                int comboIdx = Math.abs(GameCanvas.random.nextInt()) % 3;
                play(12 + facing + (comboIdx << 1), posY, 1);
                return;
            }
            if (comboStep1 == Canvas.KEY_NUM8 && comboStep2 == Canvas.KEY_NUM8)
            {
                play(0 + facing, posY, 0);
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

        case -1:
        case Canvas.KEY_NUM2: // keypad 2: jump
            clearPressedKey();
            if (inRecovery)
            {
                return;
            }
            if (storyActive)
            {
                return;
            }
            if (animIndex == 34 + facing)
            {
                // The prompted direction inside the timing window ends the held state
                if (promptKey == 0 && holdTicks > 5 && holdTicks <= 10)
                {
                    promptKey = 4;
                    fainted = false;
                    play(0 + facing, posY, 0);
                    return;
                }
                if (holdTicks > 5)
                {
                    if (holdTicks > 10)
                    {
                        return;
                    }
                    fainted = true;
                    return;
                }
                return;
            }
            // The jump is refused while airborne, in a hit reaction or already taking off.
            if (animIndex != 10 + facing && animIndex != 32 + facing && animIndex != 8 + facing)
            {
                play(8 + facing, posY, 1);
            }
            return;

        case Canvas.KEY_NUM1: // keypad 1: jump to the left
            clearPressedKey();
            if (inRecovery)
            {
                return;
            }
            if (storyActive)
            {
                return;
            }
            if (animIndex == 34 + facing)
            {
                return;
            }
            // Facing right: turn left and jump
            if (animIndex == 0 || animIndex == 2)
            {
                // sliding makes the take-off update scroll the camera before the jump goes on.
                facing = 1;
                sliding = true;
                play(9, posY, 1);
                if (!isOnSolidTile(-10, velY + (accY >> 1)) && !isOnSolidTile(0, velY + (accY >> 1)))
                {
                    drifting = true;
                }
            }
            // Facing left: jump with sideways movement if the way is free
            if (animIndex == 1 || animIndex == 3 || animIndex == 7)
            {
                // 7 is running left, so a running hero can jump sideways without stopping first.
                play(9, posY, 1);
                if (!isOnSolidTile(-10, velY + (accY >> 1)) && !isOnSolidTile(0, velY + (accY >> 1)))
                {
                    drifting = true;
                }
            }
            return;

        case Canvas.KEY_NUM3: // keypad 3: jump to the right
            clearPressedKey();
            if (inRecovery)
            {
                return;
            }
            if (storyActive)
            {
                return;
            }
            if (animIndex == 34 + facing)
            {
                return;
            }
            // Facing left: turn right and jump
            if (animIndex == 1 || animIndex == 3)
            {
                facing = 0;
                sliding = true;
                play(8, posY, 1);
                if (!isOnSolidTile(10, velY + (accY >> 1)) && !isOnSolidTile(0, velY + (accY >> 1)))
                {
                    drifting = true;
                }
            }
            // Facing right: jump with sideways movement if the way is free
            if (animIndex == 0 || animIndex == 2 || animIndex == 6)
            {
                play(8, posY, 1);
                if (!isOnSolidTile(10, velY + (accY >> 1)) && !isOnSolidTile(0, velY + (accY >> 1)))
                {
                    drifting = true;
                }
            }
            return;

        case Canvas.KEY_NUM7: // keypad 7: call or use the partner
            clearPressedKey();
            if (inRecovery)
            {
                return;
            }
            if (storyActive)
            {
                return;
            }
            if (animIndex == 34 + facing)
            {
                return;
            }
            // Partner already out: make it attack
            if (partner.visible && partner.animIndex != 6 + partner.facing && partner.animIndex != 0 + partner.facing && partner.animIndex != 12 + partner.facing && partner.animIndex != 14 + partner.facing)
            {
                // The partner is not told to attack while it is already in 0, 6, 12 or 14 plus its
                // own facing.
                partner.play(14 + partner.facing, partner.posY, 1);
                return;
            }
            // Standing with full energy and a living partner: summon it next to the hero
            if ((animIndex == 0 + facing || animIndex == 2 + facing) && !partner.visible && partner.health > 0 && energy >= maxEnergy)
            {
                // Summoning spends the whole energy meter.
                energy = 0;
                partner.visible = true;
                // The partner's range is centred on the hero, halfWidth pixels to each side.
                partner.rightLimit = posX + partner.halfWidth;
                partner.leftLimit = posX - partner.halfWidth;
                if (facing == 1)
                {
                    // The partner is first put on the hero so canMoveTo tests the 30 px offset from
                    // the hero's spot. It ends 30 px to the facing side when that is clear,
                    // otherwise at the hero's x, 102 px higher in both cases, and faces the other
                    // way.
                    partner.setPosition(posX, posY);
                    if (partner.canMoveTo(-30, 0))
                    {
                        partner.setPosition(posX - 30, posY - 102);
                    }
                    else
                    {
                        partner.setPosition(posX, posY - 102);
                    }
                    partner.facing = 0;
                }
                else
                {
                    partner.setPosition(posX, posY);
                    if (partner.canMoveTo(30, 0))
                    {
                        partner.setPosition(posX + 30, posY - 102);
                    }
                    else
                    {
                        partner.setPosition(posX, posY - 102);
                    }
                    partner.facing = 1;
                }
                partner.play(12 + partner.facing, partner.posY, 1);
                return;
            }
            return;

        case Canvas.KEY_NUM0: // keypad 0: drop through the platform
            clearPressedKey();
            if (inRecovery)
            {
                return;
            }
            if (storyActive)
            {
                return;
            }
            if (animIndex == 34 + facing)
            {
                return;
            }
            if (animIndex == 0 + facing || animIndex == 2 + facing)
            {
                // Tiles are 16 px: posX 40 and posY 47 give column 2 and row 3, the row under the
                // feet. With no 0 tile before mapRows, the key does nothing.
                int tileX = posX / 16;
                int tileY = (posY / 16) + 1;
                // Look for an empty tile below and drop if one exists
                while (tileY < GameCanvas.mapRows)
                {
                    if (GameCanvas.collisionLayer[tileY][tileX] != 0)
                    {
                        tileY++;
                    }
                    else
                    {
                        // The one-pixel step down is skipped when an enemy is right below;
                        // tryFall then decides whether the fall starts.
                        if (!isStoneAt(0, 1))
                        {
                            posY++;
                        }
                        tryFall(10 + facing);
                        return;
                    }
                }
                return;
            }
            return;

        case Canvas.KEY_NUM9: // keypad 9
            clearPressedKey();
            if (inRecovery)
            {
                return;
            }
            if (storyActive)
            {
                return;
            }
            if (onExit)
            {
                GameCanvas.timerFrozen = true;
                // exitCode takes exitTile only while it is 70 to 79, but timerFrozen is set
                // whatever the tile is.
                if (GameCanvas.exitTile >= 70)
                {
                    if (GameCanvas.exitTile >= 80)
                    {
                        return;
                    }
                    exitCode = GameCanvas.exitTile;
                }
            }
            return;

        default:
            break;
        }
    }

    // Clamps the hero to the map and scrolls the camera so the hero stays in view
    public final void updateCamera()
    {
        // posX is kept within 0 to mapPixelWidth - 16, one 16 px tile short of the right edge.
        posX = posX < 0 ? 0 : posX;
        posX = posX > GameCanvas.mapPixelWidth - 16 ? GameCanvas.mapPixelWidth - 16 : posX;

        // Vertical camera offset depends on the level
        if (GameCanvas.level == 4 || GameCanvas.level == 6)
        {
            GameCanvas.cameraY = 0;
        }
        else if (GameCanvas.level == 6)
        {
            GameCanvas.cameraY = 0;
        }
        else if (posY >= (GameCanvas.phoneHeight >> 1) + 32)
        {
            GameCanvas.cameraY = 32;
        }
        else if (posY <= (GameCanvas.phoneHeight >> 1))
        {
            GameCanvas.cameraY = 0;
        }
        else
        {
            // cameraY follows posY only across a 32 px band. With phoneHeight 320 the band is
            // posY 160 to 192: posY 170 gives cameraY 10, and anything outside the band gives 0 or
            // 32.
            GameCanvas.cameraY = posY - (GameCanvas.phoneHeight >> 1);
        }

        int offset = 0;
        int margin;

        // Horizontal margin between hero and screen edge depends on the level
        if (GameCanvas.level == 4 || GameCanvas.level == 6)
        {
            // With half the screen as margin, both facings give the same cameraX (posX -
            // phoneWidth / 2). That is why turning in levels 4 and 6 needs no camera slide.
            margin = (GameCanvas.phoneWidth >> 1);
        }
        else
        {
            margin = (GameCanvas.phoneWidth >> 2);
        }

        // Facing right keeps the hero margin pixels from the left screen edge, and facing left
        // keeps him margin pixels from the right edge. Both are clamped to 0 and mapPixelWidth -
        // phoneWidth. With phoneWidth 240, margin 60 and mapPixelWidth 1000, posX 300 gives
        // cameraX 240 facing right and 120 facing left.
        if (facing == 0)
        {
            // Facing right
            if (posX <= margin)
            {
                GameCanvas.cameraX = 0;
                return;
            }

            if (posX > margin && posX < GameCanvas.mapPixelWidth - GameCanvas.phoneWidth + margin)
            {
                GameCanvas.cameraX = posX - margin;
                return;
            }

            if (posX >= GameCanvas.mapPixelWidth - GameCanvas.phoneWidth + margin)
            {
                GameCanvas.cameraX = GameCanvas.mapPixelWidth - GameCanvas.phoneWidth;
                return;
            }
            return;
        }

        // Facing left
        if (posX <= GameCanvas.phoneWidth - margin)
        {
            GameCanvas.cameraX = 0;
            return;
        }
        if (posX > GameCanvas.phoneWidth - margin && posX < GameCanvas.mapPixelWidth - margin)
        {
            GameCanvas.cameraX = posX - GameCanvas.phoneWidth + margin;
            return;
        }
        if (posX >= GameCanvas.mapPixelWidth - margin)
        {
            GameCanvas.cameraX = GameCanvas.mapPixelWidth - GameCanvas.phoneWidth;
            return;
        }
    }

    // Scrolls the camera horizontally in the facing direction
    // amount: pixel amount to scroll the camera
    public final void scrollBy(int amount)
    {
        if (facing == 0)
        {
            GameCanvas.cameraX += amount;
        }
        else
        {
            GameCanvas.cameraX -= amount;
        }
    }

    // Starts the fall animation when there is no floor below, otherwise snaps the hero onto the tile
    // nextAnimIdx: animation index of the fall state
    // Returns true if the hero started falling
    public final boolean tryFall(int nextAnimIdx)
    {
        int offsetY = 16 - posY % 16;
        if (!isOnSolidTile(0, 16) && !isStoneAt(0, 16))
        {
            // No floor below - start falling
            resetSpeed = false;
            setFrameWithSize(nextAnimIdx + facing, 1, 350, 1, subX, subY);
            return true;
        }
        // Floor exists below - snap to tile boundary
        // posY + offsetY - 1 is the bottom pixel row of the current 16 px tile. posY 37 gives
        // offset 11 and ends at 47, while posY 47 stays 47, so repeated calls leave a standing
        // hero in place.
        posY += offsetY - 1;
        return false;
    }

    // Per-frame update for the current animation state
    public final void update()
    {
        // Count down the hit protection
        if (hurt)
        {
            // Here hurt is the hero's short hit protection. It clears itself on the 11th update
            // after being set, when hurtTicks passes 10.
            hurtTicks++;
            if (hurtTicks > 10)
            {
                hurtTicks = 0;
                hurt = false;
            }
        }

        // facing is 0 for right and 1 for left. It is added to every animation index, so
        // even indices face right and odd ones face left.
        switch (animIndex)
        {
        case 0:
        case 1:
            // Standing: fall if there is no floor, check collisions and run pending combos
            if (!sliding && tryFall(10))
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
            if (storyActive)
            {
                return;
            }
            // The standing update re-enables input on every update; the slide below turns it off
            // again while it runs.
            GameCanvas.worldActive = true;

            // While sliding the hero neither moves nor checks collisions, and the fall check above
            // is skipped as well.
            if (!sliding)
            {
                int flyCount = GameCanvas.decorations.size();
                if (flyCount > 0)
                {
                    int fi = 0;
                    while (fi < flyCount)
                    {
                        Enemy flyer = (Enemy)GameCanvas.decorations.elementAt(fi);
                        // Flyers in animations 2 and 6 hurt the hero. Any other flyer can only be
                        // collected, and only while it is in 4 or 8.
                        if (flyer.animIndex != 2 && flyer.animIndex != 6)
                        {
                            // Touching this flyer for a few frames removes it and restores health
                            if ((flyer.animIndex == 4 || flyer.animIndex == 8) && hitsSpriteAt(flyer, velX + (accX >> 1), velY + (accY >> 1)))
                            {
                                // hitCount is shared by all flyers and is not reset between them.
                                // Each contact adds one until it passes maxHitCount, and the next
                                // contact collects the flyer, so the fifth contact does it with
                                // the default 3.
                                if (hitCount > maxHitCount)
                                {
                                    hitCount = 0;
                                    GameCanvas.decorations.removeElementAt(fi);
                                    // Health gains 10, capped at maxHealth: health 95 with
                                    // maxHealth 100 ends at 100.
                                    health += 10;
                                    if (health >= maxHealth)
                                    {
                                        health = maxHealth;
                                    }
                                    // Breaking right after removeElementAt keeps the loop from
                                    // indexing the shortened vector with the old flyCount.
                                    break;
                                }
                                hitCount++;
                            }
                        }
                        else if (hitsSpriteAt(flyer, velX + (accX >> 1), velY + (accY >> 1)))
                        {
                            // Hero was hit by a flyer - knock back and take damage
                            if (facing == 0)
                            {
                                if (!isOnSolidTile(-10, 0) && !isStoneAt(-10, 0))
                                {
                                    posX -= 10;
                                }
                            }
                            else if (!isOnSolidTile(10, 0) && !isStoneAt(10, 0))
                            {
                                posX += 10;
                            }
                            // Health drops by 5 and never goes below 0: health 3 becomes 0,
                            // not -2.
                            health -= 5;
                            if (health < 0)
                            {
                                health = 0;
                            }
                            play(32 + facing, posY, 1);
                            break;
                        }
                        fi++;
                    }
                }

                // Check collisions with ground monsters
                boolean mobHit = false;
                if (GameCanvas.enemies != null)
                {
                    for (int mi = 0; mi < GameCanvas.enemies.length; mi++)
                    {
                        // Monsters of kind 5 never hurt by touch; they block instead. They block
                        // either by overlap, or when they stand in animation 0 on the same posY
                        // within 16 px of where the hero is about to be.
                        if (GameCanvas.enemies[mi].kind != 5)
                        {
                            if (hitsSpriteAt(GameCanvas.enemies[mi], velX + (accX >> 1), velY + (accY >> 1)))
                            {
                                // Knock-back is 10 px against the facing and is skipped when a
                                // solid tile or an enemy occupies that spot. The damage and the
                                // hit reaction apply either way.
                                if (facing == 0)
                                {
                                    if (!isOnSolidTile(-10, 0) && !isStoneAt(-10, 0))
                                    {
                                        posX -= 10;
                                    }
                                }
                                else if (!isOnSolidTile(10, 0) && !isStoneAt(10, 0))
                                {
                                    posX += 10;
                                }
                                health -= 5;
                                if (health < 0)
                                {
                                    health = 0;
                                }
                                play(32 + facing, posY, 1);
                                // Only the first touching monster hurts the hero per update. The
                                // loop stops here, so kind 5 blockers later in the array are not
                                // checked on this update.
                                break;
                            }
                        }
                        else if (hitsSpriteAt(GameCanvas.enemies[mi], velX + (accX >> 1), velY + (accY >> 1)) || posX + velX + (accX >> 1) > GameCanvas.enemies[mi].posX - 16 && posX + velX + (accX >> 1) < GameCanvas.enemies[mi].posX + 16 && posY == GameCanvas.enemies[mi].posY && GameCanvas.enemies[mi].animIndex == 0)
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
                if (GameCanvas.boss1 != null && hitsSpriteAt(GameCanvas.boss1, velX + (accX >> 1), velY + (accY >> 1)))
                {
                    if (facing == 0)
                    {
                        if (!isOnSolidTile(-10, 0) && !isStoneAt(-10, 0))
                        {
                            posX -= 10;
                        }
                    }
                    else if (!isOnSolidTile(10, 0) && !isStoneAt(10, 0))
                    {
                        posX += 10;
                    }
                    health -= 5;
                    if (health < 0)
                    {
                        health = 0;
                    }
                    play(32 + facing, posY, 1);
                    // A boss hit ends the update at once, with no movement, slide or combo
                    // handling on this update.
                    return;
                }

                // Check collision with boss2
                if (GameCanvas.boss2 != null && hitsSpriteAt(GameCanvas.boss2, velX + (accX >> 1), velY + (accY >> 1)))
                {
                    if (facing == 0)
                    {
                        if (!isOnSolidTile(-10, 0) && !isStoneAt(-10, 0))
                        {
                            posX -= 10;
                        }
                    }
                    else if (!isOnSolidTile(10, 0) && !isStoneAt(10, 0))
                    {
                        posX += 10;
                    }
                    health -= 5;
                    if (health < 0)
                    {
                        health = 0;
                    }
                    play(32 + facing, posY, 1);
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
                GameCanvas.worldActive = false;

                if (GameCanvas.level == 4 || GameCanvas.level == 6)
                {
                    sliding = false;
                    slideProgress = 0;
                    GameCanvas.worldActive = true;
                }
                else
                {
                    // maxScroll is the cameraX change a turn causes: the two facings differ by
                    // phoneWidth - 2 * (phoneWidth >> 2), half the screen. Near the map ends it
                    // shrinks to posX - phoneWidth / 4 or mapPixelWidth - posX - phoneWidth / 4,
                    // and outside that middle range it is 0. With phoneWidth 240 it is 120, taken
                    // as eleven 10 px steps and then a last step of 10.
                    int maxScroll = 0;
                    if (posX > (GameCanvas.phoneWidth >> 2) && posX < GameCanvas.mapPixelWidth - (GameCanvas.phoneWidth >> 2))
                    {
                        if (posX >= GameCanvas.phoneWidth - (GameCanvas.phoneWidth >> 2) && posX <= GameCanvas.mapPixelWidth - GameCanvas.phoneWidth + (GameCanvas.phoneWidth >> 2))
                        {
                            maxScroll = GameCanvas.phoneWidth >> 1;
                        }
                        else if (posX < GameCanvas.phoneWidth - (GameCanvas.phoneWidth >> 2))
                        {
                            maxScroll = posX - (GameCanvas.phoneWidth >> 2);
                        }
                        else
                        {
                            maxScroll = (GameCanvas.mapPixelWidth - posX) - (GameCanvas.phoneWidth >> 2);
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
                    GameCanvas.worldActive = true;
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
                int comboBase = Math.abs(GameCanvas.random.nextInt()) % 3;
                if (comboStep1 == Canvas.KEY_NUM8)
                {
                    play(12 + facing + (comboBase << 1), posY, 1);
                    return;
                }
                if (comboStep1 == Canvas.KEY_NUM5)
                {
                    play(20 + facing, posY, 1);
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
                play(2 + facing, posY, 0);
            }
            idleTicks++;
            updateBehaviour();
            return;

        case 2:
        case 3:
            // Idle animation
            if (tryFall(10))
            {
                return;
            }
            GameCanvas.worldActive = true;
            // The idle animation moves with physics but skips every collision check.
            updatePhysics();
            updateBehaviour();
            return;

        case 4:
        case 5:
            // Walking
            if (tryFall(10))
            {
                return;
            }
            for (int ti = 0; ti < GameCanvas.mapRows; ti++)
            {
                if (storyActive)
                {
                    play(0 + facing, posY, 0);
                    break;
                }
            }
            {
            int flyCount;
            if ((flyCount = GameCanvas.decorations.size()) > 0)
            {
                for (int fi = 0; fi < flyCount; fi++)
                {
                    Enemy flyer = (Enemy)GameCanvas.decorations.elementAt(fi);
                    if (flyer.animIndex != 2 && flyer.animIndex != 6)
                    {
                        // Touching this flyer for a few frames removes it and restores health
                        if ((flyer.animIndex == 4 || flyer.animIndex == 8) && hitsSpriteAt(flyer, velX + (accX >> 1), velY + (accY >> 1)))
                        {
                            if (hitCount > maxHitCount)
                            {
                                hitCount = 0;
                                GameCanvas.decorations.removeElementAt(fi);
                                health += 10;
                                if (health >= maxHealth)
                                {
                                    health = maxHealth;
                                }
                                break;
                            }
                            hitCount++;
                        }
                        continue;
                    }
                    if (hitsSpriteAt(flyer, velX + (accX >> 1), velY + (accY >> 1)))
                    {
                        if (facing == 0)
                        {
                            if (!isOnSolidTile(-10, 0) && !isStoneAt(-10, 0))
                            {
                                posX -= 10;
                            }
                        }
                        else if (!isOnSolidTile(10, 0) && !isStoneAt(10, 0))
                        {
                            posX += 10;
                        }
                        health -= 5;
                        if (health < 0)
                        {
                            health = 0;
                        }
                        play(32 + facing, posY, 1);
                        break;
                    }
                }
            }

            // Check collisions with ground monsters
            boolean mobHit = false;
            if (GameCanvas.enemies != null)
            {
                for (int mi = 0; mi < GameCanvas.enemies.length; mi++)
                {
                    if (GameCanvas.enemies[mi].kind != 5)
                    {
                        if (hitsSpriteAt(GameCanvas.enemies[mi], velX + (accX >> 1), velY + (accY >> 1)))
                        {
                            if (facing == 0)
                            {
                                if (!isOnSolidTile(-10, 0) && !isStoneAt(-10, 0))
                                {
                                    posX -= 10;
                                }
                            }
                            else if (!isOnSolidTile(10, 0) && !isStoneAt(10, 0))
                            {
                                posX += 10;
                            }
                            health -= 5;
                            if (health < 0)
                            {
                                health = 0;
                            }
                            play(32 + facing, posY, 1);
                            break;
                        }
                    }
                    else if (hitsSpriteAt(GameCanvas.enemies[mi], velX + (accX >> 1), velY + (accY >> 1)) || posX + velX + (accX >> 1) > GameCanvas.enemies[mi].posX - 16 && posX + velX + (accX >> 1) < GameCanvas.enemies[mi].posX + 16 && posY == GameCanvas.enemies[mi].posY && GameCanvas.enemies[mi].animIndex == 0)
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

            // Boss collision checks
            if (GameCanvas.boss1 != null && hitsSpriteAt(GameCanvas.boss1, velX + (accX >> 1), velY + (accY >> 1)))
            {
                if (facing == 0)
                {
                    if (!isOnSolidTile(-10, 0) && !isStoneAt(-10, 0))
                    {
                        posX -= 10;
                    }
                }
                else if (!isOnSolidTile(10, 0) && !isStoneAt(10, 0))
                {
                    posX += 10;
                }
                health -= 5;
                if (health < 0)
                {
                    health = 0;
                }
                play(32 + facing, posY, 1);
                return;
            }
            if (GameCanvas.boss2 != null && hitsSpriteAt(GameCanvas.boss2, velX + (accX >> 1), velY + (accY >> 1)))
            {
                if (facing == 0)
                {
                    if (!isOnSolidTile(-10, 0) && !isStoneAt(-10, 0))
                    {
                        posX -= 10;
                    }
                }
                else if (!isOnSolidTile(10, 0) && !isStoneAt(10, 0))
                {
                    posX += 10;
                }
                health -= 5;
                if (health < 0)
                {
                    health = 0;
                }
                play(32 + facing, posY, 1);
                return;
            }
            if (!isOnSolidTile(velX + (accX >> 1), velY + (accY >> 1)))
            {
                if (!mobHit)
                {
                    updatePhysics();
                }
                // While walking or running, the range edge of the partner in front of the hero is
                // kept 50 px past him; the edge behind is left alone.
                if (partner.visible)
                {
                    // Keep the partner's range ahead of the hero
                    if (facing == 0)
                    {
                        partner.rightLimit = posX + 50;
                    }
                    else
                    {
                        partner.leftLimit = posX - 50;
                    }
                }
                // The clamp and camera follow only when no solid tile was in the step's way.
                updateCamera();
            }
            updateBehaviour();
            return;
            }

        case 6:
        case 7:
            // Running
            if (tryFall(10))
            {
                return;
            }
            for (int ti = 0; ti < GameCanvas.mapRows; ti++)
            {
                if (storyActive)
                {
                    play(0 + facing, posY, 0);
                    break;
                }
            }
            {
            boolean fallHit = false;
            // Check flyers
            int count;
            if ((count = GameCanvas.decorations.size()) > 0)
            {
                for (int fi = 0; fi < count; fi++)
                {
                    Enemy flyer = (Enemy)GameCanvas.decorations.elementAt(fi);
                    if (flyer.animIndex != 2 && flyer.animIndex != 6)
                    {
                        // Touching this flyer for a few frames removes it and restores health
                        if ((flyer.animIndex == 4 || flyer.animIndex == 8) && hitsSpriteAt(flyer, velX + (accX >> 1), velY + (accY >> 1)))
                        {
                            if (hitCount > maxHitCount)
                            {
                                hitCount = 0;
                                GameCanvas.decorations.removeElementAt(fi);
                                health += 10;
                                if (health >= maxHealth)
                                {
                                    health = maxHealth;
                                }
                                break;
                            }
                            hitCount++;
                        }
                        continue;
                    }
                    if (hitsSpriteAt(flyer, velX + (accX >> 1), velY + (accY >> 1)))
                    {
                        if (facing == 0)
                        {
                            if (!isOnSolidTile(-10, 0) && !isStoneAt(-10, 0))
                            {
                                posX -= 10;
                            }
                        }
                        else if (!isOnSolidTile(10, 0) && !isStoneAt(10, 0))
                        {
                            posX += 10;
                        }
                        health -= 5;
                        if (health < 0)
                        {
                            health = 0;
                        }
                        play(32 + facing, posY, 1);
                        break;
                    }
                }
            }

            // Check collisions with ground monsters
            if (GameCanvas.enemies != null)
            {
                for (int mi = 0; mi < GameCanvas.enemies.length; mi++)
                {
                    if (GameCanvas.enemies[mi].kind != 5)
                    {
                        if (hitsSpriteAt(GameCanvas.enemies[mi], velX + (accX >> 1), velY + (accY >> 1)))
                        {
                            if (facing == 0)
                            {
                                if (!isOnSolidTile(-10, 0) && !isStoneAt(-10, 0))
                                {
                                    posX -= 10;
                                }
                            }
                            else if (!isOnSolidTile(10, 0) && !isStoneAt(10, 0))
                            {
                                posX += 10;
                            }
                            health -= 5;
                            if (health < 0)
                            {
                                health = 0;
                            }
                            play(32 + facing, posY, 1);
                            break;
                        }
                    }
                    else if (hitsSpriteAt(GameCanvas.enemies[mi], velX + (accX >> 1), velY + (accY >> 1)) || posX + velX + (accX >> 1) > GameCanvas.enemies[mi].posX - 16 && posX + velX + (accX >> 1) < GameCanvas.enemies[mi].posX + 16 && posY == GameCanvas.enemies[mi].posY && GameCanvas.enemies[mi].animIndex == 0)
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
            if (GameCanvas.boss1 != null && hitsSpriteAt(GameCanvas.boss1, velX + (accX >> 1), velY + (accY >> 1)))
            {
                if (facing == 0)
                {
                    if (!isOnSolidTile(-10, 0) && !isStoneAt(-10, 0))
                    {
                        posX -= 10;
                    }
                }
                else if (!isOnSolidTile(10, 0) && !isStoneAt(10, 0))
                {
                    posX += 10;
                }
                health -= 5;
                if (health < 0)
                {
                    health = 0;
                }
                play(32 + facing, posY, 1);
                return;
            }

            // Check collision with boss2
            if (GameCanvas.boss2 != null && hitsSpriteAt(GameCanvas.boss2, velX + (accX >> 1), velY + (accY >> 1)))
            {
                if (facing == 0)
                {
                    if (!isOnSolidTile(-10, 0) && !isStoneAt(-10, 0))
                    {
                        posX -= 10;
                    }
                }
                else if (!isOnSolidTile(10, 0) && !isStoneAt(10, 0))
                {
                    posX += 10;
                }
                health -= 5;
                if (health < 0)
                {
                    health = 0;
                }
                play(32 + facing, posY, 1);
                return;
            }
            if (!isOnSolidTile(velX + (accX >> 1), velY + (accY >> 1)))
            {
                if (!fallHit)
                {
                    updatePhysics();
                }
                if (partner.visible)
                {
                    // Keep the partner's range ahead of the hero
                    if (facing == 0)
                    {
                        partner.rightLimit = posX + 50;
                    }
                    else
                    {
                        partner.leftLimit = posX - 50;
                    }
                }
                updateCamera();
            }
            updateBehaviour();
            return;
            }

        case 8:
        case 9:
            // Jump take-off; after a turn the camera catches up first
            GameCanvas.worldActive = false;

            // A jump that turned the hero from keys 1 or 3 arrives here with sliding set. The
            // take-off is replayed on every scroll step, and input stays off until the slide ends.
            if (sliding)
            {
                GameCanvas.worldActive = false;
                if (GameCanvas.level == 4 || GameCanvas.level == 6)
                {
                    sliding = false;
                    slideProgress = 0;
                    GameCanvas.worldActive = true;
                    play(8 + facing, posY, 1);
                    return;
                }
                int slideTarget = 0;
                if (posX > (GameCanvas.phoneWidth >> 2) && posX < GameCanvas.mapPixelWidth - (GameCanvas.phoneWidth >> 2))
                {
                    if (posX >= GameCanvas.phoneWidth - (GameCanvas.phoneWidth >> 2) && posX <= GameCanvas.mapPixelWidth - GameCanvas.phoneWidth + (GameCanvas.phoneWidth >> 2))
                    {
                        slideTarget = GameCanvas.phoneWidth >> 1;
                    }
                    else if (posX < GameCanvas.phoneWidth - (GameCanvas.phoneWidth >> 2))
                    {
                        slideTarget = posX - (GameCanvas.phoneWidth >> 2);
                    }
                    else
                    {
                        slideTarget = (GameCanvas.mapPixelWidth - posX) - (GameCanvas.phoneWidth >> 2);
                    }
                }
                if (slideProgress < slideTarget - 10)
                {
                    scrollBy(10);
                    slideProgress += 10;
                    play(8 + facing, posY, 1);
                    return;
                }
                scrollBy(slideTarget - slideProgress);
                sliding = false;
                slideProgress = 0;
                GameCanvas.worldActive = true;
                play(8 + facing, posY, 1);
                return;
            }

            // Take-off finished: go airborne
            if (isLastFrame())
            {
                GameCanvas.worldActive = true;
                play(10 + facing, 350, 1);
                return;
            }
            updatePhysics();
            updateCamera();
            updateBehaviour();
            return;

        case 10:
        case 11:
            // Airborne: land on floors, fall out of the map or steer sideways
            if (health <= 0)
            {
                GameCanvas.worldActive = false;
                play(36 + facing, 350, 1);
                return;
            }
            GameCanvas.worldActive = true;
            // Falling more than 16 px below the map empties health and switches straight to the
            // death animation 36.
            if (posY > GameCanvas.mapPixelHeight + 16)
            {
                // Fell out of the map
                health = 0;
                drifting = false;
                setFrameFull(36 + facing, getFrameCount(36 + facing) - 1, 350, 1, 0, 0, 0, 0);
                return;
            }
            if (isLastFrame())
            {
                // Landed - the partner follows the hero
                drifting = false;
                // On landing, the partner is moved onto the hero's spot and plays its animation 2
                // in its own facing.
                play(0 + facing, posY, 0);
                if (partner.visible)
                {
                    partner.posX = posX;
                    partner.posY = posY;
                    partner.play(2 + partner.facing, posY, 0);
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
                    if (isOnSolidTile(velX + (accX >> 1), 16) || isStoneAt(0, 16))
                    {
                        drifting = false;
                        // The snap to the current tile's bottom row is applied only if that row is
                        // free. Setting the last frame of animation 10 lets the next update's
                        // isLastFrame check land the hero.
                        int snapTile = 16 - posY % 16;
                        if (!isOnSolidTile(velX + (accX >> 1), snapTile - 1) && !isStoneAt(0, snapTile - 1))
                        {
                            posY += snapTile - 1;
                        }
                        setFrameFull(10 + facing, getFrameCount(10 + facing) - 1, posY, 1, 0, 0, 0, 0);
                        return;
                    }
                    if (isOnSolidTile(velX + (accX >> 1), velY + (accY >> 1)) || isStoneAt(0, velY + (accY >> 1)))
                    {
                        drifting = false;
                        // Here the floor is one tile further down, so the hero moves to the bottom
                        // row of the next tile: posY 37 becomes 63. The jump goes on and landing
                        // comes on a later update.
                        int snapTile = 16 - posY % 16;
                        if (!isOnSolidTile(velX + (accX >> 1), 16 + snapTile - 1) && !isStoneAt(0, 16 + snapTile - 1))
                        {
                            posY += 16 + snapTile - 1;
                            return;
                        }
                        return;
                    }
                }
                else if ((isOnSolidTile(velX + (accX >> 1), velY + (accY >> 1)) || isStoneAt(0, velY + (accY >> 1))) && !isOnSolidTile(0, 0))
                {
                    // This counts only when the hero's own spot is free, so a hero overlapping a
                    // solid tile keeps falling.
                    drifting = false;
                    int snapTile = 16 - posY % 16;
                    if (!isOnSolidTile(velX + (accX >> 1), snapTile - 1) && !isStoneAt(0, snapTile - 1))
                    {
                        posY += snapTile - 1;
                    }
                    setFrameFull(10 + facing, getFrameCount(10 + facing) - 1, posY, 1, 0, 0, 0, 0);
                    return;
                }
            }
            // Sideways movement during the jump
            if (drifting)
            {
                // drifting turns on a constant 10 px sideways drift in the facing direction.
                // Otherwise velX is zeroed on every update, and the jump goes straight up and
                // down.
                velX = facing == 0 ? 10 : -10;
            }
            else
            {
                velX = 0;
            }
            // Drift is cancelled when the spot 16 px below the drift target is solid or holds an
            // enemy.
            if (isOnSolidTile(velX + (accX >> 1), 16) || isStoneAt(velX + (accX >> 1), 16))
            {
                velX = 0;
                accX = 0;
            }
            updatePhysics();
            updateCamera();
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
            GameCanvas.worldActive = false;

            // Ground attacks have subY and subVelY at 0 and only check for a floor. Jump attacks
            // get motion through setSubVelocity and are snapped onto the first floor they reach.
            if (subY == 0 && subVelY == 0)
            {
                if (tryFall(10))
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
                    drifting = false;
                    subX = 0;
                    subVelX = 0;
                }

                // Moving down - snap onto the floor when reached
                if (subY + (subVelY >> 1) > 16)
                {
                    if (isOnSolidTile(0, 16))
                    {
                        drifting = false;
                        int snapTile = 16 - posY % 16;
                        posY += snapTile - 1;
                        resetSubpixel();
                    }
                    else if (isOnSolidTile(0, subY + (subVelY >> 1)))
                    {
                        drifting = false;
                        int snapTile = 16 - posY % 16;
                        posY += 16 + snapTile - 1;
                        resetSubpixel();
                    }
                }
                else if (isOnSolidTile(0, subY + (subVelY >> 1)))
                {
                    drifting = false;
                    int snapTile = 16 - posY % 16;
                    posY += snapTile - 1;
                    resetSubpixel();
                }
            }

            // Attack animation complete
            if (isLastFrame())
            {
                // 14 and 22 plus the facing are what keys 8 and 5 play in the air. The hero may
                // still be over a gap when they end, so the fall check comes before standing.
                if (animIndex == 14 + facing || animIndex == 22 + facing)
                {
                    // Jump attacks: fall if there is no floor, otherwise bring the partner along
                    if (tryFall(10))
                    {
                        resetSubpixel();
                        return;
                    }
                    if (partner.visible)
                    {
                        partner.posX = posX;
                        partner.posY = posY;
                        partner.setLimits(posX - partner.halfWidth, posY, posX + partner.halfWidth, posY);
                    }
                }
                GameCanvas.worldActive = true;
                play(0 + facing, posY, 0);
                resetSubpixel();
                comboStep1 = 0;
                comboStep2 = 0;
            }

            // Damage monsters touched by the attack
            if (GameCanvas.enemies != null)
            {
                for (int mi = 0; mi < GameCanvas.enemies.length; mi++)
                {
                    if (hitsSprite(GameCanvas.enemies[mi]))
                    {
                        hitFlash = true;
                        hitTarget = mi;
                    }
                    // Monsters in animation 8 or marked hurt are skipped. A hit marks monsters
                    // other than kind 5 hurt, so later frames of the swing pass over them while
                    // the mark lasts.
                    if (GameCanvas.enemies[mi].animIndex != 8 && hitsSprite(GameCanvas.enemies[mi]) && !GameCanvas.enemies[mi].hurt)
                    {
                        // The hero's damage is taken off and monster health floors at 0. At 0 the
                        // monster plays 10, otherwise 8.
                        GameCanvas.enemies[mi].health -= damage;
                        if (GameCanvas.enemies[mi].health < 0)
                        {
                            GameCanvas.enemies[mi].health = 0;
                        }
                        // Kind 5 monsters take the damage but get no animation and no hurt mark,
                        // and give no energy.
                        if (GameCanvas.enemies[mi].kind != 5)
                        {
                            GameCanvas.enemies[mi].hurt = true;
                            if (GameCanvas.enemies[mi].health <= 0)
                            {
                                GameCanvas.enemies[mi].play(10 + GameCanvas.enemies[mi].facing, GameCanvas.enemies[mi].posY, 1);
                            }
                            else
                            {
                                GameCanvas.enemies[mi].play(8 + GameCanvas.enemies[mi].facing, GameCanvas.enemies[mi].posY, 1);
                                if (animIndex == 20 + facing)
                                {
                                    // Knock the monster back
                                    if (facing == 0)
                                    {
                                        GameCanvas.enemies[mi].velX = 5;
                                    }
                                    else
                                    {
                                        GameCanvas.enemies[mi].velX = -5;
                                    }
                                }
                            }
                            // Each hit fills the energy meter
                            if (energy >= 0 && energy < maxEnergy)
                            {
                                // Energy grows by 5 per hit up to maxEnergy, so 98 of 100 becomes
                                // 100. At exactly maxEnergy it stays, and a value outside 0 to
                                // maxEnergy is reset to 0.
                                energy += 5;
                                if (energy > maxEnergy)
                                {
                                    energy = maxEnergy;
                                }
                            }
                            else if (energy < 0 || energy > maxEnergy)
                            {
                                energy = 0;
                            }
                        }
                    }
                }
            }

            // Check collision with boss1
            if (GameCanvas.boss1 != null)
            {
                if (hitsSprite(GameCanvas.boss1))
                {
                    hitFlash = true;
                }
                if (GameCanvas.boss1.animIndex != 8 && hitsSprite(GameCanvas.boss1) && !GameCanvas.boss1.hurt)
                {
                    GameCanvas.boss1.health -= damage;
                    if (GameCanvas.boss1.health < 0)
                    {
                        GameCanvas.boss1.health = 0;
                    }
                    GameCanvas.boss1.hurt = true;
                    if (GameCanvas.boss1.health <= 0)
                    {
                        GameCanvas.boss1.play(10 + GameCanvas.boss1.facing, GameCanvas.boss1.posY, 1);
                    }
                    else
                    {
                        GameCanvas.boss1.play(8 + GameCanvas.boss1.facing, GameCanvas.boss1.posY, 1);
                    }
                    // Each hit fills the energy meter
                    if (energy >= 0 && energy < maxEnergy)
                    {
                        energy += 5;
                        if (energy > maxEnergy)
                        {
                            energy = maxEnergy;
                        }
                    }
                    else if (energy < 0 || energy > maxEnergy)
                    {
                        energy = 0;
                    }
                }
            }

            // Check collision with boss2
            if (GameCanvas.boss2 != null)
            {
                if (hitsSprite(GameCanvas.boss2))
                {
                    hitFlash = true;
                }
                // boss2 uses 16 for its hit animation and 18 at 0 health.
                if (GameCanvas.boss2.animIndex != 16 && hitsSprite(GameCanvas.boss2) && !GameCanvas.boss2.hurt)
                {
                    GameCanvas.boss2.health -= damage;
                    if (GameCanvas.boss2.health < 0)
                    {
                        GameCanvas.boss2.health = 0;
                    }
                    GameCanvas.boss2.hurt = true;
                    if (GameCanvas.boss2.health <= 0)
                    {
                        GameCanvas.boss2.play(18 + GameCanvas.boss2.facing, posY, 1);
                    }
                    else
                    {
                        GameCanvas.boss2.play(16 + GameCanvas.boss2.facing, posY, 1);
                        if (animIndex == 20 + facing)
                        {
                            // Knock boss2 back
                            if (facing == 0)
                            {
                                GameCanvas.boss2.velX = 5;
                            }
                            else
                            {
                                GameCanvas.boss2.velX = -5;
                            }
                        }
                    }
                    // Each hit fills the energy meter
                    if (energy >= 0 && energy < maxEnergy)
                    {
                        energy += 5;
                        if (energy > maxEnergy)
                        {
                            energy = maxEnergy;
                        }
                    }
                    else if (energy < 0 || energy > maxEnergy)
                    {
                        energy = 0;
                    }
                }
            }

            moveSubpixel();

            // The knock-back attack stops at walls
            if (animIndex != 20 + facing || !isOnSolidTile(velX, 0))
            {
                // Every attack other than 20 plus the facing runs updatePhysics whatever is ahead.
                updatePhysics();
            }
            updateCamera();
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
            int hitDamage = damage;
            // Each move's fixed damage replaces the hero's damage: 40 for 24, 26 and 30, and 20 for
            // 28, whatever the facing.
            switch (animIndex)
            {
            case 24:
            case 25:
                hitDamage = 40;
                break;
            case 26:
            case 27:
                hitDamage = 40;
                break;
            case 28:
            case 29:
                hitDamage = 20;
                break;
            case 30:
            case 31:
                hitDamage = 40;
                break;
            default:
                break;
            }
            // A special move started over a gap turns into a fall at once.
            if (tryFall(10))
            {
                return;
            }
            GameCanvas.worldActive = false;
            // This is set again on every frame of the move, because the counter at the top of this
            // method would otherwise clear it after 11 updates.
            hurt = true;
            if (isLastFrame())
            {
                GameCanvas.worldActive = true;
                hurt = false;
                play(0 + facing, posY, 0);
            }
            if (GameCanvas.enemies != null)
            {
                for (int mi = 0; mi < GameCanvas.enemies.length; mi++)
                {
                    if (GameCanvas.enemies[mi].animIndex != 8 && hitsSprite(GameCanvas.enemies[mi]) && !GameCanvas.enemies[mi].hurt)
                    {
                        GameCanvas.enemies[mi].health -= hitDamage;
                        if (GameCanvas.enemies[mi].health < 0)
                        {
                            GameCanvas.enemies[mi].health = 0;
                        }
                        if (GameCanvas.enemies[mi].kind != 5)
                        {
                            if (GameCanvas.enemies[mi].health <= 0)
                            {
                                GameCanvas.enemies[mi].play(10 + GameCanvas.enemies[mi].facing, GameCanvas.enemies[mi].posY, 1);
                            }
                            else
                            {
                                GameCanvas.enemies[mi].play(8 + GameCanvas.enemies[mi].facing, GameCanvas.enemies[mi].posY, 1);
                            }
                        }
                    }
                }
            }
            // A special move makes boss1 play 2 plus its facing, and a boss1 already in 2 is not
            // hit again.
            if (GameCanvas.boss1 != null && GameCanvas.boss1.animIndex != 2 && hitsSprite(GameCanvas.boss1) && !GameCanvas.boss1.hurt)
            {
                GameCanvas.boss1.health -= hitDamage;
                if (GameCanvas.boss1.health < 0)
                {
                    GameCanvas.boss1.health = 0;
                }
                if (GameCanvas.boss1.health <= 0)
                {
                    GameCanvas.boss1.play(2 + GameCanvas.boss1.facing, GameCanvas.boss1.posY, 1);
                }
                else
                {
                    GameCanvas.boss1.play(2 + GameCanvas.boss1.facing, GameCanvas.boss1.posY, 1);
                }
            }
            if (GameCanvas.boss2 != null && GameCanvas.boss2.animIndex != 16 && hitsSprite(GameCanvas.boss2) && !GameCanvas.boss2.hurt)
            {
                GameCanvas.boss2.health -= hitDamage;
                if (GameCanvas.boss2.health < 0)
                {
                    GameCanvas.boss2.health = 0;
                }
                if (GameCanvas.boss2.health <= 0)
                {
                    GameCanvas.boss2.play(18 + GameCanvas.boss2.facing, GameCanvas.boss2.posY, 1);
                }
                else
                {
                    GameCanvas.boss2.play(16 + GameCanvas.boss2.facing, GameCanvas.boss2.posY, 1);
                }
            }
            updatePhysics();
            updateCamera();
            updateBehaviour();
            return;
            }

        case 32:
        case 33:
            // Hit reaction
            if (health <= 0)
            {
                // No health left
                play(36 + facing, 350, 1);
                return;
            }
            // A hit reaction over a gap becomes a fall before it plays out.
            if (tryFall(10))
            {
                return;
            }
            GameCanvas.worldActive = false;
            if (isLastFrame())
            {
                GameCanvas.worldActive = true;
                play(0 + facing, posY, 0);
                return;
            }
            // The knock-back motion stops at a solid tile or an enemy, but the reaction still runs
            // to its last frame.
            if (!isOnSolidTile(velX, 0) && !isStoneAt(velX, 0))
            {
                updatePhysics();
            }
            updateCamera();
            updateBehaviour();
            return;

        case 34:
        case 35:
            {
            // Held state: at tick 5 a random direction is chosen; pressing it before tick 10 frees the hero, otherwise it ends at tick 40
            if (health <= 0)
            {
                play(36 + facing, 350, 1);
                return;
            }
            int hTile = posX / 16;
            int vTile = (posY + 1) / 16;
            // If the collisionLayer tile at (posY + 1) / 16 is 0, the hero is moved to that tile's
            // bottom row. posY 40 checks row 2 and becomes 47; posY 47 checks row 3 and, if it is
            // empty, becomes 63.
            if (GameCanvas.collisionLayer[vTile][hTile] == 0)
            {
                posY = (vTile + 1) * 16 - 1;
            }
            // holdTicks advances only on updates where isLastFrame holds, not on every update.
            if (isLastFrame())
            {
                if (holdTicks == 40)
                {
                    promptKey = 4;
                    fainted = false;
                    play(0 + facing, posY, 0);
                    return;
                }
                if (holdTicks == 5)
                {
                    // This is chosen once, at tick 5, and the prompted key is then accepted only
                    // in ticks 6 to 10.
                    promptKey = randomRange(0, 4);
                }
                // At tick 10, fainted ends up true whether or not a key was pressed.
                if (holdTicks == 10)
                {
                    if (!fainted)
                    {
                        fainted = true;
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
            GameCanvas.worldActive = false;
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
                        posY += snapTile - 1;
                        setFrameFull(36 + facing, getFrameCount(36 + facing) - 1, 350, 1, 0, 0, 0, 0);
                        return;
                    }
                    if (isOnSolidTile(0, velY + (accY >> 1)))
                    {
                        int snapTile = 16 - posY % 16;
                        posY += 16 + snapTile - 1;
                        setFrameFull(36 + facing, getFrameCount(36 + facing) - 1, 350, 1, 0, 0, 0, 0);
                        return;
                    }
                }
                else if (isOnSolidTile(0, velY + (accY >> 1)) && !isOnSolidTile(0, 0))
                {
                    int snapTile = 16 - posY % 16;
                    posY += snapTile - 1;
                    setFrameFull(36 + facing, getFrameCount(36 + facing) - 1, 350, 1, 0, 0, 0, 0);
                    return;
                }
            }
            // State 16 follows the last death frame. The message fields are reset as they are on
            // the menu key.
            if (isLastFrame())
            {
                GameCanvas.worldActive = true;
                play(0 + facing, posY, 0);
                super.visible = false;
                GameCanvas.messageTicks = 0;
                GameCanvas.messageVisible = false;
                GameCanvas.screenState = 16;
                return;
            }
            updatePhysics();
            updateCamera();
            updateBehaviour();
            return;

        default:
            break;
        }
    }

    // Sets the hero's maximum health, current health and attack damage
    public final void setStats(int maxHealth, int health, int damage)
    {
        // The updates clamp health only after they change it: damage floors it at 0 and flyer
        // pickups cap it at maxHealth.
        this.maxHealth = maxHealth;
        this.health = health;
        this.damage = damage;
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
    private void clearComboKey()
    {
        clearHeldKey();
    }
}
