/*
 * JUnit tests that drive the MIDlet through Phone. A phone with no stored values must reach the
 * registration form, and one storing registered=1 must reach the update check. A started camera
 * viewer is then used for About and Back, pause and resume, and Exit. Each viewer test first polls
 * until the canvas is in state 1 with its ready flag set, so that the commands pressed next act on
 * a settled canvas.
 */
package jalrelia;

import static jalrelia.Phone.field;
import static jalrelia.Phone.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.CameraCanvas;
import unnamed.InfoForm;
import unnamed.RecordStorage;
import unnamed.RegisterForm;
import unnamed.UpdateCanvas;

/** Jobs 1, 10 and 12: start, About, Exit and pause. */
public class MidletTest {
    @Test
    public void firstLaunchShowsRegistration() throws Exception {
        assertTrue(new Phone().start().await(RegisterForm.class) instanceof RegisterForm);
    }

    @Test
    public void registeredLaunchChecksForUpdate() throws Exception {
        assertTrue(new Phone("registered", "1").start().await(UpdateCanvas.class) instanceof UpdateCanvas);
    }

    @Test
    public void aboutShowsTheVersionAndBackReturns() throws Exception {
        final Phone phone = new Phone().start();
        final CameraCanvas c = phone.fetcher();
        // State 1 is the city list, CameraViewTest's CITY_LIST. ready is a private field read by
        // reflection, so renaming it breaks this test at run time, not at compile time.
        assertTrue(until(() -> CameraCanvas.getState(c) == 1 && (Boolean) field(c, "ready")));
        phone.press("About");
        final InfoForm about = phone.await(InfoForm.class);
        assertEquals("About", about.getTitle());
        // The first item of the About form is cast to StringItem, and its text must equal the
        // MIDlet's constant exactly.
        assertEquals(JalreLiaMidlet.STAMP_ABOUT_MESSAGE, ((javax.microedition.lcdui.StringItem) about.get(0)).getText());
        phone.press("Back");
        // Back must restore the very same canvas instance, so identity is compared rather than the
        // class.
        assertTrue(until(() -> phone.current() == c));
    }

    @Test
    public void exitSavesPresetsAndStopsThreadsPauseAndResumeKeepTheViewer() throws Exception {
        final Phone phone = new Phone().start();
        final CameraCanvas c = phone.fetcher();
        assertTrue(until(() -> CameraCanvas.getState(c) == 1 && (Boolean) field(c, "ready")));
        // pauseApp and startApp are called directly on the MIDlet, outside the emulator's own
        // lifecycle calls.
        phone.midlet.pauseApp();
        assertTrue("presets kept at pause", RecordStorage.hasRecordStore("presets"));
        phone.midlet.startApp();
        assertTrue(until(() -> phone.current() == c));

        // The loader and the scheduler thread are captured before Exit, while the canvas still
        // holds them.
        final Object loader = field(c, "pageLoader");
        final Thread scheduler = (Thread) field(c, "schedulerThread");
        phone.press("Exit");
        assertTrue((Boolean) field(loader, "stopped"));
        // join waits at most five seconds, so a scheduler that never ends fails the next assertion
        // instead of hanging the run.
        scheduler.join(5000);
        assertTrue(!scheduler.isAlive());
    }
}
