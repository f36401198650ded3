/*
 * GET request whose response is a four-byte length, decoded by CameraCanvas.readIntLE, followed by
 * that many bytes, each turned into one char.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;

/**
 * Generic message whose response is a length-prefixed text.
 */
public final class TextMessage implements Request {
    private String name;
    public String text;

    public TextMessage(String resource) {
        name = resource;
    }

    public final String getUrl() {
        return name;
    }

    public final void setError(String value) {
    }

    public final boolean isPost() {
        return false;
    }

    public final void readResponse(DataInput input) throws IOException {
        byte[] buffer = new byte[4];

        try {
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = input.readByte();
            }
            int length = CameraCanvas.readIntLE(buffer);
            StringBuffer s = new StringBuffer();
            for (int i = 0; i < length; i++) {
                // Each byte maps to the char with the same value 0–255, with no multi-byte
                // decoding; a length of zero or less gives an empty string.
                s.append((char) input.readUnsignedByte());
            }
            text = s.toString();
        } catch (Exception e) {
            // Any read failure, including a stream that ends early, leaves text empty rather than
            // partial.
            text = "";
        }
    }
}
