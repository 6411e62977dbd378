/*
 * Drives the track editor in the emulator that Phone starts, then checks the MapLevel editing
 * calls directly. The first test goes from the menu to the track list and the editor, edits with
 * keys, saves, reopens the saved track and races it to the end. The other tests call adjustValue,
 * adjustLength, insertSegment and removeSegment on a fresh track and compare trackData. All tests
 * share one Game and one record store.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class EditorTest {
   static Game game;

   @BeforeClass
   public static void start() {
      game = Phone.start().game;
   }

   //a new track from the template, whatever is saved already
   static MapLevel newTrack() throws Exception {
      // showTracks lists saved records as MapLevel(15 + i), and the entry after them is "New
      // track", so 15 + saved is the index the editor opens as the template.
      RecordStore rs = RecordStore.openRecordStore("Maps", true);
      int saved = rs.getNumRecords();
      rs.closeRecordStore();
      return new MapLevel(15 + saved);
   }

   static void press(int gameAction) {
      // keyPressed maps the code back with getGameAction, so a key code from getKeyCode takes the
      // same path as a real key.
      game.keyPressed(game.getKeyCode(gameAction));
   }

   @Test
   public void makeSaveReopenAndRaceATrack() throws Exception {
      game.menu.setSelectedIndex(1, true);
      game.commandAction(List.SELECT_COMMAND, game.menu);
      // This needs the "Maps" store to be empty when the test runs.
      assertEquals(1, game.trackList.size());   //only "New track"
      game.commandAction(List.SELECT_COMMAND, game.trackList);
      assertTrue(game.editing);
      press(Canvas.RIGHT);   //bend right
      game.keyPressed(Canvas.KEY_NUM3);   //longer
      game.keyPressed(Canvas.KEY_NUM7);   //a new segment after it
      press(Canvas.DOWN);
      press(Canvas.LEFT);   //bend left
      press(Canvas.LEFT);
      // Saving twice must replace the record rather than add a second one, which the count of 1
      // below checks.
      game.commandAction(game.saveCommand, game);
      game.commandAction(game.saveCommand, game);
      short[] made = game.editMap.trackData;
      RecordStore rs = RecordStore.openRecordStore("Maps", false);
      assertEquals(1, rs.getNumRecords());
      rs.closeRecordStore();

      game.commandAction(game.backCommand, game);
      game.menu.setSelectedIndex(1, true);
      game.commandAction(List.SELECT_COMMAND, game.menu);
      assertEquals("UNTITLED", game.trackList.getString(0));
      game.trackList.setSelectedIndex(0, true);
      game.commandAction(List.SELECT_COMMAND, game.trackList);
      // Traced from the edits above: RIGHT turns the first bend from 0 to 125, NUM3 makes the
      // length 100 + 50 = 150, NUM7 adds a segment of 300 after it, DOWN selects that segment and
      // two LEFTs give -124. The list ends with -1.
      assertArrayEquals(new short[]{15, 0, 0, 0, 200, 0, 0, 150, 125, 0, 300, -124, 0, -1}, game.editMap.trackData);
      assertArrayEquals(made, game.editMap.trackData);

      game.commandAction(game.raceCommand, game);
      assertFalse(game.editing);
      // startRace is given editMap itself, so the race runs on the edited object and not on a copy
      // read back from the store.
      assertSame(game.editMap, game.map);
      Phone.drive(game, 3000);
      assertEquals(3, game.player.lap);
   }

   @Test
   public void bendsJumpRefuseAndWrap() throws Exception {
      MapLevel level = newTrack();
      level.adjustValue(0, 1);
      // Index 8 is the bend of the first segment, because segments starts at trackData[5]. One
      // step up from 0 gives 125, the gentlest bend, since mapPosition moves the centre by 5 / h
      // for each unit.
      assertEquals(125, level.trackData[8]);
      level.adjustValue(0, -1);
      assertEquals(0, level.trackData[8]);   //past 125 wraps to 0
      level.adjustValue(0, -1);
      assertEquals(-125, level.trackData[8]);
      level.trackData[8] = 7;
      level.adjustValue(0, 1);
      assertEquals(7, level.trackData[8]);   //6 is refused
   }

   @Test
   public void lengthNeverBelow100() throws Exception {
      MapLevel level = newTrack();
      level.adjustLength(0, 50);
      // Index 7 is the length of the first segment, which starts at 100 in the template.
      assertEquals(150, level.trackData[7]);
      level.adjustLength(0, -200);
      assertEquals(100, level.trackData[7]);
   }

   @Test
   public void insertAndRemoveKeepTheOtherSegments() throws Exception {
      MapLevel level = newTrack();
      // Each insert places a segment of length 300, with bend 0 and flags 0, right after the given
      // segment. The second insert therefore pushes the -30 bend on to the third segment.
      level.trackData[8] = 40;
      level.insertSegment(0);
      level.trackData[11] = -30;
      level.insertSegment(0);
      assertArrayEquals(new short[]{15, 0, 0, 0, 200, 0, 0, 100, 40, 0, 300, 0, 0, 300, -30, 0, -1}, level.trackData);
      // pointCount is the whole array length, which gives (17 - 8) / 3 = 3 segments in the
      // editor's count.
      assertEquals(17, level.pointCount);
      level.removeSegment(1);
      // Removing segment 1 moves each later triple down by three places.
      assertArrayEquals(new short[]{15, 0, 0, 0, 200, 0, 0, 100, 40, 0, 300, -30, 0, -1}, level.trackData);
      level.removeSegment(0);
      assertArrayEquals(new short[]{15, 0, 0, 0, 200, 0, 0, 300, -30, 0, -1}, level.trackData);
      assertEquals(11, level.pointCount);
   }
}
