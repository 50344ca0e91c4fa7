/*
 * Declares the Retrofit interface for the back office's REST operations, grouped into account,
 * profile, cards, history, vehicles, stations, charging, home chargers and fleet. It also hands
 * out one shared implementation through getOpconnectClient. Callers get the client, call a method
 * to obtain a Call, then execute or enqueue it. The nested Client keeps the built proxy and the
 * URL it was built for in static fields under a class lock, and rebuilds only when the resolved
 * URL differs. Most operations carry a user token, a few a generic token, and session,
 * loginSession and confirmPasswordEmailStatus carry none.
 */
package com.alvonix.api;

import android.os.Handler;
import android.os.Looper;

import com.alvonix.api.data.BillingCard;
import com.alvonix.api.data.ChargingStation;
import com.alvonix.api.data.MembershipProfile;
import com.alvonix.api.data.StationLocation;
import com.alvonix.api.data.UserSettings;
import com.alvonix.api.data.Vehicle;
import com.alvonix.api.request.BalanceRequest;
import com.alvonix.api.request.ChargingStationValidRequest;
import com.alvonix.api.request.CreateAccount;
import com.alvonix.api.request.ForgotPasswordRequest;
import com.alvonix.api.request.GrantAccessRequest;
import com.alvonix.api.request.HomeChargerRequest;
import com.alvonix.api.request.LoginRequest;
import com.alvonix.api.request.QRCodeRequest;
import com.alvonix.api.request.RemoteStopRequest;
import com.alvonix.api.request.ReservationRequest;
import com.alvonix.api.request.SelfValidationRequest;
import com.alvonix.api.request.SessionRating;
import com.alvonix.api.request.SessionRequest;
import com.alvonix.api.request.StationScheduledTimeRequest;
import com.alvonix.api.request.UpdatePasswordRequest;
import com.alvonix.api.response.AccessListResponse;
import com.alvonix.api.response.ActiveSessionsResponse;
import com.alvonix.api.response.AddUserResponse;
import com.alvonix.api.response.BalanceResponse;
import com.alvonix.api.response.BillingCardsResponse;
import com.alvonix.api.response.BillingHistoryListTwoResponse;
import com.alvonix.api.response.CellProvidersResponse;
import com.alvonix.api.response.ChangeConfigurationResponse;
import com.alvonix.api.response.ChargingSessionResponseV2;
import com.alvonix.api.response.ChargingStationsResponse;
import com.alvonix.api.response.FleetLocationListResponse;
import com.alvonix.api.response.FleetStationListResponse;
import com.alvonix.api.response.HomeChargerValidResponse;
import com.alvonix.api.response.HomeStationResponse;
import com.alvonix.api.response.PrivateAccessResponse;
import com.alvonix.api.response.QRCodeAuthResponse;
import com.alvonix.api.response.SelfForgotPasswordResponse;
import com.alvonix.api.response.SelfValidationResponse;
import com.alvonix.api.response.SessionListResponse;
import com.alvonix.api.response.SessionPropsResponse;
import com.alvonix.api.response.SessionRatingResponse;
import com.alvonix.api.response.SessionResponse;
import com.alvonix.api.response.StationScheduledTimeResponse;
import com.alvonix.api.response.StationStatusResponse;
import com.alvonix.api.response.ValidationStatusResponse;
import com.alvonix.api.response.VehicleMakesResponse;
import com.alvonix.api.response.VehicleModelsResponse;
import com.alvonix.api.response.VehiclesResponse;
import com.alvonix.opconnect.OpConnectApplication;

import java.util.List;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * REST client of the back office. Each operation is at "api/<operation name>"; the user or generic
 * token travels in the "Authorization" header, the client type ("Android") in "Client-Type", ids and
 * plain values as query parameters and request objects as JSON bodies.
 *
 * The back office is https://BASE_IP/ unless the system property "opconnect.backoffice.url" names
 * another base URL (e.g. "http://127.0.0.1:8085/").
 */
public interface OpconnectApi {

