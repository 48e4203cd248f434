/*
 * Runs the player character: handleInput turns the key in GameScreen.heldKey into a new animation
 * through play(), and update() advances whatever state animIndex holds, handling falls, landings,
 * contact damage, attacks, turn pans and the return to idle. Animation numbers come in pairs, base
 * plus facing, so even indices face right (facing 0) and odd ones face left (facing 1). The two
 * methods share GameScreen statics: update clears worldActive while a state must finish, and
 * handleInput reads keys only while worldActive is true and screenState is 10. Combos span both
 * methods through comboState, comboStep and firstTapTime, with 300 ms windows checked on key
 * presses and again on idle ticks.
 */
import javax.microedition.lcdui.Canvas;

public final class PlayerSprite extends Sprite
{
	/**
	 * Millisecond time, cut to int, of the last accepted combo key; handleInput and the idle case
	 * of update measure their 300 ms windows from it.
	 */
	public int firstTapTime;
	/**
	 * Set by the side and diagonal keys when the cells ahead and below are free; while airborne
	 * (animIndex 8/9) it gives a 10 px per tick drift toward the facing.
	 */
	public boolean drifting;
	/**
	 * True while the camera pans after a turn; in the idle state this skips collisions and
	 * movement and keeps worldActive false until the pan ends.
	 */
	public boolean sliding;
	
	private int slideProgress; /* distance the camera has panned during the current turn */
	public int lastTapTime; /* time of the most recent tap */
	/**
	 * Set when the super attack starts; every key case, the pause key included, returns at once
	 * while it is true.
	 */
	public boolean invulnerable;
	/**
	 * Counts idle ticks after the super attack; invulnerable clears on the 4th, when the count
	 * passes 3.
	 */
	public int invulnerableTicks;
	public int comboState; /* remembers the first key of a combo (key code) */
	private int comboStep; /* remembers an optional second key of a combo */
	/**
	 * One counter for all flying entities: a contact with an entity in animIndex 4 or 8 adds one,
	 * and once it exceeds maxStomps the next contact removes that entity and heals 10. With
	 * maxStomps 3 the fifth contact removes it.
	 */
	public int stompCount;
	public int maxStomps;
	/**
	 * Takes the value of a trigger tile from 70 to 79 when the exit key is pressed on the exit.
	 */
	public int exitCode;
	public boolean onExit;
	/**
	 * While true, movement keys are ignored, the fire key advances GameScreen.storyLine, and the
	 * idle state skips collisions.
	 */
	public boolean storyActive;

	/**
	 * Every combo, pan and exit field starts cleared and maxStomps starts at 3; health, maxHealth
	 * and damage are left to setStats.
	 */
	public PlayerSprite(Assets assets, boolean visible)
	{
		super(assets, visible);
		firstTapTime=0;
		drifting=false;
		sliding=false;
		slideProgress=0;
		lastTapTime=0;
		invulnerable=false;
		invulnerableTicks=0;
		comboState=0;
		comboStep=0;
		stompCount=0;
		maxStomps=3;
		exitCode=0;
		onExit=false;
		storyActive=false;
	}

	public final void clearPressedKey()
	{
		GameScreen.pendingKey=0;
	}
	/**
	 * handleInput switches on heldKey, so clearing it keeps the same press from being dispatched
	 * again on the next call.
	 */
	public final void clearHeldKey()
	{
		GameScreen.heldKey=0;
	}

