/*
 * Walks the menus around play with key taps and reads GameCanvas state: menuIndex, screenState,
 * dialogLine, scrollOffset, soundOn and the saved message. From the main menu, state 4, the tests
 * reach the intro 11, dialogs 13, help 7, sound 8, pause 9 and play 10, and check where each one
 * returns.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The menus and screens around play, driven by keys as a player would. */
public class ScreensTest {

    @Test
    public void mainMenuMovesAndWraps() {
        // From item 0, -1 and 2 step up and wrap to the last item 4; -2 and 8 step down and wrap
        // to 0.
        Phone.toMenu();
        Phone.tap(-1);
        assertEquals(4, GameCanvas.menuIndex);
        Phone.tap(56);
        assertEquals(0, GameCanvas.menuIndex);
        Phone.tap(-2);
        assertEquals(1, GameCanvas.menuIndex);
        Phone.tap(50);
        assertEquals(0, GameCanvas.menuIndex);
    }

    @Test
    public void newGameReachesPlayOnLevel1ThroughIntroAndDialog() {
        Phone.toMenu();
        Phone.tap(53);
        // The intro holds until -6 is pressed; three idle frames show that it does not end by
        // itself.
        Phone.waitFor("the intro scroll", 10000, () -> GameCanvas.screenState == 11);
        Phone.frames(3);
        assertEquals("the intro waits for its key", 11, GameCanvas.screenState);
        Phone.tap(-6);
        Phone.waitFor("the opening dialog", 30000, () -> GameCanvas.screenState == 13);
        Player2 hero = Phone.play();
        assertEquals(1, GameCanvas.level);
        assertNotNull(GameCanvas.enemies);
        assertTrue(hero.visible);
        assertEquals(150, hero.health);
        // A new hero has 150 health and stands at x 16, column 1 of the map.
        assertEquals("hero starts on the marker", 16, hero.posX);
    }

    @Test
    public void dialogPagesTurnOnAnyKey() {
        Phone.toMenu();
        // Level 6 is set before new game so its opening dialog appears; 4 turns a page and -7
        // leaves for play.
        GameCanvas.level = 6;
        Phone.tap(53);
        Phone.waitFor("the opening dialog", 20000, () -> GameCanvas.screenState == 13);
        Phone.frames(2);
        assertEquals(0, GameCanvas.dialogLine);
        Phone.tap(52);
        assertEquals(1, GameCanvas.dialogLine);
        Phone.tap(-7);
        assertEquals(10, GameCanvas.screenState);
    }

    @Test
    public void helpOpensScrollsAndReturns() {
        Phone.toMenu();
        // Three downs reach item 3, which opens help in state 7.
        Phone.tap(-2);
        Phone.tap(-2);
        Phone.tap(-2);
        Phone.tap(53);
        assertEquals(7, GameCanvas.screenState);
        // the wrap depends on the font: without a CJK one the help may fit on one screen
        int lowest = Math.min(0, 5 - GameCanvas.textLineCount);
        for (int i = 0; i <= -lowest; i++) {
            Phone.tap(-2);
        }
        assertEquals("down stops at the last line", lowest, GameCanvas.scrollOffset);
        for (int i = 0; i <= -lowest; i++) {
            Phone.tap(50);
        }
        assertEquals("no scrolling above the top", 0, GameCanvas.scrollOffset);
        Phone.tap(-7);
        assertEquals(4, GameCanvas.screenState);
    }

    @Test
    public void soundTurnsOffAndOn() {
        Phone.toMenu();
        // Item 2 opens the sound screen; 6 turns sound off and -3 turns it back on.
        Phone.tap(-2);
        Phone.tap(-2);
        Phone.tap(53);
        assertEquals(8, GameCanvas.screenState);
        Phone.tap(54);
        assertFalse(GameCanvas.soundOn);
        Phone.tap(-3);
        assertTrue(GameCanvas.soundOn);
        Phone.tap(-7);
        assertEquals(4, GameCanvas.screenState);
    }

    @Test
    public void pauseMenuResumesAndQuitsToTheMenu() {
        Player2 hero = Phone.enterLevel(5);
        Phone.tap(-6);
        assertEquals(9, GameCanvas.screenState);
        assertTrue(GameCanvas.paused);
        Phone.tap(-7);
        assertEquals(10, GameCanvas.screenState);
        assertFalse(GameCanvas.paused);
        Phone.tap(-6);
        // -1 from the pause menu's first item wraps to its last, quit, which returns to the menu
        // with level 1 and no player.
        Phone.tap(-1);
        Phone.tap(53);
        Phone.waitFor("quitting reaches the main menu", () -> GameCanvas.screenState == 4);
        assertEquals(1, GameCanvas.level);
        assertEquals(null, GameCanvas.player);
        assertFalse(hero == GameCanvas.player);
    }

    @Test
    public void saveThenContinueRestoresLevelAndPosition() {
        Player2 hero = Phone.enterLevel(5);
        hero.setPosition(100, hero.posY);
        Phone.frames(2);
        int x = hero.posX;
        Phone.tap(-6);
        // Item 1 of the pause menu saves and shows texts[9]; three more downs then reach quit.
        Phone.tap(-2);
        Phone.tap(53);
        assertEquals("saved", GameCanvas.texts[9], GameCanvas.message);
        Phone.waitFor("the message ends", () -> !GameCanvas.messageVisible);
        Phone.tap(-2);
        Phone.tap(-2);
        Phone.tap(-2);
        Phone.tap(53);
        Phone.waitFor("quitting reaches the main menu", () -> GameCanvas.screenState == 4);
        // Item 1 of the main menu continues from the save, restoring level 5, x and health.
        Phone.tap(-2);
        Phone.tap(53);
        Player2 loaded = Phone.play();
        assertEquals(5, GameCanvas.level);
        assertEquals(x, loaded.posX);
        assertEquals(hero.health, loaded.health);
    }
}
