/*
 * Chooses what the dialog selects: a file to save, a file to load, or a folder in one of three
 * folder modes.
 */
package fileselector;

public enum FileSelectorMode {
        SAVE,
        LOAD,
        FOLDER_SAVE_DATA,
        FOLDER_SAVE_PDF,
        FOLDER_SAVE_IMG

}
