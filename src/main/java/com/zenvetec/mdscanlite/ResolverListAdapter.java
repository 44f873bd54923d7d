/*
 * Builds the list of activities that can handle a given intent, for ShareHelper's chooser dialog,
 * and supplies one row and one launch intent per entry. The constructor queries the PackageManager
 * and keeps only the leading results that share the first result's priority and default flag. It
 * sorts those by display name, adds any extra intents passed in, then groups neighbours with equal
 * labels through addGroup. Entries from this app's own package are left out. getResolveInfo and
 * getTargetIntent turn a row index back into the chosen activity.
 */
package com.zenvetec.mdscanlite;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

final class ResolverListAdapter extends BaseAdapter {
	final ShareHelper owner;
    private final Intent baseIntent;
    private final LayoutInflater inflater;
    
    List<ShareTarget> entries;

    public ResolverListAdapter(ShareHelper owner, Context context, Intent initialIntents, Intent[] mList) {
        super();
        
        this.owner = owner;
        
        // A copy of the intent with its component cleared; entries that carry no intent of their
        // own launch from this template.
        baseIntent = new Intent(initialIntents);
        baseIntent.setComponent(null);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        final PackageManager pm = owner.packageManager;
        // Resolved filters are requested only when a remember checkbox exists, because
        // onTargetSelected reads ri.filter only in that case.
        int flags = 0;
        if( owner.rememberCheckBox != null ) {
            flags |= PackageManager.GET_RESOLVED_FILTER;
        }
        
        List<ResolveInfo> rList = pm.queryIntentActivities(initialIntents,
                PackageManager.MATCH_DEFAULT_ONLY | flags );
        
        if( rList != null && rList.size() > 0 ) {
            // Only display the first matches that are either of equal
            // priority or have asked to be default options.
            ResolveInfo r0 = rList.get(0);
            int N = rList.size();
            int i = 1;
            // Once an item differs from the first in priority or default flag, the inner loop
            // deletes it and everything after it, so N drops to i and the outer loop ends.
            // Example: priorities 5,5,3,5 keep only the first two.
            for (i=1; i<N; i++) {
                ResolveInfo ri = rList.get(i);
                if (r0.priority != ri.priority || r0.isDefault != ri.isDefault) {
                    while (i < N) {
                        rList.remove(i);
                        N--;
                    }
                }
            }
            // Sorting is needed only when two or more items remain.
            if( N > 1 ) {
                Collections.sort(rList, new ResolveInfo.DisplayNameComparator(pm));
            }
            
            boolean use;
	        entries = new ArrayList<ShareTarget>();
            // Extra intents go in ahead of the grouped results; nulls and intents that resolve to
            // no activity are skipped, with a warning for the latter.
            if( mList != null ) {
                for (int k=0; k<mList.length; k++) {
                    Intent ii = mList[k];
                    if( ii == null ) continue;
                    ActivityInfo ai = ii.resolveActivityInfo(
                            owner.activity.getPackageManager(), 0);
                    if( ai == null ) {
                        Log.w("ResolverActivity", "No activity found for "
                                + ii);
                        continue;
                    }
                    ResolveInfo ri = new ResolveInfo();
                    ri.activityInfo = ai;
                    // The LabeledIntent's package, label and icon are copied into the ResolveInfo,
                    // so the entry's label and icon come from the LabeledIntent.
                    if (ii instanceof LabeledIntent) {
                        LabeledIntent li = (LabeledIntent)ii;
                        ri.resolvePackageName = li.getSourcePackage();
                        ri.labelRes = li.getLabelResource();
                        ri.nonLocalizedLabel = li.getNonLocalizedLabel();
                        ri.icon = li.getIconResource();
                    }


	                // Do not add myself as action
	                use = !ri.activityInfo.packageName.equalsIgnoreCase(owner.activity.getPackageName());
	                if( use ) {
			            entries.add(new ShareTarget(owner, ri, ri.loadLabel(owner.activity.getPackageManager()), null, ii));
	                }
                }
            }
	        // Group consecutive results that share the same label
            ResolveInfo ri = rList.get(0);
            // The sorted list is walked once, and a new group starts each time the label changes,
            // so only consecutive equal labels are grouped; the last group is added after the
            // loop. Example: labels A,A,B give groups 0 to 1 and 2 to 2.
            int index;
            CharSequence label = ri.loadLabel(pm);
            
            index = 0;
	        for (i=1; i<N; i++) {
	            // A missing label falls back to the package name, both for each group's first item
	            // and for every following item.
	            if (label == null) {
	                label = ri.activityInfo.packageName;
	            }
	            ResolveInfo r3 = rList.get(i);
	            CharSequence nLabel = r3.loadLabel(pm);

	            // Check empty label
	            if (nLabel == null) nLabel = r3.activityInfo.packageName;
	            
	            if (!nLabel.equals(label)) {
	                addGroup(rList, index, i-1, ri, label);
	                ri = r3;
	                label = nLabel;
	                index = i;
	            }
	        }
	        addGroup(rList, index, N-1, ri, label);
        }
    }

