// Stand-in for the Nokia UI API's DirectUtils on MicroEmulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {

	private DirectUtils() {
	}

	public static DirectGraphics getDirectGraphics(final Graphics graphics) {
		return new DirectGraphics(graphics);
	}

}
