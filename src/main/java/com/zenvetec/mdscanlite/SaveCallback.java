package com.zenvetec.mdscanlite;

/**
 * Callback interface for async save operations.
 */
public interface SaveCallback  {
    /**
     * Called on the handler's thread once the run completes.
     */
    void onSuccess();
    /**
     * Called after the user cancels a multi-page run.
     */
    void onCancelled();
}
