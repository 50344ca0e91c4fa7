/*
 * Checks what the account service keeps once a sign-in finishes through the login screen. Each
 * test logs in through the app's own screens, then reads the same account through a fresh
 * UserAccountService. It compares the answers with the back office's token table and with the
 * UserLogin row in the store. Member data and access lists arrive after the sign-in, so those
 * checks poll instead of asserting at once.
 */
package com.alvonix.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvonix.opconnect.TestApp;
import com.alvonix.opconnect.objectbox.ObjectBox;
import com.alvonix.opconnect.objectbox.UserLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the account service's token monitor keeps after a sign-in from the login screen: the generic and
 * user tokens, the member's id and first name, the private access list (for a fleet manager, the company name).
 */
@RunWith(RobolectricTestRunner.class)
public class TokenMonitorTest {

    /**
     * The stored reachable flag lets the background service start as it would after an earlier
     * online run.
     */
    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
        TestApp.backOfficeWasReachable();
    }

    @After
    public void tearDown() {
        // Logging out before closing and stopping clears the stored login row, so the next test
        // does not start signed in.
        new UserAccountService().logOut();
        TestApp.closeMain();
        TestApp.stopStandIns();
    }

    @Test
    public void aDriversTokensMemberDataAndPrivateAccessList() {
        TestApp.startLoggedIn("owner@ambu.example", "Owner#2024go");
        UserAccountService account = new UserAccountService();
        // The back office maps each token it issued to a user id: the generic token to 0 and this
        // member's token to 105.
        assertEquals(Integer.valueOf(0), TestApp.backOffice.getState().tokens.get(account.getGenericAuthorization()));
        assertEquals(Integer.valueOf(105), TestApp.backOffice.getState().tokens.get(account.getUserAuthorization()));

        TestApp.waitFor(() -> account.getUserId() == 105 && "Owen".equals(account.getFirstName()));
        // station 5605 is at the members-only lot owner@ may use
        TestApp.waitFor(() -> account.hasAccessToStation(true, 5605));
        // 5601 is not on the private list, so it passes only when the first argument is false.
        assertFalse(account.hasAccessToStation(true, 5601));
        assertTrue(account.hasAccessToStation(false, 5601));
        UserLogin stored = ObjectBox.get().boxFor(UserLogin.class).query().build().find().get(0);
        assertEquals(105, stored.userId);
        assertEquals("Owen", stored.firstName);
        // The access list is kept as text: the station ids in brackets, here the single id 5605.
        assertEquals("[5605]", stored.accessList);
    }

    @Test
    public void aFleetManagersCompanyName() {
        TestApp.startLoggedIn(TestApp.FLEET_EMAIL, TestApp.FLEET_PASSWORD);
        UserAccountService account = new UserAccountService();
        // The role is known right after sign-in, while the company name comes in later, hence the
        // wait below.
        assertTrue(account.userIsFleetManagerRole());
        TestApp.waitFor(() -> "Prairie Freight Ltd.".equals(account.getCompanyName()));
        assertEquals("Prairie Freight Ltd.", ObjectBox.get().boxFor(UserLogin.class).query().build().find().get(0).companyName);
        assertFalse(account.hasAccessToStation(true, 5611));
    }
}
