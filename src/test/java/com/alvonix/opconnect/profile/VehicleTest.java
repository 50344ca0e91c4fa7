/*
 * Exercises the vehicle screens of a signed-in driver against the back office state. Each test
 * opens the list, acts through the add or delete controls, and compares what is drawn with the
 * state's vehicles list. rows() flattens each row's visible texts into one string. Screen changes
 * are waited for with TestApp.waitFor, and settle() advances the main looper so spinner selections
 * and layouts take effect before anything is read. setUp marks the back office reachable before
 * startLoggedIn, and tearDown logs out through UserAccountService before closing the activity.
 */
package com.alvonix.opconnect.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.stubs.backoffice.BackOfficeState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

// Manage vehicles, from the Profile tab's "Manage vehicles": the list, adding one (year, make, model), deleting one.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class VehicleTest {
    /**
     * The activity opened in setUp, used by every helper; JUnit builds a new test instance per
     * test, so each test gets its own.
     */
    private MainActivity _main;

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
        TestApp.backOfficeWasReachable();
        _main = TestApp.startLoggedIn(TestApp.DRIVER_EMAIL, TestApp.DRIVER_PASSWORD);
    }

    @After
    public void tearDown() {
        new UserAccountService().logOut();
        TestApp.closeMain();
        TestApp.stopStandIns();
    }

    @Test
    public void theVehiclesAreListedAndOneIsAddedWithYearMakeAndModel() {
        openVehicles();
        // The signed-in driver starts with one vehicle, and its row reads as year, make and model
        // joined by spaces.
        assertEquals(List.of("2022 Chevrolet Bolt EV"), rows());

        openAdd();
        // The order matters: the model spinner lists Model Y only after the Tesla selection has
        // settled.
        choose(R.id.addVehicleMakeSpinner, "Tesla");
        choose(R.id.addVehicleModelSpinner, "Model Y");
        choose(R.id.addVehicleYearSpinner, "2024");
        TestApp.click(_main, R.id.addVehicleSaveButton);
        // Both conditions are needed, because the list screen can be on top before it shows the
        // added row.
        TestApp.waitFor(() -> TestApp.topFragment() instanceof VehicleFragment && rows().size() == 2);
        assertEquals(List.of("2022 Chevrolet Bolt EV", "2024 Tesla Model Y"), rows());
        // The added vehicle follows the existing one in the state list. Its year is kept as a
        // string, and its model is kept by id.
        BackOfficeState.Vehicle added = vehicles().get(1);
        assertEquals("2024", added.year);
        assertEquals(32, added.modelId);
    }

    @Test
    public void aDeletedVehicleLeavesTheList() {
        openVehicles();
        // The delete button is looked up inside the first row's view, so it belongs to that
        // vehicle only.
        TestApp.tap(row(0).findViewById(R.id.vehicleDetailDeleteButton));
        TestApp.waitFor(() -> rows().isEmpty());
        assertTrue(vehicles().isEmpty());
        // no vehicles: no list and no column titles
        assertFalse(TestApp.view(_main, R.id.vehicleMakeLabel).isShown());
    }

    @Test
    public void aVehicleNeedsAMakeAndAModel() {
        // a make the back office has no models for
        BackOfficeState.Make lucid = new BackOfficeState.Make();
        lucid.id = 5;
        lucid.name = "Lucid";
        // The make is added before the add screen opens, so that screen finds it when it loads its
        // makes.
        TestApp.backOffice.getState().makes.add(lucid);
        openVehicles();
        openAdd();
        choose(R.id.addVehicleMakeSpinner, "Lucid");
        TestApp.click(_main, R.id.addVehicleSaveButton);
        // settle() is used rather than waitFor because nothing should change: the looper runs,
        // then the test checks that the add screen is still on top and no vehicle was stored.
        settle();
        assertTrue(TestApp.topFragment() instanceof AddVehicleFragment);
        assertEquals(1, vehicles().size());

        // no makes at all
        _main.onBackPressed();
        TestApp.waitFor(() -> TestApp.topFragment() instanceof VehicleFragment);
        // With the makes cleared, the next add screen opens with nothing to choose.
        TestApp.backOffice.getState().makes.clear();
        openAdd();
        TestApp.click(_main, R.id.addVehicleSaveButton);
        settle();
        assertTrue(TestApp.topFragment() instanceof AddVehicleFragment);
        assertEquals(1, vehicles().size());
    }

    @Test
    public void refusedAndFailedCallsAreToldOnScreen() {
        openVehicles();

        // the chosen model went from the back office meanwhile: refused, Save can be pressed again
        openAdd();
        choose(R.id.addVehicleMakeSpinner, "Nissan");
        // Clears the models of the fourth make in the state after the spinners were filled, so the
        // model on screen is no longer one the back office has.
        TestApp.backOffice.getState().makes.get(3).models.clear();
        TestApp.click(_main, R.id.addVehicleSaveButton);
        TestApp.waitFor(() -> "Bad Request".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(TestApp.view(_main, R.id.addVehicleSaveButton).isEnabled());
        _main.onBackPressed();
        TestApp.waitFor(() -> TestApp.topFragment() instanceof VehicleFragment && !rows().isEmpty());

        // the vehicle was deleted elsewhere: refused
        vehicles().clear();
        TestApp.tap(row(0).findViewById(R.id.vehicleDetailDeleteButton));
        TestApp.waitFor(() -> "Not Found".equals(ShadowToast.getTextOfLatestToast()));

        // no back office: the network problem is told, and the (offline) profile menu comes back
        TestApp.backOffice.stop();
        // From here every call fails to connect; the add button is pressed here because the
        // network toast follows it.
        TestApp.click(_main, R.id.vehicleAddButton);
        TestApp.waitFor(() -> _main.getString(R.string.networkProblemTryAgainSentence).equals(ShadowToast.getTextOfLatestToast()));
        TestApp.waitFor(() -> TestApp.topFragment() instanceof OfflineProfileMenuFragment);
    }

    /**
     * Waits for a non-empty list, so it fits only states where the driver has at least one
     * vehicle.
     */
    private void openVehicles() {
        TestApp.click(_main, R.id.vehicleManagementButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof VehicleFragment && !rows().isEmpty());
    }

    private void openAdd() {
        TestApp.click(_main, R.id.vehicleAddButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof AddVehicleFragment);
        // Lets the spinners fill before choose reads their items.
        settle();
    }

    /** Picks the item with this text in the spinner, then lets the screen react (a make's models load). */
    private void choose(int spinnerId, String text) {
        Spinner spinner = TestApp.view(_main, spinnerId);
        // Compares against getItemAtPosition, so the adapter items must be the displayed strings.
        // A text that is not found fails the test with an AssertionError.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (text.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    /** The vehicles on screen: year, make and model. */
    private List<String> rows() {
        // Settles first so the rows are current. A hidden list yields an empty result, which is
        // how the screen shows no vehicles.
        settle();
        ListView list = TestApp.view(_main, R.id.vehicleList);
        List<String> rows = new ArrayList<>();
        if (list.isShown()) {
            for (int i = 0; i < list.getChildCount(); i++) {
                // Only laid-out children are read. The texts are joined by spaces and the button
                // label is cut, so for example 2022, Chevrolet, Bolt EV and Delete give "2022
                // Chevrolet Bolt EV".
                rows.add(String.join(" ", TestApp.visibleTexts(list.getChildAt(i))).replace(" Delete", ""));
            }
        }
        return rows;
    }

    private View row(int position) {
        // getChildAt indexes laid-out rows, so the position must be on screen.
        return ((ListView) TestApp.view(_main, R.id.vehicleList)).getChildAt(position);
    }

    private static List<BackOfficeState.Vehicle> vehicles() {
        return TestApp.backOffice.getState().vehicles;
    }

    /** Lets the screen be laid out (frames, and spinner selections, need the clock to go on). */
    private static void settle() {
        // Ten rounds of 50 ms of looper time add up to half a second of simulated time, and the
        // real 20 ms sleeps let work on other threads progress between rounds.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag rather than losing it.
                Thread.currentThread().interrupt();
            }
        }
    }
}
