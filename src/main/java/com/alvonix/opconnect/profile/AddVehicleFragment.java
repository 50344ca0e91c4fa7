/*
 * Builds a page for adding a vehicle from year, make and model spinners, then saves the chosen
 * vehicle to the back-office. onCreate fills the year list and makes sure one stored
 * InitialStartUp record exists. onCreateView wires the spinners and restores saved lists. Each
 * onResume registers for reachability changes and fetches the makes; picking a make fetches its
 * models; the save button posts a Vehicle and pops the page on a 200 reply. Title lists feed the
 * adapters, and the response Items lists line up with them by index. A connection failure on any
 * call marks the back-office unreachable, and backOfficeIsReachableChange then pops back to the
 * profile menu for a logged-in user.
 */
package com.alvonix.opconnect.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alvonix.api.OpconnectApi;
import com.alvonix.api.data.Vehicle;
import com.alvonix.api.data.VehicleMake;
import com.alvonix.api.data.VehicleModel;
import com.alvonix.api.response.VehicleMakesResponse;
import com.alvonix.api.response.VehicleModelsResponse;
import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.BackOfficeReachableStatusChangeService;
import com.alvonix.opconnect.IOnBackOfficeIsReachableChange;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.objectbox.InitialStartUp;
import com.alvonix.opconnect.objectbox.ObjectBox;
import com.alvonix.opconnect.ui_extension.LimitedSpinner;
import com.alvonix.opconnect.ui_extension.PrimaryButton;
import com.alvonix.opconnect.ui_extension.SecondaryButton;
import com.alvonix.opconnect.ui_extension.SpinnerStringListAdapter;

import io.objectbox.Box;
import io.objectbox.query.Query;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This fragment is to create & add the vehicles.
 */

public class AddVehicleFragment extends Fragment implements IOnBackOfficeIsReachableChange
{
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView; the two selection
     * keys hold spinner positions stored as longs and read back as ints.
     */
    private static final String MAKE_SELECT_STRING = "ADD_CAR_SELECTED_MAKE";
    private static final String MODEL_SELECT_STRING = "ADD_CAR_SELECTED_MODEL";

    private static final String MAKE_STRING = "ADD_CAR_MAKE_LIST";
    private static final String MODEL_STRING = "ADD_CAR_MODEL_LIST";

    private static final String OTHER_TAG_STRING = "ADD_CAR_TAG_NAME";

    /**
     * The make and model lists are the very objects handed to the spinner adapters, so they are
     * cleared and refilled in place (never replaced), and each change must be followed by
     * notifyDataSetChanged. Index i in each list matches Items.get(i) of the matching response.
     */
    private ArrayList<String> _makeArray;
    private ArrayList<String> _modelArray;
    private ArrayList<String> _yearArray;

    private SecondaryButton _backButton;
    private PrimaryButton _saveButton;

    private LimitedSpinner _makeSpinner;
    private LimitedSpinner _modelSpinner;

    /**
     * Set only through defineUpdateListener; it is saved and restored with the instance state and
     * not otherwise read in this class.
     */
    private String _otherTagName = "";

    private SpinnerStringListAdapter _makeAdapter;
    private SpinnerStringListAdapter _modelAdapter;

    //store the vehicle that was selected to be saved
    private String _selectedYear;
    /**
     * Empty string means "nothing chosen"; the save button requires both _selectedMake and
     * _selectedModel to be non-empty, while the year is not checked.
     */
    private String _selectedMake;
    private String _selectedModel;

    /**
     * API objects matching the selected titles; they go into the Vehicle sent on save, and their
     * ID fields are overwritten there from their URIs.
     */
    private VehicleMake _selected_make;
    private VehicleModel _selected_model;

    //store the list of all vehicle makes from the initial search
    private VehicleMakesResponse _vehicleMakesResponse;

    //stores the list of all vehicle models from the make selection
    private VehicleModelsResponse _vehicleModelsResponse;

    /**
     * Static, so shared by every instance of this fragment and reassigned on each onCreate; the
     * failure handlers use them to clear the reachability flag on the first stored InitialStartUp
     * record.
     */
    private static Query<InitialStartUp> _initialStartUpQuery;
    private static Box<InitialStartUp> _initialStartUpBox;

