/*
 * Wraps a Drive client to find or create folders, upload files with an optional public read
 * permission, and look up, rename, delete or stream files. The private methods make blocking Drive
 * calls. Each public ...Async method submits one of them through Tasks.call to this instance's
 * single-thread executor. Calls therefore run one at a time in submission order, and an
 * IOException becomes a failed Task. A null parent folder means the Drive root when creating.
 */
package com.zenvetec.mdscan;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveService {
    /**
     * One background thread per instance, so queued Drive requests from this service never
     * overlap.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Drive drive;

    /**
     * The MIME type Drive uses for folders. It is used both when creating folders and to filter
     * folder searches.
     */
    public static String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    public DriveService(Drive driveInput) {
        drive = driveInput;
    }

    // Escapes a value placed inside single quotes of a Drive query.
    private static String escapeQuery(String value) {
        // Backslashes are doubled before quotes are escaped; in the other order, the backslash
        // added for each quote would be doubled too. Example: it's becomes it\'s. A null value
        // passes through and is then concatenated into the query as the text null.
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Lists the non-trashed children of the folder and compares ids exactly. Only the single
     * returned result page is scanned, because no page token is followed. A null fileId throws
     * NullPointerException on the first listed file.
     */
    private Boolean findFileInFolder(String folder, String fileId) throws IOException {

        FileList result;
        result = drive.files().list().setQ("trashed=false and '" + escapeQuery(folder) + "' in parents").setSpaces("drive").execute();

        for(File file : result.getFiles()){

            if (fileId.compareTo(file.getId())==0)
                return true;

        }


        return false;
    }

    /**
     * A null parentId places the folder at the Drive root. Only the new id is copied into the
     * returned DriveFile. A null create response is turned into an IOException, so callers get
     * either an object or a failure.
     */
    private DriveFile createFolder(String parentId, String name) throws IOException{
        DriveFile gFile = new DriveFile();

        List<String> folderList = null;
        if(parentId == null){
            folderList = Collections.singletonList("root");
        }else {
            folderList = Collections.singletonList(parentId);
        }

        File metadata = new File()
                .setParents(folderList) // move to directory
                .setMimeType(FOLDER_MIME_TYPE)
                .setName(name);

        File googleFile = drive.files().create(metadata).execute();
        if (googleFile == null) {
            throw new IOException("Null result when requesting file creation.");
        }
        gFile.setId(googleFile.getId());

        return gFile;
    }

    /**
     * Deletes every non-trashed file with exactly this name in the parent, except the one whose id
     * equals keptFileId. If keptFileId is null, every match is deleted. Returns null only to
     * satisfy the Void type Tasks.call expects.
     */
    private Void deleteFilesNamed(String parent, String fileName, String keptFileId) throws IOException{
        FileList result;
        result = drive.files().list().setQ("name = '"+ escapeQuery(fileName) + "'  and trashed=false and '" + escapeQuery(parent) + "' in parents").setSpaces("drive").execute();

        for(File file : result.getFiles()){
            if (!file.getId().equals(keptFileId))
                drive.files().delete(file.getId()).execute();
        }

        return null;
    }


    private Void deleteFile(String file) throws IOException{
        drive.files().delete(file).execute();

        return null;
    }


    /**
     * Returns the id of the first match in the list response, or null when there is none. When
     * names are duplicated, which id comes first depends on Drive's ordering.
     */
    private String findFileId(String parent, String fileName) throws IOException {
        FileList result;
        result = drive.files().list().setQ("name = '"+ escapeQuery(fileName) + "'  and trashed=false and '" + escapeQuery(parent) + "' in parents").setSpaces("drive").execute();

        if(result.getFiles().size()>0) {
            File file = result.getFiles().get(0);
            return file.getId();
        }

        return null;
    }

    private DriveFile getFileInfo(String fileId) throws IOException{
        // The explicit field list is what requests webViewLink; the uploader calls this right
        // after uploading to obtain the link it shares.
        File googleFile = drive.files().get(fileId).setFields("id, name, webViewLink, webContentLink").execute();

        if(googleFile != null){
            DriveFile gFile = new DriveFile();
            gFile.setId(googleFile.getId());
            gFile.setName(googleFile.getName());
            gFile.setWebViewLink(googleFile.getWebViewLink());
            return gFile;
        }

        return null;
    }

    /**
     * Returns the raw content stream of the file; the caller must close it.
     */
    private InputStream openFileStream(String fileId) throws IOException{
        drive.files().get(fileId).execute().getName();
        return drive.files().get(fileId).executeMediaAsInputStream();
    }

    /**
     * Sends only a name and MIME type as metadata, so the stored content is left as it is.
     */
    private String updateFile(String name, String mimeType, String fileId) throws IOException {
        File fileMetadata = new File();
        fileMetadata.setName(name);
        fileMetadata.setMimeType(mimeType);
        File file = drive.files().update(fileId, fileMetadata).execute();
        return file.getId();
    }

    /**
     * Searches the whole drive, not one parent, for a non-trashed folder with exactly this name.
     * Returns the first match or null. If two folders share the name, either one may be chosen.
     */
    private DriveFile findFolderInfo(String folder) throws IOException {
        FileList result = drive.files().list().setQ("mimeType = '" + FOLDER_MIME_TYPE + "' and name = '" + escapeQuery(folder) + "'  and trashed=false").setSpaces("drive").execute();

        DriveFile folderInfo = null;

        if(result.getFiles().size() > 0) {
            folderInfo = new DriveFile();
            folderInfo.setId(result.getFiles().get(0).getId());
            folderInfo.setName(result.getFiles().get(0).getName());
        }

        return folderInfo;
    }

    public Task<String> updateFileAsync(String fileId, String mimeType, String path){
        // Arguments are reordered into updateFile(name, mimeType, fileId), so the path argument
        // becomes the file's new name.
        return Tasks.call(executor, () -> updateFile(path, mimeType, fileId));
    }

    public Task<DriveFile> findFolderAsync(String folder){
        return Tasks.call(executor, () -> findFolderInfo(folder));
    }

    /**
     * Creates the file under the given folder, or under root when folder is null. It is named
     * after the local file's last path segment and filled from its content. When shared is true,
     * an anyone/reader permission is added, so anyone with the link can read it. If that
     * permission call fails, the task fails even though the file was already created.
     */
    public Task<DriveFile> uploadFileAsync(java.io.File localFile, String mimeType, String folder, boolean shared){
        return Tasks.call(executor, new Callable<DriveFile>() {
            @Override
            public DriveFile call() throws IOException {


                List<String> folderList = null;
                if(folder == null){
                    folderList = Collections.singletonList("root");
                }else {
                    folderList = Collections.singletonList(folder);
                }

                File metadata = new File()
                        .setParents(folderList) // move to directory
                        .setMimeType(mimeType)
                        .setName(localFile.getName());

                FileContent content = new FileContent(mimeType, localFile);

                File googleFile = drive.files().create(metadata, content).execute();

                if(shared){
                    Permission newPermission = new Permission();
                    newPermission.setRole("reader");
                    newPermission.setType("anyone");
                    drive.permissions().create(googleFile.getId(), newPermission).execute();
                }

                // Keep only the attributes we need.
                DriveFile gFile = new DriveFile();
                gFile.setId(googleFile.getId());
                gFile.setName(googleFile.getName());
                gFile.setWebViewLink(googleFile.getWebViewLink());
                return gFile;
            }
        });
    }

    public Task<Boolean> hasFileInFolderAsync(String fileId, String folder){
        // The public order (fileId, folder) is swapped to match findFileInFolder(folder, fileId).
        return Tasks.call(executor, () -> findFileInFolder(folder, fileId));
    }

    public Task<DriveFile> createFolderAsync(String name, String folder){
        return Tasks.call(executor, () -> createFolder(folder, name));
    }

    public Task<Void> deleteFilesNamedAsync(String name, String folder, String keptFileId){
        // Argument order differs from the private method: name comes first here but second in
        // deleteFilesNamed.
        return Tasks.call(executor, () -> deleteFilesNamed(folder, name, keptFileId));
    }

    public Task<Void> deleteFileAsync(String file){
        return Tasks.call(executor, () -> deleteFile(file));
    }

    public Task<String> findFileIdAsync(String name, String folder) {
        return Tasks.call(executor, () -> findFileId(folder, name));
    }

    public Task<DriveFile> getFileInfoAsync(String fileId){ return Tasks.call(executor, () -> getFileInfo(fileId));}

    public Task<InputStream> openFileStreamAsync(String fileId){ return Tasks.call(executor, () -> openFileStream(fileId));}
}
