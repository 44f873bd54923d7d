/*
 * Declares what an export plugin must provide: building its menu, attaching to and detaching from
 * the layout, preparing against a DrawActivity with a ResultCode outcome, saving and restoring
 * state, answering page and format queries, and writing its output into a FileOutputStream. The
 * base class itself only stores the path given to setPath.
 */
package com.zenvetec.mdscan;

import android.os.Bundle;
import android.view.Menu;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.FileOutputStream;

public abstract class ExportPlugin {

	public enum ResultCode {
		RET_NOTAVAILABLE,
		RET_NEEDINSTALL,
		RET_OK,
	};
	
	protected String path = "";
	protected MenuCallbacks document = null;

	public abstract int getMenuId();

	public abstract void buildMenu(Menu menu);
	
	public abstract boolean attach(FrameLayout inflater, RelativeLayout container, boolean isLandscapeMode, boolean isModeChinese, float density);

	public abstract int getVersion();
	
	public abstract ResultCode prepare(DrawActivity activity); 

	public abstract void detach();

	public abstract void saveState(Bundle state);

	public abstract void restoreState(Bundle state);

	public void setPath(String path) {
		this.path = path;
	}
	
	public abstract boolean isPageSupported(int page);
	
	public abstract boolean isFormatSupported(String format);
	
	public abstract boolean exportTo(FileOutputStream fileOutputStream);

	public abstract void close();

	public abstract int getTitleId();
}
