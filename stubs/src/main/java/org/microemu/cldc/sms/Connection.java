/*
 * Stand-in for the phone's SMS sending (JSR-120 "sms" protocol), which MicroEmulator 2.0.4 does not
 * supply. MicroEmulator's Connector opens "sms://<address>" through the class
 * org.microemu.cldc.<protocol>.Connection, so this class plugs in there.
 *
 * Setting: system property stubs.sms.outbox names the outbox file. send() appends one UTF-8 line
 * per message: "<address>\t<text>", where address is the message's address as set (e.g.
 * "sms://+15550100") and in the text a backslash, tab, CR and LF are written as \\, \t, \r, \n.
 * Without the setting, or when the file cannot be written, send() throws IOException (no network).
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
	private static final Object OUTBOX_LOCK = new Object();

	private String url;
	private boolean closed;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		Connection connection = new Connection();
		connection.url = name;
		return connection;
	}

	public Message newMessage(String type) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("message type not supported: " + type);
		}
		Text message = new Text();
		message.address = url;
		return message;
	}

	public void send(Message message) throws IOException {
		if (closed) {
			throw new IOException("connection closed");
		}
		// A null message throws IllegalArgumentException here; JSR-120 throws NullPointerException
		// for it.
		if (!(message instanceof Text) || ((Text) message).address == null) {
			throw new IllegalArgumentException("not a text message with an address");
		}
		String outbox = System.getProperty("stubs.sms.outbox");
		if (outbox == null) {
			throw new IOException("no outbox (setting stubs.sms.outbox)");
		}
		Text text = (Text) message;
		String payload = text.payload == null ? "" : text.payload;
		payload = payload.replace("\\", "\\\\").replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n");
		synchronized (OUTBOX_LOCK) {
			try (Writer out = new OutputStreamWriter(new FileOutputStream(outbox, true), StandardCharsets.UTF_8)) {
				out.write(text.address + "\t" + payload + "\n");
			}
		}
	}

	public void close() {
		closed = true;
	}

	private static final class Text implements TextMessage {
		String address;
		String payload;

		public void setAddress(String address) {
			this.address = address;
		}

		public void setPayloadText(String text) {
			payload = text;
		}
	}
}
