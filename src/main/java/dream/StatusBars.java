package dream;

/** Gradient colours (RGB) of the status page bars: hp on top, mp below. */
public final class StatusBars {
	public static int hpBarStart = 0xFF5A3C;
	public static int hpBarEnd = 0xC8141E;
	public static int mpBarStart = 0x5AB4FF;
	public static int mpBarEnd = 0x1E46C8;

	private StatusBars() {
	}
}
