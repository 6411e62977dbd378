/**
 * The racer class for the CPU opponent
 */
public final class AiRacer extends Racer {
   public int retargetTimer = 0;   //Time before retargeting
   public boolean blocked = false;   //AI car has a vehicle in front which is nearby
   public int gap = 0;   //Overlap in pixels between opposite cars
   public int turnRadius;   //Gives the radius of the current turn
   public int laneOffset;   //offset in lane for CPU
   public AiRacer(Game game, int place, int y, int engine, int reactive, byte car, byte startLane, int power, int grip) {
      super(game, y, car, place, startLane, power, grip);
      speedLevel = 0;
      baseDrag = engine;
      // Same 55-unit lane spacing as the base racer.
      laneOffset = (place - 1) * 55;
   }

   /**
    * Gives the distance at left or right segment of the map
    * with respect to map progress of this vehicle
    * @param offset distance from the start of the given segment
    * @param segment segment to start from
    * @return map position at that distance
    */
   public final int segmentDistance(int offset, int segment) {
      int k = segment;
      // Walks forward through segments until the offset is non-negative.
      while (offset < 0) {
         k = game.nextSegment(k);
         offset += game.segments[k + 1];
      }
      // Landing on segment 1 from another segment means the point lies in the next lap.
      if (k == 1 && segment != 1) {
         return game.mapPosition(k, offset, lap + 1);
      } else {
         return game.mapPosition(k, offset, lap);
      }
   }

   /**
    * The behavioral model of AI-controlled cars
    */
   public final void updateAi() {
      //picks a new random offset after a while
      if (retargetTimer <= 0) {
         randomOffset = game.wrapDistance(game.random.nextInt(), 500);
         // nextInt() % 200 is -199..199, so the next retarget comes after 601 to 999 updates.
         retargetTimer = 800 + game.random.nextInt() % 200;
      } else {
         retargetTimer--;
      }

      // Handled once per segment entry.
      if (newSegment) {
         newSegment = false;


         //Looks at next segment to see if it is a narrow segment
         if (game.segments[game.nextSegment(segment) + 2] != 0) {
            //Chooses the lane from the sign of the segment entry
            place = game.sign(
                    game.segments[
                            game.nextSegment(segment) + 2]) + 1;
            // Sign -1, 0, +1 gives place 0, 1, 2.
            laneOffset = (place - 1) * 55;
         }
      }
      blocked = false;
      byte opponent = game.rankOrder[
              (game.ranks[carIndex] + 9) % 10];
      if (opponent == 9) {
         avoidOpponent(game.player);
      } else {
         avoidOpponent(game.opponents[opponent]);
      }

      // gap is the lateral distance from the current x to the lane target 50 units ahead.
      gap = segmentDistance(segmentDist - 50, segment) + laneOffset -
              savedX;

      //maximal radius for a certain heading angle for a certain speed
      turnRadius = (game.sign(heading) *
              (250000 /
                      (power * Game.cosTable[absHeading])) *
              grip *
              Game.sinTable[absHeading]) / 2000;
      // A deadband of 5 either side leaves steering at 0; steering already at the limit sets
      // blocked, which brakes.
      if (turnRadius > gap + 5) {
         steer = -1;
         if (heading <= Game.steerLimit[speedLevel] - 45) {
            blocked = true;
         }
      } else if (turnRadius < gap - 5) {
         steer = 1;
         if (heading >=
                 45 - Game.steerLimit[speedLevel]) {
            blocked = true;
         }
      } else {
         steer = 0;
      }

      if (blocked) {
         throttle = -1;
      } else {
         throttle = 1;
      }
   }

   /**
    * If more than two cars are on the same lane this method is checked
    * @param other The other vehicle on the same lane def as (0,1,2)
    */
   public final void avoidOpponent(Racer other) {
      // Reacts when faster and up to 50 behind in the same lane, or within 20 in the same lane.
      if ((savedY > other.savedY - 50 &&
              savedY < other.savedY &&
              other.place ==
                      place &&
              other.speedLevel <
                      speedLevel) ||
              (savedY < other.savedY + 20 && savedY > other.savedY - 20 &&
                      place == other.place)) {
         if (other.savedX > savedX) {
            // The car moves to the lane away from the other's side. In an edge lane it crosses
            // only if more than 15 behind, else it brakes.
            if (place != 0) {
               place--;
            } else {
               if (savedY < other.savedY - 15) {
                  place++;
               } else {
                  blocked = true;
               }
            }
         } else {
            if (place != 2) {
               place++;
            } else {
               if (savedY < other.savedY - 15) {
                  place--;
               } else {
                  blocked = true;
               }
            }
         }
         laneOffset = (place - 1) * 55;
      }
   }
}