    /**
     * Read in Client.get on every call. When it is unset, the base URL is https with
     * OpConnectApplication.BASE_IP as host and a trailing slash.
     */
    String BACK_OFFICE_URL_PROPERTY = "opconnect.backoffice.url";
    /**
     * Retrofit sends the string passed for this header exactly as given, so any scheme prefix must
     * already be part of the token value.
     */
    String AUTHORIZATION = "Authorization";
    /**
     * Sent only by QRCodeAuth, ChargingSessionV2 and StartHomeCharger, where the caller passes the
     * client type value itself.
     */
    String CLIENT_TYPE = "Client-Type";

    /* Authentication and account */

    @GET("api/session")
    Call<SessionResponse> session();

    /**
     * No Authorization header is sent; the credentials travel only in the JSON body that Gson
     * builds from LoginRequest.
     */
    @POST("api/loginSession")
    Call<SessionResponse> loginSession(@Body LoginRequest login);

    /**
     * Takes the generic token instead of a user token, as do the validation and password calls
     * that follow, except confirmPasswordEmailStatus.
     */
    @POST("api/CreateAccount")
    Call<AddUserResponse> CreateAccount(@Header(AUTHORIZATION) String genericToken, @Body CreateAccount account);

    /**
     * userId is an int, so it is always put in the query string; Retrofit can only omit a
     * parameter whose value is null.
     */
    @GET("api/ValidationStatus")
    Call<ValidationStatusResponse> ValidationStatus(@Query("userId") int userId, @Header(AUTHORIZATION) String genericToken);

    /**
     * Combines a query id, the generic token header and a JSON body in a single POST.
     */
    @POST("api/ResendValidation")
    Call<SelfValidationResponse> ResendValidation(@Query("userId") int userId, @Header(AUTHORIZATION) String genericToken, @Body SelfValidationRequest request);

    @POST("api/sendForgotPasswordConfirmEmail")
    Call<SelfForgotPasswordResponse> sendForgotPasswordConfirmEmail(@Header(AUTHORIZATION) String genericToken, @Body ForgotPasswordRequest request);

    /**
     * Carries no Authorization header at all: the user id and access code in the query string are
     * its only inputs, and the answer is a bare Integer.
     */
    @GET("api/confirmPasswordEmailStatus")
    Call<Integer> confirmPasswordEmailStatus(@Query("userId") int userId, @Query("accessCode") String accessCode);

    @POST("api/sendNewPassword")
    Call<String> sendNewPassword(@Header(AUTHORIZATION) String genericToken, @Body UpdatePasswordRequest request);

    /* Member profile and settings */

    @GET("api/Member")
    Call<MembershipProfile> Member(@Header(AUTHORIZATION) String token);

    @POST("api/UpdateMember")
    Call<MembershipProfile> UpdateMember(@Header(AUTHORIZATION) String token, @Body MembershipProfile profile);

    @GET("api/CellProviders")
    Call<CellProvidersResponse> CellProviders(@Header(AUTHORIZATION) String token);

    /**
     * Uses HTTP DELETE with the id as a query parameter and no body; the Boolean is read from the
     * JSON answer.
     */
    @DELETE("api/DeleteMember")
    Call<Boolean> DeleteMember(@Query("userId") int userId, @Header(AUTHORIZATION) String token);

    @GET("api/Settings")
    Call<UserSettings> Settings(@Header(AUTHORIZATION) String token);

    @POST("api/UpdateSettings")
    Call<UserSettings> UpdateSettings(@Header(AUTHORIZATION) String token, @Body UserSettings settings);

    /**
     * The email goes in the query string, which Retrofit encodes because the parameter is not
     * marked as already encoded.
     */
    @GET("api/PrivateAccessList")
    Call<PrivateAccessResponse> PrivateAccessList(@Header(AUTHORIZATION) String token, @Query("email") String email);

    /* Cards and balance */

    @GET("api/PaymentCards")
    Call<BillingCardsResponse> PaymentCards(@Header(AUTHORIZATION) String token);

