/*
 * Serves as the application entry point: it shows the game canvas and starts its frame thread on
 * start, stops that thread on pause or destroy, and exit stops it before telling the platform it
 * is done.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class CMIDlet extends MIDlet {
  private IceAgeSkaterGame gameScreen = new IceAgeSkaterGame(this);

  public void startApp() {
    Display.getDisplay(this).setCurrent(gameScreen);
    gameScreen.startThread();
  }

  public void pauseApp() {
    gameScreen.stopThread();
  }

  public void destroyApp(boolean unconditional) {
    gameScreen.stopThread();
  }

  public void exit() {
    destroyApp(false);
    notifyDestroyed();
  }
}
