package com.alvonix.opconnect.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.opconnect.map.ChargingStationDetailFragment;
import com.alvonix.opconnect.map.LocateStationFragment;
import com.alvonix.opconnect.map.MapScreen;
import com.alvonix.opconnect.profile.BillingCardFragment;
import com.alvonix.stubs.backoffice.BackOfficeState;
import com.alvonix.stubs.maps.MapEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

// Joining a location's reservation queue from its details (Reserve shows when QueueExists answers 3), and the
// status screen for each AddToQueue answer.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ReservationTest {
    /**
     * The location's name as the details and status screens show it.
     */
    private static final String GLEN_ULLIN = "Glen Ullin Travel Center";

    /**
     * Set in setUp for each test and used by the helpers below to find views.
     */
    private MainActivity _main;

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
        TestApp.backOfficeWasReachable();
        TestApp.keepGenericToken();
        _main = TestApp.startLoggedIn(TestApp.DRIVER_EMAIL, TestApp.DRIVER_PASSWORD);
    }

    @After
    public void tearDown() {
        new UserAccountService().logOut();
        TestApp.closeMain();
        TestApp.stopStandIns();
    }

    @Test
    public void reserveJoinsTheQueueAndTheStatusScreenGoesBackByItself() {
        MapEngine engine = openReservation();
        assertEquals(GLEN_ULLIN, text(R.id.reservationStationLocation));

        TestApp.click(_main, R.id.reservationQueueButton);
        status(List.of("Success!", "You are in the reservation queue.", GLEN_ULLIN,
                "You will be notified when a charger becomes available."));
        // Location 402's queue already has another account first, so the driver comes second.
        assertEquals(List.of("morgan@ambu.example", TestApp.DRIVER_EMAIL), location(402).queue);

        // a while later the status screen leaves, and the details with it: the map is back
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof LocateStationFragment);

        // in the queue now: the details offer Reserve no more
        MapScreen.openStation(_main, engine, GLEN_ULLIN);
        // A clickable favorite button shows that the details screen has loaded before the test
        // waits for the QueueExists answer.
        TestApp.waitFor(() -> TestApp.view(_main, R.id.favoriteActionButton).isClickable());
        long answered = System.currentTimeMillis() + 1000;     // time for the QueueExists answer
        TestApp.waitFor(() -> System.currentTimeMillis() > answered);
        // Now that the driver is queued, QueueExists no longer gives the answer that shows
        // Reserve.
        assertFalse(TestApp.view(_main, R.id.reserveLocationButton).isShown());
    }

    @Test
    public void eachRefusalOfTheQueueIsShown() {
        openReservation();
        TestApp.click(_main, R.id.reservationQueueButton);
        status(List.of("Success!", "You are in the reservation queue.", GLEN_ULLIN,
                "You will be notified when a charger becomes available."));

        // Joining the same location a second time gives "already in the queue" and keeps the
        // driver's place.
        joinAgain();
        status(List.of("IT DIDN'T WORK", "You are in the reservation queue.", GLEN_ULLIN,
                "You are already in the reservation queue for this location."));

        // Making the location unreservable in the back office changes the next answer to a
        // refusal.
        location(402).reservable = false;
        joinAgain();
        status(List.of("IT DIDN'T WORK", "You could not be added to the reservation queue.", GLEN_ULLIN,
                "This location cannot be reserved."));

        // Once the location is removed, AddToQueue gives the unknown-error answer. location(402)
        // would now throw, so it is not used after this line.
        TestApp.backOffice.getState().locations.remove(location(402));
        joinAgain();
        status(List.of("IT DIDN'T WORK", "An unknown reservation error occurred.", GLEN_ULLIN, "Please try again."));
    }

    @Test
    public void withTooLittleMoneyTheStatusScreenOffersToAddFunds() {
        openReservation();
        // A balance of 1 is too little for the back office, so joining is refused for lack of
        // funds.
        TestApp.backOffice.getState().accounts.stream()
                .filter(a -> a.email.equals(TestApp.DRIVER_EMAIL)).findFirst().get().balance = 1f;

        TestApp.click(_main, R.id.reservationQueueButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof ReservationStatusFragment && TestApp.topFragment().isResumed());
        assertEquals(List.of("IT DIDN'T WORK", "You don't have enough funds to charge here.", GLEN_ULLIN,
                "Select below to add funds.", "Add funds to your account"), TestApp.screenTexts().subList(0, 5));
        assertTrue(TestApp.view(_main, R.id.reservationStatusButton2).isShown());

        // On a funds refusal, the first status button leads to the billing card on tab 3.
        TestApp.click(_main, R.id.reservationStatusButton1);
        TestApp.waitFor(() -> MainActivity.getCurrentTab() == 3 && TestApp.topFragment() instanceof BillingCardFragment);
    }

    /** The map, the reservable location's details, Reserve. */
    private MapEngine openReservation() {
        MapEngine engine = MapScreen.open(_main);
        MapScreen.openStation(_main, engine, GLEN_ULLIN);
        View reserve = TestApp.view(_main, R.id.reserveLocationButton);
        // Reserve appears only after QueueExists answers, so the test waits until it is both shown
        // and enabled before clicking.
        TestApp.waitFor(() -> reserve.isShown() && reserve.isEnabled());
        TestApp.click(_main, R.id.reserveLocationButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof ReservationFragment);
        return engine;
    }

    /** Back from the status screen to the reservation screen, and join once more. */
    private void joinAgain() {
        // Back from the status screen returns to the reservation screen, where the queue button
        // can be pressed again.
        _main.onBackPressed();
        TestApp.waitFor(() -> TestApp.topFragment() instanceof ReservationFragment);
        TestApp.click(_main, R.id.reservationQueueButton);
    }

    private void status(List<String> texts) {
        // Waits until the status fragment is resumed, so its texts are filled in, then requires an
        // exact match with the full text list.
        TestApp.waitFor(() -> TestApp.topFragment() instanceof ReservationStatusFragment && TestApp.topFragment().isResumed());
        assertEquals(texts, TestApp.screenTexts());
    }

    private String text(int id) {
        return ((android.widget.TextView) TestApp.view(_main, id)).getText().toString();
    }

    private static BackOfficeState.Location location(int id) {
        // Throws NoSuchElementException if no location has this id.
        return TestApp.backOffice.getState().locations.stream().filter(l -> l.id == id).findFirst().get();
    }
}
