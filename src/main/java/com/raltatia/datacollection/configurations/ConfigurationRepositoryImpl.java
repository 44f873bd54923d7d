/*
 * Builds a request for the remote configuration, tagged with network ids, installation invariants,
 * semi-variable version fields and, when one is known, the last location. It executes the request
 * synchronously on a client derived from the SDK's shared HTTP client. The raw response comes back
 * wrapped in OkHttpResponseWrapper, and an IOException from the call propagates to the caller.
 * Because execute() blocks, the call has to run off the main thread, as
 * RemoteConfigurationDownloaderTask does.
 */
package com.raltatia.datacollection.configurations;

import android.content.Context;
import android.location.Location;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.exceptions.ExceptionsInterface;
import com.raltatia.datacollection.measurements.base.LocationMeasurementResult;
import com.raltatia.datacollection.measurements.invariable.Installation;
import com.raltatia.datacollection.measurements.invariable.SemiVariable;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ConfigurationRepositoryImpl implements ConfigurationRepository
{
    private Context context;
    private ExceptionsInterface exceptions;
    private NetworkConfiguration networkConfiguration;

    public ConfigurationRepositoryImpl(Context context, ExceptionsInterface exceptions, NetworkConfiguration networkConfiguration)
    {
        this.exceptions = exceptions;
        this.networkConfiguration = networkConfiguration;
        this.context = context;
    }

    @Override
    public final ResponseWrapper fetchConfiguration() throws IOException
    {
        HttpUrl.Builder httpNUrlB = HttpUrl.e("https://api.sampleco.example/config/back/").newBuilder();

        httpNUrlB.a("network_id", networkConfiguration.getNetworkId(context));
        httpNUrlB.a("network_sim_id", networkConfiguration.getNetworkSimId(context));
        // The key handed to the builder is the lowercased enum name, so DEVICE_ID is sent as
        // device_id. Renaming a constant therefore changes the parameter name sent to the server.
        httpNUrlB.a(Installation.Invariant.DEVICE_ID.name().toLowerCase(), Installation.getValue(Installation.Invariant.DEVICE_ID));
        httpNUrlB.a(Installation.Invariant.MODEL.name().toLowerCase(), Installation.getValue(Installation.Invariant.MODEL));
        httpNUrlB.a(Installation.Invariant.DEVICE_ID_TIME.name().toLowerCase(), Installation.getValue(Installation.Invariant.DEVICE_ID_TIME));
        httpNUrlB.a(Installation.Invariant.PACKAGE_NAME.name().toLowerCase(), Installation.getValue(Installation.Invariant.PACKAGE_NAME));
        // If getValue returns a null object, String.valueOf passes the text "null" instead of
        // failing.
        httpNUrlB.a(SemiVariable.SaveableField.DC_VRS_CODE.name().toLowerCase(), String.valueOf(SemiVariable.getValue(SemiVariable.SaveableField.DC_VRS_CODE)));
        httpNUrlB.a(SemiVariable.SaveableField.CLIENT_VRS_CODE.name().toLowerCase(), String.valueOf(SemiVariable.getValue(SemiVariable.SaveableField.CLIENT_VRS_CODE)));
        httpNUrlB.a(SemiVariable.SaveableField.ANDROID_SDK.name().toLowerCase(), String.valueOf(SemiVariable.getValue(SemiVariable.SaveableField.ANDROID_SDK)));

        Location lastKnownLocation = LocationMeasurementResult.getLastResult();
        // Location is optional; without a last result, latitude and longitude are left out.
        if (lastKnownLocation != null) {
            // Locale.US forces a dot as the decimal separator whatever the device locale is.
            // "#.####" keeps at most four decimals and drops trailing zeros, so 52.520008 becomes
            // 52.52.
            DecimalFormat decimalFormat = new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US));

            httpNUrlB.a("latitude", decimalFormat.format(lastKnownLocation.getLatitude()));
            httpNUrlB.a("longitude", decimalFormat.format(lastKnownLocation.getLongitude()));
        }

        HttpUrl url = httpNUrlB.build();
        // The client id and secret are taken from the exceptions object. The Accept header pins
        // the version of the response format.
        Request okRequest = new Request.Builder()
                .url(url)
                .b("X-CLIENT-ID", exceptions.getClientId())
                .b("X-CLIENT-SECRET", exceptions.getClientSecret())
                .b("Accept", "application/json; version=1.0")
                .a()
                .build();

        // newBuilder derives a client from the SDK client's setup, so the two 3000 ms durations
        // apply only to this fetch.
        OkHttpClient okHttpClient = RaltaTiaNdcSdk.getHttpClient()
                .newBuilder()
                .b(3000L, TimeUnit.MILLISECONDS)
                .a(3000L, TimeUnit.MILLISECONDS)
                .build();

        // Blocking call. The response is not closed here, so whoever consumes the wrapper is left
        // holding it.
        Response httpResponse = okHttpClient.newCall(okRequest).execute();

        return new OkHttpResponseWrapper(httpResponse);
    }
}
