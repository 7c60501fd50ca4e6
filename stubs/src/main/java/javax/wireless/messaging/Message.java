/*
 * Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.Message, which
 * MicroEmulator 2.0.4 does not supply. Only what the app calls; the stand-in "sms" protocol is
 * org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

public interface Message {
	void setAddress(String address);
}
