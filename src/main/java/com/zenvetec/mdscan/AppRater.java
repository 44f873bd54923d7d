/*
 * Counts app launches in the "apprater" preferences and, once both a launch count and a day count
 * are reached, shows a three-button rating dialog. showRateIfNeeded updates the counter and the
 * first-launch time through one editor, calls a when both thresholds are met, and then commits. a
 * receives that same editor, so its button listeners share it.
 */
package com.zenvetec.mdscan;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvetec.mdscanlite.R;

public class AppRater 
{

	// app constants
	private final static int DAYS_UNTIL_PROMPT = 3;//Min number of days
    private final static int LAUNCHES_UNTIL_PROMPT = 7;//Min number of launches

    public static void showRateIfNeeded(Context mContext) 
    {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
        // When "dontshowagain" is true the method returns before any write, so launches stop being
        // counted.
        if (prefs.getBoolean("dontshowagain", false)) { return ; }
        
        SharedPreferences.Editor editor = prefs.edit();
        
        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // A stored 0 means no first launch has been recorded yet, so the current time is saved
        // once.
        if (date_firstLaunch == 0) 
        {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }
        
        // Wait at least n days before opening
        if ((launch_count >= LAUNCHES_UNTIL_PROMPT))
        {
            // The wait is 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, which fits in an int. Example:
            // a 7th launch on day 2 shows nothing, but any later launch after day 3 does, because
            // the count keeps growing.
            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000))
            {
                a(mContext,editor);
            }
        }
        
        // Commit runs even after the dialog opens, so the new count and first-launch time are
        // stored whatever button is pressed later.
        editor.commit();
    }

	/**
	 * Builds the dialog in code: a vertical layout holding the message text and three buttons
	 * (rate, later and no-rate), each listener holding the same dialog.
	 */
	public static void a(final Context context, final SharedPreferences.Editor editor)
    {
        final Dialog dialog = new Dialog(context);
        dialog.setTitle(context.getString(R.string.ratedlgtitle));

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(8,0,8,4);
        
        TextView tv = new TextView(context);
        tv.setText(context.getString(R.string.ratemsg));
        tv.setWidth(240);
        tv.setPadding(4, 0, 4, 4);
        ll.addView(tv);
        
        Button b1 = new Button(context);
        b1.setText(context.getString(R.string.ratedlgtitle));
        b1.setOnClickListener(new RateClickListener(context,editor,dialog));        
        ll.addView(b1);

        Button b2 = new Button(context);
        b2.setText(context.getString(R.string.later));
        b2.setOnClickListener(new DismissDialogClickListener(dialog));
        ll.addView(b2);
        
        Button b3 = new Button(context);
        b3.setText(context.getString(R.string.norate));
        b3.setOnClickListener(new DontShowAgainClickListener(editor,dialog));        
        ll.addView(b3);

        dialog.setContentView(ll);        
        dialog.show();        
    }
    
}
