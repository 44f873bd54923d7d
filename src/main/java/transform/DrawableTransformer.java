/*
 * Routes a Drawable resource by its concrete type. A BitmapDrawable's bitmap is wrapped through
 * BitmapUtils.obtain with the pool and passed to the bitmap transformer. A GifDrawable resource
 * goes unchanged to the drawable transformer. Any other drawable yields null, which callers must
 * handle.
 */
package transform;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import options.TransformOptions;

import resource.Resource2;

import pool.BitmapPool;

import bitmap.BitmapUtils;

import gif.GifDrawable;

public final class DrawableTransformer implements Transformer {
    /**
     * Passed to BitmapUtils.obtain when a BitmapDrawable's bitmap is wrapped as a resource.
     */
    private final BitmapPool bitmapPool;
    private final Transformer bitmapTransformation;
    private final Transformer drawableTransformation;

    public DrawableTransformer(BitmapPool bitmapPool, Transformer bitmapTransformation, Transformer drawableTransformation) {
        this.bitmapPool = bitmapPool;
        this.bitmapTransformation = bitmapTransformation;
        this.drawableTransformation = drawableTransformation;
    }

    /**
     * Returns its argument as is, so the GifDrawable branch hands over the original resource.
     */
    private static Resource2 unwrap(Resource2 resource) {
        // The resource is passed on unchanged.
        return resource;
    }

    @Override
    public Resource2 transform(Resource2 resource, TransformOptions options) {
        Drawable drawable = (Drawable) resource.get();
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            Resource2 bitmapResource =
                    BitmapUtils.obtain(bitmapDrawable.getBitmap(), bitmapPool);
            return bitmapTransformation.transform(bitmapResource, options);
        } else if (drawable instanceof GifDrawable) {
            return drawableTransformation.transform(unwrap(resource), options);
        } else {
            // We don't know how to handle this, so we're done.
            return null;
        }
    }
}
