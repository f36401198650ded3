/*
 * Contract RequestQueue uses for one HTTP fetch: the URL, GET or POST, parsing the response body
 * and receiving an error message.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;

public interface Request {
	String getUrl();
	boolean isPost();
	void readResponse(DataInput in) throws IOException;
	void setError(String error);
}