	/**
	 * Dispatches the held key to one action. Each key case first clears pendingKey, then returns
	 * while invulnerable; most also return while storyActive. The action depends on the current
	 * animIndex: idle, walk, run, air, hurt and so on each allow different moves.
	 */
	public final void handleInput()
	{
		// Both times are cut to int, and the int subtraction still gives the right difference
		// across a wrap, so the 300 ms checks hold.
		int startMS=0;
		int randNum=0;
		// Input is only read while playing and while worldActive is true. update() clears
		// worldActive during jumps, attacks, hurt, dying and turn pans, so keys pressed then are
		// ignored.
		if(GameScreen.screenState==10 && GameScreen.worldActive)
		{
			switch(GameScreen.heldKey)
			{
				case -6: /* soft key: pause the game */
					GameScreen.heldKey=0;
					clearPressedKey();
					// The pause key is consumed even when the pause is refused.
					if (invulnerable == true) {
						return;
					}
					// Switches to the idle frame so the paused screen shows the player standing.
					play(0+facing, posY, 0);
					GameScreen.pauseActors();
					GameScreen.messageTimer=0;
					GameScreen.messageActive=false;
					GameScreen.paused=true;
					// Only level 3 stops its timer. timerLastTick is set to the pause moment, so
					// the next tick measures from there.
					if (GameScreen.currentLevel==3) {
						GameScreen.timerTicking=false;
						GameScreen.timerNow=System.currentTimeMillis();
						GameScreen.timerLastTick=GameScreen.timerNow;
					}
					// With screenState 9 the outer test fails, so no key is read until screenState
					// is 10 again.
					GameScreen.screenState=9;
					GameScreen.worldActive=false;
					return;

				case -5:
				case Canvas.KEY_NUM5:
					clearPressedKey();
					if (invulnerable == true) {
						return;
					}
					if (storyActive == true) {
						GameScreen.storyLine++;
						return;
					}
					// No attack during the hurt animation (20/21).
					if (animIndex == (facing + 20)) {
						return;
					}
					/**save the start time, a combo needs a short window**/
					startMS=(int)System.currentTimeMillis();
					// In the air, the attack 16+facing starts with the current velocities and
					// accelerations handed to setSubVelocity, so the air attack goes on along the
					// jump arc.
					if (animIndex == (facing + 8)) {
						setSubVelocity(velX, velY, accX, accY);
						play(16+facing, 350, 1);
						return;
					}
					// While running the attack starts at once, with no combo window.
					if (animIndex == (facing + 4)) {
						play(16+facing, posY, 1);
						return;
					}
					// First fire press from idle only records the key and its time. If no
					// follow-up arrives within 300 ms, update later plays the plain attack
					// 16+facing.
					if (comboState == 0 && comboStep==0) {
						comboState=Canvas.KEY_NUM5;
						firstTapTime=startMS;
						play(0+facing, posY, 0);
						return;
					}
					// A second fire press while waiting cancels the combo and attacks at once.
					if (comboState==Canvas.KEY_NUM5 && comboStep==0) {
						comboState=0;
						comboStep=0;
						randNum=(int)Math.abs(GameScreen.random.nextInt());
						play(16+facing, posY, 1);
						return;
					}
					// Any other combo state ignores the fire key.
					break;

				case -4:
				case Canvas.KEY_NUM6:
					clearPressedKey();
					if (invulnerable == true) {
						return;
					}
					if (storyActive == true) {
						return;
					}
					// An even animIndex means the player already faces right.
					if (animIndex%2==0) {
						if (animIndex==0) {
							/**a second tap within a moment runs instead of walking**/
							if (((startMS=(int) System.currentTimeMillis())-lastTapTime)<300) {
								play(4, posY, 0);
							} else {
								play(2, posY, 0);
							}
							return;
						}
						// In the air facing right, drifting is set when the cells 10 px ahead and
						// straight below the next step are free, and case 8/9 then drifts 10 px
						// per tick. A fall of more than 12 px per tick cancels it. With velY 8 and
						// accY 10, the step is 8+5=13.
						if (animIndex==8 && accY!=0) {
							if (!isOnSolidTile(10,velY+(accY>>1)) && !isOnSolidTile(0,velY+(accY>>1))) {
								drifting=true;
							}
							if (velY+(accY>>1)>12) {
								drifting=false;
								return;
							}
						}
						break;
					}
					// The player faced left, so turn right. sliding makes update() pan the camera
					// before input is read again.
					if (animIndex!=9) {
						/* turn around to the right */
						facing=0;
						sliding=true;
						play(0, posY, 0);
						return;
					}
					break;

				case -3:
				case Canvas.KEY_NUM4:
					clearPressedKey();
					if (invulnerable == true) {
						return;
					}
					if (storyActive == true) {
						return;
					}
					// An odd animIndex means the player already faces left.
					if (animIndex%2==1) {
						if (animIndex==1) {
							/**a second tap within a moment runs instead of walking**/
							if (((startMS=(int) System.currentTimeMillis())-lastTapTime)<300) {
								play(5, posY, 0);
							} else {
								play(3, posY, 0);
							}
							return;
						}
						// Mirror of the right key: the check looks 10 px to the left.
						if (animIndex==9 && accY!=0) {
							if (!isOnSolidTile(-10,velY+(accY>>1)) && !isOnSolidTile(0,velY+(accY>>1))) {
								drifting=true;
							}
							if (velY+(accY>>1)>12) {
								drifting=false;
								return;
							}
						}
						break;
					}
					// Right air state 8 is excluded, so there is no mid-air turn.
					if (animIndex!=8) {
						/* turn around to the left */
						facing=1;
						sliding=true;
						play(1, posY, 0);
						return;
					}
					break;

				case -2:
				case Canvas.KEY_NUM8:
					clearPressedKey();
					if (invulnerable == true) {
						return;
					}
					if (storyActive == true) {
						return;
					}
					// As with the fire key, the hurt animation blocks attacks.
					if (animIndex == (facing + 20)) {
						return;
					}
					startMS=(int)System.currentTimeMillis();
					// Air attack 12+facing, carrying the jump's motion as the fire key does.
					if (animIndex == (facing + 8)) {
						setSubVelocity(velX, velY, accX, accY);
						play(12+facing, 350, 1);
						return;
					}
					if (animIndex == (facing + 4)) {
						play(10+facing, posY, 1);
						return;
					}
					// With no combo pending, one of two attacks is picked: randNum 0 gives
					// 10+facing and 1 gives 12+facing, so facing left with randNum 1 plays 13.
					if (comboState==0 && comboStep==0) {
						randNum=Math.abs(GameScreen.random.nextInt())%2;
						play(10+facing+(randNum<<1), posY, 1);
						return;
					}
					// Second combo key: within 300 ms of the fire press it becomes comboStep, and
					// firstTapTime moves to now so the third key gets its own 300 ms window. A
					// late press drops the combo and plays nothing.
					if (comboState==Canvas.KEY_NUM5 && comboStep==0) {
						if ((startMS-firstTapTime)<=300) {
							comboStep=Canvas.KEY_NUM8;
							/**has to be clear for us to detect a second key near by**/
							clearHeldKey();
							firstTapTime=startMS;
							return;
						}
						comboState=0;
						return;
					}
					// The third key is this same key, so the full combo is fire, down, down.
					if (comboState==Canvas.KEY_NUM5 && comboStep==Canvas.KEY_NUM8) {
						if ((startMS-firstTapTime)<=300) {
							/**only let the super attack happen if the player has the energy**/
							if (energy>=15) {
								energy-=15;
								play(18+facing, posY, 1);
								/**no further input until the super attack has played**/
								invulnerable=true;
								comboState=0;
								comboStep=0;
								return;
							}
							/**the combo was right, but there was not enough energy**/
							play(0+facing, posY, 0);
							comboState=0;
							comboStep=0;
							return;
						}
						comboState=0;
						comboStep=0;
						return;
					}
					break;

				case -1:
				case Canvas.KEY_NUM2:
					clearPressedKey();
					if (invulnerable == true) {
						return;
					}
					if (storyActive == true) {
						return;
					}
					// No new jump while falling or in the air (8), hurt (20) or already jumping
					// (6).
					if (animIndex!=(8+facing) && animIndex!=(20+facing) && animIndex!=(6+facing)) {
						play(6+facing, posY, 1);
						return;
					}
					break;

				case Canvas.KEY_NUM0: /* drop down where a tile below is empty */
					clearPressedKey();
					if (invulnerable == true) {
						return;
					}
					if (storyActive == true) {
						return;
					}
					// Dropping down works only from idle.
					if (animIndex==(0+facing)) {
						// Holds the player's tile column (posX/12) with 12 px tiles.
						final int tilesTall=(posX/12);
						// Starts one tile row below the player's row, so posY 30 begins at row 3.
						int tileY=(posY/12)+1;
						while(tileY<GameScreen.levelRows) {
							// collisionLayer is row-major with mapStride cells per row. If every cell
							// below is nonzero, nothing happens.
							if (GameScreen.collisionLayer[(tilesTall) + (tileY*GameScreen.mapStride)] != 0) {
								tileY++;
								continue;
							}
							// At the first empty cell the player moves 1 px down unless a stone is
							// there, and checkFall then starts the fall if nothing holds the
							// player.
							if (!isStoneAt(0,1)) {
								posY++;
							}
							checkFall(8);
							break;
						}
						return;
					}
					break;

				case Canvas.KEY_NUM1:
					clearPressedKey();
					if (invulnerable == true) {
						return;
					}
					if (storyActive == true) {
						return;
					}
					// From idle facing right the key turns left with a pan and jumps left at once.
					if (animIndex==0) {
						facing=1;
						sliding=true;
						play(7, posY, 1);
						if (!isOnSolidTile(-10,velY+(accY>>1)) && !isOnSolidTile(0,velY+(accY>>1))) {
							drifting=true;
						}
					}
					// The rest runs when the player faces left while idle (1) or running (5): a
					// left jump, drifting when the way is free.
					if (animIndex!=1 && animIndex!=5) {
						break;
					}
					play(7, posY, 1);
					if (!isOnSolidTile(-10,velY+(accY>>1)) && !isOnSolidTile(0,velY+(accY>>1))) {
						drifting=true;
						return;
					}
					break;

				case Canvas.KEY_NUM3:
					clearPressedKey();
					if (invulnerable == true) {
						return;
					}
					if (storyActive == true) {
						return;
					}
					// Mirror of the previous key: from idle facing left it turns right and jumps
					// right.
					if (animIndex==1) {
						facing=0;
						sliding=true;
						play(6, posY, 1);
						if (!isOnSolidTile(10,velY+(accY>>1)) && !isOnSolidTile(0,velY+(accY>>1))) {
							drifting=true;
						}
					}
					// Facing right while idle (0) or running (4) gives a right jump.
					if (animIndex!=0 && animIndex!=4) {
						break;
					}
					play(6, posY, 1);
					if (!isOnSolidTile(10,velY+(accY>>1)) && !isOnSolidTile(0,velY+(accY>>1))) {
						drifting=true;
						return;
					}
					break;

				case Canvas.KEY_NUM9:
					clearPressedKey();
					if (invulnerable == true) {
						return;
					}
					if (storyActive == true) {
						return;
					}
					if (onExit)
					{
						// The timer pauses whenever the key is pressed on the exit, whatever the
						// trigger tile.
						GameScreen.timerPaused=true;
						// After the flag, a trigger tile of 70 to 79 becomes the exit code.
						// Tiles of 80 or more are ignored, and below 70 only the timer pauses.
						if (GameScreen.triggerTile>=70) {
							if (GameScreen.triggerTile>=80) {
								return;
							}
							exitCode=GameScreen.triggerTile;
						}
					}
					break;

				default:
					break;
			}
		}
	}