    private IOnBackOfficeIsReachableChange _backOfficeChange;
    private UserAccountService _accountService;

    /**
     * Created in onCreate; this fragment registers with it in onResume and unregisters in onPause,
     * so change events reach it only while resumed.
     */
    BackOfficeReachableStatusChangeService _backOfficeReachableStatusChangeService = null;

    /**
     * Starts with empty response objects so code can read their Items field before any reply
     * arrives; the restore path in onCreateView still checks Items for null.
     */
    public AddVehicleFragment()
    {
        _vehicleMakesResponse = new VehicleMakesResponse();
        _vehicleModelsResponse = new VehicleModelsResponse();
    }

    protected void defineUpdateListener(String otherTagName)
    {
        _otherTagName = otherTagName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);

            _backOfficeReachableStatusChangeService = new BackOfficeReachableStatusChangeService();
            _backOfficeChange = this;

            // Guarantees at least one InitialStartUp record, since the failure handlers call
            // find().get(0) and would throw on an empty box.
            _initialStartUpBox = ObjectBox.get().boxFor(InitialStartUp.class);
            _initialStartUpQuery = _initialStartUpBox.query().build();
            if (_initialStartUpQuery.find().size() == 0)
            {
                InitialStartUp startUpTable = new InitialStartUp();
                _initialStartUpBox.put(startUpTable);
            }

            this._makeArray = new ArrayList<>();
            this._modelArray = new ArrayList<>();
            this._yearArray = new ArrayList<>();

            //add a list of the years from 2010 through next year
            Calendar cal = Calendar.getInstance();
            // If the current calendar year is Y, the loop adds strings from 2010 up to Y+1
            // inclusive, which is Y-2008 entries in ascending order.
            Date currentTime = cal.getTime();
            cal.setTime(currentTime);
            int currentYear = cal.get(Calendar.YEAR);
            for (int i = 2010; i <= currentYear + 1; i++)
            {
                this._yearArray.add(Integer.toString(i));
            }

            // Start with nothing selected; the spinner callbacks and the makes/models replies fill
            // these in.
            this._selectedYear = "";
            this._selectedMake = "";
            this._selectedModel = "";
            this._accountService = new UserAccountService();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Only the title lists, the spinner positions and the tag are saved, not the response
        // objects. After a restore, the matching make and model objects are set only if the
        // responses hold enough Items. This reads the spinners, so it relies on onCreateView
        // having assigned them.
        outState.putLong(MAKE_SELECT_STRING, _makeSpinner.getSelectedItemPosition());
        outState.putStringArrayList(MAKE_STRING, this._makeArray);

        outState.putLong(MODEL_SELECT_STRING, _modelSpinner.getSelectedItemPosition());
        outState.putStringArrayList(MODEL_STRING, this._modelArray);

