package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import jalrelia.JalreLiaMidlet;

/**
 * <p>Canvas that does most of the rendering and input processing: the camera
 * view, the city lists and the preset grid.
 */
public final class CameraCanvas extends Canvas
	implements CommandListener, ResponseListener {

	/** Cached reference to Display. */
	private Display display;

	/** Loads lists and camera frames. */
	private PageLoader pageLoader;

	/** Owning MIDlet. */
	private JalreLiaMidlet midlet;

	/** Logo image. */
	private Image logo;

	/** Images for list controls. */
	private Image listNumbers, selectedNumbers;

	/** Title bar. */
	private Image titleSlice, titleLeft, titleRight;

	/** Preset grid title bar. */
	private Image presetTitleSlice, presetTitleLeft, presetTitleRight;

	/** List row and arrow images. */
	private Image listSelectionSlice, listLineSlice, arrowImage;
	private int panelX, panelY;
	private int panelWidth, panelHeight;
	private final int lineHeight;

	/** Position and end of the route indicator strip. */
	private int centerX, bottomY;

	private int itemSize = 16, centerSize = 11, cursorSize = 7;
	private String statusText;
	private int itemCount;
	private int browseIndex;
	private int currentIndex;
	private Tween scroll;

	/** True while a camera is loading. */
	private boolean loading = false;
	private String pendingKey;
	private String loadingKey;
	private Tween adSlideX;
	private Generation currentList;
	private Generation nextList;
	private Generation previousList;
	private Tween listSlideY;
	private Tween listSlideX;
	private ImageEntry currentFrame;
	private Image adImage;
	private String currentKey;
	private long loadStart;
	private Camera presets[];
	private Tween presetSlideX;
	private Tween presetSlideY;
	private int presetIndex;
	private DigitTask digitTask = new DigitTask();
	private DelayedRepaint frameTimer;
	private int frameSlots = 2;
	private int frameDelay = 3;
	private boolean ready = false;
	private Command[][] commands;

	static private final int LOADING = 3;
	static private final int CITY_LIST = 1;
	static private final int PRESET_LIST = 2;
	static private final int CAMERA_VIEW = 0;
	static private final int ERROR = 5;
	private int state = LOADING;
	private int returnState = LOADING;
	private int width;
	private int height;
	private int headerHeight;
	private boolean error = false;
	private String errorTop = null;
	private String errorBottom = null;

	/** Standard font. */
	private Font font;

	/** Milliseconds between marquee repaints. */
	static private int marqueeGap = 300;
	private String previousKey = "";
	private int resumeState = LOADING;

	/** Error message to display, split into lines or null. */
	private String[] errorLines = null;
	private MessageSubscriber adLoader;
	private CameraInfo advert;
	private Command adCommand = new Command("", Command.SCREEN, 5);
	private boolean travelMode;
	private Generation travelCities;
	private RepaintTask repaintTask = new RepaintTask(this, -1, -1, -1, -1);
	private static long lastAdLaunchTime = 0;
	private MarqueeText marquee = new MarqueeText();
	private Thread schedulerThread;
	private Vector scheduledTasks = new Vector();
	private boolean running = true;

	/**
	 * Stops the scheduler and releases the page loader, the ad loader and
	 * the listener registration.
	 */
	public final void destroy() {
		// Stops the scheduler first, then the loaders, then the listener registration.
		stopThreads();

		if (pageLoader != null) {
			pageLoader.shutdown();
		}

		if (adLoader != null) {
			adLoader.dispose();
		}

		midlet.getMessanger().removeListener(this);
	}

	/**
	 * Test if any element is being animated.
	 * @return True if any animation element is moving, interpolating, etc.
	 */
	private boolean isAnimating() {
		return listSlideX.isRunning() || listSlideY.isRunning()
				|| presetSlideY.isRunning() || presetSlideX.isRunning()
				|| adSlideX.isRunning();
	}

	/**
	 * Returns the number of milliseconds per pixel of marquee scrolling.
	 * @return Returns the scroll delay.
	 */
	public static int getScrollDelay() {
		return scrollDelay;
	}

	/** Milliseconds per pixel of marquee scrolling. */
	static private int scrollDelay = 50;

	/**
	 * Create new canvas.
	 *
	 * @param midlet Handle to MIDlet instance.
	 */
	public CameraCanvas(JalreLiaMidlet midlet) {
		// Indexed by the state constants. Index 4 is a state with no named constant, using Done
		// and Next.
		this.commands = new Command[6][];

		this.commands[CAMERA_VIEW] = new Command[6];
		this.commands[CAMERA_VIEW][0] = new Command("Select", Command.SCREEN, 0);
		this.commands[CAMERA_VIEW][1] = new Command("Camera", Command.BACK, 1);
		this.commands[CAMERA_VIEW][2] = new Command("Presets", Command.SCREEN, 2);
		this.commands[CAMERA_VIEW][3] = new Command("Settings", Command.SCREEN, 3);
		this.commands[CAMERA_VIEW][4] = new Command("About", Command.SCREEN, 4);
		this.commands[CAMERA_VIEW][5] = new Command("Exit", Command.EXIT, 5);

		this.commands[CITY_LIST] = new Command[5];
		this.commands[CITY_LIST][0] = new Command("Select", Command.SCREEN, 0);
		this.commands[CITY_LIST][1] = new Command("Presets", Command.SCREEN, 1);
		this.commands[CITY_LIST][2] = new Command("Settings", Command.SCREEN, 2);
		this.commands[CITY_LIST][3] = new Command("About", Command.SCREEN, 3);
		this.commands[CITY_LIST][4] = new Command("Exit", Command.EXIT, 4);
		this.commands[PRESET_LIST] = new Command[2];
		this.commands[PRESET_LIST][0] = new Command("Select", Command.SCREEN, 0);
		this.commands[PRESET_LIST][1] = new Command("Cancel", Command.BACK, 1);
		this.commands[4] = new Command[2];
		this.commands[4][0] = new Command("Done", Command.SCREEN, 0);
		this.commands[4][1] = new Command("Next", Command.SCREEN, 1);
		this.commands[LOADING] = new Command[1];
		this.commands[LOADING][0] = new Command("Exit", Command.SCREEN, 0);
		this.commands[ERROR] = new Command[2];
		// The Exit command is one object shared by the LOADING and ERROR lists.
		this.commands[ERROR][0] = this.commands[LOADING][0];
		this.commands[ERROR][1] = new Command("Resume", Command.SCREEN, 1);

		// Get control to canvas instance.
		this.midlet = midlet;

		// Cache display reference.
		this.display = Display.getDisplay(midlet);

		// Cache device dimensions.
		this.width = getWidth();
		this.height = getHeight();

		// Create list slide tweens.
		this.listSlideY = new Tween(0);
		this.listSlideX = new Tween(0);

		// Create preset grid slide tweens.
		this.presetSlideY = new Tween(-height);
		this.presetSlideX = new Tween(0);

		this.scroll = new Tween(0);
		this.adSlideX = new Tween(1000);

		// Assign standard fonts.
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);

		// Load screen resources.
		try {
			this.logo = RecordStorage.loadSplashImage();

			// Misc images.
			this.listNumbers = Image.createImage("/jalrelia/img/listnumbers.png");
			this.selectedNumbers = Image.createImage("/jalrelia/img/selnumbers.png");
			this.titleSlice = Image.createImage("/jalrelia/img/titleslice.png");
			this.titleLeft = Image.createImage("/jalrelia/img/titleleft.png");
			this.titleRight = Image.createImage("/jalrelia/img/titleright.png");
			this.presetTitleLeft = Image.createImage("/jalrelia/img/preset_title_left.png");
			this.presetTitleSlice = Image.createImage("/jalrelia/img/preset_title_slice.png");
			this.presetTitleRight = Image.createImage("/jalrelia/img/preset_title_right.png");
			this.listSelectionSlice = Image.createImage("/jalrelia/img/listselectionslice.png");
			this.listLineSlice = Image.createImage("/jalrelia/img/listlineslice.png");
			this.arrowImage = Image.createImage("/jalrelia/img/arrow.png");

			// Perform consistency check, ensure all images are present.
			if (this.titleSlice == null || this.titleLeft == null
					|| this.titleRight == null || this.presetTitleLeft == null
					|| this.presetTitleSlice == null
					|| this.presetTitleRight == null
					|| this.listNumbers == null || this.selectedNumbers == null
					|| this.listSelectionSlice == null
					|| this.listLineSlice == null
					|| this.arrowImage == null) {

				this.error = true;
				this.errorTop = "Couldn't load an";
				this.errorBottom = "Image resource";
			}
		} catch (IOException e) {
			this.error = true;
			this.errorTop = e.toString();
			this.errorBottom = "Image not found.";
		}

		// Overrides the field initializers (16, 11, 7) with smaller indicator sizes.
		centerSize = 7;

		itemSize = 12;

		cursorSize = 5;

		// lineHeight is 0 on error, because listLineSlice may be missing and only the error screen
		// is drawn.
		this.lineHeight = this.error ? 0 : this.listLineSlice.getHeight();
		this.headerHeight = this.lineHeight;
		// Compute layout, unless an image is missing and only the error screen is drawn.
		if (!this.error && width > height) {

			/** Camera panel size. */
			this.panelWidth = width * 90 / 100;
			// Landscape: the panel takes 90% of the width at the left, and the indicator runs down
			// the middle of the right strip. At 320x240 with a 20 px title: panel 288x215 at (1,
			// 23), centerX 304, bottomY 230.
			this.panelHeight = (height - this.titleSlice.getHeight()) * 98
					/ 100;

			/** Camera panel position. */
			this.panelX = 1;
			this.panelY = this.titleSlice.getHeight() / 2 + height / 2
					- this.panelHeight / 2;

			/** Route indicator strip. */
			this.centerX = width - (width - this.panelWidth) / 2;
			this.bottomY = height - 10;
		} else if (!this.error) {

			// Portrait: the panel is centred under the title. centerX becomes the y of a
			// horizontal indicator in the space below the panel, and bottomY is its right limit.
			// At 240x320 with a 20 px title: panel 235x255 at (3, 21), centerX 298, bottomY 230.
			this.panelWidth = width * 98 / 100;
			this.panelHeight = (height - this.titleSlice.getHeight()) * 85 / 100;
			this.panelX = width / 2 - this.panelWidth / 2;
			this.panelY = this.titleSlice.getHeight() + 1;
			this.centerX = height - (height - this.titleSlice.getHeight() - this.panelHeight) / 2;
			this.bottomY = width - 10;
		}

		// Add self as a message listener.
		midlet.getMessanger().addListener(this);

		// Check whether or not travel mode is enabled
		if (RecordStorage.loadString("travel_mode").equals("1")) {
			statusText = "Getting list of cities...";
			repaint();
			midlet.getMessanger().enqueue(new TextMessage(midlet.getAppProperty("TM")));
		} else {
			startCamera(midlet.getAppProperty("TS"));
		}

		// The ad request carries the panel size, so it must come after the layout above.
		this.adLoader = new MessageSubscriber(
				midlet,
				new StringBuffer().append(midlet.getAppProperty("AD")).append(
						"/").append(
						RecordStorage.loadString("licensekey")).append(
						"/ads/next?width=").append(panelWidth).append("&height=").append(
						panelHeight).append("&use_cache=false").toString());

		// Set fonts used for hit testing.
		Generation.setFontMetrics(this.font, width - 4 - lineHeight - 4);

		// Load presets from record store.
		presets = new Camera[10];
		// Ten slots, one per digit key. The array must exist before loadPresets fills it.
		loadPresets();
	}

	/**
	 * Request the list of cities again, or show this canvas.
	 * @param requestCities True to request the list of cities again.
	 */
	public final void refreshCities(boolean requestCities) {
		// Display progress screen.
		if (requestCities) {
			// Shuts down the loader under the lock so camera callbacks stop before the loading
			// state shows.
			synchronized (this) {
				if (pageLoader != null) {
					pageLoader.shutdown();
				}

				statusText = "Getting list of cities...";
				setState(LOADING);
				repaint();
			}

			// Request cities list.
			midlet.getMessanger().enqueue(new TextMessage(midlet.getAppProperty("TM")));
		} else {
			display.setCurrent(this);
		}
	}

	/**
	 * Parse the list of cities received from the server.
	 * @param msg Message containing list of cities.
	 */
	private synchronized void parseCities(String msg) {
		if (msg != null && msg.length() >= 1) {
			int tableIndex = 0;

			// Split server response at semicolons.
			Vector data = new Vector(10);
			// The reply alternates title and key separated by ';'. For example "North;K1;South;K2"
			// gives two cities. Empty segments are kept.
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < msg.length(); i++) {
				if (msg.charAt(i) == ';') {
					data.addElement(sb.toString());
					sb = new StringBuffer();
				} else {
					sb.append(msg.charAt(i));
				}
			}

			data.addElement(sb.toString());
			data.trimToSize();

			// Create city list.
			travelCities = new Generation("GTravelMode", "Available Cities",
					"GTravelMode", 0, data.size() / 2);

			// Loop over each title and key pair.
			for (int i = 0; i < travelCities.size(); i++) {
				// The entry count is size / 2, so a trailing unpaired element, such as one left by
				// a final ';', is ignored.
				String title = (String) data.elementAt(tableIndex++);
				String key = (String) data.elementAt(tableIndex++);

				travelCities.setEntry(i, key, title);
			}
			travelMode = true;

			// Display list of cities.
			setState(CITY_LIST);
			currentList = travelCities;
			ready = true;
			showCity("Gtop");
		} else {
			showError("Failed to get list of cities, please try again later.");
		}
		repaint();
	}

	/**
	 * Create a page loader for the given camera server and start it.
	 * @param url Address of the camera server.
	 */
	private synchronized void startCamera(String url) {
		// Only one page loader runs at a time.
		if (pageLoader != null) {
			pageLoader.shutdown();
		}
		// Create page loader.
		pageLoader = new PageLoader(url, midlet.getFrameCount());
		pageLoader.listener = this;

		pageLoader.setDelay(frameDelay);
		pageLoader.setSize(this.panelWidth, this.panelHeight);

		this.currentFrame = null;
		this.loading = true;
		this.ready = false;
		// Parks the list one screen below so it can slide up later.
		listSlideY.setValue(height);
		listSlideX.setValue(0);
		// The scheduler thread is started once and reused across loaders.
		if (schedulerThread == null) {
			startScheduler();
		}

		// Keeps the city list as next list so it is still drawn while leaving.
		this.nextList = travelCities;
		statusText = "Initializing...";

		travelMode = false;

		setState(LOADING);
		repaint();
		if (!error) {
			new Thread(new Runnable() {
				public final void run() {
					statusText = "Initializing";
					while (state == LOADING) {
						// Cycles from 0 to 3 dots every 300 ms. "Initializing..." has its last '.'
						// at 14, which is not below 12 + 2, so it resets. The thread ends when
						// state leaves LOADING.
						statusText = statusText.lastIndexOf('.') < "Initializing".length() + 2 ? statusText + '.'
								: "Initializing";
						repaint();
						try {
							Thread.sleep(300);
						} catch (Exception e) {
						}
					}
				}
			}).start();

			pageLoader.start();
		}
	}

	private void loadPresets() {
		// Record layout: format byte 1, then pairs of slot byte and Camera data. Any exception
		// ends loading silently and keeps the slots read so far.
		RecordStore rs = null;
		try {
			// Fetch specified record store.
			if ((rs = RecordStore.openRecordStore("presets", false)) == null) {
				return;
			}

			// Get enumerator for this record store.
			RecordEnumeration recordEnum = rs.enumerateRecords(null, null, false);
			while (recordEnum.hasNextElement()) {
				int id = recordEnum.nextRecordId();
				byte buffer[] = rs.getRecord(id);

				// Open stream for reading record data.
				ByteArrayInputStream stream;
				int format = (stream = new ByteArrayInputStream(buffer)).read();

				// Check for supported version.
				if (format != 1) {
					// Records in another format are deleted, and the enumeration is rebuilt so it
					// no longer lists them.
					rs.deleteRecord(id);
					recordEnum.rebuild();
					continue;
				}

				// Read entries until the stream is exhausted.
				while (stream.available() > 1) {
					// Read slot index and preset.
					int key = stream.read();
					// Reads while more than one byte remains.
					Camera item = new Camera(stream);

					presets[key] = item;
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Write the presets to the record store, replacing the first record if
	 * there is one.
	 */
	public final void savePresets() {
		RecordStore rs = null;
		try {
			// Open buffer to write record data to.
			ByteArrayOutputStream stream = new ByteArrayOutputStream();

			// Write format identifier.
			stream.write(1);

			// Write each entry.
			for (int i = 0; i < presets.length; i++) {
				if (presets[i] == null) {
					continue;
				}
				// Empty slots are not written. The slot byte lets loadPresets put each camera back
				// in its slot.
				stream.write(i);
				presets[i].writeTo(stream);
			}

			// Flatten stream into byte array.
			byte data[] = stream.toByteArray();

			// Open camera data store.
			RecordEnumeration recEnum = (rs = RecordStore.openRecordStore(
					"presets", true)).enumerateRecords(null, null,
					false);
			int id = -1;
			if (recEnum.hasNextElement()) {
				id = recEnum.nextRecordId();
			}
			// Add or update existing record.
			if (id >= 0) {
				// Overwrites the first record, so the store keeps a single presets record. Errors
				// are swallowed.
				rs.setRecord(id, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	public final void paint(Graphics g) {
		try {
			// Update animation timer.
			Tween.updateClock();

			// Draw error screen.
			if (this.error) {
				g.setColor(0xffffff);
				g.fillRect(0, 0, width, height);
				g.setColor(0);
				// With errorBottom null the generic three-line text is shown instead of errorTop.
				if (errorBottom == null) {
					g.drawString("Sorry, this application", width / 2, 30,
							Graphics.HCENTER | Graphics.BASELINE);
					g.drawString("has not yet been adapted", width / 2, 50,
							Graphics.HCENTER | Graphics.BASELINE);
					g.drawString("for your phone.", width / 2, 70,
							Graphics.HCENTER | Graphics.BASELINE);
				} else {
					if (errorTop != null) {
						g.drawString(errorTop, width / 2, 30,
								Graphics.HCENTER | Graphics.BASELINE);
					}
					if (errorBottom != null) {
						g.drawString(errorBottom, width / 2, 50,
								Graphics.HCENTER | Graphics.BASELINE);
					}
				}
				return;
			}

			// Determine whether a list covers the camera view.
			final int listX = this.listSlideX.getValue();
			final int listY = this.listSlideY.getValue();
			// A list fully covers the camera when it sits at y 0 and is either settled at x 0 or
			// paired with a second list.
			final boolean listCovers = listY == 0
					&& ((this.currentList != null && this.nextList != null) || (this.currentList != null && listX == 0));

			// Draw logo while stuff is loading.
			if (state == LOADING) {
				drawLoadingScreen(g);
			}

			// Cache clip dimensions.
			int tx = g.getClipX();
			int ty = g.getClipY();
			int tw = g.getClipWidth();
			int th = g.getClipHeight();

			// Display error page.
			if (state == ERROR) {
				drawErrorScreen(g);
				return;
			}

			// The camera area is redrawn only when the clip touches the panel's rows.
			if (state != 4 && state == CAMERA_VIEW
					&& !listCovers && ty < panelY + panelHeight
					&& ty + th > panelY && pageLoader != null) {
				// Display header text.
				drawRouteIndicator(g);

				drawTitleBar(g, 0, 0);

				if (loading) {
					g.setColor(0xffa500);
				} else {
					g.setColor(0xffff00);
				}
				g.setFont(this.font);
				g.drawString(statusText, this.titleLeft.getWidth(), 1,
						Graphics.TOP | Graphics.LEFT);

				// Render camera.
				g.setClip(panelX, panelY, panelWidth, panelHeight);
				drawCamera(g);

				// Render advertisement, if we have one.
				int adX = adSlideX.getValue();
				// The ad is drawn only while it overlaps the panel's horizontal range.
				if (adX > panelX - panelWidth && adX < panelX + panelWidth) {
					if (adImage != null) {
						g.drawImage(adImage, adX, panelY,
								Graphics.TOP | Graphics.LEFT);
					}
				}

				// Restore clip dimensions.
				g.setClip(tx, ty, tw, th);
			}

			// Render presets list.
			if (state == PRESET_LIST || presetSlideY.isRunning()) {
				drawPresetGrid(g, presetSlideX.getValue(),
						presetSlideY.getValue());
			}

			if (state == CITY_LIST || listSlideY.isRunning()) {
				// Render current list.
				if (currentList != null) {
					drawCityList(g, currentList, listX, listY);
				}

				// Render next list.
				if (nextList != null) {
					// The second list sits one screen width beside the first, on the side it
					// slides in from. During a vertical slide both share x 0.
					int nextX = 0;
					if (listY != 0) {
						nextX = 0;
					} else {
						if (listX < 0) {
							nextX = listX + width;
						} else {
							nextX = listX - width;
						}
					}

					drawCityList(g, nextList, nextX, listY);
				}
			}

			// Repaint if the animation has been updated.
			if (listSlideX.isRunning() || listSlideY.isRunning()
					|| presetSlideX.isRunning() || presetSlideY.isRunning()
					|| adSlideX.isRunning()
					|| (scroll.isRunning() && centerX > 0)) {
				// Chains repaints while any tween runs. The scroll tween counts only when the
				// indicator is laid out (centerX > 0).
				display.callSerially(repaintTask);
			}
		} catch (Exception e) {
			// Any paint failure sets error with errorBottom null, so later paints show the fixed
			// "not yet been adapted" text.
			this.error = true;
			errorTop = e.toString();
			errorBottom = null;

			setState(ERROR);
			repaint();
		}
	}

	private void drawLoadingScreen(Graphics g) {
		// Reset colors.
		g.setColor(0xEFEBEF);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());

		// Display image.
		if (logo != null) {
			g.drawImage(logo, (this.getWidth() / 2) - (logo.getWidth() / 2), 0,
					0);
		}

		// Check if loading text is available.
		if (statusText != null) {
			g.setFont(font);
			g.setColor(0x000000);
			g.drawString(statusText, 1, this.getHeight() - g.getFont().getHeight(), 0);
		}
	}

	private void drawRouteIndicator(Graphics g) {
		// Reset colors.
		g.setColor(0xEFEBEF);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());

		// Set foreground color.
		g.setColor(0x000000);

		if (!loading && centerX > 0 && itemCount > 0 && state != 4) {
			// Landscape draws the indicator vertically at x = centerX. Portrait draws it
			// horizontally at y = centerX, with 15 px margins.
			if (width > height) {
				int offset = titleSlice.getHeight() + 10;

				// Draw vertical indicator.
				int scrollHeight = (itemCount - 1) * itemSize;
				// Strip length is (itemCount - 1) * itemSize. With itemSize 12 and 5 items it is
				// 48 px.
				int value = scroll.getValue();
				int scrollY = (bottomY + offset) / 2 - value;
				// A strip too long for the space follows the browse position but is clamped at
				// both ends. A shorter one is centred: with bottomY 230 and 48 px it starts at 91.
				if (scrollHeight > bottomY - offset) {
					if (scrollY > offset) {
						scrollY = offset;
					} else if (scrollY + scrollHeight < bottomY) {
						scrollY = bottomY - scrollHeight;
					}
				} else {
					scrollY = (bottomY - scrollHeight) / 2;
				}

				// Draw indicator line and cursor box.
				int cursorY = scrollY + value;
				int ty = Math.max(scrollY, offset);
				int fh = Math.min(bottomY, scrollY + scrollHeight) - ty;
				g.fillRect(centerX - 1, ty, 2, fh);

				for (int i = 0; i < itemCount; i++) {
					int y = scrollY + i * itemSize;

					// Draw simple dot.
					if (y >= offset && y <= bottomY) {
						g.setColor(0);
						g.fillArc(centerX - (centerSize + 1) / 2, y
								- (centerSize + 1) / 2, centerSize, centerSize,
								0, 360);
						// Dots are a dark disc with a smaller inner dot, yellow for the camera
						// being shown and grey for the rest.
						if (i == currentIndex) {
							g.setColor(0x00ffff00);
						} else {
							g.setColor(0x00ADAEAD);
						}
						g.fillArc(centerX - (cursorSize + 1) / 2, y
								- (cursorSize + 1) / 2, cursorSize, cursorSize,
								0, 360);
					}
				}

				g.setColor(0x000000);

				// The box around the browse position is drawn three times, one pixel apart, for a
				// thick outline. It is yellow when it is on the shown camera and white while
				// browsing.
				g.drawRect(centerX - itemSize / 2, cursorY - itemSize / 2,
						itemSize, itemSize);
				if (currentIndex == browseIndex) {
					g.setColor(0x00ffff00);
				} else {
					g.setColor(0x00ffffff);
				}
				g.drawRect(centerX - itemSize / 2 - 1, cursorY - itemSize / 2
						- 1, itemSize, itemSize);
				g.drawRect(centerX - itemSize / 2 - 2, cursorY - itemSize / 2
						- 2, itemSize, itemSize);
			} else {
				// Draw horizontal indicator.
				int scrollWidth = (itemCount - 1) * itemSize;
				int value = scroll.getValue();
				int scrollX = width / 2 - value;
				if (scrollWidth > width - 30) {
					if (scrollX > 15) {
						scrollX = 15;
					} else if (scrollX + scrollWidth < bottomY) {
						scrollX = bottomY - scrollWidth;
					}
				} else {
					scrollX = (width - scrollWidth) / 2;
				}

				// Draw indicator line and cursor box.
				int cursorX = scrollX + value;
				int tx = Math.max(scrollX, 15);
				int fw = Math.min(bottomY, scrollX + scrollWidth) - tx;
				g.fillRect(tx, centerX - 1, fw, 2);

				for (int i = 0; i < itemCount; i++) {
					int x = scrollX + i * itemSize;

					// Draw simple dot.
					if (x >= 15 && x <= bottomY) {
						// Draw background shadow.
						g.setColor(0);
						g.fillArc(x - (centerSize + 1) / 2, centerX
								- (centerSize + 1) / 2, centerSize, centerSize,
								0, 360);
						if (i == currentIndex) {
							g.setColor(0x00ffff00);
						} else {
							g.setColor(0x00ADAEAD);
						}
						g.fillArc(x - (cursorSize + 1) / 2, centerX
								- (cursorSize + 1) / 2, cursorSize, cursorSize,
								0, 360);
					}
				}

				g.setColor(0x000000);
				g.drawRect(cursorX - itemSize / 2, centerX - itemSize / 2,
						itemSize, itemSize);
				if (currentIndex == browseIndex) {
					g.setColor(0x00ffff00);
				} else {
					g.setColor(0x00ffffff);
				}
				g.drawRect(cursorX - itemSize / 2 - 1, centerX - itemSize / 2
						- 1, itemSize, itemSize);
				g.drawRect(cursorX - itemSize / 2 - 2, centerX - itemSize / 2
						- 2, itemSize, itemSize);
			}
		}

	}

	private void drawCamera(Graphics g) {
		int frameCount = currentFrame == null ? 1 : currentFrame.frameCount;
		// Each cycle shows frames 0..frameCount-1, then holds the last frame for frameSlots extra
		// ticks. With 4 frames and 2 slots, tick counts 0..5 show frames 0,1,2,3,3,3. Without a
		// timer the last frame is shown.
		int frame = frameTimer == null ? frameCount - 1 :
				(frameTimer.getRunCount() % (frameCount + this.frameSlots));

		if (frame >= frameCount) {
			frame = frameCount - 1;
		}

		// Display new frame when timer ticks.
		if (frame == 0 || frameTimer == null) {
			// A new frame is only taken at frame 0 or when there is no timer, so a strip always
			// plays to the end before it is replaced.
			ImageEntry item = null;

			// Attempt to get frame update.
			if ((item = pageLoader.takeFrame()) == null) {
				// After 20 s with no frame and the ad fully in place, a placeholder with no image
				// is made so the panel shows "Camera Unavailable".
				if (Tween.getClock() - loadStart > 20000
						&& adSlideX.getValue() == panelX) {
					item = new ImageEntry(null, 1, "novideo", currentKey);
				}
			}

			// Set camera if frame is valid for current key.
			if (item != null && item.key.equals(currentKey)) {
				// Reached only when the frame's key equals currentKey. Frames for a camera the
				// user already left are dropped.
				loading = false;
				currentFrame = item;
				// Once a real frame arrives, the ad slides out to the left over 1000 ms.
				adSlideX.moveTo(panelX - panelWidth, 1000);
				if (browseIndex == currentIndex) {
					statusText = presetLabel(item.key);
				}

				// Create new timer to repaint screen when next frame is loaded.
				if (frameTimer != null) {
					cancelTask(frameTimer);
				}
				frameTimer = new DelayedRepaint(this, panelX, panelY,
						panelWidth, panelHeight);
				schedule(frameTimer, frameDelay * 100);

				// If auto-reload is active resume camera capture.
				if (this.state == CAMERA_VIEW) {
					if (RecordStorage.loadString("auto_reload").equals("1")) {
						pageLoader.resume(currentFrame);
					}
				}

				// Adjust item count.
				Camera instance;
				if ((instance = pageLoader.getCamera(pageLoader.current)) != null) {
					int after = countCamerasAfter(instance);
					int before = countCamerasBefore(instance);

					// Adjust current index without modifying browse index.
					if (1 + after + before != itemCount) {
						// Recounts only when the total changes, so a browse position the user
						// chose is not reset on every frame.
						itemCount = 1 + after + before;
						currentIndex = before;
						browseIndex = currentIndex;
						scroll.setValue(browseIndex * itemSize);
					}
				}
				repaint();
			}
		}

		if (currentFrame != null) {
			Image image;
			if ((image = currentFrame.image) == null) {
				g.setColor(0);
				g.fillRect(panelX, panelY, panelWidth, panelHeight);
				g.setColor(0xffff00);
				g.drawString("Camera", panelX + panelWidth / 2, panelY
						+ panelHeight / 2 - 1, Graphics.HCENTER
						| Graphics.BOTTOM);
				g.drawString("Unavailable", panelX + panelWidth / 2, panelY
						+ panelHeight / 2, Graphics.HCENTER | Graphics.TOP);

			} else {
				// The image is a horizontal strip of frames, each panelWidth wide. Frame 2 with
				// panelWidth 200 is drawn at panelX - 400, so only that frame falls inside the
				// panel clip.
				g.drawImage(image, panelX - frame * panelWidth, panelY
						+ panelHeight / 2, Graphics.VCENTER | Graphics.LEFT);
			}
		}
	}

	private void drawErrorScreen(Graphics g) {
		String[] errorstring = errorLines;

		Font f = Font.getDefaultFont();

		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);

		g.setColor(0);
		if (errorstring != null && errorstring.length > 0) {
			for (int i = 0; i < errorstring.length; i++) {
				g.drawString(errorstring[i], 1, 1 + (i * f.getHeight() + 1),
						Graphics.TOP | Graphics.LEFT);
			}
		} else {
			g.drawString("Error occured", 1, 1, Graphics.TOP | Graphics.LEFT);
		}
	}

	private int countCamerasAfter(Camera instance) {
		Camera next;
		int count = 0;

		// Walks nextKey links until a key is unknown to the loader. It stops after 999 steps so a
		// ring of links cannot loop forever.
		for (Camera item = instance; (next = pageLoader.getCamera(item.nextKey)) != null &&
				++count < 999; item = next)
		{
		}

		return count;
	}

	private int countCamerasBefore(Camera instance) {
		Camera next;
		int count = 0;

		// Same walk over previousKey links. before then equals the current camera's index in the
		// chain.
		for (Camera item = instance; (next = pageLoader.getCamera(item.previousKey)) != null &&
				++count < 999; item = next)
		{
		}

		return count;
	}

	private void drawTitleBar(Graphics g, int x, int y) {
		g.drawImage(titleLeft, x, y, Graphics.TOP | Graphics.LEFT);
		int i;
		// Steps one pixel at a time, filling between the left and right caps with titleSlice.
		for (i = x + titleLeft.getWidth(); i < width - titleRight.getWidth(); ++i) {
			g.drawImage(titleSlice, i, y, Graphics.TOP | Graphics.LEFT);
		}
		g.drawImage(titleRight, width - titleRight.getWidth(), y,
				Graphics.TOP | Graphics.LEFT);
	}

	private void drawPresetTitleBarAt(Graphics g, int x, int y) {
		g.drawImage(presetTitleLeft, x, y, Graphics.TOP | Graphics.LEFT);
		int i;
		for (i = x + presetTitleLeft.getWidth(); i < width
				- presetTitleRight.getWidth(); ++i) {
			g.drawImage(presetTitleSlice, i, y, Graphics.TOP | Graphics.LEFT);
		}
		g.drawImage(presetTitleRight, width - presetTitleRight.getWidth(), y,
				Graphics.TOP | Graphics.LEFT);
	}

	private void drawCityList(Graphics g, Generation list, int x, int y) {
		// Lists more than one screen away are skipped.
		if (x <= -width || x >= width || y >= height || y <= -height) {
			return;
		}

		g.setColor(0xAAAAAA);
		g.fillRect(x, y, width, height);

		this.drawTitleBar(g, x, y);

		g.setFont(font);
		g.setColor(0xffff00);
		g.drawString(list.getTruncatedTitle(), x + width / 2, y + 1,
				Graphics.HCENTER | Graphics.TOP);

		g.setClip(x, y + headerHeight, width, height - headerHeight);
		int offsetY = 0;
		int rowsHeight;
		if ((rowsHeight = (lineHeight) * list.size()) > height -
				headerHeight) {
			// When the rows are taller than the area under the header, the offset runs from 0
			// (first row selected) to available - rowsHeight (last row selected), which keeps the
			// selection on screen. Example: 10 rows of 20 px, 150 px free, row 5 selected gives 5
			// * (150 - 200) / 9 = -27.
			offsetY = list.selected * (height - headerHeight - rowsHeight) /
					(list.size() - 1);
		}
		g.setColor(0);
		for (int i = 0; i < list.size(); ++i) {
			// Skips rows fully above the visible area and stops at the first row below it.
			if ((i + 1) * (lineHeight) + offsetY >= 0) {
				if (i * (lineHeight) + offsetY > height - headerHeight) {
					break;
				}

				if (i == list.selected) {
					for (int sliceX = x; sliceX < width; ++sliceX) {
						g.drawImage(listSelectionSlice, sliceX, y + offsetY +
								headerHeight + i * (lineHeight), Graphics.TOP |
								Graphics.LEFT);
					}

					// The arrow is hidden while the list slides.
					if (!listSlideX.isRunning() && !listSlideY.isRunning()) {
						g.drawImage(arrowImage, width * 99 / 100 -
								arrowImage.getWidth(), y + offsetY + headerHeight +
								i * (lineHeight) + listLineSlice.getHeight() *
								25 / 100, 0);
					}

					// Only rows 0-9 get a number. The clip is a lineHeight-wide cell on this row.
					// The whole number strip is drawn aligned with row 0, so the cell shows glyph
					// i.
					if (i < 10) {
						int top = y + offsetY + headerHeight +
								i * (lineHeight);
						int bottom = top + lineHeight;
						// Clamps the cell to below the header so a scrolled number never paints
						// over the title bar.
						if (top < y + headerHeight) {
							top = y + headerHeight;
						}

						if (top < bottom) {
							g.setClip(
									x,
									top,
									(lineHeight),
									bottom - top);

							g.drawImage(selectedNumbers, x, y +
									headerHeight + offsetY, Graphics.TOP | Graphics.LEFT);
						}

					}

				} else {
					for (int sliceX = x; sliceX < width; ++sliceX) {
						g.drawImage(listLineSlice, sliceX, y + offsetY + headerHeight +
								i * (lineHeight), Graphics.TOP | Graphics.LEFT);
					}

					if (i < 10) {
						int top = y + offsetY + headerHeight +
								i * (lineHeight);
						int bottom = top + lineHeight;

						if (top < y + headerHeight) {
							top = y + headerHeight;
						}

						if (top < bottom) {
							g.setClip(
									x,
									top,
									(lineHeight),
									bottom - top);

							g.drawImage(listNumbers, x, y + headerHeight + offsetY,
									Graphics.TOP | Graphics.LEFT);
						}

					}

				}

				// Restores the list clip after the narrow number clip.
				g.setClip(x,
						y + headerHeight, width,
						height - headerHeight);

				// There is one shared marquee, so only the selected row of the list in front
				// scrolls. setText restarts the 1.5 s hold, so it is called only when the label
				// changes.
				if (i == list.selected && list == currentList) {
					if (!list.getLabel(i).equals(marquee.text)) {
						marquee.setText(g.getFont(), list.getLabel(i), width -
								4 - (lineHeight) * 2);
						marquee.shadowColor = 0;
					}

					marquee.draw(g, x + 4 + (lineHeight), y + offsetY +
							headerHeight + i * (lineHeight) + 1);
				} else {
					g.setFont(this.font);
					g.drawString(list.getTruncatedLabel(i), x + 4 +
							(lineHeight), y + offsetY + headerHeight +
							i * (lineHeight) + 1, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		g.setClip(0, 0, width, height);
	}

	private void setState(int n) {
		// The ad command is rebuilt on every call, because a Command's label cannot change. It is
		// added only in camera view with a highlighted advert.
		removeCommand(adCommand);

		if (n == CAMERA_VIEW && this.advert != null && this.advert.highlighted) {
			adCommand = new Command(this.advert.title, Command.SCREEN, 5);
			this.addCommand(adCommand);
		}

		if (!travelMode) {
			// Outside travel mode the shared Exit command is removed here.
			removeCommand(commands[LOADING][0]);
		}

		// Command sets are swapped only on a real state change, or always in travel mode.
		if (n != this.state || this.travelMode) {
			Command[] list = commands[this.state];
			for (int i = 0; i < list.length; ++i) {
				removeCommand(list[i]);
			}
			this.state = n;
			Command[] newList = commands[this.state];
			for (int i = 0; i < newList.length; ++i) {
				addCommand(newList[i]);
			}
		}
	}

	public final void commandAction(Command c, Displayable d) {
		if (c.getLabel().equals("Camera")) {
			if (currentFrame == null) {
				showCity("Gtop");
				return;
			}
			Camera entry;
			if ((entry = pageLoader.getCamera(currentFrame.key)) == null) {
				showCity("Gtop");
			} else {
				showCity(entry.parent);
			}

		} else if (c.getLabel().equals("Select")) {
			if (state == CITY_LIST) {
				selectCurrent();
				return;
			}
			if (state == PRESET_LIST) {
				loadSelectedPreset();
				return;
			}
			if (state == CAMERA_VIEW) {
				// && binds tighter: it reloads when auto_reload is "0", or when another camera is
				// browsed and the chain is known.
				if (RecordStorage.loadString("auto_reload").equals("0") ||
						browseIndex != currentIndex &&
						itemCount > 0) {
					loadCamera(currentCameraKey(), false);
					return;
				}
				if (this.advert != null && this.advert.highlighted) {
					launchAd();
					return;
				}
			}
		} else if (c.getLabel().equals("Back")) {
			goBack();
			return;
		} else if (c.getLabel().equals("About")) {
			showAbout();
		} else if (c.getLabel().equals("Cancel")) {
			// Return to camera view or city list.
			if (returnState == CAMERA_VIEW) {
				// Returns to the view the preset grid was opened from.
				loadCamera(currentFrame == null ? null : currentFrame.key,
						true);
			} else {
				showCity(currentList.key);
			}
		} else if (c.getLabel().equals("Presets")) {
			showPresets();

		} else if (c.getLabel().equals("Add shortcut")) {
			showPresets();

		} else if (c.getLabel().equals("Assign")) {

		} else if (c.getLabel().equals("Done")) {
			// Set screen back to normal without timers.
			loadCamera(currentFrame == null ? null : currentFrame.key,
					false);
		} else if (c.getLabel().equals("Next")) {
			repaint();
		} else if (c.getLabel().equals("Resume")) {
			this.error = false;
			this.errorTop = null;
			this.errorBottom = null;
			errorLines = null;
			// resumeState is the state before the first error. It is reset to LOADING before each
			// retry.
			switch (resumeState) {
				case CITY_LIST:
					resumeState = LOADING;
					setState(LOADING);
					ready = false;
					new Thread(new Runnable() {
						public final void run() {
							statusText = "Initializing";
							while (state == LOADING) {
								statusText = statusText.lastIndexOf('.') < "Initializing".length() + 2 ? statusText + '.'
										: "Initializing";
								repaint();
								try {
									Thread.sleep(300);
								} catch (Exception e) {
								}
							}
						}
					}).start();

					// Request the top level list.
					pageLoader.requestPage("Gtop");
					break;
				case PRESET_LIST:
					resumeState = LOADING;
					showPresets();
					break;
				case LOADING:
					// Check whether or not travel mode is enabled
					if (RecordStorage.loadString("travel_mode").equals("1")) {
						resumeState = LOADING;
						setState(LOADING);
						ready = false;

						// Request cities list.
						midlet.getMessanger().enqueue(new TextMessage(midlet.getAppProperty("TM")));
					} else {
						resumeState = LOADING;
						setState(LOADING);
						ready = false;
						new Thread(new Runnable() {
							public final void run() {
								statusText = "Initializing";
								while (state == LOADING) {
									statusText = statusText.lastIndexOf('.') < "Initializing".length() + 2 ? statusText + '.'
											: "Initializing";
									repaint();
									try {
										Thread.sleep(300);
									} catch (Exception e) {
									}
								}
							}
						}).start();

						// Request the top level list.
						pageLoader.requestPage("Gtop");
					}
					break;
				default:
					break;
			}

			// Start repainting screen after target is set.
			repaint();
		} else if (c.getLabel().equals("Settings")) {
			display.setCurrent(new SettingsForm(display, this));

		} else if (c == adCommand) {
			launchAd();
		}
	}

	private void launchAd() {
		// Display confirmation dialog.
		boolean prompt = false;
		if (advert.description != null && advert.description.length() > 0) {
			Alert dialog = new Alert("Launching Browser", "Open browser for: " +
					advert.description + "? Note: On some devices browser may not" +
					" open until application exits.", null, AlertType.WARNING);

			dialog.setTimeout(Alert.FOREVER);
			dialog.addCommand(new Command("Ok", Command.OK, 0));
			dialog.addCommand(new Command("Cancel", Command.CANCEL, 1));

			final Displayable self = this;

			dialog.setCommandListener(new CommandListener() {
				public void commandAction(Command c, Displayable d) {
					if (c.getCommandType() == Command.OK) {
						try {
							midlet.getMessanger()
									.enqueue(new NamedMessage(
											midlet.getAppProperty("AD") + "/" +
													RecordStorage.loadString("licensekey") +
													"/clicks?id=" + advert.id));

							// The canvas is shown again before the platform request opens the
							// link.
							Display.getDisplay(midlet).setCurrent(self);
							midlet.platformRequest(advert.description);
						} catch (ConnectionNotFoundException e1) {
						}
					} else {
						Display.getDisplay(midlet).setCurrent(self);
					}
				}
			});

			Display.getDisplay(midlet).setCurrent(dialog);
		} else {
			prompt = true;
		}

		// Without a link to open, ask for a phone number.
		if (prompt) {
			// With no link, the advert asks for a phone number instead.
			final Form form = new Form(null);
			final StringItem item = new StringItem(null, "For more details " +
					"on " + advert.title +
					" please enter your " + "number and click OK:");
			final TextField field = new TextField("Number: ",
					RecordStorage.loadString("msisdn"), 20, TextField.NUMERIC);
			final Command okCmd = new Command("Ok", Command.SCREEN, 1);
			final Command cancel = new Command("Cancel", Command.SCREEN, 2);
			final Displayable self = this;
			form.append(item);
			final int index = form.append(field);
			form.addCommand(okCmd);

			form.addCommand(cancel);

			form.setCommandListener(new CommandListener() {

				public void commandAction(Command c, Displayable d) {
					if (c.getLabel().equals("Ok")) {
						// An empty number keeps the form open with a reworded prompt.
						if (field.getString() == null ||
								field.getString().length() < 1) {
							item.setText("Please enter your cellphone " +
									"number to receive details on " + advert.title + ":");
							return;
						}

						// Post click count with cell phone number;
						midlet.getMessanger().enqueue(
								new NamedMessage(
										midlet.getAppProperty("AD") + "/" +
												RecordStorage.loadString("licensekey") +
												"/clicks?id=" + advert.id +
												"&cellphone=" + field.getString()));

						// Remember the number.
						RecordStorage.saveString("msisdn", field.getString().trim());
						item.setText("Thank you for your interest, you will" +
								" be sent an SMS with details on " + advert.title);
						// After sending, the field and Ok/Cancel are replaced by Done. Any command
						// other than "Ok" returns to the canvas.
						form.delete(index);

						form.removeCommand(okCmd);
						form.removeCommand(cancel);
						form.addCommand(new Command("Done", Command.SCREEN, 1));
					} else {
						Display.getDisplay(midlet).setCurrent(self);
					}
				}
			});

			Display.getDisplay(midlet).setCurrent(form);
		}
	}

	private synchronized void showAbout() {
		// Generate about message.
		Object[] message = new Object[]{
				"Live Mobile Traffic Cam v2.1.1", "(c) 2008",
				"Acme Mobile Ltd.",
				"www.acme-mobile.example"};

		display.setCurrent(new InfoForm(display, this, "About", message));
	}

	private void showCity(String key) {
		// Remove previous update timers.
		if (frameTimer != null) {
			cancelTask(frameTimer);
			frameTimer = null;
		}
		// A list entering from another view slides up from below over 1000 ms.
		if (state != CITY_LIST) {
			listSlideX.setValue(0);
			listSlideY.setValue(height);
			listSlideY.moveTo(0, 1000);
		}
		if (key == null) {
			key = "Gtop";
		}
		// In travel mode the city list stays put and the key is only recorded as pending.
		if (this.travelMode) {
			setState(CITY_LIST);
			listSlideY.setValue(0);
			listSlideX.setValue(width);
			this.previousList = this.nextList = this.currentList;
			this.pendingKey = key;
			return;
		}
		// Check if this item can be displayed immediately.

		if (pageLoader.getEntry(key) instanceof Camera) {
			if (state == CITY_LIST) {
				// Play animation of list zooming out and camera displaying.
				listSlideX.setValue(width);
				listSlideX.moveTo(0, 700);
			}

			// Display camera immediately.
			loadCamera(key, false);
		} else {
			// Display progress screen.
			setState(CITY_LIST);
			pageLoader.requestPage(key);

			// Scroll left/right depending on whether we're moving into
			// or out of a list.
			this.previousList = currentList;
			this.nextList = currentList;
			this.pendingKey = key;
			// Render list.
			if (!selectPendingCity()) {
				// If the previous list's parent is the requested key, the user is going up, so the
				// list slides in from the left. Otherwise it slides in from the right.
				if (this.nextList != null && this.nextList.parent.equals(pendingKey)) {
					listSlideX.setValue(-width);
					listSlideX.moveTo(0, 700);
				} else {
					listSlideX.setValue(width);
					listSlideX.moveTo(0, 700);
				}
				// WAIT stands in until the page arrives and selectPendingCity swaps it out.
				currentList = Generation.WAIT;
			} else {
				if (currentList != null && currentList != Generation.WAIT) {
					previousKey = currentList.key;
				}
			}
			repaint();
		}
	}

	private synchronized boolean selectPendingCity() {
		if (this.pendingKey != null) {
			// A pending camera key loads the camera and returns false, because no list was
			// selected.
			if (pageLoader.getEntry(pendingKey) instanceof Camera) {
				String key = this.pendingKey;
				this.pendingKey = null;
				this.loadCamera(key, false);
				return false;
			}

			Generation list;

			// Set current generation.
			if ((list = (Generation) pageLoader.getEntry(pendingKey)) != null) {
				if (currentList == Generation.WAIT) {
					// On arrival, the child the user came from is preselected in the new list.
					if (!list.key.equals(previousKey)) {
						list.select(previousKey);
						previousKey = list.key;
					}

					pendingKey = null;
					currentList = list;
					repaint();
					return true;
				}

				currentList = list;

				pendingKey = null;
				if (this.nextList != null && this.nextList != currentList) {
					if (nextList == null || currentList == null || !this.previousList.parent.equals(currentList.key)) {
						listSlideX.setValue(width);
						listSlideX.moveTo(0, 700);
					} else {
						listSlideX.setValue(-width);
						listSlideX.moveTo(0, 700);
					}
				}
				repaint();
				return true;
			}
		} else if (loadingKey != null) {
			Camera cam;
			// Fills the indicator counts once the camera being loaded is known to the loader.
			if ((cam = (Camera) pageLoader.getEntry(loadingKey)) != null) {
				loadingKey = null;
				int after = countCamerasAfter(cam);
				int before = countCamerasBefore(cam);
				itemCount = 1 + after + before;
				currentIndex = before;
				browseIndex = currentIndex;
				scroll.setValue(browseIndex * itemSize);
				repaint();
				return true;
			}
		}

		return false;
	}

	private synchronized void loadCamera(String key, boolean resume) {
		boolean inCityList = state == CITY_LIST;
		boolean inPresets = state == PRESET_LIST;
		this.currentKey = key;

		// The frame timer is created once per camera view and cleared by showCity.
		if (this.frameTimer == null) {
			this.frameTimer = new DelayedRepaint(this, panelX, panelY,
					panelWidth, panelHeight);
			schedule(frameTimer, frameDelay * 100);
		}

		// Set city list animation.
		if (resume || (currentFrame != null && currentFrame.key
				.equals(key))) {
			// Reopening the same camera, or resuming, slides the list down or the preset grid up
			// over 700 ms.
			if (inCityList) {
				listSlideX.setValue(width);
				listSlideY.moveTo(height, 700);

				nextList = currentList;
			} else if (inPresets) {
				presetSlideX.setValue(0);
				presetSlideY.moveTo(-height, 700);
			}
		}

		// Display progress screen and perform capture.
		currentList = null;
		setState(CAMERA_VIEW);

		if (key != null) {
			// If camera does not match current capture, swap them.
			if (currentFrame != null && currentFrame.key.equals(key)) {
				// The same key resumes the current capture instead of requesting the page again.
				pageLoader.resume(currentFrame);
			} else {
				// Get ad and assign as current background if we have one.

				adImage = null;
				this.advert = this.adLoader.takeResponse();
				if (this.advert != null) {
					adImage = this.advert.image;
					// setState again so the ad command is added now that an advert exists.
					setState(CAMERA_VIEW);
				}

				// Slide the ad in unless coming from a list.
				if (inCityList || inPresets) {
					// Coming from a list, the ad is placed at once. Otherwise it slides in from
					// the right over 1200 ms.
					adSlideX.setValue(panelX);
				} else {
					adSlideX.setValue(panelX + panelWidth);
					adSlideX.moveTo(panelX, 1200);
				}
				// Start of the 20 s wait before the placeholder frame.
				loadStart = System.currentTimeMillis();
				loading = true;
				statusText = "Loading " + presetLabel(key);
				pageLoader.requestPage(key);

				loadingKey = key;

				// itemCount 0 hides the indicator until the camera entry is known.
				if (!selectPendingCity()) {
					itemCount = 0;
				}
			}
		}
		repaint();
	}

	/**
	 * Layout given error message and set canvas to display error state.
	 * @param message Error message to wrap and display.
	 */
	private void showError(String message) {
		boolean inCityList = state == CITY_LIST;
		boolean inPresets = state == PRESET_LIST;
		// Repeated errors keep the first remembered state, so Resume returns past them.
		if (state != ERROR) {
			resumeState = state;
		}
		setState(ERROR);
		errorLines = wrapText(message.trim(), panelWidth, Font.getDefaultFont());
		statusText = "Error Occured";
		if (inCityList) {
			listSlideX.setValue(width);
			listSlideY.moveTo(height, 700);

			nextList = currentList;
		} else if (inPresets) {
			presetSlideX.setValue(0);
			presetSlideY.moveTo(-height, 700);
		}

		repaint();
	}

	private void showPresets() {
		returnState = state;
		presetSlideX.setValue(0);
		presetSlideY.setValue(-height);
		presetSlideY.moveTo(0, 700);
		setState(PRESET_LIST);
		repaint();
	}

	private int indexOfPreset(String key) {
		// Compare keys to see if this camera is currently in "presets".
		for (int i = 0; i < presets.length; i++) {
			if (presets[i] != null && presets[i].key.equals(key)) {
				return i;
			}
		}

		return -1;
	}

	private synchronized void selectCurrent() {
		if (currentList == Generation.WAIT) {
			return;
		}

		if (travelMode) {
			// In travel mode the selected city's key is used as the camera server address.
			String key = travelCities.getKey(travelCities.selected);

			// Start camera screen

			startCamera(key);
		} else {
			String key = currentList.getKey(currentList.selected);

			// Check if this is a camera.
			if (key.startsWith("C")) {
				// Keys starting with "C" are cameras. All other keys are lists.
				loadCamera(key, false);
			} else {
				// Load list.
				showCity(key);
			}
		}
	}

	public final void keyPressed(int keyCode) {
		try {
			// Input is ignored until a list or camera is ready. Exceptions are swallowed so a bad
			// key never stops input.
			if (!this.ready) {
				return;
			}

			// Clear error message.
			if (keyCode == KEY_POUND && this.error) {
				this.error = false;
				errorTop = "";
				errorBottom = "";
			}

			if (state == CITY_LIST) {
				handleDigitOrNav(keyCode, true);
				return;
			}

			if (state == CAMERA_VIEW || state == LOADING) {
				handleKeyPress(keyCode);
				return;
			}

			if (state == PRESET_LIST) {
				handlePresetKey(keyCode, true);
			}
		} catch (Exception e) {
		}
	}

	public final void keyReleased(int keyCode) {
		try {
			if (!this.ready) {
				return;
			}

			if (state == CITY_LIST) {
				handleDigitOrNav(keyCode, false);
				return;
			}

			if (state == CAMERA_VIEW || state == LOADING) {
				releasePresetKey(keyCode);
				return;
			}

			if (state == PRESET_LIST) {
				handlePresetKey(keyCode, false);
			}
		} catch (Exception e) {
		}
	}

	private void handleDigitOrNav(int keyCode, boolean pressed) {
		// Convert digit to current key.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			// Filter input.
			int index = (keyCode - KEY_NUM0 + 9) % 10;
			// Maps digit keys to rows: key 1 gives row 0, key 9 gives row 8 and key 0 gives row 9
			// (0 - 0 + 9 = 9). This matches the number images, where 0 is the tenth entry.
			if (index < currentList.size()) {
				// Select new item.
				if (pressed) {
					currentList.selected = index;
					repaint();
				} else {
					selectCurrent();
				}
			}
		} else {
			// Handle navigation events.
			if (pressed) {
				int game = getGameAction(keyCode);
				if (game == UP && currentList != null && currentList.selected >
						0) {
					currentList.selected -= 1;
					repaint();
				} else if (game == DOWN && currentList != null && currentList.selected <
						currentList.size() - 1) {
					currentList.selected += 1;
					repaint();
				} else if (game == LEFT) {
					goBack();
				} else if (game == RIGHT || game == FIRE ||
						getKeyName(keyCode).equals("OK")) {
					selectCurrent();
				}
			}
		}
	}

	/**
	 * Reload the current camera while the camera view is showing.
	 */
	public final void reload() {
		if (state == CAMERA_VIEW) {
			loadCamera(currentKey, true);
		}
	}

	private void goBack() {
		if (currentList == Generation.WAIT) {
			return;
		}

		// A list whose key equals its parent is the top level. Below it, the parent is told to
		// preselect the current list.
		if (currentList != null && currentList.key != null &&
				!currentList.key.equals(currentList.parent)) {
			Generation parent;
			if ((parent = pageLoader.getGeneration(currentList.parent)) != null) {
				parent.select(currentList.key);
			}

			showCity(currentList.parent);
			return;
		}

		// At the top level in travel mode, go back to the list of cities.
		if (currentList.parent.equals("Gtop") &&
				RecordStorage.loadString("travel_mode").equals("1")) {
			// At the top in travel mode, Back returns to the city list.
			this.travelMode = true;
			setState(CITY_LIST);
			this.currentList = this.travelCities;
			ready = true;
			showCity("Gtop");
			repaint();
		}
	}

	private void drawPresetGrid(Graphics g, int x, int y) {
		g.setColor(0xAAAAAA);
		g.fillRect(x, y, width, height);

		drawPresetTitleBarAt(g, x, y);

		g.setFont(this.font);
		g.setColor(0xffff00);
		g.drawString("Presets (hold to set)", x + width / 2, y + 1,
				Graphics.HCENTER | Graphics.TOP);

		g.setClip(x, y + headerHeight, width, height - headerHeight);
		int offsetY = 0;
		int rowsHeight;
		if ((rowsHeight = (lineHeight) * presets.length) > height -
				headerHeight) {
			offsetY = presetIndex * (height - headerHeight - rowsHeight) /
					(presets.length - 1);
		}

		g.setColor(0);
		for (int i = 0; i < presets.length; ++i) {
			if ((i + 1) * (lineHeight) + offsetY >= 0) {
				if (i * (lineHeight) + offsetY > height - headerHeight) {
					break;
				}

				if (i == presetIndex) {
					for (int sliceX = x; sliceX < width; ++sliceX) {
						g.drawImage(listSelectionSlice, sliceX, y + headerHeight + offsetY +
								i * (lineHeight), Graphics.TOP | Graphics.LEFT);
					}

					if (i < 10) {
						int top = y + headerHeight + offsetY +
								i * (lineHeight);
						int bottom = top + lineHeight;
						if (top < y + headerHeight) {
							top = y + headerHeight;
						}
						if (top < bottom) {
							g.setClip(
									x,
									top,
									(lineHeight),
									bottom - top);

							g.drawImage(selectedNumbers, x, y +
									headerHeight + offsetY, Graphics.TOP | Graphics.LEFT);
						}
					}
				} else {
					for (int sliceX = x; sliceX < width; ++sliceX) {
						g.drawImage(listLineSlice, sliceX, y + headerHeight + offsetY +
								i * (lineHeight), Graphics.TOP | Graphics.LEFT);
					}

					if (i < 10) {
						int top = y + headerHeight + offsetY +
								i * (lineHeight);
						int bottom = top + lineHeight;
						if (top < y + headerHeight) {
							top = y + headerHeight;
						}

						if (top < bottom) {
							g.setClip(
									x,
									top,
									(lineHeight),
									bottom - top);

							g.drawImage(listNumbers, x, y + headerHeight + offsetY,
									Graphics.TOP | Graphics.LEFT);
						}
					}
				}

				g.setClip(x,
						y + headerHeight, width,
						height - headerHeight);
				String full = null;
				String truncated = null;

				// Render label for this slot.
				int next = (i + 1) % presets.length;
				// Row i shows preset slot (i + 1) % 10, so row 0 shows slot 1 and row 9 shows slot
				// 0. That way each row's label matches its digit key.
				if (presets[next] != null) {
					full = presets[next].title;
					truncated = presets[next].getTruncatedTitle();

					g.setColor(0);
				} else {
					full = truncated = "unassigned";

					g.setColor(0xA0A0A0);
				}
				if (i == presetIndex) {
					if (!full.equals(marquee.text)) {
						marquee.setText(g.getFont(), full, width - x - 4 -
								(lineHeight) * 2);
						marquee.shadowColor = 0;
					}

					marquee.draw(g, x + 4 + (lineHeight), y +
							headerHeight + offsetY + i *
							(lineHeight) + 1);
				} else {
					g.setFont(this.font);
					g.drawString(truncated, x + 4 + (lineHeight), y +
							headerHeight + offsetY +
							i * (lineHeight) + 1, Graphics.TOP |
							Graphics.LEFT);
				}
			}
		}

		g.setClip(0, 0, width, height);
		return;
	}

	/**
	 * Get text to display for the given key.
	 */
	private String presetLabel(String key) {
		// Special case for first page load.
		if (key == null) {
			return "<fetching...>";
		}

		// Prefer the highlighted preset slot, else search all slots.
		int index = -1;
		// Tries the highlighted slot first, so a camera stored in several slots is labelled with
		// the number the user just picked. Otherwise the lowest matching slot is used.
		if (isPresetAt(key, (presetIndex + 1) % presets.length)) {
			index = (presetIndex + 1) % presets.length;
		} else {
			index = indexOfPreset(key);
		}

		// If this camera is not a preset return generic camera title.
		if (index < 0) {
			return pageLoader.getCamera(key) != null ? pageLoader.getCamera(key).title : "...";
		}

		return pageLoader.getCamera(key) != null ? index + ": " +
				pageLoader.getCamera(key).title :
				index + ": Loading...";
	}

	private boolean isPresetAt(String key, int index) {
		return presets[index] != null && presets[index].key.equals(key);
	}

	private void loadSelectedPreset() {
		Camera cam;
		// Uses the same row-to-slot mapping as the grid labels: presetIndex 9 loads slot 0.
		if ((cam = presets[(presetIndex + 1) % presets.length]) != null) {
			presetSlideX.moveTo(-width, 400);

			if (pageLoader.getCamera(cam.key) == null) {
				pageLoader.putCamera(cam);
			}
			loadCamera(cam.key, false);
		}
	}

	private void handleKeyPress(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			// Held digits assign presets through digitTask. Released digits are handled in
			// releasePresetKey.
			digitTask.key = keyCode;
			schedule(digitTask, 600);
		} else { // Check for navigation keys.

			int game = getGameAction(keyCode);

			if (game == FIRE || getKeyName(keyCode).equals("OK")) {
				// FIRE first loads a browsed camera. Otherwise it opens a highlighted advert, at
				// most once per 2 s across all canvases, since lastAdLaunchTime is static.
				if (browseIndex != currentIndex && itemCount > 0) {
					loadCamera(currentCameraKey(), false);
					return;
				}

				if (this.advert != null && this.advert.highlighted &&
						(System.currentTimeMillis() - lastAdLaunchTime) > 2000) {
					lastAdLaunchTime = System.currentTimeMillis();
					launchAd();
					return;
				}
			} else {
				// Browsing stays within 0..itemCount-1. The strip scrolls over 300 ms.
				if ((game == LEFT || game == UP) && browseIndex > 0) {
					browseIndex -= 1;

				} else {
					if (game == RIGHT || game == DOWN) {
						if (browseIndex < itemCount - 1) {
							browseIndex += 1;
						}
					}
				}

				// Set scroll animation.
				scroll.moveTo(browseIndex * itemSize, 300);

				// Get key for next item and display as label.
				String key = currentCameraKey();
				if (browseIndex == currentIndex) {
					statusText = presetLabel(key);
				} else {
					statusText = "Browse: " + presetLabel(key);
				}

				// Store current capture as browse item.
				if (key != null) {
					// Tells the loader which camera is being browsed. A null key leaves the
					// previous value.
					pageLoader.browse = key;
				}

				repaint();
			}
		}
	}

	private void handlePresetKey(int keyCode, boolean pressed) {
		int game = getGameAction(keyCode);

		// Check for digits.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			// Get position.
			int index = (keyCode - KEY_NUM0 + 9) % 10;
			// Long-press protocol: the press schedules digitTask for 600 ms. If the key is
			// released first, digitTask.key is still set, so the task is cancelled and the slot is
			// loaded. If the task already fired, it reset key to -1 and the release does nothing.
			if (!pressed) {
				// Register digit if long press timer was cancelled.
				if (digitTask.key != -1) {
					cancelTask(digitTask);
					digitTask.key = -1;
					loadSelectedPreset();
				}
			} else {
				// Highlights the row now, but digitTask keeps the raw key code, so a long press
				// assigns to slot digit, not to slot presetIndex.
				presetIndex = index;

				// Store digit for assignment on 600ms timer.
				digitTask.key = keyCode;
				schedule(digitTask, 600);
				repaint();
			}

			// Handle keys.
		} else {
			if (pressed) {
				if (game == UP && presetIndex > 0) {
					presetIndex -= 1;
					repaint();
					return;
				}

				if (game == DOWN && presetIndex < presets.length - 1) {
					presetIndex += 1;
					repaint();
					return;
				}

				if (game == LEFT) {
					return;
				}

				if (game == RIGHT || game == FIRE || getKeyName(keyCode).equals("OK")) {
					// Turns the highlighted row into the key code of its slot, so FIRE behaves
					// like pressing that row's digit. Holding it assigns the slot, and a short
					// press loads it.
					keyCode = (presetIndex + 1) % presets.length + KEY_NUM0;
					digitTask.key = keyCode;
					schedule(digitTask, 600);
					repaint();
				}
			} else {
				// Load selected camera.
				if (game == RIGHT || game == FIRE || getKeyName(keyCode).equals("OK")) {
					if (digitTask.key != -1) {
						cancelTask(digitTask);
						digitTask.key = -1;
						loadSelectedPreset();
					}
				}
			}
		}
	}

	/**
	 * Assign current capture to a preset slot.
	 * @param keyCode to bind this preset to.
	 */
	private void assignPresetFromKey(int keyCode) {
		// Clear task.
		digitTask.key = -1;

		// Display confirmation for current camera.
		if (currentFrame == null) {
			return;
		}

		// Assign camera.
		if (keyCode - KEY_NUM0 >= 0 && keyCode - KEY_NUM0 <= 9) {
			String key = currentFrame.key;

			// Select instance.
			Camera instance = pageLoader.getCamera(key);
			// Binds slot number equal to the digit, matching releasePresetKey and the grid's (row
			// + 1) % 10 labels.
			presets[keyCode - KEY_NUM0] = instance;

			statusText = keyCode - KEY_NUM0 + ": " + instance.title;
			repaint();
		}
	}

	private void releasePresetKey(int keyCode) {
		// Clear any pending assignment operation.
		if (digitTask.key != -1) {
			// Cancelling before the 600 ms timer fires makes this a short press.
			cancelTask(digitTask);
			digitTask.key = -1;

			// Check bounds.
			if (keyCode < KEY_NUM0 || keyCode > KEY_NUM9) {
				return;
			}

			// Fetch camera binding.
			Camera preset = presets[keyCode - KEY_NUM0];
			// In camera view the slot index is the digit itself (key 3 gives slot 3). presetIndex
			// below is the matching grid row ((3 + 9) % 10 = 2).
			if (preset == null) {
				return;
			}

			// Highlight the matching preset slot.
			presetIndex = (keyCode - KEY_NUM0 + 9) % 10;

			pageLoader.putCamera(preset);
			loadCamera(preset.key, false);
		}
	}

	/** Returns the key associated with the currently browsed position. */
	private String currentCameraKey() {
		// Walks |browseIndex - currentIndex| links from the current camera. Returns null if any
		// link in between is not known to the loader.
		Camera entry = pageLoader.getCamera(currentKey);
		if (browseIndex < currentIndex) {
			for (int i = 0; i < currentIndex - browseIndex && entry != null; i++) {
				entry = pageLoader.getCamera(entry.previousKey);
			}
		} else {
			for (int i = 0; i < browseIndex - currentIndex && entry != null; i++) {
				entry = pageLoader.getCamera(entry.nextKey);
			}
		}
		if (entry == null) {
			return null;
		}
		return entry.key;
	}

	private void startScheduler() {
		schedulerThread = new Thread(new Runnable() {
			public final void run() {
				runScheduler();
			}
		});
		schedulerThread.start();
	}

	private void stopThreads() {
		// Clearing running and notifying wakes a scheduler blocked in wait, so its loop can see
		// the flag and exit.
		running = false;

		synchronized (scheduledTasks) {
			scheduledTasks.notifyAll();
		}
	}

	public final void runScheduler() {
		while (running) {
			ScheduledTask task = null;
			synchronized (scheduledTasks) {
				while (running) {
					// Get next task.
					long interval = 4000l;
					// Waits up to 4000 ms when the queue is empty, then checks running again.
					if (scheduledTasks.size() > 0) {
						task = (ScheduledTask) scheduledTasks.elementAt(0);
						long now = System.currentTimeMillis();
						interval = task.time - now;
					}

					// Wait it out if there's a timed task.
					if (interval > 0) {
						try {
							scheduledTasks.wait(interval);
						} catch (InterruptedException e) {
						}
						// Rechecks the head after waking, because an insert or remove may have
						// changed which task is first.
						continue;
					}

					// The first task is due.
					if (task != null) {
						// Removed under the lock. It runs after the lock is released, so the task
						// may call schedule() without holding up other threads that use the queue.
						scheduledTasks.removeElement(task);
						break;
					}
				}
			}

			// Fire target runnable (deferred until after sync() block
			// released).
			if (task != null) {
				task.fire();
			}
		}
	}

	/**
	 * <p>Schedules a {@link Runnable} to be run after so many milliseconds.
	 * If a task to run the {@link Runnable} was already scheduled then the time
	 * to run is moved earlier if the new time is sooner.</p>
	 *
	 * @param target {@link Runnable} to run.
	 * @param delay Delay in milliseconds.
	 */
	public final void schedule(final Runnable target, long delay) {
		// Check if a task is already in the schedule to fire target. If
		// so then just move the time to fire it earlier.

		final ScheduledTask scheduledTask = this.findTask(target);
		final long time = System.currentTimeMillis() + delay;
		// Creates a new entry or pulls an existing one earlier. Remove and insert keep the queue
		// sorted by time.
		if (scheduledTask == null) {
			insertTask(new ScheduledTask(target, time));
		} else if (scheduledTask.reschedule(time)) {
			removeTask(scheduledTask);
			insertTask(scheduledTask);
		}
	}

	/**
	 * If scheduled is removed from timer.
	 * @param target
	 */
	private void cancelTask(Runnable target) {
		synchronized (scheduledTasks) {
			ScheduledTask task;
			if ((task = findTask(target)) != null) {
				removeTask(task);
			}
		}
	}

	/**
	 * <p>Removes the scheduled task from the timed queue.
	 *
	 * @param task Task to be removed.
	 */
	private void removeTask(ScheduledTask task) {
		synchronized (scheduledTasks) {
			// Removing the head wakes the scheduler so it recomputes its wait.
			if (scheduledTasks.size() > 0 && task == scheduledTasks.elementAt(0)) {
				scheduledTasks.removeElement(task);
				scheduledTasks.notifyAll();
			} else {
				scheduledTasks.removeElement(task);
			}
		}
	}

	/**
	 * <p>Inserts a task into the schedule preserving fire order.</p>
	 *
	 * @param task Scheduled task.
	 */
	private void insertTask(ScheduledTask task) {
		synchronized (scheduledTasks) {
			for (int i = 0; i < scheduledTasks.size(); ++i) {
				ScheduledTask item = (ScheduledTask) scheduledTasks.elementAt(i);
				// Strict < puts tasks with equal times after existing ones, so equal deadlines
				// fire in insertion order. A new head wakes the scheduler.
				if (task.time < item.time) {
					scheduledTasks.insertElementAt(task, i);
					if (i == 0) {
						scheduledTasks.notifyAll();
					}
					return;
				}
			}
			scheduledTasks.addElement(task);
			// Waking on the first element ends the scheduler's 4000 ms idle wait.
			if (scheduledTasks.size() == 1) {
				scheduledTasks.notifyAll();
			}
		}
	}

	/**
	 * <p>Searches for the specified task in the schedule.</p>
	 *
	 * @param target Task to be searched for.
	 * @return Scheduled task for the specified target, or <code>null</code>
	 * if the specified task hasn't been scheduled.
	 */
	private ScheduledTask findTask(Runnable target) {
		synchronized (scheduledTasks) {
			for (int i = 0; i < scheduledTasks.size(); ++i) {
				ScheduledTask task;
				// Compares by identity, so one Runnable instance has at most one queued entry.
				if ((task = (ScheduledTask) scheduledTasks.elementAt(i)).target == target) {
					return task;
				}
			}
			return null;
		}
	}

	/**
	 * Clears the error lines, applies a pending selection and leaves the
	 * loading screen.
	 */
	public final void refresh() {
		// Clear error message.
		this.errorLines = null;

		// Apply pending selection.
		selectPendingCity();

		// Only the loading screen moves on to the top list. Other states keep their view.
		if (state == LOADING) {
			ready = true;
			showCity("Gtop");
		}
	}

	public final void showFailure(String message) {
		// Failures are not shown while a camera is on screen.
		if (state != CAMERA_VIEW) {
			this.showError(message);
		}
	}

	private static String[] wrapText(String str, int width, Font font) {
		Vector output = new Vector();
		// Wrap message based on width.
		int start = 0;
		int next = 0;
		int space = 0;
		// Greedy wrap at spaces with a 2 px margin. A word longer than the width stays on its own
		// line, and text without spaces is one line.
		while ((space = str.indexOf(' ', next)) != -1) {
			if (start == next || font.substringWidth(str, start, space - start) <= width - 2) {
				// Word fits, or is the first of its line, move past it.
				next = space + 1;
				continue;
			}

			// Emits up to the space before the word that did not fit. The same space is then
			// passed again with start == next.
			output.addElement(str.substring(start, next - 1));
			start = next;
		}

		// Check if there was remaining text (no wrapping occured).
		if (start == next) {
			output.addElement(str.substring(start, str.length()));
		} else {
			// If remaining text is still on one line just send it in, else
			// split into two lines.
			if (font.substringWidth(str, start, str.length() - start) <= width -
					2) {
				output.addElement(str.substring(start, str.length()));
			} else {
				// Remaining text too wide is split at the last space that fit.
				output.addElement(str.substring(start, next - 1));
				output.addElement(str.substring(next, str.length()));
			}
		}

		String[] errorstring = new String[output.size()];
		for (int i = 0; i < output.size(); i++) {
			errorstring[i] = (String) output.elementAt(i);
		}

		return errorstring;
	}

	/**
	 * Handle responses to requests sent through the messenger.
	 *
	 * @param request Represents the original request.
	 */
	public final void onResponse(Request request) {
		// The only TextMessage requests enqueued here are city-list requests.
		if (request instanceof TextMessage) {
			final String msg = ((TextMessage) request).text;
			parseCities(msg);
		}
	}

	/**
	 * Little-endian: {1, 0, 0, 0} gives 1 and {0, 1, 0, 0} gives 256. Masking with 0xFF stops sign
	 * extension of bytes at 0x80 and above.
	 */
	public static int readIntLE(byte[] buffer) {
		// Little-endian 32-bit integer (4 bytes).
		return (((buffer[3] & 0xFF) << 24) | ((buffer[2] & 0xFF) << 16) |
				((buffer[1] & 0xFF) << 8) | (buffer[0] & 0xFF));
	}

	/** Assigns a preset when a digit key has been held long enough. */
	private final class DigitTask implements Runnable {
		/**
		 * Key code waiting for a long press, or -1 when none is pending. The release handlers test
		 * it to tell a short press from a long one.
		 */
		public int key;

		public final void run() {
			assignPresetFromKey(key);
		}
	}

	/** Single line of text that scrolls when it is wider than its box. */
	private final class MarqueeText implements Runnable {
		public String text;
		public int textWidth;
		public int boxWidth;
		public long startTime;
		public int x;
		public int y;
		public int rowHeight;
		public boolean scrolling = false;
		public int shadowColor = 0;

		public final void setText(Font font, String text, int width) {
			this.text = text;
			rowHeight = font.getHeight() + 1;
			textWidth = font.stringWidth(text);
			boxWidth = width;
			// Scrolling starts 1.5 s after the text is set, and only when the text is wider than
			// the box.
			startTime = System.currentTimeMillis() + 1500L;
			scrolling = textWidth > width;
		}

		public final void run() {
			repaint(x, y, boxWidth, rowHeight);
		}

		public final void draw(Graphics g, int x, int y) {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			this.x = x;
			this.y = y;
			g.clipRect(x, y, boxWidth, rowHeight);
			// Offset is one pixel per scrollDelay ms, wrapping after text plus a 60 px gap. With
			// scrollDelay 50 and textWidth 100, 4000 ms elapsed gives 80 % 160 = 80 px.
			int elapsed = (int) (Tween.getClock() - startTime);
			if (!scrolling || elapsed < 0) {
				elapsed = 0;
			}
			// Scroll one pixel per delay, repeating after a gap of 60 pixels.
			int offset = elapsed / scrollDelay % (textWidth + 60);
			g.setColor(0);
			if (shadowColor != 0) {
				g.drawString(text, x - offset + 1, y + 1, Graphics.TOP | Graphics.LEFT);
				g.setColor(shadowColor);
			}
			g.drawString(text, x - offset, y, Graphics.TOP | Graphics.LEFT);
			// A second copy follows 60 px after the first, so the loop looks continuous once the
			// first copy's tail is inside the box.
			if (scrolling && -offset + textWidth + 60 < boxWidth) {
				g.setColor(0);
				if (shadowColor != 0) {
					g.drawString(text, x - offset + textWidth + 60 + 1, y + 1,
							Graphics.TOP | Graphics.LEFT);
					g.setColor(shadowColor);
				}
				g.drawString(text, x - offset + textWidth + 60, y,
						Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			// Reschedules its own row repaint only when nothing else animates, since paint already
			// chains repaints through callSerially while tweens run. schedule() dedups by target,
			// so repeated draws keep one entry.
			if (scrolling && !isAnimating()) {
				schedule(this, marqueeGap);
			}
		}
	}

	/** Queued run of a {@link Runnable} at a given time. */
	private final class ScheduledTask {
		public long time;
		public Runnable target;

		ScheduledTask(Runnable target, long time) {
			this.target = target;
			this.time = time;
		}

		public final void fire() {
			target.run();
		}

		public final boolean reschedule(long timeout) {
			// Only moves a task earlier. schedule() therefore never postpones: pressing a digit
			// again inside 600 ms keeps the first deadline.
			if (timeout < time) {
				time = timeout;
				return true;
			}

			return false;
		}
	}

	/* Accessors for helper classes in this package. */

	public static boolean anyAnimating(CameraCanvas canvas) {
		return canvas.isAnimating();
	}

	public static int getMarqueeGap() {
		return marqueeGap;
	}

	public static JalreLiaMidlet getMidlet(CameraCanvas canvas) {
		return canvas.midlet;
	}

	public static CameraInfo getAdvert(CameraCanvas canvas) {
		return canvas.advert;
	}

	public static void assignPreset(CameraCanvas canvas, int keyCode) {
		canvas.assignPresetFromKey(keyCode);
	}

	public static DelayedRepaint getFrameTimer(CameraCanvas canvas) {
		return canvas.frameTimer;
	}

	public static int getFrameDelay(CameraCanvas canvas) {
		return canvas.frameDelay;
	}

	public static String setStatusText(CameraCanvas canvas, String text) {
		canvas.statusText = text;
		return text;
	}

	public static int getState(CameraCanvas canvas) {
		return canvas.state;
	}

	public static String getStatusText(CameraCanvas canvas) {
		return canvas.statusText;
	}
}
