/*
 * Shows the text input dialog, types padded text, presses OK and checks that the listener gets the
 * trimmed text and the dialog closes.
 */
package app.painter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.zenvetec.mdscanlite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The text tool's input dialog hands the trimmed text to its OK listener. */
@RunWith(RobolectricTestRunner.class)
public class InputDialogsTest {

    @Test
    public void okPassesTheTrimmedText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the lambda store the text that the listener receives in the
        // clicked view's tag.
        final String[] got = new String[1];
        InputDialogs.showTextInputDialog(activity, null, v -> got[0] = (String) v.getTag(), null);
        // The dialog just opened by showTextInputDialog is the latest one Robolectric recorded.
        Dialog d = ShadowDialog.getLatestDialog();
        EditText edit = d.findViewById(R.id.edit);
        edit.setText("  Hello  ");
        d.findViewById(R.id.ok_btn).performClick();
        assertEquals("Hello", got[0]);
        // Pressing OK also dismisses the dialog.
        assertFalse(d.isShowing());
    }
}
