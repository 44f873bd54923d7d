/*
 * Passes the incoming resource, together with the Android Resources, to BitmapResources.obtain and
 * returns its result.
 */
package transform;

import util.Preconditions;

import android.content.res.Resources;

import options.TransformOptions;

import resource.Resource2;

import bitmap.BitmapResources;

public class ResourceTransformer implements Transformer {
    private final Resources resources;

    public ResourceTransformer(Resources resources) {
        // A null Resources is rejected here, at construction, rather than on the first transform.
        this.resources = (Resources) Preconditions.checkNotNull(resources);
    }


    @Override
    public Resource2 transform(Resource2 resource, TransformOptions options) {
        return BitmapResources.obtain(resources, resource);

    }
}
