package com.zenvetec.mdscan;

/**
 * Receives an outcome: an id and path on success, or error text.
 */
public interface StatusListener {
    public void onComplete(String id, String path);
    public void onError(String error);
}
