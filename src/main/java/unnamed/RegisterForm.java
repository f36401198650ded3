/*
 * Registration screen shown until the stored "registered" flag is "1". It first shows only a
 * two-choice group; picking "Register now" adds age, sex and zip fields. Continue adds the answers
 * to a base URL, puts a SubmitRequest on the midlet's RequestQueue and shows a progress canvas.
 * This form listens on that queue. onResponse shows an alert on a network error or a zero code.
 * Otherwise it stores the license key, and the registered flag when the user registered, stops
 * listening and moves on to UpdateCanvas. Exit on any of these screens destroys the midlet.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import jalrelia.JalreLiaMidlet;

public final class RegisterForm extends Form implements CommandListener, ResponseListener, ItemStateListener {
	private JalreLiaMidlet midlet;
	/**
	 * Base query string built once in the constructor; each submit adds its own parameters and
	 * then cuts back to the base.
	 */
	private StringBuffer url;
	final private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Lets the anonymous alert listeners get back to this form through getForm.
	 */
	private Displayable self;
	private RegisterProgress progress;
	/**
	 * Must stay declared above ageChoice and sexChoice, because their initialisers read it in
	 * declaration order.
	 */
	private int choiceType = Choice.POPUP;
	/**
	 * Index 0 is "Ask me later" and 1 is "Register now"; commandAction, itemStateChanged and
	 * onResponse all rely on these indexes.
	 */
	final private ChoiceGroup registerChoice = new ChoiceGroup("First, tell us a little about yourself:", Choice.EXCLUSIVE, new String[] { "Ask me later", "Register now" }, null);
	/**
	 * Index 0 is a placeholder that counts as unanswered; the age is sent as its index, so "18-30"
	 * gives a=2.
	 */
	final private ChoiceGroup ageChoice = new ChoiceGroup("Age: ", choiceType, new String[] { "Please Choose...", "0-18", "18-30", "30+" }, null);
	final private ChoiceGroup sexChoice = new ChoiceGroup("Sex: ", choiceType, new String[] { "Please Choose...", "Male", "Female" }, null);
	final private TextField zipField = new TextField("Zip code: ", "", 15, TextField.ANY);

	public RegisterForm(JalreLiaMidlet midlet) {
		super(null);
		
		this.midlet = midlet;
		self = this;
		// Registered before any submit so the response reaches onResponse; the midlet's queue must
		// already exist.
		midlet.getMessanger().addListener(this);
		progress = new RegisterProgress();
		url = new StringBuffer();
		url.append(midlet.getAppProperty("OTA") + "/ota_handler.php?action=register");
		url.append("&did=" + midlet.getAppProperty("Download-ID"));
		url.append("&v=" + midlet.getAppProperty("MIDlet-Version"));
		
		// A key stored from an earlier response is sent back as id.
		if (RecordStorage.loadString("licensekey").length() > 0) {
			url.append("&id=" + RecordStorage.loadString("licensekey"));
		}

		ageChoice.setLayout(Item.LAYOUT_2 | Item.LAYOUT_LEFT | Item.LAYOUT_VCENTER | Item.LAYOUT_NEWLINE_AFTER);
		// Sets the font of element 0 only, the placeholder entry.
		ageChoice.setFont(0, font);
		sexChoice.setLayout(Item.LAYOUT_2 | Item.LAYOUT_LEFT | Item.LAYOUT_VCENTER | Item.LAYOUT_NEWLINE_AFTER);
		sexChoice.setFont(0, font);
		zipField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_LEFT | Item.LAYOUT_VCENTER | Item.LAYOUT_NEWLINE_AFTER);

		// Starts with "Ask me later" selected and only this group on screen.
		registerChoice.setSelectedIndex(0, true);
		append(registerChoice);
		addCommand(new Command("Continue", Command.OK, 1));
    	addCommand(new Command("Exit", Command.EXIT, 2));
		setCommandListener(this);
		setItemStateListener(this);

	}
	
	public final void commandAction(Command cmd, Displayable disp) {
		if (cmd.getCommandType() == Command.OK) {
			// "Ask me later" submits the base URL alone, without age, sex or zip.
			if (registerChoice.getSelectedIndex() == 0) {
				progress.start();
				Display.getDisplay(this.midlet).setCurrent(progress);
				submit();
			} else {
				// Fails when either choice is still on its placeholder or the trimmed zip is
				// empty.
				if (ageChoice.getSelectedIndex() == 0 || sexChoice.getSelectedIndex() == 0 || zipField.getString().trim().length() < 1) {
					// With no timeout the alert stays until Ok, which goes back to this form with
					// its entries kept.
					final Alert alert = new Alert("Missing data:", "All fields must be filled before submitting.", null, AlertType.INFO); 						alert.setTimeout(Alert.FOREVER);
					alert.addCommand(new Command("Ok", Command.OK, 0));
					alert.setCommandListener(new CommandListener() {
						private RegisterForm form = RegisterForm.this;
						public final void commandAction(Command cmd, Displayable disp) {
							Display.getDisplay(RegisterForm.getMidlet(this.form)).setCurrent(RegisterForm.getForm(this.form));
						}
					});
					
					Display.getDisplay(this.midlet).setCurrent(alert);
				} else {
					// submit turns the buffer into a string first, so cutting it back afterwards
					// keeps retries from piling up repeated parameters.
					final int length = url.length();
					url.append("&a=" + ageChoice.getSelectedIndex());
					// Sends the first letter of the chosen label: "Male" gives M and "Female"
					// gives F.
					url.append("&s=" + sexChoice.getString(sexChoice.getSelectedIndex()).charAt(0));
					// A zip of "SW1 2" is sent as "SW1%202".
					url.append("&z=" + encode(zipField.getString().trim()));
					
					progress.start();
					Display.getDisplay(this.midlet).setCurrent(progress);
					submit();
					url.setLength(length);
					}
			}
		} else if (cmd.getCommandType() == Command.EXIT) {
				midlet.destroyApp(true);
		}
	}
	
	public final void itemStateChanged(Item item) {
		// Only the label of registerChoice starts with "First", so only that group rebuilds the
		// form.
		if (item instanceof ChoiceGroup && item.getLabel().startsWith("First")) {
			int selected = registerChoice.getSelectedIndex();
			// Reads the selection first, then clears and re-adds the items so registerChoice stays
			// on top and the fields keep their order.
			while (0 < size()) {
				delete(0);
			}
			if (selected == 1) {
				registerChoice.setSelectedIndex(1, true);
				append(registerChoice);
				append(ageChoice);
				append(sexChoice);
				append(zipField);
			} else {
				registerChoice.setSelectedIndex(0, true);
				append(registerChoice);
			}
		}
	}
	
	private void submit() {
		midlet.getMessanger().enqueue(new SubmitRequest(url.toString()));
	}
	
	// percent-encodes everything but letters and digits for use in a query string
	private static String encode(String value) {
		final String hex = "0123456789ABCDEF";
		final byte[] bytes = value.getBytes();
		StringBuffer encoded = new StringBuffer();
		for (int i = 0; i < bytes.length; ++i) {
			final int ch = bytes[i] & 0xff;
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) {
				encoded.append((char) ch);
			} else {
				encoded.append('%').append(hex.charAt(ch >> 4)).append(hex.charAt(ch & 0xf));
			}
		}
		return encoded.toString();
	}
	
	public final void onResponse(Request req) {
		// The animation stops first, whatever the outcome.
		progress.stop();
		SubmitRequest submitRequest = (SubmitRequest) req;
		
		// RequestQueue sets error on any connection, HTTP-status or read failure before it
		// notifies listeners.
		if (submitRequest.error != null && submitRequest.error.length() > 0) {
			// The alert carries only an Exit command, so from here the user can only leave the
			// app.
			final Alert alert = new Alert("Failed to connect", "Could not connect to the Internet, please check your Internet settings and try again. Error code NET0408RR.", null, AlertType.ERROR); 						
			alert.setTimeout(Alert.FOREVER);
			alert.addCommand(new Command("Exit", Command.EXIT, 0));
			alert.setCommandListener(new CommandListener() {
				private RegisterForm form = RegisterForm.this;
				public final void commandAction(Command cmd, Displayable disp) {
					if (cmd.getLabel().equals("Retry")) {
						return;
					} else if (cmd.getLabel().equals("Exit")) {
						RegisterForm.getMidlet(form).destroyApp(true);
					}
				}
			});
			
			Display.getDisplay(midlet).setCurrent(alert);
			return;
		}
		
		// readResponse gives 0 when the body could not be parsed; Retry goes back to the form with
		// its entries kept.
		if (submitRequest.code == 0) {
			final Alert alert = new Alert("Problem when registering", "There were some problems when registering. Please try again.", null, AlertType.INFO); 						alert.setTimeout(Alert.FOREVER);
			alert.addCommand(new Command("Retry", Command.OK, 0));
			alert.addCommand(new Command("Exit", Command.EXIT, 1));
			alert.setCommandListener(new CommandListener() {
				private RegisterForm form = RegisterForm.this;
				public final void commandAction(Command cmd, Displayable disp) {
					if (cmd.getCommandType() == Command.OK) {
						Display.getDisplay(RegisterForm.getMidlet(form)).setCurrent(RegisterForm.getForm(form));
					} else {
						RegisterForm.getMidlet(form).destroyApp(true);
					}
				}
			});
			
			Display.getDisplay(midlet).setCurrent(alert);    
			return;
		}
		
		// Only a successful response removes the listener, so a retry after a failure still gets
		// its answer.
		midlet.getMessanger().removeListener(this);
		
		// "Ask me later" still stores the key but not the flag, so the next start shows this form
		// again and sends the key as id.
		if (registerChoice.getSelectedIndex() == 1) {
			RecordStorage.saveString("registered", "1");
		}
		
		// Stored as decimal text, so 4711 becomes "4711".
		RecordStorage.saveString("licensekey", Integer.toString(submitRequest.code));
		Display.getDisplay(midlet).setCurrent(new UpdateCanvas(midlet));
	}
	
	public static Displayable getForm(RegisterForm form) {
		return form.self;
	}
	
	public static JalreLiaMidlet getMidlet(RegisterForm form) {
		return form.midlet;
	}

	/**
	 * Canvas that redraws every 400 ms, showing the splash logo and "Registering" with a cycling
	 * count of dots; Exit cancels the timer and destroys the midlet.
	 */
	final class RegisterProgress extends Canvas implements CommandListener {
		final private RegisterForm owner;
		/**
		 * Number of characters cut from the end of "Registering..."; it counts 3, 2, 1, 0 and then
		 * starts again at 3.
		 */
		private int dots = 3;
		private Timer timer;
		private Image logo;
		
		public RegisterProgress() {
			owner = RegisterForm.this;
			addCommand(new Command("Exit", Command.EXIT, 0));
			setCommandListener(this);
			logo = RecordStorage.loadSplashImage();
		}
		
		public final void start() {
			// Each start makes a new Timer; stop cancels the latest one.
			timer = new Timer();
			timer.schedule(new TimerTask() {
				private RegisterProgress canvas = RegisterProgress.this;
				public final void run() {
					canvas.repaint();
				}
			}, 0, 400);
		}
		
		public final void stop() {
			if (timer != null) {
				timer.cancel();
			}
		}
		
		public final void paint(Graphics g) {
			g.setColor(0x00EFEBEF);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			
			if (logo != null) {
				// Centred horizontally at the top edge.
				g.drawImage(logo, getWidth() / 2 - logo.getWidth() / 2, 0, Graphics.TOP|Graphics.LEFT);
			}
			
			g.setColor(0x00000000);
			// With dots = 3 the 14-character text is cut to 11, "Registering"; with dots = 0 the
			// whole text shows.
			g.drawString("Registering...".substring(0, "Registering...".length() - dots), 1, getHeight() - g.getFont().getHeight(), Graphics.TOP|Graphics.LEFT);
			
			// The count drops after drawing, so each repaint adds one dot until all three show,
			// then it starts over.
			if (dots > 0) {
				--dots;
				} else {
					dots = 3;
				}
		}
		
		public final void commandAction(Command cmd, Displayable disp) {
			if (timer != null) {
				timer.cancel();
			}
			RegisterForm.getMidlet(owner).destroyApp(true);
		}
	}
}
