package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * handles the loading, interpretation and chunking up of
 * data received from the server. the load operation occurs
 * in a separate thread.
 */
public final class TileLoader implements Runnable {

    // the request to send to the server
    public byte[] requestBody;

    // the url to make the request to; default MobileMapServer
    public String serverUrl = "http://mapserver.example/MobileMapServer/MobileMapServer";

    /**
     * Receives setError, setState and writeChunk calls from the worker thread, so its methods run
     * on that thread rather than the caller's.
     */
    private LoadController controller;    // external controller
    private Thread worker;                // loading thread
    /**
     * Volatile so a stop() on another thread is seen by the read loop and by takeChunk without
     * taking the lock.
     */
    private volatile boolean stopRequested;      // interrupt flag

    // internal storage for binary data chunked and ready to be sent
    // to the parser for processing. the data at each index in
    // chunks will have the content type specified in chunkTypes.
    // chunkIndex keeps track of locations in the two below,
    // incremented post- take operation
    private Object lock = new Object();
    /**
     * Replaced wholesale on each status-1 or status-4 response and set to null once every entry
     * has been taken; readers must hold lock.
     */
    private byte[][] chunks;
    private byte[] chunkTypes;
    /**
     * Only ever increases until the arrays are dropped; equality with chunkTypes.length means
     * everything has been taken.
     */
    private int chunkIndex;

    // we only want to report loading errors once; put a flag to
    // indicate whether one occurred
    private boolean errorReported;

    /**
     * constructs a new tile loader, with a reference to the
     * load controller to coordinate with; the thread is only
     * created by start()
     *
     * @param controller a reference to an object notified when the
     * load has completed
     */
    public TileLoader(LoadController controller) {
        this.controller = controller;
    }

    /**
     * creates a new thread for a load operation and runs it.
     */
    public final void start() {
        // A new thread per call; calling start twice would run two loads into the same arrays.
        worker = new Thread(this);
        worker.start();
    }

    /**
     * sets a flag indicating that the load operation
     * should be stopped
     */
    public final void stop() {
        // Only sets the flag; a read already blocked in the stream keeps waiting until it returns.
        if (!stopRequested) stopRequested = true;
    }

