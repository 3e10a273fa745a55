/*
 * Opens each main-menu entry through Phone.open and checks the screens it leads to: both score
 * tables and their defaults, the sound switch, score deletion with its yes and no, help scrolling
 * and the about text. Saving is checked by building a fresh IceAgeSkaterGame on the same midlet,
 * which reads the in-memory record store.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenusIT {
  private static String[] items(IceAgeSkaterGame game) throws Exception {
    // items is private, so it is read by reflection; it holds the lines of the current screen.
    return (String[]) Phone.field(game, "items");
  }


  @Test
  public void highScoresOffersBothTablesWithTheirDefaults() throws Exception {
    Phone phone = new Phone().toMenu();
    IceAgeSkaterGame game = phone.game;
    phone.open(2);
    assertEquals(5, game.state);
    assertArrayEquals(new String[] {"GRAND PRIX", "TIME TRIAL"}, items(game));
    phone.press('5');
    assertEquals("high scores", 0, game.raceMode);
    // Each entry takes four ints, three initials and then the score, so index 3 is the first score
    // and index 19 the fifth.
    assertEquals(7000, game.highScores[3]);
    assertEquals('G', game.highScores[0]);
    assertEquals(3000, game.highScores[19]);
    phone.press('5');
    assertEquals(2, game.state);

    phone.open(2);
    phone.press(Phone.DOWN);
    phone.press('5');
    assertEquals("best times", 1, game.raceMode);
    // bestTimes uses the same four-int layout, so index 23 is the time of its sixth entry.
    assertEquals(700, game.bestTimes[23]);
    assertEquals('M', game.bestTimes[0]);
    // The best-times table is left with SOFT_RIGHT; the high-score table above is left with '5'.
    phone.press(Phone.SOFT_RIGHT);
    assertEquals(2, game.state);
  }

  @Test
  public void optionsSwitchTheSoundAndKeepIt() throws Exception {
    Phone phone = new Phone().toMenu();
    IceAgeSkaterGame game = phone.game;
    phone.open(3);
    assertEquals(6, game.state);
    assertTrue(game.soundEnabled);
    phone.press('5');
    assertFalse(game.soundEnabled);
    phone.press(Phone.SOFT_RIGHT);
    assertEquals(2, game.state);
    // A new game instance loads its settings from storage, so a false value here shows that the
    // switch was written.
    assertFalse("kept in the record store", new IceAgeSkaterGame(phone.midlet).soundEnabled);
    phone.open(3);
    phone.press('5');
    assertTrue(game.soundEnabled);
  }

  @Test
  public void deleteScoresAsksThenRestoresAndSavesTheDefaults() throws Exception {
    Phone phone = new Phone().toMenu();
    IceAgeSkaterGame game = phone.game;
    // Non-default values are saved first, so that both the kept case and the restored case show a
    // difference.
    game.highScores[19] = 3500;
    game.bestTimes[3] = 321;
    game.unlockedLevel = 4;
    game.saveScores();
    phone.open(3);
    phone.press(Phone.DOWN);
    phone.press('5');
    assertEquals(22, game.state);
    assertEquals("DELETE ALL SCORES", items(game)[0]);
    // SOFT_RIGHT answers no and keeps the scores; SOFT_LEFT below answers yes.
    phone.press(Phone.SOFT_RIGHT);
    assertEquals("no", 2, game.state);
    assertEquals(3500, game.highScores[19]);

    phone.open(3);
    phone.press(Phone.DOWN);
    phone.press('5');
    phone.press(Phone.SOFT_LEFT);
    assertEquals("yes", 2, game.state);
    IceAgeSkaterGame restarted = new IceAgeSkaterGame(phone.midlet);
    assertEquals(3000, restarted.highScores[19]);
    assertEquals(700, restarted.bestTimes[3]);
    assertEquals(0, restarted.unlockedLevel);
  }

  @Test
  public void helpScrollsItsLinesAndAboutShowsTheSuiteVersion() throws Exception {
    Phone phone = new Phone().toMenu();
    IceAgeSkaterGame game = phone.game;
    phone.open(4);
    assertEquals(7, game.state);
    assertEquals("HOW TO PLAY", items(game)[0]);
    phone.press(Phone.DOWN);
    // Each DOWN moves scrollOffset by one and each UP moves it back.
    assertEquals(1, Phone.field(game, "scrollOffset"));
    phone.press(Phone.UP);
    assertEquals(0, Phone.field(game, "scrollOffset"));
    phone.press(Phone.SOFT_RIGHT);
    assertEquals(2, game.state);

    phone.open(5);
    assertEquals(8, game.state);
    assertTrue(java.util.Arrays.asList(items(game)).contains("VERSION 1.0.0"));
  }
}
