/*
 * Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.TextMessage, which
 * MicroEmulator 2.0.4 does not supply. Only what the app calls; made by
 * org.microemu.cldc.sms.Connection.newMessage.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String text);
}
