/*
 * Dialogs for choosing a page size and for merging the document's pages into a new document.
 * showSizeDialog edits the custom size, which is stored in inches and shown in millimetres when
 * the saved units setting is 0 or in inches when it is 1, converting the fields as the units
 * spinner changes. showMergeDialog writes the chosen size preset to the docsize preference on each
 * pick and opens showSizeDialog for the custom entry. On OK it prints the current ScanDocument
 * into a new one in a background task, then makes the new one the current instance.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.zenvetec.mdscanlite.R;

import java.util.Arrays;

public abstract class PageSizeDialogs {

    /**
     * docSizeSummary and onOkListener may be null; when given, they receive the new size text and
     * the OK click after a valid size is saved.
     */
    public static void showSizeDialog(final Activity activity, final TextView docSizeSummary,
                                      final DialogInterface.OnClickListener onOkListener) {
        // prompt user to select custom size.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater factory = activity.getLayoutInflater();
        final View myinflater = factory.inflate(R.layout.setsize, null);
        builder.setView(myinflater);

        Spinner units_val = (Spinner) myinflater.findViewById(R.id.units_val);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.units, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        units_val.setAdapter(adapter);
        units_val.setSelection(SettingsPrefs.getUnits(activity));

        final EditText widthVal = (EditText) myinflater.findViewById(R.id.width_val);
        final EditText heightVal = (EditText) myinflater.findViewById(R.id.height_val);
        float p[] = new float[2];
        SettingsPrefs.loadCustomDocSize(activity, p);
        // Stored values are inches; with units 0 they are shown in millimetres cut to one decimal,
        // so 10 inches shows as 254.0.
        if (SettingsPrefs.getUnits(activity) == 0) {
            p[0] *= 25.4;
            p[1] *= 25.4;
            p[0] = ((int) (p[0] * 10)) / 10.f;
            p[1] = ((int) (p[1] * 10)) / 10.f;
        }

        widthVal.setText(Float.toString(p[0]));
        heightVal.setText(Float.toString(p[1]));

        units_val.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int selected, long id) {
                try {
                // Converts only when the selection differs from the saved units, so when the
                // spinner reports its initial selection the fields are left alone. The added
                // amount turns truncation into rounding: 210 mm gives 8.2677 in, plus .005 is
                // 8.2727, kept as 8.27.
                if (SettingsPrefs.getUnits(activity) == 0) {
                    if (selected == 1) {
                        float w = Float.parseFloat(widthVal.getText().toString()) / 25.4f;
                        float h = Float.parseFloat(heightVal.getText().toString()) / 25.4f;
                        w += .005f;
                        h += .005f;
                        w = ((int) (w * 100)) / 100.f;
                        h = ((int) (h * 100)) / 100.f;
                        widthVal.setText(Float.toString(w));
                        heightVal.setText(Float.toString(h));
                    }
                } else {
                    if (selected == 0) {
                        // Back to millimetres, rounded to one decimal: 8.27 in is 210.058 mm, plus
                        // .05 is 210.108, kept as 210.1.
                        float w = Float.parseFloat(widthVal.getText().toString()) * 25.4f;
                        float h = Float.parseFloat(heightVal.getText().toString()) * 25.4f;
                        w += .05f;
                        h += .05f;
                        w = ((int) (w * 10)) / 10.f;
                        h = ((int) (h * 10)) / 10.f;
                        widthVal.setText(Float.toString(w));
                        heightVal.setText(Float.toString(h));
                    }
                }
                } catch (NumberFormatException e) {
                    // Text that is empty or not a number is left as typed.
                }

                // Saved on every selection, before OK, so the next conversion compares against the
                // unit now shown in the fields.
                SettingsPrefs.setUnits(activity, selected);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // A field that does not parse throws here and is ignored, and the dialog still
                // closes with nothing saved.
                try {
                    String s1 = widthVal.getText().toString();
                    String s2 = heightVal.getText().toString();
                    float p[] = new float[2];
                    p[0] = Float.parseFloat(s1);
                    p[1] = Float.parseFloat(s2);
                    // The fields hold millimetres when units is 0, so they are turned back into
                    // inches before saving; values that are zero or negative save nothing and skip
                    // the listener.
                    if (SettingsPrefs.getUnits(activity) == 0) {
                        p[0] /= 25.4f;
                        p[1] /= 25.4f;
                    }

                    if ((p[0] > 0) && (p[1] > 0)) {
                        SettingsPrefs.setCustDocSize(activity, p);

                        if (docSizeSummary != null) {
                            // The summary uses the text as typed, not the converted inches.
                            String d = s1 + "x" + s2;
                            if (SettingsPrefs.getUnits(activity) == 0) {
                                d += "mm";
                            } else {
                                d += "\"";
                            }

                            docSizeSummary.setText(d);
                        }

                        if (onOkListener != null)
                            onOkListener.onClick(dialog, whichButton);
                    }
                } catch (Throwable exc) {
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        builder.show();
    }


    /**
     * Returns an empty string for preset 0. Otherwise it loads the size in inches and rounds it to
     * the nearest tenth of a millimetre or hundredth of an inch, so 8.5 by 11 inches with units 1
     * reads 8.5x11.0 followed by an inch mark.
     */
    private static String formatDocSize(Activity activity) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String docsize = prefs.getString("docsize", "0");
        if (docsize.equals("0")) {
            return "";
        } else {
            float p[] = new float[2];
            SettingsPrefs.loadDocSize(activity, p);
            if (SettingsPrefs.getUnits(activity) == 0) {
                p[0] *= 25.4f;
                p[1] *= 25.4f;
                p[0] = ((int) ((p[0] + .05) * 10)) / 10.f;
                p[1] = ((int) ((p[1] + .05) * 10)) / 10.f;
            } else {
                p[0] = ((int) ((p[0] + .005) * 100)) / 100.f;
                p[1] = ((int) ((p[1] + .005) * 100)) / 100.f;
            }
            String d = Float.toString(p[0]) + "x" + Float.toString(p[1]);
            if (SettingsPrefs.getUnits(activity) == 0) {
                d += "mm";
            } else {
                d += "\"";
            }

            return d;
        }
    }

    public static void showMergeDialog(final PagesListFragment fragment) {
        final Activity activity = fragment.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater factory = activity.getLayoutInflater();
        final View myinflater = factory.inflate(R.layout.merge_pages, null);

        View img_per_page_layout = myinflater.findViewById(R.id.img_per_page_layout);

        Resources res = activity.getResources();
        // sizes holds the labels and sizes_val the stored values at matching positions, so one
        // spinner position indexes both.
        final String[] sizes = res.getStringArray(R.array.docsizes);
        final String[] sizes_val = res.getStringArray(R.array.docsizes_val);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        final String docsize = prefs.getString("docsize", "0");

        final int ssel = Arrays.asList(sizes_val).indexOf(docsize);

        Spinner sizesSelector = (Spinner) myinflater.findViewById(R.id.docsize_sp);
        ArrayAdapter adapterS = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, sizes);
        adapterS.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sizesSelector.setAdapter(adapterS);
        sizesSelector.setSelection(ssel);


        // A one-element array so the listener can change it. The spinner also reports the preset
        // set by setSelection as a selection, and this flag keeps that first call from opening the
        // custom size dialog; only a later pick of the custom value -1 opens it.
        final boolean[] firstSelection = new boolean[1];
        firstSelection[0] = true;

        final TextView docsize_sum = (TextView) myinflater.findViewById(R.id.docsize_sum);
        sizesSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, final View view, int selected, long id) {
                // The images-per-page settings are shown only for the first preset.
                img_per_page_layout.setVisibility((selected == 0) ? View.VISIBLE : View.GONE);

                if (sizes_val[selected].equals("-1") && (!firstSelection[0])) {
                    showSizeDialog(activity, docsize_sum, null);
                }

                String newDocSize = sizes_val[selected];

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = prefs.edit();
                // Each pick is written to the preference at once with commit, so it stays even if
                // the dialog is cancelled.
                editor.putString("docsize", newDocSize);
                editor.commit();

                firstSelection[0] = false;
                // Refreshed after the write because formatDocSize reads the preference just saved.
                docsize_sum.setText(formatDocSize(activity));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // SettingsPrefs stores the spinner positions rather than these values, so the order of the
        // arrays must match what was saved.
        final String[] imgs = new String[]{"2", "4", "6"};
        final String[] dpis = new String[]{"100", "200", "300"};

        final Spinner img_per_page_sp = (Spinner) myinflater.findViewById(R.id.img_per_page_sp);
        final Spinner dpi_sp = (Spinner) myinflater.findViewById(R.id.dpi_sp);
        ArrayAdapter adapter1 = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, imgs);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ArrayAdapter adapter2 = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, dpis);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        img_per_page_sp.setAdapter(adapter1);
        dpi_sp.setAdapter(adapter2);
        int imgId = SettingsPrefs.getMergePagesImgs(activity);
        int dpiId = SettingsPrefs.getMergePagesDpi(activity);
        img_per_page_sp.setSelection(imgId);
        dpi_sp.setSelection(dpiId);

        final EditText docNewName = (EditText) myinflater.findViewById(R.id.newname);
        docNewName.setText(ScanDocument.getInstance().getTitle() + "(merged)");

        builder.setView(myinflater)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SettingsPrefs.setMergePagesImgs(activity, img_per_page_sp.getSelectedItemPosition());
                        SettingsPrefs.setMergePagesDpi(activity, dpi_sp.getSelectedItemPosition());
                        // Turns the chosen positions into numbers; for example, position 1 in each
                        // gives 4 images per page at 200 dpi.
                        final int imgsPerPage = Integer.parseInt(imgs[img_per_page_sp.getSelectedItemPosition()]);
                        final int dpi = Integer.parseInt(dpis[dpi_sp.getSelectedItemPosition()]);
                        final String newName = docNewName.getText().toString();
                        // A new document in the same folder as the current one, titled from the
                        // name field, which starts as the current title plus (merged).
                        final ScanDocument doc = new ScanDocument(activity, ScanDocument.getInstance().getDocFolder());
                        doc.setTitle(fragment.getActivity(), newName);
                        new BackgroundTask2(activity) {
                            @Override
                            public void runInBackground() {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                                // docsize is read again here rather than taken from the outer
                                // variable, because picks made in the dialog have rewritten the
                                // preference.
                                String docsize = prefs.getString("docsize", "0");
                                // printTo runs on the current instance before setInstance replaces
                                // it, so the pages come from the old document; the last argument
                                // is true unless the preset is 0.
                                ScanDocument.getInstance().printTo(activity, doc, imgsPerPage, dpi, !docsize.equals("0"));
                                ScanDocument.setInstance(doc);
                            }

                            @Override
                            public void onFinished() {
                                // Reloads the list so it shows the merged document, which is now
                                // the current one.
                                fragment.reloadPages();
                            }
                        };
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

        builder.show();
    }

}
