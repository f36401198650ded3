/*
 * Request for a fixed resource sent as a GET, since isPost is false; both the error text and the
 * response body are ignored.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;

/**
 * Generic message for a url whose response is ignored.
 */
public final class NamedMessage implements Request {
    private String name;

    public NamedMessage(String resource) {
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
    }
}
