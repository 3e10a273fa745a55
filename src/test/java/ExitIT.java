/*
 * Picks exit from the main menu and confirms it with '5', then waits for state 4, after which
 * CMIDlet is no longer the current MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitIT {
  @Test
  public void exitShowsTheExitScreenThenTheMidletEnds() throws Exception {
    Phone phone = new Phone().toMenu();
    phone.press(Phone.SOFT_RIGHT);
    phone.press('5');
    assertEquals(9, phone.game.state);
    assertTrue(phone.until(4, 40));
    phone.frame();
    assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof CMIDlet);
  }
}
