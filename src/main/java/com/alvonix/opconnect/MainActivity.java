package com.alvonix.opconnect;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;
import com.syrorex.Pair;
import com.syrorex.TimeCounter;
import com.alvonix.api.OpconnectApi;
import com.alvonix.api.data.BarCardScanner;
import com.alvonix.api.data.ChargingStation;
import com.alvonix.api.request.ChargingStationValidRequest;
import com.alvonix.api.response.HomeChargerValidResponse;
import com.alvonix.ble.BleClient;
import com.alvonix.manager.DecommissionManager;
import com.alvonix.manager.RatingSubscriptionManager;
import com.alvonix.manager.UserAccountService;
import com.alvonix.model.SessionRatingModel;
import com.alvonix.opconnect.chargers.SetUpNewChargerFragment;
import com.alvonix.opconnect.chargers.VerifyNewChargerFragment;
import com.alvonix.opconnect.chargers.VerifyNewChargerOpConnectFragment;
import com.alvonix.opconnect.fm_chargers.CompanySiteListFragment;
import com.alvonix.opconnect.fm_vehicles.EmptyFragment;
import com.alvonix.opconnect.likes.FavoriteLocationFragment;
import com.alvonix.opconnect.likes.FavoriteLocationList;
import com.alvonix.opconnect.map.LocateStationFragment;
import com.alvonix.opconnect.map.MyLocationService;
import com.alvonix.opconnect.objectbox.InitialStartUp;
import com.alvonix.opconnect.objectbox.ObjectBox;
import com.alvonix.opconnect.pay.ChargingSessionCommunication;
import com.alvonix.opconnect.pay.IOnStatusAnnouncementChange;
import com.alvonix.opconnect.pay.SelectChargingStationFragment;
import com.alvonix.opconnect.pay.StartChargingSessionFragment;
import com.alvonix.opconnect.pay.UserChargingStation;
import com.alvonix.opconnect.profile.AccountCreationData;
import com.alvonix.opconnect.profile.LoginFragment;
import com.alvonix.opconnect.profile.OfflineProfileMenuFragment;
import com.alvonix.opconnect.profile.ProfileMenuFragment;
import com.alvonix.opconnect.profile.scan.SimpleScannerActivity;
import com.alvonix.opconnect.ui_extension.HostFragment;
import com.alvonix.opconnect.ui_extension.ViewPagerAdapter;
import com.alvonix.utilities.ContextUtils;

import io.objectbox.Box;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The app's main screen: four tabs (Map, Pay or Charge, Likes, Profile; for a fleet manager Map,
 * Chargers, Vehicles, Settings), each a HostFragment that keeps its own stack of screens. The screens
 * move through the tabs with getFragmentTabManager(); this activity also holds the busy spinner, the
 * problem toasts, the BLE client and the QR code scanner, and starts the app's background work.
 */
public class MainActivity extends BaseActivity implements IFragmentManagement, ICameraScan {
    private static final String TAG = "MainActivity";

    private static final int TAB_COUNT = 4;
    private static final int MAP_TAB = 0;
    private static final int PAY_TAB = 1;
    private static final int PROFILE_TAB = 3;

    private static final int SCAN_REQUEST = 2 * 291;
    private static final int CAMERA_PERMISSION_REQUEST = 123;
    private static final int LOCATION_PERMISSION_REQUEST = 124;
    private static final long TAB_READY_WAIT = 100;
    private static final long LOGIN_CHECK_PERIOD = 500;

    /** How the user entered the app from the terms screen (see launchBrandedApp). */
    public static volatile int _initialStartup = 0;
    /** The user chose to register: a remembered login is not repeated by the login screen. */
    public static volatile boolean _createNewAccount = false;
    /** A charging station is about to be contacted: no BLE scan is started meanwhile. */
    public static volatile boolean _cancelBLEScan = false;
    public static volatile boolean _poppedToSelectCharging = false;
    /** The user allows the app to know the device's location. */
    public static volatile boolean _locationPermissions = false;

