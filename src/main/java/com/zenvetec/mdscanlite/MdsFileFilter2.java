/*
 * Accepts files whose names contain .mds but not _dt, so a.mds is restored while its a.mds_dt
 * timestamp sidecar is skipped.
 */
package com.zenvetec.mdscanlite;

import java.io.File;
import java.io.FilenameFilter;

class MdsFileFilter2 implements FilenameFilter{
	final RestoreThread restoreThread;
	
    MdsFileFilter2(RestoreThread restoreThread){
    	this.restoreThread=restoreThread;
    }

	public boolean accept(File dir, String name) {
		File f = new File(dir, name);
		return (name.contains(".mds") && !f.isDirectory() && !name.contains("_dt"));
	}
}
