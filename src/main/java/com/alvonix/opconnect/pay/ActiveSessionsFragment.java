/*
 * Shows the user's active charging sessions as a list and lets each one be stopped. While the
 * fragment is resumed, ActiveSessionsService pushes refreshed lists into activeSessionsRefreshed.
 * Each push refills the adapter's backing list under a lock and redraws the rows, and an empty
 * list sends the user back to SelectChargingStationFragment. A row's stop button takes one of two
 * paths: QR sessions send a RemoteStop request through the Retrofit client, and other sessions run
 * a ChargingSessionCommunication with this fragment as its status listener. Both paths record the
 * target station and connector in fields that later callbacks and the disconnect dialog read, and
 * a rating subscription made on resume can open ApplicationRatingDialog.
 */
package com.alvonix.opconnect.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syrorex.ocpp.OcppDateTime;
import com.alvonix.api.OpconnectApi;
import com.alvonix.api.data.ChargingSessionData;
import com.alvonix.api.request.RemoteStopRequest;
import com.alvonix.manager.RatingSubscriptionManager;
import com.alvonix.manager.UserAccountService;
import com.alvonix.manager.interfaces.IOnRatingTriggered;
import com.alvonix.opconnect.BackOfficeReachableStatusChangeService;
import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.IFragmentManagement;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.objectbox.ActiveSessions;
import com.alvonix.opconnect.objectbox.InitialStartUp;
import com.alvonix.opconnect.objectbox.ObjectBox;
import com.alvonix.opconnect.ui_extension.BorderListView;
import com.alvonix.opconnect.ui_extension.PrimaryButton;

import io.objectbox.Box;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Listens for list refreshes, stop-progress announcements and rating triggers. A non-null refresh
 * and every announcement are posted to the UI thread through getActivity, and they are dropped
 * when the fragment has no activity.
 */
public class ActiveSessionsFragment extends Fragment implements com.alvonix.opconnect.pay.IOnStatusAnnouncementChange, IOnActiveSessionsRefresh, IOnRatingTriggered {

    /**
     * Base unit for the delay in pushRatePopUp: 5 * ONE_SECOND gives a 5000 ms postDelayed.
     */
    private static final long ONE_SECOND = 1000L;

    /**
     * Shared by all rows to print a session start as an abbreviated month, the day, 12-hour clock
     * time and an AM/PM marker. Locale.US keeps the month names and the marker in English whatever
     * the device locale.
     */
    private static final java.text.DateFormat DISPLAY_DATE_FORMAT = new SimpleDateFormat ("MMM dd hh:mm a", Locale.US);

    /**
     * Latch for the current BLE stop. stopBleStation clears it and a STOP_FAILURE announcement
     * sets it; while it is set, later announcements stop rewriting the status text. Because it is
     * static, every instance of this fragment shares it.
     */
    private static volatile boolean _chargingSessionFailure = false;

    /**
     * Held while _detailList is cleared, refilled and counted in activeSessionsRefreshed.
     */
    private final Object _syncLock = new Object ();
    /**
     * This is the same list object handed to the adapter and is never replaced, so refilling it in
     * place and calling notifyDataSetChanged is how the rows change.
     */
    private final java.util.ArrayList<ChargingSessionData> _detailList = new java.util.ArrayList<> ();
    private ActiveSessionsDetailAdapter _adapter;
    /**
     * Connector and station of the latest stop request. Retrofit callbacks, the disconnect dialog
     * and announceStatusChange read these fields when they run, not when the stop began, so they
     * refer to the most recently pressed stop.
     */
    private int _stopConnectorId;
    private int _stopRadioId;
    private ActiveSessionsService _activeSessionsService = null;
    private SwipeRefreshLayout _swipeRefreshLayout = null;
    private TextView _stopStatusText;
    private NearbyChargingStationService _nearbyService;
    private AutoTerminateChargingSessionManager _autoTerminate;
    private BrandedApplication _brand;

    /**
     * Set to this in onCreate and handed as the listener to the rating subscription in onResume.
     */
    private IOnRatingTriggered _appTriggered;

    /**
     * Re-enables the main content view. pushRatePopUp posts it five seconds after a successful BLE
     * stop, and it does nothing if the fragment has no activity by then.
     */
    private final Runnable pushRatePopUp = () -> {
        if (getActivity () != null) {
            MainActivity.enableDisableView (getActivity ().findViewById (R.id.main_content), true);
        }
    };


