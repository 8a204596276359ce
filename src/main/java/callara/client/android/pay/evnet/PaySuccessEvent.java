/*
 * Event object holding the key of a payment that succeeded.
 */
package callara.client.android.pay.evnet;

public class PaySuccessEvent {

	public long payKey;

	public PaySuccessEvent(long payKey) {
		this.payKey = payKey;
	}

}
