import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Exit ends the game, so it has a JVM of its own. */
public class ExitTest {
    @Test
    public void exitFromTheMainMenuEndsTheLoopAndTheMidlet() {
        Phone.toMenu();
        Phone.tap(-1);
        assertEquals(4, GameCanvas.menuIndex);
        Phone.canvas.keyPressed(53);
        Phone.waitFor("the game thread ends after quit", () -> !GameCanvas.gameThread.isAlive());
        assertEquals(99, GameCanvas.screenState);
    }
}
