/*
 * Sends form-encoded POST requests over a MIDP HttpConnection, then reads the reply as raw bytes,
 * as text with a one-byte length prefix, or as images with a three-byte length prefix. A caller
 * posts first. That opens the connection and, after an HTTP 200 reply, the input stream. The read
 * methods then consume that stream in order, and close releases the output, input and connection.
 * The connection, the streams and a growable byte buffer are shared instance state, so one client
 * handles one exchange at a time, and a new post closes any open one first.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * A convenience class with helper methods for posting form data over http
 * and reading length-prefixed text and images from the response.
 */
public final class HttpClient {
    private String baseUrl;
    private ContentConnection connection;
    private InputStream input;
    private OutputStream output;
    /**
     * Scratch space shared by readFully, readTextOfLength and readImage; it only grows, to the
     * largest length read so far.
     */
    private byte[] buffer;

    public HttpClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public final void post(String path, String content, String sessionID)
            throws IOException {
        sendPost(path, content, sessionID);
    }

    public final void close() {
        if (output != null) {
            try {
                output.close();
            } catch (Exception e) {
                // ignore
            }
            output = null;
        }
        if (input != null) {
            try {
                input.close();
            } catch (Exception e) {
                // ignore
            }
            input = null;
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
                // ignore
            }
            connection = null;
        }

        // wait briefly before allowing a new connection
        try {
            // Runs on every close, including the one a new post triggers while a connection is
            // open, so that post is delayed by about 100 ms.
            Thread.sleep(100);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Returns the next byte as 0–255, or -1 at end of stream; throws when no post has opened a
     * response stream, including after close.
     */
    public final int read() throws IOException {
        if (input != null) {
            return input.read();
        } else {
            throw new IOException("ERRSCONN02 - An error occurred while connecting to the server. Please try again later.");
        }
    }

    public final String readText() throws IOException {
        return readTextOfLength(0);
    }

    /**
     * The length byte only holds 0–255, so 256 is added until the value reaches minLength: with
     * minLength 300 and a byte of 10 the length becomes 266 and then 522. With minLength 0, as
     * readText passes, the byte is the length as it stands. The bytes become a String in the
     * platform default encoding.
     */
    public final String readTextOfLength(int minLength) throws IOException {
        int b;

        if ((b = read()) >= 0) {
            while (b < minLength) {
                b += 256;
            }
            readFully(b);
            return new String(buffer, 0, b);
        }
        throw new IOException("ERRSREAD01 - An error occurred while reading from the server. Please try again later.");
    }

    public final Image readImage() throws IOException {
        int length;

        // The length is a 24-bit big-endian value, so bytes 0x00, 0x01, 0x02 give 258; a length of
        // zero means no image, and null is returned.
        readFully(3);
        if ((length = ((buffer[0] & 0xFF) << 16) +
                      ((buffer[1] & 0xFF) << 8) +
                      (buffer[2] & 0xFF)) != 0) {
            readFully(length);
            return Image.createImage(buffer, 0, length);
        }
        return null;
    }

    private void ensureBuffer(int len) {
        if (buffer == null || len > buffer.length) {
            buffer = new byte[len];
        }
    }

    /**
     * Loops because one read may return fewer bytes than asked for; the data lands at
     * buffer[0..len), and end of stream before len bytes throws.
     */
    private void readFully(int len) throws IOException {
        int n;

        ensureBuffer(len);
        for (int i = 0; i < len; i += n) {
            if ((n = input.read(buffer, i, len - i)) < 0) {
                throw new IOException("ERRSREAD02 - An error occurred while reading from the server. Please try again later.");
            }
        }
    }

    private void sendPost(String resource, String postData, String sessionID)
                throws IOException {
        String url;
        byte[] data;
        OutputStream output = null;

        // if its already being used clean it up and start over
        if (connection != null || input != null) {
            close();
        }

        url = "http://" + baseUrl + resource;
        if (sessionID != null) {
            url = url + sessionID;
        }

        // this merely opens the connection...
        HttpConnection httpConn = (HttpConnection) Connector.open(url);

        data = postData.getBytes();

        // Stored before any write so that if the write fails, close() can still release the
        // connection.
        connection = httpConn;

        httpConn.setRequestMethod(HttpConnection.POST);
        httpConn.setRequestProperty("Content-Type",
                                    "application/x-www-form-urlencoded");
        httpConn.setRequestProperty("Content-Length",
                                    Integer.toString(data.length));

        try {
            output = httpConn.openOutputStream();
            // The field mirrors the local stream so close() can reach it if write throws.
            this.output = output;
            output.write(data);
            // Closing the output ends the request body before the response code is asked for.
            output.close();
            this.output = null;
        } catch (IOException e) {
            // close the output stream if it was left open, then rethrow
            if (output != null) {
                try {
                    output.close();
                    this.output = null;
                } catch (Exception ex) {
                    // ignore what happens now
                }
            }
            throw e;
        }

        // A non-200 reply throws with the connection still assigned, so a later close or post
        // releases it; input stays unset, so read throws.
        if (httpConn.getResponseCode() != HttpConnection.HTTP_OK) {
            throw new IOException("ERRSRESP01 - An error occurred while connecting to the server. Please try again later.");
        }

        input = httpConn.openInputStream();
    }
}
