/*
 * Plays the hero through level 5 with MIDP number-pad key codes, 48 to 57 for 0 to 9, and checks
 * position, animation index, facing, energy and screen state on the live GameCanvas. start enters
 * the level and stands the hero on a chosen floor column, so positions below are multiples of 16
 * on floor y 239. Single presses go through Phone.press, which waits until the game takes the key;
 * keys held over several frames use keyPressed and keyReleased directly.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The hero's moves on level 5, played with the keys. */
public class PlayTest {

    /**
     * Column col gives x col * 16; two frames let the hero settle before a test reads its
     * position.
     */
    static Player2 start(int col) {
        Player2 hero = Phone.enterLevel(5);
        Phone.stand(hero, col);
        Phone.frames(2);
        return hero;
    }

    @Test
    public void walkRunAndStop() {
        Player2 hero = start(2);
        int x = hero.posX;
        // Holding 6 for four frames walks right in animation 4.
        canvasHold(54, 4);
        assertEquals("walking", 4, hero.animIndex);
        assertTrue(hero.posX > x);
        Phone.canvas.keyReleased(54);
        Phone.frames(2);
        assertEquals("stops on release", 0, hero.animIndex);
        // The key was released only two frames earlier, so this second press falls inside the 300
        // ms window and runs instead of walking.
        Phone.canvas.keyPressed(54);
        Phone.frames(3);
        assertEquals("a second press within 300 ms runs", 6, hero.animIndex);
        Phone.canvas.keyReleased(54);
    }

    /**
     * Leaves the key down; the caller must release it.
     */
    static void canvasHold(int key, int frameCount) {
        Phone.canvas.keyPressed(key);
        Phone.frames(frameCount);
    }

    @Test
    public void turnSlidesTheCameraInSteps() {
        Player2 hero = start(18);
        // Snaps the camera to the hero first so the slide is measured from a known start.
        hero.updateCamera();
        int camera = GameCanvas.cameraX;
        Phone.tap(52);
        assertEquals(1, hero.facing);
        Phone.waitFor("the slide ends", () -> !hero.sliding);
        // Turning left with 4 slides the camera 88 pixels left over several frames while the hero
        // stays at x 288.
        assertEquals("half a screen", camera - 88, GameCanvas.cameraX);
        assertEquals(18 * 16, hero.posX);
    }

    @Test
    public void jumpRisesAndLands() {
        Player2 hero = start(2);
        int y = hero.posY;
        // A tap of 2 must rise more than 20 pixels and land back on the same floor y.
        Phone.tap(50);
        Phone.waitFor("the hero in the air", () -> hero.posY < y - 20);
        Phone.waitFor("the landing", () -> hero.animIndex == 0);
        assertEquals(y, hero.posY);
    }

    @Test
    public void diagonalJumpsMoveSideways() {
        Player2 hero = start(16);
        int x = hero.posX;
        // 3 jumps right and lands in pose 0 at least 30 pixels further; 1 turns left first and
        // lands in 1, the standing pose facing left.
        Phone.press(51);
        Phone.waitFor("the landing", () -> hero.animIndex == 0);
        assertTrue(hero.posX + " after a jump from " + x, hero.posX >= x + 30);
        int back = hero.posX;
        Phone.press(49);
        assertEquals("turns left first", 1, hero.facing);
        Phone.waitFor("the landing", () -> hero.animIndex == 1);
        assertTrue(hero.posX + " after a jump from " + back, hero.posX <= back - 30);
    }

    @Test
    public void key1TurnsAndJumpsStraightUpBesideAWallOnTheLeft() {
        Player2 hero = start(16);
        // Marks the cell just left of column 16 on the row holding the hero's feet (y 239 is in
        // row 14), so the jump from 1 goes straight up and x stays 256.
        GameCanvas.collisionLayer[14][15] = 2;
        Phone.press(49);
        assertEquals(1, hero.facing);
        Phone.waitFor("the landing", () -> hero.animIndex == 1);
        assertEquals("no drift into the wall", 16 * 16, hero.posX);
    }

    @Test
    public void key0DropsThroughTheFloor() {
        Player2 hero = start(2);
        // y 207 is the bottom pixel of row 12; three frames confirm the hero stays on that
        // platform before 0 drops it to 239.
        hero.setPosition(4 * 16, 13 * 16 - 1);
        Phone.frames(3);
        assertEquals("standing on the platform", 13 * 16 - 1, hero.posY);
        Phone.tap(48);
        Phone.waitFor("the hero on the ground floor", () -> hero.posY == 15 * 16 - 1 && hero.animIndex == 0);
    }

    @Test
    public void keys8And5AttackAloneOrTwice() {
        Player2 hero = start(2);
        Phone.press(56);
        // A lone 8 waits for a possible second key, so nothing plays yet; after 300 ms it attacks
        // with 12 to 16.
        assertEquals("the first key only waits", 0, hero.animIndex);
        Phone.waitFor("8 attacks after 300 ms", () -> hero.animIndex >= 12 && hero.animIndex <= 16);
        Phone.waitFor("standing", () -> hero.animIndex == 0);
        Phone.press(53);
        Phone.waitFor("5 attacks after 300 ms", () -> hero.animIndex == 20);
        Phone.waitFor("standing", () -> hero.animIndex == 0);
        // Two quick 5 presses attack without the wait, in 20 or 22.
        Phone.press(53);
        Phone.press(53);
        assertTrue("5 twice attacks at once", hero.animIndex == 20 || hero.animIndex == 22);
    }