    /**
     * Makes sure an InitialStartUp record exists in ObjectBox, then creates this fragment's own
     * service and manager objects, which the view callbacks below use.
     */
    @Override
    public void onCreate (@Nullable Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        Box<InitialStartUp> initialStartUpBox = ObjectBox.get ().boxFor (InitialStartUp.class);
        // Inserts only when the box is empty, so creating the fragment again adds no further
        // records.
        if (initialStartUpBox.query ().build ().find ().size () == 0) {
            initialStartUpBox.put (new InitialStartUp ());
        }

        _activeSessionsService = new ActiveSessionsService ();
        _nearbyService = new NearbyChargingStationService ();
        _autoTerminate = new AutoTerminateChargingSessionManager ();

        _appTriggered = this;

    }


    /**
     * Inflates the layout, wires the pull-to-refresh and add-session controls, and binds the
     * adapter over _detailList. Any exception is printed and null is returned, which leaves the
     * fragment without a view.
     */
    @Nullable
    @Override
    public View onCreateView (@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            super.onCreateView (inflater, container, savedInstanceState);

            View fragment = inflater.inflate (R.layout.active_sessions_fragment, container, false);
            _brand = new BrandedApplication (OpConnectApplication.applicationType);
            BorderListView list = fragment.findViewById (R.id.activeSessionsListView);
            _stopStatusText = fragment.findViewById (R.id.stopSessionStatusText);
            _stopStatusText.setText (" ");
            _swipeRefreshLayout = fragment.findViewById (R.id.activeSessionsSwipeRefresh);

            /* initiate force refresh of active sessions */
            _swipeRefreshLayout.setOnRefreshListener (() -> _activeSessionsService.forceRefreshOfActiveSessionsNow ());

            PrimaryButton btnAddNew = fragment.findViewById (R.id.addNewChargingSessionButton);
            btnAddNew.setOnClickListener (v -> {
                btnAddNew.onButtonClicked ();
                IFragmentManagement management = MainActivity.getFragmentTabManager ();
                // The flag is set before popping back to SelectChargingStationFragment, the same
                // two steps activeSessionsRefreshed takes when no sessions remain.
                SelectChargingStationFragment._stopChargingAddNewSession = true;
                management.popBackStackToNamedFragment (1, SelectChargingStationFragment.class.getName ());
            });

            // Without an activity, _adapter stays null and the list is given no adapter.
            if (getActivity () != null) {
                _adapter = new ActiveSessionsDetailAdapter (getActivity ().getApplicationContext (), _detailList);
            }
            list.setAdapter (_adapter);

            return fragment;
        }
        catch (Exception e) {
            e.printStackTrace ();
        }

