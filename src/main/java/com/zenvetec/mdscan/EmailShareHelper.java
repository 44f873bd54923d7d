/*
 * Sends the scanned document as a PDF attachment to a stored home email address through an email
 * app chooser. The constructor either opens a dialog to set the address, body text and date
 * option, or goes straight to sending; the dialog's OK saves these to SettingsPrefs and then sends
 * unless only setup was asked for. Sending may first pass through a PDF encryption dialog and then
 * starts EmailShareTask, which writes the PDF in the background and, when finished, builds the
 * chooser from the saved settings. On API level 24 and later the chooser hides SEND handlers whose
 * package does not also answer SENDTO mailto:, while older levels list only the SENDTO handlers as
 * labeled intents.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.zenvetec.mdscanlite.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class EmailShareHelper {
    ScanDocument document;
    Activity activity;
    /** Runs once the setup dialog's OK has saved the settings. */
    Runnable afterSetup;

    /**
     * An empty stored address or setupOnly routes to the dialog; otherwise the mail is sent at
     * once with the saved settings. Both paths start from the constructor, so creating the helper
     * is what opens the dialog or begins the export.
     */
    public EmailShareHelper(Activity activity, ScanDocument document, boolean setupOnly) {
        this.activity = activity;
        this.document = document;

        String homeMail = SettingsPrefs.getHomeMail(activity);

        if ((homeMail.length() == 0) || (setupOnly)) {
            showEmailDialog(this.activity, setupOnly);
        } else {
            sendMail();
        }
    }

    private void sendMail() {
        // The encryption dialog appears only when encryption is on and the advanced writer is
        // selected; its click listener starts the task, so the export waits for that dialog. Any
        // other combination starts the task directly.
        if (SettingsPrefs.isPdfEncryption(activity) && (SettingsPrefs.getPdfWriter(activity) == PdfExporter.PdfWriterMode.PDF_WRITER_ADVANCED)) {
            PdfExporter.showEncryptDialog(activity, new View.OnClickListener() {
                public void onClick(View v) {
                    new EmailShareTask(activity, false);
                }
            });
        }
        else {
            new EmailShareTask(activity, false);
        }
    }

    private void showEmailDialog(Activity activity, boolean setupOnly) {
        final Dialog dialog = new Dialog(activity);

        // The content view's minimum width is three quarters of the smaller side of the visible
        // display frame, e.g. a 1080 by 1920 frame gives 810 pixels, so the dialog keeps a usable
        // width in either orientation.
        Rect caller = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(caller);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.sethomemail, null);
        v.setMinimumWidth((Math.min(caller.width(), caller.height())) * 3 / 4);
        dialog.setContentView(v);

        dialog.setTitle(activity.getString(R.string.quickmail));

        final EditText email_txt = (EditText) dialog.findViewById(R.id.email);
        final String email = SettingsPrefs.getHomeMail(activity);

        // Saved values prefill the fields only when non-empty, so an unset value leaves whatever
        // the layout provides.
        if (email.length() != 0) {
            email_txt.setText(email);
        }

        final EditText body_text = (EditText) dialog.findViewById(R.id.body_text);
        final String text = SettingsPrefs.getHomeMailText(activity);

        if (text.length() != 0) {
            body_text.setText(text);
        }

        final CheckBox add_date = (CheckBox) dialog.findViewById(R.id.add_date);
        add_date.setChecked(SettingsPrefs.isHomeMailDate(activity));

        dialog.findViewById(R.id.cancel).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.ok).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                // Every field is saved before the dialog closes and before sending, because
                // EmailShareTask.onFinished reads the address, body text and date flag back from
                // SettingsPrefs rather than from these views.
                String email = email_txt.getText().toString();
                SettingsPrefs.setHomeMail(activity, email);
                String text = body_text.getText().toString();
                SettingsPrefs.setHomeMailText(activity, text);

                boolean date = add_date.isChecked();
                SettingsPrefs.setHomeMailDate(activity, date);

                //call again
                dialog.dismiss();
                // afterSetup runs once the settings are stored, whether or not a send follows.
                if (afterSetup != null)
                    afterSetup.run();
                // In setup-only mode the dialog just stores the settings; otherwise sending
                // proceeds exactly as when the address was already set.
                if (setupOnly == false) {
                    sendMail();
                }
            }
        });

        dialog.show();
    }

    /**
     * runInBackground writes the PDF and stores its location in pdfPath, which onFinished then
     * uses to build the shared URI, so onFinished relies on the background step having run first.
     */
    class EmailShareTask extends BackgroundTask2 {
        private String pdfPath;
        private boolean showDialog;

        EmailShareTask(Activity activity, boolean showDialog) {
            super(activity);
            this.showDialog = showDialog;
        }

        @Override
        public void runInBackground() {
            // The file name comes from the document's safe title, while the mail subject below
            // uses the plain title.
            pdfPath = AppUtils.getPdfPath(activity, document.getSafeTitle());
            PdfExporter.savePdfToFile(document, activity, pdfPath, SettingsPrefs.isPdfEncryption(activity));
        }

        @Override
        public void onFinished() {
            final PackageManager pm = activity.getPackageManager();

            final String title = document.getTitle();
            String docTitle = title;
            // With the date option on, the subject gets the document's modification date in the
            // default locale's date format, e.g. a title Invoice becomes Invoice followed by that
            // date in parentheses.
            if (SettingsPrefs.isHomeMailDate(activity)) {
                docTitle = title + " (" + DateFormat.getDateInstance().format(document.getModified()) + ")";
            }

            final Uri uri = AppUtils.getFileUri(activity, new File(pdfPath));


            // API level 24 and later take the filtered-chooser path; lower levels build one
            // explicit intent per mail client below.
            if (Build.VERSION.SDK_INT >= 24) {
                final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));

                final Intent sendTo = new Intent(Intent.ACTION_SEND, Uri.fromParts(
                        "mailto", SettingsPrefs.getHomeMail(activity), null));
                sendTo.setType("message/rfc822");

                // sendToList holds apps that accept SEND of message/rfc822, and emailList holds
                // apps that answer SENDTO mailto:; matching their package names tells mail clients
                // apart from other apps that accept rfc822 content.
                List<ResolveInfo> sendToList = pm.queryIntentActivities(sendTo, PackageManager.MATCH_DEFAULT_ONLY);
                List<ResolveInfo> emailList = pm.queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);

                // split SEND handlers by whether they also handle SENDTO mailto:
                ArrayList<ComponentName> exclude = new ArrayList<ComponentName>();
                ArrayList<ComponentName> include = new ArrayList<ComponentName>();
                ArrayList<ComponentName> emailClients = new ArrayList<ComponentName>();

                // Each SEND handler is kept when any SENDTO handler shares its package name,
                // otherwise its component goes into exclude; e.g. a messaging app that takes
                // rfc822 attachments but not mailto: links ends up excluded from the chooser.
                for (ResolveInfo sendToInfo : sendToList) {
                    boolean found = false;

                    for (ResolveInfo emailInfo : emailList) {
                        if (sendToInfo.activityInfo.packageName.compareTo(emailInfo.activityInfo.packageName) == 0) {
                            include.add(new ComponentName(sendToInfo.activityInfo.packageName, sendToInfo.activityInfo.name));
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        exclude.add(new ComponentName(sendToInfo.activityInfo.packageName, sendToInfo.activityInfo.name));
                    }
                }

                Intent chooser = null;
                // The recipient is given both as the mailto data and as EXTRA_EMAIL, alongside
                // subject, body text and the PDF as EXTRA_STREAM.
                Intent intent = new Intent(Intent.ACTION_SEND, Uri.fromParts("mailto", SettingsPrefs.getHomeMail(activity), null));
                intent.putExtra(Intent.EXTRA_SUBJECT, docTitle);
                intent.putExtra(Intent.EXTRA_TEXT, SettingsPrefs.getHomeMailText(activity));
                intent.setType("message/rfc822");

                intent.putExtra(Intent.EXTRA_STREAM, uri);

                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { SettingsPrefs.getHomeMail(activity) });

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The chooser's target is not known in advance, so every package that resolves the
                // intent gets read access to the URI.
                List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                // The chooser gets an empty title, and EXTRA_EXCLUDE_COMPONENTS removes the
                // non-mail SEND handlers collected above.
                chooser = Intent.createChooser(intent, "");
                chooser.putExtra (Intent.EXTRA_EXCLUDE_COMPONENTS, exclude.toArray(new ComponentName[exclude.size()]));

                activity.startActivity(chooser);
            }
            else {
                // Only SENDTO mailto: handlers are offered here, each wrapped as an explicit SEND
                // intent aimed at that component and shown with its own label and icon.
                final List<ResolveInfo> emailList = pm.queryIntentActivities(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), PackageManager.GET_SIGNATURES);
                final List<LabeledIntent> emailListIntentList = new ArrayList<LabeledIntent>();

                for (ResolveInfo resolveInfo : emailList) {

                    String packageName = resolveInfo.activityInfo.packageName;

                    final Intent intent = new Intent();
                    intent.setPackage(packageName);
                    intent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("message/rfc822");

                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] {SettingsPrefs.getHomeMail(activity) });

                    intent.putExtra(Intent.EXTRA_SUBJECT, docTitle);
                    intent.putExtra(Intent.EXTRA_TEXT, SettingsPrefs.getHomeMailText(activity));
                    intent.putExtra(Intent.EXTRA_STREAM, uri);

                    emailListIntentList.add(new LabeledIntent(intent, packageName, resolveInfo.loadLabel(pm), resolveInfo.icon));
                }
                try {
                    //remove last element
                    String chooserTitle = "";
                    // createChooser needs one main intent, so the last labeled intent is taken out
                    // and used for it while the rest become EXTRA_INITIAL_INTENTS, listing each
                    // client once. With no email client the list is empty, remove throws, and the
                    // catch shows the toast.
                    final Intent chooserIntent = Intent.createChooser(emailListIntentList.remove(emailListIntentList.size()-1), chooserTitle);
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, emailListIntentList.toArray(new LabeledIntent[emailListIntentList.size()]));
                    activity.startActivity(chooserIntent);
                }
                catch (Exception ex) {
                    Toast.makeText(activity, "No email client found", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
