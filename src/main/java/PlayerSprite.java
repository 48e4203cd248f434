import javax.microedition.lcdui.Canvas;

/**
 * Player actor. States come in pairs where the even state faces right (direction 0) and the odd
 * state faces left (direction 1), so code always writes base+direction. The bases are 0 stand, 2
 * walk, 4 run, 6 jump start, 8 airborne, 10 to 17 attacks, 18 super attack, 20 hurt and 22 dying.
 */
public final class PlayerSprite extends Actor
{
	public int firstTapTime;
	public boolean blocked;
	public boolean climbing;
	
	private int climbStep; /* distance the camera has panned during the current turn */
	public int lastTapTime; /* time of the most recent tap */
	public boolean invulnerable;
	public int invulnerableTicks;
	private int comboState; /* remembers the first key of a combo (key code) */
	private int comboStep; /* remembers an optional second key of a combo */
	public int stompCount;
	public int maxStomps;
	public int bonusScore;
	public boolean reachedFlag;
	public boolean frozen;

	public PlayerSprite(DataBlob cons, boolean enablePhysics)
	{
		super(cons, enablePhysics);
		firstTapTime=0;
		blocked=false;
		climbing=false;
		climbStep=0;
		lastTapTime=0;
		invulnerable=false;
		invulnerableTicks=0;
		comboState=0;
		comboStep=0;
		stompCount=0;
		// A stomp touch is counted while stompCount is 0 to 3. The fifth touch, at stompCount 4,
		// removes the object.
		maxStomps=3;
		bonusScore=0;
		reachedFlag=false;
		frozen=false;
	}

	public final void clearStateTimer()
	{
		// Every key case calls this first, so a pending key is dropped even when the press is then
		// refused.
		GameScreen.pendingKey=0;
	}
	public final void clearInputKey()
	{
		// Clears the held key so the next press of the same key reads as a new press.
		GameScreen.heldKey=0;
	}

