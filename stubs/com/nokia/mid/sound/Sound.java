// Stand-in for the Nokia UI API's Sound on MicroEmulator. The phone's audio is a device, so this
// plays nothing: it only keeps the state, 0 while playing and 1 when stopped.
package com.nokia.mid.sound;

public class Sound {

	private int state = 1;

	public Sound(final byte[] data, final int type) {
		if (data == null)
			throw new NullPointerException();
	}

	public void play(final int loop) {
		state = 0;
	}

	public void stop() {
		state = 1;
	}

	public int getState() {
		return state;
	}

}