    /**
     * Hides the second text line when there is no sub-label; the icon is loaded on the first bind
     * and then cached in the ShareTarget.
     */
    private final void bindView(View view, ShareTarget target) {
       	TextView text = (TextView)view.findViewById(R.id.text1);
        TextView text2 = (TextView)view.findViewById(R.id.text2);
        ImageView icon = (ImageView)view.findViewById(R.id.icon);
        text.setText(target.label);
        if (target.subLabel != null) {
            text2.setVisibility(View.VISIBLE);
            text2.setText(target.subLabel);
        } else {
            text2.setVisibility(View.GONE);
        }
        if (target.icon == null) target.icon = target.info.loadIcon(owner.packageManager);
        icon.setImageDrawable(target.icon);
    }

    /* Adds a group of results that share one label, with sub-labels
     * (application name or package name) to tell them apart.
     * */
    private void addGroup(List<ResolveInfo> rList, int start, int end, ResolveInfo info, CharSequence Label) {
    	PackageManager pm = owner.packageManager;
        // The group's item count, with end inclusive: start 2 and end 4 give 3.
        final int NA = end-start+1;
        boolean hasLabel = true;

        if (NA == 1) {
            // Only one target, we don't need a sub-label.
        	// Do not add myself as action
            if( !info.activityInfo.packageName.equalsIgnoreCase(owner.activity.getPackageName()) ) {
            	entries.add(new ShareTarget(owner, info, Label, null, null)); 
            }
            return;
        }

        // Application names serve as sub-labels only if every item in the group has one and no two
        // are equal; otherwise each item gets its package name as the sub-label.
        CharSequence subLabel = info.activityInfo.applicationInfo.loadLabel(pm);
        if (subLabel == null) hasLabel = false;

        // Check application name
        if (hasLabel) {
            HashSet<CharSequence> duplicates = new HashSet<CharSequence>();
            duplicates.add(subLabel);
            for (int i=start+1; i<=end; i++) {
                ResolveInfo tmpri = rList.get(i);
                CharSequence tmplabel = tmpri.activityInfo.applicationInfo.loadLabel(pm);
                if (tmplabel == null || duplicates.contains(tmplabel)) {
                    hasLabel = false;
                    break;
                }
                duplicates.add(tmplabel);
            }
            duplicates.clear();
        }
        
        for (int i=start; i<=end; i++) {
            ResolveInfo rii = rList.get(i);
            
            if (!hasLabel) {
            	// Do not add myself as action
	            if( !rii.activityInfo.packageName.equalsIgnoreCase(owner.activity.getPackageName()) ) {
	            	entries.add(new ShareTarget(owner, rii, Label, rii.activityInfo.packageName, null));
	            }
            } else {
            	// Do not add myself as action
	            if( !rii.activityInfo.packageName.equalsIgnoreCase(owner.activity.getPackageName()) ) {
	            	entries.add(new ShareTarget(owner, rii, Label, rii.activityInfo.applicationInfo.loadLabel(pm), null));
	            }
            }
        }
     }

    public ResolveInfo getResolveInfo(int position) {
        // Returns null when no entries were built; otherwise position must be a valid entry index.
        return entries == null ? null : entries.get(position).info;
    }
    
    public Intent getTargetIntent(int position) {
	    if (entries == null)
	        return null;
	
	    ShareTarget target = entries.get(position);
	
        // An entry's own intent takes precedence over the base template. In both cases a new
        // Intent is built, the result-forwarding flags are added, and the component is pinned to
        // that entry's activity.
        Intent intent = new Intent(target.intent != null ? target.intent : baseIntent);
	    intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT
	            | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
	    ActivityInfo ai = target.info.activityInfo;
	    intent.setComponent(new ComponentName(
	            ai.applicationInfo.packageName, ai.name));
	
	    return intent;
	}

    // BaseAdapter implementation
    
    @Override
    public int getCount() {
        return entries != null ? entries.size() : 0; 
    }
    

    @Override
    public Object getItem(int position) {
        // The position itself serves as both item and id; the entries are read through
        // getResolveInfo and getTargetIntent instead.
        return position;
    }
    

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated against parent for layout parameters but not attached; given views are
            // reused as they are.
            convertView = inflater.inflate(R.layout.senditem, parent, false);
        }
        bindView(convertView, entries.get(position));
        return convertView;
    }
}
