/*
 * Keeps a per-document record of cloud upload state and export file naming, stored as one
 * serialized map keyed by the value the document's getModified returns. The static getters look
 * the document up in a lazily loaded singleton and return "" or 0 when there is no entry or the
 * field is null, so callers never receive null. The setters and the getOrCreate methods add an
 * entry if one is missing, change it, then rewrite the whole map to .pdfsmap.dat in the projects
 * directory. Because the key is that modified value, a document whose value changes no longer
 * finds its earlier entry.
 */
package com.zenvetec.mdscan;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;

/**
 * Being a HashMap subclass, the whole object is written with Java serialization, so every
 * PdfExportInfo stored in it must be Serializable or saveMap fails and only prints the error.
 */
public class DriveHelper extends HashMap<Long,PdfExportInfo>
{
	/**
	 * Set on the first getInstance call and then shared by every static method, so changes made
	 * through the returned map reach disk only when saveMap next runs.
	 */
	private static DriveHelper instance = null;

    /**
     * The Drive id is held in the entry's baseName field; a document with no entry, or an entry
     * with no id, yields "".
     */
    public static String getDriveFileId( Context context, ScanDocument scanItem )
    {
        Long key = scanItem.getModified();
        PdfExportInfo info = getInstance(context).get(key);
        if (info == null) return "";
        return info.baseName != null ? info.baseName : "";
    }

    /**
     * Returns the millisecond stamp set by setDriveFileId, or 0 when the document has no entry.
     */
    public static long getDriveFileTime( Context context, ScanDocument scanItem )
    {
        Long key = scanItem.getModified();
        PdfExportInfo info = getInstance(context).get(key);
        if (info == null) return 0L;
        return info.fileTime;
    }

    /**
     * The Dropbox id and its time are kept in the entry's imageName and imageTime fields.
     */
    public static String getDropboxFileId( Context context, ScanDocument scanItem )
    {
        Long key = scanItem.getModified();
        PdfExportInfo info = getInstance(context).get(key);
        if (info == null) return "";
        return info.imageName != null ? info.imageName : "";
    }

    public static long getDropboxFileTime( Context context, ScanDocument scanItem )
    {
        Long key = scanItem.getModified();
        PdfExportInfo info = getInstance(context).get(key);
        if (info == null) return 0L;
        return info.imageTime;
    }

    /**
     * The OneDrive id and its time live in the ocrName and ocrTime fields; OneDriveRenameTask
     * reads this id to find the item it renames.
     */
    public static String getOneDriveItemId( Context context, ScanDocument scanItem )
    {
        Long key = scanItem.getModified();
        PdfExportInfo info = getInstance(context).get(key);
        if (info == null) return "";
        return info.ocrName != null ? info.ocrName : "";
    }

    public static long getOneDriveItemTime( Context context, ScanDocument scanItem )
    {
        Long key = scanItem.getModified();
        PdfExportInfo info = getInstance(context).get(key);
        if (info == null) return 0L;
        return info.ocrTime;
    }

	/**
	 * Gets the file name for scanItem. A new entry
	 * will be created if none has been created yet.
	 */
	public static String getOrCreateFileName( Context context, ScanDocument scanItem )
	{
		Long key = scanItem.getModified();
		PdfExportInfo info = getInstance(context).get(key);
		if( info == null ) {
			info = new PdfExportInfo();
		    // The path is derived before the new entry is put and saved, so the entry reaches disk
		    // right after the first lookup and later calls take the else branch with the same
		    // stored info.
		    String path = info.getFilePath(context, scanItem);
			DriveHelper.getInstance(context).put(key, info);
		    DriveHelper.saveMap(context);
		    return path;
		} else {
		    return info.getFilePath(context, scanItem);
		}
	}	
	
	/**
	 * Same create-then-save pattern as getOrCreateFileName, but it asks the entry for a document
	 * Uri.
	 */
	public static Uri getOrCreateUri( Context context, ScanDocument scanItem )
	{
		Long key = scanItem.getModified();
		PdfExportInfo info = getInstance(context).get(key);
		if( info == null ) {
			info = new PdfExportInfo();
		    Uri path = info.getDocumentUri(context, scanItem);
			getInstance(context).put(key, info);
		    DriveHelper.saveMap(context);
		    return path;
		} else {
		    return info.getDocumentUri(context, scanItem);
		}
	}

	/**
	 * The WebDAV etag is held in textName; its textTime stamp has no getter here.
	 */
	public static String getWebDavEtag( Context context, ScanDocument scanItem )
	{
		Long key = scanItem.getModified();
		PdfExportInfo info = getInstance(context).get(key);
		if( info == null ) return "";
		return info.textName != null ? info.textName : "";
	}	

