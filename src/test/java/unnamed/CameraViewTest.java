/*
 * Tests of the camera canvas: moving through city lists, opening cameras and their frame strips,
 * reloading, error screens and recovery, and the canvas's own task scheduler. Each test builds a
 * new Phone and reaches the top list through topList. It then presses keys or commands and polls
 * private fields read by reflection. The state numbers below are the values getState returns for
 * the screens these tests reach; PresetsTest reuses them.
 */
package unnamed;

import static jalrelia.Phone.field;
import static jalrelia.Phone.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import jalrelia.Phone;

/** Jobs 4, 5 and 11: city lists, camera view, errors; and the canvas's scheduler. */
public class CameraViewTest {
    static final int CAMERA_VIEW = 0, CITY_LIST = 1, ERROR = 5;

    /**
     * The list the canvas shows now, read from its private currentList field; it can be null
     * before the first list arrives.
     */
    static Generation list(CameraCanvas c) throws Exception {
        return (Generation) field(c, "currentList");
    }

    static CameraCanvas topList(Phone phone) throws Exception {
        final CameraCanvas c = phone.start().fetcher();
        // All four conditions must hold at once, because the list state can be seen before the
        // Gtop Generation is set or before ready is true.
        assertTrue(until(() -> CameraCanvas.getState(c) == CITY_LIST && list(c) != null && "Gtop".equals(list(c).key)
                && (Boolean) field(c, "ready")));
        // showing the top list asks for it once more; let that answer come before the keys
        final PageLoader loader = (PageLoader) field(c, "pageLoader");
        // A requestCount of 2 or more means the repeat request has gone out. waitsOn then shows
        // the loader, itself a thread, waiting on its lock rather than blocked, so it is idle once
        // more.
        assertTrue(until(() -> (Integer) field(loader, "requestCount") >= 2 && Phone.waitsOn(loader, field(loader, "lock"))));
        return c;
    }

    static void key(Phone phone, CameraCanvas c, int gameAction) throws Exception {
        // Maps the game action to this canvas's own key code and holds it for 20 ms, which the
        // preset tests treat as a tap, not a hold.
        phone.key(c.getKeyCode(gameAction), 20);
    }

    /** Opens the camera at this index of the top list. */
    static CameraCanvas camera(Phone phone, int index) throws Exception {
        final CameraCanvas c = topList(phone);
        // The MIDP digit key codes are consecutive, so KEY_NUM1 + index opens the entry at that
        // index; index 2 presses 3.
        phone.key(Canvas.KEY_NUM1 + index, 20);
        // currentFrame is checked too, because the view state can be reached before the first
        // frame is in.
        assertTrue(until(() -> CameraCanvas.getState(c) == CAMERA_VIEW && field(c, "currentFrame") != null));
        return c;
    }

    @Test
    public void cityListsMoveOpenAndGoBack() throws Exception {
        final Phone phone = new Phone();
        final CameraCanvas c = topList(phone);
        // Three entries; Down, Down, Up then goes 0, 1, 2, 1, leaving index 1 selected.
        assertEquals(3, list(c).size());
        key(phone, c, Canvas.DOWN);
        key(phone, c, Canvas.DOWN);
        key(phone, c, Canvas.UP);
        assertEquals(1, list(c).selected);
        // Fire opens the selected entry, Gsouth, whose first entry is Gport.
        key(phone, c, Canvas.FIRE);
        assertTrue(until(() -> "Gsouth".equals(list(c).key)));
        assertEquals("Gport", list(c).getKey(0));
        // Left returns to the parent list with the list just left still selected, not with index
        // 0.
        key(phone, c, Canvas.LEFT);
        assertTrue(until(() -> "Gtop".equals(list(c).key)));
        assertEquals("the list that was left is selected", 1, list(c).selected);
        // Key 1 opens the first entry of the top list, Gnorth.
        phone.key(Canvas.KEY_NUM1, 20);
        assertTrue(until(() -> "Gnorth".equals(list(c).key)));
    }