        return null;
    }


    @Override
    public void onResume () {
        try {
            super.onResume ();

            MainActivity.checkToEnableBleScan ();

            // Registration comes before the forced refresh, so this fragment is already listening
            // when that refresh runs.
            _activeSessionsService.registerForActiveSessionsRefreshes (this);
            _activeSessionsService.forceRefreshOfActiveSessionsNow ();
            final RatingSubscriptionManager manager = new RatingSubscriptionManager ();
            // The first argument, 15, matches the only trigger id raiseTrigger acts on, and a new
            // manager object is made on each resume. Any exception in this method is printed and
            // swallowed.
            manager.addSubscription (15, 1, ActiveSessionsFragment.class.getName (), _appTriggered);
        } catch (Exception e) {
            e.printStackTrace ();
        }
    }


    @Override
    public void onPause () {
        super.onPause ();

        // This call is made in both onPause and onStop, so a pause followed by a stop unregisters
        // this fragment twice.
        this._activeSessionsService.unregisterForStationChanges (this);
    }


    @Override
    public void onStop () {
        super.onStop ();


        this._activeSessionsService.unregisterForStationChanges (this);
    }


    /**
     * A null list only stops the pull-to-refresh spinner, directly on the calling thread.
     * Otherwise the copy, redraw and empty-list check are posted to the UI thread; with no
     * activity the update is dropped and the spinner keeps running.
     */
    @Override
    public void activeSessionsRefreshed (final List<ChargingSessionData> sessionList) {
        if (sessionList == null) {
            if (_swipeRefreshLayout != null) {
                _swipeRefreshLayout.setRefreshing (false);
            }
        }
        else {
            Activity activity = getActivity ();
            if (activity != null) {
                activity.runOnUiThread (() -> {
                    int sessionCount = 0;
                    // The count is taken inside the lock so it matches the list just copied, even
                    // though the redraw below runs after the lock is released.
                    synchronized (_syncLock) {
                        _detailList.clear ();
                        _detailList.addAll (sessionList);
                        sessionCount = _detailList.size ();
                    }
                    _adapter.notifyDataSetChanged ();
                    // Example: a refresh carrying an empty list gives sessionCount 0, so the busy
                    // spinner is turned off and the user is sent back to station selection with
                    // the add-new flag set.
                    if (sessionCount == 0) {
                        if (getActivity () != null) {
                            ((MainActivity)getActivity ()).disableSpinnerFromBackground ();
                        }
                        IFragmentManagement fragmentManagement = MainActivity.getFragmentTabManager ();
                        SelectChargingStationFragment._stopChargingAddNewSession = true;
                        fragmentManagement.popBackStackToNamedFragment (1, SelectChargingStationFragment.class.getName ());
                    }
                    if (_swipeRefreshLayout != null) {
                        _swipeRefreshLayout.setRefreshing (false);
                    }
                });
            }
        }
    }


    @Override
    public void raiseTrigger (int triggerId) {
        // Only trigger 15, the id subscribed in onResume, is handled and other ids are ignored.
        // With an activity, the rating dialog is built and shown on the UI thread, and this
        // fragment is passed in so the dialog can reach its activity.
        if (triggerId == 15) {
            final Activity activity = getActivity ();
            if (activity != null) {
                activity.runOnUiThread (() -> {
                    ApplicationRatingDialog alertDialog = new ApplicationRatingDialog (requireContext ());
                    alertDialog.displayPopup (this);
                });
            }
            else {
                // this screen is gone; the one in its place subscribes on its resume and gets the next check
                new RatingSubscriptionManager ().popupIsTerminated ();
            }
        }
    }


    /**
     * Sends a RemoteStop request with the station and transaction id through the Retrofit client,
     * asynchronously. The spinner started by the row click is turned off in every outcome whenever
     * an activity is still attached.
     */
    private void stopOcppStation (final Integer stationId, final Integer transactionId, Integer connectorId) {
        _stopRadioId = stationId;
        _stopConnectorId = connectorId;
        final String header = new UserAccountService ().getUserAuthorization ();
        final RemoteStopRequest request = new RemoteStopRequest (_stopRadioId, transactionId);

        final Call<Void> call = OpconnectApi.getOpconnectClient ().RemoteStop (header, request);
        call.enqueue (new Callback<Void> () {

            @Override
            public void onResponse (@NonNull Call<Void> call, @NonNull Response<Void> response) {
                int statusCode = response.code ();
                if (!OpConnectApplication.isRelease) {
                    Log.d ("updateAccessList", "status -->" + statusCode);
                }
                // Only HTTP 200 counts as accepted: the user is then asked to disconnect, and the
                // session is removed once they confirm. Any other code, such as 500, marks the
                // stop as failed and puts the code in brackets ahead of the network sentence, for
                // example "[500] ".
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    if (getActivity () != null) {
                        ((MainActivity)getActivity ()).disableSpinnerFromBackground ();
                    }
                    showPleaseDisconnect ();
                }
                else {
                    _activeSessionsService.stopButtonFailure (_stopRadioId, _stopConnectorId);
                    if (getActivity () != null) {
                        ((MainActivity)getActivity ()).disableSpinnerFromBackground ();
                    }
                    // Wrapped because getResources throws once the fragment is detached, which can
                    // happen before a slow response arrives.
                    try {
                        Toast.makeText (getActivity (), "[" + statusCode + "] " + getResources ().getString (R.string.networkProblemTryAgainSentence), Toast.LENGTH_LONG).show ();
                    }
                    catch (Throwable t) {
                        t.printStackTrace ();
                    }
                }
            }

            @Override
            public void onFailure (@NonNull Call<Void> call, @NonNull Throwable t) {
                // The outer try catches requireActivity throwing when the fragment is no longer
                // attached; the inner one catches anything raised while updating the UI.
                try {
                    requireActivity ().runOnUiThread (() -> {
                        try {
                            _activeSessionsService.stopButtonFailure (_stopRadioId, _stopConnectorId);
                            if (getActivity () != null) {
                                ((MainActivity)getActivity ()).disableSpinnerFromBackground ();
                            }
                            // Only connection-refused and unknown-host errors touch the
                            // reachability flag. The change is emitted only on the move from
                            // reachable to unreachable, so repeated failures emit once.
                            if (t instanceof ConnectException || t instanceof UnknownHostException) {
                                if (OpConnectApplication.getBackOfficeIsReachable ()) {
                                    OpConnectApplication.setBackOfficeIsReachable (false);
                                    BackOfficeReachableStatusChangeService.emitBackOfficeChange ();
                                }
                            }
                            try {
                                Toast.makeText (getActivity (), getResources ().getString (R.string.networkProblemTryAgainSentence), Toast.LENGTH_LONG).show ();
                            }
                            catch (Throwable tt) {
                                tt.printStackTrace ();
                            }
                        }
                        catch (Exception ex) {
                            ex.printStackTrace ();
                        }
                    });
                }
                catch (Exception ex) {
                    ex.printStackTrace ();
                }
            }
        });
    }


    private void showPleaseDisconnect () {
        // The OK button removes whichever station and connector are in the stop fields when it is
        // pressed. Closing the dialog any other way leaves the session in the list.
        new AlertDialog.Builder (getActivity ())
                .setMessage (getResources ().getString (R.string.pleaseDisconnectFromStationSentence))
                .setPositiveButton (getString (R.string.okLabel), (dialog, which) -> _activeSessionsService.removeFromActiveSessionList (_stopRadioId, _stopConnectorId)
                ).show ();
    }


    /**
     * Stops a non-QR session. It picks the communication model from the stored session record,
     * finds the station among the nearby ones, and starts ChargingSessionCommunication with this
     * fragment as its status listener.
     */
    private void stopBleStation (final int stationId, final int portId) {
        _stopRadioId = stationId;
        _stopConnectorId = portId;

        if (getActivity () != null) {
            ((MainActivity) getActivity ()).enableSpinner ();
        }

        // Default used when no stored record matches, or when the record's stationCommModel is
        // none of the three values checked below; for example, a HYBRID_STATION record yields
        // HYBRID_NONE instead.
        StationCommunicationModelEnum model = StationCommunicationModelEnum.BLE_DISCOVER_CELLULAR;

        List<ActiveSessions> list = _activeSessionsService.queryForActiveSessionList ();
        for (ActiveSessions session : list) {
            // The first record matching both radio and connector decides the model.
            if (session.radioId == _stopRadioId && session.connectorId == _stopConnectorId) {
                if (session.stationCommModel == ActiveSessions.BLE_STATION_WITH_CELLULAR) {
                    model = StationCommunicationModelEnum.BLE_WITH_CELLULAR;
                }
                else if (session.stationCommModel == ActiveSessions.BLE_STATION_NO_CELLULAR) {
                    model = StationCommunicationModelEnum.BLE_NO_CELLULAR;
                }
                else if (session.stationCommModel == ActiveSessions.HYBRID_STATION) {
                    model = StationCommunicationModelEnum.HYBRID_NONE;
                }
                break;
            }
        }

        // Cleared before any announcement for this stop, so a failure latched by an earlier stop
        // no longer hides the new status text.
        _chargingSessionFailure = false;

        List<UserChargingStation> stationList = _nearbyService.getChargingStationList ();
        UserChargingStation station = null;
        // There is no break, so if several nearby stations share the id, the last one in the list
        // is used.
        for (UserChargingStation check : stationList) {
            if (check.getStationId () == _stopRadioId) {
                station = check;
            }
        }
        if (station != null) {
            announceStatusChange (IN_PROGRESS, getString (R.string.connectingToBleStationPhrase));
            ChargingSessionCommunication comm = new ChargingSessionCommunication (station, _stopConnectorId, this, model);
            comm.setReferences ((MainActivity) getActivity ());
            comm.stopChargingSession ();
        }
        else {
            // A station missing from the nearby list fails the stop at once, through the same
            // STOP_FAILURE path that a communication failure takes.
            announceStatusChange (STOP_FAILURE, getString (R.string.unableToConnectTryAgainSentence));
        }
    }

    /**
     * The method lock covers only the posting; the body runs later on the UI thread. Example: an
     * IN_PROGRESS "connecting" message shows that text; a STOP_FAILURE then latches the failure
     * and sets the unable-to-connect sentence, and later messages leave the text alone until the
     * next stopBleStation.
     */
    @Override
    public synchronized void announceStatusChange (final int statusCode, final String statusMessage) {
        final Activity activity = getActivity ();
        if (activity != null) {
            activity.runOnUiThread (() -> {
                if (_stopStatusText != null) {
                    _stopStatusText.setTypeface (Typeface.DEFAULT);
                    if (!_chargingSessionFailure) {
                        // The disconnect sentence is never written to the status text; the
                        // IN_PROGRESS case below shows it as a dialog instead.
                        if (!statusMessage.equals (activity.getResources ().getString (R.string.pleaseDisconnectFromStationSentence))) {
                            _stopStatusText.setText (statusMessage);
                        }
                        // The latch is set before the switch runs, and the announcement that sets
                        // it still runs its STOP_FAILURE case below.
                        _chargingSessionFailure = statusCode == STOP_FAILURE;
                    }
                    switch (statusCode) {
                        case STOP_SUCCESS: // session ended, drop it from the list
                            // Removes the session from the active list and from auto-termination
                            // tracking, then schedules the delayed view re-enable.
                            _activeSessionsService.removeFromActiveSessionList (_stopRadioId, _stopConnectorId);
                            _autoTerminate.removeChargingConnector (_stopRadioId, _stopConnectorId);
                            pushRatePopUp ();
                            break;
                        case STOP_FAILURE: // stopping failed
                            _activeSessionsService.stopButtonFailure (_stopRadioId, _stopConnectorId);
                            // Written regardless of the latch check above, so a failure always
                            // ends with this sentence on screen.
                            _stopStatusText.setText (getString (R.string.unableToConnectTryAgainSentence));
                            if (getActivity () != null) {
                                ((MainActivity) getActivity ()).disableSpinnerFromBackground ();
                            }
                            break;
                        case IN_PROGRESS: // progress message; may ask the user to disconnect
                            if (statusMessage.equals (activity.getResources ().getString (R.string.pleaseDisconnectFromStationSentence))) {
                                if (getActivity () != null) {
                                    ((MainActivity) getActivity ()).disableSpinnerFromBackground ();
                                }
                                _stopStatusText.setText ("");
                                showPleaseDisconnect ();
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }


    private void pushRatePopUp () {
        // A Handler made without a looper binds to the calling thread's looper. This is called
        // from the UI-thread runnable in announceStatusChange, so the runnable runs on the main
        // thread 5 * 1000 = 5000 ms later.
        new android.os.Handler ().postDelayed (
                pushRatePopUp,
                ONE_SECOND * 5L); //Delay pushing for 5 seconds
    }





    /**
     * A non-static inner adapter, so rows can use the fragment's strings, brand, services and stop
     * methods directly. Rows are recycled, so each bind sets every view's visibility on every
     * path, and its text wherever it is shown; otherwise a reused row would keep the previous
     * session's look.
     */
    public class ActiveSessionsDetailAdapter extends ArrayAdapter<ChargingSessionData> {

        public ActiveSessionsDetailAdapter (Context context, ArrayList<ChargingSessionData> list) {
            super (context, R.layout.active_sessions_detail, list);
        }

        @NonNull
        @Override
        public View getView (int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            ViewHolder viewHolder;
            View result;

            // A fresh row inflates the layout once, fixes the text colors and loads the charging
            // GIF. A failed asset load is printed and the row works without the animation.
            if (convertView == null) {
                viewHolder = new ViewHolder ();
                convertView = LayoutInflater.from (getContext ()).inflate (R.layout.active_sessions_detail, parent, false);
                viewHolder.sessionDescription = convertView.findViewById (R.id.activeSessionsStationName);
                viewHolder.sessionDescription.setTextColor (Color.BLACK);
                viewHolder.startTime = convertView.findViewById (R.id.activeSessionsStartTime);
                viewHolder.startTime.setTextColor (Color.BLACK);
                viewHolder.current = convertView.findViewById (R.id.activeSessionsCurrentDrawn);
                viewHolder.current.setTextColor (Color.BLACK);
                viewHolder.charging = convertView.findViewById (R.id.chargingAnimation);
                try {
                    GifDrawable drawable = new GifDrawable (getContext ().getAssets (), "charging.gif");
                    viewHolder.charging.setImageDrawable (drawable);
                }
                catch (IOException e) {
                    e.printStackTrace ();
                }
                viewHolder.stopChargingSessionButton = convertView.findViewById (R.id.activeSessionsStopButton);
                viewHolder.voltage = convertView.findViewById (R.id.activeSessionsVoltageDrawn);
                viewHolder.voltage.setTextColor (Color.BLACK);
                viewHolder.costOrBleSession = convertView.findViewById (R.id.activeSessionsCostOrBleSession);
                viewHolder.costOrBleSession.setTextColor (Color.BLACK);
                viewHolder.energyUsed = convertView.findViewById (R.id.activeSessionsEnergyUsed);
                viewHolder.energyUsed.setTextColor (Color.BLACK);

                convertView.setTag (viewHolder);
                result = convertView;
            }
            else {
                // A recycled row reuses the holder stored in its tag.
                viewHolder = (ViewHolder) convertView.getTag ();
                result = convertView;
            }

            ChargingSessionData sessionDetail = getItem (position);
            if (sessionDetail != null) {
                // Connector 0 is shown as 1: ConnectorId 0 gives "name, 1" and ConnectorId 2 gives
                // "name, 2".
                final String sessionDescription = sessionDetail.StationName + ", " + (sessionDetail.ConnectorId == 0 ? "1" : String.valueOf (sessionDetail.ConnectorId));
                viewHolder.sessionDescription.setText (sessionDescription);
                // The result of OcppDateTime.valueOf goes into new Date(long), so it is taken as
                // epoch milliseconds.
                final String startTime = DISPLAY_DATE_FORMAT.format (new Date (OcppDateTime.valueOf (sessionDetail.StartTime)));
                viewHolder.startTime.setText (startTime);
                final String pending = getString (R.string.pendingDotDotLabel);

                // QR sessions with meter values show the current to one decimal, so 16.04 becomes
                // "16.0 Amps". QR sessions without meter values show the pending label, and other
                // sessions show n/a.
                if (sessionDetail.isQrSession) {
                    if (sessionDetail.haveMeterValues) {
                        final String current = String.format (Locale.US, "%.01f", sessionDetail.Current) + " Amps";
                        viewHolder.current.setText (current);
                    }
                    else {
                        viewHolder.current.setText (pending);
                    }
                }
                else {
                    viewHolder.current.setText ("   n/a");
                }
                viewHolder.current.setVisibility (View.VISIBLE);

                if (sessionDetail.chargingAnimationIsVisible) {
                    viewHolder.charging.setVisibility (View.VISIBLE);
                }
                else {
                    viewHolder.charging.setVisibility (View.INVISIBLE);
                }
                // The enabled state and brand colors follow stopButtonIsEnabled, and the button is
                // made visible in both cases.
                if (sessionDetail.stopButtonIsEnabled) {
                    viewHolder.stopChargingSessionButton.setBackgroundResource (_brand.getSecondaryActiveButtonResource ());
                    viewHolder.stopChargingSessionButton.setTextColor (_brand.getSecondaryActiveButtonTextColor ());
                    viewHolder.stopChargingSessionButton.setEnabled (true);
                }
                else {
                    viewHolder.stopChargingSessionButton.setEnabled (false);
                    viewHolder.stopChargingSessionButton.setBackgroundResource (_brand.getInactiveButtonResource ());
                    viewHolder.stopChargingSessionButton.setTextColor (_brand.getInactiveButtonTextColor ());
                }

                viewHolder.stopChargingSessionButton.setVisibility (View.VISIBLE);

                // Voltage is rounded to a whole volt, so 239.6 gives "240 V". QR sessions without
                // meter values use GONE so the row closes up; non-QR sessions use INVISIBLE and
                // keep the space.
                if (sessionDetail.isQrSession) {
                    if (sessionDetail.haveMeterValues) {
                        final String voltage = Math.round (sessionDetail.Voltage) + " V";
                        viewHolder.voltage.setText (voltage);
                        viewHolder.voltage.setVisibility (View.VISIBLE);
                    }
                    else {
                        viewHolder.voltage.setVisibility (View.GONE);
                    }
                }
                else {
                    viewHolder.voltage.setVisibility (View.INVISIBLE);
                }

                // QR sessions with haveIterativeBilling get the cost inside a 2-pixel highlight
                // border. The Bluetooth label gets a zero-width stroke, so it has no visible
                // border, and QR sessions without that billing hide the box.
                GradientDrawable shape = new GradientDrawable ();
                if (sessionDetail.isQrSession && sessionDetail.haveIterativeBilling) {
                    viewHolder.costOrBleSession.setText (_brand.getCurrencyDisplay (sessionDetail.Cost));
                    shape.setStroke (2, _brand.getHighlightColor ());
                    viewHolder.costOrBleSession.setBackground (shape);
                    viewHolder.costOrBleSession.setVisibility (View.VISIBLE);
                }
                else if (!sessionDetail.isQrSession) {
                    viewHolder.costOrBleSession.setText (getString (R.string.bluetoothSessionPhrase));
                    shape.setStroke (0, _brand.getHighlightColor ());
                    viewHolder.costOrBleSession.setBackground (shape);
                    viewHolder.costOrBleSession.setVisibility (View.VISIBLE);
                }
                else {
                    viewHolder.costOrBleSession.setVisibility (View.INVISIBLE);
                }

                if (sessionDetail.isQrSession) {
                    // Energy shows two decimals only when above zero, so 7.456 gives "7.46 kWh";
                    // for QR sessions, zero or less collapses the view.
                    if (sessionDetail.Energy > 0) {
                        final String energy = String.format (Locale.US, "%.02f", sessionDetail.Energy) + " kWh";
                        viewHolder.energyUsed.setText (energy);
                        viewHolder.energyUsed.setVisibility (View.VISIBLE);
                    }
                    else {
                        viewHolder.energyUsed.setVisibility (View.GONE);
                    }
                }
                else {
                    viewHolder.energyUsed.setVisibility (View.INVISIBLE);
                }

                // The listener is replaced on each bind, so it acts on the session now in this
                // row. It marks the stop as selected and starts the spinner before choosing a stop
                // path.
                viewHolder.stopChargingSessionButton.setOnClickListener ((View.OnClickListener) v -> {
                        _activeSessionsService.stopButtonSelected (sessionDetail.RadioId, sessionDetail.ConnectorId);
                        Activity activity = getActivity ();
                        if (activity != null) {
                            activity.runOnUiThread (() -> _stopStatusText.setText (""));
                            ((MainActivity) activity).enableSpinner ();
                        }
                        if (sessionDetail.isQrSession) {
                            // A QR session with no transaction id, or one of 100 or less, is not
                            // sent to the server; the spinner is turned off and a generic error
                            // toast is shown.
                            if (sessionDetail.TransactionId == null || sessionDetail.TransactionId <= 100) {
                                try {
                                    if (getActivity () != null) {
                                        ((MainActivity) getActivity ()).disableSpinner ();
                                    }
                                    Toast.makeText (getActivity (), getResources ().getString (R.string.somethingIsWrong), Toast.LENGTH_LONG).show ();
                                }
                                catch (Throwable t) {
                                    t.printStackTrace ();
                                }
                            }
                            else {
                                stopOcppStation (sessionDetail.RadioId, sessionDetail.TransactionId, sessionDetail.ConnectorId);
                            }
                        }
                        else {
                            // Non-QR sessions go through stopBleStation, which enables the spinner
                            // again itself.
                            stopBleStation (sessionDetail.RadioId, sessionDetail.ConnectorId);
                        }
                    }
                );
            }

            return result;
        }


        /**
         * Caches one row's views, stored in the row's tag, so recycled rows skip the findViewById
         * lookups.
         */
        class ViewHolder {
            TextView sessionDescription;
            TextView startTime;
            TextView current;
            GifImageView charging;
            Button stopChargingSessionButton;
            TextView voltage;
            TextView costOrBleSession;
            TextView energyUsed;
        }
    }
}
