/*
 * Wraps the SMS payment dialog instance obtained for the canvas's mid. send passes an order id and
 * price through and returns the dialog's result.
 */
package util;

import FeiYou.sendMessage.SmsPaymentDialog;
import game.MainCanvas;

/**
 * 短信计费封装，通过 {@link SmsPaymentDialog} 发起付费请求。
 */
public class MessageService {

	MainCanvas game;
	public SmsPaymentDialog sender;

	public MessageService(MainCanvas game) {
		this.game=game;
		sender=SmsPaymentDialog.getInstance(game.mid);

	}
	public void dispose(){
		sender.buildForm();
	}
	public boolean send(String orderId, int smsPrice) {
		return sender.requestPayment(game, orderId, smsPrice);
	}
}
