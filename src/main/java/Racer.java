import javax.microedition.lcdui.Graphics;

import com.nokia.mid.ui.DirectGraphics;

/**
 * The base class for the racers in the game.
 */
public class Racer {
   public Game game;
   /**
    * Positions accumulate in thousandths; deltaX and deltaY take only the whole-unit change.
    */
   public int accumX = 0;   //Accumulated float horizontal position
   public int accumY = 0;   //Accumulated float vertical position
   public byte heading = 0;   //Headings relative to the minimap in degrees
   public int absHeading = 0;   //Absolute heading
   public byte steer = 0;   //Steering direction (-1,0,+1)
   public byte throttle = 0;   //Accelerating/braking  (-1,0,+1)
   public int deltaX = 0;   //Change position in horizontal
   public int deltaY = 0;   //Change position in vertical
   /**
    * speed is clamped to 0..5500, so speedLevel = speed/50 stays within 0..110 and indexes
    * Game.steerLimit.
    */
   public byte speedLevel = 0;   //Speed level (0-110)
   public int speed = 0;   //Absolute Speed
   public int savedX;   //Horizontal position kept by savePosition
   public int savedY;   //Vertical position kept by savePosition
   public int positionX;   //Horizontal position on the track
   public int positionY;   //Vertical position on the track
   public byte carIndex;   //number of sprite array
   public int place;   //0-left, 1-center, 2-right,-1-outside the line
   public byte startLane;   //start grid position in the beginning
   public int penalty = 0;   //accumulated penalty (0..100000), lowers the drag
   public int state = 1;   //1: on the track, 2: off the track
   public byte stunTimer = 0;   //hit when 0<stunTimer<20
   public byte direction = 0;   //direction of push when hit
   public short boostTimer = 0;   //boost time left
   public int power;   //power of the vehicle
   public int grip;   //grip of the vehicle
   public boolean pendingSteer = false;   //push back towards the track on next update
   public int segment = 1;   //current map segment
   public int segmentDist;   //remaining distance to next checkpoint
   public int mapX;   //Horizontal position of the track centre
   public int lap = 0;   //current lap
   public boolean newSegment = true;   //if a new segment starts
   public int randomOffset = 0;   //this is changed randomly during game
   public int drag = 0;   //zero thrust point
   public int baseDrag = 0;   //usual drag of the vehicle
   public int penaltyTimer = 0;   //prevents hit after bump
   public int lastDraw = 0;   //slope index of previous sprite
   public int frameCounter = 0;   //finds high frequency oscillation
   public boolean collided = false;   //set when the player hits an obstacle

   /**
    * Base constructor of the racer
    * @param game the main game
    * @param y The vertical position of the car on the imaginary map
    * @param car The sprite index of the car
    * @param startPlace Number of place (0..2), -1 is for off-edge
    * @param startLane tells from which lane does vehicle start
    * @param power tells the engine power
    * @param grip tells the grip of vehicle's wheels
    */
   public Racer(Game game, int y, byte car, int startPlace, byte startLane, int power, int grip) {
      this.game = game;
      // segments[segment+1] is a segment's length, so the racer starts with all of segment 1
      // remaining.
      segmentDist = game.segments[2];
      savedX = game.mapPosition(segment, segmentDist, lap) +
              (startPlace - 1) * 55;
      positionX = savedX;
      positionY = y;
      savedY = y;
      carIndex = car;
      place = startPlace;
      this.startLane = startLane;
      this.power = power;
      this.grip = grip;


      // Setting deltaY to y makes advanceSegment move the racer y units along, crossing further
      // segments if needed.
      deltaY = y;
      advanceSegment();
      mapX = game.mapPosition(segment, segmentDist, lap);
   }

   /**
    * This function is for treating what happens when vehicles are
    * on collision course
    * @param other another racer object
    */
   public final void applyCollision(Racer other) {
      // The penalty is 100 per level of speed difference for this racer and 50 for the other. With
      // levels 80 and 40 this racer drops to 2250 and the other rises to 3500.
      int d = Math.abs(speedLevel - other.speedLevel);
      penalty = game.clamp(penalty + d * 100, 0, 100000);
      other.penalty = game.clamp(other.penalty + d * 50, 0, 100000);
      speed = (other.speedLevel + (speedLevel - other.speedLevel) / 8) * 50;
      other.speed = (speedLevel - (speedLevel - other.speedLevel) / 4) * 50;
   }

