/*
 * Drives a capture session of several pages. startBatch checks for a camera, locks the screen
 * orientation, reads the batch preferences and opens a camera. Each returned shot goes through
 * continueBatch to addImage, which adds it to the current document and passes its index to
 * handleCapturedPage. That method marks the page and then processes it on a ProcessPageThread
 * (whose CameraReturnHandler reopens the camera), reopens the camera at once, or queues the index
 * for workerThread. When addImage refuses a shot or endBatch is called, startProcessing handles
 * the marked pages.
 */
package com.zenvetec.mdscanlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;

// Handles batch capturing.
public class BatchController {
	/**
	 * True from startBatch until the batch ends; endBatch and attachActivity act only while it is
	 * set.
	 */
	private static boolean batchActive=false;
	/**
	 * Copied from preferences at batch start and stored on the document for every marked page.
	 */
	static boolean autoEnhance;
	static int batchSize;
	/**
	 * In spy mode pages are only marked while shooting, and processing waits for confirmation at
	 * the end.
	 */
	private static boolean spyMode;
	/**
	 * Output path of the current shot, read back by continueBatch.
	 */
	private static String currentPath;
	/**
	 * Pages added in this batch; addImage stops accepting at 4, and finishBatch passes whether
	 * that count was reached.
	 */
	private static int batchCount=0;
	/**
	 * While true, handleCapturedPage continues the capture loop itself instead of queueing the
	 * page for workerThread.
	 */
	static boolean capturing=false;
	private static boolean restartRequested = false;
	/**
	 * Page indexes awaiting workerThread; handleCapturedPage appends to it and then notifies.
	 */
	static ArrayList<Integer> pendingIndexes = new ArrayList<Integer>();
	/**
	 * Incremented by ProcessPageThread and used as the progress when the processing dialog is
	 * rebuilt.
	 */
	static int progressValue=0;
	/**
	 * When non-null, it is woken through activity.notify() while it is in the WAITING state.
	 */
	static Thread workerThread = null;
	static ProgressDialog progressDialog=null;
	static SaveProgressController batchProcessor = null;
	/**
	 * Keeps the in-app camera from being started more than once per batch; startBatch resets it.
	 */
	static boolean cameraLaunched=false;
	
	/**
	 * Called once the shot at currentPath is finished. If addImage accepts it, the camera is
	 * reopened here unless capturing is set, in which case handleCapturedPage has already chosen
	 * the next step. A refused shot ends the batch and starts processing.
	 */
	public static void continueBatch(){
		if(addImage(currentPath)){
			if(!capturing) 
				launchCamera();
		}
		else{
			batchActive=false;
			startProcessing();
		}
	}
	
	/**
	 * Stores the activity first, because every helper it calls uses the static field.
	 */
	static void startBatch(Activity a){
		activity = a;
		
		// check if camera exists:
		boolean bCamera=false;
		boolean bCameraFront=false;
    	try{
    		bCamera = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    	} 
    	catch (Exception e){}
    	catch (NoSuchMethodError e){}

    	try{
    		bCameraFront = activity.getPackageManager().hasSystemFeature("android.hardware.camera.front");
    	} 
    	catch (Exception e){}
    	catch (NoSuchMethodError e){}

    	// Either a back or a front camera is enough; a failed or missing feature check counts as
    	// no camera.
    	boolean b = bCamera || bCameraFront;
    	if(!b){
 			// no camera: say sorry and return. 
			final String msg = activity.getString(R.string.cantcamera);
			MessageToaster.show(activity, msg,10000,true);
			batchActive=false;
    	}
    	else{
    		batchActive=true;
    		// Orientation stays fixed for the whole batch until finishBatch, clearBatchProcessor
    		// or the no-pages branch of startProcessing sets it back to unspecified.
    		lockOrientation();
    		batchCount=0;
    		autoEnhance=Prefs.getBatchAutoCrop(activity);
    		batchSize=Prefs.getBatchPreset(activity);
    		spyMode=Prefs.getBatchSpyMode(activity);
        	cameraLaunched=false;
    		launchCamera();
    	}
	}

