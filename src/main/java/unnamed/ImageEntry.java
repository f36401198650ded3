package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A helper class to encapsulate a strip of camera frames, their count, the
 * video token to ask for the next strip with and the key of their camera.
 */
public final class ImageEntry {
    /**
     * Plain holder; every field is public and mutable and is set without checks.
     */
    public Image image;
    public int frameCount;
    public String video;
    public String key;

    public ImageEntry(Image image, int frameCount, String video, String key) {
        this.image = image;
        this.frameCount = frameCount;
        this.video = video;
        this.key = key;
    }
}
