package com.zenvetec.mdscan;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.Serializable;

/**
 * Where one document was exported (DriveHelper keeps one per document, in .pdfsmap.dat): the
 * autosaved PDF on the device, and the ids and times of its uploads.
 */
public class PdfExportInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Google Drive file id and upload time. */
    public String baseName;
    public long fileTime;
    /** Dropbox file id and upload time. */
    public String imageName;
    public long imageTime;
    /** OneDrive item id and upload time. */
    public String ocrName;
    public long ocrTime;
    /** WebDAV etag and upload time. */
    public String textName;
    public long textTime;
    /** Yandex Disk label and upload time. */
    public String thumbName;
    public long thumbTime;

    /** The autosaved PDF on the device: a file path, or a document Uri in the picked folder. */
    private String filePath;
    private String documentUri;

    /** The PDF's path in the PDFs folder, named after the title when first asked for. */
    public String getFilePath(Context context, ScanDocument document) {
        if (filePath == null) {
            String dir = AppEnvironment.getPdfsDir(context);
            filePath = dir + "/" + AppUtils.uniqueFileName(dir, document.getSafeTitle(), ".pdf") + ".pdf";
        }
        return filePath;
    }

    /**
     * The PDF's Uri in the folder the user picked for autosave (SettingsPrefs.getPdfsUri); the
     * document is created there when first asked for, or when it was deleted meanwhile.
     */
    public Uri getDocumentUri(Context context, ScanDocument document) {
        Uri tree = SettingsPrefs.getPdfsUri(context);
        if (!"content".equals(tree.getScheme())) {
            File dir = new File(tree.getPath());
            dir.mkdirs();
            if (filePath == null)
                filePath = new File(dir, AppUtils.uniqueFileName(dir.getPath(), document.getSafeTitle(), ".pdf") + ".pdf").getPath();
            return Uri.fromFile(new File(filePath));
        }
        if (documentUri != null) {
            DocumentFile existing = DocumentFile.fromSingleUri(context, Uri.parse(documentUri));
            if (existing != null && existing.exists())
                return Uri.parse(documentUri);
        }
        try {
            Uri parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
            Uri created = DocumentsContract.createDocument(context.getContentResolver(), parent,
                    "application/pdf", document.getSafeTitle() + ".pdf");
            if (created != null) {
                documentUri = created.toString();
                return created;
            }
        } catch (Exception e) {
            documentUri = null;
        }
        // The picked folder can't be written (access lost): the PDF goes to the PDFs folder.
        return Uri.fromFile(new File(getFilePath(context, document)));
    }

    /** Renames the autosaved PDF after the document's (new) title. */
    public void renameDocument(Context context, ScanDocument document) {
        String title = document.getSafeTitle();
        if (filePath != null && !new File(filePath).getName().equals(title + ".pdf")) {
            File old = new File(filePath);
            String dir = old.getParent();
            File renamed = new File(dir, AppUtils.uniqueFileName(dir, title, ".pdf") + ".pdf");
            if (!old.exists() || old.renameTo(renamed))
                filePath = renamed.getPath();
        }
        if (documentUri != null) {
            try {
                Uri renamed = DocumentsContract.renameDocument(context.getContentResolver(),
                        Uri.parse(documentUri), title + ".pdf");
                if (renamed != null)
                    documentUri = renamed.toString();
            } catch (Exception e) {
                documentUri = null;
            }
        }
    }
}
