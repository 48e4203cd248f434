/**
 * An enemy sprite driven by two state machines, update and think. States come in pairs as base +
 * facing, so facing 0 or 1 picks the variant. The kind value selects the behaviour: 13, 12, 11,
 * 18 and 17 are special cases, and anything else is a walking monster. boss2 runs updateBoss.
 */
public final class Enemy extends Sprite {
    /**
     * Patrol bounds in x. In the walking states the walker turns back at them and is clamped to
     * them when it strays outside. When both are equal it stands idle instead of walking. In the
     * idle states it starts walking only while leftLimit is below rightLimit.
     */
    public int leftLimit; 
    public int rightLimit;
    /**
     * Written only by setLastPosition. Read only when a blocked walker sets its new limits, which
     * puts the range on the side away from the blocked step.
     */
    private int lastX;  //保存上次记录的x轴位置
    private int lastY;  //保存上次记录的y轴位置
    /**
     * With the value 40, re-centring at posX 200 gives limits 160 to 240. A blocked turn at posX
     * 300 while facing 0 gives limits 220 to 300.
     */
    public int halfWidth = 40; // half of the patrol width
    /**
     * Picks what a kind 11 flyer drops when it passes shotX. A value of 1 drops with animation 4,
     * 2 to 9 drop nothing, and any other value drops with animation 2.
     */
    private int shotType = 0; //发射类型
    /**
     * A value of 0 means no drop is pending. Every drop branch resets it to 0, so each pass across
     * the screen triggers at most one drop decision.
     */
    private int shotX = 0; // x position where a bird is dropped
    /**
     * One counter used by different code paths: the state 4 wait in update, the kind 11 re-entry
     * period in think, the grab cooldown in updateBoss, and a reset when a walker is pulled back
     * inside its limits.
     */
    private int timer = 0; //计数器
    /**
     * canHitPlayer adds this to x, in the facing direction, for its second overlap test. With 0,
     * both tests use the same position.
     */
    private int sightOffset = 0; //敌人目光偏移
    /**
     * Half-width of the strict x window used by isPlayerNear. With 0 that window is empty, so such
     * an enemy never sees the player.
     */
    private int sightRange = 0; //敌人能看见的距离
    /**
     * In the walking states it is cleared as soon as the player is out of range. That lets the
     * first-sight branch run again on the next sighting.
     */
    private boolean turned = false; // set once the player has been seen
    public Enemy linked; // part of kind 17 (monsters) or 19 (boss2), drawn and updated with its owner
    public int savedAction; // animIndex kept while the pause menu is open
    public int savedFrame; // frameIndex kept while the pause menu is open
    public boolean savedActive; // visible kept while the pause menu is open
    
    /**
     * Visibility and assets go straight to Sprite. Kind, stats and starting state must be set
     * afterwards, as the bird spawns in think and spawnShot do.
     */
    public Enemy(Assets assets, boolean visible) { super(assets, visible); }
    
    /**
     * Drops the sprite to the next 16-pixel row when nothing is below. For non-negative posY, n is
     * 1 to 16: posY 30 gives n 2 and lands at 32, while posY 32 gives n 16. Returns true when it
     * fell, so callers end their frame there.
     */
    public final boolean tryFall(int anim) {
        // Applies gravity & moves character (up/down)
        int n = 16 - this.posY % 16;
        if (!this.isOnSolidTile(0, n)) {
            this.posY += n;
            // Falling below y 350 hides the sprite. tryFall still returns true and plays the fall
            // state for that frame.
            if (this.posY > 350) {
                this.visible = false;
            }
            // anim is added to facing, so tryFall(0) selects state 0 or 1.
            this.play(anim + this.facing, this.posY, 0);
            return true;
        } else {
            // When blocked, the sprite rests one pixel above the row boundary, e.g. posY 30
            // becomes 31.
            this.posY += (n - 1);
            return false; 
        }
    }
    
