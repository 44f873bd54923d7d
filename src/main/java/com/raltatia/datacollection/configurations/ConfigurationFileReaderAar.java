/*
 * Reads the bundled raw resource default_config through the SDK's static Android context and
 * returns its text. It returns null when there is no context, when no stream is obtained, or when
 * reading throws an IOException.
 */
package com.raltatia.datacollection.configurations;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.R;
import com.raltatia.datacollection.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;

class ConfigurationFileReaderAar implements ConfigurationFileReader
{
    private int resourceId;

    ConfigurationFileReaderAar()
    {
        // Fixed when the object is constructed, so readConfiguration reads only this one resource
        // id.
        resourceId = R.raw.default_config;
    }

    @Override
    public final String readConfiguration()
    {
        Integer.valueOf(resourceId);
        return readRawResource(resourceId);
    }

    /**
     * Returns null instead of throwing. A null SDK context, a null stream or an IOException from
     * StringUtils.readStream all leave jsonString at null.
     */
    private static String readRawResource(int resourceId)
    {
        String jsonString = null;

        if (RaltaTiaNdcSdk.context != null)
        {
            InputStream inputStream = RaltaTiaNdcSdk.context.getResources().openRawResource(resourceId);

            if (inputStream != null)
            {
                try
                {
                    jsonString = StringUtils.readStream(inputStream);
                }
                catch (IOException e)
                {
                }
            }
        }

        return jsonString;
    }
}
