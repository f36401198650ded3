/*
 * GET request whose body is a chain of 4-byte integers decoded by CameraCanvas.readIntLE. They
 * hold the id, the highlight flag, and then the title, image and description, each as a length
 * followed by that many bytes. The result is a CameraInfo in advert. An id of 0 means no advert,
 * and any exception while reading or decoding also leaves advert null.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageRequest implements Request {
	private String url;
	public CameraInfo advert;

	public ImageRequest(String url) {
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
			// read ad id
			byte[] buffer = new byte[4];
			for (int i = 0; i < buffer.length; ++i) {
				buffer[i] = in.readByte();
			}
			
			final int id = CameraCanvas.readIntLE(buffer);
			
			// The rest of the body stays unread when the id is zero.
			if (id == 0) {
				advert = null;
				return;
			}
			
			// read highlighted
			for (int i = 0; i < buffer.length; ++i) {
				buffer[i] = in.readByte();
			}
			
			// Only a value of exactly 1 counts as highlighted.
			boolean highlighted = CameraCanvas.readIntLE(buffer) == 1;
			
			// read title
			for (int i = 0; i < buffer.length; ++i) {
				buffer[i] = in.readByte();
			}
			
			String title = null;
			final int stringLength = CameraCanvas.readIntLE(buffer);
			
			// A zero or negative length reads nothing and leaves title null.
			if (stringLength > 0) {
				final byte[] titleBytes = readBytes(in, stringLength);
				
				// The bytes are decoded with the platform's default character encoding.
				title = new String(titleBytes);
			}
	
			// read image data length
			for (int i = 0; i < buffer.length; ++i) {
				buffer[i] = in.readByte();
			}
			
			// read image data
			final byte[] imageBytes = readBytes(in, CameraCanvas.readIntLE(buffer));
			
			// If the bytes cannot be decoded as an image, the exception is caught and advert stays
			// null.
			Image image = Image.createImage(imageBytes, 0, imageBytes.length);
	
			// read description
			for (int i = 0; i < buffer.length; ++i) {
				buffer[i] = in.readByte();
			}

			String description = null;
			final int descriptionStringLength = CameraCanvas.readIntLE(buffer);
			
			// Like the title, a non-positive length leaves description null.
			if (descriptionStringLength > 0) {
				final byte[] descriptionBytes = readBytes(in, descriptionStringLength);
				
				description = new String(descriptionBytes);
			}
			
			advert = new CameraInfo(id, highlighted, title, image, description);
		} catch (Exception exception) {
			advert = null;
		}
	}
	
	public final void setError(String error) { }
	
	// reads length bytes in chunks so memory grows only with data actually received
	private static byte[] readBytes(DataInput in, int length) throws IOException {
		if (length < 0) {
			throw new IOException("Negative length");
		}
		// For a length of 10000 the loop reads 4096, 4096 and 1808 bytes into one array.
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
