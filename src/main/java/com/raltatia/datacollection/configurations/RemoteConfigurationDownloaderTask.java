/*
 * Downloads the remote configuration in the background, at most once a day, and reports a status
 * code to the listener. It checks for a context, then the last download time in preferences, and
 * then fetches through the repository. If the response's metaId differs from the loaded one, it
 * writes the body to default_config.json in app-private storage and reloads ConfigurationManager.
 * Status codes: -3 means no context, -2 means checked within the last day, 2 means the same
 * metaId, 1 means a new configuration was applied, and -1 covers a failed or unsuccessful fetch, a
 * parse error or a write error.
 */
package com.raltatia.datacollection.configurations;

import android.content.Context;
import android.os.AsyncTask;

import com.raltatia.datacollection.RemoteConfigurationListener;
import com.raltatia.datacollection.utils.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigurationDownloaderTask extends AsyncTask
{
    private final ConfigurationRepository repository;
    private Context context;
    private RemoteConfigurationListener listener;

    public RemoteConfigurationDownloaderTask(Context context, ConfigurationRepository repository, RemoteConfigurationListener listener)
    {
        this.context = context;
        this.repository = repository;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object[] objects) {

        if (context == null)
        {
            // no context available
            notifyListener(-3);
            return null;
        }

        // Only the file's existence and length are inspected here. The write below uses
        // openFileOutput with the same name, which targets this same files directory.
        File defaultConfFile = new File(context.getFilesDir().getAbsolutePath() + "/default_config.json");

        boolean checkDefaultConfFileCreation = defaultConfFile.exists();
        new StringBuilder("createConfigurationFileIfDoesNotExist(): File exist = ")
                .append(checkDefaultConfFileCreation)
                .append(" length: ")
                .append(defaultConfFile.length());

        long dayInMs = 86400000;
        long currentTimestamp = System.currentTimeMillis();
        long luastConfigurationDownloaded = PreferenceManager.getPreferences().getLong("config_download_time", 0L);

        // Example: after a download at time T, a run at T+86400000 is still skipped, because more
        // than a day must pass. A stored 0, meaning never downloaded, always passes.
        boolean shouldCheckForUpdate = luastConfigurationDownloaded + dayInMs < currentTimestamp;

        if (!shouldCheckForUpdate) {
            // already checked within the last day
            notifyListener(-2);
            return null;
        }

        // Read before the fetch, so the comparison uses the configuration currently loaded.
        // getInstance may itself construct the manager and load files.
        int localMetaId = ConfigurationManager.getInstance().configuration.getMetaId();
        try
        {
            ResponseWrapper response = repository.fetchConfiguration();

            if (response.isSuccessful())
            {
                // The time is saved as soon as the response succeeds, so an identical or
                // unparsable body still counts as the check for that day.
                PreferenceManager.saveConfigDownloadTime(System.currentTimeMillis());

                String configuration = response.getBody();
                JSONObject configurationJSONO = new JSONObject(configuration);
                int remoteMetaId = RemoteConfigurationMetaIdExtractor.extractMetaId(configurationJSONO);

                RemoteConfigurationMetaIdComparator remoteConfigurationMetaIdComparator
                        = new RemoteConfigurationMetaIdComparator(localMetaId, remoteMetaId);

                // Any difference triggers replacement, higher or lower; local 12 against remote 11
                // still overwrites the file.
                boolean shouldUpdateDefaultConfigFile = remoteConfigurationMetaIdComparator.remoteMetaId != remoteConfigurationMetaIdComparator.localMetaId;


                if (!shouldUpdateDefaultConfigFile)
                {
                    // no new configuration available
                    notifyListener(2);
                    return null;
                }

                String path = "default_config.json";

                FileOutputStream outputStream = null;

                try
                {
                    // MODE_PRIVATE replaces the file's previous contents.
                    outputStream = context.openFileOutput(path, Context.MODE_PRIVATE);
                    outputStream.write(configuration.getBytes());
                }
                catch (IOException e)
                {
                    // the configuration was not saved, so allow the next run to check again
                    PreferenceManager.saveConfigDownloadTime(luastConfigurationDownloaded);
                    notifyListener(-1);
                    return null;
                }
                finally
                {
                    if (outputStream != null)
                    {
                        try
                        {
                            outputStream.close();
                        }
                        catch (IOException ignored) { }
                    }
                }

                // The finally block has already closed the stream, so the reload reads the
                // complete file.
                ConfigurationManager.getInstance().loadConfiguration();
                // new configuration downloaded
                notifyListener(1);
                return null;
            }

        }
        catch (IOException | JSONException | IllegalStateException ignored) { }

        // fetch failed
        notifyListener(-1);
        return null;
    }

    /**
     * Called from doInBackground, so the listener runs on the background thread. Calling
     * getInstance here may construct the manager.
     */
    private void notifyListener(Integer status)
    {
        new StringBuilder("onPostExecute() called with: status = [")
                .append(status).append("] ")
                .append(ConfigurationManager.getInstance().configuration.getMetaId());

        if (listener != null)
        {
            listener.onConfigurationStatus(status);
        }
    }
}
