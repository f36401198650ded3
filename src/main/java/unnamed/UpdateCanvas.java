/*
 * Splash screen that asks the update server whether this build may run, animating "Checking for
 * updates..." until the answer arrives. The constructor builds the check URL, registers as a
 * listener, enqueues a ConfigRequest and starts a timer that repaints every 400 ms. onResponse
 * stops the timer and stops listening. By the returned code, it then starts the fetcher, shows a
 * message, offers a download or opens a phone-number form. commandAction handles the download and
 * exit commands, and paint switches from the animation to wrapped text once checking is false.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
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
import javax.microedition.midlet.MIDlet;

import jalrelia.JalreLiaMidlet;

/**
 * Canvas that checks the server for an application update and shows the result.
 */
public final class UpdateCanvas
    extends Canvas
    implements CommandListener, ResponseListener {

    private JalreLiaMidlet midlet;
    private final String upgradeMessage;
    /**
     * Set false by onResponse; paint then draws text instead of the animation.
     */
    private boolean checking = true;
    /**
     * Null until onResponse, and left null when the fetcher starts; paint then draws no text,
     * because wrapText returns no lines for null.
     */
    private String text;
    private Image splashImage = null;
    private final Command okCommand = new Command("Ok", Command.SCREEN, 0);
    private final Timer timer;
    /**
     * Number of characters trimmed from the end of the status text; it cycles 3, 2, 1, 0, one step
     * per paint.
     */
    private int dotCount = 3;

    public UpdateCanvas(JalreLiaMidlet midlet) {
        this.midlet = midlet;
        splashImage = RecordStorage.loadSplashImage();

        upgradeMessage = "A newer version of " +
                ((MIDlet)midlet).getAppProperty("MIDlet-Name") +
                " is available for download. " +
                "Please select Ok from the menu to accept the download or select Exit to exit the application.";

        StringBuffer url = new StringBuffer();

        url.append(((MIDlet)midlet).getAppProperty("OTA") + "/update_handler.php?action=update_available");
        url.append("&key=" + RecordStorage.loadString("licensekey"));
        url.append("&version=" + ((MIDlet)midlet).getAppProperty("MIDlet-Version"));

        // Sent only when no splash image is stored yet: the full width, and the height less one
        // small-font line and one pixel, which is the area above the status line. For example,
        // 240x320 with a 16-pixel font gives h=303.
        if(!RecordStorage.hasRecordStore("splash_image"))
        {
            url.append("&w=" + getWidth());
            url.append("&h=" + (getHeight() - 1 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight()));
        }

        // show to give the use a nice "Checking updates..." warm fuzzy feeling
        // while we wait for the response.
        midlet.getMessanger().addListener(this);
        midlet.getMessanger().enqueue(new ConfigRequest(url.toString()));

        // allow the user to exit the screen
        addCommand(new Command("Exit", Command.SCREEN, 2));
        setCommandListener(this);

        // create a timer to refresh the screen while we wait for the response:
        timer = new Timer();
        // Repaints start at once and recur every 400 ms, driving the dot animation in paint, until
        // onResponse cancels the timer.
        timer.schedule(new TimerTask()
        {
            private UpdateCanvas canvas;
            {
                canvas = UpdateCanvas.this;
            }
            public final void run()
            {
                canvas.repaint();
            }
        }, 0, 400);
    }

    public final void paint(Graphics g) {
        g.setColor(239<<16 | 239<<8 | 239); // light grey
        // Clear the background
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        if (checking) {
            if (splashImage != null)
                g.drawImage(splashImage, getWidth()/2 - splashImage.getWidth()/2, 0, 0);

            g.setColor(0x000000);
            // The text is 23 characters long; dropping dotCount characters from the end shows
            // "Checking for updates" with zero to three dots as dotCount goes from 3 to 0.
            g.drawString(("Checking for updates...").substring(0, "Checking for updates...".length() - dotCount), 1,
                             getHeight() - g.getFont().getHeight(), 0);

            // Advances on every paint, so repaints from other sources also step the animation.
            if(dotCount > 0) dotCount--;
            else dotCount = 3;
        }
        else {
            g.setColor(0x000000);
            // Lines are drawn from the top, one font height apart and one pixel in from the left.
            Vector lines = wrapText(text, ' ', g.getFont(), getWidth());
            for (int i = 0; i < lines.size(); ++i) {
                g.drawString((String) lines.elementAt(i), 1, i * g.getFont().getHeight() + 1,
                             Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Handler for the http response.  Checks if an upgrade is needed and shows
     * the matching message or form; if none is needed the fetcher is started.
     */
    public final void onResponse(Request value) {
        if (timer != null)
            timer.cancel();

        // The ConfigRequest's interval field carries the server's answer code; 0 and unknown codes
        // get the same error message.
        int configValue = ((ConfigRequest) value).interval;
        // only one response is expected, so stop listening
        midlet.getMessanger().removeListener(this);

        checking = false;
        switch (configValue) {
            case 0: {
                // Error occurred
                text = "Cannot contact server. Error Code: UPDATE30234. Please try again later.";
                break;
            }
            case 1: {
                // No text is set here, so a later paint draws only the background.
                midlet.startFetcher();
                break;
            }
            case 2: {
                text = upgradeMessage;
                // Adding Ok here is what lets commandAction start the download.
                addCommand(okCommand);
                break;
            }
            case 3: {
                showPhoneForm();
                break;
            }
            case 4: {
                text = "Your license key is invalid. An SMS will be sent to your phone with installation instructions.";
                break;
            }
            default: {
                text = "Cannot contact server. Error Code: UPDATE30234. Please try again later.";
                break;
            }
        }
        repaint();
    }

    private void showPhoneForm() {
        // Form for code 3; the number field starts from the stored msisdn and takes up to 20
        // digits.
        final Form form = new Form(null);
        final StringItem prompt = new StringItem(null, "To receive an update, please enter your cellphone number to receive an SMS with a link to the update: ");
        final TextField phoneField = new TextField(null, RecordStorage.loadString("msisdn"), 20, TextField.NUMERIC);
        final Command sendCommand = new Command("Ok", Command.SCREEN, 0);
        final Command cancelCommand = new Command("Cancel", Command.SCREEN, 1);
        form.append(prompt);
        final int phoneIndex = form.append(phoneField);
        form.addCommand(sendCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d)
            {
                // Commands are told apart by label; Cancel, and the Exit added after sending, both
                // fall to the else branch and end the app.
                if(c.getLabel().equals("Ok"))
                {
                    // An empty field only changes the prompt and keeps the form open.
                    if (phoneField.getString() == null || phoneField.getString().length() < 1) {
                        prompt.setText("To receive an update, please enter a VALID cellphone number to receive an SMS with a link to the update: ");
                        return;
                    }

                    // send message
                    midlet.getMessanger().enqueue(new UrlMessage(((MIDlet)midlet).getAppProperty("OTA") + "/update_handler.php?action=download" +
                                "&key=" + RecordStorage.loadString("licensekey") +
                                "&msisdn=" + phoneField.getString().trim()));

                    // save phone number
                    RecordStorage.saveString("msisdn", phoneField.getString().trim());

                    // update prompt and remove phone
                    prompt.setText("An SMS has been sent to you with a link to the installation. If you have any problems with the update, please contact technical support on " +
                                    ((MIDlet)midlet).getAppProperty("Support-Number") + " option 0.");
                    // The index returned by append picks out the field to remove; after this only
                    // the message and the Exit command remain.
                    form.delete(phoneIndex);
                    form.removeCommand(sendCommand);
                    form.removeCommand(cancelCommand);

                    // add exit
                    form.addCommand(new Command("Exit", Command.SCREEN, 1));
                }
                else
                {
                    midlet.destroyApp(true);
                }

            }
        });
        // Replaces this canvas on screen.
        Display.getDisplay(midlet).setCurrent(form);
    }

    public final void commandAction(Command c, Displayable d) {
        // Branches by label; Ok and Exit are the only two handled.
        if (c.getLabel().equals("Ok")) {
            try {
                String upgradeUrl = ((MIDlet)midlet).getAppProperty("OTA") + "/update_handler.php?action=download" +
                                "&key=" + RecordStorage.loadString("licensekey") +
                                "&version=" + ((MIDlet)midlet).getAppProperty("MIDlet-Version");

                ((MIDlet)midlet).platformRequest(upgradeUrl);
                // The app exits right after the download URL is handed to the platform.
                midlet.destroyApp(true);
            } catch (ConnectionNotFoundException e) {
                // Ok is removed, so the failed download cannot be retried from this screen and
                // only Exit remains.
                removeCommand(okCommand);
                text = "An upgrade to a new version failed. For further support please contact us at 800-555-0100 Option 0.";
                repaint();
            }
        }
        else if(c.getLabel().equals("Exit")) {
            midlet.destroyApp(true);
        }
    }

    /**
     * Helper method for manually wrapping lines of text.
     *
     * @param src the text to wrap
     * @param delim the delimiter
     * @param font the font
     * @param width the available width
     *
     * @return a list of strings
     */
    private static Vector wrapText(String src, char delim, Font font, int width) {
        // Null or empty text gives no lines.
        if (src == null || src.equals("")) {
            return new Vector(0);
        }
        int linew = 0;
        Vector lines = new Vector(5);
        Vector words = new Vector(10);
        StringBuffer buf = new StringBuffer();

        // Splits on every delim, so two delimiters in a row give an empty word, which is still
        // laid out as a lone space.
        for (int i = 0; i < src.length(); ++i) {
            char tmpChar = src.charAt(i);

            if (tmpChar != delim) {
                buf.append(tmpChar);
            } else {
                words.addElement(buf.toString());
                buf = new StringBuffer();
            }
        }
        words.addElement(buf.toString());
        buf = new StringBuffer();

        for (int i = 0; i < words.size(); ++i) {
            // Each word is measured with a trailing space, so the line width counts that space
            // too.
            String nextWord = (String) words.elementAt(i) + " ";
            int nextLen = font.stringWidth(nextWord);

            // A word fits only if the total stays strictly below width. With width 100 and words
            // 40, 40 and 30 pixels wide, the first two share a line (80), and the third starts a
            // new one, since 110 is not below 100.
            if (linew + nextLen < width) {
                buf.append(nextWord);
                linew += nextLen;
            } else {
                lines.addElement(buf.toString());
                buf = new StringBuffer();
                buf.append((String) words.elementAt(i) + " ");
                linew = nextLen;
            }
        }
        // The last line is added after the loop, since no following word flushes it.
        lines.addElement(buf.toString());
        lines.trimToSize();
        return lines;
    }
}
