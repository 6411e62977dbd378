import java.io.InputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * This class contains the track, the list of checkpoints for a level of the
 * game. It also has the features for a map editor also.
 */
public final class MapLevel {
   /**
    * Zero means the map is not stored yet, so save() adds a new record; otherwise it overwrites
    * this record id.
    */
   public int recordId = 0;   //id for records in persistent storage
   public String name;   //track name
   public short[] trackData;   //track description
   /**
    * Eleven matches the length of the new-track template built below.
    */
   public short pointCount = 11;   //number of entries in the track description
   public byte variant;   //graphic variant
   public byte mapType;   //track type (0..2)
   public short maxLength;
   public byte[] spriteWidths;   //sprite widths for a variant
   public byte[] spriteOffsets;   //sprite offsets for a variant
   public short[] horizonLimits;   //horizon limits for a variant for map drawing
   public byte frames = 0;   //pictures in sprite arrays for a variant
   public int levelIndex;   //level number

   /**
    * These are the built-in tracks
    */
   public String[] mapNames = {"XANTIN", "XUMTAS", "YEENA", "QUECKON", "YURIN", "XONAX", "QAANU", "YOZEET", "QIERTINU", "QAZIMUN", "YIFORA", "XOONE", "QERSIS", "YAMNIN", "XANINO"};

   public byte[] mapTypes = {0, 0, 1, 2, 1, 0, 2, 1, 2, 2, 1, 0, 2, 1, 0};

   public MapLevel(int level) {
      levelIndex = level;
      // Levels 0 to 14 are read from maps.dat; higher levels index saved records, with level 15 as
      // record position 0.
      if (level < 15) {
         byte buffer[] = new byte[2];

         //Retrieving built-in track level data from the file
         name = mapNames[level];
         mapType = mapTypes[level];
         try {
            InputStream data =
                    this.getClass().getResourceAsStream("maps.dat");
            // Each level in maps.dat is a 16-bit entry count n followed by n 16-bit entries, so
            // earlier levels are skipped by reading n pairs.
            for (int i = 0; i < level; i++) {
               //Position file cursor to the level start
               //Retrieving length of track data
               data.read(buffer, 0, 2);
               short n = (short) (((buffer[1] & 0xff) << 8) +
                       (buffer[0] & 0xff));
               //Advancing cursor with length of track data
               for (int ii = 0; ii < n; ii++) {
                  data.read(buffer, 0, 2);
               }
            }
            //Retrieving length of track data
            data.read(buffer, 0, 2);
            // Low byte first: bytes 0x0B, 0x00 give 11. Saved records use the opposite order (see
            // readShort).
            short n = (short) (((buffer[1] & 0xff) << 8) + (buffer[0] & 0xff));
            byte[] bytearray = new byte[n * 2];

            //Reading next data
            data.read(bytearray, 0, n * 2);

            trackData = new short[n];

            //Converting bytes to short datas that represents the level data
            for (int i = 0; i < n; i++) {
               trackData[i] = (short) (((bytearray[i * 2 + 1] & 0xff) << 8) +
                       (bytearray[i * 2] & 0xff));
            }
            data.close();
         } catch (Exception e) {
         }
      } else {
         //Retrieving user saved track
         RecordStore rs = null;
         try {
            //Open persistent storage
            rs =
                    RecordStore.openRecordStore("Maps", true);
            RecordEnumeration re =
                    rs.enumerateRecords(null, null, false);
            //Checking whether a saved track is present
            if (level-15 != rs.getNumRecords()) {
               // Skips level-15 record ids in enumeration order.
               for (int i = 0; i < level-15; i++) {
                  re.nextRecordId();
               }
               //Retrieve track data
               recordId = re.nextRecordId();
               byte data[] = rs.getRecord(recordId);

               //Reading track data from storage
               name = new String(data, 1, data[0]);
               int offset = data[0] + 1;

               pointCount = readShort(offset, data);
               offset += 2;
               trackData = new short[pointCount];

               //Converting bytes to short datas that represents the level data
               for (int i = 0; i < pointCount; i++) {
                  trackData[i] = readShort(offset, data);
                  offset += 2;
               }
               mapType = data[offset];
            } else {
               //Creating new track if no track is present
               trackData = new short[]{15, 0, 0, 0, 200, 0, 0, 100, 0, 0, -1};
               name = "UNTITLED";
               mapType = 0;
            }
            rs.closeRecordStore();
         } catch (Exception e) {
            try {
               rs.closeRecordStore();
            } catch (Exception e2) {
            }
         }
      }

      // Any mapType outside 0..2 leaves the sprite arrays null. Case 2 falls into default, which
      // only breaks.
      switch (mapType) {
         case 0:
            variant = 0;
            frames = 3;
            spriteWidths = new byte[]{26, 14, 10};
            spriteOffsets = new byte[]{-13, -7, -5};
            horizonLimits = new short[]{-328, 308};
            maxLength = 3441;
            break;
         case 1:
            variant = 1;
            frames = 3;
            spriteWidths = new byte[]{33, 14, 10};
            spriteOffsets = new byte[]{-17, -7, -5};
            horizonLimits = new short[]{-1, 1602};
            maxLength = 4095;
            break;
         case 2:
            variant = 2;
            frames = 3;
            spriteWidths = new byte[]{19, 14, 10};
            spriteOffsets = new byte[]{-10, -7, -5};
            horizonLimits = new short[]{-2032, 1552};
            maxLength = 1808;
         default:
            break;
      }
   }

