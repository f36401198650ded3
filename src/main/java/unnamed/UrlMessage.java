package unnamed;

import java.io.DataInput;
import java.io.IOException;

/**
 * Generic message for a url whose response is ignored.
 */
public final class UrlMessage implements Request {
    /**
     * Public and mutable; used only as a GET resource, with errors and response ignored.
     */
    public String name;

    public UrlMessage(String resource) {
        name = resource;
    }

    public final String getUrl() {
        return name;
    }

    public final void setError(String error) {
    }

    public final boolean isPost() {
        return false;
    }

    public final void readResponse(DataInput input) throws IOException {
        // don't need to do anything here...
    }
}
