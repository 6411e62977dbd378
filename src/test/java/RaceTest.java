/*
 * Plays races in the emulator through Game and checks the results: whole races started from the
 * menu, CPU lane choice and overtaking, lap timing, bumps, obstacle stuns, leaving the road, and
 * the pixels of the rendered view. Most tests call startRace and then Phone.hold, so update runs
 * only on the test thread and each frame is deterministic. straight builds a one-segment track, so
 * positions are easy to predict.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class RaceTest {
   static MotoMIDlet midlet;
   static Game game;

   @BeforeClass
   public static void start() {
      midlet = Phone.start();
      game = midlet.game;
   }

   //a new track from the editor's template: one straight of 1000 with the given flags
   static MapLevel straight(int flags) {
      // Index 15 opens the editor template, whose single segment has length 100, so adding 900
      // gives 1000.
      MapLevel level = new MapLevel(15);
      level.adjustLength(0, 900);
      // Game.render reads the flags as follows: the low two bits choose the sides (1 for left, 2
      // for right), f / 4 % 4 sets the spacing 20 + n * 20, and f / 16 picks the sprite.
      level.trackData[9] = (short) flags;
      return level;
   }

   static int color(int x, int y) {
      int[] rgb = new int[1];
      // getRGB returns ARGB, so the alpha byte is masked off before comparing with plain colours.
      game.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xffffff;
   }

   @Test
   public void raceOnTheNextBuiltInTrack() {
      for (int race = 0; race < 2; race++) {
         game.menu.setSelectedIndex(0, true);
         game.commandAction(List.SELECT_COMMAND, game.menu);
         // Each menu race takes shuffledOrder[nextTrack] and advances nextTrack, so race n uses
         // entry n when this is the first menu race.
         assertEquals(game.state.shuffledOrder[race], game.map.levelIndex);
         // 5000 frames are enough for three laps, after which update clears racing and shows the
         // result Alert.
         Phone.drive(game, 5000);
         assertFalse(game.racing);
         assertEquals(3, game.player.lap);
         assertTrue(game.bestLap > 0);
         assertTrue(midlet.display.getCurrent() instanceof Alert);
      }
   }

   @Test
   public void cpuCarsFollowTheTrack() {
      game.startRace(new MapLevel(0));
      int off = 0;
      for (int i = 0; i < 600; i++) {
         Phone.drive(game, 1);
         for (int k = 0; k < 9; k++) {
            // The sum of state - 1 over 9 cars and 600 frames must stay under 270, so on average
            // each car may be away from state 1 in fewer than one frame in 20.
            off += game.opponents[k].state - 1;
         }
      }
      for (int k = 0; k < 9; k++) {
         assertTrue(game.opponents[k].positionY > game.trackLength / 2);
      }
      assertTrue(off < 9 * 600 / 20);
   }

   @Test
   public void cpuCarTakesTheInsideLaneOfTheNextBend() {
      game.startRace(new MapLevel(0));
      AiRacer car = game.opponents[0];
      // The loop stops before the last segment. Setting newSegment makes updateAi choose a lane
      // for the bend after segment s.
      for (int s = 1; game.nextSegment(s) != 1; s = game.nextSegment(s)) {
         int bend = game.segments[game.nextSegment(s) + 2];
         car.segment = s;
         car.newSegment = true;
         car.updateAi();
         if (bend != 0) {
            // A negative bend must give lane 0 and a positive one lane 2.
            assertEquals(game.sign(bend) + 1, car.place);
         }
      }
   }

   @Test
   public void cpuCarPassesOrBrakesBehindASlowerCar() {
      game.startRace(new MapLevel(0));
      AiRacer car = game.opponents[0];
      AiRacer slow = game.opponents[1];
      // The car runs at twice the speed level, 30 behind the slow car and 10 to its left, and both
      // are in the centre lane.
      car.speedLevel = 80;
      slow.speedLevel = 40;
      slow.savedY = 130;
      slow.savedX = car.savedX + 10;
      slow.place = car.place = 1;
      car.savedY = 100;
      car.avoidOpponent(slow);
      assertEquals(0, car.place);   //away from the side of the other

      // The slow car now holds lane 0 with only 10 between the two cars.
      slow.place = 0;
      car.blocked = false;
      car.savedY = 120;
      car.avoidOpponent(slow);
      assertEquals(0, car.place);   //too close to cross in an edge lane
      assertTrue(car.blocked);
   }

   @Test
   public void lapsAndBestLap() {
      game.startRace(straight(0));
      Racer p = game.player;
      // A 5000 lap must not replace the best lap of 4000, but crossing the line still resets
      // lapTime.
      game.bestLap = 4000;
      game.lapTime = 5000;
      p.segmentDist = 5;
      p.deltaY = 10;
      p.advanceSegment();
      assertEquals(1, p.lap);
      assertEquals(4000, game.bestLap);
      assertEquals(0, game.lapTime);
      game.lapTime = 3000;
      p.segmentDist = 5;
      p.advanceSegment();
      assertEquals(2, p.lap);
      assertEquals(3000, game.bestLap);
      // Entering the last of 3 laps shows FINAL LAP for 30 frames, or 1.8 s at 60 ms a frame.
      assertEquals(30, game.finalLapTimer);
   }

   @Test
   public void carsBump() {
      game.startRace(new MapLevel(0));
      Racer p = game.player;
      // The player starts in the same lane as this car after X is copied, so the fast player runs
      // into it within a few frames.
      AiRacer ahead = game.opponents[8];   //one place ahead on the grid, 40 ahead
      p.positionX = p.savedX = ahead.savedX;
      p.speed = 4000;
      Phone.hold(game);
      for (int i = 0; i < 10 && p.speed > 3000; i++) {
         game.update();
      }
      assertTrue(p.speed < 1500);
      assertTrue(ahead.speed > 2000);
   }

   @Test
   public void obstacleStunsThePlayer() {
      game.startRace(straight(2));   //obstacles on the right every 20
      Racer p = game.player;
      // The obstacle strip lies 143 from the centre, so 140 puts the car inside it.
      p.positionX = p.savedX = p.mapX + 140;
      p.speed = 2000;
      Phone.hold(game);
      for (int i = 0; i < 10 && p.stunTimer == 0; i++) {
         game.update();
      }
      // The stun lasts 20 frames, as many as the bounce table has entries.
      assertEquals(20, p.stunTimer);
      assertTrue(p.collided);
      assertEquals(0xff8000, color(game.centerX, game.groundY - 5));   //crash frame
      // Once those frames end, the car is reset to the centre line at speed 0, with a penalty
      // still running.
      for (int i = 0; i < 19; i++) {
         game.update();
      }
      assertFalse(p.collided);
      assertEquals(42, p.penaltyTimer);
      assertEquals(0, p.speed);
      assertEquals(p.mapX, p.positionX);
   }

   @Test
   public void leavingTheRoadSlowsAndPushesBack() {
      game.startRace(straight(0));
      Racer p = game.player;
      // At 250 from the centre the car is well past the road's half width of 113.
      p.positionX = p.savedX = p.mapX + 250;
      p.speed = 3000;
      game.inputThrottle = 0;
      game.update();
      assertEquals(2, p.state);
      assertTrue(p.speed <= 3000 - 25);
      game.update();
      assertEquals(p.mapX + 245, p.positionX);
   }

   @Test
   public void viewShowsRoadCarsAndFigures() {
      game.startRace(new MapLevel(0));
      Phone.hold(game);
      // FIRE starts a boost of 100 frames, so boost flames appear in the frame drawn by update.
      game.keyPressed(game.getKeyCode(Canvas.FIRE));
      game.update();
      assertEquals(0xd02020, color(game.centerX, game.groundY - 5));   //the player's car
      // The bottom row lies below the ground line, where the road is drawn as one grey band.
      assertEquals(0x808080, color(game.centerX, game.getHeight() - 2));   //road
      int cars = 0;
      int flames = 0;
      int text = 0;
      for (int x = 0; x < game.getWidth(); x++) {
         for (int y = 0; y < game.getHeight(); y++) {
            int c = color(x, y);
            cars += c == 0x2040d0 ? 1 : 0;
            flames += c == 0xffe000 ? 1 : 0;
            // The race figures are drawn in black at y 2 and 16, so black pixels are counted only
            // in the top rows.
            text += y < 30 && c == 0 ? 1 : 0;
         }
      }
      assertTrue(cars > 0);
      assertTrue(flames > 0);
      assertTrue(text > 0);
   }
}