    /**
     * Per-frame cycle 0 → 1 → 2 → 4 → 0, with a branch to 3 when health runs out during 2. Only
     * state 1 hurts the player. The hero's hits play 8 + facing, run as 2, and 10 + facing at 0
     * health, run as 3.
     */
    public final void update() {
        if(this.visible) {
            // The hurt flag here lasts 11 calls: hurtTicks counts 1 to 11 and is cleared once it
            // exceeds 10. think and updateBoss use a 4-call window instead.
            if (this.hurt) {
                this.hurtTicks++;
                if (this.hurtTicks > 10) {
                    this.hurtTicks = 0;
                    this.hurt = false;
                }
            }                
            // Cases use raw state numbers. Hurt states 8 and 9 share handling with 2, and death
            // states 10 and 11 share handling with 3, so hits from the hero flow into this cycle.
            switch (this.animIndex) {
            case 0:
            {
                // State 0 advances only when its animation ends. Until then the sprite keeps
                // moving through updatePhysics and updateBehaviour.
                if (this.isLastFrame()) {
                    this.play(1, this.posY, 1);
                    return;
                }
                this.updatePhysics();
                this.updateBehaviour();
                return;
            }
            case 1:
            {
                if (this.isLastFrame()) {
                    this.play(2, this.posY, 1);
                    return;
                }
                // if character on sprite hit area, damage player
                if ((GameCanvas.player.animIndex != 32 + GameCanvas.player.facing) && this.hitsSprite(GameCanvas.player)) {
                    if (!GameCanvas.player.hurt) {
                        GameCanvas.player.play(32 + GameCanvas.player.facing, GameCanvas.player.posY, 1);
                        GameCanvas.player.health -= this.damage;
                        // Health is clamped at 0 so it never goes negative, which keeps the zero
                        // checks elsewhere valid.
                        if (GameCanvas.player.health < 0) GameCanvas.player.health = 0;
                        GameCanvas.player.hurt = true;
                    }                    
                }
                this.updatePhysics();
                this.updateBehaviour();
                return;               
            }               
            case 2:
            case 8:
            case 9:
            {
                // Health is tested before the end-of-animation check, so a dead enemy switches to
                // the death state 3 before the usual move to 4 can happen.
                if (this.health <= 0) this.play(3, this.posY, 1);
                if (this.isLastFrame()) {
                    this.play(4, this.posY, 0);
                    // The timer is zeroed here so the state 4 wait always counts from zero.
                    this.timer = 0;
                }
                this.updatePhysics();
                this.updateBehaviour();
                return;
            }
            case 3:
            case 10:
            case 11:
            {
                if (this.isLastFrame()) {
                    // The final frame of the death state hides the sprite. Because update returns
                    // at once for invisible sprites, nothing further runs for it.
                    this.visible = false;
                }
                this.updatePhysics();
                this.updateBehaviour();
                return;
            }
            case 4:
            {
                // wait a while, then reappear at the player's x position
                if (this.timer > 20) {
                    this.timer = 0;
                    this.visible = true;
                    this.setPosition(GameCanvas.player.posX, this.posY);
                    this.play(0, this.posY, 1);
                    return;
                }
                this.timer++;
                this.updatePhysics();
                this.updateBehaviour();
                break;
            }
            } //end of state switch in update slot
        } // if sprite is active
    }
    
