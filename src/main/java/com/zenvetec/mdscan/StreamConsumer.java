/*
 * Callback interface that receives an InputStream to process.
 */
package com.zenvetec.mdscan;

import java.io.InputStream;

public interface StreamConsumer {
    void consume(InputStream inputStream);
}
