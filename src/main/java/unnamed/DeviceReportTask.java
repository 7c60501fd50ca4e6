/*
 * Runs one network exchange for a DeviceSetupScreen on its own thread. The owner's progress step
 * picks the endpoint and the body: step 1 sends a name and reads back a device id, while step 2
 * sends platform, model and stored device values from Clock. The outcome is recorded on the owner
 * as status 200 or 500. After cleanup the task either hands control back through showMenu or runs
 * again through the task the owner stores, up to a retry limit.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class DeviceReportTask implements Runnable {
	private final DeviceSetupScreen owner;

	public DeviceReportTask(DeviceSetupScreen screen) {
		this.owner = screen;
	}

	/**
	 * Each call spawns a fresh thread on this same Runnable, which is how the retry at the end of
	 * run reruns the exchange.
	 */
	public final void start() {
		Thread thread = new Thread(this);
		thread.start();
	}

	public final void run() {
		HttpConnection connection = null;
		DataOutputStream output = null;
		DataInputStream input = null;

		try {
			if (this.owner.getProgressStep() == 1) {
				connection = (HttpConnection) Connector
						.open("http://devices.example/pro/LookupDeviceInfo");
			} else if (this.owner.getProgressStep() == 2) {
				connection = (HttpConnection) Connector
						.open("http://devices.example/pro/ClientDeviceReport");
			}

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type",
					"application/octet-stream");
			connection.setRequestProperty("Accept", "application/octet-stream");
			connection.setRequestProperty("Cache-Control", "no-transform");
			connection.setRequestProperty("Connection", "Keep-Alive");
			output = connection.openDataOutputStream();
			// The order of these writes is the wire format: four fixed header bytes and the stored
			// free-memory int, then the step-specific fields below.
			output.writeByte(2);
			output.writeByte(2);
			output.writeByte(2);
			output.writeByte(26);
			output.writeInt(Clock.getFreeMemory());
			if (this.owner.getProgressStep() == 1) {
				if (Clock.getCustomName() == null) {
					String platform = null;

					try {
						platform = System.getProperty("microedition.platform");
						// writeUTF throws on null, so a missing platform property is sent as an
						// empty string.
						if (platform == null) {
							platform = "";
						}

						output.writeUTF(platform);
					} catch (Exception e) {
					}
				} else {
					output.writeUTF(Clock.getCustomName());
				}

				output.writeUTF("MetaNokiaS60Free");
			} else if (this.owner.getProgressStep() == 2) {
				String platform = "";

				try {
					platform = System.getProperty("microedition.platform");
					if (platform == null) {
						platform = "";
					}
				} catch (Exception e) {
				}

				output.writeUTF(platform);
				output.writeUTF(Clock.getModel());
				output.writeInt(Clock.getRegistrationState());
				output.writeInt(Clock.getSessionCount());
				output.writeInt(Clock.getTotalMemory());
				output.writeInt(Clock.getDeviceId());
				output.writeInt(Clock.getFireKey());
				output.writeInt(Clock.getRightSoftKey());
				output.writeInt(Clock.getScreenWidth());
				output.writeInt(Clock.getBackKey());
				output.writeInt(Clock.getLeftSoftKey());
				output.writeInt(Clock.getScreenHeight());
			}

			output.flush();
			// Any status other than 200 counts as failure; only a step 1 reply has a body that is
			// read.
			int responseCode = connection.getResponseCode();
			if (responseCode == 200) {
				if (this.owner.getProgressStep() == 1) {
					input = connection.openDataInputStream();
					// The reply holds an int device id, then a flag byte. The current stored
					// free-memory value is kept as text via setLastReport.
					Clock.setDeviceId(input.readInt());
					Clock.setLastReport(String.valueOf(Clock.getFreeMemory()));
					byte extraFlag;
					if ((extraFlag = input.readByte()) == 1) {
						// nine extra values follow; they are read and ignored
						input.readInt();
						input.readInt();
						input.readInt();
						input.readInt();
						input.readInt();
						input.readInt();
						input.readInt();
						input.readInt();
						input.readInt();
					}
				}

				this.owner.setConnectionStatus(200);
			} else {
				this.owner.setConnectionStatus(500);
			}
		} catch (IOException e) {
			this.owner.setConnectionStatus(500);
		} catch (Exception e) {
			this.owner.setConnectionStatus(500);
		} finally {
			try {
				// Streams are closed before the connection. Close errors are swallowed so the
				// retry decision below always runs.
				if (input != null) {
					input.close();
				}

				if (output != null) {
					output.close();
				}

				if (connection != null) {
					connection.close();
				}
			} catch (IOException e) {
			}

			int state;
			synchronized (DeviceSetupScreen.lockOf(this.owner)) {
				state = this.owner.getConnectionStatus();
			}
			// retry up to two more times before reporting back to the screen
			if (state == 200 || this.owner.getRetryCount() >= 2) {
				this.owner.showMenu();
			} else {
				this.owner.setRetryCount(this.owner.getRetryCount() + 1);
				DeviceSetupScreen.reportTaskOf(this.owner).start();
			}

		}
	}
}
