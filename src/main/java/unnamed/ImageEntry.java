package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A helper class to encapsulate the image and its description and title.
 */
public final class ImageEntry {
    public Image image;
    public int index;
    public String title;
    public String description;

    public ImageEntry(Image image, int index, String title, String description) {
        this.image = image;
        this.index = index;
        this.title = title;
        this.description = description;
    }
}
