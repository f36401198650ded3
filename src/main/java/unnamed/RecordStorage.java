/*
 * Persists small settings and a splash image in MIDP record stores, one store per value, with the
 * value held as record 1. initStores writes defaults for the two settings stores only when they
 * are empty, so saved choices survive restarts. loadString, saveString and saveFlag read and
 * replace that single record, and parseFlag turns the stored text back into a boolean. Every
 * method catches its own exceptions and closes the store in finally, so failures show up only as
 * empty strings, null images or nothing written.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class RecordStorage {
    /**
     * Held by both splash-image methods, so a save and a load on different threads run one after
     * the other.
     */
    private static final Object lock = new Object();


    public static void initStores()
    {
        RecordStore store = null;

        try{
            // Passing true creates the store if it is missing; the default "1" turns continuous
            // refresh on.
            store = RecordStore.openRecordStore("auto_reload", true);
            byte[] autoReload = "1".getBytes();
            if (store.getNumRecords() == 0)
                store.addRecord(autoReload, 0, autoReload.length);
            // only write the default if the store is empty
        }catch (Exception ex){
            // silently ignore exceptions...
        } finally {
            try {
                if (store != null)
                    store.closeRecordStore();
            } catch (Exception e) {
            }
        }

        try{
            store = RecordStore.openRecordStore("travel_mode", true);
            // Travel mode defaults to off, stored as "0".
            byte[] travelMode = "0".getBytes();
            if (store.getNumRecords() == 0)
                store.addRecord(travelMode, 0, travelMode.length);
            // only write the default if the store is empty
        }catch (Exception ex){
            // silently ignore exceptions...
        } finally {
            try {
                if (store != null)
                    store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
    /**
     * Loads a string from the record store.  If there is any problems an empty string is returned.
     *
     * @param storeName the name of the store.
     * @return the string
     */
    public static String loadString(String storeName) {
        RecordStore store = null;
        String str = "";

        try{
            // Passing false makes a missing store throw; that is caught below, so an absent
            // setting comes back as the empty string.
            store = RecordStore.openRecordStore(storeName, false);
            // Only record 1 is read, the ID RMS gives the first record added to a store.
            if (store != null && store.getNumRecords() > 0)
                str = new String(store.getRecord(1));
        }catch (Exception ex){
            // silently ignore exceptions...
        } finally {
            try {
                if (store != null)
                    store.closeRecordStore();
            } catch (Exception e) {
            }
        }

        return str;
    }

    public static void saveString(String storeName, String data) {
        RecordStore store = null;

        try{
            store = RecordStore.openRecordStore(storeName, true);
            byte[] bytes = data.getBytes();
            // Overwrites record 1 when it exists, so the store keeps exactly one record; an empty
            // store gets it through addRecord, which gives the first record ID 1.
            if (store.getNumRecords() > 0)
                store.setRecord(1, bytes, 0, bytes.length);
            else
                store.addRecord(bytes, 0, bytes.length);
        }catch (Exception ex){
            // silently ignore exceptions...
        } finally {
            try {
                if (store != null)
                    store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    public static void saveFlag(String storeName, boolean data) {
        // Stored as "1" or "0", the forms parseFlag reads back, where only "1" means true.
        if (data)
            saveString(storeName, "1");
        else
            saveString(storeName, "0");
    }

    public static void saveSplashImage(byte[] data) {
        RecordStore splashImageStore = null;

        try{
            synchronized(lock)
            {
                splashImageStore = RecordStore.openRecordStore("splash_image", true);

                ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(bytesOut);

                // Record layout is a four-byte big-endian length from DataOutputStream, then the
                // image bytes, so a 500-byte image makes a 504-byte record.
                dataOut.writeInt(data.length);
                dataOut.write(data);

                dataOut.flush();
                dataOut.close();

                if(splashImageStore.getNumRecords() == 0)
                    splashImageStore.addRecord(bytesOut.toByteArray(), 0, bytesOut.toByteArray().length);
                else
                    splashImageStore.setRecord(1, bytesOut.toByteArray(), 0, bytesOut.toByteArray().length);
            }
        }catch (Exception ex){
            // silently ignore exceptions...
        } finally {
            try {
                if (splashImageStore != null)
                    splashImageStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    public static Image loadSplashImage() {
        RecordStore splashImageStore = null;
        Image splashImage = null;

        try{
            synchronized(lock)
            {
                // A missing store throws and gives null; UpdateCanvas checks for this store before
                // deciding to send the screen size.
                splashImageStore = RecordStore.openRecordStore("splash_image", false);
                if (splashImageStore.getNumRecords() > 0) {
                    byte[] data = splashImageStore.getRecord(1);
                    ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
                    DataInputStream dataIn = new DataInputStream(bytesIn);

                    // Reads the length prefix, then exactly that many bytes; a shorter record or
                    // undecodable image throws, and null is returned.
                    byte[] imageData = new byte[dataIn.readInt()];
                    for (int i = 0; i < imageData.length; i++)
                        imageData[i] = dataIn.readByte();

                    splashImage = Image.createImage(imageData, 0, imageData.length);

                    // cleanup
                    dataIn.close();
                    bytesIn.close();
                }
            }
        }catch (Exception ex){
            // silently ignore exceptions...
        } finally {
            try {
                if (splashImageStore != null)
                    splashImageStore.closeRecordStore();
            } catch (Exception e) {
            }
        }

        return splashImage;
    }


    public static boolean hasRecordStore(String name) {
        // listRecordStores returns null when the MIDlet has no stores, which the loop condition
        // covers.
        String[] rsNames = RecordStore.listRecordStores();

        for (int i = 0; rsNames != null && i < rsNames.length; i++) {
            if (rsNames[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static boolean parseFlag(String flag)
    {
        boolean result = false;

        // Only exactly "1" is true; null, the empty string from a missing store, and "0" are all
        // false.
        if(flag != null && flag.equals("1")) result = true;

        return result;
    }
}
