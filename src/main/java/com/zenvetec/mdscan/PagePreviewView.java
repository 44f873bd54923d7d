/*
 * Shows a page image as a short toast placed at given screen coordinates, decoding it at reduced
 * size to save memory; touching the image hides it and cancels the toast.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenvetec.mdscanlite.R;

public class PagePreviewView extends ImageView {
    Toast toast = null;

    public PagePreviewView(Context context, Toast ttoast) {
        super(context);
        toast = ttoast;
    }

    public static void show(Activity activity, String filename, int size, int x, int y)  {
        LinearLayout myTabLayout =
                (LinearLayout) activity.getLayoutInflater().inflate(R.layout.preview,
                        (ViewGroup) activity.findViewById(R.id.preview_layout_root));

        Toast toast = new Toast(activity);

        final PagePreviewView image = new PagePreviewView(activity, toast);
        myTabLayout.addView(image);

        image.setSampledImage(filename, size);
        // x and y are offsets from the top-left corner because of the LEFT and TOP gravity.
        toast.setGravity(Gravity.LEFT | Gravity.TOP, x, y);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(myTabLayout);
        toast.show();
    }

    public void setSampledImage(String fname, int imageWidth) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fname, bounds);

        int w = bounds.outWidth;
        int h = bounds.outHeight;
        int sf = 1;

        // Raises the factor until both sides fit within imageWidth, stopping at 16. For a
        // 4000x3000 image and imageWidth 300, 4000/13 is 307 and 4000/14 is 285, so sf becomes 14.
        while (sf < 16 && (w / sf > imageWidth || h / sf> imageWidth))
            sf++;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sf;

        Bitmap unscaledBitmap = BitmapFactory.decodeFile(fname, opts);

        setImageBitmap(unscaledBitmap);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true to consume the touch, so a single tap dismisses the preview.
        setVisibility(View.GONE);
        toast.cancel();
        return true;
    }
}
