/*
 * Reads and writes user settings as one-byte records of the "Settings" record store, opening the
 * store for each access and closing it right after. Each getter reads its record until one read
 * succeeds and then answers from a static field. Each setter writes the record and sets the field
 * even when the write throws.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Four one-byte records in the "Settings" store: 1 sound, 2 music, 3 volume, 4 tutorial. Each is
 * read once, then served from its cached field.
 */
public class SettingsStore {
   private static RecordStore store = null;
   /**
    * Also what readInt returns when a record is not exactly one byte.
    */
   private static final byte[] DEFAULT_VOLUME = new byte[]{50};
   // 'F' and 'T': a flag record stores one of these bytes
   private static final byte[] FLAG_BYTES = new byte[]{70, 84};
   private static boolean sound = false;
   private static boolean tutorial = false;
   private static boolean music = false;
   private static int volume;
   private static boolean musicLoaded = false;
   private static boolean soundLoaded = false;
   private static boolean volumeLoaded = false;
   private static boolean tutorialLoaded = false;

   /**
    * A store error returns -1 and leaves volumeLoaded false, so the next call retries; the flag
    * getters return false in the same way.
    */
   public static int getVolume() {
      if (!volumeLoaded) {
         try {
            volume = readInt(3);
            volumeLoaded = true;
         } catch (Exception e) {
            e.printStackTrace();
            return -1;
         }
      }

      return volume;
   }

   /**
    * Resetting store to null makes the next openStore reopen it.
    */
   private static void closeStore() throws RecordStoreException {
      if (store != null) {
         store.closeRecordStore();
         store = null;
      }

   }

   public static boolean isSound() {
      if (!soundLoaded) {
         try {
            sound = readBoolean(1);
            soundLoaded = true;
         } catch (Exception e) {
            e.printStackTrace();
            return false;
         }
      }

      return sound;
   }

   public static boolean isTutorial() {
      if (!tutorialLoaded) {
         try {
            tutorial = readBoolean(4);
            tutorialLoaded = true;
         } catch (Exception e) {
            e.printStackTrace();
            return false;
         }
      }

      return tutorial;
   }

   public static boolean isMusic() {
      if (!musicLoaded) {
         try {
            music = readBoolean(2);
            musicLoaded = true;
         } catch (Exception e) {
            e.printStackTrace();
            return false;
         }
      }

      return music;
   }

   /**
    * True only for a single byte equal to 'T'; 'F' or any other content reads as false.
    */
   private static boolean readBoolean(int recordId) throws RecordStoreException {
      boolean value = false;
      byte[] record = null;
      openStore();
      record = store.getRecord(recordId);
      if (record != null && record.length == 1) {
         value = record[0] == FLAG_BYTES[1];
      }

      closeStore();
      return value;
   }

   /**
    * Record ids count up from 1 in insertion order, so the seeding order must match the ids 1 to 4
    * used by the getters and setters.
    */
   private static void openStore() throws RecordStoreException {
      if (store == null) {
         store = RecordStore.openRecordStore("Settings", true);
      }

      // Fresh store: sound on, music on, default volume, tutorial on
      if (store.getNumRecords() == 0) {
         store.addRecord(FLAG_BYTES, 1, 1);
         store.addRecord(FLAG_BYTES, 1, 1);
         store.addRecord(DEFAULT_VOLUME, 0, 1);
         store.addRecord(FLAG_BYTES, 1, 1);
      }

   }

   private static int readInt(int recordId) throws RecordStoreException {
      int value = DEFAULT_VOLUME[0];
      byte[] record = null;
      openStore();
      record = store.getRecord(recordId);
      if (record != null && record.length == 1) {
         // The byte is returned signed, so writeInt values from 128 to 255 read back negative;
         // setVolume stores only 0..100.
         value = record[0];
      }

      closeStore();
      return value;
   }

   public static void writeInt(int recordId, int value) throws RecordStoreException {
      byte[] record = new byte[]{(byte)value};
      openStore();
      store.setRecord(recordId, record, 0, record.length);
      closeStore();
   }

   /**
    * The volume field is set even if the write fails, but while volumeLoaded is false getVolume
    * still rereads the record.
    */
   public static void setVolume(int value) {
      if (value <= 0) {
         value = 0;
      } else if (value > 100) {
         value = 100;
      }

      try {
         writeInt(3, value);
      } catch (Exception e) {
         e.printStackTrace();
      }

      volume = value;
   }

   public static void setSound(boolean value) {
      try {
         writeBoolean(1, value);
      } catch (Exception e) {
         e.printStackTrace();
      }

      sound = value;
   }

   public static void setTutorial(boolean value) {
      try {
         writeBoolean(4, value);
      } catch (Exception e) {
         e.printStackTrace();
      }

      tutorial = value;
   }

   public static void setMusic(boolean value) {
      try {
         writeBoolean(2, value);
      } catch (Exception e) {
         e.printStackTrace();
      }

      music = value;
   }

   public static void writeBoolean(int recordId, boolean value) throws RecordStoreException {
      openStore();
      // FLAG_BYTES[1] ('T') is written for true and FLAG_BYTES[0] ('F') for false.
      store.setRecord(recordId, FLAG_BYTES, value ? 1 : 0, 1);
      closeStore();
   }
}