    private static volatile MainActivity _instance = null;
    private static volatile int _currentTab = MAP_TAB;
    private static volatile BleClient _bleClient = null;
    private static volatile boolean _bleSupport = false;
    private static FavoriteLocationList _favoriteList = null;
    private static final IFragmentManagement _tabManager = new TabManager();

    private BrandedApplication _brand;
    private UserAccountService _accountService;
    private ViewPagerAdapter _adapter;
    private ViewPager _viewPager;
    private final TextView[] _tabViews = new TextView[TAB_COUNT];
    private View _spinner;
    private boolean _fleetTabs;
    private final String[] _pendingPush = new String[TAB_COUNT];
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private volatile boolean _isResumed = false;
    private volatile boolean _loginCheckRunning = false;
    private volatile boolean _loggedInScreensShown = false;
    private Thread _loginCheckThread = null;
    private boolean _locationServiceStarted = false;
    private int _scanTab = PAY_TAB;
    private String _scanCaller = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tabs are always built anew: a HostFragment cannot be restored without the screen it wraps.
        super.onCreate(null);
        _instance = this;

        if (ObjectBox.get() == null) {
            ObjectBox.init(this);
        }
        _brand = new BrandedApplication(OpConnectApplication.applicationType);
        _brand.getTitle(getResources(), getTheme());
        ContextUtils.changeLanguage(this);

        _accountService = new UserAccountService();
        if (savedInstanceState != null) {
            _accountService.onRestoreClientData(savedInstanceState);
        }
        if (_favoriteList == null) {
            _favoriteList = new FavoriteLocationList(getSharedPreferences("OpConnect", Context.MODE_PRIVATE));
        }

        setContentView(R.layout.activity_main);
        _spinner = findViewById(R.id.mainSpinner);
        _fleetTabs = _accountService.userIsFleetManagerRole();

        Box<InitialStartUp> initialStartUpBox = ObjectBox.get().boxFor(InitialStartUp.class);
        List<InitialStartUp> results = initialStartUpBox.query().build().find();
        InitialStartUp initialStartUp = (results.size() == 0) ? new InitialStartUp() : results.get(0);
        _bleSupport = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        initialStartUp.bleSupport = _bleSupport;
        initialStartUpBox.put(initialStartUp);

        createTabs(startTab(initialStartUp.payPreference));

