import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

/**
 * The main class of the game: menus, the race loop, the road view and the
 * track editor screen.
 */
public final class Game extends Canvas implements Runnable, CommandListener {
   public static final int FRAME = 60;   //milliseconds per frame
   public static final int DEPTH = 8;   //track units per depth step of the view

   //sine and cosine of 0..45 degrees in hundredths
   public static final int[] sinTable = new int[46];
   public static final int[] cosTable = new int[46];
   //heading kept back from 45 at each speed level
   public static final byte[] steerLimit = new byte[111];
   //vertical bounce of a stunned car
   public static final byte[] bounce = {0, 1, 1, 0, 1, 2, 1, 0, 2, 3, 2, 0, 2, 4, 3, 0, 3, 5, 4, 2};
   //exhaust points of the three player sprites
   public static final int[] exhaustX1 = {8, 9, 10};
   public static final int[] exhaustX2 = {-8, -6, -4};
   public static final byte[] exhaustY1 = {3, 3, 3};
   public static final byte[] exhaustY2 = {3, 4, 5};
   //height above the ground line of each depth step
   public static final int[] depthHeight = new int[100];

   static {
      for (int i = 0; i < 46; i++) {
         sinTable[i] = (int) (Math.sin(Math.toRadians(i)) * 100 + 0.5);
         cosTable[i] = (int) (Math.cos(Math.toRadians(i)) * 100 + 0.5);
      }
      for (int i = 0; i < 111; i++) {
         steerLimit[i] = (byte) (i * 15 / 110);
      }
      // Perspective with the eye 100 units behind the car: the scale (226 - 4 * height) / 226
      // falls as 100 / (100 + distance).
      for (int i = 0; i < 100; i++) {
         depthHeight[i] = 226 * i * DEPTH / (4 * (100 + i * DEPTH));
      }
   }

   public MotoMIDlet midlet;
   public GameState state;
   public boolean paused = false;
   public Random random = new Random();

   //current track
   public MapLevel map;
   public short[] segments;   //segments[i] is map.trackData[i + 5]
   public int[] segmentX;   //lateral position of the centre line where each segment starts
   public int trackLength;   //length of one lap
   public int lapShift;   //lateral drift of the centre line in one lap
   public int nextTrack = 0;   //position in the shuffled order of the next race

   //racers, by carIndex: opponents 0..8, the player 9
   public Racer player;
   public AiRacer[] opponents = new AiRacer[9];
   public Racer[] racers = new Racer[10];
   public byte[] rankOrder = new byte[10];   //place -> carIndex
   public byte[] ranks = new byte[10];   //carIndex -> place

   //input and race figures
   public byte inputSteer = 0;
   public byte inputThrottle = 0;
   public int laps = 3;
   public int lapTime = 0;   //milliseconds
   public int bestLap = 0;   //milliseconds, 0 for none yet
   public int finalLapTimer = 0;
   public boolean racing = false;
   public Thread loop;   //the frame loop of the current race

   //drawing
   public Image screen;   //the race view is drawn here once a frame
   public DirectGraphics graphics;
   public int centerX;
   public int groundY;
   public Image[] playerImages = new Image[3];
   public Image[] crashImages = new Image[4];
   public Image[] boostImages = new Image[4];
   public Image[][] opponentImages = new Image[3][5];
   public Image[] spriteImages = new Image[3];
   public int[] racerDepth = new int[10];
   public int[] depthOffsetX = new int[100];
   public int[] roadX = new int[100];   //screen x of the centre line at each depth
   public int[] roadW = new int[100];   //half width of the road at each depth
   public int[] sideFlags = new int[100];   //segment flags where roadside sprites stand

   //editor
   public boolean editing = false;
   public MapLevel editMap;
   public int selected = 0;   //chosen segment

   //online scores
   public String scoreUrl;
   public String status = "";

   //screens and commands
   public List menu = new List("Racer", List.IMPLICIT, new String[]{"Race", "Track editor", "Online scores", "Exit"}, null);
   public List trackList;
   public Form scoreForm = new Form("Online scores");
   public StringItem scoreText = new StringItem(null, "");
   public TextBox nameBox = new TextBox("Your name", "", 12, TextField.ANY);
   public Command backCommand = new Command("Back", Command.BACK, 1);
   public Command okCommand = new Command("OK", Command.OK, 1);
   public Command saveCommand = new Command("Save", Command.SCREEN, 1);
   public Command raceCommand = new Command("Race", Command.SCREEN, 2);
   public Command sendCommand = new Command("Send", Command.SCREEN, 1);
   public Command rankingCommand = new Command("Ranking", Command.SCREEN, 2);

