/*
 * Tests PageLoader, HttpClient, Generation and Tween against a local HTTP server on a free port.
 * The server's handler records each posted body and replies with whatever bytes answer holds.
 * events builds those bytes in the form the readers parse: a length byte then ISO-8859-1 text for
 * a String, a single byte for a Character or Integer, and a three-byte big-endian length then the
 * bytes for an image. Each test sets answer before a loader or client posts, then checks what was
 * parsed and what was posted.
 */
package unnamed;

import static jalrelia.Phone.field;
import static jalrelia.Phone.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import jalrelia.Phone;

/** The rules under jobs 4 and 5: PageLoader's events and errors, HttpClient's reads, Generation, Tween. */
public class PageLoaderTest {
    static HttpServer server;
    /**
     * Both fields are volatile because the server's handler thread reads answer and writes posted
     * while the test thread does the opposite.
     */
    static volatile byte[] answer;
    static volatile String posted;

    @BeforeClass
    public static void serve() throws IOException {
        // Port 0 lets the system choose a free port; url reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ts", ex -> {
            // The body is decoded as ISO-8859-1, one char per byte, so posted compares as plain
            // text.
            posted = new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1");
            // HttpServer takes -1 to mean no body, since 0 would mean a chunked reply; an empty
            // answer therefore sends zero bytes.
            ex.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    static String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ts";
    }

