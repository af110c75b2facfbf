/*
 * Checks SpriteSet against two entries of /g.mbf: entry 1, a two-group animation, and entry 0, the
 * sheet. It covers group timing, playback in the three modes, the eight turn and flip info values,
 * and where transferEntries places each entry. Drawing goes into fresh white images from
 * Phone.screen, so any pixel a frame must not cover reads 0xFFFFFFFF.
 */
import static org.junit.Assert.assertEquals;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class SpriteSetTest {

	@Before
	public void pauseTheGame() throws Exception {
		Phone.hide();
		ResourceCanvas.openResourceStream("/g.mbf");
	}

	@Test
	public void loadSetReadsGroupsAndTimes() throws IOException {
		// two groups of 5 ticks, three entries
		final SpriteSet set = SpriteSet.loadSet(1, SpriteSet.forward_mode);
		assertEquals(10, set.totalSpan);
		assertEquals(SpriteSet.forward_mode | SpriteSet.flag_group_ends, set.flags);
		// A frame value packs the time in the high 16 bits, the group shifted left by 2 and the
		// play state in the low 2 bits; group 1 starts at tick 5.
		assertEquals(5 << 16 | 1 << 2 | SpriteSet.forward_mode, set.encodeFrame(1));
	}

	@Test
	public void playbackLoopsPlaysOnceAndPingPongs() throws IOException {
		final SpriteSet loop = SpriteSet.loadSet(1, SpriteSet.forward_mode);
		int value = loop.transform(loop.encodeFrame(0), 4);
		assertEquals(4 << 16 | 0 << 2 | 1, value);
		value = loop.transform(value, 1);
		assertEquals(5 << 16 | 1 << 2 | 1, value);
		value = loop.transform(value, 6);
		// From 5 in group 1, six more ticks make 11, which wraps past the span of 10 to 1 in group
		// 0.
		assertEquals(1 << 16 | 0 << 2 | 1, value);
		// state 0 stands still
		assertEquals(value & ~3, loop.transform(value & ~3, 3));

		final SpriteSet once = SpriteSet.loadSet(1, SpriteSet.stop_mode);
		value = once.transform(once.encodeFrame(1), 5);
		// Stop mode runs from 5 to the end at 10 and sets state 0, after which the time no longer
		// moves.
		assertEquals(10 << 16 | 1 << 2 | 0, value);
		assertEquals(value, once.transform(value, 5));

		final SpriteSet pingPong = SpriteSet.loadSet(1, SpriteSet.backward_mode);
		value = pingPong.transform(pingPong.encodeFrame(1), 6);
		// Traced: 5 plus 6 passes the end to 11 with state 2, then 7 back reaches 4 in group 0 and
		// 6 back reaches -2, where the state turns to 1 and 8 forward brings 6 in group 1;
		// overshoot past either end is kept, not folded back.
		assertEquals(11 << 16 | 1 << 2 | 2, value);
		value = pingPong.transform(value, 7);
		assertEquals(4 << 16 | 0 << 2 | 2, value);
		value = pingPong.transform(value, 6);
		assertEquals(-2 << 16 | 0 << 2 | 1, value);
		value = pingPong.transform(value, 8);
		assertEquals(6 << 16 | 1 << 2 | 1, value);
	}

	// Where the red and the green quarter of the sheet's top left 16 by 16 land for each info value:
	// 0 top left, 1 top right, 2 bottom left, 3 bottom right.
	private static final int[] redAt = { 0, 2, 3, 1, 1, 0, 2, 3 }, greenAt = { 1, 0, 2, 3, 0, 2, 3, 1 };

	@Test
	public void sheetFramesTurnAndFlip() {
		for (final boolean inUseImages : new boolean[] { false, true }) {
			// All eight frames map to clip 0, the sheet's top left 16 by 16, and differ only in
			// info; both values of the last argument must draw alike.
			final SpriteSet sheet = SpriteSet.createFromSheet(0, new int[] { 0x00001010 }, new byte[8],
					new byte[] { 0, 1, 2, 3, 4, 5, 6, 7 }, inUseImages);

			for (int info = 0; info < 8; info++) {
				final Image screen = Phone.screen(32, 32);
				sheet.drawFrame(info, 8, 8);

				final String at = (inUseImages ? "images, info " : "sheet, info ") + info;
				assertEquals(at, Phone.red, quarter(screen, redAt[info]));
				assertEquals(at, Phone.green, quarter(screen, greenAt[info]));
				// Drawn at (8, 8), the 16 by 16 frame covers 8 to 23, so x 26 must stay white.
				assertEquals(at, 0xFFFFFFFF, Phone.pixel(screen, 26, 12));
			}
		}
	}

	private static int quarter(final Image screen, final int at) {
		// Samples the centres of the four 8 by 8 quarters: at 0 gives (12, 12) and at 3 gives (20,
		// 20).
		return Phone.pixel(screen, 12 + (at & 1) * 8, 12 + (at >> 1) * 8);
	}

	@Test
	public void transferDrawsEachEntryAtItsOffset() throws IOException {
		final SpriteSet animation = SpriteSet.loadSet(1, SpriteSet.forward_mode);
		// red, green and blue, then mirrored in reverse order, so that the half drawn shows
		final SpriteSet sheet = SpriteSet.createFromSheet(0, new int[] { 0x00000808, 0x08000808, 0x10000808 },
				new byte[] { 0, 1, 2, 2, 1, 0 }, new byte[] { 0, 0, 0, 4, 4, 4 }, false);

		// group 0: red at offset (4, 4)
		Image screen = Phone.screen(48, 16);
		animation.transferEntries(animation.encodeFrame(0), sheet, 24, 8, 0);
		// Offsets are subtracted: drawn at (24, 8) with offset (4, 4), red covers x 20 to 27 and y
		// 4 to 11.
		assertEquals(0xFFFFFFFF, Phone.pixel(screen, 19, 4));
		assertEquals(Phone.red, Phone.pixel(screen, 20, 4));
		assertEquals(Phone.red, Phone.pixel(screen, 27, 11));
		assertEquals(0xFFFFFFFF, Phone.pixel(screen, 28, 4));

		// group 1: green at offset (8, 0) and blue at (0, 0), without group 0's red
		screen = Phone.screen(48, 16);
		animation.transferEntries(animation.encodeFrame(1), sheet, 24, 8, 0);
		assertEquals(0xFFFFFFFF, Phone.pixel(screen, 20, 4));
		assertEquals(Phone.green, Phone.pixel(screen, 16, 8));
		assertEquals(Phone.blue, Phone.pixel(screen, 24, 15));
		assertEquals(0xFFFFFFFF, Phone.pixel(screen, 32, 8));

		// mirrored, the x offsets turn around the frame width
		screen = Phone.screen(48, 16);
		animation.transferEntries(animation.encodeFrame(1), sheet, 24, 8, 4);
		// Mirrored, an entry's left edge is x + offset - 8, so blue's offset 0 gives 16 and
		// green's offset 8 gives 24; their frames move 3 on, to 5 and 4, which map to red and
		// green.
		assertEquals(Phone.red, Phone.pixel(screen, 16, 8));
		assertEquals(Phone.green, Phone.pixel(screen, 24, 15));

		// frame 129 of a 260-frame sheet is blue, and mirrored it is frame 259, green
		final byte[] map = new byte[260];
		// Mirroring moves to the sheet's second half, 130 frames on, so frame 129 becomes 259;
		// both indexes lie past 127.
		map[129] = 2;
		map[259] = 1;
		final SpriteSet wide = SpriteSet.createFromSheet(0, new int[] { 0x00000808, 0x08000808, 0x10000808 }, map,
				new byte[260], false);
		final SpriteSet one = new SpriteSet(1, 1, SpriteSet.forward_mode);
		one.setFrameEntry(0, 0, 129, 1, 0, 0);
		screen = Phone.screen(48, 16);
		one.transferEntries(one.encodeFrame(0), wide, 8, 0, 0);
		one.transferEntries(one.encodeFrame(0), wide, 32, 0, 4);
		assertEquals(Phone.blue, Phone.pixel(screen, 8, 0));
		// Unmirrored at x 8, the blue frame starts at 8; mirrored at x 32 with offset 0, the green
		// frame starts at 32 - 8 = 24.
		assertEquals(Phone.green, Phone.pixel(screen, 24, 0));
	}

}
