/*
 * Drives the game through Phone and checks GameCanvas's static state after start-up, after keys on
 * the title screen and after a main-menu choice.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest {
    @Test
    public void midletShowsTheCanvasAndItsThreadPaints() {
        Phone.start();
        assertEquals(" 1 2 3", Phone.startScreens);
    }

    @Test
    public void splashThenTitleThenKey5OpensTheMainMenu() {
        Phone.start();
        // Keys are pressed only if start-up stopped at state 3; -5 must leave it unchanged, then
        // 53, the MIDP code for key 5, moves on.
        if (GameCanvas.screenState == 3) {
            Phone.tap(-5);
            assertEquals("only 5 leaves the title", 3, GameCanvas.screenState);
            Phone.tap(53);
        }
        Phone.waitFor("the main menu", () -> GameCanvas.screenState == 4);
        assertEquals(1, GameCanvas.currentTrack);
    }

    @Test
    public void continueWithNoSaveShowsTheNoSaveMessage() {
        Phone.toMenu();
        Phone.tap(-2);
        Phone.tap(53);
        assertEquals(4, GameCanvas.screenState);
        // With no save, the screen stays at 4 and texts[11] becomes the message until it hides
        // itself.
        assertEquals(GameCanvas.texts[11], GameCanvas.message);
        Phone.waitFor("the message goes", () -> !GameCanvas.messageVisible);
    }
}
