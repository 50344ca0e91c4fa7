package com.alvonix.opconnect;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alvonix.api.OpconnectApi;
import com.alvonix.opconnect.objectbox.ActiveSessions;
import com.alvonix.opconnect.objectbox.DataStrings;
import com.alvonix.opconnect.objectbox.DecommissionStation;
import com.alvonix.opconnect.objectbox.FavoriteLocations;
import com.alvonix.opconnect.objectbox.InitialStartUp;
import com.alvonix.opconnect.objectbox.LocationData;
import com.alvonix.opconnect.objectbox.MeterValueItems;
import com.alvonix.opconnect.objectbox.ObjectBox;
import com.alvonix.opconnect.objectbox.QuickStartStations;
import com.alvonix.opconnect.objectbox.StationChargingSessions;
import com.alvonix.opconnect.objectbox.StationConfigItems;
import com.alvonix.opconnect.objectbox.StationConfigUpdates;
import com.alvonix.opconnect.objectbox.UserLogin;
import com.alvonix.opconnect.objectbox.UserStations;
import com.alvonix.opconnect.profile.ProfileMenuFragment;
import com.alvonix.stubs.backoffice.BackOfficeServer;
import com.alvonix.stubs.centralsystem.CentralSystemStandIn;
import com.alvonix.stubs.keystore.AndroidKeyStoreStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as a person would: the stand-ins serve on this machine, TermsOfUse starts, the terms are
 * accepted, a choice is made in the register/login popup, and MainActivity takes over.
 */
public final class TestApp {
    public static final String DRIVER_EMAIL = "driver@ambu.example";
    public static final String DRIVER_PASSWORD = "Driver#2024go";
    public static final String FLEET_EMAIL = "fleet@prairiefreight.example";
    public static final String FLEET_PASSWORD = "Fleet#2024go";

    public static BackOfficeServer backOffice;
    /** The last MainActivity started (see closeMain). */
    public static ActivityController<MainActivity> mainController;
    public static CentralSystemStandIn centralSystem;
    /**
     * Tokens handed out in this JVM, kept across server restarts, because the app holds on to its
     * tokens between tests.
     */
    private static final java.util.Map<String, Integer> ISSUED_TOKENS = new java.util.HashMap<>();

    private TestApp() {
    }

    /** Starts the back office and the central system on this machine and points the app at them. */
    public static void startStandIns() throws Exception {
        // Stops whatever a failed test left running, and keeps its tokens.
        stopStandIns();
        // Port 0 takes any free port; getUrl() then reports the one chosen.
        backOffice = new BackOfficeServer().start(0);
        // the app (one process for all tests of a class) still holds the tokens handed out before
        backOffice.getState().tokens.putAll(ISSUED_TOKENS);
        System.setProperty(OpconnectApi.BACK_OFFICE_URL_PROPERTY, backOffice.getUrl());
        centralSystem = new CentralSystemStandIn();
        System.setProperty("opconnect.centralsystem.url", centralSystem.start());
        System.setProperty("opconnect.pingable.address", "127.0.0.1");
        AndroidKeyStoreStandIn.install();
        // Cleared last, once the servers are up, so every test starts from an empty store.
        clearStore();
    }

    public static void stopStandIns() {
        if (backOffice != null) {
            // The server's threads write the tokens, so they are read under the state's lock.
            synchronized (backOffice.getState()) {
                ISSUED_TOKENS.putAll(backOffice.getState().tokens);
            }
            backOffice.stop();
            backOffice = null;
        }
        if (centralSystem != null) {
            centralSystem.stop();
            centralSystem = null;
        }
    }

    /** Empties the app's store, as after a fresh install. */
    public static void clearStore() {
        // Nothing to clear before the app has made its store.
        if (ObjectBox.get() == null) {
            return;
        }
        for (Class<?> entity : new Class<?>[]{ActiveSessions.class, DataStrings.class, DecommissionStation.class,
                FavoriteLocations.class, InitialStartUp.class, LocationData.class, MeterValueItems.class,
                QuickStartStations.class, StationChargingSessions.class, StationConfigItems.class,
                StationConfigUpdates.class, UserLogin.class, UserStations.class}) {
            ObjectBox.get().boxFor(entity).removeAll();
        }
        // the login row the app's UserAccountService made on its first use (it keeps using row 0)
        ObjectBox.get().boxFor(UserLogin.class).put(new UserLogin());
    }

