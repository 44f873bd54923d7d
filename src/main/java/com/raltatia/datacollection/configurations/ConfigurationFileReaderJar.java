/*
 * Loads configuration/default_config.json from the classpath through this class's own class loader
 * and returns it as text. It returns null when the resource is absent or reading fails.
 */
package com.raltatia.datacollection.configurations;

import com.raltatia.datacollection.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;

class ConfigurationFileReaderJar implements ConfigurationFileReader
{
    @Override
    public final String readConfiguration()
    {
        return readFromJar();
    }

    private String readFromJar()
    {
        ClassLoader classLoader = getClass().getClassLoader();
        // ClassLoader resource names are resolved from the root of the classpath, so this path
        // must not begin with a slash.
        InputStream stream = classLoader.getResourceAsStream("configuration/default_config.json");

        if (stream != null)
        {
            try
            {
                return StringUtils.readStream(stream);
            }
            catch (IOException e)
            {
                return null;
            }
        } else {
            return null;
        }
    }

}