   /**
    * If a racer is obstructed then this function is ran
    */
   public final void applyHitPenalty() {
      // Penalty grows with speed, a quarter of the speed is lost, and 20 stun frames are counted
      // down in decide().
      penalty = game.clamp(penalty + speedLevel * 100, 0, 100000);
      speed = speed * 3 / 4;
      stunTimer = 20;
      if (this == game.player) {
         collided = true;
      }
   }

   /**
    * Depending on segment position this tells if racers are alongside
    * @param other A different racer
    * @return boolean True if they are aligned on the x axis
    */
   public final boolean isAlongside(Racer other) {
      if (other.positionX - positionX > -15 && other.positionX - positionX < 15) {
         return true;
      }
      return false;
   }

   /**
    * if two vehicles are on collision course then this method
    * is evaluated
    * @param other another racer instance
    */
   public final void avoidRacer(Racer other) {
      // Racers still stunned or under a hit penalty are ignored.
      if (other != this && other.stunTimer == 0 && other.penaltyTimer == 0) {
         // p is measured on the positions kept by savePosition, q on current positions; a near q
         // with a far p means they closed in during this step.
         int p = game.wrapDistance(other.savedY - savedY, game.trackLength);
         int q = game.wrapDistance(other.positionY - positionY, game.trackLength);

         //This part is for ram-on prevention when the other is hit
         if (q <= 20 && p > 20 &&
                 isAlongside(other)) {
            applyCollision(other);
         } else if (p <= 20 && q <= 20 && isAlongside(other)) {
            applyCollision(other);
            //This part is for avoiding stalls for two adjected vehicles
            heading = (byte) game.clamp(heading +
                    ((savedX + 15) - (other.savedX + 15)) * 3,
                    -45 + Game.steerLimit[speedLevel],
                    45 - Game.steerLimit[speedLevel]);
            other.heading = (byte) game.clamp(other.heading +
                    ((other.savedX + 15) - (savedX + 15)) * 3,
                    -45 + Game.steerLimit[other.speedLevel],
                    45 - Game.steerLimit[other.speedLevel]);

         }
      }
   }

   //This checks whether the racer overlaps the obstacle on the given side
   public final boolean canChangeLane(int dir) {
      int spriteType;
      int ofs;
      // The obstacle sprite type (entry / 16) indexes the three-entry width and offset arrays, so
      // it must be 0..2.
      spriteType = game.segments[segment + 3] / 16;
      if (dir == -1) {
         ofs = -game.map.spriteWidths[spriteType] -
                 game.map.spriteOffsets[spriteType];
      } else {
         ofs = game.map.spriteOffsets[spriteType];
      }

      // Overlap of the racer's 30-wide span with the obstacle strip 143 to that side of the track
      // centre; direction is set only on a hit.
      if (positionX + 15 >
              mapX + dir * 143 + ofs &&
              positionX -
                      15 <
                      mapX + dir * 143 + ofs +
                      game.map.spriteWidths[spriteType]) {
         direction = (byte) dir;
         return true;
      }
      return false;
   }

