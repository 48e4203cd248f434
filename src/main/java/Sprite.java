/*
 * Plays frame-timed animations from shared Assets tables, moves the sprite using per-animation
 * velocity and acceleration, draws it from sprite-sheet parts, and tests box and tile collisions.
 * A caller starts an animation with play or a setFrame variant. Then each tick updatePhysics moves
 * the sprite and updateBehaviour advances frames. updateBehaviour raises the resetSpeed and
 * snapToGround flags, and the next updatePhysics call acts on them. Frame boxes and durations are
 * read from frameData at record animStart[animIndex] + frameIndex, five bytes per record.
 * Collision checks read GameCanvas statics for enemies, the camera and the tile map.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {

    /**
     * When true, paint also draws a red cross at the draw origin, the bounds rectangle in white,
     * attack boxes in green and hurt boxes in yellow.
     */
    public boolean debugOverlay;

    public boolean visible = true;
    /**
     * Set by updateBehaviour when a held frame reaches groundY. The next updatePhysics places posY
     * at groundY, zeroes vertical speed and acceleration, then clears it.
     */
    public boolean snapToGround = false;
    /**
     * Set when a loop of the animation completes. The next updatePhysics reloads both velocities
     * and accelerations from the current animation's start values, then clears it.
     */
    public boolean resetSpeed = false;

    /**
     * Values predicted one tick ahead. The play and setFrame methods compute them, and
     * updatePhysics recomputes them. isRiseEnding reads nextVelY, and reachedGround compares nextY
     * with groundY.
     */
    public int nextVelX, nextVelY;
    public int nextY, groundY;
    public int health = 0;
    public int energy = 0;
    public int maxHealth = 0;
    public int maxEnergy = 50;
    public int damage = 0;
    public byte kind = 0;
    public int facing = 0;
    public boolean hurt = false;
    public int hurtTicks = 0;

    public Assets assets;               /* sprite rendering asset data */
    public int posX = 0;
    public int posY = 0;
    public int animIndex = -1;
    public int frameIndex = -1;
    /**
     * stepCount counts loop passes from 1. A loopCount of 0 repeats forever, a positive loopCount
     * ends after that many passes, and a negative one (the default -1) never advances frames.
     */
    public int stepCount = -1;
    public int loopCount = -1;
    /**
     * Ticks left on the current frame, loaded from the fifth byte of the frame record. It stays 0
     * for a frame whose duration byte is 0.
     */
    public int frameTimer = -1;
    public int velX = 0;
    public int velY = 0;
    public int accX = 0;
    /**
     * Because accY starts at 1, a sprite that never plays an animation still gains one unit of
     * vertical speed on each updatePhysics call.
     */
    public int accY = 1;

    /**
     * Makes the first updateBehaviour call after an animation is set return false without
     * advancing, so frame 0 keeps its full duration.
     */
    public boolean justSet = false;

    /**
     * Indexed by the rotation byte of each part in partData. The chosen entry is passed as the
     * transform argument of drawRegion.
     */
    public static final int[] transformTable = {
            0, 5, 3, 6, 2, 7, 1, 4
    };

    public Sprite(Assets assets, boolean visible) {
        this.assets = assets;
        this.visible = visible;
    }

    public final int getFrameCount(int anim) {
        return assets.frameCounts[anim];
    }

    public final byte getBoxWidth() {
        // A frame record holds box x, y, width, height and duration, in that order. For example,
        // with animStart 10 and frame 2 the record is 12, its bytes are 60 to 64, and the width is
        // byte 62.
        return assets.frameData[(assets.animStart[animIndex] + frameIndex) * 5 + 2];
    }

    public final byte getBoxX() {
        return assets.frameData[(assets.animStart[animIndex] + frameIndex) * 5 + 0];
    }

    public final byte getBoxY() {
        return assets.frameData[(assets.animStart[animIndex] + frameIndex) * 5 + 1];
    }

    /**
     * The box x and y are offsets from posX and posY, so the result is a box in world position;
     * width and height are copied unchanged.
     */
    public final int[] getBounds() {
        int[] bounds = new int[4];
        bounds[0] = posX + getBoxX();
        bounds[1] = posY + getBoxY();
        bounds[2] = getBoxWidth();
        bounds[3] = getBoxHeight();
        return bounds;
    }

    public final byte getBoxHeight() {
        return assets.frameData[(assets.animStart[animIndex] + frameIndex) * 5 + 3];
    }

    /**
     * Indices out of range of animStart are ignored and leave the sprite unchanged. Example of the
     * prediction: with posY 100, velY -6 and accY 1, nextVelY is -5 and nextY is 100 - 6 + (-5 /
     * 2) = 92, since integer division truncates toward zero.
     */
    public final void play(int anim, int groundAt, int loops) {
        if ((anim >= 0 && anim < assets.animStart.length)) {
            justSet = true;
            animIndex = anim;
            loopCount = loops;
            frameIndex = 0;
            stepCount = 1;
            frameTimer = assets.frameData[(assets.animStart[animIndex] + frameIndex) * 5 + 4];
            velX = assets.startVelocities[animIndex * 2 + 0];
            velY = assets.startVelocities[animIndex * 2 + 1];
            accX = assets.startAccelerations[animIndex * 2 + 0];
            accY = assets.startAccelerations[animIndex * 2 + 1];
            nextVelX = velX + accX;
            nextVelY = velY + accY;
            nextY = posY + velY + nextVelY / 2;
            groundY = groundAt;
        }
    }

    /**
     * Works like play but starts at the given frame. Only anim is range-checked, so frame must be
     * a valid frame of anim because it indexes frameData directly.
     */
    public final void setFrame(int anim, int frame, int groundAt, int loops) {
        if ((anim >= 0 && anim < assets.animStart.length)) {
            justSet = true;
            animIndex = anim;
            loopCount = loops;
            frameIndex = frame;
            stepCount = 1;
            frameTimer = assets.frameData[(assets.animStart[animIndex] + frameIndex) * 5 + 4];
            velX = assets.startVelocities[animIndex * 2 + 0];
            velY = assets.startVelocities[animIndex * 2 + 1];
            accX = assets.startAccelerations[animIndex * 2 + 0];
            accY = assets.startAccelerations[animIndex * 2 + 1];
            nextVelX = velX + accX;
            nextVelY = velY + accY;
            nextY = posY + velY + nextVelY / 2;
            groundY = groundAt;
        }
    }

    /**
     * Takes the starting velocity from the caller but still loads accelerations from the
     * animation's asset values.
     */
    public final void setFrameWithSize(int anim, int frame, int groundAt, int loops, int vx, int vy) {
        if ((anim >= 0 && anim < assets.animStart.length)) {
            justSet = true;
            animIndex = anim;
            loopCount = loops;
            frameIndex = frame;
            stepCount = 1;
            frameTimer = assets.frameData[(assets.animStart[animIndex] + frameIndex) * 5 + 4];
            velX = vx;
            velY = vy;
            accX = assets.startAccelerations[animIndex * 2 + 0];
            accY = assets.startAccelerations[animIndex * 2 + 1];
            nextVelX = velX + accX;
            nextVelY = velY + accY;
            nextY = posY + velY + nextVelY / 2;
            groundY = groundAt;
        }
    }

    /**
     * Takes velocity and acceleration from the caller, so no per-animation motion data is used
     * here.
     */
    public final void setFrameFull(int anim, int frame, int groundAt, int loops, int vx, int vy, int ax, int ay) {
        if ((anim >= 0 && anim < assets.animStart.length)) {
            justSet = true;
            animIndex = anim;
            loopCount = loops;
            frameIndex = frame;
            stepCount = 1;
            frameTimer = assets.frameData[(assets.animStart[animIndex] + frameIndex) * 5 + 4];
            velX = vx;
            velY = vy;
            accX = ax;
            accY = ay;
            nextVelX = velX + accX;
            nextVelY = velY + accY;
            nextY = posY + velY + nextVelY / 2;
            groundY = groundAt;
        }
    }

    /**
     * Counts the timer down to 1, then moves to the next frame, wraps to 0 after the last one, and
     * reloads the duration. A frame with duration 3 is therefore shown for three calls, and one
     * with duration 0 or 1 for one call.
     */
    private void advanceFrame() {
        if (frameTimer > 1) {
            frameTimer--;
        } else {
            frameIndex++;
            frameIndex %= getFrameCount(animIndex);
            frameTimer = assets.frameData[(assets.animStart[animIndex] + frameIndex) * 5 + 4];
        }
    }

    /**
     * Moves by velocity plus half the acceleration before the velocity is updated. Example: posY
     * 100, velY -6, accY 1 gives posY 94 (1 / 2 is 0) and velY -5, then nextVelY -4 and nextY 94 +
     * (-9 / 2) = 90.
     */
    public final void updatePhysics() {
        if (resetSpeed) {
            velX = assets.startVelocities[animIndex * 2 + 0];
            velY = assets.startVelocities[animIndex * 2 + 1];
            accX = assets.startAccelerations[animIndex * 2 + 0];
            accY = assets.startAccelerations[animIndex * 2 + 1];
            resetSpeed = false;
        }
        if (snapToGround) {
            posY = groundY;
            velY = 0;
            accY = 0;
            snapToGround = false;
        } else {
            posY += velY + accY / 2;
            velY += accY;
        }
        posX += velX + accX / 2;
        velX += accX;
        // The predictions are refreshed here so that the following updateBehaviour tests the rise
        // and ground conditions against this tick's state.
        nextVelX = velX + accX;
        nextVelY = velY + accY;
        nextY = posY + (velY + nextVelY) / 2;
    }

    /**
     * Returns true only when loopCount is positive and the last pass sits on the last tick of its
     * last frame. Every other path returns false.
     */
    public final boolean updateBehaviour() {
        boolean advance;
        if (justSet) {
            justSet = false;
            return false;
        }
        // Endless looping. resetSpeed is raised when the advance lands on the last tick of the
        // last frame, so motion restarts in step with the next pass.
        if (loopCount == 0) {
            advance = true;
            // frameTimer is 0 only when a frame's duration byte is 0, since advanceFrame stops
            // decrementing at 1. Such frames on solid animations are held until the sprite's rise
            // ends or it reaches groundY.
            if (isHeldFrame()) {
                advance = false;
                if (isRiseEnding()) {
                    advance = true;
                }
                if (reachedGround()) {
                    advance = true;
                    snapToGround = true;
                }
            }
            if (advance) {
                advanceFrame();
                if (isLastFrame()) {
                    resetSpeed = true;
                }
            }
        }
        if (loopCount > 0) {
            // On the final pass, reaching the last tick of the last frame ends the animation
            // without advancing, so the sprite keeps showing that frame.
            if (stepCount == loopCount) {   /* on the last loop */
                if (isLastFrame()) {
                    return true;
                } else {
                    advance = true;
                    if (isHeldFrame()) {
                        advance = false;
                        if (isRiseEnding()) {
                            advance = true;
                        }
                        if (reachedGround()) {
                            advance = true;
                            snapToGround = true;
                        }
                    }
                    if (advance) {
                        advanceFrame();
                    }
                }
            } else if (isLastFrame()) {
                stepCount++;
                advanceFrame();
                resetSpeed = true;
            } else {
                advance = true;
                if (isHeldFrame()) {
                    advance = false;
                    if (isRiseEnding()) {
                        advance = true;
                    }
                    if (reachedGround()) {
                        advance = true;
                        snapToGround = true;
                    }
                }
                if (advance) {
                    advanceFrame();
                }
            }

        }
        return false;
    }

    /**
     * Needs frameTimer at 1, so it is true only on the final tick of the final frame. A final
     * frame with duration byte 0 keeps the timer at 0 and is never reported.
     */
    public final boolean isLastFrame() {
        return (frameIndex == getFrameCount(animIndex) - 1) && (frameTimer == 1);
    }

    /**
     * Ignores the timer and only compares frame with the animation's frame count.
     */
    public final boolean isLastFrameOf(int anim, int frame) {
        return (frame == getFrameCount(anim) - 1);
    }

    public final void paintAt(Graphics g, int x, int y) {
        paint(g, posX + x, posY + y);
    }

    /**
     * Saves the caller's clip, draws each part of the current frame clipped to its own square, and
     * restores the saved clip at the end. Each part is five bytes of partData[animIndex]: sheet,
     * region, x offset, y offset and rotation, starting at partStarts[animIndex][frameIndex].
     */
    public final void paint(Graphics g, int x, int y) {
        int index;
        byte sheetIndex;
        byte part;
        byte mapX, mapY;
        byte rot;
        int sheetX, sheetY;
        int sheetTotal = 0;
        int sizeW, sizeH, size;
        int clipX, clipY, clipW, clipH;
        int[] bounds;
        if (!visible) {
            return;
        }
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
        // Counts the parts in this frame. Example: partData of 40 bytes holds 8 parts and
        // partStarts is {0, 3, 5}. Then frame 0 has 3 parts, frame 1 has 5 - 3 = 2, and the last
        // frame has 8 - 5 = 3. A single-frame animation takes all 8.
        if (frameIndex == assets.partStarts[animIndex].length - 1) {
            if (frameIndex == 0) {
                sheetTotal = assets.partData[animIndex].length / 5;
            } else {
                sheetTotal = assets.partData[animIndex].length / 5 - assets.partStarts[animIndex][frameIndex];
            }
        } else if (frameIndex == 0) {
            sheetTotal = assets.partStarts[animIndex][frameIndex + 1];
        } else {
            sheetTotal = assets.partStarts[animIndex][frameIndex + 1] - assets.partStarts[animIndex][frameIndex];
        }
        for (index = 0; index < sheetTotal; index++) {
            sheetIndex = assets.partData[animIndex][assets.partStarts[animIndex][frameIndex] * 5 + index * 5 + 0];
            part = assets.partData[animIndex][assets.partStarts[animIndex][frameIndex] * 5 + index * 5 + 1];
            mapX = assets.partData[animIndex][assets.partStarts[animIndex][frameIndex] * 5 + index * 5 + 2];
            mapY = assets.partData[animIndex][assets.partStarts[animIndex][frameIndex] * 5 + index * 5 + 3];
            rot = assets.partData[animIndex][assets.partStarts[animIndex][frameIndex] * 5 + index * 5 + 4];
            // regionData holds four bytes per region at index sheetOffsets[sheet] + part. The
            // bytes are signed, so adding 256 reads them as 0 to 255; for example -56 becomes 200.
            sheetX = assets.regionData[(assets.sheetOffsets[sheetIndex] + part) * 4 + 0];
            sheetY = assets.regionData[(assets.sheetOffsets[sheetIndex] + part) * 4 + 1];
            if (sheetX < 0) {
                sheetX += 256;
            }
            if (sheetY < 0) {
                sheetY += 256;
            }
            sizeW = assets.regionData[(assets.sheetOffsets[sheetIndex] + part) * 4 + 2];
            sizeH = assets.regionData[(assets.sheetOffsets[sheetIndex] + part) * 4 + 3];
            if (sizeW < 0) {
                sizeW += 256;
            }
            if (sizeH < 0) {
                sizeH += 256;
            }
            // The clip is a square with the larger side, so rotated parts that swap width and
            // height still fit in it at the same origin.
            size = ((sizeW > sizeH) ? (sizeW) : (sizeH));
            g.setClip(x + mapX, y + mapY, size, size);
            g.drawRegion(assets.sheets[sheetIndex], sheetX, sheetY, sizeW, sizeH, transformTable[rot], x + mapX, y + mapY, 0);
        }
        if (debugOverlay) {
            byte[] attBoxes, hurtBoxes;
            int hurtTotal, attTotal;
            g.setColor(255, 0, 0);
            // Draws a 20-pixel cross centred on the draw origin.
            g.setClip(x - 10, y - 10, 20, 20);
            g.drawLine(x - 10, y, x + 10, y);
            g.drawLine(x, y - 10, x, y + 10);
            bounds = getBounds();
            // The bounds rectangle comes from getBounds and uses posX and posY, not the x and y
            // arguments. The attack and hurt boxes below are offset by x and y.
            g.setClip(0, 0, 400, 400);
            g.setColor(255, 255, 255);
            g.drawRect(bounds[0], bounds[1], bounds[2], bounds[3]);
            attBoxes = getAttackBoxes();
            attTotal = attBoxes.length / 4;
            g.setColor(0, 255, 0);
            for (index = 0; index < attTotal; index++) {
                g.drawRect(attBoxes[index * 4 + 0] + x, attBoxes[index * 4 + 1] + y, attBoxes[index * 4 + 2], attBoxes[index * 4 + 3]);
            }
            hurtBoxes = getHurtBoxes();
            hurtTotal = hurtBoxes.length / 4;
            g.setColor(255, 255, 0);
            for (int d = 0; d < hurtTotal; d++) {
                g.drawRect(hurtBoxes[d * 4 + 0] + x, hurtBoxes[d * 4 + 1] + y, hurtBoxes[d * 4 + 2], hurtBoxes[d * 4 + 3]);
            }
        }
        // Restores the caller's clip because each part and the debug drawing replaced it.
        g.setClip(clipX, clipY, clipW, clipH);

    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * hurtStart gives the first box index for each frame record, and each box is four bytes. The
     * end is the next frame's start, the next animation's first start, or the end of the data. For
     * example, starts 7 and 9 give 2 boxes copied from bytes 28 to 35.
     */
    public final byte[] readHurtBoxes(int anim, int frame) {
        int end = 0, start = 0;
        byte[] boxes;

        start = assets.hurtStart[assets.animStart[anim] + frame];
        if (isLastFrameOf(anim, frame)) {
            if (isLastSequence(anim)) {
                end = assets.hurtBoxData.length / 4;
            } else {
                end = assets.hurtStart[assets.animStart[anim + 1]];
            }
        } else {
            end = assets.hurtStart[assets.animStart[anim] + frame + 1];
        }
        boxes = new byte[(end - start) * 4];
        System.arraycopy(assets.hurtBoxData, start * 4, boxes, 0, boxes.length);
        return boxes;
    }

    public final byte[] getAttackBoxes() {
        return readAttackBoxes(animIndex, frameIndex);
    }

    public final byte[] getHurtBoxes() {
        return readHurtBoxes(animIndex, frameIndex);
    }

    /**
     * Uses the same range rules as readHurtBoxes, applied to attackStart and attackBoxData.
     */
    public final byte[] readAttackBoxes(int anim, int frame) {
        int end = 0, start = 0;
        byte[] boxes;

        start = assets.attackStart[assets.animStart[anim] + frame];
        if (isLastFrameOf(anim, frame)) {
            if (isLastSequence(anim)) {
                end = assets.attackBoxData.length / 4;
            } else {
                end = assets.attackStart[assets.animStart[anim + 1]];
            }
        } else {
            end = assets.attackStart[assets.animStart[anim] + frame + 1];
        }
        boxes = new byte[(end - start) * 4];
        System.arraycopy(assets.attackBoxData, start * 4, boxes, 0, boxes.length);
        return boxes;
    }

    public final boolean isLastSequence(int anim) {
        return (anim == assets.animCount - 1);
    }

    /**
     * Checked only on held frames. It requires the predicted nextY to be at or below groundY, with
     * y increasing downward as posY adds velY.
     */
    private boolean reachedGround() {
        return (nextY >= groundY) && (frameTimer == 0);
    }

    private boolean isSolid(int anim) {
        return assets.solidAnims[anim];
    }

    private boolean isHeldFrame() {
        return isSolid(animIndex) && (frameTimer == 0);
    }

    /**
     * True at the top of a rise: velocity is still upward now but will be zero or downward on the
     * next tick.
     */
    private boolean isRiseEnding() {
        return (nextVelY >= 0) && (velY < 0);
    }

    /**
     * Adds to low the absolute value of the next shared GameCanvas random int modulo high. For
     * example, randomRange(5, 10) with an absolute value of 37 gives 5 + 7 = 12.
     */
    public final int randomRange(int low, int high) {
        return low + (Math.abs(GameCanvas.random.nextInt()) % high);
    }

    /**
     * Each rectangle is given by its two corners. The comparisons are strict, so rectangles that
     * only share an edge do not overlap.
     */
    public final boolean rectsOverlap(int x1, int y1, int x2, int y2, int tx1, int ty1, int tx2, int ty2) {
        return (tx1 < x2) && (ty1 < y2) && (tx2 > x1) && (ty2 > y1);
    }

    /**
     * Tests the point (posX + dx, posY + dy) against each visible enemy of kind 5 whose animIndex
     * is 0. The area spans 20 either side of that enemy's posX, and from 32 above its posY down to
     * posY inclusive. The loop stops at the first match.
     */
    public final boolean isStoneAt(int dx, int dy) {
        int c = 0;
        boolean found = false;
        for (c = 0; c < GameCanvas.enemies.length; c++) {
            if (GameCanvas.enemies[c].visible && visible) {
                if (GameCanvas.enemies[c].kind == 5) {
                    if (((posX + dx) > (GameCanvas.enemies[c].posX - 20) && (posX + dx) < (GameCanvas.enemies[c].posX + 20) && (posY + dy) > (GameCanvas.enemies[c].posY - 32) && ((posY + dy) <= GameCanvas.enemies[c].posY)) && GameCanvas.enemies[c].animIndex == 0) {
                        found = true;
                        break;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Compares hurt boxes with hurt boxes, shifting this sprite's boxes by offx and offy. This
     * tests whether a move by that offset would overlap s. Every pair is checked, and any overlap
     * gives true.
     */
    public final boolean hitsSpriteAt(Sprite s, int offx, int offy) {
        boolean hit = false;
        int stot = 0, ttot = 0;
        int s1 = 0, t1 = 0;
        byte[] sb, tb;
        int[] box;

        if (s.visible && visible) {
            sb = s.getHurtBoxes();
            tb = getHurtBoxes();
            stot = sb.length;
            ttot = tb.length;
            for (s1 = 0; s1 < stot; s1 += 4) {
                box = new int[]{s.posX + sb[s1 + 0], s.posY + sb[s1 + 1], s.posX + sb[s1 + 0] + sb[s1 + 2], s.posY + sb[s1 + 1] + sb[s1 + 3]};
                for (t1 = 0; t1 < ttot; t1 += 4) {

                    if (rectsOverlap(box[0], box[1], box[2], box[3], posX + tb[t1 + 0] + offx, posY + tb[t1 + 1] + offy, posX + tb[t1 + 0] + offx + tb[t1 + 2], posY + tb[t1 + 1] + offy + tb[t1 + 3])) {

                        hit = true;
                    }
                }
            }
        }
        return hit;
    }

    /**
     * Compares this sprite's attack boxes with the hurt boxes of s. On overlap it may also record
     * a contact point on s, as described below.
     */
    public final boolean hitsSprite(Sprite s) {
        boolean hit = false;
        int stot = 0, ttot = 0;
        int s1 = 0, t1 = 0;
        byte[] sb, tb;
        int[] box;

        if (s.visible && visible) {
            sb = s.getHurtBoxes();
            tb = getAttackBoxes();
            stot = sb.length;
            ttot = tb.length;
            for (s1 = 0; s1 < stot; s1 += 4) {
                box = new int[]{s.posX + sb[s1 + 0], s.posY + sb[s1 + 1], s.posX + sb[s1 + 0] + sb[s1 + 2], s.posY + sb[s1 + 1] + sb[s1 + 3]};
                for (t1 = 0; t1 < ttot; t1 += 4) {

                    if (rectsOverlap(box[0], box[1], box[2], box[3], posX + tb[t1 + 0], posY + tb[t1 + 1], posX + tb[t1 + 0] + tb[t1 + 2], posY + tb[t1 + 1] + tb[t1 + 3])) {

                        hit = true;
                        // Records only the first contact point, in screen coordinates, while both
                        // hitX and hitY are 0. A hit at screen position 0,0 looks unrecorded.
                        if (s.hitX == 0 && s.hitY == 0) {
                            s.hitX = posX + tb[t1 + 0] - GameCanvas.cameraX;
                            s.hitY = posY + tb[t1 + 1] - GameCanvas.cameraY;
                        }
                    }
                }
            }
        }
        return hit;
    }

    /**
     * Tiles are 16 pixels, and indices are clamped to the map, so points off the map read edge
     * tiles. For example, posX 40 with dx 0 gives column 2. When the probe is level and the sprite
     * has no vertical speed or acceleration, only values above 1 count; otherwise any nonzero
     * value counts.
     */
    public final boolean isOnSolidTile(int dx, int dy) {
        int row = 0;
        int col = 0;
        if (!visible) {
            return false;
        }
        col = (posX + dx) / 16;
        row = (posY + dy) / 16;
        row = (row < 0) ? 0 : row;
        row = (row > GameCanvas.mapRows - 1) ? GameCanvas.mapRows - 1 : row;
        col = (col < 0) ? 0 : col;
        col = (col > GameCanvas.mapCols - 1) ? GameCanvas.mapCols - 1 : col;
        if ((dy == 0 && velY == 0 && accY == 0)) {
            if (GameCanvas.collisionLayer[row][col] > 1) {
                return true;
            }
        } else {
            if (GameCanvas.collisionLayer[row][col] != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * moveSubpixel uses subX and subY as per-tick steps and subVelX and subVelY as their per-tick
     * change, in the same pattern as updatePhysics.
     */
    public int subX = 0;
    public int subY = 0;
    public int subVelX = 0;
    public int subVelY = 0;
    public int reserveX = 0;
    public int reserveY = 0;

    public final void moveSubpixel() {
        // The shift by one rounds toward negative infinity, so -3 >> 1 is -2, whereas -3 / 2 in
        // updatePhysics is -1.
        posX += subX + (subVelX >> 1);
        posY += subY + (subVelY >> 1);
        subX += subVelX;
        subY += subVelY;
    }

    /**
     * The arguments are stored without changing posX or posY; motion happens only in moveSubpixel.
     */
    public final void setSubVelocity(int sx, int sy, int vx, int vy) {
        subX = sx;
        subY = sy;
        subVelX = vx;
        subVelY = vy;
    }

    public final void resetSubpixel() {
        subX = 0;
        subY = 0;
        subVelX = 0;
        subVelY = 0;
    }

    public boolean wasHit = false;
    public boolean hitFlash = false;
    public int hitTarget = 100;
    /**
     * Written only by hitsSprite while both are 0, and nothing in this class clears them. A caller
     * must reset both to 0 before a new contact point can be recorded.
     */
    public int hitX = 0;
    public int hitY = 0;
}
