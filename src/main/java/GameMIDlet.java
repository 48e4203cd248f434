import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 游戏入口：创建唯一的GameCanvas并显示，退出时结束MIDlet
public final class GameMIDlet extends MIDlet {
   public static GameMIDlet instance = null;
   private GameCanvas canvas = null;

   public GameMIDlet() {
      instance = this;
   }
   // A second startApp after pauseApp shows the canvas made by the first one.
   protected void startApp() {
      if (this.canvas == null) {
         this.canvas = new GameCanvas();
      }

      Display.getDisplay(this).setCurrent(this.canvas);
   }
   protected void pauseApp() {
   }
   protected void destroyApp(boolean unconditional) {
   }
   // Called by the game thread once state 99 ends the loop.
   public final void quit() {
      this.destroyApp(true);
      this.notifyDestroyed();
   }
}
