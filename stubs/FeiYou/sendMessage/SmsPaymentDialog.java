package FeiYou.sendMessage;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS billing SDK, which no registry serves. No message is sent and no payment
 * is ever made: every request answers unpaid.
 */
public class SmsPaymentDialog {
	private static SmsPaymentDialog instance;

	public static SmsPaymentDialog getInstance(MIDlet midlet) {
		if (instance == null) {
			instance = new SmsPaymentDialog();
		}
		return instance;
	}

	public void buildForm() {
	}

	public boolean requestPayment(Canvas canvas, String orderId, int smsPrice) {
		return false;
	}
}
