import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import com.nokia.mid.ui.DirectUtils;

/**
 * Starts the real SNBMidlet once per test JVM in headless MicroEmulator, and draws into images.
 */
final class Phone {

	static ResourceCanvas start() throws InterruptedException {
		if (ResourceCanvas.instance == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "SNBMidlet" });
			// showNotify has run once the canvas is current
			for (int wait = 0; !ResourceCanvas.instance.isShown(); wait++)
				if (wait < 500)
					Thread.sleep(10);
				else
					throw new AssertionError("SNBMidlet did not show its canvas");
		}
		return ResourceCanvas.instance;
	}

	/** Hides the canvas, which pauses the frame loop, and waits for the paint of its last frame. */
	static ResourceCanvas hide() throws InterruptedException {
		final ResourceCanvas canvas = start();
		canvas.hideNotify();
		canvas.serviceRepaints();
		return canvas;
	}

	/** An image to draw into, set up as paint sets up the screen. */
	static Image screen(final int width, final int height) {
		final Image image = Image.createImage(width, height);
		final Graphics g = image.getGraphics();
		ResourceCanvas.graphics = g;
		ResourceCanvas.directGraphics = DirectUtils.getDirectGraphics(g);
		ResourceCanvas.setClipRegion(0, 0, width, height);
		return image;
	}

	static int pixel(final Image image, final int x, final int y) {
		final int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	static final int red = 0xFFFF0000, green = 0xFF00FF00, blue = 0xFF0000FF;

}
