/*
 * Follows startup from state 31 through 32 and 12 to the main menu, whose seven items begin with
 * GRAND PRIX. It checks that DOWN, DOWN and UP land on the second entry, time trial, and that FIRE
 * selects it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartIT {
  @Test
  public void startsThroughSplashCreditsIntroAndTitleToTheMainMenu() throws Exception {
    Phone phone = new Phone();
    IceAgeSkaterGame game = phone.game;
    assertSame(game, javax.microedition.lcdui.Display.getDisplay(phone.midlet).getCurrent());
    assertEquals(31, game.state);
    assertTrue(phone.until(32, 80));
    assertTrue(phone.until(12, 400));
    assertEquals("intro music", 159 - 153, game.lastTrack);
    phone.press('5');
    assertEquals(2, game.state);
    assertEquals(7, ((String[]) Phone.field(game, "items")).length);
    assertEquals("GRAND PRIX", ((String[]) Phone.field(game, "items"))[0]);

    phone.press(Phone.DOWN);
    phone.press(Phone.DOWN);
    phone.press(Phone.UP);
    phone.press(Phone.FIRE);
    assertEquals("the second entry: time trial", 33, game.state);
    assertEquals(1, game.raceMode);
    phone.press(Phone.SOFT_RIGHT);
    assertEquals(2, game.state);

    // SOFT_RIGHT then SOFT_LEFT from the main menu reaches the exit screen, state 9.
    phone.press(Phone.SOFT_RIGHT);
    phone.press(Phone.SOFT_LEFT);
    assertEquals("the last entry: exit", 9, game.state);
  }
}
