package com.zenvetec.mdscanlite;

import java.io.InputStream;

/**
 * Callback for stream operations.
 */
public interface StreamCallback {
    /**
     * Called with the stream to read from.
     *
     * @param inputStream the input stream
     */
    void onStreamReady(InputStream inputStream);
}
