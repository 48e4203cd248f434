import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: starts GameMIDlet once per JVM the way MicroEmulator's headless launcher does, then
 * drives the canvas with key events and reads the game's state from GameCanvas. The game thread
 * keeps running at its own 80 ms frame rate throughout.
 */
final class Phone {
    static GameCanvas canvas;
    /** The screens seen, in order, from the start until the title. */
    static String startScreens = "";

    interface Check {
        boolean ok();
    }

    static synchronized GameCanvas start() {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Thread t = new Thread(() -> Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMIDlet"}));
            t.setDaemon(true);
            t.start();
            waitFor("GameMIDlet shows its canvas", 30000, () -> GameMIDlet.instance != null
                    && Display.getDisplay(GameMIDlet.instance).getCurrent() instanceof GameCanvas);
            canvas = (GameCanvas) Display.getDisplay(GameMIDlet.instance).getCurrent();
            int last = 0;
            long end = System.currentTimeMillis() + 20000;
            while (last < 3 && System.currentTimeMillis() < end) {
                if (GameCanvas.screenState != last) {
                    last = GameCanvas.screenState;
                    startScreens += " " + last;
                }
                sleep(2);
            }
        }
        return canvas;
    }

    static void waitFor(String what, long ms, Check check) {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            assertTrue("timed out waiting until " + what + " (screenState " + GameCanvas.screenState + ")",
                    System.currentTimeMillis() < end);
            sleep(5);
        }
    }

    static void waitFor(String what, Check check) {
        waitFor(what, 15000, check);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets n frames of 80 ms pass. */
    static void frames(int n) {
        sleep(n * 80L + 20);
    }

    /** Presses and releases a key, holding it for two frames so the play handler sees it. */
    static void tap(int key) {
        hold(key, 2);
    }

    static void hold(int key, int frameCount) {
        canvas.keyPressed(key);
        frames(frameCount);
        canvas.keyReleased(key);
    }

    /** Presses a key and waits until the game has taken it. */
    static void press(int key) {
        canvas.keyPressed(key);
        waitFor("key " + key + " is taken", () -> GameCanvas.keyCode == 0 || GameCanvas.heldKey == 0);
        canvas.keyReleased(key);
    }

    /** Brings the game to the main menu from any screen, with the menu on its first item. */
    static void toMenu() {
        start();
        long end = System.currentTimeMillis() + 60000;
        while (GameCanvas.screenState != 4 || GameCanvas.messageVisible) {
            assertTrue("no way back to the main menu from " + GameCanvas.screenState, System.currentTimeMillis() < end);
            switch (GameCanvas.screenState) {
                case 3:
                    tap(53);
                    break;
                case 7:
                case 8:
                    tap(-7);
                    break;
                case 9:
                    if (GameCanvas.menuIndex != 4) {
                        tap(-1);
                    } else {
                        tap(53);
                    }
                    break;
                case 10:
                    if (GameCanvas.player.inRecovery || GameCanvas.player.animIndex >= 32) {
                        frames(1);
                    } else {
                        tap(-6);
                    }
                    break;
                case 11:
                    tap(-6);
                    break;
                case 13:
                    tap(53);
                    break;
                default:
                    frames(1);
                    break;
            }
        }
        while (GameCanvas.menuIndex != 0) {
            tap(-1);
        }
    }

    /** Starts level n from the main menu's new game item and plays through its opening. */
    static Player2 enterLevel(int n) {
        toMenu();
        // a fresh hero, as after quitting from the pause menu
        GameCanvas.player = null;
        GameCanvas.level = n;
        tap(53);
        waitFor("level " + n + " loads", () -> GameCanvas.screenState != 4 && GameCanvas.screenState != 5);
        return play();
    }

    /** Skips the intro and turns dialog pages until play (state 10) runs. */
    static Player2 play() {
        long end = System.currentTimeMillis() + 60000;
        while (GameCanvas.screenState != 10) {
            assertTrue("play does not start from " + GameCanvas.screenState, System.currentTimeMillis() < end);
            if (GameCanvas.screenState == 11) {
                tap(-6);
            } else if (GameCanvas.screenState == 13) {
                tap(53);
            } else {
                frames(1);
            }
        }
        frames(2);
        return GameCanvas.player;
    }

    /** Puts sprite s at map column col, standing on the floor row of the test maps. */
    static void stand(Sprite s, int col) {
        s.setPosition(col * 16, 15 * 16 - 1);
    }
}
