package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * A thread that sends SMS messages.
 *
 */
public final class SmsSender implements Runnable {

	private SmsController controller;
	private String[] numbers;
	private String[] messages;
	private int count;
	private MessageConnection connection;
	
	
	public SmsSender(SmsController controller) {
		this.controller = controller;
	}
	
	
	/**
	 * Replaces both arrays and resets count, so earlier queued entries are dropped.
	 */
	public final void allocate() {
		numbers = new String[500];
		messages = new String[500];
		count = 0;
	}
	
	
	public final void enqueue(String number, String message) {
		// Capped at 500 messages; any further enqueue is silently ignored.
		if (count < 500) {
			if (numbers == null) {
				allocate();
			}
			numbers[count] = number;
			messages[count++] = message;
		}
	}


	public final void start() {
		Thread thread = new Thread(this);
		thread.start();
	}


	/**
	 * Sends each queued message one at a time on its own connection. A failed send is swallowed
	 * and the loop moves to the next one.
	 */
	public final void run() {
		for (int i = 0; i < count; i++) {
			String connectionString = "sms://" + numbers[i];
			String text = messages[i];
			connection = null;
			try {
				connection = (MessageConnection) Connector.open(connectionString);
				//the message object
				TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
				//set the payload and address
				message.setAddress(connectionString);
				message.setPayloadText(text);
				//send message
				connection.send(message);
			} catch (Exception e) {
			} finally {
				closeConnection();
			}
		}
		
		// Called even when every send failed, so the controller cannot tell success from failure.
		controller.finish();
		// Frees the queue; a later enqueue reallocates through the null check, which starts the
		// count again.
		numbers = null;
		messages = null;
	}


	private void closeConnection() {
		try {
			// Set to null after closing so the next iteration starts fresh even if close throws.
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
				}
				connection = null;
			}
		} catch (Exception e) {
		}
	}
}
