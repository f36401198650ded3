package unnamed;

import jalrelia.JalreLiaMidlet;

/**
 * Class that gets ads asynchronously from the messanger without
 * constantly blocking the ui thread.
 */
public final class MessageSubscriber implements ResponseListener {
    private CameraInfo response;
    private final String key;
    private JalreLiaMidlet midlet;

    /**
     * Registers before queueing the first request, so that response cannot arrive unheard.
     */
    public MessageSubscriber(JalreLiaMidlet midlet, String key) {
        this.midlet = midlet;
        this.key = key;
        response = null;
        midlet.getMessanger().addListener(this);
        midlet.getMessanger().enqueue(new ImageRequest(key));
    }

    public final void dispose()
    {
        midlet.getMessanger().removeListener(this);
    }

    /**
     * Returns the latest stored info: null before any response, and the same object again if
     * nothing new arrived. Every call queues one more request.
     */
    public final CameraInfo takeResponse() {
        synchronized (this) {
            CameraInfo advert = response;
            midlet.getMessanger().enqueue(new ImageRequest(key)); // request the next image...
            return advert;
        }
    }

    /**
     * Stores the latest ad from an ad response.
     */
     public final void onResponse(Request value) {
        // A null response is dropped and the previous info is kept.
        if (value == null) {
            return;
        }
        synchronized (this) {
            response = ((ImageRequest) value).advert;
        }
     }
}
