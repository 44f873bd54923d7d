/*
 * Callback that receives the chosen path and whether it lies under one of the app's storage
 * directories.
 */
package fileselector;

public interface FileSelectionListener {
    void onFileSelected(String path, boolean isInStorage );
}
