package unnamed;

/**
 * Key latch. Bits 0-9 are NUM0-NUM9, 1024 '*', 2048 '#', 4096 left soft key, 8192 right soft key,
 * 16384 UP, 32768 LEFT, 65536 RIGHT, 131072 DOWN, 262144 FIRE. keyPressed/keyReleased call
 * press/release; the game loop calls poll once per frame.
 */
public class KeyState {
	/** Keys down right now. */
	private int held;
	/** Presses received since the last poll. */
	private int pending;
	/** Presses latched by the last poll. */
	private int pressed;

	/** Maps a MIDP key code to its flag bit, or 0 for an unknown code. */
	public static int keyCodeToFlag(int keyCode) {
		if (keyCode >= 48 && keyCode <= 57) {
			return 1 << (keyCode - 48);
		}
		switch (keyCode) {
			case 42:
				return 1024;
			case 35:
				return 2048;
			case -6:
				return 4096;
			case -7:
				return 8192;
			case -1:
				return 16384;
			case -3:
				return 32768;
			case -4:
				return 65536;
			case -2:
				return 131072;
			case -5:
				return 262144;
			default:
				return 0;
		}
	}

	public synchronized void press(int flag) {
		held |= flag;
		pending |= flag;
	}

	public synchronized void release(int flag) {
		held &= ~flag;
	}

	/** Latches the presses received since the previous poll. */
	public synchronized void poll() {
		pressed = pending;
		pending = 0;
	}

	/** True if a key in mask was pressed since the last poll (a quick tap counts once). */
	public synchronized boolean isPressed(int mask) {
		return (pressed & mask) != 0;
	}

	/** True if a key in mask is down now, or was tapped since the last poll. */
	public synchronized boolean isHeld(int mask) {
		return ((held | pressed) & mask) != 0;
	}

	public synchronized boolean anyKeyPressed() {
		return pressed != 0;
	}

	/** Drops pending and latched presses; held keys stay held. */
	public synchronized void reset() {
		pending = 0;
		pressed = 0;
	}
}
