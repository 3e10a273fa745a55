import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the suite's CMIDlet in headless MicroEmulator, with the suite's descriptor and a
 * record store in memory, then stops the game's frame thread and paints its frames itself,
 * pressing keys between them as MicroEmulator would.
 */
final class Phone {
  /**
   * '5' and the digit keys are sent as their char codes.
   */
  static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

  final CMIDlet midlet;
  final IceAgeSkaterGame game;
  private final Graphics graphics;

  Phone() throws Exception {
    // MicroEmulator runs on its own thread while the constructor polls for the MIDlet.
    new Thread(new Runnable() {
      public void run() {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
            "--propertiesjad", "target/IceAgeSkater.jad", "CMIDlet"});
      }
    }).start();
    IceAgeSkaterGame started = null;
    // Up to 600 polls of 50 ms, 30 s in all, wait until the MIDlet exists and the game has counted
    // a frame.
    for (int i = 0; i < 600 && (started == null || started.frameCounter == 0); i++) {
      Thread.sleep(50);
      if (started == null && MIDletBridge.getCurrentMIDlet() instanceof CMIDlet) {
        started = (IceAgeSkaterGame) field(MIDletBridge.getCurrentMIDlet(), "gameScreen");
      }
    }
    // If the game never started, game is null and stopThread throws.
    midlet = (CMIDlet) MIDletBridge.getCurrentMIDlet();
    game = started;
    game.stopThread();
    Thread.sleep(300);
    // Frames paint into an off-screen image of the game's size.
    graphics = Image.createImage(game.screenWidth, game.screenHeight).getGraphics();
  }

  void frame() {
    game.paint(graphics);
  }

  void frames(int count) {
    for (int i = 0; i < count; i++) frame();
  }

  /** Presses and releases a key with a frame in between, then paints one frame more. */
  void press(int key) {
    game.keyPressed(key);
    frame();
    game.keyReleased(key);
    frame();
  }

  void hold(int key, int count) {
    game.keyPressed(key);
    frames(count);
    game.keyReleased(key);
  }

  /** Paints frames until the game is in the state, at most the count. */
  boolean until(int state, int count) {
    for (int i = 0; i < count && game.state != state; i++) frame();
    return game.state == state;
  }

  /** Puts the skater just short of the finish line, then paints frames until the state that follows the race. */
  boolean finish(int state) throws Exception {
    race(game).distance = 15590;
    return until(state, 300);
  }

  /** From the start to the main menu: splash, credits, intro, title. */
  Phone toMenu() {
    // State 12 is the title, reached through splash, credits and intro within 400 frames; state 2
    // is the main menu.
    until(12, 400);
    press('5');
    until(2, 5);
    return this;
  }

  /** From the main menu: up to the first entry, down to the one asked for, select it. */
  void open(int entry) {
    for (int i = 0; i < 6; i++) press(UP);
    for (int i = 0; i < entry; i++) press(DOWN);
    press('5');
  }

  static Object field(Object of, String name) throws Exception {
    Class<?> type = of.getClass();
    while (!hasField(type, name)) type = type.getSuperclass();
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(of);
  }

  private static boolean hasField(Class<?> type, String name) {
    for (Field field : type.getDeclaredFields()) {
      if (field.getName().equals(name)) return true;
    }
    return false;
  }

  static void set(Object of, String name, int value) throws Exception {
    // Unlike field, this looks only in the object's own class, and the field must be an int.
    Field field = of.getClass().getDeclaredField(name);
    field.setAccessible(true);
    field.setInt(of, value);
  }

  static RoadRacer race(IceAgeSkaterGame game) throws Exception {
    return (RoadRacer) field(game, "roadRacerScreen");
  }
}
