/*
 * Encodes the Bitmap held by a resource with the configured format and quality, recycles the
 * source resource, and returns the bytes wrapped in a SimpleResource.
 */
package transform;

import android.graphics.Bitmap;

import options.TransformOptions;

import resource.Resource2;

import java.io.ByteArrayOutputStream;

import bytes.SimpleResource;

public class BitmapCompressor implements Transformer {


    private final Bitmap.CompressFormat format;
    private final int quality;

    /**
     * Defaults to JPEG at quality 100.
     */
    public BitmapCompressor() {
        this(Bitmap.CompressFormat.JPEG, 100);
    }

    public BitmapCompressor(Bitmap.CompressFormat format, int quality) {
        this.format = format;
        this.quality = quality;
    }

    @Override
    public Resource2 transform(Resource2 resource, TransformOptions options) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        Bitmap bitmap = ((Bitmap) resource.get());

        bitmap.compress(format, quality, os);

        // Recycled only after compression has copied the pixels into the stream; callers must not
        // use the input resource afterwards.
        resource.recycle();


        return new SimpleResource(os.toByteArray());

    }
}
