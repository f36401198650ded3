/*
 * Runs a background thread that posts one query per requested page key through HttpClient and
 * decodes the reply, a stream of events each tagged by one type byte. The events fill a shared
 * Hashtable of Camera and Generation entries, deliver a video frame for takeFrame, set the ads
 * value and update a user id kept in a record store. Callers such as requestPage and resume set
 * the pending key under lock and notify. run waits on that lock, builds the query from the current
 * state, reads events until the stream ends, then tells the listener to refresh or shows an error.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class PageLoader extends Thread {
	public String browse;
	public CameraCanvas listener;
	public String current;

	private HttpClient connection;
	private Hashtable entries;

	private String user;
	private String video;
	private String ads;

	private String sessionId = null;
	private String path;
	private String from;
	private String pending;
	/**
	 * Sent as the delay parameter; setDelay rewrites it from tenths.
	 */
	private String delay = "0.3";

	private int width = 60;
	private int height = 40;
	private int requestCount = 0;
	private int frames;
	private int eventCount;

	private Object lock;
	private boolean firstRequest;
	private boolean stopped = false;

	private Object frameLock;
	private boolean frameReady;
	private ImageEntry frame;

	/**
	 * Returns the first record of the "id" store as text, or an empty string when the store is
	 * missing, empty or fails. The store is closed on both paths.
	 */
	private static String readStoredId() {
		RecordStore record = null;
		try {
			String id = "";
			record = RecordStore.openRecordStore("id", false);
			final RecordEnumeration e = record.enumerateRecords(null, null, false);
			if (e.hasNextElement()) {
				final int recordId = e.nextRecordId();
				id = new String(record.getRecord(recordId));
			}
			record.closeRecordStore();
			return id;
		}	catch (final Exception ex) {
			if (record != null) {
				try {
					record.closeRecordStore();
				}	catch (final Exception ex2) {
				}
			}
			return "";
		}
	}

	/**
	 * Overwrites the first record of the "id" store, or adds one if the store is empty, creating
	 * the store when needed. Failures are swallowed, so the id then lives only in memory.
	 */
	private static void storeId(final String id) {
		RecordStore record = null;
		final byte[] data = id.getBytes();
		try {
			record = RecordStore.openRecordStore("id", true);
			final RecordEnumeration e = record.enumerateRecords(null, null, false);
			int recordId = -1;
			if (e.hasNextElement()) {
				recordId = e.nextRecordId();
			}
			if (recordId >= 0) {
				record.setRecord(recordId, data, 0, data.length);
			} else {
				record.addRecord(data, 0, data.length);
			}
			record.closeRecordStore();
		} catch (final Exception ex) {
			if (record != null) {
				try {
					record.closeRecordStore();
				} catch (final Exception ex2) {
				}
			}
		}
	}

	public PageLoader(final String host, final int frames) {
		final int hostIndexBegin = host.indexOf("://");
		int hostIndexEnd = host.indexOf("/", hostIndexBegin >= 0 ? hostIndexBegin + 3 : 0);
		if (hostIndexEnd < 0) {
			hostIndexEnd = host.length();
		}

		final String serverHost = host.substring(hostIndexBegin < 0 ? 0 : hostIndexBegin + 3, hostIndexEnd);
		final String path = host.substring(hostIndexEnd);

		this.connection = new HttpClient(serverHost);
		this.path = path;

		this.user = readStoredId();
		this.entries = new Hashtable();
		this.from = "";
		this.video = "";
		this.frames = frames;
		this.current = "";
		// With "Gtop" already pending, run fetches the top list at once without any caller
		// request.
		this.pending = "Gtop";
		this.ads = "no-ads";
		this.firstRequest = true;
		this.frameReady = false;
		this.frameLock = new Object();
		this.lock = new Object();
		this.stopped = false;
	}

	/**
	 * Sets stopped and drops entries under lock so run leaves its loop, then closes the connection
	 * and wakes any waiter. Each step ignores its own exceptions so the later steps still run. The
	 * entry lookups must not be used afterwards.
	 */
	public final void shutdown() {
		try {
			synchronized (this.lock) {
				this.stopped = true;
				this.entries = null;
			}
		} catch (final Exception ex) {
		}
		try {
			this.connection.close();
		} catch (final Exception ex) {
		}
		try {
			synchronized (this.lock) {
				this.lock.notifyAll();
			}
		} catch (final Exception ex) {
		}
		System.gc();
	}

	public final void setSize(final int width, final int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Clearing browse makes run send the previously loaded key as browse. Requesting "Gtop" also
	 * empties from.
	 */
	public final void requestPage(final String key) {
		this.browse = null;
		synchronized (this.lock) {
			if (key.equals("Gtop")) {
				this.from = "";
			}
			this.pending = key;
			this.lock.notify();
		}
	}

	/**
	 * Queues info's key and video only when nothing else is pending, so a requestPage already
	 * waiting is kept.
	 */
	public final void resume(final ImageEntry info) {
		synchronized (this.lock) {
			if (this.pending == null) {
				this.pending = info.key;
				this.video = info.video;
				this.lock.notify();
			}
		}
	}

	/**
	 * Returns the frame at most once per time frameReady is set. run also sets the flag without a
	 * new frame, and then the previous frame, or null if none was ever read, comes back.
	 */
	public final ImageEntry takeFrame() {
		synchronized (this.frameLock) {
			if (this.frameReady) {
				this.frameReady = false;
				return this.frame;
			} else {
				return null;
			}
		}
	}

	/**
	 * For example, 13 gives "1.3" and 5 gives "0.5".
	 */
	public final void setDelay(final int tenths) {
		int val = tenths / 10;
		this.delay = "" + val + "." + (tenths % 10);
	}

	public final Object getEntry(final String key) {
		if (key == null) {
			return null;
		}
		return this.entries.get(key);
	}

	/**
	 * An existing entry under the same key, Camera or Generation, is kept.
	 */
	public final void putCamera(final Camera cam) {
		if (this.entries.get(cam.key) == null) {
			this.entries.put(cam.key, cam);
		}
	}

	public final Camera getCamera(final String key) {
		final Object o = this.getEntry(key);
		if (o instanceof Camera) {
			return (Camera) o;
		} else {
			return null;
		}
	}

	public final Generation getGeneration(final String key) {
		final Object o = this.getEntry(key);
		if (o instanceof Generation) {
			return (Generation) o;
		} else {
			return null;
		}
	}

	public final void run() {
		// The outer try keeps the thread looping. Any unexpected exception only sets frameReady,
		// so takeFrame reports ready.
		while (!this.stopped) {try {
			int type = 0;
			// The default browse value is the key loaded before this request.
			String browse = this.current;
			String error = null;
			boolean requestedFrame = false;

			synchronized (this.lock) {
				while (!this.stopped && this.pending == null) {
					try {
						// The timed wait rechecks stopped every two seconds even without a notify.
						this.lock.wait(2000);
					} catch (final InterruptedException ex) {
						break;
					}
				}

				if (this.stopped) {
					break;
				}

				// Moving pending into current under lock lets callers queue the next key while
				// this request runs.
				this.current = this.pending;
				this.pending = null;

				if (this.firstRequest) {
					this.firstRequest = false;
				}

				if (this.browse != null) {
					browse = this.browse;
				}
			}

			// requestCount is post-incremented, so the first query carries request=0.
			final StringBuffer b = new StringBuffer()
				.append("from=").append(this.from)
				.append("&to=").append(this.current)
				.append("&browse=").append(browse)
				.append("&frames=").append(this.frames)
				.append("&delay=").append(this.delay)
				.append("&quality=").append(35)
				.append("&video=").append(this.video)
				.append("&width=").append(this.width)
				.append("&height=").append(this.height)
				.append("&user=").append(this.user)
				.append("&device=jme")
				.append("&request=").append(this.requestCount++);
			final String query = b.toString();

			this.eventCount = 0;

			try {
				this.connection.post(this.path, query, this.sessionId);

				// each event starts with a one-byte type code
				while (!this.stopped && (type = this.connection.read()) >= 0) {
					this.eventCount++;
					switch (type) {
						case 'A':
							this.readAdsFlag();
							break;
						case 'C':
							this.readCamera();
							break;
						case 'G':
							this.readGeneration();
							break;
						case 'D':
							this.removeGeneration();
							break;
						case 'V':
							requestedFrame = this.readFrame();
							break;
						case 'U':
							// The server-assigned user id is written to the record store only when
							// it differs from the one held.
							final String newId = this.connection.readText();
							if (!this.user.equals(newId)) {
								this.user = newId;
								storeId(this.user);
							}
					}
				}
			} catch (final SecurityException ex) {
				error = "ERRPERM01 \u2013 Application does not sufficient permissions to connect. You may need to check the permission settings on your device.";
			} catch (final Exception ex) {
				error = "ERRSCONN01 - An error occurred while connecting to the server. Please try again.";
			} finally {
				// Closed after every request, whether it succeeded or failed.
				this.connection.close();
			}

			if (!this.stopped) {
				if (this.listener != null) {
					if (error == null) {
						this.listener.refresh();
					} else {
						this.listener.showFailure(error);
					}
				}
				// With video active but no frame in this reply, frameReady is still set, so
				// takeFrame hands back the previous frame.
				if (this.video.length() > 0 && !requestedFrame) {
					synchronized (this.frameLock) {
						this.frameReady = true;
					}
				}
				synchronized (this.lock) {
					// unless a request for the top list has reset it meanwhile
					if (!"Gtop".equals(this.pending)) {
						this.from = this.current;
					}
				}
			}
		} catch (final Exception ex) {
			synchronized (this.frameLock) {
				this.frameReady = true;
			}
		}}
	}

	/**
	 * Stores the ads value as text, then reads one image from the stream and discards it.
	 */
	private void readAdsFlag() throws IOException {
		this.ads = this.connection.readText();
		this.connection.readImage();
	}

	private void readCamera() throws IOException {
		final String key = this.readString();
		final String title = this.connection.readText();
		final String parent = this.readString();
		final String previousKey = this.readString();
		final String nextKey = this.readString();
		// Empty neighbour keys become null. Unlike putCamera, this replaces any entry already
		// under the key.
		this.entries.put(key, new Camera(key, title, parent, previousKey.length() == 0 ? null : previousKey, nextKey.length() == 0 ? null : nextKey));
	}

	/**
	 * Returns true after storing the frame. A negative frame count means the stream ended. Image
	 * errors are rethrown as IOException so run reports a connection error.
	 */
	private boolean readFrame() throws IOException {
		final String video = this.connection.readText();
		final int frameCount = this.connection.read();
		if (frameCount < 0) {
			throw new IOException("ERRVREAD01 \u2013 An error occurred while reading from the server.");
		}
		try {
			final Image image = this.connection.readImage();
			synchronized (this.frameLock) {
				this.frame = new ImageEntry(image, frameCount, video, this.current);
				this.frameReady = true;
			}
			return true;
		} catch (final Exception ex) {
			throw new IOException(ex.getMessage());
		}
	}

	/**
	 * Rejects a selection not below count, for example selection 3 with count 3, so a count of 0
	 * is always rejected. Then count key and label pairs follow, and the result replaces any entry
	 * under the same key.
	 */
	private void readGeneration() throws IOException {
		final String key = this.readString();
		final String title = this.connection.readText();
		final String parent = this.readString();
		int selection = this.connection.read();
		if (selection < 0) throw new IOException("ERRCREAD01 \u2013 An error occurred while reading from the server.");
		int count = this.connection.read();
		if (count < 0) {
			throw new IOException("ERRCREAD01 \u2013 An error occurred while reading from the server.");
		} else if (selection >= count) {
			throw new IOException(
				"selection (" + selection + ") > count (" + count + ")" +
				" on Generation '" + key + "' with title '" + title + "', parent '" + parent + "'"
			);
		}

		final Generation g = new Generation(key, title, parent, selection, count);

		for (int i = 0; i < count; i++) {
			String gid = this.readString();
			String text = this.connection.readText();
			g.setEntry(i, gid, text);
		}

		this.entries.put(key, g);
	}

	/**
	 * Removes the entry under the read key, whether Camera or Generation; a key that is not
	 * present is ignored.
	 */
	private void removeGeneration() throws IOException {
		final String key = this.readString();
		this.entries.remove(key);
	}

	private String readString() throws IOException {
		return this.connection.readText();
	}
}
