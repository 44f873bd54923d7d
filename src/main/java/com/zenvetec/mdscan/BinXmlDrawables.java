package com.zenvetec.mdscan;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Inflates a drawable from compiled (binary) XML bytes, as a drawable resource copied out with
 * openRawResource holds them. The platform parses such bytes with its XmlBlock class, which is
 * not public API; null when it can't be reached or the bytes are not a drawable.
 */
public abstract class BinXmlDrawables {

    public static Drawable loadDrawable(Context context, byte[] data) {
        try {
            Class<?> blockClass = Class.forName("android.content.res.XmlBlock");
            Constructor<?> constructor = blockClass.getDeclaredConstructor(byte[].class);
            constructor.setAccessible(true);
            Object block = constructor.newInstance((Object) data);
            Method newParser = blockClass.getDeclaredMethod("newParser");
            newParser.setAccessible(true);
            XmlResourceParser parser = (XmlResourceParser) newParser.invoke(block);
            try {
                return Drawable.createFromXml(context.getResources(), parser, context.getTheme());
            } finally {
                parser.close();
            }
        } catch (Throwable t) {
            return null;
        }
    }
}
