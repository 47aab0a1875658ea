package dream;

/** Soft-key labels of the offer dialog. */
public final class UiText {
	public static String leftLabel = "确定";
	public static String rightLabel = "取消";
	public static String closeLabel = "返回";

	private UiText() {
	}
}
