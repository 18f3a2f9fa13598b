/*
 * The canvas is created on the first startApp only, so resuming after pauseApp reuses it. Both
 * pauseApp and destroyApp stop the music, and the exited flag lets exitApp run destroyApp and
 * notifyDestroyed only once.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows one GameCanvas, whose constructor starts its own thread. */
public class WMIDlet extends MIDlet {

	private GameCanvas canvas;

	private boolean exited = false;

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
		Draw.stopSound(Draw.currentTrack);
	}

	protected void destroyApp(boolean unconditional) {
		Draw.stopSound(Draw.currentTrack);
	}

	public void exitApp() {
		if (exited) {
			return;
		}
		exited = true;
		destroyApp(true);
		notifyDestroyed();
	}

	// Tip 52 never opens, so there is nothing to confirm.
	public void onConfirm() {
	}
}
