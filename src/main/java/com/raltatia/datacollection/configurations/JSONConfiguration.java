/*
 * Wraps one JSONObject and returns typed values, falling back instead of throwing when a key is
 * missing or has the wrong type. Ints and booleans fall back to a default supplied by the caller,
 * strings to "", and objects and arrays to new empty containers. The section getters in
 * ConfigurationImplementation rely on this to turn absent keys into their hard-coded defaults.
 */
package com.raltatia.datacollection.configurations;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JSONConfiguration
{
    private JSONObject json;

    JSONConfiguration(JSONObject json) {
        this.json = json;
    }

    /**
     * org.json getInt also accepts numeric strings, so "250" gives 250. A value like "abc", or a
     * missing key, leaves the default in place.
     */
    private static int getIntOrDefault(JSONObject json, String key, int defaultValue) {
        try
        {
            defaultValue = json.getInt(key);

            new StringBuilder("Value for [")
                    .append(key)
                    .append("] is ")
                    .append(defaultValue);
        }
        catch (Exception e)
        {
        }

        return defaultValue;

    }

    /**
     * org.json getBoolean accepts true or false, and also the strings "true" and "false" in any
     * letter case. Any other value leaves the default.
     */
    private static boolean getBooleanOrDefault(JSONObject json, String key, boolean defaultValue)
    {
        try
        {
            defaultValue = json.getBoolean(key);

            new StringBuilder("Value for [")
                    .append(key)
                    .append("] is ")
                    .append(defaultValue);
        }
        catch (Exception e)
        {
        }

        return defaultValue;
    }

    final int getInt(String key, int defaultValue) {
        return getIntOrDefault(json, key, defaultValue);
    }

    final String getString(String key) {
        String value = "";
        try {
            value = json.getString(key);
        } catch (JSONException ignored) {
        }
        return value;
    }

    final boolean getBoolean(String key, boolean defaultValue) {
        return getBooleanOrDefault(json, key, defaultValue);
    }

    /**
     * Returns a new empty object on failure, so callers can chain a further lookup without
     * checking for null.
     */
    final JSONObject getJSONObject(String key) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = json.getJSONObject(key);
        } catch (JSONException ignored) {
        }

        return jsonObject;
    }

    final JSONArray getJSONArray2(String key) {
        JSONArray jsonArray = new JSONArray();
        try {
            jsonArray = json.getJSONArray(key);
        } catch (JSONException ignored) {
            new StringBuilder("getJSONArray() called with: name = [").append(key).append("]");
        }

        return jsonArray;
    }
}
