/*
 * GET request whose body starts with a length byte and that many decimal digits, which are parsed
 * into interval. Only when no splash image is stored yet, it then reads a 3-byte length and that
 * many image bytes and saves them through RecordStorage. Failures stay inside this class: a bad
 * interval becomes 0, image errors are dropped, and setError discards its message.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;

public final class ConfigRequest implements Request {
	private String url;
	public int interval;

	public ConfigRequest(String url) {
		this.url = url;
	}
	
	public final String getUrl() {
		return url;
	}

	public final boolean isPost() {
		return false;
	}

	public final void readResponse(DataInput in) throws IOException {
		try {
			// readByte is signed, so a length byte above 127 gives a negative array size; the
			// catch turns that into interval 0.
			byte[] buffer = new byte[in.readByte()];
			for (int i = 0; i < buffer.length; ++i) {
				buffer[i] = in.readByte();
			}
			interval = Integer.parseInt(new String(buffer, 0, buffer.length));
		} catch (Exception exception) {
			interval = 0;
		}

		// read logo image data
		try {
			// When a splash image is already stored, the length and image bytes are not read at
			// all.
			if (!RecordStorage.hasRecordStore("splash_image")) {
				byte[] buffer = new byte[3];
				for (int i = 0; i < buffer.length; ++i) {
					buffer[i] = in.readByte();
				}
				
				// Big-endian 24-bit length: bytes 0x01 0x02 0x03 give 65536 + 512 + 3 = 66051.
				int length = (buffer[0] & 0xff) << 16;
            	length += (buffer[1] & 0xff) << 8;
            	length += (buffer[2] & 0xff);
            	
            	if (length > 0) {
	        		byte[] imageData = readBytes(in, length);
					RecordStorage.saveSplashImage(imageData);
				}
			}
		} catch (Exception exception) {}
	}
	
	public final void setError(String error) { }
	
	// reads length bytes in chunks so memory grows only with data actually received
	private static byte[] readBytes(DataInput in, int length) throws IOException {
		if (length < 0) {
			throw new IOException("Negative length");
		}
		// For a length of 10000 the loop reads 4096, 4096 and then 1808 bytes; readFully throws if
		// the stream ends early.
		final byte[] chunk = new byte[Math.min(length, 4096)];
		final ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		int remaining = length;
		while (remaining > 0) {
			final int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
}
