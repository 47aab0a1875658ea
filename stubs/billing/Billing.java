/*
 * Stand-in for the SMS billing service that the game's charge offers ask (GameCanvas's offer
 * dialog, in its send step). The operator's service is not rebuilt here: this stand-in answers
 * unpaid, always. Only a test's own call to setPaid(true) makes it answer paid.
 */
package billing;

public final class Billing {
	private static boolean paid;

	private Billing() {
	}

	/** Sends the charge of offer index; true when it was paid. */
	public static boolean send(int index) {
		return paid;
	}

	/** For tests only: nothing in the game calls it. */
	public static void setPaid(boolean value) {
		paid = value;
	}
}
