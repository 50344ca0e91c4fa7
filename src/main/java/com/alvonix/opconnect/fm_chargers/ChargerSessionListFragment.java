/*
 * Shows the charging sessions of one station in a list and refreshes them from the server each
 * time the fragment resumes. onCreateView inflates the layout, makes the back button pop this
 * fragment, and binds an empty session list to the adapter. onResume reads the station name and id
 * from the arguments, shows the name, and calls reloadStationSessions for a positive id. Its
 * Retrofit callback replaces the list's contents on the UI thread and hides the spinner, or hides
 * it and shows a network toast on failure. The list and adapter are shared with that callback, so
 * onCreateView must have run before a reload starts.
 */
package com.alvonix.opconnect.fm_chargers;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alvonix.api.OpconnectApi;
import com.alvonix.api.data.SessionData;
import com.alvonix.api.response.SessionListResponse;
import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.ui_extension.BorderListView;
import com.alvonix.opconnect.ui_extension.SecondaryButton;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChargerSessionListFragment
extends Fragment
{
    // Argument keys for this fragment.
    public static final String STATION_NAME = "stationName";
    /**
     * Both keys are read back with getSerializable, and the id is cast straight to int. So the
     * value stored under STATION_ID must be an Integer; a missing one unboxes null and throws.
     */
    public static final String STATION_ID = "stationId";

    // View references:
    private TextView _siteName;

    /**
     * The adapter holds this same list instance, and the callback edits it in place. Assigning a
     * new list here would leave the adapter showing the old one.
     */
    private ArrayList<SessionData> _detailList = null;

    private StationSessionDetailAdapter _adapter;


    @Nullable
    @Override
    public View onCreateView( @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState )
    {
        try
        {
            super.onCreateView( inflater, container, savedInstanceState );

            View retView = inflater.inflate( R.layout.site_station_charging_sessions_fragment, container, false );

            // handle back button events
            SecondaryButton backNavButton = retView.findViewById( R.id.selectedSiteStationBackButton );
            // onButtonClicked runs first, then the fragment on top of the tab manager's stack is
            // popped, which removes this screen.
            backNavButton.setOnClickListener( ( v ) ->
            {
                backNavButton.onButtonClicked();

                MainActivity.getFragmentTabManager().popFragment();

            } );


            _siteName = retView.findViewById( R.id.selectedSiteStationNameLabel );

            BorderListView detailListView = retView.findViewById( R.id.selectedSiteStationSessionsListView );
            _detailList = new ArrayList<>();
            // The adapter gets the application context rather than the activity, and is built
            // around the empty _detailList created just above.
            _adapter = new StationSessionDetailAdapter( requireActivity().getApplicationContext(), _detailList );
            detailListView.setAdapter( _adapter );

            return retView;
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        // This is reached only when something above threw. The fragment then has no view, and
        // _siteName and _adapter may still be null.
        return null;
    }


    @Override
    public void onResume()
    {
        try
        {
            super.onResume();

            // load for passed in id
            int stationId = 0;
            // The id defaults to 0 so that a fragment with no arguments makes no network call.
            Bundle args = getArguments();
            if( args != null )
            {
                String stationName = (String) args.getSerializable( STATION_NAME );
                // If the id is missing, the cast throws before the name is shown, and the catch
                // below skips the whole load.
                stationId = (int) args.getSerializable( STATION_ID );

                if( stationName != null )
                {
                    _siteName.setText( stationName );
                }
            }

            // Ids of 0 or less skip the request, so the list keeps whatever rows it already had.
            if( stationId > 0 )
            {
                reloadStationSessions( stationId );
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }


    /**
     * Calls the api for the list of session for a specific station id.
     *
     * @param stationId station
     */
    private void reloadStationSessions( int stationId )
    {
        UserAccountService userAccount = new UserAccountService();
        String userSession = userAccount.getUserAuthorization();

        // The user's authorization string and the station id are passed together to
        // LastSessionList, which builds the request but does not send it yet.
        Call<SessionListResponse> siteListCaller = OpconnectApi.getOpconnectClient().LastSessionList( userSession, stationId );

        // show the spinner
        if( getActivity() != null )
        {
            ( (MainActivity) getActivity() ).enableSpinner();
        }
        // enqueue sends the request asynchronously. The reply can arrive after the fragment has
        // detached; requireActivity then throws IllegalStateException, which the catches log under
        // the tag "detached".
        siteListCaller.enqueue( new Callback<SessionListResponse>()
        {
            @Override
            public void onResponse( Call<SessionListResponse> call, Response<SessionListResponse> response )
            {
                try
                {
                    final Response<SessionListResponse> finalResponse = response;
                    // Every change to the list, the adapter and the spinner is posted to the UI
                    // thread of the current activity.
                    requireActivity().runOnUiThread( () ->
                    {
                        try
                        {// run on ui thread
                            // check succeeded
                            if( finalResponse.code() == 200 )
                            {
                                // Only status 200 replaces the rows. Any other code leaves the
                                // previous rows on screen but still hides the spinner below.
                                SessionListResponse responseBody = finalResponse.body();
                                requireActivity().runOnUiThread( () ->
                                {
                                    // Clearing before addAll replaces the rows instead of
                                    // appending, so each reload shows exactly the latest server
                                    // list. notifyDataSetChanged then makes the list view redraw.
                                    _detailList.clear();

                                    _detailList.addAll( responseBody.SessionList );
                                    _adapter.notifyDataSetChanged();
                                } );
                            }

                            ( (MainActivity) requireActivity() ).disableSpinner();
                        }
                        catch( Exception e2 )
                        {
                            Log.e( "detached", e2.toString() );
                        }
                    } );
                }
                catch( Exception e )
                {
                    Log.e( "detached", e.toString() );
                }
            }


            @Override
            public void onFailure( Call<SessionListResponse> call, Throwable t )
            {
                try
                {
                    requireActivity().runOnUiThread( () ->
                    {
                        try
                        {
                            ( (MainActivity) requireActivity() ).disableSpinner();
                            // The spinner is hidden before the toast, so a failed request never
                            // leaves it spinning.
                            MainActivity.displayNetworkProblemToast( getActivity() );
                        }
                        catch( Exception e2 )
                        {
                            Log.e( "detached", e2.toString() );
                        }
                    } );
                }
                catch( Exception e )
                {
                    String eMsg = e.toString();
                    Log.e( "detached", eMsg );
                }
            }
        } );
    }


    /**
     * Adapter for populating view with text values from data elements.
     */
    private class StationSessionDetailAdapter
    extends ArrayAdapter<SessionData>
    {
        public StationSessionDetailAdapter( Context context, ArrayList<SessionData> users )
        {
            // The row layout is passed to the superclass, but getView below inflates that layout
            // itself and never relies on the default rendering.
            super( context, R.layout.site_station_charging_sessions_detail, users );
        }

        // Caches the views of a row.
        private class ViewHolder
        {
            TextView portNum;
            TextView timestamp;
            TextView energyUsed;
            TextView duration;
        }

        /**
         * If the View is not being recycled, inflate and initialize viewHolder. Otherwise, reuse the View.
         *
         * @param position    int
         * @param convertView the recycled view to update, or null
         * @param parent      the parent view
         */
        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            ViewHolder viewHolder;
            View itemRootView;
            // A null convertView means no row is free for reuse, so a new row is inflated and its
            // four TextViews are looked up once. They are stored in the tag, where later reuses
            // read them back without findViewById.
            if( convertView == null )
            {
                // There is no recycled ViewHolder, so we'll inflate
                viewHolder = new ViewHolder();
                itemRootView = LayoutInflater.from( getContext() ).inflate( R.layout.site_station_charging_sessions_detail, parent, false );
                viewHolder.portNum = itemRootView.findViewById( R.id.selectedSiteStationSessionPortValue );
                viewHolder.timestamp = itemRootView.findViewById( R.id.selectedSiteStationSessionStartValue );
                viewHolder.energyUsed = itemRootView.findViewById( R.id.selectedSiteStationSessionEnergyValue );
                viewHolder.duration = itemRootView.findViewById( R.id.selectedSiteStationSessionDurationValue );

                // Cache our ViewHolder view
                itemRootView.setTag( viewHolder );
            }
            else
            {
                // The view is recycled, so reuse its ViewHolder
                viewHolder = (ViewHolder) convertView.getTag();
                itemRootView = convertView;
            }

            // Get the data item for this position
            SessionData sessionData = getItem( position );
            // A null item leaves the row as it is, so a recycled row would keep the texts of the
            // item it last showed.
            if( sessionData != null )
            {
                // Populate data into the template view using the data object
                viewHolder.portNum.setText( " " + sessionData.ConnectorId );

                // build timestamp string
                String start = sessionData.getFormattedDate( sessionData.StartTime ) + " " + sessionData.getFormattedStartTime();
                viewHolder.timestamp.setText( start );

                viewHolder.energyUsed.setText( sessionData.getFormattedEnergy() );
                viewHolder.duration.setText( sessionData.getFormattedDuration() );
            }

            // Return the completed view to render on screen
            return itemRootView;
        }
    }
}
