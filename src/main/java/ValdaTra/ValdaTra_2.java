package ValdaTra;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ValdaTra_2 extends MIDlet implements CommandListener {
  private Display display = Display.getDisplay(this);
  private TankCanvas game;
  private GameLoop loop;
  
  public void reset() throws MIDletStateChangeException {
  }
  
  public void startApp() throws MIDletStateChangeException {
    // On a resume after pauseApp the canvas and its loop are still running, so the canvas is only shown again.
    if (game != null) {
      game.showCanvas();
      return;
    }
    // The canvas is shown before the loop starts, because the loop repaints it on every tick.
    game=new TankCanvas(display);
    game.showCanvas();
    loop=new GameLoop(this.game,this);
    loop.start();
  }
  
  public void pauseApp() {
    // empty
  }
  
  public void destroyApp(boolean unconditional) {
      display.setCurrent(null); // removes the Canvas
      game.onHide();
  }
  
  public void exit() {
    // notifyDestroyed does not call destroyApp, so the canvas is released here first.
    destroyApp(true);
    notifyDestroyed();
  }
  
  public void commandAction(Command command, Displayable displayable) {
  }
}
