import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It loads the sheet, the animation and the tone from /g.mbf, binds the
 * right soft key to leaving the game, and runs the frame loop on its own thread.
 */
public final class SNBMidlet extends MIDlet implements Runnable {

	// Sheet entry 0 of /g.mbf: three 8 by 8 frames, red, green and blue, side by side.
	// Clip rects pack x << 24 | y << 16 | width << 8 | height.
	private static final int[] sheetClip = { 0x00000808, 0x08000808, 0x10000808 };
	private static final byte[] sheetMap = { 0, 1, 2 };
	private static final byte[] sheetInfo = { 0, 0, 0 };

	private static final int sheetEntry = 0, animationEntry = 1, soundEntry = 2;

	// Action 0 leaves the game. Its key table value 1 binds it to the right soft key.
	static final int actionExit = 0;
	private static final byte[] keyTable = { 1 };

	public static boolean frameReady;

	private static ResourceCanvas canvas;
	private static SpriteSet sheet, animation;
	private static int animationFrame;

	private static boolean paused;

	protected void startApp() {
		if (canvas == null) {
			canvas = new ResourceCanvas();

			ResourceCanvas.openResourceStream("/g.mbf");
			sheet = SpriteSet.createFromSheet(sheetEntry, sheetClip, sheetMap, sheetInfo, false);
			try {
				animation = SpriteSet.loadSet(animationEntry, SpriteSet.forward_mode);
			} catch (final IOException e) {
				throw new RuntimeException(e.toString());
			}
			animationFrame = animation.encodeFrame(0);

			ResourceCanvas.playSound(ResourceCanvas.loadSound(soundEntry), 1);

			ResourceCanvas.setKeyTable(keyTable);
			ResourceCanvas.assignActionKey(actionExit);

			Display.getDisplay(this).setCurrent(canvas);
			new Thread(this).start();
		} else
			Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(final boolean unconditional) {
	}

	/**
	 * The frame loop. Key state and the animation change only under the class lock, so once
	 * handleEvent(1) returns no frame is under way; the frame's paint is then already queued.
	 */
	public void run() {
		try {
			while (true) {
				synchronized (SNBMidlet.class) {
					while (paused)
						SNBMidlet.class.wait();

					ResourceCanvas.snapshotKeyState();
					ResourceCanvas.saveHeldKey();

					if (ResourceCanvas.savedKey == actionExit) {
						notifyDestroyed();
						return;
					}

					animationFrame = animation.transform(animationFrame, 1);

					frameReady = true;
					canvas.repaint();
				}
				canvas.serviceRepaints();

				Thread.sleep(100);
			}
		} catch (final InterruptedException ignore) {
		}
	}

	public static void paintScreen() {
		ResourceCanvas.setClipRegion(0, 0, ResourceCanvas.width, ResourceCanvas.height);

		ResourceCanvas.graphics.setColor(0);
		ResourceCanvas.graphics.fillRect(0, 0, ResourceCanvas.width, ResourceCanvas.height);

		animation.transferEntries(animationFrame, sheet, ResourceCanvas.width / 2, ResourceCanvas.height / 2, 0);
	}

	/**
	 * 1 when the canvas is hidden pauses the frame loop, 3 when it is shown resumes it.
	 */
	public static synchronized void handleEvent(final int event) {
		if (event == 1)
			paused = true;
		else if (event == 3) {
			paused = false;
			SNBMidlet.class.notifyAll();
			ResourceCanvas.resumeSound();
		}
	}

}