        startService(new Intent(this, OpConnectBackgroundService.class));
        checkLocationPermission();
        new RatingSubscriptionManager();
        new ChargingSessionCommunication(this).sendUnacknowledgeSessionsIfNeeded();
        DecommissionManager.decommissionStations();
    }

    @Override
    protected void onResume() {
        super.onResume();
        _isResumed = true;
        _loginCheckRunning = true;
        if (_loginCheckThread == null || !_loginCheckThread.isAlive()) {
            _loginCheckThread = new Thread(null, _loginCheck, "LoginMon");
            _loginCheckThread.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        _isResumed = false;
        _loginCheckRunning = false;
        if (_locationServiceStarted) {
            MyLocationService.saveLastLocation();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        _accountService.onSaveClientData(outState);
    }

    @Override
    protected void onDestroy() {
        if (_instance == this) {
            _instance = null;
        }
        if (isFinishing() && _locationServiceStarted) {
            MyLocationService.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Back is handled by the tab on screen (the other tabs' pages are laid out beside it and
     * would count as visible too): it pops that tab's stack, then leaves the app.
     */
    @Override
    public void onBackPressed() {
        HostFragment host = hostFragment(_currentTab);
        if (host.isAdded() && host.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    // ---------- Tabs ----------

    /**
     * The first tab shown: Profile when the user chose to register, log in or finish creating an
     * account; otherwise the preferred one (Pay or Map; for a fleet manager, Map or Chargers).
     */
    private int startTab(boolean payPreference) {
        if (_initialStartup == 400 || _initialStartup == 411 || _initialStartup == 412) {
            return PROFILE_TAB;
        }
        if (_fleetTabs) {
            return payPreference ? MAP_TAB : PAY_TAB;
        }
        return payPreference ? PAY_TAB : MAP_TAB;
    }

    private void createTabs(int startTab) {
        Pair<String, Integer>[] tabs = _brand.getTabNameAndIcon(getResources(), _fleetTabs);
        _adapter = new ViewPagerAdapter(getSupportFragmentManager());
        _adapter.addTab(tabs[0].getFirst(), new LocateStationFragment());
        _adapter.addTab(tabs[1].getFirst(), _fleetTabs ? new CompanySiteListFragment() : new LoginFragment());
        _adapter.addTab(tabs[2].getFirst(), _fleetTabs ? new EmptyFragment() : new FavoriteLocationFragment());
        _adapter.addTab(tabs[3].getFirst(), new LoginFragment());

        _viewPager = findViewById(R.id.mainViewPager);
        // Every tab stays alive with its stack of screens.
        _viewPager.setOffscreenPageLimit(TAB_COUNT - 1);
        _viewPager.setAdapter(_adapter);

        LinearLayout tabStrip = findViewById(R.id.mainTabStrip);
        tabStrip.setBackgroundColor(ContextCompat.getColor(this, _brand.getTabColor()));
        for (int i = 0; i < TAB_COUNT; i++) {
            final int tab = i;
            TextView tabView = new TextView(this);
            tabView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            tabView.setGravity(Gravity.CENTER);
            tabView.setPadding(0, 12, 0, 12);
            tabView.setTextColor(Color.WHITE);
            tabView.setOnClickListener(v -> switchTab(tab));
            tabStrip.addView(tabView);
            _tabViews[i] = tabView;
        }
        updateTabUI();

        _currentTab = startTab;
        _viewPager.setCurrentItem(startTab, false);
        showSelectedTab();
    }

    private HostFragment hostFragment(int tab) {
        return (HostFragment) _adapter.getItem(tab);
    }

    private void showSelectedTab() {
        for (int i = 0; i < TAB_COUNT; i++) {
            _tabViews[i].setSelected(i == _currentTab);
            _tabViews[i].setAlpha((i == _currentTab) ? 1f : 0.6f);
        }
    }

    /**
     * Shows the given tab.
     * @param tab 0 to 3
     */
    public void switchTab(int tab) {
        _currentTab = tab;
        runOnUiThread(() -> {
            _viewPager.setCurrentItem(tab, false);
            showSelectedTab();
        });
    }

    /**
     * Writes the tab titles again, e.g. after the display language changed.
     */
    public void updateTabUI() {
        Pair<String, Integer>[] tabs = _brand.getTabNameAndIcon(getResources(), _fleetTabs);
        for (int i = 0; i < TAB_COUNT; i++) {
            _tabViews[i].setText(tabs[i].getFirst());
            _tabViews[i].setCompoundDrawablesWithIntrinsicBounds(0, tabs[i].getSecond(), 0, 0);
        }
    }

    /**
     * @return the tab on screen, 0 to 3
     */
    public static int getCurrentTab() {
        return _currentTab;
    }

    /**
     * @return the tab manager of the screens, or null when there is no MainActivity
     */
    public static IFragmentManagement getFragmentTabManager() {
        return (_instance == null) ? null : _tabManager;
    }

    // ---------- IFragmentManagement ----------

    @Override
    public Fragment findFragment(String name) {
        for (int tab = 0; tab < TAB_COUNT; tab++) {
            Fragment fragment = findFragment(tab, name);
            if (fragment != null) {
                return fragment;
            }
        }
        return null;
    }

    @Override
    public Fragment findFragment(int containerId, String name) {
        HostFragment host = hostFragment(containerId);
        return host.isAdded() ? host.getNamedFragment(name) : null;
    }

    @Override
    public boolean tabIsReadyForPush(int containerId) {
        return hostFragment(containerId).isAdded();
    }

    @Override
    public boolean tabHasFocus(int containerId) {
        return _isResumed && _currentTab == containerId;
    }

    @Override
    public boolean peekForNamedFragment(int containerId, String name) {
        return findFragment(containerId, name) != null;
    }

    /**
     * Pushes a new screen, made from its class name, on the tab on screen.
     */
    @Override
    public void pushFragment(String name) {
        pushFragment(_currentTab, name);
    }

    @Override
    public void pushFragment(Fragment viewWrapper, String name) {
        pushFragment(_currentTab, viewWrapper, name);
    }

    /**
     * Pushes a new screen, made from its class name, on the given tab.
     */
    @Override
    public void pushFragment(int containerId, String name) {
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), name);
        pushFragment(containerId, fragment, name);
    }

    @Override
    public void pushFragment(int containerId, Fragment viewWrapper, String name) {
        runOnUiThread(() -> push(containerId, viewWrapper, name));
    }

    /**
     * Pushes the screen once its tab is in place. The same screen is not pushed twice on a tab
     * while the first push is still on its way.
     */
    private void push(int tab, Fragment fragment, String name) {
        if (isDestroyed()) {
            return;
        }
        HostFragment host = hostFragment(tab);
        if (!host.isAdded()) {
            _handler.postDelayed(() -> push(tab, fragment, name), TAB_READY_WAIT);
            return;
        }
        if (name.equals(_pendingPush[tab])) {
            return;
        }
        _pendingPush[tab] = name;
        host.replaceFragment(fragment, name);
        _handler.post(() -> {
            if (name.equals(_pendingPush[tab])) {
                _pendingPush[tab] = null;
            }
        });
    }

    @Override
    public void hideKeyboard() {
        runOnUiThread(() -> {
            View view = getCurrentFocus();
            if (view == null) {
                view = findViewById(R.id.main_content);
            }
            InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
        });
    }

    /**
     * Pops the top screen of the tab on screen.
     */
    @Override
    public void popFragment() {
        final int tab = _currentTab;
        runOnUiThread(() -> hostFragment(tab).popBackStack());
    }

    @Override
    public void popToNamedFragment(int containerId, String name) {
        runOnUiThread(() -> hostFragment(containerId).popToNamedFragment(name));
    }

    @Override
    public void popBackStackToNamedFragment(int containerId, String name) {
        runOnUiThread(() -> hostFragment(containerId).popBackStackToNamedFragment(name));
    }

    @Override
    public String peekOnTab(int containerID) {
        return hostFragment(containerID).peekAtName();
    }

    /**
     * The tab manager handed to the screens. It works on whichever MainActivity is current, so that
     * a holder of it (RatingSubscriptionManager keeps one) goes on working when the activity is made anew.
     */
    private static class TabManager implements IFragmentManagement {
        public Fragment findFragment(String name) {
            MainActivity main = _instance;
            return (main == null) ? null : main.findFragment(name);
        }

        public Fragment findFragment(int containerId, String name) {
            MainActivity main = _instance;
            return (main == null) ? null : main.findFragment(containerId, name);
        }

        public boolean tabIsReadyForPush(int containerId) {
            MainActivity main = _instance;
            return (main != null) && main.tabIsReadyForPush(containerId);
        }

        public boolean tabHasFocus(int containerId) {
            MainActivity main = _instance;
            return (main != null) && main.tabHasFocus(containerId);
        }

        public boolean peekForNamedFragment(int containerId, String name) {
            MainActivity main = _instance;
            return (main != null) && main.peekForNamedFragment(containerId, name);
        }

        public void pushFragment(String name) {
            MainActivity main = _instance;
            if (main != null) main.pushFragment(name);
        }

        public void pushFragment(Fragment viewWrapper, String name) {
            MainActivity main = _instance;
            if (main != null) main.pushFragment(viewWrapper, name);
        }

        public void pushFragment(int containerId, String name) {
            MainActivity main = _instance;
            if (main != null) main.pushFragment(containerId, name);
        }

        public void pushFragment(int containerId, Fragment viewWrapper, String name) {
            MainActivity main = _instance;
            if (main != null) main.pushFragment(containerId, viewWrapper, name);
        }

        public void hideKeyboard() {
            MainActivity main = _instance;
            if (main != null) main.hideKeyboard();
        }

        public void popFragment() {
            MainActivity main = _instance;
            if (main != null) main.popFragment();
        }

        public void popToNamedFragment(int containerId, String name) {
            MainActivity main = _instance;
            if (main != null) main.popToNamedFragment(containerId, name);
        }

        public void popBackStackToNamedFragment(int containerId, String name) {
            MainActivity main = _instance;
            if (main != null) main.popBackStackToNamedFragment(containerId, name);
        }

        public String peekOnTab(int containerID) {
            MainActivity main = _instance;
            return (main == null) ? "" : main.peekOnTab(containerID);
        }
    }

    /**
     * The tabs' pager: the tabs change only through the tab strip, so that a swipe stays with the
     * screen (e.g. it moves the map).
     */
    public static class TabPager extends ViewPager {
        public TabPager(Context context) {
            super(context);
        }

        public TabPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return false;
        }
    }

    // ---------- Start-up choice and logged-in screens ----------

    /**
     * Records how the user chose to enter the app on the terms screen, before MainActivity starts.
     * @param code 200 go on without logging in, 400 register, 411 log in, 412 finish creating the account
     */
    public static void launchBrandedApp(int code) {
        _initialStartup = code;
        _createNewAccount = (code == 400);
    }

    /**
     * Watches the user's login: once logged in (and past any account creation step) the tabs show
     * the logged-in screens; a change of fleet-manager role builds the tabs anew.
     */
    private final Runnable _loginCheck = () -> {
        while (_loginCheckRunning) {
            boolean loggedIn = _accountService.hasUserAuthorization();
            if (loggedIn && !_loggedInScreensShown && accountCreationIsDone()) {
                _loggedInScreensShown = true;
                runOnUiThread(this::showLoggedInScreens);
            } else if (!loggedIn && _loggedInScreensShown) {
                _loggedInScreensShown = false;
                if (_fleetTabs) {
                    runOnUiThread(this::recreate);
                } else {
                    runOnUiThread(this::showLoginScreens);
                }
            }
            try {
                TimeCounter.sleepCounter(LOGIN_CHECK_PERIOD);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private boolean accountCreationIsDone() {
        int stage = new AccountCreationData().getStage();
        return stage == AccountCreationData.NO_ACCOUNT_CREATION_STAGE
                || stage == AccountCreationData.FIRST_TIME_LOGIN_STAGE
                || stage == AccountCreationData.NORMAL_LOGIN_STAGE
                || stage == AccountCreationData.USER_REQUEST_LOGIN_STAGE;
    }

    /**
     * After a login: the charger selection (for a fleet manager, the company sites) on tab 1 and
     * the profile menu on tab 3, over the login screens.
     */
    private void showLoggedInScreens() {
        if (_accountService.userIsFleetManagerRole() != _fleetTabs) {
            recreate();
            return;
        }
        if (_fleetTabs) {
            pushOnTop(PAY_TAB, new CompanySiteListFragment(), CompanySiteListFragment.class.getName());
        } else {
            pushOnTop(PAY_TAB, new SelectChargingStationFragment(), SelectChargingStationFragment.class.getName());
        }
        pushOnTop(PROFILE_TAB, new ProfileMenuFragment(), ProfileMenuFragment.class.getName());
    }

    /**
     * After a logout: tabs 1 and 3 back to their login screens.
     */
    private void showLoginScreens() {
        for (int tab : new int[]{PAY_TAB, PROFILE_TAB}) {
            hostFragment(tab).getChildFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void pushOnTop(int tab, Fragment fragment, String name) {
        if (!peekOnTab(tab).equalsIgnoreCase(name)) {
            pushFragment(tab, fragment, name);
        }
    }

    /**
     * Shows the offline profile screen while the back office cannot be reached.
     */
    public void backOfficeNotReachableFragments() {
        pushOnTop(PROFILE_TAB, new OfflineProfileMenuFragment(), OfflineProfileMenuFragment.class.getName());
    }

    // ---------- Spinner, views and toasts ----------

    /**
     * Shows the busy spinner (e.g. while a back-office call runs).
     */
    public void enableSpinner() {
        runOnUiThread(() -> _spinner.setVisibility(View.VISIBLE));
    }

    public void disableSpinner() {
        runOnUiThread(() -> _spinner.setVisibility(View.GONE));
    }

    public void enableSpinnerFromBackground() {
        runOnUiThread(this::enableSpinner);
    }

    public void disableSpinnerFromBackground() {
        runOnUiThread(this::disableSpinner);
    }

    /**
     * Enables or disables a view and every view inside it.
     */
    public static void enableDisableView(View view, boolean enabled) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            view.post(() -> enableDisableView(view, enabled));
            return;
        }
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                enableDisableView(group.getChildAt(i), enabled);
            }
        }
    }

    public static void displayNetworkProblemToast(Context context) {
        displayProblemToast(context, context.getString(R.string.networkProblemTryAgainSentence));
    }

    public static void displayProblemToast(Context context, String problem) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> displayProblemToast(context, problem));
            return;
        }
        Toast.makeText(context, problem, Toast.LENGTH_LONG).show();
    }

    // ---------- Favorites and location ----------

    public static FavoriteLocationList getFavoriteList() {
        return _favoriteList;
    }

    private void checkLocationPermission() {
        _locationPermissions = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (_locationPermissions) {
            startLocationService();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST);
        }
    }

    private void startLocationService() {
        try {
            MyLocationService.createInstance(this);
            if (!_locationPermissions) {
                MyLocationService.setCurrentLocationForNoPermissions(
                        new LatLng(_brand.getFallBackLatitude(), _brand.getFallBackLongitude()));
            }
            _locationServiceStarted = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            _locationPermissions = granted;
            startLocationService();
        } else if (requestCode == CAMERA_PERMISSION_REQUEST) {
            if (granted) {
                openCamera();
            } else {
                Toast.makeText(this, getString(R.string.cameraAccessDeniedPhrase), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // ---------- Bluetooth LE ----------

    public static BleClient getBleClient() {
        return _bleClient;
    }

    /**
     * Makes the BLE client (done by the background service) and starts the scan if it may run.
     */
    public static void establishBleClient(Context context) {
        _bleClient = new BleClient(context);
        checkToEnableBleScan();
    }

    /**
     * Starts the BLE scan unless it was cancelled or a BLE communication with a station is going on
     * (that communication checks again when it ends).
     */
    public static void checkToEnableBleScan() {
        BleClient client = _bleClient;
        if (client != null && deviceSupportsBLE() && !_cancelBLEScan && !ChargingSessionCommunication.isCommActive()) {
            client.startScan();
        }
    }

    /**
     * Stops the BLE scan (a screen that needed it went away, or a station is about to be contacted).
     */
    public static void checkToDisableBleScan() {
        BleClient client = _bleClient;
        if (client != null && client.isScanning()) {
            client.stopScan();
        }
    }

    public static boolean deviceSupportsBLE() {
        return _bleSupport;
    }

    // ---------- QR code scanner ----------

    public static ICameraScan getCameraScanner() {
        return _instance;
    }

    /**
     * Notes which screen asks for the scan: the scanned text goes to it.
     * @param screenType the tab of the screen
     * @param title the class name of the screen
     * @param updateQR not used
     */
    @Override
    public void prepCameraScanner(int screenType, String title, IOnStatusAnnouncementChange updateQR) {
        _scanTab = screenType;
        _scanCaller = title;
    }

    /**
     * Opens the scanner, asking for camera access first when it has not been granted.
     */
    @Override
    public void openCameraWrapper() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
            return;
        }
        openCamera();
    }

    private void openCamera() {
        startActivityForResult(new Intent(this, SimpleScannerActivity.class), SCAN_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SCAN_REQUEST && resultCode == RESULT_OK && data != null) {
            String scannedText = data.getStringExtra(SimpleScannerActivity.SCAN_RESULT);
            if (SelectChargingStationFragment.class.getName().equals(_scanCaller)) {
                chargeWithQrCode(scannedText);
            } else if (SetUpNewChargerFragment.class.getName().equals(_scanCaller)) {
                setUpHomeCharger(scannedText);
            } else if (!OpConnectApplication.isRelease) {
                Log.d(TAG, "No screen takes a code scanned for " + _scanCaller);
            }
        }
    }

    /**
     * Reads a scanned code into BarCardScanner: a code it can't read (text where it reads a number) is a
     * station not found.
     */
    private boolean parseScannedCode(String scannedText) {
        try {
            BarCardScanner.parse(scannedText);
            return true;
        } catch (NumberFormatException e) {
            Toast.makeText(this, getString(R.string.stationNotFoundPhrase), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Starts charging with a station's QR code: the station is looked up in the back office (its
     * name and location) and the start screen opens on the tab that asked for the scan.
     */
    private void chargeWithQrCode(String scannedText) {
        if (!parseScannedCode(scannedText)) {
            return;
        }
        final int radioId = BarCardScanner.getParsedRadioId();
        final int meshId = BarCardScanner.getParsedMeshId();
        final int nexusId = BarCardScanner.getParsedNexusId();
        if (meshId <= 0) {
            Toast.makeText(this, getString(R.string.stationNotFoundPhrase), Toast.LENGTH_LONG).show();
            return;
        }

        final Bundle arguments = new Bundle();
        arguments.putInt(StartChargingSessionFragment.SCSF_USER_SELECTION, StartChargingSessionFragment.QR_CODE_SELECTED);
        arguments.putString(StartChargingSessionFragment.SCSF_PARSED_QR_JSON, BarCardScanner.toJsonStream());
        arguments.putInt(StartChargingSessionFragment.SCSF_QR_RADIO_ID, meshId);
        arguments.putString(StartChargingSessionFragment.SCSF_MODEL_KEY, BarCardScanner.getParsedModel());
        arguments.putInt(StartChargingSessionFragment.SCSF_CONNECTOR_ID_KEY, BarCardScanner.getParsedPortNum());

        if (!OpConnectApplication.getBackOfficeIsReachable()) {
            openStartChargingSession(arguments, new UserChargingStation("", meshId));
            return;
        }

        enableSpinner();
        new Thread(() -> {
            String authorization = _accountService.getGenericAuthorization();
            OpconnectApi.getOpconnectClient().ChargingStation(authorization, radioId, meshId, nexusId).enqueue(new Callback<ChargingStation>() {
                @Override
                public void onResponse(@NonNull Call<ChargingStation> call, @NonNull Response<ChargingStation> response) {
                    runOnUiThread(() -> {
                        try {
                            if (response.code() == HttpURLConnection.HTTP_OK && response.body() != null) {
                                ChargingStation station = response.body();
                                String[] locationParts = station.StationLocation.URI.split("/");
                                arguments.putInt(StartChargingSessionFragment.SCSF_STATION_LOCATION_ID_KEY, Integer.parseInt(locationParts[1]));
                                arguments.putString(StartChargingSessionFragment.SCSF_STATION_LOCATION_TITLE_KEY, station.StationLocation.Title);
                                new SessionRatingModel().sessionSelected(station.StationLocation.Title, station.Name, meshId, 0);
                                openStartChargingSession(arguments, new UserChargingStation(station.Name, meshId));
                            } else {
                                disableSpinner();
                                if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                                    Toast.makeText(MainActivity.this, getString(R.string.stationNotFoundPhrase), Toast.LENGTH_LONG).show();
                                } else {
                                    displayNetworkProblemToast(MainActivity.this);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }

                @Override
                public void onFailure(@NonNull Call<ChargingStation> call, @NonNull Throwable t) {
                    runOnUiThread(() -> {
                        disableSpinner();
                        if (t instanceof ConnectException || t instanceof UnknownHostException) {
                            // Charge without the back office, as the station selection does.
                            if (OpConnectApplication.getBackOfficeIsReachable()) {
                                OpConnectApplication.setBackOfficeIsReachable(false);
                                Box<InitialStartUp> box = ObjectBox.get().boxFor(InitialStartUp.class);
                                InitialStartUp startUp = box.query().build().find().get(0);
                                startUp.isBackOfficeReachable = false;
                                box.put(startUp);
                                BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                            }
                            openStartChargingSession(arguments, new UserChargingStation("", meshId));
                        } else {
                            displayNetworkProblemToast(MainActivity.this);
                        }
                    });
                }
            });
        }, "QrStation").start();
    }

    /**
     * Sets up a home charger from its QR code: the back office checks the charger's serial number for
     * the user (AUTH_CODE: set it up, ask its owner for access, or blocked) and names the station. A
     * WattagePoint charger's code names its hotspot (SSID and password): VerifyNewChargerFragment; an
     * OpConnect charger's code holds its passcode and its hotspot is named after the station:
     * VerifyNewChargerOpConnectFragment. The screen opens on the tab that asked for the scan.
     */
    private void setUpHomeCharger(String scannedText) {
        if (!parseScannedCode(scannedText)) {
            return;
        }
        final String serial = BarCardScanner.getSerialNumber();
        final String ssid = BarCardScanner.getSSID();
        final String password = BarCardScanner.getPassword();
        if (serial.isEmpty()) {
            Toast.makeText(this, getString(R.string.stationNotFoundPhrase), Toast.LENGTH_LONG).show();
            return;
        }

        enableSpinner();
        new Thread(() -> {
            String authorization = _accountService.getUserAuthorization();
            ChargingStationValidRequest request = new ChargingStationValidRequest(serial, null);
            OpconnectApi.getOpconnectClient().ChargingStationValid(authorization, request).enqueue(new Callback<HomeChargerValidResponse>() {
                @Override
                public void onResponse(@NonNull Call<HomeChargerValidResponse> call, @NonNull Response<HomeChargerValidResponse> response) {
                    runOnUiThread(() -> {
                        disableSpinner();
                        HomeChargerValidResponse valid = response.body();
                        if (response.code() == HttpURLConnection.HTTP_OK && valid != null) {
                            Bundle arguments = new Bundle();
                            arguments.putString(VerifyNewChargerFragment.ARGUMENT_STATION_NAME, valid.StationName);
                            arguments.putString(VerifyNewChargerFragment.ARGUMENT_SERIAL, serial);
                            arguments.putString(VerifyNewChargerFragment.ARGUMENT_SSID, ssid.isEmpty() ? valid.StationName : ssid);
                            arguments.putString(VerifyNewChargerFragment.ARGUMENT_PASSWORD, password);
                            arguments.putInt(VerifyNewChargerFragment.ARGUMENT_AUTH_CODE, valid.AuthCode);
                            Fragment verify = ssid.isEmpty() ? new VerifyNewChargerOpConnectFragment() : new VerifyNewChargerFragment();
                            verify.setArguments(arguments);
                            pushFragment(_scanTab, verify, verify.getClass().getName());
                        } else if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                            Toast.makeText(MainActivity.this, getString(R.string.stationNotFoundPhrase), Toast.LENGTH_LONG).show();
                        } else {
                            displayNetworkProblemToast(MainActivity.this);
                        }
                    });
                }

                @Override
                public void onFailure(@NonNull Call<HomeChargerValidResponse> call, @NonNull Throwable t) {
                    runOnUiThread(() -> {
                        disableSpinner();
                        displayNetworkProblemToast(MainActivity.this);
                    });
                }
            });
        }, "HomeCharger").start();
    }

    private void openStartChargingSession(Bundle arguments, UserChargingStation station) {
        arguments.putSerializable(StartChargingSessionFragment.SCSF_STATION_KEY, station);
        StartChargingSessionFragment fragment = new StartChargingSessionFragment();
        fragment.setArguments(arguments);
        _cancelBLEScan = true;
        checkToDisableBleScan();
        pushFragment(_scanTab, fragment, StartChargingSessionFragment.class.getName());
    }
}
