/*
 * Drives the game's online score screen against a local ScoreServer. A race yields a best lap,
 * which is sent under two names and then read back as a ranking. A second test requires that
 * failing servers show their error on the score screen itself. The phone, game and server are
 * static state shared by both tests: they are set up once, and the server is stopped after all
 * tests.
 */
import static org.junit.Assert.*;

import java.net.ServerSocket;

import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ScoresTest {
   static MotoMIDlet midlet;
   static Game game;
   static HttpServer server;
   static String host;

   @BeforeClass
   public static void start() throws Exception {
      midlet = Phone.start();
      game = midlet.game;
      // Port 0 lets the system pick a free port, so host is built from the port actually bound.
      server = ScoreServer.start(0);
      host = "http://localhost:" + server.getAddress().getPort();
   }

   @AfterClass
   public static void stop() {
      server.stop(0);
   }

   //runs a command of the scores screen and waits for the server's answer
   static String ask(javax.microedition.lcdui.Command command) throws Exception {
      game.commandAction(command, game.scoreForm);
      // Polls at most 100 times, 50 ms apart (about 5 seconds), while the status still starts with
      // Connecting.
      for (int i = 0; i < 100 && game.status.startsWith("Connecting"); i++) {
         Thread.sleep(50);
      }
      assertTrue(Phone.shown(midlet, game.scoreForm));
      return game.status;
   }

   @Test
   public void sendTheBestLapAndReadTheRanking() throws Exception {
      game.scoreUrl = host + "/scores";
      game.startRace(new MapLevel(0));
      Phone.drive(game, 5000);
      game.state.playerName = "";
      game.menu.setSelectedIndex(2, true);
      game.commandAction(List.SELECT_COMMAND, game.menu);
      assertTrue(Phone.shown(midlet, game.nameBox));
      game.nameBox.setString("ANNA K");
      game.commandAction(game.okCommand, game.nameBox);
      assertEquals("Sent: place 1 of 1", ask(game.sendCommand));

      int best = game.bestLap;
      game.state.playerName = "BEN";
      // 100 below the first sender's time, so the server inserts BEN ahead of ANNA K, giving place
      // 1 of 2.
      game.bestLap = best - 100;
      assertEquals("Sent: place 1 of 2", ask(game.sendCommand));
      assertEquals("1. BEN " + game.time(best - 100) + "\n2. ANNA K " + game.time(best), ask(game.rankingCommand));
   }

   @Test
   public void errorsShowOnTheSameScreen() throws Exception {
      game.state.playerName = "ANNA";
      server.createContext("/accepted", e -> {
         e.sendResponseHeaders(202, -1);
         e.close();
      });
      game.scoreUrl = host + "/accepted";
      assertEquals("Error: RET202", ask(game.rankingCommand));
      // Binding a socket on port 0 and closing it gives a port nothing listens on, so the request
      // finds no server.
      ServerSocket socket = new ServerSocket(0);
      game.scoreUrl = "http://localhost:" + socket.getLocalPort() + "/scores";
      socket.close();
      assertEquals("Error: no answer from the server", ask(game.rankingCommand));
   }
}
