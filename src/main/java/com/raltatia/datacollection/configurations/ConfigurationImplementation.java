/*
 * Holds the parsed configuration as five static JSON sections and answers typed lookups, each with
 * a hard-coded fallback. loadConfiguration parses the raw text and keeps its "content" object as
 * the root. loadBackgroundConfig, loadSpeedtestConfig and loadVideoConfig then take "background",
 * "speedtest" (with its nested "test_config") and "video" out of the root's "config" object, so
 * they must run after it. A parse failure replaces the affected section with an empty object,
 * which makes its getters return their defaults.
 */
package com.raltatia.datacollection.configurations;

import com.raltatia.datacollection.utils.NetworkTypeUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigurationImplementation implements Configuration
{
    /**
     * Static, so every instance and every static helper reads the same sections. A load replaces a
     * section wholesale rather than mutating it.
     */
    private static JSONConfiguration backgroundConfig;
    private static JSONConfiguration rootConfig;
    private static JSONConfiguration speedtestConfig;
    private static JSONConfiguration testConfig;
    private static JSONConfiguration videoConfig;

    /**
     * Resets every section to an empty object, so getters return defaults before any load.
     * Constructing an instance also discards sections that were loaded earlier.
     */
    ConfigurationImplementation() {
        rootConfig = new JSONConfiguration(new JSONObject());
        speedtestConfig = new JSONConfiguration(new JSONObject());
        testConfig = new JSONConfiguration(new JSONObject());
        backgroundConfig = new JSONConfiguration(new JSONObject());
        videoConfig = new JSONConfiguration(new JSONObject());
    }

    static void loadSpeedtestConfig()
    {
        try
        {
            // The first lookup goes through JSONConfiguration and yields an empty object if
            // "config" is missing. The second is a plain org.json call, which throws when
            // "speedtest" is absent and so lands in the outer catch.
            JSONObject jsonObject = rootConfig.getJSONObject("config")
                    .getJSONObject("speedtest");
            speedtestConfig = new JSONConfiguration(jsonObject);

            try
            {
                // JSONConfiguration.getJSONObject returns an empty object for a missing
                // "test_config" instead of throwing, so test lookups then fall back to their
                // defaults.
                JSONObject object = speedtestConfig.getJSONObject("test_config");
                testConfig = new JSONConfiguration(object);
            } catch (Exception e) {
                testConfig = new JSONConfiguration(new JSONObject());
            }

        } catch (Exception e) {
            speedtestConfig = new JSONConfiguration(new JSONObject());
        }
    }

    static void loadBackgroundConfig()
    {
        try
        {
            JSONObject jsonObject = rootConfig.getJSONObject("config")
                    .getJSONObject("background");
            backgroundConfig = new JSONConfiguration(jsonObject);

        } catch (Exception e) {
            backgroundConfig = new JSONConfiguration(new JSONObject());
        }
    }

    static void loadVideoConfig()
    {
        try {
            JSONObject jsonObject = rootConfig.getJSONObject("config")
                    .getJSONObject("video");
            videoConfig = new JSONConfiguration(jsonObject);

        } catch (Exception e) {
            videoConfig = new JSONConfiguration(new JSONObject());
        }
    }

    /**
     * Percentage that ConfigurationManager.shouldRunVideoTest compares against a random draw from
     * 0 to 99. A value of 0 never runs the test, and 100 or more always runs it.
     */
    public static int getVideoProbability()
    {
        return backgroundConfig.getInt("video_probability_post_speed", 0);
    }

    public static JSONArray getLatencyServers()
    {
        // getJSONArray2 gives an empty array rather than null when the key is missing.
        return testConfig.getJSONArray2("latency_servers");
    }

    public static JSONArray getDownloadServers()
    {
        return testConfig.getJSONArray2("download_servers");
    }

    public static String getServerSelectionMethod()
    {
        // Empty string when the key is absent. ConfigurationManager upper-cases this value and
        // maps it onto ServerSelectionMethod.
        return testConfig.getString("server_selection_method");
    }

    public static JSONArray getUploadServers()
    {
        return testConfig.getJSONArray2("upload_servers");
    }

    public static JSONArray getTests()
    {
        return videoConfig.getJSONArray2("tests");
    }

    /**
     * Expects a JSON object whose "content" member holds the settings; null or unparsable text, or
     * a missing "content", gives an empty root. Only the root is replaced here, so the section
     * loaders must be called afterwards to pick up the new data.
     */
    static void loadConfiguration(String configurationJson)
    {
        try
        {
            JSONObject configurationJSONO = new JSONObject(configurationJson);
            JSONObject content = configurationJSONO.getJSONObject("content");
            rootConfig = new JSONConfiguration(content);
        } catch (Exception e) {
            rootConfig = new JSONConfiguration(new JSONObject());
        }
    }

    /**
     * Instance getters read the static sections, so an instance created earlier still reflects
     * whatever the latest load produced.
     */
    @Override
    public final int getPingWaitTime() {
        return speedtestConfig.getInt("ping_wait_time", 50);
    }

    @Override
    public final int getPingMaxDuration() {
        return speedtestConfig.getInt("ping_max_duration", 10000);
    }

    @Override
    public final int getMetaId() {
        // -999 marks that no metaId was loaded. RemoteConfigurationDownloaderTask compares this
        // value with the remote one by inequality, so any remote id other than -999 counts as new.
        return rootConfig.getInt("metaId", -999);
    }

    @Override
    public final int getServerSelectionLatencyThreshold(int networkType) {
        // Maps the platform network type to a generation, then reads that generation's key from
        // the test section. For example, a 3G type with no "server_selection_latency_threshold_3g"
        // key yields 95. The default branch returns a fixed 90 for any other generation and does
        // not consult the configuration.
        NetworkTypeUtils.LatencyGeneration latencyGeneration = NetworkTypeUtils.getLatencyGeneration(networkType);

        switch (latencyGeneration)
        {
            case UNKNOWN:
                return testConfig.getInt("server_selection_latency_threshold", 90);
            case TWO_G:
                return testConfig.getInt("server_selection_latency_threshold_2g", 415);
            case TWO_G_P:
                return testConfig.getInt("server_selection_latency_threshold_2gp", 415);
            case THREE_G:
                return testConfig.getInt("server_selection_latency_threshold_3g", 95);
            case THREE_G_P:
                return testConfig.getInt("server_selection_latency_threshold_3gp", 80);
            case FOUR_G:
                return testConfig.getInt("server_selection_latency_threshold_4g", 50);
            default:
                return 90;
        }
    }

    @Override
    public final int getPingTimeout() {
        return speedtestConfig.getInt("ping_timeout", 3000);
    }

    @Override
    public final int getDownloadThreads() {
        return speedtestConfig.getInt("download_threads", 4);
    }

    @Override
    public final int getUploadThreads() {
        return speedtestConfig.getInt("upload_threads", 2);
    }

    @Override
    public final int getDownloadDurationBg() {
        return speedtestConfig.getInt("download_duration_bg", 5000);
    }

    @Override
    public final int getDownloadDurationFg() {
        return speedtestConfig.getInt("download_duration_fg", 10000);
    }

    @Override
    public final int getUploadDurationBg() {
        return speedtestConfig.getInt("upload_duration_bg", 5000);
    }

    @Override
    public final int getUploadDurationFg() {
        return speedtestConfig.getInt("upload_duration_fg", 10000);
    }

    @Override
    public final int getDownloadTimeout() {
        return speedtestConfig.getInt("download_timeout", 5000);
    }

    @Override
    public final int getUploadTimeout() {
        return speedtestConfig.getInt("upload_timeout", 5000);
    }

    @Override
    public final int getTargetDtDeltaInterval() {
       return backgroundConfig.getInt("target_dt_delta_interval", 400);
    }

    @Override
    public final int getMinimumWifiscanIntervalMs() {
        return backgroundConfig.getInt("minimum_wifiscan_interval_ms", 1200000);
    }

    @Override
    public final boolean isWifiscanEnabled() {
        return backgroundConfig.getBoolean("wifiscan_enabled", true);
    }

    @Override
    public final boolean isSpeedOneshotEnabled() {
        return backgroundConfig.getBoolean("speed_oneshot_enabled", false);
    }

    @Override
    public final int getSpeedOneshotDelayMs() {
        return backgroundConfig.getInt("speed_oneshot_delay_ms", 20000);
    }

    @Override
    public final int getCoreDelayStandard() {
        return backgroundConfig.getInt("core_delay_standard", 1000);
    }

    @Override
    public final int getCorePeriodStandard() {
        return backgroundConfig.getInt("core_period_standard", 15000);
    }

    @Override
    public final int getSpeedCellDelay() {
        // 86400000 matches the dayInMs constant used by the downloader task, and 432000000 is five
        // times that.
        return backgroundConfig.getInt("speed_cell_delay", 86400000);
    }

    @Override
    public final int getSpeedCellPeriod() {
        return backgroundConfig.getInt("speed_cell_period", 432000000);
    }

    @Override
    public final int getSpeedWifiDelay() {
        return backgroundConfig.getInt("speed_wifi_delay", 432000000);
    }

    @Override
    public final int getSpeedWifiPeriod() {
        return backgroundConfig.getInt("speed_wifi_period", 432000000);
    }

    @Override
    public final boolean isCoreEnabled() {
        return backgroundConfig.getBoolean("core_enabled", true);
    }

    @Override
    public final boolean isSpeedCellEnabled() {
        return backgroundConfig.getBoolean("speed_cell_enabled", true);
    }

    @Override
    public final boolean isSpeedWifiEnabled() {
        return backgroundConfig.getBoolean("speed_wifi_enabled", true);
    }

    @Override
    public final int getTestLength() {
        return videoConfig.getInt("test_length", 10000);
    }

    /**
     * Read from the speedtest section like the ping timings above; falls back to 5 when the key is
     * absent or not an integer.
     */
    @Override
    public final int getNumPings() {
        return speedtestConfig.getInt("num_pings", 5);
    }

}