   public Game(MotoMIDlet midlet) {
      this.midlet = midlet;
      scoreUrl = midlet.getAppProperty("Score-URL");
      centerX = getWidth() / 2;
      groundY = getHeight() - 40;
      screen = Image.createImage(getWidth(), getHeight());
      graphics = DirectUtils.getDirectGraphics(screen.getGraphics());
      for (int i = 0; i < 4; i++) {
         crashImages[i] = load("crash" + i);
         boostImages[i] = load("boost" + i);
      }
      for (int i = 0; i < 3; i++) {
         playerImages[i] = load("player" + i);
         for (int k = 0; k < 5; k++) {
            opponentImages[i][k] = load("car" + i + k);
         }
      }
      menu.setCommandListener(this);
      scoreForm.append(scoreText);
      scoreForm.addCommand(sendCommand);
      scoreForm.addCommand(rankingCommand);
      scoreForm.addCommand(backCommand);
      scoreForm.setCommandListener(this);
      nameBox.addCommand(okCommand);
      nameBox.addCommand(backCommand);
      nameBox.setCommandListener(this);
      setCommandListener(this);
   }

   public final Image load(String name) {
      try {
         return Image.createImage("/" + name + ".png");
      } catch (IOException e) {
         return Image.createImage(1, 1);
      }
   }

   /**
    * Shows the menu the first time, resumes a paused race after that
    */
   public final void start() {
      if (state == null) {
         state = new GameState();
         midlet.display.setCurrent(menu);
      }
      paused = false;
   }

   public final int clamp(int v, int min, int max) {
      return v < min ? min : (v > max ? max : v);
   }

   public final int sign(int v) {
      return v > 0 ? 1 : (v < 0 ? -1 : 0);
   }

   //d into 0..m-1
   public final int wrapDistance(int d, int m) {
      d %= m;
      return d < 0 ? d + m : d;
   }

   //segment after s, back to the first after the last
   public final int nextSegment(int s) {
      return segments[s + 4] == -1 ? 1 : s + 3;
   }

   /**
    * Lateral position of the track centre in a segment: a bend with heading entry h
    * moves the centre 5 / h sideways for each unit along, laps add up
    * @param segment the segment
    * @param remaining distance left to its end
    * @param lap the lap
    */
   public final int mapPosition(int segment, int remaining, int lap) {
      int x = lap * lapShift + segmentX[segment];
      if (segments[segment + 2] != 0) {
         x += (segments[segment + 1] - remaining) * 5 / segments[segment + 2];
      }
      return x;
   }

   /**
    * Sets up a race on the given track and starts the frame loop
    */
   public final synchronized void startRace(MapLevel level) {
      map = level;
      segments = new short[map.trackData.length - 5];
      System.arraycopy(map.trackData, 5, segments, 0, segments.length);
      segmentX = new int[segments.length];
      trackLength = 0;
      lapShift = 0;
      int s = 1;
      do {
         segmentX[s] = lapShift;
         trackLength += segments[s + 1];
         lapShift = mapPosition(s, 0, 0);
         s = nextSegment(s);
      } while (s != 1);
      for (int i = 0; i < map.frames; i++) {
         spriteImages[i] = load("side" + map.variant + i);
      }

      // A grid of three rows of three ahead of the player, who starts last in the centre lane.
      for (int i = 0; i < 9; i++) {
         opponents[i] = new AiRacer(this, i % 3, 40 * (3 - i / 3), wrapDistance(random.nextInt(), 300), 0, (byte) i, (byte) i, 5, 8);
         racers[i] = opponents[i];
         rankOrder[i] = (byte) i;
         ranks[i] = (byte) i;
      }
      player = new Racer(this, 0, (byte) 9, 1, (byte) 9, 5, 5);
      racers[9] = player;
      rankOrder[9] = 9;
      ranks[9] = 9;
      inputSteer = 0;
      inputThrottle = 0;
      lapTime = 0;
      bestLap = 0;
      finalLapTimer = 0;
      paused = false;
      racing = true;
      render();
      midlet.display.setCurrent(this);
      loop = new Thread(this);
      loop.start();
   }

   /**
    * The frame loop of a race
    */
   public final void run() {
      while (racing && loop == Thread.currentThread()) {
         long t = System.currentTimeMillis();
         if (!paused) {
            update();
            repaint();
         }
         try {
            Thread.sleep(Math.max(10, FRAME - (System.currentTimeMillis() - t)));
         } catch (InterruptedException e) {
         }
      }
   }

