/*
 * Walks the level route by standing on exits and pressing 9, then checks which level starts, where
 * the hero reappears and whether an opening dialog showed; it also checks the level-3 countdown.
 * leave does the stepping for each move and records dialogs in dialogSeen.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Exits, the level route, the level-3 clock and the credits. */
public class RouteTest {
    /**
     * Reset by each leave call and set when a dialog for the arriving level waits for a key.
     */
    static boolean dialogSeen;

    /** Stands on the exit at col, presses 9 and plays on until level next runs. */
    static Player2 leave(int col, int next) {
        Phone.stand(GameCanvas.player, col);
        Phone.frames(2);
        assertTrue("on an exit", GameCanvas.player.onExit);
        dialogSeen = false;
        // One 60-second deadline spans both loops: the 9 taps and the run-up to play on the next
        // level.
        long end = System.currentTimeMillis() + 60000;
        while (GameCanvas.screenState == 10 && GameCanvas.level != next) {
            assertTrue("the exit is not taken", System.currentTimeMillis() < end);
            Phone.tap(57);
        }
        while (GameCanvas.level != next || GameCanvas.screenState != 10) {
            assertTrue("level " + next + " does not start", System.currentTimeMillis() < end);
            if (GameCanvas.screenState == 13) {
                Phone.frames(2);
                if (GameCanvas.screenState == 13) {
                    // still there: a dialog shows rather than being skipped
                    dialogSeen |= GameCanvas.level == next;
                    Phone.tap(53);
                }
            } else {
                Phone.frames(1);
            }
        }
        return GameCanvas.player;
    }

    @Test
    public void exitsFollowTheRouteThroughTheCreditsToTheMenu() {
        Phone.enterLevel(1);
        leave(30, 2);
        assertTrue(dialogSeen);
        // Level 2's exit leads back to level 1 at column 30, x 480, without the opening dialog.
        Player2 hero = leave(26, 1);
        assertEquals("back at the checkpoint of exit 71", 30 * 16, hero.posX);
        assertFalse("no opening dialog at a checkpoint", dialogSeen);
        leave(36, 3);
        leave(36, 5);
        leave(32, 4);
        hero = leave(26, 5);
        assertEquals("back at the checkpoint of exit 74", 32 * 16, hero.posX);
        leave(37, 6);
        // On level 6, column 26 leads to the credits: 9 while in play, 5 on any other screen,
        // until state 17.
        Phone.stand(hero, 26);
        Phone.frames(2);
        long end = System.currentTimeMillis() + 60000;
        while (GameCanvas.screenState != 17) {
            assertTrue("no credits", System.currentTimeMillis() < end);
            Phone.tap(GameCanvas.screenState == 10 ? 57 : 53);
        }
        Phone.waitFor("the main menu", 30000, () -> GameCanvas.screenState == 4);
        assertEquals(1, GameCanvas.level);
    }

    @Test
    public void level3ClockRunsStopsWhilePausedAndEndsTheGame() {
        Phone.enterLevel(3);
        assertTrue(GameCanvas.timerRunning);
        Phone.frames(3);
        int left = GameCanvas.timeLeft;
        // Level 3 starts from 180000 ms; three frames in, less than 10 seconds may have passed.
        assertTrue(left < 180000 && left > 170000);
        Phone.tap(-6);
        int paused = GameCanvas.timeLeft;
        Phone.frames(10);
        assertEquals("stopped while paused", paused, GameCanvas.timeLeft);
        Phone.tap(-7);
        Phone.frames(5);
        // Five frames after resuming take about 420 ms, well under the 1000 allowed.
        assertTrue(GameCanvas.timeLeft < paused && GameCanvas.timeLeft > paused - 1000);
        // 1500 ms left runs out within the wait and ends in game over.
        GameCanvas.timeLeft = 1500;
        Phone.waitFor("the game over screen", () -> GameCanvas.screenState == 16);
        Phone.waitFor("the main menu", () -> GameCanvas.screenState == 4);
    }
}