        outState.putString(OTHER_TAG_STRING, this._otherTagName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        try
        {
            super.onCreateView(inflater, container, savedInstanceState);

            // Captured once and shared by the three adapters built below.
            final Context contextRef = requireContext();

            View root = inflater.inflate(R.layout.add_vehicle_fragment, container, false);

            this._backButton = root.findViewById(R.id.addVehicleBackButton);
            // Marks the back button as clicked, then pops this page off the tab manager's stack.
            this._backButton.setOnClickListener(view ->
            {
                this._backButton.onButtonClicked();
                MainActivity.getFragmentTabManager().popFragment();
            });

            // The year adapter is built directly from _yearArray, so a spinner position indexes
            // that list.
            LimitedSpinner yearSpinner = root.findViewById(R.id.addVehicleYearSpinner);
            SpinnerStringListAdapter yearAdapter = new SpinnerStringListAdapter(contextRef, this._yearArray);
            yearSpinner.setAdapter(yearAdapter);
            yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                // Position i indexes _yearArray directly because the adapter was built from that
                // same list.
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                {
                    //set the value of the year
                    _selectedYear = _yearArray.get(i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView)
                {
                }
            });

            this._makeSpinner = root.findViewById(R.id.addVehicleMakeSpinner);
            this._makeAdapter = new SpinnerStringListAdapter(contextRef, this._makeArray);
            this._makeSpinner.setAdapter(this._makeAdapter);
            this._makeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                // Stores the title and the API object at the same index, then takes the make ID
                // from the second '/'-separated segment of its URI. For example, a URI of the form
                // "a/12" splits into ["a","12"], giving ID 12 for the models request.
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                {
                    //store the selected make, then load its models
                    AddVehicleFragment.this._selectedMake = AddVehicleFragment.this._makeArray.get(i);
                    AddVehicleFragment.this._selected_make = AddVehicleFragment.this._vehicleMakesResponse.Items.get(i);

                    String[] stringSplit1 = AddVehicleFragment.this._selected_make.URI.split("/");

                    //put a spinner up showing waiting status
                    if (getActivity() != null)
                    {
                        MainActivity mainActivity = (MainActivity) getActivity();
                        mainActivity.enableSpinner();
                    }

                    // The request is asynchronous, so this listener returns at once and the model
                    // list is refilled later on the UI thread. requireActivity throws if the
                    // fragment is no longer attached; the surrounding try only prints that.
                    OpconnectApi.getOpconnectClient().VehicleModels(Integer.parseInt(stringSplit1[1]), AddVehicleFragment.this._accountService.getUserAuthorization())
                            .enqueue(new Callback<VehicleModelsResponse>()
                            {
                                @Override
                                public void onResponse(Call<VehicleModelsResponse> call, Response<VehicleModelsResponse> response)
                                {
                                    try
                                    {
                                        requireActivity().runOnUiThread(() ->
                                        {
                                            try
                                            {
                                                MainActivity mainActivity = (MainActivity) getActivity();
                                                mainActivity.disableSpinner();

                                                // Only a 200 reply refills the models; any other
                                                // code just hides the busy indicator and leaves the
                                                // old model list in place.
                                                if (response.code() == 200)
                                                {
                                                    //Store the list of all of the vehicle models
                                                    AddVehicleFragment.this._vehicleModelsResponse = response.body();

                                                    //now add to the listview
                                                    //call on UI thread
                                                    getActivity().runOnUiThread(() ->
                                                    {
                                                        try
                                                        {
                                                            // Clears the old model choice first so a model from
                                                            // the previous make cannot be saved with the new
                                                            // one, then refills the same list object the adapter
                                                            // holds.
                                                            AddVehicleFragment.this._selectedModel = "";
                                                            AddVehicleFragment.this._selected_model = null;
                                                            AddVehicleFragment.this._modelArray.clear();
                                                            for (VehicleModel model : AddVehicleFragment.this._vehicleModelsResponse.Items)
                                                            {
                                                                AddVehicleFragment.this._modelArray.add(model.Title);
                                                            }
                                                            AddVehicleFragment.this._modelAdapter.notifyDataSetChanged();
                                                            AddVehicleFragment.this._modelSpinner.setEnabled(true);

                                                            // Unlike makes, where only a single entry is
                                                            // auto-picked, the first model is picked whenever at
                                                            // least one exists. For example, with three models
                                                            // the first title and Items.get(0) become the
                                                            // selection.
                                                            if (AddVehicleFragment.this._modelArray.size() >= 1)
                                                            {
                                                                AddVehicleFragment.this._selectedModel = AddVehicleFragment.this._modelArray.get(0);
                                                                AddVehicleFragment.this._selected_model = AddVehicleFragment.this._vehicleModelsResponse.Items.get(0);
                                                            }
                                                        } catch (Exception ex)
                                                        {
                                                            ex.printStackTrace();
                                                        }

                                                    });
                                                }
                                            } catch (Exception ex)
                                            {
                                                ex.printStackTrace();
                                            }
                                        });
                                    } catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(Call<VehicleModelsResponse> call, Throwable t)
                                {
                                    try
                                    {
                                        requireActivity().runOnUiThread(() ->
                                        {
                                            try
                                            {
                                                MainActivity mainActivity = (MainActivity) getActivity();
                                                mainActivity.disableSpinner();
                                                MainActivity.displayNetworkProblemToast(getActivity());

                                                //we had an issue contacting the back-office.  So, we need to set up the page to
                                                //work in offline mode
                                                if ((t instanceof ConnectException || t instanceof UnknownHostException)
                                                        && OpConnectApplication.getBackOfficeIsReachable())
                                                {
                                                    OpConnectApplication.setBackOfficeIsReachable(false);
                                                    InitialStartUp startUp = _initialStartUpQuery.find().get(0);
                                                    startUp.isBackOfficeReachable = false;
                                                    _initialStartUpBox.put(startUp);
                                                    BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                                                }
                                            } catch (Exception ex2)
                                            {
                                                ex2.printStackTrace();
                                            }

                                        });
                                    } catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                }
                            });

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView)
                {
                }
            });