   /**
    * Saves the map into persistent storage
    */
   public final void save() {
      // One name-length byte, name, two count bytes, two bytes per entry, one mapType byte:
      // "UNTITLED" with 11 entries needs 8+22+4 = 34 bytes.
      int length = 2 + name.length() + pointCount * 2 + 2;
      byte data[] = new byte[length];

      //Saving track name
      data[0] = (byte)name.length();
      int offset = 1;
      // Assumes one byte per character; the length byte holds name.length(), not the encoded
      // length.
      byte nameBytes[] = name.getBytes();
      for (int i = 0; i < name.length(); i++) {
         data[offset] = nameBytes[i];
         offset++;
      }

      //Saving checkpoint number
      writeShort(pointCount, offset, data);
      offset += 2;
      //Saving checkpoints
      for (int i = 0; i < pointCount; i++) {
         writeShort(trackData[i], offset, data);
         offset += 2;
      }
      data[offset] = mapType;

      try {
         RecordStore rs = RecordStore.openRecordStore("Maps", true);
         if (recordId == 0) {
            recordId = rs.addRecord(data, 0, length);
         } else {
            rs.setRecord(recordId, data, 0, length);
         }
         rs.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /**
    * Removes a segment from the track
    * @param index index of segment
    */
   public final void removeSegment(int index) {
      // l = 3*index+7 is the first entry of the segment's triple; entries l..l+2 are dropped and
      // the rest shift down by three.
      int l = segmentOffset(index) - 2;
      short[] newTrackData = new short[pointCount - 3];
      copyRange(trackData, newTrackData, 0, 0, l);
      copyRange(trackData, newTrackData, l + 3, l, pointCount);
      trackData = newTrackData;
      pointCount -= 3;
   }

   /**
    * Inserts a segment into the track
    * @param index index of segment
    */
   public final void insertSegment(int index) {
      // l = 3*index+10 is just past segment index, so a new segment of length 300 and heading 0
      // becomes segment index+1.
      int l = segmentOffset(index) + 1;
      short[] newTrackData = new short[pointCount + 3];
      copyRange(trackData, newTrackData, 0, 0, l);
      newTrackData[l] = 300;
      newTrackData[l + 1] = 0;
      newTrackData[l + 2] = 0;
      // The source index runs from l to pointCount while the destination starts at l+3.
      copyRange(trackData, newTrackData, l, l + 3, pointCount);
      trackData = newTrackData;
      pointCount += 3;
   }

   /**
    * Converts a short data to two bytes
    * @param data short data to convert
    * @param offset offset of the datas from where it will be written
    * @param bytes datas copied here
    */
   public final void writeShort(short data, int offset, byte[] bytes) {
      // High byte first, the order readShort expects.
      bytes[offset] = (byte) ((data & 65280) >> 8);
      bytes[offset + 1] = (byte) (data & 255);

   }

   /**
    * t_end bounds the source index, so from[f_start..t_end-1] lands at to[t_start...].
    */
   public final void copyRange(short[] from, short[] to, int f_start, int t_start, int t_end) {
      int f0 = f_start;
      int t0 = t_start;
      while (f0 < t_end) {
         to[t0] = from[f0];
         t0++;
         f0++;
      }
   }

   /**
    * Converts a two bytes to a short data
    * @param offset offset of the bytes
    * @param data bytes to convert
    * @return 16bit short data
    */
   public final short readShort(int offset, byte[] data) {
      // Masking with 255 turns each signed byte into 0..255 before combining.
      return (short) (((data[offset] & 255) << 8) +
              (data[offset + 1] & 255));
   }

   /**
    * Adjust the heading of a track segment by a delta value
    * @param index index of checkpoint
    * @param delta incrementing or decrementing heading
    */
   public final void adjustValue(int index, int delta) {
      if (delta == 0) {
         return;
      }
      // The heading is the middle entry of the segment's triple.
      int l = segmentOffset(index) - 1;
      short previous = trackData[l];
      // Zero jumps to 125 in the sign of delta. Results with magnitude 1..6 revert and beyond 125
      // wrap to 0, so headings stay 0 or 7..125 in magnitude. From 7 with delta 1 the value stays
      // 7; from 125 with delta -1 it becomes 0.
      if (trackData[l] == 0) {
         trackData[l] = (short) (125 * delta / Math.abs(delta));
      } else {
         trackData[l] -= delta;
      }

      if (trackData[l] < 7 && trackData[l] > -7 &&
              trackData[l] != 0) {
         trackData[l] = previous;
      } else if (trackData[l] < -125 || trackData[l] > 125) {
         trackData[l] = 0;
      }
   }

   /**
    * Adjust length of a track segment by a delta value
    * @param index index of checkpoint
    * @param delta incrementing or decrementing length
    */
   public final void adjustLength(int index, int delta) {
      // Segment length never drops below 100.
      trackData[segmentOffset(index) - 2] += delta;
      if (trackData[segmentOffset(index) - 2] < 100) {
         trackData[segmentOffset(index) - 2] = 100;
      }
   }

   /**
    * Computes the track segment offset for a kth segment
    * @param k number of segment
    * @return track position of that section
    */
   public final int segmentOffset(int k) {
      // k = 0 gives 9, so length is at 7 and heading at 8.
      return 3 * k + 9;
   }

}
