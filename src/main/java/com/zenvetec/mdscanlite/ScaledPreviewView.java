/*
 * Image view that decodes a JPEG at a reduced power-of-two sample size and hides itself and its
 * toast when touched.
 */
package com.zenvetec.mdscanlite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

public class ScaledPreviewView extends ImageView {
    Toast toast;

    public ScaledPreviewView(Context context, Toast toast) {
        super(context);
        this.toast = toast;
    }

    public void loadScaled(String jpeg, int maxXY) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(jpeg, options);

        int width = options.outWidth, height = options.outHeight;
        int sample = 1;
        // Doubles the sample until both sides fit maxXY, stopping at 16; for example, 4000x3000
        // with maxXY 500 stops at 8 (500x375).
        while (sample < 16) {
            if ((width / sample) <= maxXY && (height / sample) <= maxXY)
                break;
            sample *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;

        Bitmap bitmap = BitmapFactory.decodeFile(jpeg, options);

        this.setImageBitmap(bitmap);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.setVisibility(View.GONE);
        // Cancels the toast and returns true, so the touch is consumed.
        toast.cancel();
        return true;
    }
}
