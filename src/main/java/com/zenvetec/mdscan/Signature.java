/*
 * Places the current signature image, named by SettingsPrefs.getCurSignature and read from the
 * app's private files, onto a page. The constructor makes the signature's longer side a tenth of
 * the page's longer side and puts its top-left corner at 80% of the page's width and height.
 * updateBounds keeps the left edge, top and height, and recomputes the width from the new image's
 * aspect ratio. bounds stays null whenever the signature file cannot be read.
 */
package com.zenvetec.mdscan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.RectF;

import java.io.InputStream;

public class Signature {
    Context context;
    public String fileName;
    RectF bounds;

    public Signature(Context context, Page currentPage){

        this.context = context;

        fileName = SettingsPrefs.getCurSignature(context);

        Point pageSize = AppUtils.getImageSizeFromFile(currentPage.pagePath());
        int w = pageSize.x;
        int h = pageSize.y;

        float w2;
        float h2;

        float signMax;

        try (InputStream in = context.openFileInput(fileName)) {
            Point signSize = AppUtils.getImageSize(in);
            w2 = signSize.x;
            h2 = signSize.y;
            signMax = (w > h ? (float) w : h) / 10.0F;
        }catch(Exception e){
            bounds = null;
            return;
        }

        // Example: a 2000x1000 page gives signMax 200; a 400x100 signature gives zoom 0.5, so
        // bounds are (1600, 800, 1800, 850).
        float zoom;

        if( w2 > h2 ){
            zoom = signMax / w2;
        }else{
            zoom = signMax / h2;
        }

        float x = w * 8.0F / 10.0F;
        float y = h * 8.0F / 10.0F;
        bounds = new RectF(x, y, w2 * zoom + x, h2 * zoom + y);
    }

    public Bitmap loadBitmap(){
        try(InputStream in = context.openFileInput(fileName)){
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return bitmap;
        }catch(Exception e){
            return null;
        }
    }

    public void updateBounds(Context context, Page currentPage){
        fileName = SettingsPrefs.getCurSignature(context);

        float w2, h2;

        try (InputStream in = context.openFileInput(fileName)) {
            Point signSize = AppUtils.getImageSize(in);
            w2 = signSize.x;
            h2 = signSize.y;
        }catch(Exception e){
            bounds = null;
            return;
        }

        // With no earlier box, placement starts over as in the constructor.
        if (bounds == null) {
            bounds = new Signature(context, currentPage).bounds;
            return;
        }

        // Example: a 50-high box and a 300x150 signature give ratio 1/3 and a new width of 100.
        float ratio = bounds.height()/h2;
        bounds.right = bounds.left + w2 * ratio;
    }

}
