/*
 * Checks the game's nine MMAPI players: a sound queued behind the one playing, the timeout after
 * which the queue moves on, and silence once sound is switched off in options. players and
 * lastTrack are indexed by sound id less 153.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundIT {
  @Test
  public void theNineSoundsPlayThroughMmapiQueuedTimedOutAndSilentWhenSwitchedOff() throws Exception {
    Phone phone = new Phone().toMenu();
    IceAgeSkaterGame game = phone.game;
    Player[] players = (Player[]) Phone.field(game, "players");
    assertEquals(9, players.length);
    for (Player player : players) assertNotNull(player);
    assertEquals("the intro music plays", Player.STARTED, players[159 - 153].getState());

    game.playSound(158);
    // A second request for 158 while 159 plays leaves exactly one entry queued.
    game.playSound(158);
    assertEquals("queued once behind it", 1, game.queueLength);
    game.updateSound();
    assertEquals(159 - 153, game.lastTrack);
    // trackStartTime is moved 5000 back, so updateSound treats the playing sound as timed out,
    // stops it and starts the queued one.
    game.trackStartTime -= 5000;
    game.updateSound();
    assertEquals("timed out", Player.PREFETCHED, players[159 - 153].getState());
    assertEquals("then the queued one", 158 - 153, game.lastTrack);
    assertEquals(0, game.queueLength);

    // In options, '5' switches the sound off and SOFT_RIGHT goes back to the menu.
    phone.open(3);
    phone.press('5');
    phone.press(Phone.SOFT_RIGHT);
    int played = game.playCount;
    game.trackStartTime -= 5000;
    game.updateSound();
    game.playSound(153);
    assertEquals("silent", played, game.playCount);
    assertEquals(0, game.queueLength);
  }
}
