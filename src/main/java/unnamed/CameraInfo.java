/*
 * Plain mutable holder for one advertised item: id, highlight flag, title, image and description.
 * ImageRequest fills it from a server response; the no-argument constructor leaves empty strings
 * and a null image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class CameraInfo {
	public int id;
	public boolean highlighted;
	public String title;
	public Image image = null;
	public String description;
	
	public CameraInfo() {
		image = null;
		id = 0;
		highlighted = false;
		title = "";
		description = "";
	}
	
	public CameraInfo(int id, boolean highlighted, String title, Image image, String description) {
		this.id = id;
		this.highlighted = highlighted;
		this.title = title;
		this.image = image;
		this.description = description;
	}
}
