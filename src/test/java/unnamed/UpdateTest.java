/*
 * Tests the start-up update check: how an UpdateCanvas turns an answer code into a message, the
 * camera canvas, a browser request or a phone-number form. It also tests how ConfigRequest reads
 * that code and stores the splash image, and how RecordStorage keeps strings and flags. Most tests
 * skip the network by giving a canvas a ConfigRequest whose code was set directly, through
 * answered. The first test runs the whole start, so the answer and its splash arrive through the
 * app's own request. Sent requests are caught with RegistrationTest.listen, and browser launches
 * are read from the Phone's platformRequests.
 */
package unnamed;

import static jalrelia.Phone.field;
import static jalrelia.Phone.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import jalrelia.Phone;

/** Job 3: the update check; and the rules it rests on: ConfigRequest's reading, UpdateCanvas's outcomes, RecordStorage. */
public class UpdateTest {
    /**
     * Text for a code the canvas does not accept; eachOutcome expects it for 0 and for 7.
     */
    static final String CANNOT_CONTACT = "Cannot contact server. Error Code: UPDATE30234. Please try again later.";

    /**
     * Builds a canvas and gives it an answer without any read; interval is the field that holds
     * the answer code. Making the canvas sends an update check of its own, as the first test
     * shows, so requests caught afterwards include that one.
     */
    static UpdateCanvas answered(Phone phone, int code) throws Exception {
        final UpdateCanvas canvas = new UpdateCanvas(phone.midlet);
        final ConfigRequest answer = new ConfigRequest("");
        answer.interval = code;
        canvas.onResponse(answer);
        return canvas;
    }

    @Test
    public void updateCheckSavesTheSplashAndShowsTheLicenceAnswer() throws Exception {
        // Seeding registered as 1 makes the start show the update canvas.
        final Phone phone = new Phone("registered", "1");
        final UpdateCanvas canvas = phone.start().await(UpdateCanvas.class);
        // The text arrives only once the answer has been read: it is the code-4 licence text, and
        // the splash that came with it is stored at the screen's width.
        assertTrue(until(() -> field(canvas, "text") != null));
        assertEquals("Your license key is invalid. An SMS will be sent to your phone with installation instructions.",
                field(canvas, "text"));
        assertEquals("the splash is as wide as the screen", canvas.getWidth(),
                RecordStorage.loadSplashImage().getWidth());

        // A second canvas shows the stored splash at once and sends one update_available request
        // with an empty key and version 2.1.1.
        final List<Request> sent = RegistrationTest.listen(phone.midlet.getMessanger());
        final UpdateCanvas next = new UpdateCanvas(phone.midlet);
        assertNotNull("shown at the next start", field(next, "splashImage"));
        assertTrue(until(() -> sent.size() == 1));
        assertTrue(sent.get(0).getUrl(), sent.get(0).getUrl()
                .endsWith("/update_handler.php?action=update_available&key=&version=2.1.1"));
    }

    @Test
    public void eachOutcome() throws Exception {
        final Phone phone = new Phone().start();
        // Code 0, which ConfigRequest gives for an answer it cannot read, and the unknown code 7
        // both give the cannot-contact text.
        assertEquals(CANNOT_CONTACT, field(answered(phone, 0), "text"));
        assertEquals(CANNOT_CONTACT, field(answered(phone, 7), "text"));
        assertTrue(((String) field(answered(phone, 4), "text")).startsWith("Your license key is invalid."));

        // Code 1 leaves the update screen for the camera canvas.
        answered(phone, 1);
        phone.await(CameraCanvas.class);

        // Code 2 offers the newer version, and its OK command makes exactly one platform request,
        // for the download address.
        final UpdateCanvas upgrade = answered(phone, 2);
        assertTrue(((String) field(upgrade, "text")).startsWith("A newer version of Live Mobile Traffic Cam is available"));
        upgrade.commandAction((javax.microedition.lcdui.Command) field(upgrade, "okCommand"), upgrade);
        assertEquals(1, phone.platformRequests.size());
        assertTrue(phone.platformRequests.get(0),
                phone.platformRequests.get(0).endsWith("/update_handler.php?action=download&key=&version=2.1.1"));
    }

