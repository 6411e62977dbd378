import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's online score server, which cannot be had here. It keeps the names
 * and lap times it is sent (POST /scores?name=N&time=MS), in memory, and answers the ranking
 * (GET /scores), best time first, in the game's RC=code&MS=message form.
 * Start: java -cp target/racer-stubs.jar ScoreServer [port]
 */
public final class ScoreServer implements HttpHandler {
   private final List<String> names = new ArrayList<String>();
   private final List<Integer> times = new ArrayList<Integer>();

   public static void main(String[] args) throws IOException {
      start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
   }

   public static HttpServer start(int port) throws IOException {
      HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.createContext("/scores", new ScoreServer());
      server.start();
      return server;
   }

   public synchronized void handle(HttpExchange exchange) throws IOException {
      String answer;
      String query = exchange.getRequestURI().getRawQuery();
      if (exchange.getRequestMethod().equals("POST")) {
         String name = null;
         int time = 0;
         for (String pair : (query == null ? "" : query).split("&")) {
            String[] nv = pair.split("=", 2);
            if (nv.length == 2 && nv[0].equals("name")) {
               name = URLDecoder.decode(nv[1], "UTF-8").replace('&', ' ');
            } else if (nv.length == 2 && nv[0].equals("time") && nv[1].matches("[0-9]{1,9}")) {
               time = Integer.parseInt(nv[1]);
            }
         }
         if (name == null || name.isEmpty() || time == 0) {
            answer = "RC=1&MS=A name and a time are needed";
         } else {
            int i = 0;
            while (i < times.size() && times.get(i) <= time) {
               i++;
            }
            names.add(i, name);
            times.add(i, time);
            answer = "RC=0&MS=Sent: place " + (i + 1) + " of " + times.size();
         }
      } else {
         StringBuilder ranking = new StringBuilder();
         for (int i = 0; i < times.size(); i++) {
            ranking.append(i + 1).append(". ").append(names.get(i)).append(' ')
                    .append(times.get(i) / 1000).append('.').append(times.get(i) / 100 % 10).append('\n');
         }
         answer = "RC=0&MS=" + (times.isEmpty() ? "No times yet" : ranking.toString());
      }
      byte[] body = answer.getBytes("ISO-8859-1");
      exchange.sendResponseHeaders(200, body.length);
      OutputStream out = exchange.getResponseBody();
      out.write(body);
      out.close();
   }
}