	public final void handleInput()
	{
		int startMS=0;
		int randNum=0;
		// Input is only read while playing and while needsReset is true. update() clears
		// needsReset during jumps, attacks, hurt, dying and turn pans, so keys pressed then are
		// ignored.
		if(GameScreen.screenState==10 && GameScreen.needsReset)
		{
			switch(GameScreen.heldKey)
			{
				case -6: /* soft key: pause the game */
					GameScreen.heldKey=0;
					clearStateTimer();
					// Pausing is refused while the super attack plays.
					if (invulnerable == true) {
						return;
					}
					setState(0+direction, y, 0);
					GameScreen.onPause();
					GameScreen.menuSelection=0;
					GameScreen.menuShown=false;
					GameScreen.paused=true;
					// Only level 3 stops its timer. lastTickTime is set to the pause moment, so
					// the next tick measures from there.
					if (GameScreen.currentLevel==3) {
						GameScreen.timerRunning=false;
						GameScreen.pauseStartTime=System.currentTimeMillis();
						GameScreen.lastTickTime=GameScreen.pauseStartTime;
					}
					GameScreen.screenState=9;
					GameScreen.needsReset=false;
					return;

				case -5:
				case Canvas.KEY_NUM5:
					clearStateTimer();
					if (invulnerable == true) {
						return;
					}
					if (frozen == true) {
						GameScreen.unusedCounter++;
						return;
					}
					// Attack keys do nothing while hurt.
					if (state == (direction + 20)) {
						return;
					}
					/**save the start time, a combo needs a short window**/
					startMS=(int)System.currentTimeMillis();
					if (state == (direction + 8)) {
						setVelocity(velX, velY, accelX, accelY);
						setState(16+direction, 350, 1);
						return;
					}
					// While running, 5 attacks at once without opening a combo.
					if (state == (direction + 4)) {
						setState(16+direction, y, 1);
						return;
					}
					// The first 5 opens a combo window. If no 8 follows within 300 ms, update()
					// plays the plain attack.
					if (comboState == 0 && comboStep==0) {
						comboState=Canvas.KEY_NUM5;
						firstTapTime=startMS;
						setState(0+direction, y, 0);
						return;
					}
					// A second 5 before any 8 attacks immediately and drops the combo.
					if (comboState==Canvas.KEY_NUM5 && comboStep==0) {
						comboState=0;
						comboStep=0;
						randNum=(int)Math.abs(GameScreen.random.nextInt());
						setState(16+direction, y, 1);
						return;
					}
					break;

				case -4:
				case Canvas.KEY_NUM6:
					clearStateTimer();
					if (invulnerable == true) {
						return;
					}
					if (frozen == true) {
						return;
					}
					if (state%2==0) {
						if (state==0) {
							/**a second tap within a moment runs instead of walking**/
							if (((startMS=(int) System.currentTimeMillis())-lastTapTime)<300) {
								setState(4, y, 0);
							} else {
								setState(2, y, 0);
							}
							return;
						}
						// In the air facing right, blocked is set when the cells 10 px ahead and
						// straight below the next step are free, and case 8/9 then drifts 10 px
						// per tick. A fall of more than 12 px per tick cancels it. With velY 8 and
						// accelY 10, the step is 8+5=13.
						if (state==8 && accelY!=0) {
							if (!isBlocked(10,velY+(accelY>>1)) && !isBlocked(0,velY+(accelY>>1))) {
								blocked=true;
							}
							if (velY+(accelY>>1)>12) {
								blocked=false;
								return;
							}
						}
						break;
					}
					// The player faced left, so turn right. climbing makes update() pan the camera
					// before input is read again.
					if (state!=9) {
						/* turn around to the right */
						direction=0;
						climbing=true;
						setState(0, y, 0);
						return;
					}
					break;

				case -3:
				case Canvas.KEY_NUM4:
					clearStateTimer();
					if (invulnerable == true) {
						return;
					}
					if (frozen == true) {
						return;
					}
					// Mirror of the right key, for facing left.
					if (state%2==1) {
						if (state==1) {
							/**a second tap within a moment runs instead of walking**/
							if (((startMS=(int) System.currentTimeMillis())-lastTapTime)<300) {
								setState(5, y, 0);
							} else {
								setState(3, y, 0);
							}
							return;
						}
						if (state==9 && accelY!=0) {
							if (!isBlocked(-10,velY+(accelY>>1)) && !isBlocked(0,velY+(accelY>>1))) {
								blocked=true;
							}
							if (velY+(accelY>>1)>12) {
								blocked=false;
								return;
							}
						}
						break;
					}
					if (state!=8) {
						/* turn around to the left */
						direction=1;
						climbing=true;
						setState(1, y, 0);
						return;
					}
					break;

				case -2:
				case Canvas.KEY_NUM8:
					clearStateTimer();
					if (invulnerable == true) {
						return;
					}
					if (frozen == true) {
						return;
					}
					if (state == (direction + 20)) {
						return;
					}
					startMS=(int)System.currentTimeMillis();
					if (state == (direction + 8)) {
						setVelocity(velX, velY, accelX, accelY);
						// Down while airborne gives the air attack 12+direction.
						setState(12+direction, 350, 1);
						return;
					}
					if (state == (direction + 4)) {
						setState(10+direction, y, 1);
						return;
					}
					if (comboState==0 && comboStep==0) {
						// randNum<<1 is 0 or 2, so the attack is 10 or 12 plus direction and keeps
						// the facing parity. For direction 1 and randNum 1 the state is 13.
						randNum=Math.abs(GameScreen.random.nextInt())%2;
						setState(10+direction+(randNum<<1), y, 1);
						return;
					}
					// An 8 within 300 ms of the 5 records the second key and restarts the window
					// from this press. A late 8 drops the combo with no attack.
					if (comboState==Canvas.KEY_NUM5 && comboStep==0) {
						if ((startMS-firstTapTime)<=300) {
							comboStep=Canvas.KEY_NUM8;
							/**has to be clear for us to detect a second key near by**/
							clearInputKey();
							firstTapTime=startMS;
							return;
						}
						comboState=0;
						return;
					}
					// The sequence 5, 8, 8 with each gap at most 300 ms is the super attack. It
					// costs 15 energy; with less, the player just stands.
					if (comboState==Canvas.KEY_NUM5 && comboStep==Canvas.KEY_NUM8) {
						if ((startMS-firstTapTime)<=300) {
							/**only let the super attack happen if the player has the energy**/
							if (energy>=15) {
								energy-=15;
								setState(18+direction, y, 1);
								/**no further input until the super attack has played**/
								invulnerable=true;
								comboState=0;
								comboStep=0;
								return;
							}
							/**the combo was right, but there was not enough energy**/
							setState(0+direction, y, 0);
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
					clearStateTimer();
					if (invulnerable == true) {
						return;
					}
					if (frozen == true) {
						return;
					}
					// Jump starts only when the player is not already jumping, airborne or hurt.
					if (state!=(8+direction) && state!=(20+direction) && state!=(6+direction)) {
						setState(6+direction, y, 1);
						return;
					}
					break;

				case Canvas.KEY_NUM0: /* drop down where a tile below is empty */
					clearStateTimer();
					if (invulnerable == true) {
						return;
					}
					if (frozen == true) {
						return;
					}
					if (state==(0+direction)) {
						// Tiles are 12 px. This is the tile column, and the scan starts one row
						// below the player's row. For x=30, y=50 that is column 2, row 5.
						final int tilesTall=(x/12);
						int tmpVar=(y/12)+1;
						while(tmpVar<GameScreen.levelRows) {
							// decorLayer is row-major with mapStride cells per row. If every cell
							// below is nonzero, nothing happens.
							if (GameScreen.decorLayer[(tilesTall) + (tmpVar*GameScreen.mapStride)] != 0) {
								tmpVar++;
								continue;
							}
							if (!hitsPlatform(0,1)) {
								// At the first empty cell, step down 1 px unless a platform is
								// directly below, then let checkFall start the drop.
								y++;
							}
							checkFall(8);
							break;
						}
						return;
					}
					break;

				case Canvas.KEY_NUM1:
					clearStateTimer();
					if (invulnerable == true) {
						return;
					}
					if (frozen == true) {
						return;
					}
					// Jumps up-left. When standing right the player turns first; standing or
					// running left jumps directly.
					if (state==0) {
						direction=1;
						climbing=true;
						setState(7, y, 1);
						if (!isBlocked(10,velY+(accelY>>1)) && !isBlocked(0,velY+(accelY>>1))) {
							blocked=true;
						}
					}
					if (state!=1 && state!=5) {
						break;
					}
					setState(7, y, 1);
					if (!isBlocked(-10,velY+(accelY>>1)) && !isBlocked(0,velY+(accelY>>1))) {
						blocked=true;
						return;
					}
					break;

				case Canvas.KEY_NUM3:
					clearStateTimer();
					if (invulnerable == true) {
						return;
					}
					if (frozen == true) {
						return;
					}
					// Mirror of KEY_NUM1: jumps up-right.
					if (state==1) {
						direction=0;
						climbing=true;
						setState(6, y, 1);
						if (!isBlocked(10,velY+(accelY>>1)) && !isBlocked(0,velY+(accelY>>1))) {
							blocked=true;
						}
					}
					if (state!=0 && state!=4) {
						break;
					}
					setState(6, y, 1);
					if (!isBlocked(10,velY+(accelY>>1)) && !isBlocked(0,velY+(accelY>>1))) {
						blocked=true;
						return;
					}
					break;

				case Canvas.KEY_NUM9:
					clearStateTimer();
					if (invulnerable == true) {
						return;
					}
					if (frozen == true) {
						return;
					}
					if (reachedFlag)
					{
						GameScreen.timerPaused=true;
						// After the flag, a trigger tile of 70 to 79 becomes the bonus score.
						// Tiles of 80 or more are ignored, and below 70 only the timer pauses.
						if (GameScreen.triggerTile>=70) {
							if (GameScreen.triggerTile>=80) {
								return;
							}
							bonusScore=GameScreen.triggerTile;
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
		x = (x<0?0:x);
		// Keeps the player between 0 and 12 px inside the map's right edge.
		x = (x>GameScreen.mapPixelWidth-12?GameScreen.mapPixelWidth-12:x);

		// Vertically the player sits a quarter screen above the bottom edge. With screenHeight
		// 320, any y up to 240 gives cameraY 0, and y=400 gives 400+80-320=160.
		if(y >= GameScreen.mapPixelHeight-(GameScreen.screenHeight>>2))
			 GameScreen.cameraY=GameScreen.mapPixelHeight-GameScreen.screenHeight;
		else if(y <= (GameScreen.screenHeight)-(GameScreen.screenHeight>>2) )
			 GameScreen.cameraY=0;
		else GameScreen.cameraY=y+(GameScreen.screenHeight>>2)-(GameScreen.screenHeight);

		// The camera leaves offset px behind the player, so more map shows ahead. Levels 4 and 6
		// use half a screen, which centres the player for both facings.
		final int offset=(((GameScreen.currentLevel==4)||(GameScreen.currentLevel==6))?GameScreen.screenWidth>>1:GameScreen.screenWidth>>2);

		if(direction==0)
		{
			if(x<=offset) 
			{GameScreen.cameraX=0; return;} 
			else if( (x>offset) && (x<GameScreen.mapPixelWidth-GameScreen.screenWidth+offset) )
			{GameScreen.cameraX=x-offset; return;} 
			else if( x>=GameScreen.mapPixelWidth-GameScreen.screenWidth+offset)
			{GameScreen.cameraX=GameScreen.mapPixelWidth-GameScreen.screenWidth; return;} 
		}
		else
		{
			if(x<=GameScreen.screenWidth-offset) 
			{GameScreen.cameraX=0; return;} 
			else if( (x>GameScreen.screenWidth-offset) && (x<GameScreen.mapPixelWidth-offset) )
			{GameScreen.cameraX=x-GameScreen.screenWidth+offset; return;} 
			else if( x>=GameScreen.mapPixelWidth-offset)
			{GameScreen.cameraX=GameScreen.mapPixelWidth-GameScreen.screenWidth;} 
		}
	}

	public final void shiftCameraX(int v)
	{
		// Positive v moves the view toward the facing direction.
		if(direction==0)
		{
			GameScreen.cameraX+=v;
			return;
		}
		GameScreen.cameraX-=v;
	}

	/* starts the given fall state when there is nothing below, otherwise snaps to the tile */
	public final boolean checkFall(int fallState)
	{
		// Snapping adds gap-1 so y lands on the last pixel of its tile row (y%12==11). For y=50,
		// gap is 10 and y becomes 59.
		int gap=12-y%12;
		if (!isBlocked(0,12) && !hitsPlatform(0,12)) {
			grounded=false;
			setStateWithVelocity(fallState+direction, 1, 350, 1, savedVelX, savedVelY);
			return true;
		}
		y+=gap-1;
		return false;
	}

	public final void update()
	{
		if (invincible) {
			// invincible clears on the 11th update after it was set.
			invincibleTicks++;
			if (invincibleTicks>10) {
				invincibleTicks=0;
				invincible=false;
			}
		}
		switch (state) {
			case 0:
			case 1:
			{
				// No fall check during a turn pan.
				if (!climbing && checkFall(8)) {
					return;
				}
				if (invulnerable) {
					// After a super attack, invulnerable clears after 4 standing ticks.
					invulnerableTicks++;
					if (invulnerableTicks>3) {
						invulnerable=false;
						invulnerableTicks=0;
					}
				}
				if (frozen) {
					return;
				}
				if (!climbing) {
					int size;
					if ((size=GameScreen.worldObjects.size())>0) {
						for (int i=0; i<size; i++) {
							// Objects in state 2 or 6 hurt on touch, states 4 and 8 are stompable,
							// and others are ignored. Touches are tested at the next step, which
							// is velocity plus half acceleration.
							if (((WorldObject) GameScreen.worldObjects.elementAt(i)).state!=2 && ((WorldObject) GameScreen.worldObjects.elementAt(i)).state!=6) {
								if ((((WorldObject) GameScreen.worldObjects.elementAt(i)).state==4 || ((WorldObject) GameScreen.worldObjects.elementAt(i)).state==8)
										&& touches((WorldObject) GameScreen.worldObjects.elementAt(i), velX+(accelX>>1), velY+(accelY>>1))) {
									if (stompCount>maxStomps) {
										stompCount=0;
										// The break right after removeElementAt keeps i and size
										// from running past the shortened vector.
										GameScreen.worldObjects.removeElementAt(i);
										// A stomp heals 10, capped at maxHealth.
										health+=10;
										if (health>=maxHealth) {
											health=maxHealth;
										}
										break;
									}
									stompCount++;
								}
							} else if (touches((WorldObject) GameScreen.worldObjects.elementAt(i), velX+(accelX>>1), velY+(accelY>>1))) {
								// Knockback is 10 px against the facing, skipped into a wall or
								// platform. Damage is 5, floored at 0.
								if (direction==0) {
									if (!isBlocked(-10,0) && !hitsPlatform(-10,0)) {
										x-=10;
									}
								} else if (!isBlocked(10,0) && !hitsPlatform(10,0)) {
									x+=10;
								}
								health-=5;
								if (health<0) {
									health=0;
								}
								setState(20+direction, y, 1);
								break;
							}
						}
					}
					if (GameScreen.enemies!=null) {
						for (int i=0; i<GameScreen.enemies.length; i++) {
							if (touches(GameScreen.enemies[i], velX+(accelX>>1), velY+(accelY>>1))) {
								if (direction==0) {
									if (!isBlocked(-10,0) && !hitsPlatform(-10,0)) {
										x-=10;
									}
								} else if (!isBlocked(10,0) && !hitsPlatform(10,0)) {
									x+=10;
								}
								health-=5;
								if (health<0) {
									health=0;
								}
								setState(20+direction, y, 1);
								break;
							}
						}
					}
					// accelX>>1 rounds toward negative infinity. velX 6, accelX 3 gives 7; accelX
					// -3 adds -2.
					if (!isBlocked(velX+(accelX>>1), velY+(accelY>>1))) {
						move();
					}
				}
				// Pans 10 px per tick until climbStep reaches pan, then adds the remainder. A
				// mid-map pan of 120 takes 12 ticks.
				if (climbing) {
					/* pan the camera toward the new facing direction */
					GameScreen.needsReset=false;
					if (GameScreen.currentLevel!=4 && GameScreen.currentLevel!=6) {
						int pan;
						if (x > GameScreen.screenWidth>>2 && x < GameScreen.mapPixelWidth-(GameScreen.screenWidth>>2)) {
							if (x >= GameScreen.screenWidth-(GameScreen.screenWidth>>2) && x <= GameScreen.mapPixelWidth-GameScreen.screenWidth+(GameScreen.screenWidth>>2)) {
								// Mid-map the placement moves from a quarter screen to three
								// quarters, which is half a screen. Near an edge the pan shrinks,
								// and within a quarter screen of an edge it is zero.
								pan=GameScreen.screenWidth>>1;
							} else if (x < GameScreen.screenWidth-(GameScreen.screenWidth>>2)) {
								pan=x-(GameScreen.screenWidth>>2);
							} else {
								pan=GameScreen.mapPixelWidth-x-(GameScreen.screenWidth>>2);
							}
						} else {
							pan=0;
						}
						if (climbStep<pan-10) {
							shiftCameraX(10);
							climbStep+=10;
							return;
						}
						shiftCameraX(pan-climbStep);
						climbing=false;
						climbStep=0;
						GameScreen.needsReset=true;
					} else {
						climbing=false;
						climbStep=0;
						GameScreen.needsReset=true;
					}
				}
				if (comboState!=0 && comboStep==0) {
					/* a single combo key that was not followed in time plays its plain move */
					if (((int) System.currentTimeMillis())-firstTapTime<=300) {
						return;
					}
					int randNum=Math.abs(GameScreen.random.nextInt())%2;
					if (comboState==Canvas.KEY_NUM8) {
						setState(10+direction+(randNum<<1), y, 1);
						return;
					}
					if (comboState==Canvas.KEY_NUM5) {
						setState(16+direction, y, 1);
						return;
					}
				} else if (comboState!=0 && comboStep!=0) {
					if (((int) System.currentTimeMillis())-firstTapTime>=300) {
						comboState=0;
						comboStep=0;
						return;
					}
					// break skips animate(), so the idle animation holds while the third key is
					// awaited.
					break;
				}
				animate();
				return;
			}
			case 2:
			case 3:
			{
				if (checkFall(8)) {
					return;
				}
				// Walking: same collisions as standing, and the camera follows each move.
				for (int i=0; i<GameScreen.levelRows; i++) {
					if (frozen) {
						setState(0+direction, y, 0);
						break;
					}
				}
				int size;
				if ((size=GameScreen.worldObjects.size())>0) {
					for (int i=0; i<size; i++) {
						if (((WorldObject) GameScreen.worldObjects.elementAt(i)).state!=2 && ((WorldObject) GameScreen.worldObjects.elementAt(i)).state!=6) {
							if ((((WorldObject) GameScreen.worldObjects.elementAt(i)).state==4 || ((WorldObject) GameScreen.worldObjects.elementAt(i)).state==8)
									&& touches((WorldObject) GameScreen.worldObjects.elementAt(i), velX+(accelX>>1), velY+(accelY>>1))) {
								if (stompCount>maxStomps) {
									stompCount=0;
									GameScreen.worldObjects.removeElementAt(i);
									health+=10;
									if (health>=maxHealth) {
										health=maxHealth;
									}
									break;
								}
								stompCount++;
							}
						} else if (touches((WorldObject) GameScreen.worldObjects.elementAt(i), velX+(accelX>>1), velY+(accelY>>1))) {
							if (direction==0) {
								if (!isBlocked(-10,0) && !hitsPlatform(-10,0)) {
									x-=10;
								}
							} else if (!isBlocked(10,0) && !hitsPlatform(10,0)) {
								x+=10;
							}
							health-=5;
							if (health<0) {
								health=0;
							}
							setState(20+direction, y, 1);
							break;
						}
					}
				}
				if (GameScreen.enemies!=null) {
					for (int i=0; i<GameScreen.enemies.length; i++) {
						if (touches(GameScreen.enemies[i], velX+(accelX>>1), velY+(accelY>>1))) {
							if (direction==0) {
								if (!isBlocked(-10,0) && !hitsPlatform(-10,0)) {
									x-=10;
								}
							} else if (!isBlocked(10,0) && !hitsPlatform(10,0)) {
								x+=10;
							}
							health-=5;
							if (health<0) {
								health=0;
							}
							setState(20+direction, y, 1);
							break;
						}
					}
				}
				if (!isBlocked(velX+(accelX>>1), velY+(accelY>>1))) {
					move();
					updateCamera();
				}
				animate();
				return;
			}
			case 4:
			case 5:
			{
				if (checkFall(8)) {
					return;
				}
				for (int i=0; i<GameScreen.levelRows; i++) {
					if (frozen) {
						setState(0+direction, y, 0);
						break;
					}
				}
				int size;
				if ((size=GameScreen.worldObjects.size())>0) {
					for (int i=0; i<size; i++) {
						if (((WorldObject) GameScreen.worldObjects.elementAt(i)).state!=2 && ((WorldObject) GameScreen.worldObjects.elementAt(i)).state!=6) {
							if ((((WorldObject) GameScreen.worldObjects.elementAt(i)).state==4 || ((WorldObject) GameScreen.worldObjects.elementAt(i)).state==8)
									&& touches((WorldObject) GameScreen.worldObjects.elementAt(i), velX+(accelX>>1), velY+(accelY>>1))) {
								if (stompCount>maxStomps) {
									stompCount=0;
									GameScreen.worldObjects.removeElementAt(i);
									health+=10;
									if (health>=maxHealth) {
										health=maxHealth;
									}
									break;
								}
								stompCount++;
							}
						} else if (touches((WorldObject) GameScreen.worldObjects.elementAt(i), velX+(accelX>>1), velY+(accelY>>1))) {
							if (direction==0) {
								if (!isBlocked(-10,0) && !hitsPlatform(-10,0)) {
									x-=10;
								}
							} else if (!isBlocked(10,0) && !hitsPlatform(10,0)) {
								x+=10;
							}
							health-=5;
							if (health<0) {
								health=0;
							}
							setState(20+direction, y, 1);
							break;
						}
					}
				}
				if (GameScreen.enemies!=null) {
					for (int i=0; i<GameScreen.enemies.length; i++) {
						if (touches(GameScreen.enemies[i], velX+(accelX>>1), velY+(accelY>>1))) {
							if (direction==0) {
								if (!isBlocked(-10,0) && !hitsPlatform(-10,0)) {
									x-=10;
								}
							} else if (!isBlocked(10,0) && !hitsPlatform(10,0)) {
								x+=10;
							}
							health-=5;
							if (health<0) {
								health=0;
							}
							setState(20+direction, y, 1);
							break;
						}
					}
				}
				if (!isBlocked(velX+(accelX>>1), velY+(accelY>>1))) {
					move();
					updateCamera();
				}
				animate();
				return;
			}
			case 6:
			case 7:
			{
				GameScreen.needsReset=false;
				if (climbing) {
					GameScreen.needsReset=false;
					if (GameScreen.currentLevel!=4 && GameScreen.currentLevel!=6) {
						int pan;
						if (x > GameScreen.screenWidth>>2 && x < GameScreen.mapPixelWidth-(GameScreen.screenWidth>>2)) {
							if (x >= GameScreen.screenWidth-(GameScreen.screenWidth>>2) && x <= GameScreen.mapPixelWidth-GameScreen.screenWidth+(GameScreen.screenWidth>>2)) {
								pan=GameScreen.screenWidth>>1;
							} else if (x < GameScreen.screenWidth-(GameScreen.screenWidth>>2)) {
								pan=x-(GameScreen.screenWidth>>2);
							} else {
								pan=GameScreen.mapPixelWidth-x-(GameScreen.screenWidth>>2);
							}
						} else {
							pan=0;
						}
						if (climbStep<pan-10) {
							shiftCameraX(10);
							climbStep+=10;
							// Re-entering 6+direction each pan tick restarts the jump once the pan
							// ends.
							setState(6+direction, y, 1);
							return;
						}
						shiftCameraX(pan-climbStep);
						climbing=false;
						climbStep=0;
						GameScreen.needsReset=true;
						setState(6+direction, y, 1);
						return;
					}
					climbing=false;
					climbStep=0;
					GameScreen.needsReset=true;
					setState(6+direction, y, 1);
					return;
				}
				// When the jump-start animation ends, the player is airborne.
				if (animationFinished()) {
					GameScreen.needsReset=true;
					setState(8+direction, 350, 1);
					return;
				}
				move();
				updateCamera();
				animate();
				return;
			}
			case 8:
			case 9:
			{
				if (health<=0) {
					GameScreen.needsReset=false;
					setState(22+direction, 350, 1);
					return;
				}
				GameScreen.needsReset=true;
				// More than 16 px below the map kills at once.
				if (y > GameScreen.mapPixelHeight+16) {
					/* fell out of the map */
					health=0;
					blocked=false;
					setStateFrame(22+direction, frameCount(8+direction)-1, 350, 1, 0, 0, 0, 0);
					return;
				}
				if (animationFinished()) {
					blocked=false;
					setState(0+direction, y, 0);
					return;
				}
				if (velY>0) {
					// Falling more than one tile per tick is checked one tile down first, then at
					// the full step, so a floor is not skipped.
					if (velY+(accelY>>1)>12) {
						if (isBlocked(velX+(accelX>>1),12) || hitsPlatform(0,12)) {
							blocked=false;
							int gap=12-y%12;
							if (!isBlocked(velX+(accelX>>1),gap-1) && !hitsPlatform(0,gap-1)) {
								y=y+gap-1;
							}
							setStateFrame(8+direction, frameCount(8+direction)-1, y, 1, 0, 0, 0, 0);
							return;
						}
						if (isBlocked(velX+(accelX>>1),velY+(accelY>>1)) || hitsPlatform(0,velY+(accelY>>1))) {
							blocked=false;
							int gap=12-y%12;
							if (!isBlocked(velX+(accelX>>1),12+gap-1) && !hitsPlatform(0,12+gap-1)) {
								y=y+12+gap-1;
								return;
							}
							break;
						}
					} else if ((isBlocked(velX+(accelX>>1),velY+(accelY>>1)) || hitsPlatform(0,velY+(accelY>>1))) && !isBlocked(0,0)) {
						blocked=false;
						int gap=12-y%12;
						if (!isBlocked(velX+(accelX>>1),gap-1) && !hitsPlatform(0,gap-1)) {
							y=y+gap-1;
						}
						setStateFrame(8+direction, frameCount(8+direction)-1, y, 1, 0, 0, 0, 0);
						return;
					}
				}
				// blocked (set by the side keys) gives a 10 px drift toward the facing.
				if (blocked) {
					velX=(direction==0)?10:-10;
				} else {
					velX=0;
				}
				if (isBlocked(velX+(accelX>>1),12) || hitsPlatform(velX+(accelX>>1),12)) {
					velX=0;
					accelX=0;
				}
				move();
				updateCamera();
				animate();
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
				// Clearing comboState every tick keeps update()'s single-key fallback from firing
				// again after the attack.
				comboState=0;
				GameScreen.needsReset=false;
				// A grounded attack can walk off a ledge. An attack started while falling lands on
				// the tile it reaches.
				if (savedVelY==0 && savedAccelY==0) {
					if (checkFall(8)) {
						return;
					}
					if (isBlocked(savedVelX+(savedAccelX>>1),0)) {
						velX=0;
						accelX=0;
					}
				} else if (savedVelY>0) {
					if (isBlocked(savedVelX+(savedAccelX>>1),0)) {
						blocked=false;
						savedVelX=0;
						savedAccelX=0;
					}
					if (savedVelY+(savedAccelY>>1)>12) {
						if (isBlocked(0,12)) {
							blocked=false;
							int gap=12-y%12;
							y=y+gap-1;
							land();
						} else if (isBlocked(0,savedVelY+(savedAccelY>>1))) {
							blocked=false;
							int gap=12-y%12;
							y=y+12+gap-1;
							land();
						}
					} else if (isBlocked(0,savedVelY+(savedAccelY>>1))) {
						blocked=false;
						int gap=12-y%12;
						y=y+gap-1;
						land();
					}
				}
				if (animationFinished()) {
					// Variants 12 and 16 may end in mid-air and fall instead of standing.
					if ((state==12+direction || state==16+direction) && checkFall(8)) {
						land();
						return;
					}
					GameScreen.needsReset=true;
					setState(0+direction, y, 0);
					land();
					comboState=0;
					comboStep=0;
				}
				if (GameScreen.enemies!=null) {
					for (int i=0; i<GameScreen.enemies.length; i++) {
						if (hits(GameScreen.enemies[i])) {
							hitSomething=true;
							targetIndex=i;
						}
						if (GameScreen.enemies[i].state!=6 && hits(GameScreen.enemies[i]) && !GameScreen.enemies[i].invincible) {
							GameScreen.enemies[i].health-=this.attackPower;
							if (GameScreen.enemies[i].health<0) {
								GameScreen.enemies[i].health=0;
							}
							// Setting the enemy's invincible flag limits damage to one hit per
							// window.
							GameScreen.enemies[i].invincible=true;
							if (GameScreen.enemies[i].health<=0) {
								GameScreen.enemies[i].setState(8+GameScreen.enemies[i].direction, GameScreen.enemies[i].y, 1);
							} else {
								GameScreen.enemies[i].setState(6+GameScreen.enemies[i].direction, GameScreen.enemies[i].y, 1);
								if (state==16+direction) {
									if (direction==0) {
										GameScreen.enemies[i].velX=5;
									} else {
										GameScreen.enemies[i].velX=-5;
									}
								}
							}
							// Each hit gains 5 energy, capped at maxEnergy.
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
				if (GameScreen.boss!=null) {
					if (hits(GameScreen.boss)) {
						hitSomething=true;
					}
					if (GameScreen.boss.state!=6 && hits(GameScreen.boss) && !GameScreen.boss.invincible) {
						GameScreen.boss.health-=this.attackPower;
						if (GameScreen.boss.health<0) {
							GameScreen.boss.health=0;
						}
						GameScreen.boss.invincible=true;
						if (GameScreen.boss.health<=0) {
							GameScreen.boss.setState(8+GameScreen.boss.direction, GameScreen.boss.y, 1);
						} else {
							GameScreen.boss.setState(6+GameScreen.boss.direction, GameScreen.boss.y, 1);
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
				updateAttack();
				if (state==16+direction) {
					if (!isBlocked(velX,0)) {
						move();
					}
				} else {
					move();
				}
				updateCamera();
				animate();
				return;
			}
			case 18:
			case 19:
			{
				int damage=this.attackPower;
				switch (state) {
					case 18:
					case 19:
						// The super attack deals 40 whatever attackPower is.
						damage=40;
						break;
					default:
						break;
				}
				if (checkFall(8)) {
					return;
				}
				GameScreen.needsReset=false;
				// invincible is re-set every tick, so the 10-tick timer cannot end it mid-attack.
				invincible=true;
				if (animationFinished()) {
					GameScreen.needsReset=true;
					invincible=false;
					setState(0+direction, y, 0);
				}
				if (GameScreen.enemies!=null) {
					for (int i=0; i<GameScreen.enemies.length; i++) {
						// Enemies are not flagged invincible here, so one in contact can lose 40
						// on each tick.
						if (GameScreen.enemies[i].state!=6 && hits(GameScreen.enemies[i]) && !GameScreen.enemies[i].invincible) {
							GameScreen.enemies[i].health-=damage;
							if (GameScreen.enemies[i].health<0) {
								GameScreen.enemies[i].health=0;
							}
							if (GameScreen.enemies[i].health<=0) {
								GameScreen.enemies[i].setState(8+GameScreen.enemies[i].direction, GameScreen.enemies[i].y, 1);
							} else {
								GameScreen.enemies[i].setState(6+GameScreen.enemies[i].direction, GameScreen.enemies[i].y, 1);
							}
						}
					}
				}
				if (GameScreen.boss!=null && GameScreen.boss.state!=2 && hits(GameScreen.boss) && !GameScreen.boss.invincible) {
					GameScreen.boss.health-=damage;
					if (GameScreen.boss.health<0) {
						GameScreen.boss.health=0;
					}
					if (GameScreen.boss.health<=0) {
						GameScreen.boss.setState(2+GameScreen.boss.direction, GameScreen.boss.y, 1);
					} else {
						GameScreen.boss.setState(2+GameScreen.boss.direction, GameScreen.boss.y, 1);
					}
				}
				move();
				updateCamera();
				animate();
				return;
			}
			case 20:
			case 21:
			{
				if (health<=0) {
					setState(22+direction, 350, 1);
					return;
				}
				if (checkFall(8)) {
					return;
				}
				GameScreen.needsReset=false;
				if (isBlocked(velX+(accelX>>1),0) || hitsPlatform(velX+(accelX>>1),0)) {
					velX=0;
					accelX=0;
				}
				// Knockback stops at any wall or platform within 1 px either side.
				if (isBlocked(1,0) || isBlocked(-1,0) || hitsPlatform(1,0) || hitsPlatform(-1,0)) {
					velX=0;
					accelX=0;
				}
				if (animationFinished()) {
					GameScreen.needsReset=true;
					setState(0+direction, y, 0);
					return;
				}
				if (velX!=0) {
					move();
				}
				updateCamera();
				animate();
				return;
			}
			case 22:
			case 23:
			{
				GameScreen.needsReset=false;
				if (isBlocked(velX+(accelX>>1),0)) {
					velX=0;
					accelX=0;
				}
				if (velY>0) {
					if (velY+(accelY>>1)>12) {
						if (isBlocked(0,12)) {
							int gap=12-y%12;
							y=y+gap-1;
							// On landing, the last dying frame is held.
							setStateFrame(22+direction, frameCount(22+direction)-1, 350, 1, 0, 0, 0, 0);
							return;
						}
						if (isBlocked(0,velY+(accelY>>1))) {
							int gap=12-y%12;
							y=y+12+gap-1;
							setStateFrame(22+direction, frameCount(22+direction)-1, 350, 1, 0, 0, 0, 0);
							return;
						}
					} else if (isBlocked(0,velY+(accelY>>1)) && !isBlocked(0,0)) {
						int gap=12-y%12;
						y=y+gap-1;
						setStateFrame(22+direction, frameCount(22+direction)-1, 350, 1, 0, 0, 0, 0);
						return;
					}
				}
				if (animationFinished()) {
					GameScreen.needsReset=true;
					setState(0+direction, y, 0);
					// When the dying animation ends, the player is deactivated and screenState 16
					// is shown.
					active=false;
					GameScreen.menuSelection=0;
					GameScreen.menuShown=false;
					GameScreen.screenState=16;
					return;
				}
				move();
				updateCamera();
				animate();
				break;
			}
			default:
				break;
		}
	}

	public final void setStats(int maxHealth, int health, int attackPower)
	{
		// health is stored as given, not clamped to maxHealth.
		this.maxHealth=maxHealth;
		this.health=health;
		this.attackPower=attackPower;
	}
}
