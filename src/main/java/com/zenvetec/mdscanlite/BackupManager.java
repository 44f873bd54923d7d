/*
 * Holds the shared state and file routines for backing up and restoring projects. startBackup and
 * startRestore reset the cancel flag, show a progress dialog and start a worker thread. The backup
 * worker zips the root folder, writing each file plus an eight-byte modification-time entry, while
 * the UI handler reads filesDone and totalFiles for the percentage. The restore worker unzips an
 * archive and, for each project, uses the stored time to keep, replace or add it. Every field is
 * static, so two runs at once would share the same counters, dialog and flag.
 */
package com.zenvetec.mdscanlite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class BackupManager {
	/**
	 * Files written so far; the handler divides this by totalFiles, counted beforehand, to get a
	 * percent.
	 */
	static int filesDone;
	static int totalFiles;
	/**
	 * zipDirectory counts files and addToZip posts progress only while this is non-null.
	 */
	static ProgressDialog progressDialog;
	/**
	 * Path of the finished zip, or empty after a failure or cancel.
	 */
	static String resultPath;
	/**
	 * Set on the UI thread by the cancel buttons and read by worker threads, hence volatile.
	 */
	static volatile boolean cancelled=false;

	/**
	 * Copies a file beside itself under the first free name made by inserting _1, _2 and so on
	 * before the extension: /d/p.jpg becomes /d/p_1.jpg, or /d/p_2.jpg if that exists. Returns the
	 * new path, or empty on any exception, including a path with no dot, where substring(-1)
	 * throws.
	 */
	static String copyToUniqueName(String path){
		String file="";
		try{
			int extPos = path.lastIndexOf(".");
			String ext = path.substring(extPos, path.length());
			String path0 = path.substring(0, extPos);
			File oldfile = new File(path);
			String newpath = oldfile.getParent();
			int i=1;
			while(true){
				file = path0 + "_" + Integer.toString(i) + ext;
				File newfile = new File(file);
				if(newfile.exists()){
					i++;
					continue;
				}
				try(InputStream in = new FileInputStream(oldfile);
						OutputStream out = new FileOutputStream(newfile)){
					int length;
					byte[] buffer = new byte[1024];
					while((length = in.read(buffer)) > 0){
						out.write(buffer, 0, length);
					}
				}
				break;
			}
		}
		catch(Exception e){
			file = "";
		}
		return file;
	}
	
	/**
	 * Copies src into target keeping its name; if that name is taken, tries name_1.ext, name_2.ext
	 * and so on. Returns the path written, or empty on any exception.
	 */
	static String copyToDirectory(String src, String target, boolean delete_orig){
		String file="";
		try{
			File oldfile = new File(src);
			String newpath = target;
			// Adds a trailing slash unless one is there, so /a/b and /a/b/ both give /a/b/name.
			if(newpath.lastIndexOf('/')!=newpath.length() -1)
				newpath += "/";
			file = newpath + oldfile.getName();
			File newfile = new File(file);
			boolean b = newfile.exists();
			String path0="";
			String ext="";
			if(b){
				int extPos = file.lastIndexOf(".");
				ext = file.substring(extPos, file.length());
				path0 = file.substring(0, extPos);
			}
			int i=1;
			while(true){
				if(b){
					file = path0 + "_" + Integer.toString(i) + ext;
					newfile = new File(file);
					if(newfile.exists()){
						i++;
						continue;
					}
				}
				try(InputStream in = new FileInputStream(oldfile);
						OutputStream out = new FileOutputStream(newfile)){
					int length;
					byte[] buffer = new byte[1024];
					while((length = in.read(buffer)) > 0){
						out.write(buffer, 0, length);
					}
				}
				break;
			}
			// Reached only after the copy finished without an exception, so the source is removed
			// only once a copy exists; delete's result is not checked.
			if(delete_orig){
				oldfile.delete();
			}
		}
		catch(Exception e){
			file = "";
		}
		return file;
	}	
		

	static String backupToZip(Activity activity, Handler h){
		// Outside the try, so an exception here reaches the thread's uncaught-exception handler
		// instead of returning an empty string.
		String dir = activity.getExternalCacheDir().getPath();
		String zip_file = dir + "/MDScanBackup.zip";
		try{
			File file = new File(zip_file);
			if(file.exists())
				file.delete(); 
			File dir1 = new File(MDScanActivity.getRootFolder());
			File dir2 = new File(zip_file);
			zipDirectory(dir1, dir2, h);
			// A cancel leaves a partial archive on disk but reports no path.
			if(!cancelled)
				return zip_file;
			else
				return "";
		}
		catch(Exception e){
			return "";
		}
	}
	
	/**
	 * Must run on a thread with a looper, since BackupHandler is created here and handles its
	 * messages there. The counters and the result path are reset before the worker starts, so it
	 * counts from zero.
	 */
	public static void startBackup(Activity activity){
		cancelled=false;
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMax(100);
		progressDialog.setMessage(activity.getString(R.string.processing));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		// The back key cannot dismiss it; only the negative button, which sets cancelled, stops
		// the run.
		progressDialog.setCancelable(false);

		String cancel_str = activity.getString(android.R.string.cancel); 
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				cancel_str, new BackupCancelListener());        
		
		progressDialog.show();
		resultPath = "";
		totalFiles=0;
		filesDone=0;
		BackupHandler backupHandler = new BackupHandler(activity);
		BackupThread backupThread = new BackupThread(activity, backupHandler);
		backupThread.start();
	}

	
	
	
	/**
	 * Same pattern as startBackup, using the restore listener, handler and thread; the dialog
	 * keeps its default spinner style, and the file counters are not reset here.
	 */
	public static void startRestore(Activity activity, InputStream stream){
		cancelled=false;
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(activity.getString(R.string.processing));
		progressDialog.setCancelable(false);

		String cancel_str = activity.getString(android.R.string.cancel); 
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				cancel_str, new RestoreCancelListener());
		
		progressDialog.show();
		RestoreHandler restoreHandler = new RestoreHandler(activity);
		RestoreThread restoreThread = new RestoreThread(activity, stream, restoreHandler);
		restoreThread.start();
	}
	
	
    /**
     * Recursively adds every regular file under folder to totalFiles, stopping early once
     * cancelled is set.
     */
    private static final void countFiles(File folder) {  
    	
    	File[] listOfFiles = folder.listFiles();  
    	final int size = listOfFiles.length;
    	for (int i=0; i<size && !cancelled; i++) {  
    		if (listOfFiles[i].isDirectory()) {  
    			countFiles(listOfFiles[i]);  
    		}
    		else{  
    			totalFiles++;
    		}
    	}
    }  
	
	
	/**
	 * Counts first so the percentage has a total, then zips using dir_in as the root for entry
	 * names; the stream is closed even when adding fails.
	 */
	public final static void zipDirectory(File dir_in, File zip_out, Handler h)
			throws IOException {
		if(progressDialog!=null)
			countFiles(dir_in);
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip_out));
		try{
			addToZip(dir_in, dir_in, zos, h);
		}
		finally{
			zos.close();
		}
	}

	/**
	 * Walks directory recursively, passing the same root dir down, so entry names stay relative to
	 * it.
	 */
	private final static void addToZip(File directory, File dir, ZipOutputStream zos, Handler h) throws IOException {
		if(cancelled)
			return;
		File[] files = directory.listFiles();
		byte[] buffer = new byte[8192];
		int len;
		for(int i=0; i<files.length && !cancelled; i++){
			if(!files[i].isDirectory()){
				FileInputStream in = new FileInputStream(files[i]);
				try{
					// The entry name is the path minus the root and its separator: root /r and
					// file /r/Projects/a.mds give Projects/a.mds.
					ZipEntry entry = new ZipEntry(files[i].getPath().substring(dir.getPath().length() +1));
					zos.putNextEntry(entry);
					while((len=in.read(buffer)) != -1){
						zos.write(buffer, 0, len);
					}
					//write modified date:
					entry = new ZipEntry(files[i].getPath().substring(dir.getPath().length() +1) + "_dt");
					zos.putNextEntry(entry);
					long l = files[i].lastModified();
					// ByteBuffer is big-endian by default, so the high byte comes first;
					// restoreByTimestamp reads the value back the same way.
					ByteBuffer byteBuffer = ByteBuffer.allocate(8);
					byteBuffer.putLong(l);
					byte[] b2 = byteBuffer.array();
					zos.write(b2, 0, 8);
				}
				finally{
					in.close();
				}
				// Counted for each file, then message 1 asks the handler to redraw the percent.
				filesDone++;
				if(progressDialog!=null && h != null){
					h.sendEmptyMessage(1);
				}
			}
			else{
				BackupManager.addToZip(files[i], dir, zos, h);
			}
		}
		
	}


	
	
	/**
	 * Extracts every entry of the stream under dir, creating folders as needed, and closes the zip
	 * stream when done or on failure.
	 */
	public final static void unzip(InputStream is, File dir) throws IOException{
	    ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
	    String base_path = dir.getCanonicalPath();
	    // The separator is appended so a sibling such as /cache/MDScan2 is not taken as inside
	    // /cache/MDScan.
	    String base_prefix = base_path.endsWith(File.separator) ? base_path : base_path + File.separator;
	    while(true){
	    	ZipEntry entry = zis.getNextEntry();
	    	if(entry == null){
	    		zis.close();
	    		break;
	    	}
	    	
	    	File file = new File(dir, entry.getName());
	    	String file_path = file.getCanonicalPath();
	    	// Canonical paths turn an entry such as ../x into a path outside dir, which aborts the
	    	// whole extraction.
	    	if(!file_path.equals(base_path) && !file_path.startsWith(base_prefix)){
	    		zis.close();
	    		throw new IOException("Zip entry outside of target directory: " + entry.getName());
	    	}
	    	if(entry.isDirectory()){
	    		file.mkdirs();
	    		continue;
	    	}

	    	// addToZip writes no directory entries, so parent folders have to be made here.
	    	File parent_dir = file.getParentFile();
	    	if(!parent_dir.exists())
	    		parent_dir.mkdirs();

	    	try(BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))){
	    		int length;
	    		byte[] buffer = new byte[8192];

	    		while(true){
	    			length = zis.read(buffer);
	    			if(-1==length)
	    				break;
	    			else
	    				out.write(buffer, 0, length);
	    		}
	    	}
	    	catch(IOException e){
	    		zis.close();
	    		throw e;
	    	}
	    }
	}

	
	
	/**
	 * Restores one extracted project: if a file of the same name already exists in the projects
	 * folder, the timestamps decide; otherwise it is imported. Any exception yields false.
	 */
	static boolean restoreIfChanged(String path_str){
		boolean imported_old_version=false; 
		try{
			File fh = new File(path_str);
			String filename = fh.getName();
			String cur_file = MDScanActivity.getProjectsFolder() + filename; 
			File cur_file_fh = new File(cur_file);
			if(cur_file_fh.exists()){
				imported_old_version = BackupManager.restoreByTimestamp(path_str);
			}
			else
				imported_old_version = BackupManager.importFile(path_str);
		}
		catch(Exception e){}
		return imported_old_version;
	}
	
	
	/**
	 * Chooses between the extracted project and the current one using the sidecar time written by
	 * addToZip.
	 */
	static boolean restoreByTimestamp(String path_str){
		boolean imported_old_version=false;
		File fh1 = new File(path_str);
		String path_str_time = path_str + "_dt";		
		File fh2_time = new File(path_str_time);
		// Stays 0 if the _dt file is missing or unreadable.
		long filetime_from_zip=0;
		try{
			InputStream in = new FileInputStream(fh2_time);
			try{
				byte[] b1 = new byte[8];
				ByteBuffer byteBuffer = ByteBuffer.allocate(8);
				in.read(b1, 0, 8);
				byteBuffer = ByteBuffer.wrap(b1);
				filetime_from_zip = byteBuffer.getLong();
			}
			finally{
				in.close();
			}
		}
		catch(Exception e){}
		String filename = fh1.getName();
		String cur_file = MDScanActivity.getProjectsFolder() + filename; 
		File cur_file_fh = new File(cur_file);
		long cur_time = cur_file_fh.lastModified();

		// Equal times count as unchanged, and nothing is imported.
		if(cur_time==filetime_from_zip){
			imported_old_version=true;
		}
		else if(!ProjectFile.hasSameTitle(cur_file, path_str)){
			imported_old_version = BackupManager.importFile(path_str);
		}
		else if(cur_time > filetime_from_zip){
			imported_old_version=true;
		}
		else{
			// If the backup is newer, the current project is deleted before the backup is
			// imported.
			ProjectFile.deleteProject(cur_file);
			imported_old_version = BackupManager.importFile(path_str);
		}
		return imported_old_version;
	}
	
	/**
	 * Returns whatever ProjectFile.relinkProject reports for the extracted path.
	 */
	static boolean importFile(String path_str){
		return ProjectFile.relinkProject(path_str);
	}	
}
