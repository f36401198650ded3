/*
 * Drives a simulated phone through the settings form, travel mode and adverts, and checks the
 * byte-level reading of TextMessage and ImageRequest. The screen tests start a Phone and reach a
 * CameraCanvas through CameraViewTest's and PresetsTest's helpers. They then press commands or
 * keys and poll with until for results that arrive later. State passes between steps through
 * RecordStorage, which Phone's constructor pairs seed and the settings form writes. The reading
 * tests skip the screens and feed readResponse streams built by le, so every byte of their input
 * is fixed by the test.
 */
package unnamed;

import static jalrelia.Phone.field;
import static jalrelia.Phone.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import jalrelia.Phone;

/** Jobs 7, 8 and 9: settings, travel mode, ads; and TextMessage's and ImageRequest's reading. */
public class TravelAndAdsTest {
    /**
     * Waits until the canvas's current list is the city list, keyed GTravelMode, then returns the
     * canvas; both callers seed travel_mode as 1 before start so that list comes up.
     */
    static CameraCanvas cities(Phone phone) throws Exception {
        final CameraCanvas c = phone.fetcher();
        assertTrue(until(() -> CameraViewTest.list(c) != null && "GTravelMode".equals(CameraViewTest.list(c).key)));
        return c;
    }

    /**
     * Builds the input a readResponse call sees. Each Integer becomes four bytes, low byte first,
     * so 11 becomes 0B 00 00 00; each String becomes its bytes in the platform's default charset;
     * each byte array is copied as is. Any other part type fails the byte[] cast.
     */
    static DataInputStream le(Object... parts) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts) {
            if (p instanceof Integer) {
                final int v = (Integer) p;
                out.write(new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)});
            } else {
                out.write(p instanceof String ? ((String) p).getBytes() : (byte[]) p);
            }
        }
        return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void settingsKeepTheirFlagsAndTravelModeFetchesTheCities() throws Exception {
        final Phone phone = new Phone();
        final CameraCanvas c = CameraViewTest.topList(phone.start());
        phone.press("Settings");
        // The first form item is the flag group; the values saved after OK show index 0 is
        // auto_reload and index 1 travel_mode, and index 0 starts on as initStores' default.
        final ChoiceGroup flags = (ChoiceGroup) phone.await(SettingsForm.class).get(0);
        assertTrue(flags.isSelected(0));
        flags.setSelectedIndex(0, false);
        flags.setSelectedIndex(1, true);
        phone.press("OK");
        assertEquals("0", RecordStorage.loadString("auto_reload"));
        assertEquals("1", RecordStorage.loadString("travel_mode"));
        // Turning travel mode on makes the canvas fetch and show the city list without a restart,
        // and the display must come back to the same canvas.
        assertTrue(until(() -> CameraViewTest.list(c) != null && "GTravelMode".equals(CameraViewTest.list(c).key)));
        assertTrue(until(() -> phone.current() == c));
        phone.press("Settings");
        // Reopening the form reads the saved flags, so index 0 stays cleared.
        assertTrue(!((ChoiceGroup) phone.await(SettingsForm.class).get(0)).isSelected(0));
    }

    @Test
    public void aCityStartsItsCameraServerAndLeftAtItsTopReturnsToTheCities() throws Exception {
        final Phone phone = new Phone("travel_mode", "1");
        final CameraCanvas c = cities(phone.start());
        // Row 1 is the second city, and its key is the URL of that city's camera server.
        assertEquals("Shelbyville", CameraViewTest.list(c).getLabel(1));
        assertTrue(CameraViewTest.list(c).getKey(1).endsWith("127.0.0.1:8765/shelbyville"));
        // DOWN moves the selection from row 0 to row 1, and FIRE opens it.
        CameraViewTest.key(phone, c, Canvas.DOWN);
        CameraViewTest.key(phone, c, Canvas.FIRE);
        // Opening a city switches to that server's top list, Gtop, and the wait also needs the
        // canvas's ready field to be true.
        assertTrue(until(() -> CameraViewTest.list(c) != null && "Gtop".equals(CameraViewTest.list(c).key)
                && (Boolean) field(c, "ready")));
        assertEquals("Csh1", CameraViewTest.list(c).getKey(0));
        Thread.sleep(300);
        // LEFT on a city's top list leaves the city and goes back to the city list.
        CameraViewTest.key(phone, c, Canvas.LEFT);
        assertTrue(until(() -> "GTravelMode".equals(CameraViewTest.list(c).key)));
    }

    @Test
    public void cityListsAreReadFromTheirTextAndAnEmptyOneIsAnError() throws Exception {
        final Phone phone = new Phone("travel_mode", "1");
        final CameraCanvas c = cities(phone.start());
        final TextMessage cities = new TextMessage("");
        cities.readResponse(le(11, "A;http://a/"));
        assertEquals("A;http://a/", cities.text);
        // onResponse turns each label;URL pair into one row keyed by the URL.
        c.onResponse(cities);
        assertEquals(1, CameraViewTest.list(c).size());
        assertEquals("http://a/", CameraViewTest.list(c).getKey(0));

        final TextMessage truncated = new TextMessage("");
        // A length of 12 with only 11 bytes behind it leaves text empty rather than partly filled.
        truncated.readResponse(le(12, "A;http://a/"));
        assertEquals("", truncated.text);
        // An empty city list puts the canvas into its error state, with the city-list message
        // split over errorLines.
        c.onResponse(truncated);
        assertEquals(CameraViewTest.ERROR, CameraCanvas.getState(c));
        assertEquals("Failed to get list of cities, please try again later.", String.join(" ", (String[]) field(c, "errorLines")));
    }

    @Test
    public void adsSlideInAndTheirCommandConfirmsOrAsksForANumber() throws Exception {
        final Phone phone = new Phone();
        final CameraCanvas c = PresetsTest.north(phone, null, 0);
        // sent collects what the messenger sends from here on and is searched below for the click
        // reports.
        final List<Request> sent = RegistrationTest.listen(phone.midlet.getMessanger());
        // Two rounds: the first ad is handled, then the next camera on the route brings the
        // second; the final count needs exactly one of them to carry a link.
        for (int shown = 0; shown < 2; shown++) {
            final CameraInfo ad = CameraCanvas.getAdvert(c);
            assertTrue(ad != null && ad.highlighted);
            // The panel draws the very image object the ad holds, and that image is already as
            // wide as the panel.
            assertTrue(field(c, "adImage") == ad.image);
            assertEquals(field(c, "panelWidth"), ad.image.getWidth());
            // Each ad adds a command labelled with its title; pressing it starts a flow that
            // reports a click to /ad//clicks with the ad's id.
            phone.press(ad.title);
            final String click = "/ad//clicks?id=" + ad.id;
            // An ad with a description goes through the Launching Browser alert, reports the click
            // and hands the description to the platform as the address to open.
            if (ad.description != null) {
                assertEquals("Launching Browser", phone.await(Alert.class).getTitle());
                phone.press("Ok");
                assertTrue(until(() -> sent.stream().anyMatch(r -> r.getUrl().endsWith(click))));
                assertEquals(ad.description, phone.platformRequests.get(0));
            } else {
                // Without a description the click needs a phone number. Ok on the empty field
                // keeps the form up with the entry prompt, while a filled field sends the click
                // with cellphone added and saves the number as msisdn.
                final Form form = phone.await(Form.class);
                phone.press("Ok");
                assertTrue(((StringItem) form.get(0)).getText().startsWith("Please enter your cellphone number"));
                ((TextField) form.get(1)).setString("5551234");
                phone.press("Ok");
                assertTrue(until(() -> sent.stream().anyMatch(r -> r.getUrl().endsWith(click + "&cellphone=5551234"))));
                assertEquals("5551234", RecordStorage.loadString("msisdn"));
                phone.press("Done");
            }
            // Both branches end back on the camera canvas.
            phone.await(CameraCanvas.class);
            if (shown == 0) {
                // the next camera on the route gets the next ad
                Thread.sleep(500);
                // RIGHT then FIRE opens the next camera on the route, Cn2.
                CameraViewTest.key(phone, c, Canvas.RIGHT);
                CameraViewTest.key(phone, c, Canvas.FIRE);
                assertTrue(until(() -> "Cn2".equals(PresetsTest.shown(c))));
            }
        }
        // A single browser launch over two rounds means one ad of each kind was shown.
        assertEquals("both ads were shown", 1, phone.platformRequests.size());
    }

    @Test
    public void imageRequestReadsAnAdNoneOrATruncatedOne() throws Exception {
        new Phone();
        final byte[] png = PageLoaderTest.png(4, 3);
        final ImageRequest ad = new ImageRequest("");
        // Fields in order: id 7, highlight flag 1, title length 4 and "Tyre", image length and PNG
        // bytes, then link length 3 and "x.y"; every count is four bytes, low byte first.
        ad.readResponse(le(7, 1, 4, "Tyre", png.length, png, 3, "x.y"));
        assertEquals(7, ad.advert.id);
        assertTrue(ad.advert.highlighted);
        assertEquals("Tyre", ad.advert.title);
        assertEquals(4, ad.advert.image.getWidth());
        assertEquals("x.y", ad.advert.description);

        final ImageRequest plain = new ImageRequest("");
        // A highlight flag of 0 clears highlighted, and a zero-length link gives a null
        // description.
        plain.readResponse(le(8, 0, 4, "Taxi", png.length, png, 0));
        assertTrue(!plain.advert.highlighted);
        assertNull("no link", plain.advert.description);

        final ImageRequest none = new ImageRequest("");
        // An id of 0 with nothing after the title gives no advert at all.
        none.readResponse(le(0, 1, 4, "Tyre"));
        assertNull(none.advert);
        // Reading again into the first request with an image length five bytes longer than the
        // data sets advert back to null, so a failed read does not keep the earlier ad.
        ad.readResponse(le(7, 1, 4, "Tyre", png.length + 5, png));
        assertNull(ad.advert);
    }
}
