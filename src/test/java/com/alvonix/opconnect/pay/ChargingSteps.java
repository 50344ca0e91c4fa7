package com.alvonix.opconnect.pay;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The steps a driver takes on the Charge tab of the OpConnect brand, shared by the charging tests.
 */
final class ChargingSteps {
    private ChargingSteps() {
    }

    /** The class name of the screen on top of the Charge tab. */
    static String top() {
        return MainActivity.getFragmentTabManager().peekOnTab(1);
    }

    static boolean onTop(Class<?> screen) {
        // Compares class names, since peekOnTab gives a name; a null top never matches.
        return screen.getName().equals(top());
    }

    /** Logged in, on the Charge tab with the list of nearby stations. */
    static MainActivity openStationList() {
        MainActivity main = TestApp.startLoggedIn(TestApp.DRIVER_EMAIL, TestApp.DRIVER_PASSWORD);
        main.switchTab(1);
        TestApp.waitFor(() -> onTop(SelectChargingStationFragment.class));
        return main;
    }

    /** Waits until the station list shows the station, then taps it. */
    static void tapStation(MainActivity main, String name) {
        waitLong(() -> stationButton(main, name) != null);
        // Looks the button up again, as the list may have redrawn its rows during the wait.
        TestApp.tap(stationButton(main, name));
    }

    /** The station's button in the list of nearby stations, or null. */
    static Button stationButton(MainActivity main, String name) {
        // Only the station list screen has this list; returning null keeps waitLong polling.
        if (!onTop(SelectChargingStationFragment.class)) {
            return null;
        }
        ListView list = TestApp.view(main, R.id.chargingStationList);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row holds two station buttons; hidden ones are skipped, so the spare button of
            // a half-filled row cannot match.
            for (int id : new int[] {R.id.StationDetailName, R.id.StationDetailName2}) {
                Button button = list.getChildAt(i).findViewById(id);
                // contentEquals compares with the button's CharSequence text directly, without
                // turning it into a String.
                if (button.getVisibility() == View.VISIBLE && name.contentEquals(button.getText())) {
                    return button;
                }
            }
        }
        return null;
    }

    /** On the start screen of the station: waits for its rate plan, then accepts it. */
    static void accept(MainActivity main) {
        // The accept button is enabled only once the rate plan has loaded, so clicking earlier
        // would do nothing.
        waitLong(() -> onTop(StartChargingSessionFragment.class) && TestApp.view(main, R.id.acceptButton).isEnabled());
        TestApp.click(main, R.id.acceptButton);
    }

    /** Waits for the session to start (the success screen), then for the switch to the active sessions. */
    static void waitForStarted() {
        waitLong(() -> TestApp.screenTexts().contains("Success!"));
        // Runs 15 s of main-looper time, so the success screen's delayed switch to the active
        // sessions fires.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        TestApp.waitFor(() -> onTop(ActiveSessionsFragment.class));
    }

    /** Taps Stop on the first row of the active sessions. */
    static void stopFirstSession(MainActivity main) {
        // Rows fill in after the screen shows; tapping before the first row exists would find no
        // Stop button.
        TestApp.waitFor(() -> ((ListView) TestApp.view(main, R.id.activeSessionsListView)).getChildCount() > 0);
        ViewGroup row = (ViewGroup) ((ListView) TestApp.view(main, R.id.activeSessionsListView)).getChildAt(0);
        View stop = row.findViewById(R.id.activeSessionsStopButton);
        assertNotNull(stop);
        TestApp.tap(stop);
    }

    /** Waits as TestApp.waitFor does, longer: for work that talks to a station and the central system. */
    static void waitLong(BooleanSupplier condition) {
        try {
            TestApp.waitFor(90, condition);
        } catch (AssertionError e) {
            // Adds the top screen and its texts, since a failed wait alone does not say where the
            // flow stopped.
            throw new AssertionError("timed out on " + top() + " " + TestApp.screenTexts(), e);
        }
    }

    /**
     * Time passes for the app's background threads with this name: a sleeping one wakes up now, as it
     * would once its wait is over.
     */
    static void wake(String threadName) {
        // Every thread with this name is woken. One that is not sleeping keeps the interrupt flag
        // and is cut short at its next sleep or wait.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (threadName.equals(thread.getName())) {
                thread.interrupt();
            }
        }
    }
}
