/*
 * Shows the user's nearby charging stations and lets them stop a session on one over BLE or add a
 * new session. The station list comes from NearbyChargingStationService and is refreshed through
 * nearbyStationListChanged. Whenever that list is empty, the user is sent to
 * SelectChargingStationFragment on tab 1. Tapping a station disables the UI, stops listening for
 * station changes, starts a ChargingSessionCommunication stop and routes its status messages to
 * announceStatusChange. A success code moves on to station selection after five seconds. A failure
 * code listens again and polls until communication ends before re-enabling the UI.
 */
package com.alvonix.opconnect.pay;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syrorex.TimeCounter;
import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.IFragmentManagement;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.ui_extension.BorderListView;
import com.alvonix.opconnect.ui_extension.SecondaryButton;

import java.util.List;

public class StopChargingSessionFragment extends Fragment implements IOnNearbyStationChange, IOnStatusAnnouncementChange
{
    /**
     * Key of the boolean argument given to SelectChargingStationFragment when the add button opens
     * it.
     */
    public static final String STOP_CHARGING_ADD_NEW_SESSION="StopChargingAddNewSession";
    private static final long ONE_SECOND=1000;

    private StopChargingStationDetailAdapter _adapter=null;
    private TextView _stopStatusText;

    private View _rootView=null;
    private View _chargingStationButton=null;
    /**
     * Static, so every instance shares it; once a failure code sets it, later status texts are not
     * shown until the next station tap clears it.
     */
    private static boolean _chargingSessionFailure;
    /**
     * Runs five seconds after a stop success: re-enables the main content view that the tap
     * disabled, then pushes a new station selection fragment on tab 1.
     */
    private final Runnable pushRatePopUp=()-> {
        if(getActivity()!=null)
            MainActivity.enableDisableView(getActivity().findViewById(R.id.main_content), true);
        MainActivity.getFragmentTabManager().pushFragment(1, new SelectChargingStationFragment(), SelectChargingStationFragment.class.getName());
    };
    // polls until the communication session is no longer active, then re-enables the UI
    private final Runnable enableButton=()-> {
        try {
            if (!ChargingSessionCommunication.isCommActive()) {
                if(getActivity()!=null)
                    ((MainActivity) getActivity()).disableSpinner();
                // _chargingStationButton is the row view saved by StopStationListener.onClick, so
                // it is null when no station has been tapped yet.
                MainActivity.enableDisableView(_rootView, true);
                if (_chargingStationButton != null)
                    _chargingStationButton.setBackgroundResource(this._brand.getActiveButtonResource());
                if(getActivity()!=null)
                    MainActivity.enableDisableView(getActivity().findViewById(R.id.main_content), true);
            } else
                new Handler().postDelayed(this.enableButton, 100);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    };

    private final ChargingSessionService _service=new ChargingSessionService();

    /**
     * The same list object backs _adapter, so nearbyStationListChanged refills it in place and
     * notifies the adapter instead of building a new one.
     */
    private List<UserChargingStation> _detailList;
    private BrandedApplication _brand;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        try {
            View rootView = inflater.inflate(R.layout.stop_charging_session_fragment, container, false);

            // Supplies the active and inactive button backgrounds that the tap handler and
            // enableButton switch between.
            _brand = new BrandedApplication(OpConnectApplication.applicationType);

            // Leaving early keeps _adapter and _stopStatusText null, which makes
            // nearbyStationListChanged and announceStatusChange do nothing for this instance.
            if (_nearbyStationService.getChargingStationSize() == 0) {
                pushChargingSessionFragment();
                return rootView;
            }

            _stopStatusText = rootView.findViewById(R.id.stopSessionStatusText);
            _stopStatusText.setText(" ");

            BorderListView stationList = rootView.findViewById(R.id.stopChargingStationList);
            _detailList = _nearbyStationService.getChargingStationList();
            _adapter = new StopChargingStationDetailAdapter(getContext(), _detailList);
            stationList.setAdapter(_adapter);

            final SecondaryButton addButton = rootView.findViewById(R.id.addNewChargingSessionButton);
            addButton.setOnClickListener(v -> {
                addButton.onButtonClicked();
                IFragmentManagement tabManager = MainActivity.getFragmentTabManager();
                // Both the static flag and the bundle argument mark this push as coming from the
                // add-new-session button.
                SelectChargingStationFragment._stopChargingAddNewSession = true;
                Bundle args = new Bundle();
                args.putBoolean(STOP_CHARGING_ADD_NEW_SESSION, true);
                SelectChargingStationFragment fragment = new SelectChargingStationFragment();
                fragment.setArguments(args);
                tabManager.pushFragment(1, fragment, SelectChargingStationFragment.class.getName());
            });

            rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            });

