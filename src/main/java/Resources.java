import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Access to the jar's images, the phone's vibration and keys, and the record stores. Each record
 * store keeps one record, the bytes of the last save.
 */
final class Resources {
    /** Set by GameMidlet when it starts. */
    static Display display;

    static Image loadImage(final String name) throws IOException {
        // Names are resolved from the jar's root with .png appended.
        return Image.createImage("/" + name + ".png");
    }

    static void vibrate(final int ms) {
        display.vibrate(ms);
    }

    /** The two soft keys open the menu. */
    static boolean isMenuKey(final int keyCode) {
        return keyCode == -6 || keyCode == -7;
    }

    static void saveRecord(final String name, final byte[] data) throws Exception {
        final RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // The first record of a new store gets ID 1, so later saves overwrite that one record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            }
            else {
                store.setRecord(1, data, 0, data.length);
            }
        }
        finally {
            // This runs even when the write throws, so every open is matched by a close.
            store.closeRecordStore();
        }
    }

    /** Throws RecordStoreNotFoundException when nothing was saved under name. */
    static byte[] loadRecord(final String name) throws Exception {
        // With false, loading never creates an empty store.
        final RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return store.getRecord(1);
        }
        finally {
            store.closeRecordStore();
        }
    }
}
