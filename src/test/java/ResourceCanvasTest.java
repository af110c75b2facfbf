/*
 * Exercises ResourceCanvas's static services against the running game: per-frame key snapshots and
 * soft key binding, record storage, the resource archive and its PNG entries, and the ten sound
 * slots. Each test first pauses the game through Phone.hide, so the frame loop's own
 * snapshotKeyState and saveHeldKey calls cannot race the test. Tests that change shared state (key
 * table, colour swap, sound) put the game's settings back before they end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import com.nokia.mid.sound.Sound;

public class ResourceCanvasTest {

	private ResourceCanvas canvas;

	@Before
	public void pauseTheGame() throws Exception {
		canvas = Phone.hide();
		// Clears keys left down by earlier tests and reopens the archive, because
		// archiveEntriesAreFoundByTheirLow12Bits closes it and opens it again by another path.
		ResourceCanvas.resetKeyState();
		ResourceCanvas.openResourceStream("/g.mbf");
	}

	@Test
	public void keysGiveTheirBitsFrameByFrame() {
		canvas.keyPressed(Canvas.KEY_NUM0); // bit 1
		canvas.keyPressed(Canvas.KEY_STAR); // bit 12
		canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE)); // bit 17
		canvas.keyPressed(-6); // bit 18
		canvas.keyPressed(12345); // not mapped
		// Bits 1, 12, 17 and 18 give 2 + 4096 + 131072 + 262144 = 397314, and key 12345 adds
		// nothing.
		final int down = 2 | 4096 | 131072 | 0x40000;

		ResourceCanvas.snapshotKeyState();
		assertTrue(ResourceCanvas.prevKeyTouched);
		assertEquals(down, ResourceCanvas.prevHeldKeys);
		assertEquals(down, ResourceCanvas.prevPressedKeys);

		// held is one frame's edge; pressed lasts until the frame after the release
		canvas.keyReleased(Canvas.KEY_NUM0);
		ResourceCanvas.snapshotKeyState();
		assertEquals(0, ResourceCanvas.prevHeldKeys);
		assertEquals(2, ResourceCanvas.prevReleasedKeys);
		assertEquals(down, ResourceCanvas.prevPressedKeys);
		ResourceCanvas.snapshotKeyState();
		assertEquals(down & ~2, ResourceCanvas.prevPressedKeys);

		// a repeat keeps the key pressed but is no new press
		canvas.keyPressed(Canvas.KEY_NUM9);
		canvas.keyRepeated(Canvas.KEY_NUM9);
		ResourceCanvas.snapshotKeyState();
		assertEquals(0, ResourceCanvas.prevHeldKeys);
		// KEY_NUM9 is bit 10 (1024), just as KEY_NUM0 is bit 1; the mask leaves out STAR, FIRE and
		// -6, which were never released.
		assertEquals(1024, ResourceCanvas.prevPressedKeys & 1024);
	}

	@Test
	public void softKeysBindByTheirTableValue() {
		// setKeyTable drops the game's binding
		ResourceCanvas.setKeyTable(new byte[] { 0, 1, 2, 3 });
		// Once the table is replaced, getActionKey(1) answers -1 until assignActionKey binds
		// something.
		assertEquals(-1, ResourceCanvas.getActionKey(1));

		ResourceCanvas.assignActionKey(3);
		assertEquals(-1, ResourceCanvas.getActionKey(0));
		assertEquals(-1, ResourceCanvas.getActionKey(1));
		ResourceCanvas.assignActionKey(2);
		// Action 2 with table value 2 shows up at getActionKey(0), while action 3 with value 3
		// shows up at neither lookup.
		assertEquals(2, ResourceCanvas.getActionKey(0));
		ResourceCanvas.assignActionKey(0);
		ResourceCanvas.assignActionKey(1);
		canvas.keyPressed(-6);
		ResourceCanvas.saveHeldKey();
		// Action 0 with table value 0 answers -6, and action 1 with value 1 answers -7.
		assertEquals(0, ResourceCanvas.savedKey);
		canvas.keyPressed(-7);
		ResourceCanvas.saveHeldKey();
		assertEquals(1, ResourceCanvas.savedKey);
		ResourceCanvas.saveHeldKey();
		// A second saveHeldKey with no new press yields -1, so each press is delivered once.
		assertEquals(-1, ResourceCanvas.savedKey);

		// the game's own binding again, for the other tests
		ResourceCanvas.setKeyTable(new byte[] { 1 });
		// Puts back the game's table, so the frame loop still maps the right soft key to exit.
		ResourceCanvas.assignActionKey(SNBMidlet.actionExit);
	}

	@Test
	public void recordsAreSavedReplacedAndDeleted() {
		ResourceCanvas.setRecordData("save", new byte[] { 1, 2 });
		assertArrayEquals(new byte[] { 1, 2 }, ResourceCanvas.getRecordData("save"));
		ResourceCanvas.setRecordData("save", new byte[] { 3 });
		assertArrayEquals(new byte[] { 3 }, ResourceCanvas.getRecordData("save"));
		ResourceCanvas.setRecordData("save", null);
		assertNull(ResourceCanvas.getRecordData("save"));
		assertNull(ResourceCanvas.getRecordData("never saved"));
	}

	@Test
	public void archiveEntriesAreFoundByTheirLow12Bits() throws IOException {
		assertEquals(0x024A3A40, ResourceCanvas.openEntryStream(2).readInt()); // the tone
		assertEquals(71, ResourceCanvas.openEntryStream(0).readInt()); // the sheet's length
		// 0x1001 & 0xFFF = 1, so the animation's entry is found even though the upper bits differ;
		// entry 3 is absent and yields null.
		assertEquals(0x00020300, ResourceCanvas.openEntryStream(0x1001).readInt()); // the animation
		assertNull(ResourceCanvas.openEntryStream(3));

		ResourceCanvas.closeResourceStream();
		// A path without a leading slash is stored with one, so entries load as they do from
		// "/g.mbf".
		ResourceCanvas.openResourceStream("g.mbf");
		assertEquals("/g.mbf", ResourceCanvas.resourcePath);
		assertEquals(0x024A3A40, ResourceCanvas.openEntryStream(2).readInt());

		// getResourceStream and loadImage accept both spellings too; 133 is the archive's first
		// int read raw, not through an entry.
		assertEquals(133, ResourceCanvas.getResourceStream("g.mbf").readInt());
		assertEquals(133, ResourceCanvas.getResourceStream("/g.mbf").readInt());
		assertEquals(24, ResourceCanvas.loadImage("sheet.png").getWidth());
		assertEquals(24, ResourceCanvas.loadImage("/sheet.png").getWidth());
	}

	@Test
	public void pngEntriesAreRebuilt() {
		final Image sheet = ResourceCanvas.loadPngImage(0, false);
		assertEquals(24, sheet.getWidth());
		assertEquals(16, sheet.getHeight());
		assertEquals(Phone.red, Phone.pixel(sheet, 4, 4));
		assertEquals(0xFFFF00FF, Phone.pixel(sheet, 4, 12));
		// With the second argument true, the magenta pixel at (4, 12) of the 24 by 16 sheet comes
		// back with alpha 0.
		assertEquals(0, Phone.pixel(ResourceCanvas.loadPngImage(0, true), 4, 12) >>> 24);

		// red turns yellow and green black; the decoder refuses a palette whose crc is stale
		ResourceCanvas.colorFrom = new byte[] { 0, -1, 0, -1, 0, 0 };
		// The triples pair up: red (-1,0,0) becomes yellow (-1,-1,0) and green (0,-1,0) becomes
		// black (0,0,0); blue at (20, 4) has no pair and is kept.
		ResourceCanvas.colorTo = new byte[] { 0, 0, 0, -1, -1, 0 };
		try {
			final Image swapped = ResourceCanvas.loadPngImage(0, false);
			assertEquals(0xFFFFFF00, Phone.pixel(swapped, 4, 4));
			assertEquals(0xFF000000, Phone.pixel(swapped, 12, 4));
			assertEquals(Phone.blue, Phone.pixel(swapped, 20, 4));
		} finally {
			// Resetting in finally keeps later loads from swapping colours even when an assertion
			// above fails.
			ResourceCanvas.colorFrom = null;
			ResourceCanvas.colorTo = null;
		}

		assertNull(ResourceCanvas.loadPngImage(3, false));
	}

	@Test
	public void tenSoundSlots() {
		// the game holds slot 0
		for (int i = 1; i < 10; i++)
			assertEquals(i, ResourceCanvas.loadSound(2));
		// With slots 1 to 9 full, a tenth load gets -1; stopping slot 4 frees it for the next
		// load.
		assertEquals(-1, ResourceCanvas.loadSound(2));
		ResourceCanvas.stopSound(4);
		assertEquals(4, ResourceCanvas.loadSound(2));

		for (int i = 1; i < 10; i++)
			ResourceCanvas.stopSound(i);
		// Slots 1 to 9 are free again, yet entry 3 is absent, so the load still fails; slot 0 is
		// left to the game.
		assertEquals(-1, ResourceCanvas.loadSound(3));
	}

	@Test
	public void soundsStopWhenDisabledAndResumeWhenShown() throws Exception {
		final Field sounds = ResourceCanvas.class.getDeclaredField("sounds");
		sounds.setAccessible(true);
		// Slot 0 holds the tone that startApp loaded and played.
		final Sound sound = ((Sound[]) sounds.get(null))[0];

		ResourceCanvas.playSound(0, 1);
		assertEquals(0, sound.getState());
		ResourceCanvas.setSoundEnabled(false);
		// Disabling stops the playing sound, and playSound then does nothing until sound is
		// enabled again.
		assertEquals(1, sound.getState());
		ResourceCanvas.playSound(0, 1);
		assertEquals(1, sound.getState());

		// it stays loaded
		ResourceCanvas.setSoundEnabled(true);
		ResourceCanvas.playSound(0, 1);
		assertEquals(0, sound.getState());

		// the playing sound is the one that starts again when the canvas is shown
		sound.stop();
		// showNotify resumes the frame loop as well as the sound, so Phone.hide pauses the game
		// again for the following tests.
		canvas.showNotify();
		assertEquals(0, sound.getState());
		Phone.hide();
	}

}
