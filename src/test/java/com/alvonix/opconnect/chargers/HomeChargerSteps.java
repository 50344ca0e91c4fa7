package com.alvonix.opconnect.chargers;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.opconnect.profile.ProfileMenuFragment;
import com.alvonix.opconnect.profile.scan.SimpleScannerActivity;
import com.alvonix.stubs.backoffice.BackOfficeState;
import com.alvonix.stubs.wifi.WifiAir;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

/**
 * Steps shared by the home-charger tests: "Manage my chargers" is hidden in the profile menu, so the
 * tests push MyChargingStationsFragment on tab 3 as the button would.
 */
public final class HomeChargerSteps {

    private HomeChargerSteps() {
    }

    /** Logged in, on tab 3 with My chargers on top once the back office has listed them. */
    public static MainActivity openMyChargers(String email, String password) {
        MainActivity main = TestApp.startLoggedIn(email, password);
        main.switchTab(3);
        // Tagged with the class name, which is how later steps look fragments up with
        // findFragment.
        MainActivity.getFragmentTabManager().pushFragment(3, new MyChargingStationsFragment(),
                MyChargingStationsFragment.class.getName());
        // The main spinner being hidden is taken as the end of loading.
        TestApp.waitFor(() -> !(TestApp.topFragment() instanceof ProfileMenuFragment)
                && main.findViewById(R.id.mainSpinner).getVisibility() != View.VISIBLE);
        return main;
    }

    /** Clicks the view showing this text on the screen on top of the current tab. */
    public static void clickText(String text) {
        View view = findText(TestApp.topFragment().getView(), text);
        assertNotNull("nothing shows " + text + " in " + TestApp.screenTexts(), view);
        TestApp.tap(view);
    }

    /** The view showing this text in the tree, or null. */
    public static View findText(View root, String text) {
        // contentEquals compares characters, so styled text that is not a String still matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        // The search is depth first in child order and the first match wins. With two views of the
        // same text, the earlier one in the tree is returned.
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** On the set-up screen: "Set up Wi-Fi charger", and the camera reads this code. */
    public static void scanNewCharger(MainActivity main, String code) {
        // Granted before the click so the scanner activity is started instead of a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        TestApp.click(main, R.id.setUpWifiChargerButton);
        ShadowActivity shadow = shadowOf(main);
        // Takes the scanner's start off the shadow's queue. Null means nothing was started for a
        // result.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertNotNull("the scanner did not open", started);
        Intent result = new Intent().putExtra(SimpleScannerActivity.SCAN_RESULT, code);
        // Hands the code back as the scanner would, then idles so the result is handled.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, result);
        TestApp.idle();
    }

    /**
     * Waits while the phone's Wi-Fi answers the app's network requests. An answer may hold the main
     * thread for seconds (the OpConnect set-up talks to the charger on it): the condition is checked
     * once more after the time is up.
     */
    public static void waitFor(WifiAir air, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Idling before answering lets the app issue its pending requests; idling after lets
            // their replies be handled before the check.
            TestApp.idle();
            air.answer();
            TestApp.idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The back office's home charger of that name. */
    public static BackOfficeState.HomeCharger homeCharger(String name) {
        // Search is linear, by exact name. Callers that read a field fail when no charger has that
        // name, since null is returned.
        for (BackOfficeState.HomeCharger h : TestApp.backOffice.getState().homeChargers) {
            if (h.name.equals(name)) {
                return h;
            }
        }
        return null;
    }

    /** The content of the latest popup window. */
    public static View popup() {
        // Fails with a null pointer until some popup has been shown, because getLatestPopupWindow
        // is null then.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** On the list of home networks: PrairieHome chosen, this password typed, and Connect. */
    public static void chooseRouter(String password) {
        clickText("PrairieHome");
        ((TextView) popup().findViewById(R.id.wifiPasswordEditText)).setText(password);
        TestApp.tap(popup().findViewById(R.id.wifiConnectToNetworkButton));
    }

    /** The message of this alert dialog, or null when there is none. */
    public static String shadowMessage(AlertDialog dialog) {
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }
}
