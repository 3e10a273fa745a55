/*
 * Checks how race results reach the saved tables and the unlocks. grandPrixOver makes a Grand Prix
 * run out of time with a chosen score, and timeTrial makes a first-track time trial finish with a
 * chosen minutes value. The tests then enter initials and compare the game's tables with those of
 * a freshly built game. Other tests win the first cup to check unlocking and continuing, and enter
 * the cheat.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ProgressIT {
  /** A Grand Prix from the main menu that runs out of time with the score given, to the table. */
  private static void grandPrixOver(Phone phone, int score) throws Exception {
    phone.open(0);
    RoadRacer racer = Phone.race(phone.game);
    // After 55 frames the countdown is over; RaceIT shows the distance still at 50 after 45
    // frames.
    phone.frames(55);
    phone.game.playerScores[0] = score;
    // One tenth of a second is left, so the clock runs out within the 60 frames allowed for state
    // 38.
    Phone.set(racer, "minutes", 0);
    Phone.set(racer, "seconds", 0);
    Phone.set(racer, "tenths", 1);
    assertTrue(phone.until(38, 60));
    // The two presses leave states 38 and 43, as RaceIT shows; the last frame lets the game reach
    // name entry or the table.
    phone.press('5');
    phone.press('5');
    phone.frame();
  }

  /** A time trial of the first track from the main menu that finishes with the clock at the minutes given. */
  private static void timeTrial(Phone phone, int minutes) throws Exception {
    phone.open(1);
    // The two '5' presses choose the first cup and then its first track.
    phone.press('5');
    phone.press('5');
    RoadRacer racer = Phone.race(phone.game);
    phone.frames(60);
    Phone.set(racer, "minutes", minutes);
    // finish puts the skater at distance 15590, just short of the line, and waits for state 41.
    assertTrue(phone.finish(41));
  }

  @Test
  public void aGrandPrixScoreAboveTheLowestEntersTheHighScoresInItsPlace() throws Exception {
    Phone phone = new Phone().toMenu();
    IceAgeSkaterGame game = phone.game;
    // 4400 falls between the defaults 5000 and 4000, so it becomes the fourth entry (indices 12 to
    // 15). The old 4000 moves down to the fifth, and 3000 drops out.
    grandPrixOver(phone, 4400);
    assertEquals("name entry", 41, game.state);
    // One UP makes the first initial 'B', giving "BAA"; '5' confirms it and shows the table.
    phone.press(Phone.UP);
    phone.press('5');
    assertEquals(5, game.state);
    phone.press('5');
    assertEquals(2, game.state);

    IceAgeSkaterGame restarted = new IceAgeSkaterGame(phone.midlet);
    assertEquals(5000, restarted.highScores[11]);
    assertEquals(4400, restarted.highScores[15]);
    assertEquals("BAA", "" + (char) restarted.highScores[12] + (char) restarted.highScores[13] + (char) restarted.highScores[14]);
    assertEquals(4000, restarted.highScores[19]);
    // The entry that was pushed down keeps its own initial 'D'.
    assertEquals('D', restarted.highScores[16]);
    assertEquals(700, restarted.bestTimes[3]);

    timeTrial(phone, 0);
    phone.press(Phone.UP);
    phone.press('5');
    phone.press('5');
    // This time one UP gives 'C', where the first entry gave 'B'.
    assertEquals('C', game.bestTimes[0]);
    assertEquals("the Grand Prix score is not entered again", 4000, game.highScores[19]);

    // 4600 ranks above 4400, so it takes the fourth entry and pushes 4400 to the fifth, index 19.
    grandPrixOver(phone, 4600);
    phone.press(Phone.UP);
    phone.press('5');
    phone.press('5');
    assertEquals('D', game.highScores[12]);
    assertEquals("the best time keeps its initials", 'C', game.bestTimes[0]);

    // 1500 is below the lowest entry, now 4400, so the game goes straight to the table with no
    // name entry.
    grandPrixOver(phone, 1500);
    assertEquals("below the table: no name entry", 5, game.state);
    assertEquals(4400, game.highScores[19]);
  }

  @Test
  public void aTimeTrialFasterThanItsTrackEntersTheBestTimes() throws Exception {
    Phone phone = new Phone().toMenu();
    IceAgeSkaterGame game = phone.game;
    timeTrial(phone, 0);
    phone.press(Phone.UP);
    phone.press('5');
    assertEquals(5, game.state);
    phone.press('5');
    // The default best time is 700, so a time under 100 shows that the fast run replaced it.
    int best = new IceAgeSkaterGame(phone.midlet).bestTimes[3];
    assertTrue(best < 100);
    assertEquals('B', new IceAgeSkaterGame(phone.midlet).bestTimes[0]);
    assertEquals(3000, game.highScores[19]);

    // With two minutes on the clock the run is slower than the stored best, so the entry and its
    // 'B' stay.
    timeTrial(phone, 2);
    phone.press(Phone.DOWN);
    phone.press('5');
    phone.press('5');
    assertEquals("slower: kept", best, new IceAgeSkaterGame(phone.midlet).bestTimes[3]);
    assertEquals('B', game.bestTimes[0]);
    assertEquals(3000, game.highScores[19]);
  }

  @Test
  public void grandPrixProgressUnlocksTimeTrialTracksCupsAndContinue() throws Exception {
    Phone phone = new Phone().toMenu();
    IceAgeSkaterGame game = phone.game;
    phone.open(0);
    // The first cup is two courses; after the second course the game shows the cup-won state, 44.
    for (int level = 0; level < 2; level++) {
      phone.frames(55);
      assertTrue(phone.finish(42));
      phone.press('5');
    }
    assertEquals("cup won", 44, game.state);
    phone.press('5');
    phone.frames(20);
    assertEquals(2, game.unlockedLevel);
    phone.press(Phone.SOFT_RIGHT);
    phone.press(Phone.SOFT_LEFT);
    assertEquals(2, game.state);
    assertEquals("CONTINUE", ((String[]) Phone.field(game, "items"))[0]);

    IceAgeSkaterGame restarted = new IceAgeSkaterGame(phone.midlet);
    assertEquals("kept", 2, restarted.unlockedLevel);
    // The time-trial cup screen now offers two cups, and the cursor starts on the second, which
    // has one track unlocked.
    phone.open(1);
    assertEquals(2, game.cupCount);
    phone.press('5');
    assertEquals("one track of the second cup", 1, game.trackCount);
    phone.press(Phone.SOFT_RIGHT);
    phone.press(Phone.UP);
    phone.press('5');
    assertEquals("both of the first", 2, game.trackCount);
    phone.press(Phone.DOWN);
    phone.press(Phone.SOFT_RIGHT);
    phone.press(Phone.DOWN);
    phone.press('5');
    // The track cursor was moved down on the first cup, but entering the one-track second cup
    // leaves trackIndex at 0.
    assertEquals("the second cup's only track, not the locked one", 0, game.trackIndex);
    phone.press(Phone.SOFT_RIGHT);
    phone.press(Phone.SOFT_RIGHT);

    phone.open(0);
    assertEquals("continue from the cup reached", 1, game.cupIndex);
    // Continuing starts at cup 1, whose first course is level 2.
    assertEquals(2, Phone.race(game).levelIndex);
  }

  @Test
  public void theCheatUnlocksEveryTrackAndKeyEightSkipsToTheEnd() throws Exception {
    Phone phone = new Phone().toMenu();
    IceAgeSkaterGame game = phone.game;
    // This key sequence on the main menu sets cheatUnlocked and unlockedLevel 5, so the time trial
    // offers three cups.
    for (char key : "26442".toCharArray()) phone.press(key);
    assertTrue(game.cheatUnlocked);
    assertEquals(5, game.unlockedLevel);
    phone.open(1);
    assertEquals(3, game.cupCount);
    phone.press(Phone.SOFT_RIGHT);
    phone.open(0);
    RoadRacer racer = Phone.race(game);
    phone.frames(55);
    // One frame with '8' held moves the skater to at least 15500.
    phone.hold('8', 1);
    assertTrue(racer.distance >= 15500);
  }
}
