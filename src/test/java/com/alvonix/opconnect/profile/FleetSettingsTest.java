/*
 * Signs in as the fleet manager, opens user settings on tab 3, switches the start-screen choice
 * and saves it. It then restarts from the terms activity to check that the saved choice decides
 * the opening tab. The saved value is read back from the InitialStartUp record in ObjectBox.
 */
package com.alvonix.opconnect.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioButton;

import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TermsOfUse;
import com.alvonix.opconnect.TestApp;
import com.alvonix.opconnect.objectbox.InitialStartUp;
import com.alvonix.opconnect.objectbox.ObjectBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The fleet manager's Settings tab: the user settings offer the start screen (Chargers or Map), kept on the device. */
@RunWith(RobolectricTestRunner.class)
public class FleetSettingsTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
        TestApp.backOfficeWasReachable();
    }

    @After
    public void tearDown() {
        new UserAccountService().logOut();
        TestApp.closeMain();
        TestApp.stopStandIns();
    }

    @Test
    public void theStartScreenIsChargersOrMapAndIsSavedOnTheDevice() {
        TestApp.startLoggedIn(TestApp.FLEET_EMAIL, TestApp.FLEET_PASSWORD);
        MainActivity main = TestApp.mainController.get();
        TestApp.click(main, R.id.userSettingsButton);
        // Tab 3's top fragment name shows the settings screen is open.
        TestApp.waitFor(() -> UserSettingsFragment.class.getName().equals(MainActivity.getFragmentTabManager().peekOnTab(3)));

        // The Chargers choice is the view preferenceMap and the Map choice is preferencePay, as
        // the label checks below confirm.
        RadioButton chargers = TestApp.view(main, R.id.preferenceMap);
        RadioButton map = TestApp.view(main, R.id.preferencePay);
        assertEquals("Chargers", chargers.getText().toString());
        assertEquals("Map", map.getText().toString());
        assertTrue(chargers.isChecked());
        // no charging-complete notifications for a fleet manager
        assertEquals(View.GONE, TestApp.view(main, R.id.emailSwitch).getVisibility());
        assertEquals(View.GONE, TestApp.view(main, R.id.smsSwitch).getVisibility());

        // Choosing preferencePay, the Map label, and saving sets payPreference in the stored
        // record.
        TestApp.click(main, R.id.preferencePay);
        TestApp.click(main, R.id.userSettingsSaveButton);
        assertEquals("Your settings have been saved.", ShadowToast.getTextOfLatestToast());
        // get(0) reads the first InitialStartUp record; the test expects one to exist after the
        // save.
        assertTrue(ObjectBox.get().boxFor(InitialStartUp.class).query().build().find().get(0).payPreference);
        // The labels are checked again to show that saving does not swap them.
        assertEquals("Chargers", chargers.getText().toString());
        assertEquals("Map", map.getText().toString());

        // the app started again (a new process: no choice made on the terms screen) opens on the Map tab
        TestApp.closeMain();
        // A static field keeps its value across activities in one JVM, so it is set back to 0
        // before the terms activity is built again.
        MainActivity._initialStartup = 0;
        TestApp.startMain(Robolectric.buildActivity(TermsOfUse.class).setup().get());
        TestApp.waitFor(() -> MainActivity.getFragmentTabManager() != null);
        // Tab index 0 is current after the restart, and the tab strip's second visible label reads
        // Chargers.
        assertEquals(0, MainActivity.getCurrentTab());
        assertEquals("Chargers", TestApp.visibleTexts(TestApp.mainController.get().findViewById(R.id.mainTabStrip)).get(1));
    }
}
