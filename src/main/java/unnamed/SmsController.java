/*
 * Wraps an SmsSender: initSender creates it or resets its queue, queueMessage adds entries and
 * send runs them on a background thread. When the thread ends, finish queues this object with the
 * app as a Refreshable, and notifyChanged then tells the listener. initSender must run before
 * queueMessage or send, because sender is null until then.
 */
package unnamed;

public final class SmsController implements Refreshable {

	private SmsSender sender;
	private MainController app;
	private ScreenListener listener;
	
	
	public SmsController(MainController app) {
		this.app = app;
	}
	
	
	public final void initSender() {
		if (sender == null) {
			sender = new SmsSender(this);
		}
		sender.allocate();
	}
	
	
	public final void setListener(ScreenListener listener) {
		this.listener = listener;
	}
	

	public final void queueMessage(String toNumber, String text) {
		sender.enqueue(toNumber, text);
	}
	

	public final void send() {
		sender.start();
	}
	
	
	public final void finish() {
		app.queueRefresh(this);
	}
	

	public final void notifyChanged() {
		if (listener != null) {
			listener.onComplete();
		}
	}
	
	
	/**
	 * A string longer than 4 that starts with "00" has that prefix replaced by "+", then every
	 * character except digits and '+' is dropped: "0044 20-7946" becomes "+44 20-7946" and then
	 * "+44207946".
	 */
	public static String normalizeNumber(String number) {
		if (number.length() > 4) {
			if (number.charAt(0) == '0' && number.charAt(1) == '0') {
				number = "+" + number.substring(2, number.length());
			}
		}
		char[] letters = new char[number.length()];
		int i, j;

		for (i = 0, j = 0; i < letters.length; i++) {
			if (number.charAt(i) == '0'
					|| number.charAt(i) == '1'
					|| number.charAt(i) == '2'
					|| number.charAt(i) == '3'
					|| number.charAt(i) == '4'
					|| number.charAt(i) == '5'
					|| number.charAt(i) == '6'
					|| number.charAt(i) == '7'
					|| number.charAt(i) == '8'
					|| number.charAt(i) == '9'
					|| number.charAt(i) == '+') {
				
				letters[j++] = number.charAt(i);
			}
		}

		return new String(letters, 0, j);
	}
}
