/*
 * Tests of presets on the camera canvas. Holding a digit stores the shown camera in that digit's
 * slot, and tapping the digit loads the stored camera. The preset grid state moves, selects and
 * cancels. Presets outlive an Exit through the presets record store. north reaches a camera of the
 * Gnorth list, from the top list the first time and through the Camera command later, and waits
 * until that camera's frame is shown. The last test writes raw records to check what a start
 * keeps.
 */
package unnamed;

import static jalrelia.Phone.field;
import static jalrelia.Phone.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import jalrelia.Phone;

/** Job 6: presets and the preset grid; and their record format. */
public class PresetsTest {
    /**
     * The value getState returns while the preset grid is shown.
     */
    static final int PRESET_LIST = 2;

    static Camera[] presets(CameraCanvas c) throws Exception {
        return (Camera[]) field(c, "presets");
    }

    static String shown(CameraCanvas c) throws Exception {
        final ImageEntry frame = (ImageEntry) field(c, "currentFrame");
        // This is null before any frame arrives, so callers can poll on it.
        return frame == null ? null : frame.key;
    }

    /** Opens North Highway's camera at this index. */
    static CameraCanvas north(Phone phone, CameraCanvas c, int index) throws Exception {
        if (c == null) {
            c = CameraViewTest.topList(phone);
            // Key 1 opens Gnorth, the first entry of the top list.
            phone.key(Canvas.KEY_NUM1, 20);
        } else {
            // From a camera view, the Camera command goes back to that camera's list.
            phone.press("Camera");
        }
        final CameraCanvas canvas = c;
        assertTrue(until(() -> CameraCanvas.getState(canvas) == CameraViewTest.CITY_LIST
                && "Gnorth".equals(CameraViewTest.list(canvas).key)));
        phone.key(Canvas.KEY_NUM1 + index, 20);
        // Cameras in Gnorth are keyed Cn1, Cn2 and so on, so index 0 opens Cn1.
        assertTrue(until(() -> ("Cn" + (index + 1)).equals(shown(canvas))));
        return c;
    }

    @Test
    public void holdingADigitAssignsTheCameraAndTappingItLoadsIt() throws Exception {
        final Phone phone = new Phone();
        final CameraCanvas c = north(phone, null, 0);
        // Held for 900 ms instead of 20, so it counts as a hold and stores Cn1 in slot 5.
        phone.key(Canvas.KEY_NUM5, 900);
        assertEquals("Cn1", presets(c)[5].key);
        assertEquals("5: N1 Exit 4 Bridge", CameraCanvas.getStatusText(c));
        north(phone, c, 2);
        // A 20 ms tap on 5, while Cn3 is shown, loads Cn1 from slot 5.
        phone.key(Canvas.KEY_NUM5, 20);
        assertTrue(until(() -> "Cn1".equals(shown(c))));
        assertEquals("a tap assigns nothing", "Cn1", presets(c)[5].key);
    }

    @Test
    public void presetGridMovesSelectsCancelsAndSets() throws Exception {
        final Phone phone = new Phone();
        final CameraCanvas c = north(phone, null, 1);
        // Slots 1 and 2 are filled directly rather than by holding keys.
        presets(c)[1] = new Camera("Cn3", "N1 Toll Plaza", "Gnorth", null, null);
        presets(c)[2] = new Camera("Cn1", "N1 Exit 4 Bridge", "Gnorth", null, null);
        phone.press("Presets");
        assertEquals(PRESET_LIST, CameraCanvas.getState(c));
        phone.press("Cancel");
        assertEquals(CameraViewTest.CAMERA_VIEW, CameraCanvas.getState(c));

        phone.press("Presets");
        CameraViewTest.key(phone, c, Canvas.DOWN);
        CameraViewTest.key(phone, c, Canvas.DOWN);
        CameraViewTest.key(phone, c, Canvas.UP);
        assertEquals(1, field(c, "presetIndex"));
        // Grid index 1 holds slot 2 here: Select shows Cn1, which was put in slot 2.
        phone.press("Select");
        assertTrue(until(() -> "Cn1".equals(shown(c))));

        phone.press("Presets");
        // In the grid a digit tap picks its slot, so 1 shows Cn3 from slot 1.
        phone.key(Canvas.KEY_NUM1, 20);
        assertTrue(until(() -> "Cn3".equals(shown(c))));

        phone.press("Presets");
        // Holding 7 in the grid stores the camera being shown, Cn3, in slot 7.
        phone.key(Canvas.KEY_NUM7, 900);
        assertEquals("Cn3", presets(c)[7].key);
    }

    @Test
    public void presetsAreKeptAtExitAndReadBackAtStart() throws Exception {
        final Phone phone = new Phone();
        CameraCanvas c = north(phone, null, 1);
        // Both holds store Cn2, the camera opened at index 1, in slots 0 and 9.
        phone.key(Canvas.KEY_NUM0, 900);
        phone.key(Canvas.KEY_NUM9, 900);
        phone.press("Exit");

        // start runs the MIDlet again on this same phone, and fetcher gives the new canvas, whose
        // presets are read at start.
        c = phone.start().fetcher();
        assertEquals("Cn2", presets(c)[0].key);
        assertEquals("N1 Airport Interchange", presets(c)[0].title);
        assertEquals("Gnorth", presets(c)[0].parent);
        assertEquals("Cn2", presets(c)[9].key);
        // Slot 1 was never assigned and stays null.
        assertNull(presets(c)[1]);
    }

    @Test
    public void unknownRecordFormatsAreDropped() throws Exception {
        final Phone phone = new Phone();
        final RecordStore store = RecordStore.openRecordStore("presets", true);
        // Read back, this record puts key Cx1, title X and parent Gx1 in slot 4. A copy that
        // differs only in its first byte, set to 1, is added next.
        final byte[] record = {2, 4, 3, 'C', 'x', '1', 1, 'X', 3, 'G', 'x', '1'};
        store.addRecord(record, 0, record.length);
        record[0] = 1;
        store.addRecord(record, 0, record.length);
        // The records are written before start, so the canvas finds them when it reads its
        // presets.
        final CameraCanvas c = CameraViewTest.topList(phone.start());
        // Only one of the two records remains after start.
        assertEquals(1, RecordStore.openRecordStore("presets", false).getNumRecords());
        assertEquals("Cx1", presets(c)[4].key);
        assertEquals("X", presets(c)[4].title);
        assertEquals("Gx1", presets(c)[4].parent);
    }
}