    @GET("api/PaymentCard")
    Call<BillingCard> PaymentCard(@Query("cardId") int cardId, @Header(AUTHORIZATION) String token);

    @POST("api/CreatePaymentCard")
    Call<BillingCard> CreatePaymentCard(@Header(AUTHORIZATION) String token, @Body BillingCard card);

    @POST("api/UpdateCard")
    Call<BillingCard> UpdateCard(@Query("cardId") int cardId, @Header(AUTHORIZATION) String token, @Body BillingCard card);

    /**
     * Answers with a BillingCard, unlike DeleteMember and DeleteVehicle, which answer with a
     * Boolean.
     */
    @DELETE("api/DeletePaymentCard")
    Call<BillingCard> DeletePaymentCard(@Query("cardId") int cardId, @Header(AUTHORIZATION) String token);

    @GET("api/GetBalance")
    Call<BalanceResponse> GetBalance(@Header(AUTHORIZATION) String token);

    /**
     * Only a Boolean comes back and no balance; GetBalance reads the balance.
     */
    @POST("api/AddAmount")
    Call<Boolean> AddAmount(@Header(AUTHORIZATION) String token, @Body BalanceRequest request);

    /* History */

    @GET("api/ChargingSessionList")
    Call<SessionListResponse> ChargingSessionList(@Header(AUTHORIZATION) String token, @Query("start") String start, @Query("end") String end);

    /**
     * start and end are passed through as plain strings with no date formatting here, so the
     * caller supplies them in the form the server expects.
     */
    @GET("api/BillingHistoryTwoList")
    Call<BillingHistoryListTwoResponse> BillingHistoryTwoList(@Header(AUTHORIZATION) String token, @Query("start") String start, @Query("end") String end);

    /* Vehicles */

    @GET("api/Vehicles")
    Call<VehiclesResponse> Vehicles(@Header(AUTHORIZATION) String token);

    @GET("api/Vehicle")
    Call<Vehicle> Vehicle(@Query("vehicleId") int vehicleId, @Header(AUTHORIZATION) String token);

    @GET("api/VehicleMakes")
    Call<VehicleMakesResponse> VehicleMakes(@Header(AUTHORIZATION) String token);

    /**
     * makeId selects the make whose models are listed, so models are fetched one make at a time.
     */
    @GET("api/VehicleModels")
    Call<VehicleModelsResponse> VehicleModels(@Query("makeId") int makeId, @Header(AUTHORIZATION) String token);

    @POST("api/CreateVehicle")
    Call<Vehicle> CreateVehicle(@Header(AUTHORIZATION) String token, @Body Vehicle vehicle);

    @DELETE("api/DeleteVehicle")
    Call<Boolean> DeleteVehicle(@Query("vehicleId") int vehicleId, @Header(AUTHORIZATION) String token);

    /* Map, stations and reservations */

    @GET("api/stationMapPins")
    Call<ChargingStationsResponse> stationMapPins(@Header(AUTHORIZATION) String token, @Query("lat") String latitude, @Query("lng") String longitude,
                                                  @Query("height") String height, @Query("width") String width);

    /**
     * Asks for one company's pins by companyId instead of by the map area that stationMapPins
     * sends.
     */
    @GET("api/fleetStationMapPins")
    Call<ChargingStationsResponse> fleetStationMapPins(@Header(AUTHORIZATION) String token, @Query("companyId") int companyId);

    /**
     * stationLocationId is a boxed Integer, so a null value makes Retrofit leave the parameter out
     * of the URL entirely.
     */
    @GET("api/StationLocationForWeb")
    Call<StationLocation> StationLocationForWeb(@Query("stationLocationId") Integer stationLocationId, @Header(AUTHORIZATION) String token);

    /**
     * Looks a station up by radio, mesh and station id together, and is sent with the generic
     * token rather than a user token.
     */
    @GET("api/ChargingStation")
    Call<ChargingStation> ChargingStation(@Header(AUTHORIZATION) String genericToken, @Query("radioId") int radioId, @Query("meshId") int meshId,
                                          @Query("stationId") int stationId);