    @Test
    public void specialsCostEnergyAndBringTheOpponent() {
        Player2 hero = start(2);
        // Each row is three keys and the special animation they start; from 20 energy each costs
        // 15, leaving 5, and shows the opponent.
        int[][] combos = {{53, 56, 53, 26}, {53, 56, 56, 24}, {56, 53, 53, 28}, {56, 53, 56, 30}};
        for (int[] c : combos) {
            hero.energy = 20;
            Phone.press(c[0]);
            Phone.press(c[1]);
            Phone.press(c[2]);
            assertEquals(c[3], hero.animIndex);
            assertEquals(5, hero.energy);
            assertTrue(hero.opponent.visible);
            // Waits out recovery so the next combo is not pressed during it.
            Phone.waitFor("keys come back", () -> !hero.inRecovery);
        }
        // At 10 energy, below the 15 a special costs, the same keys start nothing and spend
        // nothing.
        hero.energy = 10;
        Phone.press(53);
        Phone.press(56);
        Phone.press(53);
        assertEquals("no special below 15 energy", 0, hero.animIndex);
        assertEquals(10, hero.energy);
    }

    @Test
    public void key7SummonsThePartnerThenMakesItAttack() {
        Player2 hero = start(2);
        // 7 summons only at full energy, which it then empties; the partner lands at the hero's y
        // in animation 3, and a further 7 starts its attack 15.
        Phone.tap(55);
        assertFalse("needs full energy", hero.partner.visible);
        hero.energy = hero.maxEnergy;
        Phone.tap(55);
        assertTrue(hero.partner.visible);
        assertEquals(0, hero.energy);
        Phone.waitFor("the partner lands", () -> hero.partner.animIndex == 3);
        assertEquals(hero.posY, hero.partner.posY);
        Phone.tap(55);
        assertEquals(15, hero.partner.animIndex);
        int health = hero.health;
        Phone.waitFor("the partner's attack ends", () -> hero.partner.animIndex == 3);
        assertEquals("the partner never hurts the hero", health, hero.health);
    }

    @Test
    public void storyTriggerShowsOnceAnd5AdvancesIt() {
        // Walking right from column 5 reaches the story trigger.
        Player2 hero = start(5);
        Phone.canvas.keyPressed(54);
        Phone.waitFor("the story", () -> hero.storyActive);
        Phone.canvas.keyReleased(54);
        assertTrue(GameCanvas.storyVisible);
        Phone.tap(56);
        assertTrue("only 5 advances it", hero.storyActive);
        Phone.tap(53);
        Phone.waitFor("the story ends", () -> !GameCanvas.storyVisible);
        assertFalse(hero.storyActive);
        // Back at column 5, walking the same way for 12 frames must not show the story again on
        // this map load.
        Phone.stand(hero, 5);
        Phone.canvas.keyPressed(54);
        Phone.frames(12);
        Phone.canvas.keyReleased(54);
        assertFalse("once per map load", GameCanvas.storyVisible);
    }

    @Test
    public void healthZeroEndsTheGame() {
        Player2 hero = start(2);
        // The first decoration hurts for 5, so from 5 health one touch reaches 0, game over state
        // 16, then the menu with level reset to 1.
        Enemy hurting = (Enemy) GameCanvas.decorations.elementAt(0);
        hero.health = 5;
        hero.setPosition(hurting.posX, hurting.posY);
        Phone.waitFor("the game over screen", () -> GameCanvas.screenState == 16);
        assertEquals(0, hero.health);
        Phone.waitFor("the main menu", () -> GameCanvas.screenState == 4);
        assertEquals(1, GameCanvas.level);
    }

    @Test
    public void fallingBelowTheMapEndsTheGame() {
        // From column 38, walking right falls below mapPixelHeight, which ends the game with
        // health 0.
        Player2 hero = start(38);
        Phone.canvas.keyPressed(54);
        Phone.waitFor("the fall", () -> hero.posY > GameCanvas.mapPixelHeight);
        Phone.canvas.keyReleased(54);
        Phone.waitFor("the game over screen", () -> GameCanvas.screenState == 16);
        assertEquals(0, hero.health);
    }

    @Test
    public void hideStopsTheLoopAndShowRestartsIt() {
        Player2 hero = start(2);
        // hideNotify stops the loop and drops the music at once; the key pressed while hidden is
        // still down when showNotify restarts the loop, so the hero walks again.
        Phone.canvas.hideNotify();
        assertFalse(GameCanvas.running);
        assertEquals(null, Phone.canvas.music);
        Phone.canvas.keyPressed(54);
        Phone.frames(2);
        // Two frames first let any frame under way finish before x is taken.
        int x = hero.posX;
        Phone.frames(4);
        assertEquals("hidden, nothing moves", x, hero.posX);
        Phone.canvas.showNotify();
        assertTrue(GameCanvas.running);
        Phone.waitFor("the hero walks again", () -> hero.posX > x);
        Phone.canvas.keyReleased(54);
    }
}
