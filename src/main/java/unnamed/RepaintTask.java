/*
 * Runnable that repaints a region of a CameraCanvas, or all of it when width is negative; its
 * public fields can be changed between runs.
 */
package unnamed;

public final class RepaintTask implements Runnable {
	private final CameraCanvas owner;
	
	public int x, y, width, height;
	
	public RepaintTask(CameraCanvas owner, int x, int y, int width, int height) {
		this.owner = owner;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	public final void run() {
		if (width >= 0) {
			owner.repaint(x, y, width, height);
		} else {
			owner.repaint();
		}
	}
}
