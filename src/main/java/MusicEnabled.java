/*
 * Runs one HTTP GET at a time on a background thread and stores the body as text, bytes or both.
 * start waits for any running request, clears old results and launches run(). Callers poll isBusy
 * and hasFailed, then read the public responseText and responseBytes fields. cancel closes the
 * stream and connection and clears busy, and the cancelled flag, reset by start, keeps it from
 * acting twice per request. DownloadDb.binaryMode is read on the worker thread and chooses between
 * trimmed text and raw bytes.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;

public final class MusicEnabled implements Runnable {

    private HttpConnection connection = null;
    private InputStream input = null;
    private Thread worker = null;
    private String url;
    public String responseText;
    public byte[] responseBytes;
    private boolean busy = false;
    private boolean cancelled = false;
    private int responseCode;
    public boolean failed = false;

    public final boolean isBusy() {
        return this.busy;
    }

    public final boolean hasFailed() {
        return failed;
    }

    /**
     * Synchronized with the check-and-store in run, so a cancel cannot slip between opening and
     * recording the connection. The stream is closed before the connection.
     */
    public final synchronized void cancel() {
        if (!this.cancelled) {
            this.cancelled = true;

            if (this.connection != null) {
                if (this.input != null) {
                    try {
                        synchronized (this.connection) {
                            this.input.close();
                        }
                    } catch (Exception ex) {
                    }
                }

                if (this.connection != null) {
                    try {
                        synchronized (this.connection) {
                            this.connection.close();
                        }
                    } catch (Exception ex) {
                    }
                }
            }

            this.input = null;
            this.connection = null;
            this.busy = false;
            this.worker = null;

            System.gc();
        }
    }

    /**
     * The cancel inside does nothing if the request already finished. The results are cleared
     * either way.
     */
    public final void reset() {
        this.cancel();
        this.responseText = null;
        this.responseBytes = null;
    }

    public final void start(String baseUrl, String query) {
        System.gc();

        // Blocks the caller in 50 ms waits until any earlier request ends.
        while (busy) {
            try {
                synchronized (this) {
                    this.wait(50L);
                }
            } catch (Exception ex) {
            }
        }

        this.reset();
        this.busy = true;
        this.cancelled = false;
        // baseUrl and query are concatenated with no separator added.
        this.url = new StringBuffer().append(baseUrl).append(query).toString();
        failed = false;
        (this.worker = new Thread(this)).start();
    }


    public final void run() {
        // A null url is reported as a failure without opening anything.
        if (this.url == null) {
            this.cancel();
            failed = true;
            this.busy = false;
        } else {
            try {

                failed = false;
                if (this.cancelled) {
                    this.busy = false;
                } else {
                    // Mode 3 is Connector.READ_WRITE.
                    HttpConnection opened = (HttpConnection) Connector.open(this.url, 3);
                    synchronized (this) {
                        // A cancel that arrived while open() ran finds no connection to close, so
                        // the new one is closed here and never stored.
                        if (this.cancelled) {
                            try {
                                opened.close();
                            } catch (Exception ex) {
                            }
                            this.busy = false;
                            return;
                        }
                        this.connection = opened;
                    }
                    this.connection.setRequestMethod("GET");
                    this.connection.setRequestProperty("Connection", "close");

                    this.responseCode = this.connection.getResponseCode();
                    this.connection.getResponseMessage();
                    this.connection.getDate();
                    // On any status other than 200, the transfer fails and responseText stays
                    // null, as reset left it.
                    if (this.responseCode != 200) {
                        this.cancel();
                        this.failed = true;
                        this.busy = false;
                    } else if (this.cancelled) {
                        this.busy = false;
                    } else {
                        synchronized (this.connection) {
                            this.input = this.connection.openInputStream();
                        }

                        Thread.yield();

                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        int readCount;

                        // getLength returns -1 when the length is unknown. Then, or in text mode,
                        // the body is gathered in the stream buffer. Otherwise the exact size is
                        // preallocated.
                        if (DownloadDb.binaryMode && (readCount = (int) ((ContentConnection) this.connection).getLength()) > 0) {
                            this.responseBytes = new byte[readCount];
                        }

                        byte[] chunk = new byte[16];
                        readCount = 0;
                        int offset = 0;

                        while (readCount != -1) {
                            if (this.cancelled) {
                                this.busy = false;
                                return;
                            }

                            int pos;

                            // The chunk is zeroed before every read, so the bytes beyond a short
                            // read are zero.
                            for (pos = 0; pos < 16; ++pos) {
                                chunk[pos] = 0;
                            }

                            readCount = this.input.read(chunk, 0, 16);

                            if (readCount == -1) {
                                break;
                            }

                            // text mode drops trailing zero bytes of each chunk
                            if (!DownloadDb.binaryMode) {
                                // Text mode cuts trailing zero bytes. A 5-byte read writes 5
                                // bytes, but real zero bytes at the end of a chunk are dropped
                                // too, and an all-zero chunk leaves pos at -1 and writes nothing.
                                for (pos = 15; pos >= 0 && chunk[pos] == 0; --pos) {
                                    ;
                                }
                            }

                            if (!DownloadDb.binaryMode) {
                                readCount = pos + 1;
                            }

                            if (!DownloadDb.binaryMode) {
                                output.write(chunk, 0, readCount);
                            } else if (this.responseBytes == null) {
                                output.write(chunk, 0, readCount);
                            } else if (readCount > 0 && offset + readCount <= this.responseBytes.length) {
                                System.arraycopy(chunk, 0, this.responseBytes, offset, readCount);
                                offset += readCount;
                            }
                        }

                        // Text mode also keeps the same content as bytes.
                        if (!DownloadDb.binaryMode) {
                            this.responseText = output.toString();
                            this.responseBytes = output.toByteArray();
                        } else if (this.responseBytes == null) {
                            this.responseBytes = output.toByteArray();
                        }
                    }
                }
            } catch (Exception ex) {
                // Any I/O or cast error marks the request failed.
                failed = true;
                this.busy = false;
            } finally {
                // Always closes the connection and clears busy. After a normal read, busy only
                // becomes false here.
                this.cancel();
            }
        }
    }

    private MusicEnabled() {
    }

    public MusicEnabled(byte marker) {
        this();
    }
}