    /**
     * The radioOrMeshId argument is always sent under the query name radioId, whichever of the two
     * ids it holds.
     */
    @GET("api/SessionProperty")
    Call<SessionPropsResponse> SessionProperty(@Header(AUTHORIZATION) String token, @Query("radioId") int radioOrMeshId);

    @GET("api/SessionPropertyForStationLocationDetails")
    Call<SessionPropsResponse> SessionPropertyForStationLocationDetails(@Header(AUTHORIZATION) String token, @Query("stationId") int stationId);

    @GET("api/QueueExists")
    Call<Integer> QueueExists(@Query("stationLocationId") int stationLocationId, @Header(AUTHORIZATION) String token);

    @POST("api/AddToQueue")
    Call<Integer> AddToQueue(@Header(AUTHORIZATION) String token, @Body ReservationRequest request);

    /* Charging */

    @POST("api/QRCodeAuth")
    Call<QRCodeAuthResponse> QRCodeAuth(@Header(CLIENT_TYPE) String clientType, @Header(AUTHORIZATION) String token, @Body QRCodeRequest request);

    /**
     * Sends the client-type header besides the token; Gson serialises the SessionRequest body.
     */
    @POST("api/ChargingSessionV2")
    Call<ChargingSessionResponseV2> ChargingSessionV2(@Header(CLIENT_TYPE) String clientType, @Header(AUTHORIZATION) String token, @Body SessionRequest request);

    @GET("api/ChangeConfiguration")
    Call<ChangeConfigurationResponse> ChangeConfiguration(@Header(AUTHORIZATION) String token, @Query("stationId") int stationId);

    /**
     * Posts with no body: stationId and configId travel only in the query string, and an Integer
     * comes back.
     */
    @POST("api/ModifiedConfiguration")
    Call<Integer> ModifiedConfiguration(@Header(AUTHORIZATION) String token, @Query("stationId") int stationId, @Query("configId") int configId);

    /**
     * The JSON array in the answer is converted into a List of ActiveSessionsResponse.
     */
    @GET("api/ChargingActiveSessions")
    Call<List<ActiveSessionsResponse>> ChargingActiveSessions(@Header(AUTHORIZATION) String token, @Query("radioId") int radioId);

    /**
     * Call<Void> discards the response body, so only the HTTP status, read through
     * Response.isSuccessful in the callback, tells whether the stop was accepted.
     */
    @POST("api/RemoteStop")
    Call<Void> RemoteStop(@Header(AUTHORIZATION) String token, @Body RemoteStopRequest request);

    @POST("api/SessionRating")
    Call<SessionRatingResponse> SessionRating(@Header(AUTHORIZATION) String token, @Body SessionRating rating);

    /* Home chargers */

    /** Checks a home charger's serial number (from its QR code) for the user: its station name and what the user may do with it. */
    @POST("api/ChargingStationValid")
    Call<HomeChargerValidResponse> ChargingStationValid(@Header(AUTHORIZATION) String token, @Body ChargingStationValidRequest request);

    @GET("api/HomeStationList")
    Call<HomeStationResponse> HomeStationList(@Header(AUTHORIZATION) String token);

    /**
     * Like RemoveAccess and RequestAccess, this is a POST whose only argument is the station name
     * in the query string, with no body.
     */
    @POST("api/Decommission")
    Call<Void> Decommission(@Header(AUTHORIZATION) String token, @Query("stationName") String stationName);

    @POST("api/RemoveAccess")
    Call<Integer> RemoveAccess(@Header(AUTHORIZATION) String token, @Query("stationName") String stationName);

    @POST("api/RequestAccess")
    Call<Integer> RequestAccess(@Header(AUTHORIZATION) String token, @Query("stationName") String stationName);

    /**
     * connector selects one connector of the named station; both values are always sent.
     */
    @GET("api/StationStatus")
    Call<StationStatusResponse> StationStatus(@Header(AUTHORIZATION) String token, @Query("stationName") String stationName, @Query("connector") int connector);