    /** TermsOfUse, accepted; returns it with the register/login popup showing. */
    public static TermsOfUse acceptTerms() {
        // setup() runs create, start and resume; idling lets posted work run before the accept
        // button is tapped.
        ActivityController<TermsOfUse> terms = Robolectric.buildActivity(TermsOfUse.class).setup();
        idle();
        tap(terms.get().findViewById(R.id.acceptTermsOfUse));
        return terms.get();
    }

    /** Clicks one of the popup's buttons (registerLoginRegisterButton, ...LoginButton, ...ProceedButton). */
    public static MainActivity choose(TermsOfUse terms, int buttonId) {
        // The register/login popup is the latest popup window of the application.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        tap(popup.findViewById(buttonId));
        return startMain(terms);
    }

    /** Starts the MainActivity that the activity asked for. */
    public static MainActivity startMain(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity was started", next);
        // as on a device, the services MainActivity.onCreate asked for are created once it has resumed,
        // before its first layout puts the tabs' screens in place
        mainController = Robolectric.buildActivity(MainActivity.class, next).create().start().postCreate(null).resume();
        startServices();
        mainController.visible().topActivityResumed(true);
        MainActivity main = mainController.get();
        idle();
        return main;
    }

    /** The app from its start to MainActivity with "Proceed". */
    public static MainActivity start() {
        return choose(acceptTerms(), R.id.registerLoginProceedButton);
    }

    /** The app from its start to MainActivity, logged in on the Profile tab. */
    public static MainActivity startLoggedIn(String email, String password) {
        MainActivity main = choose(acceptTerms(), R.id.registerLoginLoginButton);
        // Signing in needs the back office counted reachable first.
        waitFor(OpConnectApplication::getBackOfficeIsReachable);
        type(main, R.id.loginEmailEditText, email);
        type(main, R.id.loginPasswordEditText, password);
        click(main, R.id.signInButton);
        // The tab manager exists only once MainActivity has made it, hence the null check.
        waitFor(() -> MainActivity.getFragmentTabManager() != null
                && ProfileMenuFragment.class.getName().equals(MainActivity.getFragmentTabManager().peekOnTab(3)));
        return main;
    }

