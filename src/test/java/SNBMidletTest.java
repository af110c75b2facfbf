/*
 * Runs the real SNBMidlet headless and checks what its paint draws, that the frame loop stops
 * while hidden and goes on when shown, and that the right soft key delivers the exit action.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SNBMidletTest {

	@Test
	public void startDrawsTheAnimationAtTheCentre() throws Exception {
		final ResourceCanvas canvas = Phone.hide();
		final int cx = ResourceCanvas.width / 2, cy = ResourceCanvas.height / 2;

		final Image screen = Image.createImage(ResourceCanvas.width, ResourceCanvas.height);
		SNBMidlet.frameReady = true;
		// paint draws a frame only because frameReady is set; afterwards the test expects the flag
		// cleared and the static graphics released.
		canvas.paint(screen.getGraphics());

		// group 0 is the red frame at the centre, group 1 the green and the blue frame below it
		final int centre = Phone.pixel(screen, cx + 2, cy);
		// The loop ran an unknown number of ticks before hiding, so either group may be current;
		// (cx+2, cy) lies both in red's square, which starts at cx-4, and in blue's, which starts
		// at cx.
		assertTrue(Integer.toHexString(centre), centre == Phone.red || centre == Phone.blue);
		assertEquals(0xFF000000, Phone.pixel(screen, 0, 0));
		assertEquals(false, SNBMidlet.frameReady);
		assertEquals(null, ResourceCanvas.graphics);
	}

	@Test
	public void framesStopWhileHiddenAndGoOnWhenShown() throws Exception {
		final ResourceCanvas canvas = Phone.hide();
		ResourceCanvas.resetKeyState();
		canvas.keyPressed(Canvas.KEY_NUM5);

		// each frame takes the key state; none does while the canvas is hidden
		Thread.sleep(500);
		assertEquals(0, ResourceCanvas.prevPressedKeys);

		canvas.showNotify();
		final long end = System.currentTimeMillis() + 5000;
		while (ResourceCanvas.prevPressedKeys == 0 && System.currentTimeMillis() < end)
			Thread.sleep(10);
		// KEY_NUM5 is bit 6, 64; a non-zero value shows the loop took a snapshot after showNotify.
		assertEquals(64, ResourceCanvas.prevPressedKeys);

		canvas.keyReleased(Canvas.KEY_NUM5);
		Phone.hide();
	}

	@Test
	public void rightSoftKeyDeliversTheExitAction() throws Exception {
		final ResourceCanvas canvas = Phone.hide();
		canvas.keyPressed(-7);
		ResourceCanvas.saveHeldKey();
		assertEquals(SNBMidlet.actionExit, ResourceCanvas.savedKey);

		// Releasing the key and consuming the press leaves no exit action for the frame loop to
		// find when it resumes.
		canvas.keyReleased(-7);
		ResourceCanvas.saveHeldKey();
	}

}