    @Test
    public void cameraShowsFramesRefreshesBrowsesAndGoesBack() throws Exception {
        final Phone phone = new Phone();
        final CameraCanvas c = topList(phone);
        phone.key(Canvas.KEY_NUM1, 20);
        assertTrue(until(() -> "Gnorth".equals(list(c).key)));
        phone.key(Canvas.KEY_NUM1, 20);
        assertTrue(until(() -> field(c, "currentFrame") != null));
        final ImageEntry frame = (ImageEntry) field(c, "currentFrame");
        assertEquals("Cn1", frame.key);
        assertEquals("three frames of the camera in one strip", 3, frame.frameCount);
        // Three frames side by side make a strip three panel widths wide; for example, a 100-pixel
        // panel gives a 300-pixel image.
        assertEquals(3 * (Integer) field(c, "panelWidth"), frame.image.getWidth());
        assertEquals("N1 Exit 4 Bridge", CameraCanvas.getStatusText(c));

        final PageLoader loader = (PageLoader) field(c, "pageLoader");
        // The frames are compared by identity, so any new ImageEntry counts, even one for the same
        // camera.
        assertTrue("continuous refresh asks again with the video token",
                until(() -> field(c, "currentFrame") != frame && ((String) field(loader, "video")).startsWith("video")));

        // Right moves the browse cursor to the next camera without loading it; only Fire loads
        // Cn2.
        key(phone, c, Canvas.RIGHT);
        assertEquals("Browse: N1 Airport Interchange", CameraCanvas.getStatusText(c));
        key(phone, c, Canvas.FIRE);
        assertTrue(until(() -> "Cn2".equals(((ImageEntry) field(c, "currentFrame")).key)));

        phone.press("Camera");
        assertTrue(until(() -> CameraCanvas.getState(c) == CITY_LIST && "Gnorth".equals(list(c).key)));
        // Index 1 of Gnorth is Cn2, the camera shown last, not Cn1, which was opened from the
        // list.
        assertEquals(1, list(c).selected);
    }

    @Test
    public void selectReloadsWhenContinuousRefreshIsOff() throws Exception {
        // auto_reload is stored as 0 before start, so this canvas runs with continuous refresh
        // off.
        final Phone phone = new Phone("auto_reload", "0");
        final CameraCanvas c = camera(phone, 2);
        final ImageEntry frame = (ImageEntry) field(c, "currentFrame");
        // If the frame is unchanged after a second, nothing refreshed by itself; Select alone must
        // then bring a new frame.
        Thread.sleep(1000);
        assertTrue("no refresh by itself", field(c, "currentFrame") == frame);
        phone.press("Select");
        assertTrue(until(() -> field(c, "currentFrame") != frame));

        // the camera's list has been dropped from the cache, as a D event does: Camera asks for it again
        ((java.util.Hashtable<?, ?>) field(field(c, "pageLoader"), "entries")).remove("Gtop");
        phone.press("Camera");
        // Gtop is no longer in the loader's entries, so the list can only come back from a new
        // request.
        assertTrue(until(() -> CameraCanvas.getState(c) == CITY_LIST && "Gtop".equals(list(c).key)));
    }

    @Test
    public void aMissingImageShowsTheErrorScreen() throws Exception {
        // Moving the built image aside makes its load fail at start. The finally block puts it
        // back so that later tests find it.
        final java.io.File image = new java.io.File("target/classes/jalrelia/img/listnumbers.png");
        final java.io.File moved = new java.io.File(image.getPath() + ".moved");
        assertTrue(image.renameTo(moved));
        try {
            final Phone phone = new Phone().start();
            final CameraCanvas c = phone.fetcher();
            // This is asserted at once, with no polling, so the error must already be set when
            // fetcher returns the canvas.
            assertTrue((Boolean) field(c, "error"));
            assertEquals("Image not found.", field(c, "errorBottom"));
        } finally {
            moved.renameTo(image);
        }
    }

    @Test
    public void unreachableServerShowsErrorAndResumeRetries() throws Exception {
        final Phone phone = new Phone();
        final CameraCanvas c = topList(phone);
        Phone.stopStandIn();
        // Key 2 opens the second top entry, which needs a request that now fails.
        phone.key(Canvas.KEY_NUM2, 20);
        assertTrue(until(() -> CameraCanvas.getState(c) == ERROR && phone.commands().contains("Resume")));
        // A second failure arrives while the error screen shows; Resume must still bring the top
        // list back afterwards.
        c.showFailure("a second request failed too");
        Phone.standIn();
        phone.press("Resume");
        assertTrue(until(() -> CameraCanvas.getState(c) == CITY_LIST && "Gtop".equals(list(c).key)));
    }

    @Test
    public void schedulerFiresInTimeOrderAndMovesARescheduledTaskEarlier() throws Exception {
        final CameraCanvas c = topList(new Phone());
        final List<String> fired = new ArrayList<String>();
        final Runnable a = () -> fired.add("a");
        c.schedule(a, 600);
        c.schedule(() -> fired.add("b"), 300);
        c.schedule(() -> fired.add("c"), 450);
        // Scheduling the same Runnable again does not add a second entry. a moves from 600 to 100
        // ms, and the 900 ms call leaves it at 100. If a had moved to 900, the order would be b,
        // c, a. So the order is a at 100, b at 300 and c at 450, and a fires only once.
        c.schedule(a, 100);
        c.schedule(a, 900);
        // 1200 ms covers the latest time asked for, 900 ms, with room to spare.
        Thread.sleep(1200);
        assertEquals("[a, b, c]", fired.toString());
    }
}