	public final void updateCamera()
	{
		/* bound the player's world position to the current map and let the
		camera follow it vertically and horizontally */
		posX = (posX<0?0:posX);
		// Keeps posX within 0 to mapPixelWidth-12, one 12 px tile from the right edge.
		posX = (posX>GameScreen.mapPixelWidth-12?GameScreen.mapPixelWidth-12:posX);

		// The camera holds the player 3/4 of the screen height down. With screenHeight 320 and
		// posY 500 (mid-map), cameraY is 500+80-320=260 and the player is drawn at 240.
		if(posY >= GameScreen.mapPixelHeight-(GameScreen.screenHeight>>2))
			 GameScreen.cameraY=GameScreen.mapPixelHeight-GameScreen.screenHeight;
		else if(posY <= (GameScreen.screenHeight)-(GameScreen.screenHeight>>2) )
			 GameScreen.cameraY=0;
		else GameScreen.cameraY=posY+(GameScreen.screenHeight>>2)-(GameScreen.screenHeight);

		// Levels 4 and 6 keep the player at mid-screen. The others use a quarter screen, placed on
		// the side away from the facing.
		final int offset=(((GameScreen.currentLevel==4)||(GameScreen.currentLevel==6))?GameScreen.screenWidth>>1:GameScreen.screenWidth>>2);

		// Facing right keeps the player offset px from the left edge, facing left keeps them
		// offset px from the right. With screenWidth 240, offset 60 and posX 300, cameraX is 240
		// when facing right and 120 when facing left. That 120 jump is screenWidth-2*offset, the
		// distance the turn pan covers.
		if(facing==0)
		{
			if(posX<=offset) 
			{GameScreen.cameraX=0; return;} 
			else if( (posX>offset) && (posX<GameScreen.mapPixelWidth-GameScreen.screenWidth+offset) )
			{GameScreen.cameraX=posX-offset; return;} 
			else if( posX>=GameScreen.mapPixelWidth-GameScreen.screenWidth+offset)
			{GameScreen.cameraX=GameScreen.mapPixelWidth-GameScreen.screenWidth; return;} 
		}
		else
		{
			if(posX<=GameScreen.screenWidth-offset) 
			{GameScreen.cameraX=0; return;} 
			else if( (posX>GameScreen.screenWidth-offset) && (posX<GameScreen.mapPixelWidth-offset) )
			{GameScreen.cameraX=posX-GameScreen.screenWidth+offset; return;} 
			else if( posX>=GameScreen.mapPixelWidth-offset)
			{GameScreen.cameraX=GameScreen.mapPixelWidth-GameScreen.screenWidth;} 
		}
	}