    /**
     * boss2 (kind 61) and its linked part (kind 19). boss2.bin holds 0/1 stand, 2/3 grab (one
     * loop, attack boxes in front), 16/17 hurt and 18/19 death, both one loop. Between grabs it
     * stands facing the hero; a grab that reaches him takes its damage and holds him in 34 +
     * facing until he breaks free or faints.
     */
    public final void updateBoss() {
        if (!this.visible) return;
        // Uses the same 4-call hurt window as think. Here it also decides when hits on the boss
        // can register again.
        if (this.hurt) {
            this.hurtTicks++;
            // The hurt flag clears after 4 ticks, as in think.
            if (this.hurtTicks > 3) {
                this.hurtTicks = 0;
                this.hurt = false;
            }
        }
        // One Player2 reference is shared by the grab test and the facing and range tests below.
        Player2 p = GameCanvas.player;
        switch (this.animIndex) {
            case 16:
            case 17:
                // When a hurt animation ends, the boss goes to death if health is 0 or below,
                // otherwise back to standing in the current facing.
                if (this.isLastFrame()) {
                    if (this.health <= 0) {
                        this.play(18 + this.facing, this.posY, 1);
                    } else {
                        this.play(0 + this.facing, this.posY, 0);
                    }
                    return;
                }
                break;
            case 18:
            case 19:
                if (this.isLastFrame()) {
                    this.visible = false;
                    // The linked part is hidden together with the boss, so they vanish in the same
                    // frame.
                    if (this.linked != null) this.linked.visible = false;
                    return;
                }
                break;
            case 2:
            case 3:
                // grab: only a hero who is not protected, hurt, held or dying is caught
                if (!p.hurt && (p.animIndex < 32 || p.animIndex > 37) && this.hitsSprite(p)) {
                    p.health -= this.damage;
                    if (p.health < 0) p.health = 0;
                    // the held state takes the prompted key, even when the grab cut an attack short
                    GameCanvas.worldActive = true;
                    // holdTicks, promptKey and fainted are reset before the hero enters the held
                    // state, so each hold starts fresh.
                    p.holdTicks = 0;
                    p.promptKey = 4;
                    p.fainted = false;
                    p.play(34 + p.facing, p.posY, 0);
                }
                if (this.isLastFrame()) {
                    // A grab always ends back in standing, whether or not it caught the hero. That
                    // returns control to the default branch.
                    this.play(0 + this.facing, this.posY, 0);
                    return;
                }
                break;
            default:
                // While the hero is held, hurt or dying the rest starts again, so he can fight
                // back once he is free.
                if (p.animIndex >= 32 && p.animIndex <= 37) this.timer = 0;
                // Facing 1 means the hero is to the left. For example, hero x 100 and boss x 150
                // gives facing 1. Equal x gives 0.
                int face = p.posX < this.posX ? 1 : 0;
                if (face != this.facing) {
                    this.facing = face;
                    // A turn replays standing and returns, so the timer does not advance on that
                    // frame.
                    this.play(0 + this.facing, this.posY, 0);
                    return;
                }
                // The grab starts only after at least 31 standing frames and only with the hero
                // within 48 pixels in x. If he is farther away, the timer keeps climbing and the
                // grab fires on the first frame he comes within 48.
                if (++this.timer > 30 && Math.abs(p.posX - this.posX) <= 48) {
                    this.timer = 0;
                    this.play(2 + this.facing, this.posY, 1);
                    return;
                }
                break;
        }
        // Only branches that break reach physics. Every return above skips movement for that
        // frame.
        this.updatePhysics();
        this.updateBehaviour();
    }

