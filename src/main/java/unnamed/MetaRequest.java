/*
 * Sends one binary HTTP POST per startRequest on a new thread and times it against the start time
 * kept in the view. requestType selects the endpoint, the leading body byte and how many response
 * bytes are read. For types 1 to 3 the elapsed milliseconds go into one of the view's latency
 * fields, or -1 if any exception occurs. The start time is written on the caller's thread before
 * the worker starts and is read on the worker.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class MetaRequest implements Runnable {
    /**
     * Set by the caller to the same view; view holds the timing fields, while listener is what the
     * host is asked to refresh.
     */
    private MapView listener;
    private int requestType;
    private final MapView view;

    public MetaRequest(MapView view, MapView listener) {
        this.view = view;
        this.listener = listener;
    }

    public final void setRequestType(int type) {
        this.requestType = type;
    }

    /**
     * Each call starts a new thread, and any overlapping requests share the view's single start
     * time.
     */
    public final void startRequest() {
        MapView.setMapTime(this.view, System.currentTimeMillis());
        Thread thread;
        (thread = new Thread(this)).start();
    }

    public final void run() {
        HttpConnection connection = null;
        DataInputStream input = null;

        try {
            try {
                // Any type outside 0 to 4 leaves connection null, so the next call throws and the
                // catch block runs.
                if(this.requestType == 0) {
                    connection = (HttpConnection)Connector.open("http://mapserver.example/MobileMapServer/MobileMapServer");
                } else if(this.requestType == 1) {
                    connection = (HttpConnection)Connector.open("http://mapserver.example/MetaServer/MetaServlet");
                } else if(this.requestType == 2) {
                    connection = (HttpConnection)Connector.open("http://mapserver.example/MetaServer/MetaServlet");
                } else if(this.requestType == 3) {
                    connection = (HttpConnection)Connector.open("http://mapserver.example/MetaServer/MetaServlet");
                } else if(this.requestType == 4) {
                    connection = (HttpConnection)Connector.open("http://mapserver.example/MetaServer/MetaServlet");
                }

                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                connection.setRequestProperty("Accept", "application/octet-stream");
                connection.setRequestProperty("Cache-Control", "no-transform");
                connection.setRequestProperty("Connection", "Keep-Alive");
                DataOutputStream output = connection.openDataOutputStream();
                // Only types 0 to 2 get a leading byte; types 3 and 4 begin directly with the
                // fixed body.
                if(this.requestType == 0) {
                    output.writeByte(28);
                } else if(this.requestType == 1) {
                    output.writeByte(30);
                } else if(this.requestType == 2) {
                    output.writeByte(28);
                }

                // A fixed body follows, ending with the 4-byte client id.
                output.writeByte(2);
                output.writeByte(2);
                output.writeByte(2);
                output.writeByte(26);
                output.writeInt(Clock.getClientId());
                output.flush();
                output.close();
                connection.getResponseCode();
                DataInputStream input1 = connection.openDataInputStream();
                // Kept in the outer variable so the finally block can close it.
                input = input1;
                // Response contents are discarded, as only their arrival is timed; type 2 reads
                // one byte, the other types five.
                input1.readByte();
                if(this.requestType != 2) {
                    input1.readByte();
                    input1.readByte();
                    input1.readShort();
                }

                // Example: a start time of 1000 and a read finishing at 1350 stores 350 ms; types
                // 0 and 4 compute nothing that is kept.
                if(this.requestType == 0) {
                    System.currentTimeMillis();
                    MapView.getMapTime(this.view);
                } else if(this.requestType == 1) {
                    MapView.setMapLatency(this.view, System.currentTimeMillis() - MapView.getMapTime(this.view));
                } else if(this.requestType == 2) {
                    MapView.setMetaServerLatency(this.view, System.currentTimeMillis() - MapView.getMapTime(this.view));
                } else if(this.requestType == 3) {
                    MapView.setMetaLatency(this.view, System.currentTimeMillis() - MapView.getMapTime(this.view));
                } else if(this.requestType == 4) {
                    System.currentTimeMillis();
                    MapView.getMapTime(this.view);
                }
            } catch (Exception e) {
                // a failed measurement is shown as -1
                if(this.requestType == 1) {
                    // Types 0 and 4 keep no value, so a failure leaves the view unchanged for
                    // them.
                    MapView.setMapLatency(this.view, -1L);
                } else if(this.requestType == 2) {
                    MapView.setMetaServerLatency(this.view, -1L);
                } else if(this.requestType == 3) {
                    MapView.setMetaLatency(this.view, -1L);
                }
            }
        } finally {
            try {
                // Closes the input before the connection, then asks the host to refresh the
                // listener after each attempt, whether it succeeded or failed.
                if(input != null) {
                    input.close();
                }

                if(connection != null) {
                    connection.close();
                }

                MapView.getHost(this.view).queueRefresh(this.listener);
            } catch (IOException e) {
            }

        }

    }
}
