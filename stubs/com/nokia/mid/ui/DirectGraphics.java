// Stand-in for the Nokia UI API's DirectGraphics on MicroEmulator: drawImage is handed on to MIDP 2.0
// Graphics.drawRegion with the matching Sprite transform.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectGraphics {

	private final Graphics graphics;

	DirectGraphics(final Graphics graphics) {
		this.graphics = graphics;
	}

	/**
	 * 90, 180 and 270 turn counter-clockwise, 8192 flips horizontally and 16384 vertically. 8462 and
	 * 8282 turn by 270 and 90 first, then flip horizontally. Sprite turns clockwise and mirrors first.
	 */
	public void drawImage(final Image image, final int x, final int y, final int anchor, final int manipulation) {
		final int transform;
		switch (manipulation) {
		case 90:
			transform = Sprite.TRANS_ROT270;
			break;
		case 180:
			transform = Sprite.TRANS_ROT180;
			break;
		case 270:
			transform = Sprite.TRANS_ROT90;
			break;
		case 8192:
			transform = Sprite.TRANS_MIRROR;
			break;
		case 16384:
			transform = Sprite.TRANS_MIRROR_ROT180;
			break;
		case 8462:
			transform = Sprite.TRANS_MIRROR_ROT270;
			break;
		case 8282:
			transform = Sprite.TRANS_MIRROR_ROT90;
			break;
		default:
			transform = Sprite.TRANS_NONE;
		}

		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}

}
