/*
 * Mutable holder for one Toast reference that callers read and replace through the public field.
 */
package ui.preview;

import android.widget.Toast;

public class ToastHolder {

    public Toast toast;
}