    /**
     * runs the load operation, issuing the request to the server
     * and keeping all data received from the server in memory
     * until it is taken. after loading is complete or an error
     * occurs, the worker thread dies.
     */
    public final void run() {
        HttpConnection connection = null;
        DataOutputStream outStream = null;
        DataInputStream inStream = null;
        byte serverResponse;

        try {
            // open the connection to the server
            connection = (HttpConnection)Connector.open(serverUrl,Connector.READ_WRITE,true);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type",
                    "application/octet-stream");
            connection.setRequestProperty("Accept", "application/octet-stream");
            connection.setRequestProperty("Cache-Control", "no-transform");
            connection.setRequestProperty("Connection", "Keep-Alive");

            // send the request to the server
            outStream = connection.openDataOutputStream();
            outStream.write(requestBody);
            // Counted before the response is read, so a request that later fails still adds its
            // length.
            com.belrera.Config.bytesSent += requestBody.length;
            // A second run() would now fail on the write and be reported as a general failure.
            requestBody = null;  // let the request buffer be gc'd

            // handle the server's response
            int respCode = connection.getResponseCode();
            // A non-200 reply never reads the body, so chunks stays null and takeChunk would throw
            // until a later response allocates it.
            if (respCode != HttpConnection.HTTP_OK) {
                // non-ok status code
                if (!this.errorReported) {
                    this.errorReported = true;
                    this.controller.setError(
                            LoadController.ERROR_CODE_NOT_OK,
                            "MSG: 500-2");
                }
            } else {
                inStream = connection.openDataInputStream();
                // read the server status byte
                serverResponse = inStream.readByte();
                // Byte counts are kept by hand because the data stream does not track them.
                com.belrera.Config.bytesReceived++;

                switch (serverResponse)
                {
                    case (byte)1:    // updated data

                        // read the number of elements to load
                        int imageCnt = inStream.readByte() & 0xFF;
                        com.belrera.Config.bytesReceived++;

                        // allocate the arrays for storing the server data
                        synchronized (this.lock) {
                            // Allocated under the lock so takeChunk never sees the new chunks
                            // array with the old chunkTypes array.
                            this.chunks = new byte[imageCnt][];
                            this.chunkTypes = new byte[imageCnt];
                            this.chunkIndex = 0;
                        }

                        // load all elements from the inputStream into _chunks
                        int writeCount = 0;
                        int recordCnt = 0;
                        while (recordCnt < imageCnt) {
                            // Stopping leaves later slots null with type 0, and takeChunk still
                            // hands those out as empty chunks.
                            if (this.stopRequested) break;
                            byte recordType = inStream.readByte();
                            // type 3 records are handed to the controller directly
                            if (recordType == 3) {
                                writeCount++;
                            }
                            // Record size is an unsigned 16-bit length, 0 to 65535; 0x8000 reads
                            // as 32768.
                            int _recordSize = inStream.readShort() & 0xFFFF;
                            byte[] buff = new byte[_recordSize];
                            int bytesRead = 0;
                            int bytesRem = _recordSize;
                            int byteNum = 0;
                            while (bytesRead < _recordSize) {
                                // read returns -1 at end of stream; a record cut short ends the
                                // load with an error instead of being stored.
                                byteNum = inStream.read(buff,bytesRead,bytesRem);
                                if (byteNum == -1) throw new IOException();
                                bytesRead += byteNum;
                                bytesRem = _recordSize - bytesRead;
                            }
                            // Adds the declared size, not the bytes actually read, so a truncated
                            // record is still counted in full.
                            com.belrera.Config.bytesReceived += _recordSize;
                            synchronized (this.lock) {
                                // Each record is published as soon as it arrives, so takeChunk can
                                // hand out earlier records while later ones still load.
                                this.chunkTypes[recordCnt] = recordType;
                                this.chunks[recordCnt] = buff;
                            }
                            recordCnt++;
                        }// end while

                        // process all _chunks
                        if (writeCount <= 0) break;
                        synchronized (this.lock) {
                            // writeIdx counts only type-3 records, so with three of them the
                            // controller gets indexes 0, 1, 2 and a count of 3.
                            int writeIdx = 0;
                            for (int count = 0; count < imageCnt; count++) {
                                if (this.chunkTypes[count] == 3) {
                                    // Runs while holding lock, so takeChunk blocks until every
                                    // type-3 record has been written.
                                    this.controller.
                                            writeChunk(chunks[count],
                                                    writeIdx++, writeCount);
                                    // set the value to something that
                                    // no longer matches the type checked above
                                    this.chunkTypes[count] = 41;
                                    // The slot remains, so takeChunk still returns it, as null
                                    // with type 41.
                                    this.chunks[count] = null;
                                }
                            }
                        }
                        break;

                    case (byte)4:    // no update required
                        synchronized (this.lock) {
                            // Empty arrays let the first takeChunk reach the end at once and
                            // report that taking has finished.
                            this.chunks = new byte[0][];
                            this.chunkTypes = new byte[0];
                        }
                        break;

                    // Every status other than 1 and 4 is an error; the detail text carries the raw
                    // status number.
                    default:        // send error-message
                        if (!this.errorReported) {
                            this.errorReported = true;
                            // Status 21 is the only one mapped to ERROR_CODE_FOUND; every other
                            // known status uses ERROR_INVALID_SESSION.
                            if (serverResponse == (byte)2) {
                                this.controller.setError(
                                        LoadController.ERROR_INVALID_SESSION,
                                        "MSG: 400-3-2");
                            } else if (serverResponse == (byte)3) {
                                this.controller.setError(
                                        LoadController.ERROR_INVALID_SESSION,
                                        "MSG: 400-3-3");
                            } else if (serverResponse == (byte)10) {
                                this.controller.setError(
                                        LoadController.ERROR_INVALID_SESSION,
                                        "MSG: 400-3-10");
                            } else if (serverResponse == (byte)11) {
                                this.controller.setError(
                                        LoadController.ERROR_INVALID_SESSION,
                                        "MSG: 400-3-11");
                            } else if (serverResponse == (byte)20) {
                                this.controller.setError(
                                        LoadController.ERROR_INVALID_SESSION,
                                        "MSG: 400-3-20");
                            } else if (serverResponse == (byte)21) {
                                this.controller.setError(
                                        LoadController.ERROR_CODE_FOUND,
                                        "MSG: 302-3-21");
                            } else if (serverResponse == (byte)30) {
                                this.controller.setError(
                                        LoadController.ERROR_INVALID_SESSION,
                                        "MSG: 400-3-30");
                            } else if (serverResponse == (byte)31) {
                                this.controller.setError(
                                        LoadController.ERROR_INVALID_SESSION,
                                        "MSG: 400-3-31");
                            } else if (serverResponse == (byte)40) {
                                this.controller.setError(
                                        LoadController.ERROR_INVALID_SESSION,
                                        "MSG: 400-3-40");
                            } else if (serverResponse == (byte)41) {
                                this.controller.setError(
                                        LoadController.ERROR_INVALID_SESSION,
                                        "MSG: 400-3-41");
                            } else {
                                this.controller.setError(
                                        LoadController.ERROR_INVALID_SESSION,
                                        "MSG: 400-3");
                            }
                        }
                        break;
                }// end switch
            }
        } catch (OutOfMemoryError outOfMem) {
            if (!this.errorReported) {
                this.errorReported = true;
                this.controller.setError(
                        LoadController.ERROR_OUT_OF_MEMORY,
                        "MSG: 700-4");
            }
            // Returning from catch still runs the finally block, so the streams and the connection
            // get closed.
            return;
        } catch (SecurityException e) {
            if (!this.errorReported) {
                this.errorReported = true;
                this.controller.setError(
                        LoadController.ERROR_LOAD_NOT_AUTHORIZED,
                        "MSG: 501-5");
            }
            return;
        } catch (IOException e) {
            if (!this.errorReported) {
                this.errorReported = true;
                this.controller.setError(
                        LoadController.ERROR_CODE_NOT_OK,
                        "MSG: 500-6");
            }
            return;
        } catch (Exception e) {
            if (!this.errorReported) {
                this.errorReported = true;
                this.controller.setError(
                        LoadController.ERROR_CODE_NOT_OK,
                        "MSG: 500-7");
            }
            return;
        } finally {
            // clean up the connection
            try {
                if (outStream != null) outStream.close();
            } catch (Exception e) {}
            try {
                if (inStream != null) inStream.close();
            } catch (Exception e) {}
            try {
                if (connection != null) connection.close();
            } catch (Exception e) {
                // A close failure is reported only if nothing earlier was.
                if (!this.errorReported) {
                    this.errorReported = true;
                    this.controller.setError(
                            LoadController.ERROR_ALREADY_OPEN,
                            "MSG: 500-8");
                }
            }
            // report that loading has finished
            if (!this.errorReported && !this.stopRequested) {
                this.controller.setState(
                        LoadController.STATE_LOADING_FINISHED);
            }
        }// end finally
    }// end run

    /**
     * hands out the next loaded chunk and stores its type
     * in chunkType[0]
     *
     * @return the next chunk, or null if there is none or an error occurred
     */
    public final byte[] takeChunk(byte[] chunkType) {
        byte[] chunk = null;
        try {
            if (!this.stopRequested) {
                synchronized (this.lock) {
                    // Throws if no arrays exist yet or they were already dropped; the catch turns
                    // that into a one-time error and returns null.
                    if (this.chunkIndex < this.chunkTypes.length) {
                        chunkType[0] = this.chunkTypes[this.chunkIndex];
                        chunk = this.chunks[this.chunkIndex];
                        // The loader drops its reference so each buffer is handed out once and can
                        // be collected after use.
                        this.chunks[this.chunkIndex] = null;
                        this.chunkIndex++;
                    }
                    // When the last index is taken the arrays are dropped, so later calls reach
                    // the catch instead of returning null quietly.
                    if (this.chunkIndex == this.chunkTypes.length) {
                        if (!this.errorReported && !this.stopRequested)
                            this.controller.setState(
                                    LoadController.STATE_TAKE_FINISHED);
                        this.chunkTypes = null;
                        this.chunks = null;
                    }
                }
            }
        } catch (Exception e) {
            if (!this.errorReported) {
                this.errorReported = true;
                this.controller.setError(
                        LoadController.ERROR_ALREADY_OPEN,
                        "MSG: 500-20");
            }
            return null;
        }
        return chunk;
    }// end takeChunk
}// end TileLoader