    /**
     * The activity used by every dialog, toast and intent here; startBatch and attachActivity
     * replace it.
     */
    static Activity activity;
  	

	
	/**
	 * Shows an indeterminate dialog on the stored activity, not on the parameter, and runs one
	 * page on a ProcessPageThread. Its CameraReturnHandler, bound to the calling thread's looper,
	 * dismisses the dialog and reopens the camera when the page is done.
	 */
	static void processInBackground(Activity activity, ScanPage sp, boolean autoEnhance, int batchSize){
		progressDialog = ProgressDialog.show(BatchController.activity, "", 
                BatchController.activity.getString(R.string.processing), true);
		Handler handler = new CameraReturnHandler();
		ProcessPageThread processPageThread = new ProcessPageThread(activity, sp, autoEnhance, batchSize, handler);
		processPageThread.start();
	}

	
	/**
	 * Returns false to end the batch on an unreadable image, a missing document, the page limit or
	 * any exception; every case except the limit also shows a toast.
	 */
	private static boolean addImage(String path){
    	try{
			if(!MDScanActivity.isValidImage(path)){
				final String msg = activity.getString(R.string.cantopen);
				MessageToaster.show(activity, msg,0,true);    	      
				return false;
			}
			// The first shot of a batch starts a fresh document.
			if(batchCount==0)
				MDScanActivity.resetCurrentDoc();
			if(MDScanActivity.getCurrentDoc()==null){
				// no doc:
				final String msg = activity.getString(R.string.nomemory);
				MessageToaster.show(activity, msg,0,true);    	      
				return false;
			}
			
			// After four pages, further shots are refused without a toast, which makes
			// continueBatch finish the batch.
			if(batchCount>=4){
				return false;
			}

    		MDScanActivity.getCurrentDoc().addPage(path, false);
    		batchCount++;
    		// The added page is the last one, so its index is the page count minus one.
    		handleCapturedPage(MDScanActivity.getCurrentDoc().getPageCount()-1);
			return true;
		}
		catch(Exception e){
			final String msg = activity.getString(R.string.cantopen);
			MessageToaster.show(activity, msg,0,true);    	      
			return false;
		}
	}



    /**
     * Clearing batchActive first makes a second call do nothing, so processing starts only once.
     */
    public static void endBatch(){
    	if(batchActive){
    		batchActive=false;
    		startProcessing();
    	}
	}

	/**
	 * Rebinds the static state to a recreated activity. An open processing dialog belonged to the
	 * old window, so a new one is shown on this activity. A running SaveProgressController redraws
	 * its progress even after the batch has ended.
	 */
	public static void attachActivity(Activity a) {
		if(batchActive){
			activity = a;
			MDScanActivity.setMainButtonsVisible(false);
			if(progressDialog!=null){
				progressDialog = ProgressDialog.show(activity, "", 
						activity.getString(R.string.processing), true);
			}
		}
		if(batchProcessor!=null){
			batchProcessor.refreshProgress(activity);
		}
	}
	
	/**
	 * Every rotation case applies the same test, so the result is whether the configuration
	 * reports portrait; launchCamera passes it to CameraActivity.
	 */
	static boolean isPortrait(){
		boolean portrait;
		Configuration cfg=activity.getResources().getConfiguration();
		final WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		switch(wm.getDefaultDisplay().getRotation()){
		case Surface.ROTATION_0:
			portrait = cfg.orientation==Configuration.ORIENTATION_PORTRAIT;
			break;
		case Surface.ROTATION_90:
			portrait = cfg.orientation==Configuration.ORIENTATION_PORTRAIT;
			break;
		case Surface.ROTATION_180:
			portrait = cfg.orientation==Configuration.ORIENTATION_PORTRAIT;
			break;
		case Surface.ROTATION_270:
			portrait = cfg.orientation==Configuration.ORIENTATION_PORTRAIT;
			break;
		default:
			portrait=cfg.orientation==Configuration.ORIENTATION_PORTRAIT;
			break;
		}		
		return portrait;
	}


