import java.util.Random;

/**
 * This class represents data of a given game user
 */
public final class GameState {
   public String playerName = "";   //human player name
   public byte rank = 0;   //player rank
   public int startMoney = 50000;
   public int money = 10000;   //money in the bank
   public short[] highScores = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   public byte[] upgrades =
           {0, 0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * The distinct negative starts let hasDistinctValues pass while slots are still being filled.
    */
   public byte[] shuffledOrder = {-1,-2,-3,-4,-5,-6,-7,-8,-9,-10,-11,-12,-13,-14,-15};   //shuffled order of the tracks
   public int wins = 0;   //number of wins
   public byte mode = 0;   //game mode
   public byte volume = 1;   //music volume
   public byte difficulty = 1;   //game difficulty

   public GameState() {
      //Randomizing track order
      Random rand = new Random(System.currentTimeMillis());
      for (int i = 0; i < 15; i++) {
         // nextInt() % 15 is -14..14, and Math.abs gives 0..14.
         shuffledOrder[i] = (byte) Math.abs(rand.nextInt() % 15);
         // Redraws until unique, so the result is a permutation of 0..14.
         while (!hasDistinctValues()) {
            shuffledOrder[i] = (byte) Math.abs(rand.nextInt() % 15);
         }
      }
   }

   //Checks that the shuffled order holds no duplicates
   public final boolean hasDistinctValues() {
      for (int i = 0; i < 15; i++) {
         for (int k = i + 1; k < 15; k++) {
            if (shuffledOrder[i] == shuffledOrder[k]) {
               return false;
            }
         }
      }
      return true;
   }
}
