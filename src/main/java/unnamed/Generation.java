/*
 * Models one list page: a keyed, titled node with a parent key, a fixed number of key and label
 * entries, and the index of the selected entry. The title and labels are shortened to a pixel
 * width on first request and then cached. The font and width come from static fields that
 * setFontMetrics fills, so it must be called before any truncated text is requested. WAIT is a
 * shared empty placeholder page.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class Generation {
	public static final Generation WAIT;

	private static Font font;
	private static int maxWidth;

	public String key;
	public String parent;
	public int selected;

	private String title;
	private String truncatedTitle;
	private String[] keys;
	private String[] labels;
	private String[] truncatedLabels;

	public Generation(
			final String key, final String title,
			final String parent,
			final int selected, final int count
	) {
		this.key = key;
		this.title = title;
		this.parent = parent;
		this.selected = selected;
		this.keys = new String[count];
		this.labels = new String[count];
		this.truncatedLabels = new String[count];
	}

	public static void setFontMetrics(final Font font, final int maxWidth) {
		Generation.font = font;
		Generation.maxWidth = maxWidth;
	}

	public static String truncate(final String s, final String tail) {
		if (font.stringWidth(s) <= Generation.maxWidth) {
			return s;
		}

		int end = s.length();
		int begin = 0;

		// binary search for the longest prefix that still fits together with the tail
		while (end > begin) {
			// Rounding mid up makes begin = mid always advance. For example, begin 0 and end 1
			// give mid 1, so the loop cannot spin forever.
			final int mid = (end + begin + 1) / 2;
			final String t = s.substring(0, mid) + tail;
			if (font.stringWidth(t) <= Generation.maxWidth) {
				begin = mid;
			} else {
				end = mid - 1;
			}
		}

		// The loop ends with begin == end at the longest prefix that fits. If not even one
		// character fits, end is 0 and only the tail is returned.
		return s.substring(0, end) + tail;
	}

	public final void setEntry(final int i, final String key, final String label) {
		this.keys[i] = key;
		this.labels[i] = label;
	}

	public final String getTruncatedTitle() {
		if (this.truncatedTitle == null) {
			this.truncatedTitle = truncate(this.title, "...");
		}
		return this.truncatedTitle;
	}

	/**
	 * Leaves selected unchanged when no entry matches. Slots not yet filled by setEntry are null
	 * and are skipped.
	 */
	public final void select(final String key) {
		for (int i = 0; i < this.keys.length; i++) {
			if (this.keys[i] != null && this.keys[i].equals(key)) {
				this.selected = i;
				return;
			}
		}
	}

	public final int size() {
		return this.keys.length;
	}

	public final String getKey(final int index) {
		return this.keys[index];
	}

	public final String getLabel(final int index) {
		return this.labels[index];
	}

	public final String getTruncatedLabel(final int index) {
		if (this.truncatedLabels[index] == null) {
			this.truncatedLabels[index] = truncate(this.labels[index], "...");
		}
		return this.truncatedLabels[index];
	}

	public final String toString() {
		final StringBuffer s = new StringBuffer();
		s.append("Generation: " + this.title + " (" + this.key + ")\n");
		for (int i = 0; i < this.size(); i++) {
			s.append("   " + i + ": " + this.getLabel(i) + " (" + this.getKey(i) + ")");
		}
		return s.toString();
	}

	static {
		WAIT = new Generation("wait", "Loading...", null, -1, 0);
	}
}
