/*
 * Shares one local file through the system chooser. buildShareIntent makes an ACTION_SEND intent
 * with a file URI and grants read access to every app that can receive it. showShareChooser
 * records the kind of share, then starts a chooser that leaves out the app's own MainActivity. The
 * pdfFile argument serves as the intent's MIME type. From API 22 on, ShareReceiver is told which
 * target was chosen.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.zenvetec.mdscanlite.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class ShareUtils {

    private Intent buildShareIntent(Activity activity, String imagesPdfPath, String pdfFile, String sharedText, String title) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The same URI is both attached as EXTRA_STREAM and granted to each receiving package
        // below.
        Uri fileUri = AppUtils.getFileUri(activity, new File(imagesPdfPath));
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        // The pdfFile parameter holds the MIME type, for example "application/pdf".
        shareIntent.setType(pdfFile);
        if (title != null)
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        PackageManager packageManager = activity.getPackageManager();
        // The chooser's pick is not known in advance, so every matching package gets read
        // access to the URI.
        List<ResolveInfo> resolvedInfoActivities = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resolvedInfoActivities) {
            String packageName = resolveInfo.activityInfo.packageName;
            activity.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return shareIntent;
    }

    private void showShareChooser(Activity activity, String imagesPdfPath, String pdfFile, String sharedText, String title) {
        Intent shareIntent = buildShareIntent(activity, imagesPdfPath, pdfFile, sharedText, title);
        // The kind of share (what_share: PDF 0, JPEG 1, ZIP 2, text 3) is recorded first, so that
        // ShareReceiver, which hears of the pick, stores it under that kind's key.
        int kind = Arrays.asList("application/pdf", "image/jpeg", "application/zip").indexOf(pdfFile);
        SettingsPrefs.setWhatShare(activity, kind < 0 ? 3 : kind);
        // FLAG_UPDATE_CURRENT reuses one PendingIntent for request code 0, and FLAG_MUTABLE lets
        // the system add the chosen component to the broadcast.
        IntentSender picked = PendingIntent.getBroadcast(activity, 0, new Intent(activity, ShareReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender();
        // A null sharedText falls back to the R.string.share title. Android 5.0 tells no pick.
        CharSequence chooserTitle = (sharedText==null)?activity.getResources().getText(R.string.share):sharedText;
        Intent chooser = Build.VERSION.SDK_INT >= 22 ? Intent.createChooser(shareIntent, chooserTitle, picked)
                : Intent.createChooser(shareIntent, chooserTitle);

        // Keeps the app's own MainActivity out of the list of targets.
        chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, new ComponentName[]{new ComponentName(activity, MainActivity.class)});
        activity.startActivity(chooser);
    }

    /**
     * sharedText serves only as the chooser title, and shareTitle becomes EXTRA_SUBJECT when it is
     * not null.
     */
    void share(Activity activity, String imagesPdfPath, String pdfFile, String sharedText, String shareTitle) {
        showShareChooser(activity, imagesPdfPath, pdfFile, sharedText, shareTitle);
    }

}
