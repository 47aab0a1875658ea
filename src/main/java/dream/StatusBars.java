package dream;

/** Gradient colours (RGB) of the status page bars: hp on top, mp below. */
public final class StatusBars {
	public static int topBarSource = 0xFF5A3C;
	public static int topBarRegion = 0xC8141E;
	public static int bottomBarSource = 0x5AB4FF;
	public static int bottomBarRegion = 0x1E46C8;

	private StatusBars() {
	}
}
