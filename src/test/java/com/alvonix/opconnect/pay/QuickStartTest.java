/*
 * A Robolectric test built on BleChargingTest that sets and clears a Quick Start charger. From the
 * station list it opens station 5601's start screen, confirms the Quick Start popup, and waits for
 * the session to start. It then checks that ObjectBox holds exactly one QuickStartStations row
 * with the radio id and MAC address, and clears that row from the user settings on tab 3.
 */
package com.alvonix.opconnect.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.opconnect.objectbox.ObjectBox;
import com.alvonix.opconnect.objectbox.QuickStartStations;
import com.alvonix.opconnect.profile.UserSettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

// The driver makes a station the Quick Start charger from its start screen (the session starts at once), and
// clears it again in the user settings.
@RunWith(RobolectricTestRunner.class)
public class QuickStartTest extends BleChargingTest {
    @Test
    public void aQuickStartChargerIsSetFromTheStartScreenAndClearedInTheSettings() {
        MainActivity main = ChargingSteps.openStationList();
        ChargingSteps.tapStation(main, "5601");
        TestApp.waitFor(() -> ChargingSteps.onTop(StartChargingSessionFragment.class)
                && TestApp.view(main, R.id.acceptButton).isEnabled());
        TestApp.click(main, R.id.quickStartChargerButton);
        // The Quick Start prompt is a PopupWindow, so its accept button is found through the
        // application shadow's latest popup content view and not through the activity.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        TestApp.tap(popup.findViewById(R.id.quickStartAcceptButton));
        // Accepting in the popup also starts the session at once, so the test waits for the start
        // before reading the store.
        ChargingSteps.waitForStarted();

        List<QuickStartStations> quickStart = ObjectBox.get().boxFor(QuickStartStations.class).query().build().find();
        assertEquals(1, quickStart.size());
        assertEquals(5601, quickStart.get(0).stationRadioId);
        assertEquals("0C:5A:00:00:56:01", quickStart.get(0).macAddress);

        main.switchTab(3);
        TestApp.click(main, R.id.userSettingsButton);
        // Waits until tab 3's fragment stack has UserSettingsFragment on top, so the clear button
        // belongs to the settings screen.
        TestApp.waitFor(() -> UserSettingsFragment.class.getName().equals(MainActivity.getFragmentTabManager().peekOnTab(3)));
        assertTrue(TestApp.view(main, R.id.clearQuickStartChargerButton).isShown());
        TestApp.click(main, R.id.clearQuickStartChargerButton);
        assertEquals("The Quick Start charger was removed.", ShadowToast.getTextOfLatestToast());
        // After clearing, the button hides itself and the QuickStartStations box is empty.
        assertEquals(View.GONE, TestApp.view(main, R.id.clearQuickStartChargerButton).getVisibility());
        assertTrue(ObjectBox.get().boxFor(QuickStartStations.class).query().build().find().isEmpty());
    }
}
