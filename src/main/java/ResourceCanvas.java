/*
 * A full-screen canvas that gathers key input, persistent records, packed resource entries, PNG
 * rebuilding and sound playback into mostly static state. Key callbacks fold each key code into
 * bit masks, and snapshotKeyState copies them into the prev fields once per frame before clearing
 * them. Resources are read through one shared entry stream: openResourceStream reads its header
 * and marks or buffers it, seekEntry finds an entry through its table, and loadPngImage, loadSound
 * and SpriteSet read from that position. paint draws only when the midlet has flagged a frame, and
 * exposes the Graphics through static fields for that call. The constructor must run before any
 * key or resource call, since both use instance.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class ResourceCanvas extends FullCanvas {

	/**
	 * One byte per action key index; assignActionKey reads it to choose the slot that index binds
	 * to.
	 */
	private static byte[] keyTable;

	/**
	 * Action key indices bound to the left and right soft keys; -1 means unbound.
	 */
	private static int primaryActionKey = -1, secondaryActionKey = -1;

	/**
	 * keyPressed sets heldKey from a soft key's binding, and saveHeldKey moves it here and resets
	 * heldKey; -1 means none.
	 */
	public static int savedKey = -1;
	private static int heldKey = -1;

	public static boolean prevKeyTouched;
	/**
	 * Masks from the last snapshotKeyState; these are what the rest of the game reads for the
	 * current frame.
	 */
	public static int prevHeldKeys, prevReleasedKeys, prevPressedKeys;

	public static boolean keyTouched;
	/**
	 * Masks gathered by the key callbacks since the last snapshot.
	 */
	private static int heldKeys, releasedKeys, pressedKeys;

	public static void resetKeyState() {
		prevKeyTouched = false;
		prevHeldKeys = 0;
		prevReleasedKeys = 0;
		prevPressedKeys = 0;
		keyTouched = false;
		heldKeys = 0;
		releasedKeys = 0;
		pressedKeys = 0;
	}

	/**
	 * Held and touched last one frame only, while a pressed bit lasts until the snapshot that sees
	 * its release. Example: key 5 (mask 64) goes down, so pressed and held are both 64; the
	 * snapshot reports 64 for both, then held becomes 0 and pressed stays 64. After the key is
	 * released, the next snapshot reports prevReleased 64, and the pressed bit is cleared at that
	 * same snapshot.
	 */
	public static void snapshotKeyState() {
		prevKeyTouched = keyTouched;
		prevHeldKeys = heldKeys;
		prevReleasedKeys = releasedKeys;
		prevPressedKeys = pressedKeys;
		keyTouched = false;
		heldKeys = 0;
		pressedKeys &= ~prevReleasedKeys;
		releasedKeys = 0;
	}

	public static void saveHeldKey() {
		savedKey = heldKey;
		heldKey = -1;
	}

	public static void resetKeys() {
		savedKey = -1;
		heldKey = -1;
		secondaryActionKey = -1;
		primaryActionKey = -1;
	}

	/**
	 * Gives each key its own bit: number keys 2 to 4096, directions 8192 to 131072, soft keys
	 * 0x40000 and 0x80000. Code 0 and unknown codes give 0 and so change no mask.
	 */
	private static int keyCodeToMask(final int keyCode) {
		switch (keyCode) {
		case KEY_NUM0:
			return 2;
		case KEY_NUM1:
			return 4;
		case KEY_NUM2:
			return 8;
		case KEY_NUM3:
			return 16;
		case KEY_NUM4:
			return 32;
		case KEY_NUM5:
			return 64;
		case KEY_NUM6:
			return 128;
		case KEY_NUM7:
			return 256;
		case KEY_NUM8:
			return 512;
		case KEY_NUM9:
			return 1024;
		case KEY_POUND:
			return 2048;
		case KEY_STAR:
			return 4096;

		default:
			// soft keys
			if (keyCode == -6 || keyCode == 6)
				return 0x40000;
			if (keyCode == -7 || keyCode == 7)
				return 0x80000;

			// Code 0 returns early without reaching getGameAction.
			if (keyCode == 0)
				return 0;

			// getGameAction can throw IllegalArgumentException for a code the device does not
			// know; that code then maps to 0.
			try {
				switch (instance.getGameAction(keyCode)) {
				case UP:
					return 32768;
				case DOWN:
					return 65536;
				case FIRE:
					return 131072;
				case LEFT:
					return 8192;
				case RIGHT:
					return 16384;
				}
			} catch (final IllegalArgumentException ignore) {
			}

			return 0;
		}
	}

	/**
	 * A repeat sets the pressed bit but clears the held bit, so the key counts as down without
	 * counting as a fresh press.
	 */
	public final void keyRepeated(final int keyCode) {
		if (keyCode != 0)
			keyTouched = true;

		final int keyMask = keyCodeToMask(keyCode);

		pressedKeys |= keyMask;
		heldKeys &= ~keyMask;
	}

	public final void keyPressed(final int keyCode) {
		if (keyCode != 0)
			keyTouched = true;

		final int keyMask = keyCodeToMask(keyCode);

		// The left soft key selects the primary slot and the right soft key the secondary slot;
		// any other key only updates the masks.
		final boolean secondary;
		if ((keyMask & 0x40000) != 0)
			secondary = false;
		else if ((keyMask & 0x80000) != 0)
			secondary = true;
		else {
			heldKeys |= keyMask;
			pressedKeys |= keyMask;
			return;
		}

		// A soft key copies its assigned action key into heldKey; saveHeldKey later moves it to
		// savedKey.
		if (!secondary && primaryActionKey >= 0)
			heldKey = primaryActionKey;
		else if (secondary && secondaryActionKey >= 0)
			heldKey = secondaryActionKey;

		heldKeys |= keyMask;
		pressedKeys |= keyMask;
	}

	/**
	 * Slot 0 gives the primary binding; every other slot value gives the secondary one.
	 */
	public static int getActionKey(final int slot) {
		if (slot == 0)
			return primaryActionKey;

		return secondaryActionKey;
	}

	/**
	 * Only records the release; the pressed bit is dropped at the next snapshotKeyState.
	 */
	public final void keyReleased(final int keyCode) {
		releasedKeys |= keyCodeToMask(keyCode);
	}

	/**
	 * Visibility changes are passed to SNBMidlet.handleEvent as 3 when shown and 1 when hidden.
	 */
	public final void showNotify() {
		SNBMidlet.handleEvent(3);
	}

	public final void hideNotify() {
		SNBMidlet.handleEvent(1);
	}

	/**
	 * keyTable must be set first and actionKey must be a valid index into it. Values 0 and 2 bind
	 * the primary slot, 1 binds the secondary slot, and any other value is ignored.
	 */
	public static void assignActionKey(final int actionKey) {
		switch (keyTable[actionKey]) {
		case 0:
		case 2:
			primaryActionKey = actionKey;
			break;

		case 1:
			secondaryActionKey = actionKey;
			break;
		}
	}

	/**
	 * Bindings and held or saved keys are cleared first, so no index left from the old table stays
	 * bound.
	 */
	public static void setKeyTable(final byte[] keyTableBytes) {
		resetKeys();
		keyTable = keyTableBytes;
	}

	/**
	 * A missing store makes openRecordStore throw, because the create flag is false, and the
	 * method then returns null.
	 */
	public static byte[] getRecordData(final String recordName) {
		try {
			final RecordStore recordStore = RecordStore.openRecordStore(recordName, false);
			// Record id 1 is read because setRecordData recreates the store with a single record.
			// Any failure returns null, and the store is closed either way.
			try {
				return recordStore.getRecord(1);
			} finally {
				recordStore.closeRecordStore();
			}
		} catch (final Exception ignore) {
			return null;
		}
	}

	/**
	 * Deleting the store first makes the new data record 1 of a fresh store, which is the record
	 * getRecordData reads. Null data only deletes, and every failure is ignored.
	 */
	public static void setRecordData(final String recordName, final byte[] data) {
		try {
			try {
				RecordStore.deleteRecordStore(recordName);
			} catch (final RecordStoreNotFoundException ignore) {
			}

			if (data != null) {
				final RecordStore recordStore = RecordStore.openRecordStore(recordName, true);
				recordStore.addRecord(data, 0, data.length);
				recordStore.closeRecordStore();
			}
		} catch (final Exception ignore) {
		}
	}

	/**
	 * Lazily built by loadPngImage and dropped by closeResourceStream.
	 */
	private static int[] crcTable;

	/**
	 * createFromSheet reads this path to reopen the previous resource after it has borrowed the
	 * stream.
	 */
	public static String resourcePath;

	/**
	 * entryStream is nulled only when close succeeds.
	 */
	public static void closeResourceStream() {
		resourcePath = null;

		if (entryStream != null) {
			try {
				entryStream.close();
				entryStream = null;
			} catch (final Exception ignore) {
			}
		}

		crcTable = null;
	}

	/**
	 * Class.getResourceAsStream treats a name without a leading slash as relative to the class's
	 * package, so the slash is added. Checked exceptions are rethrown unchecked.
	 */
	public static void openResourceStream(final String name) {
		try {
			final String path;
			if (name.indexOf('/') != 0)
				path = "/" + name;
			else
				path = name;

			DataInputStream resourceStream = new DataInputStream(instance.getClass().getResourceAsStream(path));
			// The leading int is the length of the rest of the file, and every later offset counts
			// from just after it.
			final int length = resourceStream.readInt();

			// try to mark start of stream for repeated seeks on supported
			// devices
			if (!resourceStream.markSupported()) {
				// Without mark support the whole body is buffered, so that seekEntry's reset can
				// return to the start of a ByteArrayInputStream.
				final byte[] bytes = new byte[length];
				resourceStream.readFully(bytes);
				resourceStream.close();
				resourceStream = new DataInputStream(new ByteArrayInputStream(bytes));
			} else {
				// A reset is only guaranteed while no more than 32767 bytes have been read since
				// this mark.
				resourceStream.mark(Short.MAX_VALUE);
			}

			entryStream = resourceStream;
			resourcePath = path;
		} catch (final Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Returns a fresh stream that is independent of the shared entry stream and its mark.
	 */
	public static DataInputStream getResourceStream(final String name) {
		final String streamName;
		if (name.indexOf('/') != 0)
			streamName = "/" + name;
		else
			streamName = name;

		return new DataInputStream(instance.getClass().getResourceAsStream(streamName));
	}

	/**
	 * One stream shared by every entry reader; each seek moves it, so a caller must finish reading
	 * before the next seek.
	 */
	private static DataInputStream entryStream;
	/**
	 * Results of the last seekEntry; an offset of -1 means the index was out of range.
	 */
	private static int entryOffset;
	private static int entryLength;

	/**
	 * Ten slots; loadSound fills the first empty one and stopSound empties it again.
	 */
	private static Sound[] sounds = new Sound[10];

	/**
	 * The last sound that started playing, with its volume, for resumeSound; -1 means none.
	 */
	private static int currentSoundID = -1;
	private static int currentSoundVolume;

	private static boolean soundEnabled = true;

	/**
	 * After the length int come the data start, the entry count and one 8-byte record (length,
	 * offset) per entry. Only the low 12 bits select the entry, so 0x1005 reads entry 5. Example:
	 * dataStart 40, entry 2 with offset 100 skips 16 bytes, and entryOffset is 100 + 40 + 8 = 148
	 * from the mark.
	 */
	private static void seekEntry(final int entry) throws IOException {
		final int entryIndex = entry & 0xFFF;

		entryOffset = -1;
		entryLength = 0;

		entryStream.reset();

		final int dataStart = entryStream.readInt();
		final int entryCount = entryStream.readInt();

		if (entryIndex < entryCount) {
			entryStream.skipBytes(entryIndex << 3);

			entryLength = entryStream.readInt();
			entryOffset = entryStream.readInt() + dataStart + 8;
		}
	}

	/**
	 * Copies the whole entry into a new array, or returns null when the index is out of range.
	 */
	private static byte[] readEntry(final int entryIndex) throws IOException {
		seekEntry(entryIndex);

		if (entryOffset >= 0) {
			final byte[] output = new byte[entryLength];

			entryStream.reset();
			entryStream.skipBytes(entryOffset);

			entryStream.readFully(output);

			return output;
		}

		return null;
	}

	/**
	 * Returns the shared stream positioned at the entry's first byte, or null for an index out of
	 * range.
	 */
	public static DataInputStream openEntryStream(final int entryIndex) {
		try {
			seekEntry(entryIndex);

			if (entryOffset >= 0) {
				entryStream.reset();
				entryStream.skipBytes(entryOffset);

				return entryStream;
			}

		} catch (final Throwable t) {
			throw sneakyThrow(t);
		}

		return null;
	}

	public static Image loadImage(final String name) {
		try {
			final String imageName;
			if (name.indexOf('/') != 0)
				imageName = "/" + name;
			else
				imageName = name;

			return Image.createImage(imageName);
		} catch (final Throwable t) {
			throw sneakyThrow(t);
		}
	}

	private static final byte[] pngSignature = //
	new byte[] { (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A };

	private static final byte[] pngIend = // IEND chunk + crc
	new byte[] { 0, 0, 0, 0, 0x49, 0x45, 0x4E, 0x44, (byte) 0xAE, 0x42, 0x60, (byte) 0x82 };

	private static final byte[] pngTrns = // tRNS chunk for index 0 alpha 0
	new byte[] { 0, 0, 0, 1, 0x74, 0x52, 0x4E, 0x53, 0, 0x40, (byte) 0xE6, (byte) 0xD8, 0x66 };

	/**
	 * Writes value big-endian and returns the offset just past it, so several calls can chain.
	 */
	private static int writeInt(final byte[] buffer, int offset, final int value) {
		buffer[offset++] = (byte) (value >>> 24);
		buffer[offset++] = (byte) (value >>> 16);
		buffer[offset++] = (byte) (value >>> 8);
		buffer[offset++] = (byte) value;
		return offset;
	}

	/**
	 * Parallel RGB triplets: a palette colour equal to a triplet in colorFrom is replaced by the
	 * triplet at the same index in colorTo.
	 */
	public static byte[] colorFrom;
	public static byte[] colorTo;

	/**
	 * The entry holds a PNG without signature, chunk type tags or IEND, and this method rebuilds
	 * the full file around the stored lengths, data and CRCs. The int read first must equal the
	 * entry bytes that follow it.
	 */
	public static Image loadPngImage(final int entryIndex, final boolean transparency) {
		try {
			final DataInputStream entryData = openEntryStream(entryIndex);

			if (entryData != null) {
				final int dataLength = entryData.readInt();

				// 32 covers the bytes not stored in the entry: 8 signature, three 4-byte type tags
				// and the 12-byte IEND.
				int outputLength = dataLength + 32;

				if (transparency)
					outputLength += pngTrns.length;

				final byte[] outputBytes = new byte[outputLength];

				int outputOffset = 0;
				System.arraycopy(pngSignature, 0, outputBytes, 0, pngSignature.length);
				outputOffset += pngSignature.length;
				entryData.readFully(outputBytes, outputOffset, 4);
				outputOffset += 4;
				outputOffset = writeInt(outputBytes, outputOffset, 0x49484452); // IHDR

				entryData.readFully(outputBytes, outputOffset, 17); // IHDR data + crc
				outputOffset += 17;

				final int paletteLength = entryData.readInt();
				outputOffset = writeInt(outputBytes, outputOffset, paletteLength);
				outputOffset = writeInt(outputBytes, outputOffset, 0x504C5445); // PLTE
				entryData.readFully(outputBytes, outputOffset, paletteLength + 4); // 4 == length of crc
				outputOffset += paletteLength + 4;

				if (transparency) {
					System.arraycopy(pngTrns, 0, outputBytes, outputOffset, pngTrns.length);
					outputOffset += pngTrns.length;
				}

				final int idatLength = entryData.readInt();

				outputOffset = writeInt(outputBytes, outputOffset, idatLength);
				outputOffset = writeInt(outputBytes, outputOffset, 0x49444154); // IDAT
				entryData.readFully(outputBytes, outputOffset, idatLength + 4);
				outputOffset += idatLength + 4;
				System.arraycopy(pngIend, 0, outputBytes, outputOffset, pngIend.length);

				if (colorFrom != null) {
					// palette data starts right after the PLTE chunk type
					final int paletteOffset = 41;
					int offset = paletteOffset;

					boolean modifiedAny = false;
					// colorFrom is scanned from its last triplet backwards, so for repeated source
					// colours the later one wins. The loop leaves offset on the palette's CRC,
					// which is rewritten below.
					for (int paletteEntries = paletteLength / 3; --paletteEntries >= 0; offset += 3) {
						final int r = outputBytes[offset], g = outputBytes[offset + 1], b = outputBytes[offset + 2];

						for (int i = colorFrom.length; (i -= 3) >= 0;) {
							if (r == colorFrom[i] && g == colorFrom[i + 1] && b == colorFrom[i + 2]) {
								outputBytes[offset] = colorTo[i];
								outputBytes[offset + 1] = colorTo[i + 1];
								outputBytes[offset + 2] = colorTo[i + 2];
								modifiedAny = true;
								break;
							}
						}
					}

					if (modifiedAny) {
						// The table is the well-known CRC-32 table for polynomial 0xedb88320, as
						// PNG uses.
						if (crcTable == null) {
							crcTable = new int[256];
							for (int n = 256; --n >= 0;) {
								int c = n;
								for (int k = 8; --k >= 0;)
									if ((c & 1) != 0)
										c = 0xedb88320 ^ (c >>> 1);
									else
										c = c >>> 1;

								crcTable[n] = c;
							}
						}

						// crc covers the chunk type and the palette data
						int crc = 0xFFFFFFFF;
						final int offs = paletteOffset - 4;
						final int len = paletteLength + 4;
						// As n counts down, len - 1 - n runs 0 to len - 1, so the bytes from
						// offset 37 (the PLTE tag) onward are fed in order.
						for (int n = len; --n >= 0;) {
							crc = crcTable[(crc ^ outputBytes[offs + (len - 1 - n)]) & 0xFF] ^ (crc >>> 8);
						}
						crc = ~crc;

						// tRNS sits after the palette CRC, so overwriting the CRC here does not
						// disturb it.
						writeInt(outputBytes, offset, crc);
					}
				}

				return Image.createImage(outputBytes, 0, outputBytes.length);
			}
		} catch (final Throwable t) {
			throw sneakyThrow(t);
		}

		// Reached only when the entry index is out of range.
		return null;
	}

	/**
	 * graphics and directGraphics are set only while paint runs.
	 */
	public static DirectGraphics directGraphics;

	public static Graphics graphics;

	public static int width, height;
	/**
	 * The current clip size; SpriteSet.drawFrame restores the clip to it after each frame.
	 */
	public static int clipWidth, clipHeight;

	/**
	 * Subtracting the current translation makes the translate absolute. Example: translated to 10
	 * with clipX 30 moves by 20, giving an origin of 30. Outside paint only the size is stored.
	 */
	public static void setClipRegion(final int clipX, final int clipY, final int clipWidth, final int clipHeight) {
		ResourceCanvas.clipWidth = clipWidth;
		ResourceCanvas.clipHeight = clipHeight;

		if (graphics != null) {
			graphics.translate(clipX - graphics.getTranslateX(), clipY - graphics.getTranslateY());
			graphics.setClip(0, 0, clipWidth, clipHeight);
		}
	}

	/**
	 * Draws only when SNBMidlet.frameReady is set and clears it afterwards, so each prepared frame
	 * is painted once.
	 */
	public final void paint(final Graphics g) {
		if (SNBMidlet.frameReady) {
			graphics = g;
			directGraphics = DirectUtils.getDirectGraphics(g);

			SNBMidlet.paintScreen();

			graphics = null;
			SNBMidlet.frameReady = false;
		}
	}

	public ResourceCanvas() {
		instance = this;

		width = getWidth();
		height = getHeight();
	}

	public static boolean isRunning() {
		return true;
	}

	public static ResourceCanvas instance;

	/**
	 * Negative indexes are skipped; any other failure, such as an index past the array, is
	 * ignored.
	 */
	public static void stopSound(final int soundIndex) {
		try {
			if (soundIndex >= 0) {
				final Sound sound = sounds[soundIndex];
				if (sound != null) {
					sound.stop();
					sounds[soundIndex] = null;

					if (soundIndex == currentSoundID)
						currentSoundID = -1;
				}
			}
		} catch (final Exception ignore) {
		}
	}

	public static void playSound(final int soundIndex, final int volume) {
		try {
			if (soundEnabled && soundIndex >= 0) {
				final Sound sound = sounds[soundIndex];
				// A negative volume is clamped to 0.
				final int soundVolume = volume >= 0 ? volume : 0;

				sound.play(soundVolume);

				// State 0 means playing; that sound is the one resumeSound restarts.
				if (sound.getState() == 0) {
					currentSoundID = soundIndex;
					currentSoundVolume = soundVolume;
				} else
					currentSoundID = -1;
			}
		} catch (final Exception ignore) {
		}
	}

	/**
	 * Returns the slot index, or -1 when all ten slots are full or building the Sound throws, in
	 * which case the slot stays empty.
	 */
	public static int loadSound(final int entryIndex) {
		int index = -1;

		for (int i = 0; i < sounds.length; i++) {
			if (sounds[i] == null) {
				index = i;
				break;
			}
		}

		if (index >= 0)
			try {
				sounds[index] = new Sound(readEntry(entryIndex), 1);
			} catch (final Exception e) {
				index = -1;
			}

		return index;
	}

	/**
	 * Disabling stops every loaded sound and forgets the current one, so resumeSound does nothing;
	 * enabling restarts nothing.
	 */
	public static void setSoundEnabled(final boolean enabled) {
		try {
			soundEnabled = enabled;

			if (!enabled) {
				currentSoundID = -1;

				for (int i = sounds.length; --i >= 0;) {
					final Sound sound = sounds[i];
					if (sound != null)
						sound.stop();
				}
			}
		} catch (final Exception ignore) {
		}
	}

	public static boolean isSoundLocked() {
		return false;
	}

	public static void resumeSound() {
		if (currentSoundID >= 0)
			playSound(currentSoundID, currentSoundVolume);
	}

	// rethrows any throwable, checked or not, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}

}
