package com.alvonix.api;

import com.alvonix.api.request.WifiModelRequest;
import com.alvonix.api.response.SystemInfoResponse;

import java.util.Collection;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * The web API a WattagePoint charger serves on its own Wi-Fi hotspot, reached once the phone has
 * joined that hotspot (see VerifyNewChargerFragment and WifiConnectionFragment).
 * The charger answers at a fixed address on its hotspot; the system property
 * "opconnect.charger.hotspot.url" overrides it.
 */
public interface WattagePointApi {

    String CHARGER_HOTSPOT_URL_PROPERTY = "opconnect.charger.hotspot.url";
    String CHARGER_HOTSPOT_URL = "http://192.168.4.1/";

    /** The charger's serial number, software version and model number. */
    @GET("api/systemInfo")
    Call<SystemInfoResponse> getSystemInfo();

    /** The names of the Wi-Fi networks the charger can see. */
    @GET("api/ssidScan")
    Call<Collection<String>> getSSIDScan();

    /** Gives the charger the home network it must join (name and password). */
    @POST("api/ssid")
    Call<Integer> setSSID(@Body WifiModelRequest wifiModelRequest);

    /**
     * Returns the client for the charger's hotspot, built once for the configured address (built again
     * only if the "opconnect.charger.hotspot.url" property has been changed since).
     */
    static WattagePointApi getWattagePointClient() {
        return Client.get();
    }

    final class Client {
        private static WattagePointApi _client = null;
        private static String _clientUrl = null;

        private Client() {
        }

        private static synchronized WattagePointApi get() {
            String url = System.getProperty(CHARGER_HOTSPOT_URL_PROPERTY, CHARGER_HOTSPOT_URL);
            if (!url.endsWith("/")) {
                url += "/";
            }
            if (_client == null || !url.equals(_clientUrl)) {
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(url)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
                _client = retrofit.create(WattagePointApi.class);
                _clientUrl = url;
            }
            return _client;
        }
    }
}
