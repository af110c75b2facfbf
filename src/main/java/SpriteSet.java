/*
 * Holds either a timed animation of frame entries grouped by time, or a set of drawable frames cut
 * from a sheet, and the same fields are used differently in each case. loadSet fills an animation
 * from the open resource entry through setFrameEntry. transform and encodeFrame move a packed
 * playhead (time, group, direction) through the groups, and transferEntries draws every entry of
 * the current group through a sheet set's drawFrame. createFromSheet builds the sheet kind from a
 * PNG in "/g.mbf", either keeping the sheet with per-frame rectangles and transforms or cutting
 * one image per rectangle. Drawing uses ResourceCanvas.graphics, so it only works during paint.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSet {

	/**
	 * Set when group and frame counts differ; frameData then ends with one byte per group holding
	 * the index of that group's last frame.
	 */
	public static final int flag_group_ends = 0x10;

	/**
	 * Three bytes per frame entry (frame number, x offset, y offset), followed by the group-end
	 * bytes when flagged.
	 */
	private byte[] frameData;
	/**
	 * In an animation, the cumulative end time of each group; in a sheet set, the DirectGraphics
	 * transform of each frame.
	 */
	private short[] frameEnds;
	// x << 24 | y << 16 | width << 8 | height
	private int[] frameSizes;
	/**
	 * In an animation, the playback mode plus flag_group_ends; in a sheet set, the frame count.
	 */
	public int flags;

	private Image sheetImage;
	private Image[] frameImages;
	private boolean useImages;

	public int totalSpan;

	public SpriteSet() {

	}

	/**
	 * Example: 3 groups and 5 frames give 15 + 3 = 18 bytes with the flag set; equal counts mean
	 * one entry per group and no end bytes.
	 */
	public SpriteSet(final int groups, final int frames, int flags) {
		int dataSize = frames * 3;

		if (groups != frames) {
			dataSize += groups;
			flags |= flag_group_ends;
		}

		frameData = new byte[dataSize];
		frameEnds = new short[groups];

		this.flags = flags;
	}

	public final void setFrameEntry(final int groupIndex, final int frameIndex, final int frame, final int frameTime, final int xoffset,
			final int yoffset) {
		final int frameDataOffset = frameIndex * 3;

		frameData[frameDataOffset] = (byte) frame;
		frameData[frameDataOffset + 1] = (byte) xoffset;
		frameData[frameDataOffset + 2] = (byte) yoffset;

		if ((flags & flag_group_ends) != 0) {
			// The byte is rewritten on every call for the group, so the group's last entry leaves
			// its own index.
			final int s = frameData.length - frameEnds.length + groupIndex;
			frameData[s] = (byte) frameIndex;
		}

		// The end time is set only by a group's first entry and builds on the previous group's
		// end, so groups must be filled in order. Example: times 10, 20, 5 give ends 10, 30, 35
		// and totalSpan 35.
		if (frameEnds[groupIndex] == 0) {
			frameEnds[groupIndex] = (short) (groupIndex != 0 ? frameEnds[groupIndex - 1] + frameTime : frameTime);
			totalSpan += frameTime;
		}
	}

	/**
	 * In a packed playhead, bits 2 to 15 hold the group, bits 0 and 1 the state, and bits 16 and
	 * up the time.
	 */
	public static final int linear_indexed_group_mask = 0x0000FFFC;

	// As a state: stopped, moving forward, moving backward. As the playback mode in flags: play
	// once, loop, ping-pong.
	public static final int stop_mode = 0x00;
	public static final int forward_mode = 0x01;
	public static final int backward_mode = 0x02;
	public static final int state_field = 0x03;

	/**
	 * Time moves by timeStep in the state's direction. Play-once stops at either end, ping-pong
	 * reverses, and loop wraps by totalSpan and restarts the group search at 0. The group is then
	 * found by walking the cumulative ends, but not when stopped. Example: ends 10, 30, 35 in loop
	 * mode, time 28 in group 1, step 9 gives 37, wrapped to 2, so group 0.
	 */
	public final int transform(int indexedValue, final int timeStep) {
		int value = (indexedValue & ~0xFFFF) >> 16;
		int state = indexedValue & state_field;
		int groupIndex = (indexedValue & linear_indexed_group_mask) >>> 2;

		switch (state) {
		default:
			break;
		case forward_mode:
			value += timeStep;
			break;
		case backward_mode:
			value -= timeStep;
			break;
		}

		// the flags other than flag_group_ends select the playback mode
		switch (flags & ~flag_group_ends) {
		default:
			break;
		case stop_mode:
			if (value >= totalSpan || value <= 0)
				state = stop_mode;
			break;
		case backward_mode:
			if (value < 0) {
				state = forward_mode;
				break;
			}
			if (value >= totalSpan)
				state = backward_mode;
			break;
		case forward_mode:
			if (value >= totalSpan) {
				value -= totalSpan;
				groupIndex = 0;
			}
			break;
		}

		switch (state) {
		case forward_mode:
			// The search stops at the last group, so times past every end stay in it.
			for (int groupsHigh = frameEnds.length - 1; //
					groupIndex < groupsHigh && value >= frameEnds[groupIndex]; //
					++groupIndex);
			break;
		case backward_mode:
			while (groupIndex > 0 && value < frameEnds[groupIndex - 1])
				--groupIndex;
			break;
		}

		return value << 16 | groupIndex << 2 | state;
	}

	/**
	 * Builds a playhead at the start of the group, moving forward. Example: ends 10, 30, 35 and
	 * group 2 give 30 << 16 | 8 | 1.
	 */
	public final int encodeFrame(final int groupIndex) {
		return //
		(groupIndex != 0 ? frameEnds[groupIndex - 1] : 0) << 16 | //
				groupIndex << 2 | forward_mode;
	}

	public final void transferEntries(final int index, final SpriteSet target, final int xoffset, final int yoffset, final int drawFlags) {
		// With group ends, the group covers the frames after the previous group's last index
		// through its own last index. Otherwise it covers exactly one entry.
		int start = (index & linear_indexed_group_mask) >>> 2;
		int end = start;

		if ((flags & flag_group_ends) != 0) {
			// Example: group-end bytes 1, 4, 6 make group 1 cover entries 2 to 4.
			final int gIndex = frameData.length - frameEnds.length + start;
			if (start != 0) {
				start = frameData[gIndex - 1] & 255;
				start = start + 1;
			}
			end = frameData[gIndex] & 255;
		}

		start = start + (start << 1); // setFrameEntry stride size 3
		end = end + (end << 1);

		// Mode 4 mirrors horizontally: each entry's right edge is placed at xoffset plus its x
		// offset. The frame number is shifted by target.flags >> 1, which for a set from
		// createFromSheet is half its frame count.
		if (drawFlags == 4) {
			final int offset = target.flags >> 1;

			for (int i = start; i <= end; i += 3) {
				final int frame = (frameData[i] & 255) + offset;
				target.drawFrame(frame, //
						xoffset + frameData[i + 1] - target.getFrameWidth(frame), //
						yoffset - frameData[i + 2]);
			}
		} else {
			for (int i = start; i <= end; i += 3)
				target.drawFrame(frameData[i] & 255, //
						xoffset - frameData[i + 1], //
						yoffset - frameData[i + 2]);
		}
	}

	/**
	 * In sheet mode, the frame rectangle is clipped at x, y and the whole sheet is drawn shifted
	 * so the rectangle lands there. The stored rectangle is already in the transformed sheet's
	 * coordinates. Afterwards the clip is set back to the full clip region, which replaces any
	 * clip the caller had narrowed.
	 */
	public void drawFrame(final int frame, final int x, final int y) {
		final int frameTransform = frameEnds[frame] & 0xFFFF;
		final int frameSize = !useImages ? frameSizes[frame] : 0;

		if (!useImages) {
			final int xOff = frameSize >> 24 & 255;
			final int yOff = frameSize >> 16 & 255;

			final int w = frameSize >> 8 & 255;
			final int h = frameSize & 255;

			final int t = y - yOff;
			final int l = x - xOff;

			ResourceCanvas.graphics.clipRect(x, y, w, h);

			if (frameTransform != 0)
				ResourceCanvas.directGraphics.drawImage(sheetImage, l, t, //
						Graphics.TOP | Graphics.LEFT, frameTransform);
			else
				ResourceCanvas.graphics.drawImage(sheetImage, l, t, //
						Graphics.TOP | Graphics.LEFT);

			ResourceCanvas.graphics.setClip(0, 0, ResourceCanvas.clipWidth, ResourceCanvas.clipHeight);
		} else {
			if (frameTransform == 0)
				ResourceCanvas.graphics.drawImage(frameImages[frame], x, y, Graphics.TOP | Graphics.LEFT);
			else
				ResourceCanvas.directGraphics.drawImage(frameImages[frame], x, y, //
						Graphics.TOP | Graphics.LEFT, frameTransform);
		}
	}

	/**
	 * In sheet mode the stored height was already swapped for quarter turns by createFromSheet.
	 */
	public int getFrameHeight(final int frame) {
		if (!useImages) {
			final int frameSize = frameSizes[frame];
			return frameSize & 255;
		}

		// A 90 or 270 turn, flipped or not, draws the image with its width and height swapped.
		final int turn = frameEnds[frame] % 8192;
		return turn == 90 || turn == 270 ? frameImages[frame].getWidth() : frameImages[frame].getHeight();
	}

	public int getFrameWidth(final int frame) {
		if (useImages) {
			final int turn = frameEnds[frame] % 8192;
			return turn == 90 || turn == 270 ? frameImages[frame].getHeight() : frameImages[frame].getWidth();
		}

		return frameSizes[frame] >> 8 & 255;
	}

	/**
	 * Entry layout: a skipped boolean, group and frame counts as unsigned bytes, then for each
	 * group a short time, an entry count and three bytes per entry with signed offsets. The entry
	 * counts must add up to the frame count or frameData overflows.
	 */
	public static SpriteSet loadSet(final int entryIndex, final int flags) throws IOException {
		SpriteSet sprite;

		{
			final DataInputStream data = ResourceCanvas.openEntryStream(entryIndex);

			data.readBoolean();

			final int groups = data.readUnsignedByte();
			final int frames = data.readUnsignedByte();

			sprite = new SpriteSet(groups, frames, flags);

			int frameIndex = 0;

			for (int g = 0; g < groups; g++) {
				final int frameTime = data.readShort();
				final int entries = data.readUnsignedByte();

				for (int e = 0; e < entries; e++, frameIndex++) {
					final int frame = data.readUnsignedByte();
					sprite.setFrameEntry(g, frameIndex, frame, frameTime, data.readByte(), data.readByte());
				}
			}
		}

		return sprite;
	}

	public static SpriteSet createFromSheet(final int imageIndex, final int[] clip, final byte[] map, final byte[] info,
			final boolean inUseImages) {
		// The shared resource stream is borrowed for "/g.mbf" and the previous path is reopened
		// afterwards, which rereads its header.
		final String oldResourcePath = ResourceCanvas.resourcePath;
		ResourceCanvas.closeResourceStream();
		ResourceCanvas.openResourceStream("/g.mbf");
		// The tRNS chunk is added only when the sheet itself will be drawn.
		final Image sheetImage = ResourceCanvas.loadPngImage(imageIndex, !inUseImages);
		ResourceCanvas.closeResourceStream();
		if (oldResourcePath != null)
			ResourceCanvas.openResourceStream(oldResourcePath);

		final int sheetWidth = sheetImage.getWidth();
		final int sheetHeight = sheetImage.getHeight();

		final int imageFrames = map.length;
		// per frame DirectGraphics transform
		final short[] frameEnds = new short[imageFrames];
		final int[] frameSizes = new int[imageFrames];

		for (int i = 0; i < imageFrames; i++) {
			// Each clip value packs x, y, width and height into one byte each; map chooses the
			// clip for each frame.
			final int frameSize = clip[map[i]];

			int tx = 0, ty = 0;
			int rw = 0, rh = 0;

			{
				int sx, sy, sw, sh;

				sw = frameSize >> 8;
				sy = sw >> 8;
				sx = sy >> 8 & 255;
				sy = sy & 255;
				sw = sw & 255;
				sh = frameSize & 255;

				// DirectGraphics transforms the whole sheet, so each rectangle is re-expressed in
				// the transformed sheet, with width and height swapped for quarter turns. Example
				// for case 2 (180): sheet 64 by 32 and rectangle 10, 20, 16, 8 give 38, 4, 16, 8.
				// 8462 is 8192 + 270 and 8282 is 8192 + 90.
				switch (info[i]) {
				default:
					tx = sx;
					ty = sy;
					rw = sw;
					rh = sh;
					break;
				case 1:
					tx = sy;
					ty = sheetWidth - sx - sw;
					rw = sh;
					rh = sw;
					frameEnds[i] = 90;
					break;
				case 2:
					tx = sheetWidth - sx - sw;
					ty = sheetHeight - sy - sh;
					rw = sw;
					rh = sh;
					frameEnds[i] = 180;
					break;
				case 3:
					tx = sheetHeight - sy - sh;
					ty = sx;
					rw = sh;
					rh = sw;
					frameEnds[i] = 270;
					break;
				case 4:
					tx = sheetWidth - sx - sw;
					ty = sy;
					rw = sw;
					rh = sh;
					frameEnds[i] = 8192;
					break;
				case 5:
					tx = sy;
					ty = sx;
					rw = sh;
					rh = sw;
					frameEnds[i] = 8462;
					break;
				case 6:
					tx = sx;
					ty = sheetHeight - sy - sh;
					rw = sw;
					rh = sh;
					frameEnds[i] = 16384;
					break;
				case 7:
					tx = sheetHeight - sy - sh;
					ty = sheetWidth - sx - sw;
					rw = sh;
					rh = sw;
					frameEnds[i] = 8282;
					break;
				}
			}

			// Each field is cut to a byte, so positions and sizes above 255 wrap.
			frameSizes[i] = (tx & 255) << 24 | (ty & 255) << 16 | (rw & 255) << 8 | rh & 255;
		}

		final SpriteSet spriteSet = new SpriteSet();

		spriteSet.flags = imageFrames;

		// Each clip rectangle is copied into its own image by drawing the sheet shifted by minus
		// its position. Frames that map to the same clip share one image, and the transform is
		// applied when drawing.
		if (inUseImages) {
			spriteSet.useImages = true;

			final Image[] frames = new Image[clip.length];

			for (int i = 0; i < clip.length; i++) {
				final int frameSize = clip[i];

				int tx, ty;
				int rw, rh;

				rw = frameSize >> 8;
				ty = rw >> 8;
				tx = ty >> 8 & 255;
				ty = ty & 255;
				rw = rw & 255;
				rh = frameSize & 255;

				frames[i] = Image.createImage(rw, rh);

				final Graphics g2d = frames[i].getGraphics();

				g2d.drawImage(sheetImage, -tx, -ty, //
						Graphics.TOP | Graphics.LEFT);
			}

			spriteSet.frameImages = new Image[imageFrames];

			for (int i = 0; i < imageFrames; i++)
				spriteSet.frameImages[i] = frames[map[i]];

			spriteSet.frameEnds = frameEnds;
		} else {
			spriteSet.sheetImage = sheetImage;

			spriteSet.frameEnds = frameEnds;
			spriteSet.frameSizes = frameSizes;
		}

		return spriteSet;
	}

}
