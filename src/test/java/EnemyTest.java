/*
 * Drives enemies, bosses and flyers against the hero with real key events on the running game,
 * then checks health, animation indices and screen states. Each test enters a level with
 * Phone.enterLevel and places the hero at a fixed distance from its target with setPosition. It
 * then either waits on a condition or attacks through attackUntil until a condition holds. enemy
 * finds targets in GameCanvas.enemies, the boss tests use GameCanvas.boss1 and boss2, and the
 * flyer test uses GameCanvas.decorations.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Monsters, bosses and flyers against the hero, in the running game. */
public class EnemyTest {

    /** The first enemy of the given kind on the level. */
    static Enemy enemy(int kind) {
        // A linear scan returns the first match; with none it throws AssertionError, so the test
        // fails here rather than on a null later.
        for (int i = 0; i < GameCanvas.enemies.length; i++) {
            if (GameCanvas.enemies[i].kind == kind) {
                return GameCanvas.enemies[i];
            }
        }
        throw new AssertionError("no enemy of kind " + kind);
    }

    /** Hits with two 8 presses, which attack at once, until the check holds. */
    static void attackUntil(String what, Phone.Check check) {
        // One 20-second deadline covers the whole attack loop and is checked before each round.
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            assertTrue("no " + what, System.currentTimeMillis() < end);
            // Presses only while animIndex is 0 or 1, the poses the hero lands in elsewhere, so no
            // new presses pile up while an attack or hit reaction plays; the condition is
            // rechecked after every frame.
            if (GameCanvas.player.animIndex <= 1) {
                Phone.press(56);
                Phone.press(56);
            }
            Phone.frames(1);
        }
    }

    @Test
    public void monsterAttackHurtsTheHero() {
        Player2 hero = Phone.enterLevel(5);
        Enemy dd = enemy(7);
        // 28 pixels left of the monster at the same height is close enough for its blow to land
        // without any key.
        hero.setPosition(dd.posX - 28, dd.posY);
        Phone.waitFor("the monster's blow", () -> hero.hurt);
        // A blow switches the hero to hit reaction 32 or 33 and takes health below the starting
        // 150.
        assertTrue(hero.animIndex == 32 || hero.animIndex == 33);
        assertTrue(hero.health < 150);
    }

    @Test
    public void stoneStaysStillAndBlocksTheHero() {
        Player2 hero = Phone.enterLevel(5);
        Enemy stone = enemy(5);
        int x = stone.posX;
        // Column 16 puts the hero at x 256 on the floor; holding 4 for 25 frames walks it left
        // into the stone, which must stop it 11 to 31 pixels right of the stone's x, with the
        // stone unmoved and nobody hurt.
        Phone.stand(hero, 16);
        Phone.canvas.keyPressed(52);
        Phone.frames(25);
        Phone.canvas.keyReleased(52);
        assertTrue("stopped beside the stone", hero.posX > x + 10 && hero.posX < x + 32);
        assertEquals(x, stone.posX);
        assertEquals(0, stone.animIndex);
        assertEquals(150, hero.health);
    }

    @Test
    public void heroHurtsAMonsterThenKillsIt() {
        Player2 hero = Phone.enterLevel(5);
        Enemy dd = enemy(7);
        hero.setPosition(dd.posX - 24, dd.posY);
        attackUntil("hit", () -> dd.health < 40);
        // The first hit takes 20 of the monster's 40 health, so a second hit kills it.
        assertEquals(20, dd.health);
        Phone.waitFor("the monster back on its feet", () -> dd.animIndex < 8);
        assertTrue(dd.visible);
        // The monster may have moved while down, so the hero is placed again and turned to face
        // right, toward it.
        hero.setPosition(dd.posX - 24, dd.posY);
        hero.facing = 0;
        attackUntil("kill", () -> dd.health == 0);
        assertTrue(dd.animIndex == 10 || dd.animIndex == 11);
        Phone.waitFor("the monster leaves play", () -> !dd.visible);
        // Two hits at 5 energy each give 10, so this relies on the hero entering the level with
        // none.
        assertEquals("5 energy a hit", 10, hero.energy);
    }

    @Test
    public void boss1HitVanishesThenBeatenEndsLevel4() {
        // Set before enterLevel so the level loads with it; the test later expects 3 once level 5
        // runs.
        GameCanvas.bossState = 4;
        Player2 hero = Phone.enterLevel(4);
        Enemy boss = GameCanvas.boss1;
        assertTrue(boss.visible);
        // Health is forced to 40 so the hit and kill below do not depend on the boss's own
        // starting value.
        boss.health = 40;
        boss.setPosition(hero.posX + 30, hero.posY);
        boss.play(0, boss.posY, 1);
        attackUntil("hit", () -> boss.health < 40);
        // After the hit boss1 goes to animation 4; it is then put back 30 pixels right of the hero
        // for the killing round.
        Phone.waitFor("boss1 goes away after the hit", () -> boss.animIndex == 4);
        boss.setPosition(hero.posX + 30, hero.posY);
        boss.play(0, boss.posY, 1);
        attackUntil("kill", () -> boss.health == 0);
        Phone.waitFor("the closing dialog", () -> GameCanvas.screenState == 13);
        assertFalse(boss.visible);
        // The || short-circuits: advance runs, turning a dialog page, only while level 5 has not
        // yet started outside state 15.
        Phone.waitFor("level 5", 30000, () -> GameCanvas.level == 5 && GameCanvas.screenState != 15 || advance());
        assertEquals(3, GameCanvas.bossState);
    }

    /** Turns dialog pages while waiting. */
    static boolean advance() {
        // Always returns false, so inside a waitFor condition it only taps 5 on a dialog page and
        // never ends the wait itself.
        if (GameCanvas.screenState == 13) {
            Phone.tap(53);
        }
        return false;
    }

    @Test
    public void boss2IsHurtThenDiesAndLevel6EndsInTheCredits() {
        Player2 hero = Phone.enterLevel(6);
        Enemy boss = GameCanvas.boss2;
        // Pausing with -6 and resuming with -7 must leave boss2 in animation 1.
        Phone.tap(-6);
        Phone.tap(-7);
        assertEquals("the pause keeps boss2's pose", 1, boss.animIndex);
        hero.setPosition(boss.posX - 34, boss.posY);
        attackUntil("hit", () -> boss.health < 180);
        // A hit throws boss2 into 16 or 17; once it stands again its health is cut to 10 so the
        // next hit kills.
        assertTrue(boss.animIndex == 16 || boss.animIndex == 17);
        Phone.waitFor("boss2 stands again", () -> boss.animIndex < 2);
        boss.health = 10;
        hero.setPosition(boss.posX - 34, boss.posY);
        // Facing 0 turns the hero right, toward the boss 34 pixels away.
        hero.facing = 0;
        attackUntil("kill", () -> boss.health == 0);
        Phone.waitFor("boss2 dies", () -> !boss.visible);
        // Beating boss2 ends level 6 in the credits, state 17, and then the menu with level reset
        // to 1.
        Phone.waitFor("the credits", 30000, () -> GameCanvas.screenState == 17 || advance());
        Phone.waitFor("the menu after the credits", 30000, () -> GameCanvas.screenState == 4);
        assertEquals(1, GameCanvas.level);
    }

    /** Level 6 with the hero caught in boss2's grab. */
    static Player2 grabbed() {
        Player2 hero = Phone.enterLevel(6);
        Enemy boss = GameCanvas.boss2;
        // 40 pixels left of boss2 is inside its grab; animation 34 is the hero held.
        hero.setPosition(boss.posX - 40, boss.posY);
        Phone.waitFor("the grab", () -> hero.animIndex == 34);
        return hero;
    }

    @Test
    public void boss2HoldIsBrokenByThePromptedKey() {
        Player2 hero = grabbed();
        // The grab itself costs 12 of the starting 150.
        assertEquals(150 - 12, hero.health);
        // A promptKey below 4 indexes the keys array, mapping the prompt to 2, 8, 6 or 4; the wait
        // also lets more than 5 hold ticks pass.
        Phone.waitFor("the prompt", () -> hero.holdTicks > 5 && hero.promptKey < 4);
        int[] keys = {50, 56, 54, 52};
        Phone.tap(keys[hero.promptKey]);
        assertTrue("free, not held or fainted", hero.animIndex < 32);
        assertFalse(hero.fainted);
        Phone.frames(5);
        assertTrue("no second grab at once", hero.animIndex != 34);
    }

    @Test
    public void boss2HoldWithoutTheKeyFaintsThenReleases() {
        Player2 hero = grabbed();
        // Without the prompted key the hero faints while still in 34, then is released to standing
        // 0 with fainted cleared.
        Phone.waitFor("the faint", () -> hero.fainted);
        assertEquals(34, hero.animIndex);
        Phone.waitFor("the release", () -> hero.animIndex == 0);
        assertFalse(hero.fainted);
    }

    @Test
    public void flyerFrom6HurtsAndFlyerFrom7HealsAfterFiveTouches() {
        Player2 hero = Phone.enterLevel(5);
        Enemy hurting = (Enemy) GameCanvas.decorations.elementAt(0);
        Enemy pickup = (Enemy) GameCanvas.decorations.elementAt(1);
        // The first decoration starts in animation 6 and hurts; the second starts in 8 and heals.
        assertEquals(6, hurting.animIndex);
        assertEquals(8, pickup.animIndex);
        hero.setPosition(hurting.posX, hurting.posY);
        Phone.waitFor("the flyer's hurt", () -> hero.animIndex == 32);
        // A touch costs 5 health and plays hit reaction 32.
        assertEquals(145, hero.health);
        Phone.waitFor("the hit reaction ends", () -> hero.animIndex == 0);
        hero.health = 100;
        hero.setPosition(pickup.posX, pickup.posY);
        // The pickup leaves decorations on contact, raising health from 100 to 110.
        Phone.waitFor("the pickup", () -> GameCanvas.decorations.size() == 1);
        assertEquals(110, hero.health);
    }
}