    /**
     * Releases the processor and the orientation lock, then reopens the pages view if the document
     * has pages, passing true when batchCount reached 4.
     */
    public static void finishBatch(){
    	batchProcessor=null;
    	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    	if(MDScanActivity.getCurrentDoc()!=null && MDScanActivity.getCurrentDoc().getPageCount() > 0)
    		Pages.restartPages(activity, batchCount >= 4);
    }

    
    public static void clearBatchProcessor(){
    	batchProcessor=null;
    	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    
	public static int getBatchCount(){
		return batchCount;
	}

	/**
	 * Does nothing once the batch is inactive. Otherwise it picks the next shot path and opens
	 * either the in-app CameraActivity or the system camera, according to the saved preference.
	 */
	static void launchCamera(){
		if(batchActive){
			MDScanActivity.cameraFallback = Prefs.getSystemCamera(activity);
			Uri imageUri=null;
			try{
				currentPath = MDScanActivity.nextShotPath();
				File file = new File (currentPath);
				// Removes any earlier file at the path before the camera gets it.
				file.delete();
				imageUri = Uri.fromFile(file);
			}
			catch(Exception e){
				// Without a usable path the batch cannot continue, so it ends with a toast.
				final String msg = activity.getString(R.string.cantsdcard);
				MessageToaster.show(activity, msg,10000,true);
				batchActive=false;
				return;
			}

			Intent intent;

			if (!MDScanActivity.cameraFallback){
				try{
					// The in-app camera is started only once per batch; later calls return without
					// starting anything.
					if(!cameraLaunched){
						cameraLaunched=true;
						intent = new Intent(activity, CameraActivity.class);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
						intent.putExtra("Portrait", isPortrait());
						intent.putExtra("BatchMode", true);
						intent.putExtra("CreateNewDoc", true);
						activity.startActivity(intent);
					}
					return;
				}
				catch (Exception e){
					// Fallback to System Camera
					MDScanActivity.cameraFallback=true;
					Prefs.setSystemCamera(activity, true);
				}
			}
			
			// Use system camera
			if(batchCount==0){
				MDScanActivity.setMainButtonsVisible(false);
			}
			intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			activity.startActivityForResult(intent, 3);
		}
	}


	
	/**
	 * Pins the current on-screen orientation by combining the display rotation with the
	 * configuration: ROTATION_180 in portrait maps to REVERSE_PORTRAIT, and ROTATION_270 in
	 * landscape to REVERSE_LANDSCAPE.
	 */
	private static void lockOrientation(){
		Configuration cfg=activity.getResources().getConfiguration();

		final WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		switch(wm.getDefaultDisplay().getRotation()){
		case Surface.ROTATION_0:
			if(cfg.orientation==Configuration.ORIENTATION_PORTRAIT){
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			else{
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			break;

		case Surface.ROTATION_90:
			if(cfg.orientation==Configuration.ORIENTATION_PORTRAIT){
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			}
			else{
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			break;

		case Surface.ROTATION_180:
			if(cfg.orientation==Configuration.ORIENTATION_PORTRAIT){
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			}
			else{
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
			break;

		case Surface.ROTATION_270:
			if(cfg.orientation==Configuration.ORIENTATION_PORTRAIT){
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			else{
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
			break;

		default:
			if(cfg.orientation==Configuration.ORIENTATION_PORTRAIT){
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			else{
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			break;
		}		
	}

	
	
	/**
	 * Synchronized on the class together with handleCapturedPage, so queueing a page and the
	 * end-of-batch decision don't interleave. In spy mode the user is asked whether to process the
	 * marked pages. With no worker thread, marked pages go to a new SaveProgressController, or the
	 * pages view reopens if there are none. With a worker thread, it is woken or a progress dialog
	 * is rebuilt.
	 */
	private static synchronized void startProcessing(){
		MDScanActivity.setMainButtonsVisible(true);
		
		if(MDScanActivity.getCurrentDoc()==null){
			return;
		}

		if((batchCount >= 4)){
			String s1 = activity.getString(R.string.toomachbatch1) + " " 
					+ Integer.toString(4) + " ";
			String s2 = activity.getString(R.string.toomachbatch2short);
			String msg = s1 + s2;
		}
		
		if(spyMode){
			ArrayList <ScanPage> l = new ArrayList <ScanPage>();
			MDScanActivity.getCurrentDoc().collectMarked(l);
			// In spy mode with no marked pages there is nothing to ask about.
			if(l.size() == 0){
				return;
			}


			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			String msg = activity.getString(R.string.askprocessafterspymode);
			builder.setMessage(msg);
			String yes_str = activity.getString(R.string.yes);
			builder.setPositiveButton(yes_str, new ListConfirmListener(l));

			String no_str = activity.getString(R.string.no);
			builder.setNegativeButton(no_str, new NoOpClickListener());

			builder.show();
			// Processing starts only if the user answers yes, through ListConfirmListener.
			return;
		}

		
		if(workerThread==null){
			ArrayList <ScanPage> l = new ArrayList <ScanPage>();
			MDScanActivity.getCurrentDoc().collectMarked(l);
			if(l.size()>0){
				ScanCallbackAdapter scanCallbackAdapter = new ScanCallbackAdapter();
				batchProcessor = new SaveProgressController(activity, l, autoEnhance, batchSize, scanCallbackAdapter);
			}
			else{
				// With no pages to process, the orientation lock is released here instead of by
				// finishBatch.
				if(MDScanActivity.getCurrentDoc()!=null && MDScanActivity.getPageCount() > 0){
					Pages.restartPages(activity, batchCount >= 4);
				}
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
			return;
		}
		else{
			restartRequested = true;
			progressDialog=null;
			// notify must be called while holding the monitor the worker waits on, hence the
			// synchronized block on the activity.
			if(workerThread.getState()==Thread.State.WAITING){ // worker thread is waiting to be called
				synchronized (activity) {
					activity.notify();
				}
			}
			else{
				workerThread.setPriority(Thread.MAX_PRIORITY);
				progressDialog = new ProgressDialog(activity);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage(activity.getString(R.string.processing));
				// The maximum is the number of pages in the batch, and the current value comes
				// from progressValue.
				progressDialog.setMax(batchCount);
				progressDialog.setProgress(progressValue);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}
	}


	/**
	 * Marks the new page for processing when enhancement or a batch size is set, saves those
	 * settings on the document, then picks the next step.
	 */
	private static synchronized void handleCapturedPage(int pos){
		if(autoEnhance || batchSize > 0){
			MDScanActivity.getCurrentDoc().markSelected(MDScanActivity.getCurrentDoc().getPage(pos));
			MDScanActivity.getCurrentDoc().marker = batchSize;
			MDScanActivity.getCurrentDoc().flagged = autoEnhance;
			MDScanActivity.getCurrentDoc().save();
		}

		if(BatchController.capturing){
			// Outside spy mode, a page that needs work is processed now and the camera reopens
			// afterwards; otherwise the camera reopens at once.
			if(!spyMode && (autoEnhance || batchSize > 0)){
				BatchController.processInBackground(activity, MDScanActivity.getCurrentDoc().getPage(pos), autoEnhance, batchSize);		
			}
			else{
				BatchController.launchCamera();
			}
		}
		else{
			// When not capturing, the index is queued for the worker, which is woken if it is
			// waiting.
			if(workerThread!=null){
				pendingIndexes.add(pos);
				if(workerThread.getState()==Thread.State.WAITING){ // worker thread is waiting to be called
					synchronized (activity) {
						activity.notify();
					}
				}
			}
		}
	}

}