   /**
    * This handles collisions, obstacles and leaving the track
    */
   public final void decide() {
      if (stunTimer > 0) {
         stunTimer--;
         return;
      }
      if (penaltyTimer > 0) {
         penaltyTimer--;
         return;
      }
      // Takes the racer one rank ahead, wrapping rank 0 to 9; entry 9 stands for the player.
      byte opponent = game.rankOrder[(game.ranks[carIndex] + 9) % 10];
      if (opponent == 9) {
         avoidRacer(game.player);
      } else {
         avoidRacer(game.opponents[opponent]);
      }
      // On track while positionX is within 98 (113 - 15) of the centre mapX.
      if (!
              (positionX + 113 -
                      15 >=
                      mapX &&
                      positionX -
                              113 +
                              15 <=
                              mapX)) {
         boolean insideTrap = false;
         // Low two bits of the segment flags: 0 no obstacles, 1 left, 2 right, 3 both. Bits 2-3
         // set their spacing d = 20, 40, 60 or 80.
         if (game.segments[segment + 3] % 4 != 0) {
            int d = 20 +
                    (game.segments[segment + 3] / 4 % 4) *
                            20;

            // A hit needs this step's advance to pass the segment end or a multiple of d: with d =
            // 40, going from 82 to 78 remaining gives remainders 38 > 2.
            if ((positionY - savedY + segmentDist > game.segments[segment + 1] ||
                    segmentDist %
                            d > (segmentDist + positionY - savedY) % d)) {
               int l = game.segments[segment + 3] % 4;
               // Maps 1 to -1 and 2 to +1.
               int dir = (l - 1) * 2 - 1;

               if (l == 3 && (canChangeLane(-1) || canChangeLane(1))) {
                  applyHitPenalty();

                  insideTrap = true;
               } else if (canChangeLane(dir)) {
                  applyHitPenalty();

                  insideTrap = true;
               }
            }
         }
         // More than 100 beyond the edge limit, the next physics step pushes the racer 5 units
         // back toward the centre.
         if (positionX + 113 - 15 < mapX - 100) {
            pendingSteer = true;
            direction = 1;
         } else if (positionX - 113 +
                 15 > mapX + 100) {
            pendingSteer = true;
            direction = -1;
         }
         if (!insideTrap) {
            // state 2 halves the steering step in updatePhysics.
            state = 2;
            penalty = game.clamp(penalty + speedLevel * 2, 0, 100000);
            if (speed >= 25) {
               speed -= 25;
            }
         }
      } else {
         state = 1;
      }
   }

   //This places racer on map, depending on its current place
   public final void computePlace() {
      int left;
      if ((left = positionX + 113 - mapX) > 0) {
         // left 1..225 maps to places 0..2, so left 113 gives 1; 226 or more, or 0 and below, mean
         // outside.
         place = left * 3 / 226;
         if (place > 2) {
            place = -1;
         }
      } else {
         place = -1;
      }
   }

   //This updates the physics of the vehicle
   public final void updatePhysics() {
      // The penalty lowers the acceleration ceiling: at 100000 drag is -2500, so the racer stops
      // accelerating at speed 2500.
      drag = -penalty / 40;
      if (game.player == this) {
         steer = game.inputSteer;
         throttle = game.inputThrottle;
         if (boostTimer > 0) {
            boostTimer--;
            drag += 500;
         }
      } else {
         // CPU racers ahead of the player get only half of their random offset.
         if (savedY > game.player.savedY) {
            drag -= baseDrag - (randomOffset / 2);
         } else {
            drag -= baseDrag - randomOffset;
         }
      }
      if (stunTimer != 0) {
         throttle = 0;
      }

      // Steering costs 4 speed units per frame.
      speed -= steer * steer * 4;

      if (throttle < 0) {
         speed -= 100;
         if (speed < 0) {
            speed = 0;
         }
      } else if (throttle > 0 && speed < drag + 5000 && penalty != 100000) {
         if (boostTimer > 0) {
            // Speed closes 1/50 of the gap to 5549 when boosted, else 1/100 of the gap to 5099.
            speed += (5549 - speed) / 50;
         } else {
            speed += (5099 - speed) / 100;
         }
      } else {
         // Coasting loses speed/625 rounded up, so any nonzero speed loses at least 1.
         speed -= (624 + speed) / 625;
      }
      speed = game.clamp(speed, 0, 5500);
      speedLevel = (byte) (speed / 50);


      // The self-centring step is 6 at low speed, falling to 2 at level 101 and up, and halves off
      // track. Steering adds twice that step.
      if (absHeading < Math.abs((6 - (speedLevel - 1) / 25) / state)) {
         heading = 0;
      } else {
         heading -= game.sign(heading) * (6 - (speedLevel - 1) / 25) / state;
      }
      heading += steer * (6 - (speedLevel - 1) / 25) / state * 2;




      // Heading magnitude stays within 45, the range used to index sinTable and cosTable.
      heading = (byte) game.clamp(heading, -45 + Game.steerLimit[speedLevel],
              45 - Game.steerLimit[speedLevel]);
      absHeading = Math.abs(heading);

      // Whole units before and after accumulating give the integer step: accumY 1800 then 2300
      // yields deltaY 1.
      deltaX = accumX / 1000;
      deltaY = accumY / 1000;
      accumX += game.sign(heading) * speedLevel * grip *
              Game.sinTable[absHeading] / 2;
      accumY += speedLevel * power * Game.cosTable[absHeading] / 5;
      deltaX = accumX / 1000 - deltaX;
      deltaY = accumY / 1000 - deltaY;

      // A pending push replaces the lateral move for one step. Stun drifts the racer sideways with
      // a fading push, except a player crash, which only slows forward motion as stunTimer falls.
      if (pendingSteer) {
         deltaX = direction * 5;
         pendingSteer = false;
      } else if (stunTimer != 0) {
         if (!collided) {
            deltaX = -direction * (stunTimer / 2);
         } else {
            deltaX = 0;
            deltaY = speedLevel * power * Game.cosTable[absHeading] * stunTimer / 100000;
         }
      }
      positionX += deltaX;
      positionY += deltaY;
      advanceSegment();
      mapX = game.mapPosition(segment, segmentDist, lap);

   }