	/**
	 * Moves the camera toward the facing side, + for right and - for left; the turn pans call it
	 * in 10 px steps.
	 */
	public final void shiftCameraX(int v)
	{
		if(facing==0)
		{
			GameScreen.cameraX+=v;
			return;
		}
		GameScreen.cameraX-=v;
	}

	/* starts the given fall state when there is nothing below, otherwise snaps to the tile */
	public final boolean checkFall(int fallState)
	{
		// gap is the distance to the next 12 px row boundary. posY 29 gives gap 7, so the snap
		// below sets posY to 35, the last pixel of row 2 (24 to 35).
		int gap=12-posY%12;
		if (!isOnSolidTile(0,12) && !isStoneAt(0,12)) {
			resetSpeed=false;
			setFrameWithSize(fallState+facing, 1, 350, 1, subX, subY);
			// true means a fall has started, and every caller returns at once so the rest of the
			// state is skipped that tick.
			return true;
		}
		posY+=gap-1;
		return false;
	}

	/**
	 * Advances one tick of the current animation state. Each case blocks or allows input through
	 * worldActive and switches to the next state through play() or setFrameFull. Most cases end
	 * with updatePhysics, updateCamera and updateBehaviour.
	 */
	public final void update()
	{
		if (hurt) {
			// hurt clears on the 11th update after it was set.
			hurtTicks++;
			if (hurtTicks>10) {
				hurtTicks=0;
				hurt=false;
			}
		}
		switch (animIndex) {
			case 0:
			case 1:
			{
				// During a turn pan the fall check waits until the pan ends.
				if (!sliding && checkFall(8)) {
					return;
				}
				if (invulnerable) {
					invulnerableTicks++;
					if (invulnerableTicks>3) {
						invulnerable=false;
						invulnerableTicks=0;
					}
				}
				// During story scenes the player stands still: no collisions, no movement, no pan,
				// no combo.
				if (storyActive) {
					return;
				}
				if (!sliding) {
					int size;
					// Flying entities in animIndex 2 or 6 hurt on contact. Those in 4 or 8 count
					// toward stompCount, and others are ignored. The contact is tested at the
					// position after this tick's step.
					if ((size=GameScreen.flyingEntities.size())>0) {
						for (int i=0; i<size; i++) {
							if (((Enemy) GameScreen.flyingEntities.elementAt(i)).animIndex!=2 && ((Enemy) GameScreen.flyingEntities.elementAt(i)).animIndex!=6) {
								if ((((Enemy) GameScreen.flyingEntities.elementAt(i)).animIndex==4 || ((Enemy) GameScreen.flyingEntities.elementAt(i)).animIndex==8)
										&& hitsSpriteAt((Enemy) GameScreen.flyingEntities.elementAt(i), velX+(accX>>1), velY+(accY>>1))) {
									if (stompCount>maxStomps) {
										stompCount=0;
										// The loop ends right after the removal because size was
										// read before the loop and the vector has shrunk.
										GameScreen.flyingEntities.removeElementAt(i);
										health+=10;
										if (health>=maxHealth) {
											health=maxHealth;
										}
										break;
									}
									stompCount++;
								}
							} else if (hitsSpriteAt((Enemy) GameScreen.flyingEntities.elementAt(i), velX+(accX>>1), velY+(accY>>1))) {
								if (facing==0) {
									if (!isOnSolidTile(-10,0) && !isStoneAt(-10,0)) {
										posX-=10;
									}
								} else if (!isOnSolidTile(10,0) && !isStoneAt(10,0)) {
									posX+=10;
								}
								health-=5;
								if (health<0) {
									health=0;
								}
								play(20+facing, posY, 1);
								break;
							}
						}
					}
					// Monsters always hurt on contact, with the same knockback and 5 damage.
					if (GameScreen.monsters!=null) {
						for (int i=0; i<GameScreen.monsters.length; i++) {
							if (hitsSpriteAt(GameScreen.monsters[i], velX+(accX>>1), velY+(accY>>1))) {
								if (facing==0) {
									if (!isOnSolidTile(-10,0) && !isStoneAt(-10,0)) {
										posX-=10;
									}
								} else if (!isOnSolidTile(10,0) && !isStoneAt(10,0)) {
									posX+=10;
								}
								health-=5;
								if (health<0) {
									health=0;
								}
								play(20+facing, posY, 1);
								break;
							}
						}
					}
					// accX>>1 rounds toward negative infinity. velX 6, accX 3 gives 7; accX
					// -3 adds -2.
					if (!isOnSolidTile(velX+(accX>>1), velY+(accY>>1))) {
						updatePhysics();
					}
				}
				// Pans 10 px per tick until slideProgress reaches pan, then adds the remainder. A
				// mid-map pan of 120 takes 12 ticks.
				if (sliding) {
					/* pan the camera toward the new facing direction */
					GameScreen.worldActive=false;
					// On levels 4 and 6, updateCamera's half-screen offset gives
					// screenWidth-2*offset = 0, so a turn needs no pan and ends at once.
					if (GameScreen.currentLevel!=4 && GameScreen.currentLevel!=6) {
						int pan;
						// Pan is a half screen in mid-map. Nearer the edges it shrinks to what the
						// camera can still move: with screenWidth 240 and posX 100 it is
						// 100-60=40, and within a quarter screen of either edge it is 0.
						if (posX > GameScreen.screenWidth>>2 && posX < GameScreen.mapPixelWidth-(GameScreen.screenWidth>>2)) {
							if (posX >= GameScreen.screenWidth-(GameScreen.screenWidth>>2) && posX <= GameScreen.mapPixelWidth-GameScreen.screenWidth+(GameScreen.screenWidth>>2)) {
								pan=GameScreen.screenWidth>>1;
							} else if (posX < GameScreen.screenWidth-(GameScreen.screenWidth>>2)) {
								pan=posX-(GameScreen.screenWidth>>2);
							} else {
								pan=GameScreen.mapPixelWidth-posX-(GameScreen.screenWidth>>2);
							}
						} else {
							pan=0;
						}
						if (slideProgress<pan-10) {
							shiftCameraX(10);
							slideProgress+=10;
							return;
						}
						// The last step adds the remainder: a pan of 40 takes 10, 10, 10 and then
						// 10. A pan of 10 or less is done in a single tick.
						shiftCameraX(pan-slideProgress);
						sliding=false;
						slideProgress=0;
						GameScreen.worldActive=true;
					} else {
						sliding=false;
						slideProgress=0;
						GameScreen.worldActive=true;
					}
				}
				if (comboState!=0 && comboStep==0) {
					/* a single combo key that was not followed in time plays its plain move */
					if (((int) System.currentTimeMillis())-firstTapTime<=300) {
						return;
					}
					// randNum picks 10 or 12 plus facing, as in handleInput.
					int randNum=Math.abs(GameScreen.random.nextInt())%2;
					if (comboState==Canvas.KEY_NUM8) {
						play(10+facing+(randNum<<1), posY, 1);
						return;
					}
					if (comboState==Canvas.KEY_NUM5) {
						play(16+facing, posY, 1);
						return;
					}
				} else if (comboState!=0 && comboStep!=0) {
					if (((int) System.currentTimeMillis())-firstTapTime>=300) {
						comboState=0;
						comboStep=0;
						return;
					}
					// break skips updateBehaviour(), so the idle animation holds while the third key is
					// awaited.
					break;
				}
				updateBehaviour();
				return;
			}
			case 2:
			case 3:
			{
				// Walking off a ledge starts the fall at once.
				if (checkFall(8)) {
					return;
				}
				// In a story scene walking stops and the idle frame plays.
				for (int i=0; i<GameScreen.levelRows; i++) {
					if (storyActive) {
						play(0+facing, posY, 0);
						break;
					}
				}
				// Same contact rules as the idle state: stomp counting or knockback with 5 damage.
				int size;
				if ((size=GameScreen.flyingEntities.size())>0) {
					for (int i=0; i<size; i++) {
						if (((Enemy) GameScreen.flyingEntities.elementAt(i)).animIndex!=2 && ((Enemy) GameScreen.flyingEntities.elementAt(i)).animIndex!=6) {
							if ((((Enemy) GameScreen.flyingEntities.elementAt(i)).animIndex==4 || ((Enemy) GameScreen.flyingEntities.elementAt(i)).animIndex==8)
									&& hitsSpriteAt((Enemy) GameScreen.flyingEntities.elementAt(i), velX+(accX>>1), velY+(accY>>1))) {
								if (stompCount>maxStomps) {
									stompCount=0;
									GameScreen.flyingEntities.removeElementAt(i);
									health+=10;
									if (health>=maxHealth) {
										health=maxHealth;
									}
									break;
								}
								stompCount++;
							}
						} else if (hitsSpriteAt((Enemy) GameScreen.flyingEntities.elementAt(i), velX+(accX>>1), velY+(accY>>1))) {
							if (facing==0) {
								if (!isOnSolidTile(-10,0) && !isStoneAt(-10,0)) {
									posX-=10;
								}
							} else if (!isOnSolidTile(10,0) && !isStoneAt(10,0)) {
								posX+=10;
							}
							health-=5;
							if (health<0) {
								health=0;
							}
							play(20+facing, posY, 1);
							break;
						}
					}
				}
				if (GameScreen.monsters!=null) {
					for (int i=0; i<GameScreen.monsters.length; i++) {
						if (hitsSpriteAt(GameScreen.monsters[i], velX+(accX>>1), velY+(accY>>1))) {
							if (facing==0) {
								if (!isOnSolidTile(-10,0) && !isStoneAt(-10,0)) {
									posX-=10;
								}
							} else if (!isOnSolidTile(10,0) && !isStoneAt(10,0)) {
								posX+=10;
							}
							health-=5;
							if (health<0) {
								health=0;
							}
							play(20+facing, posY, 1);
							break;
						}
					}
				}
				// The player moves and the camera follows only when the cell at the next step is
				// free; otherwise the walk goes on in place.
				if (!isOnSolidTile(velX+(accX>>1), velY+(accY>>1))) {
					updatePhysics();
					updateCamera();
				}
				updateBehaviour();
				return;
			}
			case 4:
			case 5:
			{
				// Running works like walking: fall check, story stop, contacts, then movement when
				// the next cell is free.
				if (checkFall(8)) {
					return;
				}
				for (int i=0; i<GameScreen.levelRows; i++) {
					if (storyActive) {
						play(0+facing, posY, 0);
						break;
					}
				}
				int size;
				if ((size=GameScreen.flyingEntities.size())>0) {
					for (int i=0; i<size; i++) {
						if (((Enemy) GameScreen.flyingEntities.elementAt(i)).animIndex!=2 && ((Enemy) GameScreen.flyingEntities.elementAt(i)).animIndex!=6) {
							if ((((Enemy) GameScreen.flyingEntities.elementAt(i)).animIndex==4 || ((Enemy) GameScreen.flyingEntities.elementAt(i)).animIndex==8)
									&& hitsSpriteAt((Enemy) GameScreen.flyingEntities.elementAt(i), velX+(accX>>1), velY+(accY>>1))) {
								if (stompCount>maxStomps) {
									stompCount=0;
									GameScreen.flyingEntities.removeElementAt(i);
									health+=10;
									if (health>=maxHealth) {
										health=maxHealth;
									}
									break;
								}
								stompCount++;
							}
						} else if (hitsSpriteAt((Enemy) GameScreen.flyingEntities.elementAt(i), velX+(accX>>1), velY+(accY>>1))) {
							if (facing==0) {
								if (!isOnSolidTile(-10,0) && !isStoneAt(-10,0)) {
									posX-=10;
								}
							} else if (!isOnSolidTile(10,0) && !isStoneAt(10,0)) {
								posX+=10;
							}
							health-=5;
							if (health<0) {
								health=0;
							}
							play(20+facing, posY, 1);
							break;
						}
					}
				}
				if (GameScreen.monsters!=null) {
					for (int i=0; i<GameScreen.monsters.length; i++) {
						if (hitsSpriteAt(GameScreen.monsters[i], velX+(accX>>1), velY+(accY>>1))) {
							if (facing==0) {
								if (!isOnSolidTile(-10,0) && !isStoneAt(-10,0)) {
									posX-=10;
								}
							} else if (!isOnSolidTile(10,0) && !isStoneAt(10,0)) {
								posX+=10;
							}
							health-=5;
							if (health<0) {
								health=0;
							}
							play(20+facing, posY, 1);
							break;
						}
					}
				}
				if (!isOnSolidTile(velX+(accX>>1), velY+(accY>>1))) {
					updatePhysics();
					updateCamera();
				}
				updateBehaviour();
				return;
			}
			case 6:
			case 7:
			{
				// Input stays off for the whole jump, so the jump cannot be cut short.
				GameScreen.worldActive=false;
				// A jump that began with a turn pans the camera like the idle state does, and the
				// jump animation is played again on each tick of the pan.
				if (sliding) {
					GameScreen.worldActive=false;
					if (GameScreen.currentLevel!=4 && GameScreen.currentLevel!=6) {
						int pan;
						if (posX > GameScreen.screenWidth>>2 && posX < GameScreen.mapPixelWidth-(GameScreen.screenWidth>>2)) {
							if (posX >= GameScreen.screenWidth-(GameScreen.screenWidth>>2) && posX <= GameScreen.mapPixelWidth-GameScreen.screenWidth+(GameScreen.screenWidth>>2)) {
								pan=GameScreen.screenWidth>>1;
							} else if (posX < GameScreen.screenWidth-(GameScreen.screenWidth>>2)) {
								pan=posX-(GameScreen.screenWidth>>2);
							} else {
								pan=GameScreen.mapPixelWidth-posX-(GameScreen.screenWidth>>2);
							}
						} else {
							pan=0;
						}
						if (slideProgress<pan-10) {
							shiftCameraX(10);
							slideProgress+=10;
							play(6+facing, posY, 1);
							return;
						}
						shiftCameraX(pan-slideProgress);
						sliding=false;
						slideProgress=0;
						GameScreen.worldActive=true;
						play(6+facing, posY, 1);
						return;
					}
					sliding=false;
					slideProgress=0;
					GameScreen.worldActive=true;
					play(6+facing, posY, 1);
					return;
				}
				// At the end of the jump the air state 8+facing takes over and input comes back,
				// so side keys can set drifting in flight.
				if (isLastFrame()) {
					GameScreen.worldActive=true;
					play(8+facing, 350, 1);
					return;
				}
				updatePhysics();
				updateCamera();
				updateBehaviour();
				return;
			}
			case 8:
			case 9:
			{
				// Running out of health in the air starts the death animation.
				if (health<=0) {
					GameScreen.worldActive=false;
					play(22+facing, 350, 1);
					return;
				}
				GameScreen.worldActive=true;
				// More than 16 px below the map bottom means the player fell out: the last death
				// frame is set so the dying state ends on its next tick.
				if (posY > GameScreen.mapPixelHeight+16) {
					/* fell out of the map */
					health=0;
					drifting=false;
					setFrameFull(22+facing, getFrameCount(22+facing)-1, 350, 1, 0, 0, 0, 0);
					return;
				}
				// The air animation ending means a landing, so the player returns to idle.
				if (isLastFrame()) {
					drifting=false;
					play(0+facing, posY, 0);
					return;
				}
				if (velY>0) {
					// A fall of more than 12 px per tick could pass through a tile row. So the row
					// 12 px below is tested first, then the full step. The first snaps to the
					// current row's bottom pixel (posY 29 to 35), the second to the next row's (29
					// to 47).
					if (velY+(accY>>1)>12) {
						if (isOnSolidTile(velX+(accX>>1),12) || isStoneAt(0,12)) {
							drifting=false;
							int gap=12-posY%12;
							if (!isOnSolidTile(velX+(accX>>1),gap-1) && !isStoneAt(0,gap-1)) {
								posY=posY+gap-1;
							}
							// Landing holds the last air frame, so isLastFrame is true next tick
							// and the idle state follows.
							setFrameFull(8+facing, getFrameCount(8+facing)-1, posY, 1, 0, 0, 0, 0);
							return;
						}
						if (isOnSolidTile(velX+(accX>>1),velY+(accY>>1)) || isStoneAt(0,velY+(accY>>1))) {
							drifting=false;
							int gap=12-posY%12;
							if (!isOnSolidTile(velX+(accX>>1),12+gap-1) && !isStoneAt(0,12+gap-1)) {
								posY=posY+12+gap-1;
								return;
							}
							break;
						}
					} else if ((isOnSolidTile(velX+(accX>>1),velY+(accY>>1)) || isStoneAt(0,velY+(accY>>1))) && !isOnSolidTile(0,0)) {
						drifting=false;
						int gap=12-posY%12;
						if (!isOnSolidTile(velX+(accX>>1),gap-1) && !isStoneAt(0,gap-1)) {
							posY=posY+gap-1;
						}
						setFrameFull(8+facing, getFrameCount(8+facing)-1, posY, 1, 0, 0, 0, 0);
						return;
					}
				}
				// drifting (set by the side keys) gives a 10 px drift toward the facing.
				if (drifting) {
					velX=(facing==0)?10:-10;
				} else {
					velX=0;
				}
				// Horizontal motion stops when the cell 12 px below the next horizontal step is
				// solid.
				if (isOnSolidTile(velX+(accX>>1),12) || isStoneAt(velX+(accX>>1),12)) {
					velX=0;
					accX=0;
				}
				updatePhysics();
				updateCamera();
				updateBehaviour();
				return;
			}
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			{
				// Any attack clears the pending first combo key.
				comboState=0;
				GameScreen.worldActive=false;
				// Ground attacks (no sub motion) stop only on a fall or a blocked cell ahead.
				if (subY==0 && subVelY==0) {
					if (checkFall(8)) {
						return;
					}
					if (isOnSolidTile(subX+(subVelX>>1),0)) {
						velX=0;
						accX=0;
					}
				} else if (subY>0) {
					if (isOnSolidTile(subX+(subVelX>>1),0)) {
						drifting=false;
						subX=0;
						subVelX=0;
					}
					if (subY+(subVelY>>1)>12) {
						if (isOnSolidTile(0,12)) {
							drifting=false;
							int gap=12-posY%12;
							posY=posY+gap-1;
							resetSubpixel();
						} else if (isOnSolidTile(0,subY+(subVelY>>1))) {
							drifting=false;
							int gap=12-posY%12;
							posY=posY+12+gap-1;
							resetSubpixel();
						}
					} else if (isOnSolidTile(0,subY+(subVelY>>1))) {
						drifting=false;
						int gap=12-posY%12;
						posY=posY+gap-1;
						resetSubpixel();
					}
				}
				if (isLastFrame()) {
					// The air attacks 12 and 16 go on falling when nothing is below; other attacks
					// return to idle and clear the combo.
					if ((animIndex==12+facing || animIndex==16+facing) && checkFall(8)) {
						resetSubpixel();
						return;
					}
					GameScreen.worldActive=true;
					play(0+facing, posY, 0);
					resetSubpixel();
					comboState=0;
					comboStep=0;
				}
				if (GameScreen.monsters!=null) {
					for (int i=0; i<GameScreen.monsters.length; i++) {
						// hitFlash and hitTarget are set on any contact, even when no damage is
						// dealt.
						if (hitsSprite(GameScreen.monsters[i])) {
							hitFlash=true;
							hitTarget=i;
						}
						// Damage is dealt only to a monster not in animIndex 6 and not yet hurt.
						if (GameScreen.monsters[i].animIndex!=6 && hitsSprite(GameScreen.monsters[i]) && !GameScreen.monsters[i].hurt) {
							GameScreen.monsters[i].health-=this.damage;
							if (GameScreen.monsters[i].health<0) {
								GameScreen.monsters[i].health=0;
							}
							// Setting the enemy's hurt flag limits damage to one hit per
							// window.
							GameScreen.monsters[i].hurt=true;
							if (GameScreen.monsters[i].health<=0) {
								// Zero health plays the monster's 8+facing animation, otherwise
								// 6+facing.
								GameScreen.monsters[i].play(8+GameScreen.monsters[i].facing, GameScreen.monsters[i].posY, 1);
							} else {
								GameScreen.monsters[i].play(6+GameScreen.monsters[i].facing, GameScreen.monsters[i].posY, 1);
								// Attack 16 also pushes the monster 5 px per tick in the player's
								// facing.
								if (animIndex==16+facing) {
									if (facing==0) {
										GameScreen.monsters[i].velX=5;
									} else {
										GameScreen.monsters[i].velX=-5;
									}
								}
							}
							// Each damaging hit adds 5 energy, capped at maxEnergy: with maxEnergy
							// 50, 48 becomes 50. A value outside 0 to maxEnergy is reset to 0.
							if (energy>=0 && energy<maxEnergy) {
								energy+=5;
								if (energy>maxEnergy) {
									energy=maxEnergy;
								}
							} else if (energy<0 || energy>maxEnergy) {
								energy=0;
							}
						}
					}
				}
				// The boss follows the monster rules, without knockback and without setting
				// hitTarget.
				if (GameScreen.boss!=null) {
					if (hitsSprite(GameScreen.boss)) {
						hitFlash=true;
					}
					if (GameScreen.boss.animIndex!=6 && hitsSprite(GameScreen.boss) && !GameScreen.boss.hurt) {
						GameScreen.boss.health-=this.damage;
						if (GameScreen.boss.health<0) {
							GameScreen.boss.health=0;
						}
						GameScreen.boss.hurt=true;
						if (GameScreen.boss.health<=0) {
							GameScreen.boss.play(8+GameScreen.boss.facing, GameScreen.boss.posY, 1);
						} else {
							GameScreen.boss.play(6+GameScreen.boss.facing, GameScreen.boss.posY, 1);
						}
						if (energy>=0 && energy<maxEnergy) {
							energy+=5;
							if (energy>maxEnergy) {
								energy=maxEnergy;
							}
						} else if (energy<0 || energy>maxEnergy) {
							energy=0;
						}
					}
				}
				moveSubpixel();
				// Attack 16 stops moving when the cell at velX is solid.
				if (animIndex==16+facing) {
					if (!isOnSolidTile(velX,0)) {
						updatePhysics();
					}
				} else {
					updatePhysics();
				}
				updateCamera();
				updateBehaviour();
				return;
			}
			case 18:
			case 19:
			{
				int hitDamage=this.damage;
				switch (animIndex) {
					case 18:
					case 19:
						// The super attack deals 40 whatever damage is.
						hitDamage=40;
						break;
					default:
						break;
				}
				// The super attack is dropped if the ground vanishes beneath it.
				if (checkFall(8)) {
					return;
				}
				GameScreen.worldActive=false;
				// hurt is re-set every tick, so the 10-tick timer cannot end it mid-attack.
				hurt=true;
				// When the animation ends, control comes back and hurt clears.
				if (isLastFrame()) {
					GameScreen.worldActive=true;
					hurt=false;
					play(0+facing, posY, 0);
				}
				if (GameScreen.monsters!=null) {
					for (int i=0; i<GameScreen.monsters.length; i++) {
						// Enemies are not flagged hurt here, so one in contact can lose 40
						// on each tick.
						if (GameScreen.monsters[i].animIndex!=6 && hitsSprite(GameScreen.monsters[i]) && !GameScreen.monsters[i].hurt) {
							GameScreen.monsters[i].health-=hitDamage;
							if (GameScreen.monsters[i].health<0) {
								GameScreen.monsters[i].health=0;
							}
							if (GameScreen.monsters[i].health<=0) {
								GameScreen.monsters[i].play(8+GameScreen.monsters[i].facing, GameScreen.monsters[i].posY, 1);
							} else {
								GameScreen.monsters[i].play(6+GameScreen.monsters[i].facing, GameScreen.monsters[i].posY, 1);
							}
						}
					}
				}
				// A boss hit always plays 2+facing, and the animIndex 2 test keeps a boss in that
				// animation from being hit again.
				if (GameScreen.boss!=null && GameScreen.boss.animIndex!=2 && hitsSprite(GameScreen.boss) && !GameScreen.boss.hurt) {
					GameScreen.boss.health-=hitDamage;
					if (GameScreen.boss.health<0) {
						GameScreen.boss.health=0;
					}
					if (GameScreen.boss.health<=0) {
						GameScreen.boss.play(2+GameScreen.boss.facing, GameScreen.boss.posY, 1);
					} else {
						GameScreen.boss.play(2+GameScreen.boss.facing, GameScreen.boss.posY, 1);
					}
				}
				updatePhysics();
				updateCamera();
				updateBehaviour();
				return;
			}
			case 20:
			case 21:
			{
				// Damage that brought health to 0 leads straight into the death animation.
				if (health<=0) {
					play(22+facing, 350, 1);
					return;
				}
				if (checkFall(8)) {
					return;
				}
				GameScreen.worldActive=false;
				// Knockback stops at walls, at the next step or 1 px to either side.
				if (isOnSolidTile(velX+(accX>>1),0) || isStoneAt(velX+(accX>>1),0)) {
					velX=0;
					accX=0;
				}
				if (isOnSolidTile(1,0) || isOnSolidTile(-1,0) || isStoneAt(1,0) || isStoneAt(-1,0)) {
					velX=0;
					accX=0;
				}
				// When the hurt animation ends, input comes back and the player returns to idle.
				if (isLastFrame()) {
					GameScreen.worldActive=true;
					play(0+facing, posY, 0);
					return;
				}
				// With no horizontal motion left the player stays put, but the camera still
				// updates.
				if (velX!=0) {
					updatePhysics();
				}
				updateCamera();
				updateBehaviour();
				return;
			}
			case 22:
			case 23:
			{
				GameScreen.worldActive=false;
				if (isOnSolidTile(velX+(accX>>1),0)) {
					velX=0;
					accX=0;
				}
				// The body lands on the same 12 px rules as the air state and holds the last death
				// frame, so the next tick ends the state.
				if (velY>0) {
					if (velY+(accY>>1)>12) {
						if (isOnSolidTile(0,12)) {
							int gap=12-posY%12;
							posY=posY+gap-1;
							setFrameFull(22+facing, getFrameCount(22+facing)-1, 350, 1, 0, 0, 0, 0);
							return;
						}
						if (isOnSolidTile(0,velY+(accY>>1))) {
							int gap=12-posY%12;
							posY=posY+12+gap-1;
							setFrameFull(22+facing, getFrameCount(22+facing)-1, 350, 1, 0, 0, 0, 0);
							return;
						}
					} else if (isOnSolidTile(0,velY+(accY>>1)) && !isOnSolidTile(0,0)) {
						int gap=12-posY%12;
						posY=posY+gap-1;
						setFrameFull(22+facing, getFrameCount(22+facing)-1, 350, 1, 0, 0, 0, 0);
						return;
					}
				}
				// At the end of the death animation the player is hidden, the message is cleared
				// and screenState becomes 16, which stops input since handleInput needs
				// screenState 10.
				if (isLastFrame()) {
					GameScreen.worldActive=true;
					play(0+facing, posY, 0);
					visible=false;
					GameScreen.messageTimer=0;
					GameScreen.messageActive=false;
					GameScreen.screenState=16;
					return;
				}
				updatePhysics();
				updateCamera();
				updateBehaviour();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Sets the fight stats as given; health is not clamped to maxHealth here.
	 */
	public final void setStats(int maxHealth, int health, int damage)
	{
		this.maxHealth=maxHealth;
		this.health=health;
		this.damage=damage;
	}
}