   /**
    * One frame of the race: every car moves, then decides, then saves its position
    */
   public final synchronized void update() {
      if (!racing) {
         return;
      }
      lapTime += FRAME;
      if (finalLapTimer > 0) {
         finalLapTimer--;
      }
      for (int i = 0; i < 9; i++) {
         opponents[i].updateAi();
      }
      for (int i = 0; i < 10; i++) {
         racers[i].updatePhysics();
      }
      for (int i = 0; i < 10; i++) {
         racers[i].decide();
      }
      for (int i = 0; i < 10; i++) {
         racers[i].savePosition();
      }
      player.computePlace();

      // Places by distance run, kept in order by insertion.
      for (int i = 1; i < 10; i++) {
         byte c = rankOrder[i];
         int k = i;
         while (k > 0 && racers[rankOrder[k - 1]].positionY < racers[c].positionY) {
            rankOrder[k] = rankOrder[k - 1];
            k--;
         }
         rankOrder[k] = c;
      }
      for (int i = 0; i < 10; i++) {
         ranks[rankOrder[i]] = (byte) i;
         racerDepth[i] = wrapDistance(racers[i].positionY - player.positionY, trackLength) / DEPTH;
      }
      render();

      if (player.lap >= laps) {
         racing = false;
         Alert alert = new Alert("Finish", "Place " + (ranks[9] + 1) + " of 10\nBest lap " + time(bestLap), null, AlertType.INFO);
         alert.setTimeout(Alert.FOREVER);
         midlet.display.setCurrent(alert, menu);
      }
   }

   //milliseconds as seconds and tenths
   public final String time(int ms) {
      return ms / 1000 + "." + ms / 100 % 10;
   }

   //fills the band between two depths of the road as a trapezoid
   public final void band(Graphics g, int x1, int w1, int y1, int x2, int w2, int y2) {
      g.fillTriangle(x1 - w1, y1, x1 + w1, y1, x2 + w2, y2);
      g.fillTriangle(x1 - w1, y1, x2 + w2, y2, x2 - w2, y2);
   }

   /**
    * Draws the race view into the screen image
    */
   public final void render() {
      Graphics g = screen.getGraphics();
      int w = getWidth();
      int h = getHeight();
      g.setColor(0x80c0ff);
      g.fillRect(0, 0, w, h);

      // The view follows the player's course: what lies ahead shifts as the heading turns.
      int turn = -sign(player.heading) * 5 * player.grip * sinTable[player.absHeading];
      int turnBase = 2 * player.power * cosTable[player.absHeading];

      // Walks the track ahead of the player one depth step at a time.
      int s = player.segment;
      int rem = player.segmentDist;
      int lap = player.lap;
      for (int d = 0; d < 100; d++) {
         boolean mark = false;
         if (d > 0) {
            rem -= DEPTH;
            while (rem < 0) {
               s = nextSegment(s);
               if (s == 1) {
                  lap++;
               }
               rem += segments[s + 1];
               mark = true;
            }
         }
         int spacing = 20 + segments[s + 3] / 4 % 4 * 20;
         mark = d > 0 && (mark || (rem + DEPTH) / spacing != rem / spacing);
         sideFlags[d] = mark ? segments[s + 3] : 0;

         int scale = 226 - depthHeight[d] * 4;
         depthOffsetX[d] = turn * d * DEPTH / turnBase * scale / 226;
         roadX[d] = centerX + (mapPosition(s, rem, lap) - player.savedX) * scale / 226 + depthOffsetX[d];
         roadW[d] = 113 * scale / 226;
         if (d > 0 && depthHeight[d] > depthHeight[d - 1]) {
            int y1 = groundY - depthHeight[d];
            int y2 = groundY - depthHeight[d - 1];
            int stripe = (rem / 40) % 2;
            g.setColor(stripe == 0 ? 0x40a040 : 0x309030);
            g.fillRect(0, y1, w, y2 - y1);
            g.setColor(stripe == 0 ? 0x808080 : 0x747474);
            band(g, roadX[d], roadW[d], y1, roadX[d - 1], roadW[d - 1], y2);
            if (stripe == 0) {
               g.setColor(0xffffff);
               band(g, roadX[d] - roadW[d] / 3, roadW[d] / 50, y1, roadX[d - 1] - roadW[d - 1] / 3, roadW[d - 1] / 50, y2);
               band(g, roadX[d] + roadW[d] / 3, roadW[d] / 50, y1, roadX[d - 1] + roadW[d - 1] / 3, roadW[d - 1] / 50, y2);
            }
         }
      }
      // Below the ground line the road runs on as straight lines towards the viewer.
      int yb = h - groundY;
      int y10 = depthHeight[10];
      g.setColor(0x40a040);
      g.fillRect(0, groundY, w, yb);
      g.setColor(0x808080);
      band(g, roadX[0], roadW[0], groundY, roadX[0] + (roadX[0] - roadX[10]) * yb / y10, roadW[0] + (roadW[0] - roadW[10]) * yb / y10, h);

      // Roadside sprites and CPU cars from far to near.
      for (int d = 99; d >= 0; d--) {
         int f = sideFlags[d];
         if (f % 4 != 0) {
            int t = f / 16;
            int scale = 226 - depthHeight[d] * 4;
            int sw = map.spriteWidths[t] * scale / 226 + 1;
            int sh = spriteImages[t].getHeight() * scale / 226 + 1;
            int y = groundY - depthHeight[d];
            for (int side = -1; side <= 1; side += 2) {
               if ((f % 4 & (side + 3) / 2) != 0) {
                  // The obstacle strip of Racer.canChangeLane, 143 to the side of the centre.
                  int x = roadX[d] + side * (roadW[d] * 143 / 113 + (map.spriteOffsets[t] + map.spriteWidths[t] / 2) * scale / 226);
                  g.setClip(x - sw / 2, y - sh, sw, sh);
                  g.drawImage(spriteImages[t], x, y, Graphics.BOTTOM | Graphics.HCENTER);
                  g.setClip(0, 0, w, h);
               }
            }
         }
         for (int i = 0; i < 9; i++) {
            if (racerDepth[i] == d) {
               opponents[i].draw();
            }
         }
      }
      player.draw();

      // Race figures
      g.setColor(0x000000);
      g.drawString("LAP " + Math.min(player.lap + 1, laps) + "/" + laps + "  POS " + (ranks[9] + 1) + "/10", 2, 2, Graphics.TOP | Graphics.LEFT);
      g.drawString("TIME " + time(lapTime) + "  BEST " + time(bestLap), 2, 16, Graphics.TOP | Graphics.LEFT);
      if (finalLapTimer > 0) {
         g.setColor(0xff0000);
         g.drawString("FINAL LAP", centerX, 40, Graphics.TOP | Graphics.HCENTER);
      }
   }