    /** Runs the main looper until the condition holds (answers from the stand-ins arrive on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        waitFor(30, condition);
    }

    /** waitFor with another time limit, for what the app does on a timer (e.g. polls every 15 s). */
    public static void waitFor(int seconds, BooleanSupplier condition) {
        // With 1000L the multiplication is done in long, so a large seconds value cannot overflow
        // an int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // Idles before each check so answers posted to the main looper are delivered first.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // Real time passes too, so the servers' threads can answer.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag; the loop still runs until the time limit.
                Thread.currentThread().interrupt();
            }
            // the app's clock goes on too: what it posted with a delay comes due
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Reached only when the condition never held within the limit.
        fail("timed out waiting");
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The view with this id on the screen on top of the current tab (or anywhere in the activity). */
    @SuppressWarnings("unchecked")
    public static <T extends View> T view(Activity activity, int id) {
        View found = null;
        // The current tab's top screen is searched first: the same id can also be on another tab's
        // screen.
        if (activity instanceof MainActivity && MainActivity.getFragmentTabManager() != null) {
            Fragment fragment = topFragment();
            if (fragment != null && fragment.getView() != null) {
                found = fragment.getView().findViewById(id);
            }
        }
        if (found == null) {
            found = activity.findViewById(id);
        }
        // Fails with the id's resource name instead of returning null.
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), found);
        return (T) found;
    }

    public static void type(Activity activity, int id, String text) {
        EditText edit = view(activity, id);
        // Focus first, as a person's typing would have it.
        edit.requestFocus();
        edit.setText(text);
        idle();
    }

    public static void click(Activity activity, int id) {
        tap(view(activity, id));
    }

    /**
     * Taps the view as a person would: it fails when the view is disabled or when it or one of its parents is not
     * shown (a popup's or a dialog's content has its own root, a list row built apart from its list is its own root).
     */
    public static void tap(View view) {
        assertNotNull("nothing to tap", view);
        // A view without an id has no resource name, so it is named by toString().
        String name = view.getId() == View.NO_ID ? view.toString() : view.getResources().getResourceEntryName(view.getId());
        // Walks up until the parent is no longer a View, i.e. the root of the tree.
        for (View shown = view; shown != null; shown = shown.getParent() instanceof View ? (View) shown.getParent() : null) {
            if (shown.getVisibility() != View.VISIBLE) {
                fail(name + " is not shown" + (shown == view ? "" : " (a parent of it is hidden: " + shown + ")"));
            }
        }
        if (!view.isEnabled()) {
            fail(name + " is disabled");
        }
        view.performClick();
        // Idles so the work the click posted runs before the caller goes on.
        idle();
    }

    /** The screen on top of the current tab. */
    public static Fragment topFragment() {
        int tab = MainActivity.getCurrentTab();
        String top = MainActivity.getFragmentTabManager().peekOnTab(tab);
        // Null when the current tab has no screen.
        return top == null ? null : MainActivity.getFragmentTabManager().findFragment(tab, top);
    }

    /** The texts of the screen on top of the current tab. */
    public static List<String> screenTexts() {
        // Needs a screen with a view on the current tab.
        return visibleTexts(topFragment().getView());
    }

    /** The texts a person sees in this view tree, in order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view hides its whole subtree, so nothing under it is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Texts are trimmed, and blank ones are skipped.
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Starts the services the app asked for, as Android would (Robolectric only records the request). */
    public static void startServices() {
        Intent service;
        // Drains the queue, so services asked for by a service being created are started as well.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends android.app.Service> type = Class.forName(service.getComponent().getClassName())
                        .asSubclass(android.app.Service.class);
                // startCommand with flags 0 and start id 1, as for a first start.
                Robolectric.buildService(type, service).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Closes the last MainActivity as the system does (pause, stop, destroy): its watcher threads stop. */
    public static void closeMain() {
        if (mainController != null) {
            mainController.pause().stop().destroy();
            // Set to null so a second call does nothing.
            mainController = null;
        }
    }

    /**
     * Stores that the back office was reachable on the app's last run (InitialStartUp.isBackOfficeReachable),
     * as the reachability monitor leaves it: the background service starts from that.
     */
    public static void backOfficeWasReachable() {
        if (ObjectBox.get() == null) {
            // Makes the store when nothing has made it yet, so rows can be put in before the app
            // starts.
            ObjectBox.init(RuntimeEnvironment.getApplication());
        }
        io.objectbox.Box<InitialStartUp> box = ObjectBox.get().boxFor(InitialStartUp.class);
        List<InitialStartUp> found = box.query().build().find();
        // One row only: the existing one is updated, or a new one is made when the box is empty.
        InitialStartUp startUp = found.isEmpty() ? new InitialStartUp() : found.get(0);
        startUp.isBackOfficeReachable = true;
        box.put(startUp);
    }

    /** The app's store as an earlier run left it (made here when nothing has made it yet), to put rows in before a start. */
    public static io.objectbox.BoxStore store() {
        if (ObjectBox.get() == null) {
            ObjectBox.init(RuntimeEnvironment.getApplication());
        }
        return ObjectBox.get();
    }

    /**
     * The back office goes on knowing the generic token the app got from the back office of an earlier test in this
     * JVM (the app keeps it in memory, as a running app does, and renews it only when it expires).
     */
    public static void keepGenericToken() {
        if (ObjectBox.get() == null) {
            // No store means the app has not yet fetched a token.
            return;
        }
        String token = new com.alvonix.manager.UserAccountService().getGenericAuthorization();
        if (token != null && !token.isEmpty()) {
            synchronized (backOffice.getState()) {
                // 0 is the user id the back office gives the generic token.
                backOffice.getState().tokens.put(token, 0);
            }
        }
    }

    /** The back office's account with this email (its state, as the stand-in holds it). */
    public static com.alvonix.stubs.backoffice.BackOfficeState.Account account(String email) {
        synchronized (backOffice.getState()) {
            for (com.alvonix.stubs.backoffice.BackOfficeState.Account a : backOffice.getState().accounts) {
                // Email addresses are compared case-insensitively.
                if (a.email.equalsIgnoreCase(email)) {
                    return a;
                }
            }
            return null;
        }
    }

    /** Opens the link in the last message the back office sent to this e-mail address or phone, as its reader would. */
    public static void openLastLink(String address) throws java.io.IOException {
        List<String> messages = backOffice.messagesTo(address);
        // Passing null when the list is empty makes the assertion fail with the address.
        assertNotNull("nothing sent to " + address, messages.isEmpty() ? null : messages);
        String link = messages.get(messages.size() - 1).replaceAll("^.*(http\\S+)$", "$1");
        try (java.io.InputStream in = new java.net.URL(link).openStream()) {
            // Reads the whole body so the request runs to its end, as a mail reader's would.
            in.readAllBytes();
        }
    }

    /** The person leaves the app for a while (e.g. to open a mail) and comes back: MainActivity is stopped and started again. */
    public static void leaveAndComeBack() {
        // restart() between stop and start, as the system does when the person comes back.
        mainController.pause().stop().restart().start().resume();
        idle();
    }
}
