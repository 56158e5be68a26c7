/*
 * Keeps a five-entry high score table as one record of the "Score" record store, mirrored in a
 * static byte array that getName and getScore fill on first use. setEntry inserts at a rank,
 * pushing lower entries down, and can write the array back. openStore counts nesting, so its own
 * seeding, which saves through a nested open, does not close the store under its caller.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ScoreStore {
   private static RecordStore store = null;
   public static final int MAX_SCORES = 5;
   private static int openCount = 0;
   private static boolean loaded = false;
   // Each 32-byte entry: score in four 7-bit bytes, name length, up to 27 name bytes
   private static byte[] data = new byte[162];
   private static final int ENTRY_SIZE = 32;
   private static final String[] DEFAULT_NAMES = new String[]{"     ", "     ", "     ", "     ", "     "};
   private static final int[] DEFAULT_SCORES = new int[]{5000, 3000, 2000, 1000, 500};

   private static void closeStore() throws RecordStoreException {
      --openCount;
      if (openCount == 0 && store != null) {
         store.closeRecordStore();
         store = null;
      }

   }

   public static String getName(int index) {
      int offset = index * ENTRY_SIZE;
      load();
      return data[offset + 4] != 0 ? new String(data, offset + 5, data[offset + 4]) : new String("");
   }

   public static int getScore(int index) {
      int offset = index * ENTRY_SIZE;
      load();
      // Each byte holds 7 bits, high group first: 5000 is stored as 0, 0, 39, 8 and rebuilt as 39
      // << 7 | 8.
      return data[offset + 0] << 21 | data[offset + 1] << 14 | data[offset + 2] << 7 | data[offset + 3];
   }

   private static void openStore() throws RecordStoreException {
      ++openCount;
      if (store == null) {
         store = RecordStore.openRecordStore("Score", true);
      }

      // An empty store gets a zeroed record, then the defaults inserted rank by rank and saved
      // once after the last.
      if (store.getNumRecords() == 0) {
         for(int i = 0; i < data.length; ++i) {
            data[i] = 0;
         }

         store.addRecord(data, 0, data.length);

         for(int i = 0; i < 4; ++i) {
            setEntry(i, DEFAULT_SCORES[i], DEFAULT_NAMES[i], false);
         }

         setEntry(4, DEFAULT_SCORES[4], DEFAULT_NAMES[4], true);
      }
   }

   private static void load() {
      if (!loaded) {
         try {
            openStore();
            store.getRecord(1, data, 0);
            closeStore();
         } catch (RecordStoreException e) {
            e.printStackTrace();
            // A failed read leaves loaded false, so the next call tries again.
            return;
         }

         loaded = true;
      }
   }

   public static void setEntry(int index, int score, String name, boolean save) {
      int offset = index * ENTRY_SIZE;
      // Shift the lower entries down by one to make room
      System.arraycopy(data, offset, data, offset + ENTRY_SIZE, (MAX_SCORES - index - 1) * ENTRY_SIZE);
      data[offset + 0] = (byte)(score >> 21 & 127);
      data[offset + 1] = (byte)(score >> 14 & 127);
      data[offset + 2] = (byte)(score >> 7 & 127);
      data[offset + 3] = (byte)(score & 127);
      byte[] nameBytes = name.getBytes();
      // Names use the platform default encoding and are cut to 27 bytes, the room left in an
      // entry.
      int nameLength = nameBytes.length > 27 ? 27 : nameBytes.length;
      data[offset + 4] = (byte)nameLength;

      for(int i = 0; i < nameLength; ++i) {
         data[offset + 5 + i] = nameBytes[i];
      }

      if (save) {
         save();
      }

   }

   private static void save() {
      try {
         openStore();
         store.setRecord(1, data, 0, data.length);
         closeStore();
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }

   }
}