   /**
    * Draws the race view, or the track editor
    */
   public final void paint(Graphics g) {
      if (!editing) {
         g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
         return;
      }
      g.setColor(0x000000);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setColor(0xffffff);
      int count = (editMap.pointCount - 8) / 3;
      int rowHeight = g.getFont().getHeight();
      g.drawString(editMap.name + "  " + count + " segments", 2, 0, Graphics.TOP | Graphics.LEFT);
      g.drawString("length  bend", 2, rowHeight, Graphics.TOP | Graphics.LEFT);
      int rows = getHeight() / rowHeight - 2;
      int first = clamp(selected - rows / 2, 0, Math.max(0, count - rows));
      for (int k = first; k < count && k < first + rows; k++) {
         int l = editMap.segmentOffset(k);
         g.drawString((k == selected ? "> " : "   ") + (k + 1) + ":  " + editMap.trackData[l - 2] + "  " + editMap.trackData[l - 1], 2, (k - first + 2) * rowHeight, Graphics.TOP | Graphics.LEFT);
      }
   }

   public final void keyPressed(int keyCode) {
      int action = getGameAction(keyCode);
      if (editing) {
         int count = (editMap.pointCount - 8) / 3;
         if (action == UP) {
            selected = Math.max(0, selected - 1);
         } else if (action == DOWN) {
            selected = Math.min(count - 1, selected + 1);
         } else if (action == LEFT || action == RIGHT) {
            editMap.adjustValue(selected, action == LEFT ? -1 : 1);
         } else if (keyCode == KEY_NUM1 || keyCode == KEY_NUM3) {
            editMap.adjustLength(selected, keyCode == KEY_NUM1 ? -50 : 50);
         } else if (keyCode == KEY_NUM7) {
            editMap.insertSegment(selected);
         } else if (keyCode == KEY_NUM9 && count > 1) {
            editMap.removeSegment(selected);
            selected = Math.min(selected, count - 2);
         }
         repaint();
      } else if (action == LEFT || action == RIGHT) {
         inputSteer = (byte) (action == LEFT ? -1 : 1);
      } else if (action == UP || action == DOWN) {
         inputThrottle = (byte) (action == UP ? 1 : -1);
      } else if (action == FIRE && player != null && player.boostTimer == 0) {
         player.boostTimer = 100;
      }
   }

