/*
 * A MORGAN user with no chargers is taken from My chargers straight to the set-up screen. Scanning
 * OC5801's code there offers a request for access, and Proceed should record MORGAN among the
 * requesters and send one message to the owner. After the back office state is changed so that
 * MORGAN is blocked, the same scan only shows the blocked toast.
 */
package com.alvonix.opconnect.chargers;

import static com.alvonix.opconnect.chargers.HomeChargerSteps.homeCharger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

// A user without chargers is sent from My chargers to the set-up; the code of someone else's charger lets
// the user ask its owner for access, unless the owner has blocked the user.
@RunWith(RobolectricTestRunner.class)
public class RequestChargerAccessTest {
    /**
     * An account that owns no chargers and has no access to any.
     */
    private static final String MORGAN = "morgan@ambu.example";
    /**
     * In the same JSON form as a set-up code, for charger 5801, which another account owns.
     */
    private static final String OC5801_CODE = "{\"serialnumber\":\"OPC5801\",\"stationid\":5801,\"passcode\":\"ohpstto0851\"}";

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
    }

    @After
    public void tearDown() {
        TestApp.stopStandIns();
    }

    @Test
    public void asksTheOwnerForAccessUnlessBlocked() {
        MainActivity main = HomeChargerSteps.openMyChargers(MORGAN, "Morgan#2024go");
        // With no chargers to list, My chargers moves on to the set-up screen by itself.
        TestApp.waitFor(() -> TestApp.topFragment() instanceof SetUpNewChargerFragment);

        HomeChargerSteps.scanNewCharger(main, OC5801_CODE);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof VerifyNewChargerOpConnectFragment);
        assertTrue(TestApp.screenTexts().containsAll(List.of("OC5801", main.getString(R.string.requestAccessChargerPhrase))));
        TestApp.click(main, R.id.verifyButton);
        TestApp.waitFor(() -> main.getString(R.string.ownerHasBeenNotifiedSentence).equals(ShadowToast.getTextOfLatestToast()));
        // Only MORGAN is recorded as asking for this charger.
        assertEquals(List.of(MORGAN), homeCharger("OC5801").requesting);
        assertEquals(1, TestApp.backOffice.messagesTo("owner@ambu.example").size());

        // The owner blocks Morgan; the same code now only says so
        synchronized (TestApp.backOffice.getState()) {
            // Changed under the back office state's lock, as in the other tests that change that
            // state.
            homeCharger("OC5801").blocked.add(MORGAN);
        }
        // Back returns to the set-up screen, so the same code can be scanned again.
        main.onBackPressed();
        TestApp.waitFor(() -> TestApp.topFragment() instanceof SetUpNewChargerFragment);
        HomeChargerSteps.scanNewCharger(main, OC5801_CODE);
        TestApp.waitFor(() -> main.getString(R.string.ownerHasBlockedSentence).equals(ShadowToast.getTextOfLatestToast()));
    }
}