   //This determines segment and lap of vehicle
   public final void advanceSegment() {
      segmentDist -= deltaY;
      // A loop, so one large step can pass several short segments.
      while (segmentDist < 0) {
         newSegment = true;
         segment = game.nextSegment(segment);


         // Wrapping to segment 1 completes a lap; a bestLap of 0 means no lap has been timed yet.
         if (segment == 1) {
            lap++;
            if (this == game.player) {
               if (game.lapTime < game.bestLap || game.bestLap == 0) {
                  game.bestLap = game.lapTime;
               }
               game.lapTime = 0;
               if (lap == game.laps - 1) {
                  game.finalLapTimer = 30;
               }
            }
         }
         segmentDist += game.segments[segment + 1];
      }
   }

   //This saves current position
   public final void savePosition() {
      // These saved positions are what avoidRacer and decide compare against the current ones.
      savedX = positionX;
      savedY = positionY;
   }

   //This draws racer on the screen if it is visible
   public final void draw() {

      byte oscillation = 0;

      if (stunTimer != 0) {
         // stunTimer is 1..20 here, so bounce needs 20 entries.
         oscillation = Game.bounce[stunTimer - 1];
      }

      if (game.player == this) {
         // Crash animation: frames 0..2 while stunTimer is 20..15, then frame 3 with a lift of
         // (stunTimer-5)/2 from 14 down to 7.
         if (collided) {
            int crashFrame = 3;
            int h = 0;
            if (stunTimer > 14) {
               crashFrame = (20 - stunTimer) / 2;
            }
            if (stunTimer < 15) {
               if (stunTimer < 7) {
                  h = 0;
               } else {
                  h = (stunTimer - 5) / 2;
               }
               // On the last stun frame the player stops, gets 42 blinking penalty frames and is
               // set back on the track centre.
               if (stunTimer == 1) {
                  collided = false;
                  speed = 0;
                  penaltyTimer = 42;
                  positionX = mapX;
                  boostTimer = 0;
               }
            }
            game.graphics.drawImage(game.crashImages[crashFrame], game.centerX, game.groundY - h - 1, Graphics.HCENTER | Graphics.BOTTOM, 0);


            return;
         }

         // Three player sprites: heading 0, 1..23 and 24..45.
         int uSlope = (absHeading + 22) / 23;

         // While penalised the car blinks, drawn two frames and hidden two.
         if ((penaltyTimer >> 1) % 2 == 0) {
            game.graphics.drawImage(game.playerImages[uSlope], game.centerX,
                    game.groundY - oscillation -
                            1, Graphics.HCENTER | Graphics.BOTTOM,
                    DirectGraphics.FLIP_HORIZONTAL *
                            ((45 +
                                    heading) / 46));
            if (boostTimer > 0) {
               int deltaX1;
               int deltaX2;
               byte deltaY1;
               byte deltaY2;

               // Exhaust points swap and mirror with the heading side.
               if (heading < 0) {

                  deltaX1 = Game.exhaustX2[uSlope];
                  deltaX2 = Game.exhaustX1[uSlope];
                  deltaY1 = Game.exhaustY2[uSlope];
                  deltaY2 = Game.exhaustY1[uSlope];
               } else {
                  deltaX1 = -Game.exhaustX1[uSlope];
                  deltaX2 = -Game.exhaustX2[uSlope];
                  deltaY1 = Game.exhaustY1[uSlope];
                  deltaY2 = Game.exhaustY2[uSlope];
               }

               // Above 97 and 95..97 show the first two flame frames; later ones alternate every
               // three frames.
               if (boostTimer > 97) {
                  game.graphics.drawImage(game.boostImages[0], game.centerX +
                          deltaX1, game.groundY - oscillation -
                          1 -
                          deltaY1, Graphics.HCENTER | Graphics.TOP, 0);
                  game.graphics.drawImage(game.boostImages[0], game.centerX +
                          deltaX2, game.groundY - oscillation -
                          1 -
                          deltaY2, Graphics.HCENTER | Graphics.TOP, 0);

               } else if (boostTimer > 94) {
                  game.graphics.drawImage(game.boostImages[1], game.centerX +
                          deltaX1, game.groundY - oscillation -
                          8 -
                          deltaY1, Graphics.HCENTER | Graphics.TOP, 0);
                  game.graphics.drawImage(game.boostImages[1], game.centerX +
                          deltaX2, game.groundY - oscillation -
                          8 -
                          deltaY2, Graphics.HCENTER | Graphics.TOP, 0);

               } else if (boostTimer % 6 > 2) {

                  game.graphics.drawImage(game.boostImages[2], game.centerX +
                          deltaX1, game.groundY - oscillation -
                          0 -
                          deltaY1, Graphics.HCENTER | Graphics.TOP, 0);
                  game.graphics.drawImage(game.boostImages[2], game.centerX +
                          deltaX2, game.groundY - oscillation -
                          0 -
                          deltaY2, Graphics.HCENTER | Graphics.TOP, 0);

               } else {

                  game.graphics.drawImage(game.boostImages[3], game.centerX +
                          deltaX1, game.groundY - oscillation -
                          1 -
                          deltaY1, Graphics.HCENTER | Graphics.TOP, 0);
                  game.graphics.drawImage(game.boostImages[3], game.centerX +
                          deltaX2, game.groundY - oscillation -
                          1 -
                          deltaY2, Graphics.HCENTER | Graphics.TOP, 0);

               }
            }
         }
      } else {
         int depth;
         // Racers with depth 100 or more are not drawn; depth/20 picks the size band.
         if ((depth = game.racerDepth[carIndex] + oscillation) < 100) {
            int band;
            int g;
            // Only the three nearest bands show slope frames, and only from a heading of 7 up.
            if ((band = depth / 20) <= 2 &&
                    absHeading >= 7) {
               g = game.sign(heading) *
                       ((absHeading + 22) / 23);
            } else {
               g = 0;
            }
            frameCounter++;
            // The slope frame may change only after more than 5 frames, which damps flicker.
            if (g != lastDraw && frameCounter > 5) {
               lastDraw = g;
               frameCounter = 0;
            } else if (band < 3) {
               g = lastDraw;
            }

            int flipSprite = 0;

            if (g > 0) {
               flipSprite = DirectGraphics.FLIP_HORIZONTAL;
            }
            g = Math.abs(g);

            // The lateral offset shrinks with depth by (226 - 4*depthHeight)/226 for perspective.
            game.graphics.drawImage(game.opponentImages[g][band], (savedX - game.player.savedX) * (226 - Game.depthHeight[depth] * 4) / 226 + game.depthOffsetX[depth] + game.centerX, game.groundY - Game.depthHeight[depth], Graphics.HCENTER | Graphics.BOTTOM, flipSprite);
         } else {
            // A hidden racer may switch slope frames as soon as it reappears.
            frameCounter = 15;
         }
      }
   }
}
