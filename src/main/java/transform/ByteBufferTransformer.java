/*
 * Copies the buffer of the GifDrawable held by a resource into a byte array, via ByteBufferUtil,
 * and returns it as a new SimpleResource.
 */
package transform;

import util.ByteBufferUtil;

import options.TransformOptions;

import resource.Resource2;

import java.nio.ByteBuffer;

import bytes.SimpleResource;

import gif.GifDrawable;

public class ByteBufferTransformer implements Transformer {
    @Override
    public Resource2 transform(Resource2 resource, TransformOptions options) {

        GifDrawable gifDrawable = (GifDrawable) resource.get();

        ByteBuffer byteBuffer = gifDrawable.getBuffer();

        return new SimpleResource(ByteBufferUtil.toBytes(byteBuffer));
    }
}
