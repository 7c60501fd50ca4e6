package unnamed;

////////////////////////////////////////////////////////////////////////////////
// CLASS LoadController
////////////////////////////////////////////////////////////////////////////////

public final class LoadController
{
    // state constants for the Loader
    public static final int STATE_IDLE                  = 1;
    public static final int STATE_BUSY                  = 2;
    public static final int STATE_LOADING_FINISHED      = 3;
    public static final int STATE_TAKE_FINISHED         = 4;
    public static final int STATE_ERROR                 = 5;

    // error codes
    // NOTE: 500: client / connection error
    //       501: cancel due to security settings
    //       600: client application error
    //       700: cancel due to out of memory
    //       400: server error
    public static final int ERROR_CODE_NOT_OK           = 500;
    public static final int ERROR_ALREADY_OPEN          = 500;
    public static final int ERROR_LOAD_NOT_AUTHORIZED   = 501;
    public static final int ERROR_CLIENT_APPLICATION    = 600;
    public static final int ERROR_OUT_OF_MEMORY         = 700;
    public static final int ERROR_INVALID_SESSION       = 400;
    public static final int ERROR_INTERNAL_SERVER       = 400;
    public static final int ERROR_INTERNAL_SERVER_DB    = 401;
    public static final int ERROR_EXTERNAL_SERVER       = 300;
    public static final int ERROR_EXTERNAL_NS           = 301;
    public static final int ERROR_CODE_FOUND            = 302;


    private int state;
    private MainController sink;
    private TileLoader fetcher;

    private int errorCode;
    private String errorMessage;
    private String errorDetail;

    /**
     * Guards state, errorCode, errorMessage and errorDetail. The worker thread reports through
     * setError and setState while the caller polls getState and getErrorInfo.
     */
    private Object lock = new Object();

    public LoadController (MainController sink)
    {
        super();

        this.state = STATE_IDLE;
        this.sink = sink;
    }

    public final int getState ()
    {
        synchronized (this.lock)
        {
            return this.state;
        }
    }

    public final void setState (int __state)
    {
        synchronized (this.lock)
        {
            // A finished load is dropped once an error has been recorded, so getState keeps
            // showing ERROR. For example, setError(500) followed by setState(LOADING_FINISHED)
            // leaves the state at ERROR.
            if (__state == STATE_LOADING_FINISHED)
            {
                if (this.state != STATE_ERROR)
                {
                    this.state = __state;
                }
            }
            else if (__state == STATE_TAKE_FINISHED)
            {
                // taking may only finish after loading has finished
                if (this.state == STATE_LOADING_FINISHED)
                {
                    this.state = __state;
                }
            }
            else
            {
                this.state = __state;
            }
        }
    }

    /**
     * Returns to IDLE from any state, ERROR included, but leaves the error fields and the fetcher
     * as they are.
     */
    public final void reset () {
        synchronized (this.lock) {
            this.state = STATE_IDLE;
        }
    }

    public final void startFetch (byte[] request, String url)
    {
        synchronized (this.lock)
        {
            // BUSY is set before the worker thread starts, so any setError or setState call from
            // that thread lands after it and is not overwritten.
            this.state = STATE_BUSY;
        }

        // Each call builds a fresh TileLoader, and takeChunk, cancel and fail then act on this
        // latest one.
        this.fetcher = new TileLoader(this);
        this.fetcher.requestBody = request;
        this.fetcher.serverUrl = url;
        this.fetcher.start();
    }

    public final byte[] takeChunk (byte[] chunkType)
    {
        byte[] result = null;

        // Before any startFetch there is no loader and null is returned. Otherwise chunkType must
        // hold at least one element to receive the chunk's type, and taking the last chunk moves
        // the state to TAKE_FINISHED.
        if (this.fetcher != null)
        {
            result = this.fetcher.takeChunk(chunkType);
        }

        return result;
    }

    public final void cancel ()
    {
        synchronized (this.lock)
        {
            this.fetcher.stop();
            this.state = STATE_IDLE;
        }
    }

    public final void fail (int errorCode, String errorDetail)
    {
        synchronized (this.lock)
        {
            this.fetcher.stop();
            this.setError(ERROR_CODE_NOT_OK, errorDetail);
        }
    }

    /**
     * Each code picks a fixed message, and the raw code is stored as given. For example,
     * setError(999, d) sets "Unknown error." while getErrorInfo still returns 999.
     */
    public final void setError (int errorCode, String errorDetail) {
        synchronized (this.lock) {
            this.state = STATE_ERROR;
            switch (errorCode) {
                case ERROR_CODE_NOT_OK            :
                    this.errorMessage =
                            "Communication with the server failed! This could be temporary, please try again later.";
                    break;
                case ERROR_CODE_FOUND               :
                    this.errorMessage =
                            "Communication with the OpenStreetMap server failed! This could be temporary, please try again later.";
                    break;
                case ERROR_LOAD_NOT_AUTHORIZED   :
                    this.errorMessage =
                            "You did not allow application to connection to the server! Switching to offline mode.";
                    break;
                case ERROR_CLIENT_APPLICATION    :
                    this.errorMessage =
                            "Client application error.";
                    break;
                case ERROR_OUT_OF_MEMORY           :
                    this.errorMessage =
                            "Out of memory.";
                    break;
                // This label also matches ERROR_INVALID_SESSION, which TileLoader reports for most
                // server status bytes, so those errors show "Internal server error."
                case ERROR_INTERNAL_SERVER        :
                    this.errorMessage =
                            "Internal server error.";
                    break;
                case ERROR_EXTERNAL_SERVER         :
                    this.errorMessage =
                            "External server error.";
                    break;
                case ERROR_INTERNAL_SERVER_DB       :
                    this.errorMessage =
                            "Internal server database error.";
                    break;
                case ERROR_EXTERNAL_NS :
                    this.errorMessage =
                            "External server connection error.";
                    break;
                default                     :
                    this.errorMessage = "Unknown error.";
                    break;
            }
            this.errorCode = errorCode;
            this.errorDetail = errorDetail;
        }
    }

    /**
     * errorInfo needs at least two slots: [0] receives the message and [1] the detail. Copying
     * under the lock keeps the code, message and detail from the same setError call.
     */
    public final int getErrorInfo(String[] errorInfo) {
        int code;
        synchronized (this.lock) {
            code = this.errorCode;
            errorInfo[0] = this.errorMessage;
            errorInfo[1] = this.errorDetail;
        }

        return code;
    }

    /**
     * Called from the worker thread while TileLoader holds its own lock; no LoadController lock is
     * taken here. The index counts up from 0 over the count tiles of one response, so three tiles
     * arrive as (0,3), (1,3) and (2,3).
     */
    public final void writeChunk(byte[] buffer, int index,
                                 int count) {
        this.sink.storeTile(buffer, index, count);
    }
}// end CLASS LoadController