            // Model positions index both _modelArray and the current models response's Items,
            // which the refill code keeps the same length and order.
            this._modelSpinner = root.findViewById(R.id.addVehicleModelSpinner);
            this._modelAdapter = new SpinnerStringListAdapter(contextRef, this._modelArray);
            this._modelSpinner.setAdapter(this._modelAdapter);
            this._modelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                {
                    AddVehicleFragment.this._selectedModel = AddVehicleFragment.this._modelArray.get(i);
                    AddVehicleFragment.this._selected_model = AddVehicleFragment.this._vehicleModelsResponse.Items.get(i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView)
                {

                }
            });

            // Restores the title lists and positions after recreation. The make and model objects
            // are set only when the new response objects hold Items long enough for the saved
            // position.
            if (savedInstanceState != null)
            {
                this._makeArray.clear();
                // The saved make list is not checked for null here, unlike the model list below.
                this._makeArray.addAll(savedInstanceState.getStringArrayList(MAKE_STRING));
                this._makeAdapter.notifyDataSetChanged();
                int makeSelectPosId = (int) savedInstanceState.getLong(MAKE_SELECT_STRING);
                this._makeSpinner.setSelection(makeSelectPosId);
                if (this._vehicleMakesResponse.Items != null && makeSelectPosId < this._vehicleMakesResponse.Items.size())
                {
                    this._selectedMake = this._makeArray.get(makeSelectPosId);
                    this._selected_make = this._vehicleMakesResponse.Items.get(makeSelectPosId);
                }
                this._makeSpinner.setEnabled(true);

                // A missing saved model list simply leaves the model spinner empty.
                ArrayList<String> savedModels = savedInstanceState.getStringArrayList(MODEL_STRING);
                this._modelArray.clear();
                if (savedModels != null)
                {
                    this._modelArray.addAll(savedModels);
                }
                this.defineUpdateListener(savedInstanceState.getString(OTHER_TAG_STRING, ""));
                // The model selection is restored only when there are models to select; otherwise
                // the saved model position is ignored.
                if (this._modelArray != null && this._modelArray.size() > 0)
                {
                    this._modelAdapter.notifyDataSetChanged();
                    int modelSelectPosId = (int) savedInstanceState.getLong(MODEL_SELECT_STRING);
                    this._modelSpinner.setSelection(modelSelectPosId);
                    if (this._vehicleModelsResponse.Items != null && modelSelectPosId < this._vehicleModelsResponse.Items.size())
                    {
                        this._selectedModel = this._modelArray.get(modelSelectPosId);
                        this._selected_model = this._vehicleModelsResponse.Items.get(modelSelectPosId);
                    }
                    this._modelSpinner.setEnabled(true);
                }
            }

            this._saveButton = root.findViewById(R.id.addVehicleSaveButton);
            // The click marks the save button as clicked; it is set active again only on a non-200
            // reply or a non-connection failure, and onResume also resets it.
            this._saveButton.setOnClickListener(view ->
            {
                this._saveButton.onButtonClicked();
                //ensure fields are valid
                if (this._selectedMake.length() > 0 && this._selectedModel.length() > 0)
                {
                    Vehicle vehicle = new Vehicle();
                    // The new vehicle is sent with ID -1, empty Title and URI, a null deleteable
                    // flag, and the model's title as its Name.
                    vehicle.ID = -1;
                    vehicle.Year = this._selectedYear;
                    vehicle.Make = this._selected_make;
                    vehicle.Model = this._selected_model;
                    vehicle.Title = "";
                    vehicle.URI = "";
                    vehicle.Name = this._selected_model.Title;
                    vehicle.deleteable = null;

                    // Same rule as for the models request: the ID is the integer in the second '/'
                    // segment of the URI. These lines write the ID into the shared make and model
                    // objects before the request is sent.
                    String[] stringSplitter = this._selected_make.URI.split("/");
                    this._selected_make.ID = Integer.parseInt(stringSplitter[1]);

                    String[] stringSplitter2 = this._selected_model.URI.split("/");
                    this._selected_model.ID = Integer.parseInt(stringSplitter2[1]);

                    //start a spinner to indicate action
                    if (getActivity() != null)
                    {
                        MainActivity mainActivity = (MainActivity) getActivity();
                        mainActivity.enableSpinner();
                    }

                    //save to back-office
                    OpconnectApi.getOpconnectClient().CreateVehicle(this._accountService.getUserAuthorization(), vehicle).enqueue(new Callback<Vehicle>()
                    {
                        @Override
                        public void onResponse(Call<Vehicle> call, Response<Vehicle> response)
                        {
                            try
                            {
                                requireActivity().runOnUiThread(() ->
                                {
                                    try
                                    {
                                        if (getActivity() != null)
                                        {
                                            MainActivity mainActivity = (MainActivity) getActivity();
                                            mainActivity.disableSpinner();
                                        }

                                        // A 200 reply leaves this page; any other code shows the
                                        // reply's message and makes the save button active again
                                        // so the user can retry.
                                        if (response.code() == 200)
                                        {
                                            getActivity().runOnUiThread(() ->
                                            {
                                                MainActivity.getFragmentTabManager().popFragment();
                                            });
                                        } else
                                        {
                                            Toast.makeText(getActivity(), response.message(), Toast.LENGTH_LONG).show();
                                            AddVehicleFragment.this._saveButton.setState(true);
                                        }
                                    } catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }

                                });
                            } catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<Vehicle> call, Throwable t)
                        {
                            try
                            {
                                requireActivity().runOnUiThread(() ->
                                {
                                    try
                                    {
                                        if (getActivity() != null)
                                        {
                                            MainActivity mainActivity = (MainActivity) getActivity();
                                            mainActivity.disableSpinner();
                                        }
                                        MainActivity.displayNetworkProblemToast(getActivity());
                                        //on other errors re-enable the save button; on connection errors
                                        //set up the page to work in offline mode
                                        if (!(t instanceof ConnectException) && !(t instanceof UnknownHostException))
                                        {
                                            AddVehicleFragment.this._saveButton.setState(true);
                                        } else if (OpConnectApplication.getBackOfficeIsReachable())
                                        {
                                            OpConnectApplication.setBackOfficeIsReachable(false);
                                            InitialStartUp startUp = _initialStartUpQuery.find().get(0);
                                            startUp.isBackOfficeReachable = false;
                                            _initialStartUpBox.put(startUp);
                                            BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                                        }
                                    } catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }

                                });
                            } catch (Exception ex2)
                            {
                                ex2.printStackTrace();
                            }
                        }
                    });
                }
            });
            return root;

        } catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public void onResume()
    {
        try
        {
            // Runs on every resume, so returning to this page fetches the makes again and clears
            // any previous make selection.
            super.onResume();
            //start our watcher for changes to the back-office reachability status
            _backOfficeReachableStatusChangeService.registerForBackOfficeIsReachableChanges(_backOfficeChange);

            //reinstantiate the back button and save button states
            this._backButton.setState(true);
            this._saveButton.setState(true);

            //make a call to get the list of vehicle makes
            //wait for a UI response for getting the list to come back
            if (getActivity() != null)
            {
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.enableSpinner();
            }

            // Asks for all makes; the reply replaces _vehicleMakesResponse, whose Items then line
            // up by index with _makeArray.
            OpconnectApi.getOpconnectClient().VehicleMakes(this._accountService.getUserAuthorization())
                    .enqueue(new Callback<VehicleMakesResponse>()
                    {
                        @Override
                        public void onResponse(Call<VehicleMakesResponse> call, Response<VehicleMakesResponse> response)
                        {
                            try
                            {
                                requireActivity().runOnUiThread(() ->
                                {
                                    try
                                    {
                                        if (getActivity() != null)
                                        {
                                            MainActivity mainActivity = (MainActivity) getActivity();
                                            mainActivity.disableSpinner();
                                        }

                                        if (response.code() == 200)
                                        {
                                            //Store the list of all of the vehicle makes
                                            AddVehicleFragment.this._vehicleMakesResponse = response.body();

                                            //now add to the listview
                                            //call on UI thread
                                            getActivity().runOnUiThread(() ->
                                            {
                                                try
                                                {
                                                    // The make choice is cleared before the list is
                                                    // refilled; the model list and model choice are left
                                                    // as they were.
                                                    AddVehicleFragment.this._selectedMake = "";
                                                    AddVehicleFragment.this._selected_make = null;
                                                    AddVehicleFragment.this._makeArray.clear();
                                                    for (VehicleMake make : AddVehicleFragment.this._vehicleMakesResponse.Items)
                                                    {
                                                        AddVehicleFragment.this._makeArray.add(make.Title);
                                                    }
                                                    AddVehicleFragment.this._makeAdapter.notifyDataSetChanged();
                                                    AddVehicleFragment.this._makeSpinner.setEnabled(true);

                                                    // A make is auto-picked only when exactly one
                                                    // exists; otherwise the choice comes from the
                                                    // spinner's selection callback.
                                                    if (AddVehicleFragment.this._makeArray.size() == 1)
                                                    {
                                                        AddVehicleFragment.this._selectedMake = AddVehicleFragment.this._makeArray.get(0);
                                                        AddVehicleFragment.this._selected_make = AddVehicleFragment.this._vehicleMakesResponse.Items.get(0);
                                                    }
                                                } catch (Exception ex)
                                                {
                                                    ex.printStackTrace();
                                                }
                                            });
                                        }
                                    } catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                });
                            } catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<VehicleMakesResponse> call, Throwable t)
                        {
                            try
                            {
                                requireActivity().runOnUiThread(() ->
                                {
                                    try
                                    {
                                        if (getActivity() != null)
                                        {
                                            MainActivity mainActivity = (MainActivity) getActivity();
                                            mainActivity.disableSpinner();
                                        }
                                        MainActivity.displayNetworkProblemToast(getActivity());
                                        //we had an issue contacting the back-office.  So, we need to set up the page to
                                        //work in offline mode
                                        if ((t instanceof ConnectException || t instanceof UnknownHostException)
                                                && OpConnectApplication.getBackOfficeIsReachable())
                                        {
                                            OpConnectApplication.setBackOfficeIsReachable(false);
                                            InitialStartUp startUp = _initialStartUpQuery.find().get(0);
                                            startUp.isBackOfficeReachable = false;
                                            _initialStartUpBox.put(startUp);
                                            BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                                        }
                                    } catch (Exception ex2)
                                    {
                                        ex2.printStackTrace();
                                    }

                                });
                            } catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    });
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause()
    {
        try
        {
            super.onPause();

            //de-register this object from the back-office change watcher list
            _backOfficeReachableStatusChangeService.unregisterForBackOfficeIsReachableChanges(_backOfficeChange);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * event that happens when we get a notification that the back-office reachability has changed
     */
    @Override
    public void backOfficeIsReachableChange()
    {
        //only act when the back-office has become unreachable
        if (!OpConnectApplication.getBackOfficeIsReachable())
        {
            // Acts only when the flag now says unreachable. A separate UserAccountService instance
            // is used here to check the login state.
            UserAccountService accountService = new UserAccountService();
            // When logged in, unwinds the back stack to ProfileMenuFragment; when logged out,
            // nothing happens.
            if (accountService.isLoggedIn())
            {
                //pop the page back to the profile menu
                MainActivity.getFragmentTabManager().popBackStackToNamedFragment(3, ProfileMenuFragment.class.getName());
            }
        }
    }
}
