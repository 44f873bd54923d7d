package com.zenvetec.mdscanlite;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * Toast-style overlay showing a downscaled preview of an image,
 * placed at the given offset from the top-left corner and hidden on touch.
 */
public class PreviewToast {
    public static void showScaledPreview(Activity activity, String jpeg, int maxXY, int xOffset, int yOffset) {
        LinearLayout layout = (LinearLayout) activity.getLayoutInflater().inflate(
                R.layout.preview,
                (ViewGroup) activity.findViewById(R.id.preview_layout_root));
        Toast toast = new Toast(activity);
        ScaledPreviewView view = new ScaledPreviewView(activity, toast);
        layout.addView(view);

        // The image is decoded before the toast is shown, so a large file delays its appearance.
        view.loadScaled(jpeg, maxXY);

        // Offsets are measured from the top-left corner because of the gravity flags.
        toast.setGravity(Gravity.TOP | Gravity.LEFT, xOffset, yOffset);
        // The preview also closes when touched, before the short duration ends.
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
}
