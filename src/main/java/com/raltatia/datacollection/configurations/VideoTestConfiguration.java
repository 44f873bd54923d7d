/*
 * Holds one entry of the video "tests" array: a selection weight plus routine, resource and
 * quality strings. Fields are read leniently, so a missing one becomes 0 or "" instead of an
 * exception. ConfigurationManager collects these entries and passes their probability values to a
 * weighted pick.
 */
package com.raltatia.datacollection.configurations;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoTestConfiguration {
    /**
     * Weight passed to Utils.pickIndexByProbability; 0 when the field is missing or not numeric.
     */
    int probability;
    public String routine;
    public String resource;
    public String quality;

    public VideoTestConfiguration(JSONObject object) {
        this.probability = readInt(object, "probability");
        this.routine = readString(object, "routine");
        this.resource = readString(object, "resource");
        this.quality = readString(object, "quality");
    }

    /**
     * NullPointerException is caught as well, so a null object yields defaults rather than failing
     * construction.
     */
    private static int readInt(JSONObject object, String name) {
        try
        {
           return object.getInt(name);
        } catch (JSONException | NullPointerException ignored)
        {
            return 0;
        }
    }

    private static String readString(JSONObject object, String name) {
        try
        {
            return object.getString(name);
        } catch (JSONException | NullPointerException ignored)
        {
            return "";
        }
    }

    @Override
    public String toString() {
        return "VideoTestConfiguration{" +
                "probability=" + probability +
                ", routine='" + routine + '\'' +
                ", resource='" + resource + '\'' +
                ", quality='" + quality + '\'' +
                '}';
    }
}
