/*
 * GET request whose response is one length byte and that many decimal digits, parsed into code;
 * any parse failure gives 0. setError keeps the message so RegisterForm can test it.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;

public final class SubmitRequest implements Request {
	private String url;
	public int code;
	public String error;

	public SubmitRequest(String url) {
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
			// Bytes 4, '1', '2', '3', '4' give code = 1234; a negative length byte throws, and the
			// catch sets 0.
			byte[] buffer = new byte[in.readByte()];
			for (int i = 0; i < buffer.length; ++i) {
				buffer[i] = in.readByte();
			}
			code = Integer.parseInt(new String(buffer, 0, buffer.length));
		} catch (Exception exception) {
			code = 0;
		}
	}
	
	public final void setError(String error) {
		this.error = error;
	}
}