    /** Builds an answer of texts (String), bytes (Character, Integer) and images (byte[] PNG, or null for none). */
    static byte[] events(Object... parts) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts) {
            if (p instanceof String) {
                // write keeps only the low eight bits, so a String passed here must be under 256
                // chars; 300 chars would be written as length 44.
                out.write(((String) p).length());
                out.write(((String) p).getBytes("ISO-8859-1"));
            } else if (p instanceof Character) {
                out.write((Character) p);
            } else if (p instanceof Integer) {
                // An Integer is written as one byte, like a Character; 1 becomes 0x01, and values
                // over 255 lose their high bits.
                out.write((Integer) p);
            } else {
                final byte[] png = p == null ? new byte[0] : (byte[]) p;
                // The length takes three bytes, high first; 300 bytes becomes 00 01 2C, and null
                // gives 00 00 00, an image with no bytes.
                out.write(png.length >> 16);
                out.write(png.length >> 8);
                out.write(png.length);
                out.write(png);
            }
        }
        return out.toByteArray();
    }

    static byte[] png(int width, int height) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank RGB image of the given size, PNG-encoded in memory.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void readsEachEventType() throws Exception {
        // The Phone is only constructed, not started: it sets up the emulator and record stores
        // that the loader uses.
        new Phone();
        // The answer holds U, A, G, C, D and V events in one response. The first G defines Gx and
        // the D later drops it. The second G gives Gtop with index 1 selected and two entries. The
        // C gives an empty previous key, and the V carries a two-frame 40 by 10 image with token
        // tok.
        answer = events('U', "u9", 'A', "no-ads", null, 'A', "on", null,
                'G', "Gx", "Gone", "Gtop", 0, 1, "C1", "Cam",
                'G', "Gtop", "Top", "Gtop", 1, 2, "Ga", "Area", "C1", "Cam",
                'C', "C1", "Cam", "Gtop", "", "C2",
                'D', "Gx",
                'V', "tok", 2, png(40, 10));
        // The second argument, 2, is posted as frames=2.
        final PageLoader loader = new PageLoader(url(), 2);
        loader.setSize(20, 10);
        loader.start();
        assertTrue(until(() -> loader.getGeneration("Gtop") != null));
        final ImageEntry[] frame = new ImageEntry[1];
        // The lambda cannot assign a local, so the frame it takes is kept in a one-element array.
        assertTrue(until(() -> (frame[0] = loader.takeFrame()) != null));

        // The body's leading fields are exact: from, browse, video and user start out empty, and
        // the size set above appears as width=20&height=10.
        assertTrue(posted, posted.startsWith("from=&to=Gtop&browse=&frames=2&delay=0.3&quality=35&video=&width=20&height=10&user="));
        assertTrue(posted, posted.endsWith("&device=jme&request=0"));
        // The new loader is never started, so the user id is already read when a loader is built.
        assertEquals("the U id is kept in the record store", "u9", field(new PageLoader(url(), 1), "user"));
        final Generation top = loader.getGeneration("Gtop");
        assertEquals(1, top.selected);
        assertEquals("Gtop", top.parent);
        assertEquals("Cam", top.getLabel(1));
        final Camera cam = loader.getCamera("C1");
        assertEquals("Cam", cam.title);
        // The empty previous key in the C event is read as null.
        assertNull(cam.previousKey);
        assertEquals("C2", cam.nextKey);
        assertNull("D drops the list", loader.getEntry("Gx"));
        assertEquals(2, frame[0].frameCount);
        assertEquals("tok", frame[0].video);
        // The frame is keyed by the list that was asked for, Gtop.
        assertEquals("Gtop", frame[0].key);
        // The strip keeps its full width of 40 for two frames of 20, rather than being cut to the
        // set width.
        assertEquals(40, frame[0].image.getWidth());
        loader.shutdown();
    }

    @Test
    public void errorsAreReportedToTheCanvas() throws Exception {
        final CameraCanvas c = CameraViewTest.topList(new Phone());
        c.destroy(); // its own loader stops, so that only these report to it
        // Case 0 selects index 2 in a list of two entries. Case 1 announces two entries but the
        // stream ends after one key. Case 2 posts to port 1, where nothing listens.
        final String[] urls = {url(), url(), "http://127.0.0.1:1/ts"};
        final byte[][] answers = {
            events('G', "Gtop", "Top", "Gtop", 2, 2, "Ga", "A", "Gb", "B"),
            events('G', "Gtop", "Top", "Gtop", 0, 2, "Ga", "A", "Gb"),
            events(),
        };
        for (int i = 0; i < urls.length; i++) {
            c.refresh();
            answer = answers[i];
            final PageLoader loader = new PageLoader(urls[i], 1);
            // listener is set before start, so the first failure already reaches the canvas.
            loader.listener = c;
            loader.start();
            assertTrue("case " + i, until(() -> field(c, "errorLines") != null));
            assertEquals(CameraViewTest.ERROR, CameraCanvas.getState(c));
            // The list from a bad answer must not be kept, so no Gtop entry exists after the
            // error.
            assertNull(loader.getEntry("Gtop"));
            loader.shutdown();
        }
    }

    @Test
    public void httpClientReadsTextImagesAndTheEndOfTheStream() throws Exception {
        new Phone();
        // A text, a 3 by 2 image and an empty image, in that order, then the end of the stream.
        answer = events("abc", png(3, 2), null);
        final HttpClient client = new HttpClient("127.0.0.1:" + server.getAddress().getPort());
        client.post("/ts", "a=1", null);
        assertEquals("a=1", posted);
        assertEquals("abc", client.readText());
        final Image image = client.readImage();
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
        // An image of zero bytes reads as null, not as an error.
        assertNull(client.readImage());
        // Once the stream ends, read returns -1, while readText throws IOException.
        assertEquals(-1, client.read());
        try {
            client.readText();
            fail();
        } catch (IOException expected) {
            // end of stream
        }
        client.close();
    }

    @Test
    public void generationSelectsByKeyAndTruncatesToTheWidth() throws Exception {
        new Phone();
        // Three slots, of which only two get entries below.
        final Generation g = new Generation("Gtop", "Top", "Gtop", 0, 3);
        g.setEntry(0, "Ga", "A");
        g.setEntry(1, "Gb", "B");
        g.select("Gb");
        assertEquals(1, g.selected);
        // An unknown key leaves the selection where it was.
        g.select("Gz");
        assertEquals(1, g.selected);

        final Font font = Font.getDefaultFont();
        // Truncation is measured in pixels of the given font, with 60 as the limit.
        Generation.setFontMetrics(font, 60);
        assertEquals("Short", Generation.truncate("Short", "..."));
        final String t = Generation.truncate("A rather long camera title on the ring", "...");
        assertTrue(t, t.endsWith("...") && font.stringWidth(t) <= 60);
        assertTrue(t, "A rather long camera title on the ring".startsWith(t.substring(0, t.length() - 3)));
        // Together these checks show the result is a prefix of the title plus "...", within 60
        // pixels, and one more char would exceed 60, so it is the longest prefix that fits.
        assertTrue("the longest that fits", font.stringWidth("A rather long camera title on the ring".substring(0, t.length() - 2) + "...") > 60);
    }

    @Test
    public void tweenMovesOverTime() {
        // After updateClock the test moves Tween.clock by hand, so the values below do not depend
        // on real time.
        Tween.updateClock();
        final Tween t = new Tween(0);
        t.moveTo(100, 1000);
        assertTrue(t.isRunning());
        Tween.clock += 500;
        // Halfway in time, 500 of 1000 ms, gives halfway in value: 50 of the move from 0 to 100.
        assertEquals(50, t.getValue());
        Tween.clock += 600;
        // At 1100 ms, past the 1000 ms end, the value stops at 100 rather than going to 110, and
        // the tween no longer runs.
        assertEquals(100, t.getValue());
        assertTrue(!t.isRunning());
    }
}