    // AI
     public final void think() {
        if (!this.visible) return;
         
        if (this.hurt) {
            this.hurtTicks++;
            // Hurt clears on the 4th call, when hurtTicks reaches 4.
            if (this.hurtTicks > 3) {
                this.hurtTicks = 0;
                this.hurt = false;
            }
        }        
        
        // While the camera slides after the player turns, or a story shows, enemy AI pauses. The
        // hurt timer above still advances.
        if (GameCanvas.player.sliding) {
            return;
        }        
        
        if (GameCanvas.player.storyActive) return;

        // The partner only plays what Player2 sets; a finished one-shot goes back to following.
        if (this.kind == 12) {
            // A finished one-shot animation, with loopCount above 0, sends the partner back to
            // state 2 + facing. Otherwise it only moves.
            if (this.loopCount > 0 && this.isLastFrame()) {
                this.play(2 + this.facing, this.posY, 0);
                return;
            }
            this.updatePhysics();
            this.updateBehaviour();
            return;
        }
        
        int n;                 // distance to the next 16-pixel row
        
        // States come in pairs selected by facing. Each case then branches on kind, and any kind
        // without its own branch runs the walking monster logic.
        switch (this.animIndex) {           
            case 0:  
            case 1: 
            {
                if (this.kind == 13) {  //手雷
                    // The last frame of its animation removes this kind 13 sprite.
                    if (this.isLastFrame()) {
                        this.visible = false;
                        return;
                    }
                    // damage the first enemy inside the hit area
                    if (GameCanvas.enemies != null) {
                        // Only the first overlapping enemy takes damage because of the break. An
                        // enemy whose health reaches 0 goes to state 10 + facing.
                        for (int i = 0; i < GameCanvas.enemies.length; i++) {
                            // Damage is applied again on every frame the overlap lasts, because no
                            // hurt flag is checked here.
                            if (this.hitsSprite(GameCanvas.enemies[i])) {
                                GameCanvas.enemies[i].health -= this.damage;
                                if (GameCanvas.enemies[i].health < 0) GameCanvas.enemies[i].health = 0;
                                if (GameCanvas.enemies[i].health <= 0) {
                                    GameCanvas.enemies[i].play(10 + GameCanvas.enemies[i].facing, GameCanvas.enemies[i].posY, 1);
                                }
                                break;
                            }                            
                        }
                    }
                    // boss1 dies into state 3 + facing. That return, and the break below for a hit
                    // that leaves it alive, both skip this sprite's physics for the frame.
                    if (GameCanvas.boss1 != null && this.hitsSprite(GameCanvas.boss1)) {
                        GameCanvas.boss1.health -= this.damage;
                        if (GameCanvas.boss1.health < 0) GameCanvas.boss1.health = 0;
                        if (GameCanvas.boss1.health <= 0) {
                            GameCanvas.boss1.play(3 + GameCanvas.boss1.facing, GameCanvas.boss1.posY, 1);
                            return;
                        }
                        break;
                    }
                } else if (this.kind == 11) {  //飞行敌人1
                    // every 100 ticks re-enter from a random screen edge
                    this.timer++;
                    // Re-entry happens on the 101st call. facing and shotType are drawn fresh each
                    // time, and the sprite restarts in state 0 + facing.
                    if (this.timer > 100) {
                        this.timer = 0;
                        this.facing = randomRange(0, 2);
                        this.shotType = randomRange(0, 10);
                        if (this.facing == 0) {
                            // Facing 0 enters at the left camera edge and facing 1 at the right
                            // edge, both 40 pixels below the camera top.
                            this.setPosition(GameCanvas.cameraX, GameCanvas.cameraY + 40);
                            this.shotX = randomRange(GameCanvas.cameraX, GameCanvas.phoneWidth);
                        } else {
                            this.setPosition(GameCanvas.cameraX + GameCanvas.phoneWidth, GameCanvas.cameraY + 40);
                            this.shotX = randomRange(GameCanvas.cameraX, GameCanvas.phoneWidth);
                        }
                        this.play(0 + this.facing,this.posY,0);
                        return;
                    }
                    if(this.visible) {
                        // A drop triggers once the flyer passes shotX in its direction of travel:
                        // rightward for facing 0, leftward for facing 1. shotX 0 means nothing is
                        // pending.
                        if (this.facing == 0 && this.posX > this.shotX && this.shotX != 0 ||
                            this.facing == 1 && this.posX < this.shotX && this.shotX !=0) {
                                // Bird assets are loaded once on first use. After that they are
                                // shared through GameCanvas.birdAssets by every bird created here
                                // and in spawnShot.
                                if (GameCanvas.birdAssets == null) {
                                    GameCanvas.birdAssets = Assets.load(2, "bird.bin");
                                }
                                Enemy w = new Enemy(GameCanvas.birdAssets, true);
                                // A dropped bird has kind 18 and body damage 5. Its sightRange is
                                // 0, so it never sees the player.
                                w.kind = 18;
                                w.setStats(0, 0, 5, 0, 0);
                                switch (this.shotType) {
                                    case 1:
                                        w.setPosition(this.shotX, this.posY);
                                        w.facing = 0;
                                        w.play(4,350,0);
                                        this.shotX = 0;
                                        // The bird is added to decorations rather than enemies, so
                                        // grenade hits, which loop only over enemies, never reach
                                        // it.
                                        GameCanvas.decorations.addElement(w);
                                        break;
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                        this.shotX = 0;
                                        break;
                                    default:
                                        w.setPosition(this.shotX, this.posY);
                                        w.facing = 0;
                                        w.play(2,350,0);
                                        this.shotX = 0;
                                        GameCanvas.decorations.addElement(w);
                                        break;
                                }
                        }
                        // After leaving the screen on the far side, the flyer is parked at (0,
                        // -30) until the next re-entry.
                        if (this.posX > GameCanvas.cameraX + GameCanvas.phoneWidth  && this.facing == 0 ||
                            this.posX < GameCanvas.cameraX && this.facing ==1) {
                                this.setPosition(0, -30);
                            }
                    }
                } else if (this.kind == 18) {  // bird
                    this.visible = false;
                    return;
                } else if (this.kind == 17) { // 宝箱
                    this.visible = false;
                    return;
                } else { //other monster ai
                    // A falling walker does nothing else that frame.
                    if(this.tryFall(0)) return;
                    //待机
                    if (!this.isPlayerNear()) {
                        this.facing = this.facing == 0 ? 1 : 0;
                        this.play(2 + this.facing, this.posY, 0);
                        return;
                    }
                    
                    // On later sightings, the walker attacks if the player is in reach. Otherwise
                    // it idles when blocked, or re-centres its limits and walks.
                    if (turned) {
                        
                        if (this.canHitPlayer()) { //hit character facing direction
                            this.play(4 + this.facing, this.posY, 1);
                            return;
                        } 
                        
                        // A block on either side, checked 5 pixels each way, keeps the walker idle
                        // even if the side it faces is open.
                        if (!this.canMoveTo( 5, 0) || !this.canMoveTo(-5, 0)) {
                            this.play(0 + this.facing, this.posY,0);
                            return;   
                        }
                        
                        // keep going to whichever player is facing
                        this.setLastPosition(this.posX, this.posY);
                        this.setLimits((this.posX - halfWidth), this.posY, (this.posX + halfWidth), this.posY);
                        this.play(2 + this.facing, this.posY, 0);
                        return;   
                    }
                    
                    // On first sight the walker only marks turned. It then applies the same block
                    // test and walks only if its limits form a non-empty range.
                    turned = true;
                    
                    if (!this.canMoveTo( 5, 0) || !this.canMoveTo(-5, 0)) {
                        this.play(0 + this.facing, this.posY,0);
                        return;   
                    }                    
                    
                    // then continue patrol
                    if (this.leftLimit < this.rightLimit) {
                        this.play(2 + this.facing, this.posY, 0);
                        return;
                    }
                }
                // Reached only when no branch above returned, so physics runs for idle frames that
                // did not change state.
                this.updatePhysics();
                this.updateBehaviour();
                return;
            }       
            case 2:
            case 3:
            {
                // Same kind 13 damage pass as in the idle states.
                if (this.kind == 13) {  //手雷
                    if (this.isLastFrame()) {
                        this.visible = false;
                        return;
                    }
                    // damage the first enemy inside the hit area
                    if (GameCanvas.enemies != null) {
                        for (int i = 0; i < GameCanvas.enemies.length; i++) {
                            if (this.hitsSprite(GameCanvas.enemies[i])) {
                                GameCanvas.enemies[i].health -= this.damage;
                                if (GameCanvas.enemies[i].health < 0) GameCanvas.enemies[i].health = 0;
                                if (GameCanvas.enemies[i].health <= 0) {
                                    GameCanvas.enemies[i].play(10 + GameCanvas.enemies[i].facing, GameCanvas.enemies[i].posY, 1);
                                }
                                break;
                            }
                        }
                    }
                    if (GameCanvas.boss1 != null && this.hitsSprite(GameCanvas.boss1)) {
                        GameCanvas.boss1.health -= this.damage;
                        if (GameCanvas.boss1.health < 0) GameCanvas.boss1.health = 0;
                        if (GameCanvas.boss1.health <= 0) {
                            GameCanvas.boss1.play(3 + GameCanvas.boss1.facing, GameCanvas.boss1.posY, 1);
                            return;
                        }
                        break;
                    }
                } else if (this.kind == 11) {
                    this.visible = false;
                    return;
                } else if (this.kind == 18) {
                    // When its animation finishes, the bird moves on to 6 + facing.
                    if (this.isLastFrame()) {
                        this.play(6 + this.facing, this.posY, 0);
                        return;
                    }

                    // Bird landing. The probe sits half of accY below velY. If
                    // the row below is blocked, the bird snaps one pixel above the row boundary
                    // and holds the last frame of its animation.
                    if (this.velY > 0) {
                        // The probe is velY plus half of accY, with the shift rounding down. For
                        // example, velY 14 and accY 6 give a probe of 17. Since that exceeds 16, a
                        // full row below is tested first.
                        if ((this.velY + (this.accY >> 1)) > 16) {
                            if (this.isOnSolidTile(0, 16)) {
                                n = 16 - this.posY % 16;
                                this.posY += (n - 1);
                                this.setFrameFull(2 + this.facing, this.getFrameCount(2 + this.facing) - 1,this.posY, 1,0,0,0,0);
                                return;
                            }   
                            
                            // Landing beyond the next row: with posY 20, n is 12 and the jump is
                            // 27 pixels to 47, one pixel above the boundary at 48. If that spot is
                            // blocked, the break exits the switch and skips damage and physics.
                            if (this.isOnSolidTile(0, (this.velY + (this.accY >> 1)))) {
                                n = 16 - this.posY % 16;
                                if (!this.isOnSolidTile(0, (16 + n - 1))) {
                                    this.posY += (16 + n - 1);
                                    return;
                                }
                                break;
                            }
                        } else if (this.isOnSolidTile(0, (this.velY + (this.accY >> 1))) && !this.isOnSolidTile(0, 0)) {
                            n = 16 - this.posY % 16;
                            if (!this.isOnSolidTile(0, (n - 1))) this.posY += (n - 1);
                            this.setFrameFull(2 + this.facing, this.getFrameCount(2 + this.facing) - 1,this.posY, 1,0,0,0,0);
                            return;                            
                        }
                    }
                    // if character on sprite hit area, damage player
                    if ((GameCanvas.player.animIndex != 32 + GameCanvas.player.facing) && this.hitsSprite(GameCanvas.player)) {
                        if (!GameCanvas.player.hurt) {
                            GameCanvas.player.health -= this.damage;
                            if (GameCanvas.player.health < 0) GameCanvas.player.health = 0;
                            GameCanvas.player.hurt = true;
                            GameCanvas.player.play(32 + GameCanvas.player.facing, GameCanvas.player.posY, 1);
                        }
                    }
                } else if (this.kind == 17) {
                    this.visible = false;
                    return;
                } else {
                    if (this.tryFall(0)) return;
                    if (this.isPlayerNear()) {
                        if (!turned) {
                            turned = true;
                            // The step probe is velX plus half of accX ahead, with velY plus half
                            // of accY passed as the wall offset. A blocked step makes the walker
                            // turn on first sight.
                            if (!this.canMoveTo(this.velX + (this.accX >> 1), this.velY + (this.accY >> 1))) {
                                if (this.facing == 0) {
                                    this.facing = 1;
                                    this.setLastPosition(this.posX - halfWidth, this.posY);
                                    // Facing 0 blocked at posX 300 gives lastX 260 and limits 220
                                    // to 300. The walker then heads left in state 3.
                                    this.setLimits(this.lastX - halfWidth, this.lastY, this.posX, this.posY);
                                    this.play(3, this.posY, 0);
                                    return;
                                }
                                this.facing = 0;
                                this.setLastPosition(this.posX + halfWidth, this.posY);
                                this.setLimits(this.posX, this.posY, this.lastX + halfWidth, this.lastY);
                                this.play(2, this.posY, 0);
                                return;
                            }
                            // turn towards the player
                            if (GameCanvas.player.posX > this.posX) {
                                if (this.facing == 1) {
                                    this.facing = 0;
                                    this.play(2, this.posY, 0);
                                    return;
                                }
                                break;
                            }
                            if (this.facing == 0) {
                                this.facing = 1;
                                this.play(3, this.posY, 0);
                                return;
                            }
                            break;
                        }
                        // Equal x counts as the player being on the left, so the walker faces 1.
                        if (GameCanvas.player.posX > this.posX && this.facing == 1) {
                            this.facing = 0;
                            this.play(2, this.posY, 0);
                            return;
                        }
                        if (GameCanvas.player.posX <= this.posX && this.facing == 0) {
                            this.facing = 1;
                            this.play(3, this.posY, 0);
                            return;
                        }
                        if (this.canHitPlayer()) {
                            this.play(4 + this.facing, this.posY, 1);
                            return;
                        }
                        // If blocked while chasing, the walker stops idle and sets its limits
                        // behind itself, away from the block.
                        if (!this.canMoveTo(this.velX + (this.accX >> 1), this.velY + (this.accY >> 1))) {
                            if (this.facing == 0) {
                                this.setLastPosition(this.posX - halfWidth, this.posY);
                                this.setLimits(this.lastX - halfWidth, this.lastY, this.posX, this.posY);
                                this.play(0, this.posY, 0);
                                return;
                            }
                            this.setLastPosition(this.posX + halfWidth, this.posY);
                            this.setLimits(this.posX, this.posY, this.lastX + halfWidth, this.lastY);
                            this.play(1, this.posY, 0);
                            return;
                        }
                        // An open path re-centres the limits on the walker. It then falls through
                        // to physics and keeps moving.
                        this.setLastPosition(this.posX, this.posY);
                        this.setLimits((this.posX - halfWidth), this.posY, (this.posX + halfWidth), this.posY);
                    } else {
                        if (turned) {
                            turned = false;
                        }
                        // patrol: turn around at an edge or wall
                        if (!this.canMoveTo(this.velX + (this.accX >> 1), this.velY + (this.accY >> 1))) {
                            if (this.facing == 0) {
                                this.facing = 1;
                                this.rightLimit = this.posX;
                                this.play(3, this.posY, 0);
                                return;
                            }
                            this.facing = 0;
                            this.leftLimit = this.posX;
                            this.play(2, this.posY, 0);
                            return;
                        }
                        // Equal limits mean there is no patrol range, so the walker idles in
                        // place.
                        if (this.rightLimit == this.leftLimit) {
                            this.play(0 + this.facing, this.posY, 0);
                            return;
                        }
                        // Limits 100 to 180 with posX 185 give facing 1 and posX 180, which snaps
                        // the walker back onto the range and turns it inward.
                        if (this.posX > this.rightLimit || this.posX < this.leftLimit) {
                            this.facing = this.posX > this.rightLimit ? 1 : 0;
                            this.posX = this.posX > this.rightLimit ? this.rightLimit : this.leftLimit;
                            this.play(2 + this.facing, this.posY, 0);
                            this.timer = 0;
                            return;
                        }
                    }
                }
                this.updatePhysics();
                this.updateBehaviour();
                return;
            }
            case 4: //攻击动作1
            case 5:
            {
                if (this.kind == 13) {
                    this.visible = false;
                    return;
                } else if (this.kind == 11) {
                    this.visible = false;
                    return;
                } else if (this.kind == 18) {
                    // When the animation ends, the bird moves to 8 + facing. Its landing below
                    // mirrors states 2 and 3, but holds the last frame of 4 + facing.
                    if (this.isLastFrame()) {
                        this.play( 8 + this.facing, this.posY,0);
                        return;
                    } 

                    if (this.velY > 0) {
                        if ((this.velY + (this.accY >> 1)) > 16) {
                            if (this.isOnSolidTile(0, 16)) {
                                n = 16 - this.posY % 16;
                                this.posY += (n - 1);
                                this.setFrameFull(4 + this.facing, this.getFrameCount(4 + this.facing) - 1,this.posY, 1,0,0,0,0);
                                return;
                            }   
                            
                            if (this.isOnSolidTile(0, (this.velY + (this.accY >> 1)))) {
                                    n = 16 - this.posY % 16;
                                    if (!this.isOnSolidTile(0, (16 + n - 1))) {
                                        this.posY += (16 + n - 1);
                                        return;
                                    }
                                    break;
                            }
                        } else {
                            if (this.isOnSolidTile(0, (this.velY + (this.accY >> 1))) && !this.isOnSolidTile(0, 0)) {
                                n = 16 - this.posY % 16;
                                if (!this.isOnSolidTile(0, (n - 1))) this.posY += (n - 1);
                                this.setFrameFull(4 + this.facing, this.getFrameCount(4 + this.facing) - 1,this.posY, 1,0,0,0,0);
                                return;                            
                            }
                            if (this.isOnSolidTile(0, 0)) {

                            }
                        }
                    }
                } else if (this.kind == 17) {
                    this.visible = false;
                    return;
                } else {
                    // When an attack finishes, the walker returns to idle and steps 6 pixels
                    // against its facing, but only if that spot has ground and is clear.
                    if (this.isLastFrame()) {
                        this.play(0 + this.facing, this.posY,0);
                        if (this.facing == 0) {
                            if (this.canMoveTo(-6, 0)) this.posX -= 6; //到边界的时候会缩进去
                        } else {
                            if (this.canMoveTo(6, 0)) this.posX += 6;
                        }
                        return;
                    }
                    // if character on sprite hit area, damage player
                    if ((GameCanvas.player.animIndex != 32 + GameCanvas.player.facing) && this.hitsSprite(GameCanvas.player)) {
                        if (!GameCanvas.player.hurt) {
                            GameCanvas.player.health -= this.damage;
                            if (GameCanvas.player.health < 0) GameCanvas.player.health = 0;
                            GameCanvas.player.hurt = true;
                            GameCanvas.player.play(32 + GameCanvas.player.facing, GameCanvas.player.posY, 1);
                        }                    
                    }
                }

                this.updatePhysics();
                this.updateBehaviour();
                return;
            }
            case 6:
            case 7:
            case 8:
            case 9:
            {
                if (this.kind == 13) {
                    this.visible = false;
                    return;
                } else if (this.kind == 11) {
                    this.visible = false;
                    return;
                } else if (this.kind != 18) {
                    if (this.kind == 17) {
                        this.visible = false;
                        return;
                    }
                    // Walkers in hurt states still fall first, so a fall takes priority over death
                    // or recovery.
                    if (this.tryFall(0)) return;
                    // In the hurt states 8 and 9, zero health leads to 10 + facing; otherwise the
                    // finished animation returns it to walking.
                    if (this.health <= 0) {
                        this.play(10 + this.facing, this.posY, 1);
                        return;
                    }
                    if (this.isLastFrame()) {
                        this.play(2 + this.facing, this.posY, 0);
                        return;
                    }
                }
                // A bird in states 6 to 9, including one spawned in 8 by spawnShot, only moves
                // here.
                this.updatePhysics();
                this.updateBehaviour();
                return;
            }
            case 10:
            case 11:
            {
                if (this.kind == 13) {
                    this.visible = false;
                    return;
                } else if (this.kind == 11) {
                    this.visible = false;
                    return;
                } else if (this.kind != 18) {
                    if (this.kind == 17) {
                        this.visible = false;
                        return;
                    }
                    // At the end of death the walker is hidden and reset to idle, then spawnShot
                    // may leave a bird at its position. A bird in 10 or 11 only moves.
                    if (this.isLastFrame()) {
                        this.visible = false;
                        this.play(0 + this.facing, this.posY,0);
                        // may drop a bird
                        this.spawnShot();
                        return;
                    }
                }
                this.updatePhysics();
                this.updateBehaviour();
                break;
            }         
        } // end of AI state switch            
    }
    
