/*
 * Entry point of the app. On first start it picks a frame count from heap size, starts the shared
 * request queue thread and opens the record stores. It then shows the registration form or the
 * update canvas, depending on the stored "registered" flag. Once startFetcher runs, the camera
 * canvas becomes the current screen and gets this midlet's commands. Pausing saves the canvas
 * presets. Resuming after a pause only re-shows the canvas, without setting anything up again.
 */
package jalrelia;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.CameraCanvas;
import unnamed.RecordStorage;
import unnamed.RegisterForm;
import unnamed.RequestQueue;
import unnamed.UpdateCanvas;

public class JalreLiaMidlet extends MIDlet implements CommandListener {	
    private RequestQueue messenger;
    private CameraCanvas fetcher;
    /**
     * Tells a resume after pauseApp apart from the first start, so the queue thread and stores are
     * set up only once.
     */
    private boolean paused = false;
    private int frameCount;
    
    public final static String STAMP_RELEASE_FLAG = "TRUE";
    public final static String STAMP_ABOUT_MESSAGE = "Live Mobile Traffic Cam v2.1.1";
    
    public void startApp() {
    	if (paused) {
    		paused = false;
    		if (fetcher != null) {
    			Display.getDisplay(this).setCurrent(fetcher);
    		}
    	} else {
            final long  MEMLIMIT_320_FRAMES     = 816;
            final long  MEMLIMIT_640_FRAMES     = 1049;
    		
    		// Heap size is in kilobytes: 1,000 KB is below both limits and gives 1 frame, while
    		// 2,048 KB gives 4.
    		long totalMemory = Runtime.getRuntime().totalMemory() / 1024;
    		if (totalMemory < MEMLIMIT_320_FRAMES) {
    			frameCount = 1;
    		} else if (totalMemory >= MEMLIMIT_320_FRAMES && totalMemory < MEMLIMIT_640_FRAMES) {
    			frameCount = 1;
    		} else {
    			frameCount = 4;
    		}
    		
    		// Must exist before RegisterForm is built, because its constructor adds itself as a
    		// listener on this queue.
    		messenger = new RequestQueue();
    		messenger.start();

    		RecordStorage.initStores();
    		
    		// Only the exact stored value "1" counts as registered; any other value shows the
    		// registration form.
    		if (!RecordStorage.loadString("registered").equals("1")) {
    			Display.getDisplay(this).setCurrent(new RegisterForm(this));
    		} else {
    			Display.getDisplay(this).setCurrent(new UpdateCanvas(this));
    		}
    	}
    }
    
    public void startFetcher() {
		fetcher = new CameraCanvas(this);
		// This midlet becomes the listener so it can catch Exit and pass every other command on to
		// the canvas.
		fetcher.setCommandListener(this);
		Display.getDisplay(this).setCurrent(fetcher);
    }
    
    public int getFrameCount() {
    	return frameCount;
    }

    public RequestQueue getMessanger() {
    	return messenger;
    }
    
    public void pauseApp() {
    	paused = true;
    	if (fetcher != null) {
    		fetcher.savePresets();
    	}
    }
    
    public void destroyApp(boolean unconditional) {
    	if (fetcher != null) {
    		fetcher.savePresets();
    		fetcher.destroy();
    	}
    	notifyDestroyed();
    }
    
    public void commandAction(Command cmd, Displayable disp) {
		// Matched by label text, so any command labelled "Exit" on a screen using this listener
		// closes the app.
		if (cmd.getLabel().equals("Exit")) {
			destroyApp(true);
			return;
		}
    	fetcher.commandAction(cmd,  disp);
    }
}
