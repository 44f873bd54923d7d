/*
 * Holds process-wide static state for one Dropbox upload or download at a time. startAuth and
 * startDownload record the activity, local path and a pending flag, then build a session from
 * stored keys. If dropboxApi.a().g() is true they start the task right away; otherwise they call
 * a(activity) on that session and leave the flag set. resumeAuth later finishes the deferred
 * request: it checks the session, saves the returned key pair and starts the task. A new start
 * call overwrites the state of any earlier one.
 */
package com.zenvetec.mdscanlite;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.io.File;

public class DropboxAuth {	

    /**
     * Context for toasts, preferences and task dialogs; DownloadTask also reads it for its error
     * toasts.
     */
    static Activity activity=null;  
    
    /**
     * The local file to upload, or the remote path handed to DownloadTask for downloads.
     */
    static String localPath=null;
        
    final static private com.dropbox.client2.c.n accessType = com.dropbox.client2.c.n.APP_FOLDER;
 
	private static boolean pendingUpload = false;// Set to true to automatically begin uploading after linking with Dropbox.

    private static boolean pendingDownload = false; // Set to true to automatically begin downloading after linking with Dropbox.

	static com.dropbox.client2.a_2<com.dropbox.client2.android.a_2> dropboxApi=null;
	
	static StreamCallback callback=null;
	
    /**
     * Does nothing unless dropboxApi is set. Each pending flag is cleared before the session
     * check, so a request whose session.a() is false is dropped.
     */
    protected static void resumeAuth() {
    	if(dropboxApi != null) {
    		if(pendingUpload) {
    			pendingUpload = false;

    			com.dropbox.client2.android.a_2 session = dropboxApi.a();            
    			if (session.a()) {
    				try {
    					session.b();
    					
    					com.dropbox.client2.c.p access = session.d();            
    					// Persisting the pair lets createSession build a session with a stored
    					// token next time.
    					storeKeys(access.a, access.b);

    					new UploadTask(activity, dropboxApi, "/", new File(localPath)).execute(new Void[0]);
    					
    				} catch (IllegalStateException e) {
    					// An IllegalStateException from any call in this block shows a toast and
    					// skips the upload.
    					Toast.makeText(activity, "Dropbox authentication failed; upload not started", Toast.LENGTH_LONG).show();
    				}	            	                
    				// Clearing dropboxApi makes later resumeAuth calls do nothing until a new
    				// start call.
    				dropboxApi = null;
    			}   
    		}

    		if(pendingDownload) {
    			pendingDownload = false;
    			com.dropbox.client2.android.a_2 session = dropboxApi.a();            
    			if (session.a()) {
    				try {
    					session.b();
    					
    					com.dropbox.client2.c.p access = session.d();            
    					storeKeys(access.a, access.b);

    					new DownloadTask(activity, dropboxApi, localPath, callback).execute(new Void[0]);
    					
    				} catch (IllegalStateException e) {
    					Toast.makeText(activity, "Dropbox authentication failed; download not started", Toast.LENGTH_LONG).show();
    				}	            	                
    				dropboxApi = null;
    				callback = null;
    			}            
    		}    		
    	}    	    	
	}
	
	static void startAuth(Activity activity, String path) {
		DropboxAuth.activity = activity;
		DropboxAuth.localPath = path;
		DropboxAuth.pendingUpload = true;
		
		com.dropbox.client2.android.a_2 session = createSession();
        dropboxApi = new com.dropbox.client2.a_2(session);	
        
        if (!dropboxApi.a().g()) {
	            
            dropboxApi.a().a(DropboxAuth.activity);
        } else {
        	DropboxAuth.pendingUpload = false;
			new UploadTask(activity, dropboxApi, "/", new File(localPath)).execute(new Void[0]);
        }        
	}
	
	public static void startDownload(Activity _activity,String path,StreamCallback _callback) {
		callback = _callback;
		activity = _activity;
		localPath = path;
		DropboxAuth.pendingDownload = true;
		
		com.dropbox.client2.android.a_2 session = createSession();
        dropboxApi = new com.dropbox.client2.a_2(session);	
        
        if (!dropboxApi.a().g()) {
	            
            dropboxApi.a().a(activity);
        } else {
        	DropboxAuth.pendingDownload = false;
      	  	new DownloadTask(activity, dropboxApi, localPath, callback).execute(new Void[0]);	      	  	
        }       
	}
	
	private static void storeKeys(String key, String secret) {
	    // Save the access key for later
	    SharedPreferences prefs = activity.getSharedPreferences("prefs", Activity.MODE_PRIVATE);
	    // commit writes synchronously, and its boolean result is ignored.
	    SharedPreferences.Editor edit = prefs.edit();
	    edit.putString("ACCESS_KEY", key);
	    edit.putString("ACCESS_SECRET", secret);
	    edit.commit();
	}

	/**
	 * Uses the stored key pair as an access token when both halves exist and a session without one
	 * otherwise; the access type is always APP_FOLDER.
	 */
	private static com.dropbox.client2.android.a_2 createSession() {
		final String appKey = "YOUR_DROPBOX_APP_KEY";
		final String appSecret = "YOUR_DROPBOX_APP_SECRET";

	    com.dropbox.client2.c.l appKeys = new com.dropbox.client2.c.l(appKey, appSecret);
	    com.dropbox.client2.android.a_2 session;

	    String[] stored = loadKeys();
	    if (stored != null) {
	        com.dropbox.client2.c.k accessToken = new com.dropbox.client2.c.k(stored[0], stored[1]);
	        session = new com.dropbox.client2.android.a_2(appKeys, accessType, accessToken);
	    } else {
	        session = new com.dropbox.client2.android.a_2(appKeys, accessType);
	    }

	    return session;
	}

	/**
	 * Returns [key, secret] only when both are stored and null otherwise, in the order
	 * createSession passes them.
	 */
	private static String[] loadKeys() {
	    SharedPreferences prefs = activity.getSharedPreferences("prefs", Activity.MODE_PRIVATE);
	    String key = prefs.getString("ACCESS_KEY", null);
	    String secret = prefs.getString("ACCESS_SECRET", null);
	    if (key != null && secret != null) {
	    	String[] ret = new String[2];
	    	ret[0] = key;
	    	ret[1] = secret;
	    	return ret;
	    } else {
	    	return null;
	    }
	}	
}
