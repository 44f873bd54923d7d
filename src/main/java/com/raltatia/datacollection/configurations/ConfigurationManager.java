/*
 * Lazily creates one shared manager, which loads the configuration when it is constructed. It
 * exposes endpoint lists, the server-selection method and a video test choice, all built from
 * ConfigurationImplementation's static sections. loadConfiguration prefers the previously
 * downloaded file and falls back to the classpath reader, then rebuilds the root and the sections
 * in order. The endpoint and video helpers turn JSON arrays into EndpointConfiguration and
 * VideoTestConfiguration objects. On a parse error they stop and keep the entries built so far, or
 * fall back to an empty result.
 */
package com.raltatia.datacollection.configurations;

import com.raltatia.datacollection.exceptions.Exceptions;
import com.raltatia.datacollection.exceptions.ExceptionsInterface;
import com.raltatia.datacollection.exceptions.ExceptionsProcessor;
import com.raltatia.datacollection.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationManager {
    /**
     * volatile, so the double-checked creation in getInstance publishes a fully constructed
     * manager to other threads.
     */
    private static volatile ConfigurationManager instance;
    private ConfigurationFileReader fileReader;
    private final NetworkConfiguration networkConfiguration;
    public ExceptionsInterface exceptions;
    /**
     * Its getters read the same static state as this class's static helpers, so they see every
     * reload.
     */
    public final ConfigurationImplementation configuration;
    private ServerSelectionMethod serverSelectionMethod = null;

    public enum VideoPlatform {
        UNKNOWN("Unknown"),
        YOUTUBE("MediaPlayer-youtube"),
        FACEBOOK("MediaPlayer-facebook"),
        NETFLIX("MediaPlayer-netflix"),
        RALTATIA("MediaPlayer-sampleco");

        public String displayName;

        VideoPlatform(String displayName) {
            this.displayName = displayName;
        }
    }

    /**
     * Only MAX_LATENCY_THRESHOLD changes endpoint selection. Any configured value that matches no
     * constant becomes UNKNOWN.
     */
    public enum ServerSelectionMethod
    {
        MAX_LATENCY_THRESHOLD,
        UNKNOWN
    }

    /**
     * ConfigurationImplementation's constructor empties the static sections first, and
     * loadConfiguration then fills them. The first getInstance call therefore reads configuration
     * files.
     */
    private ConfigurationManager(ConfigurationFileReader fileReader) {
        this.fileReader = fileReader;
        this.networkConfiguration = new NetworkConfigurationImplementation();
        this.exceptions = Exceptions.create(new ExceptionsProcessor());
        this.configuration = new ConfigurationImplementation();
        loadConfiguration();
    }

    public final String getExceptionsInfo() {
        return this.exceptions.getClientId();
    }

    /**
     * The unsynchronised check avoids taking the lock once the instance exists, and the second
     * check inside the lock stops two threads from both constructing it. The shared instance
     * always falls back to the classpath reader.
     */
    public static ConfigurationManager getInstance() {
        if (instance == null) {
            synchronized (ConfigurationManager.class) {
                if (instance == null) {
                    ConfigurationManager.instance = new ConfigurationManager(
                            new ConfigurationFileReaderJar()
                    );
                }
            }
        }

        return instance;
    }

    ///////////////////////////////////////////////////////////////////////
    // Server Endpoints
    ///////////////////////////////////////////////////////////////////////

    public final List<EndpointConfiguration> getServerEndpoints()
    {
        // Under MAX_LATENCY_THRESHOLD, download endpoints take slots from a budget of 5; for
        // example, 2 download endpoints leave room for 3 latency servers. The download endpoints
        // are appended further down whatever the method is; only the latency budget depends on the
        // method.
        int downloadEndpointsCount = getServerSelectionMethod() == ServerSelectionMethod.MAX_LATENCY_THRESHOLD ?
                getDownloadEndpoints().size() : 0;

        List<EndpointConfiguration> endpointConfigurations = new ArrayList<>();

        // A malformed latency entry ends the latency loop and skips the download endpoints,
        // returning only the entries parsed before it.
        try
        {
            JSONArray latencyServerEndpoints = ConfigurationImplementation.getLatencyServers();

            // When there are more than 5 download endpoints this goes negative, and Math.min then
            // stops the loop before any latency server is added.
            int maxLatencyServers = 5 - downloadEndpointsCount;
            for (int i = 0, stop1 = Math.min(latencyServerEndpoints.length(), maxLatencyServers); i < stop1; i++)
            {
                JSONObject endpointJSON = latencyServerEndpoints.getJSONObject(i);
                EndpointConfiguration endpoint = new EndpointConfiguration(endpointJSON);
                endpointConfigurations.add(endpoint);
            }

            for (EndpointConfiguration downloadEndpoint : getDownloadEndpoints())
            {
                endpointConfigurations.add(downloadEndpoint);
            }

        }
        catch (JSONException | NullPointerException e)
        {
        }

        return endpointConfigurations;
    }

    /**
     * A null array gives an empty list. An entry that is not an object ends parsing and keeps the
     * earlier entries.
     */
    private static List<EndpointConfiguration> parseEndpoints(JSONArray array) {

        List<EndpointConfiguration> endpointConfigurations = new ArrayList<>();
        if (array != null)
        {
            try
            {
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject endpointJSON = array.getJSONObject(i);
                    EndpointConfiguration endpoint = new EndpointConfiguration(endpointJSON);
                    endpointConfigurations.add(endpoint);
                }
            }
            catch (JSONException | NullPointerException e)
            {
            }
        }

        return endpointConfigurations;
    }

    public static List<EndpointConfiguration> getUploadEndpoints() {

        // The catch turns a NullPointerException raised during the lookup or parsing into an empty
        // list.
        try
        {
            return parseEndpoints(ConfigurationImplementation.getUploadServers());
        }
        catch (NullPointerException e)
        {
            return new ArrayList<>();
        }

    }

    public static List<EndpointConfiguration> getDownloadEndpoints() {

        try
        {
            return parseEndpoints(ConfigurationImplementation.getDownloadServers());
        }
        catch (NullPointerException e)
        {
            return new ArrayList<>();
        }
    }

    public static boolean shouldRunVideoTest() {
        // A fresh Random is created on each call, and nextInt(100) draws from 0 to 99. The test
        // runs when the draw is below the configured percentage, so a value of 30 runs it on about
        // 30% of calls.
        return new Random().nextInt(100) < ConfigurationImplementation.getVideoProbability();
    }

    /**
     * Parses the video "tests" array; a malformed entry stops parsing and keeps the earlier ones.
     * One entry is then picked by Utils.pickIndexByProbability, weighted by each entry's
     * probability. An empty list, or an index outside the list, yields an
     * EmptyVideoTestConfiguration instead of null.
     */
    public static VideoTestConfiguration getVideoTestConfiguration()
    {
        List<VideoTestConfiguration> configurationList = new ArrayList<>();
        try
        {
            JSONArray videoTestConfigurationArray = ConfigurationImplementation.getTests();
            for (int i = 0; i < videoTestConfigurationArray.length(); i++) {
                JSONObject videoTestConfigurationJSON = videoTestConfigurationArray.getJSONObject(i);
                VideoTestConfiguration videoTestConfiguration = new VideoTestConfiguration(videoTestConfigurationJSON);
                configurationList.add(videoTestConfiguration);
            }

        } catch (JSONException e) { }

        VideoTestConfiguration videoTestConfiguration;
        if (configurationList.isEmpty())
        {
            videoTestConfiguration = new EmptyVideoTestConfiguration();
        }
        else
        {
            int[] probabilityDistribution = new int[configurationList.size()];

            for (int i = 0; i < configurationList.size(); i++)
            {
                probabilityDistribution[i] = configurationList.get(i).probability;
            }

            int selection = Utils.pickIndexByProbability(probabilityDistribution);

            try
            {
                videoTestConfiguration = configurationList.get(selection);
            } catch (IndexOutOfBoundsException e) {
                videoTestConfiguration = new EmptyVideoTestConfiguration();
            }
        }

        return videoTestConfiguration;
    }

    public final void loadConfiguration()
    {
        // The downloaded file wins whenever it has content; otherwise the reader given to the
        // constructor supplies the bundled default.
        String configJson = ConfigurationDownloadedFileReader.readConfiguration();

        if (configJson == null || configJson.isEmpty()) {
            configJson = this.fileReader.readConfiguration();
        }

        // The order matters, because each section loader reads the root that this first call sets.
        ConfigurationImplementation.loadConfiguration(configJson);
        ConfigurationImplementation.loadBackgroundConfig();
        ConfigurationImplementation.loadSpeedtestConfig();
        ConfigurationImplementation.loadVideoConfig();
    }

    public final ServerSelectionMethod getServerSelectionMethod() {
        if (serverSelectionMethod != null)
        {
            return serverSelectionMethod;
        }

        ServerSelectionMethod selectionMethod = ServerSelectionMethod.UNKNOWN;
        try
        {
            // Upper-casing lets "max_latency_threshold" match MAX_LATENCY_THRESHOLD. An empty or
            // unknown string makes valueOf throw IllegalArgumentException, which leaves UNKNOWN in
            // place.
            selectionMethod = ServerSelectionMethod.valueOf(ConfigurationImplementation.getServerSelectionMethod().toUpperCase());
        }
        catch (IllegalArgumentException e)
        {
        }
        return selectionMethod;
    }

}