    /**
     * Argument order is maxHealth, health, damage, sightOffset, sightRange. The last two feed
     * canHitPlayer and isPlayerNear.
     */
    public final void setStats(int maxHealth, int health, int damage, int sightOffset, int sightRange) {
        this.maxHealth = maxHealth;
        this.health = health;
        this.damage = damage; //body damage
        this.sightOffset = sightOffset;
        this.sightRange = sightRange;
    }
    
    /**
     * Only the x values are stored. leftY and rightY are accepted and not kept.
     */
    public final void setLimits(int leftX, int leftY, int rightX, int rightY) {
        this.leftLimit =  leftX;
        this.rightLimit =  rightX;
    }
    
    private void spawnShot() {
        // Only result 0 spawns a bird. It has no body damage, starts in state 8 at this sprite's
        // position, and joins decorations.
        switch (randomRange(0, 5)) {
            case 0:
                if (GameCanvas.birdAssets == null) {
                    GameCanvas.birdAssets = Assets.load(2, "bird.bin");
                }
                Enemy w = new Enemy(GameCanvas.birdAssets, true);
                w.kind = 18;
                w.setStats(0, 0, 0, 0, 0);
                w.setPosition(this.posX, this.posY);
                w.facing = 0;
                w.play(8, this.posY, 0);
                
                this.shotX = 0;
                GameCanvas.decorations.addElement(w);
                break;
            default:
                break;
        }
    }
    
