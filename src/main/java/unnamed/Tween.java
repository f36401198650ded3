/*
 * Moves an integer linearly toward a target over a duration, using one static clock shared by all
 * tweens. updateClock sets that clock, and moveTo refreshes it when it is stale. getValue and
 * isRunning read only the clock, never the current time.
 */
package unnamed;

public final class Tween {
	public static long clock = 0;
	
	public int startValue = 0, endValue = 0;
	public long startTime = 0, endTime = 0;
	
	public static void updateClock() {	clock = System.currentTimeMillis(); }
	public static long getClock() { return clock; }

	public Tween(int startValue) {
		setValue(startValue);
	}
	
	public final void setValue(int newValue) {
		startTime = endTime = clock;
		startValue = newValue;
		endValue = newValue;
	}
	
	public final void moveTo(int newValue, int duration) {
		final long currentTime = System.currentTimeMillis();
		
		// Refreshes the clock only when it is more than 100 ms stale, so tweens moved in the same
		// frame share a start time.
		if (currentTime - clock > 100) {
			clock = currentTime;
		}
		
		// Keeps the current motion when it already heads to this target and ends no later than a
		// fresh start would.
		if (endValue == newValue && endTime <= clock + duration) {
			return;
		}
		
    	startValue = getValue();
    	endValue = newValue;
    	startTime = clock;
    	endTime = clock + duration;
	}
	
	public final int getValue() {
		if (clock < startTime) {
			return startValue;
		} else if (clock >= endTime) {
			return endValue;
		}
		
		final long  SCALE = 1024;
		
		// Fixed-point with 1024 steps: going from 0 to 200 over 1000 ms, at 250 ms t = 256 and the
		// value is 200 × 256 / 1024 = 50.
		long t = ((clock - startTime) * SCALE) / (endTime - startTime);
		return (int) (startValue + (endValue - startValue) * t / SCALE);
	}
	
	public final boolean isRunning() {
		if (clock < endTime) {
			return true;
		}
		
		return false;
	}
}