    /**
     * Answers with an Integer code rather than a session object as ChargingSessionV2 does.
     */
    @POST("api/StartHomeCharger")
    Call<Integer> StartHomeCharger(@Header(CLIENT_TYPE) String clientType, @Header(AUTHORIZATION) String token, @Body HomeChargerRequest request);

    @GET("api/RetrieveStationSchedule")
    Call<StationScheduledTimeResponse> RetrieveStationSchedule(@Header(AUTHORIZATION) String token, @Query("stationName") String stationName);

    /**
     * Call<Void>: only the HTTP status reports whether the posted schedule was taken.
     */
    @POST("api/StationSchedule")
    Call<Void> StationSchedule(@Header(AUTHORIZATION) String token, @Body StationScheduledTimeRequest request);

    @GET("api/StationAccessList")
    Call<AccessListResponse> StationAccessList(@Header(AUTHORIZATION) String token);

    @POST("api/StationGrantAccess")
    Call<Integer> StationGrantAccess(@Header(AUTHORIZATION) String token, @Body GrantAccessRequest request);

    /* Fleet */

    @GET("api/CompanySites")
    Call<FleetLocationListResponse> CompanySites(@Header(AUTHORIZATION) String token, @Query("companyId") int companyId);

    /**
     * All three ids are ints and so are always sent as query parameters.
     */
    @GET("api/CompanySite")
    Call<FleetStationListResponse> CompanySite(@Header(AUTHORIZATION) String token, @Query("siteId") int siteId, @Query("siteType") int siteType,
                                               @Query("tagTypeId") int tagTypeId);

    @GET("api/LastSessionList")
    Call<SessionListResponse> LastSessionList(@Header(AUTHORIZATION) String token, @Query("stationId") int stationId);

    /**
     * Returns the back-office client, built once for the configured base URL (built again only if
     * the "opconnect.backoffice.url" property has been changed since).
     */
    static OpconnectApi getOpconnectClient() {
        // Each call goes through the synchronized Client.get, so the system property is read every
        // time and a changed value takes effect at the next call.
        return Client.get();
    }

    /**
     * Holds the cached proxy; it cannot be instantiated and is reached only through
     * getOpconnectClient.
     */
    final class Client {
        /**
         * Null until the first get, then the proxy handed to every caller until the URL changes.
         */
        private static OpconnectApi _client = null;
        /**
         * The base URL the cached proxy was built for, compared with the freshly resolved URL to
         * decide on a rebuild.
         */
        private static String _clientUrl = null;

        private Client() {
        }

        /**
         * Synchronized on the Client class, so two threads cannot build at once and both fields
         * always change together.
         */
        private static synchronized OpconnectApi get() {
            String url = System.getProperty(BACK_OFFICE_URL_PROPERTY, "https://" + OpConnectApplication.BASE_IP + "/");
            // Retrofit rejects a base URL whose path does not end in '/'. Normalising here also
            // makes "x" and "x/" compare equal, so the cached client is reused.
            if (!url.endsWith("/")) {
                url += "/";
            }
            // Rebuilds on first use or when the URL differs; proxies returned earlier keep
            // pointing at the old URL.
            if (_client == null || !url.equals(_clientUrl)) {
                // Handler on the main looper; the callback executor below posts every answer
                // through it.
                Handler main = new Handler(Looper.getMainLooper());
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(url)
                        .addConverterFactory(GsonConverterFactory.create())
                        // answers on the main thread, as Retrofit does on a device, once the work it has in hand
                        // is done (a screen that sends a request while it is being pushed is in place first)
                        .callbackExecutor(answer -> main.post(() -> main.post(answer)))
                        .build();
                // Retrofit turns the annotated interface into a dynamic proxy; each method call
                // yields a new Call that is not sent until it is executed or enqueued.
                _client = retrofit.create(OpconnectApi.class);
                // Stored after the proxy, and under the lock, so the cache is never left with a
                // URL that does not match the proxy.
                _clientUrl = url;
            }
            return _client;
        }
    }
}
