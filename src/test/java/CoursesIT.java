/*
 * Drives each of the six Grand Prix courses with a simple autopilot and checks that each ends in
 * time, with the skater not caught, past its end distance, and then back at the main menu. Each
 * frame, drive reads the racer's segments and puffs, steers toward the nearest pickup and taps '5'
 * to jump anything else that lies close ahead in the skater's line.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CoursesIT {
  /** Steers for the next boost or clock, jumps what is in the way. */
  private static void drive(Phone phone, RoadRacer racer) throws Exception {
    IceAgeSkaterGame game = phone.game;
    Animation[] puffs = (Animation[]) Phone.field(racer, "puffs");
    int held = 0;
    // The 3000-frame cap ends the loop even if the race never leaves state 3.
    for (int frames = 0; game.state == 3 && racer.segments != null && frames < 3000; frames++) {
      int lateral = (Integer) Phone.field(racer, "lateral");
      int target = 0;
      boolean jump = false;
      // Segment 0 is skipped, and puffs follow the segments: with segmentCount 10 and two puffs, i
      // 11 and 12 read puffs[0] and puffs[1].
      for (int i = 1; i <= racer.segmentCount + puffs.length; i++) {
        Animation a = i <= racer.segmentCount ? racer.segments[i] : puffs[i - racer.segmentCount - 1];
        int ahead = a.distance - racer.distance;
        boolean pickup = a.sprite.frameIndex == 1 || a.sprite.frameIndex == 3;
        // A lateral of 1000 marks a taken pickup, as RaceIT asserts. Only the first pickup in scan
        // order within 500 ahead sets the target.
        if (pickup && a.lateral != 1000 && ahead > 0 && ahead < 500 && target == 0) target = a.lateral;
        // Anything that is not a pickup, from 4 behind to 60 ahead and within 20 across, calls for
        // a jump.
        if (!pickup && ahead > -4 && ahead < 60 && Math.abs(a.lateral - lateral) <= 20) jump = true;
      }
      // The 4-unit dead band stops the skater swinging about the target: at lateral 10 with target
      // 0, 10 > 4 gives LEFT.
      int key = lateral < target - 4 ? Phone.RIGHT : lateral > target + 4 ? Phone.LEFT : 0;
      // Key events are sent only when the wanted key changes, so a key stays held across frames.
      if (key != held) {
        if (held != 0) game.keyReleased(held);
        if (key != 0) game.keyPressed(key);
        held = key;
      }
      if (jump && !racer.jumping && !racer.hazardActive) {
        game.keyPressed('5');
        phone.frame();
        game.keyReleased('5');
      }
      // The frame after a jump may have ended the race and nulled segments, so no further frame is
      // painted then.
      if (racer.segments != null) phone.frame();
    }
    if (held != 0) game.keyReleased(held);
  }

  @Test
  public void everyGrandPrixCourseCanBeFinishedInItsTimeLimit() throws Exception {
    Phone phone = new Phone().toMenu();
    IceAgeSkaterGame game = phone.game;
    // level / 2 and level % 2 give the cup and track, so level 5 is cup 2, track 1.
    for (int level = 0; level < 6; level++) {
      for (int i = 0; i < 6; i++) phone.press(Phone.UP);
      game.keyPressed('5');
      phone.frame();
      game.keyReleased('5');
      game.cupIndex = level / 2;
      game.trackIndex = level % 2;
      phone.frame();
      RoadRacer racer = Phone.race(game);
      drive(phone, racer);
      assertFalse("out of time on course " + level, racer.outOfTime);
      assertFalse("caught on course " + level, racer.playerDown);
      assertTrue(racer.distance > racer.endDistance);
      phone.frame();
      // One '5' leaves state 42. After a cup's second track, a second '5' leaves state 44, the
      // cup-won screen.
      assertEquals(42, game.state);
      phone.press('5');
      if (game.state == 44) phone.press('5');
      phone.press(Phone.SOFT_RIGHT);
      phone.press(Phone.SOFT_LEFT);
      assertEquals(2, game.state);
    }
  }
}