	/**
	 * The Yandex label and its time use the thumbName and thumbTime fields.
	 */
	public static String getYandexLabel( Context context, ScanDocument scanItem )
	{
		Long key = scanItem.getModified();
		PdfExportInfo info = getInstance(context).get(key);
		if( info == null ) return "";
		return info.thumbName != null ? info.thumbName : "";
	}	

	public static long getYandexLabelTime( Context context, ScanDocument scanItem )
	{
		Long key = scanItem.getModified();
		PdfExportInfo info = getInstance(context).get(key);
		if( info == null ) return 0L;
		return info.thumbTime;
	}
	
	/**
	 * Only the first call reads from disk, using that call's context to find the projects
	 * directory; later calls return the cached map whatever context they pass.
	 */
	public static DriveHelper getInstance(Context context)
	{
		if( instance == null )
		{
			instance = loadMap(context);
		}
		return instance;
	}

	private static DriveHelper loadMap(Context context)
	{
		File fd = new File(AppEnvironment.getProjectsDir(context)+"/.pdfsmap.dat");
		// A missing file means nothing has been recorded yet, so an empty map is started instead
		// of reporting an error.
		if (!fd.exists() ) return new DriveHelper();
		try (FileInputStream fis = new FileInputStream(fd);
			ObjectInputStream ois = new ObjectInputStream(fis)) {
			// Any failure here, including a failed cast, falls through to a new empty map, and the
			// next saveMap then overwrites the old file.
			DriveHelper m = (DriveHelper)ois.readObject();
			return m;
		} catch( Exception e ) {
			e.printStackTrace();
		}
		return new DriveHelper();
	}
	
	/**
	 * Does nothing for a document without an entry; otherwise the entry is updated for the
	 * document's current state and the map is saved.
	 */
	public static void updateEntry(Context context, ScanDocument scanItem)
	{
		Long key = scanItem.getModified();
		PdfExportInfo info = getInstance(context).get(key);
		if( info == null ) return;
		info.renameDocument(context, scanItem);
		DriveHelper.saveMap(context);
	}
	
	public static void saveMap(Context context)
	{
		File fd = new File(AppEnvironment.getProjectsDir(context)+"/.pdfsmap.dat");
		// FileOutputStream truncates the file, so each save replaces the whole map; on failure the
		// error is only printed and the in-memory map keeps the change.
		try (OutputStream outStream = new FileOutputStream(fd);
			ObjectOutputStream objWriter = new ObjectOutputStream(outStream)) {
			objWriter.writeObject(getInstance(context));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void setDriveFileId( Context context, ScanDocument scanItem, String fileId )
	{
		Long key = scanItem.getModified();
		PdfExportInfo info = getInstance(context).get(key);
		if( info == null ) info = new PdfExportInfo();
		info.baseName = fileId;
		// Stamps the current time in milliseconds since the epoch, which getDriveFileTime later
		// returns.
		info.fileTime = new Date().getTime();
		// The put matters for a newly created entry; for an existing one it stores the same
		// reference again.
		DriveHelper.getInstance(context).put( key, info );
		DriveHelper.saveMap(context);
	}

	public static void setDropboxFileId( Context context, ScanDocument scanItem, String fileId )
	{
		Long key = scanItem.getModified();
		PdfExportInfo info = getInstance(context).get(key);
		if( info == null ) info = new PdfExportInfo();
		info.imageName = fileId;
		info.imageTime = new Date().getTime();
		DriveHelper.getInstance(context).put( key, info );
		DriveHelper.saveMap(context);
	}

	public static void setOneDriveItemId( Context context, ScanDocument scanItem, String itemId )
	{
		Long key = scanItem.getModified();
		PdfExportInfo info = getInstance(context).get(key);
		if( info == null ) info = new PdfExportInfo();
		info.ocrName = itemId;
		info.ocrTime = new Date().getTime();
		DriveHelper.getInstance(context).put( key, info );
		DriveHelper.saveMap(context);
	}

	public static void setWebDavEtag( Context context, ScanDocument scanItem, String etag )
	{
		Long key = scanItem.getModified();
		PdfExportInfo info = getInstance(context).get(key);
		if( info == null ) info = new PdfExportInfo();
		info.textName = etag;
		// Same pattern as setDriveFileId, writing the textName and textTime fields instead.
		info.textTime = new Date().getTime();
		DriveHelper.getInstance(context).put( key, info );
		DriveHelper.saveMap(context);
	}

	public static void setYandexLabel( Context context, ScanDocument scanItem, String label )
	{
		Long key = scanItem.getModified();
		PdfExportInfo info = getInstance(context).get(key);
		if( info == null ) info = new PdfExportInfo();
		info.thumbName = label;
		info.thumbTime = new Date().getTime();
		DriveHelper.getInstance(context).put( key, info );
		DriveHelper.saveMap(context);
	}
}
