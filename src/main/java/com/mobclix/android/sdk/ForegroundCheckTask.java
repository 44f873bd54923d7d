/*
 * Runs before each ad request. If the view is paused, the screen is locked or the app is not the
 * foreground process, it pauses refresh and fails with -777777. If the invalidating view still has
 * a post pending, it fails with -503. Otherwise, once at least 5 seconds have passed since the
 * last request, it stamps the time, builds the URL from the request key and lets AdTask's run send
 * it. Errors in the lock and foreground checks are ignored, and any other exception drops the run
 * silently.
 */
package com.mobclix.android.sdk;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;

class ForegroundCheckTask extends AdTask{
	String requestKey = "";
	WeakReference<AdView> owner = null;
	
	ForegroundCheckTask(Handler h, AdView v) {
		super("", h);
		owner = new WeakReference<AdView>(v);
	}
	
	// Looks up the running processes by reflection; if the lookup fails, the app counts as in the foreground.
	boolean isAppForeground() {
		try {
			ActivityManager am = (ActivityManager) owner.get().getContext().getSystemService(Context.ACTIVITY_SERVICE);
		    @SuppressWarnings("unchecked")
		    List<Object> processes = (List<Object>) ActivityManager.class.getMethod("getRunningAppProcesses").invoke(am); 
		    if (processes != null) {
		    	String packageName = owner.get().getContext().getPackageName();
		        // The field lookups use the first element's class, so an empty list throws and the
		        // catch counts the app as in the foreground.
		        Class<?> RunningAppProcessInfo = processes.get(0).getClass();
		        Field importance = RunningAppProcessInfo.getDeclaredField("importance");
		        Field processName = RunningAppProcessInfo.getDeclaredField("processName");
		        Field importanceFgd = RunningAppProcessInfo.getDeclaredField("IMPORTANCE_FOREGROUND");
		        for (Object proc : processes) {
		        	int this_importance = importance.getInt(proc);
		        	String this_processName = (String) processName.get(proc);
		            // Only a process whose importance equals the class's IMPORTANCE_FOREGROUND
		            // constant and whose name equals the package name counts.
		            if (this_importance == importanceFgd.getInt(proc)) {
		            	if (this_processName.equals(packageName))
		            		return true;
		            }
		        }
		    }
		} catch (Exception e) {
			return true;
		}
	    return false;
	}
	
	void setRequestKey(String requestKey) {
		this.requestKey = requestKey == null ? "" : requestKey;	
	}

	@Override
	public void run() {
		try {
			if (owner.get().paused) {
				owner.get().pauseRefresh();
				sendFailure(-777777);
			}
			else {
				KeyguardManager km = null;
				boolean isLocked = false;
				
				try{
					km = (KeyguardManager) owner.get().getContext().getSystemService(Context.KEYGUARD_SERVICE);
					isLocked = km.inKeyguardRestrictedInputMode();
					
					if (isLocked) {
						owner.get().pauseRefresh();
						sendFailure(-777777);
						return;
					}
				} catch(Throwable e){}
				
				try {
					if(!isAppForeground()) {
						owner.get().pauseRefresh();
						sendFailure(-777777);
						return;
					}
				} 
				catch(Throwable e){}
								 	
				try {
					if(owner.get().invalidatingView!=null) {
						// When the view was drawn but its post flag is still set, it is
						// invalidated again so onDraw can notify AdManager, and this request
						// fails. Otherwise both flags are cleared.
						if(owner.get().invalidatingView.isDrawn() && owner.get().invalidatingView.isPostPending()) {
							owner.get().invalidatingView.postInvalidate();
							sendFailure(-503);
							return;
						}
						else
							owner.get().invalidatingView.reset();
						
					}
				} catch(Throwable e){}
				
				// Requests are at least 5 seconds apart.
				if (System.currentTimeMillis() >= owner.get().lastAdRequestTime + 5000){
					owner.get().lastAdRequestTime = System.currentTimeMillis();	
					setUrl(owner.get().getAdRequestUrl(requestKey));
					super.run();
				}
			}
		}
		catch(Exception e) {
			// ignore all exceptions
		}
	}	
}
