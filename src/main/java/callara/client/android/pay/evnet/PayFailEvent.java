/*
 * Event object holding the key of a payment that failed.
 */
package callara.client.android.pay.evnet;

public class PayFailEvent {

	public long payKey;

	public PayFailEvent(long payKey) {
		this.payKey = payKey;
	}
}
