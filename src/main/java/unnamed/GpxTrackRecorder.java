/*
 * Records GPS fixes into a binary buffer, spills each full chunk to its own record store, and
 * later exports every chunk plus the unflushed tail as a GPX 1.1 track file on a background
 * thread. As the location data listener, onUpdateFlags appends longitude, latitude and time while
 * recording is on and widens the bounding box. exportTo starts run, which reads the stores GPS0 up
 * to the current chunk index, writes the file, then clears the records and counters. bufferLock
 * guards the buffer and counters between the fix callback and the export thread. statusLock guards
 * the progress and result fields that notifyChanged turns into on-screen messages.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import java.io.ByteArrayOutputStream;

public final class GpxTrackRecorder implements Refreshable, LifecycleListener, Runnable {
	private MainController context;
	private GameScreen settings;
	private GpsSource session;

	/**
	 * Each point takes 24 bytes (two doubles and a long), so a chunk of 5 points is a 120-byte
	 * record.
	 */
	private int pointsPerChunk = 5;
	private int pointCount;
	/**
	 * Reused output arrays filled by getFix: lastSample holds longitude then latitude, and
	 * lastTime holds the fix time in milliseconds.
	 */
	private double[] lastSample = new double[2];
	private long[] lastTime = new long[1];
	private final Object bufferLock = new Object();
	private final Object statusLock = new Object();
	private ByteArrayOutputStream sampleBuffer;
	private DataOutputStream bufferOut;

	private boolean recording;

	private int chunkIndex;

	private PoiRecord[] waypoints;

	private double minLon;
	private double minLat;
	private double maxLon;
	private double maxLat;
	private String fileUrl;
	private String errorMessage;
	private Thread worker;

	private int currentPart;
	private int totalParts;

	// 1 = saving, 2 = failed, 3 = saved
	private int state;

	public GpxTrackRecorder(MainController ctx, GameScreen prefs) {
		context = ctx;
		settings = prefs;
		session = ctx.getLocationService();
		session.setDataListener(this);
		session.ready = true;
		sampleBuffer = new ByteArrayOutputStream(1000);
		bufferOut = new DataOutputStream(sampleBuffer);
		waypoints = new PoiRecord[100];
		// Infinite starting bounds let the first fix set both the minimum and the maximum on each
		// axis.
		minLon = Double.POSITIVE_INFINITY;
		minLat = Double.POSITIVE_INFINITY;
		maxLon = Double.NEGATIVE_INFINITY;
		maxLat = Double.NEGATIVE_INFINITY;
	}

	/**
	 * Clears the buffer, the point count and the bounds.
	 */
	public final void reset() {
		sampleBuffer.reset();
		pointCount = 0;
		chunkIndex = 0;
		minLon = Double.POSITIVE_INFINITY;
		minLat = Double.POSITIVE_INFINITY;
		maxLon = Double.NEGATIVE_INFINITY;
		maxLat = Double.NEGATIVE_INFINITY;
	}

	public final void startRecording() {

		System.out.println("EditorEngine::startRecording() " + Thread.currentThread());

		// A repeated call while recording does nothing.
		if (recording) {
			return;
		}

		recording = true;


		// Tracking starts only when the location source reports state 0. A SecurityException is
		// swallowed, and recording stays on either way.
		if (Clock.isGpsSupported() && session != null && session.getState() == 0) {
			try {
				session.startTracking();
			} catch (SecurityException e) {
			}
		}

	}

	public final void stopRecording() {
		recording = false;
	}

	@Override
	public final void onUpdate() {
	}

	public final void onUpdateFlags(int event) {
		// Only events with bit 2 set carry a fix: event 3 goes on, while event 1 returns before
		// reading.
		if ((event & 2) == 0) {
			return;
		}
		session.getFix(lastSample, lastTime);
		if (recording) {
			int count;
			synchronized (bufferLock) {
				try {
					bufferOut.writeDouble(lastSample[0]);
					bufferOut.writeDouble(lastSample[1]);
					bufferOut.writeLong(lastTime[0]);
					// The count grows only after all three values are written, so a failed write
					// adds no point.
					pointCount++;
					if (lastSample[0] < minLon) {
						minLon = lastSample[0];
					}
					if (lastSample[1] < minLat) {
						minLat = lastSample[1];
					}
					if (lastSample[0] > maxLon) {
						maxLon = lastSample[0];
					}
					if (lastSample[1] > maxLat) {
						maxLat = lastSample[1];
					}
				} catch (IOException e) {
				}
				// Copies the count under the lock, so the chunk check below uses the value this
				// fix produced.
				count = pointCount;
			}
			// a full chunk is moved from memory into its own record store
			if (count == pointsPerChunk) {
				try {
					String[] storeNames;
					// Removes any earlier store of the same name first, so the new chunk becomes
					// record 1, which run reads back.
					if ((storeNames = RecordStore.listRecordStores()) != null) {
						String storeName = new StringBuffer().append("GPS").append(String.valueOf(this.chunkIndex)).toString();
						for (int idx = 0; idx < storeNames.length; idx++) {
							if (storeName.equals(storeNames[idx])) {
								RecordStore.deleteRecordStore(storeName);
							}
						}
					}
				} catch (RecordStoreException e) {
				}
				synchronized (this.bufferLock) {
					RecordStore store = null;
					try {
						// The chunk is stored only if the store has room. Otherwise it is dropped,
						// because the finally block advances the index and clears the buffer
						// either way.
						if ((store = RecordStore.openRecordStore(new StringBuffer().append("GPS").append(String.valueOf(this.chunkIndex)).toString(), true)).getSizeAvailable() >= this.sampleBuffer.size()) {
							this.sampleBuffer.flush();
							store.addRecord(this.sampleBuffer.toByteArray(), 0, this.sampleBuffer.size());
						}
					} catch (RecordStoreException e) {
					} catch (IOException e) {
					} finally {
						this.chunkIndex++;
						this.pointCount = 0;
						this.sampleBuffer.reset();
						if (store != null) {
							try {
								store.closeRecordStore();
							} catch (Exception e) {
							}
						}

					}
				}
			}
		}
	}

	public final void saveToFile() {

		StringBuffer buffer = new StringBuffer(50);
		Calendar calendar;
		// Builds a file name from the Calendar fields year, month (zero-based, hence + 1), hour,
		// minute, second and millisecond, joined by dashes. Hour and minute are zero-padded, so
		// hour 7 and minute 5 give -07-05-.
		buffer.append((calendar = Calendar.getInstance()).get(1));
		buffer.append("-");
		buffer.append(calendar.get(2) + 1);
		buffer.append("-");
		int hour;
		if ((hour = calendar.get(11)) < 10) {
			buffer.append(0);
			buffer.append(hour);
		} else {
			buffer.append(hour);
		}
		buffer.append("-");
		int minute;
		if ((minute = calendar.get(12)) < 10) {
			buffer.append(0);
			buffer.append(minute);
		} else {
			buffer.append(minute);
		}
		buffer.append("-");
		buffer.append(calendar.get(13));
		buffer.append("-");
		buffer.append(calendar.get(14));
		buffer.append(".gpx");

		// Nothing is written here: the save-as screen replaces the current one, and writing
		// happens in exportTo on its own thread.
		SaveAsScreen saveScreen;
		(saveScreen = new SaveAsScreen(context, settings)).setFileName(buffer.toString());
		saveScreen.init();
		context.replaceScreen(saveScreen);
	}

	public final void exportTo(String filePath) {
		// The URL and the cleared error are read by run on the new worker thread.
		fileUrl = filePath;
		errorMessage = null;
		worker = new Thread(this);
		worker.start();
	}

	private void appendPoint(double lon, double lat, long time, StringBuffer buffer) {

		String lonText = formatCoord(lon);
		String latText = formatCoord(lat);

		buffer.append("<trkpt lat=\"");
		buffer.append(latText);
		buffer.append("\" lon=\"");
		buffer.append(lonText);
		buffer.append("\">\r\n");

		String timeText = formatTime(time);

		buffer.append("<time>");
		buffer.append(timeText);
		buffer.append("</time>\r\n");
		buffer.append("</trkpt>\r\n");
	}

	/**
	 * Truncates a coordinate to 6 decimals.
	 */
	private static String formatCoord(double coord) {
		// Truncates toward zero rather than rounding: 12.3456789 becomes 12345678 millionths, then
		// 12.345678.
		return String.valueOf((int) (coord * 1000000.0d) / 1000000.0d);
	}

	/**
	 * Formats the time of a GPS fix as an xsd:dateTime string in UTC.
	 * 
	 * @param	epochTime	milliseconds since the epoch
	 */

	private String formatTime(long epochTime) {
		Calendar now;
		(now = Calendar.getInstance(TimeZone.getTimeZone("GMT"))).setTime(new Date(epochTime));
		String year = String.valueOf(now.get(1));
		String month;
		if ((month = String.valueOf(now.get(2) + 1)).length() == 1) {
			month = new StringBuffer().append("0").append(month).toString();
		}
		String day;
		if ((day = String.valueOf(now.get(5))).length() == 1) {
			day = new StringBuffer().append("0").append(day).toString();
		}
		String hour;
		if ((hour = String.valueOf(now.get(11))).length() == 1) {
			hour = new StringBuffer().append("0").append(hour).toString();
		}
		String minute;
		if ((minute = String.valueOf(now.get(12))).length() == 1) {
			minute = new StringBuffer().append("0").append(minute).toString();
		}
		String second;
		if ((second = String.valueOf(now.get(13))).length() == 1) {
			second = new StringBuffer().append("0").append(second).toString();
		}
		return new StringBuffer().append(year).append("-").append(month).append("-").append(day).append("T").append(hour).append(":").append(minute).append(":").append(second).append("Z").toString();
	}

	public final void run() {
		// Holds bufferLock for the whole export, so onUpdateFlags blocks on new fixes until the file is
		// written.
		synchronized (bufferLock) {
			FileConnection connection = null;
			DataOutputStream stream = null;
			StringBuffer buffer = new StringBuffer(1000);
			try {
				try {
					// Deletes any file already at the URL and creates it again, so the export
					// replaces it.
					if ((connection = (FileConnection) Connector.open(fileUrl)).exists()) {
						connection.delete();
					}
					connection.create();
					stream = connection.openDataOutputStream();
					buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
					buffer.append("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" ");
					buffer.append("version=\"1.1\" creator=\"Trailbook Maps\" ");
					buffer.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
					buffer.append("xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 ");
					buffer.append("http://www.topografix.com/GPX/1/1/gpx.xsd\" >\r\n");
					buffer.append("<metadata>");
					buffer.append("<bounds minlat=\"");
					// The bounds cover every fix since construction or the last reset, and an
					// export does not clear them.
					buffer.append(String.valueOf(this.minLat));
					buffer.append("\" maxlat=\"");
					buffer.append(String.valueOf(this.maxLat));
					buffer.append("\" minlon=\"");
					buffer.append(String.valueOf(this.minLon));
					buffer.append("\" maxlon=\"");
					buffer.append(String.valueOf(this.maxLon));
					buffer.append("\"/>\r\n");
					buffer.append("</metadata>\r\n");
					buffer.append("<trk>\r\n<trkseg>\r\n");
					int i = 0;

					// Progress starts at part 0 of chunkIndex with state 1, which notifyChanged
					// shows as a saving message.
					synchronized (statusLock) {
						currentPart = 0;
						this.totalParts = chunkIndex;
						state = 1;
						errorMessage = null;
					}

					for (; i < chunkIndex; ++i) {
						RecordStore store = null;
						try {
							// A store that is missing is skipped silently, so a chunk that was
							// dropped when saving is simply absent from the file.
							String[] ss = RecordStore.listRecordStores();
							int found = 0;
							String storeName = new StringBuffer().append("GPS").append(String.valueOf(i)).toString();
							if (ss != null) {
								for (int j = 0; j < ss.length; ++j) {
									if (storeName.equals(ss[j])) {
										found = 1;
										break;
									}
								}
							}
							if (found == 1) {
								store = RecordStore.openRecordStore(storeName, false);
								ByteArrayInputStream byteIn = new ByteArrayInputStream(store.getRecord(1));
								DataInputStream dataIn = new DataInputStream(byteIn);
								// Each store holds one full chunk, so pointsPerChunk points are
								// read back in the order they were written: longitude, latitude,
								// time.
								for (int j = 0; j < pointsPerChunk; ++j) {
									appendPoint(dataIn.readDouble(), dataIn.readDouble(), dataIn.readLong(), buffer);
								}
							}
						} catch (RecordStoreException e) {
						} finally {
							if (store != null) {
								try {
									store.closeRecordStore();
								} catch (Exception e) {
								}

							}
						}

						synchronized (statusLock) {
							currentPart = i;
							this.totalParts = chunkIndex;
						}

						// After each chunk the progress is published, then the thread waits 5
						// seconds before the next one, so 4 chunks add 20 seconds.
						context.queueRefresh(this);

						try {
							Thread.sleep(5000L);
						} catch (Exception e) {
						}
					}

					ByteArrayInputStream byteIn = null;
					try {
						try {
							// The tail still in memory, fewer than pointsPerChunk points, follows
							// the stored chunks so the track stays in time order.
							byteIn = new ByteArrayInputStream(sampleBuffer.toByteArray());
							DataInputStream dataIn = new DataInputStream(byteIn);
							for (int k = 0; k < pointCount; ++k) {
								appendPoint(dataIn.readDouble(), dataIn.readDouble(), dataIn.readLong(), buffer);
							}
						} catch (Exception e) {
							throw new IOException();
						}
					} catch (Throwable e) {
						chunkIndex = 0;
						pointCount = 0;
						sampleBuffer.reset();
						if (byteIn != null) {
							try {
								byteIn.close();
							} catch (Exception e1) {
							}
						}

						throw e;
					}

					try {
						byteIn.close();
					} catch (Exception e) {
					}

					buffer.append("</trkseg>\r\n</trk>\r\n");
					buffer.append("</gpx>\r\n");
					// getBytes uses the platform default charset, while the buffer declares UTF-8.
					stream.write(buffer.toString().getBytes());
					stream.flush();

					// The records are deleted once the file is written, so a repeated export
					// does not output them again.
					for (int c = 0; c < i; ++c) {
						RecordStore done = null;
						try {
							done = RecordStore.openRecordStore(new StringBuffer().append("GPS").append(String.valueOf(c)).toString(), false);
							done.deleteRecord(1);
						} catch (RecordStoreException e) {
						} finally {
							if (done != null) {
								try {
									done.closeRecordStore();
								} catch (Exception e) {
								}
							}
						}
					}
					// Counters and buffer are cleared only after a successful write, and the
					// bounds are kept.
					chunkIndex = 0;
					pointCount = 0;
					sampleBuffer.reset();

					synchronized (statusLock) {
						state = 3;
					}

					context.queueRefresh(this);
					return;
				} catch (Exception e2) {
					// On failure the exception's message is kept for notifyChanged, which puts it
					// in the error dialog.
					synchronized (statusLock) {
						state = 2;
						errorMessage = e2.getMessage();
						context.queueRefresh(this);
					}
				}
			} finally {
				// Closes the stream and the connection on every path, including the return after
				// success.
				try {
					if (stream != null) {
						stream.close();
					}

					if (connection != null) {
						connection.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	public final void notifyChanged() {
		synchronized (statusLock) {
			// State 1 updates the progress hint in place, while states 2 and 3 show a final info
			// dialog and set exitOnBack. Any other state, such as 0 before the first export, does
			// nothing.
			if (state == 1) {
				AdPlayer player;
				(player = context.getAdPlayer()).setHint((new StringBuffer().append("<s2><p>Saving file...part ").append(currentPart).append(" of ").append(totalParts).append(".</p><s2>").toString()).toCharArray());
				player.dirty = true;
				context.lastActivityTime = System.currentTimeMillis();
			} else {
				if (state == 2) {
					AdPlayer player = context.getAdPlayer();
					context.exitOnBack = true;
					char[] message = ("<s2><p>Could not save file: " + errorMessage + "!</p><s2>").toCharArray();
					player.showSuccess("Info".toCharArray(), message);
				} else if (state == 3) {
					AdPlayer player = context.getAdPlayer();
					context.exitOnBack = true;
					char[] message = "<s2><p>File saved.</p><s2>".toCharArray();
					player.showSuccess("Info".toCharArray(), message);
				}
			}
		}
	}
}
