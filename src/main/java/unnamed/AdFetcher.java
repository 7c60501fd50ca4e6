/*
 * Fetches one ad in the background. run posts a binary request with device, session and client
 * values to an ad service, then acts on a leading response-type byte: it either reads a title, URL
 * and image bytes directly, or reads a user agent and URL, downloads an XML text ad, parses it and
 * fetches its image. Results go through synchronized setters so another thread can read them with
 * getTitle, getUrl and getImageData. The finally block of run uses the shared state flag and the
 * recorded response code to start another thread on this same instance or to call
 * host.markUserActive.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class AdFetcher implements Runnable
{
	private MainController host;

	/**
	 * responseCode is 200 for a handled reply, 500 for a non-200 status or I/O failure, and 600
	 * for any other exception; retryCount counts failure restarts and changes outside run only
	 * through setRetryCount.
	 */
	private int responseCode, retryCount;

	private String title, url;

	private byte[] imageData = null;

	/**
	 * These identity and client fields are read once when the fetcher is created, so each request
	 * sends those snapshot values rather than current ones.
	 */
	private final int deviceId = Clock.getDeviceId();

	/**
	 * Tracking ids that run later stores in Clock are not sent by this instance, including by
	 * restarted threads, which reuse this object.
	 */
	private final int sessionId = Clock.getTrackingId();

	private final byte clientType = MainController.tileZoom;

	private final int platformVersion = MainController.screenWidth;

	private final int buildNumber = MainController.screenHeight;

	private final String productName = MainController.countryCode;

	private final String locale = MainController.latitudeText;

	private final String manufacturer = MainController.longitudeText;

	private final String model = MainController.platformName;

	private final Object lock = new Object();

	/**
	 * A value of 1 asks for another request; the next request body carries it and then clears it
	 * to 0.
	 */
	private int state;

	public AdFetcher(MainController host)
	{
		this.host = host;
	}

	public final synchronized byte[] getImageData()
	{
		return imageData;
	}

	private synchronized void setImageData(byte[] imageData)
	{
		this.imageData = imageData;
	}

	public final synchronized String getTitle()
	{
		return title;
	}

	private synchronized void setTitle(String title)
	{
		this.title = title;
	}

	public final synchronized String getUrl()
	{
		return url;
	}

	private synchronized void setUrl(String url)
	{
		this.url = url;
	}

	private int getState()
	{
		synchronized (lock)
		{
			return state;
		}
	}

	private synchronized void setState(int state)
	{
		synchronized (lock)
		{
			this.state = state;
		}
	}

	/**
	 * The new thread runs this same instance, so retryCount, state and the stored results carry
	 * over between attempts.
	 */
	private void startThread()
	{
		Thread t = new Thread(this);
		t.start();
	}

	public final void run()
	{
		HttpConnection connection = null;
		DataOutputStream dos = null;
		DataInputStream dis = null;
		try
		{
			connection = (HttpConnection) Connector.open("http://ads.example/MetaServer/AdService");
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			connection.setRequestProperty("Accept", "application/octet-stream");
			connection.setRequestProperty("Cache-Control", "no-transform");
			connection.setRequestProperty("Connection", "Keep-Alive");
			dos = connection.openDataOutputStream();

			// The body is positional: the order and width of each write define the bytes sent, so
			// changing either changes the wire format.
			dos.writeByte(2);
			dos.writeByte(2);
			dos.writeByte(2);
			dos.writeByte(26);
			dos.writeInt(deviceId);
			dos.writeShort(551);
			dos.writeInt(sessionId);

			// A pending 1 is written once and cleared before the reply is read, so it reaches a
			// later request only if it is set again.
			int state = getState();
			dos.writeInt(state);
			if (state > 0)
			{
				setState(0);
			}

			dos.writeByte(0);
			dos.writeByte(clientType);
			dos.writeShort(platformVersion);
			dos.writeShort(buildNumber);

			dos.writeUTF(productName);
			dos.writeUTF("");
			dos.writeUTF("");
			dos.writeUTF("");
			dos.writeUTF(locale);
			dos.writeUTF(manufacturer);
			dos.writeUTF(model);
			dos.flush();

			int rc = connection.getResponseCode();

			if (rc == 200)
			{
				int responseType, imageSize, read;
				byte imageByteArray[];

				dis = connection.openDataInputStream();
				// Only types 1 and 2 are handled; any other type stores nothing but still ends
				// with response code 200.
				responseType = dis.readByte();

				if (responseType == 1)
				{
					int sessionValue = dis.readInt();

					Clock.setTrackingId(sessionValue);

					String title = dis.readUTF();

					setTitle(title);

					String url = dis.readUTF();

					setUrl(url);

					// The mask reads the length as unsigned, from 0 to 65535, so a raw short of -1
					// becomes 65535. A length of 0 leaves any earlier image in place.
					imageSize = dis.readShort() & 0xffff;

					if (imageSize > 0)
					{
						imageByteArray = new byte[imageSize];

						read = 0;
						int offset = read;
						// read may return fewer bytes than asked, so the loop resumes at offset;
						// end of stream before imageSize bytes throws, and the catch records 500.
						while (offset < imageSize)
						{
							read = dis.read(imageByteArray, offset, imageSize - offset);
							if (read == -1) throw new IOException();
							offset += read;
						}

						setImageData(imageByteArray);
					}
				}
				else if (responseType == 2)
				{
					boolean valid = false;

					String userAgent = dis.readUTF();
					String url = dis.readUTF();

					String response = null;
					int tries = 0;
					// Up to three attempts, because fetchText returns null on any failure.
					while (tries < 3 && response == null)
					{
						response = fetchText(userAgent, url);
						tries++;
					}

					if (response != null)
					{
						valid = parseAdResponse(response, userAgent);
					}

					// State 1 makes the finally block start a fresh request, which sends that 1 to
					// the server.
					if (response == null || !valid)
					{
						setState(1);
					}
				}

				setResponseCode(200);
			}
			else
			{
				setResponseCode(500);
			}
		}
		catch (IOException e)
		{
			setResponseCode(500);
		}
		catch (Exception e)
		{
			setResponseCode(600);
		}
		finally
		{
			try
			{
				if (dis != null)
				{
					dis.close();
				}
				if (dos != null)
				{
					dos.close();
				}
				if (connection != null)
				{
					connection.close();
				}
			}
			catch (IOException e)
			{
			}
			// Order matters here. A pending 1 after a 200 reply restarts without touching
			// retryCount. A failure restarts until retryCount reaches 2, which from 0 means three
			// attempts in all. Any other outcome notifies the host.
			if (getState() == 1 && getResponseCode() == 200)
			{
				startThread();
			}
			else if (getResponseCode() != 200 && getRetryCount() < 2)
			{
				setRetryCount(getRetryCount() + 1);
				startThread();
			}
			else
			{
				host.markUserActive();
			}
		}
	}

	private synchronized int getRetryCount()
	{
		return retryCount;
	}

	public final synchronized void setRetryCount(int retryCount)
	{
		this.retryCount = retryCount;
	}

	private synchronized int getResponseCode()
	{
		return responseCode;
	}

	private synchronized void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	/**
	 * Each body byte becomes one char of the same value, 0 to 255. Returns null on a non-200
	 * status or any exception, dropping partly read text.
	 */
	private static String fetchText(String userAgent, String url)
	{
		HttpConnection connection = null;
		DataInputStream dis = null;

		String response = null;

		try
		{
			connection = (HttpConnection) Connector.open(url);
			connection.setRequestMethod(HttpConnection.GET);
			connection.setRequestProperty("Content-Type", "text/xml;charset=ISO-8859-1");
			connection.setRequestProperty("user-agent", userAgent);

			int rc = connection.getResponseCode();

			if (rc == 200)
			{
				StringBuffer sb = new StringBuffer();
				int val;
				dis = connection.openDataInputStream();
				while ((val = dis.read()) != -1)
				{
					sb.append((char) val);
				}
				response = sb.toString();
			}
		}
		catch (IOException e)
		{
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				if (dis != null)
				{
					dis.close();
				}
				if (connection != null)
				{
					connection.close();
				}
			}
			catch (IOException e)
			{
			}
		}

		return response;
	}

	/**
	 * Works like fetchText but keeps raw bytes; a 200 reply with an empty body gives a zero-length
	 * array, not null, which ends the caller's retries.
	 */
	private static byte[] fetchBytes(String url, String userAgent)
	{
		HttpConnection connection = null;
		DataInputStream dis = null;
		byte content[] = null;
		try
		{
			connection = (HttpConnection) Connector.open(url);
			connection.setRequestMethod(HttpConnection.GET);
			connection.setRequestProperty("user-agent", userAgent);
			int rc = connection.getResponseCode();
			if (rc == 200)
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int val;
				dis = connection.openDataInputStream();
				while ((val = dis.read()) != -1)
				{
					bos.write(val);
				}
				content = bos.toByteArray();

			}
		}
		catch (IOException e)
		{
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				if (dis != null)
				{
					dis.close();
				}
				if (connection != null)
				{
					connection.close();
				}
			}
			catch (IOException e)
			{
			}
		}
		return content;
	}

	/**
	 * Scans the text with indexOf. Returns true only when a success status, a URL destination and
	 * an image url attribute are all found and the image download succeeds. Any exception, such as
	 * substring failing on a missing closing tag, yields false.
	 */
	private boolean parseAdResponse(String response, String userAgent)
	{
		boolean valid = false;
		try
		{

			int i = response.indexOf("<status>success</status>");

			if (i != -1)
			{

				// Get tracking ID
				int trackingId = 1;

				int j = response.indexOf("<trackingId>");
				int k;

				if (j != -1)
				{
					k = response.indexOf("</trackingId>", j);
					if (k != -1)
					{
						try
						{
							// 12 is the length of the opening tag, so this takes the text between
							// the tags; a missing or non-numeric value keeps the default 1.
							trackingId = Integer.parseInt(response.substring(j + 12, k));
						}
						catch (Exception ix)
						{
						}
					}
				}

				// The id is stored before the later checks, so it changes even when this method
				// returns false.
				Clock.setTrackingId(trackingId);

				// Get link

				j = response.indexOf("<destination type=\"URL\"");
				if (j == -1)
				{
					return false;
				}

				k = response.indexOf("\"/>", j);

				// Takes the text from 29 characters past the tag start up to the closing
				// quote-slash. The URL is set before the image checks, so a failed image leaves it
				// set.
				setUrl(response.substring(j + 29, k));

				// Get image

				j = response.indexOf("<component type=\"image\"");

				if (j == -1)
				{
					return false;
				}

				// The search starts 22 characters into the image component match, and the value
				// below also starts 22 characters past the attribute match.
				j = response.indexOf("<attribute name=\"url\"", j + 22);
				if (j == -1)
				{
					return false;
				}

				k = response.indexOf("</attribute>", j);

				String url = response.substring(j + 22, k);

				byte[] content = null;
				int tries = 0;
				while (tries < 3 && content == null)
				{
					content = fetchBytes(url, userAgent);
					tries++;
				}

				if (content != null)
				{
					setImageData(content);
					valid = true;
				}
			}
		}
		catch (Exception e)
		{
		}

		return valid;
	}
}
