package com.zenvetec.mdscan;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads only what a saved PageTemplate holds: the template, its page groups and pages, and the
 * JDK types of their fields. Any other class in the stream is refused.
 */
public class SafeObjectInputStream extends ObjectInputStream {

    private static final Set<String> ALLOWED = new HashSet<>(Arrays.asList(
            PageTemplate.class.getName(),
            PageTemplate.class.getName() + "$PageGroup",
            Page.class.getName(),
            "java.util.ArrayList",
            "java.lang.String",
            "java.lang.Number",
            "java.lang.Integer",
            "java.lang.Long",
            "java.lang.Float",
            "java.lang.Double",
            "java.lang.Boolean",
            "[I", "[J", "[F", "[D", "[Z", "[B", "[C"));

    public SafeObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        if (!ALLOWED.contains(desc.getName()))
            throw new InvalidClassException(desc.getName(), "not a page template class");
        return super.resolveClass(desc);
    }
}
