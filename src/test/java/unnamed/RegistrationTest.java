/*
 * Tests registration on the first start. They cover the form's Register now choice, its check for
 * missing data, the request it sends, the alerts for refusal and for connection failure, and what
 * an accepted code stores. Helpers read responses from bytes built by PageLoaderTest.events and
 * collect each request a RequestQueue hands to its listeners. The last two tests check
 * SubmitRequest's parsing of its code and the queue's order and errors on their own.
 */
package unnamed;

import static jalrelia.Phone.field;
import static jalrelia.Phone.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import jalrelia.Phone;

/** Job 2: registration; and the rules it rests on: SubmitRequest's reading, RequestQueue's listeners. */
public class RegistrationTest {
    static DataInputStream in(byte[] bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    /** Collects every response that the queue hands on. */
    static List<Request> listen(RequestQueue queue) {
        // The queue's thread adds to this list while the test thread reads it, hence
        // CopyOnWriteArrayList.
        final List<Request> responses = new CopyOnWriteArrayList<Request>();
        queue.addListener(responses::add);
        return responses;
    }

    static RegisterForm registerNow(Phone phone) throws Exception {
        final RegisterForm form = phone.start().await(RegisterForm.class);
        final ChoiceGroup choice = (ChoiceGroup) form.get(0);
        choice.setSelectedIndex(1, true);
        // MIDP sends no item event for a change made in code, so itemStateChanged is called by
        // hand.
        form.itemStateChanged(choice);
        return form;
    }

    @Test
    public void registerNowAsksForDetailsChecksThemAndIsRefused() throws Exception {
        final Phone phone = new Phone();
        final RegisterForm form = registerNow(phone);
        // With Register now chosen, the form holds four items, the fourth a TextField.
        assertEquals(4, form.size());
        ((ChoiceGroup) form.get(1)).setSelectedIndex(2, true);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(1, true);
        // With the text field still empty, Continue brings the Missing data alert, and Ok returns
        // to the form.
        phone.press("Continue");
        assertEquals("Missing data:", phone.await(Alert.class).getTitle());
        phone.press("Ok");
        phone.await(RegisterForm.class);

        ((TextField) form.get(3)).setString(" AB 12 ");
        // The listener is added before Continue, so the request it sends is collected.
        final List<Request> sent = listen(phone.midlet.getMessanger());
        phone.press("Continue");
        // The refusal alert replaces the progress screen, so its timer field is what shows it ran.
        assertTrue("the progress screen ran", field(field(form, "progress"), "timer") != null);
        assertEquals("Problem when registering", phone.await(Alert.class).getTitle());
        assertEquals("[Retry, Exit]", phone.commands().toString());
        // z is the text field trimmed, with its inner space encoded as %20: " AB 12 " becomes
        // AB%2012.
        assertTrue(sent.get(0).getUrl(), sent.get(0).getUrl()
                .endsWith("/ota_handler.php?action=register&did=1001&v=2.1.1&a=2&s=M&z=AB%2012"));
        // After a refusal no licence key is stored.
        assertEquals("", RecordStorage.loadString("licensekey"));
        phone.press("Retry");
        // Retry returns the very same form object, compared by identity.
        assertTrue(phone.await(RegisterForm.class) == form);
    }

    @Test
    public void connectionFailureShowsItsAlert() throws Exception {
        final Phone phone = new Phone();
        final RegisterForm form = phone.start().await(RegisterForm.class);
        final SubmitRequest failed = new SubmitRequest("http://127.0.0.1:1/ota_handler.php");
        failed.setError("Error: refused");
        // The error is set by hand, so no connection is made; an error on the response is enough
        // for the Failed to connect alert.
        form.onResponse(failed);
        assertEquals("Failed to connect", phone.await(Alert.class).getTitle());
    }

    @Test
    public void acceptedCodeIsKeptAndTheUpdateCheckFollows() throws Exception {
        final Phone phone = new Phone();
        final RegisterForm form = registerNow(phone);
        final SubmitRequest accepted = new SubmitRequest("");
        // The accepted answer is the text 4242 with its length byte.
        accepted.readResponse(in(PageLoaderTest.events("4242")));
        form.onResponse(accepted);
        phone.await(UpdateCanvas.class);
        assertEquals("4242", RecordStorage.loadString("licensekey"));
        assertEquals("1", RecordStorage.loadString("registered"));

        final Phone later = new Phone();
        // Without registerNow, the form keeps its first choice, and the same accepted answer still
        // leads to the update check.
        later.start().await(RegisterForm.class).onResponse(accepted);
        later.await(UpdateCanvas.class);
        assertEquals("asking later keeps the key only", "", RecordStorage.loadString("registered"));
    }

    @Test
    public void submitRequestReadsItsCode() throws Exception {
        final byte[][] answers = {PageLoaderTest.events("4242"), PageLoaderTest.events(4, '4'),
            PageLoaderTest.events("ab"), PageLoaderTest.events()};
        // 4242 reads as 4242. A length byte of 4 followed by a single char, the non-numeric text
        // "ab", and an empty answer all give 0.
        final int[] codes = {4242, 0, 0, 0};
        for (int i = 0; i < answers.length; i++) {
            final SubmitRequest r = new SubmitRequest("");
            // code starts at -1, so a 0 afterwards shows readResponse wrote it.
            r.code = -1;
            r.readResponse(in(answers[i]));
            assertEquals("case " + i, codes[i], r.code);
        }
    }

    @Test
    public void queueHandsEachResponseToEveryListenerWithAnErrorOnFailure() throws Exception {
        new Phone();
        final RequestQueue queue = new RequestQueue();
        queue.start();
        final List<Request> first = listen(queue), second = listen(queue);
        final SubmitRequest good = new SubmitRequest("http://127.0.0.1:8765/ota_handler.php?action=register");
        final SubmitRequest bad = new SubmitRequest("http://127.0.0.1:1/ota_handler.php?action=register");
        queue.enqueue(good);
        queue.enqueue(bad);
        assertTrue(until(() -> second.size() == 2));
        // equals compares element by element, so both listeners saw the same responses in the same
        // order.
        assertEquals(first, second);
        assertTrue(first.get(0) == good && first.get(1) == bad);
        assertNull(good.error);
        assertTrue(bad.error, bad.error.startsWith("Error: "));
    }
}
