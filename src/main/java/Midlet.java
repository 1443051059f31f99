import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet
{
  /**
   * Set by the constructor so other classes can reach the running MIDlet without holding a
   * reference.
   */
  static Midlet instance;
  static Game canvas;

  public Midlet() {
    instance = this;
  }

  public void startApp() {

    // startApp runs again after every resume; the null check keeps a second game thread from being
    // started.
    if (canvas == null)
    {
      canvas = Game.getInstance();
      Display.getDisplay(this).setCurrent(Game.canvas);
      Thread t = new Thread(canvas);
      t.start();
    }
  }

  public void pauseApp() {
    // Paused by the phone (a call, the emulator minimised): as when the canvas is hidden, the
    // game asks on return whether to go on.
    GameCanvas.exitPrompt = true;
    GameAudioUtil.stopMusic();
  }

  public void destroyApp(boolean unconditional) {
    Display.getDisplay(this).setCurrent(null);
    notifyDestroyed();
    // Cleared after notifyDestroyed so a later startApp would build a fresh game.
    canvas = null;
  }
}
