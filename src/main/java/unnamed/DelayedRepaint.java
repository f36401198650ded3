/*
 * Runnable that repaints a region of its canvas, or the whole canvas when width or height is not
 * positive, and counts its runs.
 */
package unnamed;

public final class DelayedRepaint implements Runnable {
	private final CameraCanvas owner;
	private int x, y, width, height;
	private int runCount;
	public final int getRunCount() { return runCount < 0 ? 0 : runCount; }

	public DelayedRepaint(CameraCanvas owner, int x, int y, int width, int height) {
		this.owner = owner;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		runCount = 0;
	}
	
	public final void run() {
		synchronized (this) {
			++runCount;
		}
		
		if (width > 0 && height > 0) {
			owner.repaint(x, y, width, height);
		} else {
			owner.repaint();
		}
		
    	// Reschedules itself, frameDelay × 100 ms later, only while it is still the canvas's frame
    	// timer; replacing that timer ends this chain after its next run.
    	if (CameraCanvas.getFrameTimer(owner) == this) {
    		owner.schedule(this, CameraCanvas.getFrameDelay(owner) * 100);
    	}	
	}
}