    @Test
    public void phoneNumberFormChecksSendsAndKeepsTheNumber() throws Exception {
        final Phone phone = new Phone().start();
        final List<Request> sent = RegistrationTest.listen(phone.midlet.getMessanger());
        // Code 3 brings up a phone-number form that is not the registration form.
        answered(phone, 3);
        assertTrue(until(() -> phone.current() instanceof Form && !(phone.current() instanceof RegisterForm)));
        final Form form = (Form) phone.current();
        final StringItem prompt = (StringItem) form.get(0);
        // Ok with the field still empty only rewrites the prompt, which then contains VALID, and
        // sends nothing; the 300 ms pause gives a wrong send time to show up.
        phone.press("Ok");
        assertTrue(prompt.getText().contains("VALID"));
        Thread.sleep(300);
        assertFalse(sent.stream().anyMatch(r -> r instanceof UrlMessage));
        ((TextField) form.get(1)).setString("5551234");
        // A number sends the download request with msisdn in place of version, saves the number,
        // and leaves a form of one item whose only command is Exit.
        phone.press("Ok");
        assertTrue(until(() -> sent.stream().anyMatch(r -> r.getUrl().endsWith("/update_handler.php?action=download&key=&msisdn=5551234"))));
        assertEquals("5551234", RecordStorage.loadString("msisdn"));
        assertEquals(1, form.size());
        assertEquals("[Exit]", phone.commands().toString());
    }

    @Test
    public void configRequestReadsItsCodeAndTheSplashOnce() throws Exception {
        new Phone();
        final byte[] png = PageLoaderTest.png(3, 2);
        // Four answers built by PageLoaderTest.events: the first holds code "2" with an empty
        // image, and the other three are answers this reader cannot take a code from.
        final byte[][] answers = {PageLoaderTest.events("2", new byte[0]), PageLoaderTest.events(2, '3'),
            PageLoaderTest.events("x4"), PageLoaderTest.events()};
        // Only case 0 yields its code and the rest read as 0; because interval starts at -1, each
        // case shows readResponse sets it every time here.
        final int[] intervals = {2, 0, 0, 0};
        for (int i = 0; i < answers.length; i++) {
            final ConfigRequest r = new ConfigRequest("");
            r.interval = -1;
            r.readResponse(RegistrationTest.in(answers[i]));
            assertEquals("case " + i, intervals[i], r.interval);
        }
        // Case 0's empty image was not stored, so no splash store exists yet.
        assertFalse("an empty image is not kept", RecordStorage.hasRecordStore("splash_image"));

        // A code followed by a real 3x2 PNG creates the splash store.
        new ConfigRequest("").readResponse(RegistrationTest.in(PageLoaderTest.events("1", png)));
        assertTrue(RecordStorage.hasRecordStore("splash_image"));
        final ConfigRequest again = new ConfigRequest("");
        // A later answer still gives its code, 1, but its one-byte image does not replace the
        // stored splash, which stays 3 pixels wide.
        again.readResponse(RegistrationTest.in(PageLoaderTest.events("1", new byte[] {9})));
        assertEquals(1, again.interval);
        assertEquals("the first splash is kept", 3, RecordStorage.loadSplashImage().getWidth());
    }

    @Test
    public void recordStorageKeepsStringsAndFlags() throws Exception {
        new Phone();
        // On a fresh Phone the store holds nothing, and a missing string reads as an empty string.
        assertEquals("", RecordStorage.loadString("auto_reload"));
        // initStores fills in the defaults: auto_reload on and travel_mode off.
        RecordStorage.initStores();
        assertTrue(RecordStorage.parseFlag(RecordStorage.loadString("auto_reload")));
        assertFalse(RecordStorage.parseFlag(RecordStorage.loadString("travel_mode")));
        RecordStorage.saveFlag("auto_reload", false);
        RecordStorage.saveFlag("travel_mode", true);
        // A second initStores keeps the saved values instead of resetting them, and flags are kept
        // as "0" and "1".
        RecordStorage.initStores();
        assertEquals("0", RecordStorage.loadString("auto_reload"));
        assertEquals("1", RecordStorage.loadString("travel_mode"));
        // saveString replaces the earlier value rather than adding to it.
        RecordStorage.saveString("msisdn", "123456");
        RecordStorage.saveString("msisdn", "99");
        assertEquals("99", RecordStorage.loadString("msisdn"));
        // parseFlag takes null as off.
        assertFalse(RecordStorage.parseFlag(null));
    }
}
