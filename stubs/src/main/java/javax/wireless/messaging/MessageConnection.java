/*
 * Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.MessageConnection, which
 * MicroEmulator 2.0.4 does not supply. Only what the app calls; Connector.open("sms://...")
 * returns org.microemu.cldc.sms.Connection, which writes each sent message to an outbox file.
 */
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message message) throws IOException;
}
