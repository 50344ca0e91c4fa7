/*
 * Follows a signed-in app through a back office outage and back again. Stopping the server makes
 * the reachability monitor switch the Profile tab to the offline screen and clear both the
 * in-memory and the stored reachable flags. A retry while the server is down leaves the offline
 * screen in place. The server is then restarted on the same port with the same state, and a retry
 * brings back the profile menu and both flags.
 */
package com.alvonix.opconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvonix.opconnect.objectbox.InitialStartUp;
import com.alvonix.opconnect.objectbox.ObjectBox;
import com.alvonix.opconnect.profile.OfflineProfileMenuFragment;
import com.alvonix.opconnect.profile.ProfileMenuFragment;
import com.alvonix.stubs.backoffice.BackOfficeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;

/**
 * The background service's reachability monitor (a session() call every 2 minutes) and the offline
 * profile screen with its Retry, while signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class BackOfficeReachabilityTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
    }

    @After
    public void tearDown() {
        TestApp.stopStandIns();
    }

    @Test
    public void theMonitorNoticesTheBackOfficeGoneAndRetryBringsTheProfileMenuBack() throws Exception {
        MainActivity main = TestApp.startLoggedIn(TestApp.DRIVER_EMAIL, TestApp.DRIVER_PASSWORD);
        assertTrue(storedReachable());

        // The port is kept so the restarted server answers at the URL the app already holds.
        int port = URI.create(TestApp.backOffice.getUrl()).getPort();
        TestApp.backOffice.stop();
        // 130 seconds covers the monitor's 2-minute period with some margin.
        TestApp.waitFor(130, () -> TestApp.topFragment() instanceof OfflineProfileMenuFragment);
        assertFalse(OpConnectApplication.getBackOfficeIsReachable() || storedReachable());
        assertTrue(TestApp.screenTexts().contains("Offline"));

        TestApp.click(main, R.id.offlineProfileMenuButton);
        // The button is disabled while a retry runs, so its being enabled again marks the end of
        // that retry.
        TestApp.waitFor(() -> TestApp.view(main, R.id.offlineProfileMenuButton).isEnabled());
        assertTrue(TestApp.topFragment() instanceof OfflineProfileMenuFragment);

        // Reusing the old state keeps the accounts and issued tokens, so the app's session stays
        // valid.
        TestApp.backOffice = new BackOfficeServer(TestApp.backOffice.getState()).start(port);
        TestApp.click(main, R.id.offlineProfileMenuButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof ProfileMenuFragment);
        assertTrue(OpConnectApplication.getBackOfficeIsReachable() && storedReachable());
        assertEquals(ProfileMenuFragment.class.getName(), MainActivity.getFragmentTabManager().peekOnTab(3));
    }

    /**
     * Reads the reachable flag from the first InitialStartUp row.
     */
    private static boolean storedReachable() {
        return ObjectBox.get().boxFor(InitialStartUp.class).query().build().find().get(0).isBackOfficeReachable;
    }
}