    public final void setLastPosition(int x, int y) {
        this.lastX = x;
        this.lastY = y;
    }
    
    /**
     * With no player this returns false. Otherwise it tests overlap at the current position and at
     * sightOffset ahead: positive x for facing 0, negative x for facing 1.
     */
    public final boolean canHitPlayer() {
        if (GameCanvas.player != null) {
            if (this.facing == 0) {
                // Check if the player is within attack range in front
                if ((this.hitsSpriteAt(GameCanvas.player, this.sightOffset, 0)) || (this.hitsSpriteAt(GameCanvas.player, 0, 0))) 
                    return true;
            } else {
                // Check if the player is within attack range in front
                if ((this.hitsSpriteAt(GameCanvas.player, -this.sightOffset, 0)) || (this.hitsSpriteAt(GameCanvas.player, 0, 0))) 
                    return true;
            }
        }
        return false;
    }    
    
    /**
     * Needs the exact same posY. In x it is strict on both sides, so sightRange 60 at x 200
     * accepts player x 141 to 259.
     */
    public final boolean isPlayerNear() {
        // if player near
        if (GameCanvas.player != null && GameCanvas.player.posX > this.posX - this.sightRange
                        && GameCanvas.player.posX < this.posX + this.sightRange
                        && GameCanvas.player.posY == this.posY) {
            return true;
        } else {
            return false;
        }
    } 
    
    // ground below the target and no wall at it
    public final boolean canMoveTo(int dis, int range) {
        // A move to dis pixels in x is allowed when there is ground 16 pixels below that point and
        // no solid tile at offset range. canMoveTo(5, 0) checks ground and wall 5 pixels to the
        // right.
        if (!this.isOnSolidTile(dis, 16))  return false;
        if (this.isOnSolidTile(dis, range)) return false;
        return true;
    }    
}
