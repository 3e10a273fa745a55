/*
 * Plays Grand Prix and time-trial races through Phone and checks the countdown, steering, jumping,
 * each obstacle kind, running out of time, the chaser, pause and quit, the time-trial clock,
 * Track's seek and projection, and a full championship. The grandPrix helper takes a fresh phone
 * to a race whose countdown is over. Several tests then set the racer's private fields by
 * reflection to stage a case within one frame instead of driving to it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RaceIT {
  /** From the start to a Grand Prix race whose countdown is over. */
  private static RoadRacer grandPrix(Phone phone) throws Exception {
    phone.toMenu().open(0);
    assertEquals(3, phone.game.state);
    RoadRacer racer = Phone.race(phone.game);
    phone.frames(55);
    return racer;
  }

  private static int lateral(RoadRacer racer) throws Exception {
    return (Integer) Phone.field(racer, "lateral");
  }

  @Test
  public void grandPrixRaceCountsDownSteersJumpsAndEndsInTheResults() throws Exception {
    Phone phone = new Phone().toMenu();
    IceAgeSkaterGame game = phone.game;
    phone.open(0);
    RoadRacer racer = Phone.race(game);
    phone.frames(45);
    // The distance stays at its start value of 50 while the countdown runs.
    assertEquals("still counting down", 50, racer.distance);
    phone.frames(10);
    assertTrue(racer.distance > 50);

    phone.hold(Phone.LEFT, 3);
    int left = lateral(racer);
    // Holding '6' moves the lateral up, away from where LEFT put it.
    phone.hold('6', 6);
    assertTrue(lateral(racer) > left);
    phone.press('5');
    assertTrue("jumping", racer.jumping);

    assertTrue(phone.finish(42));
    assertEquals("first past the finish", 1, game.playerCharacters[0]);
    phone.press('5');
    // Winning the first course gives 1000 points, and the game moves straight on to the second
    // track in state 3.
    assertEquals(1000, game.playerScores[0]);
    assertEquals("the next track", 3, game.state);
    assertEquals(1, game.trackIndex);
  }

  @Test
  public void eachObstacleDoesWhatItsKindDoes() throws Exception {
    Phone phone = new Phone();
    RoadRacer racer = grandPrix(phone);
    // These are sprite frame indexes. The switch below expects 1 faster, 2 slower, 3 five more
    // seconds, 4 a crash, 11 a spin and 12 a bump.
    int[] kinds = {1, 2, 3, 4, 12, 11};
    for (int k = 0; k < kinds.length; k++) {
      Animation obstacle = null;
      // The search goes backward from five before the last segment and takes the nearest match. It
      // has no lower bound, so each kind must appear on the course.
      for (int i = racer.segmentCount - 5; obstacle == null; i--) {
        if (racer.segments[i].sprite.frameIndex == kinds[k]) obstacle = racer.segments[i];
      }
      // Every case starts from speedLevel 3 and speed 100, so the changes read 3 to 5, 3 to 1, 3
      // to 2 on a crash, and 100 to 40 on a bump.
      racer.speedLevel = 3;
      racer.speed = 100;
      racer.hazardActive = false;
      racer.crashing = false;
      // Both the skater and its car are placed on the obstacle's distance and lateral, so that the
      // following renderFrame and checkHits see them overlap.
      racer.distance = obstacle.distance;
      racer.playerCar.distance = racer.distance;
      Phone.set(racer, "lateral", obstacle.lateral);
      // The clock is set to 20 seconds, so the clock pickup's five seconds read as 25.
      Phone.set(racer, "seconds", 20);
      racer.renderFrame();
      racer.checkHits();
      switch (kinds[k]) {
        case 1: assertEquals("faster", 5, racer.speedLevel); break;
        case 2: assertEquals("slower", 1, racer.speedLevel); break;
        case 3:
          assertEquals("five more seconds", 25, Phone.field(racer, "seconds"));
          assertEquals("taken", 1000, obstacle.lateral);
          break;
        case 4: assertTrue("crash", racer.crashing); assertEquals(2, racer.speedLevel); break;
        case 11: assertTrue("spin", racer.hazardActive); break;
        default: assertEquals("bump", 40, racer.speed); assertEquals(2, racer.skidTimer); break;
      }
    }
  }

  @Test
  public void outOfTimeEndsTheGrandPrixInTheCutsceneResultsAndHighScores() throws Exception {
    Phone phone = new Phone();
    IceAgeSkaterGame game = phone.game;
    RoadRacer racer = grandPrix(phone);
    Phone.set(racer, "minutes", 0);
    Phone.set(racer, "seconds", 0);
    Phone.set(racer, "tenths", 1);
    assertTrue(phone.until(38, 60));
    assertTrue(racer.outOfTime);
    phone.press('5');
    // '5' leads from state 38 to 43, and a second '5' reaches the table within three frames,
    // because the score is below the lowest entry.
    assertEquals(43, game.state);
    phone.press('5');
    assertTrue("a score below the table", phone.until(5, 3));
  }

  @Test
  public void theChaserCatchesASlowSkater() throws Exception {
    Phone phone = new Phone();
    RoadRacer racer = grandPrix(phone);
    // The chaser is put 1000 ahead of the skater, which catches the skater within 80 frames.
    Phone.set(racer, "chaserDistance", racer.distance + 1000);
    assertTrue(phone.until(38, 80));
    assertTrue(racer.playerDown);
  }

  @Test
  public void softKeysPauseResumeAndQuit() throws Exception {
    Phone phone = new Phone();
    IceAgeSkaterGame game = phone.game;
    RoadRacer racer = grandPrix(phone);
    phone.press(Phone.SOFT_LEFT);
    assertEquals(46, game.state);
    int distance = racer.distance;
    phone.frames(5);
    // While paused, frames leave the distance unchanged.
    assertEquals("paused", distance, racer.distance);
    phone.press(Phone.SOFT_LEFT);
    assertEquals(3, game.state);
    assertSame("the same race", racer, Phone.race(game));

    // In the race, SOFT_RIGHT asks whether to quit (state 47); SOFT_RIGHT answers no and returns
    // to the pause.
    phone.press(Phone.SOFT_RIGHT);
    assertEquals(47, game.state);
    phone.press(Phone.SOFT_RIGHT);
    assertEquals("no: back to the pause", 46, game.state);
    // SOFT_LEFT resumes the race, SOFT_RIGHT asks again, and SOFT_LEFT answers yes.
    phone.press(Phone.SOFT_LEFT);
    phone.press(Phone.SOFT_RIGHT);
    phone.press(Phone.SOFT_LEFT);
    assertEquals("yes: the main menu", 2, game.state);

    racer = grandPrix(phone);
    // When the canvas is hidden, the next frame finds the race paused.
    game.hideNotify();
    phone.frame();
    assertEquals(46, game.state);
    assertTrue(racer.paused);
  }

  @Test
  public void timeTrialCountsUpFromTheCupAndTrackChosenToTheBestTimes() throws Exception {
    Phone phone = new Phone().toMenu();
    IceAgeSkaterGame game = phone.game;
    phone.open(1);
    assertEquals(33, game.state);
    // Only one cup is unlocked, so DOWN on the cup screen keeps cupIndex at 0; the same happens on
    // the one-track screen.
    assertEquals("one cup so far", 1, game.cupCount);
    phone.press(Phone.DOWN);
    assertEquals("down stays on the only cup", 0, game.cupIndex);
    phone.press('5');
    assertEquals(34, game.state);
    assertEquals("one track so far", 1, game.trackCount);
    phone.press(Phone.DOWN);
    phone.press('5');
    assertEquals(3, game.state);
    RoadRacer racer = Phone.race(game);
    assertEquals(0, racer.levelIndex);
    phone.frames(80);
    // The time-trial clock counts up from zero.
    assertTrue("counting up", (Integer) Phone.field(racer, "seconds") >= 2);

    assertTrue(phone.finish(41));
    phone.press('5');
    assertEquals(5, game.state);
    assertEquals("the best-times table", 1, game.raceMode);
  }

  @Test
  public void trackSeeksProjectsAndSeesTheRoad() throws Exception {
    Phone phone = new Phone();
    RoadRacer racer = grandPrix(phone);
    Track track = (Track) Phone.field(racer, "track");
    // Here last is 3, and headings run 0, 0, 16, 16. seek(384) gives k 1 and f 128, so heading is
    // 0 + (16 * 128 >> 8) = 8 and slope is -20 + (20 * 128 >> 8) = -10.
    track.load(3, new int[] {0, 16, 0}, new int[] {0, -20, 0});
    track.seek(384);
    assertEquals("heading half-way through the bend", 8, track.heading);
    assertEquals("slope half-way back to level", -10, track.slope);
    // A negative z clamps to piece 0 with f 0, and z past the end clamps to piece 3 with f 255,
    // where both neighbours agree.
    track.seek(-500);
    assertEquals(0, track.slope);
    track.seek(100000);
    assertEquals("heading after the bend", 16, track.heading);
    assertEquals(0, track.slope);
    // sin(64) is SINES[64], a whole 256. cos(128) is sin(192), which is -SINES[64].
    assertEquals(256, track.sin(64));
    assertEquals(-256, track.cos(128));

    track.load(8, new int[8], new int[8]);
    // The camera stands 96 behind the skater, at distance 904, with pitch -14; nearEdge becomes
    // 936.
    track.build(144, 128, 144, 0, -64, 0, -14, -96, 1000);
    // With a straight road and yaw 0, across is 0, so screenX is half the screen width.
    track.project(1400, 0, 0);
    int farY = track.screenY;
    assertEquals("straight ahead is the middle", phone.game.screenWidth / 2, track.screenX);
    track.project(1100, 0, 0);
    assertTrue("nearer is lower", track.screenY > farY);
    int nearY = track.screenY;
    track.project(1100, 0, 50);
    assertTrue("higher is higher", track.screenY < nearY);
    track.project(1100, -64, 0);
    int leftEdge = track.screenX;
    track.project(1100, 64, 0);
    assertTrue(leftEdge < track.screenX);

    // Distance 850 is behind the camera at 904, so depth is below NEAR. At 1000, dy -64 and ahead
    // 96 give depth (-64 * -86 + 96 * 241) >> 8 = 111, and SIZE / 111 - 1 = 7.
    assertFalse("behind the camera", track.isVisible(850, 0, 0));
    assertTrue(track.isVisible(1000, 0, 0));
    assertEquals("as big as at the skater", 7, track.scale);
    track.isVisible(1400, 0, 0);
    assertTrue("smaller far away", track.scale < 7);

    // The bends from piece 4 onward turn the heading positive, so sin adds to worldX and the road
    // ahead moves right of the centre.
    track.load(8, new int[] {0, 0, 0, 0, 16, 16, 16, 16}, new int[8]);
    track.build(144, 128, 144, 0, -64, 0, -14, -96, 900);
    track.project(1800, 0, 0);
    assertTrue("the road bends to the right", track.screenX > phone.game.screenWidth / 2);
  }

  @Test
  public void winningTheThirdCupCrownsTheChampionThenTakesTheInitials() throws Exception {
    // All six courses are won at 1000 points each. The cup-won state follows levels 1 and 3, and
    // the champion state 39 follows level 5. The 6000 points become the third entry, whose score
    // is at index 11.
    Phone phone = new Phone().toMenu();
    IceAgeSkaterGame game = phone.game;
    phone.open(0);
    for (int level = 0; level < 6; level++) {
      phone.frames(55);
      assertEquals(level, Phone.race(game).levelIndex);
      assertTrue(phone.finish(42));
      phone.press('5');
      if (level == 1 || level == 3) {
        assertEquals("cup won", 44, game.state);
        phone.press('5');
      }
    }
    assertTrue("champion", phone.until(39, 3));
    phone.press('5');
    phone.frame();
    assertEquals("initials for 6000 points", 40, game.state);
    phone.press('5');
    assertEquals(5, game.state);
    assertEquals(6000, game.highScores[11]);
  }
}
