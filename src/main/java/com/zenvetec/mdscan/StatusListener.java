package com.zenvetec.mdscan;

/**
 * Receives the folder or the document (folder id and document id) chosen in a folder list.
 */
public interface StatusListener {
    public void onDocumentSelected(String folderId, String docId);
    public void onFolderSelected(String folderId);
}