            // Kept so the tap handler and enableButton can disable and re-enable the whole layout.
            _rootView = rootView;
            return rootView;
        } catch (Exception ex) { ex.printStackTrace(); }
        // Reached only when inflating or wiring the views throws.
        return null;
    }

    @Override
    public void onResume() { try {
        super.onResume();

        MainActivity.checkToEnableBleScan();
        // Listening also pauses while a stop runs: the tap handler unregisters, and the success
        // and failure codes register again.
        _nearbyStationService.registerForStationChanges(_stationChanges);
    } catch (Exception e) { e.printStackTrace(); }}

    @Override
    public void onPause()
    {
        super.onPause();

        // Pairs with checkToEnableBleScan in onResume.
        MainActivity.checkToDisableBleScan();
    }

    /**
     * One shared reference, passed to both register and unregister so they act on the same
     * listener.
     */
    private final IOnNearbyStationChange _stationChanges=this;
    NearbyChargingStationService _nearbyStationService=new NearbyChargingStationService();

    private void pushChargingSessionFragment()
    {
        IFragmentManagement manager=MainActivity.getFragmentTabManager();

        manager.pushFragment(1, new SelectChargingStationFragment(), SelectChargingStationFragment.class.getName());
    }

    @Override
    public void nearbyStationListChanged() {
        // Null until onCreateView has built the list, and stays null if onCreateView left early on
        // an empty list.
        if(_adapter==null) return;

        IFragmentManagement manager=MainActivity.getFragmentTabManager();
        String topFragment=manager.peekOnTab(1);
        // While the rate fragment is on top of tab 1, the list is neither refreshed nor replaced.
        if(topFragment.equalsIgnoreCase(RateChargingSessionFragment.class.getName())) return;

        List<UserChargingStation> stations=_nearbyStationService.getChargingStationList();

        // An empty station list leaves this screen rather than showing an empty list.
        if(stations.size()==0) {
            pushChargingSessionFragment();
            return;
        }

        // The list and adapter change only inside runOnUiThread; nothing happens once the fragment
        // is detached.
        Activity activity=getActivity();
        if(activity!=null)
            activity.runOnUiThread(()-> {
                _detailList.clear();
                _detailList.addAll(stations);
                _adapter.notifyDataSetChanged();
            });
    }

    @Override
    public synchronized void announceStatusChange(final int code, final String text) {
        Activity activity=getActivity();
        if(activity!=null)
            activity.runOnUiThread(()-> {
                if(_stopStatusText==null) return;

                _stopStatusText.setTypeface(Typeface.DEFAULT);
                // Example: a STOP_FAILURE text is shown and sets the flag; a later IN_PROGRESS
                // text is then not shown, although its switch case below still runs.
                if(!_chargingSessionFailure)
                {
                    _stopStatusText.setText(text);
                    if(code==STOP_FAILURE)
                        _chargingSessionFailure=true;
                }
                switch(code)
                {
                    case IN_PROGRESS:
                        // Only the disconnect prompt turns the spinner off and bolds the text;
                        // other in-progress texts stay in the default face.
                        if(text.startsWith("Please disconnect"))
                        {
                            if(getActivity()!=null)
                                ((MainActivity) getActivity()).disableSpinner();
                            _stopStatusText.setTypeface(Typeface.DEFAULT_BOLD);
                        }
                        break;

                    case STOP_SUCCESS:
                        _stopStatusText.setTypeface(Typeface.DEFAULT_BOLD);
                        _nearbyStationService.registerForStationChanges(_stationChanges);
                        pushRatePopUp();
                        break;

                    // Listening resumes and the enableButton poll starts, which re-enables the UI
                    // once communication ends.
                    case STOP_FAILURE:
                        _nearbyStationService.registerForStationChanges(_stationChanges);
                        enableChargingStationButton();
                        break;

                    default:
                        break;
                }
            });
    }

    private void pushRatePopUp()
    {
        // Delay is ONE_SECOND*5 = 5000 ms before the selection fragment is pushed.
        new Handler().postDelayed(pushRatePopUp, ONE_SECOND*5);
    }

    private void enableChargingStationButton() {
        // The Handler binds to the calling thread's looper, the UI thread here because
        // announceStatusChange calls this inside runOnUiThread.
        new Handler().post(enableButton);
    }

    /**
     * Binds each station in _detailList to a row holding a name button and a location text.
     */
    private class StopChargingStationDetailAdapter extends ArrayAdapter<UserChargingStation>
    {
        private class ViewHolder
        {
            SecondaryButton stationNameButton;
            TextView stationDescriptionTextView;
        }

        private StopChargingStationDetailAdapter(Context context, List<UserChargingStation> objects)
        {
            super(context, R.layout.select_station_detail, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder;
            // New row views look up their children once and keep them in the tag; reused rows read
            // them back from the tag.
            if (convertView == null)
            {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.select_station_detail, parent, false);
                viewHolder.stationNameButton=convertView.findViewById(R.id.StationDetailName);
                viewHolder.stationDescriptionTextView=convertView.findViewById(R.id.stationLocationTextView);
                convertView.setTag(viewHolder);
            }
            else
                viewHolder = (ViewHolder) convertView.getTag();

            UserChargingStation station = getItem(position);

            if(station!=null)
            {
                viewHolder.stationNameButton.setText(station.getStationName());
                viewHolder.stationNameButton.setClickable(false);

                viewHolder.stationDescriptionTextView.setText(station.getStationLocation());
                viewHolder.stationDescriptionTextView.setTextColor(Color.BLACK);
                viewHolder.stationDescriptionTextView.setClickable(false);

                // A fresh listener on each bind makes a reused row's button act on the station now
                // shown in it.
                StopStationListener onClickListener=new StopStationListener(station);
                viewHolder.stationNameButton.setOnClickListener(onClickListener);

                // Tappable only if the device supports BLE, the station was heard within the last
                // 20 s and it has an id; a station last heard 25 s ago shows but cannot be tapped.
                viewHolder.stationNameButton.setClickable(MainActivity.deviceSupportsBLE() &&
                        station.isInBleRange() && station.getStationId() != -1);
            }

            return convertView;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer)
        {
            super.registerDataSetObserver(observer);
        }

        private class StopStationListener implements View.OnClickListener
        {
            private final UserChargingStation selectedStation;

            private StopStationListener(UserChargingStation station)
            {
                selectedStation=station;
            }
            @Override
            public void onClick(View v)
            {
                // Saved so enableButton can restore its active background after a failure.
                _chargingStationButton=v;
                _chargingStationButton.setBackgroundResource(_brand.getInactiveButtonResource());

                MainActivity.enableDisableView(_rootView, false);
                if(getActivity()!=null)
                    MainActivity.enableDisableView(getActivity().findViewById(R.id.main_content), false);

                // Keeps list refreshes from rebinding rows while the stop runs.
                _nearbyStationService.unregisterForStationChanges(_stationChanges);

                if(getActivity()!=null)
                    ((MainActivity) getActivity()).enableSpinner();

                // Cleared so the new attempt's status texts are shown.
                _chargingSessionFailure=false;

                MainActivity.checkToDisableBleScan();
                ChargingSessionCommunication commSession=new ChargingSessionCommunication(selectedStation, 0, null);
                commSession.setReferences((MainActivity) getActivity());
                int stationId=selectedStation.getStationId();
                int connectorId=0;
                _service.getActiveSessionByStationConnectorId(stationId, connectorId);
                commSession.stopChargingSession();
                // Status goes to the instance the tab manager holds for tab 1, which is also
                // handed to the communication session as its announcer.
                StopChargingSessionFragment fragment = (StopChargingSessionFragment) MainActivity.getFragmentTabManager()
                        .findFragment(1, StopChargingSessionFragment.class.getName());
                fragment.announceStatusChange(IN_PROGRESS,
                        getString(R.string.connectingToBleStationPhrase));
                commSession.changeStatusAnnouncer(fragment);
                // wait up to 200 polls for the BLE connection
                final String unableToConnectText=getString(R.string.unableToConnectTryAgainSentence);
                new Thread(() -> {
                    int timeOut=0;
                    // Each pass calls TimeCounter.sleepCounter(100) and counts; an exception in
                    // the sleep still leaves the loop bounded because the next pass retries.
                    while(!commSession.isBleConnected() && timeOut<200)  {
                        try {
                            TimeCounter.sleepCounter(100);
                            timeOut++;
                        } catch (Exception ignored) { }
                    }
                    // Announced from this background thread; announceStatusChange moves the UI
                    // work to the UI thread itself.
                    if(!commSession.isBleConnected())
                        fragment.announceStatusChange(STOP_FAILURE, unableToConnectText);
                }).start();
            }
        }
    }
}
