/*
 * Form that shows a mixed array of items and, on Back, returns to the screen it was given.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

public final class InfoForm extends Form implements CommandListener {
	/**
	 * Shared across all instances and matched by identity in commandAction, so only this command
	 * acts.
	 */
	private static final Command backCommand = new Command("Back", Command.BACK, 1);
	private Display display = null;
	private Displayable returnTo = null;
	
	public InfoForm(Display display, Displayable returnTo, String title, Object[] items) {
		super(title);
		
		this.display = display;
		this.returnTo = returnTo;

		addCommand(backCommand);
		setCommandListener(this);
		
		// A null array gives a form with only the Back command; nulls and values that are not an
		// Item, String or Image are skipped, and the rest keep their array order.
		if (items != null) {
			for (int i = 0; i < items.length; ++i) {
				final Object item = items[i];
				if (item instanceof Item) {
					append((Item) item);
				} else if (item instanceof String) {
					append((String) item);
				} else if (item instanceof Image) {
					append((Image) item);
				}
			}
		}
	}
	
	public final void commandAction(Command cmd, Displayable disp) {
		if (cmd == backCommand) {
			display.setCurrent(returnTo);
		}
	}
}
