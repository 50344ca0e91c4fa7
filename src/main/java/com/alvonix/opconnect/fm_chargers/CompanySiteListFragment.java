/*
 * Shows the sites of the signed-in user's company and lets the user pick one to see its chargers.
 * onCreateView builds the list and binds an adapter directly to _detailList. onResume calls
 * reloadSites, which reads the authorization and company id and enqueues the CompanySites request.
 * The response is handled on the UI thread: it sets the company name and refills _detailList. When
 * exactly one site comes back, the app goes straight to ChargerSiteListFragment for that site
 * instead of showing the list. Tapping a row does the same navigation, and the back button pops
 * this fragment.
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
import androidx.fragment.app.Fragment;

import com.alvonix.api.OpconnectApi;
import com.alvonix.api.data.FleetSite;
import com.alvonix.api.response.FleetLocationListResponse;
import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.ui_extension.BorderListView;
import com.alvonix.opconnect.ui_extension.PrimaryButton;
import com.alvonix.opconnect.ui_extension.SecondaryButton;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// list of the sites belonging to the user's company

public class CompanySiteListFragment extends Fragment {
    /**
     * The adapter is given this same ArrayList instance, so clearing and refilling it and then
     * calling notifyDataSetChanged is what redraws the rows. It stays null until onCreateView
     * runs.
     */
    private ArrayList<FleetSite> _detailList = null;
    private CompanySiteDetailAdapter _adapter;

    private TextView _companyName;

    @Override
    public View onCreateView(  LayoutInflater inflater,   ViewGroup container, Bundle savedInstanceState) {

        try {
            super.onCreateView(inflater, container, savedInstanceState);

            View view = inflater.inflate(R.layout.company_site_list_fragment, container, false);

            _companyName = view.findViewById(R.id.companyNameLabel);
            // Left blank until a successful response supplies the company name.
            _companyName.setText("");

            _detailList = new ArrayList<>();

            BorderListView listView = view.findViewById(R.id.siteItem);
            listView.setVerticalScrollBarEnabled(true);
            // ArrayAdapter works on the list it is given, so the adapter and the response handler
            // share _detailList.
            _adapter = new CompanySiteDetailAdapter(requireActivity().getApplicationContext(), _detailList);
            listView.setAdapter(_adapter);

            SecondaryButton secondaryButton5 = view.findViewById(R.id.companySiteBackButton);
            secondaryButton5.setOnClickListener(v -> {
                secondaryButton5.onButtonClicked();
                MainActivity.getFragmentTabManager().popFragment();
            });

            return (view);
        } catch (Exception e) {
            e.printStackTrace();
            // On any exception the fragment gets no view.
            return null;
        }
    }


    @Override
    public void onResume() {
        try {
            super.onResume();

            // Only enqueues the request and returns at once; the list is filled later inside the
            // Retrofit callback.
            reloadSites();

            // if we only have one site available in the list, don't display the list but go directly to the sites
            if (_detailList.size() == 1) {
                onSelectedSite(_detailList.get(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // navigate to the sites for selected parent facility
    private void onSelectedSite(FleetSite fleetSite) {

        // create the fragment containing the selected station chargers
        ChargerSiteListFragment stationChargerSiteListFragment = new ChargerSiteListFragment();

        Bundle bundle = new Bundle();
        // The site is passed as a Serializable under the key "FleetSite", so the receiving
        // fragment must read it back with that exact key.
        bundle.putSerializable("FleetSite", fleetSite);
        stationChargerSiteListFragment.setArguments(bundle);

        MainActivity.getFragmentTabManager().pushFragment(1, stationChargerSiteListFragment, ChargerSiteListFragment.class.getName());

    }


    // get the list of company sites from back end
    private void reloadSites() {
        UserAccountService userAccountService = new UserAccountService();
        String auth = userAccountService.getUserAuthorization();
        // The company id is what loadCompanySites receives as its userId parameter and sends to
        // CompanySites.
        int userId = userAccountService.getCompanyId();
        loadCompanySites(auth, userId);
    }


    // request list of charge point groups from back end
    private void loadCompanySites(String authKey, int userId) {

        ((MainActivity) requireActivity()).enableSpinner();

        // Retrofit runs the call asynchronously. requireActivity throws IllegalStateException once
        // the fragment is detached, and every try block below catches that and logs it under
        // "detached" instead of crashing.
        OpconnectApi.getOpconnectClient()
                .CompanySites(authKey, userId)
                .enqueue(new Callback<FleetLocationListResponse>() {

                    @Override
                    public void onResponse(Call<FleetLocationListResponse> call, final Response<FleetLocationListResponse> response) {

                        try {
                            requireActivity().runOnUiThread(() -> {
                                try {
                                    // Only HTTP 200 touches the list. Any other code just hides
                                    // the spinner and leaves the previously loaded sites on
                                    // screen.
                                    if (response.code() == HttpURLConnection.HTTP_OK) {
                                        final FleetLocationListResponse data = response.body();

                                        requireActivity().runOnUiThread(() -> {

                                            ((MainActivity) requireActivity()).disableSpinner();

                                            // Clearing first makes a reload replace the list
                                            // rather than add to it. For example, three sites
                                            // loaded twice would otherwise show six rows.
                                            _detailList.clear();
                                            _companyName.setText(data.companyName);
                                            for (FleetSite s : data.siteList) {
                                                Log.d("API", s.toString());
                                                _detailList.add(s);
                                            }


                                            // if we only have one site available in the list, don't display the list but go directly to the sites
                                            if (_detailList.size() == 1) {
                                                // With a single site the adapter is not notified;
                                                // the app moves straight to that site's chargers
                                                // instead.
                                                onSelectedSite(_detailList.get(0));
                                            } else {
                                                _adapter.notifyDataSetChanged();
                                            }


                                        });


                                    }

                                    ((MainActivity) requireActivity()).disableSpinner();

                                } catch (Exception e) {
                                    Log.e("detached", e.toString());
                                }
                            });
                        } catch (Exception e) {
                            Log.e("detached", e.toString());
                        }


                    }

                    // invoked when call unsuccessful or communication failure
                    @Override
                    public void onFailure(Call<FleetLocationListResponse> call, Throwable t) {
                        try {
                            requireActivity().runOnUiThread(() -> {
                                try {

                                    ((MainActivity) requireActivity()).disableSpinner();

                                    // Any transport failure hides the spinner and shows the
                                    // generic network-problem toast; the list is left unchanged.
                                    MainActivity.displayNetworkProblemToast(getActivity());
                                } catch (Exception e) {
                                    Log.e("detached", e.toString());
                                }
                            });
                        } catch (Exception e) {
                            Log.e("detached", e.toString());
                        }

                    }


                });

    }


    // ==============================================
    // Populate the list of site names present in company
    private class CompanySiteDetailAdapter extends ArrayAdapter<FleetSite> {

        public CompanySiteDetailAdapter(Context context, ArrayList<FleetSite> listData) {
            // Every row is inflated from select_site_detail, which holds a single PrimaryButton
            // showing the site name.
            super(context, R.layout.select_site_detail, listData);
        }


        @Override
        public @NonNull
        View getView(final int position, View view, @NonNull ViewGroup viewGroup) {

            ViewHolder viewHolder;
            // A null view means a fresh row, so it is inflated and its button is cached in a
            // ViewHolder tag. A recycled row reuses the cached button instead of searching the
            // view again.
            if (view == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.select_site_detail, viewGroup, false);

                viewHolder.siteButton = view.findViewById(R.id.SiteDetailName);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }


            final ViewHolder finalViewHolder = viewHolder;
            // The listener is replaced on every bind because a recycled row may now stand for a
            // different position. Each lambda captures the position of this call.
            viewHolder.siteButton.setOnClickListener(v -> {
                finalViewHolder.siteButton.onButtonClicked();
                onSelectedSite(getItem(position));
            });


            FleetSite siteDetail = getItem(position);
            if (siteDetail != null) {
                viewHolder.siteButton.setText(siteDetail.name);
            }

            return view;
        }


        // Establish holding place for content
        private class ViewHolder {
            PrimaryButton siteButton;
        }

    }


}
