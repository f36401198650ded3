/*
 * Holds one camera entry with its key, title, parent key and optional previous and next keys. The
 * first three are written to and read from a byte stream as length-prefixed strings in the order
 * key, title, parent. The neighbour keys are not part of that format, so a camera read back from
 * bytes has both set to null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class Camera {
	public String key;
	public String title;
	public String parent;
	public String nextKey;
	public String previousKey;

	private String truncatedTitle;

	public Camera(final String key, final String title, final String parent, final String previousKey, final String nextKey) {
		this.key = key;
		this.title = title;
		this.parent = parent;
		this.nextKey = nextKey;
		this.previousKey = previousKey;
	}

	public Camera(final ByteArrayInputStream data) throws IOException {
		this.key = readString(data);
		this.title = readString(data);
		this.parent = readString(data);
		this.nextKey = null;
		this.previousKey = null;
	}

	public final void writeTo(final ByteArrayOutputStream data) throws IOException {
		writeString(data, this.key);
		writeString(data, this.title);
		writeString(data, this.parent);
	}

	// length-prefixed string, one byte for the length
	private static void writeString(final ByteArrayOutputStream out, final String s) throws IOException {
		// Encodes with the platform default charset, which readString also decodes with. The
		// length goes out as a single byte, so the encoded text must stay under 256 bytes.
		final byte[] data = s.getBytes();
		out.write(data.length);
		out.write(data, 0, data.length);
	}

	private static String readString(final ByteArrayInputStream in) throws IOException {
		final int size = in.read();
		final byte[] bytes = new byte[size];
		in.read(bytes, 0, size);
		return new String(bytes);
	}

	public final String getTruncatedTitle() {
		if (this.truncatedTitle == null) {
			// Truncated once and then cached; Generation.setFontMetrics must have run first.
			this.truncatedTitle = Generation.truncate(this.title, "...");
		}
		return this.truncatedTitle;
	}

	public final String toString() {
		return "Camera " + this.title + " (" + this.key + ")  " + this.previousKey + "<--o-->" + this.nextKey;
	}
}
