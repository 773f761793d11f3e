/*
 * MIDlet entry point: the first start creates the game canvas, shows it and runs it on its own
 * thread, while pause and destroy report back to the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftSCDA extends MIDlet {
  public static GloftSCDA instance;
  public static GameScreen canvas;
  public static long seed = 1161981756646125696L;

  public GloftSCDA() {
   instance = this;
   seed+=1;
  }

  public final void startApp() {
    // startApp is called again after each resume, so the null check keeps a single canvas and
    // thread.
    if (canvas == null) {
	    canvas = new GameScreen();
	    Display.getDisplay(this).setCurrent(canvas);
	    new Thread(canvas).start();
    }
  }
  
  public final void pauseApp() {
    notifyPaused();
  }

  public final void destroyApp(boolean unconditional) {
    Display.getDisplay(this).setCurrent(null);
    notifyDestroyed();
    // Clearing the field lets a later startApp build a fresh canvas.
    canvas = null;
  }
    
}
