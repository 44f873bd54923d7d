/*
 * Fetches a remote Dropbox path on a background thread while a non-cancelable progress dialog is
 * shown. doInBackground runs download, which stores either the stream or an error message in
 * fields. onPostExecute then reads those fields on the UI thread and either hands the stream to
 * the callback or shows the error.
 */
package com.zenvetec.mdscanlite;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.InputStream;

public class DownloadTask extends AsyncTask {
	 
    private Context appContext;
 
    private InputStream stream;	
    private String remotePath;
 
    private com.dropbox.client2.a_2<?> api;
 
    private String errorMessage;
 
    private StreamCallback callback;

    
    // Progress dialog shown while the download runs
    private final ProgressDialog progressDialog;
 
    /**
     * The dialog is shown at construction, so the task must be built on the UI thread with a
     * context able to host a dialog; it stays up until onDownloadFinished dismisses it.
     */
    public DownloadTask(Context context, com.dropbox.client2.a_2<?> _api, String _remotePath,StreamCallback _callback) {
        appContext = context.getApplicationContext();
 
        api = _api;
        remotePath = _remotePath;
        callback = _callback;
        
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.downloading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
 
    /**
     * Toasts on DropboxAuth.activity, not on the constructor's context.
     */
    private void showError(final String errorMessage,boolean savePrefs) {
    	MessageToaster.show( DropboxAuth.activity, errorMessage, Toast.LENGTH_LONG, savePrefs);

    }
 
    /**
     * Returns true only when the api call completes without throwing. Each caught exception type
     * maps to a fixed message, and exceptions of other types escape the task.
     */
    protected Boolean download(Void... a) {
        try {
        	stream = api.a(remotePath, null);
        } catch (com.dropbox.client2.a.i authEx) {
           errorMessage = "This app wasn't authenticated properly.";

           return false;
        } catch (com.dropbox.client2.a.b sizeEx) {
           errorMessage = "This file is too big to upload";

           return false;
        } catch (com.dropbox.client2.a.e canceledEx) {
           errorMessage = "Upload canceled";

           return false;
        } catch (com.dropbox.client2.a.g e) {

           if (e.b == 401 || e.b == 403 || e.b == 404) {
              // no special handling for these status codes
           }

           // Dropbox gave us an error message
           errorMessage = e.a.b;
           // Prefers e.a.b and falls back to e.a.a when it is null.
           if (errorMessage == null) {
               errorMessage = e.a.a;
           }
           return false;
        } catch (com.dropbox.client2.a.c e) {
           errorMessage = "Network error.  Try again.";
           return false;
        } catch (com.dropbox.client2.a.d e) {
           errorMessage = "Dropbox error.  Try again.";
           return false;
        } catch (com.dropbox.client2.a.a_2 e) {
           errorMessage = "Unknown error.  Try again.";
           return false;
        }
        
        return true;
    }
 
    protected void onDownloadFinished(Boolean result) {
        progressDialog.dismiss();

        if (result) {
        	
        	if(callback != null) {
        		callback.onStreamReady(stream);
        	}
        }
        else {
            showError(errorMessage,true);        
        }
    }

	@Override
		protected Object doInBackground(Object... params) {
		// execute is called with new Void[0], and that array arrives here as params, so the Void[]
		// cast holds.
		return download((Void[]) params);			
	}
	
	@Override
	protected void onPostExecute(Object result) {
		onDownloadFinished(((Boolean) result).booleanValue());
	}
}
