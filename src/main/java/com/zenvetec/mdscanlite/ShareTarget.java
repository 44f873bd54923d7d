package com.zenvetec.mdscanlite;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

/**
 * One share target: the resolved info, its label and sub-label, an icon
 * once loaded, and an optional intent.
 */
final class ShareTarget {
    /**
     * icon stays null until the row is first bound, then is cached here. A null intent means the
     * adapter's base intent is used.
     */
    final ShareHelper owner;
    
    ResolveInfo info;
    CharSequence label;
    Drawable icon;
    CharSequence subLabel;
    Intent intent;

    ShareTarget(ShareHelper owner, ResolveInfo info, CharSequence label, CharSequence subLabel, Intent intent) {
        this.owner = owner;
    	this.info = info;
        this.label = label;
        this.subLabel = subLabel;
        this.intent = intent;
    }
}
