/*
 * Shows a chooser of the apps that accept an ACTION_SEND of the given MIME type and sends the file
 * to the one that is tapped. The constructor queries the matching activities. Only if at least one
 * belongs to another package does it build a ResolverListAdapter and show it in an AlertDialog,
 * whose clicks reach onTargetSelected through ShareChooserClickListener. When rememberCheckBox is
 * present and checked, onTargetSelected first records a preferred activity. It then adds the type,
 * subject and file stream to the target intent and starts it. ResolverListAdapter reads the
 * packageManager, activity and rememberCheckBox fields.
 */
package com.zenvetec.mdscanlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PatternMatcher;
import android.widget.CheckBox;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public  class ShareHelper  {
    File file;
    String mimeType;
    String subject;
	PackageManager packageManager;
	Activity activity;
	private ResolverListAdapter resolverAdapter = null;  
	CheckBox rememberCheckBox = null;
	
	/**
	 * All the work happens here: the dialog is shown before the constructor returns, so creating
	 * the object is enough to start a share.
	 */
	public ShareHelper(String filename, String mimeType, Activity activity, String title, String subject) {
		super();
		
		this.activity = activity;
		this.file = new File(filename);
		this.mimeType = mimeType; 
		this.subject = subject;
		
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(mimeType);

        this.packageManager = activity.getPackageManager();
        List<ResolveInfo> resList = packageManager.queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);

        // With no match no dialog is shown and resolverAdapter stays null.
        if (resList.size() == 0) {
	    	return;	
        }
        
        // Count the targets other than this app
        int count = 0;
        for (int i = 0; i < resList.size(); i++) {
            ResolveInfo ri = resList.get(i);
            if (!ri.activityInfo.packageName.equalsIgnoreCase(activity.getPackageName())) {
                count++;
            }
        }
        
        // If every match comes from this app's own package, no dialog appears.
        if (count != 0) {
	        CharSequence[] names = new CharSequence[count];
	        String[] icons = new String[count];
	        String[] actions = new String[count];
	        count = 0;
	        for (int i = 0; i < resList.size(); i++) {
	            ResolveInfo ri = resList.get(i);
	            if (ri.activityInfo.packageName.equalsIgnoreCase(activity.getPackageName())) continue;
	            names[count] = packageManager.getApplicationLabel(ri.activityInfo.applicationInfo);
	            icons[count] = ri.activityInfo.name;
	            actions[count] = ri.activityInfo.packageName;
	            count++;  
	        }
	        
	        // The adapter runs the same query again itself, reading this helper's packageManager,
	        // activity and rememberCheckBox.
	        resolverAdapter = new ResolverListAdapter(this, activity, share, (Intent[])null);

	        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	        builder.setTitle(title);
	        builder.setAdapter(resolverAdapter, new ShareChooserClickListener(this, this));
	        builder.show();
        }
	}

  
    /**
     * which is the dialog row index, the same index the adapter's entries use.
     */
    public void onTargetSelected(DialogInterface dialog, int which) {
            ResolveInfo ri = resolverAdapter.getResolveInfo(which);
            Intent intent = resolverAdapter.getTargetIntent(which);

            // Builds an IntentFilter from the chosen intent's action, categories and data so the
            // choice can be stored as a preferred activity.
            if (rememberCheckBox != null && rememberCheckBox.isChecked()) {
                IntentFilter filter = new IntentFilter();

                if (intent.getAction() != null) {
                    filter.addAction(intent.getAction());
                }
                Set<String> categories = intent.getCategories();
                if (categories != null) {
                    for (String cat : categories) {
                        filter.addCategory(cat);
                    }
                }
                filter.addCategory(Intent.CATEGORY_DEFAULT);

                // The low match bits show whether the resolved filter matched on MIME type; only
                // then is the intent's resolved type added, and a malformed type sets the filter
                // to null.
                int cat = ri.match&IntentFilter.MATCH_CATEGORY_MASK;
                Uri data = intent.getData();
                if (cat == IntentFilter.MATCH_CATEGORY_TYPE) {
                    String mimeType = intent.resolveType(activity);
                    if (mimeType != null) {
                        try {
                            filter.addDataType(mimeType);
                        } catch (IntentFilter.MalformedMimeTypeException e) {
                            filter = null;
                        }
                    }
                }
                if (data != null && data.getScheme() != null) {
                    // We need the data specification if there was no type,
                    // OR if the scheme is not one of our magical "file:"
                    // or "content:" schemes.
                    if (cat != IntentFilter.MATCH_CATEGORY_TYPE
                            || (!"file".equals(data.getScheme())
                                    && !"content".equals(data.getScheme()))) {
                        filter.addDataScheme(data.getScheme());

                        // Look through the resolved filter to determine which part
                        // of it matched the original Intent.
                        Iterator<IntentFilter.AuthorityEntry> aIt = ri.filter.authoritiesIterator();
                        if (aIt != null) {
                            while (aIt.hasNext()) {
                                IntentFilter.AuthorityEntry a = aIt.next();
                                // Only the first authority and, below, the first path pattern that
                                // match the data are copied into the filter.
                                if (a.match(data) >= 0) {
                                    int port = a.getPort();
                                    filter.addDataAuthority(a.getHost(),
                                            port >= 0 ? Integer.toString(port) : null);
                                    break;
                                }
                            }
                        }
                        Iterator<PatternMatcher> pIt = ri.filter.pathsIterator();
                        if (pIt != null) {
                            String path = data.getPath();
                            while (path != null && pIt.hasNext()) {
                                PatternMatcher p = pIt.next();
                                if (p.match(path)) {
                                    filter.addDataPath(p.getPath(), p.getType());
                                    break;
                                }
                            }
                        }
                    }
                }

                // Registers the filter with every listed component as the candidate set and the
                // chosen one as preferred, using the highest match score among the entries.
                if (filter != null) {
                    final int N = resolverAdapter.entries.size();
                    final ComponentName[] set = new ComponentName[N];
                    int bestMatch = 0;
                    for (int i=0; i<N; i++) {
                        ResolveInfo r = resolverAdapter.entries.get(i).info;
                        set[i] = new ComponentName(r.activityInfo.packageName,
                                r.activityInfo.name);
                        if (r.match > bestMatch) bestMatch = r.match;
                    }
                    activity.getPackageManager().addPreferredActivity(filter, bestMatch, set,
                            intent.getComponent());
                }
            }

            if (intent != null) {
                ComponentName component = intent.getComponent();
                
                // The subject doubles as a file title. For one target package an extension is
                // appended to suit the MIME type, so subject "Scan" with application/pdf becomes
                // "Scan.pdf".
                String titleFile = subject;

				if( component != null ) {
					final String pn = component.getPackageName();
	                final String cn = component.getShortClassName();
	                
	                if(pn.equalsIgnoreCase("com.google.android.apps.docs")) {
	                        if(mimeType.equalsIgnoreCase("image/jpeg")) {
	                                titleFile = titleFile + ".jpg";
	                        }
	                        if(mimeType.equalsIgnoreCase("application/pdf")) {
	                                titleFile = titleFile + ".pdf";
	                        }
	                        if(mimeType.equalsIgnoreCase("application/zip")) {
	                                titleFile = titleFile + ".zip";
	                        }
	                }
				}
                
                intent.setType(mimeType);
                intent.putExtra(Intent.EXTRA_SUBJECT, titleFile);
                // The file is shared as a file: URI built from the path given to the constructor.
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                
                activity.startActivity(intent);
            }
        }
}