   public final void keyRepeated(int keyCode) {
      if (editing) {
         keyPressed(keyCode);
      }
   }

   public final void keyReleased(int keyCode) {
      int action = getGameAction(keyCode);
      if (action == LEFT || action == RIGHT) {
         inputSteer = 0;
      } else if (action == UP || action == DOWN) {
         inputThrottle = 0;
      }
   }

   /**
    * Opens a track in the editor screen
    */
   public final void edit(MapLevel level) {
      editMap = level;
      selected = 0;
      editing = true;
      addCommand(saveCommand);
      addCommand(raceCommand);
      addCommand(backCommand);
      midlet.display.setCurrent(this);
      repaint();
   }

   //leaves the editor screen
   public final void endEdit() {
      editing = false;
      removeCommand(saveCommand);
      removeCommand(raceCommand);
      removeCommand(backCommand);
   }

   /**
    * Lists the saved tracks and a new one
    */
   public final void showTracks() {
      int n = 0;
      try {
         RecordStore rs = RecordStore.openRecordStore("Maps", true);
         n = rs.getNumRecords();
         rs.closeRecordStore();
      } catch (Exception e) {
      }
      trackList = new List("Tracks", List.IMPLICIT);
      for (int i = 0; i < n; i++) {
         trackList.append(new MapLevel(15 + i).name, null);
      }
      trackList.append("New track", null);
      trackList.addCommand(backCommand);
      trackList.setCommandListener(this);
      midlet.display.setCurrent(trackList);
   }

   /**
    * Shows the online scores screen, asking for the player's name the first time
    */
   public final void showScores() {
      if (state.playerName.length() == 0) {
         midlet.display.setCurrent(nameBox);
         return;
      }
      scoreText.setText(state.playerName + ", best lap " + time(bestLap) + "\n" + status);
      midlet.display.setCurrent(scoreForm);
   }

   //letters and digits as they are, the rest as %XX
   public final String encode(String text) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9') {
            sb.append(c);
         } else {
            sb.append('%').append(Integer.toHexString(0x100 | c & 0xff).substring(1));
         }
      }
      return sb.toString();
   }

   /**
    * Sends a request to the score server
    * @param query the request's query, after "?"
    * @param reqType 1 for POST, else GET
    */
   public final void fetch(String query, int reqType) {
      status = "Connecting...";
      showScores();
      try {
         new HttpFetcher(scoreUrl + "?" + query, reqType, this).startFetch();
      } catch (IOException e) {
         onResponse("exception", reqType);
      }
   }

   //the value of a name in name=value pairs joined by &
   public final String value(String response, String name) {
      int i = ("&" + response).indexOf("&" + name + "=");
      if (i < 0) {
         return "";
      }
      int end = response.indexOf('&', i);
      return response.substring(i + name.length() + 1, end < 0 ? response.length() : end);
   }

   /**
    * Takes the score server's answer: RC a result code, MS its message
    * @param response the answer, or "exception" when the connection failed
    * @param reqType the request type it answers
    */
   public final void onResponse(String response, int reqType) {
      if (response.equals("exception")) {
         status = "Error: no answer from the server";
      } else if (!value(response, "RC").equals("0")) {
         status = "Error: " + value(response, "MS");
      } else {
         status = value(response, "MS");
      }
      showScores();
   }

   public final void commandAction(Command c, Displayable d) {
      if (d == menu) {
         int i = menu.getSelectedIndex();
         if (i == 0) {
            startRace(new MapLevel(state.shuffledOrder[nextTrack]));
            nextTrack = (nextTrack + 1) % 15;
         } else if (i == 1) {
            showTracks();
         } else if (i == 2) {
            showScores();
         } else {
            midlet.destroyApp(true);
         }
      } else if (c == backCommand) {
         endEdit();
         midlet.display.setCurrent(menu);
      } else if (d == trackList) {
         edit(new MapLevel(15 + trackList.getSelectedIndex()));
      } else if (c == saveCommand) {
         editMap.save();
      } else if (c == raceCommand) {
         endEdit();
         startRace(editMap);
      } else if (c == okCommand) {
         state.playerName = nameBox.getString().trim();
         showScores();
      } else if (c == sendCommand) {
         if (bestLap == 0) {
            status = "Race first: no lap timed yet";
            showScores();
         } else {
            fetch("name=" + encode(state.playerName) + "&time=" + bestLap, 1);
         }
      } else if (c == rankingCommand) {
         fetch("ranking", 2);
      }
   }
}
